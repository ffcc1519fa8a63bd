/*
 * Value type that pairs a trimmed name with an unmodifiable copy of a tag set, and compares
 * instances by both.
 */
package app.bridge;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class Labels {
  public final String name;

  public final Set<String> tags;

  public Labels(String name, Set tags) {
    if (name == null) {
      // A null name becomes empty, so equals and hashCode never see null.
      name = "";
    }

    this.name = name.trim();
    // Copying means later changes to the caller's set do not alter this instance.
    this.tags = Collections.unmodifiableSet(new HashSet(tags));
  }

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Labels)) {
      return false;
    }
    Labels labels = (Labels)other;
    return Objects.equals(this.name, labels.name) && Objects.equals(this.tags,
      labels.tags);
  }

  public final int hashCode() {
    return Objects.hash(this.name, this.tags);
  }

}

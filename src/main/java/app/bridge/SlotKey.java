/*
 * Hash key that combines an index with a Labels spec, and counts two keys equal when both match.
 */
package app.bridge;

import java.util.Objects;

public final class SlotKey {
  public final int index;
  public final Labels spec;

  public SlotKey(int index, Labels spec) {
    this.index = index;
    this.spec = spec;
  }

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other instanceof SlotKey) {
      SlotKey slotKey = (SlotKey)other;
      return this.index == slotKey.index && Objects.equals(this.spec,
        slotKey.spec);
    }
    return false;
  }

  public final int hashCode() {
    int i;
    int i2 = this.index;
    // Indices 0 and 1 both hash as 0, which keeps equal keys hashing equally but lets those two
    // collide.
    if (i2 == 0) {
      i = 0;
    } else {
      i = i2 - 1;
    }
    return Objects.hash(i, this.spec);
  }

}

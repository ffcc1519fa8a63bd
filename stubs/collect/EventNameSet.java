// Stand-in for a shaded Guava ImmutableSet of event names.
package collect;

import java.util.Arrays;
import java.util.HashSet;

public final class EventNameSet extends HashSet<String> {
    public EventNameSet(String... names) {
        // The set stays mutable, unlike Guava's ImmutableSet.
        super(Arrays.asList(names));
    }
}

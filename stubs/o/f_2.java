// Stand-in for androidx.collection's ArraySet (obfuscated name): a set that keeps no duplicates.
package o;

import java.util.LinkedHashSet;

public final class f_2 extends LinkedHashSet<Object> {
    public f_2(int capacity) {
        super(capacity);
    }
}

/*
 * Maps between 1-based int codes and 0-based indexes: values(3) gives {1, 2, 3}, and ordinal(3)
 * gives 2.
 */
package recovery;

/**
 * The scan's int-coded enums: values 1..n stand for the constants, 0 for none.
 */
public final class ScanRecovery {
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static int ordinal(int value) {
        if (value == 0) {
            // Throwing null raises a NullPointerException, so code 0 has no ordinal.
            throw null;
        }
        return value - 1;
    }
}

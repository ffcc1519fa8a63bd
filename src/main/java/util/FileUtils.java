/*
 * Static string builders that concatenate their arguments in order, plus resolutionName, which
 * turns a numeric resolution code into its stored name.
 */
package util;

/**
 * String helpers shared by the app's classes.
 */
public final class FileUtils {
    public static String format(String prefix, String value, String suffix) {
        // A null argument is appended as the text "null" under Java string concatenation, so
        // format("[", null, "]") gives "[null]".
        return prefix + value + suffix;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * Behaves exactly like concat, with no separator: join("a", "b") gives "ab".
     */
    public static String join(String first, String second) {
        return first + second;
    }

    /**
     * The saved name of a scan's permission resolution: 1 pending, 2 granted, 3 denied.
     */
    public static String resolutionName(int resolution) {
        switch (resolution) {
            case 1:
                return "PENDING";
            case 2:
                return "GRANTED";
            case 3:
                return "DENIED";
            default:
                // Any code outside 1..3, including 0, fails instead of getting a default name.
                throw new IllegalArgumentException("resolution " + resolution);
        }
    }
}

// Stand-in for Kotlin's Intrinsics (obfuscated name): e() is checkNotNullParameter.
package s3;

public final class i_2 {
    public static void e(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }
}

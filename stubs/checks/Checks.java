// Stand-in for Kotlin's Intrinsics.throwUninitializedPropertyAccessException.
package checks;

public final class Checks {
    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}

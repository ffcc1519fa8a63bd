// Stand-in for the measurement scion (obfuscated name): its log (z) and its service client (o()).
package app.contacts;

public final class s0 {
    public W_2 z;
    public q1_2 client;

    // Checks that a component was created before use.
    public static void l(W_2 component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    public q1_2 o() {
        return client;
    }
}

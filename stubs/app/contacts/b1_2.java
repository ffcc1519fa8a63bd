// Stand-in for the measurement SDK's sGTM upload result (obfuscated name); u is the stored status code.
package app.contacts;

public enum b1_2 {
    SUCCESS(1),
    BACKOFF(2),
    FAILURE(3);

    public final int u;

    b1_2(int u) {
        this.u = u;
    }
}

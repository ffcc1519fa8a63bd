// Stand-in for the measurement upload-queue entry (obfuscated name): a is its row id.
package app.contacts;

public final class P1_2 {
    public long a;
}

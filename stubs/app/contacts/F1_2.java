// Stand-in for the measurement SDK's sGTM upload row (obfuscated name): u row id, z creation time.
package app.contacts;

public final class F1_2 {
    public long u;
    public long z;
}

// Stand-in for the measurement service component that owns the sGTM upload (obfuscated name): u is the service's scion (s0).
package app.contacts;

public final class V0_2 {
    public Object u;

    // checkOnWorkerThread: this stand-in has no worker thread to check against.
    public void m() {
    }
}

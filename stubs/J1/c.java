// Stand-in for Crashlytics' session details (obfuscated name): a is the session id.
package J1;

public final class c {
    public final String a;

    public c(String a) {
        this.a = a;
    }
}

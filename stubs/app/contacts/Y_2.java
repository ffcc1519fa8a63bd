// Stand-in for the measurement SDK's network callback interface (obfuscated name).
package app.contacts;

public interface Y_2 {
    void k(String source, int status, Throwable error, byte[] response, java.util.Map headers);
}

// Stand-in for the measurement SDK's sGTM upload callback interface (obfuscated name).
package app.contacts;

public interface X0_2 {
    void a(int status, Throwable error, byte[] response);
}

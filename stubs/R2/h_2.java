// Stand-in for a stream-handler interface (obfuscated name).
package R2;

public interface h_2 {
    void t(g_2 sink);

    void onCancel();
}

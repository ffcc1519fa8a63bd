// Stand-in for androidx.window's sidecar/extension component (obfuscated name): v holds its listener registry.
package Q2;

public final class n {
    public Object v;
}

// Stand-in for Guava's MoreObjects.ToStringHelper.ValueHolder as shaded (obfuscated name): v value, w next node; the constructor arguments are not used here.
package R0;

public final class n {
    public Object v;
    public Object w;

    public n(int kind, boolean flag) {
    }
}

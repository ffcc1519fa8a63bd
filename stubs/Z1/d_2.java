// Stand-in for datatransport's clocks (obfuscated name): kind 7 wall time, kind 6 uptime.
package Z1;

public final class d_2 {
    public final int kind;

    public d_2(int kind) {
        this.kind = kind;
    }
}

// Stand-in for androidx.window's per-activity layout listener wrapper (obfuscated name): a activity, b consumer, c last info sent.
package q0;

import java.util.function.Consumer;

public final class l_2 {
    public final Object a;
    public final Consumer<n0.j_2> b;
    public n0.j_2 c;

    public l_2(Object activity, Consumer<n0.j_2> consumer) {
        this.a = activity;
        this.b = consumer;
    }
}

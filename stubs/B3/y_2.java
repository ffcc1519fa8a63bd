// Stand-in for kotlinx.coroutines' CoroutineScope factory (obfuscated name): a() makes a scope over a context.
package B3;

public final class y_2 {
    public final i3.h_2 context;

    private y_2(i3.h_2 context) {
        this.context = context;
    }

    public static y_2 a(i3.h_2 context) {
        return new y_2(context);
    }
}

// Stand-in for an obfuscated multi-purpose Runnable: kind 19 delivers a loaded font to a FontCallback; kind 26 is the lifecycle holder's state dispatch, whose observers are not in this project.
package A2;

import android.graphics.Typeface;

public final class i_2 implements Runnable {
    private final Object target;
    private final int kind;
    private final Object value;

    public i_2(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        // Only kind 19 does anything here. Every other kind, including the kind 26 state dispatch,
        // runs as a no-op.
        if (kind == 19) {
            ((Q2.f_2) target).onFontRetrieved((Typeface) value);
        }
    }
}

// Stand-in for appcompat's AppCompatResources (obfuscated name).
package g;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class a_2 {
    public static Drawable a(Context context, int resId) {
        // Calls Context.getDrawable directly, without AppCompat's compat loading and tinting.
        return context.getDrawable(resId);
    }
}

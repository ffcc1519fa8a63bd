// Stand-in for androidx.core's API 28 icon and action helpers (obfuscated name).
package C;

import android.app.Notification;
import android.graphics.drawable.Icon;

public final class d_2 {
    public static String e(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    /**
     * Always sets semantic action 0, whereas the androidx helper takes the semantic action to set
     * as an argument.
     */
    public static void o(Notification.Action.Builder builder) {
        builder.setSemanticAction(0);
    }
}

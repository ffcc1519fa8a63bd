// Stand-in for androidx.core's API 26 notification helpers (obfuscated name), with the builder's defaults.
package C;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public final class f_2 {
    public static Notification.Builder a(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static Icon b(Bitmap bitmap) {
        return Icon.createWithAdaptiveBitmap(bitmap);
    }

    /**
     * Each setter from here on takes only the builder and applies a fixed default: badge icon type
     * 0, null settings text, null shortcut id, timeout 0 and group alert behavior 0. The androidx
     * helpers take the value to set as an argument.
     */
    public static void i(Notification.Builder builder) {
        builder.setBadgeIconType(0);
    }

    public static void o(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void p(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void q(Notification.Builder builder) {
        builder.setTimeoutAfter(0L);
    }

    public static void k(Notification.Builder builder) {
        builder.setGroupAlertBehavior(0);
    }
}

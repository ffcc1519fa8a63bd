// Stand-in for androidx.core's API 31 notification-action helper (obfuscated name), with the default.
package s;

import android.app.Notification;

public final class g_2 {
    public static void a(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}

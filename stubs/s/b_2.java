// Stand-in for androidx.core's API 29 notification helpers (obfuscated name), with the builder's defaults.
package s;

import android.app.Notification;

public final class b_2 {
    public static void b(Notification.Builder builder, boolean allow) {
        builder.setAllowSystemGeneratedContextualActions(allow);
    }

    public static void c(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }

    public static void d(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }
}

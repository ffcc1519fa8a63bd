// Stand-in for androidx.core's API 36 notification helper (obfuscated name); its setter is absent from the API 35 framework, and its default changes nothing.
package D;

import android.app.Notification;

public final class e_2 {
    /**
     * The body is empty, so nothing is set on the builder, unlike the androidx helper, which
     * passes its value to the framework builder.
     */
    public static void f(Notification.Builder builder) {
    }
}

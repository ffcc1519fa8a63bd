// Stand-in for the measurement SDK's event-name table: internal short names and their public names, index by index.
package app.contacts;

public final class EventNameMapper {
    public static final String[] fromNames = {
        "_cd", "_ae", "_ui", "_ug", "_in", "_au", "_cmp", "_err", "_f", "_v", "_iap",
        "_nd", "_nf", "_no", "_nr", "_ou", "_s", "_e", "_ai", "_vs"};
    public static final String[] toNames = {
        "app_clear_data", "app_exception", "app_remove", "app_upgrade", "app_install", "app_update",
        "firebase_campaign", "error", "first_open", "first_visit", "in_app_purchase",
        "notification_dismiss", "notification_foreground", "notification_open", "notification_receive",
        "os_update", "session_start", "user_engagement", "ad_impression", "screen_view"};

    public static String map(String name, String[] from, String[] to) {
        for (int i = 0; i < Math.min(from.length, to.length); i++) {
            if (from[i].equals(name)) {
                return to[i];
            }
        }
        return null;
    }
}

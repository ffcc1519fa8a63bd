// Stand-in for androidx.core's NotificationCompat.Action (obfuscated name).
package s;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

public final class e_2 {
    public Bundle a = new Bundle();
    public IconCompat b;
    public boolean c = true;
    public boolean d = true;
    public int e;
    public CharSequence f;
    public PendingIntent g;

    /**
     * Unlike the library, builds no IconCompat from icon.
     */
    public e_2(int icon, CharSequence title, PendingIntent intent) {
        e = icon;
        f = title;
        g = intent;
    }
}

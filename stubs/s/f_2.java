// Stand-in for androidx.core's NotificationCompat.Builder (obfuscated name), with the fields NotificationCompatBuilder reads.
package s;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public final class f_2 {
    public Context a;
    public ArrayList b = new ArrayList<>();
    public ArrayList c = new ArrayList<>();
    public ArrayList d = new ArrayList<>();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int h;
    public boolean i = true;
    public boolean k;
    public Bundle l;
    public String m;
    public boolean n = true;
    public Notification o = new Notification();
    public ArrayList p = new ArrayList<>();

    public f_2(Context context, String channelId) {
        a = context;
        m = channelId;
        o.when = System.currentTimeMillis();
        o.audioStreamType = -1;
    }
}

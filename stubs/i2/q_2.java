// Stand-in for an obfuscated lambda (kind 1) that produces the session data store's file from the app context.
package i2;

import android.content.Context;

public final class q_2 {
    public final Context context;

    public q_2(Context context, int kind) {
        this.context = context;
    }
}

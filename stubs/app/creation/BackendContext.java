// Stand-in for a datatransport runtime object built from the application context and a clock.
package app.creation;

import android.content.Context;

public final class BackendContext {
    public final Context context;
    public final TimeProvider clock;

    public BackendContext(Context context, TimeProvider clock) {
        this.context = context;
        this.clock = clock;
    }
}

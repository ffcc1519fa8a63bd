// Stand-in for datatransport's CreationContext: context, the two clocks (here configs) and the backend name.
package app.transport;

import android.content.Context;

import config.BackendConfig;

public final class BackendContext {
    public final Context context;
    public final BackendConfig primaryConfig;
    public final BackendConfig fallbackConfig;
    public final String backendName;

    public BackendContext(Context context, BackendConfig primaryConfig, BackendConfig fallbackConfig,
            String backendName) {
        this.context = context;
        this.primaryConfig = primaryConfig;
        this.fallbackConfig = fallbackConfig;
        this.backendName = backendName;
    }
}

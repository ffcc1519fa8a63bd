// Stand-in for the measurement network monitor (obfuscated name): q() is whether the network is connected.
package app.contacts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class a0_2 {
    private final Context context;

    public a0_2(Context context) {
        this.context = context;
    }

    public boolean q() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}

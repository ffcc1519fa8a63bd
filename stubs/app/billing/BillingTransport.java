// Stand-in for Play Billing's BillingLogger transport holder: sends envelopes unless the transport could not be created.
package app.billing;

import android.util.Log;

import app.transport.TransportHost;

import com.google.android.gms.internal.play_billing.v1_2;

public final class BillingTransport {
    public TransportHost.Transport transport;
    public boolean disabled;

    public void send(v1_2 message) {
        if (disabled) {
            Log.w("BillingLogger", "Skipping logging since initialization failed.");
            return;
        }
        try {
            transport.send(message);
        } catch (Throwable error) {
            Log.w("BillingLogger", "logging failed.", error);
        }
    }
}

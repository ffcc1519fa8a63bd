// Stand-in for the builder of Play Billing's log envelope v1_2 (obfuscated name).
package com.google.android.gms.internal.play_billing;

public final class u1_2 extends t0_2 {
    u1_2(v1_2 message) {
        super(message, false);
    }

    public void d(m1_2 clientInfo) {
        c();
        ((v1_2) v).clientInfo = clientInfo;
    }

    @Override
    protected Object copy(Object message) {
        v1_2 from = (v1_2) message;
        v1_2 to = new v1_2();
        to.clientInfo = from.clientInfo;
        to.payload = from.payload;
        return to;
    }
}

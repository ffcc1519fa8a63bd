// Stand-in for the builder of Play Billing's client-info message m1_2 (obfuscated name).
package com.google.android.gms.internal.play_billing;

public final class l1_2 extends t0_2 {
    l1_2(m1_2 message) {
        super(message, true);
    }

    @Override
    protected Object copy(Object message) {
        m1_2 from = (m1_2) message;
        m1_2 to = new m1_2();
        to.code = from.code;
        to.value = from.value;
        return to;
    }
}

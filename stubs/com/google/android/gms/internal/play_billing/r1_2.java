// Stand-in for the builder of Play Billing's details message t1_2 (obfuscated name).
package com.google.android.gms.internal.play_billing;

public final class r1_2 extends t0_2 {
    r1_2(t1_2 message) {
        super(message, true);
    }

    @Override
    protected Object copy(Object message) {
        t1_2 to = new t1_2();
        to.flag = ((t1_2) message).flag;
        return to;
    }
}

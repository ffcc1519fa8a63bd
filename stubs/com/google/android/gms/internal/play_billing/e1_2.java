// Stand-in for the builder of Play Billing's result message f1 (obfuscated name).
package com.google.android.gms.internal.play_billing;

public final class e1_2 extends t0_2 {
    e1_2(f1 message) {
        super(message, true);
    }

    @Override
    protected Object copy(Object message) {
        f1 to = new f1();
        to.details = ((f1) message).details;
        return to;
    }
}

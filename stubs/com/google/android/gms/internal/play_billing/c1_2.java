// Stand-in for the builder of Play Billing's event message d1_2 (obfuscated name).
package com.google.android.gms.internal.play_billing;

public final class c1_2 extends t0_2 {
    c1_2(d1_2 message) {
        super(message, true);
    }

    @Override
    protected Object copy(Object message) {
        d1_2 to = new d1_2();
        to.details = ((d1_2) message).details;
        return to;
    }
}

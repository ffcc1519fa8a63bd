// Stand-in for Play Billing's logged-result protobuf message (obfuscated name) with its details.
package com.google.android.gms.internal.play_billing;

public final class f1 {
    public t1_2 details;

    public Object g() {
        return new e1_2(this);
    }

    public t1_2 n() {
        return details != null ? details : new t1_2();
    }

    public static void q(f1 result, t1_2 details) {
        result.details = details;
    }
}

// Stand-in for Play Billing's logged-event protobuf message (obfuscated name) with its details.
package com.google.android.gms.internal.play_billing;

public final class d1_2 {
    public t1_2 details;

    public Object g() {
        return new c1_2(this);
    }

    // An unset message field reads as an empty message, as in protobuf.
    public t1_2 o() {
        return details != null ? details : new t1_2();
    }

    public static void s(d1_2 event, t1_2 details) {
        event.details = details;
    }
}

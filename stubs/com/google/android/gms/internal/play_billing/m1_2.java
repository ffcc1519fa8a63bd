// Stand-in for Play Billing's client-info protobuf message (obfuscated name): the response code and a value.
package com.google.android.gms.internal.play_billing;

public final class m1_2 {
    public int code;
    public long value;

    public Object g() {
        return new l1_2(this);
    }

    public static void p(m1_2 info, int code) {
        info.code = code;
    }

    public static void r(m1_2 info, long value) {
        info.value = value;
    }
}

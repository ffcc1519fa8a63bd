// Stand-in for Play Billing's details protobuf message (obfuscated name): one flag.
package com.google.android.gms.internal.play_billing;

public final class t1_2 {
    public boolean flag;

    public Object g() {
        return new r1_2(this);
    }

    public static void n(t1_2 details, boolean flag) {
        details.flag = flag;
    }
}

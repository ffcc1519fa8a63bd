// Stand-in for Play Billing's log envelope protobuf message (obfuscated name): client info plus one payload (event, result, record, call or state).
package com.google.android.gms.internal.play_billing;

public final class v1_2 {
    public m1_2 clientInfo;
    public Object payload;

    public static u1_2 t() {
        return new u1_2(new v1_2());
    }

    public static void n(v1_2 envelope, d1_2 event) {
        envelope.payload = event;
    }

    public static void o(v1_2 envelope, f1 result) {
        envelope.payload = result;
    }

    public static void p(v1_2 envelope, i1_2 record) {
        envelope.payload = record;
    }

    public static void r(v1_2 envelope, y1_2 call) {
        envelope.payload = call;
    }

    public static void s(v1_2 envelope, z1_2 state) {
        envelope.payload = state;
    }
}

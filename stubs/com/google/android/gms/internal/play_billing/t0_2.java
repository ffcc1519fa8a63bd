// Stand-in for protobuf-lite's GeneratedMessageLite.Builder (obfuscated name): v is the message being built; c() copies a built message before a write.
package com.google.android.gms.internal.play_billing;

public abstract class t0_2 {
    public Object v;
    private boolean built;

    protected t0_2(Object message, boolean built) {
        this.v = message;
        this.built = built;
    }

    public void c() {
        if (built) {
            v = copy(v);
            built = false;
        }
    }

    public Object a() {
        built = true;
        return v;
    }

    protected abstract Object copy(Object message);
}

// Stand-in for a queued measurement SDK call with one String (obfuscated name); kind 0, the only one used, is setUserId.
package com.google.android.gms.internal.measurement;

public final class m3_2 implements Runnable {
    private final B3_2 sdk;
    private final String value;

    public m3_2(B3_2 sdk, String value, int kind) {
        this.sdk = sdk;
        this.value = value;
    }

    @Override
    public void run() {
        sdk.userId = value;
    }
}

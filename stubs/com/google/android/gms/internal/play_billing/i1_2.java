// Stand-in for a Play Billing record protobuf message (obfuscated name), used as a payload only.
package com.google.android.gms.internal.play_billing;

public final class i1_2 {
}

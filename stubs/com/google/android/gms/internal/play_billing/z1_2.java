// Stand-in for a Play Billing state protobuf message (obfuscated name), used as a payload only.
package com.google.android.gms.internal.play_billing;

public final class z1_2 {
}

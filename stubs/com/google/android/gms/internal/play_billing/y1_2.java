// Stand-in for a Play Billing call protobuf message (obfuscated name), used as a payload only.
package com.google.android.gms.internal.play_billing;

public final class y1_2 {
}

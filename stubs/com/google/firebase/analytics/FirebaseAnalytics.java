// Stand-in for Firebase's FirebaseAnalytics: a is the measurement SDK it calls.
package com.google.firebase.analytics;

import com.google.android.gms.internal.measurement.B3_2;

public final class FirebaseAnalytics {
    public final B3_2 a;

    public FirebaseAnalytics(B3_2 a) {
        this.a = a;
    }
}

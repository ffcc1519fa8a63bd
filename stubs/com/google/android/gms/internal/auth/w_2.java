// Stand-in for Guava's Supplier as shaded into play-services-auth (obfuscated name).
package com.google.android.gms.internal.auth;

public interface w_2 {
    Object a();
}

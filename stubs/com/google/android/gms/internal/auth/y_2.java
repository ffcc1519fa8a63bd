// Stand-in for the shaded Guava Suppliers' SUCCESSFULLY_COMPUTED sentinel (obfuscated name); it must never be called.
package com.google.android.gms.internal.auth;

public final class y_2 implements w_2 {
    public static final y_2 u = new y_2();

    @Override
    public Object a() {
        throw new IllegalStateException();
    }
}

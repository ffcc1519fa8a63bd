package com.google.android.gms.internal.auth;

import util.FileUtils;

// Caches the result of the wrapped supplier after its first call.
public final class z_2 implements w_2 {

    public Object value;

    public volatile w_2 delegate;

    @Override
    public final Object a() {
        w_2 supplier = this.delegate;

        y_2 unset = y_2.u;

        if (supplier != unset) {
            synchronized (this) {
                // Recheck under the lock so the wrapped supplier runs at most once when threads
                // race past the first check.
                if (this.delegate != unset) {
                    Object obj = this.delegate.a();

                    this.value = obj;
                    // Clearing delegate only after value is written means any thread that reads
                    // the volatile delegate as y_2.u also sees value, so the unlocked read below
                    // needs no lock.
                    this.delegate = unset;

                    return obj;
                }
            }
        }

        return this.value;
    }

    @Override
    public final String toString() {
        Object obj = this.delegate;

        if (obj == y_2.u) {
            obj =
                    FileUtils.format(
                            "<supplier that returned ",
                            String.valueOf(this.value),
                            ">");
        }

        return FileUtils.format(
                "Suppliers.memoize(",
                String.valueOf(obj),
                ")");
    }
}

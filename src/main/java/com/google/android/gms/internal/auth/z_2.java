package com.google.android.gms.internal.auth;

import util.FileUtils;

// Caches the result of the wrapped supplier after its first call.
public final class z_2 implements w_2 {

    public Object v;

    public volatile w_2 u;

    @Override
    public final Object a() {
        w_2 supplier = this.u;

        y_2 unset = y_2.u;

        if (supplier != unset) {
            synchronized (this) {
                // Recheck under the lock so the wrapped supplier runs at most once when threads
                // race past the first check.
                if (this.u != unset) {
                    Object obj = this.u.a();

                    this.v = obj;
                    // Clearing u only after v is written means any thread that reads the volatile
                    // u as y_2.u also sees v, so the unlocked read below needs no lock.
                    this.u = unset;

                    return obj;
                }
            }
        }

        return this.v;
    }

    @Override
    public final String toString() {
        Object obj = this.u;

        if (obj == y_2.u) {
            String format =
                    FileUtils.format(
                            "<supplier that returned ",
                            String.valueOf(this.v),
                            ">");

            obj = format;
        }

        return FileUtils.format(
                "Suppliers.memoize(",
                String.valueOf(obj),
                ")");
    }
}

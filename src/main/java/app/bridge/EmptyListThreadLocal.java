/*
 * Gives each thread an immutable empty list as its first value.
 */
package app.bridge;

import java.util.Collections;

public final class EmptyListThreadLocal extends ThreadLocal {

    public final EmptyListSupplier supplier;

    public EmptyListThreadLocal(EmptyListSupplier emptyListSupplier) {
        this.supplier = emptyListSupplier;
    }

    @Override
    public final Object initialValue() {
        // This throws NullPointerException when no supplier was given; the supplier's get method
        // is never called.
        this.supplier.getClass();
        return Collections.emptyList();
    }
}

/*
 * Returns the shared immutable empty list from Collections.emptyList on every call.
 */
package app.bridge;

import java.util.Collections;
import java.util.function.Supplier;

public final class EmptyListSupplier implements Supplier {

    @Override
    public final Object get() {
        return Collections.emptyList();
    }
}

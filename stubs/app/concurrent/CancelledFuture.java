// Stand-in for Guava's ImmediateCancelledFuture.
package app.concurrent;

import com.google.common.util.concurrent.AbstractFuture;

public final class CancelledFuture extends AbstractFuture<Object> {
    public static final CancelledFuture INSTANCE = new CancelledFuture();

    public CancelledFuture() {
        cancel(false);
    }
}

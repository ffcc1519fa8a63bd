// Stand-in for Guava's Futures helpers the sequencer calls.
package app.concurrent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class FutureSupport {
    public static ListenableFuture nonCancelling(ListenableFuture future) {
        return Futures.nonCancellationPropagating(future);
    }
}

// Stand-in for the SettableFuture the sequencer swaps in: it completes when the submitted task is done.
package app.concurrent;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

public final class PendingSignal extends AbstractFuture<Object> {
    public boolean follow(ListenableFuture future) {
        return setFuture(future);
    }
}

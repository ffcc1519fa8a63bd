// Stand-in for Guava's package-private TrustedListenableFutureTask: a future that runs its body once when run.
package app.concurrent;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

public final class ListenableTask extends AbstractFuture<Object> implements Runnable {
    public AsyncTaskBody body;

    @Override
    public void run() {
        AsyncTaskBody current = body;
        if (current != null) {
            current.run();
        }
    }

    @Override
    protected void afterDone() {
        // Unlike Guava, a cancel(true) never interrupts a running body here; the body is only
        // dropped.
        body = null;
    }

    boolean complete(ListenableFuture result, Throwable error) {
        return error != null ? setException(error) : setFuture(result);
    }
}

// Stand-in for androidx.core's posted "typeface request failed" delivery.
package app.callbacks;

import app.deps.Dependency;

public final class StatusRunnable implements Runnable {
    private final Dependency callback;
    private final int status;

    public StatusRunnable(Dependency callback, int status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        callback.onTypefaceRequestFailed(status);
    }
}

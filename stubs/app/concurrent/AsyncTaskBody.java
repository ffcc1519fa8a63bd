// Stand-in for TrustedListenableFutureTask's TrustedFutureInterruptibleAsyncTask: runs the work and completes the task with its future.
package app.concurrent;

public final class AsyncTaskBody {
    private final ListenableTask task;
    private final AsyncWork work;

    public AsyncTaskBody(ListenableTask task, AsyncWork work) {
        this.task = task;
        this.work = work;
    }

    void run() {
        if (task.isDone()) {
            return;
        }
        try {
            task.complete(work.call(), null);
        } catch (Throwable error) {
            task.complete(null, error);
        }
    }
}

// Stand-in for the listener ExecutionSequencer.submitAsync adds to the task and its output (kind 2 of an obfuscated lambda class).
package app.listeners;

import app.concurrent.ListenableTask;
import app.concurrent.RunState;
import app.concurrent.SequencedExecutor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public final class CompletionRunnable implements Runnable {
    private final ListenableTask task;
    private final SettableFuture next;
    private final ListenableFuture previous;
    private final ListenableFuture output;
    private final SequencedExecutor executor;

    public CompletionRunnable(ListenableTask task, SettableFuture next, ListenableFuture previous,
            ListenableFuture output, SequencedExecutor executor, int kind) {
        this.task = task;
        this.next = next;
        this.previous = previous;
        this.output = output;
        this.executor = executor;
    }

    @Override
    public void run() {
        if (task.isDone()) {
            // The previous future is done here (the task started after it), so the next submission may start.
            next.setFuture(previous);
        } else if (output.isCancelled() && executor.compareAndSet(RunState.NOT_RUN, RunState.CANCELLED)) {
            // The work will never run, so the next submission need not wait for it.
            task.cancel(false);
        }
    }
}

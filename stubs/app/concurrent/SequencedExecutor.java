// Stand-in for Guava ExecutionSequencer's private TaskNonReentrantExecutor: the run state plus the executor a task runs on.
package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public final class SequencedExecutor extends AtomicReference<RunState> implements Executor {
    public static int flags;
    public Executor delegate;
    public Object sequencer;

    public SequencedExecutor(RunState state) {
        super(state);
    }

    @Override
    public void execute(Runnable task) {
        // A cancelled task never reaches the delegate.
        if (get() == RunState.CANCELLED) {
            delegate = null;
            sequencer = null;
            return;
        }
        // Guava queues tasks started reentrantly on one thread; here they always go straight to
        // the delegate.
        delegate.execute(task);
    }
}

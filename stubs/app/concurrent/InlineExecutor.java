// Stand-in for Guava's DirectExecutor: runs each task on the calling thread.
package app.concurrent;

import java.util.concurrent.Executor;

public enum InlineExecutor implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}

// Stand-in for Guava ExecutionSequencer's private ThreadConfinedTaskQueue; the sequencer here keeps no queue in it.
package app.support;

public final class TaskQueueState {
    public TaskQueueState(int kind) {
    }
}

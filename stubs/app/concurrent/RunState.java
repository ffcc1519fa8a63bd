// Stand-in for Guava ExecutionSequencer's private RunningState.
package app.concurrent;

public enum RunState {
    NOT_RUN,
    CANCELLED,
    STARTED
}

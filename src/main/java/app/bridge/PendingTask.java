/*
 * Pairs a task id with its items. Both fields are final, but the list can still change through any
 * other reference to it.
 */
package app.bridge;

import java.util.ArrayList;

public final class PendingTask {

    public final String taskId;
    public final ArrayList items;

    /**
     * The list is stored as given, not copied.
     */
    public PendingTask(String taskId, ArrayList items) {
        this.taskId = taskId;
        this.items = items;
    }
}

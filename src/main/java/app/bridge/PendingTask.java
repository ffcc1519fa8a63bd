package app.bridge;

import java.util.ArrayList;

public final class PendingTask {

    public final String taskId;
    public final ArrayList items;

    /**
     * The list is stored as given, not copied.
     */
    public PendingTask(String str, ArrayList arrayList) {
        this.taskId = str;
        this.items = arrayList;
    }
}

/*
 * Immutable snapshot of one cleanup request. Both lists are copied and wrapped read-only, so later
 * changes to the caller's lists do not show here, and a null list fails with NullPointerException
 * in the constructor.
 */
package app.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;

public final class CleanupGroups {

    public final MethodChannel.Result callback;
    public final List items;
    public final List relatedItems;
    public final long amount;
    public final String taskId;
    public final String type;
    public final String label;

    public CleanupGroups(MethodChannel.Result resultCallback, List items, List relatedItems, long amount, String taskId, String type, String label) {
        this.callback = resultCallback;
        this.items = Collections.unmodifiableList(new ArrayList(items));
        this.relatedItems = Collections.unmodifiableList(new ArrayList(relatedItems));
        this.amount = amount;
        this.taskId = taskId;
        this.type = type;
        this.label = label;
    }
}

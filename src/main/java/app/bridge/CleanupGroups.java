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

    /**
     * Both lists are copied into unmodifiable lists, and a null list throws in the copy. amount is
     * stored as given, with no clamping.
     */
    public CleanupGroups(MethodChannel.Result resultCallback, List arrayList, List arrayList2, long j, String str, String str2, String str3) {
        this.callback = resultCallback;
        this.items = Collections.unmodifiableList(new ArrayList(arrayList));
        this.relatedItems = Collections.unmodifiableList(new ArrayList(arrayList2));
        this.amount = j;
        this.taskId = str;
        this.type = str2;
        this.label = str3;
    }
}

package app.bridge;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

public final class CleanupResult {

    public final MethodChannel.Result callback;
    public final Map payload;
    public final String taskId;
    public final String type;
    public final long amount;
    public final long total;

    /**
     * The payload is copied and made unmodifiable, so later changes to the caller's map do not
     * show here. A negative amount or total is clamped to 0, for example -5 becomes 0.
     */
    public CleanupResult(MethodChannel.Result resultCallback, HashMap map, String str, String str2, long j, long j2) {
        this.callback = resultCallback;
        this.payload = Collections.unmodifiableMap(new HashMap(map));
        this.taskId = str;
        this.type = str2;
        this.amount = Math.max(j, 0L);
        this.total = Math.max(j2, 0L);
    }
}

/*
 * Immutable record of a cleanup outcome, whose payload is copied into a read-only map so later
 * changes to the caller's map do not show.
 */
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

    public CleanupResult(MethodChannel.Result resultCallback, HashMap payload, String taskId, String type, long amount, long total) {
        this.callback = resultCallback;
        this.payload = Collections.unmodifiableMap(new HashMap(payload));
        this.taskId = taskId;
        this.type = type;
        // Negative values are clamped to zero, so an amount of -5 is stored as 0; the same rule
        // keeps total at zero or above.
        this.amount = Math.max(amount, 0L);
        this.total = Math.max(total, 0L);
    }
}

// Stand-in for the measurement upload-queue store (obfuscated name): row id to app id, with retry counts.
package app.contacts;

import java.util.HashMap;
import java.util.Map;

public final class n {
    public final Map<Long, String> rows = new HashMap<>();
    public final Map<Long, Integer> retries = new HashMap<>();

    // Deletes a row.
    public void t(long rowId) {
        rows.remove(rowId);
        retries.remove(rowId);
    }

    // Whether rows remain queued for appId.
    public boolean s(String appId) {
        return rows.containsValue(appId);
    }

    // Marks a row for retry.
    public void y(long rowId) {
        retries.merge(rowId, 1, Integer::sum);
    }
}

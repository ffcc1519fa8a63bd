/*
 * Bucket of photo assets sharing one key. The list and the totals start empty and are filled in by
 * the caller.
 */
package app.bridge;

import java.util.ArrayList;

public final class SimilarGroup {

    public final long key;
    public final ArrayList assets = new ArrayList();
    public int count;
    public long totalBytes;
    public long reclaimableBytes;

    public SimilarGroup(long key) {
        this.key = key;
    }
}

/*
 * Holds one media row as built by ContactMerger.candidate and read by buildCache, the
 * ItemComparator sort and buildPage. All fields are final.
 */
package app.bridge;

/** One media-library row of a page query. */
public final class ScanCandidate {
    /**
     * The row's full content uri as a string, for example the collection uri ending in "/42".
     */
    public final String id;
    public final String kind;
    public final String title;
    /**
     * Taken from datetaken, or from date_added times 1000 when datetaken is not positive.
     */
    public final long createdAtMillis;
    public final long sizeBytes;
    /**
     * Always 0 for image rows; video rows carry the duration column.
     */
    public final long durationMillis;

    public ScanCandidate(String id, String kind, String title, long createdAtMillis, long sizeBytes, long durationMillis) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.createdAtMillis = createdAtMillis;
        this.sizeBytes = sizeBytes;
        this.durationMillis = durationMillis;
    }
}

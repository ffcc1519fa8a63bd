/*
 * Holds one large video's display fields, all final and set once by the constructor.
 */
package app.bridge;

public final class LargeVideoItem {

    public final String id;
    public final String title;
    /**
     * A long, so sizes beyond the int range fit.
     */
    public final long sizeBytes;
    /**
     * The duration is kept as ready-made display text, not as a number.
     */
    public final String durationLabel;
    public final long createdAtMillis;
    /**
     * Stored as given; this class does not check the path.
     */
    public final String thumbnailPath;

    /**
     * thumbnailPath is "" when no thumbnail could be made.
     */
    public LargeVideoItem(String id, String title, long sizeBytes, String durationLabel, long createdAtMillis, String thumbnailPath) {
        this.id = id;
        this.title = title;
        this.sizeBytes = sizeBytes;
        this.durationLabel = durationLabel;
        this.createdAtMillis = createdAtMillis;
        this.thumbnailPath = thumbnailPath;
    }
}

package app.bridge;

public final class LargeVideoItem {

    public final String id;
    public final String title;
    public final long sizeBytes;
    public final String durationLabel;
    public final long createdAtMillis;
    public final String thumbnailPath;

    /**
     * thumbnailPath is "" when no thumbnail could be made.
     */
    public LargeVideoItem(String str, String str2, long j, String str3, long j2, String str4) {
        this.id = str;
        this.title = str2;
        this.sizeBytes = j;
        this.durationLabel = str3;
        this.createdAtMillis = j2;
        this.thumbnailPath = str4;
    }
}

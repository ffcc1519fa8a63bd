package app.bridge;

public final class ScreenshotItem {

    public final String assetId;
    public final long createdAtMillis;
    public final long sizeBytes;

    /**
     * The arguments come as time, size, then id, which differs from the field order. A null id
     * becomes "".
     */
    public ScreenshotItem(long j, long j2, String str) {
        this.assetId = str == null ? "" : str;
        this.createdAtMillis = j;
        this.sizeBytes = j2;
    }
}

/*
 * Holds one screenshot's id, creation time and size. The constructor takes the id last, and a null
 * id is stored as "".
 */
package app.bridge;

public final class ScreenshotItem {

    public final String assetId;
    public final long createdAtMillis;
    public final long sizeBytes;

    public ScreenshotItem(long createdAtMillis, long sizeBytes, String assetId) {
        this.assetId = assetId == null ? "" : assetId;
        this.createdAtMillis = createdAtMillis;
        this.sizeBytes = sizeBytes;
    }
}

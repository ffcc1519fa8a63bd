/*
 * Holds one media entry. A null title becomes "", while detail keeps whatever was passed, null
 * included.
 */
package app.bridge;

import android.net.Uri;

public final class MediaItem {

    public final Uri uri;
    public final long sizeBytes;
    public final String title;
    public final String detail;

    public MediaItem(Uri uri, long sizeBytes, String title, String detail) {
        this.uri = uri;
        this.sizeBytes = sizeBytes;
        this.title = title == null ? "" : title;
        this.detail = detail;
    }
}

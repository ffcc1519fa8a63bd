/*
 * Holds one photo's uri, size and title, with a null title stored as "" so later code can rely on
 * isEmpty.
 */
package app.bridge;

import android.net.Uri;

public final class PhotoAsset {

    public final Uri uri;
    public final long sizeBytes;
    public final String title;

    public PhotoAsset(Uri uri, long sizeBytes, String title) {
        this.uri = uri;
        this.sizeBytes = sizeBytes;
        this.title = title == null ? "" : title;
    }
}

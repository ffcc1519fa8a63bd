package app.bridge;

import android.net.Uri;

public final class PhotoAsset {

    public final Uri uri;
    public final long sizeBytes;
    public final String title;

    /**
     * A null title is stored as "", which ScanResultTask then shows as "Asset".
     */
    public PhotoAsset(Uri uri, long j, String str) {
        this.uri = uri;
        this.sizeBytes = j;
        this.title = str == null ? "" : str;
    }
}

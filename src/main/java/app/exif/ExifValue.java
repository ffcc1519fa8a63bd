/*
 * Pairs a shared ExifInterface with one tag name and reads the tag only when asked, so every value
 * of one ExifData reads the same parsed file.
 */
package app.exif;

import android.media.ExifInterface;

import java.nio.ByteOrder;

/** One EXIF attribute of an ExifData. */
public final class ExifValue {
    public final ExifInterface exif;
    public final String tag;

    public ExifValue(ExifInterface exif, String tag) {
        this.exif = exif;
        this.tag = tag;
    }

    /** 0 when the value is not a number. */
    public int intValue(ByteOrder byteOrder) {
        return exif.getAttributeInt(tag, 0);
    }
}

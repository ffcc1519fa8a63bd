/*
 * Opens the framework's ExifInterface over a file descriptor the caller owns. It hands out
 * ExifValue views that all share that one parsed instance.
 */
package app.exif;

import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteOrder;

/** EXIF attributes of an image file, read by the framework's ExifInterface. */
public final class ExifData {
    public final ExifInterface exif;
    // The framework decodes values in the file's own byte order, so this only travels with them.
    public final ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    // The stream is left open: the descriptor belongs to the caller.
    public ExifData(FileDescriptor fileDescriptor) throws IOException {
        this.exif = new ExifInterface(new FileInputStream(fileDescriptor));
    }

    /** Returns null when the tag is absent. */
    public ExifValue getAttribute(String tag) {
        // The string getter is tried first, so a missing tag gives null rather than an ExifValue
        // whose reads would fall back to defaults.
        return exif.getAttribute(tag) == null ? null : new ExifValue(exif, tag);
    }
}

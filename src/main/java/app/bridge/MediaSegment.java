/*
 * Immutable description of a media piece: its uri, byte size, label, and a start and end time in
 * milliseconds.
 */
package app.bridge;

import android.net.Uri;

public final class MediaSegment {
  public final Uri uri;

  public final long sizeBytes;
  public final String label;

  public final long startMillis;
  public final long endMillis;

  public MediaSegment(Uri uri, long sizeBytes, String label, long startMillis,
    long endMillis) {
    this.uri = uri;
    this.sizeBytes = sizeBytes;
    // Null labels are stored as empty.
    this.label = label != null ? label : "";
    this.startMillis = startMillis;
    this.endMillis = endMillis;
  }

}

/*
 * Carries the results of one compression run to the main thread, where run picks the next step
 * from the result map. All fields are set at construction and never changed, so the task can be
 * built on one thread and run later on another. Either branch hands the same callback on, so
 * exactly one of the two VideoCompressor methods becomes responsible for answering it.
 */
package dispatch;

import android.net.Uri;

import java.util.HashMap;

import app.video.VideoCompressor;
import io.flutter.plugin.common.MethodChannel;

/**
 * Finishes a compressVideo run on the main thread (kind 3, the only one posted). A saved copy
 * (compressedCount 1) goes on to the confirmation that deletes the original; any other result is
 * reported at once and frees the compressor.
 */
public final class DispatchTask implements Runnable {
  public final VideoCompressor host;
  public final Uri sourceUri;
  public final String assetId;
  public final HashMap result;
  public final MethodChannel.Result callback;

  public DispatchTask(VideoCompressor videoCompressorInstance, Uri uri, String string,
    HashMap resultFields, MethodChannel.Result result, int kind) {
    this.host = videoCompressorInstance;
    this.sourceUri = uri;
    this.assetId = string;
    this.result = resultFields;
    this.callback = result;
  }

  public final void run() {
    // The test is at least one rather than exactly one, so a count of 2 also takes the delete
    // path, and a missing or zero count reports at once.
    if (VideoCompressor.getLongValue("compressedCount", this.result) >= 1L) {
      this.host.deleteOriginal(this.sourceUri, this.assetId, this.result, this.callback);
    } else {
      // This task always passes false here.
      this.host.notifyFinished(this.result, this.assetId, this.callback, false);
    }
  }
}

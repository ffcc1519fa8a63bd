/*
 * Saves an already produced temporary file to the gallery under the source's display name, builds
 * a result map, and posts a ResultDelivery to the compressor's handler. The deleteOriginal flag
 * sets the reported status and is passed on, so ResultDelivery asks for the original to be removed
 * only when the save succeeded.
 */
package app.bridge;

import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.video.VideoCompressor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class SaveCopyTask implements Runnable {
  public final boolean deleteOriginal;
  public final File tempFile;
  public final VideoCompressor host;
  public final MethodCall request;
  public final MethodChannel.Result callback;
  public final String taskId;
  public final Uri sourceUri;

  public SaveCopyTask(VideoCompressor videoCompressorInstance, Uri uri,
    File file, MethodCall methodCall, boolean bl,
    MethodChannel.Result result, String string) {
    this.host = videoCompressorInstance;
    this.sourceUri = uri;
    this.tempFile = file;
    this.request = methodCall;
    this.deleteOriginal = bl;
    this.callback = result;
    this.taskId = string;
  }

  public final void run() {
    Uri uri = this.sourceUri;
    File temporaryFile = this.tempFile;
    MethodCall callArgs = this.request;
    boolean z = this.deleteOriginal;
    VideoCompressor videoCompressor = this.host;
    HashMap hashMap;
    try {
      long l4 = videoCompressor.queryFileSize(uri);
      Uri mediaStoreUri = videoCompressor.saveToGallery(temporaryFile, videoCompressor.queryDisplayName(uri));
      // The saved item's size is preferred, and a value of zero or less falls back to the
      // temporary file's length.
      long l5 = videoCompressor.queryFileSize(mediaStoreUri);
      if (l5 <= 0L) {
        l5 = temporaryFile.length();
      }
      hashMap = VideoCompressor.buildResult(1, l5,
        VideoCompressor.toSafeString(callArgs.argument("taskId")),
        null, new ArrayList());
      hashMap.put("success", true);
      hashMap.put("saved", true);
      hashMap.put("sourceDeleted", false);
      hashMap.put("savedAssetId", mediaStoreUri.toString());
      hashMap.put("inputBytes", l4);
      // The status is awaitingDelete when the original is to be removed next, and keptBoth
      // otherwise.
      hashMap.put("status", z ? "awaitingDelete" : "keptBoth");
      // Deleted only after a successful save, so on failure the temporary file stays on disk.
      temporaryFile.delete();
    } catch (Exception e) {
      // Failures carry the save_failed code plus the exception message.
      hashMap = VideoCompressor.buildFailedMap("save_failed");
      hashMap.put("errorMessage", e.getLocalizedMessage());
    }
    ResultDelivery delivery = new ResultDelivery(videoCompressor, hashMap, this.callback, this.deleteOriginal, this.sourceUri, this.taskId);
    Handler handler = ((Handler)videoCompressor.handler);
    handler.post(delivery);
  }
}

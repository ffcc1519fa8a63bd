/*
 * Runs on the compressor's handler to finish a save. Failed results, and results where no
 * follow-up was requested, are returned to the caller at once with the busy flag cleared.
 */
package app.bridge;

import android.net.Uri;

import java.util.HashMap;

import app.video.VideoCompressor;
import io.flutter.plugin.common.MethodChannel;

public final class ResultDelivery implements Runnable {
  public final boolean saveRequested;
  public final Uri outputUri;
  public final String taskId;
  public final HashMap result;
  public final VideoCompressor host;
  public final MethodChannel.Result callback;

  public ResultDelivery(VideoCompressor videoCompressorInstance,
    HashMap resultFields,
    MethodChannel.Result result,
    boolean bl, Uri uri,
    String string) {
    this.host = videoCompressorInstance;
    this.result = resultFields;
    this.callback = result;
    this.saveRequested = bl;
    this.outputUri = uri;
    this.taskId = string;
  }

  public final void run() {
    VideoCompressor coreAppInstance = this.host;
    Boolean bl = Boolean.TRUE;
    HashMap map = this.result;
    MethodChannel.Result resultCallback = this.callback;
    // Anything other than Boolean.TRUE under success, including a missing key, counts as failure.
    if (!bl.equals(map.get("success"))) {
      coreAppInstance.busy = false;
      resultCallback.success(map);
      return;
    }
    if (!this.saveRequested) {
      coreAppInstance.busy = false;
      resultCallback.success(map);
      return;
    }
    Uri uri = this.outputUri;
    String string = this.taskId;
    // On this path busy is not cleared and the callback is not answered here, because
    // deleteOriginal receives both the map and the callback.
    coreAppInstance.deleteOriginal(uri, string, map, resultCallback);
  }

}

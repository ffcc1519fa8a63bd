/*
 * Transcodes the source video into a file the caller supplies and, instead of saving it, stops at
 * an awaitingDecision stage with sizes, dimensions, codec and an expiry so the caller can decide
 * what to do with it. The output file is kept only on success. Empty output, output no smaller
 * than the input and any exception each delete it and produce an error map with a code. The result
 * map is posted to the handler inside a MediaScanTask.
 */
package app.bridge;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;

import app.media.MediaPluginBridge;
import app.media.scan.MediaScanTask;
import app.video.PreviewLoader;
import app.video.VideoCompressor;
import app.host.HostActivity;
import io.flutter.plugin.common.MethodChannel;

/**
 * Compresses a video into the output file, keeps it only when it is smaller than the
 * input and posts the result through the handler.
 */
public final class CompressDecisionTask implements Runnable {
  public final String taskId;
  public final Uri sourceUri;
  public final String assetId;
  public final File outputFile;
  public final String qualityPreset;
  public final String codecName;
  public final VideoCompressor host;
  public final MethodChannel.Result callback;
  public final String draftId;

  public CompressDecisionTask(VideoCompressor coreAppInstance,
    String scanRequestId2, Uri uri, String assetId,
    String draftId, File outputFile, String qualityPreset, String codecName,
    MethodChannel.Result result) {
    this.host = coreAppInstance;
    this.taskId = scanRequestId2;
    this.sourceUri = uri;
    this.assetId = assetId;
    this.draftId = draftId;
    this.outputFile = outputFile;
    this.qualityPreset = qualityPreset;
    this.codecName = codecName;
    this.callback = result;
  }

  public final void run() {
    String scanRequestId = this.taskId;
    String assetId = this.assetId;
    String draftId = this.draftId;
    File fileHandle = this.outputFile;
    String qualityPreset = this.qualityPreset;
    String codecName = this.codecName;
    VideoCompressor coreApiInstance = this.host;
    Uri uri = this.sourceUri;
    // Read before transcoding, and a value of zero or less skips the not-smaller comparison.
    long inputSize = coreApiInstance.queryFileSize(uri);
    HashMap resultMap;
    try {
      (((MediaPluginBridge)coreApiInstance.progressReporter)).sendProgress(scanRequestId, assetId, "preparing", 0.08, "");
      (((MediaPluginBridge)coreApiInstance.progressReporter)).sendProgress(scanRequestId, assetId, "encoding", 0.18, "");
      PreviewLoader transcodeResult = coreApiInstance.transcodeVideo(uri, fileHandle, qualityPreset, codecName, scanRequestId, assetId);
      long outputSize = Math.max(fileHandle.length(), 0L);
      // Example: an input of 8,000,000 bytes with an output of 8,000,000 counts as not_smaller,
      // because the test is greater-or-equal.
      if (outputSize <= 0L) {
        fileHandle.delete();
        resultMap = VideoCompressor.buildErrorMap(scanRequestId, assetId, "empty_output", "视频压缩输出为空，已保留原视频。");
      } else if (inputSize > 0L && outputSize >= inputSize) {
        fileHandle.delete();
        resultMap = VideoCompressor.buildErrorMap(scanRequestId, assetId, "not_smaller", "压缩后文件未变小，已保留原视频。");
      } else {
        long durationMillis;
        int width;
        long height;
        // Duration, width and height are read from the source uri, with the host activity as
        // context, not from the output file.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
          retriever.setDataSource((HostActivity)coreApiInstance.host, uri);
          durationMillis = VideoCompressor.parseLongOrZero(retriever.extractMetadata(9));
          width = (int) VideoCompressor.parseLongOrZero(retriever.extractMetadata(18));
          height = VideoCompressor.parseLongOrZero(retriever.extractMetadata(19));
        } finally {
          // Released in finally so the retriever is freed even when setDataSource throws. That
          // exception reaches the outer catch and reports compression_failed.
          retriever.release();
        }
        (((MediaPluginBridge)coreApiInstance.progressReporter)).sendProgress(scanRequestId, assetId, "awaitingDecision", 1.0, "");
        resultMap = new HashMap();
        resultMap.put("success", true);
        resultMap.put("draftId", draftId);
        resultMap.put("taskId", scanRequestId);
        resultMap.put("assetId", assetId);
        resultMap.put("inputBytes", inputSize);
        resultMap.put("outputBytes", outputSize);
        resultMap.put("durationMillis", durationMillis);
        resultMap.put("width", width);
        resultMap.put("height", (int) height);
        // The second element of the transcode result holds the encoder MIME type, which is
        // shortened to h265 or h264 when recognised.
        String codec = (String) transcodeResult.second;
        Object codecValue = codec;
        if ("video/hevc".equals(codec)) {
          codecValue = "h265";
        } else if ("video/avc".equals(codec)) {
          codecValue = "h264";
        }
        resultMap.put("codec", codecValue);
        // The 86,400,000 ms offset places the expiry 24 hours after the current time.
        resultMap.put("expiresAtMillis", System.currentTimeMillis() + 86400000L);
      }
    } catch (Exception thrown) {
      // The output file is deleted here too, so a partial file does not remain after a failure.
      fileHandle.delete();
      resultMap = VideoCompressor.buildErrorMap(scanRequestId, assetId, "compression_failed", thrown.getLocalizedMessage());
    }
    ((Handler) coreApiInstance.handler).post(new MediaScanTask(coreApiInstance, this.callback, resultMap, 5));
  }

}

/*
 * Transcodes the source video into a cache file named from the task id, sends staged progress, and
 * saves the output to the gallery only when it is non-empty and smaller than the input. One result
 * map is built on every path and posted to the handler inside a DispatchTask. Success adds the
 * saved uri, input size, preset and a short codec name, while failures list the asset id alone.
 */
package app.bridge;

import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.media.MediaPluginBridge;
import app.video.PreviewLoader;
import app.video.VideoCompressor;
import io.flutter.plugin.common.MethodChannel;
import dispatch.DispatchTask;
import util.FileUtils;

/**
 * Task that compresses a video and then attempts to persist the result to media storage.
 */
public final class CompressAndSaveTask implements Runnable {
  public final MethodChannel.Result callback;
  public final String taskId;
  public final Uri sourceUri;
  public final String assetId;
  public final String qualityPreset;
  public final String codecName;
  public final VideoCompressor host;

  public CompressAndSaveTask(VideoCompressor videoCompressorInstance,
    String string, Uri uri, String string2,
    String string3, String string4,
    MethodChannel.Result result) {
    this.host = videoCompressorInstance;
    this.taskId = string;
    this.sourceUri = uri;
    this.assetId = string2;
    this.qualityPreset = string3;
    this.codecName = string4;
    this.callback = result;
  }

  public final void run() {
    String string = this.assetId;
    String string2 = this.qualityPreset;
    String string3 = this.codecName;
    String taskId = this.taskId;
    VideoCompressor videoCompressor = this.host;
    File outputFile = new File((File) videoCompressor.cacheDir, FileUtils.join(taskId, ".mp4"));
    Uri uri = this.sourceUri;
    // The input size is read before transcoding, and a value of zero or less turns off the
    // not-smaller check below.
    long inputSize = videoCompressor.queryFileSize(uri);
    HashMap hashMap;
    // The progress fractions 0.08, 0.18 and later 0.72 before saving mark the stages in increasing
    // order.
    try {
      (((MediaPluginBridge)videoCompressor.progressReporter)).sendProgress(taskId, string, "preparing", 0.08, "");
      (((MediaPluginBridge)videoCompressor.progressReporter)).sendProgress(taskId, string, "encoding", 0.18, "");
      PreviewLoader videoTranscodeCallArgs = videoCompressor.transcodeVideo(uri, outputFile, string2, string3, taskId, string);
      String string5 = (String)videoTranscodeCallArgs.second;
      long l4 = Math.max(outputFile.length(), 0L);
      // Example: an input of 10,000,000 bytes with an output of 12,000,000 gives the not-smaller
      // failure, while an output of 4,000,000 goes on to saving. An output of 0 fails whatever the
      // input.
      if (l4 <= 0L) {
        hashMap = VideoCompressor.buildResult(0, 0L, taskId, "视频压缩输出为空，已保留原视频。", VideoCompressor.toSingleList(string));
      } else if (inputSize > 0L && l4 >= inputSize) {
        hashMap = VideoCompressor.buildResult(0, l4, taskId, "压缩后文件未变小，已保留原视频。", VideoCompressor.toSingleList(string));
      } else {
        ((MediaPluginBridge)videoCompressor.progressReporter).sendProgress(taskId, string, "saving", 0.72, "");
        Uri mediaStoreUri = videoCompressor.saveToGallery(outputFile, videoCompressor.queryDisplayName(uri));
        // The gallery item's reported size is preferred, and the local file length is used when it
        // reports zero or less.
        long l5 = videoCompressor.queryFileSize(mediaStoreUri);
        if (l5 <= 0L) {
          l5 = l4;
        }

        ArrayList warnings = new ArrayList();
        hashMap = VideoCompressor.buildResult(1, l5, taskId, null, warnings);
        hashMap.put("inputBytes", inputSize);
        hashMap.put("outputUri", mediaStoreUri.toString());
        hashMap.put("qualityPreset", string2);
        Object object;
        // Maps the encoder MIME type to h265 or h264, and any other value is passed through
        // unchanged.
        if ("video/hevc".equals(string5)) {
          object = "h265";
        } else {
          object = string5;
          if ("video/avc".equals(string5)) {
            object = "h264";
          }
        }

        hashMap.put("targetCodec", object);
        hashMap.put("originalDeleted", false);
      }
    } catch (Exception ex) {
      // Any exception from transcoding or saving becomes a failure result carrying its localized
      // message.
      ArrayList warnings = VideoCompressor.toSingleList(string);
      hashMap = VideoCompressor.buildResult(0, 0L, taskId, ex.getLocalizedMessage(), warnings);
    } finally {
      // Runs on every path, success included, so the cache file does not outlive the task.
      if (outputFile.exists()) {
        outputFile.delete();
      }
    }

    ((Handler)videoCompressor.handler).post(new DispatchTask(videoCompressor, uri, string, hashMap, callback, 3));
  }
}

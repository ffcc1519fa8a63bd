/*
 * Builds a preview for a content uri and posts the result to the host's main handler in a
 * MediaScanTask. The uri string is trimmed and accepted only with the content scheme. The content
 * type then picks a video thumbnail or an image preview, and each failure becomes an error map
 * with a code.
 */
package app.bridge;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

import app.media.scan.MediaScanTask;
import app.video.PreviewLoader;
import io.flutter.plugin.common.MethodChannel;

/**
 * Runnable task that loads a photo or video thumbnail and posts the result through the handler.
 */
public final class PhotoLoadTask implements Runnable {
  public final ContactActions host;
  public final String uriString;
  public final int maxWidth;
  public final int maxHeight;
  public final MethodChannel.Result callback;

  public PhotoLoadTask(ContactActions contactActionsInstance,
    String string, int size,
    int n3, MethodChannel.Result result) {
    this.host = contactActionsInstance;
    this.uriString = string;
    this.maxWidth = size;
    this.maxHeight = n3;
    this.callback = result;
  }

  public final void run() {
    ContactActions contactActionsInstance = this.host;
    PreviewLoader loader = (PreviewLoader) contactActionsInstance.previewLoaderOrDeleteTaskId;
    String contactIdentifier = this.uriString;

    Uri contentUri = null;
    // Null or blank strings, and strings with another scheme such as file or http, end as
    // photo_not_found.
    if (contactIdentifier != null && !contactIdentifier.trim().isEmpty()) {
      Uri parsed = Uri.parse(contactIdentifier.trim());
      if ("content".equals(parsed.getScheme())) {
        contentUri = parsed;
      }
    }

    HashMap result;
    if (contentUri == null) {
      result = PreviewLoader.errorResult("photo_not_found");
    } else {
      // Clamps each side to 256 through 2048, so 100 becomes 256, 5000 becomes 2048 and 800 is
      // kept.
      int w = Math.max(256, Math.min(2048, this.maxWidth));
      int x = Math.max(256, Math.min(2048, this.maxHeight));
      try {
        String type = ((ContentResolver) loader.first).getType(contentUri);
        if (type != null && type.startsWith("video/")) {
          result = loader.loadVideoThumbnail(contentUri, contactIdentifier, w, x);
        } else {
          result = loader.loadImagePreview(contentUri, contactIdentifier, w, x);
        }
      } catch (SecurityException e) {
        // SecurityException is a RuntimeException, so it has to be caught before that broader
        // catch to get its own permission_denied code.
        result = PreviewLoader.errorResult("permission_denied");
      } catch (IOException e) {
        result = PreviewLoader.errorResult("photo_unavailable");
      } catch (RuntimeException e) {
        result = PreviewLoader.errorResult("photo_unavailable");
      }
    }

    contactActionsInstance.mainHandler.post(new MediaScanTask(contactActionsInstance, this.callback, result, 7));
  }

}

/*
 * Holds two untyped slots, `first` and `second`, whose meaning depends on the role fixed by `kind`
 * at construction. Each method casts the slots to the types its role needs. The preview methods
 * read a photo or video from a content URI through the ContentResolver in `first`, shrink it,
 * write a JPEG to a temporary file and then move it to its final name. Other roles queue
 * asynchronous work behind earlier work, build a lazily cached map of transport backends from
 * service metadata, hand font results to an executor, and wrap billing log messages before passing
 * them to a transport in `second`.
 */
package app.video;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.gms.internal.play_billing.c1_2;
import com.google.android.gms.internal.play_billing.d1_2;
import com.google.android.gms.internal.play_billing.e1_2;
import com.google.android.gms.internal.play_billing.f1;
import com.google.android.gms.internal.play_billing.i1_2;
import com.google.android.gms.internal.play_billing.l1_2;
import com.google.android.gms.internal.play_billing.m1_2;
import com.google.android.gms.internal.play_billing.r1_2;
import com.google.android.gms.internal.play_billing.t0_2;
import com.google.android.gms.internal.play_billing.t1_2;
import com.google.android.gms.internal.play_billing.u1_2;
import com.google.android.gms.internal.play_billing.v1_2;
import com.google.android.gms.internal.play_billing.y1_2;
import com.google.android.gms.internal.play_billing.z1_2;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import app.analytics.AnalyticsEventListener;
import app.billing.BillingTransport;
import app.callbacks.StatusRunnable;
import app.cct.Destinations;
import app.concurrent.AsyncTaskBody;
import app.concurrent.AsyncWork;
import app.concurrent.CancelledFuture;
import app.concurrent.ListenableTask;
import app.concurrent.RunState;
import app.concurrent.SequencedExecutor;
import app.creation.BackendContext;
import app.creation.TimeProvider;
import app.deps.Dependency;
import app.encoding.PayloadEncoding;
import app.events.EventEmitter;
import app.events.ListenHandler;
import app.exec.CallbackExecutor;
import app.exif.ExifData;
import app.exif.ExifValue;
import app.fonts.FontResult;
import app.imaging.ExifTransform;
import app.inject.FixedSource;
import app.inject.ObjectSource;
import app.listeners.CompletionRunnable;
import app.measurement.AnalyticsCallback;
import app.support.ProtoTransformer;
import app.support.TaskQueueState;
import app.tasks.ResultRunnable;
import app.transport.TransportHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Calling a method that belongs to a different role fails with a ClassCastException, because each
 * method casts the slots to its own role's types.
 */
public final class PreviewLoader implements Component, AsyncWork, ListenHandler, ObjectSource {
  /**
   * Stores the slots as given with no checks; createCacheFile uses this to return a plain pair
   * with kind 11, and submitAsync uses it to wrap work with kind 3.
   */
  public PreviewLoader(Object first, int kind, Object second) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }

  /**
   * Returns a map with "loaded", "previewPath" and "errorCode". A missing descriptor or a missing
   * frame becomes an error result, and any RuntimeException from the retriever becomes
   * "video_thumbnail_unavailable". IOExceptions from opening, caching or writing reach the caller.
   */
  public HashMap<String, Object> loadVideoThumbnail(
      Uri uri, String sourceToken, int requestedWidth, int requestedHeight) throws IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    Bitmap bitmap = null;
    try {
      // The descriptor is closed as soon as setDataSource has returned; frame extraction below
      // uses only the retriever.
      try (AssetFileDescriptor assetFileDescriptor =
          ((ContentResolver) first).openAssetFileDescriptor(uri, "r")) {
        if (assetFileDescriptor == null) {
          return errorResult("video_not_found");
        }
        long length = assetFileDescriptor.getDeclaredLength();
        // getDeclaredLength is negative when the length is unknown, and zero also falls through.
        // Either way the whole descriptor is used instead of an offset-and-length range.
        if (length > 0L) {
          retriever.setDataSource(
              assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), length);
        } else {
          retriever.setDataSource(assetFileDescriptor.getFileDescriptor());
        }
      }

      // Takes the sync frame closest to time zero, which is normally the first frame that can be
      // decoded on its own.
      bitmap = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
      if (bitmap == null) {
        return errorResult("video_thumbnail_unavailable");
      }

      // scaleToFit returns the same instance when no scaling is needed, so the original is
      // recycled only when a new bitmap replaced it.
      Bitmap scaled = scaleToFit(bitmap, requestedWidth, requestedHeight);
      if (scaled != bitmap) {
        bitmap.recycle();
        bitmap = scaled;
      }
      // The returned pair carries the temporary file in first and the final file in second.
      PreviewLoader cache = createCacheFile(sourceToken);
      File temporary = (File) cache.first;
      File target = (File) cache.second;
      try {
        saveJpeg(bitmap, temporary);
        promoteTempFile(temporary, target);
        String path = target.getAbsolutePath();
        HashMap<String, Object> result = new HashMap<>();
        result.put("loaded", false);
        result.put("previewPath", "");
        result.put("errorCode", "");
        result.put("loaded", true);
        result.put("previewPath", path);
        return result;
      } finally {
        // After a successful promote the temporary file no longer exists. This delete only removes
        // leftovers from a failed compress or copy.
        if (temporary.exists()) {
          temporary.delete();
        }
      }
    } catch (RuntimeException error) {
      return errorResult("video_thumbnail_unavailable");
    } finally {
      // Runs on every exit, including early error returns. The result holds only a path, so the
      // bitmap is never needed after this method.
      retriever.release();
      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
    }
  }

  /**
   * Decodes in two passes because a stream is consumed by decoding. The first pass reads only the
   * dimensions; the second decodes with a sample size taken from those dimensions and the EXIF
   * orientation. The orientation is read through a third, separate open of the URI.
   */
  public HashMap<String, Object> loadImagePreview(
      Uri uri, String sourceToken, int requestedWidth, int requestedHeight) throws IOException {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    ContentResolver contentResolver = (ContentResolver) first;
    try (InputStream stream = contentResolver.openInputStream(uri)) {
      if (stream == null) {
        return errorResult("photo_not_found");
      }
      // With inJustDecodeBounds set, no pixels are allocated and only outWidth and outHeight are
      // filled.
      BitmapFactory.decodeStream(stream, null, bounds);
    }
    // The bounds stay at -1 when the content is not a decodable image, which is reported as
    // "photo_unavailable" instead of an exception.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
      return errorResult("photo_unavailable");
    }
    int orientation = readOrientation(contentResolver, uri);

    BitmapFactory.Options decode = new BitmapFactory.Options();
    // A power-of-two sample keeps the decoded bitmap at least as large as the target, so the later
    // exact scale only shrinks it.
    decode.inSampleSize = sampleSize(
        bounds.outWidth, bounds.outHeight, requestedWidth, requestedHeight, orientation);
    Bitmap bitmap = null;
    try (InputStream stream = contentResolver.openInputStream(uri)) {
      if (stream == null) {
        return errorResult("photo_not_found");
      }
      bitmap = BitmapFactory.decodeStream(stream, null, decode);
    }
    // decodeStream can still return null, for example on truncated data, even after the bounds
    // pass succeeded.
    if (bitmap == null) {
      return errorResult("photo_unavailable");
    }

    try {
      ExifTransform transform = orientationFor(orientation);
      // Orientation 1, and any orientation that could not be read, gives the identity transform,
      // so no extra bitmap is allocated.
      if (transform.rotationDegrees != 0
          || transform.horizontalScale != 1
          || transform.verticalScale != 1) {
        Matrix matrix = new Matrix();
        // setRotate replaces the matrix and postScale is applied after it, so mirroring acts on
        // the already rotated image. For orientation 5 the image is turned 90 degrees and then
        // mirrored with scale (-1, 1).
        if (transform.rotationDegrees != 0) {
          matrix.setRotate(transform.rotationDegrees);
        }
        if (transform.horizontalScale != 1 || transform.verticalScale != 1) {
          matrix.postScale(transform.horizontalScale, transform.verticalScale);
        }
        // Filtering is enabled so rotated and mirrored pixels are interpolated. A new bitmap
        // replaces the decoded one only when createBitmap actually returned a different instance.
        Bitmap transformed = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (transformed != bitmap) {
          bitmap.recycle();
          bitmap = transformed;
        }
      }
      // Scaling happens after rotation, so the requested width and height apply to the image as it
      // is displayed.
      Bitmap scaled = scaleToFit(bitmap, requestedWidth, requestedHeight);
      if (scaled != bitmap) {
        bitmap.recycle();
        bitmap = scaled;
      }
      PreviewLoader cache = createCacheFile(sourceToken);
      File temporary = (File) cache.first;
      File target = (File) cache.second;
      try {
        saveJpeg(bitmap, temporary);
        promoteTempFile(temporary, target);
        String path = target.getAbsolutePath();
        HashMap<String, Object> result = new HashMap<>();
        result.put("loaded", false);
        result.put("previewPath", "");
        result.put("errorCode", "");
        result.put("loaded", true);
        result.put("previewPath", path);
        return result;
      } finally {
        if (temporary.exists()) {
          temporary.delete();
        }
      }
    } finally {
      // bitmap cannot be null here because the null case returned before the try.
      if (!bitmap.isRecycled()) {
        bitmap.recycle();
      }
    }
  }

  /**
   * Returns 0 when there is no descriptor, no Orientation tag, or any IO or runtime failure;
   * orientationFor treats 0 as the identity. The tag value is read with the byte order recorded in
   * the EXIF data.
   */
  private static int readOrientation(ContentResolver contentResolver, Uri uri) {
    try (AssetFileDescriptor assetFileDescriptor =
        contentResolver.openAssetFileDescriptor(uri, "r")) {
      if (assetFileDescriptor == null) {
        return 0;
      }
      ExifData exif = new ExifData(assetFileDescriptor.getFileDescriptor());
      ExifValue orientation = exif.getAttribute("Orientation");
      return orientation == null ? 0 : orientation.intValue(exif.byteOrder);
    } catch (IOException | RuntimeException ignored) {
      return 0;
    }
  }

  /**
   * Returns the largest power of two that does not exceed the ideal reduction, or 1 when any size
   * is non-positive or the source already fits.
   */
  private static int sampleSize(
      int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight, int orientation) {
    if (sourceWidth <= 0
        || sourceHeight <= 0
        || requestedWidth <= 0
        || requestedHeight <= 0) {
      return 1;
    }
    // For quarter-turn orientations the stored image is sideways, so the requested width limits
    // the stored height and the requested height limits the stored width.
    boolean quarterTurn = orientationFor(orientation).transposesDimensions;
    int widthTarget = quarterTurn ? requestedHeight : requestedWidth;
    int heightTarget = quarterTurn ? requestedWidth : requestedHeight;
    // Uses the smaller ratio so both sides fit. Example: a 4000x3000 source with a 400x400 request
    // gives min(0.1, 0.133) = 0.1, an ideal reduction of 10, and a sample size of 8, which decodes
    // at 500x375.
    double scale = Math.min(
        widthTarget / (double) sourceWidth, heightTarget / (double) sourceHeight);
    if (scale >= 1) {
      return 1;
    }
    double idealReduction = 1.0 / scale;
    int size = 1;
    // The loop stops once doubling would pass the ideal reduction: for ideal 10, size goes 1, 2,
    // 4, 8, and stops at 8 because 8 is not at most 5.
    while (size <= idealReduction / 2) {
      size *= 2;
    }
    return size;
  }

  // Maps an EXIF orientation value to a rotation, a mirroring and whether width and height swap.
  public static ExifTransform orientationFor(int orientation) {
    // Orientation 1, and any value outside 2 to 8 such as the 0 used when no tag is read, falls to
    // the identity default. Cases 5 to 8 mark that width and height swap.
    switch (orientation) {
      case 2:
        return new ExifTransform(0, -1, 1, false);
      case 3:
        return new ExifTransform(180, 1, 1, false);
      case 4:
        return new ExifTransform(0, 1, -1, false);
      case 5:
        return new ExifTransform(90, -1, 1, true);
      case 6:
        return new ExifTransform(90, 1, 1, true);
      case 7:
        return new ExifTransform(270, -1, 1, true);
      case 8:
        return new ExifTransform(270, 1, 1, true);
      default:
        return new ExifTransform(0, 1, 1, false);
    }
  }

  /**
   * Returns the input instance untouched when it already fits, and callers compare identity to
   * decide whether to recycle. Example: 500x375 into 400x400 uses scale min(0.8, 1.067) = 0.8 and
   * gives 400x300; Math.max keeps very thin images from reaching a zero dimension.
   */
  public static Bitmap scaleToFit(Bitmap bitmap, int maximumWidth, int maximumHeight) {
    if (bitmap.getWidth() <= maximumWidth && bitmap.getHeight() <= maximumHeight) {
      return bitmap;
    }
    float scale = Math.min(
        maximumWidth / (float) bitmap.getWidth(), maximumHeight / (float) bitmap.getHeight());
    int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
    int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
    return Bitmap.createScaledBitmap(bitmap, width, height, true);
  }

  // Returns a pair holding the temporary file first and the final preview file second.
  public PreviewLoader createCacheFile(String sourceToken) throws IOException {
    // `second` must hold the cache root File for this role. The subdirectory is created on demand,
    // and failing to create it is an IOException.
    File directory = new File((File) second, "ixvarix-photo-previews");
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException("Unable to create photo preview cache directory.");
    }
    // The name holds a SHA-256 hex digest of the token, not the token itself, plus a random UUID.
    // Repeated calls with the same token therefore produce different files and never collide with
    // an earlier preview.
    String key =
        "photo-" + sha256(sourceToken) + '-' + UUID.randomUUID() + ".jpg";
    File target = new File(directory, key);
    // The temporary file sits in the same directory, with a leading dot and its own UUID, so the
    // rename in promoteTempFile stays inside one directory.
    File temporary = new File(directory, "." + target.getName() + ".tmp-" + UUID.randomUUID());
    return new PreviewLoader(temporary, 11, target);
  }

  private static String sha256(String value) {
    try {
      // Each byte becomes two lowercase hex digits, giving a 64-character string.
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder(digest.length * 2);
      for (byte current : digest) {
        // The mask removes the sign extension of negative bytes: byte 0xA3 widens to 0xFFFFFFA3,
        // and shifting and masking leaves 0xA, written as 'a'.
        hex.append(Character.forDigit((current >>> 4) & 0x0F, 16));
        hex.append(Character.forDigit(current & 0x0F, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException("SHA-256 is unavailable.", error);
    }
  }

  public static void saveJpeg(Bitmap bitmap, File target) throws IOException {
    // Opens without append, so any existing content is truncated; JPEG quality is 90, and a false
    // result from compress becomes an IOException.
    try (FileOutputStream stream = new FileOutputStream(target, false)) {
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
        throw new IOException("Unable to compress photo preview.");
      }
      stream.flush();
    }
  }

  /**
   * Never overwrites an existing target. It tries a rename first, then falls back to a full copy
   * that is synced to disk.
   */
  public static void promoteTempFile(File temporary, File target) throws IOException {
    if (!temporary.isFile()) {
      throw new IOException("Photo preview temporary file is missing.");
    }
    if (target.exists()) {
      throw new IOException("Photo preview final path unexpectedly exists.");
    }
    if (temporary.renameTo(target)) {
      return;
    }
    // Falls back to copying when the rename is not possible.
    boolean complete = false;
    try (FileInputStream input = new FileInputStream(temporary);
        FileOutputStream output = new FileOutputStream(target, false)) {
      byte[] buffer = new byte[16 * 1_024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
      output.flush();
      output.getFD().sync();
      complete = true;
    } finally {
      // A partially written target is deleted when the copy throws, so a failed promote never
      // leaves a truncated preview under the final name.
      if (!complete && target.exists()) {
        target.delete();
      }
    }
    // A failed delete is an error only if the file still exists. When it throws, the copied target
    // is left in place, and the callers' finally blocks try the delete again.
    if (!temporary.delete() && temporary.exists()) {
      throw new IOException("Unable to remove promoted photo preview temporary file.");
    }
  }

  /**
   * Produces the same three keys as a success, with "loaded" false and an empty path, so callers
   * can read every key in both cases.
   */
  public static HashMap<String, Object> errorResult(String errorCode) {
    HashMap<String, Object> result = new HashMap<>();
    result.put("loaded", false);
    result.put("previewPath", "");
    result.put("errorCode", "");
    result.put("errorCode", errorCode);
    return result;
  }

  @Override
  public ListenableFuture call() {
    AtomicReference executor = (SequencedExecutor) first;
    int flags = SequencedExecutor.flags;
    if (!executor.compareAndSet(RunState.NOT_RUN, RunState.STARTED)) {
      CancelledFuture cancelled = CancelledFuture.INSTANCE;
      if (cancelled != null) {
        return cancelled;
      }
      return new CancelledFuture();
    }
    return ((AsyncWork) second).call();
  }

  /**
   * On first use, `second` is null and is replaced by a map built from the metadata of the
   * TransportBackendDiscovery service, so later calls skip the package lookup. An empty map is
   * cached as well, so a failed lookup is not retried.
   */
  public CctBackendFactory getBackendFactory(String name) {
    if (second == null) {
      Context context = (Context) first;
      BaseBundle metadata;
      try {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
          Log.w("BackendRegistry", "Context has no PackageManager.");
          metadata = null;
        } else {
          ServiceInfo serviceInfo = packageManager.getServiceInfo(
              new ComponentName(context, TransportBackendDiscovery.class), 128);
          if (serviceInfo != null) {
            metadata = serviceInfo.metaData;
          } else {
            Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.");
            metadata = null;
          }
        }
      } catch (PackageManager.NameNotFoundException error) {
        Log.w("BackendRegistry", "Application info not found.");
        metadata = null;
      }
      Map backends;
      if (metadata == null) {
        Log.w("BackendRegistry",
            "Could not retrieve metadata, returning empty list of transport backends.");
        backends = Collections.EMPTY_MAP;
      } else {
        HashMap<String, String> found = new HashMap<>();
        // A metadata key "backend:" followed by a class name, whose string value is "cct, other",
        // maps both "cct" and "other" to that class name. The substring drops the eight characters
        // of "backend:", and blank entries are skipped.
        for (String key : metadata.keySet()) {
          Object value = metadata.get(key);
          if (value instanceof String && key.startsWith("backend:")) {
            String[] entries = ((String) value).split(",", -1);
            for (String entry : entries) {
              String trimmed = entry.trim();
              if (!trimmed.isEmpty()) {
                found.put(trimmed, key.substring(8));
              }
            }
          }
        }
        backends = found;
      }
      second = backends;
    }
    String className = (String) ((Map) second).get(name);
    if (className == null) {
      return null;
    }
    // The factory is created again on every call through its no-argument constructor. Any
    // reflection failure is logged and gives null, the same as an unknown name.
    try {
      return Class.forName(className).asSubclass(CctBackendFactory.class)
          .getDeclaredConstructor().newInstance();
    } catch (ClassNotFoundException error) {
      Log.w("BackendRegistry", "Class " + className + " is not found.", error);
    } catch (IllegalAccessException error) {
      Log.w("BackendRegistry", "Could not instantiate " + className + ".", error);
    } catch (InstantiationException error) {
      Log.w("BackendRegistry", "Could not instantiate " + className + ".", error);
    } catch (NoSuchMethodException error) {
      Log.w("BackendRegistry", "Could not instantiate ".concat(className), error);
    } catch (InvocationTargetException error) {
      Log.w("BackendRegistry", "Could not instantiate ".concat(className), error);
    }
    return null;
  }

  /**
   * `first` is the callback and `second` is the executor. Status 0 posts the typeface; any other
   * status posts only the status code, and both go through the executor rather than running on the
   * calling thread.
   */
  public void deliverResult(FontResult result) {
    CallbackExecutor executor = (CallbackExecutor) second;
    Dependency callback = (Dependency) first;
    int status = result.status;
    if (status == 0) {
      Typeface typeface = result.typeface;
      executor.execute(new ResultRunnable(callback, 16, typeface));
      return;
    }
    executor.execute(new StatusRunnable(callback, status));
  }

  @Override
  public Object get() {
    Context context = (Context) ((FixedSource) first).value;
    Object clock = ((Dependency) second).get();
    return new BackendContext(context, (TimeProvider) clock);
  }

  // Runs the work only after the previously submitted work has finished.
  public ListenableFuture submitAsync(AsyncWork work, Executor executor) {
    Objects.requireNonNull(executor);
    // A fresh sequenced executor per submission holds this task's run state, starting at NOT_RUN,
    // which the guarded work in `call` checks.
    SequencedExecutor taskExecutor = new SequencedExecutor(RunState.NOT_RUN);
    taskExecutor.delegate = executor;
    taskExecutor.sequencer = this;
    PreviewLoader guardedWork = new PreviewLoader(taskExecutor, 3, work);
    SettableFuture newFuture = SettableFuture.create();
    // Swapping in newFuture as the tail means the next submission waits on this one. The returned
    // old future is what this task waits on; for a kind 4 queue it starts as an already completed
    // future, so the first task can start right away.
    ListenableFuture oldFuture = (ListenableFuture) ((AtomicReference) first).getAndSet(newFuture);
    ListenableTask task = new ListenableTask();
    task.body = new AsyncTaskBody(task, guardedWork);
    // The task runs through taskExecutor only once the previous submission's future has completed.
    oldFuture.addListener(task, taskExecutor);
    // Cancelling the future returned to the caller does not cancel the queued task itself.
    ListenableFuture outputFuture = Futures.nonCancellationPropagating(task);
    CompletionRunnable listener =
        new CompletionRunnable(task, newFuture, oldFuture, outputFuture, taskExecutor, 2);
    Executor direct = MoreExecutors.directExecutor();
    // The same completion listener is attached to both the output future and the task with a
    // direct executor, so it runs on whichever thread completes either one.
    outputFuture.addListener(listener, direct);
    task.addListener(listener, direct);
    return outputFuture;
  }

  /**
   * Sends the event with the client info currently stored in `first`. Any Throwable is caught
   * here, as in every logging method, so logging never throws to the caller.
   */
  public void logEvent(d1_2 event) {
    try {
      logEvent(event, (m1_2) first);
    } catch (Throwable error) {
      com.google.android.gms.internal.play_billing.u_2.i("BillingLogger", "Unable to log.", error);
    }
  }

  /**
   * Rebuilds the stored client info through its builder, passing code, and writes the result back
   * into `first`, so every later message also carries it.
   */
  public void logEvent(d1_2 event, int code) {
    try {
      t0_2 infoBuilder = (l1_2) ((m1_2) first).g();
      infoBuilder.c();
      m1_2.p((m1_2) infoBuilder.v, code);
      first = (m1_2) infoBuilder.a();
      logEvent(event);
    } catch (Throwable error) {
      com.google.android.gms.internal.play_billing.u_2.i("BillingLogger", "Unable to log.", error);
    }
  }

  /**
   * The code is stored into `first` permanently, while a non-zero value is applied only to a copy
   * used for this one message; zero skips that copy.
   */
  public void logEvent(d1_2 event, int code, long value) {
    try {
      t0_2 infoBuilder = (l1_2) ((m1_2) first).g();
      infoBuilder.c();
      m1_2.p((m1_2) infoBuilder.v, code);
      m1_2 clientInfo = (m1_2) infoBuilder.a();
      first = clientInfo;
      if (value != 0L) {
        t0_2 valueBuilder = (l1_2) clientInfo.g();
        valueBuilder.c();
        m1_2.r((m1_2) valueBuilder.v, value);
        clientInfo = (m1_2) valueBuilder.a();
      }
      logEvent(event, clientInfo);
    } catch (Throwable error) {
      com.google.android.gms.internal.play_billing.u_2.i("BillingLogger", "Unable to log.", error);
    }
  }

  /**
   * Rebuilds the event with flag set in its details, and applies a non-zero value to a per-call
   * copy of the client info; `first` is left unchanged.
   */
  public void logEvent(d1_2 event, long value, boolean flag) {
    try {
      t0_2 eventBuilder = (c1_2) event.g();
      t0_2 detailsBuilder = (r1_2) event.o().g();
      detailsBuilder.c();
      t1_2.n((t1_2) detailsBuilder.v, flag);
      eventBuilder.c();
      d1_2.s((d1_2) eventBuilder.v, (t1_2) detailsBuilder.a());
      d1_2 updated = (d1_2) eventBuilder.a();
      m1_2 clientInfo;
      if (value == 0L) {
        clientInfo = (m1_2) first;
      } else {
        t0_2 infoBuilder = (l1_2) ((m1_2) first).g();
        infoBuilder.c();
        m1_2.r((m1_2) infoBuilder.v, value);
        clientInfo = (m1_2) infoBuilder.a();
      }
      logEvent(updated, clientInfo);
    } catch (Throwable error) {
      com.google.android.gms.internal.play_billing.u_2.i("BillingLogger", "Unable to log.", error);
    }
  }

  @Override
  public void onCancel() {
    // Clears the stored listener or emitter reference once the stream is cancelled.
    first = null;
  }

  /**
   * Combines the rules of the overloads above: code persists in `first`, flag goes into the event
   * details, and a non-zero value goes only into this message's copy of the client info.
   */
  public void logEvent(d1_2 event, int code, long value, boolean flag) {
    try {
      t0_2 infoBuilder = (l1_2) ((m1_2) first).g();
      infoBuilder.c();
      m1_2.p((m1_2) infoBuilder.v, code);
      first = (m1_2) infoBuilder.a();
      t0_2 eventBuilder = (c1_2) event.g();
      t0_2 detailsBuilder = (r1_2) event.o().g();
      detailsBuilder.c();
      t1_2.n((t1_2) detailsBuilder.v, flag);
      eventBuilder.c();
      d1_2.s((d1_2) eventBuilder.v, (t1_2) detailsBuilder.a());
      d1_2 updated = (d1_2) eventBuilder.a();
      m1_2 clientInfo;
      if (value == 0L) {
        clientInfo = (m1_2) first;
      } else {
        t0_2 valueBuilder = (l1_2) ((m1_2) first).g();
        valueBuilder.c();
        m1_2.r((m1_2) valueBuilder.v, value);
        clientInfo = (m1_2) valueBuilder.a();
      }
      logEvent(updated, clientInfo);
    } catch (Throwable error) {
      com.google.android.gms.internal.play_billing.u_2.i("BillingLogger", "Unable to log.", error);
    }
  }

  /**
   * Same as the event overload with a flag, but for a result message: flag goes into its details
   * and a non-zero value into a per-call copy of the client info.
   */
  public void logResult(f1 result, long value, boolean flag) {
    try {
      t0_2 resultBuilder = (e1_2) result.g();
      t0_2 detailsBuilder = (r1_2) result.n().g();
      detailsBuilder.c();
      t1_2.n((t1_2) detailsBuilder.v, flag);
      resultBuilder.c();
      f1.q((f1) resultBuilder.v, (t1_2) detailsBuilder.a());
      f1 updated = (f1) resultBuilder.a();
      m1_2 clientInfo;
      if (value == 0L) {
        clientInfo = (m1_2) first;
      } else {
        t0_2 infoBuilder = (l1_2) ((m1_2) first).g();
        infoBuilder.c();
        m1_2.r((m1_2) infoBuilder.v, value);
        clientInfo = (m1_2) infoBuilder.a();
      }
      logResult(updated, clientInfo);
    } catch (Throwable error) {
      com.google.android.gms.internal.play_billing.u_2.i("BillingLogger", "Unable to log.", error);
    }
  }

  /**
   * Wraps the record with the stored client info in a new message and passes it to the transport
   * in `second`.
   */
  public void logRecord(i1_2 record) {
    try {
      u1_2 builder = v1_2.t();
      builder.d((m1_2) first);
      builder.c();
      v1_2.p((v1_2) builder.v, record);
      v1_2 message = (v1_2) builder.a();
      ((BillingTransport) second).send(message);
    } catch (Throwable error) {
      com.google.android.gms.internal.play_billing.u_2.i("BillingLogger", "Unable to log.", error);
    }
  }

  /**
   * Wraps the call with the stored client info and sends it; unlike the state, event and result
   * methods, a null argument is not filtered out here.
   */
  public void logCall(y1_2 call) {
    try {
      BillingTransport transport = (BillingTransport) second;
      u1_2 builder = v1_2.t();
      builder.d((m1_2) first);
      builder.c();
      v1_2.r((v1_2) builder.v, call);
      transport.send((v1_2) builder.a());
    } catch (Throwable error) {
      com.google.android.gms.internal.play_billing.u_2.i("BillingLogger", "Unable to log.", error);
    }
  }

  @Override
  public void onListen(EventEmitter emitter) {
    this.first = emitter;
  }

  @Override
  public String toString() {
    // Kind 3 instances wrap submitted work, so their description is that of the work.
    switch (kind) {
      case 3:
        return ((AsyncWork) second).toString();
      default:
        return super.toString();
    }
  }

  public void logState(z1_2 state) {
    // A null state sends nothing.
    if (state == null) {
      return;
    }
    try {
      u1_2 builder = v1_2.t();
      builder.d((m1_2) first);
      builder.c();
      v1_2.s((v1_2) builder.v, state);
      ((BillingTransport) second).send((v1_2) builder.a());
    } catch (Throwable error) {
      com.google.android.gms.internal.play_billing.u_2.i("BillingLogger", "Unable to log.", error);
    }
  }

  /**
   * Every event path ends here; it sends with the given client info rather than the stored one,
   * which lets callers attach per-message values.
   */
  public void logEvent(d1_2 event, m1_2 clientInfo) {
    if (event == null) {
      return;
    }
    try {
      u1_2 builder = v1_2.t();
      builder.d(clientInfo);
      builder.c();
      v1_2.n((v1_2) builder.v, event);
      v1_2 message = (v1_2) builder.a();
      ((BillingTransport) second).send(message);
    } catch (Throwable error) {
      com.google.android.gms.internal.play_billing.u_2.i("BillingLogger", "Unable to log.", error);
    }
  }

  /**
   * Every result path ends here with the given client info; a null result sends nothing.
   */
  public void logResult(f1 result, m1_2 clientInfo) {
    if (result == null) {
      return;
    }
    try {
      u1_2 builder = v1_2.t();
      builder.d(clientInfo);
      builder.c();
      v1_2.o((v1_2) builder.v, result);
      ((BillingTransport) second).send((v1_2) builder.a());
    } catch (Throwable error) {
      com.google.android.gms.internal.play_billing.u_2.i("BillingLogger", "Unable to log.", error);
    }
  }

  /**
   * Kind 1 keeps the item list in `first` and its owner in `second`.
   */
  public PreviewLoader(ListOwner owner, ArrayList items) {
    kind = 1;
    this.first = items;
    this.second = owner;
  }

  /**
   * Kind 0 logging role. If the transport cannot be set up, the transport is marked disabled
   * instead of letting the constructor throw, and the client info in `first` is the base for every
   * message.
   */
  public PreviewLoader(Context context, m1_2 clientInfo) {
    kind = 0;
    BillingTransport transport = new BillingTransport();
    try {
      TransportHost.initialize(context);
      transport.transport = TransportHost.getInstance().newFactory(Destinations.DEFAULT)
          .getTransport("PLAY_BILLING_LIBRARY", new PayloadEncoding("proto"), new ProtoTransformer(7));
    } catch (Throwable error) {
      transport.disabled = true;
    }
    second = transport;
    this.first = clientInfo;
  }

  /**
   * Kind 9 registers a listener that refers to this instance with the sdk, then keeps the callback
   * in `second` and a new empty set in `first`.
   */
  public PreviewLoader(AppMeasurementSdk sdk, AnalyticsCallback callback) {
    kind = 9;
    this.second = callback;
    sdk.a(new AnalyticsEventListener(0, this));
    first = new HashSet<>();
  }

  public PreviewLoader(int kind) {
    this.kind = kind;
    // Kind 4 builds a work queue whose tail starts as a completed future; kind 5 holds a Handler
    // for the main looper; other kinds start with both slots null.
    switch (kind) {
      case 4:
        first = new AtomicReference<>(Futures.immediateVoidFuture());
        second = new TaskQueueState(9);
        return;
      case 5:
        second = new Handler(Looper.getMainLooper());
        return;
      default:
        return;
    }
  }

  /**
   * Kind 7 backend lookup; `second` starts null so the first getBackendFactory call builds and
   * caches the backend map.
   */
  public PreviewLoader(Context context) {
    kind = 7;
    second = null;
    this.first = context;
  }

  // Selects which role this instance plays.
  public final int kind;
  /**
   * The second slot; its type depends on `kind` and is cast at each use, and getBackendFactory and
   * the logging methods replace it or `first` after construction.
   */
  public Object second;
  public Object first;
}

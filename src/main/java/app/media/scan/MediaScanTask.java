/*
 * Runs one of several small jobs chosen by mode, and each job reads owner, arg and callback as
 * different types, so the constructor call and the mode must agree or the casts in run throw
 * ClassCastException. Most modes end by handing a value to a result object: a CompletionSource, a
 * ResultCall or a MethodChannel.Result, either directly or through a task posted to the
 * mainHandler of ContactActions. Mode 6 does the most work. It queries MediaStore for images and
 * videos, adds counts and byte totals into a ScanOptions, and lets ContactsMediaHelper group the
 * collected items. It can also load contacts, and it then posts a ScanResultTask with per-category
 * counts and a total.
 */
package app.media.scan;

import crashcore.ReporterCore;
import crashcore.TimedLogJob;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.google.android.gms.internal.measurement.B3_2;
import com.google.android.gms.internal.measurement.m3_2;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.Unit;
import outcome.Outcome;

import app.contacts.ContactsMediaHelper;

import app.bridge.CallbackTask;
import app.bridge.ContactActions;
import app.bridge.EmptyListThreadLocal;
import app.bridge.LargeVideoItem;
import app.bridge.MediaSegment;
import app.bridge.PhotoAsset;
import app.bridge.ScanOptions;
import app.bridge.ScanResultTask;
import app.bridge.ScreenshotItem;

import app.media.MediaPluginBridge;

import app.video.VideoCompressor;

import app.contacts.merge.ContactMerger;

import io.flutter.plugin.common.MethodChannel;

import app.permission.PermissionChecker;

import calls.ResultCall;
import kotlin.jvm.internal.Intrinsics;
import crashreport.CrashReporter;
import errors.ErrorHandler;
import jobs.CoreJob;
import listeners.ResultListener;
import tasks.CompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds no state besides the four final fields, so one instance can be run more than once, and
 * each run repeats the side effects of its mode.
 */
public final class MediaScanTask implements Runnable {
   /**
    * Selects the branch in run; any value outside 0 to 7 falls to the default branch, which sends
    * a compression progress event.
    */
   public final int mode;
   public final Object owner;
   public final Object arg;
   public final Object callback;

   /**
    * The three constructors store the same four fields and differ only in parameter types and
    * order, so the order at the call site decides which field each value lands in.
    */
   public MediaScanTask(Object owner, Object arg, Object callback, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.arg = arg;
      this.callback = callback;
   }

   /**
    * Same as the first constructor, except that callback comes before a String arg.
    */
   public MediaScanTask(Object owner, Object callback, String arg, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.callback = callback;
      this.arg = arg;
   }

   /**
    * Takes arg first, with owner typed as ResultListener and callback as ErrorHandler, the shapes
    * that modes 1 and 2 read.
    */
   public MediaScanTask(String arg, ResultListener owner, ErrorHandler callback, int mode) {
      this.mode = mode;
      this.arg = arg;
      this.owner = owner;
      this.callback = callback;
   }

   @Override
   public final void run() {
      // Each case casts the fields to the types its mode expects and returns, so no case falls
      // through to the next.
      switch(this.mode) {
      case 0: {
         ContactRow row = (ContactRow)this.owner;
         String phone = (String)this.arg;
         CompletionSource completion = (CompletionSource)this.callback;

         try {
            FirebaseAnalytics analytics = row.analytics;
            // An unset analytics property throws UninitializedPropertyAccessException, which the
            // catch below passes to the CompletionSource instead of letting it escape run.
            if(analytics == null) {
               Intrinsics.throwUninitializedPropertyAccessException("analytics");
               throw null;
            }

            B3_2 measurement = analytics.a;
            measurement.getClass();
            measurement.a(new m3_2(measurement, phone, 0));
            // Success is reported with a null result as soon as the call on the measurement object
            // returns.
            completion.setResult(null);
            return;
         } catch (Exception e) {
            // Any exception, including the uninitialized-property one, goes to the
            // CompletionSource, so the waiting side sees the failure.
            completion.setException(e);
            return;
         }
      }
      case 1: {
         String countryCode = (String)this.arg;
         ResultCall plugin = (ResultCall)this.owner;
         ErrorHandler callback = (ErrorHandler)this.callback;

         try {
            ReporterCore settings = CrashReporter.getInstance().core;
            // The job is only queued. The plugin is completed with Unit once queueing succeeds,
            // not once the job has run.
            settings.workers.queue.submit(new CoreJob(settings, 9, countryCode));
            plugin.complete(new Outcome(Unit.INSTANCE));
            return;
         } catch (Exception e) {
            // getClass is called only as a null check: a null handler throws NullPointerException
            // here, out of run.
            callback.getClass();
            // The static handle reports the exception to the same ResultCall that would otherwise
            // have received Unit.
            ErrorHandler.handle(plugin, e);
            return;
         }
      }
      case 2: {
         String countryCode = (String)this.arg;
         ResultCall plugin = (ResultCall)this.owner;
         ErrorHandler callback = (ErrorHandler)this.callback;

         try {
            ReporterCore settings = CrashReporter.getInstance().core;
            long currentTime = System.currentTimeMillis();
            long trialStartTime = settings.startTime;
            // Elapsed time is measured from settings.startTime; for example, a startTime of 1000
            // and a current time of 61000 give 60000 ms to the timed job.
            long elapsedTime = currentTime - trialStartTime;
            settings.workers.queue.submitTimed(new TimedLogJob(settings, elapsedTime, countryCode));
            // As in mode 1, the plugin is completed once submitTimed returns, not once the job has
            // run.
            plugin.complete(new Outcome(Unit.INSTANCE));
            return;
         } catch (Exception e) {
            callback.getClass();
            ErrorHandler.handle(plugin, e);
            return;
         }
      }
      case 3: {
         ContactActions actions = (ContactActions)this.owner;
         MethodChannel.Result callback = (MethodChannel.Result)this.callback;
         String originId = (String)this.arg;

         HashMap contactsErrorResult;
         try {
            // Only a RuntimeException from exportBackup is turned into an error map built from its
            // message, so in that case the callback still receives a map.
            contactsErrorResult = actions.exportBackup();
         } catch (RuntimeException e) {
            contactsErrorResult = ContactActions.contactsErrorResult(e.getLocalizedMessage());
         }

         // The map, success or error, reaches callback through a CallbackTask with mode 1 posted
         // to mainHandler, together with originId.
         actions.mainHandler.post(new CallbackTask(actions, contactsErrorResult, callback, originId, 1));
         return;
      }
      case 4: {
         ContactMerger merger = (ContactMerger)this.owner;
         MethodChannel.Result callback = (MethodChannel.Result)this.arg;
         HashMap result = (HashMap)this.callback;
         // If the merger is closed, the result is dropped and callback is never answered.
         if(((AtomicBoolean)merger.closed).get()) {
            return;
         } else {
            callback.success(result);
            return;
         }
      }
      case 5: {
         VideoCompressor compressor = (VideoCompressor)this.owner;
         MethodChannel.Result callback = (MethodChannel.Result)this.arg;
         HashMap result = (HashMap)this.callback;
         // busy is cleared before the result is delivered.
         compressor.busy = false;
         callback.success(result);
         return;
      }
      case 6: {
         ContactActions actions = (ContactActions)this.owner;
         Set<?> categories = (Set)this.callback;
         String originId = (String)this.arg;
         // Categories are matched by exact string: "contacts", "photos", "videos" and
         // "screenshots"; any other string is ignored.
         ScanOptions opts = new ScanOptions();
         opts.contactsScanned = categories.contains("contacts");
         ContactsMediaHelper helper = (ContactsMediaHelper)actions.contentSource;
         PermissionChecker perms = (PermissionChecker)helper.secondHolder;
         boolean wantPhotos = categories.contains("photos");
         boolean wantVideos = categories.contains("videos");
         boolean wantScreenshots = categories.contains("screenshots");
         opts.mediaRequested = wantPhotos || wantVideos || wantScreenshots;
         opts.photosRequested = wantPhotos;
         opts.videosRequested = wantVideos;
         opts.screenshotsRequested = wantScreenshots;
         if(opts.mediaRequested) {
            boolean permissionMissing = false;
            // When the checker is not enabled, permissionMissing stays false and the queries run
            // anyway; a missing permission then shows up as a SecurityException, which is caught
            // below.
            if(perms.isEnabled()) {
               boolean wantImages = categories.contains("photos") || categories.contains("screenshots");
               boolean wantVideoAccess = categories.contains("videos");
               boolean mediaOk = true;
               if(wantImages || wantVideoAccess) {
                  // Below API 33 one READ_EXTERNAL_STORAGE grant covers images and videos; from 33
                  // on, only the wanted kinds are checked, so a request for "videos" alone on API
                  // 34 checks READ_MEDIA_VIDEO only.
                  if(Build.VERSION.SDK_INT < 33) {
                     mediaOk = perms.isGranted("android.permission.READ_EXTERNAL_STORAGE");
                  } else {
                     boolean imgOk = !wantImages || perms.isGranted("android.permission.READ_MEDIA_IMAGES");
                     boolean vidOk = !wantVideoAccess || perms.isGranted("android.permission.READ_MEDIA_VIDEO");
                     mediaOk = imgOk && vidOk;
                  }
               }

               permissionMissing = !mediaOk;
            }

            // Only recorded: the queries below run whether or not a permission is missing.
            opts.mediaPermissionDenied = permissionMissing;
            Cursor c;
            if(wantPhotos || wantScreenshots) {
               // The relative_path column is requested only from API 29 on, so older devices query
               // without it and userIdx stays -1.
               String[] cols = Build.VERSION.SDK_INT >= 29?new String[]{"_id", "_size", "datetaken", "bucket_display_name", "_display_name", "relative_path"}:new String[]{"_id", "_size", "datetaken", "bucket_display_name", "_display_name"};
               HashMap photoMap = new HashMap();
               ArrayList photoAssets = new ArrayList();

               try {
                  c = ((ContentResolver)helper.thirdHolder).query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, (String)null, (String[])null, (String)null);
                  // A null cursor skips the image pass, so no photos or screenshots are counted.
                  if(c == null) {
                     if(c != null) {
                        c.close();
                     }
                  } else {
                     try {
                        int container = c.getColumnIndex("_id");
                        int i = c.getColumnIndex("_size");
                        int contact = c.getColumnIndex("datetaken");
                        int idx = c.getColumnIndex("bucket_display_name");
                        int phoneIdx = c.getColumnIndex("_display_name");
                        int userIdx = -1;
                        if(Build.VERSION.SDK_INT >= 29) {
                           userIdx = c.getColumnIndex("relative_path");
                        }

                        while(c.moveToNext()) {
                           long mediaId = ContactsMediaHelper.readLongOrZero(c, container);
                           long sizeBytes = ContactsMediaHelper.readLongOrZero(c, i);
                           String folderName = ContactsMediaHelper.readStringOrEmpty(c, phoneIdx);
                           StringBuilder builder = new StringBuilder();
                           String pathValue = ContactsMediaHelper.readStringOrEmpty(c, idx);
                           // The three parts are joined with single spaces; for example, bucket
                           // "Camera", name "Screenshot_01.png" and path "DCIM/" give "Camera
                           // Screenshot_01.png DCIM/", which the lowercase check below matches.
                           String path = builder.append(pathValue).append(" ").append(folderName).append(" ").append(ContactsMediaHelper.readStringOrEmpty(c, userIdx)).toString();
                           // Rows with an id of 0 or below get no Uri; they are still counted, but
                           // they are added to neither screenshotItems, photoMap nor photoAssets.
                           Uri u = mediaId > 0L?ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId):null;
                           // Every image counts as a photo when photos are wanted, screenshots
                           // included, so a screenshot can appear in both totals.
                           if(wantPhotos) {
                              ++opts.photoCount;
                              opts.photoBytes += sizeBytes;
                           }

                           // Screenshots are recognised by their bucket, name or relative path.
                           if(wantScreenshots && path.toLowerCase(Locale.ROOT).contains("screenshot")) {
                              long date = ContactsMediaHelper.readLongOrZero(c, contact);
                              ++opts.screenshotCount;
                              opts.screenshotBytes += sizeBytes;
                              if(u != null) {
                                 opts.screenshotItems.add(new ScreenshotItem(date, sizeBytes, u.toString()));
                              }

                              ContactsMediaHelper.addScreenshotGroup(opts, date, sizeBytes, u);
                           }

                           if(wantPhotos && u != null) {
                              ContactsMediaHelper.addToListMap(photoMap, sizeBytes, u, folderName, "");
                              // Zero-size images stay in photoMap but are left out of photoAssets.
                              if(sizeBytes > 0L) {
                                 photoAssets.add(new PhotoAsset(u, sizeBytes, folderName));
                              }
                           }
                        }

                        // Grouping runs after the cursor loop, on the collected map and list; the
                        // true flag marks the image pass, and the video pass calls the same method
                        // with false.
                        if(wantPhotos) {
                           helper.hashImagesAndGroup(opts, photoMap, true);
                           helper.groupSimilarImages(opts, photoAssets);
                        }
                     } catch (Throwable t) {
                        // On failure the cursor is closed, any close error is attached as
                        // suppressed, and the original is rethrown; a SecurityException then
                        // reaches the catch below, while any other throwable escapes run and no
                        // result is posted.
                        try {
                           c.close();
                        } catch (Throwable closeError) {
                           t.addSuppressed(closeError);
                        }

                        throw t;
                     }

                     c.close();
                  }
               } catch (SecurityException ignored) {
                  // No access to images: they are left out of the scan.
               }
            }

            if(wantVideos) {
               // Videos are not checked against a screenshot path, so no relative_path column is
               // needed here.
               String[] videoCols = new String[]{"_id", "_size", "_display_name", "duration", "datetaken"};
               HashMap videoMap = new HashMap();
               ArrayList videoAssets = new ArrayList();

               try {
                  c = ((ContentResolver)helper.thirdHolder).query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoCols, (String)null, (String[])null, (String)null);
                  if(c == null) {
                     if(c != null) {
                        c.close();
                     }
                  } else {
                     try {
                        int videoIdCol = c.getColumnIndex("_id");
                        int videoSizeCol = c.getColumnIndex("_size");
                        int videoNameCol = c.getColumnIndex("_display_name");
                        int videoDurCol = c.getColumnIndex("duration");
                        int videoDateCol = c.getColumnIndex("datetaken");

                        while(c.moveToNext()) {
                           long videoId = ContactsMediaHelper.readLongOrZero(c, videoIdCol);
                           long videoSize = ContactsMediaHelper.readLongOrZero(c, videoSizeCol);
                           String videoName = ContactsMediaHelper.readStringOrEmpty(c, videoNameCol);
                           long durSec = ContactsMediaHelper.readLongOrZero(c, videoDurCol);
                           long dateTaken = ContactsMediaHelper.readLongOrZero(c, videoDateCol);
                           // Every video row is counted and its size added, including rows that
                           // get no Uri.
                           ++opts.videoCount;
                           opts.videoBytes += videoSize;
                           Uri vidUri = videoId > 0L?ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId):null;
                           // Videos of 100 MiB or more count as large.
                           if(videoSize >= 104857600L) {
                              ++opts.largeVideoCount;
                              opts.largeVideoBytes += videoSize;
                              if(vidUri != null) {
                                 ArrayList largeVideos = opts.largeVideoItems;
                                 // A blank display name is shown as "Video", and a thumbnail is
                                 // extracted for each large video inside the cursor loop, so large
                                 // libraries make the loop slower.
                                 LargeVideoItem item = new LargeVideoItem(vidUri.toString(), videoName.isEmpty()?"Video":videoName, videoSize, ContactsMediaHelper.formatDuration(durSec), dateTaken, helper.extractVideoThumbnail(vidUri));
                                 largeVideos.add(item);
                              }
                           }

                           if(vidUri != null) {
                              ContactsMediaHelper.addToListMap(videoMap, videoSize, vidUri, videoName, ContactsMediaHelper.formatDuration(durSec));
                              // Only videos with both a positive size and a positive duration are
                              // passed to groupBurstShots.
                              if(videoSize > 0L && durSec > 0L) {
                                 videoAssets.add(new MediaSegment(vidUri, videoSize, videoName, durSec, dateTaken));
                              }
                           }
                        }

                        helper.hashImagesAndGroup(opts, videoMap, false);
                        ContactsMediaHelper.groupBurstShots(opts, videoAssets);
                     } catch (Throwable t) {
                        try {
                           c.close();
                        } catch (Throwable closeError) {
                           t.addSuppressed(closeError);
                        }

                        throw t;
                     }

                     c.close();
                  }
               } catch (SecurityException ignored) {
                  // No access to videos: they are left out of the scan.
               }
            }
         }

         // Contacts are loaded whenever they are requested, whatever the media request or media
         // permission state.
         if(categories.contains("contacts")) {
            ContactsMediaHelper contactsHelper = (ContactsMediaHelper)actions.cacheSource;
            ThreadLocal guard = (EmptyListThreadLocal)contactsHelper.secondHolder;
            opts.contactsScanned = true;

            try {
               contactsHelper.loadContacts(opts);
               contactsHelper.findDuplicates(opts);
            } finally {
               // The thread-local value is removed even if loading or the duplicate search throws,
               // so the thread keeps no value from this scan; the exception itself still escapes
               // run and no result is posted.
               guard.remove();
            }
         }

         // counts gets a key only for requested categories, with contacts keyed on
         // contactsScanned.
         HashMap counts = new HashMap();
         if(categories.contains("photos")) {
            counts.put("photos", Integer.valueOf(opts.photoCount));
         }

         if(categories.contains("videos")) {
            counts.put("videos", Integer.valueOf(opts.videoCount));
         }

         if(categories.contains("screenshots")) {
            counts.put("screenshots", Integer.valueOf(opts.screenshotCount));
         }

         if(opts.contactsScanned) {
            counts.put("contacts", Integer.valueOf(opts.contactCount));
         }

         // Photos and screenshots are never added together: screenshots count toward the total
         // only when photos are not requested, since each screenshot is already counted as a
         // photo. For example, photos 120, screenshots 15 and videos 8 give 128, while screenshots
         // 15 and videos 8 alone give 23.
         int total = categories.contains("photos")?opts.photoCount:(categories.contains("screenshots")?opts.screenshotCount:0);
         if(categories.contains("videos")) {
            total += opts.videoCount;
         }

         if(categories.contains("contacts")) {
            total += opts.contactCount;
         }

         // Delivery goes through mainHandler rather than directly from the thread that ran the
         // scan.
         actions.mainHandler.post(new ScanResultTask(actions, originId, total, opts, counts));
         return;
      }
      case 7: {
         ContactActions actions = (ContactActions)this.owner;
         MethodChannel.Result callback = (MethodChannel.Result)this.arg;
         HashMap item = (HashMap)this.callback;
         // The cancel check and the delivery happen as one step for any other code that holds
         // actions.lockOrDeleteState.
         synchronized(actions.lockOrDeleteState) {
            // A set flag drops the item without answering callback.
            if(((AtomicBoolean)actions.disposedOrMergeState).get()) {
               return;
            } else {
               callback.success(item);
               return;
            }
         }
      }
      default: {
         MediaPluginBridge bridge = (MediaPluginBridge)this.owner;
         String json = (String)this.arg;
         // A null json is sent as an empty string, and the map in callback is passed as it is,
         // with false as the last argument.
         bridge.sendEvent("compressionProgress", json == null?"":json, (HashMap)this.callback, false);
      }
      }
   }
}

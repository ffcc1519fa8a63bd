/*
 * The native side of video compression. transcodeVideo re-encodes a content uri into a cache file,
 * saveToGallery copies that file into a new MediaStore video, and deleteOriginal removes the
 * source or asks the system to. notifyFinished ends every run: it clears busy and pendingRequest
 * and sends the final progress and compressionResult events through progressReporter before the
 * reply. While the system delete dialog is open, pendingRequest carries the reply until the
 * activity's result handler finishes it. The static helpers build and read the plain maps that go
 * over the method channel.
 */
package app.video;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IntentSender;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import app.bridge.CleanupResult;
import app.bridge.ContactActions;
import app.host.HostActivity;
import app.media.MediaPluginBridge;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compresses videos for the compressVideo, prepare and commit calls, saves the copies to the
 * gallery and asks the system to delete originals (request 7306, answered in MainActivity).
 * busy is set while a compression or a delete confirmation is running.
 */
public final class VideoCompressor {
    public HostActivity host;
    /**
     * The event-role bridge; every progress and result event goes through its main-thread Handler.
     */
    public MediaPluginBridge progressReporter;
    public Handler handler;
    /**
     * The root for the draft directory, read once at construction.
     */
    public File cacheDir;
    public boolean busy;
    /**
     * Set only while the API 30+ delete dialog is open; notifyFinished and a failed request clear
     * it.
     */
    public CleanupResult pendingRequest;

    public VideoCompressor(HostActivity activity, MediaPluginBridge eventBridge) {
        host = activity;
        progressReporter = eventBridge;
        handler = new Handler(Looper.getMainLooper());
        cacheDir = activity.getCacheDir();
    }

    /**
     * Drafts live in the cache dir as <draftId>.mp4. Only ids made of hex digits and dashes (a
     * UUID) are accepted, so an id cannot point outside the dir; null also means the dir could not
     * be made.
     */
    public File getDraftFile(String draftId) {
        // For example, 3f2a-9c passes, while ../x or a.mp4 fails, because dots and slashes are not
        // in the character class.
        if (!draftId.matches("[0-9a-fA-F-]+")) return null;
        File directory = new File(cacheDir, "ixvarix-video-drafts");
        // isDirectory is tested rather than exists, so a plain file with the directory's name also
        // gives null once mkdirs fails.
        if (!directory.isDirectory() && !directory.mkdirs()) return null;
        return new File(directory, draftId + ".mp4");
    }

    /**
     * Never throws: 0 means unknown. Reads the size column, then the descriptor's length.
     */
    public long queryFileSize(Uri uri) {
        ContentResolver resolver = host.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // A missing, null or non-positive size column falls through to the descriptor, and
            // query errors are swallowed so the second attempt still runs.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0) && cursor.getLong(0) > 0L) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException ignored) {
        }
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
            // getLength can report an unknown length as a negative number, which max turns into 0.
            return descriptor == null ? 0L : Math.max(descriptor.getLength(), 0L);
        } catch (IOException | RuntimeException ignored) {
            return 0L;
        }
    }

    public String queryDisplayName(Uri uri) {
        // Unlike queryFileSize, query errors are not caught here, and a cursor with no row gives
        // null.
        try (Cursor cursor = host.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Decodes the first video track and encodes it again as HEVC ("h265", the default) or AVC
     * ("h264") at the preset's bit rate, keeping the size and passing the first audio track
     * through. Decoded frames are handed over as bytes, in as many encoder buffers as they need.
     * When no HEVC encoder can be set up AVC is used; the returned loader's second is the MIME
     * type actually used.
     */
    public PreviewLoader transcodeVideo(Uri source, File output, String qualityPreset, String targetCodec,
            String taskId, String assetId) throws IOException {
        // Two extractors read the same source, so video can be fed through the codecs while audio
        // is copied afterwards in one pass.
        MediaExtractor extractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        try {
            // One extractor per track, each reading only its selected track.
            extractor.setDataSource(host, source, null);
            int videoTrack = findTrack(extractor, "video/");
            if (videoTrack < 0) throw new IOException("No video track in " + source);
            extractor.selectTrack(videoTrack);
            MediaFormat input = extractor.getTrackFormat(videoTrack);
            audioExtractor.setDataSource(host, source, null);
            int audioTrack = findTrack(audioExtractor, "audio/");
            MediaFormat audioFormat = null;
            if (audioTrack >= 0) {
                audioExtractor.selectTrack(audioTrack);
                audioFormat = audioExtractor.getTrackFormat(audioTrack);
            }
            // A duration of 0 (not stated) turns off both the bit-rate cap and the progress
            // fraction below.
            long durationUs = input.containsKey(MediaFormat.KEY_DURATION) ? input.getLong(MediaFormat.KEY_DURATION) : 0L;
            // Bit rates for AVC: 480p 1.5 Mbit/s, 720p 3 Mbit/s, otherwise (1080p) 6 Mbit/s; HEVC
            // gets two thirds. Never more than 70% of the source's average bit rate.
            long bitRate = "480p".equals(qualityPreset) ? 1_500_000L : "720p".equals(qualityPreset) ? 3_000_000L : 6_000_000L;
            long sourceBytes = queryFileSize(source);
            if (sourceBytes > 0L && durationUs > 0L) {
                // For example, 50,000,000 bytes over 100 s (100,000,000 µs) is 4,000,000 bit/s,
                // and 70% of that is 2,800,000, so a 720p request is capped at 2,800,000; the
                // floor keeps the rate at or above 100,000.
                bitRate = Math.max(Math.min(bitRate, sourceBytes * 8L * 1_000_000L / durationUs * 7L / 10L), 100_000L);
            }
            // Only "h264" picks AVC; any other value, null included, asks for HEVC.
            String mime = "h264".equals(targetCodec) ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_HEVC;

            // The decoder is configured with no output surface, so decoded frames come back as
            // byte buffers.
            decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            decoder.configure(input, null, null, 0);
            decoder.start();
            // The muxer is created here, but it starts only once the encoder reports its output
            // format.
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (input.containsKey(MediaFormat.KEY_ROTATION)) {
                // The rotation travels as a container hint, so frames are encoded unrotated at the
                // source's width and height.
                muxer.setOrientationHint(input.getInteger(MediaFormat.KEY_ROTATION));
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            boolean encoderDone = false;
            boolean muxerStarted = false;
            int videoIndex = -1;
            int audioIndex = -1;
            // The decoded frame being copied into encoder buffers, with its index, time and flags.
            ByteBuffer frame = null;
            int frameIndex = -1;
            long frameTimeUs = 0L;
            boolean frameLast = false;
            double reported = 0.18;
            int idlePolls = 0;
            // Each pass tries four steps once, each waiting up to 10 ms: feed the decoder, take
            // one decoded frame, copy part of that frame into the encoder, and drain one encoded
            // buffer. A new frame is taken only after the previous one is fully copied.
            while (!encoderDone) {
                boolean progressed = false;
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(10_000L);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // end-of-stream buffer is queued and no more input is read.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                        progressed = true;
                    }
                }
                if (!decoderDone && frame == null) {
                    int index = decoder.dequeueOutputBuffer(info, 10_000L);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The encoder takes the decoded frames' colour format, so their bytes fit.
                        MediaFormat decoded = decoder.getOutputFormat();
                        // The encoder is built on the decoder's first format change, which is the
                        // first point where the decoded colour format is known.
                        int colorFormat = decoded.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                                ? decoded.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
                        // 30 fps is assumed when the source states no frame rate.
                        int frameRate = input.containsKey(MediaFormat.KEY_FRAME_RATE) ? input.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
                        try {
                            encoder = openEncoder(mime, input, colorFormat, (int) bitRate, frameRate);
                        } catch (IOException | RuntimeException e) {
                            // A failure falls back to AVC once; if AVC fails too, the exception
                            // leaves transcodeVideo and the finally block releases the codecs.
                            mime = MediaFormat.MIMETYPE_VIDEO_AVC;
                            encoder = openEncoder(mime, input, colorFormat, (int) bitRate, frameRate);
                        }
                        encoder.start();
                        progressed = true;
                    } else if (index >= 0) {
                        // The Buffer casts keep these calls valid below API 30, where ByteBuffer lacks them.
                        frame = decoder.getOutputBuffer(index);
                        ((Buffer) frame).limit(info.offset + info.size).position(info.offset);
                        frameIndex = index;
                        frameTimeUs = info.presentationTimeUs;
                        frameLast = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        progressed = true;
                    }
                }
                if (frame != null && encoder != null) {
                    int index = encoder.dequeueInputBuffer(10_000L);
                    if (index >= 0) {
                        ByteBuffer target = encoder.getInputBuffer(index);
                        // A frame larger than one encoder buffer is split; for example, 3,110,400
                        // bytes into 2,000,000-byte buffers goes as 2,000,000 and then 1,110,400,
                        // both stamped with the frame's time.
                        int size = Math.min(frame.remaining(), target.remaining());
                        ByteBuffer chunk = frame.duplicate();
                        ((Buffer) chunk).limit(chunk.position() + size);
                        target.put(chunk);
                        ((Buffer) frame).position(frame.position() + size);
                        boolean whole = !frame.hasRemaining();
                        // End of stream is flagged only on the last chunk of the last frame, so
                        // the encoder receives every byte before it.
                        encoder.queueInputBuffer(index, 0, size, frameTimeUs,
                                whole && frameLast ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (whole) {
                            // The decoder buffer is returned only after it is fully copied, and
                            // decoderDone follows the frame's end flag.
                            decoder.releaseOutputBuffer(frameIndex, false);
                            frame = null;
                            decoderDone = frameLast;
                        }
                        progressed = true;
                    }
                }
                if (encoder != null) {
                    int index = encoder.dequeueOutputBuffer(info, 10_000L);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Both tracks must be added before the muxer starts.
                        videoIndex = muxer.addTrack(encoder.getOutputFormat());
                        if (audioFormat != null) audioIndex = muxer.addTrack(audioFormat);
                        muxer.start();
                        muxerStarted = true;
                        progressed = true;
                    } else if (index >= 0) {
                        // Codec config buffers and empty buffers are not written, because addTrack
                        // already received the encoder's output format.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                            muxer.writeSampleData(videoIndex, encoder.getOutputBuffer(index), info);
                            // Encoding progress runs from 0.18 to 0.70, sent in steps of 0.05.
                            double progress = durationUs > 0L
                                    ? 0.18 + 0.52 * Math.min(1.0, (double) info.presentationTimeUs / durationUs) : 0.18;
                            // For example, a 10 s video at 5 s gives 0.44; reported then jumps to
                            // the sent value, so the next event needs at least 0.49.
                            if (progress >= reported + 0.05) {
                                reported = progress;
                                progressReporter.sendProgress(taskId, assetId, "encoding", progress, "");
                            }
                        }
                        // Only the encoder's end-of-stream flag ends the loop.
                        encoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        encoder.releaseOutputBuffer(index, false);
                        progressed = true;
                    }
                }
                // About ten seconds without any codec moving means it is stuck.
                idlePolls = progressed ? 0 : idlePolls + 1;
                if (idlePolls > 1000) throw new IOException("Video codec stopped responding");
            }
            // If the muxer never started, stop is skipped, because MediaMuxer throws when an
            // unstarted muxer is stopped.
            if (muxerStarted) {
                if (audioIndex >= 0) {
                    // Audio goes in after all the video, one sample at a time, in a buffer sized
                    // from the track's max input size or 256 KiB.
                    ByteBuffer buffer = ByteBuffer.allocate(audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                            ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024);
                    int size;
                    while ((size = audioExtractor.readSampleData((ByteBuffer) ((Buffer) buffer).clear(), 0)) >= 0) {
                        boolean sync = (audioExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                        // info is reused with offset 0, and the extractor's sync flag becomes the
                        // key-frame flag.
                        info.set(0, size, audioExtractor.getSampleTime(), sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                        muxer.writeSampleData(audioIndex, buffer, info);
                        audioExtractor.advance();
                    }
                }
                muxer.stop();
            }
            return new PreviewLoader(output, 13, mime);
        } finally {
            // Objects are released in reverse order of creation, and each codec only if it was
            // created.
            if (muxer != null) muxer.release();
            if (encoder != null) encoder.release();
            if (decoder != null) decoder.release();
            audioExtractor.release();
            extractor.release();
        }
    }

    /**
     * Returns the first track whose MIME type starts with prefix, or -1 when none does.
     */
    private static int findTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) return i;
        }
        return -1;
    }

    private static MediaCodec openEncoder(String mime, MediaFormat input, int colorFormat, int bitRate, int frameRate)
            throws IOException {
        // Width and height come from the source, so the frame size is kept.
        MediaFormat format = MediaFormat.createVideoFormat(mime,
                input.getInteger(MediaFormat.KEY_WIDTH), input.getInteger(MediaFormat.KEY_HEIGHT));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // For example, 2,800,000 for HEVC becomes 1,866,666.
        format.setInteger(MediaFormat.KEY_BIT_RATE, MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime) ? bitRate * 2 / 3 : bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // A key frame every 2 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        MediaCodec encoder = MediaCodec.createEncoderByType(mime);
        try {
            // A configure failure releases the new codec before rethrowing, so the caller's AVC
            // fallback does not leave a codec behind.
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (RuntimeException e) {
            encoder.release();
            throw e;
        }
        return encoder;
    }

    /**
     * Copies the file into a new gallery video, Movies/IxvaRix/<name>_compressed_<millis>.mp4.
     * Throws rather than returning null; a half-written entry is removed first.
     */
    public Uri saveToGallery(File file, String displayName) throws IOException {
        ContentResolver resolver = host.getContentResolver();
        // For example, " clip.mov " gives clip_compressed_<millis>.mp4, while .mov keeps its dot,
        // because only a dot past index 0 counts.
        String base = displayName == null || displayName.trim().isEmpty() ? "video" : displayName.trim();
        if (base.lastIndexOf('.') > 0) base = base.substring(0, base.lastIndexOf('.'));
        String name = base + "_compressed_" + System.currentTimeMillis() + ".mp4";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        if (Build.VERSION.SDK_INT < 29) {
            // Before scoped storage the file is written to the public Movies dir, then indexed.
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "IxvaRix");
            File target = new File(directory, name);
            directory.mkdirs();
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            // The DATA column tells MediaStore where the copied file lives.
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Gallery insert failed");
            return uri;
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/IxvaRix");
        // IS_PENDING 1 hides the entry until the copy finishes and 0 is written back.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) throw new IOException("Gallery insert failed");
        try {
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri, "w")) {
                copy(in, out);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        } catch (IOException | RuntimeException e) {
            // The pending row is deleted together with its partly written file, then the original
            // error is rethrown.
            resolver.delete(uri, null, null);
            throw e;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks; read returns -1 at the end, which stops the loop.
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
    }

    /**
     * Asks to delete the original after a saved copy; busy stays set until MainActivity gets the
     * answer to 7306. The pending request is stored before the dialog opens. Below API 30 the
     * original is deleted directly. When the delete cannot be asked for or fails, the result keeps
     * the original and is reported at once.
     */
    public void deleteOriginal(Uri source, String assetId, HashMap<String, Object> result, MethodChannel.Result callback) {
        // response is a copy for the immediate report, while the stored request keeps the original
        // result map.
        HashMap<String, Object> response = new HashMap<>(result);
        String error;
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                PendingIntent request = MediaStore.createDeleteRequest(host.getContentResolver(), Collections.singletonList(source));
                // Task id and byte counts are read from result now; a missing inputBytes reads as
                // 0.
                pendingRequest = new CleanupResult(callback, result, assetId, toSafeString(result.get("taskId")),
                        getLongValue("outputBytes", result), getLongValue("inputBytes", result));
                host.startIntentSenderForResult(request.getIntentSender(), 7306, null, 0, 0, 0);
                return;
            } catch (IntentSender.SendIntentException | RuntimeException e) {
                pendingRequest = null;
                error = e.getLocalizedMessage();
            }
        } else {
            try {
                if (host.getContentResolver().delete(source, null, null) > 0) {
                    response.put("originalDeleted", true);
                    // For example, 80,000,000 input and 30,000,000 output free 50,000,000 bytes,
                    // and a larger output gives 0 instead of a negative count.
                    response.put("freedBytes", Math.max(0L, getLongValue("inputBytes", result) - getLongValue("outputBytes", result)));
                    notifyFinished(response, assetId, callback, true);
                    return;
                }
                // When no row was deleted and nothing threw, error stays null, which selects the
                // fixed message below.
                error = null;
            } catch (RuntimeException e) {
                error = e.getLocalizedMessage();
            }
        }
        response.put("originalDeleted", false);
        response.put("freedBytes", 0L);
        response.put("errorMessage", error == null || error.isEmpty() ? "压缩完成，但原视频未能删除。" : error);
        addFailedItem(assetId, response);
        notifyFinished(response, assetId, callback, false);
    }

    /**
     * Final report of a compressVideo or commit run: a last progress event, the compressionResult
     * event, then the reply. A request restored after re-creation has no callback and is reported
     * only by the events.
     */
    public void notifyFinished(HashMap<String, Object> response, String assetId, MethodChannel.Result callback,
            boolean originalDeleted) {
        // Both flags are cleared before any event is sent.
        busy = false;
        pendingRequest = null;
        // A commit result also says whether its source is gone.
        if (response.containsKey("sourceDeleted")) {
            response.put("sourceDeleted", originalDeleted);
            // For example, a commit whose original was deleted reports sourceDeleted true and
            // status replaced.
            response.put("status", originalDeleted ? "replaced" : "keptBoth");
        }
        String taskId = toSafeString(response.get("taskId"));
        // compressedCount is stored as an Integer, and getLongValue reads any Number, so 1 gives
        // completed and a missing count gives failed.
        boolean compressed = getLongValue("compressedCount", response) > 0L;
        progressReporter.sendProgress(taskId, assetId, compressed ? "completed" : "failed", 1.0,
                toSafeString(response.get("errorMessage")));
        // Both events go through the same main-thread Handler, so Dart receives the progress event
        // before the result event.
        progressReporter.sendLargeVideoDeleted(taskId, assetId, response);
        if (callback != null) callback.success(response);
    }

    public static String resolveTaskId(MethodCall call, String prefix) {
        return ContactActions.resolveTaskId(call, prefix);
    }

    /** Null, blank or non-content text gives null. */
    public static Uri parseContentUri(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        Uri uri = Uri.parse(value.trim());
        return "content".equals(uri.getScheme()) ? uri : null;
    }

    /** content://media/<volume>/video/media/<id> with a positive id. */
    public static boolean isVideoMediaUri(Uri uri) {
        try {
            return "media".equals(uri.getAuthority()) && MediaPluginBridge.isMatchingMediaUri(uri, "video")
                    && Long.parseLong(uri.getLastPathSegment()) > 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Null gives "", anything else its trimmed text. */
    public static String toSafeString(Object value) {
        // For example, "  a1 " gives "a1".
        return value == null ? "" : value.toString().trim();
    }

    /** A null id gives an empty list. */
    public static ArrayList<String> toSingleList(String assetId) {
        ArrayList<String> list = new ArrayList<>();
        if (assetId != null) list.add(assetId);
        return list;
    }

    /** Null or non-numeric text gives 0. */
    public static long parseLongOrZero(String value) {
        return ContactActions.parseLongOrZero(value);
    }

    /** A missing or non-numeric value gives 0. */
    public static long getLongValue(String key, Map map) {
        Object value = map.get(key);
        // For example, an Integer 3 gives 3, while the String "3" gives 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public static ArrayList<String> toStringList(Object value) {
        return ContactActions.toStringList(value);
    }

    /** Only String values are copied. */
    public static void copyMapStringToBundle(Map map, Bundle bundle, String key) {
        Object value = map.get(key);
        // A missing key or a non-String value leaves the bundle unchanged.
        if (value instanceof String) bundle.putString(key, (String) value);
    }

    /** The inverse of copyMapStringToBundle. */
    public static void copyString(Bundle bundle, HashMap<String, Object> map, String key) {
        String value = bundle.getString(key);
        // A key absent from the bundle is not put, so an existing map entry survives.
        if (value != null) map.put(key, value);
    }

    /**
     * Puts a new failedItems list with the id added once; the old list may be shared with an
     * unmodifiable map and is not changed.
     */
    public static void addFailedItem(String assetId, HashMap<String, Object> response) {
        ArrayList<String> failed = toStringList(response.get("failedItems"));
        // An id already listed is not added again.
        if (!failed.contains(assetId)) failed.add(assetId);
        response.put("failedItems", failed);
    }

    /**
     * The compressVideo result. compressedCount is an int, as the saved state reads it back. An
     * empty message adds no errorMessage key.
     */
    public static HashMap<String, Object> buildResult(int compressedCount, long outputBytes, String taskId,
            String errorMessage, List failedItems) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("taskId", taskId);
        result.put("compressedCount", compressedCount);
        result.put("outputBytes", outputBytes);
        // failedItems is stored as given, not copied.
        result.put("failedItems", failedItems);
        // The byte and deletion fields start at 0 and false; deleteOriginal fills them in on its
        // copy.
        result.put("freedBytes", 0L);
        result.put("inputBytes", 0L);
        result.put("placeholder", false);
        result.put("originalDeleted", false);
        result.put("platform", "android");
        if (errorMessage != null && !errorMessage.isEmpty()) result.put("errorMessage", errorMessage);
        return result;
    }

    /** The failed prepareVideoCompression result. */
    public static HashMap<String, Object> buildErrorMap(String taskId, String assetId, String errorCode, String errorMessage) {
        HashMap<String, Object> result = new HashMap<>();
        // success false lets the reply be told apart from a successful prepare.
        result.put("success", false);
        result.put("taskId", taskId);
        result.put("assetId", assetId);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    public static HashMap<String, Object> buildStartedMap(String errorCode, boolean started) {
        return ContactActions.scanStartResult(errorCode, started);
    }

    /** The failed commitPreparedVideo result; callers may add an errorMessage. */
    public static HashMap<String, Object> buildFailedMap(String errorCode) {
        HashMap<String, Object> result = new HashMap<>();
        // Only the two keys are set, so any errorMessage is up to the caller.
        result.put("success", false);
        result.put("errorCode", errorCode);
        return result;
    }
}

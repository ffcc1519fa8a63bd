/*
 * Runs video compression end to end against Robolectric's codec, extractor and metadata shadows,
 * with encoders that halve their input. A compressed copy is saved to the media store, and
 * deleting the original needs a 7306 confirmation answered through onActivityResult. Draft jobs
 * keep the encoded file apart until it is committed beside the original, committed in its place or
 * discarded. Results come back either as direct replies or as compressionResult events, and media
 * store counts check what was written or removed.
 */
package com.ixvarix.app;

import static com.ixvarix.app.AppHarness.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** compressVideo and the draft jobs (prepare, validate, play, discard, commit), with the answers to 7306. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    private final AppHarness harness = new AppHarness();

    /** The device's HEVC and AVC encoders write every other byte they get. */
    @Before
    public void halvingEncoders() {
        // Input and output buffers of 512 bytes. The transform copies one byte and skips the next,
        // so n input bytes give ceil(n/2), for example 4096 to 2048.
        ShadowMediaCodec.CodecConfig half = new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            while (in.hasRemaining()) {
                out.put(in.get());
                if (in.hasRemaining()) in.get();
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, half);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, half);
    }

    @After
    public void tearDown() {
        // Codecs added through ShadowMediaCodec are static, so they are cleared to keep them from
        // reaching other tests.
        ShadowMediaCodec.clearCodecs();
    }

    /** A stored video whose one track (all its bytes) the device's demuxer reads; 5 s long. */
    private String video(int bytes) throws Exception {
        // The stored file and the demuxed track have the same byte count, which is why input sizes
        // equal the video size. The 5000 registered with the retriever is what prepare later
        // reports as durationMillis.
        Uri uri = harness.media.addVideo(new byte[bytes], "clip.mp4", "video/mp4", "Movies/", 0L, 5000L);
        DataSource source = DataSource.toDataSource(harness.app, uri);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[bytes]);
        ShadowMediaMetadataRetriever.addMetadata(source, 9, "5000");
        return uri.toString();
    }

    private int videos() {
        try (Cursor cursor = harness.app.getContentResolver()
                .query(Uri.parse("content://media/external/video/media"), null, null, null, null)) {
            // Counts rows in the external video collection, covering originals and saved copies.
            return cursor.getCount();
        }
    }

    private Map<String, Object> lastResult() {
        List<Map<String, Object>> results = harness.events("compressionResult");
        return results.get(results.size() - 1);
    }

    private void answer7306(boolean ok) {
        // The fake store must confirm or cancel the pending delete before the activity result for
        // 7306 arrives.
        if (ok) harness.media.confirmDeleteRequest(); else harness.media.cancelDeleteRequest();
        harness.activity().onActivityResult(7306, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        harness.settle();
    }

    private Map<?, ?> prepare(String assetId) {
        return (Map<?, ?>) harness.call("prepareVideoCompression", args("assetId", assetId, "taskId", "p1"));
    }

    @Test
    public void compressedCopyIsSavedAndTheOriginalDeletedOnlyWhenConfirmed() throws Exception {
        String a = video(4096);
        String b = video(2048);
        harness.start();
        // A null reply means the outcome comes later as an event, here after the 7306 delete
        // confirmation.
        assertNull(harness.call("compressVideo", args("assetId", a, "taskId", "c1")));
        List<Object> stages = new ArrayList<>();
        for (Map<String, Object> progress : harness.events("compressionProgress")) stages.add(progress.get("stage"));
        assertEquals(Arrays.asList("started", "preparing", "encoding", "saving"), stages);
        assertEquals(7306, shadowOf((Activity) harness.activity()).getLastIntentSenderRequest().requestCode);
        // While the first job waits for confirmation, a second compressVideo is refused with an
        // error string.
        assertEquals("error:compression_in_progress", harness.call("compressVideo", args("assetId", b)));

        answer7306(true);
        Map<String, Object> replaced = lastResult();
        assertEquals(true, replaced.get("originalDeleted"));
        // The original was 4096 bytes and the copy 2048, so 2048 bytes are freed. h265 and 1080p
        // are the defaults when the call names no codec or preset.
        assertEquals(2048L, replaced.get("freedBytes"));
        assertEquals("h265", replaced.get("targetCodec"));
        assertEquals("1080p", replaced.get("qualityPreset"));
        // a is deleted, leaving b and a's copy.
        assertEquals(2, videos());

        harness.call("compressVideo", args("assetId", b, "targetCodec", "h264", "taskId", "c2"));
        // Cancelling keeps b, so b, its copy and a's copy make three videos, and nothing is freed.
        answer7306(false);
        Map<String, Object> kept = lastResult();
        assertEquals("c2", kept.get("taskId"));
        assertEquals(false, kept.get("originalDeleted"));
        assertEquals(0L, kept.get("freedBytes"));
        assertEquals("压缩完成，但你取消了原视频删除确认。", kept.get("errorMessage"));
        assertEquals(Collections.singletonList(b), kept.get("failedItems"));
        assertEquals(3, videos());
    }

    @Test
    public void idsThatAreNoVideoFailAtOnce() throws Exception {
        String photo = harness.media.addImage(new byte[10], "p.jpg", "image/jpeg", "DCIM/Camera/", 0L).toString();
        harness.start();
        // A photo id fails at once. The reply reports zero compressed, and a compressionResult
        // event lists the id as failed.
        Map<?, ?> failed = (Map<?, ?>) harness.call("compressVideo", args("assetId", photo));
        assertEquals(0, failed.get("compressedCount"));
        assertEquals("无法识别视频资产 ID。", failed.get("errorMessage"));
        assertEquals(Collections.singletonList(photo), lastResult().get("failedItems"));
        assertEquals("video_not_found", prepare(photo).get("errorCode"));
        // A well-formed video id with no stored row fails during compression rather than as not
        // found.
        assertEquals("compression_failed", prepare("content://media/external/video/media/99").get("errorCode"));
    }

    @Test
    public void preparedDraftIsValidatedPlayedAndSavedBesideTheOriginal() throws Exception {
        String a = video(4096);
        harness.start();
        Map<?, ?> draft = prepare(a);
        String draftId = (String) draft.get("draftId");
        assertEquals(4096L, draft.get("inputBytes"));
        // 4096 input bytes halved by the encoder give 2048.
        assertEquals(2048L, draft.get("outputBytes"));
        assertEquals(5000L, draft.get("durationMillis"));
        assertEquals("h265", draft.get("codec"));
        assertTrue((Long) draft.get("expiresAtMillis") > System.currentTimeMillis());
        assertEquals(true, ((Map<?, ?>) harness.call("validatePreparedVideo", args("draftId", draftId))).get("valid"));

        assertEquals(true, ((Map<?, ?>) harness.call("playPreparedVideo", args("draftId", draftId))).get("started"));
        Intent view = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The draft is played from a FileProvider URI named after its draftId.
        assertEquals("content://com.ixvarix.app.fileprovider/video_drafts/" + draftId + ".mp4", view.getData().toString());

        // Without deleteOriginal, the draft is saved as a new video beside the original and
        // consumed, so validation then reports it invalid.
        Map<?, ?> saved = (Map<?, ?>) harness.call("commitPreparedVideo", args("draftId", draftId, "assetId", a));
        assertEquals("keptBoth", saved.get("status"));
        assertEquals(2048L, saved.get("outputBytes"));
        assertEquals(2, videos());
        assertEquals(false, ((Map<?, ?>) harness.call("validatePreparedVideo", args("draftId", draftId))).get("valid"));
    }

    @Test
    public void committedDraftReplacesTheOriginalWhenConfirmed() throws Exception {
        String a = video(4096);
        harness.start();
        String draftId = (String) prepare(a).get("draftId");
        // With deleteOriginal, the reply is null until 7306 is answered. Confirming leaves only
        // the saved copy.
        assertNull(harness.call("commitPreparedVideo", args("draftId", draftId, "assetId", a, "deleteOriginal", true)));
        answer7306(true);
        Map<String, Object> replaced = lastResult();
        assertEquals("replaced", replaced.get("status"));
        assertEquals(true, replaced.get("sourceDeleted"));
        assertEquals(2048L, replaced.get("freedBytes"));
        assertEquals(1, videos());
    }

    @Test
    public void discardedDraftIsGone() throws Exception {
        String a = video(4096);
        harness.start();
        String draftId = (String) prepare(a).get("draftId");
        assertEquals(true, ((Map<?, ?>) harness.call("discardPreparedVideo", args("draftId", draftId))).get("success"));
        assertEquals("draft_not_found", ((Map<?, ?>) harness.call("playPreparedVideo", args("draftId", draftId))).get("errorCode"));
        Map<?, ?> commit = (Map<?, ?>) harness.call("commitPreparedVideo", args("draftId", draftId, "assetId", a));
        assertEquals("draft_not_found", commit.get("errorCode"));
        // Only the original remains, as the discarded draft was never saved.
        assertEquals(1, videos());
    }
}

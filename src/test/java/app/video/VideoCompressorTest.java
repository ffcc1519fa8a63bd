/*
 * Tests VideoCompressor's transcoding and its two save paths against a Robolectric media provider,
 * with codecs and extractor tracks registered on the shadows. setUp builds a fresh provider, a
 * HostActivity and a MediaPluginBridge whose event sink fills events. Each test registers its
 * source through video(). Tasks run in place with run(), and the main looper is idled afterwards
 * so the reply and events posted there arrive before the assertions. tearDown clears the codecs
 * because ShadowMediaCodec keeps registrations across tests.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import app.bridge.CompressAndSaveTask;
import app.bridge.CompressDecisionTask;
import app.host.HostActivity;
import app.media.MediaPluginBridge;
import app.standin.MediaStoreProvider;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressorTest {
    private MediaStoreProvider store;
    private HostActivity activity;
    private VideoCompressor compressor;
    private final List<Map<?, ?>> events = new ArrayList<>();
    private final List<Map<?, ?>> replies = new ArrayList<>();
    /**
     * Only successful replies are collected; error and notImplemented are ignored. A task that
     * answers with an error therefore leaves replies empty, and the test fails on its size or
     * index.
     */
    private final MethodChannel.Result reply = new MethodChannel.Result() {
        public void success(Object result) { replies.add((Map<?, ?>) result); }
        public void error(String code, String message, Object details) {}
        public void notImplemented() {}
    };

    @Before
    public void setUp() {
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        activity = Robolectric.buildActivity(HostActivity.class).create().get();
        MediaPluginBridge bridge = new MediaPluginBridge(17);
        // The sink is attached before the compressor exists, so no event emitted during a task is
        // lost.
        bridge.onListen(null, event -> events.add((Map<?, ?>) event));
        compressor = new VideoCompressor(activity, bridge);
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
    }

    /** The encoder standing for the device's HEVC codec keeps every other byte. */
    private static void halvingHevcEncoder() {
        // The lambda copies one byte and skips the next, so a 4096-byte track encodes to 2048
        // bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            while (in.hasRemaining()) {
                out.put(in.get());
                // Odd-length input keeps its last byte: 5 bytes give 3.
                if (in.hasRemaining()) in.get();
            }
        }));
    }

    /** A stored video of storedBytes whose extractor yields a video track of trackBytes. */
    private Uri video(int storedBytes, int trackBytes) throws Exception {
        // The stored file size and the track length are independent, which lets a test give an
        // empty extracted track while the stored file is not empty.
        Uri uri = store.addVideo(new byte[storedBytes], "VID_1.mp4", "video/mp4", "Movies/", 1000L, 5000L);
        // The track is registered under the data source for this uri, so the extractor finds it
        // when the compressor opens the same uri.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, uri),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[trackBytes]);
        return uri;
    }

    private int videoCount() {
        // Counts every row in the external video table, to show whether the original stayed and
        // whether a copy was added.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void transcodeEncodesWithTheRequestedCodecAndKeepsTheAudio() throws Exception {
        // Only HEVC gets the halving encoder. The h264 run below therefore keeps the full
        // 4096-byte track.
        halvingHevcEncoder();
        Uri src = video(4096, 4096);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        // The 100-byte AAC track appears whole in both output lengths.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, src), audio, new byte[100]);
        File out = new File(activity.getCacheDir(), "a.mp4");
        // The second element is the output mime type: 2048 video bytes plus 100 audio bytes.
        assertEquals("video/hevc", compressor.transcodeVideo(src, out, "1080p", "h265", "t", "a").second);
        assertEquals(2048 + 100, out.length());

        // The same out file is overwritten, so its length reflects only this second run.
        assertEquals("video/avc", compressor.transcodeVideo(src, out, "720p", "h264", "t", "a").second);
        assertEquals(4096 + 100, out.length());
    }

    @Test
    public void outputNotSmallerKeepsTheOriginal() throws Exception {
        Uri src = video(4096, 4096);
        // busy is set by hand, as a caller would before starting the task, so the test can check
        // that the task clears it.
        compressor.busy = true;
        // No encoder is registered, so the output is not smaller than the 4096-byte source and the
        // original is kept.
        new CompressAndSaveTask(compressor, "t1", src, src.toString(), "1080p", "h265", reply).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, replies.size());
        // No file counted as compressed, the source listed as failed, no delete confirmation
        // requested and still one video row: nothing was written or removed.
        assertEquals(0, replies.get(0).get("compressedCount"));
        assertEquals(Arrays.asList(src.toString()), replies.get(0).get("failedItems"));
        assertEquals("压缩后文件未变小，已保留原视频。", replies.get(0).get("errorMessage"));
        assertEquals(false, compressor.busy);
        assertNull(compressor.pendingRequest);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(1, videoCount());
        // The result is also sent as the last event, not only as the reply.
        assertEquals("compressionResult", events.get(events.size() - 1).get("event"));
    }

    @Test
    public void preparedDraftIsKeptOnlyWhenSmaller() throws Exception {
        // Equal sizes give not_smaller, while an empty track is reported separately as
        // empty_output.
        assertEquals("not_smaller", prepare(video(4096, 4096)).get("errorCode"));
        assertEquals("empty_output", prepare(video(4096, 0)).get("errorCode"));
        // Both runs end with busy cleared.
        assertEquals(false, compressor.busy);
    }

    private Map<?, ?> prepare(Uri src) {
        // The draft id changes with each reply, so successive calls use distinct draft files.
        String draftId = "0123abcd-" + replies.size();
        // getDraftFile must accept an id of this form; a null return fails the test here.
        File draft = compressor.getDraftFile(draftId);
        assertNotNull(draft);
        compressor.busy = true;
        new CompressDecisionTask(compressor, "t2", src, src.toString(), draftId, draft, "720p", "h265", reply).run();
        shadowOf(Looper.getMainLooper()).idle();
        return replies.get(replies.size() - 1);
    }
}

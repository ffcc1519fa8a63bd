/*
 * Drives MainActivity through the test harness to check three things: photo and video previews
 * written as scaled files under the app cache, the external viewer started for a video, and the
 * paged media library query. Each test seeds the fake media store first and then starts the
 * activity. Only then does it call channel methods, whose replies come back as maps or error
 * strings. Video frames come from Robolectric's metadata-retriever shadow, keyed by DataSource,
 * and that shared static state is cleared after every test.
 */
package com.ixvarix.app;

import static com.ixvarix.app.AppHarness.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** loadPhotoPreview / requestMediaThumbnail, playVideo and queryMediaLibraryPage through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewAndPageTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own harness, media
     * store and activity.
     */
    private final AppHarness harness = new AppHarness();

    @After
    public void resetFrames() {
        // The descriptor transform and the frames added through ShadowMediaMetadataRetriever are
        // static. Without this reset, the "clip" frame from one test would still be there in later
        // tests.
        DataSource.reset();
    }

    /**
     * Checks that the reply says loaded and that its path lies under the preview cache folder,
     * then decodes that file so the caller can assert its pixel size. The reply's toString is used
     * as the failure message, which shows the whole map when "loaded" is missing.
     */
    private Bitmap preview(Object reply) {
        Map<?, ?> result = (Map<?, ?>) reply;
        assertEquals(result.toString(), true, result.get("loaded"));
        assertTrue((String) result.get("previewPath"), ((String) result.get("previewPath")).contains("/cache/ixvarix-photo-previews/"));
        return BitmapFactory.decodeFile((String) result.get("previewPath"));
    }

    @Test
    public void previewsAPhotoAndAVideosFirstFrame() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 800x400 bitmap encoded as JPEG gives a decodable photo with a 2:1 shape.
        Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String photo = harness.media.addImage(jpeg.toByteArray(), "p.jpg", "image/jpeg", "DCIM/Camera/", 0L).toString();
        String video = harness.media.addVideo(new byte[100], "v.mp4", "video/mp4", "Movies/", 0L, 1000L).toString();
        harness.start();

        // Bounds below 256 are raised to 256: 800x400 fits as 256x128.
        Bitmap small = preview(harness.call("loadPhotoPreview", args("assetId", photo, "targetWidthPx", 100, "targetHeightPx", 100)));
        assertEquals(Arrays.asList(256, 128), Arrays.asList(small.getWidth(), small.getHeight()));
        // A blank-only id is reported as photo_not_found.
        assertEquals("photo_not_found", ((Map<?, ?>) harness.call("loadPhotoPreview", args("assetId", " "))).get("errorCode"));

        Map<String, Object> size = args("assetId", video, "targetWidthPx", 256, "targetHeightPx", 256);
        // No frame is registered for the video yet, so the retriever yields nothing and the
        // thumbnail request fails.
        assertEquals("video_thumbnail_unavailable", ((Map<?, ?>) harness.call("requestMediaThumbnail", size)).get("errorCode"));
        // Every file descriptor opened for the video maps to the key "clip", so the 1920x1080
        // frame added under that key is the one returned. It scales by 1920/256 = 7.5 to 256x144.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("clip"), 0L,
                Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        Bitmap frame = preview(harness.call("requestMediaThumbnail", size));
        assertEquals(Arrays.asList(256, 144), Arrays.asList(frame.getWidth(), frame.getHeight()));
    }

    @Test
    public void playVideoStartsTheViewerForContentUris() {
        harness.start();
        String video = "content://media/external/video/media/7";
        assertEquals(true, ((Map<?, ?>) harness.call("playVideo", args("assetId", video))).get("started"));
        Intent started = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(video, started.getDataString());
        assertEquals("video/*", started.getType());
        assertEquals("missing_asset_id", ((Map<?, ?>) harness.call("playVideo", args("assetId", ""))).get("errorCode"));
        // A plain file path is not accepted as a video id.
        assertEquals("video_not_found", ((Map<?, ?>) harness.call("playVideo", args("assetId", "/sdcard/v.mp4"))).get("errorCode"));
        // With activity checking on, startActivity fails when no activity resolves the intent, and
        // playVideo reports player_unavailable.
        shadowOf(harness.app).checkActivities(true);
        assertEquals("player_unavailable", ((Map<?, ?>) harness.call("playVideo", args("assetId", video))).get("errorCode"));
    }

    /**
     * Both pages use limit 2 and the same queryId, so page 2 continues the query of page 1.
     */
    private Map<?, ?> page(int offset) {
        return (Map<?, ?>) harness.call("queryMediaLibraryPage",
                args("kinds", Arrays.asList("photo", "video"), "offset", offset, "limit", 2, "queryId", 1));
    }

    private static List<Object> titles(Map<?, ?> page) {
        List<Object> titles = new ArrayList<>();
        for (Object item : (List<?>) page.get("items")) titles.add(((Map<?, ?>) item).get("title"));
        return titles;
    }

    @Test
    public void pagesTheLibraryNewestFirstAndRefusesQueriesAfterDestroy() throws Exception {
        // Dates 1000, 3000 and 2000 give the newest-first order new.jpg, mid.mp4, old.jpg across
        // photos and videos.
        harness.media.addImage(new byte[10], "old.jpg", "image/jpeg", "DCIM/Camera/", 1000L);
        harness.media.addImage(new byte[20], "new.jpg", "image/jpeg", "DCIM/Camera/", 3000L);
        harness.media.addVideo(new byte[30], "mid.mp4", "video/mp4", "Movies/", 2000L, 500L);
        harness.start();
        assertEquals("photo_permission_denied", page(0).get("errorCode"));

        harness.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Map<?, ?> first = page(0);
        assertEquals(Arrays.asList("new.jpg", "mid.mp4"), titles(first));
        // nextOffset is offset plus limit (0 + 2). hasMore is true because 2 of 3 items have been
        // sent.
        assertEquals(Arrays.asList(3, true, 2), Arrays.asList(first.get("totalCount"), first.get("hasMore"), first.get("nextOffset")));
        Map<?, ?> second = page(2);
        assertEquals(Arrays.asList("old.jpg"), titles(second));
        assertEquals(false, second.get("hasMore"));

        // After destroy, the query is closed, and a new call is answered with an error string
        // instead of a map.
        harness.controller.pause().stop().destroy();
        assertEquals("error:media_query_closed", harness.call("queryMediaLibraryPage", args("kinds", Arrays.asList("photo"), "queryId", 2)));
    }
}

package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import app.host.HostActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginBridgeTest {

    private static boolean matches(String uri, String assetType) {
        return MediaPluginBridge.isMatchingMediaUri(Uri.parse(uri), assetType);
    }

    @Test
    public void assetTypeMustMatchTheCollection() {
        assertTrue(matches("content://media/external/images/media/5", "photo"));
        assertTrue(matches("content://media/external_primary/images/media/5", "screenshot"));
        assertTrue(matches("content://media/external/video/media/5", "video"));
        assertTrue(matches("content://media/external/video/media/5", "media"));
        assertTrue(matches("content://media/external/images/media/5", "media"));
        assertFalse(matches("content://media/external/images/media/5", "video"));
        assertFalse(matches("content://media/external/video/media/5", "photo"));
        assertFalse(matches("content://media/external/file/5", "media"));
        assertFalse(matches("content://media/external/images/thumbnails/5", "photo"));
        assertFalse(matches("content://media/external/images/media", "photo"));
    }

    @Test
    public void deleteResultCopiesTheFailuresAndStaysMutable() {
        List<String> failed = new ArrayList<>(Arrays.asList("a"));
        HashMap<String, Object> result = MediaPluginBridge.buildDeleteResult(2, failed, 300L, false, "");
        failed.add("b");
        assertEquals(2, result.get("deletedCount"));
        assertEquals(Arrays.asList("a"), result.get("failedItems"));
        assertEquals(300L, result.get("freedBytes"));
        assertEquals(false, result.get("placeholder"));
        assertFalse(result.containsKey("errorMessage"));
        result.put("unsupportedType", "x");
        assertEquals("boom", MediaPluginBridge.buildDeleteResult(0, failed, 0L, true, "boom").get("errorMessage"));
    }

    @Test
    public void finishDeleteRepliesThenPostsTheEvent() {
        List<Object> events = new ArrayList<>();
        MediaPluginBridge eventBridge = new MediaPluginBridge(17);
        eventBridge.onListen(null, new EventChannel.EventSink() {
            public void success(Object event) { events.add(event); }
            public void error(String code, String message, Object details) {}
            public void endOfStream() {}
        });
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).create().get();
        MediaPluginBridge deleter = new MediaPluginBridge(activity, eventBridge);
        List<Object> replies = new ArrayList<>();
        MethodChannel.Result reply = new MethodChannel.Result() {
            public void success(Object result) { replies.add(result); }
            public void error(String code, String message, Object details) {}
            public void notImplemented() {}
        };
        deleter.finishDelete("t1", "photo", "duplicate",
                MediaPluginBridge.buildDeleteResult(1, new ArrayList<>(), 10L, false, null), reply);
        // A restored request has no callback and is reported by the event only.
        deleter.finishDelete("t2", "video", "", MediaPluginBridge.buildDeleteResult(0, new ArrayList<>(), 0L, false, null), null);
        assertEquals(1, replies.size());
        assertEquals("t1", ((Map<?, ?>) replies.get(0)).get("taskId"));
        assertTrue(events.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals("deleteResult", event.get("event"));
        assertEquals("t1", event.get("taskId"));
        assertEquals(false, event.get("placeholder"));
        Map<?, ?> payload = (Map<?, ?>) event.get("payload");
        assertEquals("photo", payload.get("assetType"));
        assertEquals("duplicate", payload.get("cleanupType"));
        assertEquals(1, payload.get("deletedCount"));
    }
}

/*
 * Checks deleteAssets against the media provider. Ids are split into candidates and failures, the
 * candidates go to one system confirmation with request code 7302, and the activity result decides
 * whether they are removed. The confirmation is simulated in two steps: the provider is told to
 * confirm or cancel its pending request, then onActivityResult is called by hand and settle waits
 * for the result event. Also checks the immediate replies for a wrong type, an unsupported type,
 * an empty list and convertLivePhoto.
 */
package com.ixvarix.app;

import static com.ixvarix.app.AppHarness.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** deleteAssets through the system confirmation (7302), and convertLivePhoto. */
@RunWith(RobolectricTestRunner.class)
public class MediaDeleteTest {
    private final AppHarness harness = new AppHarness();

    /**
     * Returns the new image's content uri as a string, the id form deleteAssets accepts. The byte
     * count is what freedBytes adds up.
     */
    private String photo(int bytes) throws Exception {
        return harness.media.addImage(new byte[bytes], "p.jpg", "image/jpeg", "DCIM/Camera/", 0L).toString();
    }

    /**
     * Counts the remaining image rows through the resolver, as the app itself would see them.
     */
    private int rows() {
        try (Cursor cursor = harness.app.getContentResolver()
                .query(Uri.parse("content://media/external/images/media"), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * cleanupType and taskId are fixed; taskId "d1" is echoed into the result.
     */
    private Object delete(List<String> ids, String type) {
        return harness.call("deleteAssets", args("assetIds", ids, "assetType", type, "cleanupType", "dup", "taskId", "d1"));
    }

    @Test
    public void confirmedDeleteFreesTheCandidatesBytes() throws Exception {
        String a = photo(100);
        String b = photo(250);
        harness.start();
        assertNull(delete(Arrays.asList(a, b, "file:///x.jpg"), "photo"));
        assertEquals(7302, shadowOf((Activity) harness.activity()).getLastIntentSenderRequest().requestCode);
        // A second call while the confirmation waits is refused.
        assertEquals("error:delete_in_progress", delete(Collections.singletonList(a), "media"));

        // The pending request covered the two content uris.
        assertEquals(2, harness.media.confirmDeleteRequest());
        // RESULT_OK with request code 7302 completes the pending delete, and settle then lets the
        // result event arrive.
        harness.activity().onActivityResult(7302, Activity.RESULT_OK, null);
        harness.settle();
        Map<String, Object> result = harness.events("deleteResult").get(0);
        assertEquals(2, result.get("deletedCount"));
        assertEquals(Collections.singletonList("file:///x.jpg"), result.get("failedItems"));
        // freedBytes is the sum of the deleted sizes as a long: 100 + 250 = 350.
        assertEquals(350L, result.get("freedBytes"));
        assertEquals("d1", result.get("taskId"));
        assertEquals(0, rows());
    }

    @Test
    public void cancelledDeleteFailsEveryCandidate() throws Exception {
        String a = photo(100);
        harness.start();
        // The first uri is well formed but has no row.
        delete(Arrays.asList("content://media/external/images/media/0", a), "photo");
        harness.media.cancelDeleteRequest();
        harness.activity().onActivityResult(7302, Activity.RESULT_CANCELED, null);
        harness.settle();
        Map<String, Object> result = harness.events("deleteResult").get(0);
        assertEquals(0, result.get("deletedCount"));
        // After a cancel, every candidate fails in input order, including the uri with no row.
        assertEquals(Arrays.asList("content://media/external/images/media/0", a), result.get("failedItems"));
        assertEquals(0L, result.get("freedBytes"));
        // The one image remains.
        assertEquals(1, rows());
    }

    @Test
    public void idsAreCheckedBeforeAskingTheSystem() throws Exception {
        String a = photo(100);
        harness.start();
        // An image id for the video type fails at once, without a confirmation.
        Map<?, ?> wrongType = (Map<?, ?>) delete(Collections.singletonList(a), "video");
        // The reply arrives at once, because there is nothing to confirm.
        assertEquals(Collections.singletonList(a), wrongType.get("failedItems"));
        assertEquals(0, wrongType.get("deletedCount"));
        assertNull(shadowOf((Activity) harness.activity()).getLastIntentSenderRequest());

        // An unsupported type gets a placeholder reply that names it, with every id failed.
        Map<?, ?> unsupported = (Map<?, ?>) delete(Collections.singletonList(a), "document");
        assertEquals("document", unsupported.get("unsupportedType"));
        assertEquals(true, unsupported.get("placeholder"));
        assertEquals(Collections.singletonList(a), unsupported.get("failedItems"));

        // An empty list replies at once with zero counts and no failures.
        Map<?, ?> empty = (Map<?, ?>) delete(Collections.emptyList(), "media");
        assertEquals(0, empty.get("deletedCount"));
        assertEquals(Collections.emptyList(), empty.get("failedItems"));
        // Each of the three immediate replies also emitted a deleteResult event.
        assertEquals(3, harness.events("deleteResult").size());
        // Nothing was deleted by any of them.
        assertEquals(1, rows());
    }

    @Test
    public void livePhotoConversionIsNotAvailable() {
        harness.start();
        // convertLivePhoto does no work here: every id fails and the reply marks the native path
        // as unavailable.
        Map<?, ?> reply = (Map<?, ?>) harness.call("convertLivePhoto", args("assetIds", Arrays.asList("l1", "l2"), "taskId", "live"));
        assertEquals(Arrays.asList("l1", "l2"), reply.get("failedItems"));
        assertEquals(0, reply.get("convertedCount"));
        assertEquals(true, reply.get("placeholder"));
        assertEquals(false, reply.get("nativeAvailable"));
        assertEquals("Live Photo 优化仅支持 iOS。", reply.get("errorMessage"));
        // The same result is sent as the last event, with placeholder on the event itself and
        // cleanupType "livePhoto" inside the payload.
        Map<String, Object> event = harness.events.get(harness.events.size() - 1);
        assertEquals("livePhotoConversionResult", event.get("event"));
        assertEquals(true, event.get("placeholder"));
        Map<?, ?> payload = (Map<?, ?>) event.get("payload");
        assertEquals("livePhoto", payload.get("cleanupType"));
        assertEquals(Arrays.asList("l1", "l2"), payload.get("failedItems"));
        assertEquals("live", payload.get("taskId"));
    }
}

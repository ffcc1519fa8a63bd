/*
 * Runs PageQueryTask against a content provider registered under the "media" authority and seeded
 * with three items, then drains the main looper so the reply the task posts through the merger's
 * main-thread handler is captured. The page helper builds and runs one task and returns its single
 * MethodChannel reply, while field and kinds reshape results and build kind sets. The tests check
 * newest-first and oldest-first order, offset and limit paging, totalCount and hasMore, time and
 * kind filters, item ids, and when a cached result list is reused instead of queried again.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.contacts.merge.ContactMerger;
import app.permission.PermissionChecker;
import app.standin.MediaStoreProvider;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageQueryTaskTest {
    private MediaStoreProvider store;
    private ContactMerger merger;
    private final List<Object> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each add call inserts one row with its bytes, display name, MIME type, relative path and
        // creation time in milliseconds; videos take an extra duration. The time is what later
        // comes back as createdAtMillis.
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        merger = new ContactMerger();
        // The merger's collaborators are assigned straight to its fields. The handler is bound to
        // the main looper, which is why page must idle that looper before reading replies.
        merger.closed = new AtomicBoolean(false);
        merger.resolver = activity.getContentResolver();
        merger.permissions = new PermissionChecker(27, activity);
        merger.handler = new Handler(Looper.getMainLooper());
        // The creation times are 1000, 3000 and 2000, so newest-first order is Screenshot_1.png,
        // VID_1.mp4 and then IMG_1.jpg.
        store.addImage(new byte[100], "IMG_1.jpg", "image/jpeg", "DCIM/Camera/", 1000L);
        store.addImage(new byte[300], "Screenshot_1.png", "image/png", "Pictures/Screenshots/", 3000L);
        store.addVideo(new byte[200], "VID_1.mp4", "video/mp4", "Movies/", 2000L, 5000L);
    }

    private void grantMedia() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    @Test
    public void pagesNewestFirstAndReusesTheCacheOnlyForLaterPages() throws Exception {
        grantMedia();
        // Query id 1, offset 0 and limit 2 fill the cache with all three rows.
        assertEquals(3, page(kinds("photo", "video"), 0, 0, false, 1, 0, 2).get("totalCount"));

        // This row is the oldest at 500 ms, so in newest-first order it would come last.
        store.addImage(new byte[10], "IMG_2.jpg", "image/jpeg", "DCIM/Camera/", 500L);
        // The same query id with a later offset reuses the list cached by the first call, so the
        // new image is not seen. A kind set listed in another order is still the same HashSet.
        // Offset 2 leaves only the oldest original item, totalCount stays 3, and hasMore is false
        // because 2 + 1 reaches 3.
        Map<?, ?> second = page(kinds("video", "photo"), 0, 0, false, 1, 2, 2);
        assertEquals(Arrays.asList("IMG_1.jpg"), field(second, "title"));
        assertEquals(3, second.get("totalCount"));
        assertEquals(false, second.get("hasMore"));
        // An offset past the end returns an empty items list rather than an error.
        assertEquals(0, ((List<?>) page(kinds("photo", "video"), 0, 0, false, 1, 9, 2).get("items")).size());

        // A first page, or another query id, queries again.
        assertEquals(4, page(kinds("photo", "video"), 0, 0, false, 1, 0, 2).get("totalCount"));
        assertEquals(4, page(kinds("photo", "video"), 0, 0, false, 2, 2, 2).get("totalCount"));
    }

    @Test
    public void filtersByTimeRangeAndKindAndSortsOldestFirst() {
        grantMedia();
        assertEquals(Arrays.asList(1000L, 2000L), field(page(kinds("photo", "video"), 1000, 2000, true, 1, 0, 10), "createdAtMillis"));
        assertEquals(Arrays.asList(2000L, 3000L), field(page(kinds("photo", "video"), 1500, 0, true, 2, 0, 10), "createdAtMillis"));
        assertEquals(Arrays.asList("Screenshot_1.png"), field(page(kinds("screenshot"), 0, 0, true, 3, 0, 10), "title"));
        assertEquals(Arrays.asList("video"), field(page(kinds("video"), 0, 0, true, 4, 0, 10), "kind"));
        assertEquals(0, page(kinds("livePhoto"), 0, 0, true, 5, 0, 10).get("totalCount"));
        String id = (String) field(page(kinds("video"), 0, 0, true, 6, 0, 10), "id").get(0);
        assertTrue(id, id.startsWith("content://media/external/video/media/"));
    }

    /**
     * Builds the task with the given filters and paging, runs it on the test thread, and idles the
     * main looper so the posted reply is recorded. An error reply records only its code string, so
     * the cast below would fail on it. Null means no reply arrived.
     */
    private Map<?, ?> page(Set<String> kinds, long start, long end, boolean ascending, int queryId, int offset, int limit) {
        replies.clear();
        new PageQueryTask(merger, kinds, start, end, ascending, queryId, offset, limit, new MethodChannel.Result() {
            public void success(Object result) { replies.add(result); }
            public void error(String code, String message, Object details) { replies.add(code); }
            public void notImplemented() { replies.add("notImplemented"); }
        }).run();
        shadowOf(Looper.getMainLooper()).idle();
        return replies.isEmpty() ? null : (Map<?, ?>) replies.get(0);
    }

    /**
     * Reads one key from every item in order, so assertions can compare ordered lists.
     */
    private static List<Object> field(Map<?, ?> page, String key) {
        List<Object> values = new ArrayList<>();
        for (Object item : (List<?>) page.get("items")) values.add(((Map<?, ?>) item).get(key));
        return values;
    }

    private static Set<String> kinds(String... kinds) {
        return new HashSet<>(Arrays.asList(kinds));
    }
}

/*
 * Runs media-library page queries. queryPhotos and queryVideos first check read access, then turn
 * every MediaStore row into a ScanCandidate. buildCache filters those by creation time and sorts
 * them; buildPage slices one page from the result into a reply map, and errorResult gives an empty
 * map with an error code. The public fields are assigned from outside, and cache holds the latest
 * result so later pages can be cut without querying again.
 */
package app.contacts.merge;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import app.bridge.ItemComparator;
import app.bridge.ScanCandidate;
import app.bridge.SearchCache;
import app.contacts.ContactsMediaHelper;
import app.permission.PermissionChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pages through the media library: queries images and videos, keeps the sorted result of the
 * latest query and cuts pages from it. The fields are set by the creator.
 */
public final class ContactMerger {
    public ExecutorService executor;
    // Set once the activity is gone: calls are refused and pending replies are not delivered.
    public AtomicBoolean closed;
    public ContentResolver resolver;
    public PermissionChecker permissions;
    public Handler handler;
    // Written and read on the executor thread; cleared by onDestroy.
    public SearchCache cache;

    /** The kinds are sorted, so the key does not depend on the set's order, e.g. "photo,video|0|0|false". */
    public static String buildQueryKey(Set kinds, long start, long end, boolean smallestFirst) {
        // TreeSet<String> sorts by natural order, so the kinds must be strings. Two sets that
        // differ only in order give the same key.
        return String.join(",", new TreeSet<String>(kinds)) + "|" + start + "|" + end + "|" + smallestFirst;
    }

    /**
     * Adds image rows of the requested kinds. An image counts as a screenshot when its bucket,
     * display name or relative path contains "screenshot" (as in the scan); "photo" takes every
     * image, screenshots included, as the scan counts them.
     */
    public void queryPhotos(ArrayList out, Set kinds) {
        // Access is checked before the query, so a refused permission throws SecurityException and
        // adds nothing to out.
        checkAccess(Manifest.permission.READ_MEDIA_IMAGES);
        boolean wantPhotos = kinds.contains("photo");
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // No selection is passed, so every image row is read and the kind filter runs here.
        try (Cursor c = resolver.query(collection, new String[]{"_id", "_size", "_display_name", "datetaken", "date_added", "bucket_display_name", "relative_path"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String name = ContactsMediaHelper.readStringOrEmpty(c, c.getColumnIndex("_display_name"));
                String text = ContactsMediaHelper.readStringOrEmpty(c, c.getColumnIndex("bucket_display_name")) + " " + name + " "
                        + ContactsMediaHelper.readStringOrEmpty(c, c.getColumnIndex("relative_path"));
                // The match is case-insensitive across all three texts, so a bucket named
                // "Screenshots" marks the row as a screenshot.
                boolean screenshot = text.toLowerCase(Locale.ROOT).contains("screenshot");
                // With kinds {"screenshot"}, a camera photo is skipped; with {"photo"}, a
                // screenshot is still added, under the kind "screenshot".
                if (wantPhotos || screenshot) {
                    out.add(candidate(c, collection, screenshot ? "screenshot" : "photo", name, 0L));
                }
            }
        }
    }

    public void queryVideos(ArrayList out) {
        // Takes no kinds: every video row is added once access is granted.
        checkAccess(Manifest.permission.READ_MEDIA_VIDEO);
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = resolver.query(collection, new String[]{"_id", "_size", "_display_name", "datetaken", "date_added", "duration"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                out.add(candidate(c, collection, "video", ContactsMediaHelper.readStringOrEmpty(c, c.getColumnIndex("_display_name")),
                        ContactsMediaHelper.readLongOrZero(c, c.getColumnIndex("duration"))));
            }
        }
    }

    // The creation time is datetaken, or date_added (seconds) when datetaken is missing.
    private static ScanCandidate candidate(Cursor c, Uri collection, String kind, String name, long durationMillis) {
        long taken = ContactsMediaHelper.readLongOrZero(c, c.getColumnIndex("datetaken"));
        // A missing datetaken falls back to date_added, which is in seconds: 1000 becomes 1 000
        // 000 ms.
        long createdAt = taken > 0L ? taken : ContactsMediaHelper.readLongOrZero(c, c.getColumnIndex("date_added")) * 1000L;
        // The id is the full content uri string, so a page item can be resolved without knowing
        // the collection.
        String id = ContentUris.withAppendedId(collection, ContactsMediaHelper.readLongOrZero(c, c.getColumnIndex("_id"))).toString();
        return new ScanCandidate(id, kind, name, createdAt, ContactsMediaHelper.readLongOrZero(c, c.getColumnIndex("_size")), durationMillis);
    }

    // Without the kind's media permission (or partial or all-files access) the query is refused.
    private void checkAccess(String permission) {
        // Below API 33 only READ_EXTERNAL_STORAGE counts. From 33 on, the kind's permission or
        // hasFullAccess is enough, and from 34 on, user-selected access counts too.
        boolean granted = Build.VERSION.SDK_INT < 33
                ? permissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
                : permissions.isGranted(permission) || permissions.hasFullAccess()
                        || Build.VERSION.SDK_INT >= 34 && permissions.isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        if (!granted) {
            // The message always names the kind's permission, even below API 33 where
            // READ_EXTERNAL_STORAGE is the one checked.
            throw new SecurityException("Missing permission " + permission);
        }
    }

    /** Keeps items created in [start, end] (end 0 means no end) and sorts them with ItemComparator. */
    public static SearchCache buildCache(int queryId, String key, ArrayList items, long start, long end, boolean smallestFirst) {
        // A new list is built, so the caller's items stay unchanged.
        ArrayList kept = new ArrayList();
        for (Object item : items) {
            long createdAt = ((ScanCandidate) item).createdAtMillis;
            // Both bounds are inclusive: start 100 and end 200 keep 100 and 200. An end of 0 or
            // less keeps everything from start on.
            if (createdAt >= start && (end <= 0L || createdAt <= end)) {
                kept.add(item);
            }
        }
        Collections.sort(kept, new ItemComparator(smallestFirst));
        return new SearchCache(queryId, key, kept);
    }

    /** The page items[offset, offset + limit); an offset past the end gives no items. */
    public HashMap buildPage(SearchCache cache, int offset, int limit) {
        List all = cache.items;
        // Clamped to the list size: an offset of 50 on 30 items gives from = to = 30, which means
        // an empty page and hasMore false.
        int from = Math.min(offset, all.size());
        int to = Math.min(from + limit, all.size());
        ArrayList items = new ArrayList();
        for (Object item : all.subList(from, to)) {
            ScanCandidate candidate = (ScanCandidate) item;
            HashMap map = new HashMap();
            map.put("id", candidate.id);
            map.put("kind", candidate.kind);
            map.put("title", candidate.title);
            map.put("createdAtMillis", candidate.createdAtMillis);
            map.put("sizeBytes", candidate.sizeBytes);
            map.put("durationMillis", candidate.durationMillis);
            items.add(map);
        }
        HashMap page = new HashMap();
        page.put("queryId", cache.queryId);
        page.put("items", items);
        // offset is echoed as given, while nextOffset is the clamped end. With 25 items, offset 20
        // and limit 10, the page has 5 items, nextOffset is 25 and hasMore is false.
        page.put("offset", offset);
        page.put("nextOffset", to);
        page.put("totalCount", all.size());
        page.put("hasMore", to < all.size());
        // errorCode is set here too, so success and error maps share that key.
        page.put("errorCode", "");
        return page;
    }

    /**
     * Unlike buildPage, the result has no offset or nextOffset.
     */
    public HashMap errorResult(int queryId, String code) {
        HashMap result = new HashMap();
        result.put("queryId", queryId);
        result.put("items", new ArrayList());
        result.put("totalCount", 0);
        result.put("hasMore", false);
        result.put("errorCode", code);
        return result;
    }

    public static void log(String event, String message) {
        Log.i("MediaLibraryQuery", event + ": " + message);
    }
}

package app.bridge;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import app.media.scan.MediaScanTask;

import app.contacts.merge.ContactMerger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Builds one page of a media query, reusing the cached full result for later pages, and posts the
 * page or an error map through the merger's handler.
 */
public final class PageQueryTask implements Runnable {

    public final ContactMerger merger;
    public final Set types;
    public final long rangeStart;
    public final long rangeEnd;
    public final boolean sortAscending;
    public final int queryId;
    public final int offset;
    public final int pageSize;
    public final MethodChannel.Result callback;

    public PageQueryTask(ContactMerger contactMerger, Set types, long rangeStart, long rangeEnd, boolean sortAscending, int queryId, int offset, int pageSize, MethodChannel.Result resultCallback) {
        this.merger = contactMerger;
        this.types = types;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.sortAscending = sortAscending;
        this.queryId = queryId;
        this.offset = offset;
        this.pageSize = pageSize;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        HashMap mapD;
        long j = this.rangeStart;
        long j2 = this.rangeEnd;
        boolean z = this.sortAscending;
        int i = this.queryId;
        int i2 = this.pageSize;
        ContactMerger contactMerger = this.merger;
        contactMerger.getClass();
        long jCurrentTimeMillis = System.currentTimeMillis();
        try {
            Set set = this.types;
            // The key covers types, time range and sort order. Because offset 0 always misses the
            // cache, a first page always re-queries.
            String strJ = ContactMerger.buildQueryKey(set, j, j2, z);
            boolean z2 = false;
            SearchCache searchCache = (SearchCache) contactMerger.cache;
            int i3 = this.offset;
            // A cached result is reused only for follow-up pages of the same query
            if (searchCache != null && searchCache.queryId == i && searchCache.queryKey.equals(strJ) && i3 > 0) {
                z2 = true;
            }
            if (!z2) {
                ArrayList arrayList = new ArrayList();
                // Photo and screenshot both go through queryPhotos, which is called once even when
                // both are requested.
                if (set.contains("photo") || set.contains("screenshot")) {
                    contactMerger.queryPhotos(arrayList, set);
                }
                if (set.contains("video")) {
                    contactMerger.queryVideos(arrayList);
                }
                // livePhoto requested alone always gives an empty result; combined with other
                // types it adds nothing here.
                if (set.contains("livePhoto") && set.size() == 1) {
                    arrayList.clear();
                }
                // The cache is replaced even when the result is empty, so later pages of this
                // query read this list.
                contactMerger.cache = ContactMerger.buildCache(i, strJ, arrayList, j, j2, z);
            }
            mapD = contactMerger.buildPage((SearchCache) contactMerger.cache, i3, i2);
            ContactMerger.log("page-query-result", "queryId=" + i + ", cacheHit=" + z2 + ", offset=" + i3 + ", pageCount=" + ((List) mapD.get("items")).size() + ", totalCount=" + ((SearchCache) contactMerger.cache).items.size() + ", elapsedMs=" + (System.currentTimeMillis() - jCurrentTimeMillis));
        } catch (SecurityException unused) {
            mapD = contactMerger.errorResult(i, "photo_permission_denied");
            ContactMerger.log("page-query-error", "queryId=" + i + ", code=photo_permission_denied");
        } catch (RuntimeException e) {
            mapD = contactMerger.errorResult(i, "media_query_failed");
            ContactMerger.log("page-query-error", "queryId=" + i + ", code=media_query_failed, error=" + e.getClass().getSimpleName());
        }
        ((Handler) contactMerger.handler).post(new MediaScanTask(contactMerger, this.callback, mapD, 4));
    }
}

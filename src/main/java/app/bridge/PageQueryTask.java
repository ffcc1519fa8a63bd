/*
 * Answers one page of a media search and posts it back through the merger's handler. The merger's
 * single cache field is shared between pages: the first page of a query rebuilds it from photo and
 * video queries, and later pages with the same query id and key read from it. Errors become an
 * error page carrying a code. In every case the page goes to a MediaScanTask of mode 4, which is
 * the class imported from app.media.scan; that import shadows this package's class of the same
 * name.
 */
package app.bridge;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import app.media.scan.MediaScanTask;

import app.contacts.merge.ContactMerger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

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
        HashMap page;
        // Throws NullPointerException before any work starts if no merger was given.
        merger.getClass();
        long startedAt = System.currentTimeMillis();
        try {
            String queryKey = ContactMerger.buildQueryKey(types, rangeStart, rangeEnd, sortAscending);
            boolean cacheHit = false;
            SearchCache searchCache = (SearchCache) merger.cache;
            // A cached result is reused only for follow-up pages of the same query
            if (searchCache != null && searchCache.queryId == queryId && searchCache.queryKey.equals(queryKey) && offset > 0) {
                cacheHit = true;
            }
            if (!cacheHit) {
                ArrayList items = new ArrayList();
                if (types.contains("photo") || types.contains("screenshot")) {
                    merger.queryPhotos(items, types);
                }
                if (types.contains("video")) {
                    merger.queryVideos(items);
                }
                // A type set holding only livePhoto ends with an empty list, because neither query
                // above ran for it.
                if (types.contains("livePhoto") && types.size() == 1) {
                    items.clear();
                }
                // Replacing the cache here drops any earlier query's cached items, so only the
                // latest query can serve follow-up pages.
                merger.cache = ContactMerger.buildCache(queryId, queryKey, items, rangeStart, rangeEnd, sortAscending);
            }
            page = merger.buildPage((SearchCache) merger.cache, offset, pageSize);
            ContactMerger.log("page-query-result", "queryId=" + queryId + ", cacheHit=" + cacheHit + ", offset=" + offset + ", pageCount=" + ((List) page.get("items")).size() + ", totalCount=" + ((SearchCache) merger.cache).items.size() + ", elapsedMs=" + (System.currentTimeMillis() - startedAt));
        } catch (SecurityException unused) {
            page = merger.errorResult(queryId, "photo_permission_denied");
            ContactMerger.log("page-query-error", "queryId=" + queryId + ", code=photo_permission_denied");
        } catch (RuntimeException e) {
            page = merger.errorResult(queryId, "media_query_failed");
            // Only the exception's class name is logged, not its message.
            ContactMerger.log("page-query-error", "queryId=" + queryId + ", code=media_query_failed, error=" + e.getClass().getSimpleName());
        }
        ((Handler) merger.handler).post(new MediaScanTask(merger, this.callback, page, 4));
    }
}

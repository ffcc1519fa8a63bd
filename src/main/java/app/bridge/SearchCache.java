/*
 * Holds a query id, its key and the item list, all final and set once. ContactMerger.buildCache
 * creates it, and buildPage reads items and queryId.
 */
package app.bridge;

import java.util.List;

/** The sorted full result of one page query, kept for the later pages of the same query. */
public final class SearchCache {
    public final int queryId;
    public final String queryKey;
    /**
     * Kept as given; buildPage takes sublists of it without copying.
     */
    public final List items;

    public SearchCache(int queryId, String queryKey, List items) {
        this.queryId = queryId;
        this.queryKey = queryKey;
        this.items = items;
    }
}

/*
 * Adds no behaviour of its own: the constructor forwards kind to ResultComparator, and all
 * ordering comes from there.
 */
package sorting;

import app.sorting.ResultComparator;

/**
 * The same orders as ResultComparator, so the video that SegmentAccumulator leaves out of the
 * reclaimable bytes is the one the scan result marks as kept.
 */
public final class KindComparator extends ResultComparator {

    public KindComparator(int kind) {
        super(kind);
    }
}

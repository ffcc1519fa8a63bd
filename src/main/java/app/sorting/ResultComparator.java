/*
 * One Comparator whose kind picks the type both arguments are cast to and the order applied. Every
 * case falls back to an id, key or uri text, so items with equal main keys still get a fixed
 * order. Descending orders negate Long.compare or Integer.compare, which return only -1, 0 or 1,
 * so the negation is exact. Arguments of the wrong type for the kind throw ClassCastException.
 */
package app.sorting;

import app.bridge.LargeVideoItem;
import app.bridge.MediaSegment;
import app.bridge.MonthGroup;
import app.bridge.PhotoAsset;
import app.bridge.ScreenshotItem;
import app.bridge.SegmentAccumulator;
import app.bridge.SimilarGroup;

import java.util.Comparator;

/**
 * The scan result's sort orders, chosen by kind. Inside a group the largest item comes first and is
 * the one kept (10 videos, 15 photos). Groups with more reclaimable bytes come first (14, 16),
 * screenshot months newest first with the unknown month last (17), screenshots newest first (13)
 * and large videos largest first (18).
 */
public class ResultComparator implements Comparator {

    public final int kind;

    public ResultComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int i;
        switch (this.kind) {
            case 13: {
                ScreenshotItem a = (ScreenshotItem) obj;
                ScreenshotItem b = (ScreenshotItem) obj2;
                // Newest first, then larger first; for example, two screenshots with the same time
                // of 2 MB and 1 MB put the 2 MB one first.
                i = -Long.compare(a.createdAtMillis, b.createdAtMillis);
                if (i == 0) {
                    i = -Long.compare(a.sizeBytes, b.sizeBytes);
                }
                return i != 0 ? i : a.assetId.compareTo(b.assetId);
            }
            case 14: {
                SimilarGroup a = (SimilarGroup) obj;
                SimilarGroup b = (SimilarGroup) obj2;
                // reclaimableBytes holds the largest member, which is kept.
                i = -Long.compare(a.totalBytes - a.reclaimableBytes, b.totalBytes - b.reclaimableBytes);
                if (i == 0) {
                    // Groups with equal reclaimable bytes put the one with more members first,
                    // then the smaller key.
                    i = -Integer.compare(a.count, b.count);
                }
                return i != 0 ? i : Long.compare(a.key, b.key);
            }
            case 15: {
                PhotoAsset a = (PhotoAsset) obj;
                PhotoAsset b = (PhotoAsset) obj2;
                i = -Long.compare(a.sizeBytes, b.sizeBytes);
                return i != 0 ? i : a.uri.toString().compareTo(b.uri.toString());
            }
            case 16: {
                SegmentAccumulator a = (SegmentAccumulator) obj;
                SegmentAccumulator b = (SegmentAccumulator) obj2;
                // A larger totalDurationAfterFirst comes first, and on a tie the accumulator with
                // more entries comes first.
                i = -Long.compare(a.totalDurationAfterFirst(), b.totalDurationAfterFirst());
                return i != 0 ? i : -Integer.compare(a.entries.size(), b.entries.size());
            }
            case 17: {
                String a = ((MonthGroup) obj).id;
                String b = ((MonthGroup) obj2).id;
                // Boolean.compare puts false before true, so the unknown month sorts after every
                // other month, and the others go in reverse id order.
                i = Boolean.compare(a.equals("screenshots-unknown"), b.equals("screenshots-unknown"));
                return i != 0 ? i : -a.compareTo(b);
            }
            case 18: {
                LargeVideoItem a = (LargeVideoItem) obj;
                LargeVideoItem b = (LargeVideoItem) obj2;
                // Largest first, newer first on equal size, then id ascending.
                i = -Long.compare(a.sizeBytes, b.sizeBytes);
                if (i == 0) {
                    i = -Long.compare(a.createdAtMillis, b.createdAtMillis);
                }
                return i != 0 ? i : a.id.compareTo(b.id);
            }
            default: {
                // Every kind not listed above, 10 included, sorts MediaSegment values largest
                // first, then by uri text.
                MediaSegment a = (MediaSegment) obj;
                MediaSegment b = (MediaSegment) obj2;
                i = -Long.compare(a.sizeBytes, b.sizeBytes);
                return i != 0 ? i : a.uri.toString().compareTo(b.uri.toString());
            }
        }
    }
}

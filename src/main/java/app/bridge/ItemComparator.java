/*
 * Orders ScanCandidate objects by creation time, ascending or descending as chosen, then by size
 * with the largest first, then by id.
 */
package app.bridge;

import java.util.Comparator;

public final class ItemComparator implements Comparator {

    public final boolean ascending;

    public ItemComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        ScanCandidate scanCandidate = (ScanCandidate) obj;
        ScanCandidate scanCandidate2 = (ScanCandidate) obj2;
        int iCompare = Long.compare(scanCandidate.createdAtMillis, scanCandidate2.createdAtMillis);
        if (!this.ascending) {
            iCompare = -iCompare;
        }
        if (iCompare != 0) {
            return iCompare;
        }
        // Size order does not follow the ascending flag. With equal times and sizes 5 and 9 this
        // gives 1, so the 9-byte candidate comes first either way.
        int i = -Long.compare(scanCandidate.sizeBytes, scanCandidate2.sizeBytes);
        return i != 0 ? i : scanCandidate.id.compareTo(scanCandidate2.id);
    }
}

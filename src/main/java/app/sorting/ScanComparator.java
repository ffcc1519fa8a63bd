/*
 * One Comparator whose kind picks the cast and the order. The two-argument constructor takes a
 * ContactsMediaHelper but stores only kind, because the contact cases call the helper's static
 * methods. Every kind other than 5, 6, 8 and 9, 7 included, compares the arguments as Strings.
 */
package app.sorting;

import app.bridge.MediaBucket;
import app.bridge.MediaSegment;
import app.contacts.ContactsMediaHelper;

import java.util.Comparator;

/**
 * The scan's sort orders, chosen by kind. 5: ids ascending. 6: contacts by display name, then id.
 * 7: strings in natural order. 8: the most complete contact first, then as 6. 9: videos by date
 * taken (endMillis), then the larger first, then uri.
 */
public final class ScanComparator implements Comparator {

    public final int kind;

    public ScanComparator(int kind) {
        this(null, kind);
    }

    public ScanComparator(ContactsMediaHelper contactsMediaHelper, int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 5:
                return ((Long) obj).compareTo((Long) obj2);
            case 6:
            case 8: {
                MediaBucket a = (MediaBucket) obj;
                MediaBucket b = (MediaBucket) obj2;
                // Kind 8 compares b to a, so the bucket with more filled fields comes first, for
                // example 5 fields before 3; kind 6 starts at 0 and goes straight to names.
                int i = this.kind == 8 ? Integer.compare(ContactsMediaHelper.countFields(b), ContactsMediaHelper.countFields(a)) : 0;
                if (i == 0) {
                    i = ContactsMediaHelper.displayNameOrDefault(a).compareTo(ContactsMediaHelper.displayNameOrDefault(b));
                }
                // Buckets with equal names are ordered by id, so they always sort the same way.
                return i != 0 ? i : Long.compare(a.id, b.id);
            }
            case 9: {
                MediaSegment a = (MediaSegment) obj;
                MediaSegment b = (MediaSegment) obj2;
                // Ascending endMillis, so the earliest video comes first.
                int i = Long.compare(a.endMillis, b.endMillis);
                if (i == 0) {
                    i = -Long.compare(a.sizeBytes, b.sizeBytes);
                }
                return i != 0 ? i : a.uri.toString().compareTo(b.uri.toString());
            }
            default:
                return ((String) obj).compareTo((String) obj2);
        }
    }
}

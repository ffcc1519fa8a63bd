/*
 * Holds an integer kind and three untyped holder fields whose meaning is fixed by whichever
 * constructor ran, and each method casts the holders back to what that constructor stored. In the
 * contacts-and-media role (resolver, cache directory, thread-local list), loadContacts reads
 * contacts with their phones, e-mails, addresses, organizations, events and notes into MediaBucket
 * objects and caches them in the thread-local. findDuplicates must then run on the same thread to
 * turn that cache into duplicate, similar, complementary and incomplete groups and counts on
 * ScanOptions. Media scanning buckets files by size, hashes same-size files with SHA-256, groups
 * images by a 63-bit DCT perceptual hash and videos by day, duration and size, and writes JPEG
 * thumbnails into the cache directory. Other roles wrap a styled-attribute array, a notification
 * builder, upload result callbacks, object factories chosen by kind in get(), and a lock-guarded
 * per-activity layout cache.
 */
package app.contacts;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.graphics.drawable.IconCompat;

import app.bridge.ContactEntry;
import app.bridge.ContactGroup;
import app.bridge.ContactNote;
import app.bridge.EmptyListSupplier;
import app.bridge.EmptyListThreadLocal;
import app.bridge.GroupStats;
import app.bridge.MediaBucket;
import app.bridge.MediaItem;
import app.bridge.MediaSegment;
import app.bridge.MonthGroup;
import app.bridge.PhotoAsset;
import app.bridge.ScanOptions;
import app.bridge.SegmentAccumulator;
import app.bridge.SimilarGroup;
import app.sorting.ScanComparator;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScopeKt;

import app.contacts.F1_2;
import app.contacts.F_2;
import app.contacts.N1_2;
import app.contacts.P1_2;
import app.contacts.V0_2;
import app.contacts.W1_2;
import app.contacts.W_2;
import app.contacts.X0_2;
import app.contacts.Y_2;
import app.contacts.a0_2;
import app.contacts.b1_2;
import app.contacts.d_2;
import app.contacts.n;
import app.contacts.q1_2;
import app.contacts.s0;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParserException;

/**
 * One class serves several unrelated roles, and kind records which constructor ran. get, k and
 * toString branch on kind, while the other methods just cast the holders and assume the matching
 * constructor was used. Calling a method meant for another role fails with a ClassCastException or
 * a NullPointerException.
 */
public final class ContactsMediaHelper implements X0_2, Y_2, k2.b_2, R2.h_2, A0.b_2 {
    /**
     * Set once by each constructor: 4 for styled attributes, 6 for the class-name printer, 7 for
     * the layout cache, 8 for the notification builder, 11 for the state poster and 14 for the
     * contacts and media scanner. Other values come from the int constructors, and get and k read
     * them.
     */
    public final int kind;
    /**
     * The three holders are typed only by the constructor that fills them. For example, kind 14
     * puts the cache directory in firstHolder, the thread-local contact list in secondHolder and
     * the ContentResolver in thirdHolder, while kind 4 puts the TypedArray in firstHolder and the
     * Context in thirdHolder.
     */
    public Object firstHolder;
    public Object secondHolder;
    public Object thirdHolder;

    /**
     * Leaves all three holders null. Setters such as setBackendName fill them before build reads
     * them.
     */
    public ContactsMediaHelper(int kind) {
        this.kind = kind;
    }

    /**
     * The first contact supplies the title and subtitle, and every contact becomes a ContactEntry.
     * An empty list gives the title marker "__ixvarix_contact_group__", an empty subtitle and the
     * count "__ixvarix_contact_group_count__ 0". The list elements must be MediaBucket instances,
     * or the casts throw.
     */
    public static ContactGroup buildContactGroup(String groupId, ArrayList contacts, String reason) {
        MediaBucket first = contacts.isEmpty() ? null : (MediaBucket) contacts.get(0);
        String subtitle;
        if (first == null) {
            subtitle = "";
        } else {
            String key = pickDisplayKey(first);
            // The subtitle is the name followed by the display key in full-width parentheses,
            // unless the key is empty or is the no-info marker. For example, a contact "Ann" whose
            // only phone is "5551234" gives "Ann（5551234）", while a contact with no data gives
            // just "Ann".
            subtitle = !key.isEmpty() && !"__ixvarix_contact_no_valid_info__".equals(key)
                    ? displayNameOrDefault(first) + "（" + key + "）"
                    : displayNameOrDefault(first);
        }
        ArrayList entries = new ArrayList<>();
        for (Object item : contacts) {
            MediaBucket contact = (MediaBucket) item;
            // Each set is copied into a new sorted list, so the entry's lists do not change if the
            // contact's sets are added to later.
            entries.add(new ContactEntry(contact.id, displayNameOrDefault(contact), pickDisplayKey(contact),
                    sortedList(contact.phones), sortedList(contact.emails), sortedList(contact.addresses),
                    sortedList(contact.notes), sortedList(contact.extras), contact.hasPhoto, contact.avatarPath));
        }

        // The count follows a marker prefix; for example, 3 contacts give
        // "__ixvarix_contact_group_count__ 3".
        return new ContactGroup(groupId, first == null ? "__ixvarix_contact_group__" : displayNameOrDefault(first),
                "__ixvarix_contact_group_count__ " + contacts.size(), subtitle, reason, entries);
    }

    /**
     * Sorts a copy, so the caller's array keeps its order. For {1, 5, 3, 9} the sorted copy is {1,
     * 3, 5, 9}, middle is 2 and the result is (3 + 5) / 2 = 4. An odd length such as 63 returns
     * sorted[31]. An empty array reaches sorted[-1] and throws ArrayIndexOutOfBoundsException.
     */
    public static double median(double[] values) {
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int middle = sorted.length / 2;
        return sorted.length % 2 == 0 ? (sorted[middle - 1] + sorted[middle]) / 2.0 : sorted[middle];
    }

    /**
     * Wraps the TypedArray from obtainStyledAttributes together with its context in a kind-4
     * instance. The caller reads values through getColorList, getDrawableRes or getTypefaceRes and
     * must then call recycle(), after which those getters must not be used.
     */
    public static ContactsMediaHelper obtainStyled(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
        return new ContactsMediaHelper(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0));
    }

    /**
     * Adds one formatted line per postal row to the matching contact's addresses set. Rows whose
     * contact id is not in the map, or whose line ContactText.addressLine returns as empty, are
     * skipped. A SecurityException from the provider, such as when the contacts permission is
     * missing, is swallowed, so contacts are left without addresses.
     */
    public static void collectPostalAddresses(ContentResolver resolver, HashMap contactsById) {
        try {
            Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                    new String[]{"contact_id", "data1", "data4", "data7", "data8", "data9", "data10"}, null, null, null);
            if (cursor == null) {
                return;
            }

            try {
                int contactIdColumn = cursor.getColumnIndex("contact_id");
                int formattedColumn = cursor.getColumnIndex("data1");
                int streetColumn = cursor.getColumnIndex("data4");
                int cityColumn = cursor.getColumnIndex("data7");
                int regionColumn = cursor.getColumnIndex("data8");
                int postcodeColumn = cursor.getColumnIndex("data9");
                int countryColumn = cursor.getColumnIndex("data10");
                while (cursor.moveToNext()) {
                    // readLong returns a primitive long that autoboxes to Long, so the map must be
                    // keyed by Long, as loadContacts does. A missing or negative id becomes 0,
                    // which is never a key because loadContacts skips ids of 0 or less.
                    MediaBucket contact = (MediaBucket) contactsById.get(readLong(cursor, contactIdColumn));
                    if (contact == null) {
                        continue;
                    }

                    String address = ContactText.addressLine(readString(cursor, formattedColumn),
                            readString(cursor, streetColumn), readString(cursor, cityColumn),
                            readString(cursor, regionColumn), readString(cursor, postcodeColumn),
                            readString(cursor, countryColumn));
                    if (address.isEmpty()) {
                        continue;
                    }

                    contact.addresses.add(address);
                }
            } catch (Throwable error) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }

                throw error;
            }
            cursor.close();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Runs two independent queries, organizations then events, each in its own try. A
     * SecurityException in the first still lets the second run. Both kinds of line go into the
     * contact's extras HashSet, so identical lines collapse into one.
     */
    public static void collectOrganizationsAndEvents(ContentResolver resolver, HashMap contactsById) {
        try {
            Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{"contact_id", "data1", "data4", "data5", "data6"}, "mimetype=?",
                    new String[]{"vnd.android.cursor.item/organization"}, null);
            // A null cursor means the provider returned nothing. The method skips to the events
            // query instead of returning.
            if (cursor == null) {
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                try {
                    int contactIdColumn = cursor.getColumnIndex("contact_id");
                    int companyColumn = cursor.getColumnIndex("data1");
                    int titleColumn = cursor.getColumnIndex("data4");
                    int departmentColumn = cursor.getColumnIndex("data5");
                    int jobColumn = cursor.getColumnIndex("data6");
                    while (cursor.moveToNext()) {
                        MediaBucket contact = (MediaBucket) contactsById.get(readLong(cursor, contactIdColumn));
                        if (contact == null) {
                            continue;
                        }

                        String organization = ContactText.organizationLine(readString(cursor, companyColumn),
                                readString(cursor, titleColumn), readString(cursor, departmentColumn),
                                readString(cursor, jobColumn));
                        if (organization.isEmpty()) {
                            continue;
                        }

                        contact.extras.add(organization);
                    }
                } catch (Throwable error) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }

                    throw error;
                }
                cursor.close();
            }
        } catch (SecurityException ignored) {
        }

        // Event rows use data1 and data3 of the contact_event mimetype, and ContactText.eventLine
        // combines them into one line. Empty lines are dropped as for organizations.
        try {
            Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{"contact_id", "data1", "data3"}, "mimetype=?",
                    new String[]{"vnd.android.cursor.item/contact_event"}, null);
            if (cursor == null) {
                return;
            }

            try {
                int contactIdColumn = cursor.getColumnIndex("contact_id");
                int dateColumn = cursor.getColumnIndex("data1");
                int labelColumn = cursor.getColumnIndex("data3");
                while (cursor.moveToNext()) {
                    MediaBucket contact = (MediaBucket) contactsById.get(readLong(cursor, contactIdColumn));
                    if (contact == null) {
                        continue;
                    }

                    String event = ContactText.eventLine(readString(cursor, dateColumn),
                            readString(cursor, labelColumn));
                    if (event.isEmpty()) {
                        continue;
                    }

                    contact.extras.add(event);
                }
            } catch (Throwable error) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }

                throw error;
            }
            cursor.close();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Unlike the address and organization collectors, this method does not catch
     * SecurityException. It propagates to loadContacts, whose outer catch then skips the remaining
     * collectors and the cache update.
     */
    public static void collectEmails(ContentResolver resolver, HashMap contactsById) {
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{"contact_id", "data1"}, null, null, null);
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }

            return;
        }

        try {
            int contactIdColumn = cursor.getColumnIndex("contact_id");
            int addressColumn = cursor.getColumnIndex("data1");
            while (cursor.moveToNext()) {
                MediaBucket contact = (MediaBucket) contactsById.get(readLong(cursor, contactIdColumn));
                if (contact == null) {
                    continue;
                }

                String address = readString(cursor, addressColumn);
                String email;
                if (address == null) {
                    email = "";
                } else {
                    email = address.trim().toLowerCase(Locale.ROOT);
                }
                if (!email.isEmpty()) {
                    contact.emails.add(email);
                }
            }
        } catch (Throwable error) {
            try {
                cursor.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }

            throw error;
        }
        cursor.close();
    }

    /**
     * Stores each normalized number twice: in full in phones, which drives exact duplicate
     * detection, and as its last 11 characters in phoneSuffixes, which drives similar-number
     * detection. Like collectEmails, it lets SecurityException propagate to loadContacts.
     */
    public static void collectPhones(ContentResolver resolver, HashMap contactsById) {
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{"contact_id", "data1"}, null, null, null);
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }

            return;
        }

        try {
            int contactIdColumn = cursor.getColumnIndex("contact_id");
            int numberColumn = cursor.getColumnIndex("data1");
            while (cursor.moveToNext()) {
                MediaBucket contact = (MediaBucket) contactsById.get(readLong(cursor, contactIdColumn));
                if (contact == null) {
                    continue;
                }

                String phone = ContactText.digitsOnly(readString(cursor, numberColumn));
                if (phone.isEmpty()) {
                    continue;
                }

                contact.phones.add(phone);
                HashSet suffixes = contact.phoneSuffixes;
                // Only the last 11 digits are compared for similar numbers.
                if (phone.length() > 11) {
                    // For example, "123456789012345" (15 digits) keeps "56789012345". Numbers of
                    // 11 characters or fewer are stored unchanged, so the suffix then equals the
                    // full number.
                    phone = phone.substring(phone.length() - 11);
                }

                suffixes.add(phone);
            }
        } catch (Throwable error) {
            try {
                cursor.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }

            throw error;
        }
        cursor.close();
    }

    /**
     * Returns 0 for a missing column (getColumnIndex gave -1), for SQL NULL, and for any negative
     * value through Math.max. Callers treat 0 as no id.
     */
    public static long readLong(Cursor cursor, int column) {
        if (column >= 0 && !cursor.isNull(column)) {
            return Math.max(cursor.getLong(column), 0L);
        }
        return 0L;
    }

    /**
     * Gives the same results as readLong: 0 for a missing column, NULL or a negative value.
     */
    public static long readLongOrZero(Cursor cursor, int column) {
        return column < 0 || cursor.isNull(column) ? 0L : Math.max(cursor.getLong(column), 0L);
    }

    /**
     * Returns "" rather than null when the column is missing or NULL, so callers can call trim or
     * isEmpty directly.
     */
    public static String readString(Cursor cursor, int column) {
        if (column >= 0) {
            if (!cursor.isNull(column)) {
                return cursor.getString(column);
            }
        }

        return "";
    }

    /**
     * Same contract as readString: "" for a missing column or NULL.
     */
    public static String readStringOrEmpty(Cursor cursor, int column) {
        if (column >= 0) {
            if (!cursor.isNull(column)) {
                return cursor.getString(column);
            }
        }

        return "";
    }

    /**
     * Copies the set into a new list and orders it with ScanComparator(7). The set itself is not
     * reordered or changed.
     */
    public static ArrayList sortedList(Set values) {
        ArrayList list = new ArrayList<>(values);
        list.sort(new ScanComparator(7));
        return list;
    }

    /**
     * Builds an inverted index from a key to the ids that share it. Null and empty keys are
     * ignored, so contacts without that kind of value are never grouped together by it, and adding
     * the same id twice under one key leaves the set at one entry.
     */
    public static void addToSetMap(long id, String key, HashMap map) {
        if (key != null && !key.isEmpty()) {
            Set ids = (Set) map.get(key);
            if (ids == null) {
                ids = new HashSet<>();
                map.put(key, ids);
            }

            ids.add(id);
        }
    }

    /**
     * Groups screenshots by the calendar month of takenAt in the default time zone. Field 1 is
     * YEAR and field 2 is the zero-based MONTH, hence the + 1. A March timestamp gives a key
     * ending in "-03" but a label with "3月", because only the key is zero-padded. A takenAt of 0
     * or less goes to the shared "screenshots-unknown" group.
     */
    public static void addScreenshotGroup(ScanOptions options, long takenAt, long size, Uri uri) {
        HashMap months = options.screenshotMonthGroups;
        String key;
        String label;
        if (takenAt > 0L) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(takenAt);
            int year = calendar.get(1);
            int month = calendar.get(2) + 1;
            key = String.format(Locale.ROOT, "screenshots-%04d-%02d", year, month);
            label = year + "年" + month + "月";
        } else {
            key = "screenshots-unknown";
            label = "未知月份";
        }
        MonthGroup group = (MonthGroup) months.get(key);
        if (group == null) {
            group = new MonthGroup(key, label);
            months.put(key, group);
        }

        // The count and size grow even when uri is null, while the asset id is added only for a
        // non-null uri. A group's count can therefore exceed the size of its assetIds.
        group.count++;
        group.sizeBytes += size;
        if (uri != null) {
            group.assetIds.add(uri.toString());
        }
    }

    /** Groups videos of one day whose durations differ by at most 2.5 s and whose sizes are close. */
    public static void groupBurstShots(ScanOptions options, ArrayList segments) {
        // Sorts the caller's list in place with ScanComparator(9) before grouping. Matching is
        // greedy against each group's first segment only, so this order decides which groups form.
        segments.sort(new ScanComparator(9));
        ArrayList groups = new ArrayList<>();
        for (Object item : segments) {
            MediaSegment segment = (MediaSegment) item;
            SegmentAccumulator match = null;
            for (Object candidateItem : groups) {
                SegmentAccumulator candidate = (SegmentAccumulator) candidateItem;
                MediaSegment first = candidate.first;
                if (first == null) {
                    continue;
                }

                long modified = segment.endMillis;
                long size = segment.sizeBytes;
                long firstModified = first.endMillis;
                long firstSize = first.sizeBytes;
                if (modified > 0L && firstModified > 0L) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(modified);
                    Calendar firstCalendar = Calendar.getInstance();
                    firstCalendar.setTimeInMillis(firstModified);
                    // Calendar field 1 is YEAR and field 6 is DAY_OF_YEAR, both taken from
                    // endMillis (date taken) in the default time zone; the 2.5 s window uses startMillis
                    // (duration). A segment with a non-positive date taken never matches and starts
                    // its own group.
                    if (calendar.get(1) == firstCalendar.get(1) && calendar.get(6) == firstCalendar.get(6)
                            && Math.abs(segment.startMillis - first.startMillis) <= 2500L) {
                        long max = Math.max(size, firstSize);
                        long min = Math.min(size, firstSize);
                        // The relative size gap is taken against the larger size. For 10 MB
                        // against 7 MB the gap is 3 / 10 = 0.3, which matches; 10 MB against 6 MB
                        // gives 0.4, which does not. Two zero sizes give max = 0 and never match.
                        if (max > 0L && (double) (max - min) / max <= 0.35) {
                            match = candidate;
                            break;
                        }
                    }
                }
            }

            if (match == null) {
                match = new SegmentAccumulator();
                groups.add(match);
            }

            // The segment that opens a group becomes its first, and every later candidate is
            // compared only with it. Two members may therefore differ from each other by more than
            // the limits.
            if (match.first == null) {
                match.first = segment;
            }

            match.entries.add(segment);
        }

        // Groups of one are dropped, and a group of n adds n − 1 to similarVideoCount.
        for (Object item : groups) {
            SegmentAccumulator group = (SegmentAccumulator) item;
            if (group.entries.size() < 2) {
                continue;
            }

            // For example, a group of three adds 2 to similarVideoCount, and the group itself is
            // added to similarVideoGroups.
            options.similarVideoCount = group.entries.size() - 1 + options.similarVideoCount;
            options.similarVideoBytes = group.totalDurationAfterFirst() + options.similarVideoBytes;
            options.similarVideoGroups.add(group);
        }
    }

    /**
     * Each byte is masked to 0–255 before formatting. Without the mask a byte of -1 would be
     * formatted as "ffffffff" instead of "ff". A 32-byte SHA-256 digest gives 64 lowercase hex
     * characters.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        int length = bytes.length;
        for (int index = 0; index < length; index++) {
            builder.append(String.format("%02x", Integer.valueOf(bytes[index] & 0xFF)));
        }

        return builder.toString();
    }

    /**
     * Buckets files by exact byte size so that only equal-size files are later hashed against each
     * other. A size of 0 or less never enters a bucket, so such files are never hashed or
     * reported.
     */
    public static void addToListMap(HashMap map, long size, Uri uri, String name, String mimeType) {
        if (size <= 0L) {
            return;
        }

        List items = (List) map.get(size);
        if (items == null) {
            items = new ArrayList<>();
            map.put(size, items);
        }

        items.add(new MediaItem(uri, size, name, mimeType));
    }

    /**
     * Picks the first value under ScanComparator(7) from the first non-empty set, in the priority
     * phones, e-mails, addresses, extras. Notes are never used. A contact with all four sets empty
     * gets the no-info marker, which buildContactGroup leaves out of the subtitle.
     */
    public static String pickDisplayKey(MediaBucket contact) {
        HashSet phones = contact.phones;
        HashSet extras = contact.extras;
        HashSet addresses = contact.addresses;
        HashSet emails = contact.emails;
        if (!phones.isEmpty()) {
            ArrayList list = new ArrayList<>(phones);
            list.sort(new ScanComparator(7));
            return (String) list.get(0);
        }
        if (!emails.isEmpty()) {
            ArrayList list = new ArrayList<>(emails);
            list.sort(new ScanComparator(7));
            return (String) list.get(0);
        }
        if (!addresses.isEmpty()) {
            ArrayList list = new ArrayList<>(addresses);
            list.sort(new ScanComparator(7));
            return (String) list.get(0);
        }
        if (!extras.isEmpty()) {
            ArrayList list = new ArrayList<>(extras);
            list.sort(new ScanComparator(7));
            return (String) list.get(0);
        }

        return "__ixvarix_contact_no_valid_info__";
    }

    /**
     * One point each for a non-empty name and for a photo, plus one per phone, e-mail, address,
     * note and extra. A named contact with a photo, two phones and one e-mail scores 1 + 1 + 2 + 1
     * = 5.
     */
    public static int countFields(MediaBucket contact) {
        int count = (!contact.name.isEmpty() ? 1 : 0) + (contact.hasPhoto ? 1 : 0);
        return count + contact.phones.size() + contact.emails.size() + contact.addresses.size()
                + contact.notes.size() + contact.extras.size();
    }

    /**
     * Returns a marker string for an empty name, so titles and entries never hold an empty name.
     */
    public static String displayNameOrDefault(MediaBucket contact) {
        return contact.name.isEmpty() ? "__ixvarix_contact_unnamed__" : contact.name;
    }

    /** Two-dimensional DCT-II of a 32x32 matrix. */
    public static double[][] dct2d(double[][] input) {
        // Computes every output coefficient directly from all inputs, which takes 32 × 32 × 32 ×
        // 32 = 1,048,576 inner steps per image. The input must be at least 32 × 32, or the
        // indexing throws.
        double[][] output = new double[32][32];
        for (int row = 0; row < 32; row++) {
            for (int column = 0; column < 32; column++) {
                double sum = 0.0;
                for (int x = 0; x < 32; x++) {
                    for (int y = 0; y < 32; y++) {
                        double value = input[x][y];
                        // π / 64 is π / (2N) for N = 32, the DCT-II angle step. The row term uses
                        // x against row and the column term uses y against column.
                        double columnTerm = Math.cos((y * 2 + 1) * column * 3.141592653589793 / 64.0) * value;
                        sum += Math.cos((x * 2 + 1) * row * 3.141592653589793 / 64.0) * columnTerm;
                    }
                }

                double rowScale = 1.0;
                double columnScale = column == 0 ? 1.0 / Math.sqrt(2.0) : 1.0;
                if (row == 0) {
                    rowScale = 1.0 / Math.sqrt(2.0);
                }

                // The 1/√2 factors scale only row 0 and column 0. The 0.25 factor scales every
                // coefficient equally, so it does not change which coefficients lie above the
                // median in groupSimilarImages.
                output[row][column] = columnScale * 0.25 * rowScale * sum;
            }
        }

        return output;
    }

    /**
     * Integer division drops partial seconds, and negative input is clamped to 0. For example,
     * 3,725,000 ms is 3,725 s, which gives "1:02:05"; 65,000 ms gives "01:05"; 1,999 ms gives
     * "00:01"; -5 gives "00:00". Hours are not padded and have no upper limit.
     */
    public static String formatDuration(long millis) {
        long totalSeconds = Math.max(millis / 1000L, 0L);
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds));
        }

        return String.format(Locale.ROOT, "%02d:%02d", Long.valueOf(minutes), Long.valueOf(seconds));
    }

    /**
     * Converts the top-left 32 × 32 pixels to luma with the BT.601 weights 0.299, 0.587 and 0.114,
     * ignoring alpha, so every value lies in 0–255. The matrix is indexed [row][column] while
     * getPixel takes (x, y), which is why column is passed first. The bitmap must be at least 32 ×
     * 32.
     */
    public static double[][] toGrayMatrix(Bitmap bitmap) {
        double[][] matrix = new double[32][32];
        for (int row = 0; row < 32; row++) {
            for (int column = 0; column < 32; column++) {
                int pixel = bitmap.getPixel(column, row);
                double[] line = matrix[row];
                double red = Color.red(pixel) * 0.299;
                double redGreen = Color.green(pixel) * 0.587 + red;
                line[column] = Color.blue(pixel) * 0.114 + redGreen;
            }
        }

        return matrix;
    }

    /**
     * Returns the union of every id set holding more than one id. For phone "123" → {1, 2} and
     * "456" → {3}, the result is {1, 2}.
     */
    public static HashSet collectDuplicates(HashMap map) {
        HashSet duplicates = new HashSet<>();
        for (Set ids : (Collection<Set>) map.values()) {
            if (ids.size() > 1) {
                duplicates.addAll(ids);
            }
        }

        return duplicates;
    }

    /**
     * Kind-7 role. The lock guards only the WeakHashMap of the last info per activity, and info
     * equal to the stored one returns before any listener runs. Listeners are notified after the
     * lock is released, iterating a CopyOnWriteArrayList snapshot, so a listener that registers or
     * calls back here does not deadlock or throw ConcurrentModificationException. The weak keys
     * let finished activities be collected.
     */
    public void publishLayoutInfo(Activity activity, n0.j_2 layoutInfo) {
        WeakHashMap lastLayouts = (WeakHashMap) secondHolder;
        Intrinsics.checkNotNullParameter(activity, "activity");
        ReentrantLock lock = (ReentrantLock) firstHolder;
        lock.lock();
        try {
            if (layoutInfo.equals((n0.j_2) lastLayouts.get(activity))) {
                return;
            }
            lastLayouts.put(activity, layoutInfo);
        } finally {
            lock.unlock();
        }
        for (q0.l_2 listener : (CopyOnWriteArrayList<q0.l_2>) ((q0.m_2) ((Q2.n) thirdHolder).v).b) {
            if (!listener.a.equals(activity)) {
                continue;
            }
            // Sets the entry's c field before calling b.accept, for each entry whose a equals the
            // activity.
            listener.c = layoutInfo;
            listener.b.accept(layoutInfo);
        }
    }

    /**
     * Kind-14 role. Runs a single query with one "?" per contact id plus the note mimetype, and
     * skips the query entirely when the map is empty. Notes are first collected into a list and
     * then added to the matching contacts. Blank notes are dropped at both steps, and a
     * SecurityException leaves every contact without notes.
     */
    public void collectNotes(HashMap contactsById) {
        ArrayList contactIds = new ArrayList<>(contactsById.keySet());
        ArrayList notes = new ArrayList<>();
        if (!contactIds.isEmpty()) {
            try {
                Cursor cursor = ((ContentResolver) thirdHolder).query(ContactsContract.Data.CONTENT_URI,
                        new String[]{"_id", "contact_id", "data1"},
                        "contact_id IN (" + ContactText.placeholders(contactIds.size()) + ") AND mimetype=?",
                        ContactText.idArgsWithMimeType("vnd.android.cursor.item/note", contactIds), null);
                if (cursor == null) {
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    try {
                        int idColumn = cursor.getColumnIndex("_id");
                        int contactIdColumn = cursor.getColumnIndex("contact_id");
                        int textColumn = cursor.getColumnIndex("data1");
                        while (cursor.moveToNext()) {
                            String text = readString(cursor, textColumn).trim();
                            if (text.isEmpty()) {
                                continue;
                            }
                            notes.add(new ContactNote(readLong(cursor, idColumn), readLong(cursor, contactIdColumn), text));
                        }
                    } catch (Throwable error) {
                        try {
                            cursor.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                    cursor.close();
                }
            } catch (SecurityException ignored) {
            }
        }
        for (Object item : notes) {
            ContactNote note = (ContactNote) item;
            MediaBucket contact = (MediaBucket) contactsById.get(note.contactId);
            if (contact == null) {
                continue;
            }
            String text = note.text.trim();
            if (!text.isEmpty()) {
                contact.notes.add(text);
            }
        }
    }

    /**
     * Releases the kind-4 TypedArray. The attribute getters must not be called afterwards.
     */
    public void recycle() {
        ((TypedArray) firstHolder).recycle();
    }

    /**
     * Kind-14 role, and it must run before findDuplicates on the same thread, because the results
     * live in that thread's ThreadLocal. The cache is reset to an empty list first, so any failure
     * leaves an empty list rather than a previous scan. The collectors run in a fixed order, and
     * contactCount and the cache are set only after all of them succeed.
     */
    public void loadContacts(ScanOptions options) {
        ContentResolver resolver = (ContentResolver) thirdHolder;
        ThreadLocal contactsCache = (EmptyListThreadLocal) secondHolder;
        contactsCache.set(Collections.EMPTY_LIST);
        HashMap contactsById = new HashMap<>();
        try {
            Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{"_id", "display_name", "photo_id", "photo_thumb_uri"}, null, null, null);
            try {
                // A null cursor skips the contact rows but still runs the collectors over the
                // empty map. contactCount becomes 0 and an empty list is cached.
                if (cursor != null) {
                    int idColumn = cursor.getColumnIndex("_id");
                    int nameColumn = cursor.getColumnIndex("display_name");
                    int photoIdColumn = cursor.getColumnIndex("photo_id");
                    int thumbColumn = cursor.getColumnIndex("photo_thumb_uri");
                    while (cursor.moveToNext()) {
                        long id = readLong(cursor, idColumn);
                        if (id <= 0L) {
                            continue;
                        }
                        String name = readString(cursor, nameColumn);
                        String thumbUri = readString(cursor, thumbColumn);
                        // Writes a new avatar file for every contact that has a thumbnail uri,
                        // even one saved before, because the file name includes the current time.
                        String avatarPath = saveContactAvatar(thumbUri);
                        // A contact counts as having a photo if any one of three signals is
                        // present: a positive photo id, a thumbnail uri, or a successfully saved
                        // avatar.
                        boolean hasPhoto = readLong(cursor, photoIdColumn) > 0L || !thumbUri.isEmpty() || !avatarPath.isEmpty();
                        String normalizedName;
                        if (name == null) {
                            normalizedName = "";
                        } else {
                            // Keep only lower-cased letters and digits for name comparison.
                            StringBuilder builder = new StringBuilder();
                            int codePoint;
                            // Steps by code point so that characters outside the Basic
                            // Multilingual Plane are tested and lower-cased whole. For example,
                            // "Ann-Marie 2" becomes "annmarie2". Names that differ only in case,
                            // spaces or punctuation therefore match in nameMap.
                            for (int index = 0; index < name.length(); index = Character.charCount(codePoint) + index) {
                                codePoint = name.codePointAt(index);
                                if (Character.isLetterOrDigit(codePoint)) {
                                    builder.appendCodePoint(Character.toLowerCase(codePoint));
                                }
                            }
                            normalizedName = builder.toString();
                        }
                        contactsById.put(id, new MediaBucket(id, name, normalizedName, hasPhoto, avatarPath));
                    }
                }
                collectPhones(resolver, contactsById);
                collectEmails(resolver, contactsById);
                collectPostalAddresses(resolver, contactsById);
                collectOrganizationsAndEvents(resolver, contactsById);
                collectNotes(contactsById);
                options.contactCount = contactsById.size();
                contactsCache.set(new ArrayList<>(contactsById.values()));
            } catch (Throwable error) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Kind-11 role. A value is posted to the main-thread Handler only when it differs by reference
     * from the current one, so repeated calls with the same state post nothing. The field is
     * updated before the post.
     */
    public void setState(q2.e_2 state) {
        if ((q2.e_2) firstHolder != state) {
            firstHolder = state;
            ((Handler) secondHolder).post(new A2.i_2(this, 26, state));
        }
    }

    /**
     * Rejects null immediately, so build cannot report backendName as missing once this has
     * succeeded.
     */
    public void setBackendName(String backendName) {
        if (backendName == null) {
            throw new NullPointerException("Null backendName");
        }
        thirdHolder = backendName;
    }

    /**
     * Looks up each id, drops ids with no contact, and orders the result with ScanComparator(this,
     * 8). Because the input is a HashSet, the comparator alone fixes the order.
     */
    public ArrayList toContactList(HashSet ids, HashMap contactsById) {
        ArrayList contacts = new ArrayList<>();
        for (Long id : (HashSet<Long>) ids) {
            MediaBucket contact = (MediaBucket) contactsById.get(id);
            if (contact != null) {
                contacts.add(contact);
            }
        }
        contacts.sort(new ScanComparator(this, 8));
        return contacts;
    }

    /**
     * Counts 200, 204 and 304 without an error as success. Any other status is BACKOFF when its
     * decimal text appears in the comma-separated list from F_2.u.a(null), and FAILURE otherwise.
     * For example, if that list were "429,503", status 503 would give BACKOFF and 500 would give
     * FAILURE. A non-null error fails even with status 200.
     */
    @Override
    public void a(int status, Throwable error, byte[] response) {
        V0_2 service = (V0_2) thirdHolder;
        service.m();
        F1_2 upload = (F1_2) secondHolder;
        b1_2 result;
        if ((status == 200 || status == 204 || status == 304) && error == null) {
            W_2 logger = ((s0) service.u).z;
            s0.l(logger);
            logger.H.b(upload.u, "[sgtm] Upload succeeded for row_id");
            result = b1_2.SUCCESS;
        } else {
            W_2 logger = ((s0) service.u).z;
            s0.l(logger);
            logger.C.d("[sgtm] Upload failed for row_id. response, exception", upload.u, status, error);
            if (Arrays.asList(((String) F_2.u.a(null)).split(",")).contains(String.valueOf(status))) {
                result = b1_2.BACKOFF;
            } else {
                result = b1_2.FAILURE;
            }
        }

        AtomicReference resultReference = (AtomicReference) firstHolder;
        q1_2 storage = ((s0) service.u).o();
        long rowId = upload.u;
        d_2 statusUpdate = new d_2(rowId, result.u, upload.z);
        storage.m();
        storage.n();
        W1_2 target = storage.C(true);
        storage.A(new A2.q_2(11, storage, target, statusUpdate, false));
        W_2 logger = ((s0) service.u).z;
        s0.l(logger);
        logger.H.c(rowId, result, "[sgtm] Updated status for row_id");
        // Publishes the result only after the status update is handed to storage. notifyAll on the
        // same monitor wakes any thread waiting on this AtomicReference.
        synchronized (resultReference) {
            resultReference.set(result);
            resultReference.notifyAll();
        }
    }

    /**
     * Kind-14 role that reads the list cached by loadContacts on this thread. Shared exact phones
     * or e-mails make contacts duplicates. Shared normalized names or 11-digit suffixes make them
     * similar, minus duplicates. A shared name where one member has only phones and another only
     * e-mails makes them complementary. Missing name, phone or e-mail makes a contact incomplete.
     * For example, "Bob" with only a phone and "bob" with only an e-mail are both similar and
     * complementary.
     */
    public void findDuplicates(ScanOptions options) {
        List contacts = (List) ((EmptyListThreadLocal) secondHolder).get();
        HashMap phoneMap = new HashMap<>();
        HashMap phoneSuffixMap = new HashMap<>();
        HashMap emailMap = new HashMap<>();
        HashMap nameMap = new HashMap<>();
        HashMap contactsById = new HashMap<>();
        for (MediaBucket contact : (List<MediaBucket>) contacts) {
            long id = contact.id;
            String normalizedName = contact.normalizedName;
            contactsById.put(id, contact);
            for (String phone : (HashSet<String>) contact.phones) {
                addToSetMap(id, phone, phoneMap);
            }
            for (String suffix : (HashSet<String>) contact.phoneSuffixes) {
                addToSetMap(id, suffix, phoneSuffixMap);
            }
            for (String email : (HashSet<String>) contact.emails) {
                addToSetMap(id, email, emailMap);
            }
            if (!normalizedName.isEmpty()) {
                addToSetMap(id, normalizedName, nameMap);
            }
        }

        // A contact sharing any full phone or any e-mail with another contact is a duplicate.
        // Sharing both counts once, because the ids go into a set.
        HashSet duplicateIds = collectDuplicates(phoneMap);
        duplicateIds.addAll(collectDuplicates(emailMap));
        HashSet similarIds = collectDuplicates(nameMap);
        similarIds.addAll(collectDuplicates(phoneSuffixMap));
        // Removing duplicates keeps each contact in at most one of the duplicate and similar
        // counts. Two numbers such as "0012345678901" and "12345678901" differ in phoneMap but
        // share their suffix, so their contacts are similar.
        similarIds.removeAll(duplicateIds);
        // Same name where one contact has only a phone and another only an e-mail.
        HashSet complementaryIds = new HashSet<>();
        // This pass tests every name group of two or more, including members that are duplicates.
        // The group-building pass further down first removes duplicates and tests again. A contact
        // can therefore be counted here without appearing in a complementary group, for example
        // when its email-only partner is itself a duplicate.
        for (Set ids : (Collection<Set>) nameMap.values()) {
            if (ids.size() < 2) {
                continue;
            }

            boolean hasPhoneOnly = false;
            boolean hasEmailOnly = false;
            for (Long id : (Set<Long>) ids) {
                MediaBucket contact = (MediaBucket) contactsById.get(id);
                if (contact == null) {
                    continue;
                }

                HashSet emails = contact.emails;
                HashSet phones = contact.phones;
                hasPhoneOnly = hasPhoneOnly || (!phones.isEmpty() && emails.isEmpty());
                hasEmailOnly = hasEmailOnly || (phones.isEmpty() && !emails.isEmpty());
            }
            if (hasPhoneOnly && hasEmailOnly) {
                complementaryIds.addAll(ids);
            }
        }

        // Every member of a shared name is also similar, so only duplicates are left out here.
        complementaryIds.removeAll(duplicateIds);
        // A contact is incomplete unless it has a non-empty normalized name, at least one phone
        // and at least one e-mail. For example, a named contact with a phone but no e-mail is
        // incomplete. Incomplete contacts may also be duplicates or similar.
        HashSet incompleteIds = new HashSet<>();
        for (MediaBucket contact : (List<MediaBucket>) contacts) {
            if (!contact.normalizedName.isEmpty() && !contact.phones.isEmpty() && !contact.emails.isEmpty()) {
                continue;
            }
            incompleteIds.add(contact.id);
        }

        // This is a union, so a contact in several categories adds only one to
        // contactIssueCount. For example, a duplicate that is also incomplete counts once here,
        // yet once in each category count.
        HashSet problemIds = new HashSet<>(duplicateIds);
        problemIds.addAll(similarIds);
        problemIds.addAll(complementaryIds);
        problemIds.addAll(incompleteIds);
        options.duplicateContactCount = duplicateIds.size();
        options.similarContactCount = similarIds.size();
        options.complementaryContactCount = complementaryIds.size();
        options.incompleteContactCount = incompleteIds.size();
        ArrayList duplicateMaps = new ArrayList<>();
        duplicateMaps.add(phoneMap);
        duplicateMaps.add(emailMap);
        ArrayList duplicateReasons = new ArrayList<>();
        duplicateReasons.add("duplicatePhone");
        duplicateReasons.add("duplicateEmail");
        ArrayList similarMaps = new ArrayList<>();
        similarMaps.add(nameMap);
        similarMaps.add(phoneSuffixMap);
        ArrayList similarReasons = new ArrayList<>();
        similarReasons.add("similarName");
        similarReasons.add("similarPhone");
        // Nothing is excluded here. The same member set found under both a phone and an e-mail
        // yields a single group, and its reason is "duplicatePhone" because phoneMap is processed
        // first.
        options.duplicateContactGroups = buildGroups(duplicateMaps, duplicateReasons, contactsById, new HashSet<>(), "duplicate-contact");
        // Duplicates are excluded, so a name group of three in which one member is a duplicate
        // becomes a similar group of the other two.
        options.similarContactGroups = buildGroups(similarMaps, similarReasons, contactsById, duplicateIds, "similar-contact");
        ArrayList complementaryGroups = new ArrayList<>();
        for (Set ids : (Collection<Set>) nameMap.values()) {
            HashSet remaining = new HashSet<>(ids);
            remaining.removeAll(duplicateIds);
            if (remaining.size() < 2) {
                continue;
            }

            ArrayList members = toContactList(remaining, contactsById);
            boolean hasPhoneOnly = false;
            boolean hasEmailOnly = false;
            for (Object item : members) {
                MediaBucket contact = (MediaBucket) item;
                hasPhoneOnly = hasPhoneOnly || (!contact.phones.isEmpty() && contact.emails.isEmpty());
                hasEmailOnly = hasEmailOnly || (contact.phones.isEmpty() && !contact.emails.isEmpty());
            }

            if (hasPhoneOnly && hasEmailOnly) {
                // Ids are numbered from 1 in the order groups are added. That order follows
                // HashMap iteration, so the numbering can change between runs.
                String groupId = "complementary-contact-" + (complementaryGroups.size() + 1);
                complementaryGroups.size();
                complementaryGroups.add(buildContactGroup(groupId, members, "complementary"));
            }
        }

        options.complementaryContactGroups = complementaryGroups;
        ArrayList incompleteContacts = toContactList(incompleteIds, contactsById);
        // Re-sorts the list that toContactList already ordered with comparator 8. List.sort is
        // stable, so contacts equal under comparator 6 keep their comparator-8 order.
        incompleteContacts.sort(new ScanComparator(this, 6));
        ArrayList incompleteGroups = new ArrayList<>();
        // Each incomplete contact gets its own one-member group, numbered in the sorted order.
        for (Object item : incompleteContacts) {
            MediaBucket contact = (MediaBucket) item;
            String groupId = "incomplete-contact-" + (incompleteGroups.size() + 1);
            displayNameOrDefault(contact);
            ArrayList single = new ArrayList<>();
            single.add(contact);
            incompleteGroups.add(buildContactGroup(groupId, single, "incomplete"));
        }

        options.incompleteContactGroups = incompleteGroups;
        // The issue count is the size of the union of the four categories, so it can be smaller
        // than their sum.
        options.contactIssueCount = problemIds.size();
    }

    /** Groups same-sized files by their SHA-256 digest. */
    public void hashImagesAndGroup(ScanOptions options, HashMap itemsBySize, boolean images) {
        // Kind-14 role. Only size buckets with two or more files are read, so a file with a unique
        // size is never opened. Within a bucket, files are grouped by SHA-256 digest. A file that
        // cannot be opened or read gets no digest and is left out of every group.
        for (List sameSize : (Collection<List>) itemsBySize.values()) {
            if (sameSize.size() < 2) {
                continue;
            }

            HashMap statsByDigest = new HashMap<>();
            for (MediaItem item : (List<MediaItem>) sameSize) {
                Uri uri = item.uri;
                String digestHex = null;
                try {
                    // A new MessageDigest is created per file, so no digest state carries over
                    // between files.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    InputStream stream = ((ContentResolver) thirdHolder).openInputStream(uri);
                    if (stream == null) {
                        if (stream != null) {
                            stream.close();
                        }
                    } else {
                        try {
                            // Reads in 64 KiB chunks, so memory use does not grow with file size.
                            byte[] buffer = new byte[65536];
                            while (true) {
                                int read = stream.read(buffer);
                                if (read == -1) {
                                    break;
                                }

                                digest.update(buffer, 0, read);
                            }
                        } catch (Throwable error) {
                            try {
                                stream.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }

                            throw error;
                        }

                        stream.close();
                        digestHex = toHex(digest.digest());
                    }
                } catch (IOException | NoSuchAlgorithmException | SecurityException ignored) {
                }

                if (digestHex == null) {
                    continue;
                }

                GroupStats stats = (GroupStats) statsByDigest.get(digestHex);
                if (stats == null) {
                    stats = new GroupStats();
                    statsByDigest.put(digestHex, stats);
                }

                stats.count++;
                long size = item.sizeBytes;
                stats.totalBytes = stats.totalBytes + size;
                // reclaimableBytes holds the largest member size, and the totals below report
                // total minus largest. For example, three identical 4 MB files add 2 to the count
                // and 12 − 4 = 8 MB to the bytes.
                stats.reclaimableBytes = Math.max(stats.reclaimableBytes, size);
                stats.items.add(item);
            }

            for (GroupStats stats : (Collection<GroupStats>) statsByDigest.values()) {
                int count = stats.count;
                if (count < 2) {
                    continue;
                }

                // The images flag only chooses which set of ScanOptions totals and groups receives
                // the result. The grouping itself is the same for images and videos.
                if (images) {
                    options.duplicatePhotoCount += count - 1;
                    options.duplicatePhotoBytes += Math.max(stats.totalBytes - stats.reclaimableBytes, 0L);
                    options.duplicatePhotoGroups.add(stats);
                } else {
                    options.duplicateVideoCount += count - 1;
                    options.duplicateVideoBytes += Math.max(stats.totalBytes - stats.reclaimableBytes, 0L);
                    options.duplicateVideoGroups.add(stats);
                }
            }
        }
    }

    /**
     * Assets are matched greedily in list order against each group's first hash. The result
     * therefore depends on order, and two members of one group may differ by more than 10 bits.
     * Groups of one are dropped. Totals exclude the largest member: three similar images of 1, 2
     * and 5 MB add 2 to similarPhotoCount and 3 MB to similarPhotoBytes.
     */
    public void groupSimilarImages(ScanOptions options, ArrayList assets) {
        // Kind-14 role. Each asset is decoded, hashed and matched before the next one is read, and
        // the finally block releases its bitmaps, so at most two bitmaps are held at a time.
        ArrayList groups = new ArrayList<>();
        for (Object item : assets) {
            PhotoAsset asset = (PhotoAsset) item;
            Uri uri = asset.uri;
            Bitmap bitmap = null;
            Bitmap scaled = null;
            Long hash;
            try {
                bitmap = decodeSampled(uri);
                if (bitmap == null) {
                    hash = null;
                } else {
                    // createScaledBitmap can return the source bitmap itself when no scaling is
                    // needed. The finally block recycles scaled only when it is a different
                    // object, so the same bitmap is never recycled twice.
                    scaled = Bitmap.createScaledBitmap(bitmap, 32, 32, true);
                    // Perceptual hash: compare the 8x8 low-frequency DCT coefficients (without DC) to their median.
                    double[][] coefficients = dct2d(toGrayMatrix(scaled));
                    // 63 is the 8 × 8 low-frequency block minus the DC term at [0][0].
                    double[] lowFrequencies = new double[63];
                    int position = 0;
                    for (int row = 0; row < 8; row++) {
                        for (int column = 0; column < 8; column++) {
                            if (column != 0 || row != 0) {
                                lowFrequencies[position] = coefficients[row][column];
                                position++;
                            }
                        }
                    }

                    // With 63 values the median is the 32nd smallest. The strict > sets at most 31
                    // bits, exactly 31 when all values differ.
                    double threshold = median(lowFrequencies);
                    long bits = 0L;
                    int bit = 0;
                    for (int row = 0; row < 8; row++) {
                        for (int column = 0; column < 8; column++) {
                            if (column != 0 || row != 0) {
                                if (coefficients[row][column] > threshold) {
                                    // Bits are assigned in row-major order, skipping [0][0]. Bit 0
                                    // is coefficient [0][1] and bit 62 is [7][7], and bit 63 is
                                    // always 0.
                                    bits |= 1L << bit;
                                }
                                bit++;
                            }
                        }
                    }

                    hash = bits;
                }
            } catch (IOException | SecurityException ignored) {
                // An unreadable or forbidden uri yields no hash, so the asset is skipped.
                // decodeSampled returning null has the same effect.
                hash = null;
            } finally {
                if (scaled != null && scaled != bitmap) {
                    scaled.recycle();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            if (hash == null) {
                continue;
            }

            SimilarGroup match = null;
            for (Object candidate : groups) {
                SimilarGroup group = (SimilarGroup) candidate;
                // The Hamming distance is compared with the group's first hash only. For example,
                // 0b1011 against 0b0010 differs in 2 bits and joins the group. Any distance up to
                // 10 of the 63 bits matches.
                if (Long.bitCount(hash ^ group.key) <= 10) {
                    match = group;
                    break;
                }
            }
            if (match == null) {
                match = new SimilarGroup(hash);
                groups.add(match);
            }

            match.count++;
            long size = asset.sizeBytes;
            match.totalBytes = match.totalBytes + size;
            match.reclaimableBytes = Math.max(match.reclaimableBytes, size);
            match.assets.add(asset);
        }

        for (Object item : groups) {
            SimilarGroup group = (SimilarGroup) item;
            int count = group.count;
            if (count < 2) {
                continue;
            }

            options.similarPhotoCount += count - 1;
            options.similarPhotoBytes += Math.max(group.totalBytes - group.reclaimableBytes, 0L);
            options.similarPhotoGroups.add(group);
        }
    }

    /**
     * Each kind takes its inputs from the holders' own get() on every call. Kinds 5 and the
     * default branch construct a new object each time. Kind 3 checks its three inputs for null
     * with the parameter names shown.
     */
    @Override
    public Object get() {
        switch (kind) {
            case 3: {
                Context appContext = (Context) ((e.a_2) thirdHolder).u;
                CoroutineContext dispatcher = (CoroutineContext) ((k2.c) firstHolder).get();
                i2.J_2 serializer = (i2.J_2) ((k2.c) secondHolder).get();
                Intrinsics.checkNotNullParameter(appContext, "appContext");
                Intrinsics.checkNotNullParameter(dispatcher, "blockingDispatcher");
                Intrinsics.checkNotNullParameter(serializer, "sessionDataSerializer");
                return i2.r_2.b(serializer, new g2.c(13, new J3.b_2(5, serializer)), CoroutineScopeKt.CoroutineScope(dispatcher),
                        new i2.q_2(appContext, 1));
            }
            case 5: {
                CoroutineContext dispatcher = (CoroutineContext) ((k2.c) thirdHolder).get();
                i2.k0_2 generator = (i2.k0_2) ((k2.c) firstHolder).get();
                J.i_2 provider = (J.i_2) ((k2.c) secondHolder).get();
                return new l2.s_2(dispatcher, generator, provider);
            }
            // Every kind other than 3 and 5 lands here, so the holders must then have the types
            // cast below.
            default: {
                Z1.d_2 firstClock = new Z1.d_2(7);
                Z1.d_2 secondClock = new Z1.d_2(6);
                D0.d_2 eventStore = (D0.d_2) ((D0.c) thirdHolder).get();
                E0.j_2 scheduler = (E0.j_2) ((N1.d_2) firstHolder).get();
                E0.k_2 initializer = (E0.k_2) ((B0.a_2) secondHolder).get();
                return new y0.p_2(firstClock, secondClock, eventStore, scheduler, initializer);
            }
        }
    }

    /**
     * Collects every missing required property before throwing, so both missing gives "Missing
     * required properties: backendName priority". firstHolder is passed through without a check
     * and may be null.
     */
    public y0.i_2 build() {
        String missing;
        if ((String) thirdHolder == null) {
            missing = " backendName";
        } else {
            missing = "";
        }
        if ((v0.c) secondHolder == null) {
            missing = missing.concat(" priority");
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:".concat(missing));
        }

        return new y0.i_2((String) thirdHolder, (byte[]) firstHolder, (v0.c) secondHolder);
    }

    /**
     * Kind 1 forwards the response unchanged to uploader.z with true and the stored app id and
     * list. Every other kind handles an upload-queue row. The finally block sets uploader.O to
     * false and calls uploader.O() on every path, including the early returns.
     */
    @Override
    public void k(String source, int status, Throwable error, byte[] response, Map headers) {
        Object errorObject = error;
        switch (kind) {
            case 1:
                ((N1_2) secondHolder).z(true, status, error, response, (String) thirdHolder, (ArrayList) firstHolder, headers);
                return;
            default: {
                long queueRowId = ((P1_2) firstHolder).a;
                N1_2 uploader = (N1_2) secondHolder;
                String appId = (String) thirdHolder;
                uploader.d().m();
                uploader.l0();
                try {
                    if (response == null) {
                        // A null response becomes an empty array, so the failure snippet below is
                        // "" rather than throwing.
                        response = new byte[0];
                    }

                    // Unlike the result callback a, 304 is not a success here.
                    if ((status == 200 || status == 204) && error == null) {
                        n store = uploader.w;
                        N1_2.T(store);
                        store.t(queueRowId);
                        uploader.c().H.c(appId, status, "Successfully uploaded batch from upload queue. appId, status");
                        a0_2 network = uploader.v;
                        N1_2.T(network);
                        // uploader.t(appId) runs only when both network.q() and
                        // pendingStore.s(appId) are true; otherwise uploader.N() runs.
                        if (network.q()) {
                            n pendingStore = uploader.w;
                            N1_2.T(pendingStore);
                            if (pendingStore.s(appId)) {
                                uploader.t(appId);
                                return;
                            }
                        }

                        uploader.N();
                        return;
                    }

                    String body = new String(response, StandardCharsets.UTF_8);
                    // The log shows at most the first 32 characters of the decoded body, and only
                    // when there is no error; otherwise it shows the error. A 100-character body
                    // logs characters 0–31.
                    String snippet = body.substring(0, Math.min(32, body.length()));
                    uploader.c().E.d("Network upload failed. Will retry later. appId, status, error", appId, status,
                            error == null ? snippet : errorObject);
                    n store = uploader.w;
                    N1_2.T(store);
                    store.y(queueRowId);
                    uploader.N();
                } finally {
                    uploader.O = false;
                    uploader.O();
                }
                return;
            }
        }
    }

    /**
     * Walks the key maps in list order, with reasons matched by index ("" when a reason is
     * missing). A set is used only if two or more ids remain after exclusions. The sorted id
     * list's text, such as "[3, 7]", is the signature, so the same member set found under another
     * key or map is skipped and the first reason wins. Group ids are prefix-1, prefix-2 and so on.
     */
    public ArrayList buildGroups(ArrayList keyMaps, ArrayList reasons, HashMap contactsById, HashSet excludedIds, String prefix) {
        HashSet seenKeys = new HashSet<>();
        ArrayList groups = new ArrayList<>();
        for (int index = 0; index < keyMaps.size(); index++) {
            Map keyMap = (Map) keyMaps.get(index);
            String reason = index < reasons.size() ? (String) reasons.get(index) : "";
            for (Set ids : (Collection<Set>) keyMap.values()) {
                HashSet remaining = new HashSet<>(ids);
                remaining.removeAll(excludedIds);
                if (remaining.size() < 2) {
                    continue;
                }

                ArrayList sortedIds = new ArrayList<>(remaining);
                sortedIds.sort(new ScanComparator(5));
                String signature = sortedIds.toString();
                if (seenKeys.contains(signature)) {
                    continue;
                }

                seenKeys.add(signature);
                String groupId = prefix + "-" + (groups.size() + 1);
                groups.size();
                groups.add(buildContactGroup(groupId, toContactList(remaining, contactsById), reason));
            }
        }

        return groups;
    }

    /**
     * Drops the sink stored by t, so nothing set before the cancel is kept here.
     */
    @Override
    public void onCancel() {
        thirdHolder = null;
    }

    /**
     * Kind-14 role. Returns "" for an empty uri and for any failure to open, decode, create the
     * directory or write. On success it writes a 96 × 96 JPEG at quality 82 under the cache
     * directory and returns its absolute path. The name holds the current time, so repeated calls
     * never overwrite an earlier file.
     */
    public String saveContactAvatar(String photoUri) {
        if (photoUri == null || photoUri.isEmpty()) {
            return "";
        }

        Bitmap decoded = null;
        Bitmap scaled = null;
        try {
            try (InputStream stream = ((ContentResolver) thirdHolder).openInputStream(Uri.parse(photoUri))) {
                if (stream == null) {
                    return "";
                }

                decoded = BitmapFactory.decodeStream(stream);
                if (decoded == null) {
                    return "";
                }

                scaled = Bitmap.createScaledBitmap(decoded, 96, 96, true);
                File directory = new File((File) firstHolder, "ixvarix-contact-avatars");
                if (!directory.exists() && !directory.mkdirs()) {
                    return "";
                }

                File file = new File(directory, "contact-avatar-" + System.currentTimeMillis() + "-"
                        + Math.abs(photoUri.hashCode()) + ".jpg");
                try (FileOutputStream output = new FileOutputStream(file)) {
                    scaled.compress(Bitmap.CompressFormat.JPEG, 82, output);
                }

                return file.getAbsolutePath();
            }
        } catch (RuntimeException | IOException ignored) {
            // The early returns inside the try still pass through finally, so the bitmaps are
            // recycled on every path. The input stream is already closed by then.
            return "";
        } finally {
            if (scaled != null && scaled != decoded) {
                scaled.recycle();
            }
            if (decoded != null) {
                decoded.recycle();
            }
        }
    }

    /**
     * Kind-14 role. Takes the sync frame closest to time 0 (option 2 is OPTION_CLOSEST_SYNC),
     * scales it to 180 × 180 and saves it as a JPEG at quality 76 under the cache directory.
     * Returns the path, or "" on any failure.
     */
    public String extractVideoThumbnail(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        Bitmap scaled = null;
        try {
            try (AssetFileDescriptor descriptor = ((ContentResolver) thirdHolder).openAssetFileDescriptor(uri, "r")) {
                if (descriptor == null) {
                    return "";
                }

                // A declared length of 0 or less, such as an unknown length, falls back to reading
                // the whole descriptor. The descriptor closes when the block ends, which
                // MediaMetadataRetriever allows once setDataSource has returned.
                long declaredLength = descriptor.getDeclaredLength();
                if (declaredLength > 0L) {
                    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), declaredLength);
                } else {
                    retriever.setDataSource(descriptor.getFileDescriptor());
                }
            }

            frame = retriever.getFrameAtTime(0L, 2);
            if (frame == null) {
                return "";
            }

            scaled = Bitmap.createScaledBitmap(frame, 180, 180, true);
            File directory = new File((File) firstHolder, "ixvarix-video-thumbnails");
            if (!directory.exists() && !directory.mkdirs()) {
                return "";
            }

            File file = new File(directory, "large-video-" + System.currentTimeMillis() + "-"
                    + Math.abs(uri.hashCode()) + ".jpg");
            try (FileOutputStream output = new FileOutputStream(file)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 76, output);
            }

            return file.getAbsolutePath();
        } catch (RuntimeException | IOException ignored) {
            return "";
        } finally {
            // release runs on every path. Its IOException is caught so that the bitmap cleanup
            // below still happens.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }

            if (scaled != null && scaled != frame) {
                scaled.recycle();
            }

            if (frame != null) {
                frame.recycle();
            }
        }
    }

    /**
     * Decodes in two passes, reading the uri twice: bounds only, then pixels with a power-of-two
     * sample size. The sample doubles while both sides stay at least 64, so the smaller side ends
     * between 32 and 63 for images larger than that. For example, 4000 × 3000 stops at 64, giving
     * about 62 × 46. Returns null when either stream is null or decoding fails.
     */
    public Bitmap decodeSampled(Uri uri) throws IOException {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        ContentResolver resolver = (ContentResolver) thirdHolder;
        InputStream stream = resolver.openInputStream(uri);
        if (stream == null) {
            if (stream != null) {
                stream.close();
                return null;
            }

            return null;
        }

        try {
            BitmapFactory.decodeStream(stream, null, boundsOptions);
        } catch (Throwable error) {
            try {
                stream.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }

            throw error;
        }

        stream.close();
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        int outHeight = boundsOptions.outHeight;
        int outWidth = boundsOptions.outWidth;
        int sampleSize = 1;
        while (outHeight / sampleSize >= 64) {
            if (outWidth / sampleSize < 64) {
                break;
            }

            sampleSize *= 2;
        }

        // A failed bounds decode leaves outHeight negative, so the loop never runs and the sample
        // size stays 1.
        decodeOptions.inSampleSize = Math.max(sampleSize, 1);
        InputStream sampledStream = resolver.openInputStream(uri);
        if (sampledStream != null) {
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(sampledStream, null, decodeOptions);
            } catch (Throwable error) {
                try {
                    sampledStream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }

                throw error;
            }

            sampledStream.close();
            return bitmap;
        }

        if (sampledStream != null) {
            sampledStream.close();
        }

        return null;
    }

    /**
     * Stores the sink in thirdHolder, where onCancel clears it.
     */
    @Override
    public void t(R2.g_2 sink) {
        thirdHolder = sink;
    }

    /**
     * Kind 6 prints the stored class name and every node value from firstHolder.w onward,
     * separated by ", ". The node created in the constructor is never printed itself. An int array
     * {1, 2} goes through deepToString as "[[1, 2]]" and is trimmed to "[1, 2]", giving for
     * example "Foo{1, [1, 2]}". Null values print as "null".
     */
    @Override
    public String toString() {
        switch (kind) {
            case 6: {
                StringBuilder builder = new StringBuilder(32);
                builder.append((String) thirdHolder);
                builder.append('{');
                R0.n node = (R0.n) ((R0.n) firstHolder).w;
                String separator = "";
                while (node != null) {
                    Object value = node.v;
                    builder.append(separator);
                    if (value != null && value.getClass().isArray()) {
                        String text = Arrays.deepToString(new Object[]{value});
                        builder.append(text, 1, text.length() - 1);
                    } else {
                        builder.append(value);
                    }
                    node = (R0.n) node.w;
                    separator = ", ";
                }
                return builder.append('}').toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * A non-zero resource id is resolved through the context's getColorStateList, which uses the
     * context's theme. A zero id, a missing value or a null result falls back to the TypedArray's
     * own getColorStateList.
     */
    public ColorStateList getColorList(int index) {
        TypedArray attributes = (TypedArray) firstHolder;
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                Context context = (Context) thirdHolder;
                ColorStateList colorStateList = context.getColorStateList(resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }

        return attributes.getColorStateList(index);
    }

    /**
     * A non-zero resource id is resolved through g.a_2.a with the stored context. Otherwise the
     * TypedArray's getDrawable is used.
     */
    public Drawable getDrawableRes(int index) {
        TypedArray attributes = (TypedArray) firstHolder;
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                return g.a_2.a((Context) thirdHolder, resourceId);
            }
        }

        return attributes.getDrawable(index);
    }

    /**
     * Returns null at once for resource id 0 or a restricted context. The TypedValue is created
     * lazily in secondHolder and reused by later calls. Once the value resolves, each path that
     * yields no typeface calls callback.b(). A found typeface is posted to the callback on the
     * main looper. Cache hits and file loads are returned directly, and XML families are returned
     * through v.c.a.
     */
    public Typeface getTypefaceRes(int index, int style, Q2.f_2 callback) {
        int resourceId = ((TypedArray) firstHolder).getResourceId(index, 0);
        Typeface typeface = null;
        if (resourceId != 0) {
            if ((TypedValue) secondHolder == null) {
                secondHolder = new TypedValue();
            }

            Context context = (Context) thirdHolder;
            TypedValue value = (TypedValue) secondHolder;
            if (!context.isRestricted()) {
                Resources resources = context.getResources();
                resources.getValue(resourceId, value, true);
                CharSequence string = value.string;
                if (string == null) {
                    // A resource whose value has no string cannot be a font path, so it throws
                    // NotFoundException naming the resource and its hex id.
                    throw new Resources.NotFoundException("Resource \"" + resources.getResourceName(resourceId) + "\" ("
                            + Integer.toHexString(resourceId) + ") is not a Font: " + value);
                }

                String path = string.toString();
                if (!path.startsWith("res/")) {
                    callback.b();
                } else {
                    int assetCookie = value.assetCookie;
                    o.i_2 cache = v.c.b;
                    // The cache key combines resources, id, path, asset cookie and style, so the
                    // same font requested with another style is loaded again.
                    Typeface cached = (Typeface) cache.b(v.c.b(resources, resourceId, path, assetCookie, style));
                    if (cached != null) {
                        new Handler(Looper.getMainLooper()).post(new A2.i_2(callback, 19, cached));
                        typeface = cached;
                    } else {
                        try {
                            if (path.toLowerCase().endsWith(".xml")) {
                                u.a_2 family = com.google.android.gms.internal.auth.m_2.x(resources.getXml(resourceId), resources);
                                if (family == null) {
                                    Log.e("ResourcesCompat", "Failed to find font-family tag");
                                    callback.b();
                                    return typeface;
                                }
                                return v.c.a(context, family, resources, resourceId, path, value.assetCookie, style, callback);
                            }

                            int fileAssetCookie = value.assetCookie;
                            Typeface loaded = v.c.a.w(context, resources, resourceId, path, style);
                            if (loaded != null) {
                                // Only a successful load is cached, so a failed path is retried on
                                // the next call.
                                cache.c(v.c.b(resources, resourceId, path, fileAssetCookie, style), loaded);
                            }
                            if (loaded != null) {
                                new Handler(Looper.getMainLooper()).post(new A2.i_2(callback, 19, loaded));
                            } else {
                                callback.b();
                            }
                            return loaded;
                        } catch (XmlPullParserException ex) {
                            Log.e("ResourcesCompat", "Failed to parse xml resource ".concat(path), ex);
                        } catch (IOException ex) {
                            Log.e("ResourcesCompat", "Failed to read xml resource ".concat(path), ex);
                        }
                        callback.b();
                    }
                }
                return typeface;
            }
        }

        return null;
    }

    /**
     * Role for the upload-queue callback k. The app id goes into thirdHolder, the request into
     * firstHolder and the uploader into secondHolder.
     */
    public ContactsMediaHelper(N1_2 uploader, String appId, Object request, int kind) {
        this.kind = kind;
        thirdHolder = appId;
        firstHolder = request;
        secondHolder = uploader;
    }

    /**
     * Generic role: the caller chooses the kind and what each holder holds, to match what get, k,
     * a or build cast them to.
     */
    public ContactsMediaHelper(Object third, Object first, Object second, int kind) {
        this.kind = kind;
        thirdHolder = third;
        firstHolder = first;
        secondHolder = second;
    }

    /**
     * Kind 11 starts in the STOP state with a main-thread Handler, so a first setState(STOP) posts
     * nothing.
     */
    public ContactsMediaHelper() {
        kind = 11;
        firstHolder = q2.e_2.STOP;
        secondHolder = new Handler(Looper.getMainLooper());
    }

    /**
     * Kind 14 used by the contact and media scanning methods. The EmptyListThreadLocal gives each
     * thread its own contact list, which is set by loadContacts and read by findDuplicates.
     */
    public ContactsMediaHelper(ContentResolver resolver, File cacheDir) {
        kind = 14;
        EmptyListSupplier supplier = new EmptyListSupplier();
        secondHolder = new EmptyListThreadLocal(supplier);
        thirdHolder = resolver;
        firstHolder = cacheDir;
    }

    /**
     * Kind 4 pairs a TypedArray with its Context for the attribute getters and recycle.
     */
    public ContactsMediaHelper(Context context, TypedArray attributes) {
        kind = 4;
        thirdHolder = context;
        firstHolder = attributes;
    }

    /**
     * Kind 8 copies the source builder's settings onto a platform Notification.Builder held in
     * thirdHolder, with extras collected in the Bundle in secondHolder. The template
     * notification's flag bits are mapped to ongoing (2), only-alert-once (8), auto-cancel (0x10)
     * and full-screen high priority (0x80). Each action's icon is converted by IconCompat type
     * before the action is added. SDK checks gate every call that needs a newer API level.
     */
    public ContactsMediaHelper(s.f_2 builder) {
        kind = 8;
        new ArrayList<>();
        secondHolder = new Bundle();
        firstHolder = builder;
        Context context = builder.a;
        ArrayList people = builder.p;
        ArrayList personList = builder.c;
        ArrayList invisibleActions = builder.d;
        if (Build.VERSION.SDK_INT >= 26) {
            thirdHolder = C.f_2.a(context, builder.m);
        } else {
            Context builderContext = builder.a;
            thirdHolder = new Notification.Builder(builderContext);
        }
        Notification notification = builder.o;
        ((Notification.Builder) thirdHolder).setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView)
                .setTicker(notification.tickerText, null).setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & 2) != 0).setOnlyAlertOnce((notification.flags & 8) != 0)
                .setAutoCancel((notification.flags & 0x10) != 0).setDefaults(notification.defaults)
                .setContentTitle(builder.e).setContentText(builder.f)
                .setContentInfo(null).setContentIntent(builder.g).setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & 0x80) != 0).setNumber(0).setProgress(0, 0, false);
        ((Notification.Builder) thirdHolder).setLargeIcon((Icon) null);
        ((Notification.Builder) thirdHolder).setSubText(null).setUsesChronometer(false).setPriority(builder.h);
        ArrayList actions = builder.b;
        for (Object item : actions) {
            s.e_2 action = (s.e_2) item;
            int sdkInt = Build.VERSION.SDK_INT;
            // An action with no icon but a non-zero resource id gets its IconCompat created here
            // and stored back on the action, so later conversions reuse it.
            if (action.b == null) {
                int iconResId = action.e;
                if (iconResId != 0) {
                    action.b = IconCompat.a(iconResId);
                }
            }
            IconCompat iconCompat = action.b;
            boolean allowGeneratedReplies = action.c;
            Bundle actionExtras = action.a;
            Icon icon;
            toIcon: {
                if (iconCompat != null) {
                    int type = iconCompat.a;
                    switch (type) {
                        case -1:
                            icon = (Icon) iconCompat.b;
                            break toIcon;
                        case 1:
                            icon = Icon.createWithBitmap((Bitmap) iconCompat.b);
                            break;
                        case 2: {
                            String resPackage;
                            if (type == -1) {
                                Object platformIcon = iconCompat.b;
                                if (sdkInt >= 28) {
                                    resPackage = C.d_2.e(platformIcon);
                                } else {
                                    try {
                                        resPackage = (String) platformIcon.getClass().getMethod("getResPackage", (Class<?>[]) null)
                                                .invoke(platformIcon, (Object[]) null);
                                    } catch (IllegalAccessException ex) {
                                        Log.e("IconCompat", "Unable to get icon package", ex);
                                        resPackage = null;
                                    } catch (InvocationTargetException ex) {
                                        Log.e("IconCompat", "Unable to get icon package", ex);
                                        resPackage = null;
                                    } catch (NoSuchMethodException ex) {
                                        Log.e("IconCompat", "Unable to get icon package", ex);
                                        resPackage = null;
                                    }
                                }
                            } else {
                                if (type != 2) {
                                    throw new IllegalStateException("called getResPackage() on " + iconCompat);
                                }
                                // The package comes from iconCompat.j when it is non-empty,
                                // otherwise from the text before the first ':' in the resource
                                // name. For example, "pkg:drawable/icon" gives "pkg".
                                String packageName = iconCompat.j;
                                resPackage = packageName != null && !TextUtils.isEmpty(packageName)
                                        ? iconCompat.j : ((String) iconCompat.b).split(":", -1)[0];
                            }
                            icon = Icon.createWithResource(resPackage, iconCompat.e);
                            break;
                        }
                        case 3:
                            icon = Icon.createWithData((byte[]) iconCompat.b, iconCompat.e, iconCompat.f);
                            break;
                        case 4:
                            icon = Icon.createWithContentUri((String) iconCompat.b);
                            break;
                        case 5: {
                            if (sdkInt >= 26) {
                                icon = C.f_2.b((Bitmap) iconCompat.b);
                                break;
                            }
                            // Before API 26 an adaptive bitmap is drawn as a circle.
                            Bitmap source = (Bitmap) iconCompat.b;
                            // The crop side is two thirds of the shorter side, and the circle
                            // radius is 0.9166667 of half that side. A 108 × 108 bitmap gives side
                            // 72, centre 36 and radius 33. The matrix shifts the source so that
                            // its centre lands on the crop. Paint flag 3 enables anti-aliasing and
                            // bitmap filtering.
                            int side = (int) (Math.min(source.getWidth(), source.getHeight()) * 0.6666667F);
                            Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            Paint paint = new Paint(3);
                            float center = side * 0.5F;
                            paint.setColor(-16777216);
                            Shader.TileMode mode = Shader.TileMode.CLAMP;
                            Shader shader = new BitmapShader(source, mode, mode);
                            Matrix matrix = new Matrix();
                            matrix.setTranslate(-(source.getWidth() - side) / 2.0F, -(source.getHeight() - side) / 2.0F);
                            shader.setLocalMatrix(matrix);
                            paint.setShader(shader);
                            canvas.drawCircle(center, center, center * 0.9166667F, paint);
                            canvas.setBitmap(null);
                            icon = Icon.createWithBitmap(bitmap);
                            break;
                        }
                        case 6:
                            if (sdkInt < 30) {
                                throw new IllegalArgumentException(
                                        "Context is required to resolve the file uri of the icon: " + iconCompat.c());
                            }
                            icon = C.C_2.a(iconCompat.c());
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown type");
                    }
                    ColorStateList tintList = iconCompat.g;
                    if (tintList != null) {
                        icon.setTintList(tintList);
                    }
                    PorterDuff.Mode tintMode = iconCompat.h;
                    // A tint mode is applied only when it differs from IconCompat.k. A tint list
                    // is applied whenever it is non-null.
                    if (tintMode != IconCompat.k) {
                        icon.setTintMode(tintMode);
                    }
                } else {
                    icon = null;
                }
            }
            CharSequence title = action.f;
            PendingIntent actionIntent = action.g;
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon, title, actionIntent);
            Bundle bundle;
            if (actionExtras != null) {
                // The action's extras are copied into a new Bundle, so the flags added below do
                // not change the action's own Bundle.
                bundle = new Bundle(actionExtras);
            } else {
                bundle = new Bundle();
            }
            bundle.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
            actionBuilder.setAllowGeneratedReplies(allowGeneratedReplies);
            bundle.putInt("android.support.action.semanticAction", 0);
            if (sdkInt >= 28) {
                C.d_2.o(actionBuilder);
            }
            if (sdkInt >= 29) {
                s.b_2.d(actionBuilder);
            }
            if (sdkInt >= 31) {
                s.g_2.a(actionBuilder);
            }
            bundle.putBoolean("android.support.action.showsUserInterface", action.d);
            actionBuilder.addExtras(bundle);
            ((Notification.Builder) thirdHolder).addAction(actionBuilder.build());
        }
        Bundle extras = builder.l;
        // The source builder's extras are merged into the secondHolder Bundle, which later
        // receives the car-extension copy as well.
        if (extras != null) {
            ((Bundle) secondHolder).putAll(extras);
        }
        int sdkInt = Build.VERSION.SDK_INT;
        ((Notification.Builder) thirdHolder).setShowWhen(builder.i);
        ((Notification.Builder) thirdHolder).setLocalOnly(builder.k);
        ((Notification.Builder) thirdHolder).setGroup(null);
        ((Notification.Builder) thirdHolder).setSortKey(null);
        ((Notification.Builder) thirdHolder).setGroupSummary(false);
        ((Notification.Builder) thirdHolder).setCategory(null);
        ((Notification.Builder) thirdHolder).setColor(0);
        ((Notification.Builder) thirdHolder).setVisibility(0);
        ((Notification.Builder) thirdHolder).setPublicVersion(null);
        ((Notification.Builder) thirdHolder).setSound(notification.sound, notification.audioAttributes);
        if (sdkInt < 28) {
            ArrayList personNames;
            if (personList == null) {
                personNames = null;
            } else {
                int personCount = personList.size();
                personNames = new ArrayList<>(personCount);
                Iterator iterator = personList.iterator();
                if (iterator.hasNext()) {
                    throw Y.a_2.i(iterator);
                }
            }
            if (personNames != null) {
                if (people != null) {
                    int nameCount = personNames.size();
                    int total = people.size() + nameCount;
                    o.f_2 merged = new o.f_2(total);
                    merged.addAll(personNames);
                    merged.addAll(people);
                    personNames = new ArrayList<>(merged);
                }
                people = personNames;
            }
        }
        if (people != null && !people.isEmpty()) {
            for (Object person : people) {
                ((Notification.Builder) thirdHolder).addPerson((String) person);
            }
        }
        // Invisible actions are stored under "android.car.EXTENSIONS" → "invisible_actions" as
        // bundles keyed "0", "1" and so on in list order. Both the source builder's extras and the
        // secondHolder copy receive them.
        if (invisibleActions.size() > 0) {
            if (builder.l == null) {
                builder.l = new Bundle();
            }
            Bundle carExtensions = builder.l.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle actionsBundle = new Bundle();
            for (int position = 0; position < invisibleActions.size(); position++) {
                String key = Integer.toString(position);
                s.e_2 action = (s.e_2) invisibleActions.get(position);
                Bundle actionBundle = new Bundle();
                if (action.b == null) {
                    int iconResId = action.e;
                    if (iconResId != 0) {
                        action.b = IconCompat.a(iconResId);
                    }
                }
                IconCompat iconCompat = action.b;
                Bundle actionExtras = action.a;
                actionBundle.putInt("icon", iconCompat != null ? iconCompat.b() : 0);
                actionBundle.putCharSequence("title", action.f);
                actionBundle.putParcelable("actionIntent", action.g);
                Bundle innerExtras;
                if (actionExtras != null) {
                    innerExtras = new Bundle(actionExtras);
                } else {
                    innerExtras = new Bundle();
                }
                innerExtras.putBoolean("android.support.allowGeneratedReplies", action.c);
                actionBundle.putBundle("extras", innerExtras);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", action.d);
                actionBundle.putInt("semanticAction", 0);
                actionsBundle.putBundle(key, actionBundle);
            }
            carExtensions.putBundle("invisible_actions", actionsBundle);
            carExtensionsCopy.putBundle("invisible_actions", actionsBundle);
            if (builder.l == null) {
                builder.l = new Bundle();
            }
            builder.l.putBundle("android.car.EXTENSIONS", carExtensions);
            ((Bundle) secondHolder).putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        }
        int sdkVersion = Build.VERSION.SDK_INT;
        ((Notification.Builder) thirdHolder).setExtras(builder.l);
        ((Notification.Builder) thirdHolder).setRemoteInputHistory((CharSequence[]) null);
        if (sdkVersion >= 26) {
            C.f_2.i((Notification.Builder) thirdHolder);
            C.f_2.o((Notification.Builder) thirdHolder);
            C.f_2.p((Notification.Builder) thirdHolder);
            C.f_2.q((Notification.Builder) thirdHolder);
            C.f_2.k((Notification.Builder) thirdHolder);
            // When builder.m is non-empty on API 26 or later, the sound, defaults, lights and
            // vibration set earlier are cleared again.
            if (!TextUtils.isEmpty(builder.m)) {
                ((Notification.Builder) thirdHolder).setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (sdkVersion >= 28) {
            Iterator iterator = personList.iterator();
            if (iterator.hasNext()) {
                throw Y.a_2.i(iterator);
            }
        }
        if (sdkVersion >= 29) {
            s.b_2.b((Notification.Builder) thirdHolder, builder.n);
            s.b_2.c((Notification.Builder) thirdHolder);
        }
        if (sdkVersion >= 36) {
            D.e_2.f((Notification.Builder) thirdHolder);
        }
    }

    /**
     * Kind 6 stores one new node in both firstHolder and secondHolder. toString starts from that
     * node's w, so the node itself is never printed.
     */
    public ContactsMediaHelper(String className) {
        kind = 6;
        secondHolder = firstHolder = new R0.n(25, false);
        thirdHolder = className;
    }

    /**
     * Kind 7 for publishLayoutInfo. The ReentrantLock guards the WeakHashMap of each activity's
     * last info, and thirdHolder gives access to the listener list.
     */
    public ContactsMediaHelper(Q2.n component) {
        kind = 7;
        thirdHolder = component;
        firstHolder = new ReentrantLock();
        secondHolder = new WeakHashMap<>();
    }
}

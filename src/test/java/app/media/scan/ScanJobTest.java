/*
 * Runs the scan job end to end through MainActivity's ContactActions and reads the payload of the
 * last event pushed over its event bridge. The tests check photo, video and screenshot totals and
 * grouping on the media provider, while the contacts test calls ContactsMediaHelper.loadContacts
 * and findDuplicates directly on a ScanOptions. The helpers build items with chosen bytes, times
 * and sizes so that each threshold is hit from both sides. They also turn provider uris into the
 * ids the scan reports and pull one field out of many result maps.
 */
package app.media.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import app.bridge.ContactActions;
import app.bridge.ContactEntry;
import app.bridge.ContactGroup;
import app.bridge.ScanOptions;
import app.contacts.ContactsMediaHelper;
import app.standin.ContactsProvider;
import app.standin.MediaStoreProvider;
import com.ixvarix.app.MainActivity;
import io.flutter.plugin.common.EventChannel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The scan job (MediaScanTask mode 6 and its ScanResultTask) on a stand-in media store and contacts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobTest {
    /**
     * Built with the default time zone, so adding a few HOURs keeps an item on the same calendar
     * day, while 24-hour steps move it to the next day.
     */
    private static final long DAY = new GregorianCalendar(2024, Calendar.MAY, 10, 9, 0).getTimeInMillis();
    private static final long HOUR = 3_600_000L;
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private MediaStoreProvider media;
    private ContactActions actions;
    private final List<Map<?, ?>> events = new ArrayList<>();

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        actions = new ContactActions(Robolectric.buildActivity(MainActivity.class).get(), null);
        // Every event map sent to the sink is collected. scan relies on the result arriving last.
        actions.eventBridge.onListen(null, event -> events.add((Map<?, ?>) event));
    }

    /**
     * Runs mode 6 for the given categories, idles the main looper so posted events arrive, and
     * returns the payload of the final event after checking that it is a "scanResult".
     */
    private Map<?, ?> scan(String... categories) {
        new MediaScanTask(actions, "scan-1", new HashSet<>(Arrays.asList(categories)), 6).run();
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> last = events.get(events.size() - 1);
        assertEquals("scanResult", last.get("event"));
        return (Map<?, ?>) last.get("payload");
    }

    private static List<Map<?, ?>> list(Map<?, ?> map, String key) {
        return (List<Map<?, ?>>) map.get(key);
    }

    private static List<Object> field(List<Map<?, ?>> maps, String key) {
        List<Object> values = new ArrayList<>();
        for (Map<?, ?> map : maps) values.add(map.get(key));
        return values;
    }

    private static byte[] filled(int size, int value) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /** A PNG of an 8x8 grid of random grays (fixed by seed), drawn side x side pixels. */
    private static byte[] grid(long seed, int side) {
        Random random = new Random(seed);
        int[] colors = new int[64];
        for (int i = 0; i < 64; i++) colors[i] = 0xff000000 | random.nextInt(256) * 0x010101;
        Bitmap small = Bitmap.createBitmap(colors, 8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(small, side, side, false).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The id the scan gives an item: its row under the "external" volume. */
    private static String scanned(Uri volume, Uri uri) {
        // Keeps only the trailing row id of the provider uri and appends it to the standard
        // external images or videos uri.
        return ContentUris.withAppendedId(volume, ContentUris.parseId(uri)).toString();
    }

    /**
     * Writes _size straight into the provider's "files" table, so a reported size can exceed the
     * stored bytes without writing megabytes of data.
     */
    private void setSize(Uri uri, long size) {
        ContentValues values = new ContentValues();
        values.put("_size", size);
        media.db.update("files", values, "_id=?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    @Test
    public void photosGroupIdenticalBytesAndSimilarPicturesKeepingTheLargest() throws Exception {
        // Same size and same SHA-256: one duplicate; same size, other bytes: none.
        media.addImage(new byte[100], "a.jpg", "image/jpeg", "DCIM/", DAY);
        media.addImage(new byte[100], "b.jpg", "image/jpeg", "DCIM/", DAY);
        media.addImage(filled(100, 1), "c.jpg", "image/jpeg", "DCIM/", DAY);
        // One picture at two sizes is similar; another picture is not.
        byte[] small = grid(1, 64);
        byte[] big = grid(1, 128);
        Uri smallUri = media.addImage(small, "small.png", "image/png", "DCIM/", DAY);
        Uri bigUri = media.addImage(big, "big.png", "image/png", "DCIM/", DAY);
        media.addImage(grid(2, 128), "other.png", "image/png", "DCIM/", DAY);
        // The similar group keeps its largest member, so this guards the assumption that the
        // 128-pixel PNG is the larger file.
        assertTrue(big.length > small.length);

        Map<?, ?> result = scan("photos");
        assertEquals(6, result.get("photos"));
        // Only the extra copy counts, so one duplicate frees its 100 bytes. The similar count
        // likewise leaves out the kept big image.
        assertEquals(1, result.get("duplicatePhotos"));
        assertEquals(100L, result.get("duplicatePhotoBytes"));
        assertEquals(1, list(result, "duplicatePhotoGroups").size());
        assertEquals(2, list(list(result, "duplicatePhotoGroups").get(0), "items").size());
        assertEquals(1, result.get("similarPhotos"));
        assertEquals((long) small.length, result.get("similarPhotoBytes"));
        List<Map<?, ?>> similar = list(result, "similarPhotoGroups");
        assertEquals(1, similar.size());
        List<Map<?, ?>> items = list(similar.get(0), "items");
        assertEquals(Arrays.asList(scanned(IMAGES, bigUri), scanned(IMAGES, smallUri)), field(items, "id"));
        assertEquals(Arrays.asList(true, false), field(items, "isKeep"));
        // The reclaim estimate is the duplicate bytes plus the similar bytes, 100 plus the small
        // PNG's length.
        assertEquals(100L + small.length, result.get("estimatedReclaimBytes"));
    }

    @Test
    public void videosAreSimilarOnTheSameDayWithin2500MsAnd35PercentAndLargeFrom100MiB() throws Exception {
        // The file sizes and durations decide similarity. 700 against 1000 is 30 % smaller, and
        // 62000 against 60000 ms is 2000 ms apart, so v2 groups with v1.
        Uri keep = media.addVideo(filled(1000, 1), "v1.mp4", "video/mp4", "Movies/", DAY, 60_000L);
        // 30 % smaller and 2 s longer: similar to v1.
        Uri close = media.addVideo(filled(700, 2), "v2.mp4", "video/mp4", "Movies/", DAY + HOUR, 62_000L);
        // 40 % smaller than v1 (and 3 s longer than v2): not similar.
        media.addVideo(filled(600, 3), "v3.mp4", "video/mp4", "Movies/", DAY + 2 * HOUR, 65_000L);
        // 3 s longer than v1: not similar. v5 has the same bytes on the next day: a duplicate only.
        media.addVideo(filled(1000, 4), "v4.mp4", "video/mp4", "Movies/", DAY + 3 * HOUR, 63_000L);
        // v5 repeats v4's bytes exactly and falls on the following day, so it counts only as a
        // duplicate.
        media.addVideo(filled(1000, 4), "v5.mp4", "video/mp4", "Movies/", DAY + 24 * HOUR, 63_000L);
        Uri large = media.addVideo(filled(10, 6), "large.mp4", "video/mp4", "Movies/", DAY + 48 * HOUR, 600_000L);
        Uri almost = media.addVideo(filled(10, 7), "almost.mp4", "video/mp4", "Movies/", DAY + 72 * HOUR, 900_000L);
        // Exactly 100 MiB, which is 104857600 bytes, counts as large. One byte less does not, so
        // the threshold is inclusive.
        setSize(large, 100L << 20);
        setSize(almost, (100L << 20) - 1);

        Map<?, ?> result = scan("videos");
        assertEquals(7, result.get("videos"));
        assertEquals(1, result.get("similarVideos"));
        assertEquals(700L, result.get("similarVideoBytes"));
        List<Map<?, ?>> items = list(list(result, "similarVideoGroups").get(0), "items");
        assertEquals(Arrays.asList(scanned(VIDEOS, keep), scanned(VIDEOS, close)), field(items, "id"));
        assertEquals(Arrays.asList(true, false), field(items, "isKeep"));
        // Durations are shown as zero-padded minutes and seconds, so 62000 ms becomes "01:02" and
        // 600000 ms becomes "10:00".
        assertEquals(Arrays.asList("01:00", "01:02"), field(items, "durationLabel"));
        assertEquals(1, result.get("duplicateVideos"));
        assertEquals(1000L, result.get("duplicateVideoBytes"));
        assertEquals(1, result.get("largeVideos"));
        assertEquals(100L << 20, result.get("largeVideoBytes"));
        List<Map<?, ?>> largeItems = list(result, "largeVideoItems");
        assertEquals(Arrays.asList(scanned(VIDEOS, large)), field(largeItems, "id"));
        assertEquals("large.mp4", largeItems.get(0).get("title"));
        assertEquals("10:00", largeItems.get(0).get("durationLabel"));
    }

    @Test
    public void screenshotsAreGroupedByMonthNewestFirstWithUnknownDatesLast() throws Exception {
        long june = new GregorianCalendar(2024, Calendar.JUNE, 3, 12, 0).getTimeInMillis();
        media.addImage(new byte[10], "Screenshot_1.png", "image/png", "Pictures/Screenshots/", DAY);
        media.addImage(new byte[20], "Screenshot_2.png", "image/png", "Pictures/Screenshots/", DAY + HOUR);
        media.addImage(new byte[30], "Screenshot_3.png", "image/png", "Pictures/Screenshots/", june);
        // A creation time of 0 falls into the unknown-month group, which is listed after every
        // dated month.
        media.addImage(new byte[40], "Screenshot_4.png", "image/png", "Pictures/Screenshots/", 0L);
        // This camera image is not under the screenshots path, so it is left out: four screenshots
        // and 10+20+30+40 = 100 bytes.
        media.addImage(new byte[50], "IMG_1.jpg", "image/jpeg", "DCIM/Camera/", DAY);

        Map<?, ?> result = scan("screenshots");
        assertEquals(4, result.get("screenshots"));
        assertEquals(100L, result.get("screenshotBytes"));
        List<Map<?, ?>> months = list(result, "screenshotMonthGroups");
        assertEquals(Arrays.asList("screenshots-2024-06", "screenshots-2024-05", "screenshots-unknown"), field(months, "id"));
        assertEquals(Arrays.asList("2024年6月", "2024年5月", "未知月份"), field(months, "title"));
        assertEquals(Arrays.asList(1, 2, 1), field(months, "count"));
        assertEquals(Arrays.asList(30L, 30L, 40L), field(months, "sizeBytes"));
        assertEquals(4, list(result, "screenshotItems").size());
        // Only the requested category is scanned, so the photo keys are absent from the result.
        assertEquals(false, result.containsKey("photos"));
    }

    /**
     * Formats each group as its reason followed by its entry ids, sorted through a TreeSet, so the
     * expected strings do not depend on entry order.
     */
    private static List<String> describe(ArrayList groups) {
        List<String> out = new ArrayList<>();
        for (Object group : groups) {
            TreeSet<Long> ids = new TreeSet<>();
            for (Object entry : ((ContactGroup) group).entries) ids.add(((ContactEntry) entry).id);
            out.add(((ContactGroup) group).reason + ids);
        }
        return out;
    }

    @Test
    public void contactsAreDuplicateBySamePhoneSimilarByNameOrLast11DigitsAndIncompleteWithoutPhoneOrEmail() {
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // a and b have the same digits once separators are removed, so they are exact phone
        // duplicates. e and f match only on their last 11 digits because f has a country prefix,
        // so they count as similar. c and d differ in phone but have names that differ only in
        // case and separator.
        long a = contacts.addContact("Anna Lee", Arrays.asList("138-0013-8000"), Arrays.asList("anna@x.com"));
        long b = contacts.addContact("Anna Bee", Arrays.asList("13800138000"), Arrays.asList("bee@x.com"));
        long c = contacts.addContact("Carl Diaz", Arrays.asList("+86 139 0000 0001"), Arrays.asList("carl@x.com"));
        long d = contacts.addContact("carl-diaz", Arrays.asList("13900000009"), Arrays.asList("cd@x.com"));
        long e = contacts.addContact("Eve", Arrays.asList("150 0000 0002"), Arrays.asList("eve@x.com"));
        long f = contacts.addContact("Frank", Arrays.asList("+86 150-0000-0002"), Arrays.<String>asList());
        long g = contacts.addContact("Gina", Arrays.<String>asList(), Arrays.<String>asList());
        // h has a phone and no email, and i has an email and no phone, with names that differ only
        // in case. That makes them both similar and complementary, and each one incomplete.
        long h = contacts.addContact("Hal Jones", Arrays.asList("137 0000 0003"), Arrays.<String>asList());
        long i = contacts.addContact("hal jones", Arrays.<String>asList(), Arrays.asList("hal@x.com"));
        // The note is stored with padding. The assertion at the end expects it trimmed.
        contacts.addNote(a, "  call back  ");
        Context context = RuntimeEnvironment.getApplication();
        ContactsMediaHelper helper = new ContactsMediaHelper(context.getContentResolver(), context.getCacheDir());
        ScanOptions options = new ScanOptions();

        helper.loadContacts(options);
        helper.findDuplicates(options);
        assertEquals(9, options.contactCount);
        assertEquals(Arrays.asList("duplicatePhone[" + a + ", " + b + "]"), describe(options.duplicateContactGroups));
        assertEquals(Arrays.asList("similarName[" + c + ", " + d + "]", "similarName[" + h + ", " + i + "]", "similarPhone[" + e + ", " + f + "]"),
                describe(options.similarContactGroups));
        assertEquals(Arrays.asList("complementary[" + h + ", " + i + "]"), describe(options.complementaryContactGroups));
        assertEquals(Arrays.asList("incomplete[" + f + "]", "incomplete[" + g + "]", "incomplete[" + h + "]", "incomplete[" + i + "]"),
                describe(options.incompleteContactGroups));
        assertEquals(2, options.duplicateContactCount);
        assertEquals(6, options.similarContactCount);
        assertEquals(2, options.complementaryContactCount);
        assertEquals(4, options.incompleteContactCount);
        // The issue count is the nine distinct contacts that appear in any group, not the 2+6+2+4
        // = 14 group memberships.
        assertEquals(9, options.contactIssueCount);
        for (Object entry : ((ContactGroup) options.duplicateContactGroups.get(0)).entries) {
            ContactEntry contact = (ContactEntry) entry;
            // Both duplicates show the phone with its separators removed as their displayKey. Only
            // a has a note, so b's notes list is empty.
            assertEquals("13800138000", contact.displayKey);
            assertEquals(contact.id == a ? Arrays.asList("call back") : Arrays.asList(), contact.notes);
        }
    }
}

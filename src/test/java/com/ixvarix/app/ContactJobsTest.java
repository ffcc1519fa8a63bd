/*
 * Drives the merge, delete and backup contact jobs through AppHarness, checks both the reply and
 * the matching result event, and reads the contacts provider's database directly to see what
 * changed. Contacts are added before start() so the activity sees them from its first query.
 * Permissions are granted before the call wherever the job is expected to run at once. The last
 * test leaves permissions unset so each job asks first, then answers the request by hand.
 */
package com.ixvarix.app;

import static com.ixvarix.app.AppHarness.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact jobs through the channel, and their permission requests. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    private static final String READ = "android.permission.READ_CONTACTS";
    private static final String WRITE = "android.permission.WRITE_CONTACTS";
    private final AppHarness harness = new AppHarness();

    /**
     * Returns the new contact id as a string, the form the channel arguments use. Ids count from 1
     * in insertion order, which the tests rely on when they write "1", "2" or "3".
     */
    private String contact(String name, String... phones) {
        return String.valueOf(harness.contacts.addContact(name, List.of(phones), List.of()));
    }

    /**
     * The unchecked cast expects a map reply; an "error:" string would throw ClassCastException
     * here.
     */
    private Map<String, Object> call(String method, Object... args) {
        return (Map<String, Object>) harness.call(method, args(args));
    }

    private List<String> column(String sql) {
        List<String> out = new ArrayList<>();
        // Reads the first column of each row from the provider's own database, bypassing the
        // content resolver.
        try (Cursor c = harness.contacts.db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    @Test
    public void mergeCopiesIntoTheKeptContactAndReportsBadGroups() {
        harness.grant(READ, WRITE);
        String a = contact("Ann", "111");
        String b = contact("Ann L", "222");
        harness.start();
        // The second group lists only one contact, so it is rejected while the first is merged.
        var reply = call("mergeContacts", "groups", List.of(
                args("contactIds", List.of(a, b), "keepContactId", a), args("contactIds", List.of(a), "keepContactId", a)));
        assertEquals(1, reply.get("mergedCount"));
        assertEquals("联系人数量不足，无法合并。", ((List<Map<?, ?>>) reply.get("failedGroups")).get(0).get("errorMessage"));
        assertEquals(reply, harness.events("mergeContactsResult").get(0));
        // Both numbers are found in rows with data2 '2', in insertion order, after the merge.
        assertEquals(List.of("111", "222"), column("SELECT data1 FROM view_data WHERE data2 = '2'"));
        // Only the kept contact remains.
        assertEquals(List.of(a), column("SELECT _id FROM view_contacts"));
    }

    @Test
    public void deleteReportsUnknownAndInvalidIds() {
        harness.grant(READ, WRITE);
        String a = contact("Ann");
        contact("Bob");
        harness.start();
        // "99" is a well-formed id with no contact and "x" is not a number. Both fail, with "x"
        // listed ahead of "99".
        var reply = call("deleteContacts", "contactIds", List.of(a, "99", "x"));
        assertEquals(1, reply.get("deletedCount"));
        assertEquals(List.of("x", "99"), reply.get("failedItems"));
        assertEquals(reply, harness.events("deleteContactsResult").get(0));
        // Ann had id 1, so only Bob's id 2 is left.
        assertEquals(List.of("2"), column("SELECT _id FROM view_contacts"));
    }

    @Test
    public void backupWritesEveryVcardIntoOneCacheFile() throws Exception {
        // Backup runs with read permission alone.
        harness.grant(READ);
        contact("Bob", "222");
        contact("Ann");
        harness.start();
        var reply = call("backupContacts");
        File file = new File((String) reply.get("backupPath"));
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertEquals(2, reply.get("backedUpCount"));
        assertEquals(file.length(), reply.get("outputBytes"));
        assertEquals(harness.app.getCacheDir(), file.getParentFile());
        // Cards are ordered by name, Ann before Bob despite insertion order. Each card ends with
        // CRLF and is followed by a bare LF. Ann has no TEL line because she has no phone.
        assertTrue(text, text.matches("(?s)BEGIN:VCARD.*FN:Ann\r\nEND:VCARD\r\n\nBEGIN:VCARD.*FN:Bob\r\nTEL;TYPE=CELL:222\r\nEND:VCARD\r\n\n"));
        assertEquals(reply, harness.events("backupContactsResult").get(0));
    }

    /** Each job asks, refuses a second call while it waits, then answers the refusal or runs. */
    @Test
    public void eachJobAsksForContactsPermission() {
        contact("Ann");
        contact("Ann L");
        contact("Cara");
        harness.start();
        // Each row holds the method, its arguments, the expected request code, the error code for
        // a second call while waiting, and the count key in the result event.
        Object[][] jobs = {
                {"mergeContacts", args("groups", List.of(args("contactIds", List.of("1", "2"), "keepContactId", "1"))),
                        7303, "merge_in_progress", "mergedCount"},
                {"deleteContacts", args("contactIds", List.of("3")), 7304, "contact_delete_in_progress", "deletedCount"},
                {"backupContacts", args(), 7305, "contact_backup_in_progress", "backedUpCount"}};
        for (Object[] job : jobs) {
            // Each job runs twice: answered first with permissions still absent, then after
            // granting them.
            for (boolean granted : new boolean[]{false, true}) {
                // There is no reply at first, because the call waits on the permission request.
                assertNull(harness.call((String) job[0], (Map<String, Object>) job[1]));
                assertEquals(job[2], shadowOf(harness.activity()).getLastRequestedPermission().requestCode);
                // A repeat call while the request is open fails with that job's in-progress code.
                assertEquals("error:" + job[3], harness.call((String) job[0], (Map<String, Object>) job[1]));
                if (granted) harness.grant(READ, WRITE);
                // After the answer, the job reports through its result event: a count of 1 when
                // granted, and an errorMessage when refused.
                harness.answerPermissions((Integer) job[2]);
                var results = harness.events(job[0] + "Result");
                var result = results.get(results.size() - 1);
                assertEquals(granted ? 1 : 0, result.get(job[4]));
                assertEquals(!granted, result.containsKey("errorMessage"));
            }
            // Permissions are removed again so the next job starts without them.
            harness.deny(READ, WRITE);
        }
    }
}

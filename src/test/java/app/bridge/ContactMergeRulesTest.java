/*
 * Exercises ContactActions.mergeContacts against a content provider that Robolectric registers
 * under the contacts authority. Each test seeds contacts in that provider and merges a group,
 * naming one contact to keep. It then reads the kept contact's data rows back with raw SQL, in
 * insertion order, and compares them with the expected values.
 */
package app.bridge;

import static app.standin.ContactsProvider.*;
import static com.ixvarix.app.AppHarness.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;

import app.host.HostActivity;
import app.standin.ContactsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ContactActions.mergeContacts' rules: what is copied or skipped, which groups are refused. */
@RunWith(RobolectricTestRunner.class)
public class ContactMergeRulesTest {
    private final ContactsProvider store = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    /**
     * Built on a freshly created HostActivity, with the other two constructor arguments null in
     * every test.
     */
    private final ContactActions actions = new ContactActions(Robolectric.buildActivity(HostActivity.class).get(), null, null);

    /**
     * The name may be null; no emails are added, and the returned id is what merge and the groups
     * refer to.
     */
    private long contact(String name, String... phones) {
        return store.addContact(name, List.of(phones), List.of());
    }

    /**
     * Option pairs from more come first, then contactIds and keepContactId are set. The keep id is
     * sent as a decimal string because a non-string one is refused, as the first refusal case
     * shows.
     */
    private void merge(long keep, List<Long> ids, Object... more) throws Exception {
        Map<String, Object> group = args(more);
        group.put("contactIds", new ArrayList<>(ids));
        group.put("keepContactId", String.valueOf(keep));
        actions.mergeContacts(group);
    }

    /** data1 (or street, or photo bytes in hex) of the contact's rows of one kind. */
    private List<String> values(long contact, String mimeType) {
        List<String> out = new ArrayList<>();
        // Street-only addresses have a null data1, so data4 supplies them; photos come back as
        // hex, so bytes {1, 2, 3} read "010203". ORDER BY _id keeps insertion order, which every
        // list assertion relies on.
        try (Cursor c = store.db.rawQuery("SELECT coalesce(data1, data4, hex(data15)) FROM view_data WHERE contact_id = ?"
                + " AND mimetype = ? ORDER BY _id", new String[]{String.valueOf(contact), mimeType})) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    @Test
    public void valuesWhoseDedupKeyTheKeptContactHasAreSkipped() throws Exception {
        long keep = store.addContact("Ann", List.of("+86 138 0013 8000"), List.of("ann@x.com"));
        store.addAddress(keep, "1 Main St", null, null, null, null, null);
        long a = store.addContact("Ann 2", List.of("+86 138-0013-8000", "555 0100"), List.of("ANN@x.com ", "a2@x.com"));
        store.addAddress(a, "1  main ST", null, null, null, null, null);
        store.addOrganization(a, "Acme", "Dev");
        store.setPhoto(a, new byte[]{1, 2, 3});
        long b = store.addContact("Ann 3", List.of("5550100"), List.of("a2@x.com"));
        store.addAddress(b, null, "2 High St", null, null, null, null);
        store.addOrganization(b, "ACME", " dev");

        merge(keep, List.of(keep, a, b));
        assertEquals(List.of("+86 138 0013 8000", "555 0100"), values(keep, PHONE));
        assertEquals(List.of("ann@x.com", "a2@x.com"), values(keep, EMAIL));
        assertEquals(List.of("1 Main St", "2 High St"), values(keep, POSTAL));
        assertEquals(List.of("Acme"), values(keep, ORGANIZATION));
        assertEquals(List.of("Ann"), values(keep, NAME));
        assertEquals(List.of("010203"), values(keep, PHOTO));
    }

    @Test
    public void onlySelectedFieldsAndSourceValuesAreCopied() throws Exception {
        long keep = contact(null, "1");
        long a = store.addContact("Cara", List.of("222", "333"), List.of("c@x.com"));
        store.addAddress(a, "3 Oak Rd", null, null, null, null, null);
        store.addAddress(a, null, "4 Elm Rd", "Paris", null, null, null);
        store.addOrganization(a, "Initech", null);
        store.addEvent(a, "1985-01-01", 3);
        store.setPhoto(a, new byte[]{1});
        store.addNote(a, "x");

        // Only listed fields are merged, and within them only listed values, matched loosely.
        // "(333)" selects 333 but not 222, and " 4  ELM rd, paris" selects the address with street
        // 4 Elm Rd and city Paris. An empty list, as for avatar and note, copies nothing.
        merge(keep, List.of(keep, a), "selectedFields", List.of("phone", "address", "birthdayCompany", "avatar", "note"),
                "selectedValues", args("phone", List.of("(333)"), "address", List.of(" 4  ELM rd, paris"),
                        "birthdayCompany", List.of("1985-01-01"), "avatar", List.of(), "note", List.of()));
        assertEquals(List.of("1", "333"), values(keep, PHONE));
        assertEquals(List.of(), values(keep, EMAIL));
        assertEquals(List.of("4 Elm Rd"), values(keep, POSTAL));
        assertEquals(List.of(), values(keep, ORGANIZATION));
        assertEquals(List.of("1985-01-01"), values(keep, EVENT));
        assertEquals(List.of(), values(keep, PHOTO));
        assertEquals(List.of(), values(keep, NOTE));
        // "name" is always merged: the kept contact had none.
        assertEquals(List.of("Cara"), values(keep, NAME));
    }

    @Test
    public void notesAreJoinedIntoTheFirstKeptNote() throws Exception {
        long keep = contact("K");
        store.addNote(keep, "A");
        store.addNote(keep, "old");
        long a = contact("S");
        store.addNote(a, " a ");
        store.addNote(a, "B");
        // The source is listed before the kept contact, yet the notes still land in the kept
        // contact's first note. That contact's second note "old" is folded into it, and " a " is
        // dropped as a duplicate of "A".
        merge(keep, List.of(a, keep));
        assertEquals(List.of("A\n\nold\n\nB"), values(keep, NOTE));

        long bare = contact("L");
        long b = contact("T");
        store.addNote(b, "n");
        // A kept contact without a note receives the source note as its only row.
        merge(bare, List.of(bare, b));
        assertEquals(List.of("n"), values(bare, NOTE));
    }

    @Test
    public void groupsWithoutAUsableKeptContactAreRefused() throws Exception {
        // The groups below depend on these contacts getting ids 1, 2 and 3, with 3 deleted so it
        // can no longer be found.
        contact("A");
        contact("B");
        store.delete(android.net.Uri.parse("content://com.android.contacts/raw_contacts/" + contact("C")), null, null);
        // The cases cover, in order: a non-string id, an id with a leading space, and "01", which
        // is refused because membership is compared as text. Then come a deleted kept contact and
        // a group whose only other member no longer exists.
        Object[][] groups = {
                {1, "1,2", "keepContactId must be a non-empty string"},
                {" 1", "1,2", "keepContactId must be a positive ID string"},
                {"01", "1,2", "keepContactId must belong to contactIds"},
                {"3", "1,3", "未找到要保留的联系人。"},
                {"1", "1,3", "未找到可删除的重复联系人。"}};
        for (Object[] group : groups) {
            try {
                actions.mergeContacts(args("keepContactId", group[0], "contactIds", List.of(((String) group[1]).split(","))));
                // The AssertionError from fail is not an IllegalArgumentException, so it escapes
                // the catch and fails the test when no refusal occurs.
                fail((String) group[2]);
            } catch (IllegalArgumentException expected) {
                assertEquals(group[2], expected.getMessage());
            }
        }
    }
}

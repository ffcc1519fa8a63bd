// Stand-in for the phone's contacts provider (ContactsContract, authority "com.android.contacts"), backed by SQLite.
package app.standin;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uris: contacts[/id], contacts/id/photo, contacts/as_vcard/LOOKUP, contacts/as_multi_vcard/L1:L2,
 * raw_contacts[/id], data[/id], data/phones, data/emails, data/postals. Contacts rows are derived
 * from the raw contacts not marked deleted; deleting a raw contact marks it deleted. The example or
 * a test registers it with Robolectric.setupContentProvider(ContactsProvider.class,
 * "com.android.contacts") and puts contacts in with addContact/addData and the helpers below.
 */
public class ContactsProvider extends ContentProvider {
    public static final String NAME = "vnd.android.cursor.item/name";
    public static final String PHONE = "vnd.android.cursor.item/phone_v2";
    public static final String EMAIL = "vnd.android.cursor.item/email_v2";
    public static final String POSTAL = "vnd.android.cursor.item/postal-address_v2";
    public static final String ORGANIZATION = "vnd.android.cursor.item/organization";
    public static final String EVENT = "vnd.android.cursor.item/contact_event";
    public static final String NOTE = "vnd.android.cursor.item/note";
    public static final String PHOTO = "vnd.android.cursor.item/photo";
    public SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.openOrCreateDatabase(new File(getContext().getCacheDir(), "standin-contacts.db"), null);
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 15; i++) columns.append(", data").append(i).append(" TEXT");
        db.execSQL("CREATE TABLE IF NOT EXISTS raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, deleted INTEGER DEFAULT 0, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0" + columns + ")");
        db.execSQL("CREATE VIEW IF NOT EXISTS view_data AS SELECT d.*, r.contact_id AS contact_id FROM data d"
                + " JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0");
        // display_name takes the first non-empty name, organization, phone or email; nicknames,
        // which rank above organization on the device, are never candidates here.
        db.execSQL("CREATE VIEW IF NOT EXISTS view_contacts AS SELECT *, CASE WHEN photo_id IS NULL THEN NULL"
                + " ELSE 'content://com.android.contacts/contacts/' || _id || '/photo' END AS photo_thumb_uri FROM"
                + " (SELECT contact_id AS _id, '0r' || contact_id AS lookup, coalesce(" + first(NAME, "data1") + ", "
                + first(ORGANIZATION, "data1") + ", " + first(PHONE, "data1") + ", " + first(EMAIL, "data1")
                + ") AS display_name, " + first(PHOTO, "_id") + " AS photo_id"
                + " FROM raw_contacts r WHERE deleted = 0 GROUP BY contact_id)");
        return true;
    }

    private static String first(String mimeType, String column) {
        return "(SELECT v." + column + " FROM view_data v WHERE v.contact_id = r.contact_id AND v.mimetype = '"
                + mimeType + "' AND v." + (PHOTO.equals(mimeType) ? "data15" : "data1")
                + " <> '' ORDER BY v._id LIMIT 1)";
    }

    /** A new contact with one raw contact, a name row and the given numbers and addresses; returns the contact id. */
    public long addContact(String displayName, List<String> phones, List<String> emails) {
        long contactId = ContentUris.parseId(insert(Uri.parse("content://com.android.contacts/raw_contacts"), new ContentValues()));
        if (displayName != null) addData(contactId, NAME, values("data1", displayName));
        for (String phone : phones) addData(contactId, PHONE, values("data1", phone, "data2", "2"));
        for (String email : emails) addData(contactId, EMAIL, values("data1", email, "data2", "3"));
        return contactId;
    }

    /** A data row on the contact's first live raw contact; returns the data id. Columns as in ContactsContract.Data. */
    public long addData(long contactId, String mimeType, ContentValues values) {
        long rawId;
        try (Cursor c = db.rawQuery("SELECT _id FROM raw_contacts WHERE contact_id = ? AND deleted = 0 ORDER BY _id",
                new String[]{String.valueOf(contactId)})) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("No contact " + contactId);
            rawId = c.getLong(0);
        }
        ContentValues row = new ContentValues(values);
        row.put("raw_contact_id", rawId);
        row.put("mimetype", mimeType);
        return db.insertOrThrow("data", null, row);
    }

    public long addNote(long contactId, String note) {
        return addData(contactId, NOTE, values("data1", note));
    }

    public long addAddress(long contactId, String formatted, String street, String city, String region,
                           String postcode, String country) {
        return addData(contactId, POSTAL, values("data1", formatted, "data4", street, "data7", city, "data8", region,
                "data9", postcode, "data10", country, "data2", "1"));
    }

    public long addOrganization(long contactId, String company, String title) {
        return addData(contactId, ORGANIZATION, values("data1", company, "data4", title));
    }

    /** type as in ContactsContract's Event (3 is the birthday). */
    public long addEvent(long contactId, String startDate, int type) {
        return addData(contactId, EVENT, values("data1", startDate, "data2", String.valueOf(type)));
    }

    public long setPhoto(long contactId, byte[] jpeg) {
        ContentValues values = new ContentValues();
        values.put("data15", jpeg);
        return addData(contactId, PHOTO, values);
    }

    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    /** Returns {table, where or null, its argument or null}; throws for any other uri. */
    private static String[] match(Uri uri) {
        List<String> s = uri.getPathSegments();
        String table = s.isEmpty() ? "" : s.get(0);
        String id = s.size() == 2 && s.get(1).matches("\\d+") ? s.get(1) : null;
        if ("data".equals(table) && s.size() == 2 && id == null) {
            String kind = s.get(1);
            String mime = "phones".equals(kind) ? PHONE : "emails".equals(kind) ? EMAIL
                    : "postals".equals(kind) ? POSTAL : null;
            if (mime != null) return new String[]{"view_data", "mimetype = ?", mime};
        } else if (s.size() == 1 || id != null) {
            table = "contacts".equals(table) ? "view_contacts" : "data".equals(table) ? "view_data"
                    : "raw_contacts".equals(table) ? table : null;
            if (table != null) return new String[]{table, id == null ? null : "_id = ?", id};
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(String[] m, String selection) {
        if (m[1] == null) return selection;
        return selection == null ? m[1] : m[1] + " AND (" + selection + ")";
    }

    private static String[] args(String[] m, String[] selectionArgs) {
        ArrayList<String> args = new ArrayList<>();
        if (m[2] != null) args.add(m[2]);
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] m = match(uri);
        return db.query(m[0], projection, where(m, selection), args(m, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the device returns MIME types such as vnd.android.cursor.dir/contact.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] m = match(uri);
        boolean item = "_id = ?".equals(m[1]);
        if ("raw_contacts".equals(m[0]) && !item) {
            long id = db.insertOrThrow("raw_contacts", "account_name", values);
            if (!values.containsKey("contact_id")) {
                // Each raw contact becomes its own contact; the device aggregates matching raw
                // contacts into one.
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
            }
            return ContentUris.withAppendedId(uri, id);
        }
        if (!"view_data".equals(m[0]) || item) throw new UnsupportedOperationException("insert " + uri);
        ContentValues row = new ContentValues(values);
        if (m[1] != null) row.put("mimetype", m[2]);
        return ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/data"),
                db.insertOrThrow("data", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] m = match(uri);
        // The device allows updating contacts rows (starred, ringtone and similar); this stub
        // throws.
        if ("view_contacts".equals(m[0])) throw new UnsupportedOperationException("update " + uri);
        if ("raw_contacts".equals(m[0])) return db.update("raw_contacts", values, where(m, selection), args(m, selectionArgs));
        String w = where(m, selection);
        return db.update("data", values, "_id IN (SELECT _id FROM view_data" + (w == null ? ")" : " WHERE " + w + ")"),
                args(m, selectionArgs));
    }

    /** Raw contacts are marked deleted (their contact goes once none is left); data rows are removed. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] m = match(uri);
        if ("raw_contacts".equals(m[0])) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            // Always a soft delete here; on the device a call marked caller_is_syncadapter removes
            // the row outright.
            String w = where(m, selection);
            return db.update("raw_contacts", deleted, "deleted = 0" + (w == null ? "" : " AND (" + w + ")"),
                    args(m, selectionArgs));
        }
        // The device deletes a contact by deleting its raw contacts; this stub throws.
        if ("view_contacts".equals(m[0])) throw new UnsupportedOperationException("delete " + uri);
        String w = where(m, selection);
        return db.delete("data", "_id IN (SELECT _id FROM view_data" + (w == null ? ")" : " WHERE " + w + ")"),
                args(m, selectionArgs));
    }

    /** The whole batch is one transaction, as on the device. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** Serves contacts/ID/photo (the photo row's bytes) and the vCard streams. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        byte[] bytes = null;
        if (s.size() == 3 && "contacts".equals(s.get(0)) && "photo".equals(s.get(2))) {
            try (Cursor c = db.rawQuery("SELECT data15 FROM view_data WHERE _id = (SELECT photo_id FROM view_contacts"
                    + " WHERE _id = ?)", new String[]{s.get(1)})) {
                if (c.moveToFirst()) bytes = c.getBlob(0);
            }
        } else if (s.size() == 3 && "contacts".equals(s.get(0))
                && ("as_vcard".equals(s.get(1)) || "as_multi_vcard".equals(s.get(1)))) {
            StringBuilder cards = new StringBuilder();
            for (String lookup : s.get(2).split(":")) cards.append(vcard(lookup));
            if (cards.length() > 0) bytes = cards.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (bytes == null) throw new FileNotFoundException("Nothing at " + uri);
        try {
            File file = File.createTempFile("standin-contacts-", ".tmp", getContext().getCacheDir());
            Files.write(file.toPath(), bytes);
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return descriptor;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * A vCard 3.0 from the contact's rows: N, FN, TEL, EMAIL, ADR, ORG, TITLE, NOTE; "" for an unknown lookup.
     * Without a structured name, N carries the display name. Empty values count as missing, as on the device.
     */
    private String vcard(String lookup) {
        String name;
        String id;
        try (Cursor c = db.rawQuery("SELECT display_name, _id FROM view_contacts WHERE lookup = ?", new String[]{lookup})) {
            if (!c.moveToFirst()) return "";
            name = c.getString(0);
            id = c.getString(1);
        }
        StringBuilder n = new StringBuilder();
        StringBuilder lines = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT * FROM view_data WHERE contact_id = ? ORDER BY _id", new String[]{id})) {
            while (c.moveToNext()) {
                String mime = c.getString(c.getColumnIndexOrThrow("mimetype"));
                // The device's vCard also carries the photo (unless no_photo is asked), nicknames
                // and websites; photo rows are skipped here.
                if (PHOTO.equals(mime)) continue;
                String[] d = new String[16];
                for (int i = 1; i <= 15; i++) {
                    String value = c.getString(c.getColumnIndexOrThrow("data" + i));
                    d[i] = value == null || value.isEmpty() ? null : value;
                }
                if (NAME.equals(mime)) {
                    if (n.length() == 0 && (d[2] != null || d[3] != null || d[4] != null || d[5] != null || d[6] != null)) {
                        n.append("N:").append(join(d[3], d[2], d[5], d[4], d[6])).append("\r\n");
                    }
                    continue;
                }
                if (PHONE.equals(mime)) {
                    lines.append("TEL").append(type(d[2], "HOME", "CELL", "WORK")).append(':').append(join(d[1]));
                } else if (EMAIL.equals(mime)) {
                    lines.append("EMAIL").append(type(d[2], "HOME", "WORK")).append(':').append(join(d[1]));
                } else if (POSTAL.equals(mime)) {
                    boolean parts = d[4] != null || d[7] != null || d[8] != null || d[9] != null || d[10] != null;
                    lines.append("ADR").append(type(d[2], "HOME", "WORK")).append(':')
                            .append(join(d[5], d[6], parts ? d[4] : d[1], d[7], d[8], d[9], d[10]));
                } else if (ORGANIZATION.equals(mime)) {
                    lines.append("ORG:").append(join(d[1])).append(d[5] == null ? "" : ";" + join(d[5]));
                    if (d[4] != null) lines.append("\r\nTITLE:").append(join(d[4]));
                } else if (NOTE.equals(mime) && d[1] != null) {
                    lines.append("NOTE:").append(join(d[1]));
                } else {
                    continue;
                }
                lines.append("\r\n");
            }
        }
        if (n.length() == 0) n.append("N:").append(join(name, null, null, null, null)).append("\r\n");
        return "BEGIN:VCARD\r\nVERSION:3.0\r\n" + n + "FN:" + join(name) + "\r\n" + lines + "END:VCARD\r\n";
    }

    private static String type(String value, String... names) {
        // Only the listed types are written: a phone's data2 of "2" gives ;TYPE=CELL, but the fax
        // types 4 and 5, which the device's vCard composer writes as FAX, give nothing.
        int i = value != null && value.matches("\\d+") ? Integer.parseInt(value) : 0;
        return i > 0 && i <= names.length ? ";TYPE=" + names[i - 1] : "";
    }

    /** vCard 3.0 text values joined by ';', with \ ; , and line breaks escaped. */
    private static String join(String... values) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) out.append(';');
            if (values[i] != null) {
                out.append(values[i].replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                        .replace("\r\n", "\\n").replace("\n", "\\n"));
            }
        }
        return out.toString();
    }
}

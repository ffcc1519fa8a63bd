// Stand-in for the phone's MediaStore provider (authority "media"): images and videos in SQLite, their bytes in real files.
package app.standin;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uris: content://media/{external|external_primary}/{images|video}/media[/id]. The example or a test
 * registers it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media") and puts
 * items in with addImage/addVideo. A delete request (MediaStore.createDeleteRequest) is held until
 * the user's part calls confirmDeleteRequest or cancelDeleteRequest.
 */
public class MediaStoreProvider extends ContentProvider {
    public SQLiteDatabase db;
    public List<Uri> pendingDelete = new ArrayList<>();
    private int requests;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.openOrCreateDatabase(new File(getContext().getCacheDir(), "standin-media.db"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER,"
                + " _data TEXT, _size INTEGER, _display_name TEXT, mime_type TEXT, datetaken INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, bucket_display_name TEXT, relative_path TEXT,"
                + " duration INTEGER, width INTEGER, height INTEGER, orientation INTEGER,"
                + " is_pending INTEGER DEFAULT 0, volume_name TEXT)");
        return true;
    }

    public Uri addImage(File source, String displayName, String mimeType, String relativePath, long dateTakenMillis)
            throws IOException {
        return add(false, Files.newInputStream(source.toPath()), displayName, mimeType, relativePath, dateTakenMillis, 0L);
    }

    public Uri addImage(byte[] data, String displayName, String mimeType, String relativePath, long dateTakenMillis)
            throws IOException {
        return add(false, new ByteArrayInputStream(data), displayName, mimeType, relativePath, dateTakenMillis, 0L);
    }

    public Uri addVideo(byte[] data, String displayName, String mimeType, String relativePath, long dateTakenMillis,
                        long durationMillis) throws IOException {
        return add(true, new ByteArrayInputStream(data), displayName, mimeType, relativePath, dateTakenMillis,
                durationMillis);
    }

    /** What the system does when the user allows the last delete request: removes its items. */
    public int confirmDeleteRequest() {
        int deleted = 0;
        for (Uri uri : pendingDelete) deleted += delete(uri, null, null);
        pendingDelete = new ArrayList<>();
        return deleted;
    }

    public void cancelDeleteRequest() {
        pendingDelete = new ArrayList<>();
    }

    private Uri add(boolean video, InputStream data, String displayName, String mimeType, String relativePath,
                    long dateTakenMillis, long durationMillis) throws IOException {
        ContentValues values = new ContentValues();
        values.put("_display_name", displayName);
        values.put("mime_type", mimeType);
        values.put("relative_path", relativePath);
        values.put("datetaken", dateTakenMillis);
        if (video) values.put("duration", durationMillis);
        Uri uri = insert(Uri.parse("content://media/external_primary/" + (video ? "video" : "images") + "/media"), values);
        try (InputStream in = data) {
            Files.copy(in, fileOf(uri).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        update(uri, new ContentValues(), null, null);
        return uri;
    }

    /** Returns {media_type, id or -1}; throws for any other uri. */
    private static long[] match(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3 || s.size() > 4 || !"media".equals(s.get(2))
                || !("images".equals(s.get(1)) || "video".equals(s.get(1)))
                || !("external".equals(s.get(0)) || "external_primary".equals(s.get(0)))) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return new long[]{"images".equals(s.get(1)) ? 1 : 3, s.size() == 4 ? Long.parseLong(s.get(3)) : -1};
    }

    private static String where(long[] m, String selection) {
        return "media_type=?" + (m[1] >= 0 ? " AND _id=?" : "") + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(long[] m, String[] selectionArgs) {
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(m[0]));
        if (m[1] >= 0) args.add(String.valueOf(m[1]));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long[] m = match(uri);
        return db.query("files", projection, where(m, selection), args(m, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        long[] m = match(uri);
        if (m[1] < 0) return m[0] == 1 ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.dir/video";
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long[] m = match(uri);
        ContentValues row = new ContentValues(values);
        String path = row.getAsString("relative_path");
        if (path == null) path = m[0] == 1 ? "Pictures/" : "Movies/";
        if (!path.endsWith("/")) path += "/";
        String name = row.getAsString("_display_name");
        if (name == null || name.trim().isEmpty()) name = String.valueOf(System.currentTimeMillis());
        // Item files are kept under this app's files directory, not in shared storage at
        // relative_path as on a device.
        File dir = new File(new File(getContext().getFilesDir(), "standin-media"), path);
        dir.mkdirs();
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String[] parts = path.split("/");
        long now = System.currentTimeMillis() / 1000;
        row.put("media_type", m[0]);
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        row.put("relative_path", path);
        row.put("bucket_display_name", parts[parts.length - 1]);
        row.put("_size", 0L);
        row.put("date_added", now);
        row.put("date_modified", now);
        row.put("volume_name", "external_primary");
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row));
    }

    /** Applies the values, then reads each matched item's size from its file, as the media scan would. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long[] m = match(uri);
        ArrayList<String[]> matched = rows(m, selection, selectionArgs);
        int count = values.size() == 0 ? matched.size()
                : db.update("files", values, where(m, selection), args(m, selectionArgs));
        for (String[] r : matched) {
            ContentValues size = new ContentValues();
            size.put("_size", new File(r[1]).length());
            db.update("files", size, "_id=?", new String[]{r[0]});
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long[] m = match(uri);
        ArrayList<String[]> matched = rows(m, selection, selectionArgs);
        int count = db.delete("files", where(m, selection), args(m, selectionArgs));
        for (String[] r : matched) new File(r[1]).delete();
        return count;
    }

    private ArrayList<String[]> rows(long[] m, String selection, String[] selectionArgs) {
        ArrayList<String[]> rows = new ArrayList<>();
        try (Cursor c = db.query("files", new String[]{"_id", "_data"}, where(m, selection), args(m, selectionArgs),
                null, null, null)) {
            while (c.moveToNext()) rows.add(new String[]{c.getString(0), c.getString(1)});
        }
        return rows;
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        long[] m = match(uri);
        ArrayList<String[]> rows = m[1] < 0 ? new ArrayList<>() : rows(m, null, null);
        if (rows.isEmpty()) throw new FileNotFoundException("No item at " + uri);
        return new File(rows.get(0)[1]);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Writing through this descriptor does not change _size, which only update re-reads,
        // whereas the real provider rescans the file when a writable descriptor is closed.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** MediaStore.createDeleteRequest: records the items and returns the confirmation's PendingIntent. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only the create_delete_request method is answered here; any other method throws, while
        // the real media provider answers several call methods. The returned PendingIntent starts
        // app.standin.action.DELETE_REQUEST rather than the system's confirmation screen.
        if (!"create_delete_request".equals(method)) throw new UnsupportedOperationException(method);
        ClipData clip = extras.getParcelable("clip_data");
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        // Each request replaces the previous list, so only the latest request can be confirmed or
        // cancelled; the system keeps each delete request's items with its own PendingIntent.
        pendingDelete = uris;
        Intent intent = new Intent("app.standin.action.DELETE_REQUEST");
        intent.setClipData(clip);
        Bundle result = new Bundle();
        result.putParcelable("result",
                PendingIntent.getActivity(getContext(), ++requests, intent, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }
}

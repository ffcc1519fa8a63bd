/*
 * Builds a simulated device under Robolectric from one JSON script, then drives MainActivity
 * through it. run seeds the media and contacts providers, permissions, all-files access, the
 * encoders and the media metadata. It then builds the activity, wires up its channels with attach,
 * and runs each step, calling settle after it. Calls go to the handler registered on
 * "ixvarix.mobile/actions". Replies, stream events, seeded rows and system requests all pass
 * through print, which writes one JSON object per line and stamps lastOutput; settle watches that
 * stamp to decide when a step has gone quiet.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import app.standin.ContactsProvider;
import app.standin.MediaStoreProvider;

import com.ixvarix.app.MainActivity;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the Flutter engine's and the user's part around MainActivity. It puts the
 * device contents named by the input file (-Dexample.input) into the stand-in stores, starts the
 * activity, sends the listed method calls, answers the system's permission and confirmation
 * requests as the file says, can re-create or destroy the activity, and prints every reply,
 * event and system request as one JSON line. Not a test: it runs only in the "example" profile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    private Application app;
    private MediaStoreProvider media;
    private ContactsProvider contacts;
    private ActivityController<MainActivity> controller;
    /**
     * Replaced by attach after every recreate, because the new activity registers a new handler;
     * until then calls would reach the old instance's handler.
     */
    private MethodChannel.MethodCallHandler handler;
    /**
     * Time of the latest print. It is written inside the synchronized print, possibly from worker
     * threads, and read by settle to measure how long output has been quiet.
     */
    private long lastOutput;
    /**
     * Volatile because a reply may arrive on a worker thread while the main thread is polling in
     * settle. It is true from dispatch until success, error or notImplemented clears it.
     */
    private volatile boolean awaitingReply;
    /** The draftId of the last reply that had one; an argument "$draftId" stands for it. */
    private static String lastDraftId = "";

    @Test
    public void run() throws Exception {
        // The script is one JSON object read as UTF-8. Only "steps" is required (getJSONArray);
        // every other key is read with opt and falls back to a default.
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("example.input"))), "UTF-8"));
        app = RuntimeEnvironment.getApplication();
        // Registered under the authorities "media" and "com.android.contacts", so resolver queries
        // for those URIs from the activity reach these providers.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Granted before the activity is built, so its creation already sees these permissions.
        setPermissions(input.optJSONArray("permissions"), true);
        // A device with shared storage, where all-files access is allowed only when the file says so.
        ShadowEnvironment.addExternalDir("external");
        // Any value other than true leaves the op errored, so a check of all-files access reports
        // it as not allowed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(),
                input.optBoolean("allFilesAccess") ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // With the default 0.5, every encoder writes half as many bytes as it reads.
        setEncoderRatio(input.optDouble("encoderRatio", 0.5));
        // The device's frame grabber finds a frame by the file an open descriptor points at.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
        JSONArray items = input.optJSONArray("media");
        // Media and contacts are added before the activity exists, and each one prints a "device"
        // line with its uri or contact id.
        for (int i = 0; items != null && i < items.length(); i++) addMedia(items.getJSONObject(i));
        JSONArray people = input.optJSONArray("contacts");
        for (int i = 0; people != null && i < people.length(); i++) addContact(people.getJSONObject(i));

        // setup moves the activity through create, start and resume, so the channels are
        // registered by the time attach reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attach();
        JSONArray steps = input.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            step(steps.getJSONObject(i));
            // "wait" defaults to true. With false, the next step runs while this step's work is
            // still in flight, for example to answer a dialog or recreate the activity mid-call.
            if (steps.getJSONObject(i).optBoolean("wait", true)) settle();
        }
    }

    /**
     * Only the first matching key counts, in this order: call, permissionResult, activityResult,
     * grant/revoke, encoderRatio, recreate, destroy, query, file. A step with none of these keys
     * does nothing.
     */
    private void step(JSONObject step) throws Exception {
        // Captured before any branch runs, so destroy prints the instance it actually destroyed.
        MainActivity activity = controller.get();
        if (step.has("call")) {
            String method = step.getString("call");
            // Arguments are converted into maps and lists, with any "$draftId" string swapped for
            // the latest captured id.
            Object args = step.has("args") ? toJava(step.get("args")) : null;
            // Set before onMethodCall because the handler may reply synchronously, and that reply
            // clears the flag again.
            awaitingReply = true;
            handler.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
                public void success(Object result) {
                    // Only a Map result with a String draftId updates lastDraftId; every other
                    // result leaves the previous id in place.
                    Object draftId = result instanceof java.util.Map ? ((java.util.Map<?, ?>) result).get("draftId") : null;
                    if (draftId instanceof String) lastDraftId = (String) draftId;
                    reply("success", result);
                }
                // The error details are dropped; only "code: message" is printed.
                public void error(String code, String message, Object details) { reply("error", code + ": " + message); }
                public void notImplemented() { reply("notImplemented", true); }
                private void reply(String outcome, Object value) {
                    awaitingReply = false;
                    print("reply", method, outcome, value);
                }
            });
        } else if (step.has("permissionResult")) {
            // The user answers the dialog: the listed permissions are granted, the others refused.
            JSONArray granted = step.optJSONArray("grant");
            // Nothing is revoked here. The results come from checkSelfPermission, so a permission
            // granted earlier still reports as granted even when it is not in "grant".
            setPermissions(granted, true);
            ShadowActivity.PermissionsRequest request = shadowOf((Activity) activity).getLastRequestedPermission();
            // When no request was recorded, empty name and result arrays are delivered.
            String[] asked = request == null ? new String[0] : request.requestedPermissions;
            int[] results = new int[asked.length];
            for (int i = 0; i < asked.length; i++) results[i] = app.checkSelfPermission(asked[i]);
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            // This prefix is the tag Activity uses for permission results, so the answer reaches
            // onRequestPermissionsResult with the step's value as the request code.
            dispatchResult(activity, "@android:requestPermissions:", step.getInt("permissionResult"), Activity.RESULT_OK, answer);
        } else if (step.has("activityResult")) {
            // The user confirms or cancels the system dialog; on confirm the system deletes the items.
            boolean ok = step.optBoolean("ok");
            // The provider deletes, or keeps, the pending items before the result is dispatched,
            // so on confirm the activity already finds those rows gone.
            if (ok) media.confirmDeleteRequest(); else media.cancelDeleteRequest();
            // A null who sends the result to onActivityResult, with no data.
            dispatchResult(activity, null, step.getInt("activityResult"), ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } else if (step.has("grant") || step.has("revoke")) {
            // Grants are applied before revokes, so a name that appears in both lists ends up
            // revoked.
            setPermissions(step.optJSONArray("grant"), true);
            setPermissions(step.optJSONArray("revoke"), false);
        } else if (step.has("encoderRatio")) {
            setEncoderRatio(step.getDouble("encoderRatio"));
        } else if (step.optBoolean("recreate")) {
            // recreate yields a new MainActivity instance. Calling attach again makes later calls
            // and events use that instance's channels.
            controller.recreate();
            attach();
            print("system", "recreated", "activity", controller.get().toString());
        } else if (step.optBoolean("destroy")) {
            controller.pause().stop().destroy();
            print("system", "destroyed", "activity", activity.toString());
        } else if (step.has("query")) {
            // Prints every row of the uri, with non-blob columns as strings.
            print("rows", step.getString("query"), "rows", query(Uri.parse(step.getString("query"))));
        } else if (step.has("file")) {
            File file = new File(step.getString("file"));
            // text is null when the path does not exist or is not a regular file.
            print("file", file.getPath(), "text", file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null);
        }
    }

    /** Delivers a result the way the system does, also to an activity re-created since the request. */
    private static void dispatchResult(Activity activity, String who, int requestCode, int resultCode, Intent data) {
        // Reflects into Activity's non-public dispatchActivityResult with an explicit activity, so
        // the result is delivered to whichever instance is passed in; "example" fills the final
        // String parameter.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, who),
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data),
                ReflectionHelpers.ClassParameter.from(String.class, "example"));
    }

    /** Wires the Dart side to the channels the activity registered, and listens for events. */
    private void attach() {
        // The map is read straight from the messenger. It must already hold both channel names, or
        // the cast or onListen call fails on null.
        java.util.Map<String, Object> handlers = controller.get().flutterEngine.getBinaryMessenger().handlers;
        // The listener receives null arguments, and every event it gets is printed with kind
        // "event".
        handler = (MethodChannel.MethodCallHandler) handlers.get("ixvarix.mobile/actions");
        ((EventChannel.StreamHandler) handlers.get("ixvarix.mobile/events"))
                .onListen(null, event -> print("event", null, "event", event));
    }

    /**
     * Runs main-looper work until the workers are done and nothing new was printed for a while;
     * a call whose reply has not come yet (its work may wait on an executor) gets longer.
     */
    private void settle() throws Exception {
        // A hard cap of 120 s, so a step that never goes quiet still ends.
        long deadline = System.currentTimeMillis() + 120_000;
        // Quiet time is counted from the start of this settle at the earliest, never from an older
        // print.
        lastOutput = Math.max(lastOutput, System.currentTimeMillis());
        while (System.currentTimeMillis() < deadline) {
            // Runs the queued main-looper tasks, which is where posted replies and events are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so a dialog requested by that work is printed before the
            // step counts as settled.
            reportSystemRequests();
            boolean working = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Any live thread whose name starts with "IxvaRix" counts as ongoing work.
                working |= thread.isAlive() && thread.getName().startsWith("IxvaRix");
            }
            // For example, with no such threads and no reply outstanding, settle returns once 400
            // ms pass with no print; a call still waiting for its reply needs 5000 ms.
            if (!working && System.currentTimeMillis() - lastOutput > (awaitingReply ? 5000 : 400)) return;
            // The pause gives worker threads time to post results before the next idle.
            Thread.sleep(20);
        }
    }

    /**
     * The last request objects already printed. They are compared by identity, so each request
     * prints once even though the shadows keep returning it.
     */
    private ShadowActivity.PermissionsRequest lastPermissions;
    private Object lastSender;
    private Intent lastStarted;

    private void reportSystemRequests() {
        // Reads the current activity, so after a recreate the new instance's requests are the ones
        // seen.
        ShadowActivity shadow = shadowOf((Activity) controller.get());
        ShadowActivity.PermissionsRequest permissions = shadow.getLastRequestedPermission();
        if (permissions != null && permissions != lastPermissions) {
            lastPermissions = permissions;
            print("system", "requestPermissions", "requestCode", permissions.requestCode,
                    "permissions", new JSONArray(java.util.Arrays.asList(permissions.requestedPermissions)));
        }
        ShadowActivity.IntentSenderRequest sender = shadow.getLastIntentSenderRequest();
        if (sender != null && sender != lastSender) {
            lastSender = sender;
            // The provider's pendingDelete is printed with the request, showing what a confirm
            // would delete.
            print("system", "startIntentSenderForResult", "requestCode", sender.requestCode, "pendingDelete", media.pendingDelete.toString());
        }
        // peek does not remove the intent, so the identity check keeps the same intent from
        // printing again.
        Intent started = shadowOf(app).peekNextStartedActivity();
        if (started != null && started != lastStarted) {
            lastStarted = started;
            print("system", "startActivity", "action", started.getAction(), "data", String.valueOf(started.getData()));
        }
    }

    /**
     * Synchronized because replies and events can print from worker threads while the main thread
     * prints too. pairs alternates key and value, and an odd count throws.
     */
    private synchronized void print(String kind, String name, Object... pairs) {
        try {
            JSONObject line = new JSONObject();
            line.put("kind", kind);
            if (name != null) line.put("name", name);
            // JSONObject.wrap turns maps, collections and arrays into JSON values.
            for (int i = 0; i < pairs.length; i += 2) line.put((String) pairs[i], JSONObject.wrap(pairs[i + 1]));
            System.out.println(line);
            // This timestamp is what settle reads to decide that output has gone quiet.
            lastOutput = System.currentTimeMillis();
        } catch (Exception error) {
            // A JSON failure ends the run instead of skipping the line.
            throw new RuntimeException(error);
        }
    }

    private void setPermissions(JSONArray names, boolean granted) throws Exception {
        // A null array changes nothing.
        for (int i = 0; names != null && i < names.length(); i++) {
            if (granted) shadowOf(app).grantPermissions(names.getString(i));
            else shadowOf(app).denyPermissions(names.getString(i));
        }
    }

    /** The device's encoders: each writes ratio times the bytes it is given. */
    private static void setEncoderRatio(double ratio) {
        // Clearing first means only these two encoders exist, and a later encoderRatio step
        // replaces them rather than adding more.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodec.CodecConfig.Codec encode = (in, out) -> {
            // Output size is the input size times the ratio, rounded: 1000 bytes at 0.5 gives 500
            // bytes, and at 1.5 gives 1500.
            int size = (int) Math.round(in.remaining() * ratio);
            // The index wraps with %, so a ratio above 1 repeats the input bytes. Math.max keeps
            // an empty input from dividing by zero; its size is 0 anyway.
            for (int i = 0; i < size; i++) out.put(in.get(in.position() + i % Math.max(in.remaining(), 1)));
            // Marks the whole input as consumed.
            in.position(in.limit());
        };
        // The input buffer is 4096 bytes, and the output buffer grows with ratios above 1 so the
        // larger output fits: a ratio of 1.5 gives 6144, while ratios at or below 1 keep 4096.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(4096, (int) Math.ceil(4096 * Math.max(ratio, 1)), encode);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, config);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, config);
    }

    private void addMedia(JSONObject item) throws Exception {
        String kind = item.getString("kind");
        String name = item.getString("name");
        // Any kind other than "video" is treated as an image, with "DCIM/Camera/" as its default
        // folder.
        String folder = item.optString("folder", "video".equals(kind) ? "Movies/" : "DCIM/Camera/");
        long takenAt = item.optLong("takenAt");
        int width = item.optInt("width", 320);
        int height = item.optInt("height", 240);
        // Drawn for both kinds: a video uses it as frame 0, and an image is compressed from it.
        Bitmap picture = picture(item.optInt("seed"), width, height, item.optBoolean("mark"));
        Uri uri;
        if ("video".equals(kind)) {
            // sizeBytes is required for videos. The bytes come from the seed, so two items with
            // the same seed and size have identical content.
            byte[] data = new byte[item.getInt("sizeBytes")];
            new Random(item.optInt("seed")).nextBytes(data);
            long duration = item.optLong("durationMs", 10_000);
            uri = media.addVideo(data, name, "video/mp4", folder, takenAt, duration);
            // The device's demuxer and metadata reader know this video by its uri, its frame grabber by its file.
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // KEY_DURATION is in microseconds, so 10 000 ms becomes 10 000 000.
            format.setLong(MediaFormat.KEY_DURATION, duration * 1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            for (String volume : new String[] {"external", "external_primary"}) {
                // Registered under both volume spellings so a lookup by either uri finds the
                // video. A uri without "/external_primary/" is registered twice under the same
                // spelling.
                Uri spelled = Uri.parse(uri.toString().replace("/external_primary/", "/" + volume + "/"));
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, spelled), format, data);
                DataSource source = DataSource.toDataSource(app, spelled);
                // These keys are registered with the duration in ms, the width and the height,
                // each as a string.
                ShadowMediaMetadataRetriever.addMetadata(source, 9, String.valueOf(duration));
                ShadowMediaMetadataRetriever.addMetadata(source, 18, String.valueOf(width));
                ShadowMediaMetadataRetriever.addMetadata(source, 19, String.valueOf(height));
            }
            // Keyed by the file behind the uri, matching the path that pathOf resolves from an
            // open descriptor.
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(fileOf(uri)), 0, picture);
        } else {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The JPEG quality defaults to 90.
            picture.compress(Bitmap.CompressFormat.JPEG, item.optInt("quality", 90), jpeg);
            File file = File.createTempFile("example", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg.toByteArray());
            }
            if (item.has("exifOrientation")) {
                // The orientation tag is written into the saved JPEG before the provider learns of
                // the file.
                ExifInterface exif = new ExifInterface(file.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(item.getInt("exifOrientation")));
                exif.saveAttributes();
            }
            uri = media.addImage(file, name, "image/jpeg", folder, takenAt);
        }
        // file is "" when the _data lookup fails.
        print("device", name, "uri", uri.toString(), "file", fileOf(uri));
    }

    private void addContact(JSONObject person) throws Exception {
        // A missing phones or emails array becomes an empty list.
        long id = contacts.addContact(person.optString("name"), strings(person.optJSONArray("phones")), strings(person.optJSONArray("emails")));
        for (String note : strings(person.optJSONArray("notes"))) contacts.addNote(id, note);
        // Each address goes in as one string, with the remaining parts empty.
        for (String address : strings(person.optJSONArray("addresses"))) contacts.addAddress(id, address, "", "", "", "", "");
        if (person.has("company")) contacts.addOrganization(id, person.getString("company"), person.optString("title"));
        if (person.has("birthday")) contacts.addEvent(id, person.getString("birthday"), 3);
        if (person.has("photoSeed")) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Contact photos are 96×96 and never marked.
            picture(person.getInt("photoSeed"), 96, 96, false).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            contacts.setPhoto(id, jpeg.toByteArray());
        }
        print("device", person.optString("name"), "contactId", id);
    }

    /** A picture drawn from a seed; the mark changes a few pixels, so the copy only looks alike. */
    private static Bitmap picture(int seed, int width, int height, boolean mark) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Seeded, so the same seed and size always draw the same background and six rectangles.
        // Each rectangle is a third of the width and height and may run past the edge.
        Random random = new Random(seed);
        canvas.drawColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
        Paint paint = new Paint();
        for (int i = 0; i < 6; i++) {
            paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            float x = random.nextInt(width), y = random.nextInt(height);
            canvas.drawRect(x, y, x + width / 3f, y + height / 3f, paint);
        }
        if (mark) {
            paint.setColor(Color.WHITE);
            // A white 4×4 square at (2,2): a marked and an unmarked picture from the same seed
            // differ only there, plus whatever JPEG compression spreads.
            canvas.drawRect(2, 2, 6, 6, paint);
        }
        return bitmap;
    }

    private String fileOf(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
            // The canonical path resolves symlinks just as the /proc link read in pathOf does, so
            // both give the same spelling of the file. A missing row or any error gives "".
            return cursor != null && cursor.moveToFirst() ? new File(cursor.getString(0)).getCanonicalPath() : "";
        } catch (Exception error) {
            return "";
        }
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            // Reads FileDescriptor's private int field, then resolves /proc/self/fd/N to the
            // opened file's path. Where that fails, fd.toString() is returned instead, and it
            // matches no file registered in addMedia.
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (Exception error) {
            return fd.toString();
        }
    }

    private JSONArray query(Uri uri) throws Exception {
        JSONArray rows = new JSONArray();
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor gives an empty array.
            while (cursor != null && cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Blob columns are skipped. A null column value removes the key in org.json's
                    // put, so null columns do not appear in the row.
                    if (cursor.getType(i) != Cursor.FIELD_TYPE_BLOB) row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.put(row);
            }
        }
        return rows;
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    /** JSON arguments as the Dart codec delivers them: maps, lists, strings, booleans, ints and longs. */
    private static Object toJava(Object value) throws Exception {
        if (value instanceof JSONObject) {
            java.util.HashMap<String, Object> map = new java.util.HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(toJava(((JSONArray) value).get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : "$draftId".equals(value) ? lastDraftId : value;
    }
}

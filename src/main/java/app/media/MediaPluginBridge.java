/*
 * Links the native side to Dart in three roles, and the constructor picks the role. The event role
 * keeps the sink Dart attaches through onListen and wraps every outgoing event as one map. Results
 * from other threads go to its main-thread Handler as dispatch tasks. The media-delete role
 * reports each finished deletion twice, as an event through its event bridge and as a direct
 * reply. Static helpers build the result maps and turn duplicate media groups and contact groups
 * into the plain maps the channel carries.
 */
package app.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.bridge.CleanupGroups;
import app.bridge.ContactEntry;
import app.bridge.ContactGroup;
import app.bridge.GroupStats;
import app.bridge.MediaItem;
import app.bridge.ResultDispatchTask;
import app.contacts.ContactsMediaHelper;
import app.host.HostActivity;
import app.media.scan.MediaScanTask;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One class for three roles, chosen by the constructor; an instance uses only its own role's
 * fields. The event role sends events to the Dart sink, the media-delete role holds the pending
 * system delete request, and the method-channel role wraps the channel the activity registers.
 */
public final class MediaPluginBridge implements EventChannel.StreamHandler {
    /**
     * Only the event constructor sets this Handler, and postResult and sendProgress post through
     * it, so those calls need an event-role instance.
     */
    public Handler handler;
    public HostActivity owner;
    public Object channel;
    /**
     * Holds the sink Dart attached, or null while no one listens; it is read and written only
     * while the lock in channel is held.
     */
    public EventChannel.EventSink name;
    public ContentResolver resolver;
    public CleanupGroups pendingDelete;
    public MediaPluginBridge eventBridge;

    /**
     * Event role. channel is only the lock that guards the sink in name; the kind argument names
     * the role and is not kept.
     */
    public MediaPluginBridge(int kind) {
        handler = new Handler(Looper.getMainLooper());
        // Gives onListen, onCancel and sendEvent one shared lock, so a sink cleared on cancel is
        // never used afterwards.
        channel = new Object();
    }

    /**
     * Media-delete role. Its results are posted as events through eventBridge.
     */
    public MediaPluginBridge(HostActivity activity, MediaPluginBridge eventBridge) {
        owner = activity;
        resolver = activity.getContentResolver();
        this.eventBridge = eventBridge;
    }

    /**
     * Method-channel role.
     */
    public MediaPluginBridge(MethodChannel channel) {
        this.channel = channel;
    }

    public void setMethodHandler(MethodChannel.MethodCallHandler methodHandler) {
        ((MethodChannel) channel).setMethodCallHandler(methodHandler);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        synchronized (channel) {
            // A new listener replaces any earlier sink.
            name = events;
        }
    }

    @Override
    public void onCancel(Object arguments) {
        synchronized (channel) {
            name = null;
        }
    }

    /**
     * Every event reaches Dart as one map {event, taskId, payload, placeholder}. Events sent while
     * no one listens are dropped.
     */
    public void sendEvent(String type, String taskId, HashMap payload, boolean placeholder) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("event", type);
        event.put("taskId", taskId);
        event.put("payload", payload);
        event.put("placeholder", placeholder);
        // The null check and the send happen under one lock, so onCancel cannot clear the sink
        // between them.
        synchronized (channel) {
            if (name != null) name.success(event);
        }
    }

    public void sendScanProgress(String sessionId, String phase, int done, int total, long reclaimBytes, HashMap extras) {
        // Extras are copied first, so the four progress keys override any extras keys with the
        // same names, and the caller's map is left unchanged; this event goes out on the calling
        // thread and is not posted.
        HashMap<String, Object> payload = new HashMap<>(extras);
        payload.put("phase", phase);
        payload.put("done", done);
        payload.put("total", total);
        payload.put("estimatedReclaimBytes", reclaimBytes);
        sendEvent("scanProgress", sessionId, payload, false);
    }

    /** Contact merge result: mergeContactsResult. */
    public void sendCleanupStatus(String taskId, Map result) {
        // The copy gives postResult a map of its own, so putting taskId never touches the caller's
        // map.
        postResult(4, taskId, new HashMap<String, Object>(result));
    }

    /** Contact delete result: deleteContactsResult. */
    public void sendCleanupResult(String taskId, Map result) {
        postResult(2, taskId, new HashMap<String, Object>(result));
    }

    /**
     * May be called from any thread: the compressionProgress event is posted to the main thread.
     */
    public void sendProgress(String taskId, String assetId, String stage, double progress, String message) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("assetId", assetId);
        payload.put("stage", stage);
        payload.put("progress", progress);
        payload.put("message", message);
        // The task carries kind 8, and the main-thread Handler runs it later in posting order.
        handler.post(new MediaScanTask(this, taskId, payload, 8));
    }

    /** Final result of a video compression: compressionResult. */
    public void sendLargeVideoDeleted(String taskId, String assetId, Map result) {
        // The copy keeps assetId out of the caller's map, which notifyFinished also sends as the
        // method reply.
        HashMap<String, Object> event = new HashMap<>(result);
        event.put("assetId", assetId);
        postResult(0, taskId, event);
    }

    /**
     * Media-delete role. The event is posted before the reply is sent on the calling thread, and
     * a request restored after re-creation has no callback, so it is reported only by the event.
     * The pending request is cleared by the callers.
     */
    public void finishDelete(String taskId, String assetType, String cleanupType, HashMap<String, Object> result,
            MethodChannel.Result callback) {
        // taskId goes into result itself, so the reply carries it too; assetType and cleanupType
        // go only into the event copy.
        result.put("taskId", taskId);
        HashMap<String, Object> event = new HashMap<>(result);
        event.put("assetType", assetType);
        event.put("cleanupType", cleanupType);
        // eventBridge posts the event rather than this instance, because this role's constructor
        // sets no Handler.
        eventBridge.postResult(1, taskId, event);
        if (callback != null) callback.success(result);
    }

    /** Posts event kind (ResultDispatchTask) with the task id put in the copied map; null is "". */
    private void postResult(int kind, String taskId, HashMap<String, Object> event) {
        // A null id becomes "" in both the map and the task, so Dart always gets a string.
        String eventTaskId = taskId == null ? "" : taskId;
        event.put("taskId", eventTaskId);
        // placeholder is read back from the map: anything but Boolean.TRUE, a missing key
        // included, counts as false.
        boolean placeholder = Boolean.TRUE.equals(event.get("placeholder"));
        handler.post(new ResultDispatchTask(kind, this, eventTaskId, event, placeholder));
    }

    /**
     * placeholder is true only for an unsupported asset type. The map stays mutable, and an empty
     * message adds no errorMessage key.
     */
    public static HashMap<String, Object> buildDeleteResult(int deletedCount, List<String> failedItems, long freedBytes,
            boolean placeholder, String errorMessage) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("deletedCount", deletedCount);
        // failedItems is copied, so later changes to the caller's list do not reach this result.
        result.put("failedItems", new ArrayList<>(failedItems));
        result.put("freedBytes", freedBytes);
        result.put("placeholder", placeholder);
        if (errorMessage != null && !errorMessage.isEmpty()) {
            result.put("errorMessage", errorMessage);
        }
        return result;
    }

    /**
     * The path must be /<volume>/images/media/<id> for "photo" and "screenshot",
     * /<volume>/video/media/<id> for "video", and either one for "media". Any volume is accepted,
     * for example external or external_primary.
     */
    public static boolean isMatchingMediaUri(Uri uri, String assetType) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 4 || !"media".equals(segments.get(2))) return false;
        String collection = segments.get(1);
        boolean image = "images".equals(collection);
        boolean video = "video".equals(collection);
        if ("photo".equals(assetType) || "screenshot".equals(assetType)) return image;
        if ("video".equals(assetType)) return video;
        // Any other asset type, null included, gives false.
        return "media".equals(assetType) && (image || video);
    }

    /**
     * Groups are ordered by reclaimable bytes (all but the largest copy), largest first. Within a
     * group the largest item comes first and is the one marked isKeep.
     */
    public static List<HashMap<String, Object>> toDuplicateGroupMaps(ArrayList<GroupStats> groups, String unit,
            boolean isVideo, ContactsMediaHelper helper) {
        // The work is done on sorted copies, so the caller's lists keep their order. For example,
        // a 10 MB group whose largest copy is 6 MB frees 4 MB, so it sorts after a 9 MB group
        // whose largest copy is 3 MB, which frees 6 MB.
        ArrayList<GroupStats> sorted = new ArrayList<>(groups);
        // reclaimableBytes holds the largest member's size, so the reclaimable bytes are the rest.
        Collections.sort(sorted, (a, b) -> Long.compare(b.totalBytes - b.reclaimableBytes, a.totalBytes - a.reclaimableBytes));
        String prefix = isVideo ? "duplicate-video-group-" : "duplicate-photo-group-";
        List<HashMap<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            ArrayList<MediaItem> items = new ArrayList<MediaItem>(sorted.get(i).items);
            // Largest first, with ties broken by uri text, so the order, and with it the item
            // marked isKeep, is the same on every run.
            Collections.sort(items, (a, b) -> a.sizeBytes != b.sizeBytes
                    ? Long.compare(b.sizeBytes, a.sizeBytes) : a.uri.toString().compareTo(b.uri.toString()));
            ArrayList<HashMap<String, Object>> itemMaps = new ArrayList<>();
            for (int j = 0; j < items.size(); j++) {
                MediaItem item = items.get(j);
                HashMap<String, Object> map = new HashMap<>();
                map.put("id", item.uri.toString());
                // An empty title is replaced by a generic label, chosen by media kind.
                map.put("title", item.title.isEmpty() ? (isVideo ? "Video" : "Asset") : item.title);
                map.put("sizeBytes", item.sizeBytes);
                map.put("isKeep", j == 0);
                String thumbnail;
                if (isVideo) {
                    // detail holds the video's duration label.
                    map.put("durationLabel", item.detail);
                    // Video thumbnails come from the helper; with no helper the path is empty and
                    // is left out below.
                    thumbnail = helper != null ? helper.extractVideoThumbnail(item.uri) : "";
                } else {
                    thumbnail = createThumbnail(helper, item.uri);
                }
                // A failed thumbnail comes back empty, so thumbnailPath is omitted rather than
                // sent blank.
                if (thumbnail != null && !thumbnail.isEmpty()) {
                    map.put("thumbnailPath", thumbnail);
                }
                itemMaps.add(map);
            }
            HashMap<String, Object> group = new HashMap<>();
            // Ids and titles number the groups from 1 in sorted order, so group 1 frees at least
            // as much as any other group.
            group.put("id", prefix + (i + 1));
            group.put("title", (isVideo ? "重复视频组 " : "重复组 ") + (i + 1));
            // For example, three items and the unit photos give "3 photos".
            group.put("subtitle", items.size() + " " + unit);
            group.put("items", itemMaps);
            out.add(group);
        }
        return out;
    }

    /**
     * Writes a 180×180 JPEG of the photo under the helper's cache dir. Any failure, or a null
     * helper, gives "".
     */
    public static String createThumbnail(ContactsMediaHelper helper, Uri uri) {
        if (helper == null) return "";
        Bitmap decoded = null;
        Bitmap scaled = null;
        try {
            decoded = helper.decodeSampled(uri);
            if (decoded == null) return "";
            // Scaling to exactly 180×180 ignores the aspect ratio, and when the decoded bitmap
            // already has that size the same object may come back.
            scaled = Bitmap.createScaledBitmap(decoded, 180, 180, true);
            // firstHolder is cast to File as the cache root; anything else throws
            // ClassCastException, which the catch turns into "".
            File directory = new File((File) helper.firstHolder, "ixvarix-photo-thumbnails");
            if (!directory.exists() && !directory.mkdirs()) return "";
            // The millisecond time plus the uri hash keep names apart, so thumbnailing the same
            // photo twice writes a new file each time.
            File file = new File(directory, "photo-" + System.currentTimeMillis() + "-"
                    + Math.abs(uri.hashCode()) + ".jpg");
            try (FileOutputStream output = new FileOutputStream(file)) {
                // Quality is 76 on the 0 to 100 JPEG scale.
                scaled.compress(Bitmap.CompressFormat.JPEG, 76, output);
            }
            return file.getAbsolutePath();
        } catch (RuntimeException | IOException ignored) {
            return "";
        } finally {
            // Both bitmaps are recycled on every path, and the scaled one only when it is a
            // separate object, so no bitmap is recycled twice.
            if (scaled != null && scaled != decoded) scaled.recycle();
            if (decoded != null) decoded.recycle();
        }
    }

    public static List<HashMap<String, Object>> toContactGroupMaps(ArrayList<ContactGroup> groups) {
        List<HashMap<String, Object>> out = new ArrayList<>();
        for (ContactGroup group : groups) {
            ArrayList<HashMap<String, Object>> contacts = new ArrayList<>();
            for (Object item : group.entries) {
                // Entries are cast, so a group holding anything but ContactEntry objects throws
                // ClassCastException.
                ContactEntry entry = (ContactEntry) item;
                HashMap<String, Object> map = new HashMap<>();
                // Ids go out as strings, for example 17 as "17"; the list fields below are passed
                // on as the same objects.
                map.put("id", String.valueOf(entry.id));
                map.put("displayName", entry.displayName);
                map.put("displayKey", entry.displayKey);
                map.put("phones", entry.phones);
                map.put("emails", entry.emails);
                map.put("addresses", entry.addresses);
                map.put("notes", entry.notes);
                map.put("extras", entry.extras);
                map.put("hasPhoto", entry.hasPhoto);
                map.put("avatarPath", entry.avatarPath);
                contacts.add(map);
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("id", group.id);
            map.put("title", group.title);
            map.put("countLabel", group.countLabel);
            map.put("subtitle", group.subtitle);
            map.put("reason", group.reason);
            map.put("contacts", contacts);
            out.add(map);
        }
        return out;
    }
}

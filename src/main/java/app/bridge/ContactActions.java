/*
 * Restores pending scan, media-delete, video-compression and contact-task state from a saved
 * Bundle, and runs contact merge, delete and vCard backup against the contacts provider. The
 * MainActivity constructor builds the shared helpers and then reloads each helper's pending state
 * from the bundle. The three-argument constructor builds the contact-actions instance, whose
 * loosely typed fields hold a ContentResolver, the cache directory and restored merge, delete and
 * backup task ids. Merge and delete read provider rows through the query helpers, build a list of
 * ContentProviderOperation and apply it in one batch. Static helpers validate saved JSON task
 * state, normalize values for duplicate detection and shape the result maps returned to callers.
 */
package app.bridge;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;

import app.contacts.ContactText;
import com.ixvarix.app.MainActivity;

import app.permission.PermissionChecker;
import app.contacts.ContactsMediaHelper;
import app.media.MediaPluginBridge;
import app.media.scan.MediaScanTask;
import app.video.PreviewLoader;
import app.video.VideoCompressor;
import io.flutter.plugin.common.MethodCall;
import app.host.HostActivity;
import app.host.ScanSession;
import app.contacts.merge.ContactMerger;
import recovery.ScanRecovery;
import io.flutter.plugin.common.MethodChannel;
import util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores pending media, video and contact actions and runs the contact
 * operations. The activity-level instance keeps its helpers in the shared
 * fields; the contact-actions instance keeps its pending task state in them.
 */
public final class ContactActions {
    /**
     * On the contact-actions instance, holds the restored merge groups, each a map with
     * contactIds, keepContactId and optional selection keys; it is reset to an empty list when no
     * merge task is restored or parsing fails.
     */
    public Object mergeGroups;
    /**
     * Contact id strings of a restored delete task; an empty list when no delete task was
     * restored.
     */
    public Object deleteContactIds;
    public final HostActivity host;
    public final Object contentSource;
    public final Object cacheSource;
    /**
     * Handler on the main looper; both constructors create their own.
     */
    public final Handler mainHandler;
    /**
     * One checker is shared by the contact merger, the contact-actions instance and the content
     * helper built in the first constructor.
     */
    public final PermissionChecker permissions;
    public final MediaPluginBridge eventBridge;
    /**
     * These Object fields hold different types depending on the constructor. The MainActivity
     * constructor puts a disposed flag, a lock, the helpers, an executor and a ScanSession in
     * them. The contact-actions instance keeps restored task ids in them, or null. Each method
     * casts them to the type set by the constructor of the instance it is meant to run on.
     */
    public Object disposedOrMergeState;
    public Object lockOrDeleteState;
    public Object mediaActionsOrMergeTaskId;
    public Object videoCompressorOrMergeTaskId;
    public Object contactActionsOrDeleteTaskId;
    public Object previewLoaderOrDeleteTaskId;
    public Object contactMergerOrBackupTaskId;
    public Object executorOrBackupTaskId;
    public Object scanSessionOrBackupState;

    /**
     * Builds the activity-level helpers first. When bundle is non-null, it then restores four
     * kinds of pending work in order: the scan session, a media delete, a video compression and
     * the contact task JSON. Each step resets its target before reading, so a missing or malformed
     * entry leaves that helper with no pending work instead of a half-filled request.
     */
    public ContactActions(MainActivity activity, Bundle bundle) {
        // Starts as not disposed; loadThumbnail checks this flag before it queues any work.
        disposedOrMergeState = new AtomicBoolean(false);
        lockOrDeleteState = new Object();
        host = activity;
        Looper mainLooper = Looper.getMainLooper();
        mainHandler = new Handler(mainLooper);
        // The single event bridge is passed to the media, video and contact helpers below, so they
        // all post their events through the same object.
        eventBridge = new MediaPluginBridge(17);
        permissions = new PermissionChecker(27, activity);
        ContentResolver contentResolver = activity.getContentResolver();
        File cacheDir = activity.getCacheDir();
        // contentSource gets the helper that also takes the permission checker, and cacheSource
        // gets a second helper over the same resolver and cache directory. On the contact-actions
        // instance these two fields instead hold the raw ContentResolver and the cache File.
        this.contentSource = new ContactsMediaHelper(contentResolver, cacheDir, permissions, 15);
        ContentResolver contentResolver1 = activity.getContentResolver();
        File cacheDir1 = activity.getCacheDir();
        cacheSource = new ContactsMediaHelper(contentResolver1, cacheDir1);
        this.mediaActionsOrMergeTaskId = new MediaPluginBridge(activity, eventBridge);
        this.videoCompressorOrMergeTaskId = new VideoCompressor(activity, eventBridge);
        // The contact-actions instance shares this activity's PermissionChecker and event bridge;
        // its task fields are reset and then restored further down in this constructor.
        this.contactActionsOrDeleteTaskId = new ContactActions(activity, permissions, eventBridge);
        previewLoaderOrDeleteTaskId = new PreviewLoader(activity.getContentResolver(), 12, activity.getCacheDir());
        ContentResolver contentResolver2 = activity.getContentResolver();
        // The merger gets its own single-thread executor, a closed flag set to false, the
        // resolver, the permission checker and the main-thread handler, all assigned directly
        // before it is stored.
        ContactMerger contactMerger = new ContactMerger();
        contactMerger.executor = Executors.newSingleThreadExecutor();
        contactMerger.closed = new AtomicBoolean(false);
        contactMerger.resolver = contentResolver2;
        contactMerger.permissions = permissions;
        contactMerger.handler = mainHandler;
        contactMergerOrBackupTaskId = contactMerger;
        // A separate single-thread executor runs the loads queued by loadThumbnail, one at a time
        // in submission order.
        executorOrBackupTaskId = Executors.newSingleThreadExecutor();
        ScanSession scanSession = new ScanSession();
        // Phase 1 matches the default resolution used below when the saved resolution is absent or
        // cannot be read.
        scanSession.phase = 1;
        this.scanSessionOrBackupState = scanSession;
        scanSession.reset();
        if (bundle != null) {
            // Each read returns null unless the session id is non-blank and at least one known
            // scan type survives filtering.
            Labels pending = readPendingScan(
                    "ixvarix.mobile.pending_scan.session_id", "ixvarix.mobile.pending_scan.types", bundle);
            Labels deferred = readPendingScan(
                    "ixvarix.mobile.deferred_scan.session_id", "ixvarix.mobile.deferred_scan.types", bundle);
            // The resolution is saved as a name. It is matched against the name of each candidate
            // from ScanRecovery.values(3), and stays 1 when it is absent, matches no candidate, or
            // when reading it throws.
            int resolution = 1;
            try {
                String raw = bundle.getString("ixvarix.mobile.pending_scan.resolution");
                if (raw != null) {
                    for (int candidate : ScanRecovery.values(3)) {
                        if (FileUtils.resolutionName(candidate).equals(raw)) {
                            resolution = candidate;
                            break;
                        }
                    }
                }
            } catch (RuntimeException expected) {
                resolution = 1;
            }
            // The session is cleared again and only refilled when a pending scan exists; a
            // deferred scan without a pending one is dropped, and so is the parsed resolution.
            scanSession.reset();
            if (pending != null) {
                scanSession.current = pending;
                scanSession.queued = deferred;
                scanSession.phase = resolution;
            }
        }
        MediaPluginBridge mediaActions = (MediaPluginBridge) this.mediaActionsOrMergeTaskId;
        // Cleared first, so a bundle without a complete pending delete leaves the media helper
        // with none.
        mediaActions.pendingDelete = null;
        if (bundle != null) {
            Bundle pendingDelete = bundle.getBundle("com.ixvarix.app.mobile.media_actions.pending_delete");
            if (pendingDelete != null) {
                String rawTaskId = pendingDelete.getString("taskId");
                String taskId;
                // Ids are trimmed and blank values count as absent, so a task id of spaces behaves
                // like a missing key.
                if (rawTaskId == null || (taskId = rawTaskId.trim()).isEmpty()) {
                    taskId = null;
                }
                String rawAssetType = pendingDelete.getString("assetType");
                String assetType;
                if (rawAssetType == null || (assetType = rawAssetType.trim()).isEmpty()) {
                    assetType = null;
                }
                ArrayList<String> candidateIds = pendingDelete.getStringArrayList("candidateIds");
                ArrayList<String> failedIds = pendingDelete.getStringArrayList("failedIds");
                // A pending delete needs taskId, assetType and the candidate id list. A missing
                // failedIds becomes an empty list and a negative expectedBytes is clamped, e.g. -5
                // becomes 0; a missing cleanupType becomes the empty string.
                if (taskId != null && assetType != null && candidateIds != null) {
                    ArrayList<String> failed = failedIds == null ? new ArrayList<>() : failedIds;
                    long expectedBytes = Math.max(pendingDelete.getLong("expectedBytes", 0L), 0L);
                    String rawCleanupType = pendingDelete.getString("cleanupType");
                    String cleanupType = rawCleanupType == null ? "" : rawCleanupType.toString();
                    mediaActions.pendingDelete = new CleanupGroups(null, candidateIds, failed, expectedBytes,
                            taskId, assetType, cleanupType);
                }
            }
        }
        VideoCompressor videoCompressor = (VideoCompressor) this.videoCompressorOrMergeTaskId;
        // No pending request and not busy, unless a complete saved request is found below.
        videoCompressor.pendingRequest = null;
        videoCompressor.busy = false;
        if (bundle != null) {
            Bundle pendingDelete = bundle.getBundle("com.ixvarix.app.mobile.video_compressor.pending_delete");
            if (pendingDelete != null) {
                String rawTaskId = pendingDelete.getString("taskId");
                String taskId;
                if (rawTaskId == null || (taskId = rawTaskId.trim()).isEmpty()) {
                    taskId = null;
                }
                String rawAssetId = pendingDelete.getString("assetId");
                String assetId;
                if (rawAssetId == null || (assetId = rawAssetId.trim()).isEmpty()) {
                    assetId = null;
                }
                Bundle responseBundle = pendingDelete.getBundle("response");
                // taskId, assetId and the nested response bundle are all required; if any is
                // missing nothing is restored and the compressor stays idle.
                if (taskId != null && assetId != null && responseBundle != null) {
                    // Both byte counts are clamped at 0, so a saved value of -1 restores as 0.
                    long outputBytes = Math.max(pendingDelete.getLong("outputBytes", 0L), 0L);
                    long originalBytes = Math.max(pendingDelete.getLong("originalBytes", 0L), 0L);
                    HashMap<String, Object> response = new HashMap<>();
                    response.put("taskId", VideoCompressor.toSafeString(responseBundle.getString("taskId")));
                    // Missing response entries take defaults: 0 for counts and byte totals, false
                    // for flags and an empty list for failedItems.
                    response.put("compressedCount", responseBundle.getInt("compressedCount", 0));
                    ArrayList<String> failedItems = responseBundle.getStringArrayList("failedItems");
                    response.put("failedItems", failedItems == null ? new ArrayList<>() : failedItems);
                    response.put("freedBytes", responseBundle.getLong("freedBytes", 0L));
                    response.put("outputBytes", responseBundle.getLong("outputBytes", 0L));
                    response.put("inputBytes", responseBundle.getLong("inputBytes", 0L));
                    response.put("placeholder", responseBundle.getBoolean("placeholder", false));
                    response.put("originalDeleted", responseBundle.getBoolean("originalDeleted", false));
                    VideoCompressor.copyString(responseBundle, response, "platform");
                    VideoCompressor.copyString(responseBundle, response, "outputUri");
                    VideoCompressor.copyString(responseBundle, response, "qualityPreset");
                    VideoCompressor.copyString(responseBundle, response, "targetCodec");
                    VideoCompressor.copyString(responseBundle, response, "errorMessage");
                    // The outer bundle's taskId and clamped byte counts overwrite the values
                    // copied from the response, so the restored response agrees with the pending
                    // request; for example a response inputBytes of 900 is replaced by
                    // originalBytes.
                    response.put("taskId", taskId);
                    response.put("outputBytes", outputBytes);
                    response.put("inputBytes", originalBytes);
                    videoCompressor.pendingRequest = new CleanupResult(null, response, assetId, taskId,
                            outputBytes, originalBytes);
                    // Marks the compressor busy so the restored request is treated as still in
                    // progress.
                    videoCompressor.busy = true;
                }
            }
        }
        ContactActions contactActions = (ContactActions) this.contactActionsOrDeleteTaskId;
        // Resets merge, delete and backup state to none before the saved JSON is parsed; the catch
        // block below repeats the same reset.
        contactActions.disposedOrMergeState = null;
        contactActions.mergeGroups = new ArrayList<>();
        contactActions.videoCompressorOrMergeTaskId = null;
        contactActions.mediaActionsOrMergeTaskId = null;
        contactActions.lockOrDeleteState = null;
        contactActions.deleteContactIds = new ArrayList<>();
        contactActions.previewLoaderOrDeleteTaskId = null;
        contactActions.contactActionsOrDeleteTaskId = null;
        contactActions.scanSessionOrBackupState = null;
        contactActions.executorOrBackupTaskId = null;
        contactActions.contactMergerOrBackupTaskId = null;
        if (bundle != null) {
            String state = bundle.getString("com.ixvarix.app.mobile.contact_actions.pending_state");
            // A null or blank state string restores nothing and leaves the reset values.
            if (state != null && !state.trim().isEmpty()) {
                try {
                    JSONObject object = new JSONObject(state);
                    // merge, delete and backup are each optional. A key that is present must hold
                    // an object with valid contents, or the whole state is rejected.
                    PendingTask merge = parseMergeTask(optionalObject(object, "merge"));
                    JSONObject deleteObject = optionalObject(object, "delete");
                    PendingTask delete;
                    if (deleteObject == null) {
                        delete = null;
                    } else {
                        String deleteTaskId = requireString(deleteObject, "taskId");
                        // Delete ids must form a non-empty array of positive decimal id strings.
                        ArrayList<String> contactIds = readContactIds(deleteObject, "contactIds", false);
                        delete = new PendingTask(deleteTaskId, contactIds);
                    }
                    JSONObject backupObject = optionalObject(object, "backup");
                    String backupTaskId;
                    if (backupObject == null) {
                        backupTaskId = null;
                    } else {
                        backupTaskId = requireString(backupObject, "taskId");
                    }
                    // Fields are assigned only after all three parts parsed, so a failure in any
                    // part leaves no partly restored task.
                    if (merge != null) {
                        // The merge task id is written to two fields at once; the delete and
                        // backup ids below follow the same two-field pattern.
                        contactActions.videoCompressorOrMergeTaskId = contactActions.mediaActionsOrMergeTaskId = merge.taskId;
                        contactActions.mergeGroups = merge.items;
                    }
                    if (delete != null) {
                        contactActions.previewLoaderOrDeleteTaskId = contactActions.contactActionsOrDeleteTaskId = delete.taskId;
                        contactActions.deleteContactIds = delete.items;
                    }
                    if (backupTaskId != null) {
                        contactActions.contactMergerOrBackupTaskId = backupTaskId;
                        contactActions.executorOrBackupTaskId = backupTaskId;
                    }
                } catch (JSONException | RuntimeException e) {
                    contactActions.disposedOrMergeState = null;
                    contactActions.mergeGroups = new ArrayList<>();
                    contactActions.videoCompressorOrMergeTaskId = null;
                    contactActions.mediaActionsOrMergeTaskId = null;
                    contactActions.lockOrDeleteState = null;
                    contactActions.deleteContactIds = new ArrayList<>();
                    contactActions.previewLoaderOrDeleteTaskId = null;
                    contactActions.contactActionsOrDeleteTaskId = null;
                    contactActions.scanSessionOrBackupState = null;
                    contactActions.executorOrBackupTaskId = null;
                    contactActions.contactMergerOrBackupTaskId = null;
                }
            }
        }
    }

    /**
     * Builds the contact-actions instance. contentSource is the activity's ContentResolver and
     * cacheSource its cache directory; the query, merge, delete and backup methods cast these
     * fields back to those types. The merge and delete lists start empty and the other shared
     * fields stay null until restored state sets them.
     */
    public ContactActions(HostActivity activity, PermissionChecker permissions, MediaPluginBridge eventBridge) {
        mergeGroups = new ArrayList<>();
        deleteContactIds = new ArrayList<>();
        host = activity;
        contentSource = activity.getContentResolver();
        cacheSource = activity.getCacheDir();
        mainHandler = new Handler(Looper.getMainLooper());
        this.permissions = permissions;
        this.eventBridge = eventBridge;
    }

    /**
     * Produces the comparison form used by duplicate keys. Null, blank strings and empty arrays
     * give the empty string. A byte array gives "blob:" plus its length, so two 2048-byte photos
     * compare equal. Anything else is trimmed, inner whitespace runs become one space, and the
     * text is lower-cased in the root locale, e.g. "  Main   St " becomes "main st".
     */
    public static String normalizeValue(Object value) {
        if (isEmptyValue(value)) return "";
        if (value instanceof byte[]) return "blob:" + ((byte[]) value).length;
        return value.toString().trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Null becomes the empty string so address and organization parts can be passed on without
     * null checks.
     */
    public static String stringOf(Object value) {
        if (value == null) return "";
        return value.toString();
    }

    /**
     * Returns null only when the key is absent. A present key holding JSON null, a string or an
     * array throws, so callers can treat null as "not requested".
     */
    public static JSONObject optionalObject(JSONObject object, String key) throws JSONException {
        if (!object.has(key)) return null;
        Object value = object.get(key);
        if (!(value instanceof JSONObject)) {
            throw new JSONException(key.concat(" must be an object"));
        }
        return (JSONObject) value;
    }

    /**
     * Parses a decimal id, clamping negatives to 0 and returning 0 for null or unparsable text;
     * callers treat 0 as invalid, so "-3" and "abc" both give 0.
     */
    public static long parseLongOrZero(String value) {
        long parsed = 0L;
        if (value != null) {
            try {
                parsed = Math.max(Long.parseLong(value.toString()), 0L);
            } catch (NumberFormatException ignored) {
            }
        }
        return parsed;
    }

    /**
     * Validates one saved merge task and converts it to plain maps. taskId must be a non-empty
     * string without outer spaces and groups a non-empty array. Each group needs two or more
     * positive contact ids and a keepContactId among them. selectedFields may only name the seven
     * default merge fields. selectedValues keys are limited to six fields, without "name", and
     * avatar values must be contact ids. The first violation throws and rejects the whole task.
     */
    public static PendingTask parseMergeTask(JSONObject object) throws JSONException {
        if (object == null) return null;
        String taskId = requireString(object, "taskId");
        Object rawGroups = object.get("groups");
        if (!(rawGroups instanceof JSONArray)) {
            throw new JSONException("groups must be an array");
        }
        JSONArray groups = (JSONArray) rawGroups;
        if (groups.length() == 0) {
            throw new JSONException("groups must not be empty");
        }
        ArrayList<HashMap<String, Object>> parsedGroups = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            Object rawGroup = groups.get(i);
            if (!(rawGroup instanceof JSONObject)) {
                throw new JSONException("merge group must be an object");
            }
            JSONObject group = (JSONObject) rawGroup;
            ArrayList<String> contactIds = readContactIds(group, "contactIds", false);
            // Two ids are the minimum: one contact to keep and at least one to fold in. Repeated
            // ids are not removed here, so ["5","5"] passes this check.
            if (contactIds.size() < 2) {
                throw new JSONException("contactIds must contain at least two IDs");
            }
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("contactIds", contactIds);
            String keepContactId = requireString(group, "keepContactId");
            if (!isPositiveId(keepContactId)) {
                throw new JSONException("keepContactId must be a positive ID string");
            }
            // contains compares exact strings, so "7" matches a listed "7" but "07" does not, even
            // though both parse to 7.
            if (!contactIds.contains(keepContactId)) {
                throw new JSONException("keepContactId must belong to contactIds");
            }
            entry.put("keepContactId", keepContactId);
            // An absent selectedContactIds is stored as an empty list, while absent selectedFields
            // or selectedValues leave their keys out of the entry.
            if (group.has("selectedContactIds")) {
                entry.put("selectedContactIds", readContactIds(group, "selectedContactIds", true));
            } else {
                entry.put("selectedContactIds", new ArrayList<String>());
            }
            if (group.has("selectedFields")) {
                ArrayList<String> selectedFields = readStringArray(group, "selectedFields", true);
                for (String field : selectedFields) {
                    // Checked against the full default set, which includes "name", unlike the
                    // selectedValues whitelist below.
                    if (!defaultMergeFields().contains(field)) {
                        throw new JSONException("selectedFields contains an unknown field");
                    }
                }
                entry.put("selectedFields", selectedFields);
            }
            if (group.has("selectedValues")) {
                Object rawValues = group.get("selectedValues");
                if (!(rawValues instanceof JSONObject)) {
                    throw new JSONException("selectedValues must be an object");
                }
                JSONObject values = (JSONObject) rawValues;
                HashMap<String, Object> selectedValues = new HashMap<>();
                JSONArray names = values.names();
                // names() is null for an empty object, which yields an empty selectedValues map
                // rather than an error.
                if (names != null) {
                    for (int j = 0; j < names.length(); j++) {
                        Object rawName = names.get(j);
                        if (!(rawName instanceof String)) {
                            throw new JSONException("selectedValues field must be a string");
                        }
                        String field = (String) rawName;
                        if (!"phone".equals(field) && !"email".equals(field) && !"address".equals(field)
                                && !"birthdayCompany".equals(field) && !"avatar".equals(field)
                                && !"note".equals(field)) {
                            throw new JSONException("selectedValues contains an unknown field");
                        }
                        ArrayList<String> fieldValues = readStringArray(values, field, true);
                        // Avatar choices name a source contact rather than a value, so each must
                        // be a positive id string.
                        if ("avatar".equals(field)) {
                            for (String source : fieldValues) {
                                if (!isPositiveId(source)) {
                                    throw new JSONException("avatar source must be a contact ID");
                                }
                            }
                        }
                        selectedValues.put(field, fieldValues);
                    }
                }
                entry.put("selectedValues", selectedValues);
            }
            parsedGroups.add(entry);
        }
        return new PendingTask(taskId, parsedGroups);
    }

    /** Reads a non-negative long column; missing or null columns read as 0. */
    public static long readLongColumn(Cursor cursor, int index) {
        if (index < 0 || cursor.isNull(index)) return 0L;
        return Math.max(cursor.getLong(index), 0L);
    }

    /**
     * Keeps only the four known scan types after trimming. Unknown entries, nulls and blanks are
     * dropped and repeats collapse in the set, e.g. [" photos", "audio", "photos"] gives {photos}.
     * A null input gives an empty set.
     */
    public static HashSet<String> filterScanTypes(Iterable<?> types) {
        HashSet<String> filtered = new HashSet<>();
        if (types != null) {
            for (Object item : types) {
                String type = item == null ? "" : item.toString().trim();
                switch (type) {
                    case "photos":
                    case "videos":
                    case "contacts":
                    case "screenshots":
                        filtered.add(type);
                        break;
                    default:
                        break;
                }
            }
        }
        return filtered;
    }

    /**
     * Reads a string array, then requires every entry to be a positive decimal id; allowEmpty only
     * decides whether [] is accepted.
     */
    public static ArrayList<String> readContactIds(JSONObject object, String key, boolean allowEmpty)
            throws JSONException {
        ArrayList<String> ids = readStringArray(object, key, allowEmpty);
        for (String id : ids) {
            if (!isPositiveId(id)) {
                throw new JSONException(key.concat(" contains an invalid contact ID"));
            }
        }
        return ids;
    }

    /**
     * Accepts only a non-empty JSON string with no leading or trailing whitespace; " 12" is
     * rejected rather than trimmed. object.get throws JSONException for a missing key, so absence
     * is an error as well.
     */
    public static String requireString(JSONObject object, String key) throws JSONException {
        Object raw = object.get(key);
        if (!(raw instanceof String)) {
            throw new JSONException(key.concat(" must be a string"));
        }
        String value = (String) raw;
        if (!value.equals(value.trim())) {
            throw new JSONException(key.concat(" must not contain outer whitespace"));
        }
        if (value.isEmpty()) {
            throw new JSONException(key.concat(" must not be empty"));
        }
        return value;
    }

    /**
     * Every element must itself be a JSON string; numbers such as [12] are rejected rather than
     * converted.
     */
    public static ArrayList<String> readStringArray(JSONObject object, String key, boolean allowEmpty)
            throws JSONException {
        Object raw = object.get(key);
        if (!(raw instanceof JSONArray)) {
            throw new JSONException(FileUtils.concat(key, " must be an array"));
        }
        JSONArray array = (JSONArray) raw;
        if (!allowEmpty && array.length() == 0) {
            throw new JSONException(FileUtils.concat(key, " must not be empty"));
        }
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            if (!(item instanceof String)) {
                throw new JSONException(FileUtils.concat(key, " values must be strings"));
            }
            values.add((String) item);
        }
        return values;
    }

    /**
     * Returns a copy, leaving the caller's map unchanged; a null task id is stored as the empty
     * string.
     */
    public static HashMap<String, Object> withTaskId(String taskId, HashMap<String, Object> result) {
        HashMap<String, Object> enriched = new HashMap<>(result);
        enriched.put("taskId", taskId == null ? "" : taskId);
        return enriched;
    }

    /**
     * Returns null when reading the bundle throws, when the session id is blank, or when no known
     * scan type remains after filtering. The returned session id is trimmed.
     */
    public static Labels readPendingScan(String sessionKey, String typesKey, Bundle bundle) {
        String sessionId;
        ArrayList<String> types;
        try {
            sessionId = bundle.getString(sessionKey);
            types = bundle.getStringArrayList(typesKey);
        } catch (RuntimeException e) {
            return null;
        }
        if (sessionId != null && !sessionId.trim().isEmpty()) {
            HashSet<String> filtered = filterScanTypes(types);
            if (!filtered.isEmpty()) {
                return new Labels(sessionId.trim(), filtered);
            }
        }
        return null;
    }

    /**
     * Counterpart of readPendingScan: writes the session id and filtered types only when both are
     * usable, and otherwise removes both keys so a stale pair cannot be restored later.
     */
    public static void writePendingScan(Bundle bundle, String sessionKey, String typesKey, Labels scan) {
        if (scan != null) {
            String sessionId = scan.name;
            if (!sessionId.isEmpty()) {
                ArrayList<String> types = new ArrayList<>(filterScanTypes(scan.tags));
                if (types.isEmpty()) {
                    bundle.remove(sessionKey);
                    bundle.remove(typesKey);
                    return;
                }
                bundle.putString(sessionKey, sessionId);
                bundle.putStringArrayList(typesKey, types);
                return;
            }
        }
        bundle.remove(sessionKey);
        bundle.remove(typesKey);
    }

    /**
     * Wraps one id for the id-list query helpers. A non-positive id gives an empty list, which
     * those helpers answer with an empty result without querying.
     */
    public static ArrayList<Long> singleton(long value) {
        ArrayList<Long> values = new ArrayList<>();
        if (value > 0L) values.add(Long.valueOf(value));
        return values;
    }

    /**
     * Input that is not a List yields an empty list; null elements and elements whose string form
     * is empty are skipped.
     */
    public static ArrayList<String> toStringList(Object value) {
        if (!(value instanceof List)) return new ArrayList<>();
        List<?> source = (List<?>) value;
        ArrayList<String> out = new ArrayList<>();
        if (source != null) {
            for (Object item : source) {
                if (item == null) continue;
                String text = item.toString();
                if (!text.isEmpty()) out.add(text);
            }
        }
        return out;
    }

    /**
     * errorCode must be non-null; the empty string means no errorCode key is added.
     */
    public static HashMap<String, Object> scanStartResult(String errorCode, boolean started) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("started", started);
        result.put("placeholder", Boolean.FALSE);
        if (!errorCode.isEmpty()) result.put("errorCode", errorCode);
        return result;
    }

    /**
     * Returns a new mutable set on every call, so a caller may change it without affecting others.
     * mergeContacts uses it when no selectedFields argument is given.
     */
    public static HashSet<String> defaultMergeFields() {
        HashSet<String> fields = new HashSet<>();
        fields.add("name");
        fields.add("phone");
        fields.add("email");
        fields.add("address");
        fields.add("note");
        fields.add("avatar");
        fields.add("birthdayCompany");
        return fields;
    }

    /**
     * Duplicates are detected on the lower-cased result of ContactText.collapseSpaces. The first
     * spelling seen is kept, and blank input is ignored.
     */
    public static void addUniqueName(ArrayList<String> names, HashSet<String> seen, String name) {
        String value = name.trim();
        if (value.isEmpty()) return;
        String key = ContactText.collapseSpaces(value).toLowerCase(Locale.ROOT);
        if (key.isEmpty() || seen.contains(key)) return;
        // The trimmed original is stored rather than the key, so the first spelling's case is
        // kept; "Call Bob" followed by "call bob" keeps only "Call Bob".
        names.add(value);
        seen.add(key);
    }

    /**
     * errorMessage is added only for a non-empty error, so callers test whether the key is present
     * rather than its value.
     */
    public static HashMap<String, Object> backupResult(
            int backedUpCount, long outputBytes, String backupPath,
            String error, ArrayList<String> failedItems) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("backedUpCount", backedUpCount);
        result.put("backupPath", backupPath);
        result.put("outputBytes", outputBytes);
        result.put("failedItems", failedItems);
        result.put("placeholder", Boolean.FALSE);
        if (error != null && !error.isEmpty()) result.put("errorMessage", error);
        return result;
    }

    /**
     * As in the backup result, errorMessage is present only when a non-empty message is given.
     */
    public static HashMap<String, Object> mergeResult(
            int mergedCount, String errorMessage, ArrayList<?> failedGroups) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("mergedCount", mergedCount);
        result.put("failedGroups", failedGroups);
        result.put("placeholder", Boolean.FALSE);
        if (errorMessage != null && !errorMessage.isEmpty()) {
            result.put("errorMessage", errorMessage);
        }
        return result;
    }

    /**
     * Copies each map into a new HashMap, but values inside the maps are shared with the source.
     */
    public static <K, V> ArrayList<Map<K, V>> copyMaps(List<? extends Map<K, V>> maps) {
        ArrayList<Map<K, V>> copy = new ArrayList<>();
        for (Map<K, V> map : maps) {
            copy.add(new HashMap<K, V>(map));
        }
        return copy;
    }

    /**
     * Joins "key=value" pairs, separated by "|", for the listed keys whose normalized value is
     * non-empty, in key order. For keys [city, country] with " Paris " and null the result is
     * "city=paris". An empty result means the row has nothing to compare.
     */
    public static String buildDedupKey(ContactRow row, String[] keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String value = normalizeValue(row.values.get(key));
            if (!value.isEmpty()) {
                if (sb.length() > 0) sb.append('|');
                sb.append(key).append('=').append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Rows whose key would be empty are left out, so rows with no usable values never count as
     * already present.
     */
    public static HashSet<String> dedupKeys(ArrayList<ContactRow> rows, String[] dedupKeys) {
        HashSet<String> out = new HashSet<>();
        for (ContactRow row : rows) {
            String dedupKey = buildDedupKey(row, dedupKeys);
            if (!dedupKey.isEmpty()) out.add(dedupKey);
        }
        return out;
    }

    /**
     * Tries a plain delete. If that is refused, the file is truncated to zero bytes and deleted
     * once more, so a leftover backup holds no contact data. Every failure is swallowed.
     */
    public static void deleteFileQuietly(File file) {
        if (!file.exists()) return;
        try {
            if (file.delete()) return;
        } catch (SecurityException ignored) {
        }
        // Truncate the file when the delete is refused.
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.getChannel().truncate(0L);
        } catch (IOException | SecurityException ignored) {
        }
        // Best-effort second delete.
        try {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * freedBytes is always 0 for contact deletes.
     */
    public static HashMap<String, Object> deleteResult(
            int deletedCount, String errorMessage, ArrayList<String> failedItems) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("deletedCount", deletedCount);
        result.put("failedItems", failedItems);
        result.put("freedBytes", 0L);
        result.put("placeholder", Boolean.FALSE);
        if (errorMessage != null && !errorMessage.isEmpty()) {
            result.put("errorMessage", errorMessage);
        }
        return result;
    }

    /**
     * Returns an empty backup result whose failedItems lists the single category "contacts".
     */
    public static HashMap<String, Object> contactsErrorResult(String errorMessage) {
        ArrayList<String> categories = new ArrayList<>();
        categories.add("contacts");
        return backupResult(0, 0L, "", errorMessage, categories);
    }

    /**
     * Builds an insert of one data row for the kept raw contact, copying only projection columns
     * that hold non-empty values; columns missing from the row are not set on the insert.
     */
    public static ContentProviderOperation buildInsertOp(
            long rawId, String mimeType, ContactRow row, String[] projection) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
        for (String column : projection) {
            Object value = row.values.get(column);
            if (!isEmptyValue(value)) {
                builder.withValue(column, value);
            }
        }
        return builder.build();
    }

    /**
     * Null, an empty byte array and a whitespace-only string count as empty; numbers, including 0,
     * never do.
     */
    public static boolean isEmptyValue(Object value) {
        if (value == null) return true;
        if (value instanceof byte[]) return ((byte[]) value).length == 0;
        if (value instanceof String) return ((String) value).trim().isEmpty();
        return false;
    }

    /**
     * Accepts only ASCII digits whose value is above zero; "0", "-1", "+1" and " 1" fail, and
     * digit strings too long for a long fail through the NumberFormatException branch.
     */
    public static boolean isPositiveId(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character < '0' || character > '9') return false;
        }
        try {
            return Long.parseLong(value) > 0L;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static JSONArray toJsonArray(List<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(toJsonValue(item));
        }
        return array;
    }

    /**
     * Converts maps, lists, strings, numbers and booleans into org.json values recursively. Null
     * becomes JSONObject.NULL, map entries with null keys are skipped, and any other object is
     * stored as its toString() text.
     */
    public static Object toJsonValue(Object value) throws JSONException {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getKey() != null) {
                    object.put(entry.getKey().toString(), toJsonValue(entry.getValue()));
                }
            }
            return object;
        }
        if (value instanceof List) {
            return toJsonArray((List<?>) value);
        }
        if (!(value instanceof String) && !(value instanceof Number)) {
            if (value instanceof Boolean) return value;
            value = value.toString();
        }
        return value;
    }

    /**
     * Uses the caller's trimmed taskId when present; otherwise builds the prefix, a dash and the
     * current time in milliseconds.
     */
    public static String resolveTaskId(MethodCall call, String prefix) {
        String taskId = (String) call.argument("taskId");
        if (taskId != null) {
            String trimmed = taskId.trim();
            if (!trimmed.isEmpty()) return trimmed;
        }
        return prefix + "-" + System.currentTimeMillis();
    }

    /**
     * Normalizes a selected value so it compares with values read from the provider. Phones keep
     * digits only; emails are trimmed and lower-cased, matching the email key built in
     * queryDataValues; address, birthdayCompany and note collapse spaces and lower-case; other
     * fields, such as avatar ids, are only trimmed.
     */
    public static String normalizeField(String value, String fieldName) {
        if ("phone".equals(fieldName)) {
            return ContactText.digitsOnly(value);
        } else if ("email".equals(fieldName)) {
            return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        } else if ("address".equals(fieldName) || "birthdayCompany".equals(fieldName)) {
            return ContactText.collapseSpaces(value).toLowerCase(Locale.ROOT);
        } else if ("note".equals(fieldName)) {
            return ContactText.collapseSpaces(value).toLowerCase(Locale.ROOT);
        }
        return value == null ? "" : value.trim();
    }

    /**
     * Empty keys are skipped here; queryDataValues already drops them, so this is a second guard.
     */
    public static HashSet<String> collectKeys(ArrayList<KeyedValue> values) {
        HashSet<String> keys = new HashSet<>();
        for (KeyedValue value : values) {
            if (!value.key.isEmpty()) keys.add(value.key);
        }
        return keys;
    }

    /**
     * Maps contact ids to the ids of their non-deleted raw contacts with one IN query. An empty
     * input returns an empty list without querying, and a SecurityException ends reading early
     * with the ids collected so far.
     */
    public ArrayList<Long> queryRawContactIds(ArrayList<Long> contactIds) {
        ArrayList<Long> rawContactIds = new ArrayList<>();
        if (contactIds.isEmpty()) return rawContactIds;
        String selection = ContactsContract.RawContacts.DELETED + "=0 AND "
                + ContactsContract.RawContacts.CONTACT_ID
                + " IN (" + ContactText.placeholders(contactIds.size()) + ")";
        try (Cursor cursor = ((ContentResolver) this.contentSource).query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                selection,
                ContactText.idArgs(contactIds),
                null)) {
            if (cursor == null) return rawContactIds;
            int index = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
            while (cursor.moveToNext()) {
                long value = readLongColumn(cursor, index);
                if (value > 0L) rawContactIds.add(Long.valueOf(value));
            }
        } catch (SecurityException ignored) {
            // The rows read so far are returned.
        }
        return rawContactIds;
    }

    /**
     * Reads data rows of one MIME type for the given contacts and stores each as a ContactRow of
     * its non-empty column values. Values keep their cursor type: integers as Long, floats as
     * Double, strings and blobs as they are. A row is kept only if at least one nonEmptyColumns
     * column normalizes to something non-empty, so an empty nonEmptyColumns array drops every row.
     */
    public ArrayList<ContactRow> queryDataRows(ArrayList<Long> contactIds, String mimeType,
                                               String[] projection, String[] nonEmptyColumns) {
        ArrayList<ContactRow> rows = new ArrayList<>();
        if (contactIds.isEmpty()) return rows;
        // CONTACT_ID and MIMETYPE are prepended to the caller's projection, but only the caller's
        // columns are copied into the row values.
        String[] fullProjection = new String[projection.length + 2];
        fullProjection[0] = ContactsContract.Data.CONTACT_ID;
        fullProjection[1] = ContactsContract.Data.MIMETYPE;
        System.arraycopy(projection, 0, fullProjection, 2, projection.length);

        String selection = ContactsContract.Data.CONTACT_ID + " IN (" + ContactText.placeholders(contactIds.size())
                + ") AND " + ContactsContract.Data.MIMETYPE + "=?";

        try (Cursor cursor = ((ContentResolver) this.contentSource).query(
                ContactsContract.Data.CONTENT_URI,
                fullProjection,
                selection,
                ContactText.idArgsWithMimeType(mimeType, contactIds),
                null)) {
            if (cursor == null) return rows;
            while (cursor.moveToNext()) {
                ContactRow row = new ContactRow();
                HashMap<String, Object> values = row.values;
                row.mimeType = mimeType;
                for (String column : projection) {
                    int columnIndex = cursor.getColumnIndex(column);
                    Object value = null;
                    if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                        int type = cursor.getType(columnIndex);
                        switch (type) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                value = cursor.getLong(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                value = cursor.getDouble(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                value = columnIndex >= 0 && !cursor.isNull(columnIndex)
                                        ? cursor.getString(columnIndex) : "";
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                value = cursor.getBlob(columnIndex);
                                break;
                            default:
                                value = null;
                                break;
                        }
                    }
                    // Empty strings and blobs are not stored, so a missing key and an empty value
                    // look the same to buildDedupKey and buildInsertOp.
                    if (!isEmptyValue(value)) {
                        values.put(column, value);
                    }
                }
                for (String column : nonEmptyColumns) {
                    if (!normalizeValue(values.get(column)).isEmpty()) {
                        rows.add(row);
                        break;
                    }
                }
            }
        } catch (SecurityException ignored) {
            // The rows read so far are returned.
        }
        return rows;
    }

    public ArrayList<KeyedValue> queryDataValues(Uri uri, ArrayList<Long> contactIds, boolean isPhone) {
        ArrayList<KeyedValue> values = new ArrayList<>();
        if (contactIds.isEmpty()) return values;
        String selection = ContactsContract.Data.CONTACT_ID + " IN ("
                + ContactText.placeholders(contactIds.size()) + ")";
        try (Cursor cursor = ((ContentResolver) this.contentSource).query(uri,
                new String[]{ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.DATA1},
                selection,
                ContactText.idArgs(contactIds),
                null)) {
            if (cursor == null) return values;
            int valueIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
            while (cursor.moveToNext()) {
                String raw = valueIndex >= 0 && !cursor.isNull(valueIndex)
                        ? cursor.getString(valueIndex)
                        : "";
                String key = "";
                if (isPhone) {
                    key = ContactText.digitsOnly(raw);
                } else if (raw != null) {
                    key = raw.trim().toLowerCase(Locale.ROOT);
                }
                if (!key.isEmpty()) values.add(new KeyedValue(raw, key));
            }
        } catch (SecurityException ignored) {
            // Partial data is returned when the table is not readable.
        }
        return values;
    }

    /**
     * Reads note rows with their data row id and owning contact id. Notes that are blank after
     * trimming are skipped and the stored text is trimmed. The data id is later used to update or
     * delete the kept contact's note rows.
     */
    public ArrayList<ContactNote> queryNotes(ArrayList<Long> contactIds) {
        ArrayList<ContactNote> notes = new ArrayList<>();
        if (contactIds.isEmpty()) return notes;
        String selection = ContactsContract.Data.CONTACT_ID + " IN ("
                + ContactText.placeholders(contactIds.size()) + ") AND "
                + ContactsContract.Data.MIMETYPE + "=?";
        try (Cursor cursor = ((ContentResolver) this.contentSource).query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID,
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.DATA1},
                selection,
                ContactText.idArgsWithMimeType(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, contactIds),
                null)) {
            if (cursor == null) return notes;
            int idIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
            int contactIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int textIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
            while (cursor.moveToNext()) {
                String text = (textIndex >= 0 && !cursor.isNull(textIndex)
                        ? cursor.getString(textIndex)
                        : "").trim();
                if (text.isEmpty()) continue;
                notes.add(new ContactNote(readLongColumn(cursor, idIndex),
                        readLongColumn(cursor, contactIndex), text));
            }
        } catch (SecurityException ignored) {
            // No note is created when this detail table is not readable.
        }
        return notes;
    }

    /** Inserts one source value unless the same merge key is already present. */
    public void appendFieldOps(
            ArrayList<ContentProviderOperation> ops,
            long keepRawId,
            long keepContactId,
            ArrayList<Long> contactIds,
            String mimeType,
            String[] projection,
            String[] dedupKeys,
            Set<String> selectedSources,
            String fieldName) {
        // Keys already on the kept contact are collected first so its existing values are not
        // inserted again. The set grows as inserts are added, so the same value found on two
        // duplicates is inserted once.
        HashSet<String> keepKeys = dedupKeys(queryDataRows(singleton(keepContactId),
                mimeType, projection, dedupKeys), dedupKeys);
        // contactIds includes the kept contact, whose own rows already match keepKeys and are
        // therefore skipped.
        ArrayList<ContactRow> rows = queryDataRows(contactIds, mimeType,
                projection, dedupKeys);
        for (ContactRow row : rows) {
            String dedupKey = buildDedupKey(row, dedupKeys);

            // 校验预览步骤中勾选的选中源
            if (selectedSources != null) {
                // With a selection set, each row's display line for the field is rebuilt and
                // normalized the same way mergeContacts normalizes the selected values; the row is
                // used only if that line is in the set. A null set applies no filter.
                String sourceValue;
                if ("address".equals(fieldName)) {
                    HashMap<String, Object> values = row.values;
                    sourceValue = ContactText.addressLine(
                            stringOf(values.get(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)),
                            stringOf(values.get(ContactsContract.CommonDataKinds.StructuredPostal.STREET)),
                            stringOf(values.get(ContactsContract.CommonDataKinds.StructuredPostal.CITY)),
                            stringOf(values.get(ContactsContract.CommonDataKinds.StructuredPostal.REGION)),
                            stringOf(values.get(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)),
                            stringOf(values.get(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY))
                    );
                } else if ("birthdayCompany".equals(fieldName)) {
                    String rowMimeType = row.mimeType;
                    HashMap<String, Object> values = row.values;
                    if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(rowMimeType)) {
                        sourceValue = ContactText.organizationLine(
                                stringOf(values.get(ContactsContract.CommonDataKinds.Organization.COMPANY)),
                                stringOf(values.get(ContactsContract.CommonDataKinds.Organization.TITLE)),
                                stringOf(values.get(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)),
                                stringOf(values.get(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION))
                        );
                    } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(row.mimeType)) {
                        sourceValue = ContactText.eventLine(
                                stringOf(values.get(ContactsContract.CommonDataKinds.Event.START_DATE)),
                                stringOf(values.get(ContactsContract.CommonDataKinds.Event.LABEL))
                        );
                    } else {
                        // With no keys, buildDedupKey returns the empty string, so rows of any
                        // other MIME type are compared as an empty source value.
                        sourceValue = buildDedupKey(row, new String[0]);
                    }
                } else {
                    sourceValue = buildDedupKey(row, new String[0]);
                }

                if (!selectedSources.contains(normalizeField(sourceValue, fieldName))) {
                    continue; // 该联系人不在用户预选的合并源联系人来源中
                }
            }

            // Rows with no comparable content are never inserted, whether or not they passed the
            // selection filter.
            if (!dedupKey.isEmpty() && !keepKeys.contains(dedupKey)) {
                ops.add(buildInsertOp(keepRawId, mimeType, row, projection));
                keepKeys.add(dedupKey);
            }
        }
    }

    /**
     * Size of the buffer used to copy each vCard stream.
     */
    private static final int BACKUP_BUFFER_BYTES = 8 * 1024;

    /**
     * Writes the vCard of every readable contact into one VCF file in the cache
     * directory. Contacts whose vCard cannot be read are listed in failedItems;
     * the file is deleted when nothing was exported or reading fails.
     */
    public HashMap<String, Object> exportBackup() {
        // The millisecond timestamp gives each backup file its own name unless two exports start
        // in the same millisecond.
        File backup = new File((File) cacheSource,
                "ixvarix-contacts-backup-" + System.currentTimeMillis() + ".vcf");
        ArrayList<String> failedItems = new ArrayList<>();

        try (Cursor contacts = ((ContentResolver) this.contentSource).query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.LOOKUP_KEY},
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC")) {
            // A null cursor means the provider could not be queried; nothing has been written yet,
            // so deleteFileQuietly finds no file and returns.
            if (contacts == null) {
                deleteFileQuietly(backup);
                return backupResult(0, 0L, "", "无法读取通讯录。", failedItems);
            }
            int idIndex = contacts.getColumnIndex(ContactsContract.Contacts._ID);
            int lookupIndex = contacts.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
            int exported = 0;
            byte[] copyBuffer = new byte[BACKUP_BUFFER_BYTES];

            try (FileOutputStream output = new FileOutputStream(backup, false)) {
                while (contacts.moveToNext()) {
                    // Contacts without a lookup key cannot be read through the vCard URI and are
                    // recorded by id, or by the empty string when the id is null too.
                    String contactId = contacts.getString(idIndex);
                    String lookup = contacts.getString(lookupIndex);
                    if (lookup == null || lookup.isEmpty()) {
                        failedItems.add(contactId != null ? contactId : "");
                        continue;
                    }
                    Uri uri = Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_VCARD_URI, lookup);
                    // Each vCard is read fully into memory before any byte reaches the backup
                    // file, so a read failure midway leaves no partial vCard in the output.
                    try (ByteArrayOutputStream vcardBuffer = new ByteArrayOutputStream();
                         InputStream input = ((ContentResolver) this.contentSource).openInputStream(uri)) {
                        int copied;
                        if (input != null) {
                            while ((copied = input.read(copyBuffer)) > 0) {
                                vcardBuffer.write(copyBuffer, 0, copied);
                            }
                            byte[] vcardBytes = vcardBuffer.toByteArray();
                            if (vcardBytes.length == 0) {
                                failedItems.add(contactId != null ? contactId : lookup);
                                continue;
                            }
                            output.write(vcardBytes);
                            // A newline separates consecutive vCards in the file.
                            output.write('\n');
                            exported++;
                        } else {
                            failedItems.add(contactId != null ? contactId : lookup);
                        }
                    } catch (IOException | SecurityException | IllegalArgumentException ex) {
                        failedItems.add(contactId != null ? contactId : lookup);
                    }
                }
                output.flush();
            }
            // When no contact was exported the file is removed and an empty path returned, while
            // per-contact failures are still reported.
            if (exported == 0) {
                deleteFileQuietly(backup);
                return backupResult(0, 0L, "", null, failedItems);
            }
            return backupResult(exported, backup.length(), backup.getAbsolutePath(),
                    null, failedItems);
        } catch (IOException | SecurityException | IllegalArgumentException ex) {
            deleteFileQuietly(backup);
            return backupResult(0, 0L, "", ex.getLocalizedMessage(), failedItems);
        }
    }

    /**
     * Posts the task result as an event, replies to the caller and clears the
     * backup state.
     */
    public void deliverResult(HashMap<String, Object> result, MethodChannel.Result reply, String taskId) {
        // A null taskId is reported as "". The event is posted to the bridge handler, while the
        // reply runs on the calling thread. The finally block clears the backup state even when
        // success throws.
        HashMap<String, Object> enriched = withTaskId(taskId, result);
        try {
            MediaPluginBridge bridge = eventBridge;
            HashMap<String, Object> event = new HashMap<>(enriched);
            String eventTaskId = taskId == null ? "" : taskId;
            event.put("taskId", eventTaskId);
            // placeholder is true only for a Boolean.TRUE value, so a missing key counts as false.
            boolean placeholder = Boolean.TRUE.equals(enriched.get("placeholder"));
            ((Handler) bridge.handler).post(new ResultDispatchTask(5, bridge, eventTaskId, event, placeholder));
            if (reply != null) reply.success(enriched);
        } finally {
            this.scanSessionOrBackupState = null;
            executorOrBackupTaskId = null;
            contactMergerOrBackupTaskId = null;
        }
    }

    /**
     * Deletes contacts by removing every non-deleted raw contact they own, in one batch. Ids are
     * deduplicated as text and again as numbers, so "5" and "05" become one delete. Ids that do
     * not parse to a positive number or no longer exist go to failedItems. If the batch throws,
     * every existing id is added as failed and the count is 0.
     */
    public HashMap<String, Object> deleteContacts(ArrayList<String> ids) {
        ArrayList<String> uniqueIds = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (String id : ids) {
            if (id != null && !id.isEmpty() && !seen.contains(id)) {
                seen.add(id);
                uniqueIds.add(id);
            }
        }
        ArrayList<String> failedItems = new ArrayList<>();
        ArrayList<Long> contactIds = new ArrayList<>();
        HashSet<Long> seenIds = new HashSet<>();
        for (String id : uniqueIds) {
            long contactId = parseLongOrZero(id);
            if (contactId <= 0L) {
                failedItems.add(id);
                continue;
            }
            if (seenIds.add(contactId)) {
                contactIds.add(Long.valueOf(contactId));
            }
        }
        if (contactIds.isEmpty()) {
            return deleteResult(0, null, failedItems);
        }
        // A SecurityException leaves existingIds partly or fully empty, so the affected ids are
        // reported as missing below.
        HashSet<Long> existingIds = new HashSet<>();
        if (!contactIds.isEmpty()) {
            try (Cursor cursor = ((ContentResolver) this.contentSource).query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.CONTACT_ID},
                    ContactsContract.RawContacts.DELETED + "=0 AND "
                            + ContactsContract.RawContacts.CONTACT_ID
                            + " IN (" + ContactText.placeholders(contactIds.size()) + ")",
                    ContactText.idArgs(contactIds),
                    null)) {
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
                    while (cursor.moveToNext()) {
                        long contactId = readLongColumn(cursor, columnIndex);
                        if (contactId > 0L) {
                            existingIds.add(contactId);
                        }
                    }
                }
            } catch (SecurityException ignored) {
            }
        }
        for (Long contactId : contactIds) {
            if (!existingIds.contains(contactId)) {
                failedItems.add(String.valueOf(contactId));
            }
        }
        // queryRawContactIds repeats the raw contact query to fetch the raw ids belonging to the
        // contacts that exist.
        ArrayList<Long> rawContactIds = queryRawContactIds(new ArrayList<>(existingIds));
        if (rawContactIds.isEmpty()) {
            return deleteResult(0, null, failedItems);
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (Long rawContactId : rawContactIds) {
            ops.add(ContentProviderOperation
                    .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                    .withSelection(ContactsContract.RawContacts._ID + "=?",
                            new String[]{String.valueOf(rawContactId)})
                    .build());
        }
        try {
            ((ContentResolver) this.contentSource).applyBatch(ContactsContract.AUTHORITY, ops);
            // Success counts contacts found to exist, not raw contacts removed; three requested
            // ids with two existing give deletedCount 2 and one failed item.
            return deleteResult(existingIds.size(), null, failedItems);
        } catch (RemoteException | OperationApplicationException | SecurityException e) {
            for (Long contactId : existingIds) {
                failedItems.add(String.valueOf(contactId));
            }
            return deleteResult(0, e.getLocalizedMessage(), failedItems);
        }
    }

    /**
     * Executes recovery commands in order, each paired with a scan session. ScanRecovery.ordinal
     * maps the command index to a case: 0 sends a "permission" progress event and starts the scan
     * on a new thread, 1 asks the activity for the missing permissions with request code 7301, and
     * 2 sends a permission_denied error event for the session. Any other value throws
     * IllegalStateException.
     */
    public void runScanCommands(List<SlotKey> commands) {
        for (SlotKey command : commands) {
            Labels session = command.spec;
            int index = command.index;
            switch (ScanRecovery.ordinal(index)) {
                case 0: {
                    String sessionId = session.name;
                    Set<String> types = session.tags;
                    HashMap<String, Object> payload = new HashMap<>();
                    eventBridge.sendScanProgress(sessionId, "permission", 0, 1, 0L, payload);
                    // MediaScanTask receives this instance, the session's types and the session
                    // id, and runs on its own named thread rather than on the executors.
                    new Thread(new MediaScanTask(this, types, sessionId, 6),
                            "IxvaRixMobileSummaryScan").start();
                    break;
                }
                case 1:
                    host.requestPermissions(
                            buildPermissionList(session.tags).toArray(new String[0]), 7301);
                    break;
                case 2: {
                    HashMap<String, Object> error = new HashMap<>();
                    error.put("code", "permission_denied");
                    error.put("message", "需要授权本次扫描请求的读取权限后才能扫描。");
                    eventBridge.sendEvent("error", session.name, error, false);
                    break;
                }
                default:
                    throw new IllegalStateException("Unsupported scan recovery command: "
                            .concat(index != 1
                                    ? index != 2 ? index != 3 ? "null" : "EMIT_PERMISSION_ERROR" : "REQUEST_PERMISSIONS"
                                    : "START_SCAN"));
            }
        }
    }

    /**
     * Must be called on the activity-level instance, whose fields hold the disposed flag and the
     * executor. After disposal it returns without using result. The asset id defaults to the empty
     * string, and width and height default to 2048 pixels when absent or not numeric. Loads run on
     * the single-thread executor, one after another.
     */
    public void loadThumbnail(MethodCall call, MethodChannel.Result result) {
        if (((AtomicBoolean) disposedOrMergeState).get()) return;
        Object rawIdentifier = call.argument("assetId");
        String identifier = rawIdentifier instanceof String ? (String) rawIdentifier : "";
        Object rawWidth = call.argument("targetWidthPx");
        int width = rawWidth instanceof Number ? ((Number) rawWidth).intValue() : 2048;
        Object rawHeight = call.argument("targetHeightPx");
        int height = rawHeight instanceof Number ? ((Number) rawHeight).intValue() : 2048;
        try {
            ((ExecutorService) executorOrBackupTaskId).execute(new PhotoLoadTask(
                    this, identifier, width, height, result));
        } catch (RejectedExecutionException expected) {
            // The executor is already shut down; the request is dropped.
        }
    }

    /**
     * Structured-name columns copied when a name is taken from a duplicate.
     */
    private static final String[] NAME_PROJECTION = {
            ContactsContract.CommonDataKinds.StructuredName.PREFIX,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
    };
    /**
     * A name row counts as present only if one of these columns is non-empty; a prefix, suffix or
     * phonetic part alone does not count.
     */
    private static final String[] NAME_PREFERRED_KEYS = {
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
    };

    /**
     * Postal columns copied into an inserted address; PO box, neighborhood, type and label are
     * copied but are not part of the duplicate key.
     */
    private static final String[] ADDRESS_PROJECTION = {
            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
            ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
            ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.LABEL
    };
    /**
     * Duplicate key columns for addresses, so two addresses that differ only in type or label
     * compare equal.
     */
    private static final String[] ADDRESS_PREFERRED_KEYS = {
            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY
    };

    private static final String[] ORG_PROJECTION = {
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Organization.TITLE,
            ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
            ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
            ContactsContract.CommonDataKinds.Organization.SYMBOL,
            ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
            ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
            ContactsContract.CommonDataKinds.Organization.TYPE,
            ContactsContract.CommonDataKinds.Organization.LABEL
    };
    /**
     * Only company, title, department and job description decide whether two organization rows are
     * duplicates.
     */
    private static final String[] ORG_PREFERRED_KEYS = {
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Organization.TITLE,
            ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
            ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION
    };

    private static final String[] EVENT_PROJECTION = {
            ContactsContract.CommonDataKinds.Event.START_DATE,
            ContactsContract.CommonDataKinds.Event.TYPE,
            ContactsContract.CommonDataKinds.Event.LABEL
    };
    /**
     * Event rows compare on start date and type, so the same date with a different label counts as
     * a duplicate.
     */
    private static final String[] EVENT_KEYS = {
            ContactsContract.CommonDataKinds.Event.START_DATE,
            ContactsContract.CommonDataKinds.Event.TYPE
    };

    /** 合并联系人，返回被合并的重复联系人数量。 */
    public int mergeContacts(Map<?, ?> args) throws OperationApplicationException, RemoteException {
        // Ids are parsed, non-positive or unparsable ones dropped and repeats removed while
        // keeping order; at least two distinct ids must remain.
        ArrayList<String> rawIds = toStringList(args.get("contactIds"));
        ArrayList<Long> contactIds = new ArrayList<>();
        HashSet<Long> seen = new HashSet<>();
        for (String value : rawIds) {
            long contactId = parseLongOrZero(value);
            if (contactId > 0L && !seen.contains(contactId)) {
                seen.add(contactId);
                contactIds.add(Long.valueOf(contactId));
            }
        }
        if (contactIds.size() < 2) throw new IllegalArgumentException("联系人数量不足，无法合并。");
        Object rawKeepId = args.get("keepContactId");
        if (!(rawKeepId instanceof String)) {
            throw new IllegalArgumentException("keepContactId must be a non-empty string");
        }
        String keepContactIdValue = (String) rawKeepId;
        // keepContactId must be a positive id string without outer spaces that also appears
        // verbatim in contactIds, so "07" is rejected when the list holds "7".
        if (!keepContactIdValue.equals(keepContactIdValue.trim()) || !isPositiveId(keepContactIdValue)) {
            throw new IllegalArgumentException("keepContactId must be a positive ID string");
        }
        long keepContactId = parseLongOrZero(keepContactIdValue);
        if (!rawIds.contains(keepContactIdValue) || !contactIds.contains(keepContactId)) {
            throw new IllegalArgumentException("keepContactId must belong to contactIds");
        }

        // Inserted data goes to the first non-deleted raw contact of the kept contact; with none,
        // the merge stops before building any operation.
        ArrayList<Long> keepRawContactIds = queryRawContactIds(singleton(keepContactId));
        long keepRawId = keepRawContactIds.isEmpty() ? 0L : keepRawContactIds.get(0);
        if (keepRawId <= 0L) throw new IllegalArgumentException("未找到要保留的联系人。");

        ArrayList<Long> duplicateContactIds = new ArrayList<>();
        // Every other listed contact is a duplicate to fold in and delete; the method returns how
        // many there are.
        for (Long id : contactIds) {
            if (id != null && id > 0L && id.longValue() != keepContactId) {
                duplicateContactIds.add(id);
            }
        }
        if (duplicateContactIds.isEmpty()) throw new IllegalArgumentException("没有可合并的重复联系人。");

        // 查询被合并联系人的 raw contact
        ArrayList<Long> duplicateRawContactIds = queryRawContactIds(duplicateContactIds);
        if (duplicateRawContactIds.isEmpty()) throw new IllegalArgumentException("未找到可删除的重复联系人。");

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Set<String> selectedFields;
        // Without selectedFields all seven fields are merged. With it, only the listed fields plus
        // "name", which is always added, are merged.
        if (!args.containsKey("selectedFields")) {
            selectedFields = defaultMergeFields();
        } else {
            HashSet<String> fields = new HashSet<>();
            for (String field : toStringList(args.get("selectedFields"))) {
                String trimmed = field == null ? "" : field.trim();
                if (!trimmed.isEmpty()) fields.add(trimmed);
            }
            fields.add("name");
            selectedFields = fields;
        }

        // selectedValues is optional. When a field has an entry, only source values whose
        // normalized form is listed are merged for that field. An entry with no usable values
        // becomes an empty set, which admits nothing, while a missing entry leaves a null set,
        // which admits everything.
        Object rawSelectedValues = args.get("selectedValues");
        Map<String, Set<String>> selectedValuesMap = null;
        if (rawSelectedValues instanceof Map) {
            selectedValuesMap = new HashMap<>();
            Map<?, ?> map = (Map<?, ?>) rawSelectedValues;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() == null) continue;
                String field = entry.getKey().toString();
                HashSet<String> values = new HashSet<>();
                for (String value : toStringList(entry.getValue())) {
                    String normalized = normalizeField(value, field);
                    if (!normalized.isEmpty()) values.add(normalized);
                }
                selectedValuesMap.put(field, values);
            }
        }

        // Phones are inserted as mobile numbers using the source's raw text. A number whose digit
        // key is already on the kept contact, or was just added, is skipped.
        if (selectedFields.contains("phone")) {
            Set<String> allowedPhoneSources = selectedValuesMap == null ? null : selectedValuesMap.get("phone");
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            HashSet<String> keepKeys = collectKeys(queryDataValues(uri, singleton(keepContactId), true));
            // contactIds includes the kept contact, whose own numbers are already in keepKeys and
            // so are skipped.
            ArrayList<KeyedValue> values = queryDataValues(uri, contactIds, true);
            for (KeyedValue value : values) {
                if (allowedPhoneSources == null || allowedPhoneSources.contains(value.key)) {
                    String key = value.key;
                    if (!key.isEmpty() && !keepKeys.contains(key)) {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(keepRawId))
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, value.value)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                        Integer.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
                                .build());
                        keepKeys.add(key);
                    }
                }
            }
        }
        if (selectedFields.contains("email")) {
            Set<String> allowedEmailSources = selectedValuesMap == null ? null : selectedValuesMap.get("email");
            Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            HashSet<String> keepKeys = collectKeys(queryDataValues(uri, singleton(keepContactId), false));
            ArrayList<KeyedValue> values = queryDataValues(uri, contactIds, false);
            for (KeyedValue value : values) {
                if (allowedEmailSources == null || allowedEmailSources.contains(value.key)) {
                    String key = value.key;
                    if (!key.isEmpty() && !keepKeys.contains(key)) {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(keepRawId))
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, value.value)
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                        Integer.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_OTHER))
                                .build());
                        keepKeys.add(key);
                    }
                }
            }
        }
        // A name is copied only when the kept contact has no name row with a given, middle, family
        // or display name. The first duplicate row that has one is inserted and the rest are
        // ignored.
        if (selectedFields.contains("name")) {
            ArrayList<ContactRow> keepNameRows = queryDataRows(singleton(keepContactId),
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    NAME_PROJECTION, NAME_PREFERRED_KEYS);
            if (dedupKeys(keepNameRows, NAME_PREFERRED_KEYS).isEmpty()) {
                ArrayList<ContactRow> nameRows = queryDataRows(contactIds,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        NAME_PROJECTION, NAME_PREFERRED_KEYS);
                for (ContactRow row : nameRows) {
                    if (!buildDedupKey(row, NAME_PREFERRED_KEYS).isEmpty()) {
                        ops.add(buildInsertOp(keepRawId,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                                row, NAME_PROJECTION));
                        break;
                    }
                }
            }
        }

        // Addresses go through appendFieldOps, deduplicated on ADDRESS_PREFERRED_KEYS and, when
        // selected values exist, matched on the rebuilt address line.
        if (selectedFields.contains("address")) {
            Set<String> allowedAddressSources = selectedValuesMap == null ? null : selectedValuesMap.get("address");
            appendFieldOps(ops, keepRawId, keepContactId, contactIds,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    ADDRESS_PROJECTION, ADDRESS_PREFERRED_KEYS, allowedAddressSources, "address");
        }

        // The birthdayCompany field covers organization and event rows; each kind is deduplicated
        // separately but filtered by the same selected-value set.
        if (selectedFields.contains("birthdayCompany")) {
            Set<String> allowedOrgSources = selectedValuesMap == null ? null : selectedValuesMap.get("birthdayCompany");
            appendFieldOps(ops, keepRawId, keepContactId, contactIds,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                    ORG_PROJECTION, ORG_PREFERRED_KEYS, allowedOrgSources, "birthdayCompany");
            appendFieldOps(ops, keepRawId, keepContactId, contactIds,
                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                    EVENT_PROJECTION, EVENT_KEYS,
                    selectedValuesMap == null ? null : selectedValuesMap.get("birthdayCompany"),
                    "birthdayCompany");
        }

        // Notes are combined rather than copied: the kept contact's notes come first, then notes
        // from other contacts, repeats removed by addUniqueName, joined by a blank line. Kept "A"
        // with duplicate notes "a" and "B" gives "A", a blank line, then "B".
        if (selectedFields.contains("note")) {
            Set<String> allowedNoteSources = selectedValuesMap == null ? null : selectedValuesMap.get("note");
            ArrayList<ContactNote> keepNoteRows = queryNotes(singleton(keepContactId));
            ArrayList<ContactNote> noteRows = queryNotes(contactIds);
            ArrayList<String> orderedNotes = new ArrayList<>();
            HashSet<String> seenNotes = new HashSet<>();
            for (ContactNote keepNote : keepNoteRows) {
                addUniqueName(orderedNotes, seenNotes, keepNote.text);
            }
            for (ContactNote note : noteRows) {
                long sourceContactId = note.contactId;
                String noteText = note.text;
                // Notes of the kept contact are skipped here because they were added first.
                if (sourceContactId == keepContactId) continue;
                if (allowedNoteSources != null) {
                    // Filtering uses the collapsed, lower-cased note text, the same form
                    // normalizeField gives selected notes.
                    String normalized = ContactText.collapseSpaces(noteText).toLowerCase(Locale.ROOT);
                    if (normalized.isEmpty() || !allowedNoteSources.contains(normalized)) continue;
                }
                addUniqueName(orderedNotes, seenNotes, noteText);
            }
            if (!orderedNotes.isEmpty()) {
                StringBuilder combinedNote = new StringBuilder();
                for (String note : orderedNotes) {
                    if (combinedNote.length() > 0) combinedNote.append("\n\n");
                    combinedNote.append(note);
                }
                String combined = combinedNote.toString();
                // The first kept note row receives the combined text, updated only when it
                // differs, and any further kept note rows are deleted so one note remains. With no
                // kept note, a new note row is inserted instead.
                if (!keepNoteRows.isEmpty()) {
                    long keepNoteId = keepNoteRows.get(0).id;
                    String keepNoteText = keepNoteRows.get(0).text;
                    if (keepNoteId > 0L) {
                        if (!combined.equals(keepNoteText)) {
                            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data._ID + "=?",
                                            new String[]{String.valueOf(keepNoteId)})
                                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, combined)
                                    .build());
                        }
                        for (int i = 1; i < keepNoteRows.size(); i++) {
                            long duplicateNoteId = keepNoteRows.get(i).id;
                            if (duplicateNoteId > 0L) {
                                ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data._ID + "=?",
                                                new String[]{String.valueOf(duplicateNoteId)})
                                        .build());
                            }
                        }
                    }
                } else {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(keepRawId))
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Note.NOTE, combined)
                            .build());
                }
            }
        }

        // An avatar is copied only when the kept contact has no photo data. The selection lists
        // contact ids, so it narrows the source contacts by id, and the first photo row with data
        // is inserted.
        if (selectedFields.contains("avatar")) {
            Set<String> allowedAvatarSources = selectedValuesMap == null ? null : selectedValuesMap.get("avatar");

            String[] avatarProjection = {ContactsContract.CommonDataKinds.Photo.PHOTO};
            ArrayList<ContactRow> keepAvatarRows = queryDataRows(singleton(keepContactId),
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                    avatarProjection, avatarProjection);
            if (keepAvatarRows.isEmpty()) {
                ArrayList<Long> avatarSourceIds = contactIds;
                if (allowedAvatarSources != null) {
                    avatarSourceIds = new ArrayList<>();
                    for (Long id : contactIds) {
                        // Ids are compared as decimal strings, the form validated for avatar
                        // sources in parseMergeTask.
                        if (id != null && allowedAvatarSources.contains(String.valueOf(id))) {
                            avatarSourceIds.add(id);
                        }
                    }
                }
                ArrayList<ContactRow> avatarRows = queryDataRows(avatarSourceIds,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                        avatarProjection, avatarProjection);
                for (ContactRow row : avatarRows) {
                    if (!buildDedupKey(row, avatarProjection).isEmpty()) {
                        ops.add(buildInsertOp(keepRawId,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                                row, avatarProjection));
                        break;
                    }
                }
            }
        }

        // 批量删除所有被合并联系人的 raw contact
        for (Long rawContactId : duplicateRawContactIds) {
            // Deletes of the duplicates' raw contacts are appended after all inserts and updates,
            // so everything runs in one applyBatch call; its exceptions propagate to the caller.
            ops.add(ContentProviderOperation
                    .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                    .withSelection(ContactsContract.RawContacts._ID + "=?",
                            new String[]{String.valueOf(rawContactId)})
                    .build());
        }

        ((ContentResolver) contentSource).applyBatch(ContactsContract.AUTHORITY, ops);
        // The count is of duplicate contacts, not of raw contacts deleted.
        return duplicateContactIds.size();
    }

    /**
     * 根据实际权限状态构建需要请求的权限列表。
     *
     * @param types 要扫描的类型
     * @return 待请求的权限列表
     */
    public ArrayList<String> buildPermissionList(Set<String> types) {
        PermissionChecker checker = permissions;
        ArrayList<String> requested = new ArrayList<>();
        // Screenshots need the same image permission as photos.
        boolean allowPhotos = types != null
                && (types.contains("photos") || types.contains("screenshots"));
        boolean allowVideos = types != null && types.contains("videos");
        if (allowPhotos || allowVideos) {
            int sdk = Build.VERSION.SDK_INT;
            // On API 33 and later, media permissions are requested only when a needed one is not
            // granted and the checker does not report full access; on API 34 and later the
            // user-selected visual media permission is added too. Older versions ask for external
            // storage read access instead.
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                if ((allowPhotos && !checker.isGranted(Manifest.permission.READ_MEDIA_IMAGES)
                        || allowVideos && !checker.isGranted(Manifest.permission.READ_MEDIA_VIDEO))
                        && !checker.hasFullAccess()) {
                    if (allowPhotos) checker.addIfMissing(
                            Manifest.permission.READ_MEDIA_IMAGES, requested);
                    if (allowVideos) checker.addIfMissing(
                            Manifest.permission.READ_MEDIA_VIDEO, requested);
                    if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        checker.addIfMissing(
                                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, requested);
                    }
                }
            } else {
                checker.addIfMissing(
                        Manifest.permission.READ_EXTERNAL_STORAGE, requested);
            }
        }
        // The contacts permission is added on every API level whenever contacts are scanned.
        if (types != null && types.contains("contacts")) {
            checker.addIfMissing(
                    Manifest.permission.READ_CONTACTS, requested);
        }
        return requested;
    }
}

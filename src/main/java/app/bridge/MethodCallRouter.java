/*
 * Routes Flutter method-channel calls by method name to scan planning, contact merge, delete and
 * backup, video compression and draft handling, media playback, media deletion, a Live Photo
 * placeholder, thumbnails and media-library paging. Work that must wait or takes time is handed
 * off to new threads, an executor, a handler or a system confirmation, together with the Result.
 * Fields on the shared ContactActions holder act as in-progress markers. They also hold parked
 * callbacks. This is how overlapping contact, compression and delete requests are refused.
 * startScan builds a plan from the session's current and queued requests and runs its commands
 * before replying.
 */
package app.bridge;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.contacts.merge.ContactMerger;
import app.host.HostActivity;
import app.host.ScanSession;
import app.media.MediaPluginBridge;
import app.permission.PermissionChecker;
import app.video.VideoCompressor;

/**
 * Channel handler over one shared ContactActions holder; startScan also builds a second instance
 * with kind 2 just to call hasNoMatches.
 */
public final class MethodCallRouter implements MethodChannel.MethodCallHandler {
    /**
     * Source of every collaborator used below; onMethodCall reads its fields and casts them to the
     * type each branch needs.
     */
    public final ContactActions bridge;
    /**
     * Only stored; hasNoMatches gives the same answer for any value of it.
     */
    public final int kind;

    public MethodCallRouter(ContactActions bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result callback) {
        ContactActions bridge = this.bridge;
        // contacts and compressTask are read up front for the contact and video branches; the
        // scan, delete, playback and query branches read their own collaborators from bridge.
        ContactActions contacts = (ContactActions) bridge.contactActionsOrDeleteTaskId;
        VideoCompressor compressTask = (VideoCompressor) bridge.videoCompressorOrMergeTaskId;
        switch (call.method) {
            case "startScan": {
                ScanSession session = (ScanSession) bridge.scanSessionOrBackupState;

                // A flag value of exactly "true" skips reading the route variable. A true flag, or
                // a non-empty route when the flag is not set, returns a placeholder result. No
                // plan is built and no commands run.
                boolean uiPreview = "true".equals(System.getenv("IXVARIX_MOBILE_UI_PREVIEW"));
                String previewRoute = uiPreview ? null : System.getenv("IXVARIX_MOBILE_PREVIEW_ROUTE");
                if (uiPreview || (previewRoute != null && !previewRoute.isEmpty())) {
                    // The session is reset even in preview mode, before the placeholder id is made
                    // from the current time.
                    session.reset();
                    String scanSessionId = "android-scan-" + System.currentTimeMillis();
                    Map<String, Object> preview = new HashMap<>();
                    preview.put("scanSessionId", scanSessionId);
                    preview.put("placeholder", true);
                    preview.put("uiPreview", true);
                    callback.success(preview);
                    return;
                }

                // An empty or missing selection falls back to photos, videos and screenshots, so a
                // plan always has at least one type.
                Set<String> types = ContactActions.filterScanTypes(call.argument("scanTypes"));
                if (types.isEmpty()) {
                    types.add("photos");
                    types.add("videos");
                    types.add("screenshots");
                }

                // This second router over the same bridge is used only for its hasNoMatches check
                // and for buildCommands below.
                MethodCallRouter checker = new MethodCallRouter(bridge, 2);
                // The candidate name is android-scan- followed by currentTimeMillis. It becomes
                // the reported session id only when this request is adopted, is queued fresh, or
                // no scan is current.
                Labels pending = new Labels("android-scan-" + System.currentTimeMillis(), types);

                ResultPage plan;
                // With no current scan, an empty buildPermissionList result plans one command with
                // code 1 and leaves the session untouched. Otherwise this request becomes current
                // with phase 1 and active set, and one command with code 2 is planned.
                if (session.current == null) {
                    if (checker.hasNoMatches(pending.tags)) {
                        plan = new ResultPage(
                                pending,
                                Collections.singletonList(
                                        new SlotKey(1, pending)
                                )
                        );
                    } else {
                        session.current = pending;
                        session.phase = 1;
                        session.active = true;
                        plan = new ResultPage(
                                pending,
                                Collections.singletonList(
                                        new SlotKey(2, pending)
                                )
                        );
                    }
                } else {
                    // With a scan already current, active is set. A request for exactly the same
                    // type set rejoins it: phase 1 plans no commands, and any other phase asks the
                    // session to rebuild its commands.
                    session.active = true;
                    if (((Labels) session.current).tags.equals(types)) {
                        Labels active = (Labels) session.current;
                        plan = session.phase == 1
                                ? new ResultPage(active, Collections.emptyList())
                                : new ResultPage(active, session.buildCommands(checker));
                    } else {
                        // A request for a different type set is queued, and a later differing
                        // request is unioned into the queue under the queued name. For example,
                        // queued {photos} plus a request for {videos} gives {photos, videos}. An
                        // identical queued set is reused as is, so its older name is reported.
                        if (session.queued == null) {
                            session.queued = pending;
                        } else if (!((Labels) session.queued).tags.equals(types)) {
                            Set<String> merged = new HashSet<>(((Labels) session.queued).tags);
                            merged.addAll(types);
                            pending = new Labels(((Labels) session.queued).name, merged);
                            session.queued = pending;
                        } else {
                            pending = (Labels) session.queued;
                        }
                        plan = session.phase == 1
                                ? new ResultPage(pending, Collections.emptyList())
                                : new ResultPage(pending, session.buildCommands(checker));
                    }
                }

                // Commands run before the reply. The reply carries the adopted, current or queued
                // name and its types, which after a union can be wider than what the caller asked
                // for.
                bridge.runScanCommands((List) plan.value);
                Map<String, Object> output = new HashMap<>();
                output.put("scanSessionId", plan.spec.name);
                output.put("scanTypes", new ArrayList<>(plan.spec.tags));
                output.put("placeholder", false);
                callback.success(output);
                return;
            }
            case "mergeContacts": {
                // A non-null mediaActionsOrMergeTaskId marks a merge as waiting or running. It is
                // set only after the empty check, so empty requests never block later ones.
                if (contacts.mediaActionsOrMergeTaskId != null) {
                    callback.error("merge_in_progress", "已有联系人合并任务正在等待授权或执行。", null);
                    return;
                }
                // Non-list input yields no groups, and non-map entries are skipped. Each kept
                // group is copied with its keys turned to strings; entries with null keys are
                // dropped.
                Object rawGroups = call.argument("groups");
                List<Map<String, Object>> pairs = new ArrayList<>();
                if (rawGroups instanceof List) {
                    for (Object rawGroup : (List<?>) rawGroups) {
                        if (!(rawGroup instanceof Map)) {
                            continue;
                        }
                        Map<?, ?> group = (Map<?, ?>) rawGroup;
                        Map<String, Object> copy = new HashMap<>();
                        for (Map.Entry<?, ?> entry : group.entrySet()) {
                            if (entry.getKey() != null) {
                                copy.put(entry.getKey().toString(), entry.getValue());
                            }
                        }
                        // These overwrite the raw values in the copy, so both id lists are always
                        // set and normalized through toStringList, whatever the input held.
                        copy.put("contactIds", ContactActions.toStringList(group.get("contactIds")));
                        copy.put("selectedContactIds", ContactActions.toStringList(group.get("selectedContactIds")));
                        // selectedFields is normalized only when present; selectedValues is re-put
                        // unchanged from the source group.
                        if (group.containsKey("selectedFields")) {
                            copy.put("selectedFields", ContactActions.toStringList(group.get("selectedFields")));
                        }
                        if (group.containsKey("selectedValues")) {
                            copy.put("selectedValues", group.get("selectedValues"));
                        }
                        // keepContactId is always set, to null when the group lacks it.
                        copy.put("keepContactId", group.get("keepContactId"));
                        pairs.add(copy);
                    }
                }
                String taskId = ContactActions.resolveTaskId(call, "android-contact-merge");
                // With no usable groups, a zero-count merge result goes out both as a cleanup
                // status event and as the reply. The in-progress marker is not set.
                if (pairs.isEmpty()) {
                    Map<String, Object> out = ContactActions.withTaskId(taskId, ContactActions.mergeResult(0, null, new ArrayList<>()));
                    contacts.eventBridge.sendCleanupStatus(taskId, out);
                    callback.success(out);
                    return;
                }
                contacts.mediaActionsOrMergeTaskId = taskId;
                PermissionChecker permissions = contacts.permissions;
                List<String> missing = new ArrayList<>();
                permissions.addIfMissing("android.permission.READ_CONTACTS", missing);
                permissions.addIfMissing("android.permission.WRITE_CONTACTS", missing);
                // If either contact permission is missing, the callback, a copy of the groups and
                // the task id are parked on contacts, and permissions are requested with code
                // 7303. No reply is sent here. The marker stays set, so further merges are refused
                // until that field is cleared.
                if (!missing.isEmpty()) {
                    contacts.disposedOrMergeState = callback;
                    contacts.mergeGroups = ContactActions.copyMaps(pairs);
                    contacts.videoCompressorOrMergeTaskId = taskId;
                    contacts.host.requestPermissions(missing.toArray(new String[0]), 7303);
                    return;
                }
                // With both permissions granted, the merge runs on its own thread. The task gets
                // the groups, callback and task id, and 0 as its final argument; the delete branch
                // passes 1.
                new Thread(new MediaScanTask(contacts, pairs, callback, taskId, 0), "IxvaRixContactMerge").start();
                return;
            }
            case "deleteContacts": {
                // A non-null contactActionsOrDeleteTaskId marks a delete as waiting or running.
                if (contacts.contactActionsOrDeleteTaskId != null) {
                    callback.error("contact_delete_in_progress", "已有联系人删除任务正在等待授权或执行。", null);
                    return;
                }
                // assetIds is read only when contactIds yields an empty list, so contactIds wins
                // when both are given.
                List<String> contactIds = ContactActions.toStringList(call.argument("contactIds"));
                if (contactIds.isEmpty()) {
                    contactIds = ContactActions.toStringList(call.argument("assetIds"));
                }
                String taskId = ContactActions.resolveTaskId(call, "android-contact-delete");
                // An empty request is answered with a zero result and a cleanup result event,
                // without setting the delete marker.
                if (contactIds.isEmpty()) {
                    Map<String, Object> out = ContactActions.withTaskId(taskId, ContactActions.deleteResult(0, null, new ArrayList<>()));
                    contacts.eventBridge.sendCleanupResult(taskId, out);
                    callback.success(out);
                    return;
                }
                contacts.contactActionsOrDeleteTaskId = taskId;
                PermissionChecker permissions = contacts.permissions;
                List<String> missing = new ArrayList<>();
                permissions.addIfMissing("android.permission.READ_CONTACTS", missing);
                permissions.addIfMissing("android.permission.WRITE_CONTACTS", missing);
                // Missing permissions park the callback, a copy of the ids and the task id on
                // contacts and request code 7304; the reply and the marker are left for later
                // handling.
                if (!missing.isEmpty()) {
                    contacts.lockOrDeleteState = callback;
                    contacts.deleteContactIds = new ArrayList<>(contactIds);
                    contacts.previewLoaderOrDeleteTaskId = taskId;
                    contacts.host.requestPermissions(missing.toArray(new String[0]), 7304);
                    return;
                }
                new Thread(new MediaScanTask(contacts, contactIds, callback, taskId, 1), "IxvaRixContactDelete").start();
                return;
            }
            case "backupContacts": {
                // The backup has no empty-input case, so its marker is set right after the
                // in-progress check.
                if (contacts.contactMergerOrBackupTaskId != null) {
                    callback.error("contact_backup_in_progress", "已有联系人备份任务正在等待授权或执行。", null);
                    return;
                }
                String backupTaskId = ContactActions.resolveTaskId(call, "android-contact-backup");
                contacts.contactMergerOrBackupTaskId = backupTaskId;
                PermissionChecker permissions = contacts.permissions;
                List<String> missing = new ArrayList<>();
                permissions.addIfMissing("android.permission.READ_CONTACTS", missing);
                // Backup checks only the read permission. Its callback and task id are parked
                // before requesting code 7305.
                if (!missing.isEmpty()) {
                    contacts.scanSessionOrBackupState = callback;
                    contacts.executorOrBackupTaskId = backupTaskId;
                    try {
                        contacts.host.requestPermissions(missing.toArray(new String[0]), 7305);
                    } catch (RuntimeException failure) {
                        // A failing permission request is reported through deliverResult with the
                        // exception message, so the stored callback still gets an answer.
                        contacts.deliverResult(ContactActions.contactsErrorResult(failure.getLocalizedMessage()), callback, backupTaskId);
                    }
                    return;
                }
                // This backup task is the app.media.scan class, not the MediaScanTask from this
                // package that merge and delete use. A failure to start the thread is reported the
                // same way as a failed permission request.
                Thread backupThread = new Thread(new app.media.scan.MediaScanTask(contacts, callback, backupTaskId, 3), "IxvaRixContactBackup");
                try {
                    backupThread.start();
                } catch (RuntimeException failure) {
                    contacts.deliverResult(ContactActions.contactsErrorResult(failure.getLocalizedMessage()), callback, backupTaskId);
                }
                return;
            }
            case "prepareVideoCompression": {
                String assetId = call.argument("assetId");
                String taskId = VideoCompressor.resolveTaskId(call, "android-prepare-compress");
                Uri videoUri = VideoCompressor.parseContentUri(assetId);
                // The id must parse to a content URI that isVideoMediaUri accepts. A rejected id
                // is returned as a success map with video_not_found, so failures travel in the
                // payload.
                if (videoUri == null || !VideoCompressor.isVideoMediaUri(videoUri)) {
                    callback.success(VideoCompressor.buildErrorMap(taskId, assetId, "video_not_found", "无法识别视频资产 ID。"));
                    return;
                }
                // busy is checked after id validation, so a bad id reports video_not_found even
                // while another compression runs.
                if (compressTask.busy) {
                    callback.error("compression_in_progress", "已有视频压缩任务正在执行。", null);
                    return;
                }
                // An empty or missing preset falls back to 1080p, and an empty codec falls back to
                // h265.
                String qualityPreset = VideoCompressor.toSafeString(call.argument("qualityPreset"));
                if (qualityPreset.isEmpty()) {
                    qualityPreset = "1080p";
                }
                String targetCodec = VideoCompressor.toSafeString(call.argument("targetCodec"));
                if (targetCodec.isEmpty()) {
                    targetCodec = "h265";
                }
                // A random UUID names the draft file. If getDraftFile returns null, the error map
                // is returned and busy is left unset.
                String draftId = UUID.randomUUID().toString();
                File output = compressTask.getDraftFile(draftId);
                if (output == null) {
                    callback.success(VideoCompressor.buildErrorMap(
                            taskId, assetId, "draft_path_unavailable", "无法创建视频压缩草稿目录。"));
                    return;
                }

                // busy is set and the started progress (0.02) is sent before the thread starts.
                // The CompressDecisionTask receives the callback, so no reply is sent here.
                compressTask.busy = true;
                ((MediaPluginBridge) compressTask.progressReporter).sendProgress(taskId, assetId, "started", 0.02, "");
                new Thread(new CompressDecisionTask(compressTask, taskId, videoUri, assetId, draftId, output, qualityPreset, targetCodec, callback),
                        "IxvaRixVideoDraftPrepare").start();
                return;
            }
            case "discardPreparedVideo": {
                String draftId = VideoCompressor.toSafeString(call.argument("draftId"));
                File output = compressTask.getDraftFile(draftId);
                // An unresolvable draft reports success false with the draft id echoed back.
                if (output == null) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("success", false);
                    result.put("draftId", draftId);
                    callback.success(result);
                    return;
                }
                // A file that is already gone counts as deleted, so discarding the same draft
                // twice still reports success true.
                boolean deleted = !output.exists() || output.delete();
                Map<String, Object> result = new HashMap<>();
                result.put("success", deleted);
                result.put("draftId", draftId);
                callback.success(result);
                return;
            }
            case "validatePreparedVideo": {
                String draftId = VideoCompressor.toSafeString(call.argument("draftId"));
                File output = compressTask.getDraftFile(draftId);
                Map<String, Object> result = new HashMap<>();
                // A draft is valid only as a non-empty regular file; outputBytes is 0 when no file
                // is resolved.
                result.put("valid", output != null && output.isFile() && output.length() > 0L);
                result.put("draftId", draftId);
                result.put("outputBytes", output == null ? 0L : output.length());
                callback.success(result);
                return;
            }
            case "playPreparedVideo": {
                // The compressor's host activity serves as the Context for both FileProvider and
                // startActivity.
                Context ownerContext = (HostActivity) compressTask.host;
                String draftId = VideoCompressor.toSafeString(call.argument("draftId"));
                File output = compressTask.getDraftFile(draftId);
                // Missing, non-file or empty drafts report draft_not_found and started false
                // without launching anything.
                if (output == null || !output.isFile() || output.length() <= 0L) {
                    callback.success(VideoCompressor.buildStartedMap("draft_not_found", false));
                    return;
                }
                try {
                    // The authority is the package name plus .fileprovider. FileProvider throws
                    // IllegalArgumentException for a file outside its configured paths, and that
                    // is reported as player_unavailable, the same as having no player app.
                    Uri uri = FileProvider.getUriForFile(
                            ownerContext,
                            ownerContext.getPackageName() + ".fileprovider",
                            output
                    );
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "video/mp4");
                    // The read grant lets the external player open the app-private draft through
                    // the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ownerContext.startActivity(intent);
                    callback.success(VideoCompressor.buildStartedMap("", true));
                } catch (ActivityNotFoundException | IllegalArgumentException error) {
                    callback.success(VideoCompressor.buildStartedMap("player_unavailable", false));
                }
                return;
            }
            case "commitPreparedVideo": {
                String draftId = VideoCompressor.toSafeString(call.argument("draftId"));
                String assetId = VideoCompressor.toSafeString(call.argument("assetId"));
                // Only an explicit Boolean true deletes the original; a missing argument keeps it.
                boolean deleteOriginal = Boolean.TRUE.equals((Boolean) call.argument("deleteOriginal"));
                final File output = compressTask.getDraftFile(draftId);
                final Uri sourceUri = VideoCompressor.parseContentUri(assetId);
                // Both the draft and the source must be valid before busy is checked, so invalid
                // input reports draft_not_found even during other work.
                if (output == null || !output.isFile() || output.length() <= 0L
                        || sourceUri == null || !VideoCompressor.isVideoMediaUri(sourceUri)) {
                    callback.success(VideoCompressor.buildFailedMap("draft_not_found"));
                    return;
                }
                if (compressTask.busy) {
                    callback.error("compression_in_progress", "已有视频压缩任务正在处理。", null);
                    return;
                }
                // busy is set before the thread starts. SaveCopyTask receives the call itself
                // along with the callback, so it answers later.
                compressTask.busy = true;
                new Thread(new SaveCopyTask(compressTask, sourceUri, output, call, deleteOriginal, callback, assetId),
                        "IxvaRixVideoDraftCommit").start();
                return;
            }
            case "compressVideo": {
                String assetId = call.argument("assetId");
                String taskId = VideoCompressor.resolveTaskId(call, "android-compress");
                Uri videoUri = VideoCompressor.parseContentUri(assetId);
                // An invalid id is reported three ways: a failed progress event at 1.0, a result
                // event built from the asset id, and a success reply carrying the same result. A
                // null id is sent as an empty string in both events.
                if (videoUri == null || !VideoCompressor.isVideoMediaUri(videoUri)) {
                    ((MediaPluginBridge) compressTask.progressReporter).sendProgress(
                            taskId, assetId == null ? "" : assetId, "failed", 1.0, "无法识别视频资产 ID。");
                    Map<String, Object> result = VideoCompressor.buildResult(
                            0, 0L, taskId, "无法识别视频资产 ID。", VideoCompressor.toSingleList(assetId));
                    ((MediaPluginBridge) compressTask.progressReporter).sendLargeVideoDeleted(
                            taskId, assetId == null ? "" : assetId, result);
                    callback.success(result);
                    return;
                }
                // Unlike prepareVideoCompression, this also refuses while pendingRequest is set,
                // not only while busy.
                if (compressTask.busy || compressTask.pendingRequest != null) {
                    callback.error("compression_in_progress", "已有视频压缩任务正在执行。", null);
                    return;
                }
                String qualityPreset = VideoCompressor.toSafeString(call.argument("qualityPreset"));
                if (qualityPreset.isEmpty()) {
                    qualityPreset = "1080p";
                }
                String targetCodec = VideoCompressor.toSafeString(call.argument("targetCodec"));
                if (targetCodec.isEmpty()) {
                    targetCodec = "h265";
                }

                // busy is set and started progress is sent before CompressAndSaveTask takes over
                // the callback; the same defaults as prepare apply to preset and codec.
                compressTask.busy = true;
                ((MediaPluginBridge) compressTask.progressReporter).sendProgress(taskId, assetId, "started", 0.02, "");
                new Thread(new CompressAndSaveTask(compressTask, taskId, videoUri, assetId, qualityPreset, targetCodec, callback),
                        "IxvaRixVideoCompression").start();
                return;
            }
            case "loadPhotoPreview": {
                // Previews and thumbnails (requestMediaThumbnail below) share loadThumbnail, which
                // receives the callback.
                bridge.loadThumbnail(call, callback);
                return;
            }
            case "playVideo": {
                String videoAssetId = call.argument("assetId");
                // A blank id reports missing_asset_id. Only content URIs are launched, so a file
                // path or http id reports video_not_found.
                if (videoAssetId == null || videoAssetId.trim().isEmpty()) {
                    callback.success(ContactActions.scanStartResult("missing_asset_id", false));
                    return;
                }
                try {
                    Uri videoUri = Uri.parse(videoAssetId.trim());
                    if (!"content".equals(videoUri.getScheme())) {
                        callback.success(ContactActions.scanStartResult("video_not_found", false));
                        return;
                    }
                    Intent playerIntent = new Intent(Intent.ACTION_VIEW);
                    playerIntent.setDataAndType(videoUri, "video/*");
                    playerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Playback of library videos goes through bridge.host, while draft playback
                    // uses the compressor's host.
                    bridge.host.startActivity(playerIntent);
                    callback.success(ContactActions.scanStartResult("", true));
                } catch (ActivityNotFoundException error) {
                    // No matching player reports player_unavailable; permission or argument
                    // failures from the launch report video_unavailable.
                    callback.success(ContactActions.scanStartResult("player_unavailable", false));
                } catch (SecurityException | IllegalArgumentException error) {
                    callback.success(ContactActions.scanStartResult("video_unavailable", false));
                }
                return;
            }
            case "deleteAssets": {
                // Only one system delete confirmation may be outstanding, because pendingDelete
                // holds its state until the confirmation returns.
                MediaPluginBridge deleter = (MediaPluginBridge) bridge.mediaActionsOrMergeTaskId;
                ContentResolver resolver = (ContentResolver) deleter.resolver;
                if (deleter.pendingDelete != null) {
                    callback.error("delete_in_progress", "已有媒体删除确认正在等待系统返回。", null);
                    return;
                }
                Object rawAssetIds = call.argument("assetIds");
                // Null and empty entries are dropped; non-string entries are kept in their
                // toString form.
                List<String> assetIds = new ArrayList<>();
                if (rawAssetIds instanceof List) {
                    for (Object item : (List<?>) rawAssetIds) {
                        if (item == null) {
                            continue;
                        }
                        String value = item.toString();
                        if (!value.isEmpty()) {
                            assetIds.add(value);
                        }
                    }
                }
                String assetType = call.argument("assetType");
                Object rawCleanupType = call.argument("cleanupType");
                String cleanupType = rawCleanupType == null ? "" : rawCleanupType.toString();
                String rawTaskId = call.argument("taskId");
                String trimmedTaskId = rawTaskId == null ? null : rawTaskId.trim();
                // A blank or missing task id becomes android-delete- plus currentTimeMillis;
                // otherwise the trimmed value is used.
                String taskId = trimmedTaskId == null || trimmedTaskId.isEmpty()
                        ? "android-delete-" + System.currentTimeMillis()
                        : trimmedTaskId;
                // An unsupported or null asset type finishes before any id is examined. The result
                // is built with the true flag and names the type, with an empty string for null.
                if (!"photo".equals(assetType) && !"video".equals(assetType) && !"screenshot".equals(assetType)
                        && !"media".equals(assetType)) {
                    HashMap<String, Object> result = MediaPluginBridge.buildDeleteResult(0, assetIds, 0L, true, null);
                    result.put("unsupportedType", assetType != null ? assetType : "");
                    deleter.finishDelete(taskId, assetType, cleanupType, result, callback);
                    return;
                }
                // An empty id list finishes with a zero result and nothing queried.
                if (assetIds.isEmpty()) {
                    deleter.finishDelete(taskId, assetType, cleanupType,
                            MediaPluginBridge.buildDeleteResult(0, new ArrayList<>(), 0L, false, null), callback);
                    return;
                }
                List<String> failedIds = new ArrayList<>();
                List<String> acceptedIds = new ArrayList<>();
                ArrayList<Uri> uris = new ArrayList<>();
                List<Long> sizes = new ArrayList<>();
                for (String assetId : assetIds) {
                    Uri uri;
                    try {
                        uri = Uri.parse(assetId);
                        if (!"content".equals(uri.getScheme()) || !"media".equals(uri.getAuthority())
                                || ContentUris.parseId(uri) <= 0L || !MediaPluginBridge.isMatchingMediaUri(uri, assetType)) {
                            uri = null;
                        }
                    } catch (RuntimeException e) {
                        uri = null;
                    }
                    if (uri == null) {
                        failedIds.add(assetId);
                        continue;
                    }
                    acceptedIds.add(assetId);
                    uris.add(uri);
                    // Size of the item in bytes; 0 when it cannot be read.
                    long size = 0L;
                    // Negative sizes are clamped to 0. A missing column, a null value or a query
                    // that throws also leaves 0, so the size never blocks the delete.
                    try (Cursor cursor = resolver.query(uri, new String[]{"_size"}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex("_size");
                            if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                                size = Math.max(cursor.getLong(columnIndex), 0L);
                            }
                        }
                    } catch (SecurityException | IllegalArgumentException e) {
                        size = 0L;
                    }
                    // uris, acceptedIds and sizes grow together, so index i names the same item in
                    // all three; the direct-delete loop below relies on that.
                    sizes.add(size);
                }
                // When every id was rejected, the failure list alone is reported.
                if (uris.isEmpty()) {
                    deleter.finishDelete(taskId, assetType, cleanupType,
                            MediaPluginBridge.buildDeleteResult(0, failedIds, 0L, false, null), callback);
                    return;
                }
                // On API 30 and later the sizes are summed up front. For example, 1000 and 2500
                // give 3500 requested bytes, kept with pendingDelete because the actual deletion
                // waits for the user's confirmation.
                if (Build.VERSION.SDK_INT >= 30) {
                    long requestedBytes = 0L;
                    for (Long size : sizes) {
                        if (size != null) {
                            requestedBytes = Math.max(size, 0L) + requestedBytes;
                        }
                    }
                    // Ask the system to confirm the deletion; the outcome is handled with request code 7302.
                    try {
                        PendingIntent deleteRequest = MediaStore.createDeleteRequest(resolver, uris);
                        // pendingDelete is set before launching, so it is already there when the
                        // confirmation result comes back.
                        deleter.pendingDelete = new CleanupGroups(callback, acceptedIds, failedIds, requestedBytes, taskId, assetType, cleanupType);
                        ((HostActivity) deleter.owner)
                                .startIntentSenderForResult(deleteRequest.getIntentSender(), 7302, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException | RuntimeException e) {
                        // Clearing the pending state lets later deletes proceed. Every accepted id
                        // is reported as failed after the rejected ones.
                        deleter.pendingDelete = null;
                        List<String> allFailed = new ArrayList<>(failedIds);
                        allFailed.addAll(acceptedIds);
                        deleter.finishDelete(taskId, assetType, cleanupType,
                                MediaPluginBridge.buildDeleteResult(0, allFailed, 0L, false, e.getLocalizedMessage()), callback);
                    }
                    return;
                }
                // Below API 30, each item is deleted directly. Only deletes that report rows
                // removed add to the count and freed bytes. errorMessage keeps the message of the
                // last exception.
                long freedBytes = 0L;
                int deletedCount = 0;
                String errorMessage = null;
                for (int index = 0; index < uris.size(); index++) {
                    Uri uri = uris.get(index);
                    String assetId = acceptedIds.get(index);
                    try {
                        if (resolver.delete(uri, null, null) > 0) {
                            deletedCount++;
                            freedBytes += sizes.get(index);
                        } else {
                            failedIds.add(assetId);
                        }
                    } catch (RuntimeException e) {
                        failedIds.add(assetId);
                        errorMessage = e.getLocalizedMessage();
                    }
                }
                deleter.finishDelete(taskId, assetType, cleanupType,
                        MediaPluginBridge.buildDeleteResult(deletedCount, failedIds, freedBytes, false, errorMessage), callback);
                return;
            }
            case "convertLivePhoto": {
                // A blank or missing task id becomes android-live-photo- plus currentTimeMillis;
                // otherwise it is trimmed.
                String taskId = call.argument("taskId");
                if (taskId == null || taskId.trim().isEmpty()) {
                    taskId = "android-live-photo-" + System.currentTimeMillis();
                } else {
                    taskId = taskId.trim();
                }
                Object rawAssets = call.argument("assetIds");
                List<String> assetIds = new ArrayList<>();
                // Non-list input gives an empty list; null and empty entries are dropped.
                if (rawAssets instanceof List) {
                    for (Object item : (List<Object>) rawAssets) {
                        if (item != null && item.toString().length() > 0) {
                            assetIds.add(item.toString());
                        }
                    }
                }
                // Conversion is never attempted on this platform. The reply is a placeholder that
                // lists every requested id as failed, with zero converted and zero freed.
                Map<String, Object> output = new HashMap<>();
                output.put("convertedCount", 0);
                output.put("failedItems", assetIds);
                output.put("freedBytes", 0L);
                output.put("placeholder", true);
                output.put("nativeAvailable", false);
                output.put("platform", "android");
                output.put("errorMessage", "Live Photo 优化仅支持 iOS。");
                output.put("taskId", taskId);
                MediaPluginBridge events = bridge.eventBridge;
                // The event copies the reply but sends an empty assetIds list and cleanupType
                // livePhoto. It is posted to the events handler with code 3 while the reply goes
                // back at once.
                Map<String, Object> eventPayload = new HashMap<>(output);
                eventPayload.put("taskId", taskId);
                eventPayload.put("assetIds", new ArrayList<>());
                eventPayload.put("cleanupType", "livePhoto");
                // placeholder is always true here, since it was put into output just above.
                boolean placeholder = Boolean.TRUE.equals(output.get("placeholder"));
                ((Handler) events.handler).post(new ResultDispatchTask(3, events, taskId, eventPayload, placeholder));
                callback.success(output);
                return;
            }
            case "requestMediaThumbnail": {
                bridge.loadThumbnail(call, callback);
                return;
            }
            case "queryMediaLibraryPage": {
                ContactMerger merger = (ContactMerger) bridge.contactMergerOrBackupTaskId;
                // Once the merger is closed the call is refused at once, so the caller is not left waiting.
                if (((AtomicBoolean) merger.closed).get()) {
                    callback.error("media_query_closed", "媒体库查询已停止。", null);
                    return;
                }
                Object rawKinds = call.argument("kinds");
                Set<String> kinds;
                // Non-iterable input gives an empty set. Entries are trimmed, blanks dropped and
                // duplicates merged.
                if (!(rawKinds instanceof Iterable)) {
                    kinds = Collections.emptySet();
                } else {
                    HashSet<String> cleanKinds = new HashSet<>();
                    for (Object kind : (Iterable<?>) rawKinds) {
                        String clean = kind == null ? "" : kind.toString().trim();
                        if (!clean.isEmpty()) {
                            cleanKinds.add(clean);
                        }
                    }
                    kinds = cleanKinds;
                }
                // startAt and endAt default to 0 and are clamped to at least 0; non-numeric values
                // are ignored.
                long endAt = 0L;
                Object rawStartAt = call.argument("startAtMillis");
                long startAt = rawStartAt instanceof Number ? Math.max(((Number) rawStartAt).longValue(), 0L) : 0L;
                Object rawEndAt = call.argument("endAtMillis");
                if (rawEndAt instanceof Number) {
                    endAt = Math.max(((Number) rawEndAt).longValue(), 0L);
                }
                Object rawOffset = call.argument("offset");
                // Negative or missing offsets become 0; fractional numbers are truncated by
                // intValue.
                int offset = Math.max(rawOffset instanceof Number ? ((Number) rawOffset).intValue() : 0, 0);
                Object rawLimit = call.argument("limit");
                int limit = rawLimit instanceof Number ? ((Number) rawLimit).intValue() : 120;
                // The limit is kept between 1 and 120 and defaults to 120: 500 becomes 120, while
                // 0 and -5 become 1.
                int limit2 = Math.min(Math.max(limit, 1), 120);
                Object rawQueryId = call.argument("queryId");
                // A missing or non-numeric queryId becomes 0 and is handed to the page task
                // unchanged.
                int queryId = rawQueryId instanceof Number ? ((Number) rawQueryId).intValue() : 0;
                Object rawSortOrder = call.argument("sortOrder");
                // smallestFirst is true only for that exact string after trimming; any other
                // value, or none, leaves it false.
                boolean smallestFirst = "smallestFirst".equals(
                        (rawSortOrder == null ? "" : rawSortOrder.toString().trim()));
                // The page task runs on the merger's executor and receives the callback, so this
                // method sends no reply of its own.
                try {
                    ((ExecutorService) merger.executor).execute(new PageQueryTask(merger, kinds, startAt, endAt, smallestFirst, queryId, offset, limit2, callback));
                } catch (RejectedExecutionException ignored) {
                }
                return;
            }
            default:
                // Any method name not listed above is reported as not implemented.
                callback.notImplemented();
                return;
        }
    }

    /**
     * True when bridge.buildPermissionList returns an empty list for the types. The switch has
     * only a default branch, so kind does not change the answer. startScan uses this to choose
     * command code 1 or 2.
     */
    public boolean hasNoMatches(Set<String> types) {
        switch (kind) {
            default: {
                return bridge.buildPermissionList(types).isEmpty();
            }
        }
    }
}

/*
 * Hosts the Flutter engine and connects one method channel and one event channel to a
 * ContactActions coordinator, then feeds Android callbacks back into that coordinator's pending
 * work. onCreate keeps the saved bundle so configureFlutterEngine, which runs during
 * super.onCreate, can rebuild the coordinator from it. onActivityResult finishes a pending media
 * delete or video-original delete, and onRequestPermissionsResult resolves a pending scan or
 * starts contact merge, delete or backup work. onSaveInstanceState writes each pending request
 * into the bundle under fixed keys, and onDestroy tears everything down. Every callback returns
 * early while taskCoordinator is null, both before configuration and after destroy.
 */
package com.ixvarix.app;

import app.media.MediaPluginBridge;

import app.host.HostActivity;
import app.host.ScanSession;

import contacts.ContactRow;

import channel.ChannelRegistrar;

import app.permission.PermissionChecker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.video.VideoCompressor;

import app.bridge.CleanupGroups;
import app.bridge.CleanupResult;
import app.bridge.ContactActions;
import app.bridge.Labels;
import app.bridge.MediaScanTask;
import app.bridge.MethodCallRouter;

import util.FileUtils;

import app.contacts.merge.ContactMerger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends HostActivity {
    /**
     * Created in configureFlutterEngine and set to null at the end of onDestroy. Each callback
     * copies it into a local and stops when it is null, so callbacks that arrive after destroy do
     * nothing.
     */
    public ContactActions taskCoordinator;
    /**
     * Assigned before super.onCreate because configureFlutterEngine runs inside that call and
     * passes this bundle to the ContactActions constructor.
     */
    public Bundle savedState;

    /**
     * Handles only request code 7302, a pending media delete, and 7306, a pending video-original
     * delete. Any other code, or a code with no pending request, returns without effect.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContactActions coordinator = taskCoordinator;
        if (coordinator == null) return;

        // On the coordinator, mediaActionsOrMergeTaskId holds the MediaPluginBridge, and its
        // pendingDelete is the request that onSaveInstanceState also persists.
        MediaPluginBridge mediaBridge = (MediaPluginBridge) coordinator.mediaActionsOrMergeTaskId;
        if (requestCode == 7302) {
            CleanupGroups request = (CleanupGroups) mediaBridge.pendingDelete;
            if (request != null) {
                MethodChannel.Result callback = request.callback;
                // request.relatedItems holds ids that had already failed and request.items holds the
                // candidates sent for deletion, the same split onSaveInstanceState saves as
                // failedIds and candidateIds.
                ArrayList<String> failedIds = new ArrayList<String>(request.relatedItems);
                ArrayList<String> deletedIds = new ArrayList<String>(request.items);
                String taskId = request.taskId;
                String assetType = request.type;
                String cleanupType = request.label;
                long expectedBytes = request.amount;
                // pendingDelete is cleared before the response is built, so the request is
                // answered at most once and later saves no longer persist it.
                mediaBridge.pendingDelete = null;
                HashMap<String, Object> response;
                // Example with relatedItems [a] and items [b, c]: RESULT_OK reports 2 deleted,
                // failed [a] and the expected byte count. Any other result reports 0 deleted,
                // failed [a, b, c] and 0 bytes.
                if (resultCode == Activity.RESULT_OK) {
                    response = MediaPluginBridge.buildDeleteResult(
                            deletedIds.size(), failedIds, expectedBytes, false, null);
                } else {
                    ArrayList<String> remaining = new ArrayList<String>(failedIds);
                    remaining.addAll(deletedIds);
                    response = MediaPluginBridge.buildDeleteResult(0, remaining, 0L, false, null);
                }
                mediaBridge.finishDelete(taskId, assetType, cleanupType, response, callback);
            }
            // Returns even when nothing was pending, so a 7302 result never reaches the video
            // branch below.
            return;
        }

        // This cast runs for every request code other than 7302, before the code is checked
        // against 7306.
        VideoCompressor videoBridge = (VideoCompressor) coordinator.videoCompressorOrMergeTaskId;
        if (requestCode != 7306) {
            return;
        }

        CleanupResult request = (CleanupResult) videoBridge.pendingRequest;
        if (request == null) {
            return;
        }

        boolean originalDeleted = resultCode == Activity.RESULT_OK;
        MethodChannel.Result callback = request.callback;
        // The response is a copy, so request.payload itself is not modified.
        HashMap<String, Object> response = new HashMap<String, Object>(request.payload);
        String inputUri = request.taskId;
        // total is the original's size and amount the compressed output's, matching
        // originalBytes and outputBytes in onSaveInstanceState.
        long inputBytes = request.total;
        long outputBytes = request.amount;
        // Clearing pendingRequest and busy before notifying means onSaveInstanceState stops saving
        // this request and the compressor is no longer marked busy when listeners hear the result.
        videoBridge.pendingRequest = null;
        videoBridge.busy = false;
        // Example: input 100 and output 40 free 60 bytes, while an output of 120 is floored at 0.
        // A cancelled confirmation always reports 0.
        long freedBytes = originalDeleted ? Math.max(0L, inputBytes - outputBytes) : 0L;
        response.put("originalDeleted", originalDeleted);
        response.put("freedBytes", freedBytes);
        // A cancelled confirmation still counts as a finished compression. The response gets a
        // user-facing error message, and the input URI is added to its failed items.
        if (!originalDeleted) {
            response.put(
                    "errorMessage",
                    "压缩完成，但你取消了原视频删除确认。");
            VideoCompressor.addFailedItem(inputUri, response);
        }
        // The originalDeleted flag is passed to notifyFinished as well as written into the
        // response.
        videoBridge.notifyFinished(response, inputUri, callback, originalDeleted);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        this.savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
    }

    /**
     * Called by the superclass during onCreate: restores pending work from savedState and
     * registers the method channel and the event channel, stored where onDestroy clears them.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Building the coordinator from the saved bundle lets it restore the pending requests that
        // onSaveInstanceState wrote under its fixed keys.
        taskCoordinator = new ContactActions(this, savedState);
        BinaryMessenger messenger = flutterEngine.getBinaryMessenger();
        // The router here is built with 0, while onRequestPermissionsResult builds one with 1 to
        // answer scan commands.
        MediaPluginBridge methodChannel = new MediaPluginBridge(new MethodChannel(messenger, "ixvarix.mobile/actions"));
        methodChannel.setMethodHandler(new MethodCallRouter(taskCoordinator, 0));
        // On the coordinator itself, mergeGroups and deleteContactIds hold these channel wrappers.
        // On contactActions, the same field names hold pending merge groups and contact ids.
        taskCoordinator.mergeGroups = methodChannel;
        ContactRow eventChannel = new ContactRow(new EventChannel(messenger, "ixvarix.mobile/events"));
        eventChannel.setCallback(taskCoordinator.eventBridge);
        taskCoordinator.deleteContactIds = eventChannel;
    }

    /**
     * Tears down in a fixed order: mark disposed, detach both channels, close the scan session,
     * stop the executors, then drop the coordinator.
     */
    @Override
    public final void onDestroy() {
        if (taskCoordinator != null) {
            // Setting the disposed flag while holding lockOrDeleteState orders it with any other
            // code that synchronizes on the same object.
            synchronized (taskCoordinator.lockOrDeleteState) {
                ((AtomicBoolean) taskCoordinator.disposedOrMergeState).set(true);
            }

            MediaPluginBridge contactChannel = (MediaPluginBridge) taskCoordinator.mergeGroups;
            if (contactChannel != null) {
                // A null method handler stops Flutter method calls from reaching the router after
                // destroy.
                contactChannel.setMethodHandler(null);
                taskCoordinator.mergeGroups = null;
            }

            ContactRow deleteChannel = (ContactRow) taskCoordinator.deleteContactIds;
            if (deleteChannel != null) {
                deleteChannel.setCallback(null);
                taskCoordinator.deleteContactIds = null;
            }

            MediaPluginBridge eventChannel = taskCoordinator.eventBridge;
            // name is cleared while holding the bridge's channel monitor, so code that locks the
            // same monitor sees either the old value or null.
            synchronized (eventChannel.channel) {
                eventChannel.name = null;
            }

            ((ScanSession) taskCoordinator.scanSessionOrBackupState).close();
            ((ExecutorService) taskCoordinator.executorOrBackupTaskId).shutdownNow();

            // The merger is closed and its cache dropped before its executor stops, so an
            // interrupted query has no result left to report through.
            ContactMerger contactMerger = (ContactMerger) taskCoordinator.contactMergerOrBackupTaskId;
            ((AtomicBoolean) contactMerger.closed).set(true);
            contactMerger.cache = null;
            ((ExecutorService) contactMerger.executor).shutdownNow();

            // Nulling the field makes every later callback return early.
            taskCoordinator = null;
        }
        // The superclass is destroyed only after the coordinator's work has been shut down.
        super.onDestroy();
    }

    /**
     * Request code 7301 resolves a pending scan, 7303 a contact merge, 7304 a contact delete and
     * 7305 a contact backup. Any other code does nothing.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ContactActions coordinator = taskCoordinator;
        if (coordinator == null) return;

        if (requestCode == 7301) {
            // Resolve the pending scan with the outcome of the permission request.
            ScanSession scanSession = (ScanSession) coordinator.scanSessionOrBackupState;
            Labels request = (Labels) scanSession.current;
            if (request == null) {
                return;
            }

            // grantResults is never read here. Permission counts as granted when
            // buildPermissionList returns an empty list for the scan's tags.
            boolean granted = coordinator.buildPermissionList(request.tags).isEmpty();
            // The router built with 1 answers the scan commands, while the one registered on the
            // method channel uses 0.
            MethodCallRouter responder = new MethodCallRouter(coordinator, 1);
            List results;
            // A scan resolves only while it is still current with phase 1. It then becomes 2 if
            // granted or 3 if not, and commands are built only when the session is active.
            // Every other case runs an empty command list.
            if ((Labels) scanSession.current != null && scanSession.phase == 1) {
                scanSession.phase = granted ? 2 : 3;
                ChannelRegistrar dispatcher = scanSession.active
                        ? new ChannelRegistrar(scanSession.buildCommands(responder))
                        : new ChannelRegistrar(Collections.EMPTY_LIST);
                results = (List) dispatcher.value;
            } else {
                results = (List) new ChannelRegistrar(Collections.EMPTY_LIST).value;
            }

            // Runs even when the list is empty, so an out-of-phase or inactive scan still passes
            // through runScanCommands.
            coordinator.runScanCommands(results);
            return;
        }

        // For the merge, delete and backup branches, the coordinator's
        // contactActionsOrDeleteTaskId field holds the ContactActions whose pending fields are
        // read below.
        ContactActions contactActions = (ContactActions) coordinator.contactActionsOrDeleteTaskId;
        PermissionChecker permissionChecker = contactActions.permissions;
        MediaPluginBridge eventChannel = contactActions.eventBridge;

        if (requestCode == 7303) {
            MethodChannel.Result callback = (MethodChannel.Result) contactActions.disposedOrMergeState;
            ArrayList<Map<String, Object>> request =
                    ContactActions.copyMaps((ArrayList<Map<String, Object>>) contactActions.mergeGroups);
            String taskId = (String) contactActions.videoCompressorOrMergeTaskId;
            // A null taskId means no merge is pending, so the method returns without touching any
            // state.
            if (taskId == null) return;
            // Pending merge fields are cleared before work starts, so onSaveInstanceState, which
            // saves a merge only while videoCompressorOrMergeTaskId is set, no longer persists it.
            contactActions.disposedOrMergeState = null;
            contactActions.mergeGroups = new ArrayList<Map<String, Object>>();
            contactActions.videoCompressorOrMergeTaskId = null;

            ArrayList<String> missingPermissions = new ArrayList<String>();
            // Both read and write access to contacts are required. If either is missing, the
            // denial response is sent instead of starting the worker.
            permissionChecker.addIfMissing("android.permission.READ_CONTACTS", missingPermissions);
            permissionChecker.addIfMissing("android.permission.WRITE_CONTACTS", missingPermissions);
            if (missingPermissions.isEmpty()) {
                // The merge runs on its own named thread. The same task class is built with 0 here
                // and with 1 for the delete.
                Thread contactWorker = new Thread(
                        new MediaScanTask(contactActions, request, callback, taskId, 0),
                        "IxvaRixContactMerge");
                contactWorker.start();
            } else {
                HashMap<String, Object> response = ContactActions.withTaskId(
                        taskId,
                        ContactActions.mergeResult(0, "需要授权通讯录读写权限后才能合并联系人。", request));
                // The finally block clears the pending state even if sending the status or the
                // callback throws. It also drops mediaActionsOrMergeTaskId.
                try {
                    // Denied merges report through sendCleanupStatus, while denied deletes in the
                    // next branch use sendCleanupResult.
                    eventChannel.sendCleanupStatus(taskId, response);
                    // The callback may be null when no method-call result was kept. The status
                    // event is still sent.
                    if (callback != null) callback.success(response);
                } finally {
                    contactActions.disposedOrMergeState = null;
                    contactActions.mergeGroups = new ArrayList<Map<String, Object>>();
                    contactActions.videoCompressorOrMergeTaskId = null;
                    contactActions.mediaActionsOrMergeTaskId = null;
                }
            }
            return;
        }

        // Follows the merge branch, using lockOrDeleteState as the callback, deleteContactIds as
        // the ids and previewLoaderOrDeleteTaskId as the task id.
        if (requestCode == 7304) {
            MethodChannel.Result callback = (MethodChannel.Result) contactActions.lockOrDeleteState;
            ArrayList request = new ArrayList((ArrayList) contactActions.deleteContactIds);
            String taskId = (String) contactActions.previewLoaderOrDeleteTaskId;
            // No pending delete leaves every field untouched.
            if (taskId == null) return;
            contactActions.lockOrDeleteState = null;
            contactActions.deleteContactIds = new ArrayList();
            contactActions.previewLoaderOrDeleteTaskId = null;

            ArrayList<String> missingPermissions = new ArrayList<String>();
            permissionChecker.addIfMissing("android.permission.READ_CONTACTS", missingPermissions);
            permissionChecker.addIfMissing("android.permission.WRITE_CONTACTS", missingPermissions);
            if (missingPermissions.isEmpty()) {
                Thread contactWorker = new Thread(
                        new MediaScanTask(contactActions, request, callback, taskId, 1),
                        "IxvaRixContactDelete");
                contactWorker.start();
            } else {
                HashMap<String, Object> response = ContactActions.withTaskId(
                        taskId,
                        ContactActions.deleteResult(0, "需要授权通讯录读写权限后才能删除联系人。", request));
                try {
                    eventChannel.sendCleanupResult(taskId, response);
                    if (callback != null) callback.success(response);
                } finally {
                    contactActions.lockOrDeleteState = null;
                    contactActions.deleteContactIds = new ArrayList();
                    contactActions.previewLoaderOrDeleteTaskId = null;
                    // On denial the finally block also drops contactActionsOrDeleteTaskId, just as
                    // the merge branch drops mediaActionsOrMergeTaskId.
                    contactActions.contactActionsOrDeleteTaskId = null;
                }
            }
            return;
        }

        // A backup only reads contacts, so only READ_CONTACTS is checked, and it has no id list to
        // carry.
        if (requestCode == 7305) {
            MethodChannel.Result callback = (MethodChannel.Result) contactActions.scanSessionOrBackupState;
            String taskId = (String) contactActions.executorOrBackupTaskId;
            if (taskId == null) return;
            contactActions.scanSessionOrBackupState = null;
            contactActions.executorOrBackupTaskId = null;

            ArrayList<String> missingPermissions = new ArrayList<String>();
            permissionChecker.addIfMissing("android.permission.READ_CONTACTS", missingPermissions);
            if (!missingPermissions.isEmpty()) {
                // A missing permission is reported through deliverResult with an error result, so
                // the callback and task id still receive an answer.
                contactActions.deliverResult(
                        ContactActions.contactsErrorResult("需要授权通讯录读取权限后才能备份联系人。"),
                        callback,
                        taskId);
                return;
            }

            // The backup uses the task class from app.media.scan, built with 3, and not the
            // MediaScanTask used for merge and delete.
            Thread backupWorker = new Thread(
                    new app.media.scan.MediaScanTask(contactActions, callback, taskId, 3),
                    "IxvaRixContactBackup");
            // The pending fields were cleared above, so a RuntimeException from start is turned
            // into an error result instead of leaving the request unanswered.
            try {
                backupWorker.start();
            } catch (RuntimeException error) {
                contactActions.deliverResult(
                        ContactActions.contactsErrorResult(error.getLocalizedMessage()),
                        callback,
                        taskId);
            }
        }
    }

    /**
     * Saves the scan session, pending contact actions, a pending media delete and a pending video
     * delete. Each part removes its key when nothing is pending, so no stale entry stays in the
     * bundle. A null outState skips all writes, but super is still called.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        ContactActions coordinator = taskCoordinator;
        if (coordinator != null) {
            if (outState != null) {
                ScanSession scanSession = (ScanSession) coordinator.scanSessionOrBackupState;
                Labels pendingBuffers = (Labels) scanSession.current;
                Labels activeBuffers = (Labels) scanSession.queued;
                int resolution = scanSession.phase;
                // Phase 0 counts as 1, so a resolution is saved only for later phases. Example:
                // phase 2 after a grant saves a name, while phase 0 or 1 removes the key.
                if (resolution == 0) resolution = 1;

                // The current scan is saved under the pending_scan keys and the queued one under
                // deferred_scan.
                ContactActions.writePendingScan(
                        outState,
                        "ixvarix.mobile.pending_scan.session_id",
                        "ixvarix.mobile.pending_scan.types",
                        pendingBuffers);
                ContactActions.writePendingScan(
                        outState,
                        "ixvarix.mobile.deferred_scan.session_id",
                        "ixvarix.mobile.deferred_scan.types",
                        activeBuffers);
                // A resolution is written only when a current scan exists, so a resolution never
                // appears without its session.
                if (pendingBuffers != null && resolution != 1) {
                    outState.putString(
                            "ixvarix.mobile.pending_scan.resolution",
                            FileUtils.resolutionName(resolution));
                } else {
                    outState.remove("ixvarix.mobile.pending_scan.resolution");
                }
            }

            ContactActions contactActions = (ContactActions) coordinator.contactActionsOrDeleteTaskId;
            if (outState != null) {
                JSONObject pendingState = new JSONObject();
                try {
                    // A merge is saved with its task id and groups, a delete with its task id and
                    // contact ids, and a backup with its task id alone. Presence of each is
                    // decided by its task id.
                    if ((String) contactActions.videoCompressorOrMergeTaskId != null) {
                        JSONObject mergeState = new JSONObject();
                        mergeState.put("taskId", (String) contactActions.videoCompressorOrMergeTaskId);
                        mergeState.put(
                                "groups",
                                ContactActions.toJsonArray((ArrayList<Map<String, Object>>) contactActions.mergeGroups));
                        pendingState.put("merge", mergeState);
                    }
                    if ((String) contactActions.previewLoaderOrDeleteTaskId != null) {
                        JSONObject deleteState = new JSONObject();
                        deleteState.put("taskId", (String) contactActions.previewLoaderOrDeleteTaskId);
                        deleteState.put(
                                "contactIds",
                                ContactActions.toJsonArray((ArrayList) contactActions.deleteContactIds));
                        pendingState.put("delete", deleteState);
                    }
                    if ((String) contactActions.executorOrBackupTaskId != null) {
                        JSONObject backupState = new JSONObject();
                        backupState.put("taskId", (String) contactActions.executorOrBackupTaskId);
                        pendingState.put("backup", backupState);
                    }
                    // When no action is pending the key is removed instead of storing an empty
                    // object.
                    if (pendingState.length() == 0) {
                        outState.remove("com.ixvarix.app.mobile.contact_actions.pending_state");
                    } else {
                        outState.putString(
                                "com.ixvarix.app.mobile.contact_actions.pending_state",
                                pendingState.toString());
                    }
                } catch (JSONException error) {
                    // Any JSON failure removes the whole key, so a partially built state is never
                    // saved.
                    outState.remove("com.ixvarix.app.mobile.contact_actions.pending_state");
                }
            }

            MediaPluginBridge mediaActions = (MediaPluginBridge) coordinator.mediaActionsOrMergeTaskId;
            if (outState != null) {
                // The saved fields match what onActivityResult reads for code 7302: task id, asset
                // type, cleanup type, both id lists and expected bytes.
                CleanupGroups pendingRequest = (CleanupGroups) mediaActions.pendingDelete;
                if (pendingRequest == null) {
                    outState.remove("com.ixvarix.app.mobile.media_actions.pending_delete");
                } else {
                    Bundle pendingDelete = new Bundle();
                    pendingDelete.putString("taskId", pendingRequest.taskId);
                    pendingDelete.putString("assetType", pendingRequest.type);
                    pendingDelete.putString("cleanupType", pendingRequest.label);
                    // candidateIds comes from request.items and failedIds from request.relatedItems, the
                    // split onActivityResult uses for deleted and failed ids.
                    pendingDelete.putStringArrayList(
                            "candidateIds",
                            new ArrayList<String>(pendingRequest.items));
                    pendingDelete.putStringArrayList(
                            "failedIds",
                            new ArrayList<String>(pendingRequest.relatedItems));
                    pendingDelete.putLong("expectedBytes", pendingRequest.amount);
                    outState.putBundle("com.ixvarix.app.mobile.media_actions.pending_delete", pendingDelete);
                }
            }

            VideoCompressor videoCompressor = (VideoCompressor) coordinator.videoCompressorOrMergeTaskId;
            if (outState != null) {
                CleanupResult pendingRequest = (CleanupResult) videoCompressor.pendingRequest;
                if (pendingRequest == null) {
                    outState.remove("com.ixvarix.app.mobile.video_compressor.pending_delete");
                } else {
                    Bundle pendingDelete = new Bundle();
                    // The saved taskId comes from type and assetId from taskId.
                    pendingDelete.putString("taskId", pendingRequest.type);
                    pendingDelete.putString("assetId", pendingRequest.taskId);
                    pendingDelete.putLong("outputBytes", pendingRequest.amount);
                    pendingDelete.putLong("originalBytes", pendingRequest.total);
                    Map compressionResult = pendingRequest.payload;
                    Bundle response = new Bundle();
                    // The payload map is rewritten with fixed types. compressedCount is narrowed
                    // to int, and each boolean is true only when the map holds Boolean.TRUE.
                    response.putString("taskId", VideoCompressor.toSafeString(compressionResult.get("taskId")));
                    response.putInt("compressedCount", (int) VideoCompressor.getLongValue("compressedCount", compressionResult));
                    response.putStringArrayList(
                            "failedItems",
                            new ArrayList<String>(VideoCompressor.toStringList(compressionResult.get("failedItems"))));
                    response.putLong("freedBytes", VideoCompressor.getLongValue("freedBytes", compressionResult));
                    response.putLong("outputBytes", VideoCompressor.getLongValue("outputBytes", compressionResult));
                    response.putLong("inputBytes", VideoCompressor.getLongValue("inputBytes", compressionResult));
                    response.putBoolean("placeholder", Boolean.TRUE.equals(compressionResult.get("placeholder")));
                    response.putBoolean("originalDeleted", Boolean.TRUE.equals(compressionResult.get("originalDeleted")));
                    // Five optional string fields are copied by key from the payload.
                    VideoCompressor.copyMapStringToBundle(compressionResult, response, "platform");
                    VideoCompressor.copyMapStringToBundle(compressionResult, response, "outputUri");
                    VideoCompressor.copyMapStringToBundle(compressionResult, response, "qualityPreset");
                    VideoCompressor.copyMapStringToBundle(compressionResult, response, "targetCodec");
                    VideoCompressor.copyMapStringToBundle(compressionResult, response, "errorMessage");
                    pendingDelete.putBundle("response", response);
                    outState.putBundle("com.ixvarix.app.mobile.video_compressor.pending_delete", pendingDelete);
                }
            }
        }
        // The superclass saves its own state after the pending work has been written.
        super.onSaveInstanceState(outState);
    }
}

package com.ixvarix.app;

import app.media.MediaPluginBridge;

import host.HostActivity;
import host.ScanSession;

import contacts.ContactRow;

import channel.ResultCallback;
import channel.ajustarResultados;

import tasks.TaskRunnable;

import permission.PermissionChecker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.video.VideoCompressor;

import app.bridge.CleanupGroups;
import app.bridge.CleanupResult;
import app.bridge.ContactActions;
import app.bridge.Labels;
import bridge.MediaScanTask;
import app.bridge.MethodCallRouter;

import util.FileUtils;

import merge.ContactMerger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes activity results, permission results and save-state calls to taskCoordinator. Every
 * handler returns early once onDestroy has set that field to null.
 */
public class MainActivity extends HostActivity {
    public ContactActions taskCoordinator;
    public Bundle savedState;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContactActions coordinator = taskCoordinator;
        if (coordinator == null) return;

        MediaPluginBridge mediaBridge = (MediaPluginBridge) coordinator.scanTask;
        // 7302 answers the media delete confirmation. 7306 answers the confirmation to delete the
        // original video. Any other code is ignored.
        if (requestCode == 7302) {
            CleanupGroups request = (CleanupGroups) mediaBridge.name;
            if (request != null) {
                ResultCallback callback = request.callback;
                // request.items holds ids that had already failed and request.errors holds the
                // candidates sent for deletion, the same split onSaveInstanceState saves as
                // failedIds and candidateIds.
                ArrayList<String> failedIds = new ArrayList<String>(request.items);
                ArrayList<String> deletedIds = new ArrayList<String>(request.errors);
                String taskId = request.id;
                String assetType = request.title;
                String cleanupType = request.path;
                long expectedBytes = request.createdAt;
                // The pending request is cleared before the result is posted, so a later save or
                // repeated result cannot replay it.
                mediaBridge.name = null;
                HashMap<String, Object> response;
                if (resultCode == Activity.RESULT_OK) {
                    response = MediaPluginBridge.buildDeleteResult(
                            deletedIds.size(), failedIds, expectedBytes, false, null);
                } else {
                    // On cancel nothing was deleted, so every candidate joins the earlier failures
                    // with count and bytes zero. For example, 2 failed and 3 candidates give 5
                    // remaining ids.
                    ArrayList<String> remaining = new ArrayList<String>(failedIds);
                    remaining.addAll(deletedIds);
                    response = MediaPluginBridge.buildDeleteResult(0, remaining, 0L, false, null);
                }
                mediaBridge.postTaskResult(taskId, assetType, cleanupType, response, callback);
            }
            return;
        }

        VideoCompressor videoBridge = (VideoCompressor) coordinator.compressTask;
        if (requestCode != 7306) {
            return;
        }

        CleanupResult request = (CleanupResult) videoBridge.pendingRequest;
        if (request == null) {
            return;
        }

        boolean originalDeleted = resultCode == Activity.RESULT_OK;
        ResultCallback callback = request.callback;
        // The response is a copy, so request.extras itself is not modified.
        HashMap<String, Object> response = new HashMap<String, Object>(request.extras);
        String inputUri = request.name;
        // sizeAfter is the original's size and sizeBefore the compressed output's, matching
        // originalBytes and outputBytes in onSaveInstanceState.
        long inputBytes = request.sizeAfter;
        long outputBytes = request.sizeBefore;
        // The request is cleared and busy reset before notifying, so the compressor no longer
        // holds this request when callers hear the result.
        videoBridge.pendingRequest = null;
        videoBridge.busy = false;
        // Freed bytes count only if the original was deleted, and never go negative. For example,
        // 50,000,000 in and 20,000,000 out free 30,000,000, but a larger output frees 0.
        long freedBytes = originalDeleted ? Math.max(0L, inputBytes - outputBytes) : 0L;
        response.put("originalDeleted", originalDeleted);
        response.put("freedBytes", freedBytes);
        if (!originalDeleted) {
            response.put(
                    "errorMessage",
                    "压缩完成，但你取消了原视频删除确认。");
            VideoCompressor.addFailedItem(inputUri, response);
        }
        videoBridge.notifyFinished(response, inputUri, callback, originalDeleted);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate, so the field is already set while the superclass runs.
        this.savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        if (taskCoordinator != null) {
            // Cancellation is flagged before the executors are shut down, so tasks that check the
            // flag see it by the time shutdownNow interrupts them.
            synchronized (taskCoordinator.lock) {
                ((AtomicBoolean) taskCoordinator.cancelled).set(true);
            }

            MediaPluginBridge contactChannel = (MediaPluginBridge) taskCoordinator.mergeContactIds;
            if (contactChannel != null) {
                contactChannel.setMethodHandler(null);
                taskCoordinator.mergeContactIds = null;
            }

            ContactRow deleteChannel = (ContactRow) taskCoordinator.deleteContactIds;
            if (deleteChannel != null) {
                deleteChannel.setCallback(null);
                taskCoordinator.deleteContactIds = null;
            }

            MediaPluginBridge eventChannel = taskCoordinator.eventBridge;
            synchronized (eventChannel.channel) {
                eventChannel.name = null;
            }

            ((ScanSession) taskCoordinator.scanSession).close();
            ((ExecutorService) taskCoordinator.executor).shutdownNow();

            // The merger is cancelled and its callback dropped before its executor stops, so an
            // interrupted merge has no callback left to report through.
            ContactMerger contactMerger = (ContactMerger) taskCoordinator.contactMerger;
            ((AtomicBoolean) contactMerger.cancelled).set(true);
            contactMerger.callback = null;
            ((ExecutorService) contactMerger.executor).shutdownNow();

            // Nulling the coordinator makes later activity and permission results return early.
            taskCoordinator = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ContactActions coordinator = taskCoordinator;
        if (coordinator == null) return;

        // 7301 resolves a pending scan. 7303, 7304 and 7305 resume contact merge, delete and
        // backup. Other codes do nothing.
        if (requestCode == 7301) {
            // Resolve the pending scan with the outcome of the permission request.
            ScanSession scanSession = (ScanSession) coordinator.scanSession;
            Labels request = (Labels) scanSession.pending;
            if (request == null) {
                return;
            }

            // grantResults is not read. The permission state is rechecked, and the request counts
            // as granted only when buildPermissionList returns an empty list.
            boolean granted = coordinator.buildPermissionList(request.tags).isEmpty();
            MethodCallRouter responder = new MethodCallRouter(coordinator, 1);
            List results;
            // A scan resolves only while it is still pending with resolution 1. It then becomes 2
            // if granted or 3 if not, and results are collected only when the session is ready.
            // Every other case runs an empty command list.
            if ((Labels) scanSession.pending != null && scanSession.resolution == 1) {
                scanSession.resolution = granted ? 2 : 3;
                ajustarResultados dispatcher = scanSession.ready
                        ? new ajustarResultados(scanSession.collectResults(responder))
                        : new ajustarResultados(Collections.EMPTY_LIST);
                results = (List) dispatcher.value;
            } else {
                results = (List) new ajustarResultados(Collections.EMPTY_LIST).value;
            }

            coordinator.runScanCommands(results);
            return;
        }

        ContactActions contactActions = (ContactActions) coordinator.contactTask;
        PermissionChecker permissionChecker = contactActions.permissions;
        MediaPluginBridge eventChannel = contactActions.eventBridge;

        if (requestCode == 7303) {
            ResultCallback callback = (ResultCallback) contactActions.cancelled;
            // The groups are copied before the field is replaced with a fresh list below.
            ArrayList<Map<String, Object>> request =
                    ContactActions.copyMaps((ArrayList<Map<String, Object>>) contactActions.mergeContactIds);
            String taskId = (String) contactActions.compressTask;
            // A null task id means no merge is waiting. Return before touching the other fields.
            if (taskId == null) return;
            // Pending merge fields are cleared before work starts, so onSaveInstanceState, which
            // saves a merge only while compressTask is set, no longer persists it.
            contactActions.cancelled = null;
            contactActions.mergeContactIds = new ArrayList<Map<String, Object>>();
            contactActions.compressTask = null;

            ArrayList<String> missingPermissions = new ArrayList<String>();
            permissionChecker.addIfMissing("android.permission.READ_CONTACTS", missingPermissions);
            permissionChecker.addIfMissing("android.permission.WRITE_CONTACTS", missingPermissions);
            if (missingPermissions.isEmpty()) {
                Thread contactWorker = new Thread(
                        new MediaScanTask(contactActions, request, callback, taskId, 0),
                        "IxvaRixContactMerge");
                contactWorker.start();
            } else {
                HashMap<String, Object> response = ContactActions.withTaskId(
                        taskId,
                        ContactActions.mergeResult(0, "需要授权通讯录读写权限后才能合并联系人。", request));
                // The finally block clears the pending state even if sending the status or the
                // callback throws. It also drops scanTask.
                try {
                    eventChannel.sendCleanupStatus(taskId, response);
                    if (callback != null) callback.onResult(response);
                } finally {
                    contactActions.cancelled = null;
                    contactActions.mergeContactIds = new ArrayList<Map<String, Object>>();
                    contactActions.compressTask = null;
                    contactActions.scanTask = null;
                }
            }
            return;
        }

        if (requestCode == 7304) {
            ResultCallback callback = (ResultCallback) contactActions.lock;
            ArrayList request = new ArrayList((ArrayList) contactActions.deleteContactIds);
            String taskId = (String) contactActions.vcardExporter;
            // A null task id means no delete is waiting. Return before touching the other fields.
            if (taskId == null) return;
            contactActions.lock = null;
            contactActions.deleteContactIds = new ArrayList();
            contactActions.vcardExporter = null;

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
                    if (callback != null) callback.onResult(response);
                } finally {
                    contactActions.lock = null;
                    contactActions.deleteContactIds = new ArrayList();
                    contactActions.vcardExporter = null;
                    contactActions.contactTask = null;
                }
            }
            return;
        }

        if (requestCode == 7305) {
            ResultCallback callback = (ResultCallback) contactActions.scanSession;
            String taskId = (String) contactActions.executor;
            if (taskId == null) return;
            contactActions.scanSession = null;
            contactActions.executor = null;

            ArrayList<String> missingPermissions = new ArrayList<String>();
            // Backup only reads contacts, so only READ_CONTACTS is required, unlike merge and
            // delete.
            permissionChecker.addIfMissing("android.permission.READ_CONTACTS", missingPermissions);
            if (!missingPermissions.isEmpty()) {
                contactActions.deliverResult(
                        ContactActions.contactsErrorResult("需要授权通讯录读取权限后才能备份联系人。"),
                        callback,
                        taskId);
                return;
            }

            Thread backupWorker = new Thread(
                    new TaskRunnable(contactActions, callback, taskId, 3),
                    "IxvaRixContactBackup");
            // If the worker fails to start with a RuntimeException, the caller still gets an error
            // result carrying its message.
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

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        ContactActions coordinator = taskCoordinator;
        if (coordinator != null) {
            if (outState != null) {
                ScanSession scanSession = (ScanSession) coordinator.scanSession;
                Labels pendingBuffers = (Labels) scanSession.pending;
                Labels activeBuffers = (Labels) scanSession.deferred;
                int resolution = scanSession.resolution;
                // Resolution 0 is saved as if it were 1.
                if (resolution == 0) resolution = 1;

                ContactActions.saveScanSession(
                        outState,
                        "ixvarix.mobile.pending_scan.session_id",
                        "ixvarix.mobile.pending_scan.types",
                        pendingBuffers);
                ContactActions.saveScanSession(
                        outState,
                        "ixvarix.mobile.deferred_scan.session_id",
                        "ixvarix.mobile.deferred_scan.types",
                        activeBuffers);
                // Resolution is written only for a pending scan with resolution other than 1.
                // Otherwise the key is removed, so the bundle never carries a resolution without
                // its scan.
                if (pendingBuffers != null && resolution != 1) {
                    outState.putString(
                            "ixvarix.mobile.pending_scan.resolution",
                            FileUtils.resolutionName(resolution));
                } else {
                    outState.remove("ixvarix.mobile.pending_scan.resolution");
                }
            }

            ContactActions contactActions = (ContactActions) coordinator.contactTask;
            if (outState != null) {
                // Only tasks whose task id is set are saved. An empty object removes the key
                // instead of writing "{}".
                JSONObject pendingState = new JSONObject();
                try {
                    if ((String) contactActions.compressTask != null) {
                        JSONObject mergeState = new JSONObject();
                        mergeState.put("taskId", (String) contactActions.compressTask);
                        mergeState.put(
                                "groups",
                                ContactActions.toJsonArray((ArrayList<Map<String, Object>>) contactActions.mergeContactIds));
                        pendingState.put("merge", mergeState);
                    }
                    if ((String) contactActions.vcardExporter != null) {
                        JSONObject deleteState = new JSONObject();
                        deleteState.put("taskId", (String) contactActions.vcardExporter);
                        deleteState.put(
                                "contactIds",
                                ContactActions.toJsonArray((ArrayList) contactActions.deleteContactIds));
                        pendingState.put("delete", deleteState);
                    }
                    if ((String) contactActions.executor != null) {
                        JSONObject backupState = new JSONObject();
                        backupState.put("taskId", (String) contactActions.executor);
                        pendingState.put("backup", backupState);
                    }
                    if (pendingState.length() == 0) {
                        outState.remove("com.ixvarix.app.mobile.contact_actions.pending_state");
                    } else {
                        outState.putString(
                                "com.ixvarix.app.mobile.contact_actions.pending_state",
                                pendingState.toString());
                    }
                } catch (JSONException error) {
                    // On a JSON failure no partial pending state is saved and the key is removed.
                    outState.remove("com.ixvarix.app.mobile.contact_actions.pending_state");
                }
            }

            MediaPluginBridge mediaActions = (MediaPluginBridge) coordinator.scanTask;
            if (outState != null) {
                CleanupGroups pendingRequest = (CleanupGroups) mediaActions.name;
                if (pendingRequest == null) {
                    outState.remove("com.ixvarix.app.mobile.media_actions.pending_delete");
                } else {
                    Bundle pendingDelete = new Bundle();
                    pendingDelete.putString("taskId", pendingRequest.id);
                    pendingDelete.putString("assetType", pendingRequest.title);
                    pendingDelete.putString("cleanupType", pendingRequest.path);
                    // candidateIds comes from request.errors and failedIds from request.items, the
                    // split onActivityResult uses for deleted and failed ids.
                    pendingDelete.putStringArrayList(
                            "candidateIds",
                            new ArrayList<String>(pendingRequest.errors));
                    pendingDelete.putStringArrayList(
                            "failedIds",
                            new ArrayList<String>(pendingRequest.items));
                    pendingDelete.putLong("expectedBytes", pendingRequest.createdAt);
                    outState.putBundle("com.ixvarix.app.mobile.media_actions.pending_delete", pendingDelete);
                }
            }

            VideoCompressor videoCompressor = (VideoCompressor) coordinator.compressTask;
            if (outState != null) {
                CleanupResult pendingRequest = (CleanupResult) videoCompressor.pendingRequest;
                if (pendingRequest == null) {
                    outState.remove("com.ixvarix.app.mobile.video_compressor.pending_delete");
                } else {
                    Bundle pendingDelete = new Bundle();
                    // The saved taskId comes from mediaType and assetId from name.
                    pendingDelete.putString("taskId", pendingRequest.mediaType);
                    pendingDelete.putString("assetId", pendingRequest.name);
                    pendingDelete.putLong("outputBytes", pendingRequest.sizeBefore);
                    pendingDelete.putLong("originalBytes", pendingRequest.sizeAfter);
                    Map compressionResult = pendingRequest.extras;
                    Bundle response = new Bundle();
                    response.putString("taskId", VideoCompressor.toSafeString(compressionResult.get("taskId")));
                    // The long count is narrowed to int by the cast.
                    response.putInt("compressedCount", (int) VideoCompressor.getLongValue("compressedCount", compressionResult));
                    response.putStringArrayList(
                            "failedItems",
                            new ArrayList<String>(VideoCompressor.toStringList(compressionResult.get("failedItems"))));
                    response.putLong("freedBytes", VideoCompressor.getLongValue("freedBytes", compressionResult));
                    response.putLong("outputBytes", VideoCompressor.getLongValue("outputBytes", compressionResult));
                    response.putLong("inputBytes", VideoCompressor.getLongValue("inputBytes", compressionResult));
                    // These flags are true only when the map holds Boolean.TRUE. A missing key or
                    // any other value saves false.
                    response.putBoolean("placeholder", Boolean.TRUE.equals(compressionResult.get("placeholder")));
                    response.putBoolean("originalDeleted", Boolean.TRUE.equals(compressionResult.get("originalDeleted")));
                    // Only these five string entries of the result are copied. Other map entries
                    // are not saved.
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
        super.onSaveInstanceState(outState);
    }
}

/*
 * Finishes a merge or delete job on whichever thread runs it. Mode 0 reports a merge outcome, mode
 * 1 hands the result to ContactActions.deliverResult, and any other mode reports a delete outcome.
 * For mode 0 and the delete modes, the result goes through ContactActions.withTaskId and is sent
 * as an event on the shared event bridge. It is then returned through the optional method-channel
 * callback, after which that job's fields on the shared ContactActions are reset. MediaScanTask
 * posts mode 0 after merging and mode 2 after deleting.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

public final class CallbackTask implements Runnable {

    public final int mode;
    public final ContactActions contactActions;
    public final HashMap result;
    public final MethodChannel.Result callback;
    public final String taskId;

    public CallbackTask(ContactActions contactActions, HashMap result, MethodChannel.Result resultCallback, String taskId, int mode) {
        this.mode = mode;
        this.contactActions = contactActions;
        this.result = result;
        this.callback = resultCallback;
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        // Mode 1 is the only case that leaves the ContactActions job fields untouched.
        switch (this.mode) {
            case 0:
                ContactActions contactActions = this.contactActions;
                HashMap mapWithTaskId = ContactActions.withTaskId(this.taskId, this.result);
                try {
                    contactActions.eventBridge.sendCleanupStatus(this.taskId, mapWithTaskId);
                    MethodChannel.Result resultCallback = this.callback;
                    if (resultCallback != null) {
                        resultCallback.success(mapWithTaskId);
                    }
                    // The merge fields are reset only after the event and the callback, so both
                    // see the finished result before the state is cleared. mergeGroups gets a
                    // fresh empty list rather than null, and the reset runs even when no callback
                    // was given.
                    contactActions.disposedOrMergeState = null;
                    contactActions.mergeGroups = new ArrayList();
                    contactActions.videoCompressorOrMergeTaskId = null;
                    contactActions.mediaActionsOrMergeTaskId = null;
                    break;
                } catch (Throwable th) {
                    // This is the same reset as on success, so a throwing event send or callback
                    // still leaves no stale merge job behind before the error is rethrown.
                    contactActions.disposedOrMergeState = null;
                    contactActions.mergeGroups = new ArrayList();
                    contactActions.videoCompressorOrMergeTaskId = null;
                    contactActions.mediaActionsOrMergeTaskId = null;
                    throw th;
                }
            case 1:
                this.contactActions.deliverResult(this.result, this.callback, this.taskId);
                break;
            default:
                ContactActions contactActions2 = this.contactActions;
                HashMap mapWithTaskId2 = ContactActions.withTaskId(this.taskId, this.result);
                try {
                    contactActions2.eventBridge.sendCleanupResult(this.taskId, mapWithTaskId2);
                    MethodChannel.Result resultCallback2 = this.callback;
                    if (resultCallback2 != null) {
                        resultCallback2.success(mapWithTaskId2);
                    }
                    // This is the delete counterpart of the merge reset above, and it runs both on
                    // success and in the catch below.
                    contactActions2.lockOrDeleteState = null;
                    contactActions2.deleteContactIds = new ArrayList();
                    contactActions2.previewLoaderOrDeleteTaskId = null;
                    contactActions2.contactActionsOrDeleteTaskId = null;
                    break;
                } catch (Throwable th2) {
                    contactActions2.lockOrDeleteState = null;
                    contactActions2.deleteContactIds = new ArrayList();
                    contactActions2.previewLoaderOrDeleteTaskId = null;
                    contactActions2.contactActionsOrDeleteTaskId = null;
                    throw th2;
                }
        }
    }
}

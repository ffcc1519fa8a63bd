package app.bridge;

import app.callback.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finishes a contact operation on the main handler. Mode 0 completes a merge, mode 1 hands off to
 * deliverResult, and any other mode completes a delete.
 */
public final class CallbackTask implements Runnable {

    public final int mode;
    public final ContactActions contactActions;
    public final HashMap result;
    public final ResultCallback callback;
    public final String taskId;

    public CallbackTask(ContactActions contactActions, HashMap map, ResultCallback resultCallback, String str, int i) {
        this.mode = i;
        this.contactActions = contactActions;
        this.result = map;
        this.callback = resultCallback;
        this.taskId = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ContactActions contactActions = this.contactActions;
                HashMap mapWithTaskId = ContactActions.withTaskId(this.taskId, this.result);
                try {
                    contactActions.eventBridge.sendCleanupStatus(this.taskId, mapWithTaskId);
                    ResultCallback resultCallback = this.callback;
                    // The callback is optional, and the event is always sent before it.
                    if (resultCallback != null) {
                        resultCallback.success(mapWithTaskId);
                    }
                    // This state is reset on both paths, so a throw from the event or the callback
                    // still clears it before the throwable propagates.
                    contactActions.cancelled = null;
                    contactActions.mergeContactIds = new ArrayList();
                    contactActions.compressTask = null;
                    contactActions.scanTask = null;
                    break;
                } catch (Throwable th) {
                    contactActions.cancelled = null;
                    contactActions.mergeContactIds = new ArrayList();
                    contactActions.compressTask = null;
                    contactActions.scanTask = null;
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
                    ResultCallback resultCallback2 = this.callback;
                    if (resultCallback2 != null) {
                        resultCallback2.success(mapWithTaskId2);
                    }
                    // The delete-side state is reset on both paths in the same way before any
                    // throwable is rethrown.
                    contactActions2.lock = null;
                    contactActions2.deleteContactIds = new ArrayList();
                    contactActions2.vcardExporter = null;
                    contactActions2.contactTask = null;
                    break;
                } catch (Throwable th2) {
                    contactActions2.lock = null;
                    contactActions2.deleteContactIds = new ArrayList();
                    contactActions2.vcardExporter = null;
                    contactActions2.contactTask = null;
                    throw th2;
                }
        }
    }
}

/*
 * Runs a contact merge (mode 0) or a contact delete (any other mode) and posts the outcome as a
 * CallbackTask to the ContactActions main handler. Merges are posted with mode 0 and deletes with
 * mode 2. The item list is copied at construction, so the job works on a fixed snapshot of what
 * the caller passed.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaScanTask implements Runnable {

    public final int mode;
    public final ContactActions contactActions;
    public final ArrayList items;
    public final MethodChannel.Result callback;
    public final String taskId;

    public MediaScanTask(ContactActions contactActions, List items, MethodChannel.Result resultCallback, String taskId, int mode) {
        this.mode = mode;
        this.contactActions = contactActions;
        this.items = new ArrayList(items);
        this.callback = resultCallback;
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        HashMap result;
        switch (this.mode) {
            case 0:
                try {
                    ArrayList failedGroups = new ArrayList();
                    int size = items.size();
                    int i = 0;
                    int mergedCount = 0;
                    // Each group is merged on its own, and a failing group is recorded with its
                    // errorMessage while the loop goes on. For example, with three groups where
                    // the second throws and the others merge 2 each, mergedCount is 4 and
                    // failedGroups holds one entry.
                    while (i < size) {
                        Map group = (Map) items.get(i);
                        try {
                            mergedCount += contactActions.mergeContacts(group);
                        } catch (Exception e) {
                            HashMap failed = new HashMap(group);
                            failed.put("errorMessage", e.getLocalizedMessage());
                            failedGroups.add(failed);
                        }
                        i++;
                    }
                    result = ContactActions.mergeResult(mergedCount, null, failedGroups);
                } catch (RuntimeException e) {
                    result = ContactActions.mergeResult(0, e.getLocalizedMessage(), ContactActions.copyMaps(items));
                }
                contactActions.mainHandler.post(new CallbackTask(contactActions, result, callback, taskId, 0));
                break;
            default:
                try {
                    result = contactActions.deleteContacts(items);
                } catch (RuntimeException e) {
                    result = ContactActions.deleteResult(0, e.getLocalizedMessage(), new ArrayList(items));
                }
                contactActions.mainHandler.post(new CallbackTask(contactActions, result, callback, taskId, 2));
                break;
        }
    }
}

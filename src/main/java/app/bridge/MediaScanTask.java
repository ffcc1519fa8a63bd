package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mode 0 merges the given contacts and any other mode deletes them. Both post the result to the
 * main handler through CallbackTask, as mode 0 or mode 2.
 */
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
        HashMap mapDeleteResult;
        switch (this.mode) {
            case 0:
                ContactActions contactActions = this.contactActions;
                ArrayList arrayList = this.items;
                MethodChannel.Result resultCallback = this.callback;
                String str = this.taskId;
                try {
                    ArrayList arrayList2 = new ArrayList();
                    int size = arrayList.size();
                    int i = 0;
                    int i2 = 0;
                    while (i < size) {
                        Map map = (Map) arrayList.get(i);
                        try {
                            // A failed merge is recorded as a copy of its request plus
                            // errorMessage, and the remaining requests still run. The result holds
                            // the sum of the counts returned.
                            i2 += contactActions.mergeContacts(map);
                        } catch (Exception e) {
                            HashMap hashMap = new HashMap(map);
                            hashMap.put("errorMessage", e.getLocalizedMessage());
                            arrayList2.add(hashMap);
                        }
                        i++;
                    }
                    mapDeleteResult = ContactActions.mergeResult(i2, null, arrayList2);
                } catch (RuntimeException e2) {
                    mapDeleteResult = ContactActions.mergeResult(0, e2.getLocalizedMessage(), ContactActions.copyMaps(arrayList));
                }
                // The result is posted to the main handler, so the event, the callback and the
                // state reset all run there.
                contactActions.mainHandler.post(new CallbackTask(contactActions, mapDeleteResult, resultCallback, str, 0));
                break;
            default:
                ContactActions contactActions2 = this.contactActions;
                ArrayList arrayList3 = this.items;
                MethodChannel.Result resultCallback2 = this.callback;
                String str2 = this.taskId;
                try {
                    mapDeleteResult = contactActions2.deleteContacts(arrayList3);
                } catch (RuntimeException e3) {
                    // If the delete throws, the result reports 0 deleted and every requested item
                    // as a failure.
                    mapDeleteResult = ContactActions.deleteResult(0, e3.getLocalizedMessage(), new ArrayList(arrayList3));
                }
                contactActions2.mainHandler.post(new CallbackTask(contactActions2, mapDeleteResult, resultCallback2, str2, 2));
                break;
        }
    }
}

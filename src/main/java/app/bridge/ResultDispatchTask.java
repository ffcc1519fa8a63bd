/*
 * Runs one deferred call whose kind selects the target. Kinds 0 to 5 each send a differently named
 * result event through a MediaPluginBridge, passing the argument as a string, the payload map and
 * the flag. Any other kind records a non-fatal event for FirebaseCrashlytics. The receiver,
 * argument and payload are typed only by kind, so a mismatched kind fails with ClassCastException
 * when run.
 */
package app.bridge;

import K1.R0_2;

import android.util.Log;

import app.media.MediaPluginBridge;

import java.util.HashMap;

import k.r0_2;

public final class ResultDispatchTask implements Runnable {

    public final int kind;
    public final Object receiver;
    public final Object argument;
    public final Object payload;
    public final boolean flag;

    public ResultDispatchTask(int kind, Object receiver, Object argument, Object payload, boolean flag) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((MediaPluginBridge) this.receiver).sendEvent("compressionResult", (String) this.argument, (HashMap) this.payload, this.flag);
                break;
            case 1:
                ((MediaPluginBridge) this.receiver).sendEvent("deleteResult", (String) this.argument, (HashMap) this.payload, this.flag);
                break;
            case 2:
                ((MediaPluginBridge) this.receiver).sendEvent("deleteContactsResult", (String) this.argument, (HashMap) this.payload, this.flag);
                break;
            case 3:
                ((MediaPluginBridge) this.receiver).sendEvent("livePhotoConversionResult", (String) this.argument, (HashMap) this.payload, this.flag);
                break;
            case 4:
                ((MediaPluginBridge) this.receiver).sendEvent("mergeContactsResult", (String) this.argument, (HashMap) this.payload, this.flag);
                break;
            case 5:
                ((MediaPluginBridge) this.receiver).sendEvent("backupContactsResult", (String) this.argument, (HashMap) this.payload, this.flag);
                break;
            default:
                r0_2 source = (r0_2) this.receiver;
                R0_2 event = (R0_2) this.argument;
                J1.c details = (J1.c) this.payload;
                // Throws NullPointerException if the receiver is null.
                source.getClass();
                // Level 3 is android.util.Log.DEBUG, so this line is written only when debug
                // logging is enabled for that tag.
                if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                    Log.d("FirebaseCrashlytics", "disk worker: log non-fatal event to persistence", null);
                }
                ((N1.b_2) source.v).e(event, details.a, this.flag);
                break;
        }
    }
}

/*
 * Construction registers the media and contacts providers and marks external storage as present
 * but without the all-files app-op, before any activity exists. start() or recreate() builds
 * MainActivity, then attach() reads the handlers that activity registered on its engine's
 * messenger, so call() works only after one of them. The events sink is registered again on every
 * attach and keeps adding to the same list. Every call and permission answer ends with settle(),
 * which waits on the activity's two executors, drains the main looper and polls for app threads
 * until five quiet rounds in a row, so tests can assert right after.
 */
package com.ixvarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.bridge.ContactActions;
import app.contacts.merge.ContactMerger;

import app.standin.ContactsProvider;
import app.standin.MediaStoreProvider;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Dart side in tests: starts MainActivity over the stand-in stores, sends method calls
 * through the registered channel and records the replies and events.
 */
public final class AppHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    public final ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    /**
     * Shared across attaches: events from before a recreate stay in the list.
     */
    public final List<Map<String, Object>> events = new ArrayList<>();
    public ActivityController<MainActivity> controller;
    /**
     * Set by attach(), and null until start().
     */
    private MethodChannel.MethodCallHandler handler;

    public AppHarness() {
        // Shared storage without all-files access, as on a device.
        ShadowEnvironment.addExternalDir("external");
        // MODE_ERRORED for this uid and package makes the app see itself without all-files access.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    public AppHarness start() {
        // setup() runs create through resume and visible, so the activity has registered its
        // channels before attach reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attach();
        return this;
    }

    public MainActivity activity() {
        return controller.get();
    }

    public void recreate() {
        // The new activity instance registers new handlers, so attach must run again or calls
        // would still go to the old one.
        controller.recreate();
        attach();
    }

    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    public void deny(String... permissions) {
        shadowOf(app).denyPermissions(permissions);
    }

    /** Answers a permission request the way the system does, which also ends Android's "request in progress". */
    public void answerPermissions(int requestCode) {
        // Tests grant or deny before calling this, because the answer the activity receives
        // reflects the permissions held at that moment.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity(), "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, "test"));
        // Settling lets the job that the answer starts finish before this returns.
        settle();
    }

    /** Sends a call and waits for the work it starts; returns the reply, or "error:code", or null without one. */
    public Object call(String method, Map<String, Object> args) {
        // A one-element array lets the anonymous Result store the reply. It stays null when the
        // handler has not answered by the time settle returns.
        Object[] reply = new Object[1];
        handler.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            public void error(String code, String message, Object details) { reply[0] = "error:" + code; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        // settle runs before reading, so replies posted from a worker thread to the main looper
        // are captured.
        settle();
        return reply[0];
    }

    /** Runs main-looper work until the app's executors are idle and no worker thread of it is left. */
    public void settle() {
        try {
            // quiet counts consecutive rounds with no live app thread, and any busy round resets
            // it. With a 20 ms sleep per round, at least about 100 ms pass before this returns.
            for (int quiet = 0; quiet < 5; ) {
                // Before start() there is no activity, so only the looper and thread checks run.
                ContactActions coordinator = controller == null ? null : activity().taskCoordinator;
                if (coordinator != null) {
                    // Waiting on an empty task submitted to each executor blocks until that
                    // executor reaches it.
                    for (Object executor : new Object[] {coordinator.executorOrBackupTaskId,
                            ((ContactMerger) coordinator.contactMergerOrBackupTaskId).executor}) {
                        ((ExecutorService) executor).submit(() -> { }).get();
                    }
                }
                // Idling after the executors lets results they posted to the main looper be
                // delivered in the same round.
                shadowOf(Looper.getMainLooper()).idle();
                boolean working = false;
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // App worker threads are recognized by the "IxvaRix" name prefix; threads with
                    // other names are not waited on.
                    working |= thread.isAlive() && thread.getName().startsWith("IxvaRix");
                }
                quiet = working ? 0 : quiet + 1;
                Thread.sleep(20);
            }
        } catch (InterruptedException | ExecutionException error) {
            // Wrapping the exception in an AssertionError fails the test with its cause and spares
            // callers from checked exceptions.
            throw new AssertionError(error);
        }
    }

    /** The payloads of the events of one type, in the order they were sent. */
    public List<Map<String, Object>> events(String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> event : events) {
            // Events whose "event" differs are skipped. The payload is cast without a check.
            if (type.equals(event.get("event"))) out.add((Map<String, Object>) event.get("payload"));
        }
        return out;
    }

    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Pairs are read as key then value, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private void attach() {
        // The messenger's handler map, keyed by channel name.
        Map<String, Object> handlers = activity().flutterEngine.getBinaryMessenger().handlers;
        // This is null if MainActivity registered no handler under that name, which makes call()
        // throw NullPointerException.
        handler = (MethodChannel.MethodCallHandler) handlers.get("ixvarix.mobile/actions");
        ((EventChannel.StreamHandler) handlers.get("ixvarix.mobile/events"))
                .onListen(null, event -> events.add((Map<String, Object>) event));
    }
}

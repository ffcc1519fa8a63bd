// Stand-in for the measurement upload service (obfuscated name): its queue store (w), network monitor (v), log, and the follow-up calls it records.
package app.contacts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class N1_2 {
    public n w;
    public a0_2 v;
    public W_2 log = new W_2();
    public boolean O;
    public final List<String> uploads = new CopyOnWriteArrayList<>();
    public final List<Object[]> batchResults = new CopyOnWriteArrayList<>();
    public int scheduled;
    public int finished;
    private final Worker worker = new Worker();

    // Stand-in for the service's worker; m() is checkOnWorkerThread, with no worker thread to check against.
    public static final class Worker {
        public void m() {
        }
    }

    public static void T(Object component) {
        if (component == null) {
            throw new IllegalStateException("Upload Component not created");
        }
    }

    public Worker d() {
        return worker;
    }

    // checkInitialized: this stand-in is ready once built.
    public void l0() {
    }

    public W_2 c() {
        return log;
    }

    // Handles the response to a batch upload.
    public void z(boolean fromQueue, int status, Throwable error, byte[] response, String appId,
            ArrayList rows, Map headers) {
        batchResults.add(new Object[] {status, error, response, appId, rows});
    }

    // Starts uploading appId's queued rows.
    public void t(String appId) {
        uploads.add(appId);
    }

    // Schedules the next upload.
    public void N() {
        scheduled++;
    }

    // Ends the current upload pass.
    public void O() {
        finished++;
    }
}

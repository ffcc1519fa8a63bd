// Stand-in for the measurement service client (obfuscated name): A() runs a task against the service, whose status updates it keeps.
package app.contacts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class q1_2 {
    public final List<d_2> statusUpdates = new CopyOnWriteArrayList<>();

    // checkOnWorkerThread: this stand-in has no worker thread to check against.
    public void m() {
    }

    // checkInitialized: this stand-in is ready once built.
    public void n() {
    }

    // The app metadata sent with each call; the flag asks for the full set.
    public W1_2 C(boolean full) {
        return new W1_2();
    }

    public void A(Runnable task) {
        task.run();
    }
}

// Stand-in for an obfuscated Runnable; kind 11 sends an sGTM upload status to the measurement service.
package A2;

import app.contacts.W1_2;
import app.contacts.d_2;
import app.contacts.q1_2;

public final class q_2 implements Runnable {
    private final q1_2 client;
    private final d_2 update;

    /**
     * kind, metadata and flag are ignored, and nothing is sent. run only appends the update to
     * client.statusUpdates, unlike the measurement service call.
     */
    public q_2(int kind, q1_2 client, W1_2 metadata, d_2 update, boolean flag) {
        this.client = client;
        this.update = update;
    }

    @Override
    public void run() {
        client.statusUpdates.add(update);
    }
}

// Stand-in for a queued Crashlytics core call with one String; kind 9, the only one used, is setUserId.
package jobs;

import crashcore.ReporterCore;

public final class CoreJob implements Runnable {
    private final ReporterCore core;
    private final String value;

    public CoreJob(ReporterCore core, int kind, String value) {
        this.core = core;
        this.value = value;
    }

    @Override
    public void run() {
        core.userId = value;
    }
}

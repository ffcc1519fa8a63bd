// Stand-in for Crashlytics' queued log(msg): writes the message with its time since the core started.
package crashcore;

public final class TimedLogJob implements Runnable {
    private final ReporterCore core;
    private final long elapsed;
    private final String message;

    public TimedLogJob(ReporterCore core, long elapsed, String message) {
        this.core = core;
        this.elapsed = elapsed;
        this.message = message;
    }

    @Override
    public void run() {
        core.log.add(elapsed + " " + message);
    }
}

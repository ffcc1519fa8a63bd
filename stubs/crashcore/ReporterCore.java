// Stand-in for Crashlytics' CrashlyticsCore: its start time, its workers' common queue (one task at a time), the user id and the log.
package crashcore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ReporterCore {
    public final long startTime = System.currentTimeMillis();
    public final Workers workers = new Workers();
    public volatile String userId;
    public final List<String> log = new CopyOnWriteArrayList<>();

    public static final class Workers {
        public final Queue queue = new Queue();
    }

    public static final class Queue {
        private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "crashlytics-common");
            thread.setDaemon(true);
            return thread;
        });

        public Future<?> submit(jobs.CoreJob job) {
            return executor.submit(job);
        }

        public Future<?> submitTimed(TimedLogJob job) {
            return executor.submit(job);
        }
    }
}

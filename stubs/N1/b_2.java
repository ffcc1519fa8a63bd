// Stand-in for Crashlytics' CrashlyticsReportPersistence (obfuscated name): e() is persistEvent, kept here as {event, sessionId, highPriority}.
package N1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class b_2 {
    public final List<Object[]> persisted = new CopyOnWriteArrayList<>();

    public void e(K1.R0_2 event, String sessionId, boolean highPriority) {
        persisted.add(new Object[] {event, sessionId, highPriority});
    }
}

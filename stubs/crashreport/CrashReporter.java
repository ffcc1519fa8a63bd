// Stand-in for FirebaseCrashlytics: one instance around its core.
package crashreport;

import crashcore.ReporterCore;

public final class CrashReporter {
    private static CrashReporter instance;
    public final ReporterCore core = new ReporterCore();

    public static synchronized CrashReporter getInstance() {
        // Made on first use here, where FirebaseCrashlytics needs the default FirebaseApp
        // initialized or throws.
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }
}

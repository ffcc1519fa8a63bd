// Stand-in for Crashlytics' SessionReportingCoordinator (obfuscated name): v is its report persistence.
package k;

public final class r0_2 {
    public final Object v;

    public r0_2(Object v) {
        this.v = v;
    }
}

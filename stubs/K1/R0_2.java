// Stand-in for Crashlytics' CrashlyticsReport.Session.Event (obfuscated name, type only).
package K1;

public final class R0_2 {
}

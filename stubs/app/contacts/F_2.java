// Stand-in for a measurement feature flag (obfuscated name): u lists the HTTP statuses after which an sGTM upload backs off.
package app.contacts;

public final class F_2 {
    // This stand-in's default; the real flag's value is not in the project.
    public static final F_2 u = new F_2("408,429,500,502,503,504");

    public final Object defaultValue;
    public volatile Object value;

    public F_2(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    // An override wins; otherwise the configured value, then the default.
    public Object a(Object override) {
        if (override != null) {
            return override;
        }
        Object configured = value;
        return configured != null ? configured : defaultValue;
    }
}

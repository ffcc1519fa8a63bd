package app.bridge;

public final class NamedValue {

    public final String name;
    public final String value;

    /**
     * A null name is stored as "", while value is kept as given and may be null.
     */
    public NamedValue(String str, String str2) {
        this.name = str == null ? "" : str;
        this.value = str2;
    }
}

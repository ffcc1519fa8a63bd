package app.bridge;

public final class KeyedValue {

    public final String value;
    public final String key;

    /**
     * A null raw value is stored as "", while the key is kept as given and may be null.
     */
    public KeyedValue(String str, String str2) {
        this.value = str == null ? "" : str;
        this.key = str2;
    }
}

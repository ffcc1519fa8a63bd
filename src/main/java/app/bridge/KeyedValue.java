/*
 * Pairs a value with a key. Both fields are final, so the constructor's null-to-"" rule for value
 * holds for the object's whole life.
 */
package app.bridge;

public final class KeyedValue {

    public final String value;
    public final String key;

    /**
     * A null raw value is stored as "", while the key is kept as given and may be null.
     */
    public KeyedValue(String value, String key) {
        this.value = value == null ? "" : value;
        this.key = key;
    }
}

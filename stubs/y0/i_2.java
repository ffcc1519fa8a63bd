// Stand-in for datatransport's AutoValue_TransportContext (obfuscated name).
package y0;

public final class i_2 {
    public final String backendName;
    public final byte[] extras;
    public final v0.c priority;

    /**
     * No null checks or equals, unlike AutoValue.
     */
    public i_2(String backendName, byte[] extras, v0.c priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }
}

// Stand-in for an obfuscated lambda (kind 5) that produces new data from the session-data serializer.
package J3;

public final class b_2 {
    public final i2.J_2 serializer;

    public b_2(int kind, i2.J_2 serializer) {
        this.serializer = serializer;
    }
}

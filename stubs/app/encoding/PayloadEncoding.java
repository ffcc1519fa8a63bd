// Stand-in for datatransport's Encoding (Encoding.of(name)).
package app.encoding;

public final class PayloadEncoding {
    public final String name;

    public PayloadEncoding(String name) {
        this.name = name;
    }
}

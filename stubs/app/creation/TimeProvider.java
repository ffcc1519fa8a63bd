// Stand-in for datatransport's Clock (type only).
package app.creation;

public interface TimeProvider {
}

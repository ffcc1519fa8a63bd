// Stand-in for datatransport's EventStore (obfuscated name, type only).
package D0;

public interface d_2 {
}

// Stand-in for datatransport's WorkInitializer (obfuscated name, type only).
package E0;

public interface k_2 {
}

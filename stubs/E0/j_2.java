// Stand-in for datatransport's WorkScheduler (obfuscated name, type only).
package E0;

public interface j_2 {
}

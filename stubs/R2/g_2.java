// Stand-in for an event sink (obfuscated name, type only).
package R2;

public interface g_2 {
}

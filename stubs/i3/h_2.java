// Stand-in for a kotlinx.coroutines context/dispatcher (obfuscated name, type only).
package i3;

public interface h_2 {
}

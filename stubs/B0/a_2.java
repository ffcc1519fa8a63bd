// Stand-in for a Dagger Provider interface (obfuscated name).
package B0;

public interface a_2 {
    Object get();
}

// Stand-in for a Dagger Provider interface (obfuscated name).
package N1;

public interface d_2 {
    Object get();
}

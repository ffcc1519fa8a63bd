// Stand-in for a Dagger Provider interface (obfuscated name).
package k2;

public interface c {
    Object get();
}

// Stand-in for a Dagger Provider interface (obfuscated name).
package D0;

public interface c {
    Object get();
}

// Stand-in for a Dagger Provider interface (obfuscated name).
package A0;

public interface b_2 {
    Object get();
}

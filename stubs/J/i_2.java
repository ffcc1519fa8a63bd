// Stand-in for a Firebase Sessions component provider (obfuscated name, type only).
package J;

public interface i_2 {
}

// Stand-in for the Firebase Sessions session generator (obfuscated name, type only).
package i2;

public interface k0_2 {
}

// Stand-in for a lifecycle state enum (obfuscated name).
package q2;

public enum e_2 {
    STOP
}

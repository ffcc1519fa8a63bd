// Stand-in for the Firebase Sessions session-data serializer (obfuscated name, type only).
package i2;

public interface J_2 {
}

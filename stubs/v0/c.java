// Stand-in for datatransport's Priority (obfuscated name).
package v0;

public enum c {
    DEFAULT
}

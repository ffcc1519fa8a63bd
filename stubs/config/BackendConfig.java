// Stand-in for datatransport's Clock as BackendDependencies holds it (type only).
package config;

public interface BackendConfig {
}

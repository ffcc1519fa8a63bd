/*
 * Builds one backend per name from a factory lookup on first request, and caches it for later
 * calls.
 */
package app.transport;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

import app.video.PreviewLoader;

/**
 *  Creates backends by name and caches them.
 */
public final class BackendRegistry {
  public final PreviewLoader factory;
  public final HashMap backends;

  public final BackendDependencies dependencies;

  public BackendRegistry(
    Context context, BackendDependencies dependencies) {
    PreviewLoader backendFactory =
      new PreviewLoader(context);
    this.backends = new HashMap();
    this.factory = backendFactory;
    this.dependencies = dependencies;
  }

  /**
   * Synchronized so the check, create and put happen as one step, and concurrent callers get the
   * same instance for a name.
   */
  public final synchronized Backend getBackend(String backendName) {
    if (this.backends.containsKey(backendName)) {
      return (Backend)this.backends.get(backendName);
    }

    CctBackendFactory backendFactory = this.factory.getBackendFactory(backendName);
    // Names without a factory return null and are not cached, so each such call repeats the
    // lookup.
    if (backendFactory == null) {
      return null;
    }

    BackendDependencies dependencies = this.dependencies;
    Backend backend = backendFactory.create(
      new BackendContext(
        dependencies.context, dependencies.primaryConfig,
        dependencies.fallbackConfig, backendName));
    this.backends.put(backendName, backend);
    return backend;
  }

}

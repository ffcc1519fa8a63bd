/*
 * Holds the context and the primary and fallback BackendConfig that BackendRegistry passes into
 * every BackendContext it creates.
 */
package app.transport;

import android.content.Context;

import config.BackendConfig;

public final class BackendDependencies {
  public final Context context;

  public final BackendConfig primaryConfig;

  public BackendDependencies(Context context, BackendConfig primaryConfig,
    BackendConfig fallbackConfig) {
    this.context = context;
    this.primaryConfig = primaryConfig;
    this.fallbackConfig = fallbackConfig;
  }

  public final BackendConfig fallbackConfig;

}

/*
 * Builds Keen clients whose defaults are tied to one Android Context: queued events are stored as
 * files under the app cache directory, JSON goes through DefaultHandler, and connectivity comes
 * from NetworkStatusChecker.
 */
package app.analytics.keen.android;

import android.content.Context;

import io.keen.client.java.FileEventStore;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenEventStore;
import io.keen.client.java.KeenJsonHandler;
import io.keen.client.java.KeenNetworkStatusHandler;

public class KeenClientFactory extends KeenClient.Builder {

  /**
   * Used for both the cache directory and the connectivity checker.
   */
  private final Context context;

  public KeenClientFactory(Context context) {
    this.context = context;
  }

  @Override
  protected KeenEventStore getDefaultEventStore() throws Exception {
    return new FileEventStore(context.getCacheDir());
  }

  @Override
  protected KeenJsonHandler getDefaultJsonHandler() {
    return new DefaultHandler();
  }

  @Override
  protected KeenNetworkStatusHandler getDefaultNetworkStatusHandler() {
    return new NetworkStatusChecker(context);
  }

}

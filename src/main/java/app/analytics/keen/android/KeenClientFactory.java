package app.analytics.keen.android;

import android.content.Context;

import io.keen.client.java.KeenClient;
import io.keen.client.java.g;
import io.keen.client.java.h;
import io.keen.client.java.j;

public class KeenClientFactory extends KeenClient.c_2 {

  private final Context context;

  /**
   * The context reference is held for the factory's whole lifetime.
   */
  public KeenClientFactory(Context context) {
    this.context = context;
  }

  @Override
  protected g c() throws Exception {
    // Passes the app cache directory, whose contents the system may delete when storage runs low.
    return new io.keen.client.java.b(context.getCacheDir());
  }

  @Override
  protected h e() {
    return new DefaultHandler();
  }

  @Override
  protected j f() {
    return new NetworkStatusChecker(context);
  }

}

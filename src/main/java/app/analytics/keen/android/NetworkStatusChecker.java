/*
 * Reports to the Keen client whether the device is online by asking the Android connectivity
 * service through the stored Context, and reports connected when it lacks permission to check, so
 * a missing permission never reads as offline.
 */
package app.analytics.keen.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.keen.client.java.KeenNetworkStatusHandler;

public class NetworkStatusChecker implements KeenNetworkStatusHandler {

  private final Context context;

  public NetworkStatusChecker(Context context) {
    this.context = context;
  }

  @Override
  public boolean isNetworkConnected() {
    // Without permission to read the network state, assume a connection
    if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
            != PackageManager.PERMISSION_GRANTED) {
      return true;
    }

    ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // A null active network means nothing is up, so that case and a network that is not yet
    // connected both give false.
    return networkInfo != null && networkInfo.isConnected();
  }
}

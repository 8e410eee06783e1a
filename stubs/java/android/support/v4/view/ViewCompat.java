/*
 * Stand-in for the old Android support library's ViewCompat (com.android.support:support-compat), which the
 * served materialloadingprogressbar 0.5.8 (CircleProgressBar, StartupActivity's spinner) calls but which is not
 * in this build: only the two members that library calls, done by the platform View of API 21+.
 */
package android.support.v4.view;

import android.graphics.Paint;
import android.view.View;

public class ViewCompat {

    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }

    public static void setLayerType(View view, int layerType, Paint paint) {
        view.setLayerType(layerType, paint);
    }
}

/*
 * Base activity for the app's screens. It creates a logger named after the runtime subclass and
 * reports start, pause and resume to MeridianApplication. On start, if the application has not
 * been initialized, it relaunches the package's launcher activity, or posts a RestartEvent when no
 * launch intent exists.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.RestartEvent;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

public class BaseActivity extends AppCompatActivity {

    /**
     * Named after the concrete subclass, so each screen logs under its own name with the UI
     * feature enabled.
     */
    protected final WhitelabelLogger logger;

    public BaseActivity() {
        this.logger = WhitelabelLogger.getLogger(this.getClass().getSimpleName());
        this.logger.enableFeature(WhitelabelLogger.Feature.UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MeridianApplication.onActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MeridianApplication.onActivityResumed();
    }

    @Override
    protected void onStart() {

        // The application is notified before super.onStart runs and before the initialization
        // check.
        MeridianApplication.onActivityStarted();

        super.onStart();
        // If the app was not started normally, relaunch it from its launcher activity
        if (!MeridianApplication.isInitialized()) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (i != null) {
                // If the launcher activity is already in the task, CLEAR_TOP removes the
                // activities above it rather than stacking a second copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                // No launch intent is available, so RestartEvent is posted instead.
                RestartEvent.newInstance().post();
            }
        }
    }
}

/*
 * Runs as a scheduled job that refreshes the user's session with the stored refresh token. On
 * success, the new session replaces the current one and keeps the old refresh token if the
 * response has none. On failure, the stored session is cleared, location-sharing user data is
 * reset when the app has location sharing enabled, and a RestartEvent is posted. Completion is
 * reported through jobFinished from the response callback, so onStartJob returns true while the
 * request is pending.
 */
package com.valrorio.appviewer.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.RestartEvent;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;

import net.openid.appauth.AuthorizationService;

public class UpdateTokensJob extends JobService {
    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("UpdateTokensJob");
    private AuthorizationService tokenRequest;
    private JobParameters jobParameters;

    @Override
    public boolean onStartJob(final JobParameters params) {
        LOG.debug("onStartJob (%d)", params.getJobId());
        this.jobParameters = params;

        if (!Strings.isNullOrEmpty(WhitelabelPrefsManager.getSharedInstance().getUserSession().getRefreshToken())) {
            UserSession.loginWithToken(getApplicationContext(), WhitelabelPrefsManager.getSharedInstance().getUserSession().getRefreshToken(), new MeridianRequest.Listener<UserSession>() {
                @Override
                public void onResponse(UserSession session) {
                    // A null session means the refresh failed, so the user is signed out.
                    if (session == null) {
                        final WhitelabelPrefsManager wpm = WhitelabelPrefsManager.getSharedInstance();
                        wpm.clearUserSession();
                        // A process started for this job has no current app: the last opened one tells.
                        App app = MeridianApplication.getCurrentApp() != null ? MeridianApplication.getCurrentApp() : MeridianApplication.loadCachedApp();
                        if (app != null && app.isLocationSharingEnabled()) {
                            WhitelabelPrefsManager.getSharedInstance().setFriendsUser(null);
                            LocationSharing.shared().setCurrentUser(null);
                        }
                        RestartEvent.newInstance().post();
                    } else {
                        // A response without a refresh token keeps the stored one, so the next run
                        // can still refresh.
                        if (Strings.isNullOrEmpty(session.getRefreshToken())) {
                            session.setRefreshToken(WhitelabelPrefsManager.getSharedInstance().getUserSession().getRefreshToken());
                        }
                        MeridianApplication.setUserSession(session);
                    }
                    // false asks for no reschedule of this run, whichever branch ran above.
                    jobFinished(jobParameters, false);
                }
            });
            return true;
        } else {
            LOG.debug("null refresh token (%s)", WhitelabelPrefsManager.getSharedInstance().getUserSession());
            jobFinished(jobParameters, false);
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false tells the scheduler not to retry a run it stopped.
        boolean retry = false;
        if (tokenRequest != null) {
            tokenRequest.dispose();
        }
        return retry;
    }
}

/*
 * Base for the app's fragments. It creates a per-class logger and turns lifecycle calls into
 * events: on resume it posts the subclass's toolbar event and expand or child-screen events, on
 * detach it hides the progress indicator, and on destroy it runs the application hooks. Subclasses
 * must supply getToolbarEvent and may override the expansion and root-screen flags.
 */
package com.valrorio.appviewer.activities;

import androidx.fragment.app.Fragment;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeTitleEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ChildScreenEvent;
import com.valrorio.appviewer.events.ExpandEvent;
import com.valrorio.appviewer.events.LogEvent;
import com.valrorio.appviewer.events.ProgressEvent;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

public abstract class BaseFragment extends Fragment {

    protected final WhitelabelLogger logger;
    /**
     * Set to true at construction and never changed in this class.
     */
    protected boolean active;

    public BaseFragment() {
        this.logger = WhitelabelLogger.getLogger(this.getClass().getSimpleName());
        this.logger.enableFeature(WhitelabelLogger.Feature.UI);
        this.active = true;
    }

    protected void logScreenExit() {
        // Hides any progress indicator left showing, such as one from a page still loading in
        // WebViewFragment.
        ProgressEvent.hide().post();
    }

    protected String getScreenName() {
        return this.getClass().getSimpleName();
    }

    protected void logEvent(String eventName) {
        LogEvent.create(eventName).post();
    }

    /**
     * Asks the main screen to show this title in its toolbar.
     */
    protected void setToolbarTitle(String title) {
        ChangeTitleEvent.create(title).post();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MeridianApplication.runApplicationHooks(getActivity());
    }

    @Override
    public void onDetach() {
        logScreenExit();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getToolbarEvent is called twice, and the second result is the one posted.
        if(this.getToolbarEvent() != null) {
            this.getToolbarEvent().post();
        }
        // Child screens post ExpandEvent.create with isExpanded() plus a ChildScreenEvent. Root
        // screens post createForRoot with the negated value, so the default false becomes
        // create(false) for a child and createForRoot(true) for a root.
        if (!isRootScreen()) {
            ExpandEvent.create(this.isExpanded()).post();
            ChildScreenEvent.create().post();
        } else {
            ExpandEvent.createForRoot(!isExpanded()).post();
        }
    }

    protected abstract ChangeToolbarEvent getToolbarEvent();

    protected boolean isExpanded() {
        return false;
    }
    /**
     * isRefreshable and isCacheable are not read in this class.
     */
    protected boolean isRefreshable() {
        return false;
    }

    protected boolean isCacheable() {
        return true;
    }

    protected boolean isRootScreen() {
        return false;
    }
}

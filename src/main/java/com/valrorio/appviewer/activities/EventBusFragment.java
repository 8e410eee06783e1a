/*
 * Registers the fragment with the default EventBus on start and unregisters it on stop. The
 * isRegistered checks keep repeated start calls from registering it twice.
 */
package com.valrorio.appviewer.activities;

import org.greenrobot.eventbus.EventBus;

public abstract class EventBusFragment extends BaseFragment {

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}

/*
 * Registers the activity with the default EventBus on start and unregisters it on stop. The
 * isRegistered checks prevent a second register, which EventBus rejects.
 */
package com.valrorio.appviewer.activities;

import org.greenrobot.eventbus.EventBus;

public abstract class EventBusActivity extends BaseActivity {
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}

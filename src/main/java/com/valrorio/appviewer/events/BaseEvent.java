/*
 * Every event reaches subscribers the same way: post() hands this exact instance to the
 * process-wide default EventBus.
 */
package com.valrorio.appviewer.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of every app event: post() sends it on the default EventBus.
 */
public class BaseEvent {

    public void post() {
        EventBus.getDefault().post(this);
    }
}

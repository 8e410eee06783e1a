/*
 * The alpha is passed through unchecked; nothing here clamps values outside 0..1, so senders must
 * keep to that range.
 */
package com.valrorio.appviewer.events;

/**
 * Toolbar background alpha, 0..1.
 */
public class SpacingEvent extends BaseEvent {

    private final float alpha;

    private SpacingEvent(float alpha) {
        this.alpha = alpha;
    }

    public static SpacingEvent create(float alpha) {
        return new SpacingEvent(alpha);
    }

    public float getAlpha() {
        return alpha;
    }
}

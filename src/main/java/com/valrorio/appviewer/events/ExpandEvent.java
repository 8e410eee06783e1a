/*
 * Pairs an expanded flag with whether the root screen sent it; the two factories differ only in
 * root, e.g. createForRoot(true) gives both true and create(true) gives expanded true, root false.
 */
package com.valrorio.appviewer.events;

/**
 * Expanded state of the screen that became visible.
 */
public class ExpandEvent extends BaseEvent {

    private final boolean expanded;
    private final boolean root;

    private ExpandEvent(boolean expanded, boolean root) {
        this.expanded = expanded;
        this.root = root;
    }

    public static ExpandEvent create(boolean expanded) {
        return new ExpandEvent(expanded, false);
    }

    public static ExpandEvent createForRoot(boolean expanded) {
        return new ExpandEvent(expanded, true);
    }
}

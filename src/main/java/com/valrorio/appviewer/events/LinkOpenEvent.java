/*
 * Holds the link to open, fixed at creation, plus an optional source view and force flag set
 * through chainable setters before post().
 */
package com.valrorio.appviewer.events;

import android.view.View;

import com.valrorio.appviewer.models.Link;

/**
 * Asks the main screen to open a link. The source view, when given, is where the reveal
 * animation starts. Links opened from a search result or a list are opened by force: their
 * content is fetched again rather than taken from the link.
 */
public class LinkOpenEvent extends BaseEvent {

    private final Link link;
    private View view;
    private boolean forceOpen;

    private LinkOpenEvent(Link link) {
        this.link = link;
    }

    public static LinkOpenEvent newInstance(Link link) {
        return new LinkOpenEvent(link);
    }

    public LinkOpenEvent setSourceView(View view) {
        this.view = view;
        return this;
    }

    /**
     * Only sets forceOpen to true, and nothing here resets it, e.g.
     * newInstance(link).markFromSearch().post() gives isForceOpen() true.
     */
    public LinkOpenEvent markFromSearch() {
        this.forceOpen = true;
        return this;
    }

    public Link getLink() {
        return link;
    }

    /**
     * Null unless setSourceView was called, so receivers must handle a missing origin for the
     * animation.
     */
    public View getView() {
        return view;
    }

    public boolean isForceOpen() {
        return forceOpen;
    }
}

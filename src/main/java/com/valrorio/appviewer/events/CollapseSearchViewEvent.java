package com.valrorio.appviewer.events;

/**
 * Asks the main screen to collapse its search view.
 */
public class CollapseSearchViewEvent extends BaseEvent {
}

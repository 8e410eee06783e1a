package com.valrorio.appviewer.events;

/**
 * Asks the main screen to pop its back stack down to the account/profile entry.
 */
public class EmptyBackStackEvent extends BaseEvent {
}

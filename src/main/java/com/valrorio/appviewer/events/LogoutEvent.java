package com.valrorio.appviewer.events;

/**
 * The user logged out.
 */
public class LogoutEvent extends BaseEvent {
}

package com.valrorio.appviewer.events;

/**
 * The toolbar's dropdown icon was tapped (the map expands its level picker).
 */
public class ToolbarClickEvent extends BaseEvent {
}

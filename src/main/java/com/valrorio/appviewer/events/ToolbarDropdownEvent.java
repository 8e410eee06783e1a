/*
 * Built only through forMap() or cleared(), so the active flag always matches whether a map is
 * described.
 */
package com.valrorio.appviewer.events;

import com.valrorio.meridian.util.Strings;

/**
 * The map shown in the toolbar dropdown: title = building (group), subtitle = map name;
 * inactive once the map is cleared.
 */
public class ToolbarDropdownEvent extends BaseEvent {

    private final boolean active;
    private final String title;
    private final String subtitle;

    private ToolbarDropdownEvent(boolean active, String title, String subtitle) {
        this.active = active;
        this.title = title;
        this.subtitle = subtitle;
    }

    public static ToolbarDropdownEvent forMap(String groupName, String mapName) {
        // With no group name, the map name moves up to the title and the subtitle stays null, e.g.
        // forMap("", "Level 2") gives title "Level 2". forMap("Main", "Level 2") gives title
        // "Main" and subtitle "Level 2".
        if (Strings.isNullOrEmpty(groupName)) {
            return new ToolbarDropdownEvent(true, mapName, null);
        }
        return new ToolbarDropdownEvent(true, groupName, mapName);
    }

    public static ToolbarDropdownEvent cleared() {
        return new ToolbarDropdownEvent(false, null, null);
    }

    public boolean isActive() {
        return active;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}

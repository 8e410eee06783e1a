/*
 * Describes the toolbar a screen wants: a style fixed at creation, plus settings changed by
 * setters before posting.
 */
package com.valrorio.appviewer.events;

/**
 * Toolbar style a screen asks for when it resumes.
 */
public class ChangeToolbarEvent extends BaseEvent {

    public enum ToolbarStyle {
        SOLID,
        TRANSLUCENT_WITH_TITLE,
        TRANSLUCENT_NO_TITLE,
        NO_TOOLBAR
    }

    public enum IconsTheme {
        DARK,
        LIGHT
    }

    private final ToolbarStyle style;
    /**
     * Unless changed, the defaults hold: drawer indicator on, toolbar visible, dark icons;
     * withStyle() sets only the style.
     */
    private boolean drawerIndicatorEnabled = true;
    private boolean visible = true;
    private IconsTheme iconsTheme = IconsTheme.DARK;

    private ChangeToolbarEvent(ToolbarStyle style) {
        this.style = style;
    }

    public static ChangeToolbarEvent withStyle(ToolbarStyle style) {
        return new ChangeToolbarEvent(style);
    }

    public ToolbarStyle getStyle() {
        return style;
    }

    public boolean isDrawerIndicatorEnabled() {
        return drawerIndicatorEnabled;
    }

    /**
     * Unlike the setters on the other events, these return void and cannot be chained onto
     * withStyle(); call them on the kept instance before post().
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setIconsTheme(IconsTheme iconsTheme) {
        this.iconsTheme = iconsTheme;
    }
}

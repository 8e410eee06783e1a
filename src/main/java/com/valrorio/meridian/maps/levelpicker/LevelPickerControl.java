/*
 * Base view for a level picker. It keeps an expanded flag and an optional LevelPickerListener that
 * subclasses report picks to. Each subclass must show a given level through setSelectedLevel.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.content.Context;
import android.widget.RelativeLayout;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;

/**
 * Base of the map's level picker: a control that can be expanded to pick another map (level) and
 * reports the pick to its listener.
 */
public abstract class LevelPickerControl extends RelativeLayout {

	public interface LevelPickerListener {
		/** The picked map; may be null when the picked row holds none. */
		void onLevelSelected(MapInfo map);
	}

	protected boolean expanded;
	/**
	 * Null until setListener is called, so subclasses must check it before reporting a pick.
	 */
	protected LevelPickerListener listener;

	public LevelPickerControl(Context context) {
		super(context);
	}

	public void setListener(LevelPickerListener listener) {
		this.listener = listener;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Goes through setExpanded, so a subclass that overrides setExpanded also sees toggles.
	 */
	public void toggleExpanded() {
		setExpanded(!expanded);
	}

	public abstract void setSelectedLevel(EditorKey levelKey);
}

/*
 * Builds a map level picker that collapses to a 56dp square icon and expands into a search field
 * above a list. FilteredMapInfoList holds the maps grouped by building, with each group sorted and
 * the groups optionally filtered by the typed text, and both list adapters take their rows and
 * positions from it. When the number of groups exceeds buildingThreshold, the list first shows
 * buildings through GroupAdapter; tapping one switches to that building's levels through
 * MapAdapter, and the back button returns to the buildings. Otherwise MapAdapter shows every group
 * as a header row followed by its levels. Typing is debounced before filtering, and tapping a
 * level row selects it, collapses the picker and notifies the listener after a short delay.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapters and the outer view share the mutable fields buildingSelected, selectedBuildingName
 * and selectedLevelId, so binding rows or clicking them changes state that the hints, the filter
 * and the list positions read later.
 */
public class LevelPickerControlSearch extends LevelPickerControl
{
	private static final MeridianLogger LOGGER = MeridianLogger.forTag("PickerControl");

	private final RelativeLayout container;
	private final ImageView levelIcon;
	private final ImageView clearButton;
	private final EditText searchInput;
	private final ImageView backButton;
	private final View divider;
	private final ListView listView;
	private final GroupAdapter groupAdapter;
	private final MapAdapter mapAdapter;

	/**
	 * True while the list shows the levels of one building rather than the building list. It is
	 * set by a building row click and cleared by showBuildingList and by every GroupAdapter row
	 * bind.
	 */
	private boolean buildingSelected;

	/**
	 * Side length of the collapsed square container. It is used for both width and height in
	 * getOriginalContainerParams.
	 */
	private final int containerSizePx = Dev.get().dpToPix(56);

	/**
	 * Single source of rows for both adapters; instance initializers like this one run before the
	 * constructor body, so the constructor can call setMaps on it.
	 */
	private FilteredMapInfoList filteredMaps = new FilteredMapInfoList();
	/**
	 * Compared against MapInfo key ids to place the check mark and to compute the initial scroll
	 * position; null means no level is selected, and the position lookups then return -1.
	 */
	private String selectedLevelId = null;
	/**
	 * Holds the label text of the opened building exactly as shown in the building list.
	 * findGroupKey later resolves it back to a group key.
	 */
	private String selectedBuildingName;

	private int accentColor;
	/**
	 * Multi-building mode applies when the number of groups is strictly greater than this value.
	 * For example, a threshold of 1 with two buildings shows the building list first.
	 */
	private int buildingThreshold;

	/**
	 * Debounce window for typed searches: a search runs only after the text has stayed unchanged
	 * for this many milliseconds.
	 */
	private long searchDelayMs = 1000;

	public LevelPickerControlSearch(Context context, List<MapInfo> maps, int buildingThreshold)
	{
		this(context, null, maps, buildingThreshold);
	}

	/**
	 * Creates every child view in its collapsed state (all hidden except the level icon) and lays
	 * them out inside one RelativeLayout container that later grows to full width when expanded.
	 */
	public LevelPickerControlSearch(Context context, MapOptions options, List<MapInfo> maps, int buildingThreshold) {
		super(context);

		// A null options argument falls back to MapOptions.getDefaultOptions(), so accentColor
		// always comes from some options object.
		MapOptions mapOptions = options;
		if (mapOptions == null) {
			mapOptions = MapOptions.getDefaultOptions();
		}

		accentColor = mapOptions.ACCENT_COLOR;

		this.buildingThreshold = buildingThreshold;
		
		container = new RelativeLayout(context);
		container.setBackgroundResource(R.drawable.mr_map_controls_bg_white);
		// Tapping the container toggles between the collapsed icon and the expanded search list;
		// toggleExpanded removes this listener again.
		container.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setExpanded(!expanded);
			}
		});
		ViewCompat.setElevation(container, Dev.get().dpToPix(2));

		levelIcon = new ImageView(context);
		levelIcon.setImageResource(R.drawable.mr_ic_action_levels);
		levelIcon.setContentDescription(getResources().getString(R.string.mr_mappicker_search_buildings_floors));
		// Fixed view ids from 100 to 105 let the RelativeLayout rules below (START_OF, BELOW)
		// refer to these children.
		levelIcon.setId(100);
		levelIcon.setColorFilter(accentColor);
		levelIcon.setClickable(false);

		// This must run before the adapter is chosen further down, because isMultiBuilding counts
		// the groups built here.
		filteredMaps.setMaps(maps);

		searchInput = new EditText(context);
		searchInput.setVisibility(View.GONE);
		searchInput.setId(101);
		// Converts 48dp to pixels with rounding to the nearest pixel. For example, a density of
		// 1.33 gives 63.84 + 0.5, which truncates to 64.
		searchInput.setMinHeight((int) (48 * getContext().getResources().getDisplayMetrics().density + 0.5f));
		searchInput.setTextSize(Dev.get().dpToPix(8));

		// With touch exploration on, the hint uses the content description strings, so a screen
		// reader announces the fuller wording.
		if (isExploreByTouchEnabled()) {
			searchInput.setHint(getSearchHintContentDescription());
		} else {
			searchInput.setHint(getSearchHintText());
		}

		searchInput.setHintTextColor(ContextCompat.getColor(context, R.color.mr_search_picker_hint_text));
		searchInput.setBackgroundColor(Color.TRANSPARENT);
		searchInput.setCompoundDrawablePadding(Dev.get().dpToPix(8));
		Drawable icon = ContextCompat.getDrawable(context, R.drawable.mr_ic_search);
		if (icon != null) {
			// BlendModeColorFilter exists only from API 29 (Q); older devices use the PorterDuff
			// overload to get the same SRC_IN tint.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				icon.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(context, R.color.mr_search_picker_hint_text), BlendMode.SRC_IN));
			} else {
				icon.setColorFilter(ContextCompat.getColor(context, R.color.mr_search_picker_hint_text), PorterDuff.Mode.SRC_IN);
			}
		}
		searchInput.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		// Reacts to each edit: onTextChanged shows or hides the clear button, and afterTextChanged
		// schedules or cancels the filter.
		searchInput.addTextChangedListener(new TextWatcher() {
			// Created while the constructor runs, so the delayed searches are posted to the looper
			// of the constructing thread.
			Handler handler = new Handler();


			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// The clear button is shown only while there is text. When the field is emptied,
				// the hint is set again using the same accessibility choice as in the constructor.
				if (charSequence.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
					if (isExploreByTouchEnabled()) {
						searchInput.setHint(getSearchHintContentDescription());
					} else {
						searchInput.setHint(getSearchHintText());
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Each edit cancels the pending search and reposts it, so typing "ab" quickly runs
				// a single search for "ab" searchDelayMs after the last key. searchRunnable is a
				// field initializer, so it is already set by the time this watcher fires.
				if (searchRunnable != null) {
					handler.removeCallbacks(searchRunnable);
				}
				if (editable.length() > 0) {
					handler.postDelayed(searchRunnable, searchDelayMs);
				} else {
					// Emptying the field resets the filter at once instead of waiting for the
					// delay, so the full list comes back immediately.
					applyFilter(null);
				}
			}
		});

		clearButton = new ImageView(context);
		clearButton.setImageResource(R.drawable.mr_ic_action_close);
		clearButton.setContentDescription(getResources().getString(R.string.mr_mappicker_accessibility_search_clear_text));
		clearButton.setId(104);
		clearButton.setColorFilter(ContextCompat.getColor(context, R.color.mr_search_picker_hint_text), PorterDuff.Mode.SRC_IN);
		// Setting empty text goes through the TextWatcher, which hides this button and clears the
		// filter.
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				searchInput.setText("");
			}
		});
		clearButton.setVisibility(View.GONE);

		divider = new View(context);
		divider.setVisibility(View.GONE);
		divider.setBackgroundColor(ContextCompat.getColor(context, R.color.mr_md_gray_100));
		divider.setId(103);

		backButton = new ImageView(context);
		backButton.setImageResource(R.drawable.mr_level_picker_back_arrow);
		backButton.setContentDescription(getResources().getString(R.string.mr_mappicker_search_buildings));
		backButton.setId(105);
		backButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		backButton.setVisibility(View.GONE);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showBuildingList();
			}
		});

		listView = new ListView(context);
		mapAdapter = new MapAdapter(context);
		groupAdapter = new GroupAdapter(context);


		listView.setDivider(null);
		// The starting adapter depends on the group count: the building list in multi-building
		// mode, otherwise the flat list of header and level rows.
		listView.setAdapter(isMultiBuilding() ? groupAdapter : mapAdapter);
		listView.setVisibility(View.GONE);
		listView.setId(102);

		// The picker starts collapsed as a square pinned to the top end of this view.
		addView(container, getOriginalContainerParams());
		container.addView(levelIcon, getLevelIconParams(false));

		// The back button sits at the top start of the container, in the space opened when
		// getSearchParams(true) moves the search field 44dp in.
		RelativeLayout.LayoutParams paramsBack = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsBack.setMargins(Dev.get().dpToPix(18), Dev.get().dpToPix(18), Dev.get().dpToPix(18), Dev.get().dpToPix(4));
		paramsBack.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		container.addView(backButton, paramsBack);
		container.addView(searchInput, getSearchParams(false));
		RelativeLayout.LayoutParams paramsClear = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsClear.setMargins(0, Dev.get().dpToPix(12), Dev.get().dpToPix(16), 0);
		paramsClear.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, searchInput.getId());
		container.addView(clearButton, paramsClear);


		// A 1dp line under the search field separates it from the list below.
		RelativeLayout.LayoutParams paramsDivider = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dev.get().dpToPix(1));
		paramsDivider.setMargins(0, 0, 0, Dev.get().dpToPix(4));
		paramsDivider.addRule(RelativeLayout.BELOW, searchInput.getId());
		container.addView(divider, paramsDivider);
		RelativeLayout.LayoutParams paraListView = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		paraListView.setMargins(Dev.get().dpToPix(.5f), 0, Dev.get().dpToPix(.5f), Dev.get().dpToPix(8));
		// The list is placed under the divider, so the order is search field, divider, then list.
		paraListView.addRule(RelativeLayout.BELOW, divider.getId());
		container.addView(listView, paraListView);
	}

	/**
	 * Only the adapter currently attached is notified. The other adapter shows fresh data once it
	 * is set on the list again, because setAdapter makes the ListView query it anew.
	 */
	private void refreshAdapters() {
		ListAdapter activeAdapter = listView.getAdapter();
		if (activeAdapter instanceof GroupAdapter) {
			groupAdapter.notifyDataSetChanged();
		} else {
			mapAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns from a building's levels to the building list and scrolls to the building containing
	 * the selected level. buildingSelected must be cleared first, because getGroupPosition uses it
	 * to choose between level and building numbering.
	 */
	private void showBuildingList() {
		buildingSelected = false;
		listView.setAdapter(groupAdapter);
		listView.setSelection(filteredMaps.getGroupPosition(selectedLevelId, buildingSelected, selectedBuildingName, getContext()));
		searchInput.setHint(getSearchHintText());
		searchInput.setLayoutParams(getSearchParams(false));
	}

	/**
	 * The collapsed layout is a containerSizePx square aligned to the parent's top end.
	 */
	private RelativeLayout.LayoutParams getOriginalContainerParams() { 
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(containerSizePx, containerSizePx);
		params.addRule(RelativeLayout.ALIGN_PARENT_END);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return params;
	}

	/**
	 * Collapsed, the icon is centred with a 2dp top nudge; expanded, it moves to the top end with
	 * a 10dp top margin.
	 */
	private RelativeLayout.LayoutParams getLevelIconParams(boolean expanded) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		if (!expanded) {
			params.topMargin = Dev.get().dpToPix(2);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			params.topMargin = Dev.get().dpToPix(10);
			params.addRule(RelativeLayout.ALIGN_PARENT_END);

		}
		return params;
	}

	/**
	 * The start margin grows from 16dp to 44dp inside a building to leave room for the back
	 * button. The field always ends at the start of the level icon.
	 */
	private RelativeLayout.LayoutParams getSearchParams(boolean inBuilding) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int startMargin = Dev.get().dpToPix(16);
		if (inBuilding) {
			startMargin = Dev.get().dpToPix(44);
		}
		params.setMargins(startMargin, Dev.get().dpToPix(4), Dev.get().dpToPix(16), Dev.get().dpToPix(2));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.START_OF, levelIcon.getId());
		return params;
	}

	/**
	 * Only stores the id and refreshes the visible adapter; the scroll position is applied the
	 * next time the picker expands.
	 */
	public void setSelectedLevel(String levelId) {
		selectedLevelId = levelId;
		refreshAdapters();
	}

	@Override
	public void setSelectedLevel(EditorKey levelKey) {
		// Delegates with the key's id, so both overloads end in the same stored string.
		setSelectedLevel(levelKey.getId());
	}

	/**
	 * Returns true only when accessibility is on and touch exploration is enabled; a missing
	 * AccessibilityManager counts as off.
	 */
	public boolean isExploreByTouchEnabled() {
		AccessibilityManager m = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

		if (m == null) {
			return false;
		}

		boolean enabled = m.isEnabled();
		boolean touchEnabled = m.isTouchExplorationEnabled();

		return (enabled && touchEnabled);
	}

	/**
	 * In multi-building mode, uses mr_mappicker_search_floors while a building is open and
	 * mr_mappicker_search_buildings otherwise; in single-list mode, uses mr_search.
	 */
	private CharSequence getSearchHintText() {
		return (isMultiBuilding())?
				(buildingSelected)? getResources().getString(R.string.mr_mappicker_search_floors) : getResources().getString(R.string.mr_mappicker_search_buildings)
				: getResources().getString(R.string.mr_search);
	}

	/**
	 * Same choice as getSearchHintText, except that the single-list case uses
	 * mr_mappicker_search_buildings_floors.
	 */
	private CharSequence getSearchHintContentDescription() {
		return (isMultiBuilding())?
				(buildingSelected)? getResources().getString(R.string.mr_mappicker_search_floors) : getResources().getString(R.string.mr_mappicker_search_buildings)
				: getResources().getString(R.string.mr_mappicker_search_buildings_floors);
	}

	/**
	 * The superclass call runs first; the rest swaps the children between the collapsed icon and
	 * the expanded search layout and resizes the container.
	 */
	@Override
	public void setExpanded(boolean expand)
	{
		super.setExpanded(expand);

		if (expand)
		{
			levelIcon.setVisibility(View.GONE);
			levelIcon.setLayoutParams(getLevelIconParams(expand));

			searchInput.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);


			if (isMultiBuilding()) {

				// getGroupPosition numbers rows by building while the building list is shown, and
				// by level inside a building while one is open. A result of -1 (no selected level,
				// or no match) falls back to the building list, which also clears
				// buildingSelected.
				if (filteredMaps.getGroupPosition(selectedLevelId, buildingSelected, selectedBuildingName, getContext()) != -1) {
					listView.setSelection(filteredMaps.getGroupPosition(selectedLevelId, buildingSelected, selectedBuildingName, getContext()));
				} else {
					showBuildingList();
				}

			} else {
				// In single-list mode the position counts header rows. For example, with groups of
				// 2 and 1 levels, the third level sits at row 4.
				listView.setSelection(filteredMaps.getMapPosition(selectedLevelId));
			}

			// Expanded, the container spans the full width with a 16dp bottom margin, and its
			// height wraps the search field and list.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, Dev.get().dpToPix(16));

			container.setBackgroundResource(R.drawable.mr_map_controls_bg);
			container.setLayoutParams(params);
			container.requestLayout();

		} else {
			// Collapsing hides the keyboard and empties the search text, which through the
			// TextWatcher also drops the filter.
			clearSearch();

			listView.setVisibility(View.GONE);
			searchInput.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);

			levelIcon.setImageResource(R.drawable.mr_ic_action_levels);
			levelIcon.setVisibility(View.VISIBLE);
			levelIcon.setLayoutParams(getLevelIconParams(expand));

			container.setBackgroundResource(R.drawable.mr_map_controls_bg_white);
			container.setLayoutParams(getOriginalContainerParams());
			container.requestLayout();

		}
	}

	/**
	 * After flipping the state, the container's click listener is removed and the level icon is
	 * hidden, so from then on only this method or setExpanded changes the state.
	 */
	@Override
	public void toggleExpanded()
	{
		setExpanded(!expanded);
		levelIcon.setVisibility(View.GONE);
		container.setOnClickListener(null);
		// The control is shown only if expanded is now true and the view was hidden. Every other
		// case, including expanding an already visible control, sets it to GONE.
		if (expanded && (getVisibility() == INVISIBLE || getVisibility() == GONE))
			setVisibility(VISIBLE);
		else setVisibility(GONE);
	}


	/**
	 * Reads the text when it runs, not when it is posted, so the search uses the latest text after
	 * the debounce delay.
	 */
	private Runnable searchRunnable = new Runnable() {
		public void run() {
			applyFilter(searchInput.getText().toString());
		}
	};


	/**
	 * Passes the current mode so the filter searches only inside the opened building while one is
	 * selected, and across all groups otherwise.
	 */
	private void applyFilter(String val) {
		filteredMaps.setFilter(val, isMultiBuilding(), buildingSelected, selectedBuildingName, getContext());
		refreshAdapters();
	}

	/**
	 * Clearing the text fires the TextWatcher, which resets the filter and hides the clear button.
	 */
	private void clearSearch() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		}
		searchInput.setText("");
	}

	/**
	 * Counts groups, not maps: getMaps returns one list per building (plus one for maps without a
	 * building).
	 */
	private boolean isMultiBuilding() {
		return (filteredMaps.getMaps().size() > buildingThreshold);
	}

	/**
	 * Recycled rows may still carry a check mark, so every bind calls this with false first. The
	 * check uses relative end placement, so it follows layout direction.
	 */
	private void styleSelectedItem(TextView target, boolean selected) {
		if (selected) {
			Drawable check = getContext().getDrawable(R.drawable.mr_ic_selected_floor);
			if (check != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					check.setColorFilter(new BlendModeColorFilter(accentColor, BlendMode.SRC_IN));
				} else {
					check.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
			}
			target.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, check, null);
			target.setCompoundDrawablePadding(Dev.get().dpToPix(8));
		} else {
			target.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
		}
	}

	/**
	 * One row per filtered group. Row positions follow groupOrder, and a click opens that
	 * building's levels in MapAdapter.
	 */
	private class GroupAdapter extends ArrayAdapter<String>
	{
		private GroupAdapter(Context context) {
			super(context, R.layout.mr_map_levels_item);
		}

		@Override
		public int getItemViewType(int position)
		{
			return position;
		}

		/**
		 * Counts the groups that survive the current filter; with no text, every group counts.
		 */
		@Override
		public int getCount() {
			if (filteredMaps != null && filteredMaps.getFilteredMaps() != null && !filteredMaps.getFilteredMaps().isEmpty()) {
				return filteredMaps.getFilteredMaps().size();
			}
			return 0;
		}

		/**
		 * Inflates or recycles a label, resets the building selection, and fills in the group name
		 * for this position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			LevelViewHolder holder;

			if (convertView == null)
			{
				TextView label = (TextView) ((LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mr_map_levels_item, parent, false);

				holder = new LevelViewHolder();
				holder.label = label;
				holder.label.setTag(holder);
			}
			else
			{
				// The holder is stored as the tag of the label itself, since the label is the
				// whole row view.
				holder = (LevelViewHolder) convertView.getTag();
			}

			// Binding any building row means the building list is showing, so the building
			// selection and the back button are reset here as a side effect of rendering.
			buildingSelected = false;
			selectedBuildingName = null;
			backButton.setVisibility(View.GONE);

			styleSelectedItem(holder.label, false);
			final LevelViewHolder viewHolder = holder;
			// A click stores the row's displayed text as the building name, indents the search
			// field, swaps in MapAdapter and scrolls to the selected level inside that building.
			holder.label.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					buildingSelected = true;
					selectedBuildingName = viewHolder.label.getText().toString();
					searchInput.setLayoutParams(getSearchParams(true));
					listView.setAdapter(mapAdapter);
					listView.setSelection(filteredMaps.getGroupPosition(selectedLevelId, buildingSelected, selectedBuildingName, getContext()));
					// Clearing the search afterwards drops any building filter text, so the opened
					// building shows all its levels.
					clearSearch();
				}
			});

			holder.label.setTextColor(ContextCompat.getColor(getContext(), R.color.mr_search_picker_level_text));
			holder.label.setBackground(null);
			// Walks the ordered groups to the one at this position. Maps without a group key get
			// the no-building label, groups without a name get the unnamed label with the key, and
			// all others get their group name.
			int curPos = 0;
			for (List<MapInfo> map : filteredMaps.getFilteredMaps()) {
				if (curPos == position) {

					if (map.get(0).getGroupKey() == null) {
						holder.label.setText(getResources().getString(R.string.mr_mappicker_no_associated_building));
					} else if (Strings.isNullOrEmpty(map.get(0).getGroupName())) {
						holder.label.setText(filteredMaps.getUnnamedBuildingLabel(map.get(0).getGroupKey().getId(), parent.getContext()));
					} else {
						holder.label.setText(map.get(0).getGroupName());
					}
					// The building row gets a check mark if any of its levels is the selected
					// level.
					for (MapInfo m : map) {
						if (m != null && m.getKey().getId().equals(selectedLevelId)) {
							styleSelectedItem(holder.label, true);
							break;
						}
					}
					break;
				}
				curPos++;
			}


			return holder.label;
		}
	}

	/**
	 * Row 0 of a building, or the first row of each group in the flat list, is a header and maps
	 * to a null item. All other rows are levels that can be selected.
	 */
	class MapAdapter extends ArrayAdapter<MapInfo>
	{
		public MapAdapter(Context context) {
			super(context, R.layout.mr_map_levels_item);
		}

		/**
		 * In the flat list, the row count is one header per group plus all levels; for example,
		 * groups of 2 and 1 levels give 2 + 3 = 5 rows.
		 */
		@Override
		public int getCount() {
			if (filteredMaps == null || filteredMaps.getFilteredMaps() == null || filteredMaps.getFilteredMaps().isEmpty()) {
				return 0;
			}

			int count = filteredMaps.getFilteredMaps().size();

			// Inside a building, the count is that group's levels plus one header row, taken from
			// the filtered map when a filter is set.
			if (isMultiBuilding()) {
				String groupKey = filteredMaps.findGroupKey(selectedBuildingName, getContext());
				if (!Strings.isNullOrEmpty(groupKey)) {
					count = filteredMaps.getMap().get(groupKey).size() + 1;
				}
			} else {
				for (List<MapInfo> group : filteredMaps.getFilteredMaps()) {
					count += group.size();
				}
			}

			return count;

		}

		/**
		 * Type 0 marks a header row (no item at that position) and 1 a level row. While a building
		 * is open, each position gets its own type, and only row 0 matches the header check.
		 */
		@Override
		public int getItemViewType(int position)
		{
			if (isMultiBuilding() && buildingSelected) {
				return position;
			} else {
				return (filteredMaps.getMapAtPosition(position, true) == null)? 0 : 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LevelViewHolder holder;

			if (convertView == null)
			{
				TextView label = (TextView) ((LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mr_map_levels_item, parent, false);

				holder = new LevelViewHolder();
				holder.label = label;
				holder.label.setTag(holder);
			}
			else
			{
				holder = (LevelViewHolder) convertView.getTag();
			}

			// The back button is shown on every bind while a building is open, so it follows
			// buildingSelected without a separate update.
			styleSelectedItem(holder.label, false);
			backButton.setVisibility((buildingSelected)? View.VISIBLE : View.GONE);

			// Header rows get no click listener and accent-coloured text; level rows get a
			// listener that knows their position.
			if (getItemViewType(position) == 0) {
				holder.label.setOnClickListener(null);
			} else {
				holder.label.setOnClickListener(new LevelClickListener(position));
			}

			if (getItemViewType(position) == 0) {
				holder.label.setTextColor(accentColor);
				holder.label.setBackground(null);
			} else {
				MapInfo map = getItem(position);

				holder.label.setTextColor(ContextCompat.getColor(getContext(), R.color.mr_search_picker_level_text));

				// The selected level gets the check mark. Other level rows get the theme's
				// selectableItemBackground for touch feedback.
				if (map != null && map.getKey().getId().equals(selectedLevelId)) {
					styleSelectedItem(holder.label, true);
				} else {
					TypedValue outValue = new TypedValue();
					getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
					holder.label.setBackgroundResource(outValue.resourceId);
				}
			}

			// With groups of 2 and 1 levels, positions are 0 header A, 1 and 2 its levels, 3
			// header B, 4 its level. The extra increment after each group accounts for the next
			// header.
			if (!isMultiBuilding()) {
				// Each group takes one header row followed by its levels
				int curPos = 0;
				groups:
				for (List<MapInfo> group : filteredMaps.getFilteredMaps()) {
					if (curPos == position) {
						if (group.get(0).getGroupKey() == null) {
							holder.label.setText(getResources().getString(R.string.mr_mappicker_no_associated_building).toUpperCase());
						} else if (Strings.isNullOrEmpty(group.get(0).getGroupName())) {
							holder.label.setText(filteredMaps.getUnnamedBuildingLabel(group.get(0).getGroupKey().getId(), parent.getContext()).toUpperCase());
						} else {
							holder.label.setText(group.get(0).getGroupName().toUpperCase());
						}
						break;
					}
					for (MapInfo m : group) {
						curPos++;
						if (curPos == position) {
							holder.label.setText(m.getName());
							break groups;
						}
					}
					curPos++;
				}

			} else {
				// Inside a building, position 0 shows the building name in upper case, and
				// position k shows the k-th level of that group.
				String groupKey = filteredMaps.findGroupKey(selectedBuildingName, getContext());
				if (!Strings.isNullOrEmpty(groupKey)) {
					int curPos = 0;

					for (MapInfo m : filteredMaps.getMap().get(groupKey)) {
						if (curPos == position && !Strings.isNullOrEmpty(selectedBuildingName)) {
							holder.label.setText(selectedBuildingName.toUpperCase());
							break;
						}
						curPos++;
						if (curPos == position) {
							holder.label.setText(m.getName());
							break;
						}
					}
				}
			}


			return holder.label;
		}

		/**
		 * Inside a building, the item comes from getFloorInBuilding, which returns null for the
		 * header at 0. Otherwise it comes from the flat numbering, where header rows give null.
		 */
		@Override
		public MapInfo getItem(int position) {
			if (isMultiBuilding() && buildingSelected) {
				String groupKey = filteredMaps.findGroupKey(selectedBuildingName, getContext());
				return filteredMaps.getFloorInBuilding(groupKey, position);

			} else {
				return filteredMaps.getMapAtPosition(position, true);
			}
		}

		/**
		 * Captures only the row position; the MapInfo is looked up again when the delayed runnable
		 * runs.
		 */
		class LevelClickListener implements OnClickListener {
			private final int position;

			LevelClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View view) {

				// Apply the selection after a short delay
				Handler handler = new Handler();
				handler.postDelayed(new SelectLevelRunnable(), 250);
			}

			class SelectLevelRunnable implements Runnable
			{
				@Override
				public void run()
				{
					// The item is resolved at run time, so data changes in the 250 ms delay change
					// which map is returned. A null map skips the selection update, but the picker
					// still collapses.
					MapInfo map = getItem(position);

					if (map != null && map.getKey() != null) {
						setSelectedLevel(map.getKey().getId());
					}
					setExpanded(false);

					// The listener receives the same map object, which can be null.
					if (listener != null) {
						listener.onLevelSelected(map);
					}
				}
			}
		}
	}


	/**
	 * Row holder kept as the label's tag so recycled rows reuse it.
	 */
	static class LevelViewHolder
	{
		TextView label;
	}

	/**
	 * Keeps all maps grouped by building key plus a filtered copy. Lookups use groupOrder to give
	 * a stable display order, and everything else reads either the full or the filtered map
	 * depending on filterText.
	 */
	public static class FilteredMapInfoList {
		private Map<String, List<MapInfo>> mapsByGroup =  new HashMap<>();
		private Map<String, List<MapInfo>> filteredByGroup = new HashMap<>();
		private String filterText;
		private List<Pair<String, String>> groupOrder = new ArrayList<>();

		/**
		 * Maps with no group key go under the shared key "NO_GROUP"; the others go under their
		 * group key's id.
		 */
		public void setMaps(List<MapInfo> maps) {
			mapsByGroup.clear();
			for (MapInfo m : maps) {
				if (m.getGroupKey() == null) {
					if (mapsByGroup.get("NO_GROUP") == null) {
						mapsByGroup.put("NO_GROUP", new ArrayList<MapInfo>());
					}
					mapsByGroup.get("NO_GROUP").add(m);
				} else {
					if (mapsByGroup.get(m.getGroupKey().getId()) == null) {
						mapsByGroup.put(m.getGroupKey().getId(), new ArrayList<MapInfo>());
					}
					mapsByGroup.get(m.getGroupKey().getId()).add(m);
				}
			}

			// Each group is sorted by level in descending order, so the highest level is listed
			// first.
			for (List<MapInfo> list : mapsByGroup.values()) {
				Collections.sort(list, new Comparator<MapInfo>() {
					@Override
					public int compare(MapInfo mapInfo, MapInfo mapInfo2) {
						return Integer.compare(mapInfo2.getLevel(), mapInfo.getLevel());
					}
				});
			}

			// Each group's display name is taken from its first map after sorting.
			for (String key: mapsByGroup.keySet() ) {
				groupOrder.add(new Pair<>(key, mapsByGroup.get(key).get(0).getGroupName()));
			}

			// NO_GROUP always sorts first. The other groups sort by their upper-cased names, so
			// "b" and "B" compare equal.
			Collections.sort(groupOrder, new Comparator<Pair<String, String>>() {
				@Override
				public int compare(Pair<String, String> element1, Pair<String, String> element2) {
					if ("NO_GROUP".equals(element1.first)) {
						return -1;
					} else if ("NO_GROUP".equals(element2.first)) {
						return 1;
					} else {
						return element1.second.toUpperCase().compareTo(element2.second.toUpperCase());
					}
				}
			});

		}

		public List<List<MapInfo>> getMaps() {
			return getGroupedMaps(mapsByGroup);
		}

		/**
		 * Rebuilds filteredByGroup from mapsByGroup for the given text. Matches keep the sorted
		 * level order, because the loops walk the sorted lists.
		 */
		public void setFilter(String filter, boolean multiBuilding, boolean buildingSelected, String buildingName, Context context) {

			// The same text as last time returns early, so the mode arguments are not re-read; a
			// building switch clears the text first, which avoids this.
			if ((filterText != null && filterText.equals(filter))) { return; } // Nothing to do

			filterText = filter;
			filteredByGroup.clear();
			// An empty or null filter leaves filteredByGroup cleared, and getMap and
			// getFilteredMaps then fall back to mapsByGroup.
			if (Strings.isNullOrEmpty(filterText)) { return; }

			// Inside a building, only that building's level names are matched, case-insensitively.
			if (buildingSelected) {
				String groupKey = findGroupKey(buildingName, context);
				if (!Strings.isNullOrEmpty(groupKey)) {
					for (MapInfo m : mapsByGroup.get(groupKey)) {
						if (m.getName().toLowerCase().contains(filter.toLowerCase())) {
							if (filteredByGroup.get(groupKey) == null) {
								filteredByGroup.put(groupKey, new ArrayList<MapInfo>());
							}
							filteredByGroup.get(groupKey).add(m);
						}
					}
				}
			} else {
				// Across all groups, level names are matched only in single-list mode. In every
				// mode, the shown building label is matched: the group name, the no-building
				// string for unnamed groups, or the unnamed label with its key.
				for (List<MapInfo> mapGroup : mapsByGroup.values()) {
					for (MapInfo m : mapGroup) {
						if (
								(!multiBuilding && m.getName().toLowerCase().contains(filter.toLowerCase())) ||
										(Strings.isNullOrEmpty(m.getGroupName()) && context.getResources().getString(R.string.mr_mappicker_no_associated_building).toLowerCase().contains(filter.toLowerCase())) ||
												matchesUnnamedGroup(m, context, filter) ||
										(m.getGroupName().toLowerCase().contains(filter.toLowerCase()))
								) {

							// A matching map is kept under the same key setMaps used, so
							// groupOrder lookups still find it.
							String groupKey = (m.getGroupKey() == null)? "NO_GROUP" : m.getGroupKey().getId();
							if (filteredByGroup.get(groupKey) == null) {
								filteredByGroup.put(groupKey, new ArrayList<MapInfo>());
							}
							filteredByGroup.get(groupKey).add(m);
						}
					}
				}
			}

		}

		/**
		 * Raw group map: the full one with no filter text, the filtered one otherwise.
		 */
		public Map<String, List<MapInfo>> getMap() {
			return (Strings.isNullOrEmpty(filterText))? mapsByGroup: filteredByGroup;
		}

		/**
		 * The same choice as getMap, returned as lists in groupOrder order.
		 */
		public List<List<MapInfo>> getFilteredMaps() {
			return (Strings.isNullOrEmpty(filterText)) ? getMaps() : getGroupedMaps(filteredByGroup);
		}

		/**
		 * Two numberings. With buildingSelected true the result is the level's row
		 * inside that building, counted from 1 because row 0 is the building header. Otherwise it
		 * is the building's index in groupOrder, which is its row in the building list. Returns -1
		 * for an empty id or when nothing is found.
		 */
		private int getGroupPosition(String id, boolean buildingSelected, String buildingName, Context context) {
			if (Strings.isNullOrEmpty(id)) { return -1; }
			int i = 0;

			if (buildingSelected) {
				String groupKey = findGroupKey(buildingName, context);
				if (!Strings.isNullOrEmpty(groupKey)) {
					// Walks the unfiltered group, so the row number ignores any current filter
					// text.
					for (MapInfo m : mapsByGroup.get(groupKey)) {
						i++;
						if (m.getKey().getId().equals(id)) {
							return i;
						}
					}
				}
			} else {
				// Searches every group for the id and returns the index of that group in
				// groupOrder.
				for (String key : mapsByGroup.keySet()) {
					for (MapInfo m : mapsByGroup.get(key)) {
						if (m.getKey().getId().equals(id)) {
							for (Pair<String, String> g : groupOrder) {
								if (g.first.equals(key)) {
									return groupOrder.indexOf(g);
								}
							}
						}
					}
				}
			}
			return -1;


		}

		/**
		 * Same numbering as getMapAtPosition, but always over the unfiltered lists: with groups of
		 * 2 and 1 levels, the ids map to rows 1, 2 and 4.
		 */
		private int getMapPosition(String id) {
			if (Strings.isNullOrEmpty(id)) { return -1; }
			int count = 0;
			for (List<MapInfo> list : getMaps()) {
				for (MapInfo m : list) {
					count++;
					if (m.getKey().getId().equals(id)) { return count; }
				}
				count++;
			}
			return -1;
		}

		// Positions count one header row per group; header rows map to null
		private MapInfo getMapAtPosition(int i, boolean filter) {
			List<List<MapInfo>> list = (filter)? getFilteredMaps() : getMaps();
			// With groups of 2 and 1 levels, i = 0 and i = 3 return null (headers), 1, 2 and 4
			// return levels, and 5 or more falls off the end and returns null.
			int count = 0;
			for (List<MapInfo> sublist : list) {
				if (count == i) { return null; }
				for (MapInfo m : sublist) {
					count++;
					if (count == i) { return m; }
				}
				count++;
			}
			return null;
		}

		/**
		 * Level numbers start at 1 to match the building header at row 0; level 0 or an empty key
		 * returns null, and the lookup reads the filtered map when a filter is set.
		 */
		public MapInfo getFloorInBuilding(String groupKey, int level) {
			int count = 0;
			if (!Strings.isNullOrEmpty(groupKey) && level != 0 ) {
				for (MapInfo m : getMap().get(groupKey)) {
					count++;
					if (count == level) {
						return m;
					}
				}
			}
			return null;
		}

		/**
		 * Label shown for a group that has a key but no name: the unnamed-building string followed
		 * by the key in parentheses.
		 */
		private String getUnnamedBuildingLabel(String key, Context context) {
			return context.getResources().getString(R.string.mr_mappicker_unnamed_building) + " (" + key + ")";
		}

		/**
		 * True only for maps whose group has a key but an empty name, and whose unnamed label
		 * contains the filter text.
		 */
		private boolean matchesUnnamedGroup(MapInfo mapInfo, Context context, String filter) {
			return (
					mapInfo.getGroupKey() != null && (
							Strings.isNullOrEmpty(mapInfo.getGroupName()) &&
									getUnnamedBuildingLabel(mapInfo.getGroupKey().getId(), context).toLowerCase().contains(filter.toLowerCase())
					));
		}

		/**
		 * Reverses the labels the adapters display. An unnamed group matches the no-building
		 * string or its own unnamed label; a named group matches its name ignoring case. Because
		 * NO_GROUP sorts first, it is the first unnamed entry checked when present.
		 */
		private String findGroupKey(String buildingName, Context context) {
			for (Pair<String, String> group: groupOrder) {
				if (Strings.isNullOrEmpty(group.second) &&
						context != null && (
							context.getResources().getString(R.string.mr_mappicker_no_associated_building).equals(buildingName) ||
								getUnnamedBuildingLabel(group.first, context).equals(buildingName)
						)
					|| (!Strings.isNullOrEmpty(group.second) && group.second.equalsIgnoreCase(buildingName))) {
					return group.first;
				}
			}
			return null;
		}

		/**
		 * Skips groups absent from the given map, so a filter that removes a group also removes
		 * its row.
		 */
		private List<List<MapInfo>> getGroupedMaps(Map<String, List<MapInfo>> list) {
			List<List<MapInfo>> grouped =  new ArrayList<>();
			if (list == null) { return grouped; }
			for (Pair<String, String> g : groupOrder) {
				if (list.get(g.first) != null) {
					grouped.add(list.get(g.first));
				}
			}
			return grouped;
		}
	}
}

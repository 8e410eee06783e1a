/*
 * Drives a live placemark search screen. onCreate reads the app key and exclusions from the
 * intent, wires up the list and the text field, and runs a first search at once. Each edit
 * restarts a 500 ms timer whose runnable starts a new LocalSearch and cancels the previous one.
 * show() filters the hits and keeps the results list aligned by index with the adapter's names, so
 * a tapped row maps back to its result. pick() and onBackPressed both build their reply with
 * resultIntent(), and onDestroy stops pending timers and searches.
 */
package com.valrorio.meridian.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a placemark of an app (e.g. the start of a route): typing searches the app's
 * placemarks, a tap on one returns it. The result is RESULT_OK with the placemark (read it with
 * getSearchResult); leaving without a pick returns RESULT_ABANDONED. Either way the caller's
 * "meridian.PendingDestinationKey" extra is handed back.
 */
public class SearchActivity extends Activity {

	/** Result code when the user leaves without picking. */
	public static final int RESULT_ABANDONED = 99;

	private static final String EXTRA_APP_KEY = "meridian.AppKey";
	private static final String EXTRA_EXCLUSIONS = "meridian.SearchExclusions";
	private static final String EXTRA_PENDING_DESTINATION = "meridian.PendingDestinationKey";
	private static final String EXTRA_RESULT_PLACEMARK = "meridian.SearchResultPlacemark";
	private static final String EXTRA_RESULT_DISTANCE = "meridian.SearchResultDistance";
	/**
	 * Debounce delay: a search runs only once typing pauses this long, and each keystroke pushes
	 * it back.
	 */
	private static final long SEARCH_DELAY_MS = 500;
	/**
	 * Sent as the search limit, so at most 50 hits are asked for; fewer may show after filtering.
	 */
	private static final int LIMIT = 50;

	/**
	 * Main-looper handler for the debounced searches; the runnable is removed before each post, so
	 * at most one is pending.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private EditorKey appKey;
	private List<EditorKey> exclusions;
	private LocalSearch search;
	/**
	 * Kept in the same order as the adapter's rows: row i of the list is results.get(i).
	 */
	private final List<LocalSearchResult> results = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private TextView emptyView;
	private EditText input;

	public static Intent createIntent(Context context, EditorKey appKey, List<EditorKey> exclusions) {
		Intent intent = new Intent(context, SearchActivity.class);
		intent.putExtra(EXTRA_APP_KEY, appKey);
		if (exclusions != null)
			intent.putExtra(EXTRA_EXCLUSIONS, new ArrayList<>(exclusions));
		return intent;
	}

	/** The picked placemark (and its distance) of a RESULT_OK result; null for other results. */
	public static LocalSearchResult getSearchResult(Intent data) {
		if (data == null)
			return null;
		Serializable placemark = data.getSerializableExtra(EXTRA_RESULT_PLACEMARK);
		// The instanceof check also covers a missing extra, so an abandoned result or null data
		// gives null.
		if (!(placemark instanceof Placemark))
			return null;
		// A missing distance reads as 0.
		return new LocalSearchResult((Placemark) placemark, data.getDoubleExtra(EXTRA_RESULT_DISTANCE, 0));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mr_activity_search);
		appKey = (EditorKey) getIntent().getSerializableExtra(EXTRA_APP_KEY);
		// Unchecked cast: the extra is the ArrayList that createIntent stored, or null when the
		// caller passed no exclusions.
		exclusions = (List<EditorKey>) getIntent().getSerializableExtra(EXTRA_EXCLUSIONS);

		input = (EditText) findViewById(R.id.mr_search_input);
		emptyView = (TextView) findViewById(R.id.mr_search_empty);
		ListView list = (ListView) findViewById(R.id.mr_search_results);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes results directly because show() fills results and the adapter
				// in step.
				pick(results.get(position));
			}
		});
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Removing before posting restarts the delay, so typing a word quickly runs one
				// search for the whole word rather than one per letter.
				handler.removeCallbacks(runSearch);
				handler.postDelayed(runSearch, SEARCH_DELAY_MS);
			}
		});
		// An immediate search with the field's current text, usually empty, fills the list before
		// any typing.
		runSearch.run();
	}

	/**
	 * A field initializer runs at construction, before onCreate, so the TextWatcher and the direct
	 * call can use it. It reads input, so it must run only after onCreate has set input.
	 */
	private final Runnable runSearch = new Runnable() {
		@Override
		public void run() {
			search(input.getText().toString().trim());
		}
	};

	private void search(String query) {
		// The previous search is cancelled so its late answer cannot overwrite newer results.
		if (search != null)
			search.cancel();
		// Without an app key no search starts and the list stays as it is.
		if (appKey == null)
			return;
		search = new LocalSearch.Builder()
				.setApp(appKey)
				.setQuery(query)
				.setLimit(LIMIT)
				.setLocation(new MeridianLocation())
				.setListener(new LocalSearch.LocalSearchListener() {
					@Override
					public void onSearchComplete(LocalSearchResponse response) {
						show(response.getResults());
					}

					@Override
					public void onSearchError(Throwable error) {
						// An error shows as an empty list, which makes the empty view appear.
						show(new ArrayList<LocalSearchResult>());
					}
				})
				.build();
		search.start();
	}

	/** Lists the hits that hold a placemark not excluded by the caller. */
	private void show(List<LocalSearchResult> found) {
		results.clear();
		List<String> names = new ArrayList<>();
		for (LocalSearchResult result : found) {
			Placemark placemark = result.getPlacemark();
			// Hits without a placemark and hits whose key is in the caller's exclusions are
			// dropped; e.g. 3 hits with one excluded show 2 rows.
			if (placemark == null || (exclusions != null && exclusions.contains(placemark.getKey())))
				continue;
			results.add(result);
			names.add(placemark.getName());
		}
		adapter.clear();
		adapter.addAll(names);
		adapter.notifyDataSetChanged();
		// The empty view shows whenever no row remains, including after an error.
		emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void pick(LocalSearchResult result) {
		Intent data = resultIntent();
		// The placemark is stored as a serializable extra, the form getSearchResult reads back
		// with its instanceof check.
		data.putExtra(EXTRA_RESULT_PLACEMARK, result.getPlacemark());
		data.putExtra(EXTRA_RESULT_DISTANCE, result.getDistance());
		setResult(RESULT_OK, data);
		finish();
	}

	private Intent resultIntent() {
		Intent data = new Intent();
		// The caller's pending destination is carried back unchanged on both the pick and the back
		// paths.
		Serializable destination = getIntent().getSerializableExtra(EXTRA_PENDING_DESTINATION);
		if (destination != null)
			data.putExtra(EXTRA_PENDING_DESTINATION, destination);
		return data;
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity.
		setResult(RESULT_ABANDONED, resultIntent());
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Drops a pending debounced search and cancels a running one, so no listener call reaches
		// this activity's views after it is destroyed.
		handler.removeCallbacks(runSearch);
		if (search != null)
			search.cancel();
		super.onDestroy();
	}
}

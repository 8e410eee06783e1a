/*
 * Shows the asset beacons that carry one tag as a list. newInstance stores the tag id and label in
 * the arguments. onResume runs the search through loadTags the first time and otherwise only
 * redraws. The search callbacks post an UpdateEvent, which onUpdateUIEvent handles on the main
 * thread to hide progress and show either the list or the no-results text. tagLinks is shared by
 * loadTags, the callbacks, the update handler and the adapter; request is the one search in
 * flight, cancelled on exit or when replaced.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.ProgressEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.ContentSearchRequest;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the asset beacons that carry one control tag. Results come from a search request and are
 * kept in tagLinks, which the adapter reads directly.
 */
public class TaggedAssetListFragment extends EventBusFragment {

	RecyclerView tagList;
	TextView noResultsText;

	/**
	 * Created with the fragment and attached in onViewCreated; it keeps no data of its own.
	 */
	TagAdapter adapter = new TagAdapter();
	List<Link> tagLinks;

	ContentSearchRequest request;

	/**
	 * Both values go in the arguments bundle so they survive fragment recreation. TAG_LABEL_ID
	 * feeds the search query; TAG_LABEL is used for the screen event and the no-results message.
	 */
	public static TaggedAssetListFragment newInstance(String tagViewTitle, String controlTagId) {
		TaggedAssetListFragment tagListFragment = new TaggedAssetListFragment();

		// A freshly built fragment has no arguments yet, so a new bundle is made.
		Bundle extras = tagListFragment.getArguments();
		if (extras == null) {
			extras = new Bundle();
		}
		extras.putString("TAG_LABEL_ID", controlTagId);
		extras.putString("TAG_LABEL", tagViewTitle);
		tagListFragment.setArguments(extras);
		return tagListFragment;
	}

	@Override
	protected void logScreenExit() {
		// Cancels any search still in flight when the screen is left.
		if (request != null) { request.cancel(); }
		super.logScreenExit();
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tag_list, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes the host activity, which is unregistered from the bus only if it is finishing.
		MeridianApplication.runApplicationHooks(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// A non-null list means a search already ran, so coming back to the screen redraws from it
		// instead of querying again.
		if (tagLinks != null) {
			new UpdateEvent().post();
		} else {
			loadTags();
		}
	}

	/**
	 * Runs on the main thread because it touches views. It is posted on both success and error, so
	 * the progress indicator is hidden either way. After an error the list is still empty and the
	 * no-results text is shown.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateUIEvent(UpdateEvent event) {
		ProgressEvent.hide().post();
		// The screen event is logged on every update, including redraws on resume.
		if (getArguments() != null) { logEvent(getArguments().getString("TAG_LABEL")); }
		if (tagLinks.size() == 0) {
			tagList.setVisibility(View.GONE);
			// The label fills the no-results string, e.g. TAG_LABEL "Pumps" puts "Pumps" into the
			// message.
			noResultsText.setText(getString(R.string.search_locations_no_results_admin, getArguments().getString("TAG_LABEL")));
			noResultsText.setVisibility(View.VISIBLE);
		} else {
			tagList.setVisibility(View.VISIBLE);
			// The adapter re-reads tagLinks, the list the search callback filled.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.tagList = view.findViewById(R.id.ftl_list);
		this.noResultsText = view.findViewById(R.id.ftl_no_results_text);

		// A fixed size lets the list skip re-measuring itself when its items change.
		tagList.setHasFixedSize(true);
		tagList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
		tagList.setAdapter(adapter);
	}

	@Override
	protected boolean isRootScreen() {
		return false;
	}

	private void loadTags() {
		// Shown here and hidden only by onUpdateUIEvent, so each search ends in an UpdateEvent.
		ProgressEvent.show().post();
		// Reset before sending so this search's results are added to an empty list; until then the
		// adapter reports zero items.
		tagLinks = new ArrayList<>();
		// Only one search is kept at a time; the previous one is cancelled before being replaced.
		if (request != null) { request.cancel(); }

		final Bundle extras = getArguments();
		// Without arguments no search is built or sent.
		if (extras != null) {
			// With TAG_LABEL_ID "abc" this gives "tag_ids:(abc) AND kind=assetbeacon AND NOT
			// is_control_tag:true": beacons carrying that tag, excluding control tags themselves.
			String queryString = "tag_ids:(" + extras.getString("TAG_LABEL_ID") + ") AND kind=assetbeacon AND NOT is_control_tag:true";

			ContentSearchRequest.ContentSearchRequestBuilder builder = new ContentSearchRequest.ContentSearchRequestBuilder();
			builder.setQuery(queryString);
			// Searches within the location currently open in the application.
			builder.setAppKey(MeridianApplication.getCurrentEditorKey());
			builder.setContext(this.getContext());
			builder.setListener(new MeridianRequest.Listener<List<Link>>() {
				@Override
				public void onResponse(List<Link> list) {
					// Added to the list created in loadTags before the update is posted, so the
					// handler sees the results.
					tagLinks.addAll(list);
					new UpdateEvent().post();
				}
			});
			builder.setErrorListener(new MeridianRequest.ErrorListener() {
				@Override
				public void onError(Throwable e) {
					new UpdateEvent().post();
					// The error goes only to the debug log; the user sees the no-results text.
					logger.debug("Error", e);
				}
			});
			// Kept so that logScreenExit and the next loadTags can cancel it.
			request = builder.build();
			request.sendRequest();

			// Both views stay hidden until the update event decides which one to show.
			tagList.setVisibility(View.GONE);
			noResultsText.setVisibility(View.GONE);
		}
	}

	/* +------------+
	 * | ADAPTER    |
	 * +------------+
	 */
	class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

		@Override
		public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RelativeLayout mv = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tag_list_item, parent, false);
			return new TagViewHolder(mv);
		}

		@Override
		public void onBindViewHolder(TagViewHolder holder, int position) {
			// The position is within tagLinks because getItemCount reads the same list.
			final Link link = tagLinks.get(position);

			holder.icon.setImageResource(R.drawable.ic_tag);
			// Icon and title both take the current location's secondary theme colour.
			ViewUtils.tintImageView(holder.icon, MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());

			holder.title.setText(link.getName());
			holder.title.setTextColor(MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());

			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The screen event is "tagList/" plus the link name, e.g. "tagList/Pump 3".
					MeridianAnalytics.logScreenEvent("tagList/" + link.getName());

					LinkOpenEvent event = LinkOpenEvent.newInstance(link);
					// Marked as coming from search and given the tapped row as its source view
					// before it is posted to the bus.
					event.markFromSearch();
					event.setSourceView(view);
					event.post();
				}
			});
		}

		@Override
		public int getItemCount() {
			// Zero before the first load, when tagLinks is still null.
			return tagLinks != null ? tagLinks.size() : 0;
		}

		public class TagViewHolder extends RecyclerView.ViewHolder {
			RelativeLayout layout;
			ImageView icon;
			TextView title;

			public TagViewHolder(RelativeLayout view) {
				super(view);
				this.layout = view;
				this.icon = view.findViewById(R.id.ft_li_icon);
				this.title = view.findViewById(R.id.ft_li_link_title);
			}
		}
	}

	/* +------------+
	 * | EVENTS     |
	 * +------------+
	 */
	private class UpdateEvent extends BaseEvent { }
}

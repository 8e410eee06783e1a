/*
 * Lists beacon tags found by a content search (query "kind=beacontag", at most 50 results) and
 * opens a tag's link when it is tapped. loadTags starts with an empty list and sends the request;
 * the success and error callbacks both post a TagsUpdatedEvent. The main-thread subscriber hides
 * the progress indicator, logs the screen, and shows either the list or a no-results message. Once
 * tags has been set, onResume re-posts the event instead of loading again, so a failed load is not
 * retried.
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

public class TagListFragment extends EventBusFragment
{
	RecyclerView recyclerView;
	TextView noResultsText;
	List<Link> tags;
	TagAdapter adapter = new TagAdapter();
	ContentSearchRequest tagRequest;

	@Override
	protected boolean isRootScreen() {
		return false;
	}

	@Override
	protected void logScreenExit() {
		// Leaving the screen cancels any search still in flight, so its callback does not post for
		// a screen that is gone.
		if (tagRequest != null) {
			tagRequest.cancel();
		}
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
	public void onDestroy()
	{
		super.onDestroy();
		MeridianApplication.runApplicationHooks(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView = (RecyclerView)view.findViewById(R.id.ftl_list);
		noResultsText = (TextView)view.findViewById(R.id.ftl_no_results_text);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// tags becomes non-null as soon as loadTags runs, even if that load then fails, so only
		// the first resume fetches.
		if( tags != null ) {
			new TagsUpdatedEvent().post();
		} else {
			loadTags();
		}
	}

	private void loadTags() {
		ProgressEvent.show().post();
		// A fresh empty list is set before the request so the subscriber's size check never sees
		// null.
		tags = new ArrayList<>();
		// Any earlier search is cancelled before a new one is built.
		if (tagRequest != null) {
			tagRequest.cancel();
		}
		ContentSearchRequest.ContentSearchRequestBuilder builderSearch = new ContentSearchRequest.ContentSearchRequestBuilder();
		builderSearch.setQuery("kind=beacontag")
			.setLimit(50)
			.setAppKey(MeridianApplication.getCurrentEditorKey())
			.setContext(getContext())
			.setListener(new MeridianRequest.Listener<List<Link>>() {
				@Override
				public void onResponse(List<Link> links) {
					// Results are appended to the list made in loadTags.
					tags.addAll(links);
					new TagsUpdatedEvent().post();
				}
			})
			.setErrorListener(new MeridianRequest.ErrorListener() {
				@Override
				public void onError(Throwable error) {
					// Errors post the same event so the progress indicator hides and the
					// empty-list message appears.
					new TagsUpdatedEvent().post();
					logger.debug("Error", error);
				}
			});
		tagRequest = builderSearch.build();
		tagRequest.sendRequest();
		// Both the list and the message stay hidden until the event decides which one to show.
		recyclerView.setVisibility(View.GONE);
		noResultsText.setVisibility(View.GONE);
	}

	class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder>
	{
		public class TagViewHolder extends RecyclerView.ViewHolder
		{
			RelativeLayout itemLayout;
			ImageView icon;
			TextView titleText;

			public TagViewHolder( RelativeLayout rl )
			{
				super(rl);
				itemLayout = rl;
				icon = (ImageView)itemLayout.findViewById(R.id.ft_li_icon);
				titleText = (TextView)itemLayout.findViewById(R.id.ft_li_link_title);
			}
		}
		
		@Override
		public void onBindViewHolder( final TagViewHolder holder, final int position )
		{
			final Link tag = tags.get(position);
			holder.icon.setImageResource(R.drawable.ic_tag_label);
			// The icon and the title both take the current app theme's secondary color.
			ViewUtils.tintImageView(holder.icon, MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());

			holder.titleText.setText(tag.getName());
			holder.titleText.setTextColor(MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each tap logs a screen event named "labelList/" followed by the tag's name.
					MeridianAnalytics.logScreenEvent("labelList/" + tag.getName());
					LinkOpenEvent loe = LinkOpenEvent.newInstance(tag);
					// The link is marked as opened from search, and the tapped view is passed
					// along with the event.
					loe.markFromSearch();
					loe.setSourceView(v);
					loe.post();
				}
			});
		}
		
		@Override
		public int getItemCount()
		{
			// Returns zero before the first load.
			return tags != null ? tags.size() : 0;
		}
		
		@Override
		public TagViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
		{
			RelativeLayout rl = (RelativeLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tag_list_item, parent, false);
			return new TagViewHolder(rl);
		}
		
	}

	private class TagsUpdatedEvent extends BaseEvent
	{
		public TagsUpdatedEvent() { }
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateUIEvent( TagsUpdatedEvent event ) {
		logger.debug("onUpdateUIEvent");
		ProgressEvent.hide().post();
		logEvent(getString(R.string.labels));
		// An empty result hides the list and shows the no-results text built from the "labels"
		// string.
		if( tags.size() == 0 ) {
			recyclerView.setVisibility(View.GONE);
			noResultsText.setText(getString(R.string.search_locations_no_results_admin, getString(R.string.labels)));
			noResultsText.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}

	}
}

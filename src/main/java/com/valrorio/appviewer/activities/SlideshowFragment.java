/*
 * Shows one page's slides as a grid of images and opens a full slideshow when a slide is tapped.
 * Each onResume shows a progress indicator and sends a PageInfoRequest for the page id held in the
 * arguments. The response is wrapped in a PageLoadedEvent tied to this fragment and posted on the
 * event bus. The main-thread subscriber keeps only its own events, stores the page and refreshes
 * the adapter, which reads the slides from that stored page.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ProgressEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Slide;
import com.valrorio.appviewer.requests.PageInfoRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.transguardgroup.portal.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SlideshowFragment extends EventBusFragment
{
	Page page;
	SlideAdapter adapter = new SlideAdapter();
	RecyclerView recyclerView;
	PageInfoRequest pageRequest;
	boolean tabbed;

	public static SlideshowFragment newInstance(String pageId)
	{
		return SlideshowFragment.newInstance(pageId, false);
	}

	public static SlideshowFragment newInstance(String pageId, boolean tabbed) {
		SlideshowFragment slideshowFragment = new SlideshowFragment();
		// A newly built fragment normally has no arguments yet, so a fresh Bundle is created; the
		// page id and the TABBED flag are both stored in it.
		Bundle arguments = slideshowFragment.getArguments();
		if(arguments == null) {
			arguments = new Bundle();
		}
		arguments.putString("pageId", pageId);
		arguments.putBoolean("TABBED", tabbed);
		slideshowFragment.setArguments(arguments);
		return slideshowFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_slideshow, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getArguments() != null) {
			tabbed = getArguments().getBoolean("TABBED");
		}
		recyclerView = (RecyclerView)view.findViewById(R.id.fs_list);
		recyclerView.setHasFixedSize(true);
		// The grid has 3 columns, or 5 when the isTablet resource is true.
		int spanCount = 3;
		if(view.getResources().getBoolean(R.bool.isTablet)){
			spanCount = 5;
		}
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPageRequestEvent( PageLoadedEvent pageEvent ) {
		// Every slideshow on screen (tabs) hears every page event; each takes only its own request's.
		if( pageEvent.fragment != this )
			return;
		// The page is stored even when null, and before the active check, so the adapter reads
		// whatever page arrived last.
		page = pageEvent.page;
		ProgressEvent.hide().post();
		// The page name is logged and the grid refreshed only while the inherited active flag is
		// set; clearing it here means a later event stores the page but neither logs nor refreshes
		// while the flag stays false.
		if( page != null && active ) {
			// ignore if tabbed
			if( !tabbed )
				logEvent(page.getName());
			active = false;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		ProgressEvent.show().post();
		PageInfoRequest.PageInfoRequestBuilder builder = new PageInfoRequest.PageInfoRequestBuilder()
				.setAppKey(MeridianApplication.getCurrentEditorKey())
				.setPageId(getArguments() != null ? getArguments().getString("pageId") : null)
				.setContext(getContext())
				.setListener(new MeridianRequest.Listener<Page>() {
					@Override
					public void onResponse(Page page) {
						// The response is posted as an event rather than touching views here; the
						// subscriber runs on the main thread.
						new PageLoadedEvent(page).post();
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable error) {
						// On error the progress indicator shown in onResume is hidden and the
						// stored page is left as it was.
						ProgressEvent.hide().post();
					}
				});
		pageRequest = builder.build();
		pageRequest.sendRequest();
		super.onResume();
	}

	private class PageLoadedEvent extends BaseEvent
	{
		Page page;
		/**
		 * Captures the fragment that sent the request; the subscriber compares it with itself to
		 * drop other fragments' events.
		 */
		final SlideshowFragment fragment = SlideshowFragment.this;

		PageLoadedEvent( Page page )
		{
			this.page = page;
		}
	}

	class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.SlideViewHolder>
	{
		public class SlideViewHolder extends RecyclerView.ViewHolder
		{
			public RelativeLayout itemLayout;
			ImageView image;
			public SlideViewHolder( RelativeLayout rl )
			{
				super(rl);
				itemLayout = rl;
				image = (ImageView)itemLayout.findViewById(R.id.fsi_image);
			}
		}
		
		@Override
		public void onBindViewHolder( final SlideViewHolder holder, final int position )
		{
			// Binding only happens when getItemCount is above zero, and that requires the page and
			// its slide list to be non-null.
			final Slide slide = page.getSlides().get(position);
			com.bumptech.glide.Glide.with(holder.image.getContext().getApplicationContext())
				.load(slide.getUrl())
				.into(holder.image);

			holder.image.setContentDescription(getString(R.string.slideshow_content_desc, slide.getCaption()));

			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if( page != null ) {
						Intent i = new Intent(holder.itemLayout.getContext(), SlideshowActivity.class);
						i.putExtra("PAGE_ID", page.getId());
						// The holder's adapter position is read at click time rather than using
						// the bound position, which may be stale by then.
						i.putExtra("CURRENT_IMAGE", holder.getAdapterPosition() );
						startActivity(i);
					}
				
				}
			});
		}
		
		@Override
		public int getItemCount()
		{
			// Returns zero until a page with a slide list has arrived.
			return (page != null && page.getSlides() != null) ? page.getSlides().size() : 0;
		}
		
		@Override
		public SlideViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
		{
			RelativeLayout rl = (RelativeLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_slideshow_item, parent, false);
			return new SlideViewHolder(rl);
		}
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}
}

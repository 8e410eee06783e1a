/*
 * Builds a tabbed pager from a page whose tabs point at other pages. loadPages first fetches the
 * page info; when it lists tabs, a second request fetches those pages by id, and each one of a
 * supported type is renamed to its tab title and added to tabPages in tab order. Both request
 * listeners signal readiness by posting a private PageEvent, which onPageRequestEvent handles on
 * the main thread by attaching a fresh TabsAdapter built from the current tabPages. Each tab's
 * content is a page-type-specific fragment created on first use and kept by the adapter.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageInfoRequest;
import com.valrorio.appviewer.requests.PagesByIdRequest;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;
import com.google.android.material.tabs.TabLayout;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PageTabsFragment extends EventBusFragment {

	ViewPager pager;
	TabLayout tabLayout;
	private Page page;

	PageInfoRequest pageInfoRequest;
	PagesByIdRequest tabPagesRequest;

	List<Page> tabPages = new ArrayList<>();

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_tabs, container, false);
		pager = view.findViewById(R.id.fpt_pager);
		tabLayout = view.findViewById(R.id.fpt_sliding_tabs);
		if (getActivity() != null) {
			tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(),
					R.color.appviewer_text_grey_light),
					MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
		}
		tabLayout.setSelectedTabIndicatorColor(MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MeridianApplication.runApplicationHooks(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPageRequestEvent(PageEvent event) {

		// The info response posts an event before the tab pages arrive; this check ignores events
		// until at least one tab page exists.
		if (tabPages.isEmpty()) return;
		// active comes from the base class; clearing it here makes the analytics screen event log
		// only once, although the adapter is rebuilt on every later event.
		if (active) {
			MeridianAnalytics.logScreenEvent("page/" + page.getId() + "/" + page.getName());
			active = false;
		}
		logEvent(page.getName());

		// The adapter is replaced on each event, so tabs added since the last event appear; its
		// fragment cache starts empty each time.
		TabsAdapter adapter = new TabsAdapter(getChildFragmentManager(), tabPages.size());
		pager.setAdapter(adapter);
		if (!tabPages.isEmpty()) {
			tabLayout.setupWithViewPager(pager);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(null == page) {
			loadPages();
		} else {
			new PageEvent().post();
		}
	}

	private void loadPages() {
		if (pageInfoRequest != null) {
			pageInfoRequest.cancel();
		}
		if (tabPagesRequest != null) {
			tabPagesRequest.cancel();
		}
		// Clearing tabPages before reloading keeps pages from an earlier load out of the tab list.
		tabPages.clear();
		PageInfoRequest.PageInfoRequestBuilder pageInfoRequestBuilder = new PageInfoRequest.PageInfoRequestBuilder();
		pageInfoRequestBuilder.setAppKey(MeridianApplication.getCurrentEditorKey());
		pageInfoRequestBuilder.setPageId(getArguments() == null ? null : getArguments().getString("PAGE_ID"));
		pageInfoRequestBuilder.setContext(this.getContext());
		pageInfoRequestBuilder.setListener(new MeridianRequest.Listener<Page>() {
			@Override
			public void onResponse(Page page) {
				if (page.getTabs() != null && !page.getTabs().isEmpty()) {
					List<String> ids = new ArrayList<>();
					for (Page.Tab tab : page.getTabs()) {
						ids.add(tab.getPageId());
					}
					PagesByIdRequest.PagesByIdRequestBuilder builder = new PagesByIdRequest.PagesByIdRequestBuilder();
					builder.setAppKey(MeridianApplication.getCurrentEditorKey());
					builder.setPageIds(ids.toArray(new String[0]));
					builder.setContext(PageTabsFragment.this.getContext());
					builder.setListener(new MeridianRequest.Listener<List<Page>>() {
						@Override
						public void onResponse(List<Page> pages) {
							// Outer loop over tabs keeps tabPages in tab order whatever order the
							// response uses; the break stops at the first page whose id matches
							// the tab.
							for (Page.Tab tab : page.getTabs()) {
								for (Page tabPage : pages) {
									if (tab.getPageId().equals(tabPage.getId())) {
										// Only these five types have a matching fragment in
										// TabsAdapter.getItem; pages of other types are left out
										// of tabPages.
										if (tabPage.getType() == Page.Type.DEFAULT ||
												tabPage.getType() == Page.Type.LIST ||
												tabPage.getType() == Page.Type.EVENT_LIST ||
												tabPage.getType() == Page.Type.SLIDESHOW ||
												tabPage.getType() == Page.Type.WEBPAGE) {
											tabPage.setName(tab.getTitle());
											tabPages.add(tabPage);
										}
										// Posted once per matched tab, so the pager is rebuilt as
										// each tab page is processed.
										new PageEvent().post();
										break;
									}
								}
							}
						}
					});
					builder.setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable t) {
							logger.error("Error retrieving pages", t);
							// Posting on failure still lets the handler run; with no tab pages
							// collected it returns at once.
							new PageEvent().post();
						}
					});
					tabPagesRequest = builder.build();
					tabPagesRequest.sendRequest();
				}
				// Stored even when the page has no tabs, so later resumes post an event instead of
				// reloading.
				PageTabsFragment.this.page = page;
				new PageEvent().post();
			}
		});
		pageInfoRequestBuilder.setErrorListener(new MeridianRequest.ErrorListener() {
			@Override
			public void onError(Throwable t) {
				logger.error("Error retrieving the sections", t);
			}
		});

		pageInfoRequest = pageInfoRequestBuilder.build();
		pageInfoRequest.sendRequest();
	}

	public static PageTabsFragment newInstance(String pageId) {
		PageTabsFragment fragment = new PageTabsFragment();
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("PAGE_ID", pageId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void logScreenExit() {
		if (pageInfoRequest != null) {
			pageInfoRequest.cancel();
		}
		super.logScreenExit();
	}

	private class PageEvent extends BaseEvent {
		PageEvent() {}
	}


	private class TabsAdapter extends androidx.fragment.app.FragmentPagerAdapter {

		private Fragment[] fragments;

		TabsAdapter(FragmentManager fm, int numTabs) {
			super(fm);
			// Sized from the tab count at construction, while getCount reads tabPages live.
			fragments = new Fragment[numTabs];
		}

		@Override
		public int getCount() {
			return tabPages.size();
		}

		@Override
		public Fragment getItem(int position) {

			// Create the fragment for this position only once.
			if (fragments[position] == null) {

				BaseFragment fragment = null;
				Page page = tabPages.get(position);

				if (page.getType() == Page.Type.DEFAULT) {
					fragment = PageDefaultFragment.newInstance(page.getId(), true);
				} else if (page.getType() == Page.Type.LIST) {
					fragment = PageListFragment.newInstance(page.getId(), true);
				} else if (page.getType() == Page.Type.EVENT_LIST) {
					fragment = EventListFragment.newTabbedInstance(page.getId(), true);
				} else if (page.getType() == Page.Type.WEBPAGE) {
					fragment = WebViewFragment.newInstance(page.getUrl());
				} else if (page.getType() == Page.Type.SLIDESHOW) {
					fragment = SlideshowFragment.newInstance(page.getId(), true);
				}

				fragments[position] = fragment;
			}

			return fragments[position];
		}

		@Override
		public long getItemId(int position) {
			if (page != null && page.getId() != null) {
				// The position is appended to the id string before parsing, so id "42" at position
				// 3 gives 423; the id must be a decimal number for the parse to succeed.
				return Long.valueOf(page.getId() + position);
			} else {
				return super.getItemId(position);
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabPages.get(position).getName();

		}
	}

}

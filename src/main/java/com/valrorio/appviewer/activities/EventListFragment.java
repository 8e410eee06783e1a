/*
 * Shows a page's sections and their links as a list of day headers and events. onResume requests
 * the page when none is cached. The response is flattened into items, a header row followed by one
 * row per link. It then posts a DataChangedEvent, which onUpdateUIEvent handles on the main thread
 * by setting the toolbar title and refreshing the adapter. The adapter reads the shared items
 * list. Event rows can add their event to the device calendar through an insert intent, or open
 * the event screen by posting a LinkOpenEvent. When not tabbed, the fragment also shows and hides
 * a progress indicator and sets the toolbar title.
 */
package com.valrorio.appviewer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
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
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.RippleView;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventListFragment extends EventBusFragment {
    /**
     * Last page received. While it is non-null, onResume reuses it instead of sending a new
     * request.
     */
    Page page;
    private TextView messageView;
    private ImageView iconView;

    /**
     * Null until the first non-empty response; the adapter treats null as zero rows.
     */
    private List<EventItem> items;
    EventListAdapter adapter = new EventListAdapter();
    /**
     * Request in flight, kept so that a new request or leaving the screen can cancel it.
     */
    private PageRequest request;
    private RecyclerView eventList;
    /**
     * Read from the arguments in onViewCreated. When true, progress events and toolbar title
     * changes are skipped.
     */
    private boolean tabbed;

    /**
     * Fetches the page for the PAGE_ID argument and rebuilds the rows from the response. Any
     * earlier request is cancelled first, so it doesn't stay in flight next to the new one.
     */
    private void requestPage() {
        if (!tabbed) {
            ProgressEvent.show().post();
        }
        if (request != null) {
            request.cancel();
        }

        PageRequest.PageRequestBuilder builder = new PageRequest.PageRequestBuilder();
        builder.setLocationId(MeridianApplication.getLocationId());
        // Without arguments, the request is built with a null page id.
        builder.setPageId((getArguments() != null) ? getArguments().getString("PAGE_ID") : null);
        builder.setContext(getContext());
        builder.setListener(new MeridianRequest.Listener<Page>() {
            @Override
            public void onResponse(Page response) {
                page = response;

                // A page with no sections shows the empty-state icon and message instead of rows.
                if (response.getSections().size() == 0) {
                    setEmptyState(true);
                } else {
                    setEmptyState(false);
                    // Rebuilds the flat row list. For example, two sections with 3 and 1 links
                    // give 6 rows: header, 3 events, header, 1 event.
                    items = new ArrayList<EventItem>();
                    for (Page.Section section : page.getSections()) {
                        items.add(EventItem.forSection(section.getTitle()));
                        for (Link link : section.getLinks()) {
                            // eventList is assigned in onViewCreated, so this needs the view to
                            // exist when the response arrives.
                            items.add(EventItem.fromLink(eventList.getContext().getApplicationContext(), link));
                        }
                    }
                }

                // The adapter is refreshed through the event bus, so the update lands on the main
                // thread in onUpdateUIEvent.
                new DataChangedEvent().post();

                if (!tabbed) {
                    ProgressEvent.hide().post();
                }

                // Logs the screen to analytics as "page/<id>/<name>".
                MeridianAnalytics.logScreenEvent("page/" + response.getId() + "/" + response.getName());
            }
        });
        builder.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                // On failure, page stays null, so the next onResume sends a new request.
                logger.error("Error retrieving the sections", error);
                if (!tabbed) {
                    ProgressEvent.hide().post();
                }
            }
        });

        request = builder.build();
        request.sendRequest();
    }

    private void setEmptyState(boolean isEmpty) {
        if (isEmpty) {
            iconView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void logScreenExit() {
        // Cancels a pending request when the screen is left.
        if (request != null) {
            request.cancel();
        }
        super.logScreenExit();
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MeridianApplication.runApplicationHooks(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // A cached page is shown again without a network call. An empty one also hides the
        // progress indicator and restores the empty state.
        if (page != null) {
            if (page.getSections().size() == 0) {
                ProgressEvent.hide().post();
                setEmptyState(true);
            }
            new DataChangedEvent().post();
        } else {
            requestPage();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(DataChangedEvent event) {
        // page is non-null here, because each post of this event happens only after page has been
        // set.
        if (!tabbed) {
            setToolbarTitle(page.getName());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            // Without arguments, tabbed keeps its default of false.
            tabbed = getArguments().getBoolean("TABBED");
        }

        iconView = (ImageView) view.findViewById(R.id.no_upcoming_events_icon);
        messageView = (TextView) view.findViewById(R.id.no_upcoming_events_message);

        eventList = (RecyclerView) view.findViewById(R.id.fel_list);
        eventList.setHasFixedSize(true);
        eventList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        eventList.setAdapter(adapter);
    }

    public static EventListFragment newInstance(String pageId) {
        return newTabbedInstance(pageId, false);
    }


    /**
     * Packs the page id and the tabbed flag under the keys that requestPage and onViewCreated read
     * back. A new fragment normally has no arguments, so a fresh Bundle is created.
     */
    public static EventListFragment newTabbedInstance(String pageId, boolean tabbed) {
        EventListFragment fragment = new EventListFragment();
        Bundle bundle = fragment.getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("PAGE_ID", pageId);
        bundle.putBoolean("TABBED", tabbed);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Marker event; being private, only this fragment's subscriber method can take it.
     */
    private class DataChangedEvent extends BaseEvent {
    }

    /**
     * Binds items to two row layouts: section headers and events. Which one is used depends on
     * each item's view type.
     */
    private class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return (items != null) ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns SECTION_VIEW or EVENT_VIEW, which onCreateViewHolder and onBindViewHolder
            // switch on.
            return items.get(position).getViewType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final EventItem item = items.get(position);
            if (getItemViewType(position) == EventItem.SECTION_VIEW) {
                SectionViewHolder sectionViewHolder = (SectionViewHolder) viewHolder;
                sectionViewHolder.nameView.setText(item.getDayLabel());
                sectionViewHolder.nameView.setTextColor(MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());

                // The first header hides its separator; INVISIBLE still keeps its space, so row
                // height stays the same.
                if (position == 0) {
                    sectionViewHolder.separatorView.setVisibility(View.INVISIBLE);
                } else {
                    sectionViewHolder.separatorView.setVisibility(View.VISIBLE);
                }
            } else if (getItemViewType(position) == EventItem.EVENT_VIEW) {
                final EventViewHolder eventViewHolder = (EventViewHolder) viewHolder;
                eventViewHolder.nameView.setText(item.getTitle());
                eventViewHolder.nameView.setTextColor(MeridianApplication.getCurrentApp().getTheme().getTextColor());
                eventViewHolder.timeView.setText(item.getTimeText());
                eventViewHolder.timeView.setTextColor(MeridianApplication.getCurrentApp().getTheme().getTextColor());
                ViewUtils.tintImageView(eventViewHolder.uploadIcon, MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());

                eventViewHolder.uploadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_INSERT);
                        intent.setType("vnd.android.cursor.item/event");
                        // The all-day flag is found by comparing the time text with the all-day
                        // string; formatTimeRange returns exactly that string for all-day links.
                        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, item.getTimeText().equals(getString(R.string.event_allday)));

                        // Begin and end times are added only when their strings were parsed.
                        if (item.getStartDate() != null) {
                            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.getStartDate().getTime());
                        }
                        if (item.getEndDate() != null) {
                            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.getEndDate().getTime());
                        }
                        intent.putExtra(CalendarContract.Events.TITLE, item.getTitle());

                        String uriScheme = getString(R.string.url_scheme);
                        intent.putExtra(CalendarContract.Events.CUSTOM_APP_URI, uriScheme + "://events/" + item.getId());
                        if (getActivity() != null) {
                            intent.putExtra(CalendarContract.Events.CUSTOM_APP_PACKAGE, getActivity().getPackageName());
                        }
                        intent.putExtra(CalendarContract.Events.CUSTOM_APP_URI, uriScheme + "://events/" + item.getId());

                        // startActivity throws when no app handles the insert intent; the error is
                        // logged and an alert dialog is shown instead.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            logger.error("Error: calendar insert failed", e);
                            DialogUtils.createAlertDialog(getActivity(), "",
                                    view.getContext().getString(R.string.wl_error_loading_calendar),
                                    view.getContext().getString(R.string.wl_ok),
                                    new DialogUtils.DialogClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                });
                eventViewHolder.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the event screen for the item's id and title, with the tapped
                        // row as the source view.
                        LinkOpenEvent linkOpenEvent = LinkOpenEvent.newInstance(Link.newEvent(item.getId(), item.getTitle()));
                        linkOpenEvent.setSourceView(eventViewHolder.rippleView);
                        linkOpenEvent.post();
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            // Header rows get the section layout; any other type gets the event layout.
            if (itemType == EventItem.SECTION_VIEW) {

                RelativeLayout section = (RelativeLayout) LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(R.layout.fragment_event_list_section_title, viewGroup, false);

                return new SectionViewHolder(section);
            } else {
                // The event layout's root is a RippleView, kept by the holder so that row taps go
                // through it.
                RippleView event = (RippleView) LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(R.layout.fragment_event_list_item, viewGroup, false);

                return new EventViewHolder(event);
            }
        }

        /**
         * Holds the header's date label and the separator line above it.
         */
        class SectionViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            View separatorView;

            SectionViewHolder(RelativeLayout view) {
                super(view);

                this.separatorView = view.findViewById(R.id.fel_section_separator);
                this.nameView = (TextView) view.findViewById(R.id.fel_section_name);
            }
        }

        class EventViewHolder extends RecyclerView.ViewHolder {
            RippleView rippleView;
            TextView nameView;
            TextView timeView;
            ImageView uploadIcon;

            /**
             * Holds the ripple root, name and time texts, and the add-to-calendar icon.
             */
            public EventViewHolder(RippleView itemView) {
                super(itemView);
                this.rippleView = itemView;

                this.nameView = (TextView) itemView.findViewById(R.id.fel_event_name);
                this.timeView = (TextView) itemView.findViewById(R.id.fel_event_time);
                this.uploadIcon = (ImageView) itemView.findViewById(R.id.fel_upload_icon);
            }
        }
    }
}

/*
 * Shows one event's detail screen, with its image, dates, a calendar button, links and an HTML
 * description, animated in from above. Each onResume reloads the event by the id in the arguments
 * and, if a venue name was given, also loads the other events at that venue before updating the
 * screen. Each update is posted as an UpdateViewEvent, which onUpdateViewEvent handles on the main
 * thread. The links adapter reads the fragment's event and nearbyEvents fields directly, so rows
 * always reflect the latest response. Taps on rows post a LinkOpenEvent, leaving the actual
 * navigation to whoever handles that event.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.requests.EventRequest;
import com.valrorio.appviewer.requests.EventsRequest;
import com.valrorio.appviewer.requests.WhitelabelPlacemarkRequest;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.ProgressEvent;
import com.valrorio.appviewer.models.Event;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.utils.DateUtils;
import com.valrorio.appviewer.utils.HtmlHelper;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;
import com.transguardgroup.portal.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventFragment extends EventBusFragment {

    /**
     * One decelerate curve is shared by all three entry animations, so each part slows as it
     * reaches its resting place.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * These are argument keys. EVENT_NAME holds the venue name from the two-argument newInstance
     * and is sent as the event-name filter of the venue request.
     */
    private static final String EVENT_ID = "EVENT_ID";
    private static final String EVENT_NAME = "EVENT_NAME";

    // data
    private Event event;
    /**
     * Other events at the same venue, with the current event removed. It stays null until that
     * request succeeds, and the adapter then counts zero rows for it.
     */
    private List<Event> nearbyEvents;

    /**
     * The requests are kept so that the next onResume can cancel an in-flight request before
     * starting a new one.
     */
    private EventRequest eventRequest;
    private EventsRequest eventsRequest;

    /**
     * These are filled from slots 0, 1 and 2 of formatDateTimes.
     */
    private TextView dayOfWeekText;
    private TextView dayText;
    private TextView timeText;

    // views
    private ImageView imageView;

    private View dividerView;
    private View descriptionSeparator;

    private RecyclerView linksList;
    private LinksAdapter linksAdapter;

    private RelativeLayout imageLayout;
    private RelativeLayout circleLayout;
    private RelativeLayout eventInfoLayout;

    private WebView descriptionView;

    private View tintView; // tints the fallback image on events without their own image


    /**
     * Reveals the header in three staggered steps: the image slides down at 100 ms, the circle
     * follows at 300 ms, and the info block fades in at 800 ms. It must follow resetPositions,
     * which sets the offsets these animations start from.
     */
    private void animateIn() {
        circleLayout.setVisibility(View.VISIBLE);
        imageLayout.setVisibility(View.VISIBLE);
        eventInfoLayout.setVisibility(View.VISIBLE);

        // The circle settles with its centre on the image's bottom edge. For example, an image 600
        // px tall and a circle 120 px tall give 600 - 60 = 540.
        final float circleFinalPos = imageLayout.getHeight() - (circleLayout.getHeight() / 2f);


        // A ViewPropertyAnimator starts on its own on the next frame, so these chains run even
        // without start().
        imageLayout.animate().translationY(0f).setDuration(400).setStartDelay(100)
                .setInterpolator(INTERPOLATOR);
        circleLayout.animate().translationY(circleFinalPos).setDuration(500).setStartDelay(300)
                .setInterpolator(INTERPOLATOR);
        eventInfoLayout.animate().alpha(1f).setDuration(400).setStartDelay(800)
                .setInterpolator(INTERPOLATOR).start();
    }

    /**
     * Moves the image up by its own height and the circle by twice that, so the circle starts
     * further up and has further to fall. It also hides the info block. Before layout all heights
     * are 0, and then nothing is offset.
     */
    private void resetPositions() {
        imageLayout.setTranslationY(-imageView.getHeight());
        circleLayout.setTranslationY(-imageView.getHeight() * 2);
        eventInfoLayout.setAlpha(0);
    }

    @Override
    protected void logScreenExit() {
        super.logScreenExit();
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_event, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MeridianApplication.runApplicationHooks(getActivity());
    }

    @Override
    public void onResume() {
        // The spinner shown here is hidden by the event response when no venue name was given.
        // Otherwise the venue-list response or error, or the event error hides it.
        ProgressEvent.show().post();
        // A request left over from an earlier resume is cancelled before a replacement is built.
        if (eventRequest != null) {
            eventRequest.cancel();
        }

        if (eventsRequest != null) {
            eventsRequest.cancel();
        }

        if (event != null) {
            // show the already loaded content right away
            new UpdateViewEvent().post();
        }

        EventRequest.EventRequestBuilder builder = new EventRequest.EventRequestBuilder();
        builder.setAppKey(MeridianApplication.getAppEditorKey());
        // Without arguments the builder receives a null event id.
        builder.setEventId(getArguments() != null ? getArguments().getString(EVENT_ID) : null);
        builder.setContext(getContext());
        builder.setListener(new MeridianRequest.Listener<Event>() {
            @Override
            public void onResponse(final Event response) {
                // The event is stored before any venue request, so the update handler and the
                // adapter both see it.
                event = response;
                // if a venue name was passed, fetch the other events at that venue
                if (getArguments() != null && !Strings.isNullOrEmpty(getArguments().getString(EVENT_NAME))) {
                    EventsRequest.EventsRequestBuilder builder = new EventsRequest.EventsRequestBuilder();
                    builder.setAppKey(MeridianApplication.getAppEditorKey());
                    builder.setEventName(getArguments().getString(EVENT_NAME));
                    builder.setContext(getContext());
                    builder.setListener(new MeridianRequest.Listener<List<Event>>() {
                        @Override
                        public void onResponse(List<Event> events) {
                            // Removal relies on Event.equals, so the current event is dropped only
                            // if the list holds an element equal to it.
                            events.remove(response);
                            nearbyEvents = events;
                            new UpdateViewEvent().post();
                            ProgressEvent.hide().post();
                        }
                    });
                    builder.setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable e) {
                            // The screen is still updated, just without nearby-event rows.
                            logger.error("Error retrieving events at the same venue", e);
                            new UpdateViewEvent().post();
                            ProgressEvent.hide().post();
                        }
                    });
                    eventsRequest = builder.build();
                    eventsRequest.sendRequest();
                } else {
                    new UpdateViewEvent().post();
                    ProgressEvent.hide().post();
                }
                // The screen name joins the id and the name, for example "event/42/Concert".
                MeridianAnalytics.logScreenEvent("event/" + response.getId() + "/" + response.getName());
            }
        });

        builder.setErrorListener(new MeridianRequest.ErrorListener(){

            @Override
            public void onError(Throwable throwable) {
                // No UpdateViewEvent is posted on this path, so whatever the views already show
                // stays in place.
                logger.error("Error retrieving the page", throwable);
                ProgressEvent.hide().post();
            }
        });
        eventRequest = builder.build();
        eventRequest.sendRequest();
        // super.onResume runs only after the request has been sent.
        super.onResume();
    }

    /**
     * This handler dereferences this.event without a check. Every post of UpdateViewEvent in this
     * class follows an assignment or a non-null check of that field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateViewEvent(UpdateViewEvent event) {

        // Positions are reset on each update, so the entry animation replays from the top every
        // time.
        resetPositions();

        logEvent(this.event.getName());

        // A valid image URL is loaded through Glide and the tint is cleared. Otherwise the bundled
        // default image is shown, tinted with the theme's primary colour passed with alpha 75.
        // Glide is given the application context, so the load is tied to the application's
        // lifecycle rather than the fragment's.
        if (ValidationUtils.isValidUrl(this.event.getImageUrl())) {
            Context context = getContext();
            if (context != null && context.getApplicationContext() != null) {
                com.bumptech.glide.Glide.with(context.getApplicationContext()).load(this.event.getImageUrl()).into(imageView);
                if (getActivity() != null) {
                    tintView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                }
            }
        } else {
            Context context = getContext();
            if (context != null && context.getApplicationContext() != null) {
                com.bumptech.glide.Glide.with(context.getApplicationContext()).load(R.drawable.fe_default_image).into(imageView);
                tintView.setBackgroundColor(ViewUtils.applyAlpha(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue(), 75));
            }
        }




        // This holds the day of week, the date or date range, and the time range or all-day text.
        String[] dateTimes = formatDateTimes(this.event);

        // set the dates / times
        dayOfWeekText.setText(dateTimes[0]);
        dayText.setText(dateTimes[1]);

        // Only the multi-day range from formatDateTimes contains " - ". Single-day text keeps the
        // layout's own padding.
        if (dateTimes[1].contains("-")) {
            // dynamically set the padding per string size (smaller if there is a multi-day event, etc).
            // ugly, but at least it only touches the layout as much as it has to
            int px = (int) (((DateUtils.isSameMonth(this.event.getStartDate(), this.event.getEndDate()) ? 17 : 22) * getResources().getDisplayMetrics().density) + 0.5f);
            dayText.setPadding(0, px, 0, 0);
        }
        timeText.setText(dateTimes[2]);

        // setup the calendar button
        circleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a calendar insert intent. The begin and end extras are in epoch
                // milliseconds and are added only when the matching date exists.
                final Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");
                intent.putExtra(CalendarContract.Events.ALL_DAY, EventFragment.this.event.isAllDay());
                if (null != EventFragment.this.event.getStartDate()) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, EventFragment.this.event.getStartDate().getTime());
                }
                if (null != EventFragment.this.event.getEndDate()) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, EventFragment.this.event.getEndDate().getTime());
                }
                intent.putExtra(CalendarContract.Events.TITLE, EventFragment.this.event.getName());

                String urlScheme = getString(R.string.url_scheme);
                intent.putExtra("customAppUri", urlScheme + "://events/" + EventFragment.this.event.getId());
                intent.putExtra("customAppPackage", getActivity().getPackageName());
                intent.putExtra("customAppUri", urlScheme + "://events/" + EventFragment.this.event.getId());
                // startActivity throws when no installed app handles the insert. The exception is
                // caught and logged, so the tap does nothing.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    logger.error("Error: calendar insert failed", e);
                }
            }
        });

        // refresh what the links show
        if (ValidationUtils.isValidUrl(this.event.getUrl()) || !Strings.isNullOrEmpty(this.event.getPlacemarkId()) || (nearbyEvents != null && !nearbyEvents.isEmpty())) {
            // The list is shown when any of the three link sources exists. The adapter's hasMap
            // adds further conditions, so a visible list can hold fewer rows than this check
            // suggests.
            linksList.setVisibility(View.VISIBLE);
            linksAdapter.notifyDataSetChanged();
        }

        // description
        if (!Strings.isNullOrEmpty(this.event.getDescription())) {
            descriptionView.setVisibility(View.VISIBLE);
            // The separator copies the links list's visibility, so it appears only when links sit
            // above the description.
            descriptionSeparator.setVisibility(linksList.getVisibility());
            descriptionView.loadDataWithBaseURL("file:///android_asset/", HtmlHelper.loadTemplate(descriptionView.getContext(), this.event.getDescription()), "text/html; charset=utf-8", "utf-8", null);
        } else {
            descriptionSeparator.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
        }

        animateIn();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageLayout = ((RelativeLayout) view.findViewById(R.id.fe_image_and_divider));
        imageView = ((ImageView) view.findViewById(R.id.fe_image));
        tintView = view.findViewById(R.id.fe_image_tint);
        dividerView = view.findViewById(R.id.fe_divider);
        circleLayout = ((RelativeLayout) view.findViewById(R.id.fe_circle));
        eventInfoLayout = ((RelativeLayout) view.findViewById(R.id.fe_event_info));
        descriptionView = ((WebView) view.findViewById(R.id.fe_description));
        dayOfWeekText = (TextView) view.findViewById(R.id.fe_event_day_of_week);
        dayText = (TextView) view.findViewById(R.id.fe_event_day);
        timeText = (TextView) view.findViewById(R.id.fe_event_time);
        descriptionSeparator = view.findViewById(R.id.fe_description_separator);
        linksList = view.findViewById(R.id.fe_links);

        // The adapter is attached here, before any event arrives. With a null event and null
        // nearbyEvents it reports zero items.
        linksList.setLayoutManager(new LinearLayoutManager(getContext()));
        linksAdapter = new LinksAdapter();
        linksList.setAdapter(linksAdapter);

        // The divider uses the primary colour at full opacity. The circle below uses the same
        // colour at alpha 204, which is 204/255, about 80% opacity.
        int button_color = MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue();
        dividerView.setBackgroundColor(button_color);

        button_color = Color.argb(204, Color.red(button_color), Color.green(button_color), Color.blue(button_color));

        // The cast requires the layout to give the circle a GradientDrawable background; any other
        // background type throws ClassCastException.
        GradientDrawable circleDrawable = (GradientDrawable) circleLayout.getBackground();
        circleDrawable.setColor(button_color);
        circleLayout.setBackground(circleDrawable);
    }

    public static EventFragment newInstance(String eventId) {
        EventFragment fragment = new EventFragment();
        // A freshly constructed fragment has no arguments, so a new Bundle is created here.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        args.putString(EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    public static EventFragment newInstance(String eventId, String venueName) {
        EventFragment fragment = new EventFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        args.putString(EVENT_ID, eventId);
        // Supplying the venue name is what makes onResume fetch the other events at the same
        // venue.
        args.putString(EVENT_NAME, venueName);
        fragment.setArguments(args);
        return fragment;
    }

    private String[] formatDateTimes(Event event) {
        return formatDateTimes(event, false);
    }

    private String[] formatDateTimes(Event event, boolean forEventsList) {
        // 0: day of week - empty string if multi-day
        // 1: date or date range
        // 2: time range or all-day text - empty string if multi-day

        String[] ret = new String[3];

        // A missing end date counts as a single day, with no end time. For example, 5 March from
        // 14:00 to 16:30 on a 12-hour device gives ["Tuesday", "Mar 5", "02:00PM - 04:30PM"]. 5 to
        // 8 March gives ["", "MAR 5 - 8", ""], and 30 March to 2 April gives ["", "MAR 30 - APR
        // 2", ""].
        if (event.getEndDate() == null || DateUtils.isSameDay(event.getStartDate(), event.getEndDate())) {
            ret[0] = DateUtils.format(event.getStartDate(), "EEEE");
            ret[1] = DateUtils.format(event.getStartDate(), "MMM d");
            // Only the single-day date text depends on this flag. Every call in this class uses
            // the one-argument form, so here it is always false.
            if (forEventsList) {
                ret[1] = ret[1].toUpperCase();
            }

            if (event.isAllDay()) {
                ret[2] = getString(R.string.event_allday);
            } else {
                // The pattern follows the device's 24-hour setting, so a 14:00 start appears as
                // 14:00 or 02:00PM.
                String timePattern = DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "hh:mmaa";

                String time = DateUtils.format(event.getStartDate(), timePattern);

                if (event.getEndDate() != null) {
                    time += " - " + DateUtils.format(event.getEndDate(), timePattern);
                }
                ret[2] = time;
            }
        } else {
            ret[0] = "";

            if (DateUtils.isSameMonth(event.getStartDate(), event.getEndDate())) {
                ret[1] = DateUtils.format(event.getStartDate(), "MMM d").toUpperCase() + " - " + DateUtils.format(event.getEndDate(), "d").toUpperCase();
            } else {
                ret[1] = DateUtils.format(event.getStartDate(), "MMM d").toUpperCase() + " - " + DateUtils.format(event.getEndDate(), "MMM d").toUpperCase();
            }

            ret[2] = "";
        }

        return ret;
    }

    /**
     * This is a data-free marker. Posting it asks the main-thread handler to redraw from the
     * current fields.
     */
    private class UpdateViewEvent extends BaseEvent {
    }

    /**
     * Rows appear in a fixed order: an optional directions row, an optional website row, then one
     * row per nearby event. The view types are 0, 1 and 2 respectively.
     */
    class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.LinkViewHolder> {

        @Override
        public void onBindViewHolder(LinkViewHolder holder, int position) {

            int itemViewType = getItemViewType(position);
            if (itemViewType == 0) {

                if (getActivity() != null) {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_directions));
                }

                // The placemark name is optional, and without it the row shows only its icon and
                // title.
                if (!Strings.isNullOrEmpty(event.getPlacemarkName())) {
                    holder.detailsView.setVisibility(View.VISIBLE);
                    holder.detailsView.setText(event.getPlacemarkName());
                } else {
                    holder.detailsView.setVisibility(View.GONE);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Each tap fetches the placemark and converts it to a Link with 0.0 as its
                        // second argument before posting it. If the request fails, the tap is
                        // ignored.
                        WhitelabelPlacemarkRequest.WhitelabelPlacemarkRequestBuilder builder = new WhitelabelPlacemarkRequest.WhitelabelPlacemarkRequestBuilder();
                        builder.setAppKey(MeridianApplication.getAppEditorKey());
                        builder.setPlacemarkId(event.getPlacemarkId());
                        builder.setContext(getContext());
                        builder.setListener(new MeridianRequest.Listener<WhitelabelPlacemark>() {
                            @Override
                            public void onResponse(WhitelabelPlacemark placemark) {
                                Link link = Link.fromPlacemark(placemark, 0.0);
                                LinkOpenEvent.newInstance(link).post();
                            }
                        });
                        builder.setErrorListener(new MeridianRequest.ErrorListener() {
                            @Override
                            public void onError(Throwable e) {
                                // failures are ignored
                            }
                        });
                        builder.build().sendRequest();
                    }
                });
            } else if (itemViewType == 1) {
                holder.titleView.setText(getString(R.string.fe_visit_website));

                // In practice this text is always visible, because the row exists only when
                // hasWebsite found a valid URL.
                if (!Strings.isNullOrEmpty(event.getUrl())) {
                    holder.detailsView.setVisibility(View.VISIBLE);
                    holder.detailsView.setText(event.getUrl());
                } else {
                    holder.detailsView.setVisibility(View.GONE);
                }

                if (getActivity() != null) {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_link));
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkOpenEvent.newInstance(Link.newWebPage(event.getName(), event.getUrl(), Link.Mode.BROWSER)).post();
                    }
                });
            } else if (itemViewType == 2) {
                // Leading rows are subtracted to turn the adapter position into a nearbyEvents
                // index. For example, with both a map row and a website row, position 3 becomes
                // index 1.
                if (hasMap()) {
                    position -= 1;
                }
                if (hasWebsite()) {
                    position -= 1;
                }
                final Event nearbyEvent = nearbyEvents.get(position);
                // get the date/time that is meaningful
                String timeOrDate = formatDateTimes(nearbyEvent)[1];
                // Multi-day events leave slot 2 empty, so their detail line falls back to the
                // all-day text.
                String timeRange = formatDateTimes(nearbyEvent)[2];
                final String detailsText;
                if (!Strings.isNullOrEmpty(timeRange)) {
                    detailsText = timeRange;
                } else {
                    detailsText = getString(R.string.event_allday);
                }

                holder.titleView.setText(timeOrDate);
                holder.detailsView.setVisibility(View.VISIBLE);
                holder.detailsView.setText(detailsText);
                holder.iconView.setImageResource(R.drawable.ic_event);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkOpenEvent.newInstance(Link.newEvent(nearbyEvent.getId(), nearbyEvent.getName())).post();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // For example, a map row, a website row and three nearby events give 1 + 1 + 3 = 5
            // rows.
            int ret = 0;
            if (hasMap()) {
                ++ret;
            }
            if (hasWebsite()) {
                ++ret;
            }

            return nearbyEvents != null ? ret + nearbyEvents.size() : ret;
        }

        @Override
        public int getItemViewType(int position) {

            // Position 0 is the map row when one exists. The position is then shifted so that the
            // website check below sees the website row at 0.
            if (hasMap()) {
                if (position == 0) {
                    return 0;
                }
                position -= 1;
            }

            // For example, with no map row but a website row, position 0 gives type 1 and position
            // 1 gives type 2.
            if (hasWebsite()) {
                if (position == 0) {
                    return 1;
                }
            }

            return 2;
        }

        @Override
        public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_event_links_item, parent, false);
            return new LinkViewHolder(v);
        }

        /**
         * The directions row needs a placemark id, maps enabled in the shared settings, and at
         * least one map in the current app.
         */
        private boolean hasMap() {
            return (event != null && !Strings.isNullOrEmpty(event.getPlacemarkId()) && Meridian.getShared().showMaps() && MeridianApplication.getCurrentApp().getMaps() != null && !MeridianApplication.getCurrentApp().getMaps().isEmpty());
        }

        /**
         * The website row needs a URL that passes ValidationUtils.isValidUrl, not just a non-empty
         * one.
         */
        private boolean hasWebsite() {
            return event != null && ValidationUtils.isValidUrl(event.getUrl());
        }

        public class LinkViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            ImageView iconView;
            TextView titleView;
            TextView detailsView;

            LinkViewHolder(View itemView) {
                super(itemView);

                this.itemView = itemView;
                iconView = ((ImageView) itemView.findViewById(R.id.fe_link_icon));
                // The icon is tinted with the primary colour once when the holder is created, and
                // the tint carries over to every row that reuses this holder.
                ViewUtils.tintImageView(iconView, MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
                titleView = ((TextView) itemView.findViewById(R.id.fe_link_tv));
                detailsView = ((TextView) itemView.findViewById(R.id.fe_link_details_tv));
            }
        }
    }
}

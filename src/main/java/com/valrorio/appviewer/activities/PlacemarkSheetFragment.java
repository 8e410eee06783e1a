/*
 * Shows a bottom-sheet detail view for one placemark: a title, an optional image, an HTML
 * description, a disabled notice, a directions button, and a list of email, phone, website, link
 * and upcoming-event rows. onCreate reads the key and title from the arguments and requests the
 * placemark. The response stores it and calls refreshViews on the UI thread. refreshViews fills
 * the views and calls loadLinkedPages, which resolves "page/" links through a pages request and
 * then hands off to loadEvents; each stage rebuilds the adapter rows. In-flight requests are kept
 * in fields so onDetach can cancel them, and two static fields carry the pending call URI and the
 * details-visible flag.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.models.Event;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.EventsRequest;
import com.valrorio.appviewer.requests.PagesByIdRequest;
import com.valrorio.appviewer.requests.WhitelabelPlacemarkRequest;
import com.valrorio.appviewer.utils.HtmlHelper;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.glide.RoundedCornerTransformation;
import com.valrorio.appviewer.utils.views.BaseSectionAdapter;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;
import com.valrorio.meridian.views.MeridianLoader;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Holds the loaded placemark and its related pages and events, and forwards user actions as posted
 * LinkOpenEvent and BottomSheetEvent events.
 */
public class PlacemarkSheetFragment extends BaseFragment {
    /**
     * Argument bundle keys written by newInstance and read back in onCreate.
     */
    private static final String PLACEMARK_KEY = "PlacemarkSheetFragment.PLACEMARK_KEY";
    private static final String PLACEMARK_TITLE = "PlacemarkSheetFragment.PLACEMARK_TITLE";
    /**
     * Request code sent along with the CALL_PHONE permission prompt.
     */
    private static final int REQUEST_CALL_PHONE = 202;

    /**
     * Static so the static nested SectionAdapter can set it before asking for permission.
     * onRequestPermissionsResult reads it back after a grant. It holds "tel:" plus the trimmed
     * number.
     */
    private static String pendingCallUri;

    /**
     * Starts as the argument title and is replaced by the placemark name once the placemark loads.
     */
    private String placemarkTitle;
    private EditorKey placemarkKey;
    /**
     * Null until the placemark response arrives; while it is null, refreshViews shows the spinning
     * loader and an empty list.
     */
    private WhitelabelPlacemark placemark;

    private TextView titleView;
    private TextView disabledView;
    private MeridianLoader loader;
    private ViewGroup imageFrame;
    private ViewGroup imageContainer;
    private ImageView imageView;
    private ViewGroup fullscreenContainer;
    private ImageView fullscreenImageView;
    private WebView descriptionView;
    private AppCompatButton directionsButton;

    private SectionAdapter sectionAdapter;

    /**
     * Page ids taken from the placemark's "page/" links. It is emptied after the pages response or
     * error, and loadEvents only sends while it is empty.
     */
    private List<String> pageIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Null until an events response arrives; the response itself may also be null.
     */
    private List<Event> events;

    /**
     * Each request field is non-null only while its request is outstanding, so onDetach can cancel
     * it.
     */
    private WhitelabelPlacemarkRequest placemarkRequest;
    private PagesByIdRequest pagesRequest;
    private EventsRequest eventsRequest;
    /**
     * Shared by every instance and set only when the placemark has no links; otherwise it keeps
     * its last value, false at first. It is posted as the details-visible state when there are no
     * event rows to show.
     */
    private static boolean hasVisibleContent;

    /**
     * Last stage of the load chain. It is reached after page resolution clears pageIds, or
     * directly when there are no page links.
     */
    private void loadEvents() {
        if (pageIds.isEmpty()) {
            EventsRequest.EventsRequestBuilder eventsBuilder = new EventsRequest.EventsRequestBuilder();
            eventsBuilder.setAppKey(MeridianApplication.getCurrentEditorKey());
            // Events are filtered to this placemark's id and requested under the current app key.
            eventsBuilder.setPlacemarkId(placemark.getKey().getId());
            eventsBuilder.setContext(getContext());
            eventsBuilder.setListener(new MeridianRequest.Listener<List<Event>>() {
                @Override
                public void onResponse(@Nullable List<Event> response) {
                    events = response;
                    // An empty list means no event rows, so the sheet's details visibility falls
                    // back to whether the image or description is showing.
                    if (response != null && response.size() == 0){
                        BottomSheetEvent.detailsVisible(hasVisibleContent).post();

                    }
                    // The adapter is null when the view was created without an activity, so every
                    // use is guarded.
                    if (sectionAdapter != null) {
                        sectionAdapter.updateSections(placemark, events);
                        sectionAdapter.notifyDataSetChanged();
                    }
                    // Cleared so onDetach does not cancel a request that has already finished.
                    eventsRequest = null;
                }
            });
            eventsBuilder.setErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(@NonNull Throwable error) {
                    logger.warn("Error requesting events", error);
                    // events keeps its previous value here, and the adapter just redraws the rows
                    // it already has.
                    if (sectionAdapter != null) {
                        sectionAdapter.notifyDataSetChanged();
                    }
                }
            });
            eventsRequest = eventsBuilder.build();
            eventsRequest.sendRequest();
        }
    }

    /**
     * Collects page ids from the links, fetches those pages in one request, fills the matching
     * Link objects in place, then loads events.
     */
    private void loadLinkedPages() {
        if (!placemark.getLinks().isEmpty()) {
            for (Link link : placemark.getLinks()) {
                // For example, a link URL "page/abc" adds "abc".
                if (isPageLink(link)) {
                    pageIds.add(getPageId(link));
                }
            }
            // Links exist but none point to a page, so there is nothing to resolve.
            if (pageIds.isEmpty()) {
                loadEvents();
                return;
            }

            PagesByIdRequest.PagesByIdRequestBuilder pagesBuilder = new PagesByIdRequest.PagesByIdRequestBuilder();
            pagesBuilder.setAppKey(MeridianApplication.getCurrentEditorKey());
            pagesBuilder.setPageIds(pageIds.toArray(new String[0]));
            pagesBuilder.setContext(getContext());
            pagesBuilder.setListener(new MeridianRequest.Listener<List<Page>>() {
                @Override
                public void onResponse(@NonNull List<Page> response) {
                    // Each page link is matched to the returned page with the same id. Its id,
                    // type, kind PAGE and mode are copied over, and its name is copied only when
                    // the link has neither a name nor a title. Because the Link objects are
                    // changed in place, the adapter sees them on its next rebuild.
                    for (Link link : placemark.getLinks()) {
                        if (isPageLink(link)) {
                            String id = getPageId(link);
                            for (Page page : response) {
                                if (page.getId().equals(id)) {
                                    link.setId(page.getId());
                                    if (Strings.isNullOrEmpty(link.getName())
                                            && Strings.isNullOrEmpty(link.getTitle())) {
                                        link.setName(page.getName());
                                    }
                                    link.setPageType(page.getType());
                                    link.setKind(Link.Kind.PAGE);
                                    link.setMode(page.getMode());
                                    break;
                                }
                            }
                        }
                    }
                    // Clearing the ids is what lets loadEvents pass its empty-list check.
                    pageIds.clear();
                    loadEvents();

                    pagesRequest = null;
                }
            });
            pagesBuilder.setErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(@NonNull Throwable error) {
                    logger.warn("Error getting the placemarks", error);
                    // On failure the links stay unresolved, but events are still loaded.
                    pageIds.clear();
                    loadEvents();
                }
            });
            pagesRequest = pagesBuilder.build();
            pagesRequest.sendRequest();
        } else {

            // refreshViews has already set the image and description visibility for this
            // placemark, so this records whether the sheet shows anything besides the list.
            hasVisibleContent = imageFrame.getVisibility() != View.GONE || descriptionView.getVisibility() != View.GONE ? true : false;
            loadEvents();
        }
    }

    /**
     * Called from onCreateView, when the placemark may still be null, and again from the placemark
     * response. Each call with a placemark restarts the page and event loading.
     */
    private void refreshViews() {
        // The response can arrive after the fragment has been removed, and the views below would
        // then not belong to a live screen.
        if (!isAdded()) {
            return;
        }
        FragmentActivity activity = getActivity();

        // These resets run first so a view reused by a later call does not keep the disabled state
        // from an earlier placemark.
        titleView.setText(placemarkTitle);
        disabledView.setVisibility(View.GONE);
        directionsButton.setVisibility(View.VISIBLE);
        loader.setTintColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());

        // Still loading: the loader spins, the image is hidden and the adapter is emptied.
        if (placemark == null) {
            loader.setVisibility(View.VISIBLE);
            loader.runAnimation(true);
            imageFrame.setVisibility(View.GONE);
            if (sectionAdapter != null) {
                sectionAdapter.updateSections(null, null);
                sectionAdapter.notifyDataSetChanged();
            }
        } else {
            // A disabled placemark shows the notice and hides the directions button.
            if (placemark.isDisabled()) {
                disabledView.setVisibility(View.VISIBLE);
                directionsButton.setVisibility(View.GONE);
            }

            if (sectionAdapter != null) {
                sectionAdapter.updateSections(placemark, events);
                sectionAdapter.notifyDataSetChanged();
            }

            // The loader is stopped only if it is showing, so later refreshes skip the call.
            if (loader.getVisibility() == View.VISIBLE) {
                loader.setVisibility(View.GONE);
                loader.runAnimation(false);
            }

            if (Strings.isNullOrEmpty(placemark.getImageURL())) {
                imageFrame.setVisibility(View.GONE);
            } else {
                imageFrame.setVisibility(View.VISIBLE);
                // The literal is compared first, so a null layout takes the else branch.
                // "full_page" puts a rounded-corner image in the framed container; any other value
                // uses the fullscreen container.
                if ("full_page".equals(placemark.getImageLayout())) {
                    fullscreenContainer.setVisibility(View.GONE);
                    imageContainer.setVisibility(View.VISIBLE);
                    com.bumptech.glide.RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(activity).load(placemark.getImageURL());

                    // The corner radius comes from a dimension resource and is applied through
                    // Glide's shared bitmap pool.
                    requestBuilder = requestBuilder.transform(new RoundedCornerTransformation(
                            com.bumptech.glide.Glide.get(activity).getBitmapPool(),
                            getResources().getDimensionPixelSize(R.dimen.corner_radius)));

                    requestBuilder.into(imageView);

                } else {
                    fullscreenContainer.setVisibility(View.VISIBLE);
                    imageContainer.setVisibility(View.GONE);
                    com.bumptech.glide.Glide.with(activity).load(placemark.getImageURL())
                            .into(fullscreenImageView);
                }
            }

            if (!Strings.isNullOrEmpty(placemark.getDescription())) {
                // The description is wrapped in an HTML template and loaded with the asset folder
                // as base URL, so relative references in the template resolve to the app's assets.
                descriptionView.loadDataWithBaseURL("file:///android_asset/",
                        HtmlHelper.loadTemplate(descriptionView.getContext(), placemark.getDescription()),
                        "text/html; charset=utf-8", "utf-8", null);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            // Runs only once a placemark exists, because loadLinkedPages and loadEvents read its
            // links and key.
            loadLinkedPages();
        }
    }

    /* Lifecycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The request starts before any view exists. Its response may arrive before or after
        // onCreateView, which is why onCreateView also calls refreshViews.
        if (getArguments() != null) {
            placemarkKey = (EditorKey) getArguments().getSerializable(PLACEMARK_KEY);
            placemarkTitle = getArguments().getString(PLACEMARK_TITLE);
            if (placemarkKey != null) {
                WhitelabelPlacemarkRequest.WhitelabelPlacemarkRequestBuilder placemarkBuilder = new WhitelabelPlacemarkRequest.WhitelabelPlacemarkRequestBuilder();
                // The app key is the grandparent of the placemark key, and the placemark is
                // identified by the key's own id.
                placemarkBuilder.setAppKey(placemarkKey.getParent().getParent());
                placemarkBuilder.setPlacemarkId(placemarkKey.getId());
                placemarkBuilder.setContext(getContext());
                placemarkBuilder.setListener(new MeridianRequest.Listener<WhitelabelPlacemark>() {
                    @Override
                    public void onResponse(@Nullable WhitelabelPlacemark response) {
                        // The loaded name replaces the title that was passed in.
                        placemark = response;
                        placemarkTitle = placemark.getName();
                        placemarkRequest = null;

                        // null check to prevent a crash when the fragment is no longer attached
                        if (isAdded() && getView() != null && getActivity() != null) {
                            // The result is moved to the UI thread because refreshViews changes
                            // views.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshViews();
                                }
                            });
                        }

                    }
                });
                placemarkBuilder.setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(@NonNull Throwable error) {
                        logger.error("Error getting the placemark", error);
                        // null check to prevent a crash when the fragment is no longer attached
                        if (isAdded() && getView() != null && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On error only the loader is stopped; the placemark stays
                                    // null and the list stays empty.
                                    loader.setVisibility(View.GONE);
                                    loader.runAnimation(false);
                                }
                            });
                        }
                    }
                });
                placemarkRequest = placemarkBuilder.build();
                placemarkRequest.sendRequest();
            }
        }
        // super.onCreate runs after the request has been started.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout views are looked up once here and held in fields for refreshViews.
        View view = inflater.inflate(R.layout.fragment_placemark_sheet, container, false);
        titleView = view.findViewById(R.id.fps_title);
        disabledView = view.findViewById(R.id.fps_disabled);
        loader = view.findViewById(R.id.fps_loader);

        // The loader starts stopped; refreshViews starts it while the placemark is still null.
        loader.runAnimation(false);

        imageFrame = view.findViewById(R.id.fps_image_frame_container);
        imageContainer = view.findViewById(R.id.fps_image_container);
        imageView = view.findViewById(R.id.fps_image);
        fullscreenContainer = view.findViewById(R.id.fps_image_fullscreen_container);
        fullscreenImageView = view.findViewById(R.id.fps_fullscreen_image);

        RecyclerView listView = view.findViewById(R.id.fps_links);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        // Without an activity no adapter is made, and every later adapter call checks for null.
        if (getActivity() != null) {
            sectionAdapter = new SectionAdapter(getActivity());
            listView.setAdapter(sectionAdapter);
        }

        descriptionView = view.findViewById(R.id.fps_description);

        directionsButton = view.findViewById(R.id.fps_directions_button);
        // The button's background and its icon are both tinted: the background with the theme's
        // primary color, the icon white.
        ViewUtils.setBackgroundTint(directionsButton, MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
        Context ctx = getContext();
        if (ctx != null) {
            Drawable icon = ContextCompat.getDrawable(ctx, R.drawable.ic_directions);
            if (icon != null) {
                // Drawables loaded from a resource share state, so mutate keeps the white filter
                // from tinting other uses of the same icon.
                icon.mutate();
                // From Android Q the BlendModeColorFilter is used; older versions use the
                // PorterDuff overload. Both use SRC_IN.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    icon.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(ctx, R.color.white), BlendMode.SRC_IN));
                } else {
                    icon.setColorFilter(ContextCompat.getColor(ctx, R.color.white), PorterDuff.Mode.SRC_IN);
                }

                // Converts 30dp to pixels; at a density of 2.0 that is 60px.
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

                // Shifts the icon right by the padding while keeping its intrinsic width and
                // height.
                icon.setBounds(pad, 0, icon.getIntrinsicWidth() + pad, icon.getIntrinsicHeight());

                // setCompoundDrawables uses the bounds set above, unlike the intrinsic-bounds
                // variant.
                directionsButton.setCompoundDrawables(icon, null, null, null);
            }
            directionsButton.setTextColor(ContextCompat.getColor(ctx, R.color.white));
        }

        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes out the sheet's directions state, then asks for directions to this
                // placemark using its id and its parent key. placemarkKey must be non-null here.
                BottomSheetEvent.directionsRequested().post();
                LinkOpenEvent.newInstance(
                        Link.newDirectionsLink(
                                placemarkTitle,
                                placemarkKey.getId(),
                                placemarkKey.getParent())).post();
            }
        });
        // Shows whatever has loaded so far; if the placemark is already in, this also starts the
        // link and event loading.
        refreshViews();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // loader is assigned in onCreateView, so this relies on a view having been created.
        loader.dispose();
        MeridianApplication.runApplicationHooks(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling here stops callbacks from reaching the fragment after it leaves its activity.
        if (placemarkRequest != null) {
            placemarkRequest.cancel();
            placemarkRequest = null;
        }
        if (pagesRequest != null) {
            pagesRequest.cancel();
            pagesRequest = null;
        }
        if (eventsRequest != null) {
            eventsRequest.cancel();
            eventsRequest = null;
        }
    }

    /* Permissions */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. On a grant, the number stored before the prompt
        // is dialed.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            dialPhone(pendingCallUri, getActivity(),
                    getString(R.string.wl_error_generic), getString(R.string.wl_ok));
        }
    }

    /* Helpers */

    private static void dialPhone(String uri, Activity activity, String error, String ok) {
        // Permission is checked again, so with no activity or no permission nothing happens. An
        // empty URI shows an error dialog with an empty title; otherwise ACTION_CALL starts the
        // call directly, without a dialer screen.
        if (activity != null
                && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            if (Strings.isNullOrEmpty(uri)) {
                DialogUtils.createAlertDialog(activity, "", error, ok,
                        new DialogUtils.DialogClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).show();
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));
                activity.startActivity(intent);
            }
        }
    }

    /**
     * A new fragment has no arguments yet, so a fresh Bundle is made. The String title is stored
     * with putSerializable and read back in onCreate with getString.
     */
    public static PlacemarkSheetFragment newInstance(String name, EditorKey key) {
        PlacemarkSheetFragment fragment = new PlacemarkSheetFragment();
        Bundle arguments = fragment.getArguments();
        if (arguments == null) arguments = new Bundle();
        arguments.putSerializable(PLACEMARK_TITLE, name);
        arguments.putSerializable(PLACEMARK_KEY, key);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only URLs that begin with "page/" count as page links.
     */
    private boolean isPageLink(Link link) {
        return !Strings.isNullOrEmpty(link.getUrl()) && link.getUrl().startsWith("page/");
    }

    /**
     * The id must split on "_" into exactly two parts. For example, "12_34" gives a placemark key
     * with id "12_34", first part "12" and the map key's id; "12" or "1_2_3" gives null, as does a
     * null or empty id.
     */
    static EditorKey buildPlacemarkKey(EditorKey mapKey, String id) {
        if (Strings.isNullOrEmpty(id)) return null;
        String[] idParts = id.split("_");
        if (idParts.length != 2) return null;
        return EditorKey.forPlacemark(
                id,
                idParts[0],
                mapKey.getId());
    }

    /**
     * Takes the text after the first "page/", so "page/abc" gives "abc". It is only called on URLs
     * that pass isPageLink.
     */
    private String getPageId(Link link) {
        return link.getUrl().substring(link.getUrl().indexOf("page/") + 5);
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return null;
    }

    /**
     * Builds the sheet's rows from the placemark and its events, and sorts them by their position
     * number.
     */
    private static class SectionAdapter extends BaseSectionAdapter<Section> {
        private final Resources resources;
        private final Activity activity;

        SectionAdapter(Activity activity) {
            super(Section.class, R.layout.fragment_placemark_sheet_item);
            resources = activity.getResources();
            this.activity = activity;
        }

        /**
         * Rows are cleared and rebuilt in a fixed order: email, phone, website, each link, then
         * upcoming events. position increases by one per row, so compare keeps that order.
         */
        void updateSections(WhitelabelPlacemark placemark, List<Event> events) {
            clear();

            int position = 0;
            // Email and website rows need a value that passes validation; a phone row only needs a
            // non-empty string.
            if (placemark != null && ValidationUtils.isValidEmail(placemark.getEmail())) {
                Section section = new Section(position++, Section.Type.TYPE_EMAIL,
                        resources.getString(R.string.fpd_send_email),
                        placemark.getEmail(),
                        null, R.drawable.ic_mail
                );
                add(section);
            }

            if (placemark != null && !Strings.isNullOrEmpty(placemark.getPhone())) {
                Section section = new Section(position++, Section.Type.TYPE_PHONE,
                        resources.getString(R.string.fpd_call),
                        placemark.getPhone(),
                        null, R.drawable.ic_phone);
                add(section);
            }

            if (placemark != null && ValidationUtils.isValidUrl(placemark.getUrl())) {
                Section section = new Section(position++, Section.Type.TYPE_WEBSITE,
                        resources.getString(R.string.fplk_visit_website),
                        placemark.getUrl(),
                        null, R.drawable.ic_link);
                add(section);
            }

            if (placemark != null && placemark.getLinks() != null) {
                for (Link link : placemark.getLinks()) {
                    // The link's name is used if set, otherwise its title.
                    String title = !Strings.isNullOrEmpty(link.getName())
                            ? link.getName() : link.getTitle();
                    int iconRes = R.drawable.ic_link;
                    String url = link.getUrl();
                    // A value that is not a full URL, such as "page/abc", gets no detail text.
                    // Such a link shows the page icon if page resolution marked it as kind PAGE.
                    if (!URLUtil.isValidUrl(link.getUrl())) {
                        url = null;
                        if (link.getKind() == Link.Kind.PAGE) {
                            iconRes = R.drawable.ic_page;
                        }
                    }
                    Section section = new Section(position++, Section.Type.TYPE_LINK,
                            title, url, link, iconRes);
                    add(section);
                }
            }

            // Only upcoming events become rows. If the list is non-empty but none are upcoming,
            // visibility falls back to the shared flag, as with an empty list.
            int eventCount = 0;
            if (placemark != null && events != null && events.size() > 0) {
                for (Event event : events) {
                    if (isUpcoming(event)) {
                        Section section = new Section(position++, Section.Type.TYPE_EVENT,
                                event, event.getName(), null, R.drawable.ic_event);
                        add(section);
                        eventCount++;
                    }
                }

                if(eventCount == 0)
                    BottomSheetEvent.detailsVisible(hasVisibleContent).post();
            }
        }

        /**
         * Uses the end date, or the start date if there is no end. An event counts if that date is
         * today or later, so one that ended earlier today still counts. With no dates it does not
         * count.
         */
        private boolean isUpcoming(Event event) {
            Date date = event.getEndDate();
            if (date == null) {
                date = event.getStartDate();
            }
            return date != null && (DateUtils.isToday(date.getTime()) ||
                    date.getTime() > new Date().getTime());
        }

        @Override
        public int compare(Section t0, Section t1) {
            // Rows sort by the position given in updateSections.
            return Integer.compare(t0.position, t1.position);
        }

        @Override
        protected void bind(View v, Section section) {
            TextView nameView = v.findViewById(R.id.fps_section_name);
            TextView detailsView = v.findViewById(R.id.fps_section_details);
            ImageView uploadIcon = v.findViewById(R.id.fps_upload_icon);
            // Only event rows show it; a recycled row must not keep it.
            uploadIcon.setVisibility(View.GONE);

            // Detail text is chosen in this order: the stored detail, then the event's display
            // date, then empty.
            nameView.setText(section.title);
            if (!Strings.isNullOrEmpty(section.detail)) {
                detailsView.setText(section.detail);
            } else if (section.event != null) {
                detailsView.setText(section.event.getDisplayDate(activity, true));
            } else {
                detailsView.setText("");
            }

            if(detailsView != null && detailsView.getText() != null){
                BottomSheetEvent.detailsVisible(true).post();
            }else{
                BottomSheetEvent.detailsVisible(hasVisibleContent).post();
            }


            ImageView iconView = v.findViewById(R.id.fps_section_icon);
            iconView.setImageResource(section.iconRes);

            ViewUtils.tintImageView(iconView, MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());

            // The click action depends on the row type.
            switch (section.type) {
                case TYPE_LINK:
                    // A link with a full URL is turned into a browser web page before it opens.
                    // This changes the Link object the placemark holds.
                    if (URLUtil.isValidUrl(section.link.getUrl())) {
                        section.link.setKind(Link.Kind.PAGE);
                        section.link.setPageType(Page.Type.WEBPAGE);
                        section.link.setMode(Link.Mode.BROWSER);
                    }
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinkOpenEvent.newInstance(section.link).post();
                        }
                    });
                    break;
                case TYPE_PHONE:
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On tablets the number is only shown in a dialog; on phones a call is
                            // placed.
                            if (SectionAdapter.this.resources.getBoolean(R.bool.isTablet)) {
                                DialogUtils.createAlertDialog(v.getContext(),
                                        SectionAdapter.this.resources.getString(R.string.fpd_call),
                                        section.detail.trim(),
                                        SectionAdapter.this.resources.getString(R.string.fpd_close),
                                        new DialogUtils.DialogClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                ).show();
                            } else {
                                // The URI is stored before the permission check so
                                // onRequestPermissionsResult can dial it after a grant.
                                pendingCallUri = "tel:" + section.detail.trim();
                                if (ContextCompat.checkSelfPermission(SectionAdapter.this.activity,
                                        Manifest.permission.CALL_PHONE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(SectionAdapter.this.activity,
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            REQUEST_CALL_PHONE);
                                } else {
                                    dialPhone(pendingCallUri, SectionAdapter.this.activity,
                                            SectionAdapter.this.resources.getString(R.string.wl_error_generic),
                                            SectionAdapter.this.resources.getString(R.string.wl_ok));
                                }
                            }

                        }
                    });
                    break;
                case TYPE_EMAIL:
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The SENDTO "mailto:" intent acts as the selector, so only email apps
                            // are offered, while the SEND intent carries the recipient, subject
                            // and body.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ section.detail });
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                            shareIntent.setSelector(emailIntent);

                            v.getContext().startActivity(Intent.createChooser(
                                    shareIntent,
                                    SectionAdapter.this.resources.getString(R.string.fplk_send_email)));
                        }
                    });

                    break;
                case TYPE_WEBSITE:
                    // The website opens as a new web page link in browser mode, titled with the
                    // row's title.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinkOpenEvent.newInstance(Link.newWebPage(
                                    section.title,
                                    section.detail,
                                    Link.Mode.BROWSER)).post();
                        }
                    });
                    break;
                case TYPE_EVENT:
                    // Without an event there is nothing to add to the calendar or open, so no
                    // listeners are attached.
                    if(section.event == null)
                        return;

                    uploadIcon.setVisibility(View.VISIBLE);
                    ViewUtils.tintImageView(uploadIcon, MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());

                    uploadIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the calendar's insert screen. The all-day flag is always sent;
                            // start and end times are sent only when the dates exist.
                            Intent intent = new Intent(Intent.ACTION_INSERT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, section.event.isAllDay());

                            if(section.event.getStartDate() != null)
                                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, section.event.getStartDate().getTime());
                            if(section.event.getEndDate() != null)
                                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, section.event.getEndDate().getTime());

                            intent.putExtra(CalendarContract.Events.TITLE, section.title);
                            String scheme = resources.getString(R.string.url_scheme);
                            intent.putExtra("customAppUri", scheme + "://events/" + section.link.getId());
                            intent.putExtra("customAppPackage", activity.getPackageName());
                            intent.putExtra("customAppUri", scheme + "://events/" + section.link.getId());

                            // If no app accepts the insert intent, an error dialog is shown
                            // instead.
                            try {
                                v.getContext().startActivity(intent);
                            } catch(Exception ex) {
                                DialogUtils.createAlertDialog(activity, "",
                                        v.getContext().getString(R.string.wl_error_loading_calendar),
                                        v.getContext().getString(R.string.wl_ok),
                                        new DialogUtils.DialogClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                ).show();
                            }
                        }
                    });

                    // Tapping the row itself opens the event link.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinkOpenEvent.newInstance(section.link).post();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One immutable list row; event is set only by the event constructor.
     */
    private static class Section {
        private final int position;
        private enum Type {
            TYPE_LINK,
            TYPE_PHONE,
            TYPE_EMAIL,
            TYPE_WEBSITE,
            TYPE_EVENT
        }
        private final Type type;
        private final String title;
        private final String detail;
        private final Link link;
        private final int iconRes;
        private final Event event;

        /**
         * For contact, website and link rows; event is left null.
         */
        Section(int position, Type type, String title, String detail, Link link, int iconRes) {
            this.position = position;
            this.type = type;
            this.title = title;
            this.detail = detail;
            this.link = link;
            this.iconRes = iconRes;
            this.event = null;
        }

        /**
         * For event rows. The link is made from the event's id and name so a tap can open it as a
         * link. event must be non-null here.
         */
        Section(int position, Type type, Event event, String title, String detail, int iconRes) {
            this.position = position;
            this.type = type;
            this.title = title;
            this.detail = detail;
            this.link = Link.newEvent(event.getId(), event.getName());
            this.iconRes = iconRes;
            this.event = event;
        }
    }
}

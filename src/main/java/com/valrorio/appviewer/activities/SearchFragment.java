/*
 * Runs the search screen. A SearchQueryEvent cancels running requests. A non-empty query then
 * collects cached placemark-type matches and runs either a position-based local search chained to
 * a site search, or one site-wide search. Results arrive as a SearchResultsEvent, which the
 * main-thread handler stores as the links the adapter shows. With no results, the adapter shows up
 * to two rows of facility shortcuts and the recently opened links. onResume rebuilds the facility
 * set and row count. The location manager runs between onStart and onStop and supplies the
 * position that picks the search path.
 */
package com.valrorio.appviewer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.SearchQueryEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.ContentSearchRequest;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.collections.LinkListFactory;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.internal.util.UnitLocale;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.util.Strings;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends EventBusFragment
        implements MeridianLocationManager.LocationUpdateListener {

    /**
     * Trimmed text of the latest query, read by the search callbacks and by click analytics; it is
     * null before the first search event.
     */
    String searchQuery;

    private ProgressBar progressBar;
    private TextView noResultsText;
    private RecyclerView resultsList;
    private SearchAdapter adapter = new SearchAdapter();

    /**
     * Links of the latest search; when null or empty the adapter switches to facility rows and
     * recents.
     */
    private List<Link> links;
    /**
     * Recently opened links, reloaded from preferences on each resume.
     */
    private ArrayList<Link> recentLinks;

    /**
     * Last known user position; it is used only while younger than 60000 ms, one minute.
     */
    private MeridianLocation userLocation;

    /**
     * Counts taps on the no-results text; the fifth tap unlocks debug mode.
     */
    private int titleTapCount = 0;

    /**
     * Facility shortcuts keyed "type,typeName", with the enum type name lower-cased, ordered by
     * FacilityComparator so priority types come first.
     */
    private TreeMap<String, Facility> facilities;

    /**
     * Number of facility icon rows, 0, 1 or 2, at the top of the idle list.
     */
    private int sectionCount;

    private MeridianLocationManager locationManager;
    /**
     * Map to search when the screen was opened for one map; null means the user's position
     * decides.
     */
    private EditorKey searchKey;
    private LocalSearch localSearch; // Position specific search

    /**
     * Package-private so LocalSearchCallback can store it here, where it can be cancelled.
     */
    ContentSearchRequest localSearchRequest; // Site search run after the local search
    private ContentSearchRequest serverSearchRequest; // Global site search;

    private void unlockDebugMode() {

        // Acts only at exactly five taps and then resets the count, so a further five taps are
        // needed again.
        if ((titleTapCount == 5) && (getActivity() != null) && (getContext() != null)) {

            Toast.makeText(getActivity().getApplicationContext(), "Debug mode unlocked", Toast.LENGTH_LONG).show();
            WhitelabelPrefsManager.getSharedInstance().setDebugModeUnlocked(true);
            startActivity(new Intent(getContext(), SettingsActivity.class));
            titleTapCount = 0;
        }
    }

    @Override
    protected void logScreenExit() {
        super.logScreenExit();
        // Any running local search and both site requests are cancelled when the screen is left.
        if (localSearch != null) localSearch.cancel();
        if (localSearchRequest != null) localSearchRequest.cancel();
        if (serverSearchRequest != null) serverSearchRequest.cancel();
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads the two values newInstance writes; a search key is built only when a map id is
            // present.
            EditorKey parentKey = (EditorKey)getArguments().getSerializable("meridian.SearchFragment.AppKey");
            String mapKeyId = (String)getArguments().getSerializable("meridian.SearchFragment.MapKey");
            if (!Strings.isNullOrEmpty(mapKeyId))
                searchKey = new EditorKey(mapKeyId, parentKey);
            else
                searchKey = null;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The manager needs a context and reports back through this fragment's
        // LocationUpdateListener methods.
        if (getContext() != null)
            locationManager = new MeridianLocationManager(getContext(), MeridianApplication.getCurrentEditorKey(), this);

        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MeridianApplication.runApplicationHooks(getActivity());
    }

    @Override
    public void onLocationError(Throwable error) { }
    @Override
    public void onEnableBluetoothRequest() { }
    @Override
    public void onEnableWiFiRequest() { }
    @Override
    public void onEnableGPSRequest() { }
    @Override
    public void onLocationUpdate(MeridianLocation location) {

        // Null updates are ignored so the last good position is kept.
        if (location == null) return;
        this.userLocation = location;
    }

    /**
     * Runs on the main thread because it changes views, while results are posted from request
     * callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshUIEvent(SearchResultsEvent event) {

        progressBar.setVisibility(View.GONE);

        links = event.links;

        // A missing or empty list is replaced by a new empty one. The adapter then shows
        // facilities and recents: with an empty query the list stays visible, and with a query the
        // no-results message naming it is shown instead.
        if ((links == null) || (links.isEmpty())) {

            links = LinkListFactory.newArrayList();
            if (Strings.isNullOrEmpty(event.query)) {
                resultsList.setVisibility(View.VISIBLE);
                noResultsText.setVisibility(View.GONE);
            } else {
                resultsList.setVisibility(View.GONE);
                noResultsText.setText(getString(R.string.search_locations_no_results_admin, event.query));
                noResultsText.setVisibility(View.VISIBLE);
            }
        } else {
            resultsList.setVisibility(View.VISIBLE);
            noResultsText.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {

        super.onResume();

        logEvent(getString(R.string.mr_search));
        MeridianAnalytics.logScreenEvent("search");

        // Rebuilt on every resume so the current app facility list is used.
        facilities = new TreeMap<>(new FacilityComparator());

        if (Sku.getShared().showTags()) {
            Facility c = new Facility();
            c.setType(Facility.Type.ASSET);
            c.setTypeName(getString(R.string.tags));
            c.setColor(ContextCompat.getColor(getActivity(), R.color.appviewer_text_grey_dark));
            // Uses the same "type,typeName" key form as the other entries so the comparator can
            // sort it; tapping it opens the beacon tag list.
            facilities.put(Facility.Type.ASSET.name().toLowerCase() + "," + getString(R.string.tags), c);
        }

        List<Facility> fss = MeridianApplication.getCurrentApp().getFacilities();

        boolean addRestroom = false; // replace all variations with a generic "restroom" icon

        // Show all site facilities
        if ((fss != null) && (!fss.isEmpty())) {

            for (Facility fs : fss) {

                // Every type whose name contains "restroom" collapses into one RESTROOM_ADA entry
                // named "grouped.restroom". It takes the label and color of the first such
                // facility, and later restroom facilities are skipped.
                if (fs.getType().name().toLowerCase().contains("restroom")) { // add only the first

                    if (!addRestroom) {

                        Facility f = new Facility();
                        f.setType(Facility.Type.RESTROOM_ADA);
                        f.setTypeName(fs.getName());
                        f.setColor(fs.getColor());
                        f.setName("grouped.restroom");
                        facilities.put(Facility.Type.RESTROOM_ADA.name().toLowerCase() + "," + f.getTypeName(), f);

                        addRestroom = true;
                    }

                } else {

                    // Facilities with equal type and type name share a key, so a later one
                    // replaces the earlier.
                    facilities.put(fs.getType().name().toLowerCase() + "," + fs.getTypeName(), fs);
                }
            }
        }

        // one row of facility icons, a second one when there are more than four
        sectionCount = 0;

        // Each row holds four icons: e.g. 3 facilities give 1 row and 6 give 2. The count stops at
        // two, so only the first eight facilities appear.
        if (facilities.size() > 0) {

            sectionCount++;
            if (facilities.size() > 4) sectionCount++;
        }

        // A cached position under one minute old is taken at once, so a search right after
        // resuming can already use it.
        if ((locationManager != null && locationManager.getLastLocation() != null) && (locationManager.getLastLocation().getAgeMillis() < 60000))
            this.userLocation = locationManager.getLastLocation();

        // Recents are reloaded here, so links opened from other screens show up on return.
        recentLinks = WhitelabelPrefsManager.getSharedInstance().getSearchRecents();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {

        super.onStart();
        // Listening runs only between onStart and onStop.
        if (this.locationManager != null) this.locationManager.startListeningForLocation();
    }

    @Override
    public void onStop() {

        super.onStop();
        if (this.locationManager != null) this.locationManager.stopListeningForLocation();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(final View rootView, Bundle saved) {

        super.onViewCreated(rootView, saved);
        progressBar = rootView.findViewById(R.id.fs_progress);
        noResultsText = rootView.findViewById(R.id.fs_no_results_text);
        resultsList = rootView.findViewById(R.id.fs_list);
        resultsList.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        resultsList.setAdapter(adapter);
        // Touching the list hides the keyboard; returning false lets the list still scroll and
        // handle taps.
        resultsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputManager = (InputMethodManager)rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(resultsList.getWindowToken(), 0);
                return false;
            }
        });

        // Taps on the no-results text count toward unlocking debug mode.
        noResultsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleTapCount++;
                unlockDebugMode();
            }
        });
    }

    /**
     * Uses EventBus's default thread mode, so it runs on the thread that posted the query.
     */
    @Subscribe
    public void onSearchEvent(SearchQueryEvent event) {

        // Trimmed first, so a query of only spaces counts as empty.
        searchQuery = event.getQuery().trim();

        // Earlier searches are cancelled before starting, so only the new query's requests
        // continue.
        if (localSearch != null) localSearch.cancel();
        if (localSearchRequest != null) localSearchRequest.cancel();
        if (serverSearchRequest != null) serverSearchRequest.cancel();

        // An empty query posts null results, returning the list to facilities and recents.
        if (Strings.isNullOrEmpty(searchQuery)) {
            SearchResultsEvent.create(null, searchQuery).post();
            return;
        }

        // Shared list in arrival order: cached matches first, then local results, then site
        // results.
        final List<Link> results = new ArrayList<>();

        // Cached matches need at least three characters and either the fixed map or a user
        // position on a map under one minute old. For example, "re" skips this step while "res"
        // runs it.
        if (searchQuery.length() >= 3 && (searchKey != null || (userLocation != null && userLocation.getMapKey() != null && userLocation.getAgeMillis() < 60000))) {

            // The fixed map takes precedence over the user's current map.
            EditorKey mapKey = (searchKey != null? searchKey : userLocation.getMapKey());
            MapInfo mi = MeridianApplication.getCurrentApp().getMapByKey(mapKey.getId());
            String mapName = mi.getName();
            if (!Strings.isNullOrEmpty(mi.getGroupName()))
                mapName = mi.getGroupName() + " - " + mi.getName();

            // Cached placemark-type labels for this map. Keys matching the query as a
            // case-insensitive prefix become links that show that type on the map, with the
            // entry's count and the map name in the description.
            HashMap<String, MeridianApplication.PlacemarkEntry> userMap = MeridianApplication.getCachedAppUserMap(mapKey.getId());

            if (userMap != null) {

                Iterator<String> iterator = userMap.keySet().iterator();

                while (iterator.hasNext()) {

                    String key = iterator.next();

                    // e.g. query "Rest" matches the keys "restroom" and "Restaurant".
                    if (key.toLowerCase().startsWith(searchQuery.toLowerCase())) {

                        MeridianApplication.PlacemarkEntry entry = userMap.get(key);
                        // Restroom types get the "grouped.restroom" name, the same marker the
                        // grouped restroom shortcut uses.
                        if (entry != null)
                            results.add(Link.newShowPlacemarkTypeOnMap(key, key, mapKey, entry.getPlacemark(), getString(R.string.search_show_results_on_floor, entry.count, mapName), (entry.getPlacemark().getType().startsWith("restroom")? "grouped.restroom" : null)));
                    }
                }
            }
        }

        // A fresh position on a map runs the local placemark search (10 results), and
        // LocalSearchCallback then chains the site search. Otherwise one site search covers all
        // kinds, even when a fixed map is set.
        if ((userLocation != null) && (userLocation.getMapKey() != null) && (userLocation.getAgeMillis() < 60000)) {

            localSearch = new LocalSearch.Builder()
                    .setApp(MeridianApplication.getCurrentEditorKey())
                    .setQuery(searchQuery + " AND (kind:placemark AND is_map_published=true AND NOT type:exclusion_area)")
                    .setLimit(10)
                    .setLocation(userLocation)
                    .setListener(new LocalSearchCallback(this, results))
                    .build();

            localSearch.start();

        } else {

            ContentSearchRequest.ContentSearchRequestBuilder builder = new ContentSearchRequest.ContentSearchRequestBuilder();
            builder.setAppKey(MeridianApplication.getCurrentEditorKey());
            // Search all maps
            builder.setQuery(searchQuery + " AND ((kind:placemark AND is_map_published=true AND NOT type:exclusion_area) OR kind:page OR kind:event OR (kind:assetbeacon AND NOT is_control_tag:true) OR kind:beacontag)");
            builder.setLimit(50);
            builder.setContext(getContext());
            builder.setListener(new MeridianRequest.Listener<List<Link>>() {
                @Override
                public void onResponse(List<Link> response) {

                    // Map links are skipped, and every other link with a map key gets a "group -
                    // map" label.
                    for (Link l : response) {

                        if (l.getKind() == Link.Kind.MAP) continue;

                        if (l.getMapKey() != null) {

                            MapInfo mi = MeridianApplication.getCurrentApp().getMapByKey(l.getMapKey().getId());

                            String mapName = mi.getName();
                            if (!Strings.isNullOrEmpty(mi.getGroupName()))
                                mapName = mi.getGroupName() + " - " + mi.getName();

                            l.setMapInfo(mapName);
                        }

                        // Facility links need only a name, outdoor areas also need a name unlike
                        // their type name, and all other links are kept.
                        if (l.isFacility()) {

                            if (!Strings.isNullOrEmpty(l.getName())) {
                                results.add(l);
                            }
                        } else if (l.getFacilityType() == Facility.Type.OUTDOOR_AREA) {

                            if (!Strings.isNullOrEmpty(l.getName()) && !l.getName().equals(l.getTypeName())) {
                                results.add(l);
                            }
                        } else {
                            results.add(l);
                        }
                    }

                    // Posts the same list the cached matches went into, so they appear before site
                    // results.
                    SearchResultsEvent.create(results, searchQuery).post();

                }
            });
            builder.setErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable error) {

                    logger.error("Error", error);
                    // A failure posts null, dropping any cached matches and showing the no-results
                    // message.
                    SearchResultsEvent.create(null, searchQuery).post();
                }
            });

            serverSearchRequest = builder.build();
            serverSearchRequest.sendRequest();
        }

        // The list and message are hidden while requests run; onRefreshUIEvent hides the progress
        // bar again.
        resultsList.setVisibility(View.GONE);
        noResultsText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the map id and its parent key under the argument names onCreate reads back.
     */
    public static SearchFragment newInstance(EditorKey key) {
        SearchFragment searchFragment = new SearchFragment();
        Bundle args = searchFragment.getArguments();
        if (args == null) args = new Bundle();
        args.putSerializable("meridian.SearchFragment.MapKey", key.getId());
        args.putSerializable("meridian.SearchFragment.AppKey", key.getParent());
        searchFragment.setArguments(args);
        return searchFragment;
    }

    @Override
    protected boolean isRootScreen() {
        return true;
    }

    /**
     * Carries one search outcome to onRefreshUIEvent; null links mean no results.
     */
    static class SearchResultsEvent extends BaseEvent {

        List<Link> links;
        String query;

        SearchResultsEvent(List<Link> links, String query) {

            this.links = links;
            this.query = query;
        }

        static SearchResultsEvent create(List<Link> links, String query) { return new SearchResultsEvent(links, query); }
    }

    /**
     * With search results, every row is a link. Otherwise the rows are sectionCount facility rows,
     * then a "Recent" title, then the recent links.
     */
    class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View types: 0 is the section title, 1 a link, 2 a facility row. E.g. with two facility
         * rows and no results, positions 0 and 1 give 2, position 2 gives 0, and later positions
         * give 1.
         */
        @Override
        public int getItemViewType(int position) {

            if ((links != null) && (links.size() > 0))
                return 1;

            int count = sectionCount;

            if ((count > 0) && (position < sectionCount))
                return 2;

            // The title sits right after the facility rows; getItemCount counts it only when
            // recents exist.
            if (position == sectionCount) // recently searched title
                return 0;

            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Titles and facility rows have their own layouts; any other type gets the link row
            // layout.
            if (viewType == 0) {

                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_event_list_section_title, parent, false);
                return new SectionViewHolder((RelativeLayout)v);

            } else if ((viewType == 2) /* facilities icons row */) {

                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_facility_item, parent, false);
                return new FacilityViewHolder((LinearLayout) v);
            } else {

                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_list_item, parent, false);
                return new LinkViewHolder((RelativeLayout) v);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof SectionViewHolder) {

                // The single title always reads "Recent" in the theme's secondary color, with its
                // separator hidden.
                SectionViewHolder svh = (SectionViewHolder)holder;

                svh.sectionName.setText(getString(R.string.recent));
                svh.sectionName.setTextColor(MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
                svh.separator.setVisibility(View.INVISIBLE);

            } else if (getItemViewType(position) == 2) {


                // Row position is 0 or 1, so a row shows facilities position*4 to position*4+3 in
                // sorted order. E.g. row 1 with six facilities shows indices 4 and 5 and hides the
                // last two cells.
                FacilityViewHolder fcvh = (FacilityViewHolder) holder;

                int x;

                for (x = 0; x < 4; x++) {

                    if (facilities.size() > (position * 4) + x) {

                        // The map's values are copied to a list, in comparator order, for index
                        // access.
                        ArrayList fs = new ArrayList<>(facilities.values());

                        final Facility c = (Facility) fs.get((position * 4) + x);

                        fcvh.facilityTitles[x].setTextColor(Color.BLACK);
                        fcvh.facilityTitles[x].setText(c.getTypeName());
                        fcvh.facilityTitles[x].setVisibility(View.VISIBLE);
                        fcvh.facilityIconContainers[x].setVisibility(View.VISIBLE); // restore

                        // Icon text and background color are set only when the type has an icon
                        // resource.
                        int filterResId = c.getType().getIconResId(getActivity());
                        if (filterResId > 0) {

                            String ic = getString(filterResId);
                            fcvh.facilityIcons[x].setText(ic);
                            ViewUtils.applyColor(fcvh.facilityIconBackgrounds[x], c.getColor());
                        }

                        // The Tags entry opens the beacon tag list rather than a facility search.
                        if (c.getType().equals(Facility.Type.ASSET)) {

                            fcvh.facilityIconContainers[x].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Analytics records the query, or an empty string, joined with
                                    // the tapped label.
                                    String q = Strings.isNullOrEmpty(searchQuery)? "" : searchQuery;
                                    MeridianAnalytics.logSearchEvent(q + " - " + getString(R.string.tags));

                                    LinkOpenEvent event = LinkOpenEvent.newInstance(Link.newBeaconTagList());
                                    event.post();
                                }
                            });

                        } else {

                            fcvh.facilityIconContainers[x].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    String q = Strings.isNullOrEmpty(searchQuery)? "" : searchQuery;
                                    MeridianAnalytics.logSearchEvent(q + " - " + c.getType().name());

                                    // Opens the nearest facility of this type on the fixed map, or
                                    // else on the user's map when the position is under one minute
                                    // old. With neither, it posts a facility query, which covers
                                    // every restroom type for the grouped restroom.
                                    if ((searchKey != null)) {

                                        LinkOpenEvent event = LinkOpenEvent.newInstance(Link.newNearestAmenityType(c.getTypeName(), searchKey, c.getType(), c.getName()));
                                        event.post();

                                    } else if ((userLocation != null) && (userLocation.getMapKey() != null) && (userLocation.getAgeMillis() < 60000)) {

                                        LinkOpenEvent event = LinkOpenEvent.newInstance(Link.newNearestAmenityType(c.getTypeName(), userLocation.getMapKey(), c.getType(), c.getName()));
                                        event.post();

                                    } else if (c.getType() == Facility.Type.RESTROOM_ADA && c.getName().equals("grouped.restroom")) {

                                        SearchQueryEvent event = SearchQueryEvent.fromQueryText(
                                                "is_facility=true AND " +
                                                        "(type=restroom_women OR type=restroom_men OR type=restroom OR type=restroom_men_ada OR type=restroom_women_ada OR type=restroom_family OR type=restroom_ada)");
                                        event.post();

                                    } else {

                                        SearchQueryEvent event = SearchQueryEvent.fromQueryText("is_facility=true AND type=" + c.getType().name().toLowerCase());
                                        event.post();
                                    }
                                }
                            });
                        }

                    } else {

                        // hide unused cells so a recycled row doesn't show old facilities
                        fcvh.facilityTitles[x].setVisibility(View.INVISIBLE);
                        fcvh.facilityIconContainers[x].setVisibility(View.INVISIBLE);
                    }
                }

            } else { // link

                // While searching, the position indexes links directly. When idle, recents start
                // after the facility rows and the title, e.g. with one facility row, position 2
                // shows recentLinks[0].
                final LinkViewHolder lvh = (LinkViewHolder) holder;
                Link link;

                // show regular links when searching
                if ((links != null) && (links.size() > 0)) {

                    link = links.get(position);

                } else { // show recently searched when search is empty

                    link = recentLinks.get(position - sectionCount - 1);
                }

                // Icon, container and distance are reset first because rows are reused across link
                // kinds.
                lvh.icon.setVisibility(View.VISIBLE);
                lvh.iconContainer.setVisibility(View.INVISIBLE); // for reused view
                lvh.distanceView.setVisibility(View.GONE);

                if (link.getKind() == Link.Kind.PAGE || link.getKind() == Link.Kind.FEATUREDPAGE)
                    lvh.icon.setImageResource(R.drawable.ic_page);
                else if (link.getKind() == Link.Kind.PLACEMARK || link.getKind() == Link.Kind.SHOW_PLACEMARK_TYPE_ON_MAP) {

                    lvh.icon.setImageResource(R.drawable.ic_placemark);

                    // Disabled placemarks show the generic icon on the disabled color.
                    if (link.isDisabled()) {
                        lvh.facilityIcon.setText(getString(Facility.Type.GENERIC.getIconResId(getActivity())));
                        lvh.iconContainer.setVisibility(View.VISIBLE);
                        lvh.icon.setVisibility(View.INVISIBLE);
                        if (getContext() != null)
                            ViewUtils.setBackgroundColorWithAlpha(lvh.iconBackground, ContextCompat.getColor(getContext(), R.color.appviewer_icon_disabled), 255);

                    } else {

                        Facility.Type type = link.getFacilityType();

                        // Type-on-map rows always use the generic icon, and their grey color is
                        // written onto the link itself.
                        if (link.getKind() == Link.Kind.SHOW_PLACEMARK_TYPE_ON_MAP) {

                            type = Facility.Type.GENERIC;
                            if (getContext() != null)
                                link.setColor(ContextCompat.getColor(getContext(), R.color.md_grey_700));

                        }

                        int filterResId = type.getIconResId(getActivity());
                        if (filterResId > 0) {

                            String ic = getString(filterResId);

                            lvh.facilityIcon.setText(ic);
                            lvh.iconContainer.setVisibility(View.VISIBLE);
                            lvh.icon.setVisibility(View.INVISIBLE);

                            // White counts as no link color; then the color of the app's facility
                            // of the same type is used.
                            if (link.getColor() != Color.WHITE) {

                                ViewUtils.setBackgroundColorWithAlpha(lvh.iconBackground, link.getColor(), 255);
                            } else {

                                ViewUtils.applyColor(lvh.iconBackground, getFacilityColor(type));
                            }
                        }
                    }

                } else if (link.getKind() == Link.Kind.EVENT)
                    lvh.icon.setImageResource(R.drawable.ic_event);
                else if (link.getKind() == Link.Kind.ASSETBEACON)
                    lvh.icon.setImageResource(R.drawable.ic_tag);
                else if (link.getKind() == Link.Kind.BEACONTAG)
                    lvh.icon.setImageResource(R.drawable.ic_tag_label);

                ViewUtils.applyColor(lvh.icon, MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue()); // set color for icons not facilities (which have custom colors)

                lvh.titleView.setText(link.getName());
                if (getContext() != null) {

                    if (link.isDisabled())
                        lvh.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.appviewer_icon_disabled));
                    else
                        lvh.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.appviewer_color_black));
                }

                // A distance of 0.0 shows nothing, and disabled links never show a distance.
                if (!link.isDisabled() && link.getDistance() != 0.0) {

                    lvh.distanceView.setVisibility(View.VISIBLE);

                    // Values under one unit show as 1, and others are truncated, e.g. 0.4 m shows
                    // 1 and 12.9 m shows 12. Outside metric locales the meters are converted
                    // first.
                    if (UnitLocale.getDefault() == UnitLocale.Metric) {

                        if (Double.compare(link.getDistance(), 1.0) < 0)
                            lvh.distanceView.setText(getString(R.string.search_distance_display_meter, 1));
                        else
                            lvh.distanceView.setText(getString(R.string.search_distance_display_meter, (int) (link.getDistance())));

                    } else {

                        double distance = UnitLocale.metersToDefaultDistanceMeasure(link.getDistance());
                        if (Double.compare(distance, 1.0) < 0)
                            lvh.distanceView.setText(getString(R.string.search_distance_display_feet, 1));
                        else
                            lvh.distanceView.setText(getString(R.string.search_distance_display_feet, (int) (distance)));
                    }
                }

                // Reset to grey before the disabled case may override it, since rows are reused.
                if (getContext() != null)
                    lvh.detailsView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_grey_600));

                // The details line shows, in order of preference, the disabled text, the
                // type-on-map description or the map label, and is otherwise hidden.
                if (link.isDisabled()) {

                    lvh.detailsView.setText(getString(R.string.mr_disabled_text));
                    if (getContext() != null)
                        lvh.detailsView.setTextColor(ContextCompat.getColor(getContext(), R.color.appviewer_icon_disabled));

                    lvh.detailsView.setVisibility(View.VISIBLE);

                } else if (link.getKind() == Link.Kind.SHOW_PLACEMARK_TYPE_ON_MAP) {

                    lvh.detailsView.setText(link.getDescription());
                    lvh.detailsView.setVisibility(View.VISIBLE);

                } else if (!Strings.isNullOrEmpty(link.getMapInfo())) {

                    lvh.detailsView.setText(link.getMapInfo());
                    lvh.detailsView.setVisibility(View.VISIBLE);

                } else { // in case view was reused from selected search results
                    lvh.detailsView.setVisibility(View.GONE);
                }

                // Final copy captured by the click listener.
                final Link clickedLink = link;
                lvh.itemLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String q = Strings.isNullOrEmpty(searchQuery)? "" : searchQuery;
                        // Analytics records the query, plus the link name when it has one.
                        MeridianAnalytics.logSearchEvent(Strings.isNullOrEmpty(clickedLink.getName())? q : q + " - " + clickedLink.getName());

                        // Only links with an id are saved to recents.
                        if (clickedLink.getId() != null) WhitelabelPrefsManager.getSharedInstance().addSearchRecent(clickedLink);

                        LinkOpenEvent event = LinkOpenEvent.newInstance(clickedLink);
                        event.markFromSearch();
                        event.setSourceView(v);
                        event.post();
                    }
                });
            }
        }

        /**
         * Mirrors getItemViewType: the result count while searching, else facility rows plus title
         * and recents. E.g. 2 facility rows and 3 recents give 6.
         */
        @Override
        public int getItemCount() {

            if ((links != null) && (links.size() > 0))
                return links.size();

            int count = sectionCount;
            if ((recentLinks != null) && (recentLinks.size() > 0))
                count += recentLinks.size() + 1; // 1 for the section
            return count;
        }


        /**
         * Returns the color of the first app facility whose type matches by name. Otherwise it
         * returns the dark grey color.
         */
        int getFacilityColor(Facility.Type type) {

            List<Facility> fss = MeridianApplication.getCurrentApp().getFacilities();

            if ((fss != null) && (!fss.isEmpty())) {

                for (Facility fs : fss) {

                    // Matched by enum name; the first app facility of that type supplies the
                    // color.
                    if (fs.getType().name().equals(type.name()))
                        return fs.getColor();
                }
            }

            return ContextCompat.getColor(getActivity(), R.color.appviewer_text_grey_dark);
        }

        class SectionViewHolder extends RecyclerView.ViewHolder {

            TextView sectionName;
            View separator;

            SectionViewHolder(RelativeLayout itemView) {
                super(itemView);

                separator = itemView.findViewById(R.id.fel_section_separator);
                sectionName = itemView.findViewById(R.id.fel_section_name);
            }
        }

        class FacilityViewHolder extends RecyclerView.ViewHolder {

            /**
             * Four cells per row, matching the x < 4 loops and the row layout's four containers.
             */
            IconView facilityIcons[] = new IconView[4]; // 4 in search
            ImageView facilityIconBackgrounds[] = new ImageView[4];
            TextView facilityTitles[] = new TextView[4];
            RelativeLayout facilityIconContainers[] = new RelativeLayout[4]; // whole cell takes the click

            FacilityViewHolder(LinearLayout itemView) {
                super(itemView);

                facilityIconContainers[0] = itemView.findViewById(R.id.fs_facility_icon_0);
                facilityIconContainers[1] = itemView.findViewById(R.id.fs_facility_icon_1);
                facilityIconContainers[2] = itemView.findViewById(R.id.fs_facility_icon_2);
                facilityIconContainers[3] = itemView.findViewById(R.id.fs_facility_icon_3);

                int x;
                for (x = 0; x < 4; x++) {

                    // Each cell's views are found inside its own container because all four cells
                    // use the same child ids.
                    facilityIcons[x] = facilityIconContainers[x].findViewById(R.id.fs_facility_icon_view);
                    facilityIconBackgrounds[x] = facilityIconContainers[x].findViewById(R.id.fs_facility_icon_background);
                    facilityTitles[x] = facilityIconContainers[x].findViewById(R.id.fs_facility_icon_title);
                }
            }
        }

        public class LinkViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            TextView detailsView;
            TextView distanceView;

            ImageView icon;
            ImageView iconBackground;
            IconView facilityIcon;
            RelativeLayout iconContainer;

            RelativeLayout itemLayout;

            public LinkViewHolder(RelativeLayout itemView) {
                super(itemView);

                itemLayout = itemView;
                icon = itemView.findViewById(R.id.fs_li_icon);
                titleView = itemView.findViewById(R.id.fs_li_link_title);
                detailsView = itemView.findViewById(R.id.fs_li_link_details);
                distanceView = itemView.findViewById(R.id.fs_li_link_distance);
                iconContainer = itemView.findViewById(R.id.fs_icon_container);
                iconBackground = itemView.findViewById(R.id.fs_icon_background);
                facilityIcon = itemView.findViewById(R.id.fs_facility_icon);
            }
        }
    }

    /**
     * Orders facility keys "type,typeName": keys whose type is in the priority list come first,
     * then keys go by type name alone. Two keys in the same group with equal type names compare as
     * 0, so the TreeMap keeps one of them.
     */
    class FacilityComparator implements Comparator<String> {

        /**
         * Lower case to match the lower-cased enum names in the keys.
         */
        final String priorityTypes[] = { // lower case for comparison
                "aed",
                "customer_service",
                "elevator",
                "emergency_dept",
                "exit",
                "first_aid",
                "changing_station",
                "information",
                "nursing_station",
                "pet_relief",
                "restroom",
                "restroom_men_ada",
                "restroom_men",
                "restroom_women_ada",
                "restroom_women",
                "restroom_family",
                "restroom_ada",
                "security",
                "water_fountain"};

        final Set<String> priorityTypeSet = new HashSet<>(Arrays.asList(priorityTypes));

        @Override
        public int compare(String o1, String o2) {

            if (Strings.isNullOrEmpty(o1))
                return 2;
            // Limit -1 keeps a trailing empty type name, so "asset," still splits into two parts
            // instead of one.
            String o1f[] = o1.split(",", -1);

            if (Strings.isNullOrEmpty(o2))
                return 1;
            String o2f[] = o2.split(",", -1);

            // Arguments are swapped so a priority type in o1 gives -1 and sorts first; e.g.
            // "elevator,Elevators" comes before "parking,Parking".
            int r = Boolean.compare(priorityTypeSet.contains(o2f[0]), priorityTypeSet.contains(o1f[0]));
            if (r == 0) {

                // alphabetical by type name
                if (!Strings.isNullOrEmpty(o1f[1])) {
                    // Only type names are compared here, so the type part does not break ties.
                    return o1f[1].compareTo(o2f[1]);
                }

                return 2;
            }

            return r;
        }
    }
}

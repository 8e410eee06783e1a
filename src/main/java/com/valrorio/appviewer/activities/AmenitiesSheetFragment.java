/*
 * Shows a bottom sheet that lists links under a title, with a message when nothing was found on
 * the current map. A caller builds it with newInstance, which packs the title, links, on-map flag
 * and map name into the arguments Bundle; onCreate unpacks them into fields, and onCreateView
 * inflates the layout, attaches the inner adapter and picks the title spacing and message from the
 * on-map flag. The adapter reads the fragment's links and title directly, and a tap on a row logs
 * an analytics screen event and posts a LinkOpenEvent for that link.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.util.Strings;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.List;

public class AmenitiesSheetFragment extends BaseFragment {

    /**
     * Bundle keys that newInstance writes and onCreate reads; both sides must use the same
     * constants or the fields stay at their defaults.
     */
    private static final String AMENITY_LINKS = "AmenitiesSheetFragment.AMENITY_LINKS";
    private static final String AMENITY_TITLE = "AmenitiesSheetFragment.AMENITY_TITLE";
    private static final String AMENITY_ON_MAP = "AmenitiesSheetFragment.AMENITY_ON_MAP";
    private static final String AMENITY_MAP_TITLE = "AmenitiesSheetFragment.AMENITY_MAP_TITLE";

    /**
     * Null when the fragment has no arguments; the adapter treats null the same as an empty list.
     */
    private ArrayList<Link> links;
    private String title;
    private boolean onMap;
    private String mapTitle;
    private AmenitiesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read before super.onCreate; with no arguments all four fields keep
        // their defaults, so onMap is false and the sheet shows the no-results message.
        if (getArguments() != null) {
            // Unchecked cast; it holds only because newInstance stores an ArrayList of Link under
            // this key.
            this.links = (ArrayList<Link>) getArguments().getSerializable(AMENITY_LINKS);
            this.title = getArguments().getString(AMENITY_TITLE);
            this.onMap = getArguments().getBoolean(AMENITY_ON_MAP);
            this.mapTitle = getArguments().getString(AMENITY_MAP_TITLE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_amenities_sheet, container, false);
        TextView titleText = rootView.findViewById(R.id.fas_title_text);
        TextView noResultsText = rootView.findViewById(R.id.fas_no_results_text);
        RecyclerView list = rootView.findViewById(R.id.fas_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The adapter is created only while the fragment is attached to an activity, and the list
        // is empty until it is set.
        if (getActivity() != null) {
            adapter = new AmenitiesAdapter();
            list.setAdapter(adapter);
        }
        titleText.setText(this.title);
        // When onMap is set, the message is hidden and the title gets a 16 dp bottom margin.
        // Otherwise it gets a 4 dp margin and the message is shown with the map name.
        if (onMap) {
            noResultsText.setVisibility(View.GONE);
            if (getContext() != null) {
                float scale = getContext().getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                // Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before
                // truncating. At density 2.625, 16 dp gives 42 + 0.5, which becomes 42 px.
                layoutParams.bottomMargin = (int) (16 * scale + 0.5f);
                titleText.setLayoutParams(layoutParams);
            }
        } else { // no results on the current map
            if (getContext() != null) {
                float scale = getContext().getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                // At density 2.625, 4 dp gives 10.5 + 0.5, which becomes 11 px, so the 0.5 rounds
                // up here.
                layoutParams.bottomMargin = (int) (4 * scale + 0.5f);
                titleText.setLayoutParams(layoutParams);
            }
            noResultsText.setText(getString(R.string.amenities_no_results_on_floor, this.mapTitle));
            noResultsText.setVisibility(View.VISIBLE);
        }
        // The adapter reads links when it binds rows, so this refresh makes it show the list
        // loaded in onCreate.
        adapter.notifyDataSetChanged();
        // Posted each time the view is created, including when it is recreated.
        BottomSheetEvent.create(true).post();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MeridianApplication.runApplicationHooks(getActivity());
    }

    /**
     * A new fragment has no arguments, so a fresh Bundle is normally created. The title and map
     * name are stored with putSerializable, and onCreate reads them back with getString because a
     * String is Serializable.
     */
    public static AmenitiesSheetFragment newInstance(String title, ArrayList<Link> links, boolean onMap, String mapName) {
        AmenitiesSheetFragment fragment = new AmenitiesSheetFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable(AMENITY_TITLE, title);
        args.putSerializable(AMENITY_LINKS, links);
        args.putBoolean(AMENITY_ON_MAP, onMap);
        args.putSerializable(AMENITY_MAP_TITLE, mapName);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * An inner class, so it uses the fragment's links, title, getString and getContext. Those
     * calls depend on the fragment still being attached.
     */
    class AmenitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // Returns 0 for a null or empty list, otherwise the list size.
            return (links != null && links.size() > 0) ? links.size() : 0;
        }

        /**
         * Holders are recycled, so every row first resets the icon state: the plain icon is
         * visible with no drawable, and the facility icon container is hidden. Only placemark
         * links change this state. Disabled placemarks show the generic facility glyph on the
         * disabled grey. Enabled placemarks show their type's glyph when it has a resource id
         * above 0; otherwise the placemark drawable stays visible.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AmenitiesViewHolder viewHolder = (AmenitiesViewHolder) holder;
            final Link link = links.get(position);

            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageDrawable(null);
            viewHolder.iconContainer.setVisibility(View.INVISIBLE);
            if (link.getKind() == Link.Kind.PLACEMARK) {
                viewHolder.icon.setImageResource(R.drawable.ic_placemark);

                if (link.isDisabled()) {
                    viewHolder.facilityIcon.setText(getString(Facility.Type.GENERIC.getIconResId(getActivity())));
                    viewHolder.iconContainer.setVisibility(View.VISIBLE);
                    viewHolder.icon.setVisibility(View.INVISIBLE);
                    if (getContext() != null) {
                        ViewUtils.setBackgroundColorWithAlpha(viewHolder.iconBackground, ContextCompat.getColor(getContext(), R.color.appviewer_icon_disabled), 255);
                    }
                } else {
                    Facility.Type type = link.getFacilityType();
                    int iconResourceId = type.getIconResId(getActivity());
                    if (iconResourceId > 0) {
                        String iconText = getString(iconResourceId);
                        viewHolder.facilityIcon.setText(iconText);
                        viewHolder.iconContainer.setVisibility(View.VISIBLE);
                        viewHolder.icon.setVisibility(View.INVISIBLE);
                        // A link colour of -1 means the background takes the colour configured for
                        // the facility type (see getTypeColor).
                        if (link.getColor() != -1) {
                            ViewUtils.setBackgroundColorWithAlpha(viewHolder.iconBackground, link.getColor(), 255);
                        } else {
                            ViewUtils.setBackgroundColor(viewHolder.iconBackground, getTypeColor(type));
                        }
                    }
                }
            }

            // The theme's secondary colour tints the plain icon on every row, including the
            // placemark drawable.
            ViewUtils.tintImageView(viewHolder.icon, MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
            viewHolder.title.setText(link.getName());
            // Colours are reset on every bind so that a recycled row does not keep the disabled
            // grey. Without a context, the colours left from the previous bind remain.
            if (getContext() != null) {
                if (link.isDisabled()) {
                    viewHolder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.appviewer_icon_disabled));
                } else {
                    viewHolder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.appviewer_color_black));
                }
                viewHolder.details.setTextColor(ContextCompat.getColor(getContext(), R.color.md_grey_600));
            }
            // The disabled label takes priority over the map info. A null or empty map info
            // removes the details line with GONE, so the title is not followed by a blank gap.
            if (link.isDisabled()) {
                viewHolder.details.setText(getString(R.string.mr_disabled_text));
                if (getContext() != null) {
                    viewHolder.details.setTextColor(ContextCompat.getColor(getContext(), R.color.appviewer_icon_disabled));
                }
                viewHolder.details.setVisibility(View.VISIBLE);
            } else if (!Strings.isNullOrEmpty(link.getMapInfo())) {
                viewHolder.details.setText(link.getMapInfo());
                viewHolder.details.setVisibility(View.VISIBLE);
            } else {
                viewHolder.details.setVisibility(View.GONE);
            }

            // A new listener is set on every bind and holds the final link, so a tap opens the
            // link bound most recently to that row.
            viewHolder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, title "Restrooms" and link name "Level 2" are logged as
                    // "amenities/Restrooms - Level 2". An empty link name logs just
                    // "amenities/Restrooms".
                    String screenName = title;
                    if (!Strings.isNullOrEmpty(link.getName())) {
                        screenName += " - " + link.getName();
                    }
                    MeridianAnalytics.logScreenEvent("amenities/" + screenName);

                    // The event is marked as coming from search and carries the tapped row as its
                    // source view.
                    LinkOpenEvent event = LinkOpenEvent.newInstance(link);
                    event.markFromSearch();
                    event.setSourceView(v);
                    event.post();
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cast requires the root of the list-item layout to be a RelativeLayout, because
            // the holder stores it as the clickable row.
            RelativeLayout row = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_list_item, parent, false);
            return new AmenitiesViewHolder(row);
        }

        /**
         * Looks up the child views once per inflated row, so binding does no view searches.
         */
        public class AmenitiesViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout row, iconContainer;
            ImageView icon, iconBackground;
            TextView title, details;
            IconView facilityIcon;

            public AmenitiesViewHolder(RelativeLayout row) {
                super(row);
                this.row = row;
                this.icon = row.findViewById(R.id.fs_li_icon);
                this.title = row.findViewById(R.id.fs_li_link_title);
                this.details = row.findViewById(R.id.fs_li_link_details);
                this.iconContainer = row.findViewById(R.id.fs_icon_container);
                this.iconBackground = row.findViewById(R.id.fs_icon_background);
                this.facilityIcon = row.findViewById(R.id.fs_facility_icon);
            }
        }

        /**
         * Returns the colour of the first configured facility whose type name matches. Types are
         * compared by enum name. The dark grey fallback is used when there are no facilities or
         * none match.
         */
        int getTypeColor(Facility.Type iconKey) {
            List<Facility> facilities = MeridianApplication.getCurrentApp().getFacilities();
            if (facilities != null && !facilities.isEmpty()) {
                for (Facility facility : facilities) {
                    if (facility.getType().name().equals(iconKey.name())) {
                        return facility.getColor();
                    }
                }
            }
            return ContextCompat.getColor(getActivity(), R.color.appviewer_text_grey_dark);
        }
    }

    /**
     * With null, BaseFragment.onResume posts no toolbar event for this sheet.
     */
    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return null;
    }

}

/*
 * Shows a startup list of locations to pick from. It has an optional "recent" block for the cached
 * app when that app belongs to the launch organization. Below it come either every featured app
 * plus a logout row, or, while a search is typed, only the featured apps whose names match. Typing
 * in the toolbar SearchView stores the query and posts a SearchQueryEvent, which onSearchEvent
 * turns into filtered results before refreshing the adapter. The adapter reads query, results and
 * the featured list directly, so its count, view types and bindings must all derive the same row
 * layout from that shared state. Tapping a location posts a DeepLinkEventTracker for it, while the
 * logout row, or starting without a network, posts a logout RestartEvent.
 */
package com.valrorio.appviewer.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.appviewer.events.RestartEvent;
import com.valrorio.appviewer.events.SearchQueryEvent;
import com.valrorio.appviewer.utils.ConnectivityUtils;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.collections.LinkListFactory;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.util.Strings;
import com.valrorio.meridian.views.RippleView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.transguardgroup.portal.R;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class StartupShowLocationsActivity extends EventBusActivity {

    Toolbar toolbar;
    RecyclerView recyclerView;
    /**
     * Featured apps matching the current query; replaced by a new list on each non-blank search
     * and emptied when the search text is blank.
     */
    List<App> results = new ArrayList<>();
    MenuItem searchMenuItem;
    /**
     * Latest search text; null or empty makes the adapter show the full featured list with the
     * logout row instead of results.
     */
    String query;
    SearchView searchView;
    LocationsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup_show_locations);

        toolbar = findViewById(R.id.ssl_toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.wl_color_primary));
        }

        if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(getString(R.string.locations));
        }

        // Status bar color comes from a resource id chosen by the application, not from this
        // activity's theme.
        ViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, MeridianApplication.getStatusBarColorRes()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_show_locations, menu);

        searchMenuItem = menu.findItem(R.id.action_search_apps);

        // The search widget is the menu item's action view, so it stays null if the menu defines
        // none, and all styling below is skipped.
        searchView = (SearchView) searchMenuItem.getActionView();

        if (searchView != null) {
            // Reaches into the appcompat SearchView's inner views by their library ids to recolor
            // the text field and replace and tint the search and close icons.
            SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
            theTextArea.setTextColor(ContextCompat.getColor(this, R.color.appviewer_text_grey_dark));
            theTextArea.setHintTextColor(ContextCompat.getColor(this, R.color.appviewer_text_grey_dark));

            ImageView searchButton =  (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_button);
            searchButton.setImageResource(R.drawable.ic_search);
            ViewUtils.tintImageView(searchButton, ContextCompat.getColor(this, R.color.wl_color_primary));

            ImageView closeButton =  (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
            closeButton.setImageResource(R.drawable.ic_close);
            ViewUtils.tintImageView(closeButton, ContextCompat.getColor(this, R.color.wl_color_primary));

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;

            // Uses the screen width in pixels as the maximum so the expanded search field can span
            // the whole toolbar rather than the widget's default cap.
            searchView.setMaxWidth(width);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // The query is stored here as well because the adapter checks it directly;
                    // onSearchEvent later resets it to null when the text is blank.
                    query = newText;
                    SearchQueryEvent.fromQueryText(newText).post();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to SearchView's default handling; filtering
                    // already happens on every text change.
                    return false;
                }
            });
        }


        return true;
    }

    @Override
    protected void onDestroy() {
        if (searchView != null) {
            // Detaches the listener so the view no longer holds a reference back to this activity
            // once it is destroyed.
            searchView.setOnQueryTextListener(null);
        }

        MeridianApplication.runApplicationHooks(StartupShowLocationsActivity.this);

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The list is wired here, after onCreate set the content view; until then adapter is null,
        // and onSearchEvent calls it.
        recyclerView = findViewById(R.id.ssl_list);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new LocationsAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        MeridianAnalytics.logScreenEvent("organization");
        super.onResume();
    }

    @Subscribe
    public void onSearchEvent(final SearchQueryEvent event) {

        // Trimming makes a query of only spaces count as empty: "  " clears results, resets query
        // to null and brings back the full list.
        if (Strings.isNullOrEmpty(event.getQuery().trim())) {
            results.clear();
            query = null;
        } else {
            // Case-insensitive substring match: with the query "ga", an app named "Gate A" matches
            // because "GATE A" contains "GA".
            results = LinkListFactory.filter(MeridianApplication.getFeaturedApps(), new LinkListFactory.Filter<App>() {
                @Override
                public boolean matches(App app) {
                    return app.getAppInfo().getName().toUpperCase().contains(event.getQuery().toUpperCase());
                }
            });
        }
        // A full refresh is needed because the count, view types and bindings all re-read query
        // and results.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without a network connection the screen posts a logout RestartEvent as soon as it
        // starts.
        if (!ConnectivityUtils.isNetworkConnected(this)) {
            RestartEvent.logout().post();
        }
    }

    /**
     * Uses three view types: 0 for a location row, 1 for a section header, and 2 for the logout
     * row.
     */
    private class LocationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Recomputed only in getItemCount; getItemViewType and onBindViewHolder rely on the value
         * left by the last count.
         */
        private boolean showingCurrent = false;

        @Override
        public int getItemCount() {
            int count = 0;
            // The cached app is loaded again on every count, so the recent block follows whatever
            // is cached at layout time.
            App app = MeridianApplication.loadCachedApp();

            if (app != null && app.getOrganization() != null &&
                    app.getOrganization().getId().equals(MeridianApplication.getLaunchOrg())) {
                showingCurrent = true;
                // Example: if the cached app is in the launch org, there are 5 featured apps and
                // there is no query, the count is 3 + 5 + 1 (the logout row) = 9.
                count += 3;
            } else {
                showingCurrent = false;
            }

            // Must match the source that onBindViewHolder indexes: the featured list and the
            // logout row after it for an empty query, results otherwise.
            if (Strings.isNullOrEmpty(query)) {
                count += MeridianApplication.getFeaturedApps().size() + 1;
            } else {
                // With a query there is no logout row: with no recent block and 2 results, the
                // count is 2.
                count += results.size();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (showingCurrent) {
                // In the recent block, row 0 is the "recent" header, row 1 the cached app and row
                // 2 the organization header; later rows shift by 3 so they index the lists as if
                // the block were absent.
                if (position == 0 || position == 2) {
                    return 1;
                } else if (position == 1) {
                    return 0;
                }

                position -= 3;
            }

            // Example with no query and 5 featured apps after the shift: position 4 is a location
            // (type 0), and position 5 is the logout row (type 2).
            if (!Strings.isNullOrEmpty(query)) {
                return 0;
            } else if (position < MeridianApplication.getFeaturedApps().size()) {
                return 0;
            } else {
                return 2;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);

            if (type == 0) {
                App app;

                // Row 1 of the recent block binds the cached app rather than an entry from either
                // list.
                if (showingCurrent && position == 1) {
                    app = MeridianApplication.loadCachedApp();
                } else {
                    if (showingCurrent) {
                        position -= 3;
                    }

                    if (!Strings.isNullOrEmpty(query)) {
                        // Positions past the end of results yield no app, and the row is left
                        // without new data.
                        if (position >= results.size()) {
                            app = null;
                        } else {
                            app = results.get(position);
                        }
                    } else {
                        // With an empty query, type 0 was only returned for positions below the
                        // featured list size, so this index is in range.
                        app = MeridianApplication.getFeaturedApps().get(position);
                    }
                }

                final LocationViewHolder locationHolder = (LocationViewHolder) holder;

                if (app == null) {
                    return;
                }

                // The icon's background must be a GradientDrawable from the item layout; it is
                // filled with the app's primary color behind the logo.
                GradientDrawable gradientDrawable = (GradientDrawable) locationHolder.icon.getBackground();
                gradientDrawable.setColor(app.getTheme().getPrimaryColorValue());

                // The logo is loaded with the application context, cropped to a circle, and shown
                // without the default fade animation.
                RequestBuilder<android.graphics.drawable.Drawable> requestBuilder = Glide.with(locationHolder.icon.getContext().getApplicationContext())
                        .load(app.getTheme().getLogoUrl());
                requestBuilder.transform(new CropCircleTransformation(Glide.get(locationHolder.icon.getContext()).getBitmapPool()));
                requestBuilder.dontAnimate();
                requestBuilder.into(locationHolder.icon);

                locationHolder.nameView.setText(app.getAppInfo().getName());

                // A final copy is needed so the click listener can capture the app chosen for this
                // binding.
                final App clickedApp = app;
                locationHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A progress dialog stays up until the deep-link listener reports success
                        // or an error.
                        final ProgressDialog dialog = DialogUtils.createProgressDialog(StartupShowLocationsActivity.this, getString(R.string.loading_location));
                        dialog.show();
                        DeepLinkEventTracker.DeepLinkListener deepLinkListener = new DeepLinkEventTracker.DeepLinkListener() {
                            @Override
                            public void onSuccess() {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }

                            @Override
                            public void onError() {
                                // The error message is shown only while the progress dialog is
                                // still showing, so a dialog already dismissed gets no error
                                // popup.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                    DialogUtils.createMessageDialog(locationHolder.itemLayout.getContext(),
                                            getString(R.string.wl_error),
                                            getString(R.string.loading_location_error)).show();
                                }
                            }
                        };

                        // When the activity was started with intent data, that data travels with
                        // the chosen app's key; otherwise only the key is posted.
                        if (getIntent() != null && getIntent().getData() != null) {
                            DeepLinkEventTracker deepLinkEventTracker = DeepLinkEventTracker.newInstance(clickedApp.getAppInfo().getKey(), deepLinkListener);
                            deepLinkEventTracker.setData(getIntent().getData());
                            deepLinkEventTracker.post();
                        } else {
                            // launch app
                            DeepLinkEventTracker.newInstance(clickedApp.getAppInfo().getKey(), deepLinkListener).post();
                        }
                    }
                });
            } else if (type == 2) {
                LocationViewHolder locationHolder = (LocationViewHolder) holder;
                // The logout row reuses the location item layout, with a grey-tinted logout icon
                // on a white background.
                locationHolder.icon.setImageDrawable(ContextCompat.getDrawable(StartupShowLocationsActivity.this, R.drawable.ic_logout));
                locationHolder.icon.setBackgroundColor(Color.WHITE);

                ViewUtils.tintImageView(locationHolder.icon, ContextCompat.getColor(StartupShowLocationsActivity.this, R.color.appviewer_text_grey_light));

                locationHolder.nameView.setText(getString(R.string.logout));

                locationHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // close this screen
                        finish();

                        // force a logout
                        RestartEvent.logout().post();
                    }
                });
            } else if (type == 1) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

                // Position 0 is the "recent" header; the other header (position 2) shows the
                // cached app's organization name, or the locations title if none is known.
                if (position == 0) {
                    headerHolder.titleView.setText(getString(R.string.recent).toUpperCase());
                } else {
                    App app = MeridianApplication.loadCachedApp();

                    if (app != null && app.getOrganization() != null) {
                        headerHolder.titleView.setText(app.getOrganization().getName().toUpperCase());
                    } else {
                        headerHolder.titleView.setText(getString(R.string.locations).toUpperCase());
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only type 1 gets the header layout; types 0 and 2 share the item layout, matching
            // the casts in onBindViewHolder.
            if (viewType == 1) {
                return new HeaderViewHolder(getLayoutInflater().inflate(R.layout.activity_startup_show_locations_header, parent, false));
            }

            return new LocationViewHolder(getLayoutInflater().inflate(R.layout.activity_startup_show_locations_item, parent, false));
        }

        class LocationViewHolder extends RecyclerView.ViewHolder {
            RippleView itemLayout;
            ImageView icon;
            TextView nameView;

            LocationViewHolder(View itemView) {
                super(itemView);
                // The item layout's root must be a RippleView for this cast; click listeners are
                // attached to it.
                itemLayout = (RippleView) itemView;
                icon = (ImageView) itemView.findViewById(R.id.ssl_location_icon);
                nameView = (TextView) itemView.findViewById(R.id.ssl_location_name);
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.ssl_header);
            }
        }
    }
}

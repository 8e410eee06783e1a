/*
 * Shows details for one tag beacon: its title, an optional image, a list of detail sections and a
 * directions button. Given a tag MAC, onCreate sends a TagBeaconRequest before any view exists.
 * The response stores the beacon and its name and renders them through updateViews if the view is
 * up; otherwise the updateViews call at the end of onCreateView picks up the stored beacon later.
 * Until a beacon arrives, the loader spins and the sections stay empty. TagSectionAdapter turns
 * the beacon into up to three ordered sections, with labels shown as tappable chips through
 * TagLabelAdapter. onDetach cancels any request still pending.
 */
package com.valrorio.appviewer.activities;

import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.search.TagBeaconRequest;
import com.valrorio.appviewer.utils.DateUtils;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.glide.RoundedCornerTransformation;
import com.valrorio.appviewer.utils.views.BaseSectionAdapter;
import com.valrorio.appviewer.utils.views.RoundedBorderDrawable;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.util.Strings;
import com.valrorio.meridian.views.MeridianLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.List;

public class TagSheetFragment extends BaseFragment {

    /**
     * Argument keys are prefixed with the class name so they do not collide with other entries in
     * the same Bundle.
     */
    private static final String ARG_APP_EDITOR_KEY = "TagSheetFragment.APP_EDITOR_KEY";
    private static final String ARG_TAG_TITLE = "TagSheetFragment.TAG_TITLE";
    private static final String ARG_TAG_MAC_KEY = "TagSheetFragment.TAG_MAC_KEY";

    private String tagTitle;
    private TagBeacon beacon;

    private TextView titleView;
    private MeridianLoader loader;
    private ImageView imageView;
    private TagSectionAdapter adapter;

    private TagBeaconRequest request;

    public static TagSheetFragment newInstance(final String title,
                                               final String tagMac,
                                               final EditorKey appEditorKey) {
        final TagSheetFragment fragment = new TagSheetFragment();
        Bundle args = fragment.getArguments();
        // A freshly constructed fragment has no arguments, so a new Bundle is normally created
        // here.
        if (args == null) args = new Bundle();
        args.putSerializable(ARG_APP_EDITOR_KEY, appEditorKey);
        args.putString(ARG_TAG_TITLE, title);
        args.putString(ARG_TAG_MAC_KEY, tagMac);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (getArguments() != null) {
            final EditorKey appKey = (EditorKey) getArguments().getSerializable(ARG_APP_EDITOR_KEY);
            final String tagMac = getArguments().getString(ARG_TAG_MAC_KEY);
            tagTitle = getArguments().getString(ARG_TAG_TITLE);
            // Without a MAC no request is sent, so beacon stays null and updateViews keeps showing
            // the loader.
            if (!Strings.isNullOrEmpty(tagMac)) {
                // request the beacon data
                final TagBeaconRequest.Builder builder = new TagBeaconRequest.Builder();
                builder.setAppKey(appKey);
                builder.setTagMac(tagMac);
                builder.setContext(getContext());
                builder.setListener(new MeridianRequest.Listener<TagBeacon>() {
                    @Override
                    public void onResponse(final TagBeacon response) {

                        beacon = response;

                        // The title passed in as an argument is replaced by the beacon's own name
                        // once it is known.
                        tagTitle = beacon.getName();
                        // Clearing the field marks the request as finished, so onDetach does not
                        // cancel a completed request.
                        request = null;

                        // If the fragment is detached or has no view yet, the beacon is still kept
                        // in the fields; onCreateView's updateViews call displays it later.
                        if (!isAdded() || getView() == null || getActivity() == null) {
                            return;
                        }

                        // Posting to the UI thread keeps view updates on the main thread,
                        // whichever thread delivers the response.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateViews();
                            }
                        });
                    }
                });
                builder.setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(final Throwable t) {
                        logger.error("Error getting the placemark", t);

                        if (!isAdded() || getView() == null || getActivity() == null) {
                            return;
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure only the loader is hidden; the title stays and the
                                // sections remain empty.
                                loader.setVisibility(View.GONE);
                                loader.runAnimation(false);
                            }
                        });
                    }
                });

                request = builder.build();

                request.sendRequest();
            }
        }

        // The request is already in flight before the base class's onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public android.view.View onCreateView(final LayoutInflater inflater, final android.view.ViewGroup container, final android.os.Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.fragment_tag_sheet, container, false);


        titleView = (TextView) view.findViewById(R.id.fts_title);

        loader = (MeridianLoader) view.findViewById(R.id.fts_loader);

        imageView = (ImageView) view.findViewById(R.id.fts_image);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fts_data);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);

        adapter = new TagSectionAdapter(getResources());

        recyclerView.setAdapter(adapter);

        final AppCompatButton directionButton = (AppCompatButton) view.findViewById(R.id.fts_directions_button);

        // The button takes its background tint from the current app's theme color.
        ViewUtils.setBackgroundTint(directionButton, MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());

        if (getContext() != null) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_directions);
            if (drawable != null) {
                // mutate gives this drawable its own state, so the white color filter does not
                // recolor other users of the same icon resource.
                drawable.mutate();

                // API 29 and later use BlendModeColorFilter; older versions fall back to the
                // deprecated PorterDuff overload with the same SRC_IN effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    drawable.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(getContext(), R.color.white), BlendMode.SRC_IN));
                } else {
                    //noinspection deprecation
                    drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                }

                // Converts 30 dp to pixels: at a density of 2.0 this gives 60, so the icon spans
                // from 60 to 60 plus its intrinsic width.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, getResources().getDisplayMetrics());
                drawable.setBounds(padding, 0, padding + drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                // setCompoundDrawables uses the bounds exactly as set, so the left offset computed
                // above is kept.
                directionButton.setCompoundDrawables(drawable, null, null, null);
            }

            directionButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            directionButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(final android.view.View v) {
                    // The directions event is always posted, but a link opens only for a loaded
                    // beacon that has a map id.
                    BottomSheetEvent.directionsRequested().post();
                    // the beacon is only known once the request has answered
                    if (beacon != null && !Strings.isNullOrEmpty(beacon.getMapId())) {
                        LinkOpenEvent.newInstance(Link.newBeaconDirections(beacon)).post();
                    }
                }
            });
        }

        updateViews();

        return view;
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return null;
    }

    @SuppressWarnings("deprecation")
    private void updateViews() {
        // Can be reached from a request callback, so it returns early if the fragment is no longer
        // added.
        if (!isAdded()) return;

        FragmentActivity activity = getActivity();
        titleView.setText(tagTitle);

        loader.setTintColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());

        if (beacon == null) {
            loader.setVisibility(View.VISIBLE);
            loader.runAnimation(true);
            imageView.setVisibility(View.GONE);
            // Clearing the adapter removes sections left from an earlier beacon while loading.
            adapter.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        adapter.setBeacon(beacon);
        adapter.notifyDataSetChanged();

        // Acts only when the loader goes from visible to hidden, so forLoading(false) is posted
        // once rather than on every refresh.
        if (loader.getVisibility() == View.VISIBLE) {
            loader.setVisibility(View.GONE);
            loader.runAnimation(false);
            BottomSheetEvent.forLoading(false).post();
        }

        if (Strings.isNullOrEmpty(beacon.getImageURL())) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);

            RequestBuilder<Drawable> requestBuilder = Glide.with(activity)
                    .load(UrlUtils.upgradeToHttps(beacon.getImageURL()));
            requestBuilder = requestBuilder.transform(new RoundedCornerTransformation(Glide.get(activity).getBitmapPool(), getResources().getDimensionPixelSize(R.dimen.corner_radius)));
            requestBuilder.into(imageView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The loader was created in onCreateView; it is disposed here together with the
        // application hooks.
        loader.dispose();
        MeridianApplication.runApplicationHooks(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (request != null) {
            // Cancels a request still pending when the fragment leaves its activity, and drops the
            // reference.
            request.cancel();
            request = null;
        }
    }

    private static class TagSectionAdapter extends BaseSectionAdapter<Section> {

        private final Resources resources;

        TagSectionAdapter(final Resources res) {
            super(Section.class, R.layout.fragment_tag_sheet_item);
            resources = res;
        }

        void setBeacon(final TagBeacon beacon) {
            // Clears old sections first, so calling it again with a new beacon never duplicates
            // entries.
            clear();
            if (beacon != null) {
                if (beacon.getLabels() != null && beacon.getLabels().size() > 0) {
                    // The label section is added only when the beacon has at least one label.
                    add(new Section(0, resources.getString(R.string.fts_labels), null, beacon.getLabels(), beacon.getLabelIDs()));
                }
                if (beacon.getLocation() != null) {
                    add(new Section(1,
                            resources.getString(R.string.fts_last_heard),
                            DateUtils.formatAge(resources, beacon.getLocation().getAgeMillis()), null, null)
                    );
                }
                if (!Strings.isNullOrEmpty(beacon.getExternalId())) {
                    add(new Section(2,
                            resources.getString(R.string.fts_external_id),
                            beacon.getExternalId(), null, null)
                    );
                }
            }
        }

        @Override
        public int compare(final Section lhs, final Section rhs) {
            // Sorts by the fixed order indexes: labels 0, last heard 1, external id 2.
            return Integer.compare(lhs.order, rhs.order);
        }

        @Override
        protected void bind(final android.view.View view, final Section section) {
            TextView titleView = view.findViewById(R.id.fts_section_name);
            titleView.setText(section.title);
            TextView detailsView = view.findViewById(R.id.fts_section_details);
            RecyclerView labelList = view.findViewById(R.id.fts_section_label_list);
            // Label sections show a horizontal chip list and hide the details text; the other
            // sections do the opposite. A new layout manager and adapter are created on each bind.
            if (section.labels != null) {
                detailsView.setVisibility(android.view.View.GONE);
                labelList.setVisibility(android.view.View.VISIBLE);
                labelList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
                BaseSectionAdapter<Label> labelAdapter = new TagLabelAdapter();
                labelAdapter.addAll(section.labels);
                labelList.setAdapter(labelAdapter);
            } else {
                detailsView.setVisibility(android.view.View.VISIBLE);
                labelList.setVisibility(android.view.View.GONE);
                detailsView.setText(section.details);
            }
        }
    }

    private static class TagLabelAdapter extends BaseSectionAdapter<Label> {
        TagLabelAdapter() {
            super(Label.class, R.layout.fragment_tag_sheet_label);
        }

        @Override
        protected void bind(final android.view.View view, final Label label) {
            // The label layout's root view must itself be a TextView.
            TextView labelView = (TextView) view;
            labelView.setText(label.getName());
            labelView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(final android.view.View v) {
                    // Tapping a label opens the list of assets carrying that label.
                    LinkOpenEvent.newInstance(Link.newBeaconTag(label.getName(), label.getId())).post();
                }
            });
            int color = MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue();
            // The border and the text share the theme's primary color; both border sizes are given
            // in dp and converted to pixels.
            labelView.setBackground(new RoundedBorderDrawable(color, Dev.get().dpToPix(5f), Dev.get().dpToPix(2f)));
            labelView.setTextColor(color);
        }
    }

    private static class Section {
        private final int order;
        private final String title;
        private final String details;
        private final List<Label> labels;

        Section(final int index, final String title, final String details, final List<String> labels, final List<String> ids) {
            this.order = index;
            this.title = title;
            this.details = details;
            // Labels and ids are paired by index and sized by ids: ids ["a","b"] with labels
            // ["X","Y"] give Label("a","X") and Label("b","Y"); labels needs at least as many
            // entries as ids.
            if (labels != null && ids != null) {
                this.labels = new ArrayList<>(ids.size());
                for (int i = 0; i < ids.size(); i++) {
                    this.labels.add(new Label(ids.get(i), labels.get(i)));
                }
            } else {
                // A null label list makes bind show the details text instead of chips.
                this.labels = null;
            }
        }
    }

    private static class Label {
        private final String name;
        private final String id;

        Label(final String id, final String name) {
            this.name = name;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}

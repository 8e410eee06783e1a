/*
 * Shows a page's slides in a swipeable pager with zoomable images and captions. Each resume
 * requests the page named by the intent's PAGE_ID and posts the response as a PageEvent. The
 * main-thread subscriber stores the slides, refreshes the adapter, jumps to the starting image and
 * sets a position-of-total title. Every swipe posts an empty PageEvent so the title follows the
 * current slide without reloading. The adapter reads the activity's slides field directly, so it
 * shows nothing until the first page arrives.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Slide;
import com.valrorio.appviewer.requests.PageInfoRequest;
import com.valrorio.appviewer.utils.views.CustomViewPager;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;
import uk.co.senab.photoview.PhotoView;
import com.transguardgroup.portal.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SlideshowActivity extends EventBusActivity {

    /**
     * Read in onCreate and read again in every onResume, which is where it is used.
     */
    String pageId;
    /**
     * Null until the first page response, so the adapter count is 0 until then.
     */
    List<Slide> slides;
    /**
     * The starting slide from the "CURRENT_IMAGE" extra, default 0. It is reapplied each time a
     * page loads, so a reload returns the pager to it.
     */
    int currentImage;

    CustomViewPager pager;
    SlideAdapter adapter;

    /**
     * A loaded page, or, through the no-argument constructor, nothing. An empty event only
     * refreshes the title.
     */
    private class PageEvent extends BaseEvent {

        Page page;

        PageEvent(Page page) {
            this.page = page;
        }
        PageEvent() {
            // No data
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_slideshow);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.as_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ViewUtils.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.status_bar_color));

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        // The title and toolbar icons use the current app's theme text colour on a white bar.
        toolbar.setTitleTextColor(MeridianApplication.getCurrentApp().getTheme().getTextColor());

        // Tints each ImageButton child, such as the up button, with the theme text colour. API Q
        // and later use a BlendModeColorFilter, and older levels use the PorterDuff overload; both
        // use SRC_IN.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ((ImageButton) child).getDrawable().setColorFilter(new BlendModeColorFilter(MeridianApplication.getCurrentApp().getTheme().getTextColor(), BlendMode.SRC_IN));
                } else {
                    ((ImageButton) child).getDrawable().setColorFilter(MeridianApplication.getCurrentApp().getTheme().getTextColor(), PorterDuff.Mode.SRC_IN);
                }
            }
        }

        pager = (CustomViewPager) findViewById(R.id.as_pager);
        // The adapter gets the application context for inflating views and for Glide loads.
        adapter = new SlideAdapter(getApplicationContext());
        pager.setAdapter(adapter);
        pager.setPagingEnabled(true);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Sent without a page, so the subscriber only updates the title.
                new PageEvent().post();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pageId = getIntent().getStringExtra("PAGE_ID");
        currentImage = getIntent().getIntExtra("CURRENT_IMAGE", 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MeridianApplication.runApplicationHooks(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a resolved app key the activity closes before any request is made.
        if (MeridianApplication.resolveCurrentApp(true).getAppInfo().getKey() == null) {
            finish();
            return;
        }

        pageId = getIntent().getStringExtra("PAGE_ID");
        // Without a page id, a non-cancelable error dialog is shown and the activity finishes on
        // OK; no request is sent.
        if (Strings.isNullOrEmpty(pageId)) {
            logger.warn("Error: pageId is null");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.wl_error));
            builder.setMessage(getString(R.string.slideshow_error_loading_image));
            builder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }
        PageInfoRequest.PageInfoRequestBuilder builder = new PageInfoRequest.PageInfoRequestBuilder();
        builder.setAppKey(MeridianApplication.getCurrentEditorKey());
        builder.setPageId(pageId);
        builder.setContext(this);
        builder.setListener(new MeridianRequest.Listener<Page>() {
            @Override
            public void onResponse(Page response) {
                // The page is handed to the event subscriber, which applies it on the main thread.
                new PageEvent(response).post();
            }
        });

        // On failure the same non-cancelable error dialog finishes the activity.
        builder.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable t) {
                logger.warn("Error loading page", t);
                AlertDialog.Builder builder = new AlertDialog.Builder(SlideshowActivity.this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.wl_error));
                builder.setMessage(getString(R.string.slideshow_error_loading_image));
                builder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        MeridianRequest<Page> request = builder.build();
        request.sendRequest();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(PageEvent event) {
        // A loaded page replaces the slides and jumps to currentImage without animation; ViewPager
        // clamps an index past the end to the last slide. Every event with slides updates the
        // title, so on the second of 5 slides it is formatted with 2 and 5.
        if (event.page != null) {
            Page page = event.page;
            slides = page.getSlides();
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(currentImage, false);
        }
        if (slides != null) {
            setTitle(getString(R.string.slideshow_showing, pager.getCurrentItem() + 1, slides.size()));
        }
    }

    /**
     * Reads the outer slides field on every call, so notifyDataSetChanged in the subscriber is
     * enough to show a newly loaded page.
     */
    private class SlideAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;

        SlideAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return slides != null ? slides.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The layout is inflated unattached, and then its as_container view is what gets added
            // to the pager. The returned key is the inflated root, and isViewFromObject and
            // destroyItem treat the two as the same view, so as_container must be the layout's
            // root.
            View view = inflater.inflate(R.layout.activity_slideshow_item, container, false);

            RelativeLayout container_layout = (RelativeLayout) view.findViewById(R.id.as_container);
            PhotoView image = (PhotoView) view.findViewById(R.id.as_image);
            // Glide loads the slide URL asynchronously into the zoomable PhotoView.
            com.bumptech.glide.Glide.with(context).load(slides.get(position).getUrl()).into(image);
            TextView caption = (TextView) view.findViewById(R.id.as_caption);
            caption.setText(slides.get(position).getCaption());

            container.addView(container_layout);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Casts the key returned by instantiateItem to RelativeLayout and removes it from the
            // pager.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Compares by identity, so only the exact view returned by instantiateItem matches.
            return (view == object);
        }
    }
}

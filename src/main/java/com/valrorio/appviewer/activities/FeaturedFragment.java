/*
 * Sets up the home screen, whose featured config on the current app decides everything shown. The
 * toolbar is derived from it, and onResume rebuilds the backdrop, the logo and a RecyclerView of
 * links on every resume, reading the config again each time. One of three inner adapters is picked
 * by the config's style. LIST copies and reverses the link list. IMAGE_GRID and BUTTONS read the
 * fragment's links field directly, so that field must be filled before the adapter is attached.
 * Every link tap posts a LinkOpenEvent carrying the tapped view.
 */
package com.valrorio.appviewer.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppFeatured;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.RestartEvent;
import com.valrorio.appviewer.events.SpacingEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.util.Strings;
import com.valrorio.meridian.views.RippleView;
import com.bumptech.glide.Glide;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeaturedFragment extends BaseFragment {

	/**
	 * Refilled from the featured config in each onResume before an adapter is built, and read by
	 * the grid and button adapters at bind time.
	 */
	private List<Link> links;
	private RecyclerView linksView;
	private RecyclerView.Adapter linksAdapter;
	private RecyclerView.LayoutManager layoutManager;

	private ImageView logoImage;
	private ImageView backdropImage;
	/**
	 * Read from a resource boolean in onCreateView, so it follows the device configuration. It
	 * picks phone or tablet sizes in onResume.
	 */
	private boolean isTablet;

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		ChangeToolbarEvent.ToolbarStyle style = ChangeToolbarEvent.ToolbarStyle.TRANSLUCENT_NO_TITLE;
		ChangeToolbarEvent.IconsTheme iconTheme = ChangeToolbarEvent.IconsTheme.DARK;
		if(MeridianApplication.getCurrentApp()!=null && MeridianApplication.getCurrentApp().getFeatured()!=null) {
			// The LIST style switches the icons to the light theme, and every other style keeps
			// dark icons.
			if(MeridianApplication.getCurrentApp().getFeatured().getStyle()== AppFeatured.Style.LIST) {
				iconTheme = ChangeToolbarEvent.IconsTheme.LIGHT;
			}
			// With buttons and no valid logo URL, nothing would identify the app, so the toolbar
			// shows its title instead.
			if(MeridianApplication.getCurrentApp().getFeatured().getStyle()==AppFeatured.Style.BUTTONS && !ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getTheme().getLogoUrl())) {
				style = ChangeToolbarEvent.ToolbarStyle.TRANSLUCENT_WITH_TITLE;
			}
			ChangeToolbarEvent event = ChangeToolbarEvent.withStyle(style);
			event.setVisible(true);
			event.setIconsTheme(iconTheme);
			return event;
		} else {
			return null;
		}
	}

	@Override
	protected boolean isExpanded() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_featured, container, false);
		logoImage = (ImageView) v.findViewById(R.id.fm_logo);
		backdropImage = (ImageView) v.findViewById(R.id.fm_backdrop_image);
		linksView = (RecyclerView) v.findViewById(R.id.fm_links);
		linksView.setHasFixedSize(true);
		// This must be read here because onResume needs it for every layout choice.
		isTablet = v.getResources().getBoolean(R.bool.isTablet);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs the app-wide hooks against the host activity each time this fragment is destroyed.
		MeridianApplication.runApplicationHooks(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		Activity activity = getActivity();

		// Without a featured config there is nothing to lay out, so a restart event is posted and
		// the views are left untouched.
		if(MeridianApplication.getCurrentApp()==null || MeridianApplication.getCurrentApp().getFeatured()==null) {
			RestartEvent.newInstance().post();
			return;
		}

		links = MeridianApplication.getCurrentApp().getFeatured().getLinks();

		logEvent(getString(R.string.home));

		// Resets any vertical offset left on the logo and posts a zero spacing, so every resume
		// starts from the same layout.
		if(logoImage != null) {
			logoImage.setTranslationY(0);
			SpacingEvent.create(0).post();
		}

		if(ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getTheme().getLogoUrl())) {
			// The logo is requested at the size ViewUtils reports. For HALF_WIDTH the width is
			// halved and the height cut to a tenth, so {400, 200} becomes 200 x 20.
			Integer[] wh = ViewUtils.getLogoDimensions(logoImage.getContext());
			int w = wh[0];
			int h = wh[1];
			if(MeridianApplication.getCurrentApp().getFeatured().getLogoSize() == AppFeatured.LogoSize.HALF_WIDTH) {
				w = (int) Math.round(wh[0] * 0.5);
				h = (int) Math.round(wh[1] * 0.1);
			}
			if(getContext()!=null) {
				// The application context is used so the Glide request is not tied to this
				// fragment's context.
				com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> request = Glide.with(getContext().getApplicationContext()).load(MeridianApplication.getCurrentApp().getTheme().getLogoUrl());
				request = request.override(w, h);
				request.into(logoImage);
			}
		}

		AppFeatured.Style style = MeridianApplication.getCurrentApp().getFeatured().getStyle();
		// A config without a style falls back to the LIST layout.
		if(style == null) {
			style = AppFeatured.Style.LIST;
		}

		float density = 0;
		if (getContext() != null)
			density = getContext().getResources().getDisplayMetrics().density;

		Point size = new Point();

		// This is the backdrop height in dp for LIST, which the other styles replace below.
		int heightInDp = isTablet ? 500 : 260;

		if(ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getFeatured().getImageUrl())) {
			Glide.with(getContext().getApplicationContext()).load(MeridianApplication.getCurrentApp().getFeatured().getImageUrl()).into(backdropImage);
		} else {
			// Without an image URL the backdrop is filled with the theme's primary color instead.
			backdropImage.setBackgroundColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
		}

		switch (style) {
			case IMAGE_GRID: {

				if (!isTablet) {
					layoutManager = new LinearLayoutManager(linksView.getContext(), RecyclerView.HORIZONTAL, false);
				} else {
					layoutManager = new GridLayoutManager(linksView.getContext(), 2, RecyclerView.HORIZONTAL, false);
				}

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linksView.getLayoutParams();
				layoutParams.setMarginStart(0);
				layoutParams.setMarginEnd(0);
				layoutParams.bottomMargin = 0;
				linksView.setLayoutParams(layoutParams);
				linksView.setPaddingRelative(0, 0, 0, 0);
				linksAdapter = new ImageGridAdapter();
				// If no display can be reached, size stays at 0 x 0 and the height below comes out
				// negative or clamped.
				if (activity != null && activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay() != null)
					activity.getWindowManager().getDefaultDisplay().getSize(size);
				int topViewHeightPx;
				if (isTablet) {
					// This is the height in pixels taken above the grid, with 0.5 added to round
					// to the nearest pixel.
					topViewHeightPx = (int) (469 * density + 0.5f);
				} else {
					topViewHeightPx = (int) (276 * density + 0.5f);
				}

				// The backdrop fills the rest of the screen. With density 2, a 1600 px screen and
				// a 552 px top, this gives (1600 - 552) / 2 = 524 dp. A phone never goes below 319
				// dp.
				heightInDp = (int) (((size.y - topViewHeightPx)/density) + 0.5f);
				if (!isTablet)
					heightInDp = Math.max(319, heightInDp);
				break;
			}

			case BUTTONS: {
				// Two horizontal rows of buttons are used on every device.
				layoutManager = new GridLayoutManager(linksView.getContext(), 2, RecyclerView.HORIZONTAL, false);
				linksAdapter = new ButtonLinksAdapter();
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linksView.getLayoutParams();
				// The strip is 112 dp tall with a 10 dp bottom margin. With density 2, that is 224
				// px and 20 px.
				layoutParams.bottomMargin = (int) (10 * density + 0.5f);
				layoutParams.height = (int) (112 * density + 0.5f);
				layoutParams.setMarginEnd(0);
				layoutParams.setMarginStart(0);
				// An anchor of 0 detaches the list from the view it would sit below, so only the
				// margins place it.
				layoutParams.addRule(RelativeLayout.BELOW, 0);
				linksView.setLayoutParams(layoutParams);
				linksView.setPaddingRelative(0, 0, 0, 0);
				if (activity != null && activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay() != null)
					activity.getWindowManager().getDefaultDisplay().getSize(size);
				// The backdrop spans the whole display height behind the buttons.
				heightInDp = (int) ((size.y/density) + 0.5f);
				break;
			}

			default: { // case LIST:
				// The layout runs bottom to top while the adapter holds the links reversed. The
				// last link sits at the bottom and the first at the top, so the list reads in
				// config order but is anchored to the bottom.
				layoutManager = new LinearLayoutManager(linksView.getContext(), RecyclerView.VERTICAL, true);
				((LinearLayoutManager) layoutManager).setReverseLayout(true);
				linksAdapter = new ListLinksAdapter(true);
				break;
			}
		}
		linksView.setLayoutManager(layoutManager);
		linksView.setAdapter(linksAdapter);

		ViewGroup.LayoutParams backdropParams = backdropImage.getLayoutParams();
		// Converts the chosen dp height to pixels, rounding to the nearest pixel.
		backdropParams.height = (int) (heightInDp * density + 0.5f);
		backdropImage.setLayoutParams(backdropParams);
	}

	/**
	 * Shows each link as a text row, using its title when it has one and its name otherwise.
	 */
	class ListLinksAdapter extends RecyclerView.Adapter<ListLinksAdapter.ListViewHolder> {
		private List<Link> links;

		ListLinksAdapter(boolean reverseOrder) {
			// Works on its own copy of the fragment's list, so reversing it leaves the shared list
			// in config order. This cast requires the list to be an ArrayList.
			links = (List<Link>) ((ArrayList<Link>) FeaturedFragment.this.links).clone();
			if (reverseOrder) {
				Collections.reverse(links);
			}
		}

		public class ListViewHolder extends RecyclerView.ViewHolder {
			TextView title;
			RippleView view;

			public ListViewHolder(RippleView view) {
				super(view);
				this.view = view;
				this.title = (TextView) this.view.findViewById(R.id.am_li_link_title);
			}
		}

		@Override
		public void onBindViewHolder(ListViewHolder holder, int position) {
			final Link link = links.get(position);
			// Null entries stay blank and get no click listener.
			if (link != null) {
				holder.title.setText(Strings.isNullOrEmpty(link.getTitle())?link.getName():link.getTitle());
				holder.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LinkOpenEvent event = LinkOpenEvent.newInstance(link);
						event.setSourceView(v);
						event.post();
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return links.size();
		}

		@Override
		public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RippleView view = (RippleView) getLayoutInflater().inflate(R.layout.fragment_featured_list_links_item, parent, false);
			return new ListViewHolder(view);
		}
	}

	/**
	 * Shows each link as a card with an image and a title. A tap also logs a tile_pressed
	 * engagement event before opening the link.
	 */
	class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {

		public class ImageViewHolder extends RecyclerView.ViewHolder {
			public CardView card;
			ImageView image;
			TextView title;
			public ImageViewHolder(LinearLayout view) {
				super(view);
				card = (CardView) view.findViewById(R.id.am_li_links_card);
				image = (ImageView) view.findViewById(R.id.am_li_link_image);
				title = (TextView) view.findViewById(R.id.am_li_link_title);
			}
		}

		@Override
		public void onBindViewHolder(ImageViewHolder holder, int position) {
			final Link link = links.get(position);
			Glide.with(holder.image.getContext()).load(link.getImageUrl()).into(holder.image);
			holder.title.setText(link.getTitle());
			holder.card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MeridianAnalytics.logUserEngagementEvent("tile_pressed", link.getTitle());
					LinkOpenEvent event = LinkOpenEvent.newInstance(link);
					event.setSourceView(v);
					event.post();
				}
			});
		}

		@Override
		public int getItemCount() {
			// A null list gives an empty grid.
			return links!=null?links.size():0;
		}

		@Override
		public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_featured_imagegrid_links_item, parent, false);
			return new ImageViewHolder(view);
		}
	}

	/**
	 * Shows each link as a button in the two-row horizontal grid.
	 */
	class ButtonLinksAdapter extends RecyclerView.Adapter<ButtonLinksAdapter.ButtonViewHolder> {
		public class ButtonViewHolder extends RecyclerView.ViewHolder {
			AppCompatButton button;
			public ButtonViewHolder(AppCompatButton itemView) {
				super(itemView);
				this.button = (AppCompatButton) itemView.findViewById(R.id.am_li_button);
			}
		}

		@Override
		public void onBindViewHolder(ButtonViewHolder holder, int position) {
			final Link link = links.get(position);
			holder.button.setText(link.getTitle());
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinkOpenEvent event = LinkOpenEvent.newInstance(link);
					event.setSourceView(v);
					event.post();
				}
			});
			// Tints each button white at alpha 143 of 255, letting the backdrop show through.
			ViewUtils.setBackgroundTint(holder.button, Color.argb(143, 255, 255, 255));
		}

		@Override
		public int getItemCount() {
			return links!=null?links.size():0;
		}

		@Override
		public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			AppCompatButton button = (AppCompatButton) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_featured_button_links_item, parent, false);
			return new ButtonViewHolder(button);
		}
	}
}

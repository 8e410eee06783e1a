/*
 * Shows a page's sections as one scrolling list of link rows, with a header row before each
 * section when the page has more than one. onResume either requests the page through PageRequest
 * or redraws the cached page; the response is stored in the page field and showPage flattens its
 * links, toggles the empty-state views and attaches a new ItemAdapter. The adapter's position math
 * reads the page field on every call, so the page must be set before the adapter is attached.
 * Tapping a row posts a LinkOpenEvent for that row's link.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.ProgressEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.utils.HtmlHelper;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;
import com.valrorio.meridian.views.RippleView;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.List;

public class PageListFragment extends BaseFragment {

	private RecyclerView recyclerView;
	private TextView emptyMessage;
	private ImageView emptyIcon;

	/**
	 * Raw type, because it holds the generic ItemAdapter instance that showPage creates.
	 */
	SectionAdapter adapter;
	Page page;
	private boolean tabbed;
	private MeridianJSONRequest pageRequest;

	/**
	 * Decided per page in showPage and read while binding rows, so every row of a page uses the
	 * same image-or-icon layout.
	 */
	private boolean showImages = true;

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_list, container, false);
		if (getArguments() != null) {
			// The TABBED flag comes from newInstance; it suppresses the progress overlay and the
			// screen log while the fragment sits inside tabs.
			tabbed = getArguments().getBoolean("TABBED");
		}
		this.recyclerView = view.findViewById(R.id.fpl_sections);
		LinearLayoutManager mng = new LinearLayoutManager(inflater.getContext());
		this.recyclerView.setLayoutManager(mng);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MeridianApplication.runApplicationHooks(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume fetches the page; later resumes reuse the stored response without a new
		// request.
		if(null == page) {
			loadPage();
		} else {
			showPage();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RelativeLayout content = view.findViewById(R.id.fpl_content);
		// These views must be found before the first resume, because showPage calls
		// setEmptyVisible, which uses them without a null check.
		emptyIcon = view.findViewById(R.id.fpl_no_page_lists_icon);
		emptyMessage = view.findViewById(R.id.fpl_no_pages_to_display_message);
	}

	/**
	 * Both arguments travel in the fragment's Bundle under "PAGE_ID" and "TABBED", the keys that
	 * loadPage and onCreateView read back.
	 */
	public static PageListFragment newInstance(String pageId, boolean tabbed) {
		PageListFragment fragment = new PageListFragment();
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("PAGE_ID", pageId);
		args.putBoolean("TABBED", tabbed);
		fragment.setArguments(args);
		return fragment;
	}

	public static PageListFragment newInstance(String pageId) {
		return newInstance(pageId, false);
	}

	private void loadPage() {
		if (!tabbed) {
			ProgressEvent.show().post();
		}
		// Cancels any earlier request, so at most one page request started here is pending at a
		// time.
		if (pageRequest != null) {
			pageRequest.cancel();
		}

		PageRequest.PageRequestBuilder builder = new PageRequest.PageRequestBuilder();
		builder.setLocationId(MeridianApplication.getLocationId());
		// With no arguments the page id is sent as null.
		builder.setPageId(getArguments() == null ? null : getArguments().getString("PAGE_ID"));

		builder.setListener(new MeridianRequest.Listener<Page>() {
			@Override
			public void onResponse(Page response) {
				PageListFragment.this.page = response;
				showPage();
				if (!tabbed) {
					ProgressEvent.hide().post();
				}
				MeridianAnalytics.logScreenEvent("page/" + response.getId() + "/" + response.getName());
			}
		});

		builder.setErrorListener(new MeridianRequest.ErrorListener() {
			@Override
			public void onError(Throwable t) {
				logger.error("Error retrieving the sections", t);
				if (!tabbed) {
					// The error path hides the progress overlay as the success path does, so the
					// overlay does not stay up after a failed load.
					ProgressEvent.hide().post();
				}
			}
		});

		pageRequest = builder.build();
		pageRequest.sendRequest();
	}

	/**
	 * Only ever set to true here, so once a "cell_style_2" page has been shown, later showPage
	 * calls keep the detailed layout.
	 */
	private boolean showDetails = false; // if we need to add details to sections (that is "cell_style_2")
	private List<Link> links;
	private void showPage() {
		if (!tabbed) {
			logEvent(page.getName());
        }
		String style = page.getStyle();

		links = new ArrayList<>();
		for (Page.Section section : page.getSections()) {
			links.addAll(section.getLinks());
		}

		// A page counts as empty when it has no sections or when all of its sections have no
		// links.
		boolean empty = page.getSections().size() == 0 || links.size() == 0;
		setEmptyVisible(empty);

		if ("cell_style_2".equals(style)) {
			showDetails = true;
		}

		if (!empty) {
			adapter = new ItemAdapter();

			int correctCount = 0;
			for (Link link : links) {
				if (ValidationUtils.isValidUrl(link.getImageUrl())) {
					correctCount++;
				}
			}

			// Images are shown only if at least 90% of the links have a valid image URL; with 10
			// links, 9 valid URLs gives 9 >= 9.0 and shows images, while 8 hides them for every
			// row.
			showImages = correctCount >= links.size() * 0.9;

			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	protected void logScreenExit() {
		// Cancels the pending page request when the screen is left.
		if (pageRequest != null) {
			pageRequest.cancel();
		}
		super.logScreenExit();
	}

	private class ItemAdapter extends SectionAdapter<SectionAdapter.BaseHolder> {

		@Override
		public void onBindViewHolder(final SectionAdapter.BaseHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			// Header rows only get their section title here; the base class has already set their
			// separator.
			if (getItemViewType(position) == ITEM_TYPE_HEADER) {
				((HeaderHolder) holder).title.setText(getSectionTitleForPosition(position));
			} else {

				final ItemHolder itemHolder = (ItemHolder) holder;
				Link link = getLinkAt(position);

				itemHolder.name.setText(link.getName());

				// details is non-null only for holders built while showDetails was true; an empty
				// description clears any text left over from a recycled row.
				if (PageListFragment.this.showDetails && itemHolder.details != null) {
					if (Strings.isNullOrEmpty(link.getDescription())) {
						itemHolder.details.setText("");
					} else {
						itemHolder.details.setText(HtmlHelper.fromHtml(link.getDescription()));
					}
				}

				// A row shows its image only when its own URL is valid and the page-wide
				// showImages flag is set; other rows fall back to a facility icon, or hide the
				// image area when the page shows no images.
				if (ValidationUtils.isValidUrl(link.getImageUrl()) && PageListFragment.this.showImages) {
					itemHolder.imageContainer.setVisibility(View.VISIBLE);

					com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> request =
							com.bumptech.glide.Glide.with(itemHolder.image.getContext().getApplicationContext()).load(link.getImageUrl());
					// The image is cropped to a circle using Glide's shared bitmap pool.
					request = request.transform(new CropCircleTransformation(com.bumptech.glide.Glide.get(itemHolder.image.getContext()).getBitmapPool()));
					request.into(itemHolder.image);

					itemHolder.image.setVisibility(View.VISIBLE);
					ViewUtils.applyColor(itemHolder.image, MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
					itemHolder.icon.setVisibility(View.GONE);
				} else if (showImages) {
					if (getActivity() != null && link.getPlacemark() != null && link.getPlacemark().getType() != null) {
						// The placemark's type string picks the icon; when the lookup returns no
						// resource id above zero, the icon text is left unchanged.
						Facility.Type facilityType = Facility.Type.fromString(link.getPlacemark().getType());
						int iconId = facilityType.getIconResId(getActivity());
						if (iconId > 0) {
							String iconStr = getString(iconId);
							itemHolder.icon.setText(iconStr);
						}
					} else {
						itemHolder.icon.setText(getString(R.string.ic_generic));
					}
					itemHolder.icon.setStrokeColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
					itemHolder.icon.setStrokeWidth(3);
                    ViewUtils.applyColor(itemHolder.icon, MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());

					itemHolder.image.setVisibility(View.GONE);
					itemHolder.icon.setVisibility(View.VISIBLE);

				} else {
					itemHolder.imageContainer.setVisibility(View.GONE);
				}

				itemHolder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is read at click time with getAdapterPosition, so the link
						// matches the row's current place in the adapter.
						onClickHandler(holder.getAdapterPosition(), itemHolder.root);
					}
				});
			}
		}

		@Override
		public SectionAdapter.BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == ITEM_TYPE_HEADER) {
				return new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_list_section_header, parent, false));
			} else {
                RippleView rootLayout;
				// showDetails chooses between the fat item layout and the plain one.
				if (showDetails) {
					rootLayout = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_list_fat_item, parent, false);
				} else {
					rootLayout = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_list_item, parent, false);
				}
				return new ItemHolder(rootLayout);
			}
		}

		class ItemHolder extends SectionAdapter.BaseHolder {

			RippleView root;
			RelativeLayout imageContainer;
			ImageView image;
			IconView icon;
			TextView name;
			TextView details;

			public ItemHolder(RippleView rootView) {
				super(rootView);
				root = rootView;
				imageContainer = rootView.findViewById(R.id.fpc_section_image_container);
				image = rootView.findViewById(R.id.fpc_section_image);
				icon = rootView.findViewById(R.id.fpc_section_icon);
				name = rootView.findViewById(R.id.fpc_section_name);
                name.setTextColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
				// details is looked up only when showDetails is true, matching the layout choice
				// in onCreateViewHolder; otherwise it stays null.
				if (showDetails){
					details = rootView.findViewById(R.id.fpc_section_details);
				}
			}
		}
	}

	/**
	 * Flattens the page's sections into one position space. With two or more sections each section
	 * takes one header position followed by its links; for sections of 2 and 1 links the positions
	 * are 0 header A, 1 and 2 links of A, 3 header B, 4 link of B. A page with a single section
	 * gets no header, and positions map directly to its links.
	 */
	abstract class SectionAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

		final int ITEM_TYPE_NORMAL = 1;
		final int ITEM_TYPE_HEADER = 0;

		@Override
		public void onBindViewHolder(T holder, int position) {
			if (getItemViewType(position) == ITEM_TYPE_HEADER) {
				// The first header has no separator above it.
				int visibility = position == 0 ? View.GONE : View.VISIBLE;
				((HeaderHolder) holder).separator.setVisibility(visibility);
			}
		}

		Link getLinkAt(int position) {
			int cnt = 0;

			// With a single section there are no header positions, so the position is a direct
			// index into its links.
			if (page.getSections().size() == 1) {
				return page.getSections().get(0).getLinks().get(position);
			}

			for (Page.Section section : page.getSections()) {
				cnt++;

				for(Link link: section.getLinks()) {
					// cnt was advanced past the section's header, so it equals the position of the
					// current link; a header position matches no link and returns null.
					if(cnt == position) {
						return link;
					}
					cnt++;
				}
			}

			return null;
		}

		String getSectionTitleForPosition(int position) {
			int cnt = 0;
			for(Page.Section section: page.getSections()) {
				if(cnt == position) {
					return section.getTitle();
				}
				// Skips the section's header and all its links to reach the next header position.
				cnt += section.getLinks().size() + 1;
			}
			return "";
		}

		@Override
		public int getItemCount() {
			if (page.getSections().size() == 1) {
				return page.getSections().get(0).getLinks().size();
			}

			// One header per section plus every link; sections of 2 and 1 links give 2 + 3 = 5
			// positions.
			int cnt = page.getSections().size();
			for(Page.Section section: page.getSections()) {
				cnt += section.getLinks().size();
			}

			return cnt;
		}

		@Override
		public int getItemViewType(int position) {
			if (page.getSections().size() == 1) {
				return ITEM_TYPE_NORMAL;
			}

			if(position == 0) {
				return ITEM_TYPE_HEADER;
			}

			int cnt = 0;
			for (Page.Section section : page.getSections()) {
				// After adding a section's links plus one, cnt is the position of the next
				// section's header.
				cnt += section.getLinks().size() + 1;
				if(cnt == position) {
					return ITEM_TYPE_HEADER;
				}
			}

			return ITEM_TYPE_NORMAL;
		}

		void onClickHandler(int position, final View view) {
			Link link = getLinkAt(position);

			// Only placemark links attach the tapped row as the event's source view.
			if (link.getKind() == Link.Kind.PLACEMARK) {
				LinkOpenEvent openEvent = LinkOpenEvent.newInstance(link);
				openEvent.setSourceView(view);
				openEvent.post();
			} else {
				LinkOpenEvent.newInstance(link).post();
			}
		}

		class HeaderHolder extends BaseHolder {
			TextView title;
			View separator;

			HeaderHolder(View itemView) {
				super(itemView);
				title = itemView.findViewById(R.id.fpl_section_header);
                title.setTextColor(MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
				separator = itemView.findViewById(R.id.fpl_section_separator);
			}
		}

		public class BaseHolder extends RecyclerView.ViewHolder {

			BaseHolder(View itemView) {
				super(itemView);
			}
		}
	}

	private void setEmptyVisible(boolean empty) {
		if(empty) {
			this.emptyIcon.setVisibility(View.VISIBLE);
			this.emptyMessage.setVisibility(View.VISIBLE);
		}
		else {
			this.emptyIcon.setVisibility(View.GONE);
			this.emptyMessage.setVisibility(View.GONE);
		}
	}
}

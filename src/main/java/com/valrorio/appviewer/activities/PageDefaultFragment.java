/*
 * Shows one page identified by the "PAGE_ID" argument: onResume fetches the page unless it is
 * already held, then resolves its links that point to placemarks or other pages with up to two
 * follow-up requests. Once the shared id lists drain, a PageReadyEvent reaches onPageRequestEvent
 * on the main thread. That handler sets the contact flags, loads the image and HTML description,
 * refreshes the link list and animates the views in. The adapter reads the same page and flags to
 * lay out rows, so the flags must be set before the list is notified of new data.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.PermissionResultEvent;
import com.valrorio.appviewer.events.ProgressEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.PageInfoRequest;
import com.valrorio.appviewer.requests.PagesByIdRequest;
import com.valrorio.appviewer.requests.PlacemarksByIdRequest;
import com.valrorio.appviewer.utils.HtmlHelper;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.RecyclerViewDividerItemDecoration;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;
import com.valrorio.meridian.views.RippleView;
import com.bumptech.glide.Glide;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PageDefaultFragment extends EventBusFragment {

	/**
	 * One decelerating interpolator shared by every instance, used for all entrance animations.
	 */
	private static final Interpolator interpolator = new DecelerateInterpolator();

	/**
	 * Stays null until the page-info request succeeds; once set, onResume skips the network fetch
	 * and reposts PageReadyEvent.
	 */
	private Page page;
    /**
     * Set in onPageRequestEvent; each one that is true adds one contact row, and getItemCount,
     * getItemViewType and onBindViewHolder must all read the same values.
     */
    private boolean hasEmail = false;
    private boolean hasPhone = false;
    private boolean hasWebsite = false;

	private CardView imageCard;
	private ImageView image;
	private ImageView imageWidescreen;
	private ImageView imageFullscreen;
    private RelativeLayout header;
	/**
	 * Created with the fragment and attached in onViewCreated; it reports zero rows while page is
	 * null.
	 */
	private LinkListAdapter adapter = new LinkListAdapter();
	/**
	 * Read from the "TABBED" argument in onViewCreated; when true, onPageRequestEvent skips
	 * logEvent.
	 */
	private boolean tabbed;
	private RecyclerView links;
	private WebView text;
	/**
	 * Holds only the page-info request, so onResume and logScreenExit can cancel it; the follow-up
	 * link requests are not stored here.
	 */
	private MeridianJSONRequest request;

	/**
	 * Same as the two-argument form with tabbed set to false.
	 */
	public static PageDefaultFragment newInstance(String pageId) {
		return newInstance(pageId, false);
	}

	/**
	 * Stores the id and tab flag under the keys that onResume and onViewCreated read back; a fresh
	 * Bundle is made when the fragment has no arguments yet.
	 */
	public static PageDefaultFragment newInstance(String pageId, boolean tabbed) {
		PageDefaultFragment fragment = new PageDefaultFragment();
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("PAGE_ID", pageId);
		args.putBoolean("TABBED", tabbed);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Moves each image up by the header height and the list further up, so animateIn can slide
	 * them back to zero. For example, a 200 px header and a 600 px list put the list at -200*3-600
	 * = -1200. It does nothing unless the inherited active flag is set.
	 */
	private void hideViewsForAnimation() {
		if(!active) return;
		image.setTranslationY(-header.getHeight());
		imageWidescreen.setTranslationY(-header.getHeight());
		imageFullscreen.setTranslationY(-header.getHeight());
		links.setTranslationY((-header.getHeight()*3)-links.getHeight());
		text.setAlpha(0);
	}

	/**
	 * Shows only the image container that matches the layout, and only for a valid image URL; an
	 * unknown layout shows none. Images slide for 400 ms and the list for 700 ms, both after 100
	 * ms. The text fades in after 800 ms, once the slides are nearly done. Only the fade calls
	 * start(); a ViewPropertyAnimator also starts on its own.
	 */
	private void animateIn() {
	    if(ValidationUtils.isValidUrl(page.getImageUrl())) {
            switch (page.getLayout()) {
                case "page_layout_1":
                    imageCard.setVisibility(View.VISIBLE);
                    break;
                case "full_page":
                    imageFullscreen.setVisibility(View.VISIBLE);
                    break;
                case "page_layout_2":
                    imageWidescreen.setVisibility(View.VISIBLE);
                    break;
            }
        }
        links.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);
		image.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(interpolator);
		imageWidescreen.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(interpolator);
        imageFullscreen.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(interpolator);
        links.animate().translationY(0).setDuration(700).setStartDelay(100).setInterpolator(interpolator);
        text.animate().alpha(1).setDuration(400).setStartDelay(800).setInterpolator(interpolator).start();
	}

	/**
	 * Cancels a pending page fetch before the parent's exit handling, so a late response is not
	 * acted on after the screen is left.
	 */
	@Override
	protected void logScreenExit() {
		if (request != null) {
			request.cancel();
		}
		super.logScreenExit();
	}

	/**
	 * Asks for the solid toolbar style while this page is shown.
	 */
	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_page_default, container, false);
	}

	/**
	 * Runs the application hooks with the host activity after the fragment is torn down.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		MeridianApplication.runApplicationHooks(getActivity());
	}

	/**
	 * Needs page to be non-null, which the only two posters of PageReadyEvent in this class
	 * ensure. Runs on the main thread because it can be posted from network callbacks and touches
	 * views.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPageRequestEvent(PageReadyEvent event) {
		MeridianAnalytics.logScreenEvent("page/" + page.getId() + "/" + page.getName());

		hideViewsForAnimation();
		if (!tabbed) {
			logEvent(page.getName());
		}

        // A phone only has to be non-empty, while email and website must pass validation before
        // they get a row.
        hasEmail = ValidationUtils.isValidEmail(page.getEmail());
        hasPhone = !Strings.isNullOrEmpty(page.getPhone());
        hasWebsite = ValidationUtils.isValidUrl(page.getUrl());

		// Glide is given the application context, so the load is tied to the application's
		// lifecycle rather than this fragment's.
		if (ValidationUtils.isValidUrl(page.getImageUrl()) && getContext() != null) {
            switch (page.getLayout()) {
                case "page_layout_1":
                    Glide.with(getContext().getApplicationContext()).load(page.getImageUrl()).into(image);
                    break;
                case "full_page":
                    Glide.with(getContext().getApplicationContext()).load(page.getImageUrl()).into(imageFullscreen);
                    break;
                case "page_layout_2":
                    Glide.with(getContext().getApplicationContext()).load(page.getImageUrl()).into(imageWidescreen);
                    break;
            }
        } else {
            // Without a valid image URL, the card and widescreen containers are hidden; the
            // fullscreen view is not touched here, and animateIn will not show it.
            imageCard.setVisibility(View.GONE);
            imageWidescreen.setVisibility(View.GONE);
        }

		// Uses the assets folder as base URL so relative references in the HTML template resolve
		// to bundled files; an empty description leaves the WebView as it was.
		if (!Strings.isNullOrEmpty(page.getDescription())) {
			text.loadDataWithBaseURL(
					"file:///android_asset/",
					HtmlHelper.loadTemplate(text.getContext(), page.getDescription()),
					"text/html; charset=utf-8",
					"UTF-8",
					null);
		}

		// Comes after the flags are set so the row count and row types agree with the new page.
		adapter.notifyDataSetChanged();
		animateIn();
		// While active stays false, hideViewsForAnimation does nothing, so later PageReadyEvents
		// from onResume do not hide the views again.
		active = false;

		ProgressEvent.hide().post();
	}

    /**
     * Marker event with no data; its only purpose is to bring the page-ready work onto this
     * fragment's main-thread subscriber.
     */
    private class PageReadyEvent extends BaseEvent {
    }

    /**
     * Request code 202 matches the one callPhone uses. The result array is checked for length
     * first because it can be empty when the permission dialog is interrupted.
     */
    @Subscribe
    public void onRequestPermissionResponseEvent(PermissionResultEvent event) {
        if (event.getRequestCode() == 202 && event.getGrantResults().length > 0 && event.getGrantResults()[0] == PackageManager.PERMISSION_GRANTED) {
            callPhone(getContext());
        }
    }

    /**
     * Forwards the result onto the event bus, where onRequestPermissionResponseEvent picks it up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionResultEvent.create(requestCode, permissions, grantResults).post();
    }

    /**
     * Shows progress and cancels any earlier page fetch before deciding between the held page and
     * a new request; super.onResume runs last.
     */
    @Override
	public void onResume() {

		ProgressEvent.show().post();

		if (request != null) {
			request.cancel();
		}

		if (page != null) {
			new PageReadyEvent().post();
			ProgressEvent.hide().post();
		} else {
			PageInfoRequest.PageInfoRequestBuilder builder = new PageInfoRequest.PageInfoRequestBuilder();
			builder.setAppKey(MeridianApplication.getCurrentEditorKey());
			builder.setPageId(getArguments() != null ? getArguments().getString("PAGE_ID") : null);
			builder.setContext(getContext());
			builder.setListener(new MeridianRequest.Listener<Page>() {
				// Synchronized because the placemark and page callbacks each clear their own list
				// and then check both. For example, with two placemark links and one page link,
				// the first response to clear its list finds the other list still full and posts
				// nothing; the second one posts the ready event.
				List<String> placemarkIds = Collections.synchronizedList(new ArrayList<String>());
				List<String> pageIds = Collections.synchronizedList(new ArrayList<String>());

				// Posts the ready event only when neither lookup is still pending; each callback
				// calls it after clearing its list.
				private void maybeFinish() {
					if (placemarkIds.isEmpty() && pageIds.isEmpty()) {
						new PageReadyEvent().post();
					}
				}

				// A placemark link must have an empty name and a URL starting with "placemark/";
				// named links of that form are left as they are.
				private boolean isPlacemarkLink(Link link) {
					return Strings.isNullOrEmpty(link.getName()) && link.getUrl().startsWith("placemark/");
				}

				private boolean isPageLink(Link link) {
					return link.getUrl().startsWith("page/");
				}

				// Takes everything after the first "placemark/"; for example, "placemark/abc"
				// gives index 0 plus 10, which is "abc".
				private String placemarkIdOf(Link link) {
					final String matchUrl = "placemark/";
					final int startPos = link.getUrl().indexOf(matchUrl);
					return link.getUrl().substring(startPos + matchUrl.length());
				}

				// Takes everything after the first "page/"; for example, "page/42" gives index 0
				// plus 5, which is "42".
				private String pageIdOf(Link link) {
					final String matchUrl = "page/";
					final int startPos = link.getUrl().indexOf(matchUrl);
					return link.getUrl().substring(startPos + matchUrl.length());
				}

				private void loadLinkDetails() {
					// With no links, the page is ready at once and no lookups are sent.
					if (page.getLinks().isEmpty()) {
						maybeFinish();
						return;
					}

					// Gathers ids for both lookups before any request is sent, so maybeFinish
					// cannot fire early on one empty list.
					for (final Link link : page.getLinks()) {
						if (isPlacemarkLink(link)) {
							placemarkIds.add(placemarkIdOf(link));
						} else if (isPageLink(link)) {
							pageIds.add(pageIdOf(link));
						}
					}

					// If links exist but none is a placemark or page link, the page is also ready
					// at once.
					if (pageIds.isEmpty() && placemarkIds.isEmpty()) {
						maybeFinish();
						return;
					}

					// Both lookups may be in flight at the same time, and their callbacks can
					// arrive in either order.
					if (!placemarkIds.isEmpty()) {
						PlacemarksByIdRequest.PlacemarksByIdRequestBuilder builder = new PlacemarksByIdRequest.PlacemarksByIdRequestBuilder();
						builder.setAppKey(MeridianApplication.getCurrentEditorKey());
						builder.setPlacemarkIds(placemarkIds);
						builder.setContext(getContext());
						builder.setListener(new MeridianRequest.Listener<List<Placemark>>() {
							@Override
							public void onResponse(List<Placemark> results) {
								// Each placemark link is matched to a result by id and becomes a
								// SHOW_ON_MAP link carrying the map key and placemark; links with
								// no matching result keep their original values.
								for (final Link link : page.getLinks()) {
									if (isPlacemarkLink(link)) {
										final String placemarkId = placemarkIdOf(link);
										for (Placemark placemark : results) {
											if (placemark.getKey().getId().equals(placemarkId)) {
												link.setId(placemark.getKey().getId());
												link.setMapKey(placemark.getKey().getParent());
												link.setName(placemark.getName());
												link.setKind(Link.Kind.SHOW_ON_MAP);
												link.setPlacemark(new WhitelabelPlacemark(placemark));
												break;
											}
										}
									}
								}
								// The list is cleared even when some ids found no match, so the
								// ready event is not held back.
								placemarkIds.clear();
								maybeFinish();
							}
						});
						builder.setErrorListener(new MeridianRequest.ErrorListener() {
							@Override
							public void onError(Throwable error) {
								// On failure the list is still cleared, so the page is shown with
								// its links unresolved.
								logger.error("Error getting the placemarks", error);
								placemarkIds.clear();
								maybeFinish();
							}
						});
						builder.build().sendRequest();
					}
					if (!pageIds.isEmpty()) {
						PagesByIdRequest.PagesByIdRequestBuilder requestBuilder = new PagesByIdRequest.PagesByIdRequestBuilder();
						requestBuilder.setAppKey(MeridianApplication.getCurrentEditorKey());
						requestBuilder.setPageIds(pageIds.toArray(new String[0]));
						requestBuilder.setContext(getContext());
						requestBuilder.setListener(new MeridianRequest.Listener<List<Page>>() {
							@Override
							public void onResponse(List<Page> results) {
								// Inside this loop, the loop variable named page hides the field,
								// so in the inner block page is the fetched target page and not
								// the one being shown.
								for (final Link link : page.getLinks()) {
									if (isPageLink(link)) {
										final String pageId = pageIdOf(link);
										for (Page page : results) {
											if (page.getId().equals(pageId)) {
												link.setId(page.getId());
												link.setName(page.getName());
												link.setPageType(page.getType());
												link.setUrl(page.getUrl());
												link.setKind(Link.Kind.PAGE);
												link.setMode(page.getMode());
												break;
											}
										}
									}
								}
								// Cleared whatever matched, as in the placemark callback, so
								// maybeFinish can complete.
								pageIds.clear();
								maybeFinish();
							}
						});
						requestBuilder.setErrorListener(new MeridianRequest.ErrorListener() {
							@Override
							public void onError(Throwable error) {
								logger.error("Error getting the placemarks", error);
								// Failure clears the pending page ids so the page still becomes
								// ready without page-link details.
								pageIds.clear();
								maybeFinish();
							}
						});
						requestBuilder.build().sendRequest();
					}
				}

				@Override
				public void onResponse(Page result) {
					// The field is set before loadLinkDetails, which walks page.getLinks() and
					// which the lookup callbacks read again.
					page = result;
					loadLinkDetails();
				}
			});
			builder.setErrorListener(new MeridianRequest.ErrorListener() {
				@Override
				public void onError(Throwable error) {
					// Only hides progress; page stays null, so the next onResume fetches again.
					logger.error("Error retrieving the page", error);
					ProgressEvent.hide().post();
				}
			});

			// Kept in the field so a later onResume or logScreenExit can cancel it.
			request = builder.build();

			request.sendRequest();
		}
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The tab flag is read here rather than in onResume because the views and the flag are
		// both needed before any page event arrives.
		if (getArguments() != null) {
			tabbed = getArguments().getBoolean("TABBED");
		}

		header = (RelativeLayout) view.findViewById(R.id.fpd_header);
		imageCard = (CardView) view.findViewById(R.id.fpd_image_card);
		image = (ImageView) view.findViewById(R.id.fpd_image);
		imageWidescreen = (ImageView) view.findViewById(R.id.fpd_image_widescreen);
		imageFullscreen = (ImageView) view.findViewById(R.id.fpd_image_fullscreen);
		// Tints the fullscreen image background with the app theme's primary color.
		ViewUtils.setBackgroundTint(imageFullscreen, MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
		text = (WebView) view.findViewById(R.id.fpd_text);
		links =
				(RecyclerView) view.findViewById(R.id.fpd_links);

		// Fixed size is allowed because rows change only through notifyDataSetChanged, not the
		// list's own bounds.
		links.setHasFixedSize(true);
		links.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
		links.setAdapter(adapter);
		if (getActivity() != null) {
			links.addItemDecoration(new RecyclerViewDividerItemDecoration(getActivity(), RecyclerViewDividerItemDecoration.Style.BOTTOM));
		}
	}

    /**
     * With an activity and no CALL_PHONE grant, it asks for the permission with code 202 and does
     * not call. Otherwise it starts ACTION_CALL with "tel:" plus the trimmed phone.
     */
    private void callPhone(final Context context) {
        if (getActivity() != null && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE}, 202);
        } else {
            String phoneStr = "tel:" + page.getPhone().trim();
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(phoneStr));
            context.startActivity(callIntent);
        }
    }

	/**
	 * Rows come from the page's map links, the three contact flags and the non-map links; all
	 * three row methods must apply the same order.
	 */
	class LinkListAdapter extends RecyclerView.Adapter<LinkListAdapter.LinkViewHolder> {

		@Override
		public LinkViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
			RippleView rippleView = (RippleView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_page_default_list_item,
					viewGroup, false);
			return new LinkViewHolder(rippleView);
		}

		// Rows: map links, then phone, email and website if present, then the other links
		@Override
		public int getItemViewType(int position) {

            // Worked case with 2 map links, a phone and a website but no email: positions 0 and 1
            // give 0, 2 gives 1, 3 gives 2-minus to 0 after the phone and then 3 for the website,
            // and 4 onward give 4.
            if(position <= page.getMapLinks().size() - 1) {
                return 0;
			}

            position -= page.getMapLinks().size();

            if(hasPhone) {
                if (position == 0) {
                    return 1;
                }
                else {
                    --position;
                }
            }
            if(hasEmail) {
                if (position == 0) {
                    return 2;
                }
                else {
                    --position;
                }
            }
            if(hasWebsite) {
                if (position == 0) {
                    return 3;
                }
                else {
                    --position;
                }
            }

			// The reduced position is not returned; onBindViewHolder repeats the subtraction to
			// find the non-map index.
			return 4;
		}

		@Override
		public void onBindViewHolder(LinkViewHolder holder, int position) {

            final Context context = holder.rippleView.getContext();

            // The row type decides which of the page's data sources the position indexes into.
            int type = getItemViewType(position);
            if(type == 0) {
                final Link link;
                try {
                    // A clone is changed to DIRECTIONS so the map link held by page keeps its own
                    // kind; if cloning fails, the row is left unbound.
                    link = (Link) page.getMapLinks().get(position).clone();
                    link.setKind(Link.Kind.DIRECTIONS);
                } catch (CloneNotSupportedException e) {
                    logger.error("Failed to clone link %s", page.getMapLinks().get(position).getId(), e);
                    return;
                }
                // The details line shows the link's name, or its title when the name is empty.
                String linkName = !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();
                if (getActivity() != null) {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_directions));
                }
                holder.title.setText(getString(R.string.fplk_get_directions));
                holder.details.setText(linkName);
                holder.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkOpenEvent.newInstance(link).post();
                    }
                });
            } else {
                // From here, position counts from the first contact row.
                position -= page.getMapLinks().size();

                if (type == 1) {
                    holder.title.setText(getString(R.string.fpd_call));
                    holder.details.setText(page.getPhone());
                    if (getActivity() != null) {
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_phone));
                    }
                    holder.rippleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tablets show the number in a dialog with a close button instead of
                            // placing a call.
                            if (context.getResources().getBoolean(R.bool.isTablet)) {
                                DialogUtils.createAlertDialog(context, context.getString(R.string.fpd_call),
                                        page.getPhone().trim(),
                                        context.getString(R.string.fpd_close), new DialogUtils.DialogClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else {
                                callPhone(context);
                            }
                        }
                    });
                } else if (type == 2) {
                    holder.title.setText(getString(R.string.fpd_send_email));
                    holder.details.setText(page.getEmail());
                    if (getActivity() != null) {
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_mail));
                    }
                    holder.rippleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_SENDTO with a mailto URI targets only email-handling apps.
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:" + page.getEmail()));
                            startActivity(intent);
                        }
                    });
                } else if (type == 3) {
                    holder.title.setText(getString(R.string.fe_visit_website));
                    holder.details.setText(page.getUrl());
                    if (getActivity() != null) {
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_link));
                    }
                    holder.rippleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The website row opens as a new web-page link with an empty name,
                            // using the page's own mode.
                            LinkOpenEvent.newInstance(Link.newWebPage("", page.getUrl(), page.getMode())).post();
                        }
                    });
                } else if (type == 4) {
                    // Removes the contact rows that are present to get the non-map index. For
                    // example, 2 map links plus phone and email turn position 6 into 6-2-1-1 = 2.
                    if (hasPhone) {
                        --position;
                    }
                    if (hasEmail) {
                        --position;
                    }
                    if (hasWebsite) {
                        --position;
                    }

                    final Link link = page.getNonMapLinks().get(position);

                    // The title falls back from name to title to URL, so a row is never left blank
                    // while a URL exists.
                    String displayName = !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();
                    if (Strings.isNullOrEmpty(displayName)) {
                        displayName = link.getUrl();
                    }

                    holder.title.setText(displayName);
                    if (getActivity() != null) {
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_link));
                    }
                    holder.rippleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Links with a valid URL are turned into browser web pages on click,
                            // unless they already have a mode. This changes the link held by page,
                            // so the change stays for later clicks.
                            if (URLUtil.isValidUrl(link.getUrl())) {
                                link.setKind(Link.Kind.PAGE);
                                link.setPageType(Page.Type.WEBPAGE);
                                if (link.getMode() == null) {
                                    link.setMode(Link.Mode.BROWSER);
                                }
                            }
                            LinkOpenEvent.newInstance(link).post();
                        }
                    });
                }
            }
            // Theme colors are applied to every row type; a failed clone returns before this
            // point.
            holder.title.setTextColor(MeridianApplication.getCurrentApp().getTheme().getTextColor());
            ViewUtils.tintImageView(holder.icon, MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
		}

		@Override
		public int getItemCount() {
			
			if(page != null) {
				// Must match the rows getItemViewType can produce: every map and non-map link plus
				// one row per true flag.
				int count = page.getMapLinks().size() + page.getNonMapLinks().size();
	            if (hasEmail) {
	                ++count;
	            }
	            if (hasPhone) {
	                ++count;
	            }
                if (hasWebsite) {
                    ++count;
                }
				return count;
			}
			
			// Zero while the page is still loading, so the list stays empty before the first
			// PageReadyEvent.
			return 0;
		}

		/**
		 * Looks up the row's child views once, so binding does not search the view tree again.
		 */
		public class LinkViewHolder extends RecyclerView.ViewHolder {
			RippleView rippleView;
			ImageView icon;
			TextView title;
			TextView details;

			public LinkViewHolder(RippleView rippleView) {
				super(rippleView);
				this.rippleView = rippleView;
				this.icon = (ImageView) rippleView.findViewById(R.id.fpd_section_icon);
				this.title = (TextView) rippleView.findViewById(R.id.fpd_section_name);
				this.details = (TextView) rippleView.findViewById(R.id.fpd_section_details);
			}
		}
	}
}

/*
 * Shows debug details for one campaign. onStart fetches the campaign by id with the editor key,
 * and when the request completes the list is rebuilt and the host activity's title is updated. The
 * list layout is computed from shared state by BaseDetailsAdapter's row count and position-to-type
 * mapping, and DetailsAdapter fills each row by its type. That state is the campaign, its enter or
 * exit beacon addresses, the cached log lines and the latest visible beacons. Visible beacon
 * updates arrive on ReportBus between onResume and onPause and trigger a rebind so RSSI rows
 * refresh. One row resets the campaign while monitoring is paused, and tapping a log row shares it
 * as plain text.
 */
package com.valrorio.meridian.internal.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.campaigns.Campaign;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.report.ReportBus;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.location.Beacon;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.log.CampaignLogAdapter;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.CampaignInfoRequest;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.RippleView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CampaignDetailsFragment extends Fragment implements MeridianLocationManager.LocationUpdateListener {
	private static final MeridianLogger logger = MeridianLogger.forTag("CampaignDetailsFragment").andFeature(MeridianLogger.Feature.CAMPAIGNS);
	/**
	 * Static, so one campaign and id are shared by every instance of this fragment; onStart
	 * overwrites the id from the arguments and clears the campaign until a response arrives.
	 */
	private static Campaign campaign = null;
	private static String campaignId = null;
	/**
	 * Argument key the activity uses to pass the selected campaign id.
	 */
	static String campaignIdArg = "CampaignId";
	private EditorKey editorKey;
	private RecyclerView recyclerView;
	private MeridianJSONRequest request;
	private BaseDetailsAdapter adapter;
	private MeridianLocationManager locationManager;
	/**
	 * Set by the request's error listener or by missing arguments. It is read by onComplete,
	 * getItemCount and the reset row to switch to the error display.
	 */
	private boolean errorOccurred = false;
	/**
	 * Copy of the latest beacons from ReportBus; while null every RSSI row shows 0.
	 */
	private List<Beacon> visibleBeacons;
	private List<String> campaignLogs;
	/**
	 * Enter or exit beacon addresses of the loaded campaign; each address produces three rows:
	 * header, threshold and RSSI.
	 */
	private ArrayList<String> beaconAddresses;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mr_debug_list_fragment, container, false);
		Context context = getContext();

		RelativeLayout content = (RelativeLayout) view.findViewById(R.id.mr_clf_content);
		if (context != null) {
			content.setBackgroundColor(ContextCompat.getColor(context, Dev.isDarkThemeOn(context) ? R.color.mr_directions_header_dark_theme : R.color.mr_white));
		}

		recyclerView = (RecyclerView) view.findViewById(R.id.mr_dlf_sections);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Initial adapter; with the campaign still null it reports zero rows, or one when an error
		// is flagged.
		adapter = new DetailsAdapter();
		recyclerView.setAdapter(adapter);

		if (getArguments() != null) {
			editorKey = (EditorKey) getArguments().getSerializable("EDITOR_KEY");
			// Created only when arguments exist, then started in onResume and stopped in onPause;
			// without arguments it stays null and both calls are skipped.
			locationManager = new MeridianLocationManager(context, editorKey, this);
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (locationManager != null) {
			locationManager.stopListeningForLocation();
		}

		// Paired with register in onResume, so bus events stop reaching this fragment while it is
		// paused.
		ReportBus.getInstance().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// campaignId is set in onStart, which runs before onResume, so the logs match the id in
		// the current arguments.
		if (campaignId != null) {
			this.campaignLogs = CampaignLogAdapter.getShared().getLogsForCampaign(campaignId);
		}

		if (locationManager != null) {
			locationManager.startListeningForLocation();
		}

		ReportBus.getInstance().register(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (getArguments() != null) {
			campaignId = getArguments().getString(campaignIdArg);
			// Clearing the campaign drops the adapter to the empty or error layout until the new
			// response is parsed.
			campaign = null;
			// With no key or id, no request is sent and getItemCount then reports the single error
			// row.
			if (editorKey == null || campaignId == null) {
				errorOccurred = true;
			} else {
				sendCampaignRequest();
			}
		}
	}

	private void sendCampaignRequest() {
		// Any earlier request is cancelled before being replaced, and the error flag is cleared so
		// only this request's outcome sets it.
		if (request != null) {
			request.cancel();
		}

		errorOccurred = false;
		request = new CampaignInfoRequest.Builder()
			.setAppKey(editorKey)
			.setCampaignId(campaignId)
			.setListener(new MeridianRequest.PageListener<JSONObject>() {
				@Override
				public void onResponse(JSONObject campaignJson) {
					campaign = Campaign.fromJSON(campaignJson);
					// The trigger direction picks which beacon list drives the beacon sections;
					// getSectionTitle labels them ON ENTER or ON EXIT by the same flag.
					if (campaign.getOnEnter()) {
						beaconAddresses = campaign.getEnterBeacons();
					} else {
						beaconAddresses = campaign.getExitBeacons();
					}
				}

				@Override
				public void onComplete() {
					// errorOccurred is true here if the error listener fired for this request;
					// otherwise the list is rebuilt directly.
					if (!errorOccurred) {
						updateDetails();
					} else {
						// The dialog needs an attached activity; when detached, no dialog is shown
						// and the list is not rebuilt.
						if (isAdded()) {
							new AlertDialog.Builder(CampaignDetailsFragment.this.getActivity())
							.setTitle(CampaignDetailsFragment.this.getString(R.string.mr_error_title))
							.setMessage(CampaignDetailsFragment.this.getString(R.string.mr_error_loading_campaign))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.mr_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The list is rebuilt only after the dialog is dismissed, and
									// it then shows the error row.
									updateDetails();
								}
							})
							.show();
						}
					}

					MeridianAnalytics.logScreenEvent("campaignDetails");
				}
			})
			.setErrorListener(new MeridianRequest.ErrorListener() {
				@Override
				public void onError(Throwable e) {
					errorOccurred = true;
					logger.e("Error retrieving the campaign", e);
				}
			}).build();
		request.sendRequest();
	}

	private void updateDetails() {
		// A fresh adapter makes the RecyclerView re-read the count and types from the current
		// campaign, beacon and log state.
		adapter = new DetailsAdapter();
		recyclerView.setAdapter(adapter);

		// The host activity is cast to the listener interface, so it must implement it, as
		// CampaignDebugActivity does, or a ClassCastException is thrown.
		if (isAdded() && getActivity() != null) {
			if (campaign != null) {
				((CampaignListFragment.OnCampaignSelectedListener) getActivity()).onTitleChanged(campaign.getTitle());
			} else if (errorOccurred) {
				((CampaignListFragment.OnCampaignSelectedListener) getActivity()).onTitleChanged(getString(R.string.mr_error_title));
			}
		}
	}

	@Subscribe
	public void onVisibleBeaconDataUpdate(ReportBus.VisibleBeaconsResult visibleBeaconsResult) {
		// Copies the event's list, then rebinds every row so the RSSI values reflect the new data.
		visibleBeacons = new ArrayList<>(visibleBeaconsResult.beacons);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLocationUpdate(MeridianLocation location) {
        //not interested in location
	}

	@Override
	public void onEnableBluetoothRequest() { }

	@Override
	public void onEnableGPSRequest() { }

	@Override
	public void onEnableWiFiRequest() { }

	@Override
	public void onLocationError(Throwable e) { }

	/**
	 * Binds each row according to the view type that BaseDetailsAdapter assigns to its position.
	 */
	private class DetailsAdapter extends BaseDetailsAdapter<BaseDetailsAdapter.BaseViewHolder> {
		/**
		 * Set in onCreateViewHolder before an ItemViewHolder is built, because that constructor
		 * reads it for its theme colours.
		 */
		Context context;

		private class ItemViewHolder extends BaseDetailsAdapter.BaseViewHolder {
			RippleView container;
			TextView titleView;
			TextView detailView;
			ItemViewHolder(RippleView itemView) {
				super(itemView);
				container = itemView;

				titleView = (TextView) itemView.findViewById(R.id.mr_cl_section_name);
				titleView.setTextColor(ContextCompat.getColor(context, Dev.isDarkThemeOn(context) ? R.color.mr_white : R.color.mr_color_secondary));

				detailView = (TextView) itemView.findViewById(R.id.mr_cl_section_detail);
				detailView.setTextColor(ContextCompat.getColor(context, Dev.isDarkThemeOn(context) ? R.color.mr_white : R.color.mr_color_secondary));
			}
		}

		@Override
		public BaseDetailsAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			context = parent.getContext();
			// Type 0 is a section header; every other type shares the item layout and differs only
			// in binding.
			if (viewType == 0) {
				return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mr_list_section_header, parent, false));
			} else {
				RippleView view = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.mr_debug_list_item_fragment, parent, false);
				return new ItemViewHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(BaseDetailsAdapter.BaseViewHolder holder, final int position) {
			// The superclass shows the separator on header rows before the type-specific binding
			// below.
			super.onBindViewHolder(holder, position);
			if (getItemViewType(position) == 0) {
				// section header
				SectionViewHolder section = (SectionViewHolder) holder;
					section.titleView.setText(getSectionTitle(position));
			} else if (getItemViewType(position) == 2) {
				// Reset campaign
				ItemViewHolder item = (ItemViewHolder) holder;

				// On error, the same row shows the loading error instead of a reset action; it is
				// the only row when the campaign is null.
				if (!errorOccurred) {
					item.titleView.setText(R.string.mr_debug_mode_reset_campaign);
					item.container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// Stop monitoring while the campaign is reset, then start it again
							CampaignsService.stopMonitoring(v.getContext(), true);
							// Monitoring restarts in both the success and the failure callback, so
							// it resumes however the reset ends.
							CampaignsService.resetCampaign(v.getContext(), editorKey, campaignId, new MeridianRequest.Listener<Void>() {
								@Override
								public void onResponse(Void response) {
									Toast.makeText(v.getContext(), R.string.mr_debug_mode_reset_succeeded, Toast.LENGTH_SHORT).show();
									CampaignsService.startMonitoring(v.getContext(), editorKey);
								}
							}, new MeridianRequest.ErrorListener() {
								@Override
								public void onError(Throwable e) {
									Toast.makeText(v.getContext(), R.string.mr_debug_mode_reset_failed, Toast.LENGTH_SHORT).show();
									CampaignsService.startMonitoring(v.getContext(), editorKey);
								}
							});
						}
					});
				} else {
					item.titleView.setText(CampaignDetailsFragment.this.getString(R.string.mr_error_loading_campaign));
				}
			} else if (getItemViewType(position) == 3) {
				// Name
				ItemViewHolder item = (ItemViewHolder) holder;
				item.titleView.setText(R.string.mr_debug_mode_title);
				item.detailView.setText(campaign.getTitle());
			} else if (getItemViewType(position) == 4) {
				// ID
				ItemViewHolder item = (ItemViewHolder) holder;
				item.titleView.setText(R.string.mr_debug_mode_id);
				item.detailView.setText(campaign.getKey().getId());
			} else if (getItemViewType(position) == 5) {
				// Action
				ItemViewHolder item = (ItemViewHolder) holder;
				item.titleView.setText(R.string.mr_debug_mode_action);
				// A non-empty target URL marks the action as a link, otherwise as a message; the
				// Target row below applies the same test.
				if (campaign.getTargetUrl() != null && campaign.getTargetUrl().length() > 0) {
					item.detailView.setText(R.string.mr_debug_mode_link);
				} else {
					item.detailView.setText(R.string.mr_debug_mode_message);
				}
			} else if (getItemViewType(position) == 6) {
				// Target
				ItemViewHolder item = (ItemViewHolder) holder;
				if (campaign.getTargetUrl() != null && campaign.getTargetUrl().length() > 0) {
					item.titleView.setText(R.string.mr_debug_mode_target);
					item.detailView.setText(campaign.getTargetUrl());
				} else {
					item.titleView.setText(R.string.mr_debug_mode_message);
					item.detailView.setText((campaign.getMessage()));
				}
			} else if (getItemViewType(position) == 10) {
				// Type
				ItemViewHolder item = (ItemViewHolder) holder;
				item.titleView.setText(R.string.mr_debug_mode_type);
				if (campaign.getType().equalsIgnoreCase("active")) {
					item.detailView.setText(R.string.mr_debug_mode_active);
				} else {
					item.detailView.setText(R.string.mr_debug_mode_passive);
				}
				item.detailView.setText(campaign.getType());
			} else if (getItemViewType(position) == 7) {
				// Status
				ItemViewHolder item = (ItemViewHolder) holder;
				item.titleView.setText(R.string.mr_debug_mode_status);
				if (campaign.isActive()) {
					item.detailView.setText(R.string.mr_debug_mode_active);
				} else {
					item.detailView.setText(R.string.mr_debug_mode_inactive);
					// Inactive campaigns also get a tinted row: a theme colour in dark mode,
					// otherwise a fixed semi-transparent colour.
					item.container.setBackgroundColor(context != null && Dev.isDarkThemeOn(context) ? ContextCompat.getColor(context, R.color.mr_disabled_tint) : Color.argb(50, 253, 78, 30));
				}
			} else if (getItemViewType(position) == 8) {
				// Rule
				ItemViewHolder item = (ItemViewHolder) holder;
				item.titleView.setText(R.string.mr_debug_mode_schedule);
				// Always-broadcast campaigns show a fixed label instead of the rule string.
				if (campaign.isAlwaysBroadcast()) {
					item.detailView.setText(R.string.mr_debug_mode_always);
				} else {
					item.detailView.setText(campaign.getRuleString());
				}
			} else if (getItemViewType(position) == 9) {
				// Last Triggered
				ItemViewHolder item = (ItemViewHolder) holder;
				item.titleView.setText(R.string.mr_debug_mode_last_triggered);
				// Read from the shared campaign log store by campaign id.
				item.detailView.setText(com.valrorio.meridian.log.CampaignLogAdapter.getShared().getLastTriggeredStringForCampaign(campaign.getKey().getId()));
			} else if (getItemViewType(position) == 11) {
				// RSSI Threshold
				ItemViewHolder item = (ItemViewHolder) holder;
				item.titleView.setText(R.string.mr_debug_mode_threshold);
				// The beacon index is (position - 11) / 3; for example, position 12 is beacon 0's
				// threshold row and position 15 is beacon 1's.
				String beaconAddress = beaconAddresses.get((position - 11) / 3);

				// Passive campaigns show no threshold; active ones look up this beacon's address
				// in the threshold map and show - when it is absent.
				if (campaign.getType().equalsIgnoreCase("passive")) {
					item.detailView.setText("-");
				} else {
					Map<String, Integer> thresholds = campaign.getRSSIThreshold();
					if (thresholds != null && thresholds.containsKey(beaconAddress)) {
						String text = "" + thresholds.get(beaconAddress);
						item.detailView.setText(text);
					} else {
						item.detailView.setText("-");
					}
				}
			} else if (getItemViewType(position) == 12) {
				// RSSI
				String beaconAddress = beaconAddresses.get((position - 11) / 3);
				ItemViewHolder item = (ItemViewHolder) holder;
				item.titleView.setText(R.string.mr_debug_mode_rssi);

				// Uses the same (position - 11) / 3 index, so position 13 maps to beacon 0. The
				// first visible beacon with that address supplies the RSSI and returns early; with
				// no match, 0 is shown.
				if (visibleBeacons != null) {
					for (Beacon beacon : visibleBeacons) {
						if (beacon.getAddress().equals(beaconAddress)) {
							String text = "" + beacon.getRssi();
							item.detailView.setText(text);
							return;
						}
					}
				}

				item.detailView.setText("0");
			} else if (getItemViewType(position) == 13) {
				//Logs
				final String logText = campaignLogs.get(position - 11 - (beaconAddresses.size() * 3) - 1);
				// The log index subtracts the 11 fixed rows, three rows per beacon and the logs
				// header; with 2 beacons, position 18 gives 18 - 11 - 6 - 1 = 0, the first log.
				ItemViewHolder item = (ItemViewHolder) holder;
				item.titleView.setText(logText);
				// Log rows carry no detail text, so the detail view is hidden.
				item.detailView.setVisibility(View.GONE);
				// Tapping a log row shares that one entry together with the campaign's name and
				// id.
				item.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareLogs(logText);
					}
				});
			} else {
				// Unhandled type
				logger.e("Unhandled details type %d", getItemViewType(position));
			}
		}

		private void shareLogs(String logText) {
			// Building and starting the share intent needs an attached activity; otherwise nothing
			// happens.
			if (CampaignDetailsFragment.this.getActivity() != null) {
				ShareCompat.IntentBuilder integratorIntentBuilder = ShareCompat.IntentBuilder.from(CampaignDetailsFragment.this.getActivity());
				String logTitle = "Campaign Name: " + campaign.getTitle() + '\n';
				String campaignIdString = " Campaign Id: " + campaign.getKey().getId() + '\n';
				String campaignLogsString = " Campaign Logs: " + '\n' + logText;
				String logData = logTitle + campaignIdString + campaignLogsString;
				integratorIntentBuilder.setText(logData);
				// Marked as plain text so that apps accepting text can handle the intent.
				integratorIntentBuilder.setType("text/plain");
				Intent integratorIntent = integratorIntentBuilder.getIntent();
				CampaignDetailsFragment.this.startActivity(integratorIntent);
			}
		}
	}

	/**
	 * Defines the list layout used by DetailsAdapter: how many rows there are and which view type
	 * each position has, all computed from campaign, beaconAddresses and campaignLogs.
	 */
	private abstract class BaseDetailsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
		@Override
		public int getItemCount() {
			int itemCount = 0;
			// Without a campaign the list is empty, or holds one row (the error row at position 0)
			// when errorOccurred is set.
			if (campaign == null) {
				if (errorOccurred) {
					itemCount++;
				}
				return itemCount;
			}

			int beaconsCount = 0;
			if (beaconAddresses != null) {
				beaconsCount = beaconAddresses.size() * 3;
			}

			int logCount = 0;
			if (campaignLogs != null && campaignLogs.size() != 0) {
				logCount = campaignLogs.size();
			} else {
				// With no logs, the -1 cancels the +1 for the logs header below, so no header is
				// shown.
				logCount = logCount - 1;
			}

			// 11 fixed rows, three per beacon, then one row per log plus the logs header; with 2
			// beacons and 3 logs that gives 11 + 6 + 3 + 1 = 21.
			return itemCount + 11 + beaconsCount + logCount + 1;
		}

		@Override
		public int getItemViewType(int position) {
			// Fixed rows: 0 is reset or error, 1 and 7 are section headers, 2 to 6 are name, ID,
			// type, action and target, and 8 to 10 are status, schedule and last triggered.
			switch (position) {
			case 0:
				return 2;
			case 1:
				return 0;
			case 2:
				return 3;
			case 3:
				return 4;
			case 4:
				return 10;
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 0;
			case 8:
				return 7;
			case 9:
				return 8;
			case 10:
				return 9;
			default:
				// Past the fixed rows, each beacon takes three positions: header (0), threshold
				// (11) and RSSI (12). For example, position 14 gives i = 3, and 3 % 3 = 0, a
				// header.
				int i = position - 11;

				if (i < beaconAddresses.size() * 3) {
					i = i % 3;

					if (i == 0) {
						return 0;
					} else if (i == 1) {
						return 11;
					} else if (i == 2) {
						return 12;
					}
				}

				// The first position after the beacon rows is the logs header, and all later
				// positions are log rows (13).
				if (i - beaconAddresses.size() * 3 == 0) {
					return 0;
				}

				return 13;
			}
		}

		@Override
		public void onBindViewHolder(T holder, int position) {
			if (getItemViewType(position) == 0) {
				// section header
				SectionViewHolder section = (SectionViewHolder) holder;

				section.separatorView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Titles headers by position. Positions 1 and 7 are fixed, later headers show a beacon
		 * address with the trigger direction, and once i / 3 reaches the beacon count the logs
		 * header is used, with the export hint only when logs exist.
		 */
		String getSectionTitle(int position) {
			if (position == 1) {
				return "Info";
			} else if (position == 7) {
				return "Broadcast";
			} else {
				int i = position - 11;
				String trigger = campaign.getOnEnter() ? "ON ENTER" : "ON EXIT";

				if (i / 3 < beaconAddresses.size()) {
					return beaconAddresses.get(i / 3) + " " + trigger;

				} else if (campaignLogs != null && campaignLogs.size() != 0) {
					return "Logs\t(Click Log to Export)";
				}
				return "Logs";
			}
		}

		class SectionViewHolder extends BaseViewHolder {
			TextView titleView;
			View separatorView;

			SectionViewHolder(View itemView) {
				super(itemView);
				titleView = (TextView) itemView.findViewById(R.id.mr_section_header);

				// Uses the fragment's context, which is null when the fragment is detached; the
				// header colour then stays as the layout sets it.
				if (getContext() != null)
					titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.mr_color_primary));
				separatorView = itemView.findViewById(R.id.mr_section_separator);
			}
		}

		/**
		 * Common base type so section and item holders both fit the adapters' single ViewHolder
		 * type parameter.
		 */
		private class BaseViewHolder extends RecyclerView.ViewHolder {
			BaseViewHolder(View itemView) {
				super(itemView);
			}
		}
	}
}

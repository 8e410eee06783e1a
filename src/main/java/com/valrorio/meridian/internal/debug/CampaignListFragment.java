/*
 * Debug screen that lists the app's campaigns by title and id, loaded from CampaignsService each
 * time the fragment starts and cancelled when it stops. The editor key is read from the arguments
 * in onCreateView, so onStart loads nothing when it is missing. The hosting activity receives the
 * screen title and the chosen campaign id only when it implements OnCampaignSelectedListener;
 * otherwise taps do nothing.
 */
package com.valrorio.meridian.internal.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.campaigns.Campaign;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the campaigns of the app (argument "EDITOR_KEY"); a tap tells the host which one was picked.
 */
public class CampaignListFragment extends Fragment {

	/**
	 * Implemented by the hosting activity; the fragment checks with instanceof before each call,
	 * so a host without it is simply not told.
	 */
	public interface OnCampaignSelectedListener {
		void onCampaignSelected(String campaignId);

		void onTitleChanged(String title);
	}

	/**
	 * Shared by the load callback and the adapter; it is replaced wholesale on each response.
	 */
	private final List<Campaign> campaigns = new ArrayList<>();
	private EditorKey editorKey;
	private RecyclerView recyclerView;
	/**
	 * Kept only so onStop can cancel a load that is still pending.
	 */
	private MeridianJSONRequest<JSONObject> request;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mr_debug_list_fragment, container, false);
		recyclerView = view.findViewById(R.id.mr_dlf_sections);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(new ListAdapter());
		// Without arguments the key stays null and onStart skips the load.
		if (getArguments() != null)
			editorKey = (EditorKey) getArguments().getSerializable("EDITOR_KEY");
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() instanceof OnCampaignSelectedListener)
			((OnCampaignSelectedListener) getActivity()).onTitleChanged(getString(R.string.mr_debug_mode_campaigns));
		if (editorKey == null)
			return;
		// A new request is made on every start and replaces the stored one; no error listener is
		// given here, so a failed load leaves the list as it was.
		request = CampaignsService.loadCampaigns(editorKey, new MeridianRequest.Listener<List<Campaign>>() {
			@Override
			public void onResponse(List<Campaign> loaded) {
				// Clearing first keeps repeated starts from duplicating entries.
				campaigns.clear();
				campaigns.addAll(loaded);
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}, null);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Null when no load was started because the key was missing.
		if (request != null)
			request.cancel();
	}

	private class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mr_debug_list_item_fragment, parent, false);
			// An anonymous subclass because ViewHolder is abstract; the row's views are looked up
			// again on each bind.
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Final so the click listener below reports the campaign of this row even after the
			// holder is rebound.
			final Campaign campaign = campaigns.get(position);
			((TextView) holder.itemView.findViewById(R.id.mr_cl_section_name)).setText(campaign.getTitle());
			((TextView) holder.itemView.findViewById(R.id.mr_cl_section_detail)).setText(campaign.getKey().getId());
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The host is asked again on each tap, so a detached fragment, whose
					// getActivity() is null, reports nothing.
					if (getActivity() instanceof OnCampaignSelectedListener)
						((OnCampaignSelectedListener) getActivity()).onCampaignSelected(campaign.getKey().getId());
				}
			});
		}

		@Override
		public int getItemCount() {
			return campaigns.size();
		}
	}
}

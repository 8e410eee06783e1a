/*
 * Shows a bottom sheet about one friend who shares their location. The friend is identified by a
 * key and a display name passed through arguments from newInstance. onStart asks LocationSharing
 * for the friend list and picks the friend whose key matches. updateView then fills the sheet on
 * the UI thread: a spinning loader while no friend is known, or a list of sections once one is. A
 * directions button opens a map link to the friend's location when that location has a map key.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.DateUtils;
import com.valrorio.appviewer.utils.views.BaseSectionAdapter;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.util.Strings;
import com.valrorio.meridian.views.MeridianLoader;
import com.transguardgroup.portal.R;

import java.util.List;

public class FriendSheetFragment extends BaseFragment {

	private final static String FRIEND_NAME_KEY = "FriendSheetFragment.FRIEND_NAME_KEY";
	private final static String FRIEND_KEY = "FriendSheetFragment.FRIEND_KEY";

	private TextView titleView;
	private MeridianLoader loader;
	private FriendSectionAdapter sectionAdapter;

	private String friendName;
	private String friendKey;
	private Friend friend;

	/**
	 * One row of the sheet, holding a label and a value. Priority orders the rows.
	 */
	private static class FriendSectionItem {
		final private int priority;
		final private String name;
		final private String details;

		FriendSectionItem(int priority, String name, String details) {
			this.priority = priority;
			this.name = name;
			this.details = details;
		}
	}

	private static class FriendSectionAdapter extends BaseSectionAdapter<FriendSectionItem> {

		private final Resources resources;

		FriendSectionAdapter(Resources resources) {
			super(FriendSectionItem.class, R.layout.fragment_friend_sheet_item);
			this.resources = resources;
		}

		@Override
		protected void bind(View view, FriendSectionItem item) {
			((TextView) view.findViewById(R.id.ffs_section_name)).setText(item.name);
			((TextView) view.findViewById(R.id.ffs_section_details)).setText(item.details);
		}

		@Override
		public int compare(FriendSectionItem o1, FriendSectionItem o2) {
			return Integer.compare(o1.priority, o2.priority);
		}

		/**
		 * Rebuilds the rows from scratch. The only row added is "last heard", and only when the
		 * friend has a location with a timestamp.
		 */
		public void setFriend(Friend friend) {
			clear();
			if (friend != null && friend.getLocation() != null && friend.getLocation().getTimestamp() != null) {
				// The age is the time since that timestamp in milliseconds. A timestamp 90 000 ms
				// old passes 90000 to formatAge.
				long msAge = System.currentTimeMillis() - friend.getLocation().getTimestamp().getTime();
				add(new FriendSectionItem(0, resources.getString(R.string.fts_last_heard), DateUtils.formatAge(resources, msAge)));
			}
		}
	}

	private void updateView() {

		// The callback from onStart can arrive after the fragment is detached, when the views must
		// not be touched.
		if (!isAdded())
			return;

		titleView.setText(friendName);
		loader.setTintColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());

		if (friend == null)
		{
			loader.setVisibility(View.VISIBLE);
			loader.runAnimation(true);

			sectionAdapter.clear();
			sectionAdapter.notifyDataSetChanged();
		}
		else 
		{
			sectionAdapter.setFriend(friend);
			sectionAdapter.notifyDataSetChanged();
			
			// The loader is hidden and the sheet's loading event posted only on the first update
			// that finds the friend, so later refreshes post nothing.
			if (loader.getVisibility() == View.VISIBLE)
			{
				loader.setVisibility(View.GONE);
				loader.runAnimation(false);
				BottomSheetEvent.forLoading(false).post();
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The arguments are read before super.onCreate, so the key and name are already set once
		// the base fragment initialises.
		if (getArguments() != null) {
			Bundle args = getArguments();
			friendKey = args.getString(FRIEND_KEY);
			friendName = args.getString(FRIEND_NAME_KEY);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_friend_sheet, container, false);
		titleView = (TextView) v.findViewById(R.id.ffs_title);
		loader = (MeridianLoader) v.findViewById(R.id.ffs_loader);

		Button directionsButton = (AppCompatButton) v.findViewById(R.id.ffs_directions_button);

		ViewUtils.setBackgroundTint(directionsButton, MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
		if (getContext() != null) {
			Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_directions);
			if (drawable != null) {
				// Mutating first makes the tint below apply only to this copy of the icon, not to
				// other users of the same drawable.
				drawable.mutate();

				// From Android Q, BlendModeColorFilter is used. Older versions use the PorterDuff
				// form of the same SRC_IN white tint.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					drawable.setColorFilter(
							new BlendModeColorFilter(ContextCompat.getColor(getContext(),
									R.color.white),
									BlendMode.SRC_IN));
				} else {
					drawable.setColorFilter(
							ContextCompat.getColor(getContext(), R.color.white),
							PorterDuff.Mode.SRC_IN);
				}

				int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
				// setCompoundDrawables uses the bounds as given, so they are set here. The icon is
				// shifted 30 dp to the right of the button's start.
				drawable.setBounds(offset, 0, drawable.getIntrinsicWidth() + offset, drawable.getIntrinsicHeight());
				directionsButton.setCompoundDrawables(drawable, null, null, null);
			}
			directionsButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
		}
		directionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing until the friend has loaded with a location that has a map key.
				if (friend != null && friend.getLocation() != null && friend.getLocation().getMapKey() != null) {
					// The sheet is told directions were requested before the map link is opened.
					BottomSheetEvent.directionsRequested().post();

					Link link = Link.newMapLink(friend.getFullName(), friend.getLocation().getMapKey(), DirectionsDestination.forFriend(friend));

					LinkOpenEvent.newInstance(link).post();
				}
			}
		});

		RecyclerView listView = (RecyclerView) v.findViewById(R.id.ffs_data);
		listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

		sectionAdapter = new FriendSectionAdapter(getResources());
		listView.setAdapter(sectionAdapter);


		// Shows the loader, or shows the friend if onStart's callback already stored one before
		// the view existed.
		updateView();

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// No loader when the view was never built (the fragment destroyed before it was shown).
		if (loader != null)
			loader.dispose();
		// Runs the app-wide hooks against the host activity, as on every destroy.
		MeridianApplication.runApplicationHooks(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();

		// Without a key no friend can be matched, so nothing is requested and the loader keeps
		// spinning.
		if (Strings.isNullOrEmpty(friendKey))
			return;

		LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>() {

			@Override
			public void onSuccess(List<Friend> friends) {
				for (Friend friend : friends) {
					if (friend.getKey().equals(friendKey)) {
						// The friend and name are stored before the lifecycle check. If the view
						// is not ready yet, onCreateView's updateView still picks them up.
						FriendSheetFragment.this.friend = friend;
						friendName = friend.getFullName();
						if (!isAdded() || getView() == null || getActivity() == null)
							return;

						// The views are updated on the UI thread because the callback gives no
						// thread guarantee in this code.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateView();
							}
						});
						return;
					}
				}
				// With no match the loader keeps spinning and only an error is logged.
				logger.error("Requested Friend not found", new Throwable());
			}

			@Override
			public void onError(LocationSharingException error) {
				logger.error("Error getting friends list", error);
				if (getActivity() == null || getView() == null)
					return;

				// On failure the loader is stopped and hidden, leaving the section list empty.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loader.setVisibility(View.GONE);
						loader.runAnimation(false);
					}
				});

			}
		});
	}

	public static FriendSheetFragment newInstance(final String friendName, final String friendKey) {
		FriendSheetFragment fragment = new FriendSheetFragment();

		// A newly built fragment has no arguments yet, so a new Bundle is made.
		Bundle args = fragment.getArguments();
		if (args == null)
			args = new Bundle();
		args.putString(FRIEND_NAME_KEY, friendName);
		args.putString(FRIEND_KEY, friendKey);
		fragment.setArguments(args);
		return fragment;
	}
}

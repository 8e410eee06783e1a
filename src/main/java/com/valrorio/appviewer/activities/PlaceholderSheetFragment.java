/*
 * Shows a sheet whose only content is a title. newInstance stores a title and a detail string in
 * the arguments; onCreate reads the title back before onCreateView puts it into the text view.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.transguardgroup.portal.R;

public class PlaceholderSheetFragment extends BaseFragment {

	private String title;

	public PlaceholderSheetFragment() {

	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// The keys must match the ones written in newInstance exactly.
			title = args.getString("PlaceHolderSheetFragment.PLACEMARK_TITLE");
			String detail = args.getString("PlaceHolderSheetFragment.PLACEMARK_DETAIL");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_placeholder_sheet, container, false);
		TextView titleView = view.findViewById(R.id.fph_title);
		titleView.setText(title);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MeridianApplication.runApplicationHooks(getActivity());
	}

	public static PlaceholderSheetFragment newInstance(String title, String detail) {
		PlaceholderSheetFragment fragment = new PlaceholderSheetFragment();
		Bundle args = fragment.getArguments();
		if (args == null) args = new Bundle();
		// The values are put with putSerializable and read back with getString, which works
		// because both are Strings.
		args.putSerializable("PlaceHolderSheetFragment.PLACEMARK_TITLE", title);
		args.putSerializable("PlaceHolderSheetFragment.PLACEMARK_DETAIL", detail);
		fragment.setArguments(args);
		return fragment;
	}
}

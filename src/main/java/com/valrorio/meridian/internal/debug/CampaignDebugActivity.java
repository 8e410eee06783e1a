/*
 * Hosts the campaign debug screens. It reads the editor key and notifications flag from the
 * launching intent and shows a list fragment in the container. When a campaign is picked, it swaps
 * in a details fragment on the back stack. The toolbar serves as the action bar, the up button
 * acts as Back, and the toolbar colours are applied again whenever a fragment changes the title.
 */
package com.valrorio.meridian.internal.debug;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;

public class CampaignDebugActivity extends AppCompatActivity implements CampaignListFragment.OnCampaignSelectedListener {
	/**
	 * Intent extra keys a caller uses to pass the editor key and the notifications flag into this
	 * activity.
	 */
	public static final String EDITOR_KEY_EXTRA = "EDITOR_KEY_EXTRA";
	public static final String NOTIFICATIONS_ACTIVE_EXTRA = "NOTIFICATIONS_ACTIVE_EXTRA";

	private EditorKey editorKey;
	private boolean notificationsActive = false;
	private Toolbar toolbar;

	/**
	 * Colours the toolbar for the current theme: dark theme gets the header colour as background
	 * with white title and icons, and light theme reverses them.
	 */
	private void applyToolbarTheme() {
		toolbar.setBackgroundColor(ContextCompat.getColor(this, Dev.isDarkThemeOn(this) ? R.color.mr_directions_header_dark_theme : R.color.mr_white));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, Dev.isDarkThemeOn(this) ? R.color.mr_white : R.color.mr_directions_header_dark_theme));
		int childColor;

		if (Dev.isDarkThemeOn(this)) {
			childColor = ContextCompat.getColor(getApplicationContext(), R.color.mr_white);
		} else {
			childColor = ContextCompat.getColor(this, R.color.mr_directions_header_dark_theme);
		}

		// Only ImageButton children present at call time are tinted; anything added later stays
		// untinted until this runs again.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);

			if (child instanceof ImageButton) {
				// Q and later use BlendModeColorFilter; older releases get the matching PorterDuff
				// SRC_IN filter with the same colour.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
					((ImageButton) child).getDrawable().setColorFilter(new BlendModeColorFilter(childColor, BlendMode.SRC_IN));
				}
				else {
					((ImageButton) child).getDrawable().setColorFilter(childColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	@Override
	public void onCampaignSelected(String campaignId) {
		// Passes the selected id under the details fragment's argument key and the editor key
		// under EDITOR_KEY, which that fragment reads in onCreateView.
		Fragment details = new CampaignDetailsFragment();
		Bundle args = new Bundle();
		args.putString(CampaignDetailsFragment.campaignIdArg, campaignId);
		args.putSerializable("EDITOR_KEY", editorKey);
		details.setArguments(args);

		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		// The back stack entry lets Back or the up button return to the list.
		t.addToBackStack(null);
		t.replace(R.id.container, details);
		t.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mr_campaign_debug_activity);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		applyToolbarTheme();
		if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// A missing extra leaves editorKey null, and it is forwarded as null to both fragments.
		editorKey = (EditorKey) getIntent().getSerializableExtra(EDITOR_KEY_EXTRA);
        notificationsActive = getIntent().getBooleanExtra(NOTIFICATIONS_ACTIVE_EXTRA, false);

		// Only on first creation; after recreation the fragment manager restores the shown
		// fragment and the back stack itself.
		if (savedInstanceState == null) {
			Fragment fragment = new CampaignListFragment();
			Bundle args = new Bundle();
			args.putSerializable("EDITOR_KEY", editorKey);
			args.putBoolean("NOTIFICATIONS_ACTIVE", notificationsActive);
			fragment.setArguments(args);

			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.replace(R.id.container, fragment);
			t.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves like Back, so from the details screen it pops back to the list.
				onBackPressed();
				return true;
			default:
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTitleChanged(String title) {
		// Called by the details fragment with the loaded campaign title, or an error title; the
		// toolbar theme is applied again after the title is set.
		toolbar.setTitle(title);
		applyToolbarTheme();
	}
}

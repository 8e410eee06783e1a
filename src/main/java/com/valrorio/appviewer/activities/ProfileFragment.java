/*
 * Shows and edits the signed-in user's location-sharing profile: a photo that is picked and
 * cropped, a full name, and, for an existing user, a share-location switch plus revoke-invites and
 * delete-profile buttons. Editing the name or photo sets hasUnsavedChanges, which swaps the
 * toolbar's search item for a save item. Saving creates or updates the user through
 * LocationSharing, then uploads photoUri if one was cropped, and stores the result through
 * WhitelabelPrefsManager. The share switch posts private start and stop events whose main-thread
 * handlers start or stop location posting; the LocationSharing.Listener callbacks then close the
 * progress dialogs and sync the switch. onStart adds the listener and switch handler, and onStop
 * removes them.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.UserChangedEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.ImageUtils;
import com.valrorio.appviewer.utils.LocationSharingNotifier;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.Invite;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.util.Strings;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.transguardgroup.portal.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends EventBusFragment implements LocationSharing.Listener {
	/**
	 * Argument key for the Link stored by newInstanceWithLink. When present, a profile creation
	 * navigates to that link instead of a fresh profile link, and onStart shows the "sharing will
	 * begin" snackbar.
	 */
	private static final String LINK = "PENDING_LINK";

	private ImageView photoView;
	private TextInputEditText fullNameInput;
	private Button revokeInvitesButton;
	/**
	 * Set by name edits and by setPhoto, and cleared by an emptied name, resetMenuState and the
	 * end of onCreateView; onCreateOptionsMenu and onResume read it to pick between the search and
	 * save items.
	 */
	private boolean hasUnsavedChanges;
	/**
	 * Progress dialog shown by onProfileStartSharingEvent; onPostingLocationUpdatesStarted
	 * dismisses it and nulls it through dismissStartingDialog.
	 */
	private Dialog startingDialog;
	/**
	 * Progress dialog shown by onProfileStopSharingEvent; onPostingLocationUpdatesStopped
	 * dismisses it and nulls it.
	 */
	private Dialog stoppingDialog;
	/**
	 * Captured in onCreateOptionsMenu and null before that, so every menu toggle elsewhere checks
	 * it first.
	 */
	private Menu optionsMenu;
	/**
	 * Cropped image set by setPhoto; after a successful create or update it is passed to
	 * uploadUserPhoto.
	 */
	private Uri photoUri;
	/** A picked image waiting for the storage permission; photoUri (uploaded on save) only takes it cropped. */
	private Uri pickedPhotoUri;
	/**
	 * Bound in onCreateView; its change listener is attached in setupShareSwitchListener and
	 * removed in onStop.
	 */
	private SwitchCompat shareSwitch;

	/**
	 * Returns null when the fragment has no context, and the delete button's handler checks for
	 * that. Confirming deletes the profile remotely; success logs the user out, and errors are
	 * handled only while the fragment is still added.
	 */
	private AlertDialog createDeleteProfileDialog() {
		if (getContext() != null) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
			dialogBuilder.setCancelable(true);
			dialogBuilder.setTitle(getResources().getString(R.string.profile_delete_profile_title));
			dialogBuilder.setMessage(getResources().getString(R.string.profile_delete_profile_comment));
			dialogBuilder.setPositiveButton(getResources().getString(R.string.profile_menu_delete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (getContext() != null) {
						LocationSharing.shared().deleteProfile(getContext(), new LocationSharing.Callback<Void>() {
							@Override
							public void onSuccess(Void response) {
								logOutUser();
							}

							@Override
							public void onError(LocationSharingException e) {
								if (isAdded()) {
									// A server message containing this text is treated as lost
									// credentials, which forces a logout rather than showing the
									// generic error.
									if ((e.getErrorMessage() != null) && e.getErrorMessage().contains("Invalid username/password")) {
										handleInvalidCredentials();
									} else {
										DialogUtils.createAlertDialog(getActivity(), getString(R.string.wl_error), getString(R.string.wl_error_generic), "OK", null).show();
									}
								}
							}
						});
					}
				}
			});
			dialogBuilder.setNegativeButton(com.valrorio.meridian.R.string.mr_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = dialogBuilder.create();
			// The dialog closes on back and on an outside tap, as well as through the cancel
			// button.
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
		return null;
	}

	/**
	 * Asks the server for pending invites and shows the revoke button only for a non-empty list. A
	 * null list, an empty list or any failure hides it, except a credential failure, which logs
	 * the user out. onStart hides the button before calling this, so it stays hidden until the
	 * answer arrives.
	 */
	private void updateRevokeInvitesVisibility() {
		LocationSharing.shared().getInvites(new LocationSharing.Callback<List<Invite>>() {
			@Override
			public void onSuccess(List<Invite> invites) {
				if ((invites != null) && (invites.size() > 0)) {
					revokeInvitesButton.setVisibility(View.VISIBLE);
				} else {
					revokeInvitesButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(LocationSharingException e) {
				logger.warn("Error retrieving invites", e);
				if ((e.getErrorMessage() != null) && e.getErrorMessage().contains("Invalid username/password")) {
					handleInvalidCredentials();
				} else {
					revokeInvitesButton.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Drops the stored user and posts UserChangedEvent so listeners can refresh. It then navigates
	 * to the account link when the app has location features, or to a new profile link when it
	 * doesn't. Used after a profile deletion and after a credential failure.
	 */
	private void logOutUser() {
		WhitelabelPrefsManager.getSharedInstance().setFriendsUser(null);
		UserChangedEvent.create().post();
		if (MeridianApplication.getCurrentApp().hasLocationFeatures()) {
			LinkOpenEvent.newInstance(Link.newAccount()).post();
		} else {
			LinkOpenEvent.newInstance(Link.newProfile(null)).post();
		}
		// Reset the location sharing preference to on
		WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(true);
	}

	/**
	 * The dialog is dismissed only while the fragment is added, but the reference is always
	 * cleared, so a repeated call is a no-op.
	 */
	private void dismissStartingDialog() {
		if (startingDialog != null) {
			if (isAdded()) {
				startingDialog.dismiss();
			}
			startingDialog = null;
		}
	}

	/**
	 * Retries every 500 ms, with the first try after 500 ms, until the fragment is added. It then
	 * cancels itself, so the notification is posted once; a fragment that has left its activity
	 * for good cancels it too.
	 */
	private void showSharingNotification() {
		// A java.util.Timer runs its task on its own background thread, not on the main thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isAdded()) {
					timer.cancel();
					LocationSharingNotifier.showLocationSharingNotification(
						getResources(),
						getActivity(),
						R.drawable.ic_friends_pausesharing,
						getString(R.string.friends_location_sharing_title),
						getString(R.string.friends_location_sharing_notification_sharing_location),
						getString(R.string.friends_location_sharing_notification_sharing_location_explain),
						getString(R.string.friends_location_sharing_pause_sharing));
				} else if (getActivity() == null) {
					timer.cancel();
				}
			}
		}, 500, 500);

	}

	/**
	 * Order matters: location posting is stopped while the activity is still known. Only then is
	 * the stored user cleared through logOutUser, and LocationSharing's current user is nulled
	 * last.
	 */
	private void handleInvalidCredentials() {
		if (getContext() != null) {
			Toast.makeText(getContext(), getString(R.string.profile_invalid_credentials), Toast.LENGTH_SHORT).show();
		}

		if (getActivity() != null) {
			LocationSharing.shared().stopPostingLocationUpdates(getActivity());
		}

		logOutUser();

		// Force the User to be logged out
		LocationSharing.shared().setCurrentUser(null);
	}

	/**
	 * True only when the field holds non-null, non-empty text; it gates whether the save item may
	 * appear.
	 */
	private boolean hasFullName() {
		return fullNameInput.getText() != null && !Strings.isNullOrEmpty(fullNameInput.getText().toString());
	}

	/**
	 * Focus is cleared first; the keyboard is then hidden using the focused view's window token,
	 * or null when nothing holds focus.
	 */
	private void hideKeyboard() {
		fullNameInput.clearFocus();
		if (getActivity() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus() == null ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public static ProfileFragment newInstance() {
		return new ProfileFragment();
	}

	/**
	 * Clears the unsaved flag and shows search. Save is hidden only when a name is present; with
	 * an empty name, save keeps whatever visibility it had.
	 */
	private void resetMenuState() {
		hasUnsavedChanges = false;
		if (optionsMenu != null) {
			if (optionsMenu.findItem(R.id.action_search) != null) {
				optionsMenu.findItem(R.id.action_search).setVisible(true);
			}

			if (optionsMenu.findItem(R.id.action_save) != null && hasFullName()) {
				optionsMenu.findItem(R.id.action_save).setVisible(false);
			}
		}
	}

	/**
	 * Does nothing without an activity. Turning the switch on while Bluetooth is off is ignored if
	 * the upload service already runs. Otherwise it may show a Bluetooth dialog (only with
	 * location features and a resumed fragment) and flips the switch back off. That re-enters this
	 * listener with false and posts StopSharingEvent, which its handler ignores because the
	 * service isn't running. With Bluetooth on, it posts StartSharingEvent; turning the switch off
	 * posts StopSharingEvent.
	 */
	private void setupShareSwitchListener() {
		final Activity activity = getActivity();
		if (activity != null) {
			shareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (!Dev.isBluetoothEnabled(activity)) {
							if (LocationSharing.shared().isUploadingServiceRunning()) {
								return;
							}

							if (MeridianApplication.hasLocationFeatures() && getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
								DialogUtils.createMessageDialog(
										activity,
										getString(R.string.friends_location_sharing_share_your_location),
										getString(R.string.friends_location_sharing_turn_ble_on)).show();
							}
							shareSwitch.setChecked(false);
						} else {
							new StartSharingEvent().post();
						}

					} else {
						new StopSharingEvent().post();
					}
				}
			});
		}
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled, and only while the fragment has a context;
		// cancelled pickers or croppers leave the photo unchanged.
		if (resultCode == Activity.RESULT_OK && getContext() != null) {
			logger.info("And it's ok with code %s", requestCode);

			// For request code 1234, the returned data goes through ImageUtils.processPicture and
			// straight to the cropper, without the square, oval and JPEG settings that
			// startCropper applies.
			if (requestCode == 1234) {
				Uri uri = ImageUtils.processPicture(getContext().getContentResolver(), data.getData());
				CropImage.activity(uri).start(getContext(), this);
			}

			// Image picked from the chooser
			if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
				// A chooser result may point to storage that needs the read permission. In that
				// case the uri is parked in pickedPhotoUri until onRequestPermissionsResult grants
				// the permission.
				Uri imageUri = CropImage.getPickImageResultUri(getContext(), data);
				boolean requireStoragePermission = CropImage.isReadExternalStoragePermissionsRequired(getContext(), imageUri);

				if (requireStoragePermission) {
					pickedPhotoUri = imageUri;
					// The same code is checked in onRequestPermissionsResult.
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
				} else {
					startCropper(imageUri);
				}
			}

			// Image returned from the cropper
			if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
				// The cropped uri is handed to setPhoto, which keeps it only if the fragment is
				// visible and its view exists.
				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				setPhoto(result.getUri());
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated fresh each time, so item visibility is rebuilt from
		// hasUnsavedChanges and the current user rather than carried over.
		super.onCreateOptionsMenu(menu, inflater);
		optionsMenu = menu;
		inflater.inflate(R.menu.profile, menu);
		// With unsaved edits, save shows only when a name exists; with none, save is hidden, and
		// search shows only for a signed-in user.
		if (hasUnsavedChanges) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_save).setVisible(hasFullName());
		} else {
			if (MeridianApplication.getLocationSharingUser() == null) {
				menu.findItem(R.id.action_search).setVisible(false);
				menu.findItem(R.id.action_save).setVisible(false);
			} else {
				menu.findItem(R.id.action_search).setVisible(true);
				menu.findItem(R.id.action_save).setVisible(false);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
		final User user = MeridianApplication.getLocationSharingUser();

		// The logged screen name tells apart creating a new profile from viewing an existing one.
		if (MeridianApplication.getLocationSharingUser() == null) {
			logEvent(getString(R.string.profile_create_profile_title));
		} else {
			logEvent(getString(R.string.section_profile_title));
		}

		View view = inflater.inflate(R.layout.fragment_profile, container, false);

		photoView = view.findViewById(R.id.ffcp2_placeholder);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getContext() != null) {
					// Passing the fragment makes the chooser result come back to this fragment's
					// onActivityResult with PICK_IMAGE_CHOOSER_REQUEST_CODE.
					CropImage.startPickImageActivity(getContext(), ProfileFragment.this);
				}
			}
		});

		// A stored photo is loaded over https and cropped to a circle; without one, the
		// placeholder is tinted with the theme's primary color.
		if (user != null && !Strings.isNullOrEmpty(user.getPhotoURL())) {
			photoView.clearColorFilter();

			com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> glideRequest = com.bumptech.glide.Glide.with(photoView.getContext().getApplicationContext()).load(UrlUtils.upgradeToHttps(user.getPhotoURL()));
			glideRequest = glideRequest.transform(new CropCircleTransformation(com.bumptech.glide.Glide.get(photoView.getContext()).getBitmapPool()));
			glideRequest.into(photoView);
		} else {
			photoView.setColorFilter(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue(), PorterDuff.Mode.SRC_ATOP);
		}

		fullNameInput = view.findViewById(R.id.ffcp2_full_name);
		fullNameInput.setTextColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
		ViewUtils.setBackgroundTint(fullNameInput, MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
		// The existing name is set before the text watcher is attached, so filling it in doesn't
		// mark the form as changed; a new user gets focus on the empty field.
		if (user != null) {
			fullNameInput.setText(user.getFullName());
		} else {
			fullNameInput.requestFocus();
		}

		fullNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// before is the number of replaced characters and count the number of new ones.
				// Typing one letter gives 0 and 1; deleting one from "Ann" gives 1 and 0 with
				// length 2. Both mark the form changed. A same-length replacement (1 and 1) leaves
				// the state alone.
				if (before != count && s.length() > 0) {
					hasUnsavedChanges = true;

					if (optionsMenu != null) {
						if (optionsMenu.findItem(R.id.action_search) != null) {
							optionsMenu.findItem(R.id.action_search).setVisible(false);
						}

						if (optionsMenu.findItem(R.id.action_save) != null) {
							optionsMenu.findItem(R.id.action_save).setVisible(true);
							// The save title is rebuilt as a span so it takes the theme's primary
							// color.
							SpannableString spanString = new SpannableString(optionsMenu.findItem(R.id.action_save).getTitle());
							spanString.setSpan(new ForegroundColorSpan(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue()), 0, spanString.length(), 0);
							optionsMenu.findItem(R.id.action_save).setTitle(spanString);
						}
					}
				} else {
					// An emptied name can't be saved, so the flag is cleared and both search and
					// save are hidden.
					if (s.length() == 0) {
						hasUnsavedChanges = false;
						if (optionsMenu != null) {
							if (optionsMenu.findItem(R.id.action_search) != null) {
								optionsMenu.findItem(R.id.action_search).setVisible(false);
							}

							if (optionsMenu.findItem(R.id.action_save) != null) {
								optionsMenu.findItem(R.id.action_save).setVisible(false);
							}
						}
					}
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Resets the flag after setup so the fresh view starts with no pending edits.
		hasUnsavedChanges = false;

		LinearLayout loggedInUserContainer = view.findViewById(R.id.ffcp2_logged_in_user_container);
		revokeInvitesButton = view.findViewById(R.id.ffcp2_revoke_invites);
		Button deleteProfileButton = view.findViewById(R.id.ffcp2_delete_profile);
		shareSwitch = view.findViewById(R.id.profile_share_switch);

		// A user without a profile never sees this container, so the revoke, delete and share
		// controls get no click or change listeners here.
		if (user == null) {
			loggedInUserContainer.setVisibility(View.GONE);
		} else {
			loggedInUserContainer.setVisibility(View.VISIBLE);
			revokeInvitesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() != null) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
						dialog.setTitle(ProfileFragment.this.getString(R.string.account_revoke_invitations_dialog_title));
						dialog.setMessage(ProfileFragment.this.getString(R.string.account_revoke_invitations_dialog_message));
						dialog.setPositiveButton(R.string.account_revoke_invitations_dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The progress dialog uses the button's context, since the
								// confirmation dialog has just been dismissed.
								final Dialog progressDialog = DialogUtils.createProgressDialog(
									revokeInvitesButton.getContext(), getString(R.string.account_location_sharing_revoking));
								progressDialog.show();
								// On success, the button is hidden because no invites remain.
								// Errors with the credential text force a logout, and others show
								// a generic snackbar when the view still exists.
								LocationSharing.shared().revokeAllInvites(new LocationSharing.Callback<Void>() {
									@Override
									public void onSuccess(Void aVoid) {
										progressDialog.dismiss();
										revokeInvitesButton.setVisibility(View.GONE);
										if (getView() != null) {
											Snackbar.make(getView(), getString(R.string.account_location_sharing_revoked), Snackbar.LENGTH_LONG).show();
										}
									}

									@Override
									public void onError(LocationSharingException e) {
										progressDialog.dismiss();
										if ((e.getErrorMessage() != null) && e.getErrorMessage().contains("Invalid username/password")) {
											handleInvalidCredentials();
										} else {
											if (getView() != null) {
												Snackbar.make(getView(), getString(R.string.wl_error_generic), Snackbar.LENGTH_LONG).show();
											}
										}
										logger.error("Error revoking invites", e);
									}
								});
							}
						});
						dialog.setNegativeButton(com.valrorio.meridian.R.string.mr_cancel, null);
						AlertDialog alertDialog = dialog.create();
						alertDialog.show();
						// AlertDialog buttons exist only after show(), so the colors are applied
						// afterwards.
						alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.appviewer_warning_color));
						alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
					}
				}
			});

			if (getActivity() != null) {
				ViewUtils.setBackgroundTint(deleteProfileButton, ContextCompat.getColor(getActivity(), R.color.white));
			}

			deleteProfileButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Null when the fragment has lost its context; then nothing is shown.
					AlertDialog deleteProfileDialog = createDeleteProfileDialog();
					if ((deleteProfileDialog != null) && (getActivity() != null)) {
						deleteProfileDialog.show();
						deleteProfileDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.appviewer_warning_color));
						deleteProfileDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
					}
				}
			});

			setupShareSwitchListener();
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MeridianApplication.runApplicationHooks(getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the save item is handled; any other item returns false so other handlers can take
		// it.
		int id = item.getItemId();

		if (id == R.id.action_save) {
			Context context = getContext();
			String fullName = (fullNameInput.getText() != null) ? fullNameInput.getText().toString() : null;

			// An empty name is refused with a message and the item is still reported as handled.
			if (Strings.isNullOrEmpty(fullName)) {
				DialogUtils.createMessageDialog(
						context,
						getString(R.string.wl_error),
						getString(R.string.friends_location_sharing_full_name_required))
						.show();
				return true;
			}

			// The progress text depends on whether a profile already exists, which also picks the
			// create or update branch below.
			String actionMessage = (MeridianApplication.getLocationSharingUser() == null) ?
					getString(R.string.friends_location_sharing_creating_profile) :
					getString(R.string.friends_location_sharing_updating_profile);
			final Dialog progressDialog = DialogUtils.createProgressDialog(getContext(), actionMessage);
			progressDialog.show();

			// Only the create branch navigates, to the argument link when one was given or to a
			// fresh profile link otherwise.
			final Link link;
			if (getArguments() != null && getArguments().getSerializable(LINK) != null) {
				link = (Link) getArguments().getSerializable(LINK);
			} else {
				link = Link.newProfile(null);
			}

			// The request carries only the name; the update branch adds the existing key and
			// password so the server can match the user.
			User userToUpdate = new User();
			userToUpdate.setFullName(fullName);

			User user = MeridianApplication.getLocationSharingUser();

			// Create branch: the new user is stored first. If a cropped photo exists, it is
			// uploaded and its URL stored on the user. UserChangedEvent and the navigation event
			// are posted only after the upload succeeds, or straight away when there is no photo.
			if (user == null) {
				LocationSharing.shared().createUser(userToUpdate, new LocationSharing.Callback<User>() {
					@Override
					public void onSuccess(final User createdUser) {
						createdUser.setFullName(createdUser.getFullName());

						WhitelabelPrefsManager.getSharedInstance().setFriendsUser(createdUser);

						if (photoUri != null) {
							if (getActivity() != null) {
								LocationSharing.shared().uploadUserPhoto(getActivity(), photoUri, new LocationSharing.Callback<User>() {
									@Override
									public void onSuccess(User user) {
										createdUser.setPhotoURL(user.getPhotoURL());

										WhitelabelPrefsManager.getSharedInstance().setFriendsUser(createdUser);
										if (isAdded()) {
											progressDialog.dismiss();
										}

										UserChangedEvent.create().post();
										LinkOpenEvent.newInstance(link).post();
									}

									@Override
									public void onError(LocationSharingException e) {
										if (isAdded()) {
											progressDialog.dismiss();
											DialogUtils.createMessageDialog(
													getContext(),
													(MeridianApplication.getLocationSharingUser() == null) ? getString(R.string.friends_location_sharing_error_creating_profile) : getString(R.string.friends_location_sharing_error_updating_profile),
													getString(R.string.wl_error_generic)).show();
										}
									}
								});
							}
						} else {
							if (isAdded()) {
								progressDialog.dismiss();
							}
							UserChangedEvent.create().post();
							LinkOpenEvent.newInstance(link).post();
						}
					}

					@Override
					public void onError(LocationSharingException e) {
						if (isAdded()) {
							progressDialog.dismiss();
							DialogUtils.createMessageDialog(
									getContext(),
									(MeridianApplication.getLocationSharingUser() == null) ? getString(R.string.friends_location_sharing_error_creating_profile) : getString(R.string.friends_location_sharing_error_updating_profile),
									getString(R.string.wl_error_generic)).show();
						}
					}
				});
			} else {
				// Update branch: runs the update, stores the returned name on the current user,
				// then uploads any cropped photo. It posts no navigation event.
				userToUpdate.setKey(user.getKey());
				userToUpdate.setPassword(user.getPassword());

				LocationSharing.shared().updateUser(userToUpdate, new LocationSharing.Callback<User>() {
					@Override
					public void onSuccess(User user) {
						// The stored user is read again when the answer arrives; if it has gone,
						// the update is reported as failed.
						final User currentUser = MeridianApplication.getLocationSharingUser();

						if (currentUser == null) {
							if (isAdded()) {
								progressDialog.dismiss();
								DialogUtils.createMessageDialog(
										getContext(),
										(MeridianApplication.getLocationSharingUser() == null) ? getString(R.string.friends_location_sharing_error_creating_profile) : getString(R.string.friends_location_sharing_error_updating_profile),
										getString(R.string.wl_error_generic)).show();
							}
							return;
						}

						currentUser.setFullName(user.getFullName());

						WhitelabelPrefsManager.getSharedInstance().setFriendsUser(currentUser);

						if (photoUri != null) {
							if (getActivity() != null) {
								LocationSharing.shared().uploadUserPhoto(getActivity(), photoUri, new LocationSharing.Callback<User>() {
									@Override
									public void onSuccess(User user) {
										currentUser.setPhotoURL(user.getPhotoURL());

										WhitelabelPrefsManager.getSharedInstance().setFriendsUser(currentUser);

										if (isAdded()) {
											progressDialog.dismiss();
										}
									}

									@Override
									public void onError(LocationSharingException e) {
										if (isAdded()) {
											progressDialog.dismiss();
											DialogUtils.createMessageDialog(
													getContext(),
													(MeridianApplication.getLocationSharingUser() == null) ? getString(R.string.friends_location_sharing_error_creating_profile) : getString(R.string.friends_location_sharing_error_updating_profile),
													getString(R.string.wl_error_generic)).show();
										}
									}
								});
							}
							resetMenuState();
						} else {
							if (isAdded()) {
								progressDialog.dismiss();
							}
						}
					}

					@Override
					public void onError(LocationSharingException e) {
						if (isAdded()) {
							progressDialog.dismiss();
							if ((e.getErrorMessage() != null) && e.getErrorMessage().contains("Invalid username/password")) {
								handleInvalidCredentials();
							} else {
								DialogUtils.createMessageDialog(
										getContext(),
										(MeridianApplication.getLocationSharingUser() == null) ? getString(R.string.friends_location_sharing_error_creating_profile) : getString(R.string.friends_location_sharing_error_updating_profile),
										getString(R.string.wl_error_generic)).show();
							}
						}
					}
				});
				// Runs as soon as the update request is sent, not when it finishes, so the menu
				// returns to search while the progress dialog is up.
				hideKeyboard();

				resetMenuState();
			}

			return true;
		}

		return false;
	}

	@Override
	public void onPause() {
		// Leaving the screen restores the default toolbar (search shown, save hidden) without
		// clearing hasUnsavedChanges; onResume swaps them back if edits remain.
		super.onPause();

		if (optionsMenu != null) {
			if (optionsMenu.findItem(R.id.action_search) != null) {
				optionsMenu.findItem(R.id.action_search).setVisible(true);
			}
			if (optionsMenu.findItem(R.id.action_save) != null) {
				optionsMenu.findItem(R.id.action_save).setVisible(false);
			}
		}

		fullNameInput.clearFocus();
	}

	@Override
	public void onFriendsUpdated(List<Friend> friends) {

	}

	/**
	 * Sharing started: closes the starting dialog, checks the switch and shows the ongoing-sharing
	 * notification. setChecked notifies the switch listener only when the state actually changes.
	 */
	@Override
	public void onPostingLocationUpdatesStarted() {
		dismissStartingDialog();
		if (shareSwitch != null) {
			shareSwitch.setChecked(true);
		}
		showSharingNotification();
	}

	/**
	 * Sharing stopped: closes the stopping dialog, unchecks the switch and records the preference
	 * as not sharing.
	 */
	@Override
	public void onPostingLocationUpdatesStopped() {
		if (stoppingDialog != null) {
			if (isAdded()) {
				stoppingDialog.dismiss();
			}
			stoppingDialog = null;
		}

		if (shareSwitch != null) {
			shareSwitch.setChecked(false);
		}

		//Removing persisted is sharing state
		WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(false);
	}

	/**
	 * Acts only when the upload service isn't running and an activity exists. The app key is set
	 * only if missing. When startPostingLocationUpdates returns false, the dialog is closed at
	 * once; otherwise onPostingLocationUpdatesStarted closes it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProfileStartSharingEvent(StartSharingEvent ev) {
		if (!LocationSharing.shared().isUploadingServiceRunning() && getActivity() != null) {
			//Persisting is sharing
			WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(true);

			startingDialog = DialogUtils.createProgressDialog(
					getActivity(), getString(R.string.friends_location_sharing_starting_location_sharing_service));
			startingDialog.show();

			if (LocationSharing.shared().getAppKey() == null) {
				LocationSharing.shared().setAppKey(MeridianApplication.getCurrentEditorKey());
			}

			boolean startUploading = LocationSharing.shared().startPostingLocationUpdates(getActivity());
			if (!startUploading) {
				dismissStartingDialog();
			}

		}

	}

	/**
	 * Acts only while the upload service runs, so a stop posted while nothing is sharing does
	 * nothing. The stopping dialog stays up until onPostingLocationUpdatesStopped.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProfileStopSharingEvent(StopSharingEvent ev) {
		if (LocationSharing.shared().isUploadingServiceRunning() && getActivity() != null) {

			WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(false);

			stoppingDialog = DialogUtils.createProgressDialog(
					getActivity(), getString(R.string.friends_location_sharing_stopping_sharing));
			stoppingDialog.show();

			LocationSharing.shared().stopPostingLocationUpdates(getActivity());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
			// A request the user dismissed comes back with empty grantResults and, like a denial,
			// ends in the cancel toast.
			if (pickedPhotoUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCropper(pickedPhotoUri);
			} else {
				if (getContext() != null) {
					Toast.makeText(getContext().getApplicationContext(), getString(R.string.permissions_cancel), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restores the save item after onPause hid it, but only while edits are still pending.
		if (hasUnsavedChanges && optionsMenu != null) {
			if (optionsMenu.findItem(R.id.action_search) != null) {
				optionsMenu.findItem(R.id.action_search).setVisible(false);
			}

			if (optionsMenu.findItem(R.id.action_save) != null) {
				optionsMenu.findItem(R.id.action_save).setVisible(true);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A signed-in user with a cached profile is sent to the account screen at once. The early
		// return skips listener registration, the switch setup and the invite check.
		if (MeridianApplication.getLocationSharingUser() != null && MeridianApplication.getCachedUserProfile() != null) {
			LinkOpenEvent.newInstance(Link.newAccount()).post();
			return;
		}
		if (getArguments() != null && getArguments().getSerializable(LINK) != null) {
			if (isAdded() && getView() != null) {
				Snackbar.make(getView(), getString(R.string.friends_location_sharing_will_begin), Snackbar.LENGTH_LONG).show();
			}
		}

		LocationSharing.shared().addListener(this);
		// The app key is set on every start, whereas onProfileStartSharingEvent only fills it in
		// when missing.
		LocationSharing.shared().setAppKey(MeridianApplication.getCurrentEditorKey());

		if (shareSwitch != null) {
			setupShareSwitchListener();
		}

		if (MeridianApplication.getLocationSharingUser() != null) {
			boolean isSharing = WhitelabelPrefsManager.getSharedInstance().isShareMyLocation();
			// The switch listener is already attached here, so a stored state that differs from
			// the switch posts a start or stop event.
			shareSwitch.setChecked(isSharing);
		}

		// Hidden first so the revoke button stays hidden unless updateRevokeInvitesVisibility
		// finds invites.
		revokeInvitesButton.setVisibility(View.GONE);

		if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && LocationSharing.shared().getCurrentUser() != null) {
			updateRevokeInvitesVisibility();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (shareSwitch != null) {
			// Removing the listener stops later setChecked calls from posting sharing events while
			// the fragment is stopped.
			shareSwitch.setOnCheckedChangeListener(null);
		}

		LocationSharing.shared().removeListener(this);
		if (getActivity() != null) {
			// Dialogs still showing are closed, but their references are kept; the listener
			// callbacks clear them later.
			if (startingDialog != null && startingDialog.isShowing()) {
				startingDialog.dismiss();
			}

			if (stoppingDialog != null && stoppingDialog.isShowing()) {
				stoppingDialog.dismiss();
			}
		}
	}

	@Override
	protected boolean isCacheable() {
		// Cacheable for a signed-in user, or for a fragment made without arguments.
		// newInstanceWithLink always sets a Bundle, so with no user its fragments are not cached.
		return MeridianApplication.getLocationSharingUser() != null ||
				getArguments() == null;
	}

	//Other private methods
	private void startCropper(Uri imageUri) {
		if (getContext() != null) {
			CropImage.ActivityBuilder cropImageBuilder = CropImage.activity(imageUri);
			cropImageBuilder.setAspectRatio(1, 1);
			cropImageBuilder.setCropShape(CropImageView.CropShape.OVAL);
			cropImageBuilder.setOutputCompressFormat(Bitmap.CompressFormat.JPEG);
			cropImageBuilder.setOutputCompressQuality(40);
			cropImageBuilder.start(getContext(), this);
		}
	}

	private static class StartSharingEvent extends BaseEvent {
	}

	private static class StopSharingEvent extends BaseEvent {
	}

	// Public
	public static ProfileFragment newInstanceWithLink(Link link) {
		ProfileFragment fragment = ProfileFragment.newInstance();
		Bundle args = new Bundle();
		if (!Strings.isNullOrEmpty(link.getUrl())) {
			args.putSerializable(LINK, link);
		}
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Ignored unless the fragment is user-visible, its view exists and it has a context. It stores
	 * the uri for the next save, rotates the view by the angle ImageUtils reads from the image and
	 * shows it cropped to a circle. The first change marks the form as changed and swaps the menu,
	 * showing save only if a name is present.
	 */
	public void setPhoto(Uri uri) {
		if (getUserVisibleHint() && photoView != null && getContext() != null) {
			photoUri = uri;
			photoView.clearColorFilter();
			photoView.setRotation(ImageUtils.getPhotoRotation(getContext().getApplicationContext(), photoUri));
			com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> glideRequest = com.bumptech.glide.Glide.with(getContext().getApplicationContext()).asDrawable();
			//noinspection ResultOfMethodCallIgnored
			glideRequest = glideRequest.load(uri);
			glideRequest = glideRequest.transform(new CropCircleTransformation(com.bumptech.glide.Glide.get(photoView.getContext()).getBitmapPool()));
			glideRequest.into(photoView);

			if (!hasUnsavedChanges) {
				hasUnsavedChanges = true;

				if (optionsMenu != null) {
					if (optionsMenu.findItem(R.id.action_search) != null) {
						optionsMenu.findItem(R.id.action_search).setVisible(false);
					}

					if (optionsMenu.findItem(R.id.action_save) != null && hasFullName()) {
						optionsMenu.findItem(R.id.action_save).setVisible(true);
					}
				}
			}
		}
	}
}

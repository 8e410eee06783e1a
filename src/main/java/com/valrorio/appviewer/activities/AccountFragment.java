/*
 * Runs the account screen. With no user session it shows a login form that signs in by password or
 * through an SSO browser flow. With a session it shows the user's name, badge, avatar, extra info
 * and links, followed by location-sharing, revoke-invites and logout rows. Account data reaches
 * the views by one path: refreshAccountInfo posts an AccountUpdateEvent, built from cached SSO
 * user info or a UserInfoRequest, and onUpdateUIEvent binds it on the main thread. The share
 * switch posts private Start/StopSharingEvents whose handlers call LocationSharing, and the
 * fragment listens to LocationSharing between onStart and onStop to keep the switch and dialogs in
 * step. A REDIRECT_TO argument from newInstance is opened after login, carried into the SSO result
 * intent, or held behind an invite dialog until a LoginEvent arrives.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.LoginEvent;
import com.valrorio.appviewer.events.ProgressEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.appviewer.requests.LogoutRequest;
import com.valrorio.appviewer.search.SsoConfigRequest;
import com.valrorio.appviewer.search.UserInfoRequest;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.ImageUtils;
import com.valrorio.appviewer.utils.LocationSharingNotifier;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.ValidationUtils;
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
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;
import com.valrorio.meridian.views.AutofitTextView;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login/Info view
 */
public class AccountFragment extends EventBusFragment
        implements LocationSharing.Listener {
    /**
     * Shared by both slide-in animations in animateContentIn, so each view decelerates into place
     * the same way.
     */
    private static final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Holds the picked image while READ_EXTERNAL_STORAGE is being requested, so
     * onRequestPermissionsResult can crop it once the permission is granted.
     */
    private Uri photoUri;
    /**
     * True when loadInvites found at least one invite. onStart resets it and a successful revoke
     * clears it. It feeds canRevokeInvites, so changing it changes the adapter's row count and
     * must be followed by notifyDataSetChanged.
     */
    private boolean hasInvites = false;

    /**
     * Posted by the share switch and by the retry runnable in onAccountStartSharingEvent. It is
     * handled by onAccountStartSharingEvent on the main thread.
     */
    private static class StartSharingEvent extends BaseEvent {
    }

    /**
     * Posted when the share switch turns off and handled by onAccountStopSharingEvent, which
     * ignores it unless the upload service is running.
     */
    private static class StopSharingEvent extends BaseEvent {
    }

    /**
     * Carries the UserInfo from refreshAccountInfo to onUpdateUIEvent, so the views are filled
     * from one place for both the SSO and the token-based paths.
     */
    private static class AccountUpdateEvent extends BaseEvent {
        UserInfo user;

        private AccountUpdateEvent(UserInfo user) {
            this.user = user;
        }

        public static AccountUpdateEvent create(UserInfo user) {
            return new AccountUpdateEvent(user);
        }

        UserInfo getUser() {
            return user;
        }
    }

    /**
     * Whichever layout onCreateView inflated. refreshAccountInfo takes its request context from
     * it, and onUpdateUIEvent binds the account views from it when they are not yet bound.
     */
    private View rootView;

    /**
     * These two fields are set only by setupLoginForm, so they stay null on the logged-in layout.
     */
    private TextInputEditText emailField;
    private TextInputEditText passwordField;

    private Button loginButton;
    private TextView loginText;
    /**
     * Shown when the login button is clicked. It is dismissed by the password login response, by
     * any SSO config failure, at the end of startSsoLogin, or in onStop.
     */
    private ProgressDialog progressDialog;

    /**
     * The account views are set by bindViews and stay null while the invite dialog keeps
     * onViewCreated from binding them. onUpdateUIEvent tests nameView to see whether binding has
     * happened.
     */
    private ImageView avatarView;
    private RelativeLayout userInfoLayout;
    private TextView nameView;
    private RelativeLayout badgeLayout;
    private AutofitTextView badgeText;
    private TextInputLayout moreInfoLayout;
    private TextInputEditText moreInfoField;
    private RecyclerView linksList;
    private LinksAdapter linksAdapter;

    /**
     * Assigned when RecyclerView creates the revoke row. The revoke progress dialog takes its
     * context from it.
     */
    private Button revokeInvitesButton;

    /**
     * Set only when the switch row's view holder is created with location sharing enabled. Every
     * use checks it for null, because it is absent on the login layout, before the list is laid
     * out, or when sharing is off.
     */
    private SwitchCompat shareSwitch;
    /**
     * Created lazily by startSsoLogin and disposed in onDestroy.
     */
    private AuthorizationService authService;
    /**
     * The latest user info request, kept so onStop can cancel it and its callbacks stop reaching
     * this fragment.
     */
    private UserInfoRequest currentRequest;
    /**
     * Shown while posting stops. onPostingLocationUpdatesStopped dismisses it and sets it back to
     * null.
     */
    private Dialog stopSharingDialog;
    /**
     * Shown while posting starts. dismissStartSharingDialog clears it once posting starts or fails
     * to start.
     */
    private Dialog startSharingDialog;
    /**
     * Shown while a FRIENDS redirect waits for a LoginEvent. While it is showing, onStart skips
     * the account refresh and onUpdateUIEvent skips binding.
     */
    private Dialog inviteDialog;

    /**
     * Created by createErrorDialog when loading user info fails, and dismissed in onStop.
     */
    private AlertDialog errorDialog;

    /**
     * The first config returned by loadSsoConfig. It is also stored in WhitelabelPrefsManager and
     * passed to startSsoLogin.
     */
    private SsoConfig ssoConfig;

    /**
     * Set in onStart only when the fragment registered itself with LocationSharing, so onStop
     * removes a listener that was actually added.
     */
    private boolean listening;

    /**
     * Counts the delayed re-posts of StartSharingEvent made while LocationSharing has no current
     * user. After three, the attempt is given up and the counter resets to 0.
     */
    private int retryCount = 0;

    /**
     * Tints the focused field with the theme's primary color and turns it back to light grey on
     * blur. The activity check matters because focus can be lost after the fragment has detached.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ViewUtils.setBackgroundTint(v, MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
            } else if (getActivity() != null){
                ViewUtils.setBackgroundTint(v, ContextCompat.getColor(getActivity(), R.color.appviewer_text_grey_lighter));
            }
        }
    };

    /**
     * The account screen asks for a solid toolbar instead of whatever style the previous screen
     * used.
     */
    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Chooses the layout from whether a session exists. onViewCreated makes the same test, so the
     * form setup matches the inflated layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (MeridianApplication.getUserSession() == null) {
            rootView = inflater.inflate(R.layout.fragment_account_login, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_account, container, false);
            // In right-to-left locales the badge triangle is mirrored horizontally with scaleX -1,
            // so it points toward the opposite side.
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                View badgeTriangle = rootView.findViewById(R.id.facc_badge_triangle);
                badgeTriangle.setScaleX(-1);
            }
        }
        return rootView;
    }

    /**
     * Without a session this only wires up the login form. With a session, a pending REDIRECT_TO
     * is handled first. A FRIENDS link shows the invite dialog and returns without binding any
     * views, and onLoggedInEvent later dismisses the dialog and opens the link. Any other link is
     * opened right away, and the arguments are cleared so it is not opened again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.account_account));
        if (MeridianApplication.getUserSession() == null) {
            setupLoginForm(view);
        } else {
            if (getArguments() != null && getArguments().getSerializable("REDIRECT_TO") != null) {
                Link linkTarget = (Link) getArguments().getSerializable("REDIRECT_TO");
                if (linkTarget == null || linkTarget.getKind() == Link.Kind.FRIENDS) {
                    inviteDialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.friends_location_sharing_accepting_invite));
                    inviteDialog.show();
                    return;
                }

                // it's any other kind of link, so pass it along
                LinkOpenEvent.newInstance(linkTarget).post();
                // Clearing REDIRECT_TO keeps onStart from showing the sharing snackbar, and keeps
                // a later onViewCreated or startSsoLogin from acting on the same link.
                getArguments().clear();
            }

            // Reached both after a forwarded redirect and when there was no redirect. Only the
            // FRIENDS case leaves the views unbound.
            bindViews(view);
        }
    }

    /**
     * Finds the account views, paints the badge with the primary color and attaches a new
     * LinksAdapter. It then shows a first avatar before any user info has loaded. Calling it again
     * replaces the adapter.
     */
    private void bindViews(View view) {
        this.userInfoLayout = (RelativeLayout) view.findViewById(R.id.facc_userinfo);
        this.avatarView = (ImageView) view.findViewById(R.id.facc_avatar);
        this.nameView = (TextView) view.findViewById(R.id.facc_name);
        this.badgeLayout = (RelativeLayout) view.findViewById(R.id.facc_badge_shape);
        this.badgeLayout.setBackgroundColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
        this.badgeText = (AutofitTextView) view.findViewById(R.id.facc_badge);
        this.moreInfoLayout = (TextInputLayout) view.findViewById(R.id.facc_inputlayout_more_info);
        this.moreInfoField = (TextInputEditText) view.findViewById(R.id.facc_more_info);
        this.linksList = (RecyclerView) view.findViewById(R.id.facc_links);
        this.linksList.setLayoutManager(new LinearLayoutManager(linksList.getContext()));
        this.linksAdapter = new LinksAdapter();
        this.linksList.setAdapter(linksAdapter);
        // With a null URL, refreshAvatar shows the location-sharing user's photo if it is valid,
        // and otherwise the default avatar drawable.
        refreshAvatar(null);
    }

    /**
     * Wires up the logged-out layout: login text, the email hint, the login button for the SSO or
     * password path, the guest, create-account and forgot-password buttons, and the visibility of
     * the credential fields.
     */
    private void setupLoginForm(final View root) {
        this.loginText = (TextView) root.findViewById(R.id.facc_login_text);
        // The organization's login text replaces the layout's text only when it is non-empty.
        String loginMessage = MeridianApplication.getCurrentApp().getOrganization().getLoginText();
        if (!Strings.isNullOrEmpty(loginMessage)) {
            this.loginText.setText(loginMessage);
        }
        this.emailField = (TextInputEditText) root.findViewById(R.id.facc_email);
        TextInputLayout emailLayout = (TextInputLayout) root.findViewById(R.id.facc_inputlayout_email);
        if (MeridianApplication.getCurrentApp().getOrganization() != null &&
                !Strings.isNullOrEmpty(MeridianApplication.getCurrentApp().getOrganization().getLoginNameLabel())) {
            // Builds a string resource name from the organization's label. For example, " Badge
            // Number" becomes "badge number", then "badge_number", giving
            // "account_badge_number_hint". getIdentifier returns 0 when no such string exists, and
            // in that case the layout's own hint is kept.
            int emailHint = getResources().getIdentifier("account_" +
                            MeridianApplication.getCurrentApp().getOrganization().getLoginNameLabel().toLowerCase().trim().replace(" ", "_") + "_hint",
                    "string", emailLayout.getContext().getPackageName());
            //use the hint given if it exists
            if (emailHint != 0) {
                emailLayout.setHint(getString(emailHint));
            }
        }
        this.passwordField = (TextInputEditText) root.findViewById(R.id.facc_password);
        this.loginButton = (Button) root.findViewById(R.id.facc_login_button);
        ViewUtils.setBackgroundTint(loginButton, MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same progress dialog covers both login paths. Each path dismisses it once
                // its result or error arrives.
                progressDialog = DialogUtils.createProgressDialog(loginButton.getContext(), getString(R.string.loading));
                progressDialog.show();
                // Hides the keyboard so it does not cover the dialog, using the password field's
                // window token.
                InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                }
                // For SSO, sharing is switched on in the preferences before login starts.
                // loadSsoConfig then leads to startSsoLogin, which hands off to a browser.
                if (MeridianApplication.getCurrentApp().isSsoEnabled()) {
                    WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(true);
                    loadSsoConfig();
                } else {
                    // Reads and trims both fields. If a field has no text, null is passed on to
                    // loginWithPassword as it is.
                    String email = null;
                    if (emailField.getText() != null) {
                        email = emailField.getText().toString().trim();
                    }
                    String password = null;
                    if (passwordField.getText() != null) {
                        password = passwordField.getText().toString().trim();
                    }
                    emailField.clearFocus();
                    passwordField.clearFocus();
                    // Final copies so the response listener below can include the credentials in
                    // the LoginEvent.
                    final String loginEmail = email;
                    final String loginPassword = password;
                    // Only a response listener is given, so a null session is the failure signal
                    // handled below.
                    UserSession.loginWithPassword(loginText.getContext(), email, password, new MeridianRequest.Listener<UserSession>() {
                        @Override
                        public void onResponse(UserSession session) {
                            progressDialog.dismiss();

                            if (session != null) {
                                // On success the session is stored, LoginEvent is posted with the
                                // credentials, and the fields are cleared. Then the pending
                                // redirect, or the home link when there is none, is opened.
                                MeridianApplication.setUserSession(session);
                                LoginEvent.create(loginEmail, loginPassword).post();
                                emailField.setText("");
                                passwordField.setText("");
                                if (getArguments() != null && getArguments().getSerializable("REDIRECT_TO") != null) {
                                    LinkOpenEvent.newInstance((Link) getArguments().getSerializable("REDIRECT_TO")).post();
                                } else {
                                    LinkOpenEvent.newInstance(Link.newHome()).post();
                                }
                            } else {
                                // A failed login clears any session. The dialog is shown only
                                // while the fragment is attached, because the response can arrive
                                // after it has left the screen.
                                MeridianApplication.setUserSession((UserSession) null);
                                if (isAdded()) {
                                    DialogUtils.createMessageDialog(loginText.getContext(),
                                            getString(R.string.account_error),
                                            getString(R.string.account_error_logging_in)).show();
                                }
                            }
                        }
                    });
                }
            }
        });
        // The guest button opens the profile link, wrapping the pending redirect when there is
        // one. It is hidden when location sharing is disabled.
        Button guest = (Button) root.findViewById(R.id.facc_guest_button);
        guest.setTextColor(MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
        guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getArguments() != null && getArguments().getSerializable("REDIRECT_TO") != null) {
                    LinkOpenEvent.newInstance(Link.newProfile((Link) getArguments().getSerializable("REDIRECT_TO"))).post();
                } else {
                    LinkOpenEvent.newInstance(Link.newProfile(null)).post();
                }
            }
        });
        if (!MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            guest.setVisibility(View.GONE);
        }

        // The create-account and forgot-password buttons appear only when the organization
        // supplies a valid URL. Each opens that URL as a hosted web page titled with the button's
        // string.
        Button create = (Button) root.findViewById(R.id.facc_create_account);
        if (ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getOrganization().getCreateAccountUrl())) {
            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkOpenEvent.newInstance(Link.newWebPage(getString(R.string.account_create_account),
                            MeridianApplication.getCurrentApp().getOrganization().getCreateAccountUrl(), Link.Mode.HOSTED)).post();
                }
            });
        } else {
            create.setVisibility(View.GONE);
        }
        Button forgot = (Button) root.findViewById(R.id.facc_forgot_password);
        if (ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getOrganization().getForgotPasswordUrl())) {
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkOpenEvent.newInstance(Link.newWebPage(getString(R.string.account_forgot_password),
                            MeridianApplication.getCurrentApp().getOrganization().getForgotPasswordUrl(), Link.Mode.HOSTED)).post();
                }
            });
        } else {
            forgot.setVisibility(View.GONE);
        }

        // With SSO, credentials are entered in the browser, so both fields are hidden. INVISIBLE
        // keeps the space they take up in the layout. Otherwise they are shown and get the focus
        // tint.
        LinearLayout passwordFieldLayout = (TextInputLayout) root.findViewById(R.id.facc_inputlayout_password);
        if (MeridianApplication.getCurrentApp().isSsoEnabled()) {
            emailLayout.setVisibility(View.INVISIBLE);
            passwordFieldLayout.setVisibility(View.INVISIBLE);
        } else {
            emailLayout.setVisibility(View.VISIBLE);
            passwordFieldLayout.setVisibility(View.VISIBLE);
            this.emailField.setOnFocusChangeListener(focusListener);
            this.passwordField.setOnFocusChangeListener(focusListener);
        }
    }

    /**
     * A non-empty URL gets an oval background in the primary color and is loaded through Glide
     * with a circular crop. A null or empty URL clears the background and loads the default avatar
     * drawable. Both loads are skipped once the fragment has no context.
     */
    private void loadAvatar(String url) {
        if (!Strings.isNullOrEmpty(url)) {
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            drawable.getPaint().setStrokeWidth(Dev.get().dpToPix(4.0F));
            drawable.getPaint().setColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
            avatarView.setBackground(drawable);
            if (getContext() != null) {
                com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> builder = Glide.with(getContext().getApplicationContext())
                        .load(url);
                builder = builder.transform(new CropCircleTransformation(Glide.get(avatarView.getContext()).getBitmapPool()));
                builder.into(avatarView);
            }
        } else {
            avatarView.setBackground(null);
            if (getContext() != null) {
                Glide.with(getContext().getApplicationContext())
                        .load(Integer.valueOf(R.drawable.ic_account_avatar)).into(avatarView);
            }
        }
    }

    /**
     * Rows are laid out in a fixed order: the user's links first, then the share switch, then the
     * revoke row when canRevokeInvites is true, then logout.
     */
    private class LinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private UserInfo user;

        void setUser(UserInfo user) {
            this.user = user;
        }

        @Override
        public int getItemCount() {
            // The count is the links, plus one switch row, plus one logout row, plus one revoke
            // row when allowed. For example, 3 links with invites gives 3 + 2 + 1 = 6, and 0 links
            // without invites gives 2.
            int itemCount = (canRevokeInvites() ? 2 : 1) + 1;
            if (user != null && user.getLinks() != null) {
                return itemCount + user.getLinks().size();
            }
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Row types are 0 for a link, 1 for the switch, 2 for revoke and 3 for logout. With 3
            // links and revoking allowed, positions 0 to 2 are links, 3 is the switch, 4 is revoke
            // and 5 is logout. Without revoking, position 4 is logout.
            int linksSize = user != null &&  user.getLinks() != null ? user.getLinks().size() : 0;
            if (linksSize > 0 && position < linksSize) {
                // links
                return 0;
            }
            if (position - linksSize == 0) {
                // toggle
                return 1;
            }
            if (canRevokeInvites() && position - linksSize == 1) {
                return 2;
            }
            return 3;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only link rows are bound by position. The switch, revoke and logout rows set
            // themselves up in their constructors.
            if (getItemViewType(position) == 0) {
                final LinkViewHolder lHolder = (LinkViewHolder) holder;
                // The position indexes the links list directly, because the links fill the first
                // rows.
                final Link link = user.getLinks().get(position);
                lHolder.nameText.setText(link.getTitle());
                lHolder.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkOpenEvent.newInstance(link).post();
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 falls through to the final branch and gets a link row.
            if (viewType == 1) {
                return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_switch_item, parent, false));
            } else if (viewType == 2) {
                return new RevokeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_revoke_invites_item, parent, false));
            } else if (viewType == 3) {
                return new LogoutViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_logout_item, parent, false));
            } else {
                return new LinkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_links_item, parent, false));
            }
        }

        /**
         * Sets up the share switch row. The states and the two color arrays pair up by index:
         * index 0 is unchecked and index 1 is checked. The checked track uses the primary color at
         * alpha 128 of 255. The listener is attached before the setChecked calls, so a state
         * change made here posts a start or stop event.
         */
        class SwitchViewHolder extends RecyclerView.ViewHolder {

            SwitchViewHolder(View v) {
                super(v);

                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked},  // checked
                };

                int[] thumbColors = new int[]{
                        ContextCompat.getColor(v.getContext(), R.color.appviewer_text_grey_lighter),
                        MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue()
                };

                int[] trackColors = new int[]{
                        ContextCompat.getColor(v.getContext(), R.color.appviewer_text_grey_light),
                        ColorUtils.setAlphaComponent(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue(), 128)
                };

                if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
                    shareSwitch = (SwitchCompat) v.findViewById(R.id.facc_share_switch);
                    shareSwitch.setTrackTintList(new ColorStateList(states, trackColors));
                    shareSwitch.setThumbTintList(new ColorStateList(states, thumbColors));
                    setupShareSwitch();
                    // With Bluetooth off the switch is turned off. Under SSO with loaded user info
                    // it is restored from the saved share choice. In other cases onUpdateUIEvent
                    // sets it later.
                    if (getActivity() != null && !Dev.isBluetoothEnabled(getActivity())) {
                        shareSwitch.setChecked(false);
                    } else {
                        if (MeridianApplication.getCurrentApp().isSsoEnabled() && MeridianApplication.getUserInfo() != null) {
                            shareSwitch.setChecked(WhitelabelPrefsManager.getSharedInstance().isShareMyLocation());
                        }
                    }
                } else {
                    // With sharing disabled, the row's text and switch are hidden and shareSwitch
                    // stays null.
                    TextView switchText = (TextView) v.findViewById(R.id.facc_switch_text);
                    switchText.setVisibility(View.GONE);
                    SwitchCompat switchView = (SwitchCompat) v.findViewById(R.id.facc_share_switch);
                    switchView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The logout row's button goes through stopSharingThenLogout, so location posting is
         * stopped before the session is cleared.
         */
        class LogoutViewHolder extends RecyclerView.ViewHolder {

            LogoutViewHolder(View v) {
                super(v);

                Button logoutButton = (Button) v.findViewById(R.id.facc_logout_button);
                logoutButton.setVisibility(View.VISIBLE);
                logoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopSharingThenLogout();
                    }
                });
            }
        }

        /**
         * canRevokeInvites is checked only when the holder is created. Confirming the dialog
         * revokes every invite. On success the snackbar shows, hasInvites is cleared and
         * notifyDataSetChanged drops the revoke row. An error whose message contains "Invalid
         * username/password" logs the user out; any other error shows a generic snackbar.
         */
        class RevokeViewHolder extends RecyclerView.ViewHolder {

            RevokeViewHolder(View v) {
                super(v);

                revokeInvitesButton = (Button) v.findViewById(R.id.facc_revoke_invites);
                if (canRevokeInvites()) {
                    revokeInvitesButton.setVisibility(View.VISIBLE);
                    revokeInvitesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.account_revoke_invitations_dialog_title));
                            builder.setMessage(getString(R.string.account_revoke_invitations_dialog_message));
                            builder.setPositiveButton(R.string.account_revoke_invitations_dialog_ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    final Dialog progressDialog = DialogUtils.createProgressDialog(
                                            revokeInvitesButton.getContext(),
                                            getString(R.string.account_location_sharing_revoking));
                                    progressDialog.show();

                                    LocationSharing.shared().revokeAllInvites(new LocationSharing.Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void v) {
                                            progressDialog.dismiss();
                                            if (getView() != null) {
                                                Snackbar.make(getView(), getString(R.string.account_location_sharing_revoked), Snackbar.LENGTH_LONG).show();
                                            }
                                            hasInvites = false;
                                            linksAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onError(LocationSharingException e) {
                                            progressDialog.dismiss();
                                            if (e.getErrorMessage() != null && e.getErrorMessage().contains("Invalid username/password")) {
                                                handleInvalidCredentials();
                                            } else if (getView() != null) {
                                                Snackbar.make(getView(), getString(R.string.wl_error_generic), Snackbar.LENGTH_LONG).show();
                                            }
                                            logger.error("Error revoking invites", e);
                                        }
                                    });
                                }

                            });
                            builder.setNegativeButton(com.valrorio.meridian.R.string.mr_cancel, null);
                            AlertDialog al = builder.create();
                            al.show();

                            // Button colors are set after show(), because AlertDialog.getButton
                            // returns null until the dialog has been created.
                            al.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(view.getContext(), R.color.appviewer_warning_color));
                            al.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
                        }
                    });
                }
            }
        }

        /**
         * Holds one link title, drawn in the theme's secondary color. onBindViewHolder sets its
         * text and click action.
         */
        class LinkViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;

            LinkViewHolder(View v) {
                super(v);
                nameText = (TextView) v.findViewById(R.id.facc_link_name);
                nameText.setTextColor(MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
            }
        }
    }

    /**
     * Revoking is offered only when invites were found, location sharing is enabled, and a
     * location-sharing user exists. All three must hold.
     */
    private boolean canRevokeInvites() {
        return hasInvites && MeridianApplication.getCurrentApp().isLocationSharingEnabled() && MeridianApplication.getLocationSharingUser() != null;
    }

    /**
     * Stores the redirect under REDIRECT_TO, reusing existing arguments if there are any. A null
     * redirectTo stores null, which every reader treats as no redirect.
     */
    public static AccountFragment newInstance(Link redirectTo) {
        AccountFragment fragment = new AccountFragment();
        Bundle args;
        if (fragment.getArguments() != null) {
            args = fragment.getArguments();
        } else {
            args = new Bundle();
        }
        args.putSerializable("REDIRECT_TO", redirectTo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when the fragment has no context. The dialog cannot be cancelled with back or
     * an outside touch. Its positive button logs out and its negative button only closes it.
     */
    private AlertDialog createErrorDialog() {
        if (getContext() == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.account_error));
        builder.setMessage(getResources().getString(R.string.account_error_loading));
        builder.setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                stopSharingThenLogout();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.wl_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Each request code is checked in turn, and only results marked RESULT_OK are handled. For
     * request code 1234, the returned data goes through ImageUtils.processPicture and into the
     * cropper with default settings. The chooser's result goes to startCrop, after a permission
     * request if one is needed. The crop's result is uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent results) {
        if (resultCode == Activity.RESULT_OK && getContext() != null) {
            logger.debug("And it's ok with code %s", requestCode);
            if (requestCode == 1234) {
                CropImage.activity(ImageUtils.processPicture(getContext().getContentResolver(), results.getData())).start(getContext(), this);
            }

            if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                Uri imageUri = CropImage.getPickImageResultUri(getContext(), results);

                boolean requirePermissions = CropImage.isReadExternalStoragePermissionsRequired(
                        getContext(),
                        imageUri);
                // The URI is kept in photoUri because the permission answer arrives in a separate
                // callback.
                if (requirePermissions) {
                    photoUri = imageUri;
                    this.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                            CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                } else {
                    startCrop(imageUri);
                }
            }

            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // startCrop's result comes back here, and its cropped file URI becomes the new
                // profile photo.
                uploadPhoto(CropImage.getActivityResult(results).getUri());
            }
        }
    }

    /**
     * Continues the chooser flow only if the storage permission was granted and a URI is waiting.
     * Otherwise a toast says the action was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            if (photoUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCrop(photoUri);
            } else if (getContext() != null) {
                Toast.makeText(getContext().getApplicationContext(), getString(R.string.permissions_cancel), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing before the account views are bound, for a null URI, or when location sharing is
     * off. On success the returned user is saved in the preferences and the account info is
     * refreshed, so the avatar is redrawn. On failure the error is only logged.
     */
    public void uploadPhoto(Uri uri) {
        if (avatarView == null) {
            return;
        }

        if (uri != null && MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            final ProgressDialog progress = DialogUtils.createProgressDialog(getContext(), getString(R.string.friends_location_sharing_uploading_photo));
            progress.show();
            LocationSharing.shared().uploadUserPhoto(avatarView.getContext(), uri, new LocationSharing.Callback<User>() {
                @Override
                public void onSuccess(User user) {
                    WhitelabelPrefsManager.getSharedInstance().setFriendsUser(user);
                    if (isAdded()) {
                        progress.dismiss();
                        refreshAccountInfo();
                    }
                }

                @Override
                public void onError(LocationSharingException e) {
                    logger.error("Error uploading users image", e);
                    if (isAdded()) {
                        progress.dismiss();
                    }
                }
            });
        }
    }

    // crop and resize
    private void startCrop(Uri uri) {
        if (getContext() != null) {
            CropImage.ActivityBuilder builder = CropImage.activity(uri);
            builder.setAspectRatio(1, 1);
            builder.setCropShape(CropImageView.CropShape.OVAL);
            builder.setOutputCompressFormat(Bitmap.CompressFormat.JPEG);
            builder.setOutputCompressQuality(40);
            builder.start(getContext(), this);
        }
    }

    @Override
    public void onFriendsUpdated(List<Friend> friends) {
    }

    /**
     * Closes the start dialog and checks the switch. If that changes the switch, its listener
     * posts StartSharingEvent, which returns at once because the service is now running. The
     * sharing notification is then queued.
     */
    @Override
    public void onPostingLocationUpdatesStarted() {
        dismissStartSharingDialog();
        if (shareSwitch != null) {
            shareSwitch.setChecked(true);
        }

        scheduleSharingNotice();
    }


    /**
     * The stop dialog is dismissed only while attached, but its reference is cleared in every
     * case. Unchecking the switch and storing false keeps the UI and the preference in step with
     * the service.
     */
    @Override
    public void onPostingLocationUpdatesStopped() {
        if (stopSharingDialog != null) {
            if (isAdded())  {
                stopSharingDialog.dismiss();
            }
            stopSharingDialog = null;
        }
        if (shareSwitch != null) {
            shareSwitch.setChecked(false);
        }
        WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(false);
    }

    /**
     * Used by onStop. It does nothing once the activity is gone, and closes only the dialogs that
     * are actually showing.
     */
    private void dismissDialogs(Dialog start, Dialog stop) {
        if (getActivity() == null) {
            return;
        }

        if (start != null && start.isShowing()) {
            start.dismiss();
        }

        if (stop != null && stop.isShowing()) {
            stop.dismiss();
        }
    }

    /**
     * Returns at once if posting is already running, which also absorbs the repeat post from
     * setChecked(true). While LocationSharing has no user yet, the event is posted again after 500
     * ms. With retryCount going 0, 1, 2, 3, the fourth such event gives up, resets the count and
     * unchecks the switch. The Handler uses the main looper, because this runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountStartSharingEvent(StartSharingEvent event) {
        if (LocationSharing.shared().isUploadingServiceRunning()) {
            return;
        }

        if (LocationSharing.shared().getCurrentUser() == null) {
            if (retryCount < 3) {
                // the location sharing user isn't set yet, retry in 500 ms
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new StartSharingEvent().post();
                    }
                }, 500);
                retryCount++;
            } else {
                retryCount = 0;
                if (shareSwitch != null) {
                    shareSwitch.setChecked(false);
                }
            }
            return;
        }
        // Once a user exists, the share choice is saved, the start dialog shown and invites
        // loaded. The app key is set if it is missing, and posting is started. A false return
        // closes the dialog at once; otherwise onPostingLocationUpdatesStarted closes it.
        retryCount = 0;
        WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(true);
        startSharingDialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.friends_location_sharing_starting_location_sharing_service));
        startSharingDialog.show();
        loadInvites();

        if (getActivity() != null) {
            if (LocationSharing.shared().getAppKey() == null) {
                LocationSharing.shared().setAppKey(MeridianApplication.getAppEditorKey());
            }

            if (!LocationSharing.shared().startPostingLocationUpdates(getActivity())) {
                dismissStartSharingDialog();
            }
        }
    }

    private void dismissStartSharingDialog() {
        if (startSharingDialog != null) {
            if (isAdded()) {
                startSharingDialog.dismiss();
            }
            startSharingDialog = null;
        }
    }

    /**
     * Returns unless posting is running, so unchecking the switch from code while sharing is off
     * has no effect. Otherwise it saves false, shows the stop dialog, and leaves
     * onPostingLocationUpdatesStopped to close it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountStopSharingEvent(StopSharingEvent event) {
        if (!LocationSharing.shared().isUploadingServiceRunning()) {
            return;
        }

        WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(false);
        stopSharingDialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.friends_location_sharing_stopping_sharing));
        stopSharingDialog.show();

        if (getActivity() != null) {
            LocationSharing.shared().stopPostingLocationUpdates(getActivity());
        }
    }

    /**
     * Called from onPostingLocationUpdatesStarted, so each start of posting creates its own Timer
     * and its own timer thread.
     */
    private void scheduleSharingNotice() {
        // Fires every 500 ms on the Timer's own thread until the fragment is added, then cancels
        // itself and shows the sharing notification once. Once the fragment has left its activity
        // for good, it cancels without showing it.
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
     * The location-sharing user's photo takes priority, with its URL upgraded to HTTPS. Otherwise
     * the given URL goes to loadAvatar. When sharing is enabled, tapping the avatar offers a
     * choice list. Index 0 opens the image chooser. Index 1, remove, is offered only when the user
     * had a valid photo at the moment this method ran.
     */
    private void refreshAvatar(String url) {
        final User currentUser = MeridianApplication.getLocationSharingUser();
        if (currentUser != null) {
            if (ValidationUtils.isValidUrl(currentUser.getPhotoURL())) {
                if (getContext() != null) {
                    com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> builder = Glide.with(getContext().getApplicationContext())
                            .load(UrlUtils.upgradeToHttps(currentUser.getPhotoURL()));
                    builder = builder.transform(new CropCircleTransformation(Glide.get(avatarView.getContext()).getBitmapPool()));
                    builder.into(avatarView);
                }
            } else {
                // no valid photo URL, fall back to the given image
                loadAvatar(url);
            }
        } else {
            loadAvatar(url);
        }

        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] options;
                    if (currentUser != null && ValidationUtils.isValidUrl(currentUser.getPhotoURL())) {
                        options = new String[] { getString(R.string.friends_location_sharing_select_picture), getString(R.string.friends_location_sharing_remove) };
                    } else {
                        options = new String[] { getString(R.string.friends_location_sharing_select_picture) };
                    }

                    DialogUtils.createChoiceDialog(v.getContext(), options, new DialogUtils.ChoiceListener() {
                        @Override
                        public void onChoice(int which) {
                            if (which == 0) {
                                if (getContext() != null) {
                                    CropImage.startPickImageActivity(getContext(), AccountFragment.this);
                                }
                            } else if (which == 1) {
                                // On success the user without a photo is saved and the screen
                                // refreshed. On failure the error is logged, and an
                                // invalid-credentials message logs the user out.
                                LocationSharing.shared().removeUserPhoto(new LocationSharing.Callback<User>() {
                                    @Override
                                    public void onSuccess(User user) {
                                        WhitelabelPrefsManager.getSharedInstance().setFriendsUser(user);
                                        refreshAccountInfo();
                                    }

                                    @Override
                                    public void onError(LocationSharingException e) {
                                        logger.error("Error deleting users image", e);
                                        if (e.getErrorMessage() != null && e.getErrorMessage().contains("Invalid username/password")) {
                                            handleInvalidCredentials();
                                        }
                                    }
                                });
                            }
                        }
                    }).show();
                }
            });
        }
    }

    /**
     * Attaches the switch listener. onStop removes it, so both the switch row and onStart call
     * this. Turning the switch on with Bluetooth off and no running service shows a message, but
     * only while the app is in the foreground, and flips the switch back off. That reverse change
     * posts a StopSharingEvent, which is ignored because nothing is running.
     */
    private void setupShareSwitch() {
        final Activity activity = getActivity();
        if (activity != null) {
            shareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // if the switch is turned on
                    if (isChecked) {
                        if (!Dev.isBluetoothEnabled(activity)) {
                            if (!LocationSharing.shared().isUploadingServiceRunning()) {
                                if (MeridianApplication.isInForeground()) {
                                    DialogUtils.createMessageDialog(activity,
                                            getString(R.string.friends_location_sharing_share_your_location),
                                            getString(R.string.friends_location_sharing_turn_ble_on)).show();
                                }
                                shareSwitch.setChecked(false);
                            }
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

    /**
     * On failure the invite dialog is closed and an error is shown whose OK reloads the account
     * info. On success a pending FRIENDS redirect is cleared from the arguments before its link is
     * opened, so it runs once. Other redirects are left in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedInEvent(LoginEvent event) {
        if (!event.isSuccess()) {
            if (inviteDialog != null && inviteDialog.isShowing()) {
                inviteDialog.dismiss();
            }
            if (getContext() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
                builder.setCancelable(true);
                builder.setTitle(getResources().getString(R.string.account_error));
                builder.setMessage(getResources().getString(R.string.wl_error_generic));
                builder.setPositiveButton(getResources().getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        refreshAccountInfo();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            if (inviteDialog != null && inviteDialog.isShowing()) {
                inviteDialog.dismiss();
            }
            if (getArguments() != null && getArguments().getSerializable("REDIRECT_TO") != null) {
                Link linkTarget = (Link) getArguments().getSerializable("REDIRECT_TO");
                if (linkTarget != null && linkTarget.getKind() == Link.Kind.FRIENDS) {
                    getArguments().clear();
                    LinkOpenEvent.newInstance(linkTarget).post();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registers with LocationSharing and sets the app key when sharing is enabled. hasInvites is
     * reset so the revoke row stays hidden until loadInvites answers. Without a session nothing
     * more is needed for the login form. While the invite dialog is up, the account refresh is
     * left to later events.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            LocationSharing.shared().addListener(this);
            listening = true;
            LocationSharing.shared().setAppKey(MeridianApplication.getAppEditorKey());
        }
        hasInvites = false;
        if (getArguments() != null && getArguments().getSerializable("REDIRECT_TO") != null && isAdded() && getView() != null) {
            Snackbar.make(getView(), getString(R.string.friends_location_sharing_will_begin), Snackbar.LENGTH_LONG).show();
        }
        if (MeridianApplication.getUserSession() == null) {
            return;
        }

        if (inviteDialog == null || !inviteDialog.isShowing()) {
            if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && LocationSharing.shared().getCurrentUser() != null) {
                loadInvites();
            }
            // The progress indicator is hidden by whichever refreshAccountInfo callback finishes,
            // or by onStop.
            ProgressEvent.show().post();
            refreshAccountInfo();
        }

        // Restores the switch listener that onStop removed, and turns the switch off if Bluetooth
        // was turned off in the meantime.
        if (shareSwitch != null) {
            setupShareSwitch();
            if (getActivity() != null && !Dev.isBluetoothEnabled(getActivity())) {
                shareSwitch.setChecked(false);
            }
        }

    }

    /**
     * Under SSO the cached user info is reposted; if there is none, nothing is posted. Otherwise,
     * with a non-empty access token, a UserInfoRequest loads the user. Its response posts the
     * update event, and its error shows the logout-or-OK dialog. Both hide the progress indicator.
     */
    private void refreshAccountInfo() {
        if (MeridianApplication.getCurrentApp().isSsoEnabled()) {
            if (MeridianApplication.getUserInfo() != null) {
                AccountUpdateEvent.create(MeridianApplication.getUserInfo()).post();
                ProgressEvent.hide().post();
            }
        } else {
            if (!Strings.isNullOrEmpty(MeridianApplication.getUserSession().getAccessToken())) {
                UserInfoRequest.Builder builder = new UserInfoRequest.Builder();
                builder.setAccessToken(MeridianApplication.getUserSession().getAccessToken());
                builder.setContext(rootView.getContext());
                builder.setListener(new MeridianRequest.Listener<UserInfo>() {
                    @Override
                    public void onResponse(UserInfo response) {
                        AccountUpdateEvent.create(response).post();
                        ProgressEvent.hide().post();
                    }
                });
                builder.setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        if (getActivity() != null) {
                            // createErrorDialog returns null without a context. The activity check
                            // just above means a context is present here.
                            errorDialog = createErrorDialog();
                            errorDialog.show();
                            errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.appviewer_warning_color));
                        }
                        logger.error("Error retrieving info", t);
                        ProgressEvent.hide().post();
                    }
                });
                // Kept in currentRequest so onStop can cancel the request.
                currentRequest = builder.build();
                currentRequest.sendRequest();
            }
        }
    }

    /**
     * Requests the SSO configs for the app editor key's id, page by page. Results are gathered
     * until onComplete. No configs, or a request error, dismisses the login progress and shows an
     * error. Otherwise the first config is saved and used to start the browser login.
     */
    private void loadSsoConfig() {
        SsoConfigRequest.Builder builder = new SsoConfigRequest.Builder();
        builder.setLocation(MeridianApplication.getAppEditorKey().getId(), false);
        builder.setListener(new MeridianRequest.PageListener<List<SsoConfig>>() {
            // One list per call, because the listener is created anew each time, so repeated login
            // attempts do not mix results.
            List<SsoConfig> configs = new ArrayList<>();

            @Override
            public void onResponse(List<SsoConfig> response) {
                configs.addAll(response);
            }

            @Override
            public void onComplete() {
                if (configs.size() == 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (getActivity() != null) {
                        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
                        errorBuilder.setCancelable(false);
                        errorBuilder.setTitle(getString(R.string.account_error));
                        errorBuilder.setPositiveButton(getString(R.string.mr_ok), null);
                        errorBuilder.setMessage(getString(R.string.account_no_SSO_config));
                        AlertDialog errorDialog = errorBuilder.create();
                        errorDialog.show();
                    }
                } else {
                    ssoConfig = configs.get(0);
                    WhitelabelPrefsManager.getSharedInstance().setSsoConfig(ssoConfig);
                    logger.debug("Using sso %s", ssoConfig);
                    if (getActivity() != null) {
                        // The decor view is used only as a Context for the intents that
                        // startSsoLogin builds.
                        startSsoLogin(getActivity().getWindow().getDecorView(), ssoConfig);
                    }
                }
            }
        });
        builder.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable t) {
                logger.warn("Error getting SSO information", t);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (getActivity() != null) {
                    showErrorDialog(getString(R.string.wl_error_generic));
                }
            }
        });
        builder.build().sendRequest();
    }

    /**
     * Sets hasInvites from whether any invites came back; null and empty both count as none. The
     * adapter is then told to add or drop the revoke row. On error the flag is cleared, and an
     * invalid-credentials message also logs the user out.
     */
    private void loadInvites() {
        LocationSharing.shared().getInvites(new LocationSharing.Callback<List<Invite>>() {
            @Override
            public void onSuccess(List<Invite> invites) {
                if (invites == null || invites.size() == 0) {
                    hasInvites = false;
                } else {
                    hasInvites = true;
                }

                if (linksAdapter != null) {
                    linksAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(LocationSharingException e) {
                if (e.getErrorMessage() != null && e.getErrorMessage().contains("Invalid username/password")) {
                    handleInvalidCredentials();
                }
                hasInvites = false;
                logger.warn("Error retrieving invites", e);
            }
        });
    }

    /**
     * Cancels the pending user info request and detaches the switch listener, so checked changes
     * while stopped post nothing. It also unregisters from LocationSharing and closes every dialog
     * this fragment may be showing.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (currentRequest != null) {
            currentRequest.cancel();
        }

        if (shareSwitch != null) {
            shareSwitch.setOnCheckedChangeListener(null);
        }

        if (listening) {
            LocationSharing.shared().removeListener(this);
        }

        if (errorDialog != null && getActivity() != null) {
            errorDialog.dismiss();
        }

        dismissDialogs(startSharingDialog, stopSharingDialog);

        ProgressEvent.hide().post();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (inviteDialog != null && inviteDialog.isShowing()) {
            inviteDialog.dismiss();
        }
    }

    /**
     * Releases the AppAuth service created by startSsoLogin before handing the activity to the
     * application's hooks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (authService != null) {
            authService.dispose();
        }

        MeridianApplication.runApplicationHooks(getActivity());
    }

    /**
     * Builds an AppAuth authorization-code request from the config's authorization and token
     * endpoints, passing null as the registration endpoint. Success and failure both return to
     * MainActivity through PendingIntents. The login progress dialog is dismissed at the end
     * whether or not a browser was found.
     */
    private void startSsoLogin(View rootView, SsoConfig ssoConfig) {
        AuthorizationServiceConfiguration serviceConfig =
                new AuthorizationServiceConfiguration(
                        Uri.parse(ssoConfig.getAuthEndpoint()),
                        Uri.parse(ssoConfig.getTokenEndpoint()),
                        null
                );

        String clientId = ssoConfig.getClientId();
        Uri redirectUri = Uri.parse(getString(R.string.sso_redirect_uri));
        AuthorizationRequest.Builder authRequestBuilder;

        // The builder constructor throws on invalid inputs, such as a blank client id, and that is
        // reported as a missing SSO config.
        try {
            authRequestBuilder =
                    new AuthorizationRequest.Builder(
                            serviceConfig,
                            clientId,
                            "code",
                            redirectUri
                    );
        } catch (Exception ex) {
            logger.error("Error starting SSO", ex);
            if (getActivity() != null) {
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
                errorBuilder.setCancelable(false);
                errorBuilder.setTitle(getString(R.string.account_error));
                errorBuilder.setMessage(getString(R.string.account_no_SSO_config));
                errorBuilder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog errorDialog = errorBuilder.create();
                errorDialog.show();
            }
            return;
        }

        // All three scopes are passed as one space-separated array element.
        authRequestBuilder.setScopes(new String[] {"openid profile email"});

        String loginHint = WhitelabelPrefsManager.getSharedInstance().getLoginHint();
        if (loginHint != null) {
            authRequestBuilder.setLoginHint(loginHint);
        }

        AuthorizationRequest authRequest = authRequestBuilder.build();

        // The service is created once and reused. Without an activity the login is abandoned here.
        if (authService == null) {
            if (getActivity() != null) {
                authService = new AuthorizationService(getActivity());
            } else {
                return;
            }
        }
        Intent successIntent = new Intent(rootView.getContext(), MainActivity.class);
        successIntent.setAction("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE");
        // The running MainActivity takes the result in onNewIntent (AppAuth's screen above it is cleared).
        successIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The config travels as JSON so that MainActivity receives it along with the authorization
        // response.
        successIntent.putExtra("SSO_CONFIG", ssoConfig.toJson().toString());

        // A pending redirect is flattened into extras. A FRIENDS link carries its invite key; any
        // other link carries its page type ordinal, id and title.
        if (getArguments() != null) {
            Link redirectRequest = (Link) getArguments().getSerializable("REDIRECT_TO");
            if (redirectRequest != null) {
                Bundle redirect = new Bundle();
                redirect.putBoolean("REDIRECT_TO", true);
                if (redirectRequest.getKind() == Link.Kind.FRIENDS) {
                    redirect.putBoolean("FRIENDS", true);
                    redirect.putString("INVITE", redirectRequest.getInviteKey());
                } else {
                    if (redirectRequest.getPageType() != null) {
                        redirect.putInt("PAGE_TYPE", redirectRequest.getPageType().ordinal());
                    }
                    redirect.putString("PAGE_ID", redirectRequest.getId());
                    redirect.putString("PAGE_NAME", redirectRequest.getTitle());
                }
                successIntent.putExtras(redirect);
            }
        }

        // Both PendingIntents share the request code authRequest.hashCode(). They stay distinct
        // because their actions differ, and intent equality compares the action.
        PendingIntent successPendingIntent =
                PendingIntent.getActivity(rootView.getContext(), authRequest.hashCode(), successIntent, 0);

        Intent errorIntent = new Intent(rootView.getContext(), MainActivity.class);
        errorIntent.setAction("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE");
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent errorPendingIntent =
                PendingIntent.getActivity(rootView.getContext(), authRequest.hashCode(), errorIntent, 0);

        // performAuthorizationRequest throws ActivityNotFoundException when no browser can open
        // the authorization page.
        try {
            authService.performAuthorizationRequest(
                    authRequest,
                    successPendingIntent,
                    errorPendingIntent);
        } catch (ActivityNotFoundException ex) {
            logger.error("No suitable browser is available", ex);
            showErrorDialog(getString(R.string.no_browsers_for_SSO_login_error));
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A non-cancelable error dialog with one OK button. It is skipped once the fragment has no
     * activity.
     */
    private void showErrorDialog(String message) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
        errorBuilder.setCancelable(false);
        errorBuilder.setTitle(getString(R.string.account_error));
        errorBuilder.setMessage(message);
        errorBuilder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog errorDialog = errorBuilder.create();
        errorDialog.show();
    }

    /**
     * Shows a short toast when a context is still present, then logs out in every case.
     */
    private void handleInvalidCredentials() {
        if (getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.profile_invalid_credentials),
                    Toast.LENGTH_SHORT).show();
        }
        logout();
    }

    private void logout() {
        // The server logout request is sent only with a valid logout URL and a session. The local
        // session is cleared below either way.
        if (ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getOrganization().getLogoutUrl()) && MeridianApplication.getUserSession() != null) {
            LogoutRequest.Builder builder = new LogoutRequest.Builder();
            builder.setContext(getContext());
            builder.setAccessToken(MeridianApplication.getUserSession().getAccessToken());
            builder.setErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable t) {
                    logger.error("Error logging out the user", t);
                }
            });
            builder.build().sendRequest();
        }

        // Runs whether or not the server request was sent.
        MeridianApplication.setUserSession((UserSession) null);

        // Deletes the location-sharing profile. Success resets the stored friends user and share
        // choice. Failure also stops posting, if an activity is left, and clears the current
        // sharing user.
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && getContext() != null) {
            LocationSharing.shared().deleteProfile(getContext(), new LocationSharing.Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    resetUserPrefs();
                }

                @Override
                public void onError(LocationSharingException e) {
                    logger.error("Error deleting the location sharing profile", e);

                    if (getActivity() != null) {
                        LocationSharing.shared().stopPostingLocationUpdates(getActivity());
                    }
                    resetUserPrefs();
                    LocationSharing.shared().setCurrentUser(null);
                }
            });
        }

        // Empties the whole back stack before the home link is opened, so the user cannot go back
        // to signed-in screens.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        LinkOpenEvent.newInstance(Link.newHome()).post();
    }

    /**
     * Forgets the location-sharing user and sets the share choice back to true.
     */
    private void resetUserPrefs() {
        WhitelabelPrefsManager.getSharedInstance().setFriendsUser(null);
        WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(true);
    }

    /**
     * If posting is running, a one-shot listener waits for it to stop. It then unregisters itself
     * and calls logout. Without a context, stopping is never requested, so logout does not run.
     * When posting is not running, logout runs at once.
     */
    private void stopSharingThenLogout() {
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() &&
                LocationSharing.shared().isUploadingServiceRunning()) {
            LocationSharing.Listener listener = new LocationSharing.Listener() {
                @Override
                public void onFriendsUpdated(List<Friend> friendList) {

                }

                @Override
                public void onPostingLocationUpdatesStarted() {

                }

                @Override
                public void onPostingLocationUpdatesStopped() {
                    LocationSharing.shared().removeListener(this);
                    logout();
                }
            };

            LocationSharing.shared().addListener(listener);
            if (getContext() != null) {
                LocationSharing.shared().stopPostingLocationUpdates(getContext());
            }
        } else {
            logout();
        }
    }

    /**
     * Does nothing once the inherited active flag is false. onUpdateUIEvent clears it, so the
     * slide-in plays on the first update only. For example, a 200 px header and a 600 px list
     * start at -200 and -1000 px.
     */
    private void hideContentForAnimation() {
        if (!active) {
            return;
        }
        userInfoLayout.setVisibility(View.INVISIBLE);
        linksList.setVisibility(View.INVISIBLE);

        userInfoLayout.setTranslationY(-userInfoLayout.getHeight());
        linksList.setTranslationY(-(userInfoLayout.getHeight() * 2) - linksList.getHeight());
    }

    /**
     * The header slides from 100 ms to 500 ms and the list starts at 500 ms, so the list follows
     * the header. Once the views are at zero, later calls just make them visible.
     */
    private void animateContentIn() {
        userInfoLayout.setVisibility(View.VISIBLE);
        linksList.setVisibility(View.VISIBLE);

        userInfoLayout.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(interpolator);
        linksList.animate().translationY(0).setDuration(400).setStartDelay(500).setInterpolator(interpolator);
    }

    /**
     * Ignored while the invite dialog is showing. If the views were never bound, they are bound
     * from rootView. The badge is hidden when it is empty or the literal text "null". The switch
     * shows the saved choice unless Bluetooth is off. The content animates in, and active is
     * cleared so later updates do not replay the slide.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(AccountUpdateEvent event) {
        if (inviteDialog != null && inviteDialog.isShowing()) {
            return;
        }
        // Once that dialog is gone and the screen stays (an error's OK, a return to the app), they
        // are bound here.
        if (nameView == null) {
            bindViews(rootView);
        }
        hideContentForAnimation();

        this.nameView.setText(event.getUser().getName());
        if (Strings.isNullOrEmpty(event.getUser().getBadge()) || "null".equals(event.getUser().getBadge())) {
            badgeLayout.setVisibility(View.GONE);
        } else {
            badgeText.setText(event.getUser().getBadge());
            badgeLayout.setVisibility(View.VISIBLE);
        }

        refreshAvatar(event.getUser().getImageUrl());

        if (Strings.isNullOrEmpty(event.getUser().getInfo())) {
            moreInfoLayout.setVisibility(View.GONE);
        } else {
            moreInfoLayout.setVisibility(View.VISIBLE);
            moreInfoField.setText(event.getUser().getInfo());
        }
        linksAdapter.setUser(event.getUser());
        linksAdapter.notifyDataSetChanged();

        if (shareSwitch != null) {
            if (getActivity() != null && !Dev.isBluetoothEnabled(getActivity())) {
                shareSwitch.setChecked(false);
            } else {
                shareSwitch.setChecked(WhitelabelPrefsManager.getSharedInstance().isShareMyLocation());
            }
        }

        animateContentIn();
        active = false;
    }
}

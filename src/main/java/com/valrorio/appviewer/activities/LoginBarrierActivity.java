/*
 * Presents the sign-in screen for the current app, styled with the app's logo, featured background
 * image and primary color, and offers login plus browser links for creating an account or
 * resetting a password. Login trims both fields, shows a progress dialog and calls
 * UserSession.loginWithPassword. On success it stores the session, schedules a token refresh when
 * an expiry is known, and posts a LoginEvent and a DeepLinkEventTracker event. On failure it
 * clears the session and shows an error dialog. Most organization-driven text and links are
 * applied only when the current app and its organization are present.
 */
package com.valrorio.appviewer.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.appviewer.events.LoginEvent;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.transguardgroup.portal.R;

public class LoginBarrierActivity extends BaseActivity {

    /**
     * Views bound in onCreate and read later by the click and response listeners.
     */
    TextView loginText;
    TextInputEditText emailInput;
    TextInputLayout emailLayout;
    TextInputEditText passwordInput;
    Button loginButton;
    Button createAccountButton;
    Button forgotPasswordButton;
    ImageView logoImage;
    ImageView backgroundImage;
    RelativeLayout topLayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_barrier);

        logoImage = findViewById(R.id.lb_logo);
        backgroundImage = findViewById(R.id.lb_background);
        topLayer = findViewById(R.id.lb_background_top_layer);

        // The layout extends under the status bar and the bar is made transparent, so the
        // background image shows behind it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ViewUtils.setStatusBarColor(this, ContextCompat.getColor(this.getApplicationContext(), R.color.transparent));

        // The logo is loaded through Glide only when its URL is valid; otherwise a 64 dp minimum
        // height keeps space for it.
        if (ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getTheme().getLogoUrl())) {
            Integer[] screenSizes = ViewUtils.getLogoDimensions(logoImage.getContext());
            // Takes 50% of the first value and 10% of the second from getLogoDimensions; for
            // example, 1080 and 1920 give a 540 by 192 target.
            int logoWidth = (int)Math.round(screenSizes[0] * 0.50);
            int logoHeight = (int)Math.round(screenSizes[1] * 0.10);
            com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> requestBuilder = com.bumptech.glide.Glide.with(this.getApplicationContext())
                    .load(MeridianApplication.getCurrentApp().getTheme().getLogoUrl());

            // override makes Glide decode to that target size, and into starts the load into the
            // view.
            requestBuilder.override(logoWidth, logoHeight);
            requestBuilder.into(logoImage);
        }
        else {
            logoImage.setMinimumHeight(Dev.get().dpToPix(64));
        }

        if (ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getFeatured().getImageUrl())) {
            com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> requestBuilder = com.bumptech.glide.Glide.with(this.getApplicationContext())
                    .load(MeridianApplication.getCurrentApp().getFeatured().getImageUrl());
            // A version at 10% size is shown first while the full image loads.
            requestBuilder.thumbnail(0.1f);
            requestBuilder.into(backgroundImage);
        }
        else {
            // Set background to the theme color since there is no featured image
            this.backgroundImage.setBackgroundColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
        }

        // Dark overlay at 70% opacity
        this.topLayer.setBackgroundColor(Color.argb(179, 0, 0, 0));

        loginText = (TextView)findViewById(R.id.lb_login_text);
        if (MeridianApplication.getCurrentApp() != null && MeridianApplication.getCurrentApp().getOrganization() != null) {
            loginText.setText(MeridianApplication.getCurrentApp().getOrganization().getLoginText());
        }

        emailInput = (TextInputEditText)findViewById(R.id.lb_email);
        emailLayout = (TextInputLayout)findViewById(R.id.lb_inputlayout_email);
        if (MeridianApplication.getCurrentApp() != null && MeridianApplication.getCurrentApp().getOrganization() != null && !Strings.isNullOrEmpty(MeridianApplication.getCurrentApp().getOrganization().getLoginNameLabel())) {
            // A label such as "Employee ID" becomes the resource name account_employee_id_hint,
            // looked up among this package's strings.
            int accountHint = getResources().getIdentifier("account_" + MeridianApplication.getCurrentApp().getOrganization().getLoginNameLabel().toLowerCase().trim().replace(" ", "_") + "_hint", "string", emailInput.getContext().getPackageName());
            // getIdentifier returns 0 when no such string exists, so the layout's default hint is
            // kept.
            if (accountHint != 0) {
                emailLayout.setHint(getString(accountHint));
            }
        }

        passwordInput = (TextInputEditText)findViewById(R.id.lb_password);

        loginButton = (Button)findViewById(R.id.lb_login_button);
        loginButton.setTextColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
        ViewUtils.setBackgroundTint(loginButton, ContextCompat.getColor(this, R.color.white));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the request and dismissed in the response callback.
                final ProgressDialog loginDialog = DialogUtils.createProgressDialog(loginText.getContext(), getString(R.string.loading));
                loginDialog.show();

                // The keyboard is hidden using the password field's window token; getSystemService
                // can return null, hence the check.
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(inputManager != null) {
                    inputManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                }

                // Both values are trimmed, so leading or trailing spaces in the password are
                // dropped as well.
                final String email = emailInput.getText().toString().trim();
                final String password = passwordInput.getText().toString().trim();

                UserSession.loginWithPassword(loginText.getContext(), email, password, new MeridianRequest.Listener<UserSession>() {
                    @Override
                    public void onResponse(UserSession profile) {
                        // Dismisses only when the dialog is still showing, avoiding a second
                        // dismiss.
                        if (loginDialog.isShowing()) {
                            loginDialog.dismiss();
                        }

                        if (profile != null) {
                            // The fields are locked and cleared so the credentials do not stay on
                            // screen after a successful login.
                            emailInput.setFocusable(false);
                            passwordInput.setFocusable(false);
                            emailInput.setText("");
                            passwordInput.setText("");
                            MeridianAnalytics.logLifeCycleEvent("application_login", "Application Login");
                            // The session is stored before the refresh and events that follow.
                            MeridianApplication.setUserSession(profile);
                            // The delay is expiresAt minus the current time; an expiry one hour
                            // ahead gives a 3,600,000 ms delay, and an expiry of zero or less
                            // schedules nothing.
                            if (profile.getExpiresAt() > 0) {
                                SsoHelper.scheduleTokenRefresh(getApplicationContext(), profile.getExpiresAt() - System.currentTimeMillis());
                            }

                            LoginEvent.create(email, password).post();

                            // When the screen was launched with a data URI, it is attached to the
                            // tracker; otherwise an event for the launch organization is posted
                            // without data.
                            if(getIntent().getDataString() != null) {
                                DeepLinkEventTracker deepLinkEventTracker = DeepLinkEventTracker.newInstance(MeridianApplication.getLaunchOrg());
                                deepLinkEventTracker.setData(getIntent().getData());
                                deepLinkEventTracker.post();
                            }
                            else {
                                DeepLinkEventTracker.newInstance(MeridianApplication.getLaunchOrg()).post();
                            }
                        }
                        else {
                            // A null profile counts as a failed login, so any stored session is
                            // cleared.
                            MeridianApplication.setUserSession((UserSession) null);
                            DialogUtils.createMessageDialog(loginText.getContext(),
                                    getString(R.string.account_error),
                                    getString(R.string.account_error_logging_in)).show();
                        }
                    }
                });
            }
        });
        createAccountButton = (Button)findViewById(R.id.lb_create_account);
        // The button is hidden only when there is no app or organization; with an organization
        // present, a listener is attached only for a valid URL.
        if (MeridianApplication.getCurrentApp() != null && MeridianApplication.getCurrentApp().getOrganization() != null) {
            if (ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getOrganization().getCreateAccountUrl())) {
                createAccountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // The URL is read again at click time rather than captured when the
                        // listener is set.
                        browserIntent.setData(Uri.parse(MeridianApplication.getCurrentApp().getOrganization().getCreateAccountUrl()));
                        startActivity(browserIntent);
                    }
                });
            }
        }
        else {
            createAccountButton.setVisibility(View.GONE);
        }

        forgotPasswordButton = (Button)findViewById(R.id.lb_forgot_password);
        // Follows the same visibility and listener rule as the create-account button.
        if (MeridianApplication.getCurrentApp() != null && MeridianApplication.getCurrentApp().getOrganization() != null) {
            if (ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getOrganization().getForgotPasswordUrl())) {
                forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(MeridianApplication.getCurrentApp().getOrganization().getForgotPasswordUrl()));
                        startActivity(browserIntent);
                    }
                });
            }
        }
        else {
            forgotPasswordButton.setVisibility(View.GONE);
        }

        // White text stays readable over the dark overlay applied above.
        loginText.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MeridianApplication.runApplicationHooks(this);
    }

}

/*
 * Shows the GDPR terms screen, where the user can download and view the organization's terms PDF
 * and must accept before reaching MainActivity. Tapping the link builds a URL from the API base
 * URI and the organization's PDF path, then passes it to DownloadTermsTask. That task writes the
 * file into the app's internal termsOfService folder on a background thread and then calls
 * openPdf, which shows the file through a FileProvider URI. openPdf rebuilds the fixed path the
 * task wrote, so the file name given to the task and the one inside openPdf must stay identical.
 * Accepting stores the acceptance for the organization and returns to MainActivity with this
 * screen's launch data.
 */
package com.valrorio.appviewer.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.utils.FileDownloader;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.util.Strings;
import com.transguardgroup.portal.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class GDPRTermsOfServiceActivity extends BaseActivity {

    /**
     * Full URL of the last requested terms PDF; it is set only when the link is tapped and the
     * organization has a PDF path.
     */
    private String termsUrl;

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so this screen stays
        // until the terms are accepted.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdpr_terms_and_conditions);

        // Captured once for both click listeners; the organization itself is read from it at click
        // time.
        final App app = MeridianApplication.getCurrentApp();

        TextView pageTitle = findViewById(R.id.page_title);
        pageTitle.setText(getString(R.string.gdpr_data_terms_and_conditions_text));

        TextView pageDescription = findViewById(R.id.page_description);
        pageDescription.setText(getString(R.string.gdpr_data_protection_text));

        ImageView gdprImage = findViewById(R.id.data_protection_image);
        gdprImage.setImageDrawable(getResources().getDrawable(R.drawable.gdpr_tos));

        final TextView termsAndConditionsLink = findViewById(R.id.terms_and_conditions_link);
        termsAndConditionsLink.setPaintFlags(termsAndConditionsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsAndConditionsLink.setText(getString(R.string.gdpr_view_terms_and_conditions_link));
        termsAndConditionsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Organization org = app.getOrganization();

                // Nothing happens when the organization has no PDF path; no separator is inserted,
                // so the path is appended to the base URI exactly as given.
                if(!Strings.isNullOrEmpty(org.getTosPdfUrlValue())) {
                    termsUrl = Meridian.getShared().getAPIBaseUri() + org.getTosPdfUrlValue();
                    // Arguments are the URL and then the file name; that name must match the one
                    // openPdf rebuilds.
                    new DownloadTermsTask(GDPRTermsOfServiceActivity.this).execute(termsUrl, "GDPR_Terms_of_Service");
                }
            }
        });

        Button acceptTermsButton = findViewById(R.id.accept_terms_button);
        ViewUtils.setBackgroundTint(acceptTermsButton, getResources().getColor(R.color.wl_color_primary));
        acceptTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acceptance is stored for the current organization before MainActivity is
                // started.
                WhitelabelPrefsManager.getSharedInstance().setGdprAcceptance(app.getOrganization());

                Intent mainIntent = new Intent(GDPRTermsOfServiceActivity.this, MainActivity.class);
                // Forwards the data URI this screen was launched with, such as a deep link, so
                // MainActivity still receives it.
                mainIntent.setData(GDPRTermsOfServiceActivity.this.getIntent().getData());
                // Returns to the MainActivity below (closing this screen) instead of stacking another
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                MeridianAnalytics.logLifeCycleEvent("terms_accepted", "Terms Accepted");
            }
        });

        this.applyStatusBarColor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MeridianApplication.runApplicationHooks(this);
    }

    private void applyStatusBarColor() {
        // The application supplies a color resource id, which is resolved to a color int for this
        // context before being applied.
        int statusBarColorInRes = MeridianApplication.getStatusBarColorRes();
        int colorForStatusBar = ContextCompat.getColor(this, statusBarColorInRes);
        ViewUtils.setStatusBarColor(GDPRTermsOfServiceActivity.this, colorForStatusBar);
    }

    /**
     * Holds the activity only weakly, so a pending download does not keep a destroyed screen
     * alive; each stage re-reads the reference and gives up when it is gone.
     */
    private static class DownloadTermsTask extends AsyncTask<String, Void, String> {

        private WeakReference<GDPRTermsOfServiceActivity> activityRef;

        DownloadTermsTask(GDPRTermsOfServiceActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... args) {
            String url = args[0];
            String filename = args[1];

            GDPRTermsOfServiceActivity activity = activityRef.get();
            if(activity != null) {
                File internalDirectory = activity.getFilesDir();
                File fileDirectory = new File(internalDirectory, "termsOfService");
                // mkdir returns false when the folder already exists, so it counts as a failure
                // only when the path is also not a directory.
                boolean directoryMade = fileDirectory.mkdir();

                if(!directoryMade && !fileDirectory.isDirectory()) {
                    return null;
                }

                File fileInTOSDir = new File(fileDirectory, filename);

                try {
                    // Replace a copy left over from an earlier download
                    if (fileInTOSDir.exists() && !fileInTOSDir.delete()) {
                        return null;
                    }

                    // A false result returns null, so onPostExecute opens nothing.
                    boolean fileMade = fileInTOSDir.createNewFile();
                    if (!fileMade) {
                        return null;
                    }

                    // The reference is read again here and can be null if the activity went away
                    // after the check above.
                    FileDownloader.download(url, fileInTOSDir, activityRef.get());
                }
                catch (IOException e) {
                    // An IOException from creating or downloading the file yields null, so no
                    // viewer is opened.
                    e.printStackTrace();
                    return null;
                }

                // On success the task returns the remote URL, not the local path; onPostExecute
                // only checks it for emptiness, and openPdf uses it only for the web fallback.
                return url;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String path) {
            GDPRTermsOfServiceActivity activity = activityRef.get();
            // Runs on the main thread and opens the file only when the task succeeded and the
            // activity still exists.
            if(!Strings.isNullOrEmpty(path) && activity != null) {
                openPdf(activity.getApplicationContext(), activity, path);
            }
        }
    }

    /**
     * Finds the local file from a fixed name rather than from pathToFile, and uses pathToFile only
     * when no PDF viewer is installed.
     */
    private static void openPdf(Context context, Activity activity, String pathToFile) {
        if(context == null || activity == null) {
            return;
        }

        String filename = "GDPR_Terms_of_Service";
        // For example, a files dir of /data/x/files gives
        // /data/x/files/termsOfService/GDPR_Terms_of_Service, the same file the task wrote.
        String desiredPath = context.getApplicationContext().getFilesDir() + "/termsOfService/" + filename;
        final String AUTHORITY = "com.transguardgroup.portal.provider";

        File termsFile = new File(desiredPath);
        // FileProvider throws IllegalArgumentException unless the authority matches a provider the
        // app declares and the file lies under one of its configured roots.
        Uri path = FileProvider.getUriForFile(context, AUTHORITY, termsFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The read grant lets the external viewer open this content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            // When no app can view PDFs, the in-app WebViewActivity loads the remote URL through
            // an online document viewer, with the URL appended as its url parameter.
            Intent webIntent = new Intent(context, WebViewActivity.class);
            String pdfPath = "https://docs.google.com/gview?embedded=true&url=";
            webIntent.putExtra("URL", pdfPath + pathToFile);
            webIntent.putExtra("TITLE", "GDPR Terms of Service");
            activity.startActivity(webIntent);
        }
    }
}

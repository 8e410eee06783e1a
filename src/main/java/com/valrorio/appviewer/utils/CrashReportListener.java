/*
 * Builds a plain-text diagnostic report, attaches it to App Center crash uploads, and logs uploads
 * that fail. When the crash SDK asks for attachments, getErrorAttachments calls
 * buildAppInfoReport. That method reads only global state: the shared Meridian instance for SDK
 * settings, then, when an app currently resolves, its location info, organization, maps and
 * facilities. The stored Context is used only to load the app label, so it must be non-null
 * whenever a report is built. Every section is written inside one try block, so a failure partway
 * still returns the text built so far plus the error message.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppInfo;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.maps.MapInfo;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

import java.util.Collections;
import java.util.List;

public class CrashReportListener extends AbstractCrashesListener {

    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("CrashManager");

    /**
     * Held for the listener's lifetime; read only when the report loads the application label.
     */
    private Context context;

    public CrashReportListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSendingFailed(ErrorReport report, Exception e) {
        // The report id fills the %s, and the exception follows as an extra argument to the
        // logger.
        logger.warn("Error sending crash report %s", report.getId(), e);
    }

    @Override
    public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport errorReport) {
        // Each crash gets exactly one text attachment named after the report id, so id "abc" gives
        // crash_abc.txt. The report text reflects app state at the moment this method runs.
        return Collections.singletonList(ErrorAttachmentLog.attachmentWithText(buildAppInfoReport(), "crash_" + errorReport.getId() + ".txt"));
    }

    /**
     * Returns a sectioned report: a header, versions, SDK settings, then location, organization,
     * maps and facilities only when an app resolves. Null sub-objects produce "... is null" lines
     * instead of failing.
     */
    public String buildAppInfoReport() {

        StringBuilder builder = new StringBuilder();
        builder.append("Meridian Application Info\n");
        builder.append("-------------------------\n\n");

        try {

            // Both version values are fixed literals, not read from the installed package.
            builder.append("Whitelabel version: ").append("6.0.0").append(" (").append(600010).append(")\n");
            builder.append("SDK version: ").append(Meridian.getShared().getSDKVersion()).append("\n");
            builder.append("App Name: ").append(context.getApplicationInfo().loadLabel(context.getPackageManager())).append("\n\n");
            builder.append("\n");

            // SDK info
            builder.append("SDK\n");
            builder.append("Editor Token: ");
            // Only a six-character tail of the token is printed, prefixed with "...". For a
            // ten-character token "abcdefghij", substring(3, 9) yields "defghi", so the line reads
            // "...defghi". A token shorter than seven characters makes substring throw, which
            // jumps to the catch and ends the report there.
            String editorToken = Meridian.getShared().getEditorToken();
            if (editorToken != null) {
                builder.append("...").append(editorToken.substring(editorToken.length() - 7, editorToken.length() - 1));
            }
            else {
                builder.append("null");
            }
            builder.append("\n");
            builder.append("API Base Url: ").append(Meridian.getShared().getAPIBaseUri()).append("\n");
            builder.append("Tags Base Url: ").append(Meridian.getShared().getTagsBaseUri()).append("\n");
            builder.append("AppMaker Enabled: ").append(Meridian.getShared().appMakerEnabled()).append("\n");
            builder.append("Campaigns Enabled: ").append(Meridian.getShared().campaignsEnabled()).append("\n");
            builder.append("Show Blue Dot: ").append(Meridian.getShared().showBlueDot()).append("\n");
            builder.append("Show Compass: ").append(Meridian.getShared().showCompass()).append("\n");
            builder.append("Show Maps: ").append(Meridian.getShared().showMaps()).append("\n");
            builder.append("Show Tags: ").append(Meridian.getShared().showTags()).append("\n");
            builder.append("\n");

            // resolveCurrentApp(false) serves only as a presence check; each section below calls
            // getCurrentApp() again. When no app resolves, the report ends after the SDK section.
            if (MeridianApplication.resolveCurrentApp(false) != null) {

                // location/appinfo data
                builder.append("Location Info\n");
                AppInfo appInfo = MeridianApplication.getCurrentApp().getAppInfo();
                if (appInfo != null) {
                    builder.append("Location Id: ").append(appInfo.getKey().getId()).append("\n");
                    builder.append("Location Name: ").append(appInfo.getName()).append("\n");
                    builder.append("Published: ").append(appInfo.isPublished()).append("\n");
                    builder.append("Locked: ").append(appInfo.isLocked()).append("\n");
                    builder.append("Incomplete: ").append(appInfo.isIncomplete()).append("\n");
                    builder.append("Location Sharing Enabled: ").append(appInfo.isLocationSharingEnabled()).append("\n");
                }
                else {
                    builder.append("appinfo is null\n");
                }
                builder.append("\n");

                // organization data
                builder.append("Organization Info\n");
                Organization organization = MeridianApplication.getCurrentApp().getOrganization();
                if (organization != null) {
                    builder.append("Org id: ").append(organization.getId()).append("\n");
                    builder.append("Org name: ").append(organization.getName()).append("\n");
                    // The "Account enabled" value is taken from isLoginUrlValid.
                    builder.append("Account enabled: ").append(organization.isLoginUrlValid()).append("\n");
                    builder.append("Location Sharing enabled: ").append(organization.isLocationSharingEnabled()).append("\n");
                }
                else {
                    builder.append("organization is null\n");
                }
                builder.append("\n");

                // map list
                builder.append("Maps\n");
                List<MapInfo> maps = MeridianApplication.getCurrentApp().getMaps();
                // Null and empty lists get different wording, so the report tells the two apart.
                if (maps == null || maps.isEmpty()) {
                    builder.append("maps is ").append(maps == null ? "null" : "empty").append("\n");
                }
                else {
                    for (MapInfo map : maps) {
                        builder.append("Map ").append(map.getKey().getId()).append(" - ").append(map.getName()).append("\n");
                        // A map without a group key prints "null" in place of the group id. The
                        // group name is appended as returned, which StringBuilder prints as "null"
                        // when it is null.
                        builder.append("Group ").append(map.getGroupKey() != null ? map.getGroupKey().getId() : "null").append(" - ").append(map.getGroupName()).append("\n");
                        builder.append("Default: ").append(map.isDefaultMap()).append("\n");
                        builder.append("Invalid: ").append(map.isInvalid()).append("\n");
                        builder.append("Outdoor: ").append(map.isOutdoor()).append("\n");
                    }
                }
                builder.append("\n");


                builder.append("Facilities\n");
                List<Facility> facilities = MeridianApplication.getCurrentApp().getFacilities();
                if (facilities == null || facilities.isEmpty()) {
                    builder.append("facilities is ").append(facilities == null ? "null" : "empty").append("\n");
                }
                else {
                    for (Facility facility : facilities) {
                        builder.append("Facility: ").append(facility.getTypeName()).append("\n");
                    }
                }
            }
        }
        catch (Throwable e) {
            builder.append("\n").append(e.getMessage()).append("\n");
        }

        return builder.toString();
    }
}

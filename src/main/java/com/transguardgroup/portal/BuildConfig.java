package com.transguardgroup.portal;

/**
 * Build configuration of the app (the fields an Android build generates, read by name through
 * ConfigReader): the organization whose locations the app lists (ORG_ID; a single-location build
 * sets APP_ID instead), the SDK's editor token and App Center's app secret (crash reports; none here).
 */
public final class BuildConfig {
    public static final String FLAVOR = "";
    public static final String ORG_ID = "org-demo";
    public static final String APP_ID = "";
    public static final String EDITOR_TOKEN = "";
    public static final String APP_CENTER_SECRET = "";
}

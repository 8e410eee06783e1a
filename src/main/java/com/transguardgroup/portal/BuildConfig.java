package com.transguardgroup.portal;

/**
 * Build configuration of the app (the fields an Android build generates, read by name through
 * ConfigReader): the organization whose locations the app lists (ORG_ID; a single-location build
 * sets APP_ID instead) and the SDK's editor token.
 */
public final class BuildConfig {
    public static final String FLAVOR = "";
    public static final String ORG_ID = "org-demo";
    public static final String APP_ID = "";
    public static final String EDITOR_TOKEN = "";
}

/*
 * Static yes-or-no checks on strings, where null or blank input always fails and surrounding
 * whitespace is trimmed before parsing or matching.
 */
package com.valrorio.appviewer.utils;

import android.util.Patterns;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks of user and server supplied strings.
 */
public final class ValidationUtils {

    private ValidationUtils() {
    }

    /** An http or https URL with a host. */
    public static boolean isValidUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}

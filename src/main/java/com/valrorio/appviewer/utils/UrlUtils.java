package com.valrorio.appviewer.utils;

import android.os.Build;

import com.valrorio.meridian.util.Strings;

public class UrlUtils {
    /**
     * Uses the first occurrence of the hint and skips one more character as the separator. For
     * "a/maps/123/edit" with hint "maps", start is 2 + 4 + 1 = 7, giving "123/edit", which is cut
     * to "123". "a/maps" gives start 7 > 6 and returns null, while "a/maps/" returns an empty
     * string.
     */
    public static String extractSegmentAfter(String url, String segmentHint) {
        if (Strings.isNullOrEmpty(url) || Strings.isNullOrEmpty(segmentHint)) {
            return null;
        }
        if (!url.contains(segmentHint)) {
            return null;
        }
        int start = url.indexOf(segmentHint) + segmentHint.length() + 1;
        if (start > url.length()) {
            return null;
        }
        url = url.substring(start);
        if (url.contains("/")) {
            url = url.substring(0, url.indexOf("/"));
        }
        return url;
    }

    public static String upgradeToHttps(String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !Strings.isNullOrEmpty(url)) {
            url = url.replace("http://", "https://");
        }
        return url;
    }
}

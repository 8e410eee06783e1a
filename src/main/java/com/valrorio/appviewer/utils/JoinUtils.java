/*
 * Joins strings from collections, iterators and arrays with a delimiter. Extends the Meridian
 * Strings utility class, so that class's static helpers can also be reached through this one.
 */
package com.valrorio.appviewer.utils;

import com.valrorio.meridian.util.Strings;

import java.util.Collection;
import java.util.Iterator;

public class JoinUtils extends Strings {

    /**
     * A null collection gives an empty string; otherwise the work is delegated to joinIterator.
     */
    public static String joinCollection(Collection<?> col,String delimeter) {
        if(col == null) return "";
        return joinIterator(col.iterator(),delimeter);
    }

    /**
     * Null elements are skipped but still get their delimiter: [a, null, b] with "," gives "a,,b".
     * A null delimiter joins elements directly, and a null or exhausted iterator returns "".
     */
    public static String joinIterator(Iterator<?> iterator, String delimeter) {
        if(iterator == null || !iterator.hasNext()) return "";
        Object first = iterator.next();
        StringBuilder sb = new StringBuilder(256);
        if (null != first) {
            sb.append(first);
        }
        while(iterator.hasNext()) {
            if(delimeter != null) sb.append(delimeter);
            Object obj = iterator.next();
            if (null != obj)
                sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * The delimiter is written only once the builder is non-empty, so leading empty strings add
     * none: ["", "a"] with "," gives "a". Null elements print as "null", and a null array throws.
     */
    public static String joinArray(String[] ary, String delimiter) {

        StringBuilder sb = new StringBuilder();
        for (String anAry : ary) {
            if (sb.length() > 0) sb.append(delimiter);
            sb.append(anAry);
        }
        return sb.toString();
    }
}

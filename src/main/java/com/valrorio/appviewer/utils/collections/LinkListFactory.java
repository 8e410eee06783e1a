/*
 * Supplies new empty Link lists and a generic filter that copies matching items into a fresh
 * ArrayList in input order, so the input list is never changed.
 */
package com.valrorio.appviewer.utils.collections;

import com.valrorio.appviewer.models.Link;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the lists that hold links, and filters lists.
 */
public class LinkListFactory {

    public interface Filter<T> {
        boolean matches(T item);
    }

    public static ArrayList<Link> newArrayList() {
        return new ArrayList<Link>();
    }

    /**
     * Returns a new list with the items that match, in their order. A null list gives an empty
     * list.
     */
    public static <T> List<T> filter(List<T> items, Filter<T> filter) {
        List<T> result = new ArrayList<T>();
        if (items != null) {
            for (T item : items) {
                // The filter must be non-null whenever items is non-empty, and it is called once
                // per item, including null items.
                if (filter.matches(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}

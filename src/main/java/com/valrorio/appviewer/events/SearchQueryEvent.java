/*
 * Pairs query text with a flag saying whether the search field should display it; the two
 * factories differ only in that flag.
 */
package com.valrorio.appviewer.events;

/**
 * A search query. Queries from a search intent (voice or keyboard submit) also ask for the
 * search field to show the text.
 */
public class SearchQueryEvent extends BaseEvent {

    private final String query;
    private final boolean setText;

    private SearchQueryEvent(String query, boolean setText) {
        // Null becomes the empty string, so getQuery() is never null and receivers can call string
        // methods on it without a check.
        this.query = query != null ? query : "";
        this.setText = setText;
    }

    public static SearchQueryEvent fromQueryText(String query) {
        return new SearchQueryEvent(query, false);
    }

    public static SearchQueryEvent fromSearchIntent(String query) {
        return new SearchQueryEvent(query, true);
    }

    public String getQuery() {
        return query;
    }

    public boolean shouldSetText() {
        return setText;
    }
}

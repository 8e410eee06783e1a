/*
 * Continues a search after the position-based local search finishes. Each local result with a
 * placemark becomes a Link added to the shared results list, and a site-wide search for pages,
 * events, asset beacons and beacon tags is then sent. RequestResultCallback and
 * RequestErrorCallback handle that reply through this object's fragment and results. If the local
 * search fails, a null results event is posted instead.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.ContentSearchRequest;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;

import java.util.List;

class LocalSearchCallback implements LocalSearch.LocalSearchListener {

    final SearchFragment fragment;
    /**
     * The same list the fragment created for this query, filled in place, so local links stay
     * ahead of site results.
     */
    final List results;

    LocalSearchCallback(SearchFragment fragment, List results) {

        this.fragment = fragment;
        this.results = results;
    }

    @Override
    public void onSearchComplete(LocalSearchResponse localSearchResponse) {

        List<LocalSearchResult> localResults = localSearchResponse.getResults();

        for (LocalSearchResult result : localResults) {
            if (result.getPlacemark()!= null) {
                // The result's distance is kept on the link so the row can show it.
                Link link = Link.fromPlacemark(result.getPlacemark(), result.getDistance());
                results.add(link);
            }
        }

        // Now search global site for other results

        ContentSearchRequest.ContentSearchRequestBuilder builder = new ContentSearchRequest.ContentSearchRequestBuilder();
        builder.setAppKey(MeridianApplication.getCurrentEditorKey());
        // Placemarks are left out here because the local search already supplied them.
        builder.setQuery(fragment.searchQuery + " AND (kind:page OR kind:event OR (kind:assetbeacon AND NOT is_control_tag:true) OR kind:beacontag)");
        builder.setLimit(50);
        builder.setContext(fragment.getContext());
        builder.setListener(new RequestResultCallback(this));
        builder.setErrorListener(new RequestErrorCallback(this));

        // Stored on the fragment so a new query or leaving the screen can cancel it.
        fragment.localSearchRequest = builder.build();
        fragment.localSearchRequest.sendRequest();
    }

    @Override
    public void onSearchError(Throwable throwable) {

        fragment.logger.error("local search error: " + throwable);
        // Reset UI
        SearchFragment.SearchResultsEvent.create(null, fragment.searchQuery).post();
    }
}

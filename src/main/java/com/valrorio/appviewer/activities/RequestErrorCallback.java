/*
 * When the site search that follows a local search fails, logs the error and still posts the links
 * collected so far, with the fragment's current query.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.meridian.requests.MeridianRequest;

class RequestErrorCallback implements MeridianRequest.ErrorListener {

    final LocalSearchCallback callback;

    RequestErrorCallback(LocalSearchCallback callback) {

        this.callback = callback;
    }

    @Override
    public void onError(Throwable error) {

        callback.fragment.logger.error("Error", error);
        // show the results collected so far
        SearchFragment.SearchResultsEvent.create(callback.results, callback.fragment.searchQuery).post();
    }
}

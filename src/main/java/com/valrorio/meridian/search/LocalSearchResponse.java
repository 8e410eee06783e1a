/*
 * Holds the result list a LocalSearch parsed, as the same list object with no copy or check; only
 * this package can create one.
 */
package com.valrorio.meridian.search;

import java.util.List;

/**
 * The answer of a {@link LocalSearch}: its hits, nearest first.
 */
public class LocalSearchResponse {

	private final List<LocalSearchResult> results;

	LocalSearchResponse(List<LocalSearchResult> results) {
		this.results = results;
	}

	public List<LocalSearchResult> getResults() {
		return results;
	}
}

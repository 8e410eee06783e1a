/*
 * Immutable holder of one token string, fixed at construction and returned unchanged.
 */
package com.valrorio.meridian.internal.analytics;

/**
 * Token that lets the app upload its analytics events.
 */
public class AnalyticsAccessToken {
	private final String accessToken;

	public AnalyticsAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}

/*
 * Routes each request from the Keen client to the analytics endpoint under the configured API base
 * and turns the reply into a Keen Response. execute reads the token, location id and org id from
 * MeridianAnalytics on every call, so a change there applies to the next request. A missing token
 * fails the call before any connection is opened.
 */
package com.valrorio.meridian.internal.analytics;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.keen.client.java.http.HttpHandler;
import io.keen.client.java.http.Request;
import io.keen.client.java.http.Response;

/**
 * Sends Keen's requests to the Meridian analytics endpoint instead of Keen's servers: the path of
 * Keen's URL (e.g. /3.0/projects/<project>/events) under <API base>/api/analytics, authorised with the
 * analytics access token.
 */
class KeenHttpHandler implements HttpHandler {

	@Override
	public Response execute(Request request) throws IOException {
		String token = MeridianAnalytics.getAccessToken();
		if (Strings.isNullOrEmpty(token)) {
			// Without a token nothing is sent; the events stay queued for the next flush.
			throw new IOException("No analytics access token");
		}

		String base = String.valueOf(Meridian.getShared().getAPIBaseUri());
		// Trailing slashes are stripped so the join below has exactly one slash: a base "x//"
		// becomes "x", giving "x/api/analytics" followed by Keen's path.
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		// getFile keeps the path and query of Keen's URL and drops its host, so only the Meridian
		// base decides where the request goes.
		URL url = new URL(base + "/api/analytics" + request.url.getFile());

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(request.method);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Authorization", "Bearer " + token);
			// The location and org headers are sent only when their values are non-empty.
			if (!Strings.isNullOrEmpty(MeridianAnalytics.getLocationId())) {
				connection.setRequestProperty("X-Location-Id", MeridianAnalytics.getLocationId());
			}
			if (!Strings.isNullOrEmpty(MeridianAnalytics.getOrgId())) {
				connection.setRequestProperty("X-Org-Id", MeridianAnalytics.getOrgId());
			}
			// A body is written only when Keen supplies one; setDoOutput has to come before
			// getOutputStream.
			if (request.body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStream out = connection.getOutputStream();
				request.body.writeTo(out);
				out.close();
			}

			int code = connection.getResponseCode();
			// Codes of 400 and above are read from the error stream, which may be null; the body
			// then stays empty. Either way the status is returned, not thrown, so Keen sees the
			// failure code.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = "";
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				body = bytes.toString("UTF-8");
			}
			return new Response(code, body);
		} finally {
			// Runs even when writing or reading throws, so the connection is released on every
			// path.
			connection.disconnect();
		}
	}
}

/*
 * Runs each request through Volley. sendRequest resolves the URL, adds GET parameters to the query
 * and enqueues a Call. Call collects headers and body, parses the answer into a Page that holds
 * the value and the next URL, and delivers it. For a PageListener, deliverResponse sends each next
 * page as a GET until no next URL remains, then calls onComplete. cancel sets a flag that stops
 * both further delivery and further pages.
 */
package com.valrorio.meridian.requests;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.valrorio.meridian.Meridian;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every server request of the SDK and the app. Requests go through one Volley queue; answers are
 * parsed on Volley's worker thread and handed to the listeners on the main thread. A request whose listener
 * is a {@link PageListener} follows the server's "next" links: one onResponse per page, then onComplete.
 */
public abstract class MeridianRequest<T> {

	public interface Listener<T> {
		void onResponse(T response);
	}

	public interface ErrorListener {
		void onError(Throwable error);
	}

	public interface PageListener<T> extends Listener<T> {
		void onComplete();
	}

	private static RequestQueue queue;

	private Listener<T> listener;
	private ErrorListener errorListener;
	/**
	 * The Volley request in flight; each new page replaces it, so cancel always acts on the latest
	 * one.
	 */
	private Request<?> current;
	/**
	 * Reset by sendRequest, so a canceled request object can be sent again.
	 */
	private volatile boolean canceled;

	protected MeridianRequest() {
	}

	protected MeridianRequest(Listener<T> listener, ErrorListener errorListener) {
		this.listener = listener;
		this.errorListener = errorListener;
	}

	protected MeridianRequest(RequestBuilder<?, T> builder) {
		this(builder.listener, builder.errorListener);
	}

	/** The builder members every request shares: context, listener and error listener. */
	@SuppressWarnings("unchecked")
	public abstract static class RequestBuilder<B extends RequestBuilder<B, T>, T> {
		protected Context context;
		protected Listener<T> listener;
		protected ErrorListener errorListener;

		public B setContext(Context context) {
			this.context = context;
			// The cast returns the concrete builder for chaining. It holds when each subclass
			// names itself as B, as Builder extends RequestBuilder<Builder, ...> does.
			return (B) this;
		}

		public B setListener(Listener<T> listener) {
			this.listener = listener;
			return (B) this;
		}

		public B setErrorListener(ErrorListener errorListener) {
			this.errorListener = errorListener;
			return (B) this;
		}

		protected static <V> V require(V value, String name) {
			if (value == null)
				throw new IllegalStateException("Must call Builder." + name + "().");
			return value;
		}
	}

	static synchronized RequestQueue getQueue() {
		if (queue == null) {
			// No cache, a HurlStack network and two dispatcher threads; the queue is created and
			// started once, on first use.
			queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 2);
			queue.start();
		}
		return queue;
	}

	// ---- what each request says ----

	/** Path under the API base (e.g. "/api/v1/...") or an absolute URL. */
	protected abstract String getUrl();

	/** The server's answer (text) turned into the listener's value; runs off the main thread. */
	protected abstract T parseResponse(String body) throws Exception;

	protected int getMethod() {
		return Request.Method.GET;
	}

	/** Query parameters (GET) or form fields (other methods); null for none. */
	protected Map<String, String> getParams() {
		return null;
	}

	/** A JSON body; when not null it is sent instead of form fields. */
	protected String getJSONBody() {
		return null;
	}

	/** Extra headers of this request (e.g. a bearer token). */
	protected Map<String, String> getHeaders() {
		return null;
	}

	/** The next page's URL from a page's answer, or null on the last page. */
	protected String getNextPageUrl(String body) {
		return null;
	}

	/** Whether a PageListener also gets onComplete after an error. */
	protected boolean completesOnError() {
		return false;
	}

	// ---- sending ----

	public void sendRequest() {
		// Clears an earlier cancel so the same object can be sent again.
		canceled = false;
		String url = resolve(getUrl());
		Map<String, String> params = getParams();
		// Only GET puts the parameters in the URL; other methods send them as form fields through
		// Call.getParams.
		if (getMethod() == Request.Method.GET && params != null && !params.isEmpty())
			url = appendQuery(url, params);
		send(url, true);
	}

	public void cancel() {
		canceled = true;
		// Copied to a local so the null check and the cancel act on the same request, even if send
		// replaces current meanwhile.
		Request<?> request = current;
		if (request != null)
			request.cancel();
	}

	static String resolve(String url) {
		if (url == null)
			throw new IllegalStateException("No URL for request");
		if (url.startsWith("http://") || url.startsWith("https://"))
			return url;
		Uri base = Meridian.getShared().getAPIBaseUri();
		if (base == null)
			throw new IllegalStateException("No API base URI set");
		String b = base.toString();
		// Trims one trailing slash and adds a leading one, so a base ending in "/" and the path
		// "maps" join with exactly one slash.
		if (b.endsWith("/"))
			b = b.substring(0, b.length() - 1);
		return b + (url.startsWith("/") ? url : "/" + url);
	}

	static String appendQuery(String url, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(url);
		// Continues an existing query with "&". For example, {a=1, b=null, c="x y"} added to a
		// bare path gives "?a=1&c=x+y", with the null value skipped.
		char sep = url.indexOf('?') >= 0 ? '&' : '?';
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getValue() == null)
				continue;
			sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			sep = '&';
		}
		return sb.toString();
	}

	protected static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void send(String url, final boolean first) {
		// Pages after the first are always GET, whatever getMethod returns, so the fields of a
		// POST are not sent again when following next links.
		Call call = new Call(first ? getMethod() : Request.Method.GET, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				fail(error);
			}
		});
		// Timeout of 15 s with no retries.
		call.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
		call.setShouldCache(false);
		current = call;
		getQueue().add(call);
	}

	private void fail(VolleyError error) {
		// After cancel nothing is reported, not even onComplete.
		if (canceled)
			return;
		if (errorListener != null)
			errorListener.onError(error);
		// onComplete follows onError only when a subclass opts in through completesOnError.
		if (completesOnError() && listener instanceof PageListener)
			((PageListener<T>) listener).onComplete();
	}

	private Map<String, String> allHeaders() {
		Map<String, String> headers = new HashMap<>();
		Meridian meridian = Meridian.getShared();
		String token = meridian.getEditorToken();
		if (token != null && token.length() > 0)
			headers.put("Authorization", "Token " + token);
		// Later puts win: shared custom headers override the token header, and the request's own
		// headers override both.
		Map<String, String> custom = meridian.getCustomHttpHeaders();
		if (custom != null)
			headers.putAll(custom);
		Map<String, String> own = getHeaders();
		if (own != null)
			headers.putAll(own);
		return headers;
	}

	/**
	 * Carries the parsed value and the next URL together from the worker thread to
	 * deliverResponse.
	 */
	private static final class Page<T> {
		final T value;
		final String next;

		Page(T value, String next) {
			this.value = value;
			this.next = next;
		}
	}

	private final class Call extends Request<Page<T>> {

		Call(int method, String url, Response.ErrorListener errorListener) {
			super(method, url, errorListener);
		}

		@Override
		public Map<String, String> getHeaders() {
			return allHeaders();
		}

		@Override
		protected Map<String, String> getParams() {
			// Inside Call, getMethod is Volley's own, meaning the method this page was sent with,
			// so follow-up GET pages carry no form fields.
			Map<String, String> params = getMethod() == Method.GET ? null : MeridianRequest.this.getParams();
			if (params == null)
				return null;
			Map<String, String> fields = new LinkedHashMap<>();
			// Drops entries with a null key or value, so unset builder fields are simply not sent.
			for (Map.Entry<String, String> e : params.entrySet())
				if (e.getKey() != null && e.getValue() != null)
					fields.put(e.getKey(), e.getValue());
			return fields;
		}

		@Override
		public String getBodyContentType() {
			return getJSONBody() != null ? "application/json; charset=utf-8" : super.getBodyContentType();
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			String json = getMethod() == Method.GET ? null : getJSONBody();
			// Without a JSON body, this falls back to Volley's form encoding of getParams above.
			return json != null ? json.getBytes(StandardCharsets.UTF_8) : super.getBody();
		}

		@Override
		protected Response<Page<T>> parseNetworkResponse(NetworkResponse response) {
			try {
				String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
				T value = parseResponse(body);
				// The next URL is read only for a PageListener; otherwise the body is not parsed a
				// second time.
				String next = listener instanceof PageListener ? getNextPageUrl(body) : null;
				return Response.success(new Page<T>(value, next), null);
			} catch (Exception e) {
				// Any parse failure becomes a ParseError, which Volley passes to the error
				// listener and from there to fail.
				return Response.error(new ParseError(e));
			}
		}

		@Override
		protected void deliverResponse(Page<T> page) {
			if (canceled)
				return;
			if (listener != null)
				listener.onResponse(page.value);
			// Checked again because onResponse may itself call cancel, which must stop both the
			// next page and onComplete.
			if (canceled || !(listener instanceof PageListener))
				return;
			if (page.next != null)
				send(resolve(page.next), false);
			else
				((PageListener<T>) listener).onComplete();
		}
	}
}

/*
 * Turns a source, a destination and a transport type into the query of a directions GET, then
 * parses the routes array into a DirectionsResponse. The runtime type of the source and of the
 * destination, tested with instanceof, decides which from_ and to_ parameters are sent. The
 * map-point ends are also handed to Route.fromJSONObject for every route. build requires the app
 * key, source and destination.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.TransportType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes between a source and a destination of one app: GET /api/locations/{appId}/directions with
 * from_map_id/from_x/from_y or from_placemark_id, to_map_id/to_x/to_y, to_placemark_id or
 * to_placemark_type (+ exclude), and transport_type. Answer: {"routes": [...]}.
 */
public class DirectionsRequest extends MeridianJSONRequest<DirectionsResponse> {

	private final EditorKey appKey;
	private final DirectionsSource source;
	private final DirectionsDestination destination;
	private final TransportType transportType;
	private final boolean reroute;

	private DirectionsRequest(Builder builder) {
		super(builder);
		this.appKey = builder.appKey;
		this.source = builder.source;
		this.destination = builder.destination;
		// An unset transport type means WALKING, so transport_type is always sent.
		this.transportType = builder.transportType != null ? builder.transportType : TransportType.WALKING;
		this.reroute = builder.reroute;
	}

	@Override
	protected String getUrl() {
		return "/api/locations/" + encode(appKey.getId()) + "/directions";
	}

	@Override
	protected Map<String, String> getParams() {
		// A LinkedHashMap keeps insertion order, so the query reads from_, to_, exclude,
		// transport_type and reroute in that order.
		Map<String, String> params = new LinkedHashMap<>();
		// A source of any other type adds no from_ parameter at all.
		if (source instanceof DirectionsSource.MapPoint) {
			DirectionsSource.MapPoint point = (DirectionsSource.MapPoint) source;
			params.put("from_map_id", point.getMapKey().getId());
			// Coordinates go through String.valueOf of the float; for example, 12.5f is sent as
			// "12.5".
			params.put("from_x", String.valueOf(point.getPoint().x));
			params.put("from_y", String.valueOf(point.getPoint().y));
		} else if (source instanceof DirectionsSource.PlacemarkKey) {
			params.put("from_placemark_id", ((DirectionsSource.PlacemarkKey) source).getPlacemarkKey().getId());
		}
		// The three destination branches exclude one another, so at most one kind of to_ parameter
		// is sent, tested in this order.
		if (destination instanceof DirectionsDestination.MapPoint) {
			DirectionsDestination.MapPoint point = (DirectionsDestination.MapPoint) destination;
			params.put("to_map_id", point.getMapKey().getId());
			params.put("to_x", String.valueOf(point.getPointF().x));
			params.put("to_y", String.valueOf(point.getPointF().y));
		} else if (destination instanceof DirectionsDestination.PlacemarkKey) {
			params.put("to_placemark_id", ((DirectionsDestination.PlacemarkKey) destination).getPlacemarkKey().getId());
		} else if (destination instanceof DirectionsDestination.PlacemarkType) {
			params.put("to_placemark_type", ((DirectionsDestination.PlacemarkType) destination).getPlacemarkType());
		}
		// Read for every destination type; a null or empty list adds no exclude parameter.
		List<EditorKey> exclusions = destination.getSearchExclusions();
		if (exclusions != null && !exclusions.isEmpty()) {
			// The comma goes before every id except the first, so keys with ids 12 and 40 give
			// "12,40".
			StringBuilder ids = new StringBuilder();
			for (EditorKey key : exclusions)
				ids.append(ids.length() > 0 ? "," : "").append(key.getId());
			params.put("exclude", ids.toString());
		}
		params.put("transport_type", transportType.getValue());
		// Sent only when true; a plain request carries no reroute parameter.
		if (reroute)
			params.put("reroute", "true");
		return params;
	}

	@Override
	protected DirectionsResponse parseJSON(JSONObject json) throws JSONException {
		// A missing routes array gives an empty response instead of an error.
		JSONArray routes = json.optJSONArray("routes");
		List<Route> list = new ArrayList<>();
		// An end that is not a map point is passed on as null.
		DirectionsSource.MapPoint from = source instanceof DirectionsSource.MapPoint ? (DirectionsSource.MapPoint) source : null;
		DirectionsDestination.MapPoint to = destination instanceof DirectionsDestination.MapPoint ? (DirectionsDestination.MapPoint) destination : null;
		// getJSONObject throws JSONException for an entry that is not an object. That fails the
		// whole parse, and the failure reaches the error listener as a ParseError.
		for (int i = 0; routes != null && i < routes.length(); i++)
			list.add(Route.fromJSONObject(routes.getJSONObject(i), appKey, from, to));
		return new DirectionsResponse(list);
	}

	public static class Builder extends RequestBuilder<Builder, DirectionsResponse> {
		private EditorKey appKey;
		private DirectionsSource source;
		private DirectionsDestination destination;
		private TransportType transportType;
		private boolean reroute;

		public Builder setAppKey(EditorKey appKey) {
			this.appKey = appKey;
			return this;
		}

		public Builder setSource(DirectionsSource source) {
			this.source = source;
			return this;
		}

		public Builder setDestination(DirectionsDestination destination) {
			this.destination = destination;
			return this;
		}

		public Builder setTransportType(TransportType transportType) {
			this.transportType = transportType;
			return this;
		}

		/** Marks the request as a recalculation for a user who left the route. */
		public Builder setReroute(boolean reroute) {
			this.reroute = reroute;
			return this;
		}

		public DirectionsRequest build() {
			require(appKey, "setAppKey");
			require(source, "setSource");
			require(destination, "setDestination");
			return new DirectionsRequest(this);
		}
	}
}

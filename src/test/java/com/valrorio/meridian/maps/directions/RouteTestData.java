/*
 * Builds one fixed Route from inline JSON for RouteTest, with keys that tie the map_id values m1
 * and m2 to the app key app.
 */
package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

/** A three-step route over two maps (m1: two steps, m2: one), as the directions server writes it. */
final class RouteTestData {

    static final EditorKey APP = EditorKey.forApp("app");
    static final EditorKey MAP1 = EditorKey.forMap("m1", APP);
    static final EditorKey MAP2 = EditorKey.forMap("m2", APP);

    private RouteTestData() {
    }

    static Route route() throws JSONException {
        // Each points value is a list of x,y pairs; the second step starts at (10,0), where the
        // first ends, and the step distances 10+20+5 add up to the route's 35.
        String json = "{\"distance\": 35, \"time\": 30, \"type\": \"walking\", \"steps\": ["
                + "{\"map_id\": \"m1\", \"text\": \"Go straight\", \"points\": \"0,0,10,0\", \"distance\": 10, \"icon\": \"DirectionArrowStraight\"},"
                + "{\"map_id\": \"m1\", \"text\": \"Turn Left\", \"points\": \"10,0,10,20\", \"distance\": 20, \"icon\": null, \"notice\": \"Use the side door\"},"
                + "{\"map_id\": \"m2\", \"text\": \"Arrive at Your Destination\", \"points\": \"5,5,5,10\", \"distance\": 5, \"icon\": \"DirectionsArrived\"}"
                + "]}";
        return Route.fromJSONObject(new JSONObject(json), APP, null, null);
    }
}

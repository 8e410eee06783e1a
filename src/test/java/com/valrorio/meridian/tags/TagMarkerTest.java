package com.valrorio.meridian.tags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A tag's marker stands where the tag was last located and is titled after the tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagMarkerTest {

    @Test
    public void markerStandsAtTheTagsLocation() throws Exception {
        TagBeacon tag = TagBeacon.fromJSON(new JSONObject("{\"mac\": \"AA:BB:CC:00:00:01\", \"editor_data\": {\"name\": \"\"},"
                + " \"calculations\": {\"default\": {\"location\": {\"location_id\": \"app-hq\", \"map_id\": \"map-hq-1\", \"x\": 300.5, \"y\": 200}}}}"));

        TagMarker marker = new TagMarker(RuntimeEnvironment.getApplication(), tag);

        assertSame(tag, marker.getTagBeacon());
        assertArrayEquals(new float[]{300.5f, 200f}, marker.getPosition(), 0.001f);
        // an unnamed tag is titled by the end of its MAC
        assertEquals("0:01", marker.getCalloutTitle());
        assertNotNull(marker.getBitmap());
    }
}

/*
 * Exercises Link parsing in two forms: the full object form through fromJsonObject and the compact
 * title/link form through fromJson, plus toJson for a round trip. Kind strings match their enums
 * in either case. Unknown kinds or page types give null, while an unknown facility type falls back
 * to GENERIC, and an asset beacon without its mac throws.
 */
package com.valrorio.appviewer.models;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @Test
    public void pageLinkReadsItsPageTypeAndUrl() throws Exception {
        // No name key is given, so getName falls back to label, and the http scheme is expected
        // back as https.
        Link link = Link.fromJsonObject(new JSONObject(
                "{\"id\":\"12\",\"kind\":\"page\",\"type\":\"event_list\",\"label\":\"Events\",\"url\":\"http://example.com/x\"}"));
        assertEquals(Link.Kind.PAGE, link.getKind());
        assertEquals(Page.Type.EVENT_LIST, link.getPageType());
        assertEquals("12", link.getId());
        // the label stands in for a missing name, and URLs are upgraded to https
        assertEquals("Events", link.getName());
        assertEquals("https://example.com/x", link.getUrl());
        // With no color key, the link defaults to Color.WHITE.
        assertEquals(Color.WHITE, link.getColor());
    }

    @Test
    public void placemarkLinkWithUnknownFacilityTypeIsGeneric() throws Exception {
        // The kind is upper case here and lower case in the test above, so matching the kind
        // ignores case.
        Link link = Link.fromJsonObject(new JSONObject(
                "{\"id\":\"p1\",\"kind\":\"PLACEMARK\",\"type\":\"spaceport\",\"type_name\":\"Port\",\"color\":\"ff0000\"}"));
        assertEquals(Link.Kind.PLACEMARK, link.getKind());
        assertEquals(Facility.Type.GENERIC, link.getFacilityType());
        assertEquals("Port", link.getTypeName());
        // The hex string "ff0000" is read as 0xff0000 with no alpha byte added.
        assertEquals(0xff0000, link.getColor());
    }

    @Test
    public void unknownKindOrPageTypeDropsTheLink() throws Exception {
        // Both inputs give null rather than an exception, so callers can skip such entries.
        assertNull(Link.fromJsonObject(new JSONObject("{\"kind\":\"teleport\"}")));
        assertNull(Link.fromJsonObject(new JSONObject("{\"kind\":\"page\",\"type\":\"gallery\"}")));
    }

    @Test(expected = JSONException.class)
    public void assetBeaconNeedsItsMac() throws Exception {
        // Without a mac key this throws JSONException instead of returning null, unlike an unknown
        // kind.
        Link.fromJsonObject(new JSONObject("{\"kind\":\"assetbeacon\",\"name\":\"Cart\"}"));
    }

    @Test
    public void compactFormSplitsKindAndId() throws Exception {
        // "page/42" splits at the slash into kind PAGE and id "42". A prefix that names no kind
        // gives null.
        Link link = Link.fromJson(new JSONObject("{\"title\":\"Dining\",\"link\":\"page/42\"}"));
        assertEquals(Link.Kind.PAGE, link.getKind());
        assertEquals("42", link.getId());
        assertEquals("Dining", link.getTitle());
        assertNull(Link.fromJson(new JSONObject("{\"link\":\"nowhere/1\"}")));
    }

    @Test
    public void eventLinkSurvivesAJsonRoundTrip() throws Exception {
        Link link = Link.fromJsonObject(new JSONObject(
                "{\"id\":\"e1\",\"kind\":\"event\",\"title\":\"Concert\",\"allday\":true,"
                        + "\"dtstart\":\"2024-05-01T09:00:00Z\",\"dtend\":\"2024-05-01T17:00:00Z\"}"));
        // toJson must write dtstart back as its original string, so getStartDateString matches it
        // exactly and the parsed dates agree.
        Link back = Link.fromJsonObject(link.toJson());
        assertEquals(Link.Kind.EVENT, back.getKind());
        assertEquals("e1", back.getId());
        assertEquals("Concert", back.getTitle());
        assertEquals(true, back.isAllDay());
        assertEquals("2024-05-01T09:00:00Z", back.getStartDateString());
        assertEquals(link.getStartDate(), back.getStartDate());
    }
}

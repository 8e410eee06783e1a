/*
 * Checks how Event reads its JSON. parseEvent fills the name, placemark fields, url and start and
 * end dates, and parseEvents builds a list from an array. Equality follows the id, and
 * getDisplayDate switches on the allday flag. Robolectric supplies the app's Context and string
 * resources.
 */
package com.valrorio.appviewer.models;

import org.robolectric.RuntimeEnvironment;

import com.transguardgroup.portal.R;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    @Test
    public void parseEventReadsFieldsAndLocalDates() throws Exception {
        // The start has a +04:00 offset and the end a Z suffix. Both are expected back as the same
        // wall-clock hour in the default zone, so any conversion between zones would move the
        // asserted hours.
        Event event = Event.parseEvent(new JSONObject("{\"id\":\"e1\",\"name\":\"Concert\",\"url\":\"\","
                + "\"placemark\":\"p1\",\"placemark_name\":\"Main Hall\","
                + "\"dtstart\":\"2024-05-01T09:30:00+04:00\",\"dtend\":\"2024-05-01T17:00:00Z\"}"));
        assertEquals("Concert", event.getName());
        assertEquals("p1", event.getPlacemarkId());
        assertEquals("Main Hall", event.getPlacemarkName());
        // an empty url stays unset
        assertNull(event.getUrl());
        // the zone is dropped: the wall-clock time is kept
        Calendar start = Calendar.getInstance();
        // Calendar.getInstance reads in the default zone, the same zone the zone-less parse
        // produced, so 09:30 comes back unchanged.
        start.setTime(event.getStartDate());
        assertEquals(9, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
        Calendar end = Calendar.getInstance();
        end.setTime(event.getEndDate());
        assertEquals(17, end.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void eventsAreEqualByIdSoAListCanDropTheShownOne() throws Exception {
        List<Event> events = Event.parseEvents(new JSONArray("[{\"id\":\"a\",\"name\":\"X\"},{\"id\":\"b\",\"name\":\"X\"}]"));
        // remove relies on equals: a freshly parsed event holding only id "a" matches the listed
        // "a" even though it has no name.
        events.remove(Event.parseEvent(new JSONObject("{\"id\":\"a\"}")));
        assertEquals(1, events.size());
        assertEquals("b", events.get(0).getId());

        // an event without an id drops nothing and can be kept in a set
        Event noId = Event.parseEvent(new JSONObject("{\"name\":\"X\"}"));
        // The id-less event must not equal "b" and must not throw in equals. The HashSet add then
        // shows that hashCode copes with a null id and that the event matches no member.
        events.remove(noId);
        assertEquals(1, events.size());
        assertTrue(new HashSet<>(events).add(noId));
    }

    @Test
    public void allDayEventShowsTheAllDayTextInTimeMode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With allday true and no dates, mode false returns the all-day string and mode true
        // returns null.
        Event event = Event.parseEvent(new JSONObject("{\"id\":\"e\",\"allday\":true}"));
        assertEquals(context.getString(R.string.event_allday), event.getDisplayDate(context, false));
        assertNull(event.getDisplayDate(context, true));
    }
}

/*
 * Checks how EventItem turns an event Link into its display text, and how section headers label a
 * day. Each test builds a Link from a small JSON object through the event helper, which adds extra
 * fields to a fixed id, kind and name. It then compares EventItem's text with strings formatted by
 * DateUtils or read from the app's resources, so the expected values follow the device's locale
 * and time zone rather than being written out.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.DateUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventItemTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Formats local wall-clock time and appends a literal Z, so the string is marked UTC while its
     * digits are local; forSection is expected to read it back as the same calendar day that the
     * weekday comparisons below use.
     */
    private static String iso(Calendar cal) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(cal.getTime()) + "Z";
    }

    /**
     * extra is spliced in just before the closing brace, so it must be empty or start with a
     * comma; for example ",\"allday\":true" yields
     * {"id":"e1","kind":"event","name":"Talk","allday":true}.
     */
    private Link event(String extra) throws Exception {
        return Link.fromJsonObject(new JSONObject("{\"id\":\"e1\",\"kind\":\"event\",\"name\":\"Talk\"" + extra + "}"));
    }

    @Test
    public void allDayEventShowsAllDay() throws Exception {
        EventItem item = EventItem.fromLink(context, event(",\"allday\":true"));
        assertEquals(context.getString(R.string.event_allday), item.getTimeText());
        assertEquals("Talk", item.getTitle());
        assertEquals(EventItem.EVENT_VIEW, item.getViewType());
    }

    @Test
    public void eventEndingAnotherDayShowsThrough() throws Exception {
        Link link = event(",\"dtstart\":\"2024-05-01T09:00:00Z\",\"dtend\":\"2024-05-03T17:00:00Z\"");
        EventItem item = EventItem.fromLink(context, link);
        // The expected end date goes through the same parse and format calls as the code under
        // test, so the assertion holds whatever zone parseDateWithoutZone places the instant in.
        String end = DateUtils.formatDate(DateUtils.parseDateWithoutZone("2024-05-03T17:00:00Z"), "EEEE, MMM d");
        assertEquals(context.getString(R.string.event_through, end), item.getTimeText());
    }

    @Test
    public void sameDayEventShowsStartAndEndTimes() throws Exception {
        EventItem item = EventItem.fromLink(context, event(",\"dtstart\":\"2024-05-01T09:00:00Z\",\"dtend\":\"2024-05-01T17:00:00Z\""));
        // The first argument prints the actual text on failure; only the separator and the leading
        // hour are checked, because the clock style depends on locale (9:00 AM or 09:00).
        assertTrue(item.getTimeText(), item.getTimeText().contains(" - "));
        assertTrue(item.getTimeText(), item.getTimeText().startsWith("9") || item.getTimeText().startsWith("09"));
    }

    @Test
    public void sectionLabelIsTheWeekdayWithinSixDaysElseTheDate() {
        // Two days ahead is inside the six-day window, so the label is the bare weekday; ten days
        // ahead is outside it and adds month and day.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_YEAR, 2);
        String soonLabel = EventItem.forSection(iso(soon)).getDayLabel();
        assertEquals(DateUtils.formatDate(soon.getTime(), "EEEE"), soonLabel);

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_YEAR, 10);
        assertEquals(DateUtils.formatDate(later.getTime(), "EEEE, MMM d"), EventItem.forSection(iso(later)).getDayLabel());

        // An unparseable date gives an empty label instead of an exception.
        assertEquals("", EventItem.forSection("garbage").getDayLabel());
    }
}

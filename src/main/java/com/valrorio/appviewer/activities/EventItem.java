/*
 * Turns a page's data into rows for an event list. A row is either a section header, whose title
 * holds a date string, or an event built from a Link. fromLink fills the title, time text, parsed
 * start and end dates and id, and marks the row as an event. forSection sets only the title and
 * the header view type. For headers, getDayLabel turns the stored date into a weekday label; event
 * rows get an empty label.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.text.format.DateFormat;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.DateUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.util.Strings;
import com.transguardgroup.portal.R;

import java.util.Calendar;
import java.util.Date;

class EventItem {
    /**
     * View types returned by getViewType; the list adapter uses them to pick a layout and a view
     * holder for each row.
     */
    static final int SECTION_VIEW = 0;
    static final int EVENT_VIEW = 1;

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("EventWrapper");
    private String title, timeText, id;
    private int viewType;
    private Date startDate, endDate;

    static EventItem fromLink(Context context, Link link) {
        EventItem item = new EventItem();
        item.setId(link.getId());
        // Falls back to the link's name when its title is null or empty.
        item.setTitle(!Strings.isNullOrEmpty(link.getTitle()) ? link.getTitle() : link.getName());
        item.setTimeText(formatTimeRange(context, link));
        item.setStartDate(startDateOf(context, link));
        item.setEndDate(endDateOf(context, link));
        item.setViewType(EVENT_VIEW);
        return item;
    }

    /**
     * Builds the text shown under an event title. All-day links get the localized all-day string.
     * When the end falls on another day than the start, the text is "through" plus the end's
     * weekday, month and day. Otherwise it joins the start and end times, e.g. 9:00 to 17:00 on
     * one day gives "09:00AM - 05:00PM" on a 12-hour device (English locale) or "09:00 - 17:00" on
     * a 24-hour one. If only one of the two times parses, that time appears alone.
     */
    private static String formatTimeRange(Context context, Link link) {
        if (link.isAllDay()) return context.getString(R.string.event_allday);

        final Date start = DateUtils.parseDateWithoutZone(link.getStartDateString());
        final Date end = DateUtils.parseDateWithoutZone(link.getEndDateString());
        StringBuilder timeRange = new StringBuilder();

        if (end != null && !DateUtils.isSameDay(start, end)) {
            timeRange.append(context.getString(R.string.event_through,
                    DateUtils.formatDate(end, "EEEE, MMM d")));
        } else {
            if (start != null)
                timeRange.append(DateUtils.formatDate(start, DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mma"));
            if (start != null && end != null)
                timeRange.append(" - ");
            if (end != null)
                timeRange.append(DateUtils.formatDate(end, DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mma"));
        }

        return timeRange.toString();
    }

    static EventItem forSection(String title) {
        EventItem item = new EventItem();
        item.setTitle(title);
        item.setViewType(SECTION_VIEW);
        return item;
    }

    /**
     * Parses the same start string that formatTimeRange reads, so the stored date matches the
     * displayed time.
     */
    private static Date startDateOf(Context context, Link link) {
        return DateUtils.parseDateWithoutZone(link.getStartDateString());
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Only header rows get a label. Suppose today is Monday: a header dated Monday through the
     * following Sunday shows just the weekday, e.g. "Wednesday". A past date, or one seven or more
     * days ahead, shows the weekday, month and day. If the title's date can't be parsed or set,
     * the error is logged and the label is empty.
     */
    public String getDayLabel() {
        if (viewType == SECTION_VIEW) {
            try {
                Calendar today = Calendar.getInstance();
                Calendar sevenDaysFromToday = Calendar.getInstance();
                Calendar itemCal = Calendar.getInstance();
                // A section's title holds its date
                itemCal.setTime(DateUtils.parseDateWithoutZone(getTitle()));
                // Reset the hours to compare the dates
                clearTimeOfDay(today);
                clearTimeOfDay(sevenDaysFromToday);
                // Adding 6 days gives an inclusive window of seven calendar days, starting today.
                sevenDaysFromToday.add(Calendar.DAY_OF_YEAR, 6);
                clearTimeOfDay(itemCal);

                // Date is either between today & six days from today or further in the future.
                if (itemCal.compareTo(today) >= 0 && itemCal.compareTo(sevenDaysFromToday) <= 0) {
                    return DateUtils.formatDate(itemCal.getTime(), "EEEE");
                } else {
                    return DateUtils.formatDate(itemCal.getTime(), "EEEE, MMM d");
                }

            } catch (Exception parseE) {
                LOG.error("Error playing with dates", parseE);
                return "";
            }

        } else {
            return "";
        }
    }

    public int getViewType() {
        return viewType;
    }

    public String getTitle() {
        return title;
    }

    private void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    /**
     * Parses the end string the same way as the start.
     */
    private static Date endDateOf(Context context, Link link) {
        return DateUtils.parseDateWithoutZone(link.getEndDateString());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getTimeText() {
        return timeText;
    }

    private void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Zeroes the time fields so that compareTo compares calendar days only, not times within a
     * day.
     */
    private void clearTimeOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getEndDate() {
        return endDate;
    }

    private void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}

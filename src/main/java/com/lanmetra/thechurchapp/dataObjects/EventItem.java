/*
 * Formats an event's start and end as readable text and gives the end that a calendar entry should
 * use. getDateDescription picks one of several layouts from allDay, a missing end, and whether
 * both dates fall on the same day according to isSameDay. getCalendarEndDate puts one day after
 * the start in place of a missing end for all-day events.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One date of an event: its start, its end (may be missing) and whether it lasts all day.
 */
public class EventItem {
    /**
     * This is a fixed 24 hours in milliseconds (86,400,000), added to the start time rather than
     * counted as a calendar day.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    @Expose public Date startDate;
    @Expose public Date endDate;
    @Expose public boolean allDay;

    /**
     * E.g. "Sunday, March 3, 2024, 10:00 AM - 11:30 AM"; all-day events show only dates. Null
     * without a start.
     */
    public String getDateDescription() {
        if (startDate == null) {
            return null;
        }

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        // A missing end counts as the same day, so an all-day event without an end prints only its
        // start date.
        boolean sameDay = endDate == null || isSameDay(startDate, endDate);

        if (allDay) {
            String start = dateFormat.format(startDate);
            return sameDay ? start : start + " - " + dateFormat.format(endDate);
        }

        String start = dateFormat.format(startDate) + ", " + timeFormat.format(startDate);
        if (endDate == null) {
            return start;
        }

        // An event ending on a later day repeats the end date before its time, e.g. "start date,
        // 10:00 PM - next date, 1:00 AM"; on the same day only the end time follows.
        return start + " - " + (sameDay ? "" : dateFormat.format(endDate) + ", ") + timeFormat.format(endDate);
    }

    /**
     * The end for a calendar entry: the end date, or for an all-day event without one the day
     * after the start. Null otherwise.
     */
    public Date getCalendarEndDate() {
        if (endDate != null) {
            return endDate;
        }

        if (allDay && startDate != null) {
            return new Date(startDate.getTime() + DAY_MILLIS);
        }

        return null;
    }

    /**
     * Compares year and day of year in the device's default time zone, so 23:30 on one day and
     * 00:30 on the next count as different days.
     */
    private static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}

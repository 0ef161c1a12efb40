package com.garralix.android.util;

import java.util.Calendar;

/**
 * Simple utilities for various date and time calculations
 */
public class DateUtils {
    /**
     * Take two milliseconds and determine if they're the same day
     */
    public static boolean isSameDay(long firstTimestamp, long secondTimestamp) {
    	Calendar cal = Calendar.getInstance();
    	Calendar now = Calendar.getInstance();
    	cal.setTimeInMillis(firstTimestamp);
    	now.setTimeInMillis(secondTimestamp);
    	
    	// Days are compared in the default time zone, so 23:30 and 00:30 the next day count as
    	// different days.
    	return cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}

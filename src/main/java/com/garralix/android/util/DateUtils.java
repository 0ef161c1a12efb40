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
    	Calendar first = Calendar.getInstance();
    	Calendar second = Calendar.getInstance();
    	first.setTimeInMillis(firstTimestamp);
    	second.setTimeInMillis(secondTimestamp);
    	
    	// Days are compared in the default time zone, so 23:30 and 00:30 the next day count as
    	// different days.
    	return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}

/*
 * Checks SystemHelper.formatDate, which takes epoch seconds and shows "Now" for times a few
 * minutes past or an hour ahead, the clock for times since local midnight, and weekday and date
 * for earlier times.
 */
package com.syvinia.videomessenger.Util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SystemHelper.formatDate: the list and viewer dates. */
@RunWith(RobolectricTestRunner.class)
public class SystemHelperTest {

	@Test
	public void recentTimesShowNowTodayShowsTheClockAndEarlierDaysTheDate() {
		TimeZone saved = TimeZone.getDefault();
		long nowMs = System.currentTimeMillis();
		long day = 24 * 3600 * 1000, minute = 60000;
		// A zone (whole minutes off UTC) where it is noon now: today's first minute is long past, yesterday's last before midnight.
		TimeZone.setDefault(new SimpleTimeZone((int) (day / 2 - nowMs % day / minute * minute), "noon"));
		try {
			long now = nowMs / 1000;
			assertEquals("Now", SystemHelper.formatDate(now - 4 * 60));
			assertEquals("Now", SystemHelper.formatDate(now + 3600));
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 1);
			assertEquals(new SimpleDateFormat("h:mm a").format(today.getTime()), SystemHelper.formatDate(today.getTimeInMillis() / 1000));
			// Two minutes back from 00:01 is 23:59 yesterday, which must fall to the date format.
			today.add(Calendar.MINUTE, -2);
			assertEquals(new SimpleDateFormat("EEE, MMM d yyyy").format(today.getTime()), SystemHelper.formatDate(today.getTimeInMillis() / 1000));
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}

package com.syvinia.videomessenger.Util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SystemHelper.formatDate: the list and viewer dates. */
@RunWith(RobolectricTestRunner.class)
public class SystemHelperTest {

	@Test
	public void recentTimesShowNowTodayShowsTheClockAndEarlierDaysTheDate() {
		long now = System.currentTimeMillis() / 1000;
		assertEquals("Now", SystemHelper.formatDate(now - 4 * 60));
		assertEquals("Now", SystemHelper.formatDate(now + 3600));
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 1);
		if (today.getTimeInMillis() < (now - 6 * 60) * 1000) {
			assertEquals(new SimpleDateFormat("h:mm a").format(today.getTime()), SystemHelper.formatDate(today.getTimeInMillis() / 1000));
		}
		today.add(Calendar.MINUTE, -2);
		assertEquals(new SimpleDateFormat("EEE, MMM d yyyy").format(today.getTime()), SystemHelper.formatDate(today.getTimeInMillis() / 1000));
	}
}

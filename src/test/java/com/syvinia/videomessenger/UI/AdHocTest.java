/*
 * Builds the ad-hoc check screen through its full lifecycle and passes once it has started the
 * received-messages service.
 */
package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.awaitStarted;

import com.syvinia.videomessenger.AdHocTestsActivity;
import com.syvinia.videomessenger.Services.GetReceivedMessagesIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ad-hoc check screen logs its tester in (refused by the stand-in) and starts the received-messages fetch. */
@RunWith(RobolectricTestRunner.class)
public class AdHocTest {

	@Test
	public void logsInThenStartsTheReceivedFetch() throws Exception {
		Robolectric.buildActivity(AdHocTestsActivity.class).setup();
		awaitStarted(GetReceivedMessagesIntentService.class);
	}
}

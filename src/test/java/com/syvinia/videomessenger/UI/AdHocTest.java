package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.syvinia.videomessenger.AdHocTestsActivity;
import com.syvinia.videomessenger.Services.GetReceivedMessagesIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J27: the ad-hoc check screen logs its tester in (refused by the stand-in) and starts the received-messages fetch. */
@RunWith(RobolectricTestRunner.class)
public class AdHocTest {

	@Test
	public void logsInThenStartsTheReceivedFetch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(AdHocTestsActivity.class).setup();
		Intent[] fetch = new Intent[1];
		await(() -> (fetch[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(GetReceivedMessagesIntentService.class.getName(), fetch[0].getComponent().getClassName());
	}
}

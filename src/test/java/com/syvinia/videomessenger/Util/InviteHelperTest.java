/*
 * Checks the invite texts that InviteHelper builds before startup info has stored the server's
 * versions. The SMS and Twitter texts carry the Play Store link, and the email text is HTML whose
 * parsed form opens with a greeting and a blank line.
 */
package com.syvinia.videomessenger.Util;

import static org.junit.Assert.assertTrue;

import android.text.Html;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The invite texts: built-in ones until startup info stores the server's. */
@RunWith(RobolectricTestRunner.class)
public class InviteHelperTest {

	private static final String LINK = "https://play.google.com/store/apps/details?id=";

	@Test
	public void beforeStartupInfoTheBuiltInTextsCarryTheStoreLink() {
		assertTrue(InviteHelper.generateTxtInviteMessage().contains(LINK));
		assertTrue(InviteHelper.generateTwitterInviteMessage().contains(LINK));
		// The email text is HTML: the share dialog turns its breaks into lines.
		assertTrue(Html.fromHtml(InviteHelper.generateEmailInviteMessage()).toString().startsWith("Hi,\n\nSend me"));
	}
}

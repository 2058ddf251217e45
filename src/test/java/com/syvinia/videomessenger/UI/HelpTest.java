/*
 * Checks two sliding-menu items of the inbox. Help swaps the content frame for the help webview
 * fragment, which loads a fixed page and toasts the description of any load error. Feedback starts
 * a chooser that wraps a mailto intent whose subject ends with the product version and the
 * signed-in email.
 */
package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.inbox;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.SystemHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The sliding menu's help page and feedback email. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void helpShowsThePageAndFeedbackMailsSupport() throws Exception {
		String email = signIn("help");
		InboxActivity_ inbox = inbox();
		inbox.findViewById(R.id.sliding_menu_help_selection).performClick();
		ShadowLooper.idleMainLooper();
		// The fragment is looked up by container id, so this holds only after the menu click's
		// transaction has run on the idled looper.
		assertTrue(inbox.getSupportFragmentManager().findFragmentById(R.id.inbox_content_frame) instanceof InboxHelpWebviewFragment_);
		WebView page = (WebView) inbox.findViewById(R.id.inbox_help_webview);
		assertEquals("http://www.app-help.example/android/help", shadowOf(page).getLastLoadedUrl());
		// A page that fails to load says why.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(page).getLastLoadedUrl());
		// The toast text is the fixed prefix followed by the description passed to
		// onReceivedError.
		assertEquals("Oh no! net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());

		inbox.findViewById(R.id.sliding_menu_feedback_selection).performClick();
		// The chooser is the next activity the inbox started; the mail intent is carried inside it
		// as EXTRA_INTENT.
		Intent chooser = shadowOf(inbox).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:support@mail.example", mail.getDataString());
		// Only the end of the subject is fixed, as " - version - email"; whatever comes before it
		// is not checked.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - " + SystemHelper.getProductVersionAndStage() + " - " + email));
	}
}

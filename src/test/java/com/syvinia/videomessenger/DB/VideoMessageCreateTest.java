/*
 * Signs in, installs an address book, and passes VideoMessage.create the bundle the send flow
 * builds. It then reads the stored sent message back and checks its view, state, duration,
 * privacy, sender and recipients. A second test checks how a file extension is taken from paths
 * and URLs.
 */
package com.syvinia.videomessenger.DB;

import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.syvinia.videomessenger.TestProviders.AddressBook;
import com.syvinia.videomessenger.Util.SystemHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VideoMessage.create: the sent message, its email and phone recipients named from the address book, its sender. */
@RunWith(RobolectricTestRunner.class)
public class VideoMessageCreateTest {

	@Test
	public void createStoresASentMessageWithEmailAndPhoneRecipients() throws Exception {
		String me = signIn("me");
		// Pat is stored in formatted form, while the recipient is given as bare digits. The check
		// below shows the two are matched.
		AddressBook.install().add("Ann", "ann@example.com").add("Pat", "(650) 555-1234");
		Bundle bundle = new Bundle();
		bundle.putString("video_filename", "/sdcard/clip.mp4");
		bundle.putStringArray("recipientsEmails", new String[] { "ann@example.com", "cy@example.com" });
		bundle.putStringArray("recipientsPhones", new String[] { "6505551234" });
		bundle.putString("orientation", "PORTRAIT_UP");
		bundle.putLong("videoDurationMS", 4200);
		bundle.putBoolean("isPrivate", true);

		VideoMessage created = VideoMessage.create(bundle);

		VideoMessage stored = MessageDatabaseManager.getInstance().getSentMessageWithGuid(created.guid);
		assertNotNull(stored);
		// A PORTRAIT_UP recording is stored with the fake portrait view.
		assertEquals(VideoMessage.MESSAGE_VIEW_FAKE_PORTRAIT, stored.messageView);
		assertEquals(VideoMessage.STATE_SENT_MSG_NONE, stored.state);
		assertEquals(4200, stored.duration);
		assertEquals(true, stored.isPrivate);
		assertEquals(me, stored.sender.email);
		Map<String, String> names = new HashMap<String, String>();
		for (MessageRecipient recipient : stored.recipients) {
			// Recipients are keyed by email, or by phone for the phone recipient.
			names.put(recipient.contact.email != null ? recipient.contact.email : recipient.contact.phoneNumber, recipient.contact.displayName);
		}
		// Two emails and one phone give three recipients.
		assertEquals(3, names.size());
		assertEquals("Ann", names.get("ann@example.com"));
		// An address not in the address book gets an empty display name, not null.
		assertEquals("", names.get("cy@example.com"));
		assertEquals("Pat", names.get("6505551234"));
	}

	@Test
	public void sentFilesKeepTheExtensionWithoutQueryOrEscapes() {
		// Only the part after the last dot counts, so the dot in "clip.2013" is passed over.
		assertEquals(".mp4", SystemHelper.fileExtWithDot("/sdcard/DCIM/clip.2013.mp4"));
		// A query string after the extension is dropped.
		assertEquals(".mp4", SystemHelper.fileExtWithDot("http://host/files/guid.mp4?sig=abc"));
		// An escaped "?" ("%3F") ends the extension the same way.
		assertEquals(".3gp", SystemHelper.fileExtWithDot("content/guid.3gp%3Fx"));
	}
}

/*
 * Checks RecipientsHelper's path from the recipient field's raw text to stored contacts. Parsing
 * splits on commas and semicolons, keeps the address inside angle brackets and drops empty
 * entries. The validators demand a nonempty list in which every entry is valid, and the add
 * methods insert only what the address book lacks. The address book is the test provider installed
 * by AddressBook, and it is queried back through the platform lookup URIs.
 */
package com.syvinia.videomessenger.Util;

import static com.syvinia.videomessenger.AppTestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.syvinia.videomessenger.TestProviders.AddressBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recipient field's text parsed into addresses, checked, and added to the address book. */
@RunWith(RobolectricTestRunner.class)
public class RecipientsHelperTest {

	@Test
	public void rawListsParseIntoEmailsAndTenDigitNumbers() {
		assertArrayEquals(new String[] { "ann@example.com", "bo@example.com" },
				RecipientsHelper.parseRawListIntoEmails("Ann <Ann@Example.com>, bo@example.com; , "));
		// Phones keep only their digits and lose a leading 1: "+1 650.555.9876" gives 6505559876,
		// while the seven-digit 555-1234 is kept as 5551234.
		assertArrayEquals(new String[] { "6505551234", "6505559876", "5551234" },
				RecipientsHelper.parseRawListIntoPhones("Bob <(650) 555-1234>, +1 650.555.9876; 555-1234"));
	}

	@Test
	public void everyAddressMustBeValidAndOneGiven() {
		assertTrue(RecipientsHelper.allEmailsValid(new String[] { "ann@example.com", "bo@example.org" }));
		assertFalse(RecipientsHelper.allEmailsValid(new String[] { "ann@example.com", "bo at example" }));
		assertFalse(RecipientsHelper.allEmailsValid(new String[0]));
		assertTrue(RecipientsHelper.allPhoneNumbersValid(new String[] { "6505551234" }));
		// A seven-digit number parses but fails validation, so one short number rejects the whole
		// list.
		assertFalse(RecipientsHelper.allPhoneNumbersValid(new String[] { "6505551234", "5551234" }));
		assertFalse(RecipientsHelper.allPhoneNumbersValid(new String[0]));
	}

	@Test
	public void recipientsMissingFromTheAddressBookAreAddedOnce() {
		AddressBook.install().add("Ann", "ann@example.com");
		RecipientsHelper.addRecipientEmailsToAndroid(new String[] { "ann@example.com", "cy@example.com" });
		RecipientsHelper.addRecipientPhonesToAndroid(new String[] { "6505551234" });
		assertEquals(1, lookup(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, "ann@example.com"));
		assertEquals(1, lookup(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, "cy@example.com"));
		assertEquals(1, lookup(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "6505551234"));
	}

	private static int lookup(Uri uri, String value) {
		try (Cursor cursor = app().getContentResolver().query(Uri.withAppendedPath(uri, value),
				new String[] { ContactsContract.Data.DATA1 }, null, null, null)) {
			// Counts the rows the lookup URI returns for the value, so 1 means the contact is
			// present exactly once.
			return cursor.getCount();
		}
	}
}

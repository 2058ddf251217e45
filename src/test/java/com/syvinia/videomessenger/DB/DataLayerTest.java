/*
 * Stores a contact, a sent message and a completed multipart through the managers that
 * RavidApplication sets up, then finds each again by email or guid. It also checks that the draft
 * and recipient managers exist.
 */
package com.syvinia.videomessenger.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RavidApplication initialises the data layer; the managers store and find rows. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	@Test
	public void managersStoreAndFindMessageContactAndMultipart() {
		ContactDatabaseManager contacts = ContactDatabaseManager.getInstance();
		Contact contact = contacts.newContact();
		contact.email = "ann@example.com";
		contacts.updateContact(contact);
		// The id read back must be the one the stored contact was given, so the lookup found the
		// same row.
		assertEquals(contact.id, contacts.getContactFromEmail("ann@example.com").id);

		MessageDatabaseManager messages = MessageDatabaseManager.getInstance();
		VideoMessage message = messages.newMessage();
		message.guid = "guid-1";
		message.messageType = VideoMessage.MESSAGE_TYPE_SENT;
		messages.updateMessage(message);
		// Found through the sent-message lookup because its type is MESSAGE_TYPE_SENT.
		assertEquals(message.id, messages.getSentMessageWithGuid("guid-1").id);

		MultipartDatabaseManager parts = MultipartDatabaseManager.getInstance();
		Multipart part = parts.newMultipart();
		part.messageGUID = "guid-1";
		part.state = Multipart.STATE_COMPLETED;
		parts.updateMultipart(part);
		// A STATE_COMPLETED part counts as uploaded. The same guid must then have no parts that
		// are not uploaded.
		List<Multipart> uploaded = parts.getMultipartsUploadedByGuid("guid-1");
		assertEquals(1, uploaded.size());
		assertEquals(0, parts.getMultipartsNotUploadedByGuid("guid-1").size());
		assertNotNull(DraftMessageDatabaseManager.getInstance());
		assertNotNull(MessageRecipientDatabaseManager.getInstance());
	}
}

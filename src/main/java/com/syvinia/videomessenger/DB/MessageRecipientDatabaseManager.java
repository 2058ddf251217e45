/*
 * Creates, updates and deletes MessageRecipient rows through its own DatabaseHelper, with init
 * required before getInstance. The createMessageRecipient overloads only fill in a recipient
 * object without inserting it. Each links the message and contact and moves the contact's
 * lastSentAt forward to the message's sentAt when that is later. Errors are caught and the partly
 * filled recipient is returned.
 */
package com.syvinia.videomessenger.DB;

import android.content.Context;

import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.WebServices.MessageContact;

import java.sql.SQLException;

public class MessageRecipientDatabaseManager {
    private static MessageRecipientDatabaseManager instance;
    private DatabaseHelper helper;

    public static void init(Context ctx) {
        if(instance == null) {
            instance = new MessageRecipientDatabaseManager(ctx);
        }
    }

    public static MessageRecipientDatabaseManager getInstance() {
        return instance;
    }

    private MessageRecipientDatabaseManager(Context ctx) {
        helper = new DatabaseHelper(ctx);
    }

    private DatabaseHelper getHelper() {
        return helper;
    }


    /**
     * Inserts an empty recipient row straight away, so the returned object carries its generated
     * id. The insert is not retried on failure.
     */
    public MessageRecipient newMessageRecipient() {
        RavidLog.d("newMessageRecipient");
        MessageRecipient messageRecipient = new MessageRecipient();
        try {
            getHelper().getMessageRecipientDao().create(messageRecipient);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return messageRecipient;
    }


    public void updateMessageRecipient(MessageRecipient item) {
        RavidLog.d("updateMessageRecipient");
        try {
            getHelper().getMessageRecipientDao().update(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteMessageRecipient(MessageRecipient item) {
        try {
            getHelper().getMessageRecipientDao().delete(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds or creates the contact for the given MessageContact, then links it as in the Contact
     * overload. When the lookup throws, the error is logged and the recipient comes back with
     * neither contact nor message set.
     */
    public MessageRecipient createMessageRecipient(MessageContact sender, VideoMessage message) {
        RavidLog.v("createMessageRecipient(MessageContact)");
        MessageRecipient messageRecipient = new MessageRecipient();
        try {
            Contact contact = ContactDatabaseManager.getInstance().getOrCreateContactFromSender(sender);
            messageRecipient.contact = contact;
            messageRecipient.message = message;
            // Only a newer sentAt is written. For example, lastSentAt 100 with a message sentAt of
            // 150 becomes 150, while a message sentAt of 90 leaves it at 100.
            if (contact.lastSentAt < message.sentAt) {
                contact.lastSentAt = message.sentAt;
                getHelper().getContactDao().update(contact);
            }
        }
        catch(Exception ex) {
            RavidLog.e(ex.toString());
        }
        return messageRecipient;
    }

    /**
     * Used when the Contact is already loaded. contact and message must be non-null, or the
     * comparison below throws and is only logged.
     */
    public MessageRecipient createMessageRecipient(Contact contact, VideoMessage message) {
        RavidLog.v("createMessageRecipient(Contact)");
        MessageRecipient messageRecipient = new MessageRecipient();
        try {
            messageRecipient.contact = contact;
            messageRecipient.message = message;
            if (contact.lastSentAt < message.sentAt) {
                contact.lastSentAt = message.sentAt;
                getHelper().getContactDao().update(contact);
            }
        }
        catch(Exception ex) {
            RavidLog.e(ex.toString());
        }
        return messageRecipient;
    }

}

/*
 * Stores one recipient of a video message as an ORMLite row that links a message to a contact.
 * Both links are refreshed automatically when a recipient is read.
 */
package com.syvinia.videomessenger.DB;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MessageRecipient {
    public final static String ID = "_id";
    public final static String TEXT_MESSAGE = "text_message";

    @DatabaseField(columnName = ID, generatedId = true)
    public int id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public VideoMessage message;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Contact contact;

    @DatabaseField(columnName = TEXT_MESSAGE)
    public String textMessage;
}

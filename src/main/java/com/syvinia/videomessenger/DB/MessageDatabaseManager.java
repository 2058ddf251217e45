/*
 * Keeps the stored video messages, built on ORMLite, and reaches it through a singleton that init
 * must set up before getInstance returns anything but null. Incoming and outgoing messages from
 * the web services are turned into VideoMessage rows here. Each new message also moves the
 * sender's or recipient's contact lastSentAt forward. Lookups split received from sent rows by
 * message_type, and select sent messages that are not fully uploaded and received ones still to be
 * downloaded. Creates, updates and deletes post a "VERB,MESSAGE" string on the default EventBus,
 * and only after the database call has succeeded.
 */
package com.syvinia.videomessenger.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.DownloadHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.WebServices.MessageContact;
import com.syvinia.videomessenger.WebServices.ReceivedMessage;
import com.syvinia.videomessenger.WebServices.SentMessage;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MessageDatabaseManager {
    /**
     * Set once by init; a second init call keeps the first instance and ignores its Context.
     */
    private static MessageDatabaseManager instance;
    /**
     * Each manager builds its own DatabaseHelper from the Context it was given.
     */
    private DatabaseHelper helper;

    public static void init(Context ctx) {
        if(instance == null) {
            instance = new MessageDatabaseManager(ctx);
        }
    }

    public static MessageDatabaseManager getInstance() {
        return instance;
    }

    private MessageDatabaseManager(Context ctx) {
        helper = new DatabaseHelper(ctx);
    }

    private DatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Inserts a blank message at once, so the returned object already has its generated id. Its
     * recipients start as an empty foreign collection. If the insert fails, the unsaved object is
     * still returned.
     */
    public VideoMessage newMessage() {

        VideoMessage message = new VideoMessage();
        try {
            // The collection is attached before create, so the object is never handed back with a
            // null recipients field.
            message.recipients = helper.getMessageDao().getEmptyForeignCollection("recipients");
            getHelper().getMessageDao().create(message);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Maps a server ReceivedMessage onto a new RECEIVED row that is marked not yet downloaded. The
     * sender contact is found or created first, and its lastSentAt is raised before the message is
     * inserted. Any exception is printed and the message is still returned, so a caller cannot
     * tell from the result whether it was saved.
     */
    public VideoMessage createVideoMessageFromReceivedMessage(ReceivedMessage receivedMessage) {

        VideoMessage message = new VideoMessage();

        try {

            // Create full path to video filename.
            File SDCardRoot = Environment.getExternalStorageDirectory();
            // The local file name is the guid plus ".mp4" under the received-messages folder, e.g.
            // guid "abc" gives <external storage>/<that folder>/abc.mp4.
            File downloadPath = new File(SDCardRoot, SystemHelper.receivedMessagesPath());
            File file = new File(downloadPath, receivedMessage.guid + ".mp4");

            // Get sender conversation.
            Contact contact = ContactDatabaseManager.getInstance().getOrCreateContactFromSender(receivedMessage.sender);

            message.sentAt = receivedMessage.sent_at;
            message.messageType = VideoMessage.MESSAGE_TYPE_RECEIVED;
            message.downloadState = VideoMessage.DOWNLOADED_STATE_NO;
            message.guid = receivedMessage.guid;
            // Plain concatenation with no separator added, so postprocess_path must end with one:
            // "p/" + "v.mp4" gives "p/v.mp4".
            message.videoUrl = receivedMessage.postprocess_path + receivedMessage.universal_smartphone_file;
            message.thumbnailFilename = receivedMessage.postprocess_path + receivedMessage.thumbnail_file;
            message.videoFilename = file.getAbsolutePath();
            message.textContent = receivedMessage.text_content;
            message.sender = contact;
            // isPrivate is left at its default when the field is missing or empty. Otherwise it is
            // true only for "true", in any letter case, and false for any other text.
            if(!StringUtil.isNullOrEmptyOrParsedToNull(receivedMessage.is_private)) {
                message.isPrivate = Boolean.parseBoolean(receivedMessage.is_private);
            }

            RavidLog.v("  createVideoMessageFromReceivedMessage message.videoFilename = " + message.videoFilename);

            // Only moves lastSentAt forward, so a message that arrives late with an older sentAt
            // leaves the contact's newer time in place.
            if (contact.lastSentAt < message.sentAt) {
                contact.lastSentAt = message.sentAt;
                getHelper().getContactDao().update(contact);
            }

            getHelper().getMessageDao().create(message);

            EventBus.getDefault().post("ADD,MESSAGE");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Records a message the user has sent, already marked as fully uploaded, with the current
     * user's contact as sender. The row is inserted before the recipients are built because each
     * MessageRecipient refers to the message. The row is then updated once the recipient
     * collection is filled. Only SQLException is caught here.
     */
    public VideoMessage createVideoMessageFromSentMessage(SentMessage sentMessage, String long_video_filename) {

        VideoMessage message = new VideoMessage();

        try {

            // Get sender conversation.
            message.sender = ContactDatabaseManager.getInstance().getContactFromEmail(AuthHelper.getUserEmail());

            message.guid = sentMessage.guid;
            message.sentAt = sentMessage.sent_at;
            message.videoUrl = sentMessage.postprocess_path + sentMessage.universal_smartphone_file;
            message.videoFilename = long_video_filename;
            message.thumbnailFilename = sentMessage.postprocess_path + sentMessage.thumbnail_file;
            message.textContent = sentMessage.text_content;
            // sentMessage.orientation must be non-null, because startsWith is called on it below.
            message.orientation = sentMessage.orientation;
            message.parentGuid = "";
            message.source = 0;
            message.camera = "";
            message.messageType = VideoMessage.MESSAGE_TYPE_SENT;
            message.downloadState = VideoMessage.DOWNLOADED_STATE_NO;
            // With this state, getIncompleteSentMessages will not return the message.
            message.state = VideoMessage.STATE_SENT_MSG_DATA_UPLOADED;
            // Any orientation starting with "PORTRAIT" gets the fake-portrait view. Any other
            // value leaves messageView at its default.
            if (sentMessage.orientation.startsWith("PORTRAIT")) {
                message.messageView = VideoMessage.MESSAGE_VIEW_FAKE_PORTRAIT;
            }

            getHelper().getMessageDao().create(message);

            message.recipients = helper.getMessageDao().getEmptyForeignCollection("recipients");

            // createMessageRecipient also raises each recipient contact's lastSentAt to this
            // message's sentAt when that is newer.
            for (MessageContact messageContact : sentMessage.recipients) {
                RavidLog.v("  messageContact: " + messageContact.value);
                MessageRecipient recipient = MessageRecipientDatabaseManager.getInstance().createMessageRecipient(messageContact, message);
                message.recipients.add(recipient);
            }

            getHelper().getMessageDao().update(message);

            EventBus.getDefault().post("ADD,MESSAGE");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Returns a raw cursor over every row of the contact table, not the message table. The caller
     * owns the cursor and must close it.
     */
    public Cursor getAllConversations() {

        SQLiteDatabase db = getHelper().getReadableDatabase();
        String SqlQuery = "Select * from contact;";
        Cursor c = db.rawQuery(SqlQuery, null);
        return c;
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<VideoMessage> getAllMessages() {
        List<VideoMessage> messages = null;
        try {
            messages = getHelper().getMessageDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return messages;
    }

    public VideoMessage getMessageWithId(int id) {
        VideoMessage message = null;

        try {
            // The message DAO is keyed by String, so the int id is turned into text first. The
            // result is null when no row has that id.
            message = getHelper().getMessageDao().queryForId(Integer.toString(id));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Matches on guid and on RECEIVED type together, so a sent row with the same guid is never
     * returned. If several rows match, the first one the query lists is used. The result is null
     * when none match or the query fails.
     */
    public VideoMessage getReceivedMessageWithGuid(String guid) {
        VideoMessage message = null;
        try {
            QueryBuilder<VideoMessage, String> queryBuilder = getHelper().getMessageDao().queryBuilder();
            queryBuilder.where().eq("guid", guid).and().eq("message_type", VideoMessage.MESSAGE_TYPE_RECEIVED);
            PreparedQuery<VideoMessage> preparedQuery =queryBuilder.prepare();
            List<VideoMessage> messages = getHelper().getMessageDao().query(preparedQuery);
            if(messages.size() > 0 ) {
                message = messages.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same as getReceivedMessageWithGuid, but limited to SENT rows.
     */
    public VideoMessage getSentMessageWithGuid(String guid) {
        VideoMessage message = null;
        try {
            QueryBuilder<VideoMessage, String> queryBuilder = getHelper().getMessageDao().queryBuilder();
            queryBuilder.where().eq("guid", guid).and().eq("message_type", VideoMessage.MESSAGE_TYPE_SENT);
            PreparedQuery<VideoMessage> preparedQuery =queryBuilder.prepare();
            List<VideoMessage> messages = getHelper().getMessageDao().query(preparedQuery);
            if(messages.size() > 0 ) {
                message = messages.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Returns sent messages in any state other than STATE_SENT_MSG_DATA_UPLOADED, which is the set
     * still to be finished. The result is null if the query fails.
     */
    public List<VideoMessage> getIncompleteSentMessages() {
        List<VideoMessage> failedSentMessages = null;
        try {
            QueryBuilder<VideoMessage, String> queryBuilder = getHelper().getMessageDao().queryBuilder();
            queryBuilder.where().ne("state", VideoMessage.STATE_SENT_MSG_DATA_UPLOADED).and().eq("message_type", VideoMessage.MESSAGE_TYPE_SENT);
            PreparedQuery<VideoMessage> preparedQuery =queryBuilder.prepare();
            failedSentMessages = getHelper().getMessageDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return failedSentMessages;
    }


    public void updateMessage(VideoMessage item) {
        try {
            getHelper().getMessageDao().update(item);
            // This line is skipped when update throws, so listeners hear only about writes that
            // succeeded.
            EventBus.getDefault().post("UPDATE,MESSAGE");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteMessage(VideoMessage message) {
        try {
            getHelper().getMessageDao().delete(message);
            EventBus.getDefault().post("DELETE,MESSAGE");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses queryForFirst, which gives null when no message carries that download id.
     */
    public VideoMessage getMessageWithDownloadManagerId(long download_manager_id) {
        VideoMessage message = null;
        try {
            QueryBuilder<VideoMessage, String> queryBuilder = getHelper().getMessageDao().queryBuilder();
            queryBuilder.where().eq("download_manager_id", download_manager_id);
            PreparedQuery<VideoMessage> preparedQuery =queryBuilder.prepare();
            message = getHelper().getMessageDao().queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Matches received rows by their full remote video URL, and returns the first match or null.
     */
    public VideoMessage getReceivedMessageWithVideoUrl(String videoUrl) {
        VideoMessage message = null;
        try {
            QueryBuilder<VideoMessage, String> queryBuilder = getHelper().getMessageDao().queryBuilder();
            queryBuilder.where().eq("video_url", videoUrl).and().eq("message_type", VideoMessage.MESSAGE_TYPE_RECEIVED);
            PreparedQuery<VideoMessage> preparedQuery =queryBuilder.prepare();
            List<VideoMessage> messages = getHelper().getMessageDao().query(preparedQuery);
            if(messages.size() > 0 ) {
                message = messages.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return message;
    }



    /**
     * Filters in two steps. First the database selects rows whose download_state is
     * DOWNLOADED_STATE_NO. Then each row is kept only if DownloadHelper.isNeedingDownload accepts
     * it. Unlike the other queries, a failure gives an empty list rather than null.
     */
    public List<VideoMessage> getMessagesNeedingDownload() {

        ArrayList<VideoMessage> messagesNeedingDownload = new ArrayList<>();

        try {
            QueryBuilder<VideoMessage, String> queryBuilder = getHelper().getMessageDao().queryBuilder();
            queryBuilder.where().eq("download_state", VideoMessage.DOWNLOADED_STATE_NO);
            PreparedQuery<VideoMessage> preparedQuery = queryBuilder.prepare();
            List<VideoMessage> messagesWithDownloadStateNo = getHelper().getMessageDao().query(preparedQuery);
            for(VideoMessage message : messagesWithDownloadStateNo) {
                DownloadHelper downloadHelper = new DownloadHelper();
                if (downloadHelper.isNeedingDownload(message)) {
                    messagesNeedingDownload.add(message);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return messagesNeedingDownload;

    }
}

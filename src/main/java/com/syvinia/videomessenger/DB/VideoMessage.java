/*
 * Persists video messages, both sent and received, as ORMLite rows, and drives the send pipeline
 * for outgoing ones. create builds a sent message from a Bundle, links recipients that resolve to
 * stored contacts, and saves it. sendMessage then runs three steps in a fixed order: copy the
 * files, upload the video, register the message with the API. Each step returns early once state
 * has reached its stage, and otherwise advances state and saves the row, so calling again after a
 * failure resumes at the first unfinished step. Later steps read values that earlier steps write,
 * such as videoFilename, fileSize and fileUploadTime.
 */
package com.syvinia.videomessenger.DB;

import android.os.Bundle;
import android.os.Environment;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.Util.NotificationHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.RecipientsHelper;
import com.syvinia.videomessenger.Util.S3Uploader;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UploadHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

@DatabaseTable
public class VideoMessage {

	public static final String ID = "_id";
	public static final String GUID_FIELD = "guid";
	public static final String PARENT_GUID_FIELD = "parent_guid";
	public static final String VIDEO_URL_FIELD = "video_url";
	public static final String VIDEO_FILENAME_FIELD = "video_filename";
	public static final String SENT_AT_FIELD = "sent_at";
	public static final String FILE_SIZE_FIELD = "fileSize";
	public static final String FILE_UPLOAD_TIME_FIELD = "fileUploadTime";
	public static final String ORIENTATION_FIELD = "orientation";
	public static final String IS_UNIVERSAL_RECORDING_FIELD = "is_universal_recording";
	public static final String IS_PRIVATE = "is_private";
	public static final String CAMERA_FIELD = "camera";
	public static final String CAMERA_FRONT = "FC";
	public static final String CAMERA_BACK = "BC";
	public static final String CAMERA_GALLERY = "G";
	public static final String CAMERA_UNKNOWN = "U";
	public static final String MESSAGE_TYPE_FIELD = "message_type";
	public static final String READ_STATE_FIELD = "read_state";
	public static final String STATE_FIELD = "state";
	public static final String TEXT_CONTENT_FIELD = "text_content";
	public static final String SOURCE_FIELD = "source";
	public static final String THUMBNAIL_FILENAME_FIELD = "thumbnail_filename";
	public static final String MESSAGE_VIEW_FIELD = "message_view";
	public static final String DURATION = "duration";
	public static final String UPLOAD_PERCENT_FIELD = "upload_percent";
	public static final String DOWNLOAD_STATE_FIELD = "download_state";
	public static final String DOWNLOAD_ATTEMPTS = "download_attempts";
	public static final String DOWNLOAD_MANAGER_ID = "download_manager_id";
	
	
	// for Received VideoMessages
	public static final int DOWNLOADED_STATE_NO = 0;
	public static final int DOWNLOADED_STATE_YES = 1;
	
	/**
	 * These received-message states share numbers with the sent states below, so the meaning of
	 * state depends on messageType.
	 */
	public static final Integer STATE_RCV_MSG_DATA_DOWNLOADED = 0;
	public static final Integer STATE_RCV_MSG_VIDEO_DOWNLOADED = 1;
	
	// for sent VideoMessages
	public static final int STATE_SENT_MSG_NONE = 0;
	public static final int STATE_SENT_MSG_FILE_COPIED = 1;
	public static final int STATE_SENT_MSG_VIDEO_FILE_UPLOADED = 2;
	public static final int STATE_SENT_MSG_DATA_UPLOADED = 3;
	
	public static final int MESSAGE_TYPE_RECEIVED = 0;
	public static final int MESSAGE_TYPE_SENT = 1;
	
	public static final int SOURCE_CAMERA = 0;
	public static final int SOURCE_GALLERY = 1;
	

	public static final int MESSAGE_VIEW_PORTRAIT = 0;
	public static final int MESSAGE_VIEW_FAKE_PORTRAIT = 1;
	
	public static final int READ_STATE_NO = 0;
	public static final int READ_STATE_YES = 1;
	
	/**
	 * The database assigns this value when the row is inserted.
	 */
	@DatabaseField(generatedId = true, columnName = ID)
	public int id;

    // The guid is unique together with the messageType field
	@DatabaseField(uniqueCombo = true, columnName = GUID_FIELD)
	public String guid;
	
	/**
	 * create sets this to an empty string for sent messages.
	 */
	@DatabaseField(columnName = PARENT_GUID_FIELD)
	public String parentGuid;
	
	@DatabaseField(columnName = VIDEO_URL_FIELD)
	public String videoUrl;
	
	@DatabaseField(columnName = VIDEO_FILENAME_FIELD)
	public String videoFilename;
	
	@DatabaseField(columnName = SENT_AT_FIELD)
	public long sentAt;
	
	/**
	 * Holds the length of the copied file in the application folder, set by
	 * copyFileToApplicationFolder.
	 */
	@DatabaseField(columnName = FILE_SIZE_FIELD)
	public long fileSize;
	
	/**
	 * Holds the time taken just before the upload began, not when it finished; createOnApiServer
	 * passes it to the API.
	 */
	@DatabaseField(columnName = FILE_UPLOAD_TIME_FIELD)
	public long fileUploadTime;
	
	@DatabaseField(columnName = ORIENTATION_FIELD)
	public String orientation;
	
	@DatabaseField(columnName = IS_UNIVERSAL_RECORDING_FIELD)
	public boolean isUniversalRecording;
	
	@DatabaseField(columnName = IS_PRIVATE)
	public boolean isPrivate;
	
	@DatabaseField(columnName = CAMERA_FIELD)
	public String camera;
	
    // Set this to MESSAGE_TYPE_RECEIVED or MESSAGE_TYPE_SENT
	@DatabaseField(uniqueCombo = true, columnName = MESSAGE_TYPE_FIELD)
	public int messageType;
	
	/**
	 * Loaded eagerly together with the message, and linked through the "message" field of
	 * MessageRecipient; create adds one entry per resolved contact.
	 */
	@ForeignCollectionField(eager = true, foreignFieldName = "message")
	public ForeignCollection<MessageRecipient> recipients;
	
	@DatabaseField(columnName = READ_STATE_FIELD)
	public int readState;
	
	// this is the internal state of the VideoMessage for both received and sent messages
	@DatabaseField(columnName = STATE_FIELD)
	public int state;
	
	@DatabaseField(columnName = TEXT_CONTENT_FIELD)
	public String textContent;
	
	@DatabaseField(columnName = SOURCE_FIELD)
	public int source;
	
	@DatabaseField(columnName = THUMBNAIL_FILENAME_FIELD)
	public String thumbnailFilename;
	
	@DatabaseField(columnName = MESSAGE_VIEW_FIELD)
	public int messageView;
	
	@DatabaseField(columnName = DURATION)
	public long duration;
	
	@DatabaseField(columnName = DOWNLOAD_MANAGER_ID)
	public long downloadManagerId;
	
	@DatabaseField(columnName = DOWNLOAD_ATTEMPTS)
	public int downloadAttempts;
	
	/**
	 * foreignAutoRefresh loads the full Contact whenever the message is read; create sets it to
	 * the current user.
	 */
	@DatabaseField(foreign=true, foreignAutoRefresh=true)
    public Contact sender;
	
	@DatabaseField(columnName = UPLOAD_PERCENT_FIELD)
	public int uploadPercentage;

	@DatabaseField(columnName = DOWNLOAD_STATE_FIELD)
	public int downloadState;

    /**
     * Copies the video into sentMessagesPath under external storage, naming it guid plus the
     * original extension, and rewrites the stored paths to point there. For example, guid "abc"
     * and "/x/clip.mp4" give ".../abc.mp4".
     */
    public void copyFileToApplicationFolder() throws Exception {
    	// A state of STATE_SENT_MSG_FILE_COPIED or later means the copy already happened, so a
    	// repeated send skips it.
    	if (this.state >= STATE_SENT_MSG_FILE_COPIED) {
    		return;
    	
    	} else {
	    	File fileData = new File(this.videoFilename);
	    	
	    	String fileExtWithDot = SystemHelper.fileExtWithDot(this.videoFilename);

	    	File SDCardRoot = Environment.getExternalStorageDirectory();
	    	File destPath = new File(SDCardRoot, SystemHelper.sentMessagesPath());
	    	// The result of mkdirs is ignored; a folder that already exists is fine.
	    	destPath.mkdirs();

	    	// make file in destination
	    	File destFile = new File(destPath, this.guid + fileExtWithDot);
	    	
	    	// copy file in source to destination
	    	if (!fileData.equals(destFile)) {
	    		FileUtils.copyFile(fileData, destFile);
	    	}
	    	
	    	// Only camera recordings have their original removed; gallery files are left where
	    	// they were.
	    	if (this.source == SOURCE_CAMERA) {
	    		FileUtils.deleteQuietly(fileData);
	    	}
	    	
	    	// copy thumbnail file
	    	File thumb = new File(this.thumbnailFilename);
	    	// A thumbnail is optional; if the file is absent, thumbnailFilename keeps its original
	    	// path.
	    	if (thumb.exists()) {
	    		File destThumbFile = new File(destPath, this.guid + ".jpg");
	    		if (!thumb.equals(destThumbFile)) {
	    			FileUtils.copyFile(thumb, destThumbFile);
	    		}
	    		this.thumbnailFilename = destThumbFile.getAbsolutePath();
	    	}

	    	// update the instance of the video message with the updated file paths
	    	this.videoFilename = destFile.getAbsolutePath();
	    	
	    	// State and paths change only after every copy has succeeded; an exception above
	    	// leaves the row untouched, so a retry repeats the whole copy.
	    	this.state = STATE_SENT_MSG_FILE_COPIED;

    		// The size is read from the copy, not the source, because a camera original may
    		// already be deleted.
    		this.fileSize = destFile.length();
	    	
			MessageDatabaseManager messageDatabaseManager = MessageDatabaseManager.getInstance();
			messageDatabaseManager.updateMessage(this);
    	}
    }
    
	/**
	 * Uploads the copied video through UploadHelper backed by S3Uploader, keyed by guid, then
	 * records the step as done.
	 */
	public void uploadFile() throws Exception {
    	if (this.state >= STATE_SENT_MSG_VIDEO_FILE_UPLOADED) {
    		return;
    		
    	} else {
			S3Uploader s3Uploader = new S3Uploader();
			// Captured before the upload so that fileUploadTime marks its start.
			Long fileUploadTimeAsLong = SystemHelper.getCurrentTime();

			UploadHelper uploadHelper = new UploadHelper(s3Uploader);
			uploadHelper.uploadFile(this.guid, this.videoFilename);

			// Reached only if the upload did not throw, so a failed upload leaves state at
			// STATE_SENT_MSG_FILE_COPIED and is retried next time.
			this.state = STATE_SENT_MSG_VIDEO_FILE_UPLOADED;
			this.fileUploadTime = fileUploadTimeAsLong;
			
			MessageDatabaseManager messageDatabaseManager = MessageDatabaseManager.getInstance();
			messageDatabaseManager.updateMessage(this);
			
    	}
	}
	
    /**
     * Sends the message metadata, the multipart records and the recipients to the API server,
     * saves the final state, then shows a notification.
     */
    public void createOnApiServer() throws Exception {
    	// This uses == where the other steps use >=; because STATE_SENT_MSG_DATA_UPLOADED is the
    	// highest sent state, the two tests agree.
    	if (this.state == STATE_SENT_MSG_DATA_UPLOADED) {
    		return;
    		
    	} else {
	    	String location = SystemHelper.getLastLocation();
	    	
	    	// Takes the text after the last dot, so "abc.mp4" gives "mp4"; with no dot,
	    	// lastIndexOf returns -1 and the whole filename is used.
	    	int dotpos = this.videoFilename.lastIndexOf(".");
	    	String file_extension = this.videoFilename.substring(dotpos+1, this.videoFilename.length());
	    	
	    	// Multipart rows stored under this guid are sent along with the message data.
	    	List<Multipart> multiparts = MultipartDatabaseManager.getInstance().getMultipartsByGuid(this.guid);
	    	
	    	UploadHelper uploadHelper = new UploadHelper();
	        uploadHelper.uploadVideoMessage(this.guid, this.duration, multiparts, file_extension, this.recipients, this.fileUploadTime, this.fileSize, this.sentAt, SystemHelper.getSystemInfo(), this.orientation, location, this.camera, this.textContent, this.isUniversalRecording, this.isPrivate);
	
	        this.state = STATE_SENT_MSG_DATA_UPLOADED;
			MessageDatabaseManager messageDatabaseManager = MessageDatabaseManager.getInstance();
			messageDatabaseManager.updateMessage(this);

			// The notification comes only after the final state is saved, so it appears once the
			// message is fully registered.
			NotificationHelper.showUploadMessageAlert(RavidApplication.getContext(), this);
    	}
    }

    /**
     * Create a new VideoMessage in the Database using the supplied bundle
     */
    public static VideoMessage create(Bundle bundle) throws Exception {
		// A null bundle is rejected before any row is created.
		if (bundle == null) throw new Exception("video message bundle is null");

		String video_filename = bundle.getString("video_filename");
		String thumbnailFilename = bundle.getString("thumbnailFilename");

		String[] recipientsEmails = bundle.getStringArray("recipientsEmails");
		String[] recipientsPhones = bundle.getStringArray("recipientsPhones");
		RavidLog.d("recipientsEmails => " + Arrays.toString(recipientsEmails));
		RavidLog.d("recipientsPhones => " + Arrays.toString(recipientsPhones));

		String orientation = bundle.getString("orientation");
		// Bundle.getLong returns 0 when the key is absent, so a missing duration is stored as 0.
		long video_duration_ms = bundle.getLong("videoDurationMS");
		int source = bundle.getInt("source");
		String camera = bundle.getString("camera");
		String textContent = bundle.getString("text_content");
		boolean isUniversalRecording = bundle.getBoolean("isUniversalRecording", false);
		boolean isPrivate = bundle.getBoolean("isPrivate", false);

		// create a new guid for this message
		String guid = UUID.randomUUID().toString();

		Long fileSendTimeAsLong = SystemHelper.getCurrentTime();

		VideoMessage newMessage = MessageDatabaseManager.getInstance().newMessage();
		newMessage.guid = guid;
		newMessage.sentAt = fileSendTimeAsLong;
		newMessage.textContent = textContent;
		newMessage.videoUrl = "";
		newMessage.videoFilename = video_filename;
		newMessage.thumbnailFilename = thumbnailFilename;
		newMessage.orientation = orientation;
		newMessage.parentGuid = "";
		newMessage.source = source;
		newMessage.camera = camera;
		newMessage.isUniversalRecording = isUniversalRecording;
		newMessage.duration = video_duration_ms;
		newMessage.isPrivate = isPrivate;
		newMessage.messageType = MESSAGE_TYPE_SENT;
		newMessage.downloadState = DOWNLOADED_STATE_YES; // set to always yes for sent messages
		
		// orientation must not be null here; values that start with "PORTRAIT" get
		// MESSAGE_VIEW_FAKE_PORTRAIT, and any other value leaves messageView unchanged.
		if (orientation.startsWith("PORTRAIT")) {
			newMessage.messageView = VideoMessage.MESSAGE_VIEW_FAKE_PORTRAIT;
		}
		
		//Get the contact (if one exists) associate with this address to link to the conversation
		RecipientsHelper.addRecipientEmailsToContactDB(recipientsEmails);
		// Contacts are added to the contact database first, so the lookup can find addresses it
		// did not know before; an address that still has no contact is silently left out as a
		// recipient.
		for(String recipientEmail : recipientsEmails) {
            Contact contact = ContactDatabaseManager.getInstance().getContactFromEmail(recipientEmail);
            if (contact != null) {
                RavidLog.d("~~~ adding EMAIL message recipient: " + contact.email);
                contact.fetchContactDetails();
                MessageRecipient messageRecipient = MessageRecipientDatabaseManager.getInstance().createMessageRecipient(contact, newMessage);
                newMessage.recipients.add(messageRecipient);
            }
		}

		RecipientsHelper.addRecipientPhonesToContactDB(recipientsPhones);
		// Phone numbers follow the same path as emails: add them to the contact database, look
		// each one up, and link only those found.
		for(String recipientPhone : recipientsPhones) {
			RavidLog.d(" -- " + recipientPhone);
			Contact contact = ContactDatabaseManager.getInstance().getContactFromPhone(recipientPhone);
			if (contact != null) {
                RavidLog.d("~~~adding PHONE message recipient: " + contact.phoneNumber);
	            contact.fetchContactDetails();
	            MessageRecipient messageRecipient = MessageRecipientDatabaseManager.getInstance().createMessageRecipient(contact, newMessage);
	            newMessage.recipients.add(messageRecipient);
			}
		}
		
		Contact currentUserContact = ContactDatabaseManager.getInstance().getCurrentUser();
		newMessage.sender = currentUserContact;

		// The row is saved again only after the recipients and sender are set, so the stored
		// message carries both.
		MessageDatabaseManager.getInstance().updateMessage(newMessage);
		
		return newMessage;
    }


    /**
     * Create a new VideoMessage in the Database using the supplied bundle and send it
     */
    public static void sendMessage(Bundle bundle) throws Exception {
		// If sending fails, the message created here stays saved with its partial state, ready for
		// a later sendMessage(VideoMessage) call to resume.
		VideoMessage videoMessage = VideoMessage.create(bundle);
		VideoMessage.sendMessage( videoMessage );
    }

    
    /**
     * Runs the three steps strictly in order, since each one needs what the previous one produced.
     * An exception stops the chain and leaves state at the last completed step.
     */
    public static void sendMessage(VideoMessage videoMessage) throws Exception {
  	  	// lock on the interned guid so that all instances of the same message share one lock
  	  	synchronized(videoMessage.guid.intern()) {
  	  		videoMessage.copyFileToApplicationFolder();
  	  		videoMessage.uploadFile();
  	  		videoMessage.createOnApiServer();
  	  	}
    }
   

}

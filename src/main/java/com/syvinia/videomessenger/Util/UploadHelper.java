/*
 * Splits a video file into parts sized by connection type and records each part in the multipart
 * database. It uploads the unfinished parts one at a time on a single-thread executor, polling the
 * database every 500 ms to store the message's upload percentage. A separate call posts the
 * message metadata and recipients to the API server, with retries. uploadFile calls uploadSetup
 * only when no parts exist for the GUID, so a later call resumes from the stored part states. Part
 * uploads need the S3Uploader passed to the constructor.
 */
package com.syvinia.videomessenger.Util;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.MessageRecipient;
import com.syvinia.videomessenger.DB.Multipart;
import com.syvinia.videomessenger.DB.MultipartDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.MessageContact;
import com.syvinia.videomessenger.WebServices.SuccessOrErrorResponse;
import com.syvinia.videomessenger.WebServices.VideoUploadMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NoHttpResponseException;

public class UploadHelper {

    private S3Uploader s3uploader;
    /**
     * Delays in ms after each failed part attempt. Six entries allow at most six attempts per
     * part, and the code sleeps even after the final failure.
     */
    int[] s3UploadPartRetryTimesArray = new int[] { 2500, 500, 1000, 2000, 4000, 16000 };
    /**
     * Delays in ms between messageCreate attempts, allowing at most seven attempts.
     */
    int[] apiServerRetryTimesArray = new int[] { 250, 500, 1000, 3000, 5000, 10000, 30000 };

    public UploadHelper()
    {
        // uploadVideoMessage does not use the uploader, but uploadPart calls it on every attempt.
        this.s3uploader = null;
    }
    public UploadHelper(S3Uploader s3uploader)
    {
        this.s3uploader = s3uploader;
    }

    /**
     * Writes one Multipart row per chunk, numbered from 1. For a 300 kB file on 3G (128 kB parts),
     * it writes parts 1 to 3 at offsets 0, 131072 and 262144, and the last part is 307200 - 262144
     * = 45056 bytes. An empty file produces no rows.
     */
    private void uploadSetup(String video_filename, String messageGUID) throws Exception
    {
        File videoFile = new File(video_filename);

        long filesize = videoFile.length();
        long filePartSize;

        int conn_type = SystemHelper.getConnectionType();
        RavidLog.d("connectionType = " + conn_type);

        switch(conn_type)
        {
            case SystemHelper.RAVID_CONNECTION_TYPE_WIFI:
                RavidLog.d("Detected WIFI - part size will be 1MB");
                filePartSize = 1024*1024;
                break;
            case SystemHelper.RAVID_CONNECTION_TYPE_3G:
                RavidLog.d("Detected 3G - part size will be 128kB");
                filePartSize = 128*1024;
                break;
            case SystemHelper.RAVID_CONNECTION_TYPE_4G:
                RavidLog.d("Detected 4G - part size will be 256kB");
                filePartSize = 256*1024;
                break;
            default:
                RavidLog.d("Detected less than 3G or unknown - part size will be 64kB");
                filePartSize = 64*1024;
                break;
        }

        long filePos = 0;
        int partNum = 1;

        MultipartDatabaseManager mpDbMgr = MultipartDatabaseManager.getInstance();

        while(filePos < filesize)
        {
            // if we will read past the end - then read only the amount to get to EOF
            if( filePos + filePartSize > filesize )
                filePartSize = filesize - filePos;

            Multipart mp = mpDbMgr.newMultipart();
            mp.messageGUID = messageGUID;
            mp.fileName = video_filename;
            mp.uploadID = null;
            mp.fileOffset = filePos;
            mp.partSize = filePartSize;
            mp.part = partNum;
            mp.eTag = null;
            mp.initiated = Multipart.INITIATED_TRUE;
            mp.state = Multipart.STATE_NOT_STARTED;  // not uploaded
            // The row is saved at once, so the next uploadFile call for this GUID finds rows and
            // skips setup.
            mpDbMgr.updateMultipart(mp);

            filePos += filePartSize;
            partNum++;
        }
    }

    /**
     * Reads the part's bytes from its stored offset and uploads them, retrying with the delays in
     * s3UploadPartRetryTimesArray. It then records STATE_COMPLETED or STATE_ERROR in the database,
     * which is what uploadFile reads to measure progress and completion.
     */
    private void uploadPart(Multipart mp) throws Exception
    {
        MultipartDatabaseManager mpDbMgr = MultipartDatabaseManager.getInstance();

        // When offline, the part is marked as errored with no retry, and the method returns
        // without throwing.
        if( SystemHelper.isOnline() == false )
        {
            RavidLog.d("System not online - marking part in error and returning");
            mp.state = Multipart.STATE_ERROR;  // error
            mpDbMgr.updateMultipart(mp);

            RavidLog.d("markingMessageAsSendingError " + mp.messageGUID);
            MessageDatabaseManager messageDatabaseManager = MessageDatabaseManager.getInstance();
            VideoMessage message = messageDatabaseManager.getSentMessageWithGuid(mp.messageGUID);
            messageDatabaseManager.updateMessage(message);
            return;
        }

        Exception ex = null;

        // try x number of times before failing
        int attemptCount = 1;
        for( int retryDelay : s3UploadPartRetryTimesArray)
        {
            // format becomes "%04d", so part 7 is named "<guid>-0007".
            String format = String.format("%%0%dd", 4);
            String strPart = String.format(format, mp.part);

            String partname = mp.messageGUID+"-"+strPart;

            RavidLog.d("[part "+strPart+"] ATTEMPT #: "+attemptCount);

            ex = null;
            try {
                // The file is reopened on each attempt, so each retry rereads the same byte range.
                // The int casts rely on part sizes of at most 1 MB from uploadSetup.
                RandomAccessFile file = new RandomAccessFile(mp.fileName, "r");
                file.seek(mp.fileOffset);

                byte[] filePartData = new byte[(int) mp.partSize];
                file.readFully(filePartData, 0, (int) mp.partSize);
                file.close();

                // Only the first attempt uploads without a date. Later attempts pass the datetime
                // obtained from ApiClient.
                if (attemptCount == 1)
                    s3uploader.UploadFile(partname, filePartData);  // upload without date
                else {
                    ApiClient cli = new ApiClient();
                    String date = cli.currentDatetime();

                    s3uploader.UploadFile(partname, filePartData, date);  // upload with date
                }
            }
            catch (Exception e)
            {
                ex = e;
            }

            // A success leaves the loop before any sleep. A failure sleeps this attempt's delay,
            // then moves to the next entry.
            if( ex == null )
                break;
            else
            {
                RavidLog.d("[part "+strPart+"] Error upload a multipart.  Will retry after: "+retryDelay+"ms");
                Thread.sleep(retryDelay);
                attemptCount++;
            }
        }


        // Every attempt failed, and ex holds the last exception.
        if( ex != null )
        {
            // Network I/O failures are not reported to Crittercism; other exceptions are.
            if( ex instanceof NoHttpResponseException == false && ex instanceof IOException == false)
                Crittercism.logHandledException(ex);

            mp.state = Multipart.STATE_ERROR;  // error
            mpDbMgr.updateMultipart(mp);

            RavidLog.d("markingMessageAsSendingError " + mp.messageGUID);
            MessageDatabaseManager messageDatabaseManager = MessageDatabaseManager.getInstance();
            VideoMessage message = messageDatabaseManager.getSentMessageWithGuid(mp.messageGUID);
            messageDatabaseManager.updateMessage(message);

            // The rethrown exception reaches MpUploadRunnable, which only logs it.
            throw ex;
        }
        else
        {
            mp.state = Multipart.STATE_COMPLETED;  // uploaded
            mpDbMgr.updateMultipart(mp);
        }
    }


    /**
     * Creates parts if none exist, then uploads the unfinished ones while updating the message's
     * percentage. It throws if any part is still not uploaded afterwards.
     */
    public void uploadFile(String messageGUID, String video_filename) throws Exception
    {
        RavidLog.d("UploadHelper::uploadFile");

        MessageDatabaseManager messageDatabaseManager = MessageDatabaseManager.getInstance();
        MultipartDatabaseManager mpDbMgr = MultipartDatabaseManager.getInstance();

        List<Multipart> multiparts = mpDbMgr.getMultipartsByGuid(messageGUID);
        // Existing rows mean an earlier run already split the file, so their offsets and states
        // are reused.
        if( multiparts.size() == 0 )
        {
            uploadSetup(video_filename, messageGUID);
        }

        List<Multipart> mpList = mpDbMgr.getMultipartsNotUploadedByGuid(messageGUID);
        // Counted after setup, so the total includes newly created rows.
        int totalNumMultiparts = mpDbMgr.getMultipartsByGuid(messageGUID).size();

        if(mpList.size()>0) {
            ExecutorService executor;

            // A single thread runs the parts sequentially, in list order.
            executor = Executors.newFixedThreadPool(1);

            // Start one runnable to upload each multipart that is not uploaded
            for( Multipart mpForRunnable : mpList )
            {
                Runnable upload = new MpUploadRunnable(mpForRunnable);
                executor.execute(upload);
            }

            // shutdown lets the queued tasks finish. isTerminated turns true only after the last
            // one ends.
            executor.shutdown();


            // every 500ms, check that the thread pool has finished.
            while( executor.isTerminated() == false ) {

                int numUploadedParts = mpDbMgr.getMultipartsUploadedByGuid(messageGUID).size();
                // For example, 3 of 8 parts uploaded gives 100 * 3 / 8 = 37.5, which is truncated
                // to 37.
                int uploadPercentage = (int) (100.0 * (float) numUploadedParts / (float) (totalNumMultiparts));

                RavidLog.d("  :: numUploadedParts = "+numUploadedParts);
                RavidLog.d("  :: upload percentage = "+uploadPercentage);

                VideoMessage message = messageDatabaseManager.getSentMessageWithGuid(messageGUID);
                // The message is written only when the percentage changes.
                if (message.uploadPercentage != uploadPercentage) {
                    message.uploadPercentage = uploadPercentage;
                    messageDatabaseManager.updateMessage(message);
                }

                Thread.sleep(500);
            }

            // marked it as 100% if it fully uploaded...
            List<Multipart> remainingPartsToUpload = mpDbMgr.getMultipartsNotUploadedByGuid(messageGUID);
            // Success is judged from the database, because the runnables swallow exceptions.
            if (remainingPartsToUpload.size() == 0) {
                RavidLog.d(" uploadComplete for message " + messageGUID);
                VideoMessage message = messageDatabaseManager.getSentMessageWithGuid(messageGUID);
                message.uploadPercentage = 100;
                messageDatabaseManager.updateMessage(message);
            } else {
                RavidLog.d("not all parts uploaded: num parts remaining: " + remainingPartsToUpload.size());
                throw new Exception("Failed to upload all parts.  Should mark message as failed.");
            }
        }
        else {
            // No part needed uploading, so the message's percentage is left as stored.
            RavidLog.d(" uploadComplete for message " + messageGUID);
        }
    }

    /**
     * Converts recipients into MessageContact entries and posts the message metadata through
     * messageCreate. It returns the first successful response; after seven failures it throws the
     * last exception.
     */
    public SuccessOrErrorResponse uploadVideoMessage(String guid, Long videoDurationMS, List<Multipart> multiparts, String fileExtension, Collection<MessageRecipient> recipients, long fileUploadTime, long fileSizeBytes, long sentAt, String user_agent, String orientation, String location, String camera, String textContent, boolean isUniversalFile, boolean isPrivate) throws Exception
    {
        Exception ex = null;

        ArrayList<MessageContact> messageRecipients = new ArrayList<MessageContact>();

        // A contact with both an email and a phone number adds two entries; a contact with neither
        // adds none.
        for(MessageRecipient mr : recipients)
        {
            RavidLog.d("UploadHelper -> recipient.contact.displayName " + mr.contact.displayName);
            RavidLog.d("UploadHelper -> recipient.contact.toString " + mr.contact.toString());

            MessageContact mc = new MessageContact();

            if( StringUtil.isNullOrEmptyOrParsedToNull(mr.contact.email) == false)
            {
                mc.type = "email";
                mc.name = mr.contact.displayName;
                mc.value = mr.contact.email;
                messageRecipients.add(mc);
            }

            if( StringUtil.isNullOrEmptyOrParsedToNull(mr.contact.phoneNumber) == false)
            {
                // A fresh object is used so the already added email entry is not overwritten.
                mc = new MessageContact();
                mc.type = "phone";
                mc.name = mr.contact.displayName;
                mc.value = mr.contact.phoneNumber;
                // Phone entries carry the device's country code in value2.
                mc.value2 = SystemHelper.getCountryCode();
                messageRecipients.add(mc);
            }
        }

        ApiClient cli = new ApiClient();

        // The same recipient list is reused on every attempt; only the request object is rebuilt.
        for( int retryDelay : apiServerRetryTimesArray )
        {
            ex = null;
            try {
                VideoUploadMessage message = new VideoUploadMessage();
                message.guid = guid;
                message.video_duration_ms = videoDurationMS;
                // The part count sent to the server is the size of the list passed in, not a
                // database lookup.
                message.numparts = multiparts.size();
                message.fileextension = fileExtension;
                message.recipients = messageRecipients;
                message.sent_at = sentAt;
                message.orientation = orientation;
                message.location = location;

                // Metadata
                message.upload_start_at = fileUploadTime;
                message.upload_file_size = fileSizeBytes;
                message.user_agent = user_agent;
                message.camera = camera;
                message.universal_smartphone_file = isUniversalFile;
                message.text_content = textContent;
                message.is_private = isPrivate;

                return cli.messageCreate(message);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                ex = e;

                RavidLog.d("UPLOAD - Error sending upload data, retrying after sleeping for: "+retryDelay+"ms");
                Thread.sleep(retryDelay);
            }
        }

        RavidLog.d("UPLOAD - Error sending upload meta data after trying "+apiServerRetryTimesArray.length+" times.  Throwing last error.");
        throw ex;
    }

    /**
     * Wraps one part upload for the executor. It swallows failures, so uploadFile detects them
     * through the database states.
     */
    private class MpUploadRunnable implements Runnable
    {
        private final Multipart mp;
        MpUploadRunnable(Multipart mp) { this.mp = mp; }
        public void run()
        {
            try {
                uploadPart(mp);
            }
            catch(Exception ex)
            {
                RavidLog.d("Error uploading part: "+ex.getMessage());
            }
        }
    }
}

/*
 * Reads one frame of a message's video and stores it as a JPEG next to the video. The resulting
 * path goes on the message itself, and a failure is only logged.
 */
package com.syvinia.videomessenger.Util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.syvinia.videomessenger.DB.VideoMessage;

import java.io.File;
import java.io.FileOutputStream;

public class ThumbnailHelper {

    /**
     * Writes a JPEG frame of the message's video as <guid>.jpg beside the video and points
     * thumbnailFilename at it; the caller saves the message. When no frame can be read the
     * message is left as it was, and nothing is thrown.
     */
    public void createThumbnailFile(VideoMessage videoMessage) {
        try {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoMessage.videoFilename, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap == null) {
                RavidLog.d("ThumbnailHelper: no frame read from " + videoMessage.videoFilename);
                return;
            }
            // The file is named from the guid, so a second call for the same message overwrites
            // the earlier file.
            File thumbFile = new File(new File(videoMessage.videoFilename).getParentFile(), videoMessage.guid + ".jpg");
            FileOutputStream out = new FileOutputStream(thumbFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // The stream is closed and the bitmap freed even when compress throws.
                out.close();
                bitmap.recycle();
            }
            // Set only after the file is written, so any failure leaves the earlier value.
            videoMessage.thumbnailFilename = thumbFile.getAbsolutePath();
        } catch (Exception e) {
            RavidLog.e("ThumbnailHelper: could not write the thumbnail of " + videoMessage.videoFilename, e);
        }
    }
}

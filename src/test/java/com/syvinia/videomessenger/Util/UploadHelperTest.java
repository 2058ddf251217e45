/*
 * Checks UploadHelper's multipart upload through S3Uploader into the test store. Each test signs
 * in, writes a 300000-byte video to a file, picks a connection through the shadowed
 * ConnectivityManager and inserts a sent-message row. uploadFile then cuts the file into parts
 * sized by the connection and records each part in MultipartDatabaseManager, reporting progress
 * into the message row. The second test spoils the signing key so the store refuses the part, and
 * expects the upload to throw once its retries run out.
 */
package com.syvinia.videomessenger.Util;

import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.stored;
import static com.syvinia.videomessenger.AppTestSupport.video;
import static com.syvinia.videomessenger.AppTestSupport.videoFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.Multipart;
import com.syvinia.videomessenger.DB.MultipartDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The multipart upload: part sizes by connection type, signed parts in the store, giving up on a refused part. */
@RunWith(RobolectricTestRunner.class)
public class UploadHelperTest {

	private final byte[] video = video(300000);

	@Test
	public void partsAreSizedByConnectionTypeAndStoredAtTheirOffsets() throws Exception {
		signIn("parts");
		File file = videoFile(video);
		// Each row holds the connection type, the mobile subtype (0 for WiFi) and the expected
		// part size: 1 MiB on WiFi, 256 KiB on HSDPA, 128 KiB on EVDO_0 and 64 KiB on EDGE.
		int[][] cases = {
				{ ConnectivityManager.TYPE_WIFI, 0, 1024 * 1024 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EVDO_0, 128 * 1024 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSDPA, 256 * 1024 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 64 * 1024 } };
		for (int[] connection : cases) {
			connect(connection[0], connection[1]);
			String guid = sentMessage();
			new UploadHelper(new S3Uploader()).uploadFile(guid, file.getPath());

			List<Multipart> parts = MultipartDatabaseManager.getInstance().getMultipartsUploadedByGuid(guid);
			// This is ceiling division: on WiFi one part holds all 300000 bytes, and on EDGE
			// 300000 / 65536 rounds up to 5 parts.
			assertEquals((video.length + connection[2] - 1) / connection[2], parts.size());
			for (Multipart part : parts) {
				assertEquals((part.part - 1) * (long) connection[2], part.fileOffset);
				// Only the last part is short: on EDGE part 5 starts at 262144 and holds 300000 −
				// 262144 = 37856 bytes.
				assertEquals(Math.min(connection[2], video.length - part.fileOffset), part.partSize);
				// The stored key is the guid plus the part number padded to four digits, for
				// example guid-…-0003.
				assertArrayEquals(Arrays.copyOfRange(video, (int) part.fileOffset, (int) (part.fileOffset + part.partSize)),
						stored(guid + String.format("-%04d", part.part)));
			}
			assertEquals(100, MessageDatabaseManager.getInstance().getSentMessageWithGuid(guid).uploadPercentage);
			// After each upload, no handle on the video file may remain open.
			assertEquals(0, openHandles(file));
		}
	}

	@Test
	public void aPartTheStoreRefusesIsMarkedInErrorAfterTheLastAttempt() throws Exception {
		signIn("refused");
		S3InfoHelper.setSecretKey("not the key the server gave");
		File file = videoFile(video);
		connect(ConnectivityManager.TYPE_WIFI, 0);
		String guid = sentMessage();
		UploadHelper uploadHelper = new UploadHelper(new S3Uploader());
		// Three short retry waits make the refused part give up quickly.
		uploadHelper.s3UploadPartRetryTimesArray = new int[] { 1, 1, 1 };
		try {
			uploadHelper.uploadFile(guid, file.getPath());
			fail("a refused part must fail the upload");
		} catch (Exception expected) {
			assertEquals("Failed to upload all parts.  Should mark message as failed.", expected.getMessage());
		}
		List<Multipart> parts = MultipartDatabaseManager.getInstance().getMultipartsNotUploadedByGuid(guid);
		// On WiFi the whole file is a single part, so exactly one part is left not uploaded, and
		// it is in the error state.
		assertEquals(1, parts.size());
		assertEquals(Multipart.STATE_ERROR, parts.get(0).state);
	}

	private static void connect(int type, int subtype) {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	/** How many handles the process holds open on the file. */
	private static int openHandles(File file) throws IOException {
		int open = 0;
		// Each entry in /proc/self/fd links to a file the process has open, and comparing
		// canonical paths counts the entries for this file; this needs a system with /proc, such
		// as Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			open += fd.getCanonicalFile().equals(file) ? 1 : 0;
		}
		return open;
	}

	/** The row the send keeps while uploading; the upload reports its progress into it. */
	private static String sentMessage() {
		VideoMessage message = MessageDatabaseManager.getInstance().newMessage();
		// nanoTime keeps the guids of the loop's four uploads apart, so their parts never share
		// keys in the store.
		message.guid = "guid-" + System.nanoTime();
		message.messageType = VideoMessage.MESSAGE_TYPE_SENT;
		MessageDatabaseManager.getInstance().updateMessage(message);
		return message.guid;
	}
}

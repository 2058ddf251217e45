/*
 * A single test follows one draft from the back-press offer on the preview, through the inbox's
 * drafts page, a reopen and a long-press delete, then checks that a recycled row view is rebound
 * to a new draft. laidOut advances the main looper before it counts rows, so list changes are
 * drawn before they are asserted.
 */
package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.inbox;
import static com.syvinia.videomessenger.AppTestSupport.openPreview;
import static com.syvinia.videomessenger.AppTestSupport.page;
import static com.syvinia.videomessenger.AppTestSupport.previewIntent;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.video;
import static com.syvinia.videomessenger.AppTestSupport.videoFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvinia.videomessenger.DB.DraftMessage;
import com.syvinia.videomessenger.DB.DraftMessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Back out of the preview into a draft, find it in the drafts list, open it again, delete it. */
@RunWith(RobolectricTestRunner.class)
public class DraftsTest {

	@Test
	public void backingOutSavesADraftThatTheDraftsListOpensAndDeletes() throws Exception {
		signIn("drafter");
		File file = videoFile(video(1000));
		PreviewMessageActivity_ preview = openPreview(previewIntent(file));
		// Backing out of an unsent preview asks whether to keep it as a draft.
		preview.onBackPressed();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save this message as a draft?", shadowOf(offer).getMessage());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(preview.isFinishing());
		List<DraftMessage> saved = DraftMessageDatabaseManager.getInstance().getAllDraftMessages();
		assertEquals(1, saved.size());
		// The list reads the date in seconds.
		assertEquals(System.currentTimeMillis() / 1000, saved.get(0).createdAt, 60);

		InboxActivity_ inbox = inbox();
		// Page 2 of the inbox holds the drafts list.
		ListView rows = page(inbox, 2).getListView();
		await(() -> laidOut(rows) == 1);
		View row = rows.getChildAt(0);
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail_image)).getDrawable()).getBitmap());
		// A draft just created shows "Now" as its date.
		assertEquals("Now", ((TextView) row.findViewById(R.id.message_date)).getText().toString());

		// Clicking the row starts the preview again with the saved path, marked as a gallery
		// source.
		rows.performItemClick(row, 0, rows.getItemIdAtPosition(0));
		Intent reopen = shadowOf(inbox).getNextStartedActivity();
		assertEquals(file.getPath(), reopen.getStringExtra("video_filename"));
		assertEquals(VideoMessage.CAMERA_GALLERY, reopen.getStringExtra("camera"));
		assertEquals(VideoMessage.SOURCE_GALLERY, reopen.getIntExtra("source", -1));
		openPreview(reopen);

		// The long press is consumed, so no item click opens the draft behind the dialog.
		assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, rows.getItemIdAtPosition(0)));
		// Confirming the dialog deletes the draft, and the wait that follows sees the list empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> laidOut(rows) == 0);
		assertEquals(0, DraftMessageDatabaseManager.getInstance().getAllDraftMessages().size());

		// A draft without a thumbnail, bound into the row the deleted draft used, is the row's draft.
		DraftMessage bare = DraftMessageDatabaseManager.getInstance().newDraftMessage();
		await(() -> laidOut(rows) == 1);
		// Passing the old row as the convert view makes the adapter rebind it, and its tag must
		// now hold the new draft rather than the deleted one.
		assertEquals(bare.id, ((DraftMessage) rows.getAdapter().getView(0, row, rows).getTag()).id);
	}

	/** The rows shown once the list has had its next frame. */
	private static int laidOut(ListView rows) {
		// Advances the main looper 50 ms so that pending list updates are laid out before the
		// count.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		return rows.getChildCount();
	}
}

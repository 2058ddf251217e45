/*
 * Activity that shows one message's video with its people and caption, and offers pause, full
 * screen and delete. onCreate loads videoMessage from the database, then starts the progress
 * dialog, the thumbnail work, the video setup and the read marking. The @AfterViews methods fill
 * the action bar and the text lines from that same object. The thumbnail is found or made on a
 * background thread, kept in a field and shown on the main thread, where showThumbnail also
 * dismisses the progress dialog. Play, pause and touches change the player and then refresh the
 * play and pause buttons after a delay.
 */
package com.syvinia.videomessenger.UI;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvinia.videomessenger.DB.Contact;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.MessageRecipient;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Services.DeleteMessageIntentService;
import com.syvinia.videomessenger.Services.SetMessageToReadIntentService;
import com.syvinia.videomessenger.UI.Util.UserChipView;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;

/**
 * Plays one stored message (extra "id", the local row id) with its sender or recipients and
 * caption. Opening a received message marks it read on the server.
 */
@EActivity(R.layout.view_message)
@OptionsMenu(R.menu.view_message_menu)
public class ViewMessageActivity extends SherlockActivity {

	@ViewById(R.id.surface_view)
	VideoView videoView;
	@ViewById(R.id.view_message_play_overlay)
	ImageView playOverlayImageView;
	@ViewById(R.id.play)
	ImageButton playImageButton;
	@ViewById(R.id.pause)
	ImageButton pauseImageButton;
	@ViewById(R.id.user_chip)
	UserChipView userChip;
	@ViewById(R.id.view_message_to_list_1)
	TextView viewMessageToList1;
	@ViewById(R.id.view_message_to_list_2)
	TextView viewMessageToList2;
	@ViewById(R.id.caption_text)
	TextView captionText;

	/**
	 * Loaded once in onCreate and read by every other method. saveThumbnailFile and
	 * markMessageRead also change it and write it back.
	 */
	VideoMessage videoMessage;
	/**
	 * Written on a background thread by prepareThumbnail and read on the main thread by
	 * showThumbnail, which is posted only after the write.
	 */
	Bitmap thumbnail;
	/**
	 * Toggled only by fullscreenMenuItem. videoSurfaceTouched reads it to decide whether a touch
	 * leaves full screen or toggles playback.
	 */
	boolean isFullscreen = false;
	/**
	 * Stays null until the posted showIndeterminateProgress runs, and is not cleared after
	 * dismissal.
	 */
	ProgressDialog indeterminateProgress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An intent without an "id" extra looks up row 0.
		videoMessage = MessageDatabaseManager.getInstance().getMessageWithId(getIntent().getIntExtra("id", 0));
		// These are posted or run in the background, so they reach the views bound after onCreate.
		showIndeterminateProgress();
		prepareThumbnail();
		prepareVideoView();
		markMessageRead();
	}

	@AfterViews
	void setActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Reads videoMessage.sentAt, so it relies on onCreate having loaded the message first.
		getSupportActionBar().setTitle(SystemHelper.formatDate(videoMessage.sentAt));
	}

	/**
	 * The chip shows the sender; the lines after the layout's "to" label name the first recipient
	 * and then the others. Received messages store no recipients, as they came to this account.
	 */
	@AfterViews
	void setRecipientsToList() {
		Contact sender = videoMessage.sender;
		if (sender != null) {
			userChip.setContactText(sender);
			userChip.setContactImage(sender);
		}
		userChip.setVisibility(sender != null ? View.VISIBLE : View.GONE);
		String firstRecipient = null;
		StringBuilder others = new StringBuilder();
		// For example, recipients A, B and C give line one A and line two "B, C". With only A, the
		// second line is hidden. With none, the first line shows R.string.me.
		for (MessageRecipient recipient : videoMessage.recipients) {
			if (firstRecipient == null) {
				firstRecipient = recipient.contact.getDisplayName();
			} else {
				others.append(others.length() > 0 ? ", " : "").append(recipient.contact.getDisplayName());
			}
		}
		viewMessageToList1.setText(firstRecipient != null ? firstRecipient : getString(R.string.me));
		viewMessageToList1.setVisibility(View.VISIBLE);
		viewMessageToList2.setText(others);
		viewMessageToList2.setVisibility(others.length() > 0 ? View.VISIBLE : View.GONE);
	}

	@AfterViews
	void setCaptionText() {
		// The caption line is cleared and hidden whenever StringUtil.isNullOrEmptyOrParsedToNull
		// returns true for textContent.
		boolean hasCaption = !StringUtil.isNullOrEmptyOrParsedToNull(videoMessage.textContent);
		captionText.setText(hasCaption ? videoMessage.textContent : "");
		captionText.setVisibility(hasCaption ? View.VISIBLE : View.GONE);
	}

	@UiThread
	void prepareVideoView() {
		videoView.setVideoPath(videoMessage.videoFilename);
		// At the end of playback the overlay returns and the buttons are refreshed, so play shows
		// again.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				playOverlayImageView.setVisibility(View.VISIBLE);
				setupVideoViewControlBar();
			}
		});
		// Sets the initial button state: the delayed run finds the player not yet playing, so it
		// shows play.
		setupVideoViewControlBar();
	}

	/**
	 * Shows play or pause depending on the player; runs half a second after a change, once the
	 * player has taken it.
	 */
	@UiThread(delay = 500)
	void setupVideoViewControlBar() {
		boolean isPlaying = videoView.isPlaying();
		playImageButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		pauseImageButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	@UiThread
	void showIndeterminateProgress() {
		// Empty title and message, and indeterminate. showThumbnail dismisses it once the
		// thumbnail work ends.
		indeterminateProgress = ProgressDialog.show(this, "", "", true);
	}

	@UiThread
	void hideIndeterminateProgress() {
		if (indeterminateProgress != null) {
			indeterminateProgress.dismiss();
		}
	}

	/**
	 * Uses the stored thumbnail, or makes one from the video and saves it for the lists.
	 */
	@Background
	void prepareThumbnail() {
		// The stored thumbnail is used only if its name is set and the file still exists. A name
		// pointing at a deleted file leads to a fresh thumbnail.
		if (!StringUtil.isNullOrEmptyOrParsedToNull(videoMessage.thumbnailFilename) && new File(videoMessage.thumbnailFilename).exists()) {
			thumbnail = BitmapFactory.decodeFile(videoMessage.thumbnailFilename);
		} else {
			// May return null when no frame can be read. Then nothing is saved, and showThumbnail
			// only shows the overlay.
			thumbnail = ThumbnailUtils.createVideoThumbnail(videoMessage.videoFilename, MediaStore.Images.Thumbnails.MINI_KIND);
			if (thumbnail != null) {
				File thumbsDir = new File(Environment.getExternalStorageDirectory(), SystemHelper.thumbnailsPath());
				// Named after the message guid, so each message has one file. Saving runs as its
				// own background task, so display does not wait for the write.
				saveThumbnailFile(thumbnail, new File(thumbsDir, videoMessage.guid + ".jpg").getAbsolutePath());
			}
		}
		// Reached on every path, so the progress dialog is always dismissed.
		showThumbnail();
	}

	@Background
	void saveThumbnailFile(Bitmap bitmap, String fullPathAndFilename) {
		try {
			new File(fullPathAndFilename).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(fullPathAndFilename);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// The row gets the new name only after the file is written and closed. If anything
			// throws, the row keeps the old name and the next opening makes the thumbnail again.
			videoMessage.thumbnailFilename = fullPathAndFilename;
			MessageDatabaseManager.getInstance().updateMessage(videoMessage);
		} catch (Exception ex) {
			RavidLog.e("ViewMessageActivity - could not save thumbnail " + fullPathAndFilename, ex);
		}
	}

	/**
	 * The thumbnail stands in the video's place until play is pressed.
	 */
	@UiThread
	void showThumbnail() {
		if (thumbnail != null) {
			videoView.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbnail));
		}
		playOverlayImageView.setVisibility(View.VISIBLE);
		hideIndeterminateProgress();
	}

	@Background
	void markMessageRead() {
		// Only a received, unread message is marked, so reopening it does nothing. The local row
		// changes before the service is given the row id to report the read state.
		if (videoMessage.messageType == VideoMessage.MESSAGE_TYPE_RECEIVED && videoMessage.readState == VideoMessage.READ_STATE_NO) {
			videoMessage.readState = VideoMessage.READ_STATE_YES;
			MessageDatabaseManager.getInstance().updateMessage(videoMessage);
			Intent readIntent = new Intent(this, SetMessageToReadIntentService.class);
			readIntent.putExtra("id", videoMessage.id);
			startService(readIntent);
		}
	}

	@Click(R.id.play)
	void playClicked() {
		playOverlayImageView.setVisibility(View.GONE);
		// The thumbnail set as the background covers the video surface, so it is removed before
		// playback starts.
		videoView.setBackgroundDrawable(null);
		videoView.start();
		// The refresh is delayed by half a second, giving the player time to report that it is
		// playing.
		setupVideoViewControlBar();
	}

	@Click(R.id.pause)
	void pauseClicked() {
		videoView.pause();
		setupVideoViewControlBar();
	}

	@Click(R.id.view_message_play_overlay)
	void playOverlayOnClick() {
		playClicked();
	}

	@Touch(R.id.surface_view)
	void videoSurfaceTouched(MotionEvent event) {
		// Only the touch-down counts; moves and the release of the same gesture are ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isFullscreen) {
				// In full screen a touch only leaves full screen; playback stays as it is.
				fullscreenMenuItem();
			} else if (videoView.isPlaying()) {
				pauseClicked();
			} else {
				playClicked();
			}
		}
	}

	/**
	 * Full screen hides the action bar, the status bar and the sender, recipient and caption lines;
	 * a touch on the video leaves it.
	 */
	@Click(R.id.fullscreen)
	void fullscreenMenuItem() {
		isFullscreen = !isFullscreen;
		if (isFullscreen) {
			getSupportActionBar().hide();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			for (View view : new View[] { userChip, viewMessageToList1, viewMessageToList2, captionText }) {
				view.setVisibility(View.GONE);
			}
		} else {
			getSupportActionBar().show();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Leaving full screen recomputes the lines instead of showing them all, so a missing
			// sender, an empty second line or an absent caption stays hidden.
			setRecipientsToList();
			setCaptionText();
		}
	}

	/**
	 * Asks first; the service deletes on the server, then the file and the row.
	 */
	@Click(R.id.delete)
	void deleteMessageItem() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.delete_message_title))
				.setMessage(getString(R.string.are_you_sure_you_would_like_to_delete_this_message))
				.setPositiveButton(getString(R.string.delete_message_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent deleteIntent = new Intent(ViewMessageActivity.this, DeleteMessageIntentService.class);
						deleteIntent.putExtra("id", videoMessage.id);
						startService(deleteIntent);
						// Finishes right after starting the service, without waiting for the
						// deletion.
						finish();
					}
				})
				.setNegativeButton(getString(R.string.delete_message_no), null)
				.show();
	}

	@OptionsItem(android.R.id.home)
	void homeMenuItem() {
		finish();
	}

	/**
	 * Full screen and delete may also sit in view_message_menu; those items reach the same
	 * handlers as the buttons.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.fullscreen) {
			fullscreenMenuItem();
		} else if (item.getItemId() == R.id.delete) {
			deleteMessageItem();
		} else {
			// Any other item, including home, goes to the superclass.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}

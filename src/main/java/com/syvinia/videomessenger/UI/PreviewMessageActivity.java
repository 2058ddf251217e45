/*
 * Lets the user review a just-recorded video, choose email or phone recipients, optionally rotate
 * it, and then either hand it to SendMessageIntentService or keep it as a draft. onCreate reads
 * the intent extras and resolves the canonical path. It then writes a PNG preview next to the
 * video and starts background reads of duration and byte size, which sendMessage later checks. The
 * send menu item stays disabled until the email or phone choice sets one workflow flag and builds
 * contactsTextView, which sendMessage reads. Sending runs limit checks based on the sent-message
 * count and current product, showing an upsell dialog or toast on the first failure. Back and Up
 * ask whether to save a draft or discard it.
 */
package com.syvinia.videomessenger.UI;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.util.Rfc822Tokenizer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.syvinia.videomessenger.DB.DraftMessage;
import com.syvinia.videomessenger.DB.DraftMessageDatabaseManager;
import com.syvinia.videomessenger.IabUtil.IabHelper;
import com.syvinia.videomessenger.IabUtil.IabResult;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Services.SendMessageIntentService;
import com.syvinia.videomessenger.Util.BuildSpecificHelp;
import com.syvinia.videomessenger.Util.CompatibilityHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.RecipientsHelper;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;
import com.syvinia.videomessenger.Util.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.HtmlRes;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;

@EActivity(R.layout.preview_message)
@OptionsMenu(R.menu.preview_message_fragment_menu)
public class PreviewMessageActivity extends SherlockActivity {

	/**
	 * Path from the "video_filename" extra; the PNG preview, the draft JPEG, the draft lookup and
	 * the send intent all derive their paths from it.
	 */
	private String video_filename;
	private String camera;
	/**
	 * Absolute path of the PNG preview; stays empty if createThumbnailFile fails, and
	 * RotateAndSaveThumbnail reads the image back from it.
	 */
	String thumbnailPath = "";
	/**
	 * Duration in milliseconds, filled on a background thread; -1 when metadata can't be read or
	 * the platform is below Gingerbread MR1.
	 */
	private Long video_duration = null;
	/**
	 * Size in bytes, filled on a background thread; 0 if reading the file throws.
	 */
	private Long video_filesize = null;
	private int source;
	/**
	 * Canonical form of video_filename, used by the thumbnail, duration and size reads; stays null
	 * if resolving it throws.
	 */
	private String videofileCanonicalPath;
	private String orientation;
	private Boolean isUniversalRecording = false;
	
	private LocalyticsSession localyticsSession;

	/**
	 * Caps in megabytes, compared after multiplying by 1024*1024; since these are long, 4000 MB
	 * becomes 4,194,304,000 bytes without the overflow a plain int product would hit.
	 */
	private static final long FREE_FILESIZE_LIMIT_MB = 10;
	private static final long PREMIUM_FILESIZE_LIMIT_MB = 4000;
	private static final String TRACKER_TAG = "Preview Message activity";
	Tracker tracker;

	/**
	 * Indeterminate dialog shown while rotateVideo rewrites the file; both show and dismiss are
	 * posted to the main thread.
	 */
	ProgressDialog rotationProgressDialog;

	/**
	 * Set by the email or phone choice; sendMessage parses recipients only for a set workflow and
	 * refuses to send if neither is set.
	 */
	boolean sendToEmailWorkflow;
	boolean sendToPhoneWorkflow;
	
	IabHelper iabHelper;
	
	/**
	 * Menu item captured in onCreateOptionsMenu; the enable and disable helpers need it to be set
	 * before they run.
	 */
	MenuItem optionsMenuSendButton;

	@ViewById(R.id.autocomplete_recipients_viewstub)
	ViewStub autocompleteRecipientViewStub;

	@ViewById(R.id.private_message_checkbox)
	CheckBox privateMessageCheckbox;

	@ViewById(R.id.send_to_email_or_phone_choice)
	LinearLayout sendToEmailOrPhoneChoice;

	@ViewById(R.id.video_image_thumb)
	ImageView videoImageThumb;

	@ViewById(R.id.video_image_thumb_wrapper)
	LinearLayout videoImageThumbWrapper;

	@ViewById(R.id.caption_text)
	EditText captionEditText;

	/**
	 * HTML string resources rendered as the bodies of the phone, privacy and duration upsell
	 * dialogs.
	 */
	@HtmlRes(R.string.phonenum_upsell_description)
	Spanned phonenumUpsellDescription;

	@HtmlRes(R.string.private_upsell_description)
	Spanned privateUpsellDescription;

	@HtmlRes(R.string.duration_upsell_description)
	Spanned durationUpsellDescription;

	RecipientEditTextView recipientsEditText;
	MultiAutoCompleteTextView multiAutoCompleteTextView;

	/**
	 * Whichever recipient widget setupRecipientsEditText inflated, chips on Ice Cream Sandwich and
	 * later or a plain autocomplete before; sendMessage reads the recipient text from it.
	 */
	MultiAutoCompleteTextView contactsTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		RavidLog.d("onCreate Start");

    SystemHelper.checkAndLaunchUpgrade(this);

		Bundle extras = getIntent().getExtras();
		video_filename = extras.getString("video_filename");
		// get(...).toString() accepts whatever type the orientation extra was stored as; a missing
		// extra throws here.
		orientation = extras.get("orientation").toString();
		source = extras.getInt("source");
		camera = extras.getString("camera");
		isUniversalRecording = extras.getBoolean("isUniversalRecording", false);

		// The canonical path must be resolved first: the thumbnail, duration and size steps below
		// all read videofileCanonicalPath.
		setVideofileCanonicalPath();
		createThumbnailFile();
		// Both setters run on a background thread, so onCreate does not wait for the metadata
		// reads.
		setVideoDuration();
		setVideoFileSize();

    RavidLog.d("  Creating IAB helper.");
    iabHelper = new IabHelper(this, SystemHelper.b64PubKey());

    // enable debug logging (for a production application, you should set this to false).
    iabHelper.enableDebugLogging(false);

    RavidLog.d("  IAB Starting setup.");

    // Start setup. This is asynchronous and the specified listener
    // will be called once setup completes.
    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        RavidLog.d( "  Setup finished.");

        // A failed billing setup is only logged; the activity carries on normally.
        if (!result.isSuccess()) {
          RavidLog.e("  **** IAB Error: Problem setting up in-app billing: " + result);
          return;
        }
      }
    });

		this.tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));

		sendToPhoneWorkflow = false;
		sendToEmailWorkflow = false;
		
		// The session is opened here and again in onResume, and closed and uploaded in onPause, so
		// each visible period is reported.
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open();
		localyticsSession.tagScreen("preview message"); 
		localyticsSession.upload();

		RavidLog.d("onCreate END");
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		localyticsSession.open();
	}

  @Override 
  public void onPause()
  {
  	// Closing and uploading before super.onPause pairs with the open in onResume.
  	localyticsSession.close();
  	localyticsSession.upload();
  	
    super.onPause();

  }
	
  @Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

    RavidLog.d("  IAB Destroying helper.");
    // dispose can throw IllegalArgumentException; it is caught so onDestroy always clears the
    // field.
    if( iabHelper!=null ){
      try { iabHelper.dispose(); } catch( IllegalArgumentException iae ){ iae.printStackTrace(); };
    }
    iabHelper = null;
	}

	@AfterViews
	public void setActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("New Message");
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ){

		RavidLog.d("PreviewMessageActivity::onCreateOptionsMenu");
		// Takes the first item of the menu resource as the send action; it starts disabled until a
		// recipient type is chosen.
		optionsMenuSendButton = menu.getItem(0);
		
		disableOptionsMenuSendButton();

    return true;
	}

	@OptionsItem(android.R.id.home)
	boolean homeSelected() {

		RavidLog.d("PreviewMessageActivity::homeSelected");
		cancelMessage();

		return true;
	}
	
	@OptionsItem(R.id.menu_send)
	boolean sendSelected() {

		RavidLog.v("PreviewMessageActivity::sendSelected");
		// Disabling before sendMessage blocks a second tap while checks run; every path in
		// sendMessage that doesn't leave the screen re-enables it.
		disableOptionsMenuSendButton();
		sendMessage();

		return true;
	}
	@UiThread
	public void disableOptionsMenuSendButton(){

		RavidLog.d("PreviewMessageActivity::disableOptionsMenuSendButton");
		optionsMenuSendButton.setEnabled(false);
		
	}
	/**
	 * Runs on the main thread one second after being called, so a re-enabled button becomes
	 * tappable only after that pause.
	 */
	@UiThread(delay = 1000)
	public void enableOptionsMenuSendButton(){

		RavidLog.d("PreviewMessageActivity::enableOptionsMenuSendButton");
		optionsMenuSendButton.setEnabled(true);
		
	}

	@Override
	public void onBackPressed() {

		// Back does not close the screen directly; it goes through the save-or-discard prompt.
		cancelMessage();

	}

	@AfterViews
	public void contextuallyShowPhoneOrEmailChoice(){

		// Phone-number sending is offered only on telephony devices with country code US or CA;
		// otherwise the email workflow starts at once and the choice panel is hidden.
		boolean isPhoneTypeDevice = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		boolean isUSorCA = false;

		if (SystemHelper.getCountryCode().equalsIgnoreCase("US") || SystemHelper.getCountryCode().equalsIgnoreCase("CA")) {
			isUSorCA = true;
		}

		if (isPhoneTypeDevice && isUSorCA) {
			//show the choice
			//Do nothing here
		} else {
			//don't show the choice
			sendToEmailChosen();
		}

	}

	@Click(R.id.choice_email)
	@UiThread
	public void sendToEmailChosen(){

		// Hiding the panel makes the choice once per screen, which matches the recipient ViewStub
		// being inflatable only once.
		sendToEmailOrPhoneChoice.setVisibility(View.GONE);
		captionEditText.setEnabled(true);

		sendToEmailWorkflow = true;
		enableOptionsMenuSendButton();
		setupRecipientsEditText(0);

	}

	@Click(R.id.choice_phone)
	@UiThread
	public void sendToPhoneChosen(){

		// When phone sending is refused, the choice panel stays visible and the upsell dialog
		// opens instead.
		if (allowPhoneNumberSending())
		{
			sendToEmailOrPhoneChoice.setVisibility(View.GONE);
			captionEditText.setEnabled(true);

			sendToPhoneWorkflow = true;
			enableOptionsMenuSendButton();
			setupRecipientsEditText(1);
		}
		else
		{
			showPhoneNumberUpsellDialog();
		}

	}

	/**
	 * @param queryType 0 for email recipients, 1 for phone recipients
	 */
	@UiThread
	public void setupRecipientsEditText(int queryType){

		// Inflating a ViewStub replaces it in the view hierarchy, so this method can run only once
		// per activity instance.
		if (Utils.hasIceCreamSandwich()){

			autocompleteRecipientViewStub.setLayoutResource(R.layout.chips_autocomplete);
			View view =  autocompleteRecipientViewStub.inflate();

			recipientsEditText = (RecipientEditTextView) view.findViewById(R.id.chips_autocomplete_contacts);

			if (queryType == 0){
				recipientsEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				recipientsEditText.setHint(R.string.contact_chooser_hint_email);
			}

			if (queryType == 1) {
				recipientsEditText.setHint(R.string.contact_chooser_hint_phone);
				// Phone mode sets only the no-suggestions flag with no input class, while email
				// mode sets a text class with the email variation.
				recipientsEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}

			// Suggestions come from ChipsRecipientAdapter, and the RFC 822 tokenizer separates
			// entries with commas as in an email header.
			recipientsEditText.setAdapter(new ChipsRecipientAdapter(queryType, this));
			recipientsEditText.setTokenizer(new Rfc822Tokenizer());
			recipientsEditText.requestFocus();

			contactsTextView = recipientsEditText;

		} else {

			ViewStub viewStub= (ViewStub) findViewById(R.id.autocomplete_recipients_viewstub);
			viewStub.setLayoutResource(R.layout.gingerbread_autocomplete);
			View view =  viewStub.inflate();

			multiAutoCompleteTextView = (MultiAutoCompleteTextView) view.findViewById(R.id.multi_autocomplete_contacts);
			multiAutoCompleteTextView.requestFocus();

			// Initial suggestions are sorted by display name with the locale's collation; typed
			// filtering in ContactListAdapter uses its own order.
			final String sortOrder = "display_name COLLATE LOCALIZED ASC";

			Cursor contactCursor = null;
			
			if (queryType == 0) {
				multiAutoCompleteTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				multiAutoCompleteTextView.setHint("type contact email or name");
				contactCursor = getContentResolver().query(
						Email.CONTENT_URI, 
						new String[] { Email._ID, Email.DISPLAY_NAME, Email.DATA },
						null, null, 
						sortOrder);
			}
			
			if (queryType == 1) {
				multiAutoCompleteTextView.setHint("type contact phone or name");
				multiAutoCompleteTextView.setInputType(InputType.TYPE_CLASS_PHONE);

				// Formats the number as it is typed, following the device locale.
				PhoneNumberFormattingTextWatcher tw = new PhoneNumberFormattingTextWatcher();
				multiAutoCompleteTextView.addTextChangedListener(tw);
				
				contactCursor = getContentResolver().query(
						Phone.CONTENT_URI,
						new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER }, 
						null, null,
						sortOrder);
			}
			
			// The adapter reads column 1 as the name and column 2 as the address or number, which
			// matches both projections above.
			ContactListAdapter contactadapter = new ContactListAdapter(this, contactCursor);
			multiAutoCompleteTextView.setAdapter(contactadapter);
			// The comma tokenizer lets several recipients be typed; each picked suggestion is
			// inserted in the "Name <value>" form from convertToString.
			multiAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

			contactsTextView = multiAutoCompleteTextView;
		}

	}

  @Background
	@Click(R.id.rotate_button)
	public void rotateVideo() {

    // This method runs on a background thread, so the file work below happens off the main thread
    // while the dialog shows.
    showRotateProgressDialog();

    try {
	    FileChannel fc = new RandomAccessFile(video_filename, "r").getChannel();
	    IsoFile isoFile = new IsoFile(new FileDataSourceImpl(fc));
	    // Only the first track header found by the recursive search is changed; any other track
	    // keeps its matrix.
	    TrackHeaderBox trckHeaderBox = isoFile.getBoxes(TrackHeaderBox.class, true).get(0);
	
 	    double height = trckHeaderBox.getHeight();
 	    double width = trckHeaderBox.getWidth();
 	    // Read as nine doubles in file order a, b, u, c, d, v, x, y, w, turned one quarter
 	    // clockwise, and written back in the same order.
 	    double[] oldMatrix = inFileOrder(trckHeaderBox.getMatrix());
 	    double[] rotatedMatrix = rotateMatrix90Clockwise(oldMatrix, height, width);
 	    trckHeaderBox.setMatrix(com.googlecode.mp4parser.util.Matrix.fromFileOrder(rotatedMatrix[0], rotatedMatrix[1], rotatedMatrix[2], rotatedMatrix[3], rotatedMatrix[4], rotatedMatrix[5], rotatedMatrix[6], rotatedMatrix[7], rotatedMatrix[8]));

	    // The whole box tree, carrying the new matrix, is serialized to the same path through a
	    // second read-write channel.
	    RandomAccessFile outFile = new RandomAccessFile(video_filename, "rw");
	    isoFile.getBox(outFile.getChannel());
	    outFile.close();
	    fc.close();

	    // Turns the PNG preview by the same quarter turn so it matches the video, then reloads it
	    // into the image view.
	    RotateAndSaveThumbnail();

	    //refresh thumb image
	    setVideoThumbnail();

  		} catch (Exception e) {
  			// Any failure is only logged; the dialog is still closed below because that call sits
  			// outside the try.
  			RavidLog.d( e.toString() );
  		}

	    closeRotateProgressDialog();

	}

	@Click(R.id.private_message_info)
	public void privateMessageInfoClicked(){

		 showPrivateInfoDialog();

	}

	@Click(R.id.private_message_checkbox)
	public void privateMessageCheckboxClicked(){

		RavidLog.d("privateMessageCheckboxClicked");
		// The upsell opens only when privacy mode isn't owned; its cancel paths untick the box
		// again.
		if (!UpsellHelper.getPrivacyMode()) {
			showPrivateUpsellDialog();
		}

	}

	@UiThread
	public void pushToUpsellActivity()
	{

        Intent upsellIntent = new Intent(this, UpsellActivity_.class);
        // Each caller saves the draft first; the upsell hands this on to PostUpsellActivity.
        upsellIntent.putExtra("message_was_drafted", true);
        startActivity(upsellIntent);
        finish();

	}

	@UiThread
	public void pushToEarnRewardsActivity()
	{

        Intent earnRewardsIntent = new Intent(this, EarnRewardsActivity_.class);
        startActivity(earnRewardsIntent);
        finish();

	}

	/** BEGIN UPSELL SECTION **/

	public void showPhoneNumberUpsellDialog() {

		try {
			// Analytics failures are swallowed so the dialog still appears.
			tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
			tracker.send(MapBuilder
					.createEvent("ui_event",
							"dialog_shown",
							"upsell_phonenum",
							1L).build());
		} catch (Exception e) {
		}

		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle( getString(R.string.phonenum_upsell_title) );

		final TextView message = new TextView(this);
		message.setText(phonenumUpsellDescription);
    // 15 dp converted to pixels for the current display density, used as padding on all four
    // sides.
    int dp15 = (int) CompatibilityHelper.dpToPx( this, 15 );
		message.setPadding( dp15, dp15, dp15, dp15 );

		alertDialog.setView(message);

		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.purchase_now), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {

					try {
						tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
						tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_phonenum_yes", 1L).build());
					} catch (Exception e) {}

					// saveDraft ends by finishing this activity; the upsell screen is then started
					// and finish is called again.
					saveDraft();
					pushToUpsellActivity();

		     }
		});

		alertDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				try {
					tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
					tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_phonenum_cancelled", 1L).build());
				} catch (Exception e) {
				}

			}
		});

		alertDialog.show();

	}

	public void showPrivateUpsellDialog() {

		try {
			tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
			tracker.send(MapBuilder
					.createEvent("ui_event",
							"dialog_shown",
							"upsell_privacy",
							1L).build());
		} catch (Exception e) {
		}

		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle( getString(R.string.private_upsell_title) );

		final TextView message = new TextView(this);
		message.setText(privateUpsellDescription);
    int dp15 = (int) CompatibilityHelper.dpToPx( this, 15 );
		message.setPadding( dp15, dp15, dp15, dp15 );

		alertDialog.setView(message);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {

					try {
						tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
						tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_privacy_yes", 1L).build());
					} catch (Exception e) {}

					saveDraft();
					pushToUpsellActivity();

		     }
		});

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {

					try {
						tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
						tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_privacy_no", 1L).build());
					} catch (Exception e) {}

		    	// Declining unticks the box, so a user without privacy mode can't leave the
		    	// message marked private by dismissing this dialog.
		    	privateMessageCheckbox.setChecked(false);

					alertDialog.dismiss();

		     }
		});

		alertDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				try {
					tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
					tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_privacy_cancelled", 1L).build());
				} catch (Exception e) {
				}

				privateMessageCheckbox.setChecked(false);

			}
		});

		alertDialog.show();

	}

	public void showPrivateInfoDialog() {

		try {
			tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
			tracker.send(MapBuilder
					.createEvent("ui_event",
							"dialog_shown",
							"upsell_privacy_info",
							1L).build());
		} catch (Exception e) {
		}

		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle( getString(R.string.private_message_title) );
		alertDialog.setMessage( getString(R.string.private_message_description) );

		// The purchase button is added only when privacy mode isn't owned; owners see just OK.
		if (!UpsellHelper.getPrivacyMode()) {
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.purchase_now), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {

						try {
							tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
							tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_privacy_yes", 1L).build());
						} catch (Exception e) {}

						saveDraft();
						pushToUpsellActivity();

			     }
			});
		}

		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {

					try {
						tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
						tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_privacy_no", 1L).build());
					} catch (Exception e) {}


					alertDialog.dismiss();

		     }
		});

		alertDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				try {
					tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
					tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_privacy_cancelled", 1L).build());
				} catch (Exception e) {
				}


			}
		});

		alertDialog.show();

	}

	public void showMessageDurationUpsellDialog() {

		try {
			tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
			tracker.send(MapBuilder
					.createEvent("ui_event",
							"dialog_shown",
							"upsell_duration",
							1L).build());
		} catch (Exception e) {
		}

		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle( getString(R.string.duration_upsell_title) );

		final TextView message = new TextView(this);
		message.setText( durationUpsellDescription );
    int dp15 = (int) CompatibilityHelper.dpToPx( this, 15 );
		message.setPadding( dp15, dp15, dp15, dp15 );

		alertDialog.setView(message);

		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.purchase_now), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {

					try {
						tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
						tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_duration_yes", 1L).build());
					} catch (Exception e) {}

					saveDraft();
					pushToUpsellActivity();

		     }
		});

		alertDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				try {
					tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
					tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_duration_cancelled", 1L).build());
				} catch (Exception e) {
				}


			}
		});

		alertDialog.show();

	}

	public void showMessageFilesizeUpsellDialog() {

		try {
			tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
			tracker.send(MapBuilder
					.createEvent("ui_event",
							"dialog_shown",
							"upsell_filesize",
							1L).build());
		} catch (Exception e) {
		}

		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle( getString(R.string.filesize_upsell_title) );

		final TextView message = new TextView(this);
		// Replaces the XX and YY placeholders with the free and premium caps, 10 and 4000, before
		// parsing the string as HTML.
		String premiumFilesizeUpsell = getString(R.string.filesize_upsell_description).replace("XX", Long.toString(FREE_FILESIZE_LIMIT_MB)).replace("YY", Long.toString(PREMIUM_FILESIZE_LIMIT_MB));
		SpannedString premiumFilesizeUpsellSpanned = new SpannedString(Html.fromHtml(premiumFilesizeUpsell));
		message.setText(premiumFilesizeUpsellSpanned);
    int dp15 = (int) CompatibilityHelper.dpToPx( this, 15 );
		message.setPadding( dp15, dp15, dp15, dp15 );

		alertDialog.setView(message);

		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.purchase_now), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {

					try {
						tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
						tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_filesize_yes", 1L).build());
					} catch (Exception e) {}

					saveDraft();
					pushToUpsellActivity();

		     }
		});

		alertDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				try {
					tracker.set(Fields.SCREEN_NAME, TRACKER_TAG);
					tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_filesize_cancelled", 1L).build());
				} catch (Exception e) {
				}


			}
		});

		alertDialog.show();

	}

	/*** END UPSELL SECTION  **/

	@AfterViews
	public void setVideoThumbnailAfterViews(){
		// Shows the PNG whose path createThumbnailFile stored in thumbnailPath during onCreate.
		setVideoThumbnail();
	}

	//Needs to allowed to run on the MainThread
	@UiThread
	public void setVideoThumbnail() {

		RavidLog.d( "setVideoThumbnail START" );
		// If thumbnailPath is empty or unreadable, decodeFile returns null and the image view is
		// cleared.
		Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath);
		videoImageThumb.setImageBitmap(bitmap);
		videoImageThumb.invalidate();
		RavidLog.d( "setVideoThumbnail END" );

	}

	@Background
	public void setVideoDuration(){
		// Needs the canonical path already set; onCreate resolves it before starting this.
		video_duration = getVideoDuration(videofileCanonicalPath);
	}

	@Background
	public void setVideoFileSize(){
		video_filesize = getVideoFilesize(videofileCanonicalPath);
	}

	/**
	 * Creates a preview thumbnail image for the recorded video
	 * and saves it to the local filesystem under video_filename + .png
	 */
	public void createThumbnailFile() {
	
		try {
			// A null or empty canonical path means resolving the file failed; a toast reports it
			// and no thumbnail is written.
			if (videofileCanonicalPath == null || videofileCanonicalPath.length() == 0) {
				Toast.makeText(this, this.getString(R.string.error_playing_message) , Toast.LENGTH_LONG).show();
			}
			else {
				// MINI_KIND asks for a reduced-size frame; if any step below throws, the error is
				// logged and thumbnailPath stays empty.
				Bitmap    bitmap = ThumbnailUtils.createVideoThumbnail(videofileCanonicalPath, MediaStore.Images.Thumbnails.MINI_KIND);
	
				DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
		    int diplayWidth = dm.widthPixels;
		    int diplayHeight = dm.heightPixels;
				
		    // On Honeycomb and later, thumbnails smaller than half the display are doubled in size
		    if ((bitmap.getWidth() < diplayWidth / 2 || bitmap.getHeight() < diplayHeight / 2) && Utils.hasHoneycomb()) {
		        Boolean useFilter = Utils.hasIceCreamSandwich();
		        
		        Bitmap biggerbitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, useFilter);
		        thumbnailPath = saveThumbnailFile(biggerbitmap);
		        // Both bitmaps are recycled once the PNG is on disk, since only the file path is
		        // kept.
		        if (!biggerbitmap.isRecycled()) {
		        	biggerbitmap.recycle();
		        }
				}
				else {
		    	thumbnailPath = saveThumbnailFile(bitmap);
				}
	
	      if (!bitmap.isRecycled()) {
	      	bitmap.recycle();
	      }
	      RavidLog.d( "createThumbnailFile - created thumbnail file at : " + thumbnailPath );
			}

		} catch (Exception ex) {
      RavidLog.e("error: " + ex.toString(), ex);
		}

	}
	
	public void RotateAndSaveThumbnail() {
	
		RavidLog.d( "RotateAndSaveThumbnail START - Rotating thumbnail at " + thumbnailPath + " 90 degrees" );
		
		// Decodes the current PNG, turns it 90 degrees clockwise and overwrites the same file,
		// because saveThumbnailFile always writes to video_filename plus ".png".
		Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath);
		Bitmap rotatedThumb = rotate(bitmap, 90);
		String rotatedThumbnailPath = saveThumbnailFile(rotatedThumb);
  	
		
    RavidLog.d( "RotateAndSaveThumbnail END - Saving rotated bitmap to " + rotatedThumbnailPath );
	
	}
	
	/**
	 * Writes the bitmap as PNG to video_filename plus ".png", replacing any earlier preview, and
	 * returns the absolute path, or null if anything throws. The quality argument is ignored for
	 * lossless PNG. sendMessage passes this same path as the thumbnail.
	 */
	public String saveThumbnailFile(Bitmap bitmap) {
	
		String savedPath = null;
		try {
		
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, bytes);
	
			File file = new File(video_filename + ".png");
			FileOutputStream fo = new FileOutputStream(file);
			fo.write(bytes.toByteArray());
			fo.close();
			savedPath = file.getAbsolutePath();

			} catch (Exception ex) {
	      RavidLog.e(ex.toString());
			}
	
		return savedPath;
	
	}

  @UiThread
  public void showRotateProgressDialog(){

    // Created and shown through a main-thread post because rotateVideo calls this from its
    // background thread.
    rotationProgressDialog = ProgressDialog.show(this, "", getString(R.string.rotating), true);
    rotationProgressDialog.show();

  }

  @UiThread
  public void closeRotateProgressDialog(){

    rotationProgressDialog.dismiss();

  }

	// The track header keeps a, b, u, c, d, v, x, y, w as 16.16 fixed point, but u, v and w as 2.30.
	private static double[] inFileOrder(com.googlecode.mp4parser.util.Matrix matrix) {
		// 36 bytes hold nine 32-bit integers. Index i % 3 == 2 picks u, v and w at positions 2, 5
		// and 8. An identity matrix stores 65536 for a and d and 1073741824 for w, and each reads
		// back as 1.0.
		ByteBuffer content = ByteBuffer.allocate(36);
		matrix.getContent(content);
		content.rewind();
		double[] values = new double[9];
		for (int i = 0; i < 9; i++) {
			values[i] = content.getInt() / (i % 3 == 2 ? 1073741824.0 : 65536.0);
		}
		return values;
	}

	/**
	 * Steps one quarter turn through four known orientations, identity, then (0,1,-1,0), then
	 * (-1,0,0,-1), then (0,-1,1,0), and back to identity, comparing a, b, c and d exactly.
	 * Translation x and y come from the track height or width so the turned frame lands in
	 * non-negative coordinates. The u, v and w values are copied unchanged. Any other matrix, such
	 * as a scaled one, is returned as given, so the file is rewritten with its old matrix.
	 */
	private double[] rotateMatrix90Clockwise(double[] currentMatrix, double height, double width) {

		double newMatrix[] = new double[9];

	    double a = currentMatrix[0];
	    double b = currentMatrix[1];
	    double c = currentMatrix[3];
	    double d = currentMatrix[4];
	    double m02 = currentMatrix[2];
	    double m12 = currentMatrix[5];
	    double m22 = currentMatrix[8];

	    // Example: identity input on a 640x480 track yields a=0, b=1, c=-1, d=0, x=480, y=0.
	    if(a == 1.0 && b == 0.0 && c == 0.0 && d == 1.0) {
	    	newMatrix[0] = 0; //a
	    	newMatrix[1] = 1; //b
	    	newMatrix[2] = m02;
	    	newMatrix[3] = -1; //c
	    	newMatrix[4] = 0; //d
	    	newMatrix[5] = m12;
	    	newMatrix[6] = height;
	    	newMatrix[7] = 0;
	    	newMatrix[8] = m22;
	    } else if (a == 0.0 && b == 1.0 && c == -1.0 && d == 0.0) {
	    	newMatrix[0] = -1; //a
	    	newMatrix[1] = 0; //b
	    	newMatrix[2] = m02;
	    	newMatrix[3] = 0; //c
	    	newMatrix[4] = -1; //d
	    	newMatrix[5] = m12;
	    	newMatrix[6] = width;
	    	newMatrix[7] = height;
	    	newMatrix[8] = m22;
	    } else if (a == -1.0 && b == 0.0 && c == 0.0 && d == -1.0) {
	    	newMatrix[0] = 0; //a
	    	newMatrix[1] = -1; //b
	    	newMatrix[2] = m02;
	    	newMatrix[3] = 1; //c
	    	newMatrix[4] = 0; //d
	    	newMatrix[5] = m12;
	    	newMatrix[6] = 0;
	    	newMatrix[7] = width;
	    	newMatrix[8] = m22;
	    } else if (a == 0.0 && b == -1.0 && c == 1.0 && d == 0.0){
	    	newMatrix[0] = 1; //a
	    	newMatrix[1] = 0; //b
	    	newMatrix[2] = m02;
	    	newMatrix[3] = 0; //c
	    	newMatrix[4] = 1; //d
	    	newMatrix[5] = m12;
	    	newMatrix[6] = 0;
	    	newMatrix[7] = 0;
	    	newMatrix[8] = m22;
	    } else {
	    	RavidLog.d( "Unable to match matrix" );
	    	newMatrix = currentMatrix;
	    }

	    return newMatrix;

	}


	private void cancelMessage() {

    // Uses the platform AlertDialog; closing it without pressing a button leaves the activity open
    // and saves nothing.
    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
    builder.setMessage(R.string.save_draft_prompt);
    builder.setPositiveButton(R.string.save_for_later, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
          RavidLog.d("saveDraftButton clicked");

          // Saving finishes this screen and returns to whatever is below it; discarding instead
          // clears the task into the inbox.
          saveDraft();
      }
    });
    builder.setNegativeButton(R.string.dont_save_draft, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            RavidLog.d("discardButton clicked");

          discardDraft();
        }
    });

    android.app.AlertDialog alert = builder.create();
    alert.show();
	}

  private void saveDraft()
  {
    try
    {
      boolean alreadyDrafted = true;

      DraftMessageDatabaseManager draftMessageDatabaseManager = DraftMessageDatabaseManager.getInstance();
      // A draft already stored for this video file is not written again, so repeated saves do not
      // add rows.
      DraftMessage draftMessage = draftMessageDatabaseManager.getDraftMessageWithFilename(video_filename);
      if (draftMessage == null) {
        alreadyDrafted = false;
      }

      if (alreadyDrafted) {
        RavidLog.d("File was already drafted... nothing to do!");
      } else {
        RavidLog.d("Drafting file...");

        // The draft thumbnail comes from the original file, passes through the camera and
        // orientation compensation, and is stored as a full-quality JPEG beside the video,
        // separate from the PNG preview.
        Bitmap thumbAsBitmap = ThumbnailUtils.createVideoThumbnail(video_filename, MediaStore.Images.Thumbnails.MINI_KIND);
        thumbAsBitmap = BuildSpecificHelp.thumbnailRotationCompensation( thumbAsBitmap, this, camera, orientation );

        final FileOutputStream thumbStream = new FileOutputStream(video_filename + "__thumb.jpg" );
        try {
          thumbAsBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbStream);
        } finally {
          thumbStream.close();
        }

        if (!thumbAsBitmap.isRecycled()) {
          thumbAsBitmap.recycle();
        }

        draftMessage = draftMessageDatabaseManager.newDraftMessage();
        draftMessage.videoFile = video_filename;
        draftMessage.videoThumbnail = video_filename + "__thumb.jpg";
        draftMessage.orientation = orientation;
        draftMessage.camera = camera;
        draftMessage.isUniversalRecording = isUniversalRecording;
        // Stored as whole seconds since the epoch.
        draftMessage.createdAt = (new Date()).getTime() / 1000;
        draftMessageDatabaseManager.updateDraftMessage(draftMessage);
      }
    } catch (Exception ex) {
      RavidLog.d("Error while saving draft message");
      ex.printStackTrace();
    }

    // Runs after a new draft, an existing draft or an error alike, so this screen always closes.
    finish();
  }

	private void discardDraft() {

    removeDraftMessageFromDB();

    Intent inboxIntent = new Intent(this, InboxActivity_.class);
    // NEW_TASK with CLEAR_TASK drops the existing back stack, leaving the inbox as the only
    // screen.
    inboxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(inboxIntent);
    finish();
	}

	private void setVideofileCanonicalPath()
	 {

		 try {

		     File file = new File(this.video_filename);

		     // getCanonicalPath resolves relative parts and symbolic links; on failure the field
		     // stays null and createThumbnailFile shows its error toast.
		     videofileCanonicalPath = file.getCanonicalPath();

		} catch (Exception ex) {
	    RavidLog.e("error: " + ex.getMessage(), ex);
		}

	}

	/**
	 * Rotates the supplied bitmap
	 *
	 * @param b The bitmap to rotate
	 * @param degrees Degrees to rotate (positive values rotate cw)
	 * @return A rotated bitmap
	 */
	private  Bitmap rotate(Bitmap b, float degrees) {

       // Zero degrees or a null bitmap returns the input unchanged.
       if (degrees != 0 && b != null) {
           Matrix m = new Matrix();
           // Rotates about the centre; createBitmap sizes the output to the rotated bounds, so 90
           // degrees swaps width and height.
           m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
           Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
           // The source is recycled only when a new bitmap was made; callers must not reuse the
           // argument afterwards.
           if (b != b2) {
               b.recycle();
               b = b2;
           }
       }
       return b;
   }

	private void sendMessage(){


	  	// Checks stop at the first failure, in this order: plan duration limit, plan size limit,
	  	// fixed 15-minute cap, 50 MB cap off WiFi, then the recipient checks.
	  	try {

	  			// video_duration and video_filesize are filled by background tasks started in
	  			// onCreate, so they stay null until those tasks finish. Any exception in this
	  			// method is printed by the outer catch, which re-enables the send button.
	  			if (durationGreaterThanSubscriptionLimit(video_duration)){
	  					showMessageDurationUpsellDialog();
	  					enableOptionsMenuSendButton();
	  			}
	  			else
	  			if (filesizeToBig(video_filesize)) {
	  					showMessageFilesizeUpsellDialog();
	  					enableOptionsMenuSendButton();
	  			}
	  			else
	    			if (durationTooLong(video_duration)) {
			            Toast toast = Toast.makeText(this, "Sorry, Ravid doesn't accept videos this long.\nClick the back button and try a shorter video.",
			                    Toast.LENGTH_LONG);
			            toast.show();
			            enableOptionsMenuSendButton();
	    		} else
	            if (filesizeToBigForConnectionNotWIFI(video_filesize)) {
		            Toast toast = Toast.makeText(this, "To send a Ravid this big you need to be on WiFi.  Clicking cancel will allow you to 'Save for later'.",
		                    Toast.LENGTH_LONG);
		            toast.show();
		            enableOptionsMenuSendButton();
	            }
	            else {

	    			// Raw widget text, which can include display names and separators;
	    			// RecipientsHelper turns it into plain addresses or numbers below.
	    			String recipients = contactsTextView.getText().toString();
	    			RavidLog.d("recipients " + recipients);

	    			if (StringUtil.isNullOrEmptyOrParsedToNull(recipients))
	    			{
	    				Crouton.makeText(this, "Please enter atleast one recipient.", Style.ALERT).show();
	    				enableOptionsMenuSendButton();
	    			} else
	    			{

	    				String[] recipientsEmails = {};
	    				String[] recipientsPhones = {};

	    		  	// Only the chosen workflow's list is filled and the other stays empty, so each
	    		  	// validity check below applies only when its own flag is set.
	    		  	if (sendToEmailWorkflow) {
	    		  		recipientsEmails = RecipientsHelper.parseRawListIntoEmails(recipients);
	    		  	}

	    		  	if (sendToPhoneWorkflow) {
	    		  		recipientsPhones = RecipientsHelper.parseRawListIntoPhones(recipients);
	    		  	}

	    				RavidLog.d("recipientsEmails " + Arrays.toString(recipientsEmails));
	    		  	RavidLog.d("recipientsPhones " + Arrays.toString(recipientsPhones));

	    		  	if (!sendToPhoneWorkflow && !sendToEmailWorkflow){

	    					// Neither flag set means no recipient type was chosen; both lists go
	    					// to the crash reporter as a handled exception before the alert is
	    					// shown.
	    					StringBuilder sb = new StringBuilder( "Something went wrong.  Please contact support. | " );
	    		      sb.append("re ").append( Arrays.toString(recipientsEmails) ).append(";");
	    		      sb.append("rp ").append( Arrays.toString(recipientsPhones) ).append(";");
	    		      Exception ex1 = new Exception(sb.toString());
	    		      Crittercism.logHandledException(ex1);


	    		  		Crouton.makeText(this, "Something went wrong.  Please contact support.", Style.ALERT).show();
	    		  		enableOptionsMenuSendButton();
	    		  	}
	    		  	else
	    		  		if  ( !RecipientsHelper.allEmailsValid(recipientsEmails) && sendToEmailWorkflow )
	    		  		{

	    		  			RavidLog.d("--> failed emailValidation");

	    					StringBuilder sb = new StringBuilder( "--> failed emailValidation | " );
	    		      sb.append("re ").append( Arrays.toString(recipientsEmails) ).append(";");
	    		      sb.append("rp ").append( Arrays.toString(recipientsPhones) ).append(";");
	    		      Exception ex1 = new Exception(sb.toString());
	    		      Crittercism.logHandledException(ex1);


	    					Crouton.makeText(this, "Please enter valid email addresses.", Style.ALERT).show();
	    					enableOptionsMenuSendButton();
	    				} else
	    					if  ( !RecipientsHelper.allPhoneNumbersValid(recipientsPhones) && sendToPhoneWorkflow )
	    					{
	    						RavidLog.d("--> failed phoneValidation");

	    						StringBuilder sb = new StringBuilder( "--> failed phoneValidation | " );
	    			      sb.append("re ").append( Arrays.toString(recipientsEmails) ).append(";");
	    			      sb.append("rp ").append( Arrays.toString(recipientsPhones) ).append(";");
	    			      Exception ex1 = new Exception(sb.toString());
	    			      Crittercism.logHandledException(ex1);


	    						Crouton.makeText(this, "Please enter valid US or CA phone numbers.", Style.ALERT).show();
	    						enableOptionsMenuSendButton();
	    					} else {

				            Intent sendMessageIntent = new Intent(this, SendMessageIntentService.class);
				            sendMessageIntent.putExtra("video_filename", video_filename);
				            // This is the path saveThumbnailFile writes, so a rotated preview, if
				            // there is one, is what gets sent.
				            sendMessageIntent.putExtra( "thumbnailFilename", video_filename + ".png" );
				            sendMessageIntent.putExtra("recipientsEmails", recipientsEmails);
				            sendMessageIntent.putExtra("recipientsPhones", recipientsPhones);
				            sendMessageIntent.putExtra("orientation", orientation);
				            sendMessageIntent.putExtra("videoDurationMS", video_duration);
				            sendMessageIntent.putExtra("source", source);
				            sendMessageIntent.putExtra("camera", camera);
				            sendMessageIntent.putExtra("text_content", captionEditText.getText().toString());
				            sendMessageIntent.putExtra("isUniversalRecording", isUniversalRecording);
				            sendMessageIntent.putExtra("priority", 100);
				            sendMessageIntent.putExtra("isPrivate", privateMessageCheckbox.isChecked() );

				            startService(sendMessageIntent);

				            RecipientsHelper.addRecipientEmailsToAndroid(recipientsEmails);
				            RecipientsHelper.addRecipientPhonesToAndroid(recipientsPhones);

                    // The draft row, if any, is removed once the send is queued. The sent count
                    // then rises, which counts toward the three-message allowance checked by the
                    // size, duration and phone rules.
                    removeDraftMessageFromDB();

				            SystemHelper.incrementNumSentMessages();
				            
										localyticsSession.tagEvent("sent message"); 

				            Intent inboxIntent = new Intent(this, InboxActivity_.class);
				            inboxIntent.putExtra( "messageSent", true);
				            inboxIntent.putExtra( "messageFilesizeBytes", video_filesize);
				            // Clears the task so the inbox is the only screen; the inbox receives
				            // the sent flag and the byte size as extras.
				            inboxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				            startActivity(inboxIntent);
				            finish();

	    					}
	    			}
	            }

	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    	enableOptionsMenuSendButton();
	    }

	}

	// The duration limit only applies once the first 3 messages have been sent
	private boolean durationGreaterThanSubscriptionLimit( Long video_duration ){

    boolean exceeded = false;

    // Counts of three or more apply the plan limit. Example: 30,999 ms becomes 30 s, so a clip
    // less than a second over the allowance still passes, and -1 becomes 0.
    if ( SystemHelper.getNumSentMessages() >= 3 ){

    	long durationInSeconds = video_duration / (long) 1000;
      if ( durationInSeconds > UpsellHelper.getAllowedMessageDurationInSeconds() ) {
    	  exceeded = true;
      }

    }

    return exceeded;

	}

	private Long getVideoDuration(String videofile_canonical_path) {

		Long durationMs;

		try {

			// Below Gingerbread MR1 the duration is -1, which divides to 0 in both duration
			// checks.
			if (Utils.hasGingerbreadMR1()) {

		        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		        metaRetriever.setDataSource(videofile_canonical_path);
	
		        String duration = metaRetriever.extractMetadata(
		                MediaMetadataRetriever.METADATA_KEY_DURATION);
	
		        metaRetriever.release();
		        // A missing duration string makes parseLong throw; the catch reports it and
		        // returns -1.
		        durationMs = Long.parseLong( duration );
			} else {
				durationMs = (long) -1;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Crittercism.logHandledException(ex);
			durationMs = (long) -1;
		}

		return durationMs;
	}

	private Long getVideoFilesize(String videofile_canonical_path) {

		Long filesize;

		try {
			File videofile_data = new File(videofile_canonical_path);
			// File.length returns 0 for a missing file, the same value the catch uses.
			filesize = videofile_data.length();

		} catch (Exception ex) {
			ex.printStackTrace();
			Crittercism.logHandledException(ex);
			filesize = (long) 0;
		}

		return filesize;
	}

	private boolean durationTooLong(long durationInMS) {
		// Integer division drops partial minutes: 15 min 59 s (959,000 ms) gives 15 and passes,
		// while exactly 16 minutes gives 16 and is refused.
		long durationMin = durationInMS/(1000*60);
		return durationMin > 15;
	}

	private boolean filesizeToBig(long filesize) {
    boolean tooBig = true;
    // During the first three sent messages every user gets the premium cap. After that, only
    // products other than the free and free-trial IDs keep it, and the rest are held to 10 MB
    // (10,485,760 bytes). A size exactly at the cap is allowed.
    if ( SystemHelper.getNumSentMessages() < 3 ) {
        if ( filesize <= PREMIUM_FILESIZE_LIMIT_MB * 1024 * 1024 ) {
        	tooBig = false;
        }
    } else {
        if ( !UpsellHelper.getCurrentProductID().equals( UpsellHelper.freeUserID() ) && !UpsellHelper.getCurrentProductID().equals( UpsellHelper.freeTrialID() ) ) {
            if ( filesize <= PREMIUM_FILESIZE_LIMIT_MB * 1024 * 1024 ) {
            	tooBig = false;
            }
        } else {
            if ( filesize <= FREE_FILESIZE_LIMIT_MB * 1024 * 1024 ) {
            	tooBig = false;
            }
        }
    }
		return tooBig;
	}

	private boolean filesizeToBigForConnectionNotWIFI( long filesize ) {

	    int connectionType = SystemHelper.getConnectionType();

	    // Off WiFi, anything over 52,428,800 bytes is refused; this int product fits without
	    // overflow.
	    return !(connectionType == SystemHelper.RAVID_CONNECTION_TYPE_WIFI) && (filesize > 50 * 1024 * 1024);
	}

	private boolean allowPhoneNumberSending() {
		// Allowed during the first three messages or for any product except the free one; unlike
		// the size check, a free trial passes here.
		return (SystemHelper.getNumSentMessages() < 3 || !UpsellHelper.getCurrentProductID().equals( UpsellHelper.freeUserID() ));
	}
	
  private void removeDraftMessageFromDB() {
    try {
      DraftMessageDatabaseManager draftMessageDatabaseManager = DraftMessageDatabaseManager.getInstance();
      // A missing draft is fine; errors go to the crash reporter and are not shown to the user.
      DraftMessage draftMessage = draftMessageDatabaseManager.getDraftMessageWithFilename(video_filename);
      if (draftMessage != null) {
        draftMessageDatabaseManager.deleteDraftMessage(draftMessage);
      }
    } catch (Exception ex) {
      Crittercism.logHandledException(ex);
    }
  }

	/**
	 * Cursor adapter for the pre-Ice Cream Sandwich autocomplete: rows show a name over an email
	 * or number, a pick inserts "Name <value>", and typed text requeries both email and phone
	 * rows.
	 */
	public static class ContactListAdapter extends CursorAdapter implements Filterable {

		private ContentResolver mContent;

		public ContactListAdapter(Context context, Cursor c){

			super(context, c);
			mContent = context.getContentResolver();

		}

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

        	final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(android.R.layout.two_line_list_item, parent, false);
            return view;

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView topLine = (TextView) view.findViewById(android.R.id.text1);
            // Column 1 is the display name and column 2 the email or number, matching every
            // projection in this file.
            topLine.setText(cursor.getString(1)); //DISPLAY_NAME

            TextView bottomLine = (TextView) view.findViewById(android.R.id.text2);
            bottomLine.setText(cursor.getString(2)); //email address or phone number

        }

        /**
         * Text inserted into the field when a suggestion is picked.
         */
        @Override
        public String convertToString(Cursor cursor) {

        	return cursor.getString(1) + " <" + cursor.getString(2) + ">";

        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

            // A filter query provider, when one is set, replaces the lookup below entirely.
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }

            StringBuilder buffer = null;
            String[] args = null;
            // GLOB is case-sensitive, so both sides are upper-cased: typing "jo" becomes "JO*",
            // which matches any name starting with jo in any case. Any *, ? or [ the user types
            // acts as a GLOB wildcard. A null constraint queries all rows.
            if (constraint != null) {

                buffer = new StringBuilder();
                buffer.append("UPPER(");
                buffer.append(ContactsContract.Contacts.DISPLAY_NAME);
                buffer.append(") GLOB ?");
                args = new String[] { constraint.toString().toUpperCase() + "*" };

            }
            // Within each kind, the most recently contacted entries come first.
            String sortOrder = ContactsContract.Contacts.LAST_TIME_CONTACTED +" COLLATE LOCALIZED DESC";

            Cursor contactEmailsCursor =  mContent.query(Email.CONTENT_URI,
													new String[] { Email._ID, Email.DISPLAY_NAME, Email.DATA },
													buffer == null ? null : buffer.toString(),
													args,
													sortOrder);

            Cursor contactPhonesCursor =  mContent.query(Phone.CONTENT_URI,
													new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER },
													buffer == null ? null : buffer.toString(),
													args,
													sortOrder);

            Cursor[] mCursors = {contactEmailsCursor, contactPhonesCursor};
            // Email rows come first, then phone rows, even when the widget was set up for only one
            // kind.
            Cursor mergeCursor = new MergeCursor(mCursors);

            return mergeCursor;

        }

	}


	/**
	 * Chips suggestion adapter that passes the query type (0 email, 1 phone) and this activity as
	 * context to BaseRecipientAdapter.
	 */
	public class ChipsRecipientAdapter extends BaseRecipientAdapter {

		public ChipsRecipientAdapter(int queryMode, Context context) {
			super(queryMode, context, 5);
		}

	}

}

/*
 * Views, clicks, menu items and threading are wired through AndroidAnnotations annotations.
 * onCreate sets up analytics, sends signed-out users away, and registers for EventBus string
 * events, push, polling and the billing check. The @AfterViews methods then fill the premium
 * banner, the sliding menu and the four-page pager. Menu screens replace the pager through
 * switchContent, and onBackPressed undoes them. onEventMainThread reacts to server and draft
 * events, and the camera and gallery buttons come back through onResult, which opens
 * PreviewMessageActivity_.
 */
package com.syvinia.videomessenger.UI;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.localytics.android.LocalyticsSession;
import com.slidingmenu.lib.SlidingMenu;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.IabUtil.IabHelper;
import com.syvinia.videomessenger.IabUtil.IabResult;
import com.syvinia.videomessenger.IabUtil.Inventory;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Services.DeleteMessageIntentService;
import com.syvinia.videomessenger.Services.GetReceivedMessagesIntentService;
import com.syvinia.videomessenger.Services.GetSentMessagesIntentService;
import com.syvinia.videomessenger.UI.Util.InboxMenuItems;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.CompatibilityHelper;
import com.syvinia.videomessenger.Util.LaunchDialogManager;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.Reachability;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.Typefaces;
import com.syvinia.videomessenger.Util.UpsellHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Iterator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.json.JSONObject;

/**
 * The launcher screen: received, sent and draft lists (and the received-thumbnail gallery) in a
 * view pager, the sliding menu beside them, the premium banner and the camera / gallery buttons.
 * Signed-out users are sent to onboarding. The sliding-menu screens (help, invites, verification,
 * attach email or phone) are shown in inbox_content_frame through switchContent.
 */
@EActivity(R.layout.inbox)
@OptionsMenu(R.menu.inbox_fragment_menu)
public class InboxActivity extends Activity {

	/**
	 * Order must match getItem: index 2 is DRAFTS_PAGE and any index from 3 up gives the gallery;
	 * getCount is this array's length.
	 */
	private static final String[] PAGE_TITLES = { "Received", "Sent", "Drafts", "Gallery" };
	private static final int DRAFTS_PAGE = 2;

	@ViewById(R.id.inbox_view_pager_bb_include)
	RelativeLayout inboxViewPagerBB;
	@ViewById(R.id.inbox_content_frame)
	RelativeLayout inboxContentFrame;
	@ViewById(R.id.special_offer_bottombar_text1)
	TextView specialOfferBottombar;
	@ViewById(R.id.premium_upgrade_inbox_banner_ll)
	LinearLayout premiumUpgradeInboxBanner;
	@ViewById(R.id.inbox_view_pager)
	ViewPager viewPager;

	public SlidingMenu slidingMenu;
	public Tracker tracker;
	public LocalyticsSession localyticsSession;
	IabHelper iabHelper;

	/** Source and camera of the video asked for with request code 1, read back in onResult. */
	int pickedSource;
	String pickedCamera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		localyticsSession = new LocalyticsSession(getApplicationContext());
		// The session is opened and uploaded on every create, even for a user about to be sent to
		// onboarding.
		localyticsSession.open();
		localyticsSession.upload();

		// Without a token there is no account to show: onboarding starts and the inbox closes.
		if (StringUtil.IsNullOrEmpty(AuthHelper.getRavidToken())) {
			SystemHelper.pushToOnboardingStart();
			finish();
			return;
		}

		// EventBus calls onEventMainThread on the main thread for each posted String.
		EventBus.getDefault().register(this);
		// Push: GCMIntentService.onRegistered hands a new registration id on to the server.
		if (StringUtil.IsNullOrEmpty(GCMRegistrar.getRegistrationId(this))) {
			// Registration is requested only when no id is stored yet.
			GCMRegistrar.register(this, SystemHelper.GCM_SENDER_ID);
		}
		SystemHelper.createRavidFoldersIfNotExisting();
		SystemHelper.startPollingAlarm();
		new LaunchDialogManager(this).appLaunched();

		// The welcome goodies are announced once, on the first inbox after registration.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean(SystemHelper.SENDER_FIRST_REGISTRATION_DONE, false)) {
			InboxMenuItems.welcomeFirstTimeAlert(this).show();
			// commit writes synchronously, so the flag is saved before onCreate goes on and the
			// alert appears at most once.
			prefs.edit().putBoolean(SystemHelper.SENDER_FIRST_REGISTRATION_DONE, true).commit();
		}

		// A subscription owned in the store is applied and reported to the server.
		iabHelper = new IabHelper(this, SystemHelper.b64PubKey());
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// iabHelper is null once onDestroy has run, so a callback arriving after that does
				// nothing.
				if (!result.isSuccess() || iabHelper == null) {
					RavidLog.e("InboxActivity - IAB setup failed: " + result);
					return;
				}
				// false: only owned purchases are needed, so no SKU details are fetched and the
				// null list is never read.
				iabHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if (result.isFailure()) {
							RavidLog.e("InboxActivity - IAB inventory query failed: " + result);
							return;
						}
						// Only the monthly subscription SKU is checked here.
						UpsellHelper.checkAndReportSubscriptionInInventory(inventory, UpsellHelper.monthSub299ID());
					}
				});
			}
		});

		// PreviewMessageActivity reopens the inbox with this extra once a send has started.
		if (getIntent().getBooleanExtra("messageSent", false)) {
			showMessageSentCrouton();
		}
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
	public void onPause() {
		// Closed and uploaded before super.onPause; onResume opens the session again.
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
		// Croutons still queued for this activity are cleared, and iabHelper is nulled so the
		// pending billing callbacks above stop.
		EventBus.getDefault().unregister(this);
		Crouton.clearCroutonsForActivity(this);
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes the menu first, then a sliding-menu screen, then the inbox.
		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		} else if (getSupportFragmentManager().findFragmentById(R.id.inbox_content_frame) != null) {
			// Null content removes the menu screen and shows the pager again.
			switchContent(null, "Messages");
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Posted by ApiClient.startupInfo (STARTUP_INFO, PROMOTEDEMOTE), the attach screens
	 * (ACCOUNT_ATTACH) and the draft store (ADD,DRAFT).
	 */
	public void onEventMainThread(String event) {
		RavidLog.v("InboxActivity received event: " + event);
		// Both events rebuild the sliding menu; only STARTUP_INFO checks the verification flags.
		if ("STARTUP_INFO".equals(event) || "ACCOUNT_ATTACH".equals(event)) {
			refreshSlidingMenu();
			JSONObject verificationInfo = SystemHelper.getVerificationInfoAsJson();
			if ("STARTUP_INFO".equals(event) && verificationInfo != null) {
				// Any entry whose value reads false, in any case, shows the crouton, and break
				// keeps it to one. Example: {"x":"true","y":"FALSE"} shows it once.
				Iterator<?> keys = verificationInfo.keys();
				while (keys.hasNext()) {
					if (verificationInfo.optString((String) keys.next()).equalsIgnoreCase("false")) {
						showPleaseVerifyCrouton();
						break;
					}
				}
			}
		} else if ("PROMOTEDEMOTE".equals(event)) {
			// A plan change affects both the banner's visibility and the menu built by
			// refreshSlidingMenu.
			layoutPremiumBanner();
			refreshSlidingMenu();
		} else if ("ADD,DRAFT".equals(event)) {
			showManageDraftTab(true);
		}
	}

	@Click(R.id.premium_upgrade_inbox_banner_ll)
	void offerBannerClicked() {
		try {
			// Clears the &cd field before sending; any tracker failure is swallowed so the upsell
			// screen still opens.
			tracker.set("&cd", null);
			tracker.send(MapBuilder.createEvent("ui_action", "button_press", "inbox_premium_banner", 1L).build());
		} catch (Exception e) {}
		UpsellActivity_.intent(this).start();
	}

	@Click(R.id.bottom_bar_choose_camera)
	void bottomBarChooseCamera() {
		// Both buttons share one request code, so pickedSource and pickedCamera tell onResult
		// which one started the request.
		pickedSource = VideoMessage.SOURCE_CAMERA;
		pickedCamera = VideoMessage.CAMERA_UNKNOWN;
		startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), SystemHelper.GALLERY_CHOOSER_REQUEST_CODE_CALLBACK);
	}

	@Click(R.id.bottom_bar_choose_gallery)
	void bottomBarChooseGallery() {
		pickedSource = VideoMessage.SOURCE_GALLERY;
		pickedCamera = VideoMessage.CAMERA_GALLERY;
		Intent pick = new Intent(Intent.ACTION_PICK);
		// Limits the picker to videos in external media.
		pick.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
		startActivityForResult(pick, SystemHelper.GALLERY_CHOOSER_REQUEST_CODE_CALLBACK);
	}

	/**
	 * The recorded or picked video opens the preview, where recipients and caption are chosen.
	 */
	@OnActivityResult(SystemHelper.GALLERY_CHOOSER_REQUEST_CODE_CALLBACK)
	void onResult(int resultCode, Intent data) {
		// A cancelled or empty result ends here without opening the preview.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Uri uri = data.getData();
		String path = uri.getPath();
		// A content URI is resolved to a file path through the DATA column; if the query yields no
		// row, the URI's own path is kept.
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		}
		RavidLog.d("InboxActivity::onResult video: " + path);
		// Orientation is passed as UNKNOWN; source and camera come from the button that started
		// the request.
		startActivity(PreviewMessageActivity_.intent(this).get()
				.putExtra("video_filename", path)
				.putExtra("orientation", "UNKNOWN")
				.putExtra("source", pickedSource)
				.putExtra("camera", pickedCamera));
	}

	/**
	 * The banner offers premium to free users only.
	 */
	@AfterViews
	void layoutPremiumBanner() {
		// Any product id other than the free one hides the banner.
		boolean isFreeUser = UpsellHelper.getCurrentProductID().equals(UpsellHelper.freeUserID());
		premiumUpgradeInboxBanner.setVisibility(isFreeUser ? View.VISIBLE : View.GONE);
		specialOfferBottombar.setTypeface(Typefaces.get(this, "fonts/BebasNeue.ttf"));
	}

	@AfterViews
	void configureSlidingMenu() {
		if (isFinishing()) {
			return;
		}
		// The menu slides from the left and opens by a drag from the screen edge or through the
		// home button; 60 dp of content stays visible beside it.
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindOffset((int) CompatibilityHelper.dpToPx(this, 60));
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		FrameLayout menuFrame = new FrameLayout(this);
		// refreshSlidingMenu replaces the fragment in the frame with this id, so the id must be
		// set before the first refresh.
		menuFrame.setId(R.id.inbox_sliding_menu_frame);
		slidingMenu.setMenu(menuFrame);
		refreshSlidingMenu();
		// homeSelected toggles the menu when this up indicator is tapped.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * InboxSlidingMenu reads the account and plan when it is created, so a fresh one shows the
	 * current values.
	 */
	void refreshSlidingMenu() {
		// commitAllowingStateLoss lets event handlers refresh the menu even after state was saved.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.inbox_sliding_menu_frame, new InboxSlidingMenu_())
				.commitAllowingStateLoss();
	}

	@AfterViews
	void wireUpViewPager() {
		if (isFinishing()) {
			return;
		}
		// FragmentPagerAdapter keeps created fragments in the manager and reuses them, so getItem
		// runs only the first time a page is needed.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0:
						return new InboxReceivedMessagesFragment();
					case 1:
						return new InboxSentMessagesFragment();
					case DRAFTS_PAGE:
						return new InboxDraftMessagesFragment();
					default:
						return new InboxGalleryFragment();
				}
			}

			@Override
			public int getCount() {
				return PAGE_TITLES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return PAGE_TITLES[position];
			}
		});
	}

	/**
	 * Connects to the host on a worker thread; an unreachable host is reported two seconds later.
	 */
	@Background
	void checkHostReachability() {
		// Only one branch runs: an unreachable host gets the warning alone, and startupInfo is not
		// attempted.
		if (Reachability.isNotReachable()) {
			RavidLog.d("InboxActivity - host is not reachable");
			showHostUnreachableWarning();
		} else if (!isFinishing()) {
			// Each launch fetches startup info anew: verification, plan, rating flag, invite texts.
			new ApiClient().startupInfo(false);
		}
	}

	@OptionsItem(R.id.actionbar_sync)
	boolean syncClicked() {
		// The crouton shows at once while both services fetch in the background.
		showSyncingCrouton();
		startService(new Intent(this, GetReceivedMessagesIntentService.class));
		startService(new Intent(this, GetSentMessagesIntentService.class));
		return true;
	}

	@OptionsItem(android.R.id.home)
	boolean homeSelected() {
		// Opens a closed menu or closes an open one.
		slidingMenu.toggle();
		return true;
	}

	/**
	 * Shows a sliding-menu screen over the lists, or the lists again when fragment is null, and
	 * closes the menu.
	 */
	@UiThread
	public void switchContent(Fragment fragment, String title) {
		// Read before the transaction so that the screen now shown is the one removed.
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.inbox_content_frame);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (fragment != null) {
			transaction.replace(R.id.inbox_content_frame, fragment);
		} else if (current != null) {
			transaction.remove(current);
		}
		transaction.commitAllowingStateLoss();
		// The pager and bottom bar are hidden while a menu screen covers them and shown again with
		// the lists.
		inboxViewPagerBB.setVisibility(fragment == null ? View.VISIBLE : View.GONE);
		getSupportActionBar().setTitle(title);
		// The menu closes whether a screen was shown or the lists were restored.
		slidingMenu.showContent();
	}

	@UiThread
	public void pushToPostUpsell() {
		startActivity(new Intent(this, PostUpsellActivity_.class));
	}

	/**
	 * Turns the pager to the drafts list (or back to the received list).
	 */
	@UiThread
	public void showManageDraftTab(boolean showTab) {
		// false goes to page 0, the received list.
		viewPager.setCurrentItem(showTab ? DRAFTS_PAGE : 0);
	}

	@UiThread(delay = 2000)
	public void showHostUnreachableWarning() {
		Crouton.showText(this, "Unable to reach the Ravid servers. Please check your connection.", Style.ALERT);
	}

	@UiThread
	public void showSyncingCrouton() {
		Crouton.showText(this, "Syncing your messages...", Style.INFO);
	}

	@UiThread
	public void showPleaseVerifyCrouton() {
		Crouton.showText(this, "Please verify your account - open the menu to get a verification email.", Style.ALERT);
	}

	@UiThread
	public void showMessageSentCrouton() {
		Crouton.showText(this, "Message sent! It is uploading in the background.", Style.CONFIRM);
	}

	/**
	 * Asks before deleting; the service deletes on the server, then the file and the row.
	 */
	public void showDeleteMessageDialog(final VideoMessage videoMessage) {
		// Nothing is deleted unless the user taps yes; the negative button has no listener and
		// only dismisses.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.delete_message_title))
				.setMessage(getString(R.string.are_you_sure_you_would_like_to_delete_this_message))
				.setPositiveButton(getString(R.string.delete_message_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent deleteIntent = new Intent(InboxActivity.this, DeleteMessageIntentService.class);
						deleteIntent.putExtra("id", videoMessage.id);
						startService(deleteIntent);
					}
				})
				.setNegativeButton(getString(R.string.delete_message_no), null)
				.show();
	}

	/**
	 * A message older than the plan's allowed age plays again after an upgrade or a redeemed pass.
	 */
	public void showRestorePlaybackUpsellDialog() {
		// Upgrade opens the upsell screen, Earn rewards opens EarnRewardsActivity_, and Not now
		// only dismisses.
		new AlertDialog.Builder(this)
				.setTitle("Restore playback")
				.setMessage("This message is older than your plan keeps for playback. Upgrade to Premium, or earn a free pass, to watch it again.")
				.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UpsellActivity_.intent(InboxActivity.this).start();
					}
				})
				.setNeutralButton("Earn rewards", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(InboxActivity.this, EarnRewardsActivity_.class));
					}
				})
				.setNegativeButton("Not now", null)
				.show();
	}

	public void showMessageDetails(VideoMessage videoMessage) {
		// ViewMessageActivity_ receives only the message id, in the "id" extra.
		startActivity(ViewMessageActivity_.intent(this).get().putExtra("id", videoMessage.id));
	}
}

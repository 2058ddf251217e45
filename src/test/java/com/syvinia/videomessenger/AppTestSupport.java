/*
 * Holds the steps the tests share over the Robolectric application. It makes accounts on
 * TestRavidApplication.server and signs in, storing the token, user email and S3 keys the app
 * reads. It also sets up the phone, resets private state through reflection, and waits by driving
 * the main looper between short sleeps. Other helpers take started services and activities off
 * their queues and run them by hand. For downloads, downloads() reserves request id 0, and
 * downloadIn and finishDownload set request statuses and deliver the completion broadcast.
 * pollAndQueueDownloads and receive chain these into a whole sync.
 */
package com.syvinia.videomessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Services.DownloadCompleteReceiver_;
import com.syvinia.videomessenger.Services.DownloadFileIntentService;
import com.syvinia.videomessenger.Services.GetReceivedMessagesIntentService;
import com.syvinia.videomessenger.Services.PollingAlarmBroadcastReceiver;
import com.syvinia.videomessenger.Services.PriorityIntentService;
import com.syvinia.videomessenger.UI.InboxActivity_;
import com.syvinia.videomessenger.UI.PreviewMessageActivity;
import com.syvinia.videomessenger.UI.PreviewMessageActivity_;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.NotificationHelper;
import com.syvinia.videomessenger.Util.S3InfoHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.AuthResponse;
import com.syvinia.videomessenger.WebServices.S3Info;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.server.StandInServer;

/** Shared steps of the tests: accounts on the server stand-in, the phone, started intents, screens, videos, downloads. */
public final class AppTestSupport {

	/**
	 * Every account made here uses this password, so signIn can log in to it.
	 */
	public static final String PASSWORD = "secret";
	public static final String DEVICE_ID = "356938035643809";
	/**
	 * The content every received message carries and every finished download writes.
	 */
	public static final byte[] VIDEO = "not really an mp4".getBytes();
	/**
	 * One counter feeds newEmail, newNumber and signIn, so no two addresses or numbers made
	 * through them repeat while the class is loaded.
	 */
	private static final AtomicInteger accounts = new AtomicInteger();

	private AppTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static StandInServer server() {
		return TestRavidApplication.server;
	}

	/** A new email address, unique in this run. */
	public static String newEmail(String name) {
		return name + accounts.incrementAndGet() + "@example.com";
	}

	/** A new ten-digit US number, unique in this run. */
	public static String newNumber() {
		// Counter 7 gives "5550100007". The number stays ten digits only while the counter is at
		// most 99999.
		return String.format("55501%05d", accounts.incrementAndGet());
	}

	/** Another account on the server, as made from its own device; returns its email. */
	public static String newAccount(String name) {
		String email = newEmail(name);
		server().addAccount(email, PASSWORD);
		return email;
	}

	/** Makes an account on the server and signs the app in to it as the email log-in does. */
	public static String signIn(String name) throws Exception {
		return signIn(name + accounts.incrementAndGet(), "@example.com");
	}

	/** The same for the address user + domain, e.g. a number and its carrier's gateway; returns the address. */
	public static String signIn(String user, String domain) throws Exception {
		// The account is added before the login call so the server knows it. The login's token and
		// expiry are stored through AuthHelper before the S3 keys are fetched with the same
		// client.
		String email = user + domain;
		server().addAccount(email, PASSWORD);
		ApiClient apiClient = new ApiClient();
		AuthResponse auth = apiClient.loginEmail(email, PASSWORD);
		AuthHelper.setRavidToken(auth.ravid_token);
		AuthHelper.setRavidTokenExpiresAt(auth.expires_at);
		AuthHelper.setUserEmail(email);
		S3Info s3Info = apiClient.getS3Info();
		S3InfoHelper.setAccessKey(s3Info.access_key);
		S3InfoHelper.setSecretKey(s3Info.secret_key);
		S3InfoHelper.setBucketName(s3Info.bucket_name);
		return email;
	}

	/** A phone of this country with (or without) a device id. */
	public static void phone(String country, String deviceId) {
		// Turns on the telephony feature, then sets the SIM country and device id that
		// TelephonyManager reports. A null deviceId gives a phone without one.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso(country);
		shadowOf(tm).setDeviceId(deviceId);
	}

	/** An ApiClient that gives up after one quick attempt, so a failing test stays fast. */
	public static ApiClient oneTry() throws ReflectiveOperationException {
		// Writes the private field aggressiveRetryTimes by reflection. A one-element array of 1
		// allows a single attempt.
		ApiClient api = new ApiClient();
		set(ApiClient.class, api, "aggressiveRetryTimes", new int[] {1});
		return api;
	}

	/** New-message alerts within 30 s of the last one are dropped; an earlier test may have shown one. */
	public static void allowNewMessageAlert() throws ReflectiveOperationException {
		set(NotificationHelper.class, null, "time_of_last_new_message_alert", 0L);
	}

	/**
	 * getDeclaredField finds only fields declared on owner itself, not inherited ones. Pass a null
	 * target for a static field. The value must fit the field's type, such as 0L for a long.
	 */
	static void set(Class<?> owner, Object target, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked right after each idle, so one already true returns without
		// sleeping. The 20 ms sleeps let background threads move on between checks, and after 10 s
		// an AssertionError ends the test.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			Thread.sleep(20);
		}
	}

	/** Takes started services (or activities) off their queue up to the one of this class and returns its intent. */
	public static Intent started(Class<?> target) {
		// The class decides which queue is read: services for Service subclasses, activities for
		// anything else.
		boolean service = Service.class.isAssignableFrom(target);
		// Each getNext call removes the intent, so intents ahead of the target are dropped for
		// good. For example, with A, B, A queued, asking for B discards the first A, returns B and
		// leaves the last A. Intents with no component are skipped.
		for (Intent next; (next = service ? shadowOf(app()).getNextStartedService() : shadowOf(app()).getNextStartedActivity()) != null;) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
				return next;
			}
		}
		throw new AssertionError(target.getSimpleName() + " was not started");
	}

	/** The same once background work has started something. */
	public static Intent awaitStarted(Class<?> target) throws InterruptedException {
		boolean service = Service.class.isAssignableFrom(target);
		// peek does not remove anything and waits for any started intent, not the target's.
		// started() then throws if the target is not among those queued.
		await(() -> (service ? shadowOf(app()).peekNextStartedService() : shadowOf(app()).peekNextStartedActivity()) != null);
		return started(target);
	}

	/** Runs a started intent on its service, as the service's worker thread does. */
	public static void handle(Intent intent) throws Exception {
		// The service class comes from the intent's component name.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// onHandleIntent is looked up on the base class, IntentService or PriorityIntentService.
		// invoke dispatches to the subclass override.
		Method onHandleIntent = (IntentService.class.isAssignableFrom(type) ? IntentService.class : PriorityIntentService.class)
				.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// buildService(...).create() runs onCreate but not onStartCommand, and the intent is
		// handled on the test thread before this returns. Exceptions come back wrapped in
		// InvocationTargetException.
		onHandleIntent.invoke(Robolectric.buildService(type, intent).create().get(), intent);
	}

	public static InboxActivity_ inbox() {
		// setup() runs create, start and resume. Idling then runs what those steps posted.
		InboxActivity_ inbox = Robolectric.buildActivity(InboxActivity_.class).setup().get();
		ShadowLooper.idleMainLooper();
		return inbox;
	}

	public static String text(Activity activity, int id) {
		// Throws if the id is missing or is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Whether the screen shows the text; a message queued behind others shows once they have had their time. */
	public static boolean shows(Activity activity, String text) {
		// Idling for one second moves the looper clock forward, so messages posted with a delay
		// also run before the check.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return shows(activity.getWindow().getDecorView(), text);
	}

	/**
	 * Matches by prefix, so "Sent" matches a view reading "Sent to Ann". Unlike the check in
	 * AppStartTest, hidden views are searched too, and the first match ends the walk.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	public static byte[] video(int size) {
		byte[] bytes = new byte[size];
		// Seeded with the size, so the same size always gives the same bytes in every run.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	/** A video file the preview can read: its duration, size and a frame for the thumbnail. */
	public static File videoFile(byte[] video) throws Exception {
		// nanoTime keeps each name new. The metadata below is keyed by this exact path string, so
		// the retriever returns it only for a file opened by the same path.
		File file = new File(app().getExternalFilesDir(null), "clip" + System.nanoTime() + ".mp4").getCanonicalFile();
		Files.write(file.toPath(), video);
		String path = file.getPath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		// The frame time is in microseconds: 2,500,000 is the middle of the 5000 ms duration.
		ShadowMediaMetadataRetriever.addFrame(path, 2500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		return file;
	}

	/** A file in the server's media bucket. */
	public static byte[] stored(String file) throws Exception {
		// Reads the object through the server's HTTP URL, under its media bucket.
		try (InputStream in = new URL(server().url() + "/" + StandInServer.BUCKET + "/" + file).openStream()) {
			return in.readAllBytes();
		}
	}

	/** What the inbox hands the preview for a picked video. */
	public static Intent previewIntent(File video) {
		// These extra keys and values are the ones the preview reads when a video comes from the
		// gallery.
		return new Intent(app(), PreviewMessageActivity_.class).putExtra("video_filename", video.getPath())
				.putExtra("orientation", "UNKNOWN").putExtra("source", VideoMessage.SOURCE_GALLERY).putExtra("camera", VideoMessage.CAMERA_GALLERY);
	}

	/** Opens the preview and waits for its background reads of the video's duration and size. */
	public static PreviewMessageActivity_ openPreview(Intent intent) throws Exception {
		// The fields are declared on PreviewMessageActivity, the superclass of the generated
		// class, so they are looked up there. The wait ends once both hold non-null values.
		PreviewMessageActivity_ preview = Robolectric.buildActivity(PreviewMessageActivity_.class, intent).setup().get();
		Field duration = PreviewMessageActivity.class.getDeclaredField("video_duration");
		Field size = PreviewMessageActivity.class.getDeclaredField("video_filesize");
		duration.setAccessible(true);
		size.setAccessible(true);
		await(() -> {
			try {
				return duration.get(preview) != null && size.get(preview) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		return preview;
	}

	/**
	 * The platform numbers downloads from 1, Robolectric from 0, the id a message holds before its
	 * download is queued: id 0 is taken first, so the app's requests count from 1.
	 */
	public static ShadowDownloadManager downloads() {
		// The placeholder is enqueued only when the manager has no requests yet, so id 0 is used
		// up once. Later calls add nothing, and callers subtract that one request when counting
		// the app's downloads.
		DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		if (shadowOf(manager).getRequestCount() == 0) {
			manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/none")));
		}
		return shadowOf(manager);
	}

	/** A message whose download DownloadManager reports in this state (0: a state it does not name). */
	public static VideoMessage downloadIn(int status) {
		VideoMessage message = new VideoMessage();
		// Enqueues a request so the message holds an id the manager knows, then forces that
		// request's status.
		message.downloadManagerId = ((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE))
				.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/video.mp4")));
		((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads().getRequest(message.downloadManagerId))).setStatus(status);
		return message;
	}

	/** What DownloadManager does for a request (writes the file, sets the status) and its broadcast. */
	public static void finishDownload(long id, int status) throws Exception {
		// Status must be one of DownloadManager's STATUS_ constants. On success, the file is
		// written at the request's destination first, with 64×48 metadata, a 2000 ms duration and
		// a frame at 1 s so a thumbnail can be made.
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads().getRequest(id));
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			File file = new File(request.getDestination().getPath());
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), VIDEO);
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
			ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		}
		// The status is set before the broadcast so the receiver reads the final state. The
		// receiver is called directly with the download id extra.
		request.setStatus(status);
		new DownloadCompleteReceiver_().onReceive(app(), new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	/** The polling alarm's sync: the received-messages service, then each download it queued. */
	public static void pollAndQueueDownloads() throws Exception {
		// Reserves id 0 before the sync queues anything, so the app's requests start at 1.
		downloads();
		new PollingAlarmBroadcastReceiver().onReceive(app(), new Intent());
		// The alarm receiver starts the received-messages service, and it runs here synchronously.
		handle(started(GetReceivedMessagesIntentService.class));
		// Every service still queued is expected to be a DownloadFileIntentService. started()
		// throws if only others remain.
		while (shadowOf(app()).peekNextStartedService() != null) {
			handle(started(DownloadFileIntentService.class));
		}
	}

	/** A message to me sent this many seconds ago, pulled in by the sync and, if asked, downloaded. */
	public static String receive(String me, String from, String text, long age, boolean download) throws Exception {
		String guid = server().addMessage(from, VIDEO, text, me);
		((ObjectNode) server().message(guid).upload).put("sent_at", System.currentTimeMillis() / 1000 - age);
		pollAndQueueDownloads();
		if (download) {
			finishDownload(MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid).downloadManagerId, DownloadManager.STATUS_SUCCESSFUL);
			// After the success broadcast, the message's downloadState must reach 1 within the
			// wait.
			await(() -> MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid).downloadState == 1);
		}
		return guid;
	}

	/** A page of the inbox's pager, shown. */
	public static ListFragment page(InboxActivity_ inbox, int page) {
		((ViewPager) inbox.findViewById(R.id.inbox_view_pager)).setCurrentItem(page);
		ShadowLooper.idleMainLooper();
		return (ListFragment) inbox.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.inbox_view_pager + ":" + page);
	}

	/** The list of a pager page once its loader has delivered this many rows. */
	public static ListAdapter list(InboxActivity_ inbox, int page, int rows) throws Exception {
		ListFragment fragment = page(inbox, page);
		await(() -> {
			// Each poll moves the clock 6 s, past the 5 s reload gap. The wait ends only when the
			// row count equals rows exactly.
			ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // the loaders reload at most every 5 s
			return fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == rows;
		});
		return fragment.getListAdapter();
	}

	/** A row as the list shows it, bound by the page's adapter. */
	public static View row(InboxActivity_ inbox, int page, int position) {
		ListFragment fragment = page(inbox, page);
		// A null convertView makes a fresh row. Idling lets binding the adapter posted finish.
		View row = fragment.getListAdapter().getView(position, null, fragment.getListView());
		ShadowLooper.idleMainLooper();
		return row;
	}
}

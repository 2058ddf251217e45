/*
 * Runs before each test's app code. It points the app's server settings at one shared test server,
 * clears cached singletons and helpers so the test starts on an empty database, and makes
 * background work synchronous before the app's own startup runs.
 */
package com.syvinia.videomessenger;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syvinia.videomessenger.DB.ContactDatabaseManager;
import com.syvinia.videomessenger.DB.DraftMessageDatabaseManager;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.MessageRecipientDatabaseManager;
import com.syvinia.videomessenger.DB.MultipartDatabaseManager;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.androidannotations.api.BackgroundExecutor;

import stubs.server.StandInServer;

/**
 * Robolectric takes this Test-prefixed class in place of RavidApplication: it starts the server
 * stand-in once per sandbox and points the app's settings at it before the app's classes load.
 */
public class TestRavidApplication extends RavidApplication {

	/**
	 * Static, so one server is started per sandbox and reused by every test in it.
	 */
	public static StandInServer server;

	@Override
	public void onCreate() {
		if (server == null) {
			try {
				server = new StandInServer();
				server.start();
			} catch (Exception e) {
				// If the server cannot start, application creation fails and the test fails with
				// it.
				throw new RuntimeException(e);
			}
		}
		// Set before every test: another sandbox's server may have set them since, and the app's
		// classes read them when first used in this sandbox, which may be a later test.
		String url = server.url();
		System.setProperty("videomessenger.api.server", url);
		System.setProperty("videomessenger.upload.host", url);
		System.setProperty("videomessenger.reachability.host", "127.0.0.1");
		// The port is the text after the url's last colon, so a url ending in ":8080" gives
		// "8080".
		System.setProperty("videomessenger.reachability.port", url.substring(url.lastIndexOf(':') + 1));
		// Each test gets a fresh database, so the managers' first-init-wins singletons start over.
		// Screens of earlier tests are never destroyed: a new event bus and crouton queue keep them out.
		reset(EventBus.class, "defaultInstance");
		Crouton.cancelAllCroutons();
		for (Class<?> manager : new Class<?>[] {MessageDatabaseManager.class, ContactDatabaseManager.class,
				MessageRecipientDatabaseManager.class, MultipartDatabaseManager.class, DraftMessageDatabaseManager.class}) {
			reset(manager, "instance");
		}
		// The inbox lists take ORMLite's shared helper, which would still hold the last test's database.
		OpenHelperManager.setHelper(null);
		// @Background work runs where it is started, so each step of a test has finished when it returns.
		BackgroundExecutor.setExecutor(Runnable::run);
		// Called last, so the app's own startup already sees the reset state.
		super.onCreate();
	}

	private static void reset(Class<?> owner, String staticField) {
		try {
			// A null target object sets the static field, leaving it null until its owner builds
			// it again.
			AppTestSupport.set(owner, null, staticField, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}

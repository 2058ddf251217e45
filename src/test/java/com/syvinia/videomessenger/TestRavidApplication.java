package com.syvinia.videomessenger;

import com.syvinia.videomessenger.DB.ContactDatabaseManager;
import com.syvinia.videomessenger.DB.DraftMessageDatabaseManager;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.MessageRecipientDatabaseManager;
import com.syvinia.videomessenger.DB.MultipartDatabaseManager;

import java.lang.reflect.Field;

import stubs.server.StandInServer;

/**
 * Robolectric takes this Test-prefixed class in place of RavidApplication: it starts the server
 * stand-in once per sandbox and points the app's settings at it before the app's classes load.
 */
public class TestRavidApplication extends RavidApplication {

	public static StandInServer server;

	@Override
	public void onCreate() {
		if (server == null) {
			try {
				server = new StandInServer();
				String url = server.start();
				System.setProperty("videomessenger.api.server", url);
				System.setProperty("videomessenger.upload.host", url);
				System.setProperty("videomessenger.reachability.host", "127.0.0.1");
				System.setProperty("videomessenger.reachability.port", url.substring(url.lastIndexOf(':') + 1));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Each test gets a fresh database, so the managers' first-init-wins singletons start over.
		for (Class<?> manager : new Class<?>[] {MessageDatabaseManager.class, ContactDatabaseManager.class,
				MessageRecipientDatabaseManager.class, MultipartDatabaseManager.class, DraftMessageDatabaseManager.class}) {
			try {
				Field instance = manager.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		super.onCreate();
	}
}

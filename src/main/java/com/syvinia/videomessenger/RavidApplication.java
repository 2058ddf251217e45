/*
 * Keeps the application context in a static field and initialises the five database managers with
 * it in onCreate, which Android runs before any activity, service or receiver of the app starts.
 */
package com.syvinia.videomessenger;

import android.app.Application;
import android.content.Context;

import com.syvinia.videomessenger.DB.ContactDatabaseManager;
import com.syvinia.videomessenger.DB.DraftMessageDatabaseManager;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.MessageRecipientDatabaseManager;
import com.syvinia.videomessenger.DB.MultipartDatabaseManager;

public class RavidApplication extends Application {

	/**
	 * The application context, not an activity, so the static reference ties up no screen;
	 * getContext returns null until onCreate has run.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		MessageDatabaseManager.init(context);
		ContactDatabaseManager.init(context);
		MessageRecipientDatabaseManager.init(context);
		MultipartDatabaseManager.init(context);
		DraftMessageDatabaseManager.init(context);
	}

	public static Context getContext() {
		return context;
	}
}

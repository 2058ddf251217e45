/*
 * Shows the preferences screen from XML and retitles one entry with the current product ID and its
 * expiry, formatted in US English. EasyTracker is tied to onStart and onStop, and a Localytics
 * session to onResume and onPause. An in-app billing helper is disposed on destroy when one is
 * set. A listener consumes an owned day pass, or else a month pass, once an inventory query
 * finishes.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.preference.Preference;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.localytics.android.LocalyticsSession;
import com.syvinia.videomessenger.IabUtil.IabHelper;
import com.syvinia.videomessenger.IabUtil.IabResult;
import com.syvinia.videomessenger.IabUtil.Inventory;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.UpsellHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.holoeverywhere.widget.Button;

@EActivity
public class SettingsActivity extends SherlockPreferenceActivity
{

	LinearLayout debugButtons;
	Button forceDemoteUser;
	Button consumeProductsButton;
	IabHelper iabHelper;

	private LocalyticsSession localyticsSession;


	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Settings");

		// Must run before findPreference, which only finds entries that have already been loaded.
		addPreferencesFromResource(R.xml.preferences);
		
		Preference debugMenu = findPreference("pref_key_product_info");
		// Multiplies seconds by 1000 to get the milliseconds Date expects; the long literal keeps
		// the product from overflowing int, e.g. 2,000,000,000 s becomes 2,000,000,000,000 ms.
		Date expirationDate = new Date(UpsellHelper.getExpirationDate() * 1000L);
		// A fixed Locale.US keeps the text format the same whatever the device language is.
		String expDate = DateFormat.getDateInstance(DateFormat.FULL, Locale.US).format(expirationDate);
		String expTime = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US).format(expirationDate);
		debugMenu.setTitle(UpsellHelper.getCurrentProductID() + "\n - exp: " + expDate + " " + expTime);

		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open();
		localyticsSession.upload();
	}


	@Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }


	@Override
	protected void onResume()
	{
		super.onResume();

		localyticsSession.open();
	}


	@Override
	public void onPause()
	{
		localyticsSession.close();
		localyticsSession.upload();

		super.onPause();
	}


	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		RavidLog.d("SettingsActivity - IAB Destroying helper.");
		// Skipped when no helper was set. An IllegalArgumentException from dispose is printed
		// rather than thrown, and the field is cleared either way so it is not reused.
		if (iabHelper != null)
		{
			try
			{
				iabHelper.dispose();
			}
			catch (IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}
		}
		iabHelper = null;
	}
	

	@OptionsItem(android.R.id.home)
	void homeMenuItem()
	{
		finish();
	}


	/**
	 * The day pass is checked first, so a user owning both passes has only the day pass consumed
	 * per query. consumeAsync gets a null listener, so nothing is told when consumption finishes.
	 * A failed query only logs and consumes nothing.
	 */
	IabHelper.QueryInventoryFinishedListener consumeOnGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			if (result.isFailure())
			{
				RavidLog.e("  **** IAB Error: Failed to query inventory: " + result);

			}
			else
			{
				RavidLog.d("SettingsActivity - IAB Query inventory was successful.");

				if (inventory.hasPurchase(UpsellHelper.dayPassID()))
				{
					RavidLog.d("SettingsActivity - IAB User has the DAYPASS_ID already, so i'll consume it");
					iabHelper.consumeAsync(inventory.getPurchase(UpsellHelper.dayPassID()), null);
				}
				else
				{
					if (inventory.hasPurchase(UpsellHelper.monthPassID()))
					{
						RavidLog.d("SettingsActivity - IAB User has the MONTHPASS_ID  already, so i'll consume it");
						iabHelper.consumeAsync(inventory.getPurchase(UpsellHelper.monthPassID()), null);
					}
					else
					{
						RavidLog.d("SettingsActivity - IAB Nothing was consumed");
					}
				}
			}
		}
	};

}

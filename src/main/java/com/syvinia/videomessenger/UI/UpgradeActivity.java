/*
 * Single-screen activity whose one button opens this app's store listing.
 */
package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.syvinia.videomessenger.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * Shown when the server answers 426: this version is no longer served, and the button leads to the
 * store page of the current one.
 */
@EActivity(R.layout.upgrade)
public class UpgradeActivity extends Activity {

	@Click(R.id.upgrade_button)
	void upgradeButtonClicked() {
		// ACTION_VIEW with a market: URI lets whichever installed app handles that scheme open the
		// listing; the package id is part of the fixed string.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syvinia.videomessenger")));
	}
}

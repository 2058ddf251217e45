/*
 * Screen shown after a subscription purchase: it records the screen and a purchase event in a
 * Localytics session, reports start and stop to Google Analytics, reveals the was-drafted text
 * when the launching intent says so, and offers a button back to the inbox.
 */
package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.localytics.android.LocalyticsSession;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.RavidLog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.post_upsell)
public class PostUpsellActivity extends Activity {

	@ViewById(R.id.was_drafted_text)
	TextView wasDraftedText;

	/**
	 * Created and opened in onCreate, reopened in onResume, and closed then uploaded in onPause.
	 */
	private LocalyticsSession localyticsSession;

	/**
	 * Set from the launching intent's "message_was_drafted" extra; restored instance state, where
	 * it holds the key, takes precedence.
	 */
	boolean messageWasDrafted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		messageWasDrafted = getIntent().getBooleanExtra("message_was_drafted", false);
		if(savedInstanceState != null) {
			messageWasDrafted = savedInstanceState.getBoolean("message_was_drafted", messageWasDrafted);
		}

        this.localyticsSession = new LocalyticsSession(this.getApplicationContext());

		localyticsSession.open();
		localyticsSession.tagScreen("post upsell");
		localyticsSession.upload();
		// Tagged each time onCreate runs, so recreating the activity tags the event again.
		localyticsSession.tagEvent("purchased subscription");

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
        // Closed and uploaded whenever the activity leaves the foreground; onResume opens the
        // session again.
        localyticsSession.close();
        localyticsSession.upload();
        super.onPause();
    }

    @Override
	public void onStop() {

		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

	}

	@Click(R.id.postUpsellMessageButton)
	public void backToInbox() {

		Intent intent = new Intent(this, InboxActivity_.class);
		// CLEAR_TOP removes any activities above an existing inbox in the task; finish then
		// removes this screen itself.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

	}

	@AfterViews
	public void showContextualDrafedInfo() {

            RavidLog.d("messageWasDrafted => " + Boolean.toString(messageWasDrafted));

            // Runs after onCreate has set the flag; it only ever makes the text visible, and
            // otherwise the layout's own visibility applies.
            if(messageWasDrafted == true) {
                wasDraftedText.setVisibility(View.VISIBLE);
            }
	}
}

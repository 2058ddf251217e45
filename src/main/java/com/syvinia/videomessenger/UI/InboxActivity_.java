/*
 * Subclass of InboxActivity that binds its views and routes its methods to the right threads.
 * onCreate sets the inbox layout, and every setContentView overload then looks up the view fields,
 * attaches click listeners and runs the setup steps in a fixed order. Methods that touch the UI
 * are re-posted to a main-thread Handler, while checkHostReachability runs on BackgroundExecutor.
 * Each wrapper catches RuntimeException and logs it rather than letting it propagate.
 * IntentBuilder_ gives callers a chainable way to build the intent and start this screen.
 */
package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvinia.videomessenger.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.SdkVersionHelper;

public final class InboxActivity_
    extends InboxActivity
{

	/**
	 * Created when the activity is constructed, so its posts run on that thread, the main thread.
	 */
	private Handler handler_ = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		// This call fills the view fields through afterSetContentView_, only after super.onCreate
		// has returned, so the base onCreate cannot use them.
		setContentView(R.layout.inbox);
	}

	private void init_(Bundle savedInstanceState) {
	}

	private void afterSetContentView_() {
		inboxViewPagerBB = ((RelativeLayout) findViewById(R.id.inbox_view_pager_bb_include));
		inboxContentFrame = ((RelativeLayout) findViewById(R.id.inbox_content_frame));
		specialOfferBottombar = ((TextView) findViewById(R.id.special_offer_bottombar_text1));
		premiumUpgradeInboxBanner = ((LinearLayout) findViewById(R.id.premium_upgrade_inbox_banner_ll));
		viewPager = ((ViewPager) findViewById(R.id.inbox_view_pager));
		{
			View view = findViewById(R.id.premium_upgrade_inbox_banner_ll);
			// A listener is attached only when the view exists in the current layout.
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {


					public void onClick(View view) {
						offerBannerClicked();
					}

				}
				);
			}
		}
		{
			View view = findViewById(R.id.bottom_bar_choose_camera);
			if (view!= null) {
				view.setOnClickListener(new View.OnClickListener() {


					public void onClick(View view) {
						bottomBarChooseCamera();
					}

				}
				);
			}
		}
		{
			View view = findViewById(R.id.bottom_bar_choose_gallery);
			if (view!= null) {
				view.setOnClickListener(new View.OnClickListener() {


					public void onClick(View view) {
						bottomBarChooseGallery();
					}

				}
				);
			}
		}
		// Runs after every field is bound; checkHostReachability goes to a background thread
		// through its override below.
		layoutPremiumBanner();
		configureSlidingMenu();
		wireUpViewPager();
		checkHostReachability();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		afterSetContentView_();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		afterSetContentView_();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		afterSetContentView_();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On SDK versions below 5, a first back press (repeat count 0) is routed to onBackPressed
		// by hand, and the key is still passed to super afterwards.
		if (((SdkVersionHelper.getSdkInt()< 5)&&(keyCode == KeyEvent.KEYCODE_BACK))&&(event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.inbox_fragment_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass handles the item first. Only unhandled items go to syncClicked or
		// homeSelected, whose return value becomes the result.
		boolean result_ = super.onOptionsItemSelected(item);
		if (result_) {
			return true;
		}
		switch (item.getItemId()) {
			case R.id.actionbar_sync:
				result_ = syncClicked();
				break;
			case android.R.id.home:
				result_ = homeSelected();
				break;
			default:
				result_ = false;
				break;
		}
		return result_;
	}

	@Override
	public void switchContent(final Fragment fragment, final String title) {
		// Posting defers the call to the main thread even when it is called from a worker, so it
		// runs after this method has returned.
		handler_.post(new Runnable() {


			public void run() {
				try {
					InboxActivity_.super.switchContent(fragment, title);
				} catch (RuntimeException e) {
					Log.e("InboxActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}

		}
		);
	}

	@Override
	public void pushToPostUpsell() {
		handler_.post(new Runnable() {


			public void run() {
				try {
					InboxActivity_.super.pushToPostUpsell();
				} catch (RuntimeException e) {
					Log.e("InboxActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}

		}
		);
	}

	@Override
	public void showManageDraftTab(final boolean showTab) {
		handler_.post(new Runnable() {


			public void run() {
				try {
					InboxActivity_.super.showManageDraftTab(showTab);
				} catch (RuntimeException e) {
					Log.e("InboxActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}

		}
		);
	}

	@Override
	public void showHostUnreachableWarning() {
		// Same pattern as the other wrappers, but the warning is delayed by 2000 ms.
		handler_.postDelayed(new Runnable() {


			public void run() {
				try {
					InboxActivity_.super.showHostUnreachableWarning();
				} catch (RuntimeException e) {
					Log.e("InboxActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}

		}
		, 2000);
	}

	@Override
	public void showSyncingCrouton() {
		handler_.post(new Runnable() {


			public void run() {
				try {
					InboxActivity_.super.showSyncingCrouton();
				} catch (RuntimeException e) {
					Log.e("InboxActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}

		}
		);
	}

	@Override
	public void showPleaseVerifyCrouton() {
		handler_.post(new Runnable() {


			public void run() {
				try {
					InboxActivity_.super.showPleaseVerifyCrouton();
				} catch (RuntimeException e) {
					Log.e("InboxActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}

		}
		);
	}

	@Override
	public void showMessageSentCrouton() {
		handler_.post(new Runnable() {


			public void run() {
				try {
					InboxActivity_.super.showMessageSentCrouton();
				} catch (RuntimeException e) {
					Log.e("InboxActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}

		}
		);
	}

	@Override
	public void checkHostReachability() {
		// Runs the reachability check off the main thread.
		BackgroundExecutor.execute(new Runnable() {


			public void run() {
				try {
					InboxActivity_.super.checkHostReachability();
				} catch (RuntimeException e) {
					Log.e("InboxActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}

		}
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is forwarded to onResult; other codes are ignored here.
		switch (requestCode) {
			case 1:
				onResult(resultCode, data);
				break;
			default:
				break;
		}
	}

	/**
	 * Holds one intent aimed at InboxActivity_; flags overwrites the existing flags and returns
	 * the builder for chaining.
	 */
	public static class IntentBuilder_ {

		private Context context_;
		private final Intent intent_;

		public IntentBuilder_(Context context) {
			context_ = context;
			intent_ = new Intent(context, InboxActivity_.class);
		}

		public Intent get() {
			return intent_;
		}

		public IntentBuilder_ flags(int flags) {
			intent_.setFlags(flags);
			return this;
		}

		public void start() {
			context_.startActivity(intent_);
		}

		/**
		 * A context that is not an Activity cannot receive a result, so the intent is started
		 * normally and the request code is dropped.
		 */
		public void startForResult(int requestCode) {
			if (context_ instanceof Activity) {
				((Activity) context_).startActivityForResult(intent_, requestCode);
			} else {
				context_.startActivity(intent_);
			}
		}

	}

}

/*
 * Wraps PreviewMessageActivity so that its views, click handlers, HTML string resources and
 * options menu are wired up automatically, and selected methods run on the right thread. onCreate
 * reads three upsell descriptions, then calls super.onCreate, then sets the layout. Every
 * setContentView overload ends in afterSetContentView_, which binds views, attaches listeners and
 * then runs the base activity's view setup. UI-facing overrides re-post the base method to a
 * Handler, while rotateVideo, setVideoFileSize and setVideoDuration run on BackgroundExecutor; in
 * both paths a RuntimeException is logged and swallowed instead of propagating. IntentBuilder_
 * builds and fires the Intent that opens this activity.
 */
package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvinia.videomessenger.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.SdkVersionHelper;

public final class PreviewMessageActivity_
    extends PreviewMessageActivity
{

    /**
     * Created with the activity, so it is bound to the main thread's Looper; every post through it
     * runs on a later turn of that loop, never inline in the caller.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that the upsell fields are already filled when the base
        // class's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Goes through the override below, so views are bound only once this layout has been
        // inflated.
        setContentView(R.layout.preview_message);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        // Html.fromHtml turns markup in the resource into styled Spanned text, so tags show as
        // formatting rather than as literal characters.
        privateUpsellDescription = Html.fromHtml(resources_.getString(R.string.private_upsell_description));
        durationUpsellDescription = Html.fromHtml(resources_.getString(R.string.duration_upsell_description));
        phonenumUpsellDescription = Html.fromHtml(resources_.getString(R.string.phonenum_upsell_description));
    }

    /**
     * Called after every setContentView overload. If the layout lacks an id, findViewById returns
     * null and that field stays null, while the listener blocks below skip missing views through
     * their null checks.
     */
    private void afterSetContentView_() {
        sendToEmailOrPhoneChoice = ((LinearLayout) findViewById(R.id.send_to_email_or_phone_choice));
        autocompleteRecipientViewStub = ((ViewStub) findViewById(R.id.autocomplete_recipients_viewstub));
        videoImageThumbWrapper = ((LinearLayout) findViewById(R.id.video_image_thumb_wrapper));
        privateMessageCheckbox = ((CheckBox) findViewById(R.id.private_message_checkbox));
        videoImageThumb = ((ImageView) findViewById(R.id.video_image_thumb));
        captionEditText = ((EditText) findViewById(R.id.caption_text));
        {
            View view = findViewById(R.id.private_message_info);
            if (view!= null) {
                // Clicks go through this instance, so a handler that is overridden further down,
                // such as rotateVideo or sendToEmailChosen, is posted or backgrounded rather than
                // run inside onClick.
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PreviewMessageActivity_.this.privateMessageInfoClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.rotate_image_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PreviewMessageActivity_.this.rotateVideo();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.send_to_email_chosen);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PreviewMessageActivity_.this.sendToEmailChosen();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.send_to_phone_chosen);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PreviewMessageActivity_.this.sendToPhoneChosen();
                    }

                }
                );
            }
        }
        {
            // The checkbox is both bound to a field (above) and given a click listener. A
            // CompoundButton toggles its checked state before calling the listener, so
            // privateMessageCheckboxClicked sees the new state.
            View view = findViewById(R.id.private_message_checkbox);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PreviewMessageActivity_.this.privateMessageCheckboxClicked();
                    }

                }
                );
            }
        }
        // Order matters: all fields and listeners are assigned before these base-class setup calls
        // run, so they can use the bound views.
        setVideoThumbnailAfterViews();
        setActionBar();
        contextuallyShowPhoneOrEmailChoice();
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
        // On SDK levels below 5, only the first Back event (repeat count 0) is turned into
        // onBackPressed, so auto-repeats are ignored. Control then falls through to the next case,
        // so Back, like every other key, still reaches super.onKeyDown. On newer levels nothing
        // extra happens here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (SdkVersionHelper.getSdkInt()< 5) {
                    if (event.getRepeatCount() == 0) {
                        this.onBackPressed();
                    }
                }
            case 82:
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Entry point for opening this screen, e.g. intent(ctx).flags(f).start().
     */
    public static PreviewMessageActivity_ .IntentBuilder_ intent(Context context) {
        return new PreviewMessageActivity_ .IntentBuilder_(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are inflated before super is called, so the base class's onCreateOptionsMenu
        // already sees them. The base class's return value decides whether the menu is shown.
        getSupportMenuInflater().inflate(R.menu.preview_message_fragment_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance at the item. Only if it returns false are home and
        // send mapped to homeSelected and sendSelected, whose result is returned as the handled
        // flag. Any other item returns false.
        boolean result_ = super.onOptionsItemSelected(item);
        if (result_) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                return homeSelected();
            case R.id.send:
                return sendSelected();
        }
        return false;
    }

    @Override
    public void setupRecipientsEditText(final int queryType) {
        // queryType is captured as final for the Runnable. The base method runs later on the
        // handler's thread, after this call has returned.
        handler_ .post(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.setupRecipientsEditText(queryType);
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void sendToEmailChosen() {
        // Even when called from the click listener on the main thread, the base method is deferred
        // to a later message, so the listener returns first.
        handler_ .post(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.sendToEmailChosen();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void pushToEarnRewardsActivity() {
        handler_ .post(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.pushToEarnRewardsActivity();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void closeRotateProgressDialog() {
        handler_ .post(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.closeRotateProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void sendToPhoneChosen() {
        handler_ .post(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.sendToPhoneChosen();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void enableOptionsMenuSendButton() {
        // Runs 1000 ms later. If disableOptionsMenuSendButton is called within that second, its
        // immediate post runs first and this delayed enable then overrides it.
        handler_ .postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.enableOptionsMenuSendButton();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        , 1000);
    }

    @Override
    public void pushToUpsellActivity() {
        handler_ .post(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.pushToUpsellActivity();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void setVideoThumbnail() {
        handler_ .post(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.setVideoThumbnail();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void disableOptionsMenuSendButton() {
        handler_ .post(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.disableOptionsMenuSendButton();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showRotateProgressDialog() {
        handler_ .post(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.showRotateProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void rotateVideo() {
        // Runs on BackgroundExecutor's thread, off the main thread. Calls from it to the UI
        // methods overridden above, such as closeRotateProgressDialog, are posted back to
        // handler_.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.rotateVideo();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void setVideoFileSize() {
        // Also runs off the main thread, with exceptions logged and dropped, so the caller never
        // sees a failure.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.setVideoFileSize();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void setVideoDuration() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PreviewMessageActivity_.super.setVideoDuration();
                } catch (RuntimeException e) {
                    Log.e("PreviewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Holds the target context and one Intent. Every call to get, flags and start works on that
     * same Intent instance.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, PreviewMessageActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * Intent.setFlags replaces the flags rather than OR-ing them, so flags(a).flags(b) keeps
         * only b; pass a | b to combine them.
         */
        public PreviewMessageActivity_ .IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            // If context_ is not an Activity, Android requires FLAG_ACTIVITY_NEW_TASK on the
            // intent, or startActivity throws.
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // When the context is not an Activity, it falls back to a plain start, so requestCode
            // is dropped and no result comes back.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}

/*
 * Subclass of UserChipView that fills in the view fields and moves the chip's four contact methods
 * onto the right threads. setContactText and setContactImage hand the parent's contact lookup to
 * BackgroundExecutor. When the parent then calls renderContactText or renderContactImage, the
 * overrides here post the view update through handler_. Every runnable catches RuntimeException
 * and only logs it, so a failed lookup or render never reaches the caller and the chip keeps its
 * old content.
 */
package com.syvinia.videomessenger.UI.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvinia.videomessenger.DB.Contact;
import com.syvinia.videomessenger.R;

import org.androidannotations.api.BackgroundExecutor;

public final class UserChipView_
        extends UserChipView {
    /**
     * Set on the first onFinishInflate call so the view lookups run once, even when both build and
     * the framework call it.
     */
    private boolean mAlreadyInflated_ = false;

    /**
     * new Handler() binds to the Looper of the thread that constructs the view, so render posts
     * run on that thread.
     */
    private Handler handler_ = new Handler();
    private Context context_;

    public UserChipView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();

    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);

        }

    }

    // Views are bound only on the first call
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * The children exist by now because the parent constructor already inflated user_chip_view
     * into this layout.
     */
    private void afterSetContentView_() {
        contactImageView = ((ImageView) findViewById(R.id.contactImageView));
        contactTextView = ((TextView) findViewById(R.id.contactTextView));
    }

    public static UserChipView build(Context context, AttributeSet attrs) {
        UserChipView_ instance = new UserChipView_(context, attrs);
        // Called directly so the view fields are bound before build returns the instance.
        instance.onFinishInflate();
        return instance;
    }

    public void renderContactImage(final Bitmap contactImage) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // UserChipView_.super reaches the parent body; calling renderContactImage here
                    // would only post another runnable, over and over.
                    UserChipView_.super.renderContactImage(contactImage);
                } catch (RuntimeException e) {
                    Log.e("UserChipView_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public void renderContactText(final String text) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    UserChipView_.super.renderContactText(text);
                } catch (RuntimeException e) {
                    Log.e("UserChipView_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public void setContactImage(final Contact contact) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    // Runs the parent's lookup off the calling thread; its call to
                    // renderContactImage lands in the override above and is posted back.
                    UserChipView_.super.setContactImage(contact);
                } catch (RuntimeException e) {
                    Log.e("UserChipView_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public void setContactText(final Contact contact) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    UserChipView_.super.setContactText(contact);
                } catch (RuntimeException e) {
                    Log.e("UserChipView_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}

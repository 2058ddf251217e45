/*
 * Subclass of UpsellActivity that loads a string resource, binds the upsell screen and assigns
 * threads to its steps. init_ reads upsellBulletsString before super.onCreate, so the superclass's
 * onCreate can already use it. Setting content, as onCreate does with R.layout.upsell, binds four
 * views and two click handlers and then runs renderCustomUpsellInfo and setupAfterViews.
 * monthsubButtonEnabled, pushToPostUpsell and dynamicProductInfo are posted to the main thread, so
 * any thread may call them. They return at once and only log a RuntimeException thrown later.
 */
package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.syvinia.videomessenger.IabUtil.Inventory;
import com.syvinia.videomessenger.R;

import org.androidannotations.api.SdkVersionHelper;

public final class UpsellActivity_
    extends UpsellActivity
{

    /**
     * Made with the activity on the main thread; everything posted through it runs there, in
     * posting order.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upsell);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        // Read once per creation, before any view exists.
        upsellBulletsString = resources_.getString(R.string.upsell_bullets);
    }

    private void afterSetContentView_() {
        // All four fields are assigned before renderCustomUpsellInfo and setupAfterViews run. A
        // missing id leaves its field null.
        betterFasterStronger = ((TextView) findViewById(R.id.upsell_better_faster_stronger));
        upsellLead = ((TextView) findViewById(R.id.upsell_lead));
        // This is the same view that gets the monthsubButtonClicked listener below, so enabling or
        // disabling it gates that handler.
        monthsubButton = ((Button) findViewById(R.id.upsell_monthsub_button));
        upsellBullets = ((WebView) findViewById(R.id.upsell_bullets));
        {
            View view = findViewById(R.id.daypass_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UpsellActivity_.this.daypassButtonClicked();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.upsell_monthsub_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UpsellActivity_.this.monthsubButtonClicked();
                    }
                });
            }
        }
        renderCustomUpsellInfo();
        // Runs after renderCustomUpsellInfo on every binding, so its setup is redone if content is
        // set again.
        setupAfterViews();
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
        // Only platforms below SDK 5 need this, because they do not route the back key to
        // onBackPressed themselves. A first, non-repeated press is sent there. The event still
        // goes on to super.onKeyDown afterwards.
        if (((SdkVersionHelper.getSdkInt()< 5)&&(keyCode == KeyEvent.KEYCODE_BACK))&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * isEnabled is final so the Runnable can carry it; the value passed at call time is the one
     * applied later.
     */
    @Override
    public void monthsubButtonEnabled(final boolean isEnabled) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    UpsellActivity_.super.monthsubButtonEnabled(isEnabled);
                } catch (RuntimeException e) {
                    Log.e("UpsellActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void pushToPostUpsell() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    UpsellActivity_.super.pushToPostUpsell();
                } catch (RuntimeException e) {
                    Log.e("UpsellActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * The same Inventory object reaches the superclass later on the main thread, so changes made
     * to it before the post runs are seen there.
     */
    @Override
    public void dynamicProductInfo(final Inventory inventory) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    UpsellActivity_.super.dynamicProductInfo(inventory);
                } catch (RuntimeException e) {
                    Log.e("UpsellActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, UpsellActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces earlier flags instead of combining them.
         */
        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // A result can come back only to an Activity; otherwise this is a plain start.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}

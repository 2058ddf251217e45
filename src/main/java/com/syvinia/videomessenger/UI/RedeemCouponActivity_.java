/*
 * Subclass of RedeemCouponActivity that binds the coupon screen and assigns a thread to each of
 * its steps. Content set through any setContentView overload, including
 * R.layout.redeem_coupon_activity in onCreate, binds redeemCouponCodeEdittext and sends
 * apply-button clicks to redeemButtonClicked. redeemCodeSuccess is handed to BackgroundExecutor.
 * The alerts, the inbox navigation and both progress steps are posted to the main thread, so the
 * background step can request any of them. Each override returns before its body runs, and a
 * RuntimeException thrown later is only logged.
 */
package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvinia.videomessenger.R;

import org.androidannotations.api.BackgroundExecutor;

public final class RedeemCouponActivity_
    extends RedeemCouponActivity
{

    /**
     * Built with the activity on the main thread, so its posts run there, in the order they were
     * made.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.redeem_coupon_activity);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // Null if the layout lacks the id. A view of another type here fails with
        // ClassCastException.
        redeemCouponCodeEdittext = ((EditText) findViewById(R.id.redeem_coupon_code_edittext));
        {
            View view = findViewById(R.id.redeem_apply_button);
            // Without the button no listener is set, and redeemButtonClicked is never reached from
            // this screen.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RedeemCouponActivity_.this.redeemButtonClicked();
                    }
                });
            }
        }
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public void redeemCodeSuccess() {
        // The caller returns at once and the superclass body runs on a background thread. Views
        // may be touched only from the main thread, which the posted methods below provide.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RedeemCouponActivity_.super.redeemCodeSuccess();
                } catch (RuntimeException e) {
                    Log.e("RedeemCouponActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showSuccessAlert() {
        // Posting makes this callable from the background step; the alert itself is shown on the
        // main thread.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RedeemCouponActivity_.super.showSuccessAlert();
                } catch (RuntimeException e) {
                    Log.e("RedeemCouponActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void pushToInboxActivity() {
        // Posts from one thread keep their order. For example, calling hideIndeterminateProgress
        // and then pushToInboxActivity from the background step hides the dialog before
        // navigating.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RedeemCouponActivity_.super.pushToInboxActivity();
                } catch (RuntimeException e) {
                    Log.e("RedeemCouponActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showErrorAlert() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RedeemCouponActivity_.super.showErrorAlert();
                } catch (RuntimeException e) {
                    Log.e("RedeemCouponActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Package-private, matching the superclass method, since an override cannot narrow access.
     * Posting lets a background step show progress.
     */
    @Override
    void showIndeterminateProgress() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RedeemCouponActivity_.super.showIndeterminateProgress();
                } catch (RuntimeException e) {
                    Log.e("RedeemCouponActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    void hideIndeterminateProgress() {
        // If this is called before the show post has run, both run in the order they were posted,
        // so the show runs first and the hide undoes it.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RedeemCouponActivity_.super.hideIndeterminateProgress();
                } catch (RuntimeException e) {
                    Log.e("RedeemCouponActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, RedeemCouponActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * Replaces all flags set earlier.
         */
        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Only an Activity gets a result back; any other Context just starts the screen.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}

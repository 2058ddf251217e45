/*
 * Subclass of EarnRewardsActivity that binds the earn_rewards layout and moves several parent
 * methods onto the right thread. onCreate sets the layout, and every setContentView variant then
 * runs afterSetContentView_. That method looks up the text views and buttons, wires four buttons
 * to showOffers, redeemDaypass, redeemMonthpass and goToUpsell, and calls showTJSDKInfo and
 * colorButtons. UI methods are posted to handler_ and redeemTokens runs on BackgroundExecutor,
 * each in a runnable that logs and drops RuntimeExceptions. IntentBuilder_ builds the Intent that
 * opens this class.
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
import android.widget.TextView;

import com.syvinia.videomessenger.R;

import org.androidannotations.api.BackgroundExecutor;
import org.holoeverywhere.widget.Button;

public final class EarnRewardsActivity_
    extends EarnRewardsActivity
{

    /**
     * Created in a field initializer, so it uses the looper of the thread constructing the
     * activity, which Android makes the main thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate and has nothing to set up in this class.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Goes through the override below, so views are bound right after inflation and before
        // onCreate returns.
        setContentView(R.layout.earn_rewards);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // The casts expect org.holoeverywhere Button; a layout with another class under these ids
        // throws ClassCastException here.
        pointsTextView = ((TextView) findViewById(R.id.points_text_view));
        tapjoySDKVersionView = ((TextView) findViewById(R.id.tapjoy_sdk_version_view));
        redeemDaypassButton = ((Button) findViewById(R.id.redeem_daypass_button));
        redeemMonthpassButton = ((Button) findViewById(R.id.redeem_monthpass_button));
        showOffersButton = ((Button) findViewById(R.id.show_offers_button));
        {
            // Each listener is attached only if the id exists, so a missing button is skipped
            // without error.
            View view = findViewById(R.id.show_offers_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EarnRewardsActivity_.this.showOffers();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.redeem_daypass_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EarnRewardsActivity_.this.redeemDaypass();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.redeem_monthpass_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EarnRewardsActivity_.this.redeemMonthpass();
                    }
                });
            }
        }
        {
            // information_button has no field; it is only wired to goToUpsell.
            View view = findViewById(R.id.information_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EarnRewardsActivity_.this.goToUpsell();
                    }
                });
            }
        }
        // Both run after every field above is assigned.
        showTJSDKInfo();
        colorButtons();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView path rebinds, so calling it again re-finds the views and
        // re-attaches listeners on the new layout.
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

    /**
     * Callers open the screen with EarnRewardsActivity_.intent(context).start().
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public void updateResultsInUi() {
        // Posting runs the parent's update on handler_'s thread, so this may be called from a
        // worker; a RuntimeException there is logged and dropped rather than crashing.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    EarnRewardsActivity_.super.updateResultsInUi();
                } catch (RuntimeException e) {
                    Log.e("EarnRewardsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void redeemTokens() {
        // The caller returns at once; the parent's body runs on BackgroundExecutor's thread, with
        // the same logging of RuntimeExceptions.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EarnRewardsActivity_.super.redeemTokens();
                } catch (RuntimeException e) {
                    Log.e("EarnRewardsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showUnlockedDialog() {
        // Posted to handler_ like updateResultsInUi.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    EarnRewardsActivity_.super.showUnlockedDialog();
                } catch (RuntimeException e) {
                    Log.e("EarnRewardsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void pushToInboxActivity() {
        // Posted to handler_ like updateResultsInUi.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    EarnRewardsActivity_.super.pushToInboxActivity();
                } catch (RuntimeException e) {
                    Log.e("EarnRewardsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showErrorAlert() {
        // Posted to handler_ like updateResultsInUi.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    EarnRewardsActivity_.super.showErrorAlert();
                } catch (RuntimeException e) {
                    Log.e("EarnRewardsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    void showIndeterminateProgress() {
        // Package-private like the parent method; posted so worker code can show progress.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    EarnRewardsActivity_.super.showIndeterminateProgress();
                } catch (RuntimeException e) {
                    Log.e("EarnRewardsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    void hideIndeterminateProgress() {
        // Posted so worker code can hide progress.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    EarnRewardsActivity_.super.hideIndeterminateProgress();
                } catch (RuntimeException e) {
                    Log.e("EarnRewardsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class IntentBuilder_ {

        private Context context_;
        /**
         * One Intent per builder; get() returns that same object, so extras added to it are kept
         * for start().
         */
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, EarnRewardsActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            // setFlags replaces all flags rather than adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            // From a non-Activity context Android requires FLAG_ACTIVITY_NEW_TASK, which must then
            // be set through flags().
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // startActivityForResult exists only on Activity; from another Context the screen
            // opens without a result and requestCode is ignored.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}

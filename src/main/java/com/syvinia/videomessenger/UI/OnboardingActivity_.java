/*
 * Subclass of OnboardingActivity that sets the onboarding layout and decides which thread each
 * overridden step runs on. onCreate runs init_, then the superclass's onCreate, then sets
 * R.layout.onboarding, so content is set only after the superclass has finished creating.
 * startInboxActivity is posted to a Handler on the main thread. The four API calls are handed to
 * BackgroundExecutor. Every override returns at once, and the superclass body runs later. A
 * RuntimeException thrown by a deferred body is logged and goes no further, so the caller never
 * learns of it. The nested IntentBuilder_ builds and starts Intents aimed at this subclass.
 */
package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.syvinia.videomessenger.R;

import org.androidannotations.api.BackgroundExecutor;

public final class OnboardingActivity_
    extends OnboardingActivity
{

    /**
     * Created along with the activity on the main thread, so its posts run on the main looper, in
     * the order they were made.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public void startInboxActivity() {
        // Posting lets this be called from any thread, including the BackgroundExecutor bodies
        // below. The superclass's method then runs on the main thread afterwards.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    OnboardingActivity_.super.startInboxActivity();
                } catch (RuntimeException e) {
                    Log.e("OnboardingActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void callGetS3InfoAPI() {
        // Each API call leaves the calling thread at once. None of the four waits for another, so
        // their bodies may run in any order or overlap, as the executor allows.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OnboardingActivity_.super.callGetS3InfoAPI();
                } catch (RuntimeException e) {
                    Log.e("OnboardingActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void callStartupInfo() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OnboardingActivity_.super.callStartupInfo();
                } catch (RuntimeException e) {
                    Log.e("OnboardingActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void setUserToFreeUser() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OnboardingActivity_.super.setUserToFreeUser();
                } catch (RuntimeException e) {
                    Log.e("OnboardingActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void callFirstRunAPI() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OnboardingActivity_.super.callFirstRunAPI();
                } catch (RuntimeException e) {
                    Log.e("OnboardingActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, OnboardingActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces the flags already set, so flags(a).flags(b) leaves only b.
         */
        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Only an Activity can receive a result. From any other Context the request code is
         * dropped and a plain start is made instead.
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

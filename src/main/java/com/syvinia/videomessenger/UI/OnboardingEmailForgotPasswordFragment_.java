/*
 * Subclass that puts its parent's annotations into effect. It inflates the layout, binds the email
 * field and both click listeners, and reroutes methods. The three main-thread methods are posted
 * through a Handler, and the background method is handed to BackgroundExecutor. Because of these
 * overrides, the parent's callForgotPasswordAPI body runs off the main thread. Its calls to show,
 * hide and showPasswordResetResult become posts, queued and run on the Handler's thread in that
 * order.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvinia.videomessenger.R;

import org.androidannotations.api.BackgroundExecutor;
import org.holoeverywhere.LayoutInflater;

public final class OnboardingEmailForgotPasswordFragment_ extends OnboardingEmailForgotPasswordFragment {

    private View contentView_;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so posts reach the
     * main thread only when the fragment is created there.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ has no body, so this only defers to the parent's onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs right after the view is set; each button gets a listener only if its id is found, so a
     * button missing from the layout is silently left without one.
     */
    private void afterSetContentView_() {
        forgotPasswordEmail = ((EditText) findViewById(R.id.forgotPasswordEmail));
        {
            View view = findViewById(R.id.resetPasswordCancelButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        resetPasswordCancelButtonClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.resetPasswordButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        resetPasswordButtonClicked();
                    }

                }
                );
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the parent returns no view, the annotated layout is inflated; attachToRoot is false
        // because the fragment manager attaches the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.onboarding_email_forgot_password_fragment, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
    }

    /**
     * Looks only inside this fragment's own view and returns null before onCreateView has set
     * contentView_.
     */
    public View findViewById(int id) {
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    /**
     * The builder offers no argument setters, so build always returns a fragment whose arguments
     * are an empty Bundle.
     */
    public static OnboardingEmailForgotPasswordFragment_ .FragmentBuilder_ builder() {
        return new OnboardingEmailForgotPasswordFragment_ .FragmentBuilder_();
    }

    public static class FragmentBuilder_ {

        private Bundle args_ = new Bundle();

        private FragmentBuilder_() {
        }

        public OnboardingEmailForgotPasswordFragment build() {
            OnboardingEmailForgotPasswordFragment_ fragment_ = new OnboardingEmailForgotPasswordFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }

    /**
     * Posting defers the dialog until the Handler's thread is free; a RuntimeException from the
     * parent body is logged under this class's tag instead of being rethrown.
     */
    @Override
    public void showPasswordResetResult(final Boolean requestWasSuccessful, final String message) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    OnboardingEmailForgotPasswordFragment_.super.showPasswordResetResult(requestWasSuccessful, message);
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailForgotPasswordFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Posted before the hide request from the same background call, so the queue runs it first and
     * forgotPasswordProgressDialog is set by the time hide dereferences it.
     */
    @Override
    public void showForgotPasswordProgressDialog() {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    OnboardingEmailForgotPasswordFragment_.super.showForgotPasswordProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailForgotPasswordFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Like the other posts, a RuntimeException here, such as a null dialog, is logged rather than
     * rethrown.
     */
    @Override
    public void hideForgotPasswordProgressDialog() {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    OnboardingEmailForgotPasswordFragment_.super.hideForgotPasswordProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailForgotPasswordFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Returns at once; the parent body runs on an executor thread, where its own catch already
     * covers checked exceptions and this one logs any RuntimeException that escapes.
     */
    @Override
    public void callForgotPasswordAPI() {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    OnboardingEmailForgotPasswordFragment_.super.callForgotPasswordAPI();
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailForgotPasswordFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}

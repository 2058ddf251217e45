/*
 * Wires the signup fragment: it inflates the layout, binds the two input fields and the signup
 * button, and reroutes the annotated methods. The @UiThread methods are posted to a Handler, and
 * callSignupAPI goes to BackgroundExecutor, each wrapped so that a RuntimeException is logged
 * rather than thrown. The show, hide and result steps from callSignupAPI are posted to that one
 * Handler in the order they are issued, so they appear in that order. builder().build() creates
 * instances with an empty argument Bundle.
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
import org.holoeverywhere.widget.AutoCompleteTextView;

public final class OnboardingEmailSignupFragment_
    extends OnboardingEmailSignupFragment
{

    private View contentView_;
    /**
     * Bound to the looper of the thread that constructs the fragment, which the posted dialog
     * methods assume is the main thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it has one; otherwise the layout is inflated without
        // attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.onboarding_email_signup_fragment, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    private void afterSetContentView_() {
        // The casts assume these ids hold those widget types; a missing id leaves its field null.
        signupPassword = ((EditText) findViewById(R.id.signup_password));
        signupEmail = ((AutoCompleteTextView) findViewById(R.id.signup_email));
        {
            View view = findViewById(R.id.email_first_signup_button);
            // If the button is absent from the layout, no listener is set and clicks do nothing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        OnboardingEmailSignupFragment_.this.signupButtonClicked();
                    }
                });
            }
        }
        // Runs after the fields are bound, because the adapter setup reads signupEmail.
        signupEmailAutocompleteAdapter();
    }

    /**
     * Returns null until onCreateView has set contentView_.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public OnboardingEmailSignupFragment build() {
            // Building the subclass ensures the thread routing and view binding are present on
            // every instance.
            OnboardingEmailSignupFragment_ fragment_ = new OnboardingEmailSignupFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

    @Override
    public void hideEmailSignupProgressDialog() {
        // Posted so that dismissal happens on the handler's thread even when called from the
        // signup worker.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingEmailSignupFragment_.super.hideEmailSignupProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailSignupFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showEmailSignupProgressDialog() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingEmailSignupFragment_.super.showEmailSignupProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailSignupFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showEmailSignupResult(final Boolean signupWasSuccessful, final String signupError) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingEmailSignupFragment_.super.showEmailSignupResult(signupWasSuccessful, signupError);
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailSignupFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void callSignupAPI() {
        // Returns immediately, and the registration request runs on an executor thread; a
        // RuntimeException there is logged, not passed to the click handler.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingEmailSignupFragment_.super.callSignupAPI();
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailSignupFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

}

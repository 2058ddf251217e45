/*
 * Subclass through which the fragment is instantiated and its annotations carried out: it inflates
 * the layout, binds the views and the OK click, runs the after-views setup, and moves annotated
 * methods onto the right thread. Each UI-thread method is wrapped in a Runnable posted to
 * handler_, and each background method is handed to BackgroundExecutor; runtime exceptions in
 * either are caught and logged instead of crashing. Because posting always defers, a UI-thread
 * call made during setup, such as setupPhoneCarriersSpinner, runs only after onCreateView has
 * returned. Instances come from builder().build().
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.syvinia.videomessenger.R;

import org.androidannotations.api.BackgroundExecutor;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;

public final class OnboardingPhoneFragment_
    extends OnboardingPhoneFragment
{

    private View contentView_;
    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructs the
     * fragment, and every UI-thread method runs there.
     */
    private Handler handler_ = new Handler();

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ has no body here; it runs before super.onCreate, which caches the host activity.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        // Each lookup returns null if the id is missing from the layout, leaving that field null.
        onboardingPhoneCountrySpinner = ((Spinner) findViewById(R.id.onboarding_phone_country_spinner));
        onboardingPhoneEditText = ((EditText) findViewById(R.id.onboarding_phone_number_edittext));
        onboardingPhoneCarrierSpinner = ((Spinner) findViewById(R.id.onboarding_phone_carrier_spinner));
        View view = findViewById(R.id.onboarding_phone_ok_button);
        // If the button is not in the layout, no click handler is attached and
        // onboardingPhoneOkClicked is never reached.
        if (view!= null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onboardingPhoneOkClicked();
                }
            });
        }
        // Both setup steps need the fields bound above; the formatter is attached before the
        // country spinner is filled.
        setupPhoneNumberFormatter();
        setupPhoneCountriesSpinner();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the superclass supplies no view, the layout is inflated without attaching it, since
        // the framework adds the returned view to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.onboarding_phone_fragment, container, false);
        }
        // contentView_ must be set first because findViewById reads it.
        afterSetContentView_();
        return contentView_;
    }

    /**
     * Searches only this fragment's view and returns null until onCreateView has set contentView_.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static OnboardingPhoneFragment_.FragmentBuilder_ builder() {
        return new OnboardingPhoneFragment_.FragmentBuilder_();
    }

    @Override
    public void hidePhoneSignupProgressDialog() {
        // Posting happens even when already on the UI thread; posts from one handler run first-in
        // first-out, which keeps a queued show ahead of its hide.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingPhoneFragment_.super.hidePhoneSignupProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("OnboardingPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showConfirmDialog(final String phoneNumber, final String carrier) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingPhoneFragment_.super.showConfirmDialog(phoneNumber, carrier);
                } catch (RuntimeException e) {
                    Log.e("OnboardingPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void setupPhoneCarriersSpinner(final String country) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingPhoneFragment_.super.setupPhoneCarriersSpinner(country);
                } catch (RuntimeException e) {
                    Log.e("OnboardingPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showPhoneSignupProgressDialog() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingPhoneFragment_.super.showPhoneSignupProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("OnboardingPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showPhoneSignupResult(final Boolean signupWasSuccessful, final String signupError) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingPhoneFragment_.super.showPhoneSignupResult(signupWasSuccessful, signupError);
                } catch (RuntimeException e) {
                    Log.e("OnboardingPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showPhoneAutoLoginResult() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingPhoneFragment_.super.showPhoneAutoLoginResult();
                } catch (RuntimeException e) {
                    Log.e("OnboardingPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void callPhoneAutoLoginAPI() {
        // The login work leaves the calling thread; exceptions the superclass method does not
        // catch itself are logged here.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingPhoneFragment_.super.callPhoneAutoLoginAPI();
                } catch (RuntimeException e) {
                    Log.e("OnboardingPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void callPhoneSignupAPI() {
        // When called from the login task, signup is submitted as a separate task rather than run
        // inline, so the login task continues to its hide step first.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingPhoneFragment_.super.callPhoneSignupAPI();
                } catch (RuntimeException e) {
                    Log.e("OnboardingPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        /**
         * Private, so builders are obtained only through builder().
         */
        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public OnboardingPhoneFragment build() {
            OnboardingPhoneFragment_ fragment_ = new OnboardingPhoneFragment_();
            // The argument Bundle is attached empty; nothing in this builder adds entries to it.
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}

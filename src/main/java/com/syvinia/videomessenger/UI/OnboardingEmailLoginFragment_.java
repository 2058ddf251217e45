/*
 * Gives the annotated login fragment its behavior: it inflates the layout, binds the view fields
 * and click listeners, and reroutes the marked methods to the right thread. Methods marked
 * @UiThread are posted to a Handler created with the fragment, and @Background ones are handed to
 * BackgroundExecutor. Each rerouted method runs the parent's code inside a try that logs a
 * RuntimeException instead of letting it escape. Because posts to one Handler run in the order
 * they were made, the show, hide and result steps issued by callLoginAPI run in that sequence.
 * Instances come from builder().build(), which attaches an empty argument Bundle.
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

public final class OnboardingEmailLoginFragment_
    extends OnboardingEmailLoginFragment
{

    private View contentView_;
    /**
     * Bound to the looper of the thread that constructs the fragment; the UI-marked methods rely
     * on that being the main thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The empty init_ hook runs before the parent's onCreate, which captures the host
        // activity.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the parent returns a view it is used; otherwise the layout is inflated without
        // attaching it, since the returned view is attached by the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.onboarding_email_login_fragment, container, false);
        }
        // Binding happens before the view is returned, so the fields and listeners exist by the
        // time the fragment is shown.
        afterSetContentView_();
        return contentView_;
    }

    private void afterSetContentView_() {
        // The casts assume these ids hold those widget types; an id missing from the layout leaves
        // its field null.
        loginPassword = ((EditText) findViewById(R.id.login_password));
        loginEmail = ((AutoCompleteTextView) findViewById(R.id.login_email));
        {
            View view = findViewById(R.id.forgot_password_button);
            // A button missing from the layout simply gets no listener instead of raising an
            // error.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        OnboardingEmailLoginFragment_.this.forgotPasswordButtonClicked();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.login_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        OnboardingEmailLoginFragment_.this.loginButtonClicked();
                    }
                });
            }
        }
        // Called last because it reads loginEmail, which is bound just above.
        loginEmailAutocompleteAdapter();
    }

    /**
     * Returns null until onCreateView has set contentView_, so lookups only work from that call
     * onward.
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

        public OnboardingEmailLoginFragment build() {
            // The subclass is what gets built, so the thread routing and view binding apply to
            // every instance created this way.
            OnboardingEmailLoginFragment_ fragment_ = new OnboardingEmailLoginFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

    @Override
    public void showLoginProgressDialog() {
        // Posted rather than run directly, so the dialog is created on the handler's thread even
        // when callLoginAPI calls this from a worker.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingEmailLoginFragment_.super.showLoginProgressDialog();
                } catch (RuntimeException e) {
                    // The exception is logged here because the caller has already returned and
                    // cannot see it.
                    Log.e("OnboardingEmailLoginFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void startInboxActivity() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingEmailLoginFragment_.super.startInboxActivity();
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailLoginFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void hideLoginProgressDialog() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingEmailLoginFragment_.super.hideLoginProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailLoginFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showLoginResult(final Boolean loginWasSuccessful, final String loginError) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingEmailLoginFragment_.super.showLoginResult(loginWasSuccessful, loginError);
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailLoginFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void callLoginAPI() {
        // Returns at once, and the parent's login request runs on an executor thread; each click
        // that passes validation starts another request.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingEmailLoginFragment_.super.callLoginAPI();
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailLoginFragment_", "A runtime exception was thrown while executing code in a runnable", e);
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
                    OnboardingEmailLoginFragment_.super.callStartupInfo();
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailLoginFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void callGetS3InfoAPI() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    OnboardingEmailLoginFragment_.super.callGetS3InfoAPI();
                } catch (RuntimeException e) {
                    Log.e("OnboardingEmailLoginFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

}

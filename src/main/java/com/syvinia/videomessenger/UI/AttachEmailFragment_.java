/*
 * Subclass that implements AttachEmailFragment's AndroidAnnotations. onCreateView inflates the
 * layout, binds the two fields and the button listener, then runs the @AfterViews method. The
 * @Background method is sent to BackgroundExecutor. The @UiThread methods are posted to a Handler
 * and then call the parent code. builder() returns a FragmentBuilder_ that makes instances of this
 * class with an empty argument Bundle.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvinia.videomessenger.R;

import org.androidannotations.api.BackgroundExecutor;
import org.holoeverywhere.widget.AutoCompleteTextView;

public final class AttachEmailFragment_
    extends AttachEmailFragment
{

    private View contentView_;
    private Handler handler_ = new Handler();

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ is empty and runs before the parent's onCreate.
        AttachEmailFragment_.this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * The fields are bound first, so the listener and attachEmailAutocompleteAdapter find them
     * set.
     */
    private void afterSetContentView_() {
        AttachEmailFragment_.this.attachEmailPassword = ((EditText) findViewById(R.id.attach_email_password_textview));
        AttachEmailFragment_.this.attachEmailAltEmail = ((AutoCompleteTextView) findViewById(R.id.attach_email_altemail_textview));
        {
            View view = findViewById(R.id.attach_email_button);
            // A layout without the button gets no listener and no exception.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        AttachEmailFragment_.this.attachEmailButtonClicked();
                    }
                });
            }
        }
        AttachEmailFragment_.this.attachEmailAutocompleteAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the parent returns no view, the layout is inflated here. attachToRoot is false, so
        // the view is only returned and the container does the attaching.
        AttachEmailFragment_.this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (AttachEmailFragment_.this.contentView_ == null) {
            AttachEmailFragment_.this.contentView_ = inflater.inflate(R.layout.attach_email_fragment, container, false);
        }
        AttachEmailFragment_.this.afterSetContentView_();
        return AttachEmailFragment_.this.contentView_;
    }

    /**
     * This returns null until onCreateView has set contentView_.
     */
    public View findViewById(int id) {
        if (AttachEmailFragment_.this.contentView_ == null) {
            return null;
        }
        return AttachEmailFragment_.this.contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void showEmailAttachProgressDialog() {
        // The post queues the call and returns. A RuntimeException is logged and not rethrown, so
        // later posted calls still run.
        handler_.post(new Runnable() {
            public void run() {
                try {
                    AttachEmailFragment_.super.showEmailAttachProgressDialog();
                } catch (RuntimeException e) {
                    Log.e(AttachEmailFragment_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showEmailAttachResult(final Boolean signupWasSuccessful, final String attachError) {
        handler_.post(new Runnable() {
            public void run() {
                try {
                    AttachEmailFragment_.super.showEmailAttachResult(signupWasSuccessful, attachError);
                } catch (RuntimeException e) {
                    Log.e(AttachEmailFragment_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void hideEmailAttachProgressDialog() {
        handler_.post(new Runnable() {
            public void run() {
                try {
                    AttachEmailFragment_.super.hideEmailAttachProgressDialog();
                } catch (RuntimeException e) {
                    Log.e(AttachEmailFragment_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void callRegisterEmailAltAPI() {
        // The parent method runs off the caller's thread. A RuntimeException there is logged, and
        // the progress dialog it showed is then not hidden.
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                try {
                    AttachEmailFragment_.super.callRegisterEmailAltAPI();
                } catch (RuntimeException e) {
                    Log.e(AttachEmailFragment_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Each call makes a new fragment that shares this builder's argument Bundle.
         */
        public AttachEmailFragment build() {
            AttachEmailFragment_ fragment_ = new AttachEmailFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }
}

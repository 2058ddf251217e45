/*
 * Puts InboxVerificationFragment's annotations into effect. onCreateView inflates
 * inbox_verification_fragment when the parent gives no view, binds the two text views, wires the
 * button to verificationButtonClicked, then calls showEmailToVerify. requestVerificationEmail is
 * moved onto BackgroundExecutor, and showVerificationResult is posted through handler_. The flow
 * is click, then background request, then handler post, then text update. The builder creates
 * instances with an empty argument bundle.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvinia.videomessenger.R;

import org.androidannotations.api.BackgroundExecutor;

public final class InboxVerificationFragment_
    extends InboxVerificationFragment
{

    private View contentView_;
    /**
     * Bound to the constructing thread's looper. Posting here is how the background result reaches
     * that thread, normally the main thread.
     */
    private Handler handler_ = new Handler();

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ has an empty body, so this runs only the parent's onCreate, which picks the email.
        InboxVerificationFragment_.this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        // Both text fields are bound before showEmailToVerify below reads verificationText. An id
        // absent from the view leaves a field null.
        InboxVerificationFragment_.this.verificationText = ((TextView) findViewById(R.id.inbox_verification_fragment_text));
        InboxVerificationFragment_.this.verificationResult = ((TextView) findViewById(R.id.inbox_verification_fragment_result));
        {
            // The click listener is attached only when the button exists in the view.
            View view = findViewById(R.id.inbox_verification_fragment_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        InboxVerificationFragment_.this.verificationButtonClicked();
                    }
                });
            }
        }
        // Runs last, after the bindings, which is the moment an after-views method must run.
        InboxVerificationFragment_.this.showEmailToVerify();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is preferred. Inflation without attaching happens only when the parent
        // returns null.
        InboxVerificationFragment_.this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (InboxVerificationFragment_.this.contentView_ == null) {
            InboxVerificationFragment_.this.contentView_ = inflater.inflate(R.layout.inbox_verification_fragment, container, false);
        }
        InboxVerificationFragment_.this.afterSetContentView_();
        return InboxVerificationFragment_.this.contentView_;
    }

    /**
     * Searches only this fragment's content view and returns null before onCreateView.
     */
    public View findViewById(int id) {
        if (InboxVerificationFragment_.this.contentView_ == null) {
            return null;
        }
        return InboxVerificationFragment_.this.contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Safe to call from the background request thread. The base method runs later on handler_'s
     * thread, not in the caller.
     */
    @Override
    public void showVerificationResult(final String error) {
        handler_.post(new Runnable() {
            public void run() {
                try {
                    InboxVerificationFragment_.super.showVerificationResult(error);
                } catch (RuntimeException e) {
                    // Runtime exceptions are logged under this class's name and not rethrown, so
                    // the looper keeps running.
                    Log.e(InboxVerificationFragment_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Returns immediately. The base method, with its network call, runs on a BackgroundExecutor
     * thread, not the UI thread.
     */
    @Override
    public void requestVerificationEmail() {
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                try {
                    InboxVerificationFragment_.super.requestVerificationEmail();
                } catch (RuntimeException e) {
                    // The base method already catches Exception around the API call, so this
                    // mainly catches failures from its own later steps.
                    Log.e(InboxVerificationFragment_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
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
         * Each build returns a new fragment carrying this builder's empty args bundle.
         */
        public InboxVerificationFragment build() {
            InboxVerificationFragment_ fragment_ = new InboxVerificationFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }
}

/*
 * Subclass that carries out AttachPhoneFragment's annotations. onCreateView inflates the layout;
 * the class then binds the four view fields, installs the OK click listener and runs the three
 * setup methods in order. Each @UiThread method is overridden to post the parent's body to a
 * Handler, and the @Background method runs it on BackgroundExecutor. A runtime exception in any of
 * these bodies is logged, not rethrown. Instances come from builder(), which attaches an empty
 * arguments Bundle.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvinia.videomessenger.R;

import org.androidannotations.api.BackgroundExecutor;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;

public final class AttachPhoneFragment_
    extends AttachPhoneFragment
{

    private View contentView_;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the fragment. Posted calls run there in posting order and always run later, even when they
     * are posted from that same thread.
     */
    private Handler handler_ = new Handler();

    private void init_(Bundle savedInstanceState) {
    }

    @SuppressWarnings("all")
    public void onCreate(Bundle savedInstanceState) {
        // init_ has an empty body and runs before the parent's onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Fields must be bound before the setup methods run, because each setup method dereferences
     * them.
     */
    private void afterSetContentView_() {
        attachPhoneCountrySpinner = ((Spinner) findViewById(R.id.attach_phone_country_spinner));
        attachPhoneCarrierSpinner = ((Spinner) findViewById(R.id.attach_phone_carrier_spinner));
        attachPhoneOkButton = ((Button) findViewById(R.id.attach_phone_ok_button));
        attachPhoneEditText = ((EditText) findViewById(R.id.attach_phone_number_edittext));
        {
            View view = findViewById(R.id.attach_phone_ok_button);
            // The click listener is only installed when the layout contains the OK button.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        attachPhoneOkClicked();
                    }

                }
                );
            }
        }
        // The country setup posts setupPhoneCarriersSpinner to the handler, so the carrier list is
        // filled only after onCreateView returns.
        setupPhoneCountriesSpinner();
        setupPhoneNumberFormatter();
        enableAttachPhoneOKButton();
    }

    @Override
    public void showPhoneAttachResult(final Boolean signupWasSuccessful, final String signupError) {
        // The dialog is built later on the handler thread; a RuntimeException there is logged and
        // does not propagate to the caller.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    AttachPhoneFragment_.super.showPhoneAttachResult(signupWasSuccessful, signupError);
                } catch (RuntimeException e) {
                    Log.e("AttachPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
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
                    AttachPhoneFragment_.super.showConfirmDialog(phoneNumber, carrier);
                } catch (RuntimeException e) {
                    Log.e("AttachPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void hidePhoneAttachProgressDialog() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    AttachPhoneFragment_.super.hidePhoneAttachProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("AttachPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showPhoneAttachProgressDialog() {
        // Progress show and hide go through the same handler, so a hide posted after a show always
        // runs after it.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    AttachPhoneFragment_.super.showPhoneAttachProgressDialog();
                } catch (RuntimeException e) {
                    Log.e("AttachPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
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
                    AttachPhoneFragment_.super.setupPhoneCarriersSpinner(country);
                } catch (RuntimeException e) {
                    Log.e("AttachPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the parent returns no view, the layout is inflated with attachToRoot false, and the
        // container attaches the returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.attach_phone_fragment, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    /**
     * Looks up a view in the fragment's content view; returns null before the content view is created.
     */
    public View findViewById(int id) {
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    /**
     * A fragment builder for AttachPhoneFragment.
     */
    public static AttachPhoneFragment_.FragmentBuilder_ builder() {
        return new AttachPhoneFragment_.FragmentBuilder_();
    }

    @Override
    public void callPhoneAttachAPI(final String smsBasedEmail) {
        // Runs the parent's network call on BackgroundExecutor; a RuntimeException is logged,
        // while exceptions the parent catches itself become a failed result.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    AttachPhoneFragment_.super.callPhoneAttachAPI(smsBasedEmail);
                } catch (RuntimeException e) {
                    Log.e("AttachPhoneFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Holds an arguments Bundle that nothing here fills, so build() returns a new
     * AttachPhoneFragment_ whose arguments Bundle is empty.
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public AttachPhoneFragment build() {
            AttachPhoneFragment_ fragment_ = new AttachPhoneFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}

/*
 * Fragment subclass that supplies the first email-onboarding view and wires it up. onCreateView
 * uses the superclass's view when it returns one and otherwise inflates
 * R.layout.onboarding_email_first_fragment. It then binds onboardingEmailFirstTextView, routes the
 * login and signup buttons to their handlers and finally calls showOrHideMarketingCopy, which
 * therefore always finds the text view already bound. findViewById looks only inside that stored
 * view. FragmentBuilder_ builds instances with an empty argument Bundle.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvinia.videomessenger.R;

import org.holoeverywhere.LayoutInflater;

public final class OnboardingEmailFirstFragment_
    extends OnboardingEmailFirstFragment
{

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false; the fragment manager attaches the returned view itself.
            contentView_ = inflater.inflate(R.layout.onboarding_email_first_fragment, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    private void afterSetContentView_() {
        onboardingEmailFirstTextView = ((TextView) findViewById(R.id.onboarding_email_first_textview1));
        {
            View view = findViewById(R.id.onboarding_button_login);
            // Missing ids are skipped silently, so a layout without one of the buttons still works
            // but that button does nothing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnboardingEmailFirstFragment_.this.loginButtonClicked();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.onboarding_button_signup);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnboardingEmailFirstFragment_.this.signupButtonClicked();
                    }
                });
            }
        }
        showOrHideMarketingCopy();
    }

    public View findViewById(int id) {
        // Returns null until onCreateView has stored a view.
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

        /**
         * Private constructor, so instances are made only through builder().
         */
        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public OnboardingEmailFirstFragment build() {
            OnboardingEmailFirstFragment_ fragment_ = new OnboardingEmailFirstFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}

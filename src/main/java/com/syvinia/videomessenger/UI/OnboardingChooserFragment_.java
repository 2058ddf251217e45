/*
 * Fragment subclass that supplies the onboarding chooser view and wires it up. onCreateView keeps
 * any view the superclass returns and inflates R.layout.onboarding_chooser_fragment only when that
 * view is null. It then binds viewFlipper, attaches the phone and email click handlers and calls
 * setupViewFlipper, in that order, so setupViewFlipper always sees the flipper already bound.
 * findViewById searches only the stored view. FragmentBuilder_ makes instances with an empty
 * argument Bundle.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.syvinia.videomessenger.R;

import org.holoeverywhere.LayoutInflater;

public final class OnboardingChooserFragment_
    extends OnboardingChooserFragment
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
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container, not this method.
            contentView_ = inflater.inflate(R.layout.onboarding_chooser_fragment, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    private void afterSetContentView_() {
        // Null if the layout has no such id; the cast accepts null.
        viewFlipper = ((ViewFlipper) findViewById(R.id.onboarding_view_flipper));
        {
            View view = findViewById(R.id.onboarding_button_phone);
            // A layout without this id is skipped silently: no listener is set and no error is
            // raised.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnboardingChooserFragment_.this.phoneOnboardingButtonClicked();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.onboarding_button_email);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnboardingChooserFragment_.this.emailOnboardingButtonClicked();
                    }
                });
            }
        }
        setupViewFlipper();
    }

    public View findViewById(int id) {
        // Before onCreateView has stored a view, every lookup returns null, including the ones
        // made during onCreate.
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
         * Private, so instances come only through builder().
         */
        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public OnboardingChooserFragment build() {
            OnboardingChooserFragment_ fragment_ = new OnboardingChooserFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}

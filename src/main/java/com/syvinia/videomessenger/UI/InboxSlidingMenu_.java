/*
 * Builds the inbox sliding menu. It binds the menu's text, image and layout views to the parent's
 * fields and gives each menu row a click handler that forwards to a parent method. It then runs
 * the five render steps, so the header, both email rows, the verification row and the plan section
 * match the current state. setVerificationMenuItemVisible does not act at once. It posts the
 * parent's version to handler_, so it runs later on that handler's looper thread. Runtime
 * exceptions from it are logged, not thrown.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvinia.videomessenger.R;

public final class InboxSlidingMenu_
    extends InboxSlidingMenu
{

    private View contentView_;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * throws if that thread has no looper. Every post from setVerificationMenuItemVisible
     * therefore runs on that construction thread.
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
        // The parent's view is used when it exists. Otherwise inbox_sliding_menu is inflated
        // without attaching, because the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.inbox_sliding_menu, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    private void afterSetContentView_() {
        // Each field is the cast lookup result. An id absent from the view leaves the field null,
        // and an id on a different widget type throws ClassCastException here, during
        // onCreateView.
        slidingMenuTopLogoText = ((TextView) findViewById(R.id.sliding_menu_top_logo_text));
        slidingMenuTopVersionInfo = ((TextView) findViewById(R.id.sliding_menu_top_version_info));
        slidingMenuAttachedEmailSelection = ((LinearLayout) findViewById(R.id.sliding_menu_attached_email_selection));
        slidingMenuAttachedEmailKey = ((TextView) findViewById(R.id.sliding_menu_attached_email_key));
        slidingMenuAttachedEmailValue = ((TextView) findViewById(R.id.sliding_menu_attached_email_value));
        slidingMenuAttachedEmailImage = ((ImageView) findViewById(R.id.sliding_menu_attached_email_image));
        slidingMenuAttachedEmailAltSelection = ((LinearLayout) findViewById(R.id.sliding_menu_attached_email_alt_selection));
        slidingMenuAttachedEmailAltKey = ((TextView) findViewById(R.id.sliding_menu_attached_email_alt_key));
        slidingMenuAttachedEmailAltValue = ((TextView) findViewById(R.id.sliding_menu_attached_email_alt_value));
        slidingMenuAttachedEmailAltImage = ((ImageView) findViewById(R.id.sliding_menu_attached_email_alt_image));
        slidingMenuRequiresVerification = ((LinearLayout) findViewById(R.id.sliding_menu_requires_verification));
        premiumPlanInfo = ((LinearLayout) findViewById(R.id.sliding_menu_premium_plan_info));
        premiumUpgradeOfferText = ((TextView) findViewById(R.id.sliding_menu_premium_upgrade_offer_text));
        premiumPlanExpiration = ((TextView) findViewById(R.id.sliding_menu_premium_plan_expires));
        freeUserInfo = ((LinearLayout) findViewById(R.id.sliding_menu_free_user_info));
        freeTrialInfo = ((LinearLayout) findViewById(R.id.sliding_menu_free_trial_info));
        freeTrialMetaInfo = ((TextView) findViewById(R.id.sliding_menu_free_trial_metainfo));
        {
            // Each block wires one row the same way. A row whose id is missing from the view gets
            // no listener and is skipped without error.
            View view = findViewById(R.id.sliding_menu_messages_selection);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InboxSlidingMenu_.this.slidingMenuMessagesSelection();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.sliding_menu_invite_selection);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InboxSlidingMenu_.this.slidingMenuInviteSelection();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.sliding_menu_requires_verification_selection);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InboxSlidingMenu_.this.slidingMenuRequiresVerificationSelection();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.sliding_menu_settings_selection);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InboxSlidingMenu_.this.slidingMenuSettingsSelection();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.redeem_coupon_selection);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InboxSlidingMenu_.this.redeemCouponSelection();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.sliding_menu_help_selection);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InboxSlidingMenu_.this.slidingMenuHelpSelection();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.sliding_menu_feedback_selection);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InboxSlidingMenu_.this.slidingMenuFeedbackSelection();
                    }
                });
            }
        }
        {
            // The upgrade banner is searched for inside this fragment's view too, so
            // offerBannerClicked is reachable only when the banner is part of that view.
            View view = findViewById(R.id.ravid_offer_banner_premium_upgrade);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InboxSlidingMenu_.this.offerBannerClicked();
                    }
                });
            }
        }
        // These render calls must come after all the bindings above, because they read the fields
        // just assigned. A missing view reaches them as a null field.
        renderTopMenuInfo();
        renderEmailInfo();
        renderEmailAltInfo();
        showOrHideVerificationPendingSection();
        renderPlanInfo();
    }

    /**
     * Limited to contentView_. It returns null before onCreateView, so calls made earlier find
     * nothing.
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

    /**
     * Returns at once. The visibility change happens only when handler_'s looper handles the
     * message, so code that checks visibility right after this call still sees the old state.
     */
    @Override
    public void setVerificationMenuItemVisible(final boolean isVisible) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                // A RuntimeException from the parent is caught and logged under this class's tag.
                // The looper thread survives, but the caller never learns of the failure.
                try {
                    InboxSlidingMenu_.super.setVerificationMenuItemVisible(isVisible);
                } catch (RuntimeException e) {
                    Log.e("InboxSlidingMenu_", "A runtime exception was thrown while executing code in a runnable", e);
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
         * Returns a new instance each time, carrying the builder's empty args bundle.
         */
        public InboxSlidingMenu build() {
            InboxSlidingMenu_ fragment_ = new InboxSlidingMenu_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}

/*
 * Shows the inbox invite screen. onCreateView uses the parent's view, or inflates
 * inbox_invite_fragment when the parent returns null. It then binds inboxInviteFragmentButton and
 * routes that button's clicks to inviteClicked. colorInviteButton runs only after the binding, so
 * it sees the field already set. The static builder creates instances with an empty argument
 * bundle.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvinia.videomessenger.R;

import org.holoeverywhere.widget.Button;

public final class InboxInviteFragment_
    extends InboxInviteFragment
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
        // Inflation with attachToRoot false happens only when the parent supplies no view; the
        // fragment manager attaches the result.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.inbox_invite_fragment, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    private void afterSetContentView_() {
        // If the layout lacks this id, the field stays null and the block below sets no click
        // listener, so inviteClicked can never fire.
        inboxInviteFragmentButton = ((Button) findViewById(R.id.inbox_invite_fragment_button));
        {
            View view = findViewById(R.id.inbox_invite_fragment_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InboxInviteFragment_.this.inviteClicked();
                    }
                });
            }
        }
        // Runs after binding, so it finds the button field set, or null if the id is absent from
        // the view.
        colorInviteButton();
    }

    /**
     * Looks only inside contentView_ and returns null until onCreateView has assigned it.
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

        /**
         * Each build makes a fresh fragment carrying this builder's empty args.
         */
        public InboxInviteFragment build() {
            InboxInviteFragment_ fragment_ = new InboxInviteFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}

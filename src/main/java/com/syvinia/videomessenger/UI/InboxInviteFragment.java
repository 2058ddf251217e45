/*
 * Shows a tinted invite button. A click records an analytics event and tags the activity's
 * session, then opens the share dialog built by InboxMenuItems. It relies on tracker and
 * localyticsSession from the hosting InboxActivity_, which is captured in onCreate.
 */
package com.syvinia.videomessenger.UI;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.MapBuilder;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.UI.Util.InboxMenuItems;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;

@EFragment(R.layout.inbox_invite_fragment)
public class InboxInviteFragment extends Fragment
{
    /**
     * Cast in onCreate, so the fragment must be hosted by InboxActivity_, or the cast throws.
     */
    private InboxActivity_ inboxActivity;

    @ViewById(R.id.inbox_invite_fragment_button)
    Button inboxInviteFragmentButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        inboxActivity = (InboxActivity_)getActivity();
    }

    @AfterViews
    public void colorInviteButton()
    {
        int ravidBlue = 0xFF33B5E5;
        // MULTIPLY tints the existing button background with the color value instead of replacing
        // the drawable.
        inboxInviteFragmentButton.getBackground().setColorFilter(ravidBlue, PorterDuff.Mode.MULTIPLY);
    }

    @Click(R.id.inbox_invite_fragment_button)
    public void inviteClicked()
    {
        // Analytics failures are swallowed so that the session tag and the share dialog still
        // happen.
        try
        {
            // Set the screen name before sending the event.
            inboxActivity.tracker.set("&cd", "Inbox Invite fragment");
            // Sent with category "ui_action", action "button_press", the button name as label, and
            // a value of 1.
            inboxActivity.tracker
                    .send(MapBuilder.createEvent("ui_action", "button_press", "inbox_invite_fragment_button", 1L)
                            .build());
        }
        catch (Exception e)
        {
            // Ignore
        }

        // Tag the session for tracking.
        inboxActivity.localyticsSession.tagEvent("started invite");

        // Prepare the share dialog.
        AlertDialog alert = InboxMenuItems.getShareMenuAlertDialog(inboxActivity, false);

        // and show dialog
        alert.show();
    }
}

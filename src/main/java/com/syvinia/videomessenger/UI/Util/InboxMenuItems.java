/*
 * Builds the share dialog, the help-page launch and the first-launch dialog.
 * getShareMenuAlertDialog fills a static array of localized labels and gives it to the dialog as
 * its items. Its click listener maps the tapped index back to a label to choose a medium. Each
 * medium sends an analytics event and starts an intent. On the email, SMS and Twitter paths, a
 * start that does not throw also calls recordInvite, which asks a service to report the invite.
 * goToAndroidHelpPage and welcomeFirstTimeAlert stand alone and use only the passed context.
 */
package com.syvinia.videomessenger.UI.Util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Services.CreateInviteIntentService;
import com.syvinia.videomessenger.Util.CompatibilityHelper;
import com.syvinia.videomessenger.Util.InviteHelper;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.TwitterIntentHelper;

import java.util.List;

import org.holoeverywhere.app.AlertDialog;

public class InboxMenuItems {

    /**
     * Shared by every dialog this class builds. It is rebuilt on each getShareMenuAlertDialog call
     * and read by the click listener at tap time, so an older dialog still open matches its taps
     * against the labels from the latest call.
     */
    private static String[] SHARE_BY_METHODS;

    public static AlertDialog
    getShareMenuAlertDialog(final Context context, final boolean isAutoShown) {
        // The array order is the on-screen order: the SMS label at index 0, then email, then
        // Twitter. The listener receives this index as item.
        SHARE_BY_METHODS = new String[]{
                context.getString(R.string.SHARE_BY_SMS),
                context.getString(R.string.SHARE_BY_EMAIL),
                context.getString(R.string.SHARE_BY_TWITTER),
        };

        // The listener chooses a branch by comparing the tapped label with each medium's string,
        // ignoring case, rather than by index, so reordering the array above needs no change here.
        // A label that matches no branch does nothing.
        final DialogInterface.OnClickListener share_on_click_listener = new DialogInterface.OnClickListener() {

            // Fetched once, when the listener is created, and reused for every tap on this dialog.
            final Tracker tracker = GoogleAnalytics.getInstance(context).getTracker(context.getString(R.string.ga_trackingId));

            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (context.getString(R.string.SHARE_BY_EMAIL).equalsIgnoreCase(SHARE_BY_METHODS[item])) {
                    //GA: Share by Email
                    try {
                        // Any exception from the tracker is caught and ignored, so a tracking
                        // failure never blocks the share that follows. The same pattern repeats in
                        // every branch.
                        tracker.set("&cd", null);
                        tracker.send(MapBuilder
                                .createEvent("ui_action",     // Event category (required)
                                        "button_press",  // Event action (required)
                                        "share_by_email",   // Event label
                                        1L)            // Event value
                                .build());
                    } catch (Exception e) {
                    }

                    // A SENDTO intent with a bare mailto: address leaves the recipient for the
                    // user to fill in inside the mail app.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("text/html");
                    emailIntent.setData(Uri.parse("mailto:"));

                    String emailInviteText = InviteHelper.generateEmailInviteMessage();

                    // prepopulate subject
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getText(R.string.share_email_prepopulate_subj));
                    // prepopulate body
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailInviteText).toString());

                    // Wrapped in a titled chooser so the user picks the mail program. recordInvite
                    // runs right after the start, whether or not the user goes on to send.
                    context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.choose_your_email_program)));
                    recordInvite(context, "email", isAutoShown);
                } else if (context.getString(R.string.SHARE_BY_SMS).equalsIgnoreCase(SHARE_BY_METHODS[item])) {
                    //GA: Share by Text Message
                    try {
                        tracker.set("&cd", null);
                        tracker.send(MapBuilder
                                .createEvent("ui_action",     // Event category (required)
                                        "button_press",  // Event action (required)
                                        "share_by_text_message",   // Event label
                                        1L)            // Event value
                                .build());
                    } catch (Exception e) {
                    }


                    // Opened with VIEW on an sms: URI. The sms_body and exit_on_sent extras carry
                    // the invite text and a flag for the messaging app.
                    Intent shareBySMSIntent = new Intent(Intent.ACTION_VIEW);
                    shareBySMSIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    shareBySMSIntent.setData(Uri.parse("sms:"));
                    String smsInviteText = InviteHelper.generateTxtInviteMessage();
                    shareBySMSIntent.putExtra("sms_body", smsInviteText);
                    shareBySMSIntent.putExtra("exit_on_sent", true);
                    // Requires context to be an Activity. Any other Context makes this cast throw
                    // ClassCastException after the analytics event but before the intent starts.
                    Activity activity = (Activity) context;
                    try {
                        // Started for a result with request code 0. The invite is recorded only if
                        // the start does not throw.
                        activity.startActivityForResult(shareBySMSIntent, 0);
                        recordInvite(context, "sms", isAutoShown);
                    } catch (ActivityNotFoundException e) {
                        Toast alertTxt;
                        alertTxt = Toast.makeText(context, context.getString(R.string.sms_not_supported), Toast.LENGTH_SHORT);
                        alertTxt.show();
                    }
                }
                else if( context.getString(R.string.SHARE_BY_FACEBOOK).equalsIgnoreCase(SHARE_BY_METHODS[item]) ){
                    //GA: Share by Facebook
                    try {
                        tracker.set("&cd", null);
                        tracker.send(MapBuilder
                                .createEvent("ui_action",     // Event category (required)
                                        "button_press",  // Event action (required)
                                        "share_by_facebook",   // Event label
                                        1L)            // Event value
                                .build());
                    } catch (Exception e) {
                    }

                    // Shares plain text to one specific app, found by scanning the activities that
                    // resolve this ACTION_SEND intent.
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.VideoMessagingClient");

                    PackageManager pm = context.getPackageManager();
                    List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
                    // Takes the first resolved activity whose class name contains the substring,
                    // makes the intent explicit for it and launches it in a new task. If none
                    // matches, nothing is shown. Unlike the other branches, this one never records
                    // an invite, whether a match is found or not.
                    for(final ResolveInfo app : activityList) {
                        if((app.activityInfo.name).contains("facebook")) {
                            final ActivityInfo activity = app.activityInfo;
                            final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                            shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            shareIntent.setComponent(name);
                            context.startActivity(shareIntent);
                            break;
                        }
                    }
                }
                else if( context.getString(R.string.SHARE_BY_TWITTER).equalsIgnoreCase(SHARE_BY_METHODS[item]) ){
                    //GA: Share by Twitter
                    try {
                        tracker.set("&cd", null);
                        tracker.send(MapBuilder
                                .createEvent("ui_action",     // Event category (required)
                                        "button_press",  // Event action (required)
                                        "share_by_twitter",   // Event label
                                        1L)            // Event value
                                .build());
                    } catch (Exception e) {
                    }
                    // A null result means no Twitter client was found. The else branch then shows
                    // a toast and skips recordInvite.
                    Intent shareByTwitterIntent = TwitterIntentHelper.findTwitterClient();

                    if(shareByTwitterIntent != null) {
                        String twitterTxt = InviteHelper.generateTwitterInviteMessage();
                        shareByTwitterIntent.putExtra(Intent.EXTRA_TEXT, twitterTxt);

                        context.startActivity(Intent.createChooser(shareByTwitterIntent,
                                context.getString(R.string.choose_your_twitter_program)));
                        recordInvite(context, "twitter", isAutoShown);
                    } else {
                        Toast alertTxt;
                        alertTxt = Toast.makeText(context, context.getString(R.string.no_twitter_found),
                                Toast.LENGTH_SHORT);
                        alertTxt.show();
                    }
                }
            }

        };

        // Does nothing itself; pressing the button just closes the dialog.
        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.share_dialog_title));
        builder.setItems(SHARE_BY_METHODS, share_on_click_listener);

        // Only the neutral button's label depends on isAutoShown. Both labels are literal strings
        // rather than resources.
        String cancelStr = "Cancel";
        if ( isAutoShown ) {
            cancelStr = "Not right now";
        }

        builder.setNeutralButton(cancelStr, cancelListener);
        return builder.create();
    }

    /**
     * Once a medium's intent has started, CreateInviteIntentService reports the invite to the server.
     */
    private static void recordInvite(Context context, String medium, boolean isAutoShown) {
        // The service receives three extras: the medium name; a source of launch_prompt when the
        // dialog was auto-shown, or invite_button otherwise; and the product version from
        // SystemHelper.
        context.startService(new Intent(context, CreateInviteIntentService.class).putExtra("medium", medium)
                .putExtra("source", isAutoShown ? "launch_prompt" : "invite_button").putExtra("build", SystemHelper.getProductVersion()));
    }

    /**
     * Opens the help page in whatever app handles VIEW for the URL. If none is installed,
     * ActivityNotFoundException is caught and a short toast is shown instead.
     */
    public static void goToAndroidHelpPage(Context context) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.videoapp.example/android/help"));
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Toast alertTxt;
            alertTxt = Toast.makeText(context, context.getString(R.string.browser_not_found),
                    Toast.LENGTH_SHORT);
            alertTxt.show();
        }
    }

    /**
     * Builds the first-launch dialog but does not show it; the caller must call show() on the
     * result.
     */
    public static AlertDialog welcomeFirstTimeAlert(final Context context) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Some goodies for you!");

        TextView message = new TextView(context);

        // The longer text, which adds phone-number sending, is chosen only when all three
        // conditions hold: the device reports telephony, the country code is US or CA (in any
        // case), and the hashed device id is neither null nor empty. For example, a device without
        // telephony in CA gets the shorter text.
        boolean isPhoneTypeDevice = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        boolean isUSorCA = (SystemHelper.getCountryCode().equalsIgnoreCase("US") ||
                            SystemHelper.getCountryCode().equalsIgnoreCase("CA"));
        boolean devIdNotBlank = !StringUtil.IsNullOrEmpty(SystemHelper.getDeviceIdHashed());

        if ((isPhoneTypeDevice && isUSorCA && devIdNotBlank)) {
            message.setText("Enjoy 2 Premium sends for FREE:" +
                "\n\nMessages up to 15 minutes long, faster delivery, phone number sending and files bigger than 10MB.");
        } else {
            message.setText("Enjoy 2 Premium sends for FREE:" +
                "\n\nMessages up to 15 minutes long, faster delivery and files bigger than 10MB");
        }


        // 15 dp, converted to pixels by CompatibilityHelper and applied equally on all four sides
        // of the message view.
        int pad = (int)CompatibilityHelper.dpToPx(context, 15);

        message.setPadding(pad, pad, pad, pad);
        alertDialog.setView(message);

        // The listener is empty, so pressing OK only closes the dialog.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return alertDialog;

    }

}

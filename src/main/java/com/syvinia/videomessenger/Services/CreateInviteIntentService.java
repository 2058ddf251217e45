/*
 * Background worker that reads invite details from the intent extras and hands them to
 * InviteHelper.createInvite; failures are printed and reported to Crittercism rather than thrown,
 * and END is logged either way.
 */
package com.syvinia.videomessenger.Services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.Util.InviteHelper;
import com.syvinia.videomessenger.Util.RavidLog;

public class CreateInviteIntentService extends IntentService {
    public CreateInviteIntentService() {
        super("CreateInviteIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RavidLog.d("START CreateInviteIntentService");
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                // With no extras the service returns before logging END, so no invite is created.
                return;
            }
            String medium = extras.getString("medium");
            String source = extras.getString("source");
            String build = extras.getString("build");
            // numInvited falls back to 0 when absent; the string extras are passed on even if they
            // are null.
            int numInvited = extras.getInt("numInvited", 0);
            String shortCode = extras.getString("shortCode");
            InviteHelper inviteHelper = new InviteHelper();
            inviteHelper.createInvite(medium, source, build, shortCode, numInvited);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Crittercism.logHandledException(ex);
        }
        RavidLog.d("END CreateInviteIntentService");
    }
}

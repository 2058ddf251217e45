/*
 * Runs a one-off check when the activity is created: a background task logs in through ApiClient
 * with a fixed account, then starts the service that fetches received messages. Any failure is
 * only logged, and the activity sets no content view.
 */
package com.syvinia.videomessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.syvinia.videomessenger.Services.GetReceivedMessagesIntentService;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.WebServices.ApiClient;

public class AdHocTestsActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AsyncTests().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private class AsyncTests extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... nothing) {
            try {
                new ApiClient().loginEmail("tester@mail.example", "PASSWORD_PLACEHOLDER");
                Intent getMessagesIntent = new Intent(AdHocTestsActivity.this, GetReceivedMessagesIntentService.class);
                // Reached only if loginEmail returns without throwing, so a failed login also
                // skips the message fetch.
                startService(getMessagesIntent);
            } catch (Exception ex) {
                RavidLog.d(ex.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {}
    }
}

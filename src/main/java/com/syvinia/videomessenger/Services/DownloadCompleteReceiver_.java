/*
 * Subclass of DownloadCompleteReceiver that supplies the threading its @Background methods ask
 * for. It records the context and then runs the superclass onReceive. Each call to confirmDownload
 * or downloadError is wrapped in a Runnable and handed to BackgroundExecutor, so onReceive returns
 * without waiting for it.
 */
package com.syvinia.videomessenger.Services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvinia.videomessenger.DB.VideoMessage;

import org.androidannotations.api.BackgroundExecutor;

public final class DownloadCompleteReceiver_
    extends DownloadCompleteReceiver
{

    private Context context_;

    @Override
    public void onReceive(Context context, Intent intent) {
        context_ = context;
        init_();
        super.onReceive(context, intent);
    }

    private void init_() {
    }

    @Override
    public void confirmDownload(final VideoMessage videoMessage) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    // Runs the superclass body inside the runnable; a RuntimeException there is
                    // logged and swallowed, so it never reaches the receiver's thread.
                    DownloadCompleteReceiver_.super.confirmDownload(videoMessage);
                } catch (RuntimeException e) {
                    Log.e("DownloadCompleteReceiver_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void downloadError(final VideoMessage videoMessage, final Context context, final String failureReason) {
        // The parameters are final so the anonymous Runnable can capture them; exceptions are
        // logged and swallowed the same way as in confirmDownload.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    DownloadCompleteReceiver_.super.downloadError(videoMessage, context, failureReason);
                } catch (RuntimeException e) {
                    Log.e("DownloadCompleteReceiver_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }
}

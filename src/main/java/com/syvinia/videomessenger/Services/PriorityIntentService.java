/*
 * onStartCommand runs on the main thread. It queues each intent with a growing sequence number and
 * starts the single worker if none is running. The worker polls under the service's lock and calls
 * onHandleIntent outside it, so new intents can queue while one is handled. When it finds the
 * queue empty, it clears worker and calls stopSelf under the same lock, so a start arriving
 * afterwards sees no worker and starts a fresh one.
 */
package com.syvinia.videomessenger.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.PriorityQueue;

/**
 * Like IntentService, one worker thread handles the started intents one at a time and the service
 * stops when none are left, but a waiting intent with a higher int "priority" extra (default 0)
 * goes first; equal priorities keep their start order.
 */
public abstract class PriorityIntentService extends Service {

    private final String name;
    private final PriorityQueue<QueuedIntent> queue = new PriorityQueue<QueuedIntent>();
    private Thread worker;
    /**
     * Newest startId; stopSelf(lastStartId) stops the service only if no later start has arrived
     * since.
     */
    private int lastStartId;
    /**
     * Tie-breaker that keeps start order among equal priorities.
     */
    private long sequence;

    public PriorityIntentService(String name) {
        this.name = name;
    }

    protected abstract void onHandleIntent(Intent intent);

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        queue.add(new QueuedIntent(intent, sequence++));
        lastStartId = startId;
        if (worker == null) {
            worker = new Thread(new Runnable() {
                public void run() {
                    drain();
                }
            }, name);
            worker.start();
        }
        // The system does not recreate the service for intents already delivered, so intents still
        // queued when the process dies are lost.
        return START_NOT_STICKY;
    }

    private void drain() {
        while (true) {
            QueuedIntent next;
            synchronized (this) {
                next = queue.poll();
                if (next == null) {
                    worker = null;
                    stopSelf(lastStartId);
                    return;
                }
            }
            onHandleIntent(next.intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class QueuedIntent implements Comparable<QueuedIntent> {
        final Intent intent;
        final int priority;
        final long sequence;

        QueuedIntent(Intent intent, long sequence) {
            this.intent = intent;
            // A null intent gets priority 0, and onHandleIntent then receives null.
            this.priority = intent == null ? 0 : intent.getIntExtra("priority", 0);
            this.sequence = sequence;
        }

        public int compareTo(QueuedIntent other) {
            if (priority != other.priority) {
                // Higher priority compares as smaller, and PriorityQueue.poll takes the smallest,
                // so with priorities 5 and 0 the 5 runs first.
                return priority > other.priority ? -1 : 1;
            }
            // Never returns 0: sequences are unique, so the earlier start wins a tie.
            return sequence < other.sequence ? -1 : 1;
        }
    }
}

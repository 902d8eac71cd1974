/*
 * Passes each incoming push broadcast on unchanged to PushIntentService as queued background work,
 * so the work can outlive this short-lived receiver.
 */
package com.lanmetra.thechurchapp.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

/**
 * The push entry point: a push message arrives as a broadcast (action
 * com.google.android.c2dm.intent.RECEIVE) carrying its data as extras, and is handed as it is to
 * PushIntentService, which sends the "received" metric and shows the notification.
 */
public class PushMessageReceiver extends BroadcastReceiver {
    /**
     * JobIntentService needs one fixed job id for all work enqueued to the same service.
     */
    private static final int JOB_ID = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, PushIntentService.class, JOB_ID, intent);
    }
}

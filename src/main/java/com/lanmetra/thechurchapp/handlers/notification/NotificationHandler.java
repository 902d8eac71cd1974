/*
 * Acts as a navigation handler that, once its data is parsed, either registers or unregisters
 * itself with TriggerActionManager or posts a system notification. navigate loads from feedUri
 * when one is set, goes straight to onParseCompleted when only a body is present, and does nothing
 * with neither. Without triggers, onParseCompleted builds the notification on an AsyncTask because
 * the large-icon load blocks. Tapping the notification broadcasts to PushActivationReceiver with
 * the actions as JSON and the identifier. When an identifier is set, a "displayed" metric is
 * uploaded after posting.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.PushActivationReceiver;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.SapTypeAdapterFactory;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TriggerActionManager;
import com.lanmetra.util.presenter.PresenterFactory;

import java.util.List;
import java.util.Random;

public class NotificationHandler extends NavigationHandler {
    /**
     * Pixel size requested in both dimensions for the large icon image.
     */
    public static final int IMAGE_SIZE = 256;
    public static final String TAG = "NotificationHandler";
    private static final String COMMAND_ADD = "add";
    private static final String COMMAND_REMOVE = "remove";
    private static final String NOTIFICATION_CHANNEL_NAME = "Push Notifications";
    /**
     * The channel with this ID is reused when it already exists and is created otherwise.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "sapPushNotifications";

    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.ParcelCreator();

    @Expose
    public List<ActionHandler> actions;

    @Expose
    public String body;

    @Expose
    public String subtitle;

    @Expose
    public String title;

    @Expose
    public ImageSet images;

    private void generateNotification(Context context) {
        // A notification without body text is never posted.
        if (!hasContent()) {
            return;
        }

        // Create and display the notification
        NotificationCompat.Builder mBuilder = null;

        Bitmap largeIcon = null;
        if (images != null) {
            java.net.URL optimalUrl = images.getOptimalUrl(IMAGE_SIZE, IMAGE_SIZE, null);
            String url = optimalUrl != null ? optimalUrl.toString() : null;

            try {
                // get() blocks until the bitmap is loaded, so this method must run off the main
                // thread. Any failure is logged and the notification is posted without a large
                // icon.
                largeIcon = PresenterFactory.fromContext(context)
                        .asBitmap()
                        .load(url)
                        .submit(IMAGE_SIZE, IMAGE_SIZE)
                        .get();
            } catch (Exception e) {
                Log.e(TAG, "Cannot load the large icon " + url, e);
            }
        }

        AppUtil.deleteLegacyNotificationChannels();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the channel is created with high importance when it is
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (channel == null) {
                channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        Intent intent = new Intent(context, PushActivationReceiver.class);
        // The actions go into the tap intent as JSON only when there are any.
        String actionsJsonData = getActionsJsonData();
        if (actionsJsonData != null) {
            intent.putExtra("actions", actionsJsonData);
        }
        if (StringUtils.isNotEmpty(identifier)) {
            intent.putExtra("id", identifier);
        }

        // Below API 24 a missing title is replaced by the app name; this overwrites the title
        // field itself.
        if (title == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            title = TheChurchApp.getInstance().getResources().getString(R.string.app_name);
        }

        // use a per-notification request code for the PendingIntent
        PendingIntent mRequestPendingIntent = PendingIntent.getBroadcast(
                context,
                getRequestHash(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)
                .setContentIntent(mRequestPendingIntent)
                .setContentText(body)
                .setContentTitle(title)
                .setSubText(subtitle);

        // From Lollipop a dedicated notification icon is used; older versions use the app icon.
        mBuilder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? AppUtil.getNotificationIconResId() : R.mipmap.icon);

        mBuilder.setLargeIcon(largeIcon);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(body)
                .setBigContentTitle(title));

        mBuilder.setTicker(body);

        mBuilder.setWhen(System.currentTimeMillis());
        // Priority is set only before API 26; from then on the channel's importance governs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        // A random ID makes each notification separate instead of replacing an earlier one.
        mNotificationManager.notify(new Random().nextInt(), mBuilder.build());

        // if we have an ID, upload a metric that the notification was displayed
        if (StringUtils.isNotEmpty(identifier)) {
            // The displayed metric is uploaded only when an identifier is present.
            MetricData data = new MetricData();
            data.type = "notification";
            data.action = "displayed";
            data.id = identifier;
            AsyncDataUploader.getInstance().uploadMetric(data);
        }
    }

    private void generateNotificationAsync(final Context context) {
        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Exceptions are caught and logged so that a failure does not escape the
                    // background task.
                    generateNotification(context);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to generate notification: " + e.getLocalizedMessage());
                }

                return null;
            }
        };

        t.execute();
    }

    private String getActionsJsonData() {
        String contentStr = null;
        if (actions != null && !actions.isEmpty()) {
            // Only @Expose fields are written, and handler types go through SapTypeAdapterFactory.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapterFactory(SapTypeAdapterFactory.FACTORY)
                    .create();
            contentStr = gson.toJson(actions);
        }

        return contentStr;
    }

    private int getRequestHash() {
        // prefer the identifier's hash, else derive one from the body and actions
        int hash = 0;
        // The identifier's hash is used when it is set. When it is null or hashes to 0, the hashes
        // of the body and the actions JSON are summed, wrapping on overflow. Distinct request
        // codes stop FLAG_UPDATE_CURRENT from overwriting the extras of another notification's
        // pending intent.
        if (identifier != null) {
            hash = identifier.hashCode();
        }

        if (hash == 0) {
            hash += StringUtils.safeHashCode(body);
            hash += StringUtils.safeHashCode(getActionsJsonData());
        }

        return hash;
    }

    private boolean hasContent() {
        return StringUtils.isNotEmpty(body);
    }

    @Override
    public void navigate(Context context, int option, int target) {
        if (StringUtils.hasValue(feedUri) || hasContent()) {
            dataState = ActionHandler.DataState.NOT_LOADED;
            // A feed is always loaded when one is set; otherwise the inline body is used without
            // loading.
            if (StringUtils.hasValue(feedUri) || !hasContent()) {
                loadData();
            } else {
                onParseCompleted();
            }
        }
    }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();
        if (StringUtils.hasValue(triggers)) {
            // A missing command counts as add; a command other than add or remove does nothing.
            if (command == null || COMMAND_ADD.equals(command)) {
                TriggerActionManager.getInstance().register(this);
            } else if (COMMAND_REMOVE.equals(command)) {
                TriggerActionManager.getInstance().unregister(this);
            }
        } else {
            // The application context is used for the background task rather than the context
            // passed to navigate.
            generateNotificationAsync(TheChurchApp.getInstance());
        }
    }
}

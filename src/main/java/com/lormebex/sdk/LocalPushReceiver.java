/*
 * Turns an alarm broadcast into a notification. The title and text come from the intent extras
 * named by the EXTRA_ constants, and the hash of the push id becomes the notification id, so a
 * later push with the same id replaces the one on screen.
 */
package com.lormebex.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts a local push that LormeBexSDKImpl.AddLocalPush scheduled.
 */
public class LocalPushReceiver extends BroadcastReceiver {

    static final String EXTRA_ID = "push_id";
    static final String EXTRA_TITLE = "push_title";
    static final String EXTRA_TEXT = "push_text";
    private static final String CHANNEL_ID = "local_push";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android O and later need a channel before posting. Creating a channel whose id already
        // exists does not make a second one, so this can run on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_TEXT))
                .setAutoCancel(true);
        // Requires the push_id extra. Equal ids give equal hash codes, the same value
        // LormeBexSDKImpl.getPushIntent uses as the alarm's request code.
        manager.notify(intent.getStringExtra(EXTRA_ID).hashCode(), builder.build());
    }
}

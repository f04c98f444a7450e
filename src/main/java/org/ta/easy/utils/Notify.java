package org.ta.easy.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.ta.easy.R;

/**
 * The single ongoing notification of the order-tracking service. addContent only stores title
 * and text; show posts them as the service's foreground notification, update re-posts them with
 * a tap that opens the given intent, cancel takes the notification down.
 */
public class Notify {

    /**
     * From Android 8, a channel's importance is fixed once the channel is created; a different
     * importance needs a new id.
     */
    private static final String CHANNEL_ID = "order_status";
    /**
     * One fixed id, so show, update and cancel all act on the same notification.
     */
    private static final int NOTIFY_ID = 1701;

    private final Context mContext;
    private final Service mService;
    private final NotificationManagerCompat mManager;

    /**
     * Empty until addContent runs, so a show before it posts a notification with no title or text.
     */
    private String mTitle = "";
    private String mText = "";
    private PendingIntent mContentIntent;

    public Notify(Context context, Service service) {
        mContext = context;
        mService = service;
        mManager = NotificationManagerCompat.from(context);
        createChannel();
    }

    public Notify addContent(int titleRes, int textRes) {
        return addContent(titleRes, mContext.getString(textRes));
    }

    public Notify addContent(int titleRes, String text) {
        mTitle = mContext.getString(titleRes);
        mText = text;
        return this;
    }

    public void show() {
        // Makes the service a foreground service. This notification stays up until cancel.
        mService.startForeground(NOTIFY_ID, build());
    }

    /**
     * The intent is held by an immutable PendingIntent that replaces the previous one, so a tap
     * opens the latest intent with its latest extras.
     */
    public void update(Intent openIntent) {
        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses the same PendingIntent
        // and replaces its extras.
        mContentIntent = PendingIntent.getActivity(mContext, 0, openIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // notify with the same id replaces the notification in place. setOnlyAlertOnce keeps each
        // update silent.
        mManager.notify(NOTIFY_ID, build());
    }

    /**
     * A foreground notification cannot be cancelled while the service stays in the foreground,
     * so the service leaves the foreground first.
     */
    public void cancel() {
        // true removes the foreground notification along with the foreground state. The cancel
        // after it removes a notification that was posted only by update.
        mService.stopForeground(true);
        mManager.cancel(NOTIFY_ID);
    }

    private android.app.Notification build() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.car_free)
                .setContentTitle(mTitle)
                .setContentText(mText)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (mContentIntent != null)
            builder.setContentIntent(mContentIntent);
        return builder.build();
    }

    private void createChannel() {
        // Channels exist only from Android 8. Earlier versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.createNotificationChannel(channel);
        }
    }
}

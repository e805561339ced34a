/*
 * Turns progress reports from a service callback into an ongoing system notification with a
 * determinate progress bar. The constructor builds the notification in an indeterminate state with
 * a title and initial text, and getNotification supplies it for startForeground. Each onProgress
 * call with a changed percentage rebuilds it and posts it under the same id, so the shown
 * notification is replaced. Completion, state and abort events are ignored.
 */
package com.lantanix.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.lantanix.android.R;

public class BasicServiceNotificationContainer implements CallbackManager.ServiceCallback {

    private NotificationManager notifyManager;
    private NotificationCompat.Builder builder;
    private int notificationId;
    /**
     * Starts at -1, which no non-negative progress can produce, so the first valid report is
     * always posted.
     */
    private int lastProgress = -1;

    public BasicServiceNotificationContainer(int notificationId, Context cxt, String title, String initText) {
        notifyManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationId = notificationId;
        builder = new NotificationCompat.Builder(cxt);
        Bitmap lgIcon = BitmapFactory.decodeResource(cxt.getResources(),  R.drawable.nav_logo);
        builder.setContentTitle(title)
                .setContentText(initText)
                .setLargeIcon(lgIcon)
                .setSmallIcon(R.drawable.nav_logo)
                .setProgress(0, 0, true);
    }

    public Notification getNotification() {
        return builder.build();
    }

    public void onProgress(long progress, long total) {
        // don't compute if div0 error will occur
        if (total != 0) {
            // Computed in long before the cast; for example progress 512 of total 2048 gives 25,
            // and the text reads "0.5 KB / 2.0 KB".
            int progressPercent = (int) (100 * progress / total);
            // Byte-level reports within the same percent are dropped, which limits notify calls.
            if (progressPercent != lastProgress) {
                lastProgress = progressPercent;

                builder.setProgress(100, progressPercent, false);
                builder.setContentText(String.format("%1$.1f KB / %2$.1f KB",
                        progress / 1024.0f, total / 1024.0f));
                notifyManager.notify(notificationId, builder.build());
            }
        }
    }

    public void onComplete(int errorCode, String errorMsg){}

    public void onStateChanged(String uniqueId, CallbackManager.ServiceState newState){}

    public void onAborted(int errorCode, String errorMsg){}

}

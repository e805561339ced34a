/*
 * Builds the foreground notification for MediaPlayerService, with a title, the file name, icons
 * and one button that toggles between play and pause. The button's PendingIntent sends a start
 * command carrying EXTRA_PLAY or EXTRA_PAUSE, which onStartCommand handles and then replaces this
 * notification with a new container.
 */
package com.lantanix.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.lantanix.android.R;

public class MediaPlayerServiceNotificationContainer {

	private NotificationCompat.Builder builder;
	private int notificationId;

	public MediaPlayerServiceNotificationContainer(int notificationId, Context cxt, String initText, boolean isPaused) {
		this.notificationId = notificationId;
		builder = new NotificationCompat.Builder(cxt);

		Bitmap lgIcon = BitmapFactory.decodeResource(cxt.getResources(), R.drawable.filetype_music_lrg);
		String title = cxt.getResources().getString(R.string.media_preview_notification_title);
		builder.setContentTitle(title)
				.setContentText(initText)
				.setLargeIcon(lgIcon)
				.setSmallIcon(R.drawable.nav_logo);

		String actionText = cxt.getResources().getString(isPaused ? R.string.media_preview_play : R.string.media_preview_pause);
		int actionIconRes = isPaused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause;
		// Different request codes keep the play and pause PendingIntents apart, because
		// PendingIntent matching ignores extras and FLAG_UPDATE_CURRENT would otherwise overwrite
		// one with the other.
		int requestCode = isPaused ? 11 : 22;
		Intent serviceIntent = new Intent(cxt, MediaPlayerService.class);
		// Only the presence of the extra matters; onStartCommand checks it with hasExtra.
		serviceIntent.putExtra(isPaused ? MediaPlayerService.EXTRA_PLAY : MediaPlayerService.EXTRA_PAUSE, true);
		builder.addAction(actionIconRes, actionText, PendingIntent.getService(cxt,requestCode,serviceIntent,PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public Notification getNotification() {
		return builder.build();
	}
}

/*
 * Plays a single media file inside an Android service that callers start and bind through
 * startMediaPlayer. onBind creates the shared MediaPlayer and starts playback. onStartCommand
 * switches to a new path while the player exists, and handles the play and pause extras sent by
 * the notification button. Every state change rebuilds the foreground notification through
 * updateServiceNotification. UI controls from MediaBinder act on the same mPlayer, and completion,
 * task removal or forceEndPlayer drop foreground state and call stopSelf, after which onDestroy
 * releases the player.
 */
package com.lantanix.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.view.Surface;
import android.widget.MediaController;

import com.lantanix.android.util.Log;
import com.lantanix.android.util.Util;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class MediaPlayerService extends Service {

	private static final String TAG = MediaPlayerService.class.getSimpleName();

	public static final String EXTRA_MEDIA_PATH = "media_path";

	public static final String EXTRA_PAUSE = "pause";

	public static final String EXTRA_PLAY = "play";

	private static final int MEDIA_PLAYER_NOTIFICATION_ID = 43;

	/**
	 * Created only in onBind, reused by onStartCommand and WrappedMediaControl, and released in
	 * onDestroy.
	 */
	private MediaPlayer mPlayer;

	private MediaPlayer.OnCompletionListener mExternalCompletionListener;

	private MediaPlayer.OnErrorListener mExternalErrorListener;

	/**
	 * The three external listeners are set through MediaBinder and stay null until a client
	 * registers one.
	 */
	private OnPlayStateChangedListener mExternalPlayStateListener;

	/**
	 * Non-null only after onBind succeeds and until onDestroy, so WrappedMediaControl treats it as
	 * the "service is bound" test.
	 */
	private MediaBinder mBinder;

	/**
	 * Path currently loaded in mPlayer; onStartCommand compares against it to decide whether a new
	 * file must be played.
	 */
	private String mMediaPath;

	private MediaPlayerServiceNotificationContainer serviceNotification;
	/**
	 * Last path segment shown as the notification text; set only in onStartCommand, so a
	 * notification built before that shows an empty string.
	 */
	private String mediaFileName;

	/**
	 * Reports "not playing" to the client before ending the service, so the UI can update while
	 * the binder is still usable.
	 */
	MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			Log.i(TAG, "mediaPlayer onCompletion");
			if (mExternalPlayStateListener != null)
				mExternalPlayStateListener.onPlayStateChanged(false);
			forceEndPlayer();
		}
	};

	MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			Log.i(TAG, "mediaPlayer onError: what=" + what + "; extra=" + extra);
			// When no external listener handles the error, returning false makes MediaPlayer go on
			// to call mCompletionListener, which ends the service.
			return mExternalErrorListener != null ? mExternalErrorListener.onError(mediaPlayer, what, extra) : false;
		}
	};

	/**
	 * Utility helper to kick off the media service
	 *
	 * @param cxt           context used to start and bind the service
	 * @param mediaPath     of the media file to play
	 * @param startCxn      ServiceConnection that binds to the service
	 * @return true if the service could be bound
	 */
	public static boolean startMediaPlayer(Context cxt, String mediaPath, ServiceConnection startCxn) {
		Log.i(TAG, "startMediaPlayer");

		boolean startSuccess = false;

		if (mediaPath == null) return false;

		// only non-video media is started as a standalone (foreground) service
		String ext = Util.getExtension(mediaPath);
		Intent serviceIntent = new Intent( cxt, MediaPlayerService.class );
		serviceIntent.putExtra( EXTRA_MEDIA_PATH, mediaPath );
		// For example "song.mp3" is started and bound, while a video path is only bound, so that
		// service lives only as long as a client stays bound.
		if (ext != null && Util.isMedia(ext) && !Util.isVideo(ext)) {
			cxt.startService( serviceIntent );
		}
		// A true result only means binding was requested; onBind can still return null if the file
		// fails to prepare.
		startSuccess = cxt.bindService( serviceIntent, startCxn, BIND_AUTO_CREATE);

		return startSuccess;
	}


	@Override
	public @Nullable IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");

		mMediaPath = intent.getStringExtra(EXTRA_MEDIA_PATH);

		// A bind with no path and no player is refused; with an existing player, a path-less bind
		// still gets a binder without restarting playback.
		if (mPlayer == null) {
			if (mMediaPath == null) return null;
			mPlayer = new MediaPlayer();
		}

		// On failure the binding is refused.
		if (mMediaPath != null && !playMediaPath()) return null;

		mBinder = new MediaBinder();
		return mBinder;
	}

	/**
	 * Plays mMediaPath from its start. On failure the player stays reset, the service is ended and
	 * false is returned.
	 */
	private boolean playMediaPath() {
		// reset puts the player back in the idle state, so setDataSource is valid whatever state
		// the previous file left it in.
		mPlayer.reset();
		try {
			mPlayer.setDataSource(mMediaPath);
			mPlayer.prepare();
		} catch (IOException e) {
			// Only IOException is caught here; forceEndPlayer removes the notification and calls
			// stopSelf.
			forceEndPlayer();
			return false;
		}
		// Listeners are attached only after a successful prepare, just before playback begins.
		mPlayer.setOnCompletionListener(mCompletionListener);
		mPlayer.setOnErrorListener(mErrorListener);
		mPlayer.start();
		return true;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");

		if (mPlayer != null)
			mPlayer.release();
		mBinder = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		if (intent == null) {
			// A sticky restart after process death has no path to play.
			stopSelf();
			return START_NOT_STICKY;
		}
		String mediaPath = intent.getStringExtra(MediaPlayerService.EXTRA_MEDIA_PATH);
		if (mediaPath != null) {
			// With mPlayer still null, the new path is not played here; playback waits for onBind
			// to create the player.
			mediaFileName = new File(mediaPath).getName();
			// A live service keeps its first binder, so onBind is not called again for a new path.
			if (mPlayer != null && !mediaPath.equals(mMediaPath)) {
				mMediaPath = mediaPath;
				if (!playMediaPath()) return START_NOT_STICKY;
				updateServiceNotification(false);
			}
		}

		// The first start command puts the service in the foreground in the playing state even
		// when no play or pause extra is present.
		if (serviceNotification == null)
			updateServiceNotification(false);

		// Pause is handled before play, so an intent carrying both extras ends up playing.
		if (intent.hasExtra(EXTRA_PAUSE) && mPlayer != null) {
			mPlayer.pause();
			if (mExternalPlayStateListener != null)
				mExternalPlayStateListener.onPlayStateChanged(false);
			updateServiceNotification(true);
		}

		if (intent.hasExtra(EXTRA_PLAY) && mPlayer != null) {
			mPlayer.start();
			if (mExternalPlayStateListener != null)
				mExternalPlayStateListener.onPlayStateChanged(true);
			updateServiceNotification(false);
		}

		// A sticky restart arrives with a null intent, which the check at the top of this method
		// handles.
		return START_STICKY;
	}

	private void updateServiceNotification(boolean isPaused) {
		// A new container is built on every change and posted under the same ID, so it replaces
		// the previous notification and its button.
		serviceNotification = new MediaPlayerServiceNotificationContainer(MEDIA_PLAYER_NOTIFICATION_ID,
				this, mediaFileName != null ? mediaFileName : "", isPaused);
		startForeground(MEDIA_PLAYER_NOTIFICATION_ID, serviceNotification.getNotification());
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Swiping the app out of the recent tasks ends playback rather than leaving the service
		// running.
		forceEndPlayer();
	}

	private void forceEndPlayer() {
		Log.i(TAG, "forceEndPlayer");
		// true also removes the notification.
		stopForeground(true);
		stopSelf();
	}

	private void setSurface(Surface surface) {
	}

	// Used to control the media player from the UI
	private class WrappedMediaControl implements MediaController.MediaPlayerControl {

		/**
		 * The start context, connection and path are kept so that resumeService can restart and
		 * rebind the service later.
		 */
		private Context startCxt;
		private ServiceConnection startCxn;
		private String mediaPath;

		public WrappedMediaControl(Context startCxt, String mediaPath, ServiceConnection startCxn) {
			this.startCxt = startCxt;
			this.mediaPath = mediaPath;
			this.startCxn = startCxn;
		}

		// MediaPlayerControl Implementation

		@Override
		public void start() {
			// Commands act only while the service is bound; otherwise the call just triggers a
			// rebind and does nothing now.
			if (resumeService()) {
				mPlayer.start();
				updateServiceNotification(false);
			}
		}

		@Override
		public void pause() {
			if (resumeService()) {
				mPlayer.pause();
				updateServiceNotification(true);
			}
		}

		@Override
		public int getDuration() {
			// The queries report 0 or false once the binder is gone, instead of touching the
			// player.
			return mBinder != null ? mPlayer.getDuration() : 0;
		}

		@Override
		public int getCurrentPosition() {
			return mBinder != null ? mPlayer.getCurrentPosition() : 0;
		}

		@Override
		public void seekTo(int i) {
			if (resumeService())
				mPlayer.seekTo(i);
		}

		@Override
		public boolean isPlaying() {
			return mBinder != null ? mPlayer.isPlaying() : false;
		}

		@Override
		public int getBufferPercentage() {
			return 0;
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		@Override
		public int getAudioSessionId() {
			return 0;
		}

		// restarts and rebinds the service if it is no longer bound
		private boolean resumeService() {
			boolean wasResumed = false;
			if (mBinder == null) {
				// The rebind is asynchronous, so this control's player cannot be used yet.
				if (startCxn != null && startCxt != null)
					startMediaPlayer(startCxt, mediaPath, startCxn);
			} else {
				wasResumed = true;
			}

			return wasResumed;
		}
	}

	public interface OnPlayStateChangedListener {

		void onPlayStateChanged(boolean isPlaying);

	}

	public class MediaBinder extends Binder {

		public MediaBinder() {
		}

		public MediaController.MediaPlayerControl getMediaPlayerControl(Context cxt, ServiceConnection connection) {
			// The control keeps the path as it is at this call, which resumeService reuses when it
			// rebinds.
			return new WrappedMediaControl(cxt, mMediaPath, connection);
		}

		public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
			mExternalErrorListener = onErrorListener;
		}

		public void setPlayStateListener(OnPlayStateChangedListener onPlayStateChangedListener) {
			mExternalPlayStateListener = onPlayStateChangedListener;
		}

		public void provideSurface(Surface surface) {
			setSurface(surface);
		}

		public void forceEndPlayer() {
			MediaPlayerService.this.forceEndPlayer();
		}
	}
}

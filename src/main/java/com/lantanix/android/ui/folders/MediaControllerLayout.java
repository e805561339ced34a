/*
 * A custom playback bar that drives a MediaController.MediaPlayerControl with play/pause,
 * one-second skip buttons, a seek bar and time labels. A Handler loop repeatedly posts
 * SHOW_PROGRESS to refresh the bar and rearm itself, and stops after several paused ticks, while
 * dragging, or once hidden. Seeking maps the bar's 0 to 1000 range onto the media duration.
 * setMediaPlayer must run before show() or any SHOW_PROGRESS is handled, since both read
 * mMediaPlayer directly.
 */
package com.lantanix.android.ui.folders;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantanix.android.R;

import java.util.Formatter;
import java.util.Locale;

public class MediaControllerLayout extends LinearLayout {

    private static final String TAG = MediaControllerLayout.class.getSimpleName();

    private static final int SHOW_PROGRESS = 2;
    private boolean mDragging = false;
    /**
     * Starts true, so the first show() skips the fade-in unless show(true) clears it.
     */
    private boolean mShowing = true;
    private MediaController.MediaPlayerControl mMediaPlayer;
    private ImageButton pause, fw, rw;
    private SeekBar seek;
    private TextView currentTime, endTime;

    private Handler mHandler = new Handler() {

        private static final int MESSAGE_POLL_DELAY_PAUSED = 500;
        // While paused the loop runs at most this many extra ticks: retries 1 to 6 rearm it and
        // the seventh paused tick stops.
        private static final int NUM_PAUSE_RETRIES = 6;
        private int pauseRetries = 0;

        @Override
        public void handleMessage( final Message msg ) {
            switch (msg.what) {
                case SHOW_PROGRESS:
                    // pos is the playback position in ms, or 0 while dragging or with no player.
                    int pos = setProgress();
                    if (mMediaPlayer.isPlaying()) {
                        pauseRetries = 0;
                    } else {
                        pauseRetries++;
                    }

                    if (! mDragging && mShowing && pauseRetries <= NUM_PAUSE_RETRIES) {
                        Message message = obtainMessage(SHOW_PROGRESS);
                        if (pauseRetries > 0) {
                            // Delays align the next tick to a boundary; at pos 2300 a paused tick
                            // waits 500 - 300 = 200 ms, a playing tick waits 1000 - 300 = 700 ms,
                            // landing on 2500 and 3000.
                            sendMessageDelayed(message, MESSAGE_POLL_DELAY_PAUSED - (pos % MESSAGE_POLL_DELAY_PAUSED));
                        } else {
                            sendMessageDelayed(message, 1000 - (pos % 1000));
                        }
                    }
                    setPlayButtonState(mMediaPlayer.isPlaying());
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(final SeekBar bar) {
            mDragging = true;
            // Stops the polling loop so it does not move the thumb under the user's finger.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long duration = mMediaPlayer.getDuration();
            // Maps the 0 to 1000 bar range to ms; progress 250 of a 90000 ms clip gives 22500.
            long newposition = (duration * progress) / 1000L;
            mMediaPlayer.seekTo((int) newposition);
            if (currentTime != null)
                currentTime.setText(stringForTime( (int) newposition));
        }

        @Override
        public void onStopTrackingTouch(final SeekBar bar) {
            mDragging = false;
            setProgress();
            setPlayButtonState(mMediaPlayer.isPlaying());
            // Restarts the polling loop that onStartTrackingTouch stopped.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    public MediaControllerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setupView(context);
    }

    private void setupView(Context context) {
        setOrientation(HORIZONTAL);

        final LayoutInflater factory = LayoutInflater.from(context);
        // Inflating with attachToRoot true returns this layout itself, so the lookups below search
        // the inflated children.
        final View v = factory.inflate(R.layout.media_controller, this, true);

        fw = (ImageButton) v.findViewById(R.id.ffwd);
        rw = (ImageButton) v.findViewById(R.id.rew);
        pause = (ImageButton) v.findViewById(R.id.pause);
        seek = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        currentTime = (TextView) v.findViewById(R.id.time_current);
        endTime = (TextView) v.findViewById(R.id.time);
    }

    public void show( final boolean show ) {
        if (show) {
            // show(true) clears mShowing so show() redoes the refresh, focus and fade-in even when
            // already visible; show(false) calls show() unchanged.
            mShowing = false;
        }
        show();
    }

    public void show() {
        if (!mShowing) {
            setProgress();
            if (pause != null) {
                pause.requestFocus();
            }
            mShowing = true;
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(200);
            setVisibility(View.VISIBLE);

            startAnimation(anim);
        }
        setPlayButtonState(mMediaPlayer.isPlaying());
        // Always restarts polling, even when already shown.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    public void hide() {
        if (mShowing) {
            // Removes queued ticks; any tick already running sees mShowing false and does not
            // rearm.
            mHandler.removeMessages(SHOW_PROGRESS);
            mShowing = false;

            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                // empty
                @Override
                public void onAnimationStart( final Animation animation ) {
                }

                // empty
                @Override
                public void onAnimationRepeat( final Animation animation ) {
                }

                @Override
                public void onAnimationEnd( final Animation animation ) {
                    // On animation end, make it invisible
                    setVisibility(View.GONE);
                }
            });
            startAnimation(anim);
        }
    }

    private int setProgress() {
        // Leaves the bar and labels untouched while dragging, so the user's thumb position stands.
        if (mMediaPlayer == null || mDragging) {
            return 0;
        }
        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        if (duration > 0) {
            // use long to avoid overflow
            long pos = 1000L * position / duration;
            seek.setProgress( (int) pos);
        }
        int percent = mMediaPlayer.getBufferPercentage();
        // Buffer percentage 0 to 100 is scaled to the bar's 0 to 1000 range.
        seek.setSecondaryProgress(percent * 10);

        endTime.setText(stringForTime(duration));
        currentTime.setText(stringForTime(position));

        return position;
    }

    private void setPlayButtonState( final boolean isPlaying ) {
        // Each call swaps both the icon and the click listener, so the button always does the
        // opposite of the current state.
        if (isPlaying) {
            pause.setImageResource(android.R.drawable.ic_media_pause);
            pause.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick( final View v ) {
                    mMediaPlayer.pause();
                    // Pausing stops the polling loop; the play branch restarts it.
                    mHandler.removeMessages(SHOW_PROGRESS);
                    setPlayButtonState(false);
                }
            });
        } else {
            pause.setImageResource(android.R.drawable.ic_media_play);
            pause.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick( final View v ) {
                    mMediaPlayer.start();
                    mHandler.sendEmptyMessage(SHOW_PROGRESS);
                    setPlayButtonState(true);
                }
            });
        }
    }

    public void setMediaPlayer( final MediaController.MediaPlayerControl player, final boolean isPlaying ) {
        mMediaPlayer = player;
        setPlayButtonState(isPlaying);

        fw.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( final View v ) {
                // go forward by 1 second
                mMediaPlayer.seekTo(Math.min(mMediaPlayer.getDuration(), mMediaPlayer.getCurrentPosition() + 1000));
                setProgress();
            }
        });

        rw.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( final View v ) {
                // go backward by 1 second
                mMediaPlayer.seekTo(Math.max(0, mMediaPlayer.getCurrentPosition() - 1000));
                setProgress();
            }
        });

        // Matches the 1000 scale used by setProgress and onProgressChanged.
        seek.setMax(1000);
        seek.setOnSeekBarChangeListener(mSeekListener);

        setProgress();
        // The first tick is delayed 300 ms after the immediate refresh above.
        mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 300);
    }

    /**
     * Shared by stringForTime; the Formatter appends into this builder, which is reset before each
     * use.
     */
    StringBuilder mFormatBuilder;
    Formatter mFormatter;

    {
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    private String stringForTime( final int timeMs ) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        // 3725000 ms gives 3725 s, so 1 h, 2 min, 5 s and the text 1:02:05; 65000 ms gives 01:05.
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

}

package com.lantanix.android.util;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A Handler that keeps the messages it receives while paused and delivers them again once
 * resumed, so they are processed only while the activity is resumed. It starts paused.
 */
public abstract class PauseHandler extends Handler {

    /**
     * copies of the messages received while paused, in arrival order
     */
    private final Queue<Message> mBufferedMessages = new LinkedList<Message>();

    private boolean mPaused = true;

    /**
     * Resumes processing and re-sends the buffered messages.
     */
    public final void resume() {
        mPaused = false;
        Message message;
        while ((message = mBufferedMessages.poll()) != null) {
            sendMessage(message);
        }
    }

    /**
     * Pauses processing; messages received from now on are buffered if storeMessage allows it.
     */
    public final void pause() {
        mPaused = true;
    }

    /**
     * @return true if the message, received while paused, is to be kept until resume; false drops it
     */
    protected abstract boolean storeMessage(Message message);

    /**
     * Processes a message while not paused.
     */
    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        if (mPaused) {
            if (storeMessage(msg)) {
                // The original is recycled once handleMessage returns, so a copy is kept.
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                mBufferedMessages.offer(copy);
            }
        } else {
            processMessage(msg);
        }
    }
}

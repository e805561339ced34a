/*
 * WebView that fires its own click listener only on a confirmed single tap, that is, after the
 * double-tap timeout passes with no second tap. Every touch event goes through a GestureDetector
 * first, and events the detector reports as handled are withheld from the WebView.
 */
package com.lantanix.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class DeferClickWebView extends WebView {

    private static final String TAG = DeferClickWebView.class.getSimpleName();
    
    private GestureDetector gestureDetect;
    
    private GestureDetector.OnGestureListener singleTapListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i(TAG, "onSingleTapConfirmed()");
            // callOnClick runs the listener set with setOnClickListener, if one is set.
            DeferClickWebView.this.callOnClick();
            return true;
        }
    };

    public DeferClickWebView(Context context) {
        super(context);
        gestureDetect = new GestureDetector(context, singleTapListener);
    }

    public DeferClickWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetect = new GestureDetector(context, singleTapListener);
    }

    public DeferClickWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetect = new GestureDetector(context, singleTapListener);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "onTouchEvent()");
        
        if (gestureDetect.onTouchEvent(event)) {
            // Returning false here means the WebView never sees this event.
            return false;
        }
        
        return super.onTouchEvent(event);
    }
}

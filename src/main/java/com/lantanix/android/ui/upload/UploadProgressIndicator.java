/*
 * Binds one uploading file's progress to a ProgressBar and a cancel ImageView. Construction
 * registers the indicator with UploadService for that file. Progress callbacks are turned into a
 * percentage and posted to a handler. Detaching the bar from its window unregisters the callback,
 * and the cancel view asks UploadService to cancel the same file.
 */
package com.lantanix.android.ui.upload;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lantanix.android.model.HTUploadingFile;
import com.lantanix.android.service.CallbackManager;
import com.lantanix.android.service.UploadService;
import com.lantanix.android.util.Util;

public class UploadProgressIndicator implements CallbackManager.ServiceCallback, View.OnAttachStateChangeListener {

    public static String CURRENT_UPLOAD_FILE_ID = "";

    private ProgressBar progressBar;
    private ImageView cancelButton;
    private HTUploadingFile currentUploadingFile;

    @Override
    public void onViewAttachedToWindow(View view) {

    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Unregistering here stops the service from holding this indicator after its bar leaves
        // the window.
        UploadService.removeCallback(this);
    }

    public UploadProgressIndicator(HTUploadingFile currentUploadingFile, ProgressBar progressBar, ImageView cancelButton) {
        this.progressBar = progressBar;
        this.cancelButton = cancelButton;
        this.currentUploadingFile = currentUploadingFile;
        attachListener();
        addCallback();
    }

    private void addCallback() {
        UploadService.addFileCallback(currentUploadingFile, this);
    }

    private void attachListener() {
        progressBar.addOnAttachStateChangeListener(this);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadService.cancel(currentUploadingFile);
            }
        });
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the indicator, so progress
     * updates run there whatever thread reports them.
     */
    private Handler handler = new Handler();
    private void setProgressBar(final int progressPercent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first progress value switches the bar out of indeterminate mode; later calls
                // skip this step.
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }
                progressBar.setProgress(progressPercent);
                progressBar.invalidate();
            }
        });
    }

    @Override
    public void onProgress(long progress, long max) {
        // Util.normalizeProgress turns the raw progress and max counts into the value passed to
        // setProgress.
        setProgressBar(Util.normalizeProgress(progress, max));
    }

    @Override
    public void onComplete(int errorCode, String errorMsg) {
    }

    @Override
    public void onAborted(int errorCode, String errorMsg) {
    }

    @Override
    public void onStateChanged(String id, CallbackManager.ServiceState state) {

    }
}

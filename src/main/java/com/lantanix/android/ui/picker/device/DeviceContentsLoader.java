/*
 * Produces, on a background thread, a File for a folder path after passing the path through
 * DeviceContentUtil.validPath. As an Observer, the loader turns any notification into a
 * content-changed signal for the loader framework. That signal is posted to a Handler created when
 * the loader is built.
 */
package com.lantanix.android.ui.picker.device;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;

import com.lantanix.android.util.DeviceContentUtil;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class DeviceContentsLoader extends AsyncTaskLoader<File> implements
		Observer {
	/** The TAG */
	@SuppressWarnings("unused")
	private static final String TAG = DeviceContentsLoader.class.getSimpleName();

	/**
	 * A no-argument Handler binds to the Looper of the thread that runs this field initializer,
	 * which is the thread constructing the loader.
	 */
	private final Handler handler = new Handler();

	private String path;

	/** The Constructor */
	public DeviceContentsLoader(Context context, String path) {
		super(context);
		this.path = path;
	}

	// =========================================================================
	// AsyncTaskLoader Methods
	// =========================================================================
	@Override
	public File loadInBackground() {
		// Only wraps the path after validPath; the folder's children are listed later, by the
		// adapter that receives this File.
		return new File(DeviceContentUtil.validPath(this.path));
	}

	// =========================================================================
	// Observer Methods
	// =========================================================================
	@Override
	public void update(Observable observable, Object object) {
		// update may arrive on any thread, so onContentChanged is deferred to the Handler's thread
		// instead of being called directly.
		handler.post(new Runnable() {
			@Override
			public void run() {
				DeviceContentsLoader.this.onContentChanged();
			}
		});
	}
}

/*
 * Shows a progress bar inside a settings row and hides it when the reported total is above a size
 * threshold. setProgress stores the normalized value and a visibility flag in fields and posts the
 * change to the bar. onCreateView reapplies the last stored state whenever the row's view is
 * inflated again. Calls to setProgress made before the first view exists are not recorded, because
 * the value is stored only while a bar is attached.
 */
package com.lantanix.android.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lantanix.android.R;
import com.lantanix.android.util.Util;

public class ProgressPreference extends Preference {

    /**
     * Sentinel meaning no progress has been stored yet; while it holds, setUpViews leaves the
     * layout's default visibility alone.
     */
    private static final int NO_PROGRESS = -1;

    private int lastReqProgress = NO_PROGRESS;
    private ProgressBar progress;
    private boolean isVisible;

    public ProgressPreference( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
    }

    public ProgressPreference( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public ProgressPreference( Context context ) {
        this( context, null, 0 );
    }

	@Override
	protected View onCreateView( ViewGroup parent ) {
		View root = View.inflate( getContext(), R.layout.ht_progress_preference, null );
		setUpViews( root );
		return root;
	}

	private void setUpViews( View root ) {
		progress = (ProgressBar)root.findViewById( R.id.progress );
		// The row view can be recreated, so a newly inflated bar gets the last stored value and
		// visibility.
		if ( lastReqProgress > NO_PROGRESS && progress != null ) {
		    if ( isVisible ) {
		        progress.setVisibility( View.VISIBLE );
		        progress.setProgress( lastReqProgress );
		    }
		    else {
		        progress.setVisibility( View.GONE );
		    }
		}
	}

    public void setProgress( final long curr, long total ) {
        // progress is hidden for totals above one terabyte
        isVisible = ( total <= 1099511627776L );
        // Clamps the current amount to the total: curr 150 with total 100 becomes 100 before
        // normalizing.
        final long current = ( curr > total ? total : curr );

		if ( progress != null ) {
			lastReqProgress = Util.normalizeProgress( current, total );
			// View.post runs the update on the bar's UI thread, so callers on other threads do not
			// touch the view directly.
			progress.post( new Runnable() {

                @Override
                public void run() {
                    if ( !isVisible ) {
                        progress.setVisibility( View.GONE );
                    }
                    else {
                        progress.setVisibility( View.VISIBLE );
                        progress.setProgress( lastReqProgress );
                    }
                }
			    
			});
	    }
	}
}

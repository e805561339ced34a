package com.lantanix.android.ui.tracker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Image view that slides the old image out and the new image in when the image changes in a given direction.
 *
 */
public class FlipFlopImageView extends FrameLayout {
	private ImageView main;
	private ImageView flop;
	public static final int TRANSITION_TIME = 150;

	public FlipFlopImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// instantiate our ImageViews
		main = new ImageView(context, attrs);
		flop = new ImageView(context, attrs);

		// flop is added first so main draws above it.
		addView(flop);
		addView(main);
	}

	public void setImageResource(int resid) {
		main.setImageResource(resid);
	}

	/**
	 * A null direction, as from fromIndices with equal indices, swaps the image without animating.
	 */
	public void setImageResource(int resid, Direction d) {
		if (d == null) {
			setImageResource(resid);
		} else {
			// set Flop image to what is currently in Main
			flop.setImageDrawable(main.getDrawable());

			// translate Flop and have it leaving view
			flop.setTranslationX(0);
			// getWidth() is 0 before layout, in which case neither image visibly slides.
			int d_int_left = getWidth();
			int d_int_right = -d_int_left;
			// LEFT moves the old image out to the right and brings the new one in from the left.
			int flopDest = d == Direction.LEFT ? d_int_left : d_int_right; //Negation of incoming
			flop.animate().translationX(flopDest).setDuration(TRANSITION_TIME).start();

			// set Main to new image and enable animations
			main.setImageResource(resid);
			int mainDest = d == Direction.LEFT ? d_int_right : d_int_left;
			main.setTranslationX(mainDest); // effectively invisible, unless we are transitioning back already
			main.animate().translationX(0).setDuration(TRANSITION_TIME).start();
		}
	}

	public enum Direction {
		LEFT, RIGHT;

		public static Direction fromIndices(int orig, int dest) {
			if (dest > orig) {
				return RIGHT;
			} else if (dest < orig) {
				return LEFT;
			} else {
				return null;
			}
		}
	}
}

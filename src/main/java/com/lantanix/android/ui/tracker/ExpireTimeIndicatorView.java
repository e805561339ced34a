/*
 * Draws a small ring that fills as a message nears expiry, with a colored days-left label beneath
 * it. Both are derived from a sent time and an expiration time in epoch seconds, compared against
 * the current clock. Each setter stores its time, drops the cached interpolators, and recomputes
 * the ring angle and the ring color (kept in fgPaint and copied to the label); setExpirationTime
 * also recomputes the label text. Visibility is applied only once both times are known, and
 * outside visibility requests only set a flag that shouldShow honours.
 */
package com.lantanix.android.ui.tracker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantanix.android.R;

/**
 * Shows a color-coded countdown graphic and a short text label with the days left until expiration.  Hides itself once the
 * expiration lies more than two weeks in the past.  Has setters for the sent and expiration times.
 *
 */
public class ExpireTimeIndicatorView extends LinearLayout {
	private CountdownGraphic countdownGraphic;
	private TextView label;

	private Paint bgPaint;
	private Paint fgPaint;
	private Paint erasePaint;

	/**
	 * Color used before the weighted midpoint; the three interpolators below each turn the current
	 * time into one HSV channel.
	 */
	private float[] underflowColorHSV;
	private UnderflowLinearFloatInterpolator colorHInter;
	private UnderflowLinearFloatInterpolator colorSInter;
	private UnderflowLinearFloatInterpolator colorVInter;

	private Long expirationTime;
	private Long sentTime;

	private float[] startColorHSV;
	private float[] endColorHSV;
	
	/**
	 * Weights for blending the crunch-time start with the plain sent/expiry midpoint in
	 * getWeightedMidpointTime, three parts to one.
	 */
	private static final long CRUNCH_TIME_WEIGHT = 3;
	private static final long EXPIRE_MIDPOINT_WEIGHT = 1;

	/**
	 * 72 hours in seconds; every time here is in epoch seconds, matching
	 * System.currentTimeMillis() / 1000.
	 */
	private static final long CRUNCH_TIME = 72 * 60 * 60;

	/**
	 * Set when GONE is requested through the overridden setVisibility; while true, shouldShow
	 * returns false.
	 */
	private boolean forceHide = false;
	private static final long LABEL_FONT_SIZE_SP = 8;
	
	public ExpireTimeIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		// init colors from resources
		Resources res = context.getResources();
		startColorHSV = new float[3];
		endColorHSV = new float[3];
		underflowColorHSV = new float[3];
		Color.colorToHSV(res.getColor(R.color.expireIndicator_color_ok), underflowColorHSV);
		Color.colorToHSV(res.getColor(R.color.expireIndicator_color_warning), startColorHSV);
		Color.colorToHSV(res.getColor(R.color.expireIndicator_color_urgent), endColorHSV);

		// Shifts the urgent hue by 360 in either direction when that brings it closer to the
		// warning hue, so the hue interpolation takes the short way round.
		rotateHues(startColorHSV, endColorHSV);

		// backgrounds first
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setColor(res.getColor(R.color.divider_light_gray));

		// init foreground vars
		fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Paints the center white over the filled pie to cut it down to a ring.
		erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		erasePaint.setColor(Color.WHITE);

		countdownGraphic = new CountdownGraphic(context);
		LayoutParams bounds = countdownGraphic.getBounds();
		bounds.gravity = Gravity.CENTER_HORIZONTAL;
		addView(countdownGraphic, bounds);

		// add label
		label = new TextView(context);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, LABEL_FONT_SIZE_SP);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(label, lp);
	}

	public class CountdownGraphic extends View {
		private static final int OUTER_DIAMETER = 20;

		private int computedAngle = 0;
		private RectF outerOvalBoundsF = new RectF();
		private Rect outerOvalBounds = new Rect();
		private RectF innerOvalBoundsF = new RectF();
		private static final long VERTICAL_CHART_ANGLE = -90;

		public CountdownGraphic(Context context) {
			super(context);
		}

		public LayoutParams getBounds() {
			// convert OUTER_DIAMETER "in dip" to pixels
			int diameterDp =
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, OUTER_DIAMETER, getResources().getDisplayMetrics());
			return new LayoutParams(diameterDp, diameterDp);
		}

		private MidpointLinearLongInterpolator angleInterpolator;

		@Override
		protected void onDraw(Canvas canvas) {
			// fill background with white
			canvas.drawColor(Color.WHITE);

			// create predefined ovals
			canvas.getClipBounds(outerOvalBounds);
			outerOvalBoundsF.set(outerOvalBounds);
			// Ring thickness is one fifth of the width: insetting by unit on each side leaves an
			// inner oval three fifths as wide, so a 50 px view gives a 10 px ring.
			float unit = (outerOvalBoundsF.right - outerOvalBoundsF.left) / 5;
			innerOvalBoundsF.set(outerOvalBoundsF);
			innerOvalBoundsF.inset(unit, unit);

			// draw background ovals
			canvas.drawOval(outerOvalBoundsF, bgPaint);

			// draw foreground arc
			canvas.drawArc(outerOvalBoundsF, VERTICAL_CHART_ANGLE - computedAngle, computedAngle, true, fgPaint);
			// The arc starts at -90 minus computedAngle and sweeps computedAngle, so it always
			// ends at -90, the top; with computedAngle -90 it starts at 0 and sweeps -90. This
			// white oval must be drawn after the arc to hollow it into a ring.
			canvas.drawOval(innerOvalBoundsF, erasePaint);
		}

		/**
		 * Maps now to 0 at sentTime, -180 at the weighted midpoint and -360 at expirationTime,
		 * clamped outside that span, and stores the result for onDraw. The interpolator is reused
		 * until a setter nulls it. Returns -1 and leaves computedAngle unchanged while either time
		 * is missing.
		 */
		private int computeAngle() {
			if (sentTime != null && expirationTime != null) {
				if (angleInterpolator == null) {
					angleInterpolator =
							new MidpointLinearLongInterpolator(
									sentTime, 0,
									getWeightedMidpointTime(), -180,
									expirationTime, -360);
				}

				// With sent 0, expiry 604800 and midpoint 334800, a current time of 167400 gives
				// -90, a quarter ring.
				computedAngle = (int) angleInterpolator.compute(System.currentTimeMillis() / 1000);
				return computedAngle;

			}
			return -1;
		}

		private void setAngle(int newAngle) {
			computedAngle = newAngle;
		}
	}

	/**
	 * The cached interpolators are reset because they captured the old times. updateText reads
	 * expirationTime, so it must run after the field is set. If sentTime is still null, fgPaint
	 * keeps its previous color, and so does the label.
	 */
	public void setExpirationTime(long expireTime) {
		expirationTime = expireTime;

		// recompute values
		countdownGraphic.angleInterpolator = null;
		countdownGraphic.computeAngle();

		colorHInter = null;
		colorSInter = null;
		colorVInter = null;
		computeColor();
		updateText();

		// Goes to the superclass directly because the override in this class only records a hide
		// request.
		if (sentTime != null && expirationTime != null) {
			ExpireTimeIndicatorView.super.setVisibility(shouldShow() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Does the same recomputation but leaves the label text alone. When both times are known, it
	 * copies the new ring color to the label, so either call order ends with matching colors.
	 */
	public void setSentTime(long sendTime) {
		sentTime = sendTime;

		// recompute values
		countdownGraphic.angleInterpolator = null;
		countdownGraphic.computeAngle();

		colorHInter = null;
		colorSInter = null;
		colorVInter = null;
		computeColor();

		if (sentTime != null && expirationTime != null) {
			label.setTextColor(fgPaint.getColor());
			ExpireTimeIndicatorView.super.setVisibility(shouldShow() ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Shows the fully expired state without consulting the times: a full ring in the urgent color
	 * and the expired label. It also makes the view visible even after a hide request, though
	 * forceHide stays set.
	 */
	public void forceExpired() {
		countdownGraphic.setAngle(-360);
		fgPaint.setColor(Color.HSVToColor(endColorHSV));
		label.setText(getResources().getString(R.string.expire_short_expired));
		super.setVisibility(View.VISIBLE);
	}

	/**
	 * Any value other than GONE clears the flag. The real visibility changes only on the next
	 * setter call or on forceExpired.
	 */
	@Override
	public void setVisibility(int visibility) {
		// only records the request to hide; the actual visibility is decided by shouldShow()
		forceHide = visibility == View.GONE;
	}

	/**
	 * expirationTime must be set, since it is unboxed. Returns false when hiding was requested,
	 * when expirationTime is zero or negative, or when expiry passed more than 14 days ago. For
	 * example, 15 days past gives daysLeft -15 and false.
	 */
	public boolean shouldShow() {
		if (forceHide) {
			return false;
		}

		if (expirationTime > 0) {
			long now = System.currentTimeMillis() / 1000;
			float daysLeft = ((float) (expirationTime - now)) / (24 * 3600);
			if (daysLeft < -14) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Interpolates each HSV channel separately: the ok color before the weighted midpoint, then
	 * linear from warning to urgent up to expirationTime, then urgent. The color therefore jumps
	 * from ok to warning at the midpoint. Returns white and leaves fgPaint untouched unless both
	 * times are set.
	 */
	private int computeColor() {
		int genColor = Color.WHITE;

		if (sentTime != null && expirationTime != null) {
			// create needed components
			if (colorHInter == null) {
				long midTime = getWeightedMidpointTime();
				colorHInter =
						new UnderflowLinearFloatInterpolator(underflowColorHSV[0], midTime, startColorHSV[0], expirationTime, endColorHSV[0]);
				colorSInter =
						new UnderflowLinearFloatInterpolator(underflowColorHSV[1], midTime, startColorHSV[1], expirationTime, endColorHSV[1]);
				colorVInter =
						new UnderflowLinearFloatInterpolator(underflowColorHSV[2], midTime, startColorHSV[2], expirationTime, endColorHSV[2]);
			}

			float[] genHSV = new float[3];
			long now = System.currentTimeMillis() / 1000;
			genHSV[0] = colorHInter.compute(now);
			genHSV[1] = colorSInter.compute(now);
			genHSV[2] = colorVInter.compute(now);
			genColor = Color.HSVToColor(genHSV);

			fgPaint.setColor(genColor);
		}

		return genColor;
	}

	private void updateText() {
		// color text
		label.setTextColor(fgPaint.getColor());

		String labelText = getLabel();
		label.setText(labelText);
	}

	private String getLabel() {
		long now = System.currentTimeMillis() / 1000;
		float daysLeft = ((float) (expirationTime - now)) / (24 * 3600);
		Resources res = getResources();
		String labelText;
		// Any negative value reads as expired. Values from 0 up to 1 are raised to 1 so the label
		// never shows 0, and others round to nearest: 2.4 gives 2, 2.6 gives 3.
		if (daysLeft < 0) {
			labelText = res.getString(R.string.expire_short_expired);
		} else {
			if (daysLeft < 1) {
				daysLeft = 1;
			}
			int daysLeftRound = Math.round(daysLeft);

			labelText = res.getString(R.string.expire_short_format, daysLeftRound);
		}
		return labelText;
	}

	/** Compute time that is a suitable midpoint for the displayed file */
	public long getWeightedMidpointTime() {
		long crunchTimeAbsolute = expirationTime - CRUNCH_TIME;

		long expireMidpoint = (expirationTime + sentTime) / 2;
		// Sent 0 and expiry 604800 (7 days) give crunch 345600 and plain midpoint 302400, so the
		// result is (3*345600 + 302400)/4 = 334800, which is 75 hours before expiry. When expiry
		// is under about 62 hours after sending, the result falls before sentTime.
		long weightedMidpoint =
				(CRUNCH_TIME_WEIGHT * crunchTimeAbsolute + EXPIRE_MIDPOINT_WEIGHT * expireMidpoint) /
				(CRUNCH_TIME_WEIGHT + EXPIRE_MIDPOINT_WEIGHT);
		return weightedMidpoint;
	}

	/** Rotates hsvOut's hue by a full turn if that makes the hue distance to hsvIn shorter */
	public static void rotateHues(float[] hsvIn, float[] hsvOut) {
		// pick the shortest path between the two
		float dAsIs = Math.abs(hsvIn[0] - hsvOut[0]);
		float dUp = Math.abs(hsvIn[0] - (hsvOut[0] + 360));
		float dDown = Math.abs(hsvIn[0] - (hsvOut[0] - 360));
		float shortChoice = Math.min(Math.min(dAsIs, dUp), dDown);
		// For hues 350 and 10 the distances are 340, 20 and 700, so the output becomes 370 and the
		// interpolation crosses 360 instead of sweeping back past 180.
		if (shortChoice == dUp) {
			hsvOut[0] += 360;
		} else if (shortChoice == dDown) {
			hsvOut[0] -= 360;
		}
	}

	/**
	 * Piecewise-linear map through three points, clamped to startY before startX and to endY from
	 * endX on.
	 */
	public static class MidpointLinearLongInterpolator {
		private long startX;
		private long startY;
		private long midX;
		private long midY;
		private long endX;
		private long endY;

		public MidpointLinearLongInterpolator(long startX, long startY, long midX, long midY, long endX, long endY) {
			this.startX = startX;
			this.startY = startY;
			this.midX = midX;
			this.midY = midY;
			this.endX = endX;
			this.endY = endY;
		}

		public long compute(long at) {
			//TODO perform dir sanity check on construction
			long dir = startX < endX ? 1 : -1;

			// compare along the direction of the range so descending ranges work as well
			long dirAt = at * dir;
			long startX = this.startX * dir;
			long midX = this.midX * dir;
			long endX = this.endX * dir;

			// A segment is entered only when its X range is non-empty, so getLinear never divides
			// by zero; each boundary point belongs to the later segment.
			if (dirAt < startX)
				return startY;
			else if (dirAt < midX)
				return getLinear(at, this.startX, this.startY, this.midX, this.midY);
			else if (dirAt < endX)
				return getLinear(at, this.midX, this.midY, this.endX, this.endY);
			else
				return endY;
		}

		private long getLinear(long at, long startX, long startY, long endX, long endY) {
			float m = ((float) (endY - startY)) / (endX - startX);
			long dX = at - startX;

			// Float slope times the offset, truncated toward zero by the cast.
			long computedY = startY + (long) (dX * m);
			return computedY;
		}
	}

	/**
	 * Single-segment form of the class above. Before startX it returns underflowY rather than
	 * startY, so the value can sit elsewhere until the segment begins.
	 */
	public static class UnderflowLinearFloatInterpolator {
		private float underflowY;
		private long startX;
		private float startY;
		private long endX;
		private float endY;

		public UnderflowLinearFloatInterpolator(float underflowY, long startX, float startY, long endX, float endY) {
			this.underflowY = underflowY;
			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
		}

		public float compute(long at) {
			//TODO perform dir sanity check on construction
			long dir = startX < endX ? 1 : -1;

			// compare along the direction of the range so descending ranges work as well
			long dirAt = at * dir;
			long startX = this.startX * dir;
			long endX = this.endX * dir;

			if (dirAt < startX)
				return underflowY;
			else if (dirAt < endX)
				return getLinear(at, this.startX, this.startY, this.endX, this.endY);
			else
				return endY;
		}

		private float getLinear(long at, long startX, float startY, long endX, float endY) {
			float m = (endY - startY) / (endX - startX);
			long dX = at - startX;

			float computedY = startY + dX * m;
			return computedY;
		}
	}
}

/*
 * Single-line message field that expands when focused: it hides a registered set of sibling views,
 * turns multi-line, grows to fill its LinearLayout parent and shows the keyboard. Back, Done or
 * loss of focus collapse it again. Typing is held off by removing the key listener, which the
 * two-argument constructor saves and onSoftKeyboardShown restores only once the keyboard is up and
 * the field still has focus. Collapsing hands focus to the send_composer_basic_ll layout in the
 * root view.
 */
package com.lantanix.android.ui.send;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lantanix.android.R;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class OptionalMessageEditText extends EditText implements SoftKeyboardListener
{
	/**
	 * Key listener captured from the framework; set only by the two-argument constructor.
	 */
	private KeyListener keyListener;
	/**
	 * Views hidden while the field is expanded and shown again when it collapses.
	 */
	private ArrayList<View> mViews;
	private static final String TAG = OptionalMessageEditText.class.getSimpleName();
	private static final int maxLines = 1;

	public OptionalMessageEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public OptionalMessageEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		keyListener = this.getKeyListener();
		mViews = new ArrayList<View>();

		setSingleLine();

		setEllipsize(TextUtils.TruncateAt.END);
		// Starts read-only; onSoftKeyboardShown puts the saved listener back.
		setKeyListener(null);
	}

	public OptionalMessageEditText(Context context)
	{
		super(context);
	}

	@Override
	public boolean onKeyPreIme(final int keyCode, @NotNull final KeyEvent event)
	{
		// Back is always consumed after collapsing; other keys go through normal dispatch and
		// return its result.
		boolean result = true;
		switch (event.getKeyCode())
		{
			case (KeyEvent.KEYCODE_BACK):
			{
				Log.d(TAG, "onKeyPreIme: back pressed");
				updateViewsState();
				break;
			}
			default:
			{
				result = super.dispatchKeyEvent(event);
			}
		}
		return result;
	}

	@Override
	public void onEditorAction(int actionCode)
	{
		Log.d(TAG, "onEditorAction:" + actionCode);
		switch (actionCode)
		{
			// Done collapses the field before the superclass handles the action.
			case EditorInfo.IME_ACTION_DONE:
			{
				updateViewsState();
			}
			default:
			{

			}
		}
		super.onEditorAction(actionCode);
	}

	private void updateViewsState()
	{

		hideSoftInput();
		setEllipsize(TextUtils.TruncateAt.END);
		changeViews(false);
		resizeOptionalMessageEditText(false);
		setKeyListener(null);
		LinearLayout layoutTouch =
			(LinearLayout)getRootView().findViewById(R.id.send_composer_basic_ll);
		// Giving focus to this layout takes it off the field.
		layoutTouch.requestFocusFromTouch();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
								  android.graphics.Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		Log.d(TAG, "onFocusChanged: " + Boolean.toString(focused));

		changeViews(focused);
		if (focused)
		{

			showSoftInput();

			// Only a field without an input type gets capitalised multi-line text, so a type set
			// elsewhere is kept.
			if (this.getInputType() == InputType.TYPE_NULL)
			{

				//these two flags have to be set on the editText (field
				// android.widget.TextView.InputType) to reach the functionality.
				this.setInputType(
					InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				this.setVerticalScrollBarEnabled(true);
				this.setSingleLine(false);
			}

			this.setEllipsize(null);
			// Places the caret after the last character; an empty field keeps its default
			// selection.
			int pos = getText().length();
			if (pos > 0)
			{
				this.setSelection(pos, pos);
			}
		}
		else
		{

			hideSoftInput();
			// Removes typing again so the next focus waits for the keyboard before accepting keys.
			this.setKeyListener(null);
			this.setEllipsize(TextUtils.TruncateAt.END);

			resizeOptionalMessageEditText(focused);
		}
	}

	@Override
	public InputConnection onCreateInputConnection(@NotNull EditorInfo outAttrs)
	{

		InputConnection conn = super.onCreateInputConnection(outAttrs);

		// replace an action that overlaps with DONE by the DONE action.
		int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
		// Any action sharing a bit with DONE, such as NEXT, is cleared and replaced by DONE, so
		// the Enter key reaches the collapse in onEditorAction.
		if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0)
		{
			// clear the existing action
			outAttrs.imeOptions ^= imeActions;
			// set the DONE action
			outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
		}
		if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0)
		{
			// Clearing the no-enter flag makes the keyboard's Enter key perform the action instead
			// of inserting a newline.
			outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		}
		outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
		outAttrs.actionLabel = getContext().getString(R.string.done);
		return conn;

	}

	public void addViews(View... viewlike)
	{
		for (View v : viewlike)
		{
			mViews.add(v);
		}
	}

	public ArrayList<View> getViews()
	{
		return mViews;
	}

	private void changeViews(boolean hide)
	{
		ArrayList<View> views = getViews();
		for (final View view : views)
		{
			if (view != null)
			{
				// Null entries are skipped; hide true collapses the siblings and lets the field
				// wrap, false restores them and limits the field to one line.
				view.setVisibility((hide) ? View.GONE : View.VISIBLE);
			}
		}
		if (hide)
		{

			this.setVerticalScrollBarEnabled(true);
			this.setSingleLine(false);

		}
		else
		{
			this.setMaxLines(maxLines);
			this.setSingleLine(true);
			this.setScrollContainer(false);

		}
	}

	private void resizeOptionalMessageEditText(boolean hasFocus)
	{
		Resources r = getResources();
		// Expanded means full height, weight 1 and half the bottom margin below; collapsed means
		// content height, weight 0 and no bottom margin; the top spacing applies in both.
		int height = (hasFocus) ? LinearLayout.LayoutParams.MATCH_PARENT :
			LinearLayout.LayoutParams.WRAP_CONTENT;
		float weight = (hasFocus) ? 1.0F : 0.0F;

		LinearLayout.LayoutParams layoutParams =
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height, weight);
		if (r != null)
		{
			int topMargin = (int)r.getDimension(R.dimen.send_composer_edit_text_spacing);
			int bottomMargin = (int)r.getDimension(R.dimen.send_composer_bottom_margin) / 2;

			layoutParams
				.setMargins(0, topMargin, 0, (hasFocus) ? bottomMargin : 0);
		}
		this.setLayoutParams(layoutParams);
		this.postInvalidate();
	}

	private void hideSoftInput()
	{
		InputMethodManager imm =
				(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	private void showSoftInput()
	{

		InputMethodManager imm =
				(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, as hideSoftInput does.
		imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
	}

	@Override
	public void onSoftKeyboardShown()
	{
		Log.d(TAG, "onSoftKeyboardShown. hasFocus:" + Boolean.toString(this.hasFocus()));
		// Calls that arrive after the field lost focus are ignored, so typing stays off.
		if (this.hasFocus())
		{
			this.setKeyListener(keyListener);
			this.setEllipsize(null);
			int pos = getText().length();
			if (pos > 0)
			{
				this.setSelection(pos, pos);
			}
			resizeOptionalMessageEditText(true);
		}

	}
}

/*
 * A TextView that shows a bold prefix followed by recipients, one per line. When there are more
 * recipients than maxUnexpandedLines and the view is collapsed, it shows only the first ones plus
 * a highlighted count of the rest. The constructor reads the prefix, separator, overflow text,
 * overflow plural resource, line limit and colour from the RecipientTextView attributes.
 * setRecipients must be called before toggleExpand, because updateText reads the recipient list.
 * toggleExpand flips the state, rebuilds the text and animates the layout height from the old
 * measured height to the new one. It then resets the height to WRAP_CONTENT.
 */
package com.lantanix.android.ui.tracker;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.util.Log;

import java.util.List;

public class ExpandableMultiRecipientTextView extends TextView
{
    public static final int MAX_UNEXPANDED_LINES_DEFAULT = 3;
    public static final int EXPAND_ANIM_DURATION = 100;

    private static final String TAG = ExpandableMultiRecipientTextView.class.getSimpleName();

    /**
     * The view starts collapsed, and only toggleExpand changes this.
     */
    private boolean isExpanded = false;
    private int maxUnexpandedLines;
    private List<String> recipients;
    private String prefixText;
    private String separatorText;
    private String unhighlightedOverflowText;
    private int overflowQuantityRes;
    private int highlightColor;

    public ExpandableMultiRecipientTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Defaults: 3 lines, white highlight, and -1 for a missing overflow resource.
        TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.RecipientTextView);
        prefixText = sa.getString(R.styleable.RecipientTextView_prefixText);
        separatorText = sa.getString(R.styleable.RecipientTextView_separatorText);
        unhighlightedOverflowText = sa.getString(R.styleable.RecipientTextView_unhighlightedOverflowText);
        overflowQuantityRes = sa.getResourceId(R.styleable.RecipientTextView_overflowQuantity, -1);
        maxUnexpandedLines = sa.getInt(R.styleable.RecipientTextView_maxUnexpandedLines, MAX_UNEXPANDED_LINES_DEFAULT);
        highlightColor = sa.getInt(R.styleable.RecipientTextView_highlightColor, Color.WHITE);
        sa.recycle();
    }

    public void setRecipients(List<String> recipients)
    {
        this.recipients = recipients;
        updateText();
        // A tap listener is attached only when the list is strictly longer than the limit. For
        // example, with 3 recipients and a limit of 3 all are shown and taps do nothing.
        if (recipients.size() > maxUnexpandedLines)
        {
            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleExpand();
                }
            });
        }
    }

    public void toggleExpand()
    {
        isExpanded = !isExpanded;

        Log.i("Expandable", "getHeight=" + getHeight());

        // Measuring with no size limit gives the height the text needs, whatever the current
        // layout height. Taking it before and after updateText gives the start and end heights of
        // the animation.
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        final int oldHeight = getMeasuredHeight();

        updateText();

        Log.i("Expandable", "getHeight=" + getHeight());

        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        final int newHeight = getMeasuredHeight();

        Animator animator = expandAnimator(oldHeight, newHeight);
        animator.start();
    }

    /**
     * Sets a fixed pixel height through the layout params, so the view must already have them, for
     * example by being inside a parent.
     */
    public void setLayoutHeight(int height)
    {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        setLayoutParams(params);
    }

    private void updateText()
    {
        boolean willOverflow;
        SpannableStringBuilder bldr = new SpannableStringBuilder();

        int index = bldr.length();
        bldr.append(prefixText);
        bldr.setSpan(new StyleSpan(Typeface.BOLD), index, bldr.length(), 0);
        bldr.setSpan(new TypefaceSpan("sans-serif"), index, bldr.length(), 0);

        willOverflow = recipients.size() > maxUnexpandedLines;

        // Worked example: with 5 recipients and a limit of 3, collapsed prints 3 and leaves 2
        // unshown, while expanded prints 5 and leaves 0 unshown.
        final int recipientsToPrint = willOverflow && !isExpanded ? maxUnexpandedLines : recipients.size();
        for (int i = 0; i < recipientsToPrint; i++)
        {
            bldr.append(recipients.get(i));
            // The separator and line break go only between printed names, so the last one has
            // none; the overflow branch adds its own separator.
            if (i != recipientsToPrint - 1)
            {
                bldr.append(separatorText).append("\n");
            }
        }

        final int unshownRecipients = recipients.size() - recipientsToPrint;
        if (unshownRecipients > 0)
        {
            bldr.append(separatorText);
            bldr.append(unhighlightedOverflowText);

            // The start index is moved past unhighlightedOverflowText, so the bold, font and
            // colour spans cover only the plural count string.
            index = bldr.length();
            String quantityString = getContext().getResources().getQuantityString(overflowQuantityRes, unshownRecipients, unshownRecipients);
            bldr.append(quantityString);

            bldr.setSpan(new StyleSpan(Typeface.BOLD), index, bldr.length(), 0);
            bldr.setSpan(new TypefaceSpan("sans-serif"), index, bldr.length(), 0);
            bldr.setSpan(new ForegroundColorSpan(highlightColor), index, bldr.length(), 0);
        }

        setText(bldr);
    }

    private ValueAnimator expandAnimator(int start, int end)
    {
        // Each frame writes the current value into the layout height in pixels. Setting the layout
        // params again applies each step.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = (int) valueAnimator.getAnimatedValue();
                setLayoutParams(layoutParams);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Make sure size is WRAP_CONTENT after animation
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // EXPAND_ANIM_DURATION is in milliseconds, so the height change takes 100 ms.
        animator.setDuration(EXPAND_ANIM_DURATION);
        return animator;
    }
}

/*
 * Draws the bitmap through a shader onto a circle centred in the content area, reusing one paint
 * and one matrix on every draw. Anything that is not a BitmapDrawable with a bitmap falls back to
 * ImageView's own drawing.
 */
package com.lantanix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its bitmap cropped to the largest circle that fits inside the padding.
 * Drawables without a bitmap are drawn as usual.
 */
public class CircleImageView extends ImageView {

    /**
     * Anti-aliased so the edge of the circle is smooth; its shader is replaced on each draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on each draw to map bitmap pixels into view coordinates; setScale resets it, so
     * nothing carries over from the previous frame.
     */
    private final Matrix matrix = new Matrix();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (bitmap == null) {
            super.onDraw(canvas);
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Scaled to cover the whole content area and centred, like CENTER_CROP.
        float scale = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
        matrix.setScale(scale, scale);
        // Example: a 100x60 content area and a 50x50 bitmap give scale max(2, 1.2) = 2, so the
        // scaled bitmap is 100x100 and is shifted up by (60 - 100) / 2 = -20, which shows its
        // middle 60 rows.
        matrix.postTranslate(getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2,
                getPaddingTop() + (height - bitmap.getHeight() * scale) / 2);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The radius is half the shorter side, so in a 100x60 area the circle has radius 30 and
        // touches only the top and bottom.
        canvas.drawCircle(getPaddingLeft() + width / 2, getPaddingTop() + height / 2, Math.min(width, height) / 2, paint);
    }
}

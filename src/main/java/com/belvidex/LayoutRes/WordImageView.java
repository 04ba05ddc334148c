package com.belvidex.LayoutRes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button (with no button style) that shows by its image alone: writes its content description over the image,
 * in black on a light shape and in white on a dark one.
 */
public class WordImageView extends AppCompatImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageView(Context context, AttributeSet attrs) {
        // Style 0 gives no button background or padding. The view needs attrs, so it is inflated
        // from XML.
        super(context, attrs, 0);
        // an image, not a button, to the list rows around it (unless the layout says otherwise)
        setFocusable(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "focusable", false));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null || word.length() == 0) {
            return;
        }
        // the shape's box, or the whole view where there is no image
        boolean shape = getDrawable() != null;
        float left = shape ? getPaddingLeft() : 0, top = shape ? getPaddingTop() : 0;
        float width = getWidth() - (shape ? left + getPaddingRight() : 0);
        float height = getHeight() - (shape ? top + getPaddingBottom() : 0);
        // The text is at most 45% of the box height and at most 12 sp.
        paint.setTextSize(Math.min(height * 0.45f, 12 * getResources().getDisplayMetrics().scaledDensity));
        float measured = paint.measureText(word.toString());
        // Shrinks the text to fit 90% of the width. For example, with width 100 and measured 120,
        // the size is scaled by 90/120 = 0.75.
        if (measured > width * 0.9f) {
            paint.setTextSize(paint.getTextSize() * width * 0.9f / measured);
        }
        // Without an image, the background decides the colour.
        paint.setColor(isDark(getDrawable() != null ? getDrawable() : getBackground()) ? Color.WHITE : Color.BLACK);
        // upright, whatever the rotation that turns the image
        int saved = canvas.save();
        canvas.rotate(-getRotation(), getWidth() / 2f, getHeight() / 2f);
        // This baseline centres the text between its ascent and descent.
        canvas.drawText(word.toString(), left + width / 2, top + (height - paint.ascent() - paint.descent()) / 2, paint);
        canvas.restoreToCount(saved);
    }

    private static boolean isDark(Drawable drawable) {
        ColorStateList colors = drawable instanceof GradientDrawable ? ((GradientDrawable) drawable).getColor() : null;
        if (colors == null) {
            return false;
        }
        int color = colors.getDefaultColor();
        // Dark means mostly opaque with a weighted brightness below 128 of 255. For example, pure
        // blue gives 255 × 114 = 29070, so it is dark. Anything but a GradientDrawable with a
        // colour counts as light and gets black text.
        return Color.alpha(color) > 128 && Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
    }
}

/*
 * Replaces a run of text with that text centered inside a rounded square outline. draw takes the
 * width from the paint and the height from the font metrics, then uses the larger of the two as
 * the side of the square. It strokes the square and then draws the text, while getSize reports
 * only the text width to the layout.
 */
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {

    /**
     * Static, so every instance shares one radius, overwritten on each draw call.
     */
    private static float CORNER_RADIUS;
    private final int color;
    private float mTextSize;

    public RoundedBackgroundSpan(final Context context, final int textSize ) {
        color = -1;
        mTextSize = textSize;
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end,
                     final float x, final int top, final int y, final int bottom, final Paint paint) {
        final float horizontalPadding = 0;
        final float textWidth = measureText(paint, text, start, end);
        final float textHeight = getTextSizeHeight(paint, text, start, end, null);

        final float scaledTextSize = 1.2f * mTextSize;

        final float rectBigWidth = horizontalPadding + textWidth;
        final float rectBigHeight = horizontalPadding + textHeight;

        // square side large enough for both the text width and height
        final float rectSize = ( rectBigWidth > rectBigHeight ? rectBigWidth : rectBigHeight );

        // Half the side turns the square into a circle; for text 30 wide and 20 high the side is
        // 30 and the radius 15.
        CORNER_RADIUS = rectSize/2f;

        final RectF rect = new RectF(x, top, x + rectSize, top + rectSize);
        final float textLeft = x + (rect.width() - textWidth)/2f;
        // With mTextSize 20 and a side of 30, the scaled size is 24 and the baseline is 24 - (30 -
        // 24)/2 = 21.
        final float textTop = scaledTextSize - (rect.height() - scaledTextSize)/2f;

        paint.setColor(color);
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( 4 );
        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);
        // The style returns to FILL so the text is drawn solid, but the stroke width of 4 and the
        // color stay set on the caller's paint.
        paint.setStyle( Paint.Style.FILL );

        paint.setColor( color );

        canvas.drawText(text, start, end, textLeft, textTop, paint);
    }

    @Override
    public int getSize(final Paint paint, final CharSequence text, final int start, final int end,
                       final Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start, end));
    }

    private float getTextSizeHeight(Paint textPaint, CharSequence text, int start, int end,
                                       Paint.FontMetrics fm) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();

        // Ascent is negative, so this gives the font's full line height whatever characters the
        // range holds.
        return metrics.descent - metrics.ascent;
}

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
}



}

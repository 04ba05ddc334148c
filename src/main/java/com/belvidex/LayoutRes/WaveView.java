package com.belvidex.LayoutRes;

import android.os.SystemClock;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws moving sine waves. Each wave (WaveData) is filled from its line down to the bottom of the view;
 * its line lies fixedHeight above the bottom and moves one wave length every duration ms.
 */
public class WaveView extends View {
    private static final float STEP = 4f;

    private final List<WaveData> waves = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * About 60 frames a second.
     */
    private static final long FRAME_MS = 16;
    private boolean animating;
    private long lastFrame;

    /** One frame of the animation: moves the waves by the time gone since the last one, and asks for the next. */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!animating) {
                return;
            }
            // Waves move by the time actually passed, so their speed does not depend on late
            // frames.
            long now = SystemClock.uptimeMillis();
            for (WaveData wave : waves) {
                wave.advance(now - lastFrame);
            }
            lastFrame = now;
            invalidate();
            // The next frame is posted only while animating; pauseAnimation stops the loop.
            postDelayed(this, FRAME_MS);
        }
    };

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void addWaveData(WaveData waveData) {
        waves.add(waveData);
        invalidate();
    }

    public void startAnimation() {
        // Drops any pending frame, so repeated starts never run two loops. Resetting lastFrame
        // keeps the paused time from counting.
        removeCallbacks(frame);
        animating = true;
        lastFrame = SystemClock.uptimeMillis();
        postDelayed(frame, FRAME_MS);
    }

    public void pauseAnimation() {
        animating = false;
        removeCallbacks(frame);
    }

    public void resumeAnimation() {
        if (!animating) {
            startAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        for (WaveData wave : waves) {
            float baseLine = height - wave.fixedHeight;

            path.reset();
            // The path runs along the bottom, then the wave, and back down, so the fill covers the
            // area under the wave.
            path.moveTo(0, height);
            // It goes one STEP past the width so the right edge is covered.
            for (float x = 0; x <= width + STEP; x += STEP) {
                // One full cycle every waveWidth px. offsetX shifts the phase.
                double angle = 2 * Math.PI * (x + wave.offsetX) / wave.waveWidth;
                // Minus because y grows downwards: a positive sine raises the line.
                path.lineTo(x, baseLine - (float) (wave.waveHeight * Math.sin(angle)));
            }
            path.lineTo(width + STEP, height);
            path.close();

            // The vertical gradient starts at the highest crest.
            paint.setShader(wave.getShader(width, height, baseLine - wave.waveHeight));
            // Set after the shader. Alpha 0..1 maps to 0..255; for example, 0.5 gives 127.
            paint.setAlpha((int) (255 * wave.alpha));
            canvas.drawPath(path, paint);
        }
    }

    public static class WaveData {
        private final float waveWidth;
        private final float waveHeight;
        private final float fixedHeight;
        private float offsetX;
        private final int startColor;
        private final int endColor;
        private final float alpha;
        private final long duration;
        private final boolean isRight;
        private int gradientOrientation = 0;

        private Shader shader;
        private int shaderWidth = -1, shaderHeight = -1;

        /**
         * @param waveWidth   length of one wave, in px
         * @param waveHeight  amplitude of the wave, in px
         * @param fixedHeight height of the wave's middle line above the bottom of the view, in px
         * @param offsetX     starting shift of the wave, in px
         * @param startColor  first colour of the gradient
         * @param endColor    last colour of the gradient
         * @param alpha       opacity, 0 to 1
         * @param duration    ms the wave takes to move one wave length
         * @param isRight     true: the wave moves to the right; false: to the left
         */
        public WaveData(float waveWidth, float waveHeight, float fixedHeight, float offsetX, int startColor, int endColor, float alpha, long duration, boolean isRight) {
            this.waveWidth = waveWidth;
            this.waveHeight = waveHeight;
            this.fixedHeight = fixedHeight;
            this.offsetX = offsetX;
            this.startColor = startColor;
            this.endColor = endColor;
            this.alpha = alpha;
            this.duration = duration;
            this.isRight = isRight;
        }

        /**
         * @param gradientOrientation 0: colours from left to right; 1: from the top of the wave to the bottom
         */
        public void setGradientOrientation(int gradientOrientation) {
            this.gradientOrientation = gradientOrientation;
            shader = null;
        }

        private void advance(long deltaTime) {
            // Needs duration > 0. For example, a 400 px wave, 16 ms and a 2000 ms duration give a
            // 3.2 px shift.
            float shift = waveWidth * deltaTime / duration;
            // A growing offset moves the wave to the left, so isRight subtracts. The % keeps the
            // offset within one wave length, keeping its sign.
            offsetX = (offsetX + (isRight ? -shift : shift)) % waveWidth;
        }

        private Shader getShader(int width, int height, float top) {
            // top depends only on the height and final fields, so the height alone is enough to
            // decide when to rebuild.
            if (shader == null || width != shaderWidth || height != shaderHeight) {
                if (gradientOrientation == 1) {
                    shader = new LinearGradient(0, top, 0, height, startColor, endColor, Shader.TileMode.CLAMP);
                } else {
                    shader = new LinearGradient(0, 0, width, 0, startColor, endColor, Shader.TileMode.CLAMP);
                }
                shaderWidth = width;
                shaderHeight = height;
            }
            return shader;
        }
    }
}

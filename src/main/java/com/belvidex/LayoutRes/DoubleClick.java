package com.belvidex.LayoutRes;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Click listener that tells a single tap from a double tap: the single tap is only
 * reported when no second tap comes within the double tap timeout.
 */
public class DoubleClick implements View.OnClickListener {
    private final DoubleClickListener doubleClickListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingSingleClick = null;

    public DoubleClick(DoubleClickListener doubleClickListener) {
        this.doubleClickListener = doubleClickListener;
    }

    @Override
    public void onClick(final View view) {
        // A second tap while the first is still pending is a double tap. It cancels the pending
        // single tap, so only onDoubleClick runs.
        if (pendingSingleClick != null) {
            handler.removeCallbacks(pendingSingleClick);
            pendingSingleClick = null;
            doubleClickListener.onDoubleClick(view);
            return;
        }

        // Every single tap is reported late, after the double tap timeout, and on the main thread.
        pendingSingleClick = new Runnable() {
            @Override
            public void run() {
                // The field is cleared first, so a tap made during the callback starts a fresh
                // sequence.
                pendingSingleClick = null;
                doubleClickListener.onSingleClick(view);
            }
        };
        handler.postDelayed(pendingSingleClick, ViewConfiguration.getDoubleTapTimeout());
    }
}

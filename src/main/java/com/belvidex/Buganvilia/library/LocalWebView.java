/*
 * Adds no state: each constructor forwards its arguments unchanged to WebView, and the only change
 * in behaviour is in onCheckIsTextEditor.
 */
package com.belvidex.Buganvilia.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// WebView que se declara sempre como editor de texto, para que o teclado possa ser usado dentro dele
public class LocalWebView extends WebView {

    public LocalWebView(Context context) {
        super(context);
    }

    public LocalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defaultStyle, boolean privateBrowsing) {
        super(context, attrs, defaultStyle, privateBrowsing);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returning true makes the input method framework treat this view as accepting text, so
     * focusing it can raise the soft keyboard.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}

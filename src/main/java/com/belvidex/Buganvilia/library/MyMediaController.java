/*
 * A MediaController whose show(int) ignores the requested timeout and passes zero instead, which
 * in Android's MediaController keeps the controls visible until hide() is called; the constructors
 * just forward to the platform ones.
 */
package com.belvidex.Buganvilia.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class MyMediaController extends MediaController {

    public MyMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    public MyMediaController(Context context) {
        super(context);
    }

    @Override
    public void show(int timeout) {
        super.show(0);//Always use zero here
    }
}

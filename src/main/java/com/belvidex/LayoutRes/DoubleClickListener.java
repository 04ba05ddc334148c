/*
 * Callbacks for a tap that has already been classified as single or double.
 */
package com.belvidex.LayoutRes;

import android.view.View;

public interface DoubleClickListener {

    void onSingleClick(View view);

    void onDoubleClick(View view);
}

/*
 * Declares callbacks for updating a title TextView in its parent and performing a title action.
 */
package com.belvidex.Buganvilia.navigationdrawer;

import android.view.View;
import android.widget.TextView;

public interface TitleAction {
    void performTitleUpdate(TextView title, View parent);
    void performTitleAction();
}

/*
 * Cancel button of the delete-suggestion dialog: on click it only hides the dialog it was built
 * with and does nothing else.
 */
package com.belvidex.Buganvilia.ptavailability;

import android.view.View;

import com.belvidex.Buganvilia.library.LayoutUtilities;

class CancelClickListener implements View.OnClickListener {
  final VirtualGymCheckPtAvailabilityEventClickListener eventClickListener;
  final LayoutUtilities.CustomDialog dialog;

  CancelClickListener(VirtualGymCheckPtAvailabilityEventClickListener eventClickListener,
      LayoutUtilities.CustomDialog dialog) {
    this.eventClickListener = eventClickListener;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    dialog.hideDialog();
  }
}

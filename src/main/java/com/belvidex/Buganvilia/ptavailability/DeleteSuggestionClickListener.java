/*
 * Delete button of the delete-suggestion dialog: on click it passes the first entry of its
 * reservation list to availability.updateState, then hides its dialog.
 */
package com.belvidex.Buganvilia.ptavailability;

import android.view.View;

import com.alamkanak.weekview.Reservation;
import com.belvidex.Buganvilia.library.LayoutUtilities;

import java.util.List;

class DeleteSuggestionClickListener implements View.OnClickListener {
  final VirtualGymCheckPtAvailabilityEventClickListener eventClickListener;
  final List reservations;
  final LayoutUtilities.CustomDialog dialog;

  DeleteSuggestionClickListener(VirtualGymCheckPtAvailabilityEventClickListener eventClickListener,
      List reservations, LayoutUtilities.CustomDialog dialog) {
    this.eventClickListener = eventClickListener;
    this.reservations = reservations;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    // The raw list is cast per element, so it must hold at least one Reservation by click time,
    // otherwise get(0) throws.
    eventClickListener.availability.updateState((Reservation) reservations.get(0));
    dialog.hideDialog();
  }
}

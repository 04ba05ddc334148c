/*
 * Ok button of the canceled-task warning from onEventClick: opens the event's task details, then
 * hides the event listener's current dialog.
 */
package com.belvidex.Buganvilia.ptavailability;

import android.view.View;

import com.alamkanak.weekview.WeekViewEvent;

class OpenTaskDetailsClickListener implements View.OnClickListener {
  final VirtualGymCheckPtAvailabilityEventClickListener eventClickListener;
  final WeekViewEvent event;

  OpenTaskDetailsClickListener(VirtualGymCheckPtAvailabilityEventClickListener eventClickListener,
      WeekViewEvent event) {
    this.eventClickListener = eventClickListener;
    this.event = event;
  }

  @Override
  public void onClick(View view) {
    eventClickListener.availability.openTaskDetails(event);
    // The dialog field is read at click time, so it refers to the dialog assigned after this
    // listener was built.
    eventClickListener.dialog.hideDialog();
  }
}

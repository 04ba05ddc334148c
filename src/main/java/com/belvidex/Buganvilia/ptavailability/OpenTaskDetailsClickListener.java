package com.belvidex.Buganvilia.ptavailability;

import android.view.View;

import com.alamkanak.weekview.WeekViewEvent;

class OpenTaskDetailsClickListener implements View.OnClickListener {
  final VirtualGymCheckPtAvailabilityClosure8 eventClickListener;
  final WeekViewEvent event;

  OpenTaskDetailsClickListener(VirtualGymCheckPtAvailabilityClosure8 eventClickListener,
      WeekViewEvent event) {
    this.eventClickListener = eventClickListener;
    this.event = event;
  }

  @Override
  public void onClick(View view) {
    eventClickListener.availability.openTaskDetails(event);
    eventClickListener.dialog.hideDialog();
  }
}

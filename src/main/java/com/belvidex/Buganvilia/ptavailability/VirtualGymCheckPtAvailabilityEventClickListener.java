/*
 * Routes taps on week-view events by the reservation's state, both for the event body and for its
 * image. States -3 and -1 are ignored, -2 gets its own handling, and every other state opens
 * either the details activity or the task details, with a warning dialog first when
 * fk_idStatusGlobalTarefas is 3. That warning dialog is kept in the dialog field so its button
 * listener can hide it.
 */
package com.belvidex.Buganvilia.ptavailability;

import android.graphics.RectF;
import android.view.View;

import com.alamkanak.weekview.CustomWeekView;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;

import java.util.ArrayList;

class VirtualGymCheckPtAvailabilityEventClickListener
    implements
    CustomWeekView.EventClickListener {
  final VirtualGymCheckPtAvailability availability;
  /**
   * Last warning dialog built by either click method; replaced on each warning and read by the
   * OpenTaskDetails listeners on click.
   */
  LayoutUtilities.CustomDialog dialog;

  VirtualGymCheckPtAvailabilityEventClickListener(VirtualGymCheckPtAvailability availability) {
    this.availability = availability;
  }

  @Override
  public void onEventClick(WeekViewEvent event, RectF eventRect) {

    if (event.getReservation().state == -3 || event.getReservation().state == -1) {
      //  não faz nada
    } else if (event.getReservation().state == -2) {

      // A body tap on state -2 hands its start, end and idDuration to chooseReservationToOpen.
      availability.chooseReservationToOpen(event.getReservation().start, event.getReservation().end, event.getReservation().idDuration);

    } else {



      // Since -3 and -1 were filtered out above, this sends every state except 1 and -4 to the
      // details activity; for example state 0 or 2 lands here.
      if (event.getReservation().state != 1 && event.getReservation().state != -1 && event.getReservation().state != -3 && event.getReservation().state != -4) {
        availability.startDetailsActivity(event.getReservation());
      } else if (availability.modoPreReserva == 1 && event.getReservation().state == 1) {
        availability.startDetailsActivity(event.getReservation());
      } else {
        // With fk_idStatusGlobalTarefas 3 a single Ok button is shown and task details open only
        // after it is pressed; otherwise they open at once.
        if (event.getReservation().fk_idStatusGlobalTarefas == 3) {
          ArrayList<String> names = new ArrayList<>();
          names.add("Ok");
          ArrayList<Integer> colors = new ArrayList<>();
          colors.add(R.drawable.solid_button_background_black);
          ArrayList<View.OnClickListener> listeners = new ArrayList<>();
          // The listener is created before dialog is assigned, but it reads the field on click, so
          // it hides this new dialog.
          listeners.add(new OpenTaskDetailsClickListener(this, event));
          dialog = new LayoutUtilities.CustomDialog(availability.mainActivity, availability.mainActivity.getSafeString(R.string.warning), availability.mainActivity.getSafeString(R.string.canceled_task_warning),
              names, colors, listeners);
          dialog.showDialog();
        } else {
          availability.openTaskDetails(event);
        }
      }
    }
  }

  @Override
  public void onImageEventClick(WeekViewEvent event, RectF eventRect) {

    if (event.getReservation().state == -3 || event.getReservation().state == -1) {
    } else if (event.getReservation().state == -2) {

      ArrayList<Reservation> reservationsToDelete = new ArrayList<>();
      // The list goes to countConcurrentEvent with the suggestion's span and idDuration; the
      // delete button later reads its first entry, so it needs an element by then.
      availability.countConcurrentEvent(event.getReservation().start, event.getReservation().end, true, reservationsToDelete,event.getReservation().idDuration);

      String title = availability.mainActivity.getSafeString(R.string.delete_sugestion_label);

      // Fills check_pt_avail_12 with the start and end times formatted by simpleDateFormatHour.
      String msg = String.format ( availability.mainActivity.getSafeString(R.string.check_pt_avail_12),
          availability.simpleDateFormatHour.format ( event.getReservation().start.getTime() ),
          availability.simpleDateFormatHour.format ( event.getReservation().end.getTime() ) );

      String dialogLeft = availability.mainActivity.getSafeString(R.string.delete_sugestion_label);
      LayoutUtilities.CustomDialog deleteSuggestionDialog;
      deleteSuggestionDialog = new LayoutUtilities.CustomDialog(availability.getActivity(), title, msg);
      ArrayList<String> names = new ArrayList<>();
      ArrayList<Integer> colors = new ArrayList<>();
      ArrayList<View.OnClickListener> listeners = new ArrayList<>();
      names.add( dialogLeft );
      colors.add( R.drawable.solid_button_background_red );
      listeners.add( new DeleteSuggestionClickListener( this, reservationsToDelete, deleteSuggestionDialog ) );
      names.add( availability.mainActivity.getSafeString(R.string.cancel) );
      colors.add( R.drawable.solid_button_background_black );
      listeners.add( new CancelClickListener( this, deleteSuggestionDialog ) );
      // Buttons are attached after creation, red delete first and black cancel second, both
      // holding this local dialog rather than the dialog field.
      deleteSuggestionDialog._construct(availability.getActivity(), title, msg, null, null, null, null, 0, names, colors, listeners);
      deleteSuggestionDialog.showDialog();
    } else {
      // Same state routing as onEventClick, except that the warning's Ok button uses
      // OpenTaskDetailsImageClickListener.
      if (event.getReservation().state != 1 && event.getReservation().state != -1 && event.getReservation().state != -3 && event.getReservation().state != -4) {
        availability.startDetailsActivity(event.getReservation());
      } else if (availability.modoPreReserva == 1 && event.getReservation().state == 1) {
        availability.startDetailsActivity(event.getReservation());
      } else {
        if (event.getReservation().fk_idStatusGlobalTarefas == 3) {
          ArrayList<String> names = new ArrayList<>();
          names.add("Ok");
          ArrayList<Integer> colors = new ArrayList<>();
          colors.add(R.drawable.solid_button_background_black);
          ArrayList<View.OnClickListener> listeners = new ArrayList<>();
          listeners.add(new OpenTaskDetailsImageClickListener(this, event));
          dialog = new LayoutUtilities.CustomDialog(availability.mainActivity, availability.mainActivity.getSafeString(R.string.warning), availability.mainActivity.getSafeString(R.string.canceled_task_warning),
              names, colors, listeners);
          dialog.showDialog();
        } else {
          availability.openTaskDetails(event);
        }
      }
    }
  }
}

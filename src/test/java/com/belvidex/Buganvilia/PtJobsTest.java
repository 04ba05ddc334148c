/*
 * Drives the app's personal-trainer screens as the logged-in member, tapping real views and then
 * checking both what the screens show and what the test's API server stored or counted. The period
 * tests go from the list of periods to a period's payments and then to the session confirmation
 * screen, waiting on call counts and on the fragment in front. The availability tests draw the
 * CustomWeekView by hand, read its private fields through reflection to find events by state and
 * start time, and dispatch touches where those events were drawn. Helpers search view trees by
 * text, id or label, and they read the server's data while holding a lock on its data object. Each
 * test relies on the fresh server that JobTest starts and on waitUntil to move the main looper and
 * the HTTP answers along.
 */
package com.belvidex.Buganvilia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.extraservices.VirtualGymConfirmSession;
import com.belvidex.Buganvilia.extraservices.VirtualGymPTInfoActivity;
import com.belvidex.Buganvilia.extraservices.VirtualGymPeriodDetailsActivity;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.alamkanak.weekview.CustomWeekView;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.ptavailability.VirtualGymCheckPtAvailability;
import com.belvidex.Buganvilia.ptavailability.VirtualGymListOfSugestionsActivity;
import com.belvidex.Buganvilia.notifications.VirtualGymSendNewNotificationFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The personal trainer's periods, payments and sessions; the trainer's availability and suggestions. */
public class PtJobsTest extends JobTest {

    /**
     * Day first, with dashes, the way period and session rows print their days, so rowWithText can
     * find a row by a substring built with this format.
     */
    private static final DateTimeFormatter UI_DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /**
     * Follows a booking from the periods list to the period's payments and then to the
     * confirmation screen, and checks the stored session date and the row that comes back after
     * the reload.
     */
    @Test
    public void memberBooksATrainerSessionOfAPeriod() throws Exception {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_info_pt);
        VirtualGymPTInfoActivity info = (VirtualGymPTInfoActivity) main.currentFragment;
        ListView periods = info.getView().findViewById(R.id.listViewPeriods);
        // The row lookups below read the adapter directly, so the test has to wait until the
        // asynchronous load has set the adapter and given it more than one row.
        waitUntil(() -> periods.getAdapter() != null && periods.getAdapter().getCount() > 1);

        // the current period (from 10 days ago to 20 days ahead) is listed with its dates; open it
        String start = LocalDate.now().minusDays(10).format(UI_DAY);
        // rowWithText returns the first row whose texts contain the start day, or -1 when no row
        // does.
        int row = rowWithText(periods, start);
        // The check demands a position above 0, so a match on row 0 fails just as a missing row
        // (-1) does.
        assertTrue("current period listed", row > 0);
        assertTrue(texts(row(periods, row)).contains(LocalDate.now().plusDays(20).format(UI_DAY)));
        // The row's position is passed as both position and id, together with a freshly built row
        // view rather than the child on screen.
        periods.performItemClick(row(periods, row), row, row);
        // Running the looper applies the click's fragment change before main.currentFragment is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        VirtualGymPeriodDetailsActivity details = (VirtualGymPeriodDetailsActivity) main.currentFragment;
        ListView payments = details.getView().findViewById(R.id.listViewPayments);
        // The payments adapter is expected to hold exactly three rows for this period of the
        // server's data.
        assertEquals(3, payments.getAdapter().getCount());
        // the first session not reserved (60') is booked for a day and hour picked
        int free = rowWithVisible(payments, R.id.textViewConfirmSession);
        assertTrue(free >= 0);
        // The click goes to a row built by getView, so it only works because the adapter binds the
        // listener there.
        row(payments, free).findViewById(R.id.textViewConfirmSession).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        VirtualGymConfirmSession confirm = (VirtualGymConfirmSession) main.currentFragment;
        LocalDate day = LocalDate.now().plusDays(1);
        // pickDay first moves the calendar on one month when tomorrow falls in the next month.
        pickDay(confirm.getView(), day);
        ((EditText) confirm.getView().findViewById(R.id.textViewHora)).setText("10");
        ((EditText) confirm.getView().findViewById(R.id.textViewMinute)).setText("30");
        confirm.getView().findViewById(R.id.buttonApply).performClick();
        // All three conditions are needed: one reservation call, the details screen back in front,
        // and a second payments load (the first one came when the periods list opened).
        waitUntil(() -> calls("addReservationOfPt") == 1 && main.currentFragment == details && calls("getClientPaymentsDataMobile") == 2);
        // dialogTexts collects the texts of every dialog shown so far, not only the latest one.
        assertTrue(dialogTexts().contains("A sessão ficou reservada."));

        // The booked row is expected to be payment 4. The server keeps dataSessao as an ISO day
        // (LocalDate.toString) plus the time with seconds, while the screen shows dd-MM-yyyy
        // HH:mm.
        JSONObject payment = stored("ptPayments", "idPagamentoSessoes", 4);
        assertEquals(day + " 10:30:00", payment.getString("dataSessao"));
        // the session now shows among the reserved ones, with its day and hour
        ListView shown = details.getView().findViewById(R.id.listViewPayments);
        waitUntil(() -> rowWithText(shown, day.format(UI_DAY) + " 10:30") >= 0);
    }

    /** A first answer without the filters that the periods' list rests on is shown as a request not completed. */
    @Test
    public void anAnswerWithoutFiltersIsShownAsNotCompleted() {
        // Server data is changed under the same lock that calls, member and stored take.
        synchronized (server.data()) {
            server.data().remove("ptFilters");
        }
        // filters is static, so it would otherwise keep the value left by an earlier test in the
        // same JVM and skip the path being tested.
        VirtualGymPTInfoActivity.filters = null; // as the app starts
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_info_pt);
        // The first payments call has to reach the server and an alert has to appear before its
        // message is compared with the app's own string.
        waitUntil(() -> calls("getClientPaymentsDataMobile") == 1 && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.request_not_completed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Covers the server refusing a session that was taken after the confirmation screen opened,
     * then a booking under the other-services tab that goes through a different server method.
     */
    @Test
    public void otherServiceIsBookedAndATakenSessionIsRefused() throws Exception {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_info_pt);
        VirtualGymPTInfoActivity info = (VirtualGymPTInfoActivity) main.currentFragment;
        ListView periods = info.getView().findViewById(R.id.listViewPeriods);
        waitUntil(() -> periods.getAdapter() != null && periods.getAdapter().getCount() > 1);

        // a session of the current period taken meanwhile at the front desk: the server refuses it, the screen stays
        openSession(main, periods, LocalDate.now().minusDays(10).format(UI_DAY));
        VirtualGymConfirmSession confirm = (VirtualGymConfirmSession) main.currentFragment;
        synchronized (server.data()) {
            // Payment 4 is changed only after the confirmation screen already offers it, so the
            // screen still submits it and the server sees it as reserved.
            stored("ptPayments", "idPagamentoSessoes", 4).put("fk_idReservasSessoesPT", 99).put("dataSessao", LocalDate.now() + " 08:00:00");
        }
        // Apply is pressed without picking a day or an hour, so the request carries whatever the
        // screen holds by default.
        confirm.getView().findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> calls("addReservationOfPt") == 1 && dialogTexts().contains("Esta sessão já está reservada."));
        // After the refusal the same confirmation fragment has to stay in front.
        assertTrue(main.currentFragment == confirm);
        // The two closes leave the periods list of info in front again before its tabs are used.
        main.closeCurrentFragment(null, null);
        main.closeCurrentFragment(null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // the tab of the other services: its period's massage is booked (addGenericReservation)
        ((ViewGroup) info.getView().findViewById(R.id.linearLayoutOptions)).getChildAt(1).performClick();
        // The tab title is checked so the period reopened below is the one listed under the
        // other-services tab.
        assertEquals("Outros serviços", ((TextView) info.getView().findViewById(R.id.textViewTabTitle)).getText().toString());
        VirtualGymPeriodDetailsActivity details = openSession(main, periods, LocalDate.now().minusDays(10).format(UI_DAY));
        confirm = (VirtualGymConfirmSession) main.currentFragment;
        LocalDate day = LocalDate.now().plusDays(2);
        pickDay(confirm.getView(), day);
        ((EditText) confirm.getView().findViewById(R.id.textViewHora)).setText("9");
        ((EditText) confirm.getView().findViewById(R.id.textViewMinute)).setText("15");
        confirm.getView().findViewById(R.id.buttonApply).performClick();
        // (calls are counted when they reach the stand-in: wait for the list reloaded with the session)
        waitUntil(() -> main.currentFragment == details && calls("getClientPaymentsDataMobile") == 2
                && rowWithText(details.getView().findViewById(R.id.listViewPayments), day.format(UI_DAY) + " 09:15") >= 0);
        // The second booking must have gone through addGenericReservation exactly once, checked
        // only after the reload has proven that the booking finished.
        assertEquals(1, calls("addGenericReservation"));
        // Payment 6 is the one expected to hold the other service's session.
        assertEquals(day + " 09:15:00", stored("ptPayments", "idPagamentoSessoes", 6).getString("dataSessao"));
    }

    @Test
    public void memberWithoutServicesWritesToTheManager() throws Exception {
        synchronized (server.data()) {
            // Emptying both arrays leaves the member with no services at all, which is the case
            // that shows the no-services text and the button to write.
            server.data().put("ptPayments", new JSONArray()).put("ptLooseReservations", new JSONArray());
        }
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_info_pt);
        VirtualGymPTInfoActivity info = (VirtualGymPTInfoActivity) main.currentFragment;
        TextView none = info.getView().findViewById(R.id.textViewNoGoals);
        // The no-services text is compared with the app's string, and only after it appears is the
        // send button tapped.
        waitUntil(() -> none.getText().toString().equals(main.getString(R.string.nao_tem_servicos_extra)));
        info.getView().findViewById(R.id.buttonSendNotification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof VirtualGymSendNewNotificationFragment);
        // The notification screen is filled with the client's manager that the server returns.
        assertEquals("Marta Lopes", ((TextView) main.currentFragment.getView().findViewById(R.id.textViewGestorCliente)).getText().toString());
    }

    /**
     * Finds the first free slot the trainer offers, suggests it, and checks that it is stored as
     * state 2 and shows as pending after the week reloads.
     */
    @Test
    public void memberSuggestsASessionInAFreeSlotOfTheTrainer() throws Exception {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_disp_pt);
        VirtualGymCheckPtAvailability availability = (VirtualGymCheckPtAvailability) main.currentFragment;
        // (Robolectric draws no frame: the week view is drawn here, as a frame would, and asks its loader for the day)
        // the next day with hours of the trainer: its free slots (30' first) are shown in the week view
        View next = availability.getView().findViewById(R.id.nextButton);
        CustomWeekView week = availability.getView().findViewById(R.id.weekView);
        WeekViewEvent[] free = new WeekViewEvent[1];
        // On each poll the view is drawn, which lets it load the day. If no free slot shows yet,
        // the next arrow is tapped once, but only after at least one availability call and only
        // while the arrow is active.
        waitUntil(() -> {
            render(week);
            free[0] = firstFree(week);
            if (free[0] == null && calls("getEmployeeAvailabilityForTaskAndClient") > 0 && next.hasOnClickListeners()) next.performClick();
            return free[0] != null;
        });
        Calendar start = free[0].getStartTime();
        // The start is formatted the way the server stores dataInicio, so the stored suggestion
        // can be found by it.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start.getTime());

        // a tap on it: the suggestion screen; "reserve" asks the trainer (addClientTaskSugestion)
        CustomWeekView.EventClickListener tap = (CustomWeekView.EventClickListener) field(week, "mEventClickListener");
        tap.onEventClick(free[0], new RectF());
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymListOfSugestionsActivity suggestion = (VirtualGymListOfSugestionsActivity) main.currentFragment;
        suggestion.getView().findViewById(R.id.buttonReserve).performClick();
        // (the answer handled: the screen offers to cancel it)
        waitUntil(() -> suggestion.getView().findViewById(R.id.buttonCancelReserve).getVisibility() == View.VISIBLE);
        JSONObject stored = stored("ptSuggestions", "dataInicio", when);
        assertNotNull(stored);
        assertEquals(2, stored.getInt("state"));
        // The stored duration has to equal the duration of the slot that was tapped.
        assertEquals(free[0].getReservation().duration, stored.getInt("duracao"));

        // back in the week, it shows as pending
        int loads = calls("getEmployeeAvailabilityForTaskAndClient");
        suggestion.goBackOperation();
        waitUntil(() -> {
            render(week);
            // pendingReservationsOfClient is a static list of the screen, read here after each
            // draw.
            for (Reservation r : VirtualGymCheckPtAvailability.pendingReservationsOfClient) {
                if (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(r.start.getTime()).equals(when)) return true;
            }
            return false;
        });
        assertTrue(calls("getEmployeeAvailabilityForTaskAndClient") > loads);
    }

    /**
     * Moves the member's pending suggestion and lengthens it, then cancels it, checking the stored
     * state after each step and the week afterwards.
     */
    @Test
    public void memberMovesAndCancelsASuggestion() throws Exception {
        MainActivity main = loginAsMember();
        // next never returns today, so this is the first Wednesday one to seven days ahead.
        LocalDate wednesday = next(DayOfWeek.WEDNESDAY);
        CustomWeekView week = showDay(main, wednesday);

        // the member's pending suggestion (18:00, 30'): a tap opens it
        tap(week, event(week, -2, 18, 0), false);
        VirtualGymListOfSugestionsActivity suggestion = (VirtualGymListOfSugestionsActivity) main.currentFragment;
        View screen = suggestion.getView();
        // The start, end and duration texts are read as one string. For 18:00 and 30', the end is
        // 18:30.
        assertEquals("18:00 18:30 30'", text(screen, R.id.textViewTime) + " " + text(screen, R.id.textViewTime2) + " " + text(screen, R.id.textViewDuration));

        // moved to 19:00 and made 45': "edit" asks the trainer again (changeSugestionState)
        screen.findViewById(R.id.relativeLayoutTime).performClick();
        // The time picker is taken as the latest alert dialog the shadow has recorded.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(19);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(0);
        picker.findViewById(R.id.date_time_set).performClick();
        // One tap on this control takes the duration from 30' to 45', which the next assertion
        // shows as 19:00 to 19:45.
        screen.findViewById(R.id.imageViewChangePeriod).performClick();
        assertEquals("19:00 19:45 45'", text(screen, R.id.textViewTime) + " " + text(screen, R.id.textViewTime2) + " " + text(screen, R.id.textViewDuration));
        screen.findViewById(R.id.buttonEditReserve).performClick();
        // The edit counts as handled once the first state change has reached the server and the
        // cancel button shows again.
        waitUntil(() -> calls("changeSugestionState") == 1 && screen.findViewById(R.id.buttonCancelReserve).getVisibility() == View.VISIBLE);
        JSONObject stored = stored("ptSuggestions", "idSugestaoTarefasClientes", 2);
        assertEquals(wednesday + " 19:00:00", stored.getString("dataInicio"));
        assertEquals(45, stored.getInt("duracao"));
        // An edited suggestion stays at state 2.
        assertEquals(2, stored.getInt("state"));

        // cancelled (state 4): back in the week it no longer shows, the 18:00 slot is free again
        screen.findViewById(R.id.buttonCancelReserve).performClick();
        // The delete label is confirmed in whichever showing dialog has it, newest first.
        clickInDialog(main.getString(R.string.delete_sugestion_label));
        // After the cancel, the reserve button takes the place of the cancel one, and the second
        // state change has reached the server.
        waitUntil(() -> calls("changeSugestionState") == 2 && screen.findViewById(R.id.buttonReserve).getVisibility() == View.VISIBLE);
        assertEquals(4, stored("ptSuggestions", "idSugestaoTarefasClientes", 2).getInt("state"));
        suggestion.goBackOperation();
        waitUntil(() -> {
            render(week);
            // Both conditions must hold on the same draw: a free slot at 18:00 exists and no own
            // suggestion remains at 19:00.
            return event(week, 0, 18, 0) != null && event(week, -2, 19, 0) == null;
        });
    }

    /**
     * The same delete done from the week: a tap on the event's mark, then the confirmation.
     */
    @Test
    public void memberDeletesASuggestionFromTheWeek() throws Exception {
        MainActivity main = loginAsMember();
        CustomWeekView week = showDay(main, next(DayOfWeek.WEDNESDAY));

        // the mark of the pending suggestion: asked to confirm, it is deleted (changeSugestionState) and the week reloads
        tap(week, event(week, -2, 18, 0), true);
        // The question names the start and an end derived from the 30' duration.
        assertTrue(dialogTexts().contains("Pretende eliminar a sugestão das 18:00 às 18:30?"));
        clickInDialog(main.getString(R.string.delete_sugestion_label));
        waitUntil(() -> {
            render(week);
            // Drawing inside the wait lets the reloaded events replace the old ones before they
            // are checked.
            return calls("changeSugestionState") == 1 && event(week, 0, 18, 0) != null && event(week, -2, 18, 0) == null;
        });
        assertEquals(4, stored("ptSuggestions", "idSugestaoTarefasClientes", 2).getInt("state"));
    }

    /**
     * Four durations are offered and three are shown at a time, so the arrow has exactly two
     * positions.
     */
    @Test
    public void durationsFilterNarrowsTheSlots() throws Exception {
        MainActivity main = loginAsMember();
        CustomWeekView week = showDay(main, next(DayOfWeek.FRIDAY));
        View screen = main.currentFragment.getView();

        // four durations of the session, three shown at a time: the arrow moves to the longer ones and back
        assertEquals(Set.of(30, 45, 60), freeDurations(week));
        screen.findViewById(R.id.nextButtonDurations).performClick();
        // The view is drawn again after each arrow tap so that its events follow the new window
        // before they are read.
        render(week);
        assertEquals(Set.of(45, 60, 90), freeDurations(week));
        // In the last window the next arrow has no listener, so it cannot move past 90'.
        assertFalse(screen.findViewById(R.id.nextButtonDurations).hasOnClickListeners());
        screen.findViewById(R.id.previousButtonDurations).performClick();
        render(week);
        assertEquals(Set.of(30, 45, 60), freeDurations(week));
    }

    @Test
    public void takenTimesAreNotOfferedAndARefusedTimeWarns() throws Exception {
        // Checks that free slots avoid Monday's sessions and that suggesting again a time the
        // trainer refused asks first.
        MainActivity main = loginAsMember();
        CustomWeekView week = showDay(main, next(DayOfWeek.MONDAY));

        // Monday: the member's accepted session (10:00) shows; no free slot overlaps it nor another member's (11:00)
        assertNotNull(event(week, 1, 10, 0));
        for (WeekViewEvent e : events(week)) {
            if (e.getReservation() == null || e.getReservation().state != 0) continue;
            int from = minutes(e.getStartTime()), to = minutes(e.getEndTime());
            // The free slots must stay clear of 10:00 to 12:00. For example, a 30' slot at 09:30
            // ends at 600 and passes, while a 45' slot at 09:45 runs from 585 to 630 and fails.
            assertTrue(e.getStartTime().getTime() + " overlaps a session", to <= 10 * 60 || from >= 12 * 60);
        }
        // the time the trainer refused (12:00, 30') shows as refused; suggesting it again warns first, "no" sends nothing
        tap(week, event(week, -5, 12, 0), false);
        VirtualGymListOfSugestionsActivity suggestion = (VirtualGymListOfSugestionsActivity) main.currentFragment;
        suggestion.getView().findViewById(R.id.buttonReserve).performClick();
        assertTrue(dialogTexts().contains(main.getString(R.string.rejected_segestion_warning)));
        clickInDialog(main.getString(R.string.no));
        // Answering no must send no suggestion to the server.
        assertEquals(0, calls("addClientTaskSugestion"));
    }

    /**
     * Checks the server's two refusals: a new slot that overlaps the member's own suggestion, and
     * a moved suggestion that ends past the trainer's hours.
     */
    @Test
    public void standInRefusesAnOverlappingOrOutOfHoursSuggestion() throws Exception {
        MainActivity main = loginAsMember();
        CustomWeekView week = showDay(main, next(DayOfWeek.WEDNESDAY));

        // a 60' slot at 18:00 overlaps the member's own suggestion (18:00, 30'): the stand-in refuses it, the screen stays
        tap(week, slot(week, 18, 0, 60), false);
        VirtualGymListOfSugestionsActivity suggestion = (VirtualGymListOfSugestionsActivity) main.currentFragment;
        suggestion.getView().findViewById(R.id.buttonReserve).performClick();
        waitUntil(() -> calls("addClientTaskSugestion") == 1 && dialogTexts().contains("Essa hora já está ocupada."));
        assertTrue(main.currentFragment == suggestion);
        synchronized (server.data()) {
            // The array still holds four suggestions, so the refused one was not added.
            assertEquals(4, server.data().getJSONArray("ptSuggestions").length());
        }
        suggestion.goBackOperation();
        // The looper runs so that going back finishes before the week is tapped again.
        shadowOf(Looper.getMainLooper()).idle();

        // the suggestion moved to 20:45 (30' past the trainer's 21:00): refused, it stays at 18:00
        tap(week, event(week, -2, 18, 0), false);
        View screen = main.currentFragment.getView();
        screen.findViewById(R.id.relativeLayoutTime).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(20);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(45);
        picker.findViewById(R.id.date_time_set).performClick();
        screen.findViewById(R.id.buttonEditReserve).performClick();
        waitUntil(() -> calls("changeSugestionState") == 1 && dialogTexts().contains("O profissional não está disponível a essa hora."));
        // The stored start keeps 18:00, so the refused edit changed nothing.
        assertTrue(stored("ptSuggestions", "idSugestaoTarefasClientes", 2).getString("dataInicio").endsWith(" 18:00:00"));
    }

    // ---- helpers ----

    private static LocalDate next(DayOfWeek weekday) {
        // The search starts tomorrow, so the result is one to seven days ahead and never today.
        LocalDate day = LocalDate.now().plusDays(1);
        while (day.getDayOfWeek() != weekday) day = day.plusDays(1);
        return day;
    }

    /** Opens the trainer's availability and goes (next arrow) to this day, once its events are loaded. */
    private CustomWeekView showDay(MainActivity main, LocalDate day) {
        // Opens the availability screen and walks it forward to the day, tapping the next arrow
        // once per poll until the day is shown and has events. A day before the one shown is never
        // reached, and waitUntil fails after 15 s.
        openMenu(main, MenuTitles.title_disp_pt);
        View screen = main.currentFragment.getView();
        CustomWeekView week = screen.findViewById(R.id.weekView);
        View next = screen.findViewById(R.id.nextButton);
        waitUntil(() -> {
            render(week);
            // Calendar months start at 0, hence the +1 to build a LocalDate.
            LocalDate shown = LocalDate.of(shownDay(week).get(Calendar.YEAR), shownDay(week).get(Calendar.MONTH) + 1, shownDay(week).get(Calendar.DAY_OF_MONTH));
            // The arrow is tapped only after the first availability call, so a day is not skipped
            // before its data has loaded.
            if (shown.isBefore(day) && calls("getEmployeeAvailabilityForTaskAndClient") > 0 && next.hasOnClickListeners()) next.performClick();
            return shown.equals(day) && !events(week).isEmpty();
        });
        return week;
    }

    private static Calendar shownDay(CustomWeekView week) {
        try {
            // mFirstVisibleDay is private; the reflection's checked exceptions are wrapped so the
            // helper can be used inside lambdas.
            return (Calendar) field(week, "mFirstVisibleDay");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<WeekViewEvent> events(CustomWeekView week) {
        try {
            // The unchecked cast trusts that mEvents holds WeekViewEvent objects.
            return (List<WeekViewEvent>) field(week, "mEvents");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int minutes(Calendar c) {
        // Minutes since midnight, for example 18:30 gives 1110; the date part is ignored.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** The event shown whose reservation has this state (0 free, 1 accepted, -2 own suggestion, -5 refused) and start. */
    private static WeekViewEvent event(CustomWeekView week, int state, int hour, int minute) {
        // Matches only on state and start, so when several durations share a start the first one
        // in mEvents is returned.
        for (WeekViewEvent e : events(week)) {
            if (e.getReservation() != null && e.getReservation().state == state && minutes(e.getStartTime()) == hour * 60 + minute) return e;
        }
        return null;
    }

    /**
     * Finds the free event (state 0) with this start and this duration, or returns null.
     */
    private static WeekViewEvent slot(CustomWeekView week, int hour, int minute, int duration) {
        for (WeekViewEvent e : events(week)) {
            Reservation r = e.getReservation();
            if (r != null && r.state == 0 && r.duration == duration && minutes(e.getStartTime()) == hour * 60 + minute) return e;
        }
        return null;
    }

    private static Set<Integer> freeDurations(CustomWeekView week) {
        Set<Integer> out = new TreeSet<>();
        // A free event with idReservation 0 is an offered slot. The TreeSet keeps each duration
        // once, in ascending order.
        for (WeekViewEvent e : events(week)) {
            if (e.getReservation() != null && e.getReservation().state == 0 && e.getReservation().idReservation == 0) out.add(e.getReservation().duration);
        }
        return out;
    }

    /** A finger's tap on the event where the week view drew it (on its delete mark or off it). */
    private static void tap(CustomWeekView week, WeekViewEvent event, boolean onMark) throws Exception {
        assertNotNull("event shown", event);
        week.goToHour(event.getStartTime().get(Calendar.HOUR_OF_DAY));
        render(week);
        // The drawn entries are compared with the event by start, state and duration, not by
        // identity.
        for (Object shown : (List<?>) field(week, "mEventRects")) {
            WeekViewEvent drawn = (WeekViewEvent) field(shown, "event");
            if (!drawn.getStartTime().equals(event.getStartTime()) || drawn.getReservation().state != event.getReservation().state
                    || drawn.getReservation().duration != event.getReservation().duration) continue;
            RectF rect = (RectF) field(shown, onMark ? "imageRect" : "rect");
            // Off the mark, the point sits 2 px inside the rectangle's bottom-left corner; on the
            // mark, at the centre of imageRect.
            float x = onMark ? rect.centerX() : rect.left + 2, y = onMark ? rect.centerY() : rect.bottom - 2;
            long t = SystemClock.uptimeMillis();
            week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // The up comes 50 ms after the down at the same point, which reads as a tap.
            week.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // Reached when no drawn rectangle matches the event, for example when it is outside the
        // area that was drawn.
        fail("event not drawn");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the button of this label in the dialog shown last that has it. */
    private static void clickInDialog(String label) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View button = withLabel(shown.get(i).getWindow().getDecorView(), label);
            if (shown.get(i).isShowing() && button != null) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no button " + label);
    }

    private static View withLabel(View view, String label) {
        // Buttons are TextViews, so dialog buttons are found by their text; texts without a
        // listener are skipped.
        if (view instanceof TextView && view.hasOnClickListeners() && ((TextView) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withLabel(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void render(View view) {
        // createBitmap rejects a zero width or height, so a view that has not been laid out is
        // drawn on a 1×1 bitmap.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField only looks at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The first free slot (no reservation, not past) among the events the week view shows. */
    @SuppressWarnings("unchecked")
    private static WeekViewEvent firstFree(CustomWeekView week) {
        try {
            for (WeekViewEvent e : (List<WeekViewEvent>) field(week, "mEvents")) {
                if (e.getReservation() != null && e.getReservation().state == 0 && e.getReservation().idReservation == 0) return e;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return null;
    }

    /** Opens the period whose row shows this text and the confirmation of its first session not reserved; returns the period. */
    private static VirtualGymPeriodDetailsActivity openSession(MainActivity main, ListView periods, String text) {
        int row = rowWithText(periods, text);
        periods.performItemClick(row(periods, row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment details = main.currentFragment;
        ListView payments = details.getView().findViewById(R.id.listViewPayments);
        // Opens the confirmation of the first payment row whose confirm control is visible.
        row(payments, rowWithVisible(payments, R.id.textViewConfirmSession)).findViewById(R.id.textViewConfirmSession).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (VirtualGymPeriodDetailsActivity) details;
    }

    /** The object of the stand-in's data array whose field has this value. */
    private JSONObject stored(String array, String field, Object value) throws Exception {
        synchronized (server.data()) {
            JSONArray all = server.data().getJSONArray(array);
            for (int i = 0; i < all.length(); i++) {
                // Both sides go through String.valueOf, so the number 4 matches a stored 4 or "4".
                // A missing field compares as "null".
                if (String.valueOf(all.getJSONObject(i).opt(field)).equals(String.valueOf(value))) return all.getJSONObject(i);
            }
            return null;
        }
    }

    /** The texts of the dialogs shown. */
    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        // Unlike clickInDialog, this does not check isShowing.
        for (Dialog d : ShadowDialog.getShownDialogs()) out.addAll(texts(d.getWindow().getDecorView()));
        return out;
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row each time, not the child
        // shown in the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static int rowWithText(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by substring, so a row containing a longer text, such as a day followed by
            // an hour, still counts.
            for (String t : texts(row(list, i))) if (t.contains(text)) return i;
        }
        return -1;
    }

    private static int rowWithVisible(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows without this id are skipped rather than failing.
            View v = row(list, i).findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) return i;
        }
        return -1;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Subclasses such as EditText and Button are collected too, depth first.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Taps the day's cell in the fcalendar calendar of the screen (the days of the month shown are in black). */
    private static void pickDay(View root, LocalDate day) {
        ViewGroup calendar = root.findViewById(R.id.calendar);
        // Only compares the month, so only days in the current month or the next one can be
        // reached, with at most one tap on the calendar's third header child.
        if (day.getMonthValue() != LocalDate.now().getMonthValue()) {
            ((ViewGroup) calendar.getChildAt(0)).getChildAt(2).performClick();
        }
        // Searches for the day's number among the calendar's cells.
        View cell = dayCell(calendar, String.valueOf(day.getDayOfMonth()));
        assertNotNull("day " + day + " in the calendar", cell);
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dayCell(View view, String number) {
        // A cell matches only when its number text is black and its parent has a click listener,
        // which excludes same-numbered days of neighbouring months.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(number)
                && ((TextView) view).getCurrentTextColor() == Color.BLACK && ((View) view.getParent()).hasOnClickListeners()) {
            // The parent is returned because it holds the click listener, not the number text.
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = dayCell(((ViewGroup) view).getChildAt(i), number);
                if (found != null) return found;
            }
        }
        return null;
    }
}

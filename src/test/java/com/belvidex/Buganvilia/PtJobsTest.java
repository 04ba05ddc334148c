package com.belvidex.Buganvilia;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 16: the personal trainer's periods, payments and sessions; the trainer's availability and suggestions. */
public class PtJobsTest extends JobTest {

    private static final DateTimeFormatter UI_DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    @Test
    public void memberBooksATrainerSessionOfAPeriod() throws Exception {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_info_pt);
        VirtualGymPTInfoActivity info = (VirtualGymPTInfoActivity) main.currentFragment;
        ListView periods = info.getView().findViewById(R.id.listViewPeriods);
        waitUntil(() -> periods.getAdapter() != null && periods.getAdapter().getCount() > 1);

        // the current period (from 10 days ago to 20 days ahead) is listed with its dates; open it
        String start = LocalDate.now().minusDays(10).format(UI_DAY);
        int row = rowWithText(periods, start);
        assertTrue("current period listed", row > 0);
        assertTrue(texts(row(periods, row)).contains(LocalDate.now().plusDays(20).format(UI_DAY)));
        periods.performItemClick(row(periods, row), row, row);
        shadowOf(Looper.getMainLooper()).idle();

        VirtualGymPeriodDetailsActivity details = (VirtualGymPeriodDetailsActivity) main.currentFragment;
        ListView payments = details.getView().findViewById(R.id.listViewPayments);
        assertEquals(3, payments.getAdapter().getCount());
        // the first session not reserved (60') is booked for a day and hour picked
        int free = rowWithVisible(payments, R.id.textViewConfirmSession);
        assertTrue(free >= 0);
        row(payments, free).findViewById(R.id.textViewConfirmSession).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        VirtualGymConfirmSession confirm = (VirtualGymConfirmSession) main.currentFragment;
        LocalDate day = LocalDate.now().plusDays(1);
        pickDay(confirm.getView(), day);
        ((EditText) confirm.getView().findViewById(R.id.textViewHora)).setText("10");
        ((EditText) confirm.getView().findViewById(R.id.textViewMinute)).setText("30");
        confirm.getView().findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> calls("addReservationOfPt") == 1 && main.currentFragment == details && calls("getClientPaymentsDataMobile") == 2);
        assertTrue(dialogTexts().contains("A sessão ficou reservada."));

        JSONObject payment = stored("ptPayments", "idPagamentoSessoes", 4);
        assertEquals(day + " 10:30:00", payment.getString("dataSessao"));
        // the session now shows among the reserved ones, with its day and hour
        ListView shown = details.getView().findViewById(R.id.listViewPayments);
        assertTrue(rowWithText(shown, day.format(UI_DAY) + " 10:30") >= 0);
    }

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
            stored("ptPayments", "idPagamentoSessoes", 4).put("fk_idReservasSessoesPT", 99).put("dataSessao", LocalDate.now() + " 08:00:00");
        }
        confirm.getView().findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> calls("addReservationOfPt") == 1 && dialogTexts().contains("Esta sessão já está reservada."));
        assertTrue(main.currentFragment == confirm);
        main.closeCurrentFragment(null, null);
        main.closeCurrentFragment(null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // the tab of the other services: its period's massage is booked (addGenericReservation)
        ((ViewGroup) info.getView().findViewById(R.id.linearLayoutOptions)).getChildAt(1).performClick();
        assertEquals("Outros serviços", ((TextView) info.getView().findViewById(R.id.textViewTabTitle)).getText().toString());
        VirtualGymPeriodDetailsActivity details = openSession(main, periods, LocalDate.now().minusDays(10).format(UI_DAY));
        confirm = (VirtualGymConfirmSession) main.currentFragment;
        LocalDate day = LocalDate.now().plusDays(2);
        pickDay(confirm.getView(), day);
        ((EditText) confirm.getView().findViewById(R.id.textViewHora)).setText("9");
        ((EditText) confirm.getView().findViewById(R.id.textViewMinute)).setText("15");
        confirm.getView().findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> main.currentFragment == details && calls("getClientPaymentsDataMobile") == 2);
        assertEquals(1, calls("addGenericReservation"));
        assertEquals(day + " 09:15:00", stored("ptPayments", "idPagamentoSessoes", 6).getString("dataSessao"));
        assertTrue(rowWithText(details.getView().findViewById(R.id.listViewPayments), day.format(UI_DAY) + " 09:15") >= 0);
    }

    @Test
    public void memberWithoutServicesWritesToTheManager() throws Exception {
        synchronized (server.data()) {
            server.data().put("ptPayments", new JSONArray()).put("ptLooseReservations", new JSONArray());
        }
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_info_pt);
        VirtualGymPTInfoActivity info = (VirtualGymPTInfoActivity) main.currentFragment;
        TextView none = info.getView().findViewById(R.id.textViewNoGoals);
        waitUntil(() -> none.getText().toString().equals(main.getString(R.string.nao_tem_servicos_extra)));
        info.getView().findViewById(R.id.buttonSendNotification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof VirtualGymSendNewNotificationFragment);
        assertEquals("Marta Lopes", ((TextView) main.currentFragment.getView().findViewById(R.id.textViewGestorCliente)).getText().toString());
    }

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
        waitUntil(() -> {
            render(week);
            free[0] = firstFree(week);
            if (free[0] == null && calls("getEmployeeAvailabilityForTaskAndClient") > 0 && next.hasOnClickListeners()) next.performClick();
            return free[0] != null;
        });
        Calendar start = free[0].getStartTime();
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start.getTime());

        // a tap on it: the suggestion screen; "reserve" asks the trainer (addClientTaskSugestion)
        CustomWeekView.EventClickListener tap = (CustomWeekView.EventClickListener) field(week, "mEventClickListener");
        tap.onEventClick(free[0], new RectF());
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymListOfSugestionsActivity suggestion = (VirtualGymListOfSugestionsActivity) main.currentFragment;
        suggestion.getView().findViewById(R.id.buttonReserve).performClick();
        waitUntil(() -> calls("addClientTaskSugestion") == 1);
        JSONObject stored = stored("ptSuggestions", "dataInicio", when);
        assertNotNull(stored);
        assertEquals(2, stored.getInt("state"));
        assertEquals(free[0].getReservation().duration, stored.getInt("duracao"));

        // back in the week, it shows as pending
        int loads = calls("getEmployeeAvailabilityForTaskAndClient");
        suggestion.goBackOperation();
        waitUntil(() -> {
            render(week);
            for (Reservation r : VirtualGymCheckPtAvailability.pendingReservationsOfClient) {
                if (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(r.start.getTime()).equals(when)) return true;
            }
            return false;
        });
        assertTrue(calls("getEmployeeAvailabilityForTaskAndClient") > loads);
    }

    // ---- helpers ----

    private static void render(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    private static Object field(Object o, String name) throws Exception {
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
        row(payments, rowWithVisible(payments, R.id.textViewConfirmSession)).findViewById(R.id.textViewConfirmSession).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (VirtualGymPeriodDetailsActivity) details;
    }

    /** The object of the stand-in's data array whose field has this value. */
    private JSONObject stored(String array, String field, Object value) throws Exception {
        synchronized (server.data()) {
            JSONArray all = server.data().getJSONArray(array);
            for (int i = 0; i < all.length(); i++) {
                if (String.valueOf(all.getJSONObject(i).opt(field)).equals(String.valueOf(value))) return all.getJSONObject(i);
            }
            return null;
        }
    }

    /** The texts of the dialogs shown. */
    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) out.addAll(texts(d.getWindow().getDecorView()));
        return out;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static int rowWithText(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            for (String t : texts(row(list, i))) if (t.contains(text)) return i;
        }
        return -1;
    }

    private static int rowWithVisible(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = row(list, i).findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) return i;
        }
        return -1;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Taps the day's cell in the fcalendar calendar of the screen (the days of the month shown are in black). */
    private static void pickDay(View root, LocalDate day) {
        ViewGroup calendar = root.findViewById(R.id.calendar);
        if (day.getMonthValue() != LocalDate.now().getMonthValue()) {
            ((ViewGroup) calendar.getChildAt(0)).getChildAt(2).performClick();
        }
        View cell = dayCell(calendar, String.valueOf(day.getDayOfMonth()));
        assertNotNull("day " + day + " in the calendar", cell);
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dayCell(View view, String number) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(number)
                && ((TextView) view).getCurrentTextColor() == Color.BLACK && ((View) view.getParent()).hasOnClickListeners()) {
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

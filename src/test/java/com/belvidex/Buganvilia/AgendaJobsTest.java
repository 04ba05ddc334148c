/*
 * Drives the member's agenda screen through its views and checks the results against the test
 * server's JSON data. Each test logs in, opens the agenda, reaches a day by pressing the
 * calendar's month arrows and tapping its cell, and taps rows and dialog buttons found by their
 * visible text. Server state (tasks, notifications, the call log) is read and changed only while
 * holding the lock on server.data(). Asynchronous effects are awaited with waitUntil, and idle, a
 * wait on a condition that is already true, follows each step that changes the screen.
 */
package com.belvidex.Buganvilia;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.azurechen.fcalendar.widget.FlexibleCalendar;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.onlinereservations.VirtualGroupClassesDetailsFragment;
import com.belvidex.Buganvilia.schedule.VirtualGymScheduleDetailFragment;
import com.belvidex.Buganvilia.schedule.VirtualGymScheduleFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The agenda: appointments by day, group class details, confirming presence, messages, filters. */
public class AgendaJobsTest extends JobTest {

    @Test
    public void memberSeesTheDayConfirmsPresenceAndWritesToTheStaff() throws Exception {
        MainActivity main = loginAsMember();
        VirtualGymScheduleFragment agenda = openAgenda(main);

        // Two days on: the training plan review (task 2) and the Body Pump class the member reserved
        String review = seedText(task(2).get("descricao"));
        pickDay(agenda, LocalDate.now().plusDays(2));
        // texts lays out the list first, so its rows are bound before they are read.
        List<String> day = texts(agenda.getView().findViewById(R.id.listOfAppointments));
        // The failure message is the list of texts shown, so a wrong day can be seen at once.
        assertTrue(day.toString(), day.contains(review) && day.contains("Body Pump"));

        // The class opens its details
        click(agenda.getView().findViewById(R.id.listOfAppointments), "Body Pump");
        // fragment waits until the details screen has a view.
        VirtualGroupClassesDetailsFragment cls = fragment(main, VirtualGroupClassesDetailsFragment.class);
        assertEquals("Estúdio 2", text(cls.getView(), R.id.textViewLocal));
        assertEquals("7", text(cls.getView(), R.id.textViewOnline1)); // 6 places of others and the member's
        // Back returns to the agenda before the task row is tapped.
        main.onBackPressed();
        idle();

        // The appointment opens its details: its conversation is read, presence is confirmed
        click(agenda.getView().findViewById(R.id.listOfAppointments), review);
        VirtualGymScheduleDetailFragment details = fragment(main, VirtualGymScheduleDetailFragment.class);
        // Exactly one call: opening the details marks its conversation read once.
        waitUntil(() -> calls("setNotificationAsReaded") == 1);
        details.getView().findViewById(R.id.buttonYes).performClick();
        // The dialog's confirm button is found by the text of R.string.editClient.
        clickInDialog(main.getSafeString(R.string.editClient));
        // The change is checked first on the server's task record, then on the screen's label.
        waitUntil(() -> task(2).optInt("fk_idStatusConfirmacao") == 1);
        waitUntil(() -> main.getSafeString(R.string.presence_confirmed_label).equals(text(details.getView(), R.id.textViewLabel2)));

        // A message to the staff: kept in DbHelper while it goes, then in the task's conversation
        ((EditText) details.getView().findViewById(R.id.editTextMensagem)).setText("Chego 10 minutos mais cedo");
        details.getView().findViewById(R.id.imageViewSend).performClick();
        // messages() reads the mensagem field of every stored notification.
        waitUntil(() -> messages().contains("Chego 10 minutos mais cedo"));
        waitUntil(() -> texts(details.getView().findViewById(R.id.recyclerView)).contains("Chego 10 minutos mais cedo"));

        // The filters: without the group classes, the day keeps only the task
        main.onBackPressed();
        idle();
        agenda.getView().findViewById(R.id.imageViewFilter).performClick();
        idle();
        VirtualGymFiltersFragment filters = fragment(main, VirtualGymFiltersFragment.class);
        // The count before the filter is applied, so the wait below needs a new request.
        int before = calls("getAllAppointmentsByClientByPageOrDate");
        // The filter row is the label of the second kind in agendaSettings, in the app's language.
        click(filters.getView().findViewById(R.id.recyclerView), seedText(server.data().getJSONObject("agendaSettings").getJSONArray("kinds").getJSONObject(1).get("desc")));
        filters.getView().findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> calls("getAllAppointmentsByClientByPageOrDate") > before);
        // The day is picked again once the filtered list has been requested.
        pickDay(agenda, LocalDate.now().plusDays(2));
        waitUntil(() -> texts(agenda.getView().findViewById(R.id.listOfAppointments)).contains(review));
        assertFalse(texts(agenda.getView().findViewById(R.id.listOfAppointments)).contains("Body Pump"));
    }

    @Test
    public void anEmptyDayAndARefusedConfirmation() throws Exception {
        MainActivity main = loginAsMember();
        VirtualGymScheduleFragment agenda = openAgenda(main);

        // A day with nothing (the trainer's suggestions fall on the next Monday and Wednesday): the empty notice
        LocalDate empty = LocalDate.now().plusDays(4);
        while (empty.getDayOfWeek() == DayOfWeek.MONDAY || empty.getDayOfWeek() == DayOfWeek.WEDNESDAY) empty = empty.plusDays(2);
        // The date chosen above starts four days ahead and moves two days while it falls on a
        // Monday or Wednesday: Monday, then Wednesday, then Friday.
        pickDay(agenda, empty);
        assertEquals(View.VISIBLE, agenda.getView().findViewById(R.id.linearLayoutNoEvents).getVisibility());
        // Once the list is GONE, texts would find nothing in it, because collect skips invisible
        // views.
        assertEquals(View.GONE, agenda.getView().findViewById(R.id.listOfAppointments).getVisibility());

        String review = seedText(task(2).get("descricao"));
        // The staff cancel the task while the member has it open: the server refuses, its message shows
        pickDay(agenda, LocalDate.now().plusDays(2));
        click(agenda.getView().findViewById(R.id.listOfAppointments), review);
        VirtualGymScheduleDetailFragment details = fragment(main, VirtualGymScheduleDetailFragment.class);
        // The task's status is set to 3 under the lock before the confirm tap, so the request
        // finds it already changed.
        synchronized (server.data()) {
            task(2).put("fk_idStatusGlobalTarefas", 3);
        }
        details.getView().findViewById(R.id.buttonYes).performClick();
        clickInDialog(main.getSafeString(R.string.editClient));
        String refusal = seedText(server.data().getJSONObject("agendaMessages").getJSONObject("cannotConfirm").get("message"));
        // Every dialog still showing is searched for the refusal text.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains(refusal)));
        // getInt throws if the field is missing, so the assertion also requires the field to
        // exist.
        assertEquals(3, task(2).getInt("fk_idStatusConfirmacao"));
    }

    // ---- helpers ----

    private VirtualGymScheduleFragment openAgenda(MainActivity main) {
        // The agenda is reached through its menu title.
        openMenu(main, MenuTitles.title_marcacoes);
        VirtualGymScheduleFragment agenda = fragment(main, VirtualGymScheduleFragment.class);
        // The first load of appointments must be requested before the screen is read.
        waitUntil(() -> calls("getAllAppointmentsByClientByPageOrDate") >= 1);
        idle();
        return agenda;
    }

    static void idle() {
        // The condition is already true, so this is a single waitUntil pass.
        waitUntil(() -> true);
    }

    /** A text of the seed in the language of the app's calls. */
    private String seedText(Object byLang) {
        synchronized (server.data()) {
            JSONArray calls = server.data().optJSONArray("calls");
            // The language comes from the last recorded call, so at least one call must be
            // recorded; texts with no entry for it fall back to pt.
            String lang = calls.optJSONObject(calls.length() - 1).optString("lang");
            // byLang must be a JSON object keyed by language code, or the cast throws.
            JSONObject texts = (JSONObject) byLang;
            return texts.has(lang) ? texts.optString(lang) : texts.optString("pt");
        }
    }

    /**
     * Looks up a task by idTarefas and returns the element held in the tasks array, so a put on it
     * changes the server data. JSON errors become RuntimeException.
     */
    private JSONObject task(int id) {
        try {
            synchronized (server.data()) {
                JSONArray tasks = server.data().getJSONArray("tasks");
                for (int i = 0; i < tasks.length(); i++) {
                    if (tasks.getJSONObject(i).getInt("idTarefas") == id) return tasks.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // No task with that id.
        return null;
    }

    private List<String> messages() {
        List<String> out = new ArrayList<>();
        synchronized (server.data()) {
            // Requires a notifications array in the server data.
            JSONArray all = server.data().optJSONArray("notifications");
            for (int i = 0; i < all.length(); i++) out.add(all.optJSONObject(i).optString("mensagem"));
        }
        return out;
    }

    /** The shown fragment of this class that MainActivity holds, once its view is made. */
    static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // The lambda can only use an effectively final list, so it is refilled on each poll; the
        // last match in the manager's list is returned.
        List<T> found = new ArrayList<>();
        waitUntil(() -> {
            found.clear();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found.add(type.cast(f));
            }
            return !found.isEmpty();
        });
        return found.get(found.size() - 1);
    }

    /** A tap on a day of the calendar: to its month with the header's arrows, then on its cell. */
    private static void pickDay(VirtualGymScheduleFragment agenda, LocalDate date) {
        FlexibleCalendar calendar = agenda.getView().findViewById(R.id.calendar);
        ViewGroup header = (ViewGroup) calendar.getChildAt(0);
        // Months are compared as year * 12 + month; the calendar's month is 0-based, so the date's
        // 1-based month is reduced by 1.
        while (calendar.getYear() * 12 + calendar.getMonth() != date.getYear() * 12 + date.getMonthValue() - 1) {
            boolean forward = calendar.getYear() * 12 + calendar.getMonth() < date.getYear() * 12 + date.getMonthValue() - 1;
            // Header child 2 steps forward a month and child 0 steps back.
            header.getChildAt(forward ? 2 : 0).performClick();
            idle();
        }
        idle();
        // The grid starts on Monday: a month whose 1st is a Wednesday (value 3) puts day 10 at 2 +
        // 9 = 11, which is row 1, column 4.
        int position = date.withDayOfMonth(1).getDayOfWeek().getValue() - 1 + date.getDayOfMonth() - 1;
        LinearLayout grid = (LinearLayout) calendar.getChildAt(1);
        ((ViewGroup) grid.getChildAt(position / 7)).getChildAt(position % 7).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts shown under a view (its RecyclerViews laid out first). */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof RecyclerView) {
            // RecyclerViews get an exact 1080 x 4000 px layout so their rows become child views;
            // rows beyond that height are not read.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 4000);
        }
        // Subclasses such as buttons and EditTexts are read too.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The view to tap for this text under the root: the first that hears taps, itself or an ancestor (or null). */
    static View clickable(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        View candidate = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                // A match that has a click listener wins at once; otherwise the first match is
                // kept, and this view replaces it when it has a listener, so the tap goes to the
                // nearest ancestor with one.
                if (found != null && found.hasOnClickListeners()) return found;
                if (candidate == null) candidate = found;
            }
        }
        return candidate != null && view.hasOnClickListeners() ? view : candidate;
    }

    /** A tap on the text shown under the root (on the nearest view that hears taps). */
    static void click(View root, String text) {
        // Called first only so that RecyclerView rows exist before the search.
        texts(root);
        View view = clickable(root, text);
        assertTrue("no \"" + text + "\" to tap in " + texts(root), view != null && view.hasOnClickListeners());
        view.performClick();
        idle();
    }

    static void clickInDialog(String label) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest dialog first, skipping those no longer showing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!shown.get(i).isShowing()) continue;
            texts(shown.get(i).getWindow().getDecorView());
            View view = clickable(shown.get(i).getWindow().getDecorView(), label);
            if (view != null && view.hasOnClickListeners()) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no dialog with \"" + label + "\"");
    }
}

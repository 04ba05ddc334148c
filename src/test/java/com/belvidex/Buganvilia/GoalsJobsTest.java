/*
 * Robolectric tests of the goals screens and of the shared filter screens, driven through
 * MainActivity as a logged-in member. Tests open the goals menu and fill the goal form part by
 * part, reaching each part as a child of the form's main layout by the indexes VALUE and DATES,
 * and they pick dates through the dialog's DatePicker. They then check the goal both in the
 * server's goals array, through lastGoal, and in the list rows. The helpers differ from the food
 * plan tests: idle moves the main looper forward 50 ms, shown waits for a visible fragment of a
 * class, and find matches exact, untrimmed text among visible views only.
 */
package com.belvidex.Buganvilia;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersSeeAllFragment;
import com.belvidex.Buganvilia.goals.VirtualGymGoalsActivity;
import com.belvidex.Buganvilia.goals.VirtualGymGoalsHistoryActivity;
import com.belvidex.Buganvilia.goals.VirtualGymInsertGoalActivity;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Goals and the filters of the lists. */
public class GoalsJobsTest extends JobTest {

    // ---- goals ----

    @Test
    @Config(qualifiers = "+h560dp") // both goals of the first area in view below the title bar
    public void memberCreatesEditsCancelsAndDeletesAGoalAndSeesTheHistory() throws Exception {
        // The first area's two professional goals are listed first; the test then adds, edits,
        // cancels and deletes an own goal and checks the history tabs. The taller screen set by
        // the configuration keeps both rows laid out, which matters because rows reads only the
        // ListView's current children.
        MainActivity main = loginAsMember();
        View screen = openGoals(main);
        ListView list = screen.findViewById(R.id.listGoalsListView);
        waitUntil(() -> goalNames(list).contains("Peso"));
        // the screen opened from home starts below the title bar
        assertEquals(main.findViewById(R.id.relativeLayoutActionBar).getBottom(), main.findViewById(R.id.container).getTop());
        assertEquals(List.of("Peso", "Massa gorda"), goalNames(list)); // the professional's goals of the first area

        screen.findViewById(R.id.radioButtonMeu).performClick();
        idle();
        assertEquals(List.of("Perímetro da cintura"), goalNames(list)); // the member's own

        // A new goal from the configurations' choices
        View insert = newWeightGoal(main, screen);
        ((EditText) part(insert, VALUE).findViewById(R.id.editTextValor)).setText("64");
        // Dates follow the real clock, and the assertions compare against this same value, so the
        // test passes on any day.
        LocalDate today = LocalDate.now();
        pickDate(part(insert, DATES).findViewById(R.id.textViewDateIni), today);
        pickDate(part(insert, DATES).findViewById(R.id.editTextPeriod2), today.plusMonths(3));
        insert.findViewById(R.id.buttonApply).performClick();
        // The wait needs both the create request and the reloaded list, so the row checked below
        // is the one from the server.
        waitUntil(() -> calls("createClientGoalByClient") == 1 && goalNames(list).contains("Peso"));
        JSONObject created = lastGoal();
        assertEquals("64", created.getString("valorMeta"));
        assertEquals(1, created.getInt("fk_idMetas"));
        assertEquals(2, created.getInt("fk_idCriterioComparacao"));
        assertEquals(today.toString(), created.getString("dataInicio"));
        assertEquals(today.plusMonths(3).toString(), created.getString("dataLimite"));
        assertEquals("64", text(row(list, "Peso"), R.id.textviewValueOfGoal));

        // It is edited
        View edit = editGoal(main, list, "Peso", "64");
        ((EditText) part(edit, VALUE).findViewById(R.id.editTextValor)).setText("63.7");
        // The idle lets the form react to the new text before Apply is tapped.
        idle();
        edit.findViewById(R.id.buttonApply).performClick();
        // row can be null while the list is being rebuilt, so it is checked before its text is
        // read.
        waitUntil(() -> calls("updateClientGoalByClient") == 1 && row(list, "Peso") != null
                && "63.7".equals(text(row(list, "Peso"), R.id.textviewValueOfGoal)));
        assertEquals("63.7", lastGoal().getString("valorMeta"));
        assertEquals(today.plusMonths(3).toString(), lastGoal().getString("dataLimite"));

        // Cancelled
        row(list, "Peso").performClick();
        idle();
        row(list, "Peso").findViewById(R.id.textViewCancel).performClick();
        clickDialogButton(main.getString(R.string.cancel));
        waitUntil(() -> calls("cancelGoalByClient") == 1 && row(list, "Peso") != null
                && "Cancelada".equals(text(row(list, "Peso"), R.id.textviewStatus)));
        assertEquals(1, lastGoal().getInt("cancelada"));

        // Deleted
        row(list, "Peso").performClick();
        idle();
        row(list, "Peso").findViewById(R.id.textViewDelete).performClick();
        clickDialogButton(main.getString(R.string.delete_plan_label));
        // Waiting for the fifth goals load, together with the row being gone, makes sure the list
        // read below is the one fetched after the delete.
        waitUntil(() -> calls("deleteGoalByClient") == 1 && calls("getClientGoalsOfClientAndProfMobile") == 5
                && row(list, "Peso") == null);
        assertEquals(1, lastGoal().getInt("apagada"));
        assertEquals(List.of("Perímetro da cintura"), goalNames(list));

        // The history, by goal type of the area: the deleted goal is gone, the waist girth one is there
        screen.findViewById(R.id.imageViewHistory).performClick();
        View history = shown(main, VirtualGymGoalsHistoryActivity.class).getView();
        ListView historyList = history.findViewById(R.id.listViewHistoricByParameter);
        // The history tab title is filled after its data loads, so it is the readiness signal.
        waitUntil(() -> "Peso".equals(text(history, R.id.textViewTabTitle)));
        ViewGroup tabs = history.findViewById(R.id.linearLayoutOptions);
        assertEquals(3, tabs.getChildCount()); // Peso, Massa gorda, Perímetro da cintura (the first area)
        // The history keeps the own-goals choice made on the goals screen, and the deleted weight
        // goal is gone, so the Peso tab is empty.
        assertEquals(0, rows(historyList).size());
        tabs.getChildAt(2).performClick();
        idle();
        assertEquals("Perímetro da cintura", text(history, R.id.textViewTabTitle));
        assertEquals(1, rows(historyList).size());
        assertEquals("74", text(rows(historyList).get(0), R.id.textviewValueOfGoal));
        assertEquals("Não atingida", text(rows(historyList).get(0), R.id.textviewStatus));
    }

    /** A monthly goal keeps its deadline when it is edited, though its month has not 30 days. */
    @Test
    public void aMonthlyGoalKeepsItsDeadlineWhenEdited() throws Exception {
        // A goal of one month starting on 1 February must end on 1 March, both when created and
        // after an edit.
        MainActivity main = loginAsMember();
        View screen = openGoals(main);
        ListView list = screen.findViewById(R.id.listGoalsListView);
        screen.findViewById(R.id.radioButtonMeu).performClick();
        View insert = newWeightGoal(main, screen);
        ((EditText) part(insert, VALUE).findViewById(R.id.editTextValor)).setText("64");
        // February of next year: with 28 days, adding 30 days to the 1st gives 3 March, while
        // plusMonths(1) gives 1 March, so a deadline computed as 30 days would show up here.
        LocalDate february = LocalDate.now().plusYears(1).withMonth(2).withDayOfMonth(1);
        pickDate(part(insert, DATES).findViewById(R.id.textViewDateIni), february);
        for (int i = 0; i < 3; i++) click(part(insert, DATES).findViewById(R.id.imageViewChangePeriod)); // daily, weekly, monthly
        ((EditText) part(insert, DATES).findViewById(R.id.editTextPeriod)).setText("1");
        insert.findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> calls("createClientGoalByClient") == 1 && goalNames(list).contains("Peso"));
        assertEquals(3, lastGoal().getInt("fk_idPeriodicidade"));
        // The expected deadline is computed with plusMonths, which lands on the same day of the
        // next month.
        assertEquals(february.plusMonths(1).toString(), lastGoal().getString("dataLimite"));

        View edit = editGoal(main, list, "Peso", "64");
        ((EditText) part(edit, VALUE).findViewById(R.id.editTextValor)).setText("63");
        idle();
        edit.findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> calls("updateClientGoalByClient") == 1);
        // The edit only changes the value, so the deadline must come back unchanged.
        assertEquals(february.plusMonths(1).toString(), lastGoal().getString("dataLimite"));
    }

    @Test
    public void goalFormSendsNothingWhileAFieldIsEmptyAndRefusesAValuePastTheCurrentOne() throws Exception {
        MainActivity main = loginAsMember();
        View screen = openGoals(main);
        waitUntil(() -> goalNames(screen.findViewById(R.id.listGoalsListView)).contains("Peso"));
        screen.findViewById(R.id.radioButtonMeu).performClick();
        idle();
        View insert = newWeightGoal(main, screen);
        LocalDate today = LocalDate.now();
        pickDate(part(insert, DATES).findViewById(R.id.textViewDateIni), today);
        pickDate(part(insert, DATES).findViewById(R.id.editTextPeriod2), today.plusMonths(3));
        // The goal count is taken before the attempts, so the last check shows no goal was added.
        int goals = server.data().getJSONArray("goals").length();

        // The value left empty: Apply stays off
        View apply = insert.findViewById(R.id.buttonApply);
        // The background drawn from this resource is how the form shows Apply as off while the
        // value is empty.
        assertEquals(R.drawable.custom_buttom_background_3, shadowOf(apply.getBackground()).getCreatedFromResId());
        apply.performClick();
        idle();

        // A "less or equal" goal above the member's current weight
        ((EditText) part(insert, VALUE).findViewById(R.id.editTextValor)).setText("80");
        idle();
        apply.performClick();
        // With "less or equal" chosen, 80 is above the member's current weight, so the form
        // refuses it with this message.
        assertTrue(dialogShows(main.getString(R.string.goal_has_to_be_lower)));
        // One more second of looper time lets any delayed send run before checking that nothing
        // was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, calls("createClientGoalByClient"));
        assertEquals(goals, server.data().getJSONArray("goals").length());
    }

    // ---- the filters of the lists ----

    @Test
    public void historyFiltersLetThroughOnlyWhatIsPickedAndClearingShowsAllAgain() {
        // Filters on the goals history are checked: picking origins and states narrows the rows,
        // the see-all screen swaps one state for another, and clearing restores the default view.
        MainActivity main = loginAsMember();
        View screen = openGoals(main);
        waitUntil(() -> goalNames(screen.findViewById(R.id.listGoalsListView)).contains("Peso"));
        screen.findViewById(R.id.imageViewHistory).performClick();
        VirtualGymGoalsHistoryActivity historyFragment = shown(main, VirtualGymGoalsHistoryActivity.class);
        View history = historyFragment.getView();
        ListView list = history.findViewById(R.id.listViewHistoricByParameter);
        ViewGroup tabs = history.findViewById(R.id.linearLayoutOptions);
        View active = history.findViewById(R.id.imageViewFilterAtive);
        waitUntil(() -> "Peso".equals(text(history, R.id.textViewTabTitle)));
        // as the list was left: the professional's goals, every state
        assertEquals(List.of("65"), values(list));
        tabs.getChildAt(2).performClick();
        assertEquals(List.of(), values(list)); // the waist girth goal is the member's own
        // The active-filter marker is GONE while no filter is applied.
        assertEquals(View.GONE, active.getVisibility());

        // The member's own goals too, only those not achieved
        history.findViewById(R.id.imageViewFilter).performClick();
        View filters = shown(main, VirtualGymFiltersFragment.class).getView();
        // Each tap toggles one option: Pessoal adds the member's own goals, and Não atingida
        // limits the rows to that state.
        click(find(filters, "Pessoal"));
        click(find(filters, "Não atingida"));
        filters.findViewById(R.id.buttonApply).performClick();
        shown(main, VirtualGymGoalsHistoryActivity.class);
        assertEquals(List.of("74"), values(list));
        tabs.getChildAt(0).performClick();
        assertEquals(List.of(), values(list)); // the weight goal is in progress
        // The marker becomes visible once a filter is in force.
        assertEquals(View.VISIBLE, active.getVisibility());

        // Through "see all" of the states: in progress instead of not achieved
        history.findViewById(R.id.imageViewFilter).performClick();
        View filters2 = shown(main, VirtualGymFiltersFragment.class).getView();
        // The "Estado" label is found first, then its parents are walked up to the section that
        // holds that section's see-all link.
        View states = find(filters2, "Estado");
        while (states.findViewById(R.id.textViewFilterSeeAll) == null) states = (View) states.getParent();
        states.findViewById(R.id.textViewFilterSeeAll).performClick();
        View seeAll = shown(main, VirtualGymFiltersSeeAllFragment.class).getView();
        // In the see-all list, each tap on a row toggles it: not achieved is unticked and in
        // progress is ticked.
        seeAllRow(seeAll, "Não atingida").findViewById(R.id.viewClick).performClick();
        seeAllRow(seeAll, "Em curso").findViewById(R.id.viewClick).performClick();
        seeAll.findViewById(R.id.buttonApply).performClick();
        // Applying on the see-all screen goes back to the filters screen, where the choice still
        // has to be applied.
        shown(main, VirtualGymFiltersFragment.class);
        filters2.findViewById(R.id.buttonApply).performClick();
        shown(main, VirtualGymGoalsHistoryActivity.class);
        assertEquals(List.of("65"), values(list));
        tabs.getChildAt(2).performClick();
        assertEquals(List.of(), values(list));

        // Cleared: as at first
        history.findViewById(R.id.imageViewFilter).performClick();
        View filters3 = shown(main, VirtualGymFiltersFragment.class).getView();
        // The idle after clearing lets the cleared options be drawn before Apply reads them.
        filters3.findViewById(R.id.textViewClear).performClick();
        idle();
        filters3.findViewById(R.id.buttonApply).performClick();
        shown(main, VirtualGymGoalsHistoryActivity.class);
        // After clearing, the waist girth tab shows nothing again, as at the start, because the
        // member's own goals are no longer included.
        assertEquals(List.of(), values(list));
        tabs.getChildAt(0).performClick();
        assertEquals(List.of("65"), values(list));
        assertEquals(View.GONE, active.getVisibility());
    }

    // ---- helpers ----

    /** The parts of the goal's form (rows of the same layout): goal, representation, criterion, value, dates. */
    private static final int VALUE = 3, DATES = 4;

    private static View part(View form, int index) {
        // Parts are reached by position among the main layout's children, so adding or moving a
        // part of the form shifts VALUE and DATES.
        return ((ViewGroup) form.findViewById(R.id.linearLayoutMainContent)).getChildAt(index);
    }

    /** Opens a new goal's form from the goals screen and picks a weight goal, as an absolute value, at most. */
    private static View newWeightGoal(MainActivity main, View screen) {
        // The form's choices load after it opens, so the wait for "Peso" comes before any tap.
        screen.findViewById(R.id.imageViewAdd).performClick();
        View insert = shown(main, VirtualGymInsertGoalActivity.class).getView();
        waitUntil(() -> find(insert, "Peso") != null);
        click(find(insert, "Peso"));
        click(find(insert, "Valor absoluto"));
        click(find(insert, "Menor ou igual"));
        return insert;
    }

    /** Opens the edit form of the listed goal of this name, once its value shows. */
    private static View editGoal(MainActivity main, ListView list, String name, String value) {
        row(list, name).performClick();
        idle();
        row(list, name).findViewById(R.id.textViewEdit).performClick();
        View edit = shown(main, VirtualGymInsertGoalActivity.class).getView();
        waitUntil(() -> value.equals(text(part(edit, VALUE), R.id.editTextValor)));
        return edit;
    }

    private View openGoals(MainActivity main) {
        openMenu(main, MenuTitles.title_Metas);
        return shown(main, VirtualGymGoalsActivity.class).getView();
    }

    private JSONObject lastGoal() throws Exception {
        // The array is read under the data's lock; the goal of interest is taken to be the array's
        // last entry.
        synchronized (server.data()) {
            JSONArray goals = server.data().getJSONArray("goals");
            return goals.getJSONObject(goals.length() - 1);
        }
    }

    /** Sets the date picker of the dialog that the view opens and confirms it. */
    private static void pickDate(View opener, LocalDate date) {
        // The opener's click shows the date dialog, the latest dialog is taken as that one, and
        // its set button confirms the date.
        opener.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.findViewById(R.id.date_picker);
        // DatePicker months start at 0 while LocalDate's start at 1, so March (3) is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.findViewById(R.id.date_time_set).performClick();
        idle();
    }

    /** The goal values of a history list's rows. */
    private static List<String> values(ListView list) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) out.add(text(row, R.id.textviewValueOfGoal));
        return out;
    }

    private static View seeAllRow(View seeAll, String option) {
        // The idle lets the see-all list draw first. If the option is not shown, find returns null
        // and the walk up throws.
        idle();
        View row = find(seeAll, option);
        while (row.findViewById(R.id.viewClick) == null) row = (View) row.getParent();
        return row;
    }

    private static List<View> rows(ListView list) {
        // Only the ListView's current children are read, meaning the rows laid out on screen and
        // not every adapter item.
        idle();
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    private static List<String> goalNames(ListView list) {
        List<String> out = new ArrayList<>();
        // A hidden list gives an empty list, so "no goals" and "list hidden" look the same to
        // callers.
        if (list.getVisibility() != View.VISIBLE) return out;
        for (View row : rows(list)) out.add(text(row, R.id.textviewNameOfGoal));
        return out;
    }

    private static View row(ListView list, String name) {
        // null when no row has the name, which lets waits use it to tell when a row appears or
        // disappears.
        for (View row : rows(list)) if (name.equals(text(row, R.id.textviewNameOfGoal))) return row;
        return null;
    }

    /** A tap on the view, or on the nearest of its parents that listens to taps. */
    private static void click(View view) {
        // Unlike clickText in the food plan tests, the start view is asserted non-null, so a
        // missing text fails with an assertion instead of a NullPointerException.
        assertNotNull(view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void idle() {
        // Moving the clock 50 ms also runs tasks delayed by up to that much, so short delayed UI
        // work happens. shown calls this on each poll, which keeps time moving while it waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        // Every fragment is checked and the last visible one with a view is kept. Child fragment
        // managers are not searched, unlike fragment in the food plan tests.
        Object[] found = new Object[1];
        waitUntil(() -> {
            idle();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isVisible() && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    static String text(View root, int id) {
        // Gives null when the id is not under root, and callers compare with the expected value
        // first, so a missing view reads as a mismatch, not a crash.
        TextView view = root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The shown view whose text is this one, under root. */
    static View find(View root, String text) {
        // Matching is exact and untrimmed, and hidden subtrees are skipped, unlike findText in the
        // food plan tests.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean dialogShows(String message) {
        // Only the latest dialog is checked, so a message under a newer dialog is not found.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), message) != null;
    }

    static void clickDialogButton(String label) {
        // The matched view itself is clicked without walking up to a parent, so the label must be
        // on the view that handles the tap.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = find(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        idle();
    }
}

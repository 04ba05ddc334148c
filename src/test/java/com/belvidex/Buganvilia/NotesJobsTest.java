package com.belvidex.Buganvilia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.foodplan.FoodPlan;
import com.belvidex.Buganvilia.foodplan.VirtualGymChooseFoodPlanFragment;
import com.belvidex.Buganvilia.foodplan.VirtualGymInitFoodPlanStep1;
import com.belvidex.Buganvilia.foodplan.VirtualGymInitFoodPlanStep2;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The member's notes on a meal option's food (add, edit, delete). */
public class NotesJobsTest extends JobTest {

    private static final String OP = "executeNoteOperationToNutritionItemByClient";

    /**
     * The food plan is held in a static singleton that can outlive a test. Clearing it makes each
     * test load its plan from the server.
     */
    @Before
    public void forgetLastFoodPlan() throws Exception {
        Field f = FoodPlan.class.getDeclaredField("singletonInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void memberAddsEditsAndDeletesNotesOfAFood() throws Exception {
        MainActivity main = loginAsMember();
        VirtualGymNotesFragment notes = oatsNotes(main);
        RecyclerView list = notes.getView().findViewById(R.id.listViewNotes);
        // The member starts with one seeded note on the oats.
        assertEquals("[Prefiro a aveia com canela.]", notesSeen(list).toString());

        // A new note
        notes.getView().findViewById(R.id.imageViewAdd).performClick();
        idle();
        apply(main, "Sem açúcar.");
        // The add is followed by a reload of the list (the second list call) and a return to the
        // notes screen. All three must have happened.
        waitUntil(() -> calls(OP) == 1 && calls("getAllNotesOfNutritionItemByClient") == 2 && main.currentFragment == notes);
        idle();
        // The screen lists the newest note first, while the server keeps the oldest first.
        assertEquals("[Sem açúcar., Prefiro a aveia com canela.]", notesSeen(list).toString());
        assertEquals("[Prefiro a aveia com canela., Sem açúcar.]", stored().toString());

        // The older one edited
        View older = noteRow(list, "Prefiro a aveia com canela.");
        // The row is tapped first, then its own edit action.
        older.performClick();
        older.findViewById(R.id.linearLayoutEdit).performClick();
        idle();
        apply(main, "Aveia com canela e mel.");
        waitUntil(() -> calls(OP) == 2 && main.currentFragment == notes);
        assertEquals("[Sem açúcar., Aveia com canela e mel.]", notesSeen(list).toString());
        assertEquals("[Aveia com canela e mel., Sem açúcar.]", stored().toString());

        // ... and deleted
        older = noteRow(list, "Aveia com canela e mel.");
        older.findViewById(R.id.linearLayoutDeleteSingle).performClick();
        idle();
        // Deleting asks for confirmation in a dialog, and its delete button carries this label.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.delete_plan_label));
        waitUntil(() -> calls(OP) == 3);
        assertEquals("[Sem açúcar.]", notesSeen(list).toString());
        assertEquals("[Sem açúcar.]", stored().toString());

        // all picked at once for deleting: the delete button turns on
        notes.getView().findViewById(R.id.imageViewDelete).performClick();
        // In pick mode, Apply stays off until at least one note is picked.
        assertFalse(notes.getView().findViewById(R.id.buttonApply).isEnabled());
        notes.getView().findViewById(R.id.textViewSelectAll).performClick();
        assertTrue(notes.getView().findViewById(R.id.buttonApply).isEnabled());
    }

    // ---- rules and error paths ----

    @Test
    public void anEmptyNoteIsNotSentABlankOneIsRefusedAndANewNoteCanBeDeletedAtOnce() throws Exception {
        MainActivity main = loginAsMember();
        VirtualGymNotesFragment notes = oatsNotes(main);
        RecyclerView list = notes.getView().findViewById(R.id.listViewNotes);

        // Empty: Apply does nothing
        notes.getView().findViewById(R.id.imageViewAdd).performClick();
        idle();
        VirtualGymAddNoteFragment add = fragment(main, VirtualGymAddNoteFragment.class);
        TextView apply = add.getView().findViewById(R.id.textViewApply);
        // Apply has no listener until the text changes. Typing and then clearing gives it one, so
        // the empty check itself is tested.
        assertFalse(apply.hasOnClickListeners());
        ((EditText) add.getView().findViewById(R.id.editText)).setText("x");
        ((EditText) add.getView().findViewById(R.id.editText)).setText("");
        apply.performClick();
        idle();
        assertEquals(0, calls(OP));
        // An empty note keeps the add screen open and sends nothing.
        assertTrue(main.currentFragment == add);

        // Blank: sent, refused by the server with its message; the list stays as it was
        apply(main, "   ");
        waitUntil(() -> calls(OP) == 1 && dialogSays("Escreva a nota."));
        // The list is reloaded even after a refusal.
        waitUntil(() -> calls("getAllNotesOfNutritionItemByClient") == 2 && main.currentFragment == notes);
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("[Prefiro a aveia com canela.]", stored().toString());
        assertEquals("[Prefiro a aveia com canela.]", notesSeen(list).toString());

        // A note added, then deleted straight away
        notes.getView().findViewById(R.id.imageViewAdd).performClick();
        idle();
        apply(main, "Com canela → sem açúcar.");
        // reloaded waits until the new note holds the server's id. A delete sent earlier would
        // carry -1, and the server would answer that the note no longer exists, which is checked
        // below.
        waitUntil(() -> calls(OP) == 2 && calls("getAllNotesOfNutritionItemByClient") == 3 && main.currentFragment == notes && reloaded(notes, 2));
        idle();
        noteRow(list, "Com canela → sem açúcar.").findViewById(R.id.linearLayoutDeleteSingle).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.delete_plan_label));
        waitUntil(() -> calls(OP) == 3);
        idle();
        assertFalse(dialogSays("A nota já não existe."));
        assertEquals("[Prefiro a aveia com canela.]", stored().toString());
        assertEquals("[Prefiro a aveia com canela.]", notesSeen(list).toString());

        // The same with a note of an exercise (the squat of the training plan, started), from its menu
        openMenu(main, MenuTitles.title_Plano_Treino);
        // The start button appears only once the plan's details have loaded.
        waitUntil(() -> calls("getTrainingPlanInformationById") == 1 && findText(main.getWindow().getDecorView(), main.getString(R.string.start)) != null);
        clickText(main.getWindow().getDecorView(), main.getString(R.string.start));
        waitUntil(() -> calls("startTrainningPlan") == 1 && shown(main, "Agachamento") != null);
        View squat = shown(main, "Agachamento");
        while (!(squat.getParent() instanceof RecyclerView)) squat = (View) squat.getParent();
        squat.findViewById(R.id.imageViewMore).performClick();
        idle();
        // This entry of the exercise's menu opens its notes.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.init_train_more_info_label_3));
        VirtualGymNotesFragment exerciseNotes = fragment(main, VirtualGymNotesFragment.class);
        waitUntil(() -> calls("getAllNotesOfExerciseByClient") == 1);
        exerciseNotes.getView().findViewById(R.id.imageViewAdd).performClick();
        idle();
        apply(main, "Joelhos para fora.");
        waitUntil(() -> calls("executeNoteOperationToExerciseByClient") == 1 && calls("getAllNotesOfExerciseByClient") == 2 && main.currentFragment == exerciseNotes && reloaded(exerciseNotes, 1));
        idle();
        RecyclerView exerciseList = exerciseNotes.getView().findViewById(R.id.listViewNotes);
        noteRow(exerciseList, "Joelhos para fora.").findViewById(R.id.linearLayoutDeleteSingle).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.delete_plan_label));
        waitUntil(() -> calls("executeNoteOperationToExerciseByClient") == 2);
        idle();
        assertFalse(dialogSays("A nota já não existe."));
        synchronized (server.data()) {
            assertEquals(1, server.data().getJSONArray("exerciseNotes").length());
        }
        assertEquals("[]", notesSeen(exerciseList).toString());
    }

    // ---- helpers ----

    /** Starts the current food plan, opens breakfast's first option and the notes of its oats. */
    private VirtualGymNotesFragment oatsNotes(MainActivity main) {
        openMenu(main, MenuTitles.title_Plano_Alimentar);
        VirtualGymChooseFoodPlanFragment choose = fragment(main, VirtualGymChooseFoodPlanFragment.class);
        // active is set once the food plans have loaded.
        waitUntil(() -> choose.active != null);
        RecyclerView plans = ((ViewGroup) ((LinearLayout) choose.getView().findViewById(R.id.linearLayoutMainContent))
                .getChildAt(0)).findViewById(R.id.listViewFilterCategories);
        row(plans, 0).performClick();
        idle();
        VirtualGymInitFoodPlanStep1 plan = fragment(main, VirtualGymInitFoodPlanStep1.class);
        RecyclerView meals = plan.getView().findViewById(R.id.listViewExercises);
        // The plan has three meals. Row 1 is breakfast, per the doc above.
        waitUntil(() -> meals.getAdapter() != null && meals.getAdapter().getItemCount() == 3);
        plan.getView().findViewById(R.id.buttonInitPlan).performClick();
        // The finalize bar shows once the server has started the plan.
        waitUntil(() -> calls("startFoodPlan") == 1 && plan.getView().findViewById(R.id.linearLayoutFinalize).getVisibility() == View.VISIBLE);
        row(meals, 1).findViewById(R.id.buttonChoose).performClick();
        idle();
        VirtualGymInitFoodPlanStep2 option = fragment(main, VirtualGymInitFoodPlanStep2.class);
        RecyclerView foods = option.getView().findViewById(R.id.listViewExercises);
        // Four foods in this option. Row 1 is the oats, as asserted next.
        waitUntil(() -> foods.getAdapter() != null && foods.getAdapter().getItemCount() == 4);
        assertTrue(texts(row(foods, 1)).contains("Flocos de aveia"));

        row(foods, 1).findViewById(R.id.imageViewMoreOptions).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.food_note_label));
        VirtualGymNotesFragment notes = fragment(main, VirtualGymNotesFragment.class);
        RecyclerView list = notes.getView().findViewById(R.id.listViewNotes);
        waitUntil(() -> calls("getAllNotesOfNutritionItemByClient") == 1 && list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        return notes;
    }

    /** Writes the note in the add/edit screen shown and taps Apply. */
    private static void apply(MainActivity main, String note) {
        VirtualGymAddNoteFragment add = fragment(main, VirtualGymAddNoteFragment.class);
        ((EditText) add.getView().findViewById(R.id.editText)).setText(note);
        add.getView().findViewById(R.id.textViewApply).performClick();
        idle();
    }

    /** The notes of the oats (food 1) the stand-in holds for the member, oldest first. */
    private List<String> stored() {
        synchronized (server.data()) {
            List<String> out = new ArrayList<>();
            JSONArray all = server.data().optJSONArray("nutritionNotes");
            for (int i = 0; i < all.length(); i++) {
                JSONObject n = all.optJSONObject(i);
                if (n.optInt("fk_idAlimentos") == 1 && "1001".equals(n.optString("numSocio"))) out.add(n.optString("nota"));
            }
            return out;
        }
    }

    /** The note texts of the notes list, in its order. */
    /** Whether the reloaded list has arrived: the new note holds the server's id, no longer -1. */
    private static boolean reloaded(VirtualGymNotesFragment notes, int size) {
        // An id of 0 or below means the list still shows the local copy of the new note.
        return notes.listItems.size() == size && notes.listItems.stream().allMatch(item -> item.id > 0);
    }

    private static List<String> notesSeen(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(list, i).findViewById(R.id.textView)).getText().toString());
        }
        return out;
    }

    private static View noteRow(RecyclerView list, String note) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (note.equals(((TextView) row.findViewById(R.id.textView)).getText().toString())) return row;
        }
        // The message lists what the screen does show, to tell a wrong text from a list that never
        // loaded.
        throw new AssertionError("no note " + note + " in " + notesSeen(list));
    }

    /** Whether a dialog on screen shows this text. */
    private static boolean dialogSays(String text) {
        // getShownDialogs keeps dismissed dialogs as well, hence the isShowing check.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    private static void clickText(View root, String text) {
        View v = findText(root, text);
        assertTrue("no " + text + " in " + texts(root), v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The view that shows this text on the screen laid out (1080 x 1920), or null. */
    private static View shown(MainActivity main, String text) {
        View root = main.getWindow().getDecorView();
        // Without a measure and layout the list creates no rows, and their texts cannot be found.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return findText(root, text);
    }

    private static View findText(View view, String text) {
        // The text is trimmed, so padding spaces in a label do not stop a match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The fragment of this class that MainActivity shows, the current one first (waiting until it is there). */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // A one-element array lets the lambda hand the found fragment back out.
        Object[] found = new Object[1];
        waitUntil(() -> (found[0] = type.isInstance(main.currentFragment) ? main.currentFragment
                : find(main.getSupportFragmentManager().getFragments(), type)) != null && ((Fragment) found[0]).getView() != null);
        return type.cast(found[0]);
    }

    private static Fragment find(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            // Only added fragments are searched, including their child fragments. Removed ones
            // still in a list are skipped.
            if (type.isInstance(f) && f.isAdded()) return f;
            Fragment inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The view of a row of a list, scrolled to it. */
    private static View row(RecyclerView list, int i) {
        // A row has a view holder only once it is scrolled into place and laid out. Otherwise the
        // lookup gives null.
        list.scrollToPosition(i);
        idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Hidden views and everything under them are skipped, so only texts actually on screen are
        // collected.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

/*
 * Robolectric tests that log in as a member, open the physical evaluation tab and work on the
 * values of the "Peso" parameter through its row's menu dialogs. Each change is checked on the
 * screen and in the server's physicalEvaluationAnswers array, which answer reads. The first test
 * adds, edits and deletes one value in that order, each step using the value left by the one
 * before. It then checks the graph's loaded address and page in the WebView. The second test shows
 * that an empty value and an edit of a value not the member's own are both refused with their
 * message and leave the data unchanged. The static helpers idle the main looper and find views and
 * dialogs, and shown reports the fragments present when it fails.
 */
package com.belvidex.Buganvilia;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.physicalevaluation.VirtualGymPhysicalEvaluationFragment;
import com.belvidex.Buganvilia.physicalevaluation.VirtualGymPhysicalEvaluationGraphFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Physical evaluation and notes on a plan item. */
public class PhysicalEvaluationJobsTest extends JobTest {

    @Test
    public void memberAddsEditsAndDeletesValuesAndOpensTheGraph() throws Exception {
        MainActivity main = loginAsMember();
        // openEvaluation returns only once the Peso row is laid out.
        View screen = openEvaluation(main);
        assertEquals("Composição corporal", text(screen, R.id.textViewTabTitle));
        View weight = parameterRow(screen, "Peso");
        // 66.9 and 68.5 are values in the data the member starts with.
        assertNotNull(find(weight, "66.9"));
        assertNotNull(find(weight, "68.5"));

        // A value is added
        menuOption(main, weight, R.string.new_reg_label);
        // The latest dialog is the new-value form that menuOption opened.
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editText)).setText("66.2");
        add.findViewById(R.id.buttonSave).performClick();
        waitUntil(() -> find(parameterRow(screen, "Peso"), "66.2") != null);
        JSONObject added = answer("66.2");
        assertNotNull(added);
        // The new answer has type 2 and refers to evaluation variable 1.
        assertEquals(2, added.getInt("type"));
        assertEquals(1, added.getInt("fk_idVariaveisAvaliacaoFisica"));

        // It is edited
        menuOption(main, parameterRow(screen, "Peso"), R.string.edit_phy_label);
        // The edit dialog's field is found by the value it shows, 66.2.
        EditText value = (EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "66.2");
        // The value is saved when the field loses focus, so focus is given, the text changed and
        // focus taken away, with no button pressed.
        value.requestFocus();
        value.setText("66.0");
        value.clearFocus();
        waitUntil(() -> answer("66.0") != null);
        ShadowDialog.getLatestDialog().dismiss();
        // The same id shows that the answer was changed in place, not added again.
        assertEquals(added.getInt("idRespostasAvaliacaoFisicaClientes"), answer("66.0").getInt("idRespostasAvaliacaoFisicaClientes"));
        waitUntil(() -> find(parameterRow(screen, "Peso"), "66.0") != null);

        // It is deleted
        menuOption(main, parameterRow(screen, "Peso"), R.string.del_regs_labels);
        Dialog delete = ShadowDialog.getLatestDialog();
        View line = find(delete.getWindow().getDecorView(), "66.0");
        while (line.findViewById(R.id.checkBox) == null) line = (View) line.getParent();
        ((CheckBox) line.findViewById(R.id.checkBox)).setChecked(true);
        delete.findViewById(R.id.buttonDelete).performClick();
        clickDialogButton(main.getString(R.string.delete_plan_label));
        // After the delete, the older value 66.9 is shown again in the row and 66.0 is gone.
        waitUntil(() -> calls("deletePhysicalEvaluationRegistByClient") == 1 && answer("66.0") == null
                && find(parameterRow(screen, "Peso"), "66.9") != null && find(parameterRow(screen, "Peso"), "66.0") == null);

        // The graph loads its address on the stand-in and opens expanded
        MainActivity.isWebViewAvaliable = true; // Robolectric's WebView has no package: the app would show its "no WebView" message
        parameterRow(screen, "Peso").findViewById(R.id.imageViewGraph).performClick();
        VirtualGymPhysicalEvaluationGraphFragment graph = shown(main, VirtualGymPhysicalEvaluationGraphFragment.class);
        WebView webView = graph.getView().findViewById(R.id.webView);
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The address must carry graph type 3, member 1001 and filter 1 after the base URL.
        assertTrue(url, url.startsWith(Constants.BASE_URL + "chartsNewDevelopment/index.php?typeOfGraph=3&numSocio=1001&typeFilter=1"));
        // The page at that address is fetched, and it must list the three values of the parameter.
        String page = get(url);
        assertTrue(page, page.contains("66.9") && page.contains("67.8") && page.contains("68.5"));
        graph.getView().findViewById(R.id.imageViewExpandView).performClick();
        VirtualGymGraphsExpanded expanded = shown(main, VirtualGymGraphsExpanded.class);
        WebView expandedView = expanded.getView().findViewById(R.id.webView);
        waitUntil(() -> shadowOf(expandedView).getLastLoadedUrl() != null);
        assertTrue(get(shadowOf(expandedView).getLastLoadedUrl()).contains("66.9"));
    }

    @Test
    public void valuesTheCodeDoesNotAcceptAreRefusedWithTheirMessage() throws Exception {
        MainActivity main = loginAsMember();
        View screen = openEvaluation(main);
        // The count before the attempts lets the test show that neither refused attempt added an
        // answer.
        int answers = server.data().getJSONArray("physicalEvaluationAnswers").length();

        // An empty value
        menuOption(main, parameterRow(screen, "Peso"), R.string.new_reg_label);
        // Save is tapped with the value field left empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSave).performClick();
        waitUntil(() -> dialogShows("Indique um valor para o parâmetro."));

        // A value of the professional's evaluation
        menuOption(main, parameterRow(screen, "Peso"), R.string.edit_phy_label);
        // 68.5 belongs to the professional's evaluation, so changing it must be refused.
        EditText value = (EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "68.5");
        value.requestFocus();
        value.setText("60");
        value.clearFocus();
        waitUntil(() -> dialogShows("Só pode alterar os seus próprios registos."));
        assertEquals(answers, server.data().getJSONArray("physicalEvaluationAnswers").length());
        assertNotNull(answer("68.5"));
        assertNull(answer("60"));
    }

    // ---- helpers ----

    private View openEvaluation(MainActivity main) {
        openTab(main, MenuTitles.title_Avaliacao_Fisica);
        View screen = shown(main, VirtualGymPhysicalEvaluationFragment.class).getView();
        // Waits for the list to lay out the Peso row.
        waitUntil(() -> parameterRow(screen, "Peso") != null);
        return screen;
    }

    /**
     * Taps the bottom bar's tab of a menu entry (the member's favourites). JobTest.openMenu calls changeFragment with
     * the home's index for these, which shows the home again.
     */
    static void openTab(MainActivity main, String title) {
        // The bottom bar is the view of the shown MainBottomMenuFragment.
        ViewGroup bar = (ViewGroup) shown(main, MainBottomMenuFragment.class).getView();
        View tab = tab(bar, title);
        assertNotNull(title, tab);
        tab.performClick();
        idle();
    }

    /**
     * Searches depth-first for a view whose tag has a private "name" field equal to the title,
     * read by reflection. A tag class without that field throws, the exception is ignored and the
     * search goes on into the children.
     */
    private static View tab(View view, String title) {
        try {
            if (view.getTag() != null) {
                java.lang.reflect.Field name = view.getTag().getClass().getDeclaredField("name");
                name.setAccessible(true);
                if (title.equals(name.get(view.getTag()))) return view;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tab(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row of the parameter of this name in the evaluation's list. */
    private static View parameterRow(View screen, String name) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        idle();
        // Only rows that are laid out are searched, so a parameter scrolled off screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // text gives null for a row without a title view, and the comparison is then false.
            if (name.equals(text(row, R.id.textViewTitle))) return row;
        }
        return null;
    }

    /** Taps the "more" button of a parameter's row and the option of this text. */
    private static void menuOption(MainActivity main, View row, int option) {
        row.findViewById(R.id.imageViewMore).performClick();
        idle();
        // The option's text view may not be clickable itself, so the loop climbs to the nearest
        // parent that has a click listener.
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(option));
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        idle();
    }

    private JSONObject answer(String resposta) {
        // Locks server.data() while scanning, so the scan does not interleave with other code that
        // locks the same object.
        synchronized (server.data()) {
            JSONArray all = server.data().optJSONArray("physicalEvaluationAnswers");
            for (int i = 0; i < all.length(); i++) {
                // Gives the first answer whose resposta equals the text, or null if none does.
                if (all.optJSONObject(i).optString("resposta").equals(resposta)) return all.optJSONObject(i);
            }
            return null;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        Object[] found = new Object[1];
        try {
            waitUntil(() -> {
                idle();
                for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                    if (type.isInstance(f) && f.isVisible() && f.getView() != null) found[0] = f;
                }
                return found[0] != null;
            });
        } catch (AssertionError e) {
            // On a timeout, the assertion is thrown again listing every fragment with its
            // visibility, to show what was shown instead.
            StringBuilder shown = new StringBuilder(type.getSimpleName() + " not shown; fragments:");
            for (Fragment f : main.getSupportFragmentManager().getFragments()) shown.append(' ').append(f).append(f.isVisible());
            throw new AssertionError(shown.toString());
        }
        return type.cast(found[0]);
    }

    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Gives null when root has no view with this id.
        return view == null ? null : view.getText().toString();
    }

    /** The shown view whose text is this one, under root. */
    static View find(View root, String text) {
        // A null root gives null. Unlike the notifications test's find, this one does not idle, so
        // its callers idle first.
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
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only when the latest dialog exists, is showing and has the message somewhere in its
        // visible views.
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), message) != null;
    }

    static void clickDialogButton(String label) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = find(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        idle();
    }
}

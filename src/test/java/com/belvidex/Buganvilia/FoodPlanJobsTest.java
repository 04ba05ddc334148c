/*
 * Robolectric tests that drive MainActivity through the food plan, food history, shopping list and
 * supplementation screens as a logged-in member, then check both what the screens show and what
 * ends up in the server's data arrays. Each test logs in, opens a menu entry and walks from
 * fragment to fragment by clicking views found by id or by text. Before reading anything it waits
 * on request counts from calls(...), on adapter sizes or on visibility. The helpers at the end
 * find the fragment on screen, lay out and read RecyclerView rows, collect visible texts and click
 * through dialogs, and idle() drains the main looper so work posted by a click runs. The FoodPlan
 * singleton is reset before each test; some tests change the server data while holding its lock to
 * mimic a change made elsewhere.
 */
package com.belvidex.Buganvilia;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.foodplan.FoodPlan;
import com.belvidex.Buganvilia.foodplan.VirtualGymChangeFoodFragment;
import com.belvidex.Buganvilia.foodplan.VirtualGymChooseFoodPlanFragment;
import com.belvidex.Buganvilia.foodplan.VirtualGymFoodPlanResumeFragment;
import com.belvidex.Buganvilia.foodplan.VirtualGymChooseShoppingList;
import com.belvidex.Buganvilia.foodplan.VirtualGymFoodHistory;
import com.belvidex.Buganvilia.foodplan.VirtualGymInitFoodPlanStep1;
import com.belvidex.Buganvilia.foodplan.VirtualGymShoppingList;
import com.belvidex.Buganvilia.foodplan.VirtualGymInitFoodPlanStep2;
import com.belvidex.Buganvilia.foodplan.VirtualGymNutritionInformationFragment;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.suplementation.VirtualGymSupplementationNewActivity;
import com.belvidex.Buganvilia.suplementation.VirtualGymSupplementationRecommendationsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Food plans (see, choose, follow), the food history, the shopping list, supplementation. */
public class FoodPlanJobsTest extends JobTest {

    /**
     * Runs before every test. FoodPlan keeps a static singleton, so without clearing it a plan
     * loaded by an earlier test in the same JVM would carry over into the next test. The WebView
     * package is registered so that WebView.getCurrentWebViewPackage returns a package instead of
     * null for screens that ask for it.
     */
    @Before
    public void forgetLastFoodPlan() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails every
        // test of the class here, in setup.
        Field f = FoodPlan.class.getDeclaredField("singletonInstance");
        f.setAccessible(true);
        // A null target is allowed because the field is static; setAccessible above is what lets a
        // private field be written.
        f.set(null, null);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void memberSeesAndChoosesFoodPlans() {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Plano_Alimentar);
        VirtualGymChooseFoodPlanFragment choose = fragment(main, VirtualGymChooseFoodPlanFragment.class);
        // Plans load asynchronously, and active stays null until they arrive, so reading the view
        // earlier would see empty sections.
        waitUntil(() -> choose.active != null);
        String seen = texts(choose.getView()).toString();
        // seen is the assertion message, so a failure prints every visible text. Each contains
        // check relies on the screen's texts appearing in this order, joined by the list's ", ".
        assertTrue(seen, seen.contains("Plano de definição, 06-01-2025, 31-12-2099") && seen.contains("Plano de inverno"));

        VirtualGymInitFoodPlanStep1 plan = choosePlan(main, choose, 0);
        // rows gives one bracketed, comma-joined list per meal row, so each contains checks that
        // these texts sit next to each other within one row.
        seen = rows(plan.getView().findViewById(R.id.listViewExercises)).toString();
        assertTrue(seen, seen.contains("Pequeno-almoço, 07h00 - 09h00, Opção 1, 3, Opção 2, Um iogurte natural e uma peça de fruta.")
                && seen.contains("Almoço, 12h30 - 14h00, Opção 1, 3"));
    }

    @Test
    public void memberFollowsAFoodPlan() throws Exception {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Plano_Alimentar);
        VirtualGymInitFoodPlanStep1 plan = choosePlan(main, fragment(main, VirtualGymChooseFoodPlanFragment.class), 0);
        plan.getView().findViewById(R.id.buttonInitPlan).performClick();
        // The finalize bar appearing is the sign that the start call was answered and the screen
        // switched to the started state; the request count alone does not show that the UI has
        // caught up.
        waitUntil(() -> calls("startFoodPlan") == 1 && plan.getView().findViewById(R.id.linearLayoutFinalize).getVisibility() == View.VISIBLE);
        // The history id is read from the data rather than written into the test, so the later
        // check follows whatever id the start created.
        int history = server.data().getJSONArray("foodPlanHistory").getJSONObject(0).getInt("idHistoricoPlanoAlimentar");

        // Breakfast, option 1: its foods
        RecyclerView meals = plan.getView().findViewById(R.id.listViewExercises);
        row(meals, 1).findViewById(R.id.buttonChoose).performClick();
        idle();
        VirtualGymInitFoodPlanStep2 option = fragment(main, VirtualGymInitFoodPlanStep2.class);
        RecyclerView foods = option.getView().findViewById(R.id.listViewExercises);
        // The 4 is the row count for breakfast option 1; only three of those rows are named in the
        // check below.
        waitUntil(() -> foods.getAdapter() != null && foods.getAdapter().getItemCount() == 4);
        String seen = rows(foods).toString();
        assertTrue(seen, seen.contains("Flocos de aveia") && seen.contains("Leite meio-gordo") && seen.contains("Banana"));

        // What was eaten of the oats
        View oats = row(foods, 1);
        ((EditText) oats.findViewById(R.id.editTextEvo)).setText("45");
        oats.findViewById(R.id.buttonSave).performClick();
        waitUntil(() -> calls("addMealRegistByClient") == 1);
        JSONObject register = last(server.data().getJSONArray("mealRegisters"));
        // The three fields are joined into one string so that a failure shows all of them at once.
        // For example, food 1, register "45" and a history id of 7 would give "1/45/7".
        assertEquals("1/45/" + history, register.getInt("fk_idAlimentos") + "/" + register.getString("registo") + "/" + register.getInt("fk_idHistoricoPlanoAlimentar"));

        // The oats' nutrition information
        row(foods, 1).findViewById(R.id.imageView).performClick();
        idle();
        VirtualGymNutritionInformationFragment info = fragment(main, VirtualGymNutritionInformationFragment.class);
        waitUntil(() -> calls("getFoodMealInformationsElementMobile") == 1 && texts(info.getView()).contains("Energia"));
        seen = texts(info.getView()).toString();
        assertTrue(seen, seen.contains("Proteínas"));
        // Going back returns to the same option fragment, so foods, taken from its view earlier,
        // is still the list read below.
        main.onBackPressed();
        idle();

        // The milk changed for an oat drink
        row(foods, 2).findViewById(R.id.imageViewMoreOptions).performClick();
        idle();
        // The food's menu is a dialog; its label is matched against the localized string, so the
        // test follows the app's resources rather than a literal text.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.change_food));
        VirtualGymChangeFoodFragment change = fragment(main, VirtualGymChangeFoodFragment.class);
        RecyclerView choices = change.getView().findViewById(R.id.recyclerView);
        waitUntil(() -> choices.getAdapter() != null && choices.getAdapter().getItemCount() == 2);
        List<List<String>> options = rows(choices);
        // Option 1 of the two replacement rows is expected to be the oat drink; the order comes
        // from the server's answer.
        assertTrue(options.toString(), options.get(1).contains("Bebida de aveia"));
        row(choices, 1).performClick();
        idle();
        // Waiting for this same option instance to be resumed, rather than looking the fragment up
        // again, confirms the change screen returned to it and that foods still belongs to the
        // view on screen.
        waitUntil(() -> option.isResumed());
        seen = rows(foods).toString();
        assertTrue(seen, seen.contains("Bebida de aveia"));

        // The meal finished, then the plan: its resume
        option.getView().findViewById(R.id.linearLayoutFinalize).performClick();
        waitUntil(() -> calls("startOrFinishMealOptionByClient") == 1);
        assertEquals(1, server.data().getJSONArray("finishedMealOptions").getJSONObject(0).getInt("fk_idOpcoesRefeicoes"));
        // Finishing the option navigates back to the plan's meals; that fragment is fetched again
        // because it may be a new instance.
        waitUntil(() -> main.currentFragment instanceof VirtualGymInitFoodPlanStep1);
        VirtualGymInitFoodPlanStep1 again = fragment(main, VirtualGymInitFoodPlanStep1.class);
        waitUntil(() -> again.getView().findViewById(R.id.linearLayoutFinalize).getVisibility() == View.VISIBLE);
        again.getView().findViewById(R.id.linearLayoutFinalize).performClick();
        idle();
        // The confirmation dialog's negative button is the one the test expects to lead to
        // finalizeFoodPlan.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNegative).performClick();
        waitUntil(() -> calls("finalizeFoodPlan") == 1);
        // dataFim appearing on the first history entry is how the data shows that the plan was
        // finalized.
        assertTrue(server.data().getJSONArray("foodPlanHistory").getJSONObject(0).has("dataFim"));
        VirtualGymFoodPlanResumeFragment resume = fragment(main, VirtualGymFoodPlanResumeFragment.class);
        waitUntil(() -> calls("getFoodPlanHistoryResume") == 1);
        // An extra idle after the resume request lets its answer be drawn before the texts are
        // read.
        idle();
        seen = texts(resume.getView()).toString();
        assertTrue(seen, seen.contains("Flocos de aveia") && seen.contains("Pequeno-almoço"));
    }

    @Test
    public void memberSeesEditsAndDeletesFoodRegisters() throws Exception {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Plano_Alimentar);
        VirtualGymInitFoodPlanStep1 plan = choosePlan(main, fragment(main, VirtualGymChooseFoodPlanFragment.class), 0);
        plan.getView().findViewById(R.id.buttonInitPlan).performClick();
        waitUntil(() -> calls("startFoodPlan") == 1);
        row(plan.getView().findViewById(R.id.listViewExercises), 1).findViewById(R.id.buttonChoose).performClick();
        VirtualGymInitFoodPlanStep2 option = fragment(main, VirtualGymInitFoodPlanStep2.class);
        RecyclerView foods = option.getView().findViewById(R.id.listViewExercises);
        waitUntil(() -> foods.getAdapter() != null && foods.getAdapter().getItemCount() == 4);

        // The oats' registers, from the food's menu
        row(foods, 1).findViewById(R.id.imageViewMoreOptions).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.init_train_more_info_label_4));
        VirtualGymFoodHistory history = fragment(main, VirtualGymFoodHistory.class);
        RecyclerView days = history.getView().findViewById(R.id.recyclerView);
        // Two history rows are expected from the seeded registers of the oats.
        waitUntil(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 2);
        String seen = rows(days).toString();
        assertTrue(seen, seen.contains("Plano de definição, Pequeno-almoço, 35, g") && seen.contains("Pequeno-almoço, 40, g"));

        // One edited: 35 g become 38 g
        history.getView().findViewById(R.id.imageViewMoreOptions).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.edit_regs_label));
        RecyclerView regs = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        View first = row(regs, 1);
        first.findViewById(R.id.imageViewEdit).performClick();
        ((EditText) first.findViewById(R.id.textViewValue)).setText("38");
        // There is no save button here: moving focus to another view is what commits the edit, so
        // the request count is the only sign that it happened.
        first.findViewById(R.id.textViewValueFocus).requestFocus();
        // Two history fetches, the first when the screen opened and the second after the update,
        // confirm the list was reloaded rather than edited locally.
        waitUntil(() -> calls("updateMealRegistByClient") == 1 && calls("getFoodHistoryByClient") == 2);
        // Entry 3 of mealRegisters is the seeded 35 g register, so its text becoming "38" shows
        // the edit reached the data.
        assertEquals("38", server.data().getJSONArray("mealRegisters").getJSONObject(3).getString("registo"));
        ShadowDialog.getLatestDialog().dismiss();
        // The wait is on the list shown on screen, so it checks the reloaded rows rather than the
        // dialog's copy.
        waitUntil(() -> days.getAdapter().getItemCount() == 2 && rows(days).toString().contains("38"));

        // One deleted: the 40 g
        history.getView().findViewById(R.id.imageViewMoreOptions).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.delete_reg_label));
        android.app.Dialog delete = ShadowDialog.getLatestDialog();
        RecyclerView toDelete = delete.findViewById(R.id.recyclerView);
        row(toDelete, 2).findViewById(R.id.checkBox).performClick();
        delete.findViewById(R.id.buttonDelete).performClick();
        idle();
        // The delete button opens a second confirm dialog, whose confirm label is the
        // delete_plan_label string.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.delete_plan_label));
        waitUntil(() -> calls("deleteMealRegistByClient") == 1 && calls("getFoodHistoryByClient") == 3);
        // A null from record means no register with id 1 is left; a failed delete would keep it.
        assertTrue(record("mealRegisters", "idRegistosRefeicoes", 1) == null);
        waitUntil(() -> days.getAdapter().getItemCount() == 1);

        // The graph, expanded
        history.getView().findViewById(R.id.buttonGrafs).performClick();
        idle();
        WebView graph = history.getView().findViewById(R.id.webViewGraph);
        // The URL is checked for its query parameters only, so the host and path may change
        // without breaking the test.
        assertTrue(shadowOf(graph).getLastLoadedUrl(), shadowOf(graph).getLastLoadedUrl().contains("typeOfGraph=2&numSocio=1001&typeFilter=1"));
        // The expected table has the edited 38 g and not the deleted 40 g, so it checks that the
        // graph reflects both changes.
        String values = "<table><tr><td>2025-01-08</td><td>Pequeno-almoço</td><td>38 g</td></tr></table>";
        // get is handed the URL the WebView last loaded, and its result is searched for the table
        // row.
        assertTrue(get(shadowOf(graph).getLastLoadedUrl()).contains(values));
        history.getView().findViewById(R.id.imageViewExpandView).performClick();
        // The expanded graph is its own fragment, and its WebView must load a page with the same
        // values.
        WebView expanded = fragment(main, VirtualGymGraphsExpanded.class).getView().findViewById(R.id.webView);
        waitUntil(() -> shadowOf(expanded).getLastLoadedUrl() != null);
        assertTrue(get(shadowOf(expanded).getLastLoadedUrl()).contains(values));
    }

    @Test
    public void memberTicksAnItemOfTheShoppingList() throws Exception {
        MainActivity main = loginAsMember();
        // Opens the shopping list, taps an item and checks that the bought state is stored and
        // shows up again after the list is reopened.
        openMenu(main, MenuTitles.title_Lista_Compras);
        VirtualGymChooseShoppingList lists = fragment(main, VirtualGymChooseShoppingList.class);
        RecyclerView plans = lists.getView().findViewById(R.id.recyclerView);
        waitUntil(() -> plans.getAdapter() != null && plans.getAdapter().getItemCount() == 2);
        String seen = rows(plans).toString();
        assertTrue(seen, seen.contains("Plano alimentar 2, 06-01-2025, Nutricionista: Marta Lopes, 17, %") && seen.contains("Plano alimentar 1"));

        row(plans, 0).performClick();
        ListView items = fragment(main, VirtualGymShoppingList.class).getView().findViewById(R.id.shoppingListView);
        waitUntil(() -> items.getAdapter() != null && items.getAdapter().getCount() == 6);
        // item builds a fresh view through the adapter, not the one attached to the ListView, so
        // the check reads the state the adapter gives for that row.
        View rice = item(items, "Arroz integral");
        assertTrue(texts(rice).toString(), texts(rice).contains("840g") && !((CheckBox) rice.findViewById(R.id.checkBox)).isChecked());
        // performClick on a view built outside the list only calls that view's own click listener,
        // so this relies on the adapter's row handling taps itself.
        rice.performClick();
        waitUntil(() -> calls("updateBuyStatusShoppingList") == 1);
        // comprados is the plan's stored list of bought items, read straight from the data.
        assertEquals("[2,5]", record("foodPlans", "idPlanoAlimentar", 2).getJSONArray("comprados").toString());

        main.findViewById(R.id.imageViewGoBack).performClick();
        idle();
        row(plans, 0).performClick();
        ListView again = fragment(main, VirtualGymShoppingList.class).getView().findViewById(R.id.shoppingListView);
        // A second list request shows the reopened list was fetched from the server, so the ticked
        // box comes from stored data and not from the old view.
        waitUntil(() -> calls("getShoppingListOfClientMealPlanMobileNewVersion") == 2 && again.getAdapter() != null);
        assertTrue(((CheckBox) item(again, "Arroz integral").findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void memberSeesRecommendedSupplements() {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Lista_Suplementacao);
        VirtualGymSupplementationNewActivity store = fragment(main, VirtualGymSupplementationNewActivity.class);
        WebView web = store.getView().findViewById(R.id.webView);
        LinearLayout bar = main.findViewById(R.id.linearLayoutOtherOptions);
        // The bar gets its buttons only after the store's recommendations arrive, which makes a
        // non-empty bar the readiness signal alongside the page load.
        waitUntil(() -> bar.getChildCount() > 0 && shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("pages/loja.html"));

        // The last button added to the bar is the one the test uses to open the recommendations.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        idle();
        VirtualGymSupplementationRecommendationsActivity recommended = fragment(main, VirtualGymSupplementationRecommendationsActivity.class);
        ListView list = recommended.getView().findViewById(R.id.listViewRecomendations);
        List<String> seen = new ArrayList<>();
        // Views are built with getView and a null convertView, one per item, because a ListView
        // here may not have laid out all its children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) seen.addAll(texts(list.getAdapter().getView(i, null, list)));
        assertEquals("[Proteína whey, Vitamina D]", seen.toString());
    }

    // ---- rules and error paths ----

    /** The store left before its recommendations arrive: they come in without a crash, and no button is put on the bar. */
    @Test
    public void storeLeftBeforeItsRecommendationsArrive() {
        MainActivity main = loginAsMember();
        LinearLayout bar = main.findViewById(R.id.linearLayoutOtherOptions);
        synchronized (server.data()) { // the stand-in answers nothing while it is held
            // While the lock is held the store is opened and then left at once, so its
            // recommendation request can only be answered after its fragment is gone.
            openMenu(main, MenuTitles.title_Lista_Suplementacao);
            main.onBackPressed();
            idle();
        }
        // recomendations is static, so its filling up to 2 entries shows the late answer was still
        // handled after the screen closed.
        waitUntil(() -> VirtualGymSupplementationNewActivity.recomendations.size() == 2);
        idle();
        // An answer that lands after the store is left must not put its button on the bar that the
        // main activity keeps.
        assertEquals(0, bar.getChildCount());
    }

    @Test
    public void aRegisterThatIsNotANumberIsRefused() throws Exception {
        MainActivity main = loginAsMember();
        RecyclerView foods = startedBreakfast(main).getView().findViewById(R.id.listViewExercises);
        // The register count is taken before the bad input, so the check below shows nothing was
        // stored.
        int stored = server.data().getJSONArray("mealRegisters").length();

        // What was eaten of the oats: "." (what the decimal field lets through)
        View oats = row(foods, 1);
        ((EditText) oats.findViewById(R.id.editTextEvo)).setText(".");
        oats.findViewById(R.id.buttonSave).performClick();
        // "." passes the decimal field's input filter but is not a number. The request is still
        // sent (one call), and the refusal comes back as the dialog message.
        waitUntil(() -> calls("addMealRegistByClient") == 1 && dialogSays("Indique um valor válido."));
        assertEquals(stored, server.data().getJSONArray("mealRegisters").length());
        // The save button staying visible leaves the member able to enter a value again.
        assertEquals(View.VISIBLE, row(foods, 1).findViewById(R.id.buttonSave).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // A register of the history, 35 g, edited into "."
        row(foods, 1).findViewById(R.id.imageViewMoreOptions).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.init_train_more_info_label_4));
        VirtualGymFoodHistory history = fragment(main, VirtualGymFoodHistory.class);
        RecyclerView days = history.getView().findViewById(R.id.recyclerView);
        waitUntil(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 2);
        history.getView().findViewById(R.id.imageViewMoreOptions).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.edit_regs_label));
        View first = row(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), 1);
        first.findViewById(R.id.imageViewEdit).performClick();
        ((EditText) first.findViewById(R.id.textViewValue)).setText(".");
        first.findViewById(R.id.textViewValueFocus).requestFocus();
        waitUntil(() -> calls("updateMealRegistByClient") == 1 && dialogSays("Indique um valor válido."));
        // Entry 3 still holding "35" shows the refused edit left the stored register unchanged.
        assertEquals("35", server.data().getJSONArray("mealRegisters").getJSONObject(3).getString("registo"));
    }

    @Test
    public void aPlanThatIsNotStartedCannotBeFollowed() throws Exception {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Plano_Alimentar);
        VirtualGymInitFoodPlanStep1 plan = choosePlan(main, fragment(main, VirtualGymChooseFoodPlanFragment.class), 0);
        // Rows of a plan that has not been started are covered by a visible blur view, which takes
        // the tap instead of the row.
        View blur = row(plan.getView().findViewById(R.id.listViewExercises), 1).findViewById(R.id.viewBlur);
        assertEquals(View.VISIBLE, blur.getVisibility());
        blur.performClick();
        idle();
        assertTrue(dialogSays(main.getString(R.string.food_plan_closed_message)));
        ShadowDialog.getLatestDialog().dismiss();

        // Started, then finalized elsewhere while the member is on the breakfast: no register, no finished option
        VirtualGymInitFoodPlanStep2 option = startedBreakfast(main);
        RecyclerView foods = option.getView().findViewById(R.id.listViewExercises);
        // Both changes are made under the data's lock, so no request sees the history closed while
        // the plan still points to it.
        synchronized (server.data()) {
            last(server.data().getJSONArray("foodPlanHistory")).put("dataFim", "2025-01-01 00:00:00");
            record("foodPlans", "idPlanoAlimentar", 2).remove("idHistoricoPlanoAlimentar");
        }
        int stored = server.data().getJSONArray("mealRegisters").length();
        View oats = row(foods, 1);
        ((EditText) oats.findViewById(R.id.editTextEvo)).setText("45");
        oats.findViewById(R.id.buttonSave).performClick();
        waitUntil(() -> calls("addMealRegistByClient") == 1 && dialogSays("Este plano alimentar não está iniciado."));
        // The count taken after the change is still the same after the save is refused, so no
        // register was added.
        assertEquals(stored, server.data().getJSONArray("mealRegisters").length());
        ShadowDialog.getLatestDialog().dismiss();

        option.getView().findViewById(R.id.linearLayoutFinalize).performClick();
        waitUntil(() -> calls("startOrFinishMealOptionByClient") == 1 && dialogSays("Este plano alimentar não está iniciado."));
        assertEquals(0, server.data().getJSONArray("finishedMealOptions").length());
        // The screen stays on this option after the refusal instead of going back to the plan.
        assertTrue(String.valueOf(main.currentFragment), main.currentFragment == option);
    }

    @Test
    public void aRegisteredFoodCannotBeChangedAndAFoodNoLongerThereHasNoInformation() throws Exception {
        MainActivity main = loginAsMember();
        RecyclerView foods = startedBreakfast(main).getView().findViewById(R.id.listViewExercises);
        View oats = row(foods, 1);
        ((EditText) oats.findViewById(R.id.editTextEvo)).setText("45");
        oats.findViewById(R.id.buttonSave).performClick();
        waitUntil(() -> calls("addMealRegistByClient") == 1);
        row(foods, 1).findViewById(R.id.imageViewMoreOptions).performClick();
        idle();
        List<String> menu = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Once a food has a register, its menu keeps the nutrition information entry but no longer
        // offers to change the food.
        assertTrue(menu.toString(), menu.contains(main.getString(R.string.nutri_info_label)) && !menu.contains(main.getString(R.string.change_food)));
        ShadowDialog.getLatestDialog().dismiss();

        // The banana, taken off the gym's foods: its nutrition information
        synchronized (server.data()) {
            JSONArray all = server.data().getJSONArray("foods");
            // The loop runs backwards so that removing an element does not shift the next one past
            // the index still to be checked.
            for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i).getInt("idAlimentos") == 3) all.remove(i);
        }
        // Row 3 is the banana; its row is still on screen because the list was loaded before the
        // removal.
        row(foods, 3).findViewById(R.id.imageView).performClick();
        idle();
        // The nutrition screen is waited for first; the missing food is then reported with a
        // dialog instead of empty values.
        fragment(main, VirtualGymNutritionInformationFragment.class);
        waitUntil(() -> calls("getFoodMealInformationsElementMobile") == 1 && dialogSays("Não há informação nutricional deste elemento."));
    }

    @Test
    public void onlyTheCurrentPlanIsMarked() throws Exception {
        // Both plans are marked unread before login, so which one is announced depends only on
        // which one is in force.
        record("foodPlans", "idPlanoAlimentar", 1).put("lido", 0);
        record("foodPlans", "idPlanoAlimentar", 2).put("lido", 0);
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Plano_Alimentar);
        // the plan in force not seen yet is announced at login (the past one is not)
        assertTrue(dialogSays("Tem um novo plano alimentar: Plano de definição. Quer iniciá-lo?"));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.open_current));
        VirtualGymChooseFoodPlanFragment choose = fragment(main, VirtualGymChooseFoodPlanFragment.class);
        waitUntil(() -> choose.active != null);
        LinearLayout sections = choose.getView().findViewById(R.id.linearLayoutMainContent);
        // Section 0 holds the plan in force; its first row's state label must show the
        // current-plan mark.
        TextView current = row(((ViewGroup) sections.getChildAt(0)).findViewById(R.id.listViewFilterCategories), 0).findViewById(R.id.textViewState);
        assertEquals(View.VISIBLE, current.getVisibility());
        // The expected text is uppercased with the app's own locale from getMyLocale, so the check
        // does not depend on the JVM's default locale.
        assertEquals(main.getString(R.string.current_plan_label).toUpperCase(VirtualGymMainLoginActivity.getMyLocale()), current.getText().toString());
        // The winter plan, past and unread: no mark
        View expired = row(((ViewGroup) sections.getChildAt(1)).findViewById(R.id.listViewFilterCategories), 0);
        assertTrue(texts(expired).toString(), texts(expired).toString().contains("Plano de inverno"));
        // INVISIBLE rather than GONE: the past plan's label keeps its space but shows nothing.
        assertEquals(View.INVISIBLE, expired.findViewById(R.id.textViewState).getVisibility());
    }

    // ---- helpers ----

    /** Opens the current plan, starts it and opens its breakfast's first option (its foods there). */
    private VirtualGymInitFoodPlanStep2 startedBreakfast(MainActivity main) {
        // If the plan screen is already current it is reused; otherwise the menu is opened and the
        // first active plan is chosen. The wait on startFoodPlan == 1 means this works only once
        // per test, on a plan not yet started, because a second start would make the count 2.
        if (!(main.currentFragment instanceof VirtualGymInitFoodPlanStep1)) openMenu(main, MenuTitles.title_Plano_Alimentar);
        VirtualGymInitFoodPlanStep1 plan = main.currentFragment instanceof VirtualGymInitFoodPlanStep1 ? (VirtualGymInitFoodPlanStep1) main.currentFragment
                : choosePlan(main, fragment(main, VirtualGymChooseFoodPlanFragment.class), 0);
        plan.getView().findViewById(R.id.buttonInitPlan).performClick();
        waitUntil(() -> calls("startFoodPlan") == 1 && plan.getView().findViewById(R.id.linearLayoutFinalize).getVisibility() == View.VISIBLE);
        // Row 1 of the meals is the breakfast whose first option is opened, the same row the other
        // tests use.
        row(plan.getView().findViewById(R.id.listViewExercises), 1).findViewById(R.id.buttonChoose).performClick();
        idle();
        VirtualGymInitFoodPlanStep2 option = fragment(main, VirtualGymInitFoodPlanStep2.class);
        RecyclerView foods = option.getView().findViewById(R.id.listViewExercises);
        waitUntil(() -> foods.getAdapter() != null && foods.getAdapter().getItemCount() == 4);
        return option;
    }

    /** Whether a dialog on screen shows this text. */
    private static boolean dialogSays(String text) {
        // Every dialog Robolectric recorded as shown is checked, skipping those since closed, so a
        // message is found even when another dialog was opened after it.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    /** Taps a plan of the list of plans (0: the first active one) and gives the plan's screen when its meals are there. */
    private static VirtualGymInitFoodPlanStep1 choosePlan(MainActivity main, VirtualGymChooseFoodPlanFragment choose, int row) {
        // row selects the section, a child of linearLayoutMainContent, and the first plan in that
        // section's list is tapped. The wait for exactly 3 meals ties this helper to plans of
        // three meals; any other count times out.
        waitUntil(() -> choose.active != null);
        RecyclerView plans = ((ViewGroup) ((LinearLayout) choose.getView().findViewById(R.id.linearLayoutMainContent))
                .getChildAt(row)).findViewById(R.id.listViewFilterCategories);
        row(plans, 0).performClick();
        idle();
        VirtualGymInitFoodPlanStep1 plan = fragment(main, VirtualGymInitFoodPlanStep1.class);
        RecyclerView meals = plan.getView().findViewById(R.id.listViewExercises);
        waitUntil(() -> meals.getAdapter() != null && meals.getAdapter().getItemCount() == 3);
        return plan;
    }

    /** The object of the stand-in's data array whose field has this value, or null. */
    private JSONObject record(String array, String field, int value) throws Exception {
        // optInt gives 0 when the field is missing, so asking for value 0 would also match records
        // without the field. The first match is returned, and the array is read without taking the
        // data's lock.
        JSONArray a = server.data().getJSONArray(array);
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optInt(field) == value) return a.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject last(JSONArray a) throws Exception {
        // An empty array gives index -1, and getJSONObject then throws JSONException.
        return a.getJSONObject(a.length() - 1);
    }

    /** Taps the view that holds this text (the TextView or its first clickable parent). */
    private static void clickText(View root, String text) {
        // findText matches the trimmed text exactly. Walking up to the first ancestor with a click
        // listener lets a row or button be tapped through its label; if nothing up to the window
        // root listens, the cast to View fails there.
        View v = findText(root, text);
        assertTrue("no " + text + " in " + texts(root), v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View findText(View view, String text) {
        // The TextView's text is trimmed but the argument is not. Unlike texts, hidden views are
        // searched too, and the first match found depth-first wins.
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
        // Runs every task already due on the paused main looper without moving the clock, so
        // delayed tasks stay queued.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The fragment of this class that MainActivity shows, the current one first (waiting until it is there). */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // The one-element array lets the lambda hand its result out. The current fragment is
        // preferred over a search, and a fragment only counts once its view exists, so the caller
        // can use getView at once.
        Object[] found = new Object[1];
        try {
            waitUntil(() -> (found[0] = type.isInstance(main.currentFragment) ? main.currentFragment
                    : find(main.getSupportFragmentManager().getFragments(), type)) != null && ((Fragment) found[0]).getView() != null);
        } catch (AssertionError e) {
            // The timeout is replaced by a message that lists the fragments that were there, which
            // is what is needed to see where navigation went.
            throw new AssertionError("no " + type.getSimpleName() + " among " + main.getSupportFragmentManager().getFragments()
                    + ", current " + main.currentFragment);
        }
        return type.cast(found[0]);
    }

    private static Fragment find(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            // Only added fragments match, and only their child managers are searched, so fragments
            // that were removed but are still listed are skipped.
            if (type.isInstance(f) && f.isAdded()) return f;
            Fragment inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The view of a row of a list, scrolled to it. */
    private static View row(RecyclerView list, int i) {
        // Scrolling and then idling lets the RecyclerView bind the row before its holder is asked
        // for.
        list.scrollToPosition(i);
        idle();
        if (list.findViewHolderForAdapterPosition(i) == null) {
            // A window that Robolectric has not laid out again (a dialog's): lay the list out at its size
            list.measure(View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 320), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(list.getHeight(), 480), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getLeft() + list.getMeasuredWidth(), list.getTop() + list.getMeasuredHeight());
        }
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The view that a ListView's adapter gives for the item with this text. */
    private static View item(ListView list, String text) {
        // Each item gets a new view from getView with a null convertView; the first whose visible
        // texts contain the text is returned, and if none does the test fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (texts(v).contains(text)) return v;
        }
        throw new AssertionError("no " + text);
    }

    /** The texts of each row of a list, scrolled to it. */
    private static List<List<String>> rows(RecyclerView list) {
        // Each row is scrolled to in turn, so afterwards the list is left scrolled to its last
        // item.
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(texts(row(list, i)));
        }
        return out;
    }

    /** The texts of the visible TextViews under a view. */
    private static List<String> texts(View view) {
        // Because collect stops at any view not VISIBLE, texts under an INVISIBLE or GONE parent
        // are left out; the assertions about hidden states rely on this.
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

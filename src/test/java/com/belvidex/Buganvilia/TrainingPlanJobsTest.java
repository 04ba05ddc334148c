/*
 * Drives the training-plan screens of MainActivity under Robolectric against the ApiServer and
 * helpers inherited from JobTest. Each test logs in as member 1001, opens the plans tab, then
 * finds views by their visible text or id and clicks them. Before checking the screen's texts and
 * the server's JSON data, it waits for a given total of server calls and pumps the looper. Reads
 * of server.data() are synchronized on that object because the server edits the same JSON from its
 * own thread. forgetOpenPlan clears the statics the app reads when choosing which plan to open.
 */
package com.belvidex.Buganvilia;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.trainningplan.VirtualGymInitTrainningPlanFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Training plans. */
public class TrainingPlanJobsTest extends JobTest {

    /**
     * Runs before each test and again in memberEditsOwnPlan, so that a new login there starts from
     * the same empty statics.
     */
    @Before
    public void forgetOpenPlan() throws Exception {
        // what the app keeps in statics from one login to the next
        LoginUtilities.lastOpenPlan = null;
        LoginUtilities.planoOpen = null;
        LoginUtilities.fk_idPlanoTreinoToOpen = null;
        LoginUtilities.fk_idTipoPlanoTreinoToOpen = null;
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        com.belvidex.Buganvilia.trainningplan.VirtualGymSeeAllTrainningPlanFragment.planWasDeleted = false;
        // lastJson is a private static field, so it is reached by reflection and set with a null
        // target.
        java.lang.reflect.Field lastJson = VirtualGymInitTrainningPlanFragment.class.getDeclaredField("lastJson");
        lastJson.setAccessible(true);
        lastJson.set(null, "");
        // a WebView provider, as a device has (Robolectric has none, and the app then shows no chart)
        android.content.pm.PackageInfo webView = new android.content.pm.PackageInfo();
        webView.packageName = "com.google.android.webview";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void memberSeesPlansAndDeletesOwnPlan() throws Exception {
        MainActivity main = loginAsMember();
        openPlans(main);
        // with no plan open yet, the newest plan opens by itself
        waitUntil(() -> calls("getTrainingPlanInformationById") == 1);
        pump(main, 500);
        // texts compares whole strings, so the two spaces on each side of the bar must match
        // exactly.
        assertTrue(texts(root(main)).toString(), texts(root(main)).contains("1º  |  Força A"));

        // the title leads to the member's plans, by type
        main.findViewById(R.id.textViewTitle).performClick();
        waitUntil(() -> calls("getHistoricalOfTrainingPlanByClient") == 2);
        pump(main, 500);
        List<String> seen = texts(root(main));
        assertTrue(seen.toString(), seen.contains("Os meus planos") && seen.contains("Planos do ginásio"));

        // see all of one's own plans, then delete one
        near(root(main), "Os meus planos", R.id.textViewSeeAll).performClick();
        waitUntil(() -> calls("getHistoricalOfTrainingPlanByClient") == 3);
        pump(main, 500);
        tap(root(main), "O meu plano de pernas");
        pump(main, 200);
        near(root(main), "O meu plano de pernas", R.id.textViewDelete).performClick();
        // The confirmation dialog is answered by its button that shows delete_plan_label.
        tapDialog(main.getSafeString(R.string.delete_plan_label));
        waitUntil(() -> calls("deleteTrainingPlanByClient") == 1);
        pump(main, 500);
        assertFalse(texts(root(main)).toString(), texts(root(main)).contains("O meu plano de pernas"));
        // Plan 3 is the member's "O meu plano de pernas", as memberEditsOwnPlan also shows; a null
        // here means the server removed its record.
        assertNull(plan(3));
    }

    @Test
    public void memberDoesAPlan() throws Exception {
        synchronized (server.data()) {
            // A lido of 0 makes plan 1 unread, which is what brings up the announcement checked
            // below.
            plan(1).put("lido", 0);
            // the load's name is one word shorter than the three letters the app abbreviates it to
            server.data().getJSONArray("trainingEvolutionTypes").getJSONObject(0).getJSONObject("descricao").put("pt", "Kg");
        }
        MainActivity main = loginAsMember();
        openPlans(main);
        // the plan, new to the member, is announced at login, and started from there
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Tem um novo plano de treino: Força A. Quer iniciá-lo?"));
        tapDialog(main.getSafeString(R.string.start));
        waitUntil(() -> calls("getTrainingPlanInformationById") == 1);
        pump(main, 500);
        // The plan is marked read only after it has been opened; lido then turns to 1 on the
        // server.
        waitUntil(() -> calls("setTrainingPlanMessageAsReaded") == 1);
        assertEquals(1, plan(1).getInt("lido"));
        assertTrue(texts(root(main)).contains("1º  |  Força A"));

        tap(root(main), main.getSafeString(R.string.start));
        waitUntil(() -> calls("startTrainningPlan") == 1);
        pump(main, 500);
        assertTrue(texts(root(main)).containsAll(java.util.Arrays.asList("Bicicleta", "Agachamento", "Prancha", "Alongamento dos isquiotibiais")));

        // the squat: the rest timer counts, a series with its load and repetitions is registered
        tap(root(main), "Agachamento");
        pump(main, 300);
        View squat = item(root(main), "Agachamento");
        squat.findViewById(R.id.imageViewPlay).performClick();
        // Robolectric records the started service without running it, so the intent is popped here
        // and the service is built and started by hand with it.
        android.content.Intent timer = shadowOf(main).getNextStartedService();
        assertEquals(com.belvidex.Buganvilia.library.CountdownTimerService.class.getName(), timer.getComponent().getClassName());
        assertEquals("Descanso", com.belvidex.Buganvilia.library.CountdownTimerService.label);
        org.robolectric.Robolectric.buildService(com.belvidex.Buganvilia.library.CountdownTimerService.class, timer).create().startCommand(0, 1);
        // idleFor moves Robolectric's main-looper clock on by 3 s, so the countdown's posted ticks
        // run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        pump(main, 100);
        List<View> fields = new ArrayList<>();
        // byId gathers the visible editTextEvo fields in depth-first order; the first two get 32
        // and 10.
        byId(item(root(main), "Agachamento"), R.id.editTextEvo, fields);
        ((android.widget.EditText) fields.get(0)).setText("32");
        ((android.widget.EditText) fields.get(1)).setText("10");
        item(root(main), "Agachamento").findViewById(R.id.buttonSaveSeries).performClick();
        waitUntil(() -> calls("addEvolutionBySeries") == 1);
        pump(main, 500);
        // Exercise id 2 is the squat, as in the records seeded by the other tests; evolutionOf
        // also requires the record to be dated today.
        assertTrue(evolutionOf(2, "32") && evolutionOf(2, "10"));

        // the exercise finished, then not
        item(root(main), "Agachamento").findViewById(R.id.buttonFinExercise).performClick();
        waitUntil(() -> calls("updateExerciseFinalizedStateNew") == 1);
        pump(main, 300);
        item(root(main), "Agachamento").findViewById(R.id.buttonFinExercise).performClick();
        waitUntil(() -> calls("removeElementFinalisedState") == 1);
        pump(main, 300);

        // finishing: the dialog lists what was done; the resume shows it
        main.findViewById(R.id.linearLayoutFinalize).performClick();
        pump(main, 300);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Agachamento", "32", "10")));
        // buttonNegative is the dialog button that ends the plan, shown by the
        // finishTrainingPlanOfClientNew call that follows.
        d.findViewById(R.id.buttonNegative).performClick();
        waitUntil(() -> calls("finishTrainingPlanOfClientNew") == 1);
        pump(main, 1000);
        // last takes the final fragment in the manager's list as the one on screen.
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.trainningplan.VirtualGymTrainningPlanResumeFragment);
        List<String> resume = texts(root(main));
        assertTrue(resume.toString(), resume.containsAll(java.util.Arrays.asList("Resumo do plano B", "Agachamento", "32", "10")));
    }

    @Test
    public void memberSeesExerciseDetailsAndTrainingData() throws Exception {
        MainActivity main = openFirstPlan();

        // the plan's data
        main.findViewById(R.id.imageViewSeeOptions).performClick();
        tapDialog("Dados do plano 1");
        pump(main, 300);
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.trainningplan.VirtualGymTrainingDataActivity);
        List<String> data = texts(root(main));
        assertTrue(data.toString(), data.contains("Objetivo: Hipertrofia") && data.contains("Rui Mendes"));
        // Going back returns to the plan, so that the options button is on screen again for the
        // next entry.
        main.onBackPressed();
        pump(main, 300);

        // the exercises' data
        main.findViewById(R.id.imageViewSeeOptions).performClick();
        tapDialog("Dados do exercício");
        pump(main, 300);
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.trainningplan.VirtualGymPlanosListViewActivity);
        List<String> list = texts(root(main));
        assertTrue(list.toString(), list.contains("Cardiofitness") && list.contains("Musculação"));
        main.onBackPressed();
        pump(main, 300);

        // an exercise's execution: its details open from its menu (once the plan is started)
        tap(root(main), main.getSafeString(R.string.start));
        waitUntil(() -> calls("startTrainningPlan") == 1);
        pump(main, 500);
        item(root(main), "Agachamento").findViewById(R.id.imageViewMore).performClick();
        tapDialog(main.getSafeString(R.string.init_train_more_info_label_2));
        pump(main, 1000);
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.trainningplan.VirtualGymExerciseDetailsFragment);
        List<String> details = texts(root(main));
        assertTrue(details.toString(), details.contains("Agachamento"));
    }

    @Test
    public void memberSeesEditsAndDeletesEvolutions() throws Exception {
        synchronized (server.data()) {
            // two series of squats registered in a past workout
            org.json.JSONArray all = server.data().getJSONArray("trainingEvolutions");
            // Two series of the squat (exercise 2) in plan 1 for member 1001, with values 28 and
            // 29 and ids 901 and 902 that the checks below look up.
            all.put(new org.json.JSONObject("{id:901,numSocio:'1001',fk_idClientesHistoricoTreinosAtividadesGrupo:2,id_planoTreino:1,sequencia:2,id_maqExercicio:2,fk_idRelacaoEvolucaoGruposTreino:1,serie:1,registo:'28',data:'2025-10-13 18:50:00'}"));
            all.put(new org.json.JSONObject("{id:902,numSocio:'1001',fk_idClientesHistoricoTreinosAtividadesGrupo:2,id_planoTreino:1,sequencia:2,id_maqExercicio:2,fk_idRelacaoEvolucaoGruposTreino:1,serie:2,registo:'29',data:'2025-10-13 18:53:00'}"));
        }
        MainActivity main = openFirstPlan();
        tap(root(main), main.getSafeString(R.string.start));
        waitUntil(() -> calls("startTrainningPlan") == 1);
        pump(main, 500);
        item(root(main), "Agachamento").findViewById(R.id.imageViewMore).performClick();
        tapDialog(main.getSafeString(R.string.init_train_more_info_label_4));
        waitUntil(() -> calls("getHistoricOfEvolutionsByParameterAndPlan") == 1);
        pump(main, 1000);
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.trainningplan.VirtualGymExerciseEvolutionHistory);
        assertTrue(texts(root(main)).toString(), texts(root(main)).containsAll(java.util.Arrays.asList("Plano Força A - A", "S1", "28", "S2", "29")));
        assertEquals(android.graphics.Color.parseColor("#418CD2"), ((TextView) withText(root(main), "S1")).getCurrentTextColor()); // the member's, not the professional's

        // the first series edited
        main.findViewById(R.id.imageViewMoreOptions).performClick();
        tapDialog(main.getSafeString(R.string.edit_regs_label));
        pump(main, 300);
        Dialog edit = ShadowDialog.getLatestDialog();
        android.widget.EditText first = (android.widget.EditText) withText(edit.getWindow().getDecorView(), "28");
        // The edit is sent when the field loses focus, so the listener is called with true and
        // then false around setText, as a user moving in and out would.
        first.getOnFocusChangeListener().onFocusChange(first, true);
        first.setText("31");
        first.getOnFocusChangeListener().onFocusChange(first, false);
        // Both counts are needed: the update, then a second fetch of the history that refreshes
        // the list.
        waitUntil(() -> calls("updateEvolutions") == 1 && calls("getHistoricOfEvolutionsByParameterAndPlan") == 2);
        pump(main, 500);
        edit.findViewById(R.id.buttonClose).performClick();
        assertEquals("31", record("trainingEvolutions", "id", 901).getString("registo"));
        assertTrue(texts(root(main)).toString(), texts(root(main)).contains("31"));

        // the second deleted
        main.findViewById(R.id.imageViewMoreOptions).performClick();
        tapDialog(main.getSafeString(R.string.delete_reg_label));
        pump(main, 300);
        Dialog delete = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) near(delete.getWindow().getDecorView(), "29", R.id.checkBox)).setChecked(true);
        delete.findViewById(R.id.buttonDelete).performClick();
        tapDialog(main.getSafeString(R.string.delete_plan_label));
        waitUntil(() -> calls("deleteEvolutionsNew") == 1 && calls("getHistoricOfEvolutionsByParameterAndPlan") == 3);
        pump(main, 500);
        assertNull(record("trainingEvolutions", "id", 902));
        assertFalse(texts(root(main)).toString(), texts(root(main)).contains("S2"));

        // the graph (its last value), then expanded, both from the stand-in
        main.findViewById(R.id.buttonGrafs).performClick();
        waitUntil(() -> calls("getLastRegOfEvolutionsByParameterAndPlan") == 1);
        pump(main, 500);
        String chart = shadowOf((android.webkit.WebView) main.findViewById(R.id.chartview)).getLastLoadedUrl();
        // startsWith lets the URL carry further parameters; the prefix fixes member 1001 and
        // machine 2.
        assertTrue(chart, chart.startsWith(com.belvidex.Buganvilia.library.Constants.BASE_URL + "chartsNewDevelopment/index.php?typeOfGraph=1&numSocio=1001&type=3&fk_idMaq=2"));
        // The single row left after the edit and the delete: the edited value 31 on the day of the
        // two seeded series.
        String values = "<table><tr><td>2025-10-13</td><td>31</td></tr></table>";
        assertTrue(get(chart), get(chart).contains(values));
        main.findViewById(R.id.imageViewExpandView).performClick();
        pump(main, 500);
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.VirtualGymGraphsExpanded);
        String expanded = shadowOf((android.webkit.WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(expanded, expanded.startsWith(com.belvidex.Buganvilia.library.Constants.BASE_URL + "chartsNewDevelopment/index.php?typeOfGraph=1&numSocio=1001&type=3&fk_idMaq=2"));
        assertTrue(get(expanded), get(expanded).contains(values));
    }

    @Test
    public void memberCreatesOwnPlan() throws Exception {
        MainActivity main = openOwnPlanCreation();
        // the plan's notes, on its general information screen
        last(main).getView().findViewById(R.id.imageViewEdit).performClick();
        waitUntil(() -> calls("getDatabaseDataByClient") == 1);
        pump(main, 500);
        ((android.widget.EditText) last(main).getView().findViewById(R.id.editTextObs)).setText("Sem saltos");
        last(main).getView().findViewById(R.id.buttonApply).performClick();
        pump(main, 500);
        // an exercise chosen, marked favourite on the way
        last(main).getView().findViewById(R.id.imageViewAdd).performClick();
        waitUntil(() -> calls("getExercisesByClientMobile") == 1);
        pump(main, 1000);
        near(root(main), "Leg press", R.id.imageViewFav).performClick();
        waitUntil(() -> calls("updateExerciseFavByClient") == 1);
        // Exercise 7 is the leg press, as planExercise(4, 7) below confirms; the server's
        // favourites list for the member now holds only it.
        assertEquals("[7]", member("1001").getJSONArray("exerciseFavs").toString());
        pump(main, 300);
        tap(root(main), "Leg press");
        // This apply confirms the chosen exercise; the one at the next step saves the whole plan.
        last(main).getView().findViewById(R.id.buttonApply).performClick();
        pump(main, 1000);
        assertTrue(texts(root(main)).toString(), texts(root(main)).contains("Leg press"));

        // the plan saved: the stand-in holds it, with its exercise
        last(main).getView().findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> calls("createTrainingPlanByClient") == 1);
        pump(main, 1000);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Plano criado"));
        // The seeded plans use ids 1 to 3, so the created plan is looked up as id 4.
        org.json.JSONObject created = plan(4);
        assertEquals("O meu plano 4", created.getString("nomePlano"));
        assertEquals("Sem saltos", created.getString("observacoes"));
        assertNotNull(planExercise(4, 7));
    }

    @Test
    public void memberEditsOwnPlan() throws Exception {
        MainActivity main = openOwnPlans();
        tap(root(main), "O meu plano de pernas");
        pump(main, 200);
        near(root(main), "O meu plano de pernas", R.id.textViewEdit).performClick();
        // Editing loads the plan's full content through getTraininPlanMobileByID before the
        // creation screen opens.
        waitUntil(() -> calls("getTraininPlanMobileByID") == 1);
        pump(main, 1000);
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.trainningplan.VirtualGymCreateTrainningPlanFragment);
        assertTrue(texts(root(main)).toString(), texts(root(main)).containsAll(java.util.Arrays.asList("Agachamento", "Leg press")));

        // the leg press's load changed on its parameters' screen
        tap(root(main), "Leg press");
        pump(main, 300);
        item(root(main), "Leg press").findViewById(R.id.linearLayoutEdit).performClick();
        pump(main, 500);
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.trainningplan.VirtualGymEditExercisesParams);
        ((android.widget.EditText) main.findViewById(R.id.editTextmuscCarga)).setText("70");
        last(main).getView().findViewById(R.id.buttonApply).performClick();
        pump(main, 500);

        // and a note on its notes' screen
        item(root(main), "Leg press").findViewById(R.id.linearLayoutEditOBS).performClick();
        pump(main, 500);
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.trainningplan.VirtualGymEditExercisesObsFragment);
        ((android.widget.EditText) last(main).getView().findViewById(R.id.editText)).setText("Pés à largura dos ombros");
        last(main).getView().findViewById(R.id.textViewApply).performClick();
        pump(main, 500);

        // the plan saved: the stand-in holds the new load and note
        last(main).getView().findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> calls("updateTrainingPlanAndExercisesByClient") == 1);
        pump(main, 500);
        org.json.JSONObject legPress = planExercise(3, 7);
        // The server stores the load as a string under prescricao.Carga.
        assertEquals("70", legPress.getJSONObject("prescricao").getString("Carga"));
        assertEquals("Pés à largura dos ombros", legPress.getString("observacoes"));
        // The untouched squat (exercise 2) must still be in the plan after the save.
        assertNotNull(planExercise(3, 2));
        assertEquals(1, plan(3).getInt("editado"));

        // the saved plan opens; a workout started on it is open again after a new login
        waitUntil(() -> calls("getTrainingPlanInformationById") == 2);
        pump(main, 500);
        tap(root(main), main.getSafeString(R.string.start));
        waitUntil(() -> calls("startTrainningPlan") == 1);
        // The app's statics and list singleton are cleared before the new login, so the open
        // workout shown next has to come from the server's data.
        forgetOpenPlan();
        main = loginAsMember();
        openPlans(main);
        waitUntil(() -> calls("getTrainingPlanInformationById") == 3);
        pump(main, 500);
        assertTrue(texts(root(main)).toString(), texts(root(main)).contains("3º  |  Tonificação"));
        // The finalize bar is visible only while a workout is under way, which shows the one
        // started before the new login.
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutFinalize).getVisibility());
    }

    /**
     * Scans planExercises for the first record with both ids and returns null if none matches;
     * optInt gives 0 for a missing field, so such a record never matches the positive ids used
     * here.
     */
    private org.json.JSONObject planExercise(int plan, int exercise) throws Exception {
        synchronized (server.data()) {
            org.json.JSONArray all = server.data().getJSONArray("planExercises");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optInt("id_planoTreino") == plan && all.getJSONObject(i).optInt("id_maqExercicio") == exercise) return all.getJSONObject(i);
            }
            return null;
        }
    }

    @Test
    public void memberChoosesOwnPlanObjective() throws Exception {
        // Checks that the objective chosen on the general information screen comes back to the
        // creation screen in textViewObjective.
        MainActivity main = openOwnPlanCreation();
        last(main).getView().findViewById(R.id.imageViewEdit).performClick();
        waitUntil(() -> calls("getDatabaseDataByClient") == 1);
        pump(main, 500);
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.trainningplan.VirtualGymEditGeneralInformationFragment);
        assertTrue(texts(root(main)).toString(), texts(root(main)).containsAll(java.util.Arrays.asList("Perda de peso", "Hipertrofia", "Tonificação", "Resistência")));
        tap(root(main), "Tonificação");
        last(main).getView().findViewById(R.id.buttonApply).performClick();
        pump(main, 500);
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.trainningplan.VirtualGymCreateTrainningPlanFragment);
        assertEquals("Tonificação", ((TextView) last(main).getView().findViewById(R.id.textViewObjective)).getText().toString());
    }

    /** A refusal from the server: a record edited after it was deleted elsewhere is refused with the stand-in's message. */
    @Test
    public void rules_anEditOfARecordGoneMeanwhileIsRefused() throws Exception {
        // A single squat series, id 901, that the test deletes from the server once the edit
        // dialog is open.
        synchronized (server.data()) {
            server.data().getJSONArray("trainingEvolutions").put(new org.json.JSONObject("{id:901,numSocio:'1001',fk_idClientesHistoricoTreinosAtividadesGrupo:2,id_planoTreino:1,sequencia:2,id_maqExercicio:2,fk_idRelacaoEvolucaoGruposTreino:1,serie:1,registo:'28',data:'2025-10-13 18:50:00'}"));
        }
        MainActivity main = openFirstPlan();
        tap(root(main), main.getSafeString(R.string.start));
        waitUntil(() -> calls("startTrainningPlan") == 1);
        pump(main, 500);
        item(root(main), "Agachamento").findViewById(R.id.imageViewMore).performClick();
        tapDialog(main.getSafeString(R.string.init_train_more_info_label_4));
        waitUntil(() -> calls("getHistoricOfEvolutionsByParameterAndPlan") == 1);
        pump(main, 1000);
        main.findViewById(R.id.imageViewMoreOptions).performClick();
        tapDialog(main.getSafeString(R.string.edit_regs_label));
        pump(main, 300);
        Dialog edit = ShadowDialog.getLatestDialog();
        android.widget.EditText first = (android.widget.EditText) withText(edit.getWindow().getDecorView(), "28");
        // The record is removed directly from the server data after the dialog shows it but before
        // the focus change sends the edit, so the update names an id the server no longer has.
        synchronized (server.data()) {
            org.json.JSONArray all = server.data().getJSONArray("trainingEvolutions");
            for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i).optInt("id") == 901) all.remove(i);
        }
        first.getOnFocusChangeListener().onFocusChange(first, true);
        first.setText("31");
        first.getOnFocusChangeListener().onFocusChange(first, false);
        waitUntil(() -> calls("updateEvolutions") == 1);
        pump(main, 500);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(texts(refused.getWindow().getDecorView()).toString(),
                texts(refused.getWindow().getDecorView()).contains("O registo não foi encontrado."));
        // The refused update must not bring the record back.
        assertNull(record("trainingEvolutions", "id", 901));
    }

    @Test
    public void rules_aPlanWithAnEmptyFirstDayIsNotSent() throws Exception {
        // a plan whose first day has no exercise is not sent
        MainActivity main = openOwnPlanCreation();
        // Saving a fresh plan with no exercise must raise the edit_train_plan_27 message and make
        // no create call.
        last(main).getView().findViewById(R.id.buttonApply).performClick();
        pump(main, 300);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getSafeString(R.string.edit_train_plan_27)));
        assertEquals(0, calls("createTrainingPlanByClient"));
    }

    /** From the plans' screen to the creation of one's own plan (see all of "Os meus planos", then +). */
    private MainActivity openOwnPlanCreation() {
        MainActivity main = openOwnPlans();
        last(main).getView().findViewById(R.id.imageViewAdd).performClick();
        pump(main, 500);
        // The assertion stops the test here if the + did not reach the creation screen, rather
        // than letting later lookups fail on another fragment.
        assertTrue(last(main) instanceof com.belvidex.Buganvilia.trainningplan.VirtualGymCreateTrainningPlanFragment);
        return main;
    }

    /** From the plans' screen to all of one's own plans ("Os meus planos", see all). */
    private MainActivity openOwnPlans() {
        MainActivity main = openFirstPlan();
        main.findViewById(R.id.textViewTitle).performClick();
        // These totals are absolute, so callers must not have reached this endpoint earlier in the
        // test.
        waitUntil(() -> calls("getHistoricalOfTrainingPlanByClient") == 2);
        pump(main, 500);
        near(root(main), "Os meus planos", R.id.textViewSeeAll).performClick();
        waitUntil(() -> calls("getHistoricalOfTrainingPlanByClient") == 3);
        pump(main, 500);
        return main;
    }

    /**
     * Waits for the first plan fetch, which the app makes by itself when no plan is open; the
     * total of 1 requires this to be the test's first flow.
     */
    private MainActivity openFirstPlan() {
        MainActivity main = loginAsMember();
        openPlans(main);
        waitUntil(() -> calls("getTrainingPlanInformationById") == 1);
        pump(main, 500);
        return main;
    }

    // ---- helpers ----

    /** A tap on the bottom bar's entry of the training plans (its tab index is what JobTest.openMenu can't know). */
    private static void openPlans(MainActivity main) {
        tapTab(main.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the view tagged with the SettingsItem named
     * MenuTitles.title_Plano_Treino; it clicks the first one found and returns true so the callers
     * up the recursion stop. If none is found, openPlans clicks nothing and just idles.
     */
    private static boolean tapTab(View v) {
        if (v.getTag() instanceof com.belvidex.Buganvilia.settings.SettingsFragment.Adapter.SettingsItem
                && MenuTitles.title_Plano_Treino.equals(((com.belvidex.Buganvilia.settings.SettingsFragment.Adapter.SettingsItem) v.getTag()).name)) {
            v.performClick();
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tapTab(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /** Lets the main looper run a while and lays the screen out, as a frame would. */
    private static void settle(MainActivity main) {
        for (int i = 0; i < 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            View d = main.getWindow().getDecorView();
            d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            d.layout(0, 0, 1080, 1920);
        }
    }

    private org.json.JSONObject plan(int id) throws Exception {
        return record("trainingPlans", "id_planoTreino", id);
    }

    /** The stand-in's record of this list whose field holds this id, or null. */
    private org.json.JSONObject record(String list, String field, int id) throws Exception {
        // Returns the first record of the list whose field equals the id, or null; a missing field
        // reads as 0.
        synchronized (server.data()) {
            org.json.JSONArray all = server.data().getJSONArray(list);
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optInt(field) == id) return all.getJSONObject(i);
            return null;
        }
    }

    /** The row of a list that shows this text. */
    private static View item(View root, String text) {
        View v = withText(root, text);
        assertNotNull("no " + text + " in " + texts(root), v);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /**
     * Only the matching view's own visibility is checked, so matches inside hidden parents are
     * still collected, unlike in withText and collect.
     */
    private static void byId(View v, int id, List<View> out) {
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) byId(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    private static Fragment last(MainActivity main) {
        // The manager lists fragments in the order they were added; an empty list throws here.
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    /** Whether the stand-in holds a record of the member's with this value for this exercise (id_maqExercicio) today. */
    private boolean evolutionOf(int exercise, String value) throws Exception {
        synchronized (server.data()) {
            org.json.JSONArray all = server.data().getJSONArray("trainingEvolutions");
            for (int i = 0; i < all.length(); i++) {
                org.json.JSONObject r = all.getJSONObject(i);
                if (r.optInt("id_maqExercicio") == exercise && value.equals(r.optString("registo"))
                        && r.optString("data").startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()))) return true;
            }
            return false;
        }
    }

    private static View root(MainActivity main) {
        return main.getWindow().getDecorView();
    }

    private static void dump(MainActivity main) {
        System.out.println("FRAGS " + main.getSupportFragmentManager().getFragments());
        System.out.println("TEXTS " + texts(root(main)));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) System.out.println("DIALOG " + texts(d.getWindow().getDecorView()));
    }

    /** The view of this id nearest to the text shown (in the smallest part of the screen holding both). */
    private static View near(View root, String text, int id) {
        View v = withText(root, text);
        assertNotNull("no " + text + " in " + texts(root), v);
        while (v.getParent() instanceof View) {
            v = (View) v.getParent();
            View found = v.findViewById(id);
            if (found != null) return found;
        }
        throw new AssertionError("nothing near " + text);
    }

    /**
     * Depth-first and whole-text match; any subtree that is not VISIBLE is skipped, so hidden
     * copies of a text are never returned.
     */
    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap on the text shown (on the nearest view that listens to taps). */
    private static void tap(View root, String text) {
        List<View> found = new ArrayList<>();
        all(root, text, found);
        for (View v : found) {
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v != null) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("nothing to tap: " + text + " in " + texts(root));
    }

    private static void all(View v, String text, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), text, out);
        }
    }

    /**
     * Fails unless a dialog is showing; the tap then searches only that dialog's decor view.
     */
    private static void tapDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", d != null && d.isShowing());
        tap(d.getWindow().getDecorView(), text);
    }

    /** Lets HTTP answers come for a while (real time), laying the screen out. */
    private static void pump(MainActivity main, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle(main);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Gathers the non-empty texts of the visible TextViews in depth-first order, buttons and edit
     * fields included, since they are TextViews too.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

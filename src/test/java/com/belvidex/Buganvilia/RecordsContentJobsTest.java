package com.belvidex.Buganvilia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.ExceptionHandler.CustomExceptionHandler;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.foodplan.VirtualGymFoodHistory;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.inquiries.VirtualGymAnswerInquiryActivity;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.ovgSurveysUtilities.OVGSurveyDialog;
import com.belvidex.Buganvilia.multimediacontent.VirtualGymMultimediaContentDetails;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.trainningplan.VirtualGymExerciseEvolutionHistory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Records, content, inquiries, crash reports and pings. */
public class RecordsContentJobsTest extends JobTest {

    /** The device has a WebView (Robolectric names no WebView package, and the app then shows its "no WebView" page). */
    @Before
    public void webViewInstalled() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** The member's records are listed, searched with or without accents, and open their history. */
    @Test
    public void memberSearchesRecordsAndOpensThem() {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_regists);
        View screen = main.currentFragment.getView();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitUntil(() -> texts(list).contains("Supino plano"));
        assertTrue(texts(list).contains("Passadeira"));

        search(screen, "súpino");
        assertEquals(List.of("Supino plano"), names(list));

        row(list, "Supino plano").performClick();
        waitUntil(() -> main.currentFragment instanceof VirtualGymExerciseEvolutionHistory);
        waitUntil(() -> calls("getHistoricOfEvolutionsByParameterAndPlan") > 0);

        main.onBackPressed();
        waitUntil(() -> main.currentFragment instanceof VirtualGymRegists);
        View back = main.currentFragment.getView();
        RecyclerView list2 = back.findViewById(R.id.recyclerView);
        back.findViewById(R.id.buttonFoods).performClick();
        waitUntil(() -> texts(list2).contains("Flocos de aveia"));
        search(back, "frango");
        assertEquals(List.of("Peito de frango"), names(list2));
        row(list2, "Peito de frango").performClick();
        waitUntil(() -> main.currentFragment instanceof VirtualGymFoodHistory);
        waitUntil(() -> calls("getFoodHistoryByClient") > 0);
    }

    /** The content the member may see is listed, filtered, made favourite and unmade, opened and shown full screen. */
    @Test
    public void memberFiltersFavouritesAndOpensContent() throws Exception {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Content);
        Fragment content = main.currentFragment;
        RecyclerView list = content.getView().findViewById(R.id.listViewContent);
        waitUntil(() -> titles(list).size() == 3);
        assertEquals(List.of("Guia de agachamento - Força", "Hidratação no treino - Hidratação", "Aquecimento de 10 minutos - Mobilidade"), titles(list));

        // the filters: a category tab, then the favourites of the filter screen
        clickText(content.getView().findViewById(R.id.listViewFilterCategories), "Treino");
        assertEquals(List.of("Guia de agachamento - Força", "Aquecimento de 10 minutos - Mobilidade"), titles(list));
        clickText(content.getView().findViewById(R.id.listViewFilterCategories), "Todos");
        content.getView().findViewById(R.id.imageViewFilter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof VirtualGymFiltersFragment);
        View filters = main.currentFragment.getView();
        clickText(filters.findViewById(R.id.recyclerView), "Favoritos");
        filters.findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> main.currentFragment == content);
        assertEquals(List.of("Hidratação no treino - Hidratação"), titles(list));

        // unmade favourite (it leaves the favourites' list), then the filters cleared and another made favourite
        row(list, "Hidratação no treino - Hidratação").findViewById(R.id.imageViewAddRemoveFavs).performClick();
        waitUntil(() -> favs().isEmpty());
        content.getView().findViewById(R.id.imageViewRemoveFilters).performClick();
        waitUntil(() -> titles(list).size() == 3);
        row(list, "Guia de agachamento - Força").findViewById(R.id.imageViewAddRemoveFavs).performClick();
        waitUntil(() -> favs().equals(List.of(3)));

        // opening an item records the access and shows it; its video opens full screen from its address on the stand-in
        row(list, "Aquecimento de 10 minutos - Mobilidade").performClick();
        waitUntil(() -> main.currentFragment instanceof VirtualGymMultimediaContentDetails);
        View details = main.currentFragment.getView();
        assertEquals("Aquecimento de 10 minutos - Mobilidade", ((TextView) details.findViewById(R.id.textViewDescricao)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.textViewDescricaoLonga)).getText().toString().startsWith("Uma rotina curta"));
        waitUntil(() -> accessed(1));
        details.findViewById(R.id.imageViewPlay).performClick();
        MediaFullScreen full = started(main, MediaFullScreen.class);
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf((WebView) full.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(Constants.BASE_URL + "pages/conteudo-1.html?idConteudosMedia=1&numSocio=1001", url);
        fetch(url);
    }

    /** The inquiries are listed and an unread one opened; the login's NPS inquiry is shown and ignored; a survey is answered. */
    @Test
    public void memberOpensInquiriesIgnoresNpsAndAnswersSurvey() throws Exception {
        MainActivity main = loginAsMember();
        // the NPS inquiry of the login answer is shown over the home screen
        Dialog nps = npsDialog();
        String npsUrl = shadowOf((WebView) nps.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(npsUrl, npsUrl.startsWith(Constants.BASE_URL + "inquiry/1001/c/1/2/6/1/"));

        openMenu(main, MenuTitles.title_inquiries);
        RecyclerView list = main.currentFragment.getView().findViewById(R.id.recyclerView);
        waitUntil(() -> texts(list).contains("Satisfação (NPS)"));
        assertEquals(3, list.getChildCount());
        row(list, "Satisfação (NPS)").performClick();
        waitUntil(() -> main.currentFragment instanceof VirtualGymAnswerInquiryActivity);
        waitUntil(() -> inquiry(2).optInt("lido") == 1);
        shadowOf(Looper.getMainLooper()).idle();
        String page = shadowOf((WebView) main.currentFragment.getView().findViewById(R.id.webViewInquiry)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(Constants.BASE_URL + "inquiry/1001/c/1/2/6/0/"));
        fetch(page);

        // answered: its form posted to its address is stored, and the page's console message closes it in the app
        HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
        form.setDoOutput(true);
        form.getOutputStream().write("resposta=9&comentario=Bom+ambiente".getBytes(StandardCharsets.UTF_8));
        String message = "1##Obrigado pela sua resposta.";
        assertTrue(new String(form.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("console.log(\"" + message + "\")"));
        assertEquals("9", inquiry(2).getString("resposta"));
        Fragment answering = main.currentFragment;
        shadowOf((WebView) answering.getView().findViewById(R.id.webViewInquiry)).getWebChromeClient()
                .onConsoleMessage(new ConsoleMessage(message, "", 0, ConsoleMessage.MessageLevel.LOG));
        // the list, reloaded, opens the answer from checkInquiryReponses/
        waitUntil(() -> main.currentFragment != answering && calls("getAllInquiryOfClientApp") == 2);
        row(main.currentFragment.getView().findViewById(R.id.recyclerView), "Satisfação (NPS)").performClick();
        waitUntil(() -> main.currentFragment instanceof VirtualGymAnswerInquiryActivity && main.currentFragment != answering);
        shadowOf(Looper.getMainLooper()).idle();
        String answers = shadowOf((WebView) main.currentFragment.getView().findViewById(R.id.webViewInquiry)).getLastLoadedUrl();
        assertTrue(answers, answers.startsWith(Constants.BASE_URL + "checkInquiryReponses/?idQuestionarios=2&"));
        assertTrue(get(answers), get(answers).contains(">9</p><p>Bom ambiente</p>"));

        // "not now" on the NPS dialog: the stand-in records it, and it is no longer shown
        Dialog latest = npsDialog();
        latest.findViewById(R.id.textViewIgnore).performClick();
        waitUntil(() -> inquiry(2).optInt("npsIgnorado") == 1 && !latest.isShowing());
        int shown = ShadowDialog.getShownDialogs().size();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // the survey that the use of the app brought (addUserOperation) opens when a plan is finished, and is answered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitUntil(() -> OVGSurveyDialog.singletonInstance != null && OVGSurveyDialog.singletonInstance.getAllSurveys().size() == 1);
        OVGSurveyDialog.getSingletonInstance(main).checkForSurveys(2);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textViewtitulo) != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog survey = ShadowDialog.getLatestDialog();
        assertEquals("Como foi o seu treino?", ((TextView) survey.findViewById(R.id.textViewtitulo)).getText().toString());
        survey.findViewById(R.id.imageView4Star).performClick();
        ((EditText) survey.findViewById(R.id.editTextObs)).setText("Muito bom");
        survey.findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> !survey.isShowing());
        synchronized (server.data()) {
            JSONObject saved = server.data().getJSONArray("ovgInquiryAnswers").getJSONObject(0);
            assertEquals("1001", saved.getString("numSocio"));
            assertEquals(4, saved.getJSONArray("respostas").getJSONObject(0).getInt("resposta"));
            assertEquals("Muito bom", saved.getJSONArray("respostas").getJSONObject(1).getString("resposta"));
        }
    }

    /** A notification of an inquiry opens that inquiry, though it is not the first of the list. */
    @Test
    public void anInquiryNotificationOpensItsInquiry() {
        MainActivity main = login("ana", "ana123", new Intent().putExtra("notificationObject", "{\"Type\":1,\"fk_idQuestionarios\":\"2\"}"));
        waitUntil(() -> main.currentFragment instanceof VirtualGymAnswerInquiryActivity);
        shadowOf(Looper.getMainLooper()).idle();
        String page = shadowOf((WebView) main.currentFragment.getView().findViewById(R.id.webViewInquiry)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(Constants.BASE_URL + "inquiry/1001/c/1/2/6/0/"));
    }

    /** An uncaught exception is reported with the member's number; a ping asked by the login answer is sent until blocked. */
    @Test
    public void crashIsReportedAndPingsAreSentUntilBlocked() throws Exception {
        MainActivity main = loginAsMember();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
        // a crash on the main thread: what the runtime does with an exception nothing catches
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom in the plan"));
        } catch (Throwable passedOn) {
            // after its report the handler hands the exception to the handler it replaced (the runtime's, that ends the app)
        }
        waitUntil(() -> reports().stream().anyMatch(r -> r.contains("boom in the plan") && r.contains("1001")));
        // a crash on a worker thread (no looper there)
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom in a worker");
        });
        worker.start();
        worker.join();
        waitUntil(() -> reports().stream().anyMatch(r -> r.contains("boom in a worker") && r.contains("1001")));

        RestClient.sendPing(main, "BGV-ANR-PLAN", "plan opened");
        waitUntil(() -> calls("sendPing") == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BGV-ANR-PLAN", prefs(main).getString("allPings", ""));
        // the gym no longer wants this ping: the answer says block and the app drops the id
        synchronized (server.data()) {
            server.data().getJSONObject("settings").put("allPings", new JSONArray());
        }
        RestClient.sendPing(main, "BGV-ANR-PLAN", "plan opened");
        waitUntil(() -> prefs(main).getString("allPings", "x").isEmpty());
        assertEquals(2, calls("sendPing"));
    }

    /** Rules: no crash report for the accounts the handler skips; no ping of an id the login answer didn't list. */
    @Test
    public void noReportForSkippedAccountsNorPingNotListed() throws Exception {
        MainActivity main = loginAsMember();
        RestClient.sendPing(main, "OTHER-ID", "");
        RestClient.sendPing(main, "BGV-ANR-PLAN", "");
        waitUntil(() -> calls("sendPing") == 1);

        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e)); // the runtime's, that ends the app
        Thread.UncaughtExceptionHandler handler = new CustomExceptionHandler(main.getApplication());
        for (String numSocio : new String[]{"14000000", ""}) {
            prefs(main).edit().putString("numSocio", numSocio).commit();
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("skipped " + numSocio));
        }
        assertEquals(2, passedOn.size()); // not reported, but still handed on
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls("sendCrashingErrorToJira"));
    }

    // ---- helpers ----

    private static void search(View screen, String text) {
        EditText search = screen.findViewById(R.id.editTextSearch);
        search.setText(text);
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        layout(screen);
    }

    private static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The texts of the rows the list shows. */
    private static List<String> texts(RecyclerView list) {
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), out);
        return out;
    }

    /** The names of the records listed (textViewDesc of the rows). */
    private static List<String> names(RecyclerView list) {
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.relativeLayoutMainContent);
            if (row != null && row.getVisibility() == View.VISIBLE) {
                out.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewDesc)).getText().toString());
            }
        }
        return out;
    }

    private static View row(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            collect(list.getChildAt(i), t);
            if (t.contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** The titles of the content listed (textViewNome of the rows). */
    private static List<String> titles(RecyclerView list) {
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewNome)).getText().toString());
        }
        return out;
    }

    /** Clicks the visible view that shows this text (a button first, else the nearest ancestor that takes clicks). */
    private static void clickText(View root, String text) {
        layout(root);
        View v = findText(root, text, true);
        if (v == null) v = findText(root, text, false);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        layout(root);
    }

    private static View findText(View v, String text, boolean button) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (!button || v instanceof Button) && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text, button);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The ids of the member's favourite content on the stand-in. */
    private List<Integer> favs() {
        synchronized (server.data()) {
            List<Integer> out = new ArrayList<>();
            JSONArray a = server.data().optJSONArray("contentFavs");
            for (int i = 0; i < a.length(); i++) {
                if ("1001".equals(a.optJSONObject(i).optString("numSocio"))) out.add(a.optJSONObject(i).optInt("idConteudosMedia"));
            }
            return out;
        }
    }

    private boolean accessed(int idConteudosMedia) {
        synchronized (server.data()) {
            JSONArray a = server.data().optJSONArray("contentAccesses");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if ("1001".equals(o.optString("numSocio")) && o.optInt("idConteudosMedia") == idConteudosMedia) return true;
            }
            return false;
        }
    }

    /** The NPS inquiry's dialog on screen (the last shown), or null. */
    private static Dialog npsDialog() {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.textViewIgnore) != null) found = d;
        }
        return found;
    }

    private JSONObject inquiry(int id) {
        synchronized (server.data()) {
            JSONArray a = server.data().optJSONArray("inquiries");
            for (int i = 0; i < a.length(); i++) {
                if (a.optJSONObject(i).optInt("idQuestionarios") == id) return a.optJSONObject(i);
            }
            return null;
        }
    }

    /** The messages of the crash reports that reached the stand-in. */
    private List<String> reports() {
        synchronized (server.data()) {
            List<String> out = new ArrayList<>();
            JSONArray a = server.data().optJSONArray("crashReports");
            for (int i = 0; i < a.length(); i++) out.add(a.optJSONObject(i).optString("message"));
            return out;
        }
    }

    private static SharedPreferences prefs(MainActivity main) {
        return main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

package com.belvidex.Buganvilia;

import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.foodplan.VirtualGymFoodHistory;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.trainningplan.VirtualGymExerciseEvolutionHistory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 21: records, content, inquiries, crash reports and pings. */
public class RecordsContentJobsTest extends JobTest {

    /** The device has a WebView (Robolectric names no WebView package, and the app then shows its "no WebView" page). */
    @Before
    public void webViewInstalled() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Job 32: the member's records are listed, searched with or without accents, and open their history. */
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

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

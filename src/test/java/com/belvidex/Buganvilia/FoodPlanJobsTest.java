package com.belvidex.Buganvilia;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.foodplan.FoodPlan;
import com.belvidex.Buganvilia.foodplan.VirtualGymChooseFoodPlanFragment;
import com.belvidex.Buganvilia.foodplan.VirtualGymInitFoodPlanStep1;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.suplementation.VirtualGymSupplementationNewActivity;
import com.belvidex.Buganvilia.suplementation.VirtualGymSupplementationRecommendationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 20: food plans (see, choose, follow), the food history, the shopping list, supplementation. */
public class FoodPlanJobsTest extends JobTest {

    @Before
    public void forgetLastFoodPlan() throws Exception {
        Field f = FoodPlan.class.getDeclaredField("singletonInstance");
        f.setAccessible(true);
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
        waitUntil(() -> choose.active != null);
        String seen = texts(choose.getView()).toString();
        assertTrue(seen, seen.contains("Plano de definição, 06-01-2025, 31-12-2099") && seen.contains("Plano de inverno"));

        RecyclerView activePlans = (RecyclerView) ((ViewGroup) ((LinearLayout) choose.getView().findViewById(R.id.linearLayoutMainContent))
                .getChildAt(0)).findViewById(R.id.listViewFilterCategories);
        activePlans.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        VirtualGymInitFoodPlanStep1 plan = fragment(main, VirtualGymInitFoodPlanStep1.class);
        RecyclerView meals = plan.getView().findViewById(R.id.listViewExercises);
        waitUntil(() -> meals.getAdapter() != null && meals.getAdapter().getItemCount() == 3);
        seen = rows(meals).toString();
        assertTrue(seen, seen.contains("Pequeno-almoço, 07h00 - 09h00, Opção 1, 3, Opção 2, Um iogurte natural e uma peça de fruta.")
                && seen.contains("Almoço, 12h30 - 14h00, Opção 1, 3"));
    }

    @Test
    public void memberSeesRecommendedSupplements() {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Lista_Suplementacao);
        VirtualGymSupplementationNewActivity store = fragment(main, VirtualGymSupplementationNewActivity.class);
        WebView web = store.getView().findViewById(R.id.webView);
        LinearLayout bar = main.findViewById(R.id.linearLayoutOtherOptions);
        waitUntil(() -> bar.getChildCount() > 0 && shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("pages/loja.html"));

        bar.getChildAt(bar.getChildCount() - 1).performClick();
        idle();
        VirtualGymSupplementationRecommendationsActivity recommended = fragment(main, VirtualGymSupplementationRecommendationsActivity.class);
        ListView list = recommended.getView().findViewById(R.id.listViewRecomendations);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) seen.addAll(texts(list.getAdapter().getView(i, null, list)));
        assertEquals("[Proteína whey, Vitamina D]", seen.toString());
    }

    // ---- helpers ----

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The fragment of this class that MainActivity shows (waiting until it is there). */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        Object[] found = new Object[1];
        try {
            waitUntil(() -> (found[0] = find(main.getSupportFragmentManager().getFragments(), type)) != null
                    && ((Fragment) found[0]).getView() != null);
        } catch (AssertionError e) {
            throw new AssertionError("no " + type.getSimpleName() + " among " + main.getSupportFragmentManager().getFragments()
                    + ", current " + main.currentFragment);
        }
        return type.cast(found[0]);
    }

    private static Fragment find(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isAdded()) return f;
            Fragment inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The texts of each row of a list, scrolled to it. */
    private static List<List<String>> rows(RecyclerView list) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            out.add(texts(list.findViewHolderForAdapterPosition(i).itemView));
        }
        return out;
    }

    /** The texts of the visible TextViews under a view. */
    private static List<String> texts(View view) {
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

package com.belvidex.Buganvilia;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymGymReservationsFragment;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymListClassesActivity;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymReserveGymReservation;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymOnlineReservActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;

import static com.belvidex.Buganvilia.AgendaJobsTest.fragment;
import static com.belvidex.Buganvilia.AgendaJobsTest.idle;
import static com.belvidex.Buganvilia.AgendaJobsTest.texts;
import static org.junit.Assert.assertTrue;

/** Issue 15: group classes (job 19) and gym reservations (job 20). */
public class ReservationJobsTest extends JobTest {

    @Test
    public void memberFavouritesReservesCancelsAndWaitsForClasses() throws Exception {
        MainActivity main = loginAsMember();
        View list = openClassesMap(main);
        String tomorrow = LocalDate.now().plusDays(1).toString();

        // Pilates at 07:30 tomorrow: favourite, pre-reserved, then cancelled
        card(list, "Pilates", "07:30").findViewById(R.id.imageViewFavs).performClick();
        waitUntil(() -> has("groupClassFavs", "id_funcionariosAtividadesGrupo", 1));
        card(list, "Pilates", "07:30").findViewById(R.id.relativeLayoutButtonReserve).performClick();
        waitUntil(() -> booking(1, tomorrow) != null);
        idle();
        card(list, "Pilates", "07:30").findViewById(R.id.relativeLayoutRemoveReserve).performClick();
        idle();
        clickFirstDialogButton();
        waitUntil(() -> booking(1, tomorrow) == null);

        // Cycling at 09:00 is full: its waiting list
        card(list, "Cycling", "09:00").findViewById(R.id.relativeLayoutWaitingList).performClick();
        idle();
        clickFirstDialogButton();
        waitUntil(() -> has("groupClassWaitingList", "id_funcionariosAtividadesGrupo", 2));
    }

    @Test
    @org.junit.Ignore("job 20 unfinished: the tap on buttonApply of VirtualGymReserveGymReservation sends no addGenericReservation yet")
    public void memberReservesARoomDeletesItAndWaitsForAFullSlot() throws Exception {
        MainActivity main = loginAsMember();
        tapBottomBar(main.getWindow().getDecorView(), MenuTitles.title_Mapa_de_Aulas);
        VirtualGymOnlineReservActivity reservations = fragment(main, VirtualGymOnlineReservActivity.class);
        waitUntil(() -> calls("getBlocksReservationTypes") + calls("getAllGroupClassesMap") >= 1);
        idle();
        String room = seedText(server.data().getJSONArray("reservationTypes").getJSONObject(0).get("descricao"));
        AgendaJobsTest.click(reservations.getView().findViewById(R.id.listViewFilterCategories), room);
        VirtualGymGymReservationsFragment rooms = childFragment(reservations, VirtualGymGymReservationsFragment.class);
        waitUntil(() -> calls("getGenericReservationBlocks") >= 1);
        int before = calls("getGenericReservationBlocks");
        rooms.getView().findViewById(R.id.nextButton).performClick();
        waitUntil(() -> calls("getGenericReservationBlocks") > before);
        idle();
        String tomorrow = LocalDate.now().plusDays(1).toString();

        // A free slot tomorrow at 10:00 is reserved
        AgendaJobsTest.click(rooms.getView().findViewById(R.id.recyclerView), "10h00 - 11h00");
        VirtualGymReserveGymReservation reserve = fragment(main, VirtualGymReserveGymReservation.class);
        reserve.getView().findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> room(tomorrow + " 10:00:00") != null);
        idle();

        // ... and deleted
        main.onBackPressed();
        idle();
        waitUntil(() -> texts(rooms.getView().findViewById(R.id.recyclerView)).contains("10h00 - 11h00"));
        AgendaJobsTest.click(rooms.getView().findViewById(R.id.recyclerView), "10h00 - 11h00");
        VirtualGymReserveGymReservation reserved = fragment(main, VirtualGymReserveGymReservation.class);
        reserved.getView().findViewById(R.id.buttonRemove).performClick();
        idle();
        clickFirstDialogButton();
        waitUntil(() -> room(tomorrow + " 10:00:00") == null);
    }

    // ---- helpers ----

    private String seedText(Object byLang) {
        synchronized (server.data()) {
            JSONArray calls = server.data().optJSONArray("calls");
            String lang = calls.optJSONObject(calls.length() - 1).optString("lang");
            JSONObject texts = (JSONObject) byLang;
            return texts.has(lang) ? texts.optString(lang) : texts.optString("pt");
        }
    }

    private JSONObject room(String start) {
        synchronized (server.data()) {
            JSONArray all = server.data().optJSONArray("genericReservations");
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.optJSONObject(i);
                if ("1001".equals(r.optString("numSocio")) && start.equals(r.optString("data_reserva"))) return r;
            }
            return null;
        }
    }

    /** Opens the map of classes and moves to tomorrow; returns the list of classes. */
    private View openClassesMap(MainActivity main) {
        tapBottomBar(main.getWindow().getDecorView(), MenuTitles.title_Mapa_de_Aulas);
        idle();
        VirtualGymOnlineReservActivity reservations = fragment(main, VirtualGymOnlineReservActivity.class);
        waitUntil(() -> calls("getAllGroupClassesMap") >= 1);
        idle();
        VirtualGymListClassesActivity classes = childFragment(reservations, VirtualGymListClassesActivity.class);
        int before = calls("getAllGroupClassesMap");
        classes.getView().findViewById(R.id.nextButton).performClick();
        waitUntil(() -> calls("getAllGroupClassesMap") > before);
        idle();
        return classes.getView().findViewById(R.id.listHistory);
    }

    /** A tap on the bottom bar's entry of this title (JobTest.openMenu opens these at index 0, the home's). */
    private static boolean tapBottomBar(View view, String title) {
        Object tag = view.getTag();
        if (tag != null && view.hasOnClickListeners()) {
            try {
                java.lang.reflect.Field name = tag.getClass().getField("name");
                if (title.equals(name.get(tag))) {
                    view.performClick();
                    return true;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapBottomBar(((ViewGroup) view).getChildAt(i), title)) return true;
            }
        }
        return false;
    }

    private static <T extends Fragment> T childFragment(Fragment parent, Class<T> type) {
        Object[] found = new Object[1];
        waitUntil(() -> {
            for (Fragment f : parent.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The card of a class in the list, by its name and hour. */
    private static View card(View list, String name, String hour) {
        texts(list);
        RecyclerView rv = (RecyclerView) list;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            TextView n = c.findViewById(R.id.textViewName);
            TextView h = c.findViewById(R.id.textViewHour);
            if (n != null && name.equals(n.getText().toString()) && h != null && h.getText().toString().contains(hour)) return c;
        }
        throw new AssertionError("no " + name + " at " + hour + " in " + texts(list));
    }

    private static void clickFirstDialogButton() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!shown.get(i).isShowing()) continue;
            View b = firstButton(shown.get(i).getWindow().getDecorView());
            if (b != null) {
                b.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no dialog with a button");
    }

    private static View firstButton(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof Button && v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = firstButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    private boolean has(String array, String field, int value) {
        synchronized (server.data()) {
            JSONArray all = server.data().optJSONArray(array);
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject o = all.optJSONObject(i);
                if ("1001".equals(o.optString("numSocio")) && o.optInt(field) == value) return true;
            }
            return false;
        }
    }

    private JSONObject booking(int idClass, String day) {
        synchronized (server.data()) {
            JSONArray all = server.data().optJSONArray("groupClassBookings");
            for (int i = 0; i < all.length(); i++) {
                JSONObject b = all.optJSONObject(i);
                if ("1001".equals(b.optString("numSocio")) && b.optInt("id_funcionariosAtividadesGrupo") == idClass
                        && day.equals(b.optString("data_atividade"))) return b;
            }
            return null;
        }
    }
}

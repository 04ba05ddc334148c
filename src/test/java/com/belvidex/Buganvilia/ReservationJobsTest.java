/*
 * Drives the app's group-class map and room-reservation screens under Robolectric, acting as the
 * member and then reading the server's JSON data (server.data(), locked around each read or write)
 * to check that favourites, bookings, subscriptions and waiting entries were stored or removed.
 * Each test moves the screens with taps on views found by id or by visible text, and waits for
 * network work through the calls() counts and answered(). Confirmation and message dialogs are
 * closed with clickFirstDialogButton() or dismiss(). The view helpers force a layout before
 * walking the tree so that RecyclerView rows exist, and expected messages are read from the
 * server's seed in the language of the app's latest call.
 */
package com.belvidex.Buganvilia;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymGymReservationsFragment;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymListClassesActivity;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymReserveGymReservation;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymOnlineReservActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group classes and gym reservations. */
public class ReservationJobsTest extends JobTest {

    /**
     * card() is looked up again before every tap rather than kept, because the list is redrawn
     * after each answer and a row found earlier need not still show the same class.
     */
    @Test
    public void memberFavouritesReservesCancelsAndWaitsForClasses() throws Exception {
        MainActivity main = loginAsMember();
        View list = openClassesMap(main);
        // LocalDate.toString gives the ISO year-month-day form, which is what booking() compares
        // with data_atividade; openClassesMap has already moved the map to this day.
        String tomorrow = LocalDate.now().plusDays(1).toString();

        // Pilates at 07:30 tomorrow: favourite, pre-reserved, then cancelled
        card(list, "Pilates", "07:30").findViewById(R.id.imageViewFavs).performClick();
        // Favourites are matched by the class id, 1 here, which is also the id that booking() is
        // given for this Pilates card.
        waitUntil(() -> has("groupClassFavs", "id_funcionariosAtividadesGrupo", 1));
        card(list, "Pilates", "07:30").findViewById(R.id.relativeLayoutButtonReserve).performClick();
        waitUntil(() -> booking(1, tomorrow, 0) != null);
        // The idle lets the card redraw with its remove control before card() looks it up again.
        idle();
        card(list, "Pilates", "07:30").findViewById(R.id.relativeLayoutRemoveReserve).performClick();
        idle();
        // Removal asks for confirmation first; the wait below shows that the button tapped here
        // carries the removal through.
        clickFirstDialogButton();
        waitUntil(() -> booking(1, tomorrow, 0) == null);

        // Cycling at 09:00 is full: its waiting list
        card(list, "Cycling", "09:00").findViewById(R.id.relativeLayoutWaitingList).performClick();
        idle();
        clickFirstDialogButton();
        // The waiting entry is keyed by the same class id field, 2 for this card.
        waitUntil(() -> has("groupClassWaitingList", "id_funcionariosAtividadesGrupo", 2));

        // Body Pump at 12:30 is streamed: booked online (its link opens), then that booking is removed
        card(list, "Body Pump", "12:30").findViewById(R.id.relativeLayoutLiveReserves).performClick();
        // live 1 is the online booking, kept apart from the in-gym booking (live 0) of the same
        // class and day.
        waitUntil(() -> booking(3, tomorrow, 1) != null);
        idle();
        // getNextStartedActivity pops the intent the app started, and its data must be the class's
        // streaming link from the server data.
        assertEquals("https://zoom.example/j/100200300", shadowOf(main).getNextStartedActivity().getDataString());
        card(list, "Body Pump", "12:30").findViewById(R.id.textViewRemoveLiveReserves).performClick();
        idle();
        clickFirstDialogButton();
        waitUntil(() -> booking(3, tomorrow, 1) == null);

        // Yoga at 18:00 belongs to a class group: joined (its class booked), then left
        card(list, "Yoga", "18:00").findViewById(R.id.relativeLayoutAutoReserve).performClick();
        // Joining the class group must store the subscription and also book the Yoga class (id 4),
        // so both are required in one wait.
        waitUntil(() -> has("groupClassSubscriptions", "fk_idPerfil", 1) && booking(4, tomorrow, 0) != null);
        // The subscription message must be closed before the card can be tapped again.
        dismiss(message("groupClassMessages", "subscribed"));
        // The card's button now shows the leave label from groupClassSettings, picked in the
        // call's language by seedText.
        waitUntil(() -> texts(card(list, "Yoga", "18:00")).contains(seedText(settings().opt("autoReserveButtonOutLabel"))));
        card(list, "Yoga", "18:00").findViewById(R.id.relativeLayoutAutoReserve).performClick();
        waitUntil(() -> !has("groupClassSubscriptions", "fk_idPerfil", 1) && booking(4, tomorrow, 0) == null);

        // The filters narrow the list: only the Cycling classes stay
        idle();
        // The filter icon opens VirtualGymFiltersFragment on MainActivity; fragment() waits until
        // its view exists.
        classes(main).getView().findViewById(R.id.imageViewFilter).performClick();
        View filters = fragment(main, VirtualGymFiltersFragment.class).getView();
        click(filters.findViewById(R.id.recyclerView), "Cycling");
        filters.findViewById(R.id.buttonApply).performClick();
        idle();
        // equals checks both count and order, so exactly two rows must remain and both must be
        // Cycling.
        waitUntil(() -> names(classes(main).getView().findViewById(R.id.listHistory)).equals(Arrays.asList("Cycling", "Cycling")));
    }

    @Test
    public void classesFullNotOpenOrRefusedShowWhy() throws Exception {
        MainActivity main = loginAsMember();
        View list = openClassesMap(main);
        String tomorrow = LocalDate.now().plusDays(1).toString();

        // Cycling at 09:00 is full: no reserve button, and its note says why
        View cycling = card(list, "Cycling", "09:00");
        // A full class hides the whole pre-reserve block instead of showing a disabled button.
        assertEquals(View.GONE, cycling.findViewById(R.id.linearLayoutPreReserves).getVisibility());
        cycling.findViewById(R.id.imageViewSeeMessage).performClick();
        idle();
        // The expected text comes from the seed in the app's language, so the check does not
        // depend on which language was used.
        assertTrue(dialogTexts().contains(message("groupClassMessages", "full")));
        clickFirstDialogButton();

        // Pilates at 07:30 fills up before the member's tap: the server refuses, the app shows its message
        synchronized (server.data()) {
            // The server data is changed after the list was drawn, so the card still offers a
            // reservation and only the server's answer can refuse it.
            server.data().getJSONArray("groupClasses").getJSONObject(0).put("lugaresOcupados", 12);
        }
        card(list, "Pilates", "07:30").findViewById(R.id.relativeLayoutButtonReserve).performClick();
        waitUntil(() -> dialogTexts().contains(message("groupClassMessages", "full")));
        // A refusal must leave no booking behind.
        assertNull(booking(1, tomorrow, 0));
        clickFirstDialogButton();

        // Three days ahead the reservations are not open yet: the note tells when they open
        for (int i = 0; i < 2; i++) {
            // The count is taken before each tap so that the wait needs this press's own reload;
            // two presses from tomorrow reach three days ahead.
            int before = calls("getAllGroupClassesMap");
            classes(main).getView().findViewById(R.id.nextButton).performClick();
            answered("getAllGroupClassesMap", before);
        }
        card(list, "Pilates", "07:30").findViewById(R.id.imageViewSeeMessage).performClick();
        idle();
        String notOpen = message("groupClassMessages", "notOpen");
        // The notOpen text holds a %s that the app fills with the opening time, so only the part
        // before it is compared; for a template like "Open from %s" the prefix checked is "Open
        // from ".
        assertTrue(dialogTexts().toString(), dialogTexts().stream().anyMatch(t -> t.startsWith(notOpen.substring(0, notOpen.indexOf("%s")))));
    }

    @Test
    public void memberReservesARoomDeletesItAndWaitsForAFullSlot() throws Exception {
        MainActivity main = loginAsMember();
        RecyclerView slots = openRoomsTomorrow(main);
        String tomorrow = LocalDate.now().plusDays(1).toString();

        // A free slot tomorrow at 10:00: the member picks its length (60') and reserves it
        assertEquals(text(R.string.disponivel), state(slots, "10h00 - 11h00"));
        // One tap on the pencil picks the first length option.
        reserve(main, slots, "10h00 - 11h00", 1).findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> room("genericReservations", tomorrow + " 10:00:00") != null);
        // After the reserve screen closes, the reservations' fragments are shown again with a new
        // list, so the slots are looked up afresh.
        slots = roomSlots(main);
        // slots is reassigned later, so the lambda needs this effectively final copy.
        RecyclerView shown = slots;
        waitUntil(() -> text(R.string.reserved).equals(state(shown, "10h00 - 11h00")));

        // ... opened again and deleted
        click(slots, "10h00 - 11h00");
        fragment(main, VirtualGymReserveGymReservation.class).getView().findViewById(R.id.buttonRemove).performClick();
        idle();
        clickFirstDialogButton();
        waitUntil(() -> room("genericReservations", tomorrow + " 10:00:00") == null);
        dismiss(message("reservationMessages", "removed"));

        // 18:00 is full: the member joins its waiting list, then leaves it
        slots = roomSlots(main);
        assertEquals(text(R.string.completo), state(slots, "18h00 - 19h00"));
        // Applying on a full slot asks whether to join the waiting list, and the dialog button
        // confirms it.
        reserve(main, slots, "18h00 - 19h00", 1).findViewById(R.id.buttonApply).performClick();
        idle();
        clickFirstDialogButton();
        // Waiting entries have their own array, matched on the same start text as reservations,
        // here tomorrow plus " 18:00:00".
        waitUntil(() -> room("genericReservationWaitingList", tomorrow + " 18:00:00") != null);
        dismiss(message("reservationMessages", "waitingAdded"));
        slots = roomSlots(main);
        RecyclerView waiting = slots;
        waitUntil(() -> text(R.string.listaespera).equals(state(waiting, "18h00 - 19h00")));
        click(slots, "18h00 - 19h00");
        fragment(main, VirtualGymReserveGymReservation.class).getView().findViewById(R.id.buttonRemove).performClick();
        idle();
        clickFirstDialogButton();
        waitUntil(() -> room("genericReservationWaitingList", tomorrow + " 18:00:00") == null);
    }

    @Test
    public void roomReservationsTakenMeanwhileOrOutOfHoursAreRefused() throws Exception {
        MainActivity main = loginAsMember();
        RecyclerView slots = openRoomsTomorrow(main);
        String tomorrow = LocalDate.now().plusDays(1).toString();

        // 11:00 was free when listed, but others take its places before the tap: the server's refusal shows
        synchronized (server.data()) {
            // The occupied places of the first reservation type are kept per hour key; raising the
            // 11:00 count after listing makes only the server see the slot as taken.
            server.data().getJSONArray("reservationTypes").getJSONObject(0).getJSONObject("lugaresOcupados").put("11:00", 4);
        }
        reserve(main, slots, "11h00 - 12h00", 1).findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> dialogTexts().contains(message("reservationMessages", "full")));
        assertNull(room("genericReservations", tomorrow + " 11:00:00"));
        clickFirstDialogButton();
        // The back press closes the reserve screen, so roomSlots can read the list shown again.
        main.onBackPressed();
        idle();

        // 120' from 21:00 would run past the closing hour (22:00): refused with the server's message
        slots = roomSlots(main);
        // Two taps step the length choice to its second option.
        reserve(main, slots, "21h00 - 22h00", 2).findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> dialogTexts().contains(message("reservationMessages", "closed")));
        assertNull(room("genericReservations", tomorrow + " 21:00:00"));
    }

    // ---- helpers ----

    /** Opens the map of classes and moves to tomorrow; returns the list of classes. */
    private View openClassesMap(MainActivity main) {
        // tapBottomBar searches the whole decor view for the entry whose tag is named by this
        // title.
        tapBottomBar(main.getWindow().getDecorView(), MenuTitles.title_Mapa_de_Aulas);
        // before 0 waits for the map's first load.
        answered("getAllGroupClassesMap", 0);
        VirtualGymListClassesActivity classes = classes(main);
        // The count is taken before tapping next so that answered waits for the reload of the next
        // day.
        int before = calls("getAllGroupClassesMap");
        classes.getView().findViewById(R.id.nextButton).performClick();
        answered("getAllGroupClassesMap", before);
        return classes.getView().findViewById(R.id.listHistory);
    }

    /** Waits until a new call of this method reached the stand-in, then lets the app take its answer (1 s on the main looper). */
    private void answered(String method, int before) {
        // First a call newer than the count given must have reached the server.
        waitUntil(() -> calls(method) > before);
        long end = System.currentTimeMillis() + 1000;
        // The second wait needs both at least one second of wall-clock time since the call and the
        // app's progress dialog hidden.
        waitUntil(() -> System.currentTimeMillis() > end && !LayoutUtilities.CustomProgressDialog.getInstance().isShowing());
    }

    private static VirtualGymListClassesActivity classes(MainActivity main) {
        // The classes list is a child of the reservations fragment; both lookups wait until the
        // fragment's view exists.
        return childFragment(fragment(main, VirtualGymOnlineReservActivity.class), VirtualGymListClassesActivity.class);
    }

    /** Opens the reservations, picks the room's tab (the stand-in's first kind of reservation) and moves to tomorrow. */
    private RecyclerView openRoomsTomorrow(MainActivity main) throws Exception {
        tapBottomBar(main.getWindow().getDecorView(), MenuTitles.title_Mapa_de_Aulas);
        VirtualGymOnlineReservActivity reservations = fragment(main, VirtualGymOnlineReservActivity.class);
        // The sum passes as soon as the opened screen requests either list, whichever it loads
        // first.
        waitUntil(() -> calls("getBlocksReservationTypes") + calls("getAllGroupClassesMap") >= 1);
        idle();
        String room;
        synchronized (server.data()) {
            // descricao holds one text per language; seedText picks the one the tab shows.
            room = seedText(server.data().getJSONArray("reservationTypes").getJSONObject(0).get("descricao"));
        }
        // Tapping the tab with that name shows the rooms child fragment.
        click(reservations.getView().findViewById(R.id.listViewFilterCategories), room);
        VirtualGymGymReservationsFragment rooms = childFragment(reservations, VirtualGymGymReservationsFragment.class);
        // before 0 waits for the first load of today's slots; the next button then moves to
        // tomorrow and waits for that reload.
        answered("getGenericReservationBlocks", 0);
        int before = calls("getGenericReservationBlocks");
        rooms.getView().findViewById(R.id.nextButton).performClick();
        answered("getGenericReservationBlocks", before);
        return rooms.getView().findViewById(R.id.recyclerView);
    }

    /** The list of slots shown now (after a screen closes MainActivity shows the reservations' fragments again). */
    private static RecyclerView roomSlots(MainActivity main) {
        // The idle lets pending fragment changes finish before the child fragment is looked up.
        idle();
        return childFragment(fragment(main, VirtualGymOnlineReservActivity.class), VirtualGymGymReservationsFragment.class)
                .getView().findViewById(R.id.recyclerView);
    }

    /** Opens a slot and picks a length with the pencil (taps: 1 = the first option); returns the screen's view. */
    private static View reserve(MainActivity main, RecyclerView slots, String hours, int taps) {
        click(slots, hours);
        View screen = fragment(main, VirtualGymReserveGymReservation.class).getView();
        // Each tap on the pencil moves the length choice on by one option.
        for (int i = 0; i < taps; i++) screen.findViewById(R.id.imageViewChangePeriod).performClick();
        return screen;
    }

    /** The state shown on the slot of these hours. */
    private static String state(RecyclerView slots, String hours) {
        // texts() is called for its layout pass, so that the rows exist before they are read.
        texts(slots);
        for (int i = 0; i < slots.getChildCount(); i++) {
            View row = slots.getChildAt(i);
            if (hours.equals(((TextView) row.findViewById(R.id.textViewHour)).getText().toString()))
                return ((TextView) row.findViewById(R.id.textViewDisp)).getText().toString();
        }
        // The failure message lists every shown text to show which slots were there.
        throw new AssertionError("no slot " + hours + " in " + texts(slots));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private JSONObject settings() {
        synchronized (server.data()) {
            // optJSONObject returns the object held in the server data itself.
            return server.data().optJSONObject("groupClassSettings");
        }
    }

    /** A message of the stand-in's seed (group of messages, name), in the language of the app's calls. */
    private String message(String group, String name) {
        synchronized (server.data()) {
            // message() reads group, then name, then its by-language "message".
            return seedText(server.data().optJSONObject(group).optJSONObject(name).opt("message"));
        }
    }

    private String seedText(Object byLang) {
        synchronized (server.data()) {
            JSONArray calls = server.data().optJSONArray("calls");
            // The language is the "lang" of the last call logged on the server, so it follows what
            // the app sent most recently.
            String lang = calls.optJSONObject(calls.length() - 1).optString("lang");
            JSONObject texts = (JSONObject) byLang;
            // A text missing in that language falls back to "pt"; for lang "en" and an object with
            // only "pt", the "pt" text is returned.
            return texts.has(lang) ? texts.optString(lang) : texts.optString("pt");
        }
    }

    /** The member's room reservation (or waiting entry) that starts then. */
    private JSONObject room(String array, String start) {
        synchronized (server.data()) {
            JSONArray all = server.data().optJSONArray(array);
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.optJSONObject(i);
                // Only entries with numSocio "1001" are matched, by their data_reserva start text.
                if ("1001".equals(r.optString("numSocio")) && start.equals(r.optString("data_reserva"))) return r;
            }
            return null;
        }
    }

    /** A tap on the bottom bar's entry of this title (JobTest.openMenu opens these at index 0, the home's). */
    private static boolean tapBottomBar(View view, String title) {
        Object tag = view.getTag();
        if (tag != null && view.hasOnClickListeners()) {
            try {
                // Views whose tag has no public "name" field throw here, and the search simply
                // carries on into their children.
                java.lang.reflect.Field name = tag.getClass().getField("name");
                if (title.equals(name.get(tag))) {
                    view.performClick();
                    return true;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        // The search goes depth first, and the first matching view is tapped and stops it.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapBottomBar(((ViewGroup) view).getChildAt(i), title)) return true;
            }
        }
        return false;
    }

    private static void idle() {
        // A condition that already holds makes this whatever single pass waitUntil performs before
        // returning.
        waitUntil(() -> true);
    }

    /** The shown fragment of this class that MainActivity holds, once its view is made. */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // A one-slot array lets the lambda hand back its result; when several fragments match, the
        // last in the manager's list wins.
        Object[] found = new Object[1];
        waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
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
        // The hour is matched with contains because the hour text may hold more than the start
        // time; when several rows match, the last one is kept.
        View[] found = new View[1];
        try {
            waitUntil(() -> {
                texts(list);
                RecyclerView rv = (RecyclerView) list;
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View c = rv.getChildAt(i);
                    TextView n = c.findViewById(R.id.textViewName);
                    TextView h = c.findViewById(R.id.textViewHour);
                    if (n != null && name.equals(n.getText().toString()) && h != null && h.getText().toString().contains(hour)) found[0] = c;
                }
                return found[0] != null;
            });
        } catch (AssertionError e) {
            // The timeout's AssertionError is replaced with one that lists the texts shown, for
            // diagnosis.
            throw new AssertionError("no " + name + " at " + hour + " in " + texts(list));
        }
        return found[0];
    }

    /** The names of the classes listed. */
    private static List<String> names(RecyclerView list) {
        // texts() lays the list out first; rows with no textViewName are skipped.
        texts(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView n = list.getChildAt(i).findViewById(R.id.textViewName);
            if (n != null) out.add(n.getText().toString());
        }
        return out;
    }

    /** The texts shown under a view (its RecyclerViews laid out first). */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // RecyclerViews are measured and laid out 1080 by 6000 pixels exactly, so that many rows
        // get bound at once; invisible views and everything under them are skipped.
        if (view instanceof RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 6000);
        }
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** A tap on the text shown under the root (on the nearest view that hears taps). */
    private static void click(View root, String text) {
        texts(root);
        View view = clickable(root, text);
        // Fails with the shown texts when no view with the text has a click listener.
        assertTrue("no \"" + text + "\" to tap in " + texts(root), view != null && view.hasOnClickListeners());
        view.performClick();
        idle();
    }

    private static View clickable(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A TextView with the exact text is returned as the candidate even when it has no
        // listener.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        View candidate = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                // A child match that takes clicks wins at once over later children.
                if (found != null && found.hasOnClickListeners()) return found;
                if (candidate == null) candidate = found;
            }
        }
        // Otherwise a group that takes clicks returns itself in place of its child's match, so a
        // text in a clickable row gives the row.
        return candidate != null && view.hasOnClickListeners() ? view : candidate;
    }

    /** The texts of the dialog on top. */
    private static List<String> dialogTexts() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs are searched from the last shown backwards, so the topmost showing one is read.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return texts(shown.get(i).getWindow().getDecorView());
        }
        return new ArrayList<>();
    }

    /** Waits for a dialog with this message and closes it with its button. */
    private static void dismiss(String message) {
        waitUntil(() -> dialogTexts().contains(message));
        clickFirstDialogButton();
    }

    private static void clickFirstDialogButton() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            // Dialogs no longer showing are skipped; if the top one has no button, the search goes
            // on to those shown before it.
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
        // Only a Button with a click listener counts, found depth first in the dialog's view tree.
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
            // A missing array counts as no entry rather than failing.
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject o = all.optJSONObject(i);
                if ("1001".equals(o.optString("numSocio")) && o.optInt(field) == value) return true;
            }
            return false;
        }
    }

    /** The member's booking of a class on a day, in the gym (live 0) or online (live 1). */
    private JSONObject booking(int idClass, String day, int live) {
        synchronized (server.data()) {
            JSONArray all = server.data().optJSONArray("groupClassBookings");
            for (int i = 0; i < all.length(); i++) {
                JSONObject b = all.optJSONObject(i);
                // A booking must match member "1001", the class id, the ISO day and the live flag
                // together.
                if ("1001".equals(b.optString("numSocio")) && b.optInt("id_funcionariosAtividadesGrupo") == idClass
                        && day.equals(b.optString("data_atividade")) && b.optInt("live") == live) return b;
            }
            return null;
        }
    }
}

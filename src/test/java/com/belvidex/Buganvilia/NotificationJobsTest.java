/*
 * Robolectric tests that log in as a member in MainActivity and drive the notifications list and
 * the conversation screen by clicks, long presses and a swipe. Each check is made on the views and
 * on server.data(), whose arrays hold the records and whose "calls" log the counts read by
 * calls(name). Each step opens a screen with shown, then polls with waitUntil. The helpers it
 * polls with idle the main looper, so the app's asynchronous answers can arrive between checks.
 * The first test's steps share one data set in sequence, so the read, the send and the deletes
 * have all changed server.data() before the filter step runs.
 */
package com.belvidex.Buganvilia;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.notifications.VirtualGymListNotificationsFragment;
import com.belvidex.Buganvilia.notifications.VirtualGymSendNewNotificationFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications and conversations. */
public class NotificationJobsTest extends JobTest {

    @Test
    public void memberReadsAnswersArchivesFiltersAndDeletesConversations() throws Exception {
        MainActivity main = loginAsMember();
        // The member starts with two unread notifications, and opening the first conversation must
        // bring this down to one.
        assertEquals(2, (int) MainActivity.numNotificacoes);
        openMenu(main, MenuTitles.title_Notifications);
        VirtualGymListNotificationsFragment list = shown(main, VirtualGymListNotificationsFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.listNotifications);
        // count and row both idle the looper on each poll, so this waits for the adapter to fill
        // and for the first row's holder to be laid out.
        waitUntil(() -> count(rows) == 3 && row(rows, 0) != null);
        assertEquals("Plano de treino novo", text(row(rows, 0), R.id.textViewSub));
        assertEquals("Rui Mendes", text(row(rows, 0), R.id.textViewProf));

        // Opening the conversation reads it and shows its messages
        row(rows, 0).performClick();
        VirtualGymSendNewNotificationFragment conversation = shown(main, VirtualGymSendNewNotificationFragment.class);
        View screen = conversation.getView();
        waitUntil(() -> calls("setNotificationAsReaded") == 1 && MainActivity.numNotificacoes == 1
                && find(screen, "Ótimo, diga-me como correu o primeiro treino.") != null);
        // The read state is checked on the server's data as well as the badge: entry 2 of its
        // notifications array must now hold lido 1.
        assertEquals(1, server.data().getJSONArray("notifications").getJSONObject(2).getInt("lido"));

        // A message typed is sent and shows in the conversation
        ((EditText) screen.findViewById(R.id.editTextMensagem)).setText("Correu muito bem, дякую");
        screen.findViewById(R.id.imageViewSend).performClick();
        waitUntil(() -> calls("sendNotificationToClientOrEmployee") == 1 && find(screen, "Correu muito bem, дякую") != null);
        // The message just sent is read back from index 6 of the server's notifications array.
        JSONObject sent = server.data().getJSONArray("notifications").getJSONObject(6);
        // sent as the app's non-lossy ASCII: four hex digits a letter beyond Latin-1
        assertEquals("Correu muito bem, \\u0434\\u044f\\u043a\\u0443\\u044e", sent.getString("mensagem"));
        assertEquals(1, sent.getInt("fk_idFuncionarioMensagensAssunto"));

        // A message of the member is deleted (long press, delete, confirm)
        ((RecyclerView) screen.findViewById(R.id.listNotifications)).scrollToPosition(1);
        waitUntil(() -> find(screen, "Obrigada! Começo amanhã.") != null);
        find(screen, "Obrigada! Começo amanhã.").performLongClick();
        // Lets the long-press menu show before its delete option is looked up on the activity.
        idle();
        main.findViewById(R.id.textViewDeleteMessage).performClick();
        // The confirm dialog's button carries the delete_plan_label text.
        clickDialogButton(main.getString(R.string.delete_plan_label));
        waitUntil(() -> calls("deleteNotificationOfClientOrEmployee") == 1);
        ((RecyclerView) screen.findViewById(R.id.listNotifications)).scrollToPosition(1);
        // Scrolled again so the row can be laid out before its replacement text is searched for.
        waitUntil(() -> find(screen, main.getString(R.string.eliminou_mensagem_enviada)) != null);
        // Entry 1 gets its deleted flag set to 1, and its text is gone from the screen.
        assertEquals(1, server.data().getJSONArray("notifications").getJSONObject(1).getInt("deleted"));
        assertTrue(find(screen, "Obrigada! Começo amanhã.") == null);

        // The whole conversation is deleted; the list follows
        screen.findViewById(R.id.imageViewDelete).performClick();
        clickDialogButton(main.getString(R.string.delete_plan_label));
        // The deleted subject leaves the list, so three rows become two and the next subject moves
        // to the top.
        waitUntil(() -> calls("deleteAllNotificationOfClientOrEmployeeBySubject") == 1 && count(rows) == 2 && row(rows, 0) != null);
        assertEquals(1, server.data().getJSONArray("notificationSubjects").getJSONObject(0).getInt("deletedByClient"));
        assertEquals("Aulas de Natal", text(row(rows, 0), R.id.textViewSub));

        // The filters narrow the list: the unread ones only
        list.getView().findViewById(R.id.imageViewFilter).performClick();
        View filters = shown(main, VirtualGymFiltersFragment.class).getView();
        // The label is read from server data so it matches the language the app asked in.
        String unread = unreadLabel();
        ((RecyclerView) filters.findViewById(R.id.recyclerView)).scrollToPosition(3);
        waitUntil(() -> find(filters, unread) != null);
        find(filters, unread).performClick();
        filters.findViewById(R.id.buttonApply).performClick();
        // The call count is compared with >= so the check does not rest on how many loads came
        // before Apply. One row whose title is the remaining unread subject shows that the filter
        // was applied.
        waitUntil(() -> calls("getAllClientNotificationsWithFilters") >= 3 && count(rows) == 1
                && row(rows, 0) != null && "Aulas de Natal".equals(text(row(rows, 0), R.id.textViewSub)));
    }

    /*
     * ItemTouchHelper reads androidx.recyclerview.R's committed ids: res/values/public.xml keeps them in the
     * build's resource table.
     */
    @Test
    public void swipingARowArchivesIt() throws Exception {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Notifications);
        RecyclerView rows = shown(main, VirtualGymListNotificationsFragment.class).getView().findViewById(R.id.listNotifications);
        waitUntil(() -> count(rows) == 3 && row(rows, 1) != null);
        // Swipes the row at position 1 and taps underlay button 1, the second of the two.
        swipeAndTap(rows, 1, 1);
        waitUntil(() -> calls("updateArchiveStatus") == 1 && count(rows) == 2);
        // The swiped row matches subject index 2, which must now be archived by the client.
        assertEquals(1, server.data().getJSONArray("notificationSubjects").getJSONObject(2).getInt("archivedByClient"));
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Notifications);
        RecyclerView rows = shown(main, VirtualGymListNotificationsFragment.class).getView().findViewById(R.id.listNotifications);
        waitUntil(() -> count(rows) == 3 && row(rows, 0) != null);
        row(rows, 0).performClick();
        View screen = shown(main, VirtualGymSendNewNotificationFragment.class).getView();
        waitUntil(() -> find(screen, "Ótimo, diga-me como correu o primeiro treino.") != null);
        // The message field is left empty before the send button is tapped.
        screen.findViewById(R.id.imageViewSend).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The refusal shows as a dialog carrying the notification_7 text, and no send call reaches
        // the server.
        assertNotNull(find(dialog.getWindow().getDecorView(), main.getString(R.string.notification_7)));
        assertEquals(0, calls("sendNotificationToClientOrEmployee"));
    }

    // ---- helpers ----

    /** The stand-in's label of the "unread" option of the state filter, in the language of the app's calls. */
    private String unreadLabel() throws Exception {
        // The fourth filter's (index 3) second option has a desc object that maps language codes
        // to labels.
        JSONObject desc = server.data().getJSONArray("notificationFilters").getJSONObject(3)
                .getJSONArray("listOptions").getJSONObject(1).getJSONObject("desc");
        org.json.JSONArray calls = server.data().getJSONArray("calls");
        // The last entry of the calls log gives the language of the app's latest request; if desc
        // has no label for it, optString falls back to the "pt" label.
        String lang = calls.getJSONObject(calls.length() - 1).getString("lang");
        return desc.optString(lang, desc.getString("pt"));
    }

    private static void idle() {
        // Advances the main looper's clock by 50 ms, running the tasks posted for that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The fragment of this class that MainActivity shows now. */
    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        // A one-slot array lets the lambda hand its result out, since captured locals must be
        // effectively final.
        Object[] found = new Object[1];
        waitUntil(() -> {
            idle();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // If several visible fragments match, the last one in the manager's list wins.
                if (type.isInstance(f) && f.isVisible() && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static int count(RecyclerView rv) {
        idle();
        // Gives -1 before an adapter is set, so a wait on a count fails quietly instead of
        // throwing.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    private static View row(RecyclerView rv, int position) {
        idle();
        // The holder is null for positions that are not laid out, such as rows scrolled off
        // screen.
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
        return vh == null ? null : vh.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown view whose text is this one, under root. */
    private static View find(View root, String text) {
        idle();
        // A view that is not visible is skipped together with its whole subtree.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first: the first match in child order is returned.
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void clickDialogButton(String label) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        View button = find(dialog.getWindow().getDecorView(), label);
        // The missing label is used as the failure message.
        assertNotNull(label, button);
        button.performClick();
        idle();
    }

    /** Swipes a row to the left as ItemTouchHelper does and taps the underlay button of this index. */
    private static void swipeAndTap(RecyclerView rv, int position, int button) throws Exception {
        ItemTouchHelper.Callback callback = null;
        // The ItemTouchHelper is reached through the list's item decorations, and its private
        // mCallback field is read by reflection.
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                callback = (ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(i));
            }
        }
        assertNotNull("no swipe on the list", callback);
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
        View item = vh.itemView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888));
        // Draws the row as if swiped by its full width to the left, then reports the swipe. The
        // tap position below is worked out from the item's translationX after these two calls.
        callback.onChildDraw(canvas, rv, vh, -item.getWidth(), 0, ItemTouchHelper.ACTION_STATE_SWIPE, false);
        callback.onSwiped(vh, ItemTouchHelper.LEFT);
        // The revealed underlay is taken to hold two buttons of equal width.
        int buttons = 2;
        float width = -item.getTranslationX() / buttons;
        // Centre of the chosen slot, counted from the left edge of the revealed area. For example,
        // right 1080 and translationX -400 give a width of 200. Button 1 then gives x = 1080 - 400
        // + 200 + 100 = 980.
        float x = item.getRight() + item.getTranslationX() + width * button + width / 2;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 10 ms apart make a tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}

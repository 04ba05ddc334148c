/*
 * Drives the member's settings, profile, share, QR code and extra-link screens through Robolectric
 * after a member login, checking both what each screen shows and what is then stored for member
 * 1001. Each test logs in with loginAsMember, reaches a screen through openMenu or a click, and
 * then finds it with shown. Rows are found with row, which forces a layout so the ListView has
 * child views. Background work is awaited with waitUntil, and the main looper is drained with idle
 * before views are read. A @Before step registers a WebView package so WebView screens load; one
 * test clears it to reach the fallback message.
 */
package com.belvidex.Buganvilia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.navigationdrawer.CustomizedMessageFragment;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.settings.NotificationMenuSettingsActivity;
import com.belvidex.Buganvilia.settings.NotificationSettingsActivity;
import com.belvidex.Buganvilia.settings.SettingsFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the member's data, sharing the app, the QR code and the extra menu links. */
public class SettingsJobsTest extends JobTest {

    /**
     * Runs before every test, so WebView.getCurrentWebViewPackage reports an installed package;
     * withoutAWebViewTheLinkAndTheQrCodeTellSo sets it back to null after this has run.
     */
    @Before
    public void deviceHasAWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    // ---- settings ----

    @Test
    public void settingsListsItsEntriesAndTheSocialLinksOpenTheirAddress() {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Definições);
        ListView list = shown(main, SettingsFragment.class).getView().findViewById(R.id.listViewSettings);

        // The first three entries are checked only for presence; the Instagram row is also checked
        // for its description and its click.
        assertNotNull(row(list, main.getString(R.string.title_activity_virtual_gym_edit)));
        assertNotNull(row(list, main.getString(R.string.settings_fragment_notifications)));
        assertNotNull(row(list, main.getString(R.string.settings_fragment_menu)));
        View instagram = row(list, main.getString(R.string.settings_fragment_instagram));
        assertEquals("@buganvilia.gym", ((TextView) instagram.findViewById(R.id.textViewSettingsDescription)).getText().toString());
        instagram.performClick();
        // getNextStartedActivity returns null when nothing was started, so a click that opens
        // nothing fails on the next line.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.instagram.com/buganvilia.gym", view.getData().toString());
    }

    @Test
    public void notificationTypeChangedIsSavedAndShownOnReopening() throws Exception {
        MainActivity main = loginAsMember();
        ListView list = openNotificationSettings(main);
        CheckBox messages = row(list, "Mensagens").findViewById(R.id.checkBoxSettings);
        assertFalse(messages.isChecked());
        assertTrue(((CheckBox) row(list, "Planos de treino").findViewById(R.id.checkBoxSettings)).isChecked());

        messages.performClick();
        // The update runs off the main thread, so both the call and its stored effect are awaited
        // rather than asserted at once.
        waitUntil(() -> calls("updateNotificationTypesOfClient") == 1);
        waitUntil(() -> memberTakes(3));

        main.onBackPressed();
        // Lets the back navigation's fragment transaction run before the settings are opened
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        list = openNotificationSettings(main);
        assertTrue(((CheckBox) row(list, "Mensagens").findViewById(R.id.checkBoxSettings)).isChecked());
        // The second fetch shows that each opening loads the types anew, so the ticked box comes
        // from the stored value.
        assertEquals(2, calls("getNotificationTypesWithClient"));
    }

    @Test
    public void menuFavouritesAreSavedAndTheHomeMenuFollows() throws Exception {
        MainActivity main = loginAsMember();
        NotificationMenuSettingsActivity menu = openMenuSettings(main);
        ListView list = menu.getView().findViewById(R.id.listViewNotificatioSettings);
        View apply = menu.getView().findViewById(R.id.buttonApply);
        assertFalse(apply.isEnabled());

        row(list, MenuTitles.title_Avaliacao_Fisica).performClick();   // out of the bottom bar
        row(list, MenuTitles.title_Metas).performClick();              // into it
        assertTrue(apply.isEnabled());
        apply.performClick();
        // Apply is disabled again once the save finishes, which is awaited together with the call.
        waitUntil(() -> calls("updateClientMenuFavs") == 1 && !apply.isEnabled());

        JSONArray favs = member("1001").getJSONArray("menuFavs");
        assertEquals(3, favs.length());
        // Entries are ordered with a 1-based order field, so the newly added Metas (id 3) is third
        // with order 3.
        assertEquals(3, favs.getJSONObject(2).getInt("idTituloOpcoesMenuMobile"));   // Metas, third
        assertEquals(3, favs.getJSONObject(2).getInt("order"));

        main.onBackPressed();   // to the settings
        main.onBackPressed();   // to the home grid
        shadowOf(Looper.getMainLooper()).idle();
        List<String> bar = new ArrayList<>();
        // The bottom bar is read through the static mainBottomMenuFragment instance, and each
        // tab's label through textViewTabName.
        ViewGroup tabs = MainBottomMenuFragment.mainBottomMenuFragment.getView().findViewById(R.id.linearLayoutMain);
        for (int i = 0; i < tabs.getChildCount(); i++) bar.add(((TextView) tabs.getChildAt(i).findViewById(R.id.textViewTabName)).getText().toString());   // each tab shows its name
        assertEquals(Arrays.asList(main.getString(R.string.title_Home), MenuTitles.title_Plano_Treino, MenuTitles.title_Mapa_de_Aulas, MenuTitles.title_Metas), bar);
        // Collects grid titles from the whole window; Avaliacao Fisica must be back in the grid,
        // and Metas must be absent because it moved to the bar.
        List<String> grid = gridTitles(main.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(grid.toString(), grid.contains(MenuTitles.title_Avaliacao_Fisica));
        assertFalse(grid.toString(), grid.contains(MenuTitles.title_Metas));
    }

    @Test
    public void menuFavouritesKeepBetweenTwoAndThree() {
        MainActivity main = loginAsMember();
        NotificationMenuSettingsActivity menu = openMenuSettings(main);
        ListView list = menu.getView().findViewById(R.id.listViewNotificatioSettings);
        View apply = menu.getView().findViewById(R.id.buttonApply);

        row(list, MenuTitles.title_Metas).performClick();   // a fourth one
        assertEquals("Já escolheu o número máximo de favoritos.", lastDialogMessage());
        assertFalse(((CheckBox) row(list, MenuTitles.title_Metas).findViewById(R.id.checkBoxSettings)).isChecked());

        row(list, MenuTitles.title_Avaliacao_Fisica).performClick();
        row(list, MenuTitles.title_Mapa_de_Aulas).performClick();   // one left
        assertFalse(apply.isEnabled());
        assertEquals(0, calls("updateClientMenuFavs"));
    }

    @Test
    public void menuFavouritesAreSentWithTheIdsOfTheLatestLoginsMenu() throws Exception {
        MainActivity first = loginAsMember();
        while (shadowOf(first).getNextStartedActivity() != null) ;   // what the first session started
        // The data object is locked while it is edited, so no other thread reads it halfway
        // through the change.
        synchronized (server.data()) {
            server.data().getJSONArray("menuTitles").getJSONObject(1).put("active", 0);   // Agenda leaves the menu
        }
        MainActivity main = loginAsMember();
        NotificationMenuSettingsActivity menu = openMenuSettings(main);
        ListView list = menu.getView().findViewById(R.id.listViewNotificatioSettings);
        row(list, MenuTitles.title_Avaliacao_Fisica).performClick();
        row(list, MenuTitles.title_Metas).performClick();
        menu.getView().findViewById(R.id.buttonApply).performClick();
        waitUntil(() -> calls("updateClientMenuFavs") == 1);

        JSONArray favs = member("1001").getJSONArray("menuFavs");
        // Compares the whole JSON string, so key order, the ids 1, 7 and 3 and the order values 1
        // to 3 must all match exactly.
        assertEquals("[{\"idTituloOpcoesMenuMobile\":1,\"order\":1},{\"idTituloOpcoesMenuMobile\":7,\"order\":2},"
                + "{\"idTituloOpcoesMenuMobile\":3,\"order\":3}]", favs.toString());
    }

    // ---- the member's data ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void memberDataIsShownAndANewPhotoFromTheGalleryIsTakenIn() throws Exception {
        MainActivity main = loginAsMember();
        // Tapping the member's name opens the edit screen, which is filled from the member's
        // record.
        main.findViewById(R.id.textViewName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = shown(main, VirtualGymEditClientData.class).getView();
        assertEquals("1001", text(screen, R.id.textViewNumSocio));
        assertEquals("Ana Silva", text(screen, R.id.editTextName));
        assertEquals("ana.silva@example.com", text(screen, R.id.editTextEmail));
        assertEquals("912345678", text(screen, R.id.editTextPhone));
        assertEquals("1990-05-12", text(screen, R.id.textViewBirthDate));

        screen.findViewById(R.id.textViewChangePhoto).performClick();
        // The photo link starts a pick for a result; that pending request is what receiveResult
        // answers below.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A 40 by 40 solid red PNG is registered as the content behind the picked URI, and the
        // read permission is granted so the app can open it.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        // Waits both for the upload call and for the saved-photo dialog, so the stored date below
        // is final.
        waitUntil(() -> calls("updateClientPhoto") == 1 && main.getString(R.string.edit_client_data_photo_saved).equals(lastDialogMessage()));
        String date = member("1001").getString("dataUltimaAlteracaoFoto");
        // The photo date kept in the "com.virtualgym" preferences must equal the server's
        // dataUltimaAlteracaoFoto.
        assertEquals(date, main.getSharedPreferences("com.virtualgym", 0).getString("userFotoDateSignature", ""));
        // the stand-in serves it where the app loads it from
        assertArrayEquals(Base64.getDecoder().decode(member("1001").getString("foto")), fetch(Constants.AMAZON_USER_IMAGES_URL + "1001.jpg"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void memberDataRefusedIsToldAndAPickThatIsNoImageIsNotSent() throws Exception {
        MainActivity main = loginAsMember();
        main.findViewById(R.id.textViewName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = shown(main, VirtualGymEditClientData.class).getView();
        EditText email = screen.findViewById(R.id.editTextEmail);

        email.setText("ana.silva");
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals(main.getString(R.string.invalida_email_dialog_message), lastDialogMessage());
        email.setText("carla.reis@example.com");   // another member's
        screen.findViewById(R.id.buttonSave).performClick();
        waitUntil(() -> "Este email já pertence a outro sócio.".equals(lastDialogMessage()));
        assertEquals(1, calls("updateClientData"));
        assertEquals("ana.silva@example.com", member("1001").getString("email"));

        screen.findViewById(R.id.textViewChangePhoto).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri notAnImage = Uri.parse("content://media/external/file/8");
        // The picked content is the plain bytes of "text", which cannot be decoded as an image, so
        // no upload is made and the failure message is shown.
        shadowOf(main.getContentResolver()).registerInputStream(notAnImage, new ByteArrayInputStream("text".getBytes()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(notAnImage));
        // Drains the looper so the result handling and its dialog have run before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.operation_not_performed_toast), lastDialogMessage());
        assertEquals(0, calls("updateClientPhoto"));
    }

    // ---- share the app ----

    @Test
    public void shareOffersTheAppToTheSystemShareSheet() {
        MainActivity main = loginAsMember();
        // The share screen shows a message and a link, and Share wraps an ACTION_SEND in a system
        // chooser.
        openMenu(main, MenuTitles.title_ShareApp);
        View screen = shown(main, VirtualGymShareApp.class).getView();
        assertEquals("Treina comigo no Buganvilia! Instala a app:", text(screen, R.id.textViewShareMessage));
        assertEquals("https://buganvilia.example/app", text(screen, R.id.textViewShareLink));

        screen.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped ACTION_SEND sits in EXTRA_INTENT, and its text is the message, a newline and
        // then the link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Treina comigo no Buganvilia! Instala a app:\nhttps://buganvilia.example/app",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- the QR code ----

    @Test
    public void qrCodeDialogLoadsTheMembersCode() throws Exception {
        MainActivity main = loginAsMember();
        // Tapping the QR icon opens a dialog holding a WebView that loads qrcode.php for the
        // member's number.
        main.findViewById(R.id.imageViewQrCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = null;
        // Keeps the last dialog that is still showing and contains R.id.webView, so earlier closed
        // dialogs are ignored.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.webView) != null) webView = d.findViewById(R.id.webView);
        }
        assertNotNull("no QR code dialog", webView);
        assertEquals(Constants.BASE_URL + "qrcode.php?numSocio=1001", shadowOf(webView).getLastLoadedUrl());
        // the page: the member's name beside a QR code (a PNG) of the member's number
        String page = get(shadowOf(webView).getLastLoadedUrl());
        assertTrue(page, page.contains("<h2>Ana Silva</h2>"));
        // The (?s) flag lets . cross newlines, and the group captures the base64 text up to the
        // closing quote; with no match the whole page is returned and the decode fails.
        String png = page.replaceFirst("(?s).*src=\"data:image/png;base64,([^\"]+)\".*", "$1");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png)));
        int w = image.getWidth(), h = image.getHeight();
        // getRGB with scan width w gives ARGB pixels row by row, which is the layout
        // RGBLuminanceSource expects; the decoded QR text must be the member number.
        RGBLuminanceSource qr = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        assertEquals("1001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(qr))).getText());
    }

    // ---- an extra menu link ----

    @Test
    public void extraMenuLinkOpensItsAddressInTheWebView() {
        MainActivity main = loginAsMember();
        // Horários do ginásio is an extra menu entry that opens the generic WebView fragment at
        // BASE_URL plus pages/horarios.html.
        openMenu(main, "Horários do ginásio");
        WebView webView = shown(main, VirtualGymGenericWebViewFragment.class).getView().findViewById(R.id.webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(Constants.BASE_URL + "pages/horarios.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withoutAWebViewTheLinkAndTheQrCodeTellSo() {
        // Overrides the package set in @Before, so no WebView is reported installed.
        ShadowWebView.setCurrentWebViewPackage(null);
        MainActivity main = loginAsMember();
        String noWebView = main.getString(R.string.no_webview_message_aux);
        openMenu(main, "Horários do ginásio");
        // Both the extra link and the QR icon then show CustomizedMessageFragment with the
        // no-WebView text instead of a WebView.
        assertEquals(noWebView, text(shown(main, CustomizedMessageFragment.class).getView(), R.id.textviewMoreText));

        // Goes back to the home screen, where the QR icon is tapped.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.imageViewQrCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(noWebView, text(shown(main, CustomizedMessageFragment.class).getView(), R.id.textviewMoreText));
        // The title bar names the screen QrCode even though only the message is shown.
        assertEquals("QrCode", ((TextView) main.findViewById(R.id.textViewTitle)).getText().toString());
    }

    // ---- helpers ----

    private boolean memberTakes(int type) {
        // Reports whether member 1001's stored notificationTypes holds the given type; checked
        // JSON exceptions are rethrown unchecked so it can be called inside a waitUntil lambda.
        try {
            JSONArray taken = member("1001").getJSONArray("notificationTypes");
            for (int i = 0; i < taken.length(); i++) if (taken.getInt(i) == type) return true;
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens Definições and then its notifications row. It returns only once the adapter holds
     * exactly three rows, meaning the notification types have loaded.
     */
    private ListView openNotificationSettings(MainActivity main) {
        openMenu(main, MenuTitles.title_Definições);
        ListView settings = shown(main, SettingsFragment.class).getView().findViewById(R.id.listViewSettings);
        row(settings, main.getString(R.string.settings_fragment_notifications)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shown(main, NotificationSettingsActivity.class).getView().findViewById(R.id.listViewNotificatioSettings);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    /**
     * Opens Definições and then its menu row, and returns the favourites fragment once it is
     * current and has a view.
     */
    private NotificationMenuSettingsActivity openMenuSettings(MainActivity main) {
        openMenu(main, MenuTitles.title_Definições);
        ListView settings = shown(main, SettingsFragment.class).getView().findViewById(R.id.listViewSettings);
        row(settings, main.getString(R.string.settings_fragment_menu)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown(main, NotificationMenuSettingsActivity.class);
    }

    /**
     * Waits until main.currentFragment is of the requested type and has been given a view, then
     * returns it cast to that type.
     */
    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        waitUntil(() -> type.isInstance(main.currentFragment) && main.currentFragment.getView() != null);
        return type.cast(main.currentFragment);
    }

    /** The row of the list whose name is this, as laid out on screen. */
    private static View row(ListView list, String name) {
        // Drains pending adapter updates first. The list is then measured and laid out at 1080 by
        // 20000 pixels, so it builds child views for every row that fits in that height; without a
        // layout it has no children to search.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textViewSettingsName);
            if (t != null && name.equals(t.getText().toString())) return list.getChildAt(i);
        }
        // Fails the test when no laid-out row carries that name in textViewSettingsName.
        throw new AssertionError("no row " + name);
    }

    /**
     * Walks the view tree depth first and adds the text of each shown view whose id is
     * textViewOfType; isShown drops views that are hidden or have a hidden parent.
     */
    private static List<String> gridTitles(View view, List<String> into) {
        if (view.getId() == R.id.textViewOfType && view.isShown()) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) gridTitles(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog of the app (LayoutUtilities.CustomDialog) still showing. */
    private static String lastDialogMessage() {
        String message = null;
        // Dialogs are walked in the order they were shown, and each showing one with a
        // textViewMessage replaces the earlier match; the result is null when none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.textViewMessage);
            if (d.isShowing() && t != null) message = t.getText().toString();
        }
        return message;
    }
}

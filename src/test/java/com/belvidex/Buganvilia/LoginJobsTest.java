/*
 * Runs the entry flows of the app under Robolectric: the first-run language popup, login, logout
 * with and without kept credentials, client and lead registration, password recovery, renewal of
 * an expired token, and the home menu. Activities are either built directly or followed from the
 * intents a screen starts, text is set straight into fields, and the main looper is run or polled
 * until the awaited effect appears. Server behaviour is checked through the inherited server's
 * data: its log of calls with method, status and language, and the arrays it fills, such as sent
 * e-mails, leads, password recoveries and user operations. Expected server messages are read from
 * that same data by language, falling back to Portuguese when the language has no entry.
 */
package com.belvidex.Buganvilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidex.Buganvilia.goals.VirtualGymGoalsActivity;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.login.VirtualGymForgotPasswordActivity;
import com.belvidex.Buganvilia.login.VirtualGymInsertEmail;
import com.belvidex.Buganvilia.login.VirtualGymLoginActivity;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.login.VirtualGymRegistActivity;
import com.belvidex.Buganvilia.login.VirtualGymRegistCodeConfirmEmailActivity;
import com.belvidex.Buganvilia.login.VirtualGymRegistLeadStep;
import com.belvidex.Buganvilia.login.VirtualGymRequestRegistCodeActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainMenuFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Open the app, log in, register, recover the password, keep the session, home and menu. */
public class LoginJobsTest extends JobTest {

    // ---- open the app, language popup ----

    @Test
    @Config(qualifiers = "fr")
    public void languagePopupChangesTextsAndServerLanguage() throws Exception {
        // English, then Spanish, each chosen on a French device with no language saved
        String[][] choices = {{"en", "Log in", "Hello, welcome!", "Goals", "Member no.: 1001"},
                {"es", "Entrar", "¡Hola, bienvenido!", "Metas", "N.º de socio: 1001"}};
        // The loop index serves three purposes: it picks the row in the popup list (index plus one
        // skips the first row), selects the expected texts, and gives the login count, since each
        // round logs in once more.
        for (int i = 0; i < choices.length; i++) {
            String[] expected = choices[i];
            int logins = i + 1;
            // Resetting the locale and the saved preferences each round makes the popup appear as
            // on a first start on a French device.
            Locale.setDefault(Locale.FRENCH);
            // Clearing the preferences file removes the language and session saved in the previous
            // round; commit writes it synchronously before the launcher is built.
            RuntimeEnvironment.getApplication().getSharedPreferences("com.virtualgym", 0).edit().clear().commit();
            VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
            // The dark overlay is visible while the language popup is up, and the popup is taken
            // as the latest alert dialog.
            assertEquals(View.VISIBLE, launcher.findViewById(R.id.darkOverlay).getVisibility());
            AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
            ListView languages = popup.findViewById(R.id.language_list);
            shadowOf(languages).performItemClick(i + 1); // English, Español
            assertFalse(popup.isShowing());
            // The launcher's texts change in place, without the activity being rebuilt.
            assertEquals(expected[1], text(launcher, R.id.buttonLogin));
            assertEquals(expected[2], text(launcher, R.id.textViewOla));

            launcher.findViewById(R.id.buttonLogin).performClick();
            VirtualGymLoginActivity login = started(launcher, VirtualGymLoginActivity.class);
            type(login, R.id.editTextUsername, "ana");
            type(login, R.id.editTextPassword, "ana123");
            login.findViewById(R.id.bt_connect).performClick();
            // Waiting on both the call count and a started activity ensures that the login answer
            // has been handled, not merely sent.
            waitUntil(() -> calls("loginUserClient") == logins && shadowOf(login).peekNextStartedActivity() != null);
            // The language sent with the login is the one chosen, not the device's French.
            assertEquals(expected[0], lastCall("loginUserClient").getString("lang"));
            // started, an inherited helper, yields the activity the login screen launched.
            MainActivity main = started(login, MainActivity.class);
            assertNotNull(find(main.getWindow().getDecorView(), expected[3])); // the server's menu in the chosen language
            assertEquals(expected[4], text(main, R.id.textViewNumSocioLabel)); // the app's own text in the chosen language
        }
    }

    // ---- logout keeps the password, the launcher logs in by itself; logout forgetting it ----

    @Test
    public void logoutKeepsCredentialsAndTheLauncherLogsInByItself() {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Sair);
        // The exit confirmation is the latest alert dialog; its positive button logs out but keeps
        // the stored username and password.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the finish and the start of the launcher.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        VirtualGymMainLoginActivity launcher = started(main, VirtualGymMainLoginActivity.class);
        // The launcher logs in by itself with the kept credentials, and starts the next screen
        // only after the answer, hence the wait for its intent.
        waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        // Two logins: the one made by loginAsMember and the launcher's own.
        assertEquals(2, calls("loginUserClient"));
        started(launcher, MainActivity.class);
    }

    @Test
    public void logoutForgettingThePasswordAsksForItAgain() {
        MainActivity main = loginAsMember();
        openMenu(main, MenuTitles.title_Sair);
        // The neutral button is the logout that forgets the password.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymMainLoginActivity launcher = started(main, VirtualGymMainLoginActivity.class);
        // Two seconds of looper time would give an automatic login room to start; none may, so the
        // count stays at the first login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, calls("loginUserClient"));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonLogin).getVisibility());
        launcher.findViewById(R.id.buttonLogin).performClick();
        VirtualGymLoginActivity login = started(launcher, VirtualGymLoginActivity.class);
        // The username stays filled, while the password field is left empty.
        assertEquals("ana", text(login, R.id.editTextUsername));
        assertEquals("", text(login, R.id.editTextPassword));
    }

    // ---- log in ----

    @Test
    public void memberLogsInAndReachesHome() {
        MainActivity main = loginAsMember();
        assertEquals("Ana Silva", ((TextView) main.findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        // Built directly, so the screen starts with both fields empty.
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        type(login, R.id.editTextUsername, "ana");
        Button connect = login.findViewById(R.id.bt_connect);
        // The connect button's text colour marks it as off while the password is empty.
        assertEquals(Color.parseColor("#D2D2D2"), connect.getCurrentTextColor());
        connect.performClick();
        // A second of looper time lets any request the tap started reach the server; none may.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, calls("loginUserClient"));

        type(login, R.id.editTextPassword, "wrong");
        connect.performClick();
        // The wrong password is answered with a dialog; the wait holds until it is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        JSONObject wrong = server.data().getJSONObject("messages").getJSONObject("wrongLogin");
        // The dialog's texts are compared with the server's stored message in the language the
        // login sent.
        String lang = lastCall("loginUserClient").getString("lang");
        assertEquals(seedText(wrong.getJSONObject("title"), lang), dialogText(R.id.textViewTitle));
        assertEquals(seedText(wrong.getJSONObject("message"), lang), dialogText(R.id.textViewMessage));
        // After the refusal the button is enabled again, and no next activity has been started.
        assertTrue(connect.isEnabled());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    // ---- register as a client ----

    @Test
    public void clientRequestsARegisterCodeRegistersAndLogsIn() throws Exception {
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        launcher.findViewById(R.id.buttonRegist).performClick();
        VirtualGymRegistActivity regist = started(launcher, VirtualGymRegistActivity.class);
        View request = regist.findViewById(R.id.textViewRequestCode);
        // The request-code link gets its click listener only once the screen has loaded, so the
        // test waits for it.
        waitUntil(() -> request.hasOnClickListeners());
        request.performClick();

        VirtualGymRequestRegistCodeActivity requestCode = started(regist, VirtualGymRequestRegistCodeActivity.class);
        type(requestCode, R.id.editTextCustomerNumber, "1002");
        requestCode.findViewById(R.id.bt_sendRegistCode).performClick();
        // The next screen starts only after the server has answered the code request.
        waitUntil(() -> shadowOf(requestCode).peekNextStartedActivity() != null);
        VirtualGymRegistCodeConfirmEmailActivity confirm = started(requestCode, VirtualGymRegistCodeConfirmEmailActivity.class);
        // The hint shows the record's e-mail masked: the name keeps its first and last letters and
        // the rest is asterisks, while the domain is left intact.
        assertEquals("b*********a@example.com", ((EditText) confirm.findViewById(R.id.editTextEmail)).getHint().toString());
        type(confirm, R.id.editTextEmail, "bruno.costa@example.com");
        confirm.findViewById(R.id.bt_sendEmailRequestCode).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText(R.id.textViewMessage).contains("bruno.costa@example.com"));
        // Closing the confirmation dialog leads back to the register screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
        VirtualGymRegistActivity regist2 = started(confirm, VirtualGymRegistActivity.class);

        // lastOf throws on an empty array, so reading the code also proves that an e-mail was
        // recorded.
        String code = lastOf(server.data().getJSONArray("sentEmails")).getString("codRegisto"); // read in the e-mail
        type(regist2, R.id.editTextUsername, "bruno");
        type(regist2, R.id.editTextPassword, "bruno123");
        type(regist2, R.id.editTextRepeatPassword, "bruno123");
        type(regist2, R.id.editTextCustomerRegistCode, code);
        regist2.findViewById(R.id.bt_registUser).performClick();
        waitUntil(() -> shadowOf(regist2).peekNextStartedActivity() != null);
        // The record of member 1002, fetched by the inherited member helper, now holds the chosen
        // username.
        assertEquals("bruno", member("1002").getString("username"));
        MainActivity main = started(regist2, MainActivity.class);
        assertEquals("Bruno Costa", ((TextView) main.findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void registrationRefusesUnknownMemberWrongEmailAndWrongCode() throws Exception {
        VirtualGymRequestRegistCodeActivity requestCode = Robolectric.buildActivity(VirtualGymRequestRegistCodeActivity.class).setup().get();
        type(requestCode, R.id.editTextCustomerNumber, "9999");
        requestCode.findViewById(R.id.bt_sendRegistCode).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The expected text is one of the app's own strings, not a server message.
        assertEquals(requestCode.getString(R.string.regist_25), dialogText(R.id.textViewMessage));

        // Built with the extras the code request would pass: the member number and the masked
        // e-mail.
        VirtualGymRegistCodeConfirmEmailActivity confirm = Robolectric.buildActivity(VirtualGymRegistCodeConfirmEmailActivity.class,
                new android.content.Intent().putExtra("numSocio", "1002").putExtra("email", "b*********a@example.com")).setup().get();
        type(confirm, R.id.editTextEmail, "bruno@example.com"); // not the mask of the record's e-mail
        confirm.findViewById(R.id.bt_sendEmailRequestCode).performClick();
        // This refusal is read straight after the tap with no wait, so the check happens on the
        // device before any server call.
        assertEquals(confirm.getString(R.string.regist_15), dialogText(R.id.textViewMessage));

        VirtualGymRegistActivity regist = Robolectric.buildActivity(VirtualGymRegistActivity.class).setup().get();
        type(regist, R.id.editTextUsername, "bruno");
        type(regist, R.id.editTextPassword, "bruno123");
        type(regist, R.id.editTextRepeatPassword, "bruno123");
        type(regist, R.id.editTextCustomerRegistCode, "NOPE");
        regist.findViewById(R.id.bt_registUser).performClick();
        // The wait skips the earlier e-mail dialog's text so that the server's refusal, not a
        // leftover message, is compared; dialogText gives an empty string while a progress dialog
        // is showing.
        waitUntil(() -> calls("registClient") == 1 && ShadowDialog.getLatestDialog().isShowing()
                && dialogText(R.id.textViewMessage).length() > 0 && !dialogText(R.id.textViewMessage).equals(confirm.getString(R.string.regist_15)));
        JSONObject invalid = server.data().getJSONObject("messages").getJSONObject("invalidRegisterCode").getJSONObject("message");
        assertEquals(seedText(invalid, lastCall("registClient").getString("lang")), dialogText(R.id.textViewMessage));
        // The member's username stays empty after the refused registration.
        assertEquals("", member("1002").getString("username"));
    }

    // ---- register as a lead ----

    @Test
    public void leadChoosesAGymAndIsStored() throws Exception {
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        // The launcher loads the gym list at start; waiting for that call and idling puts the list
        // in place before the register screen is opened.
        waitUntil(() -> calls("getAllGyms") == 1);
        shadowOf(Looper.getMainLooper()).idle();
        launcher.findViewById(R.id.buttonRegist).performClick();
        VirtualGymRegistActivity regist = started(launcher, VirtualGymRegistActivity.class);
        regist.findViewById(R.id.textViewNaoECliente).performClick();
        VirtualGymRegistLeadStep lead = started(regist, VirtualGymRegistLeadStep.class);

        lead.findViewById(R.id.textViewChooseGym).performClick();
        ViewGroup gyms = lead.findViewById(R.id.linearLayoutGyms);
        // The two gyms appear in the server data's order; the first is picked, and its name
        // replaces the chooser's text.
        assertEquals(2, gyms.getChildCount());
        assertEquals("Centro", ((TextView) gyms.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("Praia", ((TextView) gyms.getChildAt(1).findViewById(R.id.textView)).getText().toString());
        gyms.getChildAt(0).performClick();
        assertEquals("Centro", text(lead, R.id.textViewChooseGym));

        type(lead, R.id.editTextFirstName, "Duarte");
        type(lead, R.id.editTextLastName, "Lopes");
        type(lead, R.id.editTextTel, "915555555");
        type(lead, R.id.editTextEmail, "duarte.lopes@example.com");
        lead.findViewById(R.id.buttonSend).performClick();
        waitUntil(() -> calls("registerLead") == 1 && ShadowDialog.getLatestDialog() != null);
        JSONObject stored = lastOf(server.data().getJSONArray("leads"));
        assertEquals("Duarte Lopes", stored.getString("nome"));
        assertEquals(1, stored.getInt("idGinasio"));
        assertEquals("duarte.lopes@example.com", stored.getString("email"));
        // The lead's stored register code is written back into the code field of the register
        // screen that opened the lead step.
        assertEquals(stored.getString("codRegisto"), text(regist, R.id.editTextCustomerRegistCode));
    }

    // ---- recover the password ----

    @Test
    public void memberRecoversThePasswordByEmail() throws Exception {
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        // Waits for the call the login screen makes at start, and idles so its answer is applied
        // before the forgot tap.
        waitUntil(() -> calls("getSendEmailToClients") == 1);
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.bt_forgotpassword).performClick();
        VirtualGymForgotPasswordActivity forgot = started(login, VirtualGymForgotPasswordActivity.class);
        type(forgot, R.id.editTextCustomerNumber, "1001");
        forgot.findViewById(R.id.bt_sendForgotPassword).performClick();
        waitUntil(() -> shadowOf(forgot).peekNextStartedActivity() != null);
        VirtualGymInsertEmail insert = started(forgot, VirtualGymInsertEmail.class);
        type(insert, R.id.editTextEmail, "ana.silva@example.com");
        insert.findViewById(R.id.bt_sendEmailForgotPassword).performClick();
        // Passes once the token call has been counted and the dialog names the typed address.
        waitUntil(() -> calls("generateTokenToRecoverPasswordWithEmail") == 1 && dialogText(R.id.textViewMessage).contains("ana.silva@example.com"));
        assertEquals("1001", lastOf(server.data().getJSONArray("passwordRecoveries")).getString("numSocio"));
        // Closing the dialog returns to the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
        started(insert, VirtualGymLoginActivity.class);
    }

    @Test
    public void recoveryRefusesUnknownAccountAndWrongEmail() throws Exception {
        VirtualGymForgotPasswordActivity forgot = Robolectric.buildActivity(VirtualGymForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.editTextCustomerNumber, "1002"); // a member without an account
        forgot.findViewById(R.id.bt_sendForgotPassword).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && dialogText(R.id.textViewMessage)
                .equals(forgot.getString(R.string.account_do_not_exists_dialog_message)));

        // Built with the extras the forgot screen would send, including the masked e-mail that
        // typed addresses are checked against.
        VirtualGymInsertEmail insert = Robolectric.buildActivity(VirtualGymInsertEmail.class, new android.content.Intent()
                .putExtra("numSocio", "1001").putExtra("username", "ana").putExtra("email", "a*******a@example.com")).setup().get();
        type(insert, R.id.editTextEmail, "ana@example.com");
        insert.findViewById(R.id.bt_sendEmailForgotPassword).performClick();
        // These refusals are local: each is read right after the tap, and the token call count is
        // still zero until the third address.
        assertEquals(insert.getString(R.string.wrong_email_dialog_message), dialogText(R.id.textViewMessage));
        type(insert, R.id.editTextEmail, "a@example.com"); // a one-letter name is refused too, without a crash
        insert.findViewById(R.id.bt_sendEmailForgotPassword).performClick();
        assertEquals(insert.getString(R.string.wrong_email_dialog_message), dialogText(R.id.textViewMessage));
        type(insert, R.id.editTextEmail, "anxxxxxxa@example.com"); // same mask, not the member's e-mail
        insert.findViewById(R.id.bt_sendEmailForgotPassword).performClick();
        // Only the third address reaches the server, so the call count becomes 1 and the dialog
        // changes from the local message to the server's.
        waitUntil(() -> calls("generateTokenToRecoverPasswordWithEmail") == 1
                && !dialogText(R.id.textViewMessage).equals(insert.getString(R.string.wrong_email_dialog_message)));
        JSONObject wrong = server.data().getJSONObject("messages").getJSONObject("recoverWrongEmail").getJSONObject("message");
        assertEquals(seedText(wrong, lastCall("generateTokenToRecoverPasswordWithEmail").getString("lang")), dialogText(R.id.textViewMessage));
        // No password recovery is recorded for a wrong address.
        assertEquals(0, server.data().getJSONArray("passwordRecoveries").length());
    }

    // ---- an expired token is renewed and the call repeated once ----

    @Test
    public void expiredTokenIsRenewedAndTheCallRepeated() throws Exception {
        MainActivity main = loginAsMember();
        // The change is made under the data object's monitor so that it does not interleave with
        // the server's own use of that data.
        synchronized (server.data()) {
            server.data().put("tokens", new JSONObject()); // every token expires
        }
        // Calls logged before this index belong to the login and are left out of the checks.
        int before = server.data().getJSONArray("calls").length();
        openMenu(main, MenuTitles.title_Metas);
        // Waits until the token has been renewed once and some call other than a token or
        // operation call has been answered with 200.
        waitUntil(() -> calls("generateTokenByClient") == 1 && answeredAfter(before, 200) != null);
        // The first call after the index answered with status 110 is taken as the refused one.
        JSONObject refused = answeredAfter(before, 110);
        assertNotNull(refused);
        // The same method appears twice after the index: first refused, then repeated and answered
        // with 200.
        List<JSONObject> same = callsAfter(before, refused.getString("method"));
        assertEquals(2, same.size());
        assertEquals(200, same.get(1).getInt("status"));
        // A single renewal serves the repeated call.
        assertEquals(1, calls("generateTokenByClient"));
        // the app takes the repeated call's answer: the goals show
        ListView goals = main.findViewById(R.id.listGoalsListView);
        waitUntil(() -> goals.getAdapter() != null && goals.getAdapter().getCount() > 0);
    }

    @Test
    public void aTokenRefusedAgainAfterItsRenewalEndsTheCall() throws Exception {
        MainActivity main = loginAsMember();
        synchronized (server.data()) {
            server.data().getJSONObject("settings").put("tokenLifetimeSeconds", -1); // renewed tokens are expired too
            server.data().put("tokens", new JSONObject());
        }
        int before = server.data().getJSONArray("calls").length();
        openMenu(main, MenuTitles.title_Metas);
        // Once there are two attempts of the refused method, the renewed token has been refused as
        // well.
        waitUntil(() -> calls("generateTokenByClient") == 1 && answeredAfter(before, 110) != null
                && callsAfter(before, answeredAfter(before, 110).optString("method")).size() == 2);
        // A second of wall time passes so that a third attempt, if any were made, would be logged
        // before the count is checked.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
        // Still exactly two attempts and one renewal: the call ends instead of renewing again.
        assertEquals(2, callsAfter(before, answeredAfter(before, 110).getString("method")).size());
        assertEquals(1, calls("generateTokenByClient"));
    }

    // ---- home and menu ----

    @Test
    public void homeShowsTheMenuAndFavouritesOpensAnEntryAndComesBack() throws Exception {
        MainActivity main = loginAsMember();
        View home = main.getWindow().getDecorView();
        // find in this class only matches views with the menu-title id.
        assertNotNull(find(home, MenuTitles.title_Metas));
        assertNotNull(find(home, MenuTitles.title_Definições));
        assertEquals(null, find(home, MenuTitles.title_Plano_Treino)); // a favourite: in the bottom bar
        ViewGroup bottom = main.findViewById(R.id.linearLayoutMain);
        assertEquals(4, bottom.getChildCount()); // home + the three favourites

        openMenu(main, MenuTitles.title_Metas);
        // currentFragment is the main activity's field holding the screen that is shown.
        assertTrue(main.currentFragment instanceof VirtualGymGoalsActivity);
        // Back from a menu entry returns to the menu fragment once the looper runs the
        // transaction.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainMenuFragment.class, main.currentFragment.getClass());

        // Four seconds of looper time let delayed work run, after which the app has reported a
        // user operation for the member.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitUntil(() -> calls("addUserOperation") >= 1);
        // lastOf reads the newest logged operation; its member number is that of the logged-in
        // member.
        JSONObject op = lastOf(server.data().getJSONArray("userOperations"));
        assertEquals("1001", op.getString("numSocio"));
    }

    // ---- helpers ----

    private static String text(Activity a, int id) {
        // The cast is unchecked; an id missing from the activity fails with a
        // NullPointerException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, so text watchers run but no key events are sent.
     */
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Reads from the latest dialog only; a missing dialog, or one without the view, gives an empty
     * string, so waits can call this before the dialog exists.
     */
    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d == null ? null : d.findViewById(id); // null on the progress dialog
        return v == null ? "" : v.getText().toString();
    }

    private static String seedText(JSONObject byLang, String lang) {
        // Picks the text for the language code, else the Portuguese one: for fr with only pt and
        // en keys it returns the pt text, and an object with neither gives an empty string.
        return byLang.has(lang) ? byLang.optString(lang) : byLang.optString("pt");
    }

    private static JSONObject lastOf(JSONArray a) throws Exception {
        // Throws a JSONException on an empty array.
        return a.getJSONObject(a.length() - 1);
    }

    /**
     * Scans the call log from the end, so the newest call of the method is returned, or null when
     * there is none.
     */
    private JSONObject lastCall(String method) {
        synchronized (server.data()) {
            JSONArray calls = server.data().optJSONArray("calls");
            for (int i = calls.length() - 1; i >= 0; i--) {
                if (method.equals(calls.optJSONObject(i).optString("method"))) return calls.optJSONObject(i);
            }
            return null;
        }
    }

    /** The first call after the index whose answer had this status (other than the token's own calls). */
    private JSONObject answeredAfter(int from, int status) {
        // The from index is inclusive; token renewals and user-operation reports are skipped, so
        // the match is one of the app's own requests.
        synchronized (server.data()) {
            JSONArray calls = server.data().optJSONArray("calls");
            for (int i = from; i < calls.length(); i++) {
                JSONObject c = calls.optJSONObject(i);
                if (c.optInt("status") == status && !c.optString("method").equals("generateTokenByClient")
                        && !c.optString("method").equals("addUserOperation")) return c;
            }
            return null;
        }
    }

    /**
     * Collects, in log order, every call of the method at or after the index.
     */
    private List<JSONObject> callsAfter(int from, String method) {
        synchronized (server.data()) {
            JSONArray calls = server.data().optJSONArray("calls");
            List<JSONObject> out = new ArrayList<>();
            for (int i = from; i < calls.length(); i++) {
                if (method.equals(calls.optJSONObject(i).optString("method"))) out.add(calls.optJSONObject(i));
            }
            return out;
        }
    }

    private static View find(View view, String title) {
        // Unlike the helper in the goals tests, this one ignores visibility and matches only the
        // menu-title id, casting any view with that id to TextView.
        if (view.getId() == R.id.textViewOfType && title.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }
}

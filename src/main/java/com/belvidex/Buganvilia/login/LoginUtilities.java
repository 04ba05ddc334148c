/*
 * Logs a client in against the REST API and spreads the reply across static fields, shared
 * preferences and the static fields of other screens. loginUser clears the previous session's
 * static state and posts the credentials with device details. On a successful reply it checks the
 * minimum app version, then fills managers, plans, the food plan, menu titles, NPS survey keys and
 * profile data, and reports back through LoginResult. processClientManagers and
 * processFoodplanToNotify parse two sections of that reply. showUpdateMessage and openStore let
 * the user reach the store listing when an update is required.
 */
package com.belvidex.Buganvilia.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.foodplan.FoodPlanInfo;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.TrainingPlanInfo;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymGymReservationsFragment;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymListClassesActivity;
import com.belvidex.Buganvilia.settings.SettingsFragment;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds login-derived session state as public statics that other screens read directly, so every
 * field here is shared process-wide and is overwritten by each call to loginUser.
 */
public class LoginUtilities {

    /**
     * Starts at 1 and is replaced only when the login reply carries canEditAccount; loginUser does
     * not reset it, so it keeps the last received value.
     */
    public static Integer canEditAccount = 1;

    public static TrainingPlanInfo lastOpenPlan;
    /**
     * These six fields come from the reply's openPlan object and are set back to null at the start
     * of every login.
     */
    public static Integer fk_idTipoPlanoTreinoToOpen = null;
    public static Integer fk_idPlanoTreinoToOpen = null;
    public static String planoOpen = null;
    public static String observacoesToOpen = null;
    public static String planoTreinodata_registoToOpen = null;
    public static String idClientesHistoricoTreinosAtividadesGrupoToOpen = null;

    /**
     * Keyed by fk_idAreaResponsavel, so it holds at most one manager per responsibility area.
     */
    public static HashMap<Integer, Manager> allManagers = new HashMap<>();

    public static TrainingPlanInfo planToNotify;

    public static FoodPlanInfo foodplanToNotify;

    /**
     * Filled from openFoodPlan, where a JSON null becomes 0 for the ids, null for
     * idTiposPlanoAlimentar and an empty string for descricaoOpcao; the same defaults are restored
     * at the start of each login.
     */
    public static Integer idHistoricoPlanoAlimentar = 0;
    public static Integer idTiposPlanoAlimentar = null;
    public static Integer fk_idOpcoesRefeicoes = 0;
    public static Integer fk_idPlanoAlimentar = 0;
    public static String descricaoOpcao = "";


    /**
     * One manager record built by processClientManagers from a getClientManagers entry.
     */
    public static class Manager {
        public int fk_idAreaResponsavel;
        public String areaResponsabilidade;
        public int fk_numFuncionario;
        public String nickname;

        public Manager(int fk_idAreaResponsavel, String areaResponsabilidade, int fk_numFuncionario, String nickname) {
            this.fk_idAreaResponsavel = fk_idAreaResponsavel;
            this.areaResponsabilidade = areaResponsabilidade;
            this.fk_numFuncionario = fk_numFuncionario;
            this.nickname = nickname;
        }
    }

    /**
     * Callbacks for loginUser: success receives two empty strings, error receives a title and
     * message to show, and updateApp signals that the installed version is below the server's
     * minimum.
     */
    public interface LoginResult {
        void success(String title, String message);
        void error(String title, String message);
        void updateApp();
    }

    /**
     * Resets the static session fields before sending the request, so values from an earlier login
     * survive only if the new reply sets them again. The reply is handled asynchronously and
     * exactly one LoginResult callback runs per outcome unless an unexpected runtime exception
     * escapes.
     */
    public static void loginUser(final Activity activity, final SharedPreferences preferences, final String username, final String password, final LoginResult loginResult) {
        LoginUtilities.lastOpenPlan = null;
        allManagers = new HashMap<>();

        fk_idTipoPlanoTreinoToOpen = null;
        fk_idPlanoTreinoToOpen = null;
        planoOpen = null;
        observacoesToOpen = null;
        planoTreinodata_registoToOpen = null;
        idClientesHistoricoTreinosAtividadesGrupoToOpen = null;

        descricaoOpcao = "";
        LoginUtilities.idHistoricoPlanoAlimentar = 0;
        LoginUtilities.idTiposPlanoAlimentar = null;
        LoginUtilities.fk_idOpcoesRefeicoes = 0;
        LoginUtilities.fk_idPlanoAlimentar = 0;

        final SharedPreferences.Editor editorPrefs = preferences.edit();
        AccessTokenUtilities.maxRequest = 0;
        JSONObject json = new JSONObject();
        // Stays 0 if the package lookup fails, and that 0 is then sent as appVersion and
        // versaoAPP.
        int versionCode = 0;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            json.put("username", username);
            json.put("password", password);
            json.put("typeOS", 6);
            json.put("deviceID", preferences.getString("notificationToken", ""));
            json.put("newVersion", 3);
            json.put("appVersion", versionCode);
            // The inner catch swallows any failure while reading device details, so the
            // credentials already put into the JSON are still sent.
            try {
                json.put("manufacturer", Build.MANUFACTURER);
                json.put("model", Build.MODEL);
                json.put("device", Build.DEVICE);
                json.put("brand", Build.BRAND);
                json.put("product", Build.PRODUCT);
                json.put("package", activity.getPackageName());
                json.put("versionOS", Build.VERSION.SDK_INT);
                json.put("versaoAPP", versionCode);
            } catch (Exception err) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is serialized only after both try blocks, so it contains whatever keys were
        // added before any exception.
        StringEntity entity = new StringEntity(json.toString(), "UTF-8");

        // The stored token is cleared before posting, since the login request must not reuse a
        // token from a previous session.
        RestClient.currentToken = "";
        RestClient.postJson(activity, Constants.BASE_URL, "apiUsers.php?method=loginUserClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject response = new JSONObject(result);
                    // Any reply whose successLoginUserClient is not 1 goes to the else branch,
                    // which reports an error with the server's title and message when present.
                    if (Integer.parseInt(response.getString("successLoginUserClient")) == 1) {

                        //MANAGERS
                        LoginUtilities.processClientManagers(response.getJSONArray("getClientManagers"));

                        // This versionCode shadows the outer one and stays 0 unless versaoMinima
                        // is present and parses. For example, versaoMinima "42" with installed
                        // version 40 calls updateApp and returns before the token or profile is
                        // stored. A non-numeric value leaves both at 0, so the check passes. A
                        // failed package lookup after a successful parse leaves versionCode 0, so
                        // any positive minimum triggers updateApp.
                        int versaoMinima = 0;
                        int versionCode = 0;
                        if (response.has("versaoMinima")) {
                            try {
                                versaoMinima = Integer.parseInt(response.getString("versaoMinima"));
                                versionCode = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        if (versionCode < versaoMinima) {
                            loginResult.updateApp();
                            return;
                        }

                        RestClient.parsePings(response, preferences);
                        if (response.has("canEditAccount")) {
                            canEditAccount = response.getInt("canEditAccount");
                        }

                        if (response.has("openPlan")) {
                            JSONObject jsonData = response.getJSONObject("openPlan");
                            fk_idTipoPlanoTreinoToOpen = jsonData.getInt("fk_idTipoPlanoTreino");
                            fk_idPlanoTreinoToOpen = jsonData.getInt("fk_idPlanoTreino");
                            planoOpen = jsonData.getString("nome");
                            observacoesToOpen = jsonData.getString("observacoes");
                            planoTreinodata_registoToOpen = jsonData.getString("data_registo");
                            idClientesHistoricoTreinosAtividadesGrupoToOpen = jsonData.getString("idClientesHistoricoTreinosAtividadesGrupo");
                        }

                        if (response.has("lastOpenPlan")) {
                            JSONObject jsonData = response.getJSONObject("lastOpenPlan");
                            String professor = jsonData.getString("Professor");
                            // Android's org.json getString turns a JSON null into the text "null",
                            // which is why the comparison is against that string.
                            if (professor.equals("null")) {
                                professor = "Meu";
                            }
                            // getIdentifier returns 0 when no drawable has the name produced from
                            // numEsquema, so imgResource can be 0.
                            int imgResource = activity.getResources().getIdentifier(LayoutUtilities.getTrainingPlanImg(jsonData.getInt("numEsquema")), "drawable", activity.getPackageName());
                            LoginUtilities.lastOpenPlan = new TrainingPlanInfo(jsonData.getInt("id_planoTreino"), jsonData.getInt("fk_idTipoPlanoTreino"),
                                    professor, jsonData.getInt("numEsquema"), jsonData.getString("nomePlano"),
                                    jsonData.getString("objectivo"), jsonData.getInt("idObjetivo"), jsonData.getString("inicio"),
                                    jsonData.getString("fim"), jsonData.getInt("frequencia"), jsonData.getInt("peso"), jsonData.getInt("altura"),
                                    jsonData.getString("metodoTreino"), jsonData.getString("modoAplicacao"),
                                    jsonData.getString("tipoTrabalhoMuscular"), jsonData.getString("intensidade"), jsonData.getString("observacoes"),
                                    jsonData.getInt("lido") == 1);
                            LoginUtilities.lastOpenPlan.descricaoTipoPlano = jsonData.getString("descricaoTipoPlano");
                            LoginUtilities.lastOpenPlan.imgResource = imgResource;
                        }

                        if (response.has("planToNotify")) {
                            JSONObject jsonData = response.getJSONObject("planToNotify");
                            String professor = jsonData.getString("Professor");
                            if (professor.equals("null")) {
                                professor = "Meu";
                            }
                            // Unlike lastOpenPlan, the notification plan uses the fixed drawable
                            // name tp1 and is always built as unread.
                            int imgResource = activity.getResources().getIdentifier("tp1", "drawable", activity.getPackageName());
                            LoginUtilities.planToNotify = new TrainingPlanInfo(jsonData.getInt("id_planoTreino"), jsonData.getInt("fk_idTipoPlanoTreino"),
                                    professor, jsonData.getInt("numEsquema"), jsonData.getString("nomePlano"),
                                    jsonData.getString("objectivo"), jsonData.getInt("idObjetivo"), jsonData.getString("inicio"),
                                    jsonData.getString("fim"), jsonData.getInt("frequencia"), jsonData.getInt("peso"), jsonData.getInt("altura"),
                                    jsonData.getString("metodoTreino"), jsonData.getString("modoAplicacao"),
                                    jsonData.getString("tipoTrabalhoMuscular"), jsonData.getString("intensidade"), jsonData.getString("observacoes"),
                                    false);
                            LoginUtilities.planToNotify.descricaoTipoPlano = jsonData.getString("descricaoTipoPlano");
                            LoginUtilities.planToNotify.imgResource = imgResource;
                            LoginUtilities.planToNotify.message = jsonData.getString("message");
                        }

                        if (response.has("foodplanToNotify")) {
                            JSONObject jsonPlan = response.getJSONObject("foodplanToNotify");
                            processFoodplanToNotify(jsonPlan);
                        }


                        if (response.has("openFoodPlan")) {
                            JSONObject jsonData = response.getJSONObject("openFoodPlan");

                            // Each field is tested against "null" first because getInt would throw
                            // on a JSON null. For example, an idHistoricoPlanoAlimentar of null
                            // gives 0, while 17 gives 17.
                            LoginUtilities.idHistoricoPlanoAlimentar = jsonData.getString("idHistoricoPlanoAlimentar").equals("null") ? 0 : jsonData.getInt("idHistoricoPlanoAlimentar");
                            LoginUtilities.idTiposPlanoAlimentar = jsonData.getString("fk_idTiposPlanoAlimentar").equals("null") ? null : jsonData.getInt("fk_idTiposPlanoAlimentar");
                            LoginUtilities.fk_idOpcoesRefeicoes = jsonData.getString("fk_idOpcoesRefeicoes").equals("null") ? 0 : jsonData.getInt("fk_idOpcoesRefeicoes");
                            LoginUtilities.fk_idPlanoAlimentar = jsonData.getString("fk_idPlanoAlimentar").equals("null") ? 0 : jsonData.getInt("fk_idPlanoAlimentar");
                            LoginUtilities.descricaoOpcao = jsonData.getString("descricao").equals("null") ? "" : jsonData.getString("descricao");
                        }

                        // When getMobileMenuTitles is absent, the loop runs over an empty array,
                        // so the three menu lists end up cleared and empty.
                        JSONArray jsonArray = new JSONArray();
                        if (response.has("getMobileMenuTitles")) {
                            jsonArray = response.getJSONArray("getMobileMenuTitles");
                        }
                        MenuTitles.menuToShow.clear();
                        MenuTitles.menuToShowFav.clear();
                        MenuTitles.menuToShowIds.clear();
                        // The entry tagged title_qr_code only sets the QR fields and is kept out
                        // of the menu lists. Every other active entry appends exactly one value to
                        // each of menuToShow, menuToShowIds and menuToShowFav, which keeps the
                        // three lists aligned by index.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            if (obj.getString("tagAndroid").equals("title_qr_code")) {
                                MenuTitles.hasQrCode = true;
                                MenuTitles.qrCodeLink = obj.getString("webViewLink");
                                MenuTitles.qrCodeDesc = obj.getString("descricao");
                            } else {
                                MenuTitles.updateTitle(obj.getString("tagAndroid"), obj.getString("descricao"), obj.getString("webViewLink"), obj.getString("iconName"));
                                if (obj.getInt("active") == 1) {
                                    MenuTitles.menuToShow.add(obj.getString("descricao"));
                                    MenuTitles.menuToShowIds.add(obj.getInt("idTituloOpcoesMenuMobile"));
                                    if (!obj.getString("favorito").equals("null") && !obj.getString("favorito").equals("")) {
                                        MenuTitles.menuToShowFav.add(obj.getInt("favorito"));
                                    } else {
                                        // Items without a favourite position get 9999 so that the
                                        // favourite list keeps one slot per shown item.
                                        MenuTitles.menuToShowFav.add(9999);
                                    }
                                }
                                if (obj.getInt("showNPSInquiry") == 1) {
                                    MenuTitles.menuThatShowNps.add(obj.getString("descricao"));
                                }
                            }
                        }

                        // Without a questionariosNPS section, all three NPS keys are removed, so a
                        // survey from an earlier login is not offered again.
                        if (response.has("questionariosNPS")) {
                            JSONObject jsonData = response.getJSONObject("questionariosNPS");
                            preferences.edit().putInt("idQuestionariosNPS", jsonData.getInt("idQuestionarios")).apply();
                            preferences.edit().putInt("idTipoQuestionarioNPS", jsonData.getInt("idTipoQuestionario")).apply();
                            if (jsonData.has("naoPodeIgnorar")) {
                                preferences.edit().putInt("naoPodeIgnorar", jsonData.getInt("naoPodeIgnorar")).apply();
                            } else {
                                preferences.edit().putInt("naoPodeIgnorar", 0).apply();
                            }
                        } else {
                            preferences.edit().remove("idQuestionariosNPS").apply();
                            preferences.edit().remove("idTipoQuestionarioNPS").apply();
                            preferences.edit().remove("naoPodeIgnorar").apply();
                        }

                        if (response.has("openNPSOnLogin")) {
                            preferences.edit().putInt("openNPSOnLogin", response.getInt("openNPSOnLogin")).apply();
                        } else {
                            preferences.edit().putInt("openNPSOnLogin", 0).apply();
                        }


                        // The token is only staged in editorPrefs here and is written when that
                        // editor is applied.
                        editorPrefs.putString("accessToken", response.getString("token"));
                        Log.d("RESTCLIENT", "accessToken received");

                        // getSupplementationType is required: if it is missing, a JSONException
                        // sends the flow to the no-communication error even though earlier statics
                        // have already been updated.
                        ConstantsNew.identificadorProzizNovo = response.getJSONObject(
                                "getSupplementationType").getString(
                                "identificadorProzisNovo");
                        ConstantsNew.serchPattern = response.getJSONObject(
                                "getSupplementationType").getString(
                                "searchPattern");

                        // Errors in the optional socialNetworks section are ignored, and each link
                        // is changed only when its key is present.
                        try {
                            if (response.has("socialNetworks")) {
                                JSONObject socialNetworks = response.getJSONObject("socialNetworks");
                                if (socialNetworks.has("followName"))
                                    SettingsFragment.followName = socialNetworks.getString("followName");
                                if (socialNetworks.has("facebook"))
                                    SettingsFragment.facebook = socialNetworks.getString("facebook");
                                if (socialNetworks.has("linkedin"))
                                    SettingsFragment.linkedin = socialNetworks.getString("linkedin");
                                if (socialNetworks.has("instagram"))
                                    SettingsFragment.instagram = socialNetworks.getString("instagram");
                            }
                        } catch (Exception ignored) {
                        }

                        if (response.has("dataUltimaAlteracaoFoto")) {
                            preferences.edit().putString("userFotoDateSignature", response.getString("dataUltimaAlteracaoFoto")).apply();
                        }

                        // Comparing the first entry's numSocio with the stored one must happen
                        // before the loop puts the new numSocio. Otherwise a change of client
                        // could not be detected.
                        JSONArray array = response.getJSONArray("loginUserClient");
                        String userNumero = array.getJSONObject(0).getString("numSocio");
                        // When the client changes, cached gym responses are dropped and the
                        // preferred gym is removed. The apply here updates the in-memory
                        // preferences at once, so the contains check inside the loop sees the key
                        // as missing and stores the new client's gym.
                        if (!preferences.getString("numSocio", "").equals(userNumero)) {
                            VirtualGymListClassesActivity.getAllGymStringResponse = null;
                            VirtualGymGymReservationsFragment.getCalendarConfigurationsResponse = null;

                            editorPrefs.remove("preDefinedGymForReserves");
                            editorPrefs.apply();
                        }
                        // Every entry writes the same keys, so the values of the last entry win.
                        // The preferred gym, however, is set only while the key is still absent,
                        // which in practice means by the first entry.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            editorPrefs.putString("numSocio", obj.getString("numSocio"));
                            editorPrefs.putString("statusDesc", obj.getString("statusDesc"));
                            editorPrefs.putString("statusColor", obj.getString("statusColor"));
                            editorPrefs.putString("email", obj.getString("email"));
                            editorPrefs.putString("nome", obj.getString("nome"));
                            editorPrefs.putString("sexo", obj.getString("sexo"));
                            editorPrefs.putString("idade", obj.getString("idade"));
                            editorPrefs.putString("numeroTelemovel", obj.getString("numeroTelemovel"));
                            editorPrefs.putString("dataNascimentoCompleta", obj.getString("dataDeNascimentoCompleta"));
                            editorPrefs.putString("gestorClienteMenu", obj.getString("gestorCliente"));
                            editorPrefs.putString("numGestorCliente", obj.getString("numGestorCliente"));
                            editorPrefs.putString("fk_idStatusClientes", obj.getString("fk_idStatusClientes"));

                            String numberUnreadNotifications = obj.getString("numberUnreadNotifications");
                            String numUnreadedInquiries = obj.getString("numUnreadedInquiries");
                            String countUnReaded = obj.getString("countUnReaded");
                            String contents = obj.getString("contents");
                            String foodPlans = obj.getString("foodPlans");

                            // The unread counters are parsed with Integer.parseInt, so a
                            // non-numeric value throws NumberFormatException, which the
                            // JSONException handler does not catch.
                            MainActivity.numNotificacoes = Integer.parseInt(numberUnreadNotifications);
                            MainActivity.numQuestionario = Integer.parseInt(numUnreadedInquiries);
                            MainActivity.numTrainPlan = Integer.parseInt(countUnReaded);
                            MainActivity.contents = Integer.parseInt(contents);
                            MainActivity.foodPlans = Integer.parseInt(foodPlans);

                            editorPrefs.putString("shareLink", obj.getString("linkPartilha"));
                            editorPrefs.putString("shareLinkMsg", obj.getString("linkPartilhaMensagem"));

                            if (!preferences.contains("preDefinedGymForReserves")) {
                                preferences.edit().putInt("preDefinedGymForReserves", obj.getInt("fk_idGinasio")).apply();
                            }
                        }

                        editorPrefs.putString("username", username);
                        editorPrefs.putString("password", password);
                        // This single apply writes every pending change on editorPrefs, including
                        // the token and profile fields, before success is reported.
                        editorPrefs.apply();

                        loginResult.success("", "");
                    } else {
                        String title = activity.getString(R.string.login_labels_13);
                        if (response.has("title")) {
                            title = response.getString("title");
                        }

                        String message = activity.getString(R.string.login_labels_14);
                        if (response.has("message")) {
                            message = response.getString("message");
                        }

                        loginResult.error(title, message);
                    }
                } catch (JSONException e) {
                    // A malformed or incomplete success reply is reported with the same strings as
                    // a network failure.
                    loginResult.error(activity.getString(R.string.no_comunication),
                            activity.getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Any HTTP failure, whatever its status code, produces the generic
                // no-communication error.
                loginResult.error(activity.getString(R.string.no_comunication),
                        activity.getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Builds foodplanToNotify from the reply object. If the constructor throws, the previous value
     * stays. If only message is missing, the new plan is kept with no message set.
     */
    public static void processFoodplanToNotify(JSONObject jsonPlan) {
        try {
            LoginUtilities.foodplanToNotify = new FoodPlanInfo(jsonPlan.getInt("idPlanoAlimentar"), jsonPlan.getString("descricao"),
                    jsonPlan.getString("dataInicio"), jsonPlan.getString("dataFim"), jsonPlan.getString("nickname"),
                    jsonPlan.getString("observacoes"), jsonPlan.getInt("atual"), jsonPlan.getInt("lido"), jsonPlan.getInt("editado"), jsonPlan.getString("number"));
            LoginUtilities.foodplanToNotify.message = jsonPlan.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds allManagers from the reply. Entries whose fk_numFuncionario is JSON null are
     * skipped, and an entry sharing an area id with an earlier one replaces it. A JSONException
     * stops the loop but keeps the managers added so far.
     */
    public static void processClientManagers(JSONArray allClientManagers) {
        allManagers.clear();

        try {
            for (int i = 0; i < allClientManagers.length(); i++) {
                JSONObject json = allClientManagers.getJSONObject(i);
                if (!json.getString("fk_numFuncionario").equals("null")) {
                    allManagers.put(json.getInt("fk_idAreaResponsavel"), new Manager(json.getInt("fk_idAreaResponsavel"), json.getString("areaResponsabilidade"), json.getInt("fk_numFuncionario"), json.getString("nickname")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept in a static field so the button listeners, created before the dialog, can hide it when
     * clicked.
     */
    public static LayoutUtilities.CustomDialog dialog;
    public static void showUpdateMessage(final Activity activity) {
        // The names, colours and listeners lists are matched by index: the first button opens the
        // store and the second only closes the dialog.
        ArrayList<String> buttonsNames = new ArrayList<>();
        buttonsNames.add(activity.getString(R.string.update));
        buttonsNames.add(activity.getString(R.string.cancel));

        ArrayList<Integer> buttonsColors = new ArrayList<>();
        buttonsColors.add(R.drawable.solid_button_background_red);
        buttonsColors.add(R.drawable.solid_button_background_black);

        ArrayList<View.OnClickListener> buttonsListeners = new ArrayList<>();
        buttonsListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtilities.openStore(activity);
                if (dialog != null) {
                    dialog.hideDialog();
                }
            }
        });
        buttonsListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.hideDialog();
                }
            }
        });
        dialog = new LayoutUtilities.CustomDialog(activity, activity.getString(R.string.warning),
                activity.getString(R.string.update_utilities_1),
                buttonsNames, buttonsColors, buttonsListeners);
        // The dialog cannot be dismissed from outside, so one of the two buttons must be used to
        // close it.
        dialog.setNotDismissable();
        dialog.showDialog();
    }

    /**
     * First tries the store app's own URI scheme. If starting that intent throws, for example
     * because no app handles it, it opens the web store page for the same package instead.
     */
    public static void openStore(Context context) {
        try {
            String url = "market://details?id=" + context.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        } catch (Exception e) {
            String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        }
    }
}

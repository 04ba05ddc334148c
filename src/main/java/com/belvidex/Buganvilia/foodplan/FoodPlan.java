/*
 * Loads one monthly food plan from the nutrition endpoint into a single process-wide FoodPlan
 * object, and builds a title string from it. getSingletonInstance hands out the shared object.
 * getMonthlyPlanMobile sends the plan id, the history id and the last server timestamp. On a full
 * reply it clears the object and rebuilds it: header fields, the unit list, and for each plan type
 * a list of Meal objects whose MealOption entries hold MealOptionItem rows for plain foods, foods
 * with alternatives and recipes. Three private lookups mark rows as finished by matching them
 * against the reply's finished array, and getFoodPlanTitle reads the header fields that the load
 * stored.
 */
package com.belvidex.Buganvilia.foodplan;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of the plan loaded last. Fields are protected or package-private, so other
 * classes in this package read them directly once sucess has fired.
 */
public class FoodPlan {

    /**
     * Created on the first getSingletonInstance call and never set back to null here, so
     * clearFoodPlan empties this same object rather than replacing it.
     */
    private static FoodPlan singletonInstance = null;

    /**
     * Server timestamp copied from currDateTime of the last reply that carried it. When set, it is
     * sent back with the next request; on a reply with code -1, only this field changes and the
     * plan data is left untouched.
     */
    protected String ultimaChamadaMetodo;

    /**
     * Starts at 0 and is set to planId only after a full reply has parsed without error.
     * getMonthlyPlanMobile compares it with the requested id to decide whether the cached data can
     * be reported at once.
     */
    protected Integer idPlanoAlimentar = 0;                                                 // Identifier about which plan should be returned.

    /**
     * Header fields filled from planInformation. They stay empty strings when that key is absent,
     * and getFoodPlanTitle treats an empty or literal "null" descricao as having no description.
     */
    protected String dataInicio = "";
    protected String dataFim = "";
    protected String descricao = "";
    /**
     * Plan number as text; getFoodPlanTitle formats it into a localized label.
     */
    protected String number = "";

    /**
     * Keyed by idTiposPlanoAlimentar. Each inner map holds descricaoPlano, observacoes,
     * idHistoricoPlanoAlimentar and dataRegistoHistorico as strings.
     */
    protected HashMap<Integer, HashMap<String, String>> allPlansParameters;
    /**
     * Plan type ids in reply order, one per getPlanMeal entry. A repeated plan type is listed
     * twice, while both maps keep a single key for it.
     */
    protected ArrayList<Integer> allPlansIds;
    /**
     * Meals per plan type id. If two entries in the reply share a plan type, the meals of both are
     * appended to the same list.
     */
    protected HashMap<Integer, ArrayList<Meal>> mealsByPlan;
    /**
     * Unit rows from the reply's unidades array, replaced with a new list on every full load.
     */
    ArrayList<VirtualGymInitFoodPlanStep2.Unidade> unidadeArrayList;
    /**
     * This field and the two below are overwritten by each getPlanMeal entry, so they end up
     * holding the last entry's values.
     */
    String fk_numFuncionario;
    String nickname;
    String observacoes= "";

    /**
     * Creates the object on the first call and returns that same object afterwards. No locking is
     * used.
     */
    public static FoodPlan getSingletonInstance() {
        if (singletonInstance == null)
            singletonInstance = new FoodPlan();
        return singletonInstance;
    }

    /**
     * Puts every field back to its starting state, except that observacoes, fk_numFuncionario and
     * nickname become null rather than empty strings. The collections become null, so a loader
     * must create them again before adding to them, as getMonthlyPlanMobile does. Clearing
     * ultimaChamadaMetodo means the next request carries no timestamp.
     */
    protected void clearFoodPlan(){
        idPlanoAlimentar = 0;
        allPlansIds = null;
        allPlansParameters = null;
        mealsByPlan = null;
        dataInicio = "";
        dataFim = "";
        descricao = "";
        number = "";
        unidadeArrayList = null;
        fk_numFuncionario = null;
        nickname = null;
        observacoes = null;
        ultimaChamadaMetodo = null;
    }

    /**
     * Scans the finished array for a plain food entry. The option id and the food id must match as
     * strings, and fk_idReceitasPlanos must read as the text "null", which is what getString
     * returns for a JSON null. Returns the first match, or null when none matches. A row missing
     * any of these keys throws; the exception is logged and the scan moves on to the next row.
     */
    private JSONObject checkIfFoddIsFinished(JSONArray finished, Integer idAlimentos, Integer fk_idOpcoesRefeicoes){
        for(int i = 0; i < finished.length(); i++){
            try {
                JSONObject cur = finished.getJSONObject(i);
                if(
                        fk_idOpcoesRefeicoes.toString().equals(cur.getString("fk_idOpcoesRefeicoes")) &&
                        idAlimentos.toString().equals(cur.getString("fk_idAlimentos")) &&
                        cur.getString("fk_idReceitasPlanos").equals("null")
                )
                    return cur;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same scan, for a food tied to a recipe plan entry. The option id and fk_idReceitasPlanos are
     * compared as strings, while the food id goes through getInt, which also converts numeric
     * strings. So a stored "12" or 12 both match a food id of 12.
     */
    private JSONObject checkIfFoddWithAlternativeIsFinished(JSONArray finished, Integer fk_idReceitasPlanos, Integer fk_idAlimentos, Integer fk_idOpcoesRefeicoes){
        for(int i = 0; i < finished.length(); i++){
            try {
                JSONObject cur = finished.getJSONObject(i);
                if(
                    fk_idOpcoesRefeicoes.toString().equals(cur.getString("fk_idOpcoesRefeicoes")) &&
                    fk_idReceitasPlanos.toString().equals(cur.getString("fk_idReceitasPlanos")) &&
                    fk_idAlimentos.equals(cur.getInt("fk_idAlimentos"))
                )
                    return cur;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Scan for a whole recipe. The option id and the recipe id must match, and fk_idAlimentos must
     * read as "null", which excludes finished rows that name a single food.
     */
    private JSONObject checkIfReceipisIsFinished(JSONArray finished, Integer fk_idReceitasPlanos, Integer fk_idOpcoesRefeicoes){
        for(int i = 0; i < finished.length(); i++){
            try {
                JSONObject cur = finished.getJSONObject(i);
                if(
                    fk_idOpcoesRefeicoes.toString().equals(cur.getString("fk_idOpcoesRefeicoes")) &&
                    fk_idReceitasPlanos.toString().equals(cur.getString("fk_idReceitasPlanos")) &&
                    cur.getString("fk_idAlimentos").equals("null")
                )
                    return cur;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }



    /**
     * Callbacks from getMonthlyPlanMobile. sucess can fire twice for one call: first at once when
     * the requested plan is already loaded, then again after a full reload. setServerDate fires
     * whenever a reply with code -1 or 1 carries currDateTime.
     */
    protected interface FoodPlanInterface {
        void sucess();
        void failure(String title, String message);
        void setServerDate(String serverDate);
    }

    /**
     * Requests the plan and rebuilds the shared object from the reply. If the loaded id differs
     * from planId, it shows the progress dialog and wipes the cache; otherwise it reports success
     * from the cache straight away. The request is sent in both cases. Reply code -1 only stores
     * the timestamp, and code 1 rebuilds everything. Any other code reports the server's title and
     * message, or a generic no-communication text. A JSONException while parsing also reports the
     * generic text.
     */
    protected void getMonthlyPlanMobile(final LayoutUtilities.CustomProgressDialog progress, final MainActivity activeContext, final Integer planId, final Integer idHistoricoPlanoAlimentar, final FoodPlanInterface interfaceCallback) {
        // The shared object is filled, not this, so a call through any instance updates the same
        // state.
        final FoodPlan foodPlan = FoodPlan.getSingletonInstance();

        // Example: cached id 5 and planId 7 shows the dialog and wipes the state, so nothing from
        // plan 5 remains. Cached id 7 and planId 7 calls sucess with the existing data, and the
        // request below only refreshes it. A null planId counts as a different plan.
        if (foodPlan.idPlanoAlimentar == null || !foodPlan.idPlanoAlimentar.equals(planId)) {
            progress.showProgress(activeContext, activeContext.getSafeString(R.string.wait_progress_dialog_message), true);
            foodPlan.clearFoodPlan();
        } else {
            interfaceCallback.sucess();
        }

        RequestParams params = new RequestParams();

        params.put("idPlanoAlimentar", planId);
        params.put("idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
        // The timestamp exists only after an earlier reply. clearFoodPlan removes it, so after a
        // plan switch the request goes out without one.
        if(foodPlan.ultimaChamadaMetodo != null)
            params.put("ultimaChamadaMetodo", foodPlan.ultimaChamadaMetodo);

        // The token is read again from the app's private preferences on every call. When none is
        // stored, the literal default "accessToken" is sent instead.
        RestClient.currentToken = activeContext.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // The handler runs after this method has returned. Callers should read the plan fields
        // only once sucess has been called.
        RestClient.get("apiNutritionMonthlyPlan.php?method=getMonthlyPlanMobileNewVersion", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String str = "";

                try {

                    // The body is decoded as UTF-8. A body that is not a JSON object throws and
                    // ends in the generic failure below.
                    str = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject obj = new JSONObject(str);

                    // This key is required: if it is missing, getInt throws and the generic
                    // failure is reported.
                    int successGetMonthlyPlanMobile = obj.getInt("successGetMonthlyPlanMobile");

                    // When the reply has lido equal to 0, the static counter in MainActivity drops
                    // by one and its display is refreshed. This runs before the status code is
                    // checked, so it also happens on -1 and error replies.
                    if (obj.has("lido") && obj.getInt("lido") == 0) {
                        MainActivity.foodPlans--;
                        MainActivity.updateNumFoodPlans();
                    }

                    // Code -1: the loaded plan stays as it is; only the timestamp is stored and
                    // passed to the callback.
                    if (successGetMonthlyPlanMobile == -1) {
                        if (obj.has("currDateTime")) {
                            foodPlan.ultimaChamadaMetodo = obj.getString("currDateTime");
                            interfaceCallback.setServerDate(foodPlan.ultimaChamadaMetodo);
                        }
                        return;
                    } else if (successGetMonthlyPlanMobile == 1) {
                        // Cleared again because the first clear happens only when the plan id
                        // changed. On a refresh of the same plan, the new meals would otherwise be
                        // appended to the old lists.
                        foodPlan.clearFoodPlan();

                        if (obj.has("currDateTime")) {
                            foodPlan.ultimaChamadaMetodo = obj.getString("currDateTime");
                            interfaceCallback.setServerDate(foodPlan.ultimaChamadaMetodo);
                        }

                        // The header is optional. Without it the fields keep the empty strings set
                        // by clearFoodPlan.
                        if(obj.has("planInformation")){
                            JSONObject planInformation = obj.getJSONObject("planInformation");
                            foodPlan.dataInicio = planInformation.getString("dataInicio");
                            foodPlan.dataFim = planInformation.getString("dataFim");
                            foodPlan.descricao = planInformation.getString("descricao");
                            foodPlan.number = planInformation.getString("number");
                        }

                        // After the clear above these are always null, so each load starts with
                        // new, empty collections.
                        if (foodPlan.allPlansIds == null)
                            foodPlan.allPlansIds = new ArrayList<>();
                        if (foodPlan.allPlansParameters == null)
                            foodPlan.allPlansParameters = new HashMap<>();
                        if (foodPlan.mealsByPlan == null) {
                            foodPlan.mealsByPlan = new HashMap<>();
                        }

                        // Each optional array defaults to an empty JSONArray, so a missing key
                        // simply skips its loop.
                        JSONArray unidades = new JSONArray();
                        foodPlan.unidadeArrayList = new ArrayList<>();
                        if (obj.has("unidades")) {
                            unidades = obj.getJSONArray("unidades");
                        }
                        for (int j = 0; j < unidades.length(); j++) {
                            JSONObject unidade = unidades.getJSONObject(j);
                            // A dosage or unit id that reads as "null" becomes 0. Example:
                            // idDosagemAlimentos null and idUnidades 3 give Unidade(food, 0, 3,
                            // ...).
                            foodPlan.unidadeArrayList.add(new VirtualGymInitFoodPlanStep2.Unidade(
                                    unidade.getInt("fk_idAlimentos"),
                                    unidade.getString("idDosagemAlimentos").equals("null") ? 0 : unidade.getInt("idDosagemAlimentos"),
                                    unidade.getString("idUnidades").equals("null") ? 0 : unidade.getInt("idUnidades"),
                                    unidade.getString("descricao"),
                                    unidade.getString("abreviatura"),
                                    unidade.getString("descricaoUnidade")
                            ));
                        }

                        // Finished rows for the whole plan. For each item, the lookups scan all of
                        // them, so the work grows with items times finished rows.
                        JSONArray finished = new JSONArray();
                        if(obj.has("finished"))
                            finished = obj.getJSONArray("finished");


                        JSONArray getPlanMeal = new JSONArray();
                        if (obj.has("getPlanMeal")) {
                            getPlanMeal = obj.getJSONArray("getPlanMeal");
                        }

                        // Each entry is one plan type. If two entries share idTiposPlanoAlimentar,
                        // the later entry's strings replace the earlier ones in
                        // allPlansParameters, while the meals of both go into one list.
                        for (int i = 0; i < getPlanMeal.length(); i++) {
                            JSONObject getPlanMealPlan = getPlanMeal.getJSONObject(i);
                            String descricaoPlano = getPlanMealPlan.getString("descricao");
                            String observacoes = getPlanMealPlan.getString("observacoes");
                            String idHistoricoPlanoAlimentar = getPlanMealPlan.getString("idHistoricoPlanoAlimentar");
                            String dataRegistoHistorico = getPlanMealPlan.getString("dataRegistoHistorico");

                            Integer idTiposPlanoAlimentar = getPlanMealPlan.getInt("idTiposPlanoAlimentar");
                            if (!foodPlan.allPlansParameters.containsKey(idTiposPlanoAlimentar))
                                foodPlan.allPlansParameters.put(idTiposPlanoAlimentar, new HashMap<String, String>());
                            foodPlan.allPlansParameters.get(idTiposPlanoAlimentar).put("descricaoPlano", descricaoPlano);
                            foodPlan.allPlansParameters.get(idTiposPlanoAlimentar).put("observacoes", observacoes);
                            foodPlan.allPlansParameters.get(idTiposPlanoAlimentar).put("idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
                            foodPlan.allPlansParameters.get(idTiposPlanoAlimentar).put("dataRegistoHistorico", dataRegistoHistorico);
                            foodPlan.allPlansIds.add(idTiposPlanoAlimentar);

                            if (!foodPlan.mealsByPlan.containsKey(idTiposPlanoAlimentar))
                                foodPlan.mealsByPlan.put(idTiposPlanoAlimentar, new ArrayList<Meal>());

                            foodPlan.fk_numFuncionario = getPlanMealPlan.getString("fk_numFuncionario");
                            foodPlan.nickname = getPlanMealPlan.getString("nickname");
                            foodPlan.observacoes = getPlanMealPlan.getString("observacoes");



                            JSONArray refeicao = new JSONArray();
                            if (getPlanMealPlan.has("refeicao")) {
                                refeicao = getPlanMealPlan.getJSONArray("refeicao");
                            }

                            // Each meal gets all of its options filled in first, and is then
                            // appended to its plan type's list at the end of this loop.
                            for (int j = 0; j < refeicao.length(); j++) {
                                JSONObject inner = refeicao.getJSONObject(j);
                                Meal meal = new Meal(
                                        inner.getInt("fk_idRefeicoesPlanoAlimentarMensal"),
                                        inner.getString("nomeRefeicao"),
                                        inner.getString("horaInicio"),
                                        inner.getString("horaFim")
                                );

                                JSONArray opcoes = new JSONArray();
                                if (inner.has("opcoes")) {
                                    opcoes = inner.getJSONArray("opcoes");
                                }

                                for (int k = 0; k < opcoes.length(); k++) {
                                    JSONObject mealOption = opcoes.getJSONObject(k);
                                    MealOption mealOptionTmp = new MealOption(
                                            mealOption.getInt("idOpcoesRefeicoes"),
                                            mealOption.getString("nomeOpcao"),
                                            mealOption.getInt("opcaoPrincipal"),
                                            mealOption.getString("observacoes"),
                                            mealOption.getString("textoLivre")
                                    );
                                    // finalizado is required; an option without it throws, and the
                                    // whole load ends in the generic failure.
                                    mealOptionTmp.finalizado = mealOption.getInt("finalizado");

                                    // Option id used to match the items below against finished
                                    // rows.
                                    Integer idOpcoes = mealOption.getInt("idOpcoesRefeicoes");

                                    JSONArray alimentos = new JSONArray();
                                    if(mealOption.has("alimentos")){
                                        alimentos = mealOption.getJSONArray("alimentos");
                                    }

                                    for (int l = 0; l < alimentos.length(); l++) {
                                        JSONObject mealOptionItem1 = alimentos.getJSONObject(l);

                                        int fk_idTiposAlimento = mealOptionItem1.getInt("fk_idTiposAlimento");

                                        // Item type code: food type 2 becomes 3, and any other
                                        // value becomes 1. Example: fk_idTiposAlimento 5 gives 1.
                                        // Recipes below use 2, and substitutes and items with
                                        // alternatives use 4.
                                        int fk_idTiposAlimentoTmp = fk_idTiposAlimento == 2 ? 3 : 1;

                                        MealOptionItem mealOptionItem = new MealOptionItem(
                                                mealOptionItem1.getInt("fk_idAlimentos"),
                                                mealOptionItem1.getString("nome"),
                                                fk_idTiposAlimentoTmp,
                                                mealOptionItem1.getString("quantidade"),
                                                mealOptionItem1.getString("unidadesAbreviatura"),
                                                mealOptionItem1.getString("unidadesDescricao"),
                                                mealOptionItem1.getString("calorias"),
                                                mealOptionItem1.getInt("idUnidades"),
                                                mealOptionItem1.getString("idDosagemAlimentos").equals("null") ? 0 : mealOptionItem1.getInt("idDosagemAlimentos")
                                        );

                                        // The last recorded quantity and dosage are copied only
                                        // when present and not JSON null. Once
                                        // ultimaIdDosagemAlimentos is set, both Aux unit strings
                                        // are required, or the load fails.
                                        if(mealOptionItem1.has("ultimaQuantidade") && !mealOptionItem1.getString("ultimaQuantidade").equals("null")){
                                            mealOptionItem.quantidadeRegRec = mealOptionItem1.getString("ultimaQuantidade");
                                        }

                                        if(mealOptionItem1.has("ultimaIdDosagemAlimentos") && !mealOptionItem1.getString("ultimaIdDosagemAlimentos").equals("null")){
                                            mealOptionItem.choosenDosage = mealOptionItem1.getInt("ultimaIdDosagemAlimentos");
                                            mealOptionItem.unidadesAbreviaturaAux = mealOptionItem1.getString("unidadesAbreviaturaAux");
                                            mealOptionItem.unidadesDescricaoAux = mealOptionItem1.getString("unidadesDescricaoAux");
                                        }


                                        if (mealOptionItem1.has("imgUrl"))
                                            mealOptionItem.imgUrl = mealOptionItem1.getString("imgUrl");

                                        // A missing or null list id becomes 0.
                                        mealOptionItem.fk_idListaEquivalentes = mealOptionItem1.has("fk_idListaEquivalentes") && !mealOptionItem1.getString("fk_idListaEquivalentes").equals("null") ? mealOptionItem1.getInt("fk_idListaEquivalentes") : 0;

                                        // Items without ordemOpcao get 999, which is below the
                                        // 1000 plus index given to recipes further down.
                                        if(mealOptionItem1.has("ordemOpcao"))
                                            mealOptionItem.ordem = mealOptionItem1.getInt("ordemOpcao");
                                        else
                                            mealOptionItem.ordem = 999;

                                        // A plain food counts as finished when a finished row has
                                        // this option id, this food id and no recipe plan id.
                                        JSONObject tmp = checkIfFoddIsFinished(finished, mealOptionItem1.getInt("fk_idAlimentos"), idOpcoes);

                                        if(tmp != null){
                                            mealOptionItem.finished = true;

                                            // When the finished row names a substitute food, a
                                            // type 4 item is built with the substitute's name and
                                            // this item's id, quantity, units and calories. Its
                                            // idExtra holds the substitute's food id. It is added
                                            // as an alternative, and the item is switched to it
                                            // with changeToAlternative.
                                            if(!tmp.getString("fk_idAlimentosSubstituto").equals("null")){
                                                MealOptionItem tmpitem = new MealOptionItem(
                                                        mealOptionItem.id,
                                                        tmp.getString("nomeAlimentoSubstituto"),
                                                        4,
                                                        mealOptionItem.quantidade,
                                                        mealOptionItem.unidadesAbreviatura,
                                                        mealOptionItem.unidadesDescricao,
                                                        mealOptionItem.calorias,
                                                        mealOptionItem.idUnidades,
                                                        mealOptionItem.idDosagemAlimentos
                                                );

                                                tmpitem.imgUrl = mealOptionItem.imgUrl;
                                                tmpitem.idExtra = tmp.getInt("fk_idAlimentosSubstituto");
                                                mealOptionItem.alternativas.add(tmpitem);
                                                mealOptionItem.changeToAlternative(tmpitem);
                                            }

                                            // registo and descricao are read whether or not there
                                            // is a substitute; if either is missing, the load
                                            // fails.
                                            mealOptionItem.finishedRegist = tmp.getString("registo");
                                            mealOptionItem.finishedUnidade = tmp.getString("descricao");
                                        }

                                        mealOptionTmp.mealOptionItems.add(mealOptionItem);

                                    }

                                    // Foods tied to a recipe plan entry that carry alternatives.
                                    // The key is read with exactly this spelling.
                                    JSONArray alimentosComAlteranativa = new JSONArray();
                                    if(mealOption.has("alimentosComAlteranativa")){
                                        alimentosComAlteranativa = mealOption.getJSONArray("alimentosComAlteranativa");
                                    }

                                    for (int l = 0; l < alimentosComAlteranativa.length(); l++) {
                                        JSONObject mealOptionItem1 = alimentosComAlteranativa.getJSONObject(l);

                                        // Here the item id is the recipe plan entry id, not the
                                        // food id. The food id goes into both idExtra and mainId.
                                        MealOptionItem mealOptionItem = new MealOptionItem(
                                                mealOptionItem1.getInt("fk_idReceitasPlanos"),
                                                mealOptionItem1.getString("nome"),
                                                4,
                                                mealOptionItem1.getString("quantidade"),
                                                mealOptionItem1.getString("unidadesAbreviatura"),
                                                mealOptionItem1.getString("unidadesDescricao"),
                                                mealOptionItem1.getString("calorias"),
                                                mealOptionItem1.getInt("idUnidades"),
                                                mealOptionItem1.getString("idDosagemAlimentos").equals("null") ? 0 : mealOptionItem1.getInt("idDosagemAlimentos")
                                        );

                                        if(mealOptionItem1.has("ultimaQuantidade") && !mealOptionItem1.getString("ultimaQuantidade").equals("null")){
                                            mealOptionItem.quantidadeRegRec = mealOptionItem1.getString("ultimaQuantidade");
                                        }

                                        if(mealOptionItem1.has("ultimaIdDosagemAlimentos") && !mealOptionItem1.getString("ultimaIdDosagemAlimentos").equals("null")){
                                            mealOptionItem.choosenDosage = mealOptionItem1.getInt("ultimaIdDosagemAlimentos");
                                            mealOptionItem.unidadesAbreviaturaAux = mealOptionItem1.getString("unidadesAbreviaturaAux");
                                            mealOptionItem.unidadesDescricaoAux = mealOptionItem1.getString("unidadesDescricaoAux");
                                        }

                                        if (mealOptionItem1.has("imgUrl")) {
                                            mealOptionItem.imgUrl = mealOptionItem1.getString("imgUrl");
                                        }

                                        mealOptionItem.fk_idListaEquivalentes = mealOptionItem1.has("fk_idListaEquivalentes") && !mealOptionItem1.getString("fk_idListaEquivalentes").equals("null") ? mealOptionItem1.getInt("fk_idListaEquivalentes") : 0;
                                        mealOptionItem.idExtra = mealOptionItem1.getInt("fk_idAlimentos");
                                        mealOptionItem.mainId = mealOptionItem1.getInt("fk_idAlimentos");

                                        // The finished match uses the recipe plan id, the food id
                                        // and the option id together.
                                        JSONObject tmp = checkIfFoddWithAlternativeIsFinished(
                                                finished,
                                                mealOptionItem1.getInt("fk_idReceitasPlanos"),
                                                mealOptionItem1.getInt("fk_idAlimentos"),
                                                idOpcoes
                                        );

                                        if(tmp != null){
                                            mealOptionItem.finished = true;
                                            mealOptionItem.finishedRegist = tmp.getString("registo");
                                            mealOptionItem.finishedUnidade = tmp.getString("descricao");
                                        }

                                        if(mealOptionItem1.has("ordemOpcao"))
                                            mealOptionItem.ordem = mealOptionItem1.getInt("ordemOpcao");
                                        else
                                            mealOptionItem.ordem = 999;

                                        // Each listed alternative becomes its own type 4 item with
                                        // its own finished state and is added to this item's
                                        // alternativas. Unlike the substitute case above, the main
                                        // item is not switched to any of them.
                                        JSONArray listaDeAlternativas = new JSONArray();
                                        if (mealOptionItem1.has("listaDeAlternativas")) {
                                            listaDeAlternativas = mealOptionItem1.getJSONArray("listaDeAlternativas");
                                        }

                                        for (int m = 0; m < listaDeAlternativas.length(); m++) {
                                            JSONObject mealOptionItem2 = listaDeAlternativas.getJSONObject(m);
                                            MealOptionItem mealOptionItem1_ = new MealOptionItem(
                                                    mealOptionItem2.getInt("fk_idReceitasPlanos"),
                                                    mealOptionItem2.getString("nome"),
                                                    4,
                                                    mealOptionItem2.getString("quantidade"),
                                                    mealOptionItem2.getString("unidadesAbreviatura"),
                                                    mealOptionItem2.getString("unidadesDescricao"),
                                                    mealOptionItem2.getString("calorias"),
                                                    mealOptionItem2.getInt("idUnidades"),
                                                    mealOptionItem2.getString("idDosagemAlimentos").equals("null") ? 0 : mealOptionItem2.getInt("idDosagemAlimentos")
                                            );
                                            if (mealOptionItem2.has("imgUrl"))
                                                mealOptionItem1_.imgUrl = mealOptionItem2.getString("imgUrl");
                                            mealOptionItem1_.idExtra = mealOptionItem2.getInt("fk_idAlimentos");

                                            JSONObject tmp1 = checkIfFoddWithAlternativeIsFinished(
                                                    finished,
                                                    mealOptionItem2.getInt("fk_idReceitasPlanos"),
                                                    mealOptionItem2.getInt("fk_idAlimentos"),
                                                    idOpcoes
                                            );

                                            if(tmp1 != null){
                                                mealOptionItem1_.finished = true;
                                                mealOptionItem1_.finishedRegist = tmp1.getString("registo");
                                                mealOptionItem1_.finishedUnidade = tmp1.getString("descricao");
                                            }

                                            mealOptionItem.alternativas.add(mealOptionItem1_);
                                        }

                                        mealOptionTmp.mealOptionItems.add(mealOptionItem);
                                    }




                                    JSONArray receitas = new JSONArray();
                                    if(mealOption.has("receitas")){
                                        receitas = mealOption.getJSONArray("receitas");
                                    }

                                    // Whole recipes: type 2, with the quantity taken from
                                    // dosePlano. Both unit strings are the localized dose label,
                                    // lower-cased in the app's chosen locale. The seven-argument
                                    // constructor is used here, so no unit or dosage id is passed.
                                    for (int l = 0; l < receitas.length(); l++) {
                                        JSONObject mealOptionItem1 = receitas.getJSONObject(l);
                                        MealOptionItem mealOptionItem = new MealOptionItem(
                                                mealOptionItem1.getInt("fk_idReceitas"),
                                                mealOptionItem1.getString("nome"),
                                                2,
                                                mealOptionItem1.getString("dosePlano"),
                                                activeContext.getSafeString(R.string.dose_s).toLowerCase(VirtualGymMainLoginActivity.getMyLocale()),
                                                activeContext.getSafeString(R.string.dose_s).toLowerCase(VirtualGymMainLoginActivity.getMyLocale()),
                                                mealOptionItem1.getString("sumCalorias")
                                        );

                                        if(mealOptionItem1.has("ultimaQuantidade") && !mealOptionItem1.getString("ultimaQuantidade").equals("null")){
                                            mealOptionItem.quantidadeRegRec = mealOptionItem1.getString("ultimaQuantidade");
                                        }

                                        if (mealOptionItem1.has("imgUrl"))
                                            mealOptionItem.imgUrl = mealOptionItem1.getString("imgUrl");

                                        JSONObject tmp = checkIfReceipisIsFinished(finished, mealOptionItem1.getInt("fk_idReceitas"), idOpcoes);

                                        // For a finished recipe, the recorded amount from registo
                                        // replaces any ultimaQuantidade copied above.
                                        if(tmp != null){
                                            mealOptionItem.finished = true;
                                            mealOptionItem.quantidadeRegRec = tmp.getString("registo");
                                        }

                                        // Recipes get 1000 plus their index; for example, the
                                        // third recipe gets 1002.
                                        mealOptionItem.ordem = 1000 + l;
                                        mealOptionTmp.mealOptionItems.add(mealOptionItem);
                                    }

                                    // Sorts the option's items by MealOptionItem's own ordering
                                    // before the option is stored in the meal.
                                    Collections.sort(mealOptionTmp.mealOptionItems);
                                    meal.mealOptions.add(mealOptionTmp);
                                }

                                foodPlan.mealsByPlan.get(idTiposPlanoAlimentar).add(meal);
                            }
                        }

                        // The plan id is recorded only after the whole reply has parsed. If
                        // parsing throws partway, it stays 0 from the clear above, so the next
                        // call with the same id clears and reloads.
                        foodPlan.idPlanoAlimentar = planId;
                        interfaceCallback.sucess();


                    } else if (obj.has("title") && obj.has("message")) {
                        interfaceCallback.failure(obj.getString("title"), obj.getString("message"));
                    } else {
                        interfaceCallback.failure(activeContext.getSafeString(R.string.no_comunication), activeContext.getSafeString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    interfaceCallback.failure(activeContext.getSafeString(R.string.no_comunication), activeContext.getSafeString(R.string.no_comunication_message));
                }
                // Hides the dialog after a full load, a server error or a parse error.
                progress.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP error: the state is left as it was, which is already wiped if
                // the plan id changed.
                interfaceCallback.failure(activeContext.getSafeString(R.string.no_comunication), activeContext.getSafeString(R.string.no_comunication_message));
                progress.hideProgress();
            }
        });
    }


    /**
     * Builds the title from number and descricao. With a real descricao, it gives the numbered
     * label formatted with number, then descricao; a separator goes between them when
     * combineDescricao is false and descricao has non-space text. Example: number "4", descricao
     * "Cut", combineDescricao false gives the label for 4, then "  |  Cut". Without a descricao,
     * false uses a different label formatted with number, and true returns an empty string.
     */
    public String getFoodPlanTitle(MainActivity activeContext, Boolean combineDescricao){
        StringBuilder toReturn = new StringBuilder();

        // descricao can be the literal "null" because getString turns a JSON null into that text.
        if(!descricao.equals("") && !descricao.equals("null")) {
            String toDel = activeContext.getSafeString(R.string.numero_esquema_sem_label);
            toReturn.append(String.format(toDel, number));

            // A descricao made only of spaces passes the check above but gets no separator, so the
            // title ends with those spaces.
            if(!combineDescricao && !descricao.replace(" ", "").equals(""))
                toReturn.append("  |  ");

            toReturn.append(descricao);
        } else if(!combineDescricao){
            String toDel = activeContext.getSafeString(R.string.edit_train_plan_4);
            toReturn.append(String.format(toDel, number));
        }

        return toReturn.toString();
    }


}

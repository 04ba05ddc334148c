/*
 * Sends a client's meal-plan actions to the nutrition API as JSON POSTs and passes each reply to
 * the screen and to caller callbacks. Each request method lazily fetches the shared progress
 * dialog, builds a JSON body from ids and meal items, and posts it through RestClient to an
 * apiNutritionMonthlyPlan.php method. Each reply carries a success flag whose key is named after
 * the method. On success with an empty or absent message the caller's successAction runs at once;
 * with a message it waits until the user taps the dialog button. Errors show a dialog and, except
 * in finalizeFoodPlan, call notSuccessAction; finalizeFoodPlan also rewrites the passed meal data
 * in place before posting.
 */
package com.belvidex.Buganvilia.foodplan;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request helpers; every method needs an Activity for string resources, dialogs
 * and the HTTP call's context.
 */
public class NutritionRequests {

    /**
     * Shared by all request methods, which each assign it from getInstance on first use, so show
     * and hide calls from overlapping requests act on this one field.
     */
    public static LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Callback pair handed to each request. A request can reach neither, one or, in
     * startMealOptionByClient with sucessOnCall set, both; finalizeFoodPlan only ever calls
     * successAction.
     */
    public interface NutritionRequestsActions {
        void successAction();
        void notSuccessAction();
    }

    /**
     * Starts or, with finalize true, finishes one meal option in a plan history entry. When
     * sucessOnCall is true the caller is told of success before the request is sent and no
     * progress dialog is shown; a later server error still shows a dialog and calls
     * notSuccessAction.
     */
    public static void startMealOptionByClient(final Activity activity, final int idOpcoesRefeicoes, int idHistoricoPlanoAlimentar, boolean finalize,final NutritionRequestsActions actions,final boolean sucessOnCall) {
        if (customProgres == null) customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("fk_idOpcoesRefeicoes", idOpcoesRefeicoes);
            jsonParams.put("fk_idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
            // The finalize key is only added when finishing; its absence is what marks a start
            // request.
            if (finalize) {
                jsonParams.put("finalize", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Optimistic path: successAction fires here, so the success branch below skips it to avoid
        // a second call.
        if(sucessOnCall)
            actions.successAction();
        else
            customProgres.showProgress(activity, activity.getString(R.string.wait_progress_dialog_message), true);
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        RestClient.postJson(activity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=startOrFinishMealOptionByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String JSONstring = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonMainNode = new JSONObject(JSONstring);
                    // getString turns a numeric flag into text, so both 1 and "1" pass; a missing
                    // key or non-numeric value throws and falls into the catch, which is handled
                    // like a lost connection.
                    if (Integer.parseInt(jsonMainNode.getString("successStartOrFinishMealOptionByClient")) == 1) {
                        if(!sucessOnCall){
                            if(!jsonMainNode.has("message") || jsonMainNode.getString("message").equals("")) {
                                actions.successAction();
                            }else {
                                // Built with a null-listener label first so the final variable
                                // exists, then relabelled below with a listener that refers to it;
                                // successAction is deferred until the user taps the button.
                                final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(activity, jsonMainNode.getString("title"), jsonMainNode.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
                                dialog.setNegativeLabel(activity.getString(R.string.settings_fragment_4), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        actions.successAction();
                                        dialog.hideDialog();
                                    }
                                });
                                dialog.showDialog();
                            }
                        }
                    }else {
                        new LayoutUtilities.CustomDialog(activity, jsonMainNode.getString("title"), jsonMainNode.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null).showDialog();
                        actions.notSuccessAction();
                    }
                } catch (Exception ex) {
                    new LayoutUtilities.CustomDialog(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message)).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null).showDialog();
                    actions.notSuccessAction();
                }
                // Hiding is delayed by 500 ms on a Handler bound to this callback thread's Looper,
                // and runs after every parsed outcome, including the optimistic one where no
                // progress was shown.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        customProgres.hideProgress();
                    }
                }, 500);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP failure: the progress is hidden at once, unlike the delayed hide
                // in onSuccess.
                customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message)).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null).showDialog();
                actions.notSuccessAction();
            }
        });
    }

    /**
     * Finalizes a whole food plan. With finalizeAllOptions it also sends, for each meal, the items
     * of its automatically finishable option and a finalize entry for that option. Afterwards
     * mealsData is edited in place whether or not the request later succeeds.
     */
    public static void finalizeFoodPlan(Activity activity, int idHistoricoPlanoAlimentar, final NutritionRequestsActions actions, boolean finalizeAllOptions, ArrayList<Meal> mealsData) {
        if (customProgres == null) customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without finalizeAllOptions the body holds only idHistoricoPlanoAlimentar.
        if(finalizeAllOptions){
            JSONArray itemsToFinalize = new JSONArray();
            JSONArray optionsToFinalize= new JSONArray();
            for(Meal meal : mealsData){
                for(int i=0;i<meal.mealOptions.size();i++){
                    MealOption mealOption = meal.mealOptions.get(i);
                    // Only the first option per meal with finishExerciseAutomatic set is used,
                    // because of the break below. Example: options A (false), B (true), C (true)
                    // send B's items and B only.
                    if(mealOption.finishExerciseAutomatic){
                        for(MealOptionItem mealOptionItem : mealOption.mealOptionItems){
                            JSONObject jsonItem = new JSONObject();
                            try {
                                jsonItem.put("fk_idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
                                jsonItem.put("fk_idOpcoesRefeicoes", mealOption.id);
                                // The recorded amount is the item's own quantidade, since no user
                                // entry exists for automatically finished items.
                                jsonItem.put("registo", mealOptionItem.quantidade);
                                // Types 1, 3 and 4 carry a food and a dosage. Type 4 sends its id
                                // as the recipe and idExtra as the food. Types 1 and 3 send
                                // idExtra as a substitute only when it is non-zero and differs
                                // from id. Example: id 12, idExtra 30 gives fk_idAlimentos 12 and
                                // fk_idAlimentosSubstituto 30; idExtra 0 or 12 gives
                                // fk_idAlimentos 12 alone.
                                if(mealOptionItem.type == 1 || mealOptionItem.type == 4 || mealOptionItem.type == 3){
                                    if(mealOptionItem.type == 4){
                                        jsonItem.put("fk_idReceitasPlanos", mealOptionItem.id);
                                        jsonItem.put("fk_idAlimentos", mealOptionItem.idExtra);
                                    }else {
                                        if(mealOptionItem.id != mealOptionItem.idExtra && mealOptionItem.idExtra != 0) {
                                            jsonItem.put("fk_idAlimentos", mealOptionItem.id);
                                            jsonItem.put("fk_idAlimentosSubstituto", mealOptionItem.idExtra);
                                        }else
                                            jsonItem.put("fk_idAlimentos", mealOptionItem.id);
                                    }
                                    // Dosage choice: choosenDosage 0 means units, any other
                                    // non-null value is a dosage id, and null falls back to
                                    // idDosagemAlimentos when non-zero, else units. Example: null,
                                    // 0 and idUnidades 5 give fk_idUnidades 5.
                                    if(mealOptionItem.choosenDosage!=null && mealOptionItem.choosenDosage==0)
                                        jsonItem.put("fk_idUnidades", mealOptionItem.idUnidades);
                                    else if(mealOptionItem.choosenDosage!=null)
                                        jsonItem.put("fk_idDosagemAlimentos", mealOptionItem.choosenDosage);
                                    else if(mealOptionItem.idDosagemAlimentos != 0)
                                        jsonItem.put("fk_idDosagemAlimentos", mealOptionItem.idDosagemAlimentos);
                                    else
                                        jsonItem.put("fk_idUnidades", mealOptionItem.idUnidades);
                                }else if(mealOptionItem.type == 2){
                                    // Type 2 is a recipe only, with no dosage; any other type
                                    // sends just the option, history and registo keys.
                                    jsonItem.put("fk_idReceitasPlanos", mealOptionItem.id);
                                }
                                itemsToFinalize.put(jsonItem);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        JSONObject jsonOption = new JSONObject();
                        try {
                            jsonOption.put("fk_idOpcoesRefeicoes", mealOption.id);
                            jsonOption.put("fk_idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
                            jsonOption.put("finalize", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        optionsToFinalize.put(jsonOption);
                        break;
                    }
                }
            }
            try {
                // The options array is stored under the singular key optionToFinalize, which is
                // the name this request sends.
                jsonParams.put("itemsToFinalize", itemsToFinalize);
                jsonParams.put("optionToFinalize", optionsToFinalize);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //switch each item to the alternative whose idExtra matches its main id
        for(Meal meal: mealsData){
            // Runs for every option, not only the finalized ones, and after the JSON is built, so
            // the body reflects the items before switching.
            for(int i=0;i<meal.mealOptions.size();i++){
                MealOption mealOption = meal.mealOptions.get(i);
                for(MealOptionItem mealOptionItem : mealOption.mealOptionItems){
                    if(mealOptionItem.alternativas!=null && mealOptionItem.alternativas.size()>0){
                        for(MealOptionItem mealOptionItemAlt : mealOptionItem.alternativas){
                            // Only the first alternative whose idExtra equals the item's mainId is
                            // applied. This runs before the removal pass, so the chosen
                            // alternative may be a user-added one that is then dropped from the
                            // list.
                            if(mealOptionItemAlt.idExtra==mealOptionItem.mainId){
                                mealOptionItem.changeToAlternative(mealOptionItemAlt);
                                break;
                            }
                        }
                    }
                }
            }
        }
        //drop the alternatives added by the user
        for(Meal meal: mealsData){
            for(int i=0;i<meal.mealOptions.size();i++){
                MealOption mealOption = meal.mealOptions.get(i);
                for(MealOptionItem mealOptionItem : mealOption.mealOptionItems){
                    if(mealOptionItem.alternativas!=null && mealOptionItem.alternativas.size()>0){
                        // Matches are collected first and removed afterwards, because removing
                        // from the list inside its own for-each loop would throw
                        // ConcurrentModificationException.
                        ArrayList<MealOptionItem> remove = new ArrayList<>();
                        for(MealOptionItem mealOptionItemAlt : mealOptionItem.alternativas){
                            if(mealOptionItemAlt.byUser==1){
                                remove.add(mealOptionItemAlt);
                            }
                        }
                        for(MealOptionItem mealOptionItemAlt : remove){
                            mealOptionItem.alternativas.remove(mealOptionItemAlt);
                        }
                    }
                }
            }
        }
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // Progress is shown only after the local edits, just before posting.
        customProgres.showProgress(activity, activity.getString(R.string.wait_progress_dialog_message), true);
        RestClient.postJson(activity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=finalizeFoodPlan", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String JSONstring = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonMainNode = new JSONObject(JSONstring);
                    if (Integer.parseInt(jsonMainNode.getString("successFinalizeFoodPlan")) == 1) {
                        // With a message, the progress stays up until the user taps the button,
                        // which then calls successAction and hides both.
                        if(!jsonMainNode.has("message") || jsonMainNode.getString("message").equals("")) {
                            customProgres.hideProgress();
                            actions.successAction();
                        }else {
                            final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(activity, jsonMainNode.getString("title"), jsonMainNode.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
                            dialog.setNegativeLabel(activity.getString(R.string.settings_fragment_4), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    actions.successAction();
                                    dialog.hideDialog();
                                    customProgres.hideProgress();
                                }
                            });
                            dialog.showDialog();
                        }
                    }else{
                        // A server-side refusal shows the server's title and message and hides
                        // progress, with no callback to the caller.
                        new LayoutUtilities.CustomDialog(activity, jsonMainNode.getString("title"), jsonMainNode.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null).showDialog();
                        customProgres.hideProgress();
                    }
                } catch (Exception ex) {
                    new LayoutUtilities.CustomDialog(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message)).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null).showDialog();
                    customProgres.hideProgress();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message)).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Convenience overload that always shows the progress dialog.
     */
    public static void addMealRegistByClient(Activity activity, MealOptionItem mealOptionItem, Integer idHistoricoPlanoAlimentar, Integer idOpcoesRefeicoes, String registo, final NutritionRequestsActions actions) {
        addMealRegistByClient(activity,mealOptionItem,idHistoricoPlanoAlimentar,idOpcoesRefeicoes,registo,actions,true);
    }

    // prefixes "x " when the dosage starts with a digit
    public static String procesarDosagem(String dosagem){
        // An empty string throws on charAt and a null throws on the call, and both are swallowed,
        // so "" and null come back unchanged. Example: "2 colheres" becomes "x 2 colheres", "meia"
        // stays as is.
        try{
            String primerCaracter=String.valueOf(dosagem.charAt(0));
            Integer.parseInt(primerCaracter);
            dosagem="x "+dosagem;
        }catch (Exception e){}

        return dosagem;
    }

    /**
     * Records one item the client ate under a meal option, with registo passed through as given.
     * The item-to-key mapping matches the one finalizeFoodPlan uses for each item.
     */
    public static void addMealRegistByClient(Activity activity, MealOptionItem mealOptionItem, Integer idHistoricoPlanoAlimentar, Integer idOpcoesRefeicoes, String registo, final NutritionRequestsActions actions, boolean showProgress) {
        if (customProgres == null) customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("fk_idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
            jsonParams.put("fk_idOpcoesRefeicoes", idOpcoesRefeicoes);
            jsonParams.put("registo", registo);
            // Same rules as in finalizeFoodPlan: types 1, 3 and 4 send a food with a substitute or
            // recipe as needed, then a unit or dosage id; type 2 sends only the recipe.
            if (mealOptionItem.type == 1 || mealOptionItem.type == 4 || mealOptionItem.type == 3) {
                if(mealOptionItem.type == 4) {
                    jsonParams.put("fk_idReceitasPlanos", mealOptionItem.id);
                    jsonParams.put("fk_idAlimentos", mealOptionItem.idExtra);
                }else {
                    if(mealOptionItem.id != mealOptionItem.idExtra && mealOptionItem.idExtra != 0) {
                        jsonParams.put("fk_idAlimentos", mealOptionItem.id);
                        jsonParams.put("fk_idAlimentosSubstituto", mealOptionItem.idExtra);
                    }else
                        jsonParams.put("fk_idAlimentos", mealOptionItem.id);
                }
                if(mealOptionItem.choosenDosage!=null && mealOptionItem.choosenDosage==0)
                    jsonParams.put("fk_idUnidades", mealOptionItem.idUnidades);
                else if(mealOptionItem.choosenDosage!=null)
                    jsonParams.put("fk_idDosagemAlimentos", mealOptionItem.choosenDosage);
                else if(mealOptionItem.idDosagemAlimentos != 0)
                    jsonParams.put("fk_idDosagemAlimentos", mealOptionItem.idDosagemAlimentos);
                else
                    jsonParams.put("fk_idUnidades", mealOptionItem.idUnidades);
            }else if(mealOptionItem.type == 2){
                jsonParams.put("fk_idReceitasPlanos", mealOptionItem.id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // With showProgress false nothing is shown, yet every callback below still calls
        // hideProgress.
        if(showProgress)
            customProgres.showProgress(activity, activity.getString(R.string.wait_progress_dialog_message), true);
        RestClient.postJson(activity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=addMealRegistByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String JSONstring = new String(responseBody,StandardCharsets.UTF_8);
                try {
                    JSONObject jsonMainNode = new JSONObject(JSONstring);
                    if (Integer.parseInt(jsonMainNode.getString("successAddMealRegistByClient")) == 1) {
                        // Here the message key must be present; a reply without it throws and ends
                        // in the catch, which calls notSuccessAction.
                        if(jsonMainNode.getString("message").equals("")) {
                            customProgres.hideProgress();
                            actions.successAction();
                        } else {
                            final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(activity, jsonMainNode.getString("title"), jsonMainNode.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null);
                            dialog.setNegativeLabel(activity.getString(R.string.settings_fragment_4), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    actions.successAction();
                                    dialog.hideDialog();
                                }
                            });
                            dialog.showDialog();
                            // Progress is hidden as soon as the message dialog opens, while
                            // successAction still waits for the tap.
                            customProgres.hideProgress();
                        }
                    } else {
                        new LayoutUtilities.CustomDialog(activity, jsonMainNode.getString("title"), jsonMainNode.getString("message")).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null).showDialog();
                        actions.notSuccessAction();
                        customProgres.hideProgress();
                    }
                } catch (Exception ex) {
                    new LayoutUtilities.CustomDialog(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message)).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null).showDialog();
                    actions.notSuccessAction();
                    customProgres.hideProgress();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                // Unlike the other failure handlers in this class, the callback runs before the
                // error dialog is shown.
                actions.notSuccessAction();
                new LayoutUtilities.CustomDialog(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message)).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }



}

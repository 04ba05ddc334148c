/*
 * Shows the shopping list for a client's meal plan, loaded from the REST backend, and lets the
 * user clear every bought mark. It also reports purchase progress to the hosting activity when the
 * user leaves. onCreateView binds the views, reads the member number from shared preferences and
 * the plan id from the arguments, then starts the load. The loader, the clear button and the back
 * button all work on the shared items list, and each load replaces that list. If the load response
 * carries a non-2xx status, the fragment registers as a token observer and asks for a new token.
 * onTokenChange then reloads the list or logs out.
 */
package com.belvidex.Buganvilia.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange once a token
 * refresh it was asked for has finished.
 */
public class VirtualGymShoppingList extends Fragment implements TokenObserver {


    ImageView imageViewClear;
    private TextView cargoPlanoAlimentar, evaluationDate, evaluator, evaluationDescription;
    private ListView listViewShopping;
    MainActivity mainActivity;
    /**
     * Replaced by an empty list at the start of every load and again when the list part of a
     * response is parsed. Until a response arrives, the clear and back handlers iterate an empty
     * list.
     */
    private List<ListViewItem> items;
    private CustomListViewShoppingListNewAdapter adapter;
    /**
     * Set to "0" before the evaluation rows are read, then to the id of each row in turn, so it
     * ends with the last row's id.
     */
    private String idPlanoAlimentarSuplementacao;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private String numSocio;
    // Access Tokens
    private Subject mAccessTokenUtilities;
    // Integer that keeps track of request to reload items after token is valid
    private Integer requestToReload = null;

    /**
     * Stays 0 when no arguments were given. The loader then leaves the plan id out of the request.
     */
    int idPlanoAlimentar;
    String descricao;
    /**
     * Static, so one value is shared by every instance of this fragment. onCreateView resets it to
     * false, and in this class only the clear button sets it to true.
     */
    static boolean update;
    /**
     * Must run before the first load, because the response handler writes into these views.
     */
    public void importarAssets(View v) {
        cargoPlanoAlimentar = (TextView)v.findViewById(R.id.cargoPlanoAlimentar);
        evaluationDate = (TextView)v.findViewById(R.id.textViewEvaluationDate);
        evaluationDescription = (TextView)v.findViewById(R.id.textViewEvaluationDescription);
        listViewShopping = (ListView)v.findViewById(R.id.shoppingListView);
        evaluator = (TextView)v.findViewById(R.id.textViewEvaluator);
        imageViewClear = v.findViewById(R.id.imageViewClear);
    }






    public VirtualGymShoppingList() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A freshly created view reports nothing on back until the clear button is used.
        update = false;

        View v = inflater.inflate(R.layout.shopping_list, container, false);

        mainActivity = ((MainActivity)getActivity());
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        importarAssets(v);

        // Without a stored member number, numSocio is the empty string and is sent as-is by the
        // loader.
        final SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        numSocio = prefs.getString("numSocio", "");

        // Without arguments, descricao keeps its field default and idPlanoAlimentar stays 0.
        if(getArguments() != null){
            idPlanoAlimentar = getArguments().getInt("idPlanoAlimentar", 0);
            descricao = getArguments().getString("descricao", "");
        }

        // Asynchronous: the listeners below are attached before any response is handled.
        getShoppingListOfClientMealPlanMobileNewVersion();
        imageViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                update = true;

                RequestParams params = new RequestParams();
                // Unlike the load request, this one sends the member number parsed to an integer.
                params.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
                // A value of 0 together with the plan id marks every item of that plan as not
                // bought.
                params.put("comprado", 0);
                params.put("fk_idPlanoAlimentar", idPlanoAlimentar);

                // The local marks are cleared before the request is sent, so the list updates at
                // once. If the server does not confirm, the list is reloaded from the server,
                // which restores its real state.
                for (ListViewItem it : items) {
                    it.selected = false;
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                RestClient.get("apiNutritionMonthlyPlan.php?method=updateBuyStatusShoppingList", params,  new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody, StandardCharsets.UTF_8);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // A missing key makes getInt throw. That goes to the catch, which
                            // shows the communication error and reloads.
                            Integer successUpdate = obj.getInt("successUpdateBuyStatusShoppingList");

                            // Any value other than 1 reloads the list to undo the local clearing
                            // done above.
                            if (successUpdate != 1) {
                                getShoppingListOfClientMealPlanMobileNewVersion();
                            }
                            // Shows the server's title and message only when both keys are
                            // present, whatever the update result was.
                            if (obj.has("title") && obj.has("message")) {
                                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, obj.getString("title"), obj.getString("message"));
                                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            }
                        } catch (JSONException e) {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                            getShoppingListOfClientMealPlanMobileNewVersion();
                        }
                    }

                    @Override
                    public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, byte[] bytes, Throwable throwable) {
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                        getShoppingListOfClientMealPlanMobileNewVersion();
                    }
                });

            }
        });

        mainActivity.setGoBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Calcular valores plan to set new progress circle
                int comprados = 0;
                // Counts the items currently marked as bought, including marks changed through the
                // adapter.
                for (ListViewItem it : items) {
                    if (it.selected) {
                        comprados++;
                    }
                }
                int total = items.size();
                // Truncated toward zero. With 3 of 8 bought, 3/8f*100 is 37.5, giving "37". With
                // an empty list, 0/0f is NaN, and casting NaN to int gives 0, so perc is "0".
                String perc = String.valueOf((int)(comprados / (float)total * 100));

                // Criar json object com dados para progress circle
                JSONObject body = new JSONObject();
                try {
                    body.put("comprados", comprados);
                    body.put("total", total);
                    body.put("perc", perc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The progress body is handed back only if the clear button was used since this
                // view was created; otherwise null is passed.
                mainActivity.closeCurrentFragment(update ? body.toString() : null, null);

            }
        });

        return v;
    }

    // Function to call webservice that fetches the shopping list of the client's meal plan
    private void getShoppingListOfClientMealPlanMobileNewVersion() {
        // Reset at once, so until the response arrives the handlers see an empty list.
        items = new ArrayList<>();


        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        // With plan id 0, the request carries only numSocio.
        if (idPlanoAlimentar != 0){
            params.put("idPlanoAlimentar", idPlanoAlimentar);
        }

        // The token is re-read from preferences on every load. If none is stored, a fixed literal
        // default is used.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiNutritionMonthlyPlan.php?method=getShoppingListOfClientMealPlanMobileNewVersion", params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String response = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject obj = new JSONObject(response);
                    // A status outside 200–299 in the body is treated as a token problem. The
                    // fragment subscribes, starts a token refresh that receives the progress
                    // dialog, and returns without reading the list. The reload happens later
                    // through onTokenChange.
                    if(obj.has("status") && (obj.getInt("status") < 200 || obj.getInt("status") > 299)){
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymShoppingList.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(response);
                    // 0 -> user anda sem plano alimentar
                    if (Integer.parseInt(obj.getString("successGetShoppingListOfClientMealPlanMobileNewVersion")) == 0) {
                        customProgres.hideProgress();
                    }

                    // 1 -> user anda com plano alimentar
                    else if (Integer.parseInt(obj.getString("successGetShoppingListOfClientMealPlanMobileNewVersion")) == 1) {
                        JSONObject obj_evaluations = new JSONObject(response);
                        JSONArray geralArray = obj_evaluations.getJSONArray("getLastFoodPlanEvaluation");
                        idPlanoAlimentarSuplementacao = "0";
                        // Each row overwrites the same header views, so the last evaluation in the
                        // array is the one shown.
                        for (int i = 0; i < geralArray.length(); i++) {
                            JSONObject step = geralArray.getJSONObject(i);

                            // Both formats are built per row with the login locale. They turn a
                            // "yyyy-MM-dd HH:mm:ss" timestamp into "dd-MM-yyyy".
                            SimpleDateFormat fmtData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
                            SimpleDateFormat fmtExtenso = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
                            Date data = null;
                            try {

                                data = fmtData.parse(step.getString("dateRegisto"));

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            String dataExtenso = fmtExtenso.format(data);


                            idPlanoAlimentarSuplementacao = step.getString("id");
                            evaluationDate.setText(dataExtenso);
                            // The description comes from the fragment arguments, not from the
                            // response.
                            evaluationDescription.setText(descricao);
                            evaluator.setText(step.getString("nickname"));
                            cargoPlanoAlimentar.setText(R.string.label_nutricionista);

                        }

                        // The progress dialog closes before the list rows are parsed.
                        customProgres.hideProgress();

                        // This list is handed to the adapter below. The clear and back handlers
                        // therefore see the same objects the adapter shows.
                        items = new ArrayList<>();
                        JSONObject obj_lists = new JSONObject(response);
                        JSONArray geralArray_lists = obj_lists.getJSONArray("getShoppingListOfClientMealPlanMobile");
                        for (int i = 0; i < geralArray_lists.length(); i++) {

                            JSONObject step = geralArray_lists.getJSONObject(i);

                            int fk_idAlimentos = step.getInt("fk_idAlimentos");
                            String nome = step.getString("nome");
                            String local = step.getString("local");
                            String quantidade = step.getString("quantidade");
                            String abreviatura = step.getString("abreviatura");
                            // Only 1 counts as bought; any other integer gives false.
                            Boolean comprado = step.getInt("comprado") == 1;

                            items.add(new ListViewItem(fk_idAlimentos, nome, local, quantidade, abreviatura, comprado));

                        }

                        // A new adapter is built on each successful load and is given the plan id
                        // together with the items.
                        adapter = new CustomListViewShoppingListNewAdapter(mainActivity, items, idPlanoAlimentar);

                        listViewShopping.setAdapter(adapter);


                    }

                } catch (JSONException e) {
                    customProgres.hideProgress();
                    e.printStackTrace();
                }
            }


            @Override
            public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, byte[] bytes, Throwable throwable) {
                // On a network failure, the dialog is closed and an error is shown, with no retry.
                customProgres.hideProgress();
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });

    }

    // Custom Dialog
    public void showAlertDialogMessage(String title, String alertDescription) {
        // The dialog has only a negative button, labelled with a settings string, and no click
        // action.
        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, title, alertDescription);
        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }

    /**
     * A result of 1 means the refresh worked, so the list is requested again with the new token.
     * Any other result logs the user out.
     */
    @Override
    public void onTokenChange(Integer result) {
        if(result == 1){
            getShoppingListOfClientMealPlanMobileNewVersion();
        } else {
            mainActivity.logout();
        }
    }

    /**
     * A non-static inner class holding one shopping row. selected starts as the server's bought
     * flag; the clear button sets it to false, and the back button counts it.
     */
    public class ListViewItem {

        public int fk_idAlimentos;
        public String nomeAlimento, local, quantidade, abreviatura;
        public Boolean selected = false;

        public ListViewItem(int fk_idAlimentos, String nomeAlimento, String local, String quantidade, String abreviatura, Boolean selected) {
            this.fk_idAlimentos = fk_idAlimentos;
            this.nomeAlimento = nomeAlimento;
            this.local = local;
            this.quantidade = quantidade;
            this.abreviatura = abreviatura;
            this.selected = selected;
        }
    }
}

/*
 * Shows a read-only summary of one food plan history record. onCreateView binds the views, reads
 * the history id from the arguments and starts getFoodPlanHistoryResume. That method's HTTP
 * callback stores the plan header fields and the allRegs array, then calls setLayout to build the
 * screen. setLayout groups the rows into one card per meal and option, lists each food with its
 * quantity and unit, and collects the distinct units for a legend dialog. A progress dialog is
 * shown before the request and hidden in each response branch; an empty result or the apply button
 * reloads the food plan menu instead.
 */
package com.belvidex.Buganvilia.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.dialog.CustomDialogToListStringItems;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymFoodPlanResumeFragment extends Fragment {

    /**
     * Shared progress dialog obtained in importarAssets; shown before the request and hidden in
     * every branch of the response handler.
     */
    private LayoutUtilities.CustomProgressDialog customProgres = null;
    MainActivity mainActivity;
    SharedPreferences prefs;
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatDisplay;
    /**
     * History record to summarise; stays 0 when the fragment is created without arguments, and is
     * sent unchanged to the server.
     */
    int idHistoricoPlanoAlimentar = 0;
    /**
     * Plan header values copied from the response's planInfo object; only set when allRegs is
     * non-empty, just before setLayout reads them.
     */
    String descricaoPlano = "", descricaoTipoPlano = "", dateRegisto = "", dataRegisto = "", dataFinalizacao = "";
    LinearLayout linearLayoutNotFinishExercises, linearLayoutApply;
    Button buttonApply;
    /**
     * Food rows from the last successful response, one JSON object per food item; setLayout
     * iterates it and needs it assigned first.
     */
    JSONArray allRegs;
    TextView textViewScheme, textViewPlan, textViewTime, textViewDate;
    ImageView imageViewLegend, imageViewTime, imageViewDate;
    View viewShadow;

    /**
     * Must run before any request or layout code, because it fills the view fields, preferences
     * and progress dialog that those methods dereference.
     */
    public void importarAssets(View v){
        //Recuperar assets
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        textViewScheme = v.findViewById(R.id.textViewScheme);
        textViewPlan = v.findViewById(R.id.textViewPlan);
        textViewTime = v.findViewById(R.id.textViewTime);
        textViewDate = v.findViewById(R.id.textViewDate);
        linearLayoutNotFinishExercises = v.findViewById(R.id.linearLayoutNotFinishExercises);
        buttonApply = v.findViewById(R.id.buttonApply);
        imageViewLegend = v.findViewById(R.id.imageViewLegend);
        viewShadow = v.findViewById(R.id.viewShadow);
        linearLayoutApply = v.findViewById(R.id.linearLayoutApply);
        imageViewTime = v.findViewById(R.id.imageViewTime);
        imageViewDate = v.findViewById(R.id.imageViewDate);
        simpleDateFormatDataBase=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDisplay=new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.trainning_plan_resume, container, false);
        // The cast requires the host activity to be MainActivity; this reference is used for
        // preferences, strings and navigation.
        mainActivity = (MainActivity)getActivity();

        // Views are bound before the request is made so the asynchronous callback can fill them.
        importarAssets(view);
        //Recuperar dados recebidos
        if (this.getArguments() != null) {
            idHistoricoPlanoAlimentar = this.getArguments().getInt("idHistoricoPlanoAlimentar", 0);
        }

        // The bottom menu fragment is reached through a static field that may not be set yet,
        // hence the null check.
        if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
            //Change background
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }

        // The inflated layout is returned still empty; it is populated later, when the server
        // answers.
        getFoodPlanHistoryResume();

        return view;
    }

    private void getFoodPlanHistoryResume(){
        //Proceder ao pedido
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        //Vamos ao servidor validar a informação recebida.
        RequestParams params = new RequestParams();
        // The member number comes from stored preferences and is an empty string when absent.
        params.put("numSocio", prefs.getString("numSocio", ""));
        params.put("idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);

        //Le token do recurso.
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The access token read from preferences is placed on the static RestClient field before
        // the call is made.
        RestClient.currentToken = prefs.getString("accessToken","accessToken");

        RestClient.get("apiNutritionMonthlyPlan.php?method=getFoodPlanHistoryResume", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String jsonString = null;
                // The raw body is decoded as UTF-8 before being parsed as JSON.
                jsonString = new String(response, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    // Any value other than 1 is handled as an error; a missing key throws
                    // JSONException and ends in the catch block.
                    Integer successInt = jsonObj.getInt("successGetFoodPlanHistoryResume");
                    if (successInt == 1) {
                        JSONObject planInfo = jsonObj.getJSONObject("planInfo");
                        allRegs = jsonObj.getJSONArray("allRegs");
                        // An empty row list leaves nothing to summarise, so the food plan menu is
                        // reloaded instead of showing an empty screen.
                        if (allRegs.length() > 0 ){
                            descricaoPlano = planInfo.getString("descricaoPlano");
                            descricaoTipoPlano = planInfo.getString("descricaoTipoPlano");
                            dateRegisto = planInfo.getString("dateRegisto");
                            dataRegisto = planInfo.getString("dataRegisto");
                            dataFinalizacao = planInfo.getString("dataFinalizacao");
                            setLayout();
                        } else {
                            mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, MenuTitles.title_Plano_Alimentar);
                        }
                        customProgres.hideProgress();
                    } else {
                        //Aconteceu um erro
                        if (jsonObj.has("title") && jsonObj.has("message")) {
                            // The server's own title and message are shown when both keys are
                            // present; otherwise a generic no-communication dialog is used.
                            LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, jsonObj.getString("title"), jsonObj.getString("message"));
                            customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                            customDialog.showDialog();
                        } else {
                            LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                            customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                            customDialog.showDialog();
                        }
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    // Malformed or incomplete JSON shows the same generic no-communication dialog
                    // as a network failure.
                    e.printStackTrace();
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                    customDialog.showDialog();
                    customProgres.hideProgress();
                }
            }

            // A non-2xx status or a connection error ends with the generic no-communication dialog
            // and the progress dialog hidden.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails (eg. 4XX status or no connection)
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                customDialog.showDialog();
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Builds the screen from the header fields and allRegs, so it must only run after the response
     * handler has filled them.
     */
    private void setLayout(){
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applying simply returns to the food plan menu and reloads it.
                mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, MenuTitles.title_Plano_Alimentar);
            }
        });

        LayoutInflater inflater = LayoutInflater.from(mainActivity);

        //--------------------- TOP --------------------------------------------
        textViewScheme.setText(descricaoPlano);
        textViewPlan.setText(descricaoTipoPlano);
        imageViewTime.setImageResource(R.drawable.calendar_menu);
        textViewTime.setText(dateRegisto);
        // Only the registration date row is used; the second date row is hidden with INVISIBLE
        // rather than GONE, so it keeps its space.
        imageViewDate.setVisibility(View.INVISIBLE);
        textViewDate.setVisibility(View.INVISIBLE);
        imageViewLegend.setVisibility(View.VISIBLE);

        // namesUnidades records the abbreviations already added, so unidades gets one legend entry
        // per distinct unit.
        ArrayList<String> namesUnidades = new ArrayList<>();
        ArrayList<VirtualGymInitFoodPlanStep2.Unidade> unidades = new ArrayList<>();

        // Cleared first so that rebuilding the layout does not duplicate cards.
        linearLayoutNotFinishExercises.removeAllViews();
        // previousView is the card being filled and linearLayout2 its item container; a card is
        // attached to the screen only when the next card starts or at the last row.
        View previousView = null;
        ArrayList<String> mealsAndOptions = new ArrayList<>();
        LinearLayout linearLayout2 = null;
        for (int i = 0; i < allRegs.length(); i++){
            try {
                JSONObject currentRegist = allRegs.getJSONObject(i);

                // A new card starts on the first row or when the meal##option key has not been
                // seen. Rows with a key already seen go into the card that is currently open, so
                // correct grouping needs the rows to arrive ordered by meal and option. Example:
                // keys A##1, A##1, B##2 give two cards holding two items and one item.
                if (!mealsAndOptions.contains(currentRegist.getString("descricaoRefeicao")+"##"+
                        currentRegist.getString("descricaoOpcao"))||previousView == null){
                    if (previousView != null){
                        linearLayoutNotFinishExercises.addView(previousView);
                    }
                    // Inflated with no parent, so its layout params are supplied when it is added
                    // to linearLayoutNotFinishExercises.
                    previousView = inflater.inflate(R.layout.non_finish_exercise_resume_2, null);
                    TextView textView = previousView.findViewById(R.id.textViewTitle);
                    TextView textView2 = previousView.findViewById(R.id.textViewSubTitle);
                    linearLayout2 = previousView.findViewById(R.id.linearLayout);
                    CheckBox checkBox = previousView.findViewById(R.id.checkBox);
                    // The summary is read-only, so the card's checkbox is removed from the layout.
                    checkBox.setVisibility(View.GONE);
                    textView.setText(currentRegist.getString("descricaoRefeicao"));
                    textView2.setVisibility(View.VISIBLE);
                    textView2.setText(currentRegist.getString("descricaoOpcao"));
                    linearLayout2.removeAllViews();
                    mealsAndOptions.add(currentRegist.getString("descricaoRefeicao")+"##"+
                            currentRegist.getString("descricaoOpcao"));
                }
                
                //View for current food item
                View view2 = inflater.inflate(R.layout.non_finish_exercise_resume_item_food_plan_2, null);
                TextView textView3 = view2.findViewById(R.id.textView);
                textView3.setText(currentRegist.getString("descricao"));
                TextView textViewUnits = view2.findViewById(R.id.textView2);
                textViewUnits.setVisibility(View.VISIBLE);
                //Set value text
                String units;
                String unidadesMedidaName = currentRegist.getString("abvRegisto");

                //Units dialog
                units = LayoutUtilities.processDosagem(unidadesMedidaName, true, 9);
                // When processDosagem returns an empty string, the raw abbreviation is shown
                // lowercased and no legend entry is made. Otherwise the resolved text is shown and
                // the abbreviation is registered once for the legend.
                if (units.equals("")){
                    units = unidadesMedidaName.toLowerCase();
                } else {
                    if (!namesUnidades.contains(currentRegist.getString("abvRegisto"))){
                        //Get units
                        String unitAbrv = currentRegist.getString("abvRegisto");
                        unidades.add(new VirtualGymInitFoodPlanStep2.Unidade(0,1,0,unitAbrv,units,""));
                        namesUnidades.add(currentRegist.getString("abvRegisto"));
                    }
                }
                // Shows quantity and unit in lowercase; for example registo "150" with units "G"
                // becomes "150 g".
                textViewUnits.setText(String.format("%s %s", currentRegist.getString("registo").toLowerCase(), units.toLowerCase()));
                linearLayout2.setPadding(LayoutUtilities.dp2px(mainActivity, 10), 0, 0, 0);
                linearLayout2.addView(view2);
                // The last card has no following card to trigger its attachment, so it is added
                // after its final item.
                if (i == allRegs.length()-1){
                    linearLayoutNotFinishExercises.addView(previousView);
                }
            } catch (JSONException e) {
                // A row missing a key is logged and the rest of that row is skipped; the loop
                // continues with the next row.
                e.printStackTrace();
            }
        }

        // The dialog is built up front from the collected units, and its counter decides whether
        // the legend icon is shown at all.
        CustomDialogToListStringItems customDialogToListStringItems = new CustomDialogToListStringItems(mainActivity, mainActivity.getSafeString(R.string.unidades_medida), unidades,
                null, null, 0, null, false);
        if (customDialogToListStringItems.getCounter()>0) {
            imageViewLegend.setVisibility(View.VISIBLE);
            imageViewLegend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialogToListStringItems.showDialog();
                }
            });
        } else {
            // With no resolved units there is nothing to explain, so the icon made visible earlier
            // is hidden again.
            imageViewLegend.setVisibility(View.GONE);
        }
    }
}

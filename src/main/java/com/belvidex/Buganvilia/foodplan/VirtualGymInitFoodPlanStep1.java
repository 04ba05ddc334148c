/*
 * Shows one food plan as a scrollable list of meals and lets the user pick a plan type, start it,
 * open meal options, finish free-text options and finish the whole plan. Loading goes through the
 * FoodPlan singleton's getMonthlyPlanMobile with this fragment as callback: sucess builds the
 * layout, and setServerDate starts a once-a-second duration counter. setLayout picks a plan index,
 * and changePlan switches the screen between not-started and started states before setAdapter
 * rebuilds the list with a header row in front. Starting a plan posts to the server and retries
 * after a token renewal. Finishing goes through NutritionRequests and ends in reload, which
 * refetches everything.
 */
package com.belvidex.Buganvilia.foodplan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.dialog.CustomBottomDialog;
import com.belvidex.Buganvilia.library.dialog.CustomFinishFoodPlanDialog;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.TitleAction;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is also the token observer, the title-bar action handler and the FoodPlan load
 * callback; the fields below are shared by the list adapter, the timer thread and the network
 * callbacks.
 */
public class VirtualGymInitFoodPlanStep1 extends Fragment implements TokenObserver, TitleAction, FoodPlan.FoodPlanInterface {

    /**
     * Progress overlay obtained in importarAssets and shown and hidden around the network calls.
     */
    LayoutUtilities.CustomProgressDialog customProgres;
    MainActivity mainActivity;
    /**
     * Shared FoodPlan singleton; allPlansIds, allPlansParameters and mealsByPlan are read from it
     * after each load.
     */
    FoodPlan foodPlan;
    /**
     * Stays null when the fragment has no arguments, and 0 when the arguments lack the key; it is
     * sent unchanged to the load and start requests.
     */
    Integer idPlanoAlimentar;
    private Subject mAccessTokenUtilities;
    /**
     * Set to 2 before a token renewal so that onTokenChange knows to repeat initPlan; null means
     * no request is pending.
     */
    private Integer requestToReload = null;
    /**
     * Set true when a finish flow or a finished item is seen.
     */
    boolean hasFinishedAtLeastOne = false;
    RecyclerView listViewExercises;
    /**
     * Index into foodPlan.allPlansIds for the plan shown; null until setLayout picks one, and kept
     * across reloads.
     */
    Integer currentPlanIndex;
    SharedPreferences prefs;
    TextView textViewDuration;

    LinearLayout linearLayoutFinalize, linearLayoutObs, linearLayoutDuration;
    Button buttonInitPlan;
    ImageView imageViewFinalize, imageViewObs;
    TextView textViewFinalize, textViewObs;
    /**
     * Created lazily in setDuration and reused by each one-shot tick.
     */
    Timer timer;
    /**
     * When true, the tick that runs next stops scheduling further ticks.
     */
    Boolean finishTimer = false ;
    /**
     * Opens the plan-type picker; built in setLayout and attached to the header title only when
     * there is more than one plan.
     */
    View.OnClickListener changeTypeListener;
    /**
     * serverDate is advanced one second per tick; startDate is the plan start, and calDiff shows
     * the difference between the two.
     */
    Calendar serverDate = null, startDate = null;
    SimpleDateFormat simpleDateFormatDataBase, simpleDateFormatHourDataBase, simpleDateFormatHourDisplay;
    CustomFinishFoodPlanDialog dialog;
    /**
     * Becomes true once any free-text option is rendered, and is never reset here.
     */
    boolean isTextPlan = false ;
    LinearLayoutManager linearLayoutManager;
    /**
     * List given to the adapter: a header Meal at index 0, then the meals of the current plan;
     * null means the next setLayout must rebuild it through changePlan.
     */
    ArrayList<Meal> mealArrayList;

    public VirtualGymInitFoodPlanStep1() {

    }

    // instancia/inicia todas as variaveis da vista
    public void importarAssets(View rootView) {
        // Needs mainActivity to be set already, so onCreateView assigns it before calling this
        // method.
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Parses full timestamps such as server dates and the plan registration date, in the app's
        // locale.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        listViewExercises = (RecyclerView) rootView.findViewById(R.id.listViewExercises);
        textViewDuration = (TextView) rootView.findViewById(R.id.textViewDuration);

        imageViewFinalize = (ImageView) rootView.findViewById(R.id.imageViewFinalize);
        textViewFinalize = (TextView) rootView.findViewById(R.id.textViewFinalize);

        imageViewObs = (ImageView) rootView.findViewById(R.id.imageViewObs);
        textViewObs = (TextView) rootView.findViewById(R.id.textViewObs);

        linearLayoutDuration = (LinearLayout) rootView.findViewById(R.id.linearLayoutDuration);
        linearLayoutFinalize = (LinearLayout) rootView.findViewById(R.id.linearLayoutFinalize);
        linearLayoutObs = (LinearLayout) rootView.findViewById(R.id.linearLayoutObs);

        buttonInitPlan = (Button) rootView.findViewById(R.id.buttonInitPlan);

        // Meal times arrive as "HH:mm:ss" and are shown as, for example, "08h30".
        simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatHourDisplay = new SimpleDateFormat("HH'h'mm", VirtualGymMainLoginActivity.getMyLocale());

        linearLayoutFinalize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to finish until the first load has filled the list.
                if(mealArrayList==null) return ;
                // The header row at index 0 is not a meal, so it is left out: with a header and
                // three meals the size is 4 and mealCount is 3.
                int mealCount = mealArrayList.size()-1,mealFinishedCount = 0 ;
                // Counts meals with at least one finalized option; the inner break stops a meal
                // with two finished options from being counted twice.
                for(Meal meal : mealArrayList){
                    if(meal.mealOptions!=null){
                        for(int i=0;i<meal.mealOptions.size();++i){
                            if (meal.mealOptions.get(i).finalizado ==1){
                                mealFinishedCount++;
                                break;
                            }
                        }
                    }
                }
                // The break leaves only the innermost item loop, so the scan keeps going over the
                // other options and meals.
                for(Meal meal : mealArrayList){
                    for(int i=0;i<meal.mealOptions.size();++i){
                        for(MealOptionItem moi : meal.mealOptions.get(i).mealOptionItems){
                            if(moi.finished){
                                hasFinishedAtLeastOne=true ;
                                break;
                            }
                        }
                    }
                }
                // When every meal already has a finalized option, the plan is finished right away
                // with false and no dialog is shown.
                if (mealCount == mealFinishedCount){
                    NutritionRequests.finalizeFoodPlan(mainActivity, getCurrentPlanParamenterAsInt("idHistoricoPlanoAlimentar"), new VirtualGymInitFoodPlanStep1FinishSuccessAction(VirtualGymInitFoodPlanStep1.this), false,mealArrayList);
                    return;
                }
                LayoutInflater inflater = LayoutInflater.from(mainActivity);
                // Otherwise the user is asked first: the negative button finishes with false, and
                // the positive one sets the flag and finishes with true.
                dialog = new CustomFinishFoodPlanDialog(mainActivity, inflater, mealArrayList, mainActivity.getSafeString(R.string.finish_food_plan_title), mainActivity.getSafeString(R.string.finish_food_plan_message));
                dialog.setButtonNegative(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NutritionRequests.finalizeFoodPlan(mainActivity, getCurrentPlanParamenterAsInt("idHistoricoPlanoAlimentar"), new VirtualGymInitFoodPlanStep1FinishSuccessAction(VirtualGymInitFoodPlanStep1.this), false,mealArrayList);
                    }
                });
                dialog.setButtonPositive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hasFinishedAtLeastOne = true;
                        NutritionRequests.finalizeFoodPlan(mainActivity, getCurrentPlanParamenterAsInt("idHistoricoPlanoAlimentar"), new VirtualGymInitFoodPlanStep1FinishSuccessAction(VirtualGymInitFoodPlanStep1.this), true,mealArrayList);
                    }
                });
                dialog.showDialog();
            }
        });
    }

    // anima a expansão da lista de opções
    private void expand(final View v,int position) {
        // Measures at the parent's exact width and unlimited height to learn the wrap-content
        // height before the view is shown.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // The view starts at 1 pixel and is made visible before the animation, so it grows from
        // almost nothing.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the last frame the height becomes WRAP_CONTENT instead of a fixed pixel
                // value, so later content changes can still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        Integer duration = (int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(duration);
        goToPostion(duration,position);
        v.startAnimation(a);
    }


    /**
     * After a 1 ms delay, scrolls the list only when the row at position is not fully visible at
     * the bottom, or lies at or above the first fully visible row.
     */
    private void goToPostion(final Integer duration , final Integer position ){
        // A zero duration means nothing grew, so no scroll is needed.
        if (duration==0)return ;
        listViewExercises.postDelayed(new Runnable() {
            @Override
            public void run() {

                int lastVisible = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                int lastTotallyVisible = linearLayoutManager.findLastVisibleItemPosition();
                int firstVisible = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                int firstTotallyVisible = linearLayoutManager.findFirstVisibleItemPosition();
                if (position > lastVisible || position <=firstVisible) {
                    listViewExercises.post(new Runnable() {
                        @Override
                        public void run() {
                            // Scrolls to the row above and then to the row itself, so the target
                            // row is the one scrolled to last.
                            listViewExercises.scrollToPosition(position-1);
                            listViewExercises.scrollToPosition(position);
                        }
                    });
                }
            }
        }, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the view.
        View rootView = inflater.inflate(R.layout.init_food_plan, container, false);
        mainActivity = (MainActivity) getActivity();

        // Must run before the load below, because its callbacks use the views and formats set up
        // here.
        importarAssets(rootView);

        if(getArguments() != null){
            idPlanoAlimentar = getArguments().getInt("idPlanoAlimentar",0);
        }

        foodPlan = FoodPlan.getSingletonInstance();
        // Asynchronous: results come back through sucess, setServerDate or failure on this
        // fragment.
        foodPlan.getMonthlyPlanMobile(customProgres,mainActivity,idPlanoAlimentar,null,this);

        return rootView;
    }

    /**
     * Forces a full refetch: ultimaChamadaMetodo is cleared on the singleton, and mealArrayList is
     * set to null so that setLayout runs changePlan again when sucess fires.
     */
    private void reload( ) {
        foodPlan.ultimaChamadaMetodo = null ;
        mealArrayList = null ;
        foodPlan.getMonthlyPlanMobile(customProgres,mainActivity,idPlanoAlimentar,null,this);
    }

    /**
     * Picks the plan to show, builds the plan-type picker listener and, on a fresh or reloaded
     * list, renders the chosen plan.
     */
    private void setLayout() {

        // On first load this picks the last plan already started, meaning its
        // idHistoricoPlanoAlimentar is not "0": for ids [5, 7, 9] with histories "0", "12", "0"
        // the index is 1; with none started it stays 0.
        if (currentPlanIndex == null) {
            currentPlanIndex = 0;
            for(int i=0;i<foodPlan.allPlansIds.size();++i){
                if(!foodPlan.allPlansParameters.get(foodPlan.allPlansIds.get(i)).get("idHistoricoPlanoAlimentar").equals("0")){
                    currentPlanIndex = i ;
                }
            }
        }
        // After a reload the list of plans can be shorter, so an index past the end falls back to
        // the first plan.
        if (currentPlanIndex > foodPlan.allPlansIds.size() - 1) {
            currentPlanIndex = 0;
        }

        changeTypeListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // Turns the header arrow up while the picker is open; a failed cast or
                    // drawable call is ignored.
                    LayoutUtilities.setRightDrawable(mainActivity, (TextView)v, R.drawable.seta_branco_up, LayoutUtilities.dp2px(mainActivity, 10));
                }catch (Exception e) {
                }
                final CustomBottomDialog dialog = new CustomBottomDialog(mainActivity);
                List<String> listTitleDesc = new ArrayList<String>();
                List<Integer> listTitleIcon = new ArrayList<Integer>();
                List<View.OnClickListener> listClickListner = new ArrayList<View.OnClickListener>();

                int i = 0;
                // One picker entry per plan, in allPlansIds order, so finalI matches the index
                // that changePlan expects.
                for(Integer id: foodPlan.allPlansIds){
                    listTitleDesc.add(foodPlan.allPlansParameters.get(id).get("descricaoPlano"));
                    listTitleIcon.add(R.drawable.transparent);
                    final int finalI = i;
                    listClickListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            changePlan(finalI);
                            try {
                                LayoutUtilities.setRightDrawable(mainActivity, (TextView)v, R.drawable.seta_branco_down, LayoutUtilities.dp2px(mainActivity, 10));
                            }catch (Exception e) {

                            }
                            dialog.dismissDialog();
                        }
                    });
                    ++i;
                }
                // Restores the down arrow when the picker closes without a choice.
                dialog.setOnDismissListner(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        try {
                            LayoutUtilities.setRightDrawable(mainActivity, (TextView)v, R.drawable.seta_branco_down, LayoutUtilities.dp2px(mainActivity, 10));
                        }catch (Exception e) {

                        }
                    }
                });
                dialog.setUPDialog(listTitleDesc, listTitleIcon, listClickListner);
                dialog.showDialog();
            }
        };
        // Only a null list triggers rendering, so a sucess callback that comes after the list was
        // built leaves the current display alone.
        if (mealArrayList == null) changePlan(currentPlanIndex);
    }


    // atualiza a cada segundo o valor do timer de realização do food plan
    private void setDuration(){
        // Without a server time there is no reference to count from.
        if(serverDate==null) return ;
        if(timer==null) timer = new Timer();
        try{
        // The first call comes from the load callback and later calls come from the Timer thread,
        // so the text update is posted to the UI thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                    textViewDuration.setText(calDiff());

            }
        });
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Advances the local copy of server time by one second instead of asking the
                // server again.
                serverDate.add(Calendar.SECOND, 1);
                if(!finishTimer){
                    // Stops the chain once the fragment is detached from its activity.
                    if (getActivity() == null) return;
                    setDuration();
                }
            }
        }, 1000);
        }catch(Exception ex){}
    }

    /**
     * Formats serverDate minus startDate as [Nd ][HH:]MM:SS; hours appear only when there are days
     * or hours.
     */
    private String calDiff( ){
        try {
            // A start time later than the server time is clamped to it, so the shown duration is
            // never negative.
            if (startDate.getTime().getTime()>serverDate.getTime().getTime()) startDate.setTime(serverDate.getTime());
            // Example: start 10:00:00 and server 11:02:05 give 3725 s, which is 0 days, 1 hour, 2
            // minutes and 5 seconds, shown as "01:02:05"; 90061 s shows as "1d 01:01:01"; 125 s
            // shows as "02:05".
            long durationInSeconds = (serverDate.getTime().getTime() - startDate.getTime().getTime()) / 1000;
            int days = (int) (durationInSeconds / (24 * 60 * 60));
            durationInSeconds -= (days * 60 * 60 * 24);
            int hours = (int) (durationInSeconds / (60 * 60));
            durationInSeconds -= (hours * 60 * 60);
            int minutes = (int) (durationInSeconds / 60);
            durationInSeconds -= (minutes * 60);
            int seconds = (int) (durationInSeconds);
            StringBuilder result = new StringBuilder();
            if (days > 0) {
                result.append(days).append("d ");
            }
            if (days > 0 || hours > 0) {
                if (hours < 10) result.append("0").append(hours);
                else result.append(hours);
                result.append(":");
            }
            if (minutes < 10) result.append("0").append(minutes);
            else result.append(minutes);
            result.append(":");
            if (seconds < 10) result.append("0").append(seconds);
            else result.append(seconds);
            return result.toString();
        }catch(Exception ex){

        }
        // Reached when the computation throws, for example when startDate is null because the plan
        // has not started.
        return "00:00";

    }

    /**
     * Looks up key in the parameter map of the current plan; returns "" when the plan, the map or
     * the key is missing, or when anything throws.
     */
    private String getCurrentPlanParamenter(String key){
        String result = "";
        try {
            if (foodPlan.allPlansParameters.containsKey(foodPlan.allPlansIds.get(currentPlanIndex))) {
                HashMap<String, String> value = foodPlan.allPlansParameters.get(foodPlan.allPlansIds.get(currentPlanIndex));
                if (value != null) {
                    if (value.containsKey(key)) {
                        result = value.get(key);
                    }
                }
            }
        }catch(Exception ex){}
        return result;
    }

    /**
     * Same lookup, parsed as an integer; a missing key, a null value or a non-numeric string all
     * give 0, because the parse exception is caught.
     */
    final Integer getCurrentPlanParamenterAsInt(String key){
        Integer result = 0 ;
        try {
            if (foodPlan.allPlansParameters.containsKey(foodPlan.allPlansIds.get(currentPlanIndex))) {
                HashMap<String, String> value = foodPlan.allPlansParameters.get(foodPlan.allPlansIds.get(currentPlanIndex));
                if (value != null) {
                    if (value.containsKey(key)) {
                        String resultTemp = value.get(key);
                        if (resultTemp == null) {
                            result= 0;
                        }
                        else  result = Integer.parseInt(resultTemp);
                    }
                }
            }
        }catch(Exception ex){}
        return result;
    }

    /**
     * Overwrites the value only when key already exists in the current plan's map; a new key is
     * never added.
     */
    final void setCurrentPlanParamenter(String key,String value){
        try {
            if (foodPlan.allPlansParameters.containsKey(foodPlan.allPlansIds.get(currentPlanIndex))) {
                HashMap<String, String> parmt = foodPlan.allPlansParameters.get(foodPlan.allPlansIds.get(currentPlanIndex));
                if (parmt != null) {
                    if (parmt.containsKey(key)) {
                        parmt.put(key,value);
                    }
                }
            }
        }catch(Exception ex){}
    }

    // se não tiver o food plan iniciado esconde a duração, o finalizar e as observações e mostra o botão de iniciar
    private void changePlan(int i){

        currentPlanIndex = i;
        if (getCurrentPlanParamenter("idHistoricoPlanoAlimentar").equals("0")) {
            linearLayoutDuration.setVisibility(View.GONE);
            linearLayoutFinalize.setVisibility(View.GONE);
            linearLayoutObs.setVisibility(View.GONE);
            // Clearing startDate makes calDiff return "00:00" for a plan not yet started.
            startDate = null;
            buttonInitPlan.setVisibility(View.VISIBLE);
            buttonInitPlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initPlan();
                }
            });
        } else {
            linearLayoutDuration.setVisibility(View.VISIBLE);
            linearLayoutFinalize.setVisibility(View.VISIBLE);
            final String observacoes = getCurrentPlanParamenter("observacoes");
            // The observations row appears only when the plan has non-empty observations.
            linearLayoutObs.setVisibility(observacoes.equals("") ? View.GONE : View.VISIBLE);
            View.OnClickListener obsListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LayoutUtilities.CustomExerciseDialog(mainActivity, "", mainActivity.getSafeString(R.string.obs_food_plan), "", observacoes).showDialog();
                }
            };
            linearLayoutObs.setOnClickListener(obsListener);

            // If the registration date fails to parse, startDate keeps the current device time.
            startDate = Calendar.getInstance();
            try {
                startDate.setTime(simpleDateFormatDataBase.parse(getCurrentPlanParamenter("dataRegistoHistorico")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            buttonInitPlan.setVisibility(View.GONE);
            buttonInitPlan.setOnClickListener(null);
        }
        // Meals are keyed by the plan id, not by the index.
        setAdapter(foodPlan.mealsByPlan.get(foodPlan.allPlansIds.get(currentPlanIndex)));
    }

    // faz o request para o webservice para iniciar o food plan e atualiza o mesmo
    private void initPlan(){
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        JSONObject jsonObj = new JSONObject();
        try {
            // Identifies the plan type through the id at the current index, together with the plan
            // itself.
            jsonObj.put("idTiposPlanoAlimentar", foodPlan.allPlansIds.get(currentPlanIndex));
            jsonObj.put("idPlanoAlimentar", idPlanoAlimentar);
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        StringEntity s = new StringEntity(jsonObj.toString(), "UTF-8");
        // Reads the saved access token and uses the literal "accessToken" when none is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity,Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=startFoodPlan",s, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonString = new String(responseBody, StandardCharsets.UTF_8);
                try{
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // A status field outside 200..299 is treated as an expired token: this
                    // fragment registers for the renewal result and marks request 2, so
                    // onTokenChange runs initPlan again once the token is renewed.
                    if (jsonObject.has("status")&&(jsonObject.getInt("status")<200 || jsonObject.getInt("status")>299)){
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymInitFoodPlanStep1.this);
                        requestToReload = 2;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity,mainActivity,customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    // A missing or non-numeric successStartFoodPlan throws and leads to the
                    // no-communication dialog below.
                    int successStartFoodPlan = Integer.parseInt(jsonObj.getString("successStartFoodPlan"));
                    // On success the new history id and date are written into the cached
                    // parameters, and changePlan re-renders the plan as started without a reload.
                    if (successStartFoodPlan == 1) {
                        setCurrentPlanParamenter("idHistoricoPlanoAlimentar", jsonObj.getString("idHistoricoPlanoAlimentar"));
                        setCurrentPlanParamenter("dataRegistoHistorico", jsonObj.getString("dataRegisto"));
                        changePlan(currentPlanIndex);
                    }
                    // The server can send a title and message to show whatever the outcome.
                    if (jsonObj.has("title") && jsonObj.has("message")){
                        new LayoutUtilities.CustomDialog(mainActivity, jsonObj.getString("title"), jsonObj.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                }catch(Exception ex){
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }

        });

    }

    /**
     * Fills the shared list with a header row plus list, and installs a new layout manager and
     * adapter each time.
     */
    private void setAdapter(ArrayList<Meal> list) {
        if (mealArrayList == null) {
            mealArrayList = new ArrayList<Meal>();
        }
        // The same ArrayList object is reused, so the finish dialog and the adapter both see the
        // current meals.
        mealArrayList.clear();
        mealArrayList.add(new Meal(Meal.HEADER_TYPE));
        mealArrayList.addAll(list);
        linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        CustomAdapter adapter = new CustomAdapter(linearLayoutManager, mealArrayList);
        listViewExercises.setAdapter(adapter);
        listViewExercises.setLayoutManager(linearLayoutManager);
    }

    /**
     * Binds the header row and the meal rows. Its opened, openedButton and openedImageView fields
     * track the one expanded option across all rows, so opening a new one closes the previous one.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder>{


        View opened = null;
        TextView openedButton = null;
        ImageView openedImageView = null;
        List<Meal> items;
        LinearLayoutManager linearLayoutManager;
        LayoutInflater inflater;
        /**
         * Collects the preview text view of each free-text option; the preview of the expanded
         * option is hidden, and the others are shown again when another option opens.
         */
        List<View> alltextview = new ArrayList<View>();

        public  CustomAdapter(LinearLayoutManager linearLayoutManager , List<Meal> items) {
            this.linearLayoutManager = linearLayoutManager;

            this.items=items;
            this.inflater = inflater = LayoutInflater.from(mainActivity);
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View v = LayoutInflater.from(mainActivity).inflate(R.layout.food_plan_item, viewGroup, false);
            return new ViewHolder(v);
        }

        /**
         * Fills a meal row: title, time range, option views and the overlay that blocks
         * interaction before the plan starts.
         */
        private void setContentLayout(ViewHolder holder, final int position, Meal meal){

            holder.textViewMealDesc.setText(meal.descricao);

            Date inicio = null, fim = null;

            try {
                inicio = simpleDateFormatHourDataBase.parse(meal.horaInicio);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                fim = simpleDateFormatHourDataBase.parse(meal.horaFim);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // "08:30:00" and "09:00:00" give "08h30 - 09h00"; when only the start parses the text
            // is "08h30", and when neither parses the label is hidden.
            String horaInicioDesc = "" + (inicio!=null?simpleDateFormatHourDisplay.format(inicio):"");
            horaInicioDesc+=(inicio!=null && fim!=null?" - ":"");
            horaInicioDesc+=(fim!=null?simpleDateFormatHourDisplay.format(fim):"");
            holder.textViewHours.setText(horaInicioDesc);
            if (!horaInicioDesc.equals("")){
                LayoutUtilities.setLeftDrawable(mainActivity, holder.textViewHours, R.drawable.tempo_180, LayoutUtilities.dp2px(mainActivity, 10));
                holder.textViewHours.setVisibility(View.VISIBLE);
            } else {
                holder.textViewHours.setVisibility(View.GONE);
            }

            LayoutUtilities.setLeftDrawable(mainActivity, holder.textViewHours, R.drawable.tempo_180, LayoutUtilities.dp2px(mainActivity, 10));

            holder.viewDecorator.setBackgroundResource(R.drawable.green_right_rounded);
            holder.linearLayout.removeAllViews();
            // Once a meal has a finalized option, only that option is listed.
            boolean freeText = false;
            for(int i=0;i<meal.mealOptions.size();++i){
                if (meal.mealOptions.get(i).finalizado ==1){
                    freeText = true;
                    break;
                }
            }

            for(int i = 0 ; i < meal.mealOptions.size() ; ++i ){

                final MealOption opt = meal.mealOptions.get(i);
                // Options before the finalized one are skipped, and the break below stops after
                // it, so at most one finalized option is shown.
                if (!freeText || opt.finalizado ==1) {
                    View optAux = createOptionView(i, meal, opt, position);
                    holder.linearLayout.addView(optAux);
                }
                if (opt.finalizado ==1){
                    holder.viewDecorator.setBackgroundResource(R.drawable.grey_right_rounded);
                    break;
                }
            }
            // The overlay covers meals of a plan not started; tapping it explains that the plan is
            // closed.
            holder.viewBlur.setVisibility(getCurrentPlanParamenter("idHistoricoPlanoAlimentar").equals("0") ? View.VISIBLE : View.GONE);
            holder.viewBlur.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = mainActivity.getSafeString(R.string.food_plan_closed_title);
                    String message = mainActivity.getSafeString(R.string.food_plan_closed_message);
                    new LayoutUtilities.CustomDialog(mainActivity, title, message, mainActivity.getSafeString(R.string.Compreendi_label), null, null, null).showDialog();
                }
            });
        }

        /**
         * Fills the header row with the plan type, the date range, the plan title and the plan
         * image.
         */
        private void setHeaderLayout(ViewHolder holder, final int position, Meal meal){
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView2.setVisibility(View.VISIBLE);
            holder.textViewPlanType.setVisibility(View.VISIBLE);
            holder.textViewPlanObjective.setVisibility(View.VISIBLE);
            holder.textViewDatesIni.setVisibility(View.VISIBLE);
            holder.imageViewArrowDate.setVisibility(View.VISIBLE);
            holder.textViewDatesFin.setVisibility(View.VISIBLE);

            holder.textViewPlanType.setText(getCurrentPlanParamenter("descricaoPlano"));
            // The date views are hidden only when both start and end dates are empty.
            holder.textViewDatesIni.setVisibility(foodPlan.dataInicio.equals("") && foodPlan.dataFim.equals("")?View.GONE:View.VISIBLE);
            holder.imageViewArrowDate.setVisibility(foodPlan.dataInicio.equals("") && foodPlan.dataFim.equals("")?View.GONE:View.VISIBLE);
            holder.textViewDatesFin.setVisibility(foodPlan.dataInicio.equals("") && foodPlan.dataFim.equals("")?View.GONE:View.VISIBLE);
            holder.textViewDatesIni.setText(foodPlan.dataInicio);
            holder.textViewDatesFin.setText(foodPlan.dataFim);
            holder.textViewPlanObjective.setText(foodPlan.getFoodPlanTitle(mainActivity,false));

            // The plan-type title becomes a picker only when there is more than one plan type.
            if (foodPlan.allPlansIds.size() > 1) {
                holder.textViewPlanType.setOnClickListener(changeTypeListener);
                LayoutUtilities.setRightDrawable(mainActivity, holder.textViewPlanType, R.drawable.seta_branco_down, LayoutUtilities.dp2px(mainActivity, 10));
            }
            FoodPlanInfo.associateImagetoFoodPlan(idPlanoAlimentar,mainActivity);
            // Uses the image mapped to this plan id when there is one, otherwise the default
            // food-plan image.
            if(FoodPlanInfo.img.containsKey(idPlanoAlimentar)){
                holder.imageView.setImageResource(FoodPlanInfo.img.get(idPlanoAlimentar));
            } else {
                holder.imageView.setImageResource(R.drawable.foodplanimage);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            final Meal meal = items.get(position);
            // Each row uses the same layout, which holds both a header and a content section; the
            // meal type decides which one shows.
            switch (meal.type){
                case Meal.CONTENT_TYPE:
                    viewHolder.relativeLayoutHeader.setVisibility(View.GONE);
                    viewHolder.relativeLayoutContent.setVisibility(View.VISIBLE);
                    setContentLayout(viewHolder,position,meal);
                    break;
                case Meal.HEADER_TYPE:
                    viewHolder.relativeLayoutHeader.setVisibility(View.VISIBLE);
                    viewHolder.relativeLayoutContent.setVisibility(View.GONE);
                    setHeaderLayout(viewHolder,position,meal);
                    break;

                default:
                    // An unknown type hides the whole row.
                    viewHolder.vi.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Builds the view of option i of meal. Options with empty textoLivre list their items,
         * expand on tap and lead to step 2; free-text options show their text and can be finished
         * in place.
         */
        private View createOptionView(final int i, final Meal meal, final MealOption opcao, final Integer position) {
            View vi = inflater.inflate(R.layout.food_plan_item_aux, null);

            TextView textViewDesc1 = (TextView) vi.findViewById(R.id.textViewDesc1),
                    buttonChoose =(TextView) vi.findViewById(R.id.buttonChoose),
                    buttonFinishFreeTextOption =(TextView) vi.findViewById(R.id.buttonFinishFreeTextOption);

            LayoutUtilities.setRightDrawable(mainActivity, buttonChoose, R.drawable.escolher, LayoutUtilities.dp2px(mainActivity, 20));

            LinearLayout linearLayout = (LinearLayout) vi.findViewById(R.id.linearLayout);
            View view1 = (View) vi.findViewById(R.id.view1);

            ImageView imageViewMainOption = (ImageView) vi.findViewById(R.id.imageViewMainOption);

            // No divider after the last option or after a finalized option, because rendering
            // stops after a finalized one.
            if (i == meal.mealOptions.size() - 1 || opcao.finalizado ==1) view1.setVisibility(View.GONE);
            else view1.setVisibility(View.VISIBLE);

            textViewDesc1.setText(opcao.descricao);
            int nAlimentos = 0, nRecipes = 0, nSuplementos = 0;
            for (MealOptionItem mealOptionItem : opcao.mealOptionItems) {
                int type = mealOptionItem.type;
                linearLayout.addView(createOptionDetailsView(mealOptionItem,opcao.finalizado));
                // Types 1 and 4 count as foods, 2 as recipes and 3 as supplements: items of types
                // 1, 4 and 2 give 2 foods and 1 recipe.
                if(type==1 || type ==4){
                    nAlimentos++;
                } else if (type == 2) {
                    nRecipes++;
                } else if (type == 3) {
                    nSuplementos++;
                }
            }
            TextView textViewDesc2 = (TextView) vi.findViewById(R.id.textViewDesc2);
            LinearLayout linearLayoutChoises = (LinearLayout) vi.findViewById(R.id.linearLayoutChoisesMode);
            linearLayoutChoises.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LayoutUtilities.CustomExerciseDialog(mainActivity, opcao, Boolean.valueOf(true)).showDialog();
                }
            });
            TextView textViewNumberOfFoods = (TextView) vi.findViewById(R.id.textViewNumberOfFoods);
            ImageView imageViewNumberOfFoods = (ImageView) vi.findViewById(R.id.imageViewNumberOfFoods);
            LinearLayout linearLayoutSep1 = (LinearLayout) vi.findViewById(R.id.linearLayoutSep1);
            TextView textViewNumberOfRec = (TextView) vi.findViewById(R.id.textViewNumberOfRec);
            ImageView imageViewNumberOfRec = (ImageView) vi.findViewById(R.id.imageViewNumberOfRec);
            LinearLayout linearLayoutSep2 = (LinearLayout) vi.findViewById(R.id.linearLayoutSep2);
            TextView textViewNumberOfSup = (TextView) vi.findViewById(R.id.textViewNumberOfSup);
            ImageView imageViewNumberOfSup = (ImageView) vi.findViewById(R.id.imageViewNumberOfSup);
            TextView textViewAllFreeText = (TextView) vi.findViewById(R.id.textViewAllFreeText);
            if (opcao.textoLivre.equals("")) {
                linearLayoutChoises.setVisibility(View.VISIBLE);
                textViewDesc2.setVisibility(View.INVISIBLE);

                // Records whether a count was already shown, so a separator appears only between
                // two visible counts.
                boolean number = false; // número prévio que existiu com sucesso
                if (nAlimentos > 0) {
                    textViewNumberOfFoods.setVisibility(View.VISIBLE);
                    imageViewNumberOfFoods.setVisibility(View.VISIBLE);
                    textViewNumberOfFoods.setText(String.valueOf(nAlimentos));
                    number = true;
                } else {
                    textViewNumberOfFoods.setVisibility(View.GONE);
                    imageViewNumberOfFoods.setVisibility(View.GONE);
                }
                if (nRecipes > 0) {
                    if(number) linearLayoutSep1.setVisibility(View.VISIBLE);
                    else linearLayoutSep1.setVisibility(View.GONE);
                    textViewNumberOfRec.setVisibility(View.VISIBLE);
                    imageViewNumberOfRec.setVisibility(View.VISIBLE);
                    textViewNumberOfRec.setText(String.valueOf(nRecipes));
                    number = true;
                } else {
                    linearLayoutSep1.setVisibility(View.GONE);
                    textViewNumberOfRec.setVisibility(View.GONE);
                    imageViewNumberOfRec.setVisibility(View.GONE);
                }
                if (nSuplementos > 0) {
                    if(number) linearLayoutSep2.setVisibility(View.VISIBLE);
                    else linearLayoutSep2.setVisibility(View.GONE);
                    textViewNumberOfSup.setVisibility(View.VISIBLE);
                    imageViewNumberOfSup.setVisibility(View.VISIBLE);
                    textViewNumberOfSup.setText(String.valueOf(nSuplementos));
                    number = true;
                } else {
                    linearLayoutSep2.setVisibility(View.GONE);
                    textViewNumberOfSup.setVisibility(View.GONE);
                    imageViewNumberOfSup.setVisibility(View.GONE);
                }

                final ImageView imageViewGray = (ImageView) vi.findViewById(R.id.imageViewGray);
                imageViewGray.setImageResource(R.drawable.baixo_110);

                vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an expanded option collapses it with an animation and clears the
                        // adapter's record of the open option.
                        if (linearLayout.getVisibility() == View.VISIBLE) {
                            LayoutUtilities.collapse(linearLayout);
                            LayoutUtilities.collapse(buttonChoose);
                            opened = null;
                            openedButton = null;
                            openedImageView = null;
                            imageViewGray.setImageResource(R.drawable.baixo_110);
                        } else {
                            // Any other open option is hidden at once, without animation, before
                            // this one expands.
                            if (opened != null) {
                                opened.setVisibility(View.GONE);
                            }
                            if (openedButton != null) {
                                openedButton.setVisibility(View.GONE);
                            }
                            if (openedImageView != null) {
                                openedImageView.setImageResource(R.drawable.baixo_110);
                                openedImageView = null;
                            }
                            VirtualGymInitFoodPlanStep1.this.expand(linearLayout,position);

                            opened = linearLayout;
                            // The choose button is expanded only for options not yet finalized.
                            if(opcao.finalizado!=1){
                                VirtualGymInitFoodPlanStep1.this.expand(buttonChoose,position);
                                openedButton = buttonChoose;
                            }
                            openedImageView = imageViewGray;
                            imageViewGray.setImageResource(R.drawable.cima_110);
                        }
                    }
                });

                buttonChoose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles the option row first, which collapses it when it is expanded,
                        // then opens step 2 with the ids of this plan, history and option.
                        vi.performClick();
                        Fragment fragment = new VirtualGymInitFoodPlanStep2();

                        Bundle bundle = new Bundle();
                        bundle.putInt("idPlanoAlimentar", idPlanoAlimentar);
                        bundle.putInt("idTiposPlanoAlimentar", foodPlan.allPlansIds.get(currentPlanIndex));
                        bundle.putInt("idHistoricoPlanoAlimentar", getCurrentPlanParamenterAsInt("idHistoricoPlanoAlimentar"));
                        bundle.putInt("idOpcoesRefeicoes", opcao.id);
                        bundle.putString("descricao", meal.descricao);
                        bundle.putString("descricaoOpcao", opcao.descricao);
                        fragment.setArguments(bundle);
                        mainActivity.changeFragment(meal.descricao, Boolean.valueOf(false), fragment);
                    }
                });

            } else {

                // Free-text branch: the short preview shows in the row, and the full text expands
                // on tap.
                isTextPlan = true;
                linearLayoutChoises.setVisibility(View.INVISIBLE);
                textViewDesc2.setVisibility(View.VISIBLE);
                textViewDesc2.setText(opcao.textoLivre);
                alltextview.add(textViewDesc2);
                textViewAllFreeText.setText(opcao.textoLivre);

                final ImageView imageViewGray = (ImageView) vi.findViewById(R.id.imageViewGray);
                imageViewGray.setImageResource(R.drawable.baixo_110);

                vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (textViewAllFreeText.getVisibility() == View.VISIBLE) {

                            LayoutUtilities.collapse(textViewAllFreeText,textViewDesc2);
                            opened=null;
                            if(opcao.finalizado==0){
                                LayoutUtilities.collapse(buttonFinishFreeTextOption);
                                openedButton=null;
                            }
                            imageViewGray.setImageResource(R.drawable.baixo_110);
                        } else {
                            // Shows every preview again, then hides this option's own preview,
                            // because its full text is about to expand.
                            for (View textView : alltextview) {
                                textView.setVisibility(View.VISIBLE);
                            }

                            textViewDesc2.setVisibility(View.INVISIBLE);
                            if (opened != null) {
                                opened.setVisibility(View.GONE);
                            }
                            if (openedImageView != null) {
                                openedImageView.setImageResource(R.drawable.baixo_110);
                                openedImageView = null;
                            }
                            VirtualGymInitFoodPlanStep1.this.expand(textViewAllFreeText,position);

                            opened = textViewAllFreeText;
                            // The finish button is offered only for options with finalizado equal
                            // to 0, and it replaces any other open button.
                            if(opcao.finalizado==0){
                                if (openedButton != null) {
                                    openedButton.setVisibility(View.GONE);
                                }
                                VirtualGymInitFoodPlanStep1.this.expand(buttonFinishFreeTextOption,position);
                                openedButton = buttonFinishFreeTextOption;
                            }
                            openedImageView = imageViewGray;
                            imageViewGray.setImageResource(R.drawable.cima_110);
                        }
                    }
                });
                buttonFinishFreeTextOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Marks this option as done on the server; the result goes to a success
                        // action built with this adapter and the option.
                        NutritionRequests.startMealOptionByClient(mainActivity, opcao.id, getCurrentPlanParamenterAsInt("idHistoricoPlanoAlimentar"), true, new VirtualGymInitFoodPlanStep1CustomAdapterFinishSuccessAction(CustomAdapter.this, opcao), true);
                    }
                });

            }

            // Finalized options are greyed and marked as chosen; otherwise the main-option icon
            // shows only when the meal has more than one option and this one is flagged as main.
            if (opcao.finalizado ==1) {

                textViewDesc1.setTextColor(Color.rgb(210, 210, 210));
                textViewNumberOfFoods.setTextColor(Color.rgb(210, 210, 210));
                textViewNumberOfRec.setTextColor(Color.rgb(210, 210, 210));
                textViewNumberOfSup.setTextColor(Color.rgb(210, 210, 210));
                textViewDesc2.setTextColor(Color.rgb(210, 210, 210));
                textViewAllFreeText.setTextColor(Color.rgb(210, 210, 210));

                imageViewMainOption.setImageResource(R.drawable.opcao_escolhida);
                imageViewMainOption.setVisibility(View.VISIBLE);

            } else {

                textViewDesc1.setTextColor(Color.BLACK);
                textViewNumberOfFoods.setTextColor(Color.BLACK);
                textViewNumberOfRec.setTextColor(Color.BLACK);
                textViewNumberOfSup.setTextColor(Color.BLACK);
                textViewDesc2.setTextColor(Color.rgb(110, 110, 110));
                textViewAllFreeText.setTextColor(Color.rgb(110, 110, 110));

                imageViewMainOption.setImageResource(R.drawable.refeicao_principal);
                imageViewMainOption.setVisibility(meal.mealOptions.size() > 1 && opcao.opcaoPrincipal==1 ? View.VISIBLE : View.GONE);
            }

            ImageView imageViewObs = (ImageView) vi.findViewById(R.id.imageViewObs);
            // The observations icon appears only when obs has text after trimming.
            if (opcao.obs.trim().equals("")) {
                imageViewObs.setVisibility(View.GONE);
            } else {
                imageViewObs.setVisibility(View.VISIBLE);
                imageViewObs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new LayoutUtilities.CustomExerciseDialog(mainActivity, mainActivity.getSafeString(R.string.obs_meal), opcao.obs).showDialog();
                    }
                });
            }
            return vi;
        }
        /**
         * Builds the row of one option item: icon, description, dose text, alternatives count and
         * a not-finished marker.
         */
        private View createOptionDetailsView (MealOptionItem mealOptionItem, Integer finalizado){

            View vi = inflater.inflate(R.layout.food_plan_item_aux_2, null);

            ImageView imageView = (ImageView) vi.findViewById(R.id.imageView);
            TextView textView = (TextView) vi.findViewById(R.id.textView);
            TextView textViewMed = (TextView) vi.findViewById(R.id.textViewMed);
            // For an unfinished type 4 item, the last alternative marked finished is shown in its
            // place.
            if (mealOptionItem.type ==4 && !mealOptionItem.finished){
                for (MealOptionItem item : mealOptionItem.alternativas) {
                    if ( item.finished ) mealOptionItem=item ;
                }
            }
            // Falls back to the raw abbreviation when processDosagem returns "".
            String units=LayoutUtilities.processDosagem(mealOptionItem.unidadesAbreviatura, true ,9);
            if (units.equals("")) units = mealOptionItem.unidadesAbreviatura;
            String doseDesc = "";
            if (!mealOptionItem.finished) {
                if (mealOptionItem.quantidade.equals("0")) {
                    textViewMed.setVisibility(View.GONE);
                } else {
                    // With a dosage id, a unit starting with a digit joins as "2 x 100 g", and any
                    // other unit as "2 - cup"; an empty unit makes charAt throw, which also gives
                    // the " - " form. Without a dosage id the text is "2 cup".
                    if (mealOptionItem.idDosagemAlimentos != 0) {
                        try {
                            Integer.parseInt("" + units.charAt(0));
                            doseDesc = mealOptionItem.quantidade + " x " + units;
                        } catch (Exception e) {
                            doseDesc = mealOptionItem.quantidade + " - " + units;
                        }
                    } else doseDesc = mealOptionItem.quantidade + " " + units;
                }
            } else {
                // Finished foods and supplements show the registered amount; the unit is taken
                // from unidadesAbreviaturaAux, then units when finishedUnidade is null, then
                // finishedUnidade. Finished recipes leave the dose text empty.
                if( (mealOptionItem.type==1 || mealOptionItem.type ==4 || mealOptionItem.type==3) ){
                    if(mealOptionItem.unidadesAbreviaturaAux!=null){
                        doseDesc = mealOptionItem.finishedRegist + " " + mealOptionItem.unidadesAbreviaturaAux;
                    } else if(mealOptionItem.finishedUnidade == null){
                        doseDesc = mealOptionItem.finishedRegist + " " + units;
                    } else{
                        doseDesc = mealOptionItem.finishedRegist + " " + mealOptionItem.finishedUnidade;
                    }
                }
            }

            if (!doseDesc.equals("")) textViewMed.setText(doseDesc.toLowerCase());
            TextView textViewNAlternativas = (TextView) vi.findViewById(R.id.textViewNAlternativas);

            if (mealOptionItem.type ==1 || mealOptionItem.type ==4) {
                // Green icons mark items finished inside an option whose finalizado is not 0.
                imageView.setImageResource(mealOptionItem.finished && finalizado !=0 ? R.drawable.alimento_verde : R.drawable.alimento);
            } else if (mealOptionItem.type==2) {
                imageView.setImageResource(mealOptionItem.finished && finalizado !=0 ? R.drawable.receita_verde : R.drawable.receita);
            } else if (mealOptionItem.type==3) {
                imageView.setImageResource(mealOptionItem.finished && finalizado !=0 ? R.drawable.suplement_verde : R.drawable.suplement);
            }

            textView.setText(mealOptionItem.descricao);

            // Alternatives added by the user (byUser 1) are not counted, and the count is hidden
            // for items the user added.
            int nAlternativas = 0;
            for (MealOptionItem item : mealOptionItem.alternativas) {
                if (item.byUser!=1) nAlternativas++;
            }

            if (nAlternativas == 0 || mealOptionItem.byUser==1) {
                textViewNAlternativas.setVisibility(View.GONE);
            } else {
                textViewNAlternativas.setVisibility(View.VISIBLE);
                textViewNAlternativas.setText(String.format(mainActivity.getSafeString(R.string.nAlternativas_label), nAlternativas));
            }

            // The not-finished marker shows only for unfinished items of an option whose
            // finalizado is not 0.
            vi.findViewById(R.id.viewNotFinished).setVisibility( mealOptionItem.finished || finalizado ==0 ? View.GONE : View.VISIBLE );
            return vi;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }



    /**
     * Holds both sections of food_plan_item; onBindViewHolder shows one section per row.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        View vi;
        TextView textViewMealDesc, textViewHours ;
        LinearLayout linearLayout ;
        View viewDecorator, viewBlur ;

        //Header
        RelativeLayout relativeLayoutHeader;
        ImageView imageView,imageView2;
        TextView textViewPlanType ,textViewPlanObjective ,textViewDatesIni;
        ImageView imageViewArrowDate;
        TextView textViewDatesFin;

        //Content
        RelativeLayout relativeLayoutContent ;



        public ViewHolder(View v)
        {
            super(v);
            vi = v;
            textViewMealDesc = (TextView) v.findViewById(R.id.textViewMealDesc);
            textViewHours = (TextView) v.findViewById(R.id.textViewHours);
            linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
            viewDecorator =  v.findViewById(R.id.viewDecorator);
            viewBlur = v.findViewById(R.id.viewBlur);

            relativeLayoutHeader = (RelativeLayout) v.findViewById(R.id.relativeLayoutHeader);
            imageView =(ImageView) v.findViewById(R.id.imageView);
            imageView2 =(ImageView) v.findViewById(R.id.imageView2);
            textViewPlanType =(TextView) v.findViewById(R.id.textViewPlanType);
            textViewPlanObjective =(TextView) v.findViewById(R.id.textViewPlanObjective);
            textViewDatesIni =(TextView) v.findViewById(R.id.textViewDatesIni);
            imageViewArrowDate = (ImageView) v.findViewById(R.id.imageViewArrowDate);
            textViewDatesFin =(TextView) v.findViewById(R.id.textViewDatesFin);

            relativeLayoutContent = (RelativeLayout) v.findViewById(R.id.relativeLayoutContent);

            viewDecorator.setVisibility(View.VISIBLE);

        }
    }


    @Override
    public void setServerDate(String clientDate) {
        serverDate = Calendar.getInstance();
        try {
            serverDate.setTime(simpleDateFormatDataBase.parse(clientDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        setDuration();
    }

    @Override
    public void sucess() {
        // Load finished, so the plan index is picked and, when the list is null, the plan is
        // rendered.
        setLayout();
    }

    @Override
    public void failure(String title, String message) {
        new LayoutUtilities.CustomDialog(mainActivity,title,message).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
    }

    /**
     * Reacts to finishing a meal option: on the localized success title it collapses the open
     * option and resets all previews before reloading; otherwise it only reloads.
     */
    class MealOptionFinishSuccessAction implements SuccessAction{

        CustomAdapter customAdapter;
        MealOption mealOption;

        MealOptionFinishSuccessAction(CustomAdapter customAdapter, MealOption mealOption){
            this.customAdapter=customAdapter ;
            this.mealOption=mealOption;
        }

        @Override
        public void sucess(String title, String message) {
            hasFinishedAtLeastOne = true;

            // Success is detected by comparing the returned title with the localized success
            // label.
            if(title.equals(mainActivity.getSafeString(R.string.Success_label))){
                Iterator it = customAdapter.alltextview.iterator();
                while(it.hasNext()){
                    TextView v =(TextView) it.next();
                    v.setVisibility(View.INVISIBLE);
                }
                // Assumes an option is open; openedButton is touched only when the option had not
                // been finalized.
                if(mealOption.finalizado==0) customAdapter.openedButton.setVisibility(View.GONE);
                customAdapter.openedButton = null;
                customAdapter.opened.setVisibility(View.GONE);
                customAdapter.opened = null;
                customAdapter.openedImageView.setImageResource(R.drawable.baixo_110);
                customAdapter.openedImageView = null;
                reload();
            }else{
                reload();
            }
        }
    }

    /**
     * Result of a token renewal: state 1 repeats a pending start-plan request, and any other state
     * logs the user out.
     */
    @Override
    public void onTokenChange(Integer tokenState) {
        if ( tokenState==1) {
            if (requestToReload != null && requestToReload == 2) {
                initPlan();
            }
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }

    /**
     * Reacts to finishing the plan: the success title reloads the screen, and any other title is
     * shown in a dialog.
     */
    class FinishSuccessAction implements SuccessAction{

        VirtualGymInitFoodPlanStep1 me ;

        FinishSuccessAction(VirtualGymInitFoodPlanStep1 me){
            this.me = me ;
        }

        @Override
        public void sucess(String title, String message) {
            hasFinishedAtLeastOne = true;

            if(title.equals(mainActivity.getSafeString(R.string.Success_label)))reload();
            else {
                new LayoutUtilities.CustomDialog(mainActivity,title,message).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
            }
        }

    }

    @Override
    public void performTitleAction() {
        Fragment foodplan = new VirtualGymChooseFoodPlanFragment();
        mainActivity.changeFragment(mainActivity.getSafeString(R.string.title_Historico), false, foodplan);
    }

    @Override
    public void performTitleUpdate(TextView titleTextView, View actionItem) {
        // Underlines the title text and puts the history icon before it; the action item is hidden
        // on this screen.
        titleTextView.setText(Html.fromHtml("<u>" + mainActivity.getSafeString(R.string.title_Historico) + "</u>"));
        LayoutUtilities.setLeftDrawable(mainActivity, titleTextView, R.drawable.historico_110, LayoutUtilities.dp2px(mainActivity, 15));
        actionItem.setVisibility(View.GONE);
    }
}

/*
 * Shows one monthly food plan with its meals, and lets the user swipe between the plan variants
 * the server returns and apply one of them. onCreateView binds the views through importarAssets,
 * reads the plan id and FoodPlanInfo from the arguments, then starts an asynchronous request. The
 * success callback parses the JSON into parallel lists (allPlans, allPlansIds,
 * allInitiatedPlansIds) plus meals keyed by plan description, then calls setLayout. setLayout
 * fills the header and dot indicators and calls changePlan. changePlan uses currentPlanIndex to
 * pick the plan, bind the RecyclerView through CustomAdapter, and choose which apply buttons show.
 * The apply listener reads the same index when tapped.
 */
package com.belvidex.Buganvilia.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.LayoutRes.ExpandableHeightListView;
import com.belvidex.LayoutRes.OnSwipeTouchListener;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted only by MainActivity, since onCreateView casts getActivity() to it and every dialog,
 * string and navigation call goes through that reference.
 */
public class VirtualGymSeeFoodPlanFragment extends Fragment {
    MainActivity mainActivity;
    SharedPreferences prefs;
    RecyclerView listViewExercises2;
    ExpandableHeightListView listViewExercises;
    ExpandableHeightListView listViewClasses;
    private LayoutUtilities.CustomProgressDialog customProgres;
    ImageView imageView;
    TextView textViewPlanObjective;
    TextView textViewDatesIni;
    TextView textViewDatesFin;
    TextView textViewDesc;
    TextView textViewSeeMore;
    TextView textViewSeeLess;
    TextView textViewTypeNameGroupClasses;
    Button buttonApply1;
    LinearLayout linearLayoutApply1;
    View viewShadow1;
    Button buttonApply2;
    LinearLayout linearLayoutApply2;
    View viewShadow2;
    ScrollView scrollView;
    /**
     * Comes from the "idPlanoAlimentar" argument, defaulting to 0 when the key is absent. It is
     * sent as the request parameter, used as the key into FoodPlanInfo.img, and passed to
     * setFoodPlan on apply.
     */
    Integer idPlanoAlimentar;
    /**
     * Deserialized from the arguments. setLayout reads its obs, descricao, dataInicio and dataFim,
     * so it must be present before the server response arrives.
     */
    FoodPlanInfo foodPlanInfo;
    LinearLayout linearLayoutOptions;
    ImageView imageViewPlanA;
    ImageView imageViewPlanB;
    ImageView imageViewPlanC;
    ImageView imageViewPlanD;
    ImageView imageViewPlanE;
    ImageView imageViewPlanF;
    ImageView imageViewSeeOptions;
    /**
     * One dot image per plan, in the same order as allPlans. It is reset to null on each
     * successful response so that setLayout rebuilds the dots.
     */
    ArrayList<ImageView> imageViews;
    /**
     * Shared index into allPlans, allPlansIds and the dot list. It wraps around on swipes and is
     * not reset when new data arrives.
     */
    int currentPlanIndex = 0;

    /**
     * allPlans and allPlansIds are appended together for each plan, so the same index gives a
     * plan's description and its type id.
     */
    ArrayList<String> allPlans;
    ArrayList<Integer> allPlansIds;
    /**
     * Holds the ids the server marked wasInitiated == 1, plus ids added locally once the user
     * scrolls to the bottom of a plan. changePlan checks it to decide whether the second apply
     * button shows straight away.
     */
    ArrayList<Integer> allInitiatedPlansIds;
    /**
     * Keyed by plan description, not by id. If two plans share a description, both get one list,
     * so each of them displays the meals of both.
     */
    HashMap<String, ArrayList<Meal>> mealsByPlan;

    /**
     * The database formats parse server strings, and the display formats turn them into text. For
     * example, the hour "07:30:00" parsed with HH:mm:ss and printed with HH'h'mm becomes "07h30".
     */
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatHourDataBase;
    SimpleDateFormat simpleDateFormatDisplay;
    SimpleDateFormat simpleDateFormatHourDisplay;

    /**
     * Fragments are recreated by the framework through this public no-argument constructor, so
     * data has to arrive through the arguments bundle.
     */
    public VirtualGymSeeFoodPlanFragment() {
    }

    /**
     * Must run before getMonthlyPlanMobile, which uses customProgres, and before any binding,
     * which uses the date formats. It relies on mainActivity already being set by onCreateView.
     */
    public void importarAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatHourDisplay = new SimpleDateFormat("HH'h'mm", VirtualGymMainLoginActivity.getMyLocale());

        listViewExercises = (ExpandableHeightListView) v.findViewById(R.id.listViewExercises);
        listViewExercises.setExpanded(true);
        listViewClasses = (ExpandableHeightListView) v.findViewById(R.id.listViewClasses);
        listViewClasses.setExpanded(true);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        textViewPlanObjective = (TextView) v.findViewById(R.id.textViewPlanObjective);
        textViewDatesIni = (TextView) v.findViewById(R.id.textViewDatesIni);
        textViewDatesFin = (TextView) v.findViewById(R.id.textViewDatesFin);
        textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
        textViewSeeMore = (TextView) v.findViewById(R.id.textViewSeeMore);
        textViewSeeLess = (TextView) v.findViewById(R.id.textViewSeeLess);
        textViewTypeNameGroupClasses = (TextView) v.findViewById(R.id.textViewTypeNameGroupClasses);
        imageViewPlanA = (ImageView) v.findViewById(R.id.imageViewPlanA);
        imageViewPlanB = (ImageView) v.findViewById(R.id.imageViewPlanB);
        imageViewPlanC = (ImageView) v.findViewById(R.id.imageViewPlanC);
        imageViewPlanD = (ImageView) v.findViewById(R.id.imageViewPlanD);
        imageViewPlanE = (ImageView) v.findViewById(R.id.imageViewPlanE);
        imageViewPlanF = (ImageView) v.findViewById(R.id.imageViewPlanF);
        imageViewSeeOptions = (ImageView) v.findViewById(R.id.imageViewSeeOptions);
        buttonApply1 = (Button) v.findViewById(R.id.buttonApply1);
        linearLayoutApply1 = (LinearLayout) v.findViewById(R.id.linearLayoutApply1);
        viewShadow1 = v.findViewById(R.id.viewShadow1);
        buttonApply2 = (Button) v.findViewById(R.id.buttonApply2);
        linearLayoutApply2 = (LinearLayout) v.findViewById(R.id.linearLayoutApply2);
        viewShadow2 = v.findViewById(R.id.viewShadow2);
        linearLayoutOptions = (LinearLayout) v.findViewById(R.id.linearLayoutOptions);
        listViewExercises2 = (RecyclerView) v.findViewById(R.id.listViewExercises2);
        scrollView = (ScrollView) v.findViewById(R.id.scrollView);

        /**
         * PLACE THE APPLY BUTTON 1 BELOW THE MEALS LIST
         */
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linearLayoutApply1
                .getLayoutParams();
        // Removing the BELOW rule first makes the new anchor replace whatever anchor the XML
        // layout gave this container, instead of adding a second rule.
        lp.removeRule(RelativeLayout.BELOW);
        lp.addRule(RelativeLayout.BELOW, R.id.listViewExercises2);
        linearLayoutApply1.setLayoutParams(lp);

        /**
         * INICIALY HIDE THE CLASSES
         */
        textViewTypeNameGroupClasses.setVisibility(View.INVISIBLE);
        listViewClasses.setVisibility(View.INVISIBLE);
        imageViewSeeOptions.setVisibility(View.GONE);

        // Meals are shown only in the RecyclerView. The hidden list view is still used as a layout
        // anchor in setLayout.
        listViewExercises.setVisibility(View.GONE);
        listViewExercises2.setVisibility(View.VISIBLE);

        // One listener is shared by both apply buttons. It reads currentPlanIndex when tapped, so
        // it applies whichever plan the user has swiped to, then closes the fragments and reloads
        // the food plan screen under that plan's title.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*Make save*/
                mainActivity.setFoodPlan(0, allPlansIds.get(currentPlanIndex), 0, idPlanoAlimentar, allPlans.get(currentPlanIndex));
                mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, allPlans.get(currentPlanIndex));
            }
        };

        buttonApply1.setOnClickListener(l);
        buttonApply2.setOnClickListener(l);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.see_food_plan,
                container, false);
        mainActivity = (MainActivity) getActivity();
        // Views are bound before the arguments are read, because importarAssets does not need
        // them. The arguments must be read before the request, which sends idPlanoAlimentar.
        importarAssets(v);

        if (getArguments() != null) {
            idPlanoAlimentar = getArguments().getInt("idPlanoAlimentar", 0);
            foodPlanInfo = (FoodPlanInfo) getArguments().getSerializable("foodPlanInfo");
        }

        // Asynchronous: the layout is filled only when the response callback runs.
        getMonthlyPlanMobile();


        /**
         * CHANGE MAIN LAYOUT PARAMS
         */
        if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }

        return v;
    }

    private void getMonthlyPlanMobile() {
        // Each handled outcome of the request below (success, server error, JSON error, network
        // failure) hides this dialog again.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RequestParams params = new RequestParams();
        params.put("idPlanoAlimentar", idPlanoAlimentar);
        // Stores the saved access token on the static RestClient field before the request is
        // built. If no token is saved, the literal default is used.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // GET request whose method name is in the query string. The plan id is added as a
        // parameter.
        RestClient.get("apiNutritionMonthlyPlan.php?method=getMonthlyPlanMobileNewVersion", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String res = new String(bytes, StandardCharsets.UTF_8);
                try {
                    JSONObject obj = new JSONObject(res);
                    // Only a value of exactly 1 counts as success. Any other value shows the error
                    // dialog, and a missing key throws the JSONException caught below.
                    if (Integer.valueOf(obj.getInt("successGetMonthlyPlanMobile")) == 1) {

                        /**
                         * VIRTUAL GYM FORCE REFRESH OF THE GET HISTORICAL
                         */
                        VirtualGymChooseFoodPlanFragment.virtualGymChooseFoodPlanFragment.active = null;
                        VirtualGymChooseFoodPlanFragment.virtualGymChooseFoodPlanFragment.expired = null;
                        // This runs before the plan data is parsed, so the other fragment's
                        // history refresh has already started even if parsing below fails.
                        VirtualGymChooseFoodPlanFragment.virtualGymChooseFoodPlanFragment.getHistoricalOfFoodPlanByClient(false);

                        // Each optional array in this response is replaced by an empty array when
                        // its key is missing. A plan without meals therefore still gets an entry
                        // and a dot.
                        JSONArray arrayPlanoAlimentarMensal = null;
                        if (obj.has("getPlanMeal")) {
                            arrayPlanoAlimentarMensal = obj.getJSONArray("getPlanMeal");
                        } else {
                            arrayPlanoAlimentarMensal = new JSONArray();
                        }

                        // All collections are recreated for each response, so a repeated request
                        // replaces the old data instead of adding to it.
                        allPlans = new ArrayList<>();
                        allPlansIds = new ArrayList<>();
                        allInitiatedPlansIds = new ArrayList<>();
                        mealsByPlan = new HashMap<>();
                        imageViews = null;
                        for (int v = 0; v < arrayPlanoAlimentarMensal.length(); v++) {
                            JSONObject plan = arrayPlanoAlimentarMensal.getJSONObject(v);
                            String descricao = plan.getString("descricao");
                            Integer idTiposPlanoAlimentar = plan.getInt("idTiposPlanoAlimentar");
                            // Only an integer 1 marks the plan as initiated. Any other number
                            // leaves it out of allInitiatedPlansIds.
                            boolean wasInitiated = plan.getInt("wasInitiated") == 1 ? true : false;
                            allPlans.add(descricao);
                            if (wasInitiated) {
                                allInitiatedPlansIds.add(idTiposPlanoAlimentar);
                            }
                            allPlansIds.add(idTiposPlanoAlimentar);
                            if (mealsByPlan == null) {
                                mealsByPlan = new HashMap<>();
                            }
                            // The list is created only for the first plan with a given
                            // description. Later plans with the same description append to that
                            // list.
                            if (!mealsByPlan.containsKey(descricao)) {
                                mealsByPlan.put(descricao, new ArrayList<Meal>());
                            }

                            JSONArray refeicoes = null;
                            if (plan.has("refeicao")) {
                                refeicoes = plan.getJSONArray("refeicao");
                            } else {
                                refeicoes = new JSONArray();
                            }

                            for (int r = 0; r < refeicoes.length(); r++) {
                                JSONObject ref = refeicoes.getJSONObject(r);
                                // The start and end times stay as raw strings here. The adapter
                                // parses them with the HH:mm:ss format when a row is bound.
                                Meal meal = new Meal(ref.getInt("fk_idRefeicoesPlanoAlimentarMensal")
                                        , ref.getString("nomeRefeicao")
                                        , ref.getString("horaInicio")
                                        , ref.getString("horaFim"));

                                JSONArray opcoesRefeicoes = null;
                                if (ref.has("opcoes")) {
                                    opcoesRefeicoes = ref.getJSONArray("opcoes");
                                } else {
                                    opcoesRefeicoes = new JSONArray();
                                }

                                for (int opt = 0; opt < opcoesRefeicoes.length(); opt++) {
                                    JSONObject optObj = opcoesRefeicoes.getJSONObject(opt);
                                    // opcaoPrincipal is kept as an int. The adapter shows the
                                    // main-option icon only when it equals 1 and the meal has more
                                    // than one option.
                                    MealOption mealOption = new MealOption(optObj.getInt("idOpcoesRefeicoes")
                                            , optObj.getString("nomeOpcao")
                                            , optObj.getInt("opcaoPrincipal")
                                            , optObj.getString("observacoes")
                                            , optObj.getString("textoLivre"));

                                    JSONArray alimentos = null;
                                    if (optObj.has("alimentos")) {
                                        alimentos = optObj.getJSONArray("alimentos");
                                    } else {
                                        alimentos = new JSONArray();
                                    }

                                    JSONArray alimentosComAlteranativa = null;
                                    if (optObj.has("alimentosComAlteranativa")) {
                                        alimentosComAlteranativa = optObj.getJSONArray("alimentosComAlteranativa");
                                    } else {
                                        alimentosComAlteranativa = new JSONArray();
                                    }

                                    // Items are added in this order: plain foods, then foods with
                                    // alternatives, then recipes. The detail rows appear in the
                                    // same order. A food whose fk_idTiposAlimento is 2 gets type
                                    // 3, and every other food gets type 1.
                                    for (int x = 0; x < alimentos.length(); x++) {
                                        JSONObject food = alimentos.getJSONObject(x);
                                        int type = 1;
                                        if (food.getInt("fk_idTiposAlimento") == 2) {
                                            type = 3;
                                        }
                                        mealOption.mealOptionItems.add(
                                                new MealOptionItem(
                                                        food.getInt("fk_idAlimentos")
                                                        , food.getString("nome")
                                                        , type
                                                        , food.getString("quantidade")
                                                        , food.getString("unidadesAbreviatura")
                                                        , food.getString("calorias")
                                                )
                                        );
                                    }
                                    // Foods with alternatives always get type 4, with their id
                                    // taken from fk_idReceitasPlanos. The adapter counts types 4
                                    // and 1 together.
                                    for (int x = 0; x < alimentosComAlteranativa.length(); x++) {
                                        JSONObject food = alimentosComAlteranativa.getJSONObject(x);
                                        int type = 4;
                                        mealOption.mealOptionItems.add(
                                                new MealOptionItem(
                                                        food.getInt("fk_idReceitasPlanos")
                                                        , food.getString("nome")
                                                        , type
                                                        , food.getString("quantidade")
                                                        , food.getString("unidadesAbreviatura")
                                                        , food.getString("calorias")
                                                )
                                        );
                                    }

                                    JSONArray receitas = null;
                                    if (optObj.has("receitas")) {
                                        receitas = optObj.getJSONArray("receitas");
                                    } else {
                                        receitas = new JSONArray();
                                    }

                                    // Recipes get type 2, with fixed quantity "0" and unit "g".
                                    // Their calories come from sumCalorias.
                                    for (int x = 0; x < receitas.length(); x++) {
                                        JSONObject recipe = receitas.getJSONObject(x);
                                        int type = 2;
                                        mealOption.mealOptionItems.add(
                                                new MealOptionItem(
                                                        recipe.getInt("fk_idReceitas")
                                                        , recipe.getString("nome")
                                                        , type
                                                        , "0"
                                                        , "g"
                                                        , recipe.getString("sumCalorias")
                                                )
                                        );
                                    }

                                    meal.mealOptions.add(mealOption);
                                }
                                // The meal is added to its plan's list only after all of its
                                // options are parsed. An exception part-way through therefore
                                // leaves that meal out.
                                mealsByPlan.get(descricao).add(meal);
                            }
                        }
                        // setLayout runs once, after every plan is parsed, so indicators and lists
                        // are built from the complete data.
                        setLayout();
                        customProgres.hideProgress();
                    } else {
                        /**
                         * ERROR, SHOW REASON
                         */
                        if (obj.has("title") && obj.has("message")) {
                            new LayoutUtilities.CustomDialog(mainActivity, obj.getString("title"),
                                    obj.getString("message"))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                        }else{
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
                                    mainActivity.getSafeString(R.string.no_comunication_message))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                        customProgres.hideProgress();

                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                /*OPEN ERROR DIALOG*/
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
                            mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    customProgres.hideProgress();
                }

            }

            // Called for network errors and non-success HTTP status codes.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                /*Open Dialog Error*/
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Returns the first length characters when the string is at least that long, and otherwise the
     * string unchanged. null and empty strings are returned as they are. For example, ("abcdef",
     * 3) gives "abc" and ("ab", 3) gives "ab". Expects a non-negative length.
     */
    public String getSafeSubstring(String string, int length) {
        if (!TextUtils.isEmpty(string)) {
            if (string.length() >= length) {
                return string.substring(0, length);
            }
        }
        return string;
    }

    /**
     * Needs foodPlanInfo from the arguments and the lists filled by the response parser. It
     * finishes by calling changePlan to render the plan at currentPlanIndex.
     */
    private void setLayout() {
        /**
         * CHECK IF SHOW OBSERVATIONS OR NOT
         */
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listViewExercises
                .getLayoutParams();
        // With no observations, the hidden meals list is anchored under the image. Otherwise it is
        // anchored under the "see more" link below the text.
        if (foodPlanInfo.obs.equals("")) {
            /**
             * HIDE OBS
             */
            textViewDesc.setVisibility(View.GONE);
            lp.removeRule(RelativeLayout.BELOW);
            lp.addRule(RelativeLayout.BELOW, R.id.imageView);
        } else {
            /**
             * SHOW OBS
             */
            textViewDesc.setVisibility(View.VISIBLE);
            textViewDesc.setText(foodPlanInfo.obs);
            lp.removeRule(RelativeLayout.BELOW);
            lp.addRule(RelativeLayout.BELOW, R.id.textViewSeeMore);
        }

        listViewExercises.setLayoutParams(lp);

        /*
          SHOW MORE (IF MORE THAN 4 LINES) AND LESS TEXT
         */
        textViewDesc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textViewDesc.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (textViewDesc.getLineCount() > 4) {
                    textViewDesc.setMaxLines(4);
                    textViewSeeMore.setVisibility(View.VISIBLE);
                } else {
                    // 9999 lines works as no limit. "See more" is INVISIBLE rather than GONE, so
                    // it keeps its space as the anchor for the list.
                    textViewDesc.setMaxLines(9999);
                    textViewSeeMore.setVisibility(View.INVISIBLE);
                }
                LayoutUtilities.setTextViewTextAndCheckIfHTML(textViewDesc, foodPlanInfo.obs);
            }
        });
        // The two links toggle the text between 4 lines and no limit, with only one link visible
        // at a time.
        textViewSeeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewDesc.setMaxLines(9999);
                textViewSeeMore.setVisibility(View.INVISIBLE);
                textViewSeeLess.setVisibility(View.VISIBLE);
            }
        });
        textViewSeeLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewDesc.setMaxLines(4);
                textViewSeeLess.setVisibility(View.GONE);
                textViewSeeMore.setVisibility(View.VISIBLE);
            }
        });

        /**
         * SHOW PLAN DESCRIPTION
         */
        textViewPlanObjective.setText(foodPlanInfo.descricao);

        /**
         * DATES
         */
        try {
            // A server value such as yyyy-MM-dd HH:mm:ss is shown as dd-MM-yyyy, with the time
            // dropped. If parsing fails, the raw string is shown instead.
            textViewDatesIni.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(foodPlanInfo.dataInicio)));
        } catch (ParseException e) {
            textViewDatesIni.setText(foodPlanInfo.dataInicio);
        }
        try {
            textViewDatesFin.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(foodPlanInfo.dataFim)));
        } catch (ParseException e) {
            textViewDatesFin.setText(foodPlanInfo.dataFim);
        }

        // The static img map gives a drawable per plan id. Ids that are not in the map get the
        // default food plan image.
        if (FoodPlanInfo.img.containsKey(idPlanoAlimentar)) {
            imageView.setImageResource(FoodPlanInfo.img.get(idPlanoAlimentar));
        } else {
            imageView.setImageResource(R.drawable.foodplanimage);
        }

        // The dots are rebuilt only after a response has reset imageViews to null, giving one
        // inflated circle per plan in allPlans order.
        if (imageViews == null) {
            imageViews = new ArrayList<>();
            linearLayoutOptions.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            for (String s : allPlans) {
                View v = inflater.inflate(R.layout.see_trainning_plan_cicle_option, null);
                imageViews.add((ImageView) v.findViewById(R.id.imageView));
                linearLayoutOptions.addView(v);
            }
        }

        // Swiping right moves to the next plan and swiping left to the previous one, wrapping at
        // both ends. With 3 plans, a right swipe at index 2 goes to 0 and a left swipe at 0 goes
        // to 2.
        imageView.setOnTouchListener(new OnSwipeTouchListener(mainActivity) {
            public void onSwipeRight() {
                currentPlanIndex++;
                if (currentPlanIndex > allPlans.size() - 1) {
                    currentPlanIndex = 0;
                }
                changePlan();
            }

            public void onSwipeLeft() {
                currentPlanIndex--;
                if (currentPlanIndex < 0) {
                    currentPlanIndex = allPlans.size() - 1;
                }
                changePlan();

            }
        });

        changePlan();
    }

    /**
     * With no plans it returns early, leaving the header filled but no meals, dots or button
     * changes.
     */
    private void changePlan() {
        if (allPlans.isEmpty()) {
            return;
        }
        // Every dot is reset to the small circle before the current one is enlarged, so exactly
        // one dot stands out.
        for (ImageView im : imageViews) {
            im.setImageResource(R.drawable.white_circle_small);
        }
        imageViews.get(currentPlanIndex).setImageResource(R.drawable.white_circle);

        // With a single plan there is nothing to swipe to, so its only dot is hidden.
        if (imageViews.size() == 1) {
            imageViews.get(0).setVisibility(View.GONE);
        }

        /**
         * CHECK FOR TYPES OF APPLY BUTTONS
         */
        if (allInitiatedPlansIds.contains(allPlansIds.get(currentPlanIndex))) {
            /*Invert States*/
            viewShadow2.setVisibility(View.VISIBLE);
            linearLayoutApply2.setVisibility(View.VISIBLE);

            /**
             * CHANGE MAIN LAYOUT
             */
            if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
            }
        } else {
            /*Invert States*/
            viewShadow2.setVisibility(View.GONE);
            linearLayoutApply2.setVisibility(View.GONE);
            /**
             * CHANGE MAIN LAYOUT
             */
            if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
            }
        }

        // A new adapter is made on every plan change, so the adapter's expanded-panel state starts
        // empty for each plan.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity, LinearLayout.VERTICAL, false);
        // mealsByPlan has a list for every description in allPlans, so the adapter never receives
        // null here.
        CustomAdapter customAdapter = new CustomAdapter(layoutManager, mealsByPlan.get(allPlans.get(currentPlanIndex)));
        listViewExercises2.setAdapter(customAdapter);
        listViewExercises2.setLayoutManager(layoutManager);
        // Each call registers another scroll listener. All of them read the fields when a scroll
        // happens. Once one of them has shown the second apply button, the visibility check makes
        // the others skip.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // Fires when the scroll view cannot scroll further down and the second button is
                // still hidden. The first button is then replaced by the second, and the plan is
                // recorded as initiated so coming back to it shows the second button straight
                // away.
                if (!scrollView.canScrollVertically(1)
                        && linearLayoutApply2.getVisibility() == View.GONE) {
                    /*Invert States*/
                    linearLayoutApply1.setVisibility(View.GONE);
                    viewShadow1.setVisibility(View.GONE);
                    linearLayoutApply2.setVisibility(View.VISIBLE);

                    /**
                     * CHANGE MAIN LAYOUT
                     */
                    if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
                    }

                    viewShadow2.setVisibility(View.VISIBLE);
                    /**
                     * INSET IN INITIATED
                     */
                    try {
                        allInitiatedPlansIds.add(allPlansIds.get(currentPlanIndex));
                    } catch (Exception e) {
                    }

                }
            }
        });

        // The action bar title follows the plan currently shown.
        mainActivity.restoreActionBar(allPlans.get(currentPlanIndex));
    }

    /**
     * Binds one row per meal, each holding one view per meal option. opened and openedArrow are
     * shared by all rows, so only one option panel in the whole list stays expanded at a time.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        LinearLayoutManager linearLayoutManager;
        List<Meal> items;
        View opened = null;
        ImageView openedArrow = null;
        LayoutInflater inflater;
        /**
         * Collects the preview text view of every free-text option created by this adapter,
         * including those made on rebinds. The click handler uses it to make all previews visible
         * again.
         */
        List<View> alltextview = new ArrayList<>();

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Meal> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
            inflater = inflater = LayoutInflater.from(mainActivity);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The parent is passed for layout params but not attached, as RecyclerView requires.
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.food_plan_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewGroups, int i) {
            Meal item = items.get(i);
            viewGroups.textViewMealDesc.setText(item.descricao);

            // A time that fails to parse stays null and is left out of the label instead of
            // failing the bind.
            Date horaInicio = null;
            Date horaFim = null;
            try {
                horaInicio = simpleDateFormatHourDataBase.parse(item.horaInicio);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                horaFim = simpleDateFormatHourDataBase.parse(item.horaFim);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // With both times, "07:30:00" and "08:00:00" give "07h30 - 08h00". With only a start
            // time the label is "07h30", and with neither it is empty.
            String hour = "";
            hour = hour + (horaInicio != null ? simpleDateFormatHourDisplay.format(horaInicio) : "");
            hour = hour + (horaInicio != null && horaFim != null ? " - " : "");
            hour = hour + (horaFim != null ? simpleDateFormatHourDisplay.format(horaFim) : "");

            viewGroups.textViewHours.setText(hour);

            // The clock icon is added only when there is a time. An empty label is INVISIBLE,
            // which keeps the row height stable.
            if(!hour.equals("")){
                LayoutUtilities.setLeftDrawable(mainActivity,viewGroups.textViewHours, R.drawable.tempo_180, LayoutUtilities.dp2px(mainActivity,10));
                viewGroups.textViewHours.setVisibility(View.VISIBLE);
            }else{
                viewGroups.textViewHours.setVisibility(View.INVISIBLE);
            }

            // Holders are recycled, so option views from the previous meal must be removed before
            // the new ones are added.
            viewGroups.linearLayout.removeAllViews();

            for (int p = 0; p < item.mealOptions.size(); p++) {
                viewGroups.linearLayout.addView(createOptionView(p, item, item.mealOptions.get(p)));
            }
        }

        /**
         * Builds one option block with a detail row for every item. In counts mode, a tap expands
         * or collapses the detail rows. In free-text mode, a tap swaps the one-line preview for
         * the full text.
         */
        private View createOptionView(int index, Meal item, MealOption mealOption) {
            View view = inflater.inflate(R.layout.food_plan_item_aux, null);

            TextView textViewDesc1 = (TextView) view.findViewById(R.id.textViewDesc1);
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
            ImageView imageViewMainOption = (ImageView) view.findViewById(R.id.imageViewMainOption);
            View view1 = (View) view.findViewById(R.id.view1);

            // The main-option marker only makes sense when there are alternatives, so a single
            // option never shows it.
            if (item.mealOptions.size() > 1 && mealOption.opcaoPrincipal == 1) {
                imageViewMainOption.setVisibility(View.VISIBLE);
            } else {
                imageViewMainOption.setVisibility(View.GONE);
            }

            // The divider is hidden below the last option so the block ends without a trailing
            // line.
            if (index == item.mealOptions.size() - 1) {
                view1.setVisibility(View.GONE);
            } else {
                view1.setVisibility(View.VISIBLE);
            }

            textViewDesc1.setText(mealOption.descricao);

            int alim = 0;
            int rece = 0;
            int supl = 0;

            // Types 1 and 4 are both counted as foods, 2 as recipes and 3 as the third group. For
            // example, two type-1 items, one type-4 item and one recipe give alim 3, rece 1 and
            // supl 0.
            for (MealOptionItem optAux : mealOption.mealOptionItems) {
                int type = optAux.type;
                linearLayout.addView(createOptionDetailsView(optAux));
                switch (type) {
                    case 1:
                        alim++;
                        break;
                    case 4:
                        alim++;
                        break;
                    case 2:
                        rece++;
                        break;
                    case 3:
                        supl++;
                        break;
                    default:
                        break;
                }
            }

            TextView textViewDesc2 = (TextView) view.findViewById(R.id.textViewDesc2);
            LinearLayout linearLayoutChoisesMode = (LinearLayout) view.findViewById(R.id.linearLayoutChoisesMode);
            final ImageView imageViewGray = (ImageView) view.findViewById(R.id.imageViewGray);
            // An empty textoLivre selects counts mode. Any free text replaces the counts with a
            // text preview.
            if (mealOption.textoLivre.equals("")) {
                linearLayoutChoisesMode.setVisibility(View.VISIBLE);
                textViewDesc2.setVisibility(View.INVISIBLE);

                TextView textViewNumberOfFoods = (TextView) view.findViewById(R.id.textViewNumberOfFoods);
                ImageView imageViewNumberOfFoods = (ImageView) view.findViewById(R.id.imageViewNumberOfFoods);
                LinearLayout linearLayoutSep1 = (LinearLayout) view.findViewById(R.id.linearLayoutSep1);
                TextView textViewNumberOfRec = (TextView) view.findViewById(R.id.textViewNumberOfRec);
                ImageView imageViewNumberOfRec = (ImageView) view.findViewById(R.id.imageViewNumberOfRec);
                LinearLayout linearLayoutSep2 = (LinearLayout) view.findViewById(R.id.linearLayoutSep2);
                TextView textViewNumberOfSup = (TextView) view.findViewById(R.id.textViewNumberOfSup);
                ImageView imageViewNumberOfSup = (ImageView) view.findViewById(R.id.imageViewNumberOfSup);

                // flag records whether an earlier group is visible, so a separator appears only
                // between two visible groups. For example, alim 0, rece 2 and supl 1 hide the
                // first separator and show the second.
                boolean flag = false;
                if (alim > 0) {
                    textViewNumberOfFoods.setVisibility(View.VISIBLE);
                    imageViewNumberOfFoods.setVisibility(View.VISIBLE);
                    flag = true;
                    textViewNumberOfFoods.setText(String.valueOf(alim));
                } else {
                    textViewNumberOfFoods.setVisibility(View.GONE);
                    imageViewNumberOfFoods.setVisibility(View.GONE);
                }

                if (rece > 0) {
                    if (flag) {
                        linearLayoutSep1.setVisibility(View.VISIBLE);
                    } else {
                        linearLayoutSep1.setVisibility(View.GONE);
                    }
                    flag = true;
                    textViewNumberOfRec.setVisibility(View.VISIBLE);
                    imageViewNumberOfRec.setVisibility(View.VISIBLE);
                    textViewNumberOfRec.setText(String.valueOf(rece));
                } else {
                    linearLayoutSep1.setVisibility(View.GONE);
                    textViewNumberOfRec.setVisibility(View.GONE);
                    imageViewNumberOfRec.setVisibility(View.GONE);
                }

                if (supl > 0) {
                    if (flag) {
                        linearLayoutSep2.setVisibility(View.VISIBLE);
                    } else {
                        linearLayoutSep2.setVisibility(View.GONE);
                    }
                    textViewNumberOfSup.setVisibility(View.VISIBLE);
                    imageViewNumberOfSup.setVisibility(View.VISIBLE);
                    textViewNumberOfSup.setText(String.valueOf(supl));
                } else {
                    linearLayoutSep2.setVisibility(View.GONE);
                    textViewNumberOfSup.setVisibility(View.GONE);
                    imageViewNumberOfSup.setVisibility(View.GONE);
                }

                // Opening a panel first collapses the panel that was open, in any row, and resets
                // its arrow. Closing a panel clears the shared references.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (linearLayout.getVisibility() == View.VISIBLE) {
                            LayoutUtilities.collapse(linearLayout);
                            opened = null;
                            openedArrow = null;
                            imageViewGray.setRotation(0);
                        } else {
                            if (opened != null) {
                                LayoutUtilities.collapse(opened);
                            }
                            if (openedArrow != null) {
                                openedArrow.setRotation(0);
                            }
                            LayoutUtilities.expand(linearLayout);
                            opened = linearLayout;
                            imageViewGray.setRotation(180);
                            openedArrow = imageViewGray;
                        }
                    }
                });

                linearLayoutChoisesMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new LayoutUtilities.CustomExerciseDialog(mainActivity, mealOption, true).showDialog();
                    }
                });
            } else {
                // In free-text mode the short preview sits in textViewDesc2 and the full text in
                // the expandable textViewAllFreeText.
                linearLayoutChoisesMode.setVisibility(View.INVISIBLE);
                textViewDesc2.setVisibility(View.VISIBLE);
                textViewDesc2.setText(mealOption.textoLivre);
                alltextview.add(textViewDesc2);

                TextView textViewAllFreeText = (TextView) view.findViewById(R.id.textViewAllFreeText);
                textViewAllFreeText.setText(mealOption.textoLivre);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (textViewAllFreeText.getVisibility() == View.VISIBLE) {
                            // Closing restores this option's preview, because it was hidden while
                            // the full text was open.
                            textViewDesc2.setVisibility(View.VISIBLE);
                            LayoutUtilities.collapse(textViewAllFreeText);
                            opened = null;
                            openedArrow = null;
                            imageViewGray.setRotation(0);
                        } else {
                            // Every preview is made visible first, so a preview hidden by an
                            // earlier opened option comes back before this one is hidden.
                            for (View view : alltextview) {
                                view.setVisibility(View.VISIBLE);
                            }
                            textViewDesc2.setVisibility(View.INVISIBLE);
                            if (opened != null) {
                                LayoutUtilities.collapse(opened);
                            }
                            if (openedArrow != null) {
                                openedArrow.setRotation(0);
                            }
                            LayoutUtilities.expand(textViewAllFreeText);
                            opened = textViewAllFreeText;
                            imageViewGray.setRotation(180);
                            openedArrow = imageViewGray;
                        }
                    }
                });
            }

            ImageView imageViewObs = (ImageView) view.findViewById(R.id.imageViewObs);
            View viewSeparatorVertSeparator = (View) view.findViewById(R.id.viewSeparatorVertSeparator);
            // The observations icon and its separator appear only when the option has
            // observations. Tapping the icon opens them in a dialog.
            if (mealOption.obs.equals("")) {
                imageViewObs.setVisibility(View.GONE);
                viewSeparatorVertSeparator.setVisibility(View.GONE);
            } else {
                imageViewObs.setVisibility(View.VISIBLE);
                viewSeparatorVertSeparator.setVisibility(View.VISIBLE);
                imageViewObs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new LayoutUtilities.CustomExerciseDialog(mainActivity, mainActivity.getSafeString(R.string.obs_meal), mealOption.obs).showDialog();
                    }
                });
            }

            return view;
        }

        /**
         * Picks the icon by item type: 1 and 4 share the food icon, 2 gets the recipe icon and 3
         * the supplement icon. Any other type keeps the layout's default image.
         */
        private View createOptionDetailsView(MealOptionItem optAux) {
            View itemView = inflater.inflate(R.layout.food_plan_item_aux_4, null);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            TextView textView = (TextView) itemView.findViewById(R.id.textView);

            if (optAux.type == 1 || optAux.type == 4) {
                imageView.setImageResource(R.drawable.alimento);
            } else if (optAux.type == 2) {
                imageView.setImageResource(R.drawable.receita);
            } else if (optAux.type == 3) {
                imageView.setImageResource(R.drawable.suplement);
            }

            textView.setText(optAux.descricao);
            return itemView;
        }

    }

    /**
     * Holds the meal row's title, time label and the container that onBindViewHolder refills with
     * option views.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewMealDesc;
        TextView textViewHours;
        LinearLayout linearLayout;


        public ViewHolder(View itemView) {
            super(itemView);
            vi = itemView;

            textViewMealDesc = (TextView) vi.findViewById(R.id.textViewMealDesc);
            textViewHours = (TextView) vi.findViewById(R.id.textViewHours);

            linearLayout = (LinearLayout) vi.findViewById(R.id.linearLayout);

        }
    }

}

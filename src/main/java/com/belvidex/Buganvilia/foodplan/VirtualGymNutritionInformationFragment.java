/*
 * Shows nutrition details for one food, or for a recipe, fetched from the nutrition API and
 * rendered into two tabbed panels. onCreateView binds the views, reads the food, recipe and
 * meal-option ids from the arguments, picks the tabs from those ids, then calls
 * getMealInformation. A successful reply goes to readJson, which fills the shared lists and fields
 * and then draws the "eat" panel and, for a recipe, the "cook" panel. A reply whose status field
 * lies outside 200–299 registers this fragment as a token observer and asks for a new access
 * token. onTokenChange then repeats the request or logs out.
 */
package com.belvidex.Buganvilia.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymNutritionInformationFragment extends Fragment implements TokenObserver {
    /**
     * Argument ids. A value of 0 means "not given", because onCreateView reads each one with
     * getInt and a default of 0. The code treats the fragment as recipe mode only when
     * fk_idReceitas is non-zero and fk_idAlimentos is 0.
     */
    private Integer fk_idAlimentos;
    private Integer fk_idReceitas;
    private Integer idOpcoesRefeicoes;
    TextView textViewDesc;
    TextView textViewCals;
    TextView textViewCalsAbv;
    TextView textViewLips;
    TextView textViewLipsAbv;
    TextView textViewHid;
    TextView textViewHidAbv;
    TextView textViewProt;
    TextView textViewProtAbv;
    TextView textViewTab100g;
    TextView textViewTabTotal;
    TextView textViewDosesDef;
    RecyclerView listViewExercises;
    /**
     * Set to 1 when a request is cut short for a token refresh. onTokenChange reads it to decide
     * whether to repeat getMealInformation, then clears it to null.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;
    private LayoutUtilities.CustomProgressDialog customProgres;
    SharedPreferences prefs;
    MainActivity mainActivity;
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatHourDataBase;
    SimpleDateFormat simpleDateFormatHourDisplay;
    /**
     * Recipe ingredients shown on the cook panel. They are built in readJson from the recipe's
     * getFoodMealInformations array.
     */
    private ArrayList<MealOptionItem> allIngrients;
    RecyclerView recyclerViewIngredients;
    RecyclerView recyclerViewPrepMode;
    private String recipeTotal;
    private String doses;
    private String cookingTime;
    private String preparationTime;
    private String doseInformation;
    /**
     * Gram amount shown on the "total" tab. It comes from quantidadeNaUnidade for a food, or from
     * quantidadeTotalReceita for a recipe.
     */
    private Integer totalEmGramas;

    ImageView imageViewRecipe;
    ImageView imageViewRecipeExpand;
    TextView textViewDoses;
    TextView textViewPrep;
    TextView textViewTime;
    RelativeLayout relativeLayoutDoses;
    private String preparation;
    /**
     * Preparation steps, from splitting the preparacao string on "##!##". The numbered list on the
     * cook panel is built from these.
     */
    private ArrayList<String> listModePreparation;
    private String dosesToEat;

    private int idImagem;
    private boolean imagemExiste;

    /**
     * Which column getValue returns. "POR100" gives the per-100g value and "TOTAL" gives the
     * whole-amount value. It starts as per-100g.
     */
    String choosenMode = "POR100";

    LinearLayout linearLayoutTabs;
    TextView textViewTabCozinhar;
    TextView textViewTabComer;
    RelativeLayout relativeLayoutCozinhar;
    RelativeLayout relativeLayoutComer;

    private String descricao;
    /**
     * Nutrient rows as the server sends them. setVariavelLayout relies on their order to fill the
     * four summary values from the first four entries.
     */
    private ArrayList<NutritionInfo> nutritionInfoArrayList;

    /**
     * Must run before configTabs and getMealInformation, since both use the views and the progress
     * dialog assigned here. It depends on mainActivity having been set first.
     */
    public void importarAssets(View view) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // The SharedPreferences file opened here has the same name as the one getMealInformation
        // reads the access token from.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatHourDisplay = new SimpleDateFormat("HH'h'mm", VirtualGymMainLoginActivity.getMyLocale());

        textViewDesc = (TextView) view.findViewById(R.id.textViewDesc);
        textViewCals = (TextView) view.findViewById(R.id.textViewCals);
        textViewCalsAbv = (TextView) view.findViewById(R.id.textViewCalsAbv);
        textViewLips = (TextView) view.findViewById(R.id.textViewLips);
        textViewLipsAbv = (TextView) view.findViewById(R.id.textViewLipsAbv);
        textViewHid = (TextView) view.findViewById(R.id.textViewHid);
        textViewHidAbv = (TextView) view.findViewById(R.id.textViewHidAbv);
        textViewProt = (TextView) view.findViewById(R.id.textViewProt);
        textViewProtAbv = (TextView) view.findViewById(R.id.textViewProtAbv);
        textViewTab100g = (TextView) view.findViewById(R.id.textViewTab100g);
        textViewTabTotal = (TextView) view.findViewById(R.id.textViewTabTotal);
        textViewDosesDef = (TextView) view.findViewById(R.id.textViewDosesDef);
        listViewExercises = (RecyclerView) view.findViewById(R.id.listViewExercises);

        imageViewRecipe = (ImageView) view.findViewById(R.id.imageViewRecipe);
        imageViewRecipeExpand = (ImageView) view.findViewById(R.id.imageViewRecipeExpand);
        textViewDoses = (TextView) view.findViewById(R.id.textViewDoses);
        textViewPrep = (TextView) view.findViewById(R.id.textViewPrep);
        textViewTime = (TextView) view.findViewById(R.id.textViewTime);
        recyclerViewIngredients = (RecyclerView) view.findViewById(R.id.recyclerViewIngredients);
        recyclerViewPrepMode = (RecyclerView) view.findViewById(R.id.recyclerViewPrepMode);
        relativeLayoutDoses = (RelativeLayout) view.findViewById(R.id.relativeLayoutDoses);

        linearLayoutTabs = (LinearLayout) view.findViewById(R.id.linearLayoutTabs);
        textViewTabCozinhar = (TextView) view.findViewById(R.id.textViewTabCozinhar);
        textViewTabComer = (TextView) view.findViewById(R.id.textViewTabComer);
        relativeLayoutCozinhar = (RelativeLayout) view.findViewById(R.id.relativeLayoutCozinhar);
        relativeLayoutComer = (RelativeLayout) view.findViewById(R.id.relativeLayoutComer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nutricional_information_new, container, false);
        // The cast means this fragment is expected to sit inside MainActivity. Its helpers
        // (getSafeString, changeFragment, logout) are used throughout.
        mainActivity = (MainActivity) getActivity();

        importarAssets(view);

        // The ids are read before configTabs and getMealInformation, because both branch on
        // whether each id is 0. An ingredient row opens a new instance with only fk_idAlimentos
        // and descricao, so fk_idReceitas defaults to 0 and that instance shows the food layout.
        if (getArguments() != null) {
            fk_idAlimentos = getArguments().getInt("fk_idAlimentos", 0);
            fk_idReceitas = getArguments().getInt("fk_idReceitas", 0);
            idOpcoesRefeicoes = getArguments().getInt("idOpcoesRefeicoes", 0);
            descricao = getArguments().getString("descricao", "");
        }

        configTabs();

        getMealInformation();

        return view;
    }

    private void configTabs() {
        // A recipe, meaning a recipe id with no food id, gets both tabs and opens on the cook tab.
        // Anything else hides the tab bar and shows only the eat panel.
        if(fk_idReceitas != 0 && fk_idAlimentos==0) {
            linearLayoutTabs.setVisibility(View.VISIBLE);
            textViewTabCozinhar.setVisibility(View.VISIBLE);
            textViewTabComer.setVisibility(View.VISIBLE);

            textViewTabCozinhar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabCozinhar();
                }
            });

            textViewTabComer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabComer();
                }
            });

            selectTabCozinhar();
        }
        else{
            linearLayoutTabs.setVisibility(View.GONE);
            textViewTabCozinhar.setVisibility(View.GONE);
            textViewTabComer.setVisibility(View.GONE);

            selectTabComer();
        }
    }

    /**
     * Shows the cook panel and hides the eat panel, then restyles the two tab labels to match.
     */
    private void selectTabCozinhar() {
        relativeLayoutComer.setVisibility(View.GONE);
        relativeLayoutCozinhar.setVisibility(View.VISIBLE);
        activateTab(textViewTabCozinhar);
        deActivateTab(textViewTabComer);
    }

    private void selectTabComer() {
        relativeLayoutComer.setVisibility(View.VISIBLE);
        relativeLayoutCozinhar.setVisibility(View.GONE);
        activateTab(textViewTabComer);
        deActivateTab(textViewTabCozinhar);
    }

    /**
     * The selected tab is drawn with a bold font, black text at 15dip and the active background.
     * deActivateTab uses a regular font, grey (150,150,150) text at 14dip and the inactive
     * background.
     */
    private void activateTab(TextView textView) {
        Typeface tf = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);

        textView.setBackgroundResource(R.drawable.active_category_background_nut_info);
        textView.setTextColor(Color.rgb(0,0,0));
        textView.setTypeface(tf);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    }

    private void deActivateTab(TextView textView) {
        Typeface tf = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

        textView.setBackgroundResource(R.drawable.de_active_category_background_nut_info);
        textView.setTextColor(Color.rgb(150,150,150));
        textView.setTypeface(tf);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    /**
     * The progress dialog is shown before the request and hidden first thing in both onSuccess and
     * onFailure. That includes the token-refresh path, which passes the dialog on to
     * generateAccessToken.
     */
    public void getMealInformation() {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RequestParams para = new RequestParams();

        // Only non-zero ids are sent. For example, a recipe opened with fk_idReceitas=12 and the
        // other ids 0 sends just fk_idReceitas=12.
        if (fk_idAlimentos != 0) {
            para.put("fk_idAlimento", fk_idAlimentos);
        }

        if (fk_idReceitas != 0) {
            para.put("fk_idReceitas", fk_idReceitas);
        }

        if (idOpcoesRefeicoes != 0) {
            para.put("idOpcoesRefeicoes", idOpcoesRefeicoes);
        }


        // The token is read from preferences on every call, so a repeat after onTokenChange picks
        // up the refreshed value. If the key is absent, the literal "accessToken" is used.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).
                getString("accessToken", "accessToken");

        RestClient.get("apiNutrition.php?method=getFoodMealInformationsElementMobile", para, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] response) {
                VirtualGymNutritionInformationFragment.this.customProgres.hideProgress();
                // The raw reply is decoded as UTF-8 and parsed twice: once for the status check
                // and once for the data.
                String jsnStr = new String(response, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObj = new JSONObject(jsnStr);
                    // A status field outside 2xx, for example 401, stops processing here. The
                    // request is marked for repeat and a token refresh is started, with this
                    // fragment as the observer. A reply with no status field goes on to the data
                    // parse.
                    if (jsonObj.has("status")) {
                        if (jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299) {
                            requestToReload = 1;
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymNutritionInformationFragment.this);
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure here is only logged. Control falls through to the second
                    // parse, which then fails again and shows the no-communication dialog.
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(jsnStr);
                    // getInt throws JSONException when this flag is missing. The catch below turns
                    // that into the no-communication dialog, and it does the same for any
                    // JSONException raised inside readJson.
                    Integer success = jsonObj.getInt("successGetFoodMealInformationsElementMobile");
                    if (success == 1) {
                        readJson(jsonObj);
                    } else if (jsonObj.has("message")) {
                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.warning), jsonObj.getString("message"))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog();
                    } else {
                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.nutrition_2))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] response, Throwable error) {
                VirtualGymNutritionInformationFragment.this.customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
            }
        });
    }


    /**
     * Fills the shared lists and fields from the reply, then draws the panels, so the views are
     * only touched once all data is read. Each list is created only when still null. Later calls
     * add entries to the existing lists.
     */
    public void readJson(JSONObject jsonObj) throws JSONException {
        if(nutritionInfoArrayList == null)
            nutritionInfoArrayList = new ArrayList<>();

        if(allIngrients == null)
            allIngrients = new ArrayList<>();

        if(listModePreparation == null)
            listModePreparation = new ArrayList<>();

        // For a food, every element of getFoodMealInformations adds its nutrient rows.
        // totalEmGramas keeps the quantidadeNaUnidade of the last element read. For example, two
        // elements with 150 and 200 leave totalEmGramas at 200.
        if(fk_idAlimentos!=0 && jsonObj.has("getFoodMealInformations")) {
            JSONArray arrayMeals = jsonObj.getJSONArray("getFoodMealInformations");
            for (int i = 0; i < arrayMeals.length(); i++) {
                JSONObject m = (JSONObject) arrayMeals.get(i);
                totalEmGramas = m.getInt("quantidadeNaUnidade");
                JSONArray nutritionInfo = m.getJSONArray("nutritionInformation");

                for(int x = 0; x < nutritionInfo.length(); x++) {
                    JSONObject j = (JSONObject) nutritionInfo.get(x);
                    nutritionInfoArrayList.add(new NutritionInfo(j.getString("descricao"), j.getString("abreviatura") , j.getString("valorPor100"), j.getString("valorTotal"), j.getString("valorPorcao"), j.getString("tag"), j.getInt("nivel"), j.getString("unidade")));
                }
            }
        }


        // Uses the same recipe-mode test as configTabs. Here quantidadeTotalReceita is required,
        // and getInt throws if it is missing, while the nutrient and ingredient arrays are
        // optional.
        if(fk_idReceitas!=0 && fk_idAlimentos==0) {
            totalEmGramas = jsonObj.getInt("quantidadeTotalReceita");

            if(jsonObj.has("getRecipeNutritionInformation")) {
                JSONArray nutritionInfo = jsonObj.getJSONArray("getRecipeNutritionInformation");

                for (int x = 0; x < nutritionInfo.length(); x++) {
                    JSONObject j = (JSONObject) nutritionInfo.get(x);

                    nutritionInfoArrayList.add(new NutritionInfo(j.getString("descricao"), j.getString("abreviatura"), j.getString("valorPor100"), j.getString("valorTotal"), j.getString("valorPorcao"), j.getString("tag"), j.getInt("nivel"), j.getString("unidade")));
                }
            }

            if(jsonObj.has("getFoodMealInformations")) {
                JSONArray array = jsonObj.getJSONArray("getFoodMealInformations");

                for (int x = 0; x < array.length(); x++) {
                    JSONObject jso = (JSONObject) array.get(x);

                    // Each ingredient keeps only its food id and name. The id is later passed to
                    // the nested fragment when the row is tapped.
                    MealOptionItem mealOptionItem = new MealOptionItem(jso.getInt("fk_idAlimentos"),
                            jso.getString("nome"), 1,
                            "0", "0", "0");

                    allIngrients.add(mealOptionItem);
                }
            }
        }

        if(jsonObj.has("preparacao")) {
            preparation =  jsonObj.getString("preparacao");
            // Steps are split on the "##!##" marker. For example, "Mix##!##Bake" gives two steps,
            // shown as "1." and "2.". A string without the marker gives one step.
            listModePreparation.addAll(Arrays.asList(preparation.split("##!##")));
        }

        if(jsonObj.has("tempoPreparacao")) {
            preparationTime =  jsonObj.getString("tempoPreparacao");
        }

        if(jsonObj.has("doseTotal")) {
            doses =  jsonObj.getString("doseTotal");
        }

        if(jsonObj.has("tempoCozedura")) {
            cookingTime =  jsonObj.getString("tempoCozedura");
        }

        if(jsonObj.has("nDosescomer")) {
            dosesToEat =  jsonObj.getString("nDosescomer");
        }

        // The same key was already read as an int into totalEmGramas. This copy keeps it as the
        // raw string.
        if(jsonObj.has("quantidadeTotalReceita")) {
            recipeTotal =  jsonObj.getString("quantidadeTotalReceita");
        }

        if(jsonObj.has("observacoesDose")) {
            doseInformation =  jsonObj.getString("observacoesDose");
        }

        if(jsonObj.has("imagemExiste")) {
            // Only the value 1 counts as having an image. setCookLayout uses this together with
            // idImagem to build the image URL.
            imagemExiste = jsonObj.getInt("imagemExiste")==1;
        }

        if(jsonObj.has("idImagem")) {
            idImagem = jsonObj.getInt("idImagem");
        }

        setEatLayout();

        // The cook panel is drawn only for recipes, matching the tabs configTabs made visible.
        // Foods only get the eat panel.
        if(fk_idReceitas!=0 && fk_idAlimentos==0) {
            setCookLayout();
        }
    }

    /**
     * Fills the eat panel with the current mode and wires the two mode tabs. The total tab is
     * labelled with the gram amount; for example, totalEmGramas 250 shows "250g".
     */
    private void setEatLayout() {
        textViewDesc.setText(descricao);
        setVariavelLayout();
        textViewTabTotal.setText(totalEmGramas+"g");

        // Each mode tab moves the highlight background to itself, sets choosenMode, and redraws
        // through setVariavelLayout so both the summary values and the list rows switch column.
        textViewTab100g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewTab100g.setBackgroundResource(R.drawable.custom_buttom_background_5);
                textViewTabTotal.setBackgroundResource(R.color.transparent_event);
                choosenMode="POR100";
                setVariavelLayout();
            }
        });

        textViewTabTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewTabTotal.setBackgroundResource(R.drawable.custom_buttom_background_5);
                textViewTab100g.setBackgroundResource(R.color.transparent_event);
                choosenMode = "TOTAL";
                setVariavelLayout();
            }
        });

        // When the total weight is exactly 100 g the total column would repeat the per-100g one,
        // so the total tab is hidden.
        if(totalEmGramas == 100)
            textViewTabTotal.setVisibility(View.GONE);
    }


    /**
     * Summary slots are filled by position, not by tag: entry 0 fills textViewCals, 1
     * textViewProt, 2 textViewHid and 3 textViewLips. Entries beyond the fourth appear only in the
     * list. With fewer than four entries, the remaining slots keep their earlier text.
     */
    private void setVariavelLayout() {
        for(int i = 0 ; i < nutritionInfoArrayList.size() ; i ++) {
            NutritionInfo n = nutritionInfoArrayList.get(i);

            if(i == 0) {
                textViewCals.setText(getValue(n));
                textViewCalsAbv.setText(n.unidade);
            }
            else if(i == 3) {
                textViewLips.setText(getValue(n));
                textViewLipsAbv.setText(n.unidade);
            }
            else if(i == 2) {
                textViewHid.setText(getValue(n));
                textViewHidAbv.setText(n.unidade);
            }
            else if(i == 1) {
                textViewProt.setText(getValue(n));
                textViewProtAbv.setText(n.unidade);
            }
        }

        // A new adapter and layout manager are made on each call. Rows read getValue when they are
        // bound, so rebuilding after a mode change shows the other column.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
        CustomAdapter customAdapter = new CustomAdapter(linearLayoutManager, nutritionInfoArrayList);
        listViewExercises.setAdapter(customAdapter);
        listViewExercises.setLayoutManager(linearLayoutManager);
    }

    /**
     * Fills the cook panel: image, doses, times, dose notes, ingredients and numbered steps.
     * readJson calls it only for recipes, after all fields are read.
     */
    private void setCookLayout() {
        if(fk_idReceitas != null && imagemExiste) {
            // The image URL is the recipes base constant followed by idImagem and ".jpg". For
            // example, idImagem 42 gives the base followed by "42.jpg".
            StringBuilder url = new StringBuilder(ConstantsNew.AWS_AMAZON_RECIPES);
            url.append(idImagem);
            url.append(".jpg");

            // The placeholder is set before the Glide load starts, so it shows while the image
            // downloads.
            imageViewRecipe.setImageResource(R.drawable.recipe_placeholder);
            RequestOptions requestOptions = new RequestOptions().centerCrop();
            LayoutUtilities.loadImageWithGlide(mainActivity, R.drawable.userhome, url.toString(), imageViewRecipe, requestOptions);

            imageViewRecipeExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new LayoutUtilities.CustomExpandImageDialog(mainActivity, url.toString(), "ultimaAlteracaoMedia", R.drawable.recipe_placeholder).showDialog();
                }
            });

            imageViewRecipe.setVisibility(View.VISIBLE);
        }
        else {
            // With no image, the expand button still opens the expand dialog, with an empty URL
            // and the recipe placeholder as its fallback.
            imageViewRecipeExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new LayoutUtilities.CustomExpandImageDialog(mainActivity, "", "ultimaAlteracaoMedia", R.drawable.recipe_placeholder).showDialog();
                }
            });
            imageViewRecipe.setImageResource(R.drawable.recipe_placeholder);
            imageViewRecipe.setVisibility(View.VISIBLE);
        }


        textViewDoses.setText(String.valueOf(doses));
        // Times are shown as the server's string plus "m". For example, "20" shows as "20m".
        textViewPrep.setText(preparationTime+"m");
        textViewTime.setText(cookingTime+"m");

        // An empty dose note hides its marker and leaves the doses area without a tap handler. A
        // non-empty note opens in a dialog when that area is tapped.
        textViewDosesDef.setVisibility(doseInformation.equals("") ? View.GONE : View.VISIBLE);
        if (!doseInformation.equals("")) {
            relativeLayoutDoses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new LayoutUtilities.CustomDialog(mainActivity, "", doseInformation)
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
            });
        }

        // Each list gets its own layout manager, since a RecyclerView needs a separate one. The
        // three-argument constructor fills items2 and leaves items null, which makes the shared
        // adapter draw numbered step rows instead of ingredient rows.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
        CustomAdapterIngredients customAdapterIngredients = new CustomAdapterIngredients(linearLayoutManager, allIngrients);
        recyclerViewIngredients.setAdapter(customAdapterIngredients);
        recyclerViewIngredients.setLayoutManager(linearLayoutManager);


        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
        CustomAdapterIngredients customAdapterIngredients2 = new CustomAdapterIngredients(linearLayoutManager2, listModePreparation, true);
        recyclerViewPrepMode.setAdapter(customAdapterIngredients2);
        recyclerViewPrepMode.setLayoutManager(linearLayoutManager2);
    }

    /**
     * Any mode other than "POR100" or "TOTAL" falls back to the per-100g value.
     */
    private String getValue(NutritionInfo n) {
        if(choosenMode.equals("POR100"))
            return n.valorPor100;
        else if(choosenMode.equals("TOTAL"))
            return n.valorTotal;
        return n.valorPor100;
    }

    @Override
    public void onTokenChange(Integer state) {
        if (state == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getMealInformation();
                }
            }
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }

    /**
     * Lists every nutrient row with its name and its value in the current mode plus its unit, for
     * example "12.5 g".
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        List<NutritionInfo> items;
        LayoutInflater inflater;
        LinearLayoutManager linearLayoutManager;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<NutritionInfo> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
            this.inflater = this.inflater = LayoutInflater.from(mainActivity);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mainActivity).inflate(R.layout.nutricional_information_row, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            NutritionInfo item = items.get(position);
            viewHolder.textViewDesc.setText(item.descricao);
            viewHolder.textViewValue.setText( getValue(item)+ " " +item.unidade);
            viewHolder.textViewValue.setVisibility(View.VISIBLE);

            // The first row gets 20 px of top padding. The last row's divider is made invisible,
            // so with 5 rows the divider at position 4 is hidden.
            viewHolder.vi.setPadding(0, position == 0 ? 20 : 0, 0, 0);
            viewHolder.view.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds a nutrient row's views. view1 is the divider that onBindViewHolder hides on the last
     * row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDesc;
        TextView textViewValue;
        View view;

        public ViewHolder(View vi) {
            super(vi);
            this.vi = vi;
            textViewDesc = (TextView) vi.findViewById(R.id.textViewDesc);
            textViewValue = (TextView) vi.findViewById(R.id.textViewValue);
            view = (View) vi.findViewById(R.id.view1);
        }
    }


    /**
     * One adapter serves two lists: MealOptionItem ingredients (items) or preparation step strings
     * (items2). The constructor used decides which field is set, and binding and counting test
     * items first.
     */
    class CustomAdapterIngredients extends RecyclerView.Adapter<VirtualGymNutritionInformationFragment.ViewHolderIngredients> {
        List<MealOptionItem> items;
        List<String> items2;
        LinearLayoutManager linearLayoutManager;

        public CustomAdapterIngredients(LinearLayoutManager linearLayoutManager, List<MealOptionItem> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
        }

        public CustomAdapterIngredients(LinearLayoutManager linearLayoutManager, List<String> items, Boolean numbered) {
            this.linearLayoutManager = linearLayoutManager;
            this.items2 = items;
        }

        @Override
        public VirtualGymNutritionInformationFragment.ViewHolderIngredients onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mainActivity).inflate(R.layout.food_plan_item_ingredients, parent, false);
            return new VirtualGymNutritionInformationFragment.ViewHolderIngredients(v);
        }

        @Override
        public void onBindViewHolder(VirtualGymNutritionInformationFragment.ViewHolderIngredients viewHolder, final int position) {
            if(items != null) {
                MealOptionItem item = items.get(position);

                // The separator is hidden on the first row only, so separators appear between
                // rows, not above the list.
                if(position == 0)
                    viewHolder.viewSeparator.setVisibility(View.GONE);
                else
                    viewHolder.viewSeparator.setVisibility(View.VISIBLE);

                viewHolder.textViewDesc.setText(item.descricao);

                viewHolder.imageViewSeeMore.setVisibility(View.VISIBLE);
                viewHolder.textViewPosition.setVisibility(View.GONE);

                viewHolder.vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping an ingredient opens a new instance of this fragment in food
                        // mode, passing only the food id and name. The screen title depends on the
                        // item's type, where type 3 uses the supplementation title.
                        Fragment f = new VirtualGymNutritionInformationFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("fk_idAlimentos", item.id);
                        bundle.putString("descricao", item.descricao);
                        f.setArguments(bundle);
                        if (item.type == 3)
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.supplementation_2), false, f);
                        else
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.alimento), false, f);
                    }
                });
            }
            else if(items2 != null) {
                String item = items2.get(position);

                if(position == 0)
                    viewHolder.viewSeparator.setVisibility(View.GONE);
                else
                    viewHolder.viewSeparator.setVisibility(View.VISIBLE);

                viewHolder.textViewDesc.setText(item);

                viewHolder.imageViewSeeMore.setVisibility(View.GONE);
                viewHolder.textViewPosition.setVisibility(View.VISIBLE);
                // Steps are numbered from 1, for example position 0 shows "1.". A single-step list
                // hides the number.
                viewHolder.textViewPosition.setText((position + 1)+".");
                if(items2.size() == 1) {
                    viewHolder.textViewPosition.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts whichever list was passed to the constructor, checking items first and then
            // items2.
            if(items != null)
                return items.size();
            else
                return items2.size();
        }
    }

    /**
     * Holds an ingredient or step row's views. imageViewSeeMore is shown for ingredients and
     * textViewPosition for numbered steps.
     */
    class ViewHolderIngredients extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDesc;
        View viewSeparator;
        ImageView imageViewSeeMore;
        TextView textViewPosition;

        public ViewHolderIngredients(View vi) {
            super(vi);
            this.vi = vi;
            textViewDesc = (TextView) vi.findViewById(R.id.textViewDesc);
            viewSeparator = vi.findViewById(R.id.viewSeparator);
            imageViewSeeMore = (ImageView) vi.findViewById(R.id.imageViewSeeMore);
            textViewPosition = (TextView) vi.findViewById(R.id.textViewPosition);
        }
    }
}

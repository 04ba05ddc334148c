/*
 * Shows a client's meal records fetched from the server, either as a table grouped by meal date
 * and plan or as a graph page loaded in a WebView. onCreateView reads the fragment arguments,
 * styles the tabs with changeTab and starts getFoodHistoryByClient, whose response rebuilds the
 * shared items list and mapItems index before setLayout attaches a new adapter and the edit/delete
 * menu. The menu flattens items into parallel lists for EditOrDeleteRegistDialog, which receives
 * this fragment as its EditableRegist. editRegist and deleteRegist post changes and, on success,
 * call getFoodHistoryByClient again so the table is rebuilt from the server. Graph filters are
 * parsed once, from the first successful response, and reused for the expanded graph screen.
 */
package com.belvidex.Buganvilia.foodplan;

import static android.content.Context.MODE_PRIVATE;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.VirtualGymGraphsExpanded;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomProgressDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.EditableRegist;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.dialog.CustomBottomDialog;
import com.belvidex.Buganvilia.library.dialog.EditOrDeleteRegistDialog;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EditableRegist so the edit/delete dialog can be handed this fragment, and
 * FragmentConfiguration through getSoftInput and getFragmentType.
 */
public class VirtualGymFoodHistory extends Fragment implements EditableRegist, FragmentConfiguration {
    MainActivity mainActivity;
    SharedPreferences prefs;
    private CustomProgressDialog customProgres;
    /**
     * Groups in the order their date and plan pair first appears in the response; the same list
     * instance is read by the adapter and by the more-options menu.
     */
    ArrayList<Item> items;
    /**
     * Index from dataRefeicao to descPlano to the Item for that pair, used while parsing to find
     * an existing group; two rows with the same date and plan land in one Item.
     */
    HashMap<String,HashMap<String, Item>> mapItems;
    RecyclerView recyclerView;
    ProgressBar progressBarAddMoreItems;
    ImageView imageViewExpandView;
    ImageView imageViewMoreOptions;
    RelativeLayout relativeLayoutNoGoal;
    TextView textViewNoGoals;
    Button buttonSendNotification;
    /**
     * dataInicio and dataFim come only from the arguments and are sent as request parameters even
     * when null.
     */
    String dataInicio;
    String dataFim;
    String descricao="";
    /**
     * dateFormat parses the server's year-month-day strings and dateFormat2 renders them as day,
     * abbreviated month and year; both use the app locale from the login activity.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
    private final SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd MMM yyyy", VirtualGymMainLoginActivity.getMyLocale());

    RelativeLayout relativeLayoutTabTable;
    RelativeLayout relativeLayoutTabGraph;
    WebView webViewGraph;
    /**
     * Zero means "not set": a non-zero value is sent as a request parameter, and fk_idAlimento
     * takes priority over fk_idReceitasPlanos when building the graph URL.
     */
    Integer fk_idAlimento = 0;
    Integer fk_idReceitasPlanos = 0;
    /**
     * Only the exact value "TABLE" selects the table tab in changeTab; any other value, including
     * the "TAB" default read from the arguments, selects the graph tab.
     */
    String mode = "TABLE";
    Button buttonTable;
    Button buttonGrafs;

    /**
     * Built once by setGraphFilters and wrapped in a FilterArrayList when the expanded graph is
     * opened.
     */
    private ArrayList<Filter> filtersGraphs;
    Boolean fistTimeRemoveLoad = true;
    String lastRegist = "";

    /**
     * Keeps the progress dialog to the first fetch; later fetches come from editRegist and
     * deleteRegist, which show their own progress before calling getFoodHistoryByClient.
     */
    boolean firstTime = true;

    public VirtualGymFoodHistory() {

    }

    /**
     * Binds the views and reads preferences through mainActivity, so mainActivity must be assigned
     * before this runs; it also starts with the empty-state panel and its button hidden.
     */
    public void importarAssets(View rootview){
        customProgres = CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", MODE_PRIVATE);
        buttonTable = (Button) rootview.findViewById(R.id.buttonTable);
        buttonGrafs = (Button) rootview.findViewById(R.id.buttonGrafs);
        recyclerView = (RecyclerView) rootview.findViewById(R.id.recyclerView);
        relativeLayoutTabTable = (RelativeLayout) rootview.findViewById(R.id.relativeLayoutTabTable);
        relativeLayoutTabGraph = (RelativeLayout) rootview.findViewById(R.id.relativeLayoutTabGraph);
        webViewGraph = (WebView) rootview.findViewById(R.id.webViewGraph);
        imageViewExpandView = rootview.findViewById(R.id.imageViewExpandView);
        imageViewMoreOptions = rootview.findViewById(R.id.imageViewMoreOptions);
        progressBarAddMoreItems = (ProgressBar) rootview.findViewById(R.id.progressBarAddMoreItems);
        relativeLayoutNoGoal = rootview.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = rootview.findViewById(R.id.textViewNoGoals);
        buttonSendNotification = rootview.findViewById(R.id.buttonSendNotification);

        relativeLayoutNoGoal.setVisibility(View.GONE);
        buttonSendNotification.setVisibility(View.GONE);
        textViewNoGoals.setText(R.string.no_regists_string);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mainActivity is set before importarAssets because that method reads SharedPreferences
        // and the progress dialog through it.
        View rootview = inflater.inflate(R.layout.food_history, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(rootview);
        // Without arguments the field defaults stay in place: mode stays "TABLE" and both ids stay
        // 0.
        if(getArguments()!=null) {
            fk_idAlimento = getArguments().getInt("fk_idAlimento",0);
            fk_idReceitasPlanos = getArguments().getInt("fk_idReceitasPlanos",0);
            mode = getArguments().getString("mode","TAB");
            descricao = getArguments().getString("descricao","");
            dataInicio = getArguments().getString("dataInicio",null);
            dataFim = getArguments().getString("dataFim",null);
        }
        // At this point items is still null, so changeTab hides the more-options icon; in graph
        // mode it only restyles the buttons and returns, and the graph loads later when setLayout
        // calls changeTab again.
        changeTab(mode);
        getFoodHistoryByClient();
        return rootview;
    }

    /**
     * Raw filter array from the first successful response; once non-null, later responses skip
     * setGraphFilters.
     */
    JSONArray filters;
    /**
     * Holds the dataRefeicao of the last row processed in the response and is passed as "minDate"
     * to the expanded graph.
     */
    String minDate;
    /**
     * Fetches the history and rebuilds items and mapItems from scratch; called from onCreateView
     * and after every successful edit or delete.
     */
    private void getFoodHistoryByClient(){
        if(firstTime) {
            customProgres.showProgress(mainActivity, this.mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
            firstTime = false;
        }
        // Both collections are emptied before the request is sent, so their previous contents are
        // gone even if the request fails.
        if(items==null)
            items = new ArrayList<>();
        items.clear();

        if(mapItems==null)
            mapItems = new HashMap<>();
        mapItems.clear();

        RequestParams requestParams = new RequestParams();
        // The ids are included only when non-zero; with both at 0 the request carries just the two
        // date parameters.
        if(fk_idAlimento!=0)
            requestParams.put("fk_idAlimentos",fk_idAlimento);
        if(fk_idReceitasPlanos!=0)
            requestParams.put("fk_idReceitasPlanos",fk_idReceitasPlanos);
        requestParams.put("dataInicio",dataInicio);
        requestParams.put("dataFim",dataFim);

        SharedPreferences prefs =     mainActivity.getSharedPreferences("com.virtualgym", MODE_PRIVATE);
        // The stored access token is placed on RestClient before the request, falling back to the
        // literal "accessToken" when none is stored.
        RestClient.currentToken = prefs.getString("accessToken","accessToken");
        RestClient.get("apiNutritionMonthlyPlan.php?method=getFoodHistoryByClient", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String jsonString = new String(bytes, StandardCharsets.UTF_8);
                try {
                    JSONObject object = new JSONObject(jsonString);
                    // Only a success flag of 1 rebuilds the table; any other value shows the
                    // server's title and message when both are present, otherwise a generic
                    // no-communication dialog.
                    if(Integer.valueOf(object.getInt("successGetFoodHistoryByClient"))==1){
                        if(filters==null) {
                            filters = object.getJSONArray("filters");
                            setGraphFilters(filters);
                        }
                        // Inicializar items
                        JSONArray array = object.getJSONArray("getFoodHistory");
                        // Groups rows by date and plan: rows (D1,P,A), (D1,P,B), (D1,Q,C) give two
                        // Items, (D1,P) holding A and B and (D1,Q) holding C, in that order.
                        for(int p=0; p<array.length(); p++){
                            JSONObject objectChild = array.getJSONObject(p);
                            String dataRefeicao = objectChild.getString("dataRefeicao");
                            String descPlano = objectChild.getString("descPlano");

                            if(!mapItems.containsKey(dataRefeicao)) {
                                HashMap<String, Item> mapItemsChild = new HashMap<>();
                                mapItems.put(dataRefeicao,mapItemsChild);
                            }

                            HashMap<String, Item> mapItemsChild = mapItems.get(dataRefeicao);
                            if(!mapItemsChild.containsKey(descPlano)) {
                                Item itemAux = new Item(dataRefeicao,descPlano);
                                mapItemsChild.put(descPlano,itemAux);
                                items.add(itemAux);
                            }

                            Item item = mapItemsChild.get(descPlano);
                            // The four lists are appended together, so index i refers to the same
                            // row in each; the adapter and the menu read them by a shared index
                            // and rely on equal lengths.
                            item.arrayIds.add(objectChild.getInt("idRegistosRefeicoes"));
                            item.arrayDescRefeicao.add(objectChild.getString("descRefeicao"));
                            item.arrayRegisto.add(objectChild.getString("registo"));
                            item.arrayUnidades.add(objectChild.getString("unidade"));
                            minDate = dataRefeicao;
                        }
                        // Reached only after every row parsed; a missing key throws JSONException,
                        // skipping setLayout and leaving the previous adapter over a partly filled
                        // list.
                        setLayout();
                        customProgres.hideProgress();
                    }else{
                        if(object.has("title") && object.has("message")){
                            new CustomDialog(mainActivity, object.getString("title"), object.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }else{
                            new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // show helpful error message to user!
                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }
        });

    }

    /**
     * Turns the server filter array into Filter objects, keeping only filters whose id is 1 or 2;
     * a filter that fails to parse is skipped without stopping the loop.
     */
    private void setGraphFilters(JSONArray filters) {
        if(filtersGraphs==null) {
            filtersGraphs = new ArrayList<>();
            for(int i=0; i<filters.length(); i++) {
                try {
                    JSONObject filter = filters.getJSONObject(i);
                    JSONArray listOptions = filter.getJSONArray("listOptions");
                    int filterType = filter.getInt("id");
                    ArrayList<FilterItem> filterItems = new ArrayList<>();
                    // Each option becomes a FilterItem carrying its id, description and initial
                    // selected state.
                    for(int p = 0; p < listOptions.length(); p++){
                        JSONObject option = listOptions.getJSONObject(p);
                        FilterItem filterItem = new FilterItem(option.getInt("id"),
                                option.getString("desc"),
                                option.getBoolean("selected")
                        );
                        filterItems.add(filterItem);
                    }
                    if( filterType == 1 ||
                            filterType == 2
                    ) {
                        Filter filterAux = new Filter(
                                filterType,
                                filter.getString("desc"),
                                filter.getInt("type"),
                                filterItems,
                                filter.getInt("order"));
                        filtersGraphs.add(filterAux);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The order after sorting is decided by Filter's own compareTo, which Collections.sort
            // requires.
            Collections.sort(filtersGraphs);
        }
    }

    /**
     * Runs after each successful fetch: re-applies the current tab now that items is filled,
     * rewires the tab buttons, attaches a new adapter and rebuilds the more-options menu.
     */
    private void setLayout() {
        changeTab(mode);
        buttonTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTab("TABLE");
            }
        });
        buttonGrafs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTab("GRAF");
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
        // A fresh adapter is created on every fetch over the same items list instance.
        CustomAdapter adapter = new CustomAdapter(linearLayoutManager, items);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Verificar se tem registos para mostrar
        if(items.size()>0){
            relativeLayoutNoGoal.setVisibility(View.GONE);
            imageViewMoreOptions.setVisibility(View.VISIBLE);
        } else {
            relativeLayoutNoGoal.setVisibility(View.VISIBLE);
            imageViewMoreOptions.setVisibility(View.GONE);
        }

        // Labels and icons are matched by index with the listeners added on click: index 0 is edit
        // and index 1 is delete.
        final List<String> nomes = new ArrayList<>();
        nomes.add(mainActivity.getSafeString(R.string.edit_regs_label));
        nomes.add(mainActivity.getSafeString(R.string.delete_reg_label));

        final List<Integer> drawables = new ArrayList<Integer>();
        drawables.add(R.drawable.editar_180);
        drawables.add(R.drawable.eliminar_180);

        // One bottom dialog is reused across clicks; setUPDialog is called again on every open.
        final CustomBottomDialog dialog = new CustomBottomDialog(mainActivity);

        imageViewMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Parallel lists are rebuilt on every click so they reflect the items present at
                // that moment.
                ArrayList<Integer> ids = new ArrayList<>();
                ArrayList<String> descs = new ArrayList<>();
                ArrayList<String> regs = new ArrayList<>();
                ArrayList<String> unis = new ArrayList<>();
                ArrayList<String> separators = new ArrayList<>();

                for(Item item : items){
                    // Falls back to the raw server string when it does not parse with dateFormat.
                    String dataToShow = item.dataRefeicao;
                    try {
                        Date date = dateFormat.parse(item.dataRefeicao);
                        dataToShow = dateFormat2.format(date);
                    } catch (Exception e) {
                    }
                    for(int i=0; i<item.arrayDescRefeicao.size(); i++){
                        Integer id = item.arrayIds.get(i);
                        String desc = item.arrayDescRefeicao.get(i);
                        String reg = item.arrayRegisto.get(i);
                        String uni = item.arrayUnidades.get(i);
                        // The date label appears only on the first row of each group; a group with
                        // three meals gives separators [date, "", ""].
                        if(i==0)
                            separators.add(dataToShow);
                        else
                            separators.add("");
                        ids.add(id);
                        descs.add(desc);
                        regs.add(reg);
                        unis.add(uni);
                    }
                }
                final List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The edit and delete dialogs receive the same flattened lists and differ
                        // only in the "update" or "delete" action string; the bottom menu is
                        // dismissed after the dialog opens.
                        EditOrDeleteRegistDialog editDialog = new EditOrDeleteRegistDialog(mainActivity, 0, ids, descs, regs, unis, separators, VirtualGymFoodHistory.this, "update", descricao, false);
                        editDialog.secondColumnLabel = mainActivity.getSafeString(R.string.refei_o);
                        editDialog.showDialog();
                        dialog.dismissDialog();
                    }
                });
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        EditOrDeleteRegistDialog editDialog = new EditOrDeleteRegistDialog(mainActivity, 0, ids, descs, regs, unis, separators, VirtualGymFoodHistory.this, "delete", descricao, false);
                        editDialog.secondColumnLabel = mainActivity.getSafeString(R.string.refei_o);
                        editDialog.showDialog();
                        dialog.dismissDialog();
                    }
                });
                dialog.setUPDialog(nomes, drawables, listeners);
                dialog.showDialog();
            }
        });

    }

    /**
     * Switches between the table and graph tabs and records the choice in the mode field so
     * setLayout can restore it after a fetch.
     */
    private void changeTab(String mode){
        // With no data the more-options icon is hidden whichever tab is selected.
        if(items == null || items.size() == 0)
            imageViewMoreOptions.setVisibility(View.GONE);

        this.mode = mode;
        if(mode.equals("TABLE")){
            ativateButton(buttonTable);
            deAtivateButton(buttonGrafs);
            relativeLayoutTabTable.setVisibility(View.VISIBLE);
            if(items!=null && items.size()>0)
                imageViewMoreOptions.setVisibility(View.VISIBLE);
            else
                imageViewMoreOptions.setVisibility(View.GONE);
            relativeLayoutTabGraph.setVisibility(View.GONE);
            progressBarAddMoreItems.setVisibility(View.GONE);
        } else {
            ativateButton(buttonGrafs);
            deAtivateButton(buttonTable);

            // The graph tab with no data only restyles the buttons; the panels keep their previous
            // visibility and no page is loaded.
            if(items == null || items.size() == 0)
                return;

            // The expand icon stays hidden until onPageFinished has fired and its delayed task has
            // run.
            imageViewExpandView.setVisibility(View.GONE);
            relativeLayoutTabTable.setVisibility(View.GONE);
            imageViewMoreOptions.setVisibility(View.VISIBLE);
            relativeLayoutTabGraph.setVisibility(View.VISIBLE);
            progressBarAddMoreItems.setVisibility(View.VISIBLE);

            // typeOfGraph is 2 when a food id is set and 4 otherwise; numSocio comes from
            // preferences, empty if missing.
            final StringBuilder url = new StringBuilder();
            url.append(Constants.BASE_URL)
                    .append("chartsNewDevelopment/index.php?")
                    .append("typeOfGraph=")
                    .append(fk_idAlimento!=0? 2:4)
                    .append("&numSocio=")
                    .append(prefs.getString("numSocio",""))
                    .append("&typeFilter=");
            // Uses fk_idAlimento when non-zero, otherwise fk_idReceitasPlanos, which may itself be
            // 0.
            int typeFilter = fk_idAlimento != 0 ? fk_idAlimento : fk_idReceitasPlanos;
            // Captured before typeFilter, limit, token and language are appended, so the expanded
            // screen receives this base and the typeFilter as separate arguments, without the
            // token.
            String aux = url.toString();
            final int finalTypeFilter = typeFilter;
            // The local wrapper shadows the field; it must be Serializable for putSerializable,
            // and the field can still be null if no fetch has succeeded.
            final FilterArrayList filtersGraphs = new FilterArrayList(this.filtersGraphs);
            imageViewExpandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new VirtualGymGraphsExpanded();
                    Bundle bundle = new Bundle();
                    bundle.putString("baseUrl",aux);
                    bundle.putSerializable("filtersGraphs",filtersGraphs);
                    bundle.putString("minDate",minDate);
                    bundle.putString("typeFilter",String.valueOf(finalTypeFilter));
                    fragment.setArguments(bundle);
                    mainActivity.changeFragment(descricao, false, fragment, null, 0);
                }
            });
            // The embedded graph is limited to 5 and carries the token and language as query
            // parameters.
            url.append(typeFilter)
                    .append("&limite=")
                    .append(5)
                    .append("&token=")
                    .append(prefs.getString("accessToken",""))
                    .append("&lang=")
                    .append(RestClient.lang);
            // Log the graph URL without the access token
            Log.d("RESTCLIENT",aux + typeFilter);
            // The WebView stays invisible until onPageFinished and the spinner is shown while
            // loading.
            webViewGraph.setVisibility(View.INVISIBLE);
            webViewGraph.getSettings().setPluginState(WebSettings.PluginState.ON);
            webViewGraph.getSettings().setJavaScriptEnabled(true);
            // Caching is off, so every switch to the graph tab fetches the page again.
            webViewGraph.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // A fully transparent background lets the fragment's own background show behind the
            // graph page.
            webViewGraph.setBackgroundColor(Color.argb(0, 255, 255, 255));
            webViewGraph.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    progressBarAddMoreItems.setVisibility(View.VISIBLE);
                    view.loadUrl(url);
                    return true;
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    webViewGraph.setVisibility(View.VISIBLE);
                    // After a 180 ms delay the spinner is hidden and the expand icon is shown.
                    webViewGraph.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBarAddMoreItems.setVisibility(View.GONE);
                            imageViewExpandView.setVisibility(View.VISIBLE);
                        }
                    }, 180);
                }
            });
            // Posted to the view's queue so loading starts after the current layout pass; "#blank"
            // is requested first, then the graph URL.
            webViewGraph.post(new Runnable() {
                @Override
                public void run() {
                    webViewGraph.loadUrl("#blank");
                    webViewGraph.loadUrl(url.toString());
                }
            });

        }
    }

    /**
     * Active tab style: bold font, black 14dp text and the first border drawable.
     */
    private void ativateButton(Button button){
        Typeface font = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
        button.setBackgroundResource(R.drawable.background_evolutions_border_down);
        button.setTextColor(Color.rgb(0,0,0));
        button.setTypeface(font);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
    }

    /**
     * Inactive tab style: regular font, grey 13dp text and the second border drawable.
     */
    private void deAtivateButton(Button button){
        Typeface font = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);
        button.setBackgroundResource(R.drawable.background_evolutions_border_down_2);
        button.setTextColor(Color.rgb(150,150,150));
        button.setTypeface(font);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
    }

    @Override
    public void saveRegist(Integer position, String registo) {

    }

    /**
     * Posts the new value for one meal record as JSON with keys id and registo; the progress shown
     * here stays up through the follow-up fetch, because firstTime is already false.
     */
    @Override
    public void editRegist(final Integer position, final Integer id, final String registo) {
            customProgres.showProgress(mainActivity, this.mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("id", id);
                jsonParams.put("registo", registo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            StringEntity entity = new StringEntity(jsonParams.toString(),"UTF-8");
            SharedPreferences prefs =     mainActivity.getSharedPreferences("com.virtualgym", MODE_PRIVATE);
            RestClient.currentToken = prefs.getString("accessToken","accessToken");
            RestClient.postJson(mainActivity, Constants.BASE_URL,"apiNutritionMonthlyPlan.php?method=updateMealRegistByClient", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = new String(responseBody, StandardCharsets.UTF_8);
                    try {
                        JSONObject object = new JSONObject(json);
                        // The flag is read as a string and parsed, so a non-numeric value throws
                        // and is handled by the catch below.
                        if(Integer.parseInt(object.getString("successUpdateMealRegistByClient"))==1){
                            getFoodHistoryByClient();
                        } else {
                            customProgres.hideProgress();
                        }
                        // A non-empty server message is shown whether or not the update succeeded,
                        // and hides the progress even if the refresh is still running.
                        if(object.has("message")) {
                            String messageToDisplay = object.getString("message");
                            if (!messageToDisplay.equals("")) {
                                customProgres.hideProgress();
                                new CustomDialog(mainActivity, object.getString("title"), object.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        customProgres.hideProgress();
                        new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    customProgres.hideProgress();
                    // show helpful error message to user!
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            });
    }

    /**
     * Sends every id in idsToDelete as a JSON array under "idsToDelete"; an empty list sends an
     * empty array.
     */
    @Override
    public void deleteRegist(ArrayList<Integer> idsToDelete) {
        customProgres.showProgress(mainActivity, this.mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        JSONObject jsonParams = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (Integer intr: idsToDelete
            ) {
                arr.put(intr);
            }
            jsonParams.put("idsToDelete", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonParams.toString(),"UTF-8");
        SharedPreferences prefs =     mainActivity.getSharedPreferences("com.virtualgym", MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken","accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL,"apiNutritionMonthlyPlan.php?method=deleteMealRegistByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject object = new JSONObject(json);
                    // A flag of 1 triggers a full re-fetch, which hides the progress once the
                    // table is rebuilt.
                    if(Integer.parseInt(object.getString("successDeleteMealRegistByClient"))==1){
                        getFoodHistoryByClient();
                    } else {
                        customProgres.hideProgress();
                    }
                    // As in editRegist, a non-empty message is shown on success or failure and
                    // hides the progress.
                    if(object.has("message")) {
                        String messageToDisplay = object.getString("message");
                        if (!messageToDisplay.equals("")) {
                            customProgres.hideProgress();
                            new CustomDialog(mainActivity, object.getString("title"), object.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                // show helpful error message to user!
                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    @Override
    public int getSoftInput() {
        // Pan mode moves the window to keep the focused view visible instead of resizing the
        // layout.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    @Override
    public int getFragmentType() {
        return 1;
    }

    /**
     * One group of meal records sharing a dataRefeicao and descPlano; its four lists are parallel,
     * one entry per record.
     */
    private class Item {
        ArrayList<Integer> arrayIds;
        String dataRefeicao;
        String descPlano;
        ArrayList<String> arrayDescRefeicao;
        ArrayList<String> arrayRegisto;
        ArrayList<String> arrayUnidades;

        public Item(String dataRefeicao, String descPlano) {
            this.dataRefeicao = dataRefeicao;
            this.descPlano = descPlano;
            arrayIds = new ArrayList<>();
            arrayDescRefeicao = new ArrayList<>();
            arrayRegisto = new ArrayList<>();
            arrayUnidades = new ArrayList<>();
        }
    }

    /**
     * Caches the date, plan name and meal container views of one food_history_item row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDate, textViewFoodPlanName;
        LinearLayout linearLayout;
        View vi;

        public ViewHolder(View v) {
            super(v);
            vi = v;
            textViewDate = (TextView) vi.findViewById(R.id.textViewDate);
            textViewFoodPlanName = (TextView) vi.findViewById(R.id.textViewFoodPlanName);
            linearLayout = (LinearLayout) vi.findViewById(R.id.linearLayout);
        }
    }

    /**
     * Holds a reference to the fragment's items list, so the adapter shows whatever that list
     * contains when it binds.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        LinearLayoutManager linearLayoutManager;
        List<Item> items;
        LayoutInflater inflater;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Item> items){
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
            inflater = LayoutInflater.from(mainActivity);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mainActivity).inflate(R.layout.food_history_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Item item = items.get(position);
            // The first row gets 30dp top padding and the last row 30dp bottom padding; a single
            // row gets both.
            holder.vi.setPadding(0, position == 0 ? LayoutUtilities.dp2px(mainActivity, 30) : 0,0, position == items.size()-1 ? LayoutUtilities.dp2px(mainActivity, 30) : 0 );

            try {
                Date date = dateFormat.parse(item.dataRefeicao);
                holder.textViewDate.setText(dateFormat2.format(date));
            } catch (ParseException e) {
                holder.textViewDate.setText(item.dataRefeicao);
            }
            holder.textViewFoodPlanName.setText(item.descPlano);
            // Recycled holders still hold the previous group's meal views, so they are removed
            // before the current group's meals are added.
            holder.linearLayout.removeAllViews();
            for(int i=0; i<item.arrayDescRefeicao.size(); i++){
                String desc = item.arrayDescRefeicao.get(i);
                String reg = item.arrayRegisto.get(i);
                String uni = item.arrayUnidades.get(i);
                holder.linearLayout.addView(createOptionDetailsView(desc, reg, uni));
            }

        }

        /**
         * Inflates one meal line with its description, recorded value and unit.
         */
        private View createOptionDetailsView(String desc, String reg, String uni) {
            View optionDetails = inflater.inflate(R.layout.food_history_item_2, null);
            TextView textViewMealName = (TextView) optionDetails.findViewById(R.id.textViewMealName);
            TextView textViewRegist = (TextView) optionDetails.findViewById(R.id.textViewRegist);
            TextView textViewRegistAbv = (TextView) optionDetails.findViewById(R.id.textViewRegistAbv);

            textViewMealName.setText(desc);
            textViewRegist.setText(reg);
            textViewRegistAbv.setText(uni);
            // Tapping the unit shows its full text in a dialog with an empty title.
            textViewRegistAbv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CustomDialog(mainActivity, "", uni).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            });
            return optionDetails;
        }

        @Override
        public int getItemCount() {
            // Counts groups, not individual meal records.
            return items.size();
        }

    }
}

/*
 * Shows a client's goal history as a swipeable strip of tabs, one per goal definition, above a
 * list of the client's goal records for the selected tab. onCreateView binds the views, reads
 * numSocio and the optional arguments, then getAllGoals requests the data; the response handler
 * builds the filters once, appends the goal definitions to parallel lists and the client's records
 * to goals, and calls filter. filter narrows the records by type and state, updateTabs narrows the
 * definitions by area and rebuilds the tab views, and changeOption shows the selected tab's title
 * and last value and refreshes CustomAdapter. Cancel and delete requests start from list rows.
 * When a load or cancel response carries a status outside 200..299, a new token is requested and
 * onTokenChange replays the request named by requestToReload.
 */
package com.belvidex.Buganvilia.goals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.filters.Filtrable;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.LayoutRes.OnSwipeTouchListener;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Apresenta o histórico de metas do cliente.
 * <p>
 */
public class VirtualGymGoalsHistoryActivity extends Fragment implements TokenObserver, Filtrable {
    /**
     * Lists the Goal rows of the selected tab; it also gets the swipe listener so swipes over rows
     * switch tabs.
     */
    ListView listViewHistoricByParameter;
    SharedPreferences prefs;
    /**
     * textViewUltimoRegisto and textViewUltimoRegistoAbv show the two halves of a "value/unit"
     * string from goalsLastRegist; textViewTabTitle shows the selected tab's description.
     */
    TextView textViewUltimoRegisto, textViewUltimoRegistoAbv, textViewTabTitle;
    LayoutInflater inflater;
    LinearLayout linearLayoutOptions;
    MainActivity mainActivity;
    private int numSocio;
    /**
     * Position in the filtered tab lists (goalsDescSFiltered, goalsIdSFiltered, allImageViewTabs),
     * not in the unfiltered lists; changeOption resets it to 0 whenever it falls outside the
     * filtered range.
     */
    private int currentGoalTypeIndex = 0;
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * One bar image per visible tab, in the same order as goalsDescSFiltered, so changeOption can
     * mark the selected tab by position.
     */
    private final ArrayList<ImageView> allImageViewTabs = new ArrayList<ImageView>();
    /**
     * goalsDescS and goalsLastRegist run parallel to goalsIdS and goalsModules: index i in all
     * four describes the same entry of the getGoals array. goalsDescSFiltered runs parallel to
     * goalsIdSFiltered.
     */
    private ArrayList<String> goalsDescS, goalsLastRegist, goalsDescSFiltered;
    private ArrayList<Integer> goalsIdS, goalsModules, goalsIdSFiltered;
    /**
     * goals holds every record from getClientGoals; goalsFiltered holds those passing the type and
     * state filters. getAllGoals() replaces both lists with new instances before each request.
     */
    private ArrayList<Goal> goals, goalsFiltered;
    /**
     * Set by the cancel dialog's confirm button before cancelGoal runs and kept in a field, so a
     * replay after a token refresh cancels the same record; -1 until the first cancel.
     */
    private int idMetasClientesToCancel = -1;
    OnSwipeTouchListener listener;
    private Subject mAccessTokenUtilities;
    /**
     * Names the request to replay after a token refresh: 1 replays getAllGoals, 2 replays
     * cancelGoal, null means nothing is pending.
     */
    private Integer requestToReload = null;
    /**
     * Created by the first changeOption call and reused afterwards, so later calls only refilter
     * it and notify the list.
     */
    private CustomAdapter adapter;
    /**
     * Passed on unchanged to the edit screen opened from a row.
     */
    String getClientGoalsMobile;
    /**
     * Fragment argument: it preselects an option of filter 1, and it also decides row background,
     * row expansion and whether row actions are enabled.
     */
    private int fk_idTipoMetas;
    /**
     * Fragment argument used only to preselect an option of filter 2.
     */
    private int idModulos;

    /**
     * Built only from the first successful response; because it stays non-null, later reloads skip
     * the filter-building block and types, areas and states keep their current FilterItem objects
     * and selections.
     */
    private ArrayList<Filter> filterArrayList;
    /**
     * imageViewFilter opens the filter screen; imageViewFilterAtive is made visible by filter()
     * when any type or state option differs from its original selection.
     */
    private ImageView imageViewFilter, imageViewFilterAtive;



    /**
     * Binds the views and reads the preferences; it must run before numSocio is read in
     * onCreateView, because that read uses prefs set here.
     */
    private void importarAssets(View rootView) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        listViewHistoricByParameter = (ListView) rootView.findViewById(R.id.listViewHistoricByParameter);
        textViewUltimoRegisto = (TextView) rootView.findViewById(R.id.textViewUltimoRegisto);
        textViewUltimoRegistoAbv = (TextView) rootView.findViewById(R.id.textViewUltimoRegistoAbv);
        textViewTabTitle = (TextView) rootView.findViewById(R.id.textViewTabTitle);
        linearLayoutOptions = (LinearLayout) rootView.findViewById(R.id.linearLayoutOptions);


        imageViewFilter = (ImageView) rootView.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = (ImageView) rootView.findViewById(R.id.imageViewFilterAtive);




        // Swipes wrap around the filtered tabs: with 3 tabs, a right swipe at index 0 goes to 2
        // and a left swipe at index 2 goes to 0. goalsDescSFiltered is first created by
        // updateTabs, after the first successful response.
        listener = new OnSwipeTouchListener(mainActivity) {
            public void onSwipeRight() {
                currentGoalTypeIndex--;
                if (currentGoalTypeIndex < 0) currentGoalTypeIndex = goalsDescSFiltered.size() - 1;
                changeOption();
            }

            public void onSwipeLeft() {
                currentGoalTypeIndex++;
                if (currentGoalTypeIndex > (goalsDescSFiltered.size() - 1)) currentGoalTypeIndex = 0;
                changeOption();
            }
        };
        // Registered on both the root view and the list so that a swipe starting over a list row
        // also switches tabs.
        rootView.setOnTouchListener(listener);
        listViewHistoricByParameter.setOnTouchListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflated without attaching; the fragment framework adds the returned view to the
        // container.
        View myView = inflater.inflate(R.layout.goals_history, container, false);
        // The cast must come before importarAssets, which uses mainActivity to read preferences
        // and build the swipe listener.
        mainActivity = (MainActivity) getActivity();

        importarAssets(myView);

        // With no stored value the default "1000000" is parsed; a stored value that is not an
        // integer makes parseInt throw NumberFormatException.
        numSocio = Integer.parseInt(prefs.getString("numSocio", "1000000"));

        // get extras
        if (getArguments() != null) {
            // Each key is read only when present; an absent key leaves the int field at 0 or the
            // string at null.
            if (getArguments().containsKey("idModulos")) {
                idModulos = getArguments().getInt("idModulos");
            }

            if (getArguments().containsKey("fk_idTipoMetas")) {
                fk_idTipoMetas = getArguments().getInt("fk_idTipoMetas");
            }

            if (getArguments().containsKey("getClientGoalsMobile")) {
                getClientGoalsMobile = getArguments().getString("getClientGoalsMobile");
            }
        }
        // Runs on every view creation, so coming back to this fragment fetches the history again.
        getAllGoals();
        return myView;
    }


    /**
     * Shows the progress dialog, resets the data lists, then sends an asynchronous GET with
     * numSocio and androidFlag; the work continues in the response handler.
     */
    public void getAllGoals() {

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // setup
        goalsIdS = new ArrayList<>();
        // Lists are recreated before the request so the response handler appends to empty lists; a
        // replay after a token refresh also starts empty.
        goalsModules = new ArrayList<>();
        goalsDescS = new ArrayList<>();
        goalsLastRegist = new ArrayList<>();


        // goalsFiltered gets a new instance here; CustomAdapter reads the field each time it
        // filters, so it follows the new list.
        goals = new ArrayList<>();
        goalsFiltered = new ArrayList<>();

        // #request params
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("androidFlag", 1);
        // The token is read from preferences before every load, falling back to the text
        // "accessToken" when nothing is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // make request
        RestClient.get("apiGoals.php?method=getAllHistoricOfGoalsByModuleForClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded as UTF-8 before any JSON parsing.
                String responseSTR = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject response = new JSONObject(responseSTR);
                    // Only a status field outside 200..299 is taken as a token failure; a body
                    // without a status field goes straight to the result parsing below.
                    if (response.has("status")) {
                        int status = response.getInt("status");
                        // Example: a status of 401 registers this fragment as observer, sets
                        // requestToReload to 1, asks for a new token and returns; the progress
                        // dialog is not hidden here but handed to generateAccessToken.
                        if (status < 200 || status > 299) {
                            // request falhou, temos de gerar um novo token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGoalsHistoryActivity.this);
                            // Set before the token request so onTokenChange knows which request to
                            // repeat.
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not JSON also fails in the second try block below, which then
                    // shows the no-communication dialog.
                    e.printStackTrace();
                }

                try {

                    JSONObject myObj = new JSONObject(responseSTR);
                    // getInt throws JSONException when the key is missing, which lands in the
                    // catch that shows the no-communication dialog.
                    int resultado = myObj.getInt("successGetAllHistoricOfGoalsByModuleForClient");

                    // Only 1 means success; any other value shows the server's message, or a fixed
                    // fallback text when there is none.
                    if (resultado == 1) {
                        getAllGoals(myObj);
                    } else {
                        // #dynamic dialog response
                        if (myObj.has("message")) {
                            String message = myObj.getString("message");
                            new LayoutUtilities.CustomDialog(mainActivity, "", message).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                        } else {
                            new LayoutUtilities.CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.goals_activity_4)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                }

                // Reached after success, failure message and JSONException alike; only the
                // token-failure path returns before this line.
                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport failure: a fixed no-communication dialog, then the progress dialog is
                // hidden.
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();


            }
        });

    }

    /**
     * Turns a successful response into state: on the first call it builds the filters and the
     * filter-button listener, then appends goal definitions and client records to the lists
     * prepared by getAllGoals() and calls filter. A missing or malformed getGoals or
     * getClientGoals array throws JSONException to the caller.
     */
    public void getAllGoals(JSONObject response) throws JSONException {

        if (filterArrayList == null) {
            filterArrayList = new ArrayList<Filter>();

            // Without a "filters" key the loop runs zero times, so filterArrayList stays empty and
            // types, areas and states stay unset.
            JSONArray filters = new JSONArray();
            if (response.has("filters"))
                filters = response.getJSONArray("filters");

            for (int i = 0; i < filters.length(); i++) {
                // Each filter has its own try block, so one malformed filter is skipped without
                // losing the others.
                try {
                    JSONObject filterObjs = filters.getJSONObject(i);
                    JSONArray listOptions = filterObjs.getJSONArray("listOptions");
                    int id = filterObjs.getInt("id");
                    ArrayList<FilterItem> listOptionsNew = new ArrayList<FilterItem>();


                    for (int j = 0; j < listOptions.length(); j++) {
                        JSONObject optionsObjs = listOptions.getJSONObject(j);
                        // An option starts selected when it matches a fragment argument: in filter
                        // 1 the option whose id equals fk_idTipoMetas, in filter 2 the one equal
                        // to idModulos. Example: fk_idTipoMetas 2 starts only option 2 of filter 1
                        // selected. An absent argument is 0 and matches only an option with id 0.
                        if (fk_idTipoMetas == optionsObjs.getInt("id") && id == 1) {
                            listOptionsNew.add(new FilterItem(optionsObjs.getInt("id"), optionsObjs.getString("desc"), true));
                        } else if (idModulos == optionsObjs.getInt("id") && id == 2) {
                            listOptionsNew.add(new FilterItem(optionsObjs.getInt("id"), optionsObjs.getString("desc"), true));
                        } else {
                            listOptionsNew.add(new FilterItem(optionsObjs.getInt("id"), optionsObjs.getString("desc"), false));
                        }
                    }

                    // Filter id 1 becomes types, 2 becomes areas and 3 becomes states; other ids
                    // are dropped. Only types and states go into filterArrayList for the filter
                    // screen, while areas is used only by updateTabs.
                    if (id == 1) {
                        types = new Filter(id, filterObjs.getString("desc"), filterObjs.getInt("type"), listOptionsNew, filterObjs.getInt("order"));
                        filterArrayList.add(types);
                    } else if (id == 2) {
                        areas = new Filter(id, filterObjs.getString("desc"), filterObjs.getInt("type"), listOptionsNew, filterObjs.getInt("order"));
                    } else if (id == 3) {
                        states = new Filter(id, filterObjs.getString("desc"), filterObjs.getInt("type"), listOptionsNew, filterObjs.getInt("order"));
                        filterArrayList.add(states);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // Sorted with Filter's own compareTo before it is wrapped for the filter screen.
            Collections.sort(filterArrayList);

            // Wrapped once and captured by the click listener, so every click hands the filter
            // screen the same wrapper.
            FilterArrayList filterArrayList2 = new FilterArrayList(filterArrayList);

            // The listener is attached only when the filters are first built, which is the only
            // time this block runs.
            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception while opening the filter screen is caught and ignored.
                    try {
                        Fragment fragment = new VirtualGymFiltersFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("filterArrayList", filterArrayList2);
                        fragment.setArguments(bundle);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment);
                        return;
                    } catch (Exception ignored) {
                    }

                }
            });

        }




        // getGoals supplies the goal definitions that become tabs; getClientGoals supplies the
        // client's records that become list rows.
        JSONArray objectList_Goals = response.getJSONArray("getGoals");
        JSONArray objectList_ClientsGoals = response.getJSONArray("getClientGoals");


        for (int i = 0; i < objectList_Goals.length(); i++) {
            JSONObject currentObject = objectList_Goals.getJSONObject(i);
            // The four lists are appended together so index i keeps referring to the same
            // definition across them.
            goalsIdS.add(currentObject.getInt("idMetas"));
            goalsModules.add(currentObject.getInt("fk_idModulos"));
            goalsDescS.add(currentObject.getString("descricao"));
            // Stored as "valorAtualCliente/unidade", for example "72/kg"; changeOption splits it
            // back on "/".
            goalsLastRegist.add(currentObject.getString("valorAtualCliente") + "/" + currentObject.getString("unidade"));
        }

        for (int i = 0; i < objectList_ClientsGoals.length(); i++) {
            JSONObject currentObject = objectList_ClientsGoals.getJSONObject(i);
            // Arguments follow the Goal constructor's order. A JSON null read with getString
            // arrives as the text "null", which is why other code compares against "null".
            Goal goal = new Goal(currentObject.getInt("idMetasClientes"),
                    currentObject.getString("dataInicio"),
                    currentObject.getString("dataLimite"),
                    currentObject.getString("dataConclusao"),
                    currentObject.getString("valorMeta"),
                    currentObject.getInt("fk_idMetas"),
                    currentObject.getString("nomeMeta"),
                    currentObject.getString("abreviaturaUnidade"),
                    currentObject.getInt("fk_idStatusMetas"),
                    currentObject.getString("statusMeta"),
                    currentObject.getString("corMeta"),
                    currentObject.getInt("fk_idPeriodicidade"),
                    currentObject.getString("escalaPeriodicidade"),
                    currentObject.getInt("fk_idCriterioComparacao"),
                    currentObject.getString("comparacaoMeta"),
                    currentObject.getString("simboloComparacaoMeta"),
                    currentObject.getString("nickname"),
                    currentObject.getInt("fk_idTipoMetas"));

            goals.add(goal);
        }

        // Applies the current filter selections to the new records and rebuilds the tabs.
        filter();

    }

    /**
     * Assigned by filter id while parsing the first response; filter() reads types and states,
     * updateTabs reads areas.
     */
    Filter types, areas, states;

    /**
     * Rebuilds goalsFiltered from goals, shows or hides the active-filter marker, then rebuilds
     * the tabs; it is also the Filtrable entry point for the filter screen.
     */
    @Override
    public void filter() {
        // Cleared in place so the adapter's reference to goalsFiltered stays valid.
        goalsFiltered.clear();
        for (Goal goal : goals) {
            boolean typeSelected = false;
            // A goal passes the type test only when its fk_idTipoMetas matches a selected option,
            // so with no type option selected no goal passes, unlike the state rule below.
            for (FilterItem filterItem : types.filterItems) {
                if (filterItem.id == goal.fk_idTipoMetas && filterItem.selected)
                    typeSelected = true;
            }

            boolean statusSelected = false;
            boolean statusAtiveT = false;
            // States are checked only for goals that passed the type test; the others are excluded
            // below regardless of state.
            if (typeSelected) {
                for (FilterItem filterItem : states.filterItems) {
                    if (filterItem.selected) {
                        statusAtiveT = true;
                    }
                    if (filterItem.id == goal.fk_idStatusMetas && filterItem.selected) {
                        statusSelected = true;
                    }
                }
            }
            // no state selected means every state passes
            if (!statusAtiveT) {
                statusSelected = true;
            }


            // Example: types {1 selected, 2 not} and states {3 selected}: a type 1 goal in state 3
            // is kept, a type 1 goal in state 4 is dropped, and any type 2 goal is dropped.
            if (typeSelected && statusSelected)
                goalsFiltered.add(goal);

        }


        // active filters
        boolean active = false;
        // The marker compares each option's current selection with its original one; only types
        // and states are compared, so area changes alone leave the marker hidden.
        for (FilterItem filterItem : types.filterItems) {
            if (filterItem.selectedOriginal != filterItem.selected)
                active = true;
        }

        // States are checked only when no type difference was found, since one difference is
        // enough.
        if (!active) {
            for (FilterItem filterItem : states.filterItems) {
                if (filterItem.selected != filterItem.selectedOriginal)
                    active = true;
            }
        }

        if (active) {
            imageViewFilterAtive.setVisibility(View.VISIBLE);
        } else {
            imageViewFilterAtive.setVisibility(View.GONE);
        }




        // rebuild tabs
        configOptionButton();
    }

    /**
     * Narrows the goal definitions by area into the filtered tab lists and rebuilds one tab view
     * per kept definition; the lists are cleared in place after first use.
     */
    private void updateTabs() {
        if (goalsDescSFiltered == null)
            goalsDescSFiltered = new ArrayList<String>();
        else
            goalsDescSFiltered.clear();

        if (goalsIdSFiltered == null)
            goalsIdSFiltered = new ArrayList<Integer>();
        else
            goalsIdSFiltered.clear();

        // Old images go together with the old views so allImageViewTabs positions match the new
        // tabs.
        allImageViewTabs.clear();
        linearLayoutOptions.removeAllViews();

        int addedItems = 0;
        for (int i = 0; i < goalsDescS.size(); i++) {
            String goalDescS = goalsDescS.get(i);
            Integer goalsModule = goalsModules.get(i);

            // Same rule as states: with no area selected, or no area filter at all, every
            // definition passes; otherwise only definitions whose module matches a selected area.
            boolean selectedArea = false;
            boolean someAreaSelected = false;
            if (areas != null) {
                for (FilterItem filterItem : areas.filterItems) {
                    if (filterItem.selected)
                        someAreaSelected = true;

                    // goalsModule is an Integer and filterItem.id is autoboxed for equals, so
                    // values are compared.
                    if (goalsModule.equals(filterItem.id) && filterItem.selected) {
                        selectedArea = true;
                    }
                }
            }

            if ((!someAreaSelected || selectedArea)) {
                goalsIdSFiltered.add(goalsIdS.get(i));
                goalsDescSFiltered.add(goalsDescS.get(i));

                // create tab
                View mControlsView = inflater.inflate(R.layout.image_view_aux, null);
                ImageView imageViewOption = (ImageView) mControlsView.findViewById(R.id.imageView);

                // Only an initial image; changeOption repaints every tab by its position right
                // after updateTabs.
                if (i == currentGoalTypeIndex) {
                    imageViewOption.setImageResource(R.drawable.bar_selected);
                } else {
                    imageViewOption.setImageResource(R.drawable.bar_unselected);
                }

                allImageViewTabs.add(imageViewOption);

                // finalI counts only the tabs actually added, so a click sets an index into the
                // filtered lists. Example: definitions 0, 1 and 2 with 1 filtered out give
                // definition 2's tab finalI 1.
                final int finalI = addedItems;
                mControlsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentGoalTypeIndex = finalI;
                        changeOption();
                    }
                });

                linearLayoutOptions.addView(mControlsView);
                addedItems++;
            }
        }
    }


    /**
     * The inflater field is set here because updateTabs inflates the tab views with it;
     * changeOption must follow updateTabs since it reads the lists just rebuilt.
     */
    public void configOptionButton() {
        inflater = LayoutInflater.from(mainActivity);
        updateTabs();
        changeOption();
    }


    /**
     * Clamps the selection, repaints the tab bars, shows the selected definition's title and last
     * value, then refreshes the list rows for that definition.
     */
    public void changeOption() {
        // Example: index 4 after a filter leaves 2 tabs becomes 0; with no tabs it also becomes 0.
        if (currentGoalTypeIndex < 0 || currentGoalTypeIndex >= goalsDescSFiltered.size()) currentGoalTypeIndex = 0;
        // update tabs
        for (int i = 0; i < allImageViewTabs.size(); i++) {
            ImageView ivAux = allImageViewTabs.get(i);

            if (i == currentGoalTypeIndex) {
                ivAux.setImageResource(R.drawable.bar_selected);
            } else {
                ivAux.setImageResource(R.drawable.bar_unselected);
            }
        }

        String valorUltimoRegisto = "";
        if (!goalsDescSFiltered.isEmpty()) {
            textViewTabTitle.setText(goalsDescSFiltered.get(currentGoalTypeIndex));
            // Looks up the selected id in the unfiltered goalsIdS to find its last-value string;
            // if an id repeats, the last match wins.
            for (int i = 0; i < goalsIdS.size(); i++) {
                if (goalsIdSFiltered.get(currentGoalTypeIndex) == goalsIdS.get(i)) {
                    valorUltimoRegisto = goalsLastRegist.get(i);
                }
            }
        } else {
            textViewTabTitle.setText("");
        }
        try {
            // "72/kg" shows "72" and "kg". An exception from a missing part is ignored, leaving
            // the views as they were set up to that point.
            textViewUltimoRegisto.setText(valorUltimoRegisto.split("/")[0]);
            textViewUltimoRegistoAbv.setText(valorUltimoRegisto.split("/")[1]);
        } catch (Exception ignored) {
        }


        // The first call creates the adapter, whose constructor already filters; later calls
        // refilter in place and notify the list.
        if (adapter == null) {
            adapter = new CustomAdapter();
            listViewHistoricByParameter.setAdapter(adapter);
        } else {
            adapter.filter();
            adapter.notifyDataSetChanged();
        }


    }

    /**
     * Posts idMetasClientesToCancel as JSON to cancel that record; on success it reloads
     * everything through getAllGoals, and on a token failure it is replayed by onTokenChange.
     */
    public void cancelGoal() {

        // The body is built before the progress dialog appears, so a failure here returns without
        // leaving a dialog open.
        JSONObject obj = new JSONObject();
        try {
            obj.put("idMetasClientes", idMetasClientesToCancel);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // request
        StringEntity params = new StringEntity(obj.toString(), "UTF-8");
        // Asynchronous JSON POST; results arrive in the handler below.
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGoals.php?method=cancelGoalByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseSTR = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject response = new JSONObject(responseSTR);
                    if (response.has("status")) {
                        int status = response.getInt("status");
                        // Same token handling as the load, with requestToReload 2;
                        // idMetasClientesToCancel still holds the id, so the replay cancels the
                        // same record.
                        if (status < 200 || status > 299) {
                            // request falhou, temos de gerar um novo token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGoalsHistoryActivity.this);
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject myObj = new JSONObject(responseSTR);
                    // The flag is read as a string and parsed; a missing key or a non-number ends
                    // in the catch below.
                    int resultado = Integer.parseInt(myObj.getString("successCancelGoal"));
                    String title = "";
                    String message = "";

                    if (resultado == 1) {
                        if (myObj.has("title")) {
                            title = myObj.getString("title");
                        }
                        // Hidden before getAllGoals, which shows its own progress dialog for the
                        // reload.
                        customProgres.hideProgress();
                        getAllGoals();

                        if (myObj.has("message")) {
                            message = myObj.getString("message");
                        } else {
                            message = mainActivity.getSafeString(R.string.goals_activity_15);
                        }
                    } else {
                        customProgres.hideProgress();
                        if (myObj.has("title")) {
                            title = myObj.getString("title");
                        }
                        if (myObj.has("message")) {
                            message = myObj.getString("message");
                        } else {
                            message = mainActivity.getSafeString(R.string.goals_activity_16);
                        }
                    }


                    // Shown for both outcomes; the title stays empty unless the server sent one.
                    new LayoutUtilities.CustomDialog(mainActivity, title, message).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                } catch (Exception e) {
                    // Catches every exception, hides the progress dialog and shows a fixed
                    // no-communication message.
                    e.printStackTrace();
                    customProgres.hideProgress();
                    new LayoutUtilities.CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport failure: fixed message, then the progress dialog is hidden.
                new LayoutUtilities.CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }
        });
    }


    /**
     * Called with the token request's outcome: 1 replays the request named by requestToReload and
     * clears it so it runs once; any other value logs the user out.
     */
    @Override
    public void onTokenChange(Integer success) {
        // recebi o novo token
        if (success == 1) {
            if (requestToReload != null) {
                if (requestToReload.intValue() == 1) {
                    getAllGoals();
                } else if (requestToReload.intValue() == 2) {
                    cancelGoal();
                }
            }
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }

    /**
     * Adapter over items, the records in goalsFiltered whose fk_idMetas equals the selected tab's
     * definition id; it builds each row and wires its cancel, delete and edit actions.
     */
    class CustomAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater inflater;
        /**
         * Rebuilt by filter() and also changed directly by deleteGoals, which removes a deleted
         * record.
         */
        private final List<Goal> items = new ArrayList<>();

        private CustomAdapter() {
            this.context = mainActivity;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Filtering in the constructor lets the first setAdapter already show the selected
            // tab's rows.
            filter();
        }

        private void filter() {
            items.clear();
            // With no tabs the index check fails and items stays empty. The Integer from get is
            // unboxed, so ids are compared by value.
            if (currentGoalTypeIndex < goalsIdSFiltered.size())
                for (Goal goal : goalsFiltered)
                    if (goal.fk_idMetas == goalsIdSFiltered.get(currentGoalTypeIndex))
                        items.add(goal);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Goal getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final Goal item = items.get(position);

            // reuse views
            VirtualGymGoalsHistoryActivity.CustomAdapter.ViewHolder holder;
            // New rows look up their child views once and store them in a ViewHolder tag; recycled
            // rows read the tag back.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_list_goals, parent, false);
                // configure view holder
                holder = new VirtualGymGoalsHistoryActivity.CustomAdapter.ViewHolder();

                holder.imageViewComparation = (ImageView) convertView.findViewById(R.id.imageViewComparation);

                holder.textviewValueOfGoal = (TextView) convertView.findViewById(R.id.textviewValueOfGoal);
                holder.textviewAbv = (TextView) convertView.findViewById(R.id.textviewAbv);
                holder.textviewNow = (TextView) convertView.findViewById(R.id.textviewNow);
                holder.textviewValueOfGoalNow = (TextView) convertView.findViewById(R.id.textviewValueOfGoalNow);
                holder.textviewAbvNow = (TextView) convertView.findViewById(R.id.textviewAbvNow);
                holder.linearLayoutMainTitle = (LinearLayout) convertView.findViewById(R.id.linearLayoutMainTitle);
                holder.imageViewStatus = (ImageView) convertView.findViewById(R.id.imageViewStatus);
                holder.imageViewDelete = (ImageView) convertView.findViewById(R.id.imageViewDelete);
                holder.textviewStatus = (TextView) convertView.findViewById(R.id.textviewStatus);
                holder.textviewCriator = (TextView) convertView.findViewById(R.id.textviewCriator);
                holder.textviewStartDate = (TextView) convertView.findViewById(R.id.textviewStartDate);
                holder.textviewEndDate = (TextView) convertView.findViewById(R.id.textviewEndDate);
                holder.textviewInfoDias = (TextView) convertView.findViewById(R.id.textviewInfoDias);
                holder.relativeLayoutBackground = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutBackground);
                holder.relativeLayoutSecondContent = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutSecondContent);
                holder.relativeLayoutThirdContent = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutThirdContent);
                holder.imageViewCancel = (ImageView) convertView.findViewById(R.id.imageViewCancel);
                holder.textViewCancel = (TextView) convertView.findViewById(R.id.textViewCancel);
                holder.imageViewEdit = (ImageView) convertView.findViewById(R.id.imageViewEdit);
                holder.textViewEdit = (TextView) convertView.findViewById(R.id.textViewEdit);
                holder.mainContent = (LinearLayout) convertView.findViewById(R.id.mainContent);
                holder.textViewDelete = (TextView) convertView.findViewById(R.id.textViewDelete);

                convertView.setTag(holder);
            } else {
                holder = (VirtualGymGoalsHistoryActivity.CustomAdapter.ViewHolder) convertView.getTag();
            }

            // Adds 10dp of top padding to the first row and 10dp of bottom padding to the last; a
            // single row gets both.
            convertView.setPadding(0, (position == 0) ? LayoutUtilities.dp2px(mainActivity, 10) : 0, 0, (position == (items.size() - 1)) ? LayoutUtilities.dp2px(mainActivity, 10) : 0);

            // Uses the fragment argument fk_idTipoMetas, not the record's type. Example: argument
            // 2, valorMeta "15" and an expanded record animate the section open; other cases
            // animate it closed when visible.
            if (fk_idTipoMetas != 1 && !item.valorMeta.equals("null") && !item.colapsed) {
                if (holder.relativeLayoutSecondContent.getVisibility() == View.GONE) {
                    LayoutUtilities.expand(holder.relativeLayoutSecondContent);
                }
            } else if (holder.relativeLayoutSecondContent.getVisibility() == View.VISIBLE) {
                LayoutUtilities.collapse(holder.relativeLayoutSecondContent);
            }

            // Background follows the fragment argument; any value other than 1 or 2 sets no
            // background here.
            if (fk_idTipoMetas == 1) {
                holder.relativeLayoutBackground.setBackgroundResource(R.drawable.white_rounded);
            } else if (fk_idTipoMetas == 2) {
                holder.relativeLayoutBackground.setBackgroundResource(R.drawable.grey_rounded_3);
            }

            // Toggles the record's own colapsed flag and redraws, so the open or closed state
            // follows the record, not the recycled view.
            holder.mainContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.colapsed = !item.colapsed;
                    VirtualGymGoalsHistoryActivity.CustomAdapter.this.notifyDataSetChanged();
                }
            });

            // The title block and the three "now" views are hidden for every row.
            holder.linearLayoutMainTitle.setVisibility(View.GONE);

            holder.textviewNow.setVisibility(View.GONE);
            holder.textviewValueOfGoalNow.setVisibility(View.GONE);
            holder.textviewAbvNow.setVisibility(View.GONE);


            holder.textviewValueOfGoal.setText(item.valorMeta);

            // The text ">=" picks one comparison icon; any other value picks the other.
            holder.imageViewComparation.setImageResource(item.comparacaoMeta.equals(">=") ? R.drawable.maior_igual : R.drawable.menor_igual);
            holder.textviewAbv.setText(item.abreviaturaUnidade);

            // 0 means no status color was picked; statuses 1 and 4 set one, so the text colour
            // below falls back to the status 2 colour or black.
            int colorStatus = 0;
            if (item.fk_idStatusMetas == 1) {
                holder.imageViewStatus.setBackgroundResource(R.drawable.circle_goal_green);
                colorStatus = Color.parseColor("#00C873");
            } else if (item.fk_idStatusMetas == 2) {
                holder.imageViewStatus.setBackgroundResource(R.drawable.circle_goal_red);
            } else if (item.fk_idStatusMetas == 3) {
                holder.imageViewStatus.setBackgroundResource(R.drawable.circle_goal_yellow);
            } else if (item.fk_idStatusMetas == 4) {
                holder.imageViewStatus.setBackgroundResource(R.drawable.circle_goal_blue);
                colorStatus = Color.parseColor("#418cd2");
            } else if (item.fk_idStatusMetas == 5) {
                holder.imageViewStatus.setBackgroundResource(R.drawable.circle_goal_gray);
            } else {
                holder.imageViewStatus.setBackgroundResource(R.drawable.circle_goal_gray);
            }

            holder.textviewStatus.setText(getStatusText(item));

            // Status 2 has its own text colour; every status without one is black.
            if (colorStatus != 0) {
                holder.textviewStatus.setTextColor(colorStatus);
            } else if (item.fk_idStatusMetas == 2) {
                holder.textviewStatus.setTextColor(Color.parseColor("#DC5041"));
            } else {
                holder.textviewStatus.setTextColor(Color.BLACK);
            }

            // The creator text is hidden for every row.
            holder.textviewCriator.setGravity(Gravity.CENTER_VERTICAL);
            holder.textviewCriator.setVisibility(View.GONE);

            holder.textviewStartDate.setText(item.dataInicio);

            // The text "null" means no limit date, shown as a fixed label.
            if (item.dataLimite.equals("null"))
                holder.textviewEndDate.setText(mainActivity.getSafeString(R.string.gamification_29));
            else
                holder.textviewEndDate.setText(item.dataLimite);
            // The day-count text depends on the record's status; see getTimming.
            holder.textviewInfoDias.setText(getTimming(item));

            // Uses the record's own type and sets visibility directly after the expand and
            // collapse calls above: type 1 rows toggle the third section, every other type toggles
            // the second.
            if (item.fk_idTipoMetas == 1) {
                holder.relativeLayoutSecondContent.setVisibility(View.GONE);
                if(item.colapsed) {
                    holder.relativeLayoutThirdContent.setVisibility(View.GONE);

                } else {
                    holder.relativeLayoutThirdContent.setVisibility(View.VISIBLE);

                }

            } else {
                holder.relativeLayoutThirdContent.setVisibility(View.GONE);
                if(item.colapsed) {
                    holder.relativeLayoutSecondContent.setVisibility(View.GONE);
                } else {
                    holder.relativeLayoutSecondContent.setVisibility(View.VISIBLE);

                }
            }


            // Cancel, delete and edit actions
            if (fk_idTipoMetas == 2 && !item.valorMeta.equals("null")) {
                // Cancel is enabled only for statuses 3 and 4.
                if (item.fk_idStatusMetas == 3 || item.fk_idStatusMetas == 4) {
                    holder.textViewCancel.setTextColor(Color.parseColor("#6E6E6E"));
                    holder.imageViewCancel.setImageResource(R.drawable.cancelar);
                    holder.imageViewCancel.setRotation(45);
                    holder.textViewCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String mTitle = context.getString(R.string.cancel_goal_label);
                            final String mMessage = context.getString(R.string.cancel_goal_message);
                            String mOk = " ";
                            mOk = mainActivity.getString(R.string.reservation_fragment_7);
                            final LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mTitle, mMessage);

                            ArrayList<String> mButtonLabel = new ArrayList<>();
                            ArrayList<Integer> imagesButtonBackground = new ArrayList<>();
                            ArrayList<View.OnClickListener> onClickButton = new ArrayList<>();

                            mButtonLabel.add(mainActivity.getString(R.string.cancel));
                            imagesButtonBackground.add(R.drawable.solid_button_background_black);
                            onClickButton.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Stored in the field before cancelGoal so a replay after a
                                    // token refresh uses the same id.
                                    idMetasClientesToCancel = item.idMetasClientes;
                                    cancelGoal();
                                    customDialog.hideDialog();
                                }
                            });

                            // The dialog gets one extra button that confirms the cancel and a
                            // separate button that only closes the dialog.
                            customDialog._construct(mainActivity, mTitle, mMessage, null, null, mainActivity.getSafeString(R.string.settings_fragment_4), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    customDialog.hideDialog();
                                }
                            }, 0, mButtonLabel, imagesButtonBackground, onClickButton);

                            customDialog.showDialog();
                        }
                    });
                } else {
                    holder.textViewCancel.setTextColor(Color.parseColor("#D2D2D2"));
                    holder.imageViewCancel.setImageResource(R.drawable.cancelar_210);
                    holder.imageViewCancel.setRotation(0);
                    // Disabled state: grey style and no listener, so a recycled row cannot cancel
                    // an earlier record.
                    holder.textViewCancel.setOnClickListener(null);
                }


                // Delete is enabled for statuses 3, 4 and 5.
                if (item.fk_idStatusMetas == 3 || item.fk_idStatusMetas == 4 || item.fk_idStatusMetas == 5) {
                    holder.textViewDelete.setTextColor(Color.parseColor("#6E6E6E"));
                    holder.imageViewDelete.setImageResource(R.drawable.eliminar);

                    // A one-element list, since deleteGoals takes a list of ids.
                    final ArrayList<Integer> optionsToDeleteIds = new ArrayList<>();
                    optionsToDeleteIds.add(item.idMetasClientes);
                    holder.textViewDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String mTitle = context.getString(R.string.delete_goal_label);
                            final String mMessage = context.getString(R.string.delete_goal_message);
                            String mOk = " ";
                            mOk = mainActivity.getString(R.string.reservation_fragment_7);
                            final LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mTitle, mMessage);

                            ArrayList<String> mButtonLabel = new ArrayList<>();
                            ArrayList<Integer> imagesButtonBackground = new ArrayList<>();
                            ArrayList<View.OnClickListener> onClickButton = new ArrayList<>();

                            mButtonLabel.add(mOk);
                            imagesButtonBackground.add(R.drawable.solid_button_background_red);
                            onClickButton.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Passes the record and this adapter's items so deleteGoals
                                    // can remove the row locally on success.
                                    deleteGoals(optionsToDeleteIds, item, items);
                                    customDialog.hideDialog();
                                }
                            });

                            mButtonLabel.add(mainActivity.getString(R.string.cancel));
                            imagesButtonBackground.add(R.drawable.solid_button_background_black);
                            onClickButton.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    customDialog.hideDialog();
                                }
                            });

                            customDialog._construct(mainActivity, mTitle, mMessage, null, null, null, null, 0, mButtonLabel, imagesButtonBackground, onClickButton);

                            customDialog.showDialog();
                        }
                    });
                } else {
                    holder.textViewDelete.setTextColor(Color.parseColor("#D2D2D2"));
                    holder.imageViewDelete.setImageResource(R.drawable.eliminar_210);
                    holder.textViewDelete.setOnClickListener(null);
                }

                // Edit is enabled for the same statuses as cancel, 3 and 4.
                if (item.fk_idStatusMetas == 3 || item.fk_idStatusMetas == 4) {
                    holder.textViewEdit.setTextColor(Color.parseColor("#6E6E6E"));
                    holder.imageViewEdit.setImageResource(R.drawable.editar_new);
                    holder.textViewEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the insert-goal screen in edit mode, prefilled with this
                            // record's dates, ids, periodicity, comparison and value.
                            Fragment mFragment = new VirtualGymInsertGoalActivity();
                            Bundle bundle = new Bundle();
                            bundle.putString("getClientGoalsMobile", getClientGoalsMobile);

                            // dados que vem do item
                            bundle.putString("dataInicio", item.dataInicio);
                            bundle.putString("dataLimite", item.dataLimite);
                            bundle.putInt("fk_idCriterioComparacao", item.fk_idCriterioComparacao);
                            bundle.putInt("fk_idMetas", item.fk_idMetas);
                            bundle.putInt("fk_idPeriodicidade", item.fk_idPeriodicidade);
                            bundle.putString("valorMeta", item.valorMeta);
                            bundle.putInt("idMetasClientes", item.idMetasClientes);
                            bundle.putBoolean("edit", true);


                            mFragment.setArguments(bundle);
                            mainActivity.changeFragment(context.getString(R.string.insert_goal_2), false, mFragment);
                        }
                    });

                } else {
                    holder.textViewEdit.setTextColor(Color.parseColor("#D2D2D2"));
                    holder.imageViewEdit.setImageResource(R.drawable.editar_210);
                    holder.textViewEdit.setOnClickListener(null);
                }
            } else {
                // Listeners are cleared, but text colour and icons are not set on this path.
                holder.textViewCancel.setOnClickListener(null);
                holder.textViewDelete.setOnClickListener(null);
                holder.textViewEdit.setOnClickListener(null);
            }


            return convertView;
        }

        /**
         * Builds a 25 by 25 oval filled with the given colour.
         */
        private ShapeDrawable drawCircle(int color) {
            ShapeDrawable oval = new ShapeDrawable(new OvalShape());
            oval.setIntrinsicHeight(25);
            oval.setIntrinsicWidth(25);
            oval.getPaint().setColor(color);
            oval.getPaint().setColor(color);
            return oval;
        }


        // helper
        String getStatusText(Goal item) {
            return "" + item.statusMeta;
        }

        /**
         * Returns whole days from today to dataLimite, or 0 when any parsed date is unreadable,
         * including a dataLimite of "null".
         */
        Integer getDiffDays(Goal item) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
            Date current, startGoal, endGoal, endedGoal;

            // Today is formatted and parsed back so current falls at the start of the day, like
            // the parsed goal dates, which keeps the difference a whole number of days.
            String currentDateTimeString = dateFormat.format(new Date());

            try {
                current = dateFormat.parse(currentDateTimeString);
                startGoal = dateFormat.parse(item.dataInicio);
                endGoal = dateFormat.parse(item.dataLimite);

                if (!item.dataConclusao.equals("null"))
                    endedGoal = dateFormat.parse(item.dataConclusao);
            } catch (ParseException e) {
                return 0;
            }


            long diff = endGoal.getTime() - current.getTime();
            // Divides by the milliseconds in a day and truncates toward zero; a limit 3 days after
            // today gives 3.
            int days = (int) (diff / (24 * 60 * 60 * 1000));
            return days;
        }


        /**
         * Builds the timing text by status: status 3 counts days until dataLimite, status 1 with a
         * conclusion date counts days from start to conclusion, status 4 counts days until
         * dataInicio, and every other case gets a fixed text.
         */
        String getTimming(Goal item) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
            Date current, startGoal, endGoal, endedGoal;

            String currentDateTimeString = dateFormat.format(new Date());

            try {
                current = dateFormat.parse(currentDateTimeString);
                startGoal = dateFormat.parse(item.dataInicio);
                endGoal = dateFormat.parse(item.dataLimite);

                if (!item.dataConclusao.equals("null"))
                    endedGoal = dateFormat.parse(item.dataConclusao);
                else
                    endedGoal = null;
            } catch (ParseException e) {
                // Any unreadable date, including a dataLimite of "null", returns an empty text
                // whatever the status.
                return "";
            }


            if (item.fk_idStatusMetas == 3) {
                long diff = endGoal.getTime() - current.getTime();
                int days = (int) (diff / (24 * 60 * 60 * 1000));

                // Example: 5 days formats goals_activity_7 with 5, 0 gives goals_activity_8 and 1
                // gives goals_activity_9; a negative count falls through to the empty text.
                if (days > 1)
                    return String.format(mainActivity.getSafeString(R.string.goals_activity_7), days);
                else if (days == 0)
                    return mainActivity.getSafeString(R.string.goals_activity_8);
                else if (days == 1)
                    return mainActivity.getSafeString(R.string.goals_activity_9);
            } else if (item.fk_idStatusMetas == 1 && endedGoal != null) {
                long diff = endedGoal.getTime() - startGoal.getTime();
                int days = (int) (diff / (24 * 60 * 60 * 1000));


                // Exactly 1 day uses a fixed text; any other count, including 0, is formatted into
                // goals_activity_11.
                if (days == 1)
                    return mainActivity.getSafeString(R.string.goals_activity_10);
                else
                    return String.format(mainActivity.getSafeString(R.string.goals_activity_11), days);
            } else if (item.fk_idStatusMetas == 4) {
                long diff = startGoal.getTime() - current.getTime();
                int days = (int) (diff / (24 * 60 * 60 * 1000));

                // 2 or more days are formatted, 1 day gets a fixed text, and 0 or fewer falls
                // through to the empty text.
                if (days > 1)
                    return String.format(mainActivity.getSafeString(R.string.goals_activity_12), days);
                else if (days == 1)
                    return mainActivity.getSafeString(R.string.goals_activity_13);
            } else {
                // Reached by statuses other than 1, 3 and 4, and by status 1 when there is no
                // conclusion date.
                return mainActivity.getSafeString(R.string.goals_activity_14);
            }

            // Reached only by status 3 or 4 when none of their day ranges matched.
            return "";
        }

        /**
         * Holds a row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            LinearLayout linearLayoutMainTitle, mainContent;
            RelativeLayout relativeLayoutBackground, relativeLayoutSecondContent, relativeLayoutThirdContent;
            TextView textviewValueOfGoal, textviewAbv, textviewNow, textviewValueOfGoalNow, textviewAbvNow, textviewStatus, textviewCriator, textviewStartDate, textviewEndDate, textviewInfoDias, textViewCancel, textViewDelete, textViewEdit;
            ImageView imageViewStatus;
            ImageView imageViewDelete, imageViewCancel, imageViewEdit, imageViewComparation;
        }
    }

    /**
     * Posts the ids as an "idMetasClientesToCancel" array to delete records; on success it removes
     * the record from items, goals and goalsFiltered and redraws, without a reload and without
     * token retry.
     */
    public void deleteGoals(ArrayList<Integer> optionsToDeleteIds, final Goal item, final List<Goal> items) {
        final JSONObject obj = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Each id is added to the JSON array in list order.
            for (Integer idTreinosClienteRepeticao : optionsToDeleteIds)
                jsonArray.put(idTreinosClienteRepeticao);
            obj.put("idMetasClientesToCancel", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // A local progress reference from getInstance, used by both callbacks below.
        LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // request
        StringEntity params = new StringEntity(obj.toString(), "UTF-8");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGoals.php?method=deleteGoalByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseSTR = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject myObj = new JSONObject(responseSTR);
                    int resultado = Integer.parseInt(myObj.getString("successDeleteGoals"));
                    String title = "";
                    String message = "";
                    if (resultado == 1) {
                        // Removing the record from goals as well means a later filter() call
                        // cannot bring the row back before the next reload.
                        items.remove(item);
                        goals.remove(item);
                        goalsFiltered.remove(item);
                        // adapter is the instance whose items list was passed in, so this redraws
                        // the shortened list.
                        adapter.notifyDataSetChanged();

                        if (myObj.has("title")) {
                            title = myObj.getString("title");
                        }
                        // Hidden here on success and again after both branches below; hideProgress
                        // is called twice on this path.
                        customProgres.hideProgress();
                        if (myObj.has("message")) {
                            message = myObj.getString("message");
                        } else {
                            message = mainActivity.getSafeString(R.string.goals_activity_15);
                        }
                    } else {
                        if (myObj.has("title")) {
                            title = myObj.getString("title");
                        }
                        if (myObj.has("message")) {
                            message = myObj.getString("message");
                        } else {
                            message = mainActivity.getSafeString(R.string.goals_activity_16);
                        }
                    }


                    new LayoutUtilities.CustomDialog(mainActivity, title, message).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
                // Runs after success, server failure and caught exceptions alike.
                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport failure: fixed message, then the progress dialog is hidden.
                new LayoutUtilities.CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }
        });
    }

    /**
     * One record from getClientGoals; every field is final except colapsed. Dates are "yyyy-MM-dd"
     * text as parsed by getTimming, and absent values arrive as the text "null".
     */
    class Goal {
        private final int idMetasClientes;
        private final String dataInicio;
        private final String dataLimite;
        private final String dataConclusao;
        private final String valorMeta;
        private final int fk_idMetas;
        private final String nomeMeta;
        private final String abreviaturaUnidade;
        private final int fk_idStatusMetas;
        private final String statusMeta;
        private final String corMeta;
        private final int fk_idPeriodicidade;
        private final String escalaPeriodicidade;
        private final int fk_idCriterioComparacao;
        private final String comparacaoMeta;
        private final String simboloComparacaoMeta;
        private final String nickname;
        private final int fk_idTipoMetas;
        /**
         * Starts true so every row opens collapsed; each click on the row toggles it.
         */
        public boolean colapsed = true;


        Goal(int idMetasClientes, String dataInicio, String dataLimite, String dataConclusao, String valorMeta, int fk_idMetas, String nomeMeta, String abreviaturaUnidade, int fk_idStatusMetas, String statusMeta, String corMeta, int fk_idPeriodicidade, String escalaPeriodicidade, int fk_idCriterioComparacao, String comparacaoMeta, String simboloComparacaoMeta, String nickname, int fk_idTipoMetas) {
            this.idMetasClientes = idMetasClientes;
            this.dataInicio = dataInicio;
            this.dataLimite = dataLimite;
            this.dataConclusao = dataConclusao;
            this.valorMeta = valorMeta;
            this.fk_idMetas = fk_idMetas;
            this.nomeMeta = nomeMeta;
            this.abreviaturaUnidade = abreviaturaUnidade;
            this.fk_idStatusMetas = fk_idStatusMetas;
            this.statusMeta = statusMeta;
            this.corMeta = corMeta;
            this.fk_idPeriodicidade = fk_idPeriodicidade;
            this.escalaPeriodicidade = escalaPeriodicidade;
            this.fk_idCriterioComparacao = fk_idCriterioComparacao;
            this.comparacaoMeta = comparacaoMeta;
            this.simboloComparacaoMeta = simboloComparacaoMeta;
            this.nickname = nickname;
            this.fk_idTipoMetas = fk_idTipoMetas;
        }

    }
}

/*
 * Shows a client's physical-evaluation parameters grouped by evaluation type, one tab per type,
 * with each parameter's recorded answers listed in a RecyclerView card.
 * getPhysicalEvaluationsTypesAndParametersValues fetches types, parameters, registers, goals and
 * notes from the server and fills the parameters and evalTypes lists. setLayoutTable and
 * changeOptionTable then turn those lists into tabs and adapter items. The filter screen reads the
 * type, parameter and date Filter objects built here, and filter() rebuilds the request from their
 * selections. Adding, editing or deleting a register posts JSON and then fetches again; a non-2xx
 * status in a fetch or delete reply starts a token refresh, and onTokenChange replays the request
 * recorded in requestToReload.
 */
package com.belvidex.Buganvilia.physicalevaluation;

import static com.belvidex.Buganvilia.library.Constants.BASE_URL;
import static com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity.getMyLocale;
import static com.belvidex.Buganvilia.navigationdrawer.MainActivity.goalMessage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.VirtualGymNotesFragment;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.filters.Filtrable;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.LayoutUtilities.AddRegistDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomProgressDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.EditableRegist;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.dialog.CustomBottomDialog;
import com.belvidex.Buganvilia.library.dialog.EditOrDeleteRegistDialog;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;
import com.belvidex.LayoutRes.OnSwipeTouchListener;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes four roles: TokenObserver through onTokenChange, Filtrable through filter, EditableRegist
 * through saveRegist/editRegist/deleteRegist, and Updatable through updateAlways/update. Most
 * state lives in fields shared between the network callbacks and the view code, and every callback
 * runs on the fragment's own instance.
 */
public class VirtualGymPhysicalEvaluationFragment extends Fragment implements  TokenObserver, Filtrable, EditableRegist, Updatable {
    View view;
    LayoutInflater inflater;
    ImageView imageViewFilter, imageViewFilterAtive;
    ImageView imageViewMore;
    MainActivity mainActivity;
    private CustomProgressDialog customProgres;
    SharedPreferences prefs;
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatDisplay;
    SimpleDateFormat simpleDateFormatDataBaseDate;

    /**
     * filterSet makes setUpFilters build the filter list only once. filterActive is true while any
     * filter selection exists; the reply parser uses it to drop parameters that have no registers.
     */
    Boolean filterSet = false, filterActive = false;
    /**
     * Built once by setFilters from the server's "filters" array, keeping only entries with id 1
     * or 2, and passed to the graph screen by openGraph.
     */
    private ArrayList<Filter> filtersGraphs;
    /**
     * Created in setUpFilters with ids 1, 2 and 3. They stay null until the first reply with at
     * least one parameter reaches setLayoutTable.
     */
    Filter type, parameter, date;

    private ArrayList<Filter> filterArrayList;
    /**
     * Raw "filters" array from the first successful reply. No code here resets it to null, so
     * setFilters is reached only once per fragment instance.
     */
    JSONArray filters;
    RecyclerView recyclerView;
    TextView textViewTabTitle;
    LinearLayoutManager linearLayoutManager;
    LinearLayout linearLayoutOptions, linearLayoutLegend;
    View viewShadow, viewShadow2;

    /**
     * parameters holds every parameter kept from the last reply; all three tabs read from it.
     * Setting it to null is the signal that the next reply must rebuild it, along with
     * parametersFiltered, which keeps only the parameters that have a goal.
     */
    ArrayList<Parameter> parameters;
    ArrayList<Parameter> parametersFiltered;
    /**
     * One entry per evaluation group that has at least one kept parameter, in server order. Only
     * the pull-down swipe sets it back to null, so filtering and updateAlways keep the tab set as
     * first built.
     */
    ArrayList<EvalType> evalTypes;

    CustomAdapter adapter;
    /**
     * Index into evalTypes of the visible tab. Swipes and tab taps change it, and
     * changeOptionTable clamps it to the current list size.
     */
    int currentEvalTypeIndex = 0, currentParameterIndex = 0;


    Integer result;

    /**
     * filter() sets fromFilter so the next updateAlways call skips its own reload once. firstTime
     * makes only the first updateAlways show the progress dialog.
     */
    Boolean fromFilter = false;
    boolean firstTime = true;


    String notes = "teste notas";
    /**
     * ativities holds the "recomendacoes" text shown by the last-activities option. allNotes holds
     * the "allNotes" array as a JSON string, handed to the notes screen.
     */
    String ativities = "teste atividades";
    String allNotes = "";
    /**
     * One indicator image per evalTypes entry, in the same order, so index i here and in evalTypes
     * refer to the same tab.
     */
    private final ArrayList<ImageView> allImageViewTabs = new ArrayList<>();
    private Subject mAccessTokenUtilities;
    /**
     * requestToReload records which request to replay after a token refresh: 1 for the fetch, 2
     * for deleteRegist. For the delete, idsToReload holds the ids to send again.
     */
    private Integer requestToReload = null;
    private ArrayList<Integer> idsToReload;
    RelativeLayout relativeLayoutNoGoal;
    TextView textViewNoGoals;
    Button buttonSendNotification;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mainActivity must be assigned before importarAssets, because that method reads
        // preferences and strings through it.
        view = inflater.inflate(R.layout.physical_evaluation_new, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(view);

        ((TextView) view.findViewById(R.id.textView0)).setText(mainActivity.getSafeString(R.string.prof));
        ((TextView) view.findViewById(R.id.textView1)).setText(mainActivity.getSafeString(R.string.meta_prof));

        ((TextView) view.findViewById(R.id.textView2)).setText(mainActivity.getSafeString(R.string.meu));
        ((TextView) view.findViewById(R.id.textView3)).setText(mainActivity.getSafeString(R.string.meta_cliente));
        return view;
    }

    /**
     * Finds the fixed views, prepares the date formats and preferences, and wires the header
     * "more" button. onCreateView calls it once per created view.
     */
    public void importarAssets(View view) {
        customProgres = CustomProgressDialog.getInstance();
        // The preferences supply "numSocio" and "accessToken" to every request and to the graph
        // URL. A missing numSocio is sent as an empty string.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The database formats parse the server's dataRegisto values ("yyyy-MM-dd HH:mm:ss"), and
        // the display format renders them as day, short month name and year in the user's locale.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getMyLocale());
        simpleDateFormatDataBaseDate = new SimpleDateFormat("yyyy-MM-dd", getMyLocale());
        simpleDateFormatDisplay = new SimpleDateFormat("dd MMM yyyy", getMyLocale());

        linearLayoutLegend = view.findViewById(R.id.linearLayoutLegend);
        textViewTabTitle = view.findViewById(R.id.textViewTabTitle);
        linearLayoutOptions = view.findViewById(R.id.linearLayoutOptions);
        recyclerView = view.findViewById(R.id.recyclerView);
        viewShadow2 = view.findViewById(R.id.viewShadow2);
        imageViewMore = view.findViewById(R.id.imageViewMore);
        imageViewFilter = view.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = view.findViewById(R.id.imageViewFilterAtive);
        relativeLayoutNoGoal = view.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = view.findViewById(R.id.textViewNoGoals);
        buttonSendNotification = view.findViewById(R.id.buttonSendNotification);


        viewShadow = view.findViewById(R.id.viewShadow);
        // The root view is kept because setLayoutTable attaches the swipe listener to it as well
        // as to the list.
        this.view = view;

        // Opens a bottom sheet with two options. The titles, icons and listeners lists are filled
        // in the same order, so entry i of each describes the same option.
        imageViewMore.setOnClickListener(view12 -> {

            CustomBottomDialog customActionDialog = new CustomBottomDialog(mainActivity);
            List<String> titles = new ArrayList<>();
            titles.add(mainActivity.getSafeString(R.string.last_acti_label));
            titles.add(mainActivity.getSafeString(R.string.last_notes_label));
            List<Integer> icons = new ArrayList<>();
            icons.add(R.drawable.ati_new_phy);
            icons.add(R.drawable.notas);

            List<View.OnClickListener> onClickListeners = new ArrayList<>();
            onClickListeners.add(view1 -> {
                // When the last reply had no recommendations, the field is overwritten with the
                // "no last activities" text. That text then stays until the next reply sets the
                // field again.
                if (ativities.equals("")) {
                    ativities = mainActivity.getSafeString(R.string.no_last_acti_label);
                }

                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.last_acti_label), ativities, R.layout.custom_dialog_4)
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();

                customActionDialog.dismissDialog();
            });

            onClickListeners.add(view1 -> {
                // The notes screen receives the allNotes JSON array string under the key
                // "genericObservations".
                Fragment f = new VirtualGymNotesFragment();
                Bundle args = new Bundle();
                args.putString("genericObservations", allNotes);
                f.setArguments(args);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.last_notes_label), false, f);
                customActionDialog.dismissDialog();
            });
            customActionDialog.setUPDialog(titles, icons, onClickListeners);
            customActionDialog.showDialog();
        });


    }

    /**
     * Fetch without a progress dialog. filter(), a successful delete and the token replay use this
     * form.
     */
    private void getPhysicalEvaluationsTypesAndParametersValues() {
        getPhysicalEvaluationsTypesAndParametersValues(false);
    }

    /**
     * Builds the query from numSocio and the current filter selections, then GETs types,
     * parameters, registers, goals and notes. The lists that were set to null are rebuilt from the
     * reply, and the screen is laid out for an empty or a non-empty result.
     */
    private void getPhysicalEvaluationsTypesAndParametersValues(boolean showProgres) {
        if (showProgres) {
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        }

        RequestParams params = new RequestParams();
        params.put("numSocio", prefs.getString("numSocio", ""));
        params.put("newVersion", 2);
        // Type filter options map to flags: item id 1 sends filterProfs=1 and item id 2 sends
        // filterClients=1. If both are selected, both flags are sent.
        if (type != null) {
            for (FilterItem item : type.filterItems) {
                if (item.selected) {
                    if (item.id==1) {
                        params.put("filterProfs", "1");
                    }
                    else if(item.id==2){
                        params.put("filterClients", "1");
                    }
                }
            }
        }
        // Selected parameter ids are joined with commas; for example, selections 4 and 9 send
        // filterParameters=4,9. With nothing selected the key is left out.
        ArrayList<String> paramsIds = new ArrayList<>();
        if (parameter != null) {
            for (FilterItem item : parameter.filterItems) {
                if (item.selected) {
                    paramsIds.add(String.valueOf(item.id));
                }
            }
        }
        if (!paramsIds.isEmpty()) {
            params.put("filterParameters", TextUtils.join(",", paramsIds));
        }
        // A date filter result of the form "dateFilter=1?A##B" becomes dataInicio=A and dataFim=B.
        // If the text has no "##", reading index 1 throws, the exception is ignored, and only
        // dataInicio has been added.
        if (date != null && !date.filterResult.equals("")) {
            String dates = date.filterResult;
            if (dates.contains("dateFilter=1?")) {
                try {
                    dates = dates.replace("dateFilter=1?", "");
                    String[] datesSprit = dates.split("##");
                    params.put("dataInicio", datesSprit[0]);
                    params.put("dataFim", datesSprit[1]);
                } catch (Exception ignored) {
                }
            }
        }

        // The token is read from preferences on every call, so a token saved by a refresh is used
        // by the next request.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationsTypesAndParametersValues", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // resp is declared outside the try so that the second parse below can reuse the
                // decoded body, even if the status check threw.
                String resp = "";
                try {
                    resp = new String(response, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(resp);
                    // A "status" outside 200..299 means the token was refused. The fragment
                    // registers for token changes, records request 1 and asks for a new token,
                    // passing the progress dialog along. It returns without hiding the dialog, and
                    // onTokenChange later repeats the fetch. Replies with no "status" key fall
                    // through to normal parsing.
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationFragment.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A missing "successGetPhysicalEvaluationsTypesAndParametersValues" key throws
                // JSONException here, which leads to the catch's no-communication dialog.
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    Integer successgetPhysicalEvaluationsTypesAndParametersValues = jsonObject.getInt("successGetPhysicalEvaluationsTypesAndParametersValues");
                    if (successgetPhysicalEvaluationsTypesAndParametersValues == 1) {
                        // Filter definitions are read only from the first successful reply.
                        if (filters == null) {
                            filters = jsonObject.getJSONArray("filters");
                            setFilters(filters);
                        }

                        // Collects the group id of every kept parameter, so that only groups with
                        // at least one parameter become tabs below.
                        ArrayList<Integer> groupsIds = new ArrayList<>();
                        // All list building happens only when parameters was set to null
                        // beforehand. Otherwise the reply's lists are ignored and only notes,
                        // recommendations and layout are refreshed.
                        if (parameters == null) {
                            parameters = new ArrayList<>();
                            JSONArray getParamenters;
                            if (jsonObject.has("getParamenters")) {
                                getParamenters = jsonObject.getJSONArray("getParamenters");
                            } else {
                                getParamenters = new JSONArray();
                            }
                            // Each entry becomes a Parameter with its id, description, group id
                            // and question type. Its registers are attached from the optional
                            // "regs" array.
                            for (int i = 0; i < getParamenters.length(); i++) {
                                JSONObject item = (JSONObject) getParamenters.get(i);
                                Parameter parameter = new Parameter(item.getInt("idVariaveisAvaliacaoFisica"), item.getString("descricao"), item.getInt("fk_idGrupoAvaliacaoFisica"), item.getInt("fk_idTipoPergunta"));

                                JSONArray regs;
                                if (item.has("regs")) {
                                    regs = item.getJSONArray("regs");
                                } else {
                                    regs = new JSONArray();
                                }
                                for (int j = 0; j < regs.length(); j++) {
                                    JSONObject item_reg = (JSONObject) regs.get(j);
                                    // Only registers of type 1 or 2 are attached; registers of any
                                    // other type in the reply are dropped.
                                    if (item_reg.getInt("type") == 1 || item_reg.getInt("type") == 2) {
                                        Parameter.Reg param_reg = new Parameter.Reg(
                                                item_reg.getString("dataRegisto"),
                                                item_reg.getString("resposta"),
                                                item_reg.getString("result"),
                                                item_reg.getInt("type"),
                                                item_reg.getInt("idRespostasAvaliacaoFisicaClientes")
                                        );
                                        parameter.addReg(
                                                param_reg
                                        );
                                    }
                                }
                                // While a filter is active, parameters whose kept registers came
                                // out empty are left out. For example, a parameter whose only
                                // registers are type 3 is dropped from both the list and the tabs.
                                if (!filterActive || parameter.regs.size() > 0) {
                                    groupsIds.add(parameter.fk_idGrupoAvaliacaoFisica);
                                    parameters.add(parameter);
                                }
                            }
                            // Types are built only when evalTypes is null, so after filter() the
                            // tab set from the earlier build remains, even if some tabs now have
                            // no parameters.
                            if (evalTypes == null) {
                                evalTypes = new ArrayList<>();
                                JSONArray getPhysicalEvaluationsTypes;
                                if (jsonObject.has("getPhysicalEvaluationsTypes")) {
                                    getPhysicalEvaluationsTypes = jsonObject.getJSONArray("getPhysicalEvaluationsTypes");
                                } else {
                                    getPhysicalEvaluationsTypes = new JSONArray();
                                }
                                for (int i = 0; i < getPhysicalEvaluationsTypes.length(); i++) {
                                    JSONObject item = (JSONObject) getPhysicalEvaluationsTypes.get(i);
                                    // A type is kept only if some kept parameter belongs to its
                                    // group, and types keep the server's order.
                                    if (groupsIds.contains(item.getInt("idGrupoAvaliacaoFisica"))) {
                                        evalTypes.add(new EvalType(item.getInt("idGrupoAvaliacaoFisica"), item.getString("descricao")));

                                    }
                                }
                            }


                            JSONArray getClientGoalsMobile;
                            if (jsonObject.has("getClientGoalsMobile")) {
                                getClientGoalsMobile = jsonObject.getJSONArray("getClientGoalsMobile");
                            } else {
                                getClientGoalsMobile = new JSONArray();
                            }
                            // Goals are matched to parameters by idVariaveisAvaliacaoFisica. Every
                            // parameter with that id gets the abbreviation, last record, its type
                            // and the professional and client goal values.
                            for (int i = 0; i < getClientGoalsMobile.length(); i++) {
                                JSONObject item = (JSONObject) getClientGoalsMobile.get(i);

                                for (Parameter parameter : parameters) {
                                    if (parameter.idVariaveisAvaliacaoFisica == item.getInt("idVariaveisAvaliacaoFisica")) {
                                        parameter.setHasGoal(item.getString("abreviatura"), item.getString("lastRecord"), item.getInt("lastRecordType"), item.getString("profGoalRecord"), item.getString("clientGoalRecord"));
                                    }
                                }
                            }
                            // Collects only parameters whose hasGoal was set by the goal loop
                            // above.
                            if (parametersFiltered == null) {
                                parametersFiltered = new ArrayList<>();
                                for (int j = 0; j < parameters.size(); j++) {
                                    Parameter parametersItem = parameters.get(j);
                                    if (parametersItem.hasGoal) {
                                        parametersFiltered.add(parametersItem);
                                    }
                                }
                            }
                        }
                        // Missing keys reset notes and recommendations to empty strings, so text
                        // from an earlier reply does not linger.
                        if (jsonObject.has("notas")) {
                            notes = jsonObject.getString("notas");
                        } else {
                            notes = "";
                        }
                        if (jsonObject.has("recomendacoes")) {
                            ativities = jsonObject.getString("recomendacoes");
                        } else {
                            ativities = "";
                        }
                        // With no parameters, the no-records panel replaces the list and the more
                        // button is hidden, but the filter button stays visible so selections can
                        // be changed.
                        if (parameters.size() == 0) {
                            imageViewMore.setVisibility(View.GONE);
                            imageViewFilter.setVisibility(View.VISIBLE);
                            linearLayoutLegend.setVisibility(View.GONE);
                            viewShadow.setVisibility(View.GONE);
                            relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.INVISIBLE);
                            buttonSendNotification.setVisibility(View.GONE);
                            textViewNoGoals.setText(mainActivity.getSafeString(R.string.no_plan_regists));
                        } else {
                            relativeLayoutNoGoal.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            imageViewMore.setVisibility(View.VISIBLE);
                            imageViewFilter.setVisibility(View.VISIBLE);
                            linearLayoutLegend.setVisibility(View.VISIBLE);
                            viewShadow.setVisibility(View.VISIBLE);
                            // setLayoutTable runs only for a non-empty result, so the tabs and
                            // setUpFilters are first built from a reply that has parameters.
                            setLayoutTable();
                        }

                        // Without an "allNotes" key, an empty array is stored, so the notes screen
                        // always gets valid JSON.
                        JSONArray array = new JSONArray();
                        if (jsonObject.has("allNotes")) {
                            array = jsonObject.getJSONArray("allNotes");
                        }
                        allNotes = array.toString();
                    } else {
                        new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.av_7))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
                // Reached after every path except the token branch, which returned early and
                // leaves the dialog to the token refresh.
                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                customProgres.hideProgress();
                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
            }
        });
    }

    /**
     * Builds one tab indicator per evaluation type, installs the swipe gestures and sets up the
     * filter list once. It does nothing until evalTypes exists.
     */
    private void setLayoutTable() {
        if (evalTypes == null) {
            return;
        }

        recyclerView.setVisibility(View.VISIBLE);
        viewShadow2.setVisibility(View.VISIBLE);
        imageViewFilter.setVisibility(View.VISIBLE);


        // Runs before the indicators are rebuilt, which clamps currentEvalTypeIndex to the new
        // list. The loop below then marks the clamped tab as selected.
        changeOptionTable();

        if (inflater == null) {
            inflater = LayoutInflater.from(mainActivity.getApplicationContext());
        }

        // Clearing both the container and allImageViewTabs keeps the indicator list aligned with
        // evalTypes after a rebuild.
        linearLayoutOptions.removeAllViews();
        allImageViewTabs.clear();
        for (int i = 0; i < evalTypes.size(); i++) {
            EvalType item = evalTypes.get(i);
            // Each tab view is inflated without a parent and added to linearLayoutOptions below.
            View optionLayout = inflater.inflate(R.layout.image_view_aux, null);

            ImageView imageViewLocal = optionLayout.findViewById(R.id.imageView);
            if (i == currentEvalTypeIndex) {
                imageViewLocal.setImageResource(R.drawable.bar_selected);
            } else {
                imageViewLocal.setImageResource(R.drawable.bar_unselected);
            }
            allImageViewTabs.add(imageViewLocal);

            // A final copy of i is captured, so each tab's click selects its own index.
            int finalI = i;
            optionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentEvalTypeIndex = finalI;
                    changeOptionTable();
                }
            });
            linearLayoutOptions.addView(optionLayout);
        }
        // With zero or one type there is nothing to switch between, so the tab strip is hidden.
        linearLayoutOptions.setVisibility(evalTypes.size() <= 1 ? View.GONE : View.VISIBLE);

        // Horizontal swipes move between tabs and wrap at the ends. With 3 types, a right swipe on
        // index 0 goes to 2, and a left swipe on index 2 goes to 0.
        OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(mainActivity) {
            public void onSwipeRight() {
                currentEvalTypeIndex--;
                if (currentEvalTypeIndex < 0) {
                    currentEvalTypeIndex = evalTypes.size() - 1;
                }
                changeOptionTable();
            }

            public void onSwipeLeft() {
                currentEvalTypeIndex++;
                if (currentEvalTypeIndex > evalTypes.size() - 1) {
                    currentEvalTypeIndex = 0;
                }
                changeOptionTable();
            }

            // A downward swipe reloads everything, but only when the first card is fully visible.
            // Setting evalTypes to null as well makes the tabs rebuild from the new reply.
            public void onSwipeBottom() {
                if (linearLayoutManager != null && linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    //pulltorefresh
                    parameters = null;
                    parametersFiltered = null;
                    evalTypes = null;
                    getPhysicalEvaluationsTypesAndParametersValues(true);
                }

            }
        };
        // The same listener is used on the root and on the list, so swipes work both over the
        // cards and around them.
        view.setOnTouchListener(onSwipeTouchListener);
        recyclerView.setOnTouchListener(onSwipeTouchListener);


        setUpFilters();
    }

    /**
     * Marks the selected tab, shows its title and gives the adapter the parameters of that tab's
     * group. It returns without changes until types and parameters are loaded.
     */
    public void changeOptionTable() {
        if (allImageViewTabs == null || evalTypes == null || currentEvalTypeIndex < 0 || evalTypes.isEmpty() || parameters == null) {
            return;
        }
        // Keeps the index valid after the list shrinks; for example, with 2 types and index 3 it
        // becomes 1.
        if (evalTypes.size() <= currentEvalTypeIndex) {
            currentEvalTypeIndex = evalTypes.size() - 1;
        }

        for (int i = 0; i < allImageViewTabs.size(); i++) {
            ImageView imageViewLocal = allImageViewTabs.get(i);
            if (i == currentEvalTypeIndex) {
                imageViewLocal.setImageResource(R.drawable.bar_selected);
            } else {
                imageViewLocal.setImageResource(R.drawable.bar_unselected);
            }
        }

        textViewTabTitle.setText(evalTypes.get(currentEvalTypeIndex).desc);

        ArrayList<Parameter> dataToFIll = new ArrayList<>();
        int groupId = evalTypes.get(currentEvalTypeIndex).id;
        // Filters by group id while keeping the order of parameters.
        for (Parameter parameters : parameters) {
            if (parameters.fk_idGrupoAvaliacaoFisica == groupId) {
                dataToFIll.add(parameters);
            }
        }

        // The first call creates the layout manager and adapter. Later calls swap the adapter's
        // items and redraw everything. The swipe-down check also uses this layout manager.
        if (adapter == null) {
            linearLayoutManager = new LinearLayoutManager(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            adapter = new CustomAdapter(linearLayoutManager, dataToFIll);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(linearLayoutManager);
        } else {
            adapter.items = dataToFIll;
            adapter.notifyDataSetChanged();
        }


    }

    /**
     * Turns the server's filter definitions into Filter objects for the graph screen. Each
     * definition carries listOptions with id, desc and selected. Only definitions with id 1 or 2
     * are kept, and a definition with a missing field is skipped by its own catch.
     */
    private void setFilters(JSONArray filters) {
        if (filtersGraphs == null) {
            filtersGraphs = new ArrayList<>();
            for (int i = 0; i < filters.length(); i++) {
                try {
                    JSONObject jsonObject = filters.getJSONObject(i);
                    JSONArray listOptions = jsonObject.getJSONArray("listOptions");
                    int id = jsonObject.getInt("id");
                    ArrayList<FilterItem> filterItems = new ArrayList<>();
                    for (int j = 0; j < listOptions.length(); j++) {
                        JSONObject jsonObject1 = listOptions.getJSONObject(j);
                        FilterItem filterItem = new FilterItem(jsonObject1.getInt("id"), jsonObject1.getString("desc"), jsonObject1.getBoolean("selected"));
                        filterItems.add(filterItem);
                    }
                    if (id == 1 || id == 2) {
                        Filter filter = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
                        filtersGraphs.add(filter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Sorting relies on Filter's natural ordering, which Collections.sort requires.
            Collections.sort(filtersGraphs);
        }

    }

    /**
     * Builds the type, parameter and date filters once and points the filter button at a filter
     * screen carrying them.
     */
    private void setUpFilters() {

        if (filterSet) {
            return;
        }

        filterArrayList = new ArrayList<>();


        ArrayList<FilterItem> filterItems = new ArrayList<>();
        // Option ids 1 and 2 are the ones the fetch maps to filterProfs and filterClients.
        filterItems.add(new FilterItem(1, mainActivity.getSafeString(R.string.profissionais_label), false));
        filterItems.add(new FilterItem(2, mainActivity.getSafeString(R.string.pessoais_label), false));

        type = new Filter(1, mainActivity.getSafeString(R.string.type_label), 1, filterItems);
        filterArrayList.add(type);

        filterItems = new ArrayList<>();
        // Parameter options come from the parameters present on the first layout. Because
        // filterSet then blocks rebuilding, parameters that appear later are not offered.
        for (Parameter parameters : parameters) {
            filterItems.add(new FilterItem(parameters.idVariaveisAvaliacaoFisica, parameters.descricao, false));
        }

        parameter = new Filter(2, mainActivity.getSafeString(R.string.parametro_label), 1, filterItems);
        filterArrayList.add(parameter);

        filterItems = new ArrayList<>();

        // The date filter has no options; the filter screen's choice arrives through
        // date.filterResult, which the fetch parses.
        date = new Filter(3, mainActivity.getSafeString(R.string.date_label), 2, filterItems);
        filterArrayList.add(date);

        // The wrapper is Serializable so it can travel in the fragment's arguments bundle.
        FilterArrayList filterArrayListFinal = new FilterArrayList(filterArrayList);


        imageViewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    Fragment fragment = new VirtualGymFiltersFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("filterArrayList", filterArrayListFinal);
                    fragment.setArguments(args);

                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment);
                } catch (Exception ignored) {

                }
            }
        });
        filterSet = true;
    }

    /**
     * Called when filtering is applied. It works out whether any selection is active, shows or
     * hides the active-filter marker, and refetches. It needs type, parameter and date, so
     * setUpFilters must have run first.
     */
    @Override
    public void filter() {
        fromFilter = true;
        filterActive = false;
        for (FilterItem item : type.filterItems) {
            if (item.selected) {
                filterActive = true;
                break;
            }
        }
        if (!filterActive) {
            for (FilterItem item : parameter.filterItems) {
                if (item.selected) {
                    filterActive = true;
                    break;
                }
            }
        }
        if (!filterActive) {
            // An empty filterResult means no date range was chosen.
            if (!date.filterResult.equals("")) {
                filterActive = true;
            }

        }
        imageViewFilterAtive.setVisibility(filterActive ? View.VISIBLE : View.GONE);
        // Setting the lists to null makes the next reply rebuild them under the new filters;
        // evalTypes is kept.
        parameters = null;
        parametersFiltered = null;

        getPhysicalEvaluationsTypesAndParametersValues();
    }

    /**
     * Unless the call comes right after filter(), which has already started a fetch, this reloads
     * all parameters. Only the first call shows the progress dialog, and fromFilter is reset in
     * every case.
     */
    @Override
    public void updateAlways() {
        if (!fromFilter) {

            parameters = null;
            parametersFiltered = null;

            getPhysicalEvaluationsTypesAndParametersValues(firstTime);
            firstTime = false;
        }

        fromFilter = false;

    }


    /**
     * Opens the graph screen for one parameter. The URL has the form BASE_URL +
     * "chartsNewDevelopment/index.php?typeOfGraph=3&numSocio=N&typeFilter=ID&limite=5&token=T&lang=L".
     * urlBase stops right after "typeFilter=", without the parameter id. For example, parameter 7
     * gives "...typeFilter=7&limite=5&..." while urlBase ends at "typeFilter=".
     */
    private void openGraph(Parameter item) {
        FilterArrayList filterArrayListFinal = new FilterArrayList(filtersGraphs);

        StringBuilder stringBuilder = new StringBuilder(BASE_URL);
        stringBuilder.append("chartsNewDevelopment/index.php?typeOfGraph=3&numSocio=").append(prefs.getString("numSocio", ""));

        stringBuilder.append("&typeFilter=");
        String urlBase = stringBuilder.toString();

        stringBuilder.append(item.idVariaveisAvaliacaoFisica);
        int limite = 5;
        stringBuilder.append("&limite=").append(limite);

        stringBuilder.append("&token=").append(prefs.getString("accessToken", ""));

        stringBuilder.append("&lang=").append(RestClient.lang);

        try {
            Fragment fragment = new VirtualGymPhysicalEvaluationGraphFragment();
            Bundle args = new Bundle();
            args.putSerializable("filtersGraphs", filterArrayListFinal);
            args.putString("idVariaveisAvaliacaoFisica", String.valueOf(item.idVariaveisAvaliacaoFisica));
            args.putString("var", item.descricao);
            args.putString("abv", item.abreviatura);
            args.putString("lastRecord", item.lastRecord);
            args.putInt("lastRecordType", item.lastRecordType);
            args.putString("profGoalRecord", item.profGoalRecord);
            args.putString("url", stringBuilder.toString());
            args.putString("urlBase", urlBase);
            fragment.setArguments(args);
            mainActivity.changeFragment(MenuTitles.title_Avaliacao_Fisica, false, fragment, null, 1);
        } catch (Exception ignored) {
        }

    }
    /**
     * Posts a new answer for parameter id. On success it shows any non-empty server message,
     * passes a goal message to MainActivity when present, and calls filter() to refetch with the
     * current selections. This path has no token-refresh handling.
     */
    @Override
    public void saveRegist(Integer id, String resp) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("fk_idVariaveisAvaliacaoFisica", id);
            jsonParams.put("fk_numSocio", prefs.getString("numSocio", ""));
            jsonParams.put("resposta", resp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON body is sent as UTF-8, so answers with accented characters arrive intact.
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, BASE_URL, "apiPhysicalEvaluation.php?method=addOrUpdatePhysicalEvaluationRegisterByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                customProgres.hideProgress();
                String resp = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    // Reading the success flag as a string and parsing it accepts both a number
                    // and a numeric string. A non-numeric value throws and ends in the generic
                    // error dialog.
                    if (Integer.parseInt(jsonObject.getString("successAddPhysicalEvaluationRegistByClient")) == 1) {
                        if (jsonObject.has("message")) {
                            if (!jsonObject.getString("message").equals("")) {
                                new CustomDialog(mainActivity, "", jsonObject.getString("message"))
                                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                        .showDialog();
                            }
                        }
                        if (jsonObject.has("goalMessage")) {
                            // goalMessage is a static field of MainActivity, which
                            // checkForGoalMessage then reads through the activity.
                            goalMessage = jsonObject.getString("goalMessage");
                            LayoutUtilities.checkForGoalMessage(mainActivity);
                        }

                        filter();
                    } else {
                        if (jsonObject.has("message")) {
                            new CustomDialog(mainActivity, "", jsonObject.getString("message"))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                customProgres.hideProgress();
                new CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
            }
        });
    }

    /**
     * Uses the same endpoint and reply handling as saveRegist. The body differs only by
     * idRespostasAvaliacaoFisicaClientes, the id of the register to change.
     */
    @Override
    public void editRegist(Integer id, Integer regId, String resp) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("fk_idVariaveisAvaliacaoFisica", id);
            jsonParams.put("idRespostasAvaliacaoFisicaClientes", regId);
            jsonParams.put("fk_numSocio", prefs.getString("numSocio", ""));
            jsonParams.put("resposta", resp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, BASE_URL, "apiPhysicalEvaluation.php?method=addOrUpdatePhysicalEvaluationRegisterByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                customProgres.hideProgress();
                String resp = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    if (Integer.parseInt(jsonObject.getString("successAddPhysicalEvaluationRegistByClient")) == 1) {
                        if (jsonObject.has("message")) {
                            if (!jsonObject.getString("message").equals("")) {
                                new CustomDialog(mainActivity, "", jsonObject.getString("message"))
                                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                        .showDialog();
                            }
                        }
                        if (jsonObject.has("goalMessage")) {
                            goalMessage = jsonObject.getString("goalMessage");
                            LayoutUtilities.checkForGoalMessage(mainActivity);
                        }
                        filter();
                    } else {
                        if (jsonObject.has("message")) {
                            new CustomDialog(mainActivity, "", jsonObject.getString("message"))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                customProgres.hideProgress();
                new CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
            }
        });
    }

    /**
     * Deletes the given register ids in one request. On success it refetches, and a refused token
     * is refreshed and the same ids are sent again through onTokenChange.
     */
    @Override
    public void deleteRegist(ArrayList<Integer> ids) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        JSONObject jsonParams = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (Integer id : ids) {
                jsonArray.put(id);
            }
            jsonParams.put("idsToDelete", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, BASE_URL, "apiPhysicalEvaluation.php?method=deletePhysicalEvaluationRegistByClient", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resp = "";
                try {
                    resp = new String(response, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(resp);
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationFragment.this);
                            requestToReload = 2;
                            // The ids are saved so onTokenChange can resend them. The progress
                            // dialog stays up for the refresh.
                            idsToReload = ids;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    // After a successful delete the lists are set to null and fetched again
                    // without a new progress dialog, keeping the current filters.
                    if (Integer.parseInt(jsonObject.getString("successDeletePhysicalEvaluationRegistByClient")) == 1) {
                        customProgres.hideProgress();
                        parameters = null;
                        parametersFiltered = null;

                        getPhysicalEvaluationsTypesAndParametersValues();
                    }

                    // A non-empty message is shown with the reply's "title". If "title" is
                    // missing, getString throws and the generic dialog appears instead.
                    if (jsonObject.has("message")) {
                        if (!jsonObject.getString("message").equals("")) {
                            customProgres.hideProgress();
                            new CustomDialog(mainActivity, jsonObject.getString("title"), jsonObject.getString("message"))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                customProgres.hideProgress();
                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
            }
        });
    }

    /**
     * Result 1 means a new token was obtained, and the recorded request is replayed: 1 repeats the
     * fetch, 2 repeats the delete with the saved ids. Any other result logs the user out.
     * requestToReload is cleared either way, so a later token change repeats nothing.
     */
    @Override
    public void onTokenChange(Integer result) {
        if (result == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getPhysicalEvaluationsTypesAndParametersValues();
                }
                if (requestToReload == 2) {
                    deleteRegist(idsToReload);
                    idsToReload = null;
                }
            }
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }

    /**
     * Empty; reloads come through updateAlways.
     */
    @Override
    public void update() {
    }


    /**
     * Holds the views of one parameter card. The fixed column labels are set once here, so binding
     * only has to fill in values.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewTitle, textViewDataLabel, textViewValorLabel, textViewResultLabel, textViewTypeLabel, textViewSeeMore, textViewVoltarAoTopo,
                textViewCurrentProfGoal, textViewCurrentProfGoalAbv, textViewCurrentGoalLabel, textViewCurrentClientGoal, textViewCurrentClientGoalAbv, textViewNoGoals;
        ImageView imageViewMore, imageViewGraph, imageViewVoltarAoTopo;
        LinearLayout linearLayout, linearLayoutHeader;
        View viewVerticalGoalSeparator, viewVerticalSeparator;
        RelativeLayout relativeLayoutNoGoal;
        Button buttonSendNotification;

        public ViewHolder(@NonNull View iv) {
            super(iv);
            vi = iv;
            textViewTitle = vi.findViewById(R.id.textViewTitle);
            textViewTypeLabel = vi.findViewById(R.id.textViewTypeLabel);
            textViewTypeLabel.setText(mainActivity.getSafeString(R.string.tipo));
            textViewDataLabel = vi.findViewById(R.id.textViewDataLabel);
            textViewDataLabel.setText(mainActivity.getSafeString(R.string.data));
            textViewValorLabel = vi.findViewById(R.id.textViewValorLabel);
            textViewValorLabel.setText(mainActivity.getSafeString(R.string.valor));
            textViewResultLabel = vi.findViewById(R.id.textViewResultLabel);
            textViewResultLabel.setText(mainActivity.getSafeString(R.string.resultado));
            linearLayout = vi.findViewById(R.id.linearLayout);
            imageViewMore = vi.findViewById(R.id.imageViewMore);
            textViewSeeMore = vi.findViewById(R.id.textViewSeeMore);
            textViewVoltarAoTopo = vi.findViewById(R.id.textViewVoltarAoTopo);
            imageViewVoltarAoTopo = vi.findViewById(R.id.imageViewVoltarAoTopo);

            textViewCurrentGoalLabel = vi.findViewById(R.id.textViewCurrentGoalLabel);
            textViewCurrentProfGoal = vi.findViewById(R.id.textViewCurrentProfGoal);
            textViewCurrentProfGoalAbv = vi.findViewById(R.id.textViewCurrentProfGoalAbv);
            viewVerticalGoalSeparator = vi.findViewById(R.id.viewVerticalGoalSeparator);
            textViewCurrentClientGoal = vi.findViewById(R.id.textViewCurrentClientGoal);
            textViewCurrentClientGoalAbv = vi.findViewById(R.id.textViewCurrentClientGoalAbv);
            imageViewGraph = vi.findViewById(R.id.imageViewGraph);
            viewVerticalSeparator = vi.findViewById(R.id.viewVerticalSeparator);
            linearLayoutHeader = vi.findViewById(R.id.linearLayoutHeader);
            relativeLayoutNoGoal = vi.findViewById(R.id.relativeLayoutNoGoal);
            textViewNoGoals = vi.findViewById(R.id.textViewNoGoals);
            buttonSendNotification = vi.findViewById(R.id.buttonSendNotification);
        }

    }

    /**
     * Shows the parameters of the selected tab. changeOptionTable replaces items in place, and the
     * back-to-top action uses linearLayoutManager.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        LinearLayoutManager linearLayoutManager;
        List<Parameter> items;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Parameter> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = null;

            // Inflating against the parent without attaching gives the card the RecyclerView's
            // layout parameters.
            view = LayoutInflater.from(mainActivity.getApplicationContext()).inflate(R.layout.physical_evaluation_new_item_1, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Draws the first itemsToShow registers of a parameter into the card, plus the "see more"
         * and "back to top" controls. It is called again when those controls are tapped.
         */
        private void processItemsToShow(Parameter item, ViewHolder holder) {
            int itemsToShow = item.itemsToShow;
            // The row count is capped by the registers present; for example, itemsToShow 15 with
            // 12 registers draws 12 rows.
            if (item.itemsToShow > item.regs.size()) {
                itemsToShow = item.regs.size();
            }

            // Example with 12 registers: at 5 rows, "see more" shows and "back to top" is hidden.
            // After one tap itemsToShow is 15, so "see more" hides (15 < 12 is false) and "back to
            // top" shows.
            holder.textViewVoltarAoTopo.setVisibility(item.itemsToShow > 5 ? View.VISIBLE : View.GONE);
            holder.imageViewVoltarAoTopo.setVisibility(item.itemsToShow > 5 ? View.VISIBLE : View.GONE);
            holder.textViewSeeMore.setVisibility(item.regs.size() > 5 && item.itemsToShow < item.regs.size() ? View.VISIBLE : View.GONE);
            // With no registers, the header and rows are hidden and the no-records panel is shown;
            // the notification button is never shown in cards.
            holder.linearLayoutHeader.setVisibility(item.regs.size() == 0 ? View.GONE : View.VISIBLE);
            holder.linearLayout.setVisibility(item.regs.size() == 0 ? View.GONE : View.VISIBLE);
            holder.relativeLayoutNoGoal.setVisibility(item.regs.size() == 0 ? View.VISIBLE : View.GONE);
            holder.textViewNoGoals.setText(mainActivity.getSafeString(R.string.no_plan_regists));
            holder.buttonSendNotification.setVisibility(View.GONE);

            // Clearing first prevents rows being appended twice when this is called again from
            // "see more" or "back to top".
            holder.linearLayout.removeAllViews();

            for (int i = 0; i < itemsToShow; i++) {
                Parameter.Reg reg = item.regs.get(i);

                // The first register decides whether the result column header shows. Type 4
                // questions never show it. Otherwise it shows when the answer is numeric, either
                // as written or with dots replaced by commas.
                if (i == 0) {
                    if (item.fk_idTipoPergunta != 4) {
                        if (LayoutUtilities.isNumeric(reg.resposta) || LayoutUtilities.isNumeric(reg.resposta.replace(".", ","))) {
                            holder.textViewResultLabel.setVisibility(View.VISIBLE);
                        } else {
                            holder.textViewResultLabel.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.textViewResultLabel.setVisibility(View.INVISIBLE);
                    }
                }

                // Uses the fragment's inflater field, which setLayoutTable assigns.
                View viewLine = inflater.inflate(R.layout.physical_evaluation_new_item_1_reg_line,
                        null);
                TextView textViewDate = viewLine.findViewById(R.id.textViewRegDate);
                TextView textViewValue = viewLine.findViewById(R.id.textViewValue);
                TextView textViewResult = viewLine.findViewById(R.id.textViewResult);
                TextView textViewSeeMore = viewLine.findViewById(R.id.textViewSeeMore);
                TextView textViewValueSingleLine = viewLine.findViewById(R.id.textViewValueSingleLine);
                ImageView imageViewType = viewLine.findViewById(R.id.imageViewType);
                ImageView imageViewUpOrDown = viewLine.findViewById(R.id.imageViewUpOrDown);
                ImageView imageViewValue = viewLine.findViewById(R.id.imageViewValue);


                try {
                    // Dates are parsed with the database pattern and shown with the display
                    // pattern. If parsing fails, the stored text is shown unchanged.
                    simpleDateFormatDisplay = new SimpleDateFormat("dd MMM yyyy", getMyLocale());
                    textViewDate.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(reg.dataRegisto)));
                } catch (Exception e) {
                    textViewDate.setText(reg.dataRegisto);
                }

                // Type 4 answers are shown as an icon, one image for "1" and the other for any
                // other value, instead of text.
                if (item.fk_idTipoPergunta == 4) {
                    textViewValue.setText(reg.resposta);
                    textViewValue.setVisibility(View.GONE);
                    imageViewValue.setVisibility(View.VISIBLE);
                    imageViewValue.setImageResource(reg.resposta.equals("1") ? R.drawable.avalfisica_tem : R.drawable.avalfisica_naotem);
                } else {
                    // Non-numeric answers go into the single-line view, with a "see more" link
                    // that opens the full answer in a dialog titled with the parameter
                    // description.
                    if (!LayoutUtilities.isNumeric(reg.resposta) && !LayoutUtilities.isNumeric(reg.resposta.replace(".", ","))) {
                        textViewSeeMore.setVisibility(View.VISIBLE);
                        textViewValue.setVisibility(View.GONE);
                        textViewValueSingleLine.setVisibility(View.VISIBLE);
                        textViewValueSingleLine.setText(reg.resposta);
                        textViewSeeMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new CustomDialog(mainActivity, item.descricao, reg.resposta)
                                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                        .showDialog();
                            }
                        });

                    } else {
                        textViewSeeMore.setVisibility(View.GONE);
                        textViewValue.setVisibility(View.VISIBLE);
                        textViewValueSingleLine.setVisibility(View.GONE);
                        textViewValue.setText(reg.resposta);
                    }

                    imageViewValue.setVisibility(View.GONE);
                }

                // The result first gets a "%" suffix. The parse below then replaces it with an
                // arrow and the absolute value: "-3" becomes a down arrow and "3%", "0" becomes
                // the equal icon with no text. A result that is not an integer, such as "2.5",
                // fails to parse, which is ignored, so the text keeps the suffix and the arrow is
                // left as the layout has it.
                textViewResult.setText(reg.result + "%");
                // Register type picks the icon: 1, 2, 3, and any other value each get their own
                // drawable.
                imageViewType.setImageResource(
                        reg.type == 1 ? R.drawable.metas_prof : (
                                reg.type == 2 ? R.drawable.metas_user : (
                                        reg.type == 3 ? R.drawable.meta_prof : R.drawable.meta_cliente
                                )
                        )
                );

                try {
                    int result = Integer.parseInt(reg.result);
                    if (result == 0) {
                        imageViewUpOrDown.setVisibility(View.VISIBLE);
                        imageViewUpOrDown.setImageResource(R.drawable.igual_aval_fis);
                        textViewResult.setText("");
                    } else if (result > 0) {
                        imageViewUpOrDown.setVisibility(View.VISIBLE);
                        imageViewUpOrDown.setImageResource(R.drawable.seta_aval_up);
                        textViewResult.setText(Math.abs(result) + "%");
                    } else {
                        imageViewUpOrDown.setVisibility(View.VISIBLE);
                        imageViewUpOrDown.setImageResource(R.drawable.seta_aval_down);
                        textViewResult.setText(Math.abs(result) + "%");
                    }
                } catch (Exception ignored) {

                }
                // Tapping the result shows its current text, after the changes above, in a dialog.
                textViewResult.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new CustomDialog(mainActivity, "", textViewResult.getText().toString())
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog();
                    }
                });

                // Runs after the arrow logic so that type 4 questions and non-numeric answers
                // always end up with no arrow and no result.
                if (item.fk_idTipoPergunta == 4) {
                    imageViewUpOrDown.setVisibility(View.GONE);
                    textViewResult.setVisibility(View.GONE);
                } else {
                    if (!LayoutUtilities.isNumeric(reg.resposta) && !LayoutUtilities.isNumeric(reg.resposta.replace(".", ","))) {
                        imageViewUpOrDown.setVisibility(View.GONE);
                        textViewResult.setVisibility(View.GONE);
                    }
                }

                holder.linearLayout.addView(viewLine);
            }
        }

        /**
         * Fills a card with title, goals and action buttons, then draws its register rows through
         * processItemsToShow.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Parameter item = items.get(position);

            // Only the first card gets 15dp of top padding and only the last gets 15dp of bottom
            // padding; a single card gets both.
            int paddingSidesPx = LayoutUtilities.dp2px(mainActivity, 15);
            holder.vi.setPadding(0, position == 0 ? paddingSidesPx : 0, 0, position == items.size() - 1 ? paddingSidesPx : 0);

            // The goal label shows if either goal is non-empty, and the separator only if both
            // are. For example, professional goal "70" with an empty client goal shows the label
            // and the professional value, without the separator.
            holder.textViewCurrentGoalLabel.setVisibility((item.profGoalRecord == null || item.profGoalRecord.equals("")) && (item.clientGoalRecord == null || item.clientGoalRecord.equals("")) ? View.GONE : View.VISIBLE);
            holder.viewVerticalGoalSeparator.setVisibility((item.profGoalRecord == null || item.profGoalRecord.equals("")) || (item.clientGoalRecord == null || item.clientGoalRecord.equals("")) ? View.GONE : View.VISIBLE);
            holder.textViewCurrentProfGoal.setVisibility((item.profGoalRecord == null || item.profGoalRecord.equals("")) ? View.GONE : View.VISIBLE);
            holder.textViewCurrentProfGoalAbv.setVisibility((item.profGoalRecord == null || item.profGoalRecord.equals("")) ? View.GONE : View.VISIBLE);
            // Text is set only for a present goal; when a goal is absent its views are hidden, so
            // old text left in a recycled holder is not seen.
            if(item.profGoalRecord != null && !item.profGoalRecord.equals("") ){
                holder.textViewCurrentProfGoal.setText(item.profGoalRecord);
                holder.textViewCurrentProfGoalAbv.setText(item.abreviatura);
            }
            holder.textViewCurrentClientGoal.setVisibility((item.clientGoalRecord == null || item.clientGoalRecord.equals("")) ? View.GONE : View.VISIBLE);
            holder.textViewCurrentClientGoalAbv.setVisibility((item.clientGoalRecord == null || item.clientGoalRecord.equals("")) ? View.GONE : View.VISIBLE);
            if(item.clientGoalRecord != null && !item.clientGoalRecord.equals("") ){
                holder.textViewCurrentClientGoal.setText(item.clientGoalRecord);
                holder.textViewCurrentClientGoalAbv.setText(item.abreviatura);
            }

            // The actions menu, graph button and separator appear only for parameters that
            // received a goal in the reply.
            holder.imageViewMore.setVisibility(item.hasGoal ? View.VISIBLE : View.GONE);
            holder.imageViewGraph.setVisibility(item.hasGoal ? View.VISIBLE : View.GONE);
            holder.imageViewGraph.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGraph(item);
                }
            });
            holder.viewVerticalSeparator.setVisibility(item.hasGoal ? View.VISIBLE : View.GONE);

            holder.textViewTitle.setText(item.descricao);

            holder.linearLayout.removeAllViews();
            processItemsToShow(item, holder);

            // Each tap on "see more" reveals 10 more registers and redraws only this card. The
            // count is stored on the Parameter, so it survives rebinding.
            holder.textViewSeeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.itemsToShow = item.itemsToShow + 10;
                    processItemsToShow(item, holder);
                }
            });

            // Resets the card to 5 rows and scrolls back to the adapter position captured when
            // this holder was bound.
            holder.textViewVoltarAoTopo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.itemsToShow = 5;
                    processItemsToShow(item, holder);
                    linearLayoutManager.scrollToPosition(position);
                }
            });

            // Opens a bottom sheet with four actions: add, graph, edit and delete, in matching
            // title, icon and listener order.
            holder.imageViewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CustomBottomDialog customActionDialog = new CustomBottomDialog(mainActivity);
                    List<String> titles = new ArrayList<>();
                    titles.add(mainActivity.getSafeString(R.string.new_reg_label));
                    titles.add(mainActivity.getSafeString(R.string.graphs_label));
                    titles.add(mainActivity.getSafeString(R.string.edit_phy_label));
                    titles.add(mainActivity.getSafeString(R.string.del_regs_labels));
                    List<Integer> icons = new ArrayList<>();
                    icons.add(R.drawable.adicionar_180);
                    icons.add(R.drawable.grafico_180);
                    icons.add(R.drawable.editar_180);
                    icons.add(R.drawable.eliminar_180);

                    List<View.OnClickListener> onClickListeners = new ArrayList<>();
                    // Opens the add dialog with the parameter's abbreviation and id, passing this
                    // fragment, whose saveRegist posts new registers.
                    onClickListeners.add(view1 -> {
                        result = 0;
                        new AddRegistDialog(mainActivity, item.abreviatura, item.idVariaveisAvaliacaoFisica, VirtualGymPhysicalEvaluationFragment.this).showDialog();
                        customActionDialog.dismissDialog();
                    });
                    onClickListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openGraph(item);
                            customActionDialog.dismissDialog();
                        }
                    });
                    // Builds parallel lists for the edit dialog from registers of type 1 or 2. A
                    // zero register id is sent as -1, and types are filled with empty strings.
                    onClickListeners.add(view1 -> {
                        ArrayList<Integer> ids = new ArrayList<>();
                        ArrayList<String> dates = new ArrayList<>();
                        ArrayList<String> respostas = new ArrayList<>();
                        ArrayList<String> types = new ArrayList<>();
                        ArrayList<String> titles1 = new ArrayList<>();
                        String lastPrintedVal = null;

                        for (Parameter.Reg reg : item.regs) {
                            if (reg.type <= 2) {
                                if (reg.idRespostasAvaliacaoFisicaClientes != 0) {
                                    ids.add(reg.idRespostasAvaliacaoFisicaClientes);
                                } else {
                                    ids.add(-1);
                                }

                                try {
                                    String reg_dataRegisto = simpleDateFormatDisplay.format(Objects.requireNonNull(simpleDateFormatDataBase.parse(reg.dataRegisto)));
                                    dates.add(reg_dataRegisto);

                                    // A title is added only for the first of consecutive registers
                                    // on the same displayed date. For example, dates A, A, B give
                                    // titles "A", "", "B".
                                    if (lastPrintedVal != null && lastPrintedVal.equals(reg_dataRegisto)) {
                                        titles1.add("");
                                    } else {
                                        lastPrintedVal = reg_dataRegisto;
                                        titles1.add(reg_dataRegisto);
                                    }

                                } catch (ParseException e) {
                                    dates.add(reg.dataRegisto);
                                }

                                respostas.add(reg.resposta);
                                types.add("");
                            }

                        }
                        // Mode "update" opens the dialog for editing; this fragment receives the
                        // resulting editRegist calls.
                        new EditOrDeleteRegistDialog(mainActivity, item.idVariaveisAvaliacaoFisica, ids, dates, respostas, types, titles1, VirtualGymPhysicalEvaluationFragment.this, "update", item.descricao, true).showDialog();
                        customActionDialog.dismissDialog();
                    });

                    // Collects the same lists as the edit action and opens the dialog in "delete"
                    // mode, whose chosen ids reach deleteRegist.
                    onClickListeners.add(view1 -> {
                        ArrayList<Integer> ids = new ArrayList<>();
                        ArrayList<String> dates = new ArrayList<>();
                        ArrayList<String> respostas = new ArrayList<>();
                        ArrayList<String> types = new ArrayList<>();
                        ArrayList<String> titles1 = new ArrayList<>();
                        String lastPrintedVal = null;

                        for (Parameter.Reg reg : item.regs) {

                            if (reg.type <= 2) {
                                if (reg.idRespostasAvaliacaoFisicaClientes != 0) {
                                    ids.add(reg.idRespostasAvaliacaoFisicaClientes);
                                } else {
                                    ids.add(-1);
                                }

                                try {
                                    String reg_dataRegisto = simpleDateFormatDisplay.format(Objects.requireNonNull(simpleDateFormatDataBase.parse(reg.dataRegisto)));
                                    dates.add(reg_dataRegisto);

                                    if (lastPrintedVal != null && lastPrintedVal.equals(reg_dataRegisto)) {
                                        titles1.add("");
                                    } else {
                                        lastPrintedVal = reg_dataRegisto;
                                        titles1.add(reg_dataRegisto);
                                    }

                                } catch (ParseException e) {
                                    dates.add(reg.dataRegisto);
                                }
                                respostas.add(reg.resposta);
                                types.add("");
                            }
                        }
                        new EditOrDeleteRegistDialog(mainActivity, item.idVariaveisAvaliacaoFisica, ids, dates, respostas, types, titles1, VirtualGymPhysicalEvaluationFragment.this, "delete", item.descricao, true).showDialog();
                        customActionDialog.dismissDialog();
                    });


                    customActionDialog.setUPDialog(titles, icons, onClickListeners);
                    customActionDialog.showDialog();


                }
            });


        }

        /**
         * Counts the items of the selected tab only.
         */
        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}

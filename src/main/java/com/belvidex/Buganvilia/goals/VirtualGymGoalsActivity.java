/*
 * Shows a client's goals grouped by module, fetched in one request and then filtered locally by
 * module tab and by goal type. onCreateView binds the views and click handlers, starts the fetch
 * and wires the goal-type radio group. The response fills items and the set of module ids, and
 * setupAdapter builds the horizontal tab strip from those ids. Binding the active tab calls
 * callCustomGoals, which builds the goal list for that module, and checkIfHasGoals swaps the list
 * for an empty-state panel when nothing matches. The fields currentIdModulos, fk_idTipoMetas and
 * activeGoal carry the current selection between these steps and into the history, insert and
 * message screens opened from here.
 */
package com.belvidex.Buganvilia.goals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.Receiver;
import com.belvidex.Buganvilia.notifications.VirtualGymSendNewNotificationFragment;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymGoalsActivity extends Fragment implements Receiver {

    MainActivity mainActivity;
    /**
     * Client number read from SharedPreferences in onCreateView, empty when absent, and sent as
     * the only request parameter of loadLastGoals.
     */
    private String numSocio;
    TextView textViewNoGoals;
    RelativeLayout relativeLayoutNoGoal;
    ImageView imageViewHistory, imageViewAdd;
    /**
     * items holds every goal from the last successful load and is replaced on each load;
     * itemsFiltered is the per-module list handed to the goal list adapter.
     */
    private List<ListViewItem> items, itemsFiltered;
    /**
     * Distinct module ids seen in the response, in first-seen order until setupAdapter sorts them;
     * only ids 1 to 4 become tabs.
     */
    private ArrayList<Integer> arrayModulos;
    private String idModulos = "";
    private ListView listGoalsListView;
    private RadioButton radioButtonProf, radioButtonMeu;
    private RadioGroup radioButtonReference;
    private CustomListViewGoalsAdapter adapter;
    private View rootView;
    /**
     * Goal type on display: 1 while radioButtonProf is checked, 2 while radioButtonMeu is;
     * checkIfHasGoals compares it with each item's fk_idTipoMetas.
     */
    private int fk_idTipoMetas = 1;
    Typeface bold;
    Typeface reg;
    private LayoutUtilities.CustomProgressDialog customProgres;
    Button buttonSendNotification;
    /**
     * Module of the selected tab; it picks the manager for a new message and is passed to the
     * history and insert screens.
     */
    public int currentIdModulos = 1;
    private final Integer requestToReload = null;
    /**
     * Raw JSON text of the goals array from the last successful load, forwarded unchanged to the
     * list adapter and other screens; null until a load succeeds.
     */
    String getClientGoalsMobile;
    RecyclerView recyclerViewFilterGoals;
    CustomHorizontalFilterAdapter customHorizontalFilterAdapter;
    /**
     * Label text of the selected tab. Tabs are matched to it by string equality, and it survives
     * reloads because setupAdapter fills it only while it is empty.
     */
    String activeGoal = "";
    private Subject mAccessTokenUtilities;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.goals_data, container, false);
        mainActivity = ((MainActivity) getActivity());
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        setHasOptionsMenu(true);
        SharedPreferences SP = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        numSocio = SP.getString("numSocio", "");
        // Views must be bound before loadLastGoals and configRadio run, because the radio wiring,
        // the click listener below and the response handler all use fields set here.
        importarAssets(rootView);
        // Asynchronous: tabs and goals appear only when the response arrives, so until then
        // adapter is null and the radio listener returns early.
        loadLastGoals();
        configRadio();
        setHasOptionsMenu(true);
        buttonSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String clientManager = "";
                String clientManagerNum = "";
                // Manager keys: 3 for modules 1-3, 2 for module 4, 0 as fallback
                if (LoginUtilities.allManagers.containsKey(3) && (currentIdModulos == 1 || currentIdModulos == 2 || currentIdModulos == 3)) {
                    LoginUtilities.Manager manager = LoginUtilities.allManagers.get(3);
                    clientManager = manager.nickname;
                    clientManagerNum = String.valueOf(manager.fk_numFuncionario);
                } else if (LoginUtilities.allManagers.containsKey(2) && currentIdModulos == 4) {
                    LoginUtilities.Manager manager = LoginUtilities.allManagers.get(2);
                    clientManager = manager.nickname;
                    clientManagerNum = String.valueOf(manager.fk_numFuncionario);
                } else if (LoginUtilities.allManagers.containsKey(0)) {
                    LoginUtilities.Manager manager = LoginUtilities.allManagers.get(0);
                    clientManager = manager.nickname;
                    clientManagerNum = String.valueOf(manager.fk_numFuncionario);
                }

                Fragment fragment = new VirtualGymSendNewNotificationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("clientManager", clientManager);
                bundle.putString("clientManagerNum", clientManagerNum);
                bundle.putBoolean("changeDest", false);
                fragment.setArguments(bundle);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, fragment);
            }
        });
        return rootView;
    }

    public void configRadio() {
        radioButtonReference.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checks made before the first goal list exists change the group's state, but
                // fonts, colours and fk_idTipoMetas keep their previous values.
                if (adapter == null) {
                    return;
                }

                if (checkedId == R.id.radioButtonProf){
                    radioButtonProf.setTypeface(bold);
                    radioButtonProf.setTextColor(Color.parseColor("#ffffff"));
                    radioButtonMeu.setTypeface(reg);
                    radioButtonMeu.setTextColor(Color.parseColor("#969696"));
                    fk_idTipoMetas = 1;
                    // The adapter filters its own list by type, while checkIfHasGoals recounts the
                    // full items list to decide on the empty-state panel.
                    adapter.filter(fk_idTipoMetas,true);
                    imageViewAdd.setVisibility(View.GONE);
                    checkIfHasGoals(String.valueOf(currentIdModulos));

                }else if (checkedId == R.id.radioButtonMeu){
                    radioButtonProf.setTypeface(reg);
                    radioButtonProf.setTextColor(Color.parseColor("#969696"));
                    radioButtonMeu.setTypeface(bold);
                    radioButtonMeu.setTextColor(Color.parseColor("#ffffff"));
                    fk_idTipoMetas = 2;
                    adapter.filter(fk_idTipoMetas,true);
                    // Only type 2 offers the add button; switching back to type 1 hides it again.
                    imageViewAdd.setVisibility(View.VISIBLE);
                    checkIfHasGoals(String.valueOf(currentIdModulos));
                }

            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();
    }


    public void importarAssets(View root) {
        // Fonts are loaded once here for the radio listener; the tab adapter loads its own copies
        // on every bind.
        bold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
        reg = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

        listGoalsListView = root.findViewById(R.id.listGoalsListView);
        radioButtonReference = root.findViewById(R.id.radioButtonReference);
        radioButtonProf = root.findViewById(R.id.radioButtonProf);
        radioButtonMeu = root.findViewById(R.id.radioButtonMeu);
        imageViewHistory = root.findViewById(R.id.imageViewHistory);
        imageViewAdd = root.findViewById(R.id.imageViewAdd);
        relativeLayoutNoGoal = root.findViewById(R.id.relativeLayoutNoGoal);
        buttonSendNotification = root.findViewById(R.id.buttonSendNotification);
        recyclerViewFilterGoals = root.findViewById(R.id.recyclerViewFilterGoals);
        textViewNoGoals = root.findViewById(R.id.textViewNoGoals);
        textViewNoGoals.setText(R.string.no_goals_label);

        imageViewHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receives the current module, the type and the raw goals JSON, which is still
                // null if no load has succeeded.
                Fragment fragment = new VirtualGymGoalsHistoryActivity();
                Bundle args = new Bundle();
                args.putInt("idModulos",currentIdModulos);
                args.putInt("fk_idTipoMetas",fk_idTipoMetas);
                args.putString("getClientGoalsMobile",getClientGoalsMobile);
                fragment.setArguments(args);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.goals_history_title), false, fragment);
            }
        });

        imageViewAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The insert screen gets the raw goals JSON and the module of the selected tab.
                Fragment fragment = new VirtualGymInsertGoalActivity();
                Bundle args = new Bundle();
                args.putString("getClientGoalsMobile",getClientGoalsMobile);
                args.putInt("currentIdModulos",currentIdModulos);
                fragment.setArguments(args);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.title_Metas), false, fragment);
            }
        });

    }

    private void setupAdapter(){
        ArrayList<String> filterItems = new ArrayList<>();
        // Sorting first puts the tabs in ascending module order and makes the lowest module the
        // default active tab.
        Collections.sort(arrayModulos);
        // currentIdModulos ends at the largest recognised module, and binding the active tab later
        // resets it. Example: modules [3,1] sort to [1,3], activeGoal becomes the goals_tab1 label
        // if it was empty, and currentIdModulos stays 3 until tab 1 binds and sets it to 1.
        for (Integer i : arrayModulos) {
            if (i == 1) {
                if (activeGoal.equals("")) {
                    activeGoal = mainActivity.getSafeString(R.string.goals_tab1);
                }
                currentIdModulos = 1;
                filterItems.add(mainActivity.getSafeString(R.string.goals_tab1));
            } else if (i == 2) {
                if (activeGoal.equals("")) {
                    activeGoal = mainActivity.getSafeString(R.string.goals_tab2);
                }
                currentIdModulos = 2;
                filterItems.add(mainActivity.getSafeString(R.string.goals_tab2));
            } else if (i == 3) {
                if (activeGoal.equals("")) {
                    activeGoal = mainActivity.getSafeString(R.string.goals_tab3);
                }
                currentIdModulos = 3;
                filterItems.add(mainActivity.getSafeString(R.string.goals_tab3));
            } else if (i == 4) {
                if (activeGoal.equals("")) {
                    activeGoal = mainActivity.getSafeString(R.string.goals_tab4);
                }
                currentIdModulos = 4;
                filterItems.add(mainActivity.getSafeString(R.string.goals_tab4));
            }
        }
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL,false);
        customHorizontalFilterAdapter = new CustomHorizontalFilterAdapter(linearLayoutManager,filterItems);
        recyclerViewFilterGoals.setAdapter(customHorizontalFilterAdapter);
        recyclerViewFilterGoals.setLayoutManager(linearLayoutManager);
        // Runs after layout so that visible positions are known. Position 3 fully visible means a
        // fourth tab fits, so each tab is widened to a quarter of the screen width: 1080 px gives
        // a minWidth of 270. With fewer than four tabs this never applies.
        recyclerViewFilterGoals.post(new Runnable() {
            @Override
            public void run() {
                if(linearLayoutManager.findLastCompletelyVisibleItemPosition()==3){
                    DisplayMetrics metrics = new DisplayMetrics();
                    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    customHorizontalFilterAdapter.minWidth = metrics.widthPixels/4;
                    customHorizontalFilterAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void showAlertDialogMessage(String title, String message) {
        // Single-button dialog whose button is given a null action.
        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity,title,message);
        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
    }

    public void loadLastGoals() {

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RequestParams rp = new RequestParams();
        rp.put("numSocio", numSocio);
        // The token is stored in RestClient.currentToken just before each request; if the
        // preference is missing, the literal default "accessToken" is used.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGoals.php?method=getClientGoalsOfClientAndProfMobile", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody, StandardCharsets.UTF_8);
                // Both lists are replaced rather than appended to, so goals the server no longer
                // returns drop out on reload.
                items = new ArrayList<ListViewItem>();
                arrayModulos = new ArrayList<>();

                try {
                    JSONObject obj = new JSONObject(res);
                    // The flag arrives as a string and is parsed to an int; 0 shows the no-goals
                    // warning, and 1 means the goals array is present.
                    if (Integer.parseInt(obj.getString("successGetClientGoalsMobile")) == 0) {
                        customProgres.hideProgress();
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.no_goals_dialog_message));
                    } else if (Integer.parseInt(obj.getString("successGetClientGoalsMobile")) == 1) {

                        JSONObject jsonParse = new JSONObject(res);
                        JSONArray jsonArray = jsonParse.getJSONArray("getClientGoalsMobile");
                        // Kept as text so other screens and the list adapter can re-read the full
                        // response.
                        getClientGoalsMobile = jsonArray.toString();
                        boolean first_it = false;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            int fk_idCriterioComparacao,fk_idPeriodicidade,idMetasClientes;
                            int fk_idUnidadeMetas, fk_idTipoMetas;
                            ListViewItem listViewItem;
                            String idMeta = jsonObject.getString("idMetas");
                            String nomeMeta = jsonObject.getString("nomeMeta");
                            String nomeModulo = jsonObject.getString("nomeModulo");

                            // Only the first element's module is stored in idModulos.
                            if (!first_it) {
                                idModulos = jsonObject.getString("fk_idModulos");
                                first_it = true;
                            }
                            int f = Integer.parseInt(jsonObject.getString("fk_idModulos"));
                            String dataCriacao = jsonObject.getString("dataCriacao");
                            String dataInicio = jsonObject.getString("dataInicio");
                            String dataLimite = jsonObject.getString("dataLimite");
                            String valor = jsonObject.getString("valorMeta");
                            String abreviatura = jsonObject.getString("abreviatura");
                            String status = jsonObject.getString("statusMeta");
                            String fk_idStatusMetas = jsonObject.getString("fk_idStatusMetas");
                            String periodicidade = jsonObject.getString("periocidade");
                            String criterioComparacao = jsonObject.getString("criterioComparacao");
                            String nomeProf = jsonObject.getString("nickname");
                            String diffDays = jsonObject.getString("diffDays");
                            String criterioComparacaoSimbolo = jsonObject.getString("simbolo");
                            String dataConclusao = jsonObject.getString("dataConclusao");
                            String diffDaysFinishGoal = jsonObject.getString("diffDaysFinishGoal");
                            String diffDaysInitGoal = jsonObject.getString("diffDaysInitGoal");

                            // Same text that getString returns for a JSON null, so a missing key
                            // and a null value look alike downstream.
                            String valorAtualCliente = "null";
                            if (jsonObject.has("valorAtualCliente")) {
                                valorAtualCliente = jsonObject.getString("valorAtualCliente");
                            }

                            if (!arrayModulos.contains(Integer.valueOf(f))) {
                                arrayModulos.add(Integer.valueOf(f));
                            }

                            // Required: a missing or non-numeric value throws JSONException and
                            // aborts the whole load. This local shadows the field, so parsing
                            // never changes the selected type.
                            fk_idTipoMetas = jsonObject.getInt("fk_idTipoMetas");

                            // These four ids are optional. Any failure to read one, whether
                            // missing or non-numeric, leaves it 0.
                            try {
                                idMetasClientes = jsonObject.getInt("idMetasClientes");
                            }catch (Exception e){
                                idMetasClientes = 0;
                            }
                            try {
                                fk_idCriterioComparacao = jsonObject.getInt("fk_idCriterioComparacao");
                            }catch (Exception e){
                                fk_idCriterioComparacao = 0;
                            }
                            try {
                                fk_idPeriodicidade = jsonObject.getInt("fk_idPeriodicidade");
                            }catch (Exception e){
                                fk_idPeriodicidade = 0;
                            }
                            try {
                                fk_idUnidadeMetas = jsonObject.getInt("fk_idUnidadeMetas");
                            }catch (Exception e){
                                fk_idUnidadeMetas = 0;
                            }


                            // Argument order must match the ListViewItem constructor, which takes
                            // the module id as a string.
                            listViewItem = new ListViewItem(idMeta, nomeMeta, nomeModulo, String.valueOf(f), dataCriacao, dataInicio, dataLimite, valor, abreviatura, status, fk_idStatusMetas, periodicidade, criterioComparacao, nomeProf, diffDays, valorAtualCliente, criterioComparacaoSimbolo, dataConclusao, diffDaysFinishGoal, diffDaysInitGoal,fk_idTipoMetas,idMetasClientes,fk_idCriterioComparacao,fk_idPeriodicidade,fk_idUnidadeMetas);
                            items.add(listViewItem);

                        }
                        // Builds only the tab strip; the goal list is created later, when the
                        // active tab is bound.
                        setupAdapter();


                        // Sort the unique list from lowest to highest
                        Collections.sort(arrayModulos);

                        customProgres.hideProgress();

                    }

                } catch (JSONException e) {
                    // A missing required field or malformed JSON lands here and the response is
                    // discarded with a warning.
                    customProgres.hideProgress();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.not_possibel_to_load_alert_dialog));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Offers a retry: Yes repeats the whole request, including a fresh progress
                // dialog.
                customProgres.hideProgress();
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(mainActivity.getSafeString(R.string.warning));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(mainActivity.getSafeString(R.string.server_comunication_error_message)).setCancelable(false).setPositiveButton(mainActivity.getSafeString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadLastGoals();
                    }
                }).setNegativeButton(mainActivity.getSafeString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                // Any exception from show is swallowed, so in that case no dialog appears.
                try {
                    dialog.show();
                }catch (Exception e){

                }
            }
        });
    }


    /**
     * Items with status 3 or 4 are listed first, and each group keeps response order. Example:
     * module 1 goals A (status 1), B (status 3) and C (status 2) end up as B, A, C. Module ids
     * compare as integers, so "01" matches "1".
     */
    public void callCustomGoals(String id_modulo) {
        itemsFiltered = new ArrayList<ListViewItem>();
        ArrayList<ListViewItem> firstItems = new ArrayList<>();
        ArrayList<ListViewItem> lastItems = new ArrayList<>();
        for (ListViewItem lw : items) {
            if (Integer.parseInt(lw.fk_idModulos) == Integer.parseInt(id_modulo)) {
                if (!lw.fk_idStatusMetas.equals("3") && !lw.fk_idStatusMetas.equals("4")) {
                    firstItems.add(lw);
                }else{
                    lastItems.add(lw);
                }
            }
        }


        itemsFiltered.addAll(lastItems);
        itemsFiltered.addAll(firstItems);



        // A new adapter is built on every call and takes the goal type in force at that moment.
        adapter = new CustomListViewGoalsAdapter(mainActivity, itemsFiltered, fk_idTipoMetas, this,getClientGoalsMobile,listGoalsListView);
        listGoalsListView.setAdapter(adapter);
        checkIfHasGoals(id_modulo);
    }

    /**
     * Counts across all items, not itemsFiltered, for the same module and type with a valor other
     * than the text "null". Example: if module 2 holds only type-1 goals while type 2 is selected,
     * the count is 0 and the empty panel shows without the send button.
     */
    private void checkIfHasGoals(String id_modulo){
        int contGoals = 0;
        for (ListViewItem lw : items) {
            if (Integer.parseInt(lw.fk_idModulos) == Integer.parseInt(id_modulo) && !lw.valor.equals("null") && lw.fk_idTipoMetas == fk_idTipoMetas) {
                contGoals++;
            }
        }
        if (contGoals == 0) {
            listGoalsListView.setVisibility(View.GONE);
            relativeLayoutNoGoal.setVisibility(View.VISIBLE);
            if (fk_idTipoMetas == 1){
                buttonSendNotification.setVisibility(View.VISIBLE);
            }else{
                buttonSendNotification.setVisibility(View.GONE);
            }
        } else {
            listGoalsListView.setVisibility(View.VISIBLE);
            relativeLayoutNoGoal.setVisibility(View.GONE);
        }
    }


    /**
     * One goal row as parsed, mostly kept as strings; fk_idModulos, fk_idStatusMetas, valor and
     * fk_idTipoMetas are the fields this fragment filters on.
     */
    public class ListViewItem {
        public String idMeta;
        public String nomeMeta;
        public String nomeModulo;
        public String fk_idModulos;
        public String dataInicio;
        public String dataCriacao;
        public String dataLimite;
        public String valor;
        public String abreviatura;
        public String status;
        public String fk_idStatusMetas;
        public String periodicidade;
        public String criterioComparacao;
        public String nomeProf;
        public String diffDays;
        public String valorAtualCliente;
        public String criterioComparacaoSimbolo;
        public String dataConclusao;
        public String diffDaysFinishGoal;
        public String diffDaysInitGoal;
        public int fk_idTipoMetas = 0;
        public int idMetasClientes = 0;
        public int fk_idCriterioComparacao = 0;
        public int fk_idPeriodicidade = 0;
        public int fk_idUnidadeMetas = 0;
        /**
         * Starts true, and nothing in this file changes it.
         */
        public boolean colapsed = true;


        public ListViewItem(String idMeta, String nomeMeta, String nomeModulo, String fk_idModulos, String dataCriacao, String dataInicio, String dataLimite, String valor, String abreviatura, String status, String fk_idStatusMetas, String periodicidade, String criterioComparacao, String nomeProf, String diffDays, String valorAtualCliente, String criterioComparacaoSimbolo, String dataConclusao, String diffDaysFinishGoal, String diffDaysInitGoal, int fk_idTipoMetas, int idMetasClientes, int fk_idCriterioComparacao, int fk_idPeriodicidade, int fk_idUnidadeMetas) {
            this.idMeta = idMeta;
            this.nomeMeta = nomeMeta;
            this.nomeModulo = nomeModulo;
            this.fk_idModulos = fk_idModulos;
            this.dataInicio = dataInicio;
            this.dataCriacao = dataCriacao;
            this.dataLimite = dataLimite;
            this.valor = valor;
            this.abreviatura = abreviatura;
            this.status = status;
            this.fk_idStatusMetas = fk_idStatusMetas;
            this.periodicidade = periodicidade;
            this.criterioComparacao = criterioComparacao;
            this.nomeProf = nomeProf;
            this.diffDays = diffDays;
            this.valorAtualCliente = valorAtualCliente;
            this.criterioComparacaoSimbolo = criterioComparacaoSimbolo;
            this.dataConclusao = dataConclusao;
            this.diffDaysFinishGoal = diffDaysFinishGoal;
            this.diffDaysInitGoal = diffDaysInitGoal;
            this.fk_idTipoMetas = fk_idTipoMetas;
            this.idMetasClientes = idMetasClientes;
            this.fk_idCriterioComparacao = fk_idCriterioComparacao;
            this.fk_idPeriodicidade = fk_idPeriodicidade;
            this.fk_idUnidadeMetas = fk_idUnidadeMetas;
        }
    }

    @Override
    public void receiveData(String data) {
        loadLastGoals();
    }

    protected int dp2px(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Caches the label view so binds need no lookup.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {

        View vi;
        TextView textViewDesc;

        public ViewHolderFilters(View view) {
            super(view);
            this.vi = view;
            textViewDesc = view.findViewById(R.id.textViewDesc);
        }
    }

    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;
        List<String> filterItems;
        /**
         * Null until setupAdapter's post-layout check finds that four tabs fit; after that, each
         * bound label is widened to at least this many pixels.
         */
        Integer minWidth = null;

        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager,List<String> filterItems){
            this.linearLayoutManager = linearLayoutManager;
            this.filterItems = filterItems;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.multimedia_horizontal_filter_item_3, parent, false);
            return new ViewHolderFilters(view);
        }


        @Override
        public void onBindViewHolder(ViewHolderFilters holder, int position) {
            String item = filterItems.get(position);
            holder.textViewDesc.setText(item);
            Typeface bold = ResourcesCompat.getFont(mainActivity,R.font.inter_bold);
            Typeface reg = ResourcesCompat.getFont(mainActivity,R.font.inter_regular);

            if(minWidth != null){
                // measure(0,0) uses unspecified specs and so yields the text's natural width; the
                // comparison is posted so it runs after the view is laid out.
                holder.textViewDesc.measure(0,0);
                holder.textViewDesc.post(new Runnable() {
                    @Override
                    public void run() {
                        if(holder.textViewDesc.getMeasuredWidth()<minWidth) {
                            holder.textViewDesc.setMinWidth(minWidth);
                        }
                    }
                });
            }


            // Binding the active tab is what loads its goals: every bind of it, including each
            // notifyDataSetChanged, rebuilds the list adapter through callCustomGoals, which uses
            // its argument rather than currentIdModulos.
            if(item.equals(activeGoal)){
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(bold);
                holder.textViewDesc.setTextColor(Color.BLACK);
                if(item.equals(mainActivity.getSafeString(R.string.goals_tab1))){
                    callCustomGoals("1");
                    currentIdModulos = 1;
                }else if(item.equals(mainActivity.getSafeString(R.string.goals_tab2))){
                    callCustomGoals("2");
                    currentIdModulos = 2;
                }else if(item.equals(mainActivity.getSafeString(R.string.goals_tab3))){
                    callCustomGoals("3");
                    currentIdModulos = 3;
                }else if(item.equals(mainActivity.getSafeString(R.string.goals_tab4))){
                    callCustomGoals("4");
                    currentIdModulos = 4;
                }
            }else{
                holder.textViewDesc.setBackgroundResource(R.drawable.de_active_category_background);
                holder.textViewDesc.setTypeface(reg);
                holder.textViewDesc.setTextColor(Color.rgb(180,180,180));
            }

            // Size is set in dp on every bind, so the layout's own text size does not apply.
            holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);


            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the active tab does nothing. Otherwise every tab rebinds, which
                    // restyles them and loads the new tab's goals. A tab that was the first
                    // visible is scrolled fully into view, and one that was the last visible is
                    // placed one pixel from the start edge.
                    if(!item.equals(activeGoal)) {
                        activeGoal = item;
                        notifyDataSetChanged();
                        if(linearLayoutManager.findFirstVisibleItemPosition() == position){
                            linearLayoutManager.scrollToPosition(position);
                        }else if(linearLayoutManager.findLastVisibleItemPosition() == position){
                            linearLayoutManager.scrollToPositionWithOffset(position,1);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }



}

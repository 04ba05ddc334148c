/*
 * Lists one member's training plans and lets the user expand, open, edit, clone or delete them.
 * Plans come either from a JSON array passed in the fragment arguments or from the
 * getHistoricalOfTrainingPlanByClient endpoint. They are split into the plan whose id equals
 * VirtualGymChooseTrainnigPlanFragment.currentPlanId (held in atual), actives and expired.
 * setAdapter flattens these three into allItems in that order; the inner CustomAdapter renders
 * allItems and shares with the fragment the showToDelete mode and each item's checkedForDelete
 * flag. Bulk or single deletion goes through deletePlan, which asks for confirmation and then
 * removes locally only the ids the server reports as deleted.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.TrainingPlanInfo;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.CustomGoBackClass;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;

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
 * Acts as the screen, as a token-change listener and as a back-navigation handler. It keeps the
 * lists, the adapter and the delete-mode state as instance fields that the callbacks below read
 * and change in place.
 */
public class VirtualGymSeeAllTrainningPlanFragment extends Fragment implements TokenObserver, Updatable, CustomGoBackClass {
    private Subject mAccessTokenUtilities;
    /**
     * Pending reload marker read by onTokenChange; nothing in this class sets it to a non-null
     * value.
     */
    private Integer requestToReload = null;

    MainActivity mainActivity;

    RecyclerView recyclerView;
    CustomAdapter adapter;
    LinearLayoutManager linearLayoutManager;

    /**
     * Set while a history request is in flight, so getAllTrainingPlanInfo ignores repeated calls
     * until onSuccess or onFailure clears it.
     */
    boolean isLoadingMoreItems = false;



    private SharedPreferences prefs;
    /**
     * Parses the inicio and fim strings, which must look like yyyy-MM-dd; each parsed date is
     * midnight of that day.
     */
    SimpleDateFormat simpleDateFormatDataBase;
    /**
     * Left null until filled from the arguments or a fetch; onCreateView uses this null state to
     * decide whether it must fetch.
     */
    List<TrainingPlanInfo> actives;
    List<TrainingPlanInfo> expired;

    /**
     * Holds the current plan so setAdapter can place it first, outside both actives and expired.
     */
    TrainingPlanInfo atual;
    private LayoutUtilities.CustomProgressDialog customProgres;

    View viewShadow;
    ImageView imageViewDelete;
    ImageView imageViewAdd;
    TextView textViewCancelDelete;
    TextView textViewSelectAll;

    LinearLayout linearLayoutApply;
    Button buttonApply;

    /**
     * Only ever set to true in this class, after the server confirms a deletion; nothing here
     * resets it.
     */
    public static boolean planWasDeleted = false;
    public static boolean planAtualWasDeleted = false;

    /**
     * Plan type sent as fk_idTipoPlanoTreino. Type 2 also shows the add/delete options bar and
     * selects the fourth content panel for a row.
     */
    int idTipoPlanoTreino;
    /**
     * Defaults to true from the arguments; without arguments it keeps the field default of false.
     * When true, the clone action is hidden and the show-plan label is centered.
     */
    boolean onlyHasProfessionalTrainPlan;

    /**
     * Must run before any other method here. It fetches the shared progress dialog, the
     * preferences holding numSocio and accessToken, the date parser and all header views that
     * setAdapter and toogleDelete touch.
     */
    public void importarAssets(View view) {
        this.customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        imageViewDelete = (ImageView) view.findViewById(R.id.imageViewDelete);
        imageViewAdd = (ImageView) view.findViewById(R.id.imageViewAdd);
        textViewCancelDelete = (TextView) view.findViewById(R.id.textViewCancelDelete);
        textViewSelectAll = (TextView) view.findViewById(R.id.textViewSelectAll);
        linearLayoutApply = (LinearLayout) view.findViewById(R.id.linearLayoutApply);
        viewShadow = (View) view.findViewById(R.id.viewShadow);
        buttonApply = (Button) view.findViewById(R.id.buttonApply);
    }

    /**
     * Inflates the layout and loads plans from the arguments when present. If the lists are still
     * null afterwards, it falls back to a network fetch. When the trainingPlanInfoList key is
     * missing, its default "" makes the JSONArray constructor throw JSONException, so the lists
     * stay null and the fetch runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.see_all_trainning_plan, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(v);

        if (getArguments() != null) {
            JSONArray Data = null;
            try {
                // A JSON error partway through the loop leaves the lists partly filled but
                // non-null, so setAdapter shows the entries parsed so far.
                Data = new JSONArray(getArguments().getString("trainingPlanInfoList", ""));
                if (!Data.equals("")) {
                    actives = new ArrayList<TrainingPlanInfo>();
                    expired = new ArrayList<TrainingPlanInfo>();

                    // Unlike the fetch path, this path reads lido as a boolean, leaves editado and
                    // expirado unset, and does not separate the current plan into atual.
                    for (int i = 0; i < Data.length(); i++) {
                        JSONObject jObject = Data.getJSONObject(i);
                        TrainingPlanInfo trainingPlanInfo = new TrainingPlanInfo(jObject.getInt("id_planoTreino"), jObject.getInt("idTipoPlanoTreino"), jObject.getString("professor"), jObject.getInt("numEsquema"), jObject.getString("nomePlano"), jObject.getString("objectivo"), jObject.getInt("idObjetivo"), jObject.getString("inicio"), jObject.getString("fim"), jObject.getInt("frequencia"), jObject.getInt("peso"), jObject.getInt("altura"), jObject.getString("metodoTreino"), jObject.getString("modoAplicacao"), jObject.getString("tipoTrabalhoMuscular"), jObject.getString("intensidade"), jObject.getString("observacoes"), jObject.getBoolean("lido"));
                        if (jObject.has("descricaoTipoPlano")) {
                            trainingPlanInfo.descricaoTipoPlano = jObject.getString("descricaoTipoPlano");
                        }

                        // This per-entry value is replaced after the loop by the idTipoPlanoTreino
                        // argument, which defaults to 0.
                        idTipoPlanoTreino = jObject.getInt("idTipoPlanoTreino");

                        Date ini = null, fin = null;
                        try {
                            ini = simpleDateFormatDataBase.parse(trainingPlanInfo.inicio);
                            fin = simpleDateFormatDataBase.parse(trainingPlanInfo.fim);
                            Date actual = new Date();

                            // Both bounds are exclusive, and each parsed date is midnight. A plan
                            // is active from just after midnight on its start day until midnight
                            // on its end day, so the end day itself falls into expired.
                            if (actual.after(ini) && actual.before(fin)) {
                                actives.add(trainingPlanInfo);
                            } else {
                                expired.add(trainingPlanInfo);
                            }
                        } catch (ParseException e) {
                            // An entry whose start or end date does not parse goes into neither
                            // list and is not shown.
                            e.printStackTrace();
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            idTipoPlanoTreino = getArguments().getInt("idTipoPlanoTreino", 0);
            onlyHasProfessionalTrainPlan = getArguments().getBoolean("onlyHasProfessionalTrainPlan", true);
        }

        // Only type 2 shows the options bar holding the add, delete, cancel and select-all
        // controls. Other types hide it together with its separator.
        if(idTipoPlanoTreino == 2){
            v.findViewById(R.id.relativeLayoutOptions).setVisibility(View.VISIBLE);
            v.findViewById(R.id.viewSeparator).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.relativeLayoutOptions).setVisibility(View.GONE);
            v.findViewById(R.id.viewSeparator).setVisibility(View.GONE);
        }

        // Both lists are null only when no argument array could be parsed. In that case the plans
        // come from the server; otherwise the argument data is rendered directly.
        if (actives == null && expired == null) {
            getAllTrainingPlanInfo();
        } else {
            setAdapter();
        }

        return v;
    }

    /**
     * Fetches the member's full plan history for idTipoPlanoTreino and rebuilds atual, actives and
     * expired from the reply, then renders through setAdapter. Errors are reported in dialogs, and
     * the existing rows remain until a successful reply rebuilds them.
     */
    public void getAllTrainingPlanInfo() {
        // Guards against overlapping requests; the flag is cleared in both callbacks.
        if(isLoadingMoreItems) return;
        // Fresh lists are created before the request. The adapter renders allItems, not these
        // lists, so the screen keeps its previous rows until setAdapter copies the new data into
        // allItems.
        actives = new ArrayList<TrainingPlanInfo>();
        expired = new ArrayList<TrainingPlanInfo>();

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        isLoadingMoreItems = true;

        final RequestParams params = new RequestParams();
        // numSocio is stored as a string in preferences and sent as an integer in this request.
        params.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
        params.put("fk_idTipoPlanoTreino", idTipoPlanoTreino);

        // Copies the stored token into the shared RestClient field before each call; the literal
        // "accessToken" is the fallback when none is stored.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getHistoricalOfTrainingPlanByClient", params, new AsyncHttpResponseHandler() {

            // Runs for any HTTP success code. The progress and loading flag are cleared before
            // parsing, so a malformed reply still leaves the screen usable.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                customProgres.hideProgress();
                isLoadingMoreItems = false;
                // The raw reply is kept in stringResponse and later handed back by
                // goBackOperation.
                stringResponse = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jObject = new JSONObject(stringResponse);
                    // Only 1 counts as success. Any other value goes to the error dialogs, and a
                    // missing key throws JSONException, which the catch below handles.
                    Integer successGetHistoricalOfTrainingPlan = jObject.getInt("successGetHistoricalOfTrainingPlan");

                    if(successGetHistoricalOfTrainingPlan == 1){
                        Integer numberOfTrainingPlan = 0;
                        JSONArray dataArray = new JSONArray();
                        // A successful reply without the array is treated as an empty history.
                        if (jObject.has("getHistoricalOfTrainingPlan")){
                            dataArray = jObject.getJSONArray("getHistoricalOfTrainingPlan");
                        }

                        for (int i = 0; i < dataArray.length() ; i++) {
                            JSONObject jObjectData = dataArray.getJSONObject(i);

                            // A JSON null read with getString comes back as the text "null", which
                            // is replaced with the literal "Meu".
                            String professor = jObjectData.getString("Professor");
                            if (professor.equals("null")) professor = "Meu";

                            TrainingPlanInfo trainingPlanInfo = null;
                            // Server flags arrive as integers, and only 1 counts as true for lido,
                            // editado and expirado. For example, lido 0 leaves the plan unread, so
                            // its row can show the new or edited badge.
                            trainingPlanInfo=new TrainingPlanInfo(jObjectData.getInt("id_planoTreino"), jObjectData.getInt("fk_idTipoPlanoTreino"), professor, jObjectData.getInt("numEsquema"), jObjectData.getString("nomePlano"), jObjectData.getString("objectivo"), jObjectData.getInt("idObjetivo"), jObjectData.getString("inicio"), jObjectData.getString("fim"), jObjectData.getInt("frequencia"), jObjectData.getInt("peso"), jObjectData.getInt("altura"), jObjectData.getString("metodoTreino"), jObjectData.getString("modoAplicacao"), jObjectData.getString("tipoTrabalhoMuscular"), jObjectData.getString("intensidade"), jObjectData.getString("observacoes"), jObjectData.getInt("lido") == 1);
                            if (jObjectData.has("editado")) {
                                trainingPlanInfo.editado = jObjectData.getInt("editado") == 1;
                            }

                            if (jObjectData.has("expirado")) {
                                trainingPlanInfo.expirado = jObjectData.getInt("expirado") == 1;
                            }

                            if (jObjectData.has("descricaoTipoPlano")) {
                                trainingPlanInfo.descricaoTipoPlano = jObjectData.getString("descricaoTipoPlano");
                            }
                            // Resolves a drawable by the name LayoutUtilities builds from
                            // numEsquema; getIdentifier returns 0 when no drawable has that name.
                            trainingPlanInfo.imgResource = mainActivity.getResources().getIdentifier(LayoutUtilities.getTrainingPlanImg(trainingPlanInfo.numEsquema), "drawable", mainActivity.getPackageName());

                            if (jObjectData.has("linkImg"))
                                trainingPlanInfo.linkImg = jObjectData.getString("linkImg");

                            // The current plan is held in atual instead of either list, so it
                            // always renders first. If several entries share that id, the last one
                            // wins.
                            if (trainingPlanInfo.id_planoTreino == VirtualGymChooseTrainnigPlanFragment.currentPlanId) {
                                if (atual == null) {
                                    atual = trainingPlanInfo;
                                } else {
                                    atual = trainingPlanInfo;
                                }
                            } else {
                                // Here the split uses the server expirado flag. The arguments path
                                // uses the date window instead.
                                if (!trainingPlanInfo.expirado) {
                                    actives.add(trainingPlanInfo);
                                } else {
                                    expired.add(trainingPlanInfo);
                                }
                            }
                        }

                        // Renders only on a success reply; the error branches below leave the rows
                        // as they were.
                        setAdapter();
                    } else {
                        // Na reply we have a error
                        if(jObject.has("title") && jObject.has("message")){
                            // A server-supplied title and message take precedence; otherwise the
                            // generic history error strings are shown.
                            new LayoutUtilities.CustomDialog(mainActivity, jObject.getString("title"), jObject.getString("message"))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        } else {
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_2), mainActivity.getSafeString(R.string.trainning_history_3))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    }

                } catch (JSONException e) {
                    // Reached when the body is not JSON or the success key is missing. The
                    // progress was already hidden at the top of onSuccess.
                    e.printStackTrace();
                    // server reply is not a json
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_2), mainActivity.getSafeString(R.string.trainning_history_3))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
                }
            }

            // Network or HTTP error: clears the progress and loading flag so a later update() can
            // retry, then shows the no-communication dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
                customProgres.hideProgress();
                isLoadingMoreItems = false;

                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

            }
        });
    }

    /**
     * Delete mode. While true, rows show checkboxes, row expansion is disabled and the apply bar
     * is visible; toogleDelete is its only writer.
     */
    private boolean showToDelete = false;
    /**
     * Tracks the select-all toggle; it flips on each tap and decides both the label and the value
     * written into every checkedForDelete.
     */
    private boolean selectedAllState = false;

    /**
     * The single list object handed to CustomAdapter. It is cleared and refilled in place so the
     * adapter keeps seeing the same reference.
     */
    ArrayList<TrainingPlanInfo> allItems = new ArrayList<TrainingPlanInfo>();
    /**
     * Last raw history reply. It stays empty when the plans came only from the arguments.
     */
    String stringResponse = "";
    /**
     * Marks each plan's exp flag from the list it is in and flattens atual, actives and expired
     * into allItems. It then reuses or creates the adapter and (re)binds the header controls.
     * Because the click listeners are replaced on each call, calling it again after every fetch is
     * harmless.
     */
    private void setAdapter(){

        // exp drives the active/inactive section headers in onBindViewHolder; atual and actives
        // count as not expired.
        if (atual != null)
            atual.exp = false;

        for (TrainingPlanInfo tp:actives
        ) {
            tp.exp = false;
        }

        for (TrainingPlanInfo tp:expired
        ) {
            tp.exp = true;
        }

        // Resulting order, for example atual plus 2 actives and 3 expired, is positions 0, 1–2 and
        // 3–5, which is the order the section headers rely on.
        allItems.clear();
        if (atual != null && !allItems.contains(atual))
            allItems.add(atual);

        allItems.addAll(actives);
        allItems.addAll(expired);

        // The existing adapter is only refreshed while it is still attached to the RecyclerView.
        // Otherwise a new manager and adapter are created over the same allItems list.
        if (this.linearLayoutManager != null && this.adapter != null && this.recyclerView.getAdapter() == this.adapter) {
            this.adapter.notifyDataSetChanged();
        } else {
            this.linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
            this.adapter = new CustomAdapter(linearLayoutManager, allItems);
            this.recyclerView.setAdapter(adapter);

            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }

        // The add button opens the creation screen with the next scheme number.
        imageViewAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new VirtualGymCreateTrainningPlanFragment();
                Bundle bundle = new Bundle();

                try {
                    // Takes the first row's number plus one. For example, if the first item has
                    // numEsquema 7, the new plan gets 8. With atual present, the first row is the
                    // current plan.
                    bundle.putInt("numEsquema", allItems.get(0).numEsquema + 1);
                } catch (Exception e) {
                    // Reached when allItems is empty and get(0) throws. The sum of three sizes is
                    // then 0, so the new plan gets number 1.
                    bundle.putInt("numEsquema", allItems.size() + actives.size() + expired.size() + 1);
                }

                fragment.setArguments(bundle);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.create_train_plan_title), false, fragment);
            }
        });

        imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogleDelete();
            }
        });

        // Cancel leaves delete mode and clears every checked flag, and the adapter then rebinds.
        textViewCancelDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogleDelete();
                adapter.removeAllSelected();
            }
        });

        // Select all toggles between checking and unchecking every plan, including atual, and
        // updates its label to match.
        textViewSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAllState = !selectedAllState;

                if(selectedAllState){
                    textViewSelectAll.setText(mainActivity.getSafeString(R.string.remove_selected));
                } else {
                    textViewSelectAll.setText(mainActivity.getSafeString(R.string.select_all_label));
                }

                for (TrainingPlanInfo trainingPlanInfo: actives){
                    trainingPlanInfo.checkedForDelete = selectedAllState;
                }

                for(TrainingPlanInfo trainingPlanInfo: expired){
                    trainingPlanInfo.checkedForDelete = selectedAllState;
                }

                if(atual != null){
                    atual.checkedForDelete = selectedAllState;
                }

                // Only actives and expired are scanned, so a checked atual alone does not enable
                // the apply button. For example, if atual is the only plan, select all leaves
                // apply disabled.
                Boolean foundItemSelected = false;

                for (TrainingPlanInfo trainingPlanInfo: actives) {
                    if(trainingPlanInfo.checkedForDelete){
                        foundItemSelected = true;
                        break;
                    }
                }

                if(!foundItemSelected){
                    for(TrainingPlanInfo trainingPlanInfo: expired){
                        if(trainingPlanInfo.checkedForDelete){
                            foundItemSelected = true;
                            break;
                        }
                    }
                }

                toogleDeleteButton(foundItemSelected);

                // Rebinding redraws the checkboxes from the updated flags.
                adapter.notifyDataSetChanged();
            }
        });

        // Restores the bottom menu's normal background each time the list is rendered, which
        // matches the non-delete state.
        if(MainBottomMenuFragment.mainBottomMenuFragment != null){
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
        }

        // Apply collects checked plans from actives and expired only, so atual is never sent. It
        // then asks for confirmation and leaves delete mode at once, before the user answers.
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<TrainingPlanInfo> tmpItemsToDelete = new ArrayList<TrainingPlanInfo>();
                for (TrainingPlanInfo trainingPlanInfo: actives) {
                    if(trainingPlanInfo.checkedForDelete) tmpItemsToDelete.add(trainingPlanInfo);
                }

                for(TrainingPlanInfo trainingPlanInfo: expired){
                    if(trainingPlanInfo.checkedForDelete) tmpItemsToDelete.add(trainingPlanInfo);
                }

                deletePlan(tmpItemsToDelete);

                toogleDelete();
            }
        });
    }

    /**
     * Flips delete mode and swaps the header controls to match. In delete mode, add/delete hide
     * and cancel/select-all/apply/shadow show; the reverse applies when leaving it. It needs
     * adapter to be non-null, which holds because setAdapter creates it before binding the
     * listeners that call this.
     */
    private void toogleDelete(){
        this.showToDelete = !this.showToDelete;

        if(this.showToDelete){
            imageViewDelete.setVisibility(View.INVISIBLE);
            imageViewAdd.setVisibility(View.INVISIBLE);
            textViewCancelDelete.setVisibility(View.VISIBLE);
            textViewSelectAll.setVisibility(View.VISIBLE);
            linearLayoutApply.setVisibility(View.VISIBLE);
            viewShadow.setVisibility(View.VISIBLE);
            if(MainBottomMenuFragment.mainBottomMenuFragment != null){
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
            }
        } else {
            imageViewDelete.setVisibility(View.VISIBLE);
            imageViewAdd.setVisibility(View.VISIBLE);
            textViewCancelDelete.setVisibility(View.GONE);
            textViewSelectAll.setVisibility(View.GONE);
            linearLayoutApply.setVisibility(View.GONE);
            viewShadow.setVisibility(View.GONE);
            if(MainBottomMenuFragment.mainBottomMenuFragment != null){
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
            }
        }

        // Each toggle starts with apply disabled until a checkbox is ticked.
        toogleDeleteButton(false);

        // Rebinding is what shows or hides each row's checkbox and lock icon.
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the apply button's look and enabled state in step: active background and enabled, or
     * the deactivated background and disabled.
     */
    private void toogleDeleteButton(Boolean enable){
        if(enable){
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
        } else {
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_deactive);
        }

        buttonApply.setEnabled(enable);
    }

    /**
     * Binds each TrainingPlanInfo in allItems to a card. It tracks the single expanded row and
     * one-shot section-header flags across bindings.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder>{

        ArrayList<TrainingPlanInfo> items;
        LinearLayoutManager linearLayoutManager;
        /**
         * Position of the only row whose details panel is open, or -1 when none is open.
         */
        int openPosition = -1;
        boolean actualLabel = false;
        /**
         * Set once the "active plans" header has been placed. The item that received it records
         * insertActiveLabel, so it shows the header again whenever it is rebound. update() and a
         * completed deletion reset these flags.
         */
        boolean activeLabel = false;
        boolean deActiveLabel = false;
        /**
         * The panel currently expanded, kept so it can be collapsed when another row is opened.
         */
        RelativeLayout openRelativeLayout = null;

        public CustomAdapter(LinearLayoutManager mLayoutManager,  ArrayList<TrainingPlanInfo> items){
            this.linearLayoutManager = mLayoutManager;
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.see_all_trainning_plan_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        /**
         * Rows are recycled, so every view property that any branch changes is set again on each
         * bind. The enabled state and alpha are reset first, before the current-plan branch dims
         * them.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final TrainingPlanInfo item = items.get(position);

            holder.imageViewDelete.setEnabled(true);
            holder.textViewDelete.setEnabled(true);
            holder.imageViewDelete.setAlpha(1.0f);
            holder.textViewDelete.setAlpha(1.0f);

            // The current plan gets an empty 16dp header as a spacer, and its delete action is
            // disabled and dimmed to half opacity.
            if(item.id_planoTreino == VirtualGymChooseTrainnigPlanFragment.currentPlanId){
                holder.textViewExtraLabel.setText("");
                holder.textViewExtraLabel.setVisibility(View.VISIBLE);
                holder.textViewExtraLabel.setHeight(LayoutUtilities.dp2px(mainActivity, 16));

                // Plano atual nao pode ser eliminado...
                holder.imageViewDelete.setEnabled(false);
                holder.textViewDelete.setEnabled(false);
                holder.imageViewDelete.setAlpha(0.5f);
                holder.textViewDelete.setAlpha(0.5f);

            } else if(!activeLabel && !item.exp || item.insertActiveLabel){
                // The condition is (not yet placed and not expired) or already owned by this item.
                // As binding runs top to bottom, the first active plan after atual gets the
                // header.
                holder.textViewExtraLabel.setText(mainActivity.getSafeString(R.string.active_plans));
                holder.textViewExtraLabel.setVisibility(View.VISIBLE);
                activeLabel = true;
                item.insertActiveLabel = true;

            } else if(!deActiveLabel && item.exp || item.insertDeActiveLabel){
                // Same rule for the first expired plan, which gets the inactive-plans header.
                holder.textViewExtraLabel.setVisibility(View.VISIBLE);
                holder.textViewExtraLabel.setText(mainActivity.getSafeString(R.string.de_active_plans));
                deActiveLabel = true;
                item.insertDeActiveLabel = true;

            } else {
                holder.textViewExtraLabel.setVisibility(View.GONE);
            }

            // Type 2 plans expand the fourth content panel; all other types expand the second.
            RelativeLayout relativeLayout = holder.relativeLayoutSecondContent;
            if(item.idTipoPlanoTreino == 2) relativeLayout = holder.relativeLayoutFourthContent;

            // Visibility is restored from openPosition because a recycled holder may still show
            // another row's expanded panel.
            if (position == openPosition)
                relativeLayout.setVisibility(View.VISIBLE);
            else
                relativeLayout.setVisibility(View.GONE);

            // In delete mode a tap on the card body does not expand it; relativeLayoutFirstContent
            // handles selection instead.
            holder.relativeLayoutMain.setEnabled(!showToDelete);

            final RelativeLayout finalRelativeLayout = relativeLayout;

            Date ini = null, fin = null;

            // Everything in this block runs only when both dates parse. On ParseException, none of
            // these listeners, visibilities or colors are applied during this bind.
            try {
                ini = simpleDateFormatDataBase.parse(item.inicio);
                fin = simpleDateFormatDataBase.parse(item.fim);
                Date actual = new Date();

                // Tapping an open panel collapses it. Otherwise any other open panel is closed and
                // this one opens, so at most one row is expanded at a time.
                holder.relativeLayoutMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (finalRelativeLayout.getVisibility() == View.VISIBLE) {
                            openRelativeLayout = null;
                            openPosition = -1;
                            finalRelativeLayout.setVisibility(View.GONE);
                        } else {
                            if (openRelativeLayout != null) {
                                openRelativeLayout.setVisibility(View.GONE);
                            }

                            openPosition = position;
                            openRelativeLayout = finalRelativeLayout;

                            finalRelativeLayout.setVisibility(View.VISIBLE);
                            // Both the last fully visible and last partly visible positions are
                            // checked, so a row cut off at the bottom still triggers the scroll.
                            int l = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                            int fi = linearLayoutManager.findLastVisibleItemPosition();

                            if (l == position || fi == position) {
                                recyclerView.scrollToPosition(position);
                                // measure(0, 0) measures with unspecified size to get the panel's
                                // natural height, and the list then scrolls by that much so the
                                // panel comes into view.
                                finalRelativeLayout.measure(0, 0);
                                recyclerView.scrollBy(0, finalRelativeLayout.getMeasuredHeight());
                            }
                        }
                    }
                });

                View.OnClickListener openPlan = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTrainingPlan(item);
                    }
                };

                // The show-plan controls in both panel variants share one listener that opens this
                // item.
                holder.textViewShowPlan.setOnClickListener(openPlan);
                holder.imageViewShowPlan.setOnClickListener(openPlan);
                holder.textViewShowPlan2.setOnClickListener(openPlan);
                holder.imageViewShowPlan2.setOnClickListener(openPlan);

                View.OnClickListener deletePlan = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deletePlan(item);
                    }
                };

                holder.textViewDelete.setOnClickListener(deletePlan);
                holder.imageViewDelete.setOnClickListener(deletePlan);

                View.OnClickListener edit = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrainPlanUtilities.editTrainPlan(mainActivity, item);
                    }
                };

                holder.imageViewEdit.setOnClickListener(edit);
                holder.textViewEdit.setOnClickListener(edit);

                View.OnClickListener clone = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrainPlanUtilities.cloneTrainPlan(mainActivity, item);
                    }
                };

                holder.imageViewClone.setOnClickListener(clone);
                holder.textViewClone.setOnClickListener(clone);

                // Clone is offered only when the member does not have only professional plans.
                holder.imageViewClone.setVisibility(onlyHasProfessionalTrainPlan ? View.GONE : View.VISIBLE);
                holder.textViewClone.setVisibility(onlyHasProfessionalTrainPlan ? View.GONE : View.VISIBLE);

                // The show-plan label is moved from the end to the center when clone is hidden. It
                // is not switched back when the flag is false.
                if (onlyHasProfessionalTrainPlan) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.textViewShowPlan.getLayoutParams();
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    holder.textViewShowPlan.setLayoutParams(layoutParams);
                }

                // Expired plans use the dark background with white icons and text. The others use
                // the grey background with dark text, and both the card and its open panel are
                // colored.
                if (item.expirado) {
                    holder.relativeLayoutMain.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.black_color_training, null));
                    relativeLayout.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.black_color_training, null));

                    holder.imageViewDelete.setImageResource(R.drawable.eliminar_branco);
                    holder.imageViewShowPlan2.setImageResource(R.drawable.ver_branco);
                    holder.imageViewEdit.setImageResource(R.drawable.editar_branco);

                    holder.textViewPlanNumber.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewPlanObjective.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewDatesIni.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewDatesFin.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewProfs.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewClone.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewShowPlan.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewDelete.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewShowPlan2.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewEdit.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.imageViewArrowDate.setImageResource(R.drawable.arrow_date);

                } else {
                    holder.relativeLayoutMain.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_trainning, null));
                    relativeLayout.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_trainning, null));

                    holder.imageViewDelete.setImageResource(R.drawable.eliminar);
                    holder.imageViewShowPlan2.setImageResource(R.drawable.ver_plano);
                    holder.imageViewEdit.setImageResource(R.drawable.editar_new);

                    holder.textViewPlanNumber.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.black_color_letter_trainning, null));
                    holder.textViewPlanObjective.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.black_color_letter_trainning, null));
                    holder.textViewDatesIni.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewDatesFin.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewProfs.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewClone.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewShowPlan.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewDelete.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewShowPlan2.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewEdit.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.imageViewArrowDate.setImageResource(R.drawable.arrow_date_black);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Dates are parsed again for the status badge. A parse failure here falls to the catch
            // below, which hides the badge.
            try {
                ini = simpleDateFormatDataBase.parse(item.inicio);
                fin = simpleDateFormatDataBase.parse(item.fim);
                Date actual = new Date();

                if (item.id_planoTreino == VirtualGymChooseTrainnigPlanFragment.currentPlanId) {
                    holder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);

                    // Children that are not ImageViews throw ClassCastException on the cast and
                    // are skipped. The view with id imageViewNewPlanImg gets the icon; the other
                    // images get the badge color.
                    for (int g = 0; g < holder.relativeLayoutNewPlan.getChildCount(); g++) {
                        try {
                            ImageView imageView = (ImageView) holder.relativeLayoutNewPlan.getChildAt(g);
                            if(imageView.getId() == R.id.imageViewNewPlanImg){
                                imageView.setImageResource(R.drawable.icon_play_white);
                            } else {
                                imageView.setBackgroundColor(Color.parseColor("#00C873"));
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#00C873"));
                    holder.textViewState.setVisibility(View.VISIBLE);
                    holder.viewVerticalSeparator4.setVisibility(View.VISIBLE);
                    holder.textViewState.setText(R.string.current_plan_label);
                    holder.textViewState.setTextColor(Color.parseColor("#00C873"));

                } else if (actual.after(ini) && actual.before(fin) && !item.lido && !item.editado) {
                    // A plan inside its date window that has never been read and never edited
                    // shows the new-plan badge.
                    holder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);

                    for (int g = 0; g < holder.relativeLayoutNewPlan.getChildCount(); g++) {
                        try {
                            ImageView imageView = (ImageView) holder.relativeLayoutNewPlan.getChildAt(g);
                            if(imageView.getId() == R.id.imageViewNewPlanImg){
                                imageView.setImageResource(R.drawable.icon_new_tp);
                            } else {
                                imageView.setBackgroundColor(Color.parseColor("#D42042"));
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#D42042"));
                    holder.textViewState.setVisibility(View.VISIBLE);
                    holder.viewVerticalSeparator4.setVisibility(View.VISIBLE);
                    holder.textViewState.setText(R.string.new_plan_label);
                    holder.textViewState.setTextColor(Color.parseColor("#D42042"));

                } else if (actual.after(ini) && actual.before(fin) && !item.lido && item.editado) {
                    // A plan inside its window that is unread but edited shows the edited badge.
                    holder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);

                    for (int g = 0; g < holder.relativeLayoutNewPlan.getChildCount(); g++) {
                        try {
                            ImageView imageView = (ImageView) holder.relativeLayoutNewPlan.getChildAt(g);
                            if(imageView.getId() == R.id.imageViewNewPlanImg){
                                imageView.setImageResource(R.drawable.icon_edited_tp);
                            } else {
                                imageView.setBackgroundColor(Color.parseColor("#F8BC09"));
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#F8BC09"));
                    holder.textViewState.setVisibility(View.VISIBLE);
                    holder.textViewState.setText(R.string.edited_plan_label);
                    holder.textViewState.setTextColor(Color.parseColor("#F8BC09"));

                } else {
                    // Plans that are read or outside their window show no badge and a grey side
                    // bar.
                    holder.relativeLayoutNewPlan.setVisibility(View.GONE);
                    holder.viewVerticalLabel.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_status_plan, null));
                    holder.textViewState.setVisibility(View.GONE);
                    holder.viewVerticalSeparator4.setVisibility(View.GONE);
                }

            } catch (ParseException e) {
                // Unparseable dates fall back to the same no-badge look.
                holder.relativeLayoutNewPlan.setVisibility(View.GONE);
                holder.viewVerticalLabel.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_status_plan, null));
                holder.textViewState.setVisibility(View.GONE);
                holder.viewVerticalSeparator4.setVisibility(View.GONE);
                e.printStackTrace();
            }

            // 50dp of right padding keeps the first row's text clear of the badge while the badge
            // is shown.
            holder.linearLayoutFirstRow.setPadding(0, 0, holder.relativeLayoutNewPlan.getVisibility() == View.VISIBLE ? LayoutUtilities.dp2px(mainActivity, 50) : 0, 0);

            holder.textViewPlanNumber.setText(String.valueOf(item.numEsquema));
            // The title comes from TrainPlanUtilities. When it is empty the previous text is kept,
            // but the view is hidden just below.
            String objetivo = TrainPlanUtilities.getTrainPlanTitleByPlan(mainActivity, item, true);

            if (objetivo.length() > 0) holder.textViewPlanObjective.setText(objetivo);

            holder.relativeLayoutInformation.measure(0, 0);

            // The posted runnable runs after layout. If the information block is taller than the
            // standard item height dimension, the vertical label is stretched to match it. post
            // returns true once the runnable is queued, and only then is visibility set.
            if (holder.textViewPlanObjective.post(new Runnable() {
                @Override
                public void run() {
                    int heightCurrent = holder.relativeLayoutInformation.getMeasuredHeight();
                    if(heightCurrent > LayoutUtilities.getPixelsFromDimen(mainActivity, R.dimen.see_all_trainning_plan_item_height)){
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.viewVerticalLabel.getLayoutParams();
                        layoutParams.height = heightCurrent;
                        holder.viewVerticalLabel.setLayoutParams(layoutParams);
                    }
                }
            })){
                // A title made only of spaces counts as empty and hides the objective line.
                holder.textViewPlanObjective.setVisibility(objetivo.replace(" ", "").equals("") ? View.GONE : View.VISIBLE);
            }

            holder.textViewDatesIni.setText(item.inicio);
            holder.textViewDatesFin.setText(item.fim);
            holder.textViewProfs.setText(item.professor);

            // The professor line is hidden when it is blank.
            holder.textViewProfs.setVisibility(item.professor.equals("") ? View.GONE : View.VISIBLE);

            // In delete mode the current plan shows a lock instead of a checkbox, so it cannot be
            // ticked from its row.
            if(showToDelete){
                if(item.id_planoTreino == VirtualGymChooseTrainnigPlanFragment.currentPlanId){
                    holder.checkBoxDelete.setVisibility(View.GONE);
                    holder.imageViewLocked.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBoxDelete.setVisibility(View.VISIBLE);
                    holder.imageViewLocked.setVisibility(View.GONE);
                }
            } else {
                holder.checkBoxDelete.setVisibility(View.GONE);
                holder.imageViewLocked.setVisibility(View.GONE);
            }

            // The listener is removed before setChecked. Otherwise, on a recycled holder,
            // restoring this item's state would fire the previous item's listener and change the
            // wrong flag.
            holder.checkBoxDelete.setOnCheckedChangeListener(null);
            holder.checkBoxDelete.setChecked(item.checkedForDelete);
            holder.checkBoxDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.checkedForDelete = isChecked;
                    Boolean enable = false;

                    // Ticking enables apply at once. Unticking keeps apply enabled only if some
                    // other item in the adapter is still checked.
                    if(item.checkedForDelete){
                        enable = true;
                    } else {
                        if(adapter != null){
                            for(TrainingPlanInfo _item: adapter.items){
                                if(_item.checkedForDelete){
                                    enable = true;
                                }
                            }
                        }
                    }

                    toogleDeleteButton(enable);
                }
            });

            // In delete mode a tap on the card's first content area toggles its checkbox, except
            // for the current plan. setChecked then also fires the checkbox listener, which writes
            // the same flag again.
            if(showToDelete){
                holder.relativeLayoutFirstContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(item.id_planoTreino != VirtualGymChooseTrainnigPlanFragment.currentPlanId){
                            item.checkedForDelete = !item.checkedForDelete;
                            holder.checkBoxDelete.setChecked(item.checkedForDelete);

                            Boolean enable = false;
                            if(item.checkedForDelete){
                                enable = true;
                            } else {
                                if(adapter != null){
                                    for(TrainingPlanInfo _item: adapter.items){
                                        if(_item.checkedForDelete){
                                            enable = true;
                                        }
                                    }
                                }
                            }
                            toogleDeleteButton(enable);
                        }
                    }
                });
            } else {
                // Outside delete mode the first content area expands and collapses the panel with
                // the same rules as the card body.
                holder.relativeLayoutFirstContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finalRelativeLayout.getVisibility() == View.VISIBLE) {
                            openRelativeLayout = null;
                            openPosition = -1;
                            finalRelativeLayout.setVisibility(View.GONE);
                        } else {
                            if (openRelativeLayout != null) {
                                openRelativeLayout.setVisibility(View.GONE);
                            }

                            openPosition = position;
                            openRelativeLayout = finalRelativeLayout;

                            finalRelativeLayout.setVisibility(View.VISIBLE);
                            int l = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                            int fi = linearLayoutManager.findLastVisibleItemPosition();

                            if (l == position || fi == position) {
                                recyclerView.scrollToPosition(position);
                                finalRelativeLayout.measure(0, 0);
                                recyclerView.scrollBy(0, finalRelativeLayout.getMeasuredHeight());
                            }
                        }
                    }
                });
            }

            holder.relativeLayoutInformation.measure(0, 0);
            holder.relativeLayoutInformation.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        /**
         * Clears every checked flag and rebinds so the checkboxes redraw unticked.
         */
        public void removeAllSelected() {
            for (TrainingPlanInfo item : items) {
                item.checkedForDelete = false;
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Caches the row's views once per holder. Several fields here keep their older layout names,
     * such as a RelativeLayout in linearLayoutFirstRow.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        private TrainingPlanInfo item;
        RelativeLayout relativeLayoutMain, relativeLayoutNewPlan, relativeLayoutFourthContent, relativeLayoutSecondContent;
        View viewVerticalLabel, viewVerticalSeparator, vi;
        TextView textViewPlanNumber, textViewPlanObjective, textViewDatesIni, textViewDatesFin, textViewProfs, textViewShowPlan, textViewShowPlan2, textViewDelete, textViewEdit, textViewExtraLabel, textViewClone, textViewState;
        ImageView imageViewShowPlan, imageViewShowPlan2, imageViewDelete, imageViewEdit, imageViewArrowDate, imageViewClone;
        View viewVerticalSeparator4;
        CheckBox checkBoxDelete;
        ImageView imageViewLocked;

        RelativeLayout linearLayoutFirstRow;
        CardView cardView;
        RelativeLayout relativeLayoutFirstContent;
        LinearLayout relativeLayoutInformation;

        public ViewHolder(View view)
        {
            super(view);
            this.vi = view;
            relativeLayoutMain = (RelativeLayout) view.findViewById(R.id.relativeLayoutMain);
            relativeLayoutNewPlan = (RelativeLayout) view.findViewById(R.id.relativeLayoutNewPlan);
            relativeLayoutFourthContent = (RelativeLayout) view.findViewById(R.id.relativeLayoutFourthContent);
            relativeLayoutSecondContent = (RelativeLayout) view.findViewById(R.id.relativeLayoutSecondContent);
            viewVerticalLabel = (View) view.findViewById(R.id.viewVerticalLabel);
            textViewPlanNumber = (TextView) view.findViewById(R.id.textViewPlanNumber);
            viewVerticalSeparator = (View) view.findViewById(R.id.viewVerticalSeparator);
            textViewPlanObjective = (TextView) view.findViewById(R.id.textViewPlanObjective);
            textViewDatesIni = (TextView) view.findViewById(R.id.textViewDatesIni);
            textViewDatesFin = (TextView) view.findViewById(R.id.textViewDatesFin);
            textViewProfs = (TextView) view.findViewById(R.id.textViewProfs);
            checkBoxDelete = (CheckBox) view.findViewById(R.id.checkBoxDelete);
            imageViewLocked = (ImageView) view.findViewById(R.id.imageViewLocked);
            imageViewShowPlan = (ImageView) view.findViewById(R.id.imageViewShowPlan);
            textViewShowPlan = (TextView) view.findViewById(R.id.textViewShowPlan);
            imageViewShowPlan2 = (ImageView) view.findViewById(R.id.imageViewShowPlan2);
            textViewShowPlan2 = (TextView) view.findViewById(R.id.textViewShowPlan2);
            imageViewDelete = (ImageView) view.findViewById(R.id.imageViewDelete);
            textViewDelete = (TextView) view.findViewById(R.id.textViewDelete);
            imageViewEdit = (ImageView) view.findViewById(R.id.imageViewEdit);
            textViewEdit = (TextView) view.findViewById(R.id.textViewEdit);
            imageViewClone = (ImageView) view.findViewById(R.id.imageViewClone);
            textViewClone = (TextView) view.findViewById(R.id.textViewClone);
            textViewExtraLabel = (TextView) view.findViewById(R.id.textViewExtraLabel);
            textViewState = (TextView) view.findViewById(R.id.textViewState);
            viewVerticalSeparator4 = (View) view.findViewById(R.id.viewVerticalSeparator4);
            imageViewArrowDate = (ImageView) view.findViewById(R.id.imageViewArrowDate);

            linearLayoutFirstRow = (RelativeLayout) view.findViewById(R.id.linearLayoutFirstRow);
            cardView = (CardView) view.findViewById(R.id.cardView);
            relativeLayoutInformation = (LinearLayout) view.findViewById(R.id.relativeLayoutInformation);
            relativeLayoutFirstContent = (RelativeLayout) view.findViewById(R.id.relativeLayoutFirstContent);

            // Elevation is zeroed so the card draws without a shadow.
            cardView.setCardElevation(0.0f);
        }
    }

    /**
     * Passes the plan through the static LoginUtilities.lastOpenPlan and then closes all fragments
     * and reloads the training-plan menu entry.
     */
    private void openTrainingPlan(TrainingPlanInfo trainingPlanInfo) {
        LoginUtilities.lastOpenPlan = trainingPlanInfo;
        mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino, MenuTitles.title_Plano_Treino);
    }

    @Override
    public void updateAlways(){}

    /**
     * Returns the last raw history reply, or "" if nothing was fetched, to the previous screen
     * while closing this one.
     */
    @Override
    public void goBackOperation() {
        mainActivity.closeCurrentFragment(stringResponse, null);
    }

    /**
     * Full refresh: it clears the rendered rows, resets the adapter's open row and header flags so
     * headers are placed again from the top, and refetches. While a fetch is still running, the
     * new request is skipped and the list stays empty until that fetch finishes.
     */
    @Override
    public void update() {
        allItems.clear();
        if(adapter != null){
            adapter.openPosition = -1;
            adapter.actualLabel = false;
            adapter.activeLabel = false;
            adapter.deActiveLabel = false;
        }
        getAllTrainingPlanInfo();
    }

    /**
     * Single-row delete wraps the plan in a list so both paths share one confirmation flow.
     */
    private void deletePlan(final TrainingPlanInfo item) {
        List<TrainingPlanInfo> tmp = new ArrayList<TrainingPlanInfo>();
        tmp.add(item);
        deletePlan(tmp);
    }

    /**
     * Shows a two-button confirmation. The label, background and listener lists are parallel, so
     * index 0 is delete and index 1 is cancel. itemsToDelete is the caller's list and is rewritten
     * on success.
     */
    private void deletePlan(final List<TrainingPlanInfo> itemsToDelete){
        ArrayList<String> stringArrayList = new ArrayList<String>();
        ArrayList<Integer> colorArrayList = new ArrayList<Integer>();
        ArrayList<View.OnClickListener> currentCardProgressStartedDialogOnClickListenerList = new ArrayList<View.OnClickListener>();
        // Created with empty texts; the real title and buttons are supplied later through
        // _construct.
        final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "", "");

        stringArrayList.add(mainActivity.getSafeString(R.string.delete_plan_label));
        colorArrayList.add(R.drawable.solid_button_background_red);

        currentCardProgressStartedDialogOnClickListenerList.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

                final RequestParams params = new RequestParams();
                // Here numSocio is sent as the stored string, not parsed to an integer as in the
                // history request.
                params.put("numSocio", prefs.getString("numSocio", ""));

                // Ids are joined with commas and no trailing separator. For example, plans 12 and
                // 15 give "12,15".
                StringBuilder items = new StringBuilder();
                for (TrainingPlanInfo item: itemsToDelete){
                    if (items.length() == 0){
                        items.append(item.id_planoTreino);
                    } else {
                        items.append(",").append(item.id_planoTreino);
                    }
                }

                params.put("id_planoTreino", items.toString());

                RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                // The confirmation is hidden right after the request is queued, without waiting
                // for the reply.
                RestClient.get("api.php?method=deleteTrainingPlanByClient", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody, StandardCharsets.UTF_8);

                        try {
                            JSONObject jObject = new JSONObject(response);
                            // When the flag is not 1, no dialog is shown, and only the progress is
                            // hidden after the try.
                            Integer successDeleteTrainingPlan = jObject.getInt("successDeleteTrainingPlan");

                            if(successDeleteTrainingPlan == 1){
                                // The reply lists the ids the server actually deleted. Local
                                // removal follows that list, not what was requested.
                                JSONArray ids = jObject.optJSONArray("deleteTrainingPlan");

                                if (ids != null && ids.length() != 0) {
                                    List<Integer> arrayList = new ArrayList<>();
                                    for (int i = 0; i < ids.length(); i++) {
                                        JSONObject jsonObject = ids.getJSONObject(i);
                                        arrayList.add(jsonObject.getInt("id"));
                                    }

                                    // The requested list is rebuilt from allItems, keeping only
                                    // plans whose id the server returned.
                                    itemsToDelete.clear();
                                    // The loop variable shares the field's name. The iterated
                                    // expression is the field list, while inside the body the name
                                    // denotes each element; after the loop, allItems refers to the
                                    // field again.
                                    for (TrainingPlanInfo allItems: allItems) {
                                        if(arrayList.contains(allItems.id_planoTreino)){
                                            itemsToDelete.add(allItems);
                                        }
                                    }

                                    for (TrainingPlanInfo item: itemsToDelete
                                    ) {
                                        // Deleting the current plan sets the static flag and then
                                        // closes this screen instead of refreshing it.
                                        if (item.id_planoTreino == VirtualGymChooseTrainnigPlanFragment.currentPlanId) {
                                            planAtualWasDeleted = true;
                                        }

                                        // Each confirmed plan is removed from every list, so the
                                        // next setAdapter or select-all pass does not see it.
                                        actives.remove(item);
                                        expired.remove(item);
                                        allItems.remove(item);
                                    }

                                    planWasDeleted = true;
                                    // When the list stays open, the header flags and open row are
                                    // reset before rebinding, since the first active or expired
                                    // item may have been removed.
                                    if (planAtualWasDeleted) {
                                        mainActivity.closeCurrentFragment(null, null);
                                    } else {
                                        adapter.activeLabel = false;
                                        adapter.deActiveLabel = false;

                                        adapter.openPosition = -1;
                                        adapter.notifyDataSetChanged();
                                    }

                                    // An empty list disables the header delete button and swaps in
                                    // the empty-state icon.
                                    if (allItems.isEmpty()) {
                                        imageViewDelete.setEnabled(false);
                                        imageViewDelete.setImageResource(R.drawable.eliminar_210);
                                    } else {
                                        imageViewDelete.setEnabled(true);
                                        imageViewDelete.setImageResource(R.drawable.eliminar);
                                    }

                                    // Clears leftover ticks so the next delete mode starts with
                                    // nothing selected.
                                    for (TrainingPlanInfo item:adapter.items) {
                                        item.checkedForDelete = false;
                                    }

                                    // Missing message keys give an empty string from optString, so
                                    // a dialog is always shown with the server's text or nothing.
                                    String message = jObject.optString("message");
                                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_5), message)
                                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                                } else {
                                    // Success without any deleted ids shows the server message and
                                    // leaves the lists as they were.
                                    String message = jObject.optString("message");
                                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_5), message)
                                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_5), mainActivity.getSafeString(R.string.trainning_history_9))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                        // Runs after every success path, including the JSON error caught above.
                        customProgres.hideProgress();
                    }

                    // Transport failure: nothing is removed locally, and the error dialog replaces
                    // the progress.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_5), mainActivity.getSafeString(R.string.trainning_history_10))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        customProgres.hideProgress();
                    }
                });

                dialog.hideDialog();
            }
        });

        // Cancel clears every checked flag on the adapter's items and closes the dialog without a
        // request.
        stringArrayList.add(mainActivity.getSafeString(R.string.cancel));
        colorArrayList.add(R.drawable.solid_button_background_black);
        currentCardProgressStartedDialogOnClickListenerList.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (TrainingPlanInfo item:adapter.items) {
                    item.checkedForDelete = false;
                }

                dialog.hideDialog();
            }
        });

        // The parallel lists become the dialog's buttons in order, delete first and cancel second.
        dialog._construct(mainActivity, mainActivity.getSafeString(R.string.delete_plan_label), getString(R.string.delete_plan_confirmation), null, null, null, null, 0, stringArrayList, colorArrayList, currentCardProgressStartedDialogOnClickListenerList);
        dialog.showDialog();
    }

    /**
     * A state of 1 clears any pending reload marker; no case in the switch acts on it. Any other
     * state logs the user out.
     */
    @Override
    public void onTokenChange(Integer newState) {
        if(newState == 1){

            if (requestToReload != null){
                switch (requestToReload.intValue()){

                }
            }

            requestToReload = null;
        } else {
            // na reply we have a problem -> logout
            mainActivity.logout();
        }
    }
}

/*
 * Loads a member's training-plan history from the REST API and shows it as vertical rows, one per
 * plan type, each row holding a horizontal card list. The flow is onCreateView → importarAssets →
 * getAllTrainingPlanInfo → processResponse, which groups plans into trainingPlanInfos/listTypes,
 * then setLayout → createView → setRecyclerView → CustomHorizontalAdapter. setRecyclerView adds
 * placeholder entries (id -1, id -2, or a trailing see-all entry) that onBindViewHolder turns into
 * action cards. Static fields such as currentPlanId, lastOwnPlan and firstTime, plus flags on
 * LoginUtilities and VirtualGymSeeAllTrainningPlanFragment, are shared with other screens. update,
 * updateAlways and receiveData trigger reloads.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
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
import com.belvidex.Buganvilia.library.dialog.CustomBottomDialog;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.Receiver;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;
import com.belvidex.Buganvilia.notifications.VirtualGymSendNewNotificationFragment;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymChooseTrainnigPlanFragment extends Fragment implements Updatable, Receiver {


    /**
     * Highest numEsquema seen among type-2 plans; it is static and only ever raised, so it keeps
     * its maximum across reloads and fragment instances; the create-plan card uses it plus one.
     */
    public static int lastOwnPlan;
    /**
     * Plan id reported by the server as current; cards with this id get the current-plan badge,
     * and the delete entry in their menu is hidden.
     */
    public static int currentPlanId;
    LinearLayout linearLayoutMainContent;
    SharedPreferences prefs;
    private LayoutUtilities.CustomProgressDialog customProgres;

    MainActivity mainActivity;
    /**
     * Set by setLayout to true only when the single-type layout is used; seeAll forwards it to the
     * see-all screen.
     */
    public static Boolean onlyHasProfessionalTrainPlan;
    SimpleDateFormat simpleDateFormatDataBase;
    /**
     * Type has no equals/hashCode, so lookups work by instance identity and must use the same Type
     * objects held in listTypes.
     */
    public HashMap<Type, List<TrainingPlanInfo>> trainingPlanInfos;
    /**
     * Keeps the server's order of types so rows are laid out in that order; the map above has no
     * order.
     */
    List<Type> listTypes;
    /**
     * Only ever set to true in setLayout, so once a layout shows a type-1 row with no plans, every
     * later bind shows the notify button and keeps the default no-goals text.
     */
    private boolean showNotify = false;
    private boolean showNotifyButtonOnNoPlans = false;
    /**
     * Read by createView when each row is built, so it only affects rows inflated after it was
     * set.
     */
    private boolean hideLabel = false;

    /**
     * One plan type from the server's getAllTypes array; unread feeds the badge count on its row
     * and seeAll == 1 adds a trailing see-all card.
     */
    private class Type {
        Integer idTipoPlanoTreino;
        String descricao;
        String icon;
        Integer seeAll;
        Integer unread;

        public Type(Integer idTipoPlanoTreino, String descricao, String icon, Integer seeAll, Integer unread) {
            this.idTipoPlanoTreino = idTipoPlanoTreino;
            this.descricao = descricao;
            this.icon = icon;
            this.seeAll = seeAll;
            this.unread = unread;
        }

    }
    /**
     * Must run after mainActivity is assigned and before getAllTrainingPlanInfo, because that
     * method and processResponse use prefs, customProgres and the date format set here.
     */
    public void importarAssets(View view) {

        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs =  mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        linearLayoutMainContent = (LinearLayout) view.findViewById(R.id.linearLayoutMainContent);
        // Plan start/end strings are parsed with this day-only pattern, so each date becomes
        // midnight of that day in the app's locale.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.choose_trainning_plan, container, false);
        // mainActivity is assigned first because importarAssets and every later callback
        // dereference it.
        mainActivity = (MainActivity) getActivity();
        importarAssets(view);
        getAllTrainingPlanInfo();
        // Clears the static flag so that update() reloads on later calls; since it is static, this
        // holds for every instance from now on.
        firstTime = false;
        return view;
    }

    /**
     * Starts a fresh load: it empties both collections, sends the request, and leaves
     * processResponse to fill them when the response arrives.
     */
    public void getAllTrainingPlanInfo() {
        trainingPlanInfos = new HashMap<Type,List<TrainingPlanInfo>>();
        listTypes = new ArrayList<Type>();

        customProgres.showProgress(mainActivity,  mainActivity.getSafeString(R.string.trainning_history_1), true);
        RequestParams params = new RequestParams();
        // Requires a numeric numSocio preference; when it is absent the empty default makes
        // Integer.parseInt throw before any request is sent.
        params.put("numSocio",Integer.parseInt(prefs.getString("numSocio", "")));
        params.put("getChallenges",1);
        params.put("limit",5);//limite de historicos para retornar
        // The stored access token is placed on RestClient's static field so the request below
        // carries it.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getHistoricalOfTrainingPlanByClient", params ,new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // The progress dialog is hidden on both success and failure, so it never stays up
                // after a completed request.
                customProgres.hideProgress();
                // The body is decoded as UTF-8 before being parsed as JSON.
                String responseString = new String(response, StandardCharsets.UTF_8);
                processResponse(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                customProgres.hideProgress();
                // On a network or HTTP failure the collections stay empty and no rows are rebuilt;
                // only an error dialog is shown.
                new LayoutUtilities.CustomDialog(mainActivity,  mainActivity.getSafeString(R.string.no_comunication),  mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel( mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });

    }

    /**
     * Parses the whole response. It first registers every type with an empty list, then attaches
     * each plan to the type whose id matches, then calls setLayout; receiveData reuses it with
     * data from elsewhere.
     */
    private void processResponse(String responseString) {
        try {
            JSONObject jsonResponse = new JSONObject(responseString);
            if(Integer.valueOf(jsonResponse.getInt("successGetHistoricalOfTrainingPlan")) == 1){


                // Flag from the server that forces the notify button to show on every card,
                // alongside showNotify.
                if(jsonResponse.has("showNotifyButtonOnNoPlans"))
                    showNotifyButtonOnNoPlans= jsonResponse.getInt("showNotifyButtonOnNoPlans")==1;


                // getString turns a JSON null into the text "null", so that case is skipped and
                // the previous currentPlanId is kept.
                if(jsonResponse.has("fk_idPlanoTreino") && !jsonResponse.getString("fk_idPlanoTreino").equals("null"))
                    currentPlanId = jsonResponse.getInt("fk_idPlanoTreino");

                JSONArray jsonArray = new JSONArray();
                JSONArray jsonArray2 = new JSONArray();

                if(jsonResponse.has("getAllTypes"))
                    jsonArray2 = jsonResponse.getJSONArray("getAllTypes");

                for (int i = 0; i < jsonArray2.length(); i++){
                    JSONObject c = jsonArray2.getJSONObject(i);

                    // unread defaults to 0 when the key is absent; the object is then rebuilt if
                    // the key is present.
                    Type type = new Type(c.getInt("idTipoPlanoTreino"), c.getString("descricao"), c.getString("icon"), c.getInt("seeAll"), 0);

                    if(c.has("unread"))
                        type= new Type(c.getInt("idTipoPlanoTreino"), c.getString("descricao"), c.getString("icon"), c.getInt("seeAll"), c.getInt("unread"));


                    // Each type is created before any plan is read, so a type with no plans still
                    // has an empty list and can still produce a row.
                    trainingPlanInfos.put(type, new ArrayList<TrainingPlanInfo>());
                    listTypes.add(type);
                }

                if(jsonResponse.has("totalUnread")){
                    try {
                        // totalUnread is read as a string and parsed; a missing or non-numeric
                        // value is ignored and the menu counter stays as it was.
                        MainActivity.numTrainPlan = Integer.parseInt(jsonResponse.getString("totalUnread"));
                        MainActivity.updateNumTrainPlan();
                    }
                    catch (Exception e){

                    }
                }



                if(jsonResponse.has("getHistoricalOfTrainingPlan"))
                    jsonArray = jsonResponse.getJSONArray("getHistoricalOfTrainingPlan");

                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject c = jsonArray.getJSONObject(i);
                    // A JSON null professor arrives as "null" and is replaced by the fixed label
                    // "Meu".
                    String professor = c.getString("Professor");
                    if(professor.equals("null"))
                        professor = "Meu";
                    TrainingPlanInfo trainingPlanInfo = new TrainingPlanInfo(
                            c.getInt("id_planoTreino"),
                            c.getInt("fk_idTipoPlanoTreino"),
                            professor,
                            c.getInt("numEsquema"),
                            c.getString("nomePlano"),
                            c.getString("objectivo"),
                            c.getInt("idObjetivo"),
                            c.getString("inicio"),
                            c.getString("fim"),
                            c.getInt("frequencia"),
                            c.getInt("peso"),
                            c.getInt("altura"),
                            c.getString("metodoTreino"),
                            c.getString("modoAplicacao"),
                            c.getString("tipoTrabalhoMuscular"),
                            c.getString("intensidade"),
                            c.getString("observacoes"),
                            c.getInt("lido") == 1
                    );

                    // editado, expirado and descricaoTipoPlano are optional keys; when absent, the
                    // TrainingPlanInfo keeps its own defaults.
                    if(c.has("editado")) trainingPlanInfo.editado = c.getInt("editado")==1;
                    if(c.has("expirado")) trainingPlanInfo.expirado = c.getInt("expirado")==1;
                    if(c.has("descricaoTipoPlano")) trainingPlanInfo.descricaoTipoPlano = c.getString("descricaoTipoPlano");

                    // Only type-2 plans raise lastOwnPlan; for example, numEsquema values 2 and 5
                    // on type-2 plans leave it at 5, so the create card proposes 6.
                    if(lastOwnPlan < c.getInt("numEsquema") && c.getInt("fk_idTipoPlanoTreino") == 2)
                        lastOwnPlan = c.getInt("numEsquema");

                    if(c.has("linkImg")) trainingPlanInfo.linkImg = c.getString("linkImg");

                    // With no plan opened yet, the first plan in the response is opened and stored
                    // in lastOpenPlan, so later iterations skip this. After a deletion flagged by
                    // the see-all screen, the plan matching currentPlanId is opened instead and
                    // the flag is cleared.
                    if(LoginUtilities.lastOpenPlan == null || (VirtualGymSeeAllTrainningPlanFragment.planAtualWasDeleted && trainingPlanInfo.id_planoTreino == currentPlanId)) {
                        openTrainingPlan(trainingPlanInfo);
                        VirtualGymSeeAllTrainningPlanFragment.planAtualWasDeleted = false;
                    }

                    // Linear scan for the type with the same id; a plan whose type id matches no
                    // listed type is dropped from every row.
                    for (Type type : trainingPlanInfos.keySet()) {
                        if(type.idTipoPlanoTreino == trainingPlanInfo.idTipoPlanoTreino) {
                            trainingPlanInfos.get(type).add(trainingPlanInfo);
                            break;
                        }
                    }

                }

                // Rows are built only after every plan is grouped, so each row receives its
                // complete list.
                setLayout();

            }
            else{
                // A failure reply may carry its own title and message; otherwise the generic
                // history error strings are used.
                if(jsonResponse.has("title") && jsonResponse.has("message"))
                    new LayoutUtilities.CustomDialog(mainActivity,  jsonResponse.getString("title"), jsonResponse.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                else
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_2),  mainActivity.getSafeString(R.string.trainning_history_3)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }


        } catch (JSONException e) {
            // A malformed body or a missing required key lands here; plans grouped before the
            // error stay in the map, but setLayout is not called, so the screen is not rebuilt.
            e.printStackTrace();
            new LayoutUtilities.CustomDialog(mainActivity,  mainActivity.getSafeString(R.string.trainning_history_2),  mainActivity.getSafeString(R.string.trainning_history_3)).setNegativeLabel( mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
        }

    }

    /**
     * Chooses between two layouts. When only type 1 would produce a row, its plans are split by
     * date into active and inactive rows; otherwise each type with plans, plus types 1 and 2, gets
     * one row.
     */
    private void setLayout() {
        // Clears rows from any earlier load, because reloads call this again on the same
        // container.
        linearLayoutMainContent.removeAllViews();
        try {
            int row = 0;

            int countGymnasticsPlans = 0;
            Type gymAType = null;
            // Counts the rows the multi-row layout would produce: type 1 and type 2 always count,
            // and other types count only with plans. For example, types 1 (3 plans) and 3 (no
            // plans) give 1, so the single-type layout is used; adding type 2 gives 2.
            for (int i = 0; i < listTypes.size(); i++) {
                Type type = listTypes.get(i);
                if (type.idTipoPlanoTreino == 1){
                    countGymnasticsPlans ++;
                    gymAType = type;
                }
                else if (trainingPlanInfos.get(type).size() > 0 || type.idTipoPlanoTreino == 2)
                   countGymnasticsPlans ++;
            }
            // gymAType must be non-null because the single-type layout is built from type 1's
            // list.
            if(countGymnasticsPlans <= 1 && gymAType != null){
                onlyHasProfessionalTrainPlan = true;

                List<TrainingPlanInfo> notExpiredTPI = new ArrayList<TrainingPlanInfo>();
                List<TrainingPlanInfo> expiredTPI = new ArrayList<TrainingPlanInfo>();
                List<TrainingPlanInfo> trainingPlanInfosPerTypes = trainingPlanInfos.get(gymAType);
                for (Iterator<TrainingPlanInfo> iterator = trainingPlanInfosPerTypes.iterator(); iterator.hasNext(); ) {
                    TrainingPlanInfo trainingPlanInfo = iterator.next();
                    // An unparseable date throws ParseException, which leaves this method through
                    // the outer catch, so no more rows are added.
                    Date inicio = simpleDateFormatDataBase.parse(trainingPlanInfo.inicio);
                    Date fim = simpleDateFormatDataBase.parse(trainingPlanInfo.fim);
                    Date currentDate = new Date();
                    // Both bounds are exclusive and fim is midnight of the end day, so on the end
                    // day itself a plan already counts as inactive.
                    if(currentDate.after(inicio) && currentDate.before(fim)) {
                        notExpiredTPI.add(trainingPlanInfo);
                    }
                    else
                        expiredTPI.add(trainingPlanInfo);

                }
                int size = expiredTPI.size();

                // With any inactive plan there are two rows, active at index row and inactive at
                // row + 1, and the active row may be empty.
                if(size>0)
                {
                    createView(gymAType, mainActivity.getSafeString(R.string.active_plans), notExpiredTPI, row, true);
                    createView(gymAType, mainActivity.getSafeString(R.string.de_active_plans), expiredTPI, row+1, true);
                }
                else
                {
                    // When nothing is active and nothing is inactive, the single row takes the
                    // type's own description as its title while the label is hidden.
                    hideLabel = notExpiredTPI.size()==0;
                    showNotify = true;

                    createView(gymAType, notExpiredTPI.size()==0? gymAType.descricao :  mainActivity.getSafeString(R.string.active_plans), notExpiredTPI, row, true);
                }
            }
            else{
                onlyHasProfessionalTrainPlan = false;

                for (int i = 0; i < listTypes.size(); i++) {

                    Type type = listTypes.get(i);

                    // A type-1 row with no plans turns on showNotify, which the adapter reads for
                    // the notify button and the no-goals text.
                    if (type.idTipoPlanoTreino == 1 && trainingPlanInfos.get(type).size() == 0) {
                        showNotify = true;
                    }

                    // Types 1 and 2 always get a row even when empty, so their placeholder cards
                    // (notify and create) can be shown.
                    if ((trainingPlanInfos.get(type).size() > 0) || type.idTipoPlanoTreino == 2 || type.idTipoPlanoTreino == 1) {
                        createView(type, trainingPlanInfos.get(type), row);
                        // row is raised only when a row is added, so each addView index equals the
                        // current child count.
                        row++;
                    }
                }

                if(row <=1)
                    hideLabel = true;

            }

        }catch (Exception e){}
    }

    /**
     * Default row form: the type's description is the title, and type 4 never shows the see-all
     * link.
     */
    private void createView(Type type, List<TrainingPlanInfo> trainingPlanInfosPerTypes, int row) {
        createView(type, type.descricao, trainingPlanInfosPerTypes, row, type.idTipoPlanoTreino != 4);
    }


    /**
     * Inflates one row, sets its title, card list, see-all link and unread badge, and inserts it
     * at index row of the main container.
     */
    private void createView(Type type, String title, List<TrainingPlanInfo> trainingPlanInfosPerTypes, int row, boolean seeAll) {
        View view = LayoutInflater.from(mainActivity).inflate(R.layout.choose_trainning_plan_row, null);
        // The first row gets 20 dp of top padding and every later row 5 dp, converted to pixels
        // for the device density.
        int margin = row == 0?20:5;
        int margin2 = LayoutUtilities.dp2px(mainActivity, margin);
        view.setPadding(0, margin2, 0, 0);


        TextView textViewTypeName = (TextView)view.findViewById(R.id.textViewTypeName);
        TextView textViewSeeAll = (TextView)view.findViewById(R.id.textViewSeeAll);

        RecyclerView listViewFilterCategories = (RecyclerView) view.findViewById(R.id.listViewFilterCategories);
        LinearLayout linearLayoutNotifications = (LinearLayout) view.findViewById(R.id.linearLayoutNotifications);
        TextView labelNumberOfNotifications = (TextView) view.findViewById(R.id.labelNumberOfNotifications);
        textViewTypeName.setVisibility(hideLabel?View.INVISIBLE:View.VISIBLE);

        textViewTypeName.setText(title);
        setRecyclerView(type, title, listViewFilterCategories, trainingPlanInfosPerTypes);

        // The link is hidden when the caller disables it or the row has no real plans, since there
        // would be nothing to list.
        if(!seeAll || trainingPlanInfosPerTypes.size()  == 0){
            textViewSeeAll.setVisibility(View.GONE);
        }
        else{
            textViewSeeAll.setVisibility(View.VISIBLE);
        }

        textViewSeeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                seeAll(title, trainingPlanInfosPerTypes);
            }
        });

        // The badge is kept INVISIBLE rather than GONE at zero, so it still takes up its space in
        // the row.
        linearLayoutNotifications.setVisibility(type.unread == 0?View.INVISIBLE:View.VISIBLE);
        labelNumberOfNotifications.setText(String.valueOf(type.unread));

        // Inserting at index row requires rows to be created in increasing order, which both
        // branches of setLayout follow.
        linearLayoutMainContent.addView(view, row);


    }

    /**
     * The target type id is taken from the first plan with a non-null id; an empty list sends 0.
     */
    private void seeAll(String title,  List<TrainingPlanInfo> trainingPlanInfosPerTypes) {
        int idTipoPlanoTreino = 0;
        for (Iterator<TrainingPlanInfo> iterator = trainingPlanInfosPerTypes.iterator(); iterator.hasNext(); ) {
            TrainingPlanInfo planInfo = iterator.next();
            if(planInfo.id_planoTreino != null)
            {
                idTipoPlanoTreino = planInfo.idTipoPlanoTreino;
                break;
            }
        }


        Fragment uif = new VirtualGymSeeAllTrainningPlanFragment();
        Bundle args = new Bundle();
        args.putInt("idTipoPlanoTreino", idTipoPlanoTreino);
        args.putBoolean("onlyHasProfessionalTrainPlan",onlyHasProfessionalTrainPlan);
        uif.setArguments(args);

        // The see-all screen is opened with the row title as its screen title.
        mainActivity.changeFragment(title, false, uif);
    }

    /**
     * Storing the plan in LoginUtilities.lastOpenPlan is what the reloaded screens use as the plan
     * to show; after that, every fragment is closed and reloaded under the plan-screen title.
     */
    private void openTrainingPlan(TrainingPlanInfo trainingPlanInfo) {
        LoginUtilities.lastOpenPlan = trainingPlanInfo;
        // A title from MenuTitles takes precedence over the bundled string resource.
        String title = MenuTitles.title_Plano_Treino==null? mainActivity.getSafeString(R.string.title_Plano_Treino) : MenuTitles.title_Plano_Treino;
        mainActivity.closeAllFragmentsAndReload(title, title);
    }

    /**
     * Builds the card list from placeholders and real plans: a leading id -1 create card for type
     * 2, the plans, a trailing see-all entry when seeAll is 1, and an id -2 notify card for an
     * empty type 1. For example, type 2 with two plans and seeAll 1 gives four cards.
     */
    private void setRecyclerView(Type type, String title, RecyclerView rv, List<TrainingPlanInfo> trainingPlanInfosPerTypes) {
        List<TrainingPlanInfo> itemsFiltered = new ArrayList<>();

        if(type.idTipoPlanoTreino == 2){
            TrainingPlanInfo trainningPlanInfo = new TrainingPlanInfo( mainActivity.getSafeString(R.string.choose_trainning_plan_1));
            trainningPlanInfo.id_planoTreino = -1;
            itemsFiltered.add(trainningPlanInfo);
        }

        for (TrainingPlanInfo trainingPlanInfo: trainingPlanInfosPerTypes) {
            itemsFiltered.add(trainingPlanInfo);
        }

        if(type.seeAll == 1) {
            // This entry keeps whatever id the String constructor leaves; a null id is rendered by
            // the adapter as the see-all card.
            itemsFiltered.add(new TrainingPlanInfo( mainActivity.getSafeString(R.string.choose_trainning_plan_1)));
        }

        Boolean flag = false;
        // flag makes the adapter inflate the alternate block layout for every card in this row,
        // not only for the notify card.
        if(type.idTipoPlanoTreino == 1 && trainingPlanInfosPerTypes.size() == 0) {
            flag = true;
            TrainingPlanInfo trainningPlanInfo = new TrainingPlanInfo( mainActivity.getSafeString(R.string.choose_trainning_plan_1));
            trainningPlanInfo.id_planoTreino = -2;
            itemsFiltered.add(trainningPlanInfo);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);
        // The adapter receives both the padded list for display and the unpadded plan list, which
        // the see-all card hands to seeAll.
        CustomHorizontalAdapter categoriasAdapter = new CustomHorizontalAdapter(linearLayoutManager, itemsFiltered, title, trainingPlanInfosPerTypes, flag);
        rv.setAdapter(categoriasAdapter);
        rv.setLayoutManager(linearLayoutManager);
    }

    /**
     * Holds the views of one card layout; both block layouts are read through the same ids, so
     * each must define all of them.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View vi;
        CardView cardViewMain;
        CardView cardViewMain2;
        RelativeLayout relativeLayoutMainContent;
        RelativeLayout relativeLayoutSecondContent;
        RelativeLayout relativeLayoutThirdContent;
        RelativeLayout relativeLayoutFourthContent;
        RelativeLayout relativeLayoutNewPlan;
        Button buttonSendNotification;
        TextView textViewNoGoals;
        ImageView imageViewBackground;
        ImageView imageViewBackgroundExpired;
        ImageView imageViewBackgroundBlack;
        TextView textViewObjective;
        TextView textViewDatesIni;
        TextView textViewDatesFin;
        TextView textViewProf;
        TextView textViewState;
        ImageView imageViewMore;

        public ViewHolderFilters(View vi) {
            super(vi);
            this.vi = vi;
            cardViewMain = (CardView) vi.findViewById(R.id.cardViewMain);
            cardViewMain2 = (CardView)this.vi.findViewById(R.id.cardViewMain2);
            relativeLayoutMainContent =  (RelativeLayout)this.vi.findViewById(R.id.relativeLayoutMainContent);
            relativeLayoutSecondContent =  (RelativeLayout)this.vi.findViewById(R.id.relativeLayoutSecondContent);
            relativeLayoutThirdContent =  (RelativeLayout)this.vi.findViewById(R.id.relativeLayoutThirdContent);
            relativeLayoutFourthContent =  (RelativeLayout)this.vi.findViewById(R.id.relativeLayoutFourthContent);
            relativeLayoutNewPlan =  (RelativeLayout)this.vi.findViewById(R.id.relativeLayoutNewPlan);
            buttonSendNotification =  (Button)this.vi.findViewById(R.id.buttonSendNotification);
            textViewNoGoals =  (TextView )this.vi.findViewById(R.id.textViewNoGoals);
            imageViewBackground =  (ImageView )this.vi.findViewById(R.id.imageViewBackground);
            imageViewBackgroundExpired =  (ImageView )this.vi.findViewById(R.id.imageViewBackgroundExpired);
            imageViewBackgroundBlack =  (ImageView )this.vi.findViewById(R.id.imageViewBackgroundBlack);
            textViewObjective =  (TextView )this.vi.findViewById(R.id.textViewObjective);
            textViewDatesIni =  (TextView )this.vi.findViewById(R.id.textViewDatesIni);
            textViewDatesFin =  (TextView )this.vi.findViewById(R.id.textViewDatesFin);
            textViewProf =  (TextView )this.vi.findViewById(R.id.textViewProf);
            textViewState =  (TextView )this.vi.findViewById(R.id.textViewState);
            imageViewMore =  (ImageView )this.vi.findViewById(R.id.imageViewMore);
        }
    }

    /**
     * Adapter for one row's horizontal card list; items includes placeholder entries, and
     * itemsNotFiltered holds only the real plans of that row.
     */
    class CustomHorizontalAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;
        List<TrainingPlanInfo> itemsNotFiltered;
        List<TrainingPlanInfo> items;
        String title;
        Boolean flag;

        public CustomHorizontalAdapter( LinearLayoutManager linearLayoutManager, List<TrainingPlanInfo> items, String title, List<TrainingPlanInfo> itemsNotFiltered, Boolean flag) {
            super();
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
            this.itemsNotFiltered = itemsNotFiltered;
            this.title = title;
            this.flag = flag;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(mainActivity)
                    .inflate(R.layout.choose_trainning_plan_block, viewGroup, false);

            // The choice depends only on the row-wide flag, so every card in a row uses the same
            // layout.
            if (flag) {
                itemView = LayoutInflater.from(mainActivity)
                        .inflate(R.layout.choose_trainning_plan_block_2, viewGroup, false);
            }

            return new ViewHolderFilters(itemView);
        }

        /**
         * Binds one card. It first picks which inner view will be visible and sets its side
         * margins, then hides all four content areas, and finally shows and wires only the one
         * matching the entry's id.
         */
        @Override
        public void onBindViewHolder(final ViewHolderFilters viewHolder, int position) {
            final TrainingPlanInfo trainingPlanInfo = items.get(position);


            // The view chosen here must match the content area shown below so that the margins
            // land on the visible card: a real id uses cardViewMain, -1 the create area, -2 the
            // notify area, and null the see-all area.
            View cardViewMain = viewHolder.cardViewMain;
            if(trainingPlanInfo.id_planoTreino != null && trainingPlanInfo.id_planoTreino != -1)
                cardViewMain = viewHolder.cardViewMain;
            else if(trainingPlanInfo.id_planoTreino != null && trainingPlanInfo.id_planoTreino == -1)
                cardViewMain = viewHolder.relativeLayoutThirdContent;
            else if(trainingPlanInfo.id_planoTreino != null && trainingPlanInfo.id_planoTreino == -2)
                cardViewMain = viewHolder.relativeLayoutFourthContent;
            else
                cardViewMain = viewHolder.relativeLayoutSecondContent;

            // Set on every bind because holders are recycled; the button is shown when either the
            // layout flag or the server flag is on.
            viewHolder.buttonSendNotification.setVisibility(showNotify || showNotifyButtonOnNoPlans?View.VISIBLE:View.GONE);
            // The no-goals text is changed only while showNotify is off; otherwise the layout's
            // default text stays.
            if(!showNotify)
                viewHolder.textViewNoGoals.setText(R.string.all_expired);
            // The first card gets 20 dp left and 5 dp right, the last 5 dp and 10 dp, and the
            // others 5 dp on each side; a single-card row takes the first-card branch. The cast
            // assumes the chosen view's parent is a RelativeLayout.
            if(position == 0){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardViewMain.getLayoutParams();
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 20), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
                cardViewMain.setLayoutParams(params);
            }
            else if(position + 1 == getItemCount()){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardViewMain.getLayoutParams();
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 10), 0);
                cardViewMain.setLayoutParams(params);
            }
            else{
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardViewMain.getLayoutParams();
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
                cardViewMain.setLayoutParams(params);
            }

            // All areas are reset to GONE because a recycled holder may still show the area of its
            // previous entry.
            viewHolder.relativeLayoutMainContent.setVisibility(View.GONE);
            viewHolder.relativeLayoutSecondContent.setVisibility(View.GONE);
            viewHolder.relativeLayoutThirdContent.setVisibility(View.GONE);
            viewHolder.relativeLayoutFourthContent.setVisibility(View.GONE);


            // Only real plans reach this branch; placeholder ids -1 and -2 and null ids are
            // handled below.
            if(trainingPlanInfo.id_planoTreino != null && trainingPlanInfo.id_planoTreino != -1 && trainingPlanInfo.id_planoTreino != -2) {
                viewHolder.relativeLayoutMainContent.setVisibility(View.VISIBLE);

                viewHolder.textViewObjective.setText(TrainPlanUtilities.getTrainPlanTitleByPlan( mainActivity, trainingPlanInfo, false));
                viewHolder.textViewDatesIni.setText(trainingPlanInfo.inicio);
                viewHolder.textViewDatesFin.setText(trainingPlanInfo.fim);
                viewHolder.textViewProf.setText(trainingPlanInfo.professor);

                try {
                    Date inicio = simpleDateFormatDataBase.parse(trainingPlanInfo.inicio);
                    Date fim = simpleDateFormatDataBase.parse(trainingPlanInfo.fim);
                    Date currentDate = new Date();
                    // The current plan outranks the date-based badges. The new badge needs an
                    // in-range, unread, unedited plan, and the edited badge an in-range, unread,
                    // edited one. Every branch resets padding, radius and badge visibility so
                    // recycled cards carry no stale style.
                    if(trainingPlanInfo.id_planoTreino == currentPlanId) {
                        viewHolder.relativeLayoutMainContent.setPadding(LayoutUtilities.dp2px( mainActivity, 3),
                                LayoutUtilities.dp2px( mainActivity, 3),
                                LayoutUtilities.dp2px( mainActivity, 3),
                                LayoutUtilities.dp2px( mainActivity, 3));
                        viewHolder.cardViewMain2.setRadius(LayoutUtilities.dp2px(mainActivity, 2));
                        viewHolder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);
                        // Among the badge's children, the image with imageViewNewPlanImg gets the
                        // icon and every other child gets the colour; a child that is not an
                        // ImageView fails the cast and is skipped.
                        for (int i = 0; i < viewHolder.relativeLayoutNewPlan.getChildCount(); i++) {
                            try {
                                ImageView img = (ImageView) viewHolder.relativeLayoutNewPlan.getChildAt(i);
                                if (img.getId() == R.id.imageViewNewPlanImg) {
                                    img.setImageResource(R.drawable.icon_play_white);
                                } else {
                                    img.setBackgroundColor(Color.parseColor("#00C873"));
                                }
                            } catch (Exception e) {
                            }
                        }
                        viewHolder.textViewState.setVisibility(View.VISIBLE);
                        viewHolder.textViewState.setText(mainActivity.getSafeString(R.string.current_plan_label).toUpperCase(VirtualGymMainLoginActivity.getMyLocale()));
                    }
                    else if (currentDate.after(inicio) && currentDate.before(fim) && !trainingPlanInfo.lido && !trainingPlanInfo.editado) {
                        viewHolder.relativeLayoutMainContent.setPadding(0,0,0,0);
                        viewHolder.cardViewMain2.setRadius(LayoutUtilities.dp2px( mainActivity, 5));
                        viewHolder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);
                        for (int i = 0; i < viewHolder.relativeLayoutNewPlan.getChildCount(); i++) {
                            try {
                                ImageView img = (ImageView) viewHolder.relativeLayoutNewPlan.getChildAt(i);
                                if (img.getId() == R.id.imageViewNewPlanImg) {
                                    img.setImageResource(R.drawable.icon_new_tp);
                                } else {
                                    img.setBackgroundColor(Color.parseColor("#D42042"));
                                }
                            } catch (Exception e) {
                            }
                        }
                        viewHolder.textViewState.setVisibility(View.VISIBLE);
                        viewHolder.textViewState.setText(mainActivity.getSafeString(R.string.new_plan_label).toUpperCase(VirtualGymMainLoginActivity.getMyLocale()));
                    }
                    else if (currentDate.after(inicio) && currentDate.before(fim) && !trainingPlanInfo.lido && trainingPlanInfo.editado) {
                        viewHolder.relativeLayoutMainContent.setPadding(0,0,0,0);
                        viewHolder.cardViewMain2.setRadius(LayoutUtilities.dp2px( mainActivity, 5));
                        viewHolder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);
                        for (int i = 0; i < viewHolder.relativeLayoutNewPlan.getChildCount(); i++) {
                            try {
                                ImageView img = (ImageView) viewHolder.relativeLayoutNewPlan.getChildAt(i);
                                if (img.getId() == R.id.imageViewNewPlanImg) {
                                    img.setImageResource(R.drawable.icon_edited_tp);
                                } else {
                                    img.setBackgroundColor(Color.parseColor("#F8BC09"));
                                }
                            } catch (Exception e) {
                            }
                        }
                        viewHolder.textViewState.setVisibility(View.VISIBLE);
                        viewHolder.textViewState.setText(mainActivity.getSafeString(R.string.edited_plan_label).toUpperCase(VirtualGymMainLoginActivity.getMyLocale()));
                    }
                    else{
                        viewHolder.relativeLayoutMainContent.setPadding(0,0,0,0);
                        viewHolder.cardViewMain2.setRadius(LayoutUtilities.dp2px( mainActivity, 5));
                        viewHolder.relativeLayoutNewPlan.setVisibility(View.GONE);
                        viewHolder.textViewState.setVisibility(View.GONE);
                    }

                    // Inside this branch the id is non-null, so index 1 is always picked; the
                    // chosen resource is passed with linkImg to the Glide loader.
                    int icon = trainingPlanInfo.id_planoTreino==null? 0 : 1;
                    List<Integer> iconsResource = new ArrayList<>();
                    iconsResource.add(R.drawable.userhome);
                    iconsResource.add(R.drawable.userhome);
                    // The drawable is looked up by the name LayoutUtilities builds from
                    // numEsquema; getIdentifier returns 0 when no drawable has that name.
                    String numEsquema = LayoutUtilities.getTrainingPlanImg(trainingPlanInfo.numEsquema);
                    int resID = mainActivity.getResources().getIdentifier(numEsquema ,"drawable", mainActivity.getPackageName());

                    // The image source is chosen in this order: remote linkImg, then the drawable
                    // derived from numEsquema when imgResource is null, then imgResource.
                    if(trainingPlanInfo.linkImg != null)
                        LayoutUtilities.loadImageWithGlide( mainActivity, iconsResource.get(icon), trainingPlanInfo.linkImg, viewHolder.imageViewBackground, null);
                    else if(trainingPlanInfo.imgResource == null) viewHolder.imageViewBackground.setImageResource(resID);
                    else viewHolder.imageViewBackground.setImageResource(trainingPlanInfo.imgResource);

                    // The expired overlay follows the server's expirado flag, not the date
                    // comparison above.
                    if(trainingPlanInfo.expirado) {
                        viewHolder.imageViewBackgroundExpired.setVisibility(View.VISIBLE);
                        viewHolder.imageViewBackground.setVisibility(View.VISIBLE);
                        viewHolder.imageViewBackgroundBlack.setImageResource(R.drawable.overlay_exercise_img_4);
                    }
                    else{
                        viewHolder.imageViewBackgroundExpired.setVisibility(View.GONE);
                        viewHolder.imageViewBackground.setVisibility(View.VISIBLE);
                        viewHolder.imageViewBackgroundBlack.setImageResource(R.drawable.overlay_exercise_img_2);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                viewHolder.vi.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        openTrainingPlan(trainingPlanInfo);
                    }
                });
            }
            else if(trainingPlanInfo.id_planoTreino != null && trainingPlanInfo.id_planoTreino == -1){
                viewHolder.relativeLayoutThirdContent.setVisibility(View.VISIBLE);

                viewHolder.vi.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {


                        Fragment uif = new VirtualGymCreateTrainningPlanFragment();
                        Bundle args = new Bundle();
                        // The new plan's numEsquema is one past the highest type-2 numEsquema
                        // seen; for example, lastOwnPlan 4 proposes 5.
                        args.putInt("numEsquema", lastOwnPlan + 1);
                        uif.setArguments(args);

                        mainActivity.changeFragment( mainActivity.getSafeString(R.string.create_train_plan_title), false, uif);
                    }
                });
            }
            else if(trainingPlanInfo.id_planoTreino != null && trainingPlanInfo.id_planoTreino == -2){
                viewHolder.relativeLayoutFourthContent.setVisibility(View.VISIBLE);

                // On the notify card only the button is clickable; the card itself has no listener
                // in this branch.
                viewHolder.buttonSendNotification.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        String dest = "";
                        String destNum = "";
                        // The recipient is the manager stored under key 3, else the one under key
                        // 0; when neither exists, both strings stay empty.
                        if(LoginUtilities.allManagers.containsKey(3))
                        {
                            LoginUtilities.Manager currentManager = LoginUtilities.allManagers.get(3);
                            dest = currentManager.nickname;
                            destNum = String.valueOf(currentManager.fk_numFuncionario);
                        }
                        else if(LoginUtilities.allManagers.containsKey(0))
                        {
                            LoginUtilities.Manager currentManager = LoginUtilities.allManagers.get(0);
                            dest = currentManager.nickname;
                            destNum = String.valueOf(currentManager.fk_numFuncionario);
                        }

                        Fragment fragment =  new VirtualGymSendNewNotificationFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("clientManager", dest);
                        bundle.putString("clientManagerNum", destNum);
                        bundle.putBoolean("changeDest", false);
                        fragment.setArguments(bundle);

                        mainActivity.changeFragment( mainActivity.getSafeString(R.string.new_message_title), false, fragment);
                    }
                });
            }
            else{
                viewHolder.relativeLayoutSecondContent.setVisibility(View.VISIBLE);

                viewHolder.vi.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The see-all card opens the list of this row's real plans under the row
                        // title.
                        seeAll(title, itemsNotFiltered);
                    }
                });
            }


            // The menu is built from three parallel lists, where index i of strings, ints and
            // actions describes one entry, so additions must stay in step. Types other than 2
            // offer clone; type 2 offers edit, plus delete when the plan is not current; every
            // type also offers view.
            viewHolder.imageViewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    final CustomBottomDialog dialog = new CustomBottomDialog( mainActivity);
                    List<String> strings = new ArrayList<>();
                    List<Integer> ints = new ArrayList<>();
                    List<View.OnClickListener> actions = new ArrayList<>();
                    if(trainingPlanInfo.idTipoPlanoTreino != 2){

                        strings.add( mainActivity.getSafeString(R.string.clone));
                        ints.add(R.drawable.clonar_plano);
                        actions.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view2) {
                                TrainPlanUtilities.cloneTrainPlan( mainActivity, trainingPlanInfo);
                                dialog.dismissDialog();
                            }
                        });

                    }
                    else{
                        if(trainingPlanInfo.id_planoTreino != currentPlanId ) {
                            strings.add( mainActivity.getSafeString(R.string.delete_plan_label));
                            ints.add(R.drawable.eliminar_180);
                            actions.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View view2) {
                                    dialog.dismissDialog();
                                }
                            });
                        }

                        strings.add( mainActivity.getSafeString(R.string.edit_plan_label));
                        ints.add(R.drawable.editar_180);
                        actions.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view2) {
                                TrainPlanUtilities.editTrainPlan( mainActivity, trainingPlanInfo);
                                dialog.dismissDialog();
                            }
                        });

                    }
                    strings.add( mainActivity.getSafeString(R.string.see_plan_label));
                    ints.add(R.drawable.ver_plano);
                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {
                            openTrainingPlan(trainingPlanInfo);
                            dialog.dismissDialog();
                        }
                    });

                    dialog.setUPDialog(strings, ints, actions);
                    dialog.showDialog();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts placeholder entries as well as plans, which the last-card margin check relies
            // on.
            return items.size();
        }
    }

    /**
     * Static and cleared by onCreateView, so update() does nothing until some instance has done
     * its first load.
     */
    static boolean firstTime = true;
    @Override
    public void update() {
        if(!firstTime)
            getAllTrainingPlanInfo();
    }

    /**
     * Reloads only when the see-all screen has flagged a deletion, then clears the flag so the
     * next call does not reload again.
     */
    @Override
    public void updateAlways() {
        if(VirtualGymSeeAllTrainningPlanFragment.planWasDeleted) {
            getAllTrainingPlanInfo();
            VirtualGymSeeAllTrainningPlanFragment.planWasDeleted = false;
        }
    }

    /**
     * Treats the given string as a history response; the collections are replaced first because
     * processResponse adds to them instead of clearing them.
     */
    @Override
    public void receiveData(String data) {
        trainingPlanInfos = new HashMap<Type,List<TrainingPlanInfo>>();
        listTypes = new ArrayList<Type>();
        processResponse(data);
    }
}

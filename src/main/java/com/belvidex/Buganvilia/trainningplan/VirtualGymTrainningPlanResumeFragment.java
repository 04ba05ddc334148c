/*
 * Shows the summary of one finished training session: its scheme number, objective, duration, end
 * date and one card per plan item that has evolution types for its group. onCreateView reads the
 * session arguments and then fills planoTreino in one of two ways. When fromFinish is false, it
 * requests the session from the API and parses the reply with preencherExerciciosPlanoTreino,
 * which also stores the evolution-type map in the ListaPlanoTreino singleton. When fromFinish is
 * true, it copies exercises already held by that singleton. Both paths end in setLayout, which
 * reads planoTreino and the singleton's map, so importarAssets must already have bound the views
 * and date formats.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.AulasGrupo;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.EvolucaosPlanoTreino;
import com.belvidex.Buganvilia.library.Exercicio;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.SubPlanoTreino;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTrainningPlanResumeFragment extends Fragment {
    /**
     * Identifies the session being summarised. It is sent to the API and used on both paths to
     * keep only the records whose fk_idClientesHistoricoTreinosAtividadesGrupo matches it.
     * Defaults to 0 when no argument is given.
     */
    int idClientesHistoricoTreinosAtividadesGrupo = 0;
    /**
     * Start and end timestamps in the "yyyy-MM-dd HH:mm:ss" form that simpleDateFormatDataBase
     * parses. They come from the arguments or the API reply. While either one is empty, parsing
     * fails and setLayout leaves the time and date labels unset.
     */
    String data_registo = "";
    String data_finalizacao = "";
    public boolean fromFinish = false;
    public static boolean fromFinalize = false;
    /**
     * When true, setLayout hides the apply bar and its shadow and passes the flag to the bottom
     * menu.
     */
    public boolean hideFeito = false;
    SimpleDateFormat simpleDateFormatDataBase, simpleDateFormatDisplay;
    /**
     * Items shown in the summary. Exercises are kept only if they have a record for this session
     * or are marked finalized. Group activities from the API are always added.
     */
    private ArrayList<SubPlanoTreino> planoTreino;
    String objectivo = "";
    /**
     * Scheme number as text. setLayout shows it with "º" appended.
     */
    String numEsquema = "0";

    //objects
    LinearLayout linearLayoutNotFinishExercises;
    ImageView imageViewLegend;
    private String plano;

    TextView textViewPlan, textViewScheme, textViewDate, textViewTime;


    Button buttonSendNotification, buttonApply;
    TextView textViewNoGoals;
    RelativeLayout relativeLayoutNoGoal;
    View viewShadow;
    LinearLayout linearLayoutApply;
    //Plan Preferences
    SharedPreferences prefs;

    //Diverse
    LayoutInflater inflater;
    MainActivity mainActivity;


    //DialogBox
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * <H1>importar objectos do layout</H1><br>
     * Fazer find dos objectos identificados pelos ids
     *
     * @param rootView View
     */
    public void importarAssets(View rootView) {
        // Progress dialog instance taken from LayoutUtilities, shown while the API request runs.
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        //Plan Preferences
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewScheme = (TextView) rootView.findViewById(R.id.textViewScheme);
        textViewPlan = (TextView) rootView.findViewById(R.id.textViewPlan);
        textViewTime = (TextView) rootView.findViewById(R.id.textViewTime);
        textViewDate = (TextView) rootView.findViewById(R.id.textViewDate);


        linearLayoutNotFinishExercises = (LinearLayout) rootView.findViewById(R.id.linearLayoutNotFinishExercises);

        buttonApply = (Button) rootView.findViewById(R.id.buttonApply);

        imageViewLegend = (ImageView) rootView.findViewById(R.id.imageViewLegend);

        viewShadow = (View) rootView.findViewById(R.id.viewShadow);
        linearLayoutApply = (LinearLayout) rootView.findViewById(R.id.linearLayoutApply);

        relativeLayoutNoGoal = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = (TextView) rootView.findViewById(R.id.textViewNoGoals);
        buttonSendNotification = (Button) rootView.findViewById(R.id.buttonSendNotification);

        // The database format must match data_registo and data_finalizacao exactly. The display
        // format is used only for the end date label.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.trainning_plan_resume, container, false);
        // Assigned before importarAssets, which needs the activity to open the preferences.
        mainActivity = ((MainActivity) getActivity());
        importarAssets(rootView);
        // Every key has a default, so missing arguments give plan "A", session 0, empty dates and
        // scheme "0".
        if (getArguments() != null) {
            plano = getArguments().getString("plano", "A");
            idClientesHistoricoTreinosAtividadesGrupo = getArguments().getInt("idClientesHistoricoTreinosAtividadesGrupo", 0);
            hideFeito = getArguments().getBoolean("hideFeito", false);
            fromFinish = getArguments().getBoolean("fromFinish", false);
            objectivo = getArguments().getString("objectivo", "");
            numEsquema = getArguments().getString("numEsquema", "0");

            data_registo = getArguments().getString("data_registo", "");
            data_finalizacao = getArguments().getString("data_finalizacao", "");
        }
        // Without fromFinish the data is loaded from the server asynchronously. Otherwise it is
        // built from the singleton and rendered straight away.
        if (!fromFinish) {
            getTrainingPlanInformationById();
        } else {
            //Check if have lastResult
            ListaPlanoTreino listaPlanoTreino = ListaPlanoTreino.getSingletonInstance();
            // Only Exercicio items are copied here, each rebuilt through createExercise. Group
            // activities held by the singleton are not carried over on this path.
            planoTreino = new ArrayList<>();
            for (SubPlanoTreino subPlanoTreino : listaPlanoTreino.receberListaExercicios(plano)) {
                if (subPlanoTreino instanceof Exercicio) {
                    Exercicio exercicio = (Exercicio) subPlanoTreino;
                    SubPlanoTreino newspt = createExercise(subPlanoTreino.getPlano(), subPlanoTreino.getNome(), subPlanoTreino.getSequencia(), subPlanoTreino.getEspecificacao(), subPlanoTreino.getIdExercicio(), subPlanoTreino.getObservacoes(), exercicio.idGruposPlanoTreino,
                            exercicio.url, exercicio.descGrupo, subPlanoTreino.numeroMaqNew, subPlanoTreino.ultimaAlteracaoMedia, exercicio.params);
                    //Add last record
                    for (SubPlanoTreino.Record aux : subPlanoTreino.getLastRecord()) {
                        // Keeps only the records that belong to this session, so records from
                        // other sessions of the same exercise are dropped.
                        if (aux.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(idClientesHistoricoTreinosAtividadesGrupo))
                            newspt.addLastRecord(aux);
                    }
                    newspt.setVideo(subPlanoTreino.getVideo());
                    newspt.setFinalizado(subPlanoTreino.getFinalizado());
                    newspt.setId_planoExercicio(subPlanoTreino.id_planoExercicio);
                    // Same inclusion rule as the API path: the copy is kept only if it has a
                    // matching record or is finalized.
                    if ((newspt.getLastRecord() != null && newspt.getLastRecord().size() > 0) || newspt.getFinalizado())
                        planoTreino.add(newspt);
                }
            }
            // Unlike the API path, the data is local, so the layout is built synchronously before
            // the view is returned.
            setLayout();
        }
        return rootView;
    }

    /**
     * <H1>Pedido aos dados do plano de Treino</H1><br>
     * Faz um pedido de um plano de treino á api
     */
    private void getTrainingPlanInformationById() {
        //Show DialogBox
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // Cleared before the request so that preencherExerciciosPlanoTreino appends to an empty
        // list.
        planoTreino = new ArrayList<>();
        //Construir informação para o Servidor
        RequestParams params = new RequestParams();
        // An empty numSocio is sent when the preference is absent.
        params.put("numSocio", prefs.getString("numSocio", ""));
        params.put("idClientesHistoricoTreinosAtividadesGrupo", idClientesHistoricoTreinosAtividadesGrupo);
        params.put("version", ConstantsNew.trainPlanVersion);
        // The token is stored on RestClient before the call. The literal "accessToken" is used
        // when no token is saved.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getTrainingPlanInformationById", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // The reply body is decoded as UTF-8 before JSON parsing.
                        String responseString = new String(response, StandardCharsets.UTF_8);
                        //Verificar Response
                        JSONObject jObj;
                        try {
                            jObj = new JSONObject(responseString);
                            // A missing success key throws JSONException, which is handled by the
                            // catch block below.
                            Integer value = jObj.getInt("successGetTrainingPlanInformationById");

                            // Only 1 counts as success. Any other value shows the server's dialog
                            // or the generic connection dialog.
                            if (value == 1) {
                                // A parse failure shows the connection dialog, but setLayout still
                                // runs with whatever fields and items were parsed before the
                                // exception.
                                if (!preencherExerciciosPlanoTreino(responseString)) {
                                    //Aviso de erro de conecção ( teimar )
                                    LayoutUtilities.CustomDialog cd = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                                    cd.showDialog();
                                }
                                setLayout();
                                //Hide Dialog
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        customProgres.hideProgress();
                                    }
                                }, 50);
                            } else {
                                // The server's own title and message are shown only when both keys
                                // exist. Otherwise the generic connection text is used.
                                if (jObj.has("title") && jObj.has("message")) {
                                    LayoutUtilities.CustomDialog cd = new LayoutUtilities.CustomDialog(mainActivity, jObj.getString("title"), jObj.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                                    cd.showDialog();
                                } else {
                                    //Aviso de erro de conecção ( teimar )
                                    LayoutUtilities.CustomDialog cd = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                                    cd.showDialog();
                                }
                                //Hide Dialog
                                customProgres.hideProgress();
                            }
                        } catch (JSONException e) {
                            // A malformed reply or a missing success key ends here: the generic
                            // dialog is shown and setLayout is not called.
                            e.printStackTrace();
                            //Aviso de erro de conecção ( teimar )
                            LayoutUtilities.CustomDialog cd = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                            cd.showDialog();
                            //Hide Dialog
                            customProgres.hideProgress();
                        }
                        // Runs after every success-callback outcome, including the JSON error
                        // branch.
                        LayoutUtilities.checkForGoalMessage(mainActivity);
                    }

                    // On HTTP failure only the dialog is shown and the spinner hidden. The view
                    // keeps its inflated defaults.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        //Aviso de erro de conecção ( teimar )
                        LayoutUtilities.CustomDialog cd = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        // Same generic connection dialog as the parse-error branches, with one
                        // negative button and no listener.
                        cd.showDialog();
                        //Hide Dialog
                        customProgres.hideProgress();
                    }
                });
    }

    /**
     * <H1>Preencher os dados do plano de Treino</H1><br>
     * Faz o parse do Json de resposta da Api e preenche o plano de Treino, os resultados e os tipos de evolução de treinos.
     *
     * @param response String (json de resposta da Api)
     * @return boolean ( true se tiver sucesso, false em caso de erro )
     */
    public boolean preencherExerciciosPlanoTreino(String response) {
        // Any JSONException in this block returns false. Fields already assigned and items already
        // appended to planoTreino are kept.
        try {
            // These optional top-level keys overwrite the values taken from the arguments only
            // when present.
            if (new JSONObject(response).has("data_registo")) {
                data_registo = new JSONObject(response).getString("data_registo");
            }

            if (new JSONObject(response).has("data_finalizacao")) {
                data_finalizacao = new JSONObject(response).getString("data_finalizacao");
            }

            // The objective is taken from the first row of getDataTrainingPlan only. Later rows
            // are ignored.
            if (new JSONObject(response).has("getDataTrainingPlan")) {
                JSONArray getDataTrainingPlan = new JSONObject(response).getJSONArray("getDataTrainingPlan");
                if (getDataTrainingPlan.length() > 0) {
                    if (getDataTrainingPlan.getJSONObject(0).has("Objectivo")) {
                        objectivo = getDataTrainingPlan.getJSONObject(0).getString("Objectivo");
                    }
                }
            }

            // planExercises is required. If it is absent, the method returns false.
            JSONArray planExercises = new JSONObject(response).getJSONArray("planExercises");
            for (int i = 0; i < planExercises.length(); i++) {
                JSONObject jObjPlanExercises = planExercises.getJSONObject(i);
                // numEsquema is read inside the loop, so it is updated only when the list has at
                // least one entry.
                if (new JSONObject(response).has("numEsquema")) {
                    numEsquema = new JSONObject(response).getString("numEsquema");
                }
                // exerciseMainCategory overrides typePlan unless it is missing or is the text
                // "null". For example, typePlan 3 with exerciseMainCategory "7" gives 7, and with
                // "null" it stays 3.
                int typePlan = jObjPlanExercises.getInt("typePlan");
                if (jObjPlanExercises.has("exerciseMainCategory") && !jObjPlanExercises.getString("exerciseMainCategory").equals("null")) {
                    typePlan = jObjPlanExercises.getInt("exerciseMainCategory");
                }
                SubPlanoTreino newspt;

                // A type of -1 builds a group activity, which is added to the list at once
                // whatever its records. Record and flag handling below still applies to the same
                // object.
                if (typePlan == -1) {//-1 == AtivGrupos
                    newspt = new AulasGrupo(jObjPlanExercises.getString("plano"), jObjPlanExercises.getString("nome"),
                            jObjPlanExercises.getString("sequencia"), jObjPlanExercises.getString("dia_semana"),
                            jObjPlanExercises.getString("hora"), jObjPlanExercises.getString("duracao"),
                            jObjPlanExercises.getString("gasto_calorico"), jObjPlanExercises.getString("localAtividade"),
                            jObjPlanExercises.getString("nickname"), jObjPlanExercises.getString("numFuncionario"),
                            jObjPlanExercises.getString("descricao_breve"), jObjPlanExercises.getString("code"),
                            jObjPlanExercises.getString("lotacaoTotal"), jObjPlanExercises.getString("especificacao"),
                            jObjPlanExercises.getString("id"), jObjPlanExercises.getString("observacoes"));
                    planoTreino.add(newspt);
                } else {
                    // Stays null when the key is absent, so createExercise leaves the Exercicio's
                    // own value in place.
                    String ultimaAlteracaoMedia = null;
                    if (jObjPlanExercises.has("ultimaAlteracaoMedia"))
                        ultimaAlteracaoMedia = jObjPlanExercises.getString("ultimaAlteracaoMedia");

                    ArrayList<Exercicio.PrescriptionParam> params = new ArrayList<>();
                    // prescriptionValues is required for exercises. Each entry becomes a tag,
                    // parameter and prescribed value, kept in reply order.
                    JSONArray prescriptionValues = jObjPlanExercises.getJSONArray("prescriptionValues");
                    for (int j = 0; j < prescriptionValues.length(); j++) {
                        JSONObject object = (JSONObject) prescriptionValues.get(j);
                        Exercicio.PrescriptionParam p = new Exercicio.PrescriptionParam(
                                object.getString("tag"),
                                object.getString("parametro"),
                                object.getString("valorPrescrito")
                        );
                        params.add(p);
                    }

                    //Put data as a exercise in the ListaPlanoTreino
                    newspt = createExercise(jObjPlanExercises.getString("plano"), jObjPlanExercises.getString("nome"),
                            jObjPlanExercises.getString("sequencia"), jObjPlanExercises.getString("especificacao"),
                            jObjPlanExercises.getString("id"), jObjPlanExercises.getString("observacoes"), typePlan,
                            jObjPlanExercises.getString("imageUrl"), jObjPlanExercises.getString("typePlanDesc"),
                            jObjPlanExercises.getString("numeroMaq"), ultimaAlteracaoMedia, params);
                }

                //Get Record
                JSONArray lastRecords = jObjPlanExercises.getJSONArray("lastRecords");
                // Only records for this session are attached. A "null" serie becomes 1, so a
                // record with serie "null" is stored as series 1 and one with 3 keeps 3.
                for (int j = 0; j < lastRecords.length(); j++) {
                    JSONObject jObjLastRecord = (JSONObject) lastRecords.get(j);
                    if (jObjLastRecord.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo") == idClientesHistoricoTreinosAtividadesGrupo) {
                        int serie = 1;
                        if (!jObjLastRecord.getString("serie").equals("null")) {
                            serie = jObjLastRecord.getInt("serie");
                        }
                        newspt.addLastRecord(new SubPlanoTreino.Record(   //AdicionarRecord ao exercicio correspondente
                                jObjLastRecord.getInt("id"),
                                jObjLastRecord.getInt("fk_idRelacaoEvolucaoGruposTreino"),
                                jObjLastRecord.getString("registo"),
                                jObjLastRecord.getInt("idEvolucoesTreino"),
                                jObjLastRecord.getString("descricao"),
                                jObjLastRecord.getString("iconName"),
                                jObjLastRecord.getString("abreviaturaDescricao"),
                                serie,
                                jObjLastRecord.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"),
                                jObjLastRecord.getInt("sequencia")));
                    }
                }
                // These setters run after group activities were already added, so they also affect
                // the listed object.
                newspt.setVideo(jObjPlanExercises.getString("hasVideo"));
                newspt.setFinalizado(jObjPlanExercises.getString("finalizado").equals("1"));
                newspt.setId_planoExercicio(Integer.parseInt(jObjPlanExercises.getString("id_planoExercicio")));
                //Add Exercice to list
                if (typePlan != -1 && ((newspt.getLastRecord() != null && newspt.getLastRecord().size() > 0) || newspt.getFinalizado()))
                    planoTreino.add(newspt);
            }

            //Preencher dados do gráfico de evoluções de treinos
            JSONArray jArrayEvolutionsTypes = new JSONObject(response).getJSONArray("evolutionsTypes");
            // Groups evolution types by idGruposPlanoTreino. For example, two rows with code 5 and
            // one with code 8 give {5: [a, b], 8: [c]}, keeping row order within each list.
            HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino = new HashMap<>();
            for (int i = 0; i < jArrayEvolutionsTypes.length(); i++) {
                JSONObject jObjEvolutionsTypes = jArrayEvolutionsTypes.getJSONObject(i);
                Integer code = jObjEvolutionsTypes.getInt("idGruposPlanoTreino");
                EvolucaosPlanoTreino evolucaosPlanoTreino = new EvolucaosPlanoTreino(
                        jObjEvolutionsTypes.getInt("idRelacaoEvolucaoGruposTreino"),
                        code,
                        jObjEvolutionsTypes.getString("descricaoGrupoTreino"),
                        jObjEvolutionsTypes.getString("chartIndex"),
                        jObjEvolutionsTypes.getInt("idEvolucoesTreino"),
                        jObjEvolutionsTypes.getString("descricao"),
                        jObjEvolutionsTypes.getString("iconName"),
                        jObjEvolutionsTypes.getString("abreviaturaDescricao"),
                        jObjEvolutionsTypes.getString("tipoResposta"),
                        jObjEvolutionsTypes.getString("regex"));
                if (evolucoesPlanoTreino.containsKey(code)) {
                    evolucoesPlanoTreino.get(code).add(evolucaosPlanoTreino);
                } else {
                    evolucoesPlanoTreino.put(code, new ArrayList<EvolucaosPlanoTreino>());
                    evolucoesPlanoTreino.get(code).add(evolucaosPlanoTreino);
                }
            }
            // Replaces the singleton's map. setLayout reads the map from there, not from this
            // method.
            ListaPlanoTreino.getSingletonInstance().setEvolucoesPlanoTreino(evolucoesPlanoTreino);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds an Exercicio from the given values. It sets the machine number, overwrites
     * ultimaAlteracaoMedia only when the value is non-null, and appends the prescription params in
     * list order.
     */
    private SubPlanoTreino createExercise(String plano, String nome, String sequencia, String especificacao, String id, String observacoes, int typePlan, String url, String typePlanDesc, String numeroMaq, String ultimaAlteracaoMedia, ArrayList<Exercicio.PrescriptionParam> params) {
        Exercicio newspt = new Exercicio(plano, nome, sequencia, especificacao,
                id, observacoes, typePlan, url, typePlanDesc);
        newspt.numeroMaqNew = numeroMaq;
        if (ultimaAlteracaoMedia != null)
            newspt.ultimaAlteracaoMedia = ultimaAlteracaoMedia;
        for (Exercicio.PrescriptionParam p : params) {
            newspt.addParam(p);
        }
        return newspt;
    }

    private void setLayout() {

        // The toolbar title is the plan identifier, "A" by default.
        mainActivity.changeTitle(plano);

        viewShadow.setVisibility(hideFeito ? View.GONE : View.VISIBLE);
        linearLayoutApply.setVisibility(hideFeito ? View.GONE : View.VISIBLE);
        // The bottom menu is reached through a static reference that may be null. In that case its
        // background is left unchanged.
        if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(hideFeito);
        }

        inflater = LayoutInflater.from(mainActivity);
        // scheme2 is a format string with one placeholder. For example, numEsquema "3" fills it
        // with "3º".
        textViewPlan.setText(String.format(mainActivity.getSafeString(R.string.scheme2), numEsquema + "º"));
        textViewScheme.setText(objectivo);

        StringBuilder text = new StringBuilder();
        try {
            // Duration is end minus start, split into hours, minutes and seconds. For example,
            // 10:00:00 to 11:05:30 gives 3,930,000 ms, so hours 1, minutes 65 % 60 = 5, seconds
            // 3930 % 60 = 30, shown as "01:05:30". Hours are not wrapped at 24.
            Date dateBase = simpleDateFormatDataBase.parse(data_registo);
            Date dateFinal = simpleDateFormatDataBase.parse(data_finalizacao);
            long mills = dateFinal.getTime() - dateBase.getTime();
            int hours = (int) (mills / (1000 * 60 * 60));
            int mins = (int) (mills / (1000 * 60) % 60);
            int seg = (int) (mills /1000 % 60);
            String dura = String.format("%02d:%02d:%02d", hours, mins, seg);
            text.append(dura);
            textViewTime.setText(text.toString());
            textViewDate.setText(simpleDateFormatDisplay.format(dateFinal));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino;

        //Preencher o Plano de Treino consoante, se tem ou não lista de exercicios
        ListaPlanoTreino listaPlanoTreino = ListaPlanoTreino.getSingletonInstance();
        // The map may have been set by preencherExerciciosPlanoTreino or, on the finish path,
        // earlier through the singleton.
        evolucoesPlanoTreino = listaPlanoTreino.getEvolucoesPlanoTreino();
        ArrayList<SubPlanoTreino> exercisesFinished = new ArrayList<>();

        // Clears earlier cards so that calling setLayout again does not duplicate them.
        linearLayoutNotFinishExercises.removeAllViews();

        //Add a card for each exercise whose group has evolution types
        for (SubPlanoTreino subPlanoTreino : planoTreino) {
            // A card is built only when the item's group has evolution types. Items without them
            // are skipped and not counted.
            int idGroup = TrainPlanUtilities.getGroupId(subPlanoTreino);
            if (evolucoesPlanoTreino.get(idGroup) != null) {
                // Inflated with no parent, so the added card gets the container's default layout
                // params rather than those of its XML root.
                View view = inflater.inflate(R.layout.non_finish_exercise_resume, null);

                TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
                TextView textViewSubTitle = (TextView) view.findViewById(R.id.textViewSubTitle);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

                // The card layout also has a subtitle and a checkbox. Here the subtitle is
                // collapsed to zero height and the checkbox hidden.
                textViewSubTitle.setHeight(0);
                checkBox.setVisibility(View.GONE);
                textViewTitle.setText(subPlanoTreino.getNome());
                //Value
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
                DisplayMetrics metrics = new DisplayMetrics();
                // Available width is the screen width minus 16 dp, passed to setValues to size the
                // value row.
                mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels - LayoutUtilities.dp2px(mainActivity, 16);

                //Data
                RelativeLayout relativeLayoutData = (RelativeLayout) view.findViewById(R.id.relativeLayoutData);


                // Items with records get their values filled in and the data panel hidden. Items
                // finalized without records show the data panel instead.
                if (subPlanoTreino.getLastRecord().size() > 0) {
                    TrainPlanResumeUtilities.setValues(mainActivity, horizontalScrollView, linearLayout, subPlanoTreino, idGroup, idClientesHistoricoTreinosAtividadesGrupo, width, 0);
                    //Data
                    relativeLayoutData.setVisibility(View.GONE);
                } else
                    relativeLayoutData.setVisibility(View.VISIBLE);

                linearLayoutNotFinishExercises.addView(view);

                // Collected only to count the cards built.
                exercisesFinished.add(subPlanoTreino);
            }
        }

        // The empty-state text and the hidden notification button are set every time, whether or
        // not cards exist.
        textViewNoGoals.setText(mainActivity.getSafeString(R.string.no_plan_regists));
        buttonSendNotification.setVisibility(View.GONE);

        // The empty-state panel is shown only when no card was added.
        if (exercisesFinished.size() == 0) {
            relativeLayoutNoGoal.setVisibility(View.VISIBLE);
        } else {
            relativeLayoutNoGoal.setVisibility(View.GONE);
        }

        // Apply clears the activity's current training plan with six nulls, then closes the
        // fragments and reloads the training plan screen.
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.setTrainningPlan(null, null, null, null, null, null);
                mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino, MenuTitles.title_Plano_Treino);
            }
        });

        // The legend icon opens the exercise dialog each time it is tapped.
        imageViewLegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //Show Dialog
                LayoutUtilities.CustomExerciseDialog customExerciseDialog = new LayoutUtilities.CustomExerciseDialog(mainActivity, true);
                customExerciseDialog.showDialog();
            }
        });
    }

}

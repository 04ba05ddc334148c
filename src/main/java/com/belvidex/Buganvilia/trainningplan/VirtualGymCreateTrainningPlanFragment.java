/*
 * Lets a member build or edit a personal training plan made of six sub-plans lettered A to F, each
 * holding an ordered list of exercises of four kinds (TreinoFuncional, CardioFitness, Musculacao,
 * Alongamentos). onCreateView reads the arguments and then either loads an existing or previous
 * plan from the server through getTrainingPlan, or goes straight to setLayout. Both paths end in
 * updatePlanList, which rebuilds the RecyclerView adapter for the letter currently shown.
 * receiveData merges JSON strings carrying header fields, new exercises, an edited observation or
 * edited parameters into the same state and updates the apply button. save checks that the
 * sub-plans are filled without gaps from A, serializes everything into one JSON body and posts it
 * to a create or an update method. The fields plano, planoIndex and planDetails are shared by all
 * of these paths and must stay consistent with each other.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Alongamentos;
import com.belvidex.Buganvilia.library.CardioFitness;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomExpandImageDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomProgressDialog;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.Musculacao;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.SubPlanoTreino;
import com.belvidex.Buganvilia.library.TrainingPlanInfo;
import com.belvidex.Buganvilia.library.TreinoFuncional;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.CustomGoBackClass;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.navigationdrawer.Receiver;
import com.belvidex.LayoutRes.OnSwipeTouchListener;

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
 * Fragment that owns the whole plan-editing screen; goBackOperation (from CustomGoBackClass) asks
 * before leaving when there are unsaved changes, and receiveData (from Receiver) is the single
 * entry point for data coming back into this screen.
 */
public class VirtualGymCreateTrainningPlanFragment extends Fragment implements CustomGoBackClass, Receiver {

    /**
     * Host activity, assigned in onCreateView before importarAssets runs; every string lookup,
     * dialog, navigation call and preference read in this class goes through it.
     */
    MainActivity mainActivity;
    /**
     * Shared progress dialog taken from CustomProgressDialog.getInstance(); both the load and the
     * save requests show it and hide it in their callbacks.
     */
    private CustomProgressDialog customProgres;
    /**
     * yyyy-MM-dd format that supplies today's date as the default start, and that receiveData uses
     * to parse and reformat incoming start and end values before showing them.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
    private TextView textViewNumEsquema;

    /**
     * Scheme number shown in the header; it comes from the arguments and is replaced by
     * lastPersonalPlan + 1 when the server sends that key.
     */
    int numEsquema;

    /**
     * Mirrors the apply button's enabled state; goBackOperation reads it to decide whether leaving
     * needs a confirmation, so it effectively means "there are changes worth saving".
     */
    boolean enable = false;
    String objective ="";
    String  start="";
    String end="";
    String obs="";
    String objectivo ="";
    private SharedPreferences prefs;
    /**
     * When true, the plan is loaded on open, save sends fk_idPlanoTreino and uses the update
     * method instead of the create one.
     */
    boolean edit = false;
    /**
     * When true, the plan is loaded on open with getLastPersonalPlan=1, so the server's answer
     * also drives the next scheme number.
     */
    boolean prevData = false;
    /**
     * Both ids default to 0 when the matching argument key is absent; fk_idObjectivo is also
     * replaced by any non-zero value received in receiveData.
     */
    int fk_idObjectivo,fk_idPlanoTreino;

    private TextView textViewScheme,textViewObjective,textViewStart,textViewEnd,textViewObs,textViewPlan,textViewAdd;
    private ImageView imageViewEdit,imageViewPlanA,imageViewPlanB,imageViewPlanC,imageViewPlanD,imageViewPlanE,imageViewPlanF,imageViewAdd;
    private RecyclerView recyclerView;
    private Button buttonApply;
    private RelativeLayout relativeLayoutMain;
    private View viewOrder;


    /**
     * Letter of the sub-plan on screen; it starts as "A" to match the large circle that setLayout
     * draws on imageViewPlanA, and every exercise added or edited goes into the list stored under
     * this letter.
     */
    private String plano = "A";
    /**
     * Index of plano inside planos; updatePlan and the swipe handlers change it first and then
     * pass planos.get(planoIndex) to changePlan, so the two stay in step.
     */
    private int planoIndex = 0;
    /**
     * The six letters in display order; their order decides where swipes wrap around and which
     * gaps save reports.
     */
    ArrayList<String> planos = new ArrayList<>();

    /**
     * Exercises per letter. getTrainingPlan puts an empty list under all six letters, while on the
     * new-plan path a letter only gets an entry when updatePlanList or receiveData first touches
     * it, so code reading another letter can get null.
     */
    private HashMap<String,ArrayList<SubPlanoTreino>> planDetails = new HashMap<>();



    /**
     * Binds every view of the screen and loads the preferences and progress dialog; it needs
     * mainActivity to be set already and must run before setLayout or any callback touches a view.
     */
    public void importarAssets(View view){


        customProgres = CustomProgressDialog.getInstance();
        // Private preferences file from which numSocio (member number) and the access token are
        // read for every request.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);


        textViewNumEsquema = (TextView) view.findViewById(R.id.textViewNumEsquema);
        textViewScheme = view.findViewById(R.id.textViewScheme);
        textViewObjective = view.findViewById(R.id.textViewObjective);
        textViewStart = view.findViewById(R.id.textViewStart);
        textViewEnd = view.findViewById(R.id.textViewEnd);
        textViewObs = view.findViewById(R.id.textViewObs);
        textViewPlan = view.findViewById(R.id.textViewPlan);
        textViewAdd = view.findViewById(R.id.textViewAdd);
        imageViewEdit = view.findViewById(R.id.imageViewEdit);
        imageViewPlanA = view.findViewById(R.id.imageViewPlanA);
        imageViewPlanB = view.findViewById(R.id.imageViewPlanB);
        imageViewPlanC = view.findViewById(R.id.imageViewPlanC);
        imageViewPlanD = view.findViewById(R.id.imageViewPlanD);
        imageViewPlanE = view.findViewById(R.id.imageViewPlanE);
        imageViewPlanF = view.findViewById(R.id.imageViewPlanF);
        imageViewAdd = view.findViewById(R.id.imageViewAdd);
        recyclerView = view.findViewById(R.id.recyclerView);
        buttonApply = (Button) view.findViewById(R.id.buttonApply);
        relativeLayoutMain = (RelativeLayout) view.findViewById(R.id.relativeLayoutMain);


        viewOrder = view.findViewById(R.id.viewOrder);

        // The screen opens with nothing to save, so apply starts disabled and goBackOperation
        // closes without asking until something changes.
        setApplyButtonAsEnabled(false);



    }

    /**
     * Keeps the enable flag, the button background and the button's clickable state in agreement;
     * every change path (receiveData, reordering, deleting) goes through here.
     */
    public void setApplyButtonAsEnabled(Boolean enabled) {
        this.enable = enabled;
        // The inactive drawable only changes the look; the setEnabled call on the next line is
        // what actually stops clicks from reaching save.
        buttonApply.setBackgroundResource((enabled) ? R.drawable.custom_buttom_background : R.drawable.custom_buttom_background_deactive);
        buttonApply.setEnabled(enabled);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.create_trainning_plan, container, false);


        // Must come before importarAssets, which reads preferences through mainActivity.
        mainActivity = (MainActivity)getActivity();

        importarAssets(mView);

        Bundle bundle = getArguments();

        // With no arguments all values keep their field defaults: scheme 0, edit and prevData
        // false, empty header texts, so the screen starts as a blank new plan.
        if (bundle != null) {
            numEsquema = bundle.getInt("numEsquema");


            // Each containsKey guard turns a missing key into 0 or false; the bundle key
            // id_planoTreino fills fk_idPlanoTreino.
            fk_idPlanoTreino = bundle.containsKey("id_planoTreino") ? bundle.getInt("id_planoTreino") : 0;
            fk_idObjectivo = bundle.containsKey("fk_idObjectivo") ? bundle.getInt("fk_idObjectivo") : 0;
            edit = bundle.containsKey("edit") ? bundle.getBoolean("edit") : false;
            prevData = bundle.containsKey("prevData") ? bundle.getBoolean("prevData") : false;

            // The header template is filled with the scheme number, while textViewScheme below
            // shows the bare number.
            textViewNumEsquema.setText(String.format(mainActivity.getSafeString(R.string.edit_train_plan_4),numEsquema ));

            textViewScheme.setText(String.valueOf(numEsquema));

            // Arguments use the key "objectivo", whereas the edit screen is handed "objective" and
            // receiveData reads "objective".
            objective = bundle.containsKey("objectivo") ? bundle.getString("objectivo") : "";
            // A new plan with no start argument begins today, formatted as yyyy-MM-dd.
            start = bundle.containsKey("start") ? bundle.getString("start") : dateFormat.format(new Date());
            end = bundle.containsKey("end") ? bundle.getString("end") : "";
            obs = bundle.containsKey("obs") ? bundle.getString("obs") : "";


        }

        // Clearing first keeps exactly six letters if onCreateView runs again on the same fragment
        // instance.
        planos.clear();
        planos.add("A");
        planos.add("B");
        planos.add("C");
        planos.add("D");
        planos.add("E");
        planos.add("F");


        // When loading, setLayout runs only after a successful response, so listeners and the list
        // stay unset if the request fails or returns an error.
        if(edit || prevData) {
            getTrainingPlan();
        }else{
            setLayout();
        }


        return  mView;
    }



    /**
     * Loads the plan from the server and sorts each returned exercise into its letter's list, then
     * calls setLayout. The map is replaced with six empty lists first, so every letter has an
     * entry for the rest of this screen's life.
     */
    private void getTrainingPlan() {


        planDetails = new HashMap<>();

        for(String plano:planos){
            planDetails.put(plano,new ArrayList<SubPlanoTreino>());
        }



        // The progress dialog is hidden at the start of both callbacks, before any parsing or
        // dialog.
        customProgres.showProgress(mainActivity,mainActivity.getSafeString(R.string.edit_train_plan_3), true);


        RequestParams params = new RequestParams();
        // The member number falls back to "0" when preferences lack it.
        params.put("numSocio", prefs.getString("numSocio", "0"));
        params.put("id_planoTreino", fk_idPlanoTreino);

        // Only for prevData the request asks for the last personal plan, whose number comes back
        // as lastPersonalPlan.
        if(prevData){
            params.put("getLastPersonalPlan", 1);
        }

        // The static RestClient token is refreshed from preferences right before the call,
        // defaulting to the literal "accessToken" when none is stored.
        RestClient.currentToken = this.mainActivity.getApplicationContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getTraininPlanMobileByID", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                customProgres.hideProgress();
                String result;
                result = null;
                try {
                    result = new String(response, StandardCharsets.UTF_8);

                    JSONObject jsonObject = new JSONObject(result);

                    // Only a flag equal to 1 counts as success; any other value shows the error
                    // dialog and never builds the layout.
                    int success = Integer.valueOf(jsonObject.getInt("successGetTrainingPlanMobile"));
                    if (success == 1) {

                        // Starting from an empty array means a reply without "user" still reaches
                        // setLayout with six empty lists.
                        JSONArray jsonArray = new JSONArray();

                        if(jsonObject.has("user")){
                            jsonArray = jsonObject.getJSONArray("user");
                        }

                        for(int index = 0; index < jsonArray.length(); index++) {
                            JSONObject json = jsonArray.getJSONObject(index);


                            // This local plano shadows the field and names the letter the server
                            // assigned to the row.
                            String plano = json.getString("plano");
                            SubPlanoTreino item = null;


                            // typePlan arrives as a string; 1 builds TreinoFuncional, 2
                            // CardioFitness, 3 Musculacao and 4 Alongamentos, and any other value
                            // leaves item null.
                            switch (Integer.parseInt(json.getString("typePlan"))){
                                case 1:
                                    item = new TreinoFuncional(json.getString("plano"), json.getString("nome"), json.getString("sequencia"), json.getString("series"), json.getString("carga"),
                                                                json.getString("repeticoes"), json.getString("intervalo"), json.getString("especificacao"), json.getString("id"), 0, json.getString( "descricao"),
                                                                json.getString( "tempo"), json.getString("observacoes"),  json.getString("regCarga"),  json.getString("regRepeticoes"));
                                    break;
                                case 2:
                                    item = new CardioFitness(json.getString("plano"), json.getString("nome"), json.getString("sequencia"),  json.getString("tempo"),  json.getString("velocidade"),
                                                            json.getString("inclinacaoNivel"),  json.getString("FCT"), json.getString("especificacao"),  json.getString("id"),  json.getString("observacoes"),
                                                            json.getString("regDistancia"),  json.getString("regCalorias"),  json.getString("regFC"));
                                    break;
                                case 3:
                                    item = new Musculacao(json.getString("plano"), json.getString("nome"), json.getString("sequencia"), json.getString("series"), json.getString("carga"), json.getString("repeticoes"),
                                                            json.getString("intervalo"), json.getString("especificacao"), json.getString("id"), 0 , "", json.getString("id_along"),  json.getString("numeroMaq"),  json.getString("observacoes"),  json.getString("regCarga"),  json.getString("regCargaRM"));
                                    break;
                                case 4:
                                    item = new Alongamentos(json.getString("plano"),  json.getString("nome"), json.getString("sequencia"), json.getString("series"), json.getString("tempo"),
                                                            json.getString("especificacao"), json.getString("id"), 0, json.getString("descricao"), json.getString("observacoes"));
                                    break;
                            }

                            // The media timestamp is later used as the image cache signature in
                            // onBindViewHolder, so a newer value forces Glide to fetch the
                            // exercise image again.
                            if(item != null && json.has("ultimaAlteracaoMedia"))
                                item.ultimaAlteracaoMedia = json.getString("ultimaAlteracaoMedia");


                            // Rows whose letter is not one of the six keys are dropped.
                            if(planDetails.containsKey(plano)) {
                                ArrayList<SubPlanoTreino> list = planDetails.get(plano);
                                list.add(item);
                            }

                        }

                        // The next personal plan takes the following number, so a reply of 3 makes
                        // this scheme 4 and rewrites the header.
                        if(jsonObject.has("lastPersonalPlan")){
                            numEsquema = jsonObject.getInt("lastPersonalPlan") + 1;
                            textViewNumEsquema.setText(String.format(mainActivity.getSafeString(R.string.edit_train_plan_4),numEsquema ));
                        }

                        setLayout();

                    }else{

                        CustomDialog dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.edit_train_plan_5));
                        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    CustomDialog dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();
                CustomDialog dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
            }
        });
    }

    /**
     * Used by the six circle clicks with 0 to 5; it stores the index and lets changePlan decide
     * whether anything needs redrawing.
     */
    private void updatePlan(int index){

        planoIndex = index;

        String plano = planos.get(planoIndex);
        changePlan(plano,getCirclePlanView(plano));
    }

    /**
     * Fills the header from the current fields, wires every listener on the screen and shows the
     * list for the current letter. It assumes importarAssets already bound the views and is called
     * once per loaded view.
     */
    private void setLayout(){

        // An empty value leaves the layout's placeholder text and colour; black marks a field that
        // holds data.
        if(!objective.equals("")) {
            textViewObjective.setTextColor(Color.BLACK);
            textViewObjective.setText(objective);
        }

        if(!start.equals("")) {
            textViewStart.setTextColor(Color.BLACK);
            textViewStart.setText(start);
        }

        if(!end.equals("")) {
            textViewEnd.setTextColor(Color.BLACK);
            textViewEnd.setText(end);
        }

        // Observations keep the layout's default colour here; receiveData sets black or grey
        // explicitly.
        if(!obs.equals(""))
            textViewObs.setText(obs);


        // Both the pencil icon and the whole header block open the general-information editor,
        // passing the current values so it can prefill them.
        View.OnClickListener editGeneralInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new VirtualGymEditGeneralInformationFragment();
                Bundle bundle = new Bundle();


                // The scheme number is always passed; the text values are passed only when not
                // null, so the editor sees missing keys instead of nulls.
                bundle.putInt("numEsquema", numEsquema);

                if(objective != null) bundle.putString("objective", objective);
                if(start != null) bundle.putString("start", start);
                if(end != null) bundle.putString("end", end);
                if(obs != null) bundle.putString("obs", obs);

                fragment.setArguments(bundle);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.edit_general_info_train_plan_title), false, fragment);
            }
        };

        imageViewEdit.setOnClickListener(editGeneralInfoListener);
        relativeLayoutMain.setOnClickListener(editGeneralInfoListener);

        // plano_format is a format string that receives the letter, for example "A".
        textViewPlan.setText(String.format(mainActivity.getSafeString(R.string.plano_format),plano));

        // Resets the circle row to its default: A is the large circle and the other five are
        // small, matching the initial plano of "A".
        imageViewPlanA.setImageResource(R.drawable.grey_circle);
        imageViewPlanB.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanC.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanD.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanE.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanF.setImageResource(R.drawable.grey_circle_small);


        // Each circle selects its own index; A to F map to 0 to 5, the same order as planos.
        imageViewPlanA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                updatePlan(0);
            }
        });

        imageViewPlanB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlan(1);

            }
        });

        imageViewPlanC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlan(2);
            }
        });

        imageViewPlanD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlan(3);
            }
        });

        imageViewPlanE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlan(4);
            }
        });

        imageViewPlanF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlan(5);
            }
        });


        // Swipes on the list move between letters with wrap-around: swiping right from index 0
        // goes to 5 (F), swiping left from 5 goes back to 0.
        recyclerView.setOnTouchListener(new OnSwipeTouchListener(mainActivity) {

            @Override
            public void onSwipeRight() {
                planoIndex--;

                if(planoIndex < 0){
                    planoIndex = planos.size() - 1;
                }

                String plano = planos.get(planoIndex);

                changePlan(plano,getCirclePlanView(plano));
            }

            @Override
            public void onSwipeLeft() {
                planoIndex++;

                if(planoIndex > planos.size() - 1){
                    planoIndex = 0;
                }
                String plano = planos.get(planoIndex);

                changePlan(plano,getCirclePlanView(plano));
            }
        });


        // Opens the exercise picker with no arguments; the chosen exercises come back through
        // receiveData under "exercises" and are appended to whichever letter is current at that
        // moment.
        View.OnClickListener addExerciseL = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = new VirtualGymAddExerciseFragment();

                mainActivity.changeFragment(mainActivity.getSafeString(R.string.add_exercise_tp_title), false, fragment);
            }
        };

        imageViewAdd.setOnClickListener(addExerciseL);
        textViewAdd.setOnClickListener(addExerciseL);

        // The bottom menu fragment is reached through a static reference that may be null, hence
        // the guard.
        if(MainBottomMenuFragment.mainBottomMenuFragment != null)
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

        // The apply button is the only caller of save.
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });


        // Builds the adapter for the current letter; on the new-plan path this also creates the
        // map entry for that letter.
        updatePlanList();
    }

    /**
     * Maps a letter to its circle view; any string outside A to F returns null.
     */
    private View getCirclePlanView(String plano){
        View view = null;

        if(plano.equals("A"))
            view = imageViewPlanA;
        else if(plano.equals("B"))
            view = imageViewPlanB ;
        else if(plano.equals("C"))
            view = imageViewPlanC ;
        else if(plano.equals("D"))
            view = imageViewPlanD ;
        else if(plano.equals("E"))
            view = imageViewPlanE ;
        else if(plano.equals("F"))
            view = imageViewPlanF ;

        return  view;
    }


    /**
     * Does nothing when the letter is already shown or is "Z"; otherwise it updates the header,
     * shrinks every circle, enlarges the chosen one and rebuilds the list.
     */
    private void changePlan(String newPlan,View view){
        if(!newPlan.equals(plano) && !newPlan.equals("Z")) {
            plano = newPlan;

            textViewPlan.setText(String.format(mainActivity.getSafeString(R.string.plano_format),plano));

            imageViewPlanA.setImageResource(R.drawable.grey_circle_small);
            imageViewPlanB.setImageResource(R.drawable.grey_circle_small);
            imageViewPlanC.setImageResource(R.drawable.grey_circle_small);
            imageViewPlanD.setImageResource(R.drawable.grey_circle_small);
            imageViewPlanE.setImageResource(R.drawable.grey_circle_small);
            imageViewPlanF.setImageResource(R.drawable.grey_circle_small);

            ((ImageView)view).setImageResource(R.drawable.grey_circle);

            updatePlanList();
        }
    }

    /**
     * Merges one JSON message into the screen state. It starts from the current enable flag and
     * turns it on whenever a field actually changes. It also turns it on when any letter holds
     * exercises, then applies the result to the apply button. Keys are independent, so one message
     * can carry several kinds of change.
     */
    @Override
    public void receiveData(String data) {
        Boolean enable = this.enable;
        try {
            JSONObject jsonObject = new JSONObject(data);


            // A missing or zero objective id is ignored, so an editor that sends 0 cannot clear
            // the stored id.
            if(jsonObject.has("fk_idObjectivo") && jsonObject.getInt("fk_idObjectivo") != 0) {
                if (fk_idObjectivo != jsonObject.getInt("fk_idObjectivo"))
                    enable = true;

                fk_idObjectivo = jsonObject.getInt("fk_idObjectivo");
            }

            // Compared before storing so that resending the same objective does not count as a
            // change.
            if(jsonObject.has("objective")) {
                if(!objective.equals(jsonObject.getString("objective")))
                    enable = true;

                textViewObjective.setTextColor(Color.BLACK);
                objective = jsonObject.getString("objective");
                textViewObjective.setText(objective);
            }


            if(jsonObject.has("start")) {
                if(!start.equals(jsonObject.getString("start")))
                    enable = true;

                // The raw string is stored even when it fails to parse; only the label depends on
                // the parse succeeding.
                start = jsonObject.getString("start");
                // Parsing and formatting with the same pattern normalises the text shown; on a
                // ParseException the label keeps its previous text and colour.
                try {
                    Date from = dateFormat.parse(start);
                    textViewStart.setTextColor(Color.BLACK);
                    textViewStart.setText(dateFormat.format(from));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if(jsonObject.has("end")) {

                if(!end.equals(jsonObject.getString("end")))
                    enable = true;

                end = jsonObject.getString("end");
                try {
                    Date from = dateFormat.parse(end);

                    textViewEnd.setTextColor(Color.BLACK);
                    textViewEnd.setText(dateFormat.format(from));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // A present non-empty obs is shown in black; a present empty obs resets to the
            // placeholder string in grey; an absent key leaves obs untouched.
            if(jsonObject.has("obs") && !jsonObject.getString("obs").equals("")) {

                if(!obs.equals(jsonObject.getString("obs")))
                    enable = true;

                obs = jsonObject.getString("obs");
                textViewObs.setText(obs);
                textViewObs.setTextColor(Color.parseColor("#000000"));
            }else if(jsonObject.has("obs")){

                if(!obs.equals(""))
                    enable = true;

                obs = "";
                textViewObs.setText(R.string.sem_observa_es);
                textViewObs.setTextColor(Color.parseColor("#B4B4B4"));
            }



            // New exercises are appended to the current letter and numbered after the highest
            // existing sequence. For example, existing sequences 1, 2 and 4 give maxIndex 4, so
            // two new exercises get 5 and 6.
            if(jsonObject.has("exercises")) {


                JSONArray array = jsonObject.getJSONArray("exercises");



                if(!planDetails.containsKey(String.valueOf(plano))) {
                    planDetails.put(String.valueOf(plano),new ArrayList<SubPlanoTreino>());
                }

                Integer maxIndex = 0;

                List<SubPlanoTreino> list = planDetails.get(String.valueOf(plano));


                // Every stored sequencia must be an integer string, because it is parsed here.
                for(SubPlanoTreino treino : list){

                    if (Integer.parseInt(treino.getSequencia()) > maxIndex )
                        maxIndex = Integer.parseInt(treino.getSequencia());
                }


                for(int index = 0; index < array.length(); index++){
                    JSONObject json = array.getJSONObject(index);

                    maxIndex++;

                    // Unlike getTrainingPlan, typePlan is read as an int; the codes 1 to 4 choose
                    // the same four classes, and the reg fields of new items start empty.
                    switch (json.getInt("typePlan")){
                        case 1:
                            list.add(new TreinoFuncional(plano, json.getString("nome"), maxIndex.toString(), json.getString("series"), json.getString("carga"),
                                    json.getString("repeticoes"), json.getString("intervalo"), json.getString("especificacao"), json.getString("id"), 0, "",
                                    json.getString("tempo"), json.getString("obs"), "",""));
                            break;
                        case 2:
                            list.add(new CardioFitness(plano,json.getString("nome"),maxIndex.toString(),json.getString("tempo"),json.getString("velocidade"),
                                    json.getString("inclinacaoNivel"),json.getString("FCT"),  json.getString("especificacao"),json.getString("id"),  json.getString("obs"),
                                    "","",""));
                            break;
                        case 3:
                            list.add(new Musculacao(plano,json.getString("nome"),maxIndex.toString(),json.getString("series"),json.getString("carga"),json.getString("repeticoes"),
                                    json.getString("intervalo"), json.getString("especificacao"),json.getString("id"), 0, json.getString("musculoAgonista"),
                                    json.getString("id_along"),json.getString("numeroMaq"), json.getString("obs"),"",""));
                            break;
                        case 4:
                            list.add(new Alongamentos(plano,json.getString("nome"),maxIndex.toString(),json.getString("series"), json.getString("tempo"),
                                    json.getString("especificacao"),json.getString("id"), 0, "", json.getString("obs")));
                            break;
                    }
                }

                updatePlanList();

            }


            // The position is an index into the adapter's sorted list; updatePlanList sorts the
            // stored list the same way, so the index points at the same exercise here.
            if(jsonObject.has("obsExercise") && jsonObject.has("position")){

                SubPlanoTreino item  = planDetails.get(String.valueOf(plano)).get(jsonObject.getInt("position"));
                item.setObservacoes(jsonObject.getString("obsExercise"));

                updatePlanList();
            }

            // Sorting again before the parameter update below keeps the position lookup aligned
            // with the adapter order after any appends above.
            Collections.sort(planDetails.get(String.valueOf(plano)));

            // The group id chooses which subclass cast and which keys to read; the keys match
            // those the edit listener in onBindViewHolder puts into its bundle, including the
            // spelling cardioValocidade.
            if(jsonObject.has("position") && jsonObject.has("idGruposPlanoTreino") ){

                SubPlanoTreino item  = planDetails.get(String.valueOf(plano)).get(jsonObject.getInt("position"));
                int idGroup = jsonObject.getInt("idGruposPlanoTreino");

                if(idGroup == 1) {
                    ((TreinoFuncional) item).setSeries(jsonObject.getString("tfSeries"));
                    ((TreinoFuncional) item).setCarga(jsonObject.getString("tfCarga"));
                    ((TreinoFuncional) item).setTempo(jsonObject.getString("tfDuracao"));
                    ((TreinoFuncional) item).setRepeticoes(jsonObject.getString("tfReps"));
                    ((TreinoFuncional) item).setIntervalo(jsonObject.getString("tfIntervalo"));


                }else if(idGroup == 2) {
                    ((CardioFitness) item).setTempo(jsonObject.getString("cardioTempo"));
                    ((CardioFitness) item).setVelocidade(jsonObject.getString("cardioValocidade"));
                    ((CardioFitness) item).setInclinacaiNivel(jsonObject.getString("cardioInclinacao"));
                    ((CardioFitness) item).setFCT(jsonObject.getString("cardioFCT"));

                }
                else if(idGroup == 3) {
                    ((Musculacao) item).setCarga(jsonObject.getString("muscCarga"));
                        ((Musculacao) item).setSeries(jsonObject.getString("muscSeries"));
                        ((Musculacao) item).setRepeticoes(jsonObject.getString("muscReps"));
                        ((Musculacao) item).setIntervalo(jsonObject.getString("muscIntervalo"));

                }else if(idGroup == 4) {
                    ((Alongamentos) item).setTempo(jsonObject.getString("alongTempo"));
                    ((Alongamentos) item).setSeries(jsonObject.getString("alongSeries"));
                }

                // Rebuilds the adapter so the edited values show; this also resets every row's
                // drag state.
                updatePlanList();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any letter with at least one exercise keeps apply enabled, even if this message changed
        // nothing.
        try{
            for(String plano:planos){
                // On the new-plan path a letter never shown has no map entry and get returns null;
                // the catch-all below ends the scan quietly in that case.
                if(planDetails.get(plano).size() > 0) {
                    enable = true;
                    break;
                }
            }
        }catch (Exception ex){

        }

        // The flag computed above becomes both the button state and the field that goBackOperation
        // reads.
        setApplyButtonAsEnabled(enable);

    }

    /**
     * With unsaved changes it asks for confirmation: the first button closes the fragment and
     * hides the dialog, the second only hides it. Without changes it closes at once.
     */
    @Override
    public void goBackOperation() {
        if(enable){
            ArrayList<String> labels = new ArrayList<>();
            labels.add(mainActivity.getSafeString(R.string.yes));
            labels.add(mainActivity.getSafeString(R.string.no));

            ArrayList<Integer> background = new ArrayList<>();
            background.add(R.drawable.solid_button_background_red);
            background.add(R.drawable.solid_button_background_black);

            ArrayList<View.OnClickListener> listeners = new ArrayList<>();
            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing comes before hiding the dialog; the dialog is reached through the
                    // field, which is assigned below before the dialog can be shown.
                    mainActivity.closeCurrentFragment(null, null);

                    if(dialog != null)
                        dialog.hideDialog();

                }
            });
            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog != null)
                        dialog.hideDialog();
                }
            });
            dialog = new CustomDialog(mainActivity,mainActivity.getSafeString(R.string.sair_sem_guardar),mainActivity.getSafeString(R.string.sair_sem_guardar_label),labels,background,listeners);
            dialog.showDialog();
        }
        else
            mainActivity.closeCurrentFragment(null, null);
    }


    /**
     * Holds the leave-confirmation dialog so its own button listeners can hide it; they read the
     * field at click time.
     */
    CustomDialog dialog;

    /**
     * Recreated by each updatePlanList; the expand handler in onBindViewHolder reads it to find
     * the last fully visible row.
     */
    LinearLayoutManager linearLayoutManager;



    /**
     * Shows the current letter: it makes sure the letter has a list, sorts that list in place by
     * the element type's natural order, and greys the header when the list is empty. It then
     * attaches a new layout manager and a new adapter. Every edit path calls this, so the adapter
     * is never updated incrementally from outside.
     */
    private void updatePlanList(){

        if(!planDetails.containsKey(String.valueOf(plano))) {
            planDetails.put(String.valueOf(plano), new ArrayList<SubPlanoTreino>());
        }

        ArrayList<SubPlanoTreino> list = planDetails.get(String.valueOf(plano));

        Collections.sort(list);

        if(list.size() == 0) {
            textViewPlan.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.plan_color_disable, null));

        } else {
            textViewPlan.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.plan_color, null));
        }

        linearLayoutManager = new LinearLayoutManager(mainActivity.getApplicationContext(),RecyclerView.VERTICAL,false);


        // The adapter copies the list, so a removal must touch both lists, while field changes on
        // an item show in both because they share the same objects.
        CustomAdapter adapter = new CustomAdapter(linearLayoutManager,list);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);

    }


    /**
     * Adapter for one letter's exercises: binds the rows, handles expand, delete, edit and image
     * tap, and reorders rows by drag and drop by rewriting each item's sequencia.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnTouchListener {

        List<SubPlanoTreino> items;
        /**
         * Set to the row's layout position when a drag enters it.
         */
        int pos;
        LinearLayoutManager linearLayoutManager;

        /**
         * Both are set to the long-pressed row's adapter position; initialPositon decides which
         * item moves on drop.
         */
        int PositionOfDraggedItem;
        int initialPositon;
        /**
         * Layout position of the row the drag last entered.
         */
        int prevPosition;

        /**
         * Copies the references into a new list, so sorting and removing here do not change the
         * list's order in planDetails, though the items themselves are shared.
         */
        public CustomAdapter(LinearLayoutManager linearLayoutManager,List<SubPlanoTreino> items) {
            this.linearLayoutManager = linearLayoutManager;

            this.items = new ArrayList<>();
            this.items.addAll(items);
        }

        /**
         * Moves an item to a new sequence number and shifts the items in between by one so numbers
         * stay unique and gap-free. For sequences 1 to 5, moving 2 to 4 turns 3 and 4 into 2 and
         * 3; moving 4 to 1 turns 1, 2 and 3 into 2, 3 and 4. The apply button is enabled first,
         * even when the position does not change.
         */
        public void changePosition(SubPlanoTreino item,Integer newPos){

            setApplyButtonAsEnabled(true);

            // The current sequencia of the moved item is its old position, so it must parse as an
            // integer.
            Integer prevPos = Integer.parseInt(item.getSequencia());

            if (newPos > prevPos) {
                for (SubPlanoTreino itemAux : items) {
                    Integer posicaoAux = Integer.parseInt(itemAux.getSequencia());
                    if (posicaoAux > prevPos && posicaoAux <= newPos) {
                        itemAux.setSequencia((posicaoAux - 1) + "");
                    }
                }
            }

            if (newPos < prevPos) {
                for (SubPlanoTreino itemAux : items) {
                    Integer posicaoAux = Integer.parseInt(itemAux.getSequencia());
                    if (posicaoAux < prevPos && posicaoAux >= newPos) {
                        itemAux.setSequencia((posicaoAux + 1) + "");
                    }
                }
            }

            // Written last, because the loops above compare against the moved item's old value.
            item.setSequencia(newPos + "");

            // Only this copy is re-sorted here; the list in planDetails gets the new order the
            // next time updatePlanList sorts it.
            Collections.sort(items);
            this.notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Rows are inflated with the application context rather than the parent's context.
            LayoutInflater layoutInflater = LayoutInflater.from(mainActivity.getApplicationContext());
            View view = layoutInflater.inflate(R.layout.create_tp,parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        /**
         * Fills one row from the item at this position and wires its listeners. Recycled holders
         * keep views from earlier bindings, so every visibility is set explicitly on each bind.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final SubPlanoTreino item  = items.get(position);

            // Opens the observation editor with the exercise name, its current text and this row's
            // position; the result comes back through receiveData as obsExercise plus position.
            View.OnClickListener editObs = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new VirtualGymEditExercisesObsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("exercise", item.getNome() );
                    bundle.putString("obs", item.getObservacoes() );
                    bundle.putInt("position", position );
                    fragment.setArguments(bundle);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.add_exercise_8), false, fragment);

                }
            };

            holder.textViewEditOBS.setText(mainActivity.getSafeString(R.string.editar_observa_es));


            // The observation text is hidden when null or empty, and gets the edit listener only
            // when it is shown.
            if(item.getObservacoes() == null || item.getObservacoes().equals("")){
                holder.textViewObs.setVisibility(View.GONE);
            }else{
                holder.textViewObs.setVisibility(View.VISIBLE);
                holder.textViewObs.setOnClickListener(editObs);
            }


            // Collapse state lives on the item, so it survives rebinding and adapter rebuilds.
            if(item.isColapsed()) {
                holder.relativeLayoutExpanded.setVisibility(View.GONE);
            }else {
                holder.relativeLayoutExpanded.setVisibility(View.VISIBLE);
            }


            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setColapsed(!item.isColapsed());

                    if(item.isColapsed()) {
                        holder.relativeLayoutExpanded.setVisibility(View.GONE);
                    }else {
                        holder.relativeLayoutExpanded.setVisibility(View.VISIBLE);



                        // Posted so the check runs after the expanded row has been laid out.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {

                                // Scrolls only when the row lies beyond the last fully visible
                                // one.
                                int lastPos = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                                if (position > lastPos) {
                                    recyclerView.scrollToPosition(position + 1); //+1 makes the whole item completely visible
                                    recyclerView.scrollToPosition(position);     //scroll back to the item's position
                                }

                            }
                        });
                    }
                }
            });

            // Shows a two-button confirmation; confirming removes the item from the adapter copy
            // and from the current letter's stored list and enables apply.
            View.OnClickListener deleteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList<Integer> background = new ArrayList<>();
                    ArrayList<View.OnClickListener> listeners = new ArrayList<>();

                    // Created with empty texts first so the listeners below can reference the
                    // final variable; _construct fills in title, message and buttons afterwards.
                    final CustomDialog dialog = new CustomDialog(mainActivity,"","");


                    labels.add(mainActivity.getSafeString(R.string.delete_plan_label));
                    background.add(R.drawable.solid_button_background_red);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setApplyButtonAsEnabled(true);

                            // Removing from both lists is needed because the adapter holds its own
                            // copy; sequence numbers of the remaining items are not renumbered.
                            items.remove(item);
                            planDetails.get(String.valueOf(plano)).remove(item);
                            notifyDataSetChanged();
                            dialog.hideDialog();
                        }
                    });


                    labels.add(mainActivity.getSafeString(R.string.cancel));
                    background.add(R.drawable.solid_button_background_black);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.hideDialog();
                        }
                    });

                    dialog._construct(mainActivity,mainActivity.getSafeString(R.string.warning),mainActivity.getSafeString(R.string.delete_exercise_label),null,null,null,null,0,labels,background,listeners);
                    dialog.showDialog();
                }
            };

            holder.linearLayoutDelete.setOnClickListener(deleteClickListener);


            holder.textViewExercise.setText(item.getNome());

            String imageUrl;
            int imageResource;
            int idGruposPlanoTreino = 0;
            // Row layout is chosen by the item's simple class name, compared case-insensitively.
            String currentClass = item.getClass().getSimpleName();

            String idExercicio = item.getIdExercicio();


            // All five parameter slots are hidden first because a recycled row may still show
            // slots from its previous item.
            holder.textViewParam1.setVisibility(View.GONE);
            holder.textViewParam2.setVisibility(View.GONE);
            holder.textViewParam3.setVisibility(View.GONE);
            holder.textViewParam4.setVisibility(View.GONE);
            holder.textViewParam5.setVisibility(View.GONE);

            // Non-empty values fill these slots from the front; index counts the slots used so
            // far. A CardioFitness with empty speed but set time and heart rate shows time in slot
            // 1 and heart rate in slot 2.
            ArrayList<TextView> list = new ArrayList<>();
            list.add(holder.textViewParam1);
            list.add(holder.textViewParam2);
            list.add(holder.textViewParam3);
            list.add(holder.textViewParam4);
            list.add(holder.textViewParam5);

            if (currentClass.equalsIgnoreCase("CardioFitness")) {
                // The image URL joins the image base URL, a per-type folder, the exercise id and
                // ".png"; imageResource is the placeholder shown when loading fails or there is no
                // URL.
                imageUrl = Constants.AMAZON_IMAGES_URL + "cardioFitness/" + idExercicio + ".png";
                CardioFitness cardioFitness = (CardioFitness) item;
                imageResource = R.drawable.sem_imagem_cardio;
                idGruposPlanoTreino = 2;

                int index = 0;

                if (!cardioFitness.getVelocidade().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(cardioFitness.getVelocidade());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.velocidade, LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));

                    index++;
                }

                if (!cardioFitness.getTempo().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(cardioFitness.getTempo());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.tempo,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));

                    index++;
                }

                if (!cardioFitness.getInclinacaoNivel().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(cardioFitness.getInclinacaoNivel());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.inclinacao,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));

                    index++;
                }

                if (!cardioFitness.getFCT().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(cardioFitness.getFCT());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.bpm,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));
                }

                // With all four values empty, slot 1 shows the no-prescription text with its icon
                // cleared, so the row is never blank.
                if (cardioFitness.getVelocidade().equals("") &&
                        cardioFitness.getTempo().equals("") &&
                        cardioFitness.getInclinacaoNivel().equals("") &&
                        cardioFitness.getFCT().equals("")) {
                    holder.textViewParam1.setVisibility(View.VISIBLE);
                    holder.textViewParam1.setCompoundDrawables(null,null,null,null);
                    holder.textViewParam1.setText(R.string.sem_prescricao);
                }
            }else if (currentClass.equalsIgnoreCase("Musculacao")) {

                imageUrl = Constants.AMAZON_IMAGES_URL + "musculacao/" + idExercicio + ".png";
                Musculacao musculacao = (Musculacao)item;
                imageResource = R.drawable.sem_imagem_musc;
                idGruposPlanoTreino = 3;

                int index = 0;

                if (!musculacao.getSeries().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(musculacao.getSeries());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.series, LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));

                    index++;
                }

                if (!musculacao.getRepeticoes().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(musculacao.getRepeticoes());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.reps,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));

                    index++;
                }

                if (!musculacao.getCarga().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(musculacao.getCarga());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.peso,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));

                    index++;
                }

                if (!musculacao.getIntervalo().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(musculacao.getIntervalo());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.pause_210,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));
                }

                // Same fallback as for cardio, over the four Musculacao values.
                if (musculacao.getSeries().equals("") &&
                        musculacao.getRepeticoes().equals("") &&
                        musculacao.getCarga().equals("") &&
                        musculacao.getIntervalo().equals("")) {
                    holder.textViewParam1.setVisibility(View.VISIBLE);
                    holder.textViewParam1.setCompoundDrawables(null,null,null,null);
                    holder.textViewParam1.setText(R.string.sem_prescricao);
                }
            }else if (currentClass.equalsIgnoreCase("Alongamentos")) {
                imageUrl = Constants.AMAZON_IMAGES_URL + "alongamentos/" + idExercicio + ".png";
                Alongamentos alongamentos = (Alongamentos) item;
                imageResource = R.drawable.sem_imagem_along;
                idGruposPlanoTreino = 4;

                int index = 0;
                if (!alongamentos.getSeries().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(alongamentos.getSeries());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.series,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));

                    index++;
                }

                if (!alongamentos.getTempo().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(alongamentos.getTempo());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.tempo,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));
                }

                // Alongamentos has only two values, so the fallback checks just series and time.
                if (alongamentos.getSeries().equals("") &&
                        alongamentos.getTempo().equals("")) {
                    holder.textViewParam1.setVisibility(View.VISIBLE);
                    holder.textViewParam1.setCompoundDrawables(null,null,null,null);
                    holder.textViewParam1.setText(R.string.sem_prescricao);
                }
            }else if (currentClass.equalsIgnoreCase("TreinoFuncional")) {
                imageUrl = Constants.AMAZON_IMAGES_URL + "treinoFuncional/" + idExercicio + ".png";
                TreinoFuncional treinoFuncional = (TreinoFuncional) item;
                imageResource = R.drawable.sem_imagem_func;
                idGruposPlanoTreino = 1;
                int index = 0;

                if (!treinoFuncional.getSeries().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(treinoFuncional.getSeries());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.series, LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));

                    index++;
                }

                if (!treinoFuncional.getRepeticoes().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(treinoFuncional.getRepeticoes());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.reps,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));

                    index++;
                }

                if (!treinoFuncional.getCarga().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(treinoFuncional.getCarga());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.peso,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));

                    index++;
                }

                if (!treinoFuncional.getIntervalo().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(treinoFuncional.getIntervalo());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.tempo,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));

                    index++;
                }

                if (!treinoFuncional.getTempo().equals("")) {
                    TextView textViewAux = list.get(index);
                    textViewAux.setVisibility(View.VISIBLE);
                    textViewAux.setText(treinoFuncional.getTempo());
                    LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(),textViewAux,R.drawable.tempo,LayoutUtilities.dp2px(mainActivity.getApplicationContext(),10));
                }

                // TreinoFuncional can fill all five slots, so the fallback checks all five values.
                if (treinoFuncional.getSeries().equals("") &&
                        treinoFuncional.getRepeticoes().equals("") &&
                        treinoFuncional.getCarga().equals("") &&
                        treinoFuncional.getIntervalo().equals("") &&
                        treinoFuncional.getTempo().equals("")) {
                    holder.textViewParam1.setVisibility(View.VISIBLE);
                    holder.textViewParam1.setCompoundDrawables(null,null,null,null);
                    holder.textViewParam1.setText(R.string.sem_prescricao);
                }
            } else {
                // Any other class gets no URL, the generic image and no parameter slots.
                imageUrl = "";
                imageResource = R.drawable.no_exercise;
            }

            // Copied to a final local so the listener below can read it.
            final int finalIdGruposPlanoTreino = idGruposPlanoTreino;

            // Opens the parameter editor with the item's current values under group-specific keys,
            // the row's position and a one-element list with the group id. receiveData reads the
            // same keys when the editor answers.
            View.OnClickListener editClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new VirtualGymEditExercisesParams();
                    Bundle bundle = new Bundle();

                    if(finalIdGruposPlanoTreino == 1){
                        TreinoFuncional item1 = (TreinoFuncional)item;
                        bundle.putString("tfSeries",item1.getSeries());
                        bundle.putString("tfCarga",item1.getCarga());
                        bundle.putString("tfDuracao",item1.getTempo());
                        bundle.putString("tfReps",item1.getRepeticoes());
                        bundle.putString("tfIntervalo",item1.getIntervalo());

                    }else if(finalIdGruposPlanoTreino == 2){
                        CardioFitness item1 = (CardioFitness)item;
                        bundle.putString("cardioTempo",item1.getTempo());
                        bundle.putString("cardioValocidade",item1.getVelocidade());
                        bundle.putString("cardioInclinacao",item1.getInclinacaoNivel());
                        bundle.putString("cardioFCT",item1.getFCT());

                    }else if(finalIdGruposPlanoTreino == 3){
                        Musculacao item1 = (Musculacao)item;
                        bundle.putString("muscCarga",item1.getCarga());
                        bundle.putString("muscSeries",item1.getSeries());
                        bundle.putString("muscReps",item1.getRepeticoes());
                        bundle.putString("muscIntervalo",item1.getIntervalo());

                    }else if(finalIdGruposPlanoTreino == 4){
                        Alongamentos item1 = (Alongamentos) item;
                        bundle.putString("alongTempo",item1.getTempo());
                        bundle.putString("alongSeries",item1.getSeries());
                    }


                    bundle.putString("exercise", item.getNome() );
                    bundle.putInt("position", position );

                    ArrayList<Integer> selectedIDs = new ArrayList<>();
                    selectedIDs.add(finalIdGruposPlanoTreino);
                    bundle.putIntegerArrayList("selectedIdGruposPlanoTreino", selectedIDs);

                    fragment.setArguments(bundle);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.edit_exercises_params_label), false, fragment);

                }
            };

            holder.linearLayoutEdit.setOnClickListener(editClickListener);
            holder.linearLayoutEditOBS.setOnClickListener(editObs);

            // The signature ties Glide's cached image to ultimaAlteracaoMedia, so a changed value
            // bypasses the old cached copy.
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .signature(new ObjectKey(item.ultimaAlteracaoMedia));

            LayoutUtilities.loadImageWithGlide(mainActivity, imageResource, imageUrl, holder.imageViewExercise, options);


            // Tapping the image opens it enlarged, with the same URL and placeholder.
            holder.imageViewExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomExpandImageDialog dialog = new CustomExpandImageDialog(mainActivity,imageUrl, "", imageResource);
                    dialog.showDialog();
                }
            });

            // A long press on the drag handle starts dragging the whole row and records where the
            // drag began.
            holder.viewOrder.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    initialPositon = position;
                    PositionOfDraggedItem = position;
                    // Adding 0.5f before the int cast rounds to the nearest pixel: 12.6 becomes
                    // 13, and 12.4 becomes 12.
                    final int touchX = (int)(holder.lastTouchedX + 0.5f);
                    final int touchY = (int)(holder.lastTouchedY + 0.5f);

                    holder.vi.startDrag(null,new View.DragShadowBuilder(holder.vi){
                        @Override
                        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPointer) {
                            // The default metrics are kept for the size; only the touch point is
                            // moved so the shadow stays under the finger where the row was
                            // grabbed.
                            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPointer);
                            outShadowTouchPointer.x = touchX;
                            outShadowTouchPointer.y = touchY;
                        }

                        @Override
                        public void onDrawShadow(Canvas canvas) {
                            super.onDrawShadow(canvas);
                        }
                    },holder.vi,0);
                    return true;
                }
            });

            // Every row is a drop target: entering draws a top line and records positions, leaving
            // restores the background, and a drop moves the dragged item to this row's sequence.
            holder.vi.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    int action = event.getAction();

                    switch (action) {
                        case DragEvent.ACTION_DRAG_ENTERED:
                            prevPosition =  recyclerView.getChildLayoutPosition(v);
                            v.setBackgroundResource(R.drawable.line_top_grey);
                            pos = recyclerView.getChildLayoutPosition(v);

                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            v.setBackgroundResource(R.color.background_tp_1);
                            break;
                        case DragEvent.ACTION_DROP:
                            // The new position is the target row's sequencia value, not its
                            // adapter index, because changePosition works with sequence numbers.
                            Integer newPos = Integer.parseInt(items.get(recyclerView.getChildLayoutPosition(v)).getSequencia());
                            changePosition(items.get(initialPositon),newPos);
                            // A second refresh after the one inside changePosition; both redraw
                            // the whole list.
                            notifyDataSetChanged();

                            v.setBackgroundResource(R.color.background_tp_1);
                            break;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            // scroll the list when dragging near the top or bottom edge of an item
                            try {
                                float y = event.getY();
                                int dragThresholdIn = 10;

                                // A threshold of 10 px at each edge of the row: for a row 120 px
                                // tall, y up to 10 scrolls one row up and y from 110 scrolls one
                                // row down.
                                if (y <= dragThresholdIn) {
                                    recyclerView.smoothScrollToPosition(recyclerView.getChildLayoutPosition(v) - 1);
                                }

                                if (y >= v.getMeasuredHeight() - dragThresholdIn) {
                                    recyclerView.smoothScrollToPosition(recyclerView.getChildLayoutPosition(v) + 1);
                                }
                            }
                                catch (Exception ex){}

                            break;
                    }


                    // Returning true for every event, including the drag start, keeps the row
                    // receiving the events of the current drag up to the drop.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Stores the last touch point on the holder taken from the view's tag, for the drag shadow
         * offset.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ViewHolder holder = (ViewHolder) view.getTag();

            //motionEvent.getX() and motionEvent.getY() return the coordinates of the local view
            holder.lastTouchedX = motionEvent.getX();
            holder.lastTouchedY = motionEvent.getY();
            // Returning false leaves the event unconsumed so clicks and long presses still fire.
            return false;
        }

    }

    /**
     * Holds the views of one exercise row, plus the last touch point used to place the drag
     * shadow.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View vi;
        ImageView imageViewExercise, imageViewOrder;
        LinearLayout linearLayoutEdit, linearLayoutDelete, linearLayoutEditOBS;
        TextView textViewExercise, textViewParam1, textViewParam2, textViewParam3,textViewParam4, textViewParam5, textViewObs,textViewEditOBS;
        RelativeLayout relativeLayoutExpanded;
        View viewOrder;

        /**
         * Coordinates local to the row, written by onTouch and read when a drag starts.
         */
        public float lastTouchedX;
        public float lastTouchedY;


        public ViewHolder(View view) {
            super(view);

            vi = view;

            imageViewExercise = view.findViewById(R.id.imageViewExercise);

            imageViewOrder = view.findViewById(R.id.imageViewOrder);

            textViewExercise = view.findViewById(R.id.textViewExercise);
            textViewParam1 = view.findViewById(R.id.textViewParam1);
            textViewParam2 = view.findViewById(R.id.textViewParam2);
            textViewParam3 = view.findViewById(R.id.textViewParam3);
            textViewParam4 = view.findViewById(R.id.textViewParam4);
            textViewParam5 = view.findViewById(R.id.textViewParam5);
            textViewObs = view.findViewById(R.id.textViewObs);



            linearLayoutDelete = view.findViewById(R.id.linearLayoutDelete);
            linearLayoutEditOBS = view.findViewById(R.id.linearLayoutEditOBS);
            VirtualGymCreateTrainningPlanFragment.this.imageViewEdit = view.findViewById(R.id.imageViewEdit);
            linearLayoutEdit = view.findViewById(R.id.linearLayoutEdit);
            relativeLayoutExpanded = view.findViewById(R.id.relativeLayoutExpanded);

            textViewEditOBS = view.findViewById(R.id.textViewEditOBS);


            viewOrder = view.findViewById(R.id.viewOrder);
        }
    }

    /**
     * Checks the plan, builds the JSON body and posts it. Validation errors hide the progress
     * dialog and return before any request. The server's answer either reloads the plan screen or
     * shows a message.
     */
    private void save(){

        customProgres.showProgress(mainActivity,mainActivity.getSafeString(R.string.edit_train_plan_8), true);

        // Counts non-empty letters across the map; filled A, B and C give a frequencia of 3.
        Integer frequencia = 0;

        for(ArrayList<SubPlanoTreino> list : planDetails.values()){
            if(list.size() > 0)
                frequencia++;
        }


        String planosSemAlgo = mainActivity.getSafeString(R.string.edit_train_plan_25);
        String planoCheio = "";

        // Three-state scan over A to F: null before the first letter, then whether the previous
        // letter was filled. It stops at the first filled letter found after an empty one. With A
        // filled, B empty and C filled, it ends with planoCheio C, and the text lists C followed
        // by the base text and ", B".
        Boolean isCheio = null;

        // find the first non-empty plan that follows an empty one
        for(String plan : planos){
            List list = planDetails.get(plan);
            int size = 0;

            // Letters without a map entry count as empty.
            if(list != null)
                size = list.size();

            if(isCheio == null){
                isCheio = (size != 0);
            }
            else if(isCheio){
                isCheio = (size != 0);


                planosSemAlgo += ", " + plan;

            }else if(size > 0){
                planoCheio = plan;
                break;
            }else{
                planosSemAlgo += ", " + plan;
            }
        }

        if(!planoCheio.equals("")){

            // The message names the letter after the gap and then the listed letters, ending with
            // a full stop.
            String message =  mainActivity.getSafeString(R.string.edit_train_plan_26) + planoCheio + ", " + planosSemAlgo + ".";

            new CustomDialog(mainActivity,mainActivity.getSafeString(R.string.edit_train_plan_28),message)
                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

            customProgres.hideProgress();

            return;
        }

        // Reached only when no gap was found, so an empty A here means every letter is empty.
        if(planDetails.get(planos.get(0)).size() == 0){
            new CustomDialog(mainActivity,mainActivity.getSafeString(R.string.edit_train_plan_28),mainActivity.getSafeString(R.string.edit_train_plan_27))
                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

            customProgres.hideProgress();

            return;
        }

        JSONObject data = new JSONObject();
        JSONObject planInfo = new JSONObject();

        JSONArray functionalTrainingExercises = new JSONArray();
        JSONArray cardioExercises = new JSONArray();
        JSONArray bodyBuildingExercises = new JSONArray();
        JSONArray stretchingExercises = new JSONArray();
        JSONArray groupClasses = new JSONArray();


        try {

            // Height, weight, method, application mode, muscle work type and intensity are sent
            // with fixed values; only dates, objective, frequency, scheme and notes come from this
            // screen.
            planInfo.put("altura", "");
            planInfo.put("fim", end);
            planInfo.put("fk_idMetodoTreino", 1);
            planInfo.put("fk_idModoAplicacao", 1);
            planInfo.put("fk_idObjectivo", fk_idObjectivo);

            // The plan id is sent only in edit mode, where the update method needs it.
            if(edit)
                planInfo.put("fk_idPlanoTreino", fk_idPlanoTreino);

            planInfo.put("fk_idTipoTrabalhoMuscular", 1);
            // The member number falls back to an empty string here, unlike the "0" used when
            // loading.
            planInfo.put("fk_numSocio", prefs.getString("numSocio",""));
            planInfo.put("frequencia", frequencia  );
            planInfo.put("inicio", start);
            planInfo.put("numEsquema", numEsquema);
            // Single and double quotes get a backslash before JSON encoding, so it's becomes it\'s
            // in the text value; the same escaping is applied to most exercise text fields below.
            planInfo.put("observacoes", obs.replace("'","\\'").replace("\"","\\\""));
            planInfo.put("peso", "");
            planInfo.put("intensidade", 0);
            planInfo.put("isMobile", 1);

            data.put("planInfo", planInfo);

            // Every letter's exercises are sent, each tagged with its letter and sequence and
            // grouped by class into one of five arrays; items of any other class are left out.
            for(String plano : planDetails.keySet()) {
                for (SubPlanoTreino item : planDetails.get(plano)) {
                    String currentClass = item.getClass().getSimpleName();
                    if(currentClass.equalsIgnoreCase("Musculacao")) {
                        JSONObject auxItem = new JSONObject();
                        auxItem.put("id", item.getIdExercicio());
                        auxItem.put("nomeExercicio", item.getNome());
                        auxItem.put("plano", plano);
                        auxItem.put("carga", ((Musculacao) item).getCarga().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("series", ((Musculacao) item).getSeries().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("repeticoes", ((Musculacao) item).getRepeticoes().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("intervalo", ((Musculacao) item).getIntervalo().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("alongamento", ((Musculacao) item).getMusculoAgonista());
                        auxItem.put("observacoes", ((Musculacao) item).getObservacoes().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("sequencia", item.getSequencia());

                        bodyBuildingExercises.put(auxItem);
                    }else if(currentClass.equalsIgnoreCase("TreinoFuncional")) {
                        JSONObject auxItem = new JSONObject();
                        auxItem.put("id", item.getIdExercicio());
                        auxItem.put("nomeExercicio", item.getNome());
                        auxItem.put("plano", plano);
                        auxItem.put("carga", ((TreinoFuncional) item).getCarga().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("series", ((TreinoFuncional) item).getSeries().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("repeticoes", ((TreinoFuncional) item).getRepeticoes().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("intervalo", ((TreinoFuncional) item).getIntervalo().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("tempo", ((TreinoFuncional) item).getTempo());
                        auxItem.put("observacoes", ((TreinoFuncional) item).getObservacoes().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("sequencia", item.getSequencia());

                        functionalTrainingExercises.put(auxItem);
                    }
                    else if(currentClass.equalsIgnoreCase("CardioFitness")) {
                        JSONObject auxItem = new JSONObject();
                        auxItem.put("id", item.getIdExercicio());
                        auxItem.put("nomeExercicio", item.getNome());
                        auxItem.put("plano", plano);
                        auxItem.put("tempo", ((CardioFitness) item).getTempo().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("velocidade", ((CardioFitness) item).getVelocidade().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("inclinacaoNivel", ((CardioFitness) item).getInclinacaoNivel().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("FCT", ((CardioFitness) item).getFCT().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("observacoes", item.getObservacoes().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("sequencia", item.getSequencia());

                        cardioExercises.put(auxItem);
                    }
                    else if(currentClass.equalsIgnoreCase("Alongamentos")) {

                        JSONObject auxItem = new JSONObject();
                        auxItem.put("id", item.getIdExercicio());
                        auxItem.put("nomeExercicio", item.getNome());
                        auxItem.put("plano", plano);
                        auxItem.put("tempo", ((Alongamentos) item).getTempo().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("series", ((Alongamentos) item).getSeries().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("observacoes", item.getObservacoes().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("sequencia", item.getSequencia());

                        stretchingExercises.put(auxItem);
                    }
                    else if(currentClass.equalsIgnoreCase("AulasGrupo")) {

                        JSONObject auxItem = new JSONObject();
                        auxItem.put("idFuncionarioAtividadesGrupo", item.getIdExercicio());
                        auxItem.put("observacoes", item.getObservacoes().replace("'","\\'").replace("\"","\\\""));
                        auxItem.put("sequencia", item.getSequencia());

                        groupClasses.put(auxItem);
                    }
                }
            }


            data.put("functionalTrainingExercises", functionalTrainingExercises);
            data.put("cardioExercises", cardioExercises);
            data.put("bodyBuildingExercises", bodyBuildingExercises);
            data.put("stretchingExercises", stretchingExercises);
            data.put("groupClasses", groupClasses);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is sent as a UTF-8 string entity through postJson.
        StringEntity entity = new StringEntity(data.toString(),"UTF-8");

        String callAPI;

        // The edit flag chooses the method name, and it also decides which success key is read
        // from the reply.
        if(edit)
            callAPI =  "api.php?method=updateTrainingPlanAndExercisesByClient";
        else
            callAPI =  "api.php?method=createTrainingPlanByClient";


        // The token is refreshed from preferences before posting, as in the load request.
        RestClient.currentToken = this.mainActivity.getApplicationContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity.getApplicationContext(), Constants.BASE_URL, callAPI, entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = new String(response, StandardCharsets.UTF_8);
                try {



                    JSONObject jsonObject = new JSONObject(result);

                    int success = 0;

                    // The success flag arrives as a string and must parse to 1; a missing key or
                    // non-numeric value goes to the catch below.
                    if (edit) {
                        success = Integer.parseInt(jsonObject.getString("successUpdateTrainingPlanAndExercises"));
                    } else {
                        success = Integer.parseInt(jsonObject.getString("successCreateTrainingPlan"));
                    }

                    String title = null;
                    String msg = null;

                    if (jsonObject.has("title"))
                        title = jsonObject.getString("title");

                    if (jsonObject.has("message"))
                        msg = jsonObject.getString("message");

                    // A plan id returned by the server is kept on the fragment.
                    if(jsonObject.has("fk_idPlanoTreino")){
                        fk_idPlanoTreino = jsonObject.getInt("fk_idPlanoTreino");
                    }

                    // Server-provided title and message win; otherwise texts matching edit or
                    // create mode and the outcome are used.
                    if(title == null){
                        if(edit)
                            title = mainActivity.getSafeString(R.string.edit_train_plan_29);
                        else
                            title = mainActivity.getSafeString(R.string.edit_train_plan_30);
                    }


                    if (success == 1) {


                        if(msg == null){
                            if(edit)
                                msg = mainActivity.getSafeString(R.string.edit_train_plan_31);
                            else
                                msg = mainActivity.getSafeString(R.string.edit_train_plan_32);
                        }


                        CustomDialog dialog = new CustomDialog(mainActivity,title,msg);
                        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                        // With planData present, the saved plan becomes
                        // LoginUtilities.lastOpenPlan and all fragments close so the plan screen
                        // reloads; the objective text comes from this screen rather than from the
                        // reply.
                        if (jsonObject.has("planData")) {
                            JSONObject plan = jsonObject.getJSONObject("planData");

                            TrainingPlanInfo info = new TrainingPlanInfo(
                                    Integer.valueOf(plan.getInt("id_planoTreino")),
                                    Integer.valueOf(plan.getInt("fk_idTipoPlanoTreino")),
                                    "",
                                    Integer.valueOf(plan.getInt("numEsquema" )),
                                    plan.getString("nomePlano"),
                                    objective,
                                    Integer.valueOf(plan.getInt("idObjetivo" )),
                                    plan.getString("inicio"),
                                    plan.getString("fim"),
                                    Integer.valueOf(plan.getInt("frequencia" )),
                                    Integer.valueOf(plan.getInt("peso" )),
                                    Integer.valueOf(plan.getInt("altura" )),
                                    plan.getString("metodoTreino"),
                                    plan.getString("modoAplicacao"),
                                    plan.getString("tipoTrabalhoMuscular"),
                                    plan.getString("intensidade"),
                                    plan.getString("observacoes"),
                                    false);

                            info.descricaoTipoPlano = plan.getString("descricaoTipoPlano");
                            LoginUtilities.lastOpenPlan = info;

                            // The menu title falls back to the string resource when MenuTitles
                            // holds none.
                            String plano = MenuTitles.title_Plano_Treino;

                            if(plano == null)
                                plano = mainActivity.getSafeString(R.string.title_Plano_Treino);


                            mainActivity.closeAllFragmentsAndReload(plano, plano);


                        }
                    }else{
                        if(msg == null){
                            if(edit)
                                msg = mainActivity.getSafeString(R.string.edit_train_plan_33);
                            else
                                msg = mainActivity.getSafeString(R.string.edit_train_plan_34);
                        }

                        CustomDialog dialog = new CustomDialog(mainActivity,title,msg);
                        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                        customProgres.hideProgress();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    CustomDialog dialog = new CustomDialog(mainActivity,mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
                    dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();

                    customProgres.hideProgress();
                }

                // Runs after every successful HTTP reply, whatever the parsed result.
                VirtualGymSeeAllTrainningPlanFragment.planWasDeleted = false;

            }

            // Transport failures hide the progress dialog and show the generic communication
            // message; the screen keeps its data so the member can retry.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();
                CustomDialog dialog = new CustomDialog(mainActivity,mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
                dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
            }
        });
    }
}

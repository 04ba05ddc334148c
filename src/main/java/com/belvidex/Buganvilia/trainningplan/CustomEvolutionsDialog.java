/*
 * Shows one exercise from a training plan in a full-screen dialog, using the same row layout and
 * row-building code as the exercise list. The constructor builds a CustomExerciseAdapterUtilities
 * wired back to this object as both of its callback interfaces, so that helper reads state and the
 * shared recycling lists through the getters here. Then the constructor calls importAssets and
 * setLayout, in that order. setLayout rebuilds the single row whenever the exercise changes or the
 * helper asks for a refresh. A layout listener tracks whether the soft keyboard is open, which
 * isKeyboardOpen reports back to the helper.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.app.Dialog;
import android.graphics.Rect;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.EvolucaosPlanoTreino;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.SubPlanoTreino;
import com.belvidex.Buganvilia.library.TrainingPlanInfo;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomEvolutionsDialog implements CustomExerciseAdapterUtilities.MainInterface, CustomExerciseAdapterUtilities.HeaderInterface{


    MainActivity mainActivity;
    TrainPlanUtilities.Interface trainPlanUtilitiesInterface;

    Dialog dialog;
    LayoutInflater inflater;
    LinearLayout linearLayoutMain;
    Button buttonClose;
    RelativeLayout relativeLayoutToInsert;
    EditText editTextEvoToFocus;


    /**
     * These values come from the constructor and are only handed back through getters, so the
     * row-building code can reach them through this dialog.
     */
    TrainPlanUtilities.TimerClass.TimerStatusReceiver receiver;
    CustomExerciseHolder holder;
    CustomExerciseAdapterUtilities customExerciseAdapterUtilities;
    /**
     * Evolutions keyed by an integer, read once from the plan singleton in the constructor and
     * passed to the row helper.
     */
    HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evo;
    ListaPlanoTreino planoTreino;

    SubPlanoTreino subPlanoTreino;
    /**
     * Holder and item most recently reported as expanded by the row helper through the setters
     * below; both stay null until it calls them.
     */
    SubPlanoTreino itemExpanded;
    CustomExerciseHolder holderExpanded;
    int fk_idClientesHistoricoTreinosAtividadesGrupo;
    String numFuncionario = "";
    String Professor = "";
    Boolean keyboardIsOpen = false;
    /**
     * Created once per dialog and handed out by reference through the getters, so whatever the row
     * helper adds to these collections persists across rebuilds of the row.
     */
    ArrayList<View> seriesViewRecicler = new ArrayList<>();
    ArrayList<View> valuesViewRecicler = new ArrayList<>();
    View finishSeriesViewRecicler;
    HashMap<View, TextWatcher> allTextWatcher = new HashMap<>();


   protected CustomEvolutionsDialog(MainActivity mainActivity, SubPlanoTreino subPlanoTreino, TrainPlanUtilities.TimerClass.TimerStatusReceiver receiver, int fk_idClientesHistoricoTreinosAtividadesGrupo, String numFuncionario, String Professor, TrainPlanUtilities.Interface trainPlanUtilitiesInterface){
        this.mainActivity = mainActivity;

        this.subPlanoTreino = subPlanoTreino;
        this.receiver = receiver;
        this.fk_idClientesHistoricoTreinosAtividadesGrupo = fk_idClientesHistoricoTreinosAtividadesGrupo;
        this.numFuncionario = numFuncionario;
        this.Professor = Professor;

        this.trainPlanUtilitiesInterface = trainPlanUtilitiesInterface;
        inflater = LayoutInflater.from(mainActivity);
        planoTreino = ListaPlanoTreino.getSingletonInstance();
        evo = planoTreino.getEvolucoesPlanoTreino();
        // Passes this dialog as both the main and the header interface, with true as the flag,
        // where the list adapter passes false.
        customExerciseAdapterUtilities = new CustomExerciseAdapterUtilities(inflater, mainActivity, this, this, planoTreino, true, evo);

        dialog = new Dialog(mainActivity, R.style.full_screen_dialog);
        // The content view must be set before importAssets, because its findViewById calls search
        // this layout.
        dialog.setContentView(R.layout.custom_dialog_14);

        // importAssets must run first, because setLayout uses buttonClose and
        // relativeLayoutToInsert, which importAssets looks up.
        importAssets();
        setLayout();
    }




    private void importAssets(){
        linearLayoutMain = dialog.findViewById(R.id.linearLayoutMain);
        buttonClose = dialog.findViewById(R.id.buttonClose);
        editTextEvoToFocus = dialog.findViewById(R.id.editTextEvoToFocus);
        relativeLayoutToInsert = dialog.findViewById(R.id.relativeLayoutToInsert);

        // Runs on every layout pass of the dialog content, so keyboardIsOpen is refreshed whenever
        // the visible area changes size.
        linearLayoutMain.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try{
                        Rect r = new Rect();
                        linearLayoutMain.getWindowVisibleDisplayFrame(r);
                        int screenHeight = linearLayoutMain.getRootView().getHeight();
                        // The gap between the root view height and the bottom of the visible frame
                        // is taken as the keyboard height: with a root of 2000 px and a bottom of
                        // 1400 px the gap is 600 px, above 15 percent (300 px), so the keyboard
                        // counts as open; with a bottom of 1900 px the 100 px gap counts as
                        // closed.
                        int keypadHeight = screenHeight - r.bottom;

                        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                            // keyboard is opened
                            keyboardIsOpen = true;
                        } else {
                            // keyboard is closed
                            keyboardIsOpen = false;
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
            });

    }


    /**
     * Swaps the shown exercise and rebuilds the row at once, reusing the same holder.
     */
    protected void setSubPlanoTreino(SubPlanoTreino subPlanoTreino){
        this.subPlanoTreino = subPlanoTreino;
        setLayout();
    }

    protected void setLayout(){

        // The listener is set again on each rebuild, replacing the previous one; dismissing ends
        // the dialog.
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        // The row view is inflated only once per dialog and reused by every later rebuild.
        if(holder == null){
            View vi = inflater.inflate(R.layout.init_trainning_plan_item, relativeLayoutToInsert, false);
            holder = new CustomExerciseHolder(vi);
        }

        // A view that already has a parent cannot be added again, so the container is emptied
        // first; this removes every child of the parent, not just the row.
        if(holder.vi.getParent()!=null) {
            ((RelativeLayout) holder.vi.getParent()).removeAllViews();
        }

        // Always builds the row as position 0, since the dialog shows a single exercise.
        customExerciseAdapterUtilities.createView(holder, 0, subPlanoTreino);
        relativeLayoutToInsert.addView(holder.vi);



    }

    public void showDialog(){
        dialog.show();
    }

    /**
     * Unlike the close button, this only hides the dialog rather than dismissing it.
     */
    public void hideDialog(){
        dialog.hide();
    }

    @Override
    public boolean isKeyboardOpen() {
        return keyboardIsOpen;
    }

    @Override
    public void hideKeyBoard(View view) {
        // hideSoftInputFromWindow uses the view's window token, so the view passed in has to be
        // attached to a window for this to close the keyboard.
        InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void changePlan(String plan) {// nao faz nada
    }

    @Override
    public void openKeyBoard(View view) {
        // Only an EditText gets focus and the keyboard; any other view is ignored, and so is a
        // missing input service.
        if(view instanceof EditText){
            EditText editText = (EditText) view;
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }




    @Override
    public void setHolderExpanded(CustomExerciseHolder holder) {
        holderExpanded = holder;
    }

    @Override
    public void setItemExpanded(SubPlanoTreino item) {
        itemExpanded = item;
    }

    @Override
    public void setFinishSeriesViewRecicler(View v) {
       finishSeriesViewRecicler = v;
    }

    @Override
    public void setDynamicLayout(){}

    @Override
    public void viewOpened(SubPlanoTreino exercicio, CustomExerciseHolder holder, int type) {}


    @Override
    public int getidClientesHistoricoTreinosAtividadesGrupo() {
        return fk_idClientesHistoricoTreinosAtividadesGrupo;
    }

    @Override
    public String getPlano() {
        // Reports the plan currently marked open on the shared singleton, not a value stored in
        // this dialog.
        return planoTreino.currentOpenPlan;
    }

    @Override

    public TrainPlanUtilities.TimerClass.TimerStatusReceiver getReceiver(){
        return receiver;
    }

    @Override
    public CustomExerciseHolder getHolderExpanded() {
        return  holderExpanded;
    }

    @Override
    public SubPlanoTreino getItemExpanded() {
        return  itemExpanded;
    }

    @Override
    public EditText getEditTextEvoToFocus() {
        return  editTextEvoToFocus;
    }

    @Override
    public ArrayList<View> getSeriesViewRecicler() {
        return seriesViewRecicler;
    }

    @Override
    public ArrayList<View> getValuesViewRecicler() {
        return valuesViewRecicler;
    }

    @Override
    public View getFinishSeriesViewRecicler() {
        return finishSeriesViewRecicler;
    }

    /**
     * Returns the shared map by reference, so any watcher the caller adds is still there on later
     * calls.
     */
    @Override
    public HashMap<View, TextWatcher> getAllTextWatcher() {
        return allTextWatcher;
    }

    /**
     * In this dialog these getters return fixed values: 0, null for the info, and empty strings
     * for start, end and scheme number.
     */
    @Override
    public int getHidePlanWhenAsOneType() {
       return 0;
    }

    @Override
    public TrainingPlanInfo getInfo() {
       return null;
    }

    @Override
    public String getInicio() {
        return "";
    }

    @Override
    public String getFim() {
       return "";
    }

    @Override
    public String getNumEsquema() {
       return "";
    }

    @Override
    public void openDetails(Integer idGruposPlanoTreino) {
    }

    @Override
    public void setTextViewPlanType(TextView textViewPlanType) {

    }

    /**
     * Ignores the exercise passed in and rebuilds from the subPlanoTreino already stored, which
     * only setSubPlanoTreino or the constructor sets.
     */
    @Override
    public void refreshList(SubPlanoTreino subPlanoTreino) {
        setLayout();
    }

    @Override
    public String getProfessor() {
        return Professor;
    }

    @Override
    public String getNumFuncionario() {
        return numFuncionario;
    }

    @Override
    public TrainPlanUtilities.Interface getTrainPlanUtilitiesInterface() {
        return trainPlanUtilitiesInterface;
    }

}

/*
 * Builds a full-screen confirmation dialog listing exercises that are not finished yet but hold
 * recorded values, each with a checkbox that decides whether it is finished automatically. The
 * constructor binds the views and builds the list. For each unfinished exercise that has evolution
 * definitions, checkIfIsToAdd decides whether it is shown, and TrainPlanResumeUtilities renders
 * its value table. Toggling a checkbox writes finishExerciseAutomatic back to the SubPlanoTreino
 * and recomputes whether the positive button is enabled. Callers attach button actions through the
 * chainable setters and then call showDialog.
 */
package com.belvidex.Buganvilia.library.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.EvolucaosPlanoTreino;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.SubPlanoTreino;
import com.belvidex.Buganvilia.trainningplan.TrainPlanResumeUtilities;
import com.belvidex.Buganvilia.trainningplan.TrainPlanUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomFinishExerciseDialog {

    Activity activity;
    List<SubPlanoTreino> items;
    String title,message;
    Dialog dialog;
    TextView textViewTitle,textViewMessage;
    Button buttonClose;
    public Button buttonPositive,buttonNegative;
    LayoutInflater inflater;
    /**
     * Evolution definitions keyed by the group id from TrainPlanUtilities.getGroupId; an exercise
     * with no entry here is never listed.
     */
    HashMap<Integer,ArrayList<EvolucaosPlanoTreino>> evo;
    LinearLayout linearLayoutNotFinishExercises;
    int idClientesHistoricoTreinosAtividadesGrupo;
    /**
     * Number of exercise rows shown, filled during construction; 0 means the list is empty.
     */
    public int countExercisesAdded = 0;

    public CustomFinishExerciseDialog(Activity activity, LayoutInflater inflater, List<SubPlanoTreino> items, HashMap<Integer,ArrayList<EvolucaosPlanoTreino>> evo, String title, String message, int idClientesHistoricoTreinosAtividadesGrupo) {
        this.activity = activity;
        this.items = items;
        this.title = title;
        this.message = message;
        this.inflater = inflater;
        this.evo = evo;
        this.idClientesHistoricoTreinosAtividadesGrupo = idClientesHistoricoTreinosAtividadesGrupo;
        dialog = new Dialog(activity, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.custom_dialog_5);
        textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewMessage = (TextView) dialog.findViewById(R.id.textViewMessage);
        buttonClose = (Button) dialog.findViewById(R.id.buttonClose);
        buttonPositive = (Button) dialog.findViewById(R.id.buttonPositive);
        buttonNegative = (Button) dialog.findViewById(R.id.buttonNegative);
        linearLayoutNotFinishExercises = (LinearLayout) dialog.findViewById(R.id.linearLayoutNotFinishExercises);

        // setLayout fills the views straight away, so it must come after every lookup above.
        setLayout();
    }

    private void setLayout() {
        setExercises();
        textViewTitle.setText(title);
        textViewMessage.setText(message);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void setExercises() {

        linearLayoutNotFinishExercises.removeAllViews();

        for(final SubPlanoTreino exe : items) {
            int idExercise = TrainPlanUtilities.getGroupId(exe);
            ArrayList<EvolucaosPlanoTreino> evoAux = evo.get(idExercise);
            // Finished exercises and those without evolution definitions are skipped;
            // checkIfNeedsToDisableButton applies the same filter.
            if(exe.getFinalizado() || evoAux == null)
                continue;

            // The flag is set before the toAdd check, so an exercise that passes the filter but is
            // not shown still ends up with it true, and every shown checkbox starts checked.
            exe.finishExerciseAutomatic = true;
            View v = inflater.inflate(R.layout.non_finish_exercise_resume, null);
            TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView) v.findViewById(R.id.horizontalScrollView);
            final LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            checkBox.setChecked(exe.finishExerciseAutomatic);
            checkBox.setVisibility(View.VISIBLE);

            textViewTitle.setText(exe.getNome());
            Boolean toAdd = checkIfIsToAdd(exe,idExercise);

            //evento para salvar estado do check

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    exe.finishExerciseAutomatic = isChecked;
                    // The positive button state is only recalculated on a checkbox change, so it
                    // keeps the state the layout gave it until the first toggle.
                    checkIfNeedsToDisableButton();
                }
            });

            if(toAdd) {
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;

                // The table width is the screen width in pixels minus LayoutUtilities.dp2px of 95
                // dp of surrounding padding.
                int paddingUsed_Layout = 95;
                width -= LayoutUtilities.dp2px(activity, paddingUsed_Layout);

                TrainPlanResumeUtilities.setValues(activity, horizontalScrollView, linearLayout, exe, idExercise, idClientesHistoricoTreinosAtividadesGrupo, width, 1);

                countExercisesAdded++;

                linearLayoutNotFinishExercises.addView(v);
            }
        }
    }

    private void checkIfNeedsToDisableButton() {
        Boolean enable = false;
        for(SubPlanoTreino treino : items) {
            int idExercise = TrainPlanUtilities.getGroupId(treino);
            ArrayList<EvolucaosPlanoTreino> evoAux = evo.get(idExercise);
            if(treino.getFinalizado() || evoAux == null)
                continue;
            // The button is enabled as soon as one eligible exercise both has a registrable value
            // and is still ticked; if every such exercise is unticked, the button is disabled and
            // shown grey.
            if(checkIfIsToAdd(treino,idExercise) && treino.finishExerciseAutomatic) {
                enable = true;
                break;
            }
        }
        if(enable) {
            buttonPositive.setEnabled(true);
            buttonPositive.setBackgroundResource(R.drawable.solid_button_background_green);
        } else {
            buttonPositive.setEnabled(false);
            buttonPositive.setBackgroundResource(R.drawable.solid_button_background_grey);
        }
    }
    /**
     * Returns true when, within the first min(series, 10) series, any evolution has a record whose
     * registo is neither empty nor "-" and is marked selectedToRegist. For example, an exercise
     * with 12 series is only checked for series 1 to 10. A null evolution list or a null record
     * list gives false.
     */
    private Boolean checkIfIsToAdd(SubPlanoTreino treino,int idExercise) {
        ArrayList<EvolucaosPlanoTreino> evoAux = evo.get(idExercise);
        Boolean hasValue = false;
        ArrayList<SubPlanoTreino.Record> records = treino.getLastRecord();
        if(evoAux == null || records == null)
            return false;

        int series = treino.series;
        if(treino.series > 10)
            series = 10;

        for (int serie = 1; serie <= series; serie++) {
            for (int k = 0; k < evoAux.size(); k++) {
                EvolucaosPlanoTreino evolucaosPlanoTreino = evoAux.get(k);
                SubPlanoTreino.Record value = getValue(treino,evolucaosPlanoTreino,serie);
                if(value != null && !value.registo.equals("") && !value.registo.equals("-") && value.selectedToRegist){
                    hasValue = true;
                }
            }
        }
        return hasValue;
    }

    /**
     * Builds a header line and one line per series into linearLayout and returns whether any cell
     * held a value; unlike checkIfIsToAdd, it ignores selectedToRegist.
     */
    private Boolean setValues(LinearLayout linearLayout,SubPlanoTreino treino,int idExercise) {
        ArrayList<EvolucaosPlanoTreino> evoAux = evo.get(idExercise);
        Boolean hasValue = false;

        ArrayList<SubPlanoTreino.Record> records = treino.getLastRecord();
        if(evoAux == null || records == null)
            return false;

        //Get Header
        ArrayList<String> headerRecords = new ArrayList<>();

        headerRecords.add(activity.getString(R.string.serie_label));

        for(int k=0; k<evoAux.size(); k++) {
            EvolucaosPlanoTreino  evolucaosPlanoTreino = evoAux.get(k);
            // A two-word description gives its first letter plus the first two letters of the
            // second word, so "Rest Time" becomes "RTi"; any other word count uses the first three
            // letters of the first word, so "Weight" becomes "Wei". The abbreviation is appended
            // in brackets when it differs, giving for example "Wei(kg)".
            String[] arrayString = evolucaosPlanoTreino.descricaoEvolucao.split(" ");
            String header = "";
            if(arrayString.length == 2) {
                header += arrayString[0].substring(0,Math.min(1, arrayString[0].length()));
                header += arrayString[1].substring(0,Math.min(2, arrayString[1].length()));
            } else {
                header += arrayString[0].substring(0,Math.min(3, arrayString[0].length()));
            }
            if(!header.equals(evolucaosPlanoTreino.abreviatura))
                header += "(" + evolucaosPlanoTreino.abreviatura + ")";

            headerRecords.add(header);
        }

        View view = setLine(headerRecords, R.layout.non_finish_exercise_resume_header_line);
        linearLayout.addView(view);

        //Get Values Records
        int series = treino.series;
        if(treino.series > 10)
            series = 10;

        // Series are capped at 10, as in checkIfIsToAdd; a missing or empty value shows as "-",
        // and a series whose cells are all "-" gets no line.
        for (int serie = 1; serie <= series; serie++) {
            ArrayList<String> list = new ArrayList<>();
            list.add(String.valueOf(serie));
            Boolean serieToAdd = false;
            for (int k = 0; k < evoAux.size(); k++) {
                EvolucaosPlanoTreino evolucaosPlanoTreino = evoAux.get(k);
                SubPlanoTreino.Record value = getValue(treino,evolucaosPlanoTreino,serie);

                String val = "-";
                if(value != null && !value.registo.equals("") && !value.registo.equals("-")){
                    val = value.registo;
                    serieToAdd = true;
                    hasValue = true;
                }
                list.add(val);
            }
            if(serieToAdd) {
                view = setLine(list, R.layout.non_finish_exercise_resume_row_line);
                linearLayout.addView(view);
            }
        }
        return hasValue;
    }
    /**
     * Fills up to six columns in list order; the fifth and sixth stay hidden unless the list
     * reaches them, and entries past the sixth are dropped. With the series column first, this
     * leaves room for five evolutions.
     */
    private View setLine(ArrayList<String> list, int id) {
        View v = inflater.inflate(id,null);
        LinearLayout linear = (LinearLayout) v.findViewById(R.id.linearLayoutLine);
        TextView textViewValue0,textViewValue1,textViewValue2,textViewValue3,textViewValue4,textViewValue5;
        textViewValue0 = (TextView) v.findViewById(R.id.textViewValue0);
        textViewValue1 = (TextView) v.findViewById(R.id.textViewValue1);
        textViewValue2 = (TextView) v.findViewById(R.id.textViewValue2);
        textViewValue3 = (TextView) v.findViewById(R.id.textViewValue3);
        textViewValue4 = (TextView) v.findViewById(R.id.textViewValue4);
        textViewValue5 = (TextView) v.findViewById(R.id.textViewValue5);
        textViewValue4.setVisibility(View.GONE);
        textViewValue5.setVisibility(View.GONE);

        int k=0;
        for (String string : list) {
            if(k==0) {
                textViewValue0.setText(string);
            } else if(k==1) {
                textViewValue1.setText(string);
            } else if(k==2) {
                textViewValue2.setText(string);
            } else if(k==3) {
                textViewValue3.setText(string);
            }else if(k==4) {
                textViewValue4.setVisibility(View.VISIBLE);
                textViewValue4.setText(string);
            }else if(k==5) {
                textViewValue5.setVisibility(View.VISIBLE);
                textViewValue5.setText(string);
            }
            k++;
        }
        return v;
    }

    /**
     * Keeps the last record seen for the evolution and stops early at the one for the requested
     * series, so when that series has no record, the last record for the evolution is returned
     * instead. For example, with records for series 1 and 2 only, asking for series 3 yields the
     * series 2 record; an evolution with no records yields null.
     */
    private SubPlanoTreino.Record getValue(SubPlanoTreino treino, EvolucaosPlanoTreino evolucaosPlanoTreino,int serie) {
        SubPlanoTreino.Record value = null;
        for(SubPlanoTreino.Record record : treino.getLastRecord()) {
            if(record.idEvolucoesTreino.equals(evolucaosPlanoTreino.idEvolucoesTreino))
                value = record;
            if (record.idEvolucoesTreino.equals(evolucaosPlanoTreino.idEvolucoesTreino) && record.serie.equals(serie))
                break;
        }
        return value;
    }

    /**
     * Both setters return this so they can be chained before showDialog.
     */
    public CustomFinishExerciseDialog setButtonNegative(View.OnClickListener listener) {
        buttonNegative.setOnClickListener(listener);
        return this;
    }

    public CustomFinishExerciseDialog setButtonPositive(View.OnClickListener listener) {
        buttonPositive.setOnClickListener(listener);
        return this;
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * Any exception from dismiss is swallowed, so a failed dismiss leaves the caller unaffected.
     */
    public void hideDialog() {
        try {
            dialog.dismiss();
        } catch (Exception exce){

        }
    }
}

/*
 * Builds a per-series summary table of an exercise's last recorded values inside a LinearLayout
 * held by a HorizontalScrollView. The public setValues finds the highest series to show and the
 * header labels. setHeader then inflates the header row and, after a posted layout pass, may
 * rebuild it once with wider padding so the table reaches the requested width. The private
 * setValues adds one row per series, using the header cell widths. setLine fills a six-cell row
 * layout, getValue looks up a record by evolution id and series, and all of them read the
 * singleton plan list and the exercise's getLastRecord list.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.EvolucaosPlanoTreino;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.SubPlanoTreino;

import java.util.ArrayList;

public class TrainPlanResumeUtilities {

    /**
     * position indexes the singleton's evolution lists, groupID and introExercise select which
     * records count, and total is the width in pixels the table should reach. Nothing is drawn
     * when either list is null.
     */
    public static void setValues(Activity context, HorizontalScrollView horizontalScrollView, LinearLayout linearLayout, SubPlanoTreino exe, int position, int groupID, int total, int introExercise){

        ArrayList<EvolucaosPlanoTreino> listaEvolucao = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(position);
        ArrayList<SubPlanoTreino.Record> listaValores = exe.getLastRecord();
        if(listaEvolucao==null || listaValores==null){
            return;
        }

        // maxSerie stays -1 when no record qualifies, which skips drawing below. Mode 0 counts
        // only records of this group; mode 1 counts only records of other groups that are
        // selectedToRegist with a series not above exe.series; any other mode leaves it -1.
        int maxSerie = -1;
        for(SubPlanoTreino.Record val : exe.getLastRecord()){
            if(introExercise ==0){
                if(val.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(groupID) && maxSerie < val.serie) {
                    maxSerie = val.serie;
                }
            }else if(introExercise ==1) {
                if (!val.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(groupID) && val.serie<=exe.series &&
                        val.selectedToRegist!=null && val.selectedToRegist && maxSerie < val.serie) {
                    maxSerie = val.serie;
                }
            }
        }
        ArrayList<String> header = new ArrayList<>();
        ArrayList<Integer> addedEvolucoes = new ArrayList<>();
        header.add(context.getString(R.string.serie_label));
        for (int q = 0; q < listaEvolucao.size(); q++) {
            EvolucaosPlanoTreino val = listaEvolucao.get(q);
            if(!checkIfIsToAddParameter(exe,val,maxSerie,groupID,introExercise)) continue;
            // A two-word description gives one letter of the first word plus two of the second,
            // e.g. "Peso Corporal" becomes "PCo"; any other word count gives three letters of the
            // first word, e.g. "Repeticoes" becomes "Rep". Math.min keeps shorter words from
            // throwing.
            final String txt = val.descricaoEvolucao.split(" ").length == 2 ? ("" + val.descricaoEvolucao.split(" ")[0].substring(0, Math.min(1, val.descricaoEvolucao.split(" ")[0].length())) + val.descricaoEvolucao.split(" ")[1].substring(0, Math.min(2, val.descricaoEvolucao.split(" ")[1].length()))) : "" + (val.descricaoEvolucao.split(" ")[0].substring(0, Math.min(3, val.descricaoEvolucao.split(" ")[0].length())));
            // The stored abbreviation is appended in brackets only when it differs, e.g.
            // "PCo(PC)".
            String finalTxt = txt.equals(val.abreviatura) ? txt : (txt + "(" + val.abreviatura + ")");
            // Kept so the row builder includes the same evolutions as the header even where a
            // series shows "-".
            addedEvolucoes.add(val.idEvolucoesTreino);
            header.add(finalTxt);
        }
        if(maxSerie>-1) {
            setHeader(context, header, horizontalScrollView, linearLayout, LayoutUtilities.dp2px(context, 12), exe, listaEvolucao, maxSerie, groupID, total, false, introExercise,addedEvolucoes);
        }
    }

    /**
     * In mode 0 this is true when at least one series from 1 to maxSerie has a record for this
     * evolution; in any other mode it is true as soon as maxSerie is at least 1. With maxSerie
     * below 1 the loop is skipped and the result is false.
     */
    private static Boolean checkIfIsToAddParameter(SubPlanoTreino exe, EvolucaosPlanoTreino val, int maxSerie, int groupID,int introExercise){
        Boolean isToAddNewParameter = false;
        for (int j = 1; j <= maxSerie; j++) {
            SubPlanoTreino.Record line = getValue(exe, val.idEvolucoesTreino, j, groupID);
            final String serieText = (  introExercise==0 && line != null)?(String.valueOf(line.registo)):(   introExercise==1 && line!=null && (   line.selectedToRegist!=null   && line.selectedToRegist)  ?(String.valueOf(line.registo)):"-");
            if(!serieText.equals("-") || introExercise!=0){
                isToAddNewParameter = true;
            }
        }
        return isToAddNewParameter;
    }

    /**
     * stop marks the second pass, so the width adjustment below runs at most once.
     */
    private static void setHeader(final Activity context, final ArrayList<String> header, final HorizontalScrollView horizontalScrollView, final LinearLayout linearLayout, final int padding, final SubPlanoTreino exe, final ArrayList<EvolucaosPlanoTreino> listaEvolucao, final int maxSerie, final int groupID, final int total, final boolean stop, final int introExercise,final ArrayList<Integer> addedEvolucoes) {
        // Clears rows from any earlier call before the header is added.
        linearLayout.removeAllViews();
        final View viewHeader =setLine(context,header,R.layout.non_finish_exercise_resume_header_line);
        final TextView textViewValue0 = (TextView)viewHeader.findViewById(R.id.textViewValue0);
        textViewValue0.setPadding(padding,0,padding,0);
        final TextView textViewValue1 = (TextView)viewHeader.findViewById(R.id.textViewValue1);
        textViewValue1.setPadding(padding,0,padding,0);
        final TextView textViewValue2 = (TextView)viewHeader.findViewById(R.id.textViewValue2);
        textViewValue2.setPadding(padding,0,padding,0);
        final TextView textViewValue3 = (TextView)viewHeader.findViewById(R.id.textViewValue3);
        textViewValue3.setPadding(padding,0,padding,0);
        final TextView textViewValue4 = (TextView)viewHeader.findViewById(R.id.textViewValue4);
        textViewValue4.setPadding(padding,0,padding,0);
        ((TextView)viewHeader.findViewById(R.id.textViewValue5)).setPadding(padding,0,padding,0);
        linearLayout.addView(viewHeader);
        // Posted so measuring runs after the header is attached; measure(0, 0) asks for the
        // unconstrained content width.
        horizontalScrollView.post(new Runnable() {
            public void run() {
                horizontalScrollView.measure(0, 0);
                int width = horizontalScrollView.getMeasuredWidth();
                // Example: total 600, measured 480 and four labels add 120/4/2 = 15 px per side,
                // 30 per column, 120 in all.
                if (total > width && !stop) {
                    // spread the missing width over the columns once, then lay out again
                    setHeader(context, header, horizontalScrollView, linearLayout, padding + (int) ((float) (total - width) / header.size() / 2f), exe, listaEvolucao, maxSerie, groupID, total, true, introExercise,addedEvolucoes);
                } else {
                    // Only five header widths are copied; array[5] stays 0, so each row's sixth
                    // cell keeps its own width.
                    int[] array = {0, 0, 0, 0, 0, 0};
                    array[0] = textViewValue0.getMeasuredWidth();
                    array[1] = textViewValue1.getMeasuredWidth();
                    array[2] = textViewValue2.getMeasuredWidth();
                    array[3] = textViewValue3.getMeasuredWidth();
                    array[4] = textViewValue4.getMeasuredWidth();
                    setValues(context, linearLayout, exe, listaEvolucao, maxSerie, array, groupID,introExercise,addedEvolucoes);
                }
            }
        });

    }

    /**
     * Each row starts with the series number and is added only when some evolution has a shown
     * value for that series.
     */
    private static void setValues(Activity context, LinearLayout linearLayout, SubPlanoTreino exe, ArrayList<EvolucaosPlanoTreino> listaEvolucao, int maxSerie, int array[], int grupoID,int introExercise,ArrayList<Integer> addedEvolucoes) {
        for (int j = 1; j <= maxSerie; j++) {
            ArrayList<String> line = new ArrayList<>();
            line.add(String.valueOf(j));
            boolean hasValues = false;
            for (int i = 0; i < listaEvolucao.size(); i++) {
                final EvolucaosPlanoTreino val = listaEvolucao.get(i);
                SubPlanoTreino.Record temp = getValue(exe, listaEvolucao.get(i).idEvolucoesTreino, j, grupoID);
                final String serieText;
                if (introExercise==0 && temp != null) {
                    serieText = String.valueOf(temp.registo);
                    hasValues = true;
                } else if (introExercise==1 && temp!=null && temp.selectedToRegist!=null && temp.selectedToRegist) {
                    serieText = String.valueOf(temp.registo);
                    hasValues = true;
                } else {
                    serieText = "-";
                }
                // In mode 0 a "-" cell is kept only for evolutions in the header, so row cells
                // line up with header columns; other modes give every evolution a cell.
                if(!serieText.equals("-") || introExercise!=0 || addedEvolucoes.contains(val.idEvolucoesTreino)){
                    line.add(serieText);
                }
            }
            if (hasValues) {
                final View valueView = setLine(context,line, R.layout.non_finish_exercise_resume_row_line);

                final TextView viewValue0 = (TextView) valueView.findViewById(R.id.textViewValue0);
                final TextView viewValue1 = (TextView) valueView.findViewById(R.id.textViewValue1);
                final TextView viewValue2 = (TextView) valueView.findViewById(R.id.textViewValue2);
                final TextView viewValue3 = (TextView) valueView.findViewById(R.id.textViewValue3);
                final TextView viewValue4 = (TextView) valueView.findViewById(R.id.textViewValue4);
                final TextView viewValue5 = (TextView) valueView.findViewById(R.id.textViewValue5);

                // A width of 0, as from a hidden header cell, leaves the row cell at its own size.
                if (array[0] > 0) {
                    viewValue0.setWidth(array[0]);
                }
                if (array[1] > 0) {
                    viewValue1.setWidth(array[1]);
                }
                if (array[2] > 0) {
                    viewValue2.setWidth(array[2]);
                }
                if (array[3] > 0) {
                    viewValue3.setWidth(array[3]);
                }
                if (array[4] > 0) {
                    viewValue4.setWidth(array[4]);
                }
                if (array[5] > 0) {
                    viewValue5.setWidth(array[5]);
                }

                linearLayout.addView(valueView);
            }
        }
    }
    /**
     * Writes the strings into up to six cells in order: cell 0 is always visible, cells 1 to 5
     * show only when the list reaches them, and entries past the sixth are ignored.
     */
    private static View setLine(Activity context, ArrayList<String> line,int id){
        View layoutLine = LayoutInflater.from(context).inflate(id, null);
        LinearLayout linearLayoutLine = (LinearLayout) layoutLine.findViewById(R.id.linearLayoutLine);
        final TextView viewValue0 = (TextView) layoutLine.findViewById(R.id.textViewValue0);
        final TextView viewValue1 = (TextView) layoutLine.findViewById(R.id.textViewValue1);
        final TextView viewValue2 = (TextView) layoutLine.findViewById(R.id.textViewValue2);
        final TextView viewValue3 = (TextView) layoutLine.findViewById(R.id.textViewValue3);
        final TextView viewValue4 = (TextView) layoutLine.findViewById(R.id.textViewValue4);
        final TextView viewValue5 = (TextView) layoutLine.findViewById(R.id.textViewValue5);
        viewValue1.setVisibility(View.GONE);
        viewValue2.setVisibility(View.GONE);
        viewValue3.setVisibility(View.GONE);
        viewValue4.setVisibility(View.GONE);
        viewValue5.setVisibility(View.GONE);
        int index = 0;
        for (String val : line) {
            if (index == 0) {
                viewValue0.setText(val);
            } else if (index == 1) {
                viewValue1.setVisibility(View.VISIBLE);
                viewValue1.setText(val);
            } else if (index == 2) {
                viewValue2.setVisibility(View.VISIBLE);
                viewValue2.setText(val);
            } else if (index == 3) {
                viewValue3.setVisibility(View.VISIBLE);
                viewValue3.setText(val);
            } else if (index == 4) {
                viewValue4.setVisibility(View.VISIBLE);
                viewValue4.setText(val);
            } else if (index == 5) {
                viewValue5.setVisibility(View.VISIBLE);
                viewValue5.setText(val);
            }
            index++;
        }
        return layoutLine;
    }

    /**
     * Returns the first matching record by evolution id and series, or null. groupID is only
     * tested for being nonzero, so 0 always yields null, and the record's own group is not
     * compared.
     */
    private static SubPlanoTreino.Record getValue(SubPlanoTreino treino, int evolucaoID, int serie, int groupID) {
        for (SubPlanoTreino.Record val : treino.getLastRecord()) {
            if (groupID != 0 && val.idEvolucoesTreino.equals(evolucaoID) && val.serie.equals(serie)) {
                return val;
            }
        }
        return null;
    }

}

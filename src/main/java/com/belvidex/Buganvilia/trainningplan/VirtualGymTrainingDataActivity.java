/*
 * Shows the stored training plan data, reading every value from the "com.virtualgym" shared
 * preferences. onCreateView inflates the layout, binds the views with importarAssets and then
 * fills them in setLayout, so the fields must be bound first. setRow hides any row whose value is
 * empty or begins with "null", plan dates are turned from yyyy-MM-dd into dd-MM-yyyy, and the
 * observations block is hidden when empty.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dados do plano de treino aberto: os que o VirtualGymInitTrainningPlanFragment guarda nas preferencias
 * (preencherDadosPlanoTreino) quando carrega o plano.
 */
public class VirtualGymTrainingDataActivity extends Fragment {

    MainActivity mainActivity;
    SharedPreferences prefs;

    TextView textViewProgramaTreino,
            textViewPatologias,
            textViewObservacoes;
    LinearLayout linearLayoutObs;

    /**
     * Kept as a field because setRow looks rows up by id here; it is set before setLayout runs.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.training_data, container, false);
        mainActivity = (MainActivity) getActivity();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        importarAssets(rootView);
        setLayout();

        return rootView;
    }

    public void importarAssets(View v) {
        textViewProgramaTreino = (TextView) v.findViewById(R.id.textViewProgramaTreino);
        textViewPatologias = (TextView) v.findViewById(R.id.textViewPatologias);
        textViewObservacoes = (TextView) v.findViewById(R.id.textViewObservacoes);
        linearLayoutObs = (LinearLayout) v.findViewById(R.id.linearLayoutObs);
    }

    private void setLayout() {
        // The programme name is always shown, even when empty, unlike the rows filled by setRow.
        textViewProgramaTreino.setText(prefs.getString("programaTreino", ""));

        setRow(R.id.linearLayoutProfessor, R.id.textViewProfessor, prefs.getString("professor", ""));
        setRow(R.id.linearLayoutEmailProf, R.id.textViewEmailProf, prefs.getString("emailProf", ""));
        // Dates are reformatted before the empty check, and a value that fails to parse, such as
        // an empty string, comes back unchanged, so an empty date still hides its row.
        setRow(R.id.linearLayoutInicio, R.id.textViewInicio, formatDate(prefs.getString("inicioPlano", "")));
        setRow(R.id.linearLayoutFim, R.id.textViewFim, formatDate(prefs.getString("fimPlano", "")));
        setRow(R.id.linearLayoutFrequencia, R.id.textViewFrequencia, prefs.getString("frequenciaTreino", ""));
        setRow(R.id.linearLayoutMetodoTreino, R.id.textViewMetodoTreino, prefs.getString("metodoTreino", ""));
        setRow(R.id.linearLayoutModoAplicacao, R.id.textViewModoAplicacao, prefs.getString("modoAplicacao", ""));
        setRow(R.id.linearLayoutTipoTrabalhoMuscular, R.id.textViewTipoTrabalhoMuscular, prefs.getString("tipoTrabalhoMuscular", ""));
        setRow(R.id.linearLayoutIntensidade, R.id.textViewIntensidade, prefs.getString("intensidade", ""));
        setRow(R.id.linearLayoutAltura, R.id.textViewAltura, prefs.getString("altura", ""));
        setRow(R.id.linearLayoutPeso, R.id.textViewPeso, prefs.getString("peso", ""));
        setRow(R.id.linearLayoutMassaGorda, R.id.textViewMassaGorda, prefs.getString("massa_gorda", ""));

        // The no-pathologies text is used only when the key is missing; a stored empty string
        // shows as blank.
        textViewPatologias.setText(prefs.getString("patologias", mainActivity.getSafeString(R.string.no_pathologies)));

        String observacoes = prefs.getString("observacoesTreino", "").trim();
        // The text "null" is treated like an empty value and hides the whole observations block.
        if (observacoes.equals("") || observacoes.equals("null")) {
            linearLayoutObs.setVisibility(View.GONE);
        } else {
            linearLayoutObs.setVisibility(View.VISIBLE);
            textViewObservacoes.setText(observacoes);
        }
    }

    private void setRow(int idLayout, int idText, String value) {
        // A null value becomes empty and the rest is trimmed; for example "  null " trims to
        // "null", starts with "null" and hides the row, while the text is still set on the hidden
        // view.
        value = value == null ? "" : value.trim();
        boolean empty = value.equals("") || value.startsWith("null");
        rootView.findViewById(idLayout).setVisibility(empty ? View.GONE : View.VISIBLE);
        ((TextView) rootView.findViewById(idText)).setText(value);
    }

    private String formatDate(String date) {
        try {
            // The parse fails on any input not in yyyy-MM-dd form, and the catch then returns the
            // input as it was given.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat sdfPTDate = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
            Date d = sdf.parse(date);
            return sdfPTDate.format(d);
        } catch (Exception e) {
            return date;
        }
    }
}

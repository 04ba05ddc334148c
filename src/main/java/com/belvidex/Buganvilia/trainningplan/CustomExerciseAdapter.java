/*
 * Feeds a RecyclerView with training-plan exercise rows. Each row uses the same item layout as the
 * single-exercise dialog. The constructor builds one CustomExerciseAdapterUtilities from the
 * caller's interfaces and the plan singleton's evolutions, passing false as its flag. Binding
 * sends each holder, its position and its item to that helper's createView, which fills the row.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.EvolucaosPlanoTreino;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.SubPlanoTreino;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomExerciseAdapter extends RecyclerView.Adapter<CustomExerciseHolder> {

    LinearLayoutManager linearLayoutManager;
    /**
     * Kept by reference, not copied, so changing this list requires the usual RecyclerView notify
     * calls for the rows to match.
     */
    List<SubPlanoTreino> items;
    LayoutInflater inflater;
    MainActivity mainActivity;
    ListaPlanoTreino planoTreino;
    CustomExerciseAdapterUtilities.MainInterface mainInterface;
    CustomExerciseAdapterUtilities.HeaderInterface headerInterface;
    HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evo;
    CustomExerciseAdapterUtilities customExerciseAdapterUtilities;

    public CustomExerciseAdapter(LinearLayoutManager linearLayoutManager, List<SubPlanoTreino> items, LayoutInflater inflater, MainActivity mainActivity,
                                 ListaPlanoTreino planoTreino, CustomExerciseAdapterUtilities.MainInterface mainInterface, CustomExerciseAdapterUtilities.HeaderInterface headerInterface) {
        this.linearLayoutManager = linearLayoutManager;
        this.items = items;
        this.inflater = inflater;
        this.mainActivity = mainActivity;
        this.planoTreino = planoTreino;
        this.mainInterface = mainInterface;
        this.headerInterface = headerInterface;
        evo = planoTreino.getEvolucoesPlanoTreino();
        // One helper instance serves every row this adapter binds, so any state it keeps is shared
        // between rows.
        customExerciseAdapterUtilities = new CustomExerciseAdapterUtilities(inflater, mainActivity, mainInterface, headerInterface, planoTreino, false, evo);
    }

    @Override
    public CustomExerciseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent for layout parameters but does not attach, since
        // RecyclerView attaches holders itself.
        View vi = LayoutInflater.from(mainActivity).inflate(R.layout.init_trainning_plan_item, parent, false);
        return new CustomExerciseHolder(vi);
    }

    @Override
    public void onBindViewHolder(CustomExerciseHolder holder, int position) {
        SubPlanoTreino subPlanoTreino = items.get(position);
        // The adapter position is passed through, unlike the dialog, which always passes 0.
        customExerciseAdapterUtilities.createView(holder, position, subPlanoTreino);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


}

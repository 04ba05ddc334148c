/*
 * Shows, for the training plan named by the "plano" argument, one row per exercise group with the
 * number of exercises in that group. onCreateView counts the plan's Exercicio entries by
 * idGruposPlanoTreino, then walks the category map from the ListaPlanoTreino singleton and adds a
 * ListViewItem for each category whose group has a count. MyCustomAdapter renders those items,
 * colouring each row label from the category's colour string. importarAssets must run before the
 * adapter is set, because it binds listViewPlans.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Exercicio;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.SubPlanoTreino;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VirtualGymPlanosListViewActivity extends Fragment {

    private ListView listViewPlans;
    private MyCustomAdapter mAdapter;

    private final boolean noAction = false;
    MainActivity mainActivity;

    /*** Class to fill each item in the list view ***/
    public class ListViewItem {
        public String plan;
        public String specification;
        /**
         * Holds the count as decimal text; isEnabled parses it back with Integer.parseInt, so it
         * must stay numeric.
         */
        public String numberExercises;
        /**
         * Raw colour string passed to LayoutUtilities.getRGBParsed in getView; a null parse result
         * selects the default label drawable.
         */
        public String color;
        public boolean opened = false;

        public ListViewItem(String plan, String spec, String number, String c) {
            this.plan = plan;
            this.specification = spec;
            this.numberExercises = number;
            this.color = c;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_plans_listview, container, false);
        mainActivity = (MainActivity) this.getActivity();
        // Binds listViewPlans; setAdapter below would hit a null field if this ran later.
        importarAssets(rootView);

        Bundle arguments = getArguments();

        // Stays empty when no arguments are passed; if arguments exist without the key,
        // Bundle.getString yields null instead.
        String plano = "";

        if (null != arguments) {
            plano = arguments.getString("plano");
        }

        List<ListViewItem> list = new ArrayList<>();

        ListaPlanoTreino lpt = ListaPlanoTreino.getSingletonInstance();
        List<SubPlanoTreino> lst = lpt.receberListaExercicios(plano);

        Map<Integer, Integer> deGrupoTreinoParaTotal = new HashMap<>();

        // Only Exercicio entries are counted; other SubPlanoTreino kinds are skipped. For example,
        // group ids 4, 4, 7 give {4=2, 7=1}.
        for (SubPlanoTreino subPlanoTreino : lst) {
            if (subPlanoTreino instanceof Exercicio) {
                Exercicio mov = ((Exercicio) subPlanoTreino);
                if (!deGrupoTreinoParaTotal.containsKey(mov.idGruposPlanoTreino))
                    deGrupoTreinoParaTotal.put(mov.idGruposPlanoTreino, 0);

                deGrupoTreinoParaTotal.put(mov.idGruposPlanoTreino, deGrupoTreinoParaTotal.get(mov.idGruposPlanoTreino).intValue() + 1);
            }
        }

        Map<Integer, CategoriaExercicio> mapCategoriaTipos = lpt.getCategoryTypes();

        if (mapCategoriaTipos != null) {
            // Rows appear in the iteration order of the category map's values. Groups that have
            // exercises but no matching category get no row.
            for (CategoriaExercicio cte : mapCategoriaTipos.values()) {
                if (deGrupoTreinoParaTotal.containsKey(cte.idGruposPlanoTreino) && deGrupoTreinoParaTotal.get(cte.idGruposPlanoTreino).intValue() > 0)
                    list.add(new ListViewItem(cte.descricaoGrupoTreino, "", String.valueOf(deGrupoTreinoParaTotal.get(cte.idGruposPlanoTreino)), cte.color));
            }
        }

        mAdapter = new MyCustomAdapter(list);

        listViewPlans.setAdapter(mAdapter);

        return rootView;
    }

    private class MyCustomAdapter extends BaseAdapter {

        List<ListViewItem> items;

        LayoutInflater inflater;

        public MyCustomAdapter(List<ListViewItem> list) {

            items = list;

            // getContext() is called from onCreateView, while the fragment is attached, so a
            // context is available here.
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {

            return items.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row instead of treating all
            // rows as clickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // A row counting zero exercises is disabled. Rows built in onCreateView always count
            // at least one, because a group's count is incremented as soon as it is added.
            return (Integer.parseInt(items.get(position).numberExercises) != 0);
        }

        @Override
        public String getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {

            // The position doubles as the row id, since items carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewItem listViewItem = items.get(position);

            View view;

            // The row layout is inflated only when ListView has no recycled view; otherwise the
            // recycled view is refilled below.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_list_training_plan, parent, false);
                view = convertView;

            } else {
                view = convertView;

            }

            CardView cardViewItem = (CardView) convertView.findViewById(R.id.cardView);
            // The card is made transparent and flat so that only the coloured relativeLayoutColor
            // background shows.
            cardViewItem.setCardBackgroundColor(Color.TRANSPARENT);
            cardViewItem.setCardElevation(0);

            RelativeLayout relativeLayoutTextView = convertView.findViewById(R.id.relativeLayoutColor);

            TextView Plan = (TextView) convertView.findViewById(R.id.itemTextViewPlan);
            TextView NumberExercises = (TextView) convertView.findViewById(R.id.itemTextViewNumberExercises);


            // The array is read as red, green and blue at indices 0 to 2 for Color.rgb.
            Integer[] color = LayoutUtilities.getRGBParsed(listViewItem.color);
            if (color != null) {
                relativeLayoutTextView.setBackground(LayoutUtilities.getDynamicDrawable(mainActivity.getResources(),Color.rgb(color[0],color[1],color[2])));
            } else {
                relativeLayoutTextView.setBackgroundResource(R.drawable.func_vertical_label);
            }

            Plan.setText(listViewItem.plan);
            NumberExercises.setText(listViewItem.numberExercises);

            return view;

        }

    }

    public void importarAssets(View rootView) {
        listViewPlans = (ListView) rootView.findViewById(R.id.listExercisesListView);
        // A zero divider height removes the gaps between rows.
        listViewPlans.setDividerHeight(0);
    }

}

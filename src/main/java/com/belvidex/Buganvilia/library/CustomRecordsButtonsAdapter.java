/*
 * Shows a row of selectable icon buttons for training-plan evolution records, one per item; only
 * the active position shows its text and a red background. Tapping a row makes it active, redraws
 * the list, and passes the item, the records map and the two label views to the OnClickHandler to
 * fill. On the very first getView call, the position being drawn is made active and the handler is
 * called once, so the labels are filled before any tap. The shorter constructor leaves the labels
 * and the map null, and those nulls are what the handler receives.
 */
package com.belvidex.Buganvilia.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvidex.Buganvilia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomRecordsButtonsAdapter extends BaseAdapter
{
    private final Context context;
    private final LayoutInflater layoutinflater;
    private final List<EvolucaosPlanoTreino> listItem;
    private final OnClickHandler onClickHandler;
    private final TextView label1;
    private final TextView label2;
    private final HashMap<String, ArrayList<String>> allEvolutionsRecords;
    /**
     * Index of the highlighted row. It starts at 0 and changes on the first getView call and on
     * each tap.
     */
    private int ativePos = 0;
    /**
     * True until the first row is bound; used to fill the labels once without a tap.
     */
    private boolean bFirst = true;

    public CustomRecordsButtonsAdapter(Context context, List<EvolucaosPlanoTreino> listItem, OnClickHandler handler)
    {
        super();

        this.context = context;
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;
        this.onClickHandler = handler;

        label1 = null;
        label2 = null;
        allEvolutionsRecords = null;
    }

    public CustomRecordsButtonsAdapter(Context context, List<EvolucaosPlanoTreino> listItem, OnClickHandler handler, TextView label1, TextView label2, HashMap<String, ArrayList<String>> allEvolutionsRecords)
    {
        super();

        this.context = context;
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;
        this.onClickHandler = handler;

        this.label1 = label1;
        this.label2 = label2;
        this.allEvolutionsRecords = allEvolutionsRecords;
    }

    static class ViewHolder
    {
        TextView textViewValue;
        ImageView imageViewIcon;
    }

    public interface OnClickHandler
    {
        //Preenche os labels com os dados do item selecionado
        void preencherLabels(final EvolucaosPlanoTreino item,final HashMap<String, ArrayList<String>> allEvolutionsRecords, final TextView label1Value, final TextView label2Value);
    }

    @Override
    public int getCount()
    {
        return listItem.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, not the record. Callers that need the record must index the
        // list they passed in.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View rowView;
        final EvolucaosPlanoTreino item = listItem.get(position);

        // A new row is inflated with its two child views cached in the tag. A recycled row reuses
        // those cached references instead of looking them up again.
        if (convertView == null)
        {
            holder = new ViewHolder();
            rowView = layoutinflater.inflate(R.layout.list_item_button_records, parent, false);
            holder.textViewValue = (TextView) rowView.findViewById(R.id.textViewValue);
            holder.imageViewIcon = (ImageView) rowView.findViewById(R.id.imageViewIcon);
            rowView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        // Maps the iconName text to a drawable by exact match; any name not listed, including one
        // in a different case, gets icon_default.
        if (item.iconName.equals("icon_distancia"))
        {
            holder.imageViewIcon.setImageResource(R.drawable.icon_distancia);
        }
        else if (item.iconName.equals("food_plan_icon"))
        {
            holder.imageViewIcon.setImageResource(R.drawable.food_plan_icon);
        }
        else if (item.iconName.equals("icon_freq_card"))
        {
            holder.imageViewIcon.setImageResource(R.drawable.icon_freq_card);
        }
        else if (item.iconName.equals("icon_reps_tf"))
        {
            holder.imageViewIcon.setImageResource(R.drawable.icon_reps_tf);
        }
        else if (item.iconName.equals("icon_carga_rm"))
        {
            holder.imageViewIcon.setImageResource(R.drawable.icon_carga_rm);
        }
        else if (item.iconName.equals("icon_carga"))
        {
            holder.imageViewIcon.setImageResource(R.drawable.icon_carga);
        }
        else
        {
            holder.imageViewIcon.setImageResource(R.drawable.icon_default);
        }

        holder.textViewValue.setText(item.descricaoEvolucao);

        // Every bind sets both the background and the text visibility, so a recycled view never
        // keeps another position's highlight.
        if (position == ativePos)
        {
            holder.imageViewIcon.setBackgroundResource(R.drawable.shape_red);
            holder.textViewValue.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.imageViewIcon.setBackgroundResource(R.drawable.shape_without_solid);
            holder.textViewValue.setVisibility(View.GONE);
        }

        // Whichever position is bound first becomes active. notifyDataSetChanged redraws the rows
        // with that choice, and clearing bFirst makes the handler fire only once from here.
        if (bFirst)
        {
            ativePos = position;
            notifyDataSetChanged();
            onClickHandler.preencherLabels(item,allEvolutionsRecords,label1,label2);
            bFirst = false;
        }

        // A new listener is attached on every bind, so it captures this row's current position and
        // item.
        rowView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ativePos = position;
                notifyDataSetChanged();
                onClickHandler.preencherLabels(item,allEvolutionsRecords,label1,label2);
            }
        });

        return rowView;
    }
}

/*
 * Shows each filter option as a checkbox row. Every toggle is written both into the caller's
 * HashMap, keyed by filter id, and into the option's own active flag, so the caller can read the
 * choices from either.
 */
package com.belvidex.Buganvilia.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belvidex.Buganvilia.R;

import java.util.HashMap;
import java.util.List;

public class CustomListViewFiltersAdapter extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;

    private final List<Filtro> items;
    private final HashMap<Integer, Boolean> filtro;

    public CustomListViewFiltersAdapter(Context context, List<Filtro> items, HashMap<Integer, Boolean> filtro)
    {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.filtro = filtro;
    }

    /**
     * Returns the same list object the adapter was given, with the active flags as the checkboxes
     * left them.
     */
    public List<Filtro> getListFiltro()
    {
        return items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Filtro getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final Filtro item = items.get(position);

        View vi = inflater.inflate(R.layout.item_filter, null);

        CheckBox cb = vi.findViewById(R.id.checkboxFilter);
        cb.setText(item.desc);
        // The state is set before the listener is attached, so filling a row writes nothing into
        // the map. A fresh view is inflated for every row, so no old listener carries over.
        cb.setChecked(item.active);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                filtro.put(item.id, isChecked);
                item.active = isChecked;
            }
        });

        return vi;
    }
}

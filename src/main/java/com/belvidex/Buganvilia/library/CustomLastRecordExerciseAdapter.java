/*
 * Fills an AdapterView with records, each row showing the record's value and unit beside an icon
 * chosen from its iconName. Tapping a row shows the record's description in a toast. Rows are
 * recycled through a ViewHolder kept in the view's tag.
 */
package com.belvidex.Buganvilia.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvidex.Buganvilia.R;

import java.util.List;

public class CustomLastRecordExerciseAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater layoutinflater;
    private final List<SubPlanoTreino.Record> listItem;

    static class ViewHolder {
        TextView textViewValue;
        ImageView imageViewIcon;
    }

    CustomLastRecordExerciseAdapter(Context context, List<SubPlanoTreino.Record> listItem) {
        this.context = context;
        this.layoutinflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the record, so getItem yields an Integer index. getView
        // reads the record from listItem directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SubPlanoTreino.Record item = listItem.get(position);
        ViewHolder viewHolder = null;
        // A new row is inflated and its views looked up once. A recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutinflater.inflate(R.layout.list_item_record_value,
                    parent, false);

            viewHolder.textViewValue = (TextView) convertView.findViewById(R.id.textViewValue);
            viewHolder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Shows the value, a space, then the abbreviation; for example, registo 80 with
        // abreviatura "x" gives "80 x".
        viewHolder.textViewValue.setText(item.registo + " " + item.abreviatura);

        // Only these six names have their own drawable; any other name falls back to icon_default.
        // iconName must not be null, since equals is called on it.
        if (item.iconName.equals("icon_distancia")) {
            viewHolder.imageViewIcon.setImageResource(R.drawable.icon_distancia);
        } else if (item.iconName.equals("food_plan_icon")) {
            viewHolder.imageViewIcon.setImageResource(R.drawable.food_plan_icon);
        } else if (item.iconName.equals("icon_freq_card")) {
            viewHolder.imageViewIcon.setImageResource(R.drawable.icon_freq_card);
        } else if (item.iconName.equals("icon_reps_tf")) {
            viewHolder.imageViewIcon.setImageResource(R.drawable.icon_reps_tf);
        } else if (item.iconName.equals("icon_carga_rm")) {
            viewHolder.imageViewIcon.setImageResource(R.drawable.icon_carga_rm);
        } else if (item.iconName.equals("icon_carga")) {
            viewHolder.imageViewIcon.setImageResource(R.drawable.icon_carga);
        } else {
            viewHolder.imageViewIcon.setImageResource(R.drawable.icon_default);
        }


        // The listener is set again on every bind, so a recycled row toasts the record it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, item.descricao, Toast.LENGTH_SHORT).show();
            }
        });

        return convertView;
    }
}

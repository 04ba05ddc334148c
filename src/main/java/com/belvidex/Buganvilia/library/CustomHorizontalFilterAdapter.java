/*
 * Shows filter types as a horizontal row of selectable labels, exactly one of which is active. The
 * active label is tracked by its idTiposFiltro in activeID and drawn bold on a highlight
 * background. Tapping a different label makes it active, rebinds every row, reports it through
 * FilterInterface and scrolls it into view.
 */
package com.belvidex.Buganvilia.library;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.R;

import java.util.ArrayList;

public class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<CustomHorizontalFilterAdapter.ViewHolderFilters> {

    LinearLayoutManager linearLayoutManager;
    ArrayList<TipoFiltros> filterItems;
    FilterInterface filterInterface;
    int activeID;

    public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager, ArrayList<TipoFiltros> filterItemList, FilterInterface tiposFiltros) {
        this.linearLayoutManager = linearLayoutManager;
        this.filterItems = filterItemList;
        this.filterInterface = tiposFiltros;
        // The first item starts active, so the list must not be empty; get(0) throws on an empty
        // one.
        activeID = filterItemList.get(0).idTiposFiltro;
    }

    @Override
    public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multimedia_horizontal_filter_item, parent, false);

        return new ViewHolderFilters(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderFilters holder, final int position) {

        final TipoFiltros item = filterItems.get(position);
        holder.textViewDesc.setText(item.descricao);

        if (item.idTiposFiltro == activeID) {
            holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
            holder.textViewDesc.setTypeface(null, Typeface.BOLD);
        } else {
            holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
            holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
        }
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is 45 pixels whatever the screen
        // density.
        holder.textViewDesc.setTextSize(0, 45f);

        holder.vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the label that is already active does nothing, so the callback fires
                // only on a change.
                if (activeID != item.idTiposFiltro) {
                    activeID = item.idTiposFiltro;

                    // Rebinds all rows so the previously active label loses its highlight too.
                    notifyDataSetChanged();
                    filterInterface.onFilterClick(item);
                    // Labels at the edges are brought into view. The first visible one is scrolled
                    // fully in, and the last visible one is moved to the leading edge, offset by 1
                    // pixel.
                    if (linearLayoutManager.findFirstVisibleItemPosition() == position) {
                        linearLayoutManager.scrollToPosition(position);
                    } else if (linearLayoutManager.findLastVisibleItemPosition() == position) {
                        linearLayoutManager.scrollToPositionWithOffset(position, 1);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filterItems.size();
    }

    class ViewHolderFilters extends RecyclerView.ViewHolder {
        TextView textViewDesc;
        View vi;

        public ViewHolderFilters(View itemView) {
            super(itemView);
            vi = itemView;
            textViewDesc = (TextView) itemView.findViewById(R.id.textViewDesc);
        }
    }

    public interface FilterInterface {
        void onFilterClick(TipoFiltros tipoFiltros);
    }
}

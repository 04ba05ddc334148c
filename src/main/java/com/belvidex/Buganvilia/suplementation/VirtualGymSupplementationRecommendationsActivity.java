/*
 * Lists the supplement names held in VirtualGymSupplementationNewActivity.recomendations, one per
 * row, with a divider under every row except the last. Tapping a row copies its name to the
 * clipboard and shows a dialog confirming the copy. The list is read when the view is created, so
 * it shows whatever the store fragment last fetched.
 */
package com.belvidex.Buganvilia.suplementation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;

import java.util.List;

public class VirtualGymSupplementationRecommendationsActivity extends Fragment {

    private ListView listViewRecomendations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.list_supplementation_recomendations, container, false);
        importAssets(v);
        addAdapterToList();
        return v;
    }

    public void addAdapterToList() {
        // The adapter keeps a reference to the shared static list instead of a copy, so that list
        // must be non-null before this screen opens.
        CustomAdapter customAdapter = new CustomAdapter(getContext(), VirtualGymSupplementationNewActivity.recomendations);
        listViewRecomendations.setAdapter(customAdapter);
    }

    public void importAssets(View v) {

        this.listViewRecomendations = v.findViewById(R.id.listViewRecomendations);

    }

    public class CustomAdapter extends BaseAdapter {

        private final List<String> listItem;
        private final LayoutInflater layoutinflater;


        public CustomAdapter(Context context, List<String> listItem) {
            this.listItem = listItem;
            this.layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position instead of the name; code that needs the text reads listItem
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Final so that the click listener below copies the name of this exact row.
            final String item = listItem.get(position);
            // A recycled row reuses the holder from its tag, so findViewById only runs when a row
            // view is first inflated.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = layoutinflater.inflate(R.layout.list_item_supplementation_recomendations, parent, false);

                holder.textViewValue = (TextView) convertView.findViewById(R.id.textViewValue);
                holder.view1 = convertView.findViewById(R.id.view1);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textViewValue.setText(item);
            // Only the last row hides its divider; with three names, positions 0 and 1 show it and
            // position 2 does not.
            if (position != listItem.size() - 1) {

                holder.view1.setVisibility(View.VISIBLE);
            } else {
                holder.view1.setVisibility(View.GONE);
            }

            //Handle buttons and add onClickListeners
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.supplementation_2), item);
                    clipboard.setPrimaryClip(clip);


                    LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.sup_copied_title), getString(R.string.sup_copied), getString(R.string.Compreendi_label), null, null, null);
                    dialog.showDialog();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView textViewValue;
            View view1;
        }

    }
}

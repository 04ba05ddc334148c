/*
 * Supplies the rows of a shopping-list ListView, keeping unbought items above bought ones by
 * reordering the caller's list in place. Each row shows a food's name, quantity with unit and
 * location, plus a checkbox. Toggling the checkbox, or tapping the row, which forwards to the
 * checkbox, sets the item's flag at once, raises the static update flag on VirtualGymShoppingList
 * and sends a GET to the server with the new bought state. If the call fails or does not return 1,
 * the flag is flipped back. Every outcome re-sorts the list and redraws it.
 */
package com.belvidex.Buganvilia.foodplan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.RestClient;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewShoppingListNewAdapter extends BaseAdapter {

    /**
     * Same list object the caller passed in; parseItems clears and refills it, so the caller sees
     * the new order too.
     */
    List<VirtualGymShoppingList.ListViewItem> items;
    LayoutInflater inflater;
    Context context;
    SharedPreferences prefs;
    int idPlanoAlimentar = 0;

    public CustomListViewShoppingListNewAdapter(Activity context, List<VirtualGymShoppingList.ListViewItem> items, int idPlanoAlimentar) {
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.idPlanoAlimentar = idPlanoAlimentar;
        this.prefs = context.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE);

        // Sorts once up front so the first draw already shows unbought items on top.
        parseItems();
    }

    // Reorders the list so that unselected items come first and selected ones last
    private void parseItems() {
        List<VirtualGymShoppingList.ListViewItem> items1 = new ArrayList<>();
        List<VirtualGymShoppingList.ListViewItem> items2 = new ArrayList<>();
        // Order inside each group is kept, so [A bought, B, C bought, D] becomes [B, D, A, C].
        for (VirtualGymShoppingList.ListViewItem item : items) {
            if (item.selected)
                items1.add(item);
            else
                items2.add(item);
        }
        items.clear();
        items.addAll(items2);
        items.addAll(items1);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int id) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final VirtualGymShoppingList.ListViewItem item = items.get(position);
        // Reuses a recycled row when one is given, so every field, colour and listener below must
        // be reset for the current item.
        if (view == null)
            view = inflater.inflate(R.layout.item_shopping_list_new, null);

        int paddingTop = 0;
        // Only the first row gets 60 pixels of top padding; other rows set it back to 0, since a
        // recycled first-row view may come back at another position.
        if (position == 0)
            paddingTop = 60;

        view.setPadding(0, paddingTop,0,0);

        TextView itemTextViewName = (TextView) view.findViewById(R.id.itemTextViewName);
        TextView itemTextViewQuantity = (TextView) view.findViewById(R.id.itemTextViewQuantity);
        TextView itemTextViewLocal = (TextView) view.findViewById(R.id.itemTextViewLocal);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

        itemTextViewName.setText(item.nomeAlimento);
        itemTextViewQuantity.setText(String.format("%s%s", item.quantidade, item.abreviatura));
        itemTextViewLocal.setText(item.local);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes a tap anywhere on the row toggle the checkbox, which fires the listener
                // set below.
                checkBox.performClick();
            }
        });

        // Detaches the listener left by a recycled row before setChecked, otherwise restoring the
        // state would fire that listener and send a request for an item that was not touched.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.selected);

        // Bought items are drawn in light grey and unbought ones in black, with the location in
        // mid grey.
        if (item.selected) {
            itemTextViewName.setTextColor(Color.rgb(180, 180, 180));
            itemTextViewQuantity.setTextColor(Color.rgb(180, 180, 180));
            itemTextViewLocal.setTextColor(Color.rgb(180, 180, 180));
        } else {
            itemTextViewName.setTextColor(Color.rgb(0, 0, 0));
            itemTextViewQuantity.setTextColor(Color.rgb(0, 0, 0));
            itemTextViewLocal.setTextColor(Color.rgb(110, 110, 110));
        }


        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VirtualGymShoppingList.update = true;
                // Updates the item before the server answers; the callbacks below undo it on
                // failure.
                item.selected = isChecked;

                RequestParams requestParams = new RequestParams();
                requestParams.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
                // Sends the bought state as 1 or 0, together with the food and plan ids that
                // identify the entry.
                requestParams.put("comprado", item.selected ? 1 : 0);
                requestParams.put("fk_idAlimentos",item.fk_idAlimentos );
                requestParams.put("fk_idPlanoAlimentar", idPlanoAlimentar);
                RestClient.get("apiNutritionMonthlyPlan.php?method=updateBuyStatusShoppingList", requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int response, Header[] headers, byte[] res) {
                        String resStr = new String(res, StandardCharsets.UTF_8);
                        try {
                            JSONObject jsonObj = new JSONObject(resStr);
                            Integer resultado = jsonObj.getInt("successUpdateBuyStatusShoppingList");

                            // Revert the local state if the server did not confirm the update
                            if (resultado != 1)
                                item.selected = !item.selected;

                        } catch (JSONException e) {
                            // A response that is not valid JSON, or lacks the result key, is
                            // treated like a rejection and reverts the flag.
                            item.selected = !item.selected;
                        }
                        // Re-sorting moves the item back to its group if the flag was reverted,
                        // then redraws the list.
                        parseItems();
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int response, Header[] headers, byte[] res, Throwable bytes) {
                        // Network or HTTP errors also undo the local change.
                        item.selected = !item.selected;
                        parseItems();
                        notifyDataSetChanged();
                    }
                });

                // Re-sorts after 100 ms without waiting for the server, so the ticked row moves to
                // its new group almost at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        parseItems();
                        notifyDataSetChanged();
                    }
                }, 100);
            }
        });
        return view;
    }
}

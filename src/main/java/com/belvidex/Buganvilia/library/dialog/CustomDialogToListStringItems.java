/*
 * Shows a full-screen picker that lists the units and dosages of a food item, built once in the
 * constructor from a list of Unidade entries. When both a MealOptionItem and a
 * VirtualGymInitFoodPlanStep2 are passed, tapping a row writes the chosen unit or dosage into that
 * item, refreshes the holder's abbreviation field and closes the dialog; otherwise the rows are
 * display-only. Closing can reopen the soft keyboard on the holder's other field. getCounter
 * reports how many rows were built.
 */
package com.belvidex.Buganvilia.library.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.foodplan.MealOptionItem;
import com.belvidex.Buganvilia.foodplan.NutritionRequests;
import com.belvidex.Buganvilia.foodplan.VirtualGymInitFoodPlanStep2;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import java.util.ArrayList;

public class CustomDialogToListStringItems {

    Dialog dialog;
    Activity activity;
    String titulo;

    public CustomDialogToListStringItems(final Activity activity, String titulo, final ArrayList<VirtualGymInitFoodPlanStep2.Unidade> list, final MealOptionItem item, final VirtualGymInitFoodPlanStep2 crudOperation, final Integer pos, final VirtualGymInitFoodPlanStep2.ViewHolder holder, Boolean keyboardWasOpen) {
        this.activity = activity;
        this.titulo = titulo;
        this.pos = pos;
        this.keyboardWasOpen = keyboardWasOpen;
        this.holder = holder;
        dialog = new Dialog(activity, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.custom_dialog_10);

        // counter is an Integer field, so it must start at 0 here or getCounter would return null;
        // it is raised once per row added.
        counter = 0;

        dialog.findViewById(R.id.textViewFechar).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                hideDialog();
            }
        });

        ((TextView) dialog.findViewById(R.id.textViewTitle)).setText(this.titulo);

        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout linearLayoutList = (LinearLayout) dialog.findViewById(R.id.linearLayoutList);
        linearLayoutList.removeAllViews();
        int k=0;
        for(final VirtualGymInitFoodPlanStep2.Unidade unidade : list) {

            // The unit row is added at most once, and only while no row has been added yet; an
            // entry whose idUnidades is 0 cannot supply it. With a crud operation the plain
            // description is shown, otherwise the abbreviation is prefixed, as in abreviatura -
            // descricaoUnidade.
            if(k == 0 && !unidade.idUnidades.equals(0)) {
                final String desc = crudOperation != null ? unidade.descricaoUnidade : (unidade.abreviatura + " - " +unidade.descricaoUnidade);
                View view = inflater.inflate(R.layout.food_plan_item_equivalents, null);
                if(k==0)
                    view.findViewById(R.id.viewSeparator).setVisibility(View.GONE);
                view.findViewById(R.id.imageViewSeeMore).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.textViewDesc)).setText(desc);
                k++;
                // Picking the unit row drops any earlier dosage choice on the item before copying
                // the unit's names into it.
                if(item != null && crudOperation != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.idDosagemAlimentos = 0;
                            item.choosenDosage = null;
                            item.unidadesAbreviaturaAux = unidade.abreviatura;
                            item.unidadesDescricaoAux = unidade.descricaoUnidade;
                            if (holder != null) {
                                holder.editTextAbv.setText(NutritionRequests.procesarDosagem(item.unidadesDescricaoAux));
                                holder.editTextAbv.setTextColor(Color.BLACK);
                            }
                            hideDialog();
                        }
                    });
                }
                linearLayoutList.addView(view);
                counter++;
            }

            // Every entry with a non-zero idDosagemAlimentos adds a dosage row, including the
            // first entry right after its unit row; without a crud operation the text goes through
            // LayoutUtilities.processDosagem instead of being shown raw.
            if(unidade.idDosagemAlimentos != 0) {
                final String desc = crudOperation != null ? unidade.descricao : LayoutUtilities.processDosagem(unidade.descricao, false, 9);
                View view = inflater.inflate(R.layout.food_plan_item_equivalents, null);
                // The first row added, whichever kind it is, hides its top separator.
                if(k==0)
                    view.findViewById(R.id.viewSeparator).setVisibility(View.GONE);
                view.findViewById(R.id.imageViewSeeMore).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.textViewDesc)).setText(desc);
                k++;
                if(item != null && crudOperation != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.idDosagemAlimentos = unidade.idDosagemAlimentos;
                            item.choosenDosage = unidade.idDosagemAlimentos;
                            // For a dosage, both auxiliary fields get the dosage description, so
                            // the holder shows that text after NutritionRequests.procesarDosagem.
                            item.unidadesAbreviaturaAux = unidade.descricao;
                            item.unidadesDescricaoAux = unidade.descricao;
                            if (holder != null) {
                                holder.editTextAbv.setText(NutritionRequests.procesarDosagem(item.unidadesDescricaoAux));
                                holder.editTextAbv.setTextColor(Color.BLACK);
                            }
                            hideDialog();
                        }
                    });
                }
                linearLayoutList.addView(view);
                counter++;
            }

        }
    }
    VirtualGymInitFoodPlanStep2.ViewHolder holder;
    Boolean keyboardWasOpen;
    Integer pos;
    Integer counter;

    /**
     * Focus and the soft input are requested 100 ms later, after hideDialog has already called
     * dismiss; views that are not EditText are ignored. The Handler binds to the calling thread's
     * Looper, so this must run on a thread that has one.
     */
    public void openKeyBoard(final View vi) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if(vi instanceof EditText) {
                    EditText editText = (EditText) vi;
                    editText.requestFocus();
                    // The input manager comes from MainActivity.instance, so that static instance
                    // must be set when the delayed task runs.
                    InputMethodManager imgr = (InputMethodManager) MainActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imgr != null)
                        imgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 100L);
    }

    public void showDialog() {
        dialog.show();
    }

    public void hideDialog() {
        // keyboardWasOpen is unboxed here, so it must be non-null whenever a holder is given.
        if(holder != null && keyboardWasOpen)
            openKeyBoard(holder.editTextEvo);
        dialog.dismiss();
    }

    /**
     * Zero means the list produced no rows to pick from.
     */
    public Integer getCounter() {
        return counter;
    }
}

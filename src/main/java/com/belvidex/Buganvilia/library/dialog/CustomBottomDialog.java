/*
 * Builds a full-screen bottom menu dialog whose rows come from three parallel lists: labels,
 * drawable resource ids and click listeners. The constructor applies the app locale to the
 * activity's resources and then inflates the dialog. setUPDialog stores the lists, looks up the
 * two container layouts and builds the rows, and showDialog then displays the dialog. setUPDialog
 * has to run before showDialog, because the inner container reference is only assigned there.
 */
package com.belvidex.Buganvilia.library.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import java.util.List;

public class CustomBottomDialog {

    List<String> nomes;
    List<Integer> drawables;
    List<View.OnClickListener> listeners;
    Activity activity;
    Dialog dialog;
    LinearLayout linearLayoutMenuBottonOptions,linearLayoutMenuBottonOptionsAux;

    /**
     * The locale from VirtualGymMainLoginActivity is forced into the activity's resources before
     * setContentView, so the dialog's strings resolve in that locale; the activity is also told
     * about the changed configuration.
     */
    public CustomBottomDialog(Activity activity) {
        this.activity = activity;
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = VirtualGymMainLoginActivity.getMyLocale();
        res.updateConfiguration(conf, dm);
        this.activity.onConfigurationChanged(conf);
        dialog = new Dialog(activity, R.style.full_screen_dialog2);
        dialog.setContentView(R.layout.custom_dialog_2);
    }

    public void setUPDialog(List<String> nomes, List<Integer> drawables, List<View.OnClickListener> listeners) {
        this.nomes = nomes;
        this.drawables = drawables;
        this.listeners = listeners;
        linearLayoutMenuBottonOptions = (LinearLayout) dialog.findViewById(R.id.linearLayoutMenuBottonOptions);
        linearLayoutMenuBottonOptionsAux = (LinearLayout) dialog.findViewById(R.id.linearLayoutMenuBottonOptionsAux);
        setLayout();
    }

    public void setLayout(){
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Nothing happens unless all three lists are non-empty; in that case earlier rows stay and
        // no dismiss listener is attached. drawables and listeners are read at the same index as
        // nomes, so each must hold at least nomes.size() entries.
        if(nomes.size() != 0 && drawables.size() != 0 &&  listeners.size() != 0 ) {
            // Clearing first lets setUPDialog be called again without duplicating rows.
            linearLayoutMenuBottonOptionsAux.removeAllViews();
            for(int i=0; i<nomes.size(); i++) {
                View v = inflater.inflate(R.layout.custom_bottom_menu_item, linearLayoutMenuBottonOptionsAux, false);
                linearLayoutMenuBottonOptionsAux.addView(v);
                String nome = nomes.get(i);
                Integer draw = drawables.get(i);
                View.OnClickListener event = listeners.get(i);
                ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                imageView.setImageResource(draw);
                TextView textView = (TextView) v.findViewById(R.id.textView);
                textView.setText(nome);
                View viewSeparator = v.findViewById(R.id.viewDivider);
                // Only the last row hides its divider: with three names, rows 0 and 1 show it and
                // row 2 does not.
                if(i < nomes.size() - 1)
                    viewSeparator.setVisibility(View.VISIBLE);
                else
                    viewSeparator.setVisibility(View.GONE);
                v.setOnClickListener(event);
            }

            // Taps that reach the outer layout rather than a row close the menu.
            linearLayoutMenuBottonOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });
        }
    }

    public void setOnDismissListner(DialogInterface.OnDismissListener listener){
        dialog.setOnDismissListener(listener);
    }
    public void showDialog() {
        dialog.show();
        linearLayoutMenuBottonOptionsAux.setVisibility(View.VISIBLE);
    }

    public void dismissDialog() {
        dialog.dismiss();
    }
}

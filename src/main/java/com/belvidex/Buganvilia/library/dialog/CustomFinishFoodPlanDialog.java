/*
 * Builds a full-screen dialog that lists every meal with no finished option, showing its main
 * option (the one whose opcaoPrincipal is 1) and that option's food items. Each listed option gets
 * a checkbox bound to its finishExerciseAutomatic flag, which starts true, so the caller's Meal
 * objects are changed in place and can be read back after a button press. The constructor finds
 * the views and fills the list at once. The caller then attaches button listeners through the
 * chained setters and calls showDialog.
 */
package com.belvidex.Buganvilia.library.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.foodplan.Meal;
import com.belvidex.Buganvilia.foodplan.MealOption;
import com.belvidex.Buganvilia.foodplan.MealOptionItem;
import com.belvidex.Buganvilia.library.LayoutUtilities;

import java.util.ArrayList;
import java.util.List;

public class CustomFinishFoodPlanDialog {

    Activity activity;
    LayoutInflater inflater;
    Dialog dialog;
    /**
     * The meals passed in by the caller; the finishExerciseAutomatic flags on their options are
     * written both while the list is built and when a checkbox changes.
     */
    List<Meal> items;

    TextView textViewTitle;
    TextView textViewMessage;

    Button buttonClose;
    Button buttonPositive;
    Button buttonNegative;

    String title;
    String message;

    LinearLayout linearLayoutNotFinishExercises;

    public CustomFinishFoodPlanDialog(Activity activity, LayoutInflater inflater, ArrayList<Meal> items, String title, String message) {
        this.activity = activity;
        this.items = items;
        this.title = title;
        this.message = message;
        this.inflater = inflater;

        dialog = new Dialog(activity, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.custom_dialog_5);

        this.textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        this.textViewMessage = (TextView) dialog.findViewById(R.id.textViewMessage);

        this.buttonClose = (Button) dialog.findViewById(R.id.buttonClose);
        buttonPositive = (Button) dialog.findViewById(R.id.buttonPositive);
        buttonNegative = (Button) dialog.findViewById(R.id.buttonNegative);

        linearLayoutNotFinishExercises = (LinearLayout) dialog.findViewById(R.id.linearLayoutNotFinishExercises);

        setLayout();
    }

    private void setLayout() {
        setExercises();

        this.textViewTitle.setText(title);
        this.textViewMessage.setText(message);

        this.buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    private void setExercises() {

        // Clears the container so the meal rows are not added twice if the list is built again.
        linearLayoutNotFinishExercises.removeAllViews();

        for (Meal meal : items) {

            // main option of the meal, unless some option of it is already finished
            MealOption mealOptionToShow = null;

            // Picks the last option with opcaoPrincipal 1, but a finished option anywhere cancels
            // the meal. For options [A main, B finished], A is picked, then B sets it back to null
            // and the loop stops, so the meal is skipped. A meal with no main option is skipped
            // too.
            for (int i = 0; i < meal.mealOptions.size(); i++) {

                MealOption mealOption = meal.mealOptions.get(i);

                if (mealOption.opcaoPrincipal.intValue() == 1) {
                    mealOptionToShow = mealOption;
                }

                if (mealOption.finalizado.intValue() == 1) {
                    mealOptionToShow = null;
                    break;
                }
            }

            if (mealOptionToShow != null) {

                // The anonymous listener below can only capture a final variable, and
                // mealOptionToShow is reassigned in the loop, so it gets a final copy.
                final MealOption finalOptionToShow = mealOptionToShow;

                // Defaults the option to automatic finishing before the checkbox reads it, so
                // every listed option starts checked.
                mealOptionToShow.finishExerciseAutomatic = true;

                View view = inflater.inflate(R.layout.non_finish_exercise_resume_3, null);

                TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
                TextView textViewSubTitle = (TextView) view.findViewById(R.id.textViewSubTitle);
                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

                checkBox.setChecked(mealOptionToShow.finishExerciseAutomatic);

                checkBox.setVisibility(View.VISIBLE);
                // Keeps the flag in step with the checkbox for as long as the dialog is open.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        finalOptionToShow.finishExerciseAutomatic = isChecked;
                    }
                });

                textViewTitle.setText(meal.descricao);

                textViewSubTitle.setVisibility(View.VISIBLE);
                textViewSubTitle.setText(mealOptionToShow.descricao);

                // Empties the row's item container before adding one child view per food item.
                linearLayout.removeAllViews();


                for (MealOptionItem item : mealOptionToShow.mealOptionItems) {

                    View view2 = inflater.inflate(R.layout.non_finish_exercise_resume_item_food_plan, null);

                    // Indents each item by 10 dp, converted to pixels for this activity's screen
                    // density.
                    view2.setPadding(LayoutUtilities.dp2px(activity, 10), 0, 0, 0);

                    TextView textView = (TextView) view2.findViewById(R.id.textView);

                    textView.setText(item.descricao);

                    linearLayout.addView(view2);
                }

                linearLayoutNotFinishExercises.addView(view);
            }

        }
    }

    /**
     * Returns this so calls can be chained. The given listener replaces any earlier one, and the
     * dialog only closes if that listener closes it, for example by calling hideDialog.
     */
    public CustomFinishFoodPlanDialog setButtonNegative(View.OnClickListener onClickListener) {

        buttonNegative.setOnClickListener(onClickListener);

        return this;
    }

    public CustomFinishFoodPlanDialog setButtonPositive(View.OnClickListener onClickListener) {

        buttonPositive.setOnClickListener(onClickListener);

        return this;
    }

    public void showDialog() {
        dialog.show();
    }

    public void hideDialog() {
        dialog.dismiss();
    }
}

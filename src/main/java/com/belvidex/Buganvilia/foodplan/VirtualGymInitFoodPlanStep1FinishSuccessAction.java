/*
 * Runs after the step 1 finish request succeeds. It clears the food plan held by the main
 * activity, then either opens VirtualGymFoodPlanResumeFragment for the finished history record or
 * reloads the food plan menu. Next it resets the current plan's history parameters and the finish
 * state of every meal option, item and alternative, so the plan starts fresh, and closes any open
 * dialog. A failed request changes nothing.
 */
package com.belvidex.Buganvilia.foodplan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.MenuTitles;

class VirtualGymInitFoodPlanStep1FinishSuccessAction implements NutritionRequests.NutritionRequestsActions {

    private final VirtualGymInitFoodPlanStep1 step;

    VirtualGymInitFoodPlanStep1FinishSuccessAction(VirtualGymInitFoodPlanStep1 object){
        step = object;
    }

    @Override
    public void successAction() {
        step.mainActivity.setFoodPlan(0, null, 0, 0, "");
        // The summary is opened only for non-text plans where at least one item was finished;
        // otherwise the menu is reloaded and any progress dialog hidden.
        if (!step.isTextPlan && step.hasFinishedAtLeastOne) {
            //Go to resume
            Fragment f = new VirtualGymFoodPlanResumeFragment();
            Bundle bundleToGo = new Bundle();
            // The history id must be read here, before it is reset to "0" below, or the summary
            // would request record 0.
            bundleToGo.putInt("idHistoricoPlanoAlimentar", step.getCurrentPlanParamenterAsInt("idHistoricoPlanoAlimentar"));
            f.setArguments(bundleToGo);
            step.mainActivity.changeFragment(step.mainActivity.getSafeString(R.string.resumeFoodPlan), false, f);
        } else {
            step.mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, MenuTitles.title_Plano_Alimentar);
            if (step.customProgres != null) {
                step.customProgres.hideProgress();
            }
        }
        //Reset plan valis
        step.setCurrentPlanParamenter("idHistoricoPlanoAlimentar","0");
        step.setCurrentPlanParamenter("dataRegistoHistorico",null);
        //Reset meals flags
        for (Meal m : step.foodPlan.mealsByPlan.get(step.foodPlan.allPlansIds.get(step.currentPlanIndex))){
            for (MealOption mo : m.mealOptions){
                mo.finalizado = 0;
                for (MealOptionItem moi : mo.mealOptionItems){
                    moi.finished = false;
                    moi.finishedRegist = null;
                    moi.finishedUnidade = null;
                    //Replacements check
                    if (moi.alternativas != null){
                        for (MealOptionItem alternMe : moi.alternativas){
                            alternMe.finished = false;
                            alternMe.finishedRegist = null;
                            alternMe.finishedUnidade = null;
                        }
                    }
                }
            }
        }
        //Hide dialog if there is one
        if (step.dialog != null) {
            step.dialog.hideDialog();
        }
    }

    @Override
    public void notSuccessAction() {

    }

}

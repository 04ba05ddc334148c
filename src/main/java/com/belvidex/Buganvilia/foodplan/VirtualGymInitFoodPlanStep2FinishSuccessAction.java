/*
 * Completion callback for finishing a whole step 2 meal option. On success it flags the option as
 * finished when one is set, stores the plan type, plan id and option description on the main
 * activity, and reloads the food plan menu. Failure changes nothing.
 */
package com.belvidex.Buganvilia.foodplan;

import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.login.LoginUtilities;

class VirtualGymInitFoodPlanStep2FinishSuccessAction implements NutritionRequests.NutritionRequestsActions {

    private final VirtualGymInitFoodPlanStep2 step;

    VirtualGymInitFoodPlanStep2FinishSuccessAction(VirtualGymInitFoodPlanStep2 object){
        step = object;
    }

    @Override
    public void successAction() {
        if (step.mealOptionAux != null) {
            step.mealOptionAux.finalizado = 1;
        }
        //Update initial plan info on main activity
        step.mainActivity.setFoodPlan(0, step.idTiposPlanoAlimentar, 0, step.idPlanoAlimentar, LoginUtilities.descricaoOpcao);

        step.mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, MenuTitles.title_Plano_Alimentar);
    }

    @Override
    public void notSuccessAction() {

    }

}

/*
 * Callback for a meal option's finish request in the step 1 list: success sets finalizado to 1 and
 * failure resets it to 0. In both cases the adapter is told to redraw, so the row shows the flag.
 */
package com.belvidex.Buganvilia.foodplan;

class VirtualGymInitFoodPlanStep1CustomAdapterFinishSuccessAction implements NutritionRequests.NutritionRequestsActions {

    private final VirtualGymInitFoodPlanStep1.CustomAdapter adapter;
    final MealOption mealOption;

    VirtualGymInitFoodPlanStep1CustomAdapterFinishSuccessAction(VirtualGymInitFoodPlanStep1.CustomAdapter adapter,
                                                                MealOption mealOption){
        this.adapter = adapter;
        this.mealOption = mealOption;
    }

    @Override
    public void successAction() {
        mealOption.finalizado = 1;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void notSuccessAction() {
        mealOption.finalizado = 0;
        adapter.notifyDataSetChanged();
    }

}

/*
 * Makes an immediate, optimistic update to one meal option item in the step 2 list when its
 * quantity is recorded or cleared. The constructor saves the item's previous finished,
 * finishedRegist and quantidadeRegRec values, applies the new registo, redraws the row and hides
 * the progress dialog. notSuccessAction restores the saved values if the request fails, and
 * successAction asks the main activity to drop its first-step plan state.
 */
package com.belvidex.Buganvilia.foodplan;

class VirtualGymInitFoodPlanStep2CustomAdapterFinishSuccessAction implements NutritionRequests.NutritionRequestsActions {

    private final VirtualGymInitFoodPlanStep2.CustomAdapter adapter;
    private final VirtualGymInitFoodPlanStep2.ViewHolder holder;
    private final MealOptionItem item;
    private final Integer pos;
    private final String registo, quantidadeRegRec;
    /**
     * Snapshot of the item before the change, used only to roll it back in notSuccessAction.
     */
    private final boolean finished;
    private final String finishedRegist;

    public VirtualGymInitFoodPlanStep2CustomAdapterFinishSuccessAction(VirtualGymInitFoodPlanStep2.CustomAdapter adapter,
                                                                       VirtualGymInitFoodPlanStep2.ViewHolder holder, MealOptionItem item, Integer pos, String registo){
        this.adapter = adapter;
        this.holder = holder;
        this.item = item;
        this.pos = pos;
        this.registo = registo;
        finished = item.finished;
        finishedRegist = item.finishedRegist;
        quantidadeRegRec = item.quantidadeRegRec;
        // An empty registo means the record is being cleared: the item becomes unfinished, and
        // quantidadeRegRec falls back to the earlier finishedRegist, so a previous record of "100"
        // stays as the displayed quantity.
        item.finished = !registo.equals("");
        item.finishedRegist = registo;
        if (registo.equals("")) {
            item.quantidadeRegRec = finishedRegist;
        } else {
            item.quantidadeRegRec = registo;
        }
        // Clearing reopens and rebuilds the same item. Recording rebuilds this row and opens the
        // item at pos+1, and exceptions while opening are ignored so that the update still
        // completes.
        if (registo.equals("")){
            try {
                adapter.step.itemToOpen = adapter.items.get(pos);
                adapter.step.adapter._constructHolder(adapter.step.itemToOpen, holder, pos);
            } catch (Exception e){
                //ok
            }
        } else {
            //Update
            adapter.step.adapter._constructHolder(item, holder, pos);
            //Open next and update
            try {
                adapter.step.itemToOpen = adapter.items.get(pos+1);
                adapter.step.adapter.onBindViewHolder(adapter.step.adapter.holderMap.get(adapter.step.itemToOpen), pos+1);
            } catch (Exception e){
                //ok
            }
        }
        adapter.step.customProgres.hideProgress();
    }

    @Override
    public void successAction() {
        adapter.step.mainActivity.removeFoodPlanFirstStep(adapter.step.idHistoricoPlanoAlimentar, adapter.step.idOpcoesRefeicoes, adapter.step.idTiposPlanoAlimentar);
    }

    @Override
    public void notSuccessAction() {
        // Restores the snapshot taken in the constructor and redraws only this position.
        item.finished = finished;
        item.finishedRegist = finishedRegist;
        item.quantidadeRegRec = quantidadeRegRec;
        adapter.notifyItemChanged(pos);
        adapter.step.customProgres.hideProgress();
   }

}

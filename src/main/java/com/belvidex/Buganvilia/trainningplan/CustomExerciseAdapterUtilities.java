/*
 * Binds the rows of a training-plan list to CustomExerciseHolder views: each SubPlanoTreino
 * becomes a plan header, a group-class card or an exercise card, and open plans also get expand
 * and collapse, a series strip, a grid for entering values and confirm dialogs. createView is the
 * entry point and dispatches on item type, while checkColapse re-renders one row whenever its
 * state changes, such as a series tap, an added series, round navigation or an expand toggle. Row
 * state is split between the item (currentSerie, series, finishSeries, the getLastRecord records,
 * the colapsed flag) and MainInterface, which holds the single expanded item and holder pair plus
 * the recycled series and value views reused across rows. Items whose group id is -2 take a
 * separate round path that shows one child exercise at a time in the shared nested holder
 * setExerciseHolder. Saving, clearing and finishing go through TrainPlanUtilities.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.VirtualGymNotesFragment;
import com.belvidex.Buganvilia.library.AulasGrupo;
import com.belvidex.Buganvilia.library.EvolucaosPlanoTreino;
import com.belvidex.Buganvilia.library.Exercicio;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomExerciseDialog;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.SubPlanoTreino;
import com.belvidex.Buganvilia.library.TrainingPlanInfo;
import com.belvidex.Buganvilia.library.dialog.CustomBottomDialog;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.notifications.VirtualGymSendNewNotificationFragment;
import com.belvidex.LayoutRes.DoubleClick;
import com.belvidex.LayoutRes.DoubleClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static com.belvidex.Buganvilia.library.LayoutUtilities.dp2px;
import static com.belvidex.Buganvilia.library.LayoutUtilities.getDynamicDrawable;
import static com.belvidex.Buganvilia.library.LayoutUtilities.getPixelsFromDimen;
import static com.belvidex.Buganvilia.library.LayoutUtilities.getRGBParsed;
import static com.belvidex.Buganvilia.library.LayoutUtilities.getTrainingPlanImg;
import static com.belvidex.Buganvilia.library.LayoutUtilities.loadImageWithGlide;

/**
 * One instance binds every row of the list, so setExerciseHolder and the recycled views reached
 * through MainInterface are shared between rows. Binding a row can pull such a view out of
 * whatever parent it sat in before, which is why the list host must re-render the expanded row
 * rather than assume views stay attached.
 */
public class CustomExerciseAdapterUtilities {

    /**
     * Supplies the header row's plan dates, scheme number, plan info and the plan-type TextView;
     * only setHeader uses it.
     */
    HeaderInterface headerInterface;
    LayoutInflater inflater;
    /**
     * Plan data: openPlans decides whether a row is editable, and it also provides the category
     * colours, the evolution map read by checkColapse, the plan-type names shown in the header and
     * idPlanoTreino.
     */
    ListaPlanoTreino planoTreino;
    /**
     * Maps a group id (from TrainPlanUtilities.getGroupId) to that group's evolution columns.
     * setValueTypes and createButtonsListeners read this map, while checkColapse, parseSeries and
     * the options dialog read planoTreino's own evolution map, so the two should hold the same
     * lists.
     */
    HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evo;
    /**
     * Host callbacks plus the state shared across rows: the expanded pair, keyboard control,
     * recycled views, the text-watcher map and the shared focus EditText.
     */
    MainInterface mainInterface;
    MainActivity mainActivity;
    /**
     * Nested holder for the child exercise shown inside an expanded round row; it is inflated on
     * first use in checkColapseConjuntos and reused afterwards, so only one round row can display
     * its child at a time.
     */
    CustomExerciseHolder setExerciseHolder;
    /**
     * When true, rows render as a details view: header chrome and images are hidden,
     * checkColapseExercise and checkColapseConjuntos treat the item as expanded whatever its
     * colapsed flag, and mainListener ignores row taps.
     */
    Boolean expandAndHideHeader;

    /**
     * Stores the collaborators as given; nothing is bound until createView is called for a row.
     */
    public CustomExerciseAdapterUtilities(LayoutInflater inflater, MainActivity mainActivity, MainInterface mainInterface, HeaderInterface headerInterface, ListaPlanoTreino planoTreino, Boolean expandAndHideHeader, HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evo) {
        this.inflater = inflater;
        this.mainActivity = mainActivity;
        this.mainInterface = mainInterface;
        this.headerInterface = headerInterface;
        this.planoTreino = planoTreino;
        this.expandAndHideHeader = expandAndHideHeader;
        this.evo = evo;
    }

    /**
     * Entry point per row. Holder and item are linked both ways so later callbacks can reach the
     * item's current holder. The views reset here are shown by only some branches, and holders are
     * recycled between item types, so a stale round overlay, set-time strip or fase label from a
     * previous item would otherwise stay visible.
     */
    public void createView(final CustomExerciseHolder holder, final Integer position, final SubPlanoTreino item) {
        holder.item = item;
        item.holder = holder;
        holder.relativeLayoutSetOverlay.setVisibility(View.GONE);
        holder.relativeLayoutExpandConjuntos.setVisibility(View.GONE);
        holder.relativeLayoutSetTime.setVisibility(View.GONE);
        holder.linearLayoutFase.setVisibility(View.GONE);
        // Clears the row tap handler; the exercise branch sets it again in createButtonsListeners
        // or setClosedPlan, and a header row keeps it cleared.
        holder.vi.setOnClickListener(null);

        // Header rows only fill the plan summary; everything else is either a group class or an
        // exercise card.
        if (item.typeContent == SubPlanoTreino.HEADER_TYPE) {
            setHeader(holder, item);
        } else {
            holder.relativeLayoutHeader.setVisibility(View.GONE);
            // The group-class branch is chosen by the runtime simple class name, so a subclass of
            // AulasGrupo with another name would fall through to the exercise branch.
            if (item.getClass().getSimpleName().equalsIgnoreCase("AulasGrupo")) {
                setGroupClass(holder, item);
            } else {
                holder.relativeLayouGroupClasses.setVisibility(View.GONE);
                holder.relativeLayoutMain.setVisibility(View.VISIBLE);
                _constructExercise(holder, position, item);
            }

        }
    }

    /**
     * Builds an exercise card in a fixed order: fase label, colours, name, image and machine
     * number first, then either the editable path for open plans or the blurred read-only path.
     */
    protected void _constructExercise(final CustomExerciseHolder holder, final Integer position, final SubPlanoTreino item) {
        checkIfIsFase(holder, item);
        changeColorsExerciseSet(holder, item);
        holder.textViewNameOfExercice.setText(item.getNome());
        setImageResource(holder, item);
        checkIfHasNumber(holder, item);
        // A plan is editable only when the plan name from mainInterface.getPlano() is in
        // planoTreino.openPlans.
        if (planoTreino.openPlans.contains(mainInterface.getPlano())) {
            holder.viewBlur.setVisibility(View.GONE);
            holder.viewBlur3.setVisibility(View.GONE);
            checkIfHasVideo(holder, item);
            buildPrescriptions(holder, item);

            // Rows with group id -2 get their series state from TrainPlanUtilities alone; other
            // rows also run the local parseSeries, which toggles the series and value controls,
            // and a fresh TimerClass is attached to the item on each bind so the timer views point
            // at this holder.
            if (TrainPlanUtilities.getGroupId(item) == -2) {
                TrainPlanUtilities.parseSeries(item, mainInterface.getidClientesHistoricoTreinosAtividadesGrupo());
            } else {
                parseSeries(holder, item);
                item.timerClass = new TrainPlanUtilities.TimerClass(mainActivity, holder.linearLayoutTimes, holder.imageViewPlay, holder.imageViewPlayDuration, holder.imageViewTimeResert, holder.relativeLayoutDuration, holder.textViewDuration, holder.textViewDurationLabel, holder.imageViewDurationResert, holder.relativeLayoutTime, holder.textViewTime, holder.textViewTimeLabel, item, mainInterface.getReceiver());
                TrainPlanUtilities.toogleTimerView(mainActivity, item);
            }

            // -1 tells reorganizeGrid to measure the configs row after layout and decide the
            // scroll hint itself; a series tap stores the hint's current visibility here instead,
            // so the re-render can restore it straight away.
            item.changedSeries = -1;
            // Listeners are set before checkColapse, and checkIfDetails runs last so its hiding of
            // the header, note views, images, more icon and scroll hint overrides the visibilities
            // that checkColapse has just chosen.
            createButtonsListeners(holder, item, TrainPlanUtilities.getGroupId(item), position);
            checkColapse(holder, item);
            checkIfFinalized(holder, item);

            checkIfDetails(holder);
        } else {
            // Closed plans get no listeners except the row tap that explains the plan is closed.
            setClosedPlan(holder, item);
        }
    }

    /**
     * Details-mode layout: strips the card chrome and pushes the expanded area down by 30dp. The
     * padding is reset to zero otherwise, because a recycled holder may still carry the
     * details-mode padding.
     */
    private void checkIfDetails(CustomExerciseHolder holder) {
        if (expandAndHideHeader) {
            holder.relativeLayoutHeader.setVisibility(View.GONE);
            holder.relativeLayoutObs.setVisibility(View.GONE);
            holder.imageViewExercise.setVisibility(View.GONE);
            holder.imageViewExerciseFinalized.setVisibility(View.GONE);
            holder.imageViewExerciseVideo.setVisibility(View.GONE);
            holder.imageViewObs.setVisibility(View.GONE);
            holder.imageViewMore.setVisibility(View.GONE);
            holder.viewleftbackground.setVisibility(View.GONE);
            holder.imageViewHasScroll.setVisibility(View.GONE);
            holder.viewBlur.setVisibility(View.GONE);

            holder.relativeLayoutExpanded.setPadding(0, dp2px(mainActivity, 30), 0, 0);
        } else {
            holder.relativeLayoutExpanded.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Group -2 rows only toggle the finished icon. Other rows also switch buttonFinExercise
     * between its finished and unfinished look, matching the listener in createButtonsListeners,
     * which calls finishExercise or unFinalise on the same getFinalizado test.
     */
    protected void checkIfFinalized(CustomExerciseHolder holder, SubPlanoTreino item) {
        if (TrainPlanUtilities.getGroupId(item) == -2) {
            if (item.getFinalizado()) {
                holder.imageViewExerciseFinalized.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewExerciseFinalized.setVisibility(View.GONE);
            }
        } else {
            if (item.getFinalizado()) {
                holder.imageViewExerciseFinalized.setVisibility(View.VISIBLE);
                holder.buttonFinExercise.setBackgroundResource(R.drawable.custom_buttom_background_17);
                holder.buttonFinExercise.setText(R.string.pt_pre_reserves_3);
            } else {
                holder.imageViewExerciseFinalized.setVisibility(View.GONE);
                holder.buttonFinExercise.setBackgroundResource(R.drawable.custom_buttom_background_11);
                holder.buttonFinExercise.setText(R.string.finalizar);
            }
        }
    }

    /**
     * Central re-render for a row's expanded or collapsed state, called from binding, series taps,
     * added series, round navigation and mainListener. It chooses the round or exercise variant,
     * registers the expanded pair, rebinds the Done action of the shared EditText, re-places the
     * prescription grid and picks the vertical label.
     */
    public void checkColapse(final CustomExerciseHolder holder, final SubPlanoTreino item) {

        // If the keyboard is up, focus goes back to the shared EditText and the keyboard is asked
        // to show, so re-rendering does not leave it attached to a view that is being reused.
        if (mainInterface.isKeyboardOpen()) {
            mainInterface.getEditTextEvoToFocus().requestFocus();
            InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mainInterface.getEditTextEvoToFocus(), InputMethodManager.SHOW_IMPLICIT);
        }

        // Shown here because correctVerticalLabelForClosedAndFinishedPlans hides this wrapper on
        // closed and finished rows, and the holder may be reused for an open row.
        holder.linearLayoutConfigsWraper.setVisibility(View.VISIBLE);
        // The shared EditText's editor listener is removed and re-added further down on every
        // render; the new listener reads the expanded pair from mainInterface at the moment the
        // key is pressed, not this row.
        mainInterface.getEditTextEvoToFocus().setOnEditorActionListener(null);

        // The evolution list here comes from planoTreino's map; it is null for groups without
        // evolution columns, and checkColapseExercise then hides the save button.
        Integer idGruposPlanoTreino = TrainPlanUtilities.getGroupId(item);
        ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList = planoTreino.getEvolucoesPlanoTreino().get(idGruposPlanoTreino);

        if (idGruposPlanoTreino == -2) {
            checkColapseConjuntos(holder, item);
        } else {
            checkColapseExercise(holder, item, evolucaosPlanoTreinoArrayList);
        }

        // For round rows this is the only place the expanded pair is registered;
        // checkColapseExercise also registers it for regular rows that are not collapsed.
        if (!item.isColapsed()) {
            mainInterface.setItemExpanded(item);
            mainInterface.setHolderExpanded(holder);
        }

        // The listener returns true for every action, so the keyboard never handles an action
        // itself while this EditText has focus.
        mainInterface.getEditTextEvoToFocus().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                if (mainInterface.getHolderExpanded() != null && mainInterface.getItemExpanded() != null) {
                    // 6 is EditorInfo.IME_ACTION_DONE, the action setEnterButtonBehaviour puts on
                    // the last cell. If the expanded item still has unfinished series it saves the
                    // current one, otherwise it finishes the exercise. For example, with series 3
                    // and finishSeries {1,2} Done saves; with finishSeries {1,2,3} it clicks the
                    // finish button.
                    if (i == 6) {
                        if (!mainInterface.getItemExpanded().series.equals(mainInterface.getItemExpanded().finishSeries.size())) {
                            mainInterface.getHolderExpanded().buttonSaveSeries.performClick();
                        } else {
                            mainInterface.getHolderExpanded().buttonFinExercise.performClick();
                        }
                    }
                }
                return true;
            }
        });

        // setVerticalLabel reads relativeLayoutExpanded's visibility, so it has to run after
        // checkColapseExercise has set it.
        reorganizeGrid(holder, item);
        setVerticalLabel(holder, item);

        // reorganizeGrid only hides the prescription grid when the item is finished and collapsed
        // and leaves the scroll hint untouched, so the hint is hidden here for that case.
        if (item.isColapsed() && item.getFinalizado()) {
            holder.imageViewHasScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Round variant of checkColapse for group -2 items. Collapsed (and not in details mode) it
     * shows only the configs row, plus the time strip when a round is running. Expanded it shows
     * the round panel with a nested child exercise, the round counters, the duration timer and
     * previous and next navigation.
     */
    private void checkColapseConjuntos(final CustomExerciseHolder holder, final SubPlanoTreino item) {
        holder.viewleftbackground.setVisibility(View.GONE);
        if (item.isColapsed() && !expandAndHideHeader) {
            holder.relativeLayoutExpandConjuntos.setVisibility(View.GONE);
            holder.linearLayoutConfigs.setVisibility(View.VISIBLE);
            holder.relativeLayoutSetTime.setVisibility(item.runningRound == null ? View.GONE : View.VISIBLE);
            holder.imageViewFinishStartedSetRound.setVisibility(View.GONE);
        } else {
            // The finish-round button shows while a round is running or once the current round is
            // finished, and it is disabled and greyed once the current round is in
            // setFinishedRounds.
            holder.relativeLayoutExpandConjuntos.setVisibility(View.VISIBLE);
            holder.linearLayoutConfigs.setVisibility(View.GONE);
            holder.relativeLayoutSetTime.setVisibility(View.VISIBLE);
            holder.imageViewFinishStartedSetRound.setVisibility(item.runningRound != null || item.setFinishedRounds.contains(item.currentSerie) ? View.VISIBLE : View.GONE);
            holder.imageViewFinishStartedSetRound.setEnabled(!item.setFinishedRounds.contains(item.currentSerie));
            holder.imageViewFinishStartedSetRound.setBackgroundResource(!item.setFinishedRounds.contains(item.currentSerie) ? R.drawable.solid_button_background_black : R.drawable.solid_button_background_grey);
            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            setSeries(holder, item);
            // Copies the round's series state onto every child so that binding a child sees the
            // same current series and counts. The originalSet back-link is what makes a child hide
            // its series strip and finish button and ignore row taps in mainListener.
            for (SubPlanoTreino subPlanoTreino : item.setExercises) {
                subPlanoTreino.currentSerie = item.currentSerie;
                subPlanoTreino.series = item.series;
                subPlanoTreino.originalSeries = item.originalSeries;
                subPlanoTreino.originalSet = item;
            }

            // Index of the child to show; a value equal to setExercises.size() means the round is
            // past its last exercise, and the summary layout is shown instead.
            Integer currentSet = TrainPlanUtilities.getCurrentSetExercise(item);
            View vi;
            // True when the displayed round is neither running nor finished. For example,
            // runningRound null, currentSerie 2 and setFinishedRounds {1} give true (overlay over
            // the child, navigation hidden); runningRound 2 gives false.
            Boolean hideSetTimer = (item.runningRound == null || (item.runningRound != null && !item.runningRound.equals(item.currentSerie))) && !item.setFinishedRounds.contains(item.currentSerie);
            // Summary page: rebuilt on every render, with the rest-time views stored on the item
            // so TrainPlanUtilities.setRoundRestTimerView and later timer updates can reach them.
            if (currentSet.equals(item.setExercises.size())) {
                holder.linearLayoutSetExercise.removeAllViews();
                vi = LayoutInflater.from(mainActivity).inflate(R.layout.set_round_finished_layout, holder.linearLayoutSetExercise, false);
                TextView textViewRound = vi.findViewById(R.id.textViewRound);
                final TextView textViewExerciseNumber = vi.findViewById(R.id.textViewExerciseNumber);
                final TextView textViewExerciseTotalNumber = vi.findViewById(R.id.textViewExerciseTotalNumber);
                LinearLayout linearLayoutInitRound = vi.findViewById(R.id.linearLayoutInitRound);

                // These fields keep pointing at this summary view until the next summary render
                // replaces them.
                item.textViewTimeRest = vi.findViewById(R.id.textViewTimeRest);
                item.imageViewPlayRest = vi.findViewById(R.id.imageViewPlayRest);
                TrainPlanUtilities.setRoundRestTimerView(item, null);
                item.imageViewPlayRest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                // The round_number format receives currentSerie, so the summary names the round
                // that was just completed.
                textViewRound.setText(String.format(mainActivity.getSafeString(R.string.round_number), item.currentSerie));
                textViewExerciseTotalNumber.setText(String.format("  | %s", item.setExercises.size()));
                holder.linearLayoutSetExercise.addView(vi);

                // The header counter shows size over size on the summary, for example "3" and "  |
                // 3" for a three-exercise round.
                holder.textViewExerciseNumber.setText(String.valueOf(item.setExercises.size()));
                holder.textViewExerciseTotalNumber.setText(String.format("  | %s", item.setExercises.size()));

            } else {
                // The container is emptied first so that only the nested holder's view is added
                // below.
                holder.linearLayoutSetExercise.removeAllViews();
                // The nested holder is inflated once and reused. linearLayoutSetExercise, emptied
                // just before the add, is the only container it is added to, so detaching it from
                // its old parent with removeAllViews removes only this view.
                if (setExerciseHolder == null) {
                    vi = LayoutInflater.from(mainActivity).inflate(R.layout.init_trainning_plan_item, holder.linearLayoutSetExercise, false);
                    setExerciseHolder = new CustomExerciseHolder(vi);
                }
                if (setExerciseHolder.vi.getParent() != null) {
                    ((LinearLayout) setExerciseHolder.vi.getParent()).removeAllViews();
                }
                holder.linearLayoutSetExercise.addView(setExerciseHolder.vi);
                // Recursive bind of the current child through the normal exercise path, using the
                // child's index as its position; this rebinds the nested holder's listeners for
                // this child.
                createView(setExerciseHolder, currentSet, item.setExercises.get(currentSet));

                // The counter is one-based: currentSet 0 in a round of 4 shows "1" and "  | 4".
                holder.textViewExerciseNumber.setText(String.valueOf(currentSet + 1));
                holder.textViewExerciseTotalNumber.setText(String.format("  | %s", item.setExercises.size()));

                // The overlay blocks the child until the round is started. Its label, background
                // and text colour switch between the resume and start variants depending on
                // whether TrainPlanUtilities reports the round as already started.
                if (hideSetTimer) {
                    setExerciseHolder.relativeLayoutSetOverlay.setVisibility(View.VISIBLE);
                    setExerciseHolder.textViewInitOrRestartRound.setText(TrainPlanUtilities.checkIfSetRoundHasStarted(item) ? R.string.retomar_ronda : R.string.iniciar_ronda);
                    setExerciseHolder.textViewInitOrRestartRound.setBackgroundResource(TrainPlanUtilities.checkIfSetRoundHasStarted(item) ? R.drawable.custom_buttom_background_12 : R.drawable.custom_buttom_background_11);
                    setExerciseHolder.textViewInitOrRestartRound.setTextColor(Color.parseColor(TrainPlanUtilities.checkIfSetRoundHasStarted(item) ? "#000000" : "#ffffff"));
                }
            }

            // With no round running, the expected round duration is computed and shown statically;
            // a running round's timer views are updated elsewhere.
            if (item.runningRound == null) {
                Integer roundTimer = TrainPlanUtilities.getSetRoundDurationTimer(mainActivity, item, false, mainInterface.getidClientesHistoricoTreinosAtividadesGrupo(), null);
                TrainPlanUtilities.setRoundDurationTimerView(mainActivity, item, roundTimer);
            }

            // Navigation stays hidden while the overlay is up; next is also hidden on the summary
            // page, so goToNextExerciseInSet cannot push the index past setExercises.size()
            // through these buttons.
            holder.previousButton.setVisibility(hideSetTimer ? View.INVISIBLE : View.VISIBLE);
            holder.nextButton.setVisibility(!hideSetTimer && !currentSet.equals(item.setExercises.size()) ? View.VISIBLE : View.INVISIBLE);

            // Arrow images mark the ends. With 3 children, index 0 gets the prev_235 image, and
            // index 2 gets setas_conjuntos_branco on a black background in place of the usual next
            // arrow.
            holder.previousButton.setImageResource(currentSet.equals(0) ? R.drawable.seta_agenda_prev_235 : R.drawable.seta_agenda_prev_60);
            holder.nextButton.setImageResource(currentSet.equals(item.setExercises.size() - 1) ? R.drawable.setas_conjuntos_branco : R.drawable.seta_agenda_next_60);
            holder.nextButton.setBackgroundResource(currentSet.equals(item.setExercises.size() - 1) ? R.drawable.rounded_black : R.drawable.rounded_white);
            // Padding is set after the background because assigning a background drawable can
            // replace the view's padding.
            holder.nextButton.setPadding(dp2px(mainActivity, 16), 0, dp2px(mainActivity, 14), 0);
        }
    }

    /**
     * Regular-exercise variant of checkColapse. The timer label colours are reset and the round
     * strip hidden because the holder may have shown a round earlier. Notes appear as the
     * relativeLayoutObs box when collapsed and as the imageViewObs icon when expanded, and either
     * opens CustomExerciseDialog unless the keyboard is open.
     */
    private void checkColapseExercise(final CustomExerciseHolder holder, final SubPlanoTreino item, final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {

        holder.textViewDuration.setTextColor(Color.parseColor("#6E6E6E"));
        holder.textViewTime.setTextColor(Color.parseColor("#6E6E6E"));
        holder.viewleftbackground.setVisibility(View.VISIBLE);
        holder.relativeLayoutSetTime.setVisibility(View.GONE);

        // Details mode ignores the colapsed flag and always takes the expanded branch.
        if (item.isColapsed() && !expandAndHideHeader) {

            // Clears the shared expanded pair only when it refers to this item, so collapsing one
            // row does not forget another row that is still open.
            if (mainInterface.getHolderExpanded() != null && mainInterface.getItemExpanded().equals(item)) {
                mainInterface.setHolderExpanded(null);
                mainInterface.setItemExpanded(null);
            }
            holder.relativeLayoutExpanded.setVisibility(View.GONE);
            holder.imageViewMore.setVisibility(View.GONE);
            holder.imageViewObs.setVisibility(View.GONE);
            // An empty observation string hides the note box; a non-empty one makes it tappable.
            if (item.getObservacoes().equals("")) {
                holder.relativeLayoutObs.setVisibility(View.GONE);
            } else {
                holder.relativeLayoutObs.setVisibility(View.VISIBLE);
                holder.relativeLayoutObs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mainInterface.isKeyboardOpen()) {
                            mainInterface.hideKeyBoard(holder.relativeLayoutObs);
                        } else {
                            new CustomExerciseDialog(mainActivity, item).showDialog();
                        }
                    }
                });
            }

            // When collapsed the note icon is pinned to the right edge; the expanded branch
            // removes that rule again on the recycled layout params.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageViewObs.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.imageViewObs.setLayoutParams(params);
        } else {
            // Registering the pair here lets the Done action of the shared EditText and
            // mainListener find this row later.
            mainInterface.setHolderExpanded(holder);
            mainInterface.setItemExpanded(item);

            // Value entry and the save button exist only for groups that have evolution columns.
            if (evolucaosPlanoTreinoArrayList != null) {
                LayoutInflater inflater = LayoutInflater.from(mainActivity);
                changeSerie(holder, item, evolucaosPlanoTreinoArrayList);

                holder.buttonSaveSeries.setVisibility(View.VISIBLE);
            } else {
                holder.buttonSaveSeries.setVisibility(View.GONE);
            }
            // Children of a round (originalSet set) never show their own finish button; the round
            // drives completion.
            holder.buttonFinExercise.setVisibility(item.originalSet != null ? View.GONE : View.VISIBLE);
            holder.relativeLayoutExpanded.setVisibility(View.VISIBLE);
            holder.imageViewMore.setVisibility(View.VISIBLE);
            holder.relativeLayoutObs.setVisibility(View.GONE);
            if (item.getObservacoes().equals("")) {
                holder.imageViewObs.setVisibility(View.GONE);
            } else {
                holder.imageViewObs.setVisibility(View.VISIBLE);
                holder.imageViewObs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mainInterface.isKeyboardOpen()) {
                            mainInterface.hideKeyBoard(holder.imageViewObs);
                        } else {
                            new CustomExerciseDialog(mainActivity, item).showDialog();
                        }
                    }
                });
            }

            // Undoes the ALIGN_PARENT_RIGHT rule a collapsed render may have added to these shared
            // params.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageViewObs.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.imageViewObs.setLayoutParams(params);
        }
    }

    /**
     * Expanded content for a regular exercise with evolutions: the series strip (top-level items
     * only), the value grid, the scroll to the current series, the remove-series button and the
     * clear-values button.
     */
    private void changeSerie(final CustomExerciseHolder holder, final SubPlanoTreino item, final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {


        // Round children hide the series strip because the round row owns the series selection.
        if (item.originalSet == null) {
            setSeries(holder, item);
        } else if (holder != null) {
            holder.textViewSeriesLabel.setVisibility(View.GONE);
            holder.scrollViewSeries.setVisibility(View.GONE);
            holder.imageViewAddSerie.setVisibility(View.GONE);
        }

        // setValueTypes reads evolutions from the evo field, not the list passed in here.
        setValueTypes(holder, item);

        // Each series pill takes 37dp, so currentSerie 4 scrolls 3 × 37dp. setSeries schedules the
        // same scroll after layout, because here the strip may not be laid out yet.
        holder.scrollViewSeries.scrollTo(dp2px(mainActivity, 37) * (item.currentSerie - 1), 0);

        // Collects the values actually registered in the current series for this client history
        // id; empty and "-" values do not count.
        ArrayList<SubPlanoTreino.Record> finishSerie = new ArrayList<>();

        for (SubPlanoTreino.Record record : item.getLastRecord()) {
            if (record.serie.equals(item.currentSerie) && record.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(mainInterface.getidClientesHistoricoTreinosAtividadesGrupo()) && !record.registo.equals("") && !record.registo.equals("-")) {
                finishSerie.add(record);
            }
        }
        // Removing is offered only on the last series, only for series added beyond
        // originalSeries, and only when nothing is registered in it. For example, originalSeries
        // 3, series 4, currentSerie 4 and no values show it; currentSerie 3 hides it.
        if (item.series > item.originalSeries && finishSerie.size() == 0 && item.currentSerie.equals(item.series)) {
            holder.imageViewRemoveSeries.setVisibility(View.VISIBLE);
            holder.imageViewRemoveSeries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ArrayList<String> options = new ArrayList<>();
                    final ArrayList<Integer> backgrounds = new ArrayList<>();
                    final ArrayList<View.OnClickListener> onClicks = new ArrayList<>();
                    final CustomDialog dialog = new CustomDialog(mainActivity, "", "");

                    options.add(mainActivity.getSafeString(R.string.delete_plan_label));
                    backgrounds.add(R.drawable.solid_button_background_red);
                    onClicks.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Rebuilds lastRecord without any record of the current series,
                            // whatever its client history id, then shrinks the count and moves to
                            // the new last series; refreshList re-renders the row.
                            ArrayList<SubPlanoTreino.Record> tempRecord = new ArrayList<>();
                            tempRecord.addAll(item.getLastRecord());
                            item.getLastRecord().clear();
                            for (SubPlanoTreino.Record record : tempRecord) {
                                if (!record.serie.equals(item.currentSerie)) {
                                    item.addLastRecord(record);
                                }
                            }
                            // series, newSeries and currentSerie end equal: 4 becomes 3 for all
                            // three.
                            item.series--;
                            item.newSeries = item.series;
                            item.currentSerie = item.series;
                            mainInterface.refreshList(item);
                            dialog.hideDialog();
                        }
                    });

                    options.add(mainActivity.getSafeString(R.string.cancel));
                    backgrounds.add(R.drawable.solid_button_background_black);
                    onClicks.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.hideDialog();
                        }
                    });

                    dialog._construct(mainActivity, mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.delete_series_label), null, null, null, null, 0, options, backgrounds, onClicks);
                    dialog.showDialog();
                }
            });
        } else {
            holder.imageViewRemoveSeries.setVisibility(View.GONE);
        }

        // The clear-values button appears only when the current series holds registered values;
        // clearSerie asks for confirmation before removing them.
        if (finishSerie.size() > 0) {
            holder.removeAllRegists.setVisibility(View.VISIBLE);
            holder.removeAllRegists.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearSerie(holder, item, evolucaosPlanoTreinoArrayList);
                }
            });
        } else {
            holder.removeAllRegists.setVisibility(View.GONE);
            holder.removeAllRegists.setOnClickListener(null);
        }
    }

    /**
     * Asks for confirmation, then passes the values registered in the current series for this
     * client history id to TrainPlanUtilities.finishCurrentSerie. Also reached from the
     * more-options dialog.
     */
    public void clearSerie(final CustomExerciseHolder holder, final SubPlanoTreino item, final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {

        // Same filter as in changeSerie: the current series, this client history id, and a value
        // that is neither empty nor "-".
        final ArrayList<SubPlanoTreino.Record> registsInSerie = new ArrayList<>();
        for (SubPlanoTreino.Record record : item.getLastRecord()) {
            if (record.serie.equals(item.currentSerie) && record.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(mainInterface.getidClientesHistoricoTreinosAtividadesGrupo()) && !record.registo.equals("") && !record.registo.equals("-")) {
                registsInSerie.add(record);
            }
        }

        // The keyboard state is captured before hiding it so that either dialog button can reopen
        // it afterwards.
        final boolean wasKeyboardOpen = mainInterface.isKeyboardOpen();
        mainInterface.hideKeyBoard(mainInterface.getEditTextEvoToFocus());

        // The dialog is built inside the runnable so it is shown only after the keyboard has had
        // time to close.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> options = new ArrayList<>();
                final ArrayList<Integer> backgrounds = new ArrayList<>();
                final ArrayList<View.OnClickListener> onClicks = new ArrayList<>();
                final CustomDialog dialog = new CustomDialog(mainActivity, "", "");

                // The three lists are read in parallel by CustomDialog._construct, so option i,
                // background i and listener i must stay at the same index.
                options.add(mainActivity.getSafeString(R.string.delete_plan_label));
                backgrounds.add(R.drawable.solid_button_background_red);
                onClicks.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int idGruposPlanoTreino = TrainPlanUtilities.getGroupId(item);

                        // The false flag and the records list go to finishCurrentSerie together
                        // with the app's private shared preferences.
                        TrainPlanUtilities.finishCurrentSerie(holder, item, idGruposPlanoTreino, registsInSerie, false, evolucaosPlanoTreinoArrayList, mainActivity, mainInterface.getTrainPlanUtilitiesInterface(), mainInterface.getidClientesHistoricoTreinosAtividadesGrupo(), mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE));
                        dialog.hideDialog();
                        if (wasKeyboardOpen) {
                            mainInterface.openKeyBoard(mainInterface.getEditTextEvoToFocus());
                        }
                    }
                });

                options.add(mainActivity.getSafeString(R.string.cancel));
                backgrounds.add(R.drawable.solid_button_background_black);
                onClicks.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.hideDialog();
                        if (wasKeyboardOpen) {
                            mainInterface.openKeyBoard(mainInterface.getEditTextEvoToFocus());
                        }
                    }
                });

                dialog._construct(mainActivity, mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.delete_all_regs_label), null, null, null, null, 0, options, backgrounds, onClicks);
                dialog.showDialog();
            }
        };

        // A 50 ms delay is used when the keyboard was open, otherwise the dialog is posted with no
        // delay, which still runs after the current call returns.
        new Handler().postDelayed(runnable, wasKeyboardOpen ? 50 : 0);
    }

    /**
     * Builds one entry cell per evolution of the item's group in a two-column grid. Cell views
     * come from mainInterface's recycler by index and are first detached from any GridLayout they
     * sit in; the catch swallows cells that have no parent. Each cell's EditText is tagged with
     * its Record, and allEditText keeps the cells in evolution order for the Next walk and
     * setEnterButtonBehaviour.
     */
    protected void setValueTypes(final CustomExerciseHolder holder, final SubPlanoTreino item) {

        for (View view : mainInterface.getValuesViewRecicler()) {
            try {
                ((GridLayout) view.getParent()).removeView(view);
            } catch (Exception e) {

            }
        }

        // Rows without an evo entry keep whatever the grid holds; parseSeries hides the grid in
        // that case.
        Integer idGruposPlanoTreino = TrainPlanUtilities.getGroupId(item);
        final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList = evo.get(idGruposPlanoTreino);

        if (evolucaosPlanoTreinoArrayList != null) {
            holder.gridLayout.setColumnCount(2);
            holder.gridLayout.removeAllViews();
            // Saved on the holder so the save button can focus the first cell when the series
            // cannot be saved yet.
            ArrayList<EditText> allEditText = new ArrayList<>();
            holder.allEditText = allEditText;
            int idx = 0;
            for (final EvolucaosPlanoTreino evolucaosPlanoTreino : evolucaosPlanoTreinoArrayList) {
                View vi;
                try {
                    // Index idx reuses the nth recycled cell. A missing index throws, and a new
                    // cell is inflated and appended, so the recycler grows to the largest cell
                    // count seen.
                    vi = mainInterface.getValuesViewRecicler().get(idx);
                } catch (Exception e) {
                    vi = inflater.inflate(R.layout.init_trainning_plan_item_evo, null);
                    mainInterface.getValuesViewRecicler().add(vi);
                }
                TextView textViewAbr = vi.findViewById(R.id.textViewAbr);
                final TextView textViewAbr2 = vi.findViewById(R.id.textViewAbr2);
                final RelativeLayout layout = vi.findViewById(R.id.relativeLayout);
                final EditText editTextEvo = vi.findViewById(R.id.editTextEvo);
                final EditText editTextEvoAux = vi.findViewById(R.id.editTextEvoAux);
                final ImageView imageViewRemoveValue = vi.findViewById(R.id.imageViewRemoveValue);
                final ImageView buttonRegist = vi.findViewById(R.id.buttonRegist);
                final TextView textViewRegistLabel = vi.findViewById(R.id.textViewRegistLabel);

                // Listeners below read the record through this EditText's tag, so they follow
                // whatever record the cell holds at the time of the event.
                final EditText currentEditText = editTextEvo;

                // Single tap on a cell focuses its input and asks for the keyboard; double tap
                // opens the exercise dialog with the true flag.
                vi.setOnClickListener(new DoubleClick(new DoubleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        editTextEvo.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editTextEvo, InputMethodManager.SHOW_IMPLICIT);
                    }

                    @Override
                    public void onDoubleClick(View view) {
                        new CustomExerciseDialog(mainActivity, true, item).showDialog();
                    }
                }));

                // The old watcher of this recycled cell is removed before setText(""), so clearing
                // the text does not fire it and write into the record of the row that used the
                // cell before.
                try {
                    editTextEvo.removeTextChangedListener(mainInterface.getAllTextWatcher().get(vi));
                } catch (Exception e) {

                }
                editTextEvo.setText("");

                // If the found record belongs to another series, a new Record for the current
                // series is appended to lastRecord, carrying the old value, registoSaved and
                // selection, so the hint shows the last value used.
                final SubPlanoTreino.Record record = TrainPlanUtilities.getRegistValueForSerie(item, evolucaosPlanoTreino);
                final Boolean isFinished;
                final SubPlanoTreino.Record finalValue;
                if (record != null) {
                    if (!item.currentSerie.equals(record.serie)) {
                        ArrayList<SubPlanoTreino.Record> lastRecord = item.getLastRecord();
                        SubPlanoTreino.Record r = new SubPlanoTreino.Record(0, evolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino, record.registo, evolucaosPlanoTreino.idEvolucoesTreino, evolucaosPlanoTreino.descricaoEvolucao, evolucaosPlanoTreino.iconName, evolucaosPlanoTreino.abreviatura, item.currentSerie, 0, Integer.parseInt(item.getSequencia()));
                        r.registoSaved = record.registoSaved;
                        r.selectedToRegist = record.selectedToRegist;
                        lastRecord.add(r);
                        finalValue = r;
                    } else {
                        finalValue = record;
                    }
                    // The hint prefers registoSaved when it is non-empty, which is the value kept
                    // from before the user started typing.
                    editTextEvo.setHint(finalValue.registo);

                    if (finalValue.registoSaved != null && !finalValue.registoSaved.equals("")) {
                        editTextEvo.setHint(finalValue.registoSaved);
                    }

                    // Unsaved edits that are still selected for registering are put back as text,
                    // so re-rendering does not lose them.
                    if (finalValue.editedAndNotSaved && finalValue.selectedToRegist) {
                        editTextEvo.setText(finalValue.registo);
                    }

                } else {
                    // With no record at all, an empty one for the current series is appended so
                    // every cell has a Record to tag and edit.
                    editTextEvo.setHint("");
                    ArrayList<SubPlanoTreino.Record> lastRecord = item.getLastRecord();
                    SubPlanoTreino.Record r = new SubPlanoTreino.Record(0, evolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino, "", evolucaosPlanoTreino.idEvolucoesTreino, evolucaosPlanoTreino.descricaoEvolucao, evolucaosPlanoTreino.iconName, evolucaosPlanoTreino.abreviatura, item.currentSerie, 0, Integer.parseInt(item.getSequencia()));
                    lastRecord.add(r);
                    finalValue = r;
                }

                // Three cases. Empty or "-": not finished, default not selected. A value in a
                // finished series with matching sequencia and client history id: finished and
                // read-only. Any other value: editable, default selected. Defaults apply only when
                // selectedToRegist is null, so user toggles survive re-renders.
                if (finalValue.registo.equals("") || finalValue.registo.equals("-")) {
                    if (finalValue.selectedToRegist == null) {
                        finalValue.selectedToRegist = false;
                    }
                    isFinished = false;
                } else if (item.finishSeries.contains(finalValue.serie) && item.getSequencia().equals(String.valueOf(finalValue.sequencia)) && finalValue.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(mainInterface.getidClientesHistoricoTreinosAtividadesGrupo())) {
                    if (finalValue.selectedToRegist == null) {
                        finalValue.selectedToRegist = true;
                    }
                    isFinished = true;
                } else {
                    if (finalValue.selectedToRegist == null) {
                        finalValue.selectedToRegist = true;
                    }
                    isFinished = false;
                }

                // The save button look is refreshed per cell so it reflects records created or
                // changed above.
                setButtonSaveSeriesBackGroundColor(item, holder.buttonSaveSeries);
                int drawable = finalValue.selectedToRegist ? R.drawable.evo_regist_selected : R.drawable.evo_regist_not_selected;

                buttonRegist.setImageResource(drawable);
                final ArrayList<EditText> editTexts = allEditText;
                final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinos = evolucaosPlanoTreinoArrayList;
                // Register toggle: flips the selection and marks it changed so later propagation
                // leaves this record alone, spreads the new state to later unfinished series of
                // the same evolution, and recomputes which cell gets Done.
                final View.OnClickListener createRegist = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // selectedToRegistChanged stays true from here on, which excludes this
                        // record from setAllUnfinishedEvolutionsRegistState.
                        finalValue.selectedToRegist = finalValue.selectedToRegist ? false : true;
                        finalValue.selectedToRegistChanged = true;
                        setButtonSaveSeriesBackGroundColor(item, holder.buttonSaveSeries);
                        buttonRegist.setImageResource(finalValue.selectedToRegist ? R.drawable.evo_regist_selected : R.drawable.evo_regist_not_selected);
                        setAllUnfinishedEvolutionsRegistState(item, finalValue.idRelacaoEvolucaoGruposTreino, finalValue.selectedToRegist, finalValue.serie);
                        setEnterButtonBehaviour(item, editTexts, evolucaosPlanoTreinos);

                        // Re-selecting restores the value kept before editing as the record value.
                        if (finalValue.selectedToRegist && finalValue.registoSaved != null) {
                            finalValue.registo = finalValue.registoSaved;
                        }

                        // When selecting, or when the keyboard is already open, focus passes
                        // through editTextEvoAux and then editTextEvo, asking for the keyboard
                        // each time.
                        if (finalValue.selectedToRegist || mainInterface.isKeyboardOpen()) {
                            editTextEvoAux.requestFocus();
                            InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editTextEvoAux, InputMethodManager.SHOW_IMPLICIT);

                            editTextEvo.requestFocus();
                            InputMethodManager immm = (InputMethodManager) mainActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
                            immm.showSoftInput(editTextEvo, InputMethodManager.SHOW_IMPLICIT);
                        }

                        // Deselecting clears the text. The watcher then sees an empty string and
                        // sets registo back to registoSaved, so the record keeps its previous
                        // value rather than a blank one.
                        if (!finalValue.selectedToRegist) {
                            editTextEvo.setText("");
                        }
                    }
                };
                // Group id kept for the remove-value dialog below.
                final int finalIdGruposPlanoTreino = TrainPlanUtilities.getGroupId(item);
                // Finished cells are read-only and grey, show the saved value, and offer a remove
                // icon instead of the register toggle.
                if (isFinished) {
                    imageViewRemoveValue.setVisibility(View.VISIBLE);
                    buttonRegist.setVisibility(View.GONE);
                    textViewRegistLabel.setText(R.string.exe_registed);
                    buttonRegist.setOnClickListener(null);
                    textViewRegistLabel.setOnClickListener(null);

                    // Setting the text here runs through the watcher added further down only on
                    // later binds; on this bind the old watcher has already been removed and the
                    // new one is not yet attached.
                    editTextEvo.setText(finalValue.registo);
                    editTextEvo.setEnabled(false);
                    final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinos1 = evolucaosPlanoTreinoArrayList;
                    final SubPlanoTreino.Record r = finalValue;
                    imageViewRemoveValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            // The keyboard state is captured before hiding so that either dialog
                            // button can restore it.
                            final boolean wasKeyboardOpen = mainInterface.isKeyboardOpen();
                            mainInterface.hideKeyBoard(mainInterface.getEditTextEvoToFocus());

                            final ArrayList<String> options = new ArrayList<>();
                            final ArrayList<Integer> backgrounds = new ArrayList<>();
                            final ArrayList<View.OnClickListener> onClicks = new ArrayList<>();
                            final CustomDialog dialog = new CustomDialog(mainActivity, "", "");
                            options.add(mainActivity.getSafeString(R.string.delete_plan_label));
                            backgrounds.add(R.drawable.solid_button_background_red);
                            onClicks.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Only this cell's record is passed to finishCurrentSerie,
                                    // unlike clearSerie, which passes every registered value of
                                    // the series.
                                    ArrayList<SubPlanoTreino.Record> recordToRemove = new ArrayList<>();
                                    recordToRemove.add(r);

                                    TrainPlanUtilities.finishCurrentSerie(holder, item, finalIdGruposPlanoTreino, recordToRemove, false, evolucaosPlanoTreinos1, mainActivity, mainInterface.getTrainPlanUtilitiesInterface(), mainInterface.getidClientesHistoricoTreinosAtividadesGrupo(), mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE));

                                    dialog.hideDialog();
                                    if (wasKeyboardOpen) {
                                        mainInterface.openKeyBoard(mainInterface.getEditTextEvoToFocus());
                                    }
                                }
                            });

                            options.add(mainActivity.getSafeString(R.string.cancel));
                            backgrounds.add(R.drawable.solid_button_background_black);
                            onClicks.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.hideDialog();
                                    if (wasKeyboardOpen) {
                                        mainInterface.openKeyBoard(mainInterface.getEditTextEvoToFocus());
                                    }
                                }
                            });
                            dialog._construct(mainActivity, mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.delete_regist_confirmation), null, null, null, null, 0, options, backgrounds, onClicks);
                            dialog.showDialog();
                        }
                    });

                    // Grey backgrounds mark the cell as registered; the editable branch sets them
                    // back because cells are recycled.
                    layout.setBackgroundColor(Color.parseColor("#EBEBEB"));
                    editTextEvo.setBackgroundColor(Color.parseColor("#EBEBEB"));
                } else {

                    // Editable cells show the register toggle, with the toggle and its label
                    // sharing the createRegist listener.
                    imageViewRemoveValue.setVisibility(View.GONE);
                    buttonRegist.setVisibility(View.VISIBLE);
                    textViewRegistLabel.setText(R.string.registar);
                    buttonRegist.setOnClickListener(createRegist);
                    textViewRegistLabel.setOnClickListener(createRegist);
                    editTextEvo.setEnabled(true);

                    layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                    editTextEvo.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                // The tag is how the editor listener and the watcher find the record, since those
                // listeners are recreated but the view is reused.
                editTextEvo.setTag(finalValue);
                allEditText.add(editTextEvo);

                // 5 and 6 are EditorInfo.IME_ACTION_NEXT and IME_ACTION_DONE, the actions
                // setEnterButtonBehaviour assigns. Next moves to the next cell selected to
                // register, and Done clicks the save button.
                editTextEvo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        // Walks the cells in order. If the current cell is not selected it stops;
                        // otherwise it focuses the first later selected cell. For example, with
                        // cells A, B and C and only B deselected, Next on A focuses C.
                        if (i == 5) {
                            if (currentEditText.getTag() instanceof SubPlanoTreino.Record) {
                                final SubPlanoTreino.Record current = (SubPlanoTreino.Record) currentEditText.getTag();
                                Boolean hasCurrent = false;
                                // allEditText is the list of this render, so a later render's
                                // cells are not visited from this listener.
                                for (int i1 = 0; i1 < allEditText.size(); i1++) {
                                    EditText editText = allEditText.get(i1);
                                    if (editText.getTag() instanceof SubPlanoTreino.Record) {
                                        final SubPlanoTreino.Record newItem = (SubPlanoTreino.Record) editText.getTag();
                                        if (newItem.idRelacaoEvolucaoGruposTreino.equals(current.idRelacaoEvolucaoGruposTreino)) {
                                            if (!newItem.selectedToRegist) {
                                                return true;
                                            }
                                            hasCurrent = true;
                                        } else if (hasCurrent) {
                                            if (newItem.selectedToRegist) {
                                                editText.requestFocus();
                                                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
                                                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                                                return true;
                                            }
                                        }
                                    }
                                }

                            }
                        } else if (i == 6) {
                            // Done saves through the row's save button, which checks whether the
                            // series can be saved.
                            holder.buttonSaveSeries.performClick();
                        }
                        return true;
                    }
                });

                final SubPlanoTreino.Record finalValue1 = finalValue;
                final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList2 = evolucaosPlanoTreinoArrayList;
                // Keeps the record in step with typing. The first change saves the old value into
                // registoSaved; clearing the field or typing "-" falls back to it. For example,
                // with registo "20", typing "22" gives registoSaved "20" and registo "22", and
                // deleting everything returns registo to "20".
                final TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The record comes from the tag at event time, not from finalValue1.
                        SubPlanoTreino.Record current = (SubPlanoTreino.Record) currentEditText.getTag();
                        if (current.registoSaved == null) {
                            current.registoSaved = current.registo;
                        }
                        // The raw text is stored first, then replaced below when it is empty or
                        // "-".
                        current.registo = editable.toString();
                        if (current.registo.equals("") || current.registo.equals("-")) {
                            current.registo = current.registoSaved;
                        } else {
                            // A real value auto-selects the cell, spreads the selection to later
                            // unfinished series and recomputes which cell gets Done.
                            buttonRegist.setImageResource(R.drawable.evo_regist_selected);
                            if (!current.selectedToRegist) {
                                current.selectedToRegist = true;
                                setAllUnfinishedEvolutionsRegistState(item, current.idRelacaoEvolucaoGruposTreino, true, finalValue1.serie);
                                setEnterButtonBehaviour(item, editTexts, evolucaosPlanoTreinoArrayList2);

                                // Focus moves to the shared EditText and, in a posted runnable,
                                // back to this cell.
                                mainInterface.getEditTextEvoToFocus().requestFocus();
                                mainInterface.getEditTextEvoToFocus().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentEditText.requestFocus();
                                    }
                                });
                            }
                            // Any real value marks the selection as user-set, so later propagation
                            // skips this record.
                            current.selectedToRegistChanged = true;
                        }
                        // editedAndNotSaved is also what lets a re-render put this text back into
                        // the cell.
                        current.editedAndNotSaved = true;
                        setButtonSaveSeriesBackGroundColor(item, holder.buttonSaveSeries);
                    }
                };
                // Stored per cell view so the next bind of the same view can remove this exact
                // watcher.
                editTextEvo.addTextChangedListener(textWatcher);
                mainInterface.getAllTextWatcher().put(vi, textWatcher);

                // Each cell takes half of the screen width minus 45dp. For example, at 1080px and
                // 3 px per dp: (1080 − 135) / 2 = 472px.
                ViewGroup.LayoutParams paramsLayout = layout.getLayoutParams();
                Display display = mainActivity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                paramsLayout.width = (size.x - dp2px(mainActivity, 45)) / 2;
                layout.setLayoutParams(paramsLayout);

                // Builds a short form of the description: strip parentheses and split on spaces;
                // two words give the first letter of the first plus the first two of the second,
                // otherwise the first three letters of the first word. "Load (kg)" becomes "Load
                // kg" and then "Lkg".
                String descricaoEvolucaoAbreviatura = "";
                String[] split = evolucaosPlanoTreino.descricaoEvolucao.replace("(", "").replace(")", "").split(" ");
                // Descriptions with three or more words also take the else branch and use only the
                // first word.
                if (split.length == 2) {
                    descricaoEvolucaoAbreviatura += split[0].substring(0, Math.min(1, split[0].length()));
                    descricaoEvolucaoAbreviatura += split[1].substring(0, Math.min(2, split[1].length()));
                } else {
                    descricaoEvolucaoAbreviatura += split[0].substring(0, Math.min(3, split[0].length()));
                }

                // The main label is cut to 10 characters plus "...": a 14-character description
                // shows its first 10.
                if (evolucaosPlanoTreino.descricaoEvolucao.length() > 10) {
                    textViewAbr.setText(evolucaosPlanoTreino.descricaoEvolucao.substring(0, 10) + "...");
                } else {
                    textViewAbr.setText(evolucaosPlanoTreino.descricaoEvolucao);
                }

                // The abreviatura appears in parentheses only when it adds something: if it is
                // empty or equals the short form derived above, the second label is blanked.
                if (descricaoEvolucaoAbreviatura.equals(evolucaosPlanoTreino.abreviatura) || evolucaosPlanoTreino.abreviatura.equals("")) {
                    textViewAbr2.setText("");
                }  else {
                    textViewAbr2.setText("(" + evolucaosPlanoTreino.abreviatura + ")");
                }

                // Cells are added in evolution order, matching allEditText.
                holder.gridLayout.addView(vi);
                idx++;
            }
            // IME actions are set once all records for the current series exist, because
            // setEnterButtonBehaviour looks them up per evolution.
            setEnterButtonBehaviour(item, allEditText, evolucaosPlanoTreinoArrayList);
        }
    }

    /**
     * Spreads a register choice forward: for the given evolution, records in later series that are
     * not finished (the finished test of setValueTypes, negated) and whose selection the user
     * never changed take the new state. For example, turning it off in series 2 turns off
     * untouched records of series 3 and 4, and series 1 keeps its state.
     */
    private void setAllUnfinishedEvolutionsRegistState(SubPlanoTreino item, Integer idRelacaoEvolucaoGruposTreino, Boolean selectedToRegist, Integer serie) {
        for (SubPlanoTreino.Record record : item.getLastRecord()) {
            if (record.idRelacaoEvolucaoGruposTreino.equals(idRelacaoEvolucaoGruposTreino)) {
                if (record.registo.equals("") || record.registo.equals("-") || !item.finishSeries.contains(record.serie) || !item.getSequencia().equals(String.valueOf(record.sequencia)) || !record.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(mainInterface.getidClientesHistoricoTreinosAtividadesGrupo())) {
                    // The serie > serie test keeps the current and earlier series unchanged.
                    if (!record.selectedToRegistChanged && record.serie > serie) {
                        record.selectedToRegist = selectedToRegist;
                    }
                }
            }
        }
    }

    /**
     * Chooses which cell's keyboard action is Done and which are Next, so Next walks the entry
     * cells and Done triggers a save.
     */
    protected void setEnterButtonBehaviour(SubPlanoTreino item, ArrayList<EditText> allEditText, ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList) {

        // When there is one cell per evolution, Done goes on the last cell whose record is
        // selected, or on the last cell if none is. For example, selections true, true, false put
        // Done on cell 1 and Next on cells 0 and 2.
        if (allEditText.size() == evolucaosPlanoTreinoArrayList.size()) {
            //caso o numero de editText == evolucoes

            int lastToSelect = allEditText.size() - 1;
            for (int i1 = 0; i1 < evolucaosPlanoTreinoArrayList.size(); i1++) {
                EvolucaosPlanoTreino evolucaosPlanoTreino = evolucaosPlanoTreinoArrayList.get(i1);
                final SubPlanoTreino.Record record = TrainPlanUtilities.getRegistValueForSerie(item, evolucaosPlanoTreino);
                if (record.selectedToRegist) {
                    lastToSelect = i1;
                }
            }

            for (int i2 = 0; i2 < allEditText.size(); i2++) {
                EditText editText2 = allEditText.get(i2);
                if (i2 == lastToSelect) {
                    editText2.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    editText2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
            }

        } else {

            // If the counts differ, the last cell gets Done.
            for (int i2 = 0; i2 < allEditText.size(); i2++) {
                EditText editText2 = allEditText.get(i2);
                if (i2 == allEditText.size() - 1) {
                    editText2.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    editText2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
            }
        }
    }

    /**
     * The background shows whether TrainPlanUtilities would accept a save of the current series
     * for this client history id.
     */
    protected void setButtonSaveSeriesBackGroundColor(SubPlanoTreino item, Button buttonSaveSeries) {
        buttonSaveSeries.setBackgroundResource(TrainPlanUtilities.checkIfCanSaveCurrentSerie(item, mainInterface.getidClientesHistoricoTreinosAtividadesGrupo()) ? R.drawable.custom_buttom_background_2 : R.drawable.custom_buttom_background_15);
    }

    /**
     * Builds the series pill strip. Non-current pills are recycled by index from one list, while
     * the current series always uses the single finish view, and every pill is first detached from
     * its old parent (the catch covers pills that have no parent).
     */
    private void setSeries(final CustomExerciseHolder holder, final SubPlanoTreino item) {
        if (holder != null) {
            holder.textViewSeriesLabel.setVisibility(View.VISIBLE);
            holder.scrollViewSeries.setVisibility(View.VISIBLE);
            holder.imageViewAddSerie.setVisibility(View.VISIBLE);
        }

        for (View view : mainInterface.getSeriesViewRecicler()) {
            try {
                ((LinearLayout) view.getParent()).removeView(view);
            } catch (Exception e) {

            }
        }

        // The current-series pill can sit in another row's strip, so it is detached before being
        // added here.
        try {
            ((LinearLayout) mainInterface.getFinishSeriesViewRecicler().getParent()).removeView(mainInterface.getFinishSeriesViewRecicler());
        } catch (Exception e) {

        }

        // The scroll waits for the next layout pass, when the strip has its width; the listener
        // removes itself so it runs once.
        holder.linearLayoutSeries.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                holder.linearLayoutSeries.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                holder.scrollViewSeries.scrollTo(dp2px(mainActivity, 37) * (item.currentSerie - 1), 0);
            }
        });

        // The item's count is clamped to 10, not just the display: a series value of 12 becomes 10
        // on the item.
        if (item.series > 10) {
            item.series = 10;
        }
        // Series numbers are one-based, so i2 0 is series 1.
        for (int i2 = 0; i2 < item.series; i2++) {
            final int serie = i2 + 1;
            View view2;
            if (serie != item.currentSerie) {
                try {
                    view2 = mainInterface.getSeriesViewRecicler().get(i2);
                } catch (Exception e) {
                    view2 = inflater.inflate(R.layout.init_trainning_plan_item_series_2, null);
                    mainInterface.getSeriesViewRecicler().add(view2);
                }
            } else {
                // The finish pill is inflated on first need and then kept in mainInterface for all
                // rows.
                if (mainInterface.getFinishSeriesViewRecicler() == null) {
                    view2 = inflater.inflate(R.layout.init_trainning_plan_item_series, null);
                    mainInterface.setFinishSeriesViewRecicler(view2);
                } else {
                    view2 = mainInterface.getFinishSeriesViewRecicler();
                }
            }

            TextView textView = view2.findViewById(R.id.textViewSerieNumber);
            textView.setText("" + serie);
            holder.linearLayoutSeries.addView(view2);
            // Tapping a pill selects that series and re-renders the row through checkColapse.
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.currentSerie = serie;
                    // Saves the scroll hint's visibility into changedSeries so reorganizeGrid
                    // restores it at once instead of re-measuring.
                    if (holder.imageViewHasScroll != null) {
                        item.changedSeries = holder.imageViewHasScroll.getVisibility();
                    }
                    checkColapse(holder, item);
                }
            });
        }
    }

    /**
     * Wires the row's buttons. Regular exercises get more-options, save, image, finish and
     * add-series handlers; group -2 rows clear those and get previous, next and finish-round
     * handlers instead. Both kinds then get the tap and double-tap handlers on the configs row and
     * the whole-row tap.
     */
    private void createButtonsListeners(final CustomExerciseHolder holder, final SubPlanoTreino item, final Integer idGruposPlanoTreino, final Integer position) {

        // From the evo field; null when the group has no evolution columns.
        final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList = evo.get(idGruposPlanoTreino);

        if (idGruposPlanoTreino != -2) {
            // With the keyboard open, a tap only hides it; the same rule applies to the other tap
            // handlers in this class.
            holder.imageViewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mainInterface.isKeyboardOpen()) {
                        mainInterface.hideKeyBoard(holder.imageViewExercise);
                    } else {
                        createViewMoreOptionsDialog(mainActivity, item, holder, false, position);
                    }
                }
            });

            holder.buttonSaveSeries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // A save is attempted only when TrainPlanUtilities allows it, passing a null
                    // record list; otherwise focus goes to the first entry cell so the user can
                    // type a value.
                    if (TrainPlanUtilities.checkIfCanSaveCurrentSerie(item, mainInterface.getidClientesHistoricoTreinosAtividadesGrupo())) {
                        TrainPlanUtilities.finishCurrentSerie(holder, item, idGruposPlanoTreino, null, false, evolucaosPlanoTreinoArrayList, mainActivity, mainInterface.getTrainPlanUtilitiesInterface(), mainInterface.getidClientesHistoricoTreinosAtividadesGrupo(), mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE));
                    } else {
                        if (holder.allEditText != null && holder.allEditText.size() > 0) {
                            holder.allEditText.get(0).requestFocus();
                        }
                    }
                }
            });

            // The details screen opens only for top-level exercises, not for children inside a
            // round.
            holder.imageViewExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mainInterface.isKeyboardOpen()) {
                        mainInterface.hideKeyBoard(holder.imageViewExercise);
                    } else {
                        if (item.originalSet == null) {
                            mainInterface.openDetails(position);
                        }
                    }
                }
            });

            // Toggles completion: unfinished items are finished with count 1 for the current plan
            // and plan id, finished ones are reopened.
            holder.buttonFinExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!item.getFinalizado()) {
                        TrainPlanUtilities.finishExercise(idGruposPlanoTreino, item, position, 1, mainInterface.getPlano(), planoTreino.idPlanoTreino, mainInterface.getidClientesHistoricoTreinosAtividadesGrupo(), mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE), mainActivity, mainInterface.getTrainPlanUtilitiesInterface());
                    } else {
                        TrainPlanUtilities.unFinalise(idGruposPlanoTreino, item, position, mainInterface.getidClientesHistoricoTreinosAtividadesGrupo(), mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE), mainActivity, mainInterface.getTrainPlanUtilitiesInterface());
                    }
                }
            });

            if (item.originalSet == null) {
                holder.imageViewAddSerie.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Growth stops at 10 to match the cap in setSeries. At 9, a tap makes 10,
                        // selects series 10 and switches to the add_white icon; further taps only
                        // set the icon again.
                        if (item.series >= 10) {
                            holder.imageViewAddSerie.setImageResource(R.drawable.add_white);
                        } else {
                            item.series++;
                            item.newSeries = item.series;
                            item.currentSerie = item.newSeries;
                            if (item.series >= 10) {
                                holder.imageViewAddSerie.setImageResource(R.drawable.add_white);
                            }
                            checkColapse(holder, item);
                        }
                    }
                });
            }
            // Round navigation is cleared because this holder may have served a round row before.
            holder.previousButton.setOnClickListener(null);
            holder.nextButton.setOnClickListener(null);
            if (item.originalSet != null) {
                holder.relativeLayoutSetOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                holder.textViewInitOrRestartRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SubPlanoTreino originalSet = item.originalSet;
                    }
                });
            }
        } else {
            // Round rows have no per-exercise buttons, so stale listeners from an earlier exercise
            // bind are removed.
            holder.imageViewMore.setOnClickListener(null);
            holder.buttonSaveSeries.setOnClickListener(null);
            holder.imageViewExercise.setOnClickListener(null);
            holder.buttonFinExercise.setOnClickListener(null);
            holder.imageViewAddSerie.setOnClickListener(null);

            // Previous and next step through the round's children and re-render this row.
            holder.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToNextExerciseInSet(holder, item);
                }
            });

            holder.previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToPrevExerciseInSet(holder, item);
                }
            });

            holder.imageViewFinishStartedSetRound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
        // Single tap on the configs content behaves like a row tap; double tap opens the exercise
        // dialog with the true flag.
        DoubleClick click = new DoubleClick(new DoubleClickListener() {
            @Override
            public void onSingleClick(View view) {
                mainListener(item, holder);
            }

            @Override
            public void onDoubleClick(View view) {
                new CustomExerciseDialog(mainActivity, true, item).showDialog();
            }
        });

        // The catch covers a configs row without children, where getChildAt returns null.
        try {
            holder.linearLayoutConfigs.getChildAt(0).setOnClickListener(click);
        } catch (Exception e) {

        }

        // The whole row toggles expansion through mainListener; closed plans replace this in
        // setClosedPlan.
        holder.vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainListener(item, holder);
            }
        });
    }

    /**
     * Toggles a row and keeps at most one regular row expanded. In details mode nothing toggles.
     * Children of a round, and taps made while the keyboard is open, do not toggle either; the
     * keyboard is hidden in every case.
     */
    private void mainListener(final SubPlanoTreino item, final CustomExerciseHolder holder) {

        if (expandAndHideHeader) {
            return;
        } else {
            if (item.originalSet == null && !mainInterface.isKeyboardOpen()) {
                // colapsed holds the new state: true means the tapped row is about to collapse.
                Boolean colapsed = !item.isColapsed();
                // Expanding while another pair is registered takes the else branch, which
                // collapses and re-renders that row first. For example, with A open, a tap on B
                // collapses A, clears the pair, then expands B; a tap on open A only clears the
                // pair.
                if (colapsed || mainInterface.getHolderExpanded() == null || mainInterface.getItemExpanded() == null) {
                    if (colapsed) {
                        mainInterface.setItemExpanded(null);
                        mainInterface.setHolderExpanded(null);
                    }
                } else {
                    // Collapses the previous row through its own holder before this row changes.
                    mainInterface.getItemExpanded().setColapsed(true);
                    checkColapse(mainInterface.getHolderExpanded(), mainInterface.getItemExpanded());
                    mainInterface.setItemExpanded(null);
                    mainInterface.setHolderExpanded(null);
                }

                // The height is measured before the state changes, so viewOpened receives the
                // row's collapsed height.
                holder.vi.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                final int height = holder.vi.getMeasuredHeight();

                // checkColapse after setColapsed registers this row as expanded when it opens.
                item.setColapsed(colapsed);
                checkColapse(holder, item);

                // The host is told only when a row opens.
                if (!colapsed) {
                    mainInterface.viewOpened(item, holder, height);
                }
            }
        }

        // Runs for every tap, including the ones that do not toggle.
        mainInterface.hideKeyBoard(holder.vi);
    }

    /**
     * Steps back one child; at index 0 nothing happens, so the index never goes below zero.
     */
    private void goToPrevExerciseInSet(final CustomExerciseHolder holder, final SubPlanoTreino item) {
        Integer currentSetExercise = TrainPlanUtilities.getCurrentSetExercise(item);
        currentSetExercise--;
        // TrainPlanUtilities stores the new index and updates the round timer before the re-render
        // reads it.
        if (currentSetExercise >= 0) {
            TrainPlanUtilities.updateRoundExerciseNumberTimer(mainActivity, item, currentSetExercise, mainInterface.getidClientesHistoricoTreinosAtividadesGrupo());
            checkColapse(holder, item);
        }
    }

    /**
     * Steps forward without a bound check; checkColapseConjuntos hides the next button on the
     * summary page, so index setExercises.size() is the furthest reachable.
     */
    protected void goToNextExerciseInSet(final CustomExerciseHolder holder, final SubPlanoTreino item) {
        Integer currentSetExercise = TrainPlanUtilities.getCurrentSetExercise(item);
        currentSetExercise++;

        // Reaching index setExercises.size() makes the next render show the round summary.
        TrainPlanUtilities.updateRoundExerciseNumberTimer(mainActivity, item, currentSetExercise, mainInterface.getidClientesHistoricoTreinosAtividadesGrupo());
        checkColapse(holder, item);
    }

    /**
     * Derives series state for a regular exercise and shows or hides the series and value controls
     * depending on whether the group has evolution columns.
     */
    protected void parseSeries(final CustomExerciseHolder holder, final SubPlanoTreino item) {
        // Reads the singleton instance rather than the planoTreino field.
        final ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

        // TrainPlanUtilities parses first; the loop below then adds series that have records for
        // this client history id.
        TrainPlanUtilities.parseSeries(item, mainInterface.getidClientesHistoricoTreinosAtividadesGrupo());

        final Integer idGruposPlanoTreino = TrainPlanUtilities.getGroupId(item);
        ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList = null;
        if (planoTreino.getEvolucoesPlanoTreino() != null) {
            evolucaosPlanoTreinoArrayList = planoTreino.getEvolucoesPlanoTreino().get(idGruposPlanoTreino);
        }

        if (evolucaosPlanoTreinoArrayList != null) {
            holder.textViewSeriesLabel.setVisibility(View.VISIBLE);
            holder.linearLayoutSeries.setVisibility(View.VISIBLE);
            // The add button is offered only while below the cap of 10 series.
            holder.imageViewAddSerie.setVisibility(item.series < 10 ? View.VISIBLE : View.GONE);
            holder.gridLayout.setVisibility(View.VISIBLE);
            holder.imageViewRemoveSeries.setVisibility(View.VISIBLE);
            holder.removeAllRegists.setVisibility(View.VISIBLE);
        } else {
            holder.textViewSeriesLabel.setVisibility(View.GONE);
            holder.linearLayoutSeries.setVisibility(View.GONE);
            holder.imageViewAddSerie.setVisibility(View.GONE);
            holder.gridLayout.setVisibility(View.GONE);
            holder.imageViewRemoveSeries.setVisibility(View.GONE);
            holder.removeAllRegists.setVisibility(View.GONE);
        }

        // Every series with a record for this sequencia and client history id joins finishSeries,
        // and currentSerie ends at the highest series newly added. For example, 4 series with
        // records in 1 and 2 give finishSeries {1,2} and currentSerie 2. Series already in
        // finishSeries leave currentSerie unchanged, and the value itself is not checked here.
        if (evolucaosPlanoTreinoArrayList != null && item.getLastRecord() != null) {
            for (int i = 0; i < item.series; i++) {
                final int serie = i + 1;

                for (SubPlanoTreino.Record record : item.getLastRecord()) {
                    if (record.serie.equals(serie) && item.getSequencia().equals(String.valueOf(record.sequencia)) && record.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(mainInterface.getidClientesHistoricoTreinosAtividadesGrupo()) && !item.finishSeries.contains(serie)) {
                        if (!item.finishSeries.contains(serie)) {
                            item.finishSeries.add(serie);
                        }
                        item.currentSerie = serie;
                    }
                }

            }
        }
    }

    /**
     * Builds the prescription grid outside details mode, giving each cell half of the screen width
     * minus 145dp.
     */
    private void buildPrescriptions(CustomExerciseHolder holder, SubPlanoTreino item) {
        if (expandAndHideHeader) {

        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Despite its name, the variable holds screen width. At 1080px and 3 px per dp: (1080
            // − 435) / 2 = 322px.
            int height = displayMetrics.widthPixels;

            height -= dp2px(mainActivity, 145);
            height /= 2;

            // The grid is placed straight away; checkColapse places it again for the expanded or
            // collapsed column count.
            TrainPlanUtilities.createPrescriptionsGridLayout(mainActivity, inflater, holder.gridViewPresc, height, item, false, true);
            reorganizeGrid(holder, item);
        }
    }

    /**
     * Places the prescription cells and manages the scroll hint for the configs row. Finished
     * collapsed rows just hide the grid.
     */
    private void reorganizeGrid(final CustomExerciseHolder holder, final SubPlanoTreino item) {
        if (item.getFinalizado() && item.isColapsed()) {
            holder.gridViewPresc.setVisibility(View.GONE);
        } else {
            holder.gridViewPresc.setVisibility(View.VISIBLE);

            // The hint starts hidden and is shown again below when needed.
            holder.imageViewHasScroll.setVisibility(View.GONE);
            // -1 means "measure": after the next layout the hint shows when the content is wider
            // than the container.
            if (item.changedSeries == -1) {
                holder.linearLayoutConfigs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        holder.linearLayoutConfigs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // The content width is the configs row's first child, plus the row's
                        // padding, compared with the row's own width.
                        int width = holder.linearLayoutConfigs.getChildAt(0).getWidth();
                        // For example, content 900px, padding 20px on each side and container
                        // 800px give 940 > 800, so the hint shows.
                        Boolean hideScroll = holder.linearLayoutConfigs.getWidth() < (width + holder.linearLayoutConfigs.getPaddingLeft() + holder.linearLayoutConfigs.getPaddingRight());
                        if (hideScroll) {
                            holder.imageViewHasScroll.setVisibility(View.VISIBLE);
                            holder.linearLayoutConfigs.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                                @Override
                                public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                                    // The hint hides once the scroll reaches its end: 900 + 40 −
                                    // 800 = 140 in the example above, and it reappears when
                                    // scrolled back.
                                    int checkScrollMax = (holder.linearLayoutConfigs.getChildAt(0).getWidth() + holder.linearLayoutConfigs.getPaddingLeft() + holder.linearLayoutConfigs.getPaddingRight()) - holder.linearLayoutConfigs.getWidth();
                                    if (holder.linearLayoutConfigs.getScrollX() == checkScrollMax) {
                                        holder.imageViewHasScroll.setVisibility(View.GONE);
                                    } else {
                                        holder.imageViewHasScroll.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        } else {
                            holder.imageViewHasScroll.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                // changedSeries holds a View visibility constant saved by a series tap; the catch
                // covers values setVisibility rejects.
                try {
                    holder.imageViewHasScroll.setVisibility(item.changedSeries);
                } catch (Exception e) {

                }
            }

            if (item.isColapsed() && item.getFinalizado()) {
                holder.imageViewHasScroll.setVisibility(View.GONE);
            }

            // Collapsed rows stack cells in one column; expanded rows use two, putting child i at
            // column i % 2 and row i / 2. For example, 5 cells give rows 0, 0, 1, 1, 2.
            int numberColuns = item.isColapsed() ? 1 : 2;
            int coll = 0;
            int row = 0;
            for (int i = 0; i < holder.gridViewPresc.getChildCount(); i++) {
                GridLayout.LayoutParams params = (GridLayout.LayoutParams) holder.gridViewPresc.getChildAt(i).getLayoutParams();
                params.columnSpec = GridLayout.spec(coll);
                params.rowSpec = GridLayout.spec(row);
                coll++;
                if (coll == numberColuns) {
                    coll = 0;
                    row++;
                }
            }

            // The layout params were changed in place, so a layout request makes the grid apply
            // them.
            holder.gridViewPresc.requestLayout();
        }
    }

    /**
     * The video icon shows only when getVideo() returns "1".
     */
    private void checkIfHasVideo(CustomExerciseHolder holder, SubPlanoTreino item) {
        holder.imageViewExerciseVideo.setVisibility(!item.getVideo().equals("null") && item.getVideo().equals("1") ? View.VISIBLE : View.GONE);
    }

    /**
     * Read-only card for a plan that is not open: tapping explains the plan is closed, both blur
     * views cover the card, and the vertical label and blur are sized to the card.
     */
    private void setClosedPlan(CustomExerciseHolder holder, SubPlanoTreino item) {
        View.OnClickListener onClickListener;
        holder.vi.setOnClickListener(onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String title = mainActivity.getSafeString(R.string.food_plan_closed_title);
                final String message = mainActivity.getSafeString(R.string.plan_closed_message);
                final CustomDialog historyDialog = new CustomDialog(mainActivity, title, message, mainActivity.getSafeString(R.string.Compreendi_label), null, null, null);
                historyDialog.showDialog();
            }
        });

        // The blur views are hidden again for open plans in _constructExercise, because holders
        // are reused.
        holder.viewBlur.setVisibility(View.VISIBLE);
        holder.viewBlur3.setVisibility(View.VISIBLE);
        holder.relativeLayoutObs.setVisibility(item.getObservacoes().equals("") ? View.GONE : View.VISIBLE);

        setVerticalLabel(holder, item);

        holder.textViewNameOfExercice.setText(item.getNome());
        // Passing viewBlur makes the blur the same height as the card; setVerticalLabel passes
        // null for finished open rows.
        correctVerticalLabelForClosedAndFinishedPlans(item, holder.textViewNameOfExercice, holder.viewBlur, holder.viewVerticalLabel4, holder.linearLayoutConfigsWraper);
    }

    /**
     * Applies only to Exercicio items and shows at most one of the three vertical labels: none for
     * group -2, label 4 for closed plans, label 1 for unfinished collapsed rows, label 2 for
     * expanded rows and label 4, resized, for finished collapsed rows.
     */
    private void setVerticalLabel(CustomExerciseHolder holder, SubPlanoTreino item) {

        if (item.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {
            // Round rows show no vertical label.
            if (((Exercicio) item).idGruposPlanoTreino == -2) {
                holder.viewVerticalLabel.setVisibility(View.GONE);
                holder.viewVerticalLabel2.setVisibility(View.GONE);
                holder.viewVerticalLabel4.setVisibility(View.GONE);
            } else {
                if (!planoTreino.openPlans.contains(mainInterface.getPlano())) {
                    holder.viewVerticalLabel.setVisibility(View.GONE);
                    holder.viewVerticalLabel2.setVisibility(View.GONE);
                    holder.viewVerticalLabel4.setVisibility(View.VISIBLE);
                } else if (!item.getFinalizado() && holder.relativeLayoutExpanded.getVisibility() == View.GONE) {
                    // This branch depends on relativeLayoutExpanded's visibility, which
                    // checkColapseExercise sets just before.
                    holder.viewVerticalLabel.setVisibility(View.VISIBLE);
                    holder.viewVerticalLabel2.setVisibility(View.GONE);
                    holder.viewVerticalLabel4.setVisibility(View.GONE);
                } else if (holder.relativeLayoutExpanded.getVisibility() == View.VISIBLE) {
                    // Expanded rows use the second label whether or not the item is finished.
                    holder.viewVerticalLabel.setVisibility(View.GONE);
                    holder.viewVerticalLabel2.setVisibility(View.VISIBLE);
                    holder.viewVerticalLabel4.setVisibility(View.GONE);
                } else {
                    if (item.getFinalizado()) {
                        holder.viewVerticalLabel.setVisibility(View.GONE);
                        holder.viewVerticalLabel2.setVisibility(View.GONE);
                        holder.viewVerticalLabel4.setVisibility(View.VISIBLE);
                        // The finished label is resized to the card height because the configs
                        // wrapper is hidden for finished collapsed rows.
                        correctVerticalLabelForClosedAndFinishedPlans(item, holder.textViewNameOfExercice, null, holder.viewVerticalLabel4, holder.linearLayoutConfigsWraper);
                    } else {
                        holder.viewVerticalLabel.setVisibility(View.GONE);
                        holder.viewVerticalLabel2.setVisibility(View.GONE);
                        holder.viewVerticalLabel4.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Hides the configs wrapper and sizes the label (and the blur, if one is given) to the card
     * height, measured after the name has laid out.
     */
    private void correctVerticalLabelForClosedAndFinishedPlans(final SubPlanoTreino item, final TextView textViewNameOfExercice, final View viewBlur, final LinearLayout viewVerticalLabel, final LinearLayout layout1) {
        layout1.setVisibility(View.GONE);
        // The name is measured unconstrained so its measured height is known in the posted
        // runnable.
        textViewNameOfExercice.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        textViewNameOfExercice.post(new Runnable() {
            @Override
            public void run() {
                // The card is at least as tall as the image square plus its top and bottom
                // margins.
                int min = getPixelsFromDimen(mainActivity, R.dimen.image_view_exercise_square) + (getPixelsFromDimen(mainActivity, R.dimen.image_view_exercise_square_vertical_margin) * 2);
                int max = textViewNameOfExercice.getMeasuredHeight() + getPixelsFromDimen(mainActivity, R.dimen.name_of_exercise_padd_top) + getPixelsFromDimen(mainActivity, R.dimen.name_of_exercise_padd_bottom);
                // Takes the larger of the two: with an image of 60px and 8px margins (76) and a
                // name of 50px with 10px padding on each side (70), the height is 76.
                int height = max > min ? max : min;

                // The blur covers the whole card height, including the note box.
                if (viewBlur != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewBlur.getLayoutParams();
                    params.height = height;
                    viewBlur.setLayoutParams(params);
                }

                // When notes exist, the note box and its bottom margin are taken off the label
                // height: 76 − 20 − 4 = 52 with those sizes.
                if (!item.getObservacoes().equals("")) {
                    height -= getPixelsFromDimen(mainActivity, R.dimen.plan_obs_square);
                    height -= getPixelsFromDimen(mainActivity, R.dimen.plan_obs_square_margin_bottom);
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewVerticalLabel.getLayoutParams();
                params.height = height;
                viewVerticalLabel.setLayoutParams(params);
            }
        });
    }

    /**
     * Group -2 exercises get their own image border and card shadow; other Exercicio items get the
     * default ones.
     */
    private void changeColorsExerciseSet(CustomExerciseHolder holder, SubPlanoTreino item) {
        if (item.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {
            holder.imageViewExercise.setBackgroundResource(((Exercicio) item).idGruposPlanoTreino == -2 ? R.drawable.border_exercises_3 : R.drawable.border_exercises);
            holder.relativeLayoutMain.setBackgroundResource(((Exercicio) item).idGruposPlanoTreino == -2 ? R.drawable.shadow_border_15 : R.drawable.shadow_border_14);
        }
    }

    /**
     * The fase label shows only with a non-empty description and outside details mode.
     */
    private void checkIfIsFase(CustomExerciseHolder holder, SubPlanoTreino item) {
        holder.linearLayoutFase.setVisibility(!item.descricaoFase.equals("") && !expandAndHideHeader ? View.VISIBLE : View.GONE);
        holder.textViewFase.setText(item.descricaoFase);
    }

    /**
     * The machine number shows, underlined, unless it is "0"; tapping it opens a dialog with the
     * number formatted in.
     */
    private void checkIfHasNumber(CustomExerciseHolder holder, SubPlanoTreino item) {
        if (!item.numeroMaqNew.equals("0")) {
            holder.textViewNumMaq.setVisibility(View.VISIBLE);
            holder.viewVerticalSeparator4.setVisibility(View.VISIBLE);
            // Html.fromHtml turns the u tags into an underline span.
            holder.textViewNumMaq.setText(Html.fromHtml("<u>" + item.numeroMaqNew + "</u>"));
            holder.textViewNumMaq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mainInterface.isKeyboardOpen()) {
                        mainInterface.hideKeyBoard(holder.textViewNumMaq);
                    } else {
                        String message = String.format(mainActivity.getSafeString(R.string.machine_number_label), item.numeroMaqNew);
                        new CustomDialog(mainActivity, "", message, null, null, mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                }
            });
        } else {
            holder.textViewNumMaq.setVisibility(View.GONE);
            holder.viewVerticalSeparator4.setVisibility(View.GONE);
            holder.textViewNumMaq.setOnClickListener(null);
        }
    }

    /**
     * Loads the exercise image with Glide and colours the vertical labels from the item's
     * category. Items that are not Exercicio load an empty URL with the sem_imagem_func
     * placeholder.
     */
    private void setImageResource(CustomExerciseHolder holder, SubPlanoTreino item) {
        int defImage = R.drawable.sem_imagem_func;
        String url = "";
        if (item.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {

            url = ((Exercicio) item).url;

            GradientDrawable drawable = null;
            // The category is looked up by group id; a missing category or an unparseable colour
            // falls back to the func_vertical_label drawable.
            CategoriaExercicio categoriaExercicio = planoTreino.getCategoryTypes().get(((Exercicio) item).idGruposPlanoTreino);
            if (categoriaExercicio != null) {
                // getRGBParsed returns red, green and blue at indexes 0 to 2, or null.
                Integer[] rgb = getRGBParsed(categoriaExercicio.color);
                if (rgb != null) {
                    drawable = getDynamicDrawable(mainActivity.getResources(), Color.rgb(rgb[0], rgb[1], rgb[2]));
                    holder.viewVerticalLabel.setBackground(drawable);
                    holder.viewVerticalLabel2.setBackground(drawable);
                    holder.viewVerticalLabel4.setBackground(drawable);
                } else {
                    holder.viewVerticalLabel.setBackgroundResource(R.drawable.func_vertical_label);
                    holder.viewVerticalLabel2.setBackgroundResource(R.drawable.func_vertical_label);
                    holder.viewVerticalLabel4.setBackgroundResource(R.drawable.func_vertical_label);
                }
            } else {
                holder.viewVerticalLabel.setBackgroundResource(R.drawable.func_vertical_label);
                holder.viewVerticalLabel2.setBackgroundResource(R.drawable.func_vertical_label);
                holder.viewVerticalLabel4.setBackgroundResource(R.drawable.func_vertical_label);
            }

            // Group ids 1, 2, 3, 4 and -2 each pick their own placeholder drawable; any other id
            // keeps sem_imagem_func.
            if (((Exercicio) item).idGruposPlanoTreino == 1) {
                defImage = R.drawable.sem_imagem_func;
            } else if (((Exercicio) item).idGruposPlanoTreino == 2) {
                defImage = R.drawable.sem_imagem_cardio;
            } else if (((Exercicio) item).idGruposPlanoTreino == 3) {
                defImage = R.drawable.sem_imagem_musc;
            } else if (((Exercicio) item).idGruposPlanoTreino == 4) {
                defImage = R.drawable.sem_imagem_along;
            } else if (((Exercicio) item).idGruposPlanoTreino == -2) {
                defImage = R.drawable.conjunto_110;
            }
        }

        // The Glide signature is keyed on ultimaAlteracaoMedia, so a changed value makes Glide
        // load the image again instead of using the cached copy.
        RequestOptions requestOptions = new RequestOptions().fitCenter().signature(new ObjectKey(item.ultimaAlteracaoMedia));
        loadImageWithGlide(mainActivity, defImage, url, holder.imageViewExercise, requestOptions);

        // Finished items override the category colour on all three labels.
        if (item.getFinalizado()) {
            holder.viewVerticalLabel.setBackgroundResource(R.drawable.finished_vertical_label);
            holder.viewVerticalLabel2.setBackgroundResource(R.drawable.finished_vertical_label);
            holder.viewVerticalLabel4.setBackgroundResource(R.drawable.finished_vertical_label);
        }
    }

    /**
     * Group-class card: name, weekday and a tap that shows an explanation, blurred with a row-tap
     * dialog when the plan is closed.
     */
    private void setGroupClass(CustomExerciseHolder holder, SubPlanoTreino item) {
        holder.relativeLayouGroupClasses.setVisibility(View.VISIBLE);
        holder.relativeLayoutMain.setVisibility(View.GONE);

        // The cast is safe here because createView routes only items whose class simple name is
        // AulasGrupo to this method.
        AulasGrupo aulasGrupo = (AulasGrupo) item;
        holder.textViewNameOfGC.setText(item.getNome());
        try {
            Calendar calendar = Calendar.getInstance();
            // The weekday number is shifted by −5, with 7 added when the result is negative. For
            // example, "3" gives −2 and then 5, and "6" gives 1. A non-numeric value throws, the
            // catch leaves the previous text, and visibility is still set below.
            int day = (Integer.parseInt(aulasGrupo.getdiaSemana()) - 5);
            if (day < 0) {
                calendar.set(Calendar.DAY_OF_WEEK, (day + 7));
            } else {
                calendar.set(Calendar.DAY_OF_WEEK, day);
            }
            Date time = calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", VirtualGymMainLoginActivity.getMyLocale());
            String dayOfTheWeek = sdf.format(time);
            holder.textViewDayWeek.setText(dayOfTheWeek);
        } catch (Exception e) {

        }

        // INVISIBLE rather than GONE keeps the weekday's space in the layout when the class has no
        // weekday.
        holder.textViewDayWeek.setVisibility(aulasGrupo.temDiaSemana.equals(1) ? View.VISIBLE : View.INVISIBLE);
        holder.imageViewDayWeek.setVisibility(aulasGrupo.temDiaSemana.equals(1) ? View.VISIBLE : View.INVISIBLE);
        holder.relativeLayouGroupClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface.isKeyboardOpen()) {
                    mainInterface.hideKeyBoard(holder.relativeLayouGroupClasses);
                } else {
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.aulas_grupo_train_plan_title), mainActivity.getSafeString(R.string.aulas_grupo_train_plan_message), mainActivity.getSafeString(R.string.Compreendi_label), null, null, null).showDialog();
                }
            }
        });

        // Closed plans replace the row tap with the closed-plan dialog.
        if (!planoTreino.openPlans.contains(mainInterface.getPlano())) {
            View.OnClickListener onClickListener;
            holder.vi.setOnClickListener(onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String title = mainActivity.getSafeString(R.string.food_plan_closed_title);
                    final String message = mainActivity.getSafeString(R.string.plan_closed_message);
                    final CustomDialog historyDialog = new CustomDialog(mainActivity, title, message, mainActivity.getSafeString(R.string.Compreendi_label), null, null, null);
                    historyDialog.showDialog();
                }
            });
        }
        if (!planoTreino.openPlans.contains(mainInterface.getPlano())) {
            holder.viewBlur2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Header row: plan image, plan-type selector, objective, start and end dates and an options
     * sheet.
     */
    private void setHeader(CustomExerciseHolder holder, SubPlanoTreino item) {
        holder.relativeLayoutHeader.setVisibility(View.VISIBLE);
        holder.relativeLayoutMain.setVisibility(View.GONE);
        holder.relativeLayouGroupClasses.setVisibility(View.GONE);
        holder.vi.setOnClickListener(null);

        String imgFile = "";
        if (item.id_planoTreino != null && item.id_planoTreino != 0) {
            imgFile = getTrainingPlanImg(Integer.parseInt(item.numEsquema));
        } else {
            imgFile = getTrainingPlanImg(Integer.parseInt(item.numEsquema));
        }
        // getIdentifier resolves the drawable name returned for the scheme number inside this
        // package.
        int resImage = mainActivity.getResources().getIdentifier(imgFile, "drawable", mainActivity.getPackageName());
        holder.imageView.setImageResource(resImage);

        // Hands the plan-type TextView to the host before filling it.
        headerInterface.setTextViewPlanType(holder.textViewPlanType);
        // The plan name is shown when there are several plans, or when the host's hide setting is
        // 0.
        if (planoTreino.getNumberTrainingPlans.size() > 1 || headerInterface.getHidePlanWhenAsOneType() == 0) {
            holder.textViewPlanType.setText(mainInterface.getPlano());
        }

        // With more than one plan the name becomes a picker: the arrow points up while the sheet
        // is open and down again after a choice or a dismiss.
        if (planoTreino.getNumberTrainingPlans.size() > 1) {
            LayoutUtilities.setRightDrawable(mainActivity, holder.textViewPlanType, R.drawable.seta_branco_down, LayoutUtilities.dp2px(mainActivity, 10));
            holder.textViewPlanType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mainInterface.isKeyboardOpen()) {
                        mainInterface.hideKeyBoard(holder.textViewPlanType);
                    } else {
                        // The arrow changes before the sheet opens; the dismiss listener below
                        // puts it back even when no choice is made.
                        LayoutUtilities.setRightDrawable(mainActivity, holder.textViewPlanType, R.drawable.seta_branco_up, LayoutUtilities.dp2px(mainActivity, 10));
                        final CustomBottomDialog dialog = new CustomBottomDialog(mainActivity);

                        List<String> options = new ArrayList<>();
                        List<Integer> images = new ArrayList<>();
                        List<View.OnClickListener> onClickListeners = new ArrayList<>();
                        // One sheet entry per plan name, each with a transparent icon so the three
                        // lists stay aligned.
                        for (final String c : planoTreino.getNumberTrainingPlans) {
                            options.add(c);
                            images.add(R.drawable.transparent);
                            onClickListeners.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // changePlan switches the plan, and setDynamicLayout lets the
                                    // header host rebuild its layout for it.
                                    mainInterface.changePlan(c);
                                    headerInterface.setDynamicLayout();
                                    LayoutUtilities.setRightDrawable(mainActivity, holder.textViewPlanType, R.drawable.seta_branco_down, LayoutUtilities.dp2px(mainActivity, 10));
                                    dialog.dismissDialog();
                                }
                            });
                        }

                        // Dismissing by any route restores the down arrow.
                        dialog.setOnDismissListner(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if (dialogInterface != null) {
                                    dialogInterface.dismiss();
                                }
                                LayoutUtilities.setRightDrawable(mainActivity, holder.textViewPlanType, R.drawable.seta_branco_down, LayoutUtilities.dp2px(mainActivity, 10));
                            }
                        });
                        dialog.setUPDialog(options, images, onClickListeners);
                        dialog.showDialog();
                    }
                }
            });
        }

        // The objective text comes from the header's plan info; false is passed to
        // getTrainPlanTitleByPlan.
        holder.textViewPlanObjective.setText(TrainPlanUtilities.getTrainPlanTitleByPlan(mainActivity, headerInterface.getInfo(), false));

        // Dates arrive as yyyy-MM-dd and are shown as dd-MM-yyyy; a value that does not parse is
        // shown unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        SimpleDateFormat sdfPTDate = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
        String datePt;
        // Start and end are parsed separately, so one bad date does not affect the other.
        try {
            Date date = sdf.parse(headerInterface.getInicio());
            datePt = sdfPTDate.format(date);
            holder.textViewDatesIni.setText(datePt);
        } catch (Exception e) {
            holder.textViewDatesIni.setText(headerInterface.getInicio());
        }

        try {
            Date date = sdf.parse(headerInterface.getFim());
            datePt = sdfPTDate.format(date);
            holder.textViewDatesFin.setText(datePt);
        } catch (Exception e) {
            holder.textViewDatesFin.setText(headerInterface.getFim());
        }

        // The options sheet has two entries with matching icons and listeners: the training data
        // screen and the exercise list for the current plan, which receives the plan name under
        // "plano".
        holder.imageViewSeeOptions.setVisibility(View.VISIBLE);
        holder.imageViewSeeOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface.isKeyboardOpen()) {
                    mainInterface.hideKeyBoard(holder.imageViewSeeOptions);
                } else {
                    final CustomBottomDialog dialog = new CustomBottomDialog(mainActivity);
                    List<String> options = new ArrayList<>();
                    // The first entry's label includes the scheme number from the header host.
                    options.add(String.format(mainActivity.getSafeString(R.string.scheme_number_data), headerInterface.getNumEsquema()));
                    options.add(mainActivity.getSafeString(R.string.exercise_numer_data_label));

                    List<Integer> images = new ArrayList<>();
                    images.add(R.drawable.dados);
                    images.add(R.drawable.plan_types_icon);

                    List<View.OnClickListener> onClickListeners = new ArrayList<>();
                    onClickListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Fragment fragment = new VirtualGymTrainingDataActivity();
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.train_data_label), false, fragment);
                            dialog.dismissDialog();
                        }
                    });
                    onClickListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Fragment fragment = new VirtualGymPlanosListViewActivity();
                            Bundle bundle = new Bundle();
                            bundle.putString("plano", mainInterface.getPlano());
                            fragment.setArguments(bundle);
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.exercise_numer_data_label), false, fragment);
                            dialog.dismissDialog();
                        }
                    });

                    dialog.setUPDialog(options, images, onClickListeners);
                    dialog.showDialog();
                }
            }
        });
    }

    /**
     * Bottom sheet of per-exercise actions. Options, images and listeners are three parallel
     * lists, built with the same conditions in the same order, so entry i in each belongs
     * together; a new action must be added at the same position in all three. notColapsed is false
     * from the more icon, so the details entry is included.
     */
    protected void createViewMoreOptionsDialog(final MainActivity mainActivity, final SubPlanoTreino item, final CustomExerciseHolder holder, Boolean notColapsed, Integer position) {

        final CustomBottomDialog dialog = new CustomBottomDialog(mainActivity);

        // Uses the singleton plan, not the field, to find the evolution list for the item's group.
        final ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
        final ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinoArrayList = planoTreino.getEvolucoesPlanoTreino().get(TrainPlanUtilities.getGroupId(item));
        // Evolution history and chart entries appear only for groups with evolution columns.
        Boolean hasEvolucoes = evolucaosPlanoTreinoArrayList != null;

        // Order of entries: notes (when any), details, personal notes, evolution table and chart,
        // message to the trainer, legend, and clear values when the current series is finished.
        List<String> options = new ArrayList<>();
        if (!item.getObservacoes().equals("")) {
            options.add(mainActivity.getSafeString(R.string.init_train_more_info_label_1));
        }
        // notColapsed true drops the details entry.
        if (!notColapsed) {
            options.add(mainActivity.getSafeString(R.string.init_train_more_info_label_2));
        }
        options.add(mainActivity.getSafeString(R.string.init_train_more_info_label_3));
        if (hasEvolucoes) {
            options.add(mainActivity.getSafeString(R.string.init_train_more_info_label_4));
            options.add(mainActivity.getSafeString(R.string.init_train_more_info_label_5));
        }
        // The message entry needs both the trainer and the staff number to differ from the string
        // "null".
        if (!mainInterface.getProfessor().equals("null")) {
            if (!mainInterface.getNumFuncionario().equals("null")) {
                options.add(mainActivity.getSafeString(R.string.init_train_more_info_label_6));
            }
        }
        options.add(mainActivity.getSafeString(R.string.init_train_more_info_label_7));
        // Clearing is offered only when the current series is in finishSeries.
        if (item.finishSeries.contains(item.currentSerie)) {
            options.add(mainActivity.getSafeString(R.string.init_train_more_info_label_8));
        }

        // Same conditions and order as the options list above.
        List<Integer> images = new ArrayList<>();
        if (!item.getObservacoes().equals("")) {
            images.add(R.drawable.obs_bel);
        }
        if (!notColapsed) {
            images.add(R.drawable.execucao);
        }
        images.add(R.drawable.notas);
        if (hasEvolucoes) {
            images.add(R.drawable.tabela);
            images.add(R.drawable.grafico);
        }
        if (!mainInterface.getProfessor().equals("null")) {
            if (!mainInterface.getNumFuncionario().equals("null")) {
                images.add(R.drawable.comentar);
            }
        }
        images.add(R.drawable.legenda);
        if (item.finishSeries.contains(item.currentSerie)) {
            images.add(R.drawable.limpar_110);
        }

        // Same conditions and order again for the listeners.
        List<View.OnClickListener> onClickListeners = new ArrayList<>();
        if (!item.getObservacoes().equals("")) {
            onClickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new CustomExerciseDialog(mainActivity, item).showDialog();
                    dialog.dismissDialog();
                }
            });
        }

        if (!notColapsed) {
            onClickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainInterface.openDetails(position);
                    dialog.dismissDialog();
                }
            });
        }

        onClickListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new VirtualGymNotesFragment();
                Bundle bundle = new Bundle();
                // The exercise id string is parsed to int for the notes screen, along with the
                // group id and the name.
                bundle.putInt("idMaq", Integer.parseInt(item.getIdExercicio()));
                bundle.putInt("type", TrainPlanUtilities.getGroupId(item));
                bundle.putString("name", item.getNome());
                fragment.setArguments(bundle);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.exe_notes_title_label), false, fragment);
                dialog.dismissDialog();
            }
        });

        if (hasEvolucoes) {
            onClickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new VirtualGymExerciseEvolutionHistory();
                    Bundle bundle = new Bundle();
                    bundle.putString("openTab", mainActivity.getSafeString(R.string.init_train_more_info_label_4));
                    bundle.putString("nome", item.getNome());
                    bundle.putInt("type", TrainPlanUtilities.getGroupId(item));
                    bundle.putInt("id", Integer.parseInt(item.getIdExercicio()));
                    bundle.putInt("fk_idPlanoTreino", planoTreino.idPlanoTreino);
                    fragment.setArguments(bundle);
                    mainActivity.changeFragment(item.getNome(), false, fragment);
                    dialog.dismissDialog();
                }
            });
            onClickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new VirtualGymExerciseEvolutionHistory();
                    Bundle bundle = new Bundle();
                    bundle.putString("openTab", mainActivity.getSafeString(R.string.init_train_more_info_label_5));
                    bundle.putString("nome", item.getNome());
                    bundle.putInt("type", TrainPlanUtilities.getGroupId(item));
                    bundle.putInt("id", Integer.parseInt(item.getIdExercicio()));
                    bundle.putInt("fk_idPlanoTreino", planoTreino.idPlanoTreino);
                    fragment.setArguments(bundle);
                    mainActivity.changeFragment(item.getNome(), false, fragment);
                    dialog.dismissDialog();
                }
            });
        }
        if (!mainInterface.getProfessor().equals("null")) {
            if (!mainInterface.getNumFuncionario().equals("null")) {
                onClickListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment fragment = new VirtualGymSendNewNotificationFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("clientManager", mainInterface.getProfessor());
                        bundle.putString("clientManagerNum", mainInterface.getNumFuncionario());
                        bundle.putString("assunto", item.getNome());
                        bundle.putBoolean("changeDest", false);
                        fragment.setArguments(bundle);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, fragment);
                        dialog.dismissDialog();
                    }
                });
            }
        }
        onClickListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CustomExerciseDialog(mainActivity, true, item).showDialog();
                dialog.dismissDialog();
            }
        });

        // Delegates to clearSerie, which asks for its own confirmation.
        if (item.finishSeries.contains(item.currentSerie)) {
            onClickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearSerie(holder, item, evolucaosPlanoTreinoArrayList);
                    dialog.dismissDialog();
                }
            });
        }

        // The sheet pairs the three lists by index.
        dialog.setUPDialog(options, images, onClickListeners);
        dialog.showDialog();
    }

    /**
     * Host contract for the list screen. It owns the single expanded pair, keyboard control, the
     * recycled series and value views shared by all rows, the watcher registered per value cell
     * and the shared EditText that keeps the keyboard up between renders.
     */
    protected interface MainInterface {
        void refreshList(SubPlanoTreino item);

        boolean isKeyboardOpen();

        void hideKeyBoard(View v);

        void openKeyBoard(View v);

        /**
         * Holder and item are set and cleared together by checkColapse, checkColapseExercise and
         * mainListener.
         */
        void setHolderExpanded(CustomExerciseHolder item);

        void setItemExpanded(SubPlanoTreino item);

        CustomExerciseHolder getHolderExpanded();

        SubPlanoTreino getItemExpanded();

        /**
         * height is the row's collapsed height, measured before expansion.
         */
        void viewOpened(final SubPlanoTreino item, CustomExerciseHolder holder, int height);

        /**
         * Passed to each TimerClass created in _constructExercise.
         */
        TrainPlanUtilities.TimerClass.TimerStatusReceiver getReceiver();

        void openDetails(Integer position);

        String getPlano();

        void changePlan(String plano);

        String getProfessor();

        String getNumFuncionario();

        /**
         * Single pill view used for the current series in whichever row renders its strip.
         */
        View getFinishSeriesViewRecicler();

        void setFinishSeriesViewRecicler(View view);

        /**
         * Value cells reused by index in setValueTypes; the list only grows.
         */
        ArrayList<View> getValuesViewRecicler();

        /**
         * Non-current series pills reused by index in setSeries.
         */
        ArrayList<View> getSeriesViewRecicler();

        /**
         * Filter used when matching records, finished series and save checks to the current client
         * history.
         */
        int getidClientesHistoricoTreinosAtividadesGrupo();

        TrainPlanUtilities.Interface getTrainPlanUtilitiesInterface();

        /**
         * Per-cell watcher, kept so a recycled cell's old watcher can be removed before its text
         * is reset.
         */
        HashMap<View, TextWatcher> getAllTextWatcher();

        /**
         * Shared focus target for the keyboard; its editor listener is replaced on every
         * checkColapse.
         */
        EditText getEditTextEvoToFocus();
    }

    /**
     * Supplies the header row's data and lets the header react to a plan change.
     */
    protected interface HeaderInterface {
        TrainingPlanInfo getInfo();

        String getFim();

        String getNumEsquema();

        String getInicio();

        /**
         * Called after changePlan when a plan is picked in the header.
         */
        void setDynamicLayout();

        void setTextViewPlanType(TextView textView);

        /**
         * When 0, the plan name is shown even if there is only one plan.
         */
        int getHidePlanWhenAsOneType();
    }

}

/*
 * Shows one meal option of a food plan as a list, times how long it has been running, and lets the
 * user log quantities, switch alternatives, swap foods and finish the option. onCreateView reads
 * the plan and option ids from the arguments and asks the shared FoodPlan instance to load the
 * plan. The result comes back through setServerDate, sucess or failure. setLayout fills
 * mealOptionItems with a leading placeholder row followed by the option's items, and CustomAdapter
 * binds them. A global layout listener keeps keyboardIsOpen current, and nearly every tap handler
 * first hides the keyboard and then does nothing while that flag is still set. receiveData applies
 * a food chosen on another screen to the item remembered in foodItemToChange.
 */
package com.belvidex.Buganvilia.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.VirtualGymNotesFragment;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.ImageUrlValidator;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.dialog.CustomBottomDialog;
import com.belvidex.Buganvilia.library.dialog.CustomDialogToListStringItems;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.navigationdrawer.Receiver;
import com.belvidex.Buganvilia.notifications.VirtualGymSendNewNotificationFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each implemented interface is a callback channel: FoodPlanInterface gets the plan load results,
 * TokenObserver gets token changes, and Receiver gets the JSON of a replacement food.
 */
public class VirtualGymInitFoodPlanStep2 extends Fragment implements  TokenObserver, FoodPlan.FoodPlanInterface, Receiver {

    /**
     * Set in onCreateView before importarAssets runs. Every listener, dialog and string lookup
     * below goes through it, so nothing here may run before that assignment.
     */
    MainActivity mainActivity;
    /**
     * Kept as a field so onDestroyView can unregister the same listener instance that
     * importarAssets registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    //controllers
    EditText editTextFocus;
    LinearLayout linearLayoutDuration,linearLayoutFinalize,linearLayoutObs;
    TextView  textViewDuration,textViewFinalize,textViewObs;
    ImageView imageViewFinalize,imageViewObs;
    View includeFooter;
    /**
     * Shows the meal option's items, despite its name. CustomAdapter and goToPostion both drive it
     * through linearLayoutManager.
     */
    RecyclerView listViewExercises;
    //------------------
    LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Points at the last option that setLayout matched against idOpcoesRefeicoes.
     */
    MealOption mealOptionAux;
    /**
     * Read from the fragment arguments with a default of 0. If there are no arguments they stay
     * null, and setLayout calls idOpcoesRefeicoes.equals, so callers must supply arguments.
     */
    Integer idTiposPlanoAlimentar,idOpcoesRefeicoes,idHistoricoPlanoAlimentar,idPlanoAlimentar;
    /**
     * The same list instance is handed to CustomAdapter. setLayout clears and refills it in place,
     * so notifyDataSetChanged is enough to show new contents.
     */
    ArrayList<MealOptionItem> mealOptionItems;
    SharedPreferences prefs;
    private Subject mAccessTokenUtilities;
    /**
     * One-shot request to expand a row. updateAdapter sets it, and _constructHolder expands the
     * row with a matching id, then resets it to null so later rebinds draw that row collapsed.
     */
    MealOptionItem itemToOpen;
    SimpleDateFormat simpleDateFormatDataBase,simpleDateFormatHourDataBase,simpleDateFormatHourDisplay;
    /**
     * At most one timer chain is meant to run. setServerDate cancels and drops the old timer, and
     * each scheduled task checks that it still belongs to the current timer.
     */
    Timer timer;
    FoodPlan foodPlan;
    CustomAdapter adapter;
    LinearLayoutManager linearLayoutManager;
    /**
     * Cleared by onTokenChange after a successful token operation.
     */
    private Integer requestToReload =null;
    /**
     * The chained initializer sets keypadHeightOpened to 0 and then copies that 0 into
     * keypadHeightClosed, so both start at 0 and the equals calls in the layout listener never see
     * null.
     */
    private Integer keypadHeightOpened, keypadHeightClosed = keypadHeightOpened = 0;
    /**
     * Updated only by the global layout listener. hideKeyBoard does not change it at once, so a
     * tap made while the keyboard is up sees true, returns early, and only closes the keyboard.
     */
    boolean  keyboardIsOpen = false;
    /**
     * observacoesOpcao starts as "" so the blank check in setLayout and the header binding work
     * before any option matches. descricaoOpcao stays null until a match is found.
     */
    String observacoesOpcao = "", descricaoOpcao;
    /**
     * When true, the timer task still advances serverDate but no longer schedules the next tick.
     */
    Boolean finishTimer = false;
    /**
     * Server time, advanced by one second on every tick. calDiff shows the gap between this and
     * startDate.
     */
    Calendar serverDate = null;
    Calendar startDate = null;
    /**
     * Set by the change-food menu entry just before it opens the replacement screen. receiveData
     * reads it together with positionToChange.
     */
    private MealOptionItem foodItemToChange = null;
    private Integer positionToChange = null;
    /**
     * The row EditText that currently has focus. The layout listener clears its focus when the
     * keyboard closes.
     */
    EditText focusedEditTextEvo = null;

    /**
     * Binds the views, creates the date formats, wires the finish button and registers the
     * keyboard listener. onCreateView calls it once, right after mainActivity is set.
     */
    public void importarAssets(View view){
        customProgres=LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Parses server timestamps and the plan's dataRegistoHistorico value. Both must match
        // yyyy-MM-dd HH:mm:ss, for example "2020-01-01 08:30:00".
        simpleDateFormatDataBase=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        listViewExercises=(RecyclerView)view.findViewById(R.id.listViewExercises);
        textViewDuration = (TextView)view.findViewById(R.id.textViewDuration);
        imageViewFinalize = (ImageView)view.findViewById(R.id.imageViewFinalize);
        textViewFinalize = (TextView)view.findViewById(R.id.textViewFinalize);
        imageViewObs = (ImageView)view.findViewById(R.id.imageViewObs);
        textViewObs = (TextView)view.findViewById(R.id.textViewObs);
        linearLayoutDuration = (LinearLayout)view.findViewById(R.id.linearLayoutDuration);
        linearLayoutFinalize = (LinearLayout)view.findViewById(R.id.linearLayoutFinalize);
        linearLayoutObs = (LinearLayout)view.findViewById(R.id.linearLayoutObs);
        editTextFocus = (EditText)view.findViewById(R.id.editTextFocus);
        includeFooter = (View)view.findViewById(R.id.includeFooter);
        simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        // Formats a time as hours, a literal h and minutes, so 14:05 becomes "14h05".
        simpleDateFormatHourDisplay = new SimpleDateFormat("HH'h'mm", VirtualGymMainLoginActivity.getMyLocale());

        // The bottom menu fragment is reached through a static field that may be null when that
        // menu is not present, hence the check.
        if(MainBottomMenuFragment.mainBottomMenuFragment!=null){
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        textViewFinalize.setText(mainActivity.getSafeString(R.string.finish_ref_label));
        linearLayoutFinalize.setVisibility(View.VISIBLE);
        imageViewFinalize.setImageResource(R.drawable.finalizar_refeicao);

        // The finish button acts only when the keyboard is already closed. It then calls
        // startMealOptionByClient for this option and history entry, and the success callback
        // lives in VirtualGymInitFoodPlanStep2FinishSuccessAction.
        linearLayoutFinalize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard(v);
                if(keyboardIsOpen){
                    return;
                }
                NutritionRequests.startMealOptionByClient(mainActivity, idOpcoesRefeicoes, idHistoricoPlanoAlimentar, true, new VirtualGymInitFoodPlanStep2FinishSuccessAction(VirtualGymInitFoodPlanStep2.this), false);
            }
        });

        // These casts require the parent of linearLayoutFinalize and linearLayoutObs to be a
        // RelativeLayout. Each button gets a 20dp right margin.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayoutFinalize.getLayoutParams();
        layoutParams.setMargins(0,0,LayoutUtilities.dp2px(mainActivity,20),0);
        linearLayoutFinalize.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) linearLayoutObs.getLayoutParams();
        layoutParams2.setMargins(0,0,LayoutUtilities.dp2px(mainActivity,20),0);
        linearLayoutObs.setLayoutParams(layoutParams2);

        linearLayoutDuration.setVisibility(View.VISIBLE);




        // Works out whether the soft keyboard is shown from how much of the root view's height
        // lies below the visible window frame. It then adjusts the footer and bottom padding to
        // match.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() { //Android Keyboard Pop-up
            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    view.getWindowVisibleDisplayFrame(r);
                    int screenHeight = view.getRootView().getHeight();
                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;
                    // Example: with a 2000 px root and r.bottom at 1200, keypadHeight is 800,
                    // which is above the 300 px threshold, so the keyboard counts as open. With
                    // r.bottom at 1900 the 100 px gap counts as closed.
                    if (keypadHeight > screenHeight * 0.15) { // 0.15(15%) ratio is perhaps enough to determine keypad height.
                        // keyboard is opened
                        if(!keyboardIsOpen || !keypadHeightOpened.equals(keypadHeight)){
                            // measure(0,0) uses unspecified measure specs, so the footer has a
                            // measured size before it is hidden.
                            includeFooter.measure(0,0);
                            includeFooter.setVisibility(View.INVISIBLE);
                            keypadHeightOpened = keypadHeight;
                            view.setPadding(0,0,0,keypadHeightOpened-keypadHeightClosed-includeFooter.getMeasuredWidth()+LayoutUtilities.dp2px(mainActivity,60));
                        }
                        keyboardIsOpen = true;
                    }else {
                        // keyboard is closed
                        if(keyboardIsOpen || !keypadHeightClosed.equals(keypadHeight)){
                            keypadHeightClosed = keypadHeight;
                        }
                        includeFooter.setVisibility(View.VISIBLE);
                        // With the keyboard closed the footer is visible again, and 60dp of bottom
                        // padding keeps the list clear of it.
                        view.setPadding(0,0,0,LayoutUtilities.dp2px(mainActivity,60));
                        // This runs only on the open-to-closed transition. Moving focus from the
                        // row EditText to the hidden editTextFocus ends that row's focus, and that
                        // row's focus listener is what opens the keyboard.
                        if(keyboardIsOpen){
                            if(focusedEditTextEvo!=null){
                                focusedEditTextEvo.clearFocus();
                            }
                            editTextFocus.requestFocus();
                        }
                        keyboardIsOpen = false;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onDestroyView() {
        // Unregisters the keyboard listener through the decor view's observer before the
        // fragment's views are released by super.onDestroyView.
        mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.init_food_plan, container, false);
        // Has to come before importarAssets, which uses mainActivity for preferences, strings and
        // dp conversion.
        mainActivity=(MainActivity) getActivity();
        importarAssets(view);
        if (getArguments() != null) {
            idPlanoAlimentar = getArguments().getInt("idPlanoAlimentar",0);
            idTiposPlanoAlimentar = getArguments().getInt("idTiposPlanoAlimentar",0);
            idHistoricoPlanoAlimentar = getArguments().getInt("idHistoricoPlanoAlimentar",0);
            idOpcoesRefeicoes = getArguments().getInt("idOpcoesRefeicoes",0);
        }

        // FoodPlan is a shared singleton. The loaded meals, units, parameters and notes are read
        // from it, not copied into this fragment.
        foodPlan = FoodPlan.getSingletonInstance();

        // Loads the plan for this plan and history id. This fragment is passed as the
        // FoodPlanInterface, so the data reaches it only through setServerDate, sucess and
        // failure.
        foodPlan.getMonthlyPlanMobile(customProgres, mainActivity,idPlanoAlimentar,idHistoricoPlanoAlimentar,this);

        return view;
    }

    /**
     * Parses the server timestamp and restarts the duration ticker. If parsing fails, serverDate
     * keeps the device's current time from Calendar.getInstance.
     */
    @Override
    public void setServerDate(String serverDate) {
        this.serverDate = Calendar.getInstance();
        try {
            this.serverDate.setTime(simpleDateFormatDataBase.parse(serverDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Cancelling and nulling the timer makes setDuration create a fresh one. Tasks still
        // queued on the old timer see that timer != ownTimer and return.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        setDuration();
    }

    /**
     * Called when the plan data is ready. It rebuilds the list from foodPlan.
     */
    @Override
    public void sucess() {
        setLayout();
    }

    /**
     * Reports a load failure in a dialog with a single negative button that has no listener, so
     * the dialog only closes.
     */
    @Override
    public void failure(String title,String message) {
        LayoutUtilities.CustomDialog customDialog=new LayoutUtilities.CustomDialog(mainActivity, title,message);
        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null);
        customDialog.showDialog();
    }

    /**
     * Looks up one named value in the parameter map of the current plan type. It returns "" when
     * the plan type or key is missing, or when any exception occurs.
     */
    private String getCurrentPlanParamenter(String parameter){
        String returnString = "";
        try{
            if(foodPlan.allPlansParameters.containsKey(idTiposPlanoAlimentar)){
                HashMap<String, String> tempHashMap = foodPlan.allPlansParameters.get(idTiposPlanoAlimentar);
                if(tempHashMap!=null && tempHashMap.containsKey(parameter)){
                    returnString = tempHashMap.get(parameter);
                }
            }
        }catch (Exception e){}

        return returnString;
    }

    /**
     * Refills the shared item list for the selected option, resets startDate and the notes button,
     * and creates the adapter on the first call.
     */
    private void setLayout() {
        if(mealOptionItems == null){
            mealOptionItems = new ArrayList<>();
        }
        mealOptionItems.clear();
        // When the plan type has no meals, the list stays empty and the method returns before any
        // adapter is created or notified.
        if(!foodPlan.mealsByPlan.containsKey(idTiposPlanoAlimentar)){
            return;
        }
        //adiciona o item vazio no inicio da lista
        mealOptionItems.add(new MealOptionItem());
        // Scans every option of every meal in the plan type. Each option whose id matches appends
        // its items. If several match, the last one's description and notes remain.
        for(Meal meal: foodPlan.mealsByPlan.get(idTiposPlanoAlimentar)){
            for(MealOption mealOption: meal.mealOptions){
                if(idOpcoesRefeicoes.equals(mealOption.id)){
                    mealOptionAux = mealOption;
                    descricaoOpcao = mealOption.descricao;
                    observacoesOpcao = mealOption.obs;
                    mealOptionItems.addAll(mealOption.mealOptionItems);
                }
            }
        }


        // startDate is set to now before parsing. If dataRegistoHistorico is missing
        // (getCurrentPlanParamenter returns "") or malformed, it stays at the current time.
        try{
            startDate = Calendar.getInstance();
            startDate.setTime(simpleDateFormatDataBase.parse(getCurrentPlanParamenter("dataRegistoHistorico")));
        }catch (Exception e){
            e.printStackTrace();
        }

        // Opens a dialog showing the option's notes next to the plan-wide notes.
        View.OnClickListener obsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard(view);
                if(keyboardIsOpen){
                    return;
                }

                LayoutUtilities.CustomExerciseDialog commentsDialog = new LayoutUtilities.CustomExerciseDialog(mainActivity,mainActivity.getSafeString(R.string.obs_meal),mainActivity.getSafeString(R.string.obs_food_plan),observacoesOpcao,foodPlan.observacoes);
                commentsDialog.showDialog();
            }
        };

        linearLayoutObs.setOnClickListener(obsClickListener);

        //se tiver observações
        if(!(foodPlan.observacoes.trim().equals("") && observacoesOpcao.trim().equals(""))){
            linearLayoutObs.setVisibility(View.VISIBLE);
        }else{
            linearLayoutObs.setVisibility(View.GONE);
        }

        // Only the first call builds the adapter and layout manager. Later calls rely on
        // mealOptionItems being the adapter's own list and just notify it.
        if (adapter==null){
            linearLayoutManager= new LinearLayoutManager(mainActivity.getApplicationContext(),RecyclerView.VERTICAL,false);
            adapter= new CustomAdapter(linearLayoutManager,mealOptionItems);

            listViewExercises.setAdapter(adapter);
            listViewExercises.setLayoutManager(linearLayoutManager);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Drives a one-second ticker. Each call shows the current difference on the UI thread, then
     * schedules a single task 1000 ms later that adds a second to serverDate and calls this method
     * again. The chain ends when the fragment is detached, finishTimer is set or the timer is
     * replaced.
     */
    private void setDuration(){
        if(serverDate == null){
            return;
        }
        if(timer == null){
            timer = new Timer();
        }
        // Captures the timer this tick belongs to, so a task from a timer that setServerDate has
        // replaced stops without advancing serverDate.
        final Timer ownTimer = timer;
        try{
            // After the first tick this method runs on the Timer thread, so the TextView update
            // has to be posted to the UI thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewDuration.setText(calDiff());
                }
            });

            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   if(timer != ownTimer){
                                       return;
                                   }
                                   serverDate.add(Calendar.SECOND,1);
                                   if(finishTimer){
                                       return;
                                   }
                                   // getActivity returns null once the fragment is detached, which
                                   // ends the chain.
                                   if(getActivity()!=null){
                                       setDuration();
                                   }
                               }
                           },
                    1000
            );
        }catch (Exception e){}
    }

    /**
     * Turns the serverDate minus startDate gap into text. Example: 93784 s gives 1 day, leaving
     * 7384 s, which gives 2 hours, leaving 184 s, which gives 3 minutes and 4 seconds, shown as
     * "1d 02:03:04". If either date is missing, the exception path returns "00:00".
     */
    private String calDiff(){
        try {
            // Milliseconds are converted to whole seconds here, so any part of a second is
            // dropped.
            Long diff = (serverDate.getTime().getTime()-startDate.getTime().getTime())/1000;

            int days = (int) (diff / (60*60*24));
            long rest = diff - (days*60*60*24);

            int hours = (int) (rest / (60*60));
            rest  = rest - (hours*60*60);

            int minutes = (int) (rest / (60));
            rest = rest - (minutes*60);

            int seconds = (int) rest;

            StringBuilder durationText = new StringBuilder();
            if(days > 0){
                durationText.append(days).append("d ");
            }


            // The hours part appears only when there are days or hours. 3600 s shows "01:00:00",
            // but 125 s shows just "02:05".
            if(days > 0 || hours > 0){
                if(hours < 10){
                    durationText.append("0").append(hours);
                }else{
                    durationText.append(hours);
                }
                durationText.append(":");
            }


            if(minutes < 10){
                durationText.append("0").append(minutes);
            }else{
                durationText.append(minutes);
            }
            durationText.append(":");

            if(seconds < 10){
                durationText.append("0").append(seconds);
            }else{
                durationText.append(seconds);
            }

            return durationText.toString();
        }catch (Exception e){
            return "00:00";
        }
    }


    /**
     * Holds the views of one food_plan_item_2 row. It is an inner class because its listeners read
     * and write the fragment's keyboardIsOpen and focusedEditTextEvo.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        LinearLayout viewVerticalLabel;
        ImageView imageView;
        TextView textViewName, textViewCals,textViewShowAlternatives,textViewHideAlternatives,textViewQuantidade;
        RelativeLayout relativeLayoutExpanded;
        LinearLayout linearLayoutAlternatives,linearLayoutTextEvo;
        public EditText editTextEvo;
        public TextView editTextAbv;
        Button buttonSave;
        ImageView imageViewExerciseFinalized,imageViewMoreOptions,removeAllRegists;
        RelativeLayout relativeLayout,relativeLayoutMain,relativeLayoutHeader;
        TextView buttonNextExercise,textViewDescricaoOpcao;
        ImageView imageViewObsOpcao;

        public ViewHolder(View vi) {
            super(vi);
            this.vi=vi;
            viewVerticalLabel = (LinearLayout)vi.findViewById(R.id.viewVerticalLabel);
            imageView = (ImageView)vi.findViewById(R.id.imageView);
            textViewName = (TextView)vi.findViewById(R.id.textViewName);
            textViewCals = (TextView)vi.findViewById(R.id.textViewCals);
            textViewShowAlternatives = (TextView)vi.findViewById(R.id.textViewShowAlternatives);
            textViewHideAlternatives = (TextView)vi.findViewById(R.id.textViewHideAlternatives);
            textViewQuantidade =  (TextView)vi.findViewById(R.id.textViewQuantidade);
            relativeLayoutExpanded = (RelativeLayout) vi.findViewById(R.id.relativeLayoutExpanded);
            linearLayoutAlternatives = (LinearLayout) vi.findViewById(R.id.linearLayoutAlternatives);
            editTextEvo = (EditText) vi.findViewById(R.id.editTextEvo);
            linearLayoutTextEvo = (LinearLayout) vi.findViewById(R.id.linearLayoutTextEvo);
            // Tapping the input area first hides any open keyboard. Only when the keyboard is
            // already closed does it focus editTextEvo, whose focus listener then opens the
            // keyboard.
            linearLayoutTextEvo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyBoard(v);
                    if(keyboardIsOpen){
                        return;
                    }
                    editTextEvo.requestFocus();
                }
            });
            // Records which EditText has focus so the layout listener can clear it when the
            // keyboard closes. On focus loss it clears the record only if this EditText is still
            // the one recorded.
            editTextEvo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        focusedEditTextEvo = editTextEvo;
                        openKeyBoard(editTextEvo);
                    }else{
                        if(focusedEditTextEvo == editTextEvo){
                            focusedEditTextEvo = null;
                        }
                    }
                }
            });
            editTextAbv = (TextView) vi.findViewById(R.id.editTextAbv);
            buttonSave = (Button) vi.findViewById(R.id.buttonSave);
            buttonSave.setText(mainActivity.getSafeString(R.string.gravar));
            imageViewExerciseFinalized = (ImageView) vi.findViewById(R.id.imageViewExerciseFinalized);
            imageViewMoreOptions = (ImageView) vi.findViewById(R.id.imageViewMoreOptions);
            relativeLayout = (RelativeLayout) vi.findViewById(R.id.relativeLayout);
            removeAllRegists = (ImageView) vi.findViewById(R.id.removeAllRegists);
            buttonNextExercise = (TextView) vi.findViewById(R.id.buttonNextExercise);
            relativeLayoutMain = (RelativeLayout) vi.findViewById(R.id.relativeLayoutMain);
            relativeLayoutHeader = (RelativeLayout) vi.findViewById(R.id.relativeLayoutHeader);
            textViewDescricaoOpcao = (TextView) vi.findViewById(R.id.textViewDescricaoOpcao);
            imageViewObsOpcao = (ImageView) vi.findViewById(R.id.imageViewObsOpcao);
        }
    }

    /**
     * Binds mealOptionItems into rows, shows either the placeholder header or a food row, and lets
     * at most one row be expanded at a time through the opened* fields.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        LinearLayoutManager linearLayoutManager;
        LayoutInflater inflater;
        List<MealOptionItem> items;
        /**
         * Maps each item to the holder it was most recently bound to. onBindViewHolder overwrites
         * an entry whenever an item is bound again.
         */
        HashMap<MealOptionItem,ViewHolder> holderMap = new HashMap<>();
        VirtualGymInitFoodPlanStep2 step = VirtualGymInitFoodPlanStep2.this;
        /**
         * openedViewHolder, openedViewItem and openedPos describe the row that is expanded now.
         * Opening another row first rebuilds this one through _constructHolder, which collapses
         * it.
         */
        ViewHolder openedViewHolder = null;
        MealOptionItem openedViewItem = null;
        Integer openedPos = null;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<MealOptionItem> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items= items;
            inflater=LayoutInflater.from(mainActivity.getApplicationContext());
        }

        private void setOpenedView(ViewHolder opviewHolder, MealOptionItem opviewItem,Integer pos){
            openedViewHolder = opviewHolder;
            openedViewItem = opviewItem;
            openedPos = pos;
        }

        @Override
        public VirtualGymInitFoodPlanStep2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only one layout is inflated here, for both the header row and the food rows.
            // onBindViewHolder switches between the two by visibility.
            View v = LayoutInflater.from(mainActivity.getApplicationContext()).inflate(R.layout.food_plan_item_2, parent, false);
            VirtualGymInitFoodPlanStep2.ViewHolder viewHolder=new VirtualGymInitFoodPlanStep2.ViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            //primeiro esvazio o editTextEvo
            holder.editTextEvo.setText("");
            MealOptionItem mealOptionItem = items.get(position);
            holderMap.put(mealOptionItem,holder);

            // Header rows hide every food view, show the option description when it is non-empty,
            // and return before any food binding runs.
            if(mealOptionItem.typeContent.equals(MealOptionItem.HEADER_TYPE)){
                holder.textViewShowAlternatives.setVisibility(View.GONE);
                holder.linearLayoutAlternatives.setVisibility(View.GONE);
                holder.textViewHideAlternatives.setVisibility(View.GONE);
                holder.relativeLayoutMain.setVisibility(View.GONE);
                holder.relativeLayoutHeader.setVisibility(View.VISIBLE);
                holder.textViewDescricaoOpcao.setVisibility(((descricaoOpcao!=null && !descricaoOpcao.equals("")))? View.VISIBLE : View.GONE);
                holder.textViewDescricaoOpcao.setText(descricaoOpcao);
                // The notes icon needs both a description and notes. INVISIBLE rather than GONE
                // keeps its space in the header layout.
                holder.imageViewObsOpcao.setVisibility(((descricaoOpcao!=null && !descricaoOpcao.equals("") && !observacoesOpcao.equals("")))? View.VISIBLE : View.INVISIBLE);
                View.OnClickListener obsClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyBoard(view);
                        if(keyboardIsOpen){
                            return;
                        }

                        LayoutUtilities.CustomExerciseDialog commentsDialog = new LayoutUtilities.CustomExerciseDialog(mainActivity,mainActivity.getSafeString(R.string.obs_meal),mainActivity.getSafeString(R.string.obs_food_plan),observacoesOpcao,foodPlan.observacoes);
                        commentsDialog.showDialog();
                    }
                };
                holder.imageViewObsOpcao.setOnClickListener(obsClickListener);
                return;
            }

            holder.relativeLayoutMain.setVisibility(View.VISIBLE);
            holder.relativeLayoutHeader.setVisibility(View.GONE);
            setFoodImage(mealOptionItem,holder,position);

            _constructHolder(mealOptionItem,holder,position);
        }

        /**
         * Chooses the image URL, placeholder and tap target for the item's type. It then checks
         * the remote URL asynchronously and swaps in the real image only if the holder still shows
         * the same URL.
         */
        public void setFoodImage(MealOptionItem mealOptionItem, ViewHolder viewHolder,int positionAux){

            viewHolder.imageView.setOnClickListener(null);

            // The image id is idExtra when idExtra is non-zero and differs from id. For example,
            // id 10 with idExtra 25 uses 25, while idExtra 0 keeps 10.
            int idAlimentos = mealOptionItem.id;

            if( mealOptionItem.id != mealOptionItem.idExtra && mealOptionItem.idExtra != 0){
                idAlimentos = mealOptionItem.idExtra;
            }

            int defaultImgMipMap = R.drawable.alimento;

            // Types 1 and 3 use the food image path, type 2 the recipe path and type 4 the food
            // path. Any other type keeps whatever imgUrl the item already has and gets no image
            // tap handler.
            if(mealOptionItem.type == 1 || mealOptionItem.type == 3)
            {
                if(mealOptionItem.type == 3)
                {
                    defaultImgMipMap = R.drawable.suplement_paded;
                    // imgUrl is written back onto the item on every bind, so the item always
                    // carries the URL for its current id.
                    mealOptionItem.imgUrl = "https://cdn.example/app/images/"+Constants.AMAZON_GYM_NAME+"/food/"+idAlimentos+".jpg";
                    viewHolder.imageView.setImageResource(R.drawable.suplement_paded);
                }
                else
                {
                    mealOptionItem.imgUrl = "https://cdn.example/app/images/"+Constants.AMAZON_GYM_NAME+"/food/"+idAlimentos+".jpg";
                    viewHolder.imageView.setImageResource(R.drawable.alimento_paded);
                    defaultImgMipMap = R.drawable.alimento_paded;
                }
                // A final copy, because the anonymous listener below can only capture effectively
                // final locals.
                int finalIdAlimentos = idAlimentos;
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyBoard(v);
                        if(keyboardIsOpen){
                            return;
                        }
                        Fragment fragment= new VirtualGymNutritionInformationFragment();
                        Bundle arguments=new Bundle();
                        arguments.putInt("fk_idAlimentos",finalIdAlimentos);
                        arguments.putInt("idOpcoesRefeicoes",idOpcoesRefeicoes);
                        arguments.putString("descricao",mealOptionItem.descricao);
                        fragment.setArguments(arguments);
                        if(mealOptionItem.type == 3){
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.supplementation_2),false,fragment);
                        }  else{
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.alimento),false,fragment);
                        }
                    }
                });
            }
            else if(mealOptionItem.type == 2)
            {
                defaultImgMipMap = R.drawable.receita_paded;
                mealOptionItem.imgUrl = "https://cdn.example/app/images/"+Constants.AMAZON_GYM_NAME+"/food/recipes/"+idAlimentos+".jpg";
                viewHolder.imageView.setImageResource(R.drawable.receita_paded);
                // Type 2 opens the information screen with the item id under fk_idReceitas.
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyBoard(v);
                        if(keyboardIsOpen){
                            return;
                        }
                        Fragment fragment= new VirtualGymNutritionInformationFragment();
                        Bundle arguments=new Bundle();
                        arguments.putInt("fk_idReceitas",mealOptionItem.id);
                        arguments.putInt("idOpcoesRefeicoes",idOpcoesRefeicoes);
                        arguments.putString("descricao",mealOptionItem.descricao);
                        fragment.setArguments(arguments);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.receitas_label),false,fragment);
                    }
                });
            }
            else if(mealOptionItem.type == 4){
                defaultImgMipMap = R.drawable.alimento_paded;
                mealOptionItem.imgUrl = "https://cdn.example/app/images/"+Constants.AMAZON_GYM_NAME+"/food/"+idAlimentos+".jpg";
                viewHolder.imageView.setImageResource(R.drawable.alimento_paded);
                // Type 4 passes both ids: id under fk_idReceitas and idExtra under fk_idAlimentos.
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyBoard(v);
                        if(keyboardIsOpen){
                            return;
                        }
                        Fragment fragment= new VirtualGymNutritionInformationFragment();
                        Bundle arguments=new Bundle();
                        arguments.putInt("fk_idReceitas",mealOptionItem.id);
                        arguments.putInt("fk_idAlimentos",mealOptionItem.idExtra);
                        arguments.putInt("idOpcoesRefeicoes",idOpcoesRefeicoes);
                        arguments.putString("descricao",mealOptionItem.descricao);
                        fragment.setArguments(arguments);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.alimento),false,fragment);
                    }
                });
                defaultImgMipMap = R.drawable.alimento_paded;
            }

            // The placeholder gets 10dp of padding. The padding is removed only when the remote
            // image loads.
            int paddingImage = LayoutUtilities.dp2px(mainActivity,10);
            viewHolder.imageView.setPadding(paddingImage,paddingImage,paddingImage,paddingImage);
            viewHolder.imageView.setImageResource(defaultImgMipMap);
            // The tag records which URL this holder asked for. A recycled holder that now shows
            // another item fails the tag check in the callback and keeps its own image.
            viewHolder.imageView.setTag(R.id.imageView, mealOptionItem.imgUrl);
            // An empty URL leaves the placeholder. A null imgUrl would throw here, so every bound
            // item needs a non-null imgUrl.
            if( !mealOptionItem.imgUrl.equals("")){
                int finalDefaultImgMipMap = defaultImgMipMap;
                final String requestedUrl = mealOptionItem.imgUrl;
                ImageUrlValidator.isValidImageUrlAsync(mealOptionItem.imgUrl, new ImageUrlValidator.ImageUrlValidationListener() {
                    @Override
                    public void onImageUrlValidationResult(boolean isValid) {
                        if (isValid && requestedUrl.equals(viewHolder.imageView.getTag(R.id.imageView))) {

                            RequestOptions requestOptions = new RequestOptions()
                                    .transforms(new CenterCrop(), new RoundedCorners(LayoutUtilities.dp2px(mainActivity,4)));

                            LayoutUtilities.loadImageWithGlide(mainActivity, finalDefaultImgMipMap, mealOptionItem.imgUrl, viewHolder.imageView, requestOptions);
                            viewHolder.imageView.setPadding(0,0,0,0);

                        }
                    }
                });
            }
        }

        /**
         * Performs the full bind of a food row: input, units, colours, alternatives, expansion,
         * saving and the more-options menu. It is also called directly to redraw a row collapsed,
         * so it must reset every view it may have changed before.
         */
        public void _constructHolder(MealOptionItem mealOptionItem, ViewHolder holder, int position){

            holder.editTextEvo.setFilters(new InputFilter[]{new LayoutUtilities.DecimalDigitsInputFilter(7,7)});
            // IME_ACTION_DONE makes the keyboard's action key finish the input.
            holder.editTextEvo.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // A non-null tag means this EditText already has the watcher below. Adding it only
            // once stops recycled holders from collecting several watchers.
            Boolean isLoaded = false;
            if(holder.editTextEvo.getTag()!=null) {
                isLoaded = true;
            }

            // The tag is moved to the current item, so the single watcher always writes into
            // whichever item the holder is bound to now.
            holder.editTextEvo.setTag(mealOptionItem);
            if(!isLoaded) {
                holder.editTextEvo.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try{
                            // Typed text is kept in tempReg only while the item is not colapsed.
                            // Any exception, such as a missing tag, is ignored.
                            MealOptionItem exerciseTemp = (MealOptionItem) holder.editTextEvo.getTag();
                            if(!exerciseTemp.colapsed){
                                exerciseTemp.tempReg = s.toString();
                            }

                        }catch(Exception e){}

                    }
                });
            }

            // Get the description for the unit of measurement
            String unitDescription = mealOptionItem.unidadesDescricao;
            // unidadesDescricaoAux, when present, overrides unidadesDescricao for the unit label
            // below.
            if(mealOptionItem.unidadesDescricaoAux != null){
                unitDescription = mealOptionItem.unidadesDescricaoAux;
            }

            //converter lista de unidades específicas
            ArrayList<Unidade> unidadeArrayListAuxiliar = new ArrayList<>();

            // Builds the unit choices fresh on each bind. It keeps every unit whose fk_idAlimentos
            // equals the item's id or idExtra.
            for(Unidade unidade: foodPlan.unidadeArrayList){
                if(unidade.fk_idAlimentos.equals(mealOptionItem.id) || unidade.fk_idAlimentos.equals(mealOptionItem.idExtra)){
                    unidadeArrayListAuxiliar.add(unidade);
                }
            }

            //vertical line
            if(mealOptionItem.finished){
                holder.viewVerticalLabel.setBackgroundResource(R.drawable.grey_right_rounded);
            }else {
                if (mealOptionItem.type == 1) {
                    holder.viewVerticalLabel.setBackgroundResource(R.drawable.green_right_rounded);
                } else if (mealOptionItem.type == 3) {
                    holder.viewVerticalLabel.setBackgroundResource(R.drawable.red_right_rounded);
                } else if (mealOptionItem.type == 2) {
                    holder.viewVerticalLabel.setBackgroundResource(R.drawable.blue_right_rounded);
                } else if (mealOptionItem.type == 4) {
                    holder.viewVerticalLabel.setBackgroundResource(R.drawable.green_right_rounded);
                }
            }

            //CONTENT
            holder.textViewName.setText(mealOptionItem.descricao);
            // The quantity line always uses unidadesDescricao, not the Aux override, and requires
            // it to be non-null.
            holder.textViewQuantidade.setText(mealOptionItem.quantidade+" "+NutritionRequests.procesarDosagem(mealOptionItem.unidadesDescricao.toLowerCase()));
            holder.textViewCals.setText(mealOptionItem.calorias);

            holder.textViewShowAlternatives.setVisibility(View.GONE);
            holder.linearLayoutAlternatives.setVisibility(View.GONE);
            holder.textViewHideAlternatives.setVisibility(View.GONE);

            // Counts the alternatives not added by the user, and how many of those have id equal
            // to idExtra. For example, [A with id 5 and idExtra 5, B with byUser 1] gives 1 and 1,
            // which selects the show/hide original labels.
            Integer numberAlternativas = 0;
            Integer numberOriginal = 0;
            for(MealOptionItem altAux: mealOptionItem.alternativas){
                if(altAux.byUser==1){
                    continue;
                }
                if(altAux.id == altAux.idExtra){
                    numberOriginal++;
                }
                numberAlternativas ++;
            }

            if(numberAlternativas==1 && numberOriginal ==1){
                holder.textViewShowAlternatives.setText(mainActivity.getSafeString(R.string.mostrar_original));
                holder.textViewHideAlternatives.setText(mainActivity.getSafeString(R.string.esconder_original));
            }else{
                holder.textViewShowAlternatives.setText(mainActivity.getSafeString(R.string.mostrar_alternativas));
                holder.textViewHideAlternatives.setText(mainActivity.getSafeString(R.string.esconder_alternativas));
            }

            //alternativas
            if(numberAlternativas ==0 || mealOptionItem.finished){
                holder.textViewShowAlternatives.setVisibility(View.GONE);
                holder.imageViewMoreOptions.setVisibility(View.VISIBLE);
            }else{

                holder.textViewShowAlternatives.setVisibility(View.VISIBLE);

                // One listener serves both labels and flips between the shown and hidden states by
                // checking whether the panel is visible.
                View.OnClickListener onclickListenerShowAlternatives = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyBoard(v);
                        if(keyboardIsOpen){
                            return;
                        }
                        if(holder.linearLayoutAlternatives.getVisibility() == View.VISIBLE){
                            holder.textViewShowAlternatives.setVisibility(View.VISIBLE);
                            holder.textViewHideAlternatives.setVisibility(View.GONE);
                            holder.linearLayoutAlternatives.setVisibility(View.GONE);
                        }else{
                            holder.textViewShowAlternatives.setVisibility(View.GONE);
                            holder.textViewHideAlternatives.setVisibility(View.VISIBLE);
                            holder.linearLayoutAlternatives.setVisibility(View.VISIBLE);
                        }
                    }
                };
                holder.textViewShowAlternatives.setOnClickListener(onclickListenerShowAlternatives);
                holder.textViewHideAlternatives.setOnClickListener(onclickListenerShowAlternatives);


                //construct view
                holder.linearLayoutAlternatives.removeAllViews();

                for(MealOptionItem alternative: mealOptionItem.alternativas){
                    // User-added alternatives are listed only when their id equals the item's
                    // mainId.
                    if(alternative.byUser==1 && alternative.id != mealOptionItem.mainId){
                        continue;
                    }
                    View viewAux = createOptionDetailsView(alternative,mealOptionItem.mainId);
                    viewAux.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideKeyBoard(v);
                            if(keyboardIsOpen){
                                return;
                            }
                            //alterar a opcao
                            mealOptionItem.changeToAlternative(alternative);
                            notifyItemChanged(position);
                        }
                    });
                    holder.linearLayoutAlternatives.addView(viewAux);
                }
            }

            //EXPANDED
            //tem de estar por ultimo para nao haver problema com o code a cima
            if(itemToOpen!=null && itemToOpen.id == mealOptionItem.id) {
                holder.relativeLayoutExpanded.setVisibility(View.VISIBLE);
                setOpenedView(holder, mealOptionItem, openedPos);
                holder.textViewHideAlternatives.setVisibility(View.GONE);
                holder.textViewShowAlternatives.setVisibility(View.GONE);

                itemToOpen=null;


            }else {
                holder.relativeLayoutExpanded.setVisibility(View.GONE);
                holder.textViewHideAlternatives.setVisibility(View.GONE);
                // In the collapsed state the show toggle returns only when the item is unfinished
                // and has countable alternatives.
                if( mealOptionItem.alternativas.size()==0 || mealOptionItem.finished){
                    holder.textViewShowAlternatives.setVisibility(View.GONE);
                }else{
                    if(numberAlternativas>0){
                        holder.textViewShowAlternatives.setVisibility(View.VISIBLE);
                    }
                }

            }

            // Tapping the row toggles its expansion. An expanded row is cleared from the opened
            // state and rebound collapsed. Otherwise the previously opened row is rebound
            // collapsed, this row is animated open and recorded as the opened one.
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyBoard(v);
                    if(keyboardIsOpen){
                        return;
                    }
                    if (holder.relativeLayoutExpanded.getVisibility() == View.VISIBLE) {

                        setOpenedView(null,null,null);
                        _constructHolder(mealOptionItem,holder,position);

                    } else {
                        //fecha o antigo se estiver aberto
                        if(openedViewHolder!=null && openedViewItem!=null && openedPos!=null){
                            _constructHolder(openedViewItem,openedViewHolder,openedPos);
                        }
                        //start do novo
                        expand(holder.relativeLayoutExpanded,position);
                        setOpenedView(holder,mealOptionItem,position);

                        //para não dar bug no expand
                        holder.textViewHideAlternatives.setVisibility(View.GONE);
                        holder.linearLayoutAlternatives.setVisibility(View.GONE);
                        holder.textViewShowAlternatives.setVisibility(View.GONE);

                    }
                    hideKeyBoard(holder.vi);
                }
            });

            // The unit label uses finishedUnidade when set. Otherwise a quantity of "0" hides the
            // label and leaves its text alone, and any other quantity uses unitDescription.
            String unidadeDesc_text = unitDescription;

            if(mealOptionItem.finishedUnidade != null){
                unidadeDesc_text = mealOptionItem.finishedUnidade;
            }else if(mealOptionItem.quantidade.equals("0")){
                holder.editTextAbv.setVisibility(View.GONE);
                unidadeDesc_text = null;
            }

            if(unidadeDesc_text != null) {
                holder.editTextAbv.setText(NutritionRequests.procesarDosagem(unidadeDesc_text).toLowerCase());
            }

            // Finished items with a saved value show that value. Other items get a hint of
            // quantidadeRegRec, or quantidade when that is empty, and show the text held in
            // tempReg.
            if(mealOptionItem.finished && mealOptionItem.finishedRegist!=null){
                if (mealOptionItem.finishedRegist != null){
                    holder.editTextEvo.setText(mealOptionItem.finishedRegist);
                }else{
                    holder.editTextEvo.setText("");
                }
            }else{
                if (mealOptionItem.quantidadeRegRec != null && !mealOptionItem.quantidadeRegRec.equals("")){
                    holder.editTextEvo.setHint(mealOptionItem.quantidadeRegRec);
                }else{
                    holder.editTextEvo.setHint(mealOptionItem.quantidade);
                }

                // In this branch a finished type 2 item has no finishedRegist, so its recorded
                // quantidadeRegRec is shown as text.
                if(mealOptionItem.type == 2 && mealOptionItem.finished){
                    holder.editTextEvo.setText(mealOptionItem.quantidadeRegRec);
                }else{
                    if(mealOptionItem.tempReg!=null){
                        holder.editTextEvo.setText(mealOptionItem.tempReg);
                    }else{
                        holder.editTextEvo.setText("");
                    }
                }
            }


            // Finished rows are read-only and greyed. Their only action is the remove button,
            // which sends an empty value.
            if(mealOptionItem.finished){
                holder.editTextEvo.setEnabled(false);
                holder.imageViewExerciseFinalized.setVisibility(View.VISIBLE);
                holder.buttonSave.setVisibility(View.GONE);
                holder.buttonNextExercise.setVisibility(View.VISIBLE);
                holder.buttonSave.setOnClickListener(null);
                holder.editTextEvo.setOnKeyListener(null);
                holder.editTextAbv.setOnKeyListener(null);
                holder.relativeLayout.setBackgroundColor(Color.parseColor("#d2d2d2"));
                holder.editTextEvo.setBackgroundColor(Color.parseColor("#d2d2d2"));
                holder.editTextAbv.setBackgroundColor(Color.parseColor("#d2d2d2"));
                holder.editTextAbv.setPadding(0,0,0,0);
                holder.editTextEvo.setPadding(LayoutUtilities.dp2px(mainActivity,15),0,0,0);
                holder.editTextAbv.setTextColor(Color.parseColor("#000000"));
                holder.removeAllRegists.setVisibility(View.VISIBLE);
                holder.removeAllRegists.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyBoard(v);
                        if(keyboardIsOpen){
                            return;
                        }
                        // Sending an empty value through addMealRegistByClient is how a saved
                        // value is removed. The success action is built with "" so it knows this
                        // was a removal.
                        final VirtualGymInitFoodPlanStep2CustomAdapterFinishSuccessAction finishSuccessAction = new VirtualGymInitFoodPlanStep2CustomAdapterFinishSuccessAction(CustomAdapter.this, holder,mealOptionItem,position,"");

                        final String registValue = "";
                        NutritionRequests.addMealRegistByClient(mainActivity, mealOptionItem, idHistoricoPlanoAlimentar,idOpcoesRefeicoes, registValue, finishSuccessAction, false);
                    }
                });
            }else{
                // Unfinished rows become editable again. Listeners are cleared first because a
                // recycled holder may carry the unit picker of a previous item.
                holder.editTextEvo.setEnabled(true);
                holder.relativeLayout.setBackgroundColor(Color.parseColor("#f0f0f0"));
                holder.editTextEvo.setBackgroundColor(Color.parseColor("#FFFFFF"));
                holder.editTextAbv.setBackgroundColor((mealOptionItem.type == 2)?Color.parseColor("#00FFFFFF"):Color.parseColor("#FFFFFF"));
                holder.editTextAbv.setPadding(LayoutUtilities.dp2px(mainActivity,15),0,LayoutUtilities.dp2px(mainActivity,15),0);
                holder.editTextEvo.setPadding(LayoutUtilities.dp2px(mainActivity,15),0,LayoutUtilities.dp2px(mainActivity,15),0);
                holder.editTextAbv.setTextColor(Color.parseColor("#B4B4B4"));
                holder.removeAllRegists.setVisibility(View.GONE);
                holder.relativeLayout.setOnClickListener(null);
                holder.editTextAbv.setOnClickListener(null);


                // Only types 1, 3 and 4 get the unit picker on the unit label and its container.
                if(mealOptionItem.type == 1 || mealOptionItem.type == 3 || mealOptionItem.type == 4){
                    View.OnClickListener onClickListenerEditText = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The keyboard state is read before hiding it and passed to the
                            // dialog. Unlike the other handlers, this one does not return early
                            // when the keyboard was open.
                            boolean wasKeyboardOpen = keyboardIsOpen;
                            hideKeyBoard(v);
                            if (!mealOptionItem.finished) {

                                // When no unit matched, a single gram unit for the item's id is
                                // added. It goes into the list built for this bind, so later taps
                                // reuse it.
                                if (unidadeArrayListAuxiliar.size() == 0) {
                                    unidadeArrayListAuxiliar.add(new Unidade(mealOptionItem.id, 0, 1,"g","g","gramas"));
                                }

                                new CustomDialogToListStringItems(mainActivity, mainActivity.getSafeString(R.string.unidades_medida), unidadeArrayListAuxiliar, mealOptionItem, VirtualGymInitFoodPlanStep2.this, position, holder, wasKeyboardOpen).showDialog();
                            }
                        }
                    };
                    holder.relativeLayout.setOnClickListener(onClickListenerEditText);
                    holder.editTextAbv.setOnClickListener(onClickListenerEditText);
                }

                holder.imageViewExerciseFinalized.setVisibility(View.GONE);
                holder.buttonSave.setVisibility(View.VISIBLE);
                holder.buttonNextExercise.setVisibility(View.GONE);
                holder.buttonSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the typed text, or the hint when the field is empty. For example,
                        // a hint of "150" with no typed text saves "150".
                        final String registValue = (!holder.editTextEvo.getText().toString().equals(""))?holder.editTextEvo.getText().toString():holder.editTextEvo.getHint().toString();
                        NutritionRequests.addMealRegistByClient(mainActivity, mealOptionItem, idHistoricoPlanoAlimentar, idOpcoesRefeicoes, registValue,new VirtualGymInitFoodPlanStep2CustomAdapterFinishSuccessAction(CustomAdapter.this, holder,mealOptionItem,position, registValue), false);
                    }
                });
            }

            holder.imageViewMoreOptions.setVisibility(View.VISIBLE);

            // The bottom menu is built from three lists that must line up by index: labels, icons
            // and listeners. The change-food entry (unfinished type 1 or 4) and the unit entry
            // (any type except 2) are added at the same positions in all three. A finished type 2
            // item gets 5 entries, an unfinished type 1 item gets 7.
            View.OnClickListener onTouchListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyBoard(v);
                    if(keyboardIsOpen){
                        return;
                    }
                    final CustomBottomDialog customBottomDialog = new CustomBottomDialog(mainActivity);
                    List<String> labels = new ArrayList<>();
                    labels.add(mainActivity.getSafeString(R.string.nutri_info_label));

                    if(!mealOptionItem.finished && (mealOptionItem.type == 1 || mealOptionItem.type == 4)){
                        labels.add(mainActivity.getSafeString(R.string.change_food));
                    }
                    labels.add((mealOptionItem.type == 1 || mealOptionItem.type == 4)?mainActivity.getSafeString(R.string.food_note_label):
                            ((mealOptionItem.type == 2)?mainActivity.getSafeString(R.string.receip_note_label):mainActivity.getSafeString(R.string.sup_notes_label))
                    );

                    labels.add(mainActivity.getSafeString(R.string.init_train_more_info_label_4));
                    labels.add(mainActivity.getSafeString(R.string.init_train_more_info_label_5));
                    labels.add(mainActivity.getSafeString(R.string.commento_to_nutriiconist));
                    if(mealOptionItem.type != 2)
                    {
                        labels.add(mainActivity.getSafeString(R.string.init_train_more_info_label_7));
                    }
                    List<Integer> icons = new ArrayList<>();
                    icons.add(R.drawable.info_180);
                    if(!mealOptionItem.finished  && (mealOptionItem.type == 1 || mealOptionItem.type == 4)){
                        icons.add(R.drawable.substituir_menu);
                    }
                    icons.add(R.drawable.notas);
                    icons.add(R.drawable.tabela);
                    icons.add(R.drawable.grafico);
                    icons.add(R.drawable.comentar);
                    if(mealOptionItem.type != 2)
                    {
                        icons.add(R.drawable.legenda);
                    }

                    List<View.OnClickListener> onClickListeners = new ArrayList<>();
                    onClickListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment fragment= new VirtualGymNutritionInformationFragment();
                            Bundle arguments=new Bundle();
                            // The same id choice by type as the image tap. Type 4 passes both the
                            // item id and idExtra.
                            if(mealOptionItem.type == 1 || mealOptionItem.type == 3){
                                arguments.putInt("fk_idAlimentos",mealOptionItem.id);
                            }else if(mealOptionItem.type == 2) {
                                arguments.putInt("fk_idReceitas",mealOptionItem.id);
                            }else if(mealOptionItem.type == 4){
                                arguments.putInt("fk_idReceitas",mealOptionItem.id);
                                arguments.putInt("fk_idAlimentos",mealOptionItem.idExtra);
                            }
                            arguments.putInt("idOpcoesRefeicoes",idOpcoesRefeicoes);
                            arguments.putString("descricao",mealOptionItem.descricao);
                            fragment.setArguments(arguments);
                            if(mealOptionItem.type == 2){
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.receitas_label),false,fragment);
                            }else if(mealOptionItem.type == 3){
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.supplementation_2),false,fragment);
                            }else{
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.alimento),false,fragment);
                            }
                            customBottomDialog.dismissDialog();
                        }
                    });
                    if(!mealOptionItem.finished && (mealOptionItem.type == 1 || mealOptionItem.type == 4)){
                        onClickListeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Remembers the item and row so receiveData can apply the food
                                // picked on the change screen.
                                foodItemToChange = mealOptionItem;
                                positionToChange = position;
                                Fragment fragment= new VirtualGymChangeFoodFragment();
                                Bundle args = new Bundle();
                                args.putInt("fk_idListaEquivalentes",mealOptionItem.fk_idListaEquivalentes);
                                args.putString("descricao",mealOptionItem.descricao);
                                fragment.setArguments(args);
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.change_food),false,fragment);

                                customBottomDialog.dismissDialog();
                            }
                        });
                    }
                    onClickListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Type 4 notes use idExtra, types 1 and 3 use id, and every other type
                            // goes under fk_idReceitasPlanos.
                            Fragment fragment= new VirtualGymNotesFragment();
                            Bundle arguments=new Bundle();
                            if(mealOptionItem.type == 1 || mealOptionItem.type == 3){
                                arguments.putInt("fk_idAlimentos",mealOptionItem.id);
                            }else if(mealOptionItem.type == 4){
                                arguments.putInt("fk_idAlimentos", mealOptionItem.idExtra);
                            }else{
                                arguments.putInt("fk_idReceitasPlanos", mealOptionItem.id);
                            }
                            arguments.putString("name",mealOptionItem.descricao);
                            arguments.putInt("type",mealOptionItem.type);
                            fragment.setArguments(arguments);

                            mainActivity.changeFragment((mealOptionItem.type == 1 ||  mealOptionItem.type == 4)?mainActivity.getSafeString(R.string.food_note_label):
                                    ((mealOptionItem.type == 2)?mainActivity.getSafeString(R.string.receip_note_label):mainActivity.getSafeString(R.string.sup_notes_label))
                                    ,false,fragment);
                            customBottomDialog.dismissDialog();
                        }
                    });
                    onClickListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the history screen in TABLE mode. The next entry opens the
                            // same screen in GRAF mode with the same ids.
                            Fragment fragment= new VirtualGymFoodHistory();
                            Bundle arguments=new Bundle();
                            if(mealOptionItem.type == 1 ||  mealOptionItem.type == 3){
                                arguments.putInt("fk_idAlimento",mealOptionItem.id);
                            }else if(mealOptionItem.type == 4){
                                arguments.putInt("fk_idAlimento",mealOptionItem.idExtra);
                            }else{
                                arguments.putInt("fk_idReceitasPlanos",mealOptionItem.id);
                            }
                            arguments.putString("mode","TABLE");
                            arguments.putString("descricao",mealOptionItem.descricao);
                            fragment.setArguments(arguments);

                            mainActivity.changeFragment(mealOptionItem.descricao,false,fragment);
                            customBottomDialog.dismissDialog();
                        }
                    });
                    onClickListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment fragment= new VirtualGymFoodHistory();
                            Bundle arguments=new Bundle();
                            if(mealOptionItem.type == 1 ||  mealOptionItem.type == 3){
                                arguments.putInt("fk_idAlimento",mealOptionItem.id);
                            }else if(mealOptionItem.type == 4){
                                arguments.putInt("fk_idAlimento",mealOptionItem.idExtra);
                            }
                            else{
                                arguments.putInt("fk_idReceitasPlanos",mealOptionItem.id);
                            }
                            arguments.putString("mode","GRAF");
                            arguments.putString("descricao",mealOptionItem.descricao);
                            fragment.setArguments(arguments);

                            mainActivity.changeFragment(mealOptionItem.descricao,false,fragment);
                            customBottomDialog.dismissDialog();
                            customBottomDialog.dismissDialog();
                        }
                    });
                    onClickListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Prefills a new message with the plan's nickname and employee number,
                            // using the item's description as the subject, and with changeDest set
                            // to false.
                            Fragment fragment= new VirtualGymSendNewNotificationFragment();
                            Bundle args = new Bundle();
                            args.putString("clientManager", foodPlan.nickname);
                            args.putString("clientManagerNum", foodPlan.fk_numFuncionario);
                            args.putString("assunto",mealOptionItem.descricao);
                            args.putBoolean("changeDest",false);
                            fragment.setArguments(args);
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title),false,fragment);
                            customBottomDialog.dismissDialog();
                        }
                    });
                    if(mealOptionItem.type != 2)
                    {
                        onClickListeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean wasKeyboardOpen = keyboardIsOpen;
                                // This unit list gets null for both the item and the fragment,
                                // unlike the picker on the input row, which passes both.
                                new CustomDialogToListStringItems(mainActivity, mainActivity.getSafeString(R.string.unidades_medida), unidadeArrayListAuxiliar, null, null, position, holder, wasKeyboardOpen).showDialog();
                                customBottomDialog.dismissDialog();
                            }
                        });
                    }
                    customBottomDialog.setUPDialog(labels,icons,onClickListeners);
                    customBottomDialog.showDialog();
                }
            };

            holder.imageViewMoreOptions.setOnClickListener(onTouchListener);

            // Every row gets 8dp of horizontal padding and no vertical padding.
            if(position == items.size()-1){
                holder.vi.setPadding(LayoutUtilities.dp2px(mainActivity,8),0,LayoutUtilities.dp2px(mainActivity,8),0);
            }else{
                holder.vi.setPadding(LayoutUtilities.dp2px(mainActivity,8),0,LayoutUtilities.dp2px(mainActivity,8),0);
            }

        }

        /**
         * Inflates one alternative entry without a parent. Its main marker shows when the
         * alternative's idExtra equals the item's mainId.
         */
        private View createOptionDetailsView(MealOptionItem alternative, int mainId) {
            View viewAux = inflater.inflate(R.layout.food_plan_item_aux_3, null);
            TextView alternativeName = (TextView)viewAux.findViewById(R.id.textViewAlternativeName);
            ImageView imageViewMain =  (ImageView)viewAux.findViewById(R.id.imageViewMain);
            imageViewMain.setVisibility((alternative.idExtra==mainId)?View.VISIBLE:View.GONE);
            alternativeName.setText(alternative.descricao);
            return viewAux;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Applies the food chosen on the change screen, sent as JSON with idAlimentos, nome, calorias
     * and an optional imgUrl. A user-added item is overwritten in place. Otherwise a type 4
     * alternative is built, switched to, and all user-added alternatives are then removed.
     */
    @Override
    public void receiveData(String data){
        try {
            JSONObject jsonObject = new JSONObject(data);

            // Without a remembered item there is nothing to apply, so both pending fields are
            // reset.
            if(foodItemToChange == null || positionToChange == null){
                foodItemToChange = null;
                positionToChange = null;
                return;
            }

            if(foodItemToChange.byUser == 1){
                // For type 4 items id is kept and only idExtra takes the new food id.
                if(foodItemToChange.type != 4) {
                    foodItemToChange.id = jsonObject.getInt("idAlimentos");
                }
                foodItemToChange.idExtra = jsonObject.getInt("idAlimentos");
                foodItemToChange.descricao = jsonObject.getString("nome");
                foodItemToChange.calorias = jsonObject.getString("calorias");
                if(positionToChange!=null) {
                    adapter.notifyItemChanged(positionToChange);
                }
                return;
            }

            // mainId and idExtra default to the current id before the switch, so the original food
            // stays identifiable as the main entry.
            if(foodItemToChange.mainId == 0){
                foodItemToChange.mainId = foodItemToChange.id;
            }

            if(foodItemToChange.idExtra == 0){
                foodItemToChange.idExtra = foodItemToChange.id;
            }

            MealOptionItem foodItemAux = new MealOptionItem(foodItemToChange.id,jsonObject.getString("nome"),4,
                    foodItemToChange.quantidade,foodItemToChange.unidadesAbreviatura,foodItemToChange.unidadesDescricao,
                    jsonObject.getString("calorias"),
                    foodItemToChange.idUnidades,foodItemToChange.idDosagemAlimentos);

            foodItemAux.byUser = 1;
            if (jsonObject.has("imgUrl")) {
                foodItemAux.imgUrl = jsonObject.getString("imgUrl");
            }

            foodItemAux.idExtra = jsonObject.getInt("idAlimentos");

            foodItemToChange.alternativas.add(foodItemAux); //(tem de ser antes do changetoalternative)
            foodItemToChange.changeToAlternative(foodItemAux);

            //remove todas as alternativas criadas pelo utilizador
            ArrayList<MealOptionItem> itemsRemove = new ArrayList<>();
            // This also drops the alternative just added. The item itself has already switched to
            // it through changeToAlternative.
            for(MealOptionItem item: foodItemToChange.alternativas){
                if(item.byUser == 1){
                    itemsRemove.add(item);
                }
            }

            for(MealOptionItem item: itemsRemove){
                foodItemToChange.alternativas.remove(item);
            }

            if(positionToChange!=null) {
                adapter.notifyItemChanged(positionToChange);
            }
            foodItemToChange = null;
            positionToChange = null;
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when there is no list or the layout manager is not linear.
     * findLastVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when nothing is visible.
     */
    public int getLastVisiblePosition() {
        int position = 0;
        if(listViewExercises!=null){
            RecyclerView.LayoutManager lm=listViewExercises.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                position=((LinearLayoutManager)lm).findLastVisibleItemPosition();
            }
        }

        return position;
    }

    /**
     * Measures the panel at its parent's exact width with unlimited height to get its natural
     * height. It then grows the panel from 1 px to that height and ends at WRAP_CONTENT so later
     * content changes can resize it.
     */
    private void expand(final View viewToExpand, int position) {
        viewToExpand.measure(View.MeasureSpec.makeMeasureSpec(((View) viewToExpand.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = viewToExpand.getMeasuredHeight();

        // start from a minimal height before animating
        viewToExpand.getLayoutParams().height = 1;
        viewToExpand.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height follows the interpolated time, so halfway through a 600 px target the
                // panel is 300 px.
                viewToExpand.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                viewToExpand.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // The duration is one millisecond per dp. For example, 600 px at density 3 gives 200 ms,
        // and goToPostion gets the same number as its pass budget.
        Integer duration = (int) (targetHeight / viewToExpand.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(duration);
        goToPostion(duration,position);
        viewToExpand.startAnimation(a);
    }

    /**
     * Keeps the expanding row on screen for up to tempo passes. Each pass waits 1 ms, stops if the
     * row sits before the last fully visible row and is not the last partly visible one, and
     * otherwise scrolls and starts the next pass with tempo - 1. A budget of 0 stops at once.
     */
    private void goToPostion(Integer tempo,Integer position) {
        if(tempo == 0){
            return;
        }

        listViewExercises.postDelayed(new Runnable() {
            @Override
            public void run() {
                int lastCompletelyVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                if(position<lastCompletelyVisibleItemPosition && lastVisibleItemPosition!=position){
                    return;
                }
                listViewExercises.post(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls first to the following row, then back to the row itself, before
                        // the next pass.
                        listViewExercises.scrollToPosition(position+1);
                        listViewExercises.scrollToPosition(position);
                        goToPostion(tempo-1,position);
                    }
                });
            }
        },1);
    }

    private void openKeyBoard(EditText editText){
        InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The flag value 1 is InputMethodManager.SHOW_IMPLICIT.
        imm.showSoftInput(editText,1);
    }

    /**
     * Marks the item to expand and rebinds only its row, so _constructHolder opens it. The adapter
     * must already exist.
     */
    public void updateAdapter(MealOptionItem itemToOpen, Integer position) {
        this.itemToOpen = itemToOpen;
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onTokenChange(Integer operation) {
        // Any operation other than 1 logs the user out. Operation 1 discards any pending reload
        // request.
        if(operation != 1){
            mainActivity.logout();
        }else{
            if(requestToReload!=null){

                switch(requestToReload){
                }
            }
            requestToReload = null;
        }
    }

    private void hideKeyBoard(View view){
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window holding the given view. keyboardIsOpen changes only on
        // the next layout pass, so callers that check it right away still see the old value.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * After a save succeeds, writes a "0" value back into the row, then expands the first
     * unfinished food row. Rows before it are marked not colapsed, and that row is marked
     * colapsed.
     */
    public class FinishSuccessAction  implements Action {
        ViewHolder holder;
        MealOptionItem exerciseAux;
        Integer position;
        String registValue;

        public FinishSuccessAction() {}

        public FinishSuccessAction(ViewHolder holder, MealOptionItem exercise,Integer position,String registValue) {
            this.holder=holder;
            this.exerciseAux = exercise;
            this.position=position;
            this.registValue = registValue;
        }

        @Override
        public void onSuccess() {

            // The checks reduce to registValue being exactly "0".
            if(registValue!=null && !registValue.equals("") && registValue.equals("0")) {
                exerciseAux.tempReg = "0";
                adapter.notifyItemChanged(position);
            }

            // Iterates over a copy of the list. The items themselves are shared, so the colapsed
            // flags change the real rows.
            final ArrayList<MealOptionItem> items=new ArrayList<>();
            items.addAll(mealOptionItems);
            for (int i = 0; i<items.size(); i++ ){
                MealOptionItem item = items.get(i);
                item.colapsed = false;
                if (item.typeContent.equals(MealOptionItem.HEADER_TYPE)) {
                    continue;
                }
                if (item.finished==false){
                    item.colapsed = true;
                    updateAdapter(item, i);
                    break;
                }
            }
        }

        @Override
        public void onFailure(ApiError error) {

        }
    }



    /**
     * One unit choice for a food id. The constructor takes the food id, dosage id and unit id
     * first, then description, abbreviation and unit description, as in the gram fallback above.
     */
    public static class Unidade{
        public Integer fk_idAlimentos, idDosagemAlimentos, idUnidades;
        public String descricao,abreviatura,descricaoUnidade;
        public Unidade(Integer fk_idAlimentos, Integer idDosagemAlimentos,Integer idUnidades, String descricao, String abreviatura, String descricaoUnidade) {
            this.fk_idAlimentos = fk_idAlimentos;
            this.idDosagemAlimentos = idDosagemAlimentos;
            this.descricao = descricao;
            this.idUnidades = idUnidades;
            this.abreviatura = abreviatura;
            this.descricaoUnidade = descricaoUnidade;
        }
    }
}

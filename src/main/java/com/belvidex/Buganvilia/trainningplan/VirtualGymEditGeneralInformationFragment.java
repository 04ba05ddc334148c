/*
 * Edits a training plan's general information (objective, end date and free-text observations) and
 * hands the result back to the hosting activity. onCreateView wires the views and a
 * keyboard-detecting layout listener, copies the current values from the arguments, then fetches
 * the objective list from the server. Only a successful, parseable response reaches setLayout,
 * which fills the views and attaches every edit listener. Picking an objective, setting an end
 * date or typing observations updates the shared fields and calls activateButton, which arms the
 * apply button to return those fields as a JSON string via closeCurrentFragment. goBackOperation
 * asks for confirmation only once such an edit has set enable.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.CustomGoBackClass;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymEditGeneralInformationFragment extends Fragment implements FragmentConfiguration, CustomGoBackClass {

    /**
     * Kept as a field so the confirmation dialog's own button listeners can hide it.
     */
    LayoutUtilities.CustomDialog dialog;
    /**
     * Parallel to objetivosIds: index i in both lists refers to the same server objective.
     */
    ArrayList<String> objetivos;
    ArrayList<Integer> objetivosIds;
    /**
     * The selected objective's description. The adapter highlights by comparing against it and the
     * apply handler sends it.
     */
    String objective;
    int fk_idObjectivo;
    /**
     * start and end are kept in the stored year-month-day form, not the displayed one.
     */
    String start;
    String end;
    /**
     * Mirrors the observations box; overwritten on every text change.
     */
    String obs;
    /**
     * Read from the arguments with getInt, so it is 0 when the key is absent.
     */
    int numEsquema;

    private RecyclerView listViewObjectives;
    private TextView textViewNumEsquema, textViewDateIni, textViewDateFim;
    private RelativeLayout relativeLayoutDateStart, relativeLayoutDateEnd, relativeLayout;
    private EditText editTextObs;
    private LayoutUtilities.CustomProgressDialog customProgres;
    MainActivity mainActivity;
    private Button buttonApply;
    private View viewShadow;
    private LinearLayout linearLayoutApply;

    private SharedPreferences prefs;
    /**
     * dateFormat parses the stored form and dateFormat2 renders it for display, so a value shaped
     * yyyy-MM-dd is shown as dd/MM/yyyy.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy", VirtualGymMainLoginActivity.getMyLocale());

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * keyboardIsOpen is the keyboard state from the last layout pass. The two heights record the
     * last measured hidden-area size for each state.
     */
    private boolean keyboardIsOpen = false;
    private Integer keypadHeightOpened = 0, keypadHeightClosed=0;

    /**
     * Becomes true on the first user edit and never resets; goBackOperation uses it to decide
     * whether to warn about unsaved changes.
     */
    Boolean enable = false;

    public VirtualGymEditGeneralInformationFragment() {
    }

    /**
     * Requires mainActivity to be set first, because both the prefs lookup and the layout listener
     * use it.
     */
    public void importarAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewNumEsquema = v.findViewById(R.id.textViewNumEsquema);
        listViewObjectives = v.findViewById(R.id.listViewObjectives);
        relativeLayoutDateStart = v.findViewById(R.id.relativeLayoutDateStart);
        relativeLayoutDateEnd = v.findViewById(R.id.relativeLayoutDateEnd);
        textViewDateIni = v.findViewById(R.id.textViewDateIni);
        textViewDateFim = v.findViewById(R.id.textViewDateFim);
        editTextObs = v.findViewById(R.id.editTextObs);
        buttonApply = v.findViewById(R.id.buttonApply);
        viewShadow = v.findViewById(R.id.viewShadow);
        linearLayoutApply = v.findViewById(R.id.linearLayoutApply);
        relativeLayout = v.findViewById(R.id.relativeLayout);

        // Infers keyboard visibility from how much of the root view the visible window frame
        // leaves uncovered, on every global layout pass.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() { //detect keyboard visibility
                try {
                    boolean wasOpen = keyboardIsOpen;
                    Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                    v.getWindowVisibleDisplayFrame(r);

                    // Example: a root height of 2000 px with a visible bottom of 1200 gives 800,
                    // above the 300 px threshold (15%), so the keyboard counts as open. A visible
                    // bottom of 1900 gives 100, so it counts as closed.
                    int heightDiff = v.getRootView().getHeight() - r.bottom;
                    if (heightDiff > v.getRootView().getHeight() * 0.15) { // if more than 15%, then the keyboard is open

                        // While typing, the apply bar, its shadow and the bottom menu are hidden,
                        // and bottom padding shrinks to 10 dp to leave room above the keyboard.
                        viewShadow.setVisibility(View.GONE);
                        linearLayoutApply.setVisibility(View.GONE);

                        keypadHeightOpened = heightDiff;
                        mainActivity.hideBottomMenu();
                        v.setPadding(0, 0, 0, LayoutUtilities.dp2px(mainActivity, 10));
                        keyboardIsOpen = true;
                    } else { // display all of the fragment when keyboard is closed

                        // Records the closed-state difference when leaving the open state or when
                        // the value changed.
                        if (keyboardIsOpen || !keypadHeightClosed.equals(heightDiff))
                            keypadHeightClosed = heightDiff;

                        // Restoring the bar, menu and 60 dp padding is posted with a 10 ms delay
                        // instead of being done inline. This happens on every closed-state pass,
                        // not only on transitions.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewShadow.setVisibility(View.VISIBLE);
                                linearLayoutApply.setVisibility(View.VISIBLE);
                                mainActivity.showBottomMenu();
                                v.setPadding(0, 0, 0, LayoutUtilities.dp2px(mainActivity, 60));
                            }
                        }, 10);
                        keyboardIsOpen = false;
                    }
                    // A relayout is requested only when the state flips, so passes that keep the
                    // same state do not schedule another pass.
                    if (wasOpen != keyboardIsOpen) v.requestLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered on the fragment root view's observer.
        v.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public void onDestroyView() {
        if (globalLayoutListener != null)
            mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        // Cleared so that a later call skips the removal step.
        globalLayoutListener = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.edit_general_info_tp, container, false);

        // Must be assigned before importarAssets, which dereferences mainActivity.
        mainActivity = (MainActivity) getActivity();

        importarAssets(v);

        // Only keys that are present overwrite the fields. Missing ones leave strings null and
        // fk_idObjectivo at 0, which the later null checks handle.
        Bundle bundle = getArguments();
        if (bundle != null) {
            numEsquema = bundle.getInt("numEsquema");
            if (bundle.containsKey("objective"))
                objective = bundle.getString("objective");
            if (bundle.containsKey("fk_idObjectivo"))
                fk_idObjectivo = bundle.getInt("fk_idObjectivo");
            if (bundle.containsKey("start"))
                start = bundle.getString("start");
            if (bundle.containsKey("end"))
                end = bundle.getString("end");
            if (bundle.containsKey("obs"))
                obs = bundle.getString("obs");
        }

        // The views stay unpopulated and without listeners until this request succeeds.
        getData();

        return v;
    }

    /**
     * Starts with fresh lists on each call, then performs an authenticated GET. On success it
     * parses the objectives and builds the layout. A JSON error or a network failure hides the
     * progress indicator and shows a no-communication dialog, and the edit listeners are never
     * attached.
     */
    private void getData() {
        objetivos = new ArrayList<>();
        objetivosIds = new ArrayList<>();
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.edit_train_plan_10), true);
        RequestParams params = new RequestParams();
        // Reads the token from the same preferences file as prefs. The literal "accessToken" is
        // the default when none is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getDatabaseDataByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                customProgres.hideProgress();
                String result = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject objeto = new JSONObject(result);
                    // getJSONArray throws if "Objectives" is missing, which lands in the catch and
                    // shows the error dialog.
                    JSONArray lista = objeto.getJSONArray("Objectives");
                    for(int i=0; i<lista.length(); i++){
                        // Description and id are appended together to keep both lists
                        // index-aligned for the adapter's click handler.
                        objetivos.add(lista.getJSONObject(i).getString("descricao"));
                        objetivosIds.add(lista.getJSONObject(i).getInt("idObjetivo"));
                    }
                    // Runs only after every objective is added, because the adapter is built from
                    // the complete list.
                    setLayout();
                } catch (JSONException e) {
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    private void setLayout() {
        // Inserts the plan number into the localized label.
        textViewNumEsquema.setText(String.format(mainActivity.getSafeString(R.string.edit_train_plan_4), (numEsquema)));

        // On a parse failure the date text view keeps whatever the layout gave it. The end date
        // additionally skips blank strings.
        if(start!=null) {
            try {
                Date fecha = dateFormat.parse(start);
                textViewDateIni.setText(dateFormat2.format(fecha));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if(end!=null && !end.trim().isEmpty()) {
            try {
                Date fecha = dateFormat.parse(end);
                textViewDateFim.setText(dateFormat2.format(fecha));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Set before the TextWatcher is added below, so restoring the saved text does not count as
        // an edit or arm the apply button.
        if(obs!=null)
            editTextObs.setText(obs);

        // Tapping the background drops focus from the observations box and hides the keyboard if
        // it is up.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(editTextObs.isFocused()) {
                    editTextObs.clearFocus();
                    InputMethodManager manager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (manager != null && manager.isAcceptingText())
                        manager.hideSoftInputFromWindow(editTextObs.getWindowToken(), 0);
                }
            }
        });

        relativeLayoutDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Defaults the picker to today unless an end date is already stored.
                Calendar calendar = Calendar.getInstance();

                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);

                // Expects end as year-month-day split on "-". Month is reduced by 1 because
                // Calendar and DatePicker months are 0-based, so a stored month 03 opens the
                // picker on index 2.
                if (end != null && !end.equals("")) {
                    day = Integer.parseInt(end.split("-")[2]);
                    month = Integer.parseInt(end.split("-")[1]) - 1;
                    year = Integer.parseInt(end.split("-")[0]);
                }

                try {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int anoEscolhido, int mesEscolhido, int diaEscolhido) {
                            // Stores the chosen date in the year-month-day order the picker parses
                            // above, but without zero padding: the fifth day of the third month
                            // becomes month 3 and day 5. The display uses the same unpadded parts.
                            end = anoEscolhido + "-" + (mesEscolhido + 1) + "-" + diaEscolhido;
                            textViewDateFim.setText(diaEscolhido + "/" + (mesEscolhido + 1) + "/" + anoEscolhido);
                            activateButton();
                        }
                    }, year, month, day);

                    // The dialog is shown only while the activity is alive. Any exception while
                    // building or showing it is swallowed, so the tap does nothing.
                    if(!mainActivity.isFinishing() && !mainActivity.isDestroyed())
                        datePickerDialog.show();
                }catch(Exception e){
                    //Avoid Crash
                }
            }
        });

        editTextObs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every keystroke counts as an edit and re-arms the apply button.
                obs = editable.toString();
                activateButton();
                // Posted so that getLineCount reflects the text after relayout. Beyond 7 lines the
                // top and bottom padding drop to 0, and horizontal padding stays 10 dp.
                editTextObs.post(new Runnable() {
                    public void run() {
                        if(editTextObs.getLineCount()>7)
                            editTextObs.setPadding(LayoutUtilities.dp2px(mainActivity,10), 0, LayoutUtilities.dp2px(mainActivity,10), 0);
                        else
                            editTextObs.setPadding(LayoutUtilities.dp2px(mainActivity,10), LayoutUtilities.dp2px(mainActivity,10), LayoutUtilities.dp2px(mainActivity,10), LayoutUtilities.dp2px(mainActivity,10));
                    }
                });
            }
        });

        // Goes through a static reference to the bottom menu fragment, which may be null.
        if (MainBottomMenuFragment.mainBottomMenuFragment != null)
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

        // A horizontal list backed directly by objetivos, so its item count matches the fetched
        // objectives.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false);

        CustomHorizontalAdapter mAdapter = new CustomHorizontalAdapter(mLayoutManager, objetivos);

        listViewObjectives.setAdapter(mAdapter);
        listViewObjectives.setLayoutManager(mLayoutManager);
    }

    /**
     * Renders objectives as horizontally scrolling cards. The selection lives in the outer
     * fragment's objective field rather than in the adapter.
     */
    class CustomHorizontalAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;
        List<String> items;

        public CustomHorizontalAdapter(LinearLayoutManager linearLayoutManager, List<String> results) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = results;
        }

        @NonNull
        @Override
        public ViewHolderFilters onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View itemLayoutView = LayoutInflater.from(mainActivity).inflate(R.layout.edit_general_info_tp_objctive, viewGroup, false);
            return new ViewHolderFilters(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolderFilters viewHolderListener, final int i) {
            // The index is captured here, so the click handler reads the id at the bound position.
            final String item = items.get(i);

            viewHolderListener.textViewObjective.setText(item);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolderListener.cardViewMain.getLayoutParams();
            // Wider end margins frame the row. The first item gets 20 dp on the left, the last 20
            // dp on the right, and the rest 5 dp on both sides. A single-item list takes only the
            // first branch, so its right margin is 5 dp.
            if(i==0)
                layoutParams.setMargins(LayoutUtilities.dp2px(mainActivity,20),0,LayoutUtilities.dp2px(mainActivity,5),0);
            else if(i==items.size()-1)
                layoutParams.setMargins(LayoutUtilities.dp2px(mainActivity,5),0,LayoutUtilities.dp2px(mainActivity,20),0);
            else
                layoutParams.setMargins(LayoutUtilities.dp2px(mainActivity,5),0,LayoutUtilities.dp2px(mainActivity,5),0);
            viewHolderListener.cardViewMain.setLayoutParams(layoutParams);

            // The card is made flat and transparent so that only relativeLayoutMainContent's
            // background shows the selection state.
            viewHolderListener.cardViewMain.setCardBackgroundColor(Color.TRANSPARENT);
            viewHolderListener.cardViewMain.setCardElevation(0f);

            // Selecting stores both the description and its id from the parallel list. The full
            // rebind then moves the highlight to the new item.
            viewHolderListener.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    objective = item;
                    fk_idObjectivo = objetivosIds.get(i);
                    activateButton();

                    CustomHorizontalAdapter.this.notifyDataSetChanged();
                }
            });

            // Highlights by text equality, so two objectives with the same description would both
            // appear selected.
            if(item.equals(objective)) {
                viewHolderListener.relativeLayoutMainContent.setBackgroundResource(R.drawable.backgroud_plan_4);
                viewHolderListener.textViewObjective.setTextColor(Color.WHITE);
            }else{
                viewHolderListener.relativeLayoutMainContent.setBackgroundResource(R.drawable.backgroud_plan_5);
                viewHolderListener.textViewObjective.setTextColor(Color.BLACK);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * Caches the item's views and keeps the root view in vi as the click target.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder{
        TextView textViewObjective;
        CardView cardViewMain;
        View vi;
        RelativeLayout relativeLayoutMainContent;

        public ViewHolderFilters(View itemLayoutView) {
            super(itemLayoutView);
            vi = itemLayoutView;

            textViewObjective = itemLayoutView.findViewById(R.id.textViewObjective);
            cardViewMain = vi.findViewById(R.id.cardViewMain);
            relativeLayoutMainContent = vi.findViewById(R.id.relativeLayoutMainContent);
        }
    }

    /**
     * Each call replaces the apply listener with an equivalent one, so repeated edits are
     * harmless. The handler serializes the current field values at tap time, not at arming time.
     */
    private void activateButton(){
        enable = true;
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json = new JSONObject();
                try {
                    // For null values, org.json's put removes the key instead of storing null, so
                    // unset start, end or obs are omitted from the result.
                    json.put("objective",objective);
                    json.put("fk_idObjectivo",fk_idObjectivo);
                    json.put("start", start);
                    json.put("end", end);
                    json.put("obs", obs);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                // Returns the JSON string to the activity as the fragment's result.
                mainActivity.closeCurrentFragment(json.toString(), null);
            }
        });
    }

    /**
     * After any edit, a yes/no dialog guards against leaving without applying. Without edits, the
     * fragment closes immediately with no result.
     */
    @Override
    public void goBackOperation() {
        if(enable) {
            // Labels, backgrounds and listeners are matched by position: index 0 is the red "yes"
            // button and index 1 the black "no" button.
            ArrayList<String> buttonsLabels = new ArrayList<>();
            buttonsLabels.add(mainActivity.getSafeString(R.string.yes));
            buttonsLabels.add(mainActivity.getSafeString(R.string.no));

            ArrayList<Integer> backGrounds = new ArrayList<>();
            backGrounds.add(R.drawable.solid_button_background_red);
            backGrounds.add(R.drawable.solid_button_background_black);

            ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>();

            onClickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // "Yes" discards the edits by closing with a null result.
                    mainActivity.closeCurrentFragment(null, null);
                    if (dialog != null)
                        dialog.hideDialog();
                }
            });

            onClickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // "No" only dismisses the dialog and keeps the user on this screen.
                    if (dialog != null)
                        dialog.hideDialog();
                }
            });

            dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.sair_sem_guardar), mainActivity.getSafeString(R.string.sair_sem_guardar_label), buttonsLabels, backGrounds, onClickListeners);
            dialog.showDialog();
        }else{
            mainActivity.closeCurrentFragment(null, null);
        }
    }

    @Override
    public int getFragmentType() {
        return 0;
    }

    @Override
    public int getSoftInput() {
        // Asks for the window to resize when the keyboard appears, the mode under which the layout
        // listener above adjusts the screen.
        return  WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

}

/*
 * A fragment form that lets a client create a new goal or edit an existing one, then posts it to
 * the goals API. On creation it reads optional arguments that describe an existing goal, then
 * loads the goal configuration (goal types, value representations, compare criteria and periods),
 * first from a SharedPreferences cache and then from the server. From that data it builds stacked
 * rows: three horizontal RecyclerView pickers, a value field and a date section. For a new goal
 * each row stays hidden until the row before it has a choice. Every input change re-runs
 * activateButton, so the apply button calls save only once all fields are filled. The end date is
 * either picked directly or derived from the start date plus a count of the chosen period unit,
 * and a global layout listener hides the apply bar and bottom menu while the soft keyboard is
 * open.
 */
package com.belvidex.Buganvilia.goals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.CustomGoBackClass;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugs into the host activity through the FragmentConfiguration and CustomGoBackClass interfaces.
 * The form's state is split between the fields below and the three CustomHorizontalAdapter
 * instances, whose choosenItem values hold the ids of the picked options.
 */
public class VirtualGymInsertGoalActivity extends Fragment implements FragmentConfiguration, CustomGoBackClass {
    MainActivity mainActivity;
    /**
     * Kept in a field so onDestroyView can unregister the same listener instance that
     * importarAssets created.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Shared progress dialog from LayoutUtilities, shown while configuration loads and while a
     * goal is saved, and hidden in every response path.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    SharedPreferences prefs;
    LayoutInflater inflater;

    LinearLayout linearLayoutMainContent;
    ScrollView scrollViewMainContent;
    Button buttonApply;
    TextView textViewClear;
    ImageView imageViewClose;
    TextView textViewTitle;

    /**
     * Rebuilt from the configuration JSON on every parse: getGoals holds goal types with unit and
     * current value, and the other three hold plain id and description options.
     */
    ArrayList<Item> getGoals;
    ArrayList<Item> getValuesRepresentation;
    ArrayList<Item> getCompareCriteria;
    ArrayList<Item> getPeriod;
    /**
     * Created by setRecyclerView while configLayout runs, so they stay null until configuration
     * data has arrived; the clear button and activateButton depend on them being set.
     */
    CustomHorizontalAdapter goalTypeAdapter;
    CustomHorizontalAdapter getValuesRepresentationAdapter;
    CustomHorizontalAdapter getCompareCriteriaAdapter;

    /**
     * Row views returned by the create methods and kept so checkForViewToShow can reveal them one
     * after another.
     */
    View getValuesRepresentationView;
    View getCompareCriteriaAdapterView;
    View valueView;
    View datesView;

    /**
     * Set to true while the layout listener sees the keyboard open, so that the first layout after
     * it closes can scroll the focused field into place; reset right after.
     */
    private boolean keyboardOpen = false;

    EditText editTextValor;
    TextView textViewDateIni;
    TextView textViewDateFim;
    RelativeLayout relativeLayoutDateStartBackGroud;
    TextView textViewDateIniLabel;
    RelativeLayout relativeLayoutDateEnd;
    TextView textViewDateFimLabel;
    TextView textViewLabelPeriod;
    EditText editTextPeriod;
    TextView editTextPeriod2;
    ImageView imageViewChangePeriod;
    TextView textViewValueAbv;
    TextView textViewValueAbv2;

    TextView textViewYourGoal;
    View viewSeparator;
    TextView textViewCurrentValLabel;
    TextView textViewCurrentVal;
    TextView textViewCurrentAbvLabel;
    /**
     * Current value of the selected goal type, parsed from its lastValue with 0 as the fallback.
     * It is the base for percentage targets, and while it is null the adapter skips the zero-value
     * lock check.
     */
    Float lastRegist;

    /**
     * The database pattern formats dates sent in the JSON body and compares calendar days. The
     * short display pattern both shows dates and parses the dataInicio and dataLimite arguments.
     */
    SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
    SimpleDateFormat simpleDateFormatDisplayShort = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
    SimpleDateFormat simpleDateFormatDisplayLong = new SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy", VirtualGymMainLoginActivity.getMyLocale());

    /**
     * Client goals passed in as a JSON string. Each goal type's lastValue is taken from the entry
     * with the same idMetas.
     */
    JSONArray getClientGoalsMobile;
    /**
     * Non-null only when an existing goal is opened. It changes the title, button label and
     * clear/close visibility, makes the representation picker preselect its first option, and is
     * sent with an update.
     */
    Integer idMetasClientes;
    String valorMeta;
    Integer fk_idPeriodicidade;
    Integer fk_idMetas;
    Integer fk_idCriterioComparacao;
    String dataLimite;
    String dataInicio;
    Date inicio;
    Date fim;

    /**
     * Chooses the update endpoint over the create endpoint, locks the goal-type picker and shows
     * every section from the start instead of revealing them step by step.
     */
    Boolean edit = false;
    /**
     * 0 lists every goal type; any other value keeps only goal types whose fk_idModulos equals it.
     */
    int currentIdModulos = 0;
    /**
     * idMetas values already added to getGoals, so a goal type repeated in the configuration array
     * is listed once.
     */
    ArrayList<Integer> addedModulo = new ArrayList<>();
    /**
     * Index into getPeriod, not a period id. -1 means no unit is chosen and the end date is picked
     * directly through editTextPeriod2.
     */
    int choosenPeriodIndex = -1;
    /**
     * Text of the period count. updatePediod resets it to "0", the period cycle button to "", and
     * the count field's watcher copies the typed text into it.
     */
    String choosenPeriod = "0";
    /**
     * Unit id of the selected goal type, sent as fk_idUnidadeMetas.
     */
    Integer idUnidadeMetas = 0;

    /**
     * Set to true by any user edit; goBackOperation asks for confirmation only when it is true.
     */
    Boolean showExitDialog = false;

    public VirtualGymInsertGoalActivity() {

    }

    @Override
    public void onDestroyView() {
        // Drops the keyboard listener before the views it references are destroyed.
        mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goals_data_new, container, false);
        // Must be assigned before importarAssets, which reads preferences and builds the inflater
        // from the activity.
        mainActivity = (MainActivity) getActivity();

        // Runs before the argument handling because that handling writes to buttonApply, which
        // importarAssets looks up.
        importarAssets(view);

        // Every key is optional; without arguments the form starts empty as a new goal.
        if (getArguments() != null) {
            try {
                if (getArguments().containsKey("getClientGoalsMobile"))
                    getClientGoalsMobile = new JSONArray((getArguments()).getString("getClientGoalsMobile"));
            } catch (JSONException e) {
                // On malformed JSON the error is only logged and getClientGoalsMobile keeps its
                // previous value.
                e.printStackTrace();
            }

            if (getArguments().containsKey("idMetasClientes")) {
                idMetasClientes = getArguments().getInt("idMetasClientes");
                // An existing goal id switches the button text to the apply-changes label.
                buttonApply.setText(R.string.apply_changes_label);
            }
            if (getArguments().containsKey("valorMeta")) valorMeta = getArguments().getString("valorMeta");
            if (getArguments().containsKey("fk_idPeriodicidade")) fk_idPeriodicidade = getArguments().getInt("fk_idPeriodicidade");
            if (getArguments().containsKey("fk_idMetas")) fk_idMetas = getArguments().getInt("fk_idMetas");
            if (getArguments().containsKey("fk_idCriterioComparacao")) fk_idCriterioComparacao = getArguments().getInt("fk_idCriterioComparacao");
            if (getArguments().containsKey("dataLimite")) dataLimite = getArguments().getString("dataLimite");
            if (getArguments().containsKey("dataInicio")) dataInicio = getArguments().getString("dataInicio");
            if (getArguments().containsKey("edit")) edit = getArguments().getBoolean("edit");
            if (getArguments().containsKey("currentIdModulos")) currentIdModulos = getArguments().getInt("currentIdModulos");
        }
        // Starts the cached-then-network configuration load; configLayout builds the form from
        // inside that flow, not here.
        getGoalsConfigurations();

        return view;
    }

    /**
     * Binds the header views, wires the clear and close actions and installs the keyboard
     * detector; it has to run before the configuration load, which needs prefs and the inflater.
     */
    private void importarAssets(View view) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // The same preferences file caches the configuration JSON and its timestamp and also holds
        // accessToken and numSocio.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        inflater = LayoutInflater.from(mainActivity.getApplicationContext());
        linearLayoutMainContent = view.findViewById(R.id.linearLayoutMainContent);
        scrollViewMainContent = view.findViewById(R.id.scrollViewMainContent);
        buttonApply = view.findViewById(R.id.buttonApply);
        textViewClear = view.findViewById(R.id.textViewClear);
        imageViewClose = view.findViewById(R.id.imageViewClose);
        textViewTitle = view.findViewById(R.id.textViewTitle);

        textViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until configuration has created all three adapters. It then drops
                // both the current and the pending argument selection of every picker and rebinds
                // them.
                if (goalTypeAdapter != null && getValuesRepresentationAdapter != null && getCompareCriteriaAdapter != null) {
                    goalTypeAdapter.choosenItem = -1;
                    goalTypeAdapter.choosenItemInitial = -1;
                    goalTypeAdapter.notifyDataSetChanged();
                    getValuesRepresentationAdapter.choosenItem = -1;
                    getValuesRepresentationAdapter.choosenItemInitial = -1;
                    getValuesRepresentationAdapter.notifyDataSetChanged();
                    getCompareCriteriaAdapter.choosenItem = -1;
                    getCompareCriteriaAdapter.choosenItemInitial = -1;
                    getCompareCriteriaAdapter.notifyDataSetChanged();

                    editTextValor.setText("");
                    textViewDateIni.setText("");
                    textViewDateFim.setText("");
                    // Greys the clear label out; updateFinal and any picker click turn it back to
                    // the darker colour.
                    textViewClear.setTextColor(Color.parseColor("#D2D2D2"));
                }
            }
        });
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes at once, without the unsaved-changes prompt that goBackOperation shows.
                VirtualGymInsertGoalActivity.this.mainActivity.closeCurrentFragment(null, null);
            }
        });

        final LinearLayout linearLayoutApply = view.findViewById(R.id.linearLayoutApply);
        final View viewShadow = view.findViewById(R.id.viewShadow);

        // Detects the keyboard by comparing the bottom of the visible window frame with the root
        // height. For example, with a 2000 px root and a visible bottom of 1200, keypadHeight is
        // 800, which is above 300, so the keyboard counts as open. A bottom of 1950 gives 50 and
        // counts as closed.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    view.getWindowVisibleDisplayFrame(r);
                    int screenHeight = view.getRootView().getHeight();

                    int keypadHeight = screenHeight - r.bottom;

                    if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                        viewShadow.setVisibility(View.GONE);
                        linearLayoutApply.setVisibility(View.GONE);
                        mainActivity.hideBottomMenu();
                        // While the keyboard is up the bottom padding is removed; it goes back to
                        // 60 dp when the apply bar returns.
                        view.setPadding(0, 0, 0, 0);
                        keyboardOpen = true;
                    } else {
                        viewShadow.setVisibility(View.VISIBLE);
                        linearLayoutApply.setVisibility(View.VISIBLE);
                        mainActivity.showBottomMenu();
                        view.setPadding(0, 0, 0, LayoutUtilities.dp2px(mainActivity, 60));
                        // Runs only on the first layout after the keyboard closes. The scrolls are
                        // posted 270 ms later, so they happen after the bars have reappeared
                        // instead of during this layout pass.
                        if (keyboardOpen) {
                            if (editTextPeriod.isFocused()) {
                                scrollViewMainContent.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollViewMainContent.smoothScrollBy(0, LayoutUtilities.dp2px(mainActivity, 20));
                                    }
                                }, 270);
                            } else if (editTextValor.isFocused() && editTextValor.getText().length() > 0 && datesView.getVisibility() == View.GONE) {
                                checkForViewToShow(LayoutUtilities.dp2px(mainActivity, 60));
                                datesView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollViewMainContent.smoothScrollBy(0, LayoutUtilities.dp2px(mainActivity, 60));
                                    }
                                }, 270);
                            } else if (editTextValor.isFocused() && datesView.getVisibility() == View.GONE) {
                                scrollViewMainContent.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollViewMainContent.smoothScrollBy(0, LayoutUtilities.dp2px(mainActivity, 20));
                                    }
                                }, 270);
                            }
                        }
                        keyboardOpen = false;
                    }
                } catch (Exception ignored) {
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Shows cached configuration at once when a cache timestamp exists and sends that timestamp as
     * lastDateTime so the server can answer with only a timestamp. Without a cache it shows the
     * progress dialog until the response arrives.
     */
    public void getGoalsConfigurations() {
        RequestParams params = new RequestParams();

        if (prefs.contains("getGoalsConfigurationsDate")) {
            params.put("lastDateTime", prefs.getString("getGoalsConfigurationsDate", ""));
            try {
                JSONObject finalJsonData = new JSONObject(prefs.getString("getGoalsConfigurations", ""));
                getGoalsConfigurations(finalJsonData);
            } catch (JSONException ignored) {
                // Cached JSON that no longer parses has its timestamp removed, and the load
                // restarts down the no-cache path.
                prefs.edit().remove("getGoalsConfigurationsDate").apply();
                getGoalsConfigurations();
            }
        } else
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // Reads the access token before each request; the string "accessToken" is the fallback
        // when none is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGoals.php?method=getGoalsConfigurations", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String strFilterArray = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject finalJsonData = new JSONObject(strFilterArray);
                    // A result of -1 only stores the new server timestamp and keeps the form
                    // rendered from the cache. A result of 1 stores the timestamp and the whole
                    // body, then re-renders. Any other result shows the server message when there
                    // is one.
                    Integer apiResult = finalJsonData.getInt("successGetGoalsConfigurations");

                    if (apiResult == -1)
                        prefs.edit().putString("getGoalsConfigurationsDate", finalJsonData.getString("currDateTime")).apply();
                    else if (apiResult == 1) {
                        prefs.edit().putString("getGoalsConfigurationsDate", finalJsonData.getString("currDateTime")).apply();
                        prefs.edit().putString("getGoalsConfigurations", strFilterArray).apply();
                        // configLayout removes and rebuilds every row, so selections made on the
                        // cached form are replaced by the argument-based defaults.
                        getGoalsConfigurations(finalJsonData);
                    } else if (finalJsonData.has("message")) {
                        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "", finalJsonData.getString("message"));
                        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // A body that does not parse, or a missing key, shows the communication error
                    // dialog; the progress dialog is hidden either way.
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Turns the configuration JSON into the four option lists, then calls configLayout. Any
     * missing array yields an empty list, but a missing field inside an entry throws JSONException
     * to the caller.
     */
    private void getGoalsConfigurations(JSONObject finalJsonData) throws JSONException {
        JSONArray getGoalsArray;
        JSONArray getValuesRepresentationArray;
        JSONArray getCompareCriteriaArray;
        JSONArray getPeriodArray;
        JSONArray getGoalsUnits;

        getGoals = new ArrayList<>();
        // Reset here so a second parse (cache first, then network) does not treat every goal type
        // as a duplicate.
        addedModulo = new ArrayList<>();
        if (finalJsonData.has("getGoals"))
            getGoalsArray = finalJsonData.getJSONArray("getGoals");
        else
            getGoalsArray = new JSONArray();
        for (int i = 0; i < getGoalsArray.length(); i++) {
            JSONObject obj2 = getGoalsArray.getJSONObject(i);
            // A goal type is kept when it passes the module filter, was not added before and has a
            // first unit other than the string "null". Only that first unit is used.
            if ((currentIdModulos == 0 || obj2.getInt("fk_idModulos") == currentIdModulos) && !addedModulo.contains(obj2.getInt("idMetas")) && !obj2.getJSONArray("unidades").getString(0).equals("null")) {
                Item item = new Item(obj2.getInt("idMetas"), obj2.getString("descricao"), obj2.getJSONArray("unidades").getInt(0));
                // Looks up the unit abbreviation by id. When no unit matches, abv stays "", and
                // setAbv and setCurrentValue then show it as an empty label.
                if (finalJsonData.has("getGoalsUnits"))
                    getGoalsUnits = finalJsonData.getJSONArray("getGoalsUnits");
                else
                    getGoalsUnits = new JSONArray();
                for (int j = 0; j < getGoalsUnits.length(); j++) {
                    JSONObject obj3 = getGoalsUnits.getJSONObject(j);
                    if (item.unidade == obj3.getInt("idUnidadeMetas")) {
                        item.abv = obj3.getString("abreviatura");
                        break;
                    }
                }

                // Defaults to "0" for goal types the client has no goal for, otherwise takes
                // valorAtualCliente from the first matching client goal.
                item.lastValue = "0";
                for (int j = 0; j < getClientGoalsMobile.length(); j++) {
                    JSONObject obj3 = getClientGoalsMobile.getJSONObject(j);
                    if (item.id == obj3.getInt("idMetas")) {
                        item.lastValue = obj3.getString("valorAtualCliente");
                        break;
                    }
                }
                getGoals.add(item);
                addedModulo.add(obj2.getInt("idMetas"));
            }
        }

        // The representation, criteria and period lists take id and descricao as they come, with
        // no filtering or de-duplication.
        getValuesRepresentation = new ArrayList<>();
        if (finalJsonData.has("getValuesRepresentation"))
            getValuesRepresentationArray = finalJsonData.getJSONArray("getValuesRepresentation");
        else
            getValuesRepresentationArray = new JSONArray();
        for (int i = 0; i < getValuesRepresentationArray.length(); i++) {
            JSONObject obj2 = getValuesRepresentationArray.getJSONObject(i);
            getValuesRepresentation.add(new Item(obj2.getInt("idRepresentacaoValores"), obj2.getString("descricao")));
        }

        getCompareCriteria = new ArrayList<>();
        if (finalJsonData.has("getCompareCriteria"))
            getCompareCriteriaArray = finalJsonData.getJSONArray("getCompareCriteria");
        else
            getCompareCriteriaArray = new JSONArray();
        for (int i = 0; i < getCompareCriteriaArray.length(); i++) {
            JSONObject obj2 = getCompareCriteriaArray.getJSONObject(i);
            getCompareCriteria.add(new Item(obj2.getInt("idCriterioComparacao"), obj2.getString("descricao")));
        }

        getPeriod = new ArrayList<>();
        if (finalJsonData.has("getPeriod"))
            getPeriodArray = finalJsonData.getJSONArray("getPeriod");
        else
            getPeriodArray = new JSONArray();
        for (int i = 0; i < getPeriodArray.length(); i++) {
            JSONObject obj2 = getPeriodArray.getJSONObject(i);
            getPeriod.add(new Item(obj2.getInt("idPeriodicidade"), obj2.getString("descricao")));
        }

        configLayout();
    }

    /**
     * One option in any picker; abv, unidade and lastValue are filled only for goal types.
     */
    private class Item {
        String desc;
        int id;
        /**
         * May hold the literal string "null" from the JSON, which setAbv and setCurrentValue treat
         * as no unit.
         */
        String abv = "";
        int unidade;
        String lastValue = "";

        public Item(int id, String desc) {
            this.id = id;
            this.desc = desc;
        }

        public Item(int id, String desc, int unidade) {
            this.id = id;
            this.desc = desc;
            this.unidade = unidade;
        }
    }

    /**
     * Swaps both the look and the click listener of the apply button. Until every picker has a
     * choice, a value is typed and both dates exist, the listener does nothing. Callers must run
     * it only after all three adapters and editTextValor exist.
     */
    private void activateButton() {
        if (getValuesRepresentationAdapter.choosenItem == -1 || getCompareCriteriaAdapter.choosenItem == -1 || goalTypeAdapter.choosenItem == -1 || editTextValor.length() == 0 || inicio == null || fim == null) {
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_3);
            buttonApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        } else {
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
            buttonApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    save();
                }
            });
        }
    }

    /**
     * Takes the unit and current value of a newly chosen goal type. A lastValue of "72.5" gives
     * lastRegist 72.5, while a non-numeric value gives 0.
     */
    private void setCurrentValue(Item item) {
        idUnidadeMetas = item.unidade;

        try {
            lastRegist = Float.valueOf(item.lastValue);
        } catch (Exception ex) {
            lastRegist = (float) 0;
        }
        // Rebinding the representation picker is needed because its second option is drawn locked
        // whenever lastRegist is 0.
        if (getValuesRepresentationAdapter != null)
            getValuesRepresentationAdapter.notifyDataSetChanged();

        // Shows the raw lastValue text beside the unit abbreviation; the abbreviation is left
        // empty when abv is "null".
        textViewCurrentVal.setText(item.lastValue);
        if (item.abv.equals("null"))
            textViewCurrentAbvLabel.setText("");
        else
            textViewCurrentAbvLabel.setText(item.abv);

        ((View) editTextValor.getParent().getParent()).setBackgroundResource(editTextValor.length() == 0 ? R.drawable.backgroud_plan_5 : R.drawable.backgroud_plan_4);
        // The value row's background (the grandparent of editTextValor) and the abbreviation
        // colour switch between empty and filled styles.
        if (textViewValueAbv != null)
            textViewValueAbv.setTextColor(Color.parseColor(editTextValor.length() == 0 ? "#000000" : "#ffffff"));
    }

    /**
     * Reveals each later row whose predecessor has a choice, in form order, and never hides a row.
     * addToScroll is extra pixels added to each reveal scroll.
     */
    private void checkForViewToShow(int addToScroll) {
        if (getValuesRepresentationView != null && goalTypeAdapter.choosenItem != -1)
            scrollOnViewShown(getValuesRepresentationView, addToScroll);
        if (getCompareCriteriaAdapterView != null && getValuesRepresentationAdapter.choosenItem != -1)
            scrollOnViewShown(getCompareCriteriaAdapterView, addToScroll);
        if (valueView != null && getCompareCriteriaAdapter.choosenItem != -1)
            scrollOnViewShown(valueView, addToScroll);
        if (editTextValor.getText().length() > 0)
            scrollOnViewShown(datesView, addToScroll);
    }

    /**
     * Acts only on rows that are GONE. The scroll is posted so it runs after the row has been
     * measured: a row measuring 300 px with addToScroll 0 scrolls the form 300 px down.
     */
    private void scrollOnViewShown(View view, int addToScroll) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
            view.post(new Runnable()
            {
                public void run()
                {
                    int dpHeight = view.getMeasuredHeight() + addToScroll;
                    scrollViewMainContent.smoothScrollBy(0, dpHeight);
                }
            });
        }
    }

    /**
     * Builds the whole form from the loaded lists and the argument fields, applies the preselected
     * goal type, and rebuilds the period count from stored dates. It is called once per
     * configuration parse.
     */
    private void configLayout() {
        textViewTitle.setText(idMetasClientes != null ? R.string.insert_goal_2 : R.string.insert_goal_1);
        textViewClear.setVisibility(idMetasClientes != null ? View.VISIBLE : View.INVISIBLE);
        imageViewClose.setVisibility(idMetasClientes != null ? View.VISIBLE : View.INVISIBLE);

        // The bottom menu fragment is reached through a static field that can be null.
        if (MainBottomMenuFragment.mainBottomMenuFragment != null)
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

        // Clearing first keeps a second call from stacking duplicate rows.
        linearLayoutMainContent.removeAllViews();

        // Argument dates are expected in the short display pattern. inicio is parsed only when the
        // end date and period id are also present.
        if (dataInicio != null && dataLimite != null && fk_idPeriodicidade != null) {
            try {
                inicio = simpleDateFormatDisplayShort.parse(dataInicio);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (dataInicio != null) {
            if (dataLimite != null && fk_idPeriodicidade != null) {
                try {
                    // If dataLimite does not parse, fim falls back to the start date.
                    fim = simpleDateFormatDisplayShort.parse(dataLimite);
                } catch (ParseException e) {
                    try {
                        fim = simpleDateFormatDisplayShort.parse(dataInicio);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        // Rows appear in creation order. Only the goal-type row is built with goalAdapter set,
        // which makes it show the current value labels.
        createHorizontalListView(mainActivity.getSafeString(R.string.goals_label), getGoals, "goalTypeAdapter", true, false);
        getValuesRepresentationView = createHorizontalListView(mainActivity.getSafeString(R.string.goals_representations_label), getValuesRepresentation, "getValuesRepresentationAdapter");
        getCompareCriteriaAdapterView = createHorizontalListView(mainActivity.getSafeString(R.string.validation_label), getCompareCriteria, "getCompareCriteriaAdapter");
        valueView = createValueView(mainActivity.getSafeString(R.string.value_label));
        datesView = createDatesView(mainActivity.getSafeString(R.string.date_label));

        // When editing every row is shown; a new goal starts with only the goal-type picker.
        getValuesRepresentationView.setVisibility(edit ? View.VISIBLE : View.GONE);
        getCompareCriteriaAdapterView.setVisibility(edit ? View.VISIBLE : View.GONE);
        valueView.setVisibility(edit ? View.VISIBLE : View.GONE);
        datesView.setVisibility(edit ? View.VISIBLE : View.GONE);

        // Applies the argument goal type right away instead of waiting for the first bind, so the
        // unit and current value are set before any row is drawn. The pending id is then cleared
        // so binding does not apply it again.
        for (Item item : getGoals) {
            if (item.id == goalTypeAdapter.choosenItemInitial) {
                goalTypeAdapter.choosenItem = item.id;
                if (goalTypeAdapter.goalAdapter) {
                    setAbv(item);
                    setCurrentValue(item);
                }
                if (goalTypeAdapter.showEditText) {
                    goalTypeAdapter.choosenValue = "";
                    updateFinal();
                }
                goalTypeAdapter.choosenItemInitial = -1;
            }
        }

        // The representation picker has not been bound yet, so its choosenItem is still -1, and
        // setAbv shows the unit abbreviation rather than "%".
        if (idMetasClientes != null) {
            for (Item item : getGoals) {
                if (item.id == goalTypeAdapter.choosenItem) {
                    setAbv(item);
                }
            }
        }

        // Rebuilds the period count from stored dates as whole days divided by the unit length.
        // For example, 45 days apart gives 45 for period id 1, 6 for id 2, 1 for id 3 and 0 for id
        // 4.
        if (getPeriod != null && getPeriod.size() > 0 && fk_idPeriodicidade != null) {
            long difference = (fim.getTime() - inicio.getTime()) / 1000; //seconds
            difference = difference / 60; //minutes
            difference = difference / 60; //hour
            difference = difference / 24;
            String periodString = "";
            if (fk_idPeriodicidade.equals(1)) {
                periodString = String.valueOf(difference);
            } else if (fk_idPeriodicidade.equals(2)) {
                periodString = String.valueOf(difference/7);
            } else if (fk_idPeriodicidade.equals(3)) {
                periodString = String.valueOf(difference/30);
            } else if (fk_idPeriodicidade.equals(4)) {
                periodString = String.valueOf(difference/365);
            }

            Date simpleDateFormatDisplayLongAux = (Date) fim.clone();

            // updatePediod clears editTextPeriod, so the count has to be written after it; that
            // write fires the count watcher, which recomputes fim from inicio.
            for (int i = 0; i < getPeriod.size(); i++) {
                if (fk_idPeriodicidade.equals(getPeriod.get(i).id)) {
                    choosenPeriodIndex = i;
                    updatePediod();
                    break;
                }
            }

            if (!periodString.equals("")) editTextPeriod.setText(periodString);

            if (fk_idPeriodicidade.equals(3))
                if (simpleDateFormatDisplayLongAux.after(fim)) {
                    String periodAlterString = String.valueOf((difference/30)+1);
                    if (!periodAlterString.equals("")) editTextPeriod.setText(periodAlterString);
                }
        }
    }

    /**
     * Convenience overload for pickers that neither act as the goal-type picker nor show per-item
     * edit fields.
     */
    private View createHorizontalListView(String typeName, ArrayList<Item> list, String adapterName) {
        return createHorizontalListView(typeName, list, adapterName, false, false);
    }

    /**
     * Inflates the shared row layout with only the recycler part visible. The goal-type row also
     * binds the current value labels, which setCurrentValue needs.
     */
    private View createHorizontalListView(String typeName, ArrayList<Item> list, String adapterName, Boolean goalAdapter, Boolean showEditText) {
        View view = inflater.inflate(R.layout.goals_data_new_row, null);
        TextView textViewTypeName = view.findViewById(R.id.textViewTypeName);
        RecyclerView listViewFilterCategories = view.findViewById(R.id.listViewFilterCategories);
        LinearLayout linearLayoutDates = view.findViewById(R.id.linearLayoutDates);
        LinearLayout linearLayoutValues = view.findViewById(R.id.linearLayoutValues);
        listViewFilterCategories.setVisibility(View.VISIBLE);
        linearLayoutDates.setVisibility(View.GONE);
        linearLayoutValues.setVisibility(View.GONE);

        textViewTypeName.setText(typeName);
        setRecyclerView(listViewFilterCategories, list, adapterName, goalAdapter, showEditText);

        if (goalAdapter) {
            textViewCurrentValLabel = view.findViewById(R.id.textViewCurrentValLabel);
            textViewCurrentValLabel.setText(mainActivity.getSafeString(R.string.atual_label));
            textViewCurrentVal = view.findViewById(R.id.textViewCurrentVal);
            textViewCurrentAbvLabel = view.findViewById(R.id.textViewCurrentAbvLabel);
            textViewCurrentValLabel.setVisibility(View.VISIBLE);
            textViewCurrentVal.setVisibility(View.VISIBLE);
            textViewCurrentAbvLabel.setVisibility(View.VISIBLE);
        }

        linearLayoutMainContent.addView(view);
        return view;
    }

    /**
     * The adapterName string decides which adapter field is filled and where its pending selection
     * comes from; an unknown name leaves the RecyclerView with a null adapter.
     */
    private void setRecyclerView(RecyclerView recyclerView, ArrayList<Item> list, String adapterName, Boolean goalAdapter, Boolean showEditText) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        CustomHorizontalAdapter customHorizontalAdapter = null;
        if (adapterName.equals("goalTypeAdapter")) {
            customHorizontalAdapter = new CustomHorizontalAdapter(linearLayoutManager, list, goalAdapter, showEditText);
            goalTypeAdapter = customHorizontalAdapter;
            // In edit mode the goal type cannot be changed; the adapter then draws the other
            // options locked and attaches no click listener to them.
            goalTypeAdapter.locked = edit;

            if (fk_idMetas != null)
                goalTypeAdapter.choosenItemInitial = fk_idMetas;
        } else if (adapterName.equals("getValuesRepresentationAdapter")) {
            // Only the representation picker uses the constructor that enables separators, and the
            // zero-value lock in onBindViewHolder relies on that flag.
            customHorizontalAdapter = new CustomHorizontalAdapter(linearLayoutManager, list, goalAdapter, showEditText, true);
            getValuesRepresentationAdapter = customHorizontalAdapter;

            // Editing an existing goal preselects the first representation option.
            if (idMetasClientes != null)
                getValuesRepresentationAdapter.choosenItemInitial = list.get(0).id;
        } else if (adapterName.equals("getCompareCriteriaAdapter")) {
            customHorizontalAdapter = new CustomHorizontalAdapter(linearLayoutManager, list, goalAdapter, showEditText);
            getCompareCriteriaAdapter = customHorizontalAdapter;

            if (fk_idCriterioComparacao != null)
                getCompareCriteriaAdapter.choosenItemInitial = fk_idCriterioComparacao;
        }
        recyclerView.setAdapter(customHorizontalAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Writes the unit to both value labels. When a representation other than id 1 is chosen, the
     * main label shows "%" instead, so abv "kg" with representation id 2 shows "%" and "kg". If
     * the representation adapter is missing, the catch falls back to the unit.
     */
    private void setAbv(Item item) {
        if (item.abv.equals("null")) {
            textViewValueAbv.setText("");
            textViewValueAbv2.setText("");
        } else {
            textViewValueAbv2.setText(item.abv);
            try {
                if (getValuesRepresentationAdapter.choosenItem == 1 || getValuesRepresentationAdapter.choosenItem == -1) {
                    textViewValueAbv.setText(item.abv);
                } else {
                    textViewValueAbv.setText("%");
                }
            } catch (Exception ex) {
                textViewValueAbv.setText(item.abv);
            }
        }
    }

    /**
     * Builds the value row and binds the labels that setAbv and updateABVLabel update.
     */
    private View createValueView(String title) {
        View view = inflater.inflate(R.layout.goals_data_new_row, null);
        TextView textViewTypeName = view.findViewById(R.id.textViewTypeName);
        RecyclerView listViewFilterCategories = view.findViewById(R.id.listViewFilterCategories);
        LinearLayout linearLayoutDates = view.findViewById(R.id.linearLayoutDates);
        LinearLayout linearLayoutValues = view.findViewById(R.id.linearLayoutValues);
        listViewFilterCategories.setVisibility(View.GONE);
        linearLayoutDates.setVisibility(View.GONE);
        linearLayoutValues.setVisibility(View.VISIBLE);

        textViewTypeName.setText(title);
        textViewValueAbv = view.findViewById(R.id.textViewValueAbv);
        textViewValueAbv2 = view.findViewById(R.id.textViewValueAbv2);
        viewSeparator = view.findViewById(R.id.viewSeparator);
        textViewYourGoal = view.findViewById(R.id.textViewYourGoal);
        editTextValor = view.findViewById(R.id.editTextValor);
        // Typed text is limited by LayoutUtilities.DecimalDigitsInputFilter with 7 and 1 as its
        // arguments.
        editTextValor.setFilters(new InputFilter[]{new LayoutUtilities.DecimalDigitsInputFilter(7,1)});
        // The stored value is set before the watcher is attached, so prefilling does not mark the
        // form as changed.
        if (valorMeta != null)
            editTextValor.setText(valorMeta);
        editTextValor.addTextChangedListener(new TextWatcher() {

            // Each edit refreshes the apply button, the unit labels and the goal preview, and
            // marks the form as changed.
            public void afterTextChanged(Editable s) {
                activateButton();
                updateABVLabel();
                showExitDialog = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        linearLayoutMainContent.addView(view);

        return view;
    }

    /**
     * Builds the date row, which holds the start date, a period count or direct end date, and a
     * button that cycles the period unit.
     */
    private View createDatesView(String typeName) {
        View view = inflater.inflate(R.layout.goals_data_new_row, null);
        TextView textViewTypeName = view.findViewById(R.id.textViewTypeName);
        RecyclerView listViewFilterCategories = view.findViewById(R.id.listViewFilterCategories);
        LinearLayout linearLayoutDates = view.findViewById(R.id.linearLayoutDates);
        LinearLayout linearLayoutValues = view.findViewById(R.id.linearLayoutValues);
        listViewFilterCategories.setVisibility(View.GONE);
        linearLayoutDates.setVisibility(View.VISIBLE);
        linearLayoutValues.setVisibility(View.GONE);

        textViewTypeName.setText(typeName);

        textViewDateIni = view.findViewById(R.id.textViewDateIni);
        textViewDateFim = view.findViewById(R.id.textViewDateFim);

        textViewLabelPeriod = view.findViewById(R.id.textViewLabelPeriod);
        editTextPeriod = view.findViewById(R.id.editTextPeriod);
        editTextPeriod2 = view.findViewById(R.id.editTextPeriod2);
        imageViewChangePeriod = view.findViewById(R.id.imageViewChangePeriod);

        relativeLayoutDateStartBackGroud = view.findViewById(R.id.relativeLayoutDateStartBackGroud);
        textViewDateIniLabel = view.findViewById(R.id.textViewDateIniLabel);
        textViewDateIniLabel.setText(mainActivity.getSafeString(R.string.in_cio_aux));

        relativeLayoutDateEnd = view.findViewById(R.id.relativeLayoutDateEnd);
        textViewDateFimLabel = view.findViewById(R.id.textViewDateFimLabel);
        textViewDateFimLabel.setText(mainActivity.getSafeString(R.string.fim_aux));

        // Start date dialog showing only the date picker. It cannot go before today, opens on the
        // current inicio, and cannot go past fim unless the period id is 5.
        textViewDateIni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final View dialogView = View.inflate(mainActivity, R.layout.date_time_picker, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();

                Button buttonDate = dialogView.findViewById(R.id.buttonDate);
                Button buttonHour = dialogView.findViewById(R.id.buttonHour);
                final DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
                final TimePicker timePicker = dialogView.findViewById(R.id.time_picker);
                LinearLayout linearLayoutChooseMode = dialogView.findViewById(R.id.linearLayoutChooseMode);
                datePicker.setVisibility(View.VISIBLE);
                buttonDate.setVisibility(View.GONE);
                buttonHour.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
                linearLayoutChooseMode.setVisibility(View.GONE);
                timePicker.setIs24HourView(true);
                datePicker.setMinDate(new Date().getTime());

                if (inicio != null) {
                    Calendar date = Calendar.getInstance();
                    date.setTime(inicio);
                    datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
                }

                // With no unit chosen, the first period stands in for the id 5 check.
                Item periodItem = choosenPeriodIndex != -1 ? getPeriod.get(choosenPeriodIndex) : getPeriod.get(0);

                if (fim != null && periodItem.id != 5)
                    datePicker.setMaxDate(fim.getTime());

                dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picked day becomes a Date at local midnight; updateFinal then
                        // recomputes fim from the new start.
                        GregorianCalendar gcal = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        inicio = gcal.getTime();
                        if (inicio != null)
                            textViewDateIni.setText(simpleDateFormatDisplayShort.format(inicio));
                        updateFinal();
                        alertDialog.dismiss();
                        activateButton();
                        showExitDialog = true;
                    }
                });

                alertDialog.setView(dialogView);
                alertDialog.show();
            }
        });

        // Direct end date dialog, used when no period unit is chosen. Its minimum is today, or
        // inicio when that is later.
        editTextPeriod2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final View dialogView = View.inflate(mainActivity, R.layout.date_time_picker, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();

                Button buttonDate = dialogView.findViewById(R.id.buttonDate);
                Button buttonHour = dialogView.findViewById(R.id.buttonHour);
                final DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
                final TimePicker timePicker = dialogView.findViewById(R.id.time_picker);
                LinearLayout linearLayoutChooseMode = dialogView.findViewById(R.id.linearLayoutChooseMode);
                datePicker.setVisibility(View.VISIBLE);
                buttonDate.setVisibility(View.GONE);
                buttonHour.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
                linearLayoutChooseMode.setVisibility(View.GONE);
                timePicker.setIs24HourView(true);

                Date firsTime = new Date();
                datePicker.setMinDate(firsTime.getTime());
                if (inicio != null && inicio.getTime() > firsTime.getTime())
                    datePicker.setMinDate(inicio.getTime());

                if (fim != null) {
                    Calendar date = Calendar.getInstance();
                    date.setTime(fim);
                    datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
                }

                dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GregorianCalendar gcal = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        // The picked end date is stored and shown without calling updateFinal,
                        // which would clear it whenever a unit is chosen.
                        fim = gcal.getTime();
                        editTextPeriod2.setText(simpleDateFormatDisplayShort.format(fim));

                        setFinalDateColors(true);

                        activateButton();
                        alertDialog.dismiss();
                        showExitDialog = true;
                    }
                });

                alertDialog.setView(dialogView);
                alertDialog.show();
            }
        });

        Typeface font = ResourcesCompat.getFont(mainActivity, R.font.inter_light);
        Typeface fontReugular = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

        // Starts in the same no-unit state that updatePediod sets for index -1, with the count
        // field disabled.
        textViewLabelPeriod.setText(R.string.date_label_2);
        textViewLabelPeriod.setTypeface(font);
        editTextPeriod.setHint("- / - / -");
        editTextPeriod.setEnabled(false);
        // Each change to the count recomputes fim. Errors here are ignored and leave the previous
        // state in place.
        editTextPeriod.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                try {
                    choosenPeriod = s.toString();
                    updateFinal();
                    activateButton();
                    showExitDialog = true;
                } catch (Exception ignored) {
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Cycles -1, 0, 1 and so on, then back to -1 after the last entry, skipping any entry with
        // id 4. With ids 1 to 5, index 2 moves to 3 (id 4) and then on to 4 (id 5). Both the count
        // and the end date are reset.
        imageViewChangePeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                choosenPeriodIndex++;
                if (choosenPeriodIndex == getPeriod.size())
                    choosenPeriodIndex = -1;
                if (choosenPeriodIndex != -1 && getPeriod.get(choosenPeriodIndex).id == 4)
                    choosenPeriodIndex++;
                choosenPeriod = "";
                fim = null;

                updatePediod();
                showExitDialog = true;
            }
        });

        linearLayoutMainContent.addView(view);

        if (inicio != null)
            textViewDateIni.setText(simpleDateFormatDisplayShort.format(inicio));

        return view;
    }

    /**
     * Resets the count and end texts, then configures the label and inputs for the current unit.
     * Id 5 hides both inputs, and -1 shows the direct end date picker.
     */
    private void updatePediod() {

        Typeface font = ResourcesCompat.getFont(mainActivity, R.font.inter_light);
        Typeface fontReugular = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);
        editTextPeriod.setVisibility(View.VISIBLE);
        editTextPeriod.setText("");
        textViewDateFim.setText("");
        // The cleared text has already set choosenPeriod to "" through the watcher; "0" here makes
        // the final updateFinal derive fim with an amount of 0, equal to inicio, until a count is
        // typed.
        choosenPeriod = "0";

        textViewLabelPeriod.setTypeface(font);
        if (choosenPeriodIndex == -1) {
            textViewLabelPeriod.setText(R.string.date_label_2);
            editTextPeriod.setHint("- / - / -");
            editTextPeriod.setEnabled(false);
            editTextPeriod.setVisibility(View.GONE);
            editTextPeriod2.setVisibility(View.VISIBLE);
        } else {
            textViewLabelPeriod.setText(getPeriod.get(choosenPeriodIndex).desc + ":");
            if (getPeriod.get(choosenPeriodIndex).id == 5) {
                textViewLabelPeriod.setText(getPeriod.get(choosenPeriodIndex).desc);
                textViewLabelPeriod.setTypeface(fontReugular);
                editTextPeriod.setVisibility(View.GONE);
                editTextPeriod2.setVisibility(View.GONE);
            } else {
                editTextPeriod.setVisibility(View.VISIBLE);
                editTextPeriod2.setVisibility(View.GONE);
            }
            editTextPeriod.setHint("-");
            editTextPeriod.setEnabled(true);
        }

        updateFinal();
    }

    /**
     * Recolours the start and end date blocks and recomputes fim. With a unit chosen, fim is
     * inicio plus the count in that unit; with period id 5 it equals inicio. With no unit, the
     * directly picked fim is kept.
     */
    private void updateFinal() {
        textViewClear.setTextColor(Color.parseColor("#6E6E6E"));
        if (relativeLayoutDateStartBackGroud != null && textViewDateIniLabel != null) {
            if (inicio == null) {
                relativeLayoutDateStartBackGroud.setBackgroundResource(R.drawable.backgroud_plan_5);
                textViewDateIniLabel.setTextColor(Color.parseColor("#000000"));
            } else {
                relativeLayoutDateStartBackGroud.setBackgroundResource(R.drawable.backgroud_plan_4);
                textViewDateIniLabel.setTextColor(Color.parseColor("#ffffff"));
            }
        }
        if (relativeLayoutDateEnd != null && textViewDateFimLabel != null)
            setFinalDateColors(false);

        int field = -1;
        if (choosenPeriodIndex == -1 && fim != null) {
            textViewDateFim.setText(simpleDateFormatDisplayShort.format(fim));
        } else {
            // fim is cleared first so a stale end date never survives a change of start, unit or
            // count.
            fim = null;
            if (choosenPeriodIndex == -1) {
                return;
            }
            if (getPeriod.get(choosenPeriodIndex).id == 5) {
                textViewDateFim.setVisibility(View.GONE);
            } else {
                textViewDateFim.setVisibility(View.VISIBLE);
            }

            if (choosenPeriod.equals("")) {
                return;
            }
            if (inicio == null) {
                return;
            }
            int period = getPeriod.get(choosenPeriodIndex).id;
            // Ids 1 and 2 both add days, id 2 multiplied by 7 below; id 3 adds months and id 4
            // adds years.
            if (period == 1)
                field = Calendar.DAY_OF_MONTH;
            else if (period == 2)
                field = Calendar.DAY_OF_MONTH;
            else if (period == 3)
                field = Calendar.MONTH;
            else if (period == 4)
                field = Calendar.YEAR;
            else if (period == 5) {
                fim = inicio;
                activateButton();
            }
            if (field != -1) {
                try {
                    Date today = new Date();
                    // A count of "3" with period id 2 adds 21 days. A non-integer count throws,
                    // which is caught, and fim stays null.
                    int amount = Integer.parseInt(choosenPeriod);
                    if (period == 2)
                        amount = amount * 7;
                    Calendar c = Calendar.getInstance();
                    if (inicio == null)
                        c.setTime(today);
                    else
                        c.setTime(inicio);
                    // Calendar.add clamps month and year steps, so the 31st plus one month lands
                    // on the last day of a shorter month.
                    c.add(field, amount);
                    fim = c.getTime();
                    textViewDateFim.setText(simpleDateFormatDisplayShort.format(fim));
                } catch (Exception ex) {
                }
            }
        }
        // The end block is highlighted once fim exists and either a count was typed or no unit
        // field applies, such as a direct date or period id 5.
        if (relativeLayoutDateEnd != null && textViewDateFimLabel != null && fim != null) {
            if ((editTextPeriod.length() > 0) || (field == -1)) {
                setFinalDateColors(true);
            }
        }
    }

    /**
     * Selected style uses white text on the filled background; unselected uses dark labels and a
     * grey date.
     */
    private void setFinalDateColors(Boolean selected) {
        if (selected) {
            relativeLayoutDateEnd.setBackgroundResource(R.drawable.backgroud_plan_4);
            textViewDateFimLabel.setTextColor(Color.parseColor("#ffffff"));
            textViewDateFim.setTextColor(Color.parseColor("#ffffff"));
            textViewLabelPeriod.setTextColor(Color.parseColor("#ffffff"));
        } else {
            relativeLayoutDateEnd.setBackgroundResource(R.drawable.backgroud_plan_5);
            textViewDateFimLabel.setTextColor(Color.parseColor("#000000"));
            textViewDateFim.setTextColor(Color.parseColor("#B4B4B4"));
            textViewLabelPeriod.setTextColor(Color.parseColor("#000000"));
        }
    }

    /**
     * Kept in a field so the dialog's own button listeners can hide it.
     */
    LayoutUtilities.CustomDialog dialog;

    /**
     * Back navigation closes at once when nothing was edited; otherwise it shows a yes/no dialog,
     * and only yes closes the fragment.
     */
    @Override
    public void goBackOperation() {

        if (showExitDialog) {
            ArrayList<String> buttonsDesc = new ArrayList<>();
            buttonsDesc.add(this.mainActivity.getSafeString(R.string.yes));
            buttonsDesc.add(this.mainActivity.getSafeString(R.string.no));
            final ArrayList<Integer> buttonsBackGroundResources = new ArrayList<>();
            buttonsBackGroundResources.add(R.drawable.solid_button_background_red);
            buttonsBackGroundResources.add(R.drawable.solid_button_background_black);
            final ArrayList<View.OnClickListener> buttonsOnClickListerners = new ArrayList<>();

            buttonsOnClickListerners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.closeCurrentFragment(null, null);

                    if (dialog != null) dialog.hideDialog();
                }
            });
            buttonsOnClickListerners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) dialog.hideDialog();
                }
            });
            dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.sair_sem_guardar), mainActivity.getSafeString(R.string.sair_sem_guardar_label), buttonsDesc, buttonsBackGroundResources, buttonsOnClickListerners);
            dialog.showDialog();
        } else {
            mainActivity.closeCurrentFragment(null, null);
        }
    }

    /**
     * Returns the adjust-resize soft input mode for the host to apply.
     */
    @Override
    public int getSoftInput() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public int getFragmentType() {
        return 0;
    }

    /**
     * Refreshes the value row and the preview of the final target. The preview shows only when a
     * criterion is chosen, the representation is not id 1 and a value is typed.
     */
    private void updateABVLabel() {
        ((View) editTextValor.getParent().getParent()).setBackgroundResource(editTextValor.length() == 0 ? R.drawable.backgroud_plan_5 : R.drawable.backgroud_plan_4);
        if (textViewValueAbv != null)
            textViewValueAbv.setTextColor(Color.parseColor(editTextValor.length() == 0 ? "#000000" : "#ffffff"));

        Item choosenItem = null;
        for (Item item : getGoals) {
            if (item.id == goalTypeAdapter.choosenItem) {
                choosenItem = item;
                break;
            }
        }
        if (choosenItem == null)
            return;

        if (getValuesRepresentationAdapter == null || getValuesRepresentationAdapter.choosenItem == -1) {
            viewSeparator.setVisibility(View.GONE);
            textViewYourGoal.setVisibility(View.GONE);
            textViewValueAbv2.setVisibility(View.GONE);
            return;
        } else {
            setAbv(choosenItem);
        }

        Boolean hide = false;

        if (getCompareCriteriaAdapter == null || getCompareCriteriaAdapter.choosenItem == -1 || getValuesRepresentationAdapter.choosenItem == 1)
            hide = true;
        if (editTextValor == null || editTextValor.getText().toString().equals(""))
            hide = true;

        viewSeparator.setVisibility(hide ? View.GONE : View.VISIBLE);
        textViewYourGoal.setVisibility(hide ? View.GONE : View.VISIBLE);
        textViewValueAbv2.setVisibility(hide ? View.GONE : View.VISIBLE);

        if (textViewYourGoal != null && !hide) {
            // A lone "." would make Float.parseFloat throw, so the current value text is shown
            // instead.
            if (editTextValor.getText().toString().equals(".")) {
                textViewYourGoal.setText(textViewCurrentVal.getText().toString());
            } else
                textViewYourGoal.setText(String.valueOf(calGoalFromPerc(Float.parseFloat(editTextValor.getText().toString()))));
        }
    }

    /**
     * Turns an entered value into an absolute target. With lastRegist 80 and value 10,
     * representation 2 with criterion 1 gives 88, and with criterion 2 gives 72. Any other
     * combination returns the value unchanged.
     */
    private float calGoalFromPerc(float value) {
        float result = 0;

        if (getValuesRepresentationAdapter == null || getCompareCriteriaAdapter == null)
            return result;

        if (getValuesRepresentationAdapter.choosenItem == 2 && getCompareCriteriaAdapter.choosenItem == 1) //Percentagem - Evoluir
            try {
                result = lastRegist + ((lastRegist * value) / 100);
            } catch (Exception ex) {
                result = 0;
            }
        else if (getValuesRepresentationAdapter.choosenItem == 2 && getCompareCriteriaAdapter.choosenItem == 2) //Percentagem - Redução
            try {
                result = lastRegist - ((lastRegist * value) / 100);
            } catch (Exception ex) {
                result = 0;
            }
        else
            result = value;
        return result;
    }

    /**
     * Validates the form, converts a percentage to an absolute target, checks its direction
     * against the current value and the end date against today, then posts a create or update
     * request.
     */
    public void save() {

        String ressulkey = "";
        float result = 0;
        int periodSelected;

        // From here on, no unit means the first period, and the field keeps that index afterwards.
        if (choosenPeriodIndex == -1)
            choosenPeriodIndex = 0;

        // Period id 5 needs no end date; every other required input must be present.
        if (inicio == null || (fim == null && getPeriod.get(choosenPeriodIndex).id != 5) || editTextValor.getText().length() == 0 || getValuesRepresentationAdapter.choosenItem == -1 || getCompareCriteriaAdapter.choosenItem == -1) {
            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.atention), mainActivity.getSafeString(R.string.insert_goal_7)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            return;
        } else {
            try {
                // Newlines are stripped; unparsable text leaves result at 0.
                result = Float.parseFloat(editTextValor.getText().toString().replace("\n", ""));
            } catch (Exception ignored) {
            }

            if (result < 0) {
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.insert_goal_8), mainActivity.getSafeString(R.string.insert_goal_9)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                return;
            }

            // Percentages are sent as absolute targets, so the server always receives valorMeta as
            // a value in the goal's unit.
            if (getValuesRepresentationAdapter.choosenItem == 2)
                result = calGoalFromPerc(result);

            // Absolute targets must move in the chosen direction from the current value. With
            // criterion 1 and lastRegist 80, a target of 75 is rejected. The check is skipped when
            // the current value is 0.
            if (getValuesRepresentationAdapter.choosenItem == 1 && getCompareCriteriaAdapter.choosenItem == 1 && lastRegist != 0) { // Valor Absoluto - Evoluir
                if (result < lastRegist) {
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.insert_goal_8), mainActivity.getSafeString(R.string.goal_has_to_be_greater)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    return;
                }
            } else if (getValuesRepresentationAdapter.choosenItem == 1 && getCompareCriteriaAdapter.choosenItem == 2 && lastRegist != 0) { // Valor Absoluto - Redução
                if (result > lastRegist) {
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.insert_goal_8), mainActivity.getSafeString(R.string.goal_has_to_be_lower)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    return;
                }
            }

            if (choosenPeriodIndex == -1) {
                periodSelected = getPeriod.get(0).id;
            } else {
                periodSelected = getPeriod.get(choosenPeriodIndex).id;
            }
            Date today = new Date();

            // fim sits at midnight, so it is earlier than now even for today; comparing the
            // formatted days lets today pass. Period id 5 is exempt.
            if (fim.getTime() < today.getTime() && !simpleDateFormatDataBase.format(fim).equals(simpleDateFormatDataBase.format(today)) && periodSelected != 5) {
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.insert_goal_8), getString(R.string.date_has_to_be_higher_than_today)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                return;
            }
        }

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject json = new JSONObject();
        String url = "";

        try {
            // Update and create differ in endpoint, result key and identifier: the update sends
            // idMetasClientes and the create sends fk_numSocio. Both leave out dataLimite for
            // period id 5.
            if (edit) {
                url = "apiGoals.php?method=updateClientGoalByClient";
                ressulkey = "successUpdateClientGoal";

                json.put("dataInicio", simpleDateFormatDataBase.format(inicio));

                if (fim != null && periodSelected != 5)
                    json.put("dataLimite", simpleDateFormatDataBase.format(fim));
                json.put("fk_idCriterioComparacao", getCompareCriteriaAdapter.choosenItem);
                json.put("fk_idMetas", goalTypeAdapter.choosenItem);
                json.put("fk_idPeriodicidade", periodSelected);
                json.put("fk_idUnidadeMetas", idUnidadeMetas);
                json.put("valorMeta", result);
                json.put("idMetasClientes", idMetasClientes);
            } else {
                url = "apiGoals.php?method=createClientGoalByClient";
                ressulkey = "successCreateClientGoal";

                json.put("dataInicio", simpleDateFormatDataBase.format(inicio));

                if (fim != null && periodSelected != 5)
                    json.put("dataLimite", simpleDateFormatDataBase.format(fim));
                json.put("fk_idCriterioComparacao", getCompareCriteriaAdapter.choosenItem);
                json.put("fk_idMetas", goalTypeAdapter.choosenItem);
                json.put("fk_idPeriodicidade", periodSelected);
                json.put("fk_idUnidadeMetas", idUnidadeMetas);
                json.put("fk_numSocio", prefs.getString("numSocio", ""));
                json.put("valorMeta", result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(json.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        String finalRessulkey = ressulkey;
        RestClient.postJson(mainActivity, Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String strFilterArray = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonData = new JSONObject(strFilterArray);
                    // The result key is read as a string and parsed. The server's title and
                    // message are always shown, and the fragment closes only on 1; any missing key
                    // falls into the communication error dialog.
                    int registResult = Integer.parseInt(jsonData.getString(finalRessulkey));
                    String title = jsonData.getString("title");
                    String message = jsonData.getString("message");

                    LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, title, message);
                    dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                    if (registResult == 1)
                        mainActivity.closeCurrentFragment("{}", null);
                } catch (Exception e) {
                    e.printStackTrace();

                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Horizontal option picker used for each of the three choice rows. Selection is kept as an
     * item id, with -1 meaning none, and a pending choosenItemInitial is applied when that item is
     * first bound.
     */
    class CustomHorizontalAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        LinearLayoutManager linearLayoutManager;
        List<Item> items;
        /**
         * Holds an Item id, not a position, so checks such as choosenItem == 2 elsewhere refer to
         * option ids.
         */
        int choosenItem = -1;

        int choosenItemInitial = -1;
        /**
         * One-shot count written into the selected item's edit field on its next bind, then reset
         * to -1.
         */
        int period = -1;
        String choosenValue = "";
        boolean goalAdapter;
        boolean showEditText;
        boolean hasSeparator = false;
        /**
         * When true, every option except the selected one is drawn disabled with a lock icon and
         * gets no click listener.
         */
        boolean locked = false;

        public CustomHorizontalAdapter(LinearLayoutManager linearLayoutManager, List<Item> list, Boolean goalAdapter, Boolean showEditText) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = list;
            this.goalAdapter = goalAdapter;
            this.showEditText = showEditText;
        }

        public CustomHorizontalAdapter(LinearLayoutManager linearLayoutManager, List<Item> list, Boolean goalAdapter, Boolean showEditText, Boolean hasSeparator) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = list;
            this.goalAdapter = goalAdapter;
            this.showEditText = showEditText;
            this.hasSeparator = hasSeparator;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mainActivity.getApplicationContext()).inflate(R.layout.goals_data_new_block, parent, false);
            return new ViewHolderFilters(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolderFilters holder, final int position) {
            final Item item = items.get(position);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cardViewMain.getLayoutParams();

            // 20 dp on the outer edges and 5 dp between cards; a lone item takes the
            // first-position margins.
            if (position == 0)
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 20), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
            else if (position == items.size() - 1)
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 20), 0);
            else
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);

            holder.cardViewMain.setLayoutParams(params);

            if (item.desc.equals("")) {
                holder.textViewObjective.setVisibility(View.GONE);
            } else {
                holder.textViewObjective.setVisibility(View.VISIBLE);
                holder.textViewObjective.setText(item.desc);
            }

            // Separators appear between items only, never after the last, and only in adapters
            // built with hasSeparator.
            holder.separator.setVisibility(hasSeparator && position != items.size() - 1 ? View.VISIBLE : View.GONE);
            // Recycled holders are reset to unlocked and enabled before selection and lock styling
            // is applied.
            holder.imageViewLocked.setVisibility(View.GONE);
            holder.view.setEnabled(true);

            if (item.id == choosenItem || item.id == choosenItemInitial) {
                holder.relativeLayoutMainContent.setBackgroundResource(R.drawable.backgroud_plan_4);
                holder.textViewObjective.setTextColor(Color.parseColor("#ffffff"));
            } else {
                // Besides locked adapters, the second option of a separator adapter is disabled
                // while the selected goal's current value is 0.
                if (locked || (lastRegist != null && lastRegist == 0 && hasSeparator && position == 1)) {
                    holder.relativeLayoutMainContent.setBackgroundResource(R.drawable.backgroud_plan_5);
                    holder.textViewObjective.setTextColor(Color.parseColor("#D2D2D2"));
                    holder.imageViewLocked.setVisibility(View.VISIBLE);
                    holder.view.setEnabled(false);
                } else {
                    holder.relativeLayoutMainContent.setBackgroundResource(R.drawable.backgroud_plan_5);
                    holder.textViewObjective.setTextColor(Color.parseColor("#000000"));
                }
            }

            // Consumes the pending selection on the first bind of that item: it becomes the
            // selection, and for the goal-type picker the unit and current value are loaded.
            if (item.id == choosenItemInitial) {
                choosenItem = item.id;
                if (goalAdapter) {
                    setAbv(item);
                    idUnidadeMetas = item.unidade;
                    setCurrentValue(item);
                }
                if (showEditText) {
                    choosenValue = "";
                    updateFinal();
                }
                choosenItemInitial = -1;
            }

            if (!locked || (lastRegist != null && lastRegist == 0 && hasSeparator && position == 1))
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        textViewClear.setTextColor(Color.parseColor("#6E6E6E"));
                        // Clicking the current selection only re-runs activateButton. A new choice
                        // reveals the next rows, refreshes the labels, reloads the unit for goal
                        // types, rebinds to move the highlight and marks the form as changed.
                        if (choosenItem != item.id) {
                            choosenItem = item.id;
                            checkForViewToShow(0);
                            updateABVLabel();
                            if (goalAdapter) {
                                idUnidadeMetas = item.unidade;
                                setCurrentValue(item);
                            }
                            if (showEditText) {
                                choosenValue = "";
                                updateFinal();
                            }
                            CustomHorizontalAdapter.this.notifyDataSetChanged();
                            showExitDialog = true;
                        }
                        activateButton();
                    }
                });

            // Focusing an item's edit field also selects that item and clears its stored value.
            holder.editTextValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && choosenItem != item.id) {
                        choosenItem = item.id;

                        if (showEditText) {
                            choosenValue = "";
                            updateFinal();
                        }
                        notifyDataSetChanged();
                    }
                }
            });

            // Per-item edit fields are hidden for item id 5. The selected item gets its stored
            // value, focus and an implicit keyboard request.
            if (showEditText) {
                if (item.id == 5) {
                    holder.editTextValue.setVisibility(View.GONE);
                } else {
                    holder.editTextValue.setVisibility(View.VISIBLE);
                }
                if (choosenItem == item.id) {
                    holder.editTextValue.setText(choosenValue);

                    holder.editTextValue.requestFocus();
                    InputMethodManager imm = (InputMethodManager)
                            mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(holder.editTextValue, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    holder.editTextValue.setText("");
                }
                holder.editTextValue.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        if (!s.toString().equals("")) {
                            choosenValue = s.toString();
                            updateFinal();
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                if (period != -1 && (item.id == choosenItem || item.id == choosenItemInitial)) {
                    holder.editTextValue.setText(String.valueOf(period));
                    period = -1;
                }
            } else {
                holder.editTextValue.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Caches the row views. The card is made transparent and flat so the selection drawable on
     * relativeLayoutMainContent is what shows.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View view;
        TextView textViewObjective;
        CardView cardViewMain;
        RelativeLayout relativeLayoutMainContent;
        EditText editTextValue;
        View separator;
        ImageView imageViewLocked;

        public ViewHolderFilters(View itemView) {
            super(itemView);
            view = itemView;
            textViewObjective = view.findViewById(R.id.textViewObjective);
            cardViewMain = view.findViewById(R.id.cardViewMain);
            relativeLayoutMainContent = view.findViewById(R.id.relativeLayoutMainContent);
            editTextValue = view.findViewById(R.id.editTextValue);
            separator = view.findViewById(R.id.separator);
            imageViewLocked = view.findViewById(R.id.imageViewLocked);

            cardViewMain.setCardBackgroundColor(Color.TRANSPARENT);
            cardViewMain.setCardElevation(0);
        }
    }
}

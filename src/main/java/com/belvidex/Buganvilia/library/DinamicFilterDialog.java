/*
 * Builds a tabbed filter dialog: a horizontal RecyclerView lists the filter types, and clicking
 * one rebuilds the lower panel for that type as a multiple-choice list, a start/end date pair, a
 * two-checkbox choice or an age comparison. Every edit is written straight into the caller's
 * objects: Filtro.active flags, the dynamicFilter maps, and each TipoFiltros' active flag and
 * filterResult string. The constructor inflates the layout, binds the views, wires the tabs and
 * shows the first type, so showFilterDialog only attaches the buttons and shows the view;
 * Confirmar then calls ConfirmInterface.confirm so the caller can read the mutated state.
 */
package com.belvidex.Buganvilia.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class DinamicFilterDialog {

    ConfirmInterface confirmInterface;
    CustomHorizontalFilterAdapter customAdapterFilter;
    Activity activity;
    /**
     * Per tableName, the options a multiple-choice filter lists; shared with the caller and edited
     * in place.
     */
    HashMap<String , List<Filtro>> dynamicFilterKeys;
    /**
     * Per tableName, the selected flag of each option keyed by Filtro.id; the select/deselect-all
     * buttons write here as well as into Filtro.active.
     */
    HashMap<String , HashMap<Integer,Boolean>> dynamicFilter;
    /**
     * The tabs shown, in input order, after dropping type 16 entries whose key list is absent or
     * too short.
     */
    ArrayList<TipoFiltros> allFilters;
    /**
     * Screen size in pixels, read once in the constructor; height becomes the main layout's
     * minimum height.
     */
    int width ,height;
    AlertDialog.Builder mBuilder;
    View mView;

    LinearLayout linearLayoutMain;
    RecyclerView listViewFilterTypes;
    ListView listViewFilters;
    CheckBox checkBoxSelectAll;
    LinearLayout linearLayoutInicio;
    TextView textViewInicio;
    ImageButton imageButtonInicio;
    LinearLayout linearLayoutFim;
    TextView textViewFim;
    ImageButton imageButtonFim;
    CheckBox checkBoxPositive;
    CheckBox checkBoxNegative;
    LinearLayout linearLayoutAge;
    Spinner spinnerAge;
    EditText editTextAge;
    LinearLayout linearLayoutSelectAll;
    Button buttonSelectAll;
    Button buttonDeselectAll;

    /**
     * Pattern of the dates written into filterResult and shown in the start/end text views; the
     * picker dialog builds its own formatter with the same pattern and locale.
     */
    final SimpleDateFormat simpleDateFormat = new
            SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());

    /**
     * Filters the type list, measures the screen, binds every view from filter_list_tasks_2 and
     * only then calls configTabLayout, which needs both the bound views and a filled allFilters,
     * so this order must stay.
     */
    public DinamicFilterDialog(ConfirmInterface confirmInterface , Activity activity, HashMap<String , List<Filtro>> dynamicFilterKeys,
                               HashMap<String , HashMap<Integer,Boolean>> dynamicFilter, ArrayList<TipoFiltros> listTiposFiltro){
        this.confirmInterface = confirmInterface;
        this.activity = activity;
        this.dynamicFilterKeys = dynamicFilterKeys;
        this.dynamicFilter = dynamicFilter;
        allFilters = new ArrayList<>();
        for (TipoFiltros tipoFiltros:listTiposFiltro){
            if (tipoFiltros.idTiposFiltro==16){
                // tem de ter mais do que um só
                if (dynamicFilterKeys.containsKey(tipoFiltros.tableName) && dynamicFilterKeys.get(tipoFiltros.tableName).size()>1){
                    allFilters.add(tipoFiltros);
                }
            }else{
                allFilters.add(tipoFiltros);
            }
        }
        Display display = activity.getWindowManager()
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        mBuilder = new AlertDialog.Builder(activity);
        mView = LayoutInflater.from(activity).inflate(R.layout.filter_list_tasks_2,null);
        linearLayoutMain = (LinearLayout) mView.findViewById(R.id.linearLayoutMain);
        listViewFilterTypes = (RecyclerView)mView.findViewById(R.id.listViewFilterTypes);
        listViewFilters = (ListView)mView.findViewById(R.id.listViewFilters);
        checkBoxSelectAll = (CheckBox)mView.findViewById(R.id.checkBoxSelectAll);
        linearLayoutInicio = (LinearLayout) mView.findViewById(R.id.linearLayoutInicio);
        textViewInicio = (TextView)mView.findViewById(R.id.textViewInicio);
        imageButtonInicio = (ImageButton)mView.findViewById(R.id.imageButtonInicio);
        linearLayoutFim = (LinearLayout) mView.findViewById(R.id.linearLayoutFim);
        textViewFim = (TextView) mView.findViewById(R.id.textViewFim);
        imageButtonFim = (ImageButton)mView.findViewById(R.id.imageButtonFim);
        checkBoxPositive = (CheckBox)mView.findViewById(R.id.checkBoxPositive);
        checkBoxNegative = (CheckBox)mView.findViewById(R.id.checkBoxNegative);
        linearLayoutAge = (LinearLayout) mView.findViewById(R.id.linearLayoutAge);
        spinnerAge = (Spinner)mView.findViewById(R.id.spinnerAge);
        editTextAge = (EditText)mView.findViewById(R.id.editTextAge);
        linearLayoutSelectAll = (LinearLayout)mView.findViewById(R.id.linearLayoutSelectAll);
        buttonSelectAll = (Button)mView.findViewById(R.id.buttonSelectAll);
        buttonDeselectAll = (Button)mView.findViewById(R.id.buttonDeselectAll);
        // Both buttons get the same down_arrow icon at 12dp, converted to pixels for the current
        // screen density.
        LayoutUtilities.setLeftDrawable(activity,buttonSelectAll,R.drawable.down_arrow, LayoutUtilities.dp2px(activity,12));
        LayoutUtilities.setLeftDrawable(activity,buttonDeselectAll,R.drawable.down_arrow, LayoutUtilities.dp2px(activity,12));

        // Keeps the dialog content at least one screen tall.
        linearLayoutMain.setMinimumHeight(height);
        configTabLayout();
    }

    /**
     * Resets the panel by hiding every type-specific view, then maps the type id to a panel kind
     * (1 date range, 2 two-checkbox, 3 age, 0 option list for any other id) and delegates.
     * Example: id 13 is in doubleIdsArray, so the kind is 2.
     */
    private void setFilter(TipoFiltros tipoFiltros){
        checkBoxSelectAll.setVisibility(View.GONE);
        linearLayoutInicio.setVisibility(View.GONE);
        linearLayoutFim.setVisibility(View.GONE);
        listViewFilters.setVisibility(View.GONE);
        checkBoxPositive.setVisibility(View.GONE);
        checkBoxNegative.setVisibility(View.GONE);
        linearLayoutAge.setVisibility(View.GONE);
        linearLayoutSelectAll.setVisibility(View.GONE);
        // The on/off checkbox is the one control every kind shows; the panel handler sets its
        // label again.
        checkBoxSelectAll.setVisibility(View.VISIBLE);
        checkBoxSelectAll.setText(R.string.filtrar_label);
        // filter types shown with a start/end date range
        final ArrayList<Integer> multipleIdsArray = new ArrayList<>();
        int[] newArray = {9,10,11,12, 1000001};
        for (int i:newArray){
            multipleIdsArray.add(i);
        }
        final ArrayList<Integer> doubleIdsArray = new ArrayList<>();
        int[] newArrayDouble = {13,14};
        for (int i:newArrayDouble){
            doubleIdsArray.add(i);
        }
        final ArrayList<Integer> ageIdsArray = new ArrayList<>();
        int[] newArrayAge = {15};
        for (int i:newArrayAge){
            ageIdsArray.add(i);
        }
        int type = 0;
        if (multipleIdsArray.contains(tipoFiltros.idTiposFiltro)){
            type = 1;
        }else if (doubleIdsArray.contains(tipoFiltros.idTiposFiltro)){
            type = 2;
        }else if (ageIdsArray.contains(tipoFiltros.idTiposFiltro)){
            type = 3;
        }
        setFilter(tipoFiltros,type);
    }

    /**
     * Restores the tab's on/off state and its panel, then installs a listener that stores every
     * toggle in tipoFiltros.active and redraws the panel of the same kind.
     */
    private void setFilter(final TipoFiltros tipoFiltros,final int type){
        // Detached first so that setChecked below does not fire the listener of the previously
        // shown tab and copy this tab's state into that tab's TipoFiltros.
        checkBoxSelectAll.setOnCheckedChangeListener(null);
        checkBoxSelectAll.setChecked(tipoFiltros.active);
        if (type==0){
            onMultipleChoiceCheckedChanged(tipoFiltros,tipoFiltros.active);
        }else if (type==1){
            onDateCheckedChanged(tipoFiltros,tipoFiltros.active);
        }else if (type==2){
            ondoubleChoiceCheckedChanged(tipoFiltros,tipoFiltros.active);
        }else if (type==3){
            onAgeChoiceCheckedChanged(tipoFiltros,tipoFiltros.active);
        }
        checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tipoFiltros.active = isChecked;
                if (type==0){
                    onMultipleChoiceCheckedChanged(tipoFiltros,isChecked);
                }else if (type==1){
                    onDateCheckedChanged(tipoFiltros,isChecked);
                }else if (type==2){
                    ondoubleChoiceCheckedChanged(tipoFiltros,isChecked);
                }else if (type==3){
                    // tipoFiltros.active was just set to isChecked, so both values are the same
                    // here.
                    onAgeChoiceCheckedChanged(tipoFiltros,tipoFiltros.active);
                }
            }
        });
    }

    /**
     * When on, shows the option list for tipoFiltros.tableName through an adapter over the shared
     * key list and selection map, plus a select-all or deselect-all button; when off, hides both.
     * Expects both maps to hold an entry for that tableName.
     */
    public void onMultipleChoiceCheckedChanged(final TipoFiltros tipoFiltros,boolean isChecked){
        if (isChecked){
            checkBoxSelectAll.setText(R.string.filtrar_label);
            listViewFilters.setVisibility(View.VISIBLE);
            linearLayoutSelectAll.setVisibility(View.VISIBLE);
            final CustomListViewFiltersAdapter adapter = new CustomListViewFiltersAdapter(activity,dynamicFilterKeys.get(tipoFiltros.tableName),dynamicFilter.get(tipoFiltros.tableName));
            listViewFilters.setAdapter(adapter);
            List<Filtro> filtrosMain = adapter.getListFiltro();
            int size = filtrosMain.size();
            int active = 0;
            for (Filtro f:filtrosMain){
                if (f.active){
                    active++;
                }
            }
            // Integer division sets the threshold: with 5 options size/2 is 2, so 2 active options
            // already show Deselect all; with 0 options, 0>=0 also shows it.
            if (active>=(size/2)){
                buttonSelectAll.setVisibility(View.GONE);
                buttonDeselectAll.setVisibility(View.VISIBLE);
            }else{
                buttonSelectAll.setVisibility(View.VISIBLE);
                buttonDeselectAll.setVisibility(View.GONE);
            }
            buttonSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonSelectAll.setVisibility(View.GONE);
                    buttonDeselectAll.setVisibility(View.VISIBLE);
                    // Updates both stores in step, the Filtro flag the adapter reads and the map
                    // entry keyed by id, then refreshes the list.
                    for (Filtro f:dynamicFilterKeys.get(tipoFiltros.tableName)){
                        f.active = true;
                        dynamicFilter.get(tipoFiltros.tableName).put(f.id,true);
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            buttonDeselectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonSelectAll.setVisibility(View.VISIBLE);
                    buttonDeselectAll.setVisibility(View.GONE);
                    for (Filtro f:dynamicFilterKeys.get(tipoFiltros.tableName)){
                        f.active = false;
                        dynamicFilter.get(tipoFiltros.tableName).put(f.id,false);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }else{
            checkBoxSelectAll.setText(R.string.nao_filtrar_label);
            listViewFilters.setVisibility(View.GONE);
            linearLayoutSelectAll.setVisibility(View.GONE);
        }
    }

    /**
     * When on, fills the spinner with equal, greater-or-equal and less-or-equal labels, restores
     * operator and age from filterResult, and only afterwards attaches the listeners that rewrite
     * the result; when off, hides the age row.
     */
    public void onAgeChoiceCheckedChanged(TipoFiltros tipoFiltros,boolean isChecked){
        if (isChecked){
            checkBoxSelectAll.setText(R.string.filtrar_label);
            linearLayoutAge.setVisibility(View.VISIBLE);
            ArrayList<String> array = new ArrayList<>();
            String[] spinnerOptions = {activity.getString(R.string.igual_label), activity.getString(R.string.maior_ou_label),
                    activity.getString(R.string.menor_ou_label)};
            for (String option:spinnerOptions){
                array.add(option);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, array);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAge.setAdapter(adapter);
            // Cleared so that setSelection during the restore below does not reach a listener left
            // by an earlier call.
            spinnerAge.setOnItemSelectedListener(null);
            editTextAge.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // initial values
            if (tipoFiltros.filterResult.equals("")){
                editTextAge.setText("18"); // add default
                onAgeChoiceCheckedChanged(tipoFiltros);
            }else{
                // Parses the form written by the one-argument overload: operation=2?30 splits into
                // operation=2 and 30, so the spinner goes to index 1 and the box shows 30. Any
                // other non-empty format throws here.
                String[] result = tipoFiltros.filterResult.split("\\?");
                String[] spinnerValue = result[0].split("=");
                int spinnerPosition = Integer.parseInt(spinnerValue[1]);
                int age = Integer.parseInt(result[1]);
                spinnerAge.setSelection(spinnerPosition-1);
                editTextAge.setText(String.valueOf(age));
            }

            spinnerAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onAgeChoiceCheckedChanged(tipoFiltros);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Rebuilds filterResult after every text edit, so partial input is stored as it is
            // typed.
            editTextAge.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onAgeChoiceCheckedChanged(tipoFiltros);
                }
            });
        }else{
            checkBoxSelectAll.setText(R.string.nao_filtrar_label);
            linearLayoutAge.setVisibility(View.GONE);
        }
    }

    /**
     * Serializes the age panel into filterResult as operation=<spinner position + 1>?<age>;
     * position 1 with text 30 gives operation=2?30. Text that does not parse as an int, such as an
     * empty box, sets the result to an empty string instead.
     */
    public void onAgeChoiceCheckedChanged(TipoFiltros tipoFiltros){
        try{
            tipoFiltros.filterResult = "operation=" +(spinnerAge.getSelectedItemPosition()+1)+"?" + Integer.parseInt(editTextAge.getText().toString());
        }catch (Exception e){
            tipoFiltros.filterResult = "";
        }
    }

    /**
     * When on, labels the two checkboxes by type id (13, 14, or generic yes/no for other ids) and
     * maps their state to filterResult: 1 for positive only, 0 for negative only, empty for both;
     * when off, hides them.
     */
    public void ondoubleChoiceCheckedChanged(final TipoFiltros tipoFiltros,boolean isChecked){
        if (isChecked){
            checkBoxSelectAll.setText(R.string.filtrar_label);
            checkBoxPositive.setVisibility(View.VISIBLE);
            checkBoxNegative.setVisibility(View.VISIBLE);
            if (tipoFiltros.idTiposFiltro==13){
                checkBoxPositive.setText(R.string.com_pt);
                checkBoxNegative.setText(R.string.sem_pt);
            }else if (tipoFiltros.idTiposFiltro==14){
                checkBoxPositive.setText(R.string.VirtualGymListNotificationsActivity_3);
                checkBoxNegative.setText(R.string.VirtualGymListNotificationsActivity_8);
            }else{
                checkBoxPositive.setText(R.string.yes);
                checkBoxNegative.setText(R.string.no);
            }
            // initial values
            checkBoxPositive.setOnCheckedChangeListener(null);
            checkBoxNegative.setOnCheckedChangeListener(null);
            if (tipoFiltros.filterResult.equals("1")){
                checkBoxPositive.setChecked(true);
                checkBoxNegative.setChecked(false);
            }else if (tipoFiltros.filterResult.equals("0")){
                checkBoxPositive.setChecked(false);
                checkBoxNegative.setChecked(true);
            }else{
                checkBoxPositive.setChecked(true);
                checkBoxNegative.setChecked(true);
            }

            CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Neither box checked is not kept: the box just cleared re-checks the other
                    // one, which fires this listener again and stores that side. Example: with
                    // only positive checked (1), unchecking positive checks negative and the
                    // result becomes 0.
                    if(checkBoxPositive.isChecked() && checkBoxNegative.isChecked()){
                        tipoFiltros.filterResult = "";
                    }else if(checkBoxPositive.isChecked()) {
                        tipoFiltros.filterResult = "1";
                    }
                    else if(checkBoxNegative.isChecked()) {
                        tipoFiltros.filterResult = "0";
                    }
                    else if(buttonView.getId() == checkBoxPositive.getId()) {
                        checkBoxNegative.setChecked(true);
                    }
                    else if(buttonView.getId() == checkBoxNegative.getId()) {
                        checkBoxPositive.setChecked(true);
                    }
                }
            };
            checkBoxPositive.setOnCheckedChangeListener(checkedChangeListener);
            checkBoxNegative.setOnCheckedChangeListener(checkedChangeListener);
        }else{
            checkBoxSelectAll.setText(R.string.nao_filtrar_label);
            checkBoxPositive.setVisibility(View.GONE);
            checkBoxNegative.setVisibility(View.GONE);
        }
    }

    /**
     * When on, shows the start and end rows, filled from filterResult or from a default range, and
     * wires each calendar button to the picker for its end; when off, hides both rows.
     */
    public void onDateCheckedChanged(final TipoFiltros tipoFiltros,boolean isChecked){
        if (isChecked){
            checkBoxSelectAll.setText(R.string.filtrar_label);
            linearLayoutInicio.setVisibility(View.VISIBLE);
            linearLayoutFim.setVisibility(View.VISIBLE);
            if (tipoFiltros.filterResult.equals("")){
                // default range: first to last day of the current month
                Calendar cInicio = Calendar.getInstance();
                // Start is day 1 of the current month.
                cInicio.set(Calendar.DAY_OF_MONTH, 1);
                Calendar cFim = Calendar.getInstance();
                // Moving to next month, setting its day 1 and stepping back one day lands on the
                // last day of the current month whatever its length; setting day 1 after the month
                // add also removes any day-of-month clamping.
                cFim.add(Calendar.MONTH, 1);
                cFim.set(Calendar.DAY_OF_MONTH, 1);
                cFim.add(Calendar.DAY_OF_MONTH, -1);
                String inicio = simpleDateFormat.format(cInicio.getTime());
                String fim = simpleDateFormat.format(cFim.getTime());
                // Stored immediately, so turning the filter on without touching the pickers still
                // yields a complete range.
                tipoFiltros.filterResult = "dateFilter=1?" + inicio + "##" + fim;
                textViewInicio.setText(inicio);
                textViewFim.setText(fim);
            }else{
                String[] datasFiltro;
                // Accepts both dateFilter=1?start##end and a bare start##end; index 0 is the
                // start, index 1 the end.
                if(tipoFiltros.filterResult.contains("?")) {
                    datasFiltro = tipoFiltros.filterResult.split("\\?")[1].split("##");
                }else {
                    datasFiltro = tipoFiltros.filterResult.split("##");
                }
                textViewInicio.setText(datasFiltro[0]);
                textViewFim.setText(datasFiltro[1]);
            }
            imageButtonInicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateTimePicker(tipoFiltros,1);
                }
            });
            imageButtonFim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateTimePicker(tipoFiltros,2);
                }
            });
        }else{
            checkBoxSelectAll.setText(R.string.nao_filtrar_label);
            linearLayoutInicio.setVisibility(View.GONE);
            linearLayoutFim.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a date-only picker with the mode buttons and time picker hidden. On set, formats the
     * picked day, writes it to the start text for mode 1 or the end text for mode 2, and rebuilds
     * filterResult from both texts so the other end is kept; any other mode changes nothing but
     * still closes the dialog.
     */
    public void showDateTimePicker(final TipoFiltros tipoFiltros, final int mode ) {
        final View dialogView = View.inflate(activity, R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        LinearLayout linearLayoutChooseMode = (LinearLayout)dialogView.findViewById(R.id.linearLayoutChooseMode);
        Button buttonDate = (Button) dialogView.findViewById(R.id.buttonDate);
        Button buttonHour = (Button)dialogView.findViewById(R.id.buttonHour);
        final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker time_picker = (TimePicker)dialogView.findViewById(R.id.time_picker);
        date_picker.setVisibility(View.VISIBLE);
        linearLayoutChooseMode.setVisibility(View.GONE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);
        time_picker.setVisibility(View.GONE);
        time_picker.setIs24HourView(true);
        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are zero-based, as GregorianCalendar expects, so they pass
                // through unchanged.
                java.util.Calendar calendar = new GregorianCalendar(date_picker.getYear(),
                        date_picker.getMonth(),
                        date_picker.getDayOfMonth()
                );

                SimpleDateFormat simpleDateFormat =
                        new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
                String s =simpleDateFormat.format(calendar.getTime());
                if (mode==1) {
                    textViewInicio.setText(s);
                } else if (mode ==2) {
                    textViewFim.setText(s);
                }
                if (mode==1 || mode ==2) {
                    tipoFiltros.filterResult = "dateFilter=1?" + textViewInicio.getText().toString() + "##" + textViewFim.getText().toString();
                }
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Shows allFilters as horizontal tabs and opens the first one; an empty allFilters makes
     * get(0) throw, so at least one type must survive the constructor's filtering.
     */
    public void configTabLayout(){
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        customAdapterFilter = new CustomHorizontalFilterAdapter(layoutManager,allFilters,new CustomFilterInterface());
        listViewFilterTypes.setAdapter(customAdapterFilter);
        listViewFilterTypes.setLayoutManager(layoutManager);
        setFilter(allFilters.get(0));
    }

    /**
     * Routes tab clicks to setFilter, which rebuilds the panel for the clicked type.
     */
    class CustomFilterInterface implements CustomHorizontalFilterAdapter.FilterInterface {

        @Override
        public void onFilterClick(TipoFiltros tipoFiltros) {
            setFilter(tipoFiltros);
        }
    }

    /**
     * Attaches the buttons and shows the built view. Edits are already stored in the shared
     * objects as they happen, so Cancelar only closes the dialog and Confirmar just notifies the
     * caller.
     */
    public void showFilterDialog(){
        mBuilder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                confirmInterface.confirm();
            }
        });
        mBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        mBuilder.setView(mView);
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Callback run when the user presses Confirmar.
     */
    public interface ConfirmInterface{
        void confirm();
    }
}

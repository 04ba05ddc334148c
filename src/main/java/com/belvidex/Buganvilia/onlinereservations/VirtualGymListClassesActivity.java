/*
 * Shows a day-by-day list of group classes for one gym, loaded from a REST API, and lets the
 * member pre-reserve a class, join or leave its waiting list, and mark favorites. On creation it
 * loads the member's gyms, which are kept in a static string after the first response, picks the
 * preset gym and requests the classes for one day. parseGetAllClasses fills aulasDaSemana, a map
 * from day index to ClassesItem list, and hands it to CustomRecyclerViewAdapter, which filters it
 * by the current position and the filter list. datasDisponiveis holds the visible dates and
 * position indexes into it, while loadedPosition and aulasCache record which days were requested
 * and the server's timestamp for each day. The filter and order screens open in
 * VirtualGymFiltersFragment and come back through filter(), which either refilters locally or
 * reloads when the gym or the ordering changed.
 */
package com.belvidex.Buganvilia.onlinereservations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;
import com.azurechen.fcalendar.widget.FlexibleCalendar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Android Fragment whose fields outlive its views: after the first class response has been
 * parsed, onCreateView returns the same rootView instead of inflating a new one.
 */
public class VirtualGymListClassesActivity extends Fragment{

	private boolean favoritos = false;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private RecyclerView listHistory;
    /**
     * Created once by setAdapterOnSuccess after the first parsed class response, then fed new data
     * through setItems; it stays null until then, which is why callers check it before filtering
     * or notifying.
     */
    public CustomRecyclerViewAdapter adapter;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageButton imageViewHideExpand;
    private ProgressBar progressBarAddMoreItems;
    /**
     * Gym id last passed to the three-argument getAllClasses; the overload taking a details
     * fragment reloads with this value, so an earlier load must have set it.
     */
    public String idGinasioSaved;
    private LinearLayout BarraPrincipal;
    private RelativeLayout relativeLayoutNoGoal;
    private TextView textViewNoGoals;
    private RecyclerView listViewFilterCategories;
    private TextView textViewDate;
    /**
     * Index into datasDisponiveis of the day on screen. It starts at -1, configBarraInicial sets
     * it to today's index, parseGetAllClasses raises negative values to 0, and the arrow buttons
     * keep it between 0 and the last index.
     */
    private int position = -1;
    /**
     * Currently selected gym id. processGetAllGymJson overwrites it with each gym while looping
     * and only afterwards sets it to the chosen gym, so reads during that loop do not see the
     * selection.
     */
    int idGinasio = 0;
    private String nomeGinasio = "";
    private String dataBloqueioPreReservasMobile;
    private String limiteMinutosPreReservasConsecutivas;
    private int limiteDiasPreRes;
    private String numSocio;

    View rootView;
    public String clientManager = null;
    private ImageView imageViewUpdate;
    private ImageView imageViewOrder;
    private ImageView imageViewFilter;
    private ImageView imageViewFilterAtive;
    private ImageView imageViewFilterAtive2;

	    /**
	     * Cast of getActivity taken in onCreateView; used for strings, preferences and dialogs,
	     * and it carries a pending reserve prompt in its fk_idFuncionariosAtividadesGrupo,
	     * data_atividade and Message fields.
	     */
	    MainActivity mainActivity ;
    /**
     * Set together with itemToReloadOnDetails by the getAllClasses overload for a details screen;
     * parseGetAllClasses calls reload on it with the fresh copy of the matching class and then
     * clears both, so each request refreshes the details at most once.
     */
    VirtualGroupClassesDetailsFragment detailsFragment;
    private RelativeLayout relativeLayoutCalendar;
    private FlexibleCalendar calendar;
    ClassesItem itemToReloadOnDetails;
    /**
     * Captured in onCreateView only when the activity's current fragment has this type; it
     * supplies allIdsForCurrentGym to request bodies and is restarted when a response asks for the
     * reservation types to be reloaded.
     */
    VirtualGymOnlineReservActivity virtualGymOnlineReservActivity;

    SharedPreferences prefs;
    /**
     * spinnerArray and spinnerArrayId are parallel lists of gym names and ids in response order;
     * currentGymIndex picks the active entry in both.
     */
    private final ArrayList<String> spinnerArray = new ArrayList<>();
    private final ArrayList<Integer> spinnerArrayId = new ArrayList<>();
    /**
     * classesId and classesDesc are parallel lists of every distinct activity id and name seen in
     * any parsed response, across days and gyms; configFilters turns them into the options of the
     * classes filter.
     */
    private final ArrayList<Integer> classesId = new ArrayList<>();
    private final ArrayList<String> classesDesc = new ArrayList<>();
    int currentGymIndex = 0;
    /**
     * Server time string from the latest response with success 1; being static, it is shared by
     * every instance and keeps its value after this fragment is gone.
     */
    public static String currDateTime = "";
    /**
     * Built with the default locale here and rebuilt with the app locale in importarAssets.
     */
    SimpleDateFormat DATE_FORMAT_MES = new SimpleDateFormat("EEE', '");
    SimpleDateFormat DATE_FORMAT_ANO = new SimpleDateFormat("dd/MM");
    /**
     * Number of days shown before and from today. These defaults hold until the first class
     * response, which replaces them with server values, raising a negative past count to 0 and
     * turning a future count of 0 or less into 7.
     */
    int nDaysVisibleToClientInPast = 0;
    int nDaysVisibleToClient = 7;
    String namePreReservationButton;
    String nameReservationButton;
    String nameLiveReservationButton;

    /**
     * Classes per day, keyed by the day index as a string ("0", "1", ...) rather than by date;
     * revertArray creates one empty list per entry of datasDisponiveis, and the adapter reads the
     * list for the current position.
     */
    LinkedHashMap<String, ArrayList<ClassesItem>> aulasDaSemana;
    Calendar cal;
    Calendar dataInicial;
    Calendar dataFinal;
    /**
     * Dates of the selectable window, one per day, each carrying the time of day at which
     * configBarraInicial ran; the index in this list is the key used by aulasDaSemana,
     * loadedPosition and aulasCache.
     */
    public ArrayList<Date> datasDisponiveis;
    private ArrayList<String> arrayImagens;
    LinearLayoutManager linearLayoutManager;
    /**
     * Raw filter and order definitions from the gym response; configFilters and configOrder build
     * Filter objects from them only once.
     */
    JSONArray filters = new JSONArray();
    JSONArray order = new JSONArray();
    /**
     * Maps a day index string to the currDateTimeCache value the server returned for that day;
     * getOrderEntity sends it back as dataUltimaChamada on the next request for the same day.
     * Created lazily by getAllClasses and cleared by the full revertArray.
     */
    HashMap<String, String> aulasCache;
    /**
     * Set to false at the end of every parse; while it is still true, onCreateView inflates and
     * wires a new view, afterwards it returns the stored rootView.
     */
    boolean firsTime = true;
    ArrayList<Integer> loadedPosition = new ArrayList <Integer>(); // Guarda as posições que estão carregadas
    private ArrayList<Filter> filterArrayList;
    private ArrayList<Filter> orderArrayList;
    /**
     * Date of the latest request as yyyy-MM-dd; when a request happens on another date,
     * getAllClasses rebuilds the whole day window so that today's index follows the calendar.
     */
    String today = null;
    /**
     * Messages already shown from responses with success 1, so each distinct text pops up once per
     * fragment instance; messages in responses with success 0 do not go through this list.
     */
    ArrayList<String> messageAlreadShown = new ArrayList<>();
    /**
     * Set to true when any parsed class has a nonzero online capacity and at least one live link;
     * nothing in this class sets it back to false.
     */
    public boolean hasLiveClasses = false;
    /**
     * Set by filter() when only a local refilter is needed. While true, the next getAllClasses
     * takes the branch that always shows the progress dialog, and that call resets it.
     */
    public boolean fromFilter = false;
    /**
     * Which screen was opened last: 1 for filters, 2 for ordering, 0 for none; filter() uses it to
     * refresh only the matching active indicator and then resets it.
     */
    private int openFilter = 0;
    /**
     * Once true, configFilters only appends newly seen activities to the classes filter instead of
     * building the list.
     */
    boolean filterConfigered = false;
    /**
     * Default state labels handed to the adapter; configFilters replaces the first three with the
     * texts of options 1 to 3 of the filter with id 4, before the adapter is first created.
     */
    String label1 = "Iniciadas";
    String label2 = "Por Iniciar";
    String label3 = "Terminadas";
    String label4 = "Outras";
    /**
     * Binds every view this fragment uses and rebuilds the date formats with the app locale.
     * mainActivity must already be set, and since it runs only on the first onCreateView, the
     * bound fields keep pointing at the views of the first inflated layout.
     */
    public void importarAssets(View rootView){

        // Initial button labels from resources; each class response may replace them with labels
        // sent by the server.
        namePreReservationButton = mainActivity.getSafeString(R.string.list_pt_reservations_3);
        nameReservationButton = mainActivity.getSafeString(R.string.list_pt_reservations_8);
        nameLiveReservationButton = mainActivity.getSafeString(R.string.list_pt_reservations_4);
        DATE_FORMAT_MES = new SimpleDateFormat("EEE', '", VirtualGymMainLoginActivity.getMyLocale());
        DATE_FORMAT_ANO = new SimpleDateFormat("dd/MM", VirtualGymMainLoginActivity.getMyLocale());

        // Shared progress dialog instance; the show and hide calls of every request in this class
        // go through it.
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        progressBarAddMoreItems = (ProgressBar) rootView.findViewById(R.id.progressBarAddMoreItems);

        BarraPrincipal = (LinearLayout) rootView.findViewById(R.id.BarraPrincipal);
        imageViewUpdate = (ImageView) rootView.findViewById(R.id.imageViewUpdate);
        imageViewOrder = (ImageView) rootView.findViewById(R.id.imageViewOrder);
        textViewDate = (TextView) rootView.findViewById(R.id.textViewDate);

        relativeLayoutCalendar = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutCalendar);
        calendar = (FlexibleCalendar) rootView.findViewById(R.id.calendar);

        // The arrow drawable on the date label mirrors the calendar state; toogleCalendar swaps it
        // between down and up.
        LayoutUtilities.setRightDrawable(mainActivity, textViewDate, R.drawable.dropdown_down, LayoutUtilities.dp2px(mainActivity, 15));
        textViewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogleCalendar();
            }
        });

        listHistory = (RecyclerView) rootView.findViewById(R.id.listHistory);
        previousButton = (ImageView) rootView.findViewById(R.id.previousButton);
        nextButton = (ImageView) rootView.findViewById(R.id.nextButton);

        listViewFilterCategories = (RecyclerView) rootView.findViewById(R.id.listViewFilterCategories);

        textViewGymAtual = (TextView) rootView.findViewById(R.id.textViewGymAtual);
        LayoutUtilities.setLeftDrawable(mainActivity,textViewGymAtual, R.drawable.location_square, 50);

        imageViewHideExpand = (ImageButton) rootView.findViewById(R.id.imageViewHideExpand);
        imageViewFilter = (ImageView) rootView.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = (ImageView) rootView.findViewById(R.id.imageViewFilterAtive);
        imageViewFilterAtive2 = (ImageView) rootView.findViewById(R.id.imageViewFilterAtive2);

        relativeLayoutNoGoal = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = (TextView) rootView.findViewById(R.id.textViewNoGoals);
        textViewNoGoals.setText(R.string.no_classes_label);

        buttonSendNotification = (Button) rootView.findViewById(R.id.buttonSendNotification);

        // The panel expands only when both the category list and the gym name are hidden; any
        // other combination, including only one of them being visible, collapses both.
        imageViewHideExpand.setOnClickListener((view) -> {
            if (listViewFilterCategories.getVisibility() == View.GONE && textViewGymAtual.getVisibility() == View.GONE) {
                listViewFilterCategories.setVisibility(View.VISIBLE);
                textViewGymAtual.setVisibility(View.VISIBLE);
                imageViewHideExpand.setImageResource(R.drawable.icon_arrow_up);
            } else {
                listViewFilterCategories.setVisibility(View.GONE);
                textViewGymAtual.setVisibility(View.GONE);
                imageViewHideExpand.setImageResource(R.drawable.icon_arrow_down);
            }
        });

    }

    /**
     * Shows or hides the month calendar and swaps the arrow on the date label to match; called
     * both by tapping the label and after a day is picked in the calendar.
     */
    private void toogleCalendar() {
        if(relativeLayoutCalendar.getVisibility() == View.VISIBLE){
            relativeLayoutCalendar.setVisibility(View.GONE);
            LayoutUtilities.setRightDrawable(mainActivity, textViewDate, R.drawable.dropdown_down, LayoutUtilities.dp2px(mainActivity, 15));
        }else{
            relativeLayoutCalendar.setVisibility(View.VISIBLE);
            LayoutUtilities.setRightDrawable(mainActivity, textViewDate, R.drawable.dropdown_up, LayoutUtilities.dp2px(mainActivity, 15));
        }
    }


    /**
     * Builds the label from the day name, "., " and the dd/MM day. A day name longer than three
     * characters in the app locale is cut to three letters, a shorter one is kept whole, and any
     * formatting error leaves the label as it was.
     */
    private void setDateLabel(Date date){
        try {
            SimpleDateFormat formmater = new SimpleDateFormat("EEE", VirtualGymMainLoginActivity.getMyLocale());
            String nameDay = formmater.format(date);
            if(nameDay.length() > 3)
                nameDay = nameDay.substring(0, 3);
            nameDay += "., ";

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM", VirtualGymMainLoginActivity.getMyLocale());
            String dataAtual = simpleDateFormat.format(date);
            String dataToShow = String.format("%s%s", nameDay, dataAtual);
            textViewDate.setText(dataToShow);
        }catch (Exception e){}
    }
    /**
     * On the first call this inflates the layout, binds the views, reads the member number, starts
     * the gym request and starts the one-minute refilter timer. Later calls return the stored
     * view, so listeners and loaded data are not set up twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.list_classes, container, false);
        mainActivity = (MainActivity) getActivity();

        // Rebuilt on every call, but the list only receives a layout manager when the adapter is
        // first created.
        linearLayoutManager = new LinearLayoutManager(mainActivity.getApplicationContext(),  LinearLayoutManager.VERTICAL, false);

        if (firsTime) {

            // Preferences file that also holds the access token, the preset gym and the
            // reservation limits written by parseGetAllClasses.
            prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            clientManager = null;

            importarAssets(rootView);

            numSocio = prefs.getString("numSocio", "");

            favoritos = false;

            // Hidden here and made visible again by getAllGym right away, before any response
            // arrives.
            BarraPrincipal.setVisibility(View.GONE);

            // Starts the load chain: gyms, then configOrder, then the first class request with the
            // -1 day sentinel.
            getAllGym();

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousButton();
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextButton();
                }
            });
            imageViewUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update();
                }
            });
            // Stored so that later onCreateView calls can return this view without inflating
            // again.
            this.rootView = rootView;
            if(mainActivity.currentFragment instanceof  VirtualGymOnlineReservActivity) {
                virtualGymOnlineReservActivity = (VirtualGymOnlineReservActivity) mainActivity.currentFragment;
            }
            // The timer starts once per fragment instance because this branch runs only while
            // firsTime is true.
            checkIfNeedsToUpdate();
            return rootView;
        } else {
            return this.rootView;
        }
    }

    /**
     * Asks the adapter to filter the current day with the current filter list and switches between
     * the list and the empty message by the resulting size; adapter and filterArrayList must both
     * be non-null.
     */
    private void adapterFilter(){
        adapter.filter(position, filterArrayList);
        if (adapter.items.size() > 0) {
            showListView();
        } else {
            hideListView();
        }
    }

    // Volta a filtrar a lista a cada minuto enquanto o fragmento estiver ativo
    private void checkIfNeedsToUpdate() {

        // The Handler is created on the main thread, so each tick runs there. The reschedule sits
        // inside the try after adapterFilter, so the loop goes on only while the activity is
        // attached and the refilter finishes without an exception; once either fails, no further
        // tick is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if(getActivity() != null) {
                        adapterFilter();
                        checkIfNeedsToUpdate();
                    }
                }catch (Exception e){}
            }
        }, 60000);
    }

    /**
     * Maps today's Calendar day constant to a Monday-based index, Monday 0 through Sunday 6; the
     * -1 return is reached only for values outside the seven constants.
     */
    private int getWeekDay() {
                Calendar instance = Calendar.getInstance();
        switch (instance.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            case Calendar.SUNDAY:
                return 6;
        }
        return -1;
    }

    // region Navigation
    private void previousButton() {
        // Moves one day back unless already at index 0; does nothing until both the class map and
        // the day window exist.
        if (aulasDaSemana != null && datasDisponiveis != null) {
            // Works on a local copy so the field changes only through goToDay.
            int position = this.position;
            if (!(position == 0)) {
                goToDay(--position, null);
            }
        }
    }

    private void nextButton() {
        if (aulasDaSemana != null && datasDisponiveis != null) {
            // Moves one day forward unless already at the last index; the field is incremented
            // here and goToDay assigns the same value again.
            if (position != datasDisponiveis.size() - 1) {
                goToDay(++position, null);
            }
        }
    }

    private void hideListView() {
        // Shows the empty-day message and hides the list; the notification button stays hidden in
        // both this method and showListView.
        relativeLayoutNoGoal.setVisibility(View.VISIBLE);
        buttonSendNotification.setVisibility(View.GONE);
        listHistory.setVisibility(View.GONE);
    }

    private void showListView() {
        relativeLayoutNoGoal.setVisibility(View.GONE);
        buttonSendNotification.setVisibility(View.GONE);
        listHistory.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the given day. A day already loaded and present in the map is shown at once from
     * memory and then refreshed quietly without the progress dialog; any other day is fetched with
     * the progress dialog. item, when given, is a list position to scroll to.
     */
    private void goToDay(int position, Integer item) {
        if (aulasDaSemana != null && datasDisponiveis != null) {
            this.position = position;
            // Both checks are needed: loadedPosition marks that a request was made for the day,
            // while the map key can be missing after a full reset.
            if (loadedPosition.contains(position) && aulasDaSemana.containsKey(String.valueOf(position))) {
                try {
                    setDateLabel(datasDisponiveis.get(position));
                }catch (Exception e){}
                if (adapter != null) {
                    adapterFilter();
                }
                // Quiet refresh: revertArray is false, so the cached list stays on screen until
                // the response replaces it, and the stored currDateTimeCache for this day travels
                // with the request.
                getAllClasses(String.valueOf(idGinasio), false, false);
                if (item != null) {
                    listHistory.smoothScrollToPosition(item);
                }
            } else {
                // The index is passed explicitly, but getAllClasses still builds the request date
                // from the position field, which was set just above.
                getAllClasses(String.valueOf(idGinasio), String.valueOf(position), true);
            }
            setButtonsColors();
        }
    }

    /**
     * Uses the two arrow images to mark the ends of the window: the previous arrow changes at
     * index 0 and the next arrow at the last index; datasDisponiveis must exist.
     */
    private void setButtonsColors() {
        if (position == 0){
            previousButton.setImageResource(R.drawable.seta_agenda_prev_235);
        }else{
            previousButton.setImageResource(R.drawable.seta_agenda_prev_60);
        }
        if (position == datasDisponiveis.size() - 1){
            nextButton.setImageResource(R.drawable.seta_agenda_next_235);
        }else{
            nextButton.setImageResource(R.drawable.seta_agenda_next_60);
        }
    }

    /**
     * Rebuilds the day window around now. With 2 past days and 7 future days, i runs from -2 to 6,
     * giving 9 dates, and today (i = 0) lands at index 2, which becomes position; with 0 past days
     * today is index 0.
     */
    public void configBarraInicial() {
        // Chooses the previous arrow from the past-day count alone; setButtonsColors at the end
        // sets it again from position.
        previousButton.setImageResource(nDaysVisibleToClientInPast == 0 ? R.drawable.seta_agenda_prev_235 : R.drawable.seta_agenda_prev_60);

        Calendar.getInstance();
        datasDisponiveis = new ArrayList<>();
        int counter = -1;
        for (int i = -nDaysVisibleToClientInPast; i < nDaysVisibleToClient; i++) {
            counter++;
            if (i == 0) {
                position = counter;
            }
            // Each date keeps the current time of day, which the calendar listener relies on when
            // turning a picked day into an index.
            Calendar dateSelected = Calendar.getInstance();
            dateSelected.add(Calendar.DATE, i);
            datasDisponiveis.add(dateSelected.getTime());
        }
        // The calendar range must be set after the list is built because it reads the first and
        // last entries.
        setUpCalendar();
        setButtonsColors();
    }

    /**
     * Sets the calendar's range to the first and last window dates and installs the day-click
     * listener. Errors while building the adapter or range are swallowed, and the listener is
     * installed either way.
     */
    public void setUpCalendar() {
        try {
            cal = Calendar.getInstance();
            dataInicial = Calendar.getInstance();
            dataInicial.setTime(datasDisponiveis.get(0));

            dataFinal = Calendar.getInstance();
            dataFinal.setTime(datasDisponiveis.get(datasDisponiveis.size() - 1));

            CalendarAdapter calAdapter = new CalendarAdapter(getActivity(), cal);
            calendar.setAdapter(calAdapter);

            calendar.minDate = dataInicial;
            calendar.maxDate = dataFinal;
        } catch (Exception e) {
        }

        calendar.setCalendarListener(new FlexibleCalendar.CalendarListener() {
            @Override
            public void onDaySelect() {
            }

            @Override
            public void onItemClick(View v) {
                // Rebuilds the picked day as a Calendar at the current time of day and turns its
                // gap from the first window date into an index. If the first date was stored at
                // 10:00 two days earlier and the pick happens at 10:05, the gap is two days and
                // five minutes, which truncates to index 2.
                Day day = calendar.getSelectedDay();
                Calendar dateSelected = Calendar.getInstance();
                dateSelected.set(Calendar.YEAR, day.getYear());
                dateSelected.set(Calendar.MONTH, day.getMonth());
                dateSelected.set(Calendar.DAY_OF_MONTH, day.getDay());
                // Closes the calendar before navigating so the arrow on the date label returns to
                // the down state.
                toogleCalendar();

                goToDay(daysBetween(dataInicial, dateSelected), null);
            }

            @Override
            public void onDataUpdate() {
            }

            @Override
            public void onMonthChange() {
            }

            @Override
            public void onWeekChange(int i) {
            }
        });
    }


    /**
     * Whole days between two instants, ignoring their order: the absolute difference in
     * milliseconds is truncated by TimeUnit, so 47 hours gives 1 and 48 hours gives 2.
     */
    public static int daysBetween(Calendar startDate, Calendar endDate) {
               long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        return (int) TimeUnit.MILLISECONDS.toDays(Math.abs(end - start));
    }

    View viewToReload;

    /**
     * Raw gym response kept for the life of the process; once it is set, every new instance of
     * this fragment processes it directly and makes no gym request.
     */
    public static String getAllGymStringResponse = null;
    /**
     * Reads the gym response. Success 0 only closes the progress dialog; success 1 stores the
     * filter and order definitions, builds the order filters, collects the gyms, selects the
     * preset one and starts the first class request. A malformed document closes the progress
     * dialog.
     */
    private void processGetAllGymJson (String jsonString){

        try {

            JSONObject object = new JSONObject(jsonString);

            int success = Integer.parseInt(object.getString("successGetAllGymsOfClientProfile"));
            if (success == 0) {
                customProgres.hideProgress();
            } else if (success == 1) {
                if(object.has("filters"))
                    filters = object.getJSONArray("filters");
                if(object.has("order"))
                    order = object.getJSONArray("order");
                // Must run before the first class request, because getOrderEntity reads
                // orderArrayList to build the request body.
                configOrder();

                                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray jsonArray = jsonObject.getJSONArray("getAllGymsOfClientProfile");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectChild = jsonArray.getJSONObject(i);
                    idGinasio = Integer.parseInt(jsonObjectChild.getString("idGinasio"));
                    // The gym saved under preDefinedGymForReserves wins; if none matches,
                    // currentGymIndex keeps its earlier value, 0 on a fresh instance, so the first
                    // gym is used.
                    if (idGinasio == prefs.getInt("preDefinedGymForReserves", 0)) {
                        currentGymIndex = i;
                    }
                    nomeGinasio = jsonObjectChild.getString("nomeGinasio");
                    spinnerArray.add(nomeGinasio);
                    spinnerArrayId.add(idGinasio);
                }
                // Restores idGinasio after the loop left it at the last gym's id.
                idGinasio = spinnerArrayId.get(currentGymIndex);
                textViewGymAtual.setText(spinnerArray.get(currentGymIndex));
                // revertArray is true while position is still -1 and no map exists yet, so the
                // full reset runs; the request then goes out with the -1 sentinel and the day
                // window is built from its response.
                getAllClasses(String.valueOf(idGinasio), true);
            }
        } catch (JSONException e) {
            customProgres.hideProgress();
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog and either replays the cached gym response at once or requests it.
     * Only the failure path closes the progress itself and shows a no-communication dialog; no
     * retry is made.
     */
    private void getAllGym(){
                customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        BarraPrincipal.setVisibility(View.VISIBLE);

        if(getAllGymStringResponse != null){
            processGetAllGymJson(getAllGymStringResponse);
            return;
        }

        RequestParams params = new RequestParams();
        // The gym request identifies the member by fk_numSocio and asks for newVersion 2 of the
        // response.
        params.put("fk_numSocio", numSocio);
        params.put("newVersion", 2);

        // The token is read again from preferences before each request and set on the shared
        // RestClient.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php?method=getAllGymsOfClientProfile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonString = new String(responseBody, StandardCharsets.UTF_8);
                // Cached before processing, so even a response with success 0 is replayed by later
                // instances.
                getAllGymStringResponse = jsonString;
                processGetAllGymJson(jsonString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }
    /**
     * Reloads the current day for a details screen with the gym of the last request; the response
     * refreshes detailsFragment with the matching class.
     */
    public void getAllClasses(VirtualGroupClassesDetailsFragment detailsFragment, ClassesItem itemToReloadOnDetails) {
        this.itemToReloadOnDetails = itemToReloadOnDetails;
        this.detailsFragment = detailsFragment;
        getAllClasses(idGinasioSaved, false);
    }

    /**
     * Overload chain: this one always shows progress, the next one may first clear the current
     * day's list, and all of them end in the request for the current position.
     */
    public void getAllClasses(String idGinasio, boolean revertArray) {
        getAllClasses(idGinasio, revertArray, true);
    }
    public void getAllClasses(String idGinasio, boolean revertArray, boolean showProgress){
        if (revertArray){
            // With an existing map this empties only the current day's list; before the first load
            // it performs the full reset.
            revertArray(String.valueOf(position));
        }
        getAllClasses(idGinasio, String.valueOf(position), showProgress);
    }

    /**
     * Full reset: clears the cached timestamps, rebuilds an empty list for every window day and
     * forgets which days were loaded.
     */
    public void revertArray() {
        revertArray(null);
    }

    /**
     * Two modes. With a key and an existing map, only that day's list is replaced with an empty
     * one, while loadedPosition and aulasCache stay as they are. Otherwise the timestamps are
     * cleared, the map is rebuilt with one empty list per window date (9 dates give keys "0" to
     * "8"), and loadedPosition is cleared; before the window exists the new map stays empty.
     */
    public void revertArray(String positionNum) {
        if (positionNum != null && aulasDaSemana != null) {
            aulasDaSemana.put(positionNum, new ArrayList<>());
            return;
        }
        if (aulasCache != null) {
            aulasCache.clear();
        }
        aulasDaSemana = new LinkedHashMap<>();
        if (datasDisponiveis != null) {
            for (int i = 0; i < datasDisponiveis.size(); i++) {
                aulasDaSemana.put(String.valueOf(i), new ArrayList<>());
            }
        }
        loadedPosition.clear();
    }

    /**
     * Builds the order part of a request body: an order filter with id 1 to 5 maps to its key, and
     * a selected option with id 1 or 2 sets that key to 1 or 2; when both are selected, the later
     * option overwrites the earlier. newVersion is added last and the text is kept in lastJson.
     * positionNum is not read here.
     */
    protected JSONObject getOrderJson(String positionNum){
        JSONObject object = new JSONObject();
        try {

            // If orderArrayList is still null this loop throws, the catch swallows it, and the
            // returned object is empty with lastJson left unchanged.
            for (Filter f : orderArrayList) {

                String nomePedidoIna = "";
                if (f.id == 1) {
                    nomePedidoIna = "hourOrder";
                } else if (f.id == 2) {
                    nomePedidoIna = "estudioOrder";
                } else if (f.id == 3) {
                    nomePedidoIna = "modalidadeOrder";
                } else if (f.id == 4) {
                    nomePedidoIna = "profOrder";
                } else if (f.id == 5) {
                    nomePedidoIna = "duracaoOrder";
                }

                for (FilterItem it : f.filterItems) {
                    if (it.id == 1 && it.selected) {
                        object.put(nomePedidoIna,1);
                    }
                    else if (it.id == 2 && it.selected) {
                        object.put(nomePedidoIna, 2);
                    }
                }
            }
                                    object.put("newVersion", ConstantsNew.groupClassVersion);

            // Captured before getOrderEntity adds dataUltimaChamada and localReservationTypes, so
            // lastJson holds only the ordering choice and the version, which is what filter()
            // compares.
            lastJson = object.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
    /**
     * Request body for a class list: the order JSON plus, when known, the timestamp the server
     * last returned for that day and the parent fragment's reservation type ids. aulasCache must
     * already exist, which getAllClasses ensures before calling this.
     */
    private StringEntity getOrderEntity(String positionNum){
        JSONObject object = getOrderJson(positionNum);
        if(aulasCache.containsKey(positionNum)){
            try {
                object.put("dataUltimaChamada", aulasCache.get(positionNum));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(this.virtualGymOnlineReservActivity != null && this.virtualGymOnlineReservActivity.allIdsForCurrentGym != null) {
            try {
                object.put("localReservationTypes", this.virtualGymOnlineReservActivity.allIdsForCurrentGym);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new StringEntity(object.toString(), Consts.UTF_8);
    }
    String lastJson;
    /**
     * Rebuilds the same order JSON as getOrderJson without touching lastJson, so filter() can tell
     * whether the ordering chosen on the order screen differs from what was last sent; returns an
     * empty string if building fails.
     */
    private String getOrderJsonHasString(){
        String st = "";
        JSONObject object = new JSONObject();
        try {

            for (Filter f : orderArrayList) {

                String nomePedidoIna = "";
                if (f.id == 1) {
                    nomePedidoIna = "hourOrder";
                } else if (f.id == 2) {
                    nomePedidoIna = "estudioOrder";
                } else if (f.id == 3) {
                    nomePedidoIna = "modalidadeOrder";
                } else if (f.id == 4) {
                    nomePedidoIna = "profOrder";
                } else if (f.id == 5) {
                    nomePedidoIna = "duracaoOrder";
                }

                for (FilterItem it : f.filterItems) {
                    if (it.id == 1 && it.selected) {
                        object.put(nomePedidoIna,1);
                    }
                    else if (it.id == 2 && it.selected) {
                        object.put(nomePedidoIna, 2);
                    }
                }
            }
                                    object.put("newVersion", ConstantsNew.groupClassVersion);


            st = object.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return st;
    }
    /**
     * Applies one class-list response to the fragment. It updates labels and cached timestamps,
     * builds the day window on the first response, fills the list of the requested day, refreshes
     * the adapter and may raise a pending reserve prompt.
     */
    protected void parseGetAllClasses(String idGinasio, String jsonString, String positionNum){
        Calendar calendar = Calendar.getInstance();
        // The day is recomputed from the current position so it can be compared with the
        // selectedDate the server echoes back; a message for a day the user has already left is
        // not shown.
        if(!positionNum.equals("-1")) {
            calendar.setTime(datasDisponiveis.get(position));
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        String selectedDate = dateFormat.format(calendar.getTime());
        arrayImagens = new ArrayList<>();

        try {
                        JSONObject jsonObjectLinkTreino = new JSONObject(jsonString);

            String selectedDateReturn = selectedDate;
            if(jsonObjectLinkTreino.has("selectedDate"))
                selectedDateReturn = jsonObjectLinkTreino.getString("selectedDate");

            // Stored under the requested key, which is "-1" on the first load; the success
            // branches store it again under the resolved index.
            if(jsonObjectLinkTreino.has("currDateTimeCache")){
                aulasCache.put(positionNum, jsonObjectLinkTreino.getString("currDateTimeCache"));
            }

            // Server waiting list labels replace the resource defaults that getAllClasses set just
            // before the request.
            if(jsonObjectLinkTreino.has("waitingListLabels")){
                JSONObject jsonObject = jsonObjectLinkTreino.getJSONObject("waitingListLabels");
                enterWaitingList = jsonObject.getString("enter");
                leaveWaitingList = jsonObject.getString("leave");
                waitingListIn = jsonObject.getString("in");
                waitingListOut = jsonObject.getString("out");
            }

            // Each button label falls back to its resource string when the response omits it, so a
            // later response without labels also undoes earlier server labels.
            if(jsonObjectLinkTreino.has("preReservationLabels")){
                JSONObject jsonObject = jsonObjectLinkTreino.getJSONObject("preReservationLabels");
                namePreReservationButton = jsonObject.getString("name");
            }else{
                namePreReservationButton = mainActivity.getSafeString(R.string.list_pt_reservations_3);
            }

            if(jsonObjectLinkTreino.has("reservationLabels")){
                JSONObject jsonObject = jsonObjectLinkTreino.getJSONObject("reservationLabels");
                nameReservationButton = jsonObject.getString("name");
            }else{
                nameReservationButton = mainActivity.getSafeString(R.string.list_pt_reservations_8);
            }

            if(jsonObjectLinkTreino.has("liveReservationLabels")){
                JSONObject jsonObject = jsonObjectLinkTreino.getJSONObject("liveReservationLabels");
                nameLiveReservationButton = jsonObject.getString("name");
            }else{
                nameLiveReservationButton = mainActivity.getSafeString(R.string.list_pt_reservations_4);
            }




            // The flag arrives as a string; 0 marks a day without classes, 1 a class list, and any
            // other value reaches the last branch, which only shows a message.
            int success = Integer.parseInt(jsonObjectLinkTreino.getString("successGetAllGroupClassesMap"));
                        if (success == 0) {
                customProgres.hideProgress();
                // The dialog appears only when the response's date matches the day still on
                // screen. Its title comes from "title", else "titulo", else a resource string, and
                // the day string is passed to showAlertDialogMessageOneTime along with them.
                if(jsonObjectLinkTreino.has("message") && selectedDateReturn.equals(selectedDate) && this.mainActivity != null){
                    if(jsonObjectLinkTreino.has("title")){
                        LayoutUtilities.showAlertDialogMessageOneTime(mainActivity, selectedDateReturn, jsonObjectLinkTreino.getString("title"), jsonObjectLinkTreino.getString("message"));

                    } else if(jsonObjectLinkTreino.has("titulo")){
                        LayoutUtilities.showAlertDialogMessageOneTime(mainActivity, selectedDateReturn, jsonObjectLinkTreino.getString("titulo"), jsonObjectLinkTreino.getString("message"));
                    }else
                        LayoutUtilities.showAlertDialogMessageOneTime(mainActivity, selectedDateReturn, mainActivity.getSafeString(R.string.group_classes_dialog_title), jsonObjectLinkTreino.getString("message"));

                }
                // The window is built from the first response even when it has no classes, so
                // navigation works from an empty first day. For example, nDaysVisibleToClient of 0
                // becomes 7 and a negative past count becomes 0.
                if(datasDisponiveis == null){
                    nDaysVisibleToClientInPast = jsonObjectLinkTreino.getInt("nDaysVisibleToClientInPast");
                    if(nDaysVisibleToClientInPast <= 0){
                        nDaysVisibleToClientInPast = 0;
                    }

                    nDaysVisibleToClient = jsonObjectLinkTreino.getInt("nDaysVisibleToClient");
                    if(nDaysVisibleToClient <= 0){
                        nDaysVisibleToClient = 7;
                    }

                    configBarraInicial();

                }

                // Covers the -1 sentinel when the window already existed.
                if(position < 0)
                    position = 0;

                if(jsonObjectLinkTreino.has("currDateTimeCache")){
                    aulasCache.put(String.valueOf(position), jsonObjectLinkTreino.getString("currDateTimeCache"));
                }

                // The day counts as loaded and its list is emptied, so the adapter has nothing to
                // show for it.
                if(!loadedPosition.contains(position)){
                    loadedPosition.add(position);
                }
                revertArray(String.valueOf(position));
                try {
                    setDateLabel(datasDisponiveis.get(position));
                }catch (Exception e){e.printStackTrace();}
                // The adapter is refreshed first, then hideListView forces the empty message
                // whatever adapterFilter decided.
                setAdapterOnSuccess(idGinasio);
                firsTime = false;
                hideListView();
                return;
            }else if(Integer.parseInt(jsonObjectLinkTreino.getString("successGetAllGroupClassesMap")) == 1){
                // When the server asks for reservation types to be reloaded, the parent fragment
                // restarts and nothing else in this response is used;
                // virtualGymOnlineReservActivity must be set for this path.
                if(jsonObjectLinkTreino.has("reloadLocalReservationTypes") && jsonObjectLinkTreino.getInt("reloadLocalReservationTypes") == 1){
                    virtualGymOnlineReservActivity.restart();
                    customProgres.hideProgress();
                    return;
                }

                showListView();

                currDateTime = jsonObjectLinkTreino.getString("currDateTime");
                BarraPrincipal.setVisibility(View.VISIBLE);
                listHistory.setVisibility(View.VISIBLE);

                // Stored globally; the reserve prompt reads it to choose the label of its positive
                // button.
                ConstantsNew.modoPreReserva = jsonObjectLinkTreino.getInt("modoPreReserva");
                if(jsonObjectLinkTreino.has("message")){
                    // Besides the date check, each distinct message text is shown only once,
                    // tracked in messageAlreadShown.
                    if(!messageAlreadShown.contains(jsonObjectLinkTreino.getString("message")) && jsonObjectLinkTreino.has("message") && selectedDateReturn.equals(selectedDate)){
                        messageAlreadShown.add(jsonObjectLinkTreino.getString("message"));
                        if(this.mainActivity != null){
                            if(jsonObjectLinkTreino.has("title")){
                                LayoutUtilities.showAlertDialogMessageOneTime(mainActivity, selectedDateReturn, jsonObjectLinkTreino.getString("title"), jsonObjectLinkTreino.getString("message"));

                            } else if(jsonObjectLinkTreino.has("titulo")){
                                LayoutUtilities.showAlertDialogMessageOneTime(mainActivity, selectedDateReturn, jsonObjectLinkTreino.getString("titulo"), jsonObjectLinkTreino.getString("message"));
                            }else
                                LayoutUtilities.showAlertDialogMessageOneTime(mainActivity, selectedDateReturn, mainActivity.getSafeString(R.string.group_classes_dialog_title), jsonObjectLinkTreino.getString("message"));

                        }
                    }
                }
                if(datasDisponiveis == null){

                    nDaysVisibleToClientInPast = jsonObjectLinkTreino.getInt("nDaysVisibleToClientInPast");
                    if(nDaysVisibleToClientInPast <= 0){
                        nDaysVisibleToClientInPast = 0;
                    }

                    nDaysVisibleToClient = jsonObjectLinkTreino.getInt("nDaysVisibleToClient");
                    if(nDaysVisibleToClient <= 0){
                        nDaysVisibleToClient = 7;
                    }

                    configBarraInicial();

                }

                if(position < 0)
                    position = 0;

                if(jsonObjectLinkTreino.has("currDateTimeCache")){
                    aulasCache.put(String.valueOf(position), jsonObjectLinkTreino.getString("currDateTimeCache"));
                }
                // On the first load the requested key is "-1", so the list is stored under the
                // index that configBarraInicial chose for today; otherwise the requested key is
                // used.
                String posKey = positionNum.equals("-1") ? String.valueOf(position) : positionNum;
                if(!loadedPosition.contains(position)){
                    loadedPosition.add(position);
                }
                // Empties the day's list before appending, so a refresh replaces that day's
                // classes instead of duplicating them.
                revertArray(posKey);
                try {
                    setDateLabel(datasDisponiveis.get(position));
                }catch (Exception e){e.printStackTrace();}

                // A JSON null read with getString comes back as the text "null", which these
                // checks test. The chain stops at the first null: without an hour limit, a fixed
                // day limit of 168 is stored; without a minute limit, -180 minutes is stored;
                // without a consecutive limit it becomes "0"; only when all three are present are
                // all three stored. dataBloqueioPreReservasMobile is read in every case.
                String limiteHorasPreReservas = jsonObjectLinkTreino.getString("limiteHorasPreReservas");
                if (limiteHorasPreReservas.equals("null")) {
                                        limiteDiasPreRes = 168;
                    dataBloqueioPreReservasMobile = jsonObjectLinkTreino.getString("dataBloqueioPreReservasMobile");
                    prefs.edit().putInt("limiteDiasPreRes", limiteDiasPreRes).apply();
                } else {
                                        String limiteMinutosPreReservas = jsonObjectLinkTreino.getString("limiteMinutosPreReservas");
                    if (limiteMinutosPreReservas.equals("null")) {
                        prefs.edit().putInt("limiteMinutosPreReservas", -180).apply();
                        dataBloqueioPreReservasMobile = jsonObjectLinkTreino.getString("dataBloqueioPreReservasMobile");
                    } else {
                                                String limiteMinutosPreReservasConsecutivas = jsonObjectLinkTreino.getString("limiteMinutosPreReservasConsecutivas");
                        if (limiteMinutosPreReservasConsecutivas.equals("null")) {
                            this.limiteMinutosPreReservasConsecutivas = "0";
                            dataBloqueioPreReservasMobile = jsonObjectLinkTreino.getString("dataBloqueioPreReservasMobile");
                        } else {
                            // In this branch limiteDiasPreRes takes the value of
                            // limiteHorasPreReservas read as an int.
                            limiteDiasPreRes = jsonObjectLinkTreino.getInt("limiteHorasPreReservas");
                            prefs.edit().putInt("limiteDiasPreRes", limiteDiasPreRes).apply();
                            prefs.edit().putInt("limiteMinutosPreReservas", jsonObjectLinkTreino.getInt("limiteMinutosPreReservas")).apply();
                            dataBloqueioPreReservasMobile = jsonObjectLinkTreino.getString("dataBloqueioPreReservasMobile");
                            this.limiteMinutosPreReservasConsecutivas = jsonObjectLinkTreino.getString("limiteMinutosPreReservasConsecutivas");
                        }
                    }
                }

                // The same text is parsed again to read the class array.
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray jsonArray = jsonObject.getJSONArray("getAllGroupClassesMap");
                for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject jsonObjectChild = jsonArray.getJSONObject(i);

                    // An activity is recorded only on first sight, so the classes filter lists
                    // each activity once.
                    if (!classesId.contains(jsonObjectChild.getInt("id_AtividadesGrupo"))) {
                        classesId.add(jsonObjectChild.getInt("id_AtividadesGrupo"));
                        classesDesc.add(jsonObjectChild.getString("nomeAtividade"));
                    }

                    // Every class in this response gets the same blocking date and
                    // consecutive-minute limit read above; if this response did not set the limit,
                    // the field keeps its earlier value.
                    ClassesItem classesItem = getClassItemByJson(jsonObjectChild, dataBloqueioPreReservasMobile, limiteMinutosPreReservasConsecutivas);
                    try {
                        // The details screen is refreshed with the first class whose
                        // id_funcionariosAtividadesGrupo matches, and both references are then
                        // dropped; an error while reloading drops them as well.
                        if(itemToReloadOnDetails != null && detailsFragment != null && classesItem.id_funcionariosAtividadesGrupo.equals(itemToReloadOnDetails.id_funcionariosAtividadesGrupo)){
                            detailsFragment.reload(classesItem);
                            itemToReloadOnDetails = null;
                            detailsFragment = null;
                        }
                    } catch (Exception e) {e.printStackTrace(); itemToReloadOnDetails = null; detailsFragment = null;}
                    // A non-numeric online capacity throws inside the try and leaves the flag
                    // unchanged.
                    try {
                        if(Integer.parseInt(classesItem.lotacaoTotalOnline) != 0 && classesItem.liveLinks.size() != 0)
                            hasLiveClasses = true;
                    }catch (Exception e){}
                    // The list for posKey exists because revertArray has just created it.
                    aulasDaSemana.get(posKey).add(classesItem);

                    // Collects each image name once, in order of first appearance; the branch for
                    // an empty list adds the first name directly.
                    boolean imagemExist = false;
                    if(arrayImagens.size() > 0) {
                        for (String str : arrayImagens) {
                            if (str.equals(jsonObjectChild.getString("nome_imagem"))) {
                                imagemExist = true;
                            }
                        }
                        if (!imagemExist) {
                            arrayImagens.add(jsonObjectChild.getString("nome_imagem"));
                        }
                    }else{
                        arrayImagens.add(jsonObjectChild.getString("nome_imagem"));
                    }

                }
                // A day with no classes closes the progress dialog here and marks the view as set
                // up.
                if (jsonArray.length() == 0) {
                                       customProgres.hideProgress();
                    BarraPrincipal.setVisibility(View.GONE);
                    listHistory.setVisibility(View.INVISIBLE);

                    firsTime = false;
                }

                // Runs for empty and non-empty days alike and leaves the bar and list visible;
                // adapterFilter inside setAdapterOnSuccess hides the list again when the day has
                // no items.
                BarraPrincipal.setVisibility(View.VISIBLE);
                listHistory.setVisibility(View.VISIBLE);
                BarraPrincipal.setVisibility(View.VISIBLE);
                listHistory.setVisibility(View.VISIBLE);
                                try {
                    setAdapterOnSuccess(idGinasio);

                                 setScrollListener();
                      // A reserve prompt is pending when the activity carries a class id, a date
                      // and a message; the class is looked up among all loaded days.
                      if(this.mainActivity != null && this.mainActivity.fk_idFuncionariosAtividadesGrupo != null && this.mainActivity.data_atividade != null && this.mainActivity.Message != null) {

                          DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
                          try {
                              Date datatime  = null;
                              datatime = formatter.parse(this.mainActivity.data_atividade);
                              Calendar c = Calendar.getInstance();
                              // Converts the date to the weekday numbering of dia_semana:
                              // DAY_OF_WEEK minus 2 gives Monday 0 through Saturday 5, and Sunday
                              // (1) gives -1, which becomes 6. setFirstDayOfWeek has no effect on
                              // DAY_OF_WEEK.
                              c.setFirstDayOfWeek(Calendar.TUESDAY);
                              c.setTime(datatime);

                              int week_day = -1;
                              week_day = c.get(Calendar.DAY_OF_WEEK) - 2;
                              if (week_day < 0 )
                                  week_day = 6;

                              String key = null;
                              ArrayList<ClassesItem> classesItemList = null;

                              ClassesItem classesItemS = null;
                              int a = 0;
                              String p = 0 + "";

                              // Scans the days in map order. On a match by id and weekday, p holds
                              // the day key, classesItemList that day's list and a the match's
                              // 1-based place in it, counting every item; without a match p stays
                              // "0", classesItemS stays null and classesItemList is the last list
                              // scanned.
                              for (Object o : aulasDaSemana.keySet()) {
                                  key = (String) o;

                                  classesItemList = aulasDaSemana.get(key);

                                  if (classesItemList != null) {
                                      a = 0;

                                      for (ClassesItem classesItem : classesItemList) {
                                          a++;

                                          if (classesItem.id_funcionariosAtividadesGrupo.equals(this.mainActivity.fk_idFuncionariosAtividadesGrupo) && classesItem.dia_semana.equals("" + week_day)) {
                                              p = Integer.parseInt(key) + "";
                                              classesItemS = classesItem;
                                              break;
                                          }

                                      }

                                  }

                                  if (classesItemS != null)
                                      break;
                              }

                              int pos = Integer.parseInt(p);
                              // a becomes the scroll target of goToDay. Without a match the prompt
                              // still appears, but both of its buttons do nothing because
                              // classesItemS is null.
                              showAlertDialogMessageReserve(this.mainActivity.Message, classesItemList, classesItemS, pos, a);

                              // Clearing these fields keeps the prompt from appearing again on the
                              // next response.
                              this.mainActivity.Message = null;
                              this.mainActivity.fk_idFuncionariosAtividadesGrupo = null;
                              this.mainActivity.data_atividade = null;
                          } catch (ParseException e) {
                              e.printStackTrace();
                          }

                      }

                } catch (Exception e) {
                                 customProgres.hideProgress();
                }

                            } else if (jsonObjectLinkTreino.has("message")) {
                // Any other success value shows its message only under the same date check.
                if(jsonObjectLinkTreino.has("message") && selectedDateReturn.equals(selectedDate) && this.mainActivity != null){
                    if(jsonObjectLinkTreino.has("title")){
                        LayoutUtilities.showAlertDialogMessageOneTime(mainActivity, selectedDateReturn, jsonObjectLinkTreino.getString("title"), jsonObjectLinkTreino.getString("message"));

                    } else if(jsonObjectLinkTreino.has("titulo")){
                        LayoutUtilities.showAlertDialogMessageOneTime(mainActivity, selectedDateReturn, jsonObjectLinkTreino.getString("titulo"), jsonObjectLinkTreino.getString("message"));
                    }else
                        LayoutUtilities.showAlertDialogMessageOneTime(mainActivity, selectedDateReturn, mainActivity.getSafeString(R.string.group_classes_dialog_title), jsonObjectLinkTreino.getString("message"));

                }
            }
        } catch (JSONException e) {
            // A malformed response closes the progress dialog and hides the bar; the steps after
            // this block still run.
            e.printStackTrace();
            customProgres.hideProgress();
            BarraPrincipal.setVisibility(View.INVISIBLE);

        }

        // The view counts as set up after any response, so onCreateView reuses it from now on; the
        // progress dialog is closed once more 100 ms later.
        firsTime = false;
                new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                customProgres.hideProgress();

            }
        }, 100);
    }

    /**
     * Turns one class object into a ClassesItem. Each key read outside the try and the has()
     * checks is required: a missing one throws JSONException, which ends the caller's loop for the
     * whole response. Both bitmaps are left null.
     */
    public static ClassesItem getClassItemByJson(JSONObject jsonObjectChild, String dataBloqueioPreReservasMobile, String limiteMinutosPreReservasConsecutivas) throws JSONException {
        String id_funcionariosAtividadesGrupo;
        String dia_semana;
        String hora;
        String localAtividade;
        String professorResponsavel;
        String nomeAtividade;
        String duracao;
        String gasto_calorico;
        String descricao_breve;
        String descricao_longa;
        String intensidadeAula;
        String code;
        String nomeFicheiro;
        String data_atividade;
        String dataRegistoReserva;
        String favoritos;
        String fimPreReserva;
        String inicioReserva;
        String inicioPreReserva;
        String numFuncionario;
        String lotacaoTotalPreReservas;
        String lotacaoTotal;
        String totalPreReservas;
        Boolean canPreReservateGroupClassNow;
        String canPreReservateGroupClassNowMessage;String  totalReservas;
        String totalReservasOnline;
        Integer newOrder;
        id_funcionariosAtividadesGrupo = jsonObjectChild.getString("id_funcionariosAtividadesGrupo");
        dia_semana = jsonObjectChild.getString("dia_semana");
        hora = jsonObjectChild.getString("hora");
        localAtividade = jsonObjectChild.getString("localAtividade");
        // The teacher shown comes from the nickname key.
        professorResponsavel = jsonObjectChild.getString("nickname");
        nomeAtividade = jsonObjectChild.getString("nomeAtividade");
        duracao = jsonObjectChild.getString("duracao");
                nomeFicheiro = jsonObjectChild.getString("nome_imagem");
        gasto_calorico = jsonObjectChild.getString("gasto_calorico");
        descricao_breve = jsonObjectChild.getString("descricao_breve");
        descricao_longa = jsonObjectChild.getString("descricao_longa");
        intensidadeAula = jsonObjectChild.getString("intensidadeAula");
        code = jsonObjectChild.getString("code");
        lotacaoTotalPreReservas = jsonObjectChild.getString("lotacaoPreReservas");
        data_atividade = jsonObjectChild.getString("data_atividade");
        dataRegistoReserva = jsonObjectChild.getString("dataRegistoReserva");
        totalPreReservas = jsonObjectChild.getString("totalPreReservas");
        favoritos = jsonObjectChild.getString("favoritos");
        inicioPreReserva = jsonObjectChild.getString("inicioPreReserva");
        inicioReserva = jsonObjectChild.getString("inicioReserva");
        fimPreReserva = jsonObjectChild.getString("fimPreReserva");
        numFuncionario = jsonObjectChild.getString("numFuncionario");
        lotacaoTotal = jsonObjectChild.getString("lotacaoTotal");
        canPreReservateGroupClassNow = jsonObjectChild.getBoolean("canPreReservateGroupClassNow");
        canPreReservateGroupClassNowMessage = jsonObjectChild.getString("canPreReservateGroupClassNowMessage");
        Integer idPreReservasListaEspera = jsonObjectChild.getInt("idPreReservasListaEspera");
        totalReservas = jsonObjectChild.getString("totalReservas");
        totalReservasOnline = jsonObjectChild.getString("totalReservasOnline");
        newOrder = jsonObjectChild.getInt("newOrder");
        ClassesItem classesItem = new ClassesItem(id_funcionariosAtividadesGrupo, dia_semana, hora, localAtividade, professorResponsavel, nomeAtividade, duracao, nomeFicheiro, gasto_calorico, descricao_breve, descricao_longa, intensidadeAula, code, lotacaoTotalPreReservas, data_atividade, dataRegistoReserva, totalPreReservas, favoritos, inicioPreReserva, inicioReserva, fimPreReserva, numFuncionario, lotacaoTotal, dataBloqueioPreReservasMobile, limiteMinutosPreReservasConsecutivas, null, null, canPreReservateGroupClassNow, canPreReservateGroupClassNowMessage, idPreReservasListaEspera, totalReservas, totalReservasOnline, newOrder);

        // The four auto-reserve fields are read in order inside one try; the first missing key
        // stops the rest, which keep their defaults, while those already read stay set.
        try {
            classesItem.showAutoReserveButton = jsonObjectChild.getInt("showAutoReserveButton");
            classesItem.fk_idPerfil = jsonObjectChild.getInt("fk_idPerfil");
            classesItem.autoReserveButtonInLabel = jsonObjectChild.getString("autoReserveButtonInLabel");
            classesItem.autoReserveButtonOutLabel = jsonObjectChild.getString("autoReserveButtonOutLabel");
        }catch (Exception e){}
        if(jsonObjectChild.has("showWaitingListButton")){
            classesItem.showWaitingListButton = jsonObjectChild.getBoolean("showWaitingListButton");
        }

        if(jsonObjectChild.has("ultimaAlteracaoMedia")){
            classesItem.ultimaAlteracaoMedia = jsonObjectChild.getString("ultimaAlteracaoMedia");
        }

        if(jsonObjectChild.has("ultimaAlteracaoFotoProf")){
            classesItem.ultimaAlteracaoFotoProf = jsonObjectChild.getString("ultimaAlteracaoFotoProf");
        }
        // These two keys are required as well; only the keys guarded by has() or the try are
        // optional.
        classesItem.lotacaoTotalOnline = jsonObjectChild.getString("lotacaoTotalOnline");
        classesItem.id_AtividadesGrupo = jsonObjectChild.getInt("id_AtividadesGrupo");

        // An absent reservation id is stored as 0.
        if(jsonObjectChild.has("fk_idReservasAtividadeGrupo"))
            classesItem.fk_idReservasAtividadeGrupo = jsonObjectChild.getInt("fk_idReservasAtividadeGrupo");
        else
            classesItem.fk_idReservasAtividadeGrupo = 0;

        if(jsonObjectChild.has("dataRegistoReservaLive"))
            classesItem.dataRegistoReservaLive = jsonObjectChild.getString("dataRegistoReservaLive");
        if(jsonObjectChild.has("fk_idReservasAtividadeGrupoLive"))
            classesItem.fk_idReservasAtividadeGrupoLive = jsonObjectChild.getInt("fk_idReservasAtividadeGrupoLive");
        // Every key starting with "platform##" whose value is not empty becomes a live link, the
        // rest of the key being its description. For example, key "platform##A" with value "x"
        // adds description "A" and link "x".
        Iterator<?> keys = jsonObjectChild.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = jsonObjectChild.getString(key);
            if(key.contains("platform##") && !value.equals("")){
                classesItem.addLink(key.replace("platform##", ""), value);
            }
        }
        return classesItem;

    }

    /**
     * Waiting list texts: reset to resource strings before every class request and replaced by
     * server labels when a response carries them; the adapter receives them only when it is
     * created.
     */
    String enterWaitingList;
    String leaveWaitingList;
    String waitingListIn;
    String waitingListOut;
    private TextView textViewGymAtual;
    private Button buttonSendNotification;
    /**
     * Sends the class-list request for one day. positionNum names the requested day ("-1" before
     * the window exists), while the date sent comes from the position field. It also handles a
     * date change since the previous request and decides whether to show the progress dialog.
     */
    public void getAllClasses(String idGinasio, String positionNum, boolean showProgress) {
        // Must exist before getOrderEntity looks up the day's timestamp.
        if (aulasCache == null) {
            aulasCache = new HashMap<>();
        }
        idGinasioSaved = idGinasio;
        enterWaitingList = mainActivity.getSafeString(R.string.list_pt_reservations_6);
        leaveWaitingList = mainActivity.getSafeString(R.string.list_pt_reservations_7);
        waitingListIn = mainActivity.getSafeString(R.string.waiting_list_in);
        waitingListOut = mainActivity.getSafeString(R.string.waiting_list_out);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        // On a new calendar day the whole window is rebuilt around today, which also moves
        // position to today's index and forgets every loaded day.
        if (today == null) {
            today = format.format(new Date());
        } else {
            if (!today.equals(format.format(new Date()))) {
                today = format.format(new Date());
                revertArray();
                configBarraInicial();
            }
        }
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("idGinasio", idGinasio);

        Calendar calendar = Calendar.getInstance();
        // The sentinel "-1" means today; any other key uses the date at position.
        if(!positionNum.equals("-1")) {
            calendar.setTime(datasDisponiveis.get(position));
        }
        // Keeps the calendar widget's selection on the requested day; the local calendar variable
        // hides the field of the same name, so this.calendar is needed here.
        if(this.calendar != null) {
            Day day = new Day(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            this.calendar.select(day);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        String selectedDate = sdf.format(calendar.getTime());
        params.put("selectedDate", selectedDate);

        // Asks for the gym list too when none is known yet.
        if (spinnerArrayId.size() == 0) {
            params.put("getGyms", 1);
        }
        // An already loaded day, outside a filter change, shows the progress dialog only when
        // showProgress is true, which makes goToDay's refresh silent. Every other request marks
        // its day as loaded, except the sentinel, and always shows progress. Integer.parseInt
        // accepts "-1", so the sentinel passes this check without error.
        if(loadedPosition.contains(Integer.parseInt(positionNum)) && !positionNum.equals("-1") && !fromFilter){
            if (showProgress) {
                customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
            }
        }else {
            if(!positionNum.equals("-1")) {
                loadedPosition.add(Integer.parseInt(positionNum));
            }
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        }
        // Reset on every request, so fromFilter affects only the first request after filter().
        fromFilter = false;
        // Identification and date travel in the query string, while the order and cache data go in
        // the JSON body.
        String link = "apiGroupClasses.php?method=getAllGroupClassesMap&" + params.toString();
        StringEntity stringEntity = getOrderEntity(positionNum);
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, link, stringEntity, new AsyncHttpResponseHandler() {
                       @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPostProcessResponse(instance, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonString = new String(responseBody, StandardCharsets.UTF_8);

                // The progress dialog is closed right after parsing, besides the delayed close
                // inside parseGetAllClasses.
                parseGetAllClasses(idGinasio, jsonString, positionNum);

                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                // Failure shows a warning with no retry; the day stays marked as loaded if it was
                // marked above.
                showAlertDialogMessage(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.no_comunication_message));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * configFilters runs first so filterArrayList exists before adapterFilter uses it. The adapter
     * is created once with the state labels, waiting list texts and button names current at that
     * moment; later calls hand it only the map.
     */
    private void setAdapterOnSuccess(String idGinasio) {
        configFilters();
        if (mainActivity != null && adapter == null) {
            adapter = new CustomRecyclerViewAdapter(linearLayoutManager, mainActivity, aulasDaSemana, idGinasio, this,
                    enterWaitingList, leaveWaitingList, waitingListIn, waitingListOut,
                    label1, label2, label3, label4, position, namePreReservationButton, nameReservationButton, nameLiveReservationButton);
            listHistory.setAdapter(adapter);
            listHistory.setLayoutManager(linearLayoutManager);
        } else {
            adapter.setItems(aulasDaSemana);
        }
        adapterFilter();
    }

    /**
     * Builds the order filters once from the order JSON, keeping ids 1 to 5 in named fields for
     * checkIfFilterActive2 and skipping other ids and malformed entries. Every call sorts the list
     * by Filter's own ordering and binds the order button again.
     */
    private void configOrder() {
        if(orderArrayList == null) {
            orderArrayList = new ArrayList<>();
            JSONObject jsonObject;
            for (int i = 0; i < order.length(); i++) {
                try {
                    jsonObject = order.getJSONObject(i);
                    JSONArray listOption = jsonObject.getJSONArray("listOptions");
                    int id = jsonObject.getInt("id");
                    ArrayList<FilterItem> filterItems = new ArrayList<>();
                    JSONObject jsonObjectOption;
                    for (int j = 0; j < listOption.length(); j++) {
                        jsonObjectOption = listOption.getJSONObject(j);
                        filterItems.add(new FilterItem(jsonObjectOption.getInt("id"), jsonObjectOption.getString("desc"), jsonObjectOption.getBoolean("selected")));
                    }

                    if (id == 1) {
                        hour = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
                        orderArrayList.add(hour);
                    } else if (id == 2) {
                        estudio = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
                        orderArrayList.add(estudio);
                    } else if (id == 3) {
                        modalidade = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
                        orderArrayList.add(modalidade);
                    } else if (id == 4) {
                        prof = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
                        orderArrayList.add(prof);
                    } else if (id == 5) {
                        duracao = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
                        orderArrayList.add(duracao);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Collections.sort(orderArrayList);
        // The button passes this wrapper of the list to the filters fragment as a Serializable
        // bundle argument, with orderFilter set to 1.
        FilterArrayList filterArrayListLocal = new FilterArrayList(orderArrayList);
        imageViewOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Remembered so that filter() updates the order indicator when this screen
                    // returns.
                    openFilter = 2;
                    Fragment filtersFrag = new VirtualGymFiltersFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("filterArrayList", filterArrayListLocal);
                    args.putInt("orderFilter", 1);
                    filtersFrag.setArguments(args);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.order_filter_label), false, filtersFrag);
                }catch (Exception e){}
            }
        });
    }



    Filter fav;
    Filter gym;
    Filter classes;
    Filter state;
    Filter hour;
    Filter prof;
    Filter estudio;
    Filter modalidade;
    Filter duracao;
    /**
     * On the first call builds the filter list from the filters JSON: id 1 favorites, id 2 gym
     * with the current gym preselected, id 3 activities taken from classesId and classesDesc with
     * nothing selected and its JSON options ignored, id 4 state, whose option texts also become
     * label1 to label3. Later calls only append activities not yet in the classes filter, and each
     * call sorts the list.
     */
    private void configFilters() {
        if (filterArrayList == null) {
            filterArrayList = new ArrayList<>();
        }
        if(!filterConfigered) {
            JSONObject jsonObject;
            for (int i = 0; i < filters.length(); i++) {
                try {
                    jsonObject = filters.getJSONObject(i);
                    JSONArray listOption = jsonObject.getJSONArray("listOptions");
                    int id = jsonObject.getInt("id");
                    ArrayList<FilterItem> filterItems = new ArrayList<>();
                    JSONObject jsonObjectOption;
                    for (int j = 0; j < listOption.length(); j++) {
                        jsonObjectOption = listOption.getJSONObject(j);
                        if (id == 4 && jsonObjectOption.getInt("id") == 1) {
                            label1 = jsonObjectOption.getString("desc");
                        } else if (id == 4 && jsonObjectOption.getInt("id") == 2) {
                            label2 = jsonObjectOption.getString("desc");
                        } else if (id == 4 && jsonObjectOption.getInt("id") == 3) {
                            label3 = jsonObjectOption.getString("desc");
                        }
                        if (id == 2) {
                            // Gym options are selected by comparison with the current gym id, not
                            // by their selected flag in the JSON.
                            filterItems.add(new FilterItem(jsonObjectOption.getInt("id"), jsonObjectOption.getString("desc"), jsonObjectOption.getInt("id") == idGinasio));
                        } else {
                            filterItems.add(new FilterItem(jsonObjectOption.getInt("id"), jsonObjectOption.getString("desc"), jsonObjectOption.getBoolean("selected")));
                        }
                    }

                    if (id == 1) {
                        fav = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
                        filterArrayList.add(fav);
                    } else if (id == 4) {
                        state = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
                        filterArrayList.add(state);
                    } else if (id == 2) {
                        gym = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
                        gym.isReservesGymFilter = true;
                        filterArrayList.add(gym);
                    } else if (id == 3) {
                                                ArrayList<FilterItem> classesItems = new ArrayList<>();
                        for (int j = 0; j < classesId.size(); j++) {
                            int id_a = classesId.get(j);
                            String desc = classesDesc.get(j);
                            classesItems.add(new FilterItem(id_a, desc, false));
                        }
                        classes = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), classesItems, jsonObject.getInt("order"));
                        filterArrayList.add(classes);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Collections.sort(filterArrayList);
            FilterArrayList filterArrayListLocal = new FilterArrayList(filterArrayList);
            // The filter button is bound only once, with the list wrapper built at that moment.
            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        openFilter = 1;
                        Fragment filtersFrag = new VirtualGymFiltersFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("filterArrayList", filterArrayListLocal);
                        filtersFrag.setArguments(args);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, filtersFrag);
                    }catch (Exception e){}
                }
            });
        }else{

            // Activities found in later responses are added as unselected options, and ids already
            // present keep their current state.
            if(classes != null) {
                for (int j = 0; j < classesId.size(); j++) {
                    int idAula = classesId.get(j);
                    String nomeAula = classesDesc.get(j);

                    boolean existe = false;
                    for (FilterItem filterItem :classes.filterItems) {
                        if(filterItem.id.equals(idAula))
                            existe = true;
                    }

                    if(!existe) {
                        FilterItem filterItem = new FilterItem(idAula, nomeAula, false);
                        classes.filterItems.add(filterItem);
                    }
                }
            }

        }
        Collections.sort(filterArrayList);
        filterConfigered = true;
    }
    /**
     * Refresh button: reloads the current day for the current gym with the progress dialog,
     * keeping the cached list on screen until the answer arrives.
     */
    public void update() {
        getAllClasses(String.valueOf(idGinasio), false);
    }


    /**
     * Reports whether the filter screen differs from its defaults. The gym defaults are first
     * reset to the preset gym from preferences, so choosing another gym counts as active. fav,
     * gym, classes and state must all exist, which needs ids 1 to 4 in the filters JSON.
     */
    private boolean checkIfFilterActive1() {
        int preClubSelected = prefs.getInt("preDefinedGymForReserves", 0);
        for (FilterItem item :gym.filterItems) {
            item.selectedOriginal = item.id.equals(preClubSelected) == true;
        }
        for (FilterItem item :fav.filterItems) {
            if(item.selectedOriginal != item.selected)  return true;
        }
        for (FilterItem item :gym.filterItems) {
            if(item.selectedOriginal != item.selected)  return true;
        }
        for (FilterItem item :classes.filterItems) {
            if(item.selectedOriginal != item.selected)  return true;
        }
        for (FilterItem item :state.filterItems) {
            if(item.selectedOriginal != item.selected)  return true;
        }
        return false;
    }

    /**
     * Same test for the order filters; if any of the five is missing, the indicator is treated as
     * inactive.
     */
    protected boolean checkIfFilterActive2() {
        if(hour == null || modalidade == null || estudio == null || prof == null || duracao == null) return false;
        if(hour.filterItems != null) {
            for (FilterItem item : hour.filterItems) {
                if (item.selectedOriginal != item.selected) return true;
            }
        }
        if(modalidade.filterItems != null) {
            for (FilterItem item : modalidade.filterItems) {
                if (item.selectedOriginal != item.selected) return true;
            }
        }
        if(estudio.filterItems != null) {
            for (FilterItem item : estudio.filterItems) {
                if (item.selectedOriginal != item.selected) return true;
            }
        }
        if(prof.filterItems != null) {
            for (FilterItem item : prof.filterItems) {
                if (item.selectedOriginal != item.selected) return true;
            }
        }
        if(duracao.filterItems != null) {
            for (FilterItem item : duracao.filterItems) {
                if (item.selectedOriginal != item.selected) return true;
            }
        }
        return false;
    }

    /**
     * Returns the id of the selected gym option, the last one when several are selected, or 0 when
     * none is selected or the gym filter does not exist yet.
     */
    public int getIdGinasio() {
        if(gym == null) return 0;
        int idFound = 0;
        for (FilterItem item: gym.filterItems){
            if(item.selected) idFound = item.id;
        }
        return idFound;
    }

    /**
     * Keeps the gym filter in step with the stored id, so exactly the options with that id end up
     * selected.
     */
    public void setIdGinasio(int idGinasio) {
        this.idGinasio = idGinasio;
        if(gym == null) return ;

        for (FilterItem item: gym.filterItems){
            item.selected = item.id == idGinasio;
        }
    }


    /**
     * Called when the filter or order screen returns. It refreshes the indicator of the screen
     * that was opened, then compares gym and ordering with the last request. Changing only
     * favorites keeps both equal and refilters locally; choosing another gym or ordering resets
     * every day and reloads the current one.
     */
    public void filter() {

        if(openFilter == 1){
            imageViewFilterAtive.setVisibility(checkIfFilterActive1() ? View.VISIBLE : View.GONE);
        }else if(openFilter == 2){
            imageViewFilterAtive2.setVisibility(checkIfFilterActive2() ? View.VISIBLE : View.GONE);
        }
        openFilter = 0;
        int idGinasio = getIdGinasio();
        // String equality works because getOrderJsonHasString builds the JSON exactly as
        // getOrderJson did, with the same keys in the same order.
        if(idGinasio == this.idGinasio && getOrderJsonHasString().equals(lastJson)){
            fromFilter = true;
            adapterFilter();
        }else{
            this.idGinasio = idGinasio;
            revertArray();
            getAllClasses(String.valueOf(this.idGinasio), true);
        }
    }

    /**
     * One-button message dialog; the button only closes it.
     */
    private void showAlertDialogMessage(String titulo, String message){
        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, titulo, message);
        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }
    /**
     * Prompt for a pending reservation. The positive button uses the reservation label when
     * modoPreReserva is 1 and the pre-reservation label otherwise; it moves to the class's day and
     * reserves it, while the negative button only moves to the day. The dialog is not shown while
     * the activity is finishing or detached.
     */
    private void showAlertDialogMessageReserve(String message, ArrayList<ClassesItem> classesItemList, ClassesItem classesItemS, int p, int a) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage(message);
        builder.setPositiveButton(ConstantsNew.modoPreReserva == 1 ? R.string.list_pt_reservations_8 : R.string.list_pt_reservations_3, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (classesItemList != null && classesItemS != null) {
                    // goToDay comes first because makePreReserve reads the date from position.
                    goToDay(p, a);
                    makePreReserve(classesItemS, null);
                }

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (classesItemList != null && classesItemS != null)
                    goToDay(p, a);
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        if(mainActivity != null && !mainActivity.isFinishing() && getActivity() != null) {
            alertDialog.show();
        }
    }

    /**
     * Pre-reserves a class. The body carries the member number, the date at position rather than
     * the item's own date, the client time to the hour and the class id. For codes 0, 2, 3 and 4
     * the dialog uses the server's title and message, else the message with a default title, else
     * a resource text naming the class; code 1 marks the item reserved locally and reloads. view
     * is re-enabled after a parsed response.
     */
    public void makePreReserve(ClassesItem currentItem, View view) {
                customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        StringEntity stringEntity = null;
        JSONObject object = new JSONObject();
        try {
            object.put("fk_numSocio", numSocio);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd HH", VirtualGymMainLoginActivity.getMyLocale());
            object.put("data_atividade", dateFormat.format(datasDisponiveis.get(position)));
            object.put("clientDateTime", formattedDate.format(Calendar.getInstance().getTime()));
            object.put("idFuncionariosAtividadesGrupo", currentItem.id_funcionariosAtividadesGrupo);

            stringEntity = new StringEntity(object.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String jsonString = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    if (view != null) {
                        view.setEnabled(true);
                    }
                    String currentItemNome = currentItem.nomeAtividade;
                    int success = Integer.parseInt(jsonObject.getString("successAddPreReservationOfClientToActivityGroupClasses"));
                    if (success == 0) {
                        if(jsonObject.has("message") && jsonObject.has("title")){
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        }else if(jsonObject.has("message")) {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                        }else
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message1) + currentItemNome + ".\n" + mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message2));
                    } else if (success == 2) {
                        if(jsonObject.has("message") && jsonObject.has("title")){
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        }else if(jsonObject.has("message")) {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                        }else
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message3) + currentItemNome + ".");
                    } else if (success == 3) {
                        if(jsonObject.has("message") && jsonObject.has("title")){
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        }else if(jsonObject.has("message")) {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                        }else
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message4) + currentItemNome + ".\n\n" + mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message5));
                    } else if (success == 4) {
                        if(jsonObject.has("message") && jsonObject.has("title")){
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        }else if(jsonObject.has("message")) {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                        }else
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message6) + currentItemNome + ".");
                    } else if (success == 1) {

                        if (jsonObject.has("message") && !jsonObject.getString("message").equals(""))
                            showAlertDialogMessage(jsonObject.has("title") ? jsonObject.getString("title") : "", jsonObject.getString("message"));

                        if (jsonObject.has("goalMessage")) {
                            MainActivity.goalMessage = jsonObject.getString("goalMessage");
                            LayoutUtilities.checkForGoalMessage(mainActivity);
                        }

                        // Local update so the list shows the reservation at once; the reload that
                        // follows replaces the item with server data.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
                        currentItem.setDataRegistoReserva(formatter.format(new Date()));
                        // With a registration date that is no longer "null", compareTo ranks the
                        // item ahead of unreserved classes.
                        currentItem.newOrder = -1;
                        currentItem.canPreReservateGroupClassNow = false;
                        currentItem.canPreReservateGroupClassNowMessage = "";
                        if (adapter != null) {
                            adapterFilter();
                        }
                        // Scrolls to the top, where compareTo places reserved classes.
                        listHistory.smoothScrollToPosition(0);

                        getAllClasses(String.valueOf(idGinasio), false);
                    } else if(jsonObject.has("message") && jsonObject.has("title")){
                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                    } else if(jsonObject.has("message")) {
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                    } else {
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message7) + currentItemNome + ".");
                    }
                    // On success the progress dialog stays up, since the reload's response closes
                    // it; every other outcome closes it here.
                    if (success == 1) {
                        getAllClasses(String.valueOf(idGinasio), false);
                    } else {
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On a transport failure the item is left unchanged and the adapter is notified so
                // the rows are redrawn.
                showAlertDialogMessage(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.pre_reserver_server_failure_message) + currentItem.nomeAtividade + ".\n" + mainActivity.getSafeString(R.string.pre_reserver_server_failure_message2));
                customProgres.hideProgress();
                if (view != null) {
                    view.setEnabled(true);
                }
                adapterNotifyDataSetChanged();
            }

        });
    }

    /**
     * Looks up the class by id among the adapter's current items and updates only the first match;
     * does nothing before the adapter exists.
     */
    public void updateWaitListOfItem(String id_funcionariosAtividadesGrupo, Integer idPreReservasListaEspera, Boolean updateAdapter) {
        if(adapter == null || adapter.items == null) return;
        for (ClassesItem classesItem : adapter.items) {
            if(classesItem.id_funcionariosAtividadesGrupo.equals(id_funcionariosAtividadesGrupo)){
                updateWaitListOfItem(classesItem, idPreReservasListaEspera, updateAdapter);
                return;
            }
        }
    }

    /**
     * idPreReservasListaEspera holds -1 while an add request is in flight, 0 when the member is
     * not on the waiting list, and the server's id after a successful add.
     */
    private void updateWaitListOfItem(ClassesItem classesItem, Integer idPreReservasListaEspera, Boolean updateAdapter) {
        classesItem.idPreReservasListaEspera = idPreReservasListaEspera;
        if(updateAdapter) adapterNotifyDataSetChanged();
    }

    /**
     * Marks a row as waiting for a server answer by storing tag on it. For a RelativeLayout, its
     * direct child with id linearLayoutPending is shown 200 ms later and animated when tag is
     * true, or hidden at once when false; other views only get the tag. Errors are swallowed.
     */
    public static void setDisableWaitingRequest(Boolean tag, final View view) {
        try {
            view.setTag(tag);
            if(view instanceof RelativeLayout){
                RelativeLayout rl = (RelativeLayout) view;
                for (int i = 0; i < rl.getChildCount(); i++) {
                    if(rl.getChildAt(i) instanceof LinearLayout && rl.getChildAt(i).getId() == R.id.linearLayoutPending){
                        final LinearLayout e = (LinearLayout) rl.getChildAt(i);
                        if(tag == true){
                            e.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    e.setVisibility(View.VISIBLE);
                                    setPendingAnimation(view, e);
                                }
                            }, 200);
                        }else{
                            e.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e){}
    }

    /**
     * One step of the three-dot pending animation. All dots turn light, then the dot after the one
     * that was dark turns dark: 1 to 2, 2 to 3, and 3 or none back to 1. A new step is posted
     * every 200 ms while the row's tag is true, so clearing the tag ends the loop.
     */
    private static void setPendingAnimation(final View view, final LinearLayout e) {
        ImageView i1 = null;
        ImageView i2 = null;
        ImageView i3 = null;
        Boolean tag = false;

        for (int i = 0; i < e.getChildCount(); i++) {
            if(e.getChildAt(i) instanceof ImageView && e.getChildAt(i).getId() == R.id.imageViewPending1) {
                i1 = (ImageView) e.getChildAt(i);
            }else if(e.getChildAt(i) instanceof ImageView && e.getChildAt(i).getId() == R.id.imageViewPending2) {
                i2 = (ImageView) e.getChildAt(i);
            }else if(e.getChildAt(i) instanceof ImageView && e.getChildAt(i).getId() == R.id.imageViewPending3) {
                i3 = (ImageView) e.getChildAt(i);
            }
        }
        if(i1 != null && i2 != null && i3 != null){
            Boolean s1 = (Boolean) i1.getTag();
            Boolean s2 = (Boolean) i2.getTag();
            Boolean s3 = (Boolean) i3.getTag();

            i1.setTag(tag);
            i2.setTag(tag);
            i3.setTag(tag);

            i1.setImageResource(R.drawable.circle_pending_light_grey);
            i2.setImageResource(R.drawable.circle_pending_light_grey);
            i3.setImageResource(R.drawable.circle_pending_light_grey);

            if(s1 != null && s1 == true){
                i2.setTag(true);
                i2.setImageResource(R.drawable.circle_pending_grey);
            }else if(s2 != null && s2 == true){
                i3.setTag(true);
                i3.setImageResource(R.drawable.circle_pending_grey);
            }else{
                i1.setTag(true);
                i1.setImageResource(R.drawable.circle_pending_grey);
            }
        }
        // The row's tag, not the dots' tags, decides whether the animation continues.
        if(view.getTag() instanceof Boolean && (Boolean) view.getTag() == true) {
            e.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setPendingAnimation(view, e);
                }
            }, 200);
        }
    }

    /**
     * Adds the member to a class's waiting list optimistically: the item gets -1 and the list
     * redraws before the request. Success stores the server id when one is returned; refusal or
     * any error shows a dialog and sets 0. In every outcome the row's pending state is cleared.
     */
    public void addToWaitingList(final ClassesItem classesItem, final View view) {
        StringEntity stringEntity = null;
        JSONObject object = new JSONObject();
        try {
            object.put("fk_numSocio", numSocio);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd HH", VirtualGymMainLoginActivity.getMyLocale());
            object.put("data_atividade", dateFormat.format(datasDisponiveis.get(position)));
            object.put("clientDateTime", formattedDate.format(Calendar.getInstance().getTime()));
            object.put("idFuncionariosAtividadesGrupo", classesItem.id_funcionariosAtividadesGrupo);

            stringEntity = new StringEntity(object.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Redrawn before the request so the row reflects the pending value at once.
        updateWaitListOfItem(classesItem, -1, true);
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=addClientToWaitingListOfGroupClass", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String jsonString = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // A success without idPreReservasListaEspera leaves the item at -1.
                    if(Integer.parseInt(jsonObject.getString("successAddClientToWaitingListOfGroupClass")) == 1){
                        if(jsonObject.has("idPreReservasListaEspera")){
                            updateWaitListOfItem(classesItem, jsonObject.getInt("idPreReservasListaEspera"), false);
                        }
                    }else{
                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        updateWaitListOfItem(classesItem, 0, true);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    updateWaitListOfItem(classesItem, 0, true);
                }
                setDisableWaitingRequest(false, view);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                updateWaitListOfItem(classesItem, 0, true);
                setDisableWaitingRequest(false, view);
            }

        });
    }

    private void adapterNotifyDataSetChanged() {
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Removes the member from the waiting list optimistically: the old id is saved, the item set
     * to 0 and redrawn, and the saved id is put back if the server refuses or the request fails.
     * The row's pending state is cleared in every outcome.
     */
    public void removeFromWaitingList(final ClassesItem classesItem, final View view) {

        StringEntity stringEntity = null;
        JSONObject object = new JSONObject();
        try {

            object.put("idPreReservasListaEspera", classesItem.idPreReservasListaEspera);

            stringEntity = new StringEntity(object.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept for the callbacks, which restore it when the removal does not go through.
        final int idAux = classesItem.idPreReservasListaEspera;
        updateWaitListOfItem(classesItem, 0, true);
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String jsonString = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    if(Integer.parseInt(jsonObject.getString("successRemoveClientFromWaitingListOfGroupClass")) != 1){
                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        updateWaitListOfItem(classesItem, idAux, true);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    updateWaitListOfItem(classesItem, idAux, true);
                }
                setDisableWaitingRequest(false, view);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                updateWaitListOfItem(classesItem, idAux, true);
                setDisableWaitingRequest(false, view);
            }
        });
    }

    /**
     * Asks the server to drop a class from favorites. Nothing changes here on success; on refusal
     * (success 0) or a transport failure the item is set back to "1" and redrawn, with the server
     * message or a resource text. Other success values leave the item untouched.
     */
    public void removeFromFav(final ClassesItem currentItem) {

        StringEntity stringEntity = null;
        JSONObject object = new JSONObject();
        try {
            object.put("fk_numSocio", numSocio);
            object.put("fk_idFuncionariosAtividadesGrupo", currentItem.id_funcionariosAtividadesGrupo);
            stringEntity = new StringEntity(object.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=removeGroupClassFromFavorites", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String jsonString = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    int success = Integer.parseInt(jsonObject.getString("successRemoveGroupClassFromFavorites"));
                    String currentItemNome = currentItem.nomeAtividade;
                    if (success == 0) {
                        if(jsonObject.has("message"))
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                        else
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_title), mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message1) + currentItemNome + mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message2) + "\n" + mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message3));
                        currentItem.favoritos = "1";
                        adapterNotifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_title), mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message1) + currentItem.nomeAtividade + mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message2) + "\n" + mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message3));
                currentItem.favoritos = "1";
                adapterNotifyDataSetChanged();
            }
        });
    }

    /**
     * Mirror of removeFromFav for adding: on refusal or failure the item is set back to "0" and
     * redrawn.
     */
    public void add2Fav(final ClassesItem currentItem) {
        StringEntity stringEntity = null;
        JSONObject object = new JSONObject();
        try {
            object.put("fk_numSocio", numSocio);
            object.put("fk_idFuncionariosAtividadesGrupo", currentItem.id_funcionariosAtividadesGrupo);
            stringEntity = new StringEntity(object.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=addGroupClassToFavorites", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String jsonString = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    int success = Integer.parseInt(jsonObject.getString("successAddGroupClassToFavorites"));
                    String currentItemNome = currentItem.nomeAtividade;
                    if (success == 0) {
                        if(jsonObject.has("message"))
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), jsonObject.getString("message"));
                        else
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_title), mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message1) + currentItemNome + mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message2) + "\n" + mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message3));
                        currentItem.favoritos = "0";
                        adapterNotifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_title), mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message1) + currentItem.nomeAtividade + mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message2) + "\n" + mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message3));
                currentItem.favoritos = "0";
                adapterNotifyDataSetChanged();
            }
        });
    }

    /**
     * Same Monday-based mapping as the parameterless getWeekDay, applied to a given Calendar day
     * constant; any other value, such as 0 or 8, gives -1.
     */
    private int getWeekDay(int dia_semana) {
        switch (dia_semana) {
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            case Calendar.SUNDAY:
                return 6;
        }
        return -1;
    }

    private void setScrollListener() {}

    /**
     * Holds one holiday entry as plain strings; the class is not static, so each instance needs an
     * enclosing fragment.
     */
    public class HolidaysItem {
        String diaFeriado;
        String descricaoFeriado;
        String horaAbertura;
        String horaEncerramento;

        HolidaysItem(String diaFeriado, String descricaoFeriado, String horaAbertura, String horaEncerramento) {
            this.diaFeriado = diaFeriado;
            this.descricaoFeriado = descricaoFeriado;
            this.horaAbertura = horaAbertura;
            this.horaEncerramento = horaEncerramento;
        }

        public String getDiaFeriado() {
            return diaFeriado;
        }

        public String getHoraAbertura() {
            return horaAbertura;
        }

        public String getHoraEncerramento() {
            return horaEncerramento;
        }
    }

    /**
     * One class occurrence as sent by the server. Most values stay as strings, and the text "null"
     * marks absent ones such as a missing reservation date. It can travel through a Parcel and
     * sorts reserved classes first, then by hour.
     */
    public static class ClassesItem implements Parcelable, Comparable<ClassesItem> {
        public String id_funcionariosAtividadesGrupo;
        public String dia_semana;
        public String hora;
        public String localAtividade;
        public String professorResponsavel;
        public String nomeAtividade;
        public String duracao;
        public String nome_imagem;
        public String gasto_calorico;
        String descricao_breve;
        public String descricao_longa;
        String intensidadeAula;
        public String code;
        public String lotacaoTotalPreReservas;
        public String data_atividade;
        public String dataRegistoReserva;
        public String totalPreReservas;
        public String favoritos;
        public String inicioPreReserva;
        public String inicioReserva;
        public String fimPreReserva;
        public String numFuncionario;
        public String lotacaoTotal;
        public String lotacaoTotalOnline;
        public Bitmap imagem;
        Bitmap imagemProf;
        public Integer id_AtividadesGrupo;
        /**
         * -1 while an add to the waiting list is pending, 0 when not on it, otherwise the server's
         * waiting list id.
         */
        public Integer idPreReservasListaEspera;
        public Integer fk_idReservasAtividadeGrupo;
        public Boolean canPreReservateGroupClassNow;
        public String canPreReservateGroupClassNowMessage;
        public Boolean showWaitingListButton = true;
        /**
         * Parallel lists filled by addLink: index i of liveDescs describes the link at index i of
         * liveLinks.
         */
        public ArrayList<String> liveLinks = new ArrayList<>();
        public ArrayList<String> liveDescs = new ArrayList<>();
        public String totalReservas;
        public String totalReservasOnline;
        Integer newOrder;
        public String dataBloqueioPreReservasMobile;
        String limiteMinutosPreReservasConsecutivas;
        /**
         * Defaults kept when the server omits the auto-reserve fields.
         */
        Integer showAutoReserveButton = 0;
        Integer fk_idPerfil = 0;
        String autoReserveButtonInLabel = "Entrar na Turma";
        String autoReserveButtonOutLabel = "Sair da Turma";
        String ultimaAlteracaoMedia = "dafault";
        String ultimaAlteracaoFotoProf = "dafault";
        String mainLabel = "";
        /**
         * Starts as the text "null" so compareTo can test it when the server sends no live
         * reservation.
         */
        String dataRegistoReservaLive = "null";
        public Integer fk_idReservasAtividadeGrupoLive = 0;

        /**
         * Stores each argument as given; getClassItemByJson passes null for both bitmaps and sets
         * the remaining fields after construction.
         */
        ClassesItem(String id_funcionariosAtividadesGrupo, String dia_semana, String hora, String localAtividade, String professorResponsavel, String nomeAtividade, String duracao, String nome_imagem, String gasto_calorico, String descricao_breve, String descricao_longa, String intensidadeAula, String code, String lotacaoTotalPreReservas, String data_atividade, String dataRegistoReserva, String totalPreReservas, String favoritos, String inicioPreReserva, String inicioReserva, String fimPreReserva, String numFuncionario, String lotacaoTotal, String dataBloqueioPreReservasMobile, String limiteMinutosPreReservasConsecutivas, Bitmap imagem, Bitmap imagemProf, Boolean canPreReservateGroupClassNow, String canPreReservateGroupClassNowMessage, Integer idPreReservasListaEspera, String totalReservas, String totalReservasOnline, Integer newOrder) {
            this.id_funcionariosAtividadesGrupo = id_funcionariosAtividadesGrupo;
            this.dia_semana = dia_semana;
            this.hora = hora;
            this.localAtividade = localAtividade;
            this.professorResponsavel = professorResponsavel;
            this.nomeAtividade = nomeAtividade;
            this.duracao = duracao;
            this.nome_imagem = nome_imagem;
            this.gasto_calorico = gasto_calorico;
            this.descricao_breve = descricao_breve;
            this.descricao_longa = descricao_longa;
            this.intensidadeAula = intensidadeAula;
            this.code = code;
            this.lotacaoTotalPreReservas = lotacaoTotalPreReservas;
            this.data_atividade = data_atividade;
            this.dataRegistoReserva = dataRegistoReserva;
            this.totalPreReservas = totalPreReservas;
            this.favoritos = favoritos;
            this.inicioPreReserva = inicioPreReserva;
            this.inicioReserva = inicioReserva;
            this.fimPreReserva = fimPreReserva;
            this.numFuncionario = numFuncionario;
            this.lotacaoTotal = lotacaoTotal;
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
            this.limiteMinutosPreReservasConsecutivas = limiteMinutosPreReservasConsecutivas;
            this.imagem = imagem;
            this.imagemProf = imagemProf;
            this.canPreReservateGroupClassNow = canPreReservateGroupClassNow;
            this.canPreReservateGroupClassNowMessage = canPreReservateGroupClassNowMessage;
            this.idPreReservasListaEspera = idPreReservasListaEspera;
            this.totalReservas = totalReservas;
            this.totalReservasOnline = totalReservasOnline;
            this.newOrder = newOrder;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, so a change to one method
         * must be mirrored in the other. ultimaAlteracaoMedia, ultimaAlteracaoFotoProf and
         * mainLabel are not parceled and come back with their initial values.
         */
        protected ClassesItem(Parcel in) {
            id_funcionariosAtividadesGrupo = in.readString();
            dia_semana = in.readString();
            hora = in.readString();
            localAtividade = in.readString();
            professorResponsavel = in.readString();
            nomeAtividade = in.readString();
            duracao = in.readString();
            nome_imagem = in.readString();
            gasto_calorico = in.readString();
            descricao_breve = in.readString();
            descricao_longa = in.readString();
            intensidadeAula = in.readString();
            code = in.readString();
            data_atividade = in.readString();
            dataRegistoReserva = in.readString();
            dataRegistoReservaLive = in.readString();
            favoritos = in.readString();
            fimPreReserva = in.readString();
            inicioReserva = in.readString();
            inicioPreReserva = in.readString();
            numFuncionario = in.readString();
            dataBloqueioPreReservasMobile = in.readString();
            limiteMinutosPreReservasConsecutivas = in.readString();
            imagem = in.readParcelable(Bitmap.class.getClassLoader());
            imagemProf = in.readParcelable(Bitmap.class.getClassLoader());
            // A nullable Integer is stored as a presence byte, 0 for null, followed by the value
            // only when present.
            if (in.readByte() == 0) {
                id_AtividadesGrupo = null;
            } else {
                id_AtividadesGrupo = in.readInt();
            }
            if (in.readByte() == 0) {
                idPreReservasListaEspera = null;
            } else {
                idPreReservasListaEspera = in.readInt();
            }
            if (in.readByte() == 0) {
                fk_idReservasAtividadeGrupo = null;
            } else {
                fk_idReservasAtividadeGrupo = in.readInt();
            }
            if (in.readByte() == 0) {
                fk_idReservasAtividadeGrupoLive = null;
            } else {
                fk_idReservasAtividadeGrupoLive = in.readInt();
            }
            byte canPreReservateGroupClassNowVal = in.readByte();
            // A Boolean uses one byte: 0 null, 1 true, 2 false; a stored 2 therefore reads back as
            // false.
            canPreReservateGroupClassNow = canPreReservateGroupClassNowVal == 0 ? null : canPreReservateGroupClassNowVal == 1;
            byte showWaitingListButtonVal = in.readByte();
            showWaitingListButton = showWaitingListButtonVal == 0 ? null : showWaitingListButtonVal == 1;
            canPreReservateGroupClassNowMessage = in.readString();
            liveLinks = in.createStringArrayList();
            liveDescs = in.createStringArrayList();
            lotacaoTotalPreReservas = in.readString();
            lotacaoTotal = in.readString();
            lotacaoTotalOnline = in.readString();
            totalPreReservas = in.readString();
            totalReservas = in.readString();
            totalReservasOnline = in.readString();
            if (in.readByte() == 0) {
                newOrder = null;
            } else {
                newOrder = in.readInt();
            }
            if (in.readByte() == 0) {
                showAutoReserveButton = null;
            } else {
                showAutoReserveButton = in.readInt();
            }
            if (in.readByte() == 0) {
                fk_idPerfil = null;
            } else {
                fk_idPerfil = in.readInt();
            }
            autoReserveButtonInLabel = in.readString();
            autoReserveButtonOutLabel = in.readString();
        }

        public void setDataRegistoReserva(String dataRegistoReserva) {
            this.dataRegistoReserva = dataRegistoReserva;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order here defines the parcel layout that the Parcel constructor reads.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id_funcionariosAtividadesGrupo);
            dest.writeString(dia_semana);
            dest.writeString(hora);
            dest.writeString(localAtividade);
            dest.writeString(professorResponsavel);
            dest.writeString(nomeAtividade);
            dest.writeString(duracao);
            dest.writeString(nome_imagem);
            dest.writeString(gasto_calorico);
            dest.writeString(descricao_breve);
            dest.writeString(descricao_longa);
            dest.writeString(intensidadeAula);
            dest.writeString(code);
            dest.writeString(data_atividade);
            dest.writeString(dataRegistoReserva);
            dest.writeString(dataRegistoReservaLive);
            dest.writeString(favoritos);
            dest.writeString(fimPreReserva);
            dest.writeString(inicioReserva);
            dest.writeString(inicioPreReserva);
            dest.writeString(numFuncionario);
            dest.writeString(dataBloqueioPreReservasMobile);
            dest.writeString(limiteMinutosPreReservasConsecutivas);
            dest.writeParcelable(imagem, flags);
            dest.writeParcelable(imagemProf, flags);
            if (id_AtividadesGrupo == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(id_AtividadesGrupo);
            }
            if (idPreReservasListaEspera == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(idPreReservasListaEspera);
            }
            if (fk_idReservasAtividadeGrupo == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(fk_idReservasAtividadeGrupo);
            }
            if (fk_idReservasAtividadeGrupoLive == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(fk_idReservasAtividadeGrupoLive);
            }
            // Encodes each Boolean as 0 for null, 1 for true and 2 for false.
            dest.writeByte((byte) (canPreReservateGroupClassNow == null ? 0 : canPreReservateGroupClassNow ? 1 : 2));
            dest.writeByte((byte) (showWaitingListButton == null ? 0 : showWaitingListButton ? 1 : 2));
            dest.writeString(canPreReservateGroupClassNowMessage);
            dest.writeStringList(liveLinks);
            dest.writeStringList(liveDescs);
            dest.writeString(lotacaoTotalPreReservas);
            dest.writeString(lotacaoTotal);
            dest.writeString(lotacaoTotalOnline);
            dest.writeString(totalPreReservas);
            dest.writeString(totalReservas);
            dest.writeString(totalReservasOnline);
            if (newOrder == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(newOrder);
            }
            if (showAutoReserveButton == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(showAutoReserveButton);
            }
            if (fk_idPerfil == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(fk_idPerfil);
            }
            dest.writeString(autoReserveButtonInLabel);
            dest.writeString(autoReserveButtonOutLabel);
        }

        /**
         * Appends to both lists together, keeping their indexes aligned.
         */
        public void addLink(String platform, String link) {
            liveDescs.add(platform);
            liveLinks.add(link);
        }

        /**
         * Ranks a class with a reservation (dataRegistoReserva other than "null") before one
         * without, then one with a live reservation before one without, then compares hora as
         * text. Text comparison puts "09:00" before "18:30", while "9:00" would sort after
         * "18:30".
         */
        @Override
        public int compareTo(ClassesItem o2) {
            if(!this.dataRegistoReserva.equals("null") && o2.dataRegistoReserva.equals("null"))
                return -1;
            if(this.dataRegistoReserva.equals("null") && !o2.dataRegistoReserva.equals("null"))
                return 1;

            if(!this.dataRegistoReservaLive.equals("null") && o2.dataRegistoReservaLive.equals("null"))
                return -1;
            if(this.dataRegistoReservaLive.equals("null") && !o2.dataRegistoReservaLive.equals("null"))
                return 1;
            return this.hora.compareTo(o2.hora);
        }

        /**
         * Required by Parcelable; rebuilds items through the Parcel constructor.
         */
        public static final Creator<ClassesItem> CREATOR = new Creator<ClassesItem>() {
            @Override
            public ClassesItem createFromParcel(Parcel in) {
                return new ClassesItem(in);
            }

            @Override
            public ClassesItem[] newArray(int size) {
                return new ClassesItem[size];
            }
        };
    }
}

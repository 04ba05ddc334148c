/*
 * Shows one day at a time of a trainer's bookable time for the logged-in member and turns server
 * answers into calendar events. The configuration request loads task types, gyms, filters and
 * booking limits, then builds the task chips and wakes the week view. The view's loader then asks
 * getEmployeeAvailability for each visible day, which parses durations, employees, reservations
 * and availability blocks into free slots, grey occupied runs and transparent fillers.
 * filterEvents merges those with the member's own reservations for the visible duration window and
 * caches the result under a day key made of year and day-of-year. Filter changes, arrows and
 * refreshes clear the caches and let the loader fetch again.
 */
package com.belvidex.Buganvilia.ptavailability;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.CustomWeekView;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.filters.Filtrable;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersSeeAllFragment;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.navigationdrawer.Receiver;
import com.belvidex.Buganvilia.schedule.VirtualGymScheduleDetailFragment;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Filtrable so the filter screens can hand their selections back through filter(), and
 * Receiver so receiveData() can ask for a reload that also jumps to a duration. Many fields are
 * static, so every instance shares them; onCreateView creates them again each time a view is
 * built.
 */
public class VirtualGymCheckPtAvailability extends Fragment implements Filtrable, Receiver{


    /**
     * Shared reservation lists by status, refilled day by day in getEmployeeAvailability. Before a
     * day's fresh reservations are added, that day's previous ones (tracked in
     * reservationsPerWeek) are removed from these lists, so other cached days keep their entries.
     * canceledReservations is only created and cleared in the code shown here.
     */
    public static List<Reservation> rejectedReservations;
    public static List<Reservation> pendingReservations;
    public static List<Reservation> pendingReservationsOfClient;
    public static List<Reservation> acceptedReservations;
    public static List<Reservation> canceledReservations;
    private HashMap<Calendar,Integer> allDayEvents;

    /**
     * Free availability blocks from the last responses, keyed by their schedule id
     * (idHorarioFuncionarios) and wrapped in a Reservation; a later response with the same id
     * overwrites the entry, and clearDataSets empties the map.
     */
    public static HashMap<Integer, Reservation> disp;
    /**
     * Gyms from the configuration response; each Filter holds the gym id both as idFiltro and as
     * descInt.
     */
    public static List<Filter> gyms;
    /**
     * Text shown once in a dialog by the next filterEvents pass that redraws the view, after which
     * it is set back to null.
     */
    public static String messageDialogNotificacao;
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatHourDataBase;
    SimpleDateFormat simpleDateFormatHour;
    SimpleDateFormat simpleDateFormatDayToShow;

    /**
     * Raw events per day, keyed by year and day-of-year joined as text, e.g. day 45 of year Y
     * gives Y followed by 45. eventsFiltered holds, under the same key, the list the loader
     * actually returns to the view.
     */
    private HashMap<String, List<WeekViewEvent>> events;
    private HashMap<String, List<WeekViewEvent>> eventsFiltered;

    /**
     * Transparent filler events grouped by the id of the accepted reservation they were built
     * beside; createBlank reads this map to drop a second filler that would overlap one already
     * made for the same reservation.
     */
    private HashMap<Integer, List<WeekViewEvent>> blankEvents;
    /**
     * Reservations parsed for each day key, one day per entry. getEmployeeAvailability uses it to
     * remove a day's old entries from the shared status lists before refilling them, and
     * filterEvents reads it to draw the member's own bookings.
     */
    private HashMap<String, List<Reservation>> reservationsPerWeek;
    private CustomWeekView mWeekView;
    /**
     * Duration options, sorted by minutes through Filter.compareTo. Only the indexes from
     * minDurationIndex to maxDurationIndex are drawn. The parser reads durations only while this
     * list is empty, so it is filled once per reload.
     */
    public static List<Filter> durations;
    /**
     * Trainers from the availability response, filled only while empty; the first one is the
     * fallback trainer when the server names none.
     */
    public static List<Filter> employees;
    /**
     * Next WeekViewEvent id; each event built increments it and nothing resets it, so ids stay
     * distinct across reloads.
     */
    private int lastID = 0;
    /**
     * Task types from the configuration response; idFiltro and descInt both hold fk_idTipoTarefa
     * and extraCond holds its tiposHorario.
     */
    private List<Filter> allTasks;

    /**
     * Binds the views, the preferences and the date formats. It has to run before configWeekView
     * and before any network callback, because they all read these fields. The trainer photo opens
     * the see-all selector for the trainer filter only after setFilters has built funcs with at
     * least one item; the selector receives the filter and selectOnClick set to true.
     */
    private void importAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        mWeekView =  v.findViewById(R.id.weekView);
        relativeLayoutNoProf =  v.findViewById(R.id.relativeLayoutNoProf);
        textViewDate =  v.findViewById(R.id.textViewDate);
        listViewFilterTasks =  v.findViewById(R.id.listViewFilterTasks);
        previousButton =  v.findViewById(R.id.previousButton);
        imageViewFilter =  v.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive =  v.findViewById(R.id.imageViewFilterAtive);
        nextButton =  v.findViewById(R.id.nextButton);
        previousButtonDurations =  v.findViewById(R.id.previousButtonDurations);
        nextButtonDurations =  v.findViewById(R.id.nextButtonDurations);
        imageViewDurationIcon =  v.findViewById(R.id.imageViewDurationIcon);
        textViewProfChoosen =  v.findViewById(R.id.textViewProfChoosen);
        editImageContainer =  v.findViewById(R.id.editImageContainer);
        profImage =  v.findViewById(R.id.profImage);
        relativeLayoutProfImage =  v.findViewById(R.id.relativeLayoutProfImage);
        // The same preferences file supplies numSocio here and the access token before each
        // request.
        prefs =  mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);


        // simpleDateFormatDisplay (yyyy-MM-dd) formats the requested day and compares two
        // Calendars by calendar day only; simpleDateFormatDataBase parses the server clock and
        // compares reservation bounds to the second.
        simpleDateFormatDisplay = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatHour = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDayToShow = new SimpleDateFormat("EEEE, dd/MM", VirtualGymMainLoginActivity.getMyLocale());

        relativeLayoutProfImage.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(funcs!=null && funcs.filterItems != null && funcs.filterItems.size()>0){
                    Fragment fragment = new VirtualGymFiltersSeeAllFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("filter", funcs);
                    bundle.putBoolean("selectOnClick", true);
                    fragment.setArguments(bundle);
                    mainActivity.changeFragment( mainActivity.getSafeString(R.string.ver_tudo), false, fragment);
                }
            }
        });
    }

    MainActivity mainActivity;
    private SharedPreferences prefs;
    private ImageView imageViewFilter;
    private ImageView imageViewFilterAtive;
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Order matters here. The collections exist before importAssets, prefs is bound before
     * numSocio is read, and the week view gets its loader before the configuration request, whose
     * callback calls notifyDatasetChanged. An idReservation argument makes that reservation's
     * suggestion screen open as soon as an availability response contains it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        View v = inflater.inflate( R.layout.pt_availability_calendar, container, false);
        mainActivity = (MainActivity) getActivity();
        events = new HashMap<>();
        eventsFiltered = new HashMap<>();
        blankEvents = new HashMap<>();
        reservationsPerWeek = new HashMap<>();
        acceptedReservations = new ArrayList<>();
        pendingReservations = new ArrayList<>();
        pendingReservationsOfClient = new ArrayList<>();
        rejectedReservations = new ArrayList<>();
        canceledReservations = new ArrayList<>();
        allDayEvents = new HashMap<>();
        durations = new ArrayList<>();
        employees = new ArrayList<>();
        disp = new HashMap<>();
        if(MainBottomMenuFragment.mainBottomMenuFragment != null){
            MainBottomMenuFragment.mainBottomMenuFragment. changeLinearLayoutMainBackground( false);
        }
        importAssets(v);
        numSocio = prefs.getString("numSocio","");
        configWeekView();
        if(getArguments()!=null && getArguments().containsKey("idReservation")) {
            idReservation = getArguments().getInt("idReservation", 0);
        }
        getCalendarAvailabilityConfigurationsForClients();
        setHasOptionsMenu(true);

        showMessage();
        return v;
    }

    /**
     * Shows a title and message left on MainActivity once, then clears both so a later view does
     * not show them again; nothing happens unless both are set.
     */
    public void showMessage(){
        if(mainActivity.Title != null && mainActivity.Message != null){
            showAlertDialogMessage( mainActivity.Title,  mainActivity.Message, true);
            mainActivity.Title = null;
            mainActivity.Message = null;
        }
    }

    /**
     * Sets up a one-day view and scrolls to the current hour. With the horizontal scroll speed at
     * zero, day changes go through the arrow buttons, which call goToDate.
     */
    public void configWeekView(){
        mWeekView.setWeekViewLoader(mWeekViewLoader);
        mWeekView.setOnEventClickListener(mEventClickListener);
        mWeekView.setNumberOfVisibleDays(1);
        mWeekView.setXScrollingSpeed(0.00f);
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        Double timeToScroll = Double.valueOf(new Date().getHours());
        mWeekView.goToHour(timeToScroll);
        setupDateTimeInterpreter(false,1);
        // These three hold the current moment until the configuration response resets them from
        // the server clock and its limits.
        todayAtMN = Calendar.getInstance();
        minDateToReserve = Calendar.getInstance();
        maxDateToReserve = Calendar.getInstance();
    }

    /**
     * Connects the week view to the per-day caches: the view asks for a period index for a day and
     * then loads events for that index.
     */
    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        // Besides computing the index, updates the date label, stores the shown day in currentDay
        // and refreshes the arrows, so every day change the view makes passes through here. The
        // index is the year, then 000, then the day-of-year, e.g. day 45 of year Y gives the
        // digits Y00045.
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            setDate(instance);
            currentDay =  instance;
            checkNavButtons();
            int nDay = instance.get(Calendar.DAY_OF_YEAR);
            double weekId = Integer.parseInt(instance.get(Calendar.YEAR)+"000"+nDay);
            return weekId;
        }

        // When onlyClear is false it returns an empty list. When it is true it returns the day's
        // cached filtered events, or, for an uncached day inside the window after configuration,
        // starts getEmployeeAvailability with loadWeek set and returns nothing for now. That
        // response stores the events and notifies the view, which then calls back here and finds
        // the cache.
        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean onlyClear) {
            String periodIndexS = String.valueOf(periodIndex);
            // The first four digits are the year; removing the year's text leaves the zero-padded
            // day, so Y00045 becomes 00045, which parses as 45.
            int year = Integer.parseInt(periodIndexS.substring(0,4));
            int day = Integer.parseInt(periodIndexS.replace(year+"",""));
            try {
                // RestClient.lang is split on the underscore into language and country for the
                // default Locale; any failure, such as a value without an underscore, is ignored.
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0],RestClient.lang.split("_")[1]));
            }catch (Exception e){}
            // Same key format as the id built in getEmployeeAvailability, so responses land where
            // this lookup reads.
            Boolean containsEvent = eventsFiltered.containsKey(""+year+day);
            List<WeekViewEvent> returnEvents;
            if(!onlyClear){
                returnEvents = new ArrayList<>();
            }else if(containsEvent) {
                returnEvents = eventsFiltered.get(""+year+day);
            }else{
                ArrayList<WeekViewEvent> toReturn  = new ArrayList<>();
                Calendar today = Calendar.getInstance();
                Calendar finalDate = Calendar.getInstance();
                finalDate.add(Calendar.DAY_OF_MONTH, nDaysVisibleToClient-1);
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(Calendar.YEAR,year);
                selectedDate.set(Calendar.DAY_OF_YEAR,day);
                // No request is made for days before now, for days after the last visible one
                // (today plus nDaysVisibleToClient minus one, six days ahead with the default 7),
                // or for any day before configuration finishes. selectedDate keeps the current
                // time of day, so today itself is not before today. Once durations are known, such
                // a day gets an empty raw list and filterEvents still draws any of the member's
                // reservations cached for it.
                if(selectedDate.before(today) || selectedDate.after(finalDate) || !configurationComplete){
                    toReturn = new ArrayList<>();
                    if(durationsComplete){
                        Calendar instanceEventDate = Calendar.getInstance();
                        instanceEventDate.set(Calendar.YEAR,year);
                        instanceEventDate.set(Calendar.DAY_OF_YEAR,day);
                        instanceEventDate.set(Calendar.HOUR,0);
                        instanceEventDate.set(Calendar.MINUTE,0);
                        instanceEventDate.set(Calendar.SECOND,0);
                        ArrayList<WeekViewEvent> arrayList = new ArrayList<>();
                        events.put(""+year+day, arrayList);
                        filterEvents(""+year+day,true);
                    }
                }else {
                    getEmployeeAvailability(year,day,true,false);
                }
                returnEvents = toReturn ;

            }
            return returnEvents;
        }
    };


    /**
     * Writes a confirmation status onto the reservation last opened by openTaskDetails. That
     * object is the one attached to the event, so the new status is seen the next time events are
     * filtered or clicked. Nothing happens if no details were opened.
     */
    public void updateReservationStatus(int state) {

        if (open != null) {
            open.fk_idStatusConfirmacao = state;

        }
    }

    Reservation open = null;

    /**
     * Event clicks are handled by a separate listener class that receives this fragment.
     */
    CustomWeekView.EventClickListener mEventClickListener = new VirtualGymCheckPtAvailabilityEventClickListener(this);

    /**
     * Opens the task details screen for an event's reservation. A global task status of 3 is sent
     * as status 4; otherwise the confirmation status is sent as it is. taskDesc is the description
     * of the task chip last bound as active. The reservation is kept in open so
     * updateReservationStatus can change it later.
     */
    final void openTaskDetails(final WeekViewEvent event){
        Fragment fragment = new VirtualGymScheduleDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("label1", taskDesc);
        bundle.putString("label2", (event.getReservation().nickname));
        bundle.putString("data", simpleDateFormatDisplay.format(event.getReservation().start.getTime()));
        bundle.putString("hour", simpleDateFormatHourDataBase.format(event.getReservation().start.getTime()));
        bundle.putString("duration", event.getReservation().duration + "'");
        bundle.putInt("id", event.getReservation().idTarefas);
        if(event.getReservation().fk_idStatusGlobalTarefas == 3){//cancelada
            bundle.putInt("idStatus", 4);
        }else {
            bundle.putInt("idStatus", event.getReservation().fk_idStatusConfirmacao);
        }

        bundle.putInt("podeConfirmarPresenca", event.getReservation().podeConfirmarPresenca);
        bundle.putBoolean("fromConfirmation", true);

        fragment.setArguments(bundle);
        mainActivity.changeFragment( mainActivity.getSafeString(R.string.events_details), false, fragment);
        open = event.getReservation();
    }

    /**
     * Asks the server to set suggestion state 4 for the reservation's idReservation. A success
     * flag of 1 with an empty message reloads through receiveData(null): parsing null fails inside
     * receiveData and is ignored, so the call only refreshes and does not move the duration
     * window. In every other case a dialog shows the server's text or a no-connection message.
     */
    final void updateState(final Reservation res){

        if (!customProgres.isShowing()) {
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        }

        // A JSONException while building the body is only printed, and the request is still sent
        // with whatever was put.
        JSONObject params = new JSONObject();
        try {
            params.put("idSugestion", res.idReservation);
            params.put("fk_idStatusSugestaoTarefa", 4 );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        entity = new StringEntity(params.toString(), "UTF-8");

        RestClient.postJson(getContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=changeSugestionState", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String s = new String(responseBody, StandardCharsets.UTF_8);
                JSONObject result;
                try {
                    result = new JSONObject(s);
                    int resultado = Integer.parseInt(result.getString("successChangeSugestionState"));
                    if (resultado == 1) {
                        if(result.getString( "message").equals("")) {
                            receiveData(null);//RECARREGA
                        }else{
                            showAlertDialogMessage(result.getString("title"), result.getString( "message"), true);
                        }
                    } else {
                        showAlertDialogMessage(result.getString("title"), result.getString("message"), false);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage( mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage( mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message), false);
            }
        });
    }

    /**
     * Id and label pair used for tasks, gyms, durations and employees; every construction here
     * passes the same number as idFiltro and descInt. Sorting compares descInt, which puts
     * durations in order of minutes, e.g. 60, 30, 45 become 30, 45, 60. extraCond holds a task's
     * tiposHorario, which is sent with each availability request.
     */
    public static class Filter implements Comparable<Filter>{
         public int idFiltro;
         public String descString;
         public Integer descInt;
         String extraCond;
        Filter(int idFiltro, int desc, String desc2){
            this.idFiltro = idFiltro;
            this.descInt = desc;
            this.descString = desc2;
        }
        Filter(int idFiltro, int desc, String desc2, String extraCond){
            this.idFiltro = idFiltro;
            this.descInt = desc;
            this.descString = desc2;
            this.extraCond = extraCond;
        }
        @Override
        public int compareTo(Filter o) {
            return Integer.compare(this.descInt, o.descInt);
        }
    }



    /**
     * Lets setDurationIcons run without being forced once per reload; its first pass with
     * durations present clears it, and clearDataSets sets it again.
     */
    private boolean firstTime = true;






    int modoPreReserva = 0;


    private String numSocio;
    /**
     * Trainer whose availability is requested. It stays null until the first availability
     * response, which takes the response's value, else the first employee, else "0". filter() and
     * a chip adapter with action 2 overwrite it.
     */
    private String numFuncionario;

    /**
     * Gym id; null until the configuration response or the gym filter sets it. The configuration
     * request sends it only when it is known.
     */
    private Integer fk_idGinasio;


    /**
     * configurationComplete is set once the configuration response has at least one task; before
     * that onLoad requests nothing. durationsComplete is set by each successful availability parse
     * and cleared by clearDataSets; it lets onLoad draw days outside the window from reservations
     * already cached.
     */
    private Boolean configurationComplete = false;
    private Boolean durationsComplete = false;
    /**
     * Start of the server's day: the server date with hour, minute and millisecond zeroed. Free
     * blocks that both start and end before it are skipped.
     */
    private Calendar todayAtMN;
    /**
     * Booking limits from the server clock. E.g. a server time of 10:00 with
     * limiteMinutosPreReservas 90 and limiteHorasPreReservas 48 gives a minimum of 11:30 the same
     * day and a maximum 48 hours after 10:00. Conflict-free slots outside that range get state -3
     * and the past colour.
     */
    private Calendar maxDateToReserve;
    private Calendar minDateToReserve;

    /**
     * Filter lists are requested only on the first availability request after a reset; the flag is
     * cleared as soon as that request is built.
     */
    private boolean getFilters = true;
    /**
     * Reservation to open on arrival, taken from the arguments; 0 means none. It is sent with
     * requests while set and reset once the reservation has been opened.
     */
    int idReservation = 0;
    /**
     * Loads task types, gyms, filter definitions and booking limits. The progress shown here stays
     * up until filterEvents hides it after the first day loads. It is hidden here on failure, on a
     * server refusal, on a parse error and when no task is offered. Only when tasks exist does it
     * build the task chips, mark configuration complete and notify the week view, which makes the
     * loader request the shown day.
     */
    private void getCalendarAvailabilityConfigurationsForClients() {

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RequestParams params = new RequestParams();
        params.put("numSocio",numSocio);
        if(fk_idGinasio != null){
            params.put("fk_idGinasio",fk_idGinasio);
        }
        // The stored access token is copied into RestClient before the request; if none is stored,
        // the text accessToken is sent instead.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString( "accessToken", "accessToken");
        RestClient.get( "apiTaskSugestions.php?method=getCalendarAvailabilityConfigurationsForClients", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String s = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject response = new JSONObject(s);

                    if (Integer.valueOf(response.getInt("successGetCalendarAvailabilityConfigurationsForClients")) == 1) {
                        if(response.has("filters")){
                            filters1 = response.getJSONArray("filters");
                        }
                        allTasks = new ArrayList<>();
                        JSONArray availableTasks = new JSONArray();
                        if(response.has("availableTasks")) {
                            availableTasks = response.getJSONArray("availableTasks");
                        }
                        // Each task keeps its type id twice and carries tiposHorario as extraCond
                        // for the availability requests.
                        for (int i = 0; i < availableTasks.length(); i++) {
                            JSONObject victim = availableTasks.getJSONObject(i);
                            Filter temp = new Filter(victim.getInt("fk_idTipoTarefa"), victim.getInt("fk_idTipoTarefa"),  victim.getString("descricao"),victim.getString("tiposHorario"));
                            allTasks.add(temp);
                        }
                        if(response.has("fk_idGinasio")) {
                            fk_idGinasio = response.getInt("fk_idGinasio");
                        }
                        gyms = new ArrayList<>();
                        JSONArray allGyms = new JSONArray();
                        if(response.has("allGyms")) {
                            allGyms = response.getJSONArray("allGyms");
                        }
                        for (int i = 0; i < allGyms.length(); i++) {
                            JSONObject victim = allGyms.getJSONObject(i);
                            Filter temp = new Filter(victim.getInt("idGinasio"), victim.getInt("idGinasio"),  victim.getString("descricao"));
                            gyms.add(temp);
                        }
                        try {
                            if(response.has("limites")) {
                                JSONObject limites = response.getJSONObject("limites");
                                // A date that fails to parse is printed and leaves the previous
                                // limits in place; a JSON error in the limits is handled by the
                                // outer catch instead, and that skips the task chips.
                                Date dateServidor = simpleDateFormatDataBase.parse(limites.getString("dataServidor"));
                                todayAtMN.setTime(dateServidor);
                                todayAtMN.set(Calendar.HOUR_OF_DAY,0);
                                todayAtMN.set(Calendar.MINUTE,0);
                                todayAtMN.set(Calendar.MILLISECOND,0);
                                minDateToReserve.setTime(dateServidor);
                                minDateToReserve.add(Calendar.MINUTE,limites.getInt("limiteMinutosPreReservas"));
                                maxDateToReserve.setTime(dateServidor);
                                maxDateToReserve.add(Calendar.HOUR_OF_DAY,limites.getInt("limiteHorasPreReservas"));
                                nDaysVisibleToClient = limites.getInt("maxVisibleDaysForClient");
                                modoPreReserva = limites.getInt("modoPreReserva");
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                        // The chips must exist before the view is notified, because
                        // getEmployeeAvailability returns early while customAdapterFilterForTasks
                        // is null.
                        if(availableTasks.length() != 0) {
                            configHorizontalTaskFilters();
                            mWeekView.notifyDatasetChanged();
                            configurationComplete = true;
                            checkNavButtons();
                        } else {
                            customProgres.hideProgress();
                        }
                    } else {
                        showAlertDialogMessage(response.getString("title"), response.getString("message"), true);
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage( mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message), true);
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage( mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message), true);
                customProgres.hideProgress();
            }

        });
    }
    /**
     * Window of duration indexes drawn, both ends inclusive and three wide (maxVisibleDurations).
     * E.g. with five durations it moves 0-2, 1-3, 2-4. A chip tap resets it to 0-2, and
     * getDurationIDOfReservation lowers the upper end when fewer durations exist.
     */
    int minDurationIndex = 0;
    int maxDurationIndex = 2;
    int maxVisibleDurations = 3;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView previousButtonDurations;
    private ImageView nextButtonDurations;
    private RelativeLayout editImageContainer;
    private TextView textViewProfChoosen;
    private ImageView profImage;
    private RelativeLayout relativeLayoutProfImage;
    private RelativeLayout relativeLayoutNoProf;
    private RecyclerView listViewFilterTasks;
    private ImageView imageViewDurationIcon;
    private TextView textViewDate;

    /**
     * Enables the day arrows around currentDay. Previous works while the previous day is not
     * before now or falls on today's date; next works while the next day is not after the last
     * visible day or falls on that date. The formatted yyyy-MM-dd comparison catches the boundary
     * day whatever its time of day. With 7 visible days, on today plus six the next day falls
     * after the limit, so the arrow gets the dim image and no listener.
     */
    private void checkNavButtons(){
        if(currentDay == null){
            return;
        }
        Calendar today = Calendar.getInstance();
        Calendar finalDate = Calendar.getInstance();
        finalDate.add(Calendar.DAY_OF_MONTH, nDaysVisibleToClient-1);

        Calendar prevDate = Calendar.getInstance();
        prevDate.setTime(currentDay.getTime());
        prevDate.add(Calendar.DATE, -1);

        if(!prevDate.before(today) || simpleDateFormatDisplay.format(prevDate.getTime()).equals(simpleDateFormatDisplay.format(today.getTime()))){
            previousButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Moves the view, the label and the data together. loadWeek false means no
                    // progress and no neighbour requests; clearEvents true keeps the day's old
                    // lists until the new answer replaces them and makes that answer redraw.
                    Calendar prevDate2 = Calendar.getInstance();
                    prevDate2.setTime(currentDay.getTime());
                    prevDate2.add(Calendar.DATE, -1 );
                    mWeekView.goToDate(prevDate2);
                    setDate(prevDate2);
                    getEmployeeAvailability(prevDate2.get(Calendar.YEAR), prevDate2.get(Calendar.DAY_OF_YEAR), false, true);
                }
            });
            previousButton.setImageResource(R.drawable.seta_agenda_prev_60);
        }else{
            previousButton.setOnClickListener( null);
            previousButton.setImageResource(R.drawable.seta_agenda_prev_235);
        }

        Calendar nextDate = Calendar.getInstance();
        nextDate.setTime(currentDay.getTime());
        nextDate.add(Calendar.DATE, 1);

        if(!nextDate.after(finalDate) || simpleDateFormatDisplay.format(nextDate.getTime()).equals(simpleDateFormatDisplay.format(finalDate.getTime()))) {
            nextButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Calendar nextDate2 = Calendar.getInstance();
                    nextDate2.setTime(currentDay.getTime());
                    nextDate2.add(Calendar.DATE, 1);
                    mWeekView.goToDate(nextDate2);
                    setDate(nextDate2);
                    getEmployeeAvailability(nextDate2.get(Calendar.YEAR), nextDate2.get(Calendar.DAY_OF_YEAR), false, true);
                }
            });
            nextButton.setImageResource(R.drawable.seta_agenda_next_60);
        }else{
            nextButton.setOnClickListener(null);
            nextButton.setImageResource(R.drawable.seta_agenda_next_235);
        }
    }
    Calendar currentDay;
    /**
     * Writes the shown day as a full weekday with day and month into the header label.
     */
    private void setDate(Calendar c){
        textViewDate.setText(simpleDateFormatDayToShow.format(c.getTime()));
    }

   private ArrayList<com.belvidex.Buganvilia.filters.Filter> filterArrayList;
    /**
     * Moves the duration window one step and redraws every cached day from its raw events without
     * a new request. The arrow listeners that call these two methods are set only while a step
     * that way is possible.
     */
    public void goToNextDurations() {
        minDurationIndex ++;
        maxDurationIndex ++;
        setDurationIcons(true);
        filterAllDays();
    }
    public void goToPrevDurations() {
        minDurationIndex--;
        maxDurationIndex--;
        setDurationIcons(true);
        filterAllDays();
    }
    CustomHorizontalFilterAdapter customAdapterFilterForTasks;
    private void setDurationIcons(){
        setDurationIcons(false);
    }
    /**
     * Runs once per reload unless forced. With three or fewer durations the arrows and the
     * duration icon are hidden. With more, each arrow gets the active image and a listener only
     * while the window can move that way, and the dim image with no listener at the limit. With no
     * durations it returns before clearing firstTime, so a later call tries again.
     */
    private void setDurationIcons(Boolean forceRefresh){
        if(firstTime || forceRefresh) {
            if(durations.size()==0){
                return;
            }
            if(durations.size()>maxVisibleDurations) {
                imageViewDurationIcon.setVisibility(View.VISIBLE);

                if(maxDurationIndex == durations.size()-1) {
                    nextButtonDurations.setVisibility(View.VISIBLE);
                    nextButtonDurations.setImageResource(R.drawable.seta_agenda_next_235);
                    nextButtonDurations.setOnClickListener(null);
                }
                if(minDurationIndex > 0) {
                    previousButtonDurations.setVisibility(View.VISIBLE);
                    previousButtonDurations.setImageResource(R.drawable.direita_60);
                    previousButtonDurations.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The arrow is disabled while the shift and refilter run, and enabled
                            // again right after.
                            view.setEnabled(false);
                            goToPrevDurations();
                            view.setEnabled(true);
                        }
                    });
                }

                if(minDurationIndex == 0) {
                    previousButtonDurations.setVisibility(View.VISIBLE);
                    previousButtonDurations.setImageResource(R.drawable.seta_agenda_next_235);
                    previousButtonDurations.setOnClickListener(null);
                }
                if(maxDurationIndex < durations.size()-1) {
                    nextButtonDurations.setVisibility(View.VISIBLE);
                    nextButtonDurations.setImageResource(R.drawable.direita_60);
                    nextButtonDurations.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setEnabled(false);
                            goToNextDurations();
                            view.setEnabled(true);
                        }
                    });
                }
            }else{
                nextButtonDurations.setVisibility(View.GONE);
                previousButtonDurations.setVisibility(View.GONE);
                imageViewDurationIcon.setVisibility(View.GONE);
            }
            firstTime = false;
        }
    }
    /**
     * Number of days from today the member may browse; 7 until the configuration limits set it.
     */
    private int nDaysVisibleToClient = 7;
    /**
     * Each day is filtered with clearEvents true, so every cached day notifies the view and hides
     * the progress.
     */
    public void filterAllDays(){
        for(String key :  events.keySet()){
            filterEvents(key, true);
        }
    }

    /**
     * Requests one day's availability for the active task, gym and trainer and turns it into
     * events under that day key. loadWeek shows progress and, on success, chains requests for up
     * to six following days inside the window. clearEvents chooses whether the day's old lists are
     * emptied now (false) or when the answer arrives (true); true also makes filterEvents redraw.
     * Nothing happens before the task chips exist.
     */
    public void getEmployeeAvailability(final int year, final int dayOfYear, final boolean loadWeek, final boolean clearEvents){
        if(customAdapterFilterForTasks == null){
            return;
        }
        if(!customProgres.isShowing() && loadWeek) {
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        }
        final String id = ""+year+dayOfYear;
        if(!clearEvents) {
            if (events.containsKey(id))
                events.get(id).clear();
            if (eventsFiltered.containsKey(id))
                eventsFiltered.get(id).clear();
        }

        // Server date-time format used to parse every date in the response.
        final SimpleDateFormat formatDataSave = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
        calendar.set(Calendar.YEAR, year);
        String data = simpleDateFormatDisplay.format(calendar.getTime());

        RequestParams params = new RequestParams();
        if(idReservation!=0){
            params.put("idReservation",idReservation);
        }
        params.put("numSocio",numSocio);
        params.put("fk_idGinasio",fk_idGinasio);
        // Kept so onSuccess can drop an answer that arrives after the member picked another task.
        final Integer fk_idTipoTarefa = customAdapterFilterForTasks.activeFilter.idFiltro;
        params.put("fk_idTipoTarefa",fk_idTipoTarefa );
        params.put("tiposHorario",customAdapterFilterForTasks.activeFilter.extraCond );
        // inicio and fim are the same yyyy-MM-dd day, so each request covers one day; occupied
        // blocks are asked for too.
        params.put("inicio",data );
        params.put("fim",data );
        params.put("getOcupiedBlocks",1 );
        if(numFuncionario != null) {
            params.put("numFuncionario", numFuncionario);
        }

        if(getFilters){
            params.put("getFilters",1);
        }else{
            params.put("getFilters",0);
        }
        getFilters = false;

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString( "accessToken", "accessToken");
        RestClient.get( "apiTaskSugestions.php?method=getEmployeeAvailabilityForTaskAndClient", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A stale answer for a task no longer active is ignored completely.
                if(  !fk_idTipoTarefa.equals(customAdapterFilterForTasks.activeFilter.idFiltro)){
                    return;
                }

                // The chained days are checked against the window using currentDay plus i but are
                // requested as dayOfYear plus i in the same year, with loadWeek and clearEvents
                // both false, so they neither chain further nor redraw.
                if(loadWeek) {
                    for (int i = 1; i < 7; i++) {
                        Calendar date = Calendar.getInstance();
                        date.setTime(currentDay.getTime());
                        date.add(Calendar.DAY_OF_YEAR, i);
                        Calendar finalDate = Calendar.getInstance();
                        finalDate.add(Calendar.DAY_OF_MONTH, nDaysVisibleToClient-1);
                        if(!date.after(finalDate)){
                            getEmployeeAvailability(year, dayOfYear + i, false, false);
                        }
                    }
                }
                String idReserv = id;
                // The day's reservation list must exist before the undo loop and the parse below
                // read it.
                if(!reservationsPerWeek.containsKey(idReserv)){
                    reservationsPerWeek.put(idReserv, new ArrayList<Reservation>());
                }
                String s = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject response = new JSONObject(s);
                    if (Integer.valueOf(response.getInt("successGetEmployeeAvailabilityForTaskAndClient")) == 1) {

                        if(response.has( "filters")) {
                            filters2 = response.getJSONArray("filters");
                        }

                        List<WeekViewEvent> newEvents = new ArrayList<>();
                        JSONArray durationsJson = new JSONArray();
                        // Durations and employees are read only while the shared lists are empty,
                        // so later days in the same reload reuse the first answer; sorting an
                        // already sorted list leaves it unchanged.
                        if(response.has( "durations") && durations.isEmpty()) {
                            durationsJson = response.getJSONArray("durations");
                        }
                        for (int i = 0; i < durationsJson.length(); i++) {
                            JSONObject victim = durationsJson.getJSONObject(i);
                            Filter temp = new Filter(victim.getInt("duracao"), victim.getInt("duracao"),  victim.getString("descricao"));
                            durations.add(temp);
                        }
                        Collections.sort(durations);

                        JSONArray employeesJson = new JSONArray();
                        if(response.has( "getEmployees") && employees.isEmpty()) {
                            employeesJson = response.getJSONArray("getEmployees");
                        }
                        for (int i = 0; i < employeesJson.length(); i++) {
                            JSONObject victim = employeesJson.getJSONObject(i);
                            Filter temp = new Filter(victim.getInt("numFuncionario"), victim.getInt("numFuncionario"),  victim.getString("nickname"));
                            employees.add(temp);
                        }

                        durationsComplete = true;

                        // The server sends the text null when it names no trainer.
                        if(response.has( "numFuncionario") && !response.getString("numFuncionario").equals("null")) {
                            VirtualGymCheckPtAvailability.this.numFuncionario = response.getString("numFuncionario");
                        }else{
                            if(!employees.isEmpty()) {
                                numFuncionario = String.valueOf( employees.get(0).idFiltro);
                            }else {
                                numFuncionario = "0";
                            }
                        }
                        JSONArray reservations = new JSONArray();
                        if(response.has( "reservations")) {
                            reservations = response.getJSONArray("reservations");
                        }
                        // Removes this day's previous reservations from the shared status lists
                        // before adding the fresh ones, so a refetch does not add them twice while
                        // other days keep theirs.
                        for(Reservation res : reservationsPerWeek.get(idReserv)) {
                            VirtualGymCheckPtAvailability.acceptedReservations.remove(res);
                            VirtualGymCheckPtAvailability.pendingReservations.remove(res);
                            VirtualGymCheckPtAvailability.pendingReservationsOfClient.remove(res);
                            VirtualGymCheckPtAvailability.rejectedReservations.remove(res);
                        }
                        reservationsPerWeek.get(idReserv).clear();
                        for (int i = 0; i < reservations.length(); i++) {
                            JSONObject victim = reservations.getJSONObject(i);
                            // dataOriginal may be the text null; every other date is parsed
                            // directly, and a ParseException goes to the catch below with a
                            // no-connection dialog.
                            Date dateStart = formatDataSave.parse(victim.getString("dataInicio"));
                            Date originalStart = null;
                            if(!victim.getString("dataOriginal").equals("null")) {
                                originalStart = formatDataSave.parse(victim.getString("dataOriginal"));
                            }
                            Date dateActivation = formatDataSave.parse(victim.getString("dataAtivacao"));
                            int idDuration = victim.getInt("idDuracao");
                            int duration = victim.getInt("duracao");
                            int state = victim.getInt("state");
                            int idReservation = victim.getInt("id");
                            int numSocio = victim.getInt("fk_numSocio");
                            int numFuncionario = victim.getInt("fk_numFuncionario");
                            String nickname = victim.getString("nickname");
                            Calendar calendarStart = Calendar.getInstance();
                            calendarStart.setTime(dateStart);
                            Calendar calendarActivation = Calendar.getInstance();
                            calendarActivation.setTime(dateActivation);
                            Calendar calendarEnd = Calendar.getInstance();
                            calendarEnd.setTime(dateStart);
                            calendarEnd.add(Calendar.MINUTE, duration);
                            Reservation res = new Reservation(idReservation, calendarActivation, calendarStart, calendarEnd, idDuration, duration, state, numSocio, numFuncionario);
                            // When the screen was opened for a reservation, finding it calls
                            // closeCurrentFragment and opens its suggestion screen; resetting
                            // idReservation keeps later loads from opening it again.
                            if (VirtualGymCheckPtAvailability.this.idReservation == res.idReservation) {
                                mainActivity.closeCurrentFragment(null, null);
                                startDetailsActivity(res, idReservation);
                                VirtualGymCheckPtAvailability.this.idReservation = 0;
                            }
                            // Task fields are read only when these four values are not the text
                            // null. A failure on any of them, including fk_idStatusGlobalTarefas,
                            // is swallowed and leaves the fields assigned so far.
                            if (!victim.getString("fk_idTarefas").equals("null") &&
                                    !victim.getString("fk_idStatusTarefa").equals("null") &&
                                    !victim.getString("fk_idStatusConfirmacao").equals("null") &&
                                    !victim.getString("podeConfirmarPresenca").equals("null")) {
                                try {
                                    res.idTarefas = Integer.parseInt(victim.getString("fk_idTarefas"));
                                    res.statusTarefas = Integer.parseInt(victim.getString("fk_idStatusTarefa"));
                                    res.fk_idStatusGlobalTarefas = Integer.parseInt(victim.getString("fk_idStatusGlobalTarefas"));
                                    res.fk_idStatusConfirmacao = victim.getInt("fk_idStatusConfirmacao");
                                    res.podeConfirmarPresenca = victim.getInt("podeConfirmarPresenca");

                                } catch (Exception ex) {
                                }
                            }
                            if(victim.has( "correctMenu")){
                                res.correctMenu = victim.getInt("correctMenu");
                            }
                            if (originalStart != null && state == -4) {
                                Calendar calendarOriginalStart = Calendar.getInstance();
                                calendarOriginalStart.setTime(originalStart);
                                Calendar calendarEndOriginal = Calendar.getInstance();
                                calendarEndOriginal.setTime(originalStart);
                                calendarEndOriginal.add(Calendar.MINUTE, duration);
                                res.startOriginal = calendarOriginalStart;
                                res.endOriginal = calendarEndOriginal;
                            }
                            res.nickname = nickname;
                            if(victim.has("fk_idTarefas") && !victim.getString("fk_idTarefas").equals("null")) {
                                res.fk_idTarefas = victim.getInt("fk_idTarefas");
                            }

                            // States 1 and -4 count as accepted for everyone. State 2 is pending,
                            // and also the member's own pending when fk_numSocio equals numSocio.
                            // State 3 is kept only for the member's own rejections. An own state 4
                            // and any other state reach no status list, but every reservation
                            // still goes into the day's list.
                            if(state == 1 || state == -4){
                                VirtualGymCheckPtAvailability.acceptedReservations.add(res);

                            }else if(state == 2) {
                                VirtualGymCheckPtAvailability.pendingReservations.add(res);
                                if(Integer.parseInt(VirtualGymCheckPtAvailability.this.numSocio) == res.fk_numSocio) {
                                    VirtualGymCheckPtAvailability.pendingReservationsOfClient.add(res);
                                }
                            }else if(state == 4 && Integer.parseInt(VirtualGymCheckPtAvailability.this.numSocio) == res.fk_numSocio) {

                           }else if(state == 3 && Integer.parseInt(VirtualGymCheckPtAvailability.this.numSocio) == res.fk_numSocio) {
                                VirtualGymCheckPtAvailability.rejectedReservations.add(res);
                            }
                            reservationsPerWeek.get(idReserv).add(res);
                        }

                        JSONArray getAvailability = new JSONArray();
                        if(response.has( "getAvailability")) {
                            getAvailability = response.getJSONArray("getAvailability");
                        }
                        // First pass: consecutive occupied blocks that do not match an accepted
                        // reservation's start and end exactly are merged into one grey event. A
                        // free block, or an occupied block that matches, closes the run. E.g.
                        // occupied 09:00-09:30 and 09:30-10:00 followed by free 10:00-11:00 give
                        // one grey event from 09:00 to 10:00. Closed runs also go into
                        // oldReservations so the second pass treats them as taken.
                        WeekViewEvent pending = null;
                        ArrayList <Reservation> oldReservations = new ArrayList<>();
                        for (int i = 0; i < getAvailability.length(); i++) {
                            JSONObject victim = getAvailability.getJSONObject(i);
                            String start = victim.getString("start");
                            String end = victim.getString("end");
                            Integer idHorarioFuncionarios = victim.getInt("idHorarioFuncionarios");

                            Calendar calendarStart = Calendar.getInstance();
                            Date dateStart = formatDataSave.parse(start);
                            Date originalStart = formatDataSave.parse(start);
                            calendarStart.setTime(dateStart);

                            Calendar calendarEnd = Calendar.getInstance();
                            Date dateEnd = formatDataSave.parse(end);
                            calendarEnd.setTime(dateEnd);

                            boolean remove = true;
                            if(victim.has("ocupied") && victim.getInt("ocupied") == 1) {
                                for (Reservation res : VirtualGymCheckPtAvailability.acceptedReservations) {
                                    if (simpleDateFormatDataBase.format(res.start.getTime()).equals(simpleDateFormatDataBase.format(calendarStart.getTime())) &&
                                            simpleDateFormatDataBase.format(res.end.getTime()).equals(simpleDateFormatDataBase.format(calendarEnd.getTime()))) {
                                        remove = false;
                                    }
                                }
                                if (remove) {
                                    if (pending == null) {
                                        // The grey event is created with the label flag, cont 0,
                                        // no key and duration -1.
                                        pending = createBlank(calendarStart, calendarEnd,true,0,null,-1,R.color.grey_color_trainning);
                                    } else {
                                        pending.setEndTime(calendarEnd);
                                    }
                                } else {
                                    if (pending != null) {
                                        newEvents.add(pending);
                                        oldReservations.add(pending.getReservation());
                                        pending = null;
                                    }else{
                                        continue;
                                    }
                                }
                            } else {
                                if (pending != null) {
                                    newEvents.add(pending);
                                    oldReservations.add(pending.getReservation());
                                    pending = null;
                                }else{
                                    continue;
                                }
                            }
                        }
                        // Second pass: each free block that does not lie wholly before the
                        // server's day start is cut, for each duration in turn, into back-to-back
                        // slots. cont is the duration's index in the sorted list; slot starts are
                        // shifted by that many milliseconds, so slots of different durations
                        // starting at the same minute have distinct start times.
                        for (int i = 0; i < getAvailability.length(); i++) {
                            JSONObject victim = getAvailability.getJSONObject(i);
                            String start = victim.getString("start");
                            String end = victim.getString("end");
                            Integer idHorarioFuncionarios = victim.getInt("idHorarioFuncionarios");

                            Calendar calendarStart = Calendar.getInstance();
                            Date dateStart = formatDataSave.parse(start);
                            Date originalStart = formatDataSave.parse(start);
                            calendarStart.setTime(dateStart);

                            Calendar calendarEnd = Calendar.getInstance();
                            Date dateEnd = formatDataSave.parse(end);
                            calendarEnd.setTime(dateEnd);

                            if( victim.has("ocupied") && victim.getInt("ocupied") == 1){
                                continue;
                            }
                            if (calendarStart.before(todayAtMN) && calendarEnd.before(todayAtMN)) {
                                continue;
                            }

                            int cont = 0;
                            for (Filter duration : durations) {
                                int idDuration = duration.idFiltro;
                                int minutDuration = duration.descInt;

                                Date dateStart2 = formatDataSave.parse(start);
                                Calendar calendarStart2 = Calendar.getInstance();
                                calendarStart2.setTime(dateStart2);
                                Calendar calendarEnd2 = Calendar.getInstance();
                                calendarEnd2.setTime(dateStart2);
                                calendarEnd2.add(Calendar.MINUTE, minutDuration);
                                boolean temFilhos = true;
                                // Slides a slot of minutDuration from dateStart2 while it still
                                // ends by the block end. E.g. a 09:00-10:00 block with 45 minutes
                                // gives 09:00-09:45; the next pass computes 09:45-10:30, which
                                // does not fit and adds nothing, and the loop ends with a
                                // 09:45-10:00 tail. With 30 minutes it gives 09:00-09:30 and
                                // 09:30-10:00.
                                while (!calendarEnd.before(calendarEnd2)) {
                                    calendarStart2 = Calendar.getInstance();
                                    calendarStart2.setTime(dateStart2);
                                    calendarEnd2 = Calendar.getInstance();
                                    calendarEnd2.setTime(dateStart2);
                                    calendarEnd2.add(Calendar.MINUTE, minutDuration);
                                    // Grey runs and accepted reservations block the slot. The five
                                    // tests detect an overlap: one period straddles the other's
                                    // start or end, one period's start or end falls strictly
                                    // inside the other, or both bounds are equal. Periods that
                                    // only touch, such as 09:00-09:30 against 09:30-10:00, do not
                                    // count. The first hit moves the next slot to that
                                    // reservation's end.
                                    List<Reservation> oldReservationsTemp = new ArrayList<>();
                                    oldReservationsTemp.addAll(oldReservations);
                                    oldReservationsTemp.addAll(VirtualGymCheckPtAvailability.acceptedReservations);

                                    // first reservation overlapping the slot; kept aside only when its duration differs
                                    Calendar calendarStartAux = null;
                                    Calendar calendarEndAux = null;
                                    boolean temNew1 = false;
                                    for (Reservation r : oldReservationsTemp) {
                                        Calendar reservStart = r.start;
                                        Calendar reservEnd = r.end;
                                        if (!(
                                                (reservStart.before(calendarStart2) && reservEnd.after(calendarStart2)) ||
                                                        (reservStart.before(calendarEnd2) && reservEnd.after(calendarEnd2)) ||
                                                        (calendarStart2.before(reservStart) && calendarEnd2.after(reservStart)) ||
                                                        (calendarStart2.before(reservEnd) && calendarEnd2.after(reservEnd)) ||
                                                        (reservStart.equals(calendarStart2) && reservEnd.equals(calendarEnd2))
                                        )) {
                                            continue;
                                        }
                                        temNew1 = true;
                                        dateStart2 = reservEnd.getTime();
                                        originalStart = reservStart.getTime();
                                        if (idDuration != r.idDuration) {
                                            calendarStartAux = Calendar.getInstance();
                                            calendarStartAux.setTime(reservStart.getTime());
                                            calendarEndAux = Calendar.getInstance();
                                            calendarEndAux.setTime(reservEnd.getTime());
                                        }
                                        break;
                                    }
                                    // For each accepted reservation of this duration that overlaps
                                    // the kept span, transparent fillers cover the span from its
                                    // start to that reservation's start and from that
                                    // reservation's end to the span's end. Both are keyed by that
                                    // reservation's id, so createBlank drops any filler
                                    // overlapping one already made for it, and fillers under a
                                    // minute are dropped.
                                    if (calendarStartAux != null) {
                                        for (Reservation r : VirtualGymCheckPtAvailability.acceptedReservations) {
                                            if (idDuration != r.idDuration) {
                                                continue;
                                            }
                                            Calendar reservStart = r.start;
                                            Calendar reservEnd = r.end;
                                            if ((reservStart.before(calendarStartAux) && reservEnd.after(calendarStartAux)) ||
                                                    (reservStart.before(calendarEndAux) && reservEnd.after(calendarEndAux)) ||
                                                    (calendarStartAux.before(reservStart) && calendarEndAux.after(reservStart)) ||
                                                    (calendarStartAux.before(reservEnd) && calendarEndAux.after(reservEnd)) ||
                                                    (reservStart.equals(calendarStartAux) && reservEnd.equals(calendarEndAux))) {
                                                Calendar calendarStartCreateBlank = Calendar.getInstance();
                                                calendarStartCreateBlank.setTime(calendarStartAux.getTime());
                                                Calendar calendarEndCreateBlank = Calendar.getInstance();
                                                calendarEndCreateBlank.setTime(reservStart.getTime());
                                                WeekViewEvent trainning = createBlank(calendarStartCreateBlank,calendarEndCreateBlank,false, cont,r.idReservation, minutDuration);
                                                if(trainning!= null) {
                                                    newEvents.add(trainning);
                                                }
                                                Calendar calendarStartCreateBlank2 = Calendar.getInstance();
                                                calendarStartCreateBlank2.setTime(reservEnd.getTime());
                                                Calendar calendarEndCreateBlank2 = Calendar.getInstance();
                                                calendarEndCreateBlank2.setTime(calendarEndAux.getTime());
                                                WeekViewEvent trainning2 = createBlank(calendarStartCreateBlank2,calendarEndCreateBlank2,false, cont,r.idReservation, minutDuration);
                                                if(trainning2!= null) {
                                                    newEvents.add(trainning2);
                                                }
                                            }
                                        }
                                    }

                                    // The member's own pending reservations, plus rejected ones
                                    // for which compareReservationWithlist finds no match among
                                    // the accepted ones, also block slots, but only when they have
                                    // this duration id. They are checked in start order, and the
                                    // first overlap moves the next slot to its end.
                                    List<Reservation> temp = new ArrayList<>();
                                    temp.addAll(pendingReservationsOfClient);
                                    for (Reservation r : VirtualGymCheckPtAvailability.rejectedReservations) {
                                        if (compareReservationWithlist(r, acceptedReservations)) {
                                            temp.add(r);
                                        }
                                    }
                                    Collections.sort(temp, Reservation.orderByStart);
                                    boolean temNew5 = false;
                                    for (Reservation r : temp) {
                                        if (r.idDuration != idDuration) {
                                            continue;
                                        }
                                        Calendar reservStart = r.start;
                                        Calendar reservEnd = r.end;
                                        if (!(
                                                (reservStart.before(calendarStart2) && reservEnd.after(calendarStart2)) ||
                                                        (reservStart.before(calendarEnd2) && reservEnd.after(calendarEnd2)) ||
                                                        (calendarStart2.before(reservStart) && calendarEnd2.after(reservStart)) ||
                                                        (calendarStart2.before(reservEnd) && calendarEnd2.after(reservEnd)) ||
                                                        (reservStart.equals(calendarStart2) && reservEnd.equals(calendarEnd2))
                                        )) {
                                            continue;
                                        }
                                        dateStart2 = Calendar.getInstance().getTime();
                                        dateStart2.setTime(reservEnd.getTime().getTime());
                                        originalStart = Calendar.getInstance().getTime();
                                        originalStart.setTime(reservStart.getTime().getTime());
                                        temNew5 = true;
                                        break;
                                    }
                                    // Counts other members' pending reservations that overlap the
                                    // slot; checkSocio false leaves out the member's own.
                                    int numero = countConcurrentEvent(calendarStart2, calendarEnd2, false,null,null);
                                    // A slot that fits and hit nothing becomes a bookable event.
                                    // It gets the conflict colour and the count as its name when
                                    // others have requests there, otherwise the available colour
                                    // and a name of the duration with an apostrophe. A
                                    // conflict-free slot that starts before minDateToReserve or
                                    // ends after maxDateToReserve gets state -3 and the past
                                    // colour.
                                    if ((calendarEnd.after(calendarEnd2) || calendarEnd.equals(calendarEnd2)) && !temNew1 && !temNew5) {
                                        Calendar calendarStartTemp = Calendar.getInstance();
                                        calendarStartTemp.setTime(calendarStart2.getTime());
                                        calendarStartTemp.add(Calendar.MILLISECOND, cont);
                                        WeekViewEvent oneEvent = new WeekViewEvent(lastID++, "", calendarStartTemp, calendarEnd2);
                                        Reservation reservation = new Reservation(calendarStart2, calendarEnd2, minutDuration, 0, idDuration);
                                        reservation.setFrequency(String.valueOf(numero));
                                        if (numero > 0) {
                                            oneEvent.setColor(ContextCompat.getColor(mainActivity, R.color.conflict_event));
                                            oneEvent.setName("" + (numero));
                                        } else {
                                            oneEvent.setColor(ContextCompat.getColor(mainActivity, R.color.available_event));
                                            oneEvent.setName("" + reservation.duration + "'");
                                        }
                                        if ((calendarStart2.before(minDateToReserve) || calendarEnd2.after(maxDateToReserve)) && numero == 0) {
                                            reservation.state = -3;
                                            oneEvent.setColor(ContextCompat.getColor(mainActivity, R.color.past_event));
                                        }
                                        oneEvent.setReservation(reservation);
                                        newEvents.add(oneEvent);
                                        dateStart2 = calendarEnd2.getTime();
                                    }
                                    // After a blocked slot, a filler runs from the slot start to
                                    // the blocking reservation's start. calendarEnd2 is moved to
                                    // that start, so the loop test then compares the block end
                                    // with it. Only the first pass for a duration passes temFilhos
                                    // as the label flag, which keeps even zero-length fillers.
                                    if (temNew5) {
                                        calendarEnd2.setTime(originalStart);
                                        WeekViewEvent trainning = createBlank(calendarStart2,calendarEnd2,temFilhos, cont,null, minutDuration);
                                        if(trainning!= null) {
                                            newEvents.add(trainning);
                                        }
                                    }
                                    if (temNew1) {
                                        calendarEnd2.setTime(originalStart);
                                        WeekViewEvent trainning = createBlank(calendarStart2,calendarEnd2,temFilhos, cont,null, minutDuration);
                                        if(trainning!= null) {
                                            newEvents.add(trainning);
                                        }
                                    }
                                    temFilhos = false;
                                }

                                // idDispAux is the same Calendar object as calendarStart2, moved
                                // to where the next slot would begin. If that is not the block
                                // end, the leftover tail gets a filler unless an accepted
                                // reservation starts or ends strictly inside it or covers exactly
                                // that tail.
                                Calendar idDispAux = calendarStart2;
                                idDispAux.setTime(dateStart2);
                                if(!idDispAux.equals(calendarEnd)){
                                    boolean disponivel = true;
                                    for (Reservation r : VirtualGymCheckPtAvailability.acceptedReservations) {
                                        if((!(r.start.after(idDispAux) && r.start.before(calendarEnd)) && !(r.end.after(idDispAux) && r.end.before(calendarEnd)) && !(r.start.equals(idDispAux) && r.end.equals(calendarEnd)))){
                                        }else{
                                            disponivel = false;
                                            break;
                                        }
                                    }
                                    WeekViewEvent trainning = createBlank(idDispAux,calendarEnd,temFilhos, cont,null, minutDuration);
                                    if(trainning!= null && disponivel) {
                                        newEvents.add(trainning);
                                    }
                                }
                                cont++;
                            }
                            // Only free blocks that got this far are recorded in disp, under their
                            // schedule id.
                            Reservation res = new Reservation(idHorarioFuncionarios, calendarStart, calendarEnd,0,9999);
                            VirtualGymCheckPtAvailability.disp.put(idHorarioFuncionarios,res);
                        }
                        Calendar instanceEventDate = Calendar.getInstance();
                        instanceEventDate.set(Calendar.YEAR,year);
                        instanceEventDate.set(Calendar.DAY_OF_YEAR,dayOfYear);
                        instanceEventDate.set(Calendar.HOUR,0);
                        instanceEventDate.set(Calendar.MINUTE,0);
                        instanceEventDate.set(Calendar.SECOND,0);
                        // With clearEvents the old lists are emptied only now, once the new events
                        // are ready, so the view never draws an empty day in between.
                        if(clearEvents) {


                            if (events.containsKey(idReserv))
                                events.get(idReserv).clear();
                            if (eventsFiltered.containsKey(idReserv))
                                eventsFiltered.get(idReserv).clear();

                        }
                        // loadWeek or clearEvents decides whether this filter pass redraws and
                        // hides the progress; chained neighbour days pass neither and are drawn
                        // later. setFilters runs after every successful day.
                        events.put(idReserv, newEvents);
                        filterEvents(idReserv,loadWeek || clearEvents);
                        setFilters();

                    }  else {
                        // A server refusal shows its message when present, otherwise the generic
                        // no-connection text.
                        if(response.has("message")) {
                            showAlertDialogMessage( mainActivity.getSafeString(R.string.check_pt_avail_2), response.getString("message"), false);
                        }else {
                            showAlertDialogMessage( mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message), false);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    showAlertDialogMessage( mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message), false);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                    showAlertDialogMessage( mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message), false);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage( mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message), false);
            }
        });
    }



    /**
     * Returns true when compare2Periods matches r's period with no entry of the list, so true
     * means the period is not in the list; an empty list gives true.
     */
    private boolean compareReservationWithlist(Reservation r,List<Reservation> reservationsList) {
        Boolean newReservation = true;
        for(Reservation rr : reservationsList) {
            if(LayoutUtilities.compare2Periods(r.start, r.end, rr.start, rr.end)){
                newReservation = false;
                break;
            }
        }
        return newReservation;
    }


    /**
     * Raw filter definitions: filters1 comes from the configuration response and supplies the gym
     * filter (id 1); filters2 comes from availability responses and supplies the trainer filter
     * (id 2).
     */
    JSONArray filters1 = new JSONArray();
    JSONArray filters2 = new JSONArray();
    /**
     * The gym filter is parsed only on the first setFilters call. The trainer filter is parsed
     * again whenever firstTimeFilterProfs goes back to true, which a gym change or a chip tap
     * does.
     */
    boolean firstTimeFilterClubs = true;
    boolean firstTimeFilterProfs = true;
    com.belvidex.Buganvilia.filters.Filter gym;
    com.belvidex.Buganvilia.filters.Filter funcs;
    /**
     * Shows the chosen trainer's name underlined, together with the edit icon and photo, in place
     * of the no-trainer layout.
     */
    private void setSelectedProf(String prof){
        relativeLayoutNoProf.setVisibility(View.GONE);
        textViewProfChoosen.setVisibility(View.VISIBLE);
        editImageContainer.setVisibility(View.VISIBLE);
        profImage.setVisibility(View.VISIBLE);
        textViewProfChoosen.setText(Html.fromHtml("<u>" +   prof + "</u>"));
    }
    /**
     * Rebuilds filterArrayList, which only ever holds the gym filter; the trainer filter stays in
     * funcs and is opened from the trainer photo. It first shows the no-trainer layout and
     * switches to a trainer name if an item of funcs is selected. The filter button gets its
     * listener once a gym or trainer filter exists and opens the filters screen with the sorted
     * list wrapped in a FilterArrayList.
     */
    private void setFilters() {
        filterArrayList = new ArrayList<>();
        if(firstTimeFilterClubs) {
            for (int i = 0; i < filters1.length(); i++) {
                try {
                    JSONObject filterJson = filters1.getJSONObject(i);
                    JSONArray listOptions = filterJson.getJSONArray("listOptions");
                    Integer id = filterJson.getInt("id");

                    if(id == 1) {
                        ArrayList<FilterItem> guestListItems = new ArrayList<>();

                        for (int j = 0; j < listOptions.length(); j++) {
                            JSONObject jsonObject = listOptions.getJSONObject(j);
                            Integer fIID = jsonObject.getInt("id");
                            String fIDesc = jsonObject.getString("desc");
                            Boolean selected = jsonObject.getBoolean("selected");
                            FilterItem fI = new FilterItem(fIID, fIDesc, selected);
                            guestListItems.add(fI);
                        }
                        if (id == 1) {

                            Integer idFiltro = id;
                            String filterDesc = filterJson.getString("desc");
                            Integer nColumns = filterJson.getInt("type");
                            Integer ordem = filterJson.getInt("order");
                            gym = new com.belvidex.Buganvilia.filters.Filter(idFiltro, filterDesc, nColumns, guestListItems,ordem);
                            filterArrayList.add(gym);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }else{
           if(gym!=null) {
               filterArrayList.add(gym);
           }
        }
        firstTimeFilterClubs = false;
        relativeLayoutNoProf.setVisibility(View.VISIBLE);
        textViewProfChoosen.setVisibility(View.GONE);
        editImageContainer.setVisibility(View.GONE);
        profImage.setVisibility(View.GONE);
        if(firstTimeFilterProfs) {
            for (int i = 0; i < filters2.length(); i++) {
                try {
                    JSONObject filterJson = filters2.getJSONObject(i);
                    JSONArray listOptions = filterJson.getJSONArray("listOptions");
                    Integer id = filterJson.getInt("id");

                    if( id == 2) {
                        ArrayList<FilterItem> guestListItems = new ArrayList<>();

                        for (int j = 0; j < listOptions.length(); j++) {
                            JSONObject jsonObject = listOptions.getJSONObject(j);
                            Integer fIID = jsonObject.getInt("id");
                            String fIDesc = jsonObject.getString("desc");
                            Boolean selected = jsonObject.getBoolean("selected");
                            FilterItem fI = new FilterItem(fIID, fIDesc, selected);
                            guestListItems.add(fI);
                            if (jsonObject.getBoolean("selected")) {
                                setSelectedProf(jsonObject.getString("desc"));
                            }
                        }
                        if (id == 2) {

                            Integer idFiltro = id;
                            String filterDesc = filterJson.getString("desc");
                            Integer nColumns = filterJson.getInt("type");
                            Integer ordem = filterJson.getInt("order");
                            funcs = new com.belvidex.Buganvilia.filters.Filter(idFiltro, filterDesc, nColumns, guestListItems,ordem);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        firstTimeFilterProfs= false;
        if(funcs!= null ) {
            for (com.belvidex.Buganvilia.filters.FilterItem f : funcs.filterItems) {
                if (f.selected) {
                    setSelectedProf(f.desc);
                }
            }
        }

        if (filterArrayList != null && (funcs !=null || gym != null)) {
            setDurationIcons();
            Collections.sort(filterArrayList);
            final FilterArrayList filterListForDialog = new FilterArrayList(filterArrayList);
            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Fragment fragment = new VirtualGymFiltersFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("filterArrayList", filterListForDialog);
                        fragment.setArguments(bundle);
                        mainActivity.changeFragment( mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment);
                    } catch (Exception ex) {
                    }
                }

            });
        }
    }

    /**
     * Counts pending reservations that overlap c1-c2, using the same five tests as the slot
     * builder. checkSocio false leaves out the member's own reservations, while true counts
     * everyone's. When listReserv is given, overlapping entries are also collected if they pass
     * the owner rule (with checkSocio true, only the member's own) and match durationid, where
     * null matches any.
     */
    public int countConcurrentEvent(Calendar c1, Calendar c2, Boolean checkSocio, List<Reservation> listReserv, Integer durationid){
        int result = 0;
        for (Reservation r : VirtualGymCheckPtAvailability.pendingReservations) {
            if (Integer.parseInt(numSocio) == r.fk_numSocio && !checkSocio) {
                continue;
            }
            Calendar reservStart = r.start;
            Calendar reservEnd = r.end;
            boolean temNew1 = (
                    (reservStart.before(c1) && reservEnd.after(c1)) ||
                            (reservStart.before(c2) && reservEnd.after(c2)) ||
                            (c1.before(reservStart) && c2.after(reservStart)) ||
                            (c1.before(reservEnd) && c2.after(reservEnd)) ||
                            (reservStart.equals(c1) && reservEnd.equals(c2))
            );
            if (temNew1) {
                result++;
                if(listReserv != null && (!checkSocio || r.fk_numSocio == Integer.parseInt(numSocio)) && (r.idDuration == durationid || durationid == null)){
                    listReserv.add(r);
                }
            }
        }
        return result;
    }

    /**
     * Looks among already built events for the member's own pending event (state -2) with the same
     * duration id that overlaps ownReserv. If one is found, it is widened to cover both periods
     * and counts one more reservation. E.g. 09:00-09:30 and an own 09:15-09:45 become 09:00-09:45
     * with duration 45. The drawn start is shifted by the duration's index in the full list (0 if
     * the id is absent) in milliseconds, while the reservation keeps the unshifted start. Returns
     * null when nothing overlaps.
     */
    public WeekViewEvent checkIfExistsOwnConcurrentEvent(Reservation ownReserv, ArrayList<WeekViewEvent> others){

        Calendar c1 = Calendar.getInstance();
        c1.setTime(ownReserv.start.getTime());
        Calendar c2 = Calendar.getInstance();
        c2.setTime(ownReserv.end.getTime());
        int disp = 0;
        boolean found = false;
        for(com.belvidex.Buganvilia.ptavailability.VirtualGymCheckPtAvailability.Filter f : durations){
            if(ownReserv.idDuration == f.idFiltro){
                found = true;
                break;
            }
            disp++;
        }
        if(!found){
            disp = 0;
        }
        for (WeekViewEvent pending : others) {
            if(!(pending.getReservation().fk_numSocio == Integer.parseInt(numSocio) && pending.getReservation().state == -2 && pending.getReservation().idDuration == ownReserv.idDuration)){
                continue;
            }
            Calendar reservStart = Calendar.getInstance();
            reservStart.setTime(pending.getReservation().start.getTime());
            Calendar reservEnd = Calendar.getInstance();
            reservEnd.setTime(pending.getReservation().end.getTime());
            boolean temNew1 = (
                    (reservStart.before(c1) && reservEnd.after(c1)) ||
                            (reservStart.before(c2) && reservEnd.after(c2)) ||
                            (c1.before(reservStart) && c2.after(reservStart)) ||
                            (c1.before(reservEnd) && c2.after(reservEnd)) ||
                            (reservStart.equals(c1) && reservEnd.equals(c2))
            );
            if (temNew1) {

                Calendar start = Calendar.getInstance();
                if(c1.before(reservStart)){
                    start.setTime(c1.getTime());
                }else{
                    start.setTime(reservStart.getTime());
                }
                Calendar startAux = Calendar.getInstance();
                if(c1.before(reservStart)){
                    startAux.setTime(c1.getTime());
                }else{
                    startAux.setTime(reservStart.getTime());
                }
                startAux.add(Calendar.MILLISECOND, disp);

                Calendar end = Calendar.getInstance();
                if(c2.after(reservEnd)){
                    end.setTime(c2.getTime());
                }else{
                    end.setTime(reservEnd.getTime());
                }

                // Milliseconds are divided as longs before becoming a double, so the duration is
                // in whole minutes.
                double minutes = (end.getTime().getTime() - start.getTime().getTime()) / 60000;
                pending.setStartTime(startAux);
                pending.setEndTime(end);
                pending.getReservation().start = start;
                pending.getReservation().end = end;
                pending.getReservation().duration = (int)minutes;
                pending.getReservation().nReservations ++;
                return pending;
            }
        }
        return null;
    }

    /**
     * Returns the index in durations of r's duration id when that index lies inside the visible
     * window, else null. As a side effect it lowers maxDurationIndex to the last index, so with an
     * empty list it becomes -1 and every lookup returns null.
     */
    public Integer getDurationIDOfReservation(Reservation r){

        if( maxDurationIndex > durations.size()-1){
            maxDurationIndex = durations.size()-1;
        }
        for(int i = minDurationIndex; i<=maxDurationIndex ; i++){
            Filter filter = durations.get(i);
            if(r.idDuration == filter.idFiltro){
                return i;
            }
        }
        return null;
    }

    /**
     * Builds what the view draws for one day key from the day's raw events and reservations.
     * clearEvents true also redraws, shows any pending notification text, hides the progress and
     * applies a pending duration jump.
     */
    private void filterEvents(String idReserv, Boolean clearEvents) {
        eventsFiltered.put(idReserv, new ArrayList<WeekViewEvent>());
        for (WeekViewEvent event : events.get(idReserv)) {
            // Raw events are kept only if their duration is in the window or their reservation's
            // idDuration is -1. All-day events then pass as they are; of the rest only states 0,
            // -1 and -3 are kept.
            if(!(getDurationIDOfReservation(event.getReservation())!= null || event.getReservation().idDuration == -1)) {
                continue;
            }
            if(event.isAllDay()){
                eventsFiltered.get(idReserv).add(event);
                continue;
            }
            boolean ocupied =  (
                    (event.getReservation().state == 0 ||
                            event.getReservation().state == -1  ||
                            event.getReservation().state == -3)
            );
            if(ocupied){
                eventsFiltered.get(idReserv).add(event);
            }
        }
        // The member's own pending and rejected events are added to this list, so a later
        // reservation can merge into one built earlier in the loop.
        ArrayList<WeekViewEvent> pendingEvents = new ArrayList<>(eventsFiltered.get(idReserv));

        if(!reservationsPerWeek.containsKey(idReserv)){
            reservationsPerWeek.put(idReserv, new ArrayList<Reservation>());
        }
        // Sorting by start lets merged events grow from earlier to later periods.
        Collections.sort(reservationsPerWeek.get(idReserv), Reservation.orderByStart);
        for (Reservation res : reservationsPerWeek.get(idReserv)) {
            Integer disp = getDurationIDOfReservation(res);
            // Reservations outside the window are skipped, except the member's own accepted ones
            // (state 1 or -4), which are always drawn.
            if(!(disp != null || (res.fk_numSocio == Integer.parseInt(numSocio) && (res.state == 1 || res.state == -4)))) {
                continue;
            }
            WeekViewEvent acceptedReservEvent = null;
            // Only the member's own accepted reservations reach here with no window index; their
            // raw duration id then serves as the millisecond shift.
            if(disp == null){
                disp = res.idDuration;
            }
            // Own accepted bookings are drawn with the cancelled colour when the global task
            // status is 3, the past colour when correctMenu is 0, and the available colour
            // otherwise.
            if(res.fk_numSocio == Integer.parseInt(numSocio) && (res.state == 1 || res.state == -4)) {
                Calendar start = Calendar.getInstance();
                start.setTime(res.start.getTime());
                start.add(Calendar.MILLISECOND, disp);
                Calendar end = Calendar.getInstance();
                end.setTime(res.end.getTime());
                acceptedReservEvent = new WeekViewEvent(lastID++, "" + res.duration + "'", start,end);
                if(res.fk_idStatusGlobalTarefas == 3){
                    acceptedReservEvent.setColor(ContextCompat.getColor(mainActivity, R.color.canceled_event));
                }else {
                    if(res.correctMenu == 0){
                        acceptedReservEvent.setColor(ContextCompat.getColor(mainActivity, R.color.past_event));
                    }else {
                        acceptedReservEvent.setColor(ContextCompat.getColor(mainActivity, R.color.available_event));
                    }
                }
            }
            // An own pending reservation either merges into an overlapping own pending event of
            // the same duration, which is renamed with everyone's overlapping pending count, or
            // becomes a new event holding a copy with state -2 in the own-pending colour.
            if(res.fk_numSocio == Integer.parseInt(numSocio) && res.state == 2) {
                WeekViewEvent ownConcurrentEvent = checkIfExistsOwnConcurrentEvent(res, pendingEvents);
                if(ownConcurrentEvent == null) {
                    Calendar start = Calendar.getInstance();
                    start.setTime(res.start.getTime());
                    start.add(Calendar.MILLISECOND, disp);
                    acceptedReservEvent = new WeekViewEvent(lastID++, "" + res.duration + "'", start, res.end);
                    Reservation aux = new Reservation(res.start, res.end, res.duration, -2, res.idDuration);
                    aux.fk_numSocio = res.fk_numSocio;
                    acceptedReservEvent.setReservation(aux);
                    acceptedReservEvent.setColor(ContextCompat.getColor(mainActivity, R.color.own_pending_event));
                }else{
                    String numero = countConcurrentEvent(ownConcurrentEvent.getReservation().start, ownConcurrentEvent.getReservation().end,true,null,null) + "";
                    ownConcurrentEvent.getReservation().setFrequency(numero);
                    ownConcurrentEvent.setName(numero);
                }
            }
            // Own rejections that do not match an accepted period are handled like own pending
            // ones, but a new event holds a copy with state -5 and two rejection colours.
            if(res.fk_numSocio == Integer.parseInt(numSocio) && res.state == 3 && (compareReservationWithlist(res, acceptedReservations))) {
                WeekViewEvent ownConcurrentEvent = checkIfExistsOwnConcurrentEvent(res, pendingEvents);
                if(ownConcurrentEvent == null) {
                    Calendar start = Calendar.getInstance();
                    start.setTime(res.start.getTime());
                    start.add(Calendar.MILLISECOND, disp);
                    acceptedReservEvent = new WeekViewEvent(lastID++, "" + res.duration + "'", start, res.end);
                    Reservation aux = new Reservation(res.start, res.end, res.duration, -5, res.idDuration);
                    aux.fk_numSocio = res.fk_numSocio;
                    aux.color1 = ContextCompat.getColor(mainActivity, R.color.own_rejected_event_1);
                    aux.color2 = ContextCompat.getColor(mainActivity, R.color.own_rejected_event_2);
                    acceptedReservEvent.setReservation(aux);
                    acceptedReservEvent.setColor(ContextCompat.getColor(mainActivity, R.color.own_rejected_event_2));
                }else{
                    String numero = countConcurrentEvent(ownConcurrentEvent.getReservation().start, ownConcurrentEvent.getReservation().end,true,null,null) + "";
                    ownConcurrentEvent.getReservation().setFrequency(numero);
                    ownConcurrentEvent.setName(numero);
                }
            }
            // Own accepted events get the real reservation attached, so clicks see its task
            // fields; the others keep their copy. Each new event's frequency is everyone's
            // overlapping pending count, and only events that are not accepted show it as their
            // name.
            if(acceptedReservEvent != null) {

                if(res.fk_numSocio == Integer.parseInt(numSocio) && (res.state == 1 || res.state == -4)) {
                    acceptedReservEvent.setReservation(res);
                }
                String id = countConcurrentEvent(acceptedReservEvent.getReservation().start, acceptedReservEvent.getReservation().end,true,null,null) + "";
                acceptedReservEvent.getReservation().setFrequency(id);
                if(res.state != 1 && res.state != -4)
                acceptedReservEvent.setName(id);
                // When MainActivity holds a task id from a notification that matches this event's
                // task, the view jumps to the date stored in preferences under
                // messageToReadAppointments_ plus that id, scrolls to the event's hour and opens
                // its details. The id is then cleared so this happens only once.
                if(mainActivity.messageToReadAppointments !=null && acceptedReservEvent.getReservation()!= null && mainActivity.messageToReadAppointments.equals(acceptedReservEvent.getReservation().idTarefas + "")){
                    try {
                        Calendar c = Calendar.getInstance();
                        Date d = new Date();
                        c.setTime(simpleDateFormatDisplay.parse(prefs.getString("messageToReadAppointments_" + mainActivity.messageToReadAppointments, "")));
                        mWeekView.goToDate(c);
                        setDate(c);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    mWeekView.goToHour(acceptedReservEvent.getStartTime().get(Calendar.HOUR_OF_DAY));
                    openTaskDetails(acceptedReservEvent);
                    mainActivity.messageToReadAppointments = null;
                }
                pendingEvents.add(acceptedReservEvent);
            }
        }
        eventsFiltered.put(idReserv, pendingEvents);
        // The cached list is stored first, so the view's next onLoad finds it.
        if(clearEvents) {
            mWeekView.notifyDatasetChanged();
            if (VirtualGymCheckPtAvailability.messageDialogNotificacao != null) {
                showAlertDialogMessage("", VirtualGymCheckPtAvailability.messageDialogNotificacao , false);
                VirtualGymCheckPtAvailability.messageDialogNotificacao = null;
            }
            customProgres.hideProgress();
            goToDuration();
        }
    }
    SimpleDateFormat simpleDateFormatDisplay;

    /**
     * Same as the full form with the transparent filler colour.
     */
    public WeekViewEvent createBlank(Calendar startTime,Calendar endTime, boolean comLabel, int cont, Integer idReservaGrande, Integer duration){
       return createBlank(startTime, endTime, comLabel, cont, idReservaGrande, duration, R.color.transparent_event);
    }
    /**
     * Builds a filler event or returns null. Spans under one whole minute are dropped unless
     * comLabel is set. startTime itself is moved by cont milliseconds, twice when comLabel is set,
     * so the caller's Calendar changes too: e.g. cont 2 with a label moves 09:00:00.000 to
     * 09:00:00.004. A keyed filler (idReservaGrande not null) is dropped when it overlaps one
     * already stored under that key, and is stored there when made.
     */
    public WeekViewEvent createBlank(Calendar startTime,Calendar endTime, boolean comLabel, int cont, Integer idReservaGrande, Integer duration, Integer color){
        int minutosEvento = (int) ((endTime.getTime().getTime() - startTime.getTime().getTime()) / 60000);
        if(minutosEvento < 1 && !comLabel){
            return null;
        }
        if(comLabel) {
            startTime.add(Calendar.MILLISECOND,cont);
        }
        startTime.add(Calendar.MILLISECOND, cont);
        if(idReservaGrande != null){
            if(checkForConcorrentBlankEvents(startTime, endTime, idReservaGrande)){
                return null;
            }
        }else{
            if(checkForConcorrentBlankEvents(startTime, endTime, 0)){
                return null;
            }
        }
        WeekViewEvent old2addEvent = new WeekViewEvent(lastID++, "" ,startTime,endTime);
        old2addEvent.setColor(ContextCompat.getColor(mainActivity, color));
        old2addEvent.setReservation(new Reservation(startTime,endTime,0,-1, duration));
        if(idReservaGrande!= null) {
            if (!blankEvents.containsKey(idReservaGrande)) {
                blankEvents.put(idReservaGrande, new ArrayList<WeekViewEvent>());
            }
            blankEvents.get(idReservaGrande).add(old2addEvent);
        }
        return old2addEvent;

    }

    /**
     * True when sV-eV overlaps a filler stored under idReservaGrande by the usual five tests. An
     * id of 0 or an unknown id gives false, so unkeyed fillers are never treated as duplicates.
     */
    public boolean checkForConcorrentBlankEvents(Calendar sV,Calendar eV, int idReservaGrande){

        if(idReservaGrande != 0) {
            if(!blankEvents.containsKey(idReservaGrande)){
                return false;
            }
            for (WeekViewEvent e: blankEvents.get(idReservaGrande)) {
                boolean err =
                        (sV.before(e.getStartTime()) && eV.after(e.getStartTime())) ||
                                (sV.before(e.getEndTime()) && eV.after(e.getEndTime())) ||
                                (e.getStartTime().before(sV) && e.getEndTime().after(sV)) ||
                                (e.getStartTime().before(eV) && e.getEndTime().after(eV)) ||
                                (sV.equals(e.getStartTime()) && eV.equals(e.getEndTime()));
                if(err) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the task chips with action 1 and keeps the adapter in customAdapterFilterForTasks.
     * Its constructor makes the first task active, so allTasks must not be empty; the
     * configuration callback calls this only when tasks exist.
     */
    public void configHorizontalTaskFilters(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);
        CustomHorizontalFilterAdapter adapter = customAdapterFilterForTasks = new CustomHorizontalFilterAdapter(layoutManager, allTasks, 1);
        listViewFilterTasks.setAdapter(adapter);
        listViewFilterTasks.setLayoutManager(layoutManager);
    }

    /**
     * For one visible day the header shows the full weekday, a comma and day/month; for more days
     * it shows a short weekday. shortDate keeps only the first letter. Hour labels are zero-padded
     * up to 9, e.g. 7 gives 07:00 and 14 gives 14:00.
     */
    private void setupDateTimeInterpreter(final boolean shortDate, final int nDias) {


        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                try{Locale.setDefault(new Locale(RestClient.lang.split("_")[0],RestClient.lang.split("_")[1]));}catch (Exception e){}
                SimpleDateFormat weekdayNameFormat;
                SimpleDateFormat datePart;
                if(nDias == 1){
                    weekdayNameFormat = new SimpleDateFormat("EEEE','", VirtualGymMainLoginActivity.getMyLocale());
                    datePart = new SimpleDateFormat(" d/M", VirtualGymMainLoginActivity.getMyLocale());
                }else{
                    weekdayNameFormat = new SimpleDateFormat("EEE,", VirtualGymMainLoginActivity.getMyLocale());
                    datePart = new SimpleDateFormat(" d/M", VirtualGymMainLoginActivity.getMyLocale());
                }


                String weekday = weekdayNameFormat.format(date.getTime());
                if (shortDate)
                    weekday = String.valueOf(weekday.charAt(0));

                return weekday +  datePart.format(date.getTime());
            }


            @Override
            public String interpretTime(int hour) {
                return hour <= 9 ? "0"+hour+":00" : hour+":00" ;
            }
        });
    }

    /**
     * Shows the confirmation dialog for state 1, or for state -4 a message with the original start
     * and end as HH:mm when they were parsed; other states show nothing.
     */
    public void showConfirmedMessage(Reservation res){
        if(res.state == 1){
            showAlertDialogMessage(mainActivity.getSafeString(R.string.check_pt_avail_3), mainActivity.getSafeString(R.string.check_pt_avail_4), true);
        }else if(res.state == -4) {
            String message;
            if (res.startOriginal != null) {
                message = String.format(mainActivity.getSafeString(R.string.check_pt_avail_5), simpleDateFormatHour.format(res.startOriginal.getTime()), simpleDateFormatHour.format(res.endOriginal.getTime()));
            } else {
                message = mainActivity.getSafeString(R.string.check_pt_avail_6);
            }
            showAlertDialogMessage(mainActivity.getSafeString(R.string.check_pt_avail_7), message, true);
        }
    }
    /**
     * Shows a dialog whose only button uses the settings_fragment_4 label and has no listener.
     */
    private void showAlertDialogMessage( String title, String message, boolean waitForTouch ) {
        new LayoutUtilities.CustomDialog(mainActivity, title, message)
                .setNegativeLabel(  mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }

    /**
     * Opens the suggestion screen for the first of the member's own pending reservations that
     * overlaps the range and has this duration id. The new Reservation covers the searched range
     * and takes that reservation's duration. When none is found, res.get(0) throws and the method
     * returns quietly.
     */
    final void chooseReservationToOpen(final Calendar startSearch, final Calendar endSearch, int idDuration){
        try{
            List<Reservation> res = new ArrayList<>();
            countConcurrentEvent(startSearch, endSearch,true, res, idDuration);
            Reservation reservation = new Reservation(startSearch, endSearch,res.get(0).duration,0,res.get(0).idDuration);
            startDetailsActivity(reservation,res.get(0).idReservation);
        }catch (Exception e){
            return;
        }
    }

    /**
     * Opens the suggestion screen for a free slot without a reservation id.
     */
    final void startDetailsActivity(final Reservation reservation){

        startDetailsActivity(reservation, null);
    }

    /**
     * Passes the slot start, trainer, duration, gym, active task and frequency to the suggestions
     * fragment; a reservation id also sends fk_idStatusSugestaoTarefa 2. It reads the active chip,
     * so the task adapter must exist.
     */
    private void startDetailsActivity(final Reservation reservation, Integer idReservation){
        Fragment fragment = new com.belvidex.Buganvilia.ptavailability.VirtualGymListOfSugestionsActivity();
        Bundle bundle = new Bundle();

        Date inicio = reservation.start.getTime();
        bundle.putString("dataInicio", simpleDateFormatDataBase.format(inicio));
        bundle.putString("fk_numFuncionario", numFuncionario);
        bundle.putInt("idDuration",reservation.idDuration);
        bundle.putInt("duracao",reservation.duration);
        bundle.putInt("fk_idGinasio", fk_idGinasio);
        bundle.putInt("fk_idTipoTarefa", customAdapterFilterForTasks.activeFilter.idFiltro);
        bundle.putString("tiposHorario", customAdapterFilterForTasks.activeFilter.extraCond);
        bundle.putString("freq", reservation.getFrequency());
        if(idReservation!= null){
            bundle.putInt("idReservation", idReservation );
            bundle.putInt("fk_idStatusSugestaoTarefa", 2 );
        }

        fragment.setArguments(bundle);
        mainActivity.changeFragment( mainActivity.getSafeString(R.string.sugest), false, fragment);
    }


    /**
     * Drops every cache and shared list and re-arms the first-request flags. Callers then notify
     * the view, whose loader finds no cache and requests the shown day again. The duration window,
     * gym, trainer, filter objects and lastID are kept.
     */
    public void clearDataSets(){
        previousButtonDurations.setVisibility(View.GONE);
        imageViewDurationIcon.setVisibility(View.GONE);
        nextButtonDurations.setVisibility(View.GONE);
        events.clear();
        eventsFiltered.clear();
        blankEvents.clear();
        reservationsPerWeek.clear();
        VirtualGymCheckPtAvailability.acceptedReservations.clear();
        VirtualGymCheckPtAvailability.pendingReservations.clear();
        VirtualGymCheckPtAvailability.pendingReservationsOfClient.clear();
        VirtualGymCheckPtAvailability.rejectedReservations.clear();
        VirtualGymCheckPtAvailability.canceledReservations.clear();
        VirtualGymCheckPtAvailability.disp.clear();
        durations.clear();
        allDayEvents.clear();
        employees.clear();
        getFilters= true;
        firstTime = true;
        durationsComplete = false;

    }

    /**
     * Duration index to bring into view after the next redraw; set by receiveData and cleared by
     * goToDuration.
     */
    Integer goToDurationIndex = null;
    /**
     * Moves the window just enough to contain the target, e.g. window 0-2 with target 4 gives diff
     * 2 and window 2-4, while window 2-4 with target 0 gives 0-2. A target already inside leaves
     * the window as it is, and the target is cleared either way.
     */
    private void goToDuration(){
        if(goToDurationIndex == null){
            return;
        }
        if(goToDurationIndex < minDurationIndex || goToDurationIndex > maxDurationIndex) {
            int diff = 0;
            if(goToDurationIndex < minDurationIndex){
                diff = goToDurationIndex - minDurationIndex;
            }else{
                diff = goToDurationIndex - maxDurationIndex;
            }
            minDurationIndex +=diff;
            maxDurationIndex +=diff;
            setDurationIcons(true);
            filterAllDays();
        }
        goToDurationIndex = null;
    }
    /**
     * data is a duration in minutes, and its position in durations becomes the jump target, e.g.
     * 45 in 30, 45, 60 gives 1. A value not in the list gives the list size. Null or non-numeric
     * data leaves the target as it is. The index is taken before refresh empties durations.
     */
    @Override
    public void receiveData(String data) {
        try{
            Integer aux = Integer.parseInt(data);
            int cont = 0;
            for(VirtualGymCheckPtAvailability.Filter duration : durations){
                if(duration.descInt.equals(aux)){
                    break;
                }
                cont++;
            }
            goToDurationIndex = cont;
        }catch (Exception e){
        }
        refresh();
    }

    /**
     * Clears everything and lets the loader request the shown day again.
     */
    public void refresh() {
        clearDataSets();
        mWeekView.notifyDatasetChanged();
    }

    /**
     * Applies choices from the filter screens: the last selected gym becomes fk_idGinasio and the
     * last selected trainer becomes numFuncionario. A gym change asks for the filter lists again
     * and re-parses the trainer filter. The indicator shows when any item differs from its
     * original selection. Errors in the trainer part, such as no trainer filter yet, are
     * swallowed.
     */
    @Override
    public void filter() {
        if(MainBottomMenuFragment.mainBottomMenuFragment != null){
            MainBottomMenuFragment.mainBottomMenuFragment. changeLinearLayoutMainBackground( false);
        }
        Integer gymTemp = fk_idGinasio;
        boolean hasFilter = false;
        for(FilterItem g : gym.filterItems){
            if(g.selected != g.selectedOriginal){
                hasFilter=true;
            }
            if(g.selected) {
                fk_idGinasio = g.id;
            }
        }
        if(!gymTemp.equals(fk_idGinasio)){
            getFilters = true;
            firstTimeFilterProfs = true;

        }

        try {
            for (com.belvidex.Buganvilia.filters.FilterItem f : funcs.filterItems) {
                if (f.selected != f.selectedOriginal) {
                    hasFilter = true;
                }
                if (f.selected) {
                    numFuncionario = String.valueOf( f.id);
                }
            }
        }catch (Exception e){
        }
        imageViewFilterAtive.setVisibility(hasFilter ? View.VISIBLE : View.GONE);
        try{Locale.setDefault(new Locale(RestClient.lang.split("_")[0],RestClient.lang.split("_")[1]));}catch (Exception e){}
        clearDataSets();
        mWeekView.notifyDatasetChanged();
    }

    /**
     * Reloads the day in currentDay with clearEvents true, so it is redrawn when the answer
     * arrives; currentDay must already be set by the loader.
     */
    public void updateFromNotification(){
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay.getTime());
        mWeekView.goToDate(c);
        setDate(c);
        getEmployeeAvailability(c.get(Calendar.YEAR),c.get(Calendar.DAY_OF_YEAR),false, true);
    }

    /**
     * Holds the chip's label view and the row view that receives the click listener.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        TextView textViewDesc;
        View vi;

        public ViewHolderFilters(View v) {
            super(v);
            vi = v;
            textViewDesc = v.findViewById(R.id.textViewDesc);
        }
    }
    /**
     * Description of the chip last bound as active; openTaskDetails sends it as the first label.
     */
    String taskDesc = "";
    /**
     * Horizontal chips: action 1 picks the task type, action 2 picks a trainer by id. Changing the
     * chip resets the duration window and clears all data so the view reloads.
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        List<Filter> filterItems;
        Filter activeFilter;
        int activeID;
        int action;
        LinearLayoutManager linearLayoutManager;

        /**
         * The first item starts active, so the list must contain at least one item.
         */
        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager, List<Filter> filters, int action){
            this.linearLayoutManager = linearLayoutManager;
            this.filterItems = filters;
            this.action = action;
            activeFilter = filters.get(0);
            activeID = activeFilter.idFiltro;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View viewItem = LayoutInflater.from(mainActivity).inflate(R.layout.multimedia_horizontal_filter_item, parent, false);

            return new ViewHolderFilters(viewItem);
        } 

        @Override
        public void onBindViewHolder(final ViewHolderFilters holder, final int position) {
            final Filter item = filterItems.get(position);

            holder.textViewDesc.setText(item.descString);
            Typeface bold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
            Typeface default2 = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);


            // Binding the active chip also records its description in taskDesc.
            if (item.idFiltro == activeID) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(bold);
                holder.textViewDesc.setTextColor(Color.BLACK);
                taskDesc = item.descString;
            } else {
                holder.textViewDesc.setBackgroundResource(R.drawable.de_active_category_background);
                holder.textViewDesc.setTypeface(default2);
                holder.textViewDesc.setTextColor(Color.rgb(180, 180, 180));
            }
            // Action 1 chips use 14dp text and others use 40 raw pixels.
            if (action == 1) {
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            } else {

                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            }
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set on every tap, even on the active chip, so the next setFilters parses the
                    // trainer filter again.
                    firstTimeFilterProfs = true;
                    if (activeID != item.idFiltro) {
                        activeID = item.idFiltro;
                        activeFilter = item;

                        // Both actions reset the window to 0-2, clear all data and notify the
                        // view; action 2 also switches the trainer.
                        if (action == 1) {
                            minDurationIndex = 0;
                            maxDurationIndex = 2;
                            clearDataSets();
                            mWeekView.notifyDatasetChanged();
                        }else if (action == 2) {
                            numFuncionario = String.valueOf( item.idFiltro);
                            minDurationIndex = 0;
                            maxDurationIndex = 2;
                            clearDataSets();
                            mWeekView.notifyDatasetChanged();
                        }
                        notifyDataSetChanged();
                        // A chip at either visible edge is scrolled so it shows fully.
                        if (linearLayoutManager.findFirstVisibleItemPosition() == position) {
                            linearLayoutManager.scrollToPosition(position);
                        } else if (linearLayoutManager.findLastVisibleItemPosition() == position) {
                            linearLayoutManager.scrollToPositionWithOffset(position, 1);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }
}

/*
 * Shows a member's schedule in two modes: a month calendar with a list for the selected day, and a
 * paged list that spans dates. Both modes are filled by one REST query, and its results also mark
 * days on the calendar. onCreateView binds the views, picks a start date from a pending
 * notification, sends the first fetch and wires the mode buttons. getAllAppointments then fills
 * arrayOfAppointments (calendar mode, one month at a time) or arrayOfAppointments2 (list mode,
 * page by page), and updateEvents or updateEvents2 turn those lists into CustomAdapter rows. The
 * mode flags, current month and year, paging counters, loading flag and filter lists are shared
 * fields read by the request callback and by the scroll, month and filter callbacks, so changing
 * one path usually affects the others.
 */
package com.belvidex.Buganvilia.schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;
import com.azurechen.fcalendar.widget.FlexibleCalendar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.filters.Filtrable;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.Receiver;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;
import com.belvidex.Buganvilia.onlinereservations.VirtualGroupClassesDetailsFragment;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymReserveGymReservation;
import com.belvidex.Buganvilia.ptavailability.VirtualGymCheckPtAvailability;
import com.belvidex.Buganvilia.trainningplan.VirtualGymTrainningPlanResumeFragment;
import com.belvidex.LayoutRes.OnSwipeTouchListener;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The filter, update/updateAlways and receiveData overrides below are what the three interfaces
 * require; the rest of the class is reached from onCreateView and from the listeners it installs.
 */
public class VirtualGymScheduleFragment extends Fragment implements Filtrable, Updatable, Receiver {

    //Custom Progress Dialog
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Kept from importarAssets so the list-mode button can clear the touch listener on the whole
     * layout.
     */
    View rootView;
    /**
     * Calendário
     */
    private FlexibleCalendar viewCalendar;
    /**
     * Lista de actividades
     */
    private RecyclerView listOfAppointments;
    /**
     * Second RecyclerView, used only in list mode; listOfAppointments shows only the calendar's
     * selected day.
     */
    private RecyclerView listOfAppointments2;
    /**
     * arrayOfAppointments holds every item of the loaded calendar months, and arrayOfAppointments2
     * holds every list-mode page loaded so far. Null means not loaded yet, and setCalendarView and
     * setListView use that null to decide whether to fetch.
     */
    private ArrayList<Item> arrayOfAppointments, arrayOfAppointments2;
    /**
     * Keys built by concatenating year and 0-based month as text, e.g. year 2024 and month 2 give
     * 20242. A key is added each time a request is built, and onMonthChange checks it to decide
     * between a new fetch and redrawing cached events.
     */
    private final ArrayList<Integer> loadedMounthOnMounthChange = new ArrayList<>();
    /**
     * Month-to-year-to-flag map read by loadMounthEvents to skip repeated calendar reloads;
     * clearDataSet empties it on a full clear.
     */
    private final HashMap<Integer, HashMap<Integer, Boolean>> loadMounth = new HashMap<>();

    /**
     * Parent Activity
     */
    MainActivity mainActivity;

    /**
     * Adapter
     */
    CustomAdapter adapter, adapter2;

    //Date Formater
    private SimpleDateFormat simpleDateFormatDateTimeDataBase;
    private SimpleDateFormat simpleDateFormatDateDataBase;
    private SimpleDateFormat simpleDateFormatDateDisplay;
    private SimpleDateFormat simpleDateFormatHourDataBase;
    private SimpleDateFormat simpleDateFormatHourDisplay;
    private SimpleDateFormat simpleDateFormatMonthDisplay;
    private SimpleDateFormat simpleDateFormatDisplayDate;
    private SimpleDateFormat simpleDateFormatDisplayYear;
    private TextView textViewMonth;
    private ImageView imageViewColapse;
    private ImageView imageViewFilter;
    private ImageView imageViewFilterAtive;
    private LinearLayout linearLayoutDays;
    Calendar calStartDate;
    CalendarAdapter calendarAdapter;
    private TextView textViewNoEvent;
    private ImageView imageViewNoEvent;
    private LinearLayout linearLayoutNoEvents;
    /**
     * Month is 0-based like Calendar.MONTH. The value -1 means not chosen yet, and
     * getFirstDayOfMonth replaces it (and the year) with today's month and year the first time a
     * request is built.
     */
    int currentMounth = -1;
    int currentYear = -1;
    /**
     * Remembers the collapse state across mode switches so setCalendarView can restore it.
     */
    boolean colapsed = false;
    private ImageView imageViewCalendar;
    private ImageView imageViewList;
    /**
     * Exactly one of these two flags is true once a mode button or setCalendarView has run. Many
     * methods return early or pick a list by reading them, so keep them paired when changing
     * either one.
     */
    public boolean calendarView = false;
    public boolean listView = false;
    /**
     * True until the first successful response has been turned into filters, so only that first
     * request asks the server to include the filter definitions.
     */
    boolean getFilters = true;

    /**
     * Shared preferences
     */
    SharedPreferences prefs;

    /**
     * Filters
     */
    private ArrayList<Filter> filterArrayList;
    /**
     * Same filters as filterArrayList plus the date-range filter (id 7), which only list mode
     * uses.
     */
    private ArrayList<Filter> filterArrayList2;

    /**
     * One reference per known filter id, set by setUpFilters; the date filter's filterResult
     * supplies the list-mode date range.
     */
    Filter filterTrainPlan, filterGroupClasses, filterPTSession, filterOtherReservation, filterTasks, filterTasksStatus, filterEntrance, filterExit, date;
    /**
     * Page number of the last list-mode request, starting at 1. It is null after filter() runs
     * outside list mode, so the next list fetch starts over at page 1.
     */
    Integer page;

    /**
     * Zero-based item offset derived from page, e.g. page 3 with pageSize 25 gives 50.
     */
    int pageOffset;
    int pageSize = 25;

    LinearLayoutManager linearLayoutManager2;
    /**
     * Set as soon as a request starts and cleared in both the success and failure callbacks. The
     * scroll listeners check it so that a pull or an end-of-list scroll cannot start a second
     * overlapping request.
     */
    boolean isLoadingMoreItems = false;
    /**
     * Number of rows shown for the selected calendar day; setCalendarView uses it to choose
     * between the list and the empty-state views without refiltering.
     */
    int currentCalendarSize = 0;
    /**
     * Becomes true when a response has fewer than pageSize items; the list-mode scroll listener
     * stops asking for further pages while it is set.
     */
    boolean lastPage = false;

    /**
     * Date string read from preferences for the pending notification, expected in yyyy-MM-dd form.
     */
    String data_tarefaNotificacoes;

    /**
     * False until updateAlways has been called once, so the first call only arms it. filter()
     * resets it because filter() already reloads the data itself.
     */
    boolean updateAlways = false;

    /**
     * openId and openDate identify the event last opened in details. The next response copies
     * fresh values for that event into the other mode's list, and then openId is reset to 0.
     */
    int openId = 0;
    String openDate = "";

    private float x1, x2;

    /**
     * Must run before any other method because the date formats and view references it sets are
     * used everywhere else. All formatters use the app's locale from
     * VirtualGymMainLoginActivity.getMyLocale().
     */
    public void importarAssets(View rootView) {
        this.rootView = rootView;
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        simpleDateFormatDateTimeDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatHourDisplay = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatMonthDisplay = new SimpleDateFormat("MMM yyyy", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDisplayDate = new SimpleDateFormat("dd MMMM", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDisplayYear = new SimpleDateFormat("yyyy", VirtualGymMainLoginActivity.getMyLocale());
        viewCalendar = rootView.findViewById(R.id.calendar);
        listOfAppointments = rootView.findViewById(R.id.listOfAppointments);
        listOfAppointments2 = rootView.findViewById(R.id.listOfAppointments2);
        textViewNoEvent = rootView.findViewById(R.id.textViewNoEvent);
        textViewMonth = rootView.findViewById(R.id.textViewMonth);
        imageViewColapse = rootView.findViewById(R.id.imageViewColapse);
        linearLayoutDays = rootView.findViewById(R.id.linearLayoutDays);
        imageViewCalendar = rootView.findViewById(R.id.imageViewCalendar);
        imageViewList = rootView.findViewById(R.id.imageViewList);
        imageViewFilter = rootView.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = rootView.findViewById(R.id.imageViewFilterAtive);
        imageViewNoEvent = rootView.findViewById(R.id.imageViewNoEvent);
        linearLayoutNoEvents = rootView.findViewById(R.id.linearLayoutNoEvents);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The local rootView shadows the field; importarAssets stores it in the field.
        View rootView = inflater.inflate(R.layout.schedule_layout, container, false);

        mainActivity = (MainActivity) getActivity();

        // Order matters here: views and formats first, then calStartDate and prefs, because
        // checkNotification1 reads prefs and calStartDate and sets up viewCalendar's adapter
        // before the first fetch and setLayout use the calendar.
        importarAssets(rootView);

        // Defaults to today; checkNotification1 may move it to a notification's date.
        calStartDate = Calendar.getInstance();

        //Shared preferences
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // Also creates the CalendarAdapter, so it must run even when there is no pending
        // notification.
        checkNotification1();

        // First calendar-mode fetch. currentMounth and currentYear are still -1 unless a
        // notification date set them, so the request falls back to the current month.
        getAllAppointments(false, false);

        // Registers the calendar listener and switches to calendar mode, which shows the empty
        // state until the fetch above returns.
        setLayout();

        return rootView;

    }

    /**
     * When the activity has a pending notification id, looks up the date stored under
     * "messageToReadAppointments_" plus that id. If the date parses, it moves calStartDate,
     * currentMounth and currentYear to it, so the next fetch loads that month. A missing
     * preference gives an empty string, which fails to parse and leaves the date unchanged. A new
     * CalendarAdapter anchored at calStartDate is then installed in every case.
     */
    private void checkNotification1() {
        //verificar se tem notificação a marcar como lida

        String messageToReadAppointments = mainActivity.messageToReadAppointments;

        if (messageToReadAppointments != null) {
            data_tarefaNotificacoes = prefs.getString("messageToReadAppointments_" + messageToReadAppointments, "");
            Date myDate = null;
            try {
                // A ParseException leaves myDate null and is only printed, so a bad stored date
                // silently keeps today.
                myDate = simpleDateFormatDateDataBase.parse(data_tarefaNotificacoes);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (myDate != null) {
                calStartDate.setTime(myDate);
                currentMounth = calStartDate.get(Calendar.MONTH);
                currentYear = calStartDate.get(Calendar.YEAR);
            }
        }

        // The adapter is recreated on every call, so calling this from goToNotification also
        // re-anchors the calendar to the notification month.
        calendarAdapter = new CalendarAdapter(mainActivity, calStartDate);

        viewCalendar.setAdapter(calendarAdapter);
    }

    /**
     * Selects the day of the given Calendar (Day takes a 0-based month, like Calendar). It reloads
     * the calendar's event markers only when loadMounth is true.
     */
    private void setCalendarDate(Calendar calendar, Boolean loadMounth) {
        viewCalendar.select(new Day(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
        if (loadMounth) {
            viewCalendar.reloadEvents();
        }
    }

    /**
     * Re-reads the pending notification, moves the calendar to its date with a marker reload, then
     * fetches again for the active mode with limparTodos true, so the current month or the list
     * pages are rebuilt.
     */
    public void goToNotification() {
        checkNotification1();
        setCalendarDate(calStartDate, true);

        if (calendarView) {
            getAllAppointments(false, true);
        } else if (listView) {
            getAllAppointments(true, true);
        }
    }

    @Override
    public void updateAlways() {
        // Calendar mode clears and reloads the current month without a progress dialog. List mode
        // passes isSwipe true, which reloads every page already shown in one request (offset 0,
        // size pageSize times page).
        if (updateAlways) {
            if (calendarView) {
                getAllAppointments(false, true, false, false);
            } else if (listView) {
                getAllAppointments(true, false, true, false);
            }
        }
        // Set after the check, so the first call after creation or after filter() does nothing but
        // arm the next one.
        updateAlways = true;
    }

    /**
     * limpa o array com todos os listView da calendarview
     */
    private void clearDataSet(Boolean onlyClearCurrentMounth, Boolean updateAdapters) {
        // A partial clear only drops what belongs to the current view: in calendar mode the
        // current month's key and items, in list mode the whole list-mode list. A full clear nulls
        // both lists and empties both month caches, so the next fetch in either mode starts from
        // scratch.
        if (onlyClearCurrentMounth) {
            if (calendarView) {
                int posicao = -1;
                for (int i = 0; i < loadedMounthOnMounthChange.size(); i++) {
                    // Builds the same year-plus-month key as getAllAppointments, e.g. 2024 and 0
                    // give 20240, so the next month change fetches again.
                    if (loadedMounthOnMounthChange.get(i).equals(Integer.parseInt("" + currentYear + currentMounth))) {
                        posicao = i;
                        break;
                    }
                }
                if (posicao != -1) {
                    try {
                        loadedMounthOnMounthChange.remove(posicao);
                    } catch (Exception ignore) {

                    }
                }

                // Items are collected first and removed afterwards, because removing from
                // arrayOfAppointments inside the for-each loop would throw
                // ConcurrentModificationException. Items whose date fails to parse are kept.
                ArrayList<Item> aDeletar = new ArrayList<>();

                Calendar cal = Calendar.getInstance();

                for (Item item : arrayOfAppointments) {
                    try {
                        cal.setTime(simpleDateFormatDateDataBase.parse(item.data));
                        Integer ano = cal.get(Calendar.YEAR);
                        Integer mounth = cal.get(Calendar.MONTH);
                        if (ano.equals(currentYear) && mounth.equals(currentMounth)) {
                            aDeletar.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for (Item item : aDeletar) {
                    arrayOfAppointments.remove(item);
                }

            } else if (listView) {
                // In list mode the partial clear starts a fresh list instead of nulling it, so the
                // following fetch appends pages to an empty list rather than recreating it.
                arrayOfAppointments2 = new ArrayList<>();
            }

        } else {
            // After this, setCalendarView and setListView see null and trigger a fresh fetch when
            // their mode is shown.
            arrayOfAppointments = null;
            arrayOfAppointments2 = null;
            loadedMounthOnMounthChange.clear();
            loadMounth.clear();
        }

        if (adapter != null && updateAdapters) {
            adapter.notifyDataSetChanged();
        }
        if (adapter2 != null && updateAdapters) {
            adapter2.notifyDataSetChanged();
        }
        // Also clears every day marker the calendar holds and redraws it, but only when
        // updateAdapters is true; getAllAppointments passes false and redraws the markers itself
        // once the response arrives.
        if (viewCalendar != null && updateAdapters) {
            viewCalendar.clearDayArrays();
            viewCalendar.reloadEvents();
        }
    }

    /**
     * Set Layout
     */
    private void setLayout() {

        //Set CalendarView Listener
        viewCalendar.setCalendarListener(new FlexibleCalendar.CalendarListener() {

            @Override
            public void onDaySelect() {
            }

            @Override
            public void onItemClick(View v) {
                // Builds a yyyy-MM-dd key from the selected Day, whose month is 0-based: Day(2024,
                // 2, 5) gives "2024-03-05". The key must match Item.data exactly, because
                // updateAdapter compares them with equals.
                Day day = viewCalendar.getSelectedDay();
                String dateToFilter = day.getYear() + "-";
                dateToFilter += ((day.getMonth() + 1) < 10) ? ("0" + (day.getMonth() + 1) + "-") : ((day.getMonth() + 1) + "-");
                dateToFilter += (day.getDay() < 10) ? ("0" + day.getDay()) : ("" + day.getDay());

                updateAdapter(dateToFilter);
            }

            @Override
            public void onDataUpdate() {
                // Same date-key construction as onItemClick, run when the calendar reports that
                // its data changed, so the day list follows the current selection.
                Day day = viewCalendar.getSelectedDay();
                String dateToFilter = day.getYear() + "-";
                dateToFilter += ((day.getMonth() + 1) < 10) ? ("0" + (day.getMonth() + 1) + "-") : ((day.getMonth() + 1) + "-");
                dateToFilter += (day.getDay() < 10) ? ("0" + day.getDay()) : ("" + day.getDay());

                updateAdapter(dateToFilter);
            }

            @Override
            public void onWeekChange(int firstDayOfNewWeek) {

            }

            @Override
            public void onMonthChange() {
                // Moves the selection to a fixed day far outside the displayed months, so the day
                // list for the previous month does not stay selected.
                viewCalendar.select(new Day(1900, 1, 1));

                // The dialog is hidden again before a fetch (which shows its own) or right after
                // the cached events are redrawn.
                customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

                Integer month = viewCalendar.getMonth() + 1;
                Integer year = viewCalendar.getYear();

                setMonth();

                currentMounth = viewCalendar.getMonth();
                currentYear = viewCalendar.getYear();

                // Same year-plus-month key that getAllAppointments records. A month with no key is
                // fetched over the network, and a month with a key only has its calendar events
                // reloaded.
                Integer ym = Integer.parseInt("" + viewCalendar.getYear() + viewCalendar.getMonth());
                if (!loadedMounthOnMounthChange.contains(ym)) {
                    // currentMounth and currentYear were just set from the calendar, so
                    // getAllAppointments queries the newly shown month.
                    customProgres.hideProgress();

                    getAllAppointments(false, false);
                } else {
                    // Receives the 1-based month from month above, matching the call made after a
                    // response.
                    loadMounthEvents(month, year);
                    customProgres.hideProgress();
                }
            }
        });

        // Selects calStartDate without reloading markers, because the first fetch has not returned
        // yet.
        setCalendarDate(calStartDate, false);

        setCalendarView();

        imageViewList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView = true;
                calendarView = false;

                // The calendar and list touch listeners are cleared here because list mode hides
                // both views.
                listOfAppointments.setOnTouchListener(null);
                viewCalendar.setOnTouchListener(null);
                rootView.setOnTouchListener(null);


                setListView();

                // The month title and collapse button are hidden rather than gone, so the header
                // keeps its layout in list mode.
                textViewMonth.setVisibility(View.INVISIBLE);
                imageViewColapse.setVisibility(View.INVISIBLE);
            }
        });

        imageViewCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView = true;
                listView = false;

                setCalendarView();

                textViewMonth.setVisibility(View.VISIBLE);
                imageViewColapse.setVisibility(View.VISIBLE);
            }
        });

    }

    private void setCalendarView() {
        calendarView = true;
        listView = false;

        //Set Buttons background
        imageViewCalendar.setBackgroundResource(R.drawable.schedule_button_background);
        imageViewList.setBackgroundResource(R.color.transparent_event);
        linearLayoutDays.setVisibility(View.VISIBLE);
        viewCalendar.setVisibility(View.VISIBLE);
        imageViewColapse.setEnabled(true);
        // currentCalendarSize is the selected-day count from the last updateAdapter call, so
        // switching back shows the same list or empty state without recomputing.
        if (currentCalendarSize == 0) {
            listOfAppointments.setVisibility(View.GONE);
            textViewNoEvent.setVisibility(View.VISIBLE);
            imageViewNoEvent.setVisibility(View.VISIBLE);
            linearLayoutNoEvents.setVisibility(View.VISIBLE);
        } else {
            listOfAppointments.setVisibility(View.VISIBLE);
            textViewNoEvent.setVisibility(View.GONE);
            imageViewNoEvent.setVisibility(View.GONE);
            linearLayoutNoEvents.setVisibility(View.GONE);
        }
        listOfAppointments2.setVisibility(View.GONE);

        // Reapplies the remembered collapse state with the same 500 ms animation the toggle uses.
        if (colapsed) {
            viewCalendar.collapse(500);
            imageViewColapse.setBackgroundResource(R.drawable.schedule_button_background);
        } else {
            viewCalendar.expand(500);
            imageViewColapse.setBackgroundResource(R.color.transparent_event);
        }

        // The listener is set again each time because setListView removes it on the way into list
        // mode.
        imageViewColapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                colapsed = !colapsed;
                if (colapsed) {
                    viewCalendar.collapse(500);
                    imageViewColapse.setBackgroundResource(R.drawable.schedule_button_background);
                } else {
                    viewCalendar.expand(500);
                    imageViewColapse.setBackgroundResource(R.color.transparent_event);
                }

            }
        });

        imageViewColapse.setImageResource(R.drawable.colapsar_calendario);

        // Only fetches when no calendar data exists, e.g. after filter() cleared everything while
        // list mode was active.
        if (arrayOfAppointments == null) {
            getAllAppointments(false, false);
        }
    }

    private void setListView() {
        calendarView = false;
        listView = true;

        //Set Buttons background
        imageViewList.setBackgroundResource(R.drawable.schedule_button_background);
        imageViewCalendar.setBackgroundResource(R.color.transparent_event);
        linearLayoutDays.setVisibility(View.GONE);
        viewCalendar.setVisibility(View.GONE);
        listOfAppointments.setVisibility(View.GONE);
        listOfAppointments2.setVisibility(View.VISIBLE);

        imageViewColapse.setEnabled(false);
        imageViewColapse.setBackgroundResource(R.color.transparent_event);

        // The first visit to list mode fetches page 1. Later visits just redraw the pages already
        // loaded.
        if (arrayOfAppointments2 == null) {
            getAllAppointments(true, false);
        } else {
            updateEvents2();
        }
        // Collapsing has no meaning without the calendar, so the button is disabled, loses its
        // click handler and gets the disabled icon.
        imageViewColapse.setOnClickListener(null);

        imageViewColapse.setImageResource(R.drawable.colapsar_agenda_disable);
    }

    private void setMonth() {

        //Set ViewMonth
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, viewCalendar.getYear());
        cal.set(Calendar.MONTH, viewCalendar.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        String month = simpleDateFormatMonthDisplay.format(cal.getTime());
        // Capitalises only the first letter and lowercases the rest in the app's locale, e.g. "jan
        // 2024" becomes "Jan 2024". It reads the month from viewCalendar, not from currentMounth.
        String monthToShow = month.substring(0, 1).toUpperCase(VirtualGymMainLoginActivity.getMyLocale()) + month.substring(1).toLowerCase(VirtualGymMainLoginActivity.getMyLocale());
        textViewMonth.setText(monthToShow);
    }

    /**
     * Default request: no swipe, with the progress dialog. withoutDate true selects list mode
     * (paged), false selects calendar mode (one month window).
     */
    public void getAllAppointments(boolean withoutDate, Boolean limparTodos) {
        getAllAppointments(withoutDate, limparTodos, false, true);
    }

    public void getAllAppointments(boolean withoutDate, Boolean limparTodos, Boolean isSwipe, Boolean showLoading) {

        // Raised before anything else so scroll listeners cannot start another request while this
        // one is being built or is in flight.
        isLoadingMoreItems = true;

        // Only one branch runs. A missing list for the requested mode is created, and lastPage is
        // reset for a new list-mode list. Otherwise a reload or swipe does a partial clearDataSet,
        // whose effect depends on calendarView and listView rather than on withoutDate.
        if (!withoutDate && arrayOfAppointments == null) {
            arrayOfAppointments = new ArrayList<>();
        } else if (withoutDate && arrayOfAppointments2 == null) {
            arrayOfAppointments2 = new ArrayList<>();
            lastPage = false;
        } else if (limparTodos || isSwipe) {
            clearDataSet(true, false);
            lastPage = false;
        }

        // Reset to page 1, offset 0, when list mode is reloaded. A plain list-mode call that is
        // not a swipe advances to the next page, e.g. from page 2 to 3 with offset 50. A swipe
        // keeps page unchanged.
        if (withoutDate && limparTodos) {
            //primeira página
            arrayOfAppointments2 = new ArrayList<>();
            page = 1;
            pageOffset = (page - 1) * pageSize;
        } else if (withoutDate && !isSwipe) {
            //página seguinte
            if (arrayOfAppointments2 == null) {
                arrayOfAppointments2 = new ArrayList<>();
            }
            // page is null on the first list fetch and after filter() runs outside list mode, and
            // either case starts at page 1.
            if (page == null) {
                page = 1;
            } else {
                page++;
            }
            pageOffset = (page - 1) * pageSize;
        }

        if (showLoading) {

            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        }

        // Both helpers resolve -1 to today's month and year. getFirstDayOfMonth also writes them
        // back to currentMounth and currentYear, so the key recorded below never contains -1.
        String firstDayOfMonth = getFirstDayOfMonth(currentYear, currentMounth);
        String lastDayOfMonth = getLastDayOfMonth(currentYear, currentMounth);
        // The key is recorded when the request is built, before any response, so onMonthChange
        // treats this month as already requested from this point on.
        loadedMounthOnMounthChange.add(Integer.parseInt("" + currentYear + currentMounth));

        // Captured now because currentMounth can change, through a month swipe, before the
        // asynchronous response arrives, and items are assigned to the month that was requested.
        final int loadedMonth = currentMounth;

        // Refreshes the header from the calendar's current month.
        setMonth();

        RequestParams params = new RequestParams();
        params.put("showTaskPrevision", 1);
        params.put("version", 10);
        params.put("fk_numSocio", prefs.getString("numSocio", ""));

        // Calendar mode sends the whole weeks around the month. The list request may send a date
        // range and always sends paging.
        if (!withoutDate) {
            params.put("dataInicio", firstDayOfMonth);
            params.put("dataFim", lastDayOfMonth);
        } else {
            // The date filter's filterResult is expected to start with "dateFilter=1?" and hold
            // start and end joined by "##". If it is missing or malformed the exception is
            // swallowed and the request goes out without a date range.
            if (!calendarView && listView) {
                try {
                    String dataInicio = date.filterResult.replace("dateFilter=1?", "").split("##")[0];
                    String dataFim = date.filterResult.replace("dateFilter=1?", "").split("##")[1];
                    params.put("dataInicio", dataInicio);
                    params.put("dataFim", dataFim);
                } catch (Exception ignore) {

                }
            }
            // A swipe refetches everything shown so far in one request, e.g. page 3 gives offset 0
            // and size 75, so the list keeps its length. A normal call asks for a single page.
            if (isSwipe) {
                params.put("pageOffset", 0);
                params.put("pageSize", pageSize * page);
            } else {
                params.put("pageOffset", pageOffset);
                params.put("pageSize", pageSize);
            }
        }
        if (getFilters) {
            params.put("getFilters", 1);
        }

        boolean showCanceledEvents = false;

        // Before the server has sent filter definitions, every filter id is requested. Afterwards
        // only filters with showFilter set are sent, and "-1" is sent when none is.
        if (filterArrayList == null) {
            params.put("filter", "3,2,4,6,5,1,8,9");
        } else {
            List<String> filterList = new ArrayList<>();

            JSONObject filterListOptionsJsonObj = new JSONObject();

            for (Filter filter : filterArrayList) {
                if (filter.showFilter) {
                    List<String> filterItemList = new ArrayList<>();
                    filterList.add("" + filter.id);
                    for (FilterItem filterItem : filter.filterItems) {
                        if (filterItem.selected) {
                            // Options with ids above 1000000 are sent by their quoted description
                            // instead of their id. Each filter's selected options are joined with
                            // commas under the filter's id, e.g. {"2":"5,7"}.
                            if (filterItem.id > 1000000) {
                                filterItemList.add("\"" + filterItem.desc + "\"");
                            } else {
                                filterItemList.add("" + filterItem.id);
                            }
                        }
                    }
                    // A visible filter with nothing selected is still listed in "filter" but gets
                    // no entry in filterIds.
                    if (!filterItemList.isEmpty()) {
                        try {
                            filterListOptionsJsonObj.put(String.valueOf(filter.id), TextUtils.join(",", filterItemList));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (filterList.size() == 0) {
                params.put("filter", "-1");
            } else {
                params.put("filter", TextUtils.join(",", filterList));
                params.put("filterIds", filterListOptionsJsonObj);
            }
            try {
                // Canceled events are drawn on the calendar only when filter 8's selection is
                // exactly the single option 3. When that key is absent, getString throws and the
                // flag stays false.
                showCanceledEvents = filterListOptionsJsonObj.getString("8").equals("3");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //Get All appointments
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // The callback is asynchronous, so it needs a final copy of the local flag.
        final boolean finalShowCanceledEvents = showCanceledEvents;
        RestClient.get("apiTasks.php?method=getAllAppointmentsByClientByPageOrDate", params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                String responseText = "";
                JSONObject jsonObject;

                try {
                    // If decoding fails, responseText stays empty, the JSONObject constructor
                    // throws, and the outer catch hides the dialog.
                    responseText = new String(responseBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    jsonObject = new JSONObject(responseText);

                    // The success field arrives as a string and is parsed as an int. With 0 the
                    // dialog is hidden and nothing else changes. A value other than 0 or 1 changes
                    // nothing, not even the dialog.
                    if (Integer.parseInt(jsonObject.getString("successGetAllAppointmentsByClientByPageOrDate")) == 0) {
                        // success = 0, error
                        if (showLoading) {
                            customProgres.hideProgress();
                        }
                    } else if (Integer.parseInt(jsonObject.getString("successGetAllAppointmentsByClientByPageOrDate")) == 1) {
                        // success = 1, sucess

                        JSONArray jsonArray = new JSONArray();

                        Item toOpen = null;

                        try {

                            // Filter definitions are read from the same response once. If
                            // setUpFilters throws (e.g. no "filters" array), the inner catch skips
                            // this whole response's items as well, and getFilters stays true so
                            // the next request asks again.
                            if (getFilters) {
                                JSONObject jsonFilters = new JSONObject(responseText);
                                setUpFilters(jsonFilters);
                                getFilters = false;
                            }

                            if (new JSONObject(responseText).has("getAllAppointmentsByClientByPageOrDate")) {
                                jsonArray = new JSONObject(responseText).getJSONArray("getAllAppointmentsByClientByPageOrDate");
                            }

                            // With pageSize 25, a reply of 12 items marks the end of the list. An
                            // absent item array gives 0 items and also sets lastPage.
                            if (jsonArray.length() < pageSize) {
                                lastPage = true;
                            }

                            ArrayList<Calendar> eventDays = new ArrayList<>();
                            ArrayList<Calendar> entryDays = new ArrayList<>();
                            ArrayList<Calendar> otherDays = new ArrayList<>();

                            // Removes the current month's markers so the ones collected below
                            // replace them instead of accumulating.
                            viewCalendar.clearDayArraysByMonth(currentMounth);

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject item = jsonArray.getJSONObject(i);

                                // The server sends the text "null" for missing fields, which
                                // becomes Java null here. An empty color string also becomes null,
                                // so the adapter falls back to its default colour.
                                Item appointment = new Item(
                                        (item.getInt("type")),
                                        (item.getInt("id")),
                                        (item.getInt("idStatus")),
                                        ((item.getString("label1").equals("null")) ? null : item.getString("label1")),
                                        ((item.getString("label2").equals("null")) ? null : item.getString("label2")),
                                        ((item.getString("label3").equals("null")) ? null : item.getString("label3")),
                                        ((item.getString("data").equals("null")) ? null : item.getString("data")),
                                        ((item.getString("hora").equals("null")) ? null : item.getString("hora")),
                                        ((item.getString("duracao").equals("null")) ? null : item.getString("duracao")),
                                        ((item.getString("color").equals("")) ? null : item.getString("color")));

                                // The field is optional; without it the item keeps the default 1.
                                if (item.has("podeConfirmarPresenca")) {
                                    appointment.podeConfirmarPresenca = item.getInt("podeConfirmarPresenca");
                                }

                                String messageToReadAppointments = mainActivity.messageToReadAppointments;
                                // The pending notification refers to a type-1 item by id. The
                                // first match is remembered for opening, and the activity's field
                                // is cleared so the same notification is not opened twice.
                                if (messageToReadAppointments != null && messageToReadAppointments.equals(String.valueOf(appointment.id)) && appointment.type == 1) {
                                    toOpen = appointment;
                                    mainActivity.messageToReadAppointments = null;
                                }

                                //Criar lista geral para mostrar em modo de lista
                                if (!withoutDate) {
                                    // The calendar query spans whole weeks, so it can return days
                                    // of the neighbouring months. If the 1st is a Wednesday the
                                    // range starts three days earlier, and those earlier items
                                    // mark the calendar but are kept out of the month list because
                                    // their month differs from loadedMonth.
                                    int mounthWillBe = loadedMonth;
                                    String date = appointment.getData();
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                    try {
                                        Date myDate = format.parse(date);
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(myDate);
                                        if (cal.get(Calendar.MONTH) == mounthWillBe) {
                                            arrayOfAppointments.add(appointment);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (arrayOfAppointments2 == null) {
                                        arrayOfAppointments2 = new ArrayList<>();
                                    }
                                    arrayOfAppointments2.add(appointment);
                                }

                                //adiconar dia no calendário
                                try {
                                    Calendar cal = Calendar.getInstance();
                                    String data = item.getString("data");
                                    cal.setTime(simpleDateFormatDateDataBase.parse(data));
                                    Integer tipo = item.getInt("type");
                                    // Types 5 and 9 go to the entry markers. Type 1 goes to the
                                    // event markers unless idStatus is 4, which is only shown when
                                    // the canceled filter is active. Every other type goes to the
                                    // other markers. A date that fails to parse adds no marker.
                                    if (tipo == 5) {
                                        entryDays.add(cal);
                                    } else if ((item.getInt("type") == 9)) {
                                        entryDays.add(cal);
                                    } else if (item.getInt("type") == 1) {
                                        if (item.getInt("idStatus") != 4 || finalShowCanceledEvents) {
                                            eventDays.add(cal);
                                        }
                                    } else if (item.getInt("type") == 5 || item.getInt("type") == 1) {
                                    } else {
                                        otherDays.add(cal);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                //Atualizar o evento aberto nos detalhes
                                if (appointment.type == 1 && appointment.id.equals(openId) && appointment.data.equals(openDate)) {
                                    // While an event's details are open, a fresh copy of it in one
                                    // mode's response is copied field by field into the matching
                                    // item (same id and date) of the other mode's list, so both
                                    // lists show the same state.
                                    if (!withoutDate && arrayOfAppointments2 != null) {
                                        for (VirtualGymScheduleFragment.Item item1 : arrayOfAppointments2) {
                                            if (item1.id.equals(openId) && item1.data.equals(openDate)) {
                                                item1.type = appointment.type;
                                                item1.id = appointment.id;
                                                item1.idStatus = appointment.idStatus;
                                                item1.label1 = appointment.label1;
                                                item1.label2 = appointment.label2;
                                                item1.label3 = appointment.label3;
                                                item1.data = appointment.data;
                                                item1.hour = appointment.hour;
                                                item1.duration = appointment.duration;
                                                item1.cor = appointment.cor;
                                                break;
                                            }
                                        }
                                    } else if (arrayOfAppointments != null) {
                                        for (VirtualGymScheduleFragment.Item item1 : arrayOfAppointments) {
                                            if (item1.id.equals(openId) && item1.data.equals(openDate)) {
                                                item1.type = appointment.type;
                                                item1.id = appointment.id;
                                                item1.idStatus = appointment.idStatus;
                                                item1.label1 = appointment.label1;
                                                item1.label2 = appointment.label2;
                                                item1.label3 = appointment.label3;
                                                item1.data = appointment.data;
                                                item1.hour = appointment.hour;
                                                item1.duration = appointment.duration;
                                                item1.cor = appointment.cor;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Cleared after every successful item pass, so only the first response
                            // after openDetails copies the event across.
                            openId = 0;

                            // Markers are added after the loop, so the calendar redraws once with
                            // the full set.
                            viewCalendar.addEntryDays(entryDays);
                            viewCalendar.addEventsDays(eventDays);
                            viewCalendar.addOtherDays(otherDays);

                            // Only the active request's list is rendered; each update method also
                            // returns early when its mode is not showing.
                            if (!withoutDate) {
                                updateEvents();
                            } else {
                                updateEvents2();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Opening details shows its own progress dialog. Otherwise the dialog is
                        // hidden after a 50 ms delay, on the looper of the thread running this
                        // callback.
                        if (toOpen != null) {
                            openDetails(toOpen);
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if (showLoading) {
                                        customProgres.hideProgress();
                                    }
                                }
                            }, 50);
                        }

                        // Navegar entre os meses
                        if (currentMounth != -1 && currentYear != -1) {
                            // Passes a 1-based month, e.g. currentMounth 2 becomes 3, the same
                            // form onMonthChange uses.
                            loadMounthEvents(currentMounth + 1, currentYear);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (showLoading) {
                        customProgres.hideProgress();
                    }
                }
                // Cleared on every success path, including error replies and parse failures, so
                // scrolling can trigger requests again.
                isLoadingMoreItems = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network failure leaves the lists and markers as they were and only releases
                // the dialog and the loading guard.
                if (showLoading) {
                    customProgres.hideProgress();
                }
                isLoadingMoreItems = false;
            }
        });
    }

    /**
     * Rebuilds both filter lists from the response's "filters" array. Each entry's "listOptions"
     * become FilterItems with their server-side selected state. An entry that fails to parse is
     * skipped on its own. Ids 1 to 6, 8 and 9 go into both lists, id 7 only into the list-mode
     * list, and any other id is ignored.
     */
    private void setUpFilters(JSONObject jsonObjectFilters) throws JSONException {
        filterArrayList = new ArrayList<>();
        filterArrayList2 = new ArrayList<>();
        JSONArray jsonArrayFilters = jsonObjectFilters.getJSONArray("filters");
        for (int i = 0; i < jsonArrayFilters.length(); i++) {
            try {
                JSONObject item = jsonArrayFilters.getJSONObject(i);
                JSONArray filterItems = item.getJSONArray("listOptions");
                int id = item.getInt("id");

                ArrayList<FilterItem> filterItemList = new ArrayList<>();

                for (int j = 0; j < filterItems.length(); j++) {
                    JSONObject filterItem = filterItems.getJSONObject(j);
                    FilterItem filterItemFilter = new FilterItem(
                            filterItem.getInt("id"),
                            filterItem.getString("desc"),
                            filterItem.getBoolean("selected")
                    );
                    filterItemList.add(filterItemFilter);
                }

                if (id == 3) {
                    filterTrainPlan = new Filter(id, item.getString("desc"), item.getInt("type"), filterItemList, item.getInt("order"));
                    filterArrayList.add(filterTrainPlan);
                    filterArrayList2.add(filterTrainPlan);
                } else if (id == 2) {
                    filterGroupClasses = new Filter(id, item.getString("desc"), item.getInt("type"), filterItemList, item.getInt("order"));
                    filterArrayList.add(filterGroupClasses);
                    filterArrayList2.add(filterGroupClasses);
                } else if (id == 4) {
                    filterPTSession = new Filter(id, item.getString("desc"), item.getInt("type"), filterItemList, item.getInt("order"));
                    filterArrayList.add(filterPTSession);
                    filterArrayList2.add(filterPTSession);
                } else if (id == 6) {
                    filterOtherReservation = new Filter(id, item.getString("desc"), item.getInt("type"), filterItemList, item.getInt("order"));
                    filterArrayList.add(filterOtherReservation);
                    filterArrayList2.add(filterOtherReservation);
                } else if (id == 1) {
                    filterTasks = new Filter(id, item.getString("desc"), item.getInt("type"), filterItemList, item.getInt("order"));
                    // Attaches whatever filterTasksStatus holds when id 1 is read, so the link
                    // depends on whether the id 8 entry came earlier in the array.
                    filterTasks.filtrosFilho.add(filterTasksStatus);
                    filterArrayList.add(filterTasks);
                    filterArrayList2.add(filterTasks);
                } else if (id == 5) {
                    filterEntrance = new Filter(id, item.getString("desc"), item.getInt("type"), filterItemList, item.getInt("order"));
                    filterArrayList.add(filterEntrance);
                    filterArrayList2.add(filterEntrance);
                } else if (id == 9) {
                    filterExit = new Filter(id, item.getString("desc"), item.getInt("type"), filterItemList, item.getInt("order"));
                    filterArrayList.add(filterExit);
                    filterArrayList2.add(filterExit);
                } else if (id == 8) {
                    filterTasksStatus = new Filter(id, item.getString("desc"), item.getInt("type"), filterItemList, item.getInt("order"));
                    // Records filter 1 as this filter's parent.
                    filterTasksStatus.filtroPai = 1;
                    filterArrayList.add(filterTasksStatus);
                    filterArrayList2.add(filterTasksStatus);
                } else if (id == 7) {
                    // The date filter is kept in its own field because getAllAppointments reads
                    // its filterResult for the list-mode date range.
                    date = new Filter(id, item.getString("desc"), item.getInt("type"), filterItemList, item.getInt("order"));
                    filterArrayList2.add(date);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both lists are ordered by Filter's own comparison before being wrapped for the filter
        // screen.
        Collections.sort(filterArrayList);
        Collections.sort(filterArrayList2);

        // The wrappers are captured by the click listener below, so the filter screen receives
        // these lists, and its selections stay visible through the fields when filter() later
        // reads them.
        final FilterArrayList filterArrayList = new FilterArrayList(this.filterArrayList);
        final FilterArrayList filterArrayList2 = new FilterArrayList(this.filterArrayList2);

        //Click no filtro
        imageViewFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Fragment newFragment = new VirtualGymFiltersFragment();
                    Bundle bundle = new Bundle();

                    // Calendar mode, or any state that is not list mode, passes the list without
                    // the date filter. Only list mode passes the one that includes it.
                    if (calendarView || !listView) {
                        bundle.putSerializable("filterArrayList", filterArrayList);
                    } else {
                        bundle.putSerializable("filterArrayList", filterArrayList2);
                    }
                    bundle.putSerializable("canHideFilter", 1);

                    newFragment.setArguments(bundle);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, newFragment);
                } catch (Exception err) {
                }
            }
        });
    }

    /**
     * Devolve o domingo da semana do primeiro dia do mês
     *
     * @param year  ano (-1 para o ano atual)
     * @param month mês (-1 para o mês atual)
     * @return data no formato yyyy-MM-dd
     */
    public String getFirstDayOfMonth(int year, int month) {
        // Returns the Sunday on or before the 1st of the given month, as yyyy-MM-dd, e.g. a month
        // whose 1st is a Wednesday (DAY_OF_WEEK 4) moves back (4 - 1 + 7) % 7 = 3 days. A -1 month
        // or year means today's, and is also written to currentMounth or currentYear.
        Calendar cal = Calendar.getInstance();
        if (month == -1) {
            month = cal.get(Calendar.MONTH);
            currentMounth = month;
        }
        if (year == -1) {
            year = cal.get(Calendar.YEAR);
            currentYear = year;
        }
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        // roll back one day. this defaults to the last day of the month for GregorianCalendar
        cal.add(Calendar.DAY_OF_MONTH, -1);

        // Both calendars start at the 1st at midnight; only endDate is shifted, while startDate
        // just supplies the weekday.
        Calendar startDate = Calendar.getInstance();
        startDate.set(year, month, 1, 0, 0, 0);

        Calendar endDate = Calendar.getInstance();
        endDate.set(year, month, 1, 0, 0, 0);

        int dayOfWeek = startDate.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek != Calendar.SUNDAY) {
            int daysToSubtract = (dayOfWeek - Calendar.SUNDAY + 7) % 7;
            endDate.add(Calendar.DAY_OF_MONTH, -daysToSubtract);
        }

        // Created on demand so the method still works if it is called before importarAssets.
        if (simpleDateFormatDateDataBase == null) {
            simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        }
        return simpleDateFormatDateDataBase.format(endDate.getTime());
    }

    /**
     * Devolve o sábado da semana do último dia do mês
     *
     * @param year  ano (-1 para o ano atual)
     * @param month mês (-1 para o mês atual)
     * @return data no formato yyyy-MM-dd
     */
    public String getLastDayOfMonth(int year, int month) {
        // Returns the Saturday on or after the last day of the given month, as yyyy-MM-dd. A last
        // day on a Thursday (DAY_OF_WEEK 5) moves forward (7 - 5 + 7) % 7 = 2 days. Unlike
        // getFirstDayOfMonth, a -1 argument is resolved locally without touching the fields.
        Calendar cal = Calendar.getInstance();
        if (month == -1) {
            month = cal.get(Calendar.MONTH);
        }
        if (year == -1) {
            year = cal.get(Calendar.YEAR);
        }

        // DAY_OF_MONTH is set to 1 before MONTH, so a current date such as the 31st cannot spill
        // into the following month. Adding one month and going back one day then lands on the
        // month's last day.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        cal.add(Calendar.MONTH, 1);
        // roll back one day. this defaults to the last day of the month for GregorianCalendar
        cal.add(Calendar.DAY_OF_MONTH, -1);
        int lastDayOfTheMonth = cal.get(Calendar.DATE);

        Calendar startDate = Calendar.getInstance();
        startDate.set(year, month, lastDayOfTheMonth, 0, 0, 0);

        Calendar endDate = Calendar.getInstance();
        endDate.set(year, month, lastDayOfTheMonth, 0, 0, 0);

        int dayOfWeek = startDate.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek != Calendar.SATURDAY) {
            int daysToAdd = (Calendar.SATURDAY - dayOfWeek + 7) % 7;
            endDate.add(Calendar.DAY_OF_MONTH, daysToAdd);
        }

        if (simpleDateFormatDateDataBase == null) {
            simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        }
        return simpleDateFormatDateDataBase.format(endDate.getTime());
    }

    /**
     * Update CustomAdapter
     */
    public void updateEvents() {

        // Sorts the month items by date, then shows the calendar's selected day. Nothing happens
        // before the first calendar fetch has created the list.
        if (arrayOfAppointments == null) {
            return;
        }

        try {
            if (arrayOfAppointments.size() > 0) {
                // Collections.sort is stable and Item compares by date only, so items on the same
                // day keep the order the server sent.
                Collections.sort(arrayOfAppointments);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same 0-based-to-yyyy-MM-dd conversion as the calendar listener.
        Day day = viewCalendar.getSelectedDay();
        String dateToFilter = day.getYear() + "-";
        dateToFilter += ((day.getMonth() + 1) < 10) ? ("0" + (day.getMonth() + 1) + "-") : ((day.getMonth() + 1) + "-");
        dateToFilter += (day.getDay() < 10) ? ("0" + day.getDay()) : ("" + day.getDay());

        updateAdapter(dateToFilter);
    }

    private void updateAdapter(String dateToFilter) {
        if (arrayOfAppointments == null) {
            return;
        }

        // Does nothing in list mode, so a late calendar response cannot replace what list mode
        // shows.
        if (!calendarView && listView) {
            return;
        }

        // A plain equals match against the yyyy-MM-dd key; items whose data is in any other form
        // never appear in the day list.
        List<Item> currentListOfAppointments = new ArrayList<>();
        for (Item item : arrayOfAppointments) {
            if (item.data.equals(dateToFilter)) {
                currentListOfAppointments.add(item);
            }
        }

        // Stored for setCalendarView, which uses it to restore the right views after a mode
        // switch.
        currentCalendarSize = currentListOfAppointments.size();

        if (currentCalendarSize == 0) {
            listOfAppointments.setVisibility(View.GONE);
            textViewNoEvent.setVisibility(View.VISIBLE);
            imageViewNoEvent.setVisibility(View.VISIBLE);
            linearLayoutNoEvents.setVisibility(View.VISIBLE);
            // Swiping down on the empty-state area reloads the current month, the same refresh the
            // list's pull gesture gives.
            OnSwipeTouchListener swipe = new OnSwipeTouchListener(mainActivity) {
                @Override
                public void onSwipeBottom() {
                    getAllAppointments(false, true);
                }
            };

            linearLayoutNoEvents.setOnTouchListener(swipe);

        } else {
            listOfAppointments.setVisibility(View.VISIBLE);
            textViewNoEvent.setVisibility(View.GONE);
            imageViewNoEvent.setVisibility(View.GONE);
            linearLayoutNoEvents.setVisibility(View.GONE);

            //Set Adapter
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity,
                    LinearLayoutManager.VERTICAL,
                    false);
            // A new adapter and layout manager are created for each selected day. Its 2-argument
            // constructor keeps withoutDates true, so the day list shows no date or year headers.
            adapter = new CustomAdapter(linearLayoutManager, currentListOfAppointments);
            listOfAppointments.setAdapter(adapter);
            listOfAppointments.setLayoutManager(linearLayoutManager);

            listOfAppointments.setOnScrollListener(new RecyclerView.OnScrollListener() {

                int previousState = 0;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // A refresh needs three things together: the first row fully visible, a drag
                    // that just ended, and a scroll now idle. That happens when the list is pulled
                    // down at its top.
                    int positionFist = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

                    if (positionFist == 0 && previousState == RecyclerView.SCROLL_STATE_DRAGGING && newState == RecyclerView.SCROLL_STATE_IDLE) {

                        if (!isLoadingMoreItems) {
                            getAllAppointments(false, true);
                        }
                    }
                    previousState = newState;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
    }

    private void updateEvents2() {
        if (arrayOfAppointments2 == null) {
            return;
        }

        // Returns early in calendar mode, so a list response arriving after a mode switch leaves
        // the calendar screen alone.
        if (calendarView && !listView) {
            return;
        }

        // Stable date sort, as in updateEvents, so rows of one day keep the server's order.
        try {
            if (arrayOfAppointments2.size() > 0) {
                if (arrayOfAppointments2 != null) {
                    Collections.sort(arrayOfAppointments2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<Item> currentListOfAppointments = new ArrayList<>();
        List<Integer> years = new ArrayList<>();
        Integer currentYear;
        Integer maxYear = null;

        // Resets and recomputes each item's addYear flag from the parsed year of its date and the
        // first item's year, before the rows are bound.
        for (Item item : arrayOfAppointments2) {
            item.addYear = false;

            try {
                currentYear = (Integer.valueOf(simpleDateFormatDisplayYear.format(simpleDateFormatDateDataBase.parse(item.data))));
                if (maxYear == null) {
                    maxYear = currentYear;
                }
                currentYear += 1;
            } catch (ParseException e) {
                currentYear = null;
            }
            if (currentYear <= maxYear && !years.contains(currentYear)) {
                item.addYear = true;
                years.add(currentYear);
            }
            currentListOfAppointments.add(item);
        }

        //Set Adapter
        if (currentListOfAppointments.size() == 0) {
            listOfAppointments2.setVisibility(View.GONE);
            linearLayoutNoEvents.setVisibility(View.VISIBLE);
            textViewNoEvent.setVisibility(View.VISIBLE);
            imageViewNoEvent.setVisibility(View.VISIBLE);
        } else {
            listOfAppointments2.setVisibility(View.VISIBLE);
            textViewNoEvent.setVisibility(View.GONE);
            imageViewNoEvent.setVisibility(View.GONE);
            linearLayoutNoEvents.setVisibility(View.GONE);

            // The first render creates the adapter with withoutDates false, so date headers are
            // shown. Later renders reuse it and clear the dates already shown, so the headers are
            // worked out again from the new item order.
            if (adapter2 == null) {
                linearLayoutManager2 = new LinearLayoutManager(mainActivity,
                        LinearLayoutManager.VERTICAL,
                        false);
                adapter2 = new CustomAdapter(linearLayoutManager2, currentListOfAppointments, false);
                listOfAppointments2.setAdapter(adapter2);
                listOfAppointments2.setLayoutManager(linearLayoutManager2);
            } else {
                adapter2.dates.clear();
                adapter2.setItems(currentListOfAppointments);
                adapter2.notifyDataSetChanged();
            }

            listOfAppointments2.setOnScrollListener(new RecyclerView.OnScrollListener() {

                int previousState = 0;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    int positionFist = linearLayoutManager2.findFirstVisibleItemPosition();

                    // Pulling down at the top reloads list mode from page 1, unless a request is
                    // already running.
                    if (positionFist == 0 && previousState == RecyclerView.SCROLL_STATE_DRAGGING && newState == RecyclerView.SCROLL_STATE_IDLE) {

                        if (!isLoadingMoreItems) {
                            getAllAppointments(true, true);
                        }
                    }
                    previousState = newState;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    int visibleItemCount = linearLayoutManager2.findLastVisibleItemPosition() - linearLayoutManager2.findFirstVisibleItemPosition() + 1;
                    int totalItemCount = linearLayoutManager2.getItemCount();
                    int firstVisibleItem = linearLayoutManager2.findFirstVisibleItemPosition();

                    // Skips the callback when no rows are laid out yet.
                    if (firstVisibleItem == 0 && visibleItemCount == 0) {
                        return;
                    }

                    // Reaching the last row asks for the next page, unless a request is running or
                    // the previous reply was short. E.g. rows 15 to 24 visible out of 25 gives 15
                    // + 10 = 25 and triggers the load.
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount) {

                        if (!isLoadingMoreItems && !lastPage) {
                            getAllAppointments(true, false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Recarrega os eventos do calendário
     */
    private void loadMounthEvents(Integer month, Integer year) {
        // Takes a 1-based month. It returns early only when both the month and year are already
        // recorded. When the month is recorded for another year, that inner map is replaced with
        // just this year. In all other cases the calendar is allowed to change and its events are
        // reloaded.
        if (loadMounth.containsKey(month)) {
            if (!loadMounth.get(month).containsKey(year)) {
                loadMounth.put(month, new HashMap<Integer, Boolean>());
                loadMounth.get(month).put(year, true);
            } else {
                return;
            }
        }
        viewCalendar.canChangeCalendar = true;
        viewCalendar.reloadEvents();
    }

    /**
     * Aplica os filtros
     */
    @Override
    public void filter() {
        // Applying filters discards both modes' data, so the mode that is not showing also
        // refetches with the new filters when it is next opened.
        clearDataSet(false, true);

        // Disarms updateAlways so its next call does not repeat the reload started here.
        updateAlways = false;

        int mudou;
        if (calendarView) {
            mudou = 0;

            // verifica se algum filtro foi alterado
            if (filterArrayList != null) {
                for (Filter filter : filterArrayList) {
                    // The active-filter icon is shown when any filter's visibility or any option's
                    // selection differs from its original state.
                    if (filter.showFilter == filter.showFilterOriginal) {
                        if (filter.filterItems != null) {
                            for (FilterItem filterItem : filter.filterItems) {
                                if (filterItem.selected != filterItem.selectedOriginal) {
                                    mudou = 1;
                                    break;
                                }
                            }
                        }
                    } else {
                        mudou = 1;
                        break;
                    }
                }
            }

            // Scrolls back to the top before the reload so the refreshed day list starts at its
            // first row.
            imageViewFilterAtive.setVisibility((mudou != 0) ? View.VISIBLE : View.GONE);
            listOfAppointments.scrollToPosition(0);
            getAllAppointments(false, true);
        } else if (listView) {
            mudou = 0;

            // verifica se algum filtro foi alterado
            if (filterArrayList2 != null) {
                for (Filter filter : filterArrayList2) {
                    if (filter.showFilter == filter.showFilterOriginal) {
                        if (filter.filterItems != null) {
                            for (FilterItem filterItem : filter.filterItems) {
                                if (filterItem.selected != filterItem.selectedOriginal) {
                                    mudou = 1;
                                    break;
                                }
                            }
                        }
                        // In list mode a filter counts as changed when its visibility changed, or
                        // when its filterResult is non-empty (e.g. a date range was chosen).
                        // Unchanged filters with an empty result move on to the next filter.
                        if (filter.filterResult.equals("")) {
                            continue;
                        }
                    }
                    mudou = 1;
                    break;
                }
            }

            imageViewFilterAtive.setVisibility((mudou != 0) ? View.VISIBLE : View.GONE);
            listOfAppointments2.scrollToPosition(0);
            getAllAppointments(true, true);
        }
        // Outside list mode, paging is reset so the next visit to list mode starts from page 1
        // with lastPage cleared.
        if (!listView) {
            page = null;
            lastPage = false;
        }
    }

    @Override
    public void update() {
    }

    /**
     * Recebe os dados das tarefas
     *
     * @param data the data.
     */
    @Override
    public void receiveData(String data) {
        // Expects JSON with "id" and "idStatus". Every type-1 row in both adapters whose id
        // matches gets the new status and is redrawn on its own, e.g. id 57 with idStatus 1
        // updates each type-1 row with id 57. Bad or incomplete JSON is printed and ignored.
        try {
            JSONObject jsonObject = new JSONObject(data);

            if (adapter2 != null) {
                for (int i = 0; i < adapter2.items.size(); i++) {
                    Item item = adapter2.items.get(i);
                    if (item.id.equals(jsonObject.getInt("id")) && item.type.equals(1)) {
                        item.idStatus = jsonObject.getInt("idStatus");
                        adapter2.notifyItemChanged(i);
                    }
                }
            }

            if (adapter != null) {
                for (int i = 0; i < adapter.items.size(); i++) {
                    Item item = adapter.items.get(i);
                    if (item.id.equals(jsonObject.getInt("id")) && item.type.equals(1)) {
                        item.idStatus = jsonObject.getInt("idStatus");
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item Object
     */
    public static class Item implements Comparable<Item>, Parcelable {
        /**
         * Item is a schedule row built from one server entry. data and hour are kept as the
         * server's yyyy-MM-dd and HH:mm:ss text, and the row code parses them when it renders the
         * row.
         */
        Integer type = 0;
        public Integer id = 0;
        Integer idStatus = 0;
        public String label1 = null;
        public String label2 = null;
        String label3 = null;
        String data = null;
        public String hour = null;
        public String duration = null;
        public String cor = null;
        /**
         * Stays 1 when the server omits the field, and the adapter then treats the row as
         * confirmable.
         */
        public Integer podeConfirmarPresenca = 1;
        /**
         * addDate makes a row keep its date header when it is bound again. addYear is set by
         * updateEvents2 to request a year header.
         */
        boolean addDate = false;
        boolean addYear = false;

        public Item(Integer type, Integer id, Integer idStatus, String label1, String label2, String label3, String data, String hour, String duration, String cor) {
            super();
            this.type = type;
            this.id = id;
            this.idStatus = idStatus;
            this.label1 = label1;
            this.label2 = label2;
            this.label3 = label3;
            this.data = data;
            this.hour = hour;
            this.duration = duration;
            this.cor = cor;
        }

        public String getData() {
            return data;
        }

        /**
         * Orders by calendar day only, ignoring hour. A null or unparsable date compares as equal
         * to anything, so such items stay where they are during a stable sort.
         */
        @Override
        public int compareTo(Item u) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
            if (data == null || u.data == null) {
                return 0;
            }
            try {
                Date me = sdf.parse(data);
                Date them = sdf.parse(u.data);
                if (me.before(them) == true) {
                    return -1;
                } else {
                    if (me.equals(them)) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            } catch (ParseException e) {
                return 0;
            }
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. For each of the three
         * Integers a 0 byte means null, and otherwise the int follows.
         */
        protected Item(Parcel in) {
            if (in.readByte() == 0) {
                type = null;
            } else {
                type = in.readInt();
            }
            if (in.readByte() == 0) {
                id = null;
            } else {
                id = in.readInt();
            }
            if (in.readByte() == 0) {
                idStatus = null;
            } else {
                idStatus = in.readInt();
            }
            label1 = in.readString();
            label2 = in.readString();
            label3 = in.readString();
            data = in.readString();
            hour = in.readString();
            duration = in.readString();
            cor = in.readString();
            addDate = in.readByte() != 0;
            addYear = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the three nullable Integers each behind a presence byte, then the seven strings,
         * then the two flags as bytes. Keep this order in step with the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (type == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(type);
            }
            if (id == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(id);
            }
            if (idStatus == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(idStatus);
            }
            dest.writeString(label1);
            dest.writeString(label2);
            dest.writeString(label3);
            dest.writeString(data);
            dest.writeString(hour);
            dest.writeString(duration);
            dest.writeString(cor);
            dest.writeByte((byte) (addDate ? 1 : 0));
            dest.writeByte((byte) (addYear ? 1 : 0));
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    /**
     * CustomAdapter Class
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        /**
         * items is the list being shown. dates lists the dates whose header has already been
         * drawn. maxYears holds the year of the first row bound. withoutDates true hides the date
         * and year headers.
         */
        List<Item> items;
        LinearLayoutManager linearLayoutManager;
        List<String> dates = new ArrayList<>();
        Integer maxYears;
        Boolean withoutDates = true;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Item> items) {
            super();
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
        }

        /**
         * Used by list mode with false, so date headers are shown.
         */
        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Item> items, Boolean withoutDates) {
            super();
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
            this.withoutDates = withoutDates;
        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged.
         */
        public void setItems(List<Item> items) {
            this.items = items;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.schedule_item_layout, viewGroup, false);
            return new ViewHolderFilters(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolderFilters viewHolder, int i) {
            // Set Data
            final Item item = items.get(i);

            // Holders are recycled, so every view that a branch below may hide or change is first
            // reset to its default state.
            viewHolder.imageViewNext.setVisibility(View.VISIBLE);
            viewHolder.linearLayoutYear.setVisibility(View.GONE);
            viewHolder.imageViewCanceledEvent.setVisibility(View.GONE);

            // top padding
            viewHolder.vi.setPadding(0, (i == 0) ? 20 : 0, 0, 0);

            // Parses the item's year as an Integer, and stores the first one seen in maxYears. An
            // unparsable date leaves it null.
            Integer currentYear = null;
            try {

                currentYear = (Integer.valueOf(simpleDateFormatDisplayYear.format(simpleDateFormatDateDataBase.parse(item.data))));
                if (maxYears == null) {
                    maxYears = currentYear;
                }
                currentYear += 1;
            } catch (ParseException e) {
                currentYear = null;
            }
            // A year header is shown only in list mode and only for items updateEvents2 flagged.
            if (withoutDates) {
                viewHolder.linearLayoutYear.setVisibility(View.GONE);
            } else if (item.addYear) {
                viewHolder.linearLayoutYear.setVisibility(View.VISIBLE);
                viewHolder.textViewYear.setText(String.valueOf(currentYear));
                item.addYear = true;
            } else {
                viewHolder.linearLayoutYear.setVisibility(View.GONE);
            }

            // A date header is shown the first time a date is bound, and again on later binds of
            // the same item because addDate stays set. Other items with an already shown date get
            // no header. The date is formatted as day and full month name, falling back to the raw
            // text.
            if (withoutDates) {
                viewHolder.textViewDate.setVisibility(View.GONE);
            } else if (dates.contains(item.data) && !item.addDate) {
                viewHolder.textViewDate.setVisibility(View.GONE);
            } else {
                viewHolder.textViewDate.setVisibility(View.VISIBLE);
                try {
                    viewHolder.textViewDate.setText(simpleDateFormatDisplayDate.format(simpleDateFormatDateDataBase.parse(item.data)));
                } catch (ParseException e) {
                    viewHolder.textViewDate.setText(item.data);
                }
                item.addDate = true;
                dates.add(item.data);
            }

            if (item.label1 != null) {
                viewHolder.textViewLabel1.setText(item.label1);
                viewHolder.textViewLabel1.setVisibility(View.VISIBLE);
            } else {
                viewHolder.textViewLabel1.setVisibility(View.GONE);
            }
            if (item.label2 != null) {
                viewHolder.textViewLabel2.setText(item.label2);
                viewHolder.textViewLabel2.setVisibility(View.VISIBLE);
            } else {
                viewHolder.textViewLabel2.setVisibility(View.GONE);
            }
            // The status label appears when the item may be confirmed or its idStatus is above 3.
            // Status 1 and 2 use fixed texts and colours. Any other status shows label3 with its
            // first letter capitalised, coloured by the item's colour or a red default.
            if (item.label3 != null && (item.podeConfirmarPresenca == 1 || item.idStatus > 3)) {

                String label = item.label3.substring(0, 1).toUpperCase(VirtualGymMainLoginActivity.getMyLocale()) + item.label3.substring(1).toLowerCase(VirtualGymMainLoginActivity.getMyLocale());

                if (item.idStatus == 1) {// presenca confirmada
                    viewHolder.textViewLabel3.setText(R.string.presence_confirmed_label);
                    viewHolder.textViewLabel3.setTextColor(Color.parseColor("#00C873"));
                } else if (item.idStatus == 2) {// presenca rejeitada
                    viewHolder.textViewLabel3.setText(R.string.presence_rejected_label);
                    viewHolder.textViewLabel3.setTextColor(Color.parseColor("#DC5041"));
                } else {
                    viewHolder.textViewLabel3.setText(label);
                    if (!TextUtils.isEmpty(item.cor)) {
                        try {
                            // Parses "rgb(r,g,b)" text, e.g. "rgb(0,128,255)" gives Color.rgb(0,
                            // 128, 255). Spaces or any other format make parseInt throw, and the
                            // label keeps whatever colour the recycled holder had.
                            String str1 = item.cor.replace("rgb(", "").replace(")", "");
                            String[] str2 = str1.split(",");
                            int r = Integer.parseInt(str2[0]);
                            int g = Integer.parseInt(str2[1]);
                            int b = Integer.parseInt(str2[2]);
                            viewHolder.textViewLabel3.setTextColor(Color.rgb(r, g, b));
                        } catch (Exception ignore) {

                        }
                    } else {
                        viewHolder.textViewLabel3.setTextColor(Color.parseColor("#DC5041"));
                    }
                }

                viewHolder.textViewLabel3.setVisibility(View.VISIBLE);
            } else {
                viewHolder.textViewLabel3.setVisibility(View.GONE);
            }

            // The arrow area is reset to 60 dp tall on each bind because types 5 and 9 shrink it
            // to 0 below.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.imageViewNext.getLayoutParams();
            params.height = LayoutUtilities.dp2px(mainActivity, 60);

            // Types 4, 5 and 9 are not clickable. Every other type gets a 40 dp arrow, and types
            // 1, 2, 3 and 6 get their own click actions below.
            if (!(item.type == 4 || item.type == 5 || item.type == 9)) {

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.imageViewNext.getLayoutParams();
                lp.width = LayoutUtilities.dp2px(mainActivity, 40);
                viewHolder.imageViewNext.setLayoutParams(lp);

                if (item.type == 6) {
                    // A duration of "0" hides the arrow and disables the row.
                    if ("0".equals(item.duration)) {
                        viewHolder.imageViewNext.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.imageViewNext.setVisibility(View.VISIBLE);
                    }
                    viewHolder.vi.setEnabled(!"0".equals(item.duration));
                    /**
                     * Reserva outros serviços do clube
                     */
                    viewHolder.vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());

                            String currentDate = item.data;
                            String currentHour = item.hour;

                            ArrayList<Integer> idOpcoesReservaList = new ArrayList<>();
                            idOpcoesReservaList.add(0);

                            ArrayList<Integer> durationsList = new ArrayList<>();
                            // A missing duration defaults to "30'". The apostrophe is removed
                            // before parsing, e.g. "45'" gives 45 for both durationsList and the
                            // "duration" extra.
                            if (item.duration == null) {
                                item.duration = "30'";
                            }
                            durationsList.add(Integer.parseInt(item.duration.replace("'", "")));

                            ArrayList<String> opcoesDuracaoList = new ArrayList<>();
                            opcoesDuracaoList.add(item.duration);

                            Fragment newFragment = new VirtualGymReserveGymReservation();
                            Bundle bundle = new Bundle();
                            bundle.putIntegerArrayList("idOpcoesReservaList", idOpcoesReservaList);
                            bundle.putIntegerArrayList("durationsList", durationsList);
                            bundle.putStringArrayList("opcoesDuracaoList", opcoesDuracaoList);

                            bundle.putString("data_reserva", currentDate + " " + currentHour);

                            bundle.putInt("fk_idGinasio", 0);
                            bundle.putInt("fk_idTiposReserva", 0);

                            bundle.putInt("duration", Integer.parseInt(item.duration.replace("'", "")));

                            bundle.putInt("id", item.id);

                            bundle.putInt("color", Color.parseColor("#418CD2"));
                            bundle.putBoolean("definitive", true);
                            bundle.putBoolean("fromSchedule", true);
                            bundle.putString("descricaoTiposReserva", item.label2);

                            newFragment.setArguments(bundle);

                            mainActivity.changeFragment(MenuTitles.title_Mapa_de_Aulas, false, newFragment);
                        }
                    });
                }
                // Opens the training plan summary for this item's id. The static fromFinalize flag
                // is cleared first because the target fragment reads it.
                if (item.type == 3) {
                    viewHolder.vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VirtualGymTrainningPlanResumeFragment.fromFinalize = false;
                            Fragment newFragment = new VirtualGymTrainningPlanResumeFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("idClientesHistoricoTreinosAtividadesGrupo", item.id);
                            bundle.putString("plano", item.label1);
                            bundle.putString("observacoes", "");
                            bundle.putBoolean("insertUnFinishedExercises", true);
                            bundle.putBoolean("hideFeito", true);
                            newFragment.setArguments(bundle);
                            mainActivity.changeFragment(item.label1, false, newFragment);
                        }
                    });
                }
                viewHolder.imageViewNext.setLayoutParams(lp);


                if (item.type == 1) {
                    // Type-1 ids above 1000000000 open the availability screen with the offset
                    // removed, e.g. 1000000042 is sent as reservation 42. Smaller ids open the
                    // event details.
                    if (item.id > 1000000000) {
                        viewHolder.vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Fragment newFragment = new VirtualGymCheckPtAvailability();
                                Bundle bundle = new Bundle();
                                bundle.putInt("idReservation", item.id - 1000000000);
                                newFragment.setArguments(bundle);
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.sugest), false, newFragment);
                            }
                        });
                    } else {
                        viewHolder.vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openDetails(item);
                            }
                        });
                    }
                }

                if (item.type == 2) {
                    viewHolder.vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row is disabled while the request runs, so a second tap cannot
                            // start a second request. Every callback path re-enables it.
                            viewHolder.vi.setEnabled(false);

                            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
                            RequestParams params = new RequestParams();

                            params.put("dataAtividade", item.data);
                            params.put("fk_idFuncionariosAtividadesGrupo", item.id);
                            params.put("numSocio", prefs.getString("numSocio", ""));

                            //Get Group Class Information
                            RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                            RestClient.get("apiGroupClasses.php?method=getGroupClassInformationByDayAndId", params, new AsyncHttpResponseHandler() {

                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                                    JSONObject jsonObject;
                                    String responseText = new String(responseBytes, StandardCharsets.UTF_8);

                                    try {
                                        jsonObject = new JSONObject(responseText);

                                        // On success the whole Item is passed as a Parcelable,
                                        // along with the "info" and "reservesInfo" objects as JSON
                                        // text. If either object is missing, JSONException is
                                        // thrown before the fragment change, and the catch hides
                                        // the dialog.
                                        if (Integer.parseInt(jsonObject.getString("successGetGroupClassInformationByDayAndId")) == 0) {
                                            // success = 0, error
                                            customProgres.hideProgress();
                                            viewHolder.vi.setEnabled(true);
                                        } else if (Integer.parseInt(jsonObject.getString("successGetGroupClassInformationByDayAndId")) == 1) {
                                            // success = 1, sucess

                                            Fragment newFragment = new VirtualGroupClassesDetailsFragment();
                                            Bundle bundle = new Bundle();

                                            bundle.putParcelable("item", item);
                                            bundle.putString("info", jsonObject.getJSONObject("info").toString());
                                            bundle.putString("reservesInfo", jsonObject.getJSONObject("reservesInfo").toString());

                                            newFragment.setArguments(bundle);

                                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.group_classes_details_label), false, newFragment);

                                            // The dialog is hidden 200 ms after the fragment
                                            // change rather than at once.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    customProgres.hideProgress();
                                                }
                                            }, 200);

                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        customProgres.hideProgress();
                                    }
                                    viewHolder.vi.setEnabled(true);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    customProgres.hideProgress();
                                    viewHolder.vi.setEnabled(true);
                                }
                            });
                        }
                    });
                }

            } else {
                // Non-clickable types hide the arrow, remove any click handler left by a recycled
                // holder, and for 5 and 9 collapse the arrow area to 0 height.
                viewHolder.imageViewNext.setVisibility(View.INVISIBLE);
                if (item.type == 5 || item.type == 9) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.imageViewNext.getLayoutParams();
                    lp.height = LayoutUtilities.dp2px(mainActivity, 0);
                }
                viewHolder.vi.setOnClickListener(null);
            }

            // A duration of null or "0" hides the field. Otherwise a missing apostrophe is added,
            // e.g. "45" shows as "45'".
            if (item.duration == null || item.duration.equals("0")) {
                viewHolder.textViewDuration.setVisibility(View.GONE);
            } else {
                if (item.duration.contains("'")) {
                    viewHolder.textViewDuration.setText(item.duration);
                } else {
                    viewHolder.textViewDuration.setText(item.duration + "'");
                }

                viewHolder.textViewDuration.setVisibility(View.VISIBLE);
            }

            /*Displaying the Hour*/
            String hourToShow = null;
            // Converts HH:mm:ss to HH:mm, e.g. "14:30:00" shows as "14:30". A null or unparsable
            // hour hides the hour view.
            try {
                Date myDate = simpleDateFormatHourDataBase.parse(item.hour);
                hourToShow = simpleDateFormatHourDisplay.format(myDate);
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }
            if (hourToShow != null) {
                viewHolder.textViewHour.setText(hourToShow);
                viewHolder.textViewHour.setVisibility(View.VISIBLE);
            } else {
                viewHolder.textViewHour.setVisibility(View.GONE);
            }

            // Chooses the row icon by type. Type 1 and any unlisted type keep the default event
            // icon.
            int resource = R.drawable.evento_schedule;
            if (item.type != 1) {
                if (item.type == 2) {
                    resource = R.drawable.aula_grupo_schedule;
                } else if (item.type == 3) {
                    resource = R.drawable.plano_treino_schedule;
                } else if (item.type == 4) {
                    resource = R.drawable.sessao_pt_schedule;
                } else if (item.type == 5) {
                    resource = R.drawable.entrada_clube_schedule;
                } else if (item.type == 6) {
                    resource = R.drawable.other_schedule;
                } else if (item.type == 9) {
                    resource = R.drawable.saida_clube_110;
                }
            }

            viewHolder.imageView1.setImageResource(resource);

            // Type-1 rows with ids above 1000000000 get a distinct background; all others clear
            // it, so recycled holders do not keep it.
            if (item.type == 1 && item.id > 1000000000) {
                viewHolder.relativeLayoutMain.setBackgroundResource(R.drawable.not_confirmed);
            } else {
                viewHolder.relativeLayoutMain.setBackgroundColor(0);
            }

            // Joins date and hour and compares the result with now. If either part is missing,
            // parsing fails and the row counts as not in the future.
            boolean isFuture = false;
            try {
                if (simpleDateFormatDateTimeDataBase.parse(item.data + " " + item.hour).after(new Date())) {
                    isFuture = true;
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The indicator dot shows only on future type-1 rows that may be confirmed and have
            // idStatus 3. Type-1 rows with idStatus 4 and ids below the offset show the canceled
            // mark instead. Both cases use the white arrow.
            if (item.type == 1 && item.podeConfirmarPresenca == 1 && item.idStatus == 3 && isFuture) {
                viewHolder.imageViewNext.setImageResource(R.drawable.seta_branco);
                viewHolder.imageViewball.setVisibility(View.VISIBLE);
                viewHolder.imageViewCanceledEvent.setVisibility(View.GONE);
            } else if (item.type == 1 && item.idStatus == 4 && item.id < 1000000000) {// TODO número fixo
                viewHolder.imageViewNext.setImageResource(R.drawable.seta_branco);
                viewHolder.imageViewball.setVisibility(View.GONE);
                viewHolder.imageViewCanceledEvent.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageViewNext.setImageResource(R.drawable.direita_110);
                viewHolder.imageViewball.setVisibility(View.GONE);
                viewHolder.imageViewCanceledEvent.setVisibility(View.GONE);
            }
            viewHolder.cardView.setCardElevation(0);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * ViewHolder Calss
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        TextView textViewDate;
        TextView textViewYear;
        TextView textViewLabel1;
        TextView textViewLabel2;
        TextView textViewLabel3;
        RelativeLayout linearLayoutYear;
        TextView textViewHour;
        TextView textViewDuration;
        ImageView imageView1;
        ImageView imageView2;
        ImageView imageViewNext;
        ImageView imageViewball;
        ImageView imageViewCanceledEvent;
        RelativeLayout relativeLayoutMain;
        CardView cardView;
        View vi;

        /**
         * Looks up every child view once, so onBindViewHolder does not repeat findViewById on each
         * bind.
         */
        public ViewHolderFilters(View view) {
            super(view);
            this.vi = view;

            textViewDate = view.findViewById(R.id.textViewDate);
            textViewYear = view.findViewById(R.id.textViewYear);
            textViewLabel1 = view.findViewById(R.id.textViewLabel1);
            textViewLabel2 = view.findViewById(R.id.textViewLabel2);
            textViewLabel3 = view.findViewById(R.id.textViewLabel3);
            linearLayoutYear = view.findViewById(R.id.linearLayoutYear);
            textViewHour = view.findViewById(R.id.textViewHour);
            textViewDuration = view.findViewById(R.id.textViewDuration);
            imageView1 = view.findViewById(R.id.imageView1);
            imageView2 = view.findViewById(R.id.imageView2);
            imageViewNext = view.findViewById(R.id.imageViewNext);
            imageViewball = view.findViewById(R.id.imageViewball);
            imageViewCanceledEvent = view.findViewById(R.id.imageViewCanceledEvent);
            relativeLayoutMain = view.findViewById(R.id.relativeLayoutMain);
            cardView = view.findViewById(R.id.cardView);
        }
    }

    /**
     * Open Appointment Details
     */
    private void openDetails(Item item) {

        // Records the opened event so the next response can refresh the other mode's copy of it,
        // then opens the detail screen with the item's fields. The dialog shown here is not hidden
        // by this method.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.send_response_progress_dialog), true);

        openId = item.id;
        openDate = item.data;


        Fragment newFragment = new VirtualGymScheduleDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putString("label1", item.label1);
        bundle.putString("label2", item.label2);
        bundle.putString("data", item.data);
        bundle.putString("hour", item.hour);
        bundle.putString("duration", item.duration);
        bundle.putInt("id", item.id);
        bundle.putInt("idStatus", item.idStatus);
        bundle.putInt("podeConfirmarPresenca", item.podeConfirmarPresenca);
        newFragment.setArguments(bundle);
        mainActivity.changeFragment(mainActivity.getSafeString(R.string.events_details), false, newFragment);
    }

    /**
     * Selects the given yyyy-MM-dd date on the calendar. Any parse or selection error is printed
     * and the selection stays as it was. Unlike goToNotification, it neither reloads markers nor
     * fetches.
     */
    public void goToDate(String docentes_tarefaNotificacoes) {
        try {
            Date myDate = simpleDateFormatDateDataBase.parse(docentes_tarefaNotificacoes);
            Calendar cal = Calendar.getInstance();
            cal.setTime(myDate);
            viewCalendar.select(new Day(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

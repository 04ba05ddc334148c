/*
 * Shows the reservation suggestions made with one trainer that fall in a time slot the client
 * picks, and lets the client add a suggestion for that slot, withdraw it, or change its time or
 * duration. The three shared lists of accepted, pending and rejected reservations and the shared
 * list of durations are merged into one list. filterReserves narrows that list to the slot built
 * from dataInicio and duracao, and CustomAdapter draws the result. Each user action changes
 * dataInicio, duracao or idReservation, then calls updateTime and filterReserves or setLayout so
 * the labels, buttons and list catch up. Server calls go through RestClient, with toggleButton
 * covering them by a progress dialog.
 */
package com.belvidex.Buganvilia.ptavailability;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomProgressDialog;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.CustomGoBackClass;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;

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
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import static com.belvidex.Buganvilia.ptavailability.VirtualGymCheckPtAvailability.acceptedReservations;
import static com.belvidex.Buganvilia.ptavailability.VirtualGymCheckPtAvailability.durations;
import static com.belvidex.Buganvilia.ptavailability.VirtualGymCheckPtAvailability.pendingReservations;
import static com.belvidex.Buganvilia.ptavailability.VirtualGymCheckPtAvailability.rejectedReservations;

/**
 * Implements CustomGoBackClass so the host activity can ask this fragment to close through
 * goBackOperation.
 */
public class VirtualGymListOfSugestionsActivity extends Fragment implements CustomGoBackClass {

    TextView textViewDataSugestoes;
    TextView textViewDataSugestoes2;
    TextView textViewDuration;
    TextView textViewTime;
    TextView textViewTime2;
    TextView textViewClientesEmEspera;
    ImageView imageViewChangePeriod;
    RelativeLayout relativeLayoutTime;
    LinearLayout linearLayoutHeader;
    ListView listViewPTReservations;
    Button buttonReserve;
    Button buttonCancelReserve;
    Button buttonEditReserve;

    int freq;
    String tiposHorario;
    int fk_numFuncionario;
    int fk_idTipoTarefa;
    int fk_idGinasio;
    int fk_numSocio;
    /**
     * Start of the chosen slot, always in the simpleDateFormatDataBase pattern "yyyy-MM-dd
     * HH:mm:ss"; several methods split it on the space and on '-' or ':', so any other format
     * breaks them.
     */
    String dataInicio;
    /**
     * Start of the saved suggestion; updateTime compares it with dataInicio to decide whether the
     * edit button or the cancel button is shown.
     */
    String dataInicioOriginal;
    int duracao;
    int idDuration;
    /**
     * A value of 0 means the client has no saved suggestion here, so the reserve button is shown
     * instead of cancel or edit.
     */
    Integer idReservation = 0;
    Integer fk_idTarefas = null;
    /**
     * Stays null unless the arguments carry idReservation or a suggestion is saved; updateState
     * does nothing while it is null.
     */
    Integer fk_idStatusSugestaoTarefa = null;
    boolean canReserve = true;

    /**
     * Index into durations of the duration shown now; durationIndexOriginal holds the index of the
     * saved one, and updateTime compares the two.
     */
    int currentDurationIndex = 0;
    int durationIndexOriginal = 0;

    private List<Reservation> reservations;
    /**
     * Subset of reservations in the current slot; the adapter reads only this list, so it is
     * cleared and refilled in place to keep the adapter's reference valid.
     */
    private List<Reservation> reservationsFiltered;
    private CustomProgressDialog customProgres;
    SimpleDateFormat simpleDateFormatDisplay;
    SimpleDateFormat simpleDateFormatDisplayHour;
    SimpleDateFormat simpleDateFormatDisplayHour2;
    SimpleDateFormat simpleDateFormatDisplayDay;
    SimpleDateFormat simpleDateFormatDisplayDay2;
    SimpleDateFormat simpleDateFormatDisplayDay3;
    SimpleDateFormat simpleDateFormatDisplayDay4;
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatDisplayRegist;
    CustomAdapter customAdapter;
    SharedPreferences prefs;
    /**
     * Passed to closeCurrentFragment on back navigation; it stays null until a save or state
     * change succeeds, then holds the duration as a string.
     */
    String closeCurrentFragmentResult = null;


    /**
     * Must run before anything else in onCreateView, since prefs and the date formats it creates
     * are used by the argument parsing, configDataSet and setLayout.
     */
    private void importAssets(View layout) {
        //region CARREGAR ASSETS
        textViewDataSugestoes = layout.findViewById(R.id.textViewDataSugestoes);
        textViewDataSugestoes2 = layout.findViewById(R.id.textViewDataSugestoes2);
        textViewDuration = layout.findViewById(R.id.textViewDuration);
        textViewTime = layout.findViewById(R.id.textViewTime);
        textViewTime2 = layout.findViewById(R.id.textViewTime2);
        textViewClientesEmEspera = layout.findViewById(R.id.textViewClientesEmEspera);
        imageViewChangePeriod = layout.findViewById(R.id.imageViewChangePeriod);
        relativeLayoutTime = layout.findViewById(R.id.relativeLayoutTime);
        linearLayoutHeader = layout.findViewById(R.id.linearLayoutHeader);
        listViewPTReservations = layout.findViewById(R.id.listViewPTReservations);
        buttonReserve = layout.findViewById(R.id.buttonReserve);
        buttonCancelReserve = layout.findViewById(R.id.buttonCancelReserve);
        buttonEditReserve = layout.findViewById(R.id.buttonEditReserve);
        // Same preferences file that reserveAux reads the access token from and the adapter reads
        // numSocio from.
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        //endregion

        Locale myLocale = VirtualGymMainLoginActivity.getMyLocale();

        //region DATES CONFIG
        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm", myLocale);
        simpleDateFormatDisplayHour = new SimpleDateFormat("HH:mm", myLocale);
        simpleDateFormatDisplayHour2 = new SimpleDateFormat("HH'h'mm", myLocale);
        simpleDateFormatDisplayDay = new SimpleDateFormat("EEEE dd-MM-yyyy", myLocale);
        simpleDateFormatDisplayDay2 = new SimpleDateFormat("EEEE, dd/MM", myLocale);
        simpleDateFormatDisplayDay3 = new SimpleDateFormat("EEEE", myLocale);
        simpleDateFormatDisplayDay4 = new SimpleDateFormat(", dd/MM", myLocale);
        // Pattern used both to parse dataInicio and to format new values into it, so every write
        // to dataInicio goes through this format.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", myLocale);
        simpleDateFormatDisplayRegist = new SimpleDateFormat("dd-MM-yyyy 'às' HH:mm", myLocale);
        //endregion

        //region CUSTOM PROGRESS DIALOG
        customProgres = CustomProgressDialog.getInstance();
        //endregion
    }

    /**
     * Reads the slot and trainer settings from the arguments, then builds the list and the layout;
     * the order matters because configDataSet sets the duration index that setLayout compares
     * against.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.list_pt_reservations, container, false);

        importAssets(layout);

        //region ARGUMENTS
        Bundle args = getArguments();
        // The fields keep their defaults when there are no arguments, and later dataInicio.split
        // calls would then fail on null.
        if (args != null) {
            dataInicio = args.getString("dataInicio");
            dataInicioOriginal = args.getString("dataInicio");
            // The trainer number and freq arrive as strings, so a missing or non-numeric value
            // throws NumberFormatException here.
            fk_numFuncionario = Integer.parseInt(args.getString("fk_numFuncionario"));
            duracao = args.getInt("duracao");
            idDuration = args.getInt("idDuration");
            fk_idTipoTarefa = args.getInt("fk_idTipoTarefa");
            fk_idGinasio = args.getInt("fk_idGinasio");
            tiposHorario = args.getString("tiposHorario");
            freq = Integer.parseInt(args.getString("freq"));
            // The presence of idReservation means the screen opens on an existing suggestion,
            // which switches the buttons to cancel or edit.
            if (args.containsKey("idReservation")) {
                idReservation = args.getInt("idReservation");
                fk_idStatusSugestaoTarefa = args.getInt("fk_idStatusSugestaoTarefa");
            }
            if (args.containsKey("fk_idTarefas")) {
                fk_idTarefas = args.getInt("fk_idTarefas");
            }
        }
        //endregion
        fk_numSocio = Integer.parseInt(prefs.getString("numSocio", "0"));
        // fk_numSocio has been read from prefs with a default of "0" just above, so the list must
        // be built after that.
        configDataSet();
        setLayout();

        // The bottom menu fragment is a static reference that may be null, hence the check.
        if (MainBottomMenuFragment.mainBottomMenuFragment != null)
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

        return layout;
    }

    private void setLayout() {
        configLayout();
        configButtons();
    }

    /**
     * Builds the full list in a fixed order: accepted, then pending, then rejected, each group
     * ordered with Reservation.orderByRegist.
     */
    private void configDataSet() {
        reservations = new ArrayList<>();
        // Sorting here reorders the shared static lists in place, not copies, so other screens
        // that read them see the new order.
        Collections.sort(acceptedReservations, Reservation.orderByRegist);
        reservations.addAll(acceptedReservations);
        Collections.sort(pendingReservations, Reservation.orderByRegist);
        reservations.addAll(pendingReservations);
        Collections.sort(rejectedReservations, Reservation.orderByRegist);
        reservations.addAll(rejectedReservations);
        configDuration();
    }

    /**
     * Finds the index in durations whose idFiltro matches idDuration and sets both the current and
     * the original index to it; if nothing matches, the label is not set and both indexes keep
     * their old values.
     */
    private void configDuration() {
        int i = 0;
        for (VirtualGymCheckPtAvailability.Filter f : durations) {
            if (f.idFiltro == idDuration) {
                textViewDuration.setText(f.descInt + "'");
                currentDurationIndex = i;
                durationIndexOriginal = i;
                break;
            }
            i++;
        }
    }

    /**
     * Refreshes the day and time labels, picks reserve or cancel by whether a suggestion exists,
     * then refilters the list.
     */
    private void configLayout() {
        try {
            updateTime();
        } catch (ParseException ignored) {
        }
        // This runs after updateTime, so for an existing suggestion it makes the cancel button
        // visible whatever updateTime chose.
        if (idReservation != 0) {
            buttonReserve.setVisibility(View.GONE);
            buttonCancelReserve.setVisibility(View.VISIBLE);
        } else {
            buttonReserve.setVisibility(View.VISIBLE);
            buttonCancelReserve.setVisibility(View.GONE);
        }
        filterReserves();
    }

    /**
     * Rebuilds reservationsFiltered from the slot that starts at dataInicio and lasts duracao
     * minutes, counts its state-2 entries into the waiting label, and refreshes the adapter.
     */
    private void filterReserves() {
        boolean newList = false;
        // The list and adapter are created only on the first call; later calls clear and refill
        // the same list so notifyDataSetChanged can refresh the adapter already in place.
        if (reservationsFiltered == null) {
            this.reservationsFiltered = new ArrayList<>();
            newList = true;
        } else {
            reservationsFiltered.clear();
        }
        Date dataConvertida = null;
        try {
            dataConvertida = simpleDateFormatDataBase.parse(dataInicio);
        } catch (ParseException ignored) {
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(dataConvertida);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(dataConvertida);
        // c1 and c2 bound the slot: with a start of 14:30 and duracao 45, c2 is 15:15.
        c2.add(Calendar.MINUTE, duracao);
        canReserve = true;
        for (Reservation r : reservations) {
            // An entry is kept only when LayoutUtilities.compare2Periods returns true for the slot
            // and the entry's start and end; an entry with state 1 also clears canReserve.
            if (LayoutUtilities.compare2Periods(c1, c2, r.start, r.end)) {
                reservationsFiltered.add(r);
                if (r.state == 1) {
                    canReserve = false;
                }
            }
        }


        // Only entries already in the slot are counted, so the waiting label refers to this slot
        // only.
        int pending = 0;
        for (Reservation r : reservationsFiltered) {
            if (r.state == 2)
                pending++;
        }
        textViewClientesEmEspera.setText(String.format(getString(R.string.pt_pre_reserves_4), pending));

        if (newList) {
            customAdapter = new CustomAdapter();
            listViewPTReservations.setAdapter(customAdapter);
        } else
            customAdapter.notifyDataSetChanged();
    }

    /**
     * Wires the four controls; this runs on every setLayout, so the listeners are replaced each
     * time rather than added twice.
     */
    private void configButtons() {
        imageViewChangePeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through durations and wraps: with three entries, index 2 becomes 3, which
                // is above size - 1 = 2, so it resets to 0.
                currentDurationIndex++;
                if (currentDurationIndex > durations.size() - 1)
                    currentDurationIndex = 0;
                textViewDuration.setText(durations.get(currentDurationIndex).descInt + "'");
                // duracao and idDuration follow the new index so the slot, the labels and any
                // later save all use the chosen duration.
                duracao = durations.get(currentDurationIndex).descInt;
                idDuration = durations.get(currentDurationIndex).idFiltro;
                try {
                    updateTime();
                } catch (ParseException ignored) {
                }
                filterReserves();
            }
        });
        relativeLayoutTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker();
            }
        });
        buttonReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reserve();
            }
        });
        buttonCancelReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before withdrawing; the message is filled with the start
                // and end times shown in the two time labels.
                final String title = getString(R.string.delete_sugestion_label);
                final String message = String.format(getString(R.string.check_pt_avail_12), textViewTime.getText().toString(), textViewTime2.getText().toString());
                final String secondaryLabel = getString(R.string.delete_sugestion_label);
                final CustomDialog dialog = new CustomDialog(getActivity(), title, message);

                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Integer> btnStyles = new ArrayList<>();
                ArrayList<View.OnClickListener> buttonsListeners = new ArrayList<>();

                labels.add(secondaryLabel);
                btnStyles.add(R.drawable.solid_button_background_red);
                buttonsListeners.add(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The progress dialog is shown before the request; updateState's handlers
                        // hide it again, and it also sends nothing while fk_idStatusSugestaoTarefa
                        // is null.
                        toggleButton(false);
                        updateState(false);
                        dialog.hideDialog();
                    }
                });

                labels.add(getString(R.string.cancel));
                btnStyles.add(R.drawable.solid_button_background_black);
                buttonsListeners.add(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.hideDialog();
                    }
                });

                dialog._construct(getActivity(), title, message, null, null, null, null, 0, labels, btnStyles, buttonsListeners);
                dialog.showDialog();
            }
        });
        // Visible only after the time or duration has changed from the saved values; it sends the
        // new values for the existing suggestion.
        buttonEditReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleButton(false);
                updateState(true);
            }
        });
    }

    /**
     * Before saving, looks for a rejected reservation with the same start and the same duration,
     * and if one exists asks the client to confirm with yes or no.
     */
    public void reserve() {
        boolean sugestionTooEasy = false;
        for (Reservation r : rejectedReservations) {
            // The rejected start is formatted with the same pattern as dataInicio, so the plain
            // string comparison compares both to the second.
            if (dataInicio.equals(simpleDateFormatDataBase.format(r.start.getTime())) && duracao == r.duration) {
                sugestionTooEasy = true;
                break;
            }
        }
        if (sugestionTooEasy) {
            final CustomDialog dialog = new CustomDialog(getActivity(), "", "");
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> btnStyles = new ArrayList<>();
            ArrayList<View.OnClickListener> buttonsListeners = new ArrayList<>();
            labels.add(getString(R.string.yes));
            btnStyles.add(R.drawable.solid_button_background_black);
            buttonsListeners.add(new View.OnClickListener() {
                public void onClick(View v) {
                    reserveAux();
                    dialog.hideDialog();
                }
            });
            labels.add(getString(R.string.no));
            btnStyles.add(R.drawable.solid_button_background_red);
            buttonsListeners.add(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.hideDialog();
                }
            });
            dialog._construct(getActivity(), "", getString(R.string.rejected_segestion_warning), null, null, null, null, 0, labels, btnStyles, buttonsListeners);
            dialog.showDialog();
        } else {
            reserveAux();
        }
    }

    /**
     * Posts a new suggestion for the current slot and, on success, either keeps the screen open
     * with the new suggestion selected or closes it.
     */
    public void reserveAux() {
        toggleButton(false);
        JSONObject params = new JSONObject();
        try {
            // Splitting dataInicio on the space gives the date part and the time part, so a time
            // of "14:30:00" is sent as hora_tarefa.
            params.put("data_tarefa", dataInicio.split(" ")[0]);
            params.put("hora_tarefa", dataInicio.split(" ")[1]);
            params.put("duracao", duracao);
            params.put("fk_idRelacaoTipoTarefaDuracao", idDuration);
            params.put("fk_numFuncionario", fk_numFuncionario);
            params.put("fk_numSocio", fk_numSocio);
            params.put("fk_idTipoTarefa", fk_idTipoTarefa);
            params.put("fk_idGinasio", fk_idGinasio);
            params.put("tiposHorario", tiposHorario);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        SharedPreferences pref = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The stored access token is copied into RestClient's shared field before the call; the
        // default string is used when none is stored.
        RestClient.currentToken = pref.getString("accessToken", "accessToken");
        RestClient.postJson(
                getContext(),
                Constants.BASE_URL,
                "apiTaskSugestions.php?method=addClientTaskSugestion",
                entity,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String toParse = new String(responseBody, StandardCharsets.UTF_8);
                        try {
                            JSONObject json = new JSONObject(toParse);
                            // The success flag arrives as a string and is parsed; a missing key or
                            // a non-numeric value lands in the catch and shows the
                            // no-communication alert.
                            int successAddClientTaskSugestion = Integer.parseInt(json.getString("successAddClientTaskSugestion"));
                            if (successAddClientTaskSugestion == 1) {
                                // An empty message means full success; a non-empty message with
                                // the success flag set is shown in an alert that closes the
                                // fragment when dismissed.
                                if (json.getString("message").equals("")) {
                                    closeCurrentFragmentResult = String.valueOf(duracao);
                                    // When the server returns the new id, the suggestion is kept
                                    // on screen as pending; without an id the fragment closes at
                                    // once and passes the duration back.
                                    if (json.has("idSugestaoTarefasClientes")) {
                                        idReservation = json.getInt("idSugestaoTarefasClientes");
                                        fk_idStatusSugestaoTarefa = 2;
                                        dataInicioOriginal = dataInicio;

                                        // The new Reservation gets the current time as its first
                                        // calendar and the parsed start for both of the next two;
                                        // its meaning follows the Reservation constructor.
                                        Calendar c1 = Calendar.getInstance();
                                        Calendar c2 = Calendar.getInstance();
                                        c2.setTime(simpleDateFormatDataBase.parse(dataInicio));

                                        Reservation r = new Reservation(
                                                idReservation,
                                                c1,
                                                c2,
                                                c2,
                                                idDuration,
                                                duracao,
                                                fk_idStatusSugestaoTarefa,
                                                fk_numSocio,
                                                fk_numFuncionario);

                                        // The new entry joins the full list, then setLayout runs
                                        // configLayout, which refilters, so reservationsFiltered
                                        // is rebuilt from reservations right after this add.
                                        reservations.add(r);
                                        reservationsFiltered.add(r);
                                        // configDuration resets durationIndexOriginal to the
                                        // current duration, so updateTime now treats the slot as
                                        // unchanged and shows cancel, not edit.
                                        configDuration();
                                        customAdapter.notifyDataSetChanged();
                                        setLayout();
                                    } else {
                                        ((MainActivity) getActivity()).closeCurrentFragment(String.valueOf(duracao), null);
                                    }
                                    toggleButton(true);
                                } else {
                                    showAlertDialogMessage(json.getString("title"), json.getString("message"), true);
                                    toggleButton(true);
                                }
                            } else {
                                // A zero success flag shows the server's title and message without
                                // closing the screen.
                                showAlertDialogMessage(json.getString("title"), json.getString("message"), false);
                                toggleButton(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse or key error in the response, including a start that no
                            // longer parses, ends here with the progress dialog hidden.
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                            toggleButton(true);
                        }
                    }

                    // A network or HTTP failure shows the same no-communication alert and lets the
                    // client try again.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                        toggleButton(true);
                    }
                });
    }

    /**
     * Sends a change for the saved suggestion: with edit true the new date, time and duration;
     * with edit false only a status change; nothing is sent without a saved id and status.
     */
    private void updateState(final Boolean edit) {
        // Both checks are needed, since an existing id without a status, or a status without an
        // id, gives no valid request.
        if (idReservation != 0 && fk_idStatusSugestaoTarefa != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("idSugestion", idReservation);
                if (edit) {
                    params.put("fk_idStatusSugestaoTarefa", fk_idStatusSugestaoTarefa);
                    params.put("data_tarefa", dataInicio.split(" ")[0]);
                    params.put("hora_tarefa", dataInicio.split(" ")[1]);
                    params.put("duracao", duracao);
                } else {
                    // Status 2 is sent as 4 and 4 as 2; any other status leaves the key out and
                    // only idSugestion is posted.
                    if (fk_idStatusSugestaoTarefa == 2) {
                        params.put("fk_idStatusSugestaoTarefa", 4);
                    } else if (fk_idStatusSugestaoTarefa == 4) {
                        params.put("fk_idStatusSugestaoTarefa", 2);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringEntity entity = new StringEntity(params.toString(), "UTF-8");
            RestClient.postJson(
                    getContext(),
                    Constants.BASE_URL,
                    "apiTaskSugestions.php?method=changeSugestionState",
                    entity,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String toParse = new String(responseBody, StandardCharsets.UTF_8);
                            try {
                                JSONObject json = new JSONObject(toParse);
                                int successChangeSugestionState = Integer.parseInt(json.getString("successChangeSugestionState"));
                                // Same response rules as reserveAux: flag 1 with an empty message
                                // is success, a non-empty message closes on dismiss, and flag 0
                                // only alerts.
                                if (successChangeSugestionState == 1) {
                                    if (json.getString("message").equals("")) {
                                        if (edit) {
                                            // Every entry with the saved id gets the new duration,
                                            // and start and end rebuilt from dataInicio, so the
                                            // list matches the server.
                                            for (Reservation r : reservations) {
                                                if (r.idReservation == idReservation) {
                                                    r.duration = duracao;
                                                    Calendar start = Calendar.getInstance();
                                                    start.setTime(simpleDateFormatDataBase.parse(dataInicio));
                                                    Calendar end = (Calendar) start.clone();
                                                    end.add(Calendar.MINUTE, duracao);
                                                    r.start = start;
                                                    r.end = end;
                                                }
                                            }
                                            // Making the new start the original, together with
                                            // configDuration, makes updateTime show cancel instead
                                            // of edit again.
                                            dataInicioOriginal = dataInicio;
                                            configDuration();
                                        } else {
                                            // A status change removes the entry from both lists
                                            // and clears idReservation, which makes configLayout
                                            // show the reserve button again.
                                            Reservation rSelected = null;
                                            for (Reservation r : reservations) {
                                                if (r.idReservation == idReservation) {
                                                    rSelected = r;
                                                }
                                            }
                                            idReservation = 0;
                                            if (rSelected != null) {
                                                reservations.remove(rSelected);
                                                reservationsFiltered.remove(rSelected);
                                            }
                                        }
                                        // Refreshes the list, then setLayout refilters the slot
                                        // and resets the buttons to the new state.
                                        customAdapter.notifyDataSetChanged();
                                        setLayout();
                                        toggleButton(true);
                                        // Marks the screen as changed so going back tells the
                                        // caller the duration it ended with.
                                        closeCurrentFragmentResult = String.valueOf(duracao);
                                    } else {
                                        showAlertDialogMessage(json.getString("title"), json.getString("message"), true);
                                        toggleButton(true);
                                    }
                                } else {
                                    showAlertDialogMessage(json.getString("title"), json.getString("message"), false);
                                    toggleButton(true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                                toggleButton(true);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                            toggleButton(true);
                        }
                    });
        }
    }

    /**
     * Draws reservationsFiltered as numbered rows; it reads the fragment's fields directly, so it
     * shows whatever the last filterReserves left there.
     */
    class CustomAdapter extends BaseAdapter {
        /**
         * Created with the adapter, which is built only after the fragment is attached, so
         * getActivity is not null here.
         */
        LayoutInflater layoutinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public int getCount() {
            return reservationsFiltered.size();
        }

        /**
         * The rows are read straight from reservationsFiltered by position, so getItem and
         * getItemId return fixed values.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycles row views through the ViewHolder stored in the tag, so findViewById runs once
         * per inflated row.
         */
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (view == null) {
                view = layoutinflater.inflate(R.layout.list_pt_reservations_item, parent, false);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final Reservation r = reservationsFiltered.get(position);
            final String dataRegisto = simpleDateFormatDisplay.format(r.regist.getTime());
            // Row numbers start at 1 and follow the filtered order, so they shift whenever the
            // slot changes.
            viewHolder.textViewNumber.setText(String.valueOf(position + 1));
            final String time1 = simpleDateFormatDisplayHour2.format(r.start.getTime());
            viewHolder.textViewDate.setText(time1 + "");
            viewHolder.textViewDuration.setText(r.duration + "'");

            Typeface fontPoppinsBold = ResourcesCompat.getFont(getContext(), R.font.inter_bold);
            Typeface fontPoppinsRegular = ResourcesCompat.getFont(getContext(), R.font.inter_regular);

            boolean me;
            try {
                // Rows belonging to the signed-in client are bold, red for state 3 and blue for
                // any other state; rows of others are black and regular.
                me = r.fk_numSocio == Integer.parseInt(Objects.requireNonNull(prefs.getString("numSocio", "")));
                if (me) {
                    if (r.state == 3) {
                        setTextViewStyle(viewHolder.textViewNumber, "#DC5041", fontPoppinsBold);
                        setTextViewStyle(viewHolder.textViewDate, "#DC5041", fontPoppinsBold);
                        setTextViewStyle(viewHolder.textViewDuration, "#DC5041", fontPoppinsBold);
                    } else {
                        setTextViewStyle(viewHolder.textViewNumber, "#418CD2", fontPoppinsBold);
                        setTextViewStyle(viewHolder.textViewDate, "#418CD2", fontPoppinsBold);
                        setTextViewStyle(viewHolder.textViewDuration, "#418CD2", fontPoppinsBold);
                    }
                } else {
                    setTextViewStyle(viewHolder.textViewNumber, "#000000", fontPoppinsRegular);
                    setTextViewStyle(viewHolder.textViewDate, "#000000", fontPoppinsRegular);
                    setTextViewStyle(viewHolder.textViewDuration, "#000000", fontPoppinsRegular);
                }
            } catch (Exception e) {
                // A missing or non-numeric stored member number makes the parse throw, and the row
                // falls back to the black regular style.
                setTextViewStyle(viewHolder.textViewNumber, "#000000", fontPoppinsRegular);
                setTextViewStyle(viewHolder.textViewDate, "#000000", fontPoppinsRegular);
                setTextViewStyle(viewHolder.textViewDuration, "#000000", fontPoppinsRegular);
            }

            // The row of the saved suggestion gets a grey background; every other row is reset to
            // white, which matters because rows are reused.
            if (r.idReservation == idReservation) {
                view.setBackgroundColor(Color.parseColor("#F5F5F5"));
            } else {
                view.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

            return view;
        }

        void setTextViewStyle(TextView textView, String color, Typeface typeface) {
            textView.setTextColor(Color.parseColor(color));
            textView.setTypeface(typeface);
        }
    }

    /**
     * Holds the three text views of one row so getView does not look them up again.
     */
    class ViewHolder {
        TextView textViewNumber;
        TextView textViewDate;
        TextView textViewDuration;

        ViewHolder(View view) {
            textViewNumber = view.findViewById(R.id.textViewNumber);
            textViewDate = view.findViewById(R.id.textViewDate);
            textViewDuration = view.findViewById(R.id.textViewDuration);
        }
    }

    /**
     * Hands closeCurrentFragmentResult back to the host: null when nothing was saved, otherwise
     * the last duration as text.
     */
    @Override
    public void goBackOperation() {
        ((MainActivity) getActivity()).closeCurrentFragment(closeCurrentFragmentResult, null);
    }

    //aux methods

    public void showDateTimePicker() {
        // Opens a time picker preset to the current start; the day is fixed, and only hour and
        // minute can change.
        final View dialogView = View.inflate(getActivity(), R.layout.time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        // Year, month and day come from splitting the date part on '-', which relies on the
        // database pattern in dataInicio.
        int year = Integer.parseInt(dataInicio.split(" ")[0].split("-")[0]);
        int month = Integer.parseInt(dataInicio.split(" ")[0].split("-")[1]);
        int day = Integer.parseInt(dataInicio.split(" ")[0].split("-")[2]);

        TimePicker timePicker = dialogView.findViewById(R.id.time_picker);
        // Hour and minute come from the time part split on ':'; for "14:30:00" that gives 14 and
        // 30, and the seconds are dropped.
        timePicker.setHour(Integer.parseInt(dataInicio.split(" ")[1].split(":")[0]));
        timePicker.setMinute(Integer.parseInt(dataInicio.split(" ")[1].split(":")[1]));
        timePicker.setIs24HourView(true);

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePicker timePicker = dialogView.findViewById(R.id.time_picker);
                // GregorianCalendar months start at 0, so the month read from the string is
                // reduced by one.
                Calendar calendar = new GregorianCalendar(year,
                        month - 1,
                        day,
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute());
                // Giving the formatter the calendar's time zone makes the formatted string show
                // the same hour and minute the picker showed.
                simpleDateFormatDataBase.setTimeZone(calendar.getTimeZone());
                // The new start always has zero seconds, since the calendar is built without them.
                dataInicio = simpleDateFormatDataBase.format(calendar.getTime());
                try {
                    updateTime();
                } catch (ParseException ignored) {
                }
                filterReserves();
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Shows a one-button alert; with closeGym true, pressing it also closes the fragment and
     * passes "{}" back.
     */
    private void showAlertDialogMessage(String title, String message, Boolean closeGym) {
        final CustomDialog dialog = new CustomDialog(getActivity(), title, message);
        dialog.setNegativeLabel(getString(R.string.settings_fragment_4), new View.OnClickListener() {
            public void onClick(View v) {
                if (closeGym)
                    ((MainActivity) getActivity()).closeCurrentFragment("{}", null);
                dialog.hideDialog();
            }
        });
        dialog.showDialog();
    }

    /**
     * Refreshes the day name, the day and month, and the start and end times from dataInicio and
     * duracao; it throws when dataInicio does not parse, and callers ignore that.
     */
    private void updateTime() throws ParseException {
        Date dataConvertida = simpleDateFormatDataBase.parse(dataInicio);
        textViewDataSugestoes.setText(simpleDateFormatDisplayDay3.format(dataConvertida));
        textViewDataSugestoes2.setText(simpleDateFormatDisplayDay4.format(dataConvertida));
        Calendar c2 = Calendar.getInstance();
        c2.setTime(dataConvertida);
        // The end time is start plus duracao: 14:30 with 60 minutes gives 15:30.
        c2.add(Calendar.MINUTE, duracao);
        textViewTime.setText(simpleDateFormatDisplayHour.format(dataConvertida));
        textViewTime2.setText(simpleDateFormatDisplayHour.format(c2.getTime()));
        // For a saved suggestion, cancel is shown only while both the start and the duration index
        // equal the saved ones; any change shows edit instead.
        if (idReservation != 0) {
            if (dataInicio.equals(dataInicioOriginal) && currentDurationIndex == durationIndexOriginal) {
                buttonCancelReserve.setVisibility(View.VISIBLE);
                buttonEditReserve.setVisibility(View.GONE);
            } else {
                buttonCancelReserve.setVisibility(View.GONE);
                buttonEditReserve.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Passing false shows the shared progress dialog during a request; passing true hides it, and
     * every response path calls it with true.
     */
    public void toggleButton(boolean toggleOn) {
        if (toggleOn) {
            customProgres.hideProgress();
        } else {
            customProgres.showProgress(getContext(), getString(R.string.wait_progress_dialog_message), true);
        }
    }

}

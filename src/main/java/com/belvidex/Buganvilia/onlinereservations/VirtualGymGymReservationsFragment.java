/*
 * Lists the reservation blocks of one day for one reservation type at one gym and opens a booking
 * screen for a chosen block. onCreateView reads the type and display options, then the calendar
 * configuration, cached in a static field after a successful fetch. That configuration sets how
 * many days are offered and which gyms exist. configFilters, configBarraInicial and
 * getGenericReservationBlocks then run in that order, and the parsed Reservation blocks are shown
 * by CustomAdapter. The arrow buttons move position through datasDisponiveis, and the public
 * methods at the end let a caller change the gym or refresh.
 */
package com.belvidex.Buganvilia.onlinereservations;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reservas de outros tipos (salas, campos, ...) ao lado das aulas de grupo no VirtualGymOnlineReservActivity.
 * Lista os blocos do dia do tipo de reserva escolhido no clube escolhido e abre o VirtualGymReserveGymReservation.
 */
public class VirtualGymGymReservationsFragment extends Fragment {

    // configuracoes do calendario do cliente (clubes, dias visiveis); limpa no login quando muda o socio
    public static String getCalendarConfigurationsResponse = null;

    MainActivity mainActivity;
    SharedPreferences prefs;
    private LayoutUtilities.CustomProgressDialog customProgres;
    View rootView;

    TextView textViewGymAtual, textViewDate, textViewNoGoals;
    ImageView imageViewFilter, imageViewFilterAtive, previousButton, nextButton;
    LinearLayout BarraPrincipal;
    RelativeLayout relativeLayoutNoGoal;
    RecyclerView recyclerView;
    CustomAdapter adapter;

    /**
     * 0 means no gym has been chosen yet; configFilters then takes the first gym from the
     * configuration.
     */
    int idGinasio = 0;
    int idTiposReserva = 0;
    String descricaoTiposReserva = "";
    /**
     * percentagem 1 shows occupancy as a percentage and any other value shows it as counts.
     * esconderLotacaoCinza 1 hides occupancy on past or unavailable blocks.
     */
    int percentagem = 0;
    int esconderLotacaoCinza = 0;
    String numSocio;

    /**
     * Replaced by limites.maxVisibleDaysForClient when present, and read only when
     * configBarraInicial first builds datasDisponiveis.
     */
    int nDaysVisibleToClient = 7;
    /**
     * Index of the shown day in datasDisponiveis; the arrow handlers keep it between 0 and size -
     * 1.
     */
    int position = 0;
    ArrayList<Date> datasDisponiveis;
    /**
     * Day of the most recent block request, as yyyy-MM-dd; a response for any other day is
     * dropped.
     */
    String selectedDate;

    ArrayList<Reservation> allBlocks = new ArrayList<>();
    /**
     * The three option lists are index-aligned: entry i of each describes the same reservation
     * option.
     */
    ArrayList<Integer> idOpcoesReservaList = new ArrayList<>();
    ArrayList<Integer> durationsList = new ArrayList<>();
    ArrayList<String> opcoesDuracaoList = new ArrayList<>();

    /**
     * Holds only the gym Filter, in the list form the filters screen receives.
     */
    private ArrayList<Filter> filterArrayList;
    Filter gym;

    SimpleDateFormat simpleDateFormatDataBase, simpleDateFormatDay, simpleDateFormatHour;

    /**
     * Must run after mainActivity is set, since the preferences and drawables come from it. Server
     * timestamps are parsed as yyyy-MM-dd HH:mm:ss and row hours are shown as HH'h'mm, for example
     * 09h30.
     */
    public void importarAssets(View rootView) {
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        numSocio = prefs.getString("numSocio", "");

        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDay = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatHour = new SimpleDateFormat("HH'h'mm", VirtualGymMainLoginActivity.getMyLocale());

        textViewGymAtual = (TextView) rootView.findViewById(R.id.textViewGymAtual);
        LayoutUtilities.setLeftDrawable(mainActivity, textViewGymAtual, R.drawable.location_square, 50);
        textViewDate = (TextView) rootView.findViewById(R.id.textViewDate);
        textViewNoGoals = (TextView) rootView.findViewById(R.id.textViewNoGoals);
        imageViewFilter = (ImageView) rootView.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = (ImageView) rootView.findViewById(R.id.imageViewFilterAtive);
        previousButton = (ImageView) rootView.findViewById(R.id.previousButton);
        nextButton = (ImageView) rootView.findViewById(R.id.nextButton);
        BarraPrincipal = (LinearLayout) rootView.findViewById(R.id.BarraPrincipal);
        relativeLayoutNoGoal = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoGoal);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both arrows do nothing until the days exist and stop at the ends, so with 7 days
                // position stays within 0..6.
                if (datasDisponiveis != null && position > 0) {
                    position--;
                    goToDay();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datasDisponiveis != null && position < datasDisponiveis.size() - 1) {
                    position++;
                    goToDay();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.gym_reservations, container, false);
        mainActivity = (MainActivity) getActivity();

        // Without arguments the type is 0, the description is empty and both display options are
        // off.
        if (getArguments() != null) {
            idTiposReserva = getArguments().getInt("idTiposReserva", 0);
            descricaoTiposReserva = getArguments().getString("descricaoTiposReserva", "");
            percentagem = getArguments().getInt("percentagem", 0);
            esconderLotacaoCinza = getArguments().getInt("esconderLotacaoCinza", 0);
        }

        importarAssets(rootView);

        // setAdapter attaches an adapter only when this is null. Resetting it makes a recreated
        // view's new RecyclerView get one, instead of only notifying an adapter that belongs to
        // the old view.
        adapter = null;
        getCalendarConfigurations();

        return rootView;
    }

    //region Server calls

    private void getCalendarConfigurations() {

        // A cached successful response skips the request; the progress dialog is then shown later
        // by getGenericReservationBlocks.
        if (getCalendarConfigurationsResponse != null) {
            processCalendarConfigurations(getCalendarConfigurationsResponse);
            return;
        }

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        // Set before each call, falling back to the literal "accessToken" when no token is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getCalendarConfigurationsForClients", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonString = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    // Only a response flagged 1 is cached, so a failure is shown now and the next
                    // opening asks the server again.
                    if (new JSONObject(jsonString).getInt("successGetCalendarConfigurationsForClients") == 1)
                        getCalendarConfigurationsResponse = jsonString;
                } catch (JSONException ignored) {
                }
                // The progress dialog stays up here. processCalendarConfigurations hides it on a
                // failure, or the blocks request hides it when it completes.
                processCalendarConfigurations(jsonString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    private void processCalendarConfigurations(String jsonString) {
        // Skips processing once the fragment is detached, since everything below needs the
        // activity and views.
        if (getActivity() == null)
            return;

        try {
            JSONObject response = new JSONObject(jsonString);

            if (response.getInt("successGetCalendarConfigurationsForClients") == 1) {

                if (response.has("limites")) {
                    JSONObject limites = response.getJSONObject("limites");
                    if (limites.has("maxVisibleDaysForClient"))
                        nDaysVisibleToClient = Math.max(1, limites.getInt("maxVisibleDaysForClient"));
                }

                ArrayList<FilterItem> gymItems = new ArrayList<>();
                JSONArray allGyms = new JSONArray();
                if (response.has("allGyms"))
                    allGyms = response.getJSONArray("allGyms");
                for (int i = 0; i < allGyms.length(); i++) {
                    JSONObject jsonObjectChild = allGyms.getJSONObject(i);
                    int id = jsonObjectChild.getInt("idGinasio");
                    // A gym starts selected only when it matches idGinasio; on the first load that
                    // is 0, so usually none is selected until configFilters picks one.
                    gymItems.add(new FilterItem(id, jsonObjectChild.getString("descricao"), id == idGinasio));
                }

                // Order matters: configFilters may set idGinasio and builds gym, which
                // configBarraInicial reads for the gym label. configBarraInicial builds
                // datasDisponiveis, which getGenericReservationBlocks indexes.
                configFilters(gymItems);
                configBarraInicial();
                getGenericReservationBlocks(true);
            } else {
                customProgres.hideProgress();
                showAlertDialogMessage(response.getString("title"), response.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            customProgres.hideProgress();
            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
        }
    }

    private void getGenericReservationBlocks(boolean showProgress) {

        // updateAux passes false to refresh without the modal dialog.
        if (showProgress)
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // Needs datasDisponiveis to be built and position to be in range.
        final String date = simpleDateFormatDay.format(datasDisponiveis.get(position));
        // Example: tapping next twice quickly sends requests for day 1 and then day 2, leaving
        // selectedDate at day 2. When the day 1 response arrives, it fails the check below and is
        // dropped.
        selectedDate = date;

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("fk_idGinasio", idGinasio);
        params.put("fk_idTiposReserva", idTiposReserva);
        params.put("selectedDate", date);

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getGenericReservationBlocks", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Hidden before the stale check, so a dropped response does not leave the dialog
                // showing.
                customProgres.hideProgress();
                if (getActivity() == null || !date.equals(selectedDate))
                    return;

                String jsonString = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject response = new JSONObject(jsonString);
                    if (response.getInt("successGetGenericReservationBlocks") == 1) {
                        parseGenericReservationBlocks(response);
                    } else {
                        showAlertDialogMessage(response.getString("title"), response.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    private void parseGenericReservationBlocks(JSONObject response) throws Exception {

        // The lists are replaced, and a missing opcoesReserva or block array counts as empty,
        // which leaves the screen with no options or blocks.
        idOpcoesReservaList = new ArrayList<>();
        durationsList = new ArrayList<>();
        opcoesDuracaoList = new ArrayList<>();
        JSONArray opcoesReserva = new JSONArray();
        if (response.has("opcoesReserva"))
            opcoesReserva = response.getJSONArray("opcoesReserva");
        for (int i = 0; i < opcoesReserva.length(); i++) {
            JSONObject opcao = opcoesReserva.getJSONObject(i);
            idOpcoesReservaList.add(opcao.getInt("idOpcoesReserva"));
            durationsList.add(opcao.getInt("duracao"));
            opcoesDuracaoList.add(opcao.getString("descricao"));
        }

        allBlocks = new ArrayList<>();
        JSONArray blocks = new JSONArray();
        if (response.has("getGenericReservationBlocks"))
            blocks = response.getJSONArray("getGenericReservationBlocks");
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.getJSONObject(i);

            Calendar start = Calendar.getInstance();
            start.setTime(simpleDateFormatDataBase.parse(block.getString("start")));
            Calendar end = Calendar.getInstance();
            end.setTime(simpleDateFormatDataBase.parse(block.getString("end")));

            // nReservations and maxReservations default to 0 when absent, but duracao and state
            // are required and throw if missing.
            Reservation res = new Reservation(start, end, block.getInt("duracao"),
                    block.optInt("nReservations", 0), block.optInt("maxReservations", 0), block.getInt("state"));
            res.showWaitingListButton = block.optInt("showWaitingListButton", 0);
            // idReserva is non-zero when the block already holds a reservation; openReservation
            // and the row click logic test this value.
            res.idReservation = block.optInt("idReserva", 0);
            // id guarda a entrada do socio na lista de espera do bloco
            res.id = block.optInt("idListaEspera", 0);
            // True when the key is absent or equals 1, and false for any other value.
            res.definitive = block.optInt("definitive", 1) == 1;
            allBlocks.add(res);
        }

        setAdapter();
    }

    //endregion

    //region Layout

    public void configBarraInicial() {
        // The day list is built only once, so later calls from filter keep the same days and
        // position. Each entry is now plus i days, so with 3 days opened on a Monday the list
        // holds Monday, Tuesday and Wednesday at the current time.
        if (datasDisponiveis == null) {
            datasDisponiveis = new ArrayList<>();
            for (int i = 0; i < nDaysVisibleToClient; i++) {
                Calendar dateSelected = Calendar.getInstance();
                dateSelected.add(Calendar.DATE, i);
                datasDisponiveis.add(dateSelected.getTime());
            }
            position = 0;
        }
        if (gym != null) {
            for (FilterItem item : gym.filterItems) {
                // When several items share idGinasio, the last match sets the label.
                if (item.id == idGinasio)
                    textViewGymAtual.setText(item.desc);
            }
        }
        setDateLabel();
    }

    /**
     * The label updates at once, and the list refreshes when the request for the new day returns.
     */
    private void goToDay() {
        setDateLabel();
        getGenericReservationBlocks(true);
    }

    private void setDateLabel() {
        try {
            Date date = datasDisponiveis.get(position);
            SimpleDateFormat formmater = new SimpleDateFormat("EEE", VirtualGymMainLoginActivity.getMyLocale());
            String nameDay = formmater.format(date);
            // The locale's short day name is cut to 3 characters and followed by "., ", so "Tue"
            // becomes "Tue., " and then the day shown as dd/MM.
            if (nameDay.length() > 3)
                nameDay = nameDay.substring(0, 3);
            nameDay += "., ";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM", VirtualGymMainLoginActivity.getMyLocale());
            textViewDate.setText(String.format("%s%s", nameDay, simpleDateFormat.format(date)));
        } catch (Exception ignored) {
        }

        // Each arrow switches to its other drawable at its end of the range, at position 0 for
        // previous and at the last index for next.
        previousButton.setImageResource(position == 0 ? R.drawable.seta_agenda_prev_235 : R.drawable.seta_agenda_prev_60);
        nextButton.setImageResource(position == datasDisponiveis.size() - 1 ? R.drawable.seta_agenda_next_235 : R.drawable.seta_agenda_next_60);
    }

    private void setAdapter() {
        // With no blocks, the empty-state layout replaces the list.
        if (allBlocks.size() == 0) {
            relativeLayoutNoGoal.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            relativeLayoutNoGoal.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (adapter == null) {
            adapter = new CustomAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(adapter);
        } else {
            // The adapter reads the allBlocks field on every bind, so after the list is replaced a
            // notify is enough to show it.
            adapter.notifyDataSetChanged();
        }
    }

    private void configFilters(ArrayList<FilterItem> gymItems) {
        // The gym filter is built only once; later calls only refresh the button's visibility and
        // its listener.
        if (gym == null) {
            // With no gym chosen, the first one becomes current and is marked in all three
            // selection flags.
            if (idGinasio == 0 && gymItems.size() > 0) {
                idGinasio = gymItems.get(0).id;
                gymItems.get(0).selected = true;
                gymItems.get(0).selectedTemporary = true;
                gymItems.get(0).selectedOriginal = true;
            }
            filterArrayList = new ArrayList<>();
            gym = new Filter(2, mainActivity.getSafeString(R.string.gym_reservations_gym_filter), 3, gymItems, 1);
            gym.isReservesGymFilter = true;
            filterArrayList.add(gym);
        }

        // The filter button appears only when there is more than one gym to choose from.
        imageViewFilter.setVisibility(gym.filterItems.size() > 1 ? View.VISIBLE : View.GONE);
        imageViewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Fragment filtersFrag = new VirtualGymFiltersFragment();
                    Bundle args = new Bundle();
                    // The gym filter list is wrapped in a FilterArrayList for the filters screen;
                    // getIdGinasio later reads the selected flags of the gym's items.
                    args.putSerializable("filterArrayList", new FilterArrayList(filterArrayList));
                    filtersFrag.setArguments(args);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, filtersFrag);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void openReservation(Reservation res) {

        // Copies are used so that the fallback below does not add entries to the fragment's own
        // option lists.
        ArrayList<Integer> idOpcoes = new ArrayList<>(idOpcoesReservaList);
        ArrayList<Integer> durations = new ArrayList<>(durationsList);
        ArrayList<String> opcoesDuracao = new ArrayList<>(opcoesDuracaoList);
        // With no options from the server, one option with id 0 is made from the block itself: a
        // 60-minute block gives duration 60 and the label "60'".
        if (idOpcoes.size() == 0) {
            idOpcoes.add(0);
            durations.add(res.duration);
            opcoesDuracao.add(res.duration + "'");
        }

        Fragment newFragment = new VirtualGymReserveGymReservation();
        Bundle bundle = new Bundle();
        bundle.putSerializable("allBlocks", allBlocks);
        bundle.putIntegerArrayList("idOpcoesReservaList", idOpcoes);
        bundle.putIntegerArrayList("durationsList", durations);
        bundle.putStringArrayList("opcoesDuracaoList", opcoesDuracao);
        bundle.putString("data_reserva", simpleDateFormatDataBase.format(res.start.getTime()));
        bundle.putInt("fk_idGinasio", idGinasio);
        bundle.putInt("fk_idTiposReserva", idTiposReserva);
        bundle.putInt("duration", res.duration);
        bundle.putInt("id", res.idReservation);
        bundle.putInt("idListaEspera", res.id);
        // Uses the same colours the rows use: #FA7800 for state 4 and #418CD2 for every other
        // state.
        bundle.putInt("color", res.state == 4 ? Color.parseColor("#FA7800") : Color.parseColor("#418CD2"));
        bundle.putBoolean("definitive", res.definitive);
        bundle.putString("descricaoTiposReserva", descricaoTiposReserva);
        // The end time is passed only when the block already has a reservation or a waiting-list
        // entry.
        if (res.idReservation != 0 || res.id != 0)
            bundle.putSerializable("dataFimReserva", res.end.getTime());
        newFragment.setArguments(bundle);

        mainActivity.changeFragment(MenuTitles.title_Mapa_de_Aulas, false, newFragment);
    }

    //endregion

    //region Called by VirtualGymOnlineReservActivity

    public int getIdGinasio() {
        // Before the gym filter exists, the stored id is returned as it is.
        if (gym == null)
            return idGinasio;
        int idFound = idGinasio;
        for (FilterItem item : gym.filterItems) {
            // When several items are selected, the last one wins. When none is selected, the
            // current idGinasio is kept, so items 3 and 5 with 5 selected give 5.
            if (item.selected)
                idFound = item.id;
        }
        return idFound;
    }

    public void setIdGinasio(int idGinasio) {
        this.idGinasio = idGinasio;
        if (gym == null)
            return;
        for (FilterItem item : gym.filterItems) {
            // Only the matching item stays selected; the temporary and original selection flags
            // are left untouched.
            item.selected = item.id == idGinasio;
        }
    }

    public void filter() {
        // Does nothing until the view exists and the gym filter has been built from the
        // configuration.
        if (rootView == null || gym == null)
            return;

        int preClubSelected = prefs.getInt("preDefinedGymForReserves", 0);
        int newIdGinasio = getIdGinasio();
        // The active-filter mark shows whenever the chosen gym differs from the
        // preDefinedGymForReserves preference, which defaults to 0.
        imageViewFilterAtive.setVisibility(newIdGinasio != preClubSelected ? View.VISIBLE : View.GONE);

        // Blocks are reloaded only when the gym really changed, and the current day is kept
        // because the day list is not rebuilt.
        if (newIdGinasio != idGinasio) {
            idGinasio = newIdGinasio;
            configBarraInicial();
            getGenericReservationBlocks(true);
        }
    }

    public void update() {
        // Skipped until the first configuration has built the day list.
        if (rootView == null || datasDisponiveis == null || getActivity() == null)
            return;
        getGenericReservationBlocks(true);
    }

    public void updateAux() {
        if (rootView == null || datasDisponiveis == null || getActivity() == null)
            return;
        getGenericReservationBlocks(false);
    }

    //endregion

    private void showAlertDialogMessage(String titulo, String message) {
        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, titulo, message);
        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }

    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mainActivity).inflate(R.layout.gym_reservations_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // position here is the row index, not the day index field of the fragment.
            final Reservation event = allBlocks.get(position);

            holder.textViewHour.setText(simpleDateFormatHour.format(event.start.getTime()) + " - " + simpleDateFormatHour.format(event.end.getTime()));

            // States 1 and 2 show as available in green, 4 as waiting list in orange and 0 as
            // reserved in blue; any other state shows as full in red.
            boolean available = event.state == 1 || event.state == 2;
            int color = available ? Color.parseColor("#00C873") : event.state == 4 ? Color.parseColor("#FA7800") : event.state == 0 ? Color.parseColor("#418CD2") : Color.parseColor("#DC5041");
            holder.textViewDisp.setText(available ? R.string.disponivel : event.state == 4 ? R.string.listaespera : event.state == 0 ? R.string.reserved : R.string.completo);
            holder.imageViewDisp.setImageResource(available ? R.drawable.disponivel : event.state == 4 ? R.drawable.em_espera_sem_vaga : event.state == 0 ? R.drawable.reservada_icon_room : R.drawable.completo);
            holder.textViewDisp.setTextColor(color);
            holder.viewSeparator.setBackgroundColor(color);

            boolean past = event.start.getTime().before(new Date());
            // Occupancy is hidden when maxReservations is 0 or less, which also avoids dividing by
            // zero in the percentage below. It is also hidden for past or unavailable blocks when
            // esconderLotacaoCinza is 1.
            boolean hideLotacao = event.maxReservations <= 0 || (esconderLotacaoCinza == 1 && (past || !available));
            if (hideLotacao) {
                holder.textViewLotacao.setVisibility(View.GONE);
            } else {
                holder.textViewLotacao.setVisibility(View.VISIBLE);
                if (percentagem == 1)
                    holder.textViewLotacao.setText(String.format(mainActivity.getSafeString(R.string.gym_reservations_occupancy_percentage), event.nReservations * 100 / event.maxReservations));
                else
                    holder.textViewLotacao.setText(String.format(mainActivity.getSafeString(R.string.gym_reservations_occupancy), event.nReservations, event.maxReservations));
            }

            // A block that has already started can still be opened if it holds a reservation or a
            // waiting-list entry; otherwise it is dimmed to half opacity.
            boolean canOpen = event.idReservation != 0 || event.id != 0 || !past;
            holder.vi.setAlpha(canOpen ? 1f : 0.5f);
            // The listener is set to null for rows that cannot open, because holders are recycled
            // and would otherwise keep the listener of an earlier row.
            holder.vi.setOnClickListener(canOpen ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReservation(event);
                }
            } : null);
        }

        @Override
        public int getItemCount() {
            return allBlocks.size();
        }
    }

    /**
     * Looks up the row's child views once, so binding only sets their values.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        View viewSeparator;
        TextView textViewHour, textViewLotacao, textViewDisp;
        ImageView imageViewDisp;

        public ViewHolder(View itemView) {
            super(itemView);
            vi = itemView;
            viewSeparator = itemView.findViewById(R.id.viewSeparator);
            textViewHour = (TextView) itemView.findViewById(R.id.textViewHour);
            textViewLotacao = (TextView) itemView.findViewById(R.id.textViewLotacao);
            textViewDisp = (TextView) itemView.findViewById(R.id.textViewDisp);
            imageViewDisp = (ImageView) itemView.findViewById(R.id.imageViewDisp);
        }
    }
}

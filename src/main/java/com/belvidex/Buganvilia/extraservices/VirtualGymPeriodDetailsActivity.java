/*
 * Shows a list of session payments or reservations in one of three modes chosen from the fragment
 * arguments: loose sessions from the ListLooseReservations singleton, optionally limited to a date
 * range; reservations of one reservation type from the same singleton; or the sessions of one
 * client period from the ListPayments singleton, with its start and end dates in the header.
 * onCreateView binds the views before init picks the list, and setUpAdapter then builds the state
 * filter and the adapter. setUpAdapter also scrolls to the row named by the static seletedDate.
 * filter() reapplies the filter choices to that adapter. Data is reloaded through the shared
 * VirtualGymPTInfoActivity instance, both after a successful reservation insert and on update().
 */
package com.belvidex.Buganvilia.extraservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.filters.Filtrable;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymPeriodDetailsActivity extends Fragment implements Filtrable, Updatable{

    MainActivity mainActivity;
    TextView textViewNoGoals;
    Button buttonSendNotification;
    RelativeLayout relativeLayoutNoGoal;
    ImageView imageViewDateSeparator;
    private View rootView;
    private ListView listViewPayments;
    private ImageView imageViewFilterAtive;
    /**
     * Backing list handed to the adapter; init replaces it with a new list on every call.
     */
    private ArrayList<PtPayment> payments;
    private CustomListPaymentsAdapter adapter;
    private TextView textViewPeriod;
    private TextView textViewPeriodEnd;
    private ImageView imageViewFilter;
    /**
     * Built once per fragment instance and kept across later init calls, so filter selections
     * survive a reload.
     */
    private ArrayList<Filter> filterArrayList;

    /**
     * Set only in period mode when parsing succeeds; otherwise null, which setUpAdapter handles
     * through the !sessoesSoltas guard.
     */
    Date dataInitialDate ;
    Date dataFinalDate ;

    /**
     * True for both loose mode and reservation-type mode; only the client-period mode sets it
     * false.
     */
    Boolean sessoesSoltas = true;

    /**
     * The state filter built in setUpAdapter; filter() reads its first three items.
     */
    Filter state;

    /**
     * API day format, used to parse the range strings and dataSessao and to cut the time from the
     * current date.
     */
    private final SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd",VirtualGymMainLoginActivity.getMyLocale());
    /**
     * Display format for the period header.
     */
    private final SimpleDateFormat dateFormat2 =new SimpleDateFormat("dd-MM-yyyy",VirtualGymMainLoginActivity.getMyLocale());
    /**
     * Full timestamp format; it must match dataSessao exactly for the scroll-to match, and it is
     * also the format sent to the server.
     */
    private final SimpleDateFormat dateFormat3 =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",VirtualGymMainLoginActivity.getMyLocale());

    Integer idClientesPeriodosSessoes = 0;
    String dataInicial = "";
    String dataFinal = "";
    Integer fk_idTipoPeriodoReserva = null;

    /**
     * Static, so any code can set it before this fragment builds its adapter; setUpAdapter clears
     * it after one use.
     */
    public static Date seletedDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pt_payments_info, container, false);
        mainActivity = (MainActivity) getActivity();

        // Modes are checked in order: sessoesSoltas true wins, then fk_idTipoPeriodoReserva, then
        // client period; with no arguments the defaults keep loose mode with empty dates.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("sessoesSoltas") && args.getBoolean("sessoesSoltas")) {

                sessoesSoltas = true;

                if (args.containsKey("dataInicial")) {
                    dataInicial = args.getString("dataInicial");
                }
                if (args.containsKey("dataFinal")) {
                    dataFinal = args.getString("dataFinal");
                }
            } else {
                if (args.containsKey("fk_idTipoPeriodoReserva")) {

                    // Type mode reuses the loose layout, so the date header stays hidden; init
                    // tells the two apart by fk_idTipoPeriodoReserva being non-null.
                    sessoesSoltas = true;
                    fk_idTipoPeriodoReserva = args.getInt("fk_idTipoPeriodoReserva");

                } else {
                    sessoesSoltas = false;
                    idClientesPeriodosSessoes = args.getInt("idClientesPeriodosSessoes");
                    dataInicial = args.getString("dataInicial");
                    dataFinal = args.getString("dataFinal");
                }
            }

        }

        // Views must be bound first, because init writes to textViewPeriod and the other header
        // views.
        importarAssets(rootView);
        init();
        return rootView;
    }

    public void init() {
        if (sessoesSoltas) {
            if (fk_idTipoPeriodoReserva == null) {
                textViewPeriod.setText(mainActivity.getSafeString(R.string.sessoes_soltas_label));
                ListLooseReservations listLooseReservations = ListLooseReservations.getSingletonInstance();
                payments = new ArrayList<>();

                // With an empty start string, the whole loose list is copied unfiltered.
                if (dataInicial.equals("") && dataInicial.equals("")) {
                    payments.addAll(listLooseReservations.getLooseReservations());
                } else {
                    for (PtPayment payment : listLooseReservations.getLooseReservations()) {
                        Date startDate;
                        Date endDate;
                        Date paymentStartDate;
                        Date paymentEndDate;

                        try {
                            startDate = dateFormat.parse(dataInicial);
                            endDate = dateFormat.parse(dataFinal);
                            paymentStartDate = dateFormat.parse(payment.dataSessao);
                            // A session has a single date, so it is parsed as both the start and
                            // the end of the payment.
                            paymentEndDate = dateFormat.parse(payment.dataSessao);

                            if (ConstantsNew.checkIfDateIsBetweenDates(paymentStartDate, startDate, endDate, 1) || ConstantsNew.checkIfDateIsBetweenDates(paymentEndDate, startDate, endDate, 2)) {
                                payments.add(payment);
                            }

                        }catch (ParseException ignored) {
                            // A parse failure, such as a start date given with an empty end date,
                            // keeps the payment instead of dropping it.
                            payments.add(payment);
                        }
                    }
                }
            }
            else{

                // The label depends on whether this type is in the shared list of reservable type
                // ids; a null list counts as not reservable.
                if(VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve != null &&
                        VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve.contains(fk_idTipoPeriodoReserva)) {
                    textViewPeriod.setText(mainActivity.getSafeString(R.string.sessoes_soltas_label));
                }
                else {
                    textViewPeriod.setText(mainActivity.getSafeString(R.string.sessoes_reservadas_label));
                }

                ListLooseReservations listLooseReservations = ListLooseReservations.getSingletonInstance();
                payments = new ArrayList<>();

                for (PtPayment payment : listLooseReservations.getOtherReservations(fk_idTipoPeriodoReserva)) {
                    // For a reservable type only entries with idPagamentoSessoes 0 are kept; for
                    // other types, or when the list is null, every entry is kept.
                    if(payment.idPagamentoSessoes == 0 || VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve == null || !VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve.contains(fk_idTipoPeriodoReserva)) {
                        payments.add(payment);
                    }
                }
            }

            // Loose and type modes have no end date or filter, so those header parts are hidden.
            imageViewDateSeparator.setVisibility(View.GONE);
            textViewPeriodEnd.setVisibility(View.GONE);
            imageViewFilter.setVisibility(View.GONE);
        } else {
            try {
                dataInitialDate = dateFormat.parse(dataInicial);
                String dataInicialUI = dateFormat2.format(dataInitialDate);
                dataFinalDate = dateFormat.parse(dataFinal);
                String dataFinalUI = dateFormat2.format(dataFinalDate);
                textViewPeriod.setText(dataInicialUI);
                textViewPeriodEnd.setText(dataFinalUI);
            } catch (ParseException e) {
                textViewPeriod.setText(dataInicial);
                textViewPeriodEnd.setText(dataFinal);
            }
            payments = ListPayments.getSingletonInstance().getPayments(idClientesPeriodosSessoes);
        }

        setUpAdapter();
    }

    public void setUpAdapter() {
        // The null check makes the filter JSON parse once; later calls only re-sort and reattach
        // the listener.
        if(filterArrayList == null){
            filterArrayList = new ArrayList<>();

            // Static JSON of all filters loaded by VirtualGymPTInfoActivity; when it is null, the
            // filter list stays empty.
            JSONArray filters = VirtualGymPTInfoActivity.filters;
            if(filters != null) {
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject filterItem = null;
                    try {
                        filterItem = filters.getJSONObject(i);
                        JSONArray subFiltersJSON = filterItem.getJSONArray("listOptions");
                        int id = filterItem.getInt("id");

                        // only the state filter (id 3) is used here
                        if(id == 3) {
                            ArrayList<FilterItem> subFilters = new ArrayList<>();

                            for (int j = 0; j < subFiltersJSON.length(); j++) {
                                JSONObject subFilterItem = subFiltersJSON.getJSONObject(j);

                                subFilters.add(new FilterItem(subFilterItem.getInt("id"), subFilterItem.getString("desc"),
                                        subFilterItem.getBoolean("selected")));
                            }

                            if(id == 3) {
                                state = new Filter(id, filterItem.getString("desc"), filterItem.getInt("type"), subFilters, filterItem.getInt("order"));
                                filterArrayList.add(state);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed entry is skipped, so the other filters still load.
                        e.printStackTrace();
                    }

                }
            }
        }

            // Filter is sorted by its own ordering, presumably the order field, before being
            // wrapped for the filters screen.
            Collections.sort(filterArrayList);
            // This local hides the field of the same name; the listener below captures this
            // wrapped copy.
            FilterArrayList filterArrayList = new FilterArrayList(this.filterArrayList);

            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        VirtualGymFiltersFragment fragment = new VirtualGymFiltersFragment();
                        Bundle args = new Bundle();
                        // The filters screen gets the list through a serializable argument, and
                        // the selections it makes are read back in filter().
                        args.putSerializable("filterArrayList", filterArrayList);
                        fragment.setArguments(args);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment);
                    } catch (Exception ignored) {
                    }
                }
            });

        try {

            // Formatting and then parsing drops the time of day. At 15:00 on a period's last day,
            // dataAtual is that day's midnight and equals dataFinalDate, so after() is false and
            // the period is not yet treated as ended.
            Date dataAtual = dateFormat.parse(dateFormat.format(new Date()));

            if(dataAtual == null)
                dataAtual = new Date();

            // The last two flags mean the period has ended or has not started; the !sessoesSoltas
            // check keeps after/before from being called with the null dates of the other modes.
            adapter = new CustomListPaymentsAdapter(mainActivity, payments, sessoesSoltas, dataInitialDate, this,!sessoesSoltas && dataAtual.after(dataFinalDate), !sessoesSoltas && dataAtual.before(dataInitialDate));
            listViewPayments.setAdapter(adapter);

            // Finds the first row whose dataSessao equals seletedDate as a full timestamp; no
            // match means no scroll.
            if(seletedDate != null) {
                for(int i = 0; i < payments.size(); i++) {
                            if(payments.get(i).dataSessao != null && payments.get(i).dataSessao.equals(dateFormat3.format(seletedDate))) {
                                final int finalI = i;
                                // The scroll is delayed 50 ms so the ListView has laid out the new
                                // adapter before it moves.
                                listViewPayments.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        listViewPayments.smoothScrollToPosition(finalI);
                                    }
                                }, 50);
                                break;
                            }
                        }

                        // Cleared whether or not a row matched, so the scroll target is used only
                        // once.
                        seletedDate = null;
            }
        }catch (Exception ignored) {}
    }


    /**
     * Hides the notification button and the active-filter icon; filter() later shows the icon
     * again when a choice differs from its default.
     */
    public void importarAssets(View view) {
        relativeLayoutNoGoal = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = (TextView) view.findViewById(R.id.textViewNoGoals);
        textViewNoGoals.setText(R.string.no_results_label);
        buttonSendNotification = (Button) view.findViewById(R.id.buttonSendNotification);
        buttonSendNotification.setVisibility(View.GONE);
        imageViewDateSeparator = (ImageView) view.findViewById(R.id.imageViewDateSeparator);
        textViewPeriod = (TextView) view.findViewById(R.id.textViewPeriod);
        textViewPeriodEnd = (TextView) view.findViewById(R.id.textViewPeriodEnd);
        listViewPayments = (ListView) view.findViewById(R.id.listViewPayments);
        imageViewFilter = view.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = view.findViewById(R.id.imageViewFilterAtive);
        imageViewFilterAtive.setVisibility(View.GONE);
    }

    /**
     * Expects setUpAdapter to have built state with at least three items; they are passed to the
     * adapter by position, not by id.
     */
    @Override
    public void filter() {
        boolean isSomethingSelected = false;
        for (FilterItem filterItem : state.filterItems) {
            // The icon shows when any item differs from its original selection, not merely when
            // one is selected.
            if(filterItem.selected != filterItem.selectedOriginal) {
                isSomethingSelected = true;
            }
        }

        imageViewFilterAtive.setVisibility(isSomethingSelected ? View.VISIBLE : View.GONE);

       int itemCount = adapter.filter(state.filterItems.get(0).selected, state.filterItems.get(1).selected,
                state.filterItems.get(2).selected);

        // The adapter returns the number of visible rows; zero reveals the no-results panel.
        relativeLayoutNoGoal.setVisibility(itemCount != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void updateAlways() {

    }

    /**
     * The seletedDate parameter hides the static field, so this request never sets a scroll
     * target.
     */
    public void insertReservationOfPt(Integer idTipoSessao, final Integer idPagamentoSessoes, final Date seletedDate) {
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        final ProgressDialog progressDialog = ProgressDialog.show(mainActivity,"",
                mainActivity.getSafeString(R.string.wait_progress_dialog_message));
        JSONObject jsonObject = new JSONObject();
        StringEntity entity = null;
        try {
            // Member and manager numbers come from private preferences and are sent as empty
            // strings when absent.
            jsonObject.put("fk_numSocio", sharedPreferences.getString("numSocio",""));
            jsonObject.put("fk_numFuncionario", sharedPreferences.getString("numGestorCliente",""));
            // The session type id is sent in the duracao field.
            jsonObject.put("duracao", idTipoSessao);
            jsonObject.put("idPagamento", idPagamentoSessoes);
            // The session date is optional and is sent in the same timestamp format used for
            // matching rows.
            if(seletedDate != null) {
                jsonObject.put("dataSessao", dateFormat3.format(seletedDate));
            }
            entity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPTServices.php?method=addReservationOfPt", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String jsonString = new String(responseBody, StandardCharsets.UTF_8);
                mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                JSONObject response;
                try {
                    response = new JSONObject(jsonString);
                    // The server message goes in a dialog; a title is used when present, and the
                    // generic communication error is used when there is no message.
                    if (new JSONObject(jsonString).has("title") && new JSONObject(jsonString).has("message")) {
                        LayoutUtilities.showAlertDialogMessage(mainActivity, new JSONObject(jsonString).getString("title"), new JSONObject(jsonString).getString("message"));
                    } else if (new JSONObject(jsonString).has("message")) {
                        LayoutUtilities.showAlertDialogMessage(mainActivity, "", new JSONObject(jsonString).getString("message"));
                    } else {
                        LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    }

                    // A response lacking successAddReservationOfPt throws here, so the catch also
                    // shows the generic communication alert.
                    if(Integer.parseInt(response.getString("successAddReservationOfPt")) == 1) {
                        try {
                            // On success, the shared VirtualGymPTInfoActivity reloads client
                            // payment data and is given this fragment; failures of that call are
                            // ignored.
                            VirtualGymPTInfoActivity.virtualGymPTInfoActivity.getClientPaymentsData(VirtualGymPeriodDetailsActivity.this);
                        } catch (Exception ignored) {}
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any HTTP failure gets the same generic alert, whatever the status code.
                LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void update() {
        // Uses the same reload path as a successful insert.
        VirtualGymPTInfoActivity.virtualGymPTInfoActivity.getClientPaymentsData(this);
    }

    /**
     * The confirm screen gets this fragment's date range along with the payment's identifiers, so
     * it can return to the same period.
     */
    public void goToConfirmSession(PtPayment payment) {
        VirtualGymConfirmSession fragment = new VirtualGymConfirmSession();
        Bundle args = new Bundle();

        args.putInt("duracao", payment.duracao);
        args.putInt("idPagamentoSessoes", payment.idPagamentoSessoes);
        args.putString("dataInicial", dataInicial);
        args.putString("dataFinal", dataFinal);
        args.putInt("idOpcoesReserva", payment.idOpcoesReserva);
        args.putInt("fk_idTiposReserva", payment.fk_idTiposReserva);
        fragment.setArguments(args);
        mainActivity.changeFragment(mainActivity.getSafeString(R.string.confirmar_sess_o), false, fragment);
    }
}

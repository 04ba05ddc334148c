/*
 * Shows a member's personal-training periods as a list split into reservation-type tabs, with
 * state and date filters. getClientPaymentsData requests the data, rebuilds the period map with
 * per-period counters and refills the shared ListPayments and ListLooseReservations singletons,
 * then builds the tabs and filters when any reservation type arrived. configLayout creates the
 * filters once and calls setAdapter, which lists the periods of the type at selectedIndex and
 * calls filter() to apply the choices and set the empty-result panel. Tab taps and sideways swipes
 * change selectedIndex with wraparound, and a downward swipe at the list's top reloads.
 */
package com.belvidex.Buganvilia.extraservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.filters.Filtrable;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.notifications.VirtualGymSendNewNotificationFragment;
import com.belvidex.LayoutRes.OnSwipeTouchListener;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymPTInfoActivity extends Fragment implements Filtrable{

	/**
	 * Shared by every instance and kept across loads. A response without a filters key reuses the
	 * array from an earlier load, and configLayout reads this array to build the filter objects.
	 */
	public static JSONArray filters;
	/**
	 * Periods of the current load, keyed by idClientesPeriodosSessoes. It is replaced with an
	 * empty map at the start of each getClientPaymentsData call and filled from clientPeriods
	 * before any payment counter is touched.
	 */
	private HashMap<Integer,PtPeriod> periods;
	private SharedPreferences prefs;
	private View rootView;
	MainActivity mainActivity;
	private TextView textViewNoGoals;
	private RelativeLayout relativeLayoutFilter,relativeLayoutPeriods;

	private CustomListPeriodsAdapter adapter;

	/**
	 * Stays null until the first configLayout call builds it. It is then kept, so later reloads
	 * reuse the same Filter objects and their selections.
	 */
	private ArrayList<Filter> filterArrayList;


	private LayoutUtilities.CustomProgressDialog customProgres;
	private ListView listViewPeriods;
	private LinearLayout linearLayoutMain;
	LayoutInflater inflater;
	private ImageView imageViewFilter,imageViewFilterAtive;
	private Button buttonSendNotification;
	private RelativeLayout relativeLayoutNoGoal;
	/**
	 * reservationTypesDescs and reservationTypesIds are parallel lists filled in response order.
	 * Index i of one matches index i of the other, and selectedIndex addresses both.
	 */
	private ArrayList<String> reservationTypesDescs;
	private ArrayList<Integer> reservationTypesIds;
	/**
	 * Ids of the reservation types whose associarReserva flag is 1. Besides type id 1, setAdapter
	 * uses this list to decide whether tapping a period opens its details.
	 */
	public static ArrayList<Integer> reservationTypesIdsThatCanReserve;
	private LinearLayout linearLayoutOptions;
	private TextView textViewTabTitle;
	/**
	 * Index of the chosen reservation-type tab. It stays null until the first
	 * configChooseTypeButton call sets it to 0, is kept across reloads, and is moved by tab taps
	 * and by swipes with wraparound.
	 */
	Integer selectedIndex = null;
	/**
	 * One indicator image per tab, in the same order as reservationTypesDescs, so
	 * changeSpinnerText can mark the selected one by index.
	 */
	private final ArrayList<ImageView> allImageViewTabs  = new ArrayList<ImageView>();

	/**
	 * Looks up the progress dialog singleton and every view the other methods touch. It must run
	 * before getClientPaymentsData, whose callbacks use these fields.
	 */
	private void importarAssets(View rootView2) {
		customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
		listViewPeriods = (ListView) rootView2.findViewById(R.id.listViewPeriods);
		textViewTabTitle = (TextView) rootView2.findViewById(R.id.textViewTabTitle);
		linearLayoutOptions = (LinearLayout) rootView2.findViewById(R.id.linearLayoutOptions);
		imageViewFilter = (ImageView) rootView2.findViewById(R.id.imageViewFilter);
		imageViewFilterAtive = (ImageView) rootView2.findViewById(R.id.imageViewFilterAtive);
		linearLayoutMain = (LinearLayout) rootView2.findViewById(R.id.linearLayoutMain);
		relativeLayoutNoGoal = (RelativeLayout) rootView2.findViewById(R.id.relativeLayoutNoGoal);
		textViewNoGoals = (TextView) rootView2.findViewById(R.id.textViewNoGoals);
		buttonSendNotification = (Button) rootView2.findViewById(R.id.buttonSendNotification);
		relativeLayoutFilter = (RelativeLayout) rootView2.findViewById(R.id.relativeLayoutFilter);
		relativeLayoutPeriods = (RelativeLayout) rootView2.findViewById(R.id.relativeLayoutPeriods);
	}

	/**
	 * The filters with id 1 and id 2 from the filters array, set by configLayout. filter() reads
	 * the first two items of actives and the filterResult string of date, so both must exist
	 * before it runs.
	 */
	Filter actives,date;

	/**
	 * Set in onCreateView and onResume and cleared in onDetach, so it holds this fragment only
	 * while it is attached; other code can reach the current instance through it.
	 */
	public static VirtualGymPTInfoActivity virtualGymPTInfoActivity;

	@Override
	public void onResume() {
		super.onResume();
		virtualGymPTInfoActivity = this;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		virtualGymPTInfoActivity = null;
	}

	/**
	 * Reads the member number from the com.virtualgym preferences, using an empty string when
	 * absent, then binds the views and starts the first load. The view is returned before the
	 * request answers, so the list is filled in later from the callback.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.pt_periods_info, container, false);
		mainActivity = (MainActivity) getActivity();
		setHasOptionsMenu(true);
		prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		numSocio = prefs.getString("numSocio", "");

		importarAssets(rootView);
		getClientPaymentsData();

		virtualGymPTInfoActivity = this;

		return rootView;
	}

	public void getClientPaymentsData(){
		getClientPaymentsData(null);
	}

	/**
	 * Reloads everything for the member and rebuilds the screen state. When a details fragment is
	 * passed, its init() runs after the new data is stored, so it reads the refreshed singletons.
	 */
	public void getClientPaymentsData(final VirtualGymPeriodDetailsActivity virtualGymPeriodDetailsActivity){

		customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message),true);

		// Both singletons are dropped and recreated so that payments and loose reservations from
		// an earlier load never mix with the new ones.
		periods = new HashMap<Integer,PtPeriod>();
		ListPayments.removeSingletonInstance();
		ListPayments listPayments = ListPayments.getSingletonInstance();

		ListLooseReservations.removeSingletonInstance();
		ListLooseReservations listLooseReservations = ListLooseReservations.getSingletonInstance();

		RequestParams params = new RequestParams();
		params.put("fk_numSocio", numSocio);
		params.put("newVersion", 1);


		// The stored access token, or the literal default when none is saved, is put in
		// RestClient's static field before the request is sent.
		RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("apiPTServices.php?method=getClientPaymentsDataMobile", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				try {
					JSONObject responsePtInfo;
					String responseString = new String(response,StandardCharsets.UTF_8);
					responsePtInfo = new JSONObject(responseString);

					// Everything below runs only when the success flag is 1; any other value shows
					// the retry dialog.
					Integer intReturnSuccess = responsePtInfo.getInt("successGetClientPaymentsData");

					if(intReturnSuccess == 1) {
						// When filters is absent, the array from an earlier load is reused. With
						// no earlier array a JSONException is thrown, which the catch below turns
						// into the retry dialog.
						if(responsePtInfo.has("filters"))
							filters = responsePtInfo.getJSONArray("filters");
						else if(filters == null)
							throw new JSONException("filters");

						reservationTypesIds = new ArrayList<Integer>();
						reservationTypesIdsThatCanReserve = new ArrayList<Integer>();
						reservationTypesDescs = new ArrayList<String>();
						JSONArray typeOfReservation = new JSONArray();
						if(responsePtInfo.has("typeOfReservation"))
							typeOfReservation = responsePtInfo.getJSONArray("typeOfReservation");

						JSONObject jsonObject;
						// Each entry adds one id and one description at the same position. Entries
						// with associarReserva equal to 1 are also recorded as types that allow
						// reserving.
						for(int i = 0; i < typeOfReservation.length(); i ++){
							jsonObject = typeOfReservation.getJSONObject(i);
							reservationTypesIds.add(jsonObject.getInt("idTipoPeriodoReserva"));
							if(jsonObject.getInt("associarReserva") == 1)
								reservationTypesIdsThatCanReserve.add(jsonObject.getInt("idTipoPeriodoReserva"));
							reservationTypesDescs.add(jsonObject.getString("descricao"));
						}


						JSONArray clientPeriods = new JSONArray();
						if(responsePtInfo.has("clientPeriods"))
							clientPeriods = responsePtInfo.getJSONArray("clientPeriods");
						// Each period is stored in the map and registered in ListPayments before
						// any payments are read, because the payment loops look periods up by id
						// and add payments under them.
						for(int i = 0; i < clientPeriods.length(); i ++){
							jsonObject = clientPeriods.getJSONObject(i);
							Integer idPeriod = jsonObject.getInt("idClientesPeriodosSessoes");
							periods.put(idPeriod,new PtPeriod(idPeriod,jsonObject.getString("dataInicial"),jsonObject.getString("dataFinal"),jsonObject.getInt("active"),jsonObject.getInt("fk_idTipoPeriodoReserva"),jsonObject.getInt("numTotalPagamentos")));
							listPayments.addPeriod(jsonObject.getInt("idClientesPeriodosSessoes"));
						}

						JSONArray clientPayments = new JSONArray();
						if(responsePtInfo.has("clientPayments"))
							clientPayments = responsePtInfo.getJSONArray("clientPayments");
						// Every payment bumps counters on its period: inactive when active is 0,
						// otherwise a session, plus a reservation when fk_idReservasSessoesPT is
						// positive. A positive periodoAnterior bumps the same counter on that
						// earlier period, so a carried-over payment counts in both. Each
						// referenced period id must have arrived in clientPeriods, because the
						// counters are read through periods.get.
						for(int i = 0; i < clientPayments.length(); i ++){
							jsonObject = clientPayments.getJSONObject(i);
							Integer fk_idClientesPeriodosSessoes = jsonObject.getInt("fk_idClientesPeriodosSessoes");
							Integer periodoAnterior = jsonObject.getInt("periodoAnterior");
							Integer idPagamentoSessoes = jsonObject.getInt("idPagamentoSessoes");
							Integer duration = jsonObject.getInt("duracao");
							Integer nickEmpregadoPt = jsonObject.getInt("numFuncionarioAtribuidorSessao");
							String dataInativacao;
							String dataRegisto = jsonObject.getString("dataRegisto");
							String estado;
							if(jsonObject.getInt("active") == 0) {
								estado = mainActivity.getSafeString(R.string.inativated);
								Integer totalInactive = periods.get(fk_idClientesPeriodosSessoes).totalInactive;
								periods.get(fk_idClientesPeriodosSessoes).totalInactive += 1;
								if(periodoAnterior > 0){
									totalInactive = periods.get(periodoAnterior).totalInactive;
									periods.get(periodoAnterior).totalInactive += 1;
								}
							}else {
								if(jsonObject.getInt("fk_idReservasSessoesPT") > 0) {
									estado = mainActivity.getSafeString(R.string.reserved);
									Integer totalReservations = periods.get(fk_idClientesPeriodosSessoes).totalReservations;
									periods.get(fk_idClientesPeriodosSessoes).totalReservations += 1;
									Integer totalSessions = periods.get(fk_idClientesPeriodosSessoes).totalSessions;
									periods.get(fk_idClientesPeriodosSessoes).totalSessions += 1;
									if(periodoAnterior > 0){
										totalReservations = periods.get(periodoAnterior).totalReservations;
										periods.get(periodoAnterior).totalReservations += 1;
										totalSessions = periods.get(periodoAnterior).totalSessions;
										periods.get(periodoAnterior).totalSessions += 1;
									}
								}else{
									estado = mainActivity.getSafeString(R.string.not_reserved);
									Integer totalSessions = periods.get(fk_idClientesPeriodosSessoes).totalSessions;
									periods.get(fk_idClientesPeriodosSessoes).totalSessions += 1;
									if(periodoAnterior > 0){
										totalSessions = periods.get(periodoAnterior).totalSessions;
										periods.get(periodoAnterior).totalSessions += 1;
									}
								}
							}
							String dataReserva = jsonObject.getString("dataSessao");
							dataInativacao = jsonObject.getString("dataInativacao");
							String nicknameFuncSessao = jsonObject.getString("nicknameFuncSessao");
							Integer idnumFuncionarioSessao;
							// org.json returns the text null from getString for a JSON null, so
							// this test maps a missing employee number to 0 before getInt is
							// tried.
							if(jsonObject.getString("numFuncionarioSessao").equals("null"))
								idnumFuncionarioSessao = 0;
							else
								idnumFuncionarioSessao = jsonObject.getInt("numFuncionarioSessao");
							// A payment carried over from another period is listed twice. Under
							// the earlier period it gets kind 1 and the current period's date
							// range; under the current period it gets kind 2 and the earlier
							// period's range. For example, a payment of period 8 with
							// periodoAnterior 5 appears in both lists, each showing the other
							// period's dates.
							if(jsonObject.getInt("periodoAnterior") != 0){
								SimpleDateFormat sdfY = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
								SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
								String dataAtualBlock =  null,dataTransBlock = null;
								// Dates arrive as yyyy-MM-dd and are shown as dd-MM-yyyy. A
								// ParseException leaves the fields null, and the checks below fall
								// back to the raw strings.
								try {
									dataAtualBlock = sdf.format(sdfY.parse(periods.get(fk_idClientesPeriodosSessoes).dataInicial)) + " / " + sdf.format(sdfY.parse(periods.get(fk_idClientesPeriodosSessoes).dataFinal));
									dataTransBlock = sdf.format(sdfY.parse(periods.get(jsonObject.getInt("periodoAnterior")).dataInicial)) + " / " + sdf.format(sdfY.parse(periods.get(jsonObject.getInt("periodoAnterior")).dataFinal));
								} catch (ParseException e) {}
								if(dataAtualBlock == null)
									dataAtualBlock = periods.get(fk_idClientesPeriodosSessoes).dataInicial + " / " + periods.get(fk_idClientesPeriodosSessoes).dataFinal;
								if(dataTransBlock == null)
									dataTransBlock = periods.get(jsonObject.getInt("periodoAnterior")).dataInicial + " - " + periods.get(jsonObject.getInt("periodoAnterior")).dataFinal;
								Integer idOrigemReservas = 0;
								String origemReserva = "";

								// Absent or null origin fields default to id 0 and an empty
								// description.
								if(jsonObject.has("fk_idOrigemReservas") && !jsonObject.getString("fk_idOrigemReservas").equals("null"))
									idOrigemReservas = jsonObject.getInt("fk_idOrigemReservas");

								if(jsonObject.has("origemReserva") && !jsonObject.getString("origemReserva").equals("null"))
									origemReserva = jsonObject.getString("origemReserva");

								listPayments.addPayment(jsonObject.getInt("periodoAnterior"),new PtPayment(idPagamentoSessoes,jsonObject.getInt("periodoAnterior"),duration,nickEmpregadoPt,dataRegisto,estado,dataReserva,idnumFuncionarioSessao,nicknameFuncSessao,dataInativacao,1,null,dataAtualBlock,idOrigemReservas,origemReserva));
								listPayments.addPayment(fk_idClientesPeriodosSessoes,new PtPayment(idPagamentoSessoes,fk_idClientesPeriodosSessoes,duration,nickEmpregadoPt,dataRegisto,estado,dataReserva,idnumFuncionarioSessao,nicknameFuncSessao,dataInativacao,2,dataTransBlock,null,idOrigemReservas,origemReserva));
							}else {


								Integer idOrigemReservas = 0;
								String origemReserva = "";

								if(jsonObject.has("fk_idOrigemReservas") && !jsonObject.getString("fk_idOrigemReservas").equals("null"))
									idOrigemReservas = jsonObject.getInt("fk_idOrigemReservas");

								if(jsonObject.has("origemReserva") && !jsonObject.getString("origemReserva").equals("null"))
									origemReserva = jsonObject.getString("origemReserva");

								// An ordinary payment is listed once, under its own period, with
								// kind 0 and no linked date range.
								listPayments.addPayment(fk_idClientesPeriodosSessoes, new PtPayment(idPagamentoSessoes, fk_idClientesPeriodosSessoes, duration, nickEmpregadoPt, dataRegisto, estado, dataReserva, idnumFuncionarioSessao, nicknameFuncSessao, dataInativacao, 0, null, null,idOrigemReservas,origemReserva));
							}
						}

						JSONArray clientOtherPayments = new JSONArray();
						if(responsePtInfo.has("clientOtherPayments"))
							clientOtherPayments = responsePtInfo.getJSONArray("clientOtherPayments");
						int i,length;
						// Payments of other reservation options update the same counters, but only
						// on their own period. A null duracao is read as 0, and the option id and
						// reservation type id are set after construction.
						for(i = 0,length = clientOtherPayments.length(); i < length; i ++){
							jsonObject = clientOtherPayments.getJSONObject(i);
							Integer fk_idClientesPeriodosSessoes = jsonObject.getInt("fk_idClientesPeriodosSessoes");
							Integer idPagamentoSessoes = jsonObject.getInt("idPagamentoSessoes");
							Integer duration = jsonObject.getString("duracao").equals("null")?0:jsonObject.getInt("duracao");
							Integer nickEmpregadoPt = jsonObject.getInt("numFuncionarioAtribuidorSessao");
							String dataInativacao;
							String dataRegisto = jsonObject.getString("dataRegisto");
							String estado;
							if(jsonObject.getInt("active") == 0) {
								estado = mainActivity.getSafeString(R.string.inativated);
								Integer totalInactive = periods.get(fk_idClientesPeriodosSessoes).totalInactive;
								periods.get(fk_idClientesPeriodosSessoes).totalInactive += 1;
							}else {
								if(jsonObject.getInt("fk_idReservasSessoesPT") > 0) {
									estado = mainActivity.getSafeString(R.string.reserved);
									Integer totalReservations = periods.get(fk_idClientesPeriodosSessoes).totalReservations;
									periods.get(fk_idClientesPeriodosSessoes).totalReservations += 1;
									Integer totalSessions = periods.get(fk_idClientesPeriodosSessoes).totalSessions;
									periods.get(fk_idClientesPeriodosSessoes).totalSessions += 1;
								}else{
									estado = mainActivity.getSafeString(R.string.not_reserved);
									Integer totalSessions = periods.get(fk_idClientesPeriodosSessoes).totalSessions;
									periods.get(fk_idClientesPeriodosSessoes).totalSessions += 1;
								}
							}
							String dataReserva = jsonObject.getString("dataSessao");
							dataInativacao = jsonObject.getString("dataInativacao");
							String nicknameFuncSessao = jsonObject.getString("nicknameFuncSessao");
							Integer idnumFuncionarioSessao;
							if(jsonObject.getString("numFuncionarioSessao").equals("null"))
								idnumFuncionarioSessao = 0;
							else
								idnumFuncionarioSessao = jsonObject.getInt("numFuncionarioSessao");

							Integer idOrigemReservas = 0;
							String origemReserva = "";

							if(jsonObject.has("fk_idOrigemReservas") && !jsonObject.getString("fk_idOrigemReservas").equals("null"))
								idOrigemReservas = jsonObject.getInt("fk_idOrigemReservas");

							if(jsonObject.has("origemReserva") && !jsonObject.getString("origemReserva").equals("null"))
								origemReserva = jsonObject.getString("origemReserva");

							PtPayment ptPayment = new PtPayment(idPagamentoSessoes,fk_idClientesPeriodosSessoes,duration,nickEmpregadoPt,dataRegisto,estado,dataReserva,idnumFuncionarioSessao,nicknameFuncSessao,dataInativacao,0,null,null,idOrigemReservas,origemReserva);
							ptPayment.idOpcoesReserva = jsonObject.getInt("idOpcoesReserva");
							ptPayment.fk_idTiposReserva = jsonObject.getInt("fk_idTiposReserva");
							listPayments.addPayment(fk_idClientesPeriodosSessoes,ptPayment);
						}

						JSONArray looseReservations = new JSONArray();
						if(responsePtInfo.has("looseReservations"))
							looseReservations = responsePtInfo.getJSONArray("looseReservations");
						// Reservations without a payment are stored in ListLooseReservations, each
						// with the reserved state; a null origin id becomes 0.
						for(i = 0,length = looseReservations.length(); i < length; i ++){
							jsonObject = looseReservations.getJSONObject(i);
							Integer idOrigemReservas = 0;

							if(jsonObject.has("fk_idOrigemReservas") && !jsonObject.getString("fk_idOrigemReservas").equals("null"))
								idOrigemReservas = jsonObject.getInt("fk_idOrigemReservas");

							listLooseReservations.addLooseReservation(new PtPayment(jsonObject.getInt("duracao"),jsonObject.getInt("fk_numFuncionarioAtribuidor"),jsonObject.getInt("fk_numFuncionario"),mainActivity.getSafeString(R.string.reserved),jsonObject.getString("nickname"),jsonObject.getString("dataSessao"),idOrigemReservas));
						}

						JSONArray otherReservation = new JSONArray();
						if(responsePtInfo.has("otherReservation"))
							otherReservation = responsePtInfo.getJSONArray("otherReservation");
						// Other reservations are grouped in ListLooseReservations by
						// idTipoPeriodoReserva, with a null fk_numFuncionario stored as 0.
						for(i = 0,length = otherReservation.length(); i < length; i ++){
							jsonObject = otherReservation.getJSONObject(i);

							PtPayment ptPayment = new PtPayment(jsonObject.getInt("idPagamentoSessoes"), jsonObject.getString("descricaoOpcaoReserva"), jsonObject.getInt("fk_numFuncionarioAtribuidor"), jsonObject.getString("fk_numFuncionario").equals("null")?0:jsonObject.getInt("fk_numFuncionario"), mainActivity.getSafeString(R.string.reserved), jsonObject.getString("nickname"), jsonObject.getString("data_reserva"), 0);

							listLooseReservations.addOtherReservation(jsonObject.getInt("idTipoPeriodoReserva"),ptPayment);
						}

						// The tabs and list are built only when at least one reservation type
						// arrived, because setAdapter and changeSpinnerText index the type lists
						// by selectedIndex.
						if(!reservationTypesIds.isEmpty()) {
							configChooseTypeButton();
							configLayout();
						}

						if(virtualGymPeriodDetailsActivity != null)
							virtualGymPeriodDetailsActivity.init();

					}else
						showAlertDialogGetFailure(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.request_not_completed));

					// Checked for any response, successful or not. When clientPayments,
					// clientOtherPayments and looseReservations are all missing or empty, the list
					// is replaced by the empty-state panel with the message button.
					if((!responsePtInfo.has("clientPayments") || responsePtInfo.getJSONArray("clientPayments").length() == 0) &&
							(!responsePtInfo.has("clientOtherPayments") || responsePtInfo.getJSONArray("clientOtherPayments").length() == 0) &&
							(!responsePtInfo.has("looseReservations") || responsePtInfo.getJSONArray("looseReservations").length() == 0)){
						hideList();
					}

				} catch (JSONException e) {e.printStackTrace();
					// A malformed or incomplete response ends in the same retry dialog as a
					// success flag other than 1.
					showAlertDialogGetFailure(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.request_not_completed));
				}
				customProgres.hideProgress();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

				// On a network or HTTP failure nothing is parsed. The progress dialog is closed,
				// and the dialog offers a retry with a communication error message.
				customProgres.hideProgress();

				showAlertDialogGetFailure(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.server_comunication_error_message));
			}
		});
	}

	private static final int MIN_YEAR = 2016;
	private static final int MAX_YEAR = 2030;

	private String numSocio;

	/**
	 * Shows the filter bar and list. The empty-result panel stays visible for a count of 0 or 1
	 * and is hidden from 2 on. The message button is hidden and its click handler replaced with
	 * one that does nothing, undoing hideList.
	 */
	private void showList(int count){
		relativeLayoutFilter.setVisibility(View.VISIBLE);
		relativeLayoutPeriods.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayoutNoGoal.getLayoutParams();
		// Both list states push the panel 120 dp down, converted to pixels for the device density.
		params.topMargin = dp2px(120);
		relativeLayoutNoGoal.setLayoutParams(params);
		relativeLayoutNoGoal.setVisibility(count>1?View.GONE:View.VISIBLE);

		textViewNoGoals.setText(R.string.no_results_label);
		buttonSendNotification.setVisibility(View.GONE);
		buttonSendNotification.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

			}
		});
	}

	/**
	 * Empty state for a member with no payments or reservations: hides the filter bar and list and
	 * offers a button that opens a new-message screen.
	 */
	private void hideList(){
		relativeLayoutFilter.setVisibility(View.GONE);
		relativeLayoutPeriods.setVisibility(View.GONE);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayoutNoGoal.getLayoutParams();
		params.topMargin = dp2px(120);
		relativeLayoutNoGoal.setLayoutParams(params);
		relativeLayoutNoGoal.setVisibility(View.VISIBLE);

		textViewNoGoals.setText(R.string.nao_tem_servicos_extra);

		buttonSendNotification.setVisibility(View.VISIBLE);
		buttonSendNotification.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				HashMap<Integer, LoginUtilities.Manager> allManagers = LoginUtilities.allManagers;
				String clientManager = "";
				String clientManagerNum = "";
				// The manager stored under key 2 is preferred, then key 0; with neither, both
				// arguments stay empty strings.
				if(allManagers.containsKey(2)) {
					clientManager = allManagers.get(2).nickname;
					clientManagerNum = String.valueOf(allManagers.get(2).fk_numFuncionario);
				}else if(allManagers.containsKey(0)){
					clientManager = allManagers.get(0).nickname;
					clientManagerNum = String.valueOf(allManagers.get(0).fk_numFuncionario);
				}

				Fragment fragment = new VirtualGymSendNewNotificationFragment();
				Bundle args = new Bundle();
				args.putString("clientManager", clientManager);
				args.putString("clientManagerNum", clientManagerNum);
				args.putBoolean("changeDest", false);
				fragment.setArguments(args);
				mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, fragment);
			}
		});
	}

	/**
	 * On the first call selectedIndex starts at 0 and the title is set. Tabs exist only when there
	 * are two or more types, and each rebuild clears the old tab views and indicator list first.
	 * With a single type no tabs or swipe listeners are set, so the selection cannot move.
	 */
	public void configChooseTypeButton() {

		if(selectedIndex == null) {
			selectedIndex = 0;
			changeSpinnerText();
		}

		// The inflater is created once from the application context and reused on later reloads.
		if(inflater == null)
			inflater = LayoutInflater.from(mainActivity.getApplicationContext());

		if(reservationTypesDescs.size() > 1) {
			linearLayoutOptions.removeAllViews();
			allImageViewTabs.clear();
			int i = 0;
			for (String typeDesc : reservationTypesDescs) {
				View view = inflater.inflate(R.layout.image_view_aux, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
				if (i == selectedIndex) {
					imageView.setImageResource(R.drawable.bar_selected);
				} else {
					imageView.setImageResource(R.drawable.bar_unselected);
				}
				allImageViewTabs.add(imageView);

				// finalI keeps the tab's own position for the click handler, since i keeps
				// changing after the listener is created.
				final int finalI = i;
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectedIndex = finalI;
						changeSpinnerText();
						configLayout();
					}
				});

				linearLayoutOptions.addView(view);
				i++;
			}

			// Swipe handling is attached to both the root view and the list; the list uses the
			// second constructor with the value 1.
			rootView.setOnTouchListener(new OnSwipeTouchListenerAux(mainActivity));
			listViewPeriods.setOnTouchListener(new OnSwipeTouchListenerAux(mainActivity,1));
		}
	}

	/**
	 * Marks the indicator at selectedIndex as selected and every other one as unselected, then
	 * shows that type's description as the title. Before the tabs exist the loop does nothing and
	 * only the title changes.
	 */
	public void changeSpinnerText(){

		for(int i = 0; i < allImageViewTabs.size(); i ++){
			ImageView imageView = allImageViewTabs.get(i);
			if(i == selectedIndex)
				imageView.setImageResource(R.drawable.bar_selected);
			else
				imageView.setImageResource(R.drawable.bar_unselected);
		}

		textViewTabTitle.setText(reservationTypesDescs.get(selectedIndex));
	}


	class OnSwipeTouchListenerAux extends OnSwipeTouchListener {

		public OnSwipeTouchListenerAux(Context ctx) {
			super(ctx);
		}
		public OnSwipeTouchListenerAux(Context ctx, int topBottomSwp) {
			super(ctx,topBottomSwp);
		}

		/**
		 * Moves to the previous type with wraparound: with three types, index 0 becomes 2.
		 */
		public void onSwipeRight() {
			selectedIndex = selectedIndex-1;

			if (selectedIndex<0) {
				selectedIndex = reservationTypesDescs.size()-1; }
			changeSpinnerText();
			configLayout();
		}
		/**
		 * Moves to the next type with wraparound: with three types, index 2 becomes 0.
		 */
		public void onSwipeLeft() {
			selectedIndex = selectedIndex+1;

			if (selectedIndex>reservationTypesDescs.size()-1){
				selectedIndex = 0;
			}
			changeSpinnerText();
			configLayout();
		}
		/**
		 * A downward swipe reloads only when the list shows its first row, so scrolling lower in
		 * the list does not trigger a reload.
		 */
		public void onSwipeBottom() {
			if (listViewPeriods.getFirstVisiblePosition() == 0) {
				getClientPaymentsData();
			}
		}




	}

	/**
	 * Converts dp to pixels by the display density and rounds to the nearest integer by adding 0.5
	 * before truncating. For example, 120 dp at density 2.0 gives 240.5, stored as 240; at density
	 * 1.5 it gives 180.
	 */
	protected int dp2px( int dp ) {
		return (int) ( dp * this.mainActivity.getResources().getDisplayMetrics().density + 0.5f );
	}



	public void configLayout() {

		// Built only once per fragment instance. Only entries with id 1 or 2 are kept, each with
		// its options, and any entry that fails to parse is skipped.
		if(filterArrayList == null) {

			filterArrayList = new ArrayList<Filter>();
			for (int i = 0; i < filters.length(); i++) {
				try {

					JSONObject jsonObject = filters.getJSONObject(i);
					JSONArray listOptions = jsonObject.getJSONArray("listOptions");

					int id = jsonObject.getInt("id");
					if(id == 1 || id == 2){


						ArrayList<FilterItem> filterItems = new ArrayList<FilterItem>();
						for(int j = 0; j < listOptions.length(); j ++) {

							JSONObject jsonObjectAux = listOptions.getJSONObject(j);
							filterItems.add(new FilterItem(jsonObjectAux.getInt("id"), jsonObjectAux.getString("desc"), jsonObjectAux.getBoolean("selected")));
						}

						if (id == 1) {
							actives = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
							filterArrayList.add(actives);
						}else if (id == 2) {
							date = new Filter(id, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
							filterArrayList.add(date);
						}
					}
				} catch (JSONException e) {e.printStackTrace();}
			}

			// Sorted with the Filter type's own ordering before being wrapped for the filters
			// screen.
			Collections.sort(filterArrayList);

			// The serializable wrapper is created once and captured by the filter icon's click
			// handler, which passes it to VirtualGymFiltersFragment. Exceptions while switching
			// fragments are ignored.
			final FilterArrayList filterArrayList = new FilterArrayList(this.filterArrayList);

			imageViewFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					try {
						Fragment fragment = new VirtualGymFiltersFragment();
						Bundle args = new Bundle();
						args.putSerializable("filterArrayList", filterArrayList);
						fragment.setArguments(args);
						mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment);
					}catch(Exception e){}
				}
			});
		}

		setAdapter();
	}

	/**
	 * Lists only the periods whose type matches the id at selectedIndex, in PtPeriod's sorted
	 * order, after one blank PtPeriod at index 0. It then applies the current filters through
	 * filter().
	 */
	public void setAdapter() {

		int idTipoPeriodoReserva = reservationTypesIds.get(selectedIndex);


		Collection<PtPeriod> values = periods.values();
		ArrayList<PtPeriod> itemsAll = new ArrayList<PtPeriod>(values);

		ArrayList<PtPeriod> items = new ArrayList<PtPeriod>();

		for(PtPeriod ptPeriod : itemsAll){
			if(ptPeriod.fk_idTipoPeriodoReserva == idTipoPeriodoReserva)
				items.add(ptPeriod);
		}

		Collections.sort(items);

		final ArrayList<PtPeriod> itemsFiltered = new ArrayList<PtPeriod>();
		// empty first entry ahead of the sorted periods
		itemsFiltered.add(new PtPeriod());
		itemsFiltered.addAll(items);

		adapter = new CustomListPeriodsAdapter(selectedIndex,reservationTypesIds,mainActivity, mainActivity, itemsFiltered);
		listViewPeriods.setAdapter(adapter);

		filter();

		// Tapping opens the period details only for type id 1 or a type that allows reserving.
		// Otherwise the click listener is removed, so an earlier type's handler does not remain.
		// The tap position indexes itemsFiltered, which includes the blank entry at 0.
		if(idTipoPeriodoReserva == 1 || reservationTypesIdsThatCanReserve.contains(idTipoPeriodoReserva)) {
			listViewPeriods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Fragment fragment = new VirtualGymPeriodDetailsActivity();
					Bundle args = new Bundle();
					args.putInt("idClientesPeriodosSessoes", itemsFiltered.get(position).idClientesPeriodosSessoes);
					args.putString("dataInicial", itemsFiltered.get(position).dataInicial);
					args.putString("dataFinal", itemsFiltered.get(position).dataFinal);
					fragment.setArguments(args);
					mainActivity.changeFragment(mainActivity.getSafeString(R.string.period_details), false, fragment);
				}
			});
		}else
			listViewPeriods.setOnItemClickListener(null);
	}

	/**
	 * The dialog cannot be cancelled. Yes starts a new load without a details fragment, and No
	 * only closes the dialog. Any exception thrown by show() is ignored.
	 */
	private void showAlertDialogGetFailure(String message, String submessage){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
		alertDialogBuilder.setTitle(message);

		alertDialogBuilder.setMessage(submessage).setCancelable(false).setPositiveButton(mainActivity.getSafeString(R.string.yes),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				getClientPaymentsData();
			}
		});

		alertDialogBuilder.setNegativeButton(mainActivity.getSafeString(R.string.no),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		try{
			alertDialog.show();
		}catch(Exception e){}
	}

	/**
	 * Applies the active-state options and the date range to the adapter, and uses the returned
	 * count to set the panels.
	 */
	@Override
	public void filter() {

		// The first two options of the actives filter are read as granted and revoked.
		Boolean granted = actives.filterItems.get(0).selected;
		Boolean revoked = actives.filterItems.get(1).selected;

		// The filter-active icon is shown when either option is chosen or a date range is set.
		imageViewFilterAtive.setVisibility((!granted && !revoked) && (date.filterResult == null || date.filterResult.equals(""))?View.GONE:View.VISIBLE);

		int totalFiltered;
		// With neither option chosen both states are shown, so no choice means no state filter.
		if(!granted && !revoked) {
			granted = true;
			revoked = true;
		}

		if(date.filterResult.equals(""))
			totalFiltered = adapter.filter(granted,revoked);
		else {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());

			try {
				// filterResult is expected as the prefix dateFilter=1? followed by a start date
				// and an end date in yyyy-MM-dd, joined by ##. After the prefix is stripped and
				// the string split, index 0 is the start and index 1 the end.
				String[] dates = date.filterResult.replace("dateFilter=1?", "").split("##");
				Date startDate = sdf.parse(dates[0]);
				Date endDate = sdf.parse(dates[1]);
				totalFiltered = adapter.filter(granted, revoked, startDate, endDate);
			} catch (Exception ex) {
				ex.printStackTrace();
				totalFiltered = adapter.filter(granted, revoked);
			}
		}

		// When the bottom menu fragment exists, its main background is switched by this call with
		// true.
		if(MainBottomMenuFragment.mainBottomMenuFragment != null)
			MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);

		// The filtered count decides whether the empty-result panel shows.
		showList(totalFiltered);
	}
}

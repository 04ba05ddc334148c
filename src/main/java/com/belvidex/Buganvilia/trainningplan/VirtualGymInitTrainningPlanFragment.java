/*
 * Shows one training plan as an exercise list, lets the member start and finish a session of it,
 * and answers the callbacks that the list adapter and TrainPlanUtilities make while series are
 * registered. onCreateView wires the views, then getTrainingPlanInformationById fetches the plan.
 * Its reply is kept in the static lastJson and in the ListaPlanoTreino singleton, and
 * parseTrainPlan turns it into SubPlanoTreino items before setLayout and setDynamicLayout build a
 * fresh adapter with a header row. The fields plano and
 * fk_idClientesHistoricoTreinosAtividadesGrupo, set through changePlan, tie the shown plan to its
 * open session and are read by the request and navigation methods. A global layout listener tracks
 * the soft keyboard so that taps first close it, and back or title navigation checks for edited
 * but unsaved records before leaving.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.AulasGrupo;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.CountdownSetTimerService;
import com.belvidex.Buganvilia.library.CountdownTimerService;
import com.belvidex.Buganvilia.library.EvolucaosPlanoTreino;
import com.belvidex.Buganvilia.library.Exercicio;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.SubPlanoTreino;
import com.belvidex.Buganvilia.library.TrainingPlanInfo;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.CustomGoBackClass;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.TitleAction;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymInitTrainningPlanFragment extends Fragment implements TitleAction, CustomGoBackClass, Updatable, TrainPlanUtilities.Interface, CustomExerciseAdapterUtilities.MainInterface, CustomExerciseAdapterUtilities.HeaderInterface
{
	/**
	 * Host activity, cast in onCreateView before importarAssets runs; nearly every method uses it
	 * for strings, preferences, dialogs and navigation, so it has to be set before any of them.
	 */
	MainActivity mainActivity;
	/**
	 * Kept so that onDestroyView can detach the same listener instance that importarAssets
	 * registered.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	RecyclerView listViewExercises;
	Button buttonInitPlan;

	/**
	 * Set by the global layout listener; several click handlers only close the keyboard while it
	 * is true, and isKeyboardOpen hands it to the adapter.
	 */
	private boolean keyboardIsOpen = false;

	ImageView imageViewObs;
	TextView textViewObs;
	LinearLayout linearLayoutObs;

	EditText editTextEvoToFocus;

	/**
	 * Set and read by the adapter through setItemExpanded, setHolderExpanded and their getters;
	 * this class only stores them.
	 */
	SubPlanoTreino itemExpanded;
	CustomExerciseHolder holderExpanded;

	/**
	 * Name of the plan whose exercises are shown; it changes only through changePlan and stays
	 * null until parseTrainPlan or a start request picks one.
	 */
	private String plano;
	String observacoes;
	CustomExerciseAdapter adapter;
	/**
	 * Registered for "time_info" broadcasts after each successful fetch and unregistered in
	 * onDestroyView.
	 */
	private TrainPlanUtilities.TimerClass.TimerStatusReceiver receiver;
	TrainPlanUtilities trainPlanUtilities;
	TrainingPlanInfo info;
	/**
	 * The ListaPlanoTreino singleton; parseTrainPlan can discard it and fetch a fresh instance
	 * when the plan id changes, and this reference is refreshed at that point.
	 */
	ListaPlanoTreino planoTreino;

	RelativeLayout relativeLayoutMain;
	RelativeLayout linearLayoutApply;
	View includeFooter;
	View viewShadow;

	LayoutUtilities.CustomDialog dialog;

	private LayoutUtilities.CustomProgressDialog customProgres;
	SharedPreferences prefs;

	TextView textViewPlanType;
	TextView textViewDuration;
	TextView textViewDurationLabel;
	TextView textViewFinalize;
	LinearLayout linearLayoutDuration;
	LinearLayout linearLayoutFinalize;
	ImageView imageViewFinalize;

	/**
	 * Created once by setDynamicLayout and reused on every rebuild; viewOpened reads the visible
	 * range from it.
	 */
	LinearLayoutManager linearLayoutManager;
	View finishSeriesViewRecicler;

	/**
	 * Both ids start from the fragment arguments; preencherDadosPlanoTreino later overwrites
	 * id_planoTreino with the id in the server reply.
	 */
	int fk_idTipoPlanoTreino = 0, id_planoTreino=0;
	/**
	 * History id of the open session of the current plan, 0 while none is known; changePlan copies
	 * it from relOpenPlanIdHist, and it is passed to series registration, finalization, the
	 * details screen and the resume screen.
	 */
	int fk_idClientesHistoricoTreinosAtividadesGrupo=0;
	/**
	 * Server flag read from each fetch; while it is 0 the plan name is shown even when the member
	 * has a single plan.
	 */
	Integer hidePlanWhenAsOneType = 0;
	String numEsquema = "1";
	String inicio = "", fim = "";
	String numFuncionario = "", Professor = "", objectivo = "";
	/**
	 * Filled by parseTrainPlan only when the reply carries this key.
	 */
	public String hasPlanInitiatedMessage = "";

	/**
	 * View pools and text watchers the adapter utilities reach through the getters below; this
	 * class only creates and returns them.
	 */
	ArrayList<View> seriesViewRecicler = new ArrayList<>();
	ArrayList<View> valuesViewRecicler = new ArrayList<>();
	HashMap<View, TextWatcher> allTextWatcher = new HashMap<>();

	SimpleDateFormat simpleDateFormatDataBase;

	/**
	 * Last keyboard heights measured by the layout listener; the closed value is the gap below the
	 * visible frame with no keyboard and is subtracted from the opened one when padding is set.
	 */
	private Integer keypadHeightOpened = 0;
	private Integer keypadHeightClosed = 0;
	/**
	 * Last server time parsed by changeDateTime; passed to the duration display and to the details
	 * screen.
	 */
	Date currDateTime;

	/**
	 * One-shot scroll target that setDynamicLayout applies and then clears; null keeps the default
	 * position.
	 */
	Integer positionToScroll = null;

	/**
	 * Static, and set by parseTrainPlan from each reply that gets that far.
	 */
	public static String defaultVideoLink = "";

	/**
	 * Binds the views, loads preferences and the progress dialog, and installs the keyboard
	 * listener; it reads mainActivity, so onCreateView sets that field first. The date format
	 * parses and prints the server's "yyyy-MM-dd HH:mm:ss" timestamps used for session start and
	 * duration.
	 */
	public void importarAssets(View view)
	{
		customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

		prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());

		listViewExercises = (RecyclerView) view.findViewById(R.id.listViewExercises);

		linearLayoutDuration = (LinearLayout) view.findViewById(R.id.linearLayoutDuration);
		textViewDuration = (TextView) view.findViewById(R.id.textViewDuration);
		textViewDurationLabel = (TextView) view.findViewById(R.id.textViewDurationLabel);

		linearLayoutFinalize = (LinearLayout) view.findViewById(R.id.linearLayoutFinalize);
		imageViewFinalize = (ImageView) view.findViewById(R.id.imageViewFinalize);
		textViewFinalize = (TextView) view.findViewById(R.id.textViewFinalize);

		linearLayoutObs = (LinearLayout) view.findViewById(R.id.linearLayoutObs);
		imageViewObs = (ImageView) view.findViewById(R.id.imageViewObs);
		textViewObs = (TextView) view.findViewById(R.id.textViewObs);

		linearLayoutApply = (RelativeLayout) view.findViewById(R.id.linearLayoutApply);
		buttonInitPlan = (Button) view.findViewById(R.id.buttonInitPlan);

		editTextEvoToFocus = (EditText) view.findViewById(R.id.editTextEvoToFocus);

		relativeLayoutMain = (RelativeLayout) view.findViewById(R.id.relativeLayoutMain);

		includeFooter = view.findViewById(R.id.includeFooter);
		viewShadow = view.findViewById(R.id.viewShadow);

		// Runs on every layout pass of the root view and decides from the hidden strip below the
		// visible frame whether the keyboard is up.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				try
				{
					Rect r = new Rect();
					view.getWindowVisibleDisplayFrame(r);
					int screenHeight = view.getRootView().getHeight();

					// r.bottom is the position above the soft keyboard
					int keypadHeight = screenHeight - r.bottom;
					// The keyboard counts as open when the strip exceeds 15% of the root height.
					// Example: root height 2000 and r.bottom 1200 give 800, above the 300
					// threshold, so it is open; r.bottom 1900 gives 100, so it is closed and 100
					// is stored as the closed gap.
					if (keypadHeight > screenHeight * 0.15)
					{
						// keyboard is opened
						if(!keyboardIsOpen || !keypadHeightOpened.equals(keypadHeight))
						{
							// Padding and footer are recalculated only when the keyboard has just
							// opened or its height changed. The footer is hidden and the bottom
							// padding becomes the opened height minus the closed gap, minus the
							// footer's measured width, plus 60 px, so the list can scroll above
							// the keyboard. Example: opened 900 and closed gap 100 give 800 before
							// the footer and the 60 px are applied.
							includeFooter.measure(0, 0);
							includeFooter.setVisibility(View.INVISIBLE);
							keypadHeightOpened = keypadHeight;
							view.setPadding(0, 0, 0, keypadHeightOpened - keypadHeightClosed - includeFooter.getMeasuredWidth() + 60);
						}

						keyboardIsOpen = true;
					}
					else
					{
						// keyboard is closed
						if(keyboardIsOpen || !keypadHeightClosed.equals(keypadHeight))
						{
							// The gap left with no keyboard is remembered so the next opening can
							// subtract it.
							keypadHeightClosed = keypadHeight;
						}

						// With the keyboard closed the footer returns and the bottom padding is
						// reset to 60 dp, converted to pixels for this display.
						includeFooter.setVisibility(View.VISIBLE);
						view.setPadding(0, 0, 0, LayoutUtilities.dp2px(mainActivity, 60));
						keyboardIsOpen = false;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};

		// Added to the root view's observer; onDestroyView removes it again.
		view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * Order matters here: mainActivity is set before importarAssets, and the arguments are read
	 * before getTrainingPlanInformationById, which sends fk_idTipoPlanoTreino and id_planoTreino.
	 * The server reply arrives asynchronously, so the list is usually built later by
	 * parseTrainPlan; when a cached reply exists, it is parsed synchronously inside this call.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.init_trainning_plan, container, false);
		mainActivity = (MainActivity) getActivity();
		receiver = new TrainPlanUtilities.TimerClass.TimerStatusReceiver();
		trainPlanUtilities = new TrainPlanUtilities();

		importarAssets(rootView);

		if(getArguments() != null)
		{
			// Without arguments the ids stay 0 and observacoes and info stay null.
			fk_idTipoPlanoTreino = getArguments().getInt("fk_idTipoPlanoTreino", 0);
			id_planoTreino = getArguments().getInt("id_planoTreino", 0);
			observacoes = getArguments().getString("observacoes", "");
			info = (TrainingPlanInfo) getArguments().getSerializable("trainingPlanInfo");
		}

		getTrainingPlanInformationById();

		// info comes from the "trainingPlanInfo" argument and is dereferenced here, so callers
		// pass it. An unread plan is marked read on the server for the member number in
		// preferences, the activity's counter is lowered, and the local flag is set so this
		// happens once per info object.
		if(!info.lido)
		{
			TrainPlanUtilities.setTrainingPlanMessageAsReaded(mainActivity, Integer.parseInt(prefs.getString("numSocio", "0")), id_planoTreino);

			try
			{
				// Errors while updating the counter are swallowed so that marking the plan as read
				// still completes.
				MainActivity.numTrainPlan--;
				MainActivity.updateNumTrainPlan();
			}
			catch (Exception e)
			{

			}

			info.lido = true;
		}

		linearLayoutObs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A tap while the keyboard is open only closes it; otherwise the plan's
				// observations open in a dialog.
				if(keyboardIsOpen)
				{
					hideKeyBoard(linearLayoutObs);
				}
				else
				{
					LayoutUtilities.CustomDialog dialogLocal = new LayoutUtilities.CustomDialog(mainActivity, "", observacoes, R.layout.custom_dialog_obs_plan)
							.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);

					dialogLocal.showDialog();
				}
			}
		});
		return rootView;
	}

	/**
	 * Collects, without duplicates, the exercises of every open plan that hold at least one record
	 * edited but not saved; plans that are not open are skipped. Returns an empty list when the
	 * plan list was never loaded, which both callers treat as nothing to save.
	 */
	private ArrayList<SubPlanoTreino> getUnsavedRegs()
	{
		ArrayList<SubPlanoTreino> unsavedRegs = new ArrayList<>();

		if (planoTreino.getNumberTrainingPlans != null)
		{
			for (String eachPlan : planoTreino.getNumberTrainingPlans)
			{
				if (planoTreino.openPlans.contains(eachPlan))
				{
					//plano aberto
					ArrayList<SubPlanoTreino> itemsToCheck = planoTreino.receberListaExercicios(eachPlan);

					for(SubPlanoTreino eachItemToCheck : itemsToCheck)
					{
						for(SubPlanoTreino.Record eachRecord : eachItemToCheck.getLastRecord())
						{
							// The contains check keeps an exercise once even when several of its
							// records are pending.
							if (eachRecord.editedAndNotSaved && !unsavedRegs.contains(eachItemToCheck))
							{
								unsavedRegs.add(eachItemToCheck);
							}
						}
					}
				}
			}
		}

		return unsavedRegs;
	}

	private void closeFragment()
	{
		mainActivity.closeCurrentFragment(null, null);
	}

	@Override
	public void onDestroyView()
	{
		// Undoes what this fragment set up: the keyboard listener, the timer receiver registered
		// on each successful fetch, and the set countdown service.
		mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(receiver);
		CountdownSetTimerService.stopService(mainActivity);
		super.onDestroyView();
	}

	/**
	 * Leaves at once when nothing is pending; otherwise asks whether to keep the edits. Yes
	 * registers the pending series locally before closing, no drops the unsaved flags, and both
	 * paths close the fragment.
	 */
	@Override
	public void goBackOperation()
	{
		final ArrayList<SubPlanoTreino> unSavedRegs = getUnsavedRegs();

		if(unSavedRegs.size() == 0)
		{
			closeFragment();
		}
		else
		{
			ArrayList<String> optionsList = new ArrayList<>();
			ArrayList<Integer> colorList = new ArrayList<>();
			ArrayList<View.OnClickListener> clickList = new ArrayList<>();

			final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.leave_train_plan));
			optionsList.add(mainActivity.getSafeString(R.string.yes));
			colorList.add(R.drawable.solid_button_background_black);
			clickList.add(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// For every record whose series is not yet finished and that is both edited
					// and selected, currentSerie is pointed at that record's series so
					// finishCurrentSerie registers that series, and the original currentSerie is
					// restored afterwards. Example: currentSerie 3 and two qualifying records of
					// series 2 make finishCurrentSerie run twice with currentSerie 2, then
					// currentSerie goes back to 3.
					for (SubPlanoTreino eachUnsavedRegs : unSavedRegs)
					{
						int typePlan = TrainPlanUtilities.getGroupId(eachUnsavedRegs);
						int currentSerie = eachUnsavedRegs.currentSerie;

						for (SubPlanoTreino.Record eachLastRecord : eachUnsavedRegs.getLastRecord())
						{
							if (eachUnsavedRegs.finishSeries.contains(eachLastRecord.serie))
							{
								//ja esta finalizado
							}
							else
							{
								if (eachLastRecord.editedAndNotSaved && eachLastRecord.selectedToRegist)
								{
									//registar localmente
									eachUnsavedRegs.currentSerie = eachLastRecord.serie;
									TrainPlanUtilities.finishCurrentSerie(null, eachUnsavedRegs, typePlan, null, true, null, mainActivity, VirtualGymInitTrainningPlanFragment.this, fk_idClientesHistoricoTreinosAtividadesGrupo, prefs);
								}
							}
						}

						eachUnsavedRegs.currentSerie = currentSerie;
					}

					closeFragment();
					dialog.hideDialog();
				}
			});
			optionsList.add(mainActivity.getSafeString(R.string.no));
			colorList.add(R.drawable.solid_button_background_red);
			clickList.add(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					for (SubPlanoTreino eachUnsavedRegs : unSavedRegs)
					{
						for (SubPlanoTreino.Record eachLastRecord : eachUnsavedRegs.getLastRecord())
						{
							// Clearing the flag is what makes getUnsavedRegs find nothing for
							// these exercises afterwards.
							eachLastRecord.editedAndNotSaved = false;
						}
					}

					closeFragment();
					dialog.hideDialog();
				}
			});
			// The dialog is rebuilt with the yes and no options; the labels, backgrounds and
			// handlers are matched by index across the three lists.
			dialog._construct(mainActivity, "", mainActivity.getSafeString(R.string.leave_train_plan), null, null, mainActivity.getSafeString(R.string.settings_fragment_4), null, 0, optionsList, colorList, clickList);

			dialog.showDialog();
		}
	}

	/**
	 * Attaches the finalize and start handlers and rebuilds the list; it runs after each
	 * successful parse and after each successful start, so the handlers are replaced every time.
	 */
	private void setLayout()
	{
		final Handler handler = new Handler();

		linearLayoutFinalize.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(keyboardIsOpen)
				{
					hideKeyBoard(linearLayoutFinalize);
				}
				else
				{
					// The finalize row is disabled for one second after a tap so a quick second
					// tap cannot send another finalize request.
					linearLayoutFinalize.setEnabled(false);

					TrainPlanUtilities.finalizeTrainingPlanRequest(false, null, null, plano, mainActivity, fk_idClientesHistoricoTreinosAtividadesGrupo, prefs, VirtualGymInitTrainningPlanFragment.this);
					handler.postDelayed(new Runnable() {
						@Override
						public void run()
						{
							linearLayoutFinalize.setEnabled(true);
						}
					}, 1000);
				}
			}
		});

		setDynamicLayout();

		buttonInitPlan.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startTrainingPlanRequest();
			}
		});
	}

	/**
	 * Fetches the plan, drawing a cached copy first when possible. The cache is used only when the
	 * singleton still holds this plan id, a last call time is known and lastJson is set; it is
	 * parsed at once and its time goes out as dataUltimaChamada. Otherwise that time is cleared
	 * and a blocking progress dialog waits for the server.
	 */
	private void getTrainingPlanInformationById()
	{
		planoTreino = ListaPlanoTreino.getSingletonInstance();

		final RequestParams params = new RequestParams();
		params.put("numSocio", prefs.getString("numSocio", ""));
		params.put("fk_idTipoPlanoTreino", fk_idTipoPlanoTreino);
		params.put("id_planoTreino", id_planoTreino);
		params.put("version", ConstantsNew.trainPlanVersion);

		// se o plano mudou nao traz a data
		if(planoTreino.idPlanoTreino == null || !planoTreino.idPlanoTreino.equals(id_planoTreino) || lastJson == null)
			planoTreino.dataUltimaChamada = null;

		// With a known last call time the server can reply with the no-update flag, and the cached
		// parse then stands.
		if(planoTreino.dataUltimaChamada != null)
		{
			// ja ha um response armazenado em memoria
			params.put("dataUltimaChamada", planoTreino.dataUltimaChamada);

			boolean parsed = parseTrainPlan(VirtualGymInitTrainningPlanFragment.lastJson);

			if (!parsed)
			{
				LayoutUtilities.CustomDialog errorDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
				errorDialog.showDialog();
			}
		}
		else
		{
			// nao ha uma versao armazenada em memoria entao mostra o dialog com progressbar enquanto traz a nova versao do servidor
			customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
		}

		// The token RestClient sends is re-read from preferences before the call, with the literal
		// "accessToken" as fallback.
		RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("api.php?method=getTrainingPlanInformationById", params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				String jsonString = new String(response, StandardCharsets.UTF_8);

				try
				{
					JSONObject reader = new JSONObject(jsonString);
					// A missing success key throws and lands in the JSONException branch, which
					// shows the communication error.
					Integer successGetTrainingPlanInformationById = reader.getInt("successGetTrainingPlanInformationById");

					if(reader.has("hidePlanWhenAsOneType"))
						hidePlanWhenAsOneType = reader.getInt("hidePlanWhenAsOneType");

					if (successGetTrainingPlanInformationById == 1)
					{
						// When the server sends leavePlan "1", the remembered open plan is cleared
						// and the plan menu reloads; the return skips parsing, receiver
						// registration and the goal-message check.
						if(reader.has("leavePlan") && reader.getString("leavePlan").equals("1"))
						{
							try
							{
								LoginUtilities.lastOpenPlan = null;

								mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino, MenuTitles.title_Plano_Treino);
								customProgres.hideProgress();
								return;
							}
							catch (Exception e)
							{

							}
						}

						// A full reply is one without the no-update flag or with it at "0": it
						// replaces lastJson and is parsed.
						if(!reader.has("nenhumaAtualiza\u00e7\u00e3o") || reader.getString("nenhumaAtualiza\u00e7\u00e3o").equals("0"))
						{
							lastJson = jsonString;

							// A matching id with a known last call time means the cached copy was
							// already drawn; the member is warned that the plan changed, and
							// idPlanoTreino is cleared so parseTrainPlan rebuilds the exercises
							// from the new reply instead of keeping the old ones.
							if (planoTreino.idPlanoTreino != null && planoTreino.idPlanoTreino.equals(id_planoTreino) && planoTreino.dataUltimaChamada != null)
							{
								new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.plan_changed_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
								planoTreino.idPlanoTreino = null;
							}

							boolean parsed = parseTrainPlan(VirtualGymInitTrainningPlanFragment.lastJson);

							if (!parsed)
							{
								LayoutUtilities.CustomDialog errorDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
								errorDialog.showDialog();
							}
						}

						// The server can ask for the stored training-day list in preferences to be
						// discarded.
						if(reader.has("resetDiasTreino"))
						{
							prefs.edit().remove("getAllTrainningDays").apply();
						}

						// Registered on each successful reply; onDestroyView unregisters it.
						LocalBroadcastManager.getInstance(mainActivity).registerReceiver(receiver, new IntentFilter("time_info"));

						// The progress dialog closes 200 ms later rather than at once.
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								customProgres.hideProgress();
							}
						}, 200);

						// currDateTimeCache becomes the dataUltimaChamada sent with the next fetch
						// of this plan.
						if(reader.has("currDateTimeCache"))
							planoTreino.dataUltimaChamada = reader.getString("currDateTimeCache");

						// Server time drives the session duration display; currDateTime is
						// preferred and the cache time is the fallback.
						if(reader.has("currDateTime"))
							changeDateTime(reader.getString("currDateTime"));
						else if(reader.has("currDateTimeCache"))
							changeDateTime(reader.getString("currDateTimeCache"));
					}
					else
					{
						// A failure reply may carry its own title and message; otherwise the
						// generic communication error is shown.
						if(reader.has("title") && reader.has("message"))
						{
							LayoutUtilities.CustomDialog errorDialog = new LayoutUtilities.CustomDialog(mainActivity, reader.getString("title"), reader.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
							errorDialog.showDialog();
						}
						else
						{
							LayoutUtilities.CustomDialog errorDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
							errorDialog.showDialog();
						}

						customProgres.hideProgress();
					}

				}
				catch (JSONException e)
				{
					LayoutUtilities.CustomDialog errorDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
					errorDialog.showDialog();
					customProgres.hideProgress();
				}

				// Runs after each reply that reaches this point, including JSON errors, but not
				// after the leavePlan return or a network failure.
				LayoutUtilities.checkForGoalMessage(mainActivity);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
				LayoutUtilities.CustomDialog errorDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
				errorDialog.showDialog();
				customProgres.hideProgress();
			}
		});
	}

	/**
	 * Parses a server timestamp into currDateTime and restarts the duration display from it with
	 * diffOriginal reset to 0. An unparsable string leaves currDateTime and the display as they
	 * were.
	 */
	private void changeDateTime(String dateTime)
	{
		try
		{
			currDateTime = simpleDateFormatDataBase.parse(dateTime);
			trainPlanUtilities.diffOriginal = 0L;
			trainPlanUtilities.setDuration(true, plano, currDateTime, mainActivity, textViewDuration, this);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens a session of the current plan on the server. Every exercise of the plan is marked
	 * unfinished locally before the request goes out, whatever its outcome. On success the plan
	 * joins openPlans with its history id and start date, series counters are reset, and
	 * changePlan and setLayout switch the screen to the running session.
	 */
	public void startTrainingPlanRequest()
	{
		customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
		JSONObject params = new JSONObject();
		ArrayList<SubPlanoTreino> itemList = planoTreino.receberListaExercicios(plano);

		for(SubPlanoTreino item : itemList)
		{
			item.setFinalizado(false);
		}

		try
		{
			params.put("numSocio", prefs.getString("numSocio", "0"));
			params.put("id_planoTreino", id_planoTreino);
			params.put("plano", plano+"");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// The JSON body is sent UTF-8 encoded.
		StringEntity entity = new StringEntity(params.toString(), "UTF-8");

		RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=startTrainningPlan", entity, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				String jsonString = new String(response, StandardCharsets.UTF_8);

				try
				{
					JSONObject reader = new JSONObject(jsonString);
					// The flag arrives as text and only 1 counts as success; a non-numeric value
					// throws and shows the communication error.
					int successStartTrainningPlan = Integer.parseInt(reader.getString("successStartTrainningPlan"));

					if (successStartTrainningPlan == 1)
					{
						changeDateTime(reader.getString("currDateTime"));

						planoTreino.openPlans.add(plano);
						// These map entries have to exist before changePlan runs, since it copies
						// the new history id from relOpenPlanIdHist into
						// fk_idClientesHistoricoTreinosAtividadesGrupo.
						planoTreino.relOpenPlanIdHist.put(plano, reader.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"));

						planoTreino.relOpenPlanDate.put(plano, simpleDateFormatDataBase.parse(reader.getString("data_registo")));

						ArrayList<SubPlanoTreino> itemList = planoTreino.receberListaExercicios(plano);

						for(SubPlanoTreino item : itemList)
						{
							// Each exercise starts the new session at series 1 with its prescribed
							// series count restored; changedSeries -1 and newSeries 1 reset
							// whatever the previous session changed.
							item.changedSeries = -1;
							item.currentSerie = 1;
							item.series = item.originalSeries;
							item.newSeries = 1;
						}

						customProgres.hideProgress();
						changePlan(plano);
						// With the plan now in openPlans, setDynamicLayout hides the start button
						// and shows duration and finalize.
						setLayout();

						trainPlanUtilities.setDuration(true, plano, currDateTime, mainActivity, textViewDuration, VirtualGymInitTrainningPlanFragment.this);
					}
					else
					{
						customProgres.hideProgress();
						new LayoutUtilities.CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.error_starting_train_data_toast_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();

					customProgres.hideProgress();
					new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
				customProgres.hideProgress();
				new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
			}
		});
	}

	/**
	 * Reads the plan header from a reply: the plan id, an optional scheme number, and each
	 * getDataTrainingPlan entry's goal, dates, teacher and profile fields, which are also written
	 * to preferences. With several entries the last one's values remain. Returns false on any
	 * error, possibly after earlier entries were already saved.
	 */
	public boolean preencherDadosPlanoTreino(String response)
	{
		JSONObject objeto;
		JSONArray jsonArray2;
		SharedPreferences.Editor editor;

		try
		{
			// The reply's id replaces the one from the arguments, so later requests and the list
			// header use the server's id.
			id_planoTreino = new JSONObject(response).getInt("id_planoTreino");
			if(new JSONObject(response).has("numEsquema"))
				numEsquema = new JSONObject(response).getString("numEsquema");

			jsonArray2 = new JSONArray();
			if(new JSONObject(response).has("getDataTrainingPlan"))
				jsonArray2 = new JSONObject(response).getJSONArray("getDataTrainingPlan");

			for(int i = 0; i < jsonArray2.length(); i++)
			{
				objeto = jsonArray2.getJSONObject(i);

				objectivo = objeto.getString("Objectivo");
				inicio = objeto.getString("inicio");
				fim = objeto.getString("fim");

				if(objeto.has("Professor"))
					Professor = objeto.getString("Professor");

				if(objeto.has("numFuncionario"))
					numFuncionario = objeto.getString("numFuncionario");

				String massa_gorda = "";

				// org.json gives the text "null" for a JSON null, so a missing fat-mass value is
				// stored as "---".
				if(objeto.getString("massa_gorda") == null || objeto.getString("massa_gorda").equalsIgnoreCase("null"))
					massa_gorda = "---";
				else
					massa_gorda = objeto.getString("massa_gorda");

				String patologias = "";

				// Builds the pathology text by appending one fragment per flag equal to 1 after
				// the opening text, then a period. Example: only cifose and pe_plano at "1" give
				// pathologies_1 + pathologies_2 + pathologies_10 + ".". Any missing or non-numeric
				// flag throws, and the whole text becomes no_pathologies.
				try
				{
					patologias = mainActivity.getSafeString(R.string.pathologies_1);

					if(Integer.parseInt(objeto.getString("cifose")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_2);

					if(Integer.parseInt(objeto.getString("hiperlordose")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_3);

					if(Integer.parseInt(objeto.getString("escleose")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_4);

					if(Integer.parseInt(objeto.getString("costa_plana")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_5);

					if(Integer.parseInt(objeto.getString("genorecurvado")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_6);

					if(Integer.parseInt(objeto.getString("genoflexo")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_7);

					if(Integer.parseInt(objeto.getString("genovalgo")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_8);

					if(Integer.parseInt(objeto.getString("genovaro")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_9);

					if(Integer.parseInt(objeto.getString("pe_plano")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_10);

					if(Integer.parseInt(objeto.getString("pe_cavo")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_11);

					if(Integer.parseInt(objeto.getString("pe_supinado")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_12);

					if(Integer.parseInt(objeto.getString("pe_pronado")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_13);

					if(Integer.parseInt(objeto.getString("pe_abduto")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_14);

					if(Integer.parseInt(objeto.getString("pe_convergente")) == 1)
						patologias = patologias + mainActivity.getSafeString(R.string.pathologies_15);

					patologias = patologias + ".";

				}
				catch (Exception e)
				{
					if(mainActivity != null)
						patologias = mainActivity.getSafeString(R.string.no_pathologies);
				}

				editor = prefs.edit();
				// The goal fills the training_plan_7 format, and most other values get a leading
				// space or a unit. "Professor" and the other keys here are read with getString, so
				// any missing one fails the whole parse.
				editor.putString("programaTreino", String.format(mainActivity.getSafeString(R.string.training_plan_7), objeto.getString("Objectivo")));
				editor.putString("emailProf", objeto.getString("email"));
				editor.putString("metodoTreino", " " + objeto.getString("metodoTreino"));
				editor.putString("modoAplicacao", " " + objeto.getString("modoAplicacao"));
				editor.putString("tipoTrabalhoMuscular", " " + objeto.getString("tipoTrabalhoMuscular"));
				editor.putString("intensidade", " " + objeto.getString("intensidade"));
				editor.putString("altura", " " + objeto.getString("altura") + "cm");
				editor.putString("peso", " " + objeto.getString("peso") + "Kg");
				editor.putString("massa_gorda", massa_gorda);
				editor.putString("frequenciaTreino", " " + objeto.getString("frequencia") + "x p/ semana");
				editor.putString("observacoesTreino", " " + objeto.getString("observacoes"));
				editor.putString("professor", " " + objeto.getString("Professor"));
				editor.putString("tipoPlanoTreino", "MUSCULA\u00c7\u00c3O");
				editor.putString("inicioPlano", objeto.getString("inicio"));
				editor.putString("fimPlano", objeto.getString("fim"));
				editor.putString("patologias", patologias);
				editor.apply();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Turns a reply into the singleton's plan model and rebuilds the screen. The exercise list is
	 * rebuilt only when the singleton holds a different plan id; otherwise the in-memory exercises
	 * and their progress are kept, and only the plan choice, categories and evolution types are
	 * refreshed. Returns false after any missing key or bad value, and each caller then shows the
	 * communication error.
	 */
	public boolean parseTrainPlan(String responseAux)
	{
		// The header goes first, and its failure stops the parse.
		if(!preencherDadosPlanoTreino(responseAux))
		{
			return false;
		}

		JSONObject reader;
		JSONArray jsonFinishedSetRounds;

		try
		{
			reader = new JSONObject(responseAux);
			jsonFinishedSetRounds = new JSONArray();

			// Finished set rounds are optional and default to an empty array.
			if(reader.has("allFinishedSetRounds"))
				jsonFinishedSetRounds = reader.getJSONArray("allFinishedSetRounds");

			// A different plan id discards the singleton, and the fresh instance is used for the
			// rest of the parse.
			if(planoTreino.idPlanoTreino == null || !planoTreino.idPlanoTreino.equals(id_planoTreino))
			{
				planoTreino.removeSingletonInstance();
				planoTreino = ListaPlanoTreino.getSingletonInstance();
			}

			if(new JSONObject(responseAux).has("hasPlanInitiatedMessage"))
				hasPlanInitiatedMessage =  new JSONObject(responseAux).getString("hasPlanInitiatedMessage");

			// defaultVideoLink, planExercises and setExercises are required keys, while
			// hasPlanInitiatedMessage above is optional.
			defaultVideoLink =  new JSONObject(responseAux).getString("defaultVideoLink");

			JSONArray jsonArray = new JSONObject(responseAux).getJSONArray("planExercises");
			JSONArray jsonArray2 = new JSONObject(responseAux).getJSONArray("setExercises");

			//verificar se é o mesmo plano de treinos
			if(planoTreino.idPlanoTreino == null || !planoTreino.idPlanoTreino.equals(id_planoTreino))
			{
				// The id is stored first so that a later parse of the same plan skips this
				// rebuild.
				planoTreino.idPlanoTreino = id_planoTreino;

				// The plan names are cleared and refilled from getNumberTrainingPlans.
				if(planoTreino.getNumberTrainingPlans == null)
					planoTreino.getNumberTrainingPlans = new ArrayList<>();
				else
					planoTreino.getNumberTrainingPlans.clear();

				JSONObject objeto;
				JSONArray jsonArray3 = new JSONObject(responseAux).getJSONArray("getNumberTrainingPlans");

				for(int i = 0; i < jsonArray3.length(); i++)
				{
					objeto = jsonArray3.getJSONObject(i);
					planoTreino.getNumberTrainingPlans.add(objeto.getString("plano"));
				}

				// For each open plan the name goes into openPlans and is mapped to its session
				// history id and start time; a start time that cannot be parsed is replaced by the
				// current time.
				JSONArray jsonArray4 = new JSONObject(responseAux).getJSONArray("getOpenPlans");

				if(planoTreino.relOpenPlanDate == null)
					planoTreino.relOpenPlanDate = new HashMap<>();

				planoTreino.relOpenPlanDate.clear();

				if(planoTreino.relOpenPlanIdHist == null)
					planoTreino.relOpenPlanIdHist = new HashMap<>();

				planoTreino.relOpenPlanIdHist.clear();

				for(int i = 0; i < jsonArray4.length(); i++)
				{
					objeto = jsonArray4.getJSONObject(i);
					planoTreino.openPlans.add(objeto.getString("nome"));
					planoTreino.relOpenPlanIdHist.put(objeto.getString("nome"), objeto.getInt("idClientesHistoricoTreinosAtividadesGrupo"));

					try
					{
						planoTreino.relOpenPlanDate.put(objeto.getString("nome"), simpleDateFormatDataBase.parse(objeto.getString("data_registo")));
					}
					catch (ParseException e)
					{
						planoTreino.relOpenPlanDate.put(objeto.getString("nome"), new Date());
					}
				}

				// planExercises rows with typePlan -1 become AulasGrupo entries; every other row
				// becomes a SubPlanoTreino, and -2 marks a set whose members come from
				// setExercises.
				for(int i = 0; i < jsonArray.length(); i++)
				{
					objeto = jsonArray.getJSONObject(i);

					int typePlan = objeto.getInt("typePlan");

					if(typePlan == -1)
					{
						AulasGrupo aulasGrupo = new AulasGrupo(objeto.getString("plano"), objeto.getString("nome"), objeto.getString("sequencia"), objeto.getString("dia_semana"), objeto.getString("hora"), objeto.getString("duracao"), objeto.getString("gasto_calorico"), objeto.getString("localAtividade"), objeto.getString("nickname"), objeto.getString("numFuncionario"), objeto.getString("descricao_breve"), objeto.getString("code"), objeto.getString("lotacaoTotal"), objeto.getString("especificacao"), objeto.getString("id"), objeto.getString("observacoes"));

						if(objeto.has("temDiaSemana"))
							aulasGrupo.temDiaSemana = objeto.getInt("temDiaSemana");

						planoTreino.insereExercicio(aulasGrupo);
					}
					else
					{
						SubPlanoTreino subPlanoTreino = createSubPlanoTreinoFromJSON(typePlan, objeto);

						if (typePlan == -2)
						{
							//plano do conjunto de exercicios
							subPlanoTreino.setExercises.clear();

							// Set members are the setExercises rows with a positive typePlan whose
							// idConjunto equals the set's id_planoExercicio; each starts expanded
							// and keeps a link back to its set in originalSet.
							for (int d = 0; d < jsonArray2.length(); d++)
							{
								objeto = jsonArray2.getJSONObject(d);

								int typePlanAux = objeto.getInt("typePlan");

								if ((typePlanAux > 0) && (objeto.getString("idConjunto").equals(String.valueOf(subPlanoTreino.id_planoExercicio))))
								{
									SubPlanoTreino subPlanoTreinoAux = createSubPlanoTreinoFromJSON(typePlanAux, objeto);

									subPlanoTreinoAux.setColapsed(false);
									subPlanoTreinoAux.originalSet = subPlanoTreino;

									subPlanoTreino.setExercises.add(subPlanoTreinoAux);
								}
							}

							//ROUNDS
							for (int r = 0; r < jsonFinishedSetRounds.length(); r++)
							{

								// For each finished round of this set, the remaining round time is
								// the original round duration minus the recorded value. Example:
								// an original of 60 and a registo of 45 store 15 for that round,
								// and the round is added to setFinishedRounds.
								JSONObject jsonFinishedSetRound = jsonFinishedSetRounds.getJSONObject(r);

								if(subPlanoTreino.getIdExercicio().equals(jsonFinishedSetRound.getString("fk_idConjuntosTreino")))
								{
									Integer registo = jsonFinishedSetRound.getInt("registo");
									Integer originalSeries = TrainPlanUtilities.getOriginalSetRoundDurationTimer(subPlanoTreino);
									Integer currentDuration = originalSeries - registo;

									Integer round = jsonFinishedSetRound.getInt("serie");

									subPlanoTreino.setFinishedRounds.add(round);

									subPlanoTreino.setRoundDurationTimer.put(round, currentDuration);
								}
							}

							// For an open plan with a positive history id, round progress kept on
							// the device overrides the server's: times above -9999 replace the
							// stored duration, and the exercise index is kept when the round is
							// finished or the index is in range, otherwise it is clamped to the
							// last member. Example: three members and exerciseNum 5 on an
							// unfinished round store position 2.
							if(planoTreino.relOpenPlanIdHist.containsKey(subPlanoTreino.getPlano()))
							{
								Integer fk_idClientesHistoricoTreinosAtividadesGrupo = planoTreino.relOpenPlanIdHist.get(subPlanoTreino.getPlano());

								if(fk_idClientesHistoricoTreinosAtividadesGrupo != null && fk_idClientesHistoricoTreinosAtividadesGrupo > 0)
								{
									JSONArray currentRoundsArray = TrainPlanUtilities.getCurrentRoundDataBySet(mainActivity, subPlanoTreino, fk_idClientesHistoricoTreinosAtividadesGrupo);

									for(int r = 0; r < currentRoundsArray.length(); r++)
									{
										JSONObject jsonObj = currentRoundsArray.getJSONObject(r);
										Integer round = jsonObj.getInt("round");
										Integer time = jsonObj.getInt("time");
										Integer exerciseNum = jsonObj.getInt("exerciseNum");

										if(time > -9999)
											subPlanoTreino.setRoundDurationTimer.put(round, time);

										if(subPlanoTreino.setFinishedRounds.contains(round) || exerciseNum < subPlanoTreino.setExercises.size())
											subPlanoTreino.setRoundPosition.put(round, exerciseNum);
										else
											subPlanoTreino.setRoundPosition.put(round, subPlanoTreino.setExercises.size() - 1);
									}
								}
							}
						}

						planoTreino.insereExercicio(subPlanoTreino);
					}
				}
			}

			// Plan choice: a pending planoToOpen first, then the last entry of openPlans overrides
			// it, and defaultPlan is used only while plano is still null.
			if(planoTreino.planoToOpen != null)
			{
				changePlan(planoTreino.planoToOpen);
			}

			if(planoTreino.openPlans.size() > 0)
			{
				changePlan(planoTreino.openPlans.get(planoTreino.openPlans.size()-1));
			}

			if(plano == null)
				changePlan(reader.getString("defaultPlan"));

			jsonArray2 = new JSONObject(responseAux).getJSONArray("categoryTypes");

			// categoryTypes maps group ids to description and colour; a repeated id keeps the last
			// row.
			HashMap<Integer, CategoriaExercicio> categoryList = new HashMap<>();

			for(int i = 0; i < jsonArray2.length(); i++)
			{
				JSONObject objeto = jsonArray2.getJSONObject(i);
				int idUnidade = objeto.getInt("idGruposPlanoTreino");
				CategoriaExercicio categoria = new CategoriaExercicio(idUnidade, objeto.getString("descricaoGrupoTreino"), objeto.getString("color"));
				categoryList.put(idUnidade, categoria);
			}

			planoTreino.setCategoryTypes(categoryList);

			jsonArray2 = new JSONObject(responseAux).getJSONArray("evolutionsTypes");

			// evolutionsTypes are grouped by idGruposPlanoTreino, each list in reply order.
			HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolutionList = new HashMap<>();

			for(int i = 0; i < jsonArray2.length(); i++)
			{
				ArrayList<EvolucaosPlanoTreino> tempList;

				JSONObject objeto = jsonArray2.getJSONObject(i);

				Integer idGruposPlanoTreino = objeto.getInt("idGruposPlanoTreino");

				EvolucaosPlanoTreino evolucaosPlanoTreino = new EvolucaosPlanoTreino(objeto.getInt("idRelacaoEvolucaoGruposTreino"), idGruposPlanoTreino, objeto.getString("descricaoGrupoTreino"), objeto.getString("chartIndex"), objeto.getInt("idEvolucoesTreino"), objeto.getString("descricao"), objeto.getString("iconName"), objeto.getString("abreviaturaDescricao"), objeto.getString("tipoResposta"), objeto.getString("regex"));

				if(evolutionList.containsKey(idGruposPlanoTreino))
				{
					tempList = evolutionList.get(idGruposPlanoTreino);
					tempList.add(evolucaosPlanoTreino);
				}
				else
				{
					tempList = new ArrayList<>();
					evolutionList.put(idGruposPlanoTreino, tempList);
					tempList = evolutionList.get(idGruposPlanoTreino);
					tempList.add(evolucaosPlanoTreino);
				}
			}

			planoTreino.setEvolucoesPlanoTreino(evolutionList);

			// The screen is rebuilt only once the model is complete.
			setLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Builds one Exercicio from a plan row or set row. exerciseMainCategory, when present,
	 * replaces the typePlan passed in. Records come from lastRecords, and for an open plan those
	 * of the current session also mark their series as finished.
	 */
	private SubPlanoTreino createSubPlanoTreinoFromJSON(int typePlanArgs, JSONObject objeto) throws JSONException
	{
		int typePlan = typePlanArgs;
		if(objeto.has("exerciseMainCategory"))
			typePlan = objeto.getInt("exerciseMainCategory");

		Exercicio subPlanoTreino = new Exercicio(objeto.getString("plano"), objeto.getString("nome"), objeto.getString("sequencia"), objeto.getString("especificacao"), objeto.getString("id"), objeto.getString("observacoes"), typePlan, objeto.getString("imageUrl"), objeto.getString("typePlanDesc"));
		subPlanoTreino.descricaoFase = objeto.getString("descricaoFase");
		subPlanoTreino.descricaoFaseAux = objeto.getString("descricaoFase2");
		subPlanoTreino.numeroMaqNew = objeto.getString("numeroMaq");

		if(objeto.has("ultimaAlteracaoMedia"))
			subPlanoTreino.ultimaAlteracaoMedia = objeto.getString("ultimaAlteracaoMedia");

		JSONArray jsonArrayParams = objeto.getJSONArray("prescriptionValues");

		// Prescription values with an empty valorPrescrito are dropped; if none remain, a single
		// "sem_prescricao" parameter with the localized label and an empty value is added so the
		// exercise has at least one parameter.
		for(int j = 0; j < jsonArrayParams.length(); j++)
		{
			JSONObject objetoParams = (JSONObject) jsonArrayParams.get(j);
			if (!objetoParams.getString("valorPrescrito").equals(""))
			{
				subPlanoTreino.addParam(new Exercicio.PrescriptionParam(objetoParams.getString("tag"), objetoParams.getString("parametro"), objetoParams.getString("valorPrescrito")));
			}
		}

		if(subPlanoTreino.params.size() == 0)
		{
			subPlanoTreino.params.add(new Exercicio.PrescriptionParam("sem_prescricao", getString(R.string.sem_prescricao), ""));
		}

		JSONArray jsonLastRecords = objeto.getJSONArray("lastRecords");
		int fk_idClientesHistoricoTreinosAtividadesGrupo_temp = 0;

		// For an open plan the session's history id is looked up, and each record of that session
		// adds its series to finishSeries once; a "null" series counts as 1.
		if(planoTreino.openPlans.contains(subPlanoTreino.getPlano()) && planoTreino != null && planoTreino.relOpenPlanIdHist != null)
		{
			fk_idClientesHistoricoTreinosAtividadesGrupo_temp = planoTreino.relOpenPlanIdHist.get(subPlanoTreino.getPlano());

			for (int j2 = 0; j2 < jsonLastRecords.length(); j2++)
			{
				JSONObject objetoParams = (JSONObject) jsonLastRecords.get(j2);

				if(objetoParams.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo") == fk_idClientesHistoricoTreinosAtividadesGrupo_temp)
				{
					if(!subPlanoTreino.finishSeries.contains(!objetoParams.getString("serie").equals("null") ? objetoParams.getInt("serie") : 1))
						subPlanoTreino.finishSeries.add(!objetoParams.getString("serie").equals("null") ? objetoParams.getInt("serie") : 1);
				}
			}
		}

		// Each record takes selectedToRegist from the reply, when present, if there is no open
		// session, if its series is not finished, or if it belongs to the current session;
		// otherwise it is forced to false. Example: session 77 with series 2 finished: an older
		// session's record for series 2 becomes unselected, while its record for series 3 keeps
		// the reply's value.
		for (int j2 = 0; j2 < jsonLastRecords.length(); j2++)
		{
			JSONObject objetoParams2 = (JSONObject) jsonLastRecords.get(j2);

			SubPlanoTreino.Record newRecord = new SubPlanoTreino.Record(objetoParams2.getInt("id"), objetoParams2.getInt("fk_idRelacaoEvolucaoGruposTreino"), objetoParams2.getString("registo"), objetoParams2.getInt("idEvolucoesTreino"), objetoParams2.getString("descricao"), objetoParams2.getString("iconName"), objetoParams2.getString("abreviaturaDescricao"), !objetoParams2.getString("serie").equals("null") ? objetoParams2.getInt("serie") : 1, objetoParams2.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"), objetoParams2.getInt("sequencia"));

			if(fk_idClientesHistoricoTreinosAtividadesGrupo_temp == 0 || (!subPlanoTreino.finishSeries.contains(!objetoParams2.getString("serie").equals("null") ? objetoParams2.getInt("serie") : 1) || objetoParams2.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo") == fk_idClientesHistoricoTreinosAtividadesGrupo_temp))
			{
				if(objetoParams2.has("selectedToRegist"))
					newRecord.selectedToRegist = objetoParams2.getBoolean("selectedToRegist");
			}
			else
			{
				newRecord.selectedToRegist = false;
			}

			subPlanoTreino.addLastRecord(newRecord);
		}

		subPlanoTreino.setVideo(objeto.getString("hasVideo"));
		// finalizado "1" marks the exercise finished; id_planoExercicio must be numeric or the
		// whole parse fails.
		subPlanoTreino.setFinalizado(objeto.getString("finalizado").equals("1"));
		subPlanoTreino.setId_planoExercicio(Integer.parseInt(objeto.getString("id_planoExercicio")));

		// Muscle groups are optional.
		if(objeto.has("grupos"))
		{
			JSONArray jsonGruposArray = objeto.getJSONArray("grupos");

			for(int j = 0; j < jsonGruposArray.length(); j++)
			{
				JSONObject objetoGrupos = jsonGruposArray.getJSONObject(j);
				subPlanoTreino.grupoMusculares.add(new SubPlanoTreino.GrupoMuscular(objetoGrupos.getInt("idGruposMusculares"), objetoGrupos.getString("descricao"), objetoGrupos.getString("tag")));
			}
		}

		return subPlanoTreino;
	}

	/**
	 * Opens the plan chooser, asking first when records are pending. Unlike goBackOperation, yes
	 * calls finishCurrentSerie once per pending exercise for its current series without checking
	 * each record, and no clears the unsaved flags before switching.
	 */
	@Override
	public void performTitleAction()
	{
		final ArrayList<SubPlanoTreino> unSavedRegs = getUnsavedRegs();

		if(unSavedRegs.size() == 0)
		{
			Fragment fragment = new VirtualGymChooseTrainnigPlanFragment();
			mainActivity.changeFragment(mainActivity.getSafeString(R.string.title_Historico), false, fragment);
		}
		else
		{
			ArrayList<String> optionsList = new ArrayList<>();
			ArrayList<Integer> colorList = new ArrayList<>();
			ArrayList<View.OnClickListener> clickList = new ArrayList<>();

			final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.leave_train_plan));
			optionsList.add(mainActivity.getSafeString(R.string.yes));
			colorList.add(R.drawable.solid_button_background_black);
			clickList.add(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					for (SubPlanoTreino eachUnsavedRegs : unSavedRegs)
					{
						int typePlan = TrainPlanUtilities.getGroupId(eachUnsavedRegs);
						TrainPlanUtilities.finishCurrentSerie(null, eachUnsavedRegs, typePlan, null, true, null, mainActivity, VirtualGymInitTrainningPlanFragment.this, fk_idClientesHistoricoTreinosAtividadesGrupo, prefs);
					}

					Fragment fragment = new VirtualGymChooseTrainnigPlanFragment();
					mainActivity.changeFragment(mainActivity.getSafeString(R.string.title_Historico), false, fragment);

					dialog.hideDialog();
				}
			});
			optionsList.add(mainActivity.getSafeString(R.string.no));
			colorList.add(R.drawable.solid_button_background_red);
			clickList.add(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					for (SubPlanoTreino eachUnsavedRegs : unSavedRegs)
					{
						for (SubPlanoTreino.Record eachLastRecord : eachUnsavedRegs.getLastRecord())
						{
							eachLastRecord.editedAndNotSaved = false;
						}
					}

					Fragment fragment = new VirtualGymChooseTrainnigPlanFragment();
					mainActivity.changeFragment(mainActivity.getSafeString(R.string.title_Historico), false, fragment);

					dialog.hideDialog();
				}
			});
			dialog._construct(mainActivity, "", mainActivity.getSafeString(R.string.leave_train_plan), null, null, mainActivity.getSafeString(R.string.settings_fragment_4), null, 0, optionsList, colorList, clickList);
			dialog.showDialog();
		}
	}

	/**
	 * Underlines the title: the history label when
	 * VirtualGymChooseTrainnigPlanFragment.onlyHasProfessionalTrainPlan is true, else the plan
	 * type description, else the current title text. Nothing changes while info is null. The
	 * drop-down arrow shows only while MainActivity.numTrainPlan is not 0.
	 */
	@Override
	public void performTitleUpdate(TextView title, View dropDownImage)
	{
		if(info != null)
		{
			if(VirtualGymChooseTrainnigPlanFragment.onlyHasProfessionalTrainPlan != null && VirtualGymChooseTrainnigPlanFragment.onlyHasProfessionalTrainPlan)
			{
				title.setText(Html.fromHtml("<u>" + mainActivity.getSafeString(R.string.title_Historico) + "</u>"));
			}
			else if(info.descricaoTipoPlano != null)
			{
				title.setText(Html.fromHtml("<u>" + info.descricaoTipoPlano + "</u>"));
			}
			else
			{
				title.setText(Html.fromHtml("<u>" + title.getText().toString() + "</u>"));
			}

			LayoutUtilities.setLeftDrawable(mainActivity, title, R.drawable.historico_110, LayoutUtilities.dp2px(mainActivity, 15));

			dropDownImage.setVisibility(MainActivity.numTrainPlan.equals(0) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * -1 redraws the whole list and any other value only that adapter position; nothing happens
	 * before an adapter exists.
	 */
	private void refreshList(int position)
	{
		if(adapter != null)
		{
			//ver se é global ou é apenas necessario refrescar uma posicao
			if(position == -1)
				adapter.notifyDataSetChanged();
			else
				adapter.notifyItemChanged(position);
		}
	}

	/**
	 * Adapter position of an item, with the header row at 0; -1 when the item is absent or there
	 * is no adapter yet, which makes refreshList redraw everything.
	 */
	private int getPositionOfItem(SubPlanoTreino item)
	{
		try
		{
			return adapter.items.indexOf(item);
		}
		catch(Exception e)
		{
			return -1;
		}
	}


	@Override
	public void updateAlways()
	{
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Called once an exercise is finished. While its rest countdown runs, the row only shows the
	 * finished state and the step is retried when the rest ends; otherwise the row collapses, the
	 * next row expands and the exercise's timer stops.
	 */
	@Override
	public void finishExerciseSucessProcess(final SubPlanoTreino item, final int position)
	{
		if(adapter == null)
			return;

		boolean restIsActive = false;

		try
		{
			// Rest counts as active only when the countdown label is the rest label and this
			// item's timer is neither stopped nor paused; a null label or timer leaves it false.
			restIsActive = CountdownTimerService.label.equals(mainActivity.getSafeString(R.string.descanso)) && !item.timerClass.isStopped && !item.timerClass.isPaused;
			CountdownTimerService.seconds.intValue();
		}
		catch (Exception e)
		{

		}

		item.setFinalizado(true);

		if(!restIsActive)
		{
			item.setColapsed(true);
			adapter.customExerciseAdapterUtilities._constructExercise(item.holder, position, item);

			int nextPosition = position + 1;

			if (nextPosition < adapter.items.size())
			{
				final SubPlanoTreino nextItem = adapter.items.get(nextPosition);

				if (nextItem != null)
				{
					nextItem.setColapsed(false);

					// If rebuilding the next row's holder throws, that position is redrawn through
					// the adapter instead.
					try
					{
						adapter.customExerciseAdapterUtilities._constructExercise(nextItem.holder, nextPosition, nextItem);
					}
					catch (Exception e)
					{
						refreshList(nextPosition);
					}
				}
			}

			TrainPlanUtilities.stopTimer(item);
		}
		else
		{
			adapter.customExerciseAdapterUtilities.checkIfFinalized(item.holder, item);

			// retry once the rest period is over
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The retry runs only while the item is still expanded and finished, so an
					// exercise undone or collapsed during the rest is left alone. The delay is the
					// countdown's remaining seconds: 30 seconds give 30000 ms.
					if(!item.isColapsed() && item.getFinalizado())
					{
						finishExerciseSucessProcess(item, position);
					}
				}
			}, CountdownTimerService.seconds*1000);
		}
	}

	/**
	 * Shows the failure with the exercise name, scrolls back to its row when dismissed, and
	 * restores the row to unfinished.
	 */
	@Override
	public void finishExerciseNotSucessProcess(final SubPlanoTreino item, final int position)
	{
		//falhou guardar o treino
		final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "Falha ao registar", "N\u00e3o foi possivel finalizar o exercicio:\n" + item.getNome() + ".\n\n" + "Por favor, tente novamente.").setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
		// The second setNegativeLabel attaches the scroll-and-close handler to the same label.
		dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try
				{
					listViewExercises.scrollToPosition(position);
				}
				catch (Exception e)
				{

				}

				dialog.hideDialog();
			}
		});

		dialog.showDialog();

		item.setFinalizado(false);
		adapter.customExerciseAdapterUtilities._constructExercise(item.holder, position, item);
	}

	@Override
	public void unFinaliseSucessProcess(SubPlanoTreino item, int position)
	{
		item.setFinalizado(false);
		adapter.customExerciseAdapterUtilities._constructExercise(item.holder, position, item);
	}

	/**
	 * A failed undo puts the finished state back and redraws the row.
	 */
	@Override
	public void unFinaliseNotSucessProcess(SubPlanoTreino item, int position)
	{
		item.setFinalizado(true);
		adapter.customExerciseAdapterUtilities._constructExercise(item.holder, position, item);
	}

	/**
	 * Runs after a plan is finalized. A returned goalMessage is stored on MainActivity; a
	 * lastOpenPlan reloads the plan menu with it, startAgain opens a new session of the same plan,
	 * and otherwise the resume screen opens with this session's id, plan, goal and scheme. The
	 * progress dialog closes 300 ms later on every path.
	 */
	@Override
	public void finishTrainingPlanSucessProcess(JSONObject successJson, Boolean startAgain, TrainingPlanInfo lastOpenPlan, Date changeDate)
	{
		if(successJson.has("goalMessage"))
		{
			try
			{
				MainActivity.goalMessage = successJson.getString("goalMessage");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		if(lastOpenPlan != null)
		{
			LoginUtilities.lastOpenPlan = lastOpenPlan;
			mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino, MenuTitles.title_Plano_Treino);
		}
		else
		{
			if(startAgain)
			{
				startTrainingPlanRequest();
			}
			else
			{
				VirtualGymTrainningPlanResumeFragment.fromFinalize = true;
				Fragment fragment = new VirtualGymTrainningPlanResumeFragment();

				Bundle bundle = new Bundle();
				bundle.putInt("idClientesHistoricoTreinosAtividadesGrupo", fk_idClientesHistoricoTreinosAtividadesGrupo);
				bundle.putString("plano", plano);

				bundle.putBoolean("fromFinish", true);
				bundle.putString("objectivo", objectivo);
				bundle.putString("numEsquema", numEsquema);

				// The session start falls back to now when no change date is given, and the finish
				// time is the current time.
				if(changeDate != null)
					bundle.putString("data_registo", simpleDateFormatDataBase.format(changeDate));
				else
					bundle.putString("data_registo", simpleDateFormatDataBase.format(new Date()));

				bundle.putString("data_finalizacao", simpleDateFormatDataBase.format(new Date()));

				fragment.setArguments(bundle);
				mainActivity.changeFragment(String.format(mainActivity.getSafeString(R.string.plano_format_resume_2), plano), false, fragment);

				// The LoginUtilities fields naming a plan to open are cleared once the resume
				// screen is shown.
				LoginUtilities.fk_idTipoPlanoTreinoToOpen = null;
				LoginUtilities.fk_idPlanoTreinoToOpen = null;
				LoginUtilities.planoOpen = null;
				LoginUtilities.observacoesToOpen = null;
				LoginUtilities.planoTreinodata_registoToOpen = null;
			}
		}

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				customProgres.hideProgress();
			}
		}, 300);
	}

	@Override
	public void finishTrainingPlanNotSucessProcess(String errorMessage)
	{
		customProgres.hideProgress();
		new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), errorMessage).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
	}

	/**
	 * Runs after a series is saved. For a normal exercise with adapter, holder and evolution list
	 * present, a member of a set advances its set to the next member through the set's holder, and
	 * any other exercise checks whether its row should collapse. For a set the running round is
	 * cleared first. When the needed views are missing, the item's row is redrawn instead.
	 */
	@Override
	public void finishCurrentSerieSucessProcess(CustomExerciseHolder holder, Integer nextSerie, Boolean nextFinalized, ArrayList<SubPlanoTreino.Record> lastRecord, SubPlanoTreino subPlanoTreino, Integer currentCategoryId, Boolean goProx, ArrayList<EvolucaosPlanoTreino> evolutucaoAllPlans)
	{
		if(TrainPlanUtilities.getGroupId(subPlanoTreino) != -2)
		{
			if(adapter != null && holder != null && evolutucaoAllPlans != null)
			{
				if(subPlanoTreino.originalSet != null)
					adapter.customExerciseAdapterUtilities.goToNextExerciseInSet(subPlanoTreino.originalSet.holder, subPlanoTreino.originalSet);
				else
					adapter.customExerciseAdapterUtilities.checkColapse(holder, subPlanoTreino);
			}
			else
				refreshList(getPositionOfItem(subPlanoTreino));
		}
		else
		{
			subPlanoTreino.runningRound = null;

			if(adapter != null && holder != null)
			{
				adapter.customExerciseAdapterUtilities.checkColapse(holder, subPlanoTreino);
			}
			else
			{
				refreshList(getPositionOfItem(subPlanoTreino));
			}
		}

	}

	@Override
	public void finishCurrentSerieNotSucessProcess(Integer currentSerie, ArrayList<SubPlanoTreino.Record> lastRecord, SubPlanoTreino subPlanoTreino, Boolean currentFinalized)
	{
		refreshList(getPositionOfItem(subPlanoTreino));
	}

	@Override
	public boolean isKeyboardOpen()
	{
		return keyboardIsOpen;
	}

	@Override
	public void hideKeyBoard(View v)
	{
		InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Focuses an EditText and asks for the soft keyboard 100 ms later; other views are ignored.
	 */
	@Override
	public void openKeyBoard(final View vi)
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (vi instanceof EditText)
				{
					EditText editText = (EditText) vi;
					editText.requestFocus();

					InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
					{
						imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			}
		}, 100);
	}

	/**
	 * Last full reply of getTrainingPlanInformationById; static so it outlives this fragment and
	 * can be drawn at once when the same plan opens again, paired with the singleton's
	 * dataUltimaChamada.
	 */
	static String lastJson = "";

	/**
	 * Selects the plan to show and records it as currentOpenPlan on the singleton. The session id
	 * is copied only when the plan has a non-null entry in relOpenPlanIdHist, so picking a plan
	 * with no session keeps the previous id. The list is redrawn by setLayout or setDynamicLayout,
	 * not here.
	 */
	@Override
	public void changePlan(String plano)
	{
		this.plano = plano;

		if(planoTreino.relOpenPlanIdHist.containsKey(this.plano) && planoTreino.relOpenPlanIdHist.get(this.plano) != null)
		{
			fk_idClientesHistoricoTreinosAtividadesGrupo = planoTreino.relOpenPlanIdHist.get(this.plano);
		}

		planoTreino.currentOpenPlan = plano;
	}

	/**
	 * Opens the details screen with the plan, teacher, session id and server time. posicao counts
	 * the header row, so positions above 0 are shifted down by one. Example: adapter position 3
	 * becomes exercise index 2, while 0 stays 0. diffOriginal falls back to 0.
	 */
	@Override
	public void openDetails(Integer posicao)
	{
		Fragment changeFragment = new VirtualGymExerciseDetailsFragment();

		Bundle bundle = new Bundle();
		bundle.putString("plano", plano);
		bundle.putString("observacoes", observacoes);
		bundle.putString("Professor", Professor);
		bundle.putString("numFuncionario", numFuncionario);
		bundle.putInt("fk_idClientesHistoricoTreinosAtividadesGrupo", fk_idClientesHistoricoTreinosAtividadesGrupo);
		bundle.putSerializable("currDateTime", currDateTime);

		if(trainPlanUtilities == null || trainPlanUtilities.diffOriginal == null)
			bundle.putLong("diffOriginal", 0L);
		else
			bundle.putLong("diffOriginal", trainPlanUtilities.diffOriginal);

		if(posicao > 0)
			bundle.putInt("position", posicao-1);
		else
			bundle.putInt("position", posicao);

		changeFragment.setArguments(bundle);
		mainActivity.changeFragment(mainActivity.getSafeString(R.string.exercicse_details_label_2), false, changeFragment);
	}

	@Override
	public void setHolderExpanded(CustomExerciseHolder holder)
	{
		holderExpanded = holder;
	}

	@Override
	public void setItemExpanded(SubPlanoTreino item)
	{
		itemExpanded = item;
	}

	@Override
	public void setFinishSeriesViewRecicler(View finishSeriesViewRecicler)
	{
		this.finishSeriesViewRecicler = finishSeriesViewRecicler;
	}

	@Override
	public int getidClientesHistoricoTreinosAtividadesGrupo()
	{
		return fk_idClientesHistoricoTreinosAtividadesGrupo;
	}

	@Override
	public String getPlano()
	{
		return plano;
	}

	@Override
	public TrainPlanUtilities.TimerClass.TimerStatusReceiver getReceiver()
	{
		return receiver;
	}

	@Override
	public CustomExerciseHolder getHolderExpanded()
	{
		return holderExpanded;
	}

	@Override
	public SubPlanoTreino getItemExpanded()
	{
		return itemExpanded;
	}

	@Override
	public EditText getEditTextEvoToFocus()
	{
		return editTextEvoToFocus;
	}

	@Override
	public ArrayList<View> getSeriesViewRecicler()
	{
		return seriesViewRecicler;
	}

	@Override
	public ArrayList<View> getValuesViewRecicler()
	{
		return valuesViewRecicler;
	}

	@Override
	public View getFinishSeriesViewRecicler()
	{
		return finishSeriesViewRecicler;
	}

	@Override
	public HashMap<View, TextWatcher> getAllTextWatcher()
	{
		return allTextWatcher;
	}

	@Override
	public void refreshList(SubPlanoTreino item)
	{
		refreshList(getPositionOfItem(item));
	}

	@Override
	public String getProfessor()
	{
		return Professor;
	}

	@Override
	public String getNumFuncionario()
	{
		return numFuncionario;
	}

	/**
	 * After layout, when the opened row ends below the last fully visible row, the list scrolls to
	 * the row after it and then to the row itself.
	 */
	@Override
	public void viewOpened(SubPlanoTreino item, CustomExerciseHolder customExerciseHolder, final int position)
	{
		final int positionAux = getPositionOfItem(item);

		listViewExercises.post(new Runnable()
		{
			@Override
			public void run()
			{
				int lastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
				if (positionAux > lastVisiblePosition)
				{
					listViewExercises.scrollToPosition(positionAux+1);
					listViewExercises.scrollToPosition(positionAux);
				}
			}
		});
	}

	@Override
	public void setTextViewPlanType(TextView textViewPlanType)
	{
		this.textViewPlanType = textViewPlanType;
	}

	/**
	 * Rebuilds the adapter for plano: a header item carrying the plan id and scheme number,
	 * followed by the plan's exercises. A pending positionToScroll is applied once and cleared. An
	 * open plan shows duration, finalize and, when observacoes is not empty, the observations row,
	 * and hides the start button; a plan that is not open shows only the start button.
	 */
	@Override
	public void setDynamicLayout()
	{
		if(linearLayoutManager == null)
			linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);

		ArrayList<SubPlanoTreino> itemList = new ArrayList<>();
		itemList.add(new SubPlanoTreino(SubPlanoTreino.HEADER_TYPE, id_planoTreino, numEsquema)
		{
			@Override
			public SubPlanoTreino clone()
			{
				return null;
			}
		});
		itemList.addAll(planoTreino.receberListaExercicios(plano));

		adapter = new CustomExerciseAdapter(linearLayoutManager, itemList, LayoutInflater.from(mainActivity), mainActivity, planoTreino, this, this);
		listViewExercises.setAdapter(adapter);
		listViewExercises.setLayoutManager(linearLayoutManager);

		if(positionToScroll != null)
		{
			linearLayoutManager.scrollToPositionWithOffset(positionToScroll, 10000);
		}

		positionToScroll = null;

		if(textViewPlanType != null)
		{
			// The plan name is shown when there are several plans or hidePlanWhenAsOneType is 0,
			// and the down arrow only with several plans. Example: one plan with the flag at 1
			// leaves the text as it was and adds no arrow.
			if(planoTreino.getNumberTrainingPlans.size() > 1 || hidePlanWhenAsOneType == 0)
				textViewPlanType.setText(plano);

			if(planoTreino.getNumberTrainingPlans.size() > 1)
				LayoutUtilities.setRightDrawable(mainActivity, textViewPlanType, R.drawable.seta_branco_down, LayoutUtilities.dp2px(mainActivity, 10));
		}

		linearLayoutDuration.setVisibility(planoTreino.openPlans.contains(plano) ? View.VISIBLE : View.GONE);
		linearLayoutFinalize.setVisibility(planoTreino.openPlans.contains(plano) ? View.VISIBLE : View.GONE);
		linearLayoutObs.setVisibility((planoTreino.openPlans.contains(plano) && !observacoes.equals("")) ? View.VISIBLE : View.GONE);
		buttonInitPlan.setVisibility(planoTreino.openPlans.contains(plano) ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getHidePlanWhenAsOneType()
	{
		return hidePlanWhenAsOneType;
	}

	@Override
	public String getNumEsquema()
	{
		return numEsquema;
	}

	@Override
	public String getInicio()
	{
		return inicio;
	}

	@Override
	public String getFim()
	{
		return fim;
	}

	@Override
	public TrainingPlanInfo getInfo()
	{
		return info;
	}

	@Override
	public void update()
	{

	}

	@Override
	public TrainPlanUtilities.Interface getTrainPlanUtilitiesInterface()
	{
		return this;
	}
}

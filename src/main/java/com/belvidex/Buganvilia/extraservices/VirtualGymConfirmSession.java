/*
 * Lets the member pick a day on a calendar limited to the period passed in the arguments, type an
 * hour and minute, and post a session reservation. onCreateView binds the views, reads the
 * arguments, then runs setLayout, which wires the calendar, the time fields and the apply button.
 * Shared state flows through fields: cal holds the chosen day, and hour and minute hold the typed
 * time. The apply button merges these and sends the request to either the generic or the
 * personal-trainer endpoint. A layout listener hides the apply bar and bottom menu while the soft
 * keyboard is up.
 */
package com.belvidex.Buganvilia.extraservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;
import com.azurechen.fcalendar.widget.FlexibleCalendar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymConfirmSession extends Fragment implements FragmentConfiguration {
    private View rootView;
    /**
     * Kept as a field so onDestroyView can unregister the same instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    MainActivity mainActivity;
    TextView textViewSessionDate;
    TextView textViewMonth;
    LinearLayout linearLayoutApply;
    Button buttonApply;
    RelativeLayout relativeLayoutMain;

    View viewShadow;

    /**
     * dateFormat fills the visible date label, dateFormatDateBase parses the period bounds from
     * the arguments, and dateFormatMonth gives the month name for the header.
     */
    SimpleDateFormat dateFormat;
    SimpleDateFormat dateFormatDateBase;
    SimpleDateFormat dateFormatMonth;

    EditText textViewHora;
    EditText textViewMinute;

    /**
     * Period bounds used as the calendar limits and as the accept range in onItemClick. They stay
     * null when the fragment has no arguments.
     */
    Calendar dataFinal;
    Calendar dataInicial;

    /**
     * Session length from the arguments. It is sent only in the personal-trainer request.
     */
    int duracao = 0;

    /**
     * Last keyboard state seen by the layout listener.
     */
    Boolean keyboardOpen = false;

    private FlexibleCalendar calendar;

    /**
     * The day and time that will be booked. It starts as now, day taps replace its date, and the
     * apply button sets its time.
     */
    Calendar cal;
    /**
     * Start as the current time and are replaced by the text watchers once the user types.
     */
    int hour;
    int minute;

    int idPagamentoSessoes = 0;

    /**
     * When both of these are non-zero, the apply button uses the generic reservation endpoint.
     * Otherwise it uses the personal-trainer one.
     */
    int idOpcoesReserva = 0;
    int fk_idTiposReserva = 0;


    /**
     * Timestamp format sent to the server for the reservation date.
     */
    private final SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());

    /**
     * Requires rootView to be inflated first. It must run before setLayout, which uses these views
     * and formats.
     */
    public void importarAssets() {
        viewShadow = rootView.findViewById(R.id.viewShadow);
        linearLayoutApply = rootView.findViewById(R.id.linearLayoutApply);
        relativeLayoutMain = rootView.findViewById(R.id.relativeLayoutMain);

        //Get TextViews e LinearLayouts values
        textViewSessionDate = rootView.findViewById(R.id.textViewSessionDate);
        textViewMonth = rootView.findViewById(R.id.textViewMonth);

        calendar = rootView.findViewById(R.id.calendar);

        textViewHora = rootView.findViewById(R.id.textViewHora);
        textViewMinute = rootView.findViewById(R.id.textViewMinute);

        buttonApply = rootView.findViewById(R.id.buttonApply);

        //Cria formato de Data

        dateFormat = new SimpleDateFormat("dd/MM/yyyy", VirtualGymMainLoginActivity.getMyLocale());
        dateFormatDateBase = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        dateFormatMonth = new SimpleDateFormat("MMMM", VirtualGymMainLoginActivity.getMyLocale());

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate, take the activity, then bind views. The listener and setLayout below rely on
        // all three.
        rootView = inflater.inflate(R.layout.confirm_session_layout, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets();

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    //r will be populated with the coordinates of your view that area still visible.
                    Rect r = new Rect();

                    rootView.getWindowVisibleDisplayFrame(r);

                    // The root height minus the bottom of the visible frame is the height hidden
                    // by the keyboard. For example, a root height of 2000 and a visible bottom of
                    // 1400 give 600, which is above 300 (15%), so the keyboard counts as open.
                    int heightDiff = rootView.getRootView().getHeight() - r.bottom;
                    if (heightDiff > rootView.getRootView().getHeight() * 0.15) { // if more than 15% of the screen, its probably a keyboard...


                        // While the keyboard is up, the shadow and apply bar are hidden so they
                        // don't sit above the keyboard.
                        if (keyboardOpen == false || viewShadow.getVisibility() == View.VISIBLE || relativeLayoutMain.getVisibility() == View.VISIBLE) {


                            viewShadow.setVisibility(View.GONE);
                            linearLayoutApply.setVisibility(View.GONE);
                        }

                        mainActivity.hideBottomMenu();

                        // Drops the bottom padding reserved for the menu, which is hidden just
                        // above.
                        relativeLayoutMain.setPadding(0, 0, 0, 0);

                        keyboardOpen = true;
                    } else {

                        if (keyboardOpen == true || viewShadow.getVisibility() == View.GONE || relativeLayoutMain.getVisibility() == View.GONE) {


                            viewShadow.setVisibility(View.VISIBLE);
                            linearLayoutApply.setVisibility(View.VISIBLE);
                        }

                        mainActivity.showBottomMenu();
                        // Restores 60dp of bottom padding so content clears the bottom menu shown
                        // again.
                        relativeLayoutMain.setPadding(0, 0, 0, LayoutUtilities.dp2px(mainActivity, 60));

                        keyboardOpen = false;
                    }
                } catch(Exception e) {
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        //Ir buscar valores passados pelos Bundle
        Bundle bundle = this.getArguments();
        // Without arguments, the ids and duration stay 0, which leads to the personal-trainer
        // branch on apply.
        if(bundle != null)
        {
            idOpcoesReserva = bundle.getInt("idOpcoesReserva", 0);
            fk_idTiposReserva = bundle.getInt("fk_idTiposReserva", 0);
            duracao = bundle.getInt("duracao", 0);
            idPagamentoSessoes = bundle.getInt("idPagamentoSessoes", 0);

            try {

                // The Calendar is created before parsing, so a missing or unparsable date leaves
                // the bound at the current moment instead of null.
                dataInicial = Calendar.getInstance();
                String dataI = bundle.getString("dataInicial", "");
                Date dataInicialDate = dateFormatDateBase.parse(dataI);
                dataInicial.setTime(Objects.requireNonNull(dataInicialDate));


            } catch (Exception e) {
                e.printStackTrace();
            }


            try {

                // Same fallback as the start bound: a missing or bad value leaves dataFinal at the
                // current moment.
                dataFinal = Calendar.getInstance();
                String dataF = bundle.getString("dataFinal", "");
                Date dataFinalDate = dateFormatDateBase.parse(dataF);
                dataFinal.setTime(Objects.requireNonNull(dataFinalDate));


            } catch (Exception ignored) {
            }
        }

        setLayout();

        return rootView;
    }

    private void setLayout() {
        //Obter data atual apartir do Calendar

        cal = Calendar.getInstance();

        // Obter Hora atual
        hour = cal.get(Calendar.HOUR_OF_DAY);
        String hora = String.valueOf(hour);

        // Zero-pads the hint, so 7 becomes "07". It is only a hint: the field stays empty and hour
        // keeps the current value until the user types.
        if(hour < 10) {
            hora = "0" + hora;
        }

        textViewHora.setHint(hora);

        minute = cal.get(Calendar.MINUTE);
        String minuto = String.valueOf(minute);
        if(minute < 10) {
            minuto = "0" + minuto;
        }

        textViewMinute.setHint(minuto);

        // Preselects today and fills the date and month labels before any tap.
        calendar.select(new Day(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));
        changeDate();

        CalendarAdapter adapter = new CalendarAdapter(mainActivity, cal);

        calendar.setAdapter(adapter);

        //Set as data minima e máxima no calendário
        calendar.minDate = dataInicial;
        calendar.maxDate = dataFinal;

        calendar.setCalendarListener(new FlexibleCalendar.CalendarListener() {

            @Override
            public void onDaySelect() {

            }

            @Override
            public void onItemClick(View v) {

                //Obter o dia selecionado

                Day day = calendar.getSelectedDay();

                Calendar selectedCal = Calendar.getInstance();
                selectedCal.set(Calendar.YEAR, day.getYear());
                selectedCal.set(Calendar.MONTH, day.getMonth());
                selectedCal.set(Calendar.DAY_OF_MONTH, day.getDay());

                // selectedCal keeps the current time of day, while bounds parsed from yyyy-MM-dd
                // sit at midnight. A tap on the final day is therefore after dataFinal. The two
                // day-equality clauses admit both boundary days. Days outside the range leave cal
                // unchanged.
                if (!selectedCal.before(dataInicial) && !selectedCal.after(dataFinal)

                        || selectedCal.get(Calendar.YEAR) == dataInicial.get(Calendar.YEAR) && selectedCal.get(Calendar.MONTH) == dataInicial.get(Calendar.MONTH) && selectedCal.get(Calendar.DAY_OF_MONTH) == dataInicial.get(Calendar.DAY_OF_MONTH)
                        || selectedCal.get(Calendar.YEAR) == dataFinal.get(Calendar.YEAR) && selectedCal.get(Calendar.MONTH) == dataFinal.get(Calendar.MONTH) && selectedCal.get(Calendar.DAY_OF_MONTH) == dataFinal.get(Calendar.DAY_OF_MONTH)) {

                    cal.set(Calendar.YEAR, day.getYear());
                    cal.set(Calendar.MONTH, day.getMonth());
                    cal.set(Calendar.DAY_OF_MONTH, day.getDay());

                    changeDate();
                }
            }

            @Override
            public void onDataUpdate() { }

            @Override
            public void onMonthChange() {
                // Paging months only relabels the month from the first day of the shown month. The
                // chosen day in cal is untouched.
                Calendar changeMonthCal = Calendar.getInstance();
                changeMonthCal.set(Calendar.YEAR, calendar.getYear());
                changeMonthCal.set(Calendar.MONTH, calendar.getMonth());
                changeMonthCal.set(Calendar.DAY_OF_MONTH, 1);

                changeMonth(changeMonthCal);

            }

            @Override
            public void onWeekChange(int position) { }

        });


        //Set Hora Filters
        textViewHora.setFilters(new InputFilter[]{ new LayoutUtilities.InputFilterMinMax("0", "23")});

        //Guarda a hora introduzida
        textViewHora.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try {
                    // Empty or non-numeric text fails to parse and is ignored, so clearing the
                    // field keeps the last hour.
                    hour = Integer.parseInt(s.toString());

                } catch(Exception ignored) {

                }
            }
        });


        //Set Minutes Filters
        textViewMinute.setFilters(new InputFilter[]{ new LayoutUtilities.InputFilterMinMax("0", "59")});

        //Guarda os minutos introduzidos
        textViewMinute.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try {

                    minute = Integer.parseInt(s.toString());

                } catch(Exception ignored) {

                }
            }
        });



        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Combines the chosen day with the typed or default time, with seconds zeroed.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);

                // Both generic ids set means a generic reservation. Otherwise the request goes to
                // the personal-trainer endpoint.
                if(idOpcoesReserva != 0 && fk_idTiposReserva != 0) {
                    insertReservationOfGeneric(cal.getTime());
                }
                else {
                    insertReservationOfPt(cal.getTime());
                }
            }
        });

    }

    /**
     * Refreshes the date label and month label from cal.
     */
    private void changeDate() {

        textViewSessionDate.setText(dateFormat.format(cal.getTime()));
        changeMonth(cal);
    }

    /**
     * The parameter shadows the calendar field, so only the month label of the given date is
     * written.
     */
    private void changeMonth(Calendar calendar) {

        textViewMonth.setText(dateFormatMonth.format(calendar.getTime()));

    }

    /**
     * Builds the generic reservation JSON from the stored ids and the member and manager numbers
     * in preferences, then posts it. The progress dialog shown here is dismissed in each response
     * callback.
     */
    public void insertReservationOfGeneric(final Date selectedDate) {
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        final ProgressDialog progressDialog = ProgressDialog.show(mainActivity, "", mainActivity.getSafeString(R.string.wait_progress_dialog_message));

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        try {

            jsonParams.put("data_reserva", dateFormat3.format(selectedDate));

            jsonParams.put("fk_idOpcoesReserva", idOpcoesReserva);

            jsonParams.put("fk_idTiposReserva", fk_idTiposReserva);

            // Missing preference values are sent as empty strings.
            jsonParams.put("fk_numFuncionario", prefs.getString("numGestorCliente", ""));

            jsonParams.put("fk_numSocio", prefs.getString("numSocio", ""));

            jsonParams.put("idPagamento", idPagamentoSessoes);

            //Indica que a reserva é feita pelo cliente
            jsonParams.put("isClient", 1);

            // entity is only assigned when every put succeeds.
            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }



        // The access token comes from preferences, with a fixed fallback string when absent.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL,  "apiCalendarAndSchedule.php?method=addGenericReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String json = new String(response, StandardCharsets.UTF_8);

                SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                try {
                    JSONObject jsonObject = new JSONObject(json);

                    // The flag is read as a string and parsed. If the key is missing, a
                    // JSONException is thrown and the communication error dialog is shown.
                    int isCreated = Integer.parseInt(jsonObject.getString("successAddGenericReservation"));
                    if (isCreated == 1) {
                        try {
                            // On success, closes this screen with an "update" signal and stores
                            // the booked date in a static field of
                            // VirtualGymPeriodDetailsActivity.
                            mainActivity.closeCurrentFragment("update", null);
                            VirtualGymPeriodDetailsActivity.seletedDate = selectedDate;

                        } catch (Exception ignored) {

                        }
                    } else {
                        // On refusal, shows the server's title and message when the message is
                        // non-empty. With an empty or absent message, nothing is shown.
                        if (new JSONObject(json).has("title") && new JSONObject(json).has("message") && !new JSONObject(json).getString("message").equals("")) {
                            LayoutUtilities.showAlertDialogMessage(mainActivity, new JSONObject(json).getString("title"), new JSONObject(json).getString("message"));
                        }
                        else  if (new JSONObject(json).has("message") && !new JSONObject(json).getString("message").equals("")) {
                            LayoutUtilities.showAlertDialogMessage(mainActivity, "", new JSONObject(json).getString("message"));
                        }
                    }

                }
                catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));

                }

                progressDialog.dismiss();


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network or HTTP failure always shows the generic communication error.
                LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                progressDialog.dismiss();

            }
        });
    }



    /**
     * Sends member, trainer, duration and payment id. dataSessao is added only for a non-null
     * date.
     */
    public void insertReservationOfPt(final Date selectedDate) {

        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        final ProgressDialog progressDialog = ProgressDialog.show(mainActivity, "", mainActivity.getSafeString(R.string.wait_progress_dialog_message));

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        try {
            //Enviar o id do socio
            jsonParams.put("fk_numSocio", prefs.getString("numSocio", ""));

            //Enviar o id do trainer
            jsonParams.put("fk_numFuncionario", prefs.getString("numGestorCliente", ""));

            //Enviar a duracao da sessao
            jsonParams.put("duracao", duracao);

            jsonParams.put("idPagamento", idPagamentoSessoes);

            if(selectedDate != null) {
                jsonParams.put("dataSessao", dateFormat3.format(selectedDate));
            }



            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL,  "apiPTServices.php?method=addReservationOfPt", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String json = new String(response, StandardCharsets.UTF_8);

                SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                try {
                    JSONObject jsonObject = new JSONObject(json);

                    // Any server message is shown before the success flag is checked, so it also
                    // appears on success. A reply with no message shows the communication error
                    // dialog.
                    if (new JSONObject(json).has("title") && new JSONObject(json).has("message")) {
                        LayoutUtilities.showAlertDialogMessage(mainActivity, new JSONObject(json).getString("title"), new JSONObject(json).getString("message"));
                    } else if (new JSONObject(json).has("message")) {
                        LayoutUtilities.showAlertDialogMessage(mainActivity, "", new JSONObject(json).getString("message"));
                    }
                    else {
                        LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    }

                    // A missing success key throws JSONException and the catch shows the
                    // communication error, after the dialog above.
                    int isCreated = Integer.parseInt(jsonObject.getString("successAddReservationOfPt"));
                    if (isCreated == 1) {
                        try {
                            // Same success handling as the generic reservation: close with
                            // "update" and store the booked date.
                            mainActivity.closeCurrentFragment("update", null);
                            VirtualGymPeriodDetailsActivity.seletedDate = selectedDate;

                        } catch (Exception ignored) {

                        }
                    }

                }
                catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));

                }

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Transport failure shows the generic communication error and clears the progress
                // dialog.
                LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                progressDialog.dismiss();

            }
        });
    }


    @Override
    public void onDestroyView() {
        // Nulling the field makes a second call skip the removal.
        if (layoutListener != null) {
            mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public int getFragmentType() {
        return 0;
    }

    @Override
    public int getSoftInput() {
        // Asks for the window to resize when the keyboard opens, which the layout listener reacts
        // to.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }
}

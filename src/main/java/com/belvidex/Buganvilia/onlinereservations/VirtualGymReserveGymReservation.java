/*
 * Shows one gym reservation slot and lets the member book it, join its waiting list, cancel an
 * existing booking or leave a waiting list, all through JSON POST calls made with RestClient.
 * onCreateView reads the slot from the fragment arguments. setLayout then picks the mode from id
 * and idListaEspera and wires the remove button. changeDuration derives the end time from the
 * chosen duration, collects the blocks of allBlocks that overlap the period, and configures the
 * apply button from their states. The overlapping blocks are listed in a RecyclerView whose
 * adapter reads the shared allBlocksFiltered list. Each request shows a progress dialog, sends the
 * stored access token, and closes the fragment with "update" when the server's success flag is 1.
 */
package com.belvidex.Buganvilia.onlinereservations;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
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
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing CustomGoBackClass routes back navigation through goBackOperation, so the value left
 * in titleUpdate decides what closeCurrentFragment receives when the user leaves without a
 * successful request.
 */
public class VirtualGymReserveGymReservation extends Fragment implements CustomGoBackClass {

    /**
     * Set in onCreateView and used as the context for every dialog, string lookup, preference read
     * and request, so no other method may run before onCreateView has assigned it.
     */
    MainActivity mainActivity;
    /**
     * Same preference file that the request methods read the access token from; addWaitingList and
     * addGenericReservation also take numSocio from it.
     */
    SharedPreferences prefs;
    TextView textViewDate1,textViewDate2,textViewDateIni,textViewDateFim,editTextPeriod2;
    ImageView imageViewChangePeriod;
    Button buttonApply,buttonRemove;
    LinearLayout linearLayoutApply,linearLayoutDates,linearLayoutHeader;
    /**
     * Parallel lists from the arguments: the entry of idOpcoesReservaList at currentChoosenIndex
     * is the option id sent when booking, and the entry of durationsList at the same index is that
     * option's length in minutes.
     */
    ArrayList<Integer> idOpcoesReservaList = new ArrayList<Integer>();
    ArrayList<Integer> durationsList = new ArrayList<Integer>();
    ArrayList<String> opcoesDuracaoList = new ArrayList<String>();
    SimpleDateFormat simpleDateFormatDayOfWeek,simpleDateFormatDay,simpleDateFormatHour,simpleDateFormatHour2,simpleDateFormatDataBase;
    /**
     * Parsed form of data_reserva; the raw string itself is what addWaitingList and
     * addGenericReservation send back to the server.
     */
    Date data_reservaDate;
    String data_reserva,descricaoTiposReserva;
    /**
     * End of the period: taken from the arguments when present, otherwise computed in
     * changeDuration as the start plus the chosen duration.
     */
    Date dataFimReserva;
    /**
     * A non-zero id means an existing reservation and a non-zero idListaEspera a waiting-list
     * entry; both zero means a new booking. duration is matched against durationsList to preselect
     * an index, and color tints the separator of existing entries.
     */
    Integer fk_idGinasio,fk_idTiposReserva,duration = 0,color = 0,id = 0,idListaEspera = 0;
    /**
     * definitive makes deleteReservation send modoReserva 2 instead of 1; fromSchedule adds the
     * refresh of VirtualGymOnlineReservActivity after a delete and the placeholder row when there
     * are no blocks.
     */
    Boolean definitive = true,fromSchedule = false;
    /**
     * Stays null until setLayout fixes an index or the first tap on imageViewChangePeriod picks
     * one.
     */
    Integer currentChoosenIndex = null;
    View viewShadow, viewSeparator;
    /**
     * Created once in changeDuration and then cleared and refilled in place, so the adapter, which
     * holds no copy, always reads the current overlap list.
     */
    ArrayList<Reservation> allBlocksFiltered;
    ArrayList<Reservation> allBlocks;
    CustomAdapter adapter;
    RecyclerView recyclerView;

    /**
     * Null until addGenericReservation gets a refusal with a message; after that goBackOperation
     * closes with "update" so the caller can refresh.
     */
    String titleUpdate = null;


    public VirtualGymReserveGymReservation() {
    }

    /**
     * Shared progress dialog from getInstance; every request shows it, and each failure path hides
     * it again.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Binds the views and builds the date formatters; setLayout and changeDuration use all of
     * them, so this must run first. Every format uses the locale from
     * VirtualGymMainLoginActivity.getMyLocale(), so weekday names follow that locale.
     */
    public void importarAssets(View view){
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewDate1 = (TextView) view.findViewById(R.id.textViewDate1);
        textViewDate2 = (TextView) view.findViewById(R.id.textViewDate2);
        textViewDateIni = (TextView) view.findViewById(R.id.textViewDateIni);
        textViewDateFim = (TextView) view.findViewById(R.id.textViewDateFim);
        editTextPeriod2 = (TextView) view.findViewById(R.id.editTextPeriod2);
        imageViewChangePeriod = (ImageView) view.findViewById(R.id.imageViewChangePeriod);
        buttonApply = (Button) view.findViewById(R.id.buttonApply);
        buttonRemove = (Button) view.findViewById(R.id.buttonRemove);
        linearLayoutApply = (LinearLayout) view.findViewById(R.id.linearLayoutApply);
        linearLayoutDates = (LinearLayout) view.findViewById(R.id.linearLayoutDates);
        linearLayoutHeader = (LinearLayout) view.findViewById(R.id.linearLayoutHeader);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        viewShadow = (View) view.findViewById(R.id.viewShadow);
        viewSeparator = (View) view.findViewById(R.id.viewSeparator);

        // Parses data_reserva and formats dataFimReserva for the server in the same pattern, so
        // start and end reach the server in one format.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDayOfWeek = new SimpleDateFormat("EEEE, ",VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDay = new SimpleDateFormat("dd/MM",VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatHour = new SimpleDateFormat("HH:mm",VirtualGymMainLoginActivity.getMyLocale());
        // The quoted h is literal, so 09:30 prints as "09h30" in the list rows.
        simpleDateFormatHour2 = new SimpleDateFormat("HH'h'mm",VirtualGymMainLoginActivity.getMyLocale());
    }

    /**
     * Reads every slot field from the arguments before setLayout runs, because setLayout formats
     * data_reservaDate and branches on id, idListaEspera and the lists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.reserve_gym_reservation, container, false);

        mainActivity = (MainActivity) getActivity();
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        importarAssets(rootView);

        // Without arguments every field keeps its initial value: the lists stay empty and id and
        // idListaEspera stay 0.
        if(getArguments()!=null) {

            // A failed cast falls back to an empty list, which sends changeDuration into its
            // no-blocks branch.
            try {
                allBlocks = (ArrayList<Reservation>) getArguments().getSerializable("allBlocks");
            }catch (Exception e){
                allBlocks = new ArrayList<Reservation>();
            }
            idOpcoesReservaList = getArguments().getIntegerArrayList("idOpcoesReservaList");
            durationsList = getArguments().getIntegerArrayList("durationsList");
            opcoesDuracaoList = getArguments().getStringArrayList("opcoesDuracaoList");

            data_reserva = getArguments().getString("data_reserva");
            // An unparseable start string falls back to the current time rather than leaving
            // data_reservaDate null.
            try {
                data_reservaDate = simpleDateFormatDataBase.parse(data_reserva);
            }catch (ParseException e){
                data_reservaDate = new Date();
            }

            // These two keys are read without a default, so a missing key yields 0 under
            // Bundle.getInt.
            fk_idGinasio = getArguments().getInt("fk_idGinasio");
            fk_idTiposReserva = getArguments().getInt("fk_idTiposReserva");
            duration = getArguments().getInt("duration",0);
            id = getArguments().getInt("id",0);
            idListaEspera = getArguments().getInt("idListaEspera",0);
            color = getArguments().getInt("color",0);
            definitive = getArguments().getBoolean("definitive",true);
            fromSchedule = getArguments().getBoolean("fromSchedule",false);

            descricaoTiposReserva = getArguments().getString("descricaoTiposReserva","");

            // The end time is read only when given; if it stays null, changeDuration computes it
            // from the duration.
            if(getArguments().containsKey("dataFimReserva")) {
                dataFimReserva = (Date) getArguments().getSerializable("dataFimReserva");
            }

        }


        setLayout();

        return rootView;
    }

    /**
     * Chooses between add mode and remove mode, wires the remove button's confirmation dialog, and
     * sets up the duration choice, which calls changeDuration either at once or on the first tap.
     */
    private void setLayout() {


        // Rebuilt here with the same pattern and locale as in importarAssets before it formats the
        // weekday.
        simpleDateFormatDayOfWeek = new SimpleDateFormat("EEEE, ",VirtualGymMainLoginActivity.getMyLocale());

        textViewDate1.setText(simpleDateFormatDayOfWeek.format(data_reservaDate));
        textViewDate2.setText(simpleDateFormatDay.format(data_reservaDate));
        // Only the start time is written here; the end time text is written by changeDuration.
        textViewDateIni.setText(simpleDateFormatHour.format(data_reservaDate));



        // Add mode: apply is shown and remove hidden; changeDuration later gives apply its look
        // and click action.
        if(id == 0 && idListaEspera == 0){


            // The bottom menu is reached through a static reference that may be null when that
            // fragment is absent, hence the check.
            if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
            }
            viewShadow.setVisibility(View.VISIBLE);

            linearLayoutApply.setVisibility(View.VISIBLE);
            buttonApply.setVisibility(View.VISIBLE);
            buttonRemove.setVisibility(View.GONE);

        }else{

            // A failure while tinting is ignored, so the separator simply keeps its default color.
            try {
                viewSeparator.setBackgroundColor(color);
            }catch (Exception e){

            }

            if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
            }
            viewShadow.setVisibility(View.VISIBLE);

            linearLayoutApply.setVisibility(View.VISIBLE);
            buttonApply.setVisibility(View.GONE);
            buttonRemove.setVisibility(View.VISIBLE);
            // An id means a booked reservation; otherwise only idListaEspera is set and the button
            // leaves the waiting list.
            if(id != 0){



                // A reservation whose start has already passed can no longer be removed, so the
                // button and shadow are hidden and the bottom menu gets true instead of false.
                if(data_reservaDate != null){
                    Date dateNow = new Date();
                    if(data_reservaDate.before(dateNow)){
                        viewShadow.setVisibility(View.GONE);
                        buttonRemove.setVisibility(View.GONE);
                        if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
                        }
                    }

                }


                buttonRemove.setBackgroundResource(R.drawable.background_cornered_classes_blue);
                buttonRemove.setText(R.string.remover_reserva);
                // The tap only opens a confirmation dialog; deleteReservation runs only after the
                // red button in that dialog is pressed.
                buttonRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Builds the day as dd-MM-yyyy and the start and end as HH:mm for the
                        // message. dataFimReserva must be set by then, which changeDuration
                        // ensures.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
                        String sd = sdf.format(data_reservaDate);
                        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());
                        String ei = sdf2.format(data_reservaDate);
                        String ef = sdf2.format(dataFimReserva);

                        // The body is the concatenation of several string resources with the date
                        // and the two times inserted between them.
                        String msgString = mainActivity.getSafeString(R.string.reservation_fragment_10)+mainActivity.getSafeString(R.string.reservation_fragment_11);

                        // The title inserts descricaoTiposReserva into a format resource; that
                        // field defaults to an empty string when the argument is missing.
                        String tittle = String.format(mainActivity.getSafeString(R.string.reservation_fragment_5), descricaoTiposReserva);
                        msgString += mainActivity.getSafeString(R.string.reservation_fragment_13)+sd+mainActivity.getSafeString(R.string.reservation_fragment_14)+ei+mainActivity.getSafeString(R.string.reservation_fragment_15)+ef;

                        String msg = mainActivity.getSafeString(R.string.reservation_fragment_6);

                        String labelDelete = mainActivity.getSafeString(R.string.remove_label);

                        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, tittle,
                                msgString);

                        // The three lists run in parallel: the entries at the same index give one
                        // button's label, background and listener, so the remove button comes
                        // first and cancel second.
                        ArrayList<String> labelButtons = new ArrayList<>();
                        ArrayList<Integer> buttonsStyle = new ArrayList<>();
                        ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>();

                        labelButtons.add(labelDelete);
                        buttonsStyle.add(R.drawable.solid_button_background_red);
                        onClickListeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // deleteReservation only starts an asynchronous request, so the
                                // dialog closes at once while the progress dialog covers the wait.
                                deleteReservation();
                                dialog.hideDialog();
                            }
                        });

                        labelButtons.add(mainActivity.getSafeString(R.string.cancel));
                        buttonsStyle.add(R.drawable.solid_button_background_black);
                        onClickListeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.hideDialog();
                            }
                        });

                        // _construct passes the button lists, after the plain constructor has set
                        // only the title and message.
                        dialog._construct(mainActivity, tittle,
                                msgString, null, null, null, null, 0, labelButtons, buttonsStyle, onClickListeners);
                        dialog.showDialog();
                    }
                });
            }else{
                // Waiting-list entry: the same button gets another background and label and leads
                // to deleteWaitingList through its own confirmation dialog.
                buttonRemove.setBackgroundResource(R.drawable.custom_buttom_background_20);
                buttonRemove.setText(R.string.list_pt_reservations_7);
                buttonRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String leaveWaitingListMsg = mainActivity.getSafeString(R.string.leave_wait_list);

                        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "",
                                leaveWaitingListMsg);

                        ArrayList<String> labelButtons = new ArrayList<>();
                        ArrayList<Integer> buttonsStyle = new ArrayList<>();
                        ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>();

                        labelButtons.add(mainActivity.getSafeString(R.string.leave_wait_list_button));
                        buttonsStyle.add(R.drawable.solid_button_background_red);
                        onClickListeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // deleteWaitingList is asynchronous, so the dialog closes before
                                // the server answers.
                                deleteWaitingList();
                                dialog.hideDialog();
                            }
                        });

                        labelButtons.add(mainActivity.getSafeString(R.string.cancel));
                        buttonsStyle.add(R.drawable.solid_button_background_black);
                        onClickListeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.hideDialog();
                            }
                        });

                        dialog._construct(mainActivity, "",
                                leaveWaitingListMsg, null, null, null, null, 0, labelButtons, buttonsStyle, onClickListeners);
                        dialog.showDialog();
                    }
                });
            }
        }

        // The duration is fixed when there is only one option or when the entry already exists, so
        // the cycling icon is hidden.
        if(idOpcoesReservaList.size()==1 || id != 0 || idListaEspera != 0){

            imageViewChangePeriod.setVisibility(View.GONE);

            // Index 0 is the default, both for the single-option case and for an existing entry
            // whose duration is not found in durationsList.
            currentChoosenIndex = 0;

            // Looks for the saved duration among the options, e.g. durationsList [30, 60, 90] with
            // duration 60 gives index 1. Integer.equals compares values, so boxed numbers above
            // the cache range still match.
            if(id != 0 || idListaEspera != 0) {
                for (int a = 0; a < durationsList.size(); a++) {
                    Integer dur = durationsList.get(a);
                    if (dur.equals(duration)) {
                        currentChoosenIndex = a;
                        break;
                    }
                }
            }

            // first is true only with a single option; an existing entry with several options
            // passes false, so a dataFimReserva taken from the arguments is kept instead of
            // recomputed.
            changeDuration(idOpcoesReservaList.size()==1);
        }else{
            // With several options and a new booking, nothing is chosen yet: the end time, list
            // and apply action appear only after the first tap on the icon.
            imageViewChangePeriod.setVisibility(View.VISIBLE);
            imageViewChangePeriod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each tap moves to the next option and wraps, e.g. with three options the
                    // index goes null to 0, then 1, 2 and back to 0.
                    if(currentChoosenIndex == null){
                        currentChoosenIndex = 0;
                    }
                    else{
                        currentChoosenIndex++;
                    }
                    if(currentChoosenIndex>idOpcoesReservaList.size()-1){
                        currentChoosenIndex = 0;
                    }

                    // true forces the end time to be recomputed for the newly chosen duration.
                    changeDuration(true);
                }
            });
        }
    }

    /**
     * Posts idListaEspera to remove the member from the waiting list, then closes with "update" on
     * success or shows the server's or a generic message.
     */
    private void deleteWaitingList() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("idPreReservasTipoHorarioListaEspera", idListaEspera);
        }catch (JSONException e){
            e.printStackTrace();
        }

        // The JSON text is sent as a UTF-8 string entity as the request body.
        StringEntity entity = new StringEntity(obj.toString(), "UTF-8");

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        SharedPreferences pref = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The token is copied into RestClient's static field before every call; if the preference
        // is missing, the literal default string is sent.
        RestClient.currentToken = pref.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=removeFromGenericReservationWaitingList", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // The flag arrives as a string and is parsed; a missing key or a non-numeric
                    // value throws into the catch and shows the no-communication alert.
                    int success = Integer.parseInt(jsonObject.getString("successRemoveFromGenericReservationWaitingList"));
                    if(success==1) {
                        // On success the fragment closes with "update"; the progress dialog is
                        // hidden here only on the other branch.
                        mainActivity.closeCurrentFragment("update",null);
                    }
                    else{
                        customProgres.hideProgress();
                    }
                    // When a message is present its title is read too; a missing title throws into
                    // the catch, which replaces the server text with the generic alert.
                    if(jsonObject.has("message")) {
                        String tittle = jsonObject.getString("title");
                        String msg = jsonObject.getString("message");
                        showAlertDialogMessage(tittle, msg);
                    }

                }catch (Exception e){

                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            // Network or HTTP errors always show the generic no-communication alert and hide the
            // progress dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Posts the reservation id nested under reservationData with a modoReserva chosen from
     * definitive, and on success closes the fragment and, when opened from the schedule, asks the
     * schedule fragment to refresh.
     */
    public void deleteReservation(){

        JSONObject obj = new JSONObject();
        try {
            JSONObject reservationData = new JSONObject();
            reservationData.put("id", id);
            obj.put("reservationData", reservationData);

            // definitive true sends 2 and false sends 1; the server decides what each mode means.
            if(definitive){
                obj.put("modoReserva", 2);
            }else{
                obj.put("modoReserva", 1);
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(obj.toString(), "UTF-8");

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        SharedPreferences pref = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        RestClient.currentToken = pref.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=deleteRoomReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    int success = Integer.parseInt(jsonObject.getString("successDeleteRoomReservation"));
                    if(success==1) {
                        mainActivity.closeCurrentFragment("update",null);
                        // The schedule fragment is looked up by name and refreshed only if it
                        // still exists, so a null result simply skips the refresh.
                        if(fromSchedule){
                            Fragment fragment = mainActivity.getClasseFragmentByName("VirtualGymOnlineReservActivity");
                            if(fragment != null) {
                                Log.d("RESTCLIENT", "onSuccess: ");
                                ((VirtualGymOnlineReservActivity) fragment).updateAux();
                            }
                        }
                    }
                    else{
                        customProgres.hideProgress();
                    }
                    // Unlike the waiting-list calls, showing a server message here also hides the
                    // progress dialog, even after a successful close.
                    if(jsonObject.has("message")) {
                        String tittle = jsonObject.getString("title");
                        String msg = jsonObject.getString("message");
                        showAlertDialogMessage(tittle, msg);
                        customProgres.hideProgress();
                    }
                }catch (Exception e){

                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });

    }

    /**
     * Computes the end time, rebuilds allBlocksFiltered from the blocks overlapping [start, end),
     * shows or hides the list, writes the end and duration texts, and in add mode sets the apply
     * button to book, join the waiting list or nothing. currentChoosenIndex must be non-null when
     * it is called.
     */
    private void changeDuration(Boolean first) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(data_reservaDate);
        // The end is the start plus the chosen minutes, e.g. a 10:00 start with a 45-minute option
        // gives 10:45.
        calendar.add(Calendar.MINUTE, durationsList.get(currentChoosenIndex));
        // A known end time is kept unless first is true, so an existing entry shows its stored end
        // and not one derived from the duration.
        if(first || dataFimReserva == null) {
            dataFimReserva = calendar.getTime();
        }

        // The list is created once and cleared here, never replaced, because the adapter keeps
        // reading this same instance.
        if(allBlocksFiltered == null){
            allBlocksFiltered = new ArrayList<>();
        }

        allBlocksFiltered.clear();

        Boolean available = true;
        // Three states: null means no overlapping block bore on the waiting list, true means a
        // block offers one, and false means some block rules it out.
        Boolean availableListaEspera = null;

        if(allBlocks != null && allBlocks.size()>0) {
            for (Reservation event : allBlocks) {
                // Together the five tests keep any block that shares time with the period and drop
                // blocks that only touch it. E.g. for 10:00–11:00, a block 10:30–11:30 matches
                // "starts in the middle", while 11:00–12:00 and 09:00–10:00 match none of the
                // tests.
                if ((event.start.getTime().getTime() > data_reservaDate.getTime() && event.start.getTime().getTime() < dataFimReserva.getTime()) ||//starts in the middle
                        (event.end.getTime().getTime() > data_reservaDate.getTime() && event.end.getTime().getTime() < dataFimReserva.getTime()) ||//ends in the middle
                        (event.start.getTime().getTime() == data_reservaDate.getTime() && event.end.getTime().getTime() == dataFimReserva.getTime()) || // same dates
                        (data_reservaDate.getTime() >= event.start.getTime().getTime() && data_reservaDate.getTime() < event.end.getTime().getTime()) || // starts inside
                        (dataFimReserva.getTime() > event.start.getTime().getTime() && dataFimReserva.getTime() <= event.end.getTime().getTime()) // ends inside
                ) {

                    // any overlapping block that is not in state 1 or 2 makes the period unavailable
                    int state = event.state;
                    if (state != 1 && state != 2) {
                        available = false;
                    }

                    // A full block (state 3) that offers a waiting list sets true only while the
                    // value is still null, so it can never undo an earlier false.
                    if (state == 3 && event.showWaitingListButton == 1) {
                        if (availableListaEspera == null) {
                            availableListaEspera = true;
                        }
                    } else {
                        // Any overlapping block in state -1, 0 or 4, or a state-3 block without
                        // the waiting-list flag, sets false, which also overrides an earlier true.
                        // States 1, 2 and any others leave the value unchanged.
                        if (state == -1 || state == 0 || (state == 3 && event.showWaitingListButton == 0) || state == 4) {
                            availableListaEspera = false;
                        }
                    }

                    // Every overlapping block is listed whatever its state, so the rows explain
                    // why the period is or is not available.
                    allBlocksFiltered.add(event);
                }
            }
            linearLayoutHeader.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            setAdapter();
        }else{

            // With no blocks at all, a period opened from the schedule still shows one row
            // spanning the chosen start and end.
            if(fromSchedule == true){
                Calendar initCalendar = Calendar.getInstance();
                initCalendar.setTime(data_reservaDate);
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(dataFimReserva);

                // The placeholder row is built with zero for the four arguments after the two
                // calendars.
                allBlocksFiltered.add(new Reservation(initCalendar,endCalendar,0,0,0,0));
                linearLayoutHeader.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                setAdapter();
            }else{
                // Outside the schedule, an empty block list hides both the header and the list.
                linearLayoutHeader.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
        }

        textViewDateFim.setText(simpleDateFormatHour.format(dataFimReserva));
        // Shows the minutes with an apostrophe, e.g. 45 becomes "45'".
        editTextPeriod2.setText(String.valueOf(durationsList.get(currentChoosenIndex))+"\'");

        // Remove mode keeps the button set in setLayout, so only new bookings get the apply
        // actions below.
        if(id == 0 && idListaEspera == 0) {
            // available stays true only when every overlapping block is in state 1 or 2, which
            // includes the case of no overlapping blocks at all.
            if (available) {
                //cria botao de marcar aula
                viewSeparator.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.available_event, null));
                buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
                buttonApply.setTextColor(Color.WHITE);
                buttonApply.setText(R.string.adicionar);
                buttonApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addGenericReservation();
                    }
                });
            } else {
                // The null check is needed because availableListaEspera is a Boolean that stays
                // null when no overlapping block bore on the waiting list.
                if (availableListaEspera != null && availableListaEspera) {

                    //cria botao de marcar aula na lista de espera

                    viewSeparator.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.gym_reservation_state_3, null));
                    buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_21);
                    buttonApply.setTextColor(Color.BLACK);
                    buttonApply.setText(R.string.list_pt_reservations_6);
                    // Joining the waiting list also needs confirmation: the green button runs
                    // addWaitingList and cancel only closes the dialog.
                    buttonApply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String enterWaitingListMsg = mainActivity.getSafeString(R.string.enter_wait_list);

                            ArrayList<String> labelButtons = new ArrayList<>();
                            ArrayList<Integer> buttonsStyle = new ArrayList<>();
                            ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>();
                            LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, "",
                                    enterWaitingListMsg);

                            labelButtons.add(mainActivity.getSafeString(R.string.enter_wait_list_button));
                            buttonsStyle.add(R.drawable.solid_button_background_green);
                            onClickListeners.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    addWaitingList();
                                    dialog.hideDialog();
                                }
                            });
                            labelButtons.add(mainActivity.getSafeString(R.string.cancel));
                            buttonsStyle.add(R.drawable.solid_button_background_black);
                            onClickListeners.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.hideDialog();
                                }
                            });
                            dialog._construct(mainActivity, "", enterWaitingListMsg, null, null, null, null, 0,
                                    labelButtons,buttonsStyle,onClickListeners);
                            dialog.showDialog();
                        }
                    });
                } else {
                    //cria botao de não disponivel

                    viewSeparator.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.gym_reservation_state_3, null));
                    // Unavailable: the button gets a different background but no new text, and its
                    // listener does nothing, replacing any action set by an earlier choice.
                    buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_4);
                    buttonApply.setTextColor(Color.WHITE);
                    buttonApply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                }
            }

        }

    }



    /**
     * Posts the period, reservation type, gym and member number to join the waiting list; its
     * reply handling matches deleteWaitingList.
     */
    private void addWaitingList() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("data_reserva",data_reserva);
            obj.put("dataFimReserva",simpleDateFormatDataBase.format(dataFimReserva));
            obj.put("fk_idTiposReserva",fk_idTiposReserva);
            obj.put("fk_idGinasio",fk_idGinasio);
            // A missing member number is sent as an empty string rather than left out.
            obj.put("fk_numSocio", prefs.getString("numSocio",""));
        }catch (JSONException e){
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(obj.toString(), "UTF-8");

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        SharedPreferences pref = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        RestClient.currentToken = pref.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=addToGenericReservationWaitingList", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    int success = Integer.parseInt(jsonObject.getString("successAddToGenericReservationWaitingList"));
                    if(success==1) {
                        mainActivity.closeCurrentFragment("update",null);
                    }
                    else{
                        customProgres.hideProgress();
                    }

                    if(jsonObject.has("message")) {
                        String tittle = jsonObject.getString("title");
                        String msg = jsonObject.getString("message");
                        showAlertDialogMessage(tittle, msg);
                    }

                }catch (Exception e){

                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Books the chosen period: the option id comes from idOpcoesReservaList at
     * currentChoosenIndex, and the reply decides whether the fragment closes or stays open with a
     * message.
     */
    public void addGenericReservation(){

        // Unlike the other requests, the progress dialog is shown before the body is built.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject obj = new JSONObject();
        try {
            obj.put("fk_numSocio", prefs.getString("numSocio",""));
            obj.put("data_reserva", data_reserva);
            obj.put("dataFimReserva", simpleDateFormatDataBase.format(dataFimReserva));
            obj.put("fk_idGinasio", fk_idGinasio);
            obj.put("fk_idTiposReserva", fk_idTiposReserva);
            // Uses the same index as the displayed duration, so the booked option matches the end
            // time being sent.
            obj.put("fk_idOpcoesReserva", idOpcoesReservaList.get(this.currentChoosenIndex));
            obj.put("modoReserva", 1);

        }catch (JSONException e){
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(obj.toString(), "UTF-8");
        SharedPreferences pref = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        RestClient.currentToken = pref.getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=addGenericReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    int success = Integer.parseInt(jsonObject.getString("successAddGenericReservation"));
                    // title and message are read unconditionally here, so a reply missing either
                    // key lands in the catch and shows the generic alert even when the booking
                    // succeeded.
                    String tittle = jsonObject.getString("title");
                    String msg = jsonObject.getString("message");

                    // An empty message is treated as nothing to show.
                    if(!msg.equals(""))
                        showAlertDialogMessage(tittle,msg);

                    // Only a refusal with a message keeps the fragment open, marking titleUpdate
                    // so a later back press still refreshes. Success, or a refusal with an empty
                    // message, closes with "update".
                    if(success!=1 && !msg.equals("")) {
                        titleUpdate = "update";
                        customProgres.hideProgress();
                    }
                    else{
                        mainActivity.closeCurrentFragment("update",null);
                    }


                }catch (Exception e){

                    // This catch, unlike the others, does not print the stack trace before showing
                    // the generic alert.
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Creates the adapter and layout manager on the first call only; later calls just notify,
     * which works because allBlocksFiltered is refilled in place.
     */
    private void setAdapter() {
        if(adapter == null){
            LinearLayoutManager llm = new LinearLayoutManager(mainActivity,LinearLayoutManager.VERTICAL,false);
            adapter = new CustomAdapter();
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(llm);
        }else{
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Shows a dialog with a single negative button labeled from a settings string resource,
     * passing null as that button's action.
     */
    public void showAlertDialogMessage(String titulo, String msg){

        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, titulo,
                msg);
        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();

    }

    /**
     * Passes titleUpdate, which is null unless a booking was refused with a message, so the caller
     * is asked to update only in that case.
     */
    @Override
    public void goBackOperation() {
        mainActivity.closeCurrentFragment(titleUpdate,null);
    }

    /**
     * Lists allBlocksFiltered with one row per overlapping block, showing its start, end and an
     * availability label, icon and color chosen from its state.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        public CustomAdapter() {

        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated with the activity as context and are not attached to the parent,
            // as RecyclerView requires.
            View v = LayoutInflater.from(mainActivity).inflate(R.layout.reserve_gym_reservation_item, parent, false);
            ViewHolderFilters mh = new ViewHolderFilters(v);
            return mh;
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, int position) {

            Reservation event = allBlocksFiltered.get(position);

            holder.textViewIni.setText(simpleDateFormatHour2.format(event.start.getTime()));
            holder.textViewFin.setText(simpleDateFormatHour2.format(event.end.getTime()));

            // States 1 and 2 read as available, 4 as waiting list, 0 as reserved, and any other
            // state, including 3, as complete. The icon and text color below use the same mapping.
            holder.textViewDisp.setText(event.state == 1 || event.state == 2 ? R.string.disponivel : event.state == 4 ? R.string.listaespera  : event.state == 0 ? R.string.reserved  : R.string.completo);
            holder.imageViewDisp.setImageResource(event.state == 1 || event.state == 2 ? R.drawable.disponivel : event.state == 4 ? R.drawable.em_espera_sem_vaga : event.state == 0 ? R.drawable.reservada_icon_room : R.drawable.completo);
            holder.textViewDisp.setTextColor(event.state == 1 || event.state == 2 ? Color.parseColor("#00C873") : event.state == 4 ? Color.parseColor("#FA7800") : event.state == 0 ? Color.parseColor("#418CD2") : Color.parseColor("#DC5041"));
        }

        @Override
        public int getItemCount() {
            // Reads the shared list directly, so the count changes as soon as changeDuration
            // refills it.
            return allBlocksFiltered.size();
        }
    }

        /**
         * A member of the fragment rather than of the adapter, so it can be used as the adapter's
         * holder type; it caches the four row views once per inflated row.
         */
        class ViewHolderFilters extends RecyclerView.ViewHolder {
            TextView textViewIni,textViewFin,textViewDisp;
            ImageView imageViewDisp;

            public ViewHolderFilters(View itemView) {
                super(itemView);

                textViewIni =  (TextView) itemView.findViewById(R.id.textViewIni);
                textViewFin = (TextView) itemView.findViewById(R.id.textViewFin);
                textViewDisp = (TextView) itemView.findViewById(R.id.textViewDisp);
                imageViewDisp = (ImageView) itemView.findViewById(R.id.imageViewDisp);

            }
        }

}

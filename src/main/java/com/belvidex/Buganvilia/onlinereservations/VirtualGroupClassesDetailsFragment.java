/*
 * Shows one group class in detail and lets the member book or cancel it, join or leave its waiting
 * list, and book, open or leave its live stream. onCreateView reads the arguments and picks a
 * mode: mode 1 draws a booked class from the JSON objects info and reservesInfo, and mode 2 draws
 * a ClassesItem and adds the booking buttons through setButtonsLayout. Each action posts JSON
 * through RestClient with the token kept in shared preferences. The screen is then redrawn with
 * setLayout(2), using either a fresh ClassesItem from the reply or the class-list screen found in
 * the activity's fragment stack.
 */
package com.belvidex.Buganvilia.onlinereservations;

import static com.belvidex.Buganvilia.library.LayoutUtilities.loadImageWithGlide;
import static com.belvidex.Buganvilia.library.LayoutUtilities.setDynamicPaddingWidthFixedWidth;
import static com.belvidex.Buganvilia.library.LayoutUtilities.setLeftDrawable;
import static com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity.getMyLocale;
import static com.belvidex.Buganvilia.onlinereservations.VirtualGymListClassesActivity.setDisableWaitingRequest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomProgressDialog;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymListClassesActivity.ClassesItem;
import com.belvidex.Buganvilia.schedule.VirtualGymScheduleFragment;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGroupClassesDetailsFragment extends Fragment {

    MainActivity mainActivity;

    View viewHorizontalLabel, textViewOnline1Sep, textViewRes1Sep;

    TextView textViewLocal, textViewDuration, textViewHour, textViewOnline1, textViewRes1,
            textViewOnline2, textViewRes2, textViewLive1, textViewLive2, textViewDesc,
            textViewName, textViewCals, textViewProfName, textViewLive, textViewIntensidade, textViewButtonReserve,
            textViewRemoveReserve, textViewWaitingList, textViewWaitingLiveReserves, textViewTipoPres, textViewTipoOnline;

    ImageView imageViewClassImg, imageViewProf, imageViewCals, imageViewReserveMessage, imageViewIntensidade, imageViewSeeMessage;

    LinearLayout linearLayoutPreReserves, linearLayoutLive, linearLayoutOnline, linearLayoutRes, linearLayoutApply,
            linearLayoutRemoveReserve, linearLayoutApply2, linearLayoutWaitingList, linearLayoutLiveReserves, linearLayoutseeLive;

    RelativeLayout relativeLayoutButtonReserve, relativeLayoutRemoveReserve, relativeLayoutWaitingList, relativeLayoutLiveReserves;

    /**
     * Set only in mode 1. Its duration, hour, labels and id feed setLayout(1) and the removal
     * request built there; it stays null in mode 2.
     */
    VirtualGymScheduleFragment.Item item;
    /**
     * The class shown in mode 2. reload swaps it, and the waiting-list calls change its
     * idPreReservasListaEspera. Every listener built in setButtonsLayout reads this field when
     * clicked, not when built, so a later reload also changes what those listeners send.
     */
    VirtualGymListClassesActivity.ClassesItem item2;
    SharedPreferences prefs;
    /**
     * Single shared progress dialog. Each request method shows it before posting, and the reply
     * paths hide it; a successful booking that goes through reloadGroupClass with a list screen
     * present does not hide it in this class.
     */
    private CustomProgressDialog customProgres;
    /**
     * Paired with DATE_FORMAT_HOUR_MINUTS so the live-removal dialog can shorten a class time, for
     * example "18:30:00" becomes "18:30". If parsing fails, the raw text is kept.
     */
    SimpleDateFormat DATE_FORMAT_HOUR_MINUTS_completo;
    SimpleDateFormat DATE_FORMAT_HOUR_MINUTS;
    /**
     * Fixed width, in dp, handed to setDynamicPaddingWidthFixedWidth for the waiting-list button
     * text.
     */
    int buttonDp = 170;
    /**
     * All of these come from the fragment arguments in onCreateView. They supply the button labels
     * for the waiting list and for the three reservation kinds, and the gym id sent when leaving a
     * live booking.
     */
    String enterWaitingList, leaveWaitingList, idGinasio, namePreReservationButton, nameReservationButton, nameLiveReservationButton;
    Integer color;

    /**
     * Mode 1 sources, parsed from argument strings. Each stays null when its argument is missing
     * or is not valid JSON.
     */
    JSONObject reservesInfo, info;

    /**
     * Binds every view field and builds the formatters and prefs. It must run before anything
     * reads a view field, because those fields start out null. It also uses mainActivity, which
     * onCreateView sets just before calling it.
     */
    private void importarAssets(View view) {
        DATE_FORMAT_HOUR_MINUTS_completo = new SimpleDateFormat("HH:mm:ss", getMyLocale());
        DATE_FORMAT_HOUR_MINUTS = new SimpleDateFormat("HH:mm", getMyLocale());
        // numSocio and accessToken are read from this preferences file. Most request methods
        // reopen the same file in a local variable; addToWaitingList and makePreReserve read
        // numSocio through this field.
        prefs = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE);
        customProgres = CustomProgressDialog.getInstance();
        /*****coneçao dos assets******/

        viewHorizontalLabel = view.findViewById(R.id.viewHorizontalLabel);
        textViewLocal = (TextView) view.findViewById(R.id.textViewLocal);
        textViewDuration = (TextView) view.findViewById(R.id.textViewDuration);
        textViewHour = (TextView) view.findViewById(R.id.textViewHour);
        textViewOnline1 = (TextView) view.findViewById(R.id.textViewOnline1);
        textViewOnline1Sep = (View) view.findViewById(R.id.textViewOnline1Sep);
        textViewOnline2 = (TextView) view.findViewById(R.id.textViewOnline2);
        textViewRes1 = (TextView) view.findViewById(R.id.textViewRes1);
        textViewRes1Sep = (View) view.findViewById(R.id.textViewRes1Sep);
        textViewRes2 = (TextView) view.findViewById(R.id.textViewRes2);
        textViewLive1 = (TextView) view.findViewById(R.id.textViewLive1);
        textViewLive2 = (TextView) view.findViewById(R.id.textViewLive2);
        imageViewClassImg = (ImageView) view.findViewById(R.id.imageViewClassImg);
        imageViewProf = (ImageView) view.findViewById(R.id.imageViewProf);
        imageViewCals = (ImageView) view.findViewById(R.id.imageViewCals);
        textViewProfName = (TextView) view.findViewById(R.id.textViewProfName);
        textViewDesc = (TextView) view.findViewById(R.id.textViewDesc);
        linearLayoutLive = (LinearLayout) view.findViewById(R.id.linearLayoutLive);
        textViewLive = (TextView) view.findViewById(R.id.textViewLive);
        textViewName = (TextView) view.findViewById(R.id.textViewName);
        textViewCals = (TextView) view.findViewById(R.id.textViewCals);
        textViewIntensidade = (TextView) view.findViewById(R.id.textViewIntensidade);
        imageViewIntensidade = (ImageView) view.findViewById(R.id.imageViewIntensidade);

        linearLayoutPreReserves = (LinearLayout) view.findViewById(R.id.linearLayoutPreReserves);
        linearLayoutOnline = (LinearLayout) view.findViewById(R.id.linearLayoutOnline);
        linearLayoutRes = (LinearLayout) view.findViewById(R.id.linearLayoutRes);

        relativeLayoutButtonReserve = (RelativeLayout) view.findViewById(R.id.relativeLayoutButtonReserve);
        textViewButtonReserve = (TextView) view.findViewById(R.id.textViewButtonReserve);

        linearLayoutRemoveReserve = (LinearLayout) view.findViewById(R.id.linearLayoutRemoveReserve);

        linearLayoutApply = (LinearLayout) view.findViewById(R.id.linearLayoutApply);
        linearLayoutApply2 = (LinearLayout) view.findViewById(R.id.linearLayoutApply2);
        relativeLayoutRemoveReserve = (RelativeLayout) view.findViewById(R.id.relativeLayoutRemoveReserve);
        textViewRemoveReserve = (TextView) view.findViewById(R.id.textViewRemoveReserve);


        imageViewReserveMessage = (ImageView) view.findViewById(R.id.imageViewReserveMessage);

        linearLayoutWaitingList = (LinearLayout) view.findViewById(R.id.linearLayoutWaitingList);
        relativeLayoutWaitingList = (RelativeLayout) view.findViewById(R.id.relativeLayoutWaitingList);
        textViewWaitingList = (TextView) view.findViewById(R.id.textViewWaitingList);

        imageViewSeeMessage = (ImageView) view.findViewById(R.id.imageViewSeeMessage);
        linearLayoutLiveReserves = (LinearLayout) view.findViewById(R.id.linearLayoutLiveReserves);
        relativeLayoutLiveReserves = (RelativeLayout) view.findViewById(R.id.relativeLayoutLiveReserves);
        textViewWaitingLiveReserves = (TextView) view.findViewById(R.id.textViewWaitingLiveReserves);

        linearLayoutseeLive = (LinearLayout) view.findViewById(R.id.linearLayoutseeLive);

        textViewTipoPres = (TextView) view.findViewById(R.id.textViewTipoPres);
        textViewTipoOnline = (TextView) view.findViewById(R.id.textViewTipoOnline);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.group_classes_details_new, container, false);

        // The cast ties this fragment to MainActivity, whose getSafeString, fragmentsStack and
        // fragment helpers are used throughout. It must come before importarAssets, which reads
        // mainActivity.
        mainActivity = (MainActivity) getActivity();

        importarAssets(view);


        // Without arguments neither item nor item2 is set, so setLayout never runs and the views
        // keep their layout defaults, apart from the rows hidden below.
        if (getArguments() != null) {
            try {
                item = getArguments().getParcelable("item");

                try {
                    // info is parsed before reservesInfo, so a failure on info leaves both null.
                    // An invalid string lands in one of the two catch blocks, and the outer empty
                    // catch swallows any other exception.
                    info = new JSONObject(getArguments().getString("info", null));
                    reservesInfo = new JSONObject(getArguments().getString("reservesInfo", null));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } catch (Exception ex) {

            }
            // Resource defaults for the three reservation button labels. They survive only if an
            // exception stops the next block before the argument reads.
            namePreReservationButton = mainActivity.getSafeString(R.string.list_pt_reservations_3);
            nameReservationButton = mainActivity.getSafeString(R.string.list_pt_reservations_8);
            nameLiveReservationButton = mainActivity.getSafeString(R.string.list_pt_reservations_4);

            try {
                item2 = getArguments().getParcelable("item2");

                enterWaitingList = getArguments().getString("enterWaitingList");
                leaveWaitingList = getArguments().getString("leaveWaitingList");
                // Bundle.getString returns null for an absent key, so each of these reads replaces
                // the resource default above with null when the caller did not pass that key.
                namePreReservationButton = getArguments().getString("namePreReservationButton");
                nameReservationButton = getArguments().getString("nameReservationButton");
                nameLiveReservationButton = getArguments().getString("nameLiveReservationButton");
                idGinasio = getArguments().getString("idGinasio");
                // getInt returns 0 when the key is absent.
                color = getArguments().getInt("color");

            } catch (Exception ex) {

            }
        }

        // The live rows and the type labels start hidden. Only setButtonsLayout, in mode 2, can
        // show them again.
        linearLayoutseeLive.setVisibility(View.GONE);
        linearLayoutLiveReserves.setVisibility(View.GONE);

        textViewTipoPres.setVisibility(View.GONE);
        textViewTipoOnline.setVisibility(View.GONE);


        // item wins when both items are present, so mode 1 is chosen even if item2 was also
        // passed.
        if (item != null) {
            try {
                setLayout(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (item2 != null) {
            try {
                setLayout(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * Fills the shared views from one of two sources, then finishes with mode-specific buttons.
     * where 1 reads info, reservesInfo and item; where 2 reads item2 and ends in setButtonsLayout.
     * reload and updateWaitListId call this again, so it runs many times on the same views. A
     * JSONException from a missing key in mode 1 reaches the caller, which only prints it, leaving
     * the views partly filled.
     */
    private void setLayout(int where) throws JSONException {
        String local = "";
        String duration = "";
        String hour = "", label1 = "", label2 = "";
        String descricao_breve = "", onlineReservasTotal = "", onlineReservasLotacao = "";
        String gastoCalorico = null;
        // "0" matches none of the Roman codes tested below, so mode 1 shows an intensity only
        // through the numeric intensidade.
        String codeIntensidade = "0";
        String image = "";
        String imageProf = "";
        int intensidade = 0;

        String totalPreReservas = "", lotacaoTotalPreReservas = "";
        String totalReservas = "", lotacaoTotal = "";

        // Only mode 2 assigns this, so in mode 1 it stays 0 and the live row below is always
        // hidden.
        int liveLinksLength = 0;


        if (where == 1) {
            local = info.getString("estudio");
            totalPreReservas = reservesInfo.getString("totalPreReservas");
            lotacaoTotalPreReservas = reservesInfo.getString("lotacaoPreReservas");
            totalReservas = reservesInfo.getString("totalReservas");
            lotacaoTotal = reservesInfo.getString("lotacaoTotal");
            onlineReservasTotal = reservesInfo.getString("totalReservasOnline");
            onlineReservasLotacao = reservesInfo.getString("lotacaoTotalOnline");

            descricao_breve = info.getString("descricao_breve");

            try {
                // Calories show only above 100. A value of 80 leaves gastoCalorico null and hides
                // the calorie views, while 350 is formatted into the label. A missing or
                // non-numeric value is swallowed and also hides them.
                if (info.getInt("cals") > 100) {
                    gastoCalorico = String.format(mainActivity.getSafeString(R.string.cals_label_format), info.getString("cals"));
                }
            } catch (Exception ex) {

            }

            // Expected range is 1 to 4. Any other non-zero value leaves the intensity text and
            // icon as they were, since the chain below has no final else.
            intensidade = info.getInt("intensidade");
            // Image URLs are built as prefix + file name + ".jpg"; the professor photo uses the
            // employee number as its file name.
            image = Constants.AMAZON_USER_IMAGES_URL_GROUP_CLASSES + info.getString("nome_imagem") + ".jpg";
            imageProf = Constants.AMAZON_USER_IMAGES_URL_PROF + info.getString("numFuncionario") + ".jpg";
            duration = item.duration;
            hour = String.valueOf(item.hour);
            label1 = String.valueOf(item.label1);
            label2 = String.valueOf(item.label2);

        } else if (where == 2) {
            local = item2.localAtividade;
            totalPreReservas = item2.totalPreReservas;
            lotacaoTotalPreReservas = item2.lotacaoTotalPreReservas;
            totalReservas = item2.totalReservas;
            lotacaoTotal = item2.lotacaoTotal;
            onlineReservasTotal = item2.totalReservasOnline;
            onlineReservasLotacao = item2.lotacaoTotalOnline;

            descricao_breve = item2.descricao_breve;

            liveLinksLength = item2.liveLinks.size();
            try {
                // Same rule as mode 1: the text must parse as an int greater than 100, so an empty
                // or non-numeric gasto_calorico hides the calorie views.
                if (Integer.parseInt(item2.gasto_calorico) > 100) {
                    gastoCalorico = String.format(mainActivity.getSafeString(R.string.cals_label_format), item2.gasto_calorico);
                }
            } catch (Exception ex) {

            }

            // Mode 2 gives intensity as a Roman code ("I" to "IV"). intensidade stays 0, so the
            // code branch below decides.
            codeIntensidade = item2.code;
            image = Constants.AMAZON_USER_IMAGES_URL_GROUP_CLASSES + item2.nome_imagem + ".jpg";
            imageProf = Constants.AMAZON_USER_IMAGES_URL_PROF + item2.numFuncionario + ".jpg";
            duration = item2.duracao;
            hour = String.valueOf(item2.hora);
            label1 = String.valueOf(item2.nomeAtividade);
            label2 = String.valueOf(item2.professorResponsavel);
        }

        // The live row is hidden when online capacity is the literal "0" or there are no live
        // links. In mode 1 the second test always holds.
        if (onlineReservasLotacao.equals("0") || liveLinksLength == 0) {
            linearLayoutLive.setVisibility(View.GONE);
            textViewLive.setVisibility(View.GONE);
        } else {
            linearLayoutLive.setVisibility(View.VISIBLE);
            textViewLive.setVisibility(View.VISIBLE);
        }

        textViewLocal.setText(local);
        textViewOnline1.setText(totalPreReservas);
        // The separator shows only when both numbers exist. With totalPreReservas "5" and an empty
        // capacity, just "5" is shown with no separator.
        textViewOnline1Sep.setVisibility(totalPreReservas.equals("") || lotacaoTotalPreReservas.equals("") ? View.GONE : View.VISIBLE);
        // The row is only ever hidden here, never set back to VISIBLE. A row hidden on one pass
        // stays hidden on later redraws in the same view.
        if (totalPreReservas.equals("") && lotacaoTotalPreReservas.equals("")) {
            linearLayoutOnline.setVisibility(View.GONE);
        }
        textViewOnline2.setText(lotacaoTotalPreReservas);

        textViewRes1.setText(totalReservas);
        // An empty count hides both the count and its separator but leaves the capacity text; the
        // whole row goes only when both are empty.
        textViewRes1.setVisibility(totalReservas.equals("") ? View.GONE : View.VISIBLE);
        textViewRes1Sep.setVisibility(totalReservas.equals("") ? View.GONE : View.VISIBLE);
        textViewRes2.setText(lotacaoTotal);

        if (totalReservas.equals("") && lotacaoTotal.equals("")) {
            linearLayoutRes.setVisibility(View.GONE);
        }

        textViewLive1.setText(onlineReservasTotal);
        textViewLive2.setText(onlineReservasLotacao);

        textViewDesc.setText(descricao_breve);

        // INVISIBLE rather than GONE keeps the calorie slot's space, so the layout does not shift
        // when calories are missing.
        if (gastoCalorico != null) {
            textViewCals.setText(gastoCalorico);
            imageViewCals.setVisibility(View.VISIBLE);
            textViewCals.setVisibility(View.VISIBLE);
        } else {
            imageViewCals.setVisibility(View.INVISIBLE);
            textViewCals.setVisibility(View.INVISIBLE);
        }
        // A non-zero numeric intensity (mode 1) takes precedence. Otherwise the Roman code picks
        // the same four text and icon pairs.
        if (intensidade != 0) {
            if (intensidade == 1) {
                textViewIntensidade.setText(R.string.int_baixa);
                imageViewIntensidade.setImageResource(R.drawable.intensidade1);
            } else if (intensidade == 2) {
                textViewIntensidade.setText(R.string.int_moderada);
                imageViewIntensidade.setImageResource(R.drawable.intensidade2);
            } else if (intensidade == 3) {
                textViewIntensidade.setText(R.string.int_moderada_alta);
                imageViewIntensidade.setImageResource(R.drawable.intensidade3);
            } else if (intensidade == 4) {
                textViewIntensidade.setText(R.string.int_alta);
                imageViewIntensidade.setImageResource(R.drawable.intensidade4);
            }

        } else {
            if (codeIntensidade.equals("I")) {
                textViewIntensidade.setText(R.string.int_baixa);
                imageViewIntensidade.setImageResource(R.drawable.intensidade1);
            } else if (codeIntensidade.equals("II")) {
                textViewIntensidade.setText(R.string.int_moderada);
                imageViewIntensidade.setImageResource(R.drawable.intensidade2);
            } else if (codeIntensidade.equals("III")) {
                textViewIntensidade.setText(R.string.int_moderada_alta);
                imageViewIntensidade.setImageResource(R.drawable.intensidade3);
            } else if (codeIntensidade.equals("IV")) {
                textViewIntensidade.setText(R.string.int_alta);
                imageViewIntensidade.setImageResource(R.drawable.intensidade4);
            }
        }


        RequestOptions myOption = new RequestOptions()
                .centerCrop();

        // In mode 2 the media timestamp becomes Glide's cache signature, so a changed timestamp
        // forces a fresh download instead of the cached image under the same URL.
        if (item2 != null) {
            myOption = new RequestOptions()
                    .centerCrop().signature(new ObjectKey((item2.ultimaAlteracaoMedia)));
        }
        loadImageWithGlide(mainActivity, R.drawable.no_image_conteudos, image, imageViewClassImg, myOption);


        // Mode 1 reuses the plain centre-crop options for the professor photo; mode 2 replaces
        // them with a signature keyed on the photo's own timestamp.
        RequestOptions myOption2 = myOption;

        if (item2 != null) {
            myOption2 = new RequestOptions()
                    .centerCrop().signature(new ObjectKey((item2.ultimaAlteracaoFotoProf)));
        }
        loadImageWithGlide(mainActivity, R.drawable.userhome, imageProf, imageViewProf, myOption2);

        // Apostrophes are stripped from the minute count, so "45'" becomes "45 min.".
        textViewDuration.setText(duration.replace("'", "") + " min.");
        textViewName.setText(label1);

        // Builds a start–end range. Hour "18:30" (extra fields after the minutes are ignored) with
        // duration "45'" gives "18:30 - 19:15". Text without a colon or with non-numeric parts
        // throws and falls back to the raw hour.
        try {
            Calendar cal1 = Calendar.getInstance();
            cal1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour.split(":")[0]));
            cal1.set(Calendar.MINUTE, Integer.parseInt(hour.split(":")[1]));

            Calendar cal2 = Calendar.getInstance();
            cal2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour.split(":")[0]));
            cal2.set(Calendar.MINUTE, Integer.parseInt(hour.split(":")[1]));
            // Calendar.add carries into the next day, so a 23:30 start with 45 minutes shows
            // "23:30 - 00:15".
            cal2.add(Calendar.MINUTE, Integer.parseInt(duration.replace("'", "")));


            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", getMyLocale());
            textViewHour.setText(String.format("%s - %s", simpleDateFormat.format(cal1.getTime()), simpleDateFormat.format(cal2.getTime())));
        } catch (Exception ex) {
            textViewHour.setText(hour);
        }

        textViewProfName.setText(label2);

        // Puts the professor icon to the left of the name; 35 is the size passed to
        // setLeftDrawable.
        setLeftDrawable(mainActivity, textViewProfName, R.drawable.prof_group_class, 35);

        // Mode 1 shows a class that is already booked: it offers only the remove button and the
        // registration-info icon, and the pre-reserve and waiting-list rows are hidden.
        if (where == 1) {
            Date currentTime = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getMyLocale());
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd", getMyLocale());
            try {
                // If dataInicio does not parse, the whole block is skipped. The apply and remove
                // rows keep their layout defaults, and no remove listener is attached.
                Date parsedDate = dateFormat.parse(reservesInfo.getString("dataInicio"));
                linearLayoutApply.setVisibility(View.VISIBLE);
                linearLayoutRemoveReserve.setVisibility(View.VISIBLE);

                imageViewSeeMessage.setVisibility(View.INVISIBLE);
                linearLayoutPreReserves.setVisibility(View.GONE);
                linearLayoutWaitingList.setVisibility(View.GONE);


                String mensagem;

                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getMyLocale());
                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy '-' HH:mm", getMyLocale());

                    // modoPreReserva "0" selects the list_pt_reservations_9 wording; any other
                    // value selects list_pt_reservations_10. Mode 2 makes the same choice from the
                    // global ConstantsNew.modoPreReserva.
                    String modoPreReserva = reservesInfo.getString("modoPreReserva");
                    // A data_registo that fails to parse throws ParseException, which this inner
                    // catch does not handle. It goes to the outer catch, so the remove listener
                    // further down is then not attached.
                    Date date2 = sdf.parse(reservesInfo.getString("data_registo"));
                    String finalDate = sdf2.format(date2);
                    mensagem = mainActivity.getSafeString(R.string.label_registed_at) + " " + finalDate;
                    imageViewReserveMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String reserva = "";
                            if (modoPreReserva.equals("0"))
                                reserva = mainActivity.getSafeString(R.string.list_pt_reservations_9);
                            else
                                reserva = mainActivity.getSafeString(R.string.list_pt_reservations_10);
                            new CustomDialog(mainActivity, String.format(mainActivity.getSafeString(R.string.reserv_added_label), reserva), mensagem)
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }
                    });

                    if (modoPreReserva.equals("0"))
                        textViewRemoveReserve.setText(mainActivity.getSafeString(R.string.remove_label) + mainActivity.getSafeString(R.string.list_pt_reservations_9));
                    else
                        textViewRemoveReserve.setText(mainActivity.getSafeString(R.string.remove_label) + mainActivity.getSafeString(R.string.list_pt_reservations_10));
                } catch (JSONException e) {
                    // When modoPreReserva or data_registo is absent, the label falls back to the
                    // list_pt_reservations_9 wording and the info icon gets no listener.
                    textViewRemoveReserve.setText(mainActivity.getSafeString(R.string.remove_label) + mainActivity.getSafeString(R.string.list_pt_reservations_9));
                }

                // Keeps only the day part of dataInicio, in yyyy-MM-dd form, which is the
                // data_atividade format the removal request sends.
                final String data_atividade = dateFormat2.format(parsedDate);

                relativeLayoutRemoveReserve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym",
                                Context.MODE_PRIVATE);
                        // Passes null as the ClassesItem. desmarcarPreReserva treats null as the
                        // cue to close this screen after a successful removal instead of only
                        // refreshing it.
                        desmarcarPreReserva(data_atividade, prefs.getString("numSocio", ""), String.valueOf(item.id), null);
                    }
                });


            } catch (ParseException e) {
                e.printStackTrace();
            }
            color = ContextCompat.getColor(mainActivity, R.color.gp_blue);
            viewHorizontalLabel.setBackgroundColor(color);
        } else {
            setButtonsLayout();
        }
    }

    /**
     * Mode 2 only: reads item2 and the global ConstantsNew.modoPreReserva, and sets the type
     * labels, the pre-reservation or remove button, the waiting-list button, the mobile booking
     * block and the live booking button. The header bar colour is set by whichever branch runs
     * last. At the end it attaches click listeners to the reserve, remove and waiting-list buttons
     * whether or not they are visible.
     */
    private void setButtonsLayout() {
        // An empty or zero in-person capacity hides the in-person label. A non-numeric value
        // throws from parseInt, which nothing here catches.
        if (!item2.lotacaoTotal.equals("") && Integer.parseInt(item2.lotacaoTotal) != 0) {
            textViewTipoPres.setVisibility(View.VISIBLE);
        } else {
            textViewTipoPres.setVisibility(View.GONE);
        }

        if (!item2.lotacaoTotalOnline.equals("") && Integer.parseInt(item2.lotacaoTotalOnline) != 0 && item2.liveLinks.size() != 0) {
            textViewTipoOnline.setVisibility(View.VISIBLE);
        } else {
            textViewTipoOnline.setVisibility(View.GONE);
        }

        // The in-person label survives only when the online label is also shown. Present-only
        // gives no labels, online-only shows just the online label, and both show both.
        if (textViewTipoPres.getVisibility() != View.VISIBLE || textViewTipoOnline.getVisibility() != View.VISIBLE) {
            textViewTipoPres.setVisibility(View.GONE);
        }

        //primeiro botao
        imageViewSeeMessage.setVisibility(View.INVISIBLE);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy '-' HH:mm", getMyLocale());
        final int colorPre = ContextCompat.getColor(mainActivity, R.color.gp_green);
        // Pre-reservation capacity of 0 or less hides every booking control. An empty string is
        // treated as "no limit given" and goes to the else branch.
        if (!item2.lotacaoTotalPreReservas.equals("") && Integer.parseInt(item2.lotacaoTotalPreReservas) <= 0) {
            linearLayoutPreReserves.setVisibility(View.GONE);
            linearLayoutRemoveReserve.setVisibility(View.GONE);
            linearLayoutWaitingList.setVisibility(View.GONE);
            imageViewSeeMessage.setVisibility(View.INVISIBLE);
        } else {
            linearLayoutPreReserves.setVisibility(View.GONE);
            linearLayoutRemoveReserve.setVisibility(View.GONE);
            linearLayoutWaitingList.setVisibility(View.GONE);
            imageViewSeeMessage.setVisibility(View.INVISIBLE);
            // The literal text "null", not a Java null, marks "no booking yet". Any other value is
            // a registration time, so the remove button is offered.
            if (!item2.dataRegistoReserva.equals("null")) {
                linearLayoutRemoveReserve.setVisibility(View.VISIBLE);
                int color = ContextCompat.getColor(mainActivity, R.color.gp_blue);
                viewHorizontalLabel.setBackgroundColor(color);
                if (ConstantsNew.modoPreReserva == 0) {

                    textViewRemoveReserve.setText(mainActivity.getSafeString(R.string.remove_label) + mainActivity.getSafeString(R.string.list_pt_reservations_9));
                } else {
                    textViewRemoveReserve.setText(mainActivity.getSafeString(R.string.remove_label) + mainActivity.getSafeString(R.string.list_pt_reservations_10));
                }
                try {
                    // The registration time is reformatted from "yyyy-MM-dd HH:mm:ss" to
                    // "dd/MM/yyyy - HH:mm" for the info dialog. A parse failure leaves the info
                    // icon without a listener.
                    Date date2 = dateFormat.parse(item2.dataRegistoReserva);
                    String finalDate = sdf2.format(date2);


                    String mensagem = mainActivity.getSafeString(R.string.label_registed_at) + " " + finalDate;
                    imageViewReserveMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String reserva = "";
                            if (ConstantsNew.modoPreReserva == 0)
                                reserva = mainActivity.getSafeString(R.string.list_pt_reservations_9);
                            else
                                reserva = mainActivity.getSafeString(R.string.list_pt_reservations_10);
                            new CustomDialog(mainActivity, String.format(mainActivity.getSafeString(R.string.reserv_added_label), reserva), mensagem)
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }
                    });
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Not booked: a green header and the reserve button when booking is open now.
                // Otherwise a grey header, with the info icon shown only if there is a message
                // other than "" or "null".
                if (item2.canPreReservateGroupClassNow) {
                    linearLayoutPreReserves.setVisibility(View.VISIBLE);
                    int color = ContextCompat.getColor(mainActivity, R.color.gp_green);
                    viewHorizontalLabel.setBackgroundColor(color);
                    if (ConstantsNew.modoPreReserva == 0) {
                        textViewButtonReserve.setText(namePreReservationButton);
                    } else {
                        textViewButtonReserve.setText(nameReservationButton);
                    }
                } else {
                    imageViewSeeMessage.setVisibility((item2.canPreReservateGroupClassNowMessage.equals("") ||
                            item2.canPreReservateGroupClassNowMessage.equals("null")) ? View.INVISIBLE : View.VISIBLE);
                    final int color = Color.parseColor("#d2d2d2");
                    viewHorizontalLabel.setBackgroundColor(color);
                    imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.group_classes_map_label), item2.canPreReservateGroupClassNowMessage)
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }
                    });
                }
            }

            // The waiting-list row starts hidden and is reconsidered only when the class is not
            // booked and the item asks for the button.
            linearLayoutWaitingList.setVisibility(View.GONE);
            if (item2.dataRegistoReserva.equals("null")) {
                if (item2.showWaitingListButton) {
                    imageViewSeeMessage.setVisibility((item2.canPreReservateGroupClassNowMessage.equals("") ||
                            item2.canPreReservateGroupClassNowMessage.equals("null")) ? View.INVISIBLE : View.VISIBLE);
                    imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new CustomDialog(mainActivity, "", item2.canPreReservateGroupClassNowMessage)
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }
                    });
                    linearLayoutWaitingList.setVisibility(View.VISIBLE);
                    // An idPreReservasListaEspera of 0 means not on the list and offers "enter".
                    // Any other id, including the placeholder 1 set by addToWaitingList before the
                    // reply, offers "leave" with darker colours.
                    if (item2.idPreReservasListaEspera == 0) {
                        textViewWaitingList.setText(enterWaitingList);
                        textViewWaitingList.setTextColor(Color.parseColor("#000000"));
                        relativeLayoutWaitingList.setBackgroundResource(R.drawable.background_cornered_classes_grey);
                        viewHorizontalLabel.setBackgroundColor(Color.parseColor("#DC5041"));
                    } else {
                        textViewWaitingList.setText(leaveWaitingList);
                        textViewWaitingList.setTextColor(Color.parseColor("#ffffff"));
                        relativeLayoutWaitingList.setBackgroundResource(R.drawable.background_cornered_classes_dark_grey2);
                        viewHorizontalLabel.setBackgroundColor(Color.parseColor("#FA7800"));
                    }
                }
                // Runs whenever the class is not booked, even when the waiting-list row stayed
                // hidden.
                setDynamicPaddingWidthFixedWidth(mainActivity, textViewWaitingList, buttonDp);
            }


            Date currentTime = new Date();
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd", getMyLocale());
            SimpleDateFormat sdf2Out = new SimpleDateFormat("dd-MM-yyyy", getMyLocale());
            String myDay = dateFormat2.format(currentTime);

            // Applies only when a mobile booking block date is set and nothing is booked yet.
            if (!item2.dataBloqueioPreReservasMobile.equals("null") && !item2.dataBloqueioPreReservasMobile.equals("") && item2.dataRegistoReserva.equals("null")) {
                try {
                    Date date2 = dateFormat2.parse(item2.dataBloqueioPreReservasMobile);
                    String finalDateFinal = sdf2Out.format(date2);
                    // The block date is parsed to midnight at the start of that day, so booking
                    // stays blocked until that day begins.
                    if (currentTime.before(date2)) {
                        // Replaces a visible reserve button with the info icon, whose dialog shows
                        // the block date as dd-MM-yyyy. If the button was already hidden, nothing
                        // changes.
                        if (linearLayoutPreReserves.getVisibility() == View.VISIBLE) {
                            linearLayoutPreReserves.setVisibility(View.GONE);
                            imageViewSeeMessage.setVisibility(View.VISIBLE);
                            imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new CustomDialog(mainActivity, "", String.format(mainActivity.getSafeString(R.string.custom_list_view_classes_adapter_8), finalDateFinal))
                                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                            .showDialog();
                                }
                            });
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


        }

        // Resets the live label and the see-live row on every redraw before the booking state
        // below decides them again.
        textViewWaitingLiveReserves.setText(nameLiveReservationButton);
        linearLayoutseeLive.setVisibility(View.GONE);
        linearLayoutseeLive.setOnClickListener(null);
        try {
            // An empty or non-numeric online capacity makes parseInt throw. The catch below then
            // hides the live section the same way as a zero capacity.
            if (Integer.parseInt(item2.lotacaoTotalOnline) != 0 && item2.liveLinks.size() != 0) {
                linearLayoutLiveReserves.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayoutLiveReserves.getLayoutParams();
                // No live booking id, or a "null" registration text, means not booked: a dark red
                // button that books through reservLive.
                if (item2.fk_idReservasAtividadeGrupoLive == 0 || item2.dataRegistoReservaLive.equals("null")) {
                    relativeLayoutLiveReserves.setBackgroundResource(R.drawable.background_cornered_classes_dark_red);
                    relativeLayoutLiveReserves.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reservLive(item2);
                        }
                    });
                } else {
                    // When already booked, the see-live row also calls reservLive. Its reply may
                    // then open the stream links through openLive.
                    linearLayoutseeLive.setVisibility(View.VISIBLE);
                    linearLayoutseeLive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reservLive(item2);
                        }
                    });
                    int color = ContextCompat.getColor(mainActivity, R.color.gp_blue);
                    viewHorizontalLabel.setBackgroundColor(color);


                    relativeLayoutLiveReserves.setBackgroundResource(R.drawable.background_cornered_classes_blue);


                    // The button label becomes the remove prefix plus the live reservation name,
                    // and the same text is the confirmation dialog's title.
                    String tilte = mainActivity.getSafeString(R.string.remove_label) + ((nameLiveReservationButton));

                    textViewWaitingLiveReserves.setText(tilte);


                    relativeLayoutLiveReserves.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String remove = mainActivity.getSafeString(R.string.remove_label);
                            String reserva = nameLiveReservationButton.toLowerCase();


                            String hora = item2.hora;
                            try {
                                Date date2 = DATE_FORMAT_HOUR_MINUTS_completo.parse(item2.hora);
                                hora = DATE_FORMAT_HOUR_MINUTS.format(date2);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            String reserveMessage = String.format(mainActivity.getSafeString(R.string.remove_reserve_label), reserva.toLowerCase(getMyLocale()), item2.nomeAtividade, hora);

                            // The labels, backgrounds and listeners lists are filled in the same
                            // order, one entry per button: red remove first, then black cancel.
                            // _construct then rebuilds the dialog from them.
                            final CustomDialog dialog2 = new CustomDialog(mainActivity, tilte, reserveMessage);

                            ArrayList<String> labels = new ArrayList<>();
                            ArrayList<Integer> backgrounds = new ArrayList<>();
                            ArrayList<View.OnClickListener> listeners = new ArrayList<>();

                            labels.add(remove);
                            backgrounds.add(R.drawable.solid_button_background_red);
                            listeners.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym",
                                            Context.MODE_PRIVATE);
                                    // Sends the class's id_funcionariosAtividadesGrupo.
                                    // desmarcarReservaLive takes the live booking id from the item
                                    // itself.
                                    desmarcarReservaLive(item2.data_atividade, prefs.getString("numSocio", ""), item2.id_funcionariosAtividadesGrupo, item2);

                                    dialog2.hideDialog();
                                }
                            });

                            labels.add(getString(R.string.cancel));
                            backgrounds.add(R.drawable.solid_button_background_black);
                            listeners.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog2.hideDialog();
                                }
                            });
                            dialog2._construct(mainActivity, tilte, reserveMessage, null, null, null, null,
                                    0, labels, backgrounds, listeners);

                            dialog2.showDialog();
                        }
                    });
                }

                // The layout params are read and set back without change, which leaves the
                // button's layout as it was.
                relativeLayoutLiveReserves.setLayoutParams(params);

            } else {
                // Clearing the listener stops a hidden live button from acting if it becomes
                // visible again without a new listener.
                linearLayoutLiveReserves.setVisibility(View.GONE);
                relativeLayoutLiveReserves.setOnClickListener(null);
            }
        } catch (Exception ex) {
            linearLayoutLiveReserves.setVisibility(View.GONE);
            relativeLayoutLiveReserves.setOnClickListener(null);
        }

        // Always attached. Whether the member can press it depends only on the visibility of its
        // row, set above.
        relativeLayoutButtonReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makePreReserve(item2, relativeLayoutButtonReserve);
            }
        });

        relativeLayoutRemoveReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", getMyLocale());
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", getMyLocale());


                final String remove = getString(R.string.remove_label);
                // The title and the wording follow the global ConstantsNew.modoPreReserva, as does
                // the remove label set earlier in this method.
                String tilte = ConstantsNew.modoPreReserva == 0 ? mainActivity.getString(R.string.remove_label) + mainActivity.getString(R.string.list_pt_reservations_9) : mainActivity.getString(R.string.remove_label) + mainActivity.getString(R.string.list_pt_reservations_10);
                String reserva = ConstantsNew.modoPreReserva == 0 ? mainActivity.getString(R.string.list_pt_reservations_9) : mainActivity.getString(R.string.list_pt_reservations_10);
                String hora = item2.hora;
                try {
                    Date date = sdf.parse(item2.hora);
                    hora = sdf2.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String reserveMessage = String.format(mainActivity.getString(R.string.remove_reserve_label), reserva.toLowerCase(getMyLocale()), item2.nomeAtividade, hora);

                final CustomDialog dialog2 = new CustomDialog(mainActivity, tilte, reserveMessage);

                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Integer> backgrounds = new ArrayList<>();
                ArrayList<View.OnClickListener> listeners = new ArrayList<>();

                labels.add(remove);
                backgrounds.add(R.drawable.solid_button_background_red);
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym",
                                Context.MODE_PRIVATE);
                        // Reads the day and class id from item2 at confirm time and passes item2,
                        // so a successful removal refreshes this screen rather than closing it.
                        desmarcarPreReserva(item2.data_atividade, prefs.getString("numSocio", ""), item2.id_funcionariosAtividadesGrupo, item2);
                        dialog2.hideDialog();
                    }
                });

                labels.add(mainActivity.getString(R.string.cancel));
                backgrounds.add(R.drawable.solid_button_background_black);
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2.hideDialog();
                    }
                });

                dialog2._construct(mainActivity, tilte, reserveMessage, null, null, null, null,
                        0, labels, backgrounds, listeners);

                dialog2.showDialog();
            }
        });

        relativeLayoutWaitingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks while the button's tag holds Boolean true, so a second tap cannot
                // open another dialog or send a duplicate request.
                if (v.getTag() instanceof Boolean) {
                    if ((Boolean) v.getTag()) {
                        return;
                    }
                }
                // Disabled here and re-enabled on cancel or when the add or remove reply arrives.
                setDisableWaitingRequest(true, v);

                String message;
                String mendatoryButton;
                // The same test picks the message, the button text and, below, the button colour
                // (green to enter, red to leave).
                if (item2.idPreReservasListaEspera == 0) {
                    message = mainActivity.getString(R.string.enter_wait_list);
                    mendatoryButton = mainActivity.getString(R.string.enter_wait_list_button);
                } else {
                    message = mainActivity.getString(R.string.leave_wait_list);
                    mendatoryButton = mainActivity.getString(R.string.leave_wait_list_button);
                }

                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Integer> backgrounds = new ArrayList<>();
                ArrayList<View.OnClickListener> listeners = new ArrayList<>();

                CustomDialog dialog = new CustomDialog(mainActivity, "", message);
                labels.add(mendatoryButton);
                if(item2.idPreReservasListaEspera == 0) {
                    backgrounds.add(R.drawable.solid_button_background_green);
                }else {
                    backgrounds.add(R.drawable.solid_button_background_red);
                }
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Re-reads the waiting-list id when confirmed, so the action matches the
                        // state shown when the dialog opened, unless a redraw changed it
                        // meanwhile.
                        if (item2.idPreReservasListaEspera == 0) {
                            addToWaitingList(item2, v);
                        } else {
                            removeFromWaitingList(item2, v);
                        }
                        dialog.hideDialog();
                    }
                });
                labels.add(mainActivity.getString(R.string.cancel));
                backgrounds.add(R.drawable.solid_button_background_black);
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.hideDialog();
                        setDisableWaitingRequest(false, v);
                    }
                });
                dialog._construct(mainActivity, "", message, null, null, null, null, 0, labels, backgrounds, listeners);
                dialog.showDialog();
            }
        });


    }

    /**
     * Entry point for a new ClassesItem: it replaces the field and redraws in mode 2. The
     * live-booking replies and the class-list screen use it.
     */
    public void reload(VirtualGymListClassesActivity.ClassesItem item2) {
        this.item2 = item2;
        try {
            setLayout(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the live booking. On success the matching class is rebuilt from the reply and
     * redrawn through reload. numfunc carries the member number, and the live booking id is taken
     * from item.
     */
    private void desmarcarReservaLive(final String data_atividade, String numfunc, String fk_idFuncionariosAtividadesGrupo, VirtualGymListClassesActivity.ClassesItem item) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);


        JSONObject jsonParams = new JSONObject();
        // If building the body throws, entity stays null and the post is still sent with no body.
        StringEntity entity = null;
        try {
            jsonParams.put("idReservasAtividadesGrupo", item.fk_idReservasAtividadeGrupoLive);
            jsonParams.put("fk_numSocio", numfunc);
            jsonParams.put("fk_idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
            jsonParams.put("dataAtividade", data_atividade);
            jsonParams.put("fk_idGinasio", idGinasio);
            jsonParams.put("liveReservation", "1");
            jsonParams.put("reloadItemsForTheDay", new JSONObject());

            entity = new StringEntity(jsonParams.toString(), "UTF-8");

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE);
        // When no token is stored, the literal "accessToken" is used. currentToken is static, so
        // it applies to every RestClient call that follows.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL,
                "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int code, Header[] arg1, byte[] responseBody) {

                        // called when response HTTP status is "200 OK"
                        String responseBody1 = new String(responseBody, StandardCharsets.UTF_8);
                        try {
                            JSONObject responseAlt = new JSONObject(responseBody1);
                            // A missing key or a non-numeric value throws and is handled by the
                            // catch below as a communication error.
                            int success = Integer.parseInt(responseAlt
                                    .getString("successRemoveReservationOfClientToActivityGroupClasses"));
                            if (success == 1) {

                                if (responseAlt.has("getAllGroupClassesByClientAndProfile")) {
                                    JSONObject pre = (JSONObject) responseAlt.getJSONObject("getAllGroupClassesByClientAndProfile");

                                    if (pre.has("getAllGroupClassesMap")) {
                                        ClassesItem item2 = null;
                                        JSONArray array = pre.getJSONArray("getAllGroupClassesMap");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject jsonObject = array.getJSONObject(i);
                                            // Finds the refreshed class by comparing
                                            // id_funcionariosAtividadesGrupo as strings. The first
                                            // match wins and the loop stops.
                                            if (jsonObject.getString("id_funcionariosAtividadesGrupo").equals(item.id_funcionariosAtividadesGrupo)) {
                                                // The block date and the consecutive-minutes limit
                                                // are carried over from the old item into the
                                                // rebuilt one.
                                                item2 = VirtualGymListClassesActivity.getClassItemByJson(jsonObject, item.dataBloqueioPreReservasMobile, item.limiteMinutosPreReservasConsecutivas);
                                                break;
                                            }
                                        }
                                        // With no match, the screen is not redrawn, though the
                                        // progress dialog is still hidden below.
                                        if (item2 != null)
                                            reload(item2);
                                    }
                                }

                                customProgres.hideProgress();
                            } else {
                                customProgres.hideProgress();
                                // The title is read only when a message exists. If message is
                                // present but title is not, getString throws and the catch shows
                                // the generic communication error.
                                if (responseAlt.has("message"))
                                    showAlertDialogMessage(responseAlt.getString("title"), responseAlt.getString("message"));
                                else
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            customProgres.hideProgress();
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                        }

                    }

                    @Override
                    public void onFailure(int code, Header[] arg1,
                                          byte[] arg2, Throwable arg3) {

                        // called when response HTTP status is "4XX" (eg.
                        // 401, 403, 404)

                        customProgres.hideProgress();
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    }

                });
    }


    /**
     * Books the live stream (modoReserva 2, desktop 0). On success it either opens the stream
     * links or redraws from the refreshed class in the reply.
     */
    private void reservLive(ClassesItem item) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject jsonParams = new JSONObject();
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE);
        try {
            jsonParams.put("data_atividade", item.data_atividade);
            jsonParams.put("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
            jsonParams.put("numSocio", prefs.getString("numSocio", ""));
            jsonParams.put("desktop", 0);
            jsonParams.put("modoReserva", 2);
            jsonParams.put("reloadItemsForTheDay", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL,
                "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesOnLive",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int code, Header[] arg1, byte[] responseBody) {
                        // The progress dialog is hidden before anything else, so the browser or a
                        // message dialog never opens under it.
                        customProgres.hideProgress();

                        String responseBody1 = new String(responseBody, StandardCharsets.UTF_8);
                        try {
                            JSONObject aux = new JSONObject(responseBody1);
                            // abrir link em browser
                            int result = Integer.parseInt(aux.getString("successAddReservationOfClientToActivityGroupClassesOnLive"));
                            if (result == 1) {
                                // Opening the stream is the default; only an explicit openLive
                                // other than 1 in the reply switches to redrawing instead.
                                int forceOpen = 1;
                                if (aux.has("openLive")) {
                                    forceOpen = aux.getInt("openLive");
                                }

                                if (forceOpen == 1) {
                                    openLive(item);
                                } else {
                                    if (aux.has("getAllGroupClassesByClientAndProfile")) {
                                        JSONObject pre = (JSONObject) aux.getJSONObject("getAllGroupClassesByClientAndProfile");

                                        if (pre.has("getAllGroupClassesMap")) {
                                            ClassesItem item2 = null;
                                            JSONArray array = pre.getJSONArray("getAllGroupClassesMap");
                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject jsonObject = array.getJSONObject(i);
                                                if (jsonObject.getString("id_funcionariosAtividadesGrupo").equals(item.id_funcionariosAtividadesGrupo)) {
                                                    item2 = VirtualGymListClassesActivity.getClassItemByJson(jsonObject, item.dataBloqueioPreReservasMobile, item.limiteMinutosPreReservasConsecutivas);
                                                    break;
                                                }
                                            }
                                            if (item2 != null)
                                                reload(item2);
                                        }
                                    }
                                }
                            } else {
                                // On refusal the server's own message is shown with an empty
                                // title. A missing message key throws into the generic
                                // communication error.
                                showAlertDialogMessage("", aux.getString("messageAddReservationOfClientToActivityGroupClassesOnLive"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                        }
                    }

                    @Override
                    public void onFailure(int code, Header[] arg1, byte[] responseBody, Throwable arg3) {
                        customProgres.hideProgress();
                        // called when response HTTP status is "4XX" (eg.
                        // 401, 403, 404)
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    }
                });
    }

    /**
     * One link opens straight away and several open a chooser; with no links nothing happens. The
     * same item's liveLinks and liveDescs are used, so the chooser assumes the descriptions follow
     * the links' order.
     */
    public void openLive(ClassesItem item) {
        if (item.liveLinks.size() == 1) {
            Uri addToAgenda;
            addToAgenda = Uri.parse(item.liveLinks.get(0));
            try {
                Intent ii = new Intent(Intent.ACTION_VIEW, addToAgenda);
                mainActivity.startActivity(ii);
            } catch (Exception ex) {
                // Failure to start the viewer, for example when no app handles the URI, shows a
                // toast instead of crashing.
                Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
            }
        } else if (item.liveLinks.size() != 0) {


            // Chooser labels come from liveDescs. The tapped index `which` then picks the link at
            // the same position in liveLinks.
            CharSequence[] items = new CharSequence[item.liveDescs.size()];
            for (int i = 0; i < item.liveDescs.size(); i++) {
                items[i] = item.liveDescs.get(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle("Plataformas Disponíveis");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    Uri addToAgenda;
                    addToAgenda = Uri.parse(item.liveLinks.get(which));
                    try {
                        Intent ii = new Intent(Intent.ACTION_VIEW, addToAgenda);
                        mainActivity.startActivity(ii);
                    } catch (Exception ex) {
                        Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
                    }
                }
            });

            builder.show();
        }
    }


    /**
     * Adds the member to the waiting list. The item is set to the placeholder id 1 before posting,
     * so the screen shows "leave" at once. The server id replaces it on success, and it goes back
     * to 0 on refusal, bad reply or failure. Each path re-enables the button through
     * setDisableWaitingRequest.
     */
    public void addToWaitingList(final ClassesItem item, final View v) {
        StringEntity entity = null;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("fk_numSocio", prefs.getString("numSocio", ""));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", getMyLocale());
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH", getMyLocale());
            jsonParams.put("data_atividade", item.data_atividade);
            // The client time is sent down to the hour only, with no minutes, in yyyy-MM-dd HH
            // form.
            jsonParams.put("clientDateTime", dateFormat2.format(Calendar.getInstance().getTime()));
            jsonParams.put("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
            entity = new StringEntity(jsonParams.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Done before the request, so the redraw inside updateWaitListId already shows the leave
        // state while the call is in flight.
        updateWaitListId(item, 1);


        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL,
                "apiGroupClasses.php?method=addClientToWaitingListOfGroupClass",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int code, Header[] arg1, byte[] responseBody) {
                        String responseBody1 = new String(responseBody, StandardCharsets.UTF_8);
                        try {
                            JSONObject responseAlt = new JSONObject(
                                    responseBody1);
                            int success = Integer
                                    .parseInt(responseAlt
                                            .getString("successAddClientToWaitingListOfGroupClass"));

                            if (success == 1) {
                                // When the reply lacks an id, the placeholder 1 remains. That is
                                // still non-zero, so the button keeps offering "leave".
                                if (responseAlt.has("idPreReservasListaEspera")) {
                                    item.idPreReservasListaEspera = responseAlt.getInt("idPreReservasListaEspera");
                                }
                                VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                            } else {
                                // A refusal reads both title and message. If either is missing,
                                // getString throws into the catch, which shows the generic error
                                // and still rolls back.
                                showAlertDialogMessage(responseAlt.getString("title"), responseAlt.getString("message"));
                                VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                                updateWaitListId(item, 0);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                            VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                            updateWaitListId(item, 0);
                        }

                    }

                    @Override
                    public void onFailure(int code, Header[] arg1,
                                          byte[] arg2, Throwable arg3) {
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                        VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                        updateWaitListId(item, 0);
                    }

                });
    }

    /**
     * Sets the waiting-list id, pushes it to the class-list screen if one is found (or asks that
     * screen to reload otherwise), then redraws. The redraw reads the field item2, so it reflects
     * the change only when the argument is that same object.
     */
    private void updateWaitListId(VirtualGymListClassesActivity.ClassesItem item2, int i) {
        item2.idPreReservasListaEspera = i;

        VirtualGymListClassesActivity fragment = getClasseFragment();
        if (fragment != null) {
            fragment.updateWaitListOfItem(item2.id_funcionariosAtividadesGrupo, item2.idPreReservasListaEspera, true);
        } else
            reloadGroupClass(item2);

        try {
            setLayout(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches the activity's fragment stack for a VirtualGymOnlineReservActivity whose
     * newFragment is a VirtualGymListClassesActivity, and returns that list screen or null.
     */
    private VirtualGymListClassesActivity getClasseFragment(){
        VirtualGymListClassesActivity fragment = null;
        try {
            for (Integer key : mainActivity.fragmentsStack.keySet()) {
                for (Fragment item : mainActivity.fragmentsStack.get(key)) {
                    if (item instanceof VirtualGymOnlineReservActivity) {
                        if(((VirtualGymOnlineReservActivity)item).newFragment instanceof VirtualGymListClassesActivity) {
                            fragment = (VirtualGymListClassesActivity) ((VirtualGymOnlineReservActivity) item).newFragment;
                        }
                        // Stops at the first VirtualGymOnlineReservActivity in each list even when
                        // its newFragment is something else, then moves to the next key.
                        break;
                    }
                }
                if(fragment != null){
                    break;
                }
            }
        }catch (Exception ex){}
        return fragment;
    }


    /**
     * Asks the list screen to reload its classes, passing this fragment and the class. Only the
     * paths with no activity or no list screen hide the progress dialog here.
     */
    private void reloadGroupClass(ClassesItem aula) {
        if (mainActivity != null){
            VirtualGymListClassesActivity fragment = getClasseFragment();
            if(fragment != null){
                fragment.getAllClasses(this, aula);
            }else{
                customProgres.hideProgress();
            }
        } else {
            customProgres.hideProgress();
        }
    }

    /**
     * Removes the member from the waiting list. The item is set to 0 before posting; the old id is
     * restored if the server refuses, the reply is bad or the call fails.
     */
    public void removeFromWaitingList(final ClassesItem item2, final View v) {
        StringEntity entity = null;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("idPreReservasListaEspera", item2.idPreReservasListaEspera);
            entity = new StringEntity(jsonParams.toString(), Consts.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saved from the field before updateWaitListId clears it, so any failure path can restore
        // the previous id.
        final int oldid = this.item2.idPreReservasListaEspera;
        updateWaitListId(item2, 0);

        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL,
                "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int code, Header[] arg1, byte[] responseBody) {
                        String responseBody1 = new String(responseBody, StandardCharsets.UTF_8);
                        try {
                            JSONObject responseAlt = new JSONObject(
                                    responseBody1);
                            int success = Integer
                                    .parseInt(responseAlt
                                            .getString("successRemoveClientFromWaitingListOfGroupClass"));
                            if (success == 1) {
                                VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                            } else {
                                showAlertDialogMessage(responseAlt.getString("title"), responseAlt.getString("message"));

                                updateWaitListId(item2, oldid);

                                VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                            updateWaitListId(item2, oldid);
                            VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                        }

                    }

                    @Override
                    public void onFailure(int code, Header[] arg1,
                                          byte[] arg2, Throwable arg3) {
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                        updateWaitListId(item2, oldid);
                        VirtualGymListClassesActivity.setDisableWaitingRequest(false, v);
                    }

                });
    }


    /**
     * Cancels a pre-reservation. A null item2 (mode 1) means: after success, close this screen and
     * hide progress. A non-null item2 means: ask the list screen to reload with that class.
     */
    private void desmarcarPreReserva(final String data_atividade, String numfunc, String fk_idFuncionariosAtividadesGrupo, final VirtualGymListClassesActivity.ClassesItem item2) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);


        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;
        try {
            jsonParams.put("data_atividade", data_atividade);
            jsonParams.put("fk_numSocio", numfunc);
            jsonParams.put("idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);

            entity = new StringEntity(jsonParams.toString(), Consts.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL,
                "apiGroupClasses.php?method=uncheckPreReservationOfClientToActivityGroupClasses",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int code, Header[] arg1, byte[] responseBody) {

                        // called when response HTTP status is "200 OK"
                        String responseBody1 = new String(responseBody, StandardCharsets.UTF_8);
                        try {
                            JSONObject responseAlt = new JSONObject(responseBody1);
                            int success = Integer.parseInt(responseAlt
                                    .getString("successUncheckPreReservationOfClientToActivityGroupClasses"));
                            if (success == 1) {
                                // Clears the fragments registered under this fragment's name
                                // before any refresh or close.
                                mainActivity.removeAllFragmentsFromByName(VirtualGroupClassesDetailsFragment.this);
                                if (item2 != null) {

                                    reloadGroupClass(item2);
                                } else {
                                    // reloadGroupClass runs here with a null class. It hides the
                                    // progress dialog itself when no list screen is found, and the
                                    // hideProgress call below follows either way.
                                    reloadGroupClass(item2);
                                    mainActivity.closeCurrentFragment(null, null);
                                    customProgres.hideProgress();
                                }

                            } else {
                                customProgres.hideProgress();
                                if (responseAlt.has("message"))
                                    showAlertDialogMessage(responseAlt.getString("title"), responseAlt.getString("message"));
                                else
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            customProgres.hideProgress();
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
                        }

                    }

                    @Override
                    public void onFailure(int code, Header[] arg1,
                                          byte[] arg2, Throwable arg3) {

                        // called when response HTTP status is "4XX" (eg.
                        // 401, 403, 404)

                        customProgres.hideProgress();
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
                    }

                });
    }

    /**
     * Books the class. The reply's success code picks the outcome: 1 reloads through the list
     * screen, and 0, 2, 3, 4 or any other value shows a message. The server's title and message
     * are preferred, then its message alone, then built-in text naming the class.
     */
    public void makePreReserve(final VirtualGymListClassesActivity.ClassesItem item2, final View v) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        StringEntity entity = null;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("fk_numSocio", prefs.getString("numSocio", ""));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", getMyLocale());
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH", getMyLocale());
            jsonParams.put("data_atividade", item2.data_atividade);
            jsonParams.put("clientDateTime", dateFormat2.format(Calendar.getInstance().getTime()));
            jsonParams.put("idFuncionariosAtividadesGrupo", item2.id_funcionariosAtividadesGrupo);
            entity = new StringEntity(jsonParams.toString(), Consts.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL,
                "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int code, Header[] arg1, byte[] response) {
                        String responseString = new String(response, StandardCharsets.UTF_8);
                        try {
                            JSONObject responseAlt = new JSONObject(responseString);
                            // Re-enables the triggering view as soon as the reply parses, whatever
                            // the outcome.
                            if (v != null)
                                v.setEnabled(true);

                            int success = Integer
                                    .parseInt(responseAlt
                                            .getString("successAddPreReservationOfClientToActivityGroupClasses"));

                            // For example, a code of 3 without message or title shows the built-in
                            // messages 4 and 5 around the class name. Each later branch parses the
                            // same key again.
                            if (success == 0) {
                                if (responseAlt.has("message") && responseAlt.has("title"))
                                    showAlertDialogMessage(responseAlt.getString("title"), responseAlt.getString("message"));
                                else if (responseAlt.has("message"))
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), responseAlt.getString("message"));
                                else
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title),
                                            mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message1) + item2.nomeAtividade + ".\n" + mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message2));

                                customProgres.hideProgress();
                            } else if (Integer.parseInt(responseAlt
                                    .getString("successAddPreReservationOfClientToActivityGroupClasses")) == 2) {
                                if (responseAlt.has("message") && responseAlt.has("title"))
                                    showAlertDialogMessage(responseAlt.getString("title"), responseAlt.getString("message"));
                                else if (responseAlt.has("message"))
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), responseAlt.getString("message"));
                                else
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title),
                                            mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message3) + item2.nomeAtividade + ".");

                                customProgres.hideProgress();
                            } else if (Integer.parseInt(responseAlt
                                    .getString("successAddPreReservationOfClientToActivityGroupClasses")) == 3) {
                                if (responseAlt.has("message") && responseAlt.has("title"))
                                    showAlertDialogMessage(responseAlt.getString("title"), responseAlt.getString("message"));
                                else if (responseAlt.has("message"))
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), responseAlt.getString("message"));
                                else
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title),
                                            mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message4) + item2.nomeAtividade + ".\n\n" + mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message5));

                                customProgres.hideProgress();
                            } else if (Integer.parseInt(responseAlt
                                    .getString("successAddPreReservationOfClientToActivityGroupClasses")) == 4) {
                                if (responseAlt.has("message") && responseAlt.has("title"))
                                    showAlertDialogMessage(responseAlt.getString("title"), responseAlt.getString("message"));
                                else if (responseAlt.has("message"))
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), responseAlt.getString("message"));
                                else
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title),
                                            mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message6) + item2.nomeAtividade + ".");

                                customProgres.hideProgress();
                            } else if (Integer.parseInt(responseAlt
                                    .getString("successAddPreReservationOfClientToActivityGroupClasses")) == 1) {

                                // Only the success path leaves the progress dialog up;
                                // reloadGroupClass hides it only when no list screen is found.
                                reloadGroupClass(item2);

                            } else {
                                if (responseAlt.has("message") && responseAlt.has("title"))
                                    showAlertDialogMessage(responseAlt.getString("title"), responseAlt.getString("message"));
                                else if (responseAlt.has("message"))
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), responseAlt.getString("message"));
                                else
                                    showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title),
                                            mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message7) + item2.nomeAtividade + ".");

                                customProgres.hideProgress();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            customProgres.hideProgress();
                        }

                    }

                    // On a failed request, a warning naming the class is shown, the progress
                    // dialog is hidden and the view is re-enabled.
                    @Override
                    public void onFailure(int code, Header[] arg1,
                                          byte[] arg2, Throwable arg3) {
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.warning),
                                mainActivity.getSafeString(R.string.pre_reserver_server_failure_message) + item2.nomeAtividade + ".\n" +
                                        mainActivity.getSafeString(R.string.pre_reserver_server_failure_message2));
                        customProgres.hideProgress();

                        if (v != null)
                            v.setEnabled(true);
                    }

                });
    }

    /**
     * Shows a message dialog whose only button is the dismiss label, with no action attached.
     */
    private void showAlertDialogMessage(String title, String message) {
        CustomDialog dialog = new CustomDialog(mainActivity, title, message);
        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                .showDialog();
    }
}

/*
 * Shows one day's group classes as cards in a RecyclerView, and sends the HTTP requests behind
 * each card's reserve, cancel, waiting-list, live and subscription controls. The constructor
 * copies the list stored under the key for `position` into `items` and keeps the whole map in
 * `arraylist`. `filter` later rebuilds `items` from that map, applying the user's filters and
 * setting section headers. `onBindViewHolder` then sets every view of a recycled row and hands off
 * to `setListeners` for the click handlers. The request methods post JSON through RestClient with
 * a token read from shared preferences. On success they either pass the server's refreshed list to
 * the activity's `parseGetAllClasses` or ask the activity to reload with `getAllClasses`.
 */
package com.belvidex.Buganvilia.onlinereservations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymListClassesActivity.ClassesItem;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomRecyclerViewAdapter extends RecyclerView.Adapter<CustomRecyclerViewAdapter.ViewHolder> {
    /**
     * These button labels are fixed at construction and reused on every bind. enterWaitingList or
     * leaveWaitingList goes on the waiting-list button depending on the item's
     * idPreReservasListaEspera. The reserve and live labels go on their buttons, and the reserve
     * and live labels, plus the two waiting-list labels, are also put into the bundle for the
     * details fragment.
     */
    private final String enterWaitingList;
    private final String leaveWaitingList;
    private final String waitingListIn;
    private final String waitingListOut;
    private final String namePreReservationButton;
    private final String nameReservationButton;
    private final String nameLiveReservationButton;
    /**
     * Header texts for the sections built in filter. Each default is replaced by the constructor
     * argument. label1 marks the first class in progress, label2 the first not yet started, label3
     * the first finished, and label4 the first non-reserved item when a filter is active.
     */
    String label1 = "Iniciadas";
    String label2 = "Por Iniciar";
    String label3 = "Terminadas";
    String label4 = "Outras";
    /**
     * The owning screen. It supplies mainActivity for dialogs and image loading, and it receives
     * the favourite, waiting-list, pre-reserve and reload calls. It also answers hasLiveClasses,
     * checkIfFilterActive2 and getOrderJson.
     */
    VirtualGymListClassesActivity virtualGymListClassesActivity;
    /**
     * Key of the list shown by this adapter, used as the string "" + position when reading
     * arraylist. It is also sent as reloadItemsForTheDay through getOrderJson and passed to
     * parseGetAllClasses, so each request refreshes the list for this key. filter replaces it.
     */
    int position;
    Context context;
    LayoutInflater inflater;
    /**
     * Shared progress dialog. Every request method shows it before posting and is expected to hide
     * it in each callback path.
     */
    LayoutUtilities.CustomProgressDialog customProgres;
    LinearLayoutManager linearLayoutManager;
    /**
     * Sent in request bodies and to getAllClasses or parseGetAllClasses, and passed on to the
     * details fragment.
     */
    String idGinasio;
    /**
     * Passed as the fixed width to setDynamicPaddingWidthFixedWidth when the waiting-list button
     * text is laid out.
     */
    int buttonDp = 170;
    /**
     * Full map of lists keyed by position strings; despite the name it is a map. filter reads the
     * current key's list from it. setItems replaces the map's contents but does not rebuild items
     * or notify the view, so the change shows only after the next filter call.
     */
    public LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> arraylist;


    /**
     * A null map or a missing key leaves items empty until filter fills it. position must match a
     * key written as a decimal string, for example 0 looks up "0".
     */
    public CustomRecyclerViewAdapter(LinearLayoutManager linearLayoutManager, Activity context, LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> items, String idGinasio, VirtualGymListClassesActivity virtualGymListClassesActivity, String enterWaitingList, String leaveWaitingList, String waitingListIn, String waitingListOut, String label1, String label2, String label3, String label4, int position, String namePreReservationButton, String nameReservationButton, String nameLiveReservationButton) {
        this.position = position;
        this.linearLayoutManager = linearLayoutManager;
        this.customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // addAll copies references only. The ClassesItem objects are shared between items and the
        // lists in arraylist, so field changes such as favoritos or mainLabel made through one are
        // seen through the other.
        this.items = new ArrayList<>();
        if (items != null && items.get("" + position) != null)
            this.items.addAll(items.get("" + position));

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.idGinasio = idGinasio;
        this.virtualGymListClassesActivity = virtualGymListClassesActivity;

        this.enterWaitingList = enterWaitingList;
        this.leaveWaitingList = leaveWaitingList;

        this.waitingListIn = waitingListIn;
        this.waitingListOut = waitingListOut;
        this.namePreReservationButton=namePreReservationButton;
        this.nameReservationButton=nameReservationButton;
        this.nameLiveReservationButton=nameLiveReservationButton;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;

        // A new map is built so that clear() in setItems never empties the caller's map. The lists
        // inside are still the caller's own list objects.
        arraylist = new LinkedHashMap<>();
        arraylist.putAll(items);

        // All formatters use the login locale. They are built once and reused on every bind and
        // click. dateFormat and DATE_FORMAT_completo read full timestamps with seconds.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());

        // Output for the registration time. The quoted '-' is literal text, so a registration at
        // 18:30 prints as the day/month/year followed by " - 18:30".
        DATE_FORMAT_final_reserva = new SimpleDateFormat("dd/MM/yyyy '-' HH:mm", VirtualGymMainLoginActivity.getMyLocale());
        DATE_FORMAT_completo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        // The pair turns a server time such as "18:30:00" into "18:30" for display.
        DATE_FORMAT_HOUR_MINUTS_completo = new SimpleDateFormat("HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        DATE_FORMAT_HOUR_MINUTS = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());
    }

    /**
     * Keeps the existing map instance if there is one, so a later filter call reads the new lists
     * without any other setup.
     */
    public void setItems(LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> items) {
        if (this.arraylist == null) {
            this.arraylist = new LinkedHashMap<>();
        }
        this.arraylist.clear();
        this.arraylist.putAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_class_new, parent, false);

        return new ViewHolder(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {
        final ClassesItem item = items.get(pos);

        // Codes "I" to "IV" each select their own drawable, and any other code falls back to the
        // same drawable as "I".
        if (item.code.equals("I")) {
            holder.imageViewName.setImageResource(R.drawable.intensidade1_branco);
        } else if (item.code.equals("II")) {
            holder.imageViewName.setImageResource(R.drawable.intensidade2_branco);
        } else if (item.code.equals("III")) {
            holder.imageViewName.setImageResource(R.drawable.intensidade3_branco);
        } else if (item.code.equals("IV")) {
            holder.imageViewName.setImageResource(R.drawable.intensidade4_branco);
        } else {
            holder.imageViewName.setImageResource(R.drawable.intensidade1_branco);
        }

        try {
            dateFormat.parse(VirtualGymListClassesActivity.currDateTime + ":00");
        } catch (ParseException e) {
            e.printStackTrace();
        }




        // mainLabel is written by filter and is empty for all but the first item of a section, so
        // the header text shows only on that item.
        holder.textViewMainLabel.setVisibility(item.mainLabel.equals("") ? View.GONE : View.VISIBLE);
        holder.textViewMainLabel.setText(item.mainLabel);

        holder.textViewName.setText(item.nomeAtividade);
        holder.textViewLocal.setText(item.localAtividade);
        holder.textViewDuration.setText(item.duracao + " min.");
        holder.textViewWaitingLiveReserves.setText(nameLiveReservationButton);
        // The time range is computed from hora and duracao. For hora "18:30:00" and duracao "45",
        // the Calendar adds 45 minutes and the text reads "18:30 - 19:15 | 45'". Only
        // ParseException is caught here, so duracao must hold an integer.
        try {
            Date d = DATE_FORMAT_HOUR_MINUTS_completo.parse(item.hora);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.add(Calendar.MINUTE, Integer.parseInt(item.duracao));
            Date newTime = c.getTime();
            holder.textViewHour.setText(DATE_FORMAT_HOUR_MINUTS.format(d) + " - " + DATE_FORMAT_HOUR_MINUTS.format(newTime) + " | " + item.duracao + "'");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //IMAGEM DO GRUPO
        String imageUrl = Constants.AMAZON_USER_IMAGES_URL_GROUP_CLASSES + item.nome_imagem + ".jpg";
        RequestOptions requestOptions = new RequestOptions().
                centerCrop().
                signature(new ObjectKey(item.ultimaAlteracaoMedia));
        LayoutUtilities.loadImageWithGlide(virtualGymListClassesActivity.mainActivity, R.drawable.no_image_conteudos, imageUrl, holder.imageViewClass, requestOptions);

        //IMAGEM DO PROF
        String imageUrl2 = Constants.AMAZON_USER_IMAGES_URL_PROF + item.numFuncionario + ".jpg";
        RequestOptions requestOptions2 = new RequestOptions().
                centerCrop().
                signature(new ObjectKey(item.ultimaAlteracaoFotoProf));
        LayoutUtilities.loadImageWithGlide(virtualGymListClassesActivity.mainActivity, R.drawable.userhome, imageUrl2, holder.imageViewProf, requestOptions2);

        holder.textViewProf.setText(item.professorResponsavel);

        // The whole occupancy block is hidden only when all four counters are the string "0".
        // Empty strings keep it visible, and the checks below then handle them.
        if (item.totalPreReservas.equals("0") && item.lotacaoTotalPreReservas.equals("0") && item.totalReservas.equals("0") && item.lotacaoTotal.equals("0"))
            holder.linearLayoutLotation.setVisibility(View.GONE);
        else
            holder.linearLayoutLotation.setVisibility(View.VISIBLE);

        // All three pre-reservation views are made visible again first, undoing any hiding left
        // from the row's previous item, before the checks below hide parts.
        holder.linearLayoutOnline.setVisibility(View.VISIBLE);
        holder.textViewOnline1.setVisibility(View.VISIBLE);
        holder.textViewOnline2.setVisibility(View.VISIBLE);
        holder.textViewOnline.setVisibility(View.VISIBLE);
        holder.textViewOnline1.setText(item.totalPreReservas);
        holder.textViewOnline2.setText(item.lotacaoTotalPreReservas);
        // Each empty value hides its own piece. For totalPreReservas "" and
        // lotacaoTotalPreReservas "20", the first count and the separator are hidden and "20"
        // stays. When both are empty the whole block goes.
        holder.textViewOnline1.setVisibility(item.totalPreReservas.equals("") ? View.GONE : View.VISIBLE);
        holder.textViewOnline1Sep.setVisibility(item.totalPreReservas.equals("") || item.lotacaoTotalPreReservas.equals("") ? View.GONE : View.VISIBLE);
        if (item.totalPreReservas.equals("") && item.lotacaoTotalPreReservas.equals(""))
            holder.linearLayoutOnline.setVisibility(View.GONE);


        // The || short-circuit keeps parseInt from seeing an empty string. With no in-person
        // capacity the in-person tag is hidden. Otherwise its visibility follows the activity's
        // hasLiveClasses flag, and the check at the type tags below decides its final state.
        if (item.lotacaoTotal.equals("") || Integer.parseInt(item.lotacaoTotal) == 0) {
            holder.textViewTipoPres.setVisibility(View.GONE);
            holder.linearLayoutRes.setVisibility(View.VISIBLE);
            holder.textViewRes1.setVisibility(View.VISIBLE);
            holder.textViewRes2.setVisibility(View.VISIBLE);
            holder.textViewRes.setVisibility(View.VISIBLE);
            holder.textViewRes1.setText(item.totalReservas);
            holder.textViewRes2.setText(item.lotacaoTotal);
            if (item.totalReservas.equals("") && item.lotacaoTotal.equals(""))
                holder.linearLayoutRes.setVisibility(View.GONE);
        } else {
            if (!virtualGymListClassesActivity.hasLiveClasses)
                holder.textViewTipoPres.setVisibility(View.GONE);
            else
                holder.textViewTipoPres.setVisibility(View.VISIBLE);
            holder.linearLayoutRes.setVisibility(View.VISIBLE);
            holder.textViewRes1.setVisibility(View.VISIBLE);
            holder.textViewRes2.setVisibility(View.VISIBLE);
            holder.textViewRes.setVisibility(View.VISIBLE);
            holder.textViewRes1.setText(item.totalReservas);
            holder.textViewRes2.setText(item.lotacaoTotal);
        }
        // After both branches, the first reservation count and its separator depend only on
        // totalReservas being non-empty.
        holder.textViewRes1.setVisibility(item.totalReservas.equals("") ? View.GONE : View.VISIBLE);
        holder.textViewRes1Sep.setVisibility(item.totalReservas.equals("") ? View.GONE : View.VISIBLE);

        // The live counts show only when the online capacity is not zero and at least one live
        // link exists. INVISIBLE keeps the space of the inner views, while GONE on their parent
        // removes the block.
        if (Integer.parseInt(item.lotacaoTotalOnline) == 0 || item.liveLinks.size() == 0) {
            holder.textViewTipoOnline.setVisibility(View.GONE);
            holder.linearLayoutLive.setVisibility(View.GONE);
            holder.textViewLive1.setVisibility(View.INVISIBLE);
            holder.textViewLive2.setVisibility(View.INVISIBLE);
            holder.textViewLive.setVisibility(View.INVISIBLE);
        } else {
            holder.textViewTipoOnline.setVisibility(View.VISIBLE);
            holder.linearLayoutLive.setVisibility(View.VISIBLE);
            holder.textViewLive1.setVisibility(View.VISIBLE);
            holder.textViewLive2.setVisibility(View.VISIBLE);
            holder.textViewLive.setVisibility(View.VISIBLE);
            holder.textViewLive1.setText(item.totalReservasOnline);
            holder.textViewLive2.setText(item.lotacaoTotalOnline);
        }

        // The in-person tag survives only when the online tag is also visible. In that case both
        // use short texts ("Onl" and the first three characters of the in-person string, which
        // must be at least three long) on the narrower backgrounds, with a separator. Otherwise
        // the in-person tag is hidden and the online tag gets its full text.
        if (holder.textViewTipoPres.getVisibility() == View.VISIBLE && holder.textViewTipoOnline.getVisibility() == View.VISIBLE) {
            holder.textViewTipoOnline.setBackgroundResource(R.drawable.media_image_type_background_red_2);
            holder.textViewTipoPres.setBackgroundResource(R.drawable.media_video_type_background_black_2);
            holder.textViewTipoOnline.setText("Onl");
            holder.textViewTipoPres.setText(context.getString(R.string.presencial).substring(0, 3));
            holder.viewTagSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.textViewTipoPres.setVisibility(View.GONE);
            holder.textViewTipoOnline.setBackgroundResource(R.drawable.media_image_type_background_red);
            holder.textViewTipoPres.setBackgroundResource(R.drawable.media_video_type_background_black);
            holder.textViewTipoOnline.setText("Online");
            holder.textViewTipoPres.setText(R.string.presencial);
            holder.viewTagSeparator.setVisibility(View.GONE);
        }


        // "1" marks a favourite. The click flips favoritos on the shared item object and changes
        // the icon at once, before the activity's add2Fav or removeFromFav call. A later filter
        // therefore sees the new value without a reload.
        if (item.favoritos.equals("1"))
            holder.imageViewFavs.setImageResource(R.drawable.favorito_branco);
        else
            holder.imageViewFavs.setImageResource(R.drawable.fav_grey);
        holder.imageViewFavs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.favoritos.equals("1")) {
                    holder.imageViewFavs.setImageResource(R.drawable.fav_grey);
                    item.favoritos = "0";
                    virtualGymListClassesActivity.removeFromFav(item);
                } else {
                    holder.imageViewFavs.setImageResource(R.drawable.favorito_branco);
                    item.favoritos = "1";
                    virtualGymListClassesActivity.add2Fav(item);
                }
            }
        });


        // color starts as grey for the state bar and is then set to green. Each branch below
        // repaints the bar and updates color, and the final value goes to setListeners.
        int color = Color.parseColor("#d2d2d2");
        holder.viewStateColor.setBackgroundColor(color);
        color = ContextCompat.getColor(context, R.color.gp_green);

        // A pre-reservation capacity that parses to zero or less hides all four reservation
        // controls. An empty capacity falls into the else branch, which also hides all four first
        // and then shows the one that matches the item's state.
        if (!item.lotacaoTotalPreReservas.equals("") && Integer.parseInt(item.lotacaoTotalPreReservas) <= 0) {
            holder.linearLayoutPreReserves.setVisibility(View.GONE);
            holder.linearLayoutRemoveReserve.setVisibility(View.GONE);
            holder.linearLayoutWaitingList.setVisibility(View.GONE);
            holder.imageViewSeeMessage.setVisibility(View.GONE);
        } else {
            holder.linearLayoutPreReserves.setVisibility(View.GONE);
            holder.linearLayoutRemoveReserve.setVisibility(View.GONE);
            holder.linearLayoutWaitingList.setVisibility(View.GONE);
            holder.imageViewSeeMessage.setVisibility(View.GONE);

            // The server sends the literal text "null" when there is no registration, so this
            // string comparison is what tells a registered item apart. Registered items show the
            // remove button and a blue state bar.
            if (!item.dataRegistoReserva.equals("null")) {
                holder.linearLayoutRemoveReserve.setVisibility(View.VISIBLE);
                color = ContextCompat.getColor(context, R.color.gp_blue);
                holder.viewStateColor.setBackgroundColor(color);

                // modoPreReserva only selects which of two string suffixes follows the remove
                // label. The same choice is repeated for the dialog header and the remove dialog.
                if (ConstantsNew.modoPreReserva == 0)
                    holder.textViewRemoveReserve.setText(context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_9));
                else
                    holder.textViewRemoveReserve.setText(context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_10));

                try {
                    // Builds the message shown by the info icon. When fk_idReservasAtividadeGrupo
                    // is 0, the message adds a window. Its start is inicioReserva if
                    // inicioPreReserva is at least as large as an integer, otherwise
                    // inicioPreReserva, and its end is always fimPreReserva. For example, "48" and
                    // "24" compare as 48 >= 24 and show "24". Any other id shows only the
                    // registration time.
                    Date date2 = DATE_FORMAT_completo.parse(item.dataRegistoReserva);
                    String dateFinal = DATE_FORMAT_final_reserva.format(date2);
                    final String finalMensagem;
                    finalMensagem = item.fk_idReservasAtividadeGrupo == 0 ? (Integer.parseInt(item.inicioPreReserva) >= Integer.parseInt(item.inicioReserva) ? context.getString(R.string.label_registed_at) + " " + dateFinal + ".\n" + context.getString(R.string.label_classes_1) + " " + item.inicioReserva + " " + context.getString(R.string.label_a) + " " + item.fimPreReserva + " " + context.getString(R.string.label_classes_2) :
                            (context.getString(R.string.label_registed_at) + dateFinal + ".\n" + context.getString(R.string.label_classes_1) + " " + item.inicioPreReserva + " " + context.getString(R.string.label_a) + " " + item.fimPreReserva + " " + context.getString(R.string.label_classes_2))) :
                            context.getString(R.string.label_registed_at) + " " + dateFinal;


                    holder.imageViewReserveMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            String header = ConstantsNew.modoPreReserva == 0 ? context.getString(R.string.list_pt_reservations_9) : context.getString(R.string.list_pt_reservations_10);

                            new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, String.format(context.getString(R.string.reserv_added_label), header), finalMensagem).setNegativeLabel(virtualGymListClassesActivity.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    });

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else if (item.canPreReservateGroupClassNow) {
                holder.linearLayoutPreReserves.setVisibility(View.VISIBLE);
                color = ContextCompat.getColor(context, R.color.gp_green);
                holder.viewStateColor.setBackgroundColor(color);

                if (ConstantsNew.modoPreReserva == 0)
                    holder.textViewButtonReserve.setText(namePreReservationButton);
                else
                    holder.textViewButtonReserve.setText(nameReservationButton);

            } else {
                holder.imageViewSeeMessage.setVisibility(item.canPreReservateGroupClassNowMessage.equals("") ? View.GONE : View.VISIBLE);
                color = Color.parseColor("#d2d2d2");
                holder.viewStateColor.setBackgroundColor(color);

                holder.imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, context.getString(R.string.group_classes_map_label), item.canPreReservateGroupClassNowMessage).setNegativeLabel(virtualGymListClassesActivity.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                });
            }

            // The waiting-list pass runs after the state branches and applies only to unregistered
            // items. It can repaint the state bar, a fixed red colour when not on the list and a
            // fixed orange colour when on it, and it replaces the info icon's listener set above
            // with one whose dialog has an empty title.
            holder.linearLayoutWaitingList.setVisibility(View.GONE);
            if (item.dataRegistoReserva.equals("null")) {
                if (item.showWaitingListButton) {
                    holder.linearLayoutWaitingList.setVisibility(View.VISIBLE);
                    // idPreReservasListaEspera 0 means the member is not on the list, so the enter
                    // label shows on a light background. Any other id shows the leave label in
                    // white on a dark background.
                    if (item.idPreReservasListaEspera == 0) {
                        holder.textViewWaitingList.setText(enterWaitingList);
                        holder.textViewWaitingList.setTextColor(Color.parseColor("#000000"));
                        holder.relativeLayoutWaitingList.setBackgroundResource(R.drawable.background_cornered_classes_grey);
                        holder.viewStateColor.setBackgroundColor(Color.parseColor("#DC5041"));
                    } else {
                        holder.textViewWaitingList.setText(leaveWaitingList);
                        holder.textViewWaitingList.setTextColor(Color.parseColor("#ffffff"));
                        holder.relativeLayoutWaitingList.setBackgroundResource(R.drawable.background_cornered_classes_dark_grey2);
                        holder.viewStateColor.setBackgroundColor(Color.parseColor("#FA7800"));
                    }
                }

                holder.imageViewSeeMessage.setVisibility(item.canPreReservateGroupClassNowMessage.equals("") ? View.GONE : View.VISIBLE);
                holder.imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, "", item.canPreReservateGroupClassNowMessage).setNegativeLabel(virtualGymListClassesActivity.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                });


                LayoutUtilities.setDynamicPaddingWidthFixedWidth(context, holder.textViewWaitingList, buttonDp);
            }


            // The blocking date is parsed as yyyy-MM-dd, which gives midnight at the start of that
            // day. While now is before it, a visible reserve button is swapped for the info icon,
            // whose dialog shows the same date reformatted as dd-MM-yyyy. A button that was
            // already hidden is left as it is.
            Date currentDate = new Date();
                SimpleDateFormat formatDateTimeFromServer = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());


            Date dataAtual=currentDate ;


            if (!item.dataBloqueioPreReservasMobile.equals("null") && !item.dataBloqueioPreReservasMobile.equals("") && item.dataRegistoReserva.equals("null")) {


                    try {
                        Date date1 = formatDateTimeFromServer.parse(item.dataBloqueioPreReservasMobile);
                        final String finalDateFinal = format.format(date1);

                    if (dataAtual.before(date1)) {
                        if (holder.linearLayoutPreReserves.getVisibility() == View.VISIBLE) {
                            holder.linearLayoutPreReserves.setVisibility(View.GONE);
                            holder.imageViewSeeMessage.setVisibility(View.VISIBLE);

                            holder.imageViewSeeMessage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, "", String.format(context.getString(R.string.custom_list_view_classes_adapter_8), finalDateFinal)).setNegativeLabel(virtualGymListClassesActivity.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                                }
                            });

                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }


        }

        // Called after every visibility decision, because the live branch in setListeners reads
        // the item again and may repaint the state bar over the colour chosen here.
        setListeners(holder, item, color);


        // setPadding takes pixels, so the last row gets 30 px of bottom space. Every other row is
        // reset to 0 so a recycled last row loses it.
        if (pos == items.size() - 1) {
            holder.vi.setPadding(0, 0, 0, 30);
        } else {
            holder.vi.setPadding(0, 0, 0, 0);
        }
        // The buttons row sits 15 dp below the counts when all three count blocks are visible and
        // 22 dp below otherwise. dp2px converts the values for the screen density.
        if (holder.linearLayoutOnline.getVisibility() == View.VISIBLE && holder.linearLayoutRes.getVisibility() == View.VISIBLE && holder.linearLayoutLive.getVisibility() == View.VISIBLE)
            holder.linearLayoutReserveButtons.setPadding(LayoutUtilities.dp2px(context, 8), LayoutUtilities.dp2px(context, 15), LayoutUtilities.dp2px(context, 8), LayoutUtilities.dp2px(context, 10));
        else
            holder.linearLayoutReserveButtons.setPadding(LayoutUtilities.dp2px(context, 8), LayoutUtilities.dp2px(context, 22), LayoutUtilities.dp2px(context, 8), LayoutUtilities.dp2px(context, 10));
    }

    /**
     * Builds new listener objects on every bind, each capturing this holder and item. A recycled
     * row therefore acts on the item bound last. Listeners are assigned to views whether or not
     * those views are visible, and visibility decides what can be tapped.
     */
    private void setListeners(final ViewHolder holder, final ClassesItem item, int color) {

        // A live reservation is sent at once with no confirmation dialog.
        final View.OnClickListener reserv = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                reserv(item);
            }
        };

        // The reserve button is disabled before the request, and the same view goes to
        // makePreReserve with the item. Nothing in this adapter enables it again on rebind.
        final View.OnClickListener preReserv = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.relativeLayoutButtonReserve.setEnabled(false);
                virtualGymListClassesActivity.makePreReserve(item, holder.relativeLayoutButtonReserve);
            }
        };

        // A view whose tag is Boolean true ignores taps. setDisableWaitingRequest is called with
        // true before the dialog opens and with false only from the cancel button. The confirm
        // path hands the same view to addToWaitingList or removeFromWaitingList.
        final View.OnClickListener waitingListReserv = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if ((v.getTag() instanceof Boolean) && (boolean) v.getTag())
                    return;


                String titleAndMessage;
                String textButton;

                virtualGymListClassesActivity.setDisableWaitingRequest(true, v);


                if (item.idPreReservasListaEspera == 0) {
                    //enter
                    titleAndMessage = virtualGymListClassesActivity.mainActivity.getString(R.string.enter_wait_list);
                    textButton = virtualGymListClassesActivity.mainActivity.getString(R.string.enter_wait_list_button);
                } else {
                    //exit

                    titleAndMessage = virtualGymListClassesActivity.mainActivity.getString(R.string.leave_wait_list);
                    textButton = virtualGymListClassesActivity.mainActivity.getString(R.string.leave_wait_list_button);
                }
                final ArrayList<String> buttonsLabel = new ArrayList<>();
                final ArrayList<Integer> buttonsBackgrounds = new ArrayList<>();
                final ArrayList<View.OnClickListener> buttonListeners = new ArrayList<>();
                // The dialog is created before the button listeners because both listeners close
                // it. _construct then rebuilds it with the parallel label, background and listener
                // lists, whose entries must line up by index.
                final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, "", titleAndMessage);

                buttonsLabel.add(textButton);

                if (item.idPreReservasListaEspera == 0) {
                    buttonsBackgrounds.add(R.drawable.solid_button_background_green);
                } else {
                    buttonsBackgrounds.add(R.drawable.solid_button_background_red);
                }

                buttonListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // idPreReservasListaEspera is read again at tap time, so the action
                        // follows the item's current state, not the state at bind time.
                        if (item.idPreReservasListaEspera == 0)
                            virtualGymListClassesActivity.addToWaitingList(item, v);
                        else
                            virtualGymListClassesActivity.removeFromWaitingList(item, v);
                        dialog.hideDialog();
                    }
                });

                buttonsLabel.add(virtualGymListClassesActivity.getString(R.string.cancel));
                buttonsBackgrounds.add(R.drawable.solid_button_background_black);
                buttonListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.hideDialog();
                        virtualGymListClassesActivity.setDisableWaitingRequest(false, v);

                    }
                });

                dialog._construct(virtualGymListClassesActivity.mainActivity, "", titleAndMessage, null, null, null, null, 0, buttonsLabel, buttonsBackgrounds, buttonListeners);

                dialog.showDialog();

            }
        };

        // Confirms removal of an in-person or pre-reservation. The class time is shortened to
        // HH:mm for the message. If parsing fails, the raw hora string is kept.
        final View.OnClickListener removeReserva = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String remove = virtualGymListClassesActivity.getString(R.string.remove_label);
                String title2 = ConstantsNew.modoPreReserva == 0 ? context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_9) : context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_10);
                String tipoReserva = ConstantsNew.modoPreReserva == 0 ? context.getString(R.string.list_pt_reservations_9) : context.getString(R.string.list_pt_reservations_10);
                String hora = item.hora;
                try {
                    Date d = DATE_FORMAT_HOUR_MINUTS_completo.parse(item.hora);
                    hora = DATE_FORMAT_HOUR_MINUTS.format(d);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String message2 = String.format(context.getString(R.string.remove_reserve_label), tipoReserva.toLowerCase(VirtualGymMainLoginActivity.getMyLocale()), item.nomeAtividade, hora);

                final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, title2, message2);
                final ArrayList<String> stringList = new ArrayList<>();
                final ArrayList<Integer> integers = new ArrayList<>();
                final ArrayList<View.OnClickListener> buttonListener = new ArrayList<>();
                stringList.add(remove);
                integers.add(R.drawable.solid_button_background_red);
                buttonListener.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The member number comes from the "com.virtualgym" preferences and
                        // defaults to an empty string when absent. It is read at tap time rather
                        // than at bind time.
                        SharedPreferences prefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                        desmarcarPreReserva(item.data_atividade, prefs.getString("numSocio", ""), item.id_funcionariosAtividadesGrupo, item);

                        dialog.hideDialog();

                    }
                });

                stringList.add(virtualGymListClassesActivity.getString(R.string.cancel));
                integers.add(R.drawable.solid_button_background_black);
                buttonListener.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.hideDialog();


                    }
                });

                dialog._construct(virtualGymListClassesActivity.mainActivity, title2, message2, null, null, null, null, 0, stringList, integers, buttonListener);

                dialog.showDialog();
            }
        };

        // Same confirmation flow as removeReserva, but the title and the type word come from
        // nameLiveReservationButton and the request goes to desmarcarReservaLive.
        final View.OnClickListener removeReservaLive = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String remove = virtualGymListClassesActivity.getString(R.string.remove_label);
                String title2 = context.getString(R.string.remove_label) + nameLiveReservationButton;
                String tipoReserva = nameLiveReservationButton.toLowerCase();
                String hora = item.hora;
                try {
                    Date d = DATE_FORMAT_HOUR_MINUTS_completo.parse(item.hora);
                    hora = DATE_FORMAT_HOUR_MINUTS.format(d);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String message2 = String.format(context.getString(R.string.remove_reserve_label), tipoReserva.toLowerCase(VirtualGymMainLoginActivity.getMyLocale()), item.nomeAtividade, hora);

                final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, title2, message2);
                final ArrayList<String> stringList = new ArrayList<>();
                final ArrayList<Integer> integers = new ArrayList<>();
                final ArrayList<View.OnClickListener> buttonListener = new ArrayList<>();
                stringList.add(remove);
                integers.add(R.drawable.solid_button_background_red);
                buttonListener.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SharedPreferences prefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                        desmarcarReservaLive(item.data_atividade, prefs.getString("numSocio", ""), item.id_funcionariosAtividadesGrupo, item);

                        dialog.hideDialog();

                    }
                });

                stringList.add(virtualGymListClassesActivity.getString(R.string.cancel));
                integers.add(R.drawable.solid_button_background_black);
                buttonListener.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.hideDialog();
                    }
                });

                dialog._construct(virtualGymListClassesActivity.mainActivity, title2, message2, null, null, null, null, 0, stringList, integers, buttonListener);

                dialog.showDialog();
            }
        };

        // The live label and the remove-live listener are reset on every bind so that a recycled
        // row does not keep the previous item's reserved state.
        holder.textViewWaitingLiveReserves.setText(nameLiveReservationButton);
        holder.textViewRemoveLiveReserves.setOnClickListener(null);
        // The try guards the parseInt of lotacaoTotalOnline. Any exception, including a
        // non-numeric capacity, hides the live block and clears its listener.
        try {
            if (Integer.parseInt(item.lotacaoTotalOnline) == 0 || item.liveLinks.size() == 0) {
                holder.linearLayoutLiveReserves.setVisibility(View.GONE);
                holder.relativeLayoutLiveReserves.setOnClickListener(null);

            } else {
                holder.linearLayoutLiveReserves.setVisibility(View.VISIBLE);
                holder.relativeLayoutLiveReserves.setOnClickListener(reserv);

                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) holder.relativeLayoutLiveReserves.getLayoutParams();

                // An id of 0 or the "null" date text means no live reservation exists. The reserve
                // button then fills the row at weight 57. With a reservation it shrinks to weight
                // 38, and the separator and remove icon share the row.
                if (item.fk_idReservasAtividadeGrupoLive == 0 || item.dataRegistoReservaLive.equals("null")) {
                    holder.textViewLiveReservesSeparator.setVisibility(View.GONE);

                    holder.textViewRemoveLiveReserves.setVisibility(View.GONE);
                    linearLayoutParams.weight = 57.0f;
                    holder.linearLayoutLiveReserves.setPadding(0, LayoutUtilities.dp2px(virtualGymListClassesActivity.mainActivity, 10), 0, 0);
                } else {
                    holder.textViewLiveReservesSeparator.setVisibility(View.VISIBLE);
                    holder.textViewRemoveLiveReserves.setVisibility(View.VISIBLE);
                    holder.textViewWaitingLiveReserves.setText(R.string.list_pt_reservations_4);
                    holder.textViewRemoveLiveReserves.setOnClickListener(removeReservaLive);
                    linearLayoutParams.weight = 38.0f;
                    holder.linearLayoutLiveReserves.setPadding(LayoutUtilities.dp2px(virtualGymListClassesActivity.mainActivity, 4), LayoutUtilities.dp2px(virtualGymListClassesActivity.mainActivity, 10), LayoutUtilities.dp2px(virtualGymListClassesActivity.mainActivity, 3), 0);

                    // A live reservation repaints the state bar blue over whatever colour
                    // onBindViewHolder chose.
                    color = ContextCompat.getColor(context, R.color.gp_blue);
                    holder.viewStateColor.setBackgroundColor(color);
                }

                holder.relativeLayoutLiveReserves.setLayoutParams(linearLayoutParams);
            }
        }  catch (Exception e) {
            holder.linearLayoutLiveReserves.setVisibility(View.GONE);
            holder.relativeLayoutLiveReserves.setOnClickListener(null);
        }


        holder.relativeLayoutWaitingList.setOnClickListener(waitingListReserv);
        holder.relativeLayoutButtonReserve.setOnClickListener(preReserv);
        holder.relativeLayoutRemoveReserve.setOnClickListener(removeReserva);


        // Tapping the card opens the details fragment with the item as the Parcelable "item2" and
        // the button labels. The cast requires the adapter's context to be a MainActivity.
        holder.vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new VirtualGroupClassesDetailsFragment();

                Bundle bundle = new Bundle();
                bundle.putParcelable("item2", item);
                bundle.putString("enterWaitingList", enterWaitingList);
                bundle.putString("leaveWaitingList", leaveWaitingList);
                bundle.putString("namePreReservationButton", namePreReservationButton);
                bundle.putString("nameReservationButton",  nameReservationButton);
                bundle.putString("nameLiveReservationButton", nameLiveReservationButton);
                bundle.putString("idGinasio", idGinasio);
                fragment.setArguments(bundle);
                ((MainActivity) context).changeFragment(context.getString(R.string.group_classes_details_label), false, fragment);

            }
        });

        // Only values 1 and 2 show the subscription link. Value 1 uses the "in" label and icon,
        // and value 2 uses the "out" label and icon, underlined through Html.fromHtml. Any other
        // value hides the link and clears its listener.
        if (item.showAutoReserveButton == 1 || item.showAutoReserveButton == 2) {
            holder.linearLayoutAutoReserve.setVisibility(View.VISIBLE);

            if (item.showAutoReserveButton == 1) {
                holder.textViewAutoReserve.setText(Html.fromHtml("<u>" + item.autoReserveButtonInLabel + "</u>"));
                LayoutUtilities.setLeftDrawable(context, holder.textViewAutoReserve, R.drawable.turma_entrar, LayoutUtilities.dp2px(context, 15));
            } else if (item.showAutoReserveButton == 2) {
                holder.textViewAutoReserve.setText(Html.fromHtml("<u>" + item.autoReserveButtonOutLabel + "</u>"));
                LayoutUtilities.setLeftDrawable(context, holder.textViewAutoReserve, R.drawable.turma_sair, LayoutUtilities.dp2px(context, 15));
            }

            holder.relativeLayoutAutoReserve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    subrescribeClasse(item);
                }
            });

        } else {
            holder.relativeLayoutAutoReserve.setOnClickListener(null);
            holder.linearLayoutAutoReserve.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds items from the stored map. The filters are saved before the early returns so that
     * desmarcarPreReserva can reapply them later. The null checks at the top use the position
     * stored earlier, and the new position is assigned only after them.
     */
    public void filter(int position, ArrayList<Filter> filters) {
        this.lastFilterArrayList = filters;
        if (arraylist == null)
            return;
        if (arraylist.get("" + this.position) == null)
            return;


        ArrayList<Integer> typeFilter = new ArrayList<>();
        boolean filterByFav;
        boolean filterByNotFav;

        boolean filterByIniciadas;
        boolean filterByPorIniciar;
        boolean filterByTerminadas;


        // Counts the selected entries in filter id 3. When none is selected, every entry of that
        // filter is added to typeFilter, so no choice means all types. If no filter with id 3 is
        // passed, typeFilter stays empty and no item passes.
        int group_numbers = 0;
        for (Filter filter : filters) {
            if (filter.id == 3) {
                for (FilterItem e : filter.filterItems) {
                    if (e.selected)
                        group_numbers++;
                }
            }
        }


        // Defaults used when filters 1 or 4 are absent: favourites, non-favourites, started and
        // not-started classes pass, and finished classes do not. Items with the matching id in
        // filters 1 and 4 override each flag with their selected state.
        filterByFav = true;
        filterByNotFav = true;
        filterByIniciadas = true;
        filterByPorIniciar = true;
        filterByTerminadas = false;


        for (Filter filter : filters) {

            if (filter.id == 1) {
                for (FilterItem e : filter.filterItems) {
                    if (e.id == 1)
                        filterByFav = e.selected;
                    if (e.id == 2)
                        filterByNotFav = e.selected;
                }
            }

            if (filter.id == 3) {
                for (FilterItem e : filter.filterItems) {

                    if (e.selected || group_numbers == 0)
                        typeFilter.add(e.id);
                }
            }

            if (filter.id == 4) {
                for (FilterItem e : filter.filterItems) {
                    if (e.id == 1)
                        filterByIniciadas = e.selected;
                    if (e.id == 2)
                        filterByPorIniciar = e.selected;
                    if (e.id == 3)
                        filterByTerminadas = e.selected;
                }
            }
        }


        // Deselecting every entry of a group is treated as selecting all of them. This holds for
        // the three time states and for the two favourite states.
        if (!filterByIniciadas && !filterByPorIniciar && !filterByTerminadas) {
            filterByIniciadas = true;
            filterByPorIniciar = true;
            filterByTerminadas = true;
        }

        if (!filterByFav && !filterByNotFav) {
            filterByFav = true;
            filterByNotFav = true;
        }


        String inicioLabel = "";
        String porIniciarLabel = "";
        String terminadaLabel = "";
        String outraLabel = "";
        String reservedLabel = "";


        // This local formatter hides the field of the same name. Both use the same pattern, which
        // data_atividade + " " + hora must match.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        Date d = new Date();

        this.items = new ArrayList<>();
        this.position = position;

        ArrayList<ClassesItem> classesItems = this.arraylist.get("" + this.position);
        if (classesItems == null)
            return;



        // Sorting happens only when no filter is active and uses ClassesItem's own ordering. It
        // sorts the map's list in place, so the new order persists in arraylist for later calls.
        if (!virtualGymListClassesActivity.checkIfFilterActive2())
            Collections.sort(classesItems);

        ClassesItem item;
        int s = classesItems.size();
        for (int i = 0; i < s; i++) {
            item = classesItems.get(i);

            // Cleared before the checks below so that headers from an earlier call never carry
            // over.
            item.mainLabel = "";

            // The item counts as reserved when either the in-person or the live registration date
            // is something other than the "null" text.
            boolean isReserved = !(item.dataRegistoReserva.equals("null") && item.dataRegistoReservaLive.equals("null")); //se o dataRegistoReserva e dataRegistoReservaLive for diferente de null => esta reservado!

            boolean decremented = false;
            boolean incremented = false;
            boolean canEnter = false;

            boolean canLeave1;
            boolean canLeave2;

            // Classifies the class against now. If the end (start plus duracao minutes) is before
            // now, it has ended. If the start is after now, it is future. Otherwise it is in
            // progress. For example, hora 18:30:00 with 45 minutes checked at 18:50 is in
            // progress, because 19:15 is not before now and 18:30 is not after it.
            try {
                Date dateStart;
                Date dateEnd;

                Date dateAtividade = dateFormat.parse(item.data_atividade + " " + item.hora);
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTime(dateAtividade);
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTime(dateAtividade);
                calendar2.add(Calendar.MINUTE, Integer.parseInt(item.duracao));

                dateStart = calendar1.getTime();
                dateEnd = calendar2.getTime();

                if (dateEnd.before(d)) {
                    canLeave1 = false;
                    canLeave2 = false;
                    decremented = true;
                } else {
                    if (dateStart.after(d)) {
                        canLeave1 = false;
                        canLeave2 = true;
                        canEnter = true;
                    } else {
                        canLeave1 = true;
                        canLeave2 = false;
                        incremented = true;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();

                canLeave1 = false;
                canLeave2 = true;
                canEnter = true;
                decremented = true;
            }


            // Headers go only to the first item in list order that fits each section. The string
            // holds that item's id, and a non-empty value means the header is taken. Items with
            // newOrder -1 can only get the reserved header. Other items are tested in the order
            // ended, in progress, future, and get at most one header.
            if (!virtualGymListClassesActivity.checkIfFilterActive2()) {
                if (item.newOrder == -1 && isReserved && reservedLabel.equals("")) {
                    reservedLabel = item.id_funcionariosAtividadesGrupo;
                    item.mainLabel = virtualGymListClassesActivity.mainActivity.getSafeString(R.string.reserved_label);
                } else if (item.newOrder != -1 && decremented && terminadaLabel.equals("")) {
                    terminadaLabel = item.id_funcionariosAtividadesGrupo;
                    item.mainLabel = label3;
                } else if (item.newOrder != -1 && incremented && inicioLabel.equals("")) {
                    inicioLabel = item.id_funcionariosAtividadesGrupo;
                    item.mainLabel = label1;
                } else if (item.newOrder != -1 && canEnter && porIniciarLabel.equals("")) {
                    porIniciarLabel = item.id_funcionariosAtividadesGrupo;
                    item.mainLabel = label2;
                } else {
                    item.mainLabel = "";
                }

            } else {
                if (item.newOrder == -1 && isReserved && reservedLabel.equals("")) {
                    reservedLabel = item.id_funcionariosAtividadesGrupo;
                    item.mainLabel = virtualGymListClassesActivity.mainActivity.getSafeString(R.string.reserved_label);
                }
                else if (item.newOrder != -1 && !reservedLabel.equals("") && outraLabel.equals("")) {
                    outraLabel = item.id_funcionariosAtividadesGrupo;
                    item.mainLabel = label4; //Outras
                }
                else {
                    item.mainLabel = "";
                }
            }


            boolean grupo;
            boolean dateFilter;


            // Favourite state must be exactly "1" or "0", so any other value fails. The activity
            // type must be in typeFilter. The date test admits future items through the
            // not-started flag, in-progress items through the started flag, and ended items
            // through the finished flag.
            grupo = ((item.favoritos.equals("1") && filterByFav) || (item.favoritos.equals("0") && filterByNotFav)) && typeFilter.contains(item.id_AtividadesGrupo);
            dateFilter = (canLeave2 && filterByPorIniciar) || (canLeave1 && filterByIniciadas) || (decremented && filterByTerminadas);


            if (grupo && dateFilter)
                items.add(item);
        }


        // Rebinds every row, because both the membership and the headers may have changed.
        this.position = position;
        notifyDataSetChanged();
    }

    ArrayList<Filter> lastFilterArrayList = null;


    /**
     * A single link opens directly through ACTION_VIEW, and a failure to start it, such as no app
     * to handle it, shows a toast. With several links a chooser lists liveDescs, and a tap opens
     * the link at the same index, so liveDescs and liveLinks must be in the same order. With no
     * links nothing happens.
     */
    public void openLive(final ClassesItem item) {

        if (item.liveLinks.size() == 1) {

            Uri webpage = Uri.parse(item.liveLinks.get(0));

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
            }
        } else {
            if (item.liveLinks.size() != 0) {

                CharSequence[] charSequences = new CharSequence[item.liveDescs.size()];
                for (int i = 0; i < item.liveDescs.size(); i++)
                    charSequences[i] = item.liveDescs.get(i);


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Plataformas Disponíveis");
                builder.setItems(charSequences, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Uri webpage = Uri.parse(item.liveLinks.get(which));


                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, context.getString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so the list built in the constructor
     * replaces this one despite its place in the file.
     */
    public ArrayList<ClassesItem> items = new ArrayList<>();

    //Para subscrever ou anular a subscricao da aula
    private void subrescribeClasse(ClassesItem item) {
        JSONObject jsonParams = new JSONObject();
        SharedPreferences prefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        try {

            if (item.showAutoReserveButton == 1) {
                jsonParams.put("mode", "subscribe");
            } else if (item.showAutoReserveButton == 2) {
                jsonParams.put("mode", "unsubscribe");
            } else
                return;

            jsonParams.put("fk_numSocio", prefs.getString("numSocio", ""));
            jsonParams.put("fk_idPerfil", item.fk_idPerfil);

        } catch (JSONException e) {
            e.printStackTrace();

        }

        customProgres.showProgress(context, context.getString(R.string.wait_progress_dialog_message), true);

        StringEntity stringEntity = new StringEntity(jsonParams.toString(), "UTF-8");


        // The token is read from preferences into RestClient's static field just before each post,
        // so the latest stored token is used.
        RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // The progress dialog is hidden first in both callbacks. A success flag of 1 triggers a
        // full reload through getAllClasses. A server title and message are shown whenever both
        // are present, whatever the flag. A missing flag or a body that is not JSON ends in the
        // generic no-communication dialog.
        RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=subscribeOrUnsubscribeGroupClass", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                customProgres.hideProgress();

                String responseString = new String(responseBody, StandardCharsets.UTF_8);
                JSONObject jObject;
                try {
                    jObject = new JSONObject(responseString);


                    if (Integer.parseInt(jObject.getString("successSubscribeOrUnsubscribeGroupClass")) == 1) {

                        virtualGymListClassesActivity.getAllClasses(idGinasio, false);
                    }

                    if (jObject.has("message") && jObject.has("title"))
                        showAlertDialogMessage(jObject.getString("title"), jObject.getString("message"));


                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                customProgres.hideProgress();

                showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Sends the live reservation for this item, along with the current order through getOrderJson,
     * so the server can return the refreshed list for this position.
     */
    private void reserv(final ClassesItem item) {

        customProgres.showProgress(context, context.getString(R.string.wait_progress_dialog_message), true);
        JSONObject jsonParams = new JSONObject();
        SharedPreferences prefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        try {

            jsonParams.put("data_atividade", item.data_atividade);
            jsonParams.put("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
            jsonParams.put("numSocio", prefs.getString("numSocio", ""));
            jsonParams.put("desktop", 0);
            jsonParams.put("modoReserva", 2);
            jsonParams.put("reloadItemsForTheDay", virtualGymListClassesActivity.getOrderJson(String.valueOf(position)));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity stringEntity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesOnLive", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                customProgres.hideProgress();

                String responseString = new String(responseBody, StandardCharsets.UTF_8);
                JSONObject jObject;


                try {
                    jObject = new JSONObject(responseString);
                    // openLive defaults to 1 when the key is missing, so the live links open
                    // unless the server sends another value. Any refreshed list in the response is
                    // then passed to the activity. A failure flag shows the server's message with
                    // an empty title.
                    if (Integer.parseInt(jObject.getString("successAddReservationOfClientToActivityGroupClassesOnLive")) == 1) {

                        int openLive = jObject.has("openLive") ? jObject.getInt("openLive") : 1;
                        if (openLive == 1)
                            openLive(item);


                        if (jObject.has("getAllGroupClassesByClientAndProfile")) {
                            virtualGymListClassesActivity.parseGetAllClasses(idGinasio, jObject.getJSONObject("getAllGroupClassesByClientAndProfile").toString(), String.valueOf(position));
                        }
                    } else {
                        showAlertDialogMessage("", jObject.getString("messageAddReservationOfClientToActivityGroupClassesOnLive"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                customProgres.hideProgress();

                showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
            }
        });


    }

    /**
     * Assigned in the constructor and shared by every bind and click handler in this adapter.
     */
    SimpleDateFormat dateFormat;

    SimpleDateFormat DATE_FORMAT_final_reserva;
    SimpleDateFormat DATE_FORMAT_completo;
    SimpleDateFormat DATE_FORMAT_HOUR_MINUTS_completo;
    SimpleDateFormat DATE_FORMAT_HOUR_MINUTS;





    /**
     * Looks up every row view once, so that binds only set values. The card is made transparent
     * with zero elevation here, so the layout's own card styling does not show.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewMainLabel;
        View viewStateColor;
        View viewTagSeparator;
        View textViewRes1Sep;
        View textViewOnline1Sep;
        TextView textViewName;
        TextView textViewLocal;
        TextView textViewDuration;
        TextView textViewHour;
        TextView textViewProf;

        TextView textViewOnline1;
        TextView textViewOnline2;
        TextView textViewOnline;

        TextView textViewRes1;
        TextView textViewRes2;
        TextView textViewRes;

        TextView textViewTipoPres;
        TextView textViewTipoOnline;

        TextView textViewLive1;
        TextView textViewLive2;
        TextView textViewLive;
        TextView textViewButtonReserve;
        TextView textViewRemoveReserve;
        TextView textViewWaitingList;

        TextView textViewWaitingLiveReserves;

        TextView textViewAutoReserve;

        ImageView imageViewClass;
        ImageView imageViewProf;
        ImageView imageViewFavs;
        ImageView imageViewReserveMessage;
        ImageView imageViewSeeMessage;
        ImageView imageViewName;

        LinearLayout linearLayoutOnline;
        LinearLayout linearLayoutRes;
        LinearLayout linearLayoutLive;

        LinearLayout linearLayoutPreReserves;
        LinearLayout linearLayoutRemoveReserve;
        LinearLayout linearLayoutWaitingList;
        LinearLayout linearLayoutLiveReserves;
        LinearLayout linearLayoutAutoReserve;
        LinearLayout linearLayoutReserveButtons;
        RelativeLayout relativeLayoutButtonReserve;
        RelativeLayout relativeLayoutRemoveReserve;
        RelativeLayout relativeLayoutWaitingList;
        RelativeLayout relativeLayoutLiveReserves;
        RelativeLayout relativeLayoutAutoReserve;
        LinearLayout linearLayoutLotation;
        View textViewLiveReservesSeparator;
        ImageView textViewRemoveLiveReserves;


        public ViewHolder(View v) {
            super(v);
            vi = v;


            textViewMainLabel = vi.findViewById(R.id.textViewMainLabel);
            viewStateColor = vi.findViewById(R.id.viewStateColor);
            viewTagSeparator = vi.findViewById(R.id.viewTagSeparator);
            textViewRes1Sep = vi.findViewById(R.id.textViewRes1Sep);
            textViewOnline1Sep = vi.findViewById(R.id.textViewOnline1Sep);
            textViewName = vi.findViewById(R.id.textViewName);
            textViewLocal = vi.findViewById(R.id.textViewLocal);
            textViewDuration = vi.findViewById(R.id.textViewDuration);
            textViewHour = vi.findViewById(R.id.textViewHour);
            textViewProf = vi.findViewById(R.id.textViewProf);

            textViewOnline1 = vi.findViewById(R.id.textViewOnline1);
            textViewOnline2 = vi.findViewById(R.id.textViewOnline2);
            textViewOnline = vi.findViewById(R.id.textViewOnline);

            textViewRes1 = vi.findViewById(R.id.textViewRes1);
            textViewRes2 = vi.findViewById(R.id.textViewRes2);
            textViewRes = vi.findViewById(R.id.textViewRes);

            textViewTipoPres = vi.findViewById(R.id.textViewTipoPres);
            textViewTipoOnline = vi.findViewById(R.id.textViewTipoOnline);

            textViewLive1 = vi.findViewById(R.id.textViewLive1);
            textViewLive2 = vi.findViewById(R.id.textViewLive2);
            textViewLive = vi.findViewById(R.id.textViewLive);

            textViewButtonReserve = vi.findViewById(R.id.textViewButtonReserve);
            textViewRemoveReserve = vi.findViewById(R.id.textViewRemoveReserve);
            textViewWaitingList = vi.findViewById(R.id.textViewWaitingList);
            textViewWaitingLiveReserves = vi.findViewById(R.id.textViewWaitingLiveReserves);
            textViewAutoReserve = vi.findViewById(R.id.textViewAutoReserve);

            imageViewClass = vi.findViewById(R.id.imageViewClass);
            imageViewProf = vi.findViewById(R.id.imageViewProf);
            imageViewFavs = vi.findViewById(R.id.imageViewFavs);
            imageViewReserveMessage = vi.findViewById(R.id.imageViewReserveMessage);
            imageViewSeeMessage = vi.findViewById(R.id.imageViewSeeMessage);
            imageViewName = vi.findViewById(R.id.imageViewName);

            linearLayoutOnline = vi.findViewById(R.id.linearLayoutOnline);
            linearLayoutRes = vi.findViewById(R.id.linearLayoutRes);
            linearLayoutLive = vi.findViewById(R.id.linearLayoutLive);
            linearLayoutPreReserves = vi.findViewById(R.id.linearLayoutPreReserves);
            linearLayoutRemoveReserve = vi.findViewById(R.id.linearLayoutRemoveReserve);
            linearLayoutWaitingList = vi.findViewById(R.id.linearLayoutWaitingList);
            linearLayoutLiveReserves = vi.findViewById(R.id.linearLayoutLiveReserves);
            linearLayoutAutoReserve = vi.findViewById(R.id.linearLayoutAutoReserve);
            linearLayoutReserveButtons = vi.findViewById(R.id.linearLayoutReserveButtons);
            relativeLayoutButtonReserve = vi.findViewById(R.id.relativeLayoutButtonReserve);
            relativeLayoutRemoveReserve = vi.findViewById(R.id.relativeLayoutRemoveReserve);
            relativeLayoutWaitingList = vi.findViewById(R.id.relativeLayoutWaitingList);
            relativeLayoutLiveReserves = vi.findViewById(R.id.relativeLayoutLiveReserves);
            relativeLayoutAutoReserve = vi.findViewById(R.id.relativeLayoutAutoReserve);
            linearLayoutLotation = vi.findViewById(R.id.linearLayoutLotation);
            textViewLiveReservesSeparator = vi.findViewById(R.id.textViewLiveReservesSeparator);
            textViewRemoveLiveReserves = vi.findViewById(R.id.textViewRemoveLiveReserves);
            CardView cardViewMain = vi.findViewById(R.id.cardViewMain);
            cardViewMain.setCardBackgroundColor(Color.TRANSPARENT);
            cardViewMain.setCardElevation(0);
        }


    }


    /**
     * Cancels the live reservation, identified by fk_idReservasAtividadeGrupoLive. If building the
     * body throws, stringEntity2 stays null and the post is still made. On a success flag of 1,
     * any refreshed list is parsed before the progress dialog is hidden.
     */
    private void desmarcarReservaLive(String data_atividade, String numSocio, String idFuncionariosAtividadesGrupo, final ClassesItem item) {
        customProgres.showProgress(context, context.getString(R.string.wait_progress_dialog_message), true);
        JSONObject jsonParams = new JSONObject();
        StringEntity stringEntity2 = null;
        try {

            jsonParams.put("idReservasAtividadesGrupo", item.fk_idReservasAtividadeGrupoLive);
            jsonParams.put("fk_numSocio", numSocio);
            jsonParams.put("fk_idFuncionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
            jsonParams.put("dataAtividade", data_atividade);
            jsonParams.put("fk_idGinasio", idGinasio);
            jsonParams.put("liveReservation", "1");
            jsonParams.put("reloadItemsForTheDay", virtualGymListClassesActivity.getOrderJson(String.valueOf(position)));
            stringEntity2 = new StringEntity(jsonParams.toString(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }


        RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");


        RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses", stringEntity2, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseString = new String(responseBody, StandardCharsets.UTF_8);
                JSONObject jObject;

                try {
                    jObject = new JSONObject(responseString);
                    if (Integer.parseInt(jObject.getString("successRemoveReservationOfClientToActivityGroupClasses")) == 1) {


                        if (jObject.has("getAllGroupClassesByClientAndProfile"))
                            virtualGymListClassesActivity.parseGetAllClasses(idGinasio, jObject.getJSONObject("getAllGroupClassesByClientAndProfile").toString(), String.valueOf(position));

                        customProgres.hideProgress();
                    } else {
                        customProgres.hideProgress();
                        // When only "message" is present, getString("title") throws. The catch
                        // below then shows the generic dialog instead of the server's text.
                        if (jObject.has("message"))
                            showAlertDialogMessage(jObject.getString("title"), jObject.getString("message"));
                        else
                            showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                customProgres.hideProgress();
                showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));

            }
        });

    }

    /**
     * Cancels the pre-reservation for this item. If the server returns a refreshed list, the
     * activity parses it. If not, the item is marked unregistered and bookable, filter is
     * reapplied with the last saved filters, and a full reload is requested. That path needs an
     * earlier filter call to have stored lastFilterArrayList.
     */
    private void desmarcarPreReserva(String data_atividade, String numSocio, String idFuncionariosAtividadesGrupo, final ClassesItem item) {
        customProgres.showProgress(context, context.getString(R.string.wait_progress_dialog_message), true);
        JSONObject jsonParams = new JSONObject();
        StringEntity stringEntity2 = null;
        try {

            jsonParams.put("data_atividade", data_atividade);
            jsonParams.put("fk_numSocio", numSocio);
            jsonParams.put("idFuncionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
            jsonParams.put("fk_idGinasio", idGinasio);
            jsonParams.put("reloadItemsForTheDay", virtualGymListClassesActivity.getOrderJson(String.valueOf(position)));
            stringEntity2 = new StringEntity(jsonParams.toString(), Consts.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
        }


        RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");


        RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=uncheckPreReservationOfClientToActivityGroupClasses", stringEntity2, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseString = new String(responseBody, StandardCharsets.UTF_8);
                JSONObject jObject;

                try {
                    jObject = new JSONObject(responseString);
                    if (Integer.parseInt(jObject.getString("successUncheckPreReservationOfClientToActivityGroupClasses")) == 1) {


                        if (jObject.has("getAllGroupClassesByClientAndProfile"))
                            virtualGymListClassesActivity.parseGetAllClasses(idGinasio, jObject.getJSONObject("getAllGroupClassesByClientAndProfile").toString(), String.valueOf(position));

                        else {

                            // These fields are updated in place so that the reapplied filter and
                            // rebind show the row as free before the reload finishes.
                            item.setDataRegistoReserva("null");
                            item.newOrder = 1;
                            item.canPreReservateGroupClassNow = true;
                            item.canPreReservateGroupClassNowMessage = "";

                            filter(position, lastFilterArrayList);
                            virtualGymListClassesActivity.getAllClasses(idGinasio, false);

                            customProgres.hideProgress();

                        }
                    } else {
                        customProgres.hideProgress();
                        if (jObject.has("message"))
                            showAlertDialogMessage(jObject.getString("title"), jObject.getString("message"));
                        else
                            showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                customProgres.hideProgress();
                showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));

            }
        });

    }

    /**
     * Any exception while building or showing the dialog is dropped, so a dialog failure never
     * propagates out of the network callbacks that call this method.
     */
    private void showAlertDialogMessage(String title, String message) {
        try {
            new LayoutUtilities.CustomDialog(virtualGymListClassesActivity.mainActivity, title, message).setNegativeLabel(virtualGymListClassesActivity.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
        } catch (Exception ignore) {
        }
    }
}

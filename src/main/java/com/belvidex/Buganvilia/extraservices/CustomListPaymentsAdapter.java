/*
 * Binds a list of payment/session records to list rows and lets the list be narrowed by state
 * without losing the full set. The constructor keeps the caller's list as the visible `items` and
 * copies it into `allItems`, which `filter` rebuilds `items` from before calling
 * `notifyDataSetChanged`. `getView` picks colours and texts from each record's `estado`, its
 * inactivation or session date and the `sessoesSoltas`, `expired` and `future` flags, and hands
 * clicks back to `VirtualGymPeriodDetailsActivity`. `showDateTimePicker` opens a date and time
 * dialog, keeps the chosen moment in the `date` field and passes it to the activity's
 * `insertReservationOfPt`.
 */
package com.belvidex.Buganvilia.extraservices;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CustomListPaymentsAdapter extends BaseAdapter {
    /**
     * Visible rows, shared by reference with the caller's list, so `filter` clears and refills
     * that same list.
     */
    private final List<PtPayment> items;
    /**
     * Full copy taken once in the constructor; `filter` always starts from it, so any filter can
     * be undone by selecting all or none.
     */
    private final List<PtPayment> allItems;
    private final Context context;
    /**
     * When true, the state text stays black, the confirmed icon is hidden for reserved rows and
     * the transaction line shows `descricaoOpcaoReserva`.
     */
    Boolean sessoesSoltas;
    Date dataInitialDate;
    /**
     * Last moment chosen in the picker dialog; it also seeds the pickers the next time the dialog
     * opens.
     */
    Date date;
    VirtualGymPeriodDetailsActivity virtualGymPeriodDetailsActivity;
    Boolean expired;
    Boolean future;
    /**
     * Pattern used to parse the stored date strings; `dateFormat2` reformats the parsed value with
     * day first for display.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", VirtualGymMainLoginActivity.getMyLocale());
    private final SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy HH:mm", VirtualGymMainLoginActivity.getMyLocale());

    public CustomListPaymentsAdapter(Context context, List<PtPayment> items, Boolean sessoesSoltas, Date dataInitialDate,
                              VirtualGymPeriodDetailsActivity virtualGymPeriodDetailsActivity, Boolean expired, Boolean future) {
        this.context = context;
        this.items = items;
        this.sessoesSoltas = sessoesSoltas;
        this.dataInitialDate = dataInitialDate;
        this.virtualGymPeriodDetailsActivity = virtualGymPeriodDetailsActivity;
        this.expired = expired;
        this.future = future;
        allItems = new ArrayList<>();
        allItems.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PtPayment getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the filtered order and change after
        // `filter`.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;
        final PtPayment item = items.get(position);

        // Rows are inflated once and then recycled, so every branch below must set each view
        // property it touches or a reused row keeps the previous record's look.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            v = vi.inflate(R.layout.item_list_payments, parent, false);

            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        // The spacer shows only under the last row: with 5 items, only position 4 gets it.
        holder.viewSpacer.setVisibility(items.size() - 1 == position ? View.VISIBLE : View.GONE);

        LayoutUtilities.setRightDrawable(virtualGymPeriodDetailsActivity.getContext(), holder.textViewConfirmSession, R.drawable.direita_verde, LayoutUtilities.dp2px(virtualGymPeriodDetailsActivity.getContext(), 10));


        boolean inativated = false;
        // Both reserved labels are accepted, and the record's `estado` is rewritten to the
        // `reserved_on_label` text. The later check against that label and `filter`'s reserved
        // test then still match this record.
        if (item.estado.equals(context.getString(R.string.reserved)) || item.estado.equals(context.getString(R.string.reserved_on_label))) {
            item.estado = virtualGymPeriodDetailsActivity.getString(R.string.reserved_on_label);
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_grey));
            holder.textViewDuration.setBackgroundResource(R.drawable.custom_buttom_background_8);
            holder.textViewDuration.setTextColor(Color.WHITE);
            holder.textViewState.setTextColor(!sessoesSoltas ? Color.parseColor("#00C873") : Color.BLACK);
            holder.imageViewConfirmed.setVisibility(!sessoesSoltas ? View.VISIBLE : View.GONE);
        } else if (item.estado.equals(context.getString(R.string.inativated))) {
            inativated = true;
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_red));
            holder.textViewDuration.setBackgroundResource(R.drawable.custom_buttom_background_3);
            holder.textViewDuration.setTextColor(Color.WHITE);
            holder.textViewState.setTextColor(Color.BLACK);
            holder.imageViewConfirmed.setVisibility(View.GONE);
        } else {
            // For rows neither reserved nor inactivated, the bar is blue when `future` is set,
            // otherwise grey when `expired`, otherwise green; `future` wins if both flags are
            // true.
            holder.viewStateColor.setBackgroundColor(future ? context.getResources().getColor(R.color.extra_services_blue) :
                    expired ? context.getResources().getColor(R.color.extra_services_grey) :
                            context.getResources().getColor(R.color.extra_services_green));
            holder.textViewDuration.setBackgroundResource(R.drawable.custom_buttom_background_19);
            holder.textViewDuration.setTextColor(Color.parseColor("#000000"));
            holder.textViewState.setTextColor(Color.BLACK);
            holder.imageViewConfirmed.setVisibility(View.GONE);
        }

        // Collects state and date as one string, shown only if the try block below throws.
        StringBuilder sb = new StringBuilder();
        sb.append(item.estado).append(" ");


        // A null or zero `duracao` hides the badge with INVISIBLE rather than GONE, so the row
        // keeps its layout space.
        if (item.duracao != null && item.duracao > 0) {
            holder.textViewDuration.setVisibility(View.VISIBLE);
            holder.textViewDuration.setText(item.duracao + "'");
        } else {
            holder.textViewDuration.setText("");
            holder.textViewDuration.setVisibility(View.INVISIBLE);
        }

        if (item.idProfSessao > 0) {
            String urlImage = Constants.AMAZON_USER_IMAGES_URL_PROF + item.idProfSessao + ".jpg";
        }

        String date = null;
        // Dates also arrive as the literal text "null", which is treated like a missing value. An
        // inactivation date takes priority over a session date.
        if (item.dataInativacao != null && !item.dataInativacao.equals("null")) {
                holder.textViewDate.setVisibility(View.VISIBLE);
                holder.linearLayoutProfessor.setVisibility(View.INVISIBLE);
                holder.textViewOrigin.setVisibility(View.INVISIBLE);
                sb.append(context.getString(R.string.list_payments_a)).append("\n");
                try {
                    // Converts year-month-day hour:minute into day-month-year hour:minute. If
                    // parsing fails, the raw string is shown unchanged.
                    date = dateFormat2.format(dateFormat.parse(item.dataInativacao));
                    holder.textViewDate.setText(context.getString(R.string.inativation_date_label) + " " + date);
                    sb.append(date);
                } catch (ParseException e) {
                    holder.textViewDate.setText(context.getString(R.string.inativation_date_label) + " " + item.dataInativacao);
                    sb.append(item.dataInativacao);
                }
            } else if (item.dataSessao != null && !item.dataSessao.equals("null")) {
                holder.linearLayoutProfessor.setVisibility(View.VISIBLE);
                holder.textViewOrigin.setVisibility(View.VISIBLE);
                sb.append(context.getString(R.string.list_payments_a)).append("\n");
                holder.textViewProfessorLabel.setText(context.getString(R.string.label_professor));
                holder.textViewProfessor.setText(item.profSessao);
                try {
                    date = dateFormat2.format(dateFormat.parse(item.dataSessao));
                    holder.textViewDate.setText(context.getString(R.string.session_date_label) + " " + date);
                    sb.append(date);
                } catch (ParseException e) {
                    holder.textViewDate.setText(context.getString(R.string.session_date_label) + " " + item.dataSessao);
                    sb.append(item.dataSessao);
                }
            } else {
                holder.linearLayoutProfessor.setVisibility(View.INVISIBLE);
                holder.textViewOrigin.setVisibility(View.INVISIBLE);
                holder.textViewDate.setText("");
                holder.textViewProfessor.setText("");
                holder.textViewProfessorLabel.setText("");
            }
        // A zero professor id replaces any name set above with the `pt_info_1` text and clears its
        // label.
        if (item.idProfSessao == 0) {
            holder.textViewProfessor.setText(R.string.pt_info_1);
            holder.textViewProfessorLabel.setText("");
        }

        try {
            holder.textViewDate.setVisibility(View.VISIBLE);
            if (item.estado.equals(context.getString(R.string.inativated)))
                holder.textViewState.setText(R.string.inactive_payment);
            else
                holder.textViewState.setText(item.estado);
            // Replaces the labelled text set above with just the formatted date. When no date was
            // found it is null, which leaves the view empty.
            holder.textViewDate.setText(date);
        } catch (Exception e) {
            holder.textViewDate.setVisibility(View.GONE);
            holder.textViewState.setText(sb.toString());
        }

        // The transaction line is positioned relative to another view, and that anchor changes per
        // row, so the rule is reset on every bind.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.textViewTransation.getLayoutParams();

        if (item.estado.equals(context.getString(R.string.reserved_on_label))) {

            // Origin text is chosen in order: a non-empty `origemReserva` is formatted in;
            // otherwise an `fk_idOrigemReservas` of 1 gives the app label; otherwise a zero
            // `numFuncionarioAtribuidorSessao` gives the kiosk label; anything else gives the
            // manual label.
            if (!item.origemReserva.equals("")) {
                holder.textViewOrigin.setText(String.format(virtualGymPeriodDetailsActivity.mainActivity.getSafeString(R.string.origem_formated), item.origemReserva));
            } else if (item.fk_idOrigemReservas == 1)
                holder.textViewOrigin.setText(R.string.origin_app_label);
            else if (item.numFuncionarioAtribuidorSessao == 0) {
                holder.textViewOrigin.setText(R.string.origin_quiosque_label);
            } else
                holder.textViewOrigin.setText(R.string.origin_manual_label);

            holder.textViewState.setPadding(0, LayoutUtilities.dp2px(virtualGymPeriodDetailsActivity.mainActivity, 6), 0, 0);
            holder.textViewConfirmSession.setVisibility(View.GONE);
            // Reserved rows cannot be confirmed, so the listener is cleared as well, in case a
            // recycled row still holds one.
            holder.textViewConfirmSession.setOnClickListener(null);

            holder.textViewOrigin.setVisibility(View.VISIBLE);
            holder.linearLayoutProfessor.setVisibility(View.VISIBLE);
            // The old BELOW rule is removed before the new anchor is added so only one vertical
            // anchor remains.
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.textViewOrigin);
        } else {
            holder.textViewOrigin.setText("");
            holder.textViewState.setPadding(0, LayoutUtilities.dp2px(virtualGymPeriodDetailsActivity.mainActivity, 6), 0, LayoutUtilities.dp2px(virtualGymPeriodDetailsActivity.mainActivity, 10));
            // The confirm action shows only when the row is not expired, not future, not
            // inactivated and has no `sentTo`.
            holder.textViewConfirmSession.setVisibility(expired || future || (item.sentTo != null) || inativated ? View.GONE : View.VISIBLE);
            // Expired rows get no listener; otherwise a click sends this record to
            // `goToConfirmSession`.
            holder.textViewConfirmSession.setOnClickListener(expired ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    virtualGymPeriodDetailsActivity.goToConfirmSession(item);
                }
            });

            holder.textViewOrigin.setVisibility(View.GONE);
            holder.linearLayoutProfessor.setVisibility(View.GONE);
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.textViewState);
        }
        // Applies the changed rules; editing the params object alone does not re-run layout.
        holder.textViewTransation.setLayoutParams(layoutParams);

        // Transaction text, in priority order: with `sessoesSoltas` the option description or the
        // no-payment label; otherwise a previous period, then a target period, then the
        // original-period text.
        if (sessoesSoltas) {
            if (item.descricaoOpcaoReserva != null)
                holder.textViewTransation.setText(item.descricaoOpcaoReserva);
            else
                holder.textViewTransation.setText(R.string.no_payment_label);
        } else if (item.previousPeriod != null) {
            holder.textViewTransation.setText(context.getString(R.string.payment_received_from_label) + item.previousPeriod);
        } else if (item.sentTo != null) {
            holder.textViewTransation.setText(context.getString(R.string.payment_sent_to_label) + item.sentTo);
        } else {
            holder.textViewTransation.setText(R.string.payment_in_original_period);
        }

        // Only the first row gets 30 px of top padding. That value is in pixels, not dp.
        v.setPadding(0, position == 0 ? 30 : 0, 0, 0);

        return v;
    }

    /**
     * Builds a dialog holding a date picker and a time picker. The two buttons switch which picker
     * is visible.
     */
    public void showDateTimePicker(final PtPayment item) {
        final View dialogView = View.inflate(context, R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        final Button buttonDate = (Button) dialogView.findViewById(R.id.buttonDate);
        final Button buttonHour = (Button) dialogView.findViewById(R.id.buttonHour);

        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.GONE);
            }
        });
        buttonHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
            }
        });

        // Both pickers start from the stored `date` field. Calendar and DatePicker both count
        // months from 0, so the month passes through unchanged.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);


        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        // Selectable days run from `dataInitialDate` up to the current moment.
        datePicker.setMaxDate(new Date().getTime());
        datePicker.setMinDate(dataInitialDate.getTime());

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three-argument calendar starts at midnight, and hour and minute come from
                // the time picker, so seconds and milliseconds are always 0.
                Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth());

                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                calendar.set(Calendar.MINUTE, timePicker.getMinute());

                // The chosen moment is saved in the field before the activity call, so a reopened
                // dialog starts from it.
                date = calendar.getTime();

                virtualGymPeriodDetailsActivity.insertReservationOfPt(item.duracao, item.idPagamentoSessoes, date);
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Rebuilds `items` from `allItems`, keeping records whose `estado` matches any enabled flag,
     * and returns the visible count. All three flags true or all false show everything; reserved
     * alone, for example, keeps rows with either reserved label.
     */
    public int filter(Boolean reserved, Boolean notReserved, Boolean inactivated) {
        // Clearing first means the result always reflects only the current flags, not earlier
        // filters.
        items.clear();
        if ((reserved && notReserved && inactivated) || (!reserved && !notReserved && !inactivated)) {
            items.addAll(allItems);
        } else {
            for (PtPayment t : allItems) {
                if (reserved) {
                    if (t.estado.equals(context.getString(R.string.reserved)) || t.estado.equals(context.getString(R.string.reserved_on_label)))
                        items.add(t);
                }
                if (notReserved) {
                    if (t.estado.equals(context.getString(R.string.not_reserved)))
                        items.add(t);
                }
                if (inactivated) {
                    if (t.estado.equals(context.getString(R.string.inativated)))
                        items.add(t);
                }
            }
        }

        // Tells the list to re-bind, since `items` changed in place.
        notifyDataSetChanged();

        return items.size();
    }

    /**
     * Returns a filled oval with a 25 × 25 intrinsic size in the given colour.
     */
    private static ShapeDrawable drawCircle(int color) {
        ShapeDrawable circle;
        circle = new ShapeDrawable(new OvalShape());
        circle.setIntrinsicHeight(25);
        circle.setIntrinsicWidth(25);
        circle.getPaint().setColor(color);
        circle.getPaint().setColor(color);
        return circle;
    }

    /**
     * Caches a row's child views so each recycled row skips the `findViewById` lookups.
     */
    public static class ViewHolder {
        private final TextView textViewState;
        private final TextView textViewDuration;
        private final TextView textViewDate;
        private final TextView textViewOrigin;
        private final TextView textViewTransation;
        private final TextView textViewProfessor;
        private final TextView textViewProfessorLabel;
        private final View viewStateColor;
        private final LinearLayout linearLayoutProfessor;
        private final CardView cardView;
        private final TextView textViewConfirmSession;
        private final ImageView imageViewConfirmed;
        private final View view;
        private final View viewSpacer;

        ViewHolder(View v) {
            this.textViewState = (TextView) v.findViewById(R.id.textViewState);
            this.textViewDuration = (TextView) v.findViewById(R.id.textViewDuration);
            this.textViewDate = (TextView) v.findViewById(R.id.textViewDate);
            this.textViewOrigin = (TextView) v.findViewById(R.id.textViewOrigin);
            this.textViewTransation = (TextView) v.findViewById(R.id.textViewTransation);
            this.textViewProfessor = (TextView) v.findViewById(R.id.textViewProfessor);
            this.textViewProfessorLabel = (TextView) v.findViewById(R.id.textViewProfessorLabel);
            this.viewStateColor = v.findViewById(R.id.viewStateColor);
            this.linearLayoutProfessor = (LinearLayout) v.findViewById(R.id.linearLayoutProfessor);
            this.cardView = (CardView) v.findViewById(R.id.cardView);
            this.textViewConfirmSession = (TextView) v.findViewById(R.id.textViewConfirmSession);
            this.imageViewConfirmed = (ImageView) v.findViewById(R.id.imageViewConfirmed);
            this.viewSpacer = v.findViewById(R.id.viewSpacer);
            this.view = v;


            // A colour of 0 makes the card background fully transparent, and zero elevation
            // removes its shadow.
            this.cardView.setCardBackgroundColor(0);
            this.cardView.setCardElevation(0.0f);
        }
    }
}

/*
 * Feeds a ListView with PtPeriod rows. Rows of HEADER_TYPE show a reservation count summary, and
 * every other row shows one period's dates, state and session counts. The constructor snapshots
 * the initial rows into allItems, and both filter methods clear and refill items from that
 * snapshot and then notify the view. The dated filter also stores ini and fin, which configHeader
 * later reads to limit which payments from the ListLooseReservations singleton it counts. The
 * header's reservation type is taken from reservationTypesIds at selectedIndex, and tapping a
 * non-empty header opens a details fragment through mainActivity.
 */
package com.belvidex.Buganvilia.extraservices;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomListPeriodsAdapter extends BaseAdapter {
    private final Context context;
    private List<PtPeriod> items;
    private List<PtPeriod> allItems;
    /**
     * Parses the stored yyyy-MM-dd period and session dates and formats the range passed to the
     * details fragment; dateFormat2 only reformats dates for display.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
    MainActivity mainActivity;
    private ArrayList<Integer> reservationTypesIds;
    Integer selectedIndex;
    Boolean ative, inative;
    /**
     * Date range from the last dated filter call. Both are null after the status-only filter,
     * which makes configHeader count every payment of the type.
     */
    Date ini,fin;
    private SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());

    /**
     * Caches the row's child views in the inflated view's tag, so recycled rows skip the
     * findViewById lookups.
     */
    public static class ViewHolder {
        private CardView cardView;
        private TextView textViewSeparator;
        private TextView textViewPeriodDates;
        private TextView textViewState;
        private TextView textViewVagas;
        private View viewStateColor;
        private TextView textViewVagasTotal;
        private ImageView imageViewArrow;
        private LinearLayout linearLayoutHeader;
        private LinearLayout mainContent;
        private RelativeLayout linearLayoutLooseReservations;
        private ImageView imageViewLooseReservationArrow;
        private TextView textViewStateHeader;
        private TextView textViewVagasHeader;
        private ImageButton imageViewInfo;
        private TextView textViewPeriodDatesEnd;


        ViewHolder(View view) {
            cardView = (CardView) view.findViewById(R.id.cardView);
            // The card is made flat and transparent once, when the row is inflated, not on every
            // bind.
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setCardElevation(0);
            textViewSeparator = view.findViewById(R.id.textViewSeparator);
            textViewPeriodDates = view.findViewById(R.id.textViewPeriodDates);
            textViewPeriodDatesEnd = view.findViewById(R.id.textViewPeriodDatesEnd);
            textViewState = view.findViewById(R.id.textViewState);
            textViewVagas = view.findViewById(R.id.textViewVagas);
            textViewVagasTotal = view.findViewById(R.id.textViewVagasTotal);
            viewStateColor = view.findViewById(R.id.viewStateColor);
            imageViewArrow = view.findViewById(R.id.imageViewArrow);
            mainContent = (LinearLayout) view.findViewById(R.id.mainContent);
            linearLayoutLooseReservations = (RelativeLayout) view.findViewById(R.id.linearLayoutLooseReservations);
            textViewStateHeader = view.findViewById(R.id.textViewStateHeader);
            textViewVagasHeader = view.findViewById(R.id.textViewVagasHeader);
            imageViewInfo = view.findViewById(R.id.imageViewInfo);
            imageViewLooseReservationArrow = view.findViewById(R.id.imageViewLooseReservationArrow);
            linearLayoutHeader = view.findViewById(R.id.linearLayoutHeader);
        }
    }

    /**
     * items is the caller's list itself, not a copy, so the filter methods clear and refill that
     * same object. allItems is a separate copy taken here and is the source every filter rebuilds
     * from.
     */
    public CustomListPeriodsAdapter(Integer selectedIndex, ArrayList<Integer> reservationTypesIds, MainActivity mainActivity, Context context, List<PtPeriod> items) {
        this.context = context;
        this.items = items;
        this.mainActivity = mainActivity;
        this.reservationTypesIds = reservationTypesIds;
        this.selectedIndex = selectedIndex;
        allItems = new ArrayList<>();
        allItems.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PtPeriod getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever a filter changes which rows
        // are visible.
        return position;
    }

    /**
     * Binds a header row. It picks the reservation type id at selectedIndex, sets the label and
     * info button, counts that type's payments from the shared store within ini and fin, writes
     * the count, and enables the tap-through only when the count is above zero. It runs on every
     * header bind, and each branch sets the label, count, arrow and listener, so a recycled view
     * keeps no stale state.
     */
    private void configHeader(final ViewHolder holder) {
        // The info button only shows an explanatory dialog with a single acknowledge button,
        // independent of the row.
        holder.imageViewInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show alertdialog when clicked
                LayoutUtilities.CustomDialog mCustomDialog = new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.info_label), mainActivity.getSafeString(R.string.loose_sessions_explanation),
                        mainActivity.getSafeString(R.string.Compreendi_label), null,
                        null, null);

                mCustomDialog.showDialog();            }
        });
        int fk_idTipoPeriodoReserva=reservationTypesIds.get(selectedIndex);
        // Type id 1 reads the loose reservation list; any other id reads that id's bucket of other
        // reservations.
        if (fk_idTipoPeriodoReserva == 1) {
            holder.textViewStateHeader.setText(R.string.sessoes_soltas_label);
            holder.imageViewInfo.setVisibility(View.VISIBLE);
            ArrayList<PtPayment> looseReservations = ListLooseReservations.getSingletonInstance().getLooseReservations();
            //quantidade de sessões soltas
            int totalLooseReservations = 0;
            // With no range, every loose payment counts. With both bounds set, only payments
            // passing the range check count. If only one bound is set, neither branch runs and the
            // count stays 0.
            if (ini == null && fin == null) {
                totalLooseReservations = looseReservations.size();
            } else if (ini != null && fin != null){
                //atribuir à total loose reservations apenas as que estao nesse intervalo de datas
                for (PtPayment payment : looseReservations) {
                    try {
                        Date dateSessao = dateFormat.parse(payment.dataSessao);
                        Date dateRegisto = dateFormat.parse(payment.dataSessao);
                        // A payment counts once if either range check passes.
                        if (ConstantsNew.checkIfDateIsBetweenDates(dateSessao, ini, fin, 1) || ConstantsNew.checkIfDateIsBetweenDates(dateRegisto, ini, fin, 2)) {
                            totalLooseReservations++;
                        }
                    } catch (ParseException e) {
                        // A payment whose date cannot be parsed is still counted rather than
                        // dropped.
                        totalLooseReservations++;
                    }
                }
            }
            holder.textViewVagasHeader.setText(String.valueOf(totalLooseReservations));
            // The arrow and tap-through appear only for a non-zero count. The else branch clears
            // the listener because a recycled header view would otherwise keep its old one.
            if (totalLooseReservations > 0){
                //show arrow
                holder.imageViewLooseReservationArrow.setVisibility(View.VISIBLE);
                holder.linearLayoutLooseReservations.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VirtualGymPeriodDetailsActivity rNewFragment = new VirtualGymPeriodDetailsActivity();
                        //pass parameters
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("sessoesSoltas", true);
                        // The range is forwarded as yyyy-MM-dd strings only when both bounds are
                        // set; otherwise the details screen receives just the loose-sessions flag.
                        if (ini != null && fin != null){
                           String iniDate = dateFormat.format(ini);
                            String finDate = dateFormat.format(fin);
                            bundle.putString("dataInicial", iniDate);
                            bundle.putString("dataFinal", finDate);
                        }
                        rNewFragment.setArguments(bundle);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.period_details), false, rNewFragment);
                    }
                });
            } else {
                holder.linearLayoutLooseReservations.setOnClickListener(null);
                //hide arrow but constraint layout
                holder.imageViewLooseReservationArrow.setVisibility(View.INVISIBLE);
            }
        } else {
            // Reservable types share the loose sessions label and info button. All other types are
            // labelled as reserved sessions and hide the info button while keeping its space.
            if (VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve.contains(fk_idTipoPeriodoReserva)){
                holder.textViewStateHeader.setText(R.string.sessoes_soltas_label);
                holder.imageViewInfo.setVisibility(View.VISIBLE);
            } else {
                holder.textViewStateHeader.setText(R.string.sessoes_reservadas_label);
                holder.imageViewInfo.setVisibility(View.INVISIBLE);}
            ArrayList<PtPayment> otherReservations = ListLooseReservations.getSingletonInstance().getOtherReservations(fk_idTipoPeriodoReserva);
            int totalOtherReservations = 0;
            if (otherReservations != null) {
                if (ini == null && fin == null){
                    for (PtPayment payment : otherReservations) {
                        // For a reservable type only payments with idPagamentoSessoes equal to 0
                        // count; for any other type every payment counts. For example, payments
                        // with ids 0, 0 and 5 give 2 for a reservable type and 3 otherwise.
                        if (payment.idPagamentoSessoes == 0 || !VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve.contains(fk_idTipoPeriodoReserva)){
                            totalOtherReservations++;
                        }
                    }
                } else {
                    for (PtPayment payment : otherReservations) {

                        // Applies the same payment test as above, then the same date check;
                        // payments with unparsable dates are counted.
                        if (payment.idPagamentoSessoes == 0 || !VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve.contains(fk_idTipoPeriodoReserva)){
                            try {
                                Date dateSessao = dateFormat.parse(payment.dataSessao);
                                Date dateRegisto = dateFormat.parse(payment.dataSessao);
                                if (ConstantsNew.checkIfDateIsBetweenDates(dateSessao, ini, fin, 1) || ConstantsNew.checkIfDateIsBetweenDates(dateRegisto, ini, fin, 2)) {
                                    totalOtherReservations++;
                                }
                            } catch (ParseException e) {
                                totalOtherReservations++;
                            }
                        }
                    }
                }
                holder.textViewVagasHeader.setText(String.valueOf(totalOtherReservations));
            } else {
                holder.textViewVagasHeader.setText(String.valueOf(0));
            }

            if (totalOtherReservations > 0){
                //show arrow
                holder.imageViewLooseReservationArrow.setVisibility(View.VISIBLE);
                // Final copy so the anonymous listener below can capture the id.
                final int finalFk_idTipoPeriodoReserva = fk_idTipoPeriodoReserva;
                holder.linearLayoutLooseReservations.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VirtualGymPeriodDetailsActivity rNewFragment = new VirtualGymPeriodDetailsActivity();
                        //pass parameters
                        Bundle bundle = new Bundle();
                        // This tap passes only the type id, without the loose-sessions flag or the
                        // date range.
                        bundle.putInt("fk_idTipoPeriodoReserva", finalFk_idTipoPeriodoReserva);
                        rNewFragment.setArguments(bundle);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.period_details), false, rNewFragment);
                    }
                });
            } else {
                holder.linearLayoutLooseReservations.setOnClickListener(null);
                //hide arrow but constraint layout
                holder.imageViewLooseReservationArrow.setVisibility(View.INVISIBLE);
            }
        }

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PtPeriod item = items.get(position);
        // This local formatter shadows the field with the same pattern; it parses the stored dates
        // and normalises today.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_periods, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item.type == PtPeriod.HEADER_TYPE) {
            holder.linearLayoutHeader.setVisibility(View.VISIBLE);
            holder.mainContent.setVisibility(View.GONE);
            configHeader(holder);
        } else {

            // Only the last row gets 30 pixels of bottom padding. The reset in the else branch
            // undoes it when that view is recycled into another position.
            if (position == items.size() - 1) {
                convertView.setPadding(0, 0, 0, 30);
            } else {
                convertView.setPadding(0, 0, 0, 0);
            }
            holder.linearLayoutHeader.setVisibility(View.GONE);
            holder.mainContent.setVisibility(View.VISIBLE);
            Boolean inactive = false;
            Boolean future = false;
            //set data inicial e data final
            try {
                // Stored dates are yyyy-MM-dd and are shown as dd-MM-yyyy.
                String dataInicialStr = dateFormat2.format(dateFormat.parse(item.dataInicial));
                String dataFinalStr = dateFormat2.format(dateFormat.parse(item.dataFinal));
                holder.textViewPeriodDates.setText(dataInicialStr);
                holder.textViewPeriodDatesEnd.setText(dataFinalStr);

                //Caso a data Final seja inferior à data atual
                inactive = dateFormat.parse(item.dataFinal)
                        .before(dateFormat.parse(dateFormat.format(new Date())));
                // Today is formatted and reparsed to drop the time of day, so a period ending
                // today is not expired and one starting today is not future.
                future = dateFormat.parse(item.dataInicial)
                        .after(dateFormat.parse(dateFormat.format(new Date())));

            } catch (ParseException e) {
                // On a parse failure the raw strings are shown and inactive and future stay false,
                // so the state falls through to inactivated or active.
                holder.textViewPeriodDates.setText(item.dataInicial);
                holder.textViewPeriodDatesEnd.setText(item.dataFinal);
            }

            // The checks run in priority order. An inactivated period (active 0) is red whatever
            // its dates, then an expired one is grey, a future one blue, and any other green.
            if (item.active == 0) {
                holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_red));
                holder.textViewState.setText(context.getString(R.string.inativated));
            } else if (inactive) {
                holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_grey));
                holder.textViewState.setText(R.string.expired_period_label);
            } else if (future) {
                holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_blue));
                holder.textViewState.setText(R.string.future_period_label);
            } else {
                holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_green));
                holder.textViewState.setText(context.getString(R.string.active));
            }
            //caso o item seja do tipo loose reservations.
            if (item.fk_idTipoPeriodoReserva == 1 || VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve.contains(item.fk_idTipoPeriodoReserva)) {
                holder.imageViewArrow.setVisibility(View.VISIBLE);
                holder.textViewSeparator.setVisibility(View.VISIBLE);
                // Counts under 10 get a leading zero, so 7 shows as 07 and 12 as 12.
                holder.textViewVagas.setText((item.totalReservations < 10 ? "0" : "") + item.totalReservations);
                // Available sessions exclude inactive payments: 12 payments with 5 inactive show
                // 07.
                holder.textViewVagasTotal.setText((item.numTotalPagamentos - item.totalInactive < 10 ? "0" : "") + (item.numTotalPagamentos - item.totalInactive));
            } else {
                holder.imageViewArrow.setVisibility(View.INVISIBLE);
                holder.textViewSeparator.setVisibility(View.GONE);
                // Cleared so a recycled row does not keep the previous count.
                holder.textViewVagas.setText("");
                holder.textViewVagasTotal.setText(String.valueOf(item.numTotalPagamentos));
            }
        }
        return convertView;
    }

    /**
     * Rebuilds the visible rows from allItems for the chosen states and date range, and stores the
     * range for the header counts. Headers are always kept; a period is kept when its state is
     * selected and its start or end date passes the range check. Returns the number of visible
     * rows, headers included.
     */
    public int filter(Boolean ativo, Boolean inativo, Date inic, Date fim) {
        ini= inic;
        fin = fim;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        // Clearing items also empties the list the caller passed to the constructor, since it is
        // the same object.
        items.clear();
        for (PtPeriod item : allItems) {
            if (item.type == PtPeriod.HEADER_TYPE) {
                items.add(item);
            }else{
                // An active period with ativo false reaches the inativo test below, which rejects
                // it because active is 1. Periods whose active value is neither 0 nor 1 are never
                // kept here.
                if (ativo && item.active == 1) {
                    try{
                        Date dateInicial = dateFormat.parse(item.dataInicial);
                        Date dateFinal = dateFormat.parse(item.dataFinal);
                        Boolean belongs = ConstantsNew.checkIfDateIsBetweenDates(dateInicial, inic, fim, 1) || ConstantsNew.checkIfDateIsBetweenDates(dateFinal, inic, fim, 2);
                        if (belongs) {
                            items.add(item);
                        }
                    }catch(ParseException e){
                        // A period with unparsable dates is kept rather than hidden.
                        items.add(item);
                    }
                }else {
                    if (inativo && item.active == 0) {
                        try{
                            Date dateInicial = dateFormat.parse(item.dataInicial);
                            Date dateFinal = dateFormat.parse(item.dataFinal);
                            Boolean belongs = ConstantsNew.checkIfDateIsBetweenDates(dateInicial, inic, fim, 1) || ConstantsNew.checkIfDateIsBetweenDates(dateFinal, inic, fim, 2);
                            if (belongs) {
                                items.add(item);
                            }
                        }catch(ParseException e){
                            items.add(item);
                        }
                    }
                }
            }
        }
        // Makes the list rebind, which also recomputes the header counts with the new range.
        notifyDataSetChanged();
        return items.size();
    }

    /**
     * Rebuilds the visible rows by state only and clears the date range, so headers count every
     * payment again. Returns the visible row count, headers included.
     */
    public int filter(Boolean ativo, Boolean inativo) {
        ative = ativo;
        inative = inativo;
        ini=null;
        fin=null;
        items.clear();
        // With both states selected every row is copied, including any period whose active value
        // is neither 0 nor 1, which the loop below would drop.
        if (ativo && inativo) {
            items.addAll(allItems);
        } else {

            for (PtPeriod item : allItems) {
                if (item.type == PtPeriod.HEADER_TYPE) {
                    items.add(item);
                }else {
                    if (ativo && item.active == 1) {
                        items.add(item);
                    } else {
                        if (inativo && item.active == 0) {
                            items.add(item);
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
        return items.size();
    }
}

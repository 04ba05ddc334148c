/*
 * Binds a list of appointment records to ListView rows, showing one of three blocks inside a
 * single inflated row according to each item's tipo code and hiding the other two. The constructor
 * keeps the caller's list as both the full list and the shown list. filter later replaces the
 * shown list with the items matching one date, or with a fallback list when none match. getCount,
 * getItem and getView all read the shown list, so they agree with whatever filter last chose. For
 * tipo 1 rows, getView also compares the task's date and hour with the current time to pick a
 * status colour and label.
 */
package com.belvidex.Buganvilia.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CustomListViewAppointmentsAdapter extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    ArrayList<AppointmentItem> allItems;
    /**
     * Rows are drawn from this list. It starts as the same object as allItems, and filter replaces
     * it with a new list or with the caller's fallback list.
     */
    ArrayList<AppointmentItem> itemsFiltered;
    int position;

    public CustomListViewAppointmentsAdapter(Activity activity, ArrayList<AppointmentItem> allItems)
    {
        super();

        this.allItems = allItems;
        // Both fields point at the caller's list, so until filter runs, changes the caller makes
        // to that list appear in the rows once the ListView is notified.
        this.itemsFiltered = allItems;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = activity;
        position = 0;
    }

    @Override
    public int getCount()
    {
        // Counts the shown list, not allItems, so the ListView only asks for positions that exist
        // after filtering.
        return itemsFiltered.size();
    }

    @Override
    public AppointmentItem getItem(int position)
    {
        return itemsFiltered.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports the same id 0, so ids cannot tell rows apart.
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Position is an index into itemsFiltered, matching getCount.
        final AppointmentItem item = itemsFiltered.get(position);
        final View vi;

        // A recycled row may still show another item's block and texts. For this reason every
        // branch below sets the visibility of all three row blocks.
        if (convertView == null)
        {
            vi = inflater.inflate(R.layout.item_list_appointment, null);
        }
        else
        {
            vi = convertView;
        }

        LinearLayout mLinearLayoutMarc1 = vi.findViewById(R.id.linearLayoutMarc1);
        TextView textViewMarc = vi.findViewById(R.id.textViewMarc);
        TextView textViewHoraInicio = vi.findViewById(R.id.textViewHoraInicio);
        TextView textViewHoraFim = vi.findViewById(R.id.textViewHoraFim);
        TextView textViewStatusMarcacao = vi.findViewById(R.id.textViewStatusMarcacao);
        View viewStatusConfirmacao = vi.findViewById(R.id.viewStatusConfirmacao);
        ImageView imageViewGray = vi.findViewById(R.id.imageViewGray);
        ImageView imageViewMarcTipo1 = vi.findViewById(R.id.imageViewMarcTipo1);

        LinearLayout mLinearLayoutMarc2 = vi.findViewById(R.id.linearLayoutMarc2);
        TextView textViewMarc2 = vi.findViewById(R.id.textViewMarc2);
        ImageView imageViewMarcTipo2 = vi.findViewById(R.id.imageViewMarcTipo2);
        TextView textViewHora2 = vi.findViewById(R.id.textViewHora2);

        LinearLayout mLinearLayoutMarc3 = vi.findViewById(R.id.linearLayoutMarc3);
        TextView textViewPT = vi.findViewById(R.id.textViewPT);
        TextView textViewPT2 = vi.findViewById(R.id.textViewPT2);
        // tipo 4, 5 and 6 rows can hide this second label, so it is made visible again before a
        // recycled view is filled.
        textViewPT2.setVisibility(View.VISIBLE);
        ImageView imageViewPT = vi.findViewById(R.id.imageViewPT);
        TextView textViewHora3 = vi.findViewById(R.id.textViewHora3);

        // tipo 1 is a calendar task in the first block, with its start hour, end text, and a
        // status label and colour.
        if (item.tipo == 1)
        {
            mLinearLayoutMarc1.setVisibility(View.VISIBLE);
            mLinearLayoutMarc2.setVisibility(View.GONE);
            mLinearLayoutMarc3.setVisibility(View.GONE);

            textViewMarc.setText(item.descricaoTipoTarefa);

            // An idTarefas of "0" hides the hour and status fields and leaves only the
            // description.
            if (!item.idTarefas.equals("0"))
            {
                textViewHoraInicio.setVisibility(View.VISIBLE);
                textViewHoraFim.setVisibility(View.VISIBLE);
                textViewStatusMarcacao.setVisibility(View.VISIBLE);

                // Keeps only hours and minutes: "09:30:00" splits into 09, 30 and 00 and is shown
                // as "09:30". This expects hora_tarefa to hold at least two colon-separated parts.
                String sTempI[] = item.hora_tarefa.split(":");
                textViewHoraInicio.setText(sTempI[0] + ":" + sTempI[1]);
                textViewHoraFim.setText(item.dataFimTarefa);

                // Missing values arrive as the literal text "null", so that string, not a Java
                // null, means there is no status.
                if (!item.descricaoStatusConfirmacao.equals("null"))
                {
                    textViewStatusMarcacao.setText(item.descricaoStatusConfirmacao);
                }
                else
                {
                    textViewStatusMarcacao.setText("");
                }
            }
            else
            {
                textViewHoraInicio.setVisibility(View.GONE);
                textViewHoraFim.setVisibility(View.GONE);
                textViewStatusMarcacao.setVisibility(View.GONE);
            }

            imageViewMarcTipo1.setImageResource(R.drawable.text_field_icon_calendar_menu_black);

            // agora, instanceAgora and rightNowTime all hold the same current instant.
            // rightNowTime is the value the task time is compared with.
            Date agora = Calendar.getInstance().getTime();
            Calendar instanceAgora = Calendar.getInstance();
            instanceAgora.setTime(agora);
            Date rightNowTime = instanceAgora.getTime();

            // Only the date part is parsed here; the hour and minute are applied below from
            // hora_tarefa. On a ParseException, data_tarefa stays null and the stack trace is
            // printed.
            SimpleDateFormat formatterDBTask = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
            Date data_tarefa = null;

            try
            {
                data_tarefa = formatterDBTask.parse(item.data_tarefa);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            // Read once and used to call setBackgroundDrawable below API 16 (JELLY_BEAN), where
            // setBackground is not available.
            int versaoAndroid = Build.VERSION.SDK_INT;

            try
            {
                String sTemp[] = item.hora_tarefa.split(":");
                String hora = sTemp[0];
                String minutos = sTemp[1];

                // Builds the task's moment from the parsed date (midnight) plus hora_tarefa's hour
                // and minute, so "14:05:00" gives 14:05 on that day. If data_tarefa is null,
                // setTime throws and the outer catch paints the pastStatus background.
                Calendar instanceDBHistory = Calendar.getInstance();
                instanceDBHistory.setTime(data_tarefa);
                instanceDBHistory.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora));
                instanceDBHistory.set(Calendar.MINUTE, Integer.parseInt(minutos));
                Date data_relativa_da_tarefa = instanceDBHistory.getTime();

                try
                {
                    imageViewGray.setVisibility(View.VISIBLE);
                    String color_activity;

                    // corTarefa is expected in the form "rgb(R,G,B)". The literal "null" falls
                    // back to rgb(132,143,153).
                    if (!item.corTarefa.equals("null"))
                    {
                        color_activity = item.corTarefa;
                    }
                    else
                    {
                        color_activity = "rgb(132,143,153)";
                    }

                    // Trace for rgb(132,143,153): splitting on "rgb" gives "" and "(132,143,153)";
                    // removing the parentheses gives "132,143,153"; the comma split yields 132,
                    // 143 and 153. Any other shape throws and lands in the inner catch.
                    String color[] = color_activity.split("rgb");
                    String rgb[] = color[1].replace("(", "").replace(")", "").split(",");
                    String RR = rgb[0].trim();
                    String GG = rgb[1].trim();
                    String BB = rgb[2].trim();

                    // For a past task the strip always gets the pastStatus colour; only the label
                    // depends on the status codes.
                    if (data_relativa_da_tarefa.before(rightNowTime))
                    {
                        if (versaoAndroid < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            viewStatusConfirmacao.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.pastStatus));
                        }
                        else
                        {
                            viewStatusConfirmacao.setBackground(ContextCompat.getDrawable(context, R.color.pastStatus));
                        }

                        // fk_idStatusTarefa 6 or 7 with data_conclusao set to the text "null"
                        // reads as cancelled by the employee. With a conclusion value, it reads as
                        // closed.
                        if (Integer.parseInt(item.fk_idStatusTarefa) == 6 || Integer.parseInt(item.fk_idStatusTarefa) == 7)
                        {
                            if (item.data_conclusao.equals("null"))
                            {
                                textViewStatusMarcacao.setText(context.getString(R.string.label_event_canceled_by_employee));
                            }
                            else
                            {
                                textViewStatusMarcacao.setText(context.getString(R.string.label_event_closed));

                            }
                        }
                        else
                        {
                            // For past tasks, confirmation ids 1, 2 and 3 all give the closed
                            // label. Any other id keeps the label set earlier:
                            // descricaoStatusConfirmacao or empty.
                            if (Integer.parseInt(item.idStatusConfirmacao) == 1)
                            {
                                textViewStatusMarcacao.setText(context.getString(R.string.label_event_closed));
                            }
                            else if (Integer.parseInt(item.idStatusConfirmacao) == 2)
                            {
                                textViewStatusMarcacao.setText(context.getString(R.string.label_event_closed));
                            }
                            else if (Integer.parseInt(item.idStatusConfirmacao) == 3)
                            {
                                textViewStatusMarcacao.setText(context.getString(R.string.label_event_closed));
                            }
                        }
                    }
                    else
                    {
                        // For a current or future task, both the colour and the label follow the
                        // status codes.
                        if (Integer.parseInt(item.fk_idStatusTarefa) == 6 || Integer.parseInt(item.fk_idStatusTarefa) == 7)
                        {
                            if (item.data_conclusao.equals("null"))
                            {
                                // A cancellation without a conclusion is the only case here that
                                // uses the cancelStatus colour.
                                if (versaoAndroid < Build.VERSION_CODES.JELLY_BEAN)
                                {
                                    viewStatusConfirmacao.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.cancelStatus));
                                }
                                else
                                {
                                    viewStatusConfirmacao.setBackground(ContextCompat.getDrawable(context, R.color.cancelStatus));
                                }

                                textViewStatusMarcacao.setText(context.getString(R.string.label_event_canceled_by_employee));
                            }
                            else
                            {
                                textViewStatusMarcacao.setText(context.getString(R.string.label_event_closed));

                                if (versaoAndroid < Build.VERSION_CODES.JELLY_BEAN)
                                {
                                    viewStatusConfirmacao.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.pastStatus));
                                }
                                else
                                {
                                    viewStatusConfirmacao.setBackground(ContextCompat.getDrawable(context, R.color.pastStatus));
                                }
                            }
                        }
                        else
                        {
                            // Confirmation ids 1, 2 and 3 paint the strip in the task's own colour
                            // and show confirmed, cancelled or waiting. Any other id gets
                            // pastStatus and keeps the earlier label.
                            if (Integer.parseInt(item.idStatusConfirmacao) == 1)
                            {
                                viewStatusConfirmacao.setBackgroundColor(Color.rgb(Integer.parseInt(RR), Integer.parseInt(GG), Integer.parseInt(BB)));
                                textViewStatusMarcacao.setText(context.getString(R.string.label_event_confirmed));
                            }
                            else if (Integer.parseInt(item.idStatusConfirmacao) == 2)
                            {
                                viewStatusConfirmacao.setBackgroundColor(Color.rgb(Integer.parseInt(RR), Integer.parseInt(GG), Integer.parseInt(BB)));
                                textViewStatusMarcacao.setText(R.string.label_event_canceled);
                            }
                            else if (Integer.parseInt(item.idStatusConfirmacao) == 3)
                            {
                                viewStatusConfirmacao.setBackgroundColor(Color.rgb(Integer.parseInt(RR), Integer.parseInt(GG), Integer.parseInt(BB)));
                                textViewStatusMarcacao.setText(R.string.label_event_waiting);
                            }
                            else
                            {
                                if (versaoAndroid < Build.VERSION_CODES.JELLY_BEAN)
                                {
                                    viewStatusConfirmacao.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.pastStatus));
                                }
                                else
                                {
                                    viewStatusConfirmacao.setBackground(ContextCompat.getDrawable(context, R.color.pastStatus));
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Reached when, for example, a colour part or a status code fails to parse as
                    // an int. The strip falls back to pastStatus, and the label keeps whatever was
                    // set before the failure.
                    if (versaoAndroid < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        viewStatusConfirmacao.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.pastStatus));
                    }
                    else
                    {
                        viewStatusConfirmacao.setBackground(ContextCompat.getDrawable(context, R.color.pastStatus));
                    }
                }
            }
            catch (Exception e)
            {
                // Catches failures in the hour split, in hour or minute parsing, or from a null
                // task date; the strip again falls back to pastStatus.
                if (versaoAndroid < Build.VERSION_CODES.JELLY_BEAN)
                {
                    viewStatusConfirmacao.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.pastStatus));
                }
                else
                {
                    viewStatusConfirmacao.setBackground(ContextCompat.getDrawable(context, R.color.pastStatus));
                }
            }
        }
        else if (item.tipo == 2)
        {
            // tipo 2 uses the third block with the group-classes icon and label, plus the hour
            // taken from dataFimTarefa.
            String horaFim = "";
            SimpleDateFormat formatterFullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat formatterFullTime = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());

            try
            {
                // dataFimTarefa must match "yyyy-MM-dd HH:mm:ss", so a value ending in 18:45:00
                // shows "18:45". On a ParseException, horaFim stays empty and the hour field is
                // blank.
                Date data_sessao = formatterFullDate.parse(item.dataFimTarefa);
                horaFim = formatterFullTime.format(data_sessao);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            mLinearLayoutMarc1.setVisibility(View.GONE);
            mLinearLayoutMarc2.setVisibility(View.GONE);
            mLinearLayoutMarc3.setVisibility(View.VISIBLE);

            textViewPT.setText(item.nome);
            imageViewPT.setImageResource(R.drawable.icon_group_classes_black);
            textViewHora3.setText(horaFim);
            textViewPT2.setText(R.string.label_group_classes);

            ImageView imageViewMarcArrow3 = vi.findViewById(R.id.imageViewMarcArrow3);
            imageViewMarcArrow3.setVisibility(View.VISIBLE);
        }
        else if (item.tipo == 3)
        {
            // tipo 3 handles the hour the same way as tipo 2, with a text built from the plan, the
            // scheme and the name.
            String horaFim = "";
            SimpleDateFormat formatterFullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat formatterFullTime = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());

            try
            {
                Date data_sessao = formatterFullDate.parse(item.dataFimTarefa);
                horaFim = formatterFullTime.format(data_sessao);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            mLinearLayoutMarc1.setVisibility(View.GONE);
            mLinearLayoutMarc2.setVisibility(View.GONE);
            mLinearLayoutMarc3.setVisibility(View.VISIBLE);

            // Produces "descricaoPlano | <scheme label>numEsquema | <exercises label>nome". The
            // middle part and its separator are left out when numEsquema is "0".
            StringBuilder builder = new StringBuilder();
            builder.append(item.descricaoPlano);
            builder.append(" | ");

            if (!item.numEsquema.equals("0"))
            {
                builder.append(context.getString(R.string.title_scheme_label_1)).append(item.numEsquema);//Esquema+NumEsquema
                builder.append(" | ");
            }

            builder.append(context.getString(R.string.training_plan_list_exercicses_label)).append(item.nome);

            textViewPT.setText(builder.toString());
            imageViewPT.setImageResource(R.drawable.icon_bodybuilding_black);
            textViewHora3.setText(horaFim);
            textViewPT2.setText(MenuTitles.title_Plano_Treino);

            ImageView imageViewMarcArrow3 = vi.findViewById(R.id.imageViewMarcArrow3);
            imageViewMarcArrow3.setVisibility(View.VISIBLE);
        }
        else if (item.tipo == 4 || item.tipo == 6)
        {
            // tipo 4 and 6 share one row style; their hour comes from dataSessao rather than
            // dataFimTarefa.
            mLinearLayoutMarc1.setVisibility(View.GONE);
            mLinearLayoutMarc2.setVisibility(View.GONE);
            mLinearLayoutMarc3.setVisibility(View.VISIBLE);

            String horaFim = "";
            SimpleDateFormat formatterFullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat formatterFullTime = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());

            try
            {
                Date data_sessao = formatterFullDate.parse(item.dataSessao);
                horaFim = formatterFullTime.format(data_sessao);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            textViewHora3.setText(horaFim);

            // An empty descricaoReserva selects the session form: "<session text> <duracao> min",
            // with responsavel after the done-by-PT label. Otherwise the reservation text is shown
            // with the kiosk icon.
            if (item.descricaoReserva.equals(""))
            {
                textViewPT.setText(String.format("%s %s min", context.getString(R.string.pt_session_string), item.duracao));
                imageViewPT.setImageResource(R.drawable.icon_pt_cliente_black);
                textViewPT2.setText(String.format("%s %s", context.getString(R.string.done_by_pt_x), item.responsavel));
            }
            else
            {
                textViewPT.setText(item.descricaoReserva);
                imageViewPT.setImageResource(R.drawable.kiosk_black);

                // With an empty responsavel the second label is hidden; the reset near the top
                // makes it visible again when the view is reused.
                if (!item.responsavel.equals(""))
                {
                    textViewPT2.setText(String.format("%s %s", context.getString(R.string.done_by_x), item.responsavel));
                }
                else
                {
                    textViewPT2.setVisibility(View.GONE);
                }
            }

            ImageView imageViewMarcArrow3 = vi.findViewById(R.id.imageViewMarcArrow3);
            // The arrow is hidden for tipo 4, 5 and 6 and shown for 2 and 3, so each branch sets
            // it explicitly for recycled views.
            imageViewMarcArrow3.setVisibility(View.GONE);
        }
        else if (item.tipo == 0)
        {
            // tipo 0 is the placeholder row in the second block, saying there are no events.
            mLinearLayoutMarc1.setVisibility(View.GONE);
            mLinearLayoutMarc2.setVisibility(View.VISIBLE);
            mLinearLayoutMarc3.setVisibility(View.GONE);

            textViewMarc2.setText(context.getString(R.string.no_events_label));
            textViewHora2.setText("");
            imageViewMarcTipo2.setImageResource(R.drawable.text_field_icon_calendar_menu_black);

            ImageView imageViewMarcArrow2 = vi.findViewById(R.id.imageViewMarcArrow2);
            // INVISIBLE rather than GONE keeps the arrow's space, so the row layout does not
            // shift.
            imageViewMarcArrow2.setVisibility(View.INVISIBLE);

        }
        else if (item.tipo == 5)
        {
            mLinearLayoutMarc1.setVisibility(View.GONE);
            mLinearLayoutMarc2.setVisibility(View.GONE);
            mLinearLayoutMarc3.setVisibility(View.VISIBLE);

            String horaFim = "";
            SimpleDateFormat formatterFullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat formatterFullTime = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());

            try
            {
                Date data_sessao = formatterFullDate.parse(item.dataSessao);
                horaFim = formatterFullTime.format(data_sessao);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            // A dataSessao at exactly midnight yields "00:00", which is shown as an empty hour. A
            // failed parse also leaves the hour empty.
            if (!horaFim.equals("00:00"))
            {
                textViewHora3.setText(horaFim);
            }
            else
            {
                textViewHora3.setText("");
            }

            textViewPT2.setVisibility(View.GONE);
            textViewPT.setText(R.string.labe_club_entry);
            imageViewPT.setImageResource(R.drawable.icon_gym_entrance);

            ImageView imageViewMarcArrow3 = vi.findViewById(R.id.imageViewMarcArrow3);
            imageViewMarcArrow3.setVisibility(View.GONE);
        }

        notifyDataSetChanged();

        return vi;
    }

    /**
     * Rebuilds the shown list from the items of allItems whose data_tarefa equals date as plain
     * text, keeping their order. No parsing happens, so date must use the same textual form as
     * data_tarefa.
     */
    public void filter(String date, ArrayList<AppointmentItem> defaultTasks)
    {
        itemsFiltered = new ArrayList<>();

        for (AppointmentItem item : allItems)
        {
            if(item.data_tarefa.equals(date))
            {
                itemsFiltered.add(item);
            }
        }

        // When nothing matches, the caller's defaultTasks list itself becomes the shown list, so
        // later changes the caller makes to it show up in the rows. The clear only empties the
        // new, already empty list.
        if(itemsFiltered.size() <= 0)
        {
            itemsFiltered.clear();
            itemsFiltered = defaultTasks;
        }

        // Makes the ListView redraw from the new itemsFiltered.
        notifyDataSetChanged();
    }
}

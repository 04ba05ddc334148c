/*
 * Binds a client's goals to rows of a list: a type filter picks which goals are shown, and getView
 * fills each row with the target value, the current value, dates, a colored status badge, a
 * day-count note and an expandable panel. The constructor and filter build itemsFiltered from
 * items, and getCount and getView read only that filtered list. Tapping a row toggles its colapsed
 * flag so that at most one row is open at a time, then redraws the list. For goals of type 2, the
 * panel's cancel, delete and edit actions either open a confirm dialog that POSTs to the goals API
 * through cancelGoal or deleteGoals, or open the goal editor fragment. After a successful POST,
 * virtualGymGoalsActivity.loadLastGoals is called to reload the list.
 */
package com.belvidex.Buganvilia.goals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewGoalsAdapter extends BaseAdapter {

    /**
     * Activity passed to the constructor; it supplies strings, the inflater and the progress
     * dialog, and onFailure casts it back to Activity.
     */
    Context context;
    LayoutInflater inflater;
    /**
     * Every goal as passed by the caller, kept by reference; filter reads it on each call and
     * never changes it.
     */
    List<VirtualGymGoalsActivity.ListViewItem> items;
    /**
     * Subset of items shown for the current type; rebuilt as a new list on each filter call and
     * indexed directly by getView's position.
     */
    List<VirtualGymGoalsActivity.ListViewItem> itemsFiltered;
    /**
     * Goal type now shown; type 1 and type 2 rows get different backgrounds, and type 2 also gets
     * the action panel.
     */
    int fk_idTipoMetas;
    /**
     * Row widgets are fields, but getView looks them up again for every row, so they only ever
     * point at the row bound last; click listeners capture item, not these fields.
     */
    private TextView textviewNameOfGoal;
    private TextView textviewValueOfGoal;
    private TextView textviewValueOfGoalNow;
    private TextView textviewStatus;
    private TextView textviewStartDate;
    private TextView textviewEndDate;
    private TextView textviewCriator;
    private TextView textviewInfoDias;
    private TextView textviewAbv;
    private TextView textviewAbvNow;
    private LinearLayout linearLayoutStatus;
    private RelativeLayout linearLayoutDatas;
    private RelativeLayout relativeLayoutSecondContent;
    private RelativeLayout relativeLayoutThirdContent;
    private ImageView imageViewStatus;
    private ImageView imageViewComparation;
    private RelativeLayout ViewItem2;
    private TextView textViewGoalsStatus;

    private TextView textViewCancel;
    private ImageView imageViewCancel;
    private TextView textViewDelete;
    private ImageView imageViewDelete;
    private TextView textViewEdit;
    private ImageView imageViewEdit;

    ListView listGoalsListView;

    VirtualGymGoalsActivity virtualGymGoalsActivity;
    /**
     * Single expanded goal; a tap on another row sets this one's colapsed flag to true, which
     * gives accordion behaviour.
     */
    VirtualGymGoalsActivity.ListViewItem openItem = null;
    /**
     * First goal with status "3" or "4" seen since the last filter; it anchors the "current goals"
     * section header so the header stays on the same row when rows are redrawn.
     */
    VirtualGymGoalsActivity.ListViewItem currentGoalItem = null;
    /**
     * First goal with any other status seen since the last filter; it anchors the "last goals"
     * section header.
     */
    VirtualGymGoalsActivity.ListViewItem lastGoalItem = null;

    /**
     * Passed through unchanged into the edit fragment's arguments under the same key.
     */
    String getClientGoalsMobile;

    /**
     * Requires an Activity because onFailure later casts context to Activity; filtering runs
     * without notifying, since no list is attached yet.
     */
    public CustomListViewGoalsAdapter(Activity context, List<VirtualGymGoalsActivity.ListViewItem> items, int fk_idTipoMetas, VirtualGymGoalsActivity virtualGymGoalsActivity, String getClientGoalsMobile, ListView listGoalsListView) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.fk_idTipoMetas = fk_idTipoMetas;
        this.virtualGymGoalsActivity = virtualGymGoalsActivity;
        this.getClientGoalsMobile = getClientGoalsMobile;
        this.listGoalsListView = listGoalsListView;

        filter(fk_idTipoMetas, false);
    }

    /**
     * Keeps only goals whose fk_idTipoMetas matches and whose valor is not the literal string
     * "null", so rows with no target never appear. The header anchors are cleared so the next pass
     * of getView picks them again for the new subset, and the new type is stored for getView's
     * type checks. Pass notifyChange true once the adapter is attached to redraw the list.
     */
    public void filter(int _fk_idTipoMetas, boolean notifyChange) {

        currentGoalItem = null;
        lastGoalItem = null;

        fk_idTipoMetas = _fk_idTipoMetas;
        itemsFiltered = new ArrayList<VirtualGymGoalsActivity.ListViewItem>();

        for (VirtualGymGoalsActivity.ListViewItem l : items) {
            if (l.fk_idTipoMetas == _fk_idTipoMetas && !l.valor.equals("null")) {
                itemsFiltered.add(l);
            }
        }

        if (notifyChange) {
            notifyDataSetChanged();
        }

    }

    @Override
    public int getCount() {
        return itemsFiltered.size();
    }

    /**
     * Returns null for every position; getView reads its row straight from itemsFiltered instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Goal type 2 is the type whose rows use the second content panel and get the cancel,
        // delete and edit actions; other types use the third panel and can only be toggled.
        final short tipoMEta = 2;
        final VirtualGymGoalsActivity.ListViewItem item = itemsFiltered.get(position);

        View myView = convertView;
        if (myView == null) {
            myView = inflater.inflate(R.layout.item_list_goals, null);
        }

        // Only the last row gets 10dp of bottom padding; every other row is set back to 0 so a
        // recycled view that used to be last loses the extra space.
        myView.setPadding(0, 0, 0, position == itemsFiltered.size() - 1 ? LayoutUtilities.dp2px(virtualGymGoalsActivity.mainActivity, 10) : 0);

        RelativeLayout relativeLayoutBackground = (RelativeLayout) myView.findViewById(R.id.relativeLayoutBackground);

        // Backgrounds exist only for types 1 and 2; any other type keeps whatever background the
        // recycled view already had.
        if (fk_idTipoMetas == 1)
            relativeLayoutBackground.setBackgroundResource(R.drawable.white_rounded);
        else if (fk_idTipoMetas == 2)
            relativeLayoutBackground.setBackgroundResource(R.drawable.grey_rounded_3);

        final SimpleDateFormat timeZoneDateFormat = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
        try {
            timeZoneDateFormat.format(timeZoneDateFormat.parse(item.dataCriacao));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        imageViewStatus = (ImageView) myView.findViewById(R.id.imageViewStatus);

        textviewNameOfGoal = (TextView) myView.findViewById(R.id.textviewNameOfGoal);
        textviewValueOfGoal = (TextView) myView.findViewById(R.id.textviewValueOfGoal);
        textviewValueOfGoalNow = (TextView) myView.findViewById(R.id.textviewValueOfGoalNow);
        textviewStatus = (TextView) myView.findViewById(R.id.textviewStatus);
        textviewStartDate = (TextView) myView.findViewById(R.id.textviewStartDate);
        textviewEndDate = (TextView) myView.findViewById(R.id.textviewEndDate);
        textviewCriator = (TextView) myView.findViewById(R.id.textviewCriator);
        textviewInfoDias = (TextView) myView.findViewById(R.id.textviewInfoDias);
        ViewItem2 = (RelativeLayout) myView.findViewById(R.id.ViewItem2);
        textviewAbv = (TextView) myView.findViewById(R.id.textviewAbv);
        textviewAbvNow = (TextView) myView.findViewById(R.id.textviewAbvNow);
        linearLayoutStatus = (LinearLayout) myView.findViewById(R.id.linearLayoutStatus);
        linearLayoutDatas = (RelativeLayout) myView.findViewById(R.id.linearLayoutDatas);
        relativeLayoutSecondContent = (RelativeLayout) myView.findViewById(R.id.relativeLayoutSecondContent);
        relativeLayoutThirdContent = (RelativeLayout) myView.findViewById(R.id.relativeLayoutThirdContent);
        imageViewComparation = (ImageView) myView.findViewById(R.id.imageViewComparation);

        textViewGoalsStatus = (TextView) myView.findViewById(R.id.textViewGoalsStatus);
        // Hidden by default because a recycled view may still show a header from the row it held
        // before.
        textViewGoalsStatus.setVisibility(View.GONE);


        // The && binds tighter than ||, so a row gets the "current" header either when no anchor
        // is set yet and its status is "3" or "4", or when it is the stored anchor. For example,
        // with statuses 4, 3, 1 on first draw: row 0 takes the current header, row 1 gets none,
        // and row 2 takes the "last" header. The anchor makes row 0 keep its header when it is
        // scrolled back into view.
        if (currentGoalItem == null && (item.fk_idStatusMetas.equals("3") || item.fk_idStatusMetas.equals("4")) || item.equals(currentGoalItem)) {
            textViewGoalsStatus.setVisibility(View.VISIBLE);
            textViewGoalsStatus.setText(R.string.current_goals_label);

            currentGoalItem = item;
        } else if (lastGoalItem == null && !(item.fk_idStatusMetas.equals("3") || item.fk_idStatusMetas.equals("4")) || item.equals(lastGoalItem)) {
            textViewGoalsStatus.setVisibility(View.VISIBLE);
            textViewGoalsStatus.setText(R.string.last_goals_label);

            lastGoalItem = item;
        }

        // A recycled view may have had these sections hidden by the no-value branch below, so they
        // are shown again before the value is checked.
        ViewItem2.setVisibility(View.VISIBLE);
        linearLayoutStatus.setVisibility(View.VISIBLE);
        linearLayoutDatas.setVisibility(View.VISIBLE);

        if (!item.valor.equals("null")) {
            // The "unid" abbreviation hides both unit labels; any other abbreviation is shown
            // after both the target and the current value. The comparison icon is maior_igual only
            // for ">=" and menor_igual for any other symbol.
            if (item.abreviatura.equals("unid")) {
                textviewValueOfGoal.setText(item.valor);
                imageViewComparation.setImageResource(item.criterioComparacaoSimbolo.equals(">=") ? R.drawable.maior_igual : R.drawable.menor_igual);
                textviewAbv.setVisibility(View.GONE);

                // A current value stored as the text "null" is shown as "-".
                if (!item.valorAtualCliente.equals("null")) {
                    textviewValueOfGoalNow.setText(item.valorAtualCliente);
                } else {
                    textviewValueOfGoalNow.setText("-");
                }

                textviewAbvNow.setVisibility(View.GONE);

            } else {
                textviewValueOfGoal.setText(item.valor);
                imageViewComparation.setImageResource(item.criterioComparacaoSimbolo.equals(">=") ? R.drawable.maior_igual : R.drawable.menor_igual);
                textviewAbv.setVisibility(View.VISIBLE);
                textviewAbv.setText(item.abreviatura);

                if (!item.valorAtualCliente.equals("null")) {
                    textviewValueOfGoalNow.setText(item.valorAtualCliente);
                } else {
                    textviewValueOfGoalNow.setText("-");
                }

                textviewAbvNow.setVisibility(View.VISIBLE);
                textviewAbvNow.setText(item.abreviatura);
            }
            textviewNameOfGoal.setText(item.nomeMeta);
            textviewStatus.setText(item.status);
            textviewStartDate.setText(item.dataInicio);
        } else {
            textviewNameOfGoal.setText(item.nomeMeta);
            ViewItem2.setVisibility(View.GONE);
            linearLayoutStatus.setVisibility(View.GONE);
            linearLayoutDatas.setVisibility(View.GONE);
        }

        // An empty deadline shows the goals_7 string instead of a date.
        if (item.dataLimite.equals(""))
            textviewEndDate.setText(R.string.goals_7);
        else
            textviewEndDate.setText(item.dataLimite);

        // Day-count text, creator text and status color are reset first because each status branch
        // below sets only some of them.
        textviewInfoDias.setText("");

        textviewCriator.setText("");
        textviewStatus.setTextColor(Color.parseColor("#000000"));

        if (!item.fk_idStatusMetas.equals("null")) {

            imageViewStatus.setVisibility(View.VISIBLE);

            // Status 1 is green, and its day count goes into textviewCriator rather than
            // textviewInfoDias, so it is shown only if no other info text is set. The sign is
            // dropped: a diffDaysFinishGoal of -5 is shown as 5 through goals_2.
            if (Integer.parseInt(item.fk_idStatusMetas) == 1) {
                textviewStatus.setTextColor(Color.parseColor("#00C873"));
                imageViewStatus.setBackgroundResource(R.drawable.circle_goal_green);

                int criadoDaquantosDias = Integer.parseInt(item.diffDaysFinishGoal);

                if (criadoDaquantosDias < 0)
                    criadoDaquantosDias = criadoDaquantosDias * -1;

                textviewCriator.setText(String.format(context.getString(R.string.goals_2), criadoDaquantosDias));
            } else if (Integer.parseInt(item.fk_idStatusMetas) == 2) {
                imageViewStatus.setBackgroundResource(R.drawable.circle_goal_red);

                textviewStatus.setTextColor(Color.parseColor("#DC5041"));
                textviewInfoDias.setText(context.getString(R.string.goals_3));
            } else if (Integer.parseInt(item.fk_idStatusMetas) == 3) {
                imageViewStatus.setBackgroundResource(R.drawable.circle_goal_yellow);

                // diffDays of 0 shows goals_6 and 1 shows goals_8. -1 shows nothing, below -1
                // shows the absolute value through goals_9 (-4 gives 4), and above 1 goes through
                // goals_10.
                if (!item.diffDays.equals("null")) {
                    int finalizadoDaquantosDias = Integer.parseInt(item.diffDays);

                    if (finalizadoDaquantosDias == 0) {
                        textviewInfoDias.setText(R.string.goals_6);
                    } else if (finalizadoDaquantosDias == -1) {

                    } else if (finalizadoDaquantosDias == 1) {
                        textviewInfoDias.setText(R.string.goals_8);
                    } else if (finalizadoDaquantosDias < -1) {
                        textviewInfoDias.setText(String.format(context.getString(R.string.goals_9), (finalizadoDaquantosDias * -1)));
                    } else if (finalizadoDaquantosDias > 1) {
                        textviewInfoDias.setText(String.format(context.getString(R.string.goals_10), finalizadoDaquantosDias));
                    }
                }
            } else if (Integer.parseInt(item.fk_idStatusMetas) == 4) {
                imageViewStatus.setBackgroundResource(R.drawable.circle_goal_blue);

                textviewStatus.setTextColor(Color.parseColor("#418cd2"));
                // Only 1 (goals_11) and values above 1 (goals_12) produce text; zero or negative
                // days leave the info empty.
                if (!item.diffDaysInitGoal.equals("null")) {
                    int finalizadoDaquantosDias = Integer.parseInt(item.diffDaysInitGoal);

                    if (finalizadoDaquantosDias == 1) {
                        textviewInfoDias.setText(R.string.goals_11);
                    } else if (finalizadoDaquantosDias > 1) {
                        textviewInfoDias.setText(String.format(context.getString(R.string.goals_12), finalizadoDaquantosDias));
                    }
                }
            } else if (Integer.parseInt(item.fk_idStatusMetas) == 5) {
                imageViewStatus.setBackgroundResource(R.drawable.circle_goal_gray);

                textviewInfoDias.setText(R.string.goals_13);
            } else
                imageViewStatus.setVisibility(View.INVISIBLE);
        } else {
            imageViewStatus.setBackgroundResource(R.drawable.circle_goal_gray);

            textviewInfoDias.setText(R.string.goals_13);
        }

        // Non-empty info is wrapped in parentheses, and a trailing space before the closing one is
        // dropped: "in 3 days " becomes "(in 3 days)".
        if (!textviewInfoDias.getText().toString().equals(""))
            textviewInfoDias.setText(("(" + textviewInfoDias.getText().toString() + ")").replace(" )", ")"));

        // Falls back to the status-1 text from textviewCriator, which is shown without parentheses
        // because wrapping already ran; with neither text, the line is removed from the layout.
        if (!textviewInfoDias.getText().toString().equals("")) {
            textviewInfoDias.setVisibility(View.VISIBLE);
        } else if (!textviewCriator.getText().toString().equals("")) {
            textviewInfoDias.setText(textviewCriator.getText().toString());
            textviewInfoDias.setVisibility(View.VISIBLE);
        } else {
            textviewInfoDias.setVisibility(View.GONE);
        }

        // textviewCriator is only a holding place for the fallback text, so it is never shown
        // itself.
        textviewCriator.setVisibility(View.GONE);

        // Type 2 uses the second content panel and other types use the third; the panel that does
        // not apply is collapsed. The visibility checks call expand only on a GONE panel and
        // collapse only on a VISIBLE one, so redrawing a row in the same state leaves its panel
        // alone.
        if (fk_idTipoMetas == tipoMEta) {

            if (relativeLayoutThirdContent.getVisibility() == View.VISIBLE)
                LayoutUtilities.collapse(relativeLayoutThirdContent);

            // A row opens only when it has a value and its colapsed flag is false.
            if (!item.valor.equals("null") && !item.colapsed) {
                if (relativeLayoutSecondContent.getVisibility() == View.GONE)
                    LayoutUtilities.expand(relativeLayoutSecondContent);
            } else {
                if (relativeLayoutSecondContent.getVisibility() == View.VISIBLE)
                    LayoutUtilities.collapse(relativeLayoutSecondContent);
            }
        } else {
            if (relativeLayoutSecondContent.getVisibility() == View.VISIBLE)
                LayoutUtilities.collapse(relativeLayoutSecondContent);

            if (!item.valor.equals("null") && !item.colapsed) {

                if (relativeLayoutThirdContent.getVisibility() == View.GONE) {
                    LayoutUtilities.expand(relativeLayoutThirdContent);
                }

            } else {
                if (relativeLayoutThirdContent.getVisibility() == View.VISIBLE)
                    LayoutUtilities.collapse(relativeLayoutThirdContent);
            }
        }

        textViewCancel = (TextView) myView.findViewById(R.id.textViewCancel);
        imageViewCancel = (ImageView) myView.findViewById(R.id.imageViewCancel);
        textViewDelete = (TextView) myView.findViewById(R.id.textViewDelete);
        imageViewDelete = (ImageView) myView.findViewById(R.id.imageViewDelete);
        textViewEdit = (TextView) myView.findViewById(R.id.textViewEdit);
        imageViewEdit = (ImageView) myView.findViewById(R.id.imageViewEdit);

        // Action buttons are wired only for type 2 rows that have a value; other rows get only the
        // toggle listener.
        if (fk_idTipoMetas == tipoMEta && !item.valor.equals("null")) {

            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Closes the row that was open before, if it is another row, so that no more
                    // than one row is ever expanded.
                    if (openItem != null && openItem != item)
                        openItem.colapsed = true;

                    // Flipping colapsed and then calling notifyDataSetChanged lets getView expand
                    // or collapse the panels; the view is not changed directly here.
                    item.colapsed = !item.colapsed;

                    if (!item.colapsed)
                        openItem = item;
                    else
                        openItem = null;

                    notifyDataSetChanged();

                    // When the row just opened is the last visible one, the list jumps to it 50 ms
                    // later so the expanded panel comes into view. The delay lets the redraw
                    // triggered just above happen first.
                    if (listGoalsListView.getLastVisiblePosition() == position && !item.colapsed)
                        listGoalsListView.postDelayed(new Runnable() {
                            public void run() {
                                listGoalsListView.setSelection(position);
                            }
                        }, 50);

                }
            });

            // Cancel is enabled only for statuses "3" and "4". The disabled branch sets the
            // listener to null, which is needed because a recycled view would otherwise keep the
            // listener of an earlier enabled row.
            if (item.fk_idStatusMetas.equals("3") || item.fk_idStatusMetas.equals("4")) {
                textViewCancel.setTextColor(Color.parseColor("#6E6E6E"));
                imageViewCancel.setImageResource(R.drawable.cancelar);
                imageViewCancel.setRotation(45);
                textViewCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String title = context.getString(R.string.cancel_goal_label);
                        final String message = context.getString(R.string.cancel_goal_message);
                        final String cancelLabel = virtualGymGoalsActivity.getString(R.string.reservation_fragment_7);

                        final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), title, message);

                        ArrayList<String> labels = new ArrayList<String>();
                        ArrayList<Integer> colors = new ArrayList<Integer>();
                        ArrayList<View.OnClickListener> listener = new ArrayList<View.OnClickListener>();

                        // The dialog's single red button cancels the goal and then closes; the
                        // negative settings_fragment_4 button passed to _construct only closes it.
                        labels.add(virtualGymGoalsActivity.mainActivity.getSafeString(R.string.cancel));
                        colors.add(R.drawable.solid_button_background_red);
                        listener.add(new View.OnClickListener() {
                            public void onClick(View v) {
                                cancelGoal(item.idMetasClientes);
                                dialog.hideDialog();
                            }
                        });

                        dialog._construct(virtualGymGoalsActivity.getActivity(), title, message, null,
                                null, virtualGymGoalsActivity.mainActivity.getSafeString(R.string.settings_fragment_4), new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.hideDialog();
                                    }
                                }, 0, labels, colors, listener);

                        dialog.showDialog();
                    }
                });
            } else {
                // Grey text, the _210 icon and no rotation mark the action as disabled, which
                // undoes the 45 degree turn an enabled row may have left on this view.
                textViewCancel.setTextColor(Color.parseColor("#D2D2D2"));
                imageViewCancel.setImageResource(R.drawable.cancelar_210);
                imageViewCancel.setRotation(0);
                textViewCancel.setOnClickListener(null);
            }

            // Delete is enabled for statuses "3", "4" and "5", so a status 5 goal can be deleted
            // but not cancelled or edited.
            if (item.fk_idStatusMetas.equals("3") || item.fk_idStatusMetas.equals("4") || item.fk_idStatusMetas.equals("5")) {
                textViewDelete.setTextColor(Color.parseColor("#6E6E6E"));
                imageViewDelete.setImageResource(R.drawable.eliminar);

                // deleteGoals takes a list, so this single goal's id is wrapped in a one-element
                // list.
                final ArrayList<Integer> ids = new ArrayList<Integer>();
                ids.add(item.idMetasClientes);
                textViewDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String title = context.getString(R.string.delete_goal_label);
                        final String message = context.getString(R.string.delete_goal_message);
                        final String cancelLabel = virtualGymGoalsActivity.getString(R.string.delete_plan_label);

                        final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), title, message);

                        ArrayList<String> labels = new ArrayList<String>();
                        ArrayList<Integer> colors = new ArrayList<Integer>();
                        ArrayList<View.OnClickListener> listener = new ArrayList<View.OnClickListener>();

                        // Two buttons in order: a red delete that calls deleteGoals and closes,
                        // and a black cancel that only closes; no negative button is passed to
                        // _construct.
                        labels.add(cancelLabel);
                        colors.add(R.drawable.solid_button_background_red);
                        listener.add(new View.OnClickListener() {
                            public void onClick(View v) {
                                deleteGoals(ids);
                                dialog.hideDialog();
                            }
                        });
                        labels.add(virtualGymGoalsActivity.getString(R.string.cancel));
                        colors.add(R.drawable.solid_button_background_black);
                        listener.add(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.hideDialog();
                            }
                        });

                        dialog._construct(virtualGymGoalsActivity.getActivity(), title, message, null, null,
                                null, null, 0, labels, colors, listener);

                        dialog.showDialog();
                    }
                });
            } else {
                textViewDelete.setTextColor(Color.parseColor("#D2D2D2"));
                imageViewDelete.setImageResource(R.drawable.eliminar_210);
                textViewDelete.setOnClickListener(null);
            }

            // Edit is enabled only for statuses "3" and "4", the same as cancel.
            if (item.fk_idStatusMetas.equals("3") || item.fk_idStatusMetas.equals("4")) {

                textViewEdit.setTextColor(Color.parseColor("#6E6E6E"));
                imageViewEdit.setImageResource(R.drawable.editar_new);
                textViewEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the insert-goal fragment in edit mode, prefilled with this goal's
                        // dates, criteria, period, unit, value and ids. idMeta is a string and is
                        // parsed to int, so a non-numeric idMeta throws here.
                        Fragment fragment = new VirtualGymInsertGoalActivity();
                        Bundle args = new Bundle();
                        args.putString("getClientGoalsMobile", getClientGoalsMobile);

                        args.putString("dataInicio", item.dataInicio);
                        args.putString("dataLimite", item.dataLimite);
                        args.putInt("fk_idCriterioComparacao", item.fk_idCriterioComparacao);
                        args.putInt("fk_idMetas", Integer.parseInt(item.idMeta));
                        args.putInt("fk_idPeriodicidade", item.fk_idPeriodicidade);
                        args.putInt("fk_idUnidadeMetas", item.fk_idUnidadeMetas);

                        args.putString("valorMeta", item.valor);
                        args.putInt("idMetasClientes", item.idMetasClientes);

                        args.putInt("currentIdModulos", virtualGymGoalsActivity.currentIdModulos);

                        args.putBoolean("edit", true);

                        // The host activity must be a MainActivity for changeFragment to be
                        // reached; the title comes from insert_goal_2.
                        fragment.setArguments(args);
                        ((MainActivity) virtualGymGoalsActivity.getActivity()).changeFragment(context.getString(R.string.insert_goal_2), false, fragment);
                    }
                });
            } else {
                textViewEdit.setTextColor(Color.parseColor("#D2D2D2"));
                imageViewEdit.setImageResource(R.drawable.editar_210);
                textViewEdit.setOnClickListener(null);
            }

        } else {
            // Rows that are not type 2, or that have no value, get the same accordion toggle but
            // no action buttons.
            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (openItem != null && openItem != item)
                        openItem.colapsed = true;

                    item.colapsed = !item.colapsed;

                    if (!item.colapsed)
                        openItem = item;
                    else
                        openItem = null;


                    notifyDataSetChanged();

                    if (listGoalsListView.getLastVisiblePosition() == position && !item.colapsed)
                        listGoalsListView.postDelayed(new Runnable() {
                            public void run() {
                                listGoalsListView.setSelection(position);
                            }
                        }, 50);

                }
            });

        }

        return myView;
    }

    /**
     * Posts {"idMetasClientes": id} to cancelGoalByClient while a progress dialog is shown. The
     * reply must be JSON whose successCancelGoal string parses to an int; 1 reloads the goals
     * through loadLastGoals. Either way a dialog shows the server's title and message, and when
     * the message is missing the local goals_activity_15 (success) or goals_activity_16 (other
     * codes) is used.
     */
    public void cancelGoal(int idMetasClientes) {

        JSONObject postparam = new JSONObject();

        try {
            // If the body cannot be built, the method returns before any progress dialog is shown,
            // so there is nothing to hide.
            postparam.put("idMetasClientes", idMetasClientes);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // A shared progress instance is used, and each response path below hides it.
        final LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        customProgres.showProgress(context, context.getString(R.string.wait_progress_dialog_message), true);

        StringEntity entity = new StringEntity(postparam.toString(), "UTF-8");

        RestClient.postJson(context, Constants.BASE_URL,
                "apiGoals.php?method=cancelGoalByClient", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        String Response = new String(responseBody, StandardCharsets.UTF_8);

                        try {
                            JSONObject jsonMainNode = new JSONObject(Response);
                            // getString throws when the key is missing and parseInt throws on
                            // non-numeric text; both fall to the catch below, which shows the
                            // no-communication dialog.
                            int successCode = Integer.parseInt(jsonMainNode.getString("successCancelGoal"));

                            String title = jsonMainNode.has("title") ? jsonMainNode.getString("title") : "";
                            String message = "";

                            // On success the progress is hidden before the reload starts; the hide
                            // at the end of onSuccess runs again as well.
                            if (successCode == 1) {
                                customProgres.hideProgress();
                                virtualGymGoalsActivity.loadLastGoals();
                                message = jsonMainNode.has("message") ? jsonMainNode.getString("message") : context.getString(R.string.goals_activity_15);
                            } else {
                                message = jsonMainNode.has("message") ? jsonMainNode.getString("message") : context.getString(R.string.goals_activity_16);
                            }

                            LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), title, message).setNegativeLabel(context.getString(R.string.settings_fragment_4), null);
                            dialog.showDialog();

                        } catch (Exception e) {
                            e.printStackTrace();

                            LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), "", context.getString(R.string.no_comunication_message)).setNegativeLabel(context.getString(R.string.settings_fragment_4), null);
                            dialog.showDialog();
                        }

                        // Runs after both the result dialog and the error dialog, so the progress
                        // never stays on screen after a reply arrives.
                        customProgres.hideProgress();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        // A transport or HTTP failure shows the no-communication dialog built on
                        // context cast to Activity, which works because the constructor only
                        // accepts an Activity.
                        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog((Activity) context, "", context.getString(R.string.no_comunication_message)).setNegativeLabel(context.getString(R.string.settings_fragment_4), null);
                        dialog.showDialog();

                        customProgres.hideProgress();
                    }
                });
    }

    /**
     * Sends every id in the list as a JSON array under idMetasClientesToCancel to
     * deleteGoalByClient and reads successDeleteGoals from the reply. Otherwise it follows the
     * same progress, reload and dialog flow as cancelGoal, including the same fallback messages.
     */
    public void deleteGoals(ArrayList<Integer> idMetasClienteslist) {

        JSONObject postparam = new JSONObject();

        try {

            JSONArray array = new JSONArray();

            // An empty list still sends an empty array, and the server decides the result.
            for(Integer i : idMetasClienteslist)
                array.put(i);

            postparam.put("idMetasClientesToCancel", array);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        customProgres.showProgress(context, context.getString(R.string.wait_progress_dialog_message), true);

        StringEntity entity = new StringEntity(postparam.toString(), "UTF-8");

        RestClient.postJson(context, Constants.BASE_URL,
                "apiGoals.php?method=deleteGoalByClient", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        String Response = new String(responseBody, StandardCharsets.UTF_8);

                        try {
                            JSONObject jsonMainNode = new JSONObject(Response);
                            int successCode = Integer.parseInt(jsonMainNode.getString("successDeleteGoals"));

                            String title = jsonMainNode.has("title") ? jsonMainNode.getString("title") : "";
                            String message = "";

                            // Success code 1 hides the progress and reloads the goal list, so the
                            // deleted goal disappears once loadLastGoals finishes.
                            if (successCode == 1) {
                                customProgres.hideProgress();
                                virtualGymGoalsActivity.loadLastGoals();
                                message = jsonMainNode.has("message") ? jsonMainNode.getString("message") : context.getString(R.string.goals_activity_15);
                            } else {
                                message = jsonMainNode.has("message") ? jsonMainNode.getString("message") : context.getString(R.string.goals_activity_16);
                            }

                            LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), title, message).setNegativeLabel(context.getString(R.string.settings_fragment_4), null);
                            dialog.showDialog();

                        } catch (Exception e) {
                            e.printStackTrace();

                            LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(virtualGymGoalsActivity.getActivity(), "", context.getString(R.string.no_comunication_message)).setNegativeLabel(context.getString(R.string.settings_fragment_4), null);
                            dialog.showDialog();
                        }

                        // Like cancelGoal, this hides the progress whether or not parsing
                        // succeeded.
                        customProgres.hideProgress();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        // Failure path matches cancelGoal: a no-communication dialog, then the
                        // progress is hidden.
                        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog((Activity) context, "", context.getString(R.string.no_comunication_message)).setNegativeLabel(context.getString(R.string.settings_fragment_4), null);
                        dialog.showDialog();

                        customProgres.hideProgress();
                    }
                });
    }
}

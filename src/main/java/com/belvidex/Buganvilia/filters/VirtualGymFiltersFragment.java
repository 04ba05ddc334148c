/*
 * Shows the filters passed in the arguments as a vertical list, lets the user edit a temporary
 * copy of each filter, and returns the result to the host activity. onCreateView keeps the usable
 * filters, loads the views and formats, snapshots each filter's committed state into its temporary
 * fields, then builds the list. Each edit changes only the temporary fields (selectedTemporary,
 * showFilterTemp) or filterResult, then calls enableApply, which compares them with the snapshots
 * to switch the apply button and the clear text on or off. applyFilters copies the temporary
 * values back into the committed fields and hands the list to mainActivity.closeCurrentFragment.
 */
package com.belvidex.Buganvilia.filters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.CustomGoBackClass;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.navigationdrawer.Receiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

/**
 * Serves both as the back handler (goBackOperation) and as a Receiver, so other components can
 * make it recompute its buttons and redraw the list.
 */
public class VirtualGymFiltersFragment extends Fragment implements CustomGoBackClass, Receiver {
    /**
     * Created by setLayout; several click handlers call notifyDataSetChanged on it, so none of
     * them can run before setLayout has executed.
     */
    CustomAdapter adapter;
    /**
     * Set from getActivity() in onCreateView; the cast fails if the host is not a MainActivity.
     */
    MainActivity mainActivity;
    /**
     * Closes the fragment with a null filter list, so nothing is applied when the user goes back.
     */
    @Override
    public void goBackOperation() {
        mainActivity.closeCurrentFragment(null, null);
    }
    /**
     * Holds only the filters that onCreateView keeps from the arguments; the adapter binds one row
     * per entry, in this order.
     */
    private final ArrayList<Filter> filterArrayList = new ArrayList<>();
    /**
     * Read from the "canHideFilter" argument; only the value 1 turns on the hide/show toggle for
     * filters whose filtroPai is -1 and hides child rows while showFilterTemp is false.
     */
    private int canHideFilter = 0;
    /**
     * Read from the "orderFilter" argument; the value 1 makes importarAssets hide the clear, close
     * and apply controls.
     */
    private int orderFilter = 0;
    /**
     * Storage format yyyy-MM-dd, used for date button tags and inside filterResult; string
     * comparisons against it depend on this exact pattern.
     */
    SimpleDateFormat dateFormat;
    /**
     * Display format "dd / MM / yy", used only for the text on the date buttons.
     */
    SimpleDateFormat dateFormat2;
    private SharedPreferences prefs;

    /**
     * When true, checkIfHideBottomBar hides the main bottom menu instead of reserving padding for
     * it.
     */
    private boolean hideBottomBar = false;
    private TextView textViewClear;
    private ImageView imageViewClose;
    private RecyclerView recyclerView;
    private Button buttonApply;
    private RelativeLayout relativeLayoutMain;

    /**
     * Looks up the screen's views and builds both date formats, so it must run before setButtons,
     * setLayout and enableApply, which use them. It reads orderFilter, so it also has to run after
     * the arguments are parsed.
     */
    public void importarAssets(View view) {

        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewClear = view.findViewById(R.id.textViewClear);
        imageViewClose = view.findViewById(R.id.imageViewClose);
        recyclerView = view.findViewById(R.id.recyclerView);
        buttonApply = view.findViewById(R.id.buttonApply);
        relativeLayoutMain = view.findViewById(R.id.relativeLayoutMain);

        // Both formats use the locale from VirtualGymMainLoginActivity.getMyLocale(), so parsing
        // and formatting follow that locale and not the device default.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        dateFormat2 = new SimpleDateFormat("dd / MM / yy", VirtualGymMainLoginActivity.getMyLocale());

        // With orderFilter set to 1 the screen has no apply, clear or close control. Selections
        // then take effect through the delayed applyFilters call in setOrderFilter.
        if (orderFilter == 1) {
            textViewClear.setVisibility(View.INVISIBLE);
            imageViewClose.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.viewSeparator).setVisibility(View.GONE);
            view.findViewById(R.id.linearLayoutApply).setVisibility(View.GONE);
            view.findViewById(R.id.viewShadow).setVisibility(View.GONE);

            // The static fragment reference may be null, so the background change is skipped when
            // no bottom menu fragment exists.
            if (MainBottomMenuFragment.mainBottomMenuFragment != null)
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);

        }

    }


    /**
     * Calls run in a fixed order: parse arguments, importarAssets, snapshot state, then
     * setButtons, setLayout and enableApply. The last of these reads buttonApply and
     * textViewClear, which only exist once importarAssets has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.filter_layout, container, false);

        // Stored before anything else so that importarAssets and the adapter can use it as their
        // Context.
        mainActivity = (MainActivity) getActivity();

        // With no arguments the list stays empty and the flags keep their defaults of 0 and false.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The "filterArrayList" entry must hold a FilterArrayList; if it is missing, filters
            // is null and the loop below throws.
            FilterArrayList filters = (FilterArrayList) bundle.getSerializable("filterArrayList");
            for (Filter filter : filters.filterArrayList) {
                // Keeps a filter if it is type 4 with exactly two items, or type 2 whatever its
                // items, or any other filter with at least one item. For example, a type 3 filter
                // with no items is dropped. This is why every list-style row later has at least
                // one item.
                if (filter.filterType == 4 && filter.filterItems.size() == 2)
                    filterArrayList.add(filter);
                else if (filter.filterType == 2)
                    filterArrayList.add(filter);
                else if (filter.filterItems.size() > 0)
                    filterArrayList.add(filter);
            }

            // Each optional key is read only if present, so a missing key leaves the field's
            // default in place.
            if (bundle.containsKey("canHideFilter"))
                canHideFilter = bundle.getInt("canHideFilter");
            if (bundle.containsKey("orderFilter"))
                orderFilter = bundle.getInt("orderFilter");
            if (bundle.containsKey("hideBottomBar"))
                hideBottomBar = bundle.getBoolean("hideBottomBar");
        }

        // Has to come after the bundle is parsed, because importarAssets branches on orderFilter.
        importarAssets(view);

        // Any exception, such as a null filterItems or filterResult, is swallowed. Filters after
        // the failing one then keep whatever temporary values they already had.
        try {
            for (Filter filter : filterArrayList) {
                // These snapshots are the baseline enableApply compares against:
                // filterResultOriginal and showFilterOriginalTemp mark the last applied state, so
                // any difference turns on the apply button.
                filter.filterResultOriginal = filter.filterResult;
                filter.showFilterOriginalTemp = filter.showFilter;

                // Every edit starts from the committed showFilter. applyFilters later copies
                // showFilterTemp back into it.
                filter.showFilterTemp = filter.showFilter;

                if (filter.filterItems != null) {
                    for (FilterItem filterItem : filter.filterItems) {
                        // selectedTemporary is the working copy that every button in the list
                        // edits; selected only changes in applyFilters.
                        filterItem.selectedTemporary = filterItem.selected;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // setButtons first greys out the apply button, and enableApply then turns it back on if
        // the snapshots already differ.
        setButtons();
        setLayout();
        enableApply();

        return view;
    }

    /**
     * Removes the bottom padding when hideBottomBar is set, and otherwise reserves 60 dp,
     * converted with LayoutUtilities.dp2px, at the bottom of the main layout.
     */
    public void checkIfHideBottomBar() {
        if (hideBottomBar) {
            mainActivity.hideBottomMenu();
            relativeLayoutMain.setPadding(0, 0, 0, 0);
        } else
            relativeLayoutMain.setPadding(0, 0, 0, LayoutUtilities.dp2px(mainActivity, 60));
    }

    /**
     * The data string is not used. A call only recomputes the apply and clear states and redraws
     * every row from the current temporary fields.
     */
    @Override
    public void receiveData(String data) {
        enableApply();

        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the adapter with the same layout manager the RecyclerView receives, and assigns it to
     * the adapter field that the click handlers use.
     */
    private void setLayout() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
        adapter = new CustomAdapter(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Copies only the temporary show flags and item selections into their committed fields.
     * filterResult needs no copy because date edits write it directly.
     */
    private void applyFilters() {

        // Filters with a null filterItems still get their show flag copied; only the item loop is
        // skipped.
        for (Filter filter : filterArrayList) {
            filter.showFilter = filter.showFilterTemp;
            if (filter.filterItems != null) {
                for (FilterItem filterItem : filter.filterItems) {
                    filterItem.selected = filterItem.selectedTemporary;
                }
            }
        }

        // Wraps the same filter objects and not copies of them, so the caller receives the
        // committed state that was just written.
        FilterArrayList filters = new FilterArrayList(filterArrayList);

        // Skipped when mainActivity is null, for example when the delayed call in setOrderFilter
        // fires after the fragment has lost its activity.
        if (mainActivity != null)
            mainActivity.closeCurrentFragment(null, filters);
    }

    /**
     * Sets two flags across all filters. enable means something differs from the state loaded at
     * open time, and it turns on the apply button. enableClear means something differs from the
     * original defaults or a date is set, and it turns on the clear text. It reinstalls both click
     * listeners on every call.
     */
    private void enableApply() {

        Boolean enable = false;
        Boolean enableClear = false;

        // Recomputed from scratch each time, so calling it again after any edit is always enough
        // to refresh both controls.
        for (Filter filter : filterArrayList) {

            if (filter.filterItems != null) {
                for (FilterItem filterItem : filter.filterItems) {

                    // For example, an item with selected false that the user tapped to
                    // selectedTemporary true makes the screen appliable.
                    if (filterItem.selectedTemporary != filterItem.selected)
                        enable = true;

                    // Compared with selectedOriginal, which this screen never writes, so clearing
                    // returns every item to that value.
                    if (filterItem.selectedOriginal != filterItem.selectedTemporary)
                        enableClear = true;


                    // Exits only the item loop of the current filter; the filter-level checks
                    // below still run for every filter.
                    if (enable && enableClear)
                        break;
                }
            }

            // Compared with the snapshot taken in onCreateView, so a hide/show toggle counts as a
            // change that can be applied.
            if (filter.showFilterTemp != filter.showFilterOriginalTemp)
                enable = true;

            // Compared with showFilterOriginal, which this screen never writes, so a toggle away
            // from it also turns on the clear text.
            if (filter.showFilterTemp != filter.showFilterOriginal)
                enableClear = true;

            // filterResult must not be null for these calls. A date edit changes it right away, so
            // comparing it with the open-time copy detects the change.
            if (!filter.filterResult.equals(filter.filterResultOriginal))
                enable = true;

            // Any date range that is set makes the clear text active, even when it matches what
            // was there when the screen opened.
            if (!filter.filterResult.equals(""))
                enableClear = true;


        }

        // The listener is attached only while there is something to apply; disableApply removes
        // it, so taps on the greyed button do nothing.
        if (enable) {
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
            buttonApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFilters();
                }
            });
        } else
            disableApply();

        // The text colour goes along with the listener: the darker colour when clearing is
        // possible, and the lighter one with no listener otherwise.
        textViewClear.setTextColor(Color.parseColor(enableClear ? "#6E6E6E" : "#D2D2D2"));
        if (enableClear) {
            textViewClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clearing resets the working state to the original defaults rather than to
                    // the state at open time. It also empties every filterResult, so a date range
                    // that was already applied counts as a change afterwards.
                    for (Filter filter : filterArrayList) {

                        filter.showFilterTemp = filter.showFilterOriginal;
                        filter.filterResult = "";

                        if (filter.filterItems != null) {
                            for (FilterItem filterItem : filter.filterItems) {
                                filterItem.selectedTemporary = filterItem.selectedOriginal;
                            }
                        }
                    }

                    // Recomputed after the reset, so the apply button turns on if the cleared
                    // state differs from what was loaded.
                    enableApply();

                    adapter.notifyDataSetChanged();
                }
            });
        } else
            textViewClear.setOnClickListener(null);

    }

    /**
     * Swaps in the greyed background and drops the listener; setButtons calls it first so the
     * button starts disabled.
     */
    private void disableApply() {
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_3);
        buttonApply.setOnClickListener(null);
    }


    /**
     * The close icon returns a null list, which matches goBackOperation and discards every
     * temporary edit.
     */
    private void setButtons() {
        disableApply();

        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.closeCurrentFragment(null, null);
            }
        });

    }

    /**
     * Binds each filter to one of three row styles. A pair of mutually exclusive image toggles is
     * used for type 4 with two items, a date range editor for type 2, and a grid of up to four
     * item buttons for everything else. Every row is redrawn from the shared filterArrayList.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;

        /**
         * Set by either image toggle and cleared 500 ms later in the posted runnable. This ignores
         * further taps while an applyFilters call is pending.
         */
        boolean blockSelecteOrder = false;

        public CustomAdapter(LinearLayoutManager linearLayoutManager) {
            this.linearLayoutManager = linearLayoutManager;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(mainActivity).inflate(R.layout.filter_layout_item, parent, false);
            ViewHolderFilters viewHolderProducts = new ViewHolderFilters(v);
            return viewHolderProducts;
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, int position) {

            // Holders are recycled, so every visibility, padding, listener and background used by
            // any row style is reset by one of the set methods below.
            Filter filter = filterArrayList.get(position);

            // Only the first row gets a 10 dp top padding; every other row resets it to 0 because
            // the holder may have been the first row earlier.
            holder.vi.setPadding(0, position == 0 ? LayoutUtilities.dp2px(mainActivity, 10) : 0, 0, 0);

            // A child filter (filtroPai not -1) whose showFilterTemp is false gets an empty name
            // and a hidden row when hiding is enabled, so it disappears together with its hidden
            // parent.
            holder.textViewFilterName.setText(canHideFilter == 1 && !filter.showFilterTemp && filter.filtroPai != -1 ? "" : filter.descricao);

            holder.relativeLayoutMain.setVisibility(canHideFilter == 1 && !filter.showFilterTemp && filter.filtroPai != -1 ? View.GONE : View.VISIBLE);

            holder.imageViewHideShowFilter.setVisibility(View.INVISIBLE);

            // The hide/show icon is collapsed to zero width here and widened again only in
            // setListFilter for toggleable rows, which stops a recycled holder from keeping the
            // icon.
            RelativeLayout.LayoutParams buttonPresetParams = (RelativeLayout.LayoutParams) holder.imageViewHideShowFilter.getLayoutParams();
            buttonPresetParams.width = 0;
            holder.textViewFilterName.setPadding(0, 0, 0, 0);
            holder.imageViewHideShowFilter.setLayoutParams(buttonPresetParams);


            // Uses the same conditions as the filter in onCreateView, so every row that reaches
            // setListFilter has at least one item.
            if (filter.filterType == 4 && filter.filterItems.size() == 2)
                setOrderFilter(holder, filter);
            else if (filter.filterType == 2)
                setDateFilter(holder, filter);
            else
                setListFilter(holder, filter);

        }

        /**
         * Shows the two image toggles and hides every list and date section. A tap makes its item
         * the only selected one and then applies the filters and closes after 500 ms, with no
         * apply button involved.
         */
        private void setOrderFilter(ViewHolderFilters holder, Filter filter) {

            holder.imageViewFilter1.setVisibility(View.VISIBLE);
            holder.imageViewFilter2.setVisibility(View.VISIBLE);
            holder.textViewFilterSeeAll.setVisibility(View.GONE);
            holder.linearLayoutFilter1.setVisibility(View.GONE);
            holder.linearLayoutFilter2.setVisibility(View.GONE);
            holder.linearLayoutFilter3.setVisibility(View.GONE);
            holder.linearLayoutDateFilter1.setVisibility(View.GONE);
            holder.linearLayoutDateFilter2.setVisibility(View.GONE);
            holder.linearLayoutDateFilter3.setVisibility(View.GONE);

            // The first item drives imageViewFilter1 and the second drives imageViewFilter2; the
            // callers ensure the list has exactly two entries.
            FilterItem firstItem = filter.filterItems.get(0);
            FilterItem secondItem = filter.filterItems.get(1);

            // Sets the icon and border of both toggles from selectedTemporary, so the row reflects
            // the working state after each rebind.
            changeSelected(holder, firstItem, secondItem);

            holder.imageViewFilter1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A tap on an item that is already selected does nothing, so one of the two
                    // stays selected once chosen.
                    if (!blockSelecteOrder && !firstItem.selectedTemporary) {
                        blockSelecteOrder = true;
                        // Always true here, because the guard above requires the item to be
                        // unselected; the check below therefore always clears the other item.
                        Boolean temp = !firstItem.selectedTemporary;
                        // Clears selectedTemporary on every item of every filter, not just this
                        // one, so the applied result carries only this item's selection.
                        for (Filter filter : filterArrayList) {
                            for (FilterItem filterItem : filter.filterItems) {
                                filterItem.selectedTemporary = false;
                            }
                        }
                        firstItem.selectedTemporary = temp;
                        if (firstItem.selectedTemporary)
                            secondItem.selectedTemporary = false;
                        adapter.notifyDataSetChanged();

                        // The runnable runs on the thread whose Looper the new Handler uses. After
                        // 500 ms it calls applyFilters, which closes the fragment with the new
                        // selection, and it releases the block flag.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                applyFilters();
                                blockSelecteOrder = false;
                            }
                        }, 500);
                    }

                }
            });
            holder.imageViewFilter2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirrors the first toggle: it acts only when the second item is unselected
                    // and no delayed apply is pending.
                    if (!blockSelecteOrder && !secondItem.selectedTemporary) {
                        blockSelecteOrder = true;
                        Boolean temp = !secondItem.selectedTemporary;
                        for (Filter filter : filterArrayList) {
                            for (FilterItem filterItem : filter.filterItems) {
                                filterItem.selectedTemporary = false;
                            }
                        }
                        secondItem.selectedTemporary = temp;
                        if (secondItem.selectedTemporary)
                            firstItem.selectedTemporary = false;
                        adapter.notifyDataSetChanged();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                applyFilters();
                                blockSelecteOrder = false;
                            }
                        }, 500);
                    }
                }
            });
        }

        /**
         * Each toggle shows its active drawable and border when its item's selectedTemporary is
         * true, and the inactive pair otherwise.
         */
        private void changeSelected(ViewHolderFilters holder, FilterItem firstItem, FilterItem secondItem) {
            holder.imageViewFilter1.setImageResource(!firstItem.selectedTemporary ? R.drawable.crescentedesativado : R.drawable.crescenteativado);
            holder.imageViewFilter1.setBackgroundResource(!firstItem.selectedTemporary ? R.drawable.border_background_3 : R.drawable.border_background_2);
            holder.imageViewFilter2.setImageResource(!secondItem.selectedTemporary ? R.drawable.decrescentedesativdo : R.drawable.decrescenteativado);
            holder.imageViewFilter2.setBackgroundResource(!secondItem.selectedTemporary ? R.drawable.border_background_3 : R.drawable.border_background_2);
        }

        /**
         * Shows only the date sections. It rebuilds the start and end buttons and the four preset
         * buttons from filterResult, whose form is "dateFilter=1?" followed by the start, "##" and
         * the end, each in yyyy-MM-dd. Then it wires the pickers, the presets and the per-row
         * clear.
         */
        private void setDateFilter(ViewHolderFilters holder, Filter filter) {

            holder.textViewFilterSeeAll.setVisibility(View.GONE);
            holder.linearLayoutFilter1.setVisibility(View.GONE);
            holder.linearLayoutFilter2.setVisibility(View.GONE);
            holder.linearLayoutFilter3.setVisibility(View.GONE);
            holder.imageViewFilter1.setVisibility(View.GONE);
            holder.imageViewFilter2.setVisibility(View.GONE);
            holder.linearLayoutDateFilter1.setVisibility(View.VISIBLE);
            holder.linearLayoutDateFilter2.setVisibility(View.VISIBLE);
            holder.linearLayoutDateFilter3.setVisibility(View.VISIBLE);

            // The preset buttons carry a Boolean tag meaning "currently selected". These resets to
            // false come before any match below can set it back to true.
            holder.buttomDateThisWeek.setTag(false);
            holder.buttomDateLastThisMonth.setTag(false);
            holder.buttomDateLastThis2Month.setTag(false);
            holder.buttomDateLastYear.setTag(false);

            // Records whether any preset matched the stored range; if none did, the custom range
            // section is highlighted.
            Boolean selected = false;

            // Only results carrying the date prefix are decoded; any other non-empty result falls
            // to the else branch, which empties it.
            if (!(filter.filterResult.equals("")) && filter.filterResult.contains("dateFilter=1?")) {
                try {
                    // Removing the prefix and splitting on "##" gives the start date at index 0
                    // and the end date at index 1. A result with no "##" throws on index 1, and
                    // the outer catch leaves the row partly set.
                    String[] dates = filter.filterResult.replace("dateFilter=1?", "").split("##");

                    holder.buttomDateFilter1.setTag(dates[0]);
                    holder.buttomDateFilter2.setTag(dates[1]);

                    // If either stored date does not parse with dateFormat, the raw strings are
                    // shown as button text instead of the "dd / MM / yy" form.
                    try {
                        setDateText(holder, holder.buttomDateFilter1, dateFormat2.format(Objects.requireNonNull(dateFormat.parse((dates[0])))), filter);
                        setDateText(holder, holder.buttomDateFilter2, dateFormat2.format(Objects.requireNonNull(dateFormat.parse((dates[1])))), filter);
                    } catch (Exception e) {
                        setDateText(holder, holder.buttomDateFilter1, dates[0], filter);
                        setDateText(holder, holder.buttomDateFilter2, dates[1], filter);
                    }

                    // The end of every preset range is today's date in storage format, so a stored
                    // range matches a preset only on the day it was chosen.
                    Calendar calendar = Calendar.getInstance();
                    String endDate = dateFormat.format(calendar.getTime());

                    calendar = Calendar.getInstance();
                    // For the first preset the start is 6 days before today, so the range covers 7
                    // calendar days including today. The presets below use offsets of 30, 60 and
                    // 365 days in the same way.
                    calendar.add(Calendar.DATE, -6);
                    String startDate = dateFormat.format(calendar.getTime());

                    if (startDate.equals(dates[0]) && endDate.equals(dates[1])) {
                        selected = true;
                        holder.buttomDateThisWeek.setBackgroundResource(R.drawable.border_background_2);
                        holder.buttomDateThisWeek.setTag(true);
                    }

                    calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -30);
                    startDate = dateFormat.format(calendar.getTime());

                    if (startDate.equals(dates[0]) && endDate.equals(dates[1])) {
                        selected = true;
                        holder.buttomDateLastThisMonth.setBackgroundResource(R.drawable.border_background_2);
                        holder.buttomDateLastThisMonth.setTag(true);
                    }

                    calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -60);
                    startDate = dateFormat.format(calendar.getTime());

                    if (startDate.equals(dates[0]) && endDate.equals(dates[1])) {
                        selected = true;
                        holder.buttomDateLastThis2Month.setBackgroundResource(R.drawable.border_background_2);
                        holder.buttomDateLastThis2Month.setTag(true);
                    }

                    calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -365);
                    startDate = dateFormat.format(calendar.getTime());

                    if (startDate.equals(dates[0]) && endDate.equals(dates[1])) {
                        selected = true;
                        holder.buttomDateLastYear.setBackgroundResource(R.drawable.border_background_2);
                        holder.buttomDateLastYear.setTag(true);
                    }

                    // A stored range that matches no preset is treated as a custom range, and its
                    // section gets the selected border.
                    if (!selected)
                        holder.linearLayoutDateFilter3.setBackgroundResource(R.drawable.border_background_2);

                } catch (Exception ignored) {
                }
            } else {

                holder.buttomDateThisWeek.setBackgroundResource(R.drawable.border_background_3);
                holder.buttomDateLastThisMonth.setBackgroundResource(R.drawable.border_background_3);
                holder.buttomDateLastThis2Month.setBackgroundResource(R.drawable.border_background_3);
                holder.buttomDateLastYear.setBackgroundResource(R.drawable.border_background_3);
                holder.linearLayoutDateFilter3.setBackgroundResource(R.drawable.border_background_3);
                // An empty or non-date result is set to "" and both date tags are cleared, so
                // setDateText shows placeholders and composes no result.
                filter.filterResult = "";
                holder.buttomDateFilter1.setTag(null);
                holder.buttomDateFilter2.setTag(null);
                setDateText(holder, holder.buttomDateFilter1, "- -/- -/- -", filter);
                setDateText(holder, holder.buttomDateFilter2, "- -/- -/- -", filter);
            }

            // The start picker is limited to no later than the current end date. If the end tag is
            // null or does not parse, the exception is printed and no limit is set.
            holder.buttomDateFilter1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date ultimoNivelDate = null;
                    try {
                        // A null tag makes parse throw; the catch leaves the limit date null, so
                        // showDateTimePicker skips setMaxDate.
                        ultimoNivelDate = dateFormat.parse((String) holder.buttomDateFilter2.getTag());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showDateTimePicker(holder, filter, v, null, ultimoNivelDate);
                }
            });
            // The end picker is limited to no earlier than the current start date, so a picked
            // range keeps its start on or before its end.
            holder.buttomDateFilter2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date primeiroNivelDate = null;
                    try {
                        primeiroNivelDate = dateFormat.parse((String) holder.buttomDateFilter1.getTag());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showDateTimePicker(holder, filter, v, primeiroNivelDate, null);
                }
            });


            // The row's clear text uses a pale colour when no range is stored and black otherwise;
            // setDateText updates it again as dates change.
            holder.textViewClear.setTextColor(Color.parseColor(filter.filterResult.equals("") ? "#EBEBEB" : "#000000"));
            // Resets the presets and the custom highlight, empties filterResult and both tags,
            // shows placeholders, then recomputes the apply and clear state. It does not rebind
            // the row.
            holder.textViewClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    holder.buttomDateThisWeek.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastThisMonth.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastThis2Month.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastYear.setBackgroundResource(R.drawable.border_background_3);
                    holder.linearLayoutDateFilter3.setBackgroundResource(R.drawable.border_background_3);
                    filter.filterResult = "";
                    holder.buttomDateFilter1.setTag(null);
                    holder.buttomDateFilter2.setTag(null);
                    setDateText(holder, holder.buttomDateFilter1, "- -/- -/- -", filter);
                    setDateText(holder, holder.buttomDateFilter2, "- -/- -/- -", filter);

                    enableApply();
                }
            });

            // Shared by all four presets. A tap highlights the tapped button and fills the range
            // if it was not already selected, and clears the row if it was.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    holder.buttomDateThisWeek.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastThisMonth.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastThis2Month.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastYear.setBackgroundResource(R.drawable.border_background_3);
                    view.setBackgroundResource(R.drawable.border_background_2);

                    // The tag was set to a Boolean in setDateFilter. A non-Boolean tag throws
                    // ClassCastException and counts as false; a null tag stays null and leads to
                    // the clear branch.
                    Boolean alreadySelected = null;

                    try {
                        alreadySelected = (Boolean) view.getTag();
                    } catch (Exception e) {
                        alreadySelected = false;
                    }

                    // Marked before the checks below, so a second tap on the same preset sees true
                    // and clears the range.
                    view.setTag(true);

                    // Each preset passes its own negative day offset to setDates. For example, the
                    // week preset gives a start 6 days back and an end of today.
                    if (view.getId() == holder.buttomDateThisWeek.getId() && alreadySelected != null && !alreadySelected) {
                        setDates(holder, filter, Calendar.DATE, -6);
                    } else if (view.getId() == holder.buttomDateLastThisMonth.getId() && alreadySelected != null && !alreadySelected) {
                        setDates(holder, filter, Calendar.DATE, -30);
                    } else if (view.getId() == holder.buttomDateLastThis2Month.getId() && alreadySelected != null && !alreadySelected) {
                        setDates(holder, filter, Calendar.DATE, -60);
                    } else if (view.getId() == holder.buttomDateLastYear.getId() && alreadySelected != null && !alreadySelected) {
                        setDates(holder, filter, Calendar.DATE, -365);
                    } else {
                        // Reached for an already selected preset or a null tag. The flag is reset
                        // and the row's clear listener does the rest, which also removes the
                        // highlight just set above.
                        view.setTag(false);
                        holder.textViewClear.performClick();
                    }

                }
            };

            // A single listener instance works for all four buttons because it tells them apart by
            // comparing view ids.
            holder.buttomDateThisWeek.setOnClickListener(onClickListener);
            holder.buttomDateLastThisMonth.setOnClickListener(onClickListener);
            holder.buttomDateLastThis2Month.setOnClickListener(onClickListener);
            holder.buttomDateLastYear.setOnClickListener(onClickListener);
        }

        /**
         * Sets the start to today shifted by daysBetweenDate in the given Calendar field, and the
         * end to today. Each date is written as a yyyy-MM-dd tag and as "dd / MM / yy" button
         * text.
         */
        private void setDates(ViewHolderFilters holder, Filter filter, Integer calendarOperation, Integer daysBetweenDate) {
            // The offset is added to a fresh instance, so for example -30 gives the date 30 days
            // before now, crossing month or year limits as needed.
            Calendar calendar = Calendar.getInstance();
            calendar.add(calendarOperation, daysBetweenDate);
            String date = dateFormat.format(calendar.getTime());
            String dateText = dateFormat2.format(calendar.getTime());
            holder.buttomDateFilter1.setTag(date);
            setDateText(holder, holder.buttomDateFilter1, dateText, filter);

            // The start button is updated first, and setDateText may then build a result using the
            // old end tag. The second setDateText call rebuilds filterResult with both new tags.
            calendar = Calendar.getInstance();
            date = dateFormat.format(calendar.getTime());
            dateText = dateFormat2.format(calendar.getTime());
            holder.buttomDateFilter2.setTag(date);
            setDateText(holder, holder.buttomDateFilter2, dateText, filter);
        }

        /**
         * Updates a date button's text and colour and, when both date buttons hold a tag, writes
         * filterResult as the prefix, the start tag, "##" and the end tag. It calls enableApply
         * whenever at least one tag is set.
         */
        private void setDateText(ViewHolderFilters holder, Button button, String text, Filter filter) {
            // The colour comes from filterResult before this call updates it; the line after the
            // placeholder check then forces black whenever a real date is shown.
            holder.textViewClear.setTextColor(filter.filterResult.equals("") ? Color.parseColor("#EBEBEB") : Color.parseColor("#000000"));

            // The placeholder "- -/- -/- -" is drawn in a light grey, and real dates in black.
            if (text.equals("- -/- -/- -"))
                button.setTextColor(Color.rgb(210, 210, 210));
            else {
                holder.textViewClear.setTextColor(Color.parseColor("#000000"));
                button.setTextColor(Color.rgb(0, 0, 0));
            }
            button.setText(text);

            // The tags, not the button text, are the source of the result, so text that failed to
            // parse still stores the original yyyy-MM-dd strings.
            if (holder.buttomDateFilter1.getTag() != null && holder.buttomDateFilter2.getTag() != null) {
                filter.filterResult = "dateFilter=1?" + holder.buttomDateFilter1.getTag() + "##" + holder.buttomDateFilter2.getTag();
                enableApply();
            } else if (holder.buttomDateFilter1.getTag() != null || holder.buttomDateFilter2.getTag() != null)
                enableApply();
        }

        /**
         * Opens a dialog showing only the date picker, limited by menorDate and maiorDate when
         * they are given and starting on the tapped button's current date. Confirming writes the
         * chosen date back to that button and marks the range as custom.
         */
        public void showDateTimePicker(ViewHolderFilters holder, Filter filter, final View view, Date menorDate, Date maiorDate) {
            final View dialogView = View.inflate(mainActivity, R.layout.date_time_picker, null);

            final AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();

            LinearLayout linearLayoutChooseMode = dialogView.findViewById(R.id.linearLayoutChooseMode);
            Button buttonDate = dialogView.findViewById(R.id.buttonDate);
            Button buttonHour = dialogView.findViewById(R.id.buttonHour);

            DatePicker datePicker = dialogView.findViewById(R.id.date_picker);

            // setMinDate and setMaxDate take epoch milliseconds, so the Date values are passed
            // through getTime().
            if (menorDate != null) {
                datePicker.setMinDate(menorDate.getTime());
            }
            if (maiorDate != null) {
                datePicker.setMaxDate(maiorDate.getTime());
            }

            // A tag that fails to parse is printed and ignored, and the picker keeps its default
            // date.
            if (view.getTag() != null) {
                try {
                    Date date = dateFormat.parse((String) view.getTag());

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            TimePicker timePicker = dialogView.findViewById(R.id.time_picker);

            // Only the date picker is shown; the mode chooser, both mode buttons and the time
            // picker stay hidden.
            datePicker.setVisibility(View.VISIBLE);
            linearLayoutChooseMode.setVisibility(View.GONE);
            buttonDate.setVisibility(View.GONE);
            buttonHour.setVisibility(View.GONE);
            timePicker.setVisibility(View.GONE);

            timePicker.setIs24HourView(true); // used to get rid of AM/PM


            dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // GregorianCalendar months are zero-based, like DatePicker.getMonth(), so the
                    // value passes straight through; the time of day is midnight.
                    Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth());

                    String date = dateFormat.format(calendar.getTime());
                    String dateText = dateFormat2.format(calendar.getTime());

                    view.setTag(date);
                    // Sets the tag before calling setDateText, because setDateText reads the tags
                    // to build filterResult.
                    setDateText(holder, (Button) view, dateText, filter);

                    holder.buttomDateThisWeek.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastThisMonth.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastThis2Month.setBackgroundResource(R.drawable.border_background_3);
                    holder.buttomDateLastYear.setBackgroundResource(R.drawable.border_background_3);

                    // A picked date always counts as a custom range, so every preset highlight is
                    // removed and the custom section is highlighted.
                    holder.linearLayoutDateFilter3.setBackgroundResource(R.drawable.border_background_2);

                    alertDialog.dismiss();
                }
            });

            alertDialog.setView(dialogView);
            alertDialog.show();
        }

        /**
         * Draws a list-style filter as up to four item buttons plus optional "see all" links. When
         * canHideFilter is 1, top-level filters also get a hide/show toggle. Selected items are
         * placed first so they stay visible when the filter has more items than buttons.
         */
        private void setListFilter(ViewHolderFilters holder, Filter filter) {
            holder.imageViewFilter1.setVisibility(View.GONE);
            holder.imageViewFilter2.setVisibility(View.GONE);

            // The toggle is offered only for filters whose filtroPai is -1, and it widens the icon
            // to 15 dp with a 10 dp indent for the name.
            if (canHideFilter == 1 && filter.filtroPai == -1) {
                holder.imageViewHideShowFilter.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams buttonPresetParams = (RelativeLayout.LayoutParams) holder.imageViewHideShowFilter.getLayoutParams();
                buttonPresetParams.width = LayoutUtilities.dp2px(mainActivity, 15);
                holder.imageViewHideShowFilter.setLayoutParams(buttonPresetParams);
                holder.textViewFilterName.setPadding(LayoutUtilities.dp2px(mainActivity, 10), 0, 0, 0);
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the parent's showFilterTemp and copies the new value to every
                        // filter in filtrosFilho, so onBindViewHolder hides or shows those child
                        // rows together.
                        filter.showFilterTemp = !filter.showFilterTemp;
                        // filtrosFilho must not be null for a toggleable filter, because the loop
                        // runs on it with no check.
                        for (Filter filho : filter.filtrosFilho) {
                            filho.showFilterTemp = filter.showFilterTemp;
                        }
                        enableApply();
                        adapter.notifyDataSetChanged();
                    }
                };

                holder.imageViewHideShowFilter.setOnClickListener(onClickListener);
                holder.textViewFilterName.setOnClickListener(onClickListener);
            } else {
                holder.imageViewHideShowFilter.setOnClickListener(null);
                holder.textViewFilterName.setOnClickListener(null);
            }

            // Hidden filters keep their row and name but collapse the three item sections, and the
            // "see all" text turns pale.
            if (filter.showFilterTemp) {
                if (holder.linearLayoutFilter1.getVisibility() == View.GONE) {
                    holder.linearLayoutFilter1.setVisibility(View.VISIBLE);
                }

                if (holder.linearLayoutFilter2.getVisibility() == View.GONE) {
                    holder.linearLayoutFilter2.setVisibility(View.VISIBLE);
                }

                if (holder.linearLayoutFilter3.getVisibility() == View.GONE) {
                    holder.linearLayoutFilter3.setVisibility(View.VISIBLE);
                }

                holder.textViewFilterSeeAll.setTextColor(Color.rgb(0, 0, 0));
                holder.imageViewHideShowFilter.setImageResource(R.drawable.ver_filtro);
            } else {

                if (holder.linearLayoutFilter1.getVisibility() == View.VISIBLE) {
                    holder.linearLayoutFilter1.setVisibility(View.GONE);
                }

                if (holder.linearLayoutFilter2.getVisibility() == View.VISIBLE) {
                    holder.linearLayoutFilter2.setVisibility(View.GONE);
                }

                if (holder.linearLayoutFilter3.getVisibility() == View.VISIBLE) {
                    holder.linearLayoutFilter3.setVisibility(View.GONE);
                }

                holder.textViewFilterSeeAll.setTextColor(Color.rgb(235, 235, 235));

                holder.imageViewHideShowFilter.setImageResource(R.drawable.esconder_filtro);
            }


            // Date sections belong only to type 2 rows, so they are hidden here in case the holder
            // was used for a date row before.
            holder.linearLayoutDateFilter1.setVisibility(View.GONE);
            holder.linearLayoutDateFilter2.setVisibility(View.GONE);
            holder.linearLayoutDateFilter3.setVisibility(View.GONE);

            // Always at least 1 here because of the filtering in onCreateView; the chain below has
            // no branch for 0.
            int totalFilterItens = filter.filterItems.size();

            // Type 3 shows a single button whatever its item count. Other types show as many
            // buttons as they have items, up to four.
            if (filter.filterType == 3) {
                holder.buttomfilter1.setVisibility(View.VISIBLE);
                holder.relativeLayoutButtomfilter1.setVisibility(View.VISIBLE);
                holder.buttomfilter2.setVisibility(View.GONE);
                holder.buttomfilter3.setVisibility(View.GONE);
                holder.buttomfilter4.setVisibility(View.GONE);
            } else if (totalFilterItens >= 4) {
                holder.buttomfilter1.setVisibility(View.VISIBLE);
                holder.relativeLayoutButtomfilter1.setVisibility(View.VISIBLE);
                holder.buttomfilter2.setVisibility(View.VISIBLE);
                holder.buttomfilter3.setVisibility(View.VISIBLE);
                holder.buttomfilter4.setVisibility(View.VISIBLE);
            } else if (totalFilterItens == 3) {
                holder.buttomfilter1.setVisibility(View.VISIBLE);
                holder.relativeLayoutButtomfilter1.setVisibility(View.VISIBLE);
                holder.buttomfilter2.setVisibility(View.VISIBLE);
                holder.buttomfilter3.setVisibility(View.VISIBLE);
                // With three items the fourth button is INVISIBLE rather than GONE, so it still
                // takes its place in the layout; with one item the second button does the same.
                holder.buttomfilter4.setVisibility(View.INVISIBLE);
            } else if (totalFilterItens == 2) {
                holder.buttomfilter1.setVisibility(View.VISIBLE);
                holder.relativeLayoutButtomfilter1.setVisibility(View.VISIBLE);
                holder.buttomfilter2.setVisibility(View.VISIBLE);
                holder.buttomfilter3.setVisibility(View.GONE);
                holder.buttomfilter4.setVisibility(View.GONE);
            } else if (totalFilterItens == 1) {
                holder.buttomfilter1.setVisibility(View.VISIBLE);
                holder.relativeLayoutButtomfilter1.setVisibility(View.VISIBLE);
                holder.buttomfilter2.setVisibility(View.INVISIBLE);
                holder.buttomfilter3.setVisibility(View.GONE);
                holder.buttomfilter4.setVisibility(View.GONE);
            }

            // Opens VirtualGymFiltersSeeAllFragment with this Filter in a Bundle, under the title
            // from R.string.ver_tudo.
            View.OnClickListener onClickListenerSeeAll = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new VirtualGymFiltersSeeAllFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("filter", filter);
                    fragment.setArguments(bundle);
                    mainActivity.changeFragment(getString(R.string.ver_tudo), false, fragment);
                }
            };


            // Type 3 always shows the second "see all" link next to its single, left-aligned
            // button. Other types show the first link only when they have more than four items.
            if (filter.filterType == 3) {
                holder.buttomfilter1.setPadding(LayoutUtilities.dp2px(mainActivity, 30), 0, LayoutUtilities.dp2px(mainActivity, 50), 0);
                holder.buttomfilter1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                holder.textViewFilterSeeAll.setVisibility(View.GONE);
                holder.textViewFilterSeeAll2.setVisibility(View.VISIBLE);
                holder.textViewFilterSeeAll2.setOnClickListener(onClickListenerSeeAll);
            } else if (totalFilterItens > 4) {
                holder.buttomfilter1.setPadding(LayoutUtilities.dp2px(mainActivity, 10), 0, LayoutUtilities.dp2px(mainActivity, 10), 0);
                holder.textViewFilterSeeAll.setVisibility(View.VISIBLE);
                holder.textViewFilterSeeAll2.setVisibility(View.GONE);
                holder.textViewFilterSeeAll.setOnClickListener(onClickListenerSeeAll);
            } else {
                holder.buttomfilter1.setPadding(LayoutUtilities.dp2px(mainActivity, 10), 0, LayoutUtilities.dp2px(mainActivity, 10), 0);
                holder.textViewFilterSeeAll.setVisibility(View.GONE);
                holder.textViewFilterSeeAll2.setVisibility(View.GONE);
                holder.textViewFilterSeeAll.setOnClickListener(null);
            }

            // Counts how many of the four buttons have been filled; values 0 to 3 pick
            // buttomfilter1 to buttomfilter4, and 4 or more give null, which setButton ignores.
            int cont = 0;

            ArrayList<FilterItem> listFiltersFourMax = new ArrayList<>();
            ArrayList<FilterItem> listFiltersSelected = new ArrayList<>();

            // Collects the first four items in list order and, separately, every selected item, so
            // a selected item past the fourth can still take a button.
            for (FilterItem filterItem : filter.filterItems) {
                if (listFiltersFourMax.size() < 4)
                    listFiltersFourMax.add(filterItem);
                if (filterItem.selectedTemporary) {
                    listFiltersSelected.add(filterItem);
                }
            }

            Button button;

            // The number of slots the branches below fill: 4 for four or more items, 3 for three,
            // and 2 for one or two items.
            int numberOfButtonsTotal = totalFilterItens >= 4 ? 4 : (totalFilterItens == 3 ? 3 : 2);
            int selectedItens = listFiltersSelected.size();

            // With more than four selected items, the extra count appears on buttonAllSelected;
            // for example, 6 selected shows "+2", and tapping it opens the see-all screen.
            if (listFiltersSelected.size() <= 4)
                holder.buttonAllSelected.setVisibility(View.GONE);
            else {
                holder.buttonAllSelected.setVisibility(View.VISIBLE);
                holder.buttonAllSelected.setOnClickListener(onClickListenerSeeAll);
                holder.buttonAllSelected.setText("+" + (selectedItens - 4));
            }

            // Runs when there are at least as many selected items as slots. For example, 6 items
            // with 4 selected fills all four buttons with selected items only, and any extras get
            // null buttons.
            if (numberOfButtonsTotal - selectedItens <= 0) {
                for (FilterItem filterItem : listFiltersSelected) {

                    button = cont == 0 ? holder.buttomfilter1 : (cont == 1 ? holder.buttomfilter2 : (cont == 2 ?
                            holder.buttomfilter3 : (cont == 3 ? holder.buttomfilter4 : null)));

                    setButton(button, filter, filterItem);
                    cont++;
                }
            } else if (numberOfButtonsTotal - selectedItens != numberOfButtonsTotal && totalFilterItens >= 4
                    || filter.filterType == 3) {
                // Runs for filters with four or more items and at least one selected, and for
                // every type 3 filter. For example, 6 items with items 5 and 6 selected shows 5,
                // 6, 1, 2.
                cont = 0;
                ArrayList<FilterItem> addedFilters = new ArrayList<>();
                // Selected items take buttons first, and addedFilters makes sure an item already
                // placed is not placed again.
                for (FilterItem filterItem : listFiltersSelected) {

                    button = cont == 0 ? holder.buttomfilter1 : (cont == 1 ? holder.buttomfilter2 : (cont == 2 ?
                            holder.buttomfilter3 : (cont == 3 ? holder.buttomfilter4 : null)));

                    if (button != null && !addedFilters.contains(filterItem)) {
                        setButton(button, filter, filterItem);
                        addedFilters.add(filterItem);
                        cont++;
                    }
                }
                // Remaining buttons are filled from the first four items, skipping any already
                // shown, until cont passes 3 and no button is left.
                for (FilterItem filterItem : listFiltersFourMax) {

                    button = cont == 0 ? holder.buttomfilter1 : (cont == 1 ? holder.buttomfilter2 : (cont == 2 ?
                            holder.buttomfilter3 : (cont == 3 ? holder.buttomfilter4 : null)));

                    if (button != null && !addedFilters.contains(filterItem)) {
                        setButton(button, filter, filterItem);
                        addedFilters.add(filterItem);
                        cont++;
                    }
                }
            } else {
                // Used when nothing is selected or the filter has fewer than four items; the first
                // items are shown in list order, and selected ones are highlighted by setButton.
                for (FilterItem filterItem : listFiltersFourMax) {

                    button = cont == 0 ? holder.buttomfilter1 : (cont == 1 ? holder.buttomfilter2 : (cont == 2 ?
                            holder.buttomfilter3 : (cont == 3 ? holder.buttomfilter4 : null)));

                    setButton(button, filter, filterItem);
                    cont++;
                }
            }

        }

        /**
         * Shows one item on a button, with a border that reflects selectedTemporary, and makes a
         * tap toggle that item. A null button is skipped.
         */
        private void setButton(Button button, Filter filter, FilterItem filterItem) {

            // Null when cont went past the fourth button, so extra items are simply not shown.
            if (button != null) {
                button.setText(filterItem.desc);
                button.setBackgroundResource(filterItem.selectedTemporary ? R.drawable.border_background_2 : R.drawable.border_background_3);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The value the item would take after this tap; false means the tap would
                        // deselect it.
                        Boolean operation = !filterItem.selectedTemporary;

                        // Type 3 filters work as single-choice: tapping the selected item does
                        // nothing, so it can't be deselected.
                        if (filter.filterType == 3 && !operation)
                            return;

                        // Before the new selection, every other item of a type 3 filter is
                        // deselected, so at most one item stays selected.
                        if (filter.filterType == 3) {
                            for (FilterItem filterItem : filter.filterItems) {
                                filterItem.selectedTemporary = false;
                            }
                        }

                        // Only selectedTemporary changes; the committed selected stays untouched
                        // until applyFilters.
                        filterItem.selectedTemporary = operation;
                        adapter.notifyDataSetChanged();
                        enableApply();
                    }
                });
            }
        }

        /**
         * One row per kept filter, matching the indexes onBindViewHolder reads.
         */
        @Override
        public int getItemCount() {
            return filterArrayList.size();
        }
    }

    /**
     * Caches every view that any of the three row styles uses, so binding never repeats the
     * findViewById lookups.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {

        View vi;
        TextView textViewFilterName, textViewFilterSeeAll, textViewFilterSeeAll2, textViewClear;
        Button buttomfilter1;
        Button buttomfilter2;
        Button buttomfilter3;
        Button buttomfilter4;
        Button buttonAllSelected;
        Button buttomDateFilter1;
        Button buttomDateFilter2;
        Button buttomDateThisWeek;
        Button buttomDateLastThisMonth;
        Button buttomDateLastThis2Month;
        Button buttomDateLastYear;
        ImageView imageViewHideShowFilter;
        ImageView imageViewFilter1;
        ImageView imageViewFilter2;
        LinearLayout linearLayoutFilter1;
        LinearLayout linearLayoutFilter2;
        LinearLayout linearLayoutFilter3;
        LinearLayout linearLayoutDateFilter1;
        LinearLayout linearLayoutDateFilter2;
        LinearLayout linearLayoutDateFilter3;

        RelativeLayout relativeLayoutButtomfilter1;
        RelativeLayout relativeLayoutMain;

        /**
         * Each field is looked up once from filter_layout_item; a row style that does not use a
         * view only changes its visibility.
         */
        public ViewHolderFilters(final View itemView) {
            super(itemView);
            vi = itemView;
            textViewFilterName = (TextView) vi.findViewById(R.id.textViewFilterName);
            textViewFilterSeeAll = (TextView) vi.findViewById(R.id.textViewFilterSeeAll);
            relativeLayoutButtomfilter1 = (RelativeLayout) vi.findViewById(R.id.relativeLayoutButtomfilter1);
            buttomfilter1 = (Button) vi.findViewById(R.id.buttomfilter1);
            textViewFilterSeeAll2 = (TextView) vi.findViewById(R.id.textViewFilterSeeAll2);
            buttomfilter2 = (Button) vi.findViewById(R.id.buttomfilter2);
            buttomfilter3 = (Button) vi.findViewById(R.id.buttomfilter3);
            buttomfilter4 = (Button) vi.findViewById(R.id.buttomfilter4);
            buttonAllSelected = (Button) vi.findViewById(R.id.buttonAllSelected);
            buttomDateFilter1 = (Button) vi.findViewById(R.id.buttomDateFilter1);
            buttomDateFilter2 = (Button) vi.findViewById(R.id.buttomDateFilter2);
            linearLayoutFilter1 = (LinearLayout) vi.findViewById(R.id.linearLayoutFilter1);
            linearLayoutFilter2 = (LinearLayout) vi.findViewById(R.id.linearLayoutFilter2);
            linearLayoutFilter3 = (LinearLayout) vi.findViewById(R.id.linearLayoutFilter3);
            linearLayoutDateFilter1 = (LinearLayout) vi.findViewById(R.id.linearLayoutDateFilter1);
            linearLayoutDateFilter2 = (LinearLayout) vi.findViewById(R.id.linearLayoutDateFilter2);
            linearLayoutDateFilter3 = (LinearLayout) vi.findViewById(R.id.linearLayoutDateFilter3);
            textViewClear = (TextView) vi.findViewById(R.id.textViewClear);
            buttomDateThisWeek = (Button) vi.findViewById(R.id.buttomDateThisWeek);
            buttomDateLastThisMonth = (Button) vi.findViewById(R.id.buttomDateLastThisMonth);
            buttomDateLastThis2Month = (Button) vi.findViewById(R.id.buttomDateLastThis2Month);
            buttomDateLastYear = (Button) vi.findViewById(R.id.buttomDateLastYear);
            imageViewHideShowFilter = (ImageView) vi.findViewById(R.id.imageViewHideShowFilter);
            imageViewFilter1 = (ImageView) vi.findViewById(R.id.imageViewFilter1);
            imageViewFilter2 = (ImageView) vi.findViewById(R.id.imageViewFilter2);
            relativeLayoutMain = (RelativeLayout) vi.findViewById(R.id.relativeLayoutMain);
        }
    }
}

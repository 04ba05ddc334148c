/*
 * Shows every item of one Filter received through the fragment arguments and lets the user edit
 * each item's selectedTemporary2 draft. onCreateView binds the views, reads the arguments, then
 * setButtons resets the drafts from selectedTemporary and wires select-all, and setLayout installs
 * the list adapter. Each row tap or select-all change calls checkIfActive, which enables Apply
 * only while some draft differs from selectedTemporary. apply copies the drafts back and asks
 * MainActivity to close the fragment. For filter type 3 a row tap selects exactly one item and
 * calls apply by itself 200 ms later.
 */
package com.belvidex.Buganvilia.filters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.LayoutRes.CustomTypefaceSpan;

import java.util.ArrayList;

public class VirtualGymFiltersSeeAllFragment extends Fragment {

    /**
     * Set by casting getActivity, so the hosting activity must be a MainActivity or a
     * ClassCastException is thrown.
     */
    MainActivity mainActivity;
    private Filter filter;
    private TextView textViewFilterName;
    private Button buttonApply;
    private RelativeLayout linearLayoutSelectAll;
    private CheckBox checkBox;
    private TextView textView;
    private LinearLayout linearLayoutApply;
    private Boolean selectOnClick;
    private View viewShadow;
    private SharedPreferences prefs;
    private RecyclerView recyclerView;

    /**
     * Needs mainActivity set before it runs, because prefs is opened through it. For that reason
     * onCreateView assigns mainActivity first.
     */
    public void importarAssets(View view) {
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        textViewFilterName = view.findViewById(R.id.textViewFilterName);
        recyclerView = view.findViewById(R.id.recyclerView);
        buttonApply = view.findViewById(R.id.buttonApply);
        linearLayoutSelectAll = view.findViewById(R.id.linearLayoutSelectAll);
        checkBox = view.findViewById(R.id.checkBox);
        textView = view.findViewById(R.id.textView);
        viewShadow = view.findViewById(R.id.viewShadow);
        linearLayoutApply = view.findViewById(R.id.linearLayoutApply);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_see_all_layout, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(view);
        // The arguments must carry a Filter under "filter". Without them, filter stays null and
        // the first filterType read throws. getBoolean returns false when "selectOnClick" is
        // absent.
        Bundle b = getArguments();
        if (b != null) {
            filter = (Filter) b.getSerializable("filter");
            selectOnClick = b.getBoolean("selectOnClick");
            // This background choice is replaced in setButtons, which passes true for type 3 and
            // false otherwise, so the filter type decides the final state.
            if (MainBottomMenuFragment.mainBottomMenuFragment != null)
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(selectOnClick);
        }

        // Filter type 3 is a single-choice list that applies as soon as a row is tapped
        if (filter.filterType == 3) {
            recyclerView.setPadding(0, 0, 0, 0);
        }
        // setButtons must run before setLayout. It overwrites every selectedTemporary2 with
        // selectedTemporary, discarding any draft left from an earlier visit, and the adapter then
        // binds those reset values. The Apply button gets no listener from this class until the
        // first change calls checkIfActive.
        setButtons();
        setLayout();

        return view;
    }

    /**
     * Commits the drafts. selectedTemporary always receives the draft, while selected, which
     * getAllSelectedIds reads, changes only when selectOnClick is true.
     */
    private void apply() {
        for (FilterItem filterItem : filter.filterItems) {
            filterItem.selectedTemporary = filterItem.selectedTemporary2;
            if (selectOnClick)
                filterItem.selected = filterItem.selectedTemporary;
        }
        // Passes an empty FilterArrayList when selectOnClick is true and null otherwise.
        mainActivity.closeCurrentFragment("{}", selectOnClick ? new FilterArrayList(new ArrayList<Filter>()) : null);
    }

    private void setButtons() {

        if (filter.filterType == 3) {
            viewShadow.setVisibility(View.GONE);
            linearLayoutApply.setVisibility(View.GONE);
            if (MainBottomMenuFragment.mainBottomMenuFragment != null)
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
        } else {
            viewShadow.setVisibility(View.VISIBLE);
            linearLayoutApply.setVisibility(View.VISIBLE);
            if (MainBottomMenuFragment.mainBottomMenuFragment != null)
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }

        // The select-all box starts checked only when every item is confirmed. For example, 3
        // items with 2 confirmed leaves it unchecked, while an empty list gives 0 == 0 and starts
        // it checked.
        int selected = 0;
        for (FilterItem filterItem : filter.filterItems) {
            filterItem.selectedTemporary2 = filterItem.selectedTemporary;
            if (filterItem.selectedTemporary) {
                selected++;
            }
        }
        checkBox.setChecked(selected == filter.filterItems.size());
        // The box is flipped first and every draft is then set to the new state. From 2 of 3
        // checked, the box is unchecked, so a click selects all 3, and a second click clears them
        // all. The rows are then rebound and Apply is re-evaluated.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBox.setChecked(!checkBox.isChecked());
                for (FilterItem filterItem : filter.filterItems) {
                    filterItem.selectedTemporary2 = checkBox.isChecked();
                }
                adapter.notifyDataSetChanged();
                checkIfActive();
            }
        };
        linearLayoutSelectAll.setOnClickListener(onClickListener);
        textView.setOnClickListener(onClickListener);
    }

    private void setLayout() {
        textViewFilterName.setText(filter.descricao);
        if (filter.filterType == 3) {
            linearLayoutSelectAll.setVisibility(View.GONE);
        }
        // The same manager is handed to the adapter and installed on the RecyclerView.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
        adapter = new CustomAdapter(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Assigned in setLayout. The select-all listener reads it only when clicked, which happens
     * after it exists.
     */
    CustomAdapter adapter;

    /**
     * Apply counts as active when at least one item's draft differs from its confirmed value.
     * Toggling a row and toggling it back makes it inactive again.
     */
    private void checkIfActive() {
        boolean isActive = false;
        for (FilterItem filterItem : filter.filterItems) {
            if (filterItem.selectedTemporary2 != filterItem.selectedTemporary) {
                isActive = true;
            }
        }
        // Each call replaces the previous Apply listener. The active state uses background 2 and
        // runs apply, while the inactive state uses background 3 and ignores clicks.
        if (isActive) {
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_2);
            buttonApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    apply();
                }
            });
        } else {
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_3);
            buttonApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }

    /**
     * Holds one row. viewClick and viewClick2 both trigger the same row click, and
     * imageViewPredefined is the favourite icon shown for reserve filters.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {

        View viewClick;
        View viewClick2;
        CheckBox checkBox;
        TextView textView;
        View vi;
        ImageView imageViewPredefined;

        public ViewHolderFilters(View v) {
            super(v);
            vi = v;
            viewClick = vi.findViewById(R.id.viewClick);
            viewClick2 = vi.findViewById(R.id.viewClick2);
            checkBox = vi.findViewById(R.id.checkBox);
            textView = vi.findViewById(R.id.textView);
            imageViewPredefined = v.findViewById(R.id.imageViewPredefined);
        }
    }

    /**
     * Binds filter.filterItems directly, so rows always reflect the live drafts. The fonts and
     * pixel sizes are resolved once in the constructor and reused on every bind.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;
        Typeface reg, semi_bold;
        int text_size_13sp, text_size_14sp;
        boolean fromSelect = false;

        public CustomAdapter(LinearLayoutManager linearLayoutManager) {
            this.linearLayoutManager = linearLayoutManager;
            semi_bold = ResourcesCompat.getFont(mainActivity, R.font.inter_semi_bold);
            reg = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);
            text_size_13sp = getResources().getDimensionPixelSize(R.dimen.text_size_13sp);
            text_size_14sp = getResources().getDimensionPixelSize(R.dimen.text_size_14sp);
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 3 rows use the second item layout, and all other types use the standard one.
            View itemView = LayoutInflater.from(mainActivity).inflate(filter.filterType == 3 ?
                    R.layout.filter_see_all_layout_item_2 : R.layout.filter_see_all_layout_item, parent, false);
            return new ViewHolderFilters(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, int position) {
            FilterItem filterItem = filter.filterItems.get(position);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(filterItem.desc);
            int end = spannableStringBuilder.length();
            // Only in type 3 does the selected row turn semi-bold. Every other row and type uses
            // the regular font at 13sp.
            if (filter.filterType == 3 && filterItem.selectedTemporary2) {
                spannableStringBuilder.setSpan(new CustomTypefaceSpan("", semi_bold), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableStringBuilder.setSpan(new CustomTypefaceSpan("", reg), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(text_size_13sp), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // When no value is stored, the default 0 is compared, so an item whose id is 0 would
            // then be marked.
            if (filter.isReservesGymFilter && filterItem.id.equals(prefs.getInt("preDefinedGymForReserves", 0))) {
                spannableStringBuilder.append("   ").append(mainActivity.getSafeString(R.string.predefinido));
                // The suffix styling starts at end + 1, so the first of the three spaces stays
                // unstyled. For example, for a 6-character name the spans cover index 7 to the
                // end, making two spaces and the label grey, regular and 14sp.
                spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#b4b4b4")), end + 1, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new CustomTypefaceSpan("", reg), end + 1, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new AbsoluteSizeSpan(text_size_14sp), end + 1, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.textView.setText(spannableStringBuilder);
            // The checkbox shows the draft, not the confirmed value.
            holder.checkBox.setChecked(filterItem.selectedTemporary2);
            holder.checkBox.setVisibility(View.VISIBLE);

            if (filter.isReservesGymFilter) {
                holder.imageViewPredefined.setVisibility(View.VISIBLE);

                boolean checked = filterItem.id.equals(prefs.getInt("preDefinedGymForReserves", 0));

                // The filled icon marks the item whose id matches the stored preference, and every
                // other item gets the grey icon.
                holder.imageViewPredefined.setImageResource(checked ? R.drawable.refeicao_principal : R.drawable.fav_grey);
                // Confirming stores this item's id and then runs clickRow, which in type 3 always
                // selects this item and applies it, but in other types toggles its draft. Unlike a
                // row tap, this path does not call checkIfActive.
                holder.imageViewPredefined.setOnClickListener(a -> {
                    ArrayList<String> options = new ArrayList<>();
                    ArrayList<Integer> optionsDrawables = new ArrayList<>();
                    ArrayList<View.OnClickListener> onClickListener = new ArrayList<>();
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, "", "");
                    options.add(mainActivity.getSafeString(R.string.change_predef_club_confirm));
                    optionsDrawables.add(R.drawable.solid_button_background_black);
                    onClickListener.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            prefs.edit().putInt("preDefinedGymForReserves", filterItem.id).apply();
                            clickRow(filterItem, holder);
                            customDialog.hideDialog();
                        }
                    });
                    options.add(mainActivity.getSafeString(R.string.cancel));
                    optionsDrawables.add(R.drawable.solid_button_background_red);
                    onClickListener.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customDialog.hideDialog();
                        }
                    });
                    // The three lists are built in step, so each index pairs a label, a background
                    // and a listener: index 0 confirms and index 1 cancels.
                    customDialog._construct(mainActivity, mainActivity.getSafeString(R.string.change_predef_club_title), String.format(mainActivity.getSafeString(R.string.change_predef_club_message), filterItem.desc), null, null, null, null, 0, options, optionsDrawables, onClickListener);
                    customDialog.showDialog();
                });
            } else {
                holder.imageViewPredefined.setVisibility(View.GONE);
                // Both margin calls leave every margin of viewClick2 at zero.
                RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) holder.viewClick2.getLayoutParams());
                layoutParams.setMarginStart(0);
                layoutParams.setMargins(0, 0, 0, 0);
                holder.viewClick2.setLayoutParams(layoutParams);
            }

            // A fresh listener is created on each bind and captures this position's item, so a
            // recycled holder never acts on the item it showed before.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickRow(filterItem, holder);
                    checkIfActive();
                }
            };
            holder.viewClick.setOnClickListener(onClickListener);
            holder.viewClick2.setOnClickListener(onClickListener);

            // The last row gets 15dp of bottom padding when there is more than one row, and the
            // first row gets 15dp of top padding. With 5 rows, row 0 has top padding, row 4 has
            // bottom padding and rows 1 to 3 have neither. A single row takes the first-row
            // branch.
            if (position == getItemCount() - 1 && getItemCount() > 1) {
                holder.vi.setPadding(LayoutUtilities.dp2px(mainActivity, 15), 0,
                        LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 15));
            } else if (position == 0) {
                holder.vi.setPadding(LayoutUtilities.dp2px(mainActivity, 15), LayoutUtilities.dp2px(mainActivity, 15),
                        LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 0));
            } else {
                holder.vi.setPadding(LayoutUtilities.dp2px(mainActivity, 15), 0,
                        LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 0));
            }

        }

        /**
         * In type 3 every draft is cleared and the tapped one is then flipped from false to true,
         * so a tap always leaves exactly that item selected and can never deselect it. In other
         * types the tap toggles only this item.
         */
        private void clickRow(FilterItem filterItem, ViewHolderFilters holder) {
            // Single-choice list: clear every other selection first
            if (filter.filterType == 3) {
                for (FilterItem otherItem : filter.filterItems) {
                    otherItem.selectedTemporary2 = false;
                }
            }
            filterItem.selectedTemporary2 = !filterItem.selectedTemporary2;
            holder.checkBox.setChecked(filterItem.selectedTemporary2);
            if (filter.filterType == 3) {
                fromSelect = true;
                // Rebinds all rows so the previously selected row loses its check and bold text.
                notifyDataSetChanged();
                // The Handler is bound to the calling thread's looper, which here is the UI
                // thread. The 200 ms delay lets the new selection draw before apply closes the
                // fragment.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        apply();
                    }
                }, 200);
            }
        }

        @Override
        public int getItemCount() {
            // There is one row per item, in list order.
            return filter.filterItems.size();
        }
    }
}

/*
 * Shows a full-screen dialog that lists records in a RecyclerView, either for inline editing of
 * their values (mode "update") or for picking several to delete after a confirmation prompt. Each
 * constructor stores parallel per-row lists, inflates the layout, then calls importAssets to bind
 * views, labels and a keyboard-detection listener, and finally setEditOrDeleteRegistDialog to wire
 * the buttons and the adapter. Edited values reach editableRegist.editRegist when a value field
 * loses focus, and chosen ids reach editableRegist.deleteRegist. The adapter's listeners and the
 * layout listener share the selection state (selected, idsToDelete) and the focus state
 * (focusedEditText, toFocusEditTextOnKeyBoardClose).
 */
package com.belvidex.Buganvilia.library.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import java.util.ArrayList;

public class EditOrDeleteRegistDialog {

    /**
     * Header text for the second column. Callers may set it after construction but before the list
     * binds, and it is used only when showIconType is false.
     */
    public String secondColumnLabel = null;
    TextView textViewSecondCol;

    Activity activity;

    /**
     * Parallel lists: data row k uses index k of ids, descs, regs, unis, separators and, if
     * non-null, colors. Every list must hold at least ids.size() entries, because the row count
     * comes from ids alone.
     */
    ArrayList<Integer> ids;
    ArrayList<String> descs;
    ArrayList<String> regs;
    ArrayList<String> unis;
    ArrayList<String> separators;
    ArrayList<String> colors;
    /**
     * "update" hides the delete controls and makes values editable, while "delete" also sets the
     * default title. Any other value still runs the checkbox and delete path.
     */
    String mode;
    String customLabel;
    Dialog dialog = null;

    Button buttonClose, buttonDelete;
    ImageView imageViewDeletePlaceHolder;
    Boolean showIconType = false;
    EditText editText;
    RecyclerView recyclerView;

    /**
     * Ids ticked for deletion. It is kept in step with selected by the checkbox listener and
     * passed as a whole to deleteRegist.
     */
    ArrayList<Integer> idsToDelete = new ArrayList<Integer>();
    int selected = 0;

    /**
     * Passed as the first argument of every editRegist call, alongside the row's own id.
     */
    Integer id;

    LayoutUtilities.EditableRegist editableRegist;

    boolean isKeyboardOpen = false;
    boolean updateDone = false;
    /**
     * Value field that last gained focus. Together with the next field, it lets the layout
     * listener move focus away when the keyboard closes, which commits the edit through the
     * field's focus listener.
     */
    EditText focusedEditText = null;
    EditText toFocusEditTextOnKeyBoardClose = null;
    String customLabel2;

    /**
     * Variant with a custom title and no per-row colors. The layout must be set before
     * importAssets, because that method looks views up in it, and buttons must be bound before
     * setEditOrDeleteRegistDialog attaches listeners.
     */
    public EditOrDeleteRegistDialog(Activity activity,
                                    Integer id,
                                    ArrayList<Integer> ids,
                                    ArrayList<String> descs,
                                    ArrayList<String> regs,
                                    ArrayList<String> unis,
                                    ArrayList<String> separators,
                                    LayoutUtilities.EditableRegist editableRegist,
                                    String mode,
                                    String customLabel,
                                    Boolean showIconType
    ){
        this.activity = activity;
        this.id = id;

        this.ids = ids;
        this.descs = descs;
        this.regs = regs;
        this.unis = unis;
        this.separators = separators;
        this.editableRegist = editableRegist;
        this.mode = mode;
        secondColumnLabel = null;
        this.customLabel = customLabel;
        this.showIconType = showIconType;

        dialog = new Dialog(activity, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.custom_dialog_8);
        importAssets();
        setEditOrDeleteRegistDialog();
    }

    /**
     * Variant with per-row date colors. It takes no custom title parameter.
     */
    public EditOrDeleteRegistDialog(Activity activity,
                                    Integer id,
                                    ArrayList<Integer> ids,
                                    ArrayList<String> descs,
                                    ArrayList<String> regs,
                                    ArrayList<String> unis,
                                    ArrayList<String> separators,
                                    LayoutUtilities.EditableRegist editableRegist,
                                    String mode,
                                    Boolean showIconType,
                                    ArrayList<String> colors
    ){
        this.activity = activity;
        this.id = id;

        this.ids = ids;
        this.descs = descs;
        this.regs = regs;
        this.unis = unis;
        this.separators = separators;
        this.colors = colors;
        this.editableRegist = editableRegist;
        this.mode = mode;
        secondColumnLabel = null;
        this.customLabel = customLabel;
        this.showIconType = showIconType;

        dialog = new Dialog(activity, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.custom_dialog_8);
        importAssets();
        setEditOrDeleteRegistDialog();
    }

    /**
     * Variant with colors and two titles. customLabel2 is assigned before importAssets runs,
     * because only that method reads it to reveal the second title.
     */
    public EditOrDeleteRegistDialog(Activity activity,
                                    Integer id,
                                    ArrayList<Integer> ids,
                                    ArrayList<String> descs,
                                    ArrayList<String> regs,
                                    ArrayList<String> unis,
                                    ArrayList<String> separators,
                                    LayoutUtilities.EditableRegist editableRegist,
                                    String mode,
                                    Boolean showIconType,
                                    ArrayList<String> colors,
                                    String customLabel,
                                    String customLabel2
    ){
        this.activity = activity;
        this.id = id;

        this.ids = ids;
        this.descs = descs;
        this.regs = regs;
        this.unis = unis;
        this.separators = separators;
        this.colors = colors;
        this.editableRegist = editableRegist;
        this.mode = mode;
        secondColumnLabel = null;
        this.customLabel = customLabel;
        this.customLabel2 = customLabel2;
        this.showIconType = showIconType;

        dialog = new Dialog(activity, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.custom_dialog_8);
        importAssets();
        setEditOrDeleteRegistDialog();
    }

    /**
     * Looks up the dialog's views, sets the titles and installs a global layout listener that
     * hides the bottom button bar while the soft keyboard is up.
     */
    private void importAssets(){
        editText = (EditText) dialog.findViewById(R.id.editText);

        buttonClose = (Button) dialog.findViewById(R.id.buttonClose);
        buttonDelete = (Button) dialog.findViewById(R.id.buttonDelete);

        imageViewDeletePlaceHolder = (ImageView) dialog.findViewById(R.id.imageViewDeletePlaceHolder);
        recyclerView = (RecyclerView) dialog.findViewById(R.id.recyclerView);


        TextView textViewLabel = (TextView) dialog.findViewById(R.id.textViewLabel);
        // With no custom title and a mode other than "delete", the title text from the layout
        // stays as it is.
        if (customLabel != null ){
            textViewLabel.setText(customLabel);
        } else {
            if (mode.equals("delete")){
                textViewLabel.setText(R.string.delete_plan_label);
            }
        }

        TextView textViewLabel2 = (TextView) dialog.findViewById(R.id.textViewLabel2);
        View viewVerticalSeparator = (View) dialog.findViewById(R.id.viewVerticalSeparator);
        // The second title and its separator stay in their layout state unless customLabel2 is
        // given.
        if (customLabel2 != null ){
            textViewLabel2.setVisibility(View.VISIBLE);
            viewVerticalSeparator.setVisibility(View.VISIBLE);
            textViewLabel2.setText(customLabel2);
        }

        RelativeLayout relativeLayoutMain = (RelativeLayout) dialog.findViewById(R.id.relativeLayoutMain);
        LinearLayout linearLayoutBottom = (LinearLayout) dialog.findViewById(R.id.linearLayoutBottom);
        relativeLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                    int screenHeight = relativeLayoutMain.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - (r.bottom - r.top);

                    if (keypadHeight > 500) {
                        linearLayoutBottom.setVisibility(View.GONE);
                        isKeyboardOpen = true;
                    }
                    else {

                        // Only on the transition from open to closed: moving focus to the row's
                        // focus field makes the edited field lose focus, and its listener then
                        // saves or restores the value.
                        if (isKeyboardOpen){
                            if (toFocusEditTextOnKeyBoardClose != null && focusedEditText != null){
                                focusedEditText.clearFocus();
                                toFocusEditTextOnKeyBoardClose.requestFocus();
                            }
                        }

                        linearLayoutBottom.setVisibility(View.VISIBLE);
                        isKeyboardOpen = false;

                    }
                }
                catch (Exception e){
                }
            }
        });
    }

    /**
     * Wires the close button, shows and wires the delete button unless in update mode, and
     * attaches a vertical adapter to the list.
     */
    private void setEditOrDeleteRegistDialog(){

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        if(mode.equals("update")){
            buttonDelete.setVisibility(View.GONE);
            imageViewDeletePlaceHolder.setVisibility(View.GONE);
        }else {
            buttonDelete.setVisibility(View.VISIBLE);
            imageViewDeletePlaceHolder.setVisibility(View.VISIBLE);

            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Does nothing while no checkbox is ticked; the grey background set by the
                    // checkbox listener shows this state.
                    if (selected <= 0){
                        return;
                    }

                    // Three lists read by index in parallel by _construct: index 0 is the red
                    // delete button, index 1 is the black cancel button.
                    ArrayList<String> labels = new ArrayList<String>();
                    ArrayList<Integer> res = new ArrayList<Integer>();
                    ArrayList<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

                    LayoutUtilities.CustomDialog confirmDialog = new LayoutUtilities.CustomDialog(
                            activity,
                            activity.getString(R.string.del_regs_labels),
                            activity.getString(R.string.delete_records_message_2)
                    );

                    labels.add(activity.getString(R.string.delete_plan_label));
                    res.add(R.drawable.solid_button_background_red);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Receives the live idsToDelete list itself, then closes this dialog
                            // and the confirmation. Exceptions from closing are ignored.
                            editableRegist.deleteRegist(idsToDelete);
                            try {
                                dismissDialog();
                                dismissDialog();
                                confirmDialog.hideDialog();
                                confirmDialog.hideDialog();
                            } catch (Exception e) {}
                        }
                    });
                    labels.add(activity.getString(R.string.cancel));
                    res.add(R.drawable.solid_button_background_black);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDialog.hideDialog();
                        }
                    });

                    // Called only after the label, background and listener lists are filled,
                    // because it builds the confirmation buttons from them.
                    confirmDialog._construct(
                            activity,
                            activity.getString(R.string.del_regs_labels),
                            activity.getString(R.string.delete_records_message_2),
                            null,
                            null,
                            activity.getString(R.string.settings_fragment_4),
                            null,
                            0,
                            labels,
                            res,
                            listeners
                    );

                    confirmDialog.showDialog();

                }
            });
        }

        // Vertical and not reversed, so the header at position 0 appears at the top.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager( activity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        CustomAdapter customAdapter = new CustomAdapter();
        recyclerView.setAdapter( customAdapter );
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Asks the input method to show the keyboard for the given field. SHOW_IMPLICIT marks this as
     * a request the user did not make explicitly.
     */
    private void openKeyBoard(EditText editTextView){
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTextView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Copies secondColumnLabel into the dialog-level second-column view when both are present,
     * then shows the dialog.
     */
    public void showDialog(){
        if (secondColumnLabel != null && textViewSecondCol != null){
            textViewSecondCol.setText(secondColumnLabel);
        }

        dialog.show();
    }

    public void dismissDialog(){
        dialog.dismiss();
    }

    /**
     * Position 0 binds the header, and position p of 1 or more binds data index p - 1. Example:
     * with 3 ids there are 4 items, and position 2 shows index 1.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        public CustomAdapter( ) {

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_dialog_adapter, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        /**
         * Recycled holders carry state from earlier rows, so every branch resets visibility,
         * enabled state and listeners before use.
         */
        @SuppressLint("ResourceType")
        @Override
        public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") int i) {
            // A holder can switch between header and data row, so both containers are hidden first
            // and only the needed one is shown again.
            holder.linearLayoutHeader.setVisibility(View.GONE);
            holder.linearLayoutContent.setVisibility(View.GONE);
            if (i == 0) {
                holder.linearLayoutHeader.setVisibility(View.VISIBLE);

                // In icon mode the column reads as the type string, otherwise it is blank unless
                // secondColumnLabel replaces it.
                holder.textViewSecondCol.setText(showIconType ? ((MainActivity)activity).getSafeString(R.string.tipo) : "");
                if (secondColumnLabel != null && !showIconType) {
                    holder.textViewSecondCol.setText(secondColumnLabel);
                }
            }
            else {
                final int finalI = i - 1;

                holder.linearLayoutContent.setVisibility(View.VISIBLE);

                final Integer idAux = ids.get(finalI);
                final String regDate = descs.get(finalI);
                final String regValue = regs.get(finalI);
                final String uni = unis.get(finalI);
                final String separator = separators.get(finalI);

                holder.textViewSeparator.setVisibility(separator.equals("") ? View.GONE : View.VISIBLE);
                holder.textViewSeparator.setText(separator);
                // The first data row gets 5 dp of top padding above its separator, and later rows
                // get 20 dp, which spaces out the groups after it.
                holder.textViewSeparator.setPadding(0, LayoutUtilities.dp2px(activity, finalI == 0 ? 5 : 20), 0, 0);

                // The icon column and the date column swap places depending on showIconType.
                holder.linearLayoutImageViewType.setVisibility(showIconType ? View.VISIBLE : View.GONE);
                holder.textViewRegDate.setVisibility(showIconType ? View.GONE : View.VISIBLE);

                // Rows with id -1 take this editing path in every mode, so they never get a
                // checkbox and cannot be chosen for deletion.
                if (mode.equals("update") || idAux == -1){
                    holder.textViewValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // On Done with non-empty text, clearing focus triggers the save in the
                            // focus listener and the keyboard is hidden. Any other action, or Done
                            // on empty text, keeps the keyboard up. Returning true consumes the
                            // action.
                            if (actionId == EditorInfo.IME_ACTION_DONE && !holder.textViewValue.getText().toString().equals("")) {
                                holder.textViewValue.clearFocus();
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(holder.textViewValue.getWindowToken(), 0);
                            } else {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(holder.textViewValue, InputMethodManager.SHOW_IMPLICIT);
                            }
                            return true;
                        }
                    });
                    // An id of -1 marks a locked row: the field is disabled and shows the lock
                    // icon instead of the edit icon.
                    if(idAux == -1){
                        holder.textViewValue.setEnabled(false);

                        holder.imageViewType.setImageResource(R.drawable.metas_prof);
                        holder.imageViewEdit.setImageResource(R.drawable.home_locked);

                    }else{
                        holder.textViewValue.setEnabled(true);

                        holder.imageViewType.setImageResource(R.drawable.metas_user);
                        holder.imageViewEdit.setImageResource(R.drawable.editar_new);
                    }
                    holder.imageViewEdit.setVisibility(View.VISIBLE);
                    holder.imageViewEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the previous field first lets its focus-loss handler commit
                            // or restore its value before this row takes focus.
                            if (focusedEditText != null) {
                                focusedEditText.clearFocus();
                            }
                            holder.textViewValue.requestFocus();
                        }
                    });

                    holder.checkBox.setVisibility(View.GONE);
                }
                else {
                    // In delete mode values are read-only. Removing the key listener also stops
                    // keyboard input if the field later gets focus.
                    holder.textViewValue.setEnabled(false);
                    holder.textViewValue.setKeyListener(null);

                    holder.imageViewEdit.setVisibility(View.GONE);

                    holder.checkBox.setVisibility(View.VISIBLE);
                    // The old listener is detached before setChecked, so restoring a recycled
                    // row's state does not change selected or idsToDelete.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(idsToDelete.contains(idAux));
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked){
                                selected++;
                            }else{
                                selected--;
                            }
                            if (isChecked) {
                                idsToDelete.add(idAux);
                            } else {
                                // idAux is an Integer, so this calls remove(Object) and drops the
                                // first equal id rather than removing by index.
                                idsToDelete.remove(idAux);
                            }
                            // The button background reflects whether anything is selected: grey at
                            // zero, black otherwise.
                            if (selected <= 0){
                                buttonDelete.setBackgroundResource(R.drawable.solid_button_background_grey);
                            }else{
                                buttonDelete.setBackgroundResource(R.drawable.solid_button_background_black);
                            }
                        }
                    });
                }

                holder.textViewRegDate.setText(regDate);
                // Colors are optional, and a string that Color.parseColor rejects leaves the
                // default text color.
                if (colors != null){
                    try {
                        holder.textViewRegDate.setTextColor(Color.parseColor(colors.get(finalI)));
                    }catch (Exception e){}
                }
                // The hint also holds the current value, so it stays visible after the focus
                // handler empties the text for typing.
                holder.textViewValue.setHint(regValue);
                holder.textViewValue.setText(regValue);

                holder.textViewValueAbv.setText(uni);
                // Tapping the unit opens an info dialog that shows the unit text. This relies on
                // the activity being a MainActivity, and any failure is ignored.
                holder.textViewValueAbv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            MainActivity mainActivity = (MainActivity) activity;

                            LayoutUtilities.CustomDialog infoDialog =  new LayoutUtilities.CustomDialog(
                                    mainActivity,
                                    "",
                                    uni,
                                    null,
                                    null,
                                    mainActivity.getSafeString(R.string.settings_fragment_4),
                                    null
                            );
                            infoDialog.showDialog();
                        }catch (Exception e){}
                    }
                });
                // With no unit text the unit view is hidden and the value is centered. Otherwise
                // the value is aligned to the end, next to its unit.
                holder.textViewValueAbv.setVisibility(uni.equals("") ? View.GONE : View.VISIBLE);
                holder.textViewValue.setGravity(uni.equals("") ? Gravity.CENTER_HORIZONTAL : Gravity.END);

                holder.textViewValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Gaining focus empties the field for new input, opens the keyboard and
                        // records this row's fields for the keyboard-close handling in
                        // importAssets.
                        if (hasFocus) {
                            holder.textViewValue.setText("");
                            openKeyBoard(holder.textViewValue);
                            focusedEditText = holder.textViewValue;
                            toFocusEditTextOnKeyBoardClose = holder.textViewValueFocus;
                        } else {
                            // Losing focus in delete mode only restores the stored value. In
                            // update mode a non-empty entry is stored in regs, shown as the hint
                            // and sent to editRegist. An empty entry is replaced by the stored
                            // value.
                            if (!mode.equals("update") && idAux != -1){
                                holder.textViewValue.setText(regs.get(finalI));
                            }
                            else if (holder.textViewValue.getText().toString().length() > 0) {
                                holder.textViewValue.setHint(holder.textViewValue.getText().toString());
                                regs.set(finalI, holder.textViewValue.getText().toString());
                                editableRegist.editRegist(id, idAux, holder.textViewValue.getText().toString());
                            } else {
                                holder.textViewValue.setText(regs.get(finalI));
                            }
                        }
                    }
                });

            }
        }

        /**
         * One extra item for the header row, so an empty ids list still shows the header.
         */
        @Override
        public int getItemCount() {
            return ids.size() + 1;
        }
    }

    /**
     * Caches the views of one custom_dialog_adapter row. Each row holds both the header and the
     * content container, and onBindViewHolder shows one of them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;

        LinearLayout linearLayoutHeader;
        TextView textViewSecondCol;

        LinearLayout linearLayoutContent;

        TextView textViewRegDate;
        /**
         * Hidden focus target for its row. The keyboard-close handler gives it focus so that the
         * value field loses focus and its edit is committed.
         */
        EditText textViewValueFocus;
        EditText textViewValue;
        TextView textViewValueAbv;
        TextView textViewSeparator;

        ImageView imageViewEdit;
        CheckBox checkBox;

        ImageView imageViewType;
        LinearLayout linearLayoutImageViewType;

        public ViewHolder(View itemView) {
            super(itemView);

            vi = itemView;

            linearLayoutHeader = (LinearLayout) vi.findViewById(R.id.linearLayoutHeader);
            textViewSecondCol = (TextView) vi.findViewById(R.id.textViewSecondCol);

            linearLayoutContent = (LinearLayout) vi.findViewById(R.id.linearLayoutContent);

            textViewRegDate = (TextView) vi.findViewById(R.id.textViewRegDate);
            textViewValueFocus = (EditText) vi.findViewById(R.id.textViewValueFocus);
            textViewValue = (EditText) vi.findViewById(R.id.textViewValue);
            textViewValueAbv = (TextView) vi.findViewById(R.id.textViewValueAbv);
            textViewSeparator = (TextView) vi.findViewById(R.id.textViewSeparator);

            imageViewEdit = (ImageView) vi.findViewById(R.id.imageViewEdit);
            checkBox = (CheckBox) vi.findViewById(R.id.checkBox);

            imageViewType = (ImageView) vi.findViewById(R.id.imageViewType);
            linearLayoutImageViewType = (LinearLayout) vi.findViewById(R.id.linearLayoutImageViewType);
        }
    }
}

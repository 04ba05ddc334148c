/*
 * Shows a list of text notes for one of three sources picked from the fragment arguments: an
 * exercise, a nutrition item, or a JSON string of generic observations handed in directly.
 * onCreateView binds the views, reads the arguments and calls getData, which either posts to the
 * server or parses the passed JSON; each load fills listItems and ends in setLayout, whose
 * setAdapter sorts and groups the notes into listItemsFiltered, the list the adapter displays. Pin
 * toggles and deletions change the local lists first and then post to the server, reloading
 * through getData when the server reports an error; pins of generic observations are kept only in
 * shared preferences. Text for a new or edited note arrives through receiveData, where beingEdited
 * tells an edit from a new note.
 */
package com.belvidex.Buganvilia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.navigationdrawer.Receiver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Receiver lets this fragment take a note's text, or the string "error", through
 * receiveData below.
 */
public class VirtualGymNotesFragment extends Fragment implements Receiver {

    /**
     * Set by the cast in onCreateView and used as the context for every request, dialog,
     * preference read and fragment change, so nothing here works before onCreateView has run.
     */
    MainActivity mainActivity;
    /**
     * Progress dialog object returned by getInstance, shown while notes load and hidden in every
     * response branch of the load requests.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    SharedPreferences prefs;
    /**
     * simpleDateFormatDataBaseDate parses the date-only strings kept in Item.date (for sorting and
     * display) and simpleDateFormatShowDate renders them as "dd MMM yyyy"; all three formats take
     * their locale from VirtualGymMainLoginActivity.getMyLocale().
     */
    SimpleDateFormat simpleDateFormatShowDate, simpleDateFormatDataBase, simpleDateFormatDataBaseDate;

    RecyclerView listViewNotes;
    ImageView imageViewAdd, imageViewDelete;
    LinearLayout linearLayoutApply;
    View viewShadow, viewSeparator;
    TextView textViewCancelDelete, textViewSelectAll, textViewNoGoals;
    RelativeLayout relativeLayoutOptions, relativeLayoutNoGoal;
    Button buttonApply, buttonSendNotification;

    /**
     * Mode selectors read from the arguments, where 0 means absent: exercise mode needs both idMaq
     * and type non-zero, nutrition mode needs either fk id non-zero, and these ids are also
     * forwarded to the add and edit fragments.
     */
    int idMaq = 0, type = 0, fk_idAlimentos = 0, fk_idReceitasPlanos = 0;
    /**
     * An empty genericObservations means "not generic mode"; many branches below compare it with
     * "" to choose layout, headers and which row actions appear.
     */
    String genericObservations = "", name = "";
    /**
     * listItems holds every loaded note in arrival order and is the list that setAdapter sorts;
     * receiveData and the delete methods also edit it directly.
     */
    ArrayList<Item> listItems = new ArrayList<>();
    /**
     * Rebuilt by each setAdapter call as the sorted, grouped copy of listItems, and passed by
     * reference to the adapter, so removing an element from it removes the row the adapter shows.
     */
    ArrayList<Item> listItemsFiltered = new ArrayList<>();

    /**
     * delete is true while multi-select delete mode is on; deleteAll is the value the next "select
     * all" tap writes into every note's delete flag, reset to true whenever delete mode is
     * entered.
     */
    boolean delete = false, deleteAll = true;

    CustomAdapter adapter;
    /**
     * Filled by each ViewHolder constructor so toogleDeleteButton can show the checkboxes and
     * shift the rows of holders already on screen without rebinding them.
     */
    ArrayList<CheckBox> arrayListCheckBox = new ArrayList<>();
    ArrayList<LinearLayout> arrayListToTranslate = new ArrayList<>();
    /**
     * Kept in a field so toogleDeleteButton can put it back on imageViewAdd after removing it
     * during delete mode.
     */
    OnClickListener listenerAdd;

    /**
     * Binds every view and builds the date formats and preference handle; it reads mainActivity,
     * so it must run after the cast in onCreateView.
     */
    public void importarAssets(View view) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // This preference file supplies numSocio, accessToken and the avfPinned id list used
        // throughout the fragment.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDataBaseDate = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatShowDate = new SimpleDateFormat("dd MMM yyyy", VirtualGymMainLoginActivity.getMyLocale());
        listViewNotes = view.findViewById(R.id.listViewNotes);
        imageViewAdd = view.findViewById(R.id.imageViewAdd);
        imageViewDelete = view.findViewById(R.id.imageViewDelete);
        linearLayoutApply = view.findViewById(R.id.linearLayoutApply);
        viewShadow = view.findViewById(R.id.viewShadow);
        buttonApply = view.findViewById(R.id.buttonApply);
        textViewCancelDelete = view.findViewById(R.id.textViewCancelDelete);
        textViewSelectAll = view.findViewById(R.id.textViewSelectAll);
        viewSeparator = view.findViewById(R.id.viewSeparator);
        relativeLayoutOptions = view.findViewById(R.id.relativeLayoutOptions);
        relativeLayoutNoGoal = view.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = view.findViewById(R.id.textViewNoGoals);
        buttonSendNotification = view.findViewById(R.id.buttonSendNotification);
    }

    /**
     * Inflates the layout, wires the views, reads the mode arguments and starts the first load;
     * the view is returned before any network reply arrives, so the list fills in later from a
     * response callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exercise_notes_layout, container, false);
        // Must precede importarAssets, which uses mainActivity to open the preferences.
        mainActivity = (MainActivity) getActivity();

        importarAssets(view);

        // Missing keys fall back to 0 or "", which leaves the matching mode switched off, so a
        // fragment with no arguments loads nothing.
        if (getArguments() != null) {
            idMaq = getArguments().getInt("idMaq", 0);
            type = getArguments().getInt("type", 0);
            fk_idAlimentos = getArguments().getInt("fk_idAlimentos", 0);
            fk_idReceitasPlanos = getArguments().getInt("fk_idReceitasPlanos", 0);
            name = getArguments().getString("name", "");
            genericObservations = getArguments().getString("genericObservations", "");
        }

        // The first load shows the progress dialog; error paths later reload the same way.
        getData(true);

        return view;
    }

    /**
     * Picks the source in fixed precedence: exercise ids first, then nutrition ids, then the
     * generic JSON; when all are absent nothing is loaded and the list stays empty.
     */
    private void getData(Boolean progress) {
        if (idMaq != 0 && type != 0) {
            getAllNotesOfExercises(progress);
        } else if (fk_idAlimentos != 0 || fk_idReceitasPlanos != 0) {
            getAllNotesOfNutritionItemByClient(progress);
        } else if (!genericObservations.equals("")) {
            // Generic observations are parsed locally with no request, and the add, delete and
            // options controls are hidden because this mode offers no add or bulk delete.
            processAvfJson(genericObservations);
            imageViewAdd.setVisibility(View.GONE);
            imageViewDelete.setVisibility(View.GONE);
            relativeLayoutOptions.setVisibility(View.GONE);
            viewSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the generic JSON array into Items and shows them; a failure at any element stops the
     * loop, keeps the items already added, and skips setLayout, so nothing is displayed.
     */
    private void processAvfJson(String genericObservations) {
        try {
            JSONArray jsonArray = new JSONArray(genericObservations);
            ArrayList<String> toFind = new ArrayList<>(), dates = new ArrayList<>();

            // Each element must carry id, notas, dataRegisto and nickname; dataRegisto keeps only
            // the text before its first space, and nickname goes into extraData, which the row
            // shows in place of the date.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Item item = new Item(jsonObject.getInt("id"), jsonObject.getString("notas"),
                        jsonObject.getString("dataRegisto").split(" ")[0], false, jsonObject.getString("nickname"));

                // Pins for these notes live only on the device: "avfPinned" is a JSON array of
                // note ids, defaulting to "[]" so a first run marks nothing as pinned.
                JSONArray jsonArrayPinned = new JSONArray(prefs.getString("avfPinned", "[]"));
                for (int x = 0; x < jsonArrayPinned.length(); x++) {
                    Integer elem = jsonArrayPinned.getInt(x);
                    // Both sides are Integer, so equals compares values; for example a stored list
                    // [3, 7] pins the notes with ids 3 and 7.
                    if (item.id.equals(elem)) {
                        item.pinned = true;
                        break;
                    }
                }

                // Flags the first note of each date within the pinned and the unpinned group;
                // setAdapter reassigns addDate after sorting, so the flags seen by the rows come
                // from there.
                if (item.pinned) {
                    if (!toFind.contains(jsonObject.getString("dataRegisto").split(" ")[0])) {
                        toFind.add(jsonObject.getString("dataRegisto").split(" ")[0]);
                        item.addDate = true;
                    }
                } else {
                    if (!dates.contains(jsonObject.getString("dataRegisto").split(" ")[0])) {
                        dates.add(jsonObject.getString("dataRegisto").split(" ")[0]);
                        item.addDate = true;
                    }
                }

                listItems.add(item);
            }

            // Builds the adapter and all click listeners once the list is complete.
            setLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the exercise's notes for the stored member number; the reply replaces the list, and
     * success, server-reported failure and transport failure each hide the progress dialog.
     */
    private void getAllNotesOfExercises(Boolean progress) {
        if (progress) {
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        }

        // Fresh lists, so a reload after an error or a pin change doesn't append duplicates to the
        // notes already shown.
        listItems = new ArrayList<>();
        listItemsFiltered = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        try {
            // numSocio falls back to "0" when none is stored.
            jsonObject.put("numSocio", prefs.getString("numSocio", "0"));
            jsonObject.put("id", idMaq);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        // Sets RestClient.currentToken from the stored accessToken, or the literal "accessToken"
        // when none is stored, before the post is made; every request in this class repeats this
        // step.
        RestClient.currentToken =  mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=getAllNotesOfExerciseByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObjectData = new JSONObject(response);
                    // The success flag arrives as a string and is parsed to an int; only 1 counts
                    // as success, and a missing or non-numeric flag throws into the catch below,
                    // which shows the no-communication dialog.
                    if (Integer.parseInt(jsonObjectData.getString("successGetAllNotesOfExerciseByClient")) == 1) {
                        JSONArray jsonArray = new JSONArray();
                        // A success reply without the array key is treated as an empty list, so
                        // setLayout still runs and shows no rows.
                        if (jsonObjectData.has("getAllNotesOfExerciseByClient")) {
                            jsonArray = jsonObjectData.getJSONArray("getAllNotesOfExerciseByClient");
                        }
                        for (int i = 0 ; i < jsonArray.length() ; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // pinned is sent as a number, and only 1 marks the note as pinned.
                            Item item = new Item(jsonObject.getInt("idRelacaoMaquinaClienteNotas"), jsonObject.getString("nota"),
                                    jsonObject.getString("dataRegisto").split(" ")[0], jsonObject.getInt("pinned") == 1);

                            listItems.add(item);
                        }

                        // The list is built before the progress dialog is hidden, so the user
                        // never sees an empty screen between the two.
                        setLayout();
                        customProgres.hideProgress();
                    } else {
                        customProgres.hideProgress();
                        // On a reported failure the server's own title and message are shown.
                        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, jsonObjectData.getString("title"), jsonObjectData.getString("message"));
                        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            // Transport failures show the same no-communication dialog as parse errors.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    /**
     * Same flow as the exercise load, against the nutrition endpoint; the body carries numSocio
     * plus whichever of the two nutrition ids is non-zero, or both when both are set.
     */
    private void getAllNotesOfNutritionItemByClient(Boolean progress) {
        if (progress) {
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        }

        // Only listItems is reset here; listItemsFiltered is replaced by setAdapter when the reply
        // arrives.
        listItems = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("numSocio", prefs.getString("numSocio", "0"));
            if (fk_idAlimentos != 0) {
                jsonObject.put("fk_idAlimentos", fk_idAlimentos);
            }
            if (fk_idReceitasPlanos != 0) {
                jsonObject.put("fk_idReceitasPlanos", fk_idReceitasPlanos);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken =  mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=getAllNotesOfNutritionItemByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObjectData = new JSONObject(response);
                    // Same parsing rules as the exercise reply: "1" means success and any other
                    // value shows the server's title and message.
                    if (Integer.parseInt(jsonObjectData.getString("successGetAllNotesOfNutritionItemByClient")) == 1) {
                        JSONArray jsonArray = new JSONArray();
                        if (jsonObjectData.has("getAllNotesOfNutritionItemByClient")) {
                            jsonArray = jsonObjectData.getJSONArray("getAllNotesOfNutritionItemByClient");
                        }
                        for (int i = 0 ; i < jsonArray.length() ; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Nutrition notes take their id from idRelacaoNutricaoClienteNotas;
                            // the rest of the Item is built as for exercises.
                            Item item = new Item(jsonObject.getInt("idRelacaoNutricaoClienteNotas"), jsonObject.getString("nota"),
                                    jsonObject.getString("dataRegisto").split(" ")[0], jsonObject.getInt("pinned") == 1);

                            listItems.add(item);
                        }

                        setLayout();
                        customProgres.hideProgress();
                    } else {
                        customProgres.hideProgress();
                        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, jsonObjectData.getString("title"), jsonObjectData.getString("message"));
                        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    /**
     * Runs after every load and every pin toggle: rebuilds the adapter and then re-registers all
     * header and footer listeners, replacing the previous ones.
     */
    private void setLayout() {
        setAdapter();

        // The add action passes the mode ids and name but no note id or text, unlike the edit
        // action in onBindViewHolder, and beingEdited stays null, so receiveData treats the next
        // returned text as a new note.
        listenerAdd = new OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new VirtualGymAddNoteFragment();
                Bundle b = new Bundle();
                b.putInt("idMaq", idMaq);
                b.putInt("type", type);
                b.putString("name", name);
                b.putInt("fk_idAlimentos", fk_idAlimentos);
                b.putInt("fk_idReceitasPlanos", fk_idReceitasPlanos);
                fragment.setArguments(b);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.add_note_title_label), false, fragment);
            }
        };
        // toogleDeleteButton later removes and restores this same listener.
        imageViewAdd.setOnClickListener(listenerAdd);
        imageViewDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toogleDeleteButton(!delete);
            }
        });
        textViewCancelDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling clears every mark before leaving delete mode, so a later apply cannot
                // delete notes picked in an earlier session.
                for (Item item : listItemsFiltered) {
                    item.delete = false;
                }
                toogleDeleteButton(!delete);
            }
        });
        textViewSelectAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tracing from a fresh delete mode (deleteAll true): the first tap labels the
                // button remove_selected, marks every note and sets deleteAll false; the second
                // tap labels it selecionar_tudo, clears every mark and sets deleteAll true again.
                textViewSelectAll.setText(!deleteAll ? R.string.selecionar_tudo : R.string.remove_selected);
                for (Item item : listItemsFiltered) {
                    item.delete = deleteAll;
                }
                deleteAll = !deleteAll;
                setAdapter();
                changeDeleteButtonColor();
            }
        });

        // Passes !delete to the bottom menu's changeLinearLayoutMainBackground when that static
        // reference is set, matching the call in toogleDeleteButton.
        if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(!delete);
        }
        // Asks for confirmation before deleting the marked notes; the red first button deletes and
        // the black second one only closes the dialog.
        buttonApply.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();
                ArrayList<OnClickListener> actions = new ArrayList<>();
                LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.delete_note_title), mainActivity.getSafeString(R.string.delete_note_message));
                labels.add(mainActivity.getSafeString(R.string.delete_plan_label));
                colors.add(R.drawable.solid_button_background_red);
                // delete() runs before the dialog closes and updates the list immediately, before
                // the server replies.
                actions.add(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delete();
                        dialog.hideDialog();
                    }
                });
                labels.add(mainActivity.getSafeString(R.string.cancel));
                colors.add(R.drawable.solid_button_background_black);
                actions.add(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hideDialog();
                    }
                });
                // labels, colors and actions are parallel lists, so index 0 is the red delete
                // button and index 1 the cancel button.
                dialog._construct(mainActivity, mainActivity.getSafeString(R.string.delete_note_title), mainActivity.getSafeString(R.string.delete_note_message), null, null, null, null, 0, labels, colors, actions);
                dialog.showDialog();
            }
        });
    }

    /**
     * The apply button is enabled, with the second background, only when at least one displayed
     * note is marked; with none marked it is disabled with the first background.
     */
    private void changeDeleteButtonColor() {
        boolean disabled = true;
        for (Item item : listItemsFiltered) {
            if (item.delete) {
                disabled = false;
                break;
            }
        }
        // Runs after every checkbox change, select-all tap and mode toggle, so the button always
        // reflects the current marks.
        buttonApply.setEnabled(!disabled);
        buttonApply.setBackgroundResource(disabled ? R.drawable.custom_buttom_background_15 : R.drawable.custom_buttom_background_2);
    }

    /**
     * Uses the same mode precedence as getData; in generic observations mode nothing is deleted,
     * matching the hidden delete controls there.
     */
    private void delete() {
        if (idMaq != 0 && type != 0) {
            deleteExerciseNote();
        } else if (fk_idAlimentos != 0 || fk_idReceitasPlanos != 0) {
            deleteNutritionNote();
        }
    }

    /**
     * Switches the screen between normal and multi-select delete mode, showing the apply bar,
     * cancel, select-all and shadow in delete mode and the add and delete icons otherwise.
     */
    private void toogleDeleteButton(Boolean deleteMode) {
        delete = deleteMode;

        if (delete) {
            linearLayoutApply.setVisibility(View.VISIBLE);
            textViewCancelDelete.setVisibility(View.VISIBLE);
            textViewSelectAll.setVisibility(View.VISIBLE);
            viewShadow.setVisibility(View.VISIBLE);
            if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(!delete);
            }
            // Clearing the listener as well as hiding the icon keeps the add screen from opening
            // while notes are being picked.
            imageViewAdd.setOnClickListener(null);
            imageViewAdd.setImageResource(R.drawable.mais_desabilitado);
            imageViewDelete.setVisibility(View.GONE);
            imageViewAdd.setVisibility(View.GONE);
            // Each entry into delete mode starts select-all from "mark everything".
            deleteAll = true;
        } else {
            linearLayoutApply.setVisibility(View.GONE);
            textViewCancelDelete.setVisibility(View.GONE);
            textViewSelectAll.setVisibility(View.GONE);
            viewShadow.setVisibility(View.GONE);
            if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(!delete);
            }
            imageViewAdd.setOnClickListener(listenerAdd);
            imageViewAdd.setImageResource(R.drawable.add);
            imageViewDelete.setVisibility(View.VISIBLE);
            imageViewAdd.setVisibility(View.VISIBLE);
        }

        // Covers holders created so far; rows bound later get the same state from
        // onBindViewHolder, which reads the delete field.
        for (CheckBox checkBox : arrayListCheckBox) {
            checkBox.setVisibility(delete ? View.VISIBLE : View.GONE);
        }
        for (LinearLayout linearLayout : arrayListToTranslate) {
            // Rows shift right by 40dp in delete mode to make room for the checkbox, and move back
            // to 0 on exit.
            linearLayout.setTranslationX(delete ? LayoutUtilities.dp2px(mainActivity, 40) : 0);
        }
        // Left padding stays at 10dp; the right padding drops to 0 in delete mode, the same values
        // onBindViewHolder applies per row.
        listViewNotes.setPadding(LayoutUtilities.dp2px(mainActivity, 10), 0, delete ? 0 : LayoutUtilities.dp2px(mainActivity, 10), 0);

        // Leaving delete mode after a cancel or a delete leaves no marks, which disables the apply
        // button again.
        changeDeleteButtonColor();
    }

    /**
     * Removes the marked nutrition notes locally, then posts the delete; only an error reply
     * triggers a reload that brings the server's list back.
     */
    private void deleteNutritionNote() {
        ArrayList<Item> itemsToDelete = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        try {
            ArrayList<String> ids = new ArrayList<>();
            for (Item item : listItemsFiltered) {
                if (item.delete) {
                    itemsToDelete.add(item);
                    ids.add(String.valueOf(item.id));
                }
            }

            // The comma-joined note ids, such as "12,15" for notes 12 and 15, go under the key of
            // whichever nutrition id is non-zero, and under both keys when both are set.
            if (fk_idAlimentos != 0) {
                jsonObject.put("fk_idAlimentos", TextUtils.join(",", ids));
            }
            if (fk_idReceitasPlanos != 0) {
                jsonObject.put("fk_idReceitasPlanos", TextUtils.join(",", ids));
            }
            jsonObject.put("operation", "delete");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Item doesn't override equals, so remove matches by object identity, which holds because
        // both lists share the same Item objects.
        for (Item item : itemsToDelete) {
            listItems.remove(item);
            listItemsFiltered.remove(item);
        }
        // The adapter still holds the listItemsFiltered list object given to it by setAdapter, so
        // notifying it is enough to drop the removed rows; headers are recomputed on rebind from
        // neighbouring rows.
        adapter.notifyDataSetChanged();
        toogleDeleteButton(false);

        // The request goes out after the local update and with no progress dialog, so the user
        // sees the deletion at once.
        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken =  mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=executeNoteOperationToNutritionItemByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObjectData = new JSONObject(response);
                    // A success reply needs no action because the list was already updated; only a
                    // reply other than 1 is handled.
                    if (Integer.parseInt(jsonObjectData.getString("successExecuteNoteOperationToNutritionItemByClient")) != 1) {
                        // Reloading replaces the optimistic local state with the server's list,
                        // bringing back notes the server did not delete.
                        getData(true);
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, jsonObjectData.getString("title"), jsonObjectData.getString("message"));
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getData(true);
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                getData(true);
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    /**
     * Exercise counterpart of deleteNutritionNote: the marked ids go as one comma-joined "id"
     * string, the notes leave the local lists first, and an error reply reloads.
     */
    private void deleteExerciseNote() {
        ArrayList<Item> itemsToDelete = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        try {
            ArrayList<String> ids = new ArrayList<>();
            for (Item item : listItemsFiltered) {
                if (item.delete) {
                    itemsToDelete.add(item);
                    ids.add(String.valueOf(item.id));
                }
            }
            jsonObject.put("id", TextUtils.join(",", ids));
            jsonObject.put("operation", "delete");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is complete before the lists are changed, so the removal below does not affect
        // what is sent.
        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

        for (Item item : itemsToDelete) {
            listItems.remove(item);
            listItemsFiltered.remove(item);
        }
        // Rebuilding the adapter re-sorts and re-flags the remaining notes before delete mode is
        // switched off.
        setAdapter();
        toogleDeleteButton(false);

        RestClient.currentToken =  mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // A reply other than 1, a parse error or a transport failure reloads the notes and shows a
        // dialog.
        RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=executeNoteOperationToExerciseByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObjectData = new JSONObject(response);
                    if (Integer.parseInt(jsonObjectData.getString("successExecuteNoteOperationToExerciseByClient")) != 1) {
                        getData(true);
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, jsonObjectData.getString("title"), jsonObjectData.getString("message"));
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getData(true);
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                getData(true);
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    /**
     * Orders the notes for display: all pinned notes first, then all unpinned ones, each
     * newest-first, with addDate set on the first note of each date within its group. For example,
     * pinned notes dated A, A and unpinned notes dated A, B (A newer) produce flags true, false,
     * true, true.
     */
    private void setAdapter() {
        ArrayList<Item> itemsAux = new ArrayList<>();
        // Collections.sort is stable, so notes with equal dates keep their earlier order in
        // listItems.
        Collections.sort(listItems);
        ArrayList<String> tests = new ArrayList<>(), tests2 = new ArrayList<>();
        for (Item item : listItems) {
            if (item.pinned) {
                itemsAux.add(item);
                if (!tests.contains(item.date)) {
                    tests.add(item.date);
                    item.addDate = true;
                } else {
                    item.addDate = false;
                }
            }
        }
        // The second pass appends unpinned notes after the pinned ones with separate date
        // tracking, so a date present in both groups is flagged once in each.
        for (Item item : listItems) {
            if (!item.pinned) {
                itemsAux.add(item);
                if (!tests2.contains(item.date)) {
                    tests2.add(item.date);
                    item.addDate = true;
                } else {
                    item.addDate = false;
                }
            }
        }

        // A new list object each time, so only the adapter created below sees later changes made
        // through listItemsFiltered.
        listItemsFiltered = new ArrayList<>();
        listItemsFiltered.addAll(itemsAux);
        // A new layout manager is made per adapter and also handed to it, so the row click handler
        // can ask which rows are visible.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        adapter = new CustomAdapter(linearLayoutManager, listItemsFiltered);
        listViewNotes.setAdapter(adapter);
        listViewNotes.setLayoutManager(linearLayoutManager);

        // The empty-state panel is handled only in generic observations mode; in the other modes
        // an empty result just shows an empty list.
        if (!genericObservations.equals("")) {
            if (listItemsFiltered == null || listItemsFiltered.isEmpty()) {
                relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                textViewNoGoals.setText(R.string.nao_tem_notas);

                // With no generic notes the notification button is hidden as well.
                buttonSendNotification.setVisibility(View.GONE);
            } else {
                relativeLayoutNoGoal.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds notes to rows; since holders are recycled, each bind resets the row's visibility,
     * text, padding, translation and listeners from the Item and the fragment's mode fields.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        LinearLayoutManager linearLayoutManager;
        List<Item> items;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Item> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
        }

        /**
         * Each new holder also registers its checkbox and row layout with the fragment's lists in
         * the ViewHolder constructor.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
            View v = LayoutInflater.from(mainActivity).inflate(R.layout.exercise_notes_layout_row, parent, false);
            return new ViewHolder(v);
        }

        /**
         * Lays out one note: spacing, headers, date, pin icon, delete checkbox and the expand,
         * edit, single-delete and see-more actions.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            Item item = items.get(position);

            // The last row always gets 15dp of bottom space; in generic mode the first row also
            // gets 15dp on top.
            if (genericObservations.equals("")) {
                holder.vi.setPadding(0, 0, 0, position == items.size() - 1 ? LayoutUtilities.dp2px(mainActivity, 15) : 0);
            } else {
                holder.vi.setPadding(0, position == 0 ? LayoutUtilities.dp2px(mainActivity, 15) : 0, 0, position == items.size() - 1 ? LayoutUtilities.dp2px(mainActivity, 15) : 0);
            }

            // Outside generic mode, the first row carries the name as a title; in generic mode
            // this view is reused below as the pinned or other section header.
            holder.textViewExercise.setVisibility((position == 0 && genericObservations.equals("")) ? View.VISIBLE : View.GONE);
            holder.textViewExercise.setText(name);
            // Delete mode forces the expanded part closed; leaving delete mode doesn't reopen it.
            if (delete) {
                holder.expandedContent.setVisibility(View.GONE);
            }

            // Tapping a row toggles its expanded part, but only outside delete mode.
            holder.vi.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!delete) {
                        holder.expandedContent.setVisibility(holder.expandedContent.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                        if (holder.expandedContent.getVisibility() == View.VISIBLE) {
                            // When the tapped row is the last visible or last completely visible
                            // one, the list scrolls to it and then by the expanded part's measured
                            // height, so the newly opened content isn't left below the screen
                            // edge.
                            int lastCompletelyVisible = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                            int lastVisible = linearLayoutManager.findLastVisibleItemPosition();

                            // Scroll so the expanded content of the last row is visible
                            if (lastCompletelyVisible == position || lastVisible == position) {
                                listViewNotes.scrollToPosition(position);
                                holder.expandedContent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                                listViewNotes.scrollBy(0, holder.expandedContent.getMeasuredHeight());
                            }
                        }
                    }
                }
            });

            // Deletes one note after confirmation by reusing the bulk delete path with only this
            // note marked.
            holder.linearLayoutDeleteSingle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList<Integer> colors = new ArrayList<>();
                    ArrayList<OnClickListener> actions = new ArrayList<>();
                    LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.delete_note_title), mainActivity.getSafeString(R.string.delete_note_message));
                    labels.add(mainActivity.getSafeString(R.string.delete_plan_label));
                    colors.add(R.drawable.solid_button_background_red);
                    actions.add(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // items is the displayed list, so clearing every flag first ensures
                            // delete() sends only this note's id.
                            for (Item itemAux : items) {
                                itemAux.delete = false;
                            }
                            item.delete = true;
                            delete();
                            dialog.hideDialog();
                        }
                    });
                    labels.add(mainActivity.getSafeString(R.string.cancel));
                    colors.add(R.drawable.solid_button_background_black);
                    actions.add(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.hideDialog();
                        }
                    });
                    dialog._construct(mainActivity, mainActivity.getSafeString(R.string.delete_note_title), mainActivity.getSafeString(R.string.delete_note_message), null, null, null, null, 0, labels, colors, actions);
                    dialog.showDialog();
                }
            });

            // Remembers the note so the text returned through receiveData replaces this note
            // instead of adding a new one.
            holder.linearLayoutEdit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    beingEdited = item;
                    Fragment fragment = new VirtualGymAddNoteFragment();
                    Bundle b = new Bundle();
                    b.putInt("idMaq", idMaq);
                    b.putInt("type", type);
                    b.putString("name", name);
                    b.putInt("fk_idAlimentos", fk_idAlimentos);
                    b.putInt("fk_idReceitasPlanos", fk_idReceitasPlanos);
                    // The note id goes under idRelacaoMaquinaClienteNotas in nutrition mode as
                    // well as in exercise mode.
                    b.putInt("idRelacaoMaquinaClienteNotas", item.id);
                    b.putString("note", item.note);
                    fragment.setArguments(b);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.add_note_title_label), false, fragment);
                }
            });

            // Hidden first because the holder may be recycled from a row that had them visible.
            holder.textViewSeeMore.setVisibility(View.INVISIBLE);
            holder.viewSeeMoreGradient.setVisibility(View.INVISIBLE);
            holder.textView.setText(item.note);
            // Posted because the line count is only known after the text has been laid out; four
            // or more lines show the see-more link and gradient, three or fewer hide them.
            holder.textView.post(new Runnable() {
                @Override
                public void run() {
                    if (holder.textView.getLineCount() >= 4){
                        holder.textViewSeeMore.setVisibility(View.VISIBLE);
                        holder.viewSeeMoreGradient.setVisibility(View.VISIBLE);
                    } else {
                        holder.textViewSeeMore.setVisibility(View.INVISIBLE);
                        holder.viewSeeMoreGradient.setVisibility(View.INVISIBLE);
                    }
                    holder.textView.setMaxHeight(LayoutUtilities.dp2px(mainActivity, 71));
                }
            });

            // Opens the full note in a dialog titled with its date, using a different dialog
            // layout for pinned and unpinned notes.
            holder.textViewSeeMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.pinned) {
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity,item.date, item.note, R.layout.custom_dialog_13);
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    } else {
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, item.date, item.note, R.layout.custom_dialog_12);
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                }
            });

            // Matches toogleDeleteButton's state for rows bound after the mode changed: checkbox
            // shown and row shifted 40dp in delete mode, hidden and unshifted otherwise.
            if (delete) {
                holder.checkBoxDelete.setVisibility(View.VISIBLE);
                holder.relativeLayoutMain.setTranslationX(LayoutUtilities.dp2px(mainActivity, 40));
                listViewNotes.setPadding(LayoutUtilities.dp2px(mainActivity, 10), 0, 0, 0);
            } else {
                holder.checkBoxDelete.setVisibility(View.GONE);
                holder.relativeLayoutMain.setTranslationX(0);
                listViewNotes.setPadding(LayoutUtilities.dp2px(mainActivity, 10), 0, LayoutUtilities.dp2px(mainActivity, 10), 0);
            }

            // True whenever some mode is active; with no mode the label is simply hidden.
            if (!genericObservations.equals("") || idMaq != 0 || fk_idAlimentos != 0 || fk_idReceitasPlanos != 0) {
                if (genericObservations.equals("")) {
                    if (item.pinned) {
                        // A header shows only where the group changes: for example, in pinned,
                        // pinned, unpinned order, rows 0 and 2 show marcados and other_notes and
                        // row 1 shows none.
                        if (position == 0 || !items.get(position - 1).pinned) {
                            holder.textViewLabel.setVisibility(View.VISIBLE);
                            holder.textViewLabel.setText(R.string.marcados);
                        } else {
                            holder.textViewLabel.setVisibility(View.GONE);
                        }
                    } else {
                        if (position == 0 || items.get(position - 1).pinned) {
                            holder.textViewLabel.setVisibility(View.VISIBLE);
                            holder.textViewLabel.setText(R.string.other_notes);
                        } else {
                            holder.textViewLabel.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // In generic mode the label is a date header on the first note of each date
                    // within its group, reformatted for display, or the raw string when it does
                    // not parse.
                    if (item.addDate) {
                        holder.textViewLabel.setVisibility(View.VISIBLE);
                        try {
                            holder.textViewLabel.setText(simpleDateFormatShowDate.format(simpleDateFormatDataBaseDate.parse(item.date)));
                        } catch (ParseException e) {
                            holder.textViewLabel.setText(item.date);
                        }
                    } else {
                        holder.textViewLabel.setVisibility(View.GONE);
                    }

                    if (item.pinned) {
                        holder.textViewExercise.setText(R.string.marcados);
                        if (position == 0 || !items.get(position - 1).pinned) {
                            holder.textViewExercise.setVisibility(View.VISIBLE);
                        } else {
                            holder.textViewExercise.setVisibility(View.GONE);
                        }
                    } else {
                        holder.textViewExercise.setText(R.string.other_notes);
                        if (position == 0 || items.get(position - 1).pinned) {
                            holder.textViewExercise.setVisibility(View.VISIBLE);
                        } else {
                            holder.textViewExercise.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                holder.textViewLabel.setVisibility(View.GONE);
            }

            // Shows extraData when present, otherwise the note's date; in generic mode extraData
            // holds the nickname, which is shown as it is when it does not parse as a date.
            try {
                holder.textViewDate.setText(simpleDateFormatShowDate.format(simpleDateFormatDataBaseDate.parse(item.extraData.equals("") ? item.date : item.extraData)));
            } catch (ParseException e) {
                holder.textViewDate.setText(item.extraData.equals("") ? item.date : item.extraData);
            }

            // The icon reflects the current pin state, and tapping it flips that state.
            if (item.pinned) {
                holder.imageView.setImageResource(R.drawable.afixado);
            } else {
                holder.imageView.setImageResource(R.drawable.afixar);
            }
            // The old listener is removed first, so setting the recycled checkbox's state doesn't
            // fire a listener bound to another note.
            holder.checkBoxDelete.setOnCheckedChangeListener(null);
            holder.checkBoxDelete.setChecked(item.delete);
            holder.checkBoxDelete.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                    item.delete = check;
                    changeDeleteButtonColor();
                }
            });
            // Chooses the pin update by the same mode precedence as getData; exercise and
            // nutrition go to the server, generic notes only to preferences.
            holder.imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle the pinned state of the note
                    if (idMaq != 0 && type != 0) {
                        updateExercisePinned(item);
                    } else {
                        if (fk_idAlimentos != 0 || fk_idReceitasPlanos != 0) {
                            updateNutritionPinned(item);
                        } else {
                            if (!genericObservations.equals("")) {
                                updateAVFPinned(item);
                            }
                        }
                    }
                }
            });


            // Rows of a generic-only list hide edit and single delete; any exercise or nutrition
            // id shows them.
            holder.linearLayoutDeleteSingle.setVisibility((!genericObservations.equals("") && idMaq == 0 && fk_idAlimentos == 0 && fk_idReceitasPlanos == 0) ? View.GONE : View.VISIBLE);
            holder.linearLayoutEdit.setVisibility((!genericObservations.equals("") && idMaq == 0 && fk_idAlimentos == 0 && fk_idReceitasPlanos == 0) ? View.GONE : View.VISIBLE);
            // The locked marker appears in exactly the case where edit and delete are hidden.
            holder.linearLayoutLocked.setVisibility((genericObservations.equals("") || idMaq != 0 || fk_idAlimentos != 0 || fk_idReceitasPlanos != 0) ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Flips the note's pin and rewrites the stored id list. For example, stored [3, 7]: unpinning
     * 7 stores [3], while pinning 9 stores [3, 9].
     */
    private void updateAVFPinned(Item item) {
        try {
            JSONArray jsonArray = new JSONArray(prefs.getString("avfPinned", "[]"));

            JSONArray jsonArrayFinal = new JSONArray();

            // The flip happens before the rewrite, so item.pinned below is already the new state.
            updateArrayOffLine(item);

            // Copies every stored id except this note's, so a pinned id is never stored twice.
            for (int x = 0; x < jsonArray.length(); x++) {
                Integer elem = jsonArray.getInt(x);
                if (!item.id.equals(elem)) {
                    jsonArrayFinal.put(elem);
                }
            }
            if (item.pinned) {
                jsonArrayFinal.put(item.id);
            }
            // apply() writes the preference in the background without blocking the click.
            prefs.edit().putString("avfPinned", jsonArrayFinal.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the pin and redraws at once, then sends the new state; a reply other than 1, an
     * unreadable reply or a transport failure reloads the server's state.
     */
    private void updateNutritionPinned(Item item) {
        updateArrayOffLine(item);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", item.id);
            // Sends the new state, already flipped by updateArrayOffLine, as 1 or 0.
            jsonObject.put("pinned", item.pinned ? 1 : 0);
            jsonObject.put("operation", "updatePin");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken =  mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=executeNoteOperationToNutritionItemByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObjectData = new JSONObject(response);

                    if (Integer.parseInt(jsonObjectData.getString("successExecuteNoteOperationToNutritionItemByClient")) != 1) {
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, jsonObjectData.getString("title"), jsonObjectData.getString("message"));
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        getData(true); // Se der erro de update atualiza
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    getData(true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                getData(true);
            }
        });
    }

    /**
     * Exercise counterpart of updateNutritionPinned: the same flip-then-post order and the same
     * reload on any error, against the exercise endpoint.
     */
    private void updateExercisePinned(Item item) {
        updateArrayOffLine(item);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", item.id);
            jsonObject.put("pinned", item.pinned ? 1 : 0);
            jsonObject.put("operation", "updatePin");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken =  mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // The same endpoint also serves the delete operation; the "operation" field selects
        // updatePin here.
        RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=executeNoteOperationToExerciseByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObjectData = new JSONObject(response);

                    if (Integer.parseInt(jsonObjectData.getString("successExecuteNoteOperationToExerciseByClient")) != 1) {
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, jsonObjectData.getString("title"), jsonObjectData.getString("message"));
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        getData(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    getData(true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                getData(true);
            }
        });
    }

    /**
     * Flips the pin on the shared Item and rebuilds the whole layout, so the note moves between
     * the pinned and other groups before the server replies.
     */
    private void updateArrayOffLine(Item item) {
        item.pinned = !item.pinned;
        // setLayout re-sorts, recomputes date flags and re-registers every listener, not only the
        // adapter.
        setLayout();
    }

    /**
     * Holds one row's views; the constructor also registers the checkbox and row layout so delete
     * mode can reach rows already on screen.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView, textViewDate, textViewSeeMore, textViewLabel, textViewExercise;
        CheckBox checkBoxDelete;
        LinearLayout linearLayoutDelete, linearLayoutDeleteSingle, linearLayoutEdit, linearLayoutLocked;
        View viewSeeMoreGradient, vi;
        RelativeLayout expandedContent;
        LinearLayout relativeLayoutMain;

        public ViewHolder(View v) {
            super(v);
            vi = v;
            imageView = (ImageView) v.findViewById(R.id.imageView);
            textView = (TextView) v.findViewById(R.id.textView);
            textViewDate = (TextView) v.findViewById(R.id.textViewDate);
            checkBoxDelete = (CheckBox) v.findViewById(R.id.checkBoxDelete);
            // Added once per holder, so these lists grow with each holder created, not with each
            // bind.
            arrayListCheckBox.add(checkBoxDelete);
            linearLayoutDelete = (LinearLayout) v.findViewById(R.id.linearLayoutDelete);
            textViewSeeMore = (TextView) v.findViewById(R.id.textViewSeeMore);
            viewSeeMoreGradient = (View) v.findViewById(R.id.viewSeeMoreGradient);
            expandedContent = (RelativeLayout) v.findViewById(R.id.expandedContent);
            linearLayoutDeleteSingle = (LinearLayout) v.findViewById(R.id.linearLayoutDeleteSingle);
            linearLayoutEdit = (LinearLayout) v.findViewById(R.id.linearLayoutEdit);
            linearLayoutLocked = (LinearLayout) v.findViewById(R.id.linearLayoutLocked);
            textViewLabel = (TextView) v.findViewById(R.id.textViewLabel);
            textViewExercise = (TextView) v.findViewById(R.id.textViewExercise);
            relativeLayoutMain = (LinearLayout) v.findViewById(R.id.relativeLayoutMain);
            arrayListToTranslate.add(relativeLayoutMain);
        }
    }

    /**
     * Set by the edit action and cleared at the end of every receiveData call; null means the next
     * text received is a new note.
     */
    Item beingEdited;

    /**
     * "error" reloads from the source; any other string is note text, added as a new note or
     * written into the note being edited, after which the list is rebuilt.
     */
    @Override
    public void receiveData(String string) {
        if (string.equals("error")) {
            getData(true);
        } else {
            if (beingEdited == null) {
                ArrayList<Item> itemsAux = new ArrayList<>();
                itemsAux.addAll(listItems);
                listItems.clear();

                // A new note gets id -1, since no server id is known on this path, today's date
                // and no pin; being placed first and unpinned, the stable sort puts it first among
                // today's unpinned notes.
                listItems.add(new Item(-1, string, simpleDateFormatDataBaseDate.format(new Date()), false));
                listItems.addAll(itemsAux);
                setAdapter();
            } else {
                // beingEdited is the same Item object held in listItems, so changing its text here
                // updates the list that setAdapter sorts.
                beingEdited.note = string;
                setAdapter();
            }
        }

        // Cleared on every path, including "error", so a later add isn't mistaken for an edit.
        beingEdited = null;
    }

    /**
     * One note as shown in a row; ordered newest date first so setAdapter can group by date.
     */
    class Item implements Comparable<Item>{
        /**
         * extraData is "" unless the five-argument constructor sets it; when non-empty, the row
         * shows it in place of the date.
         */
        String note, extraData;
        Integer id;
        String date;
        /**
         * Boxed Booleans, set to false for addDate and delete by both constructors; pinned comes
         * from the caller.
         */
        Boolean pinned, addDate, delete;

        /**
         * Used for server-loaded notes and for notes added through receiveData, which have no
         * extra data.
         */
        public Item(int id, String nome, String date, Boolean pinned) {
            this.extraData = "";

            addDate = false;
            delete = false;
            this.id = id;
            this.note = nome;
            this.date = date;
            this.pinned = pinned;
        }

        /**
         * Used for generic observations, where extraData carries the nickname shown in the date
         * slot.
         */
        public Item(int id, String nome, String date, Boolean pinned, String extraData) {
            this.extraData = extraData;

            addDate = false;
            delete = false;
            this.id = id;
            this.note = nome;
            this.date = date;
            this.pinned = pinned;
        }

        // Newest date first
        @Override
        public int compareTo(Item o) {

            // Both dates go through the date-only format and the result reverses their natural
            // order: for a newer A and an older B, B.compareTo(A) is positive, so A sorts first.
            try {
                Date thisDate = simpleDateFormatDataBaseDate.parse(this.date);
                Date otherDate = simpleDateFormatDataBaseDate.parse(o.date);
                return otherDate.compareTo(thisDate);
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        }
    }
}

/*
 * Shows the member's registered trainings and foods in two tabs, with a word search and filters
 * applied on the server. getAllRegsHistory requests the data and fills allRegsOfTrain and
 * allRegsOfFood. When the request succeeds, setLayout builds the filter objects once, wires the
 * search and tab controls, and calls changeTab to render. changeTab narrows the current tab's list
 * by the search words and gives the RecyclerView a new CustomAdapter, whose rows open a food
 * history or an exercise evolution screen. filter() fetches again with the selected filter ids and
 * date range; the mode field holds the current tab and is read by rendering, filtering and the
 * filter button.
 */
package com.belvidex.Buganvilia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.filters.Filtrable;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.foodplan.VirtualGymFoodHistory;
import com.belvidex.Buganvilia.library.EvolucaosPlanoTreino;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.StringUtils;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;
import com.belvidex.Buganvilia.trainningplan.VirtualGymExerciseEvolutionHistory;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRegists extends Fragment implements Filtrable, Updatable {
    MainActivity mainActivity;

    Button buttonTrains;
    Button buttonFoods;

    ImageView imageViewFilter;
    ImageView imageViewFilterAtive;
    RecyclerView recyclerView;

    private LayoutUtilities.CustomProgressDialog customProgres;
    SharedPreferences prefs;

    /**
     * Full, unsearched lists from the last fetch. They are cleared at the start of every fetch and
     * refilled in the response handler, so changeTab always searches from these.
     */
    ArrayList<Item> allRegsOfTrain;
    ArrayList<Item> allRegsOfFood;

    /**
     * Built only once by setLayout from the server's filter description. The same date Filter
     * object is added to both lists, so a date range chosen from either tab applies to both.
     */
    private ArrayList<Filter> filterArrayListTrain;
    private ArrayList<Filter> filterArrayListFood;

    EditText editTextSearch;
    EditText editTextSearchAux;
    ImageView imageViewClearText;

    View viewManageSearch;

    /**
     * 0 while the search text is empty and 1 otherwise; set by setButtonMode. The clear button
     * reads it to decide whether to also collapse the search field.
     */
    private int clearTextMode = 0;

    /**
     * Direct references to the filters with ids 1, 3 and 2, as assigned in setLayout. They stay
     * null until the first successful response, and getAllRegsHistory and the row click handlers
     * read their selections from here.
     */
    Filter typeExercise;
    Filter typeFood;
    Filter date;

    /**
     * Raw filter description from the last successful response; setLayout reads it only on its
     * first run, when both filter lists are still null.
     */
    JSONArray filters;
    /**
     * Current tab. changeTab treats "TRAIN" as the exercise tab and any other value, such as
     * "FOODS", as the food tab.
     */
    String mode = "TRAIN";
    RelativeLayout relativeLayoutNoGoal;
    TextView textViewNoGoals;
    Button buttonSendNotification;

    /**
     * Looks up every view and helper that the other methods use. mainActivity must already be set,
     * because it supplies the preferences and strings here.
     */
    public void importarAssets(View vi) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // The same preferences file is read again in getAllRegsHistory for the access token, and
        // supplies the member number sent with each request.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        buttonTrains = vi.findViewById(R.id.buttonTrains);
        buttonFoods = vi.findViewById(R.id.buttonFoods);

        recyclerView = vi.findViewById(R.id.recyclerView);

        imageViewFilter = vi.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = vi.findViewById(R.id.imageViewFilterAtive);

        editTextSearch = vi.findViewById(R.id.editTextSearch);
        editTextSearchAux = vi.findViewById(R.id.editTextSearchAux);

        imageViewClearText = vi.findViewById(R.id.imageViewClearText);

        viewManageSearch = vi.findViewById(R.id.viewManageSearch);

        relativeLayoutNoGoal = vi.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = vi.findViewById(R.id.textViewNoGoals);
        buttonSendNotification = vi.findViewById(R.id.buttonSendNotification);

        // The empty-state panel is reused for a tab with no records, so it gets this message and
        // its notification button stays hidden.
        textViewNoGoals.setText(mainActivity.getSafeString(R.string.no_plan_regists));
        buttonSendNotification.setVisibility(View.GONE);
    }

    /**
     * Inflates the layout and starts the fetch. The list, filters and search controls are not
     * wired until setLayout runs from the response handler, so they do nothing before the data
     * arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.regist_history, container, false);

        // Must come before importarAssets, which calls into mainActivity.
        mainActivity = (MainActivity) getActivity();
        importarAssets(vi);

        getAllRegsHistory();

        return vi;
    }

    /**
     * Builds the filter lists the first time only and attaches every control listener, then
     * renders the current tab. It runs after each successful fetch. The filter objects, and the
     * selections the user made in them, therefore survive a refetch instead of being rebuilt from
     * the new response.
     */
    private void setLayout() {
        // Both lists are created together, so checking both for null detects only the first run.
        // Later calls skip straight to the listeners and rendering.
        if(filterArrayListTrain == null && filterArrayListFood == null) {
            filterArrayListTrain = new ArrayList<>();
            filterArrayListFood = new ArrayList<>();

            for(int i = 0; i < filters.length(); i++) {
                try {
                    JSONObject filter = filters.getJSONObject(i);

                    JSONArray filterOptions = filter.getJSONArray("listOptions");

                    int id = filter.getInt("id");
                    // Only ids 1, 2 and 3 are used; other ids are skipped. A malformed filter
                    // entry throws JSONException, which is logged, and the loop goes on to the
                    // next entry.
                    switch(id) {
                        case 1:
                        case 2:
                        case 3:
                            ArrayList<FilterItem> filterItems = new ArrayList<>();

                            for(int j = 0; j < filterOptions.length(); j++) {
                                JSONObject filterOption = filterOptions.getJSONObject(j);

                                // Each option keeps its id, label and the selected flag sent by
                                // the server. The selected flags are later compared in
                                // checkIfFilterIsActive and turned into request parameters in
                                // getAllRegsHistory.
                                FilterItem filterItem = new FilterItem(filterOption.getInt("id"), filterOption.getString("desc"), filterOption.getBoolean("selected"));
                                filterItems.add(filterItem);
                            }

                            if(id == 1) {
                                typeExercise = new Filter(id, filter.getString("desc"), filter.getInt("type"), filterItems, filter.getInt("order"));
                                filterArrayListTrain.add(typeExercise);
                            } else if(id == 2) {
                                date = new Filter(id, filter.getString("desc"), filter.getInt("type"), filterItems, filter.getInt("order"));
                                filterArrayListTrain.add(date);
                                filterArrayListFood.add(date);
                            } else if(id == 3) {
                                typeFood = new Filter(id, filter.getString("desc"), filter.getInt("type"), filterItems, filter.getInt("order"));
                                filterArrayListFood.add(typeFood);
                            }
                            break;
                    }
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // Sorted by Filter's own ordering so the filter screen lists the entries in that order
            // for each tab.
            Collections.sort(filterArrayListTrain);
            Collections.sort(filterArrayListFood);

            // These locals shadow the fields. The filter button listener captures the wrapped
            // lists so it can pass them as a Serializable argument.
            FilterArrayList filterArrayListTrain = new FilterArrayList(this.filterArrayListTrain);
            FilterArrayList filterArrayListFood = new FilterArrayList(this.filterArrayListFood);

            // Opens the filter screen with the list for whichever tab is current at click time.
            // Any exception during navigation is swallowed and nothing opens.
            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mode.equals("TRAIN")) {
                            Fragment filtros = new VirtualGymFiltersFragment();

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("filterArrayList", filterArrayListTrain);
                            filtros.setArguments(bundle);

                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, filtros);
                        } else {
                            Fragment filtros = new VirtualGymFiltersFragment();

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("filterArrayList", filterArrayListFood);
                            filtros.setArguments(bundle);

                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, filtros);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }

        // Runs on every edit. setButtonMode re-renders only when the text becomes empty, so typing
        // alone does not narrow the list; Enter does that.
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                setButtonMode();
            }
        });

        editTextSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter applies the current search text to the current tab and closes the
                // keyboard. Returning true consumes the key so no newline or other default action
                // follows.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    setButtonMode();

                    changeTab(mode);

                    hideKeyBoard();
                    return true;
                }

                return false;
            }
        });

        // First render after the data arrives; on the first load mode is still "TRAIN".
        changeTab(mode);

        buttonTrains.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher first, which re-renders the old tab with
                // empty text, and changeTab then switches tabs. The new tab always opens
                // unsearched.
                editTextSearch.setText("");
                changeTab("TRAIN");
            }
        });

        buttonFoods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextSearch.setText("");
                changeTab("FOODS");
            }
        });

        editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The field grows to fill the space up to the filter icon while it is focused or
                // holds text, and shrinks back to 55dp otherwise. The clear button is shown only
                // in the grown state.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editTextSearch.getLayoutParams();

                if(hasFocus || editTextSearch.length() > 0) {
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.imageViewFilter);
                    imageViewClearText.setVisibility(View.VISIBLE);
                } else {
                    layoutParams.width = LayoutUtilities.dp2px(mainActivity, 55);
                    layoutParams.removeRule(RelativeLayout.LEFT_OF);
                    imageViewClearText.setVisibility(View.GONE);
                }

                editTextSearch.setLayoutParams(layoutParams);
            }
        });

        viewManageSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle. An empty, focused field loses focus and closes the keyboard;
                // in every other case the field is focused and the keyboard is requested.
                if(editTextSearch.getText().length() == 0 && editTextSearch.hasFocus()) {
                    clearFocus();
                    hideKeyBoard();
                } else {
                    requestFocus();
                    showKeyBoard();
                }

                setButtonMode();
            }
        });

        imageViewClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In mode 0 (text already empty) the click collapses the field to its 55dp width
                // and closes the keyboard. In mode 1 it only clears the text, which the watcher
                // turns back into mode 0 and a full re-render.
                if(clearTextMode == 0) {
                    clearFocus();

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editTextSearch.getLayoutParams();

                    layoutParams.width = LayoutUtilities.dp2px(mainActivity, 55);
                    layoutParams.removeRule(RelativeLayout.LEFT_OF);
                    editTextSearch.setLayoutParams(layoutParams);

                    imageViewClearText.setVisibility(View.GONE);

                    hideKeyBoard();
                }

                editTextSearch.setText("");
            }
        });
    }

    private void clearFocus() {
        // Existe aqui um XABU. Dei clearFocus ao EditText e o HintText desaparece porque continua a ter foco. Para que tal não aconteça, do um
        // requestFocus à TextView auxiliar o que faz com que o EditText perca foco e o HintText volte a aparecer.
        editTextSearch.clearFocus();
        editTextSearchAux.requestFocus();
    }

    /**
     * Reverses clearFocus: the search field takes focus and the helper field drops it.
     */
    private void requestFocus() {
        editTextSearch.requestFocus();
        editTextSearchAux.clearFocus();
    }

    private void setButtonMode() {
        setButtonMode(null);
    }

    /**
     * A null mode is derived from the search text: empty gives 0, anything else gives 1. The
     * parameter shadows the tab field, which is why the tab is read through this.mode below.
     */
    private void setButtonMode(Integer mode) {
        if(mode == null) {
            if (editTextSearch.length() == 0)
                mode = 0;
            else
                mode = 1;
        }

        clearTextMode = mode;

        if(mode == 0) {
            // Mode 0 shows the add drawable turned 45 degrees and re-renders the tab. Emptying the
            // search therefore always restores the full list.
            imageViewClearText.setRotation(45);
            imageViewClearText.setImageResource(R.drawable.add);

            changeTab(this.mode);
        } else {
            imageViewClearText.setRotation(0);
            imageViewClearText.setImageResource(R.drawable.apagar_110);
        }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it; the window token of the search field
     * is used to hide it again.
     */
    private void showKeyBoard() {
        ((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyBoard() {
        ((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow (editTextSearch.getWindowToken(), 0);
    }

    /**
     * Each row layout contains both a header pair of texts and a content block. onBindViewHolder
     * toggles which one is visible, so a single view type serves both kinds of row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDesc;
        TextView textViewNReg;
        TextView textViewDescMain;
        TextView textViewNRegMain;
        RelativeLayout relativeLayoutMainContent;

        public ViewHolder(View vi) {
            super(vi);

            this.vi = vi;
            this.textViewDesc = vi.findViewById(R.id.textViewDesc);
            this.textViewNReg = vi.findViewById(R.id.textViewNReg);

            this.textViewDescMain = vi.findViewById(R.id.textViewDescMain);
            this.textViewNRegMain = vi.findViewById(R.id.textViewNRegMain);
            this.relativeLayoutMainContent = vi.findViewById(R.id.relativeLayoutMainContent);
        }
    }

    /**
     * Renders a list whose first element is a header Item, followed by the records. A new adapter
     * is created by every changeTab call.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        List<Item> items;
        LinearLayoutManager linearLayoutManager;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Item> planos) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = planos;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View vi = LayoutInflater.from(mainActivity).inflate(R.layout.regists_layout, parent, false);

            return new ViewHolder(vi);
        }

        /**
         * Header rows get a fixed label. Content rows show the name and total and get a click
         * handler that chooses the target screen from the item's tipo.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final Item item = items.get(position);

            // Only the last row gets a 20dp bottom padding. With 5 rows, positions 0 to 3 get 0
            // and position 4 gets the padding.
            holder.vi.setPadding(0, 0, 0, position < (items.size() - 1) ? 0 : LayoutUtilities.dp2px(mainActivity, 20));

            if(item.contentType != Item.CONTENT_TYPE) {
                // A header row of any type other than the two known ones gets the empty string
                // resource.
                holder.textViewDescMain.setText(item.contentType == Item.HEADER_TYPE_FOOD ? R.string.food_label_reg : item.contentType == Item.HEADER_TYPE_TRAIN ? R.string.exe_label_reg : R.string.empty_string);
                holder.textViewDescMain.setVisibility(View.VISIBLE);
                holder.textViewNRegMain.setVisibility(View.VISIBLE);
                holder.relativeLayoutMainContent.setVisibility(View.GONE);
            } else {
                holder.textViewDescMain.setVisibility(View.GONE);
                holder.textViewNRegMain.setVisibility(View.GONE);
                holder.relativeLayoutMainContent.setVisibility(View.VISIBLE);

                holder.textViewDesc.setText(item.nome);
                holder.textViewNReg.setText(String.valueOf(item.total));

                // A tipo above 1000 opens the food history; anything else opens the exercise
                // evolution screen.
                if (item.tipo > 1000) {
                    holder.vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment fragment = new VirtualGymFoodHistory();

                            Bundle bundle = new Bundle();

                            // A tipo of exactly 1002 sends the id as fk_idReceitasPlanos. Other
                            // values above 1000 send it as fk_idAlimento.
                            if (item.tipo == 1002)
                                bundle.putInt("fk_idReceitasPlanos", item.id);
                            else
                                bundle.putInt("fk_idAlimento", item.id);

                            bundle.putString("mode", "TABLE");
                            bundle.putString("descricao", item.nome);
                            bundle.putParcelable("item", item);

                            // Filtro Data
                            if (date != null && date.filterResult != null && !date.filterResult.equals("")) {
                                try {
                                    // The date filter result is either "start##end" or
                                    // "prefix?start##end". For "A##B", or "label?A##B", the range
                                    // becomes "A" and "B". A result without "##" or without text
                                    // after "?" throws, the catch skips it, and no range is
                                    // passed.
                                    String[] datas = date.filterResult.contains("?") ? date.filterResult.split("\\?")[1].split("##") : date.filterResult.split("##");
                                    bundle.putString("dataInicio", datas[0]);
                                    bundle.putString("dataFim", datas[1]);
                                } catch (Exception ex) {
                                }
                            }

                            fragment.setArguments(bundle);

                            mainActivity.changeFragment(item.nome, false, fragment);
                        }
                    });
                } else {
                    holder.vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment fragment = new VirtualGymExerciseEvolutionHistory();

                            Bundle bundle = new Bundle();
                            // The target screen is opened on the tab whose label is this string
                            // resource.
                            bundle.putString("openTab", mainActivity.getSafeString(R.string.init_train_more_info_label_4)); // Evolu??es
                            bundle.putString("nome", item.nome);
                            // The exercise screen receives the raw tipo and id. The Parcelable
                            // item also carries allType, which the food rows never set.
                            bundle.putInt("type", item.tipo);
                            bundle.putInt("id", item.id);
                            bundle.putParcelable("item", item);

                            // Filtro Data
                            if (date != null && date.filterResult != null && !date.filterResult.equals("")) {
                                try {
                                    String[] datas = date.filterResult.contains("?") ? date.filterResult.split("\\?")[1].split("##") : date.filterResult.split("##");
                                    bundle.putString("dataInicio", datas[0]);
                                    bundle.putString("dataFim", datas[1]);
                                } catch (Exception ex) {
                                }
                            }
                            fragment.setArguments(bundle);

                            mainActivity.changeFragment(item.nome, false, fragment);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Switches to the given tab and renders its list narrowed by the current search text. When the
     * tab has no records at all, the empty-state panel replaces the list whatever the search text.
     * It ends by updating the filter indicator for the new tab.
     */
    private void changeTab(String mode) {
        // Accents are stripped from the search text before the tab changes. The names are stripped
        // too, so "cafe" and "café" match each other.
        String searchText = StringUtils.stripAccents(editTextSearch.getText().toString());
        this.mode = mode;

        if(mode.equals("TRAIN")) {
            editTextSearch.setHint(mainActivity.getSafeString(R.string.add_exercise_10));

            ativateButton(buttonTrains);
            deAtivateButton(buttonFoods);

            // The empty-state panel depends on the unsearched list. A search with no hits still
            // shows the list, holding only its header row.
            if(allRegsOfTrain.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                relativeLayoutNoGoal.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                relativeLayoutNoGoal.setVisibility(View.GONE);

                ArrayList<Item> filteredExercisesLondon = new ArrayList<>();

                // The header row always occupies position 0, ahead of any results.
                filteredExercisesLondon.add(new Item(Item.HEADER_TYPE_TRAIN));

                if(searchText.length() > 0) {
                    for (Item exercise : allRegsOfTrain) {
                        String phrase = exercise.nome.toUpperCase(VirtualGymMainLoginActivity.getMyLocale());
                        // Each word of the search becomes a lookahead, so all words must appear in
                        // the name in any order. For "leg press" the pattern is
                        // ^(?=.*LEG)(?=.*PRESS).*$ with each word quoted, so it matches "PRESS
                        // LEG". Pattern.quote makes characters such as "+" or "(" match literally.
                        // An empty word from a double space gives an empty lookahead, which always
                        // succeeds.
                        String[] words = searchText.toUpperCase(VirtualGymMainLoginActivity.getMyLocale()).split(" ");

                        StringBuilder regex = new StringBuilder("^");

                        for (String word : words)
                            regex.append("(?=.*" + Pattern.quote(word) + ")");

                        regex.append(".*$");

                        if (StringUtils.stripAccents(phrase).matches(regex.toString()))
                            filteredExercisesLondon.add(exercise);
                    }
                } else {
                    filteredExercisesLondon.addAll(allRegsOfTrain);
                }

                // A new adapter and layout manager are set on each render, so the list always
                // reflects the latest search and tab.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
                CustomAdapter customAdapter = new CustomAdapter(linearLayoutManager, filteredExercisesLondon);

                recyclerView.setAdapter(customAdapter);
                recyclerView.setLayoutManager(linearLayoutManager);
            }
        } else {
            editTextSearch.setHint(mainActivity.getSafeString(R.string.search_food));

            ativateButton(buttonFoods);
            deAtivateButton(buttonTrains);

            if(allRegsOfFood.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                relativeLayoutNoGoal.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                relativeLayoutNoGoal.setVisibility(View.GONE);

                ArrayList<Item> filteredExercisesLondon = new ArrayList<>();

                // Same matching as the exercise tab, applied to the food records under a food
                // header.
                filteredExercisesLondon.add(new Item(Item.HEADER_TYPE_FOOD));

                if(searchText.length() > 0) {
                    for (Item exercise : allRegsOfFood) {
                        String phrase = exercise.nome.toUpperCase(VirtualGymMainLoginActivity.getMyLocale());
                        String[] words = searchText.toUpperCase(VirtualGymMainLoginActivity.getMyLocale()).split(" ");

                        StringBuilder regex = new StringBuilder("^");

                        for (String word : words)
                            regex.append("(?=.*" + Pattern.quote(word) + ")");

                        regex.append(".*$");

                        if (StringUtils.stripAccents(phrase).matches(regex.toString()))
                            filteredExercisesLondon.add(exercise);
                    }
                } else {
                    filteredExercisesLondon.addAll(allRegsOfFood);
                }

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
                CustomAdapter customAdapter = new CustomAdapter(linearLayoutManager, filteredExercisesLondon);

                recyclerView.setAdapter(customAdapter);
                recyclerView.setLayoutManager(linearLayoutManager);
            }
        }

        // Runs after every render so the indicator follows the tab that was just shown.
        checkIfFilterIsActive();
    }

    /**
     * Marks the selected tab with bold 14dip black text and the first border background.
     * deAtivateButton uses regular 13dip grey text and the second background.
     */
    private void ativateButton(Button button) {
        Typeface typeface = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);

        button.setBackgroundResource(R.drawable.background_evolutions_border_down);
        button.setTextColor(Color.rgb(0, 0, 0));
        button.setTypeface(typeface);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    private void deAtivateButton(Button button) {
        Typeface typeface = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

        button.setBackgroundResource(R.drawable.background_evolutions_border_down_2);
        button.setTextColor(Color.rgb(150, 150, 150));
        button.setTypeface(typeface);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    }

    /*
     * Fetch data
     */
    private void getAllRegsHistory() {
        // The lists are emptied before the request goes out. Until the response arrives they hold
        // nothing, and the old data is not kept if the request fails.
        if(allRegsOfTrain == null)
            allRegsOfTrain = new ArrayList<>();

        allRegsOfTrain.clear();

        if(allRegsOfFood == null)
            allRegsOfFood = new ArrayList<>();

        allRegsOfFood.clear();

        // The progress dialog is hidden on every path of both callbacks: success, error flag, JSON
        // error and failure.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        RequestParams params = new RequestParams();

        // typeExercise is null until the first successful response has run setLayout, so the first
        // fetch sends no type parameters.
        if(typeExercise != null) {
            ArrayList<String> typeExercisesSelected = new ArrayList<>();

            for(FilterItem filterItem : typeExercise.filterItems)
                if(filterItem.selected)
                    typeExercisesSelected.add(filterItem.id + "");

            // Selected option ids are joined with commas. With options 4 and 7 selected the
            // parameter is "4,7"; with none selected it is omitted.
            if(typeExercisesSelected.size() > 0) {
                StringBuilder sbString = new StringBuilder("");
                for(String str: typeExercisesSelected) {
                    if(sbString.length() != 0)
                        sbString.append(",");
                    sbString.append(str);
                }

                params.put("typeExercise", sbString.toString());
            }

            ArrayList<String> typeFoodsSelected = new ArrayList<>();

            for(FilterItem filterItem : typeFood.filterItems)
                if(filterItem.selected)
                    typeFoodsSelected.add(filterItem.id + "");

            if(typeFoodsSelected.size() > 0) {
                StringBuilder sbString = new StringBuilder("");
                for(String str : typeFoodsSelected) {
                    if(sbString.length() != 0)
                        sbString.append(",");
                    sbString.append(str);
                }

                // Food types are only collected inside the typeExercise check, since setLayout
                // sets both references on the same run.
                params.put("typeFood", sbString.toString());
            }
        }

        // Filtro Data
        if(date != null && date.filterResult != null && !date.filterResult.equals("")) {
            try {
                // Same "start##end" or "prefix?start##end" parsing as in the row click handlers. A
                // malformed value is skipped and the request goes out without a date range.
                String[] datas = date.filterResult.contains("?") ? date.filterResult.split("\\?")[1].split("##") : date.filterResult.split("##");
                params.put("dataInicio", datas[0]);
                params.put("dataFim", datas[1]);
            } catch(Exception ex) { }
        }

        // An empty member number is sent when none is stored.
        params.put("numSocio", prefs.getString("numSocio", ""));
        // The token is set on the shared client just before the call; "accessToken" is the
        // fallback when none is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getAllRegsHistory", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response, StandardCharsets.UTF_8);

                try {
                    JSONObject item = new JSONObject(json);

                    // Only a flag of 1 counts as success. Any other value shows a dialog and
                    // leaves the lists empty.
                    if(Integer.valueOf(item.getInt("successGetAllRegsHistory")) == 1) {
                        if(item.has("filters")) {
                            filters = item.getJSONArray("filters");
                        }

                        if(item.has("regTrains")) {
                            JSONArray regTrains = item.getJSONArray("regTrains");

                            for(int i = 0; i < regTrains.length(); i++) {
                                JSONObject regTrain = regTrains.getJSONObject(i);

                                // Training records use idMaq as their id. allTypes is split on
                                // commas, so "1,2" becomes two entries and an empty string becomes
                                // one empty entry.
                                allRegsOfTrain.add(new Item(regTrain.getInt("idMaq"), regTrain.getString("nome"), regTrain.getInt("tipo"), regTrain.getInt("total"), regTrain.getString("allTypes").split(",")));
                            }
                        }

                        if(item.has("regFoods")) {
                            JSONArray regFoods = item.getJSONArray("regFoods");

                            for(int i = 0; i < regFoods.length(); i++) {
                                JSONObject regFood = regFoods.getJSONObject(i);

                                // Food records carry no type list, so allType stays null for them.
                                allRegsOfFood.add(new Item(regFood.getInt("id"), regFood.getString("nome"), regFood.getInt("tipo"), regFood.getInt("total")));
                            }
                        }

                        // evolutionsTypes is required: getJSONArray throws JSONException when it
                        // is missing, and the catch then shows the communication dialog, so
                        // setLayout does not run.
                        JSONArray evolutionsTypes = new JSONObject(json).getJSONArray("evolutionsTypes");
                        HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino = new HashMap<Integer, ArrayList<EvolucaosPlanoTreino>>();

                        for (int i = 0; i < evolutionsTypes.length(); i++) {
                            JSONObject evolutionType = evolutionsTypes.getJSONObject(i);

                            Integer idGruposPlanoTreino = evolutionType.getInt("idGruposPlanoTreino");

                            EvolucaosPlanoTreino evolucaosPlanoTreino = new EvolucaosPlanoTreino(evolutionType.getInt("idRelacaoEvolucaoGruposTreino"), idGruposPlanoTreino, evolutionType.getString("descricaoGrupoTreino"),
                                    evolutionType.getString("chartIndex"), evolutionType.getInt("idEvolucoesTreino"), evolutionType.getString("descricao"), evolutionType.getString("iconName"), evolutionType.getString("abreviatura"),
                                    evolutionType.getString("tipoResposta"), evolutionType.getString("regex"));

                            // Evolution types are grouped by their training group id. Two entries
                            // with group 5 end up in one list under key 5, in response order.
                            if (evolucoesPlanoTreino.containsKey(idGruposPlanoTreino))
                                evolucoesPlanoTreino.get(idGruposPlanoTreino).add(evolucaosPlanoTreino);
                            else {
                                evolucoesPlanoTreino.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                                evolucoesPlanoTreino.get(idGruposPlanoTreino).add(evolucaosPlanoTreino);
                            }
                        }

                        // The grouped map replaces the one held by the shared singleton, where
                        // other screens can read it.
                        ListaPlanoTreino.getSingletonInstance().setEvolucoesPlanoTreino(evolucoesPlanoTreino);

                        // Runs only after both lists and the filter description are filled, since
                        // it renders from them.
                        setLayout();

                        customProgres.hideProgress();
                    } else {
                        // A server-supplied title and message are shown when both are present;
                        // otherwise the generic communication error is shown.
                        if(item.has("title") && item.has("message"))
                            new LayoutUtilities.CustomDialog(mainActivity, item.getString("title"), item.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        else
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                        customProgres.hideProgress();
                        return;
                    }

                } catch(JSONException ex) {
                    // Malformed JSON is logged and reported with the generic communication dialog.
                    ex.printStackTrace();

                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                    customProgres.hideProgress();
                }
            }

            // Any HTTP or network failure shows the generic communication dialog; the status code
            // and body are not inspected.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                customProgres.hideProgress();
            }
        });
    }

    /**
     * Forces the clear button into mode 0, which also re-renders the current tab with the current
     * search text.
     */
    @Override
    public void updateAlways() {
        setButtonMode(0);
    }

    @Override
    public void update() {

    }

    /**
     * Updates the indicator for the current tab and then refetches with the current filter
     * selections. setLayout then redraws the list from the new data.
     */
    @Override
    public void filter() {
        checkIfFilterIsActive();

        getAllRegsHistory();
    }

    /**
     * The filter icon's active marker shows when any type option differs from its original
     * selection, or when a date range is set, in the current tab's list. The filter lists must
     * already exist, which holds after setLayout.
     */
    private void checkIfFilterIsActive() {
        ArrayList<Filter> filterArrayList = mode.equals("TRAIN") ? filterArrayListTrain : filterArrayListFood;
        Boolean filterAtive = false;

        for (Filter filter : filterArrayList) {
            switch (filter.id) {
                case 1: // Exercise Types
                case 3: // Food Types
                    for(FilterItem filterItem : filter.filterItems) {
                        if(filterItem.selected != filterItem.selectedOriginal) {
                            filterAtive = true;
                            // This break leaves only the option loop; the check after the switch
                            // then stops the outer loop.
                            break;
                        }
                    }
                    break;
                // A date filter counts as active whenever its result is not empty, whatever the
                // range.
                case 2: // Datas
                    if(!filter.filterResult.equals("")) {
                        filterAtive = true;
                        break;
                    }
            }

            if(filterAtive)
                break;
        }

        imageViewFilterAtive.setVisibility(filterAtive ? View.VISIBLE : View.GONE);
    }

    /*
     * Parcelable Class
     */
    public static class Item implements Parcelable {
        /**
         * Row kinds: records use CONTENT_TYPE, and the two header kinds choose the header label in
         * onBindViewHolder.
         */
        public static int CONTENT_TYPE = 0;
        public static int HEADER_TYPE_TRAIN = 1;
        public static int HEADER_TYPE_FOOD = 2;

        Integer id;
        String nome;
        Integer tipo;
        Integer total;
        /**
         * Records built by the two data constructors keep the default CONTENT_TYPE.
         */
        public Integer contentType = CONTENT_TYPE;
        public String[] allType;

        public Item(Integer id, String nome, Integer tipo, Integer total) {
            this.id = id;
            this.nome = nome;
            this.tipo = tipo;
            this.total = total;
        }

        public Item(Integer id, String nome, Integer tipo, Integer total, String[] allType) {
            this.id = id;
            this.nome = nome;
            this.tipo = tipo;
            this.total = total;
            this.allType = allType;
        }

        /**
         * Header rows have only a kind. nome, id, tipo and total stay null, which works because
         * header binding never reads them.
         */
        public Item(int contentType) {
            this.contentType = contentType;
        }

        /**
         * Writes each nullable Integer as a flag byte followed by the int when present. An id of 5
         * writes 0x01 then 5; a null id writes only 0x00. The field order here must match the
         * Parcel constructor exactly, or every later field is read wrongly.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (id == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeInt(id);
            }
            dest.writeString(nome);
            if (tipo == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeInt(tipo);
            }
            if (total == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeInt(total);
            }
            dest.writeStringArray(allType);
            if (contentType == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeInt(contentType);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Standard creator that the platform uses to rebuild Item from a Parcel, for example when
         * it is read back from a Bundle.
         */
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        /**
         * Reads the fields in the same order writeToParcel writes them. A flag byte of 0 restores
         * null; any other value reads the int that follows.
         */
        protected Item(Parcel in) {
            if (in.readByte() == 0) {
                id = null;
            } else {
                id = in.readInt();
            }
            nome = in.readString();
            if (in.readByte() == 0) {
                tipo = null;
            } else {
                tipo = in.readInt();
            }
            if (in.readByte() == 0) {
                total = null;
            } else {
                total = in.readInt();
            }
            // allType is read back with the matching array call, so the value written by
            // writeStringArray is restored.
            allType = in.createStringArray();
            if (in.readByte() == 0) {
                contentType = null;
            } else {
                contentType = in.readInt();
            }
        }
    }
}

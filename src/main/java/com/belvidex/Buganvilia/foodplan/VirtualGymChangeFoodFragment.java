/*
 * Shows a searchable list of foods that can replace one food of a meal plan, and returns the
 * chosen one to the hosting activity. onCreateView binds the views and wires the search box
 * through importarAssets and setSearchDynamics, reads the list id and food name from the
 * arguments, then calls getFoodChangeOptions. A successful reply fills allFoods, and setLayout
 * builds the heading and attaches an adapter over allFoodsFiltered. Later edits to the search
 * text, after a one-second pause or on Enter, go through setButtonMode to searchTerm, which
 * refills allFoodsFiltered in place and refreshes the adapter. Tapping a row passes the food as a
 * JSON string to closeCurrentFragment.
 */
package com.belvidex.Buganvilia.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.StringUtils;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.LayoutRes.CustomTypefaceSpan;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymChangeFoodFragment extends Fragment {
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * With no argument the Handler uses the Looper of the thread that constructs the fragment.
     * searchCallback is one fixed Runnable, so removeCallbacks can cancel exactly the search that
     * is pending.
     */
    private final Handler searchHandler = new Handler();
    private final Runnable searchCallback = this::setButtonMode;
    MainActivity mainActivity;

    RecyclerView recyclerView;
    View viewManageSearch;
    EditText editTextSearch;
    EditText editTextSearchAux;
    /**
     * 0 while the search box is empty, so the icon closes the field; 1 while it holds text, so the
     * icon only clears it. Written by setButtonMode and read by the clear icon's click handler.
     */
    private int clearTextMode = 0;
    ImageView imageViewClearText;
    TextView textViewClose;

    CustomAdapterIngredients adapter;

    SharedPreferences prefs;

    /**
     * Reads preferences through mainActivity, so it must run after onCreateView has set that
     * field.
     */
    public void importarAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        label1 = (TextView) v.findViewById(R.id.label1);
        label2 = (TextView) v.findViewById(R.id.label2);
        label3 = (TextView) v.findViewById(R.id.label3);
        textViewClose = (TextView) v.findViewById(R.id.textViewClose);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

        viewManageSearch = (View)v.findViewById(R.id.viewManageSearch);

        editTextSearch = (EditText)v.findViewById(R.id.editTextSearch);
        editTextSearchAux = (EditText)v.findViewById(R.id.editTextSearchAux);
        imageViewClearText = (ImageView)v.findViewById(R.id.imageViewClearText);

        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with a null result, unlike a row tap, which passes the chosen food.
                mainActivity.closeCurrentFragment(null, null);
            }
        });

        // Must come after the findViewById calls, because the listeners are attached to the views
        // bound above.
        setSearchDynamics();
    }

    /**
     * Debounces the search: each call cancels the pending run and schedules a new one 1000 ms
     * later. Typing five letters quickly runs searchTerm once, one second after the last letter.
     */
    public void resetDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    private void setSearchDynamics() {
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also fires for setText("") from the clear icon, so clearing the box schedules a
                // search that shows the full list again.
                resetDisconnectTimer();
            }
        });

        editTextSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Enter searches at once instead of waiting for the timer. Returning true consumes
                // the key, so the text gets no new line.
                if(i == KeyEvent.KEYCODE_ENTER){
                    setButtonMode();
                    hideKeyBoard();
                    return true;
                }
                return false;
            }
        });

        editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The cast requires the search box to sit inside a RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editTextSearch.getLayoutParams();
                // The field stays expanded while it has focus or holds text. Otherwise it shrinks
                // to 55 dp and loses the rule that anchors it beside the filter icon.
                if(hasFocus || editTextSearch.length() > 0) {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.addRule(RelativeLayout.LEFT_OF,R.id.imageViewFilter);
                    imageViewClearText.setVisibility(View.VISIBLE);
                }else{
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
                // Tapping the search area toggles it. An empty focused box is closed, and in any
                // other state the box is focused with the keyboard shown. The icon and results are
                // then refreshed.
                if(editTextSearch.getText().length() == 0 && editTextSearch.hasFocus()) {
                    clearFocus();
                    hideKeyBoard();
                }else {
                    requestFocus();
                    showKeyBoard();
                }
                setButtonMode();
            }
        });

        imageViewClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In mode 0 the icon acts as a close button and collapses the field by hand. In
                // both modes the text is cleared, which through the text watcher leads to a new
                // search.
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

    private void showKeyBoard(){
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyBoard(){
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
    }

    /**
     * Moving focus to the auxiliary field takes it off the search box and triggers the collapse in
     * the focus listener. requestFocus below does the reverse.
     */
    private void clearFocus(){
        editTextSearch.clearFocus();
        editTextSearchAux.requestFocus();
    }

    private void requestFocus(){
        editTextSearch.requestFocus();
        editTextSearchAux.clearFocus();
    }

    private void setButtonMode(){
        setButtonMode(null);
    }

    /**
     * A null argument derives the mode from the text: "" gives 0 and "egg" gives 1. The parameter
     * shadows the field, so the assignment needs this.
     */
    private void setButtonMode(Integer clearTextMode) {
        if (clearTextMode == null)
            clearTextMode = (editTextSearch.length() == 0) ? 0 : 1;

        this.clearTextMode = clearTextMode;

        if (clearTextMode == 0) {
            // Mode 0 shows the add drawable turned 45 degrees. Mode 1 shows the apagar_110
            // drawable upright.
            imageViewClearText.setRotation(45.0f);
            imageViewClearText.setImageResource(R.drawable.add);
        } else {
            imageViewClearText.setRotation(0.0f);
            imageViewClearText.setImageResource(R.drawable.apagar_110);
        }

        // The results are refreshed after every mode update, whether it came from the timer, Enter
        // or a tap on the search area.
        searchTerm();
    }

    private void searchTerm(){
        // Accents are stripped here and from each name below, so the match ignores accents on both
        // sides.
        String searchTerm = StringUtils.stripAccents(editTextSearch.getText().toString());

        if(allFoodsFiltered == null) allFoodsFiltered = new ArrayList<>();
        // The list is cleared in place. After setLayout the adapter's items refer to this same
        // list.
        allFoodsFiltered.clear();
        if(searchTerm.length() > 0) {
            for(MealOptionItem foodItem: allFoods){

                String name = foodItem.descricao.toUpperCase(VirtualGymMainLoginActivity.getMyLocale());

                Boolean show = false;
                // Splitting on one space can yield empty words, as in "arroz  int", and their
                // quoted lookahead matches anything, so extra spaces do no harm.
                String[] tems = searchTerm.toUpperCase(VirtualGymMainLoginActivity.getMyLocale()).split(" ");
                // every word of the search must appear somewhere in the name
                StringBuilder regex = new StringBuilder("^");
                for(String tem:tems)
                    regex.append("(?=.*" + Pattern.quote(tem) + ")");
                regex.append(".*$");

                show = (StringUtils.stripAccents(name).matches(regex.toString())) ? true : false;

                if(show){
                    allFoodsFiltered.add(foodItem);
                }
            }
        }else{
            // An empty term shows every fetched food.
            allFoodsFiltered.addAll(allFoods);
        }
        // The adapter stays null until setLayout runs after a successful fetch. Before then a
        // search only fills the list.
        if(adapter != null) {
            adapter.items = allFoodsFiltered;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.change_food, container, false);

        // The cast requires the fragment to be hosted by MainActivity.
        mainActivity = (MainActivity) getActivity();

        importarAssets(rootView);

        // Without arguments the defaults stay at 0 and "". The id is sent with the request and the
        // name is shown in the heading.
        if(getArguments()!= null){
            fk_idListaEquivalentes = getArguments().getInt("fk_idListaEquivalentes", 0);
            nomeAlimento = getArguments().getString("descricao", "");
        }

        // Runs after the arguments are read, so the request carries the id.
        getFoodChangeOptions();

        return rootView;
    }

    TextView label1;
    TextView label2;
    TextView label3;

    Integer fk_idListaEquivalentes = 0;
    String nomeAlimento = "";

    ArrayList<MealOptionItem> allFoods;
    ArrayList<MealOptionItem> allFoodsFiltered;
    private void getFoodChangeOptions() {
        if(allFoods == null) allFoods = new ArrayList<>();
        // Clearing the reused list stops a repeated call from appending duplicates.
        allFoods.clear();

        // Every branch of the response handler below hides this progress dialog again.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        RequestParams params = new RequestParams();
        params.put("fk_idListaEquivalentes", fk_idListaEquivalentes);

        // The stored token goes into a static field of RestClient. If no token is stored, the
        // literal "accessToken" is used.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");

        RestClient.get("apiNutritionMonthlyPlan.php?method=getFoodChangeOptions", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String res = new String(response, StandardCharsets.UTF_8);
                        try {
                            JSONObject obj = new JSONObject(res);
                            // A missing or non-integer flag throws JSONException and ends in the
                            // generic error dialog below.
                            int success = obj.getInt("successGetFoodChangeOptions");

                            if (Integer.valueOf(success) == 1) {
                                // If the array is absent, allFoods stays empty but setLayout still
                                // runs and shows an empty list.
                                if(obj.has("getFoodChangeOptions")){
                                    JSONArray jsonArrayMeals = obj.getJSONArray("getFoodChangeOptions");
                                    JSONObject objO;
                                    for (int j = 0; j < jsonArrayMeals.length(); j++) {
                                        objO = (JSONObject) jsonArrayMeals.get(j);
                                        // Each entry maps idAlimentos, nome and calorias, with 1
                                        // and two empty strings in the other constructor slots.
                                        // Any missing key aborts the loop into the catch block,
                                        // and setLayout is skipped.
                                        allFoods.add(new MealOptionItem(objO.getInt("idAlimentos"), objO.getString("nome"), 1, "", "", objO.getString("calorias")));
                                    }
                                }
                                setLayout();
                                customProgres.hideProgress();
                            } else {
                                // The server's own title and message are used only when both are
                                // present. Otherwise the generic no-communication text is shown.
                                if (obj.has("title") && obj.has("message")) {
                                    new LayoutUtilities.CustomDialog(mainActivity, obj.getString("title"), obj.getString("message"))
                                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                            .showDialog();
                                } else {
                                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
                                            mainActivity.getSafeString(R.string.no_comunication_message))
                                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                            .showDialog();
                                }
                                customProgres.hideProgress();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
                                    mainActivity.getSafeString(R.string.no_comunication_message))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                            customProgres.hideProgress();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
                                mainActivity.getSafeString(R.string.no_comunication_message))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog();
                        customProgres.hideProgress();
                    }
                });
    }

    /**
     * Builds the heading as alterar, name, por. With words "A" and "B" and the name "Rice", the
     * text is "A Rice B", start is 2, end is 6, and only "Rice" becomes bold and black.
     */
    private void setLayout() {
        Typeface boldFont = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(mainActivity.getSafeString(R.string.alterar));
        builder.append(" ");

        int start = builder.length();
        builder.append(nomeAlimento);

        int end = builder.length();

        builder.append(" ");
        builder.append(mainActivity.getSafeString(R.string.por));

        // Nothing is appended after the span is set, so the span covers exactly the name range.
        builder.setSpan(new CustomTypefaceSpan("", boldFont), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        label1.setText(builder);

        label2.setVisibility(View.GONE);
        label3.setVisibility(View.GONE);

        // A fresh copy of allFoods. The adapter holds this same list object, which searchTerm
        // later clears and refills.
        allFoodsFiltered = new ArrayList<>();
        allFoodsFiltered.addAll(allFoods);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        // Uses the list constructor, so items is non-null and onBindViewHolder can read it.
        adapter = new CustomAdapterIngredients(linearLayoutManager, allFoodsFiltered);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Caches a row's views. vi is the row root that receives the click listener.
     */
    class ViewHolderIngredients extends RecyclerView.ViewHolder {

        TextView textViewDesc;
        View viewSeparator;
        ImageView imageViewSeeMore;

        View vi;

        public ViewHolderIngredients(View v) {
            super(v);

            vi = v;
            textViewDesc = (TextView)v.findViewById(R.id.textViewDesc);
            viewSeparator = (View)v.findViewById(R.id.viewSeparator);

            imageViewSeeMore = (ImageView)v.findViewById(R.id.imageViewSeeMore);
        }
    }

    /**
     * The second constructor fills only items2, and getItemCount falls back to it when items is
     * null.
     */
    class CustomAdapterIngredients extends RecyclerView.Adapter<ViewHolderIngredients> {

        LinearLayoutManager linearLayoutManager;
        List<MealOptionItem> items;
        List<String> items2;


        public CustomAdapterIngredients(LinearLayoutManager linearLayoutManager, List<MealOptionItem> items){
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
        }

        public CustomAdapterIngredients(LinearLayoutManager linearLayoutManager, List<String> items, Boolean mira){
            this.linearLayoutManager = linearLayoutManager;
            this.items2 = items;
        }

        @Override
        public ViewHolderIngredients onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(mainActivity)
                    .inflate(R.layout.food_plan_item_equivalents, viewGroup, false);
            return new ViewHolderIngredients(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolderIngredients viewHolderChallanges, final int i) {
            final MealOptionItem item = items.get(i);

            // The separator is hidden on the first row, so separators appear only between rows.
            if(i == 0) viewHolderChallanges.viewSeparator.setVisibility(View.GONE);
            else viewHolderChallanges.viewSeparator.setVisibility(View.VISIBLE);

            viewHolderChallanges.textViewDesc.setText(item.descricao);

            viewHolderChallanges.imageViewSeeMore.setVisibility(View.VISIBLE);

            // The listener is set again on every bind, so a recycled row captures the item it now
            // shows.
            viewHolderChallanges.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The result uses the same keys as the server entries, idAlimentos, nome and
                    // calorias, and is passed as a string. A JSONException leaves the fragment
                    // open.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("idAlimentos", item.id);
                        obj.put("nome", item.descricao);
                        obj.put("calorias", item.calorias);

                        mainActivity.closeCurrentFragment(obj.toString(), null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // items is checked first, so items2 counts only for an adapter built with the second
            // constructor.
            return (items != null) ? items.size() : items2.size();
        }
    }
}

/*
 * Fetches a member's food-plan history from the server and shows it as a RecyclerView list with
 * one card per plan. onCreateView binds the views and preferences, then starts an async GET. The
 * response handler either starts an access-token renewal, registering the fragment as a
 * TokenObserver so onTokenChange can repeat the request, or builds trainingPlanInfoList and calls
 * setLayout to attach a CustomAdapter. The adapter styles each card by whether the plan is current
 * (atual == 1) or expired, shows a section header above the first card of each group, expands a
 * card on tap, and opens the chosen plan through MainActivity.
 */
package com.belvidex.Buganvilia.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.TrainingPlanInfo;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymSeeAllFoodPlanFragment extends Fragment implements TokenObserver {
    // Variables
    SimpleDateFormat simpleDateFormatDataBase, simpleDateFormatDisplay;
    /**
     * Built once from the server response, with current plans (atual == 1) first and every other
     * plan after them; the adapter reads this same list.
     */
    ArrayList<FoodPlanInfo> trainingPlanInfoList;
    private SharedPreferences prefs;
    /**
     * Shared progress dialog, shown when the request starts and hidden at the start of both
     * onSuccess and onFailure.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Set only when a token renewal starts; the fragment registers itself as an observer so
     * onTokenChange is called with the renewal result.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Set to 1 just before a token renewal so onTokenChange knows the history request must be sent
     * again, then reset to null after that result is handled.
     */
    private Integer requestToReload = null;
    MainActivity mainActivity;
    // Views
    RelativeLayout relativeLayoutOptions;
    RecyclerView recyclerView;
    ImageView imageViewDelete, imageViewAdd;
    TextView textViewCancelDelete, textViewSelectAll;
    LinearLayout linearLayoutApply;
    Button buttonApply;
    View viewShadow;

    /**
     * Binds the layout's views and sets up preferences and date formats. It reads prefs through
     * mainActivity, so mainActivity must be assigned first. It must also run before
     * getHistoricalOfFoodPlanByClient, which uses customProgres and prefs.
     */
    public void importarAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // The database format parses the server's full timestamps, and the display format keeps
        // only the date part, so a value in yyyy-MM-dd HH:mm:ss form is shown as its yyyy-MM-dd
        // part.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDisplay = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        imageViewDelete = (ImageView) v.findViewById(R.id.imageViewDelete);
        imageViewAdd = (ImageView) v.findViewById(R.id.imageViewAdd);
        textViewCancelDelete = (TextView) v.findViewById(R.id.textViewCancelDelete);
        textViewSelectAll = (TextView) v.findViewById(R.id.textViewSelectAll);
        linearLayoutApply = (LinearLayout) v.findViewById(R.id.linearLayoutApply);
        viewShadow = (View) v.findViewById(R.id.viewShadow);
        buttonApply = (Button) v.findViewById(R.id.buttonApply);
        relativeLayoutOptions = (RelativeLayout) v.findViewById(R.id.relativeLayoutOptions);
        // The options bar starts hidden.
        relativeLayoutOptions.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the shared plan-list layout, which holds the recyclerView and the option views
        // bound in importarAssets.
        View v = inflater.inflate(R.layout.see_all_trainning_plan, container, false);
        // Stored before importarAssets runs, because that method and every later dialog, string
        // lookup and preference read go through mainActivity.
        mainActivity = (MainActivity) getActivity();
        importarAssets(v);
        getHistoricalOfFoodPlanByClient();
        return v;
    }

    /**
     * Sends the history request for the stored member and handles three outcomes: a status outside
     * 2xx triggers token renewal, a success flag of 1 builds the list, and anything else shows a
     * dialog.
     */
    private void getHistoricalOfFoodPlanByClient() {
        customProgres.showProgress(this.mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RequestParams params = new RequestParams();
        // The stored member number must parse as an integer; otherwise Integer.parseInt throws
        // before any request is sent, while the progress dialog is still showing.
        params.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
        params.put("limit", 0);
        // RestClient keeps the token in a static field, so it is refreshed from preferences right
        // before each request.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiNutritionMonthlyPlan.php?method=getHistoricalOfFoodPlanByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                customProgres.hideProgress();
                // The body is decoded as UTF-8 text and parsed twice, once for the token check and
                // once for the data.
                String _response = new String(response, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObject = new JSONObject(_response);
                    if (jsonObject.has("status")) {
                        // A status outside 200–299 means the access token must be renewed. The
                        // handler returns without building the list, and the request is repeated
                        // from onTokenChange once renewal succeeds.
                        if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            // Getting a new AccessToken
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymSeeAllFoodPlanFragment.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure here is only printed; the second try below parses the same
                    // text again, fails again and shows the generic dialog from its own catch.
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(_response);
                    // If successGetHistoricalOfFoodPlanByClient is missing or not a number, getInt
                    // throws JSONException and the generic history dialog is shown.
                    if (Integer.valueOf(jsonObject.getInt("successGetHistoricalOfFoodPlanByClient")) == 1) {
                        // The list is built only when it does not exist yet. A later successful
                        // response reuses the existing list and only calls setLayout again.
                        if (trainingPlanInfoList == null) {
                            trainingPlanInfoList = new ArrayList<>();
                            // Collects non-current plans from both arrays so they can be appended
                            // after all current ones. For example, active [A atual 1, B atual 0]
                            // and expired [C atual 0] produce the order A, B, C.
                            ArrayList<FoodPlanInfo> inactivePlans = new ArrayList<>();
                            FoodPlanInfo info;
                            JSONArray activeArray = jsonObject.getJSONArray("active");
                            for (int i = 0; i < activeArray.length(); i++) {
                                JSONObject foodPlanData = activeArray.getJSONObject(i);
                                // Each entry must have every listed key; one missing key throws
                                // JSONException and aborts the whole list, leading to the generic
                                // dialog.
                                info = (new FoodPlanInfo(foodPlanData.getInt("idPlanoAlimentar"),
                                        foodPlanData.getString("descricao"), foodPlanData.getString("dataInicio"),
                                        foodPlanData.getString("dataFim"), foodPlanData.getString("nickname"), foodPlanData.getString("observacoes"),
                                        foodPlanData.getInt("atual"), foodPlanData.getInt("lido"), foodPlanData.getInt("editado"), foodPlanData.getString("number")
                                )).setExpired(false);
                                // Only atual == 1 places a plan in the leading group; any other
                                // value sends it to inactivePlans.
                                if (foodPlanData.getInt("atual") != 1) {
                                    inactivePlans.add(info);
                                } else {
                                    trainingPlanInfoList.add(info);
                                }
                            }
                            // Expired entries are sorted the same way but marked expired, which
                            // the adapter uses for its header and colors.
                            JSONArray expiredArray = jsonObject.getJSONArray("expired");
                            for (int i = 0; i < expiredArray.length(); i++) {
                                JSONObject foodPlanData = expiredArray.getJSONObject(i);
                                info = (new FoodPlanInfo(foodPlanData.getInt("idPlanoAlimentar"),
                                        foodPlanData.getString("descricao"), foodPlanData.getString("dataInicio"),
                                        foodPlanData.getString("dataFim"), foodPlanData.getString("nickname"), foodPlanData.getString("observacoes"),
                                        foodPlanData.getInt("atual"), foodPlanData.getInt("lido"), foodPlanData.getInt("editado"), foodPlanData.getString("number")
                                )).setExpired(true);
                                if (foodPlanData.getInt("atual") != 1) {
                                    inactivePlans.add(info);
                                } else {
                                    trainingPlanInfoList.add(info);
                                }
                            }
                            // Appending keeps the non-current plans in arrival order: those from
                            // the active array first, then those from the expired array.
                            trainingPlanInfoList.addAll(inactivePlans);
                        }
                        setLayout();
                    } else {
                        // A server-supplied title and message are shown when both keys are
                        // present; otherwise a fixed food-plan dialog is shown.
                        if (jsonObject.has("title") && jsonObject.has("message")) {
                            (new LayoutUtilities.CustomDialog(mainActivity, jsonObject.getString("title"), jsonObject.getString("message")))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                            null).showDialog();
                        } else {
                            (new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.title_Plano_Alimentar),
                                    mainActivity.getSafeString(R.string.trainning_history_3))).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                    null).showDialog();
                        }
                    }

                } catch (JSONException e) {
                    // Any JSON problem while reading the data is reported with the same fixed
                    // dialog as a missing title and message.
                    e.printStackTrace();
                    (new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.title_Plano_Alimentar),
                            mainActivity.getSafeString(R.string.trainning_history_3))).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                            null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Called for transport or HTTP errors; the progress dialog is hidden and a
                // no-communication dialog is shown, with no retry.
                customProgres.hideProgress();
                (new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message))).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                        null).showDialog();
            }
        });
    }

    /**
     * Creates a new adapter each time, so its header flags start false whenever the list is
     * attached again.
     */
    private void setLayout() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity,
                LinearLayoutManager.VERTICAL, false);
        CustomAdapter customAdapter = new CustomAdapter(linearLayoutManager, trainingPlanInfoList);
        recyclerView.setAdapter(customAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Looks up every view of a plan card once at creation so onBindViewHolder can restyle recycled
     * cards without searching again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TrainingPlanInfo item;
        View vi;
        RelativeLayout relativeLayoutMain, relativeLayoutNewPlan, relativeLayoutSecondContent;
        TextView textViewPlanNumber, textViewPlanObjective, textViewDatesIni, textViewDatesFin, textViewProfs,
                textViewShowPlan, textViewExtraLabel, textViewState;
        View viewVerticalLabel, viewVerticalSeparator, viewVerticalSeparator4;
        ImageView imageViewShowPlan, imageViewArrowDate;
        CheckBox checkBoxDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            vi = itemView;
            relativeLayoutMain = (RelativeLayout) vi.findViewById(R.id.relativeLayoutMain);
            relativeLayoutSecondContent = (RelativeLayout) vi.findViewById(R.id.relativeLayoutSecondContent);
            viewVerticalLabel = (View) vi.findViewById(R.id.viewVerticalLabel);
            textViewPlanNumber = (TextView) vi.findViewById(R.id.textViewPlanNumber);
            viewVerticalSeparator = (View) vi.findViewById(R.id.viewVerticalSeparator);
            textViewPlanObjective = (TextView) vi.findViewById(R.id.textViewPlanObjective);
            textViewDatesIni = (TextView) vi.findViewById(R.id.textViewDatesIni);
            textViewDatesFin = (TextView) vi.findViewById(R.id.textViewDatesFin);
            textViewProfs = (TextView) vi.findViewById(R.id.textViewProfs);
            checkBoxDelete = (CheckBox) vi.findViewById(R.id.checkBoxDelete);
            imageViewShowPlan = (ImageView) vi.findViewById(R.id.imageViewShowPlan);
            textViewShowPlan = (TextView) vi.findViewById(R.id.textViewShowPlan);
            // The card's lookup of imageViewDelete assigns the fragment's imageViewDelete field,
            // because the holder declares no field of that name.
            imageViewDelete = (ImageView) vi.findViewById(R.id.imageViewDelete);
            textViewExtraLabel = (TextView) vi.findViewById(R.id.textViewExtraLabel);
            imageViewArrowDate = (ImageView) vi.findViewById(R.id.imageViewArrowDate);
            relativeLayoutNewPlan = (RelativeLayout) vi.findViewById(R.id.relativeLayoutNewPlan);
            textViewState = (TextView) vi.findViewById(R.id.textViewState);
            viewVerticalSeparator4 = (View) vi.findViewById(R.id.viewVerticalSeparator4);
        }
    }

    /**
     * Binds FoodPlanInfo items to cards. The three flags record which section headers this adapter
     * has already placed.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        LinearLayoutManager linearLayoutManager;
        ArrayList<FoodPlanInfo> items;
        /**
         * Each flag turns true on the first card of its group and stays true for the adapter's
         * lifetime; the matching insert flag on the item keeps that header on the same item when
         * it is bound again.
         */
        boolean currentLabel = false, activeLabel = false, deActiveLabel = false;

        public CustomAdapter(LinearLayoutManager _linearLayoutManager, ArrayList<FoodPlanInfo> _items) {
            linearLayoutManager = _linearLayoutManager;
            items = _items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View v;
            LayoutInflater li = LayoutInflater.from(mainActivity);
            v = li.inflate(R.layout.see_all_food_plan_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final FoodPlanInfo item = items.get(position);
            // Only the first row gets 4dp of top padding. Other rows are set back to 0 because
            // holders are recycled.
            holder.vi.setPadding(0, position == 0 ? LayoutUtilities.dp2px(mainActivity, 4) : 0, 0, 0);
            // The first current plan bound gets a visible header with empty text. With the order A
            // (current), B (active), C (expired), A takes this branch, B then gets the
            // active-plans header, and C gets the de-active header.
            if (!currentLabel && item.atual == 1 || item.insertCurrentLabel) {
                holder.textViewExtraLabel.setText("");
                holder.textViewExtraLabel.setVisibility(View.VISIBLE);
                currentLabel = true;
                item.insertCurrentLabel = true;
            } else if (!activeLabel && !item.expired || item.insertActiveLabel) {
                holder.textViewExtraLabel.setText(mainActivity.getSafeString(R.string.active_plans));
                holder.textViewExtraLabel.setVisibility(View.VISIBLE);
                activeLabel = true;
                item.insertActiveLabel = true;
            } else if (!deActiveLabel && item.expired || item.insertDeActiveLabel) {
                holder.textViewExtraLabel.setVisibility(View.VISIBLE);
                holder.textViewExtraLabel.setText(mainActivity.getSafeString(R.string.de_active_plans));
                deActiveLabel = true;
                item.insertDeActiveLabel = true;
            } else {
                holder.textViewExtraLabel.setVisibility(View.GONE);
            }
            holder.textViewPlanNumber.setText(item.number);

            // Current plans show the new-plan block, the state text and an extra separator; the
            // else branch hides all three so recycled cards don't keep them.
            if (item.atual == 1) { // Current plan
                holder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);
                holder.textViewState.setVisibility(View.VISIBLE);
                holder.viewVerticalSeparator4.setVisibility(View.VISIBLE);
                // Each child is cast to ImageView. A child of another type throws
                // ClassCastException, which the empty catch swallows, so that child is left
                // unchanged.
                for (int i = 0; i < holder.relativeLayoutNewPlan.getChildCount(); i++) {
                    try {
                        ImageView child = (ImageView) holder.relativeLayoutNewPlan.getChildAt(i);
                        // The child with the new-plan image id gets the play icon; any other image
                        // child gets the highlight background used for the label and state text.
                        if (child.getId() == R.id.imageViewNewPlanImg) {
                            child.setImageResource(R.drawable.icon_play_white);
                        } else {
                            child.setBackgroundColor(Color.parseColor("#00C873"));
                        }
                    } catch (Exception e) {
                    }
                }
                holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#00C873"));
                holder.textViewState.setText(R.string.current_plan_label);
                holder.textViewState.setTextColor(Color.parseColor("#00C873"));
            } else {
                holder.relativeLayoutNewPlan.setVisibility(View.GONE);
                holder.textViewState.setVisibility(View.GONE);
                holder.viewVerticalSeparator4.setVisibility(View.GONE);
            }
            try {
                // If a date does not match the database format, the raw server text is shown
                // instead.
                holder.textViewDatesIni.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(item.dataInicio)));
            } catch (ParseException e) {
                holder.textViewDatesIni.setText(item.dataInicio);
            }
            try {
                holder.textViewDatesFin.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(item.dataFim)));
            } catch (ParseException e) {
                holder.textViewDatesFin.setText(item.dataFim);
            }
            // getFoodPlanTitle is called twice, once to test for a non-empty title and once for
            // the text.
            if (item.getFoodPlanTitle(mainActivity, true).length() > 0) {
                holder.textViewPlanObjective.setText(item.getFoodPlanTitle(mainActivity, true));
            }
            holder.textViewProfs.setText(item.nickname);
            // Tapping the card shows or hides its second content area.
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.relativeLayoutSecondContent.getVisibility() == View.VISIBLE) {
                        holder.relativeLayoutSecondContent.setVisibility(View.GONE);
                    } else {
                        holder.relativeLayoutSecondContent.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Tapping the expanded area stores the plan id in LoginUtilities before
            // closeAllFragmentsAndReload runs, so the id is already set when the food-plan screen
            // reloads.
            holder.relativeLayoutSecondContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginUtilities.fk_idPlanoAlimentar = item.idPlanoAlimentar;
                    mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar,
                            MenuTitles.title_Plano_Alimentar);
                }
            });

            // Both branches set every color and the arrow icon, so a recycled card never keeps the
            // other group's style.
            if (!item.expired) { // Active plans
                holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#D2D2D2"));
                holder.relativeLayoutMain.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                        R.color.grey_color_trainning, null));
                holder.textViewPlanNumber.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.black_color_letter_trainning, null));
                holder.textViewPlanObjective.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.black_color_letter_trainning, null));
                holder.textViewDatesIni.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.grey_color_letter_trainning, null));
                holder.textViewDatesFin.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.grey_color_letter_trainning, null));
                holder.textViewProfs.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.grey_color_letter_trainning, null));
                holder.textViewShowPlan.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.grey_color_letter_trainning, null));
                holder.imageViewArrowDate.setImageResource(R.drawable.arrow_date_black);
            } else { // Expired plans
                holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#D2D2D2"));
                holder.relativeLayoutMain.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                        R.color.black_color_training, null));
                holder.textViewPlanNumber.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.white_color_letter_trainning, null));
                holder.textViewPlanObjective.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.white_color_letter_trainning, null));
                holder.textViewDatesIni.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.white_color_letter_trainning, null));
                holder.textViewDatesFin.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.white_color_letter_trainning, null));
                holder.textViewProfs.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.white_color_letter_trainning, null));
                holder.textViewShowPlan.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.white_color_letter_trainning, null));
                holder.imageViewArrowDate.setImageResource(R.drawable.arrow_date);
            }
            // Any non-zero atual overrides the label color just set, giving current plans the
            // highlight color in either group.
            if (item.atual != 0) {
                holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#00C873"));
            }
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the shared list, which is never null here because
            // setLayout is only called after the list is built.
            return items.size();
        }
    }

    @Override
    public void onTokenChange(Integer returnStatus) {
        if (returnStatus == 1) {
            if (requestToReload != null && requestToReload == 1) {
                getHistoricalOfFoodPlanByClient();
            }
            // Cleared after the reload call, so each later renewal result repeats the request only
            // if a new failed request set the flag again.
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }

}

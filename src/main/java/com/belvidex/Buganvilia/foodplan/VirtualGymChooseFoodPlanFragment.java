/*
 * Shows a client's food plans as two horizontal card strips, current plans above expired ones, and
 * lets the user open a plan, open the full history or write to a manager. onCreateView binds the
 * views and date formats in importarAssets, then getHistoricalOfFoodPlanByClient asks the
 * nutrition API for the client's plans, fills the active and expired lists while they are null,
 * and calls setLayout. setLayout inflates one section per non-empty list through createView, which
 * caps each strip at five plans plus a see-all tile and hands them to CustomHorizontalAdapter. The
 * adapter picks each card's look from the plan's dates and its atual, lido and editado flags. The
 * live instance is kept in a public static field while attached.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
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
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.notifications.VirtualGymSendNewNotificationFragment;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the loaded plan lists and the shared views; importarAssets must run before any request
 * because the response handler and the adapters read the fields it sets.
 */
public class VirtualGymChooseFoodPlanFragment extends Fragment {
    int lastImg = 0;
    MainActivity mainActivity;
    private LayoutUtilities.CustomProgressDialog customProgres;
    SharedPreferences prefs;
    /**
     * Set in onCreateView and onResume and cleared in onDetach, so it is null whenever the
     * fragment is detached.
     */
    public static VirtualGymChooseFoodPlanFragment virtualGymChooseFoodPlanFragment;
    LinearLayout linearLayoutMainContent;
    Button buttonSendNotification;
    RelativeLayout relativeLayoutNoGoal;
    /**
     * Parses server timestamps in the yyyy-MM-dd HH:mm:ss form; simpleDateFormatDisplay then
     * renders the same moment as day-month-year for the cards.
     */
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatDisplay;
    /**
     * Filled only while null, by the first successful response; later responses leave an existing
     * list untouched, so a reload within the same instance keeps the first result.
     */
    public ArrayList<FoodPlanInfo> active;
    public ArrayList<FoodPlanInfo> expired;

    /**
     * Caches views and helpers from the inflated layout; it must run after mainActivity is set,
     * since preferences are read through it.
     */
    public void importarAssets(View view) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // Both the client number and the access token used by the request are read from this
        // preferences file.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        linearLayoutMainContent = (LinearLayout) view.findViewById(R.id.linearLayoutMainContent);
        relativeLayoutNoGoal = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoGoal);
        buttonSendNotification = (Button) view.findViewById(R.id.buttonSendNotification);

        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());

        // Opens the new message screen addressed to one entry of LoginUtilities.allManagers: the
        // entry under key 2 is used if present, otherwise the one under key 0, and if neither
        // exists both recipient strings stay empty.
        buttonSendNotification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String clientManager = "";
                String clientManagerNum = "";

                if (LoginUtilities.allManagers.containsKey(2)) {
                    LoginUtilities.Manager manager = LoginUtilities.allManagers.get(2);
                    clientManager = manager.nickname;
                    clientManagerNum = String.valueOf(manager.fk_numFuncionario);
                } else {
                    if (LoginUtilities.allManagers.containsKey(0)) {
                        LoginUtilities.Manager manager = LoginUtilities.allManagers.get(0);
                        clientManager = manager.nickname;
                        clientManagerNum = String.valueOf(manager.fk_numFuncionario);
                    }
                }

                Fragment fragment = new VirtualGymSendNewNotificationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("clientManager", clientManager);
                bundle.putString("clientManagerNum", clientManagerNum);
                // changeDest is passed as false together with the chosen recipient and number.
                bundle.putBoolean("changeDest", false);
                fragment.setArguments(bundle);

                mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, fragment);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the static reference when the fragment comes back to the foreground, since
        // onDetach may have cleared it.
        virtualGymChooseFoodPlanFragment = this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        virtualGymChooseFoodPlanFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to container.
        View view = inflater.inflate(R.layout.choose_trainning_plan, container, false);
        mainActivity = (MainActivity) getActivity();
        // importarAssets must come before the request so customProgres, prefs and the views exist
        // when the handler runs.
        importarAssets(view);
        getHistoricalOfFoodPlanByClient(true);
        virtualGymChooseFoodPlanFragment = this;
        return view;
    }

    /**
     * Sends the stored client number with a limit parameter of 5, turns the active and expired
     * arrays of a successful reply into FoodPlanInfo lists and draws them; every failure path ends
     * in a dialog. The progress overlay is shown only when showProgress is true, but every
     * callback hides it.
     */
    public void getHistoricalOfFoodPlanByClient(Boolean showProgress) {
        if (showProgress) {
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        }
        RequestParams params = new RequestParams();
        // numSocio is stored as a string and sent as an integer.
        params.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
        params.put("limit", 5);
        // The shared static RestClient token is overwritten with the stored one before each call.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiNutritionMonthlyPlan.php?method=getHistoricalOfFoodPlanByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                customProgres.hideProgress();
                // The raw body is decoded as UTF-8 before JSON parsing.
                String responseStr = new String(response, StandardCharsets.UTF_8);
                try {
                    JSONObject returnedObject = new JSONObject(responseStr);
                    // Only a flag value of 1 counts as success; any other value takes the error
                    // dialog path.
                    if (Integer.valueOf(returnedObject.getInt("successGetHistoricalOfFoodPlanByClient")) == 1) {
                        if (active == null) {
                            active = new ArrayList<FoodPlanInfo>();
                            JSONArray activeJSON = returnedObject.getJSONArray("active");
                            for (int i = 0; i < activeJSON.length(); i++) {
                                JSONObject lineJson = activeJSON.getJSONObject(i);
                                // Each row maps ten JSON fields into the FoodPlanInfo constructor
                                // in this fixed order; a missing field throws JSONException and
                                // the catch below shows the generic error.
                                active.add(new FoodPlanInfo(lineJson.getInt("idPlanoAlimentar"), lineJson.getString("descricao"), lineJson.getString("dataInicio"), lineJson.getString("dataFim"), lineJson.getString("nickname"), lineJson.getString("observacoes"), lineJson.getInt("atual"), lineJson.getInt("lido"), lineJson.getInt("editado"), lineJson.getString("number")));
                                // Called once per plan id while loading; the adapter later looks
                                // up FoodPlanInfo.img by the same id and falls back to a default
                                // image when no entry is found.
                                FoodPlanInfo.associateImagetoFoodPlan(lineJson.getInt("idPlanoAlimentar"), mainActivity);
                            }
                        }
                        if (expired == null) {
                            expired = new ArrayList<FoodPlanInfo>();
                            // Reads the expired array; the local name is reused from the active
                            // loop.
                            JSONArray activeJSON = returnedObject.getJSONArray("expired");
                            for (int i = 0; i < activeJSON.length(); i++) {
                                JSONObject lineJson = activeJSON.getJSONObject(i);
                                expired.add(new FoodPlanInfo(lineJson.getInt("idPlanoAlimentar"), lineJson.getString("descricao"), lineJson.getString("dataInicio"), lineJson.getString("dataFim"), lineJson.getString("nickname"), lineJson.getString("observacoes"), lineJson.getInt("atual"), lineJson.getInt("lido"), lineJson.getInt("editado"), lineJson.getString("number")));
                                FoodPlanInfo.associateImagetoFoodPlan(lineJson.getInt("idPlanoAlimentar"), mainActivity);
                            }
                        }
                        // Reached whether or not the lists were just built, and both are non-null
                        // here, which setLayout relies on.
                        setLayout();
                    } else {
                        // A server-supplied title and message are shown only when both keys exist;
                        // otherwise a fixed food plan title and a generic message are used.
                        if (returnedObject.has("title") && returnedObject.has("message")) {
                            LayoutUtilities.CustomDialog customDiag = new LayoutUtilities.CustomDialog(mainActivity, returnedObject.getString("title"), returnedObject.getString("message"));
                            customDiag.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        } else {
                            LayoutUtilities.CustomDialog customDiag = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.title_Plano_Alimentar), mainActivity.getSafeString(R.string.trainning_history_3));
                            customDiag.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body gets the same generic dialog as an unsuccessful flag
                    // without a server message.
                    e.printStackTrace();
                    LayoutUtilities.CustomDialog customDiag = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.title_Plano_Alimentar), mainActivity.getSafeString(R.string.trainning_history_3));
                    customDiag.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network or HTTP errors show the no-communication dialog and leave the lists
                // untouched, so a later call can still fill them.
                customProgres.hideProgress();
                LayoutUtilities.CustomDialog customDiag = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customDiag.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    /**
     * Rebuilds the content from scratch: removeAllViews first keeps repeated calls from stacking
     * sections. Active plans come first, then expired ones, each only when its list is non-empty.
     */
    private void setLayout() {
        linearLayoutMainContent.removeAllViews();

        if (active.size() > 0) {
            // The last argument is true when either list holds more than five plans.
            createView(mainActivity.getSafeString(R.string.active_plans), active, 1, active.size() > 5 || expired.size() > 5);
        }
        if (expired.size() > 0) {
            createView(mainActivity.getSafeString(R.string.de_active_plans), expired, 2, active.size() > 5 || expired.size() > 5);
        }

        // The empty-state view shows only when both lists are empty; for example 0 active and 2
        // expired plans hide it.
        relativeLayoutNoGoal.setVisibility(active.size() == 0 && expired.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Inflates one titled section with its own horizontal RecyclerView and appends it to
     * linearLayoutMainContent; order is 1 for the active section and 2 for the expired one, and it
     * becomes the adapter's type.
     */
    private void createView(String typeName, ArrayList<FoodPlanInfo> sort, int order, boolean seeAll) {
        View viewInflated = LayoutInflater.from(mainActivity.getApplicationContext()).inflate(R.layout.choose_food_plan_row, null);
        // Top padding is 20dp for the first section on screen, which is the active one, or the
        // expired one when there are no active plans; an expired section below active plans gets
        // 5dp.
        viewInflated.setPadding(0, order == 1 || active.size() == 0 ? LayoutUtilities.dp2px(mainActivity, 20) : LayoutUtilities.dp2px(mainActivity, 5), 0, 0);
        TextView textViewTypeName = (TextView) viewInflated.findViewById(R.id.textViewTypeName);
        textViewTypeName.setText(typeName);
        textViewTypeName.setTypeface(ResourcesCompat.getFont(mainActivity, R.font.inter_bold));

        TextView textViewSeeAll = (TextView) viewInflated.findViewById(R.id.textViewSeeAll);
        textViewSeeAll.setText(mainActivity.getSafeString(R.string.choose_trainning_plan_1));
        // The see-all link opens the full history screen however many plans the section holds.
        textViewSeeAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VirtualGymSeeAllFoodPlanFragment fragment = new VirtualGymSeeAllFoodPlanFragment();
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.hist_food_plan_label), false, fragment);
            }
        });

        RecyclerView listViewFilterCategories = (RecyclerView) viewInflated.findViewById(R.id.listViewFilterCategories);
        List<FoodPlanInfo> tmpSort = new ArrayList<FoodPlanInfo>();
        // Caps the strip at six slots: with 8 plans n is 6, giving plans 0 to 4 plus a no-argument
        // FoodPlanInfo at index 5; with 5 or fewer plans n equals the size and no extra slot is
        // added.
        int n = sort.size() > 5 ? 6 : sort.size();
        for (int i = 0; i < n; i++) {
            // Index 5 exists only when the list has more than five plans, so the sixth plan itself
            // is never shown in the strip; that slot holds the extra item instead.
            if (i == 5) {
                tmpSort.add(new FoodPlanInfo());
            } else {
                tmpSort.add(sort.get(i));
            }
        }
        // Horizontal and not reversed, so index 0 sits at the start edge.
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(mainActivity.getApplicationContext(), RecyclerView.HORIZONTAL, false);
        listViewFilterCategories.setAdapter(new CustomHorizontalAdapter(layoutManager1, tmpSort, order));
        listViewFilterCategories.setLayoutManager(layoutManager1);

        linearLayoutMainContent.addView(viewInflated);
    }

    /**
     * Binds one card per FoodPlanInfo; type 1 draws the active styling and any other value the
     * expired styling.
     */
    class CustomHorizontalAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        LinearLayoutManager linearLayoutManager;
        List<FoodPlanInfo> items;
        int type;

        public CustomHorizontalAdapter(LinearLayoutManager linearLayoutManager, List<FoodPlanInfo> items, int type) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
            this.type = type;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent supplies layout params for the block, but the view is not attached;
            // RecyclerView adds it itself.
            View view = LayoutInflater.from(mainActivity.getApplicationContext()).inflate(R.layout.choose_food_plan_block, parent, false);
            return new ViewHolderFilters(view);
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters viewHolder, int i) {
            // Holders are reused, so every view state changed below is set again on each bind
            // rather than left over from an earlier item.
            final FoodPlanInfo item = items.get(i);

            View cardView1;
            // An item with a null idPlanoAlimentar is drawn as the see-all tile, so its margins go
            // on that tile instead of the main card.
            if (item.idPlanoAlimentar == null) {
                cardView1 = viewHolder.relativeLayoutSecondContent;
            } else {
                cardView1 = viewHolder.cardViewMain;
            }

            // The first item gets 20dp at its start and 5dp at its end, the last 5dp and 10dp, the
            // rest 5dp on both sides; a strip with one item takes the first-item case. The cast
            // expects the card's parent to be a RelativeLayout.
            if (i == 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView1.getLayoutParams();
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 20), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
                cardView1.setLayoutParams(params);
            } else if (i + 1 == getItemCount()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView1.getLayoutParams();
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 10), 0);
                cardView1.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView1.getLayoutParams();
                params.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
                cardView1.setLayoutParams(params);
            }

            // All four content panels are hidden before the one for this item is shown, so a
            // recycled holder never shows two.
            viewHolder.relativeLayoutFourthContent.setVisibility(View.GONE);
            viewHolder.relativeLayoutThirdContent.setVisibility(View.GONE);
            viewHolder.relativeLayoutSecondContent.setVisibility(View.GONE);
            viewHolder.relativeLayoutMainContent.setVisibility(View.GONE);

            if (item.idPlanoAlimentar == null) {
                viewHolder.relativeLayoutSecondContent.setVisibility(View.VISIBLE);
                // The tile has its own click listener that opens the history screen.
                viewHolder.relativeLayoutSecondContent.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        VirtualGymSeeAllFoodPlanFragment fragment = new VirtualGymSeeAllFoodPlanFragment();
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.hist_food_plan_label), false, fragment);
                    }
                });
            } else {
                viewHolder.relativeLayoutMainContent.setVisibility(View.VISIBLE);

                // FoodPlanInfo.img maps plan ids to drawable resource ids; plans without an entry
                // use foodplanimage.
                if (FoodPlanInfo.img.containsKey(item.idPlanoAlimentar)) {
                    viewHolder.imageViewBackground.setImageResource(FoodPlanInfo.img.get(item.idPlanoAlimentar));
                } else {
                    viewHolder.imageViewBackground.setImageResource(R.drawable.foodplanimage);
                }

                // The expired overlay image shows only in the expired strip, and the dark overlay
                // drawable differs between the two strips.
                if (type == 1) {
                    viewHolder.imageViewBackgroundExpired.setVisibility(View.GONE);
                    viewHolder.imageViewBackground.setVisibility(View.VISIBLE);
                    viewHolder.imageViewBackgroundBlack.setImageResource(R.drawable.overlay_exercise_img_2);
                } else {
                    viewHolder.imageViewBackgroundExpired.setVisibility(View.VISIBLE);
                    viewHolder.imageViewBackground.setVisibility(View.VISIBLE);
                    viewHolder.imageViewBackgroundBlack.setImageResource(R.drawable.overlay_exercise_img_4);
                }

                // Dates are reformatted from the database form to dd-MM-yyyy; a stored string that
                // does not match the pattern is shown unchanged.
                try {
                    viewHolder.textViewDatesIni.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(item.dataInicio)));
                } catch (ParseException e) {
                    viewHolder.textViewDatesIni.setText(item.dataInicio);
                }
                try {
                    viewHolder.textViewDatesFin.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(item.dataFim)));
                } catch (ParseException e) {
                    viewHolder.textViewDatesFin.setText(item.dataFim);
                }
                viewHolder.textViewObjective.setText(item.getFoodPlanTitle(mainActivity, false));
                viewHolder.textViewProf.setText(item.nickname);
            }

            // Tapping anywhere on the card stores this item's id in
            // LoginUtilities.fk_idPlanoAlimentar before closing all fragments and reloading to the
            // food plan menu entry.
            viewHolder.vi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LoginUtilities.fk_idPlanoAlimentar = item.idPlanoAlimentar;
                    mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, MenuTitles.title_Plano_Alimentar);
                }
            });

            // Picks one badge by precedence: a current plan (atual not 0) wins regardless of
            // dates; otherwise an unread plan (lido 0) whose period contains now gets the new
            // badge when editado is 0 or the edited badge when editado is 1; anything else hides
            // the badge. For example, atual 0, lido 0 and editado 1 inside the period shows the
            // edited label.
            try {
                Date dataInicio = simpleDateFormatDataBase.parse(item.dataInicio);
                Date dataFim = simpleDateFormatDataBase.parse(item.dataFim);
                // The checks below use strict after and before, so a plan whose start or end
                // equals now to the millisecond gets neither the new nor the edited badge.
                Date now = new Date();

                if (item.atual != 0) {
                    // The current plan gets 3dp padding on every side and a 2dp corner radius,
                    // while the other states use no padding and 5dp.
                    viewHolder.relativeLayoutMainContent.setPadding(LayoutUtilities.dp2px(mainActivity, 3), LayoutUtilities.dp2px(mainActivity, 3), LayoutUtilities.dp2px(mainActivity, 3), LayoutUtilities.dp2px(mainActivity, 3));
                    viewHolder.cardViewMain2.setRadius(LayoutUtilities.dp2px(mainActivity, 2));
                    viewHolder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);
                    // Each badge child is cast to ImageView; the one with id imageViewNewPlanImg
                    // gets the state icon and every other child the state's background color. A
                    // child that is not an ImageView throws on the cast and is skipped by the
                    // empty catch.
                    for (int i2 = 0; i2 < viewHolder.relativeLayoutNewPlan.getChildCount(); i2++) {
                        try {
                            ImageView currentChild = (ImageView) viewHolder.relativeLayoutNewPlan.getChildAt(i2);
                            if (currentChild.getId() == R.id.imageViewNewPlanImg) {
                                currentChild.setImageResource(R.drawable.icon_play_white);
                            } else {
                                currentChild.setBackgroundColor(Color.parseColor("#00C873"));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    viewHolder.textViewState.setVisibility(View.VISIBLE);
                    viewHolder.textViewState.setText(mainActivity.getSafeString(R.string.current_plan_label).toUpperCase(VirtualGymMainLoginActivity.getMyLocale()));
                } else if (now.after(dataInicio) && now.before(dataFim) && item.lido == 0 && item.editado == 0) {
                    viewHolder.relativeLayoutMainContent.setPadding(0, 0, 0, 0);
                    viewHolder.cardViewMain2.setRadius(LayoutUtilities.dp2px(mainActivity, 5));
                    viewHolder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);
                    for (int i2 = 0; i2 < viewHolder.relativeLayoutNewPlan.getChildCount(); i2++) {
                        try {
                            ImageView currentChild = (ImageView) viewHolder.relativeLayoutNewPlan.getChildAt(i2);
                            if (currentChild.getId() == R.id.imageViewNewPlanImg) {
                                currentChild.setImageResource(R.drawable.icon_new_tp);
                            } else {
                                currentChild.setBackgroundColor(Color.parseColor("#D42042"));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    viewHolder.textViewState.setVisibility(View.VISIBLE);
                    viewHolder.textViewState.setText(mainActivity.getSafeString(R.string.new_plan_label).toUpperCase(VirtualGymMainLoginActivity.getMyLocale()));
                } else if (now.after(dataInicio) && now.before(dataFim) && item.lido == 0 && item.editado == 1) {
                    viewHolder.relativeLayoutMainContent.setPadding(0, 0, 0, 0);
                    viewHolder.cardViewMain2.setRadius(LayoutUtilities.dp2px(mainActivity, 5));
                    viewHolder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);
                    for (int i2 = 0; i2 < viewHolder.relativeLayoutNewPlan.getChildCount(); i2++) {
                        try {
                            ImageView currentChild = (ImageView) viewHolder.relativeLayoutNewPlan.getChildAt(i2);
                            if (currentChild.getId() == R.id.imageViewNewPlanImg) {
                                currentChild.setImageResource(R.drawable.icon_edited_tp);
                            } else {
                                currentChild.setBackgroundColor(Color.parseColor("#F8BC09"));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    viewHolder.textViewState.setVisibility(View.VISIBLE);
                    viewHolder.textViewState.setText(mainActivity.getSafeString(R.string.edited_plan_label).toUpperCase(VirtualGymMainLoginActivity.getMyLocale()));
                } else {
                    viewHolder.relativeLayoutMainContent.setPadding(0, 0, 0, 0);
                    viewHolder.cardViewMain2.setRadius(LayoutUtilities.dp2px(mainActivity, 5));
                    viewHolder.relativeLayoutNewPlan.setVisibility(View.GONE);
                    // INVISIBLE rather than GONE keeps the label's space, so cards with and
                    // without a badge keep the same layout.
                    viewHolder.textViewState.setVisibility(View.INVISIBLE);
                }
            } catch (Exception ex) {
                // Any exception in this block, including a date that fails to parse, skips the
                // badge styling for this item after printing the trace.
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the trimmed list built by createView, so at most six.
            return items.size();
        }
    }

    /**
     * Looks up every child view of a block once when the holder is created, so binding only sets
     * values; vi is the item root and carries the open-plan click listener.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View vi;
        CardView cardViewMain2;
        CardView cardViewMain;
        RelativeLayout relativeLayoutMainContent;
        RelativeLayout relativeLayoutSecondContent;
        RelativeLayout relativeLayoutThirdContent;
        RelativeLayout relativeLayoutFourthContent;
        RelativeLayout relativeLayoutNewPlan;
        ImageView imageViewBackground;
        ImageView imageViewBackgroundExpired;
        ImageView imageViewBackgroundBlack;

        TextView textViewObjective;
        TextView textViewDatesIni;
        TextView textViewDatesFin;
        TextView textViewProf;
        TextView textViewState;

        public ViewHolderFilters(View view) {
            super(view);
            vi = view;
            cardViewMain = (CardView) vi.findViewById(R.id.cardViewMain);
            cardViewMain2 = (CardView) vi.findViewById(R.id.cardViewMain2);
            relativeLayoutMainContent = (RelativeLayout) vi.findViewById(R.id.relativeLayoutMainContent);
            relativeLayoutSecondContent = (RelativeLayout) vi.findViewById(R.id.relativeLayoutSecondContent);
            relativeLayoutThirdContent = (RelativeLayout) vi.findViewById(R.id.relativeLayoutThirdContent);
            relativeLayoutFourthContent = (RelativeLayout) vi.findViewById(R.id.relativeLayoutFourthContent);
            relativeLayoutNewPlan = (RelativeLayout) vi.findViewById(R.id.relativeLayoutNewPlan);
            imageViewBackground = (ImageView) vi.findViewById(R.id.imageViewBackground);
            imageViewBackgroundExpired = (ImageView) vi.findViewById(R.id.imageViewBackgroundExpired);
            imageViewBackgroundBlack = (ImageView) vi.findViewById(R.id.imageViewBackgroundBlack);

            textViewObjective = (TextView) vi.findViewById(R.id.textViewObjective);
            textViewDatesIni = (TextView) vi.findViewById(R.id.textViewDatesIni);
            textViewDatesFin = (TextView) vi.findViewById(R.id.textViewDatesFin);
            textViewProf = (TextView) vi.findViewById(R.id.textViewProf);
            textViewState = (TextView) vi.findViewById(R.id.textViewState);
        }
    }
}

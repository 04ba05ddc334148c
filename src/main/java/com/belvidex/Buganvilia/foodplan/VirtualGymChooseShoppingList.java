/*
 * Loads the signed-in member's food plans that have shopping lists from a REST endpoint and shows
 * them as cards in a RecyclerView, under up to three section headings (current, active, inactive).
 * onCreateView binds the views and starts the request. The success handler does one of three
 * things: it asks for a new access token and waits for onTokenChange to run the request again, it
 * fills items and attaches a fresh adapter, or it shows an empty state whose button opens a
 * message to a manager. Tapping a card stores it in beingEdited and opens the shopping-list
 * fragment. A later receiveData call writes new purchase counts into that stored card and redraws
 * the list.
 */
package com.belvidex.Buganvilia.foodplan;

import static com.belvidex.Buganvilia.library.LayoutUtilities.dp2px;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomProgressDialog;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.Receiver;
import com.belvidex.Buganvilia.notifications.VirtualGymSendNewNotificationFragment;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so it can be told, through onTokenChange, when a requested token
 * regeneration ends, and Receiver so receiveData can update the card that was opened.
 */
public class VirtualGymChooseShoppingList extends Fragment implements TokenObserver, Receiver {

    /**
     * Shared progress dialog instance, shown when a fetch starts and hidden at the start of both
     * the success and failure handlers.
     */
    private CustomProgressDialog customProgres;
    MainActivity mainActivity;
    SharedPreferences prefs;
    RecyclerView recyclerView;
    CustomAdapter adapter;
    /**
     * The adapter reads this outer field directly by position, so each fetch's new list is what
     * the adapter sees.
     */
    ArrayList<Item> items;
    Button buttonSendNotification;
    RelativeLayout relativeLayoutNoGoal;
    TextView textViewNoGoals;

    @Override
    public void receiveData(String data) {
        // There is nothing to update unless a card was tapped and an adapter exists. beingEdited
        // is cleared afterwards in every case, so a later call can never write into a card opened
        // earlier.
        if (data != null && beingEdited != null && adapter != null) {
            try {
                // Expects an object with comprados, total and perc. If a key is missing, getInt or
                // getString throws, the trace is printed, and any fields already assigned stay
                // changed.
                JSONObject resposta = new JSONObject(data);
                beingEdited.comprados = resposta.getInt("comprados");
                beingEdited.total = resposta.getInt("total");
                beingEdited.perc = resposta.getString("perc");
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        beingEdited = null;
    }

    /**
     * One card's data, taken from one element of the server array. The constructor never sets
     * mainLabel; it is filled in at bind time with the heading text, so the card keeps its heading
     * when it is bound again.
     */
    class Item {
        int idPlanoAlimentar;
        String descricao, dateRegisto, dataUltimaAlteracao, nickname, perc, mainLabel;
        int atual, comprados, total;
        int expired;

        public Item(int idPlanoAlimentar, String descricao, String dateRegisto,
                    String dataUltimaAlteracao, String nickname, int atual, int comprados,
                    int total, String perc, int expired) {
            this.idPlanoAlimentar = idPlanoAlimentar;
            this.descricao = descricao;
            this.dateRegisto = dateRegisto;
            this.dataUltimaAlteracao = dataUltimaAlteracao;
            this.nickname = nickname;
            this.atual = atual;
            this.comprados = comprados;
            this.total = total;
            this.perc = perc;
            this.expired = expired;
        }
    }

    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        LinearLayoutManager linearLayoutManager;
        SimpleDateFormat simpleDateFormatDataBase, simpleDateFormatDisplay;
        /**
         * Record which of the three headings has already been given to a card. They live as long
         * as the adapter, and setLayout builds a new adapter on every fetch, so they reset with
         * each new list.
         */
        Boolean mainLabel1Added = false, mainLabel2Added = false, mainLabel3Added = false;

        public CustomAdapter(LinearLayoutManager linearLayoutManager) {
            this.linearLayoutManager = linearLayoutManager;
            // The first pattern parses server timestamps such as "2023-04-05 14:30:00". The second
            // formats them for display as "05-04-2023".
            simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
            simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create Vi frame
            View vi = LayoutInflater.from(mainActivity.getApplicationContext()).inflate(R.layout.choose_shopping_list_item, parent, false);
            // Return ViewHolder
            return new ViewHolder(vi);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

            final Item item = items.get(position);

            // Only the first card gets top padding and only the last gets bottom padding. Every
            // other card is set to zero explicitly, because a recycled view may still carry
            // padding from an edge position.
            viewHolder.vi.setPadding(
                    0,
                    position == 0 ? dp2px(mainActivity, 10) : 0,
                    0,
                    position == items.size() - 1 ? dp2px(mainActivity, 20) : 0
            );

            viewHolder.textViewDescricao.setText(item.descricao);
            try {
                // If the text does not parse, the raw server string is shown instead of the
                // formatted date.
                Date date = simpleDateFormatDataBase.parse(item.dateRegisto);
                viewHolder.textViewDataRegisto.setText(simpleDateFormatDisplay.format(date));
            } catch (ParseException e) {
                viewHolder.textViewDataRegisto.setText(item.dateRegisto);
            }
            viewHolder.textViewProf.setText(String.format("%s%s", mainActivity.getSafeString(R.string.label_nutricionista), item.nickname));

            try {
                Date date = simpleDateFormatDataBase.parse(item.dataUltimaAlteracao);
                viewHolder.textViewDataAlteracao.setText(mainActivity.getSafeString(R.string.last_update_label) + " " + simpleDateFormatDisplay.format(date));
            } catch (ParseException e) {
                viewHolder.textViewDataAlteracao.setText(mainActivity.getSafeString(R.string.last_update_label) + " " + item.dataUltimaAlteracao);
            }

            // Treats the literal text "null", which getString returns for a JSON null, as "no last
            // change". The row is then hidden, and the fallback text set above is never seen.
            viewHolder.textViewDataAlteracao.setVisibility(item.dataUltimaAlteracao.equals("null") ? View.GONE : View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.linearLayoutRight.getLayoutParams();
            // Bottom-aligns the right column with whichever text line is the last one visible, so
            // it does not line up with a hidden row.
            params.addRule(RelativeLayout.ALIGN_BOTTOM, item.dataUltimaAlteracao.equals("null") ? R.id.textViewProf : R.id.textViewDataAlteracao);
            viewHolder.linearLayoutRight.setLayoutParams(params);

            // The percentage text only appears once at least one item has been bought.
            viewHolder.relativeLayoutPerc.setVisibility(item.comprados == 0 ? View.GONE : View.VISIBLE);
            viewHolder.textViewPerc.setText(item.perc);

            // The float divisor keeps the fraction from truncating to 0. For example, 3 bought out
            // of 8 gives 0.375 × 100 = 37.5, which casts to 37 and falls in the yellow band. With
            // 0 of 0, the result is NaN, which casts to 0.
            int perc = (int) (item.comprados / (float) item.total * 100);
            viewHolder.progressBar.setProgress(perc);

            Drawable drawable;
            // The upper bounds are inclusive: 30 is grey, 31 to 70 is yellow, and 71 and above is
            // green.
            if (perc <= 30) {
                // 0-30%
                drawable = getResources().getDrawable(R.drawable.progress_bar_style_grey);
            } else if (perc <= 70) {
                // 30-70%
                drawable = getResources().getDrawable(R.drawable.progress_bar_style_yellow);
            } else {
                // >70%
                drawable = getResources().getDrawable(R.drawable.progress_bar_style_green);
            }
            viewHolder.progressBar.setProgressDrawable(drawable);

            // Uses the same thresholds as the bar drawable, so the number's color always matches
            // the bar.
            viewHolder.textViewPerc.setTextColor(perc <= 30 ? Color.parseColor("#D2d2d2") : perc <= 70 ? Color.parseColor("#FAD20F") : Color.parseColor("#00C873"));
            viewHolder.textViewPercChar.setTextColor(perc <= 30 ? Color.parseColor("#D2d2d2") : perc <= 70 ? Color.parseColor("#FAD20F") : Color.parseColor("#00C873"));

            // Label title
            viewHolder.textViewMainTitle.setPadding(0, position == 0 ? dp2px(mainActivity, 15) : dp2px(mainActivity, 8), 0, dp2px(mainActivity, 2));
            // Each heading goes to the first card bound that qualifies: atual > 0 for the
            // current-list heading, expired == 0 for active, expired == 1 for inactive. Cards are
            // bound from the top as the list scrolls, so with rows [atual 1, expired 0, expired 0,
            // expired 1], headings land on rows 0, 1 and 3. The first branch is checked first, so
            // a current card takes that heading even when it is also active.
            if (!mainLabel1Added && item.atual > 0) {
                viewHolder.textViewMainTitle.setVisibility(View.VISIBLE);
                item.mainLabel = mainActivity.getSafeString(R.string.current_list_buy_label);
                viewHolder.textViewMainTitle.setText(item.mainLabel);
                mainLabel1Added = true;
            } else if (!mainLabel2Added && item.expired == 0) {
                viewHolder.textViewMainTitle.setVisibility(View.VISIBLE);
                item.mainLabel = mainActivity.getSafeString(R.string.active_plans);
                viewHolder.textViewMainTitle.setText(item.mainLabel);
                mainLabel2Added = true;
            } else if (!mainLabel3Added && item.expired == 1) {
                viewHolder.textViewMainTitle.setVisibility(View.VISIBLE);
                item.mainLabel = mainActivity.getSafeString(R.string.de_active_plans);
                viewHolder.textViewMainTitle.setText(item.mainLabel);
                mainLabel3Added = true;
            } else {
                // A card that received a heading on an earlier bind shows it again. Any other card
                // hides the title, because a recycled holder may still show a previous card's
                // heading.
                if (item.mainLabel != null) {
                    viewHolder.textViewMainTitle.setVisibility(View.VISIBLE);
                    viewHolder.textViewMainTitle.setText(item.mainLabel);
                } else {
                    viewHolder.textViewMainTitle.setVisibility(View.GONE);
                }
            }
            // The tapped card is remembered so receiveData can refresh its counts. Its id and
            // description travel to the shopping-list fragment in the arguments bundle.
            viewHolder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    beingEdited = item;
                    Fragment fragment = new VirtualGymShoppingList();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("idPlanoAlimentar", item.idPlanoAlimentar);
                    bundle.putString("descricao", item.descricao);
                    fragment.setArguments(bundle);
                    mainActivity.changeFragment(MenuTitles.title_Lista_Compras, false, fragment);
                }
            });

            // Expired plans use the alternative background, light text and the other arrow. The
            // padding is set again after setBackgroundResource because a drawable background can
            // replace the view's padding.
            viewHolder.relativeLayoutMain.setBackgroundResource(item.expired == 0 ? R.drawable.shadow_border_14 : R.drawable.shadow_border_6);
            viewHolder.relativeLayoutMain.setPadding(
                    dp2px(mainActivity, 20),
                    dp2px(mainActivity, 15),
                    dp2px(mainActivity, 20),
                    dp2px(mainActivity, 17)
            );
            viewHolder.textViewDescricao.setTextColor(Color.parseColor(item.expired == 0 ? "#000000" : "#FFFFFF"));
            viewHolder.textViewDataRegisto.setTextColor(item.expired == 0 ? Color.parseColor("#6E6E6E") : Color.parseColor("#D2D2D2"));
            viewHolder.textViewProf.setTextColor(item.expired == 0 ? Color.parseColor("#6E6E6E") : Color.parseColor("#D2D2D2"));
            viewHolder.textViewDataAlteracao.setTextColor(item.expired == 0 ? Color.parseColor("#6E6E6E") : Color.parseColor("#D2D2D2"));
            viewHolder.imageViewArrow.setImageResource(item.expired == 0 ? R.drawable.direita_110 : R.drawable.direita_235);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Looks up each child view once when a row layout is inflated, so binding does not search the
     * view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View vi;
        TextView textViewDescricao, textViewDataRegisto, textViewProf, textViewDataAlteracao, textViewMainTitle, textViewPerc, textViewPercChar;
        RelativeLayout relativeLayoutPerc, relativeLayoutMain;
        ImageView imageViewArrow;
        LinearLayout linearLayoutRight;
        ProgressBar progressBar;

        public ViewHolder(View v) {
            super(v);
            vi = v;
            textViewDescricao = (TextView) v.findViewById(R.id.textViewDescricao);
            textViewDataRegisto = (TextView) v.findViewById(R.id.textViewDataRegisto);
            textViewProf = (TextView) v.findViewById(R.id.textViewProf);
            textViewDataAlteracao = (TextView) v.findViewById(R.id.textViewDataAlteracao);
            textViewMainTitle = (TextView) v.findViewById(R.id.textViewMainTitle);
            relativeLayoutPerc = (RelativeLayout) v.findViewById(R.id.relativeLayoutPerc);
            textViewPerc = (TextView) v.findViewById(R.id.textViewPerc);
            textViewPercChar = (TextView) v.findViewById(R.id.textViewPercChar);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            relativeLayoutMain = (RelativeLayout) v.findViewById(R.id.relativeLayoutMain);
            imageViewArrow = (ImageView) v.findViewById(R.id.imageViewArrow);
            linearLayoutRight = (LinearLayout) v.findViewById(R.id.linearLayoutRight);
        }
    }

    /**
     * mainActivity and customProgres must be assigned before importarAssets and the fetch, because
     * both use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.choose_shopping_list, container, false);
        mainActivity = (MainActivity) getActivity();
        customProgres = CustomProgressDialog.getInstance();
        importarAssets(v);
        getFoodPlansWithShoppingList();
        return v;
    }

    public void importarAssets(View v) {
        // These preferences supply numSocio and accessToken to the fetch.
        this.prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        buttonSendNotification = (Button) v.findViewById(R.id.buttonSendNotification);
        relativeLayoutNoGoal = (RelativeLayout) v.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = (TextView) v.findViewById(R.id.textViewNoGoals);
        textViewNoGoals.setText(R.string.no_shopping_list);
    }

    /**
     * Set to 1 only when the server rejected a fetch by status. onTokenChange then repeats the
     * fetch once and clears it.
     */
    private Integer requestToReload = null;

    private Subject mAccessTokenUtilities;

    @Override
    public void onTokenChange(Integer status) {
        // Status 1 continues, reloading if a reload was requested. Any other status logs the user
        // out. Clearing the flag stops later token notifications from fetching again.
        if (status == 1) {
            if(requestToReload != null && requestToReload == 1){
                getFoodPlansWithShoppingList();
            }
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }

    Item beingEdited;

    private void getFoodPlansWithShoppingList() {
        // Starts a new list for every fetch, so a reload never keeps cards from the previous
        // response.
        items = new ArrayList<>();
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RequestParams params = new RequestParams();
        // numSocio must be stored as a numeric string. With the empty default, parseInt throws
        // before any request is sent.
        params.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
        // The stored token is placed in RestClient's static field before the request goes out.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiNutritionMonthlyPlan.php?method=getFoodPlansWithShoppingList", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headerArray, byte[] response) {
                customProgres.hideProgress();
                String resposta = new String(response, StandardCharsets.UTF_8);
                try {
                    JSONObject obj = new JSONObject(resposta);
                    // A body status outside 200–299 is handled as a token problem. The fragment
                    // registers as observer, marks a reload, asks for a new token, and returns
                    // without building the list.
                    if (obj.has("status") && (obj.getInt("status") < 200 || obj.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymChooseShoppingList.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Parsed a second time so the list is still built when the first block's parse
                // failed only on the status check.
                try {
                    JSONObject obj = new JSONObject(resposta);
                    if (Integer.valueOf(obj.getInt("successGetFoodPlansWithShoppingList")).intValue() == 1) {
                        if (obj.has("getFoodPlansWithShoppingList")) {
                            JSONArray array = obj.getJSONArray("getFoodPlansWithShoppingList");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject involvedObj = array.getJSONObject(i);
                                String descricao = involvedObj.getString("descricao");
                                // When the element has a number, a localized "plan N" label
                                // replaces the server description.
                                if (involvedObj.has("number")) {
                                    descricao = String.format(mainActivity.getSafeString(R.string.food_plan_number), involvedObj.getString("number"));
                                }
                                items.add(
                                        new Item(
                                                involvedObj.getInt("idPlanoAlimentar"),
                                                descricao,
                                                involvedObj.getString("dateRegisto"),
                                                involvedObj.getString("dataUltimaAlteracaoCompra"),
                                                involvedObj.getString("nickname"),
                                                involvedObj.getInt("atual"),
                                                involvedObj.getInt("comprados"),
                                                involvedObj.getInt("total"),
                                                involvedObj.getString("perc"),
                                                involvedObj.getInt("expired")
                                        )
                                );
                            }
                            // The adapter is only built when the array key is present. With the
                            // success flag but no array, items stays empty and the empty state
                            // below takes over.
                            setLayout();
                        }
                    }
                    // This code only ever makes the empty state visible; it is never hidden here.
                    // The button's listener is attached only in this case.
                    if (items.size() == 0) {
                        relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                        buttonSendNotification.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String clientManager = "";
                                String clientManagerNum = "";
                                // The manager at key 2 is preferred, then key 0. If neither
                                // exists, the message screen gets empty name and number strings.
                                if (LoginUtilities.allManagers.containsKey(2)) {
                                    LoginUtilities.Manager manager = LoginUtilities.allManagers.get(2);
                                    clientManager = manager.nickname;
                                    clientManagerNum = String.valueOf(manager.fk_numFuncionario);
                                } else if (LoginUtilities.allManagers.containsKey(0)) {
                                    LoginUtilities.Manager manager = LoginUtilities.allManagers.get(0);
                                    clientManager = manager.nickname;
                                    clientManagerNum = String.valueOf(manager.fk_numFuncionario);
                                }
                                Fragment fragment = new VirtualGymSendNewNotificationFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("clientManager", clientManager);
                                bundle.putString("clientManagerNum", clientManagerNum);
                                bundle.putBoolean("changeDest", false);
                                fragment.setArguments(bundle);
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, fragment);
                            }
                        });
                    }
                    // Any server response carrying both title and message shows that text in a
                    // dialog, whether or not cards were loaded.
                    if (obj.has("title") && obj.has("message")) {
                        CustomDialog mDialog = new CustomDialog(
                                mainActivity,
                                obj.getString("title"),
                                obj.getString("message")
                        );
                        mDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        mDialog.showDialog();
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing required key ends here with the generic
                    // no-communication dialog. Cards parsed before the failing element stay in
                    // items without an adapter being attached.
                    e.printStackTrace();
                    CustomDialog mDialog = new CustomDialog(
                            mainActivity,
                            mainActivity.getSafeString(R.string.no_comunication),
                            mainActivity.getSafeString(R.string.no_comunication_message)
                    );
                    mDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                    mDialog.showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headerArray, byte[] errorResponse, Throwable e) {
                // Network or HTTP failures hide the spinner and show the same no-communication
                // dialog as a parse error.
                customProgres.hideProgress();
                CustomDialog mDialog = new CustomDialog(
                        mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message)
                );
                mDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                mDialog.showDialog();
            }
        });
    }

    /**
     * A new adapter is created on every successful load, so the heading flags start fresh for the
     * new items list.
     */
    private void setLayout() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        adapter = new CustomAdapter(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }
}

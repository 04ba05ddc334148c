/*
 * Fetches the member's inquiries from the server and lists them in a RecyclerView, opening either
 * an answer form or a view of past answers when a row is tapped. Nothing loads in onCreateView:
 * getAllInquiryOfClientApp runs from updateAlways, from the scroll listener, or from onTokenChange
 * after a rejected request. It parses the response into inquiryList, and setAdapter copies that
 * into inquiryListFiltered, which the adapter reads. onBindViewHolder styles each row and
 * setRespondido picks its click action. itemToUpdate is set by openInquirieToAnswer so that update
 * and updateAlways can change that row after returning.
 */
package com.belvidex.Buganvilia.inquiries;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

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

public class VirtualGymInquiryHistory extends Fragment implements TokenObserver, Updatable{

    MainActivity mainActivity;

    /**
     * Shared progress-dialog instance, shown only on the first load and handed to the token
     * refresh when a request is rejected.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;

    //Assets

    private RelativeLayout relativeLayoutNoGoal;
    private RecyclerView recyclerView;
    private LinearLayout linearLayoutMain;

    private TextView textViewNoGoals;
    private Button buttonSendNotification;

    // date format
    private SimpleDateFormat simpleDateFormatDatabase;
    private SimpleDateFormat simpleDateFormatDisplay;
    private SimpleDateFormat simpleDateFormatDisplay2;

    private Subject mAccessTokenUtilities;
    /**
     * Set to 1 only when the list request is rejected; onTokenChange reloads only while it is 1,
     * then clears it.
     */
    private Integer requestToReload = null;
    /**
     * Preferences file holding the member number and access token used to build every request and
     * URL here.
     */
    private SharedPreferences prefs;

    //list
    private List<Inquiry> inquiryList;
    /**
     * List the adapter actually reads; setAdapter refills this same instance from inquiryList
     * after each load.
     */
    private List<Inquiry> inquiryListFiltered;
    CustomRecyclerViewAdapter adapter;

    /**
     * True while a list request is in flight, so the scroll listener does not start a second one.
     */
    public boolean isLoading = false;
    /**
     * Only the first load shows the blocking progress dialog; later reloads happen silently.
     */
    public boolean firstLoading = true;
    /**
     * Row last opened for answering; update stamps its answer time and updateAlways marks it read.
     */
    Inquiry itemToUpdate = null;



    /**
     * Needs mainActivity already assigned, because the preferences are read through it.
     */
    private void importAssests(View v){

        customProgres =  LayoutUtilities.CustomProgressDialog.getInstance();

        //SimpleDateFormats
        simpleDateFormatDatabase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        // Row format with three spaces between date and time. The database pattern drops its
        // seconds on the way to this display.
        simpleDateFormatDisplay2 = new SimpleDateFormat("dd-MM-yyyy   HH:mm", VirtualGymMainLoginActivity.getMyLocale());
        // Used only to check that an answer date parses when a deep-linked inquiry is opened.
        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm", VirtualGymMainLoginActivity.getMyLocale());


        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // assets
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

        relativeLayoutNoGoal = (RelativeLayout) v.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = (TextView) v.findViewById(R.id.textViewNoGoals);
        buttonSendNotification = (Button) v.findViewById(R.id.buttonSendNotification);
        linearLayoutMain = (LinearLayout) v.findViewById(R.id.linearLayoutMain);


    }



    /**
     * Only inflates and binds views; the list is filled later by getAllInquiryOfClientApp.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.list_inquiry_history, container,false);


        // Must precede importAssests, which reads preferences and fonts through this activity.
        mainActivity = (MainActivity) getActivity();



        importAssests(view);




        return view;


    }




    /**
     * Loads every inquiry for the stored member number and rebuilds the list. It also opens the
     * inquiry named by mainActivity.fk_idQuestionarios when that row arrives. A status outside
     * 200–299 hands off to the token refresh instead of parsing.
     */
    private void getAllInquiryOfClientApp(){

        if (firstLoading){
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message),true);
        }

        firstLoading = false;

        // Stops any fling so the scroll listener does not fire again while the data is being
        // replaced.
        recyclerView.stopScroll();
        isLoading = true;
        // A fresh list is built, and the rows on screen keep showing inquiryListFiltered until
        // setAdapter copies this in.
        inquiryList = new ArrayList<>();

        RequestParams params = new RequestParams();
        // Sends an empty member number if none is stored.
        params.put("numSocio",prefs.getString("numSocio", ""));

        // The stored token is copied into RestClient before the call so the request carries it.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");

        RestClient.get("apiInquiries.php?method=getAllInquiryOfClientApp", params, new AsyncHttpResponseHandler() {

            @Override

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseString = new String(responseBody, StandardCharsets.UTF_8);


                try {
                    JSONObject jo = new JSONObject(responseString);
                    if (jo.has("status")) {
                        // Outside 2xx, this fragment registers for token changes, flags a reload
                        // and asks for a new token. It then returns without hiding the progress
                        // dialog or clearing isLoading; the reload from onTokenChange later does
                        // both.
                        if (jo.getInt("status") < 200 || jo.getInt("status") > 299) {

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInquiryHistory.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity,mainActivity,customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }






                try {
                    JSONObject jo   = new JSONObject(responseString);

                    // The success flag arrives as a string; a non-numeric value throws and lands
                    // in the generic catch below.
                    int successGetAllInquiryOfClient = Integer.parseInt(jo.getString("successGetAllInquiryOfClient"));

                    // Title and message are read even on success, so a response lacking them shows
                    // the generic error instead of the list.
                    String title  =  jo.getString("title");
                    String message = jo.getString("message");

                    if (successGetAllInquiryOfClient == 1) {

                        JSONArray jArray = jo.getJSONArray("getAllInquiryOfClient");

                        for (int i = 0; i < jArray.length(); i++) {

                            JSONObject o = jArray.getJSONObject(i);

                            // inativo and message are optional and default to 0 and an empty
                            // string; every other field is required.
                            Inquiry inquiry = new Inquiry(
                                    o.getInt("idQuestionarios"),
                                    o.getString("dataResposta"),
                                    o.getInt("numSocio"),
                                    o.getInt("idTipoQuestionario"),
                                    o.getString("descricao"),
                                    o.getInt("statusLeituraCliente"),
                                    o.getString("nickname"),
                                    o.getString("dataRegisto"),
                                    o.has("inativo") ? o.getInt("inativo") : 0,
                                    o.has("message") ? o.getString("message") : ""

                            );


                            inquiryList.add(inquiry);


                            // Deep link: when a row's id matches, the field is cleared so the
                            // inquiry opens only once. A non-numeric value throws here, and the
                            // list is not shown.
                            if (mainActivity.fk_idQuestionarios != null){

                                int idModelo = Integer.parseInt(mainActivity.fk_idQuestionarios);

                                if (inquiry.idQuestionarios == idModelo){
                                    mainActivity.fk_idQuestionarios = null;
                                    // A JSON null read with getString comes back as the text
                                    // "null", which marks an unanswered inquiry.
                                    if(inquiry.dataResposta.equals("null")){
                                        openInquirieToAnswer(inquiry);
                                    } else {
                                        try {
                                            // The parse only validates the answer date; an answer
                                            // date that will not parse is treated as unanswered
                                            // and opens the form.
                                            String result = simpleDateFormatDisplay.format(simpleDateFormatDatabase.parse(inquiry.dataResposta));
                                            openInquirieAnswers(inquiry);
                                        } catch (ParseException e) {
                                            openInquirieToAnswer(inquiry);
                                        }
                                    }
                                }


                            }


                        }

                        // An empty array hides the list and the send button and shows the
                        // placeholder text instead.
                        if (jArray.length() == 0){
                            linearLayoutMain.setVisibility(View.GONE);
                            relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                            buttonSendNotification.setVisibility(View.GONE);
                            textViewNoGoals.setText(mainActivity.getSafeString(R.string.inquiry_9));
                        } else {
                            linearLayoutMain.setVisibility(View.VISIBLE);
                        }

                        // Called even for an empty result so the adapter reflects zero rows.
                        setAdapter();

                    } else {
                        // Server reported failure: its own title and message are shown.
                        new LayoutUtilities.CustomDialog(mainActivity, title, message).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }

                } catch (Exception  e) {
                    // Ocorreu um erro
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.inquiries_1), mainActivity.getSafeString(R.string.inquiries_2)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
                // Reached on success, server failure and parse errors alike, so the dialog and
                // isLoading are reset on all non-token paths.
                customProgres.hideProgress();
                isLoading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP failure shows the generic error and ends loading.
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.inquiries_1), mainActivity.getSafeString(R.string.inquiries_2)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
                isLoading = false;
            }

        });
    }

    /**
     * Copies inquiryList into the adapter's list. The first call creates the adapter, layout
     * manager and scroll listener; later calls just refresh the rows.
     */
    private void setAdapter(){
        if (inquiryListFiltered == null){
            inquiryListFiltered = new ArrayList<>();

        }

        inquiryListFiltered.clear();
        inquiryListFiltered.addAll(inquiryList);

        if (adapter == null){


            adapter  = new CustomRecyclerViewAdapter();
            recyclerView.setAdapter(adapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
            recyclerView.setLayoutManager(layoutManager); // set LayoutManager to RecyclerView


            try {
                recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // Acts as pull-to-refresh: a fling that settles with the first row visible
                        // reloads, unless a load is already running.
                        if (layoutManager.findFirstVisibleItemPosition() == 0 && newState == RecyclerView.SCROLL_STATE_SETTLING
                                && !isLoading) {

                            getAllInquiryOfClientApp();

                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                    }




                });
            } catch (Exception  e) {
                // Ocorreu um erro
            }

        } else{

            adapter.notifyDataSetChanged();

        }


    }

    class CustomRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        Context context;
        private final HashMap<Integer, String> arrayOfColor = new HashMap<>();


        /**
         * Both fonts are loaded once per adapter and reused in every bind.
         */
        Typeface bold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
        Typeface reg = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

        public CustomRecyclerViewAdapter() {

            this.context = (MainActivity) mainActivity;
        }

        /**
         * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
         * an item.
         * <p>
         * This new ViewHolder should be constructed with a new View that can represent the items
         * of the given type. You can either create a new View manually or inflate it from an XML
         * layout file.
         * <p>
         * The new ViewHolder will be used to display items of the adapter using
         * {@link #onBindViewHolder(ViewHolder, int, List)}. Since it will be re-used to display
         * different items in the data set, it is a good idea to cache references to sub views of
         * the View to avoid unnecessary {@link View#findViewById(int)} calls.
         *
         * @param parent   The ViewGroup into which the new View will be added after it is bound to
         *                 an adapter position.
         * @param viewType The view type of the new View.
         * @return A new ViewHolder that holds a View of the given view type.
         * @see #getItemViewType(int)
         * @see #onBindViewHolder(ViewHolder, int)
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater;

            layoutInflater = LayoutInflater.from(mainActivity);

            View v = layoutInflater.inflate(R.layout.item_list_inquiry_history, parent, false);



            ViewHolder vh = new ViewHolder(v);

            return vh;
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, final int p) {

            // Position indexes inquiryListFiltered, the same list getItemCount sizes.
            Inquiry item = inquiryListFiltered.get(p);


            // Only the last row gets 40 pixels of bottom padding; the others are set back to 0
            // because rows are recycled.
            holder.vi.setPadding(0,0,0, (p == inquiryListFiltered.size()-1) ? 40: 0 );

            holder.textViewTipoQuestionario.setText(item.descricao);


            // Active inquiries (inativo 0) get a bold date and black title; inactive ones get
            // regular text and grey.
            holder.textViewDataRegisto.setTypeface(item.inativo == 0 ? bold:reg);
            holder.textViewTipoQuestionario.setTextColor(Color.parseColor(item.inativo == 0 ? "#000000":"#969696"));

            // Unread: shows the unread label and hides both dates. The registration date is
            // INVISIBLE rather than GONE, so it keeps its space.
            if (item.statusLeituraCliente == 0){

                holder.textViewNaoLido.setVisibility(View.VISIBLE);
                holder.imageDataRegisto.setVisibility(View.GONE);
                holder.textViewDataRegisto.setVisibility(View.INVISIBLE);
                holder.imageDataResposta.setVisibility(View.GONE);
                holder.textViewDataResposta.setVisibility(View.GONE);
                holder.textViewTipoQuestionario.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                holder.textViewTipoQuestionario.setTypeface(item.inativo == 0 ? bold:reg);
                setRespondido(holder,false,item.inativo,item.message);

            } else {

                holder.textViewNaoLido.setVisibility(View.GONE);
                holder.imageDataRegisto.setVisibility(View.VISIBLE);
                holder.textViewDataRegisto.setVisibility(View.VISIBLE);

                // Read but unanswered: no answer date, and the tap opens the form.
                if(item.dataResposta.equals("null")){


                    holder.imageDataResposta.setVisibility(View.GONE);
                    holder.textViewDataResposta.setVisibility(View.GONE);
                    holder.textViewTipoQuestionario.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    holder.textViewTipoQuestionario.setTypeface(reg);
                    holder.textViewDataRegisto.setTypeface(item.inativo == 0 ? bold:reg);
                    setRespondido(holder,false,item.inativo,item.message);

                } else{

                    // Answered: shows the answer date in smaller, regular text.
                    holder.imageDataResposta.setVisibility(View.VISIBLE);
                    holder.textViewDataResposta.setVisibility(View.VISIBLE);
                    holder.textViewTipoQuestionario.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    holder.textViewTipoQuestionario.setTypeface(reg);
                    holder.textViewDataRegisto.setTypeface(reg);


                    // If the answer date fails to parse, the row falls back to the unanswered
                    // action.
                    try {
                        String formatToDisplay = simpleDateFormatDisplay2.format(simpleDateFormatDatabase.parse(item.dataResposta));
                        holder.textViewDataResposta.setText(formatToDisplay);
                        setRespondido(holder,true,item.inativo,item.message);
                    } catch (ParseException e) {
                        holder.textViewDataResposta.setText("");
                        setRespondido(holder,false,item.inativo,item.message);
                    }


                }


                // Registration date is formatted only for read rows; a bad value leaves it blank.
                try {
                    String formatToDisplay = simpleDateFormatDisplay2.format(simpleDateFormatDatabase.parse(item.dataRegisto));
                    holder.textViewDataRegisto.setVisibility(View.VISIBLE);
                    holder.textViewDataRegisto.setText(formatToDisplay);
                } catch (ParseException e) {
                    holder.textViewDataRegisto.setText("");

                }

            }
        }

        /**
         * Sets the row button and the whole row to one action. Inactive (inativo 1) is checked
         * first and wins over answered, showing a dialog with the message. Answered opens the
         * answers; anything else opens the form. Listeners are rebuilt on each bind because
         * holders are recycled.
         */
        public void setRespondido(ViewHolder holder ,Boolean respondido, int inativo,String message){

            View.OnClickListener openInquirieAnswers = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position is read at click time, not bind time. A holder no longer in
                        // the adapter yields -1, which throws and is ignored.
                        Inquiry item = inquiryListFiltered.get(holder.getAdapterPosition());
                        openInquirieAnswers(item);
                    } catch (Exception  e) {
                        // Ocorreu um erro
                    }

                }
            };

            View.OnClickListener openInquirieToAnswer = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Inquiry item = inquiryListFiltered.get(holder.getAdapterPosition());
                        openInquirieToAnswer(item);
                    } catch (Exception  e) {
                        // Ocorreu um erro
                    }
                }
            };

            View.OnClickListener messageAURL = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shows the message captured when the row was bound, with no title.
                    new LayoutUtilities.CustomDialog(mainActivity, "", message)
                            .setNegativeLabel(mainActivity.getString(R.string.settings_fragment_4), null).showDialog();

                }
            };

            if (inativo == 1){

                // Inactive rows show a transparent-backed icon, replacing any answer styling left
                // from a recycled row.
                holder.imageButtonResponder.setImageResource(R.drawable.quest_inativo_210);
                holder.imageButtonResponder.setBackgroundResource(R.drawable.transparent);

                holder.imageButtonResponder.setVisibility(View.VISIBLE);
                holder.imageButtonVerRespostas.setVisibility(View.GONE);
                holder.imageButtonResponder.setOnClickListener(messageAURL);

                holder.vi.setOnClickListener(messageAURL);

            } else if (respondido){

                holder.imageButtonResponder.setVisibility(View.GONE);
                holder.imageButtonVerRespostas.setVisibility(View.VISIBLE);
                holder.imageButtonVerRespostas.setOnClickListener(openInquirieAnswers);

                holder.vi.setOnClickListener(openInquirieAnswers);
            } else{

                // Restores the edit icon and circle background, since a recycled holder may still
                // carry the inactive look.
                holder.imageButtonResponder.setImageResource(R.drawable.editar_white);
                holder.imageButtonResponder.setBackgroundResource(R.drawable.circle_background_gym_color);

                holder.imageButtonResponder.setVisibility(View.VISIBLE);
                holder.imageButtonVerRespostas.setVisibility(View.GONE);
                holder.imageButtonResponder.setOnClickListener(openInquirieToAnswer);

                holder.vi.setOnClickListener(openInquirieToAnswer);
            }
        }

        /**
         * Returns the total number of items in the data set held by the adapter.
         *
         * @return The total number of items in this adapter.
         */
        @Override
        public int getItemCount() {
            return inquiryListFiltered.size();
        }
    }


    /**
     * Caches the row's sub-views once so binding avoids repeated findViewById calls; vi is the
     * whole row, used for row clicks.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textViewTipoQuestionario;
        TextView textViewDataResposta;
        ImageButton imageButtonResponder;
        ImageButton imageButtonVerRespostas;
        TextView textViewDataRegisto;
        private ImageView imageDataResposta;
        private ImageView imageDataRegisto;
        private TextView textViewNaoLido;
        View vi;


        public ViewHolder(View v) {
            super(v);

            vi = v;

            textViewTipoQuestionario = (TextView) v.findViewById(R.id.textViewTipoQuestionario);
            textViewDataResposta = (TextView) v.findViewById(R.id.textViewDataResposta);
            imageButtonResponder = (ImageButton) v.findViewById(R.id.imageButtonResponder);
            imageButtonVerRespostas = (ImageButton) v.findViewById(R.id.imageButtonVerRespostas);
            textViewDataRegisto = (TextView) v.findViewById(R.id.textViewDataRegisto);
            imageDataResposta = (ImageView) v.findViewById(R.id.imageDataResposta);
            imageDataRegisto = (ImageView) v.findViewById(R.id.imageDataRegisto);
            textViewNaoLido = (TextView) v.findViewById(R.id.textViewNaoLido);
        }


    }

    /**
     * After answering, this stamps the current time as the answer date on the remembered row so it
     * redraws as answered. It does nothing when no row was opened or the adapter does not exist
     * yet.
     */
    @Override
    public void update() {
        if (itemToUpdate == null){
            return;
        }

        if (adapter == null){
            return;
        }

        // Written in the database pattern so onBindViewHolder can parse it back into display form.
        itemToUpdate.dataResposta = (simpleDateFormatDatabase.format(new Date()));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateAlways() {
        // The reload is asynchronous, so the read flag below applies to the rows on screen until
        // the response replaces the list.
        getAllInquiryOfClientApp();


        if (itemToUpdate == null){
            return;
        }

        if (adapter == null){
            return;
        }

        itemToUpdate.statusLeituraCliente = 1;
        adapter.notifyDataSetChanged();

    }

    /**
     * Opens the read-only view of an inquiry's answers in a web-backed fragment. The URL carries
     * the inquiry id, the stored token, the RestClient language and fixed flags.
     */
    public void openInquirieAnswers(Inquiry item){
        String url = (Constants.BASE_URL+"checkInquiryReponses/" +
                "?idQuestionarios="+item.idQuestionarios+
                "&typeOS="+6+
                "&token="+prefs.getString("accessToken", "")+
                "&lang="+ RestClient.lang+
                "&showQuestionarioRespondido="+1+
                "&clientAppVersion="+1);

        Fragment fragment = new VirtualGymAnswerInquiryActivity();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("respondido", 1);
        fragment.setArguments(bundle);
        mainActivity.changeFragment(mainActivity.getSafeString(R.string.consult_inquiry),false,fragment);
    }

    public void openInquirieToAnswer(Inquiry item){
        // An unread inquiry is counted down on MainActivity's counter and reported to the server
        // before it opens.
        if (item.statusLeituraCliente == 0){

            MainActivity.numQuestionario -=1;
            MainActivity.updateNumQuestionario();


            setInquiryAsReaded(item.idQuestionarios);
        }


        // Path segments in order: member number, "c", inquiry type, inquiry id, then 6 and 0, then
        // the token.
        StringBuilder url = new StringBuilder(ConstantsNew.URL_INQUIRY);

        url.append(prefs.getString("numSocio", "")).append("/");
        url.append("c").append("/");
        url.append(item.idTipoQuestionario).append("/");
        url.append(item.idQuestionarios).append("/");
        url.append(6).append("/");
        url.append(0).append("/");
        url.append(prefs.getString("accessToken",""));

        Fragment fragment = new VirtualGymAnswerInquiryActivity();

        // Remembered so update and updateAlways can change this row when the user comes back.
        itemToUpdate = item;
        Bundle bundle = new Bundle();
        bundle.putString("url", url.toString());
        bundle.putInt("respondido", 1);
        fragment.setArguments(bundle);

        mainActivity.changeFragment(mainActivity.getSafeString(R.string.answer_inquiry_1),false,fragment);
    }

    /**
     * Reports an inquiry as read by posting a JSON body with its id. Both handlers are empty, so
     * the result is ignored and the local counter already decremented stays as is.
     */
    public void setInquiryAsReaded(int idQuestionario){

        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("idQuestionarios", idQuestionario);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL,"apiInquiries.php?method=setInquiryAsReaded", entity, new AsyncHttpResponseHandler() {

            @Override

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }

        });
    }

    /**
     * A value of 1 means a new token is available; the list reloads only if this fragment's own
     * request was rejected. Any other value logs out.
     */
    @Override
    public void onTokenChange(Integer needsToReload) {

        if( needsToReload==1) {
            if(requestToReload !=null && requestToReload==1) {
                getAllInquiryOfClientApp();
            }
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }


    /**
     * One row of the response. Fields stay mutable because update and updateAlways edit them in
     * place. The text "null" in dataResposta means unanswered, statusLeituraCliente 0 means
     * unread, and inativo 1 means inactive.
     */
    class Inquiry{
        int idQuestionarios;
        String dataResposta;
        int numSocio;
        int idTipoQuestionario;
        String descricao;
        int statusLeituraCliente;
        String nickname;
        String dataRegisto;
        int inativo = 0;
        String message ="";

        public Inquiry(int idQuestionarios, String dataResposta, int numSocio, int idTipoQuestionario, String descricao, int statusLeituraCliente, String nickname, String dataRegisto,int inativo,String message) {
            this.idQuestionarios = idQuestionarios;
            this.dataResposta = dataResposta;
            this.numSocio = numSocio;
            this.idTipoQuestionario = idTipoQuestionario;
            this.descricao = descricao;
            this.statusLeituraCliente = statusLeituraCliente;
            this.nickname = nickname;
            this.dataRegisto = dataRegisto;
            this.inativo= inativo;
            this.message= message;
        }
    }


}

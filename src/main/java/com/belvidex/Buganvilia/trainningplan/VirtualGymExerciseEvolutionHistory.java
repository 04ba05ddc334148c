/*
 * Shows one member's recorded history for an exercise, split into several evolution parameters.
 * The user moves between parameters by swiping or by tapping indicator bars, and sees each one
 * either as a table of series values or as a chart loaded into a WebView. onCreateView binds
 * views, reads arguments and calls setLayout, which filters the parameter list, wires the two tab
 * buttons and runs setEvos and changeTab; changeEvo then sends control to changeTable or
 * changeGrafs according to openTab. The table uses one history request whose rows are grouped per
 * parameter into allItems, while the chart first fetches the latest value into lastReg and
 * lastRegAbreviatura and then builds the chart URL. Edits and deletions come back through the
 * EditableRegist callbacks, which send the change, drop the selected parameter's cached data and
 * redraw the open tab.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.VirtualGymGraphsExpanded;
import com.belvidex.Buganvilia.VirtualGymRegists;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.EvolucaosPlanoTreino;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.dialog.CustomBottomDialog;
import com.belvidex.Buganvilia.library.dialog.EditOrDeleteRegistDialog;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;
import com.belvidex.LayoutRes.OnSwipeTouchListener;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymExerciseEvolutionHistory extends Fragment implements LayoutUtilities.EditableRegist, Updatable, FragmentConfiguration {

    /**
     * Inflated layout, kept so setEvos can attach the swipe listener to the whole screen.
     */
    View rootView;

    MainActivity mainActivity;

    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Preferences under "com.virtualgym"; numSocio and accessToken are read from them for every
     * request and for the chart URL.
     */
    SharedPreferences prefs;

    TextView textViewNoGoals;
    Button buttonSendNotification;
    Button buttonTable;
    Button buttonGrafs;
    TextView textViewTabTitle;
    /**
     * Raw filter array from the first successful history response; once it is set, later responses
     * are not read for filters again.
     */
    JSONArray filters;
    LinearLayout linearLayoutAllEvos;
    RecyclerView listView;
    ProgressBar progressBarAddMoreItems;
    /**
     * Key that picks the evolution list from the plan singleton; it is also sent as "type" with
     * the history-related requests.
     */
    Integer type = 0;
    Integer id2ToReload;
    Integer idToReload;
    RelativeLayout relativeLayoutNoGoal;
    LayoutInflater inflater;
    /**
     * Latest recorded value per parameter. A missing key means it has not been fetched yet, and
     * "-" means the server sent no value.
     */
    HashMap<EvolucaosPlanoTreino, String> lastReg;
    /**
     * Unit abbreviation per parameter, filled together with lastReg; both "-" together make
     * changeGrafs show the empty state.
     */
    HashMap<EvolucaosPlanoTreino, String> lastRegAbreviatura;
    /**
     * Exercise id from the "id" argument, sent as fk_idMaq and appended to the chart URL.
     */
    Integer id = 0;
    /**
     * Table rows per parameter, built from one history response. If a key is present, changeTable
     * reuses it instead of calling the server, so removing a key is how a reload is forced.
     */
    HashMap<EvolucaosPlanoTreino, ArrayList<Item>> allItems;
    /**
     * Parameters the screen cycles through, in display order; currentEvoIndex indexes it, and the
     * bars in linearLayoutAllEvos match it one to one.
     */
    ArrayList<EvolucaosPlanoTreino> evo;
    /**
     * Plan singleton whose evolution lists setLayout reads.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    /**
     * Position in evo of the shown parameter; swipes wrap it around both ends.
     */
    int currentEvoIndex = 0;
    /**
     * WebView that renders the chart page; chartviewOver is always shown and hidden with it.
     */
    WebView chartview;
    View viewShadow;
    ImageView imageViewMoreOptions;
    LinearLayout linearLayoutLegend;

    /**
     * Chart filters with id 1 or 2, built once by setGraphFilters and sorted; they go to the
     * expanded chart screen.
     */
    private ArrayList<Filter> filtersGraphs;
    String registToReload;
    String urlFinal;
    /**
     * Set after a successful edit or delete on the chart tab; when changeTable finds it set, it
     * draws the cached rows and then refetches them.
     */
    boolean dataChanged = false;
    /**
     * Parameter whose data is on screen. changeEvo sets it, and it is the key into allItems,
     * lastReg and lastRegAbreviatura.
     */
    EvolucaosPlanoTreino selected = null;
    /**
     * Date passed to the expanded chart. changeTable overwrites it each time it creates a row
     * group, so it ends up holding the date of the last group created while parsing.
     */
    String minDate = "1970-01-01";
    ImageView imageViewExpandView;
    /**
     * True when the screen opens straight on the chart tab; the table load then leaves the
     * progress dialog for changeGrafs to hide.
     */
    boolean initiatedOnGraphs = false;

    /**
     * Optional "item" argument; when present, its allType list limits which parameters are shown.
     */
    VirtualGymRegists.Item regItem;
    /**
     * Parses the server's yyyy-MM-dd dates; targetFormat renders them as day, short month name and
     * year in the list rows.
     */
    SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
    SimpleDateFormat targetFormat = new SimpleDateFormat("dd MMM yyyy", VirtualGymMainLoginActivity.getMyLocale());

    /**
     * Optional date bounds from the arguments, sent unchanged with the history request.
     */
    String dataInicio;
    String dataFim;

    View chartviewOver;
    /**
     * Label text of the open tab. Empty means no tab has been chosen yet, and every check treats
     * that case as the table tab.
     */
    String openTab = "";

    /**
     * Name from the arguments, passed on to the edit and delete dialogs.
     */
    String nome = "";

    /**
     * Caches the progress dialog, the preferences and every view the fragment uses, then resets
     * the screen: empty-state panel hidden, notification button gone and the no-records text set.
     * It must run before setLayout, because every later method reads these fields.
     */
    public void importarAssets(View rootView) {

        this.customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        this.prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        this.textViewNoGoals = rootView.findViewById(R.id.textViewNoGoals);

        this.buttonTable = rootView.findViewById(R.id.buttonTable);
        this.buttonGrafs = rootView.findViewById(R.id.buttonGrafs);

        this.linearLayoutAllEvos = rootView.findViewById(R.id.linearLayoutAllEvos);
        this.textViewTabTitle = rootView.findViewById(R.id.textViewTabTitle);
        this.listView = rootView.findViewById(R.id.listView);
        this.buttonSendNotification = rootView.findViewById(R.id.buttonSendNotification);
        this.chartview = rootView.findViewById(R.id.chartview);
        this.chartviewOver = rootView.findViewById(R.id.chartviewOver);
        this.progressBarAddMoreItems = rootView.findViewById(R.id.progressBarAddMoreItems);
        this.imageViewExpandView = rootView.findViewById(R.id.imageViewExpandView);
        this.viewShadow = rootView.findViewById(R.id.viewShadow);
        this.linearLayoutLegend = rootView.findViewById(R.id.linearLayoutLegend);
        this.relativeLayoutNoGoal = rootView.findViewById(R.id.relativeLayoutNoGoal);
        this.imageViewMoreOptions = rootView.findViewById(R.id.imageViewMoreOptions);

        this.rootView = rootView;


        hideNoRegs();
        buttonSendNotification.setVisibility(View.GONE);
        textViewNoGoals.setText(R.string.no_regists_string);

        // The bottom menu is reached through a static field that can be null, so the background
        // change is skipped when it is absent.
        if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }

    }


    /**
     * mainActivity has to be set before importarAssets reads preferences through it. The arguments
     * are read next, because setLayout uses type, regItem and id. The three maps are created
     * before setLayout because its first changeTab can already reach changeTable, which reads
     * allItems.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedState) {

        View rootView = inflater.inflate(R.layout.exercise_evolution_history,
                container, false);

        this.mainActivity = ((MainActivity) getActivity());

        this.importarAssets(rootView);

        if (this.getArguments() != null) {
            this.nome = this.getArguments().getString("nome", "");
            this.type = this.getArguments().getInt("type", 0);
            this.id = this.getArguments().getInt("id", 0);
            this.regItem = this.getArguments().getParcelable("item");
            this.dataInicio = this.getArguments().getString("dataInicio", null);
            this.dataFim = this.getArguments().getString("dataFim", null);
        }

        this.allItems = new HashMap<>();
        this.lastReg = new HashMap<>();
        this.lastRegAbreviatura = new HashMap<>();

        setLayout();

        return rootView;
    }


    /**
     * Builds evo from the plan singleton. It returns early, leaving buttons and bars unwired, when
     * the plan has no evolutions. Without regItem every parameter under type is taken. With
     * regItem, only parameters whose idRelacaoEvolucaoGruposTreino appears as text in
     * regItem.allType are kept, in list order; for example, allType ["3","7"] keeps the parameters
     * with ids 3 and 7.
     */
    private void setLayout() {

        if (planoTreino.getEvolucoesPlanoTreino() == null) {
            return;
        }
        this.inflater = LayoutInflater.from(mainActivity.getApplicationContext());
        this.evo = new ArrayList<>();
        if (this.regItem == null && planoTreino.getEvolucoesPlanoTreino() != null) {
            this.evo.addAll(planoTreino.getEvolucoesPlanoTreino().get(type));
        } else {
            for (EvolucaosPlanoTreino EvolucaosPlanoTreino : Objects.requireNonNull(planoTreino.getEvolucoesPlanoTreino().get(type))) {
                boolean add = false;
                for (String aux : this.regItem.allType) {
                    if (aux.equals(String.valueOf(EvolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino))) {
                        add = true;
                    }
                }
                if (add) {
                    this.evo.add(EvolucaosPlanoTreino);
                }
            }
        }

        // Each tab button carries its label's resource id as a tag, so one listener can turn the
        // tapped button into the matching openTab text.
        this.buttonTable.setTag(R.string.init_train_more_info_label_4);
        this.buttonGrafs.setTag(R.string.init_train_more_info_label_5);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view){

                // getString resolves the tag to localized text, and that text is what changeTab,
                // changeEvo and the callbacks compare openTab against.
                openTab = getString((Integer) view.getTag());

                changeTab();

            }
        };

        this.buttonTable.setOnClickListener(onClickListener);
        this.buttonGrafs.setOnClickListener(onClickListener);

        // setEvos sets selected before changeTab runs, so the first changeTab, with openTab still
        // empty, loads the table for the first parameter.
        setEvos();

        changeTab();

    }



    /**
     * Styles the two buttons so the open tab is bold in the active colour and the other is regular
     * in the inactive colour, then reloads that tab's content. An empty openTab counts as the
     * table tab. The reload is skipped while selected is null, which is the case when evo is
     * empty.
     */
    private void changeTab() {

        Typeface fontB = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
        Typeface fontR = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

        // Tabs are told apart by comparing label text, so openTab must be filled from the same
        // string resources used here.
        if(openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_4)) || openTab.equals("")){

            this.buttonTable.setBackgroundResource(R.drawable.background_evolutions_border_down);
            this.buttonTable.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.color_exe_evo_active, null));
            this.buttonTable.setTypeface(fontB);

            this.buttonGrafs.setBackgroundResource(R.drawable.background_evolutions_border_down_2);
            this.buttonGrafs.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.color_exe_evo_deactive, null));
            this.buttonGrafs.setTypeface(fontR);

            if(selected != null){
                changeTable();
            }


        }
        else if(openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_5))){


            this.buttonTable.setBackgroundResource(R.drawable.background_evolutions_border_down_2);
            this.buttonTable.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.color_exe_evo_deactive, null));
            this.buttonTable.setTypeface(fontR);

            this.buttonGrafs.setBackgroundResource(R.drawable.background_evolutions_border_down);
            this.buttonGrafs.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.color_exe_evo_active, null));
            this.buttonGrafs.setTypeface(fontB);

            if(selected != null){
                changeGrafs();
            }

        }

    }



    /**
     * Draws the indicator bars and attaches one swipe listener to both the root view and the list,
     * so a swipe works over either of them.
     */
    private void setEvos() {

        if (this.evo != null) {
            changeEvo();

            // Swipes wrap around. With three parameters, swiping right at index 0 goes to 2, and
            // swiping left at 2 goes back to 0.
            View.OnTouchListener touchListener = new OnSwipeTouchListener(mainActivity) {
                public void onSwipeRight() {

                    // A visible small progress bar means a chart load is in progress, so swipes
                    // are ignored until onPageFinished hides it.
                    if (progressBarAddMoreItems.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    currentEvoIndex--;
                    if (currentEvoIndex < 0) {
                        currentEvoIndex = evo.size() - 1;
                    }

                    changeEvo();
                }

                public void onSwipeLeft() {

                    if (progressBarAddMoreItems.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    currentEvoIndex++;
                    if (currentEvoIndex > evo.size() - 1) {
                        currentEvoIndex = 0;
                    }

                    changeEvo();
                }
            };

            this.rootView.setOnTouchListener(touchListener);
            this.listView.setOnTouchListener(touchListener);

        }
    }


    /**
     * Keeps the bars in step with currentEvoIndex, sets selected and the title, then reloads
     * whichever tab is open. The first call inflates one bar per parameter and gives each a click
     * handler that captures its own index. Later calls only swap the bar images.
     */
    private void changeEvo() {


        // An empty container means the bars have not been built yet; after that, the child count
        // equals evo.size().
        if (this.linearLayoutAllEvos.getChildCount() == 0) {

            this.linearLayoutAllEvos.removeAllViews();

            int i = 0;

            for (EvolucaosPlanoTreino EvolucaosPlanoTreino : this.evo) {

                View view1 = this.inflater.inflate(R.layout.exercise_evolution_history_item, null);

                final int finalI = i;
                ImageView imageView = view1.findViewById(R.id.imageView);
                if (this.currentEvoIndex == i) {
                    this.selected = EvolucaosPlanoTreino;
                    imageView.setImageResource(R.drawable.bar_selected);
                } else {
                    imageView.setImageResource(R.drawable.bar_unselected);
                }
                // Tapping a bar jumps straight to that parameter, with the same progress-bar guard
                // as swiping.
                view1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (progressBarAddMoreItems.getVisibility() == View.VISIBLE) {
                            return;
                        }

                        currentEvoIndex = finalI;

                        changeEvo();

                    }
                });

                this.linearLayoutAllEvos.addView(view1);

                i++;
            }

        } else {

            for (int i = 0; i < this.linearLayoutAllEvos.getChildCount(); i++) {

                // Relies on each bar row's root being a LinearLayout whose first child is the
                // ImageView.
                LinearLayout aux = (LinearLayout) this.linearLayoutAllEvos.getChildAt(i);
                ImageView imageView = (ImageView) aux.getChildAt(0);
                if (this.currentEvoIndex == i) {
                    this.selected = this.evo.get(currentEvoIndex);
                    imageView.setImageResource(R.drawable.bar_selected);
                } else {
                    imageView.setImageResource(R.drawable.bar_unselected);
                }
            }
        }

        // Needs evo to be non-empty, because the entry at currentEvoIndex is read.
        this.textViewTabTitle.setText(this.evo.get(this.currentEvoIndex).descricaoEvolucao);

        // With openTab still empty nothing is loaded here; the first load comes from changeTab.
        if(this.openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_4))){
            changeTable();
        }
        else if(this.openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_5))){
            changeGrafs();
        }
    }

    /**
     * The chart and its overlay always change visibility together.
     */
    private void hideChartView(){

        this.chartview.setVisibility(View.GONE);
        this.chartviewOver.setVisibility(View.GONE);

    }

    private void showChartView(){

        this.chartview.setVisibility(View.VISIBLE);
        this.chartviewOver.setVisibility(View.VISIBLE);

    }


    /**
     * Loads the chart for selected in stages. If the latest value is not cached yet, it hides the
     * chart and list, requests the value and returns, and the response calls changeGrafs again. If
     * both cached fields are "-", the parameter has no records and the empty state is shown.
     * Otherwise it builds the chart URL, wires the expand button and loads the page.
     */
    private void changeGrafs() {

        // Returns when the table tab is open, so a value response that arrives after the user went
        // back to the table does not draw the chart.
        if(this.openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_4)) || this.openTab.equals("")){
            return;
        }

        this.imageViewExpandView.setVisibility(View.GONE);

        // A missing key in either map means this parameter's latest value has not been fetched
        // yet.
        if (!this.lastReg.containsKey(this.selected) || !this.lastRegAbreviatura.containsKey(this.selected)) {
            hideChartView();
            this.imageViewExpandView.setVisibility(View.GONE);
            this.listView.setVisibility(View.GONE);
            getLastRegOfEvolutionsByParameterAndPlan();
            return;
        } else if (Objects.requireNonNull(this.lastReg.get(this.selected)).equals("-") && Objects.requireNonNull(this.lastRegAbreviatura.get(this.selected)).equals("-")) {
            showNoRegs();
            hideChartView();
            return;
        }

        this.listView.setVisibility(View.GONE);
        this.viewShadow.setVisibility(View.VISIBLE);
        this.linearLayoutLegend.setVisibility(View.VISIBLE);
        hideNoRegs();
        showChartView();

        // The full-screen dialog gives way to the small progress bar, which also blocks swipes and
        // bar taps until the page finishes.
        this.customProgres.hideProgress();
        this.progressBarAddMoreItems.setVisibility(View.VISIBLE);


        final StringBuilder url = new StringBuilder();
        url.append(Constants.BASE_URL).append("chartsNewDevelopment/index.php?typeOfGraph=1&numSocio=").append(this.prefs.getString("numSocio", "")).append("&type=").append(this.selected.idGruposPlanoTreino).append("&fk_idMaq=").append(this.id).append("&typeFilter=");
        // aux holds the URL up to "typeFilter=", so the expanded screen can append its own filter
        // id. The local URL goes on with the selected parameter, a limit of 5, the token and the
        // language.
        final String aux = url.toString();
        // Wraps the filters in FilterArrayList so the Bundle can carry them as a Serializable.
        final FilterArrayList filtersGraphs = new FilterArrayList(this.filtersGraphs);

        // Opens the expanded chart with the URL prefix, filters, minDate and a typeFilter. minDate
        // and selected are read when the button is tapped, not when it is wired.
        this.imageViewExpandView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            Fragment fragment = new VirtualGymGraphsExpanded();

                                                            Bundle args = new Bundle();
                                                            args.putString("baseUrl", aux);
                                                            args.putSerializable("filtersGraphs", filtersGraphs);
                                                            args.putString("minDate", minDate);
                                                            args.putString("typeFilter", String.valueOf(selected.idRelacaoEvolucaoGruposTreino));

                                                            fragment.setArguments(args);

                                                            mainActivity.changeFragment(selected.descricaoEvolucao, false, fragment, null, 0);
                                                        }
                                                    });

        url.append(this.selected.idRelacaoEvolucaoGruposTreino).append("&limite=").append(5).append("&token=").append(this.prefs.getString("accessToken", "")).append("&lang=").append(RestClient.lang);

        Log.d("RESTCLIENT", aux);

        // The chart stays hidden until onPageFinished shows it, so the placeholder and the loading
        // page are not visible.
        hideChartView();

        // The chart page needs JavaScript. The cache is turned off so edited values show on
        // reload, and the background is transparent so the layout shows through.
        this.chartview.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.chartview.getSettings().setJavaScriptEnabled(true);
        this.chartview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.chartview.setBackgroundColor(Color.argb(0, 255, 255, 255));
        this.chartview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progressBarAddMoreItems.setVisibility(View.VISIBLE);
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                if (listView.getVisibility() == View.GONE) {
                    chartview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_4)) && !openTab.equals("") &&
                                    openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_5))){

                                showChartView();
                                imageViewExpandView.setVisibility(View.VISIBLE);

                                view.scrollTo(0, 99999);

                            }
                            progressBarAddMoreItems.setVisibility(View.GONE);
                        }
                    }, 180);
                }
            }
        });
        // The previous chart is replaced at once by an empty full-size div, and the real URL is
        // loaded 100 ms later.
        this.chartview.loadData("<div style=\"height:100%; width:100%;\" ></div>", "text/html", "UTF-8");

        this.chartview.postDelayed(new Runnable() {
            @Override
            public void run() {
                chartview.loadUrl(url.toString());
            }
        }, 100);

        this.chartview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg)
            {
                // Swallow console messages from the chart page
                return true;
            }
        });

        hideNoRegs();
    }

    /**
     * Fetches the latest value and unit abbreviation for selected, stores "-" for a missing field,
     * and then calls changeGrafs again. If the success flag is not 1, or the request fails,
     * nothing is cached and changeGrafs is not called again, so the chart stays hidden until the
     * next parameter switch.
     */
    private void getLastRegOfEvolutionsByParameterAndPlan() {
        RequestParams rp = new RequestParams();
        rp.put("fk_numSocio", this.prefs.getString("numSocio", ""));
        rp.put("type", this.type);
        rp.put("fk_idRelacaoEvolucaoGruposTreino", this.selected.idRelacaoEvolucaoGruposTreino);
        rp.put("fk_idMaq", this.id);
        // The token is read fresh from preferences before each request; the literal "accessToken"
        // is only the fallback when none is stored.
        RestClient.currentToken = this.mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // Captured so that a response arriving after the user switched parameters is still stored
        // under the parameter that was requested.
        final EvolucaosPlanoTreino finalSelected = this.selected;
        RestClient.get("api.php?method=getLastRegOfEvolutionsByParameterAndPlan", rp, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response, StandardCharsets.UTF_8);
                try {
                    JSONObject jObj = new JSONObject(json);
                    int success = Integer.parseInt(jObj.getString("successGetLastRegOfEvolutionsByParameterAndPlan"));
                    if (success == 1) {
                        if (jObj.has("valor")) {
                            VirtualGymExerciseEvolutionHistory.this.lastReg.put(finalSelected, jObj.getString("valor"));
                        } else {
                            VirtualGymExerciseEvolutionHistory.this.lastReg.put(finalSelected, "-");
                        }
                        if (jObj.has("abreviatura")) {
                            VirtualGymExerciseEvolutionHistory.this.lastRegAbreviatura.put(finalSelected, jObj.getString("abreviatura"));
                        } else {
                            VirtualGymExerciseEvolutionHistory.this.lastRegAbreviatura.put(finalSelected, "-");
                        }

                        // changeGrafs now finds both keys for finalSelected. If selected changed
                        // in the meantime, it works on the new parameter instead, whose keys may
                        // still be missing, and that starts another fetch.
                        changeGrafs();
                    }
                    VirtualGymExerciseEvolutionHistory.this.customProgres.hideProgress();
                } catch (JSONException e) {
                    VirtualGymExerciseEvolutionHistory.this.customProgres.hideProgress();
                }
            }

            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                VirtualGymExerciseEvolutionHistory.this.customProgres.hideProgress();
            }
        });
    }

    /**
     * First-time table load: shows the progress dialog and updates the layout.
     */
    private void changeTable() {
        changeTable(true, false);
    }

    /**
     * Shows the table for selected, from allItems when it is cached, otherwise from one history
     * request that covers every parameter. first controls the full-screen progress dialog. When
     * noChange is true, visibility is left alone and the adapter is not replaced, so the cache is
     * filled without changing what is on screen.
     */
    private void changeTable(boolean first, boolean noChange) {

        if(!noChange){
            this.listView.setVisibility(View.VISIBLE);
            this.viewShadow.setVisibility(View.VISIBLE);
            this.linearLayoutLegend.setVisibility(View.VISIBLE);

            hideChartView();
            this.imageViewExpandView.setVisibility(View.GONE);
            hideNoRegs();
            this.progressBarAddMoreItems.setVisibility(View.GONE);
        }

        // For cached data the rows are drawn at once. If dataChanged is set, the entry is then
        // dropped and refetched without the dialog, so the list refreshes in place.
        if (this.allItems.containsKey(this.selected)) {
            setAdapter(allItems.get(this.selected));
            if (this.dataChanged) {
                this.allItems.remove(this.selected);
                changeTable(false, false);
            }
        } else {

            if(first){
                this.customProgres.showProgress(this.mainActivity, this.mainActivity.getSafeString(R.string.insert_data_1), true);
            }

            RequestParams rp = new RequestParams();
            rp.put("fk_numSocio", this.prefs.getString("numSocio", ""));
            rp.put("fk_idMaq", this.id);
            rp.put("dataInicio", this.dataInicio);
            rp.put("dataFim", this.dataFim);
            RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

            // Captured so the adapter shows the parameter that was selected when the request went
            // out.
            final EvolucaosPlanoTreino finalSelected = this.selected;
            RestClient.get("api.php?method=getHistoricOfEvolutionsByParameterAndPlan", rp, new AsyncHttpResponseHandler() {
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            String json = new String(response, StandardCharsets.UTF_8);

                            try {
                                JSONObject jObj = new JSONObject(json);
                                int success = Integer.parseInt(jObj.getString("successGetHistoricOfEvolutions"));
                                // 0 shows the no-communication dialog; any value other than 0 or 1
                                // changes nothing.
                                if (success == 0) {
                                    VirtualGymExerciseEvolutionHistory.this.customProgres.hideProgress();
                                    new LayoutUtilities.CustomDialog(VirtualGymExerciseEvolutionHistory.this.mainActivity, VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.no_comunication), VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                                } else if (success == 1) {

                                    // Filters are taken only from the first successful response.
                                    // setGraphFilters also applies the openTab argument, so a
                                    // screen opened on the chart tab switches there only after
                                    // this first table load returns.
                                    if(VirtualGymExerciseEvolutionHistory.this.filters == null){

                                        JSONObject json2 = new JSONObject(json);

                                        VirtualGymExerciseEvolutionHistory.this.filters = json2.getJSONArray("filters");
                                        setGraphFilters(VirtualGymExerciseEvolutionHistory.this.filters);

                                    }


                                    // The same response is re-parsed for each parameter, and its
                                    // rows are filtered by
                                    // fk_idRelacaoCategoriasExerciciosEvolucoesTreino, so one
                                    // request fills allItems for every parameter.
                                    for (EvolucaosPlanoTreino EvolucaosPlanoTreino : VirtualGymExerciseEvolutionHistory.this.evo) {

                                        ArrayList<Item> allItem = new ArrayList<>();
                                        // Groups rows by
                                        // fk_idClientesHistoricoTreinosAtividadesGrupo in response
                                        // order. For this parameter, rows (group 10, serie 1),
                                        // (group 10, serie 2) and (group 11, serie 1) give two
                                        // Items, the first holding two series.
                                        HashMap<Integer, Item> aux = new HashMap<>();
                                        JSONObject json2 = new JSONObject(json);
                                        JSONArray arrayHistory = json2.getJSONArray("arrayHistory");
                                        for (int i = 0; i < arrayHistory.length(); i++) {


                                            JSONObject obj = arrayHistory.getJSONObject(i);

                                            if (obj.getInt("fk_idRelacaoCategoriasExerciciosEvolucoesTreino") == EvolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino.intValue()) {
                                                Item item;
                                                if (aux.containsKey(obj.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"))) {
                                                    item = aux.get(obj.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"));
                                                } else {
                                                    item = new Item(obj.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"), obj.getString("abreviaturaDescricao"), obj.getString("data"), obj.getString("nome"), new ArrayList(), new ArrayList(), new ArrayList(), obj.getInt("fk_numFuncionario"));

                                                    allItem.add(item);

                                                    minDate = obj.getString("data");

                                                    aux.put(obj.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"), item);
                                                }

                                                // org.json returns the text "null" for a JSON null.
                                                // Such a serie is numbered by its position in the
                                                // Item: with two series already stored, it becomes
                                                // "3".
                                                if(obj.getString("serie").equals("null")){
                                                    item.serie.add(String.valueOf(item.serie.size() + 1));
                                                    item.valor.add(obj.getString("valor"));
                                                    item.ids.add(obj.getInt("id"));
                                                }
                                                else{
                                                    item.serie.add(obj.getString("serie"));
                                                    item.valor.add(obj.getString("valor"));
                                                    item.ids.add(obj.getInt("id"));
                                                }

                                            }

                                        }
                                        VirtualGymExerciseEvolutionHistory.this.allItems.put(EvolucaosPlanoTreino, allItem);

                                        // Runs on every pass of the loop with finalSelected's
                                        // entry. That entry is null, and so shown as the empty
                                        // state, until finalSelected's own pass stores its rows.
                                        if(!noChange){
                                            setAdapter(VirtualGymExerciseEvolutionHistory.this.allItems.get(finalSelected));
                                        }

                                    }
                                    // When the screen opened on the chart tab, the dialog is left
                                    // up, and changeGrafs hides it when it starts loading the
                                    // chart.
                                    if(!initiatedOnGraphs){
                                        VirtualGymExerciseEvolutionHistory.this.customProgres.hideProgress();
                                    }

                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                VirtualGymExerciseEvolutionHistory.this.customProgres.hideProgress();
                                new LayoutUtilities.CustomDialog(VirtualGymExerciseEvolutionHistory.this.mainActivity, VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.no_comunication), VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            }
                        }

                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            VirtualGymExerciseEvolutionHistory.this.customProgres.hideProgress();
                            new LayoutUtilities.CustomDialog(VirtualGymExerciseEvolutionHistory.this.mainActivity, VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.no_comunication), VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
            });
        }
    }

    /**
     * Builds filtersGraphs once from the response's filter array. Only filters with id 1 or 2 are
     * kept, each with all its options, and the result is sorted by Filter's natural order. A
     * filter entry that fails to parse is skipped and the rest are still read.
     */
    private void setGraphFilters(JSONArray filters) {
        if (this.filtersGraphs == null) {

            this.filtersGraphs = new ArrayList<>();

            for (int i = 0; i < filters.length(); i++) {
                try {
                    JSONObject filter = filters.getJSONObject(i);
                    JSONArray listOptions = filter.getJSONArray("listOptions");

                    int idFilter = filter.getInt("id");

                    ArrayList<FilterItem> allOptions = new ArrayList<>();
                    for (int j = 0; j < listOptions.length(); j++) {
                        JSONObject option = listOptions.getJSONObject(j);
                        allOptions.add(new FilterItem(option.getInt("id"), option.getString("desc"), option.getBoolean("selected")));
                    }

                    if(idFilter == 1 || idFilter == 2){

                        Filter filter1 = new Filter(idFilter, filter.getString("desc"), filter.getInt("type"), allOptions, filter.getInt("order"));

                        this.filtersGraphs.add(filter1);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs inside the filter loop, so the openTab argument is applied once per filter.
                // The fallback label is used when the argument is missing. With an empty filter
                // array, openTab is not set here at all.
                if(this.getArguments() != null){
                    this.openTab = this.getArguments().getString("openTab", mainActivity.getSafeString(R.string.exercise_evolution_history_table_label));
                    if(this.openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_5))){
                        this.initiatedOnGraphs = true;
                        changeTab();
                    }
                }

            }

            // Sorted after the loop, so the order comes from Filter's comparison, not from the
            // response.
            Collections.sort(this.filtersGraphs);

        }
    }


    /**
     * Empty state: shows the no-records panel, hides the more-options button so there is nothing
     * to edit, and hides the chart.
     */
    private void showNoRegs() {
        this.relativeLayoutNoGoal.setVisibility(View.VISIBLE);
        this.imageViewMoreOptions.setVisibility(View.GONE);
        hideChartView();
    }

    /**
     * Hides the no-records panel and restores the more-options button; the chart's visibility is
     * left to its callers.
     */
    private void hideNoRegs() {
        this.relativeLayoutNoGoal.setVisibility(View.GONE);
        this.imageViewMoreOptions.setVisibility(View.VISIBLE);
    }

    /**
     * Binds items to the list only when the table tab is open; on the chart tab it returns, so a
     * late table response cannot cover the chart. A null or empty list switches to the empty
     * state, and an adapter is still attached. It also rewires the more-options button to build
     * the edit and delete dialogs from the selected parameter's cached rows.
     */
    private void setAdapter(ArrayList<Item> items) {

        if(!this.openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_4)) && !this.openTab.equals("")){
            if(this.openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_5))){
                return;
            }
        }

        if (items == null || items.size() <= 0) {
            this.listView.setVisibility(View.GONE);
            showNoRegs();
        } else {
            this.listView.setVisibility(View.VISIBLE);
            hideNoRegs();
        }

        // A new layout manager and adapter are created on each call, replacing the list's previous
        // ones.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity.getApplicationContext(), RecyclerView.VERTICAL, false);
        CustomAdapter customAdapter = new CustomAdapter(linearLayoutManager, items);

        this.listView.setAdapter(customAdapter);
        this.listView.setLayoutManager(linearLayoutManager);


        this.imageViewMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (allItems == null || selected == null) {
                    return;
                }

                final CustomBottomDialog customBottomDialog = new CustomBottomDialog(mainActivity);

                // Parameter description given to the dialogs as the exercise label; it stays empty
                // if currentEvoIndex is out of range.
                String aux = "";
                try{
                    aux = evo.get(currentEvoIndex).descricaoEvolucao;
                }
                catch (Exception e){
                    // invalid index: keep the empty description
                }

                List<String> label = new ArrayList<>();
                label.add(mainActivity.getSafeString(R.string.edit_regs_label));
                label.add(mainActivity.getSafeString(R.string.delete_reg_label));

                List<Integer> icon = new ArrayList<>();
                icon.add(R.drawable.editar_180);
                icon.add(R.drawable.eliminar_180);

                ArrayList<Integer> ids = new ArrayList<>();
                ArrayList<String> descs = new ArrayList<>();
                ArrayList<String> regs = new ArrayList<>();
                ArrayList<String> unity = new ArrayList<>();
                ArrayList<String> separators = new ArrayList<>();
                ArrayList<String> originalValues = new ArrayList<>();

                // Flattens every series of every row group into parallel lists, one entry per
                // series: ids, "S"-prefixed labels, values, the unit, a fixed colour, and a
                // separator that holds the date only on each group's first series. A group with
                // series 1 and 2 gives labels ["S1","S2"] and separators [date, ""].
                Integer id = 0;
                for (Item item : allItems.get(selected)) {
                    for (int i = 0; i < item.serie.size(); i++) {
                        // Ends as the id of the last group that has at least one series, or 0 when
                        // there is none.
                        id = item.id;

                        ids.add(item.ids.get(i));
                        descs.add("S" + item.serie.get(i));
                        regs.add(item.valor.get(i));
                        unity.add(item.abreviaturaDescricao);
                        originalValues.add("#418CD2");

                        if (i == 0) {
                            separators.add(item.data);
                        } else {
                            separators.add("");
                        }

                    }
                }

                Integer finalId = id;
                String exercise = aux;

                List<View.OnClickListener> onClickListeners = new ArrayList<>();
                View.OnClickListener onClickEdit = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Both actions get the same lists; the mode string "update" or "delete"
                        // selects the behaviour, and this fragment is passed in as the
                        // EditableRegist implementation.
                        EditOrDeleteRegistDialog editOrDeleteRegistDialog = new EditOrDeleteRegistDialog(mainActivity, finalId, ids, descs, regs, unity, separators, VirtualGymExerciseEvolutionHistory.this, "update", false, originalValues, nome, exercise);

                        editOrDeleteRegistDialog.secondColumnLabel = mainActivity.getSafeString(R.string.serie_label);
                        editOrDeleteRegistDialog.showDialog();
                        customBottomDialog.dismissDialog();
                    }
                };
                onClickListeners.add(onClickEdit);

                View.OnClickListener onClickDelete = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        EditOrDeleteRegistDialog editOrDeleteRegistDialog = new EditOrDeleteRegistDialog(mainActivity, finalId, ids, descs, regs, unity, separators, VirtualGymExerciseEvolutionHistory.this, "delete", false, originalValues, nome, exercise);

                        editOrDeleteRegistDialog.secondColumnLabel = mainActivity.getSafeString(R.string.serie_label);
                        editOrDeleteRegistDialog.showDialog();
                        customBottomDialog.dismissDialog();
                    }
                };
                onClickListeners.add(onClickDelete);

                customBottomDialog.setUPDialog(label, icon, onClickListeners);
                customBottomDialog.showDialog();
            }
        });

    }

    /**
     * Empty; this screen only edits and deletes existing records.
     */
    @Override
    public void saveRegist(Integer id, String value) {

    }

    /**
     * Sends the new value for one record. On success, the chart tab sets dataChanged and reloads
     * the chart; otherwise the table is in use, so the selected parameter's cached rows are
     * dropped and refetched. Server messages are shown as dialogs on success and on failure.
     */
    @Override
    public void editRegist(Integer userId, Integer registId, final String value) {

        RequestParams requestParams = new RequestParams();
        requestParams.put("numSocio", this.prefs.getString("numSocio", ""));
        requestParams.put("idRegist", registId);
        requestParams.put("value", value);
        requestParams.put("type", this.type);

        RestClient.currentToken = this.mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=updateEvolutions", requestParams, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response, StandardCharsets.UTF_8);

                try {
                    JSONObject jObj = new JSONObject(json);
                    // This endpoint's success flag is read as an int, while the other endpoints
                    // send text that is parsed.
                    int success = Integer.valueOf(jObj.getInt("successUpdateEvolutions"));
                    if (success == 1) {

                        if(!VirtualGymExerciseEvolutionHistory.this.openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_4))
                                && !VirtualGymExerciseEvolutionHistory.this.openTab.equals("")){

                            if(VirtualGymExerciseEvolutionHistory.this.openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_5))){

                                dataChanged = true;
                                changeGrafs();

                            }

                        }
                        else{
                            VirtualGymExerciseEvolutionHistory.this.allItems.remove(VirtualGymExerciseEvolutionHistory.this.selected);
                            changeTable(false, false);
                        }

                    } else {
                        // Without a server message a generic error dialog is shown. With one, the
                        // block below shows the server's title and message instead, whatever the
                        // success flag was.
                        if (!jObj.has("message")) {
                            new LayoutUtilities.CustomDialog(VirtualGymExerciseEvolutionHistory.this.mainActivity, VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.no_comunication), VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.av_26)).setNegativeLabel(VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }

                        VirtualGymExerciseEvolutionHistory.this.customProgres.hideProgress();
                    }

                    if (jObj.has("message")) {
                        new LayoutUtilities.CustomDialog(VirtualGymExerciseEvolutionHistory.this.mainActivity, jObj.getString("title"), jObj.getString("message"))
                                .setNegativeLabel(VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                        VirtualGymExerciseEvolutionHistory.this.customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(VirtualGymExerciseEvolutionHistory.this.mainActivity, VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.no_comunication), VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    VirtualGymExerciseEvolutionHistory.this.customProgres.hideProgress();
                }

            }

            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                VirtualGymExerciseEvolutionHistory.this.customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(VirtualGymExerciseEvolutionHistory.this.mainActivity, VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.no_comunication), VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    /**
     * Posts the ids as a JSON array, together with the member number and type. The selected
     * parameter's cached latest value is removed before the request, so the next chart load
     * fetches it again and shows the empty state if nothing is left. On success the open tab
     * reloads as in editRegist, and the progress dialog is hidden in both callbacks.
     */
    @Override
    public void deleteRegist(ArrayList<Integer> ids) {
        this.customProgres.showProgress(this.mainActivity, this.mainActivity.getSafeString(R.string.insert_data_1), true);

        JSONObject params = new JSONObject();

        try {

            JSONArray array = new JSONArray();

            for(Integer idR : ids){
                array.put(idR);
            }

            params.put("idsToDelete", array);
            params.put("numSocio", this.prefs.getString("numSocio", ""));
            params.put("type", this.type);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        this.lastReg.remove(this.selected);
        this.lastRegAbreviatura.remove(this.selected);

        RestClient.currentToken = this.mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(this.mainActivity, Constants.BASE_URL, "api.php?method=deleteEvolutionsNew", entity,
                new AsyncHttpResponseHandler() {

                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String json = new String(response, StandardCharsets.UTF_8);

                        try {
                            JSONObject jObj = new JSONObject(json);
                            int success = Integer.parseInt(jObj.getString("successDeleteEvolutionsNew"));

                            if (success == 1) {

                                if(!openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_4)) && !openTab.equals("")){

                                    if(openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_5))){

                                        dataChanged = true;
                                        changeGrafs();

                                    }

                                }
                                else{
                                    allItems.remove(selected);
                                    changeTable(false, false);
                                }
                            }

                            // A non-empty server message is shown whatever the success flag was.
                            if (jObj.has("message") && !jObj.getString("message").equals("")) {
                                new LayoutUtilities.CustomDialog(mainActivity, jObj.getString("title"), jObj.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(VirtualGymExerciseEvolutionHistory.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }

                        customProgres.hideProgress();
                    }

                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        customProgres.hideProgress();
                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                });
    }

    /**
     * Empty; refreshes happen in updateAlways.
     */
    @Override
    public void update() {

    }

    /**
     * Lets updateAlways skip its first call; later calls on the table tab drop the selected
     * parameter's cached rows and refetch them without the dialog.
     */
    boolean firstTime = true;
    @Override
    public void updateAlways() {
        if(!this.firstTime && (this.openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_4)) || this.openTab.equals(""))){
            this.allItems.remove(this.selected);
            changeTable(false, false);
        }

        this.firstTime = false;
    }

    @Override
    public int getFragmentType() {
        return 1;
    }

    /**
     * Pans the window instead of resizing it when the keyboard opens.
     */
    @Override
    public int getSoftInput() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    /**
     * One recorded session for a parameter. serie, valor and ids are parallel lists, and index i
     * in each describes the same series. A numfuncionario of 0 colours the series labels blue in
     * the table; any other value colours them red.
     */
    class Item {

        ArrayList<String> serie = new ArrayList<>();
        ArrayList<String> valor = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        int id;
        String abreviaturaDescricao;

        String data;

        String plano;

        Integer numfuncionario;

        /**
         * The lists passed in replace the field initialisers, so they must not be null;
         * changeTable passes fresh empty lists and fills them afterwards.
         */
        public Item(int id, String abreviaturaDescricao, String data, String plano, ArrayList<String> serie, ArrayList<String> valor, ArrayList<Integer> ids, Integer fk_numFuncionario) {

            this.id = id;
            this.abreviaturaDescricao = abreviaturaDescricao;
            this.data = data;
            this.plano = plano;

            this.serie = serie;
            this.valor = valor;

            this.ids = ids;

            this.numfuncionario = fk_numFuncionario;

        }

    }

    /**
     * Renders one row per Item: formatted date, plan name, and a two-column grid of series labels
     * and values whose header is the series label and the unit.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        LinearLayoutManager linearLayoutManager;

        List<Item> items;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Item> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mainActivity.getApplicationContext()).inflate(R.layout.exercise_evolution_history_row, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

            Item item = items.get(position);

            // Adds 20dp above the first row and 20dp below the last, so the list has margins at
            // both ends; a single row gets both.
            holder.vi.setPadding(0, position == 0 ? LayoutUtilities.dp2px(mainActivity, 20) : 0, 0, position == items.size() - 1 ? LayoutUtilities.dp2px(mainActivity, 20) : 0);

            try {

                // A date that does not parse as yyyy-MM-dd is shown as the server sent it.
                Date dateAux = originalFormat.parse(item.data);

                holder.textViewDate.setText(targetFormat.format(dateAux));

            }catch (ParseException e){
                holder.textViewDate.setText(item.data);
            }

            holder.textViewPlan.setText(String.format(mainActivity.getSafeString(R.string.plano_format), item.plano));

            ArrayList<String> table = new ArrayList<>();

            table.add(mainActivity.getSafeString(R.string.serie_label));
            table.add(item.abreviaturaDescricao);

            // Columns share the screen width minus 55dp equally. If dp2px gives 165px for 55dp, a
            // 1080px-wide screen gets (1080 - 165) / 2 = 457px per column.
            DisplayMetrics metrics = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels - LayoutUtilities.dp2px(mainActivity, 55);

            int widthPerView = width / table.size();

            // Rows are recycled, so the grid is cleared before it is filled again.
            holder.gridLayout.removeAllViews();
            holder.gridLayout.setColumnCount(table.size());

            // i keeps counting from the header into the body cells. After the two header cells it
            // is 2, so in the body an even i is a series label and an odd i is a value.
            int i = 0;
            for (String column : table) {

                View view1 = inflater.inflate(R.layout.non_finish_exercise_resume_header_item_2, null);
                TextView textView = view1.findViewById(R.id.textViewValue);

                textView.setText(column);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i == 0 ? 14 : 13);

                ViewGroup.LayoutParams params = textView.getLayoutParams();
                params.width = widthPerView;
                textView.setLayoutParams(params);

                holder.gridLayout.addView(view1);

                i++;
            }

            // Cells alternate series label and value, e.g. ["S1","50","S2","55"], filling the two
            // columns row by row.
            ArrayList<String> collumn1 = new ArrayList<>();

            for (int i1 = 0; i1 < item.serie.size(); i1++) {

                collumn1.add("S" + item.serie.get(i1));
                collumn1.add(item.valor.get(i1));

            }

            // cells alternate series label / value, two per row
            for (String eachR : collumn1) {

                View view1 = inflater.inflate(R.layout.non_finish_exercise_resume_item_2, null);
                TextView textView = view1.findViewById(R.id.textViewValue);

                textView.setText(eachR);

                // Values are black; labels are blue when numfuncionario is 0 and red otherwise.
                if ((i % 2) != 0) {
                    textView.setTextColor(Color.parseColor("#000000"));
                } else if (item.numfuncionario == 0) {
                    textView.setTextColor(Color.parseColor("#418CD2"));
                } else {
                    textView.setTextColor(Color.parseColor("#DC5041"));
                }

                ViewGroup.LayoutParams params = textView.getLayoutParams();
                params.width = widthPerView;
                textView.setLayoutParams(params);

                holder.gridLayout.addView(view1);

                i++;
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Looks up the row's date, plan and grid views once per inflated row, so binding does not
     * search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View vi;

        TextView textViewAux;
        TextView textViewPlan;
        TextView textViewDate;

        GridLayout gridLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            this.vi = itemView;

            this.textViewDate = itemView.findViewById(R.id.textViewDate);
            this.textViewPlan = itemView.findViewById(R.id.textViewPlan);
            this.gridLayout = itemView.findViewById(R.id.gridLayout);

        }

    }

}

/*
 * Shows a server-rendered chart in a WebView and lets the user change its filters. onCreateView
 * reads baseUrl, typeFilter, minDate and filtersGraphs from the arguments, binds the views,
 * configures the WebView and loads the chart. getUrl builds the request from the type, the
 * selected filter ids, an optional minDate, the stored access token and the language. loadGraph
 * shows the progress bar and posts the load, and the WebViewClient hides the bar when the page
 * finishes. setCustomBar puts a filter button in the activity bar that opens the filters screen
 * with filtersGraphs, and filter() reloads the chart from the current selections.
 */
package com.belvidex.Buganvilia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.Filtrable;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import java.util.ArrayList;

/**
 * Grafico em ecra inteiro (aberto pelo historico de evolucoes, pelo grafico da avaliacao fisica e pelo historico alimentar).
 * Recebe baseUrl (terminado em "typeFilter="), typeFilter, filtersGraphs e minDate.
 */
public class VirtualGymGraphsExpanded extends Fragment implements FragmentConfiguration, Filtrable {

    MainActivity mainActivity;
    SharedPreferences prefs;

    /**
     * Defaults to empty so getUrl still builds a string when the fragment has no arguments.
     */
    String baseUrl = "";
    String typeFilter = "";
    /**
     * Null or empty leaves the minDate parameter out of the URL.
     */
    String minDate;
    /**
     * May stay null; getUrl and setCustomBar both check it before use.
     */
    FilterArrayList filtersGraphs;

    WebView webView;
    ProgressBar progressBarAddMoreItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.graphs_expanded, container, false);

        mainActivity = (MainActivity) getActivity();
        // Only the accessToken entry is read from these preferences, in getUrl.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        Bundle arguments = getArguments();
        if (arguments != null) {
            baseUrl = arguments.getString("baseUrl", "");
            typeFilter = arguments.getString("typeFilter", "");
            minDate = arguments.getString("minDate", null);
            filtersGraphs = (FilterArrayList) arguments.getSerializable("filtersGraphs");
        }

        // importarAssets must bind webView and the progress bar first, because setLayout uses both
        // at once and ends by loading the chart.
        importarAssets(rootView);
        setLayout();

        return rootView;
    }

    private void importarAssets(View v) {
        webView = (WebView) v.findViewById(R.id.webView);
        progressBarAddMoreItems = (ProgressBar) v.findViewById(R.id.progressBarAddMoreItems);
    }

    private void setLayout() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        // Each load fetches the chart fresh, so a reload after filtering shows current data rather
        // than a cached page.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Alpha 0 makes the WebView background fully transparent, so the layout behind it shows
        // through.
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBarAddMoreItems.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true without loading anything drops every navigation the chart page
                // starts, so the WebView stays on the chart.
                return true;
            }
        });

        loadGraph();
    }

    /**
     * Example: baseUrl ending in "typeFilter=", typeFilter "2", one filter with id 5 and selected
     * ids 3 and 7, and minDate set give "...typeFilter=2&filter5=3,7&minDate=..." followed by the
     * token and lang parameters.
     */
    private String getUrl() {
        StringBuilder url = new StringBuilder(baseUrl);
        url.append(typeFilter);

        // Both the wrapper and its inner list can be null, and either case adds no filter
        // parameters.
        if (filtersGraphs != null && filtersGraphs.filterArrayList != null) {
            for (Filter filter : filtersGraphs.filterArrayList) {
                ArrayList<Integer> ids = filter.getAllSelectedIds();
                // A filter with nothing selected adds no parameter at all, not an empty one.
                if (ids.size() > 0) {
                    url.append("&filter").append(filter.id).append("=");
                    for (int i = 0; i < ids.size(); i++) {
                        // A comma goes before every id except the first, so the ids [3, 7] become
                        // "3,7".
                        if (i > 0)
                            url.append(",");
                        url.append(ids.get(i));
                    }
                }
            }
        }

        if (minDate != null && !minDate.equals(""))
            url.append("&minDate=").append(minDate);

        // The URL is logged before the token is appended, so the log line carries no access token.
        Log.d("RESTCLIENT", url.toString());

        // A missing token is sent as an empty value.
        url.append("&token=").append(prefs.getString("accessToken", ""));
        url.append("&lang=").append(RestClient.lang);

        return url.toString();
    }

    /**
     * The bar is shown before the load starts. The load is posted to the view's queue, so it runs
     * on the UI thread once the view is attached.
     */
    private void loadGraph() {
        progressBarAddMoreItems.setVisibility(View.VISIBLE);
        final String url = getUrl();
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Fills mainActivity and filtersGraphs itself when they are still unset, so it does not depend
     * on onCreateView having run first.
     */
    public void setCustomBar() {
        if (mainActivity == null)
            mainActivity = (MainActivity) getActivity();
        if (filtersGraphs == null && getArguments() != null)
            filtersGraphs = (FilterArrayList) getArguments().getSerializable("filtersGraphs");

        // No button is added when there are no filters to edit or no activity to host it.
        if (filtersGraphs == null || filtersGraphs.filterArrayList == null || filtersGraphs.size() == 0 || mainActivity == null)
            return;

        // 48dp square button, padded 15dp at the top and 6dp at the bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutUtilities.dp2px(mainActivity, 48), LayoutUtilities.dp2px(mainActivity, 48));

        ImageView filterButton = new ImageView(mainActivity);
        filterButton.setPadding(0, LayoutUtilities.dp2px(mainActivity, 15), 0, LayoutUtilities.dp2px(mainActivity, 6));
        filterButton.setLayoutParams(params);
        filterButton.setImageResource(R.drawable.ver_filtro);

        mainActivity.setCustomBarButton(filterButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception while opening the filters screen is swallowed, and the tap then
                // does nothing.
                try {
                    Fragment fragment = new VirtualGymFiltersFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("filterArrayList", filtersGraphs);
                    fragment.setArguments(args);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment, null, 0);
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void filter() {
        // Before onCreateView has bound webView there is nothing to reload, so the call is
        // skipped.
        if (webView != null)
            loadGraph();
    }

    @Override
    public int getFragmentType() {
        return 1;
    }

    @Override
    public int getSoftInput() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }
}

/*
 * Shows one evaluation variable as a card: its title, optional last-record and goal values with
 * the shared abv suffix, and a graph page loaded into a WebView from the url argument.
 * onCreateView reads the arguments into fields, importarAssets binds the views, and setLayout
 * fills them, so setLayout depends on both having run first. A tap on the expand icon hands
 * urlBase, filtersGraphs and the variable id to a new VirtualGymGraphsExpanded fragment through
 * MainActivity.
 */
package com.belvidex.Buganvilia.physicalevaluation;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.VirtualGymGraphsExpanded;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

public class VirtualGymPhysicalEvaluationGraphFragment extends Fragment implements FragmentConfiguration{
	
	/** 
	 * 
	 * 
	 * Variaveis
	 * 
	 * 
	 */
	
	String idVariaveisAvaliacaoFisica = "", abv = "", lastRecord = "";
	int lastRecordType = 1;
	String profGoalRecord = ""; 
	String url = "";
	String urlBase = "";
	String var = "";
	FilterArrayList filtersGraphs;
	
	String minDate;
	
	WebView webView;

	/**
	 * 
	 * 
	 * Widgets
	 * 
	 * 
	 */
	
	TextView textViewTitle,
	textViewLastRecordLabel,
	textViewLastRecord,
	textViewLastRecordAbv,
	textViewGoalRecordLabel,
	textViewGoalRecord,
	textViewGoalRecordAbv;
	
	ProgressBar progressBarAddMoreItems;
	LinearLayout linearLayoutLastRecord;
	LinearLayout linearLayoutGoalRecord;
	
	ImageView imageViewExpandView;
	
	MainActivity mainActivity;

	/**
	 * 
	 * 
	 * Life Cycle
	 * 
	 * 
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.physical_evaluation_graph_new, container, false);
		
		mainActivity = (MainActivity) getActivity();
		
		Bundle arguments = getArguments();
		// Without arguments every string field keeps its empty default and filtersGraphs stays
		// null, so setLayout hides both record rows and the WebView is asked to load an empty url.
		if (arguments != null) { 
			idVariaveisAvaliacaoFisica = arguments.getString("idVariaveisAvaliacaoFisica", "");
			abv = arguments.getString("abv", "");
			lastRecord = arguments.getString("lastRecord", "");
			lastRecordType = arguments.getInt("lastRecordType", 1);
			profGoalRecord = arguments.getString("profGoalRecord", "");
			url = arguments.getString("url", "");
			urlBase = arguments.getString("urlBase", "");
			var = arguments.getString("var", "");
			// The value stored under this key is cast to FilterArrayList, so a Serializable of
			// another type there throws ClassCastException.
			filtersGraphs = (FilterArrayList) getArguments().getSerializable("filtersGraphs");
		}
		
		importarAssets(rootView);
		setLayout();
		
		
		
		
		return rootView;
	}
	
	/**
	 * 
	 * 
	 * Métodos
	 * 
	 * 
	 */
	
	private void importarAssets(View v) {
		//Títulos
		textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
        textViewLastRecordLabel = (TextView) v.findViewById(R.id.textViewLastRecordLabel);
        linearLayoutLastRecord = (LinearLayout) v.findViewById(R.id.linearLayoutLastRecord);
        textViewLastRecord = (TextView) v.findViewById(R.id.textViewLastRecord);
		textViewLastRecordAbv = (TextView) v.findViewById(R.id.textViewLastRecordAbv);
        
		textViewGoalRecordLabel = (TextView) v.findViewById(R.id.textViewGoalRecordLabel);
        linearLayoutGoalRecord = (LinearLayout) v.findViewById(R.id.linearLayoutGoalRecord);
		textViewGoalRecord = (TextView) v.findViewById(R.id.textViewGoalRecord);
		textViewGoalRecordAbv = (TextView) v.findViewById(R.id.textViewGoalRecordAbv);
		
		webView = (WebView) v.findViewById(R.id.webView);
		progressBarAddMoreItems = (ProgressBar) v.findViewById(R.id.progressBarAddMoreItems);
		imageViewExpandView = (ImageView) v.findViewById(R.id.imageViewExpandView);
	}
	
	private void setLayout() {
		
		// An empty lastRecord hides both the label and its value row; any non-empty text, even
		// whitespace, shows them.
		textViewLastRecordLabel.setVisibility(lastRecord.length() == 0 ? View.GONE : View.VISIBLE);
		linearLayoutLastRecord.setVisibility(lastRecord.length() == 0 ? View.GONE : View.VISIBLE);
		textViewLastRecord.setText(lastRecord);
		
		// The goal block follows the same rule, driven only by profGoalRecord.
		textViewGoalRecordLabel.setVisibility(profGoalRecord.length() == 0 ? View.GONE : View.VISIBLE);
		linearLayoutGoalRecord.setVisibility(profGoalRecord.length() == 0 ? View.GONE : View.VISIBLE);
		textViewGoalRecord.setText(profGoalRecord);
		
		textViewLastRecordAbv.setText(abv);
		textViewGoalRecordAbv.setText(abv);
		
		// The spinner stays visible from here until the WebView reports onPageFinished.
		progressBarAddMoreItems.setVisibility(View.VISIBLE);
		
        WebSettings webSettings = webView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(2);
        webView.setBackgroundColor(Color.argb(0, 255,255,255));
        // onPageFinished hides the spinner; shouldOverrideUrlLoading returns true without loading
        // anything, so link taps inside the graph page do not navigate away from it.
        webView.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		progressBarAddMoreItems.setVisibility(View.GONE);
        	}
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        
        // Posting defers loadUrl to the view's message queue, so loading starts after onCreateView
        // has returned the inflated view.
        webView.post(new Runnable() {
			
			@Override
			public void run() {
					webView.loadUrl(url);
				
			}
		});
        
        textViewTitle.setText(var);
        
        imageViewExpandView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openNextfragment(0);
			}
		});
	}
	
	/**
	 * The bundle keys differ from the field names (urlBase goes under baseUrl,
	 * idVariaveisAvaliacaoFisica under typeFilter), so renaming either side breaks the handoff.
	 * var and page go to changeFragment with the new fragment; the expand icon always passes page
	 * 0.
	 */
	public void openNextfragment(int page){
        Fragment fragment = new VirtualGymGraphsExpanded();

        Bundle bundle = new Bundle();
        bundle.putString("baseUrl", urlBase);
        bundle.putSerializable("filtersGraphs", filtersGraphs);
        bundle.putString("typeFilter", idVariaveisAvaliacaoFisica);

        fragment.setArguments(bundle);
        mainActivity.changeFragment(var, false, fragment ,null, page);
	}
	
	/**
	 * Fixed value reported through the FragmentConfiguration contract.
	 */
	@Override
	public int getFragmentType() {
		return 1;
	}

	@Override
	public int getSoftInput() {
		// The window pans instead of resizing when the soft keyboard opens.
		return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
	}
}

/*
 * Fragment that shows the web page whose address arrives in the url argument. onCreateView
 * inflates the layout, reads the argument and calls importAssents. When the url is null,
 * importAssents hides the WebView and shows a warning dialog; otherwise it makes the WebView
 * visible and hands off to configStore. configStore enables JavaScript and zoom controls, installs
 * a WebViewClient and loads the page after a post.
 */
package com.belvidex.Buganvilia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;

public class VirtualGymGenericWebViewFragment extends Fragment implements FragmentConfiguration {

    private WebView webView;
    private View rootView;
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.supplementation_new, container, false);

        Bundle bundle = getArguments();

        // Expects the arguments to be set; a bundle without url yields null, which leads to the
        // warning path.
        url = bundle.getString("url");

        importAssents();
        return rootView;
    }

    public void importAssents() {
        webView = rootView.findViewById(R.id.webView);

        if (url == null) {
            webView.setVisibility(View.GONE);
            showAlertDialogMessageOk(getString(R.string.warning), getString(R.string.loja_indes));
        } else {
            webView.setVisibility(View.VISIBLE);
            configStore();
        }

    }

    public void configStore() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Installing a WebViewClient keeps link navigation inside this WebView instead of opening
        // another app.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);


            }
        });

        // Posting defers the load until the view is attached.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });

    }

    private void showAlertDialogMessageOk(String titulo, String message) {
        LayoutUtilities.CustomDialog alertDialog1 = new LayoutUtilities.CustomDialog(getActivity(), titulo, message);
        alertDialog1.setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
    }

    @Override
    public int getFragmentType() {
        // A fixed value read through the FragmentConfiguration contract.
        return 1;
    }

    @Override
    public int getSoftInput() {
        // ADJUST_PAN keeps the layout size and pans the window when the keyboard opens.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }
}

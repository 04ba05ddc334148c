/*
 * Shows an inquiry page in a WebView and reacts to results the page writes to the JavaScript
 * console. When the url argument is null, importAssets hides the WebView and shows an explanation
 * dialog. Otherwise configWebView turns on JavaScript and no-cache loading and keeps link
 * navigation inside the WebView. It shows a modal progress dialog until a page finishes, then
 * posts the load. Console messages in the "estado##mensagem" form become dialogs, and state 0 or 1
 * also closes the fragment.
 */
package com.belvidex.Buganvilia.inquiries;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

public class VirtualGymAnswerInquiryActivity extends Fragment implements FragmentConfiguration {

    MainActivity mainActivity;
    /**
     * Shared dialog instance: shown in configWebView and hidden in onPageFinished.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    private WebView webView;
    private View rootView;
    private String url;
    // 1: o inquérito é aberto para responder ou consultar as respostas (VirtualGymInquiryHistory)
    private int respondido;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.answer_inquiry, container, false);
        mainActivity = (MainActivity) getActivity();
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        Bundle bundle = getArguments();
        // Reads the arguments without a null check, so they must be set before the fragment is
        // shown; respondido defaults to 0.
        url = bundle.getString("url");
        respondido = bundle.getInt("respondido", 0);

        importAssets();
        return rootView;
    }

    private void importAssets() {
        webView = rootView.findViewById(R.id.webViewInquiry);

        if (url == null) {
            webView.setVisibility(View.GONE);
            showAlertDialogMessageOk(mainActivity.getSafeString(R.string.inquiries_1), mainActivity.getSafeString(R.string.inquiries_2));
        } else {
            webView.setVisibility(View.VISIBLE);
            configWebView();
        }
    }

    private void configWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link in this same WebView and returns true, so navigation stays inside
                // the fragment instead of going to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every finished page, including pages reached later by navigation.
                customProgres.hideProgress();
            }
        });

        // A página do inquérito responde pela consola: "estado##mensagem" (como no inquérito NPS de LayoutUtilities).
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                try {
                    // Example: "1##Saved" shows "Saved" and closes the fragment, and "2##Error"
                    // only shows the dialog. A message without "##" gives a single part and is
                    // ignored, and "x##y" fails to parse and is swallowed by the catch.
                    String[] responseArray = cm.message().split("##");
                    if (responseArray.length == 2) {
                        String message = responseArray[1];
                        int estado = Integer.parseInt(responseArray[0]);
                        if (estado == 1 || estado == 0) {
                            showAlertDialogMessageOk("", message);
                            // The dialog is shown before the fragment is closed, so the message is
                            // still visible after the inquiry screen goes away.
                            mainActivity.closeCurrentFragment(null, null);
                        } else {
                            showAlertDialogMessageOk("", message);
                        }
                    }
                } catch (Exception e) {
                    // silence
                }
                // Returning true tells the WebView the message was handled, so it is not passed on
                // to the default console logging.
                return true;
            }
        });

        // Posted so the load runs on the UI thread once the WebView is attached.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * One-button dialog whose button has no action beyond closing it.
     */
    private void showAlertDialogMessageOk(String titulo, String message) {
        LayoutUtilities.CustomDialog alertDialog1 = new LayoutUtilities.CustomDialog(mainActivity, titulo, message);
        alertDialog1.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }

    @Override
    public int getFragmentType() {
        return 1;
    }

    @Override
    public int getSoftInput() {
        // The window resizes when the keyboard opens.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }
}

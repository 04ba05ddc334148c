/*
 * Opens a full-screen dialog whose WebView loads the given URL, sending the device language as the
 * Accept-Language header. The constructor shows the dialog and a progress indicator straight away.
 * The page load is posted to run afterwards, and onPageFinished shows the layout and close button
 * and hides the progress. If the page writes exactly "ERRO" to its console, the message text is
 * switched to an error string.
 */
package com.belvidex.Buganvilia.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import java.util.HashMap;
import java.util.Map;

public class CustomQRCodeDialog {

    private final Dialog mDialog;
    private final String url;

    public CustomQRCodeDialog(Context context, String url) {

        // This progress indicator is shown at the end of the constructor and hidden again when the
        // page finishes loading.
        final LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        this.url = url;

        Log.d("RESTCLIENT", "QRCode: " + url);

        mDialog = new Dialog(context, R.style.full_screen_dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.qr_code_dialog);

        final TextView textView2 = (TextView) mDialog.findViewById(R.id.textView2);
        final RelativeLayout linearLayoutMain = (RelativeLayout) mDialog.findViewById(R.id.linearLayoutMain);

        Button buttonClose = (Button) mDialog.findViewById(R.id.buttonClose);

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });


        final WebView webView = (WebView) mDialog.findViewById(R.id.webView);

        // Final copy so the WebViewClient below can reach the close button.
        final Button buttonClose2 = buttonClose;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Skips the cache, so the page is fetched from the network each time.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // the page reports a failure through the console
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                // Only the exact text "ERRO" changes the view. Returning true handles every
                // console message here, whatever it says.
                if (consoleMessage.message().equals("ERRO")) {
                    textView2.setText(R.string.qr_code_error);
                }

                return true;

            }
        });

        // block scrolling
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes only move events, so drags do not scroll the page while taps and other
                // events still reach it.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The main layout and the close button are shown only after the page has finished
                // loading.
                linearLayoutMain.setVisibility(View.VISIBLE);
                buttonClose2.setVisibility(View.VISIBLE);

                customProgres.hideProgress();
                super.onPageFinished(view, url);
            }
        });

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Language", VirtualGymMainLoginActivity.getDeviceLang());

        final Map<String, String> headersFinal = headers;

        // Posting defers loadUrl to the view's message queue, so the dialog and progress indicator
        // are shown before loading begins.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(CustomQRCodeDialog.this.url, headersFinal);
            }
        });


        mDialog.show();

        customProgres.showProgress(context,
                context.getString(R.string.wait_progress_dialog_message), true);
    }

}

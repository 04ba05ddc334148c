/*
 * Full-screen activity that shows a web page named in the launching intent and lets that page hand
 * video links to an outside player. onCreate hides the system bars and finishes at once when the
 * intent has no extras. Otherwise importAssets binds the views and configures the WebView, and the
 * link is loaded only when the extra webViewDirectLink is present. The page talks back through
 * console messages, which the chrome client parses. Leaving by the close button or the back key
 * goes through finishView, which returns the video view's position to the caller. Both finishView
 * and onDestroy set ConstantsNew.canMediaFullScreenOpen back to true.
 */
package com.belvidex.Buganvilia;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.MyMediaController;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;

public class MediaFullScreen extends AppCompatActivity implements FragmentConfiguration {

    private WebView webView;
    private ProgressBar progressBar;
    private RelativeLayout relativeLayoutWebView;
    private ImageView imageView;
    private TextView textViewSub;
    private VideoView videoView;
    private LinearLayout linearLayoutContainer, linearLayoutMoreOptions;
    MyMediaController mediaController;
    int startPosition = 0;

    /**
     * Binds every view used later and wires the WebView; it must run after setContentView, because
     * findViewById searches the inflated video_full_screen layout.
     */
    public void importAssets() {

        textViewSub = findViewById(R.id.textViewSub);
        videoView = findViewById(R.id.videoView);
        imageView = findViewById(R.id.imageView);
        linearLayoutMoreOptions = findViewById(R.id.linearLayoutMoreOptions);
        linearLayoutContainer = findViewById(R.id.linearLayoutContainer);

        findViewById(R.id.imageButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishView();
            }
        });

        relativeLayoutWebView = findViewById(R.id.relativeLayoutWebView);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // JavaScript must be on for the page's console messages to reach onConsoleMessage;
        // LOAD_NO_CACHE makes each load fetch from the network rather than the WebView cache.
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Alpha 0 makes the background fully transparent, so the layout behind shows through until
        // the page paints.
        webView.setBackgroundColor(Color.argb(0, 70, 70, 70));

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                try {
                    // The page signals "type##link"; type 100 opens the link in VLC
                    String mensagem = consoleMessage.message();

                    String[] words = mensagem.split("##");

                    if (words.length == 2) {
                        String linkFinal = words[1];

                        // A non-numeric prefix throws NumberFormatException, which the catch below
                        // takes, so ordinary page logs are ignored.
                        int tipo = Integer.parseInt(words[0]);

                        if (tipo == 100) {

                            Uri VLCintentUri = Uri.parse(linkFinal);

                            Intent VLCintent = new Intent(Intent.ACTION_VIEW);
                            VLCintent.setPackage("org.videolan.vlc");
                            // Setting the package lets only that app receive the intent; if it is
                            // not installed, the start call throws, and the catch below absorbs
                            // it.
                            VLCintent.setDataAndTypeAndNormalize(VLCintentUri, "video/*");


                            startActivityForResult(VLCintent, 42);
                        }

                    }
                } catch (Exception ex) {

                }
                // Returning true marks every message as handled, so none of them are written to
                // the platform log.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded inside this WebView instead of being handed to
                // another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar shows until the first page finishes; each later finished load
                // repeats this same state.
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_full_screen);

        // Called right after setContentView, so the decor view exists before its system UI flags
        // are set.
        enableImmersiveMode();

        Bundle extras = getIntent().getExtras();
        // Without extras there is no link to show, so the activity closes before binding any
        // views.
        if (extras == null) {
            finish();
            return;
        }

        importAssets();

        if(extras.containsKey("webViewDirectLink"))
        {
            textViewSub.setVisibility(View.GONE);
            final String finalLink = extras.getString("webViewDirectLink");


            Log.d("RESTCLIENT", "onCreate: "+finalLink);
            final int tipoLink = extras.getInt("webViewDirectLinkType");

            // Posting defers the load until the WebView is attached and laid out.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    relativeLayoutWebView.setVisibility(View.VISIBLE);
                    webView.loadUrl(finalLink);
                }
            });
        }
    }

    private void enableImmersiveMode() {
        // The LAYOUT_ flags let content draw under the bars, HIDE_NAVIGATION and FULLSCREEN hide
        // the bars, and IMMERSIVE_STICKY lets a swipe show them briefly before they hide again.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    protected void onDestroy() {
        // The flag is reset here as well as in finishView, so it returns to true even when the
        // activity is destroyed without the close button or back key.
        ConstantsNew.canMediaFullScreenOpen = true;

        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishView();
    }

    public void finishView() {
        ConstantsNew.canMediaFullScreenOpen = true;
        Intent intent = new Intent();
        // The video position in milliseconds goes back under seekTo with result code 8001, for the
        // caller's onActivityResult.
        intent.putExtra("seekTo", videoView.getCurrentPosition());
        setResult(8001, intent);
        finish();
    }

    @Override
    public int getFragmentType() {
        // A fixed value read through the FragmentConfiguration contract.
        return 1;
    }

    @Override
    public int getSoftInput() {
        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }
}

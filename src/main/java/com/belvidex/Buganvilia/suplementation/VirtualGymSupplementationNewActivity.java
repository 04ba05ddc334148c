/*
 * Shows a store page in a WebView and, when the server returns supplement recommendations for the
 * member, adds a toolbar button that opens the recommendations screen. onCreateView picks the page
 * address from a shared constant, then importAssents either hides the WebView and shows a notice,
 * or starts the recommendations request and loads the page. The request's callback fills the
 * static recommendations list and the hasRecomendations flag, which setCustomBar reads. If the
 * response body carries a non-2xx status, the fragment registers itself as a token observer and
 * asks for a new access token, and onTokenChange then repeats the request or logs the user out.
 */
package com.belvidex.Buganvilia.suplementation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymSupplementationNewActivity extends Fragment implements TokenObserver, FragmentConfiguration {
    MainActivity mainActivity;
    private View rootView;
    private String url;
    private String numSocio;
    private WebView webView;
    private SharedPreferences prefs;
    private Subject mAccessTokenUtilities;
    /**
     * Marks which request to repeat after a token refresh; 1 means getAllRecomendations, null
     * means nothing is pending.
     */
    private Integer requestToReload = null;
    boolean hasRecomendations = false;
    /**
     * Cleared only when no store address is set, which keeps setCustomBar from adding its button.
     */
    public boolean canInteract = true;

    /**
     * Replaced by a new empty list at the start of each fetch, so it holds only names from the
     * latest response.
     */
    public static ArrayList<String> recomendations;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.supplementation_new, container, false);
        mainActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);

        // The constant uses the literal text "null" to mean no store is configured; that case
        // becomes a real null here so importAssents can test it.
        if (ConstantsNew.identificadorProzizNovo.equals("null")) {
            url = null;
        } else {
            url = ConstantsNew.identificadorProzizNovo;
        }
        importAssents();

        return rootView;
    }


    public void importAssents() {
        // numSocio must be read before getAllRecomendations runs, because the request sends it; a
        // missing value is sent as "0".
        this.prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        numSocio = prefs.getString("numSocio", "0");
        this.webView = rootView.findViewById(R.id.webView);
        // Third-party cookies are allowed for this WebView so the store page can keep its session
        // cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);

        if (url == null) {
            canInteract = false;

            webView.setVisibility(View.GONE);

            //Sem loja configurada mostra a mensagem de loja indisponivel
            showAlertDialogMessageOk(getString(R.string.warning), getString(R.string.loja_indes));
        } else {
            // The request runs asynchronously, so configStore starts loading the page without
            // waiting for it.
            getAllRecomendations();
            webView.setVisibility(View.VISIBLE);
            configStore();
        }

    }

    private void showAlertDialogMessageOk(String title, String message) {
        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, title, message);
        // The dialog has only a dismiss button with no action, so nothing else happens when it
        // closes.
        dialog.setNegativeLabel(getString(R.string.settings_fragment_4), null);
        dialog.showDialog();
    }

    public void configStore() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Logging is wrapped because getCookie can return null; any exception here is
                // ignored so the cookie flush below still runs.
                try {
                    Log.d("RESTCLIENT", url);
                    Log.d("RESTCLIENT_COOKIE", getCookie("https://www.prozis.com", "__cph_ot"));
                } catch (Exception ignore) {
                }
                // Writes the page's cookies to persistent storage so they outlive the app process.
                CookieManager.getInstance().flush();
            }
        });
        // Posting queues the load on the view's message queue instead of running it inside
        // onCreateView.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Returns the value of the last cookie whose name-value text contains cookieName, or null if
     * the site has no cookies or none match. For "a=1; __x=2" and "__x", the pieces are "a=1" and
     * " __x=2"; the second matches and splits into " __x" and "2", giving "2".
     */
    public String getCookie(String siteName, String cookieName) {
        String CookieValue = null;
        String cookie = CookieManager.getInstance().getCookie(siteName);
        if (cookie != null) {
            String[] temp = cookie.split(";");
            for (String ar1 : temp) {
                if (ar1.contains(cookieName)) {

                    String[] temp1 = ar1.split("=");
                    CookieValue = temp1[1];
                }
            }
        }

        return CookieValue;
    }

    public void getAllRecomendations() {
        recomendations = new ArrayList<>();

        RequestParams params = new RequestParams();

        params.put("numSocio", numSocio);

        SharedPreferences pref = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The token is stored in a static field of RestClient, so it applies to later calls from
        // anywhere; a missing preference yields the literal "accessToken".
        RestClient.currentToken = pref.getString("accessToken", "accessToken");
        RestClient.get("apiNutritionMonthlyPlan.php?method=getRecomendedSupplementationsNewVersion", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                //Se chegar aqui significa que nao houve erro de comunicacao
                String teste = new String(bytes, StandardCharsets.UTF_8);
                try {
                    JSONObject json = new JSONObject(teste);
                    // The status is read from the JSON body, not the HTTP code; a body without
                    // "status" goes straight to parsing the recommendations.
                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            //refresh token

                            mAccessTokenUtilities = com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymSupplementationNewActivity.this);
                            // Registering and marking request 1 before asking for a token lets
                            // onTokenChange know to repeat this fetch; returning skips
                            // setCustomBar until the repeated call is parsed.
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, getContext(), null);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonlogin = new JSONObject(teste);
                    // Only a flag of exactly 1 counts as success; any other value, or a missing
                    // key, leaves the fragment without recommendations.
                    Integer resultToInt = Integer.valueOf(jsonlogin.getInt("successGetRecomendedSupplementationsNewVersion"));
                    if (resultToInt == 1) {
                        JSONArray getSupplements = jsonlogin.getJSONArray("getRecomendedSupplementations");

                        if (getSupplements.length() == 0) {
                            hasRecomendations = false;
                        } else {
                            for (int index = 0; index < getSupplements.length(); index++) {
                                JSONObject fatherWik = (JSONObject) getSupplements.get(index);
                                // Only the "nome" field of each entry is kept, in the server's
                                // order.
                                recomendations.add((String) fatherWik.getString("nome"));
                            }
                            hasRecomendations = true;
                        }
                    } else {
                        hasRecomendations = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    hasRecomendations = false;
                }
                // Runs after every parsed response, but setCustomBar adds a button only when
                // hasRecomendations is true.
                setCustomBar();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A transport failure just clears the flag; no button is added and no retry is
                // made.
                hasRecomendations = false;
            }
        });
    }

    @Override
    public void onTokenChange(Integer status) {
        // Status 1 means a new token was obtained; any other value ends the session.
        if (status == 1) {
            if (this.requestToReload != null) {
                if (this.requestToReload == 1) {
                    getAllRecomendations();
                }
            }
            // Cleared after each successful refresh so a later token change does not repeat the
            // fetch.
            this.requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }

    public void setCustomBar() {
        // The callback arrives asynchronously, so getContext can be null if the fragment has been
        // detached; then nothing is added.
        if (hasRecomendations && canInteract && getContext() != null) {
            // The icon is a 48 dp square, with 15 dp top and 6 dp bottom padding set below.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutUtilities.dp2px(getContext(), 48), LayoutUtilities.dp2px(getContext(), 48));
            params.width = LayoutUtilities.dp2px(getContext(), 48);
            params.height = LayoutUtilities.dp2px(getContext(), 48);

            ImageView menuButton = new ImageView(getContext());
            menuButton.setPadding(0, LayoutUtilities.dp2px(getContext(), 15), 0, LayoutUtilities.dp2px(getContext(), 6));
            menuButton.setLayoutParams(params);
            menuButton.setImageResource(R.drawable.suplement);

            mainActivity.setCustomBarButton(menuButton, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VirtualGymSupplementationRecommendationsActivity virtualGymSupplementationRecommendationsActivity = new VirtualGymSupplementationRecommendationsActivity();
                    // Each tap creates a new recommendations fragment and switches to it under the
                    // recommendation title.
                    mainActivity.changeFragment(getString(R.string.recomendation_title_label), false, virtualGymSupplementationRecommendationsActivity);
                }
            });
        }
    }

    @Override
    public int getFragmentType() {
        return 1;
    }

    @Override
    public int getSoftInput() {
        // Pan mode shifts the window instead of resizing it when the keyboard opens, so the
        // WebView keeps its size.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }
}

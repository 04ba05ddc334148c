/*
 * Wraps one shared loopj AsyncHttpClient for the app's JSON API calls. get and postJson send
 * requests through CustomAsyncHttpResponseHandler, which reads a numeric status from the response
 * body. A status of 200, or no status at all, goes to the caller's onSuccess; 110 or 111 makes
 * generateToken log in again with stored credentials, save the new bearer token and replay the
 * request; anything else goes to onFailure. The static calledMethods map counts attempts per
 * request, so the replay loop stops once maximoTentativas is exceeded. Crash pings are also sent
 * here, and the server's list of wanted ping ids is stored.
 */
package com.belvidex.Buganvilia.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.BelviDex;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
    /**
     * Shared by every request; headers added through addHeader stay on this client and apply to
     * later requests as well.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Bearer token sent as Authorization when non-empty; set by generateToken and cleared before
     * the token and ping requests.
     */
    public static String currentToken = "";
    /**
     * Sent as the Accept-Language header on each get and post.
     */
    public static String lang = "";

    public static final String TAG = "RESTCLIENT";
    public Context context;
    /**
     * Number of token replays allowed per request: once a request's attempt count exceeds it, a
     * further 110 or 111 is treated as status 500.
     */
    public static int maximoTentativas = 1;

    /**
     * Returns the shared client, recreating it if it was set to null, and sets the 60-second
     * timeout again on every call.
     */
    public static AsyncHttpClient getInstance() {
        if(Constants.GYM_NAME.equals("Tests")) {
            maximoTentativas = 1;
        }
        if (client == null) {
            client = new AsyncHttpClient();
        }
        client.setTimeout(60 * 1000);
        if(Constants.GYM_NAME.equals("TestsDev") || Constants.GYM_NAME.equals("Tests")){
            client.setSSLSocketFactory(MySSLSocketFactory.getFixedSocketFactory());
        }
        return client;
    }

    /**
     * Attempt count per request tag (see getMethodTag). An entry is added when a request is sent
     * and removed once the caller's handler is told of success or failure.
     */
    static HashMap<String, Integer> calledMethods = new HashMap<String, Integer>();

    /**
     * Creates the entry at zero on first use and then increments it, so the first send leaves 1
     * and a replay leaves 2.
     */
    static void addMethodToStack(String methodName){
        if(!calledMethods.containsKey(methodName)){
            calledMethods.put(methodName, 0);
        }
        calledMethods.put(methodName, calledMethods.get(methodName) + 1);
    }

    static void removeMethodFromStack(String methodName){
        // Drops the whole entry, not one attempt, so the next identical request starts counting
        // from 1 again.
        calledMethods.remove(methodName);
    }

    /**
     * Sits between the HTTP client and the caller's handler and keeps everything needed to resend
     * the same request. It decides whether the caller sees success, failure or a token refresh
     * with a retry.
     */
    private static class CustomAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
        String method;
        String url;
        RequestParams params;
        Context context;
        StringEntity stringEntity;
        AsyncHttpResponseHandler responseHandler;
        public CustomAsyncHttpResponseHandler(String method, String url, RequestParams params, Context context, StringEntity stringEntity, AsyncHttpResponseHandler responseHandler){
            this.method = method;
            this.url = url;
            this.params = params;
            this.context = context;
            this.stringEntity = stringEntity;
            this.responseHandler = responseHandler;
        }

        String methodTag = null;

        /**
         * Builds and caches a key of method, url, params and body joined by ---. For a GET the
         * entity is null, reading it fails, and the catch appends null. A replayed request
         * produces the same key, so its attempts add up under one entry.
         */
        public String getMethodTag(){
            if(methodTag == null){
                methodTag = method + "---" + url;
                if(params != null){
                    methodTag += "---" + params.toString();
                }
                else {
                    methodTag += "---" + null;
                }
                try {
                    String strStringEntity = EntityUtils.toString(stringEntity);
                    methodTag += "---" + strStringEntity;
                } catch (Exception e) {
                    methodTag += "---" + null;
                }
            }
            return methodTag;
        }



        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            // A missing entry is recreated at 1, so the comparison below never unboxes null.
            Integer tentativas = calledMethods.get(getMethodTag());
            if(tentativas == null) {
                addMethodToStack(getMethodTag());
                tentativas = calledMethods.get(getMethodTag());
            }

            int status = RestClient.getStatus(i, headers, bytes);
            // Example with maximoTentativas 1: the first send has count 1, so a 110 triggers a
            // token refresh. The replay raises the count to 2, and a second 110 becomes 500 and is
            // reported as a failure.
            if(tentativas > maximoTentativas && (status == 110 || status == 111)){
                status = 500;
            }

            if((status == 110) || (status == 111)){
                // The entry is left in place here so that the replayed request increments it.
                RestClient.generateToken(method, url, params, context, stringEntity, responseHandler);
            }
            else if(status != 200){
                removeMethodFromStack(getMethodTag());
                // The caller gets onFailure with the original HTTP code and body, even though the
                // HTTP request itself succeeded.
                responseHandler.onFailure(i, headers, bytes, new Throwable());
            }
            else {
                removeMethodFromStack(getMethodTag());
                responseHandler.onSuccess(i, headers, bytes);
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            // Transport and HTTP errors are passed through unchanged, with no token refresh or
            // retry.
            removeMethodFromStack(getMethodTag());
            responseHandler.onFailure(i, headers, bytes, throwable);
        }
    }

    /**
     * Returns the body's integer status field, or 200 when the body is not a JSON object or has no
     * status; for example, {"status":110} gives 110. The HTTP code and headers are not used.
     */
    private static int getStatus(int statusCode, Header[] headers, byte[] responseBody){
        String s = new String(responseBody, StandardCharsets.UTF_8);
        int success = 200;
        try {
            JSONObject jsonObject = new JSONObject(s);
            if(jsonObject.has("status")) {
                int status = jsonObject.getInt("status");
                success = status;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Logs in again with the username, password and notification token stored in preferences, then
     * replays the original request with the new token. Only the method names get and postJsonAux
     * are replayed.
     */
    private static void generateToken(final String method, final String url, final RequestParams params, final Context context, final StringEntity stringEntity, final AsyncHttpResponseHandler responseHandler){
        // Without the application instance no token is requested, and the caller's handler is
        // never called.
        if(BelviDex.belviDex == null)
            return;
        final SharedPreferences prefs = BelviDex.belviDex.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", prefs.getString("username", ""));
            jsonObject.put("password", prefs.getString("password", ""));
            jsonObject.put("typeOS", 6);
            // org.json removes the key when the value is null, so deviceID is left out if no
            // notification token is stored.
            jsonObject.put("deviceID", prefs.getString("notificationToken", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity stringEntityAux = new StringEntity(jsonObject.toString(), "UTF-8");

        // Cleared so that no new Authorization header is added for the token request itself.
        currentToken = "";
        // This request also goes through CustomAsyncHttpResponseHandler, so a non-200 status in
        // its body arrives at onFailure below.
        RestClient.postJson(BelviDex.belviDex.getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=generateTokenByClient", stringEntityAux, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String s = new String(bytes, StandardCharsets.UTF_8);
                try {
                    JSONObject json = new JSONObject(s);
                    // Throws if the key is missing or not an integer, and the catch turns that
                    // into a failure for the caller.
                    int successGenerateTokenByClient = Integer.parseInt(json.getString("successGenerateTokenByClient"));
                    if(successGenerateTokenByClient == 1) {
                        String token = json.getString("token");
                        // Stored both in preferences and in currentToken before the replay, so the
                        // replayed request sends it as the bearer token.
                        prefs.edit().putString("accessToken", token).apply();
                        RestClient.currentToken = token;
                        if(method.equals("get")) {
                            // get rebuilds the absolute URL from the relative one, while
                            // postJsonAux gets the absolute URL it stored, so both produce the
                            // same tag as the first attempt.
                            RestClient.get(url, params, responseHandler);
                        }
                        else if(method.equals("postJsonAux")){
                            postJsonAux(context, url, stringEntity, responseHandler);
                        }
                    }
                    else{
                        // Login failed: the cached training plan is dropped and the login screen
                        // is opened; the caller's handler gets no callback on this path.
                        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
                        Intent intent = new Intent(BelviDex.belviDex.getApplicationContext(), VirtualGymMainLoginActivity.class);
                        // Needed because the activity is started from the application context
                        // rather than from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BelviDex.belviDex.startActivity(intent);
                        if(MainActivity.instance != null) {
                            MainActivity.instance.finish();
                            MainActivity.instance = null;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onFailure(i, headers, bytes, new Throwable());
                }
            }

            // Errors from the token request are reported to the caller of the original request.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                responseHandler.onFailure(i, headers, bytes, throwable);
            }
        });
    }

    /**
     * Returns true when MainActivity has no instance, because the check needs it as context.
     * Otherwise it returns true only if an active network is connected.
     */
    public static boolean isNetworkAvailable() {
        if(MainActivity.instance != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = null;
            if (connectivityManager != null) {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            }
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return true;
    }

    /**
     * params must not be null, since its toString is logged below. The request is registered in
     * calledMethods before sending so that onSuccess finds its attempt count.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();
        client.addHeader("Content-type", "application/json");
        client.addHeader("Accept-Language",lang);
        if (!currentToken.equals("")) {
            client.addHeader("Authorization", "Bearer " + currentToken);
        }
        Log.i(TAG, "get: " + getAbsoluteUrl(url));
        Log.i(TAG, "params: " + params.toString());

        CustomAsyncHttpResponseHandler customAsyncHttpResponseHandlers = new CustomAsyncHttpResponseHandler("get", url, params, null, null, responseHandler);
        addMethodToStack(customAsyncHttpResponseHandlers.getMethodTag());
        client.get(getAbsoluteUrl(url), params, customAsyncHttpResponseHandlers);
    }

    /**
     * Takes an absolute URL, which both postJson overloads build. Unlike get, it adds no
     * Content-type header, because the content type is passed to client.post instead.
     */
    private static void postJsonAux(Context context, String url, StringEntity stringEntity, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();
        if (!currentToken.equals("")) {
            client.addHeader("Authorization", "Bearer " + currentToken);
        }
        client.addHeader("Accept-Language",lang);
        // The body is not logged: it may carry the user's credentials
        Log.i(TAG, "postJson: " + url);

        CustomAsyncHttpResponseHandler customAsyncHttpResponseHandlers = new CustomAsyncHttpResponseHandler("postJsonAux", url, null, context, stringEntity, responseHandler);
        addMethodToStack(customAsyncHttpResponseHandlers.getMethodTag());
        client.post(context, url, stringEntity, "application/json", customAsyncHttpResponseHandlers);
    }

    /**
     * Prefixes the relative URL with Constants.BASE_URL.
     */
    public static void postJson(Context context, String relativeUrl, StringEntity stringEntity, AsyncHttpResponseHandler responseHandler) {
        postJsonAux(context, getAbsoluteUrl(relativeUrl), stringEntity, responseHandler);
    }

    /**
     * Joins the base and relative URLs as given, with no separator added.
     */
    public static void postJson(Context context, String baseUrl, String relativeUrl, StringEntity stringEntity, AsyncHttpResponseHandler responseHandler) {
        postJsonAux(context, baseUrl + relativeUrl, stringEntity, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return Constants.BASE_URL + relativeUrl;
    }

    /**
     * Reports a crash id to the server only if the id is in the semicolon-separated allPings
     * preference. The device model and notes go in the JSON body; package, OS version, app
     * version, crash id and member number go in the query string.
     */
    public static void sendPing(final Activity activity, final String crashID, String observacoes){
        if(activity == null)
            return;
        final SharedPreferences prefs = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        String allPings_ = prefs.getString("allPings", "");
        // For example, "a;b" splits into [a, b]. The list is copied into an ArrayList because
        // Arrays.asList is fixed-size and the response handler removes from it.
        final ArrayList<String> allPings = new ArrayList<String>(Arrays.asList(allPings_.split(";")));
        if(!allPings.contains(crashID))
            return;

        JSONObject jsonObject = new JSONObject();

        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        try {
            versionCode = (activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES)).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Built as MANUFACTURER---MODEL---DEVICE---BRAND---PRODUCT, with each part in its own try
        // so one failure does not drop the rest.
        String model = "";

        try {
            model += android.os.Build.MANUFACTURER;
        }
        catch (Exception e){

        }

        try {
            model += "---" + android.os.Build.MODEL;
        }
        catch (Exception e){

        }

        try {
            model += "---" + android.os.Build.DEVICE;
        }
        catch (Exception e){

        }

        try {
            model += "---" + android.os.Build.BRAND;
        }
        catch (Exception e){

        }
        try {
            model += "---" + android.os.Build.PRODUCT;
        }
        catch (Exception e){

        }

        String nSoc = prefs.getString("numSocio", "");
        String url = "apiSaveUserOperations.php?method=sendPing" + "&package=" + activity.getPackageName() + "&versaoOS=" + android.os.Build.VERSION.SDK_INT + "&versaoAPP=" + versionCode + "&crashID=" + crashID + "&num=" + nSoc;

        try {
            jsonObject.put("deviceModel", model);
            jsonObject.put("observacoes", observacoes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity stringEntityAux = new StringEntity(jsonObject.toString(), "UTF-8");

        // Cleared before the ping, so this call and later ones add no Authorization header until
        // generateToken sets a new token.
        currentToken = "";
        try {
            RestClient.postJson(activity, Constants.BASE_URL, url, stringEntityAux, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String s = new String(bytes, StandardCharsets.UTF_8);
                    try {
                        JSONObject json = new JSONObject(s);
                        // A response with a block key stops further pings for this id: for
                        // example, allPings a;b;c with crashID b is rewritten as a;c.
                        if(json.has("block")){
                            allPings.remove(crashID);
                            StringBuilder allPings_ = new StringBuilder();
                            for(int i1 = 0; i1 < allPings.size(); i1++){
                                if(allPings_.length() > 0)
                                    allPings_.append(";");

                                allPings_.append(allPings.get(i1));
                            }
                            prefs.edit().putString("allPings", allPings_.toString()).apply();
                        }
                    } catch (Exception e) {
                    }
                }

                // Failures are ignored, and the id stays in allPings, so a later call may send it
                // again.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Replaces the stored allPings with the server's array joined by semicolons, so [x, y] becomes
     * x;y. A missing or empty array leaves the stored list as it was, and a value that is not an
     * array throws JSONException.
     */
    public static void parsePings(JSONObject jsonObject, SharedPreferences prefs) throws JSONException {
        if(jsonObject.has("allPings") && jsonObject.getJSONArray("allPings").length() > 0){
            JSONArray pingsArray = jsonObject.getJSONArray("allPings");
            StringBuilder allPings = new StringBuilder();
            for(int i = 0; i < pingsArray.length(); i++){
                if(allPings.length() > 0)
                    allPings.append(";");

                allPings.append(pingsArray.getString(i));
            }
            prefs.edit().putString("allPings", allPings.toString()).apply();
        }
    }
}

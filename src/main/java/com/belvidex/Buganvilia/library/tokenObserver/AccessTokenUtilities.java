/*
 * Fetches a fresh access token from the server with credentials kept in shared preferences, and
 * saves the returned token back into those preferences. generateAccessToken runs on the singleton,
 * counts its attempts in maxRequest, and reports the result to registered TokenObserver instances
 * through notifyObservers, which drops each observer after calling it.
 * generateAccessTokenAndLoadQrCode sends the same request statically and, on success, builds a QR
 * code dialog instead of notifying anyone. Both methods assign the shared static prefs before
 * posting, and their callbacks read it when the response arrives.
 */
package com.belvidex.Buganvilia.library.tokenObserver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.dialog.CustomQRCodeDialog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenUtilities implements Subject {
	private static AccessTokenUtilities INSTANCE = null;
	private static final Boolean generatingToken = false;
	private static final Object sync = new Object();
	/**
	 * Counts generateAccessToken calls that had a non-null activity and context; while it stays
	 * above 1, each such call stops with a toast.
	 */
	public static int maxRequest;

	/**
	 * Observers waiting for the next token result; duplicates are not added, and notifyObservers
	 * empties the list as it goes.
	 */
	private final ArrayList<TokenObserver> mObservers = new ArrayList<TokenObserver>();
	private static SharedPreferences prefs;

		
	//Returns the shared instance, creating it on first use
	public static AccessTokenUtilities getInstance(){
		if (INSTANCE == null){
			INSTANCE = new AccessTokenUtilities();
		}
		return INSTANCE;
	}
	
	private AccessTokenUtilities(){}
	
	
	/**
	 * Posts the stored credentials and, when the server answers, notifies observers with 1 if the
	 * success field parses to 1 and with 0 for any other number; the progress dialog is hidden on
	 * every outcome, including the early returns.
	 */
	public void generateAccessToken(final Activity activity, final Context context, final LayoutUtilities.CustomProgressDialog customProgress){
		if ((activity == null) || (context == null)){
			if (customProgress != null)
				customProgress.hideProgress();
			return;
		}
		else{
			// Example: the first call raises maxRequest from 0 to 1 and goes on; a second call
			// makes it 2, shows the no-communication toast and returns before any request is sent.
			maxRequest++; 
			if (maxRequest>1){
				Toast.makeText(activity, R.string.no_comunication_message, Toast.LENGTH_SHORT).show();
				if (customProgress != null)
					customProgress.hideProgress();
				return;
			}
		}
		prefs = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		
		JSONObject jsonParams = new JSONObject();
		try{
			jsonParams.put("username", prefs.getString("username", ""));
			jsonParams.put("password", prefs.getString("password", ""));
			jsonParams.put("typeOS", 6);
			// A null value makes JSONObject drop the key, so with no stored notification token the
			// body has no deviceID.
			jsonParams.put("deviceID", prefs.getString("notificationToken", null));
		} catch (JSONException e) {e.printStackTrace();}	
		
		//Send the request to generate token
		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
		RestClient.currentToken = "";
		RestClient.postJson(context, Constants.BASE_URL, "apiUsers.php?method=generateTokenByClient", entity, new AsyncHttpResponseHandler() {		
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String requestResponse = new String(response, StandardCharsets.UTF_8);
				try {
					JSONObject jsonResponse = new JSONObject(requestResponse);
					// A missing field or a non-numeric value throws here and lands in the catch,
					// which shows a toast but notifies no observer, so they stay registered.
					if (Integer.parseInt(jsonResponse.getString("successGenerateTokenByClient"))==1){
						prefs.edit().putString("accessToken", jsonResponse.getString("token")).apply();
						notifyObservers(1);
						if (customProgress != null)
							customProgress.hideProgress();
					}else{//Inform we couldn't get the token
						notifyObservers(0);
						if (customProgress != null)
							customProgress.hideProgress();
					}
				}catch (Exception e){e.printStackTrace();
					Toast.makeText(activity, R.string.no_comunication_message, Toast.LENGTH_SHORT).show();
					if (customProgress != null)
						customProgress.hideProgress();
				}
			}			
			// A network or HTTP failure also leaves the observers registered and not notified.
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Toast.makeText(activity, R.string.no_comunication_message, Toast.LENGTH_SHORT).show();
				if (customProgress != null)
					customProgress.hideProgress();
			}
		});
		return;
	}


	/**
	 * Sends the same token request without the maxRequest check or observers; on success it saves
	 * the token and constructs a CustomQRCodeDialog for MenuTitles.qrCodeLink, while any other
	 * outcome only prints a stack trace or does nothing.
	 */
	public static void generateAccessTokenAndLoadQrCode(final Context context){
		prefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

		JSONObject jsonParams = new JSONObject();
		try{
			jsonParams.put("username", prefs.getString("username", ""));
			jsonParams.put("password", prefs.getString("password", ""));
			jsonParams.put("typeOS", 6);
			jsonParams.put("deviceID", prefs.getString("notificationToken", null));
		} catch (JSONException e) {e.printStackTrace();}

		//Send the request
		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
		RestClient.currentToken = "";
		RestClient.postJson(context, Constants.BASE_URL, "apiUsers.php?method=generateTokenByClient", entity, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String requestResponse = new String(response, StandardCharsets.UTF_8);
				try {
					JSONObject jsonResponse = new JSONObject(requestResponse);
					if (Integer.parseInt(jsonResponse.getString("successGenerateTokenByClient"))==1){
						prefs.edit().putString("accessToken", jsonResponse.getString("token")).apply();
						new CustomQRCodeDialog(context, MenuTitles.qrCodeLink);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			}
		});
		return;
	}
	
	@Override
	public void registerObserver(TokenObserver o) {
		// contains compares with equals, so registering the same observer twice keeps a single
		// entry.
		if (!mObservers.contains(o)){
			mObservers.add(o);
		}		
	}
	@Override
	public void removeObserver(TokenObserver o) {
		mObservers.remove(o);
	}
	@Override
	public void notifyObservers(Integer flag) {
		// Removing through the iterator makes every observer one-shot: after one result it must
		// register again to hear the next, and it avoids the ConcurrentModificationException a
		// direct list remove would raise here.
		for (Iterator<TokenObserver> it = mObservers.iterator(); it.hasNext(); ){
			TokenObserver observer = it.next();
			observer.onTokenChange(flag);
			it.remove();
		}	
	}
}

/*
 * Runs a portrait login screen that prefills username and password from a private preferences
 * file, restyles the connect button as either field changes, and on connect passes the credentials
 * to LoginUtilities.loginUser with a callback. While a login is pending the button is disabled and
 * a progress bar shows; the callback then either re-enables the form and shows an error or update
 * message, or launches MainActivity and finishes. In parallel, onCreate asks the server whether
 * password recovery by email is offered and wires the forgot-password control to match. A
 * notification payload from the launching intent is carried on to MainActivity.
 */
package com.belvidex.Buganvilia.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.BelviDex;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymLoginActivity extends AppCompatActivity {

	private ProgressBar progress_bar;
	private EditText editTextUsername;
	private EditText editTextPassword;
	private Button bt_connect;
	private LinearLayout bt_forgotpassword;
	private ImageView imageViewShowHidePass;
	private LayoutUtilities.CustomProgressDialog customProgres;
	/**
	 * Flipped by the eye icon; true means the password field is masked with
	 * PasswordTransformationMethod.
	 */
	Boolean passwordHidden = true;
	SharedPreferences prefs;
	/**
	 * An empty string means no payload; startApp forwards it only when it is non-empty.
	 */
	String notificationObject = "";
	private LinearLayout linearLayoutEditTextCustomerRegistCode;
	private LinearLayout linearLayoutSeparator1;
	private LinearLayout linearLayoutGyms;
	private ScrollView scrollViewGyms;
	private LinearLayout linearLayoutSeparator2;
	private EditText editTextCustomerRegistCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Objects.requireNonNull(getSupportActionBar()).hide();
        // Must run before the listeners below are attached, because it is what assigns the view
        // fields they use.
        importAssets();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The "" default keeps the field non-null when the extra is absent.
			notificationObject = extras.getString("notificationObject", "");
		}

		VirtualGymMainLoginActivity.getMenuTitles(getApplicationContext());

		imageViewShowHidePass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				passwordHidden = !passwordHidden;
				if (passwordHidden) {
					imageViewShowHidePass.setImageResource(R.drawable.show_pass);
					editTextPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					// Swapping the transformation method can move the cursor, so it is put back
					// after the last character.
					editTextPassword.setSelection(editTextPassword.getText()
							.length());
				} else {
					imageViewShowHidePass.setImageResource(R.drawable.ver_filtro);
					editTextPassword
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					editTextPassword.setSelection(editTextPassword.getText()
							.length());
				}
			}
		});

		//Catch enter key
		editTextPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					connectToServer_DataBase();
					return true;
				}
				return false;
			}
		});

		verifyEmail();
	}

	/**
	 * Looks up the views, attaches text watchers, opens the preferences and prefills the
	 * credentials; the order matters because setText at the end fires the watchers.
	 */
	private void importAssets() {
        linearLayoutSeparator1 = (LinearLayout) findViewById(R.id.linearLayoutSeparator1);
        linearLayoutSeparator2 = (LinearLayout) findViewById(R.id.linearLayoutSeparator2);
		linearLayoutGyms = (LinearLayout) findViewById(R.id.linearLayoutGyms);
		scrollViewGyms = (ScrollView) findViewById(R.id.scrollViewGyms);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		linearLayoutEditTextCustomerRegistCode = (LinearLayout) findViewById(R.id.linearLayoutEditTextCustomerRegistCode);
		// bt_connect and progress_bar are assigned before the watchers are registered and before
		// setText, since checkIfCanClickButton touches both.
		bt_connect = (Button) findViewById(R.id.bt_connect);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		editTextUsername.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				checkIfCanClickButton();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		editTextPassword.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				checkIfCanClickButton();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		editTextCustomerRegistCode = (EditText) findViewById(R.id.editTextCustomerRegistCode);
		bt_forgotpassword = (LinearLayout) findViewById(R.id.bt_forgotpassword);
		imageViewShowHidePass = (ImageView) findViewById(R.id.imageViewShowHidePass);
		customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
		prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
		LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUsername,
				R.drawable.user_login, LayoutUtilities.dp2px(getApplicationContext(), 16));
		LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextPassword,
				R.drawable.pass_login, LayoutUtilities.dp2px(getApplicationContext(), 16));
		LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextCustomerRegistCode,
				R.drawable.cod_reg_login, LayoutUtilities.dp2px(getApplicationContext(), 16));

		// The registration-code field and the gym list are hidden, so only username and password
		// are shown on this screen.
		editTextCustomerRegistCode.setOnClickListener(null);
		editTextCustomerRegistCode.setFocusable(true);
		editTextCustomerRegistCode.setClickable(true);
		editTextCustomerRegistCode.setVisibility(View.GONE);
		linearLayoutEditTextCustomerRegistCode.setVisibility(View.GONE);
        linearLayoutGyms.setVisibility(View.GONE);
        scrollViewGyms.setVisibility(View.GONE);

        // Loading saved values fires afterTextChanged, so the button style already reflects
        // prefilled text when the screen appears.
        editTextUsername.setText(prefs.getString("username", ""));
        editTextPassword.setText(prefs.getString("password", ""));

		findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				finish();
			}
		});
	}

	/**
	 * Clears the shared static token and fetches a flag: 1 makes the forgot-password control open
	 * VirtualGymForgotPasswordActivity; 0, any other value, or a network failure makes it show an
	 * explanatory dialog instead.
	 */
	private void verifyEmail() {
		RequestParams params = new RequestParams();
		RestClient.currentToken = "";
		RestClient.get("api.php?method=getSendEmailToClients", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody, StandardCharsets.UTF_8);
				try {
					JSONObject responseJson = new JSONObject(response);
					Integer successGetSendEmailToClients = responseJson.getInt("successGetSendEmailToClients");
					if (successGetSendEmailToClients == 1) {
						bt_forgotpassword.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								changeToForgotPasswordActivity();
							}
						});
					} else if (successGetSendEmailToClients == 0) {
						bt_forgotpassword.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showAlertDialogMessage2(getString(R.string.login_labels_1),
										getString(R.string.login_labels_2));
							}
						});
					} else {
						bt_forgotpassword.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showAlertDialogMessage2(getString(R.string.login_labels_1),
										getString(R.string.login_labels_2));
							}
						});
					}
				} catch (JSONException e) {
					// If the body is not JSON or lacks the key, no listener is set here, so the
					// control does nothing when tapped.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								  Throwable e) {
				bt_forgotpassword.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAlertDialogMessage2(getString(R.string.login_labels_1),
								getString(R.string.login_labels_2));
					}
				});
			}
		});
	}

	/**
	 * Has the View parameter that a layout's android:onClick handler needs; it only delegates to
	 * the no-argument version.
	 */
	public void connectToServer_DataBase(View v) {
		connectToServer_DataBase();
	}

	/**
	 * Empty username or password returns silently after hiding the keyboard; this check, not the
	 * button's enabled state, is what stops a login with blank fields.
	 */
	public void connectToServer_DataBase() {
		hideKeyboard();

		if(editTextUsername.length() == 0){
			return;
		}
		if(editTextPassword.length() == 0) {
			return;
		}

		// Disables the button and shows progress before the request so a second tap cannot start
		// another login.
		disableLogin();

		LoginUtilities.LoginResult loginResult = new LoginUtilities.LoginResult(){
			@Override
			public void success(String regist_code, String user_name) {
				// The form is not re-enabled here because startApp finishes this activity.
				startApp();
			}

			@Override
			public void error(String error, String errorMessage) {

				// Shows the dialog first, then restores the idle button look so the user can
				// retry.
				showAlertDialogMessage(error, errorMessage);
				enableLogin();
			}

			@Override
			public void updateApp() {
				enableLogin();
				LoginUtilities.showUpdateMessage(VirtualGymLoginActivity.this);
			}
		};

		LoginUtilities.loginUser(this, prefs, editTextUsername.getText().toString(), editTextPassword.getText().toString(), loginResult);
	}

	/**
	 * Only changes appearance: one text colour when either field is empty, another when both have
	 * text. It also resets the background and hides the progress bar, which is how enableLogin
	 * restores the idle look.
	 */
	private void checkIfCanClickButton(){
		if(editTextUsername.getText().length() == 0 || editTextPassword.getText().length() == 0) {
			bt_connect.setTextColor(Color.parseColor("#D2D2D2"));
		} else {
			bt_connect.setTextColor(Color.parseColor("#3C3C3C"));
		}
		bt_connect.setBackgroundResource(R.drawable.shadow_border_login_white);
		progress_bar.setVisibility(View.GONE);
	}

	private void enableLogin() {
		bt_connect.setEnabled(true);
		checkIfCanClickButton();
	}

	/**
	 * Undoes the idle styling from checkIfCanClickButton: busy background, contrasting text colour
	 * and visible progress bar.
	 */
	private void disableLogin() {
		bt_connect.setEnabled(false);
		progress_bar.setVisibility(View.VISIBLE);
		bt_connect.setBackgroundResource(R.drawable.shadow_border_login_black);
		bt_connect.setTextColor(Color.parseColor("#ffffff"));
	}

	public void changeToForgotPasswordActivity() {
		Intent intent = new Intent(getApplicationContext(),
				VirtualGymForgotPasswordActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens MainActivity and closes this screen, so pressing back there does not return to the
	 * login form.
	 */
	public void startApp() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);

		if (notificationObject != null && !notificationObject.equals("")) {
			intent.putExtra("notificationObject", notificationObject);
		}
		// CLEAR_TOP closes any activities above an existing MainActivity in the task and delivers
		// this intent to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// The static instance may be unset, hence the null check before marking the login as done.
		if (BelviDex.belviDex != null)
			BelviDex.belviDex.loginDone = true;
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Pure pass-through to showAlertDialogMessage.
	 */
	private void showAlertDialogMessage2(String title, String message) {
		showAlertDialogMessage(title, message);
	}

	private void showAlertDialogMessage(String title, String message) {
		LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(this, title, message);
		// The dialog has only a negative button, labelled from a string resource and given a null
		// action.
		customDialog.setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
	}

	/**
	 * Hides the soft keyboard only while an input method is accepting text; any exception,
	 * including one from a missing focused view, is printed rather than thrown, so callers never
	 * fail here.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		try {
			if (inputManager.isAcceptingText()) {
				View view = this.getCurrentFocus();
				inputManager.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

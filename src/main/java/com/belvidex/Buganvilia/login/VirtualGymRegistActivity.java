/*
 * Runs the account registration screen. It collects a username, a password typed twice and a
 * registration code, posts them as JSON to the registClient endpoint, and on success saves the
 * returned user fields to the com.virtualgym preferences, logs in through LoginUtilities and opens
 * MainActivity. onCreate builds the views through importarAssets first, then asks the server
 * whether the request-code link should be shown. One TextWatcher recolours the register button as
 * the fields change, and setEnable switches the button between its busy and idle looks around each
 * request. The public static virtualGymRegistActivity points at the live instance while it exists,
 * so other classes can call methods such as setRegistCode.
 */
package com.belvidex.Buganvilia.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.BelviDex;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRegistActivity extends AppCompatActivity {
    static final int DATE_DIALOG_ID = 100;
    private EditText editTextUsername, editTextPassword, editTextRepeatPassword,editTextCustomerRegistCode;
    SharedPreferences prefs;
    private ProgressBar progress_bar;
    /**
     * Set in onCreate and onResume and cleared in onDestroy, so it is null whenever no instance of
     * this screen is alive.
     */
    public static VirtualGymRegistActivity virtualGymRegistActivity;
    private TextView textViewNaoECliente;
    private Button bt_registUser;
    private LinearLayout textViewRequestCode;
    ArrayList<String> AllGyms;
    private TextView textViewRequestCodeMessage;
    /**
     * Filled in by the registClient response handler. The dialog at the end of onSuccess only
     * appears when errorMsg is non-null, so both fields are cleared before each request.
     */
    private String errorTitle, errorMsg;
    /**
     * Taken from the getUser array of a success response. When the array holds several objects,
     * the last one wins.
     */
    private String nome, email, id_planoTreino, numEsquema, numSocio;

    @Override
    public void onResume() {
        super.onResume();
        // Publishes this instance again when it returns to the foreground.
        virtualGymRegistActivity = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static reference keeps it from holding on to a destroyed activity.
        virtualGymRegistActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //disable landscape mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        virtualGymRegistActivity = this;
        AccessTokenUtilities.maxRequest = 0;
        setContentView(R.layout.register);
        (Objects.requireNonNull(getSupportActionBar())).hide();
        // This must run before the request below, because the request's callbacks use
        // textViewRequestCode, which importarAssets assigns.
        importarAssets();

        // The server's answer decides whether the link to request a registration code is shown.
        RestClient.get("api.php?method=getSendEmailToClients", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = new String(response, StandardCharsets.UTF_8);
                try {
                    // If the key is missing, getInt throws a JSONException. The catch below only
                    // logs it, so the link keeps whatever visibility the layout gave it.
                    Integer getSendEmailToClients = new JSONObject(result).getInt("successGetSendEmailToClients");
                    // Only a value of 1 shows the link and makes it open the request screen. A
                    // value of 0, or any other number, hides it.
                    if(getSendEmailToClients == 1){
                        textViewRequestCode.setVisibility(View.VISIBLE);
                        textViewRequestCode.setClickable(true);
                        textViewRequestCode.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestRegCode();
                            }
                        });
                    }else if(getSendEmailToClients == 0){
                        textViewRequestCode.setVisibility(View.GONE);
                    }else {
                        textViewRequestCode.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network or HTTP failure also hides the link, since the server never confirmed
                // that code requests are available.
                textViewRequestCode.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills in and locks the code field with a code supplied from outside, and hides both links
     * meant for users without a code. Setting the text fires the shared TextWatcher, so the button
     * colour updates at once.
     */
    public void setRegistCode(String registCode){
        editTextCustomerRegistCode.setText(registCode);
        editTextCustomerRegistCode.setEnabled(false);
        textViewRequestCode.setVisibility(View.GONE);
        textViewNaoECliente.setVisibility(View.GONE);
    }

    /**
     * Both flags start true, meaning masked. The first tap on each eye icon therefore reveals its
     * field.
     */
    boolean password1Hidden = true;
    boolean password2Hidden = true;
    public void importarAssets() {
        //obter edit texts
        textViewNaoECliente = findViewById(R.id.textViewNaoECliente);
        editTextUsername = findViewById(R.id.editTextUsername);
        // Each field gets a left icon with a 16dp gap, converted to pixels through dp2px for the
        // current screen.
        LayoutUtilities.setLeftDrawable(getApplicationContext(),editTextUsername,R.drawable.user_login, LayoutUtilities.dp2px(getApplicationContext(),16));
        editTextPassword = findViewById(R.id.editTextPassword);
        LayoutUtilities.setLeftDrawable(getApplicationContext(),editTextPassword,R.drawable.pass_login, LayoutUtilities.dp2px(getApplicationContext(),16));
        editTextRepeatPassword = findViewById(R.id.editTextRepeatPassword);
        LayoutUtilities.setLeftDrawable(getApplicationContext(),editTextRepeatPassword,R.drawable.pass_login, LayoutUtilities.dp2px(getApplicationContext(),16));
        editTextCustomerRegistCode = findViewById(R.id.editTextCustomerRegistCode);
        LayoutUtilities.setLeftDrawable(getApplicationContext(),editTextCustomerRegistCode,R.drawable.cod_reg_login, LayoutUtilities.dp2px(getApplicationContext(),16));
        textViewRequestCode = findViewById(R.id.textViewRequestCode);
        imageViewShowHidePassword = findViewById(R.id.imageViewShowHidePassword);
        imageViewShowHidePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag first, then brings the icon and the transformation in line with
                // the new state. The cursor is moved back to the end of the text after the
                // transformation is swapped.
                password1Hidden = !password1Hidden;
                if(password1Hidden){
                    imageViewShowHidePassword.setImageResource(R.drawable.show_pass);
                    editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editTextPassword.setSelection(editTextPassword.getText().length());
                }else{
                    imageViewShowHidePassword.setImageResource(R.drawable.ver_filtro);
                    editTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    editTextPassword.setSelection(editTextPassword.getText().length());
                }
            }
        });
        imageViewShowHidePassword2 = findViewById(R.id.imageViewShowHidePassword2);
        imageViewShowHidePassword2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the first password field, but with its own flag, so the two
                // fields can be shown or hidden independently.
                password2Hidden = !password2Hidden;
                if(password2Hidden){
                    imageViewShowHidePassword2.setImageResource(R.drawable.show_pass);
                    editTextRepeatPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editTextRepeatPassword.setSelection(editTextRepeatPassword.getText().length());
                }else{
                    imageViewShowHidePassword2.setImageResource(R.drawable.ver_filtro);
                    editTextRepeatPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    editTextRepeatPassword.setSelection(editTextRepeatPassword.getText().length());
                }
            }
        });
        bt_registUser = findViewById(R.id.bt_registUser);
        progress_bar = findViewById(R.id.progress_bar);
        //obter sharedpreferences
        prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
        //criar listener para textwatcher
        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                checkIfCanClickButton();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
        };
        editTextUsername.addTextChangedListener(textWatcher);
        editTextPassword.addTextChangedListener(textWatcher);
        editTextRepeatPassword.addTextChangedListener(textWatcher);
        editTextCustomerRegistCode.addTextChangedListener(textWatcher);
        //autocapitalize codigoRegisto
        InputFilter[] editFilters = editTextCustomerRegistCode.getFilters();
        InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
        System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
        newFilters[editFilters.length] = new InputFilter.AllCaps();
        editTextCustomerRegistCode.setFilters(newFilters);
        //set codigoRegisto
        if(prefs.contains("codRegisto")){
            editTextCustomerRegistCode.setText(prefs.getString("codRegisto", ""));
        }
        textViewNaoECliente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the separate flow for people who are not yet customers.
                Intent intent = new Intent(getApplicationContext(), VirtualGymRegistLeadStep.class);
                startActivity(intent);
            }
        });
        //voltar atrás
        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the keyboard before leaving, so it does not stay on screen over the
                // previous activity.
                hideKeyboard();
                finish();
            }
        });
        //shrink the register button's bottom margin when the content does not fit
        final ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removing the listener first limits the adjustment to the first
                                // layout pass. Otherwise every later layout would shrink the
                                // margin again.
                                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                int linearHeight = findViewById(R.id.linearLayoutScrollView).getHeight();
                                int scrollViewHeight = scrollView.getHeight();

                                // Scrolling is needed when the content plus the ScrollView's
                                // vertical padding is taller than the ScrollView itself.
                                boolean scrollEnabled = scrollViewHeight < (linearHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom());

                                if(scrollEnabled){
                                    // The overflow is taken out of the button's bottom margin,
                                    // with a floor of 20dp. For example, content 900px with
                                    // padding 20+20 in an 880px view gives a difference of 60. A
                                    // 100px margin would become 40, but if dp2px gives 60px for
                                    // 20dp, the margin is set to 60.
                                    int difference = (linearHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom()) - scrollView.getHeight();
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bt_registUser.getLayoutParams();
                                    int newMarginBottom = params.bottomMargin - difference;
                                    params.bottomMargin = newMarginBottom <= LayoutUtilities.dp2px(getApplicationContext(), 20) ?  LayoutUtilities.dp2px(getApplicationContext(), 20) : newMarginBottom;
                                    bt_registUser.setLayoutParams(params);
                                }
                            }
                        });
    }

    //esconder teclado
    private void hideKeyboard() {
        // getCurrentFocus returns null when no view has focus. The resulting exception is caught
        // and logged, so calling this without a focused view does nothing.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Changes only the colours, not the enabled state. It uses a darker text colour when all four
     * fields are non-empty and a lighter one otherwise. It also restores the white background and
     * hides the progress bar, which is why setEnable(true) reuses it for the idle look.
     */
    private void checkIfCanClickButton() {
        if (editTextUsername.length() != 0 && editTextPassword.length() != 0 && editTextRepeatPassword.length() != 0 && editTextCustomerRegistCode.length() != 0) {
            bt_registUser.setTextColor(Color.parseColor("#3C3C3C"));
        } else {
            bt_registUser.setTextColor(Color.parseColor("#D2D2D2"));
        }
        bt_registUser.setBackgroundResource(R.drawable.shadow_border_login_white);
        progress_bar.setVisibility(View.GONE);
    }

    /**
     * False shows the busy state: button disabled, progress bar visible, black background, white
     * text. True re-enables the button and returns to the idle look through checkIfCanClickButton.
     */
    private void setEnable(Boolean isEnable) {
        bt_registUser.setEnabled(isEnable);
        if (isEnable) {
            checkIfCanClickButton();
        } else {
            progress_bar.setVisibility(View.VISIBLE);
            bt_registUser.setBackgroundResource(R.drawable.shadow_border_login_black);
            bt_registUser.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    //função chamada quando é premido o botão registUser
    public void registUser(View view) throws UnsupportedEncodingException, JSONException {
        // Takes a View, matching the signature of a click handler. If any field is empty it
        // returns silently. If the passwords differ it shows the regist_4 toast and does not send
        // a request.
        hideKeyboard();
        //check if all fields are filled
        if (editTextUsername.length() != 0 && editTextPassword.length() != 0 && editTextRepeatPassword.length() != 0 && editTextCustomerRegistCode.length() != 0) {
            //check if passwords are the same
            if (editTextPassword.getText().toString().equals(editTextRepeatPassword.getText().toString())) {
                // The button is disabled before the request, so repeated taps cannot start a
                // second registration while one is running.
                setEnable(false);
                errorMsg = null;
                errorTitle = null;
                registUser();
            } else {
                Toast.makeText(this, R.string.regist_4, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //função que altera a app,quando é precionado o botão registUser
    public void registUser() throws JSONException {
        // Builds the JSON body from the current field text and posts it. The response handler
        // either moves on to login or re-enables the button and shows an error.
        errorMsg = null;
        //set username and password on JSON
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("username", editTextUsername.getText().toString());
        jsonParams.put("password", editTextPassword.getText().toString());
        // The code is upper-cased with the locale from getMyLocale, the same conversion used when
        // it is saved below. The stored value and the sent value therefore always match.
        jsonParams.put("codigoRegisto", editTextCustomerRegistCode.getText().toString().toUpperCase(VirtualGymMainLoginActivity.getMyLocale()));
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        //send request
        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=registClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = new String(response, StandardCharsets.UTF_8);
                try {
                    // getUser is read before the success code is checked. A response without that
                    // array therefore falls into the catch block, even for error codes.
                    String access_token = new JSONObject(result).getString("success");
                    JSONArray data = new JSONObject(result).getJSONArray("getUser");
                    if (Integer.parseInt(access_token) == 1) {
                        // Every element overwrites the same fields, so only the values from the
                        // last element are kept.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject c = data.getJSONObject(i);
                            numSocio = c.getString("numSocio");
                            nome = c.getString("nome");
                            email = c.getString("email");
                            //get id_planoTreino
                            id_planoTreino = c.getString("MAX(id_planoTreino)");
                            //get numEsquema
                            numEsquema = c.getString("MAX(numEsquema)");
                            // Android's JSONObject.getString returns a JSON null as the text
                            // "null". In that case both plan values are stored as real nulls
                            // instead.
                            if(id_planoTreino.equalsIgnoreCase("null")) {
                                id_planoTreino = null;
                                numEsquema = null;
                            }
                        }
                        //get default preferences
                        final SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("username", editTextUsername.getText().toString());
                        editor.putString("password", editTextPassword.getText().toString());
                        editor.putString("numSocio", numSocio);
                        editor.putString("nome", nome);
                        editor.putString("email", email);
                        editor.putString("id_planoTreino", id_planoTreino);
                        editor.putString("numEsquema", numEsquema);
                        editor.apply();
                        // Saved in a separate edit. onCreate reads this key back to pre-fill the
                        // code on a later visit.
                        prefs.edit().putString("codRegisto", editTextCustomerRegistCode.getText().toString().toUpperCase(VirtualGymMainLoginActivity.getMyLocale())).apply();
                        // Logs in straight away with the credentials just registered. Each
                        // LoginResult outcome either leaves this screen or re-enables the button
                        // itself.
                        LoginUtilities.loginUser(VirtualGymRegistActivity.this, prefs, editTextUsername.getText().toString(), editTextPassword.getText().toString(), new LoginUtilities.LoginResult() {
                            @Override
                            public void success(String successTitle, String successMessage) {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                // NEW_TASK together with CLEAR_TOP removes activities above an
                                // existing MainActivity when it is brought to the front.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                // The static belviDex reference may be null, so the login flag is
                                // only set when an instance exists.
                                if (BelviDex.belviDex != null) {
                                    BelviDex.belviDex.loginDone = true;
                                }
                                finish();
                            }

                            @Override
                            public void error(String title, String msg) {
                                showAlertDialogMessage(title, msg);
                                setEnable(true);
                            }

                            @Override
                            public void updateApp() {
                                LoginUtilities.showUpdateMessage(VirtualGymRegistActivity.this);
                                setEnable(true);
                            }
                        });
                        // Returning here skips the setEnable(true) at the end of onSuccess. The
                        // button stays busy until one of the LoginResult callbacks runs.
                        return;
                    }else if (Integer.parseInt(access_token) == 2) {
                        if(new JSONObject(result).has("message")){
                            showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(result).getString("message"));
                        }else {
                            showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_6));
                        }
                    } else if (Integer.parseInt(access_token) == 3) {
                        if(new JSONObject(result).has("message")){
                            showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(result).getString("message"));
                        }else {
                            showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_7));
                        }
                    } else if (Integer.parseInt(access_token) == 4) {
                        if(new JSONObject(result).has("message")){
                            showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(result).getString("message"));
                        }else {
                            showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_8));
                        }
                    } else if (Integer.parseInt(access_token) == 5) {
                        if(new JSONObject(result).has("message")){
                            showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(result).getString("message"));
                        }else {
                            showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_9));
                        }
                    } else if (Integer.parseInt(access_token) == 6) {
                        if(new JSONObject(result).has("message")){
                            showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(result).getString("message"));
                        }else {
                            showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_10));
                        }
                    } else if (Integer.parseInt(access_token) == 7) {
                        if(new JSONObject(result).has("message")){
                            showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(result).getString("message"));
                        }else {
                            showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_11));
                        }
                    } else if (Integer.parseInt(access_token) == 8) {
                        if(new JSONObject(result).has("message")){
                            showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(result).getString("message"));
                        }else {
                            showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_12));
                        }
                    } else if (Integer.parseInt(access_token) == 0) {
                        if(new JSONObject(result).has("message")){
                            showAlertDialogMessage(getString(R.string.regist_5), new JSONObject(result).getString("message"));
                        }else {
                            showAlertDialogMessage(getString(R.string.regist_5), getString(R.string.regist_13));
                        }
                    }else{
                        // Any other code only sets an error when getUser is empty. The error is
                        // then shown by the errorMsg check below.
                        if (data.length() == 0) {
                            errorTitle = getString(R.string.error_label);
                            errorMsg = getString(R.string.login_labels_11);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only the title is set here, and errorMsg is still null. A parse failure
                    // therefore shows no dialog and just re-enables the button.
                    errorTitle = "Error regist";
                }
                if(errorMsg != null){
                    showAlertDialogMessage(errorTitle,errorMsg);
                }
                // Reached by every outcome except success code 1, returning the button to its idle
                // state.
                setEnable(true);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                //set enable checking
                setEnable(true);
                // Re-enables the button first, so the form can be used again once the dialog is
                // dismissed.
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Opens the screen for requesting a registration code. setRegistCode is the entry point for
     * filling the field afterwards.
     */
    public void requestRegCode(){
        Intent intent = new Intent(getApplicationContext(),VirtualGymRequestRegistCodeActivity.class);
        startActivity(intent);
    }

    private void showAlertDialogMessage(String title,String text){
        // Shows a dialog with a single negative button labelled settings_fragment_4, which is
        // given a null listener.
        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(VirtualGymRegistActivity.this, title,text);
        customDialog.setNegativeLabel(getString(R.string.settings_fragment_4), null);
        customDialog.showDialog();
    }

    /**
     * Assigned in importarAssets. Their click listeners read these fields back to swap the eye
     * icon.
     */
    private ImageView imageViewShowHidePassword;
    private ImageView imageViewShowHidePassword2;
}

/*
 * Screen that takes a customer number and asks the server whether a password reset can start for
 * it. Typing toggles the send button, and the send handler hides the keyboard and rejects an empty
 * field. ForgotPasswordRequest then posts the number as JSON and shows a progress dialog until the
 * asynchronous reply arrives. The reply's numeric result either picks one of four error dialogs
 * or, for code 1, opens VirtualGymInsertEmail with the member number, username and email taken
 * from the reply. The send button stays disabled while a request is pending and is re-enabled in
 * both the success and failure callbacks.
 */
package com.belvidex.Buganvilia.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymForgotPasswordActivity extends AppCompatActivity {

    private EditText editTextCustomerNumber;
    private String errorTitle, errorMsg;

    static final int DATE_DIALOG_ID = 100;

    private Button bt_sendForgotPassword;

    private String numSocio;

    /**
     * Shared progress dialog fetched once in onCreate; it is shown just before the POST and hidden
     * at the start of each callback.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout orientation portrait
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        // Get graphics elements ID 's
        setContentView(R.layout.forgot_password);
        // requireNonNull makes a theme without an action bar fail here immediately, rather than on
        // a null dereference.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Must run after setContentView, because importarAssets looks its views up by id in the
        // inflated layout.
        importarAssets();
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    public void importarAssets() {
        editTextCustomerNumber = findViewById(R.id.editTextCustomerNumber);
        // The 16 is in dp and is converted to pixels for the screen density before it is used as
        // the icon size.
        LayoutUtilities.setLeftDrawable(this.getApplicationContext(),this.editTextCustomerNumber, R.drawable.cod_reg_login, LayoutUtilities.dp2px(this.getApplicationContext(),16));
        bt_sendForgotPassword = findViewById(R.id.bt_sendForgotPassword);


        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.editTextCustomerNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field disables the button and recolours its text; any text at all, even
                // a single space, enables it again.
                if (s.toString().length()==0) {
                    bt_sendForgotPassword.setEnabled(false);
                    bt_sendForgotPassword.setTextColor(Color.parseColor("#D2D2D2"));
                } else {
                    bt_sendForgotPassword.setEnabled(true);
                    bt_sendForgotPassword.setTextColor(Color.parseColor("#000000"));
                }
            }
        });

        // setText fires afterTextChanged above, so the button starts out disabled.
        editTextCustomerNumber.setText("");
    }

    private void hideKeyboard () {
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // When no view has focus, getCurrentFocus returns null; the resulting exception is
            // caught and logged instead of crashing the screen.
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendForgotPasswordRequest (View view) throws UnsupportedEncodingException, JSONException {

        this.hideKeyboard();

        // length() counts raw characters, so whitespace-only input passes this check and is sent.
        if(this.editTextCustomerNumber.length() == 0){
            Toast.makeText(this, R.string.indicate_n_client_error_toast, Toast.LENGTH_SHORT).show();
        } else {
            ForgotPasswordRequest();
        }

    }

    public void ForgotPasswordRequest () throws JSONException {

        errorMsg = null;

        JSONObject params = new JSONObject();
        // Disabled before the POST so repeated taps cannot start a second request; both callbacks
        // enable it again.
        bt_sendForgotPassword.setEnabled(false);

        errorTitle = null;
        errorMsg = null;

        numSocio = editTextCustomerNumber.getText().toString();
        // The request body is {"numSocio": typed text}, encoded as UTF-8 in the entity below.
        params.put("numSocio", numSocio);

        StringEntity entity = new StringEntity(params.toString(), "UTF-8");

        // Show a progress dialog
        customProgres.showProgress(this,getString(R.string.wait_progress_dialog_message),true);

        // currentToken is a static field, so this reset is seen by every later reader of
        // RestClient.currentToken, not only by this request.
        RestClient.currentToken = "";

        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=generateTokenToRecoverPassword", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                customProgres.hideProgress();

                String respuesta = new String( responseBody, StandardCharsets.UTF_8 );

                bt_sendForgotPassword.setEnabled(true);

                try {

                    String resultado = new JSONObject(respuesta).getString("successGenerateTokenToRecoverPassword");

                    // Codes 0, 2, 3 and 4 each show a dialog with their own message, and 1 moves
                    // on to the email step. Any other number shows nothing: the progress dialog is
                    // already hidden and the button already re-enabled.
                    if(Integer.parseInt(resultado) == 0){

                        showAlertDialogMessage(getString(R.string.renew_password_dialog_title),getString(R.string.n_already_exits_dialog_message));

                    }else if(Integer.parseInt(resultado) == 1){

                        JSONArray jsonArray = new JSONObject(respuesta).getJSONArray("generateTokenToRecoverPassword");

                        // Variables to populate
                        String encEmail = "";
                        String username = "";

                        // Each pass overwrites both values, so only the last array element is
                        // kept; an empty array leaves both as empty strings.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject object = jsonArray.getJSONObject(i);

                            encEmail = object.getString("encEmail");
                            username = object.getString("username");
                        }

                        Intent sendEmail = new Intent(getApplicationContext(), VirtualGymInsertEmail.class);

                        // The member number passed on is read from the top level of the reply, not
                        // from the typed field.
                        sendEmail.putExtra("numSocio", new JSONObject(respuesta).getString("numSocio"));
                        sendEmail.putExtra("username", username);
                        sendEmail.putExtra("email", encEmail);


                        startActivity(sendEmail);

                    }else if(Integer.parseInt(resultado) == 2){

                        showAlertDialogMessage(getString(R.string.renew_password_dialog_title),getString(R.string.n_inactive_dialog_message));

                    }else if(Integer.parseInt(resultado) == 3){

                        showAlertDialogMessage(getString(R.string.renew_password_dialog_title),getString(R.string.account_do_not_exists_dialog_message));

                    }else if(Integer.parseInt(resultado) == 4){

                        showAlertDialogMessage(getString(R.string.renew_password_dialog_title),getString(R.string.no_email_dialog_message));

                    }

                } catch (JSONException e) {
                    // A reply missing an expected key ends up here; only errorTitle is set and no
                    // dialog is shown.
                    customProgres.hideProgress();
                    e.printStackTrace();
                    errorTitle = "Error regist";
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();

                bt_sendForgotPassword.setEnabled(true);

                // Covers non-2xx responses and network failures alike with one generic
                // communication warning.
                showAlertDialogMessage(getString(R.string.warning),getString(R.string.server_comunication_error_message));
            }
        });
    }

    private void showAlertDialogMessage (String title, String message){

        // Single-button dialog with a null listener, so what the button does is left to
        // CustomDialog's default.
        LayoutUtilities.CustomDialog cd = new LayoutUtilities.CustomDialog(this,title,message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), null);
        cd.showDialog();

    }

}

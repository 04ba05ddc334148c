/*
 * Second step of password recovery: the user retypes the email whose masked form arrived from the
 * previous screen, and the app checks it locally before asking the server to send a recovery
 * message. onCreate reads numSocio, username, email and an optional gymName from the intent and
 * shows the masked email as the field's hint. sendEmailForgotPassword checks the address's shape,
 * masks the typed address and compares it with the received value, ignoring case. Only on a match
 * does sendEmailForgotPasswordRequest post the member number and the typed email. A success reply
 * shows a confirmation whose button opens VirtualGymLoginActivity and closes this screen.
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

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymInsertEmail extends AppCompatActivity {

    private EditText editTextEmail;
    /**
     * Set from intent extras in onCreate; email holds the masked address, which is used both as
     * the hint and as the comparison target.
     */
    private String gymName, numSocio, username, email;


    private Button bt_sendForgotPassword;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout orientation portrait
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Get graphics elements ID 's
        setContentView(R.layout.insert_email);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Runs before the extras are read so that editTextEmail already exists when setHint is
        // called.
        importarAssets();

        //Get the arguments

        Bundle extras = getIntent().getExtras();

        numSocio = extras.getString("numSocio");
        username = extras.getString("username");
        email = extras.getString("email");

        editTextEmail.setHint(email);

        // gymName is optional; when the key is absent it becomes an empty string.
        if(extras.containsKey("gymName")) {
            gymName = extras.getString("gymName");
        } else {
            gymName = "";
        }

    }

    @Override
    protected void onResume () {
        super.onResume();


        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open every time the screen resumes, including the first time it
        // is shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void importarAssets() {

        this.editTextEmail = findViewById(R.id.editTextEmail);
        LayoutUtilities.setLeftDrawable(this.getApplicationContext(),this.editTextEmail, R.drawable.mail_login, LayoutUtilities.dp2px(this.getApplicationContext(),16));
        bt_sendForgotPassword = findViewById(R.id.bt_sendEmailForgotPassword);

        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.editTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length()==0) {
                    bt_sendForgotPassword.setEnabled(false);
                    bt_sendForgotPassword.setTextColor(Color.parseColor("#D2D2D2"));
                } else {
                    bt_sendForgotPassword.setEnabled(true);
                    bt_sendForgotPassword.setTextColor(Color.parseColor("#000000"));
                }
            }
        });

        // setText fires afterTextChanged, so the send button starts out disabled.
        editTextEmail.setText("");
    }

    public void sendEmailForgotPassword (View view) {

        hideKeyboard();

        // The shape check comes first so that the split and charAt calls below are guaranteed an
        // '@' and a non-empty local part.
        if(isEmailValid(this.editTextEmail.getText().toString())) {

            String email = this.editTextEmail.getText().toString();
            Integer indexArroba = (int) (email.split("@")[0]).length();
            String primerCaracter = String.valueOf(email.charAt(0));
            String ultimoCaracter = String.valueOf(email.charAt(indexArroba - 1));

            String azteriscos = new String(new char[Math.max(0, indexArroba - 2)]).replace('\0', '*');
            String dobleA = "@";
            String predominioMail = email.split("@")[1];

            String result = primerCaracter + azteriscos + ultimoCaracter + dobleA + predominioMail;

            String emailAux = this.email;

            // Both sides are upper-cased with the same locale, so letter case in the typed address
            // never causes a mismatch.
            if(emailAux.toUpperCase(VirtualGymMainLoginActivity.getMyLocale()).equals(result.toUpperCase(VirtualGymMainLoginActivity.getMyLocale()))) {
                try {

                    // Disabled before the request to block repeat taps; both callbacks enable it
                    // again.
                    bt_sendForgotPassword.setEnabled(false);

                    sendEmailForgotPasswordRequest();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showAlertDialogMessage(getString(R.string.wrong_email_dialog_title),getString(R.string.wrong_email_dialog_message));
            }
        } else {
            showAlertDialogMessage(getString(R.string.invalida_email_dialog_title),getString(R.string.invalida_email_dialog_message));
        }
    }

    public void sendEmailForgotPasswordRequest () throws JSONException {

        JSONObject params = new JSONObject();

        params.put("numSocio", numSocio);
        // Sends the full typed address, not the masked form used in the local comparison.
        params.put("email", editTextEmail.getText().toString());

        StringEntity entity = new StringEntity(params.toString(), "UTF-8");

        RestClient.currentToken = "";

        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=generateTokenToRecoverPasswordWithEmail", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String respuesta = new String( responseBody, StandardCharsets.UTF_8 );

                bt_sendForgotPassword.setEnabled(true);

                try {

                    // Code 0 shows the server's own error title and message, code 1 shows the
                    // confirmation, and any other value shows nothing.
                    String resultado = new JSONObject(respuesta).getString("successGenerateTokenToRecoverPasswordWithEmail");

                    JSONObject alertaBox = new JSONObject(respuesta);

                    if(Integer.parseInt(resultado) == 0){

                        showAlertDialogMessage(alertaBox.getString("errorTitle"), alertaBox.getString("errorMessage"));

                    }else if(Integer.parseInt(resultado) == 1){

                        // The typed address is placed between the two parts of the confirmation
                        // text.
                        showAlertDialogMessageOk(getString(R.string.check_email_dialog_message) + editTextEmail.getText().toString() + getString(R.string.check_email_dialog_message_2));

                    }

                } catch (JSONException e) {
                    // A missing key or a malformed body is reported with the same dialog as a
                    // network failure.
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.server_comunication_error_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                bt_sendForgotPassword.setEnabled(true);
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.server_comunication_error_message));
            }
        });
    }

    public static boolean isEmailValid(String email)
    {
        String regExpn =
                "^[\\w.-]+@" + "([\\w\\-]+\\.)+[A-Z]" + "{2,}$";

        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(regExpn,Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(inputStr);

        return matcher.matches();
    }

    /**
     * Closes this screen; it takes a View so it can be wired as a click handler.
     */
    public void finishActivity(View view) {
        finish();
    }

    private void hideKeyboard () {

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // With no focused view, getCurrentFocus returns null and the exception is caught and
            // logged.
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showAlertDialogMessage (String title, String message){

        LayoutUtilities.CustomDialog cd = new LayoutUtilities.CustomDialog(this,title,message)
                .setNegativeLabel(getString(R.string.settings_fragment_4),null);
        cd.showDialog();

    }

    private void showAlertDialogMessageOk (String message){

        // Empty title; the Ok button opens the login screen and then finishes this activity, so
        // Back does not return here.
        LayoutUtilities.CustomDialog cd = new LayoutUtilities.CustomDialog(this,"",message)
                .setNegativeLabel("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent loginActivity = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);

                        startActivity(loginActivity);
                        finish();
                    }
                });
        cd.showDialog();

    }

}

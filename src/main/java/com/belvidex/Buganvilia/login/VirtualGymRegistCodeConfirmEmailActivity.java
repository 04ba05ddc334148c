/*
 * Asks the user to retype in full the e-mail address that arrived masked in the launching intent,
 * checks the typed address against that mask, and then asks the server to send a registration code
 * to it. onCreate reads the member number, masked address and optional gym name from the extras,
 * and importarAssets wires up the views. requestRegistCode(View) checks the format, rebuilds the
 * mask from the typed text, and posts a JSON request only when the two masks are equal. The async
 * handler shows either the server's error text or a confirmation whose OK button opens
 * VirtualGymRegistActivity and closes this screen.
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

public class VirtualGymRegistCodeConfirmEmailActivity extends AppCompatActivity {

    EditText editTextEmail;
    Button bt_sendRequestCode;

    private String numSocio;
    private String emailEncript;
    /**
     * Masked address from the intent extras. It is shown as the hint and is the value the rebuilt
     * mask must equal.
     */
    private String email;
    private String emailInserido;
    /**
     * Never null after onCreate, so the equals check in the private requestRegistCode cannot
     * throw; an empty string means no gym name is sent.
     */
    private String gymName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insert_email_for_code);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Set the layout orientation to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        importarAssets();
        Bundle extras = getIntent().getExtras();
        numSocio = extras.getString("numSocio");
        email = extras.getString("email");
        // The hint shows the masked address so the user knows which full address to type.
        editTextEmail.setHint(email);

        if(extras.containsKey("gymName")){
            gymName = extras.getString("gymName");
        } else {
            gymName = "";
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // import assets from xml
    private void importarAssets(){
        editTextEmail = findViewById(R.id.editTextEmail);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextEmail, R.drawable.mail_login, LayoutUtilities.dp2px(getApplicationContext(), 16));
        bt_sendRequestCode = findViewById(R.id.bt_sendEmailRequestCode);

        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Register listener to control edit text change's
        editTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only while the field holds text; with an empty field it is
                // disabled and greyed out.
                if (s.toString().length() == 0) {
                    bt_sendRequestCode.setEnabled(false);
                    bt_sendRequestCode.setTextColor(Color.parseColor("#D2D2D2"));
                } else {
                    bt_sendRequestCode.setEnabled(true);
                    bt_sendRequestCode.setTextColor(Color.parseColor("#000000"));
                }
            }

        });

        // Setting empty text fires afterTextChanged, so the send button starts out disabled.
        editTextEmail.setText("");

    }

    public void requestRegistCode(View view) {
        hideKeyboard();
        if(!isEmailValid(editTextEmail.getText().toString())){
            showAlertDialogMessage(getString(R.string.regist_16), getString(R.string.regist_17));
            return;
        }
        Integer digitosEmail;
        emailInserido = editTextEmail.getText().toString();
        digitosEmail = emailInserido.split("@")[0].length();
        String primeiroCaractere = String.valueOf(emailInserido.charAt(0));
        String ultimoCaractere = String.valueOf(emailInserido.charAt(digitosEmail - 1));
        String emailEnriquecido = primeiroCaractere + new String(new char[Math.max(0, digitosEmail - 2)]).replace('\0', '*') + ultimoCaractere
                + "@" + emailInserido.split("@")[1];
        // A mismatch shows an error and sends nothing; the full typed address never leaves the
        // device unless its mask matches.
        if(!email.equals(emailEnriquecido)){
            showAlertDialogMessage(getString(R.string.regist_14), getString(R.string.regist_15));
        }else{
            try {
                // The button stays disabled while the request is in flight so it cannot be sent
                // twice; both async callbacks enable it again.
                bt_sendRequestCode.setEnabled(false);
                requestRegistCode();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void requestRegistCode() throws JSONException {
        JSONObject json = new JSONObject()  ;
        json.put("numSocio", numSocio);
        // The full typed address is sent, not the masked one.
        json.put("email", editTextEmail.getText().toString());
        if(!gymName.equals("")){
            json.put("gymName", gymName);
        }
        StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        RestClient.postJson(this, Constants.BASE_URL,"apiUsers.php?method=sendRegisterCodeToClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                String response = new String(res, StandardCharsets.UTF_8);
                bt_sendRequestCode.setEnabled(true);
                 try {
                     // 0 shows the server's own errorTitle and errorMessage, and 1 shows the
                     // confirmation; any other value shows no dialog. A body that is not JSON or
                     // lacks these keys falls to the communication-error dialog.
                     Integer success = new JSONObject(response).getInt("successSendRegisterCodeToClient");
                     JSONObject mainObject = new JSONObject(response);
                     if(success == 0){
                         showAlertDialogMessage(mainObject.getString("errorTitle"), mainObject.getString("errorMessage"));
                     }else if(success == 1) {
                         // regist_19 is formatted with the typed address.
                         showAlertDialogMessageOk(getString(R.string.regist_18), String.format(getString(R.string.regist_19), editTextEmail.getText().toString()));
                     }
                 } catch (JSONException e) {
                     e.printStackTrace();
                     showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                 }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable t) {
                bt_sendRequestCode.setEnabled(true);
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });

    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // If no view has focus, getCurrentFocus returns null; the resulting exception is
            // caught and printed, so the keyboard simply stays as it is.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finishActivity(View view) {
        finish();
    }

    public static boolean isEmailValid(String email)
    {
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void showAlertDialogMessage(String titulo, String texto) {
        final LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(this, titulo, texto);
        // The only button closes the dialog and leaves the user on this screen.
        customDialog.setNegativeLabel(getString(R.string.settings_fragment_4), null);
        customDialog.showDialog();
    }

    private void showAlertDialogMessageOk(String titulo, String texto) {
        final LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(this, titulo, texto);
        // Confirming success moves on to VirtualGymRegistActivity and finishes this screen, so
        // Back does not return here.
        customDialog.setNegativeLabel("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(),
                        VirtualGymRegistActivity.class);
                startActivity(in);
                finish();
            }
        });
        customDialog.showDialog();
    }


}

/*
 * Screen where the user types a customer number and asks for a registration code. The number is
 * posted as JSON to the users API's verifyStateOfClient method. The integer result code in the
 * response either opens an alert dialog or starts the email-confirmation activity with the number
 * and the returned encrypted email. The send button is enabled only while the field has text, is
 * disabled while a request is pending, and both the success and failure callbacks re-enable it.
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRequestRegistCodeActivity extends AppCompatActivity {

    private EditText editTextCustomerNumber;
    private ArrayList<String> AllGyms;
    private Button bt_sendRegistCode;
    /**
     * Captured when the request is sent, so the success callback forwards the number as it was
     * submitted, even if the field is edited while the call is in flight.
     */
    private String numSocio;
    private LayoutUtilities.CustomProgressDialog customProgres;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.request_code);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Binds the views and listeners that every later step uses, so it must run before anything
        // touches editTextCustomerNumber or bt_sendRegistCode.
        importarAssets();
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        getAllGyms();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getAllGyms(){
    }

    public void chooseGym(View v){
    }

    /**
     * Layout click handler, which is why it takes a View. It hides the keyboard first; an empty
     * field shows a toast and sends nothing.
     */
    public void sendRegistCode(View v) throws JSONException {
        hideKeyboard();
        if(editTextCustomerNumber.length() == 0) {
            Toast.makeText(this,R.string.regist_21 , Toast.LENGTH_SHORT).show();
        }else {
            sendRegistCode();
        }
    }



    public void sendRegistCode() throws JSONException {
        JSONObject jObj = new JSONObject();
        // Disabled so repeated taps cannot post duplicate requests while one is waiting; both
        // callbacks below turn it back on.
        bt_sendRegistCode.setEnabled(false);
        numSocio = editTextCustomerNumber.getText().toString();
        jObj.put("numSocio", numSocio);
        // For an input of 12345 the body is {"numSocio":"12345"}, encoded as UTF-8.
        StringEntity entity = new StringEntity(jObj.toString(), "UTF-8");


        getSharedPreferences("com.virtualgym", MODE_PRIVATE);
        // currentToken is static state read by RestClient calls; it is set to empty here before
        // this post.
        RestClient.currentToken = "";
        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=verifyStateOfClient", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String s = new String(response, StandardCharsets.UTF_8);
                bt_sendRegistCode.setEnabled(true);

                try {
                    JSONObject jObj = new JSONObject(s);

                    // getInt throws if the key is missing, and the catch below only logs, so no
                    // dialog appears. Code 0 shows regist_24/25, 1 checks the email, 2 shows
                    // regist_27 and 3 shows regist_26; any other value shows nothing.
                    Integer successVerifyStateOfClient  = jObj.getInt("successVerifyStateOfClient");
                    if( successVerifyStateOfClient == 0){
                        showAlertDialogMessage(getString(R.string.regist_24),getString(R.string.regist_25   ));
                    }
                    else if ( successVerifyStateOfClient == 1){
                        jObj = new JSONObject(s);
                        JSONArray jsonArray = jObj.getJSONArray("verifyStateOfClient");
                        String emailEncrypted = "";
                        // Only the last element's encEmail survives the loop. An empty array
                        // leaves "", which gets the same regist_18/regist_26 dialog as code 3.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject eventObject = jsonArray.getJSONObject(i);
                            emailEncrypted = eventObject.getString("encEmail");
                        }
                        if(emailEncrypted.equals("")){
                            showAlertDialogMessage(getString(R.string.regist_18),getString(R.string.regist_26));
                        }else {
                            // This activity is not finished, so going back from the confirmation
                            // screen returns here.
                            Intent intent = new Intent(getApplicationContext(), VirtualGymRegistCodeConfirmEmailActivity.class);
                            intent.putExtra("numSocio", numSocio);
                            intent.putExtra("email", emailEncrypted);
                            startActivity(intent);
                        }
                    }
                    else if ( successVerifyStateOfClient == 2){
                        showAlertDialogMessage(getString(R.string.regist_18),getString(R.string.regist_27));
                    }
                    else if ( successVerifyStateOfClient == 3){
                        showAlertDialogMessage(getString(R.string.regist_18),getString(R.string.regist_26));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // The library routes network errors and non-success HTTP statuses here, and both
                // get the same no-communication dialog.
                bt_sendRegistCode.setEnabled(true);
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
            }
        });
    }

    private void importarAssets()
    {
        editTextCustomerNumber = findViewById(R.id.editTextCustomerNumber);
        // The icon size/offset is given in dp and converted to pixels for the screen density.
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextCustomerNumber, R.drawable.cod_reg_login, LayoutUtilities.dp2px(getApplicationContext(),16));
        bt_sendRegistCode = findViewById(R.id.bt_sendRegistCode);
        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Keeps the button's enabled state and text color in step with whether the field holds any
        // text.
        editTextCustomerNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.toString().length()==0)
                {
                    bt_sendRegistCode.setEnabled(false);
                    bt_sendRegistCode.setTextColor(Color.parseColor("#D2D2D2"));
                }
                else
                {
                    bt_sendRegistCode.setEnabled(true);
                    bt_sendRegistCode.setTextColor(Color.parseColor("#000000"));
                }
            }
        });

        // Clearing the text fires afterTextChanged with an empty value, so the button starts
        // disabled with the dimmed color. The watcher must be added before this line for that to
        // happen.
        editTextCustomerNumber.setText("");

    }

    /**
     * Single-button dialog whose only action is the settings_fragment_4 label with no listener
     * attached.
     */
    private void showAlertDialogMessage(String titulo, String mensagem){

        new LayoutUtilities.CustomDialog(this, titulo, mensagem)
                .setNegativeLabel(getString(R.string.settings_fragment_4), null)
                .showDialog();
    }

    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        try {
            // getCurrentFocus() returns null when no view has focus; the resulting
            // NullPointerException is caught by the broad catch and only logged.
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Collects a lead's first name, last name, phone and email plus a gym, then posts them as JSON to
 * the server and stores the registration code it returns. The gym list lives in two static lists
 * that getAllGyms fills asynchronously. onCreate reads them once to choose between a drop-down
 * picker (more than one gym), silent selection (exactly one) or no picker (none). While the picker
 * list is open the four text fields cannot take focus; choosing a gym or tapping elsewhere closes
 * the list and makes them focusable again. registLead will not send while a visible picker has no
 * choice made.
 */
package com.belvidex.Buganvilia.login;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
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

/**
 * Must be started after getAllGyms has filled the static lists, because onCreate reads them only
 * once and does not refresh when a later response arrives.
 */
public class VirtualGymRegistLeadStep extends AppCompatActivity {
    EditText editTextFirstName, editTextLastName, editTextTel, editTextEmail;
    Button buttonSend;
    SharedPreferences prefs;
    TextView textViewChooseGym;
    ScrollView scrollViewGyms;
    LinearLayout linearLayoutMain, linearLayoutGyms, linearLayoutSeparatorChooseGym;
    /**
     * Sent unchanged when the gym lists are empty, because setNoGyms never assigns it; otherwise
     * overwritten by setOneGyms or by a picker tap.
     */
    int idGinasio = 2;
    /**
     * Becomes true only when a picker item is tapped; registLead checks it only while the picker
     * row is visible, so the one-gym and no-gym paths send with it still false.
     */
    boolean gymChosen = false;
    /**
     * Shared by every instance and parallel by index with gymDescs: gymIds.get(i) is the id sent
     * for the text shown from gymDescs.get(i).
     */
    static ArrayList<Integer> gymIds = new ArrayList<>();
    static ArrayList<String> gymDescs = new ArrayList<>();

    /**
     * Binds views, sets field icons and wires the back, send and Enter-key handlers; it calls
     * findViewById, so it must run after setContentView.
     */
    private void importarAssets() {
        editTextFirstName = findViewById(R.id.editTextFirstName);
        editTextLastName = findViewById(R.id.editTextLastName);
        editTextTel = findViewById(R.id.editTextTel);
        editTextEmail = findViewById(R.id.editTextEmail);
        buttonSend = findViewById(R.id.buttonSend);
        textViewChooseGym = findViewById(R.id.textViewChooseGym);
        linearLayoutSeparatorChooseGym = findViewById(R.id.linearLayoutSeparatorChooseGym);
        scrollViewGyms = findViewById(R.id.scrollViewGyms);
        linearLayoutMain = findViewById(R.id.linearLayoutMain);
        linearLayoutGyms = findViewById(R.id.linearLayoutGyms);
        // The same preference file later receives the codRegisto returned by a successful
        // registration.
        prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextFirstName, R.drawable.user_login, LayoutUtilities.dp2px(getApplicationContext(), 16));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextLastName, R.drawable.user_login, LayoutUtilities.dp2px(getApplicationContext(), 16));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextTel, R.drawable.phone_110, LayoutUtilities.dp2px(getApplicationContext(), 16));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextEmail, R.drawable.mail_login, LayoutUtilities.dp2px(getApplicationContext(), 16));
        LayoutUtilities.setLeftAndRightDrawable(getApplicationContext(), textViewChooseGym, R.drawable.cod_reg_login, R.drawable.arrow_down_2, LayoutUtilities.dp2px(getApplicationContext(), 16));

        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        buttonSend.setTextColor(Color.parseColor("#000000"));

        buttonSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                registLead();
            }
        });

        editTextFirstName.addTextChangedListener(textWatcher);
        editTextLastName.addTextChangedListener(textWatcher);
        editTextTel.addTextChangedListener(textWatcher);
        editTextEmail.addTextChangedListener(textWatcher);

        // On Enter key-down, focus moves first name → last name → phone → email, and Enter in
        // email hides the keyboard; the key-down is consumed, while the key-up and all other keys
        // return false and go through normally.
        View.OnKeyListener onKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (editTextFirstName.getId() == v.getId()) {
                        editTextLastName.requestFocus();
                    } else if (editTextLastName.getId() == v.getId()) {
                        editTextTel.requestFocus();
                    } else if (editTextTel.getId() == v.getId()) {
                        editTextEmail.requestFocus();
                    } else if (editTextEmail.getId() == v.getId()) {
                        hideKeyboard();
                    }
                    return true;
                }
                return false;
            }
        };

        editTextFirstName.setOnKeyListener(onKeyListener);
        editTextLastName.setOnKeyListener(onKeyListener);
        editTextTel.setOnKeyListener(onKeyListener);
        editTextEmail.setOnKeyListener(onKeyListener);
    }

    /**
     * getCurrentFocus can return null when no view has focus, so view.getWindowToken would throw;
     * the catch absorbs that and the keyboard is then simply left as it is.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        try {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed before the layout is set, and the action bar is hidden; requireNonNull
        // throws if the theme provides no action bar.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.regist_lead_step1);
        Objects.requireNonNull(getSupportActionBar()).hide();
        importarAssets();
        // With three gyms loaded the picker is shown, with one it is chosen silently, and with
        // none (fetch not yet finished, failed, or empty) the picker is hidden and idGinasio keeps
        // its default.
        if (gymIds.size() > 1) {
            setGyms();
        } else if (gymIds.size() == 1) {
            setOneGyms();
        } else setNoGyms();
    }

    /**
     * Static and asynchronous: the lists are replaced only when the response parses and
     * successGetAllGyms is 1; on a non-1 flag, a parse error before the clear, or a network
     * failure (empty onFailure), the previous contents stay.
     */
    static void getAllGyms() {
        RestClient.get("apiUsers.php?method=getAllGyms", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jObj = new JSONObject(res);
                    int successEditLead = jObj.getInt("successGetAllGyms");

                    if (successEditLead == 1) {
                        // Both lists are cleared together so their indexes stay aligned; a
                        // JSONException partway through the loop leaves only the entries read
                        // before it.
                        gymIds.clear();
                        gymDescs.clear();
                        JSONArray jObjArrayGyms = jObj.getJSONArray("getAllGyms");
                        for (int i = 0; i < jObjArrayGyms.length(); i++) {
                            JSONObject jObjArray = jObjArrayGyms.getJSONObject(i);
                            gymIds.add(jObjArray.getInt("idGinasio"));
                            try {
                                // Keeps the text after the first " - ": "North - Downtown" gives
                                // "Downtown", and "A - B - C" gives "B". Without the separator
                                // split returns a single element, index 1 throws, and the catch
                                // stores the full description.
                                gymDescs.add(jObjArray.getString("descricao").split(" - ")[1]);
                            } catch (Exception exception) {
                                gymDescs.add(jObjArray.getString("descricao"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Clearing both focus flags stops keyboard and touch focus alike, so the fields cannot be
     * edited underneath the open gym list.
     */
    private void inativateEditText() {
        editTextFirstName.setFocusable(false);
        editTextLastName.setFocusable(false);
        editTextTel.setFocusable(false);
        editTextEmail.setFocusable(false);
        editTextFirstName.setFocusableInTouchMode(false);
        editTextLastName.setFocusableInTouchMode(false);
        editTextTel.setFocusableInTouchMode(false);
        editTextEmail.setFocusableInTouchMode(false);
    }

    /**
     * Reverses inativateEditText; called whenever the gym list closes.
     */
    private void ativateEditText() {
        editTextFirstName.setFocusable(true);
        editTextLastName.setFocusable(true);
        editTextTel.setFocusable(true);
        editTextEmail.setFocusable(true);
        editTextFirstName.setFocusableInTouchMode(true);
        editTextLastName.setFocusableInTouchMode(true);
        editTextTel.setFocusableInTouchMode(true);
        editTextEmail.setFocusableInTouchMode(true);
    }

    /**
     * Used only when more than one gym is loaded; the row click toggles the list and each field
     * click or background click closes it.
     */
    private void setGyms() {
        textViewChooseGym.setVisibility(View.VISIBLE);
        linearLayoutSeparatorChooseGym.setVisibility(View.VISIBLE);

        textViewChooseGym.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item views are built on the first open only and reused afterwards, so list
                // contents changed after that first open are not shown.
                if (linearLayoutGyms.getChildCount() == 0) {
                    LayoutInflater inflater = LayoutInflater.from(VirtualGymRegistLeadStep.this);
                    linearLayoutGyms.removeAllViews();
                    for (int i = 0; i < gymDescs.size(); i++) {
                        // Copied into a final local so each item's click handler keeps its own
                        // index.
                        final int finalI = i;
                        View item = inflater.inflate(R.layout.login_options, null);

                        ImageView imageViewDelete = item.findViewById(R.id.imageViewDelete);
                        TextView textView = item.findViewById(R.id.textView);

                        imageViewDelete.setVisibility(View.GONE);
                        textView.setText(gymDescs.get(i));

                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Selecting shows the chosen text in the row, stores the matching
                                // id, closes the list and restores the fields and the down arrow.
                                textViewChooseGym.setText(gymDescs.get(finalI));
                                idGinasio = gymIds.get(finalI);
                                gymChosen = true;
                                scrollViewGyms.setVisibility(View.GONE);
                                linearLayoutGyms.setVisibility(View.GONE);
                                ativateEditText();
                                LayoutUtilities.setLeftAndRightDrawable(getApplicationContext(), textViewChooseGym, R.drawable.cod_reg_login, R.drawable.arrow_down_2, LayoutUtilities.dp2px(getApplicationContext(), 16));
                            }
                        });

                        LinearLayout linearLayoutSeparator = item.findViewById(R.id.linearLayoutSeparator);
                        // The separator is hidden under the last item only: with three gyms,
                        // indexes 0 and 1 show it and index 2 does not.
                        linearLayoutSeparator.setVisibility(i == gymDescs.size() - 1 ? View.GONE : View.VISIBLE);

                        linearLayoutGyms.addView(item);
                    }
                }

                // Margins are recomputed from screen height on every toggle: a 2000 px tall
                // display gives a 560 px top margin (28%) and a 200 px bottom margin (10%). The
                // cast requires the scroll view's parent to be a RelativeLayout.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollViewGyms.getLayoutParams();
                int margin = height * 28 / 100;
                layoutParams.topMargin = margin;
                margin = height * 10 / 100;
                layoutParams.bottomMargin = margin;
                scrollViewGyms.setLayoutParams(layoutParams);

                // show records whether the list was open before the toggle; if it was, the list is
                // now closing and the fields become editable again, otherwise they are disabled.
                // The arrow then points up while open and down while closed.
                scrollViewGyms.setVisibility(scrollViewGyms.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                boolean show = linearLayoutGyms.getVisibility() == View.VISIBLE;
                linearLayoutGyms.setVisibility(show ? View.GONE : View.VISIBLE);
                if (show)
                    ativateEditText();
                else inativateEditText();
                LayoutUtilities.setLeftAndRightDrawable(getApplicationContext(), textViewChooseGym, R.drawable.cod_reg_login, linearLayoutGyms.getVisibility() == View.VISIBLE ? R.drawable.arrow_up_2 : R.drawable.arrow_down_2, LayoutUtilities.dp2px(getApplicationContext(), 16));
            }
        });

        // Closes the list from any field or the background; it does nothing else when the list is
        // already closed.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollViewGyms.setVisibility(View.GONE);
                linearLayoutGyms.setVisibility(View.GONE);
                ativateEditText();
                LayoutUtilities.setLeftAndRightDrawable(getApplicationContext(), textViewChooseGym, R.drawable.cod_reg_login, R.drawable.arrow_down_2, LayoutUtilities.dp2px(getApplicationContext(), 16));
            }
        };

        editTextFirstName.setOnClickListener(onClickListener);
        editTextLastName.setOnClickListener(onClickListener);
        editTextTel.setOnClickListener(onClickListener);
        editTextEmail.setOnClickListener(onClickListener);
        linearLayoutMain.setOnClickListener(onClickListener);
    }

    /**
     * Only called when gymIds has exactly one entry, so index 0 exists; the picker stays hidden
     * and registLead then sends without checking gymChosen.
     */
    private void setOneGyms() {
        idGinasio = gymIds.get(0);
        textViewChooseGym.setVisibility(View.GONE);
        linearLayoutSeparatorChooseGym.setVisibility(View.GONE);
    }

    private void setNoGyms() {
        textViewChooseGym.setVisibility(View.GONE);
        linearLayoutSeparatorChooseGym.setVisibility(View.GONE);
    }

    private void registLead() {
        // When the picker is visible and nothing was picked, the press opens the list instead of
        // sending (or does nothing if it is already open) and returns.
        if (textViewChooseGym.getVisibility() == View.VISIBLE && !gymChosen) {
            if (linearLayoutGyms.getVisibility() != View.VISIBLE)
                textViewChooseGym.performClick();
            return;
        }
        // Disabled until a response or failure arrives, so a second tap cannot post the lead
        // twice; both callbacks re-enable it.
        buttonSend.setEnabled(false);
        JSONObject jsonParams = new JSONObject();
        try {
            // Fields are sent as typed without validation; "Ana" and an empty last name give "Ana
            // " with a trailing space. Empty strings are sent for the fields this screen does not
            // collect.
            jsonParams.put("nome", editTextFirstName.getText().toString() + " " + editTextLastName.getText().toString());
            jsonParams.put("numeroTelemovel", editTextTel.getText().toString());
            jsonParams.put("email", editTextEmail.getText().toString());
            jsonParams.put("idGinasio", idGinasio);
            jsonParams.put("dataDeNascimento", "");
            jsonParams.put("sexo", "");
            jsonParams.put("contribuinte", "");
            jsonParams.put("cidade", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put failed, the body still carries the keys added before the failure.
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.postJson(this, Constants.BASE_URL, "apiLeads.php?method=registerLead", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody, StandardCharsets.UTF_8);
                buttonSend.setEnabled(true);
                try {
                    JSONObject jObj = new JSONObject(res);
                    int successSendCodValidation = jObj.getInt("successRegisterLead");
                    String title = "";
                    if (jObj.has("title")) title = jObj.getString("title");
                    // Success needs both the flag equal to 1 and a codRegisto; the code goes to
                    // the open registration activity if its static reference is set and is always
                    // saved in prefs, then the screen closes directly or when the message dialog
                    // is dismissed.
                    if (successSendCodValidation == 1 && jObj.has("codRegisto")) {
                        if (VirtualGymRegistActivity.virtualGymRegistActivity != null)
                            VirtualGymRegistActivity.virtualGymRegistActivity.setRegistCode(jObj.getString("codRegisto"));
                        prefs.edit().putString("codRegisto", jObj.getString("codRegisto")).apply();
                        if (jObj.has("message"))
                            showAlertDialogMessageAndFinish(title, jObj.getString("message"));
                        else finish();
                    } else if (jObj.has("message"))
                        showAlertDialogMessage(title, jObj.getString("message"));
                } catch (JSONException e) {
                    // A body that is not valid JSON, or lacks successRegisterLead, is treated as a
                    // communication failure.
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP failure re-enables sending so the user can retry.
                buttonSend.setEnabled(true);
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * No click handler is passed to the button, so this dialog leaves the screen open.
     */
    private void showAlertDialogMessage(String title, String message) {
        new LayoutUtilities.CustomDialog(this, title, message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), null)
                .showDialog();
    }

    /**
     * Used only after a successful registration, so pressing the button both closes the dialog
     * path and finishes the activity.
     */
    private void showAlertDialogMessageAndFinish(String title, String message) {
        new LayoutUtilities.CustomDialog(this, title, message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                })
                .showDialog();
    }
}

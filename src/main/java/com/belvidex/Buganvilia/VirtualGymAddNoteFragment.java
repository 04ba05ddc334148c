/*
 * Fragment for writing one note on an exercise or a nutrition item and sending it to the server.
 * onCreateView binds views and preferences, copies the arguments into fields, then setLayout picks
 * the hint and prefills any existing note. changeListeners keeps the Clean and Apply labels
 * disabled while the text is empty, and it runs again after every edit. Apply takes the exercise
 * path when idMaq and type are both nonzero; otherwise it takes the nutrition path when either
 * nutrition id is nonzero. Each path encodes the text, builds a JSON body, posts it with the saved
 * access token and closes the fragment with the encoded note. A nonzero
 * idRelacaoMaquinaClienteNotas turns the request into an update, and zero creates a new note.
 */
package com.belvidex.Buganvilia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymAddNoteFragment extends Fragment {

    MainActivity mainActivity;

    RecyclerView listViewNotes;
    SharedPreferences prefs;
    TextView textViewExercise, textViewClean, textViewApply;
    EditText editText;

    /**
     * These are filled from the fragment arguments, with 0 meaning absent; which of them are
     * nonzero decides the hint in setLayout and the request that Apply sends.
     */
    int idMaq = 0, type = 0, fk_idAlimentos = 0, fk_idReceitasPlanos = 0, idRelacaoMaquinaClienteNotas=0;
    String name = "", note = "";
    SimpleDateFormat simpleDateFormatDataBase;
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Needs mainActivity set first, since the preferences come from it; the views are looked up in
     * the inflated layout passed in.
     */
    public void importarAssets(View view) {

        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        // numSocio is read from this file, and the access token is read again from the same file
        // on each request.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());

        listViewNotes = view.findViewById(R.id.listViewNotes);
        textViewExercise = view.findViewById(R.id.textViewExercise);
        textViewClean = view.findViewById(R.id.textViewClean);
        textViewApply = view.findViewById(R.id.textViewApply);

        editText = view.findViewById(R.id.editText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_exercise_notes_layout, container, false);

        // The fragment relies on being hosted by MainActivity, whose methods supply the strings,
        // dialogs, data events and closing of the fragment.
        mainActivity = (MainActivity) getActivity();

        importarAssets(view);

        // Without arguments every id stays 0 and name and note stay empty, so no hint is set and
        // Apply does nothing.
        if (getArguments() != null) {
            idMaq = getArguments().getInt("idMaq", 0);
            type = getArguments().getInt("type", 0);
            name = getArguments().getString("name", "");
            note = getArguments().getString("note", "");

            fk_idAlimentos = getArguments().getInt("fk_idAlimentos", 0);
            fk_idReceitasPlanos = getArguments().getInt("fk_idReceitasPlanos", 0);

            idRelacaoMaquinaClienteNotas = getArguments().getInt("idRelacaoMaquinaClienteNotas",0);
        }

        // Runs after the arguments are read, because the hint choice and the prefilled text both
        // depend on them.
        setLayout();

        return view;
    }

    private void setLayout() {
        String hint = "";

        // The exercise case wins: with idMaq=5 and type=2 the exercise hint is set even when a
        // nutrition id is also present.
        if (idMaq != 0 && type != 0) {
            editText.setHint(R.string.escreva_aqui_a_nova_nota_ao_exerc_cio);
        } else if (fk_idAlimentos != 0 || fk_idReceitasPlanos != 0) {
            // Example: idMaq=0, fk_idAlimentos=7 and type=4 give the food hint; type 3 or 0 falls
            // through to the supplement hint.
            if (type == 1 || type == 4)
                hint = mainActivity.getSafeString(R.string.escreva_aqui_a_nova_nota_ao_alimento2);
            else if (type == 2)
                hint = mainActivity.getSafeString(R.string.escreva_aqui_a_nova_nota_ao_receita);
            else
                hint = mainActivity.getSafeString(R.string.escreva_aqui_a_nova_nota_ao_suplemento);

            editText.setHint(hint);
        }

        // Prefilled text also enables both labels through the changeListeners call below.
        if (!note.equals(""))
            editText.setText(note);

        textViewExercise.setText(name);

        // Runs once here so the labels match the starting text, because the watcher only fires on
        // later edits.
        changeListeners();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rebuilds the listeners, so the enabled state always follows whether
                // the field is empty.
                changeListeners();
            }
        });
    }

    private void changeListeners() {
        // With empty text both labels turn light grey and lose their listeners, so taps do
        // nothing; nonempty text restores the darker colour and live listeners.
        if (editText.getText().length() == 0) {
            textViewClean.setTextColor(Color.parseColor("#D2D2D2"));
            textViewApply.setTextColor(Color.parseColor("#D2D2D2"));

            textViewClean.setOnClickListener(null);
            textViewApply.setOnClickListener(null);
        } else {
            textViewClean.setTextColor(Color.parseColor("#6E6E6E"));
            textViewApply.setTextColor(Color.parseColor("#6E6E6E"));

            textViewClean.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the watcher, which disables both labels again.
                    editText.setText("");
                }
            });

            textViewApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Uses the same precedence as setLayout; if neither condition holds, the tap
                    // is ignored.
                    if (idMaq != 0 && type != 0) {
                        addExerciseNote();
                    } else if (fk_idAlimentos != 0 || fk_idReceitasPlanos != 0) {
                        addNutritionNote();
                    }
                }
            });

        }
    }

    /**
     * Sends the nutrition note and then closes the fragment at once without waiting for the reply;
     * the response handler works only through mainActivity.
     */
    private void addNutritionNote() {
        String note = editText.getText().toString();

        // The encoded text, not the raw input, goes into the request and to closeCurrentFragment.
        note = LayoutUtilities.encodeToNonLossyAscii(note);

        JSONObject jsonObject = new JSONObject();
        try {
            // numSocio falls back to the string "0" when the preference is missing.
            jsonObject.put("numSocio", prefs.getString("numSocio", "0"));

            // Only nonzero ids are sent, and when both are set both keys go into the body.
            if (fk_idAlimentos != 0)
                jsonObject.put("fk_idAlimentos", fk_idAlimentos);
            if (fk_idReceitasPlanos != 0)
                jsonObject.put("fk_idReceitasPlanos", fk_idReceitasPlanos);

            jsonObject.put("nota", note);

            // Without these keys the request creates a note; with them it names the existing note
            // to update.
            if (idRelacaoMaquinaClienteNotas != 0) {
                jsonObject.put("operation", "update");
                jsonObject.put("idRelacaoMaquinaClienteNotas", idRelacaoMaquinaClienteNotas);
            }

        } catch (JSONException e) {
            // On a JSON error the request is still sent with whatever keys were added before the
            // error.
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        // The token is read from preferences on every call; when it is missing, the literal
        // default string is sent.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=executeNoteOperationToNutritionItemByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    String title;
                    String description;
                    int resultado;

                    // A missing key or a non-numeric value throws here and ends in the catch
                    // below.
                    resultado = Integer.parseInt(jsonObject.getString("successExecuteNoteOperationToNutritionItemByClient"));

                    // Any value other than 1 shows the server's own title and message after
                    // signalling the error.
                    if (resultado != 1) {
                        mainActivity.sendData("error");

                        title = jsonObject.getString("title");
                        description = jsonObject.getString("message");

                        LayoutUtilities.CustomDialog alertDialog1 = new LayoutUtilities.CustomDialog(mainActivity, title, description);
                        alertDialog1.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    } else if (idRelacaoMaquinaClienteNotas == 0) {
                        mainActivity.sendData("error"); // a new note: the notes list reloads, so the note has its id (not -1)
                    }
                } catch (Exception ex) {
                    // A malformed reply is handled like a network failure, with the same error
                    // event and the same no-communication dialog.
                    ex.printStackTrace();

                    mainActivity.sendData("error");

                    String title = mainActivity.getSafeString(R.string.no_comunication);
                    String description = mainActivity.getSafeString(R.string.no_comunication_message);

                    LayoutUtilities.CustomDialog alertDialog1 = new LayoutUtilities.CustomDialog(mainActivity, title, description);
                    alertDialog1.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // On a transport or HTTP failure the error event is sent and the no-communication
                // dialog is shown.
                mainActivity.sendData("error");

                String title = mainActivity.getSafeString(R.string.no_comunication);
                String description = mainActivity.getSafeString(R.string.no_comunication_message);

                LayoutUtilities.CustomDialog alertDialog1 = new LayoutUtilities.CustomDialog(mainActivity, title, description);
                alertDialog1.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });

        // Runs right after the request is queued, before any reply arrives.
        mainActivity.closeCurrentFragment(note, null);
    }

    /**
     * Exercise counterpart of addNutritionNote, with a different endpoint and success key; the
     * exercise id is always sent as id.
     */
    private void addExerciseNote() {
        String note = editText.getText().toString();

        note = LayoutUtilities.encodeToNonLossyAscii(note);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("numSocio", prefs.getString("numSocio", "0"));
            jsonObject.put("id", idMaq);
            jsonObject.put("nota", note);

            if (idRelacaoMaquinaClienteNotas != 0) {
                jsonObject.put("operation", "update");
                jsonObject.put("idRelacaoMaquinaClienteNotas", idRelacaoMaquinaClienteNotas);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Here the fragment closes before the post, the reverse of addNutritionNote; the request
        // still goes out because it uses only locals and mainActivity.
        mainActivity.closeCurrentFragment(note, null);

        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=executeNoteOperationToExerciseByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = new String(responseBody, StandardCharsets.UTF_8);

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    String title;
                    String description;
                    int resultado;

                    // Parsed by the same rules as the nutrition reply, under this endpoint's own
                    // success key.
                    resultado = Integer.parseInt(jsonObject.getString("successExecuteNoteOperationToExerciseByClient"));

                    if (resultado != 1) {
                        mainActivity.sendData("error");

                        title = jsonObject.getString("title");
                        description = jsonObject.getString("message");

                        LayoutUtilities.CustomDialog alertDialog1 = new LayoutUtilities.CustomDialog(mainActivity, title, description);
                        alertDialog1.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    } else if (idRelacaoMaquinaClienteNotas == 0) {
                        mainActivity.sendData("error"); // a new note: the notes list reloads, so the note has its id (not -1)
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    mainActivity.sendData("error");

                    String title = mainActivity.getSafeString(R.string.no_comunication);
                    String description = mainActivity.getSafeString(R.string.no_comunication_message);

                    LayoutUtilities.CustomDialog alertDialog1 = new LayoutUtilities.CustomDialog(mainActivity, title, description);
                    alertDialog1.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                mainActivity.sendData("error");

                String title = mainActivity.getSafeString(R.string.no_comunication);
                String description = mainActivity.getSafeString(R.string.no_comunication_message);

                LayoutUtilities.CustomDialog alertDialog1 = new LayoutUtilities.CustomDialog(mainActivity, title, description);
                alertDialog1.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }
}

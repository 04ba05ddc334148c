package com.belvidex.Buganvilia.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.DataBase.DbHelper;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomDialog;
import com.belvidex.Buganvilia.library.LayoutUtilities.CustomProgressDialog;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.CustomGoBackClass;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold thread state shared by the network callbacks, the adapter and the
 * local-table helpers, so processBundle and importarAssets must have set them before any request
 * runs.
 */
public class VirtualGymSendNewNotificationFragment extends Fragment implements Updatable, FragmentConfiguration, CustomGoBackClass {

    /**
     * Null until setLayout builds it once the thread has loaded;
     * getAllDetailsOfNotificationBySubject uses this null check to choose between a first full
     * load and merging new server items into the existing list.
     */
    CustomAdapter adapter;
    ImageView imageViewFunc;
    ImageView imageViewCancelFunc;
    TextView textViewGestorCliente;
    LinearLayout linearLayoutBotton;
    TextView textView1;
    TextView textView2;
    EditText editTextAssunto;
    TextView textViewAssunto;
    ScrollView scrollViewAssunto;
    EditText editTextMensagem;
    MainActivity mainActivity;
    /**
     * Kept in a field so setLayout can remove the previous listener before adding a new one and
     * onDestroyView can detach it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    ImageView imageViewSend;
    ImageView imageViewDelete;
    LinearLayout separator;
    RelativeLayout relativeLayout1;
    RelativeLayout relativeLayout2;
    RelativeLayout relativeLayoutMain;
    RecyclerView listNotifications;
    CustomProgressDialog customProgres;
    CustomDialog dialog;
    SharedPreferences prefs;
    LayoutInflater inflater;
    /**
     * Parses and writes the "data_registo" timestamps of both server items and local rows;
     * formatDate groups messages by calendar day and formatHour prints the time shown in each
     * bubble.
     */
    SimpleDateFormat formatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
    SimpleDateFormat formatDate = new SimpleDateFormat("dd MMMM yyyy", VirtualGymMainLoginActivity.getMyLocale());
    SimpleDateFormat formatHour = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());
    SimpleDateFormat formatHourOFDay = new SimpleDateFormat("hh", VirtualGymMainLoginActivity.getMyLocale());
    /**
     * Displayed list bound by CustomAdapter; updateDataSet rebuilds it from the Original array
     * plus local rows, so changes made only here are lost on the next rebuild.
     */
    JSONArray getAllNotificationDetailsBySubject;
    /**
     * Server items as last fetched, plus confirmed local rows appended by
     * getAllPendingNotification; deleteNotification removes from this array as well as the
     * displayed one, so a rebuild does not bring a deleted item back.
     */
    JSONArray getAllNotificationDetailsBySubjectOriginal;
    private String clientManager;
    private String assunto;
    private String nickname;
    private String clientManagerNum;
    private String fk_idGrupoNotificacoes;
    private String detailsAppointments;
    /**
     * "1" makes changeReadedStatus return early; the adapter shows the unread marker only while it
     * is "0".
     */
    public String statusLeitura;
    /**
     * Empty for a new thread. A non-empty value switches setLayout to the thread layout and makes
     * sendNotification stamp a pending local row, and each successful fetch replaces it with the
     * id the server returns.
     */
    public String fk_idFuncionarioMensagensAssunto;
    /**
     * When false the cancel button is hidden, so the recipient passed in the arguments cannot be
     * cleared; importarAssets reads it, so processBundle has to run first.
     */
    private Boolean changeDest = true;
    View view;
    private JSONArray allClientManager = new JSONArray();
    private String ultimaAlteracaoFotoProf;
    private String cargoFuncionario;
    /**
     * After the first message of a new thread is accepted, true makes the fragment fetch the
     * created thread while false closes it.
     */
    private Boolean fromNotifications = false;
    /**
     * Device clock minus server clock, split into hours, minutes, seconds and milliseconds by
     * getAllDetailsOfNotificationBySubject; all four stay 0 until a response carries serverDate.
     */
    long hourToCorrectPhoneHour = 0;
    long hourToCorrectPhoneMinutes = 0;
    long hourToCorrectPhoneSeconds = 0;
    long hourToCorrectPhoneMiliSeconds = 0;
    private int type;
    /**
     * Adapter position shown after the first load. -1 means not chosen yet; the first load sets it
     * to the first unread item whose sender and destination are both "null", or else to the last
     * item.
     */
    public int scrollPosition = -1;
    /**
     * Keyboard state for the global layout listener. lastHeightDiff is the previous obscured
     * height, keyboardOpen is null before the first pass, and keyboardCloseHeight is the obscured
     * height seen with the keyboard closed (0 until it is first recorded).
     */
    int lastHeightDiff = 0;
    Boolean keyboardOpen = null;
    Integer keyboardCloseHeight = 0;
    /**
     * Only the first updateAlways call on an existing thread shows the progress dialog.
     */
    Boolean firstTime = true;
    /**
     * Ids whose sent tick has already been shown, so rebinding the same message does not show it
     * again.
     */
    ArrayList<String> idShowSent = new ArrayList<>();
    /**
     * Local row ids (_id) once read with status -2; when such a row is later read with a positive
     * id, getJSONObjectFromDb flags it with showSent.
     */
    ArrayList<Integer> failedId = new ArrayList<>();

    /**
     * Binds the views from the inflated layout and wires the recipient picker, recipient cancel,
     * send and delete-thread buttons. It uses mainActivity and the changeDest value set by
     * processBundle, so onCreateView calls it after both are set.
     */
    public void importarAssets(View v) {
        view = v;
        customProgres = CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        textView1 = v.findViewById(R.id.textView1);
        textViewGestorCliente = v.findViewById(R.id.textViewGestorCliente);
        linearLayoutBotton = v.findViewById(R.id.linearLayoutBotton);
        textView2 = v.findViewById(R.id.textView2);
        editTextAssunto = v.findViewById(R.id.editTextAssunto);
        textViewAssunto = v.findViewById(R.id.textViewAssunto);
        scrollViewAssunto = v.findViewById(R.id.scrollViewAssunto);
        editTextMensagem = v.findViewById(R.id.editTextMensagem);
        imageViewSend = v.findViewById(R.id.imageViewSend);
        imageViewDelete = v.findViewById(R.id.imageViewDelete);
        listNotifications = v.findViewById(R.id.listNotifications);
        imageViewFunc = v.findViewById(R.id.imageViewFunc);
        imageViewCancelFunc = v.findViewById(R.id.imageViewCancelFunc);
        separator = v.findViewById(R.id.separator);
        relativeLayout1 = v.findViewById(R.id.relativeLayout1);
        relativeLayout2 = v.findViewById(R.id.relativeLayout2);
        relativeLayoutMain = v.findViewById(R.id.relativeLayoutMain);

        // Lists every entry of allClientManager as a button labelled with its areaResponsabilidade
        // and nickname. Choosing one copies its fk_numFuncionario into clientManagerNum, which
        // sendNotification requires to be non-empty, and copies its label into clientManager for
        // setFuncionario.
        imageViewFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> buttonsText = new ArrayList<>();
                ArrayList<Integer> buttonsBackground = new ArrayList<>();
                ArrayList<View.OnClickListener> listeners = new ArrayList<>();

                CustomDialog dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.send_not), mainActivity.getSafeString(R.string.scolha_o_profissiona));
                dialog.listButtonstype = 1;

                // An empty allClientManager, such as the "[]" default from processBundle, yields a
                // dialog with only the cancel button.
                for (int i = 0; i < allClientManager.length(); i++) {
                    try {
                        JSONObject clientManagerItem = allClientManager.getJSONObject(i);

                        String text = clientManagerItem.getString("areaResponsabilidade") + " - " + clientManagerItem.getString("nickname");
                        buttonsText.add(text);
                        buttonsBackground.add(R.drawable.solid_button_background_black);

                        String number = clientManagerItem.getString("fk_numFuncionario");

                        final String finalText = text;
                        final String finalNumber = number;
                        listeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clientManagerNum = finalNumber;
                                clientManager = finalText;
                                setFuncionario();
                                dialog.hideDialog();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // _construct rebuilds the dialog with the list layout from three parallel lists,
                // so button i uses text i, background i and listener i.
                dialog._construct(mainActivity, mainActivity.getSafeString(R.string.send_not), mainActivity.getSafeString(R.string.scolha_o_profissiona), null, null, mainActivity.getSafeString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hideDialog();
                    }
                }, R.layout.custom_dialog_choose_resps, buttonsText, buttonsBackground, listeners);
                dialog.showDialog();
            }
        });

        // changeDest is read only here, when the views are bound, so changing it later does not
        // add or remove this listener; setFuncionario still reads it each time for the button's
        // visibility.
        if (changeDest) {
            imageViewCancelFunc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With clientManagerNum cleared, the next sendNotification stops at its first
                    // check until another recipient is picked.
                    clientManager = "";
                    clientManagerNum = "";
                    textViewGestorCliente.setVisibility(View.INVISIBLE);
                    imageViewFunc.setVisibility(View.VISIBLE);
                    imageViewCancelFunc.setVisibility(View.GONE);
                }
            });
        } else {
            imageViewCancelFunc.setVisibility(View.GONE);
        }

        editTextMensagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        imageViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays enabled only when a thread id exists. For a new thread it
                // remains disabled until sendNotification re-enables it on a failed check or in
                // its response handlers; in an existing thread further messages can be sent while
                // earlier ones are still pending.
                imageViewSend.setEnabled(!(fk_idFuncionarioMensagensAssunto.length() == 0));
                // newRowId 0 with no replacement text means a fresh message taken from
                // editTextMensagem.
                sendNotification(0, null);

            }
        });

        // Confirms deleting the whole thread; the dialog goes into the field so the handlers in
        // makeDeleteConversationRequest can hide it when the request ends.
        imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> buttonsText = new ArrayList<>();
                buttonsText.add(mainActivity.getSafeString(R.string.delete_plan_label));
                buttonsText.add(mainActivity.getSafeString(R.string.cancel));
                ArrayList<Integer> buttonsBackground = new ArrayList<>();
                buttonsBackground.add(R.drawable.solid_button_background_red);
                buttonsBackground.add(R.drawable.solid_button_background_black);

                ArrayList<View.OnClickListener> listeners = new ArrayList<>();


                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        makeDeleteConversationRequest();
                    }
                });

                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dialog is the field, so this hides whichever confirmation dialog was
                        // created last.
                        if (dialog != null)
                            dialog.hideDialog();
                    }
                });


                dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.eliminate_consersation_confirmation_dialog_title), mainActivity.getSafeString(R.string.eliminate_consersation_confirmation_dialog_message), buttonsText, buttonsBackground, listeners);
                dialog.showDialog();
            }
        });
    }

    /**
     * Confirms deleting one sent message. On confirm it removes the item from both lists by its
     * id_funcionarios_mensagens and writes a local row with status -4, so the thread shows a
     * deletion placeholder at the same time position. It then redraws and sends the delete
     * request, whose response is not read.
     */
    private void deleteNotification(final JSONObject item) {

        ArrayList<String> buttonsText = new ArrayList<>();
        buttonsText.add(mainActivity.getSafeString(R.string.delete_plan_label));
        buttonsText.add(mainActivity.getSafeString(R.string.cancel));
        ArrayList<Integer> buttonsBackground = new ArrayList<>();
        buttonsBackground.add(R.drawable.solid_button_background_red);
        buttonsBackground.add(R.drawable.solid_button_background_black);

        ArrayList<View.OnClickListener> listeners = new ArrayList<>();


        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();


                try {
                   params.put("id_funcionarios_mensagens", item.getString("id_funcionarios_mensagens"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // numSocio falls back to an empty string when it is missing from preferences.
                params.put("numSocio", prefs.getString("numSocio", ""));

                // Every request copies the stored access token into the shared RestClient field
                // just before the call; "accessToken" is used when none is stored.
                RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");


                // Both lists are searched separately because they differ in order and content: the
                // displayed list is sorted and includes local rows, while the Original follows the
                // server order.
                Integer indexOF = null;
                for (int i = 0; i < getAllNotificationDetailsBySubject.length(); i++) {
                    try {
                        JSONObject iteminList = getAllNotificationDetailsBySubject.getJSONObject(i);

                        if (iteminList.getString("id_funcionarios_mensagens").equals(item.getString("id_funcionarios_mensagens"))) {
                            indexOF = i;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                Integer indexOFOriginal = null;
                for (int i = 0; i < getAllNotificationDetailsBySubjectOriginal.length(); i++) {
                    try {
                        JSONObject iteminList = getAllNotificationDetailsBySubjectOriginal.getJSONObject(i);

                        if (iteminList.getString("id_funcionarios_mensagens").equals(item.getString("id_funcionarios_mensagens"))) {
                            indexOFOriginal = i;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The local removal happens only when the id is found in both lists. A pending or
                // failed local row is absent from the Original, so it is left in place, but the
                // server request below is still sent.
                if (indexOF != null && indexOFOriginal != null) {
                    getAllNotificationDetailsBySubject.remove((int) indexOF);
                    getAllNotificationDetailsBySubjectOriginal.remove((int) indexOFOriginal);

                    try {
                        // Parsing and then formatting with the same pattern keeps the stored
                        // timestamp in the formatDataBase layout, so the -4 marker sorts where the
                        // deleted message was. A parse failure skips the marker, and the redraw
                        // still runs.
                        Date date = formatDataBase.parse(item.getString("data_registo"));

                        insertNewMessageToDb(item.getString("mensagem"), -4, formatDataBase.format(date));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateDataSet();
                }


                // Both handlers ignore the reply, so the local removal stands whatever the server
                // answers.
                RestClient.get("apiUsers.php?method=deleteNotificationOfClientOrEmployee", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
                // Closes the long-press overlay from showOverlay that led to this dialog.
                mainActivity.hideOverlay();
                if (dialog != null)
                    dialog.hideDialog();
            }
        });

        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.hideOverlay();
                if (dialog != null)
                    dialog.hideDialog();
            }
        });


        dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.eliminate_notification_confirmation_dialog_title), mainActivity.getSafeString(R.string.eliminate_notification_confirmation_dialog_message), buttonsText, buttonsBackground, listeners);
        dialog.showDialog();


    }

    /**
     * Asks the server to delete every message of the current thread. A success flag of 0 shows a
     * toast and keeps the fragment open, and any other value closes it with "update". A JSON error
     * or a failed request shows the no-communication dialog.
     */
    private void makeDeleteConversationRequest() {
        // The progress dialog needs a live activity, so it is skipped while the fragment is
        // detached or the activity is finishing.
        if (getActivity() != null && mainActivity != null && !mainActivity.isFinishing())
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);


        RequestParams params = new RequestParams();
        params.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
        params.put("numSocio", prefs.getString("numSocio", ""));

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String temp = null;
                try {
                    temp = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jObj = new JSONObject(temp);

                    // The flag arrives as a string and is parsed to an int.
                    int answer = Integer.parseInt(jObj.getString("successDeleteAllNotificationOfClientOrEmployeeBySubject"));

                    if (answer == 0) {
                        customProgres.hideProgress();
                        Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.not_possivel_to_delete_conversation_toast_message) + "\n" + mainActivity.getSafeString(R.string.not_possivel_to_delete_conversation_toast_message2), Toast.LENGTH_LONG).show();
                        return;
                    } else {


                        customProgres.hideProgress();
                        // closeCurrentFragment with "update" leaves this screen once the thread is
                        // gone.
                        mainActivity.closeCurrentFragment("update", null);
                    }
                } catch (JSONException e) {
                    customProgres.hideProgress();
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    e.printStackTrace();
                }

                // Reached after a non-zero flag or a JSON error; the 0 branch returns before it.
                dialog.hideDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                customProgres.hideProgress();
                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                dialog.hideDialog();
            }
        });
    }

    /**
     * Detaches the keyboard layout listener through the window's decor view tree observer before
     * the view hierarchy goes away.
     */
    @Override
    public void onDestroyView() {
        mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    /**
     * mainActivity and dbHelper are set before processBundle and importarAssets use them.
     * processBundle runs with refresh off, so no request is made here, and loading waits for
     * updateAlways or a later processBundle call with refresh on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.inflater = inflater;
        View v = inflater.inflate(
                R.layout.notification_send_new_2, container, false);
        mainActivity = (MainActivity) getActivity();
        dbHelper = new DbHelper(mainActivity);

        // Starts empty so the length check in sendNotification works even without arguments;
        // processBundle overwrites it when arguments exist.
        clientManagerNum = "";


        if (getArguments() != null)
            processBundle(getArguments(), false);
        importarAssets(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resize mode makes the window shrink when the keyboard opens, and that shrink is what the
        // layout listener in setLayout measures.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    /**
     * Copies the arguments into fields, with a default for each missing key; a malformed
     * allClientManager string keeps the previous array. With refreshActivity true it then loads
     * the thread when fk_idFuncionarioMensagensAssunto is set, or draws the new-thread form
     * otherwise.
     */
    protected void processBundle(final Bundle bundle, Boolean refreshActivity) {
        if (bundle == null)
            return;

        try {
            allClientManager = new JSONArray(bundle.getString("allClientManager", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ultimaAlteracaoFotoProf = bundle.getString("ultimaAlteracaoFotoProf", "");
        nickname = bundle.getString("nickname", "");
        clientManager = bundle.getString("clientManager", "");
        clientManagerNum = bundle.getString("clientManagerNum", "");
        // A null cargoFuncionario makes setFuncionario show the recipient name without a prefix.
        cargoFuncionario = bundle.getString("cargoFuncionario", null);
        assunto = bundle.getString("assunto", "");
        detailsAppointments = bundle.getString("detailsAppointments", "");
        fk_idFuncionarioMensagensAssunto = bundle.getString("fk_idFuncionarioMensagensAssunto", "");
        statusLeitura = bundle.getString("statusLeitura", "");
        // Defaults to "0" and is sent unchanged by changeReadedStatus.
        fk_idGrupoNotificacoes = bundle.getString("fk_idGrupoNotificacoes", "0");
        type = bundle.getInt("type", 0);
        changeDest = bundle.getBoolean("changeDest", true);

        fromNotifications = bundle.getBoolean("fromNotifications", false);

        if (refreshActivity) {

            if (!(fk_idFuncionarioMensagensAssunto.length() == 0)) {
                getAllDetailsOfNotificationBySubject(true, null);
            } else {
                setLayout();
            }
        }
    }

    /**
     * getCurrentFocus returns null when no view has focus; the resulting exception is caught, so
     * the call then does nothing.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(mainActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the thread from the server. prefs is null until importarAssets runs, so earlier
     * calls return at once. id_funcionarios_mensagens is null on ordinary reloads and carries the
     * new message id right after a new thread is created. A successful response first calls
     * changeReadedStatus. A 0 flag then shows an error dialog; otherwise the thread id, the clock
     * offset and the message lists are updated.
     */
    public void getAllDetailsOfNotificationBySubject(Boolean showProgress, final Integer id_funcionarios_mensagens) {
        if (prefs == null)
            return;
        if (showProgress)
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);


        RequestParams params = new RequestParams();
        params.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
        params.put("id_funcionarios_mensagens", id_funcionarios_mensagens);
        params.put("fk_numSocio", prefs.getString("numSocio", ""));
        // newVersion is sent as 1 on every fetch.
        params.put("newVersion", 1);

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllNotificationDetailsOfClientBySubject", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                changeReadedStatus();
                String temp = null;
                try {
                    temp = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jObj = new JSONObject(temp);

                    int answer = Integer.parseInt(jObj.getString("successGetAllNotificationDetailsBySubject"));

                    if (answer == 0) {
                        customProgres.hideProgress();
                        new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.notification_1)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    } else {
                        // Replacing the id matters for a new thread, because the server's value
                        // becomes the key for local rows and for later sends.
                        fk_idFuncionarioMensagensAssunto = jObj.getString("fk_idFuncionarioMensagensAssunto");

                        //calculate hour dif
                        if (jObj.has("serverDate")) {
                            try {
                                // serverDate is parsed with formatDataBase; a missing or
                                // unparseable value keeps the previous offset.
                                Date serverHour = formatDataBase.parse(jObj.getString("serverDate"));
                                Date deviceHour = new Date();

                                // Example: device 10:05:30.250 and server 10:00:00.000 give diff
                                // 330250 ms, so dias 0, hours 0, minutes 5, seconds 30 and
                                // milliseconds 250. A device behind the server gives negative
                                // parts, because Java integer division truncates toward zero: diff
                                // -90000 gives minutes -1 and seconds -30. Whole days go into
                                // dias, which is not kept, so only the part under one day is
                                // applied later.
                                long diff = deviceHour.getTime() - serverHour.getTime();

                                int dias = (int) (diff / (1000 * 60 * 60 * 24));

                                hourToCorrectPhoneHour = (int) ((diff - (1000 * 60 * 60 * 24 * dias)) / (1000 * 60 * 60));
                                hourToCorrectPhoneMinutes = (int) ((diff - (1000 * 60 * 60 * 24 * dias) - (1000 * 60 * 60 * hourToCorrectPhoneHour)) / (1000 * 60));
                                hourToCorrectPhoneSeconds = (int) ((diff - (1000 * 60 * 60 * 24 * dias) - (1000 * 60 * 60 * hourToCorrectPhoneHour) - (1000 * 60 * hourToCorrectPhoneMinutes)) / 1000);
                                hourToCorrectPhoneMiliSeconds = (int) (diff - (1000 * 60 * 60 * 24 * dias) - (1000 * 60 * 60 * hourToCorrectPhoneHour) - (1000 * 60 * hourToCorrectPhoneMinutes) - (1000 * hourToCorrectPhoneSeconds));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // On the first load both lists are parsed separately from the same text,
                        // so at this point they hold distinct item objects.
                        if (adapter == null) {
                            getAllNotificationDetailsBySubject = new JSONObject(temp).getJSONArray("getAllNotificationDetailsBySubject");

                            getAllNotificationDetailsBySubjectOriginal = new JSONObject(temp).getJSONArray("getAllNotificationDetailsBySubject");

                            for (int i = 0; i < getAllNotificationDetailsBySubject.length(); i++) {
                                JSONObject item = getAllNotificationDetailsBySubject.getJSONObject(i);

                                String numFuncionarioRemetente = item.getString("numFuncionarioRemetente");
                                String numFuncionarioDestino = item.getString("numFuncionarioDestino");

                                // msgRemetenteFunc is false only when both numbers are the string
                                // "null", which org.json getString returns for a JSON null; the
                                // other two branches both set true.
                                Boolean msgRemetenteFunc = false;
                                if (numFuncionarioRemetente.equals("null") && numFuncionarioDestino.equals("null")) {
                                    msgRemetenteFunc = false;
                                } else if (numFuncionarioRemetente.equals("null") && !numFuncionarioDestino.equals("null")) {
                                    msgRemetenteFunc = true;
                                } else {
                                    msgRemetenteFunc = true;
                                }

                                // Picks the first unread item of that both-"null" kind as the
                                // start position; checking scrollPosition keeps an earlier choice.
                                if (item.getString("statusLeitura").equals("0") && scrollPosition == -1 && !msgRemetenteFunc) {
                                    scrollPosition = i;
                                }
                                // Every server id is removed from the local table, so a local row
                                // updated to a server id is dropped once the server lists that
                                // message.
                                deletePendingMessageByIdMessage(item.getInt("id_funcionarios_mensagens"));
                            }

                            // Adds this thread's local rows to both lists before the layout is
                            // built.
                            getAllPendingNotification();

                            // With no such unread item the list opens on the last item; an empty
                            // list gives -1.
                            if (scrollPosition == -1)
                                scrollPosition = getAllNotificationDetailsBySubject.length() - 1;
                            for (int i = 0; i < getAllNotificationDetailsBySubject.length(); i++) {
                                JSONObject item = getAllNotificationDetailsBySubject.getJSONObject(i);

                            }

                            // setLayout sorts the list, marks day headers and creates the adapter.
                            setLayout();
                        } else {
                            // Later loads refresh the Original and then append to the displayed
                            // list each server item whose id it does not already hold; jaExiste
                            // stays true only when no displayed item has the same id. Items
                            // missing from the new response stay displayed until updateDataSet
                            // rebuilds the list.
                            getAllNotificationDetailsBySubjectOriginal = new JSONObject(temp).getJSONArray("getAllNotificationDetailsBySubject");

                            if (getAllNotificationDetailsBySubject == null) {
                                getAllNotificationDetailsBySubject = new JSONObject(temp).getJSONArray("getAllNotificationDetailsBySubject");
                            } else {
                                for (int i = 0; i < getAllNotificationDetailsBySubjectOriginal.length(); i++) {
                                    //new array has
                                    JSONObject notificationFromDest = getAllNotificationDetailsBySubjectOriginal.getJSONObject(i);
                                    Boolean jaExiste = true;
                                    for (int j = 0; j < getAllNotificationDetailsBySubject.length(); j++) {
                                        //old array has
                                        JSONObject notificationOldArray = getAllNotificationDetailsBySubject.getJSONObject(j);
                                        if (notificationOldArray.getString("id_funcionarios_mensagens").equals(notificationFromDest.getString("id_funcionarios_mensagens"))) {
                                            //already have this notification
                                            jaExiste = false;
                                        }
                                    }
                                    if (jaExiste) {
                                        getAllNotificationDetailsBySubject.put(notificationFromDest);
                                    }
                                }
                                // Sorts, marks headers, redraws and scrolls to the newest item.
                                notifyDataSetChangedFromNewNoti();
                            }
                        }


                        // Also reached after the merge branch, so the progress dialog closes
                        // whether or not this call opened it.
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    customProgres.hideProgress();
                    // A malformed body or a missing key ends up here and shows the same dialog as
                    // a failed request.
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                customProgres.hideProgress();
                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    /**
     * Returns before the adapter exists. processDate reassigns the field to a sorted copy, and the
     * adapter always reads the field, so notifyDataSetChanged is enough to show the new order.
     */
    private void notifyDataSetChangedFromNewNoti() {
        if (adapter == null)
            return;

        processDate();
        adapter.notifyDataSetChanged();
        listNotifications.smoothScrollToPosition(getAllNotificationDetailsBySubject.length() - 1);
    }

    /**
     * Shows the chosen recipient and hides the picker icon. The label is "cargoFuncionario:
     * clientManager" when a cargo was passed, or the name alone otherwise.
     */
    private void setFuncionario() {
        textViewGestorCliente.setVisibility(View.VISIBLE);
        if (changeDest)
            imageViewCancelFunc.setVisibility(View.VISIBLE);
        else
            imageViewCancelFunc.setVisibility(View.GONE);

        imageViewFunc.setVisibility(View.INVISIBLE);

        if (cargoFuncionario != null)
            textViewGestorCliente.setText(cargoFuncionario + ": " + clientManager);
        else
            textViewGestorCliente.setText(clientManager);
    }

    /**
     * Sorts the displayed list oldest first, then puts addDate "1" on the first item of each
     * calendar day as formatted by formatDate, and the adapter draws a day header above each
     * marked item. Example: items at 09:00 and 18:00 on one day and 08:00 the next get headers on
     * the first and third. The day comes from the stored time, without the clock offset the
     * adapter applies. The key is never removed, and items whose date fails to parse are skipped.
     */
    private void processDate() {
        // sort returns a new array, so the field is reassigned rather than sorted in place.
        getAllNotificationDetailsBySubject = sort(getAllNotificationDetailsBySubject, new JSONComparator());
        ArrayList<String> alreadyAdd = new ArrayList<>();

        for (int i = 0; i < getAllNotificationDetailsBySubject.length(); i++) {
            try {
                JSONObject item = getAllNotificationDetailsBySubject.getJSONObject(i);
                Date date = formatDataBase.parse(item.getString("data_registo"));
                String currentDate = formatDate.format(date);

                if (!alreadyAdd.contains(currentDate)) {
                    //add date
                    alreadyAdd.add(currentDate);

                    item.put("addDate", "1");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the screen for the current mode. With a thread id it shows the read-only subject and
     * the message list; otherwise it shows the editable subject and the recipient picker. It then
     * replaces the keyboard listener and, when messages have been loaded, marks them and creates a
     * new adapter.
     */
    private void setLayout() {
        // The subject is kept in the non-lossy ASCII form produced by LayoutUtilities, so it is
        // decoded before display.
        editTextAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));
        textViewAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));

        if (!(fk_idFuncionarioMensagensAssunto.length() == 0)) {//update notification layout

            textView1.setVisibility(View.GONE);
            textViewGestorCliente.setVisibility(View.INVISIBLE);
            imageViewFunc.setVisibility(View.INVISIBLE);
            textView2.setVisibility(View.GONE);
            editTextAssunto.setVisibility(View.INVISIBLE);
            textViewAssunto.setVisibility(View.VISIBLE);
            scrollViewAssunto.setVisibility(View.VISIBLE);
            imageViewDelete.setVisibility(View.VISIBLE);

            relativeLayout1.setVisibility(View.GONE);
            relativeLayout2.setVisibility(View.VISIBLE);
        } else {//new Notification

            textView1.setVisibility(View.VISIBLE);
            textViewGestorCliente.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.VISIBLE);
            editTextAssunto.setVisibility(View.VISIBLE);
            // With no preselected recipient the picker icon is shown; otherwise setFuncionario
            // shows the recipient label.
            if (clientManager.equals("")) {
                textViewGestorCliente.setVisibility(View.INVISIBLE);
                imageViewFunc.setVisibility(View.VISIBLE);
            } else {
                setFuncionario();
            }


            textViewAssunto.setVisibility(View.GONE);
            scrollViewAssunto.setVisibility(View.GONE);
            imageViewDelete.setVisibility(View.GONE);

            relativeLayout1.setVisibility(View.VISIBLE);
            relativeLayout2.setVisibility(View.GONE);
        }

        // Cap for the subject scroll view: content up to 55 dp wraps, and taller content gets
        // exactly 55 dp and scrolls.
        final int max = LayoutUtilities.dp2px(mainActivity, 55);
        relativeLayoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener); // setLayout runs again on each reload
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int contentHeight = scrollViewAssunto.getChildAt(0).getHeight();
                RelativeLayout.LayoutParams scrollViewAssuntoLayoutParams = (RelativeLayout.LayoutParams) scrollViewAssunto.getLayoutParams();
                int assuntoHeight = contentHeight <= max ? ViewGroup.LayoutParams.WRAP_CONTENT : max;
                // Layout params change only when the height differs, since setLayoutParams
                // requests another layout, which would run this listener again.
                if (scrollViewAssuntoLayoutParams.height != assuntoHeight) {
                    scrollViewAssuntoLayoutParams.height = assuntoHeight;
                    scrollViewAssunto.setLayoutParams(scrollViewAssuntoLayoutParams);
                }

                try {
                    Rect r = new Rect();
                    relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                    // heightDiff is the root view height minus the visible frame height, that is,
                    // the space covered by system bars and, while open, the keyboard.
                    int heightDiff = relativeLayoutMain.getRootView().getHeight() - (r.bottom - r.top);
                    if (heightDiff > 500) { // if more than 500 pixels, its probably a keyboard...
                        // Acts only on an open transition, a height change or a bottom menu that
                        // is still visible, so repeated layout passes with the keyboard open do
                        // nothing. It drops the bottom padding, hides the bottom menu and scrolls
                        // the list by heightDiff minus keyboardCloseHeight minus 60 dp. Example:
                        // heightDiff 900, keyboardCloseHeight 120 and 60 dp = 165 px give a 615 px
                        // scroll.
                        if (keyboardOpen == null || !keyboardOpen || heightDiff != lastHeightDiff || mainActivity.checkIsBottomMenuIsVisible()) {
                            relativeLayoutMain.setPadding(0, 0, 0, 0);
                            mainActivity.hideBottomMenu();

                            listNotifications.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listNotifications.scrollBy(0, heightDiff - keyboardCloseHeight - LayoutUtilities.dp2px(mainActivity, 60));
                                }
                            }, 0);
                        }
                        keyboardOpen = true;
                    } else {
                        // The first closed-keyboard measurement is kept as the baseline covered by
                        // system bars; 0 means not yet recorded, so later values never replace it.
                        if (keyboardCloseHeight.equals(0))
                            keyboardCloseHeight = heightDiff;
                        // On a close transition, or while the bottom menu is hidden, it restores
                        // the 60 dp bottom padding, shows the menu and scrolls the list by the
                        // same 60 dp.
                        if (keyboardOpen == null || keyboardOpen || !mainActivity.checkIsBottomMenuIsVisible()) {
                            relativeLayoutMain.setPadding(0, 0, 0, LayoutUtilities.dp2px(mainActivity, 60));
                            mainActivity.showBottomMenu();

                            listNotifications.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listNotifications.scrollBy(0, LayoutUtilities.dp2px(mainActivity, 60));
                                }
                            }, 0);
                        }
                        keyboardOpen = false;
                    }

                    // Same value as heightDiff, kept so the next pass can detect a keyboard height
                    // change.
                    lastHeightDiff = relativeLayoutMain.getRootView().getHeight() - (r.bottom - r.top);
                } catch (Exception e) {
                }
            }
        };
        relativeLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);


        // Only after a fetch; the new-thread form has no list.
        if (getAllNotificationDetailsBySubject != null) {
            processDate();
            final LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
            // The list stays invisible until the delayed scroll below has moved it to
            // scrollPosition, so it is not first shown at the top.
            listNotifications.setVisibility(View.INVISIBLE);

            adapter = new CustomAdapter();

            listNotifications.setAdapter(adapter);
            listNotifications.setLayoutManager(layoutManager);

            final Handler handler = new Handler();
            // The 10 ms delay lets the scroll run after the adapter has laid out its items.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutManager.scrollToPosition(scrollPosition);
                    listNotifications.setVisibility(View.VISIBLE);
                }
            }, 10);

            // After one second, addedUnRead true with idAddedUnRead 0 stops the unread marker from
            // being placed again, so rows bound later show it only for an item whose id is 0.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.addedUnRead = true;
                    adapter.idAddedUnRead = 0;
                }
            }, 1000);
        }

        // type 4 hides linearLayoutBotton and switches the bottom menu fragment's background, if
        // that fragment exists.
        if (type == 4) {
            linearLayoutBotton.setVisibility(View.GONE);
            if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
            }

        }
    }


    /**
     * Compares items by "data_registo" parsed with formatDataBase; an item missing the key or
     * failing to parse compares as equal.
     */
    class JSONComparator implements Comparator<JSONObject> {

        public int compare(JSONObject a, JSONObject b) {
            // sort by registration date, oldest first
            try {
                return formatDataBase.parse(a.getString("data_registo")).compareTo(formatDataBase.parse(b.getString("data_registo")));
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
            return 0;
        }

    }

    /**
     * 0 is the fragment type reported to the host.
     */
    @Override
    public int getFragmentType() {
        return 0;
    }

    /**
     * Same soft-input mode that onResume sets on the window.
     */
    @Override
    public int getSoftInput() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void update() {

    }

    /**
     * Forces statusLeitura to "0" so the read request goes out, refetches the thread and marks it
     * read at once; the fetch marks it read again when its response arrives.
     */
    public void updateFromNotification(Boolean showProgress) {
        statusLeitura = "0";


        getAllDetailsOfNotificationBySubject(showProgress, null);
        changeReadedStatus();
    }

    /**
     * With a thread id it refetches, showing progress only on the first call; otherwise it redraws
     * the new-thread form.
     */
    @Override
    public void updateAlways() {


        if (!(fk_idFuncionarioMensagensAssunto.length() == 0)) {//update notification layout
            getAllDetailsOfNotificationBySubject(firstTime, null);
            firstTime = false;
        } else {
            setLayout();
        }
    }

    /**
     * Leaves at once, with "update", when the message box is empty. Otherwise it hides the
     * keyboard and asks for confirmation, and leaving from that dialog passes null instead of
     * "update".
     */
    @Override
    public void goBackOperation() {
        if (editTextMensagem.getText().length() == 0) {
            hideKeyboard();
            mainActivity.closeCurrentFragment("update", null);
        } else {
            hideKeyboard();
            ArrayList<String> buttonsText = new ArrayList<>();
            ArrayList<Integer> buttonsBackground = new ArrayList<>();
            ArrayList<View.OnClickListener> listeners = new ArrayList<>();


            final CustomDialog dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.leave_notification), mainActivity.getSafeString(R.string.leave_notification_message));
            buttonsText.add(mainActivity.getSafeString(R.string.goback_label));
            buttonsBackground.add(R.drawable.solid_button_background_red);
            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.closeCurrentFragment(null, null);
                    dialog.hideDialog();
                }
            });
            buttonsText.add(mainActivity.getSafeString(R.string.cancel));
            buttonsBackground.add(R.drawable.solid_button_background_black);
            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.hideDialog();
                }
            });
            dialog._construct(mainActivity, mainActivity.getSafeString(R.string.leave_notification), mainActivity.getSafeString(R.string.leave_notification_message), null, null, null, null, 0, buttonsText, buttonsBackground, listeners);

            // The dialog is shown 100 ms later, after the keyboard has been asked to hide.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.showDialog();
                }
            }, 100);

        }
    }

    /**
     * Marks the thread as read on the server unless statusLeitura is already "1" or prefs is not
     * set yet. On success, the unread count in the response replaces MainActivity.numNotificacoes
     * and the badge is refreshed; failures and a missing count are ignored. statusLeitura itself
     * is not changed here.
     */
    public void changeReadedStatus() {
        if (statusLeitura.equals("1") || prefs == null)
            return;

        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
            jsonParams.put("fk_idGrupoNotificacoes", fk_idGrupoNotificacoes);
            jsonParams.put("intervenient", prefs.getString("numSocio", ""));
            // intervenientType 1 and the fragment's type are sent with every request.
            jsonParams.put("intervenientType", 1);
            jsonParams.put("notificationType", type);
            jsonParams.put("statusLeitura", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPushNotifications.php?method=setNotificationAsReaded", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String temp = null;
                try {
                    temp = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jObj = new JSONObject(temp);

                    // A missing successSetNotificationAsReaded key throws JSONException before the
                    // unread count is read.
                    Integer answer = jObj.getInt("successSetNotificationAsReaded");

                    if (jObj.has("numberUnreadNotifications")) {
                        try {
                            MainActivity.numNotificacoes = Integer.parseInt(jObj.getString("numberUnreadNotifications"));
                            MainActivity.updateNumNotificacoes();
                        } catch (Exception e) {

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {

            }
        });
    }


    /**
     * UPDATE DATA
     */

    private long insertNewMessageToDb(String message, Integer id_funcionarios_mensagens, String data_registo) {
        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // The id column doubles as a status: -1 for a pending send and -4 for a deleted-message
        // marker. Each row is tied to the current thread id and recipient. SQLiteDatabase.insert
        // returns the new _id, or -1 on failure.
        values.put("id_funcionarios_mensagens", id_funcionarios_mensagens);
        values.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
        values.put("numFuncionario", clientManagerNum);
        values.put("nickname", nickname);
        values.put("data_registo", data_registo);
        values.put("mensagem", message);

        // Insert the new row, returning the primary key value of the new row
        return db.insert("notification", null, values);
    }


    /**
     * Sends one message. newRowId 0 means a new message from the text box; a positive value is the
     * local _id of a row being resent, with mediaToCheckID holding its text, which then replaces
     * the box content. A recipient number, a subject and some text are each required, and a
     * missing one shows a dialog and re-enables the send button.
     */
    public void sendNotification(long newRowId, String mediaToCheckID) {

        if (clientManagerNum.length() == 0) {
            new CustomDialog(mainActivity, "", mainActivity.getString(R.string.select_sender)).setNegativeLabel(mainActivity.getString(R.string.settings_fragment_4), null).showDialog();
            imageViewSend.setEnabled(true);
            return;
        }

        if (editTextAssunto.getText().toString().length() == 0) {
            new CustomDialog(mainActivity, "", mainActivity.getString(R.string.notification_6)).setNegativeLabel(mainActivity.getString(R.string.settings_fragment_4), null).showDialog();
            imageViewSend.setEnabled(true);
            return;
        }

        String message = editTextMensagem.getText().toString();

        if (message.length() == 0 && mediaToCheckID == null) {
            new CustomDialog(mainActivity, "", mainActivity.getString(R.string.notification_7)).setNegativeLabel(mainActivity.getString(R.string.settings_fragment_4), null).showDialog();
            imageViewSend.setEnabled(true);
            return;
        }

        if (mediaToCheckID != null) {
            message = mediaToCheckID;
        }

        // Only the first message of a new thread shows a blocking progress dialog; in an existing
        // thread the message appears at once as a pending row instead.
        if (fk_idFuncionarioMensagensAssunto.length() == 0) {
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        }

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        // The subject is read from the box on every send, and both subject and message go out in
        // non-lossy ASCII.
        assunto = editTextAssunto.getText().toString();
        String encodedMessage = LayoutUtilities.encodeToNonLossyAscii(message);

        try {
            jsonParams.put("fk_numSocio", prefs.getString("numSocio", ""));
            if (clientManagerNum.length() != 0) {
                jsonParams.put("numFuncionario", clientManagerNum);
            }
            jsonParams.put("assunto", LayoutUtilities.encodeToNonLossyAscii(assunto));
            jsonParams.put("mensagem", encodedMessage);
            // Without a thread id, none is sent, so the server creates the thread.
            if (fk_idFuncionarioMensagensAssunto.length() != 0)
                jsonParams.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);


            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // First send in an existing thread: clears the box, stamps the row with the device time
        // minus the offset so it follows the server clock, stores it with status -1 and redraws.
        // Example: offset 5 min 30.250 s and device time 10:05:30.250 give the stored time
        // 10:00:00.000. A resend instead sets its existing row back to -1.
        if (!(fk_idFuncionarioMensagensAssunto.length() == 0) && newRowId == 0) {
            editTextMensagem.setText("");
            Date nowDate = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(nowDate);

            c.add(Calendar.HOUR, -(int) hourToCorrectPhoneHour);
            c.add(Calendar.MINUTE, -(int) hourToCorrectPhoneMinutes);
            c.add(Calendar.SECOND, -(int) hourToCorrectPhoneSeconds);

            c.add(Calendar.MILLISECOND, -(int) hourToCorrectPhoneMiliSeconds);
            nowDate = c.getTime();
            newRowId = insertNewMessageToDb(encodedMessage, -1, formatDataBase.format(nowDate));
            updateDataSet();
        } else if (newRowId > 0) {
            updatePendingMessageStatusById(newRowId, -1);
            updateDataSet();
        }

        // Resets the unread marker state so the redraw does not place it again.
        if(adapter!=null){
            adapter.addedUnRead = true;
            adapter.idAddedUnRead = 0;
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // finalNewRowId is 0 for a new thread, so the status updates below on that id match no
        // row.
        final long finalNewRowId = newRowId;
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToClientOrEmployee", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String temp = null;
                try {
                    temp = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jObj = new JSONObject(temp);

                    int answer = Integer.parseInt(jObj.getString("successSendNotificationToClientManager"));

                    // A 0 flag means the server refused: its title and message are shown when
                    // present, and the local row becomes -2, failed.
                    if (answer == 0) {
                        customProgres.hideProgress();
                        if (jObj.has("message") && jObj.has("title")) {
                            new CustomDialog(mainActivity, jObj.getString("title"), jObj.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        } else if (jObj.has("message")) {
                            new CustomDialog(mainActivity, "", jObj.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }

                        updatePendingMessageStatusById(finalNewRowId, -2);
                        updateDataSet();


                        imageViewSend.setEnabled(true);
                    } else {
                        // Accepted in an existing thread: the row first gets the server id, so the
                        // redraw adds it to the Original list as confirmed and flags showSent if
                        // it had failed before. Only then is the local row deleted; the in-memory
                        // copy stays until the next fetch.
                        if (!(fk_idFuncionarioMensagensAssunto.length() == 0)) {
                            if (finalNewRowId > 0) {
                                updatePendingMessageStatusById(finalNewRowId, jObj.getInt("fk_idFuncionarioMensagens"));
                                updateDataSet();

                                deleteDbNotification(finalNewRowId);
                            }
                            customProgres.hideProgress();
                        } else {
                            // Accepted as a new thread: the inputs are cleared and the server
                            // message is shown. The fragment then closes or, when opened from
                            // notifications, fetches the new thread by the returned
                            // fk_idFuncionarioMensagens.
                            editTextAssunto.setText("");
                            editTextMensagem.setText("");

                            if (jObj.has("message") && jObj.has("title")) {
                                new CustomDialog(mainActivity, jObj.getString("title"), jObj.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            } else if (jObj.has("message")) {
                                new CustomDialog(mainActivity, "", jObj.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            }

                            if (!fromNotifications) {
                                mainActivity.closeCurrentFragment("update", null);
                                customProgres.hideProgress();
                            } else {
                                try {
                                    // A missing fk_idFuncionarioMensagens throws here and falls
                                    // back to closing.
                                    getAllDetailsOfNotificationBySubject(true, jObj.getInt("fk_idFuncionarioMensagens"));
                                } catch (Exception e) {
                                    mainActivity.closeCurrentFragment("update", null);
                                    customProgres.hideProgress();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // An unreadable reply is handled as a failed send, and the row becomes -2.
                    e.printStackTrace();
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    updatePendingMessageStatusById(finalNewRowId, -2);
                    updateDataSet();
                    customProgres.hideProgress();
                }

                imageViewSend.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                customProgres.hideProgress();
                // The text depends on whether RestClient reports a network, so a missing
                // connection gets its own message.
                if (RestClient.isNetworkAvailable())
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                else
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.sem_conex_o_internet)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                updatePendingMessageStatusById(finalNewRowId, -2);
                updateDataSet();
                imageViewSend.setEnabled(true);
            }
        });
    }

    /**
     * Rebuilds the displayed list from the Original plus the local rows, then sorts, marks headers
     * and redraws. It returns before the first fetch, when there is nothing to rebuild. The copy
     * is shallow, so both arrays share item objects and addDate labels set on them survive
     * rebuilds.
     */
    private void updateDataSet() {
        if(getAllNotificationDetailsBySubjectOriginal == null)
            return;

        // A new array is made rather than clearing the old one; the adapter reads the field, so it
        // sees the rebuilt list on the next notify.
        getAllNotificationDetailsBySubject = new JSONArray();

        for (int i = 0; i < getAllNotificationDetailsBySubjectOriginal.length(); i++) {
            try {
                getAllNotificationDetailsBySubject.put(getAllNotificationDetailsBySubjectOriginal.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        getAllPendingNotification();
        processDate();
        notifyDataSetChangedFromNewNoti();
    }

    /**
     * Copies the items into a list and sorts it with Collections.sort, which is stable, so items
     * with equal times keep their order. It returns a new JSONArray holding the same item objects,
     * leaving the input array unchanged.
     */
    public static JSONArray sort(JSONArray array, Comparator c) {
        List asList = new ArrayList(array.length());
        for (int i = 0; i < array.length(); i++)
            asList.add(array.opt(i));

        Collections.sort(asList, c);

        JSONArray sortedJsonArray = new JSONArray();
        for (Object o : asList)
            sortedJsonArray.put(o);

        return sortedJsonArray;
    }

    /**
     * Binds the displayed list. Each row is a deletion placeholder or one of four bubble kinds: a
     * message with no sender numbers shown with the app logo, a message carrying
     * numSocioRemetenteToShow with that sender's name and photo, the user's own message, or a
     * message from numFuncionarioRemetente with photo. Any row can also carry a day header.
     */
    public class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * The unread marker is placed once: the first qualifying item gets it, its id goes into
         * idAddedUnRead, and later binds show it only for that id.
         */
        boolean addedUnRead = false;
        int idAddedUnRead = 0;
        Context context;

        public CustomAdapter() {
            context = mainActivity;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Every row inflates the same layout; binding hides the parts an item does not use.
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.item_list_notification_details_new, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int i) {

            final Integer position = i;
            // The tag holds the row's current position, so setPendingAnimation can stop once the
            // row is rebound to another item.
            holder.vi.setTag(Integer.valueOf(position));

            // Optional parts are reset first, since recycled rows keep the state of the item they
            // last showed.
            holder.textViewDeletedFailedNotification.setVisibility(View.GONE);
            holder.linearLayoutPending.setVisibility(View.GONE);
            holder.imageViewNotSent.setVisibility(View.GONE);
            holder.imageViewSent.setVisibility(View.GONE);
            holder.textViewMyMessage.setPadding(LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 10));

            try {
                final JSONObject item = getAllNotificationDetailsBySubject.getJSONObject(position);

                // Adds 20 px at the bottom of the last row only.
                holder.vi.setPadding(0, 0, 0, position == getAllNotificationDetailsBySubject.length() - 1 ? 20 : 0);

                String numFuncionarioRemetente = item.getString("numFuncionarioRemetente");
                String numFuncionarioDestino = item.getString("numFuncionarioDestino");


                // The marker shows only while statusLeitura is "0". It goes on the remembered item
                // or, before one is chosen, on an unread item with a sender number and a "null"
                // destination. Its count covers this item through the end: with 10 items and the
                // marker at position 7 the text gets 3.
                if (((!addedUnRead && item.getInt("statusLeitura") == 0 && !numFuncionarioRemetente.equals("null") && numFuncionarioDestino.equals("null")) || item.getInt("id_funcionarios_mensagens") == idAddedUnRead) && statusLeitura.equals("0")) {
                    //show number
                    holder.relativeLayoutNotRead.setVisibility(View.VISIBLE);
                    holder.textViewNumberUnread.setText(String.format(mainActivity.getSafeString(R.string.msg_notread_label), getAllNotificationDetailsBySubject.length() - position));
                    addedUnRead = true;
                    idAddedUnRead = item.getInt("id_funcionarios_mensagens");
                } else
                    holder.relativeLayoutNotRead.setVisibility(View.GONE);


                // A parse failure goes to the ParseException handler, leaving the row in its reset
                // state.
                Date date = formatDataBase.parse(item.getString("data_registo"));

                Calendar c = Calendar.getInstance();
                c.setTime(date);

                // Adds the device-minus-server offset so times show on the device clock; local
                // rows were stored with it subtracted, so they get their device time back.
                c.add(Calendar.HOUR, (int) hourToCorrectPhoneHour);
                c.add(Calendar.MINUTE, (int) hourToCorrectPhoneMinutes);
                c.add(Calendar.SECOND, (int) hourToCorrectPhoneSeconds);

                c.add(Calendar.MILLISECOND, (int) hourToCorrectPhoneMiliSeconds);
                date = c.getTime();


                String currentDate = formatDate.format(date);


                // Both dates are set to noon before subtracting, so the time of day cancels and
                // the truncating conversion counts calendar days. Example: a message at 23:50
                // yesterday, viewed at 00:10 today, is 24 h apart noon to noon, which gives 1 and
                // the yesterday label. abs counts a date in the future the same way.
                if (item.has("addDate")) {
                    holder.textViewDate.setVisibility(View.VISIBLE);
                    Calendar messageDate = Calendar.getInstance();
                    messageDate.setTime(date);
                    messageDate.set(Calendar.HOUR_OF_DAY, 12);
                    messageDate.set(Calendar.MINUTE, 0);
                    messageDate.set(Calendar.SECOND, 0);
                    messageDate.set(Calendar.MILLISECOND, 0);

                    Calendar currentDateToCompare = Calendar.getInstance();
                    currentDateToCompare.set(Calendar.HOUR_OF_DAY, 12);
                    currentDateToCompare.set(Calendar.MINUTE, 0);
                    currentDateToCompare.set(Calendar.SECOND, 0);
                    currentDateToCompare.set(Calendar.MILLISECOND, 0);

                    long diff = Math.abs(currentDateToCompare.getTime().getTime() - messageDate.getTime().getTime());
                    long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);


                    if (diffDays == 0) {
                        // addDate is overwritten with the label text; the header still shows
                        // because only the key's presence is checked.
                        item.put("addDate", mainActivity.getSafeString(R.string.today_label));
                        holder.textViewDate.setText(mainActivity.getSafeString(R.string.today_label));
                    } else if (diffDays == 1) {
                        item.put("addDate", mainActivity.getSafeString(R.string.yesterday_label));
                        holder.textViewDate.setText(mainActivity.getSafeString(R.string.yesterday_label));
                    } else if (diffDays == 2) {
                        item.put("addDate", mainActivity.getSafeString(R.string.beforeyesterday_label));
                        holder.textViewDate.setText(mainActivity.getSafeString(R.string.beforeyesterday_label));
                    } else {
                        item.put("addDate", currentDate);
                        holder.textViewDate.setText(currentDate);
                    }
                } else {
                    holder.textViewDate.setVisibility(View.GONE);
                }


                // -3 marks a failed local message that was deleted and -4 a sent message deleted
                // through deleteNotification. Both show only the placeholder text and return
                // before any bubble is bound.
                if (item.getInt("id_funcionarios_mensagens") == -3 || item.getInt("id_funcionarios_mensagens") == -4) {
                    holder.textViewDeletedFailedNotification.setVisibility(View.VISIBLE);

                    holder.textViewDeletedFailedNotification.setText(item.getInt("id_funcionarios_mensagens") == -3 ? R.string.eliminou_o_envio_de_uma_mensagem : R.string.eliminou_mensagem_enviada);

                    holder.textViewMyMessage.setVisibility(View.GONE);
                    holder.imageViewNotSent.setVisibility(View.GONE);
                    holder.imageViewSent.setVisibility(View.GONE);
                    holder.linearLayoutPending.setVisibility(View.GONE);
                    holder.textViewMyMessageHour.setVisibility(View.GONE);
                    holder.cardView.setVisibility(View.GONE);
                    holder.linearLayoutProfMessage.setVisibility(View.GONE);
                    holder.textViewProfMessageRemetente.setVisibility(View.GONE);
                    holder.textViewProfMessageHour.setVisibility(View.GONE);

                    return;
                }


                // A long-press on the user's own message opens the overlay; returning false leaves
                // the event unconsumed.
                final View.OnLongClickListener action = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showOverlay(holder, item);
                        return false;
                    }
                };
                // Replaces any long-press listener that a recycled row carried, so the other
                // bubble kinds open no overlay.
                View.OnLongClickListener actionPlaceHolder = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                };
                // A message with both numbers "null" is drawn with the app logo and no sender
                // name.
                if (numFuncionarioRemetente.equals("null") && numFuncionarioDestino.equals("null")) {
                    holder.textViewMyMessage.setVisibility(View.GONE);
                    holder.textViewMyMessageHour.setVisibility(View.GONE);
                    holder.cardView.setVisibility(View.VISIBLE);
                    holder.linearLayoutProfMessage.setVisibility(View.VISIBLE);
                    holder.textViewProfMessageRemetente.setVisibility(View.GONE);

                    holder.textViewProfMessageHour.setVisibility(View.VISIBLE);

                    // Messages are stored in non-lossy ASCII; after decoding, URLs are turned into
                    // links and LinkMovementMethod makes them clickable.
                    String decodedMessage = LayoutUtilities.decodeFromNonLossyAscii(item.getString("mensagem"));

                    // Convert URLs into hyperlinks
                    String spannedText = LayoutUtilities.extractUrls(decodedMessage);

                    // Set the text with hyperlinks to the TextView
                    LayoutUtilities.setTextViewTextAndCheckIfHTML(holder.textViewProfMessage, spannedText);

                    // Make the TextView clickable
                    holder.textViewProfMessage.setMovementMethod(LinkMovementMethod.getInstance());

                    // Set link color
                    int linkColor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                    holder.textViewProfMessage.setLinkTextColor(linkColor);
                    holder.textViewProfMessageHour.setText(formatHour.format(date));

                    holder.imageViewProf.setImageResource(R.drawable.logo_white);
                    holder.linearLayoutProfMessage.setOnLongClickListener(actionPlaceHolder);
                } else if ((item.has("numSocioRemetenteToShow") && item.has("nomeSocioRemetenteToShow"))) {
                    holder.textViewMyMessage.setVisibility(View.GONE);
                    holder.textViewMyMessageHour.setVisibility(View.GONE);
                    holder.cardView.setVisibility(View.VISIBLE);
                    holder.linearLayoutProfMessage.setVisibility(View.VISIBLE);
                    holder.textViewProfMessageRemetente.setVisibility(View.VISIBLE);

                    holder.textViewProfMessageHour.setVisibility(View.VISIBLE);

                    String decodedMessage = LayoutUtilities.decodeFromNonLossyAscii(item.getString("mensagem"));

                    String spannedText = LayoutUtilities.extractUrls(decodedMessage);
                    LayoutUtilities.setTextViewTextAndCheckIfHTML(holder.textViewProfMessage, spannedText);

                    holder.textViewProfMessage.setMovementMethod(LinkMovementMethod.getInstance());

                    int linkColor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                    holder.textViewProfMessage.setLinkTextColor(linkColor);

                    holder.textViewProfMessageHour.setText(formatHour.format(date));
                    holder.linearLayoutProfMessage.setOnLongClickListener(actionPlaceHolder);

                    holder.textViewProfMessageRemetente.setText(item.getString("nomeSocioRemetenteToShow"));

                    // The Glide signature from ultimaAlteracaoFotoProf becomes part of the cache
                    // key, so a new value loads the photo again instead of reusing the cached one.
                    String imageUrl = Constants.AMAZON_USER_IMAGES_URL + item.getString("numSocioRemetenteToShow") + ".jpg";
                    RequestOptions requestOptions = new RequestOptions()
                            .centerCrop()
                            .signature(new ObjectKey(ultimaAlteracaoFotoProf));
                    LayoutUtilities.loadImageWithGlide(mainActivity, R.drawable.userhome, imageUrl, holder.imageViewProf, requestOptions);
                } else if (numFuncionarioRemetente.equals("null") && !numFuncionarioDestino.equals("null")) {
                    holder.textViewMyMessage.setVisibility(View.VISIBLE);
                    holder.textViewMyMessageHour.setVisibility(View.VISIBLE);
                    holder.cardView.setVisibility(View.GONE);
                    holder.linearLayoutProfMessage.setVisibility(View.GONE);

                    holder.textViewProfMessageHour.setVisibility(View.GONE);

                    String message = item.getString("mensagem");

                    // Status -1 runs the pending dots, and -2 shows the not-sent icon with wider
                    // right padding to fit it. A showSent row shows the sent tick for 2 s, once
                    // per id through idShowSent.
                    if (item.getString("id_funcionarios_mensagens").equals("-1")) {
                        setPendingAnimation(position, holder);
                    } else if (item.getString("id_funcionarios_mensagens").equals("-2")) {
                        holder.imageViewNotSent.setVisibility(View.VISIBLE);
                        holder.textViewMyMessage.setPadding(LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 20), LayoutUtilities.dp2px(mainActivity, 10));
                    } else if (item.has("showSent") && item.getString("showSent").equals("1") && !idShowSent.contains(item.getString("id_funcionarios_mensagens"))) {
                        holder.imageViewSent.setVisibility(View.VISIBLE);
                        holder.textViewMyMessage.setPadding(LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 20), LayoutUtilities.dp2px(mainActivity, 10));

                        holder.imageViewSent.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.imageViewSent.setVisibility(View.GONE);
                                holder.textViewMyMessage.setPadding(LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 10), LayoutUtilities.dp2px(mainActivity, 10));
                            }
                        }, 2000);

                        idShowSent.add(item.getString("id_funcionarios_mensagens"));
                    }


                    String decodedMessage = LayoutUtilities.decodeFromNonLossyAscii(message);
                    String spannedText = LayoutUtilities.extractUrls(decodedMessage);
                    LayoutUtilities.setTextViewTextAndCheckIfHTML(holder.textViewMyMessage, spannedText);

                    holder.textViewMyMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    int linkColor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                    holder.textViewMyMessage.setLinkTextColor(linkColor);

                    holder.textViewMyMessageHour.setText(formatHour.format(date));

                    holder.textViewMyMessage.setOnLongClickListener(action);

                    // For a failed (-2) message a tap also opens the overlay, not only a
                    // long-press.
                    holder.textViewMyMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (item.getString("id_funcionarios_mensagens").equals("-2"))
                                    showOverlay(holder, item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    holder.textViewMyMessage.setVisibility(View.GONE);
                    holder.textViewMyMessageHour.setVisibility(View.GONE);
                    holder.cardView.setVisibility(View.VISIBLE);
                    holder.linearLayoutProfMessage.setVisibility(View.VISIBLE);
                    // The sender nickname appears only when the item has showRemetente "1".
                    holder.textViewProfMessageRemetente.setVisibility(item.has("showRemetente") && item.getString("showRemetente").equals("1") ? View.VISIBLE : View.GONE);
                    holder.textViewProfMessageRemetente.setText(item.getString("nicknameRemetente"));

                    holder.textViewProfMessageHour.setVisibility(View.VISIBLE);

                    String decodedMessage = LayoutUtilities.decodeFromNonLossyAscii(item.getString("mensagem"));

                    String spannedText = LayoutUtilities.extractUrls(decodedMessage);
                    LayoutUtilities.setTextViewTextAndCheckIfHTML(holder.textViewProfMessage, spannedText);

                    holder.textViewProfMessage.setMovementMethod(LinkMovementMethod.getInstance());

                    int linkColor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                    holder.textViewProfMessage.setLinkTextColor(linkColor);

                    holder.textViewProfMessageHour.setText(formatHour.format(date));
                    holder.textViewProfMessage.setOnLongClickListener(actionPlaceHolder);

                    if (!numFuncionarioRemetente.equals("null") && !numFuncionarioRemetente.equals("null")) {

                        // The sender's photo URL is the number followed by .jpg, cached with the
                        // same signature as above.
                        String imageUrl = Constants.AMAZON_USER_IMAGES_URL_PROF + numFuncionarioRemetente + ".jpg";
                        RequestOptions requestOptions = new RequestOptions()
                                .centerCrop()
                                .signature(new ObjectKey(ultimaAlteracaoFotoProf));
                        LayoutUtilities.loadImageWithGlide(mainActivity, R.drawable.userhome, imageUrl, holder.imageViewProf, requestOptions);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }

        /**
         * Opens an overlay under the pressed bubble with the message text and delete and resend
         * actions. Delete on a failed local row only marks it -3 locally; any other item goes
         * through deleteNotification. Resend calls sendNotification with the row's dataBaseId and
         * stored text.
         */
        public void showOverlay(ViewHolder holder, final JSONObject item) {
            // Get the absolute position of the root view
            int[] windowLocation = new int[2];
            view.getLocationOnScreen(windowLocation);
            int windowX = windowLocation[0];
            int windowY = windowLocation[1];

            // Calculate the coordinates of the message bubble relative to the root view
            int[] bubbleLocation = new int[2];
            holder.textViewMyMessage.getLocationOnScreen(bubbleLocation);

            // Screen coordinates become coordinates relative to this fragment's root view.
            // Example: root at y 80 and bubble at y 600 give absoluteY 520.
            int absoluteX = bubbleLocation[0] - windowX;
            int absoluteY = bubbleLocation[1] - windowY;

            // Inflated without a parent, so it has no layout params of its own; the params read
            // below are the ones it holds after setOverlayView.
            View overlayView = inflater.inflate(R.layout.text_view_my_message, null);

            TextView myMessage = overlayView.findViewById(R.id.textViewMyMessage);
            LayoutUtilities.setTextViewTextAndCheckIfHTML(myMessage, LayoutUtilities.extractUrls(LayoutUtilities.decodeFromNonLossyAscii(holder.textViewMyMessage.getText().toString())));
            myMessage.setMovementMethod(LinkMovementMethod.getInstance());
            myMessage.setLinkTextColor(ContextCompat.getColor(mainActivity, R.color.text_view_link_color));
            myMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.hideOverlay();
                }
            });

            TextView deleteMessage = overlayView.findViewById(R.id.textViewDeleteMessage);
            LayoutUtilities.setLeftDrawable(mainActivity, deleteMessage, R.drawable.eliminar, LayoutUtilities.dp2px(mainActivity, 17));
            deleteMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only a failed row still held locally is changed without a request; with
                        // status -3 it stays as a placeholder.
                        if (item.has("dataBaseId") && item.getInt("id_funcionarios_mensagens") == -2) {
                            updatePendingMessageStatusById(item.getInt("dataBaseId"), -3);
                            updateDataSet();
                            mainActivity.hideOverlay();
                        } else {
                            deleteNotification(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            TextView resendMessage = overlayView.findViewById(R.id.textViewResendMessage);
            LayoutUtilities.setLeftDrawable(mainActivity, resendMessage, R.drawable.send_110, LayoutUtilities.dp2px(mainActivity, 17));
            resendMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // An item without dataBaseId throws JSONException here, and nothing is
                        // sent.
                        sendNotification(item.getInt("dataBaseId"), item.getString("mensagem"));
                        mainActivity.hideOverlay();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            int idFunciona = 0;
            try {
                idFunciona = item.getInt("id_funcionarios_mensagens");
                // Resend is offered only for items whose id is 0 or below, which covers local rows
                // with status -1 or -2.
                resendMessage.setVisibility(idFunciona > 0 ? View.GONE : View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            resendMessage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            deleteMessage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            myMessage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            int maxWith = resendMessage.getMeasuredWidth();
            int maxDelete = deleteMessage.getMeasuredWidth();
            int maxOriginal = myMessage.getMeasuredWidth();

            // The resend label width counts only for a failed item; otherwise the delete label
            // width is used. The overlay moves left by how much that label is wider than the
            // measured message: with a 300 px label and a 200 px message it moves 100 px.
            int maxToUse = idFunciona==-2 && maxWith > maxDelete ? maxWith : maxDelete;

            int toIncrese = maxToUse > maxOriginal ? maxToUse - maxOriginal : 0;


            mainActivity.setOverlayView(overlayView);

            // Position the overlay just below the message bubble
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
            // Places the overlay 50 dp below the top of the bubble, with a 15 dp right margin.
            params.topMargin = absoluteY + LayoutUtilities.dp2px(mainActivity, 50);
            params.leftMargin = absoluteX - toIncrese;
            params.rightMargin = LayoutUtilities.dp2px(mainActivity, 15);

            overlayView.setLayoutParams(params);

            mainActivity.showOverlay();

        }

        /**
         * Steps the three pending dots every 300 ms: the lit dot, read from the view tags, moves 1
         * to 2 to 3 and back to 1. The loop stops and hides the dots once the item at this
         * position is no longer -1 or the row has been rebound to another position; any exception
         * also hides them.
         */
        private void setPendingAnimation(final Integer position, final ViewHolder holder) {
            final Handler handler = new Handler();
            try {
                // The item is read again on each step, so a status change from the send reply ends
                // the loop.
                final JSONObject item = getAllNotificationDetailsBySubject.getJSONObject(position);

                if (item.getString("id_funcionarios_mensagens").equals("-1") && holder.vi.getTag().equals(position)) {
                    holder.linearLayoutPending.setVisibility(View.VISIBLE);
                    // Tags are null on a fresh row, which starts the cycle at the first dot.
                    Boolean imageViewPending1Selected = (Boolean) holder.imageViewPending1.getTag();
                    Boolean imageViewPending2Selected = (Boolean) holder.imageViewPending2.getTag();
                    Boolean imageViewPending3Selected = (Boolean) holder.imageViewPending3.getTag();

                    holder.imageViewPending1.setTag(false);
                    holder.imageViewPending2.setTag(false);
                    holder.imageViewPending3.setTag(false);

                    holder.imageViewPending1.setImageResource(R.drawable.circle_pending_light_grey);
                    holder.imageViewPending2.setImageResource(R.drawable.circle_pending_light_grey);
                    holder.imageViewPending3.setImageResource(R.drawable.circle_pending_light_grey);

                    if (imageViewPending1Selected != null && imageViewPending1Selected) {
                        holder.imageViewPending2.setTag(true);
                        holder.imageViewPending2.setImageResource(R.drawable.circle_pending_grey);
                    } else if (imageViewPending2Selected != null && imageViewPending2Selected) {
                        holder.imageViewPending3.setTag(true);
                        holder.imageViewPending3.setImageResource(R.drawable.circle_pending_grey);
                    } else {
                        holder.imageViewPending1.setTag(true);
                        holder.imageViewPending1.setImageResource(R.drawable.circle_pending_grey);
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPendingAnimation(position, holder);
                        }
                    }, 300);
                } else {
                    holder.linearLayoutPending.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
                holder.linearLayoutPending.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the displayed list, which is non-null whenever setLayout has created the
            // adapter.
            return getAllNotificationDetailsBySubject.length();
        }
    }

    // ViewHolder
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDate;

        TextView textViewMyMessage;
        TextView textViewMyMessageHour;
        CardView cardView;
        ImageView imageViewProf;
        LinearLayout linearLayoutProfMessage;
        TextView textViewProfMessageRemetente;
        TextView textViewProfMessage;
        TextView textViewProfMessageHour;
        TextView textViewNumberUnread;
        RelativeLayout relativeLayoutNotRead;
        RelativeLayout linearLayoutPending;
        ImageView imageViewPending1;
        ImageView imageViewPending2;
        ImageView imageViewPending3;

        ImageView imageViewNotSent;
        ImageView imageViewSent;
        TextView textViewDeletedFailedNotification;
        RelativeLayout relativeLayoutMain;

        /**
         * Looks up each child view once when the row is inflated, so binding needs no further
         * searches.
         */
        public ViewHolder(View v) {
            super(v);
            vi = v;

            textViewDate = vi.findViewById(R.id.textViewDate);

            textViewMyMessage = vi.findViewById(R.id.textViewMyMessage);
            textViewMyMessageHour = vi.findViewById(R.id.textViewMyMessageHour);
            cardView = vi.findViewById(R.id.cardView);
            imageViewProf = vi.findViewById(R.id.imageViewProf);
            linearLayoutProfMessage = vi.findViewById(R.id.linearLayoutProfMessage);
            textViewProfMessageRemetente = vi.findViewById(R.id.textViewProfMessageRemetente);
            textViewProfMessage = vi.findViewById(R.id.textViewProfMessage);
            textViewProfMessageHour = vi.findViewById(R.id.textViewProfMessageHour);
            textViewNumberUnread = vi.findViewById(R.id.textViewNumberUnread);
            relativeLayoutNotRead = vi.findViewById(R.id.relativeLayoutNotRead);
            linearLayoutPending = vi.findViewById(R.id.linearLayoutPending);
            imageViewPending1 = vi.findViewById(R.id.imageViewPending1);
            imageViewPending2 = vi.findViewById(R.id.imageViewPending2);
            imageViewPending3 = vi.findViewById(R.id.imageViewPending3);
            imageViewNotSent = vi.findViewById(R.id.imageViewNotSent);
            imageViewSent = vi.findViewById(R.id.imageViewSent);
            textViewDeletedFailedNotification = vi.findViewById(R.id.textViewDeletedFailedNotification);
            relativeLayoutMain = vi.findViewById(R.id.relativeLayoutMain);
        }
    }


    /**
     * Created in onCreateView; every local-table helper below uses it.
     */
    DbHelper dbHelper;
    /**
     * Reads all local rows of the current thread and appends them to the displayed list. Rows with
     * a positive id, accepted by the server but not yet deleted, also go into the Original list so
     * a rebuild keeps them. Both lists must exist before the call.
     */
    private void getAllPendingNotification() {
        JSONArray jsonArray = new JSONArray();

        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                "_id",
                "id_funcionarios_mensagens",
                "fk_idFuncionarioMensagensAssunto",
                "numFuncionario",
                "nickname",
                "data_registo",
                "mensagem"
        };

        String selection = "fk_idFuncionarioMensagensAssunto = ? ";
        // Only rows of the current thread id are read; for a new thread the id is empty.
        String[] selectionArgs = {String.valueOf(fk_idFuncionarioMensagensAssunto)};

        Cursor cursor = readableDatabase.query(
                "notification",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );

        // The cursor is read fully and closed before any item is added to the lists.
        while (cursor.moveToNext()) {
            JSONObject item = getJSONObjectFromDb(cursor);
            jsonArray.put(item);
        }
        cursor.close();

        for (int k = 0; k < jsonArray.length(); k++) {
            try {
                if (jsonArray.getJSONObject(k).getInt("id_funcionarios_mensagens") > 0)
                    getAllNotificationDetailsBySubjectOriginal.put(jsonArray.getJSONObject(k));
                getAllNotificationDetailsBySubject.put(jsonArray.getJSONObject(k));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns one local row into an item shaped like a server item, with the sender number "null",
     * the destination set to the row's numFuncionario and statusLeitura "0", so the adapter draws
     * it as the user's own message. dataBaseId keeps the local _id for resend and delete. Example:
     * row 12 is read as -2 and recorded in failedId; after a resend succeeds it is read with
     * server id 345 and gets showSent "1".
     */
    private JSONObject getJSONObjectFromDb(Cursor cursor) {
        Integer dataBaseId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String id_funcionarios_mensagens = cursor.getString(cursor.getColumnIndexOrThrow("id_funcionarios_mensagens"));
        String fk_id_funcionario_mensagens_assunto = cursor.getString(cursor.getColumnIndexOrThrow("fk_idFuncionarioMensagensAssunto"));
        String num_funcionario = cursor.getString(cursor.getColumnIndexOrThrow("numFuncionario"));
        String nickname = cursor.getString(cursor.getColumnIndexOrThrow("nickname"));
        String data_registo = cursor.getString(cursor.getColumnIndexOrThrow("data_registo"));
        String mensagem = cursor.getString(cursor.getColumnIndexOrThrow("mensagem"));

        JSONObject item = new JSONObject();

        try {
            item.put("id_funcionarios_mensagens", id_funcionarios_mensagens);
            item.put("data_registo", data_registo);
            item.put("mensagem", mensagem);
            item.put("numFuncionarioRemetente", "null");
            item.put("nicknameRemetente", "null");
            item.put("numFuncionarioDestino", num_funcionario);
            item.put("nicknameDestino", "");
            item.put("numSocioRemetente", prefs.getString("numSocio", ""));
            item.put("nomeSocioRemetente", prefs.getString("nome", ""));
            item.put("numSocioDestino", prefs.getString("numSocio", ""));
            item.put("nomeSocioDestino", "");
            item.put("fk_idFuncionarioMensagensAssunto", fk_id_funcionario_mensagens_assunto);
            item.put("deletedByRemetente", "0");
            item.put("deletedByDestino", "0");
            item.put("statusLeitura", "0");
            item.put("media", "null");
            item.put("mediaType", "0");
            item.put("dataBaseId", dataBaseId);
            if (Integer.parseInt(id_funcionarios_mensagens) == -2 && !failedId.contains(dataBaseId))
                failedId.add(dataBaseId);
            if (Integer.parseInt(id_funcionarios_mensagens) > 0 && failedId.contains(dataBaseId)) {
                item.put("showSent", "1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Removes one local row by its _id, as done once the server has accepted a pending message.
     */
    private void deleteDbNotification(long newRowId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Define 'where' part of query.
        String selection = "_id = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(newRowId)};
        // Issue SQL statement.
        db.delete("notification", selection, selectionArgs);
    }

    /**
     * Removes the local row of this thread whose id column equals a given server message id. When
     * several rows match, the loop keeps only the last _id, so only that row is deleted.
     */
    private void deletePendingMessageByIdMessage(Integer idMensagem) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                "_id",
                "mensagem"
        };

        String selection = "fk_idFuncionarioMensagensAssunto = ? AND " +
                "id_funcionarios_mensagens  = ?";
        String[] selectionArgs = {String.valueOf(fk_idFuncionarioMensagensAssunto), String.valueOf(idMensagem)};

        Cursor cursor = db.query(
                "notification",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );

        Long newRowId = null;
        while (cursor.moveToNext()) {
            newRowId = cursor.getLong(
                    cursor.getColumnIndexOrThrow("_id"));
        }
        cursor.close();

        if (newRowId != null) {
            // Define 'where' part of query.
            selection = "_id = ?";
            // Specify arguments in placeholder order.
            selectionArgs = new String[]{String.valueOf(newRowId)};
            // Issue SQL statement.
            db.delete("notification", selection, selectionArgs);
        }
    }

    /**
     * Sets the id column of one local row, found by _id, to a status (-1, -2 or -3) or to the id
     * the server returned; an _id that matches no row, such as 0, changes nothing.
     */
    private void updatePendingMessageStatusById(long newRowId, int idStatus) {
        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // New value for one column
        ContentValues values = new ContentValues();
        // Stored as a string; getJSONObjectFromDb parses it back with Integer.parseInt.
        values.put("id_funcionarios_mensagens", String.valueOf(idStatus));


        // Which row to update, based on the local row id
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(newRowId)};

        db.update(
                "notification",
                values,
                selection,
                selectionArgs);
    }
}

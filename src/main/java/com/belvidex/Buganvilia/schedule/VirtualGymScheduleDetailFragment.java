/*
 * Shows one scheduled task or event with a header (labels, date, time, attendance confirmation)
 * above a chat-style thread of messages about it, and lets the member send messages and confirm or
 * reject attendance. onCreateView reads the arguments, binds views through importarAssets and
 * starts getAllDetailsOfNotificationBySubject, whose reply fills the task state and the server
 * message list. updateDataSet then merges that list with rows kept in the local SQLite table
 * notification, and setLayout redraws the header and installs a new adapter. Sending with a known
 * subject first stores a row marked -1 so it shows at once, then rewrites that row to the server
 * id, or to -2 when the post fails; confirm and reject go through updateStatus, which refetches
 * afterwards. A global-layout listener watches the soft keyboard and shrinks the header and pads
 * the view while it is open.
 */
package com.belvidex.Buganvilia.schedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.DataBase.DbHelper;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.ptavailability.VirtualGymCheckPtAvailability;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields hold the task and thread state shared by the HTTP callbacks, the keyboard
 * listener, the dialogs and the adapter.
 */
public class VirtualGymScheduleDetailFragment extends Fragment {

    RecyclerView recyclerView;
    /**
     * Messages from the last server reply; getAllDetailsOfNotificationBySubject replaces it with
     * an empty list before each request and fills it only when id is positive.
     */
    private ArrayList<NotificationDetails> notificacoes;
    CustomAdapter adapter;
    TextView textViewScheme,textViewPlan,textViewDate,textViewTime,textViewLabel,textViewLabel2, textViewLabelHeader, textViewNotificationLabel;
    ImageView imageView1,imageView2,imageViewChange, imageViewNotificationLabel, imageViewSend;
    String label1,label2,hour;
    Button buttonYes,buttonNo;

    /**
     * data starts as the date argument and is rewritten to yyyy-MM-dd after each fetch;
     * data_conclusao is the task's completion value as text, where a JSON null arrives as "null".
     */
    String data, data_conclusao;

    /**
     * Task and global task status codes copied from taskData; setDynamicLayout treats 6 or 7
     * combined with 2 or 3 as a task whose buttons are hidden.
     */
    int fk_idStatusTarefa, fk_idStatusGlobalTarefas;

    MainActivity mainActivity;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    SharedPreferences prefs;

    /**
     * id is the task id sent to the server; a negative value goes out as its absolute value and is
     * replaced by the server's idTarefas or fk_idTarefas when a send or status update returns one.
     * idStatus is the member's answer: 1 shows presence confirmed, 2 presence rejected.
     */
    int id,idStatus;

    /**
     * Both are assigned only from the arguments in onCreateView and are later unboxed, so the
     * fragment expects an arguments bundle. fromConfirmation picks the result passed back on close
     * and whether updateStatus updates the fragment below; podeConfirmarPresenca equal to 1
     * enables the confirmation panel.
     */
    Boolean fromConfirmation;
    Integer podeConfirmarPresenca;

    /**
     * Obtained in importarAssets; a null value here means the views are not bound yet, and the
     * fetch method checks for that.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;

    RelativeLayout relativeLayoutConfirmation, relativeLayoutHeader, relativeLayoutNotifation;

    private SimpleDateFormat formatHour2,formatHour,formatDate, simpleDateFormatDateTimeDataBase, simpleDateFormatDateDataBase;
    /**
     * Stamps data_registo on locally stored messages in the same pattern the server timestamps are
     * parsed with, so both kinds sort into the same day separators.
     */
    SimpleDateFormat formatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());

    EditText editTextMensagem;

    /**
     * numFuncionario is the responsible employee from taskData and is sent as the recipient. The
     * subject id stays 0 until a fetch with a positive id returns one; while it is 0, messages go
     * out without it and no local pending row is written.
     */
    int numFuncionario = 0, fk_idFuncionarioMensagensAssunto=0;

    /**
     * What the adapter shows: a copy of notificacoes followed by the local rows of the current
     * subject, rebuilt by updateDataSet.
     */
    private ArrayList<NotificationDetails> notificacoesFiltered;

    /**
     * The date argument kept as passed, because data is reformatted after fetching while every
     * server call sends this value.
     */
    String dataOriginal;

    /**
     * keypadHeightClosed is the bottom inset seen with no keyboard (for example a navigation bar),
     * keypadHeightOpened the last keyboard inset; their difference becomes the root view's bottom
     * padding.
     */
    private Integer keypadHeightOpened=0;
    private Integer keypadHeightClosed=0;
    boolean keyboardOpen = false;

    private Boolean update = false;

    /**
     * Local _id values of rows seen with status -2; a row in this list that later reads with a
     * positive id is flagged showSent.
     */
    ArrayList<Integer> failedId = new ArrayList<>();

    DbHelper dbHelper;

    /**
     * Guards changeReadedStatus so the read marker is posted at most once per fragment instance,
     * although every successful fetch with a positive id calls it.
     */
    boolean statusChanged = false;

    /**
     * True until the first setLayout, which wires listeners and static header texts once; later
     * calls only refresh date, time and the list.
     */
    boolean firstTime = true;

    /**
     * Server message ids whose sent tick has already run its 2 second display, so a rebind skips
     * the tick.
     */
    ArrayList<String> idFuncionarioMensagensSent = new ArrayList<>();

    /**
     * Binds views and formatters and must run before any fetch, since
     * getAllDetailsOfNotificationBySubject returns early while customProgres is null and its
     * request reads prefs. Every formatter uses the login locale; the two DataBase patterns parse
     * server values, formatDate produces the header date.
     */
    public void importarAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // Holds numSocio, which identifies the member in every request, and the access token read
        // before each call.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        relativeLayoutConfirmation = (RelativeLayout) v.findViewById(R.id.relativeLayoutConfirmation);
        relativeLayoutNotifation = (RelativeLayout) v.findViewById(R.id.relativeLayoutNotifation);

        textViewScheme = (TextView) v.findViewById(R.id.textViewScheme);
        textViewPlan = (TextView) v.findViewById(R.id.textViewPlan);
        textViewDate = (TextView) v.findViewById(R.id.textViewDate);
        textViewTime = (TextView) v.findViewById(R.id.textViewTime);
        textViewLabelHeader = (TextView) v.findViewById(R.id.textViewLabelHeader);
        textViewLabel = (TextView) v.findViewById(R.id.textViewLabel);
        textViewLabel2 = (TextView) v.findViewById(R.id.textViewLabel2);
        buttonYes = (Button) v.findViewById(R.id.buttonYes);
        buttonNo = (Button) v.findViewById(R.id.buttonNo);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        textViewNotificationLabel = (TextView) v.findViewById(R.id.textViewNotificationLabel);
        relativeLayoutHeader = (RelativeLayout) v.findViewById(R.id.relativeLayoutHeader);
        editTextMensagem = (EditText) v.findViewById(R.id.editTextMensagem);
        imageViewSend = (ImageView) v.findViewById(R.id.imageViewSend);
        imageViewChange = (ImageView) v.findViewById(R.id.imageViewChange);
        imageViewNotificationLabel = (ImageView) v.findViewById(R.id.imageViewNotificationLabel);

        imageView1 = (ImageView) v.findViewById(R.id.imageView1);
        imageView2 = (ImageView) v.findViewById(R.id.imageView2);

        simpleDateFormatDateTimeDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        formatDate = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
        formatHour = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());
        formatHour2 = new SimpleDateFormat("HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());

        imageViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification();
            }
        });
    }


    /**
     * Posts the typed text. With a known subject it writes an optimistic local row first so the
     * bubble appears with pending dots, then rewrites that row to the server message id on success
     * or to -2 on refusal, unreadable reply or network failure. Without a subject it blocks with a
     * progress dialog and refetches the thread once the server has answered. An empty field only
     * shows a toast.
     */
    public void sendNotification(){
        if(editTextMensagem.getText().toString().length() == 0){
            Toast.makeText(mainActivity, R.string.notification_7, Toast.LENGTH_SHORT).show();
        }else {
            JSONObject jsonParams = new JSONObject();
            StringEntity entity = null;


            // Non-ASCII characters are escaped before the text is sent and stored; the adapter
            // runs decodeFromNonLossyAscii on every message before display.
            String message = LayoutUtilities.encodeToNonLossyAscii(editTextMensagem.getText().toString());

            try {
                jsonParams.put("fk_numSocio", prefs.getString("numSocio", ""));
                jsonParams.put("numFuncionario", numFuncionario);
                jsonParams.put("mensagem", message );
                // The subject id is included only once known; with 0 the request identifies the
                // conversation by task id and task date alone.
                if(fk_idFuncionarioMensagensAssunto>0){
                    jsonParams.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
                }
                jsonParams.put("fk_idTarefas", id);
                jsonParams.put("data_tarefa", dataOriginal);


                entity = new StringEntity(jsonParams.toString(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stays 0 when no local row is written, and db.insert returns -1 on error; the success
            // handler only updates the row in place when this value is positive, otherwise it
            // reloads the whole thread.
            long idNewInsert = 0;

            if (fk_idFuncionarioMensagensAssunto > 0) {
                // Cleared at once because the message is about to appear from its local row; in
                // the other branch the text stays until the server accepts it, so a refusal leaves
                // it for another try.
                editTextMensagem.setText("");

                // Writes the pending row; the status column id_funcionarios_mensagens starts at
                // -1, which the adapter shows as animated dots until
                // updatePendingMessageStatusById replaces it.
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                Date today = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(today);
                Date todayWithZeroTime = calendar.getTime();

                // Criando o objeto ContentValues
                ContentValues values = new ContentValues();

                // Enviando os argumentos para a inserção
                values.put("id_funcionarios_mensagens", -1);
                values.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
                values.put("numFuncionario", numFuncionario);
                // The stored nickname is label2, the second header label from the arguments.
                values.put("nickname", label2);
                // data_registo is the current time, so the pending bubble lands under today's date
                // separator.
                values.put("data_registo", formatDataBase.format(todayWithZeroTime) );
                values.put("mensagem", message);

                // Inserindo os valores na tabela
                idNewInsert = db.insert(
                        "notification",
                        null,
                        values
                );

                // Redraws from the already fetched server messages plus the new row, without
                // waiting for the network.
                updateDataSet();
                setLayout();
            }else{
                // With no local row there is nothing to show yet, so the screen is blocked until
                // the reply arrives.
                customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.send_response_progress_dialog), true);
            }

            // The token is re-read before each request; when none is stored the literal text
            // accessToken is sent.
            RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

             // Effectively final copy so the anonymous callbacks can name the local row to update.
             long finalIdNewInsert = idNewInsert;
             RestClient.postJson(mainActivity, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToClientOrEmployee", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
                    String response = new String(fileData, StandardCharsets.UTF_8);

                    try {
                        JSONObject json = new JSONObject(response);
                        // A success flag of 0 is a refusal: the server's title and message, when
                        // present, are shown in a dialog and the local row becomes failed.
                        if (Integer.parseInt(json.getString("successSendNotificationToClientManager")) == 0) {
                            if (json.has("message") && json.has("title")) {
                                new LayoutUtilities.CustomDialog(mainActivity, json.getString("title"), json.getString("message")).
                                        setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            } else if (json.has("message")) {
                                new LayoutUtilities.CustomDialog(mainActivity, "", json.getString("message")).
                                        setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            }

                            // Status -2 makes the adapter show the not-sent icon in place of the
                            // pending dots.
                            updatePendingMessageStatusById(finalIdNewInsert, -2);
                            updateDataSet();
                            setLayout();
                            customProgres.hideProgress();
                        } else {

                            editTextMensagem.setText("");

                            if(fk_idFuncionarioMensagensAssunto>0){
                                if(finalIdNewInsert>0){

                                    // The row now carries the server id; the next fetch that
                                    // returns the same id deletes it through
                                    // deletePendingMessageByIdMessage, so the bubble is not listed
                                    // twice.
                                    updatePendingMessageStatusById(finalIdNewInsert, json.getInt("fk_idFuncionarioMensagens"));

                                    updateDataSet();
                                    setLayout();
                                }else{
                                    // The local insert failed here, so the thread is reloaded from
                                    // the server; a negative id is first swapped for the real task
                                    // id so the reload asks for the right task.
                                    if(id<0&& json.has("idTarefas")){
                                        // é a data do evento, agora temos que alterar com o id da notificação
                                        id = json.getInt("idTarefas");
                                    }
                                    getAllDetailsOfNotificationBySubject(true);
                                }
                            }else{
                                // First message without a subject: a negative id takes
                                // fk_idTarefas from the reply, and once id is positive the refetch
                                // learns the subject id and marks the thread read.
                                if(id<0 && json.has("fk_idTarefas")){
                                    // é a data do evento, agora temos que alterar com o id da notificação
                                    id = json.getInt("fk_idTarefas");
                                }
                                getAllDetailsOfNotificationBySubject(true);
                            }
                            customProgres.hideProgress();
                        }
                    } catch (JSONException e) {

                        // An unreadable reply is handled like a refusal: the local row is marked
                        // failed, the list redrawn and progress hidden.
                        e.printStackTrace();

                        updatePendingMessageStatusById(finalIdNewInsert, -2);
                        updateDataSet();
                        setLayout();

                        customProgres.hideProgress();
                    }
                }

                // Network or HTTP failure marks the optimistic row failed and redraws it with the
                // not-sent icon.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] fileData, Throwable error) {

                    updatePendingMessageStatusById(finalIdNewInsert, -2);
                    updateDataSet();
                    setLayout();

                    customProgres.hideProgress();
                }
            });
        }
    }

    // Método para atualizar a mensagem pendente no banco de dados
    private void updatePendingMessageStatusById(long idNewInsert, int status) {
        // Overwrites the status column of one local row found by _id: -2 for failed, or the server
        // message id once sent. The column doubles as server id and send state, which is why the
        // adapter tests it for "-1" and "-2" and getNotificationDetailsFromDb parses it as an
        // integer.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Criando o objeto ContentValues para atualizar o status
        ContentValues values = new ContentValues();
        values.put("id_funcionarios_mensagens", String.valueOf(status));

        // Atualizando a tabela onde o _id == idNewInsert
        db.update(
                "notification", // Nome da tabela
                values,         // Valores a serem atualizados
                "_id = ?",      // Condição WHERE
                new String[]{String.valueOf(idNewInsert)} // Argumentos da condição
        );
    }

    /**
     * Removes the keyboard listener before the views it reads and resizes go away.
     */
    @Override
    public void onDestroyView() {
        mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    /**
     * Builds the screen in a fixed order: soft-input mode and keyboard listener, database helper,
     * view binding, back handling, arguments, then the first fetch. The fetch comes last because
     * its request reads id, dataOriginal and prefs, which are only set by the steps above.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.schedule_details, container, false);

        mainActivity = (MainActivity) getActivity();

        // Pan mode keeps the window size while the keyboard shows, so the listener below measures
        // the keyboard from the visible display frame.
        if (mainActivity != null && mainActivity.getWindow() != null)
            mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            // Runs on every layout pass and infers the keyboard from how much of the root is
            // covered at the bottom. Only while the message box has focus is a large inset treated
            // as an open keyboard; otherwise the inset becomes the closed baseline and the header
            // views are restored.
            @Override
            public void onGlobalLayout() {

                if(editTextMensagem.hasFocus()) {
                    try {
                        Rect rect = new Rect();
                        v.getWindowVisibleDisplayFrame(rect);

                        // heightDiff is the root height minus the bottom of the visible frame: a
                        // 2000 px root whose visible frame ends at 1100 gives 900.
                        int heightDiff = v.getRootView().getHeight() - rect.bottom;

                        // More than 15% of the root counts as a keyboard: 900 > 300 in that
                        // example, while a 120 px navigation bar stays below the threshold and is
                        // treated as closed.
                        if (heightDiff > v.getRootView().getHeight() * 0.15) {

                            // Adjusts only on the change to open or when the keyboard height
                            // changes, so repeated layout passes do not keep resizing the header.
                            if (!keyboardOpen || !keypadHeightOpened.equals(heightDiff)) {

                                // Keeps the newest message in view above the keyboard.
                                if (recyclerView != null && notificacoesFiltered != null) {
                                    recyclerView.scrollToPosition(notificacoesFiltered.size() - 1);
                                }

                                keypadHeightOpened = heightDiff;
                                // Make changes for Keypad Open state
                                relativeLayoutHeader.measure(0,0);
                                int headerHeight = relativeLayoutHeader.getMeasuredHeight();
                                relativeLayoutNotifation.measure(0,0);
                                int notificationHeight = relativeLayoutNotifation.getMeasuredHeight();

                                // The message area should keep at least 130 dp; when it is
                                // smaller, the header gives up the difference.
                                int limit = LayoutUtilities.dp2px(mainActivity,130);

                                if(notificationHeight < limit){
                                    // Example at density 2: limit 260 px and a 200 px message area
                                    // give 60 px to remove, shrinking a 300 px header to 240; the
                                    // result never goes below 0.
                                    int diminuir = (limit-notificationHeight);

                                    headerHeight = headerHeight - diminuir;
                                    if(headerHeight<0)
                                        headerHeight = 0;

                                    ViewGroup.LayoutParams params = relativeLayoutHeader.getLayoutParams();
                                    params.height = headerHeight;
                                    relativeLayoutHeader.setLayoutParams(params);

                                    textViewTime.measure(0,0);
                                    int textViewHeight = textViewTime.getMeasuredHeight();

                                    // If the shrunken header cannot fit the time row plus 44 dp,
                                    // its detail views are hidden instead of being clipped.
                                    if((headerHeight) < (textViewHeight + LayoutUtilities.dp2px(mainActivity,44))){
                                        hideHeader();
                                    }
                                }

                                // Bottom padding is the keyboard height above the closed baseline:
                                // 900 - 120 = 780 px, which lifts the input above the keyboard.
                                v.setPadding(0,0,0,keypadHeightOpened - keypadHeightClosed );
                                // The activity's bottom menu stays hidden until the closed branch
                                // shows it again.
                                mainActivity.hideBottomMenu();
                            }
                            keyboardOpen = true;
                        }
                        else {
                            if (keyboardOpen) {
                                // Make changes for Keypad Close state
                                if (recyclerView != null && notificacoesFiltered != null) {
                                    recyclerView.scrollToPosition(notificacoesFiltered.size() - 1);
                                }

                                // The inset after closing becomes the baseline for the next
                                // padding calculation.
                                keypadHeightClosed = heightDiff;

                                ViewGroup.LayoutParams params = relativeLayoutHeader.getLayoutParams();
                                // The header returns to its fixed 130 dp and the view to 60 dp
                                // bottom padding while the bottom menu is shown again.
                                params.height = LayoutUtilities.dp2px(mainActivity,130);
                                relativeLayoutHeader.setLayoutParams(params);

                                v.setPadding(0,0,0,LayoutUtilities.dp2px(mainActivity,60));
                                mainActivity.showBottomMenu();
                            }
                            keyboardOpen = false;

                            showHeader();
                        }
                    }catch(Exception e){
                        // do nothing :D
                    }
                }else{
                    // Without focus no keyboard is expected, so whatever inset exists is stored as
                    // the closed baseline.
                    Rect rect = new Rect();
                    v.getWindowVisibleDisplayFrame(rect);
                    int heightDiff = v.getRootView().getHeight() - rect.bottom;
                    keypadHeightClosed = heightDiff;

                    showHeader();
                }
            }
        };
        // Registered on the fragment's root view and removed again in onDestroyView.
        v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Local database holding the notification table of pending, failed and recently sent
        // messages.
        dbHelper = new DbHelper(mainActivity);

        importarAssets(v);

        // Replaces the activity's back action. An empty input closes at once; typed text first
        // asks through a two-button dialog whether to leave and lose it.
        mainActivity.setGoBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(editTextMensagem.getText().length() == 0){
                    hideKeyboard();

                    // The close result depends on origin: "update" when opened from a confirmation
                    // flow, otherwise JSON with the current id and idStatus, both of which sends
                    // and status updates may have changed.
                    if(fromConfirmation)
                        mainActivity.closeCurrentFragment("update", null);
                    else{
                        JSONObject jsonParams = new JSONObject();

                        try {
                            jsonParams.put("id", id);
                            jsonParams.put("idStatus", idStatus);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        mainActivity.closeCurrentFragment(jsonParams.toString(), null);
                    }
                }else{
                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList<Integer> colors = new ArrayList<>();
                    ArrayList<View.OnClickListener> listeners = new ArrayList<>();

                    String text = mainActivity.getSafeString(R.string.leave_notification_message);
                    LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.leave_notification), text);

                    labels.add(mainActivity.getSafeString(R.string.goback_label));
                    colors.add(R.drawable.solid_button_background_red);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Leaving through the dialog passes null instead of "update" when
                            // opened from confirmation.
                            if(fromConfirmation)
                                mainActivity.closeCurrentFragment(null, null);
                            else{
                                JSONObject jsonParams = new JSONObject();

                                try {
                                    jsonParams.put("id", id);
                                    jsonParams.put("idStatus", idStatus);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                mainActivity.closeCurrentFragment(jsonParams.toString(), null);
                            }
                            dialog.hideDialog();
                        }
                    });
                    labels.add(mainActivity.getSafeString(R.string.cancel));
                    colors.add(R.drawable.solid_button_background_black);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.hideDialog();
                        }
                    });

                    // _construct takes parallel label, colour and listener lists: index 0 is the
                    // red leave button, index 1 cancel.
                    dialog._construct(mainActivity, mainActivity.getSafeString(R.string.leave_notification), text,
                            null, null, null, null,
                            0, labels, colors, listeners);
                    dialog.showDialog();
                }
            }
        });

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Missing keys fall back to empty strings or 0, so a bundle without id still fetches
            // and sends fk_idTarefa 0.
            label1 = bundle.getString("label1","");
            label2 = bundle.getString("label2","");
            data = bundle.getString("data","");
            Log.d("RESTCLIENT", "onCreateView: "+data);
            // Same key as data, kept apart because data is rewritten after the fetch.
            dataOriginal = bundle.getString("data","");
            hour = bundle.getString("hour","");
            duration = bundle.getString("duration","");
            idStatus = bundle.getInt("idStatus",0);
            id = bundle.getInt("id",0);
            podeConfirmarPresenca = bundle.getInt("podeConfirmarPresenca",0);
            fromConfirmation = bundle.getBoolean("fromConfirmation",false);
        }

        // First load opens the progress dialog; the reply fills task state, the thread and the
        // header.
        getAllDetailsOfNotificationBySubject(true);

        return v;
    }

    /**
     * When nothing has focus, getCurrentFocus returns null and the resulting exception is caught,
     * so the call then does nothing.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(this.mainActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hides the six header detail views but not the header container; showHeader reverses exactly
     * these six. The keyboard listener uses the pair, while the label toggle hides the whole
     * container.
     */
    private void hideHeader() {
        textViewScheme.setVisibility(View.GONE);
        textViewPlan.setVisibility(View.GONE);
        textViewDate.setVisibility(View.GONE);
        imageView1.setVisibility(View.GONE);
        textViewTime.setVisibility(View.GONE);
        imageView2.setVisibility(View.GONE);
    }

    private void showHeader() {
        textViewScheme.setVisibility(View.VISIBLE);
        textViewPlan.setVisibility(View.VISIBLE);
        textViewDate.setVisibility(View.VISIBLE);
        imageView1.setVisibility(View.VISIBLE);
        textViewTime.setVisibility(View.VISIBLE);
        imageView2.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the task and its thread and redraws everything from the reply: it copies task fields
     * into shared state, normalises data and hour, rebuilds notificacoes, deletes local rows the
     * server now returns, then runs updateDataSet and setLayout. It is called on first load, after
     * sends that need a full reload and after each status update; the flag only decides whether a
     * progress dialog is opened when none is showing.
     */
    public void getAllDetailsOfNotificationBySubject(Boolean showLoading) {

        // Returns before importarAssets has run, since the progress dialog and prefs come from
        // there.
        if(customProgres == null){
            return;
        }

        if(!customProgres.isShowing() && showLoading){
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.send_response_progress_dialog), true);
        }

        // The old list is dropped before the request, so a redraw triggered by a send while this
        // request is in flight shows only local rows.
        notificacoes = new ArrayList<NotificationDetails>();
        RequestParams params = new RequestParams();
        // The server is asked for a non-negative task id: an id of -15 is sent as 15.
        if(id<0){
            params.put("fk_idTarefa", -id);
        }else{
            params.put("fk_idTarefa", id);
        }
        params.put("data_tarefa", dataOriginal);
        params.put("fk_numSocio", prefs.getString("numSocio", ""));
        params.put("newVersion",1);
        
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiTasks.php?method=getAllNotificationDetailsOfClientByTask", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {

                String response = new String(fileData, StandardCharsets.UTF_8);

                try {

                    JSONObject json = new JSONObject(response);
                    // A success flag of 0 leaves all state and the list as they were and only
                    // hides progress.
                    if (Integer.parseInt(json.getString("successGetAllNotificationDetailsOfClientByTask")) == 0) {
                        customProgres.hideProgress();
                    }else{

                        // mudar status da leitura das notificações
                        if(id>0){
                            // Reached only for a positive id, the only case with a real thread:
                            // its subject id is read and the thread marked read once. getInt
                            // throws when the key is absent, which aborts the whole redraw.
                            json = new JSONObject(response);
                            fk_idFuncionarioMensagensAssunto = json.getInt("fk_idFuncionarioMensagensAssunto");

                            changeReadedStatus();
                        }

                        json = new JSONObject(response);
                        JSONObject jsonTaskData = json.getJSONObject("taskData");

                        // Each taskData field is optional and keeps its previous value when
                        // absent.
                        if(jsonTaskData.has("fk_idStatusTarefa")){
                            fk_idStatusTarefa = jsonTaskData.getInt("fk_idStatusTarefa");
                        }
                        if(jsonTaskData.has("data_conclusao")){
                            data_conclusao = jsonTaskData.getString("data_conclusao");
                        }
                        if(jsonTaskData.has("numFuncionarioResponsavel")){
                            // The responsible employee becomes the recipient of later messages.
                            numFuncionario = jsonTaskData.getInt("numFuncionarioResponsavel");
                        }

                        if(jsonTaskData.has("fk_idStatusGlobalTarefas")){
                            fk_idStatusGlobalTarefas = jsonTaskData.getInt("fk_idStatusGlobalTarefas");
                        }

                        // The server's date and time are used only when its date equals the date
                        // first passed; otherwise the current data and hour are re-parsed. Both
                        // paths write data as yyyy-MM-dd and hour as HH:mm:ss; text that does not
                        // fit the combined pattern, such as an hour without seconds, throws
                        // ParseException and leaves both fields as they were.
                        if(jsonTaskData.has("data_tarefa") && jsonTaskData.getString("data_tarefa").equals(dataOriginal) &&  jsonTaskData.has("hora_tarefa") ){
                            try {
                                Date dt = simpleDateFormatDateTimeDataBase.parse(jsonTaskData.getString("data_tarefa") + " "+ jsonTaskData.getString("hora_tarefa"));
                                if (dt != null) {
                                    data = simpleDateFormatDateDataBase.format(dt);
                                    hour = formatHour2.format(dt);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }else{
                            try {
                                Date dt = simpleDateFormatDateTimeDataBase.parse(data + " " + hour);
                                if (dt != null) {
                                    data = simpleDateFormatDateDataBase.format(dt);
                                    hour = formatHour2.format(dt);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        json = new JSONObject(response);
                        JSONArray jsonArray = json.getJSONArray("getAllNotificationDetailsOfClientByTask");

                        for(int i = 0; i<jsonArray.length(); i++){
                            JSONObject jsonobject = jsonArray.getJSONObject(i);

                            // getString yields the text "null" for JSON null, and the adapter
                            // compares against that text to tell system, own and employee messages
                            // apart.
                            NotificationDetails not = new NotificationDetails(
                                    jsonobject.getString("id_funcionarios_mensagens"),
                                    jsonobject.getString("data_registo"),
                                    jsonobject.getString("mensagem"),
                                    jsonobject.getString("numFuncionarioRemetente"),
                                    jsonobject.getString("nicknameRemetente"),
                                    jsonobject.getString("numFuncionarioDestino"),
                                    jsonobject.getString("nicknameDestino"),
                                    jsonobject.getString("numSocioRemetente"),
                                    jsonobject.getString("nomeSocioRemetente"),
                                    jsonobject.getString("numSocioDestino"),
                                    jsonobject.getString("nomeSocioDestino"),
                                    jsonobject.getString("statusLeitura"),
                                    jsonobject.getString("fk_idFuncionarioMensagensAssunto"),
                                    jsonobject.getString("deletedByRemetente"),
                                    jsonobject.getString("deletedByDestino"));

                            // Optional fields: showRemetente 1 displays the sender's nickname, and
                            // the two ToShow fields together mark a message from another member,
                            // shown with that member's picture.
                            if(jsonobject.has("showRemetente")) {
                                not.showRemetente = jsonobject.getInt("showRemetente");
                            }
                            if(jsonobject.has("numSocioRemetenteToShow")) {
                                not.numSocioRemetenteToShow = jsonobject.getString("numSocioRemetenteToShow");
                            }
                            if(jsonobject.has("nomeSocioRemetenteToShow")) {
                                not.nomeSocioRemetenteToShow = jsonobject.getString("nomeSocioRemetenteToShow");
                            }

                            // Messages are listed only for a positive id, but the local cleanup
                            // below runs for every returned message.
                            if(id>0){
                                notificacoes.add(not);
                            }
                            
                            // Deletes the local row with this server id in the current subject, so
                            // an optimistically sent message is replaced by the server's copy.
                            deletePendingMessageByIdMessage(jsonobject.getInt("id_funcionarios_mensagens"));
                        }

                        updateDataSet();

                        setLayout();

                        // Progress is hidden 50 ms later, after the new adapter is installed and
                        // scrolled.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                customProgres.hideProgress();
                            }
                        }, 50);
                    }
                } catch (JSONException e) {
                    // A missing required key aborts the redraw; fields already copied from
                    // taskData stay changed.
                    customProgres.hideProgress();
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] fileData, Throwable error) {
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Rebuilds the displayed list from scratch: server messages first, then local rows for the
     * current subject appended by getAllPendingNotification. The adapter keeps the old list until
     * setLayout builds a new one, which is why callers pair the two.
     */
    private void updateDataSet(){
        notificacoesFiltered = new ArrayList<>();
        notificacoesFiltered.addAll(notificacoes);

        getAllPendingNotification();
    }

    /**
     * Reads every local row of the current subject, whether pending, failed or already holding a
     * server id, and appends it to notificacoesFiltered, which must already exist. With the
     * subject still 0 it only matches rows stored under 0, which sendNotification never writes.
     */
    private void getAllPendingNotification() {
        ArrayList<NotificationDetails> notificationDetailsList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection = "fk_idFuncionarioMensagensAssunto = ? ";

        Cursor cursor = db.query(
                "notification",      // Nome da tabela
                new String[]{"_id", "id_funcionarios_mensagens", "fk_idFuncionarioMensagensAssunto", "numFuncionario", "nickname", "data_registo", "mensagem"}, // Colunas a serem retornadas
                selection,           // Cláusula WHERE
                new String[]{String.valueOf(fk_idFuncionarioMensagensAssunto)},           // Argumentos da cláusula WHERE
                null,                // Agrupamento de linhas (GROUP BY)
                null,                // Filtro de grupos (HAVING)
                null                 // Ordenação
        );

        while (cursor.moveToNext()) {
            NotificationDetails notification = getNotificationDetailsFromDb(cursor);
            notificationDetailsList.add(notification);
        }

        cursor.close();

        notificacoesFiltered.addAll(notificationDetailsList);
    }

    /**
     * Turns a local row into a message shaped like one sent by this member: sender employee "null"
     * and recipient the stored employee number, which routes it to the adapter's own-message
     * branch. Member fields come from numSocio in preferences, statusLeitura is "1" and both
     * deleted flags "0". It also keeps failedId and showSent up to date.
     */
    private NotificationDetails getNotificationDetailsFromDb(Cursor cursor) {
        // Lê os valores das colunas
        Integer db_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String id_funcionarios_mensagens = cursor.getString(cursor.getColumnIndexOrThrow("id_funcionarios_mensagens"));
        String fk_idFuncionarioMensagensAssunto = cursor.getString(cursor.getColumnIndexOrThrow("fk_idFuncionarioMensagensAssunto"));
        String numFuncionario = cursor.getString(cursor.getColumnIndexOrThrow("numFuncionario"));
        String nickname = cursor.getString(cursor.getColumnIndexOrThrow("nickname"));
        String data_registo = cursor.getString(cursor.getColumnIndexOrThrow("data_registo"));
        String mensagem = cursor.getString(cursor.getColumnIndexOrThrow("mensagem"));

        NotificationDetails notification = new NotificationDetails(id_funcionarios_mensagens,
                data_registo,
                mensagem,
                "null",
                nickname,
                numFuncionario,
                nickname,
                prefs.getString("numSocio",""),
                prefs.getString("numSocio","nome"),
                "",
                prefs.getString("numSocio","nome"),
                "1",
                fk_idFuncionarioMensagensAssunto,
                "0","0");

        notification.dataBaseId = db_id;

        // A failed row is remembered by its local _id; parsing requires the status column to hold
        // an integer.
        if(Integer.parseInt(notification.id_funcionarios_mensagens)==-2 && !failedId.contains(notification.dataBaseId)){
            failedId.add(notification.dataBaseId);
        }

        // If a remembered failed row now carries a server id, the adapter flashes the sent tick
        // once, since it clears showSent after binding.
        if(Integer.parseInt(notification.id_funcionarios_mensagens)>0 && failedId.contains(notification.dataBaseId)){
            notification.showSent = true;
        }

        return notification;
    }


    /**
     * Tells the server this member has read the thread's subject and, when the reply carries
     * numberUnreadNotifications, updates the activity's shared unread counter. statusChanged is
     * set before the request, so a failed request is not retried by this fragment.
     */
    private void changeReadedStatus(){

        if(statusChanged){
            return;
        }
        statusChanged = true;

        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
            jsonParams.put("fk_idGrupoNotificacoes", "0");
            jsonParams.put("intervenient", prefs.getString("numSocio", ""));
            jsonParams.put("intervenientType", 1);
            jsonParams.put("notificationType", 1);
            jsonParams.put("statusLeitura", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPushNotifications.php?method=setNotificationAsReaded", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
                String response = new String(fileData, StandardCharsets.UTF_8);

                int successSetNotificationAsReaded = 0;

                try {
                    JSONObject json = new JSONObject(response);
                    successSetNotificationAsReaded = Integer.valueOf(json.getInt("successSetNotificationAsReaded"));

                    if(json.has("numberUnreadNotifications")){
                        try{
                            // A count that is not a number is ignored by the inner catch.
                            MainActivity.numNotificacoes = Integer.parseInt(json.getString("numberUnreadNotifications"));
                            MainActivity.updateNumNotificacoes();
                        }catch (Exception e){}
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] fileData, Throwable error) {

            }
        });
    }

    /**
     * Redraws after each data change. On the first call it also wires the collapse toggle and the
     * yes and no buttons, fills the static labels and runs setDynamicLayout; every call then
     * rewrites date and time, tags day separators and installs a fresh adapter scrolled to the
     * last message.
     */
    private void setLayout() {

        if(firstTime){
            // Unless podeConfirmarPresenca is 1, the confirmation panel is hidden for the life of
            // the view.
            if(podeConfirmarPresenca!=1){
                relativeLayoutConfirmation.setVisibility(View.GONE);
            }

            imageViewNotificationLabel.setImageResource(R.drawable.dropup);

            // Toggles the whole header container; showing it re-runs setDynamicLayout because
            // hiding it also ran hide2Header on the confirmation views. The list is then scrolled
            // to its end because the visible area changed.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar mCurrentTime = null;

                    Calendar currentDate = Calendar.getInstance();

                    try {
                        Date dt1 = simpleDateFormatDateTimeDataBase.parse(data + " " + hour);
                        mCurrentTime = Calendar.getInstance();
                        if (dt1 != null) {
                            mCurrentTime.setTime(dt1);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (relativeLayoutHeader.getVisibility() == View.VISIBLE) {
                        relativeLayoutHeader.setVisibility(View.GONE);
                        hide2Header();
                        imageViewNotificationLabel.setImageResource(R.drawable.dropdown);
                    }else{
                        relativeLayoutHeader.setVisibility(View.VISIBLE);
                        setDynamicLayout();

                        imageViewNotificationLabel.setImageResource(R.drawable.dropdown);
                        imageViewNotificationLabel.setImageResource(R.drawable.dropup);
                    }

                    if (recyclerView != null && notificacoesFiltered != null) {
                        recyclerView.scrollToPosition(notificacoesFiltered.size() - 1);
                    }
                }
            };

            textViewNotificationLabel.setOnClickListener(clickListener);
            imageViewNotificationLabel.setOnClickListener(clickListener);

            imageViewNotificationLabel.setVisibility(View.VISIBLE);

            textViewScheme.setText(label1);
            textViewPlan.setText(label2);

            setDynamicLayout();

            buttonYes.setBackgroundResource(R.drawable.background_black_corners_long);
            buttonNo.setBackgroundResource(R.drawable.background_black_corners_long);

            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm(null,null);
                }
            });
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reject(null,null);
                }
            });
        }

        try {
            // data is expected as yyyy-MM-dd and shown as dd-MM-yyyy; text that does not parse is
            // shown as it is.
            Date dt = simpleDateFormatDateDataBase.parse(data);
            if (dt != null) {
                textViewDate.setText(formatDate.format(dt));
            }
        } catch (ParseException e) {
            textViewDate.setText(data);
        }

        // The hour is shown as stored, which is HH:mm:ss once a fetch has normalised it.
        textViewTime.setText(hour);

        // Labels the first message of each calendar day through addDate, which the adapter turns
        // into a day separator. Example: three messages on one day get a label on the first only,
        // and a fourth on the next day gets a new one.
        ArrayList<String> listDatas = new ArrayList<>();

        for(NotificationDetails not : notificacoesFiltered) {
            SimpleDateFormat formatDate = new SimpleDateFormat("dd MMMM yyyy", VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat formatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
            Date tempData = new Date();
            try {
                tempData = formatDataBase.parse(not.data_registo);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // On a parse failure tempData keeps the current time, so an unreadable timestamp is
            // grouped under today.
            if (tempData != null) {
                String data = formatDate.format(tempData);

                if (listDatas.contains(data) && not.addDate.equals("")) {
                } else {
                    listDatas.add(data);
                    not.addDate = data;
                }
            }
        }

        // A new layout manager and adapter are built on every call instead of notifying the old
        // adapter; the scroll below puts the newest message in view.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);

        adapter = new CustomAdapter(layoutManager, notificacoesFiltered);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.scrollToPosition(notificacoesFiltered.size() - 1);

        firstTime = false;
    }

    /**
     * Hides the confirmation area: both labels, the yes and no buttons and the change icon.
     */
    private void hide2Header() {
        textViewLabel.setVisibility(View.GONE);
        textViewLabel2.setVisibility(View.GONE);
        buttonYes.setVisibility(View.GONE);
        buttonNo.setVisibility(View.GONE);
        imageViewChange.setVisibility(View.GONE);
    }

    /**
     * Picks the confirmation area's state from task status, event time and permission, then lets
     * checkConfirmationStatus overlay the member's own answer. Because that call comes last in
     * every branch, a confirmed or rejected answer replaces the closed or cancelled wording in
     * textViewLabel.
     */
    private void setDynamicLayout() {

        textViewLabelHeader.setVisibility(View.GONE);

        Calendar mCurrentTime = null;

        Calendar currentDate = Calendar.getInstance();

        try {
            Date dt1 = simpleDateFormatDateTimeDataBase.parse(data + " " + hour);
            mCurrentTime = Calendar.getInstance();
            if (dt1 != null) {
                mCurrentTime.setTime(dt1);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Status 6 or 7 with global status 2 or 3 hides both buttons and shows a label explaining
        // the state.
        if((fk_idStatusTarefa == 6 || fk_idStatusTarefa == 7) && (fk_idStatusGlobalTarefas == 2 || fk_idStatusGlobalTarefas == 3)){
            buttonYes.setVisibility(View.GONE);
            buttonNo.setVisibility(View.GONE);
            textViewLabel.setVisibility(View.VISIBLE);

            // A completion value of "null" is shown as cancelled by the employee with a red
            // warning header; any other value shows the closed text only for idStatus 1, 2, 3 or
            // 5.
            if(data_conclusao.equals("null")){
                textViewLabelHeader.setVisibility(View.VISIBLE);
                textViewLabelHeader.setText(mainActivity.getSafeString(R.string.event_canceled));
                textViewLabelHeader.setTextColor(Color.parseColor("#DC5041"));
                LayoutUtilities.setLeftDrawable(mainActivity, textViewLabelHeader, R.drawable.aviso_verm, LayoutUtilities.dp2px(mainActivity, 14));

                textViewLabel.setText(mainActivity.getSafeString(R.string.event_canceled_by_employee));
                textViewLabel.setTextColor(Color.parseColor("#000000"));

                checkConfirmationStatus();

            }else{
                if(idStatus == 1 || idStatus == 2 ||  idStatus == 3 || idStatus == 5){
                    textViewLabel.setText(mainActivity.getSafeString(R.string.event_closed));
                    textViewLabel.setTypeface(ResourcesCompat.getFont(mainActivity, R.font.inter_bold));
                }

                checkConfirmationStatus();
            }
        }else{
            // An event whose date and time are already past is closed; when data and hour do not
            // parse, mCurrentTime stays null and the event is handled as upcoming.
            if(mCurrentTime != null && mCurrentTime.getTime().before(currentDate.getTime())){
                textViewLabel.setText(mainActivity.getSafeString(R.string.event_closed));
                textViewLabel.setTypeface(ResourcesCompat.getFont(mainActivity, R.font.inter_bold));

                buttonNo.setVisibility(View.GONE);
                buttonYes.setVisibility(View.GONE);
                textViewLabel.setVisibility(View.VISIBLE);
            }else if(podeConfirmarPresenca == 0){
                // Upcoming event without permission hides the whole confirmation area; any other
                // permission value shows both buttons.
                hide2Header();
            }else{
                buttonNo.setVisibility(View.VISIBLE);
                buttonYes.setVisibility(View.VISIBLE);
                textViewLabel.setVisibility(View.VISIBLE);
            }

            checkConfirmationStatus();
        }
    }

    /**
     * Asks before confirming attendance. Non-null arguments replace the default question and green
     * button label, as checkConfirmationStatus does when switching from a rejected answer. The
     * green button sends status "1" through updateStatus with its own notification text, and the
     * dialog closes 50 ms later.
     */
    private void confirm(String customMessage, String customButtonMessage) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        ArrayList<View.OnClickListener> listeners = new ArrayList<>();

        String text = mainActivity.getSafeString(R.string.confirm_event);
        if(customMessage != null){
            text = customMessage;
        }

        String customBtn = mainActivity.getSafeString(R.string.editClient);
        if(customButtonMessage != null){
            customBtn = customButtonMessage;
        }
        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.send_message_label), text);

        labels.add(customBtn);
        colors.add(R.drawable.solid_button_background_green);
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening progress here means updateStatus finds it showing and does not open it
                // again; it stays until the refetch after the reply.
                customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.send_response_progress_dialog), true);

                updateStatus(String.valueOf(id),"1", mainActivity.getSafeString(R.string.notification_dialog_message_confirmed));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hideDialog();
                    }
                }, 50);
            }
        });
        labels.add(mainActivity.getSafeString(R.string.cancel));
        colors.add(R.drawable.solid_button_background_black);
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.hideDialog();
            }
        });

        dialog._construct(mainActivity, mainActivity.getSafeString(R.string.send_message_label), text,
                null, null, null, null,
                0, labels, colors, listeners);
        dialog.showDialog();
    }

    /**
     * Mirror of confirm with a red button and status "2"; checkConfirmationStatus calls it with
     * custom texts when a confirmed member taps the change icon.
     */
    private void reject(String customMessage, String customButtonMessage) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        ArrayList<View.OnClickListener> listeners = new ArrayList<>();

        String text = mainActivity.getSafeString(R.string.cancel_event);
        if(customMessage != null){
            text = customMessage;
        }

        String customBtn = mainActivity.getSafeString(R.string.editClient);
        if(customButtonMessage != null){
            customBtn = customButtonMessage;
        }

        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.send_message_label), text);

        labels.add(customBtn);
        colors.add(R.drawable.solid_button_background_red);
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.send_response_progress_dialog), true);

                updateStatus(String.valueOf(id),"2", mainActivity.getSafeString(R.string.notification_dialog_message_canceled));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hideDialog();
                    }
                }, 50);
            }
        });
        labels.add(mainActivity.getSafeString(R.string.cancel));
        colors.add(R.drawable.solid_button_background_black);
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.hideDialog();
            }
        });

        dialog._construct(mainActivity, mainActivity.getSafeString(R.string.send_message_label), text,
                null, null, null, null,
                0, labels, colors, listeners);
        dialog.showDialog();
    }

    /**
     * Overlays the member's answer when confirming is allowed: 1 shows thanks with a green
     * confirmed line, 2 a red rejected line, each with a change icon that opens the opposite
     * dialog. In any other case the second label is made visible but emptied and the change icon
     * hidden.
     */
    private void checkConfirmationStatus() {

        if(idStatus == 1 && podeConfirmarPresenca ==1){
            buttonYes.setVisibility(View.GONE);
            buttonNo.setVisibility(View.GONE);

            textViewLabel.setText(R.string.thx_label);

            textViewLabel2.setVisibility(View.VISIBLE);
            textViewLabel2.setText(R.string.presence_confirmed_label);
            textViewLabel2.setTextColor(Color.parseColor("#00C873"));

            imageViewChange.setVisibility(View.VISIBLE);

            // The listener is set again on each call, replacing any earlier one, so the icon
            // offers the opposite of the answer last shown.
            imageViewChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reject(mainActivity.getSafeString(R.string.reject_event_relaod_message), mainActivity.getSafeString(R.string.reject));
                }
            });

        }else if(idStatus == 2 && podeConfirmarPresenca == 1){
            buttonYes.setVisibility(View.GONE);
            buttonNo.setVisibility(View.GONE);

            textViewLabel.setText(R.string.thx_label);

            textViewLabel2.setVisibility(View.VISIBLE);
            textViewLabel2.setText(R.string.presence_rejected_label);
            textViewLabel2.setTextColor(Color.parseColor("#DC5041"));

            imageViewChange.setVisibility(View.VISIBLE);

            imageViewChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm(mainActivity.getSafeString(R.string.accept_event_reload_label), mainActivity.getSafeString(R.string.confir_event_label));
                }
            });

        }else{
            textViewLabel2.setVisibility(View.VISIBLE);
            imageViewChange.setVisibility(View.GONE);
            textViewLabel2.setText("");
        }
    }

    /**
     * Sends the attendance answer for the task and the date first passed, then reloads. The id
     * parameter shadows the field, which is why the field is reached through
     * VirtualGymScheduleDetailFragment.this below. On success idStatus follows the sent status,
     * the fragment below is updated when opened from confirmation and the header redrawn; a
     * refusal shows the server's message. Both outcomes refetch, and that refetch hides the
     * progress dialog.
     */
    public void updateStatus(String id, String status, String messageNotification){

        if(!customProgres.isShowing()) {
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.send_response_progress_dialog), true);
        }

        JSONObject jsonParams = new JSONObject();

        try {
            // idTarefas is the parameter, which confirm and reject pass as the field id.
            jsonParams.put("idTarefas", id);
            jsonParams.put("idStatusConfirmacao", status);
            jsonParams.put("data_tarefa", dataOriginal);
            jsonParams.put("type", "0");
            jsonParams.put("messageNotification", messageNotification);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        Log.d("RESTCLIENT", "updateStatus: "+"apiTasks.php?method=updateTaskConfirmationStatusByIdTarefa");
        Log.d("RESTCLIENT", "updateStatus: "+jsonParams.toString());

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiTasks.php?method=updateTaskConfirmationStatusByIdTarefa", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
                String response = new String(fileData, StandardCharsets.UTF_8);

                int successUpdateTaskConfirmationStatusByIdTarefa = 0;

                try {
                    JSONObject json = new JSONObject(response);
                    successUpdateTaskConfirmationStatusByIdTarefa = Integer.parseInt(json.getString("successUpdateTaskConfirmationStatusByIdTarefa"));

                    if (successUpdateTaskConfirmationStatusByIdTarefa == 1) {
                        update = true;
                        Date date = Calendar.getInstance().getTime();
                        String today = (String) DateFormat.format("EEEE", date);
                        String todayDate = (String) DateFormat.format("dd", date);
                        String todayMonth = (String) DateFormat.format("MMMM", date);
                        String todayHour = (String) DateFormat.format("HH:mm", date);

                        StringBuilder monthFirstUpperCase = new StringBuilder(todayMonth.trim());
                        monthFirstUpperCase.setCharAt(0, Character.toUpperCase(monthFirstUpperCase.charAt(0)));
                        StringBuilder dayNameFirstUpperCase = new StringBuilder(today.trim());
                        dayNameFirstUpperCase.setCharAt(0, Character.toUpperCase(dayNameFirstUpperCase.charAt(0)));

                        // confirm and reject only send 1 or 2; any other status leaves idStatus
                        // unchanged.
                        if (Integer.parseInt(status) == 1) {
                            idStatus = 1;
                        } else if (Integer.parseInt(status) == 2) {
                            idStatus = 2;
                        }

                        if(fromConfirmation){
                            // size()-2 picks the entry just below the top of the activity's
                            // current stack; if it is a VirtualGymCheckPtAvailability its
                            // reservation gets the new status. Any exception from this lookup is
                            // ignored.
                            Fragment fragmentToUpdate = null;
                            try{
                                fragmentToUpdate = mainActivity.fragmentsStack.get(mainActivity.getCurrentFragIndex()).get(mainActivity.fragmentsStack.get(mainActivity.getCurrentFragIndex()).size()-2);
                                if(fragmentToUpdate instanceof VirtualGymCheckPtAvailability){
                                    ((VirtualGymCheckPtAvailability)fragmentToUpdate).updateReservationStatus(idStatus);
                                }
                            }catch(Exception e){

                            }
                        }

                        // A negative id is swapped for the real task id from the reply, so the
                        // refetch below and later calls use it.
                        if (VirtualGymScheduleDetailFragment.this.id<0 && json.has("idTarefas")){
                            // é a data do evento, agora temos que alterar com o id da notificação
                            VirtualGymScheduleDetailFragment.this.id = json.getInt("idTarefas");
                        }

                        setDynamicLayout();
                    }else {
                        if (json.has("message") && !json.getString("message").equals("")) {
                            new LayoutUtilities.CustomDialog(mainActivity, json.has("title")?json.getString("title"):"", json.getString("message")).
                                    setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    }

                    // Runs after both success and refusal so header and thread match the server.
                    getAllDetailsOfNotificationBySubject(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] fileData, Throwable error) {
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Renders the merged list as chat bubbles. Each bind chooses one of four layouts from the
     * sender fields: system message, message from another member, this member's own message with
     * send-state indicators, or employee message. It keeps the notificacoesFiltered instance
     * current when setLayout built it.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        ArrayList<NotificationDetails> notificacoes;

        LinearLayoutManager linearLayoutManager;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, ArrayList<NotificationDetails> notificacoes) {
            this.linearLayoutManager = linearLayoutManager;
            this.notificacoes = notificacoes;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(mainActivity).inflate(R.layout.item_list_notification_details_new, parent, false);

            ViewHolder vi = new ViewHolder(view);

            return vi;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Holders are recycled, so indicators and padding are reset first and only the branch
            // below turns on what it needs.
            holder.textViewDeletedFailedNotification.setVisibility(View.GONE);

            holder.linearLayoutPending.setVisibility(View.GONE);
            holder.imageViewNotSent.setVisibility(View.GONE);
            holder.imageViewSent.setVisibility(View.GONE);

            holder.textViewMyMessage.setPadding(LayoutUtilities.dp2px(mainActivity, 10),LayoutUtilities.dp2px(mainActivity, 10),LayoutUtilities.dp2px(mainActivity, 10),LayoutUtilities.dp2px(mainActivity, 10));

            final NotificationDetails item = notificacoes.get(position);

            // Only the last bubble gets 9 dp bottom padding, keeping it clear of the list's end.
            holder.vi.setPadding(0,0,0, LayoutUtilities.dp2px(mainActivity, position == notificacoes.size()-1? 9: 0));

            SimpleDateFormat formatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat formatDate = new SimpleDateFormat("dd MMMM yyyy", VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat formatHour = new SimpleDateFormat("HH:mm", VirtualGymMainLoginActivity.getMyLocale());
            Date data = new Date();

            // If data_registo does not parse, data stays at the moment of binding, so the hour
            // shown is the current time.
            try {
                data = formatDataBase.parse(item.data_registo);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(data!=null) {

                String dataString = formatDate.format(data);

                // A separator shows only above messages setLayout labelled as the first of their
                // day.
                if (!item.addDate.equals("")) {
                    holder.textViewDate.setVisibility(View.VISIBLE);

                    item.addDate = dataString;

                    // Both dates are set to 12:00 so only the calendar days differ, and the
                    // absolute difference in whole days picks today, yesterday or the day before;
                    // anything else shows the full date. Example: a message at 23:50 bound at
                    // 08:00 the next morning compares noon to noon, 24 hours, so dayDiff is 1.
                    Calendar date = Calendar.getInstance();
                    date.setTime(data);
                    date.set(Calendar.HOUR_OF_DAY, 12);
                    date.set(Calendar.MINUTE, 0);
                    date.set(Calendar.SECOND, 0);
                    date.set(Calendar.MILLISECOND, 0);

                    Calendar currentDate = Calendar.getInstance();
                    currentDate.set(Calendar.HOUR_OF_DAY, 12);
                    currentDate.set(Calendar.MINUTE, 0);
                    currentDate.set(Calendar.SECOND, 0);
                    currentDate.set(Calendar.MILLISECOND, 0);

                    long diff = Math.abs(currentDate.getTime().getTime() - date.getTime().getTime());
                    long dayDiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

                    if (dayDiff == 0) {
                        holder.textViewDate.setText(mainActivity.getSafeString(R.string.today_label));
                    } else if (dayDiff == 1) {
                        holder.textViewDate.setText(mainActivity.getSafeString(R.string.yesterday_label));
                    } else if (dayDiff == 2) {
                        holder.textViewDate.setText(mainActivity.getSafeString(R.string.beforeyesterday_label));
                    } else {
                        holder.textViewDate.setText(dataString);
                    }
                } else {
                    holder.textViewDate.setVisibility(View.GONE);
                }
            }

            // System message: no employee on either side and no member to show. It uses the
            // incoming layout without a sender name and with the app logo.
            if(item.numFuncionarioRemetente.equals("null") && item.numFuncionarioDestino.equals("null") && (item.numSocioRemetenteToShow==null || item.nomeSocioRemetenteToShow==null)){
                holder.textViewMyMessage.setVisibility(View.GONE);
                holder.textViewMyMessageHour.setVisibility(View.GONE);

                holder.cardView.setVisibility(View.VISIBLE);

                holder.linearLayoutProfMessage.setVisibility(View.VISIBLE);
                holder.textViewProfMessageRemetente.setVisibility(View.GONE);
                holder.textViewProfMessageHour.setVisibility(View.VISIBLE);

                // The decoded text goes through extractUrls and setTextViewTextAndCheckIfHTML;
                // LinkMovementMethod makes links in the result tappable, in the link colour set
                // below.
                String decodedMessage = LayoutUtilities.decodeFromNonLossyAscii(item.mensagem);

                LayoutUtilities.setTextViewTextAndCheckIfHTML(holder.textViewProfMessage, LayoutUtilities.extractUrls(decodedMessage));
                holder.textViewProfMessage.setMovementMethod(LinkMovementMethod.getInstance());
                int webLinkColor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                holder.textViewProfMessage.setLinkTextColor(webLinkColor);

                holder.textViewProfMessageHour.setText(formatHour.format(data));

                holder.imageViewProf.setImageResource(R.drawable.logo_white);
            }else if(item.numSocioRemetenteToShow!=null && item.nomeSocioRemetenteToShow!=null) {
                holder.textViewMyMessage.setVisibility(View.GONE);
                holder.textViewMyMessageHour.setVisibility(View.GONE);

                holder.cardView.setVisibility(View.VISIBLE);

                holder.linearLayoutProfMessage.setVisibility(View.VISIBLE);
                holder.textViewProfMessageRemetente.setVisibility(View.VISIBLE);
                holder.textViewProfMessageRemetente.setText(item.nomeSocioRemetenteToShow);
                holder.textViewProfMessageHour.setVisibility(View.VISIBLE);

                String decodedMessage = LayoutUtilities.decodeFromNonLossyAscii(item.mensagem);

                LayoutUtilities.setTextViewTextAndCheckIfHTML(holder.textViewProfMessage, LayoutUtilities.extractUrls(decodedMessage));
                holder.textViewProfMessage.setMovementMethod(LinkMovementMethod.getInstance());
                int webLinkColor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                holder.textViewProfMessage.setLinkTextColor(webLinkColor);

                holder.textViewProfMessageHour.setText(formatHour.format(data));

                String img_id = item.numSocioRemetenteToShow;
                String imagePath = Constants.AMAZON_USER_IMAGES_URL + img_id + ".jpg";

                RequestOptions options = new RequestOptions()
                        .centerCrop();

                LayoutUtilities.loadImageWithGlide(mainActivity, R.drawable.userhome, imagePath, holder.imageViewProf, options);
            }else{
                // Own message: no sender employee but a recipient employee, which also covers
                // every local row. It uses the outgoing bubble and indicators driven by
                // id_funcionarios_mensagens.
                if(item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")){
                    holder.textViewMyMessage.setVisibility(View.VISIBLE);
                    holder.textViewMyMessageHour.setVisibility(View.VISIBLE);

                    holder.cardView.setVisibility(View.GONE);

                    holder.linearLayoutProfMessage.setVisibility(View.GONE);
                    holder.textViewProfMessageRemetente.setVisibility(View.GONE);
                    holder.textViewProfMessageHour.setVisibility(View.GONE);

                    String decodedMessage = LayoutUtilities.decodeFromNonLossyAscii(item.mensagem);

                    LayoutUtilities.setTextViewTextAndCheckIfHTML(holder.textViewMyMessage, LayoutUtilities.extractUrls(decodedMessage));
                    holder.textViewMyMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    int webLinkColor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                    holder.textViewMyMessage.setLinkTextColor(webLinkColor);

                    // -1 is pending and animates dots, -2 is failed and shows the not-sent icon; a
                    // server id shows the sent tick only when showSent is set.
                    if(item.id_funcionarios_mensagens.equals("-1")){
                        setPendingAnimation(position, holder);
                    }else if(item.id_funcionarios_mensagens.equals("-2")){
                        holder.imageViewNotSent.setVisibility(View.VISIBLE);
                    }else{
                        if (item.showSent) {

                            // alreadyShowed turns false when the id is already in
                            // idFuncionarioMensagensSent, and then the tick is hidden at once;
                            // while it stays true the tick shows with 20 dp right padding to make
                            // room for it.
                            boolean alreadyShowed = true;
                            for (String id : idFuncionarioMensagensSent) {
                                if (id.equals(item.id_funcionarios_mensagens)) {
                                    alreadyShowed = false;
                                    break;
                                }
                            }
                            if (alreadyShowed) {
                                holder.imageViewSent.setVisibility(View.VISIBLE);

                                holder.textViewMyMessage.setPadding(LayoutUtilities.dp2px(mainActivity, 10),LayoutUtilities.dp2px(mainActivity, 10),LayoutUtilities.dp2px(mainActivity, 20),LayoutUtilities.dp2px(mainActivity, 10));

                                // After 2 seconds the id is recorded so later binds skip the tick,
                                // the tick is hidden and the padding returns to 10 dp on all
                                // sides.
                                holder.imageViewSent.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        idFuncionarioMensagensSent.add(item.id_funcionarios_mensagens);

                                        holder.imageViewSent.setVisibility(View.GONE);

                                        holder.textViewMyMessage.setPadding(LayoutUtilities.dp2px(mainActivity, 10),LayoutUtilities.dp2px(mainActivity, 10),LayoutUtilities.dp2px(mainActivity, 10),LayoutUtilities.dp2px(mainActivity, 10));
                                    }
                                }, 2000);
                            }else{
                                holder.imageViewSent.setVisibility(View.GONE);
                            }
                        }
                    }

                    holder.textViewMyMessageHour.setText(formatHour.format(data));
                    // showSent is cleared after one bind, so each flag triggers the tick once.
                    item.showSent = false;
                }else {
                    holder.textViewMyMessage.setVisibility(View.GONE);
                    holder.textViewMyMessageHour.setVisibility(View.GONE);

                    holder.cardView.setVisibility(View.VISIBLE);

                    holder.linearLayoutProfMessage.setVisibility(View.VISIBLE);
                    holder.textViewProfMessageRemetente.setVisibility(item.showRemetente==1?View.VISIBLE : View.GONE);
                    holder.textViewProfMessageRemetente.setText(item.nicknameRemetente);
                    holder.textViewProfMessageHour.setVisibility(View.VISIBLE);

                    String decodedMessage = LayoutUtilities.decodeFromNonLossyAscii(item.mensagem);

                    LayoutUtilities.setTextViewTextAndCheckIfHTML(holder.textViewProfMessage, LayoutUtilities.extractUrls(decodedMessage));
                    holder.textViewProfMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    int webLinkColor = ContextCompat.getColor(mainActivity, R.color.text_view_link_color);
                    holder.textViewProfMessage.setLinkTextColor(webLinkColor);

                    holder.textViewProfMessageHour.setText(formatHour.format(data));

                    String img_id = "";
                    String imagePath;
                    // The picture is the sender employee's when the recipient is "null" or "0",
                    // and the recipient employee's otherwise; when the recipient is empty and the
                    // sender is "null" no load is started.
                    if(item.numFuncionarioDestino.equals("null") || item.numFuncionarioDestino.equals("0")) {
                        if(!item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioRemetente.equals("null")){
                            img_id = item.numFuncionarioRemetente;
                            imagePath = Constants.AMAZON_USER_IMAGES_URL_PROF + img_id + ".jpg";

                            RequestOptions options = new RequestOptions()
                                    .centerCrop();

                            LayoutUtilities.loadImageWithGlide(mainActivity, R.drawable.transparent, imagePath, holder.imageViewProf, options);
                        }
                    }else{
                        img_id = item.numFuncionarioDestino;
                        imagePath = Constants.AMAZON_USER_IMAGES_URL_PROF + img_id + ".jpg";

                        RequestOptions options = new RequestOptions()
                                .centerCrop();

                        LayoutUtilities.loadImageWithGlide(mainActivity, R.drawable.transparent, imagePath, holder.imageViewProf, options);
                    }
                }
            }
        }

        /**
         * Runs a three-dot waiting animation: each 300 ms step reads which dot is lit from the
         * view tags, darkens the next in the order 1, 2, 3, 1, and schedules itself again. It
         * stops at the first step where the position is outside the fragment's current
         * notificacoesFiltered, which updateDataSet replaces, or the entry there is no longer -1,
         * which hides the dots.
         */
        private void setPendingAnimation(Integer position, ViewHolder holder){
            if(position >= 0 && position < notificacoesFiltered.size()) {
                Handler handler = new Handler();

                if (notificacoesFiltered.get(position).id_funcionarios_mensagens.equals("-1")) {
                    holder.linearLayoutPending.setVisibility(View.VISIBLE);


                    // Tags hold the lit state. Example: (true, false, false) lights dot 2 next,
                    // (false, true, false) lights dot 3, and (false, false, true) or all null, as
                    // on a fresh view, lights dot 1.
                    Boolean dot1 = (Boolean) holder.imageViewPending1.getTag();
                    Boolean dot2 = (Boolean) holder.imageViewPending2.getTag();
                    Boolean dot3 = (Boolean) holder.imageViewPending3.getTag();

                    holder.imageViewPending1.setTag(false);
                    holder.imageViewPending2.setTag(false);
                    holder.imageViewPending3.setTag(false);

                    holder.imageViewPending1.setImageResource(R.drawable.circle_pending_light_grey);
                    holder.imageViewPending2.setImageResource(R.drawable.circle_pending_light_grey);
                    holder.imageViewPending3.setImageResource(R.drawable.circle_pending_light_grey);

                    if (dot1 != null && dot1) {
                        holder.imageViewPending2.setTag(true);
                        holder.imageViewPending2.setImageResource(R.drawable.circle_pending_grey);
                    } else if (dot2 != null && dot2) {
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
            }
        }

        @Override
        public int getItemCount() {
            return notificacoes.size();
        }
    }

    /**
     * Caches the views of one row; both the incoming layout (cardView, linearLayoutProfMessage)
     * and the outgoing bubble (textViewMyMessage) exist in every row, and binding shows one of
     * them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View vi;
        TextView textViewDate, textViewMyMessage, textViewMyMessageHour, textViewProfMessage, textViewProfMessageHour, textViewProfMessageRemetente, textViewDeletedFailedNotification;
        ImageView imageViewProf, imageViewSent, imageViewNotSent, imageViewPending1, imageViewPending2, imageViewPending3;
        LinearLayout linearLayoutProfMessage;
        RelativeLayout linearLayoutPending;
        CardView cardView;

        public ViewHolder(View v) {
            super(v);
            vi = v;
            textViewDate = (TextView) vi.findViewById(R.id.textViewDate);
            textViewMyMessage = (TextView) vi.findViewById(R.id.textViewMyMessage);
            textViewMyMessageHour = (TextView) vi.findViewById(R.id.textViewMyMessageHour);

            cardView = (CardView) vi.findViewById(R.id.cardView);
            imageViewProf = (ImageView) vi.findViewById(R.id.imageViewProf);
            linearLayoutProfMessage = (LinearLayout) vi.findViewById(R.id.linearLayoutProfMessage);
            textViewProfMessageRemetente = (TextView) vi.findViewById(R.id.textViewProfMessageRemetente);
            textViewProfMessage = (TextView) vi.findViewById(R.id.textViewProfMessage);
            textViewProfMessageHour = (TextView) vi.findViewById(R.id.textViewProfMessageHour);

            linearLayoutPending = (RelativeLayout) vi.findViewById(R.id.linearLayoutPending);
            imageViewNotSent = (ImageView) vi.findViewById(R.id.imageViewNotSent);
            imageViewSent = (ImageView) vi.findViewById(R.id.imageViewSent);
            imageViewPending1 = (ImageView) vi.findViewById(R.id.imageViewPending1);
            imageViewPending2 = (ImageView) vi.findViewById(R.id.imageViewPending2);
            imageViewPending3 = (ImageView) vi.findViewById(R.id.imageViewPending3);

            textViewDeletedFailedNotification = (TextView) vi.findViewById(R.id.textViewDeletedFailedNotification);
        }
    }

    /**
     * One message as displayed. Server fields hold the text getString returned, so JSON nulls
     * appear as "null"; local rows fill them as in getNotificationDetailsFromDb. The extra fields
     * are display state: addDate marks a day separator, showRemetente and the ToShow pair choose
     * the sender display, showSent requests the sent tick, and dataBaseId is the local _id, 0 for
     * server messages.
     */
    public class NotificationDetails {

        public String id_funcionarios_mensagens, data_registo, mensagem, numFuncionarioRemetente, nicknameRemetente, numFuncionarioDestino, nicknameDestino, numSocioRemetente, nomeSocioRemetente, numSocioDestino, nomeSocioDestino, statusLeitura, fk_idFuncionarioMensagensAssunto, deletedByRemetente, deletedByDestino;
        public String addDate = "";
        public Integer showRemetente = 0;
        public String numSocioRemetenteToShow;
        public String nomeSocioRemetenteToShow;

        public Boolean showSent = false;

        public Integer dataBaseId = 0;

        public NotificationDetails(String id_funcionarios_mensagens, String data_registo, String mensagem,
                                   String numFuncionarioRemetente, String nicknameRemetente,
                                   String numFuncionarioDestino, String nicknameDestino,
                                   String numSocioRemetente, String nomeSocioRemetente,
                                   String numSocioDestino, String nomeSocioDestino,
                                   String statusLeitura, String fk_idFuncionarioMensagensAssunto,
                                   String deletedByRemetente, String deletedByDestino) {
            this.id_funcionarios_mensagens = id_funcionarios_mensagens;
            this.data_registo = data_registo;
            this.mensagem = mensagem;
            this.numFuncionarioRemetente = numFuncionarioRemetente;
            this.nicknameRemetente = nicknameRemetente;
            this.numFuncionarioDestino = numFuncionarioDestino;
            this.nicknameDestino = nicknameDestino;
            this.numSocioRemetente = numSocioRemetente;
            this.nomeSocioRemetente = nomeSocioRemetente;
            this.numSocioDestino = numSocioDestino;
            this.nomeSocioDestino = nomeSocioDestino;
            this.statusLeitura = statusLeitura;
            this.fk_idFuncionarioMensagensAssunto = fk_idFuncionarioMensagensAssunto;
            this.deletedByRemetente = deletedByRemetente;
            this.deletedByDestino = deletedByDestino;
        }
    }

    String duration;

    /**
     * Removes the local copy of a message the server has returned, matching both the current
     * subject and the server id. When several rows match, only the last one the cursor yields is
     * deleted; with no match nothing changes.
     */
    private void deletePendingMessageByIdMessage(Integer idMessage) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Query para buscar o registro onde `fk_idFuncionarioMensagensAssunto` é igual à variável
        // e `id_funcionarios_mensagens` é igual ao id fornecido.
        String selection = "fk_idFuncionarioMensagensAssunto = ? AND id_funcionarios_mensagens  = ?";

        Cursor cursor = db.query(
                "notification",      // Nome da tabela
                new String[]{"_id", "mensagem"}, // Colunas a serem retornadas
                selection,           // Cláusula WHERE
                new String[]{String.valueOf(fk_idFuncionarioMensagensAssunto), String.valueOf(idMessage)},           // Argumentos da cláusula WHERE
                null,                // Agrupamento de linhas (GROUP BY)
                null,                // Filtro de grupos (HAVING)
                null                 // Ordenação
        );

        Long recordIdToDelete = null; // Variável para armazenar o ID do registro a ser deletado

        while (cursor.moveToNext()) {
            long recordId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            recordIdToDelete = recordId;
        }

        // Fecha o cursor
        cursor.close();

        // Verifica se um registro correspondente foi encontrado
        if (recordIdToDelete != null) {
            // Deleta o registro encontrado
            String deleteSelection = "_id = ?";
            db.delete(
                    "notification",      // Nome da tabela
                    deleteSelection,     // Cláusula WHERE
                    new String[]{String.valueOf(recordIdToDelete)} // Argumento da cláusula WHERE
            );
        }
    }
}

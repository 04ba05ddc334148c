/*
 * Shows the member's notification types as a list of checkable rows and sends each toggle to the
 * server. onCreateView reads the member number from the arguments, loads the types with
 * getAllNotificationTypes and draws the list twice: once empty straight away, and again once the
 * reply has filled rows and settingsItems in the same order. Each checkbox change posts the new
 * state through myCheckChangList. When either reply carries a status outside 200–299, the fragment
 * registers as a token observer, records which request to repeat in requestToReload, and
 * onTokenChange replays it after a refresh or logs the user out.
 */
package com.belvidex.Buganvilia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends Fragment implements TokenObserver {

    private Subject mAccessTokenUtilities;
    MainActivity mainActivity;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private ListView listView;
    private String numSocio;
    /**
     * Null when nothing waits on a token refresh, 1 to reload the type list, 2 to resend the
     * toggle held in pendingCheckButton.
     */
    private Integer requestToReload = null;
    private CompoundButton pendingCheckButton;
    /**
     * Filled in the same order as settingsItems, so a list position indexes both lists.
     */
    private ArrayList<Notification> rows;
    private ArrayList<SettingsFragment.Adapter.SettingsItem> settingsItems;

    private void importarAssets(View v) {

        listView = v.findViewById(R.id.listViewNotificatioSettings);
    }

    /**
     * The button's tag must hold its row position as an Integer, because it is unboxed to an int
     * and used as an index into rows; a tag that is missing or of another type throws here.
     */
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            Notification notification = NotificationSettingsActivity.this.rows.get((int) (buttonView.getTag()));
            // The server takes the state as the string "1" or "0", not as a boolean.
            String estado = "0";
            if (buttonView.isChecked()) {
                estado = "1";
            }
            JSONObject json = new JSONObject();
            try {
                json.put("numSocio", numSocio);
                json.put("idTipoNotificacoes", notification.idNotification);
                json.put("status", estado);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            // Each request reloads the stored access token, so a token saved by a refresh is used;
            // a missing entry sends the literal default instead.
            SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            RestClient.currentToken = prefs.getString("accessToken", "accessToken");
            RestClient.postJson(mainActivity, Constants.BASE_URL, "apiUsers.php?method=updateNotificationTypesOfClient", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String result = new String(bytes, StandardCharsets.UTF_8);

                    try {

                        JSONObject json = new JSONObject(result);
                        if (json.has("status")) {
                            // A status key outside 200–299 is treated as an expired token: the
                            // toggle is kept for replay, a new token is requested with the
                            // progress dialog, and the success check below is skipped.
                            if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                                //refresh token
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(NotificationSettingsActivity.this);
                                requestToReload = 2;
                                pendingCheckButton = buttonView;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Starts empty so that a reply without the success key, or one that fails to
                    // parse, still counts as failed and shows the toast.
                    String success = "";
                    try {
                        JSONObject jsonUpdate = new JSONObject(result);

                        success = jsonUpdate.getString("successUpdateNotificationTypesOfClient");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!success.equals("1")) {
                        Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.operation_not_performed_toast), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.operation_not_performed_toast), Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.notification_settings_new, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(v);
        Bundle bundle = this.getArguments();
        this.numSocio = bundle.getString("numSocio");
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        getAllNotificationTypes();
        updateListView();
        return v;
    }

    public void getAllNotificationTypes() {

        RequestParams params = new RequestParams();
        params.put("numSocio", this.numSocio);
        // Both lists are replaced before the request starts, so the updateListView call that
        // follows in onCreateView binds an empty list until the reply arrives.
        this.rows = new ArrayList<Notification>();
        this.settingsItems = new ArrayList<>();
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getNotificationTypesWithClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String result = new String(bytes, StandardCharsets.UTF_8);
                try {

                    JSONObject json = new JSONObject(result);
                    if (json.has("status")) {
                        // Same expired-token rule as for a toggle, but it marks the whole load for
                        // replay; the progress dialog is handed to the token refresh instead of
                        // being hidden here.
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            //refresh token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(NotificationSettingsActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                customProgres.hideProgress();
                try {
                    JSONObject jsonlogin = new JSONObject(result);

                    // Only "1" builds the list; "0", any other value, a missing key or malformed
                    // JSON all end in badResult.
                    if (jsonlogin.getString("successGetNotificationTypesWithClient").equals("0")) {
                        badResult();
                    } else if (jsonlogin.getString("successGetNotificationTypesWithClient").equals("1")) {

                        JSONArray notificationsTypes = jsonlogin.getJSONArray("getNotificationsTypes");
                        JSONArray notificationsTypesOfClient = new JSONArray();
                        //O array notificationsTypesOfClient pode nao vir na resposta
                        //por isso tem de se lidar com a situacao em que ele nao existe
                        if (jsonlogin.has("getNotificationsTypesOfClient")){
                            notificationsTypesOfClient = jsonlogin.getJSONArray("getNotificationsTypesOfClient");
                        }
                        // A type is on when any entry in the client array has a matching
                        // fk_idTipoNotificacoes. For example, with types "3" and "5" and one
                        // client entry whose fk is "5", rows becomes [3 off, 5 on], and
                        // settingsItems gets the same two rows in the same order.
                        for (int index = 0; index < notificationsTypes.length(); index++) {

                            JSONObject notificationType = (JSONObject) notificationsTypes.get(index);

                            String idNotification = notificationType.getString("idTipoNotificacoes");
                            String title = notificationType.getString("titulo");
                            String description = notificationType.getString("descricao");
                            Boolean status = false;

                            for (int j = 0; j < notificationsTypesOfClient.length(); j++) {
                                JSONObject notificationTypeClient = (JSONObject) notificationsTypesOfClient.get(j);
                                if (notificationTypeClient.getString("fk_idTipoNotificacoes").equals(idNotification)) {
                                    status = true;
                                    break;
                                }
                            }

                            Notification notification = new Notification(idNotification, (status), title, description);
                            rows.add(notification);

                            SettingsFragment.Adapter.SettingsItem item = new SettingsFragment.Adapter.SettingsItem(title, description, null, 2, R.drawable.new_arrow);
                            item.checkBoxListener = myCheckChangList;
                            item.checked = status;
                            settingsItems.add(item);
                        }
                        // Rebinds the list with a new adapter now that both lists hold every type.
                        updateListView();
                    } else {
                        badResult();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    badResult();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                customProgres.hideProgress();
                badResult();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    public void badResult() {
    }

    public class NotificationItemAdapter extends ArrayAdapter<Notification> {

        private final ArrayList<Notification> rows;

        public NotificationItemAdapter(Context context, int textViewResourceId, ArrayList<Notification> rows) {
            super(context, textViewResourceId, rows);
            this.rows = rows;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Notification currentNotification = rows.get(position);

            LayoutInflater mInflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (currentNotification.description != null) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_list_notification_settings, null);
                }

                if (currentNotification != null) {
                    TextView titleTextView = (TextView) convertView.findViewById(R.id.titleNotification);
                    TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionNotification);
                    CheckBox myCheckChanged = (CheckBox) convertView.findViewById(R.id.checkBoxNotification);

                    if (titleTextView != null) {
                        titleTextView.setText(currentNotification.title);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(currentNotification.description);
                    }

                    myCheckChanged.setChecked(currentNotification.active);
                }
            }

            return convertView;
        }
    }

    public void updateListView() {
        // A new adapter is built on every call, reading settingsItems as it is at that moment,
        // with 15 dp converted to pixels for the adapter's spacing.
        NotificationSettingsActivity.this.listView.setAdapter(new SettingsFragment.Adapter(mainActivity, settingsItems, LayoutUtilities.dp2px(mainActivity, 15)));
        NotificationSettingsActivity.this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            }
        });
    }

    public class Notification {
        public String description;
        public String idNotification;
        public Boolean active;
        public String title;


        public Notification(String idNotification, Boolean active, String title, String description) {
            this.idNotification = idNotification;
            this.active = active;
            this.title = title;
            this.description = description;
        }
    }

    @Override
    public void onTokenChange(Integer status) {
        if (status == 1) {
            if (this.requestToReload != null) {
                if (this.requestToReload == 1) {
                    getAllNotificationTypes();
                }
                if (this.requestToReload == 2 && pendingCheckButton != null) {
                    myCheckChangList.onCheckedChanged(pendingCheckButton, pendingCheckButton.isChecked());
                }
            }
            this.requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }
}

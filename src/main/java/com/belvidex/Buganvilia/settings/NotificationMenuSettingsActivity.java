/*
 * Lets the user choose which menu entries appear as favourite navigation tabs, and saves that
 * choice to the server. Rows are built from the shared MenuTitles lists. In those lists each
 * entry's favourite order sits at the entry's index, and 9999 marks an entry that is not a
 * favourite; a fixed Home row holds order 0. Tapping a row toggles it: checking assigns the next
 * free order, unchecking renumbers the rest, and each change re-evaluates whether Apply is
 * allowed. Apply checks the count and posts the chosen ids and orders; on success it writes the
 * orders back to MenuTitles, refreshes both menus and makes the current state the new baseline.
 */
package com.belvidex.Buganvilia.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.navigationdrawer.MainMenuFragment;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a TokenObserver, so token state changes reach onTokenChange at the end of this
 * class.
 */
public class NotificationMenuSettingsActivity extends Fragment implements TokenObserver{

    private ListView listView;
    /**
     * Holds the Home row plus one row per shown menu entry. Each row carries its current checked
     * flag and order beside the values last saved (checkedOriginal, orderOriginal), and comparing
     * the two tells whether there are unsaved changes.
     */
    private ArrayList<SettingsFragment.Adapter.SettingsItem> settingsItems;
    /**
     * Member number read from the fragment arguments and sent in the save request body.
     */
    private String numSocio;
    private Button buttonApply;
    private LayoutUtilities.CustomProgressDialog customProgres;

    MainActivity mainActivity;
    private Integer requestToReload = null;
    /**
     * True only while there are unsaved changes and the checked count is between 2 and 4; it is
     * written by setApplyButtonAsEnabled and read by the back-button handler.
     */
    boolean enabled = false;
    private Subject mAccessTokenUtilities;

    private void importAssets(View rootView) {
        // Shared progress dialog instance, shown while the save request runs and hidden in both
        // response callbacks.
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        listView = (ListView) rootView.findViewById(R.id.listViewNotificatioSettings);
        buttonApply = (Button) rootView.findViewById(R.id.buttonApply);
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Boolean result is ignored here, because each validation failure already
                // shows its own dialog.
                updateNavigationTabs();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Load Assets
        final View rootView = inflater.inflate(R.layout.notification_settings, container, false);
        // The cast requires the host activity to be MainActivity; this field is used by the click
        // handlers and request callbacks below.
        mainActivity = (MainActivity) getActivity();

        Bundle bundle = getArguments();
        // The fragment must be created with arguments holding numSocio; if no arguments were set,
        // getArguments returns null and this line throws.
        numSocio = bundle.getString("numSocio");

        // init list of controllers.
        importAssets(rootView);

        // importAssets must run before this because configDataSets ends in
        // setApplyButtonAsEnabled, which styles buttonApply. The adapter is set afterwards so that
        // it receives the filled list.
        configDataSets();
        setAdapter();

        mainActivity.setGoBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mainActivity == null) return;

                // With no valid pending changes the fragment closes at once; otherwise a dialog
                // lets the user leave without saving or stay on the screen.
                if (enabled == false) {
                    mainActivity.closeCurrentFragment(null, null);
                } else {
                    final ArrayList<String> labels = new ArrayList<>();
                    final ArrayList<Integer> colors = new ArrayList<>();
                    final ArrayList<View.OnClickListener> listeners = new ArrayList<>();

                    final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity,
                            mainActivity.getSafeString(R.string.sair_sem_guardar), mainActivity.getSafeString(R.string.sair_sem_guardar_label));

                    labels.add(mainActivity.getSafeString(R.string.goback_label));
                    colors.add(R.drawable.solid_button_background_black);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mainActivity.closeCurrentFragment(null, null);
                            dialog.hideDialog();
                        }
                    });

                    labels.add(mainActivity.getSafeString(R.string.cancel));
                    colors.add(R.drawable.solid_button_background_red);
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.hideDialog();
                        }
                    });

                    // Rebuilds the dialog with its two buttons: the first closes the fragment and
                    // then hides the dialog, the second only hides the dialog.
                    dialog._construct(mainActivity,
                            mainActivity.getSafeString(R.string.sair_sem_guardar), mainActivity.getSafeString(R.string.sair_sem_guardar_label), null, null, null, null, 0, labels, colors, listeners);
                    dialog.showDialog();
                }
            }
        });

        return rootView;
    }

    private Boolean updateNavigationTabs() {
        // Nothing can be saved until the favourite orders have been loaded into MenuTitles.
        if (MenuTitles.menuToShowFav == null) return false;

        int counter = 0;
        for (SettingsFragment.Adapter.SettingsItem item : settingsItems) {
            if (item.checked) {
                counter++;
            }
        }
        // The same range of 2 to 4 checked rows gates the Apply button. For example, five checked
        // rows are refused here, and so is a single checked row.
        if (counter > 4) {
            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.atention), mainActivity.getSafeString(R.string.atention_label_menu),
                    mainActivity.getSafeString(R.string.Compreendi_label), null, null, null).showDialog();
            return false;
        }
        if (counter < 2) {
            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.atention), mainActivity.getSafeString(R.string.atention_label_menu_2),
                    mainActivity.getSafeString(R.string.Compreendi_label), null, null, null).showDialog();
            return false;
        }

        // The progress dialog appears only after validation passes, so a refused save never leaves
        // it open.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("numSocio", numSocio);
            JSONArray arrayFavs = new JSONArray();

            for (SettingsFragment.Adapter.SettingsItem item : settingsItems) {
                // The row name is matched against menuToShow to take the server id at the same
                // index; a row whose name matches no title keeps null.
                Integer idTituloOpcoesMenuMobile = null;
                for (int i2 = 0; i2 < MenuTitles.menuToShow.size(); i2++) {
                    String title = MenuTitles.menuToShow.get(i2);
                    if (item.name.equals(title)) {
                        idTituloOpcoesMenuMobile = MenuTitles.menuToShowIds.get(i2);
                        break;
                    }
                }

                // Only checked rows with a real order go into allFav, each as an id and order
                // pair.
                if (item.checked == true && item.order != 9999) {
                    JSONObject ogj = new JSONObject();
                    ogj.put("idTituloOpcoesMenuMobile", idTituloOpcoesMenuMobile);
                    ogj.put("order", item.order);
                    arrayFavs.put(ogj);
                }
            }
            jsonParams.put("allFav", arrayFavs);
        }
        catch (JSONException e)  {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // Copies the saved access token into RestClient.currentToken before posting.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiUsers.php?method=updateClientMenuFavs", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // The flag arrives as a string. A missing or non-numeric value throws, and the
                    // catch below then shows the no-communication dialog.
                    if (Integer.parseInt(responseObj.getString("successUpdateClientMenuFavs")) == 1) {

                        // Foi atuliazado o Tab e portanto tem de ser aberto novamente na próxima vez que é acedido.
                        if (mainActivity != null) {
                            // The numbers are boxed, so each call removes the entry equal to 1, 2
                            // or 3 rather than selecting an entry by position.
                            mainActivity.fragmentsStack.remove(Integer.valueOf(1));
                            mainActivity.fragmentsStack.remove(Integer.valueOf(2));
                            mainActivity.fragmentsStack.remove(Integer.valueOf(3));
                        }
                        // Writes each row's order back at its title's index, including 9999 for
                        // unchecked rows; rows whose name is not in menuToShow are skipped.
                        for (SettingsFragment.Adapter.SettingsItem item : settingsItems) {
                            int idx = MenuTitles.menuToShow.indexOf(item.name);
                            if (idx >= 0) MenuTitles.menuToShowFav.set(idx, item.order);
                        }
                        // Both menus are rebuilt from MenuTitles, so they are refreshed after the
                        // write; their static instances must already exist.
                        MainBottomMenuFragment.mainBottomMenuFragment.setAdapter();
                        MainMenuFragment.mainMenuFragment.configureDataSet();

                        // The saved state becomes the new baseline, so the following
                        // setApplyButtonAsEnabled call finds no difference and disables Apply.
                        for (SettingsFragment.Adapter.SettingsItem item : settingsItems) {
                            item.checkedOriginal = item.checked;
                            item.orderOriginal = item.order;
                        }
                        setApplyButtonAsEnabled();

                    } else {
                        (new LayoutUtilities.CustomDialog(mainActivity, responseObj.getString("title"), responseObj.getString("message")))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    (new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
                // Reached after a success, a server rejection or a parse error, so the progress
                // dialog closes in each of these cases.
                customProgres.hideProgress();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                (new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
                // A network or HTTP failure shows the same no-communication dialog, then hides the
                // progress dialog.
                customProgres.hideProgress();
            }
        });
        return true;
    }

    public void setApplyButtonAsEnabled() {
        // Apply is enabled when some row differs from its saved checked flag or order and the
        // checked count is within 2 to 4. For example, with three rows checked as saved,
        // unchecking one leaves 2 checked and a difference, so Apply is enabled. Unchecking
        // another leaves 1 checked, which disables Apply even though the state differs.
        Boolean diffrent = false;
        int counter = 0;

        for (SettingsFragment.Adapter.SettingsItem item : settingsItems) {
            if (item.checkedOriginal != item.checked || item.order != item.orderOriginal) {
                diffrent = true;
            }
            if (item.checked) {
                counter++;
            }
        }
        if (counter > 4 || counter < 2) {
            diffrent = false;
        }

        enabled = diffrent;
        if (diffrent) {
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
        } else{
            buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_deactive);
        }
        buttonApply.setEnabled(diffrent);
    }

    private void configDataSets() {
        settingsItems = new ArrayList<>();
        SettingsFragment.Adapter.SettingsItem itemHome = new SettingsFragment.Adapter.SettingsItem(mainActivity.getSafeString(R.string.title_Home), "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }, 1, R.drawable.home);
        // Home is locked at order 0, and the renumbering done on uncheck skips order 0, so Home
        // keeps that order.
        itemHome.customImgPadding = 8;
        itemHome.order = 0;
        itemHome.lockedSetting = true;
        // The saved baseline starts equal to the loaded state, so a freshly opened screen has
        // Apply disabled.
        itemHome.orderOriginal = itemHome.order;
        itemHome.checkedOriginal = itemHome.checked;
        settingsItems.add(itemHome);

        for (int i = 0; i < MenuTitles.menuToShow.size(); i++) {
            final String s = MenuTitles.menuToShow.get(i);
            // menuToShowFav is read at the same index, so it must be at least as long as
            // menuToShow and hold no null value, because the value is unboxed below.
            Integer o = MenuTitles.menuToShowFav.get(i);

            final int[] iconesByTitle = MenuTitles.getIconsByTitle(mainActivity, s);
            // A title with no icons gets no row.
            if (iconesByTitle == null) continue;

            SettingsFragment.Adapter.SettingsItem item = new SettingsFragment.Adapter.SettingsItem(s, "", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Não faz nada.
                    if (s.equals(MenuTitles.title_Lista_Suplementacao)) return;

                    // The tapped row comes from the view's tag, so the listener acts on whichever
                    // item the adapter bound to that view.
                    SettingsFragment.Adapter.ViewHolder holder = (SettingsFragment.Adapter.ViewHolder)view.getTag();
                    SettingsFragment.Adapter.SettingsItem item = holder.getItem();

                    int newOrder = getNewOrder();
                    // When every favourite slot is taken, getNewOrder returns 9999. Checking
                    // another row is then refused with a dialog, while unchecking a row is still
                    // allowed.
                    if (newOrder == 9999 && !item.checked) {
                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.atention), mainActivity.getSafeString(R.string.atention_label_menu),
                                mainActivity.getSafeString(R.string.Compreendi_label), null, null, null).showDialog();
                    } else {
                        item.checked = !item.checked;
                        if (item.checked) {
                            item.order = newOrder;
                        } else {
                            item.order = 9999;
                            // After sorting, checked rows other than Home are renumbered from 1 to
                            // close the gap. For example, orders 1, 2 and 3 with the row at order
                            // 2 unchecked become 1 and 2.
                            int counr = 1;
                            Collections.sort(settingsItems);
                            for (int i = 0; i < settingsItems.size(); i++) {
                                SettingsFragment.Adapter.SettingsItem item1 = settingsItems.get(i);
                                if (item1.checked && item1.order != 0) {
                                    item1.order = counr++;
                                }
                            }
                        }
                        Collections.sort(settingsItems);
                        ((SettingsFragment.Adapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                    setApplyButtonAsEnabled();
                }
            }, 1, iconesByTitle[2]);

            item.customImgPadding = 8;
            item.imgRes2 = iconesByTitle[1];
            item.checked = (o != 9999);
            item.order = o;
            if (s.equals(MenuTitles.title_Lista_Suplementacao)) {
                item.lockedSetting = true;
                item.checked = false;
            }
            item.orderOriginal = item.order;
            item.checkedOriginal = item.checked;
            settingsItems.add(item);
        }
        Collections.sort(settingsItems);
        setApplyButtonAsEnabled();
    }

    /**
     * The loop depends on the list being sorted with rows at order 9999 after the ordered ones. If
     * no row has order 9999, the last row's order is used, and an empty list gives 1.
     */
    private int getNewOrder() {
        int counter = 0;
        // Takes the order of the last item before the first unchecked one.
        for (int i = 0; i < settingsItems.size(); i++) {
            SettingsFragment.Adapter.SettingsItem item = settingsItems.get(i);
            if (item.order != 9999) {
                counter = item.order;
            } else {
                break;
            }
        }
        // For example, orders 0, 1, 2, 9999 stop at 2 and return 3, while orders 0, 1, 2, 3, 9999
        // stop at 3 and return 9999. New favourites therefore never go above order 3.
        if (counter < 3) {
            return counter + 1; // novo order -- menu tabs.
        } else {
            return 9999; // Unchecked.
        }
    }

    private void setAdapter() {
        // Row padding is 15 dp converted to pixels for this device.
        listView.setAdapter(new SettingsFragment.Adapter(mainActivity, settingsItems, LayoutUtilities.dp2px(mainActivity, 15)));
    }

    @Override
    public void onTokenChange(Integer state) {

        // A state of 1 only clears the pending reload request; any other state logs the user out
        // through the activity.
        if (state.intValue() == 1) {

            requestToReload = null;

        } else {

            mainActivity.logout();
        }
    }
}

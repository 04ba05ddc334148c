/*
 * Shows the member's message conversations in a paged, filterable and searchable list, fetched
 * from a REST endpoint and rendered by a RecyclerView adapter. onCreateView binds the views and
 * listeners, then calls getAllNotifications, whose response builds the filters once, fills
 * notificacoes, and hands off to setAdapter. setAdapter copies that list into
 * notificacoesFiltered, which is what the adapter reads, and wires the scroll, search and swipe
 * listeners on its first run only. Read state, archive state and deletion are each changed locally
 * first and then sent to the server. A changed read or archive state is put back if the server
 * does not report success. A batch of deletions ends in one reload, triggered by the last
 * response. A static reference to the live instance lets other screens call update, updateAlways
 * and update2 to reload the list.
 */
package com.belvidex.Buganvilia.notifications;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.filters.Filter;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.FilterItem;
import com.belvidex.Buganvilia.filters.Filtrable;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.dialog.CustomBottomDialog;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;
import com.belvidex.LayoutRes.SwipeHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that reloads itself through the Filtrable and Updatable callbacks. filter() restarts
 * paging from the first page. update, updateAlways and update2 re-fetch every page loaded so far,
 * so the list keeps its length.
 */
public class VirtualGymListNotificationsFragment extends Fragment implements Filtrable, Updatable {

    /**
     * Views
     */
    MainActivity mainActivity;
    /**
     * Created once, by the first setAdapter call, and reused afterwards. Its canMakeDeleteRequest
     * flag is also read here to tell whether delete mode is on.
     */
    VirtualGymListNotificationsFragment.CustomAdapter adapter;
    RecyclerView listNotifications;
    /**
     * Search box. Its text is sent to the server under the key held in textSearchType.
     */
    EditText editTextSearch;
    /**
     * Only ever used as a focus target: focus is moved here to take it away from editTextSearch,
     * which closes the search box's focus-driven expansion.
     */
    EditText editTextSearch2;
    ImageView imageViewAddNew;
     /**
      * Made visible only while delete mode is on.
      */
     View viewShadow;
    TextView textViewCancelSelectAll;
    Button buttonApply;
    LinearLayout linearLayoutApply;
    ImageView imageViewClearText;

    /**
     * ProgressBar
     */
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Prefs
     */
    SharedPreferences prefs;

    /**
     * List
     */
    private ArrayList<VirtualGymListNotificationsFragment.Notification> notificacoes;
    /**
     * The list the adapter actually reads. updateAdapterArray clears it and refills it with every
     * element of notificacoes, keeping the same list object, so the adapter never needs a new
     * reference.
     */
    private ArrayList<VirtualGymListNotificationsFragment.Notification> notificacoesFiltered;
    LinearLayoutManager layoutManager;

    ImageView imageViewDelete, imageViewSearch, imageViewFilter, imageViewFilterAtive;
     ItemTouchHelper itemTouchhelper;
     TextView textViewCancelDelete;
    RelativeLayout relativeLayoutNoGoal;
    ProgressBar progressBarAddMoreItems;
    public static boolean showDialog = true;
    /**
     * filter
     */
    private Filter options;
    /**
     * Filter objects built from the server's "filters" JSON by setFilters, one per id: 1 gives
     * notification types, 2 the date range, 3 the archive state and 4 the read state. They stay
     * null until the first response that carries filters.
     */
    private Filter date;
    private Filter archived, state;

    /**
     * Object dialog to show the choose emp
     */
    LayoutUtilities.CustomDialog dialog;

    /**
     * Employees the member can write to, keyed by fk_numFuncionario. Each fetch starts it empty
     * and refills it from allClientManager, so a key appears at most once.
     */
    HashMap<Integer, Recipient> recipientList;
    /**
     * Null until setFilters first runs. While it is null, requests fall back to notification types
     * 1, 2 and 4 and to archived "0".
     */
    private ArrayList<Filter> filterArrayList;
    /**
     * Rows per request (25). pageOffset is the first row of the page most recently requested,
     * derived from page.
     */
    int pageSize = 25, pageOffset;
    /**
     * Number of the last page requested; null means nothing has been loaded yet. filter() resets
     * it to null so that the next load starts again at page 1.
     */
    Integer page;
    int totalPages = 1;
    /**
     * lastPage stops scroll-triggered loads once a response returns fewer than pageSize rows.
     * isLoadingMoreItems keeps the scroll listeners from starting a second request while one is
     * running.
     */
    boolean lastPage = false, isLoadingMoreItems = false;
    private boolean hasManagers = true;
    /**
     * Static flags, so they are shared by every instance. firstTime swallows the first update or
     * updateAlways call. notUpdateAlways, set by update or filter, makes the next updateAlways
     * skip a duplicate reload.
     */
    static boolean firstTime = true;
    static boolean notUpdateAlways;
    /**
     * filters holds the latest filter definitions sent by the server. allClientManager stays null
     * until a response includes it, and the add-new button does nothing before then.
     */
    JSONArray filters = new JSONArray(), allClientManager;
    private String numSocio;
    public String clientManager;
    VirtualGymSendNewNotificationFragment virtualGymSendNewNotificationFragment;
    /**
     * Set by update2. When a fetched row has this id, its data is handed to the waiting
     * conversation fragment, and both fields are then cleared so this happens only once.
     */
    Integer id_funcionarios_mensagensToCheck, statusToReload;
    private Notification itemToReload;
    /**
     * Either "", "subject" or "numOrName". The empty value means no search type has been picked
     * yet, and the value doubles as the JSON key for the search text.
     */
    String textSearchType = "";
    /**
     * Archive and read-state choices taken from filters 3 and 4. getAllNotifications resets them
     * to false before each request and sets them again from the current filter items.
     */
    boolean archivedBol;
    boolean nonArchivedBol;
    /**
     * Counters for a batch delete. nToDelete is the number of requests still awaited, and
     * nWithStatusUnRead counts deleted conversations that were unread.
     */
    int nWithStatusUnRead, nToDelete;
    /**
     * Parallel lists rebuilt from recipientList on each response. Index 0 always holds the prompt
     * text with id 0, so a size above 1 means at least one recipient exists.
     */
    ArrayList<Integer> idList;
    ArrayList<String> descList;
    /**
     * Set in onCreateView and onResume and cleared in onDetach, so it is null whenever the
     * fragment is detached.
     */
    public static VirtualGymListNotificationsFragment virtualGymListNotificationsFragment;
    /**
     * Guard that makes getAllNotifications return at once while a request is already running.
     * Every exit from the response handlers must reset it, or no later load would ever start.
     */
    boolean getAllNotifications_isRunning = false;

    /**
     * Read-state choices from filter 4. lidas comes from item 1 and naoLidas from item 2, and only
     * one of them being set adds statusLeitura to the request.
     */
    boolean  lidas, naoLidas;

    public VirtualGymListNotificationsFragment() {

    }


    /**
     * Binds the layout's views and the top-bar listeners for delete mode, select-all, confirming a
     * delete and adding a new message. mainActivity must already be set, because the prefs lookup
     * and every string below go through it.
     */
    public void importarAssets(View view) {
        /**
         * ProgressBar
         */
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        /**
         * Prefs
         */
        prefs = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE);

        /**
         * Views
         */
        listNotifications = (RecyclerView) view.findViewById(R.id.listNotifications);

        // Spinner shown while a page is loading. It is hidden again by every response path of
        // getAllNotifications.
        progressBarAddMoreItems = (ProgressBar) view
                .findViewById(R.id.progressBarAddMoreItems);
        imageViewFilter = (ImageView) view.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = (ImageView) view
                .findViewById(R.id.imageViewFilterAtive);
        imageViewDelete = (ImageView) view.findViewById(R.id.imageViewDelete);
        imageViewSearch = (ImageView) view.findViewById(R.id.imageViewSearch);
        editTextSearch = (EditText) view.findViewById(R.id.editTextSearch);
        editTextSearch2 = (EditText) view.findViewById(R.id.editTextSearch2);
        imageViewAddNew = (ImageView) view.findViewById(R.id.imageViewAddNew);
        viewShadow = (View) view.findViewById(R.id.viewShadow);
        textViewCancelDelete = (TextView) view.findViewById(R.id.textViewCancelDelete);
        relativeLayoutNoGoal = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoGoal);
        textViewCancelSelectAll = (TextView) view.findViewById(R.id.textViewCancelSelectAll);
        imageViewClearText = (ImageView) view.findViewById(R.id.imageViewClearText);
        linearLayoutApply = (LinearLayout) view.findViewById(R.id.linearLayoutApply);
        view.findViewById(R.id.buttonSendNotification).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.textViewNoGoals)).setText(R.string.not_notification_label);

        buttonApply = (Button) view.findViewById(R.id.buttonApply);

        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        int screenHeight = r.bottom;

        // Enters delete mode: the search, filter, delete and add controls are hidden, and the
        // cancel link, shadow and Apply bar are shown.
        imageViewDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Run first so that Apply starts enabled only if some row is already marked.
                    // Cancelling clears every mark, so Apply normally starts disabled.
                    checkIfCanDelete();
                    // This flag makes rows draw smaller avatars with a check mark, makes a tap
                    // toggle a row's selection instead of opening it, and stops the
                    // pull-to-refresh reload.
                    adapter.canMakeDeleteRequest = true;
                    editTextSearch.setVisibility(View.INVISIBLE);
                    imageViewSearch.setVisibility(View.INVISIBLE);
                    imageViewFilter.setVisibility(View.INVISIBLE);
                    imageViewFilterAtive.setVisibility(View.INVISIBLE);
                    imageViewDelete.setVisibility(View.INVISIBLE);
                    imageViewAddNew.setVisibility(View.INVISIBLE);
                    textViewCancelDelete.setVisibility(View.VISIBLE);
                    textViewCancelSelectAll.setVisibility(View.INVISIBLE);
                    viewShadow.setVisibility(View.VISIBLE);
                    linearLayoutApply.setVisibility(View.VISIBLE);
                    if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
                    }
                    // Rebinds every row so the delete-mode layout is applied at once.
                    notifyDataSetChangedSafe();
                    mainActivity.changeTitle(mainActivity.getSafeString(R.string.delete_notification));
                } catch (Exception e){}
            }
        });
        mainActivity.getTitleAux();

        // Leaves delete mode and restores the normal controls. The filter-active icon reads the
        // Filter objects, so this relies on setFilters having built them.
        textViewCancelDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.canMakeDeleteRequest = false;

                editTextSearch.setVisibility(View.VISIBLE);
                imageViewSearch.setVisibility(View.VISIBLE);
                imageViewFilter.setVisibility(View.VISIBLE);
                imageViewFilterAtive.setVisibility(checkIfFilterActive() ? View.VISIBLE : View.GONE);
                imageViewDelete.setVisibility(View.VISIBLE);
                imageViewAddNew.setVisibility(View.VISIBLE);
                textViewCancelDelete.setVisibility(View.INVISIBLE);
                textViewCancelSelectAll.setVisibility(View.INVISIBLE);
                viewShadow.setVisibility(View.INVISIBLE);
                linearLayoutApply.setVisibility(View.GONE);
                if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                    MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
                }

                // Clears every selection so that the next delete mode starts with nothing marked.
                for (Notification notification:notificacoesFiltered){ notification.toDelete = false;}
                notifyDataSetChangedSafe();
                mainActivity.changeTitle(MenuTitles.title_Notifications);
            }
        });

        // Toggles between selecting every row and selecting none. The label text itself records
        // which action comes next.
        textViewCancelSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Boolean selectAllBol = true;

                    // The selection is cleared only when the label currently reads the
                    // remove_selected text; any other text selects every row. For example, a label
                    // reading selecionar_tudo sets every toDelete to true and changes the label to
                    // remove_selected.
                    if (!textViewCancelSelectAll.getText().toString().equals(mainActivity.getSafeString(R.string.selecionar_tudo)) && textViewCancelSelectAll.getText().toString().equals(mainActivity.getSafeString(R.string.remove_selected)))
                        selectAllBol = false;
                    else
                        selectAllBol = true;

                textViewCancelSelectAll.setText(selectAllBol?mainActivity.getSafeString(R.string.remove_selected):mainActivity.getSafeString(R.string.selecionar_tudo));

                for (Notification notification:notificacoesFiltered){ notification.toDelete = selectAllBol;}

                notifyDataSetChangedSafe();
            }

        });

        // Asks for confirmation before deleting. The text, background and listener lists are
        // parallel, so the entry at each index describes one button.
        buttonApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<String> textOptions = new ArrayList<>();
                textOptions.add(mainActivity.getSafeString(R.string.delete_plan_label));
                textOptions.add(mainActivity.getSafeString(R.string.cancel));
                ArrayList<Integer> ids = new ArrayList<>();
                ids.add(R.drawable.solid_button_background_red);
                ids.add(R.drawable.solid_button_background_black);
                ArrayList<View.OnClickListener> onClickList = new ArrayList<>();
                onClickList.add(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Every selected row is counted before any request starts, because each
                        // response decrements nToDelete and the one that brings it to zero starts
                        // the reload. For example, with 3 selected the count starts at 3 and the
                        // third response to arrive reloads the list.
                        if (adapter.canMakeDeleteRequest) {
                            nWithStatusUnRead = 0;
                            nToDelete = 0;
                            for (Notification notification:notificacoesFiltered) if (notification.toDelete) nToDelete++;
                            for (Notification notification:notificacoesFiltered) {
                                if (notification.toDelete) {
                                    makeDeleteConversationRequest(notification);
                                }
                            }
                        }
                        // Leaves delete mode and clears the toDelete flags. This comes after the
                        // loop, because the loop reads those flags to choose which rows to delete.
                        textViewCancelDelete.performClick();
                        dialog.hideDialog();
                    }
                });
                onClickList.add(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.hideDialog();
                        }
                    }
                });
                dialog = new LayoutUtilities.CustomDialog(
                        mainActivity,
                        mainActivity.getSafeString(R.string.eliminate_multiple_consersation_confirmation_dialog_title),
                        mainActivity.getSafeString(R.string.eliminate_multiple_consersation_confirmation_dialog_message),
                        textOptions, ids, onClickList);
                dialog.showDialog();
            }
        });



        // Opens the new-message screen. It does nothing until a response has filled
        // allClientManager, because the new-message screen is given that list.
        imageViewAddNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (allClientManager != null) goToDetails(null, null);
            }
        });
    }

    /**
     * When true, the clear-text button shows its rotated add icon, and tapping it closes the
     * search instead of only erasing the text. goToDetails sets it, and any text change clears it.
     */
    private Boolean forceCloseButton = false;
    /**
     * Opens a conversation screen. With a notification, it passes that conversation's ids, subject
     * and read state and marks the row read locally. With null, it opens an empty new message and
     * passes the full recipient list.
     */
    private void goToDetails(Notification notificacao, Integer position) {
        // On the first navigation after the text last changed, the clear-text icon switches to its
        // close form and focus leaves the search box.
        if(!forceCloseButton){
            forceCloseButton = true;
            setClearTextButton();
            editTextSearch.clearFocus();
            editTextSearch2.requestFocus();
        }
        Fragment fr = new VirtualGymSendNewNotificationFragment();
        Bundle args = new Bundle();
        if (notificacao != null) {
            String title;
            args.putString("ultimaAlteracaoFotoProf", notificacao.ultimaAlteracaoFotoProf);
            args.putString("fk_idFuncionarioMensagens", notificacao.id_funcionarios_mensagens);
            args.putString("fk_idFuncionarioMensagensAssunto", notificacao.fk_idFuncionarioMensagensAssunto);
            args.putString("fk_idGrupoNotificacoes", notificacao.fk_idGrupoNotificacoes);
            args.putInt("type", notificacao.type);
            args.putString("assunto", notificacao.assunto);
            args.putString("statusLeitura", notificacao.statusLeitura);
            // The server sends missing employee numbers as the text "null". With no employee
            // sender, the other party is the destination employee; otherwise it is the sender.
            // That party's nickname becomes the screen title.
            if (notificacao.numFuncionarioRemetente.equals("null")) {
                args.putString("nickname", notificacao.nicknameDestino);
                args.putString("clientManagerNum", notificacao.numFuncionarioDestino);
                title = notificacao.nicknameDestino;
            } else {
                args.putString("nickname", notificacao.nicknameRemetente);
                args.putString("clientManagerNum", notificacao.numFuncionarioRemetente);
                title = notificacao.nicknameRemetente;
            }
            args.putString("clientManager", clientManager);

            // The row is marked read locally as it is opened. Only that row is rebound, and only
            // when its position is known.
            notificacao.statusLeitura = "1";
            if(position != null && adapter!=null) adapter.notifyItemChanged(position);
            fr.setArguments(args);
            mainActivity.changeFragment(title, false, fr);
        }else{
            args.putString("allClientManager", allClientManager.toString());
            args.putBoolean("fromNotifications", true);
            fr.setArguments(args);
            mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, fr);
        }
    }
    /**
     * Counts the selected rows and enables Apply, with the active background, only when at least
     * one row is selected.
     */
    private void checkIfCanDelete() {
        int nCheckbox = 0;

        for (Notification notification:notificacoesFiltered)
            if (notification.toDelete) nCheckbox++;
        Boolean canDeleteBol = nCheckbox > 0 ? true : false;
        buttonApply.setBackgroundResource(canDeleteBol ? R.drawable.custom_buttom_background : R.drawable.custom_buttom_background_deactive);
        buttonApply.setEnabled(canDeleteBol);

    }


    /**
     * Order matters: mainActivity is set before importarAssets uses it, and numSocio is read from
     * prefs before the first request, which sends it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_notifications_new, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(view);
        setSearchHint();
        clientManager = "";
        numSocio = prefs.getString("numSocio", "");
        virtualGymListNotificationsFragment = this;
        getAllNotifications(false);
        return view;
    }

    /**
     * Picks the search box hint from the chosen search type; with no type chosen the hint is
     * empty.
     */
    private void setSearchHint() {
        if(textSearchType.equals("subject"))editTextSearch.setHint(R.string.pesquisar_por_assunto_res);
        else if(textSearchType.equals("numOrName"))editTextSearch.setHint(R.string.pesquisar_por_nome_res);
        else editTextSearch.setHint("");
    }

    /**
     * Builds the Filter objects from the server's JSON the first time only, while options is still
     * null. After that, later responses do not rebuild them, so the user's selections survive
     * reloads. Each entry carries id, desc, type, order and listOptions, whose items carry id,
     * desc and selected. Entries with an unknown id are ignored.
     */
    private void setFilters() {
        if(filterArrayList == null) filterArrayList = new ArrayList<>();
        if(options==null) {
            for (int i = 0; i < filters.length(); i++) {
                try {
                    JSONArray listOptions;
                    JSONObject filterJson;
                    int id;
                    // A JSONException in one entry skips that filter only, and the loop goes on to
                    // the next entry.
                    filterJson = filters.getJSONObject(i);
                    listOptions = filterJson.getJSONArray("listOptions");
                    id = filterJson.getInt("id");
                    ArrayList<FilterItem> filterItems = new ArrayList<>();
                    for (int j = 0; j < listOptions.length(); j++) {
                        JSONObject optionJson = listOptions.getJSONObject(j);
                        filterItems.add(new FilterItem(optionJson.getInt("id"), optionJson.getString("desc"), optionJson.getBoolean("selected")));
                    }
                    if (id == 1) {
                        options = new Filter(id, filterJson.getString("desc"), filterJson.getInt("type"), filterItems, filterJson.getInt("order"));
                        filterArrayList.add(options);
                    } else if (id == 2) {
                        date = new Filter(id, filterJson.getString("desc"), filterJson.getInt("type"), filterItems, filterJson.getInt("order"));
                        filterArrayList.add(date);
                    } else if (id == 3) {
                        archived = new Filter(id, filterJson.getString("desc"), filterJson.getInt("type"), filterItems, filterJson.getInt("order"));
                        filterArrayList.add(archived);
                    } else if (id == 4) {
                        state = new Filter(id, filterJson.getString("desc"), filterJson.getInt("type"), filterItems, filterJson.getInt("order"));
                        filterArrayList.add(state);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sorted on every call, using Filter's natural ordering.
        Collections.sort(filterArrayList);
    }

    /**
     * Reload requested from outside. The first call only clears firstTime. Later calls re-fetch
     * all loaded pages without the spinner and set notUpdateAlways, so that an updateAlways that
     * follows does not fetch a second time.
     */
    @Override
    public void update() {
        editTextSearch.clearFocus();
        editTextSearch2.requestFocus();
        if (!firstTime) {
            notUpdateAlways = true;
            getAllNotifications(true, false);
        }
        firstTime = false;
    }
    /**
     * Reload run unless this is the first call or a reload has just happened through update or
     * filter. It always clears notUpdateAlways, so only the one following call is skipped.
     */
    @Override
    public void updateAlways() {
        if (!firstTime && !notUpdateAlways) {
            getAllNotifications(true, false);
        }
        firstTime = false;
        notUpdateAlways = false;
    }

    /**
     * Reload that also feeds a waiting conversation fragment. The fragment and message id are
     * stored, and when the refreshed list contains that id the row's data is passed to the
     * fragment's processBundle. Unlike update, this does not change firstTime.
     */
    public void update2(VirtualGymSendNewNotificationFragment virtualGymSendNewNotificationFragment, int id_funcionarios_mensagensToCheck) {
        this.virtualGymSendNewNotificationFragment = virtualGymSendNewNotificationFragment;
        this.id_funcionarios_mensagensToCheck = id_funcionarios_mensagensToCheck;
        editTextSearch.clearFocus();
        editTextSearch2.requestFocus();
        if (!firstTime) {
            getAllNotifications(true);
        }
    }

    /**
     * Restarts the list from scratch for a new filter or search. Clearing page and notificacoes
     * makes the next load request page 1 at offset 0 into a fresh list. lastPage is cleared so
     * scrolling can page again.
     */
    @Override
    public void filter() {
        lastPage = false;
        imageViewFilterAtive.setVisibility(checkIfFilterActive() ? View.VISIBLE : View.GONE);
        imageViewFilterAtive.setTag("tag");
        page = null;
        notificacoes = null;
        notUpdateAlways = true;
        getAllNotifications(false);
    }

    /**
     * The filter is active when any item of the options, archived or state filters differs from
     * its original selection, or when the date filter holds a non-empty result. It dereferences
     * all four Filter fields, so it needs setFilters to have run.
     */
    private boolean checkIfFilterActive() {
        boolean filterActivae = false;
        for (FilterItem item : options.filterItems) {
            if (item.selectedOriginal != item.selected) {
                filterActivae = true;
            }
        }
        if (!filterActivae) {
            for (FilterItem item : archived.filterItems) {
                if (item.selectedOriginal != item.selected) {
                    filterActivae = true;
                }
            }
        }
        if (!filterActivae) {
            for (FilterItem item : state.filterItems) {
                if (item.selectedOriginal != item.selected) {
                    filterActivae = true;
                }
            }
        }
        return filterActivae || date.filterResult != null && !date.filterResult.equals("") ? true : filterActivae;
    }

    /**
     * Shorthand that always shows the bottom spinner.
     */
    private void getAllNotifications(final boolean scrolled) {
        getAllNotifications(scrolled, true);
    }
    
    /**
     * Static lookup that fetches the first 25 unarchived notifications of types 1, 2 and 4 for the
     * stored member number. It opens the conversation matching mainActivity.messageToRead or
     * messageToReadAssunto. The result is not put into any list; it only finds and opens that
     * conversation.
     */
    public static void getAllNotificationsForNotifications(final MainActivity mainActivity) {
        LayoutUtilities.CustomProgressDialog.getInstance().showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        JSONObject json = new JSONObject();
        JSONArray notificationsType = new JSONArray();
        notificationsType.put(1);
        notificationsType.put(2);
        notificationsType.put(4);
        try {
            json.put("notificationTypes", notificationsType);
            json.put("archived", "0");
            json.put("limitOffset", 0);
            json.put("limitSize", 25);
            json.put("numSocio", mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("numSocio", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
        // The access token is read from prefs again before each request, so a token saved since
        // the last request is picked up.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPushNotifications.php?method=getAllClientNotificationsWithFilters", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody, StandardCharsets.UTF_8);
                JSONArray getAllClientNotifications;
                LayoutUtilities.CustomProgressDialog.getInstance().hideProgress();
                try {
                    JSONObject json = new JSONObject(response);
                    getAllClientNotifications = new JSONObject(response).getJSONArray("getAllNotificationsOfClient");
                    for (int i = 0; i < getAllClientNotifications.length(); i++) {
                        JSONObject element = getAllClientNotifications.getJSONObject(i);
                        // Any read status other than "1" is stored as "0", so the rest of the code
                        // only ever compares against those two values.
                        String statusLeitura = element.getString("statusLeitura").equals("1") ? "1" : "0";
                        VirtualGymListNotificationsFragment.Notification notification
                                = new VirtualGymListNotificationsFragment.Notification(element.getString("id_funcionarios_mensagens"),
                                !element.getString("fk_idGrupoNotificacoes").equals("null") ? element.getString("fk_idGrupoNotificacoes"): "0",  element.getString("data_registo"),
                                element.getString("numFuncionarioRemetente"),
                                element.getString("nicknameRemetente"),
                                element.getString("numFuncionarioDestino"),
                                element.getString("nicknameDestino"),
                                element.getString("numSocioRemetente"),
                                element.getString("nomeSocioRemetente"),
                                element.getString("numSocioDestino"),
                                element.getString("nomeSocioDestino"),
                                statusLeitura,
                                element.getString("fk_idFuncionarioMensagensAssunto"),
                                element.getString("assunto"),
                                element.getString("countMensagens"),
                                element.getString("countMensagensNaoLidas"),
                                element.getInt("type"));
                        if(element.has("ultimaAlteracaoFotoProf"))
                            notification.ultimaAlteracaoFotoProf = element.getString("ultimaAlteracaoFotoProf");

                        // A match on either the message id or the subject id opens that
                        // conversation.
                        if((mainActivity.messageToRead != null && mainActivity.messageToRead.equals(element.getString("id_funcionarios_mensagens"))) ||
                                (mainActivity.messageToReadAssunto != null && mainActivity.messageToReadAssunto.equals(element.getString("fk_idFuncionarioMensagensAssunto")))) {
                            Fragment fr = new VirtualGymSendNewNotificationFragment();
                            Bundle args = new Bundle();
                            String title;
                            args.putString("ultimaAlteracaoFotoProf", notification.ultimaAlteracaoFotoProf);
                            args.putString("fk_idFuncionarioMensagens", notification.id_funcionarios_mensagens);
                            args.putString("fk_idFuncionarioMensagensAssunto", notification.fk_idFuncionarioMensagensAssunto);
                            args.putString("fk_idGrupoNotificacoes", notification.fk_idGrupoNotificacoes);
                            args.putInt("type", notification.type);
                            args.putString("assunto", notification.assunto);
                            args.putString("statusLeitura", notification.statusLeitura);
                            if (notification.numFuncionarioRemetente.equals("null")) {
                                args.putString("nickname", notification.nicknameDestino);
                                args.putString("clientManagerNum", notification.numFuncionarioDestino);
                                title = notification.nicknameDestino;
                            } else {
                                args.putString("nickname", notification.nicknameRemetente);
                                args.putString("clientManagerNum", notification.numFuncionarioRemetente);
                                title = notification.nicknameRemetente;
                            }
                            args.putString("clientManager", "");

                            notification.statusLeitura = "1";
                            fr.setArguments(args);
                            mainActivity.changeFragment(title, false, fr);
                            // The pending targets are cleared once one is opened, so later rows
                            // and later fetches cannot open it again.
                            mainActivity.messageToRead = null;
                            mainActivity.messageToReadAssunto = null;

                        }

                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failed request hides the progress dialog and shows a no-communication dialog.
                LayoutUtilities.CustomProgressDialog.getInstance().hideProgress();
                LayoutUtilities.CustomDialog d = new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message));
                d.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                d.showDialog();
            }
        });
    }

    /**
     * Builds the request from the search text, the filters and the paging state, posts it, and on
     * success rebuilds the recipients and filters and appends or replaces the rows. scrolled=true
     * re-fetches every page loaded so far from offset 0 into a new list. scrolled=false fetches
     * the next page and appends it to the existing list.
     */
    public void getAllNotifications(final boolean scrolled, boolean showProgresseBar) {
        if (getAllNotifications_isRunning) return;
        getAllNotifications_isRunning = true;
        recipientList = new HashMap<>();
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE);
        isLoadingMoreItems = true;

        // The horizontal padding is captured now so that the response handlers can restore it with
        // zero top and bottom padding.
        int paddingLeft = listNotifications.getPaddingLeft();
        int paddingRight = listNotifications.getPaddingRight();

        // Fetching the next page keeps the existing list and disables the view meanwhile. A
        // refresh, or a first load with no list, starts a new list.
        if (!scrolled && notificacoes != null) {
            listNotifications.setEnabled(false);
        } else {
            notificacoes = new ArrayList<>();
        }
        if (showProgresseBar) {
            progressBarAddMoreItems.setVisibility(View.VISIBLE);
        }

        JSONObject json = new JSONObject();
        JSONArray notificationsType = new JSONArray();
        // Reset here because the filter loop below sets these flags only for selected items.
        archivedBol = nonArchivedBol = lidas = naoLidas = false;
        try {

            // The search text goes under the key held in textSearchType, which is "subject" or
            // "numOrName" once a type has been picked.
            if (editTextSearch.getText().toString().length() != 0)
                json.put(textSearchType, editTextSearch.getText().toString());
            // Before the server has supplied any filters, the request asks for types 1, 2 and 4
            // and unarchived rows only.
            if (filterArrayList == null) {
                notificationsType.put(1);
                notificationsType.put(2);
                notificationsType.put(4);
                json.put("notificationTypes", notificationsType);
                json.put("archived", "0");
            } else {

                // Filter 1 adds each selected item id as a notification type. Filter 3 maps item 1
                // to archivedBol and item 2 to nonArchivedBol. Filter 4 maps item 1 to lidas and
                // item 2 to naoLidas.
                for (Filter filter : filterArrayList) {
                    for (FilterItem item : filter.filterItems) {
                        if (filter.id == 1 && item.selected) {
                            notificationsType.put(item.id);
                        }

                        if (filter.id == 3 && item.selected && item.id == 1) {
                            archivedBol = true;
                        } else if (filter.id == 3 && item.selected && item.id == 2) {
                            nonArchivedBol = true;
                        }

                        if (filter.id == 4 && item.selected && item.id == 1) {
                            lidas = true;
                        } else if (filter.id == 4 && item.selected && item.id == 2) {
                            naoLidas = true;
                        }
                    }
                    // The date filter result is read by removing the "dateFilter=1?" prefix and
                    // splitting on "##". For example, "dateFilter=1?X##Y" becomes dataInicio X and
                    // dataFim Y. A result that does not split into exactly two parts adds no
                    // dates.
                    if (filter.id == 2 && !filter.filterResult.equals("")) {
                        String resultsString = filter.filterResult.replace("dateFilter=1?", "");
                        String[] results = resultsString.split("##");
                        if (results.length == 2) {
                            JSONObject temp = new JSONObject();
                            temp.put("dataFim", results[1]);
                            temp.put("dataInicio", results[0]);
                            json.put("dates", temp);
                        }
                    }
                }

                // Selecting no type behaves like selecting them all: every item id of filter 1 is
                // sent.
                if (notificationsType.length() == 0) {
                    for (Filter filter : filterArrayList) {
                        for (FilterItem item : filter.filterItems) {
                            if (filter.id == 1) {
                                notificationsType.put(item.id);
                            }
                        }
                    }
                }

                json.put("notificationTypes", notificationsType);

                // archived is sent only when exactly one of the two archive choices is selected.
                // With both or neither selected the key is left out; the read-state key below
                // follows the same rule.
                if (archivedBol && !nonArchivedBol) {
                    json.put("archived", "1");
                } else if (!archivedBol && nonArchivedBol) {
                    json.put("archived", "0");
                }

                if (lidas && !naoLidas) {
                    json.put("statusLeitura", "1");
                } else if (!lidas && naoLidas) {
                    json.put("statusLeitura", "0");
                }
            }

            // A refresh covers every page loaded so far in one request. For example, with page 3
            // it asks for 75 rows from offset 0. page must already have been set by an earlier
            // page load.
            if (scrolled) {
                int limitSize = pageSize*page;
                json.put("limitOffset", 0);
                json.put("limitSize", limitSize);
            } else {
                // Advances the page and derives the offset. For example, page 2 gives offset 25
                // with size 25.
                if (page == null) {
                    page = 1;
                } else {
                    page++;
                }
                pageOffset = (page - 1) * pageSize;
                json.put("limitOffset", pageOffset);
                json.put("limitSize", pageSize);
            }

            json.put("numSocio", numSocio);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPushNotifications.php?method=getAllClientNotificationsWithFilters", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody, StandardCharsets.UTF_8);
                JSONArray getAllClientNotifications;
                try {
                    JSONObject json = new JSONObject(response);
                    // Recipients are de-duplicated by employee number. A repeat entry for an
                    // employee already in the list only overwrites that recipient's area when its
                    // fk_idAreaResponsavel equals 3.
                    if (json.has("allClientManager")) {

                        allClientManager = json.getJSONArray("allClientManager");
                        for (int i = 0; i < allClientManager.length(); i++) {
                            JSONObject e = (JSONObject) allClientManager.get(i);
                            Integer id = e.getInt("fk_numFuncionario");
                            if (recipientList.containsKey(id)) {
                                if(e.getInt("fk_idAreaResponsavel") == 3){
                                    recipientList.get(id).fk_idAreaResponsavel = e.getInt("fk_idAreaResponsavel");
                                    recipientList.get(id).areaResponsabilidade = e.getString("areaResponsabilidade");
                                }
                            } else {
                                recipientList.put(id, new Recipient(id, e.getString("nickname"), e.getInt("fk_idAreaResponsavel"), e.getString("areaResponsabilidade")));
                            }
                        }
                    }
                    // Rebuilt on every response. The first entry is the choose-employee prompt
                    // with id 0, and each recipient then adds "nickname - (area)" with its
                    // employee number.
                    descList = new ArrayList<>();
                    idList = new ArrayList<>();
                    descList.add(mainActivity.getSafeString(R.string.choose_emp_dialog_title2));
                    idList.add(0);
                    for(Recipient recipient:recipientList.values()){
                        descList.add(String.valueOf(recipient.nickname) + " - (" + recipient.areaResponsabilidade  + ")");
                        idList.add(recipient.fk_numFuncionario);
                    }



                    // The options menu is invalidated so that it is rebuilt with the new
                    // hasManagers value.
                    hasManagers = descList.size() > 1;
                    if(mainActivity != null) mainActivity.invalidateOptionsMenu();
                    // A zero success flag shows an error dialog and returns early. The loading
                    // flags, spinner, list state and guard are reset here because the shared
                    // cleanup at the end of this handler is skipped.
                    int success = Integer.parseInt(json.getString("successGetAllNotificationsOfClient"));
                    if (success == 0) {
                        customProgres.hideProgress();
                        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(
                                mainActivity,
                                mainActivity.getSafeString(R.string.no_notifications_error_dialog_title),
                                mainActivity.getSafeString(R.string.no_notifications_error_dialog_message));

                        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        dialog.showDialog();
                        isLoadingMoreItems = false;
                        searchClicked = false;
                        progressBarAddMoreItems.setVisibility(View.GONE);
                        listNotifications.setEnabled(true);
                        getAllNotifications_isRunning = false;
                        return;
                    }

                    // A response without filters keeps the previous definitions. setFilters only
                    // builds the Filter objects on its first run anyway.
                    if (json.has("filters")) filters = json.getJSONArray("filters");

                    setFilters();

                    getAllClientNotifications = new JSONObject(response).getJSONArray("getAllNotificationsOfClient");
                    SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym",
                            Context.MODE_PRIVATE);
                    // A short page means the server has no more rows. For example, asking for 25
                    // and getting 10 sets lastPage, which stops onScrolled from asking again.
                    if (getAllClientNotifications.length() < pageSize) {
                        lastPage = true;
                    }
                    String statusLeitura;

                    for (int i = 0; i < getAllClientNotifications.length(); i++) {

                        JSONObject element = getAllClientNotifications.getJSONObject(i);
                        statusLeitura = element.getString("statusLeitura").equals("1") ? "1" : "0";
                        VirtualGymListNotificationsFragment.Notification notification
                                = new VirtualGymListNotificationsFragment.Notification(element.getString("id_funcionarios_mensagens"),
                                element.getString("fk_idGrupoNotificacoes").equals("null") ? "0" : element.getString("fk_idGrupoNotificacoes"),  element.getString("data_registo"),
                                element.getString("numFuncionarioRemetente"),
                                element.getString("nicknameRemetente"),
                                element.getString("numFuncionarioDestino"),
                                element.getString("nicknameDestino"),
                                element.getString("numSocioRemetente"),
                                element.getString("nomeSocioRemetente"),
                                element.getString("numSocioDestino"),
                                element.getString("nomeSocioDestino"),
                                statusLeitura,
                                element.getString("fk_idFuncionarioMensagensAssunto"),
                                element.getString("assunto"),
                                element.getString("countMensagens"),
                                element.getString("countMensagensNaoLidas"),
                                element.getInt("type"));
                        if(element.has("ultimaAlteracaoFotoProf"))
                            notification.ultimaAlteracaoFotoProf = element.getString("ultimaAlteracaoFotoProf");

                        // The id from update2 is compared with the row's integer id. On a match,
                        // the conversation's data is passed to the waiting fragment and both
                        // fields are cleared so it is fed only once.
                        if(id_funcionarios_mensagensToCheck != null && virtualGymSendNewNotificationFragment != null && id_funcionarios_mensagensToCheck.equals(element.getInt("id_funcionarios_mensagens"))){
                            Bundle args = new Bundle();
                            String title;
                            args.putString("fk_idFuncionarioMensagens", notification.id_funcionarios_mensagens);
                            args.putString("fk_idFuncionarioMensagensAssunto", notification.fk_idFuncionarioMensagensAssunto);
                            args.putString("fk_idGrupoNotificacoes", notification.fk_idGrupoNotificacoes);
                            args.putInt("type", notification.type);
                            args.putString("assunto", notification.assunto);
                            args.putString("statusLeitura", notification.statusLeitura);
                            if(notification.numFuncionarioRemetente.equals("null")){
                                args.putString("nickname", notification.nicknameDestino);
                                args.putString("clientManagerNum", notification.numFuncionarioDestino);
                                title = notification.nicknameDestino;
                            } else {
                                args.putString("nickname", notification.nicknameRemetente);
                                args.putString("clientManagerNum", notification.numFuncionarioRemetente);
                                title = notification.nicknameRemetente;
                            }
                            args.putString("clientManager", clientManager);
                            virtualGymSendNewNotificationFragment.processBundle(args, true);
                            id_funcionarios_mensagensToCheck = null;
                            virtualGymSendNewNotificationFragment = null;
                        }
                        // Opens the conversation that was pending on mainActivity and then clears
                        // those fields, as the static lookup does.
                        if((mainActivity.messageToRead != null && mainActivity.messageToRead.equals(element.getString("id_funcionarios_mensagens"))) ||
                                (mainActivity.messageToReadAssunto != null && mainActivity.messageToReadAssunto.equals(element.getString("fk_idFuncionarioMensagensAssunto")))){
                            goToDetails(notification, null);
                            mainActivity.messageToRead = null;
                            mainActivity.messageToReadAssunto = null;
                        }

                        // Picks the name shown on the row. With neither employee number set it
                        // shows the short gym name constant. With only a destination employee it
                        // shows nicknameDestino, and otherwise nicknameRemetente, whatever
                        // countMensagens holds.
                        if (notification.numFuncionarioRemetente.equals("null") && notification.numFuncionarioDestino.equals("null")) {//sento e a propria gim

                            notification.firstLineName = Constants.GYM_NAME_SHORT;

                        } else if (notification.numFuncionarioRemetente.equals("null") && !notification.numFuncionarioDestino.equals("null")) { //Sendo remetene o cliente
                            if (notification.countMensagens.equals("0") || notification.countMensagens.equals("1")) { //Não tem nenhuma resposta ou acabou de enviar a primeira

                                    notification.firstLineName = notification.nicknameDestino;

                            } else {

                                notification.firstLineName = notification.nicknameDestino;

                            }

                        } else {
                            if (notification.countMensagens.equals("0") || notification.countMensagens.equals("1")) { //Não tem nenhuma resposta ou acabou de enviar a primeira

                                    notification.firstLineName = notification.nicknameRemetente;

                            } else {
                                notification.firstLineName = notification.nicknameRemetente;

                            }
                        }

                        // Archived state comes from archivedByClient. The constructor leaves
                        // arquivada at 0, so only the value 1 needs handling here.
                        if(element.getInt("archivedByClient") == 1){
                            notification.arquivada = 1;
                        }
                        if(notificacoes != null)
                            notificacoes.add(notification);
                    }
                    // setAdapter copies notificacoes into the adapter's list and refreshes or
                    // creates the adapter.
                    setAdapter();
                    customProgres.hideProgress();
                } catch (JSONException e) {
                    if(descList != null) hasManagers = descList.size() > 1;
                    if(mainActivity != null) mainActivity.invalidateOptionsMenu();
                    customProgres.hideProgress();
                    e.printStackTrace();
                }
                // Shared cleanup after a response: clears the loading flags, hides both spinners,
                // re-enables the list, restores the padding and releases the guard so that the
                // next load can start.
                isLoadingMoreItems = false;
                searchClicked = false;

                customProgres.hideProgress();
                progressBarAddMoreItems.setVisibility(View.GONE);
                listNotifications.setEnabled(true);
                listNotifications.setPadding(paddingLeft, 0, paddingRight, 0);
                getAllNotifications_isRunning = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network failure does the same cleanup as a response, then shows the
                // no-communication dialog. The list keeps whatever it held before the request.
                isLoadingMoreItems = false;
                searchClicked = false;
                customProgres.hideProgress();
                progressBarAddMoreItems.setVisibility(View.GONE);
                listNotifications.setEnabled(true);
                listNotifications.setPadding(paddingLeft, 0, paddingRight, 0);
                LayoutUtilities.CustomDialog d = new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity
                                .getSafeString(R.string.no_comunication_message));
                d.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                d.showDialog();
                getAllNotifications_isRunning = false;
            }
        });
    }

    /**
     * Stops any scroll first, then refills notificacoesFiltered in place from notificacoes. A null
     * notificacoes leaves it empty.
     */
    private void updateAdapterArray() {
        listNotifications.stopScroll();
        if(notificacoesFiltered == null) notificacoesFiltered = new ArrayList<>();
        notificacoesFiltered.clear();
        if(notificacoesFiltered != null && notificacoes != null) {
            notificacoesFiltered.addAll(notificacoes);
        }
    }
    /**
     * Every refresh goes through here, so the adapter's list is rebuilt from notificacoes before
     * any rebind.
     */
    private void notifyDataSetChangedSafe () {
        updateAdapterArray();
        if(adapter != null) adapter.notifyDataSetChanged();
    }
    /**
     * The first call creates the adapter and a vertical LinearLayoutManager. Later calls only
     * refresh the data. The empty-state layout is shown when no rows remain.
     */
    private void setAdapter() {
        if(adapter == null) {
            updateAdapterArray();
            adapter = new VirtualGymListNotificationsFragment.CustomAdapter();
            listNotifications.setAdapter(adapter);

            layoutManager = new LinearLayoutManager(mainActivity);
            listNotifications.setLayoutManager(layoutManager);
        } else {
            notifyDataSetChangedSafe ();
        }
        relativeLayoutNoGoal.setVisibility(notificacoesFiltered.size() == 0 ? View.VISIBLE : View.GONE);
        // The scroll listener, the add-button visibility and the swipe buttons are set up once, on
        // the first call, and isFirstTime then stays false.
        if(isFirstTime) {
            imageViewAddNew.setVisibility(recipientList.size() > 0 ? View.VISIBLE : View.GONE);
            listNotifications.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // A fling at the top of the list, while no load is running and delete mode is
                    // off, re-fetches every loaded page.
                    if (layoutManager.findFirstVisibleItemPosition() == 0
                            && newState == RecyclerView.SCROLL_STATE_SETTLING
                            && !isLoadingMoreItems && adapter != null && !adapter.canMakeDeleteRequest) {
                        getAllNotifications(true);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Requests the next page once the last visible row is the last row. For
                    // example, with rows 0 to 24 visible, the count is 25, which equals the total
                    // of 25, so page 2 is requested unless loading or on the last page.
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    int visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem + 1;
                    int totalItemCount = layoutManager.getItemCount();

                    if (firstVisibleItem == 0 && visibleItemCount == 0) {
                        return;
                    }
                    if (firstVisibleItem + visibleItemCount == totalItemCount
                            && !isLoadingMoreItems && !lastPage) {
                        getAllNotifications(false);
                    }
                }
            });
            setSwipeController();
            isFirstTime = false;

        }
        // When there is text and the close state is not forced, this only erases the text.
        // Otherwise it closes the search completely, forgets the search type and reloads from page
        // 1 through filter().
        imageViewClearText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(editTextSearch.length() > 0 && !forceCloseButton){
                    editTextSearch.setText("");
                }else{
                    editTextSearch.setText("");
                    colapseSearchBox();
                    textSearchType = "";
                    imageViewClearText.setVisibility(View.GONE);
                    setSearchHint();
                    hideKeyboard();
                    editTextSearch.clearFocus();
                    editTextSearch2.requestFocus();
                    filter();
                }
            }
        });

        // Enter runs the search once. searchClicked blocks further Enter presses until a response
        // or failure clears it.
        editTextSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int code, KeyEvent event) {
                if (code == KeyEvent.KEYCODE_ENTER) {
                    if (!searchClicked) {
                        searchClicked = true;
                        hideKeyboard();
                        filter();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        // Any edit leaves the forced close state and refreshes the clear-text icon.
        editTextSearch.addTextChangedListener(new TextWatcher () {

            @Override
            public void afterTextChanged(Editable s) {
                forceCloseButton = false;
                setClearTextButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });



        // Wraps the filter list as it stands at this call, and that wrapper is passed as a
        // Serializable argument to the filters screen.
        final FilterArrayList filterArrayList = new FilterArrayList(this.filterArrayList);
        imageViewFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Fragment frag = new VirtualGymFiltersFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("filterArrayList", filterArrayList);
                    frag.setArguments(args);
                    mainActivity.changeFragment(
                            mainActivity.getSafeString(R.string.filtros_exercise_albel),
                            false, frag);
                } catch (Exception e) {
                }
            }
        });

        // Expands the box when it gains focus, and also while a search is waiting for its
        // response.
        editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus || searchClicked){
                    expandSearchBox();
                }
            }
        });
    }

    /**
     * Hidden when there is no text and no search type. It shows the add icon turned 45 degrees
     * when the text is empty or the close state is forced, and the erase icon otherwise.
     */
    private void setClearTextButton() {
        if (editTextSearch.length() == 0 && textSearchType.equals("")) {
            imageViewClearText.setVisibility(View.GONE);
        } else {
            imageViewClearText.setVisibility(View.VISIBLE);
            if (editTextSearch.length() == 0 || forceCloseButton) {
                imageViewClearText.setRotation(45);
                imageViewClearText.setImageResource(R.drawable.add);
            } else {
                imageViewClearText.setRotation(0);
                imageViewClearText.setImageResource(R.drawable.apagar_110);
            }
        }
    }

    boolean searchClicked = false;
    boolean isFirstTime = true;
    /**
     * Widens the search box up to the filter icon. If no search type has been picked yet, the type
     * chooser opens at once, and the search icon then reopens the chooser.
     */
    private void expandSearchBox() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editTextSearch.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.addRule(RelativeLayout.LEFT_OF, R.id.imageViewFilter);
        if (textSearchType.equals("")) {
                selecteSearchType();
        } else {
            imageViewSearch.setImageResource(R.drawable.dropdown_down);
        }
        imageViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selecteSearchType();
            }
        });
        editTextSearch.setLayoutParams(params);
    }

    /**
     * Shrinks the box to 55dp. The search icon now takes focus away when the box is focused and
     * empty, and otherwise gives it focus.
     */
    private void colapseSearchBox() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editTextSearch.getLayoutParams();
        params.width = LayoutUtilities.dp2px(mainActivity, 55);
        params.removeRule(RelativeLayout.LEFT_OF);
        imageViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editTextSearch.hasFocus() && editTextSearch.getText().length() == 0){
                    editTextSearch.clearFocus();
                    editTextSearch2.requestFocus();
                }else {
                    editTextSearch2.clearFocus();
                    editTextSearch.requestFocus();
                }
            }
        });
        imageViewSearch.setImageResource(R.drawable.pesquisa);
        editTextSearch.setLayoutParams(params);
    }
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
    }
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
    }
    /**
     * Shows a bottom sheet with two search types whose text, icon and listener lists are parallel.
     * Dismissing it with no type picked closes and resets the search box.
     */
    private void selecteSearchType() {
        imageViewSearch.setImageResource(R.drawable.dropdown_up);
        CustomBottomDialog dialog = new CustomBottomDialog(mainActivity);
        dialog.setOnDismissListner(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(textSearchType.equals("")){
                    editTextSearch.setText("");
                    colapseSearchBox();
                    textSearchType = "";
                    setClearTextButton();
                    setSearchHint();
                    hideKeyboard();
                    editTextSearch.clearFocus();
                    editTextSearch2.requestFocus();
                }else{
                    imageViewSearch.setImageResource(R.drawable.dropdown_down);
                }

            }
        });
        List<String> textOptions = new ArrayList<>();
        textOptions.add(mainActivity.getSafeString(R.string.pesquisar_por_assunto));
        textOptions.add(mainActivity.getSafeString(R.string.pesquisar_por_nome));
        List<Integer> ids = new ArrayList<>();
        ids.add(R.drawable.pesquisa_assunto);
        ids.add(R.drawable.pesquisa_nome);
        List<View.OnClickListener> onClickList = new ArrayList<>();
        onClickList.add(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textSearchType = "subject";
                setClearTextButton();
                setSearchHint();
                dialog.dismissDialog();
                imageViewSearch.setImageResource(R.drawable.dropdown_down);
                // The keyboard is shown 500 ms later, giving the bottom sheet time to close before
                // the box takes input.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard();
                    }
                }, 500);
            }
        });
        onClickList.add(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textSearchType = "numOrName";
                setClearTextButton();
                setSearchHint();
                dialog.dismissDialog();
                imageViewSearch.setImageResource(R.drawable.dropdown_down);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard();
                    }
                }, 500);
            }
        });
        dialog.setUPDialog(textOptions, ids, onClickList);
        dialog.showDialog();
    }


    /**
     * Flips the read state: a row read as "1" is sent as 0, and any other value is sent as 1.
     */
    private void markAsUnReaded(final Notification notification) {
        if(notification.statusLeitura.equals("1")) changeReadedStatus(notification, 0);
        else changeReadedStatus(notification, 1);
    }

    /**
     * Sets the new read state locally before the request. If the server's success flag is not 1
     * the previous state is put back. If the response carries numberUnreadNotifications, the
     * global unread count and its display are updated.
     */
    private void changeReadedStatus(final Notification itemToProcess, final int newReadStatus) {
        JSONObject json = new JSONObject();
        try {
            json.put("fk_idFuncionarioMensagensAssunto", itemToProcess.fk_idFuncionarioMensagensAssunto);
            json.put("fk_idGrupoNotificacoes", itemToProcess.fk_idGrupoNotificacoes);
            json.put("intervenient", numSocio);
            json.put("intervenientType", 1);
            json.put("notificationType", itemToProcess.type);
            json.put("statusLeitura", newReadStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");

        // The local change comes before the request so the row redraws at once. A network failure
        // keeps this change.
        itemToProcess.statusLeitura = String.valueOf(newReadStatus);
        notifyDataSetChangedSafe ();
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPushNotifications.php?method=setNotificationAsReaded", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody, StandardCharsets.UTF_8);
                JSONObject json;



                try {
                    json = new JSONObject(response);
                    Integer success = json.getInt("successSetNotificationAsReaded");
                    if(json.has("numberUnreadNotifications")){
                        try {
                            MainActivity.numNotificacoes = Integer.parseInt(json.getString("numberUnreadNotifications"));
                            MainActivity.updateNumNotificacoes();
                        } catch (Exception e1) {}
                    }

                    if (success != 1) {
                        itemToProcess.statusLeitura = String.valueOf(newReadStatus == 0 ? 1 : 0);
                        notifyDataSetChangedSafe ();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();
            }
        });
    }
    /**
     * Sends one delete request per conversation. A subject id of "null" is sent as "0". Every
     * response path decrements nToDelete, and the one that reaches zero reloads the list from page
     * 1 through filter().
     */
    private void makeDeleteConversationRequest(final Notification conversa) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message),
                true);
        RequestParams params = new RequestParams();
        params.put("id_funcionarios_mensagens", conversa.id_funcionarios_mensagens);
        if (conversa.fk_idFuncionarioMensagensAssunto.equals("null")) {
            params.put("fk_idFuncionarioMensagensAssunto", "0");
        } else {
            params.put("fk_idFuncionarioMensagensAssunto", conversa.fk_idFuncionarioMensagensAssunto);
        }
        params.put("numSocio", numSocio);
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody, StandardCharsets.UTF_8);
                        try {
                            JSONObject json = new JSONObject(response);
                            int success = Integer.parseInt(json
                                    .getString("successDeleteAllNotificationOfClientOrEmployeeBySubject"));
                            // A zero success flag shows a toast but still counts this request as
                            // finished, so the batch can still end in a reload.
                            if (success == 0) {
                               customProgres.hideProgress();
                               Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.not_possivel_to_delete_conversation_toast_message) + "\n" + mainActivity.getSafeString(R.string.not_possivel_to_delete_conversation_toast_message2), Toast.LENGTH_LONG).show();
                                nToDelete--;
                                if(nToDelete == 0) {
                                    try {
                                        if(nWithStatusUnRead > 0) {
                                            MainActivity.numNotificacoes -= nWithStatusUnRead;
                                            MainActivity.updateNumNotificacoes();
                                        }
                                    } catch (Exception e1) {}
                                    filter();
                                }
                                return;
                            } else {
                                try {
                                    // Unread conversations are counted so that the global unread
                                    // count can be reduced when the batch ends.
                                    if(conversa.statusLeitura.equals("0")) nWithStatusUnRead++;
                                } catch (Exception e1) {}
                                nToDelete--;

                                if(nToDelete == 0) {
                                    try {
                                        if(conversa.statusLeitura.equals("0")) {
                                            MainActivity.numNotificacoes -= nWithStatusUnRead;
                                            MainActivity.updateNumNotificacoes();
                                        }
                                    } catch (Exception e1) {}
                                    filter();
                                    customProgres.hideProgress();
                                    Toast.makeText(mainActivity, R.string.success_delete_conversation, Toast.LENGTH_LONG).show();
                                }
                            }

                        } catch (JSONException e) {
                            // A malformed response also counts as finished, so the batch still
                            // ends in a reload and the progress dialog is hidden.
                            nToDelete--;
                            if(nToDelete == 0) {
                                filter();
                                customProgres.hideProgress();
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        nToDelete--;
                        if(nToDelete == 0) {
                            filter();
                            customProgres.hideProgress();
                        }
                    }
                });
    }


    public void archiveConversation(Notification conversa) {
            makeArchiveConversationRequest(conversa);

    }
    /**
     * Flips the archive state and sends it, changing the list first. The server's success flag
     * must be 1, otherwise the old state is put back and the row is removed or added again to
     * match.
     */
    private void makeArchiveConversationRequest(final Notification itemToProcess) {
        JSONObject json = new JSONObject();
        Integer newArcheivedStatus = 0;
        if(itemToProcess.arquivada == 1){
            newArcheivedStatus = 0;
        }else{
            newArcheivedStatus = 1;
        }
        try {
            json.put("fk_idFuncionarioMensagensAssunto", itemToProcess.fk_idFuncionarioMensagensAssunto);
            json.put("fk_idGrupoNotificacoes", itemToProcess.fk_idGrupoNotificacoes);
            json.put("intervenient", numSocio);
            json.put("intervenientType", 1);
            json.put("notificationType", itemToProcess.type);
            json.put("archived", newArcheivedStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
        itemToProcess.arquivada = newArcheivedStatus;
        // The row leaves the list when its new state is outside the current archive filter. With
        // neither archive choice selected, as before any filter is chosen, every change removes
        // it. With only archived chosen, unarchiving removes it.
        if(itemToProcess.arquivada == 1 ? !archivedBol : !nonArchivedBol ){
            notificacoes.remove(itemToProcess);
        }
        notifyDataSetChangedSafe ();
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        Integer finalNewArcheivedStatus = newArcheivedStatus;
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPushNotifications.php?method=updateArchiveStatus", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                customProgres.hideProgress();
                String response = new String(responseBody, StandardCharsets.UTF_8);
                JSONObject json;

                try {
                    json = new JSONObject(response);

                    int success = Integer.parseInt(json
                            .getString("successUpdateArchiveStatus"));
                    String message = "";
                    if(json.has("message")) message = json.getString("message");

                    if (success != 1) {
                        // Puts back the old state. If that state is still outside the current
                        // filter the row stays out; otherwise it is added back at the end of
                        // notificacoes.
                        itemToProcess.arquivada = finalNewArcheivedStatus == 1 ? 0 : 1;
                        if(itemToProcess.arquivada == 1 ? !archivedBol : !nonArchivedBol ){
                            notificacoes.remove(itemToProcess);
                        }else{
                            notificacoes.add(itemToProcess);
                        }

                        notifyDataSetChangedSafe ();
                    }
                } catch (Exception e) {
                    // Shown when the response cannot be read; the local change is kept.
                    Toast.makeText(mainActivity, "N\u00e3o foi poss\u00edvel arquivar a conversa.\nPor favor tente novamente!", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();
                Toast.makeText(mainActivity, "N\u00e3o foi poss\u00edvel arquivar a conversa.\nPor favor tente novamente!", Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Detaches any previous touch helper, scales the four swipe icons to 20dp, and builds a
     * SwipeHelper on the list. That helper gives each row a read-toggle button and an
     * archive-toggle button whose text and icon follow the row's current state.
     */
    private void setSwipeController(){
        try {
            if(itemTouchhelper != null) itemTouchhelper.attachToRecyclerView(null);
            Bitmap archive_new = BitmapFactory.decodeResource(getResources(), R.drawable.arquivar_new);
            Bitmap archive = Bitmap.createScaledBitmap(archive_new, LayoutUtilities.dp2px(mainActivity, 20), LayoutUtilities.dp2px(mainActivity, 20), false);

            Bitmap archive_not = BitmapFactory.decodeResource(getResources(), R.drawable.arquivar_not);
            Bitmap dearchive = Bitmap.createScaledBitmap(archive_not, LayoutUtilities.dp2px(mainActivity, 20), LayoutUtilities.dp2px(mainActivity, 20), false);

            Bitmap mark_unread2 = BitmapFactory.decodeResource(getResources(), R.drawable.por_ler);
            Bitmap mark_unread = Bitmap.createScaledBitmap(mark_unread2, LayoutUtilities.dp2px(mainActivity, 20), LayoutUtilities.dp2px(mainActivity, 20), false);

            Bitmap demark_unread2 = BitmapFactory.decodeResource(getResources(), R.drawable.ver_plano);
            Bitmap demark_unread = Bitmap.createScaledBitmap(demark_unread2, LayoutUtilities.dp2px(mainActivity, 20), LayoutUtilities.dp2px(mainActivity, 20), false);

            SwipeHelper swipeHelper = new SwipeHelper(mainActivity, listNotifications) {
                @Override
                public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<SwipeHelper.UnderlayButton> underlayButtons, final Integer position) {

                    try {
                        underlayButtons.add(new SwipeHelper.UnderlayButton(notificacoesFiltered.get(position).statusLeitura.equals("1") ? mainActivity.getSafeString(R.string.not_Read_label) : mainActivity.getSafeString(R.string.Read_label),
                                notificacoesFiltered.get(position).statusLeitura.equals("1") ? mark_unread : demark_unread,
                                ResourcesCompat.getColor(getResources(), R.color.hidden_button_color_2, null), new SwipeHelper.UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int pos) {

                                try {
                                    // Each button looks its row up by the position it receives
                                    // when clicked, so it acts on whatever row
                                    // notificacoesFiltered holds at that position then.
                                    markAsUnReaded(notificacoesFiltered.get(pos));
                                } catch (Exception e) {
                                }
                            }
                        }));
                        underlayButtons.add(new SwipeHelper.UnderlayButton(notificacoesFiltered.get(position).arquivada == 1 ? mainActivity.getSafeString(R.string.dearquive_label) : mainActivity.getSafeString(R.string.arquive_label),
                                notificacoesFiltered.get(position).arquivada == 1 ? dearchive : archive,
                                ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), new SwipeHelper.UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int pos) {

                                try {
                                    archiveConversation(notificacoesFiltered.get(pos));
                                } catch (Exception e) {
                                }
                            }
                        }));
                    } catch (Exception e) {}
                }
            };
        } catch (Exception e){}
    }

    /**
     * Holds the row views found once per inflated row, so rebinding does not search the layout
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        ImageView imageViewProf, imageViewNotificationType, imageViewExerciseFinalized;
        CardView cardView;
        TextView textViewProf, textViewSub, itemTextViewData, textViewNumberOfMessages;
        RelativeLayout relativeLayoutCardView;

        public ViewHolder(View view) {
            super(view);
            vi = view;
            imageViewProf = (ImageView) view.findViewById(R.id.imageViewProf);
            imageViewNotificationType = (ImageView) vi.findViewById(R.id.imageViewNotificationType);
            imageViewExerciseFinalized = (ImageView) vi
                    .findViewById(R.id.imageViewExerciseFinalized);
            textViewProf = (TextView) vi.findViewById(R.id.textViewProf);
            textViewSub = (TextView) vi.findViewById(R.id.textViewSub);
            itemTextViewData = (TextView) vi
                    .findViewById(R.id.itemTextViewData);
            cardView = (CardView) vi
                    .findViewById(R.id.cardView);
            relativeLayoutCardView = (RelativeLayout) vi.findViewById(R.id.relativeLayoutCardView);
            textViewNumberOfMessages = (TextView) vi.findViewById(R.id.textViewNumberOfMessages);
        }
    }

    /**
     * Binds rows from notificacoesFiltered. canMakeDeleteRequest switches rows between the normal
     * layout and the smaller delete-mode layout with check marks.
     */
    public class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        boolean canMakeDeleteRequest = false;
        Context context = mainActivity;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(mainActivity);
            View view = layoutInflater.inflate(R.layout.item_list_notification_new, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Notification item = notificacoesFiltered.get(position);
            Typeface regularTypeface = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
            Typeface heavyTypeface = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);
            // Rows read as "1" show the subject in grey with no badge. Unread rows show it in
            // black with the unread count badge, which shows "1" when the server sends "0".
            if(item.statusLeitura.equals("1")) {
                holder.textViewSub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                holder.textViewSub.setTypeface(heavyTypeface);
                holder.textViewSub.setTextColor(Color.parseColor("#6E6E6E"));
                holder.textViewNumberOfMessages.setVisibility(View.GONE);
            } else {
                holder.textViewSub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                holder.textViewSub.setTypeface(regularTypeface);
                holder.textViewSub.setTextColor(Color.parseColor("#000000"));
                holder.textViewNumberOfMessages.setVisibility(View.VISIBLE);
                if(item.countMensagensNaoLidas.equals("0")){
                    holder.textViewNumberOfMessages.setText("1");
                }else{
                    holder.textViewNumberOfMessages.setText(item.countMensagensNaoLidas);
                }
            }

            RelativeLayout.LayoutParams cardView = (RelativeLayout.LayoutParams) holder.cardView.getLayoutParams();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.relativeLayoutCardView.getLayoutParams();

            // Delete mode shrinks the avatar card to 34dp inside a 35dp frame with wider margins.
            // Normal mode uses a 50dp card in a 51dp frame with radius 25, half its width.
            if(canMakeDeleteRequest){
                cardView.height = LayoutUtilities.dp2px(mainActivity, 34);
                cardView.width = LayoutUtilities.dp2px(mainActivity, 34);
                layoutParams.height = LayoutUtilities.dp2px(mainActivity, 35);
                layoutParams.width = LayoutUtilities.dp2px(mainActivity, 35);
                layoutParams.topMargin = LayoutUtilities.dp2px(mainActivity, 24);
                layoutParams.bottomMargin = LayoutUtilities.dp2px(mainActivity, 24);
                layoutParams.leftMargin = LayoutUtilities.dp2px(mainActivity, 28);
                layoutParams.rightMargin = LayoutUtilities.dp2px(mainActivity, 28);
                holder.cardView.setRadius(LayoutUtilities.dp2px(mainActivity, 16));
            }else{
                cardView.height = LayoutUtilities.dp2px(mainActivity, 50);
                cardView.width = LayoutUtilities.dp2px(mainActivity, 50);
                layoutParams.height = LayoutUtilities.dp2px(mainActivity, 51);
                layoutParams.width = LayoutUtilities.dp2px(mainActivity, 51);
                layoutParams.topMargin = LayoutUtilities.dp2px(mainActivity, 16);
                layoutParams.bottomMargin = LayoutUtilities.dp2px(mainActivity, 16);
                layoutParams.leftMargin = LayoutUtilities.dp2px(mainActivity, 20);
                layoutParams.rightMargin = LayoutUtilities.dp2px(mainActivity, 20);
                holder.cardView.setRadius(LayoutUtilities.dp2px(mainActivity, 25));
            }
            holder.cardView.setLayoutParams(cardView);
            holder.relativeLayoutCardView.setLayoutParams(layoutParams);
            holder.cardView.setCardBackgroundColor(Color.TRANSPARENT);
            holder.cardView.setCardElevation(0);
            // The check mark shows only when delete mode is on and the row is selected.
            if (!item.toDelete || !canMakeDeleteRequest) {
                holder.imageViewExerciseFinalized.setVisibility(View.GONE);
            } else {
                holder.imageViewExerciseFinalized.setVisibility(View.VISIBLE);
            }
            // The signature becomes part of Glide's cache key, so a new ultimaAlteracaoFotoProf
            // value makes the photo load again. Its default is "default".
            RequestOptions options = new RequestOptions().signature(new ObjectKey(item.ultimaAlteracaoFotoProf));
            // The photo comes from the destination employee when that number is set and not "0",
            // otherwise from the sender employee. With neither, the logo is shown. The URL is the
            // image base constant followed by the number and ".jpg".
            if (!item.numFuncionarioDestino.equals("null") && !item.numFuncionarioDestino.equals("0")) {//Sento e cliente

                String imageUrl = Constants.AMAZON_USER_IMAGES_URL_PROF + item.numFuncionarioDestino + ".jpg";
                LayoutUtilities.loadImageWithGlide(mainActivity, R.drawable.userhome, imageUrl, holder.imageViewProf, options);

            } else {
                if (!item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioRemetente.equals("null")) { //Sento e funcionario

                    String imageUrl = Constants.AMAZON_USER_IMAGES_URL_PROF + item.numFuncionarioRemetente + ".jpg";
                    LayoutUtilities.loadImageWithGlidePlaceHolder(mainActivity, R.drawable.userhome, imageUrl, holder.imageViewProf, options);
                }else{
                    holder.imageViewProf.setImageResource(R.drawable.logo_white);
                }
            }

            holder.textViewProf.setText(item.firstLineName);
            // A subject id of "null" shows the no-subject label. Otherwise the subject text is
            // passed through decodeFromNonLossyAscii before display.
            if (item.fk_idFuncionarioMensagensAssunto.equals("null")) {
                holder.textViewSub.setText(R.string.nosubject);
            } else {
                holder.textViewSub.setText(
                        LayoutUtilities.decodeFromNonLossyAscii(item.assunto));
            }


            // The date is compared by its dd/MM/yy form, so messages from today, yesterday or the
            // day before get those labels, and older ones show the date. A parse failure is only
            // logged.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    VirtualGymMainLoginActivity.getMyLocale());
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yy",
                    VirtualGymMainLoginActivity.getMyLocale());
            try {
                Date date = sdf.parse(item.data_registo);
                Calendar today = Calendar.getInstance();
                Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DAY_OF_MONTH, -1);
                Calendar beforeYesterday = Calendar.getInstance();
                beforeYesterday.add(Calendar.DAY_OF_MONTH, -2);

                if (sdf2.format(date)
                        .equals(sdf2.format(today.getTime()))) {
                    holder.itemTextViewData.setText(R.string.today_label);
                } else if (sdf2.format(date)
                        .equals(sdf2.format(yesterday.getTime()))) {
                    holder.itemTextViewData.setText(R.string.yesterday_label);
                } else if (sdf2.format(date)
                        .equals(sdf2.format(beforeYesterday
                                .getTime()))) {
                    holder.itemTextViewData.setText(R.string.beforeyesterday_label);
                } else {
                    holder.itemTextViewData.setText(sdf2.format(date));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Type 1 gets the conversation icon with 1dp padding. Types 2 and 3 get the group icon
            // and type 4 the notification icon, both with no padding.
            int padding = LayoutUtilities.dp2px(mainActivity, 1);
            if(item.type == 1){
                holder.imageViewNotificationType.setImageResource(R.drawable.conversa);
            }else if (item.type == 2 || item.type == 3) {
                    holder.imageViewNotificationType.setImageResource(R.drawable.mensagem_grupo);
                    padding = 0;
            }else if(item.type == 4){
                holder.imageViewNotificationType.setImageResource(R.drawable.notificacao);
                padding = 0;
            }
            holder.imageViewNotificationType.setPadding(padding, padding, padding, padding);

            // WHEN SELECT THE ITEM \(^.^)/
            holder.vi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // In delete mode a tap flips the row's selection, redraws its check mark and
                    // re-checks Apply. Otherwise the tap opens the conversation and marks it read.
                    if (canMakeDeleteRequest) {
                        item.toDelete = !item.toDelete;
                        if (!item.toDelete || !canMakeDeleteRequest) {
                            holder.imageViewExerciseFinalized.setVisibility(View.GONE);
                        } else {
                            holder.imageViewExerciseFinalized.setVisibility(View.VISIBLE);
                        }
                        checkIfCanDelete();
                    } else {
                        goToDetails(item, position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads notificacoesFiltered, which updateAdapterArray creates before the adapter
            // exists.
            return notificacoesFiltered.size();
        }

    }

    /**
     * One conversation row, holding the server's values as strings. Missing numbers arrive as the
     * text "null", which the rest of the code checks for. arquivada starts at 0, toDelete at false
     * and ultimaAlteracaoFotoProf at "default".
     */
    public static class Notification{
        public String fk_idGrupoNotificacoes, id_funcionarios_mensagens,
                data_registo, numFuncionarioRemetente,
                nicknameRemetente, numFuncionarioDestino,
                nicknameDestino, numSocioRemetente,
                nomeSocioRemetente,
                numSocioDestino, nomeSocioDestino, statusLeitura;
        public String fk_idFuncionarioMensagensAssunto;
        public String assunto;
        public String countMensagens, countMensagensNaoLidas;
        public Integer arquivada, type;
        public String firstLineName;
        public Boolean toDelete = false;
        public String ultimaAlteracaoFotoProf = "default";

        public Notification(String id_funcionarios_mensagens, String fk_idGrupoNotificacoes,
                            String data_registo, String numFuncionarioRemetente, String nicknameRemetente, String numFuncionarioDestino, String nicknameDestino, String numSocioRemetente,
                            String nomeSocioRemetente, String numSocioDestino, String nomeSocioDestino,
                            String statusLeitura, String fk_idFuncionarioMensagensAssunto, String assunto, String countMensagens, String countMensagensNaoLidas, Integer type) {
            this.fk_idGrupoNotificacoes = fk_idGrupoNotificacoes;
            this.id_funcionarios_mensagens = id_funcionarios_mensagens;
            this.data_registo = data_registo;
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
            this.assunto = assunto;
            this.countMensagens = countMensagens;
            this.countMensagensNaoLidas = countMensagensNaoLidas;
            this.arquivada = 0;
            this.type = type;
        }
    }

    /**
     * A recipient built from allClientManager: employee number, nickname and responsibility area
     * id and name.
     */
    class Recipient{
        Integer fk_numFuncionario;
        String nickname;
        Integer fk_idAreaResponsavel;
        String areaResponsabilidade;

        public Recipient(Integer fk_numFuncionario, String nickname, Integer fk_idAreaResponsavel, String areaResponsabilidade) {
            this.fk_numFuncionario = fk_numFuncionario;
            this.nickname = nickname;
            this.fk_idAreaResponsavel = fk_idAreaResponsavel;
            this.areaResponsabilidade = areaResponsabilidade;
        }
    }
    /**
     * Registers this instance again as the static reference when it comes back to the foreground.
     */
    @Override
    public void onResume(){
        super.onResume();
        virtualGymListNotificationsFragment = this;
    }
    /**
     * Clears the static reference so that outside callers stop reaching a detached fragment.
     */
    @Override
    public void onDetach(){
        super.onDetach();
        virtualGymListNotificationsFragment = null;
    }
}

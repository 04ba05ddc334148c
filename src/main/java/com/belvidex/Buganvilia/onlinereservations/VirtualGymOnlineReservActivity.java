/*
 * Loads the reservation-type tabs from the server, shows them as a horizontal, selectable strip
 * and hosts the chosen tab's screen as a child fragment. onCreateView binds the views and calls
 * getBlocksReservationTypes. That method reuses the cached JSON string or fetches it, then
 * processJson builds the Filter list and configTabLayout builds the adapter and calls
 * changeFragment. Tab id 0 opens VirtualGymListClassesActivity and every other id opens
 * VirtualGymGymReservationsFragment. Filter and update callbacks find the active child by its id
 * tag, while currentIdGinasio, the adapter's activeID and the static response cache tie these
 * steps together.
 */
package com.belvidex.Buganvilia.onlinereservations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.filters.Filtrable;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymOnlineReservActivity extends Fragment implements Filtrable, Updatable {

    //TODO - melhorar os nomes das variaveis
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Set in onCreateView before importAssets, which reads preferences through it.
     */
    MainActivity mainActivity;
    /**
     * Holds the default gym for reservations, the access token and the tab id to restore after a
     * reload.
     */
    SharedPreferences prefs;

    LinearLayout linearLayoutEmpty;
    ImageView imageViewIcon;
    TextView textViewDescricao;

    CustomHorizontalFilterAdapter customAdapterFilter;
    RecyclerView listViewFilterCategories;
    LinearLayoutManager linearLayoutManager;

    /**
     * Label of tab 0, which processJson may overwrite; it must be set before the adapter is built
     * because the constructor copies it.
     */
    String groupClassesMobileLabel = "Aulas de Grupo";
    /**
     * When false, tab 0 never passes filterByGymId, because its gymsList stays empty.
     */
    Boolean showClassesMobileLabel = true;
    /**
     * Null until the first load, which seeds it from preferences; filter() then replaces it with
     * the gym picked in the active child.
     */
    Integer currentIdGinasio = null;
    /**
     * Set by filter() so that the next updateAlways skips one reload of the classes list and then
     * clears it.
     */
    boolean fromFilter = false;
    /**
     * Rebuilt by the adapter constructor with the ids of the tabs visible for the current gym at
     * that moment.
     */
    JSONArray allIdsForCurrentGym;

    public Fragment newFragment;
    ArrayList<Filter> dinamicFilterItems;
    /**
     * Static, so it is shared by all instances and survives recreation of this fragment; restart()
     * clears it to force a new request.
     */
    static String stringResponse;
    /**
     * Stamped with the current time on every changeFragment call.
     */
    public static Calendar lastFragmentChange;

    /**
     * One tab of the strip; id 0 is the group classes tab and every other id comes from the
     * server's reservation types.
     */
    class Filter {
        int id;
        String descricao;
        int percentagem;
        int esconderLotacaoCinza;
        /**
         * Gym ids for which this tab is shown; tab 0 never fills it and depends only on
         * showClassesMobileLabel.
         */
        List<Integer> gymsList;

        Filter(int id, String descricao) {
            this.id = id;
            this.descricao = descricao;
            this.gymsList = new ArrayList<>();
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "id=" + id +
                    ", descricao='" + descricao + '\'' +
                    ", percentagem=" + percentagem +
                    ", esconderLotacaoCinza=" + esconderLotacaoCinza +
                    ", gymsList=" + gymsList +
                    '}';
        }
    }

    //ALL ASSETS COMEÇADO POR IMPORT - (quando nao retorna view)
    public void importAssets(View viewGroup) {
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        linearLayoutEmpty = viewGroup.findViewById(R.id.linearLayoutEmpty);
        imageViewIcon = viewGroup.findViewById(R.id.imageViewIcon);
        textViewDescricao = viewGroup.findViewById(R.id.textViewDescricao);
        listViewFilterCategories = viewGroup.findViewById(R.id.listViewFilterCategories);
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewGroup = inflater.inflate(R.layout.online_reservs_layout, container, false);
        // The cast assumes the host activity is a MainActivity; importAssets needs it, so the
        // order of these calls matters.
        mainActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);

        importAssets(viewGroup);

        // Starts the tab load, which completes asynchronously unless the cached response is
        // reused.
        getBlocksReservationTypes();

        return viewGroup;
    }

    public void getBlocksReservationTypes()
    {
        this.customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        // Starts from an empty list so configTabLayout sees no stale types if parsing fails early.
        this.dinamicFilterItems = new ArrayList<>();

        // Only the first load reads the stored default, which is 2 when none is saved; later loads
        // keep the gym chosen through filter().
        if (currentIdGinasio == null) currentIdGinasio = this.prefs.getInt("preDefinedGymForReserves", 2);

        // Reuse the cached response when available
        if (VirtualGymOnlineReservActivity.stringResponse != null) {
            processJson(VirtualGymOnlineReservActivity.stringResponse);
        } else {

            RequestParams requestParams = new RequestParams();
            //STEP TWO: VALIDAR AUTENTICAÇÃO COM API CALLS
            RestClient.currentToken = this.mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
            RestClient.get("apiCalendarAndSchedule.php?method=getBlocksReservationTypes", requestParams, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    // The body is cached before it is parsed, so a reply whose success flag is not
                    // 1 is also reused until restart().
                    VirtualGymOnlineReservActivity.stringResponse = new String(response, StandardCharsets.UTF_8);
                    processJson(VirtualGymOnlineReservActivity.stringResponse);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] errorResponse, Throwable e) {
                    // On a network failure, no tabs are built and the progress dialog is closed.
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            });
        }
    }

    private void processJson (String inString) {
        try {

            JSONObject json = new JSONObject(inString);


            // A missing or non-integer flag throws JSONException, which ends in the generic
            // communication alert below.
            int successGetBlocksReservationTypes = Integer.valueOf(json.getInt("successGetBlocksReservationTypes"));
            if (successGetBlocksReservationTypes==1)
            {
                this.dinamicFilterItems.clear();
                // Defaults to an empty array, so a reply without the key yields only tab 0.
                JSONArray getBlocksReservationTypes = new JSONArray();
                //getBlocksReservationTypes
                if (json.has("getBlocksReservationTypes"))
                    getBlocksReservationTypes = json.getJSONArray("getBlocksReservationTypes");

                for(int i = 0; i < getBlocksReservationTypes.length(); i++){
                    JSONObject jObj = getBlocksReservationTypes.getJSONObject(i);
                    // Each entry must have idTiposReserva, descricao, percentagem and
                    // esconderLotacaoCinza; one missing key aborts the whole parse.
                    Filter tempFilter = new Filter(jObj.getInt("idTiposReserva"), jObj.getString("descricao"));
                    tempFilter.percentagem = jObj.getInt("percentagem");
                    tempFilter.esconderLotacaoCinza = jObj.getInt("esconderLotacaoCinza");
                    if (jObj.has("gymsToShow")) {
                        JSONArray gymsToShow = jObj.getJSONArray("gymsToShow");
                        for(int j = 0; j < gymsToShow.length(); j++) tempFilter.gymsList.add(gymsToShow.getInt(j));
                    }
                    this.dinamicFilterItems.add(tempFilter);
                }

                // Both settings are read before configTabLayout because the adapter constructor
                // and filterByGymId use them.
                if (json.has("groupClassesMobileLabel")) this.groupClassesMobileLabel = json.getString("groupClassesMobileLabel");
                // Only the exact string "1" enables the label; any other value hides tab 0.
                if (json.has("showClassesMobileLabel")) this.showClassesMobileLabel = json.getString("showClassesMobileLabel").equals("1");

                configTabLayout();
            } else {
                // On a flag other than 1, the server's own title and message are shown; if either
                // is missing, the catch below shows the generic alert instead.
                String titulo = json.getString("title");
                String mensagem = json.getString("message");
                showAlertDialogMessage(titulo, mensagem);
                this.customProgres.hideProgress();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            this.customProgres.hideProgress();
        }
    }

    class ViewHolderFilters extends RecyclerView.ViewHolder
    {
        TextView textViewDesc;
        View vi;
        public ViewHolderFilters(View vi) {
            super(vi);
            this.vi = vi;
            textViewDesc = vi.findViewById(R.id.textViewDesc);
        }
    }

    //SPECIAL ADAPTERS
    //CUSTOM HORIZONTAL LIST VIEW - CATEGORY FILTER
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        /**
         * Minimum width applied to each tab view; 0 leaves items at their natural width until
         * checkWCustomAdapter stretches them.
         */
        int wCustom = 0;
        /**
         * filterItems is the subset of originalFilterItems shown for the current gym, and
         * positions in the strip index into it.
         */
        ArrayList<Filter> filterItems;
        ArrayList<Filter> originalFilterItems;
        LinearLayoutManager linearLayoutManager;
        /**
         * Id of the selected tab; changeFragment and every callback look up the child fragment by
         * this id as its tag.
         */
        int activeID;
        Filter activeFilter;

        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager) {
            super();
            this.linearLayoutManager = linearLayoutManager;
            this.filterItems = new ArrayList<>();
            this.originalFilterItems = new ArrayList<>();
            // Entry 0 is the group classes tab
            this.originalFilterItems.add(new Filter(0, groupClassesMobileLabel));
            this.originalFilterItems.addAll(dinamicFilterItems);
            // Filtering runs before the active tab is chosen, so only a tab shown for the current
            // gym can start active.
            filterByGymId(currentIdGinasio);

            // If no tab is visible, activeID keeps its default of 0 and activeFilter stays null.
            if (filterItems.size() > 0) {
                activeID = filterItems.get(0).id;
                activeFilter = filterItems.get(0);
            }

            allIdsForCurrentGym = new JSONArray();
            // Restores the tab saved under idTiposReservaForReload if it is visible; for example,
            // saved 5 with visible ids [0,3,5] makes 5 active. With nothing saved, the default 0
            // picks tab 0 when it is shown.
            for (Filter f : filterItems) {
                allIdsForCurrentGym.put(f.id);
                if (f.id == prefs.getInt("idTiposReservaForReload", 0)) {
                    activeID = f.id;
                    activeFilter = f;
                }
            }

            // Removing the key means the saved tab is restored only by the next adapter build.
            prefs.edit().remove("idTiposReservaForReload").apply();

        }

        /**
         * Rebuilds filterItems in place without touching activeID. For example, with gym 2, tab 0
         * shown and types A on gyms [1,2] and B on [3], the result is [0, A].
         */
        public void filterByGymId(int gymId) {
            if (originalFilterItems == null) filterItems = new ArrayList<>();
            else {
                filterItems.clear();
                for (Filter f : originalFilterItems)
                    if (showClassesMobileLabel && f.id == 0)
                        filterItems.add(f);
                    else if (f.gymsList.contains(gymId))
                        filterItems.add(f);
            }
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            //This method creates a new view for your RecyclerView
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
            return new ViewHolderFilters(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolderFilters holder, final int position) {
            // position and f are captured by the click listener below, so the click acts on the
            // item bound here.
            final Filter f = filterItems.get(position);
            holder.textViewDesc.setText(f.descricao);
            holder.vi.setMinimumWidth(wCustom);

            Typeface fontBold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
            Typeface fontRegular = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

            // Only the active tab gets the bold 14dp black style; every other tab is regular 13dp
            // grey.
            if (f.id == this.activeID) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(fontBold);
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                holder.textViewDesc.setTextColor(Color.rgb(0, 0, 0));
            } else {
                holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
                holder.textViewDesc.setTypeface(fontRegular);
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
                holder.textViewDesc.setTextColor(Color.rgb(180, 180, 180));
            }

            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Tapping the tab that is already active does nothing.
                    if (activeID != f.id)
                        changeFragmentAux(position);
                }
            });
        }



        /**
         * Makes position i active, swaps the child fragment and redraws every tab so the old
         * selection loses its style.
         */
        public void changeFragmentAux(int i) {

            final Filter f = filterItems.get(i);
            this.activeID = f.id;
            this.activeFilter = f;
            changeFragment();
            notifyDataSetChanged();
            // If the tapped tab sits at either edge, scrolls so that it is brought fully into
            // view.
            if (linearLayoutManager.findFirstVisibleItemPosition() == i) linearLayoutManager.scrollToPosition(i);
            else if (linearLayoutManager.findLastVisibleItemPosition() == i) linearLayoutManager.scrollToPositionWithOffset(i,1);
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }

    }

    /**
     * Once the last tab is fully visible, meaning every tab fits, splits the screen width evenly
     * among them; for example, 1080 px and 3 tabs give 360 px each. With no tabs, both positions
     * equal -1, so the division by zero throws and is swallowed here.
     */
    private void checkWCustomAdapter() {
        try {
            int lastCompletelyVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
            if (lastCompletelyVisibleItemPosition == this.customAdapterFilter.filterItems.size() - 1) {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int widthPixels = displaymetrics.widthPixels;
                this.customAdapterFilter.wCustom = widthPixels / this.customAdapterFilter.filterItems.size();
                this.customAdapterFilter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {

        }
    }

    public void configTabLayout() {
        // A new manager and adapter are built on every load, so the selection resets except for a
        // saved reload id.
        linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);
        customAdapterFilter = new CustomHorizontalFilterAdapter(linearLayoutManager);
        listViewFilterCategories.setAdapter(customAdapterFilter);
        listViewFilterCategories.setLayoutManager(linearLayoutManager);
        // Runs once after the first layout, when the visible positions are known, and then removes
        // itself so later layouts do not repeat it.
        listViewFilterCategories.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkWCustomAdapter();
                listViewFilterCategories.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The strip is hidden when the server sent no types, but changeFragment below still opens
        // the active tab, usually tab 0.
        if (dinamicFilterItems!=null)
        {
            if (dinamicFilterItems.size()==0)
                listViewFilterCategories.setVisibility(View.GONE);
        }
        else
            listViewFilterCategories.setVisibility(View.GONE);

        changeFragment();
    }

    public void changeFragment () {

        try {
            // Stamped before the try body can fail, so the time is recorded even when the swap
            // throws.
            VirtualGymOnlineReservActivity.lastFragmentChange = Calendar.getInstance();
            int id = this.customAdapterFilter.activeID;
            Filter f = this.customAdapterFilter.activeFilter;
            // Tab 0 gets the classes list with no arguments, while other tabs get their type's id,
            // label, percentagem and esconderLotacaoCinza.
            if (id == 0) {
                this.newFragment = new VirtualGymListClassesActivity();
                if (MainBottomMenuFragment.mainBottomMenuFragment != null)
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
            }
            else {
                this.newFragment = new VirtualGymGymReservationsFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("idTiposReserva", id);
                arguments.putString("descricaoTiposReserva", f.descricao);
                arguments.putInt("percentagem", f.percentagem);
                arguments.putInt("esconderLotacaoCinza", f.esconderLotacaoCinza);
                this.newFragment.setArguments(arguments);

                if (MainBottomMenuFragment.mainBottomMenuFragment != null)
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
            }

            // Child fragments are tagged with their tab id, which lets filter and the update
            // methods find the active one later.
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            Fragment selectedFragment = fm.findFragmentByTag(String.valueOf(id));

            if (selectedFragment == null) {
                // Only one of these two casts matches the new fragment; the ClassCastException
                // from the other one is ignored.
                try {
                    ((VirtualGymListClassesActivity)this.newFragment).setIdGinasio(currentIdGinasio);
                } catch (Exception ignored) {

                }
                try {
                    ((VirtualGymGymReservationsFragment)this.newFragment).setIdGinasio(currentIdGinasio);
                } catch (Exception ignored) {

                }

                // Each switch is also pushed on the back stack under the same tag.
                fragmentTransaction.replace(R.id.content, this.newFragment, String.valueOf(id)).addToBackStack(String.valueOf(id));
                fragmentTransaction.commit();
            }
            else
            {
                // A fragment already created is reused; if it is the classes list it reloads
                // classes for the current gym, and otherwise the cast fails and is ignored.
                try {
                    this.newFragment = selectedFragment;
                    VirtualGymListClassesActivity frag = (VirtualGymListClassesActivity) this.newFragment;
                    frag.setIdGinasio(currentIdGinasio);
                    frag.getAllClasses(String.valueOf(frag.idGinasio), false);
                }
                catch (Exception ignored)
                {
                }
                try {
                    ((VirtualGymGymReservationsFragment)selectedFragment).setIdGinasio(currentIdGinasio);
                } catch (Exception ignored) {

                }
                fragmentTransaction.replace(R.id.content, selectedFragment, String.valueOf(id)).addToBackStack(String.valueOf(id));
                fragmentTransaction.commit();
            }
        } catch (Exception ignored) {

        }

        //ANALYTICS
        mainActivity.sendUsageDateToServer();
    }

    //region from Filtrable...

    @Override
    public void filter() {
        try {
            // Takes the gym picked inside the active child, then re-filters the tabs for that gym.
            int id = this.customAdapterFilter.activeID;
            FragmentManager fm = getChildFragmentManager();
            Fragment selectedFragment = fm.findFragmentByTag(String.valueOf(id));

            // Flags the next updateAlways call so the list that filter() just refreshed is not
            // reloaded again.
            fromFilter = true;

            if (id == 0) {
                VirtualGymListClassesActivity frag = (VirtualGymListClassesActivity) selectedFragment;
                currentIdGinasio = frag.getIdGinasio();
                frag.filter();
            }
            else {
                VirtualGymGymReservationsFragment frag = (VirtualGymGymReservationsFragment) selectedFragment;
                currentIdGinasio = frag.getIdGinasio();

                this.customAdapterFilter.filterByGymId(currentIdGinasio);
                // If the active reservation tab still exists for the new gym, the child filters
                // itself; otherwise the first visible tab becomes active.
                Boolean idInGimnasiosPT = false;
                for (Filter f : this.customAdapterFilter.filterItems) if (f.id == id) idInGimnasiosPT = true;

                if (idInGimnasiosPT)
                    frag.filter();
                else if (this.customAdapterFilter.filterItems.size() > 0)
                        this.customAdapterFilter.changeFragmentAux(0);
            }

            // Resetting the width lets tabs shrink back to their natural size, and the delayed
            // check re-stretches them after the new layout.
            this.customAdapterFilter.wCustom = 0;
            this.customAdapterFilter.filterByGymId(currentIdGinasio);
            this.customAdapterFilter.notifyDataSetChanged();

            listViewFilterCategories.postDelayed(new Runnable() {
                public void run() {
                    checkWCustomAdapter();
                }
            }, 200);

        } catch (Exception ignored) {

        }
    }

    @Override
    public void update() {
        try {
            // Forwards only to reservation tabs; for tab 0 nothing happens, and a null child is
            // swallowed by the catch.
            int id = this.customAdapterFilter.activeID;
            FragmentManager fm = getChildFragmentManager();
            Fragment selectedFragment = fm.findFragmentByTag(String.valueOf(id));

            if (id > 0) {
                ((VirtualGymGymReservationsFragment) selectedFragment).update();
            }

        } catch (Exception ignored) {

        }
    }

    @Override
    public void updateAlways() {
        try {
            // Reloads the classes list only when tab 0 is active and the call does not directly
            // follow filter().
            int id = this.customAdapterFilter.activeID;
            FragmentManager fm = getChildFragmentManager();
            Fragment selectedFragment = fm.findFragmentByTag(String.valueOf(id));

            if (id == 0 && !fromFilter) {
                ((VirtualGymListClassesActivity) selectedFragment).update();
            }

            fromFilter = false;

        } catch (Exception ignored) {

        }
    }

    public void updateAux () {
        try {
            // Forwards to whichever child is active, calling update() on the classes list or
            // updateAux() on a reservation fragment.
            int id = this.customAdapterFilter.activeID;
            FragmentManager fm = getChildFragmentManager();
            Fragment selectedFragment = fm.findFragmentByTag(String.valueOf(id));

            if (id == 0) {
                ((VirtualGymListClassesActivity) selectedFragment).update();
            }
            else {
                ((VirtualGymGymReservationsFragment) selectedFragment).updateAux();
            }
        } catch (Exception ignored) {

        }
    }

    //endregion

    public void restart () {
        // Clearing the static cache makes getBlocksReservationTypes fetch fresh data and rebuild
        // the adapter.
        VirtualGymOnlineReservActivity.stringResponse = null;
        getBlocksReservationTypes();
    }

    //HELPERS GERAIS
    public void showAlertDialogMessage(String title, String message) {

        // The OK button has no handler of its own and only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();

        // The dialog is shown only while the host activity is not finishing and this fragment is
        // still attached, so a late network reply does not show it for a closed screen.
        if (this.mainActivity != null && !this.mainActivity.isFinishing())
        {
            if (getActivity() != null) alertDialog.show();
        }

    }
}

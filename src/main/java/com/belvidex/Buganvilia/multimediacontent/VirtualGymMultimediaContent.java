/*
 * Loads the current user's media content list from the REST API and shows it in a vertical list
 * that can be narrowed by a top category strip, an optional subcategory strip, and the fav and
 * visto toggles set on a separate filters screen. After the view is inflated, the response is
 * parsed into type, category and item lists; setFilters builds the filter groups once, and
 * setAdapter attaches or refreshes the adapters. Every filter change sets the shared flags and
 * activeID fields and then calls CustomAdapter.individualFilter, which rebuilds the shown list
 * from multimediaItems; checkMainListForItems then switches between the list and the empty panel.
 * A rejected token queues a reload that onTokenChange runs, and the static favourite helpers
 * update the icon at once and roll it back if the server refuses.
 */
package com.belvidex.Buganvilia.multimediacontent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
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
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.DatesUtilities;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MultimediaItem;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.Updatable;
import com.belvidex.LayoutRes.CustomTypefaceSpan;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three interfaces are the entry points from outside: onTokenChange answers
 * AccessTokenUtilities, filter() is called when the filters screen is applied, and
 * update()/updateAlways() come from the host activity.
 */
public class VirtualGymMultimediaContent extends Fragment implements TokenObserver, Filtrable, Updatable {

    /**
     * Holds codes of requests to rerun after a new token arrives; 1 means the content list fetch,
     * which is the only code added in this class.
     */
    private final ArrayList<Integer> requestToReload =
            new ArrayList<Integer>();
    /**
     * Shared progress dialog singleton; it is hidden at the end of onSuccess, in requestError and
     * in requestSucces, and is handed to AccessTokenUtilities when a token must be regenerated.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Assigned only when the server rejects the token, at which point this fragment registers
     * itself as an observer.
     */
    private Subject mAccessTokenUtilities;

    View rootView;
    /**
     * Adapter of the main content list; null until the first successful response, so several
     * methods check it before use.
     */
    CustomAdapter customAdapter;
    /**
     * Adapter of the top category strip (type 0); built once on the first load and kept across
     * later reloads.
     */
    CustomHorizontalFilterAdapter customAdapterFilter;
    /**
     * Adapter of the subcategory strip; a new one is built each time a top category with an id
     * other than 0 is chosen in changeItem.
     */
    CustomHorizontalFilterAdapter customAdapterFilter2;
    RecyclerView listViewContent;
    RecyclerView listViewFilterCategories;
    RecyclerView listViewFilterSubCategories;
    ImageView imageViewRemoveFilters;
    TextView textViewSubCategory;
    TextView textViewRemoveFavs;
    TextView textViewRemoveVistos;
    ImageView imageViewFilter;
    ImageView imageViewFilterAtive;
    TextView textViewUniqueCatLabel;
    RelativeLayout relativeLayoutNoGoal;
    Button buttonSendNotification;
    TextView textViewNoGoals;
    LinearLayoutManager layoutManager;

    /**
     * True only while a subcategory chip is chosen; individualFilter reads
     * customAdapterFilter2.activeID only when this is set.
     */
    boolean subCategorySelected = false;
    /**
     * favsSelected and notFavsSelected are set by filter(), which clears both when both are
     * chosen, so at most one of the pair is true and the pair either restricts the list or leaves
     * it alone.
     */
    boolean favsSelected = false;
    boolean notFavsSelected = false;

    /**
     * Same rule as the fav pair, applied to item.visto: vistosSelected keeps items with visto 1,
     * notVistosSelected keeps all others.
     */
    boolean vistosSelected = false;
    boolean notVistosSelected = false;

    MainActivity mainActivity;

    /**
     * Full unfiltered item list; replaced with a fresh empty list at the start of each fetch and
     * filled in onSuccess, and always read as the source by individualFilter.
     */
    private ArrayList<MultimediaItem> multimediaItems;
    /**
     * Filled with one entry per type in the response; each is set active.
     */
    private ArrayList<MultimediaItem.Filter> multimediaItemTypes;
    /**
     * Every category from the response; category names and parent/child links are looked up here
     * when building labels and strips.
     */
    private ArrayList<MultimediaItem.Filter> multimediaItemCategories;
    /**
     * Filter groups built once by setFilters; clearFilters walks all of them, so it needs
     * setFilters to have run.
     */
    private ArrayList<Filter> allFilters;

    /**
     * Groups with server id 1, 2 and 3; filter() reads favs and states directly, so both must have
     * been present in the first response.
     */
    Filter favs;
    Filter states;
    Filter profs;

    /**
     * Set when a parsed item matches mainActivity.idConteudosMedia; after the list is built its
     * details are opened and the field is reset to null.
     */
    MultimediaItem multimediaItemNotification = null;

    /**
     * Labels copied from the matching filter items in filter(); shown on the remove chips by
     * changefilters.
     */
    String favsLabel = "";
    String notFavsLabel = "";
    String vistosLabel = "";
    String notVistosLabel = "";

    /**
     * Cached filters array from the first successful response; because setFilters only runs while
     * this is null, later reloads keep the user's filter selections.
     */
    JSONArray filters;

    /**
     * Set to 45% of the screen height in pixels, e.g. a 2000 px tall display gives
     * (int)(2000*0.45) = 900.
     */
    int contentH;

    /**
     * Must run after rootView is inflated and mainActivity is set; it fetches the progress dialog,
     * opens the prefs that the fetch reads numSocio from, binds the views and wires the
     * remove-filters icon.
     */
    public void importarAssets() {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        // prefs has to be assigned here, before getListOfMultimediaItems runs, since the fetch
        // dereferences it.
        prefs = mainActivity.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE);

        listViewContent = (RecyclerView)rootView.findViewById(R.id.listViewContent);
        listViewFilterCategories = (RecyclerView)rootView.findViewById(R.id.listViewFilterCategories);
        listViewFilterSubCategories = (RecyclerView)rootView.findViewById(R.id.listViewFilterSubCategories);
        imageViewRemoveFilters = (ImageView) rootView.findViewById(R.id.imageViewRemoveFilters);
        textViewSubCategory = (TextView) rootView.findViewById(R.id.textViewSubCategory);
        textViewRemoveFavs = (TextView) rootView.findViewById(R.id.textViewRemoveFavs);
        textViewRemoveVistos = (TextView) rootView.findViewById(R.id.textViewRemoveVistos);
        imageViewFilter = (ImageView) rootView.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = (ImageView) rootView.findViewById(R.id.imageViewFilterAtive);
        textViewUniqueCatLabel = (TextView) rootView.findViewById(R.id.textViewUniqueCatLabel);


        relativeLayoutNoGoal = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoGoal);
        buttonSendNotification = (Button) rootView.findViewById(R.id.buttonSendNotification);
        textViewNoGoals = (TextView) rootView.findViewById(R.id.textViewNoGoals);

        // The remove icon drops every filter at once, going through clearFilters rather than any
        // one chip.
        imageViewRemoveFilters.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearFilters();
                    }
                }
        );

    }

    /**
     * Resets every item in every filter group, both its current and original selection, returns
     * the subcategory strip to no choice, and clears the four flags; filter() then re-reads the
     * groups, which now have nothing selected, so the chips hide and the list is rebuilt. The list
     * is refiltered once inside changeSubCategory while the old flags are still set, and the final
     * state comes from filter().
     */
    private void clearFilters(){
        for(Filter itemsFilter : allFilters) {
            for(FilterItem filterItem : itemsFilter.filterItems) {
                filterItem.selected = false;
                filterItem.selectedOriginal = false;
            }
        }
        // activeID 0 means no chip chosen; the subcategory adapter may not exist yet if no top
        // category was ever picked.
        if(customAdapterFilter2!=null) customAdapterFilter2.activeID = 0;
        changeSubCategory(false,"");

        favsSelected = false;
        notFavsSelected = false;

        vistosSelected = false;
        notVistosSelected = false;

        filter();
    }

    /**
     * When a subcategory is chosen, its title and the remove icon show and the subcategory strip
     * is hidden with INVISIBLE, which keeps its space in the layout. When cleared, the strip shows
     * only if a top category is active and its subcategory adapter has more than one chip. It then
     * refilters, and it needs customAdapterFilter to exist, plus customAdapterFilter2 whenever a
     * top category is active.
     */
    private void changeSubCategory(Boolean selected, String subCategoryTitle){
        subCategorySelected = selected;
        textViewSubCategory.setText(subCategoryTitle);
        if(subCategorySelected){
            imageViewRemoveFilters.setVisibility(View.VISIBLE);
            textViewSubCategory.setVisibility(View.VISIBLE);
            listViewFilterSubCategories.setVisibility(View.INVISIBLE);
        }else{
            imageViewRemoveFilters.setVisibility(View.GONE);
            textViewSubCategory.setVisibility(View.GONE);
            if(customAdapterFilter.activeID==0){
                listViewFilterSubCategories.setVisibility(View.INVISIBLE);
            }else{
                // A top category with one or no children has nothing to pick between, so the strip
                // stays hidden.
                if(customAdapterFilter2.getItemCount()<=1){
                    listViewFilterSubCategories.setVisibility(View.INVISIBLE);
                }else{
                    listViewFilterSubCategories.setVisibility(View.VISIBLE);
                }
            }
        }
        if(customAdapter!=null) customAdapter.individualFilter();
    }

    /**
     * Decides which chips sit over the list: with any fav, visto or subcategory choice, the remove
     * icon shows and each pair's chip carries the label of whichever side is on; with none, the
     * existing note below applies and the strip is shown or collapsed.
     */
    private void changefilters(){
        if(favsSelected || notFavsSelected || vistosSelected || notVistosSelected || subCategorySelected){
            listViewFilterSubCategories.setVisibility(View.INVISIBLE);
            imageViewRemoveFilters.setVisibility(View.VISIBLE);
            // favsSelected and notFavsSelected are never both true here because filter() clears
            // the pair first, so the ternary picks the one that is on.
            if(favsSelected || notFavsSelected){
                textViewRemoveFavs.setVisibility(View.VISIBLE);
                textViewRemoveFavs.setText(favsSelected?favsLabel:notFavsLabel);
            }else{
                textViewRemoveFavs.setVisibility(View.GONE);
            }
            if(vistosSelected || notVistosSelected){
                textViewRemoveVistos.setVisibility(View.VISIBLE);
                textViewRemoveVistos.setText(vistosSelected?vistosLabel:notVistosLabel);
            }else{
                textViewRemoveVistos.setVisibility(View.GONE);
            }
        }else{
            // se nenhum dos filtros específicos para esta página estão selecionados
            // podemos verificar se a lista de filtros por categorias deve estar visível ou não
            listViewFilterSubCategories.setVisibility(customAdapterFilter==null||customAdapterFilter.activeID==0 ||
                    customAdapterFilter2==null || customAdapterFilter2.getItemCount()<=1? View.GONE:View.VISIBLE);
            // GONE here removes the icons from layout, unlike the INVISIBLE used for the strip in
            // changeSubCategory.
            imageViewRemoveFilters.setVisibility(View.GONE);
            textViewRemoveFavs.setVisibility(View.GONE);
            textViewRemoveVistos.setVisibility(View.GONE);
        }
    }

    /**
     * fromfilters is raised by filter() so the very next updateAlways skips a reload; firstTime
     * makes the first updateAlways call skip it too.
     */
    boolean fromfilters = false;
    boolean firstTime = true;

    /**
     * Inflates the layout, binds views through importarAssets, makes sure the media folders exist,
     * resets the shared download lists and starts the first fetch with the progress dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.multimedia_content, container, false);

        mainActivity = (MainActivity)getActivity();

        importarAssets();

        File folder;
        // Creates the MediaContent folder and its Thumbs subfolder under external storage when
        // missing; the mkdirs result is not checked.
        folder = new File(Environment.getExternalStorageDirectory(),
                "BelviDex - " + Constants.GYM_NAME_SHORT+"/MediaContent");
        if(!folder.exists()) folder.mkdirs();
        folder = new File(Environment.getExternalStorageDirectory(),
                "BelviDex - " + Constants.GYM_NAME_SHORT+"/MediaContent/Thumbs");
        if(!folder.exists()) folder.mkdirs();

        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the display height; e.g. 1920 px gives contentH = (int)(1920*0.45) = 864.
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        contentH = (int) (metrics.heightPixels*0.45);

        // These shared lists gain one entry per bound row in onBindViewHolder, so they are emptied
        // each time the view is created.
        ConstantsNew.isDownloadingList.clear();
        ConstantsNew.DOWNLOAD_MEDIA_TO_CACHE_TASK_ARRAY_LIST.clear();

        getListOfMultimediaItems(true);

        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * The three lists are replaced before the request is sent, so if the request fails they stay
     * empty; the visible rows still come from the adapter's own filtered list until the next
     * refilter. showProgress is false for the pull-at-top reload and the updateAlways reload.
     */
    public void getListOfMultimediaItems(Boolean showProgress){
        if(showProgress){
            customProgres.showProgress(mainActivity,
                    mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        }

        multimediaItems = new ArrayList<MultimediaItem>();
        multimediaItemTypes = new ArrayList<MultimediaItem.Filter>();
        multimediaItemCategories = new ArrayList<MultimediaItem.Filter>();

        // RequestParams to pass to the API
        RequestParams params = new RequestParams();

        // Sends the numSocio stored in prefs, or an empty string when none is stored, together
        // with newVersion 2.
        params.put("numSocio",prefs.getString("numSocio", ""));
        params.put("newVersion",2);

        // The token is re-read from prefs on every call, so a token saved by AccessTokenUtilities
        // is used on the rerun.
        RestClient.currentToken = mainActivity.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiMediaContent.php?method=getMediaContentAvailableByNumSocio",
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {

                        String str = null;
                        JSONObject jsonObjectJSON = null;
                        int successGetMediaContentAvailableByNumSocio;

                        str = new String(response, StandardCharsets.UTF_8);
                        try {

                            //new access token
                            try {
                                // A body with a status outside 200..299, e.g. 401, counts as a
                                // rejected token: this fragment registers as observer, queues code
                                // 1 and asks for a new token, then returns before hideProgress so
                                // the dialog stays for the regeneration. A body without status, or
                                // with 200, goes on to normal parsing.
                                JSONObject statusObj = new JSONObject(str);
                                if (statusObj.has("status")) {
                                    int status =statusObj.getInt("status");
                                    if(status<200 || status>299){
                                        // invalid token, new one is requested
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        mAccessTokenUtilities.registerObserver(VirtualGymMultimediaContent.this);
                                        requestToReload.add(1);
                                        ((AccessTokenUtilities)mAccessTokenUtilities).
                                                generateAccessToken(mainActivity,mainActivity,customProgres);
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON only logs here; the parse just below
                                // throws again and the outer catch shows the no-communication
                                // state.
                                e.printStackTrace();
                            }

                            jsonObjectJSON = new JSONObject(str);
                            successGetMediaContentAvailableByNumSocio =
                                    jsonObjectJSON.getInt("successGetMediaContentAvailableByNumSocio");


                            // Only a value of 1 means the content was returned; any other value
                            // shows the empty state.
                            if (successGetMediaContentAvailableByNumSocio == 1) {

                                //obter filtros
                                if(filters==null){
                                    filters = new JSONObject(str).getJSONArray("filters");
                                    setFilters(filters);
                                }

                                JSONArray getMediaContentTypes =
                                        jsonObjectJSON.getJSONArray("getMediaContentTypes");

                                // Each type becomes a MultimediaItem.Type set active; nothing in
                                // this class filters by type.
                                for(int k=0 ; k < getMediaContentTypes.length(); k++) {
                                    JSONObject jsonObject = getMediaContentTypes.getJSONObject(k);

                                    MultimediaItem.Type type =
                                            new MultimediaItem.Type(
                                                    jsonObject.getInt("idTiposMedia"),
                                                    jsonObject.getString("descricao"));

                                    type.setActive(true);
                                    multimediaItemTypes.add(type);
                                }

                                JSONArray getMediaContentCategories =
                                        jsonObjectJSON.getJSONArray("getMediaContentCategories");
                                for(int k=0 ; k < getMediaContentCategories.length(); k++) {
                                    JSONObject jsonObject = getMediaContentCategories.getJSONObject(k);

                                    List<Integer> listIdCategoriasConteudoFilho = new ArrayList<>();

                                    // The child list comes as the text "null" or a comma separated
                                    // id list; pieces that fail to parse are skipped, e.g. "4,
                                    // 7,x" gives [4] because " 7" with a space and "x" both throw.
                                    if(!jsonObject.getString("listIdCategoriasConteudoFilho").equals("null")) {
                                        String[] listIdFilhos = jsonObject.getString("listIdCategoriasConteudoFilho").split(",");
                                        for(String id : listIdFilhos){
                                            try{
                                                listIdCategoriasConteudoFilho.add(Integer.parseInt(id));
                                            }catch (Exception e){}
                                        }
                                    }

                                    MultimediaItem.Category category =
                                            new MultimediaItem.Category(
                                                    jsonObject.getInt("idCategoriasConteudo"),
                                                    jsonObject.getString("descricao"),
                                                    listIdCategoriasConteudoFilho
                                            );

                                    category.setActive(true);
                                    multimediaItemCategories.add(category);
                                }

                                // An empty getMediaContent array leads to the else branch, which
                                // shows the no-content panel and hides the filter icon.
                                if(jsonObjectJSON.getJSONArray("getMediaContent").length()!=0) {
                                    for (int i = 0; i < jsonObjectJSON.getJSONArray("getMediaContent").length(); i++) {

                                        JSONObject contentObj = jsonObjectJSON.getJSONArray("getMediaContent").getJSONObject(i);
                                        MultimediaItem mediaItem = new MultimediaItem(
                                                contentObj.getInt("idConteudosMedia"),
                                                contentObj.getInt("fk_idTiposMedia"),
                                                contentObj.getInt("fk_idCategoriasConteudo"),
                                                contentObj.getString("descricao"),
                                                contentObj.getString("descricaoLonga"),
                                                contentObj.getString("descricaoTipoConteudo"),
                                                contentObj.getString("dataInicio"),
                                                contentObj.getString("link"),
                                                contentObj.getString("linkThumbnail"),
                                                contentObj.getInt("duracaoEmSegundos"),
                                                contentObj.getString("nickname"),
                                                contentObj.getInt("numFuncionario"),
                                                contentObj.has("ultimaAlteracaoThumbnail")?
                                                        contentObj.getString("ultimaAlteracaoThumbnail"):"default"
                                        );

                                        // visto is required and a missing key aborts parsing into
                                        // the catch; editado is optional and keeps its default
                                        // when absent.
                                        mediaItem.visto = contentObj.getInt("visto");
                                        if(contentObj.has("editado")) mediaItem.editado = contentObj.getInt("editado");

                                        try {
                                            // Any parse error of the pending id is swallowed; on a
                                            // match the pending id is cleared so the details open
                                            // only once.
                                            if (mainActivity.idConteudosMedia != null) {
                                                int idConteudosMedia = Integer.parseInt(mainActivity.idConteudosMedia);
                                                if (contentObj.getInt("idConteudosMedia") == idConteudosMedia) {
                                                    multimediaItemNotification = mediaItem;
                                                    mainActivity.idConteudosMedia = null;
                                                }
                                            }
                                        }catch (Exception e){}

                                        // favorito is compared as text, so only the exact string
                                        // "1" marks the item as fav.
                                        if(contentObj.getString("favorito").equals("1"))
                                            mediaItem.setFav(true);

                                        multimediaItems.add(mediaItem);
                                    }
                                    // Runs once after all items are added, so the adapter and
                                    // strips are built from the complete lists.
                                    setAdapter();

                                    if(multimediaItemNotification!=null){

                                        // encontrar categoria de conteúdo
                                        String categoria = "";
                                        String categoriaMae = "";
                                        // An exact id match gives the item's own category name,
                                        // and a match in a child list gives the parent's name; if
                                        // several parents list the same child, the last one wins.
                                        // E.g. child "Yoga" under "Wellness" yields "Wellness >
                                        // Yoga", and with no parent it is just "Yoga".
                                        for(MultimediaItem.Filter filter : multimediaItemCategories){
                                            try{
                                                MultimediaItem.Category filterAux =
                                                        (MultimediaItem.Category)filter;

                                                if(filterAux.idCategoriasConteudo==
                                                        multimediaItemNotification.idCategoriasConteudo){
                                                    categoria = filterAux.descricao;
                                                } else if(filterAux.
                                                        listIdCategoriasConteudoFilho.contains(
                                                                multimediaItemNotification.
                                                                        idCategoriasConteudo)){
                                                    categoriaMae = filterAux.descricao;
                                                }
                                            }catch (Exception e){}
                                        }
                                        categoria = categoriaMae.equals("")?categoria:
                                                categoriaMae+" > "+categoria;

                                        // Opens the details fragment for the matched item with
                                        // position 0, since it is not tied to a row of the list.
                                        Fragment fragment = new VirtualGymMultimediaContentDetails();
                                        Bundle data = new Bundle();
                                        data.putInt("position",0);
                                        data.putSerializable("mediaItem",multimediaItemNotification);
                                        data.putString("categoria",categoria);
                                        fragment.setArguments(data);
                                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.detalhes_do_conteudo),
                                                false, fragment);
                                    }
                                    // Reset on every successful parse, whether or not a match was
                                    // found.
                                    multimediaItemNotification = null;
                                } else {
                                    requestError(jsonObjectJSON.getString("title"),
                                            jsonObjectJSON.getString("message"), false);
                                }
                            } else {
                                requestError(jsonObjectJSON.getString("title"),
                                        jsonObjectJSON.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            // Any missing key or type mismatch anywhere above ends here and shows
                            // the no-communication empty state.
                            e.printStackTrace();
                            requestError(mainActivity.getSafeString(R.string.no_comunication),
                                    mainActivity.getSafeString(
                                            R.string.no_comunication_message), false);
                        }
                        // Errors from refreshing the options menu are ignored so that hideProgress
                        // on the next line still runs.
                        try{
                            mainActivity.invalidateOptionsMenu();
                        }catch (Exception e){}
                        customProgres.hideProgress();
                    }
                    // Network or HTTP failures share the same empty state; requestError also hides
                    // the progress dialog.
                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                        requestError(mainActivity.getSafeString(R.string.no_comunication),
                                mainActivity.getSafeString(
                                        R.string.no_comunication_message), false);
                    }
                });
    }

    /**
     * Builds the filter groups only on the first call; only entries with id 1, 2 or 3 are kept,
     * and an entry with a missing key is logged and skipped. The groups are sorted by Filter's
     * natural ordering and wrapped in a FilterArrayList that the filter icon hands to the filters
     * screen.
     */
    private void setFilters(JSONArray filters){
        if(allFilters==null){
            allFilters = new ArrayList<Filter>();
            // criar objetos a partir do JSON
            for(int k=0 ; k < filters.length(); k++) {
                try{
                    JSONObject jsonObject = filters.getJSONObject(k);
                    JSONArray listOptions = jsonObject.getJSONArray("listOptions");
                    int id = jsonObject.getInt("id");
                    ArrayList<FilterItem> filterItems = new ArrayList<FilterItem>();
                    for(int n=0 ; n < listOptions.length(); n++) {
                        JSONObject optionObj = listOptions.getJSONObject(n);
                        filterItems.add(new FilterItem(
                                optionObj.getInt("id"),
                                optionObj.getString("desc"),
                                optionObj.getBoolean("selected")
                        ));
                    }
                    // Each recognised id is kept both in its own field and in allFilters, so
                    // filter() can read a group directly while clearFilters walks all of them.
                    if(id==1) {
                        favs = new Filter(id,jsonObject.getString("desc"),jsonObject.getInt("type"),filterItems,jsonObject.getInt("order"));
                        allFilters.add(favs);
                    }
                    if(id==2) {
                        states = new Filter(id,jsonObject.getString("desc"),jsonObject.getInt("type"),filterItems,jsonObject.getInt("order"));
                        allFilters.add(states);
                    }
                    if(id==3) {
                        profs = new Filter(id,jsonObject.getString("desc"),jsonObject.getInt("type"),filterItems,jsonObject.getInt("order"));
                        allFilters.add(profs);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            Collections.sort(allFilters);

            FilterArrayList filterArrayList = new FilterArrayList(allFilters);

            // The listener is set once, inside the first-build branch, and captures this
            // filterArrayList instance.
            imageViewFilter.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // abrir view com filtros
                            try {
                                Fragment fragment = new VirtualGymFiltersFragment();
                                Bundle data = new Bundle();
                                data.putSerializable("filterArrayList",filterArrayList);
                                fragment.setArguments(data);
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel),
                                        false, fragment);
                            }catch (Exception e){}
                        }
                    }
            );
        }
    }


    SharedPreferences prefs;

    /**
     * Hides the list and shows the no-content panel with its notification button hidden;
     * keepFilterIcon is true when the list is empty only because of local filters, so the user can
     * still change them, and false for server or network errors.
     */
    public void requestError(String title, String message, Boolean keepFilterIcon){
        customProgres.hideProgress();
        listViewContent.setVisibility(View.GONE);
        if(!keepFilterIcon) imageViewFilter.setVisibility(View.GONE);

        relativeLayoutNoGoal.setVisibility(View.VISIBLE);
        buttonSendNotification.setVisibility(View.GONE);
        textViewNoGoals.setText(R.string.no_content_label);
    }

    /**
     * Restores the list and filter icon and hides the empty panel; called by checkMainListForItems
     * when the filtered list has rows.
     */
    public void requestSucces(){
        customProgres.hideProgress();
        listViewContent.setVisibility(View.VISIBLE);
        imageViewFilter.setVisibility(View.VISIBLE);

        relativeLayoutNoGoal.setVisibility(View.GONE);
        buttonSendNotification.setVisibility(View.GONE);
        textViewNoGoals.setText(R.string.no_content_label);
    }


    /**
     * On the first call it creates the content adapter, whose constructor copies multimediaItems,
     * and its layout manager; on later calls it only notifies. It then checks for emptiness, sets
     * the pull-at-top reload listener, and lays out the category strip according to how many chips
     * it has.
     */
    private void setAdapter(){

        if(customAdapter==null){
            customAdapter = new CustomAdapter();
            listViewContent.setAdapter(customAdapter);
            layoutManager = new LinearLayoutManager(mainActivity);
            listViewContent.setLayoutManager(layoutManager);
        }else{
            // The filtered list is not rebuilt here; on a reload it is rebuilt by individualFilter
            // in the else branch further down, because the category strip already has its adapter.
            customAdapter.notifyDataSetChanged();
        }

        checkMainListForItems();

        // ao fazer scroll no topo da lista volta a pedir os conteúdos
        try{
            // A fling or settle (newState 2, RecyclerView.SCROLL_STATE_SETTLING) while the first
            // row is fully visible starts a quiet reload; the isShowing check avoids starting one
            // while a progress dialog is up.
            listViewContent.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                                 int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (firstVisiblePosition == 0) {
                        if(newState == 2){
                            if(!customProgres.isShowing()){
                                getListOfMultimediaItems(false);
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView,
                                       int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }catch (Exception e){}
        ////////////filter list

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL,false);

        // The top strip holds the id-0 entry first and then each category with children, so its
        // size is one more than the number of parent categories.
        if(customAdapterFilter==null)
            customAdapterFilter = new CustomHorizontalFilterAdapter(0,linearLayoutManager);

        // Two chips or fewer means the id-0 entry plus at most one parent category: the chips are
        // made invisible, the filter icon moves up, and a single label names the category. E.g.
        // ["AllDays" entry, "Yoga"] shows "Yoga"; with only the id-0 entry its own text is shown.
        if(customAdapterFilter.filterItems.size()<=2){
            // quando há só uma categoria
            customAdapterFilter.setInvisible = true;
            // view imageViewFilter
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    imageViewFilter.getLayoutParams();
            params.removeRule(RelativeLayout.BELOW);
            params.topMargin = LayoutUtilities.dp2px(
                    mainActivity, 15);
            imageViewFilter.setLayoutParams(params);
            // view listViewContent
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)
                    listViewContent.getLayoutParams();
            params2.removeRule(RelativeLayout.BELOW);
            // The list is placed under the category strip here, rather than under
            // horizontalScrollView, because the strip is hidden.
            params2.addRule(RelativeLayout.BELOW,R.id.listViewFilterCategories);
            params2.topMargin = LayoutUtilities.dp2px(
                    mainActivity, 0);
            listViewContent.setLayoutParams(params2);
            // view de filter com valor default
            textViewUniqueCatLabel.setVisibility(View.VISIBLE);
            if(customAdapterFilter.filterItems.size()==2){
                textViewUniqueCatLabel.setText(customAdapterFilter.filterItems.get(1).getDescricao());
            }else if(customAdapterFilter.filterItems.size()==1){
                textViewUniqueCatLabel.setText(customAdapterFilter.filterItems.get(0).getDescricao());
            }
        }else{
            // With two or more parent categories, the chips are visible, the filter icon sits
            // below the strip, and the list goes under horizontalScrollView.
            customAdapterFilter.setInvisible = false;
            // view imageViewFilter
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    imageViewFilter.getLayoutParams();
            params.removeRule(RelativeLayout.BELOW);
            params.addRule(RelativeLayout.BELOW,
                    R.id.listViewFilterCategories);
            params.topMargin = LayoutUtilities.dp2px(
                    mainActivity, 10);
            imageViewFilter.setLayoutParams(params);
            // view listViewContent
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)
                    listViewContent.getLayoutParams();
            params2.removeRule(RelativeLayout.BELOW);
            params2.addRule(RelativeLayout.BELOW,R.id.horizontalScrollView);
            params2.topMargin = LayoutUtilities.dp2px(
                    mainActivity, 0);
            listViewContent.setLayoutParams(params2);
            // view de filter com valor default
            textViewUniqueCatLabel.setVisibility(View.GONE);
        }

        // An existing strip adapter means this is a reload, so both adapters are refreshed and the
        // content list is refiltered with the current choices.
        if(listViewFilterCategories.getAdapter()==null){
            listViewFilterCategories.setAdapter(customAdapterFilter);
            listViewFilterCategories.setLayoutManager(linearLayoutManager);
        }else{
            customAdapterFilter.notifyDataSetChanged();
            customAdapter.individualFilter();
        }


        // One-shot listener after layout: if the last chip fits fully on screen, each chip gets a
        // minimum width of screen width divided by chip count, e.g. 1080 px and 4 chips gives 270
        // px. It then clicks the view saved in viewToClick, which exists when there are exactly
        // two chips, so the single category is chosen automatically.
        listViewFilterCategories.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // gets called after layout has been done but before display
                if(linearLayoutManager.findLastCompletelyVisibleItemPosition()==
                        customAdapterFilter.filterItems.size()-1){
                    DisplayMetrics metrics = new DisplayMetrics();
                    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int widthScreen = metrics.widthPixels;
                    customAdapterFilter.wCustom = widthScreen/customAdapterFilter.filterItems.size();
                    customAdapterFilter.notifyDataSetChanged();
                }
                if(customAdapterFilter.viewToClick!=null){
                    customAdapterFilter.viewToClick.performClick();
                    customAdapterFilter.viewToClick = null;
                }
                // Ensure you call it only once. Otherwise, you may get an infinite loop
                listViewFilterCategories.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Left empty; reloads on return are handled by updateAlways.
     */
    @Override
    public void update() {

    }

    /**
     * Called after the filters screen applies its choices: reads item ids 1 and 2 of the favs
     * group into the fav pair and of the states group into the visto pair, along with their
     * labels. It then updates the chips, refilters and checks for emptiness, and marks fromfilters
     * so the next updateAlways does not refetch.
     */
    @Override
    public void filter() {
        fromfilters = true;
        favsSelected = false;
        notFavsSelected = false;

        for(FilterItem filterItem : favs.filterItems){
            if(filterItem.id == 1) {
                favsSelected = filterItem.selected;
                favsLabel = filterItem.desc;
            }
            if(filterItem.id == 2) {
                notFavsSelected = filterItem.selected;
                notFavsLabel = filterItem.desc;
            }
        }

        // Choosing both sides of a pair, e.g. fav and not fav, means no restriction, so both flags
        // are cleared.
        if(favsSelected && notFavsSelected){
            favsSelected = false;
            notFavsSelected = false;
        }

        vistosSelected = false;
        notVistosSelected = false;

        for(FilterItem filterItem : states.filterItems){
            if(filterItem.id == 1) {
                vistosSelected = filterItem.selected;
                vistosLabel = filterItem.desc;
            }
            if(filterItem.id == 2) {
                notVistosSelected = filterItem.selected;
                notVistosLabel = filterItem.desc;
            }
        }

        // Same rule for the visto pair: both chosen keeps every item.
        if(vistosSelected && notVistosSelected){
            vistosSelected = false;
            notVistosSelected = false;
        }
        changefilters();
        if(customAdapter!=null) customAdapter.individualFilter();
        checkMainListForItems();
    }

    /**
     * Does nothing before the first adapter exists; otherwise an empty filtered list shows the
     * empty panel with the filter icon kept, and a non-empty one shows the list.
     */
    private void checkMainListForItems(){
        if(customAdapter==null) return;
        if(customAdapter.multimediaItemsFilterd.size()==0){
            requestError("","", true);
        }else{
            requestSucces();
        }
    }

    /**
     * Skips the first call and the call right after filter(), and otherwise refetches quietly;
     * both flags are cleared afterwards, so only one call is skipped each time, and visible rows
     * are redrawn in every case.
     */
    @Override
    public void updateAlways() {
        if(!firstTime && !fromfilters){
            getListOfMultimediaItems(false);
        }
        fromfilters = false;
        firstTime = false;
        if(customAdapter!=null) customAdapter.notifyDataSetChanged();
    }

    /**
     * Holds one row's views; the constructor flattens the card and sizes the date and duration
     * icons once per view rather than on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImageViewThumb;
        View vi;
        ImageView imageViewHolder;
        ImageView imageViewVisto;
        ImageButton imageViewAddRemoveFavs;
        TextView textViewNome;
        TextView textViewData;
        CardView cardView;
        ImageView imageViewType;
        RelativeLayout relativeLayoutNewPlan;
        TextView textViewDuration;
        TextView textViewProfs;
        TextView textViewNew;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            vi = itemView;
            itemImageViewThumb = (ImageView)itemView.findViewById(R.id.itemImageViewThumb);
            imageViewHolder = (ImageView)vi.findViewById(R.id.imageViewHolder);
            imageViewVisto = (ImageView)vi.findViewById(R.id.imageViewVisto);
            imageViewAddRemoveFavs = (ImageButton)vi.findViewById(R.id.imageViewAddRemoveFavs);
            textViewNome = (TextView)vi.findViewById(R.id.textViewNome);
            textViewData = (TextView)vi.findViewById(R.id.textViewData);
            cardView = (CardView)vi.findViewById(R.id.cardView);
            // Zero elevation and a transparent background leave the row layout to draw its own
            // look.
            cardView.setCardElevation(0);
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            imageViewType = (ImageView) vi.findViewById(R.id.imageViewType);
            relativeLayoutNewPlan = (RelativeLayout) vi.findViewById(R.id.relativeLayoutNewPlan);
            textViewDuration = (TextView) vi.findViewById(R.id.textViewDuration);
            textViewProfs = (TextView) vi.findViewById(R.id.textViewProfs);
            textViewNew = (TextView) vi.findViewById(R.id.textViewNew);

            // The left icons are sized to 12dp by LayoutUtilities.setLeftDrawable.
            LayoutUtilities.setLeftDrawable(mainActivity, textViewData,
                    R.drawable.calendario_conteudos, LayoutUtilities.dp2px(
                            mainActivity, 12));

            LayoutUtilities.setLeftDrawable(mainActivity, textViewDuration,
                    R.drawable.duracao_180, LayoutUtilities.dp2px(
                            mainActivity, 12));
        }
    }

    /**
     * Shows multimediaItemsFilterd, which individualFilter rebuilds from the fragment's
     * multimediaItems; rows can also be removed from it directly when a fav toggle makes an item
     * fail the active fav filter.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder>{

        ArrayList<MultimediaItem> multimediaItemsFilterd;
        Typeface bold;
        Typeface reg;

        /**
         * Takes a snapshot of multimediaItems at creation, so it has to be built after the list is
         * filled; the two fonts are loaded once for the title spans.
         */
        public CustomAdapter() {
            multimediaItemsFilterd = new ArrayList<>();
            multimediaItemsFilterd.addAll(multimediaItems);
            bold =  ResourcesCompat.getFont(mainActivity, R.font.inter_semi_bold);
            reg =  ResourcesCompat.getFont(mainActivity,R.font.inter_regular);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            View view = inflater.inflate(R.layout.multimedia_content_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final MultimediaItem item = this.multimediaItemsFilterd.get(position);

            // One placeholder entry is appended to each shared download list on every bind, so the
            // lists grow with scrolling until onCreateView clears them.
            ConstantsNew.isDownloadingList.add(false);
            ConstantsNew.DOWNLOAD_MEDIA_TO_CACHE_TASK_ARRAY_LIST.add(null);

            holder.textViewProfs.setText(item.nickname);
            // visto 1 shows the visto mark and hides the badge; any other value shows the badge
            // and hides the mark.
            holder.imageViewVisto.setVisibility(item.visto==1?View.VISIBLE:View.GONE);

            holder.relativeLayoutNewPlan.setVisibility(item.visto==1?View.GONE:View.VISIBLE);
            holder.textViewNew.setVisibility(item.visto==1?View.GONE:View.VISIBLE);
            // The badge children are restyled by id: the child with imageViewNewPlanImg gets the
            // icon and other ImageViews get the background colour; a child that is not an
            // ImageView throws on the cast and is skipped by the catch.
            if(item.editado==1) {
                for(int k=0 ; k<holder.relativeLayoutNewPlan.getChildCount() ; k++){
                    try {
                        ImageView v = (ImageView) holder.relativeLayoutNewPlan.getChildAt(k);
                        if (v.getId() == R.id.imageViewNewPlanImg) {
                            v.setImageResource(R.drawable.icon_edited_tp);
                        } else {
                            v.setBackgroundColor(Color.parseColor("#F8BC09"));
                        }
                    }catch (Exception e){}
                }
                holder.textViewNew.setText(mainActivity.getSafeString(
                        R.string.edited_plan_label).toUpperCase(VirtualGymMainLoginActivity.getMyLocale()));
            }else {
                for(int k=0 ; k<holder.relativeLayoutNewPlan.getChildCount() ; k++){
                    try {
                        ImageView v = (ImageView) holder.relativeLayoutNewPlan.getChildAt(k);
                        if (v.getId() == R.id.imageViewNewPlanImg) {
                            v.setImageResource(R.drawable.icon_new_tp);
                        } else {
                            v.setBackgroundColor(Color.parseColor("#dc5041"));
                        }
                    }catch (Exception e){}
                }
                holder.textViewNew.setText(mainActivity.getSafeString(
                        R.string.new_plan_label).toUpperCase(VirtualGymMainLoginActivity.getMyLocale()));
            }

            // Hidden first so a recycled row never keeps a previous item's duration.
            holder.textViewDuration.setVisibility(View.GONE);

            // Type ids 1 to 4 each pick their own icon resource.
            if (item.getIdTiposMedia()==1){
                holder.imageViewType.setImageResource(R.drawable.image_new);
            }else if (item.getIdTiposMedia()==2){
                holder.imageViewType.setImageResource(R.drawable.video_new);
            }else if (item.getIdTiposMedia()==3){
                holder.imageViewType.setImageResource(R.drawable.pdf_new);
            }else if (item.getIdTiposMedia()==4){
                holder.imageViewType.setImageResource(R.drawable.audio_new);
            }

            // Seconds become mm:ss with zero padding, e.g. 125 gives mins 2 and secs 5, shown as
            // "02:05"; minutes are not split into hours, so 3725 shows "62:05".
            if(item.duracaoEmSegundos>0){
                Integer mins = item.duracaoEmSegundos/60;
                Integer secs = item.duracaoEmSegundos- (mins*60);
                holder.textViewDuration.setText(String.format("%s:%s",
                        mins<10?"0"+mins:mins,
                        secs<10?"0"+secs:secs));
                holder.textViewDuration.setVisibility(View.VISIBLE);
            }else{
                holder.textViewDuration.setVisibility(View.GONE);
            }

            // encontrar categoria de conteúdo
            String categoria = "";
            String categoriaMae = "";
            // Same lookup as for the notification item: the own category name, or the parent's
            // name when the item's category is in a parent's child list.
            for(MultimediaItem.Filter filter : multimediaItemCategories){
                try{
                    MultimediaItem.Category filterAux =
                            (MultimediaItem.Category)filter;

                    if(filterAux.idCategoriasConteudo== item.idCategoriasConteudo){
                        categoria = filterAux.descricao;
                    } else if(filterAux.listIdCategoriasConteudoFilho.contains(item.idCategoriasConteudo)){
                        categoriaMae = filterAux.descricao;
                    }
                }catch (Exception e){}
            }
            if(!categoriaMae.equals("")){
                String categoriaCompleta = categoriaMae+" > "+categoria;
            }

            // The description is set in the bold font; after " - " the category is grey and
            // regular. Those spans start at pos+1, after the space, e.g. description "Yoga" (pos
            // 4) is bold on 0..4, and grey and regular cover from 5 to the end.
            SpannableStringBuilder style = new SpannableStringBuilder(item.descricao);
            int pos = style.length();
            style.setSpan(
                    new CustomTypefaceSpan("", bold),
                    0, pos,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.append(" - ");
            style.append(categoria);
            style.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#b4b4b4")), pos+1, style.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            style.setSpan(
                    new CustomTypefaceSpan("", reg),
                    pos+1, style.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.textViewNome.setText(style);

            // When the date cannot be converted, the raw dataRegisto text is shown instead.
            try {
                holder.textViewData.setText(DatesUtilities.convertDateToExt2(item.dataRegisto));
            }catch (Exception e){
                holder.textViewData.setText(item.dataRegisto);
            }

            if (item.isFav()) {
                holder.imageViewAddRemoveFavs.setImageResource(R.drawable.fav_black);
            } else {
                holder.imageViewAddRemoveFavs.setImageResource(R.drawable.fav_grey);
            }

            // Flips the fav flag before the request so the icon changes at once; the static
            // helpers revert it if the server refuses. If the fav or not-fav filter is active and
            // the item no longer matches, it is removed from the filtered list directly instead of
            // refiltering everything.
            holder.imageViewAddRemoveFavs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setFav(!item.isFav());
                    if (item.isFav()) {
                        VirtualGymMultimediaContent.addToFavs(mainActivity,
                                item.idConteudosMedia,
                                holder.imageViewAddRemoveFavs,
                                item);

                    } else {
                        VirtualGymMultimediaContent.removeFromFavs(mainActivity,
                                item.idConteudosMedia,
                                holder.imageViewAddRemoveFavs,
                                item);
                    }

                    if(favsSelected && !item.isFav()){
                        multimediaItemsFilterd.remove(item);
                        checkMainListForItems();
                        notifyDataSetChanged();
                    }
                    if(notFavsSelected && item.isFav()){
                        multimediaItemsFilterd.remove(item);
                        checkMainListForItems();
                        notifyDataSetChanged();
                    }
                }
            });

            // The signature becomes part of Glide's cache key, so a new ultimaAlteracaoThumbnail
            // value loads a fresh thumbnail instead of the cached one.
            RequestOptions myOptions = new RequestOptions()
                    .centerCrop()
                    .signature(new ObjectKey(item.ultimaAlteracaoThumbnail));

            LayoutUtilities.loadImageWithGlide(mainActivity,R.drawable.transparent,
                    item.getLinkThumbnail(),holder.itemImageViewThumb,myOptions);

            // Opens details with only the direct category name, not the parent path used in the
            // row title; position is the one captured at bind time.
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new VirtualGymMultimediaContentDetails();
                    Bundle data = new Bundle();
                    String categoria = "";
                    // encontrar categoria do conteúdo
                    for(MultimediaItem.Filter filter : multimediaItemCategories){
                        try{
                            MultimediaItem.Category filterAux =
                                    (MultimediaItem.Category)filter;

                            if(filterAux.idCategoriasConteudo==
                                    item.idCategoriasConteudo){
                                categoria = filterAux.descricao;
                            }
                        }catch (Exception e){}
                    }
                    data.putInt("position", position);
                    data.putSerializable("mediaItem",item);
                    data.putString("categoria",categoria);
                    fragment.setArguments(data);

                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.detalhes_do_conteudo),
                            false, fragment);


                    // An item opened for the first time lowers the shared unread counter once;
                    // after that visto is 1, so later taps skip the decrement.
                    if(item!=null && item.visto == 0){
                        MainActivity.contents--;
                        MainActivity.updateNumContents();
                    }
                    item.visto = 1;
                    CustomAdapter.this.notifyItemChanged(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return multimediaItemsFilterd.size();
        }

        /**
         * Resolves the active top category and, only while a subcategory is chosen, the
         * subcategory id; 0 means no choice in either slot.
         */
        public void individualFilter(){
            int activeIdFilter1 = 0;
            int activeIdFilter2 = 0;
            if(customAdapterFilter!=null){
                activeIdFilter1 = customAdapterFilter.activeID;
            }
            if(customAdapterFilter2!=null){
                if(subCategorySelected)
                    activeIdFilter2 = customAdapterFilter2.activeID;
            }

            individualFilter(activeIdFilter1,activeIdFilter2);
        }

        /**
         * Builds the visible list from multimediaItems: id 0 takes all items; a top id with
         * subCategoryId 0 takes items whose category is in that parent's child list; otherwise it
         * takes items in exactly that subcategory. E.g. parent 10 with children [11,12] includes
         * an item in 12 but not one filed directly under 10. The fav and visto pairs are then
         * applied.
         */
        public void individualFilter(int id, int subCategoryId){
            multimediaItemsFilterd.clear();

            ArrayList<MultimediaItem> itemsTemp = new ArrayList<MultimediaItem>();

            if (id==0){
                itemsTemp.addAll(multimediaItems);
            }else {
                if(subCategoryId==0) {
                    List<Integer> listOfIdsInThecategory = null;

                    for(MultimediaItem.Filter filter : multimediaItemCategories) {
                        if (filter.getId() == id) {
                            // Top strip chips only come from categories with children, so a match
                            // normally yields a non-null child list; with no match, nothing is
                            // added.
                            listOfIdsInThecategory = filter.getListIdFilho();
                            break;
                        }
                    }

                    if(listOfIdsInThecategory!=null){
                        for(MultimediaItem item : multimediaItems) {
                            if(listOfIdsInThecategory.contains(item.idCategoriasConteudo)) {
                                itemsTemp.add(item);
                            }
                        }
                    }
                }else{
                    for(MultimediaItem item : multimediaItems) {
                        if(item.idCategoriasConteudo==subCategoryId){
                            itemsTemp.add(item);
                        }
                    }
                }
            }

            // The active-filter marker reflects only the fav and visto pairs, not the category
            // chips.
            imageViewFilterAtive.setVisibility(vistosSelected || notVistosSelected
                    || favsSelected || notFavsSelected?View.VISIBLE:View.GONE);

            // An item is kept only if it passes both pairs; an inactive pair passes everything,
            // e.g. fav filter on and visto filter off keeps every fav item.
            for(MultimediaItem item : itemsTemp){
                Boolean addedtoTheList1 = false;
                if(favsSelected && item.isFav())
                    addedtoTheList1 = true;
                if(notFavsSelected && !item.isFav())
                    addedtoTheList1 = true;
                if(!favsSelected && !notFavsSelected)
                    addedtoTheList1 = true;

				// addedtoTheList2 follows the same pattern for visto: 1 counts as visto and any
				// other value as not.
				Boolean addedtoTheList2 = false;
                if(vistosSelected && item.visto == 1)
                    addedtoTheList2 = true;
                if(notVistosSelected && item.visto != 1)
                    addedtoTheList2 = true;

                if(!vistosSelected && !notVistosSelected)
                    addedtoTheList2 = true;

                if(addedtoTheList1 && addedtoTheList2)
                    multimediaItemsFilterd.add(item);
            }
            // The empty check runs before the redraw so the panel and the list switch together.
            checkMainListForItems();
            notifyDataSetChanged();
        }
    }

    /**
     * Row holder for a chip; only the description text is bound.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {

        View vi;
        TextView textViewDesc;

        public ViewHolderFilters(@NonNull View itemView) {
            super(itemView);
            vi = itemView;
            textViewDesc = vi.findViewById(R.id.textViewDesc);
        }
    }

    /**
     * With type 0 the strip lists the id-0 entry and each category that has children; with a
     * category id as type it lists that category's children in the order they appear in
     * multimediaItemCategories. Chips are styled by activeID only in the type 0 strip.
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters>{

        ArrayList<MultimediaItem.Filter> filterItems;
        /**
         * Id of the chosen chip; 0 means the id-0 entry or, in a subcategory strip, no choice yet.
         */
        int activeID = 0;
        int type;

        /**
         * Minimum chip width in pixels set by the layout listener in setAdapter; 0 leaves the
         * chips at their natural width.
         */
        int wCustom = 0;
        /**
         * Set by setAdapter when the top strip has two chips or fewer, so the chips are laid out
         * but not shown.
         */
        boolean setInvisible = false;
        LinearLayoutManager linearLayoutManager;
        /**
         * Saved in onBindViewHolder when the strip has exactly two chips; the top strip's pending
         * view is clicked and cleared by the one-shot layout listener.
         */
        View viewToClick = null;
        public CustomHorizontalFilterAdapter(int type, LinearLayoutManager linearLayoutManager) {
            this.type = type;
            this.linearLayoutManager = linearLayoutManager;
            filterItems = new ArrayList<MultimediaItem.Filter>();
            // The id-0 entry has a null child list; it is never part of multimediaItemCategories,
            // so the loop below never reads that null list.
            if(type==0){
                filterItems.add(new MultimediaItem.Category(0,
                        mainActivity.getSafeString(R.string.AllDays),null));
            }

            List<Integer> listIdCategoriasConteudoFilho = null;
            for(MultimediaItem.Filter filter : multimediaItemCategories) {
                // For a subcategory strip, the first branch is never taken, and the loop only
                // finds the chosen parent's child list.
                if(type==0 && filter.getListIdFilho().size()>0){
                    filterItems.add(filter);
                }else if (filter.getId()==type){
                    listIdCategoriasConteudoFilho = filter.getListIdFilho();
                }
            }

            // Children are added in multimediaItemCategories order, not the order of the parent's
            // id list.
            if(listIdCategoriasConteudoFilho!=null){
                for(MultimediaItem.Filter filter : multimediaItemCategories) {
                    if(listIdCategoriasConteudoFilho.contains(filter.getId())){
                        filterItems.add(filter);
                    }
                }
            }
        }

        @NonNull
        @Override
        public ViewHolderFilters onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            // Subcategory strips use a separate item layout from the top strip.
            View view = type>0?inflater.inflate(R.layout.multimedia_horizontal_filter_item2, parent, false):
                    inflater.inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
            return new ViewHolderFilters(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolderFilters holder, int position) {
            final MultimediaItem.Filter item = this.filterItems.get(position);
            holder.textViewDesc.setText(item.getDescricao());

            if(setInvisible){
                holder.vi.setVisibility(View.INVISIBLE);
            }else{
                holder.vi.setVisibility(View.VISIBLE);
            }

            // With exactly the id-0 entry and one other chip, the second one is saved so it can be
            // auto-selected after layout.
            if(filterItems.size()==2 && position == 1){
                viewToClick = holder.vi;
            }

            if(wCustom>0)holder.vi.setMinimumWidth(wCustom);

            // Subcategory chips always get the same grey style, so their chosen state is shown
            // only through the subcategory title and remove icon.
            if(type>0){
                holder.textViewDesc.setBackgroundResource(R.drawable.background_grey_circle3);
                Typeface typeface =  ResourcesCompat.getFont(mainActivity, R.font.inter_regular);
                holder.textViewDesc.setTypeface(typeface);
                holder.textViewDesc.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.de_active_color, null));
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            }else if(item.getId()==activeID){
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                Typeface typeface =  ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
                holder.textViewDesc.setTypeface(typeface);
                holder.textViewDesc.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.active_color, null));
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            }else{
                holder.textViewDesc.setBackgroundResource(R.color.trasnparent_black);
                Typeface typeface =  ResourcesCompat.getFont(mainActivity, R.font.inter_regular);
                holder.textViewDesc.setTypeface(typeface);
                holder.textViewDesc.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.de_active_color, null));
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }

            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the chip that is already active does nothing.
                    if(item.getId()!=activeID){
                        changeItem(item,holder,position);
                    }
                }
            });
        }

        /**
         * For the top strip, all filters are cleared first; the id-0 entry hides the subcategory
         * strip, while any other id builds a new subcategory adapter and shows it when it has more
         * than one chip. activeID is then stored and the strip redrawn; a subcategory choice goes
         * through changeSubCategory, and everything else refilters directly. Finally an edge chip
         * is scrolled into view. Any exception is swallowed.
         */
        public void changeItem(MultimediaItem.Filter item, ViewHolderFilters holder,int position) {
            try {
                if (type == 0) {
                    // Runs before activeID changes, so clearFilters and changeSubCategory still
                    // see the previous top category and the old subcategory adapter.
                    clearFilters();
                    if (item.getId() == 0) {
                        listViewFilterSubCategories.setVisibility(View.INVISIBLE);
                    } else {
                        // verificar se a categoria selecionada tem subcategorias
                        LinearLayoutManager linearLayoutManager2 =
                                new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);
                        customAdapterFilter2 = new CustomHorizontalFilterAdapter(item.getId(),
                                linearLayoutManager2);

                        if(customAdapterFilter2.getItemCount()<=1){
                            listViewFilterSubCategories.setVisibility(View.INVISIBLE);
                        }else{
                            listViewFilterSubCategories.setVisibility(View.VISIBLE);
                            // atualiza a posição da lista da página principal
                            // view listViewContent
                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)
                                    listViewContent.getLayoutParams();
                            params2.removeRule(RelativeLayout.BELOW);
                            // With subcategories shown, the list is placed under
                            // horizontalScrollView so it does not overlap the second strip.
                            params2.addRule(RelativeLayout.BELOW,R.id.horizontalScrollView);
                            params2.topMargin = LayoutUtilities.dp2px(
                                    mainActivity, 0);
                            listViewContent.setLayoutParams(params2);
                        }

                        listViewFilterSubCategories.setAdapter(customAdapterFilter2);
                        listViewFilterSubCategories.setLayoutManager(linearLayoutManager2);
                    }
                }
                // Set after the subcategory adapter is replaced, so individualFilter below reads
                // the new top id together with a subcategory id of 0.
                activeID = item.getId();
                notifyDataSetChanged();

                if ((type != 0) && (activeID != 0)) {
                    changeSubCategory(true,item.getDescricao());
                } else {
                    customAdapter.individualFilter();
                }

                holder.vi.measure(0,0);
                // A chip at the first visible position is scrolled fully into view from the start;
                // one at the last visible position is scrolled to with an offset of 1 px.
                if(linearLayoutManager.findFirstVisibleItemPosition()==position){
                    linearLayoutManager.scrollToPosition(position);
                }else if (linearLayoutManager.findLastVisibleItemPosition()==position){
                    linearLayoutManager.scrollToPositionWithOffset(position, 1);
                }

            }catch (Exception e){}

        }

        @Override
        public int getItemCount() {
            return this.filterItems.size();
        }
    }

    /**
     * Shows the fav icon at once when given an ImageButton, then posts numSocio and the content id
     * as JSON. If the reply reports failure or cannot be parsed, a toast is shown and revertFavs
     * clears the fav; on a network failure it reverts without a toast. object may also be a
     * MenuItem, which revertFavs handles.
     */
    public static void addToFavs(Activity activity, int idConteudosMedia, Object object, MultimediaItem item){

        if(object instanceof ImageButton) {
            ((ImageButton) object).setImageResource(R.drawable.fav_black);
        }
        SharedPreferences prefs = activity
                .getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("numSocio", prefs.getString("numSocio", ""));
            jsonData.put("fk_idConteudosMedia", idConteudosMedia);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON body is sent as UTF-8 text; if a put above failed, the missing key is simply
        // absent from the body.
        StringEntity entity = new StringEntity(jsonData.toString(), "UTF-8");

        RestClient.currentToken = activity.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(activity.getApplicationContext(), Constants.BASE_URL,
                "apiMediaContent.php?method=addContentToFavs", entity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {

                        String str = null;
                        str = new String(response, StandardCharsets.UTF_8);

                        try {
                            JSONObject handlerUpProd = new JSONObject(str);
                            // The success flag is read as a string and parsed; a missing key or
                            // non-numeric value throws into the catch, which reverts the fav.
                            int success = Integer.parseInt(handlerUpProd.getString("successAddContentToFavs"));

                            if (success != 1) {
                                Toast.makeText(activity,
                                        handlerUpProd.getString("message"),
                                        Toast.LENGTH_SHORT).show();
                                VirtualGymMultimediaContent.revertFavs(false,object,item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity,
                                    R.string.multimedia_content_1,
                                    Toast.LENGTH_SHORT).show();
                            VirtualGymMultimediaContent.revertFavs(false,object,item);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                    {
                        // No toast here, unlike removeFromFavs, so a network failure only restores
                        // the icon and flag.
                        VirtualGymMultimediaContent.revertFavs(false,object,item);
                    }
                });

    }
    /**
     * Mirror of addToFavs: shows the non-fav icon at once and posts the removal; if the server
     * refuses, the reply cannot be read, or the network fails, a toast is shown and revertFavs
     * sets the fav back to true.
     */
    public static void removeFromFavs(Activity activity, int idConteudosMedia, Object object, MultimediaItem item){

        if(object instanceof ImageButton) {
            ((ImageButton) object).setImageResource(R.drawable.fav_grey);
        }
        SharedPreferences prefs = activity
                .getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("numSocio", prefs.getString("numSocio", ""));
            jsonData.put("fk_idConteudosMedia", idConteudosMedia);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonData.toString(), "UTF-8");

        RestClient.currentToken = activity.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(activity.getApplicationContext(), Constants.BASE_URL,
                "apiMediaContent.php?method=removeContentFromFavs", entity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {

                        String str = null;
                        str = new String(response, StandardCharsets.UTF_8);

                        try {
                            JSONObject handlerUpProd = new JSONObject(str);
                            int success = Integer.parseInt(handlerUpProd.getString("successRemoveContentFromFavs"));

                            if (success != 1) {
                                Toast.makeText(activity,
                                        handlerUpProd.getString("message"),
                                        Toast.LENGTH_SHORT).show();
                                VirtualGymMultimediaContent.revertFavs(true,object,item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity,
                                    R.string.multimedia_content_2,
                                    Toast.LENGTH_SHORT).show();
                            VirtualGymMultimediaContent.revertFavs(true,object,item);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                    {
                        Toast.makeText(activity,
                                R.string.multimedia_content_2,
                                Toast.LENGTH_SHORT).show();
                        VirtualGymMultimediaContent.revertFavs(true,object,item);
                    }
                });
    }

    /**
     * Restores the item's fav flag, then tries object first as an ImageButton and then as a
     * MenuItem; whichever cast fails is swallowed, so exactly one icon is updated, using the bar
     * button drawables in both cases.
     */
    public static void revertFavs(boolean isFav, Object object, MultimediaItem item){
        item.setFav(isFav);
        try{
            ImageButton imageButton = (ImageButton) object;
            if (isFav) {
                imageButton.setImageResource(R.drawable.favorite_bar_button);
            } else {
                imageButton.setImageResource(R.drawable.not_favorite_bar_button);
            }
        }catch (Exception e){}

        try{
            MenuItem menuItem = (MenuItem) object;
            if (isFav) {
                menuItem.setIcon(R.drawable.favorite_bar_button);
            } else {
                menuItem.setIcon(R.drawable.not_favorite_bar_button);
            }
        }catch (Exception e){}
    }

    /**
     * State 1 means a new token was stored: each queued code 1 triggers a fetch with progress, so
     * two queued entries give two fetches, and the queue is cleared afterwards. Any other state
     * logs the user out.
     */
    @Override
    public void onTokenChange(Integer state) {
        if(state == 1){
            // New token was generated
            if(requestToReload.size()>0){
                for(Integer integer: requestToReload){
                    if(integer.equals(1)){
                        getListOfMultimediaItems(true);
                    }
                }
            }
            requestToReload.clear();
        }else{
            // Log user out
            mainActivity.logout();
        }
    }
}

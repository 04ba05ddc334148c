/*
 * Lets a member browse an exercise catalogue, filter it and select exercises to add to a training
 * plan. onCreateView binds the views and a keyboard listener, then requests the catalogue from the
 * server. A successful reply is parsed into four per-category lists in the exercises map, the
 * filters are built by setLayout, and filterAdapter renders the matching rows. Tapping a row
 * toggles Exercise.add, which switches the Apply and edit-parameters buttons on or off. Apply
 * turns every selected exercise, plus the per-category parameter strings that receiveData fills,
 * into one JSON string and hands it to the host activity.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.Receiver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the Filtrable target whose filter() re-runs the list filtering, and as the Receiver
 * that gets edited exercise parameters back as a JSON string.
 */
public class VirtualGymAddExerciseFragment extends Fragment implements Filtrable, Receiver {

    /**
     * Host activity, set in onCreateView before any other method runs; every request, dialog,
     * fragment change and preference read goes through it.
     */
    MainActivity mainActivity;
    /**
     * Kept as a field so onDestroyView can unregister the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private RecyclerView recyclerView;
    /**
     * editTextSearchFocus only holds focus while the search box is empty, so the search field does
     * not stay focused with the keyboard closed.
     */
    private EditText editTextSearchFocus, editTextSearch;
    private Button buttonApply;
    CustomAdapter adapter;

    /**
     * Raw filter definitions from the server reply; setLayout reads them, and the reply is treated
     * as failed when they are absent.
     */
    JSONArray filters;
    private ArrayList<Filter> filterArrayList;
    /**
     * Keyed by the category labels "Treino Funcional", "Cardio", "Musculação" and "Alongamentos";
     * getAllExercises puts all four keys before any request, so the get calls elsewhere find a
     * list even when a category came back empty.
     */
    private HashMap<String, List<Exercise>> exercises;
    /**
     * muscularTypes and muscularId are parallel lists: index i of one describes the same muscle
     * group as index i of the other.
     */
    private ArrayList<String> exercisesTypes, muscularTypes;
    private ArrayList<Integer> muscularId;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private ImageView imageViewFilter, imageViewFilterAtive, imageViewEditParams, imageViewClearText;
    private SharedPreferences prefs;
    /**
     * Filters with server ids 1, 2 and 3; filterAdapter and updateFilterIndicator read them, so
     * both need setLayout to have created all three.
     */
    Filter fav, gPT, musc;

    /**
     * Each group of strings holds the parameters for one category; they start empty, are replaced
     * by receiveData, are copied into every exported exercise of that category and are passed to
     * the parameter editor.
     */
    String tfSeries  ="", tfCarga = "", tfDuracao = "", tfReps ="", tfIntervalo ="";

    String cardioTempo = "", cardioValocidade = "", cardioInclinacao = "", cardioFCT = "";

    String muscCarga = "", muscSeries = "", muscReps = "", muscIntervalo = "";

    String alongTempo = "", alongSeries = "";

    /**
     * Caches the preferences and view references, then registers a layout listener that moves
     * focus between the two search fields whenever the keyboard closes.
     */
    public void importarAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        //Inicializar variavels prefs
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);


        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        editTextSearchFocus = (EditText) v.findViewById(R.id.editTextSearchFocus);
        editTextSearch = (EditText) v.findViewById(R.id.editTextSearch);
        buttonApply = (Button) v.findViewById(R.id.buttonApply);
        imageViewEditParams = (ImageView) v.findViewById(R.id.imageViewEditParams);
        imageViewFilter = (ImageView) v.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = (ImageView) v.findViewById(R.id.imageViewFilterAtive);
        imageViewClearText = (ImageView) v.findViewById(R.id.imageViewClearText);

        final View contentView = v;
        // Runs on every layout pass of the root view, which is how keyboard opening and closing is
        // detected without a direct keyboard callback.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    contentView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = contentView.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;

                    // The keyboard counts as closed when under 15% of the screen is hidden; for
                    // example a 2000 px root with r.bottom at 1900 gives 100 px, below the 300 px
                    // limit, so focus is reassigned.
                    if (keypadHeight <= screenHeight * 0.15) {
                        // keyboard is closed
                        if(editTextSearch.getText().length() == 0) {
                            // With no search text, focus goes to the helper field; with text, the
                            // search field keeps focus so the query stays editable.
                            editTextSearch.clearFocus();
                            editTextSearchFocus.requestFocus();
                        } else {
                            editTextSearchFocus.clearFocus();
                            editTextSearch.requestFocus();
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Listener is attached to the fragment's own root view observer.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }

    /**
     * Shows the active style and installs the Apply handler; it is called again on every selection
     * change while at least one exercise is selected.
     */
    private void activateButton() {
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result has the form {"exercises":[...]}, with each entry built by
                // convertExerciseToJson.
                JSONObject result = new JSONObject();
                JSONArray exercisesJson = new JSONArray();
                // Categories are exported in a fixed order with typePlan codes 1 Treino Funcional,
                // 2 Cardio, 3 Musculação and 4 Alongamentos, the same codes stored in
                // idGruposPlanoTreino during parsing.
                for(Exercise exercise : exercises.get("Treino Funcional")){
                    if(exercise.add){
                        exercisesJson.put(convertExerciseToJson(exercise,1));
                    }
                }
                for(Exercise exercise : exercises.get("Cardio")){
                    if(exercise.add){
                        exercisesJson.put(convertExerciseToJson(exercise,2));
                    }
                }
                for(Exercise exercise : exercises.get("Musculação")){
                    if(exercise.add){
                        exercisesJson.put(convertExerciseToJson(exercise,3));
                    }
                }
                for(Exercise exercise : exercises.get("Alongamentos")){
                    if(exercise.add){
                        exercisesJson.put(convertExerciseToJson(exercise,4));
                    }
                }

                // A put failure only prints the trace, so the host then gets an object without the
                // "exercises" key.
                try {
                    result.put("exercises", exercisesJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON string is passed to the host, which closes this fragment.
                mainActivity.closeCurrentFragment(result.toString(), null);
            }
        });
    }

    /**
     * Swaps in an empty click handler rather than removing it, so taps on the greyed button do
     * nothing.
     */
    private void deActivateButton() {
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_deactive);
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * One catalogue entry; the constructor used depends on the category, and fields a constructor
     * does not set stay null.
     */
    public class Exercise {
        public String type, id, nome, esp, hora, prof, gasto_calorico, localAtividade, lotacaoTotal;
        public String idGrupoMuscular, musculoAgonista;
        /**
         * Defaults to true and is not read in the code shown here.
         */
        public Boolean filter = true;
        public Integer diaSemana, duracao;
        /**
         * Selection flag toggled by row taps; Apply, the edit button and the button state all scan
         * every list for it.
         */
        public Boolean add = false;
        public Boolean favorite = false;
        /**
         * Category code, 0 until parsing sets 1 to 4; filterAdapter checks it for 2 to skip muscle
         * filtering, and the edit button collects the distinct codes of the selected exercises.
         */
        public Integer idGruposPlanoTreino = 00; //tipo de exercicio
        /**
         * ultimaAlteracaoMedia is used as the image cache signature, so a changed value from the
         * server makes Glide load the image again instead of reusing the cached one.
         */
        public String numMaq, ultimaAlteracaoMedia = "default";

        //Cardio
        public Exercise(String type, String id, String nome, String esp){
            // Leaves idGrupoMuscular null, which is why filterAdapter never compares muscle groups
            // for cardio entries.
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.esp = esp;
            this.musculoAgonista = "";
            this.add = false;
            this.numMaq = "";
        }

        //Aulas de Grupos
        public Exercise(String type, String id, String nome, String hora, String prof, Integer diaSemana, Integer duracao, String gasto_calorico, String localAtividade, String lotacaoTotal){
            // Sets no esp or numMaq; getAllExercises never builds entries with this constructor.
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.hora = hora;
            this.prof = prof;
            this.diaSemana = diaSemana;
            this.duracao = duracao;
            this.add = false;
            this.gasto_calorico = gasto_calorico;
            this.localAtividade = localAtividade;
            this.lotacaoTotal = lotacaoTotal;
        }

        //Musculacao, Alongamentos & Treino Funcional
        public Exercise(String type, String id, String nome, String esp, String idGrupoMuscular, String musculoAgonista){
            // numMaq starts empty; only Musculação entries replace it through setNumMaq.
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.esp = esp;
            this.idGrupoMuscular = idGrupoMuscular;
            this.musculoAgonista = musculoAgonista;
            this.add = false;
            this.numMaq = "";
        }

        public void setNumMaq(String numeroMaq){
            this.numMaq = numeroMaq;
        }

        public void setAdd(Boolean add){
            this.add = add;
        }

    }

    /**
     * Caches the row's subviews so binding does not repeat the lookups.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        public View vi;
        public ImageView imageViewFav, imageViewExercise;
        public TextView textViewExercise;
        public CheckBox checkBox;

        public ViewHolderFilters(View view) {
            super(view);
            vi = view;
            imageViewFav = (ImageView) view.findViewById(R.id.imageViewFav);
            imageViewExercise = (ImageView) view.findViewById(R.id.imageViewExercise);
            textViewExercise = (TextView) view.findViewById(R.id.textViewExercise);
            checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        }

    }

    /**
     * Shows one row per exercise; the constructor copies the given list, so later rebuilding the
     * fragment's itemsFiltered does not change an adapter already set.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolderFilters>  {
        List<Exercise> items, itemsFiltered;
        LinearLayoutManager linearLayoutManager;

        /**
         * Both lists are separate copies of itemsAux; only itemsFiltered is used for the count and
         * binding.
         */
        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Exercise> itemsAux){
            this.linearLayoutManager = linearLayoutManager;
            items = new ArrayList<>();
            items.addAll(itemsAux);
            itemsFiltered = new ArrayList<>();
            itemsFiltered.addAll(itemsAux);
        }

        @Override
        public int getItemCount() {
            return itemsFiltered.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolderFilters holder, int position) {

            // Rows share the Exercise objects held in the exercises map, so toggling add or
            // favorite here changes the state that Apply and the filters read.
            final Exercise item = itemsFiltered.get(position);

            holder.textViewExercise.setText(item.nome);

            // The image URL is the images base plus a per-category folder and "<id>.png", with a
            // category placeholder drawable; an unknown type gets an empty URL and the generic
            // placeholder.
            final String urdImg, id = item.id;
            int idImgExercise;
            if(item.type.equals("Cardio")) {
                urdImg = Constants.AMAZON_IMAGES_URL + "cardioFitness/" + id + ".png";
                idImgExercise = R.drawable.no_cardio;
            } else if(item.type.equals("Musculação")) {
                urdImg = Constants.AMAZON_IMAGES_URL + "musculacao/" + id + ".png";
                idImgExercise = R.drawable.no_musculacao;
            } else if(item.type.equals("Alongamentos")) {
                urdImg = Constants.AMAZON_IMAGES_URL + "alongamentos/" + id + ".png";
                idImgExercise = R.drawable.no_alongamento;
            } else if(item.type.equals("Treino Funcional")) {
                urdImg = Constants.AMAZON_IMAGES_URL + "treinoFuncional/" + id + ".png";
                idImgExercise = R.drawable.no_funcional;
            } else {
                urdImg = "";
                idImgExercise = R.drawable.no_exercise;
            }

            // fitCenter scales the image to fit the view, and the signature ties the cached copy
            // to the item's ultimaAlteracaoMedia.
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .signature(new ObjectKey(item.ultimaAlteracaoMedia));
            LayoutUtilities.loadImageWithGlide(mainActivity,idImgExercise, urdImg, holder.imageViewExercise, options);

            // Copied into a final local so the click handler below can capture it.
            final int finalIdImgExercise = idImgExercise;
            holder.imageViewExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new LayoutUtilities.CustomExpandImageDialog(mainActivity, urdImg, "", finalIdImgExercise).showDialog();
                }
            });


            // The checkbox only displays item.add; the whole row's click handler below does the
            // toggling.
            holder.checkBox.setChecked(item.add);
            holder.checkBox.setOnCheckedChangeListener(null);

            View.OnClickListener onItemClick =  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the selection and mirrors it on the checkbox, because a recycled
                    // holder may show another item's state.
                    item.setAdd(!item.add);
                    holder.checkBox.setChecked(item.add);

                    // Scans every category, not only the visible rows, so a selection hidden by
                    // the current filter still keeps Apply active.
                    Boolean activated = false;
                    for(List<Exercise> exerciseList : exercises.values()){
                        for(Exercise exercise : exerciseList){
                            if(exercise.add){
                                activated = true;
                            }
                        }
                    }
                    if(activated){
                        activateButton();
                    }else{
                        deActivateButton();
                    }

                    // Updates the edit-parameters icon after each change, using the same selection
                    // count.
                    setEditButton();
                }
            };

            holder.vi.setOnClickListener(onItemClick);

            // Icon shows the current favourite state, black for favourite and grey otherwise.
            if(item.favorite){
                holder.imageViewFav.setImageResource(R.drawable.fav_black);
            }else{
                holder.imageViewFav.setImageResource(R.drawable.fav_grey);
            }

            // Sends the requested new state to the server and changes the local flag and icon only
            // after the server confirms.
            holder.imageViewFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject json = new JSONObject();
                    try {
                        // Sends the opposite of the current state, 1 to make a favourite and 0 to
                        // remove one, with the member number from preferences (default "0").
                        json.put("fav", item.favorite ? 0 : 1);
                        json.put("fk_numSocio", prefs.getString("numSocio", "0"));
                        json.put("id", item.id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                    // The token is reread from preferences before each request so the shared
                    // RestClient sends the current one.
                    RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                    RestClient.postJson(mainActivity.getApplicationContext(), Constants.BASE_URL, "api.php?method=updateExerciseFavByClient", entity, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String u = new String(responseBody, StandardCharsets.UTF_8);
                            try {
                                JSONObject response = new JSONObject(u);
                                int successEdit = Integer.parseInt(response.getString("successUpdateExerciseFavByClient"));
                                // Only a confirmed value of 1 flips the flag; any other value, a
                                // parse error or a network failure leaves the icon as it was.
                                if(successEdit == 1){
                                    item.favorite = item.favorite ? false : true;
                                    if(item.favorite){
                                        holder.imageViewFav.setImageResource(R.drawable.fav_black);
                                    }else{
                                        holder.imageViewFav.setImageResource(R.drawable.fav_grey);
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Failures are ignored, so the icon simply stays unchanged.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        }
                    });


                }
            });

        }


        /**
         * Inflates each row with the application context rather than the activity.
         */
        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mainActivity.getApplicationContext()).inflate(R.layout.add_exercise_tp_row, parent, false);
            return new ViewHolderFilters(itemView);
        }

    }


    /**
     * Removes the keyboard listener through the window's decor view observer before the view is
     * torn down.
     */
    @Override
    public void onDestroyView() {
        mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    /**
     * Order matters here: mainActivity must be set before importarAssets reads preferences, and
     * importarAssets must run before getAllExercises, which uses prefs and the progress dialog it
     * creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.add_exercise_tp,container,false);

        mainActivity = (MainActivity)getActivity();
        importarAssets(view);

        // Starts the asynchronous load; the list stays empty until the reply arrives and setLayout
        // runs.
        getAllExercises();

        return view;
    }

    /**
     * Resets all catalogue state, then fetches exercises, muscle groups and filter definitions for
     * the member in one request.
     */
    private void getAllExercises() {

        // The four category lists are created before the request, so later code can call get on
        // them without null checks even when the reply omits a category.
        exercises = new HashMap<>();
        exercisesTypes = new ArrayList<>();
        muscularTypes = new ArrayList<>();
        muscularId = new ArrayList<>();

        exercises.put("Treino Funcional", new ArrayList<>());
        exercises.put("Cardio", new ArrayList<>());
        exercises.put("Musculação", new ArrayList<>());
        exercises.put("Alongamentos", new ArrayList<>());

        // "Aulas de Grupo" is listed here, but it has no key in the exercises map.
        exercisesTypes.add("Treino Funcional");
        exercisesTypes.add("Cardio");
        exercisesTypes.add("Musculação");
        exercisesTypes.add("Alongamentos");
        exercisesTypes.add("Aulas de Grupo");

        // The progress dialog is hidden first thing in both the success and failure callbacks.
        this.customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.add_exercise_3), true);
        RequestParams params = new RequestParams();
        // numFuncionario is always sent as 0; numSocio falls back to "0" when no member number is
        // saved.
        params.put("numFuncionario", 0);
        params.put("numSocio", prefs.getString("numSocio", "0"));
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getExercisesByClientMobile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                customProgres.hideProgress();

                String u = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject answer = new JSONObject(u);
                    //Response from Buganvilia
                    Integer successLogin = answer.getInt("successGetExercisesMobile");
                    // Any value other than 1 is treated as a communication failure and shows the
                    // error dialog.
                    if (successLogin == 1) {

                        // A missing "filters" key is raised as a JSONException, which sends the
                        // flow to the error dialog in the catch block below.
                        if(answer.has("filters")){
                            filters = answer.getJSONArray("filters");
                        } else {
                            throw new JSONException("filters");
                        }
                        // Each of the other arrays is optional and defaults to empty, which only
                        // leaves the matching category without entries.
                        JSONArray muscularTypes = new JSONArray();
                        if(answer.has("getMuscleGroups")){
                            muscularTypes = answer.getJSONArray("getMuscleGroups");
                        }
                        JSONArray exercisesCardio = new JSONArray();
                        if(answer.has("getExercisesCardio")){
                            exercisesCardio = answer.getJSONArray("getExercisesCardio");
                        }
                        // This local holds the "getExercisesMusculacao" array; the next one holds
                        // "getExercisesTreinoFuncional" and the one after that holds
                        // "getExercisesAlongamentos".
                        JSONArray exercisesStretching = new JSONArray();
                        if(answer.has("getExercisesMusculacao")){
                            exercisesStretching = answer.getJSONArray("getExercisesMusculacao");
                        }
                        JSONArray exercisesStrength = new JSONArray();
                        if(answer.has("getExercisesTreinoFuncional")){
                            exercisesStrength = answer.getJSONArray("getExercisesTreinoFuncional");
                        }
                        JSONArray exercisesBodyBuilding = new JSONArray();
                        if(answer.has("getExercisesAlongamentos")){
                            exercisesBodyBuilding = answer.getJSONArray("getExercisesAlongamentos");
                        }

                        // Muscle groups are parsed first because the loops below look up group
                        // names by id.
                        for(int i=0; i<muscularTypes.length(); i++){
                            JSONObject muscularType = muscularTypes.getJSONObject(i);
                            VirtualGymAddExerciseFragment.this.muscularTypes.add(muscularType.getString("descricao"));
                            VirtualGymAddExerciseFragment.this.muscularId.add(muscularType.getInt("idGruposMusculares"));
                        }

                        // Cardio entries use the short constructor and typePlan 2; "favorito"
                        // equal to "0" means not favourite, and any other value means favourite.
                        for(int i=0; i<exercisesCardio.length(); i++){
                            JSONObject exercise = exercisesCardio.getJSONObject(i);
                            Exercise item = new Exercise("Cardio", exercise.getString("idMaq"), exercise.getString("nome"), exercise.getString("especificacao"));
                            item.idGruposPlanoTreino = 2;
                            item.favorite = exercise.getString("favorito").equals("0") ? false : true;
                            if(exercise.has("ultimaAlteracaoMedia")){
                                item.ultimaAlteracaoMedia = exercise.getString("ultimaAlteracaoMedia");
                            }
                            exercises.get("Cardio").add(item);
                        }

                        // Builds the Alongamentos entries from the "getExercisesAlongamentos"
                        // array; this has to finish before the Musculação loop, which reads the
                        // Alongamentos list.
                        for(int i=0; i<exercisesBodyBuilding.length(); i++){
                            JSONObject exercise = exercisesBodyBuilding.getJSONObject(i);
                            String musculoAgonista = "";
                            int j=0;

                            // j walks muscularId in step with muscularTypes, and since there is no
                            // break the last matching group wins; for example ids [4, 7] with
                            // descriptions [A, B] and fk_idGruposMusculares 7 give B, while no
                            // match leaves an empty string.
                            for(String muscleAux : VirtualGymAddExerciseFragment.this.muscularTypes){
                                if(VirtualGymAddExerciseFragment.this.muscularId.get(j) == exercise.getInt("fk_idGruposMusculares")){
                                    musculoAgonista = muscleAux;
                                }
                                j++;
                            }
                            Exercise item = new Exercise("Alongamentos", exercise.getString("idMaq"), exercise.getString("nome"), exercise.getString("especificacao"), exercise.getString("fk_idGruposMusculares"), musculoAgonista);
                            item.idGruposPlanoTreino = 4;
                            item.favorite = exercise.getString("favorito").equals("0") ? false : true;
                            if(exercise.has("ultimaAlteracaoMedia")){
                                item.ultimaAlteracaoMedia = exercise.getString("ultimaAlteracaoMedia");
                            }
                            exercises.get("Alongamentos").add(item);
                        }

                        // Builds the Musculação entries from the "getExercisesMusculacao" array,
                        // with typePlan 3.
                        for(int i=0; i<exercisesStretching.length(); i++){
                            JSONObject exercise = exercisesStretching.getJSONObject(i);
                            Integer idGruponalongar = exercise.getInt("fk_idGruposMusculares");
                            String musc = "";
                            // musc becomes the name of the first Alongamentos entry in the same
                            // muscle group, or stays empty when none matches; parseInt throws if a
                            // stored idGrupoMuscular is not numeric.
                            for(Exercise exerAux : exercises.get("Alongamentos")){
                                if(Integer.parseInt(exerAux.idGrupoMuscular) == idGruponalongar){
                                    musc = exerAux.nome;
                                    break;
                                }
                            }
                            Exercise item = new Exercise("Musculação", exercise.getString("idMaq"), exercise.getString("nome"), exercise.getString("especificacao"), exercise.getString("fk_idGruposMusculares"), musc);
                            item.idGruposPlanoTreino = 3;
                            item.favorite = exercise.getString("favorito").equals("0") ? false : true;
                            if(exercise.has("ultimaAlteracaoMedia")){
                                item.ultimaAlteracaoMedia = exercise.getString("ultimaAlteracaoMedia");
                            }
                            // Only Musculação entries carry a machine number; the other categories
                            // keep the empty string from the constructor.
                            item.setNumMaq(exercise.getString("numeroMaq"));
                            exercises.get("Musculação").add(item);
                        }

                        // Treino Funcional entries use the same muscle name lookup as
                        // Alongamentos, with typePlan 1.
                        for(int i=0; i<exercisesStrength.length(); i++){
                            JSONObject exercise = exercisesStrength.getJSONObject(i);
                            String musculoAgonista = "";
                            int j=0;

                            for(String muscleAux : VirtualGymAddExerciseFragment.this.muscularTypes){
                                if(VirtualGymAddExerciseFragment.this.muscularId.get(j) == exercise.getInt("fk_idGruposMusculares")){
                                    musculoAgonista = muscleAux;
                                }
                                j++;
                            }
                            Exercise item = new Exercise("Treino Funcional", exercise.getString("idMaq"), exercise.getString("nome"), exercise.getString("especificacao"), exercise.getString("fk_idGruposMusculares"), musculoAgonista);
                            item.idGruposPlanoTreino = 1;
                            item.favorite = exercise.getString("favorito").equals("0") ? false : true;
                            if(exercise.has("ultimaAlteracaoMedia")){
                                item.ultimaAlteracaoMedia = exercise.getString("ultimaAlteracaoMedia");
                            }
                            exercises.get("Treino Funcional").add(item);
                        }

                        // setLayout runs only after every list is filled, because it ends by
                        // rendering the list.
                        setLayout();

                    }else{
                        // The same error dialog is used for a rejected reply, malformed JSON and a
                        // network failure.
                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog();
                    }
                }
                catch (JSONException e) {
                    // An exception partway through parsing leaves the lists partly filled, and
                    // setLayout is not reached.
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }

            }
            // Network or HTTP errors only show the dialog; there is no retry.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
            }
        });
    }


    /**
     * Builds the three filters from the server definitions, wires the filter button and the search
     * field, and renders the first list with Apply disabled.
     */
    private void setLayout() {

        filterArrayList = new ArrayList<>();
        // Only filters with id 1, 2 or 3 are kept; others are skipped, and a filter with malformed
        // JSON is skipped on its own without stopping the loop.
        for(int i=0; i<filters.length(); i++){
            try {
                JSONObject filter = filters.getJSONObject(i);
                JSONArray listOptions = filter.getJSONArray("listOptions");
                int id = filter.getInt("id");
                if(id == 1 || id == 2 || id == 3){
                    ArrayList<FilterItem> filterItems = new ArrayList<>();
                    for(int j=0; j<listOptions.length(); j++){
                        JSONObject filterItem = listOptions.getJSONObject(j);
                        filterItems.add(new FilterItem(filterItem.getInt("id"), filterItem.getString("desc"), filterItem.getBoolean("selected")));
                    }

                    // Each kept filter is stored both in the list passed to the filters screen and
                    // in its own field for filterAdapter.
                    if(id == 1){
                        fav = new Filter(id,filter.getString("desc"), filter.getInt("type"),filterItems, filter.getInt("order"));
                        filterArrayList.add(fav);
                    }else if(id == 2){
                        gPT = new Filter(id,filter.getString("desc"), filter.getInt("type"),filterItems, filter.getInt("order"));
                        filterArrayList.add(gPT);
                    }else if(id == 3){
                        musc = new Filter(id,filter.getString("desc"), filter.getInt("type"),filterItems, filter.getInt("order"));
                        filterArrayList.add(musc);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sorted by Filter's own natural ordering before being shown on the filters screen.
        Collections.sort(filterArrayList);

        // This local wrapper shadows the field, and its Serializable form is passed in the
        // arguments of the filters screen.
        final FilterArrayList filterArrayList = new FilterArrayList( this.filterArrayList);
        // Exceptions while opening the filters screen are swallowed, so the tap then does nothing.
        imageViewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Fragment frag = new VirtualGymFiltersFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("filterArrayList", filterArrayList);
                    frag.setArguments(args);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, frag);
                }catch (Exception e){}
            }
        });

        // Every text change both resizes the search field and re-filters the list.
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editTextSearch.getLayoutParams();
                // Non-empty text widens the field up to the edit icon and shows the clear button;
                // empty text shrinks it back to 55 dp and hides the button.
                if(!editTextSearch.getText().toString().equals("")){
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    params.addRule(RelativeLayout.LEFT_OF, R.id.imageViewEditParams);
                    imageViewClearText.setVisibility(View.VISIBLE);
                }else{
                    params.width = LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 55);
                    params.removeRule(RelativeLayout.LEFT_OF);
                    imageViewClearText.setVisibility(View.GONE);
                }
                editTextSearch.setLayoutParams(params);
                // Filtering runs after the layout change on every keystroke.
                filterAdapter();
            }
        });

        imageViewClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text triggers the watcher above, which restores the narrow field
                // and the full list.
                editTextSearch.setText("");
            }
        });

        // Starts with Apply disabled because a new load has no selections yet.
        deActivateButton();
        filterAdapter();

    }


    /**
     * Filtrable callback: refreshes the active-filter badge, then rebuilds the visible list.
     */
    @Override
    public void filter() {
        updateFilterIndicator();
        filterAdapter();
    }

    /**
     * Shows the badge when any option in the three filters differs from its selectedOriginal; each
     * loop stops at the first difference, and later filters are only checked when no difference
     * was found yet.
     */
    private void updateFilterIndicator() {

        Boolean indicador = false;
        for( FilterItem filterItem : gPT.filterItems){
            if (filterItem.selectedOriginal != filterItem.selected) {
                indicador = true;
                break;
            }
        }
        if(indicador == false){
            for( FilterItem filterItem : fav.filterItems){
                if (filterItem.selectedOriginal != filterItem.selected) {
                    indicador = true;
                    break;
                }
            }
        }
        if(indicador == false){
            for( FilterItem filterItem : musc.filterItems){
                if (filterItem.selectedOriginal != filterItem.selected) {
                    indicador = true;
                    break;
                }
            }
        }
        if(indicador){
            imageViewFilterAtive.setVisibility(View.VISIBLE);
        }else{
            imageViewFilterAtive.setVisibility(View.GONE);
        }
    }


    /**
     * Takes edited parameters as a JSON object with the fifteen keys below and stores them for the
     * next export and the next editor launch.
     */
    @Override
    public void receiveData(String message) {
        try {
            JSONObject params= new JSONObject(message);
            // getString throws on a missing key, so fields assigned before that key keep their new
            // values and the rest keep their old ones.
            tfSeries = params.getString("tfSeries");
            tfCarga = params.getString("tfCarga");
            tfDuracao = params.getString("tfDuracao");
            tfReps = params.getString("tfReps");
            tfIntervalo = params.getString("tfIntervalo");

            cardioTempo = params.getString("cardioTempo");
            cardioValocidade = params.getString("cardioValocidade");
            cardioInclinacao = params.getString("cardioInclinacao");
            cardioFCT = params.getString("cardioFCT");

            muscCarga = params.getString("muscCarga");
            muscSeries = params.getString("muscSeries");
            muscReps = params.getString("muscReps");
            muscIntervalo = params.getString("muscIntervalo");

            alongTempo = params.getString("alongTempo");
            alongSeries = params.getString("alongSeries");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject params= null;
        try {
            params = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilt on each filterAdapter call; the adapter copies it, so changing it later does not
     * change the list on screen.
     */
    List<Exercise> itemsFiltered;

    /**
     * Combines three checks (category, text search and favourites/muscle group) and sets a new
     * adapter with the matching exercises; it needs gPT, fav and musc from setLayout.
     */
    public void filterAdapter() {
        // An empty search box becomes null, which makes the text test pass for every exercise.
        String searchSt = null;
        if(!editTextSearch.getText().toString().equals("")){
            searchSt = editTextSearch.getText().toString();
        }


        List<Exercise> exercisesAux = new ArrayList<>();
        Integer exerciciosFilterAux = 0;
        // Category option ids 1 to 4 map to the four lists; for example options 2 and 3 selected
        // give the Cardio entries followed by the Musculação entries.
        for (FilterItem filterItem : gPT.filterItems) {
            if(filterItem.selected){
                if(filterItem.id.equals(1)){
                    exercisesAux.addAll(exercises.get("Treino Funcional"));
                }
                if(filterItem.id.equals(2)){
                    exercisesAux.addAll(exercises.get("Cardio"));
                }
                if(filterItem.id.equals(3)){
                    exercisesAux.addAll(exercises.get("Musculação"));
                }
                if(filterItem.id.equals(4)){
                    exercisesAux.addAll(exercises.get("Alongamentos"));
                }
                exerciciosFilterAux++;
            }
        }
        // With no category option selected, every category is shown rather than none.
        if(exerciciosFilterAux == 0){
            exercisesAux.addAll(exercises.get("Treino Funcional"));
            exercisesAux.addAll(exercises.get("Cardio"));
            exercisesAux.addAll(exercises.get("Musculação"));
            exercisesAux.addAll(exercises.get("Alongamentos"));
        }


        itemsFiltered = new ArrayList<>();
        for (Exercise exercise : exercisesAux) {

            Boolean textFiltred = false;
            if (searchSt != null) {
                // Name and query are upper-cased with the app's locale, so matching ignores case.
                String localSearchString = exercise.nome.toUpperCase(VirtualGymMainLoginActivity.getMyLocale());
                String[] textSearch = searchSt.toUpperCase(VirtualGymMainLoginActivity.getMyLocale()).split(" ");
                StringBuilder sb = new StringBuilder();
                // Each query word becomes a lookahead, so all words must appear in any order; "leg
                // press" becomes ^(?=.*LEG)(?=.*PRESS).*$ and matches "PRESS LEG". Extra spaces
                // give empty words whose lookahead always matches.
                sb.append("^");
                for (String a : textSearch) {
                    sb.append("(?=.*" + a + ")");
                }
                sb.append(".*$");
                // A query that is not a valid pattern throws here, and the exercise is then left
                // out.
                try {
                    textFiltred = localSearchString.matches(sb.toString());
                } catch (Exception e) {
                }
            } else {
                textFiltred = true;
            }

            // Favourite option 1 admits favourites and option 2 admits non-favourites; with
            // neither selected, every exercise passes.
            Boolean favFiltred = false;
            Integer favFilterSize = 0;
            for (FilterItem filterItem : fav.filterItems) {
                if(filterItem.selected){
                    favFilterSize++;
                }
                if ((filterItem.id == 1 && filterItem.selected && exercise.favorite) || (filterItem.id == 2 && filterItem.selected && !exercise.favorite)) {
                    favFiltred = true;
                    break;
                }
            }
            // Counts only options seen before the loop breaks, but a break already means the
            // exercise passed.
            if(favFilterSize == 0){
                favFiltred = true;
            }

            Boolean muscFiltred = false;
            // Cardio entries (code 2) always pass the muscle filter; their idGrupoMuscular is
            // null, so the comparison below would throw for them.
            if(exercise.idGruposPlanoTreino == 2) {
                muscFiltred = true;
            } else {
                Integer muscFilterSize = 0;
                for (FilterItem filterItem : musc.filterItems) {
                    if(filterItem.selected){
                        muscFilterSize++;
                    }
                    // The group id is stored as a string, so it is compared with the option id
                    // converted to text.
                    if (exercise.idGrupoMuscular.equals(String.valueOf(filterItem.id)) && filterItem.selected) {
                        muscFiltred = true;
                        break;
                    }
                }
                if(muscFilterSize == 0){
                    muscFiltred = true;
                }
            }


            // An exercise is shown only when all three checks pass.
            if(textFiltred && favFiltred && muscFiltred){
                itemsFiltered.add(exercise);
            }
        }

        // A new layout manager and adapter are created on each call, which also resets the scroll
        // position.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        adapter = new CustomAdapter(layoutManager, itemsFiltered);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Converts one selected exercise into the plan entry format, adding the parameter strings of
     * its category; typePlan must be 1 to 4 for any parameters to be added.
     */
    private JSONObject convertExerciseToJson(Exercise exercise, int typePlan) {
        JSONObject json = new JSONObject();
        try {
            json.put("typePlan",typePlan);
            json.put("nome", exercise.nome);
            // Every category gets an empty "obs" and only its own parameter keys; for example a
            // cardio entry gets tempo, velocidade, inclinacaoNivel and FCT.
            if(typePlan == 3){
                json.put("musculoAgonista", exercise.musculoAgonista);
                json.put("series", muscSeries);
                json.put("carga", muscCarga);
                json.put("repeticoes", muscReps);
                json.put("intervalo", muscIntervalo);
                json.put("obs","");
            }else if(typePlan == 2){
                json.put("tempo", cardioTempo);
                json.put("velocidade", cardioValocidade);
                json.put("inclinacaoNivel", cardioInclinacao);
                json.put("FCT", cardioFCT);
                json.put("obs","");
            }else if(typePlan == 4){
                json.put("series", alongSeries);
                json.put("tempo", alongTempo);
                json.put("obs","");
            }else if(typePlan == 1){
                json.put("series", tfSeries);
                json.put("carga", tfCarga);
                json.put("repeticoes", tfReps);
                json.put("intervalo", tfIntervalo);
                json.put("tempo", tfDuracao);
                json.put("obs","");
            }
            // These keys are added for every category.
            json.put("especificacao", exercise.esp);
            json.put("id", exercise.id);
            // For cardio idGrupoMuscular is null, and org.json's put with a null value removes the
            // key, so cardio entries have no "id_along".
            json.put("id_along", exercise.idGrupoMuscular);
            json.put("numeroMaq", exercise.numMaq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Greys out the edit-parameters icon and removes its handler when nothing is selected;
     * otherwise the icon opens the parameter editor.
     */
    private void setEditButton() {
        List<Exercise> allExercises = new ArrayList<>();
        allExercises.addAll(exercises.get("Treino Funcional"));
        allExercises.addAll(exercises.get("Cardio"));
        allExercises.addAll(exercises.get("Musculação"));
        allExercises.addAll(exercises.get("Alongamentos"));
        int selectedExercises = 0;
        for(Exercise itemEx : allExercises){
            if(itemEx.add){
                selectedExercises++;
            }
        }
        if(selectedExercises == 0){
            imageViewEditParams.setImageResource(R.drawable.editar_grey);
            imageViewEditParams.setOnClickListener(null);
        }else{
            imageViewEditParams.setImageResource(R.drawable.editar_new);
            // The list of selected exercises is rebuilt at click time, so selections made after
            // this handler was installed are included.
            imageViewEditParams.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collects each category code once, in order of first appearance across the
                    // lists in Treino Funcional, Cardio, Musculação, Alongamentos order; for
                    // example one cardio and two Musculação selections give [2, 3].
                    ArrayList<Integer> selectedIdGruposPlanoTreino = new ArrayList<>();
                    List<Exercise> allExercises = new ArrayList<>();
                    allExercises.addAll(exercises.get("Treino Funcional"));
                    allExercises.addAll(exercises.get("Cardio"));
                    allExercises.addAll(exercises.get("Musculação"));
                    allExercises.addAll(exercises.get("Alongamentos"));
                    for(Exercise itemEx : allExercises){
                        if(itemEx.add && !selectedIdGruposPlanoTreino.contains(itemEx.idGruposPlanoTreino)){
                            selectedIdGruposPlanoTreino.add(itemEx.idGruposPlanoTreino);
                        }
                    }
                    // The editor gets the current values of all fifteen parameter strings, and its
                    // result comes back through receiveData.
                    Fragment frag = new VirtualGymEditExercisesParams();
                    Bundle args = new Bundle();
                    args.putString("tfSeries", tfSeries);
                    args.putString("tfCarga", tfCarga);
                    args.putString("tfDuracao", tfDuracao);
                    args.putString("tfReps", tfReps);
                    args.putString("tfIntervalo", tfIntervalo);

                    args.putString("cardioTempo", cardioTempo);
                    args.putString("cardioValocidade", cardioValocidade);
                    args.putString("cardioInclinacao", cardioInclinacao);
                    args.putString("cardioFCT", cardioFCT);

                    args.putString("muscCarga", muscCarga);
                    args.putString("muscSeries", muscSeries);
                    args.putString("muscReps", muscReps);
                    args.putString("muscIntervalo", muscIntervalo);

                    args.putString("alongTempo", alongTempo);
                    args.putString("alongSeries", alongSeries);

                    // Tells the editor which categories have selected exercises.
                    args.putIntegerArrayList("selectedIdGruposPlanoTreino", selectedIdGruposPlanoTreino);
                    frag.setArguments(args);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.edit_exercises_params_label), false, frag);
                }
            });
        }
    }
}

/*
 * Shows the details of one exercise from a training plan and lets the user move between exercises,
 * switch between information tabs, record series and finish single exercises or the whole plan.
 * onCreateView binds the views through importarAssets, reads the plan arguments, starts the
 * duration display and loads the plan's exercise list. setLayout then builds the tab list for the
 * exercise at position, and changeTab draws the selected tab; swipes, tab icons and the
 * previous/next buttons all lead back into these two methods. The fields position, item, allTabs,
 * currentTab and tabTag carry this state between calls. TrainPlanUtilities reports server results
 * through the Interface callbacks at the end, which update the finished state through
 * checkFinalizado and the evolutions dialog.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.belvidex.Buganvilia.MediaFullScreen;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.AulasGrupo;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.EvolucaosPlanoTreino;
import com.belvidex.Buganvilia.library.Exercicio;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.SubPlanoTreino;
import com.belvidex.Buganvilia.library.TrainingPlanInfo;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.LayoutRes.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that renders the exercise at position in the plan's exercise list and receives the
 * outcome of finish, reopen, series and plan-finalize requests as a TrainPlanUtilities.Interface.
 */
public class VirtualGymExerciseDetailsFragment extends Fragment implements TrainPlanUtilities.Interface{

    /**
     * Index into exercises of the exercise being shown. setLayout clamps it to the last index, and
     * the navigation methods wrap it around both ends.
     */
    int position = 0;
    /**
     * Index into allTabs of the visible tab. changeTab lowers it when allTabs has become shorter.
     */
    int currentTab = 0;

    View view;
    private ImageView imageView, imageView2, imageView3,imageViewGM, imageViewImagem, imageViewVideo, imageViewText, imageViewExpandView;
    private ImageView imageViewGP1, imageViewGP2, imageViewInfoType;
    private TextView textViewSpecs, textViewGP, textViewGP1, textViewGP2, textViewName, textViewNumMaq;
    TextView textViewDuration, textViewDurationLabel, textViewFase,textViewFinalize;
    private LinearLayout linearLayoutGM1, linearLayoutGM2;
    View viewTopGrad, viewBottomGrad, viewShadow2;
    private View viewVerticalSeparator4;
    ScrollView scrollView;
    private ImageView nextButton, previousButton;
    LinearLayout linearLayoutDuration,linearLayoutObs,linearLayoutFinalize;
    ImageView imageViewFinalize,imageViewInsertEvolutions,imageViewObs,imageViewFaseAux,imageViewMore,imageViewObsExercise,imageViewshowPresc,imageViewHasScroll;
    TextView textViewObs;

    TextView textViewFinishExercise, textViewReopenExercise;

    GridLayout gridViewPresc;
    HorizontalScrollView horizontalScrollView;
    RelativeLayout relativeLayoutInfos,relativeLayoutHorizontalScrollView,relativeLayoutExerciseFinalized;

    /**
     * Static flag rewritten on every global layout of this fragment's view, so other code can read
     * whether the soft keyboard currently covers the screen.
     */
    public static boolean keyboardIsOpen;
    MainActivity mainActivity;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private SharedPreferences prefs;

    String observacoes = "";
    Date currDateTime;
    CustomEvolutionsDialog customEvolutionsDialog;
    LayoutInflater inflater;
    /**
     * History id forwarded to the finish, reopen, evolutions and plan-finalize calls, and to the
     * resume screen. It stays 0 when the arguments lack it.
     */
    int fk_idClientesHistoricoTreinosAtividadesGrupo = 0;
    String plano;
    /**
     * Labels of the tabs offered for the current exercise, in the order image, video, text, muscle
     * groups. Only the image tab is always present. setLayout rebuilds the list and changeTab
     * matches on these labels.
     */
    ArrayList<String> allTabs = new ArrayList<>();
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    Long diffOriginal;
    String numFuncionario = "";
    String Professor = "";
    OnSwipeTouchListener listener;
    /**
     * Set by previousExercise and nextExercise. While it is true, changeTab leaves tabTag
     * unchanged.
     */
    boolean fromChangeExercise = false;
    Integer idMusculo = 0;
    String musculo = "";
    /**
     * Media category derived from idGruposPlanoTreino. It is used in the video link and the
     * thumbnail URL.
     */
    String tag = "";
    String url = "";
    String ultimaAlteracaoMedia = "";
    int idGruposPlanoTreino = 0;

    private TrainPlanUtilities.TimerClass.TimerStatusReceiver receiver;

    SubPlanoTreino item;
    String webViewDirectLink;
    /**
     * Placeholder drawable for the exercise's category, used when the exercise image cannot be
     * shown.
     */
    int noExerciseId  = 0;
    /**
     * Views that TrainPlanUtilities.setGMLayout adds to relativeLayoutInfos for the muscle-group
     * tab. changeTab removes them before drawing any tab.
     */
    ArrayList<LinearLayout> addedViews = new ArrayList<>();
    /**
     * Exercise list of the current plan, taken from the ListaPlanoTreino singleton. Entries that
     * are AulasGrupo are skipped by navigation.
     */
    ArrayList<SubPlanoTreino> exercises;
    String videoAux;
    /**
     * Label of the tab last chosen by the user. setLayout uses it to reopen the same kind of tab
     * when a new exercise is shown.
     */
    String tabTag = "";

    /**
     * Binds all view fields from the inflated layout and installs the keyboard detector. It reads
     * mainActivity for the preferences and the inflater, so mainActivity must be assigned before
     * this is called.
     */
    public void importarAssets(View view) {
        this.view = view;
        imageViewFaseAux = (ImageView) view.findViewById(R.id.imageViewFaseAux);
        textViewFase = (TextView) view.findViewById(R.id.textViewFase);
        linearLayoutDuration = (LinearLayout) view.findViewById(R.id.linearLayoutDuration);
        textViewDuration = (TextView) view.findViewById(R.id.textViewDuration);
        textViewDurationLabel = (TextView) view.findViewById(R.id.textViewDurationLabel);
        linearLayoutFinalize = (LinearLayout) view.findViewById(R.id.linearLayoutFinalize);
        imageViewFinalize = (ImageView) view.findViewById(R.id.imageViewFinalize);
        textViewFinalize = (TextView) view.findViewById(R.id.textViewFinalize);
        linearLayoutObs = (LinearLayout) view.findViewById(R.id.linearLayoutObs);
        imageViewObs = (ImageView) view.findViewById(R.id.imageViewObs);
        textViewObs = (TextView) view.findViewById(R.id.textViewObs);

        // Private preferences file that supplies numSocio and accessToken for the video link and
        // is passed into every TrainPlanUtilities request.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewGP = (TextView) view.findViewById(R.id.textViewGP);
        textViewName = (TextView) view.findViewById(R.id.textViewName);
        textViewNumMaq = (TextView) view.findViewById(R.id.textViewNumMaq);
        viewVerticalSeparator4 = (View) view.findViewById(R.id.viewVerticalSeparator4);
        textViewSpecs = (TextView) view.findViewById(R.id.textViewSpecs);

        imageViewImagem = (ImageView) view.findViewById(R.id.imageViewImagem);
        imageViewVideo = (ImageView) view.findViewById(R.id.imageViewVideo);
        imageViewText = (ImageView) view.findViewById(R.id.imageViewText);
        imageViewGM = (ImageView) view.findViewById(R.id.imageViewGM);

        imageView = (ImageView) view.findViewById(R.id.imageView);
        imageViewExpandView = (ImageView) view.findViewById(R.id.imageViewExpandView);

        linearLayoutGM1 = (LinearLayout) view.findViewById(R.id.linearLayoutGM1);
        linearLayoutGM2 = (LinearLayout) view.findViewById(R.id.linearLayoutGM2);
        textViewGP1 = (TextView) view.findViewById(R.id.textViewGP1);
        textViewGP2 = (TextView) view.findViewById(R.id.textViewGP2);
        imageViewGP1 = (ImageView) view.findViewById(R.id.imageViewGP1);
        imageViewGP2 = (ImageView) view.findViewById(R.id.imageViewGP2);

        previousButton = (ImageView) view.findViewById(R.id.previousButton);
        nextButton = (ImageView) view.findViewById(R.id.nextButton);
        imageViewInfoType = (ImageView) view.findViewById(R.id.imageViewInfoType);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        viewTopGrad = (View) view.findViewById(R.id.viewTopGrad);
        viewBottomGrad = (View) view.findViewById(R.id.viewBottomGrad);

        imageView2 = (ImageView) view.findViewById(R.id.imageView2);
        imageView3 = (ImageView) view.findViewById(R.id.imageView3);

        imageViewObsExercise = (ImageView) view.findViewById(R.id.imageViewObsExercise);
        imageViewMore = (ImageView) view.findViewById(R.id.imageViewMore);

        relativeLayoutInfos = (RelativeLayout) view.findViewById(R.id.relativeLayoutInfos);

        gridViewPresc = (GridLayout) view.findViewById(R.id.gridViewPresc);
        horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);

        imageViewshowPresc = (ImageView)  view.findViewById(R.id.imageViewshowPresc);
        relativeLayoutHorizontalScrollView = (RelativeLayout) view.findViewById(R.id.relativeLayoutHorizontalScrollView);
        viewShadow2 = (View) view.findViewById(R.id.viewShadow2);
        imageViewHasScroll = (ImageView)  view.findViewById(R.id.imageViewHasScroll);

        textViewReopenExercise = (TextView) view.findViewById(R.id.textViewReopenExercise);
        textViewFinishExercise = (TextView) view.findViewById(R.id.textViewFinishExercise);
        imageViewInsertEvolutions = (ImageView)  view.findViewById(R.id.imageViewInsertEvolutions);
        relativeLayoutExerciseFinalized = (RelativeLayout)  view.findViewById(R.id.relativeLayoutExerciseFinalized);

        // Inflater that setLayout hands to createPrescriptionsGridLayout to build the prescription
        // cells.
        inflater = LayoutInflater.from(mainActivity);

        // The keyboard counts as open when the part of the root view below the visible frame is
        // over 15% of its height. For example, root 2000 px with r.bottom 1200 gives 800 > 300, so
        // true; r.bottom 1900 gives 100, so false, which keeps short system bars from counting.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    final Rect r = new Rect();
                    view.getWindowVisibleDisplayFrame(r);

                    int screenHeight = view.getRootView().getHeight();
                    int keypadHeight = screenHeight - r.bottom;

                    // Any exception from the measurement is swallowed, so keyboardIsOpen then
                    // keeps its last value.
                    keyboardIsOpen = (keypadHeight > screenHeight * 0.15);
                }
                catch (Exception e){}
            }
        };
        // The listener fires on every layout pass of the fragment's view tree, not just once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }

    /**
     * Removes the keyboard listener through the decor view's tree observer and unregisters the
     * timer receiver before the fragment's view is destroyed.
     */
    @Override
    public void onDestroyView() {
        mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    /**
     * Order matters here. mainActivity must be set before the receiver is registered and before
     * importarAssets reads preferences, and the arguments must be read before exercises is loaded
     * for plano.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.exercise_details_fragment, container, false);
        mainActivity = (MainActivity) getActivity();

        // Receiver for local "time_info" broadcasts. The same instance is later handed to
        // CustomEvolutionsDialog, and onDestroyView unregisters it.
        receiver = new TrainPlanUtilities.TimerClass.TimerStatusReceiver();
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(
                receiver, new IntentFilter("time_info")
        );

        importarAssets(view);
        final Bundle mArgs = getArguments();
        // Absent keys fall back to plan "A", empty strings, position 0 and id 0. currDateTime is
        // null when missing, and getLong returns 0 for a missing diffOriginal.
        if (mArgs != null) {
            plano = mArgs.containsKey("plano") ? mArgs.getString("plano") : "A";
            numFuncionario = mArgs.containsKey("numFuncionario") ? mArgs.getString("numFuncionario") : "";
            Professor = mArgs.containsKey("Professor") ? mArgs.getString("Professor") : "";
            observacoes = mArgs.containsKey("observacoes") ? mArgs.getString("observacoes") : "";
            position = mArgs.containsKey("position") ? mArgs.getInt("position") : 0;

            fk_idClientesHistoricoTreinosAtividadesGrupo = mArgs.containsKey("fk_idClientesHistoricoTreinosAtividadesGrupo") ? mArgs.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo") : 0;
            currDateTime = (Date) mArgs.getSerializable("currDateTime");
            diffOriginal = mArgs.getLong("diffOriginal");

            // A throwaway helper carries diffOriginal into setDuration, which writes the elapsed
            // plan time into textViewDuration and reports back through this fragment.
            TrainPlanUtilities trainPlanUtilities = new TrainPlanUtilities();
            trainPlanUtilities.diffOriginal = diffOriginal;

            trainPlanUtilities.setDuration(false, plano, currDateTime, mainActivity, textViewDuration, this);
        }


        exercises = planoTreino.receberListaExercicios(plano);
        // Swiping cycles through allTabs with wrap-around. With three tabs, a left swipe on tab 2
        // gives 3, which exceeds 2, so it wraps to 0; a right swipe on tab 0 goes to 2.
        listener = new OnSwipeTouchListener(mainActivity) {
            @Override
            public void onSwipeLeft() {
                currentTab++;
                if (currentTab > allTabs.size() - 1)
                    currentTab = 0;
                changeTab();
            }

            @Override
            public void onSwipeRight() {
                currentTab--;
                if (currentTab < 0)
                    currentTab = allTabs.size() - 1;
                changeTab();
            }
        };

        // The same swipe listener sits on every large surface so the gesture works wherever the
        // user starts it. changeTab re-attaches it to imageView on each redraw.
        relativeLayoutInfos.setOnTouchListener(listener);
        scrollView.setOnTouchListener(listener);
        imageViewGP1.setOnTouchListener(listener);
        imageViewGP2.setOnTouchListener(listener);
        imageView.setOnTouchListener(listener);
        imageView2.setOnTouchListener(listener);
        view.setOnTouchListener(listener);
        // Runs after listener exists, because changeTab, called at the end of setLayout, installs
        // listener on imageView.
        setLayout();

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousExercise();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextExercise();
            }
        });



        return view;
    }

    /**
     * Steps back one exercise, wrapping from index 0 to the last index, and recurses past
     * AulasGrupo entries. With four entries at position 0, it tries 3; if entry 3 is an
     * AulasGrupo, it tries 2. An empty list leaves everything unchanged.
     */
    private void previousExercise(){
        if (exercises.isEmpty())
            return;
        fromChangeExercise = true;
        position--;
        if (position<0) {
            position = exercises.size()-1;
        }
        if (exercises.get(position) instanceof AulasGrupo) {
            previousExercise();
        } else {
            setLayout();
        }
    }

    /**
     * Mirror of previousExercise. It steps forward, wraps from the last index to 0, and skips
     * AulasGrupo entries before rebuilding the layout.
     */
    private void nextExercise(){
        if (exercises.isEmpty())
            return;
        fromChangeExercise = true;
        position++;
        if (position>exercises.size()-1) {
            position = 0;
        }
        if (exercises.get(position) instanceof AulasGrupo) {
            nextExercise();
        } else {
            setLayout();
        }
    }

    /**
     * Clamps position first. Size 3 with position 5 gives 2, and an empty list gives -1, which
     * returns before anything is drawn, so every later line can index exercises safely.
     */
    private void setLayout(){
        if(position > exercises.size()-1)
            position = exercises.size()-1;
        if(position == -1)
            return;

        // One-shot check after layout decides whether the prescription strip is wider than its
        // viewport. When it is, imageViewHasScroll hints that more content lies to the side.
        horizontalScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Remove o listener para evitar múltiplas chamadas
                horizontalScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Obtém o filho dentro do ScrollView
                View child = horizontalScrollView.getChildAt(0);

                // Verifica se a largura do ScrollView é menor que a largura do conteúdo dentro dele
                boolean canScroll = horizontalScrollView.getWidth() < child.getWidth() + horizontalScrollView.getPaddingLeft() + horizontalScrollView.getPaddingRight();

                // The hint hides only at the exact right end. maxScrollX is child width plus side
                // padding minus viewport width; for example 900 + 10 + 10 - 600 = 320, so the hint
                // hides only when scrollX is 320.
                if (canScroll) {
                    imageViewHasScroll.setVisibility(View.VISIBLE);
                    horizontalScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            // Calcula o máximo valor de scrollX
                            int maxScrollX = horizontalScrollView.getChildAt(0).getWidth() + horizontalScrollView.getPaddingLeft() + horizontalScrollView.getPaddingRight() - horizontalScrollView.getWidth();

                            // Verifica se chegou ao final
                            if (horizontalScrollView.getScrollX() == maxScrollX) {
                                imageViewHasScroll.setVisibility(View.GONE);
                            } else {
                                imageViewHasScroll.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    // A no-op scroll listener replaces any listener left by an earlier exercise,
                    // so a strip that no longer scrolls does not show the hint again.
                    imageViewHasScroll.setVisibility(View.GONE);
                    horizontalScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        }
                    });
                }
            }
        });
         // Other SubPlanoTreino types skip the Exercicio block below, so idGruposPlanoTreino,
         // musculo, url, tag and noExerciseId keep the values of the previously shown exercise.
         item = exercises.get(position);
         ultimaAlteracaoMedia = item.ultimaAlteracaoMedia;

        if (item.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {
            Exercicio exercicio = (Exercicio)item;
            idGruposPlanoTreino = exercicio.idGruposPlanoTreino;
            musculo = exercicio.descGrupo;
            url = exercicio.url;

            // Group ids 1 to 4 map to a placeholder and a media category; any other id uses the
            // same values as group 1.
            if (idGruposPlanoTreino==1){
                noExerciseId = R.drawable.no_funcional;
                tag = "func";
            } else if (idGruposPlanoTreino==2){
                noExerciseId = R.drawable.no_cardio;
                tag = "cardio";
            }else if (idGruposPlanoTreino==3){
                noExerciseId = R.drawable.no_musculacao;
                tag = "musc";
            }else if (idGruposPlanoTreino==4){
                noExerciseId = R.drawable.no_alongamento;
                tag = "along";
            }else {
                noExerciseId = R.drawable.no_funcional;
                tag = "func";
            }
        }

        // Fills the placeholders of the shared video link template with the category, exercise id,
        // member number from preferences, the literal "6" and the stored access token. Missing
        // preferences become empty strings.
        webViewDirectLink = VirtualGymInitTrainningPlanFragment.defaultVideoLink;
        webViewDirectLink = webViewDirectLink.replace("#tag#",tag);
        webViewDirectLink = webViewDirectLink.replace("#nome#",item.getIdExercicio());
        webViewDirectLink = webViewDirectLink.replace("#numSocio#",prefs.getString("numSocio",""));
        webViewDirectLink = webViewDirectLink.replace("#typeOS#","6");
        webViewDirectLink = webViewDirectLink.replace("#token#",prefs.getString("accessToken",""));

        // Thumbnail address built from the category and exercise id. Tag "musc" and id "123" give
        // BASE_URL + "Media/ContentThumb/musc_123.jpg".
        videoAux = Constants.BASE_URL + "Media/ContentThumb/" + tag + "_" + item.getIdExercicio() + ".jpg";

        // The image tab is always index 0. The other tabs take the next free index only when their
        // content exists, so a given tab's index can differ between exercises.
        allTabs.clear();
        allTabs.add(mainActivity.getSafeString(R.string.exe_details_1));

        // The tab index is captured as a final copy for the click handler. If the user's last
        // chosen tab was this kind, it becomes current again on the new exercise.
        final int tab = allTabs.size()-1;
        if (tabTag.equals(mainActivity.getSafeString(R.string.exe_details_1)))
            currentTab = tab;

        imageViewImagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = tab;
                changeTab();
            }
        });

       // The video tab is added only when getVideo() returns exactly "1".
       if (item.getVideo().equals("null") || !item.getVideo().equals("1")) {
            imageViewVideo.setVisibility(View.GONE);
        } else {
            allTabs.add(mainActivity.getSafeString(R.string.exe_details_2));
            imageViewVideo.setVisibility(View.VISIBLE);
            final int tab2 = allTabs.size()-1;
            if (tabTag.equals(mainActivity.getSafeString(R.string.exe_details_2)))
                currentTab = tab2;
            imageViewVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentTab = tab2;
                    changeTab();
                }
            });
        }


        // The text tab appears only when the specification still has characters after spaces and
        // line breaks are removed.
        if (item.getEspecificacao().replace(" ", "").replace("\n","").equals("")) {
            imageViewText.setVisibility(View.GONE);
        } else {
            allTabs.add(mainActivity.getSafeString(R.string.exe_details_3));
            imageViewText.setVisibility(View.VISIBLE);
            final int tab3 = allTabs.size()-1;
            if (tabTag.equals(mainActivity.getSafeString(R.string.exe_details_3)))
                currentTab = tab3;
            imageViewText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentTab = tab3;
                    changeTab();
                }
            });
        }

        // The muscle-group tab is omitted for group 2 and for exercises without muscle groups.
        if (idGruposPlanoTreino==2 || item.grupoMusculares.size()<=0){
            imageViewGM.setVisibility(View.GONE);
        }else {
            allTabs.add(mainActivity.getSafeString(R.string.exe_details_4));
            imageViewGM.setVisibility(View.VISIBLE);
            final int tab4 = allTabs.size()-1;
            if (tabTag.equals(mainActivity.getSafeString(R.string.exe_details_4)))
                currentTab = tab4;
            imageViewGM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentTab = tab4;
                    changeTab();
                }
            });
        }

        // Shows the exercise-notes icon only for non-null, non-empty notes. Tapping it opens the
        // notes dialog for the current item.
        imageViewObsExercise.setVisibility(item.getObservacoes()==null || item.getObservacoes().equals("") ? View.GONE : View.VISIBLE);
        imageViewObsExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LayoutUtilities.CustomExerciseDialog(mainActivity,item).showDialog();
            }
        });

        imageViewFaseAux.setVisibility(item.descricaoFaseAux.equals("") ? View.GONE : View.VISIBLE);
        textViewFase.setVisibility(item.descricaoFaseAux.equals("") ? View.GONE : View.VISIBLE);
        textViewFase.setText(item.descricaoFaseAux);

        // Opens the extra-options dialog through the evolutions dialog's helper and holder. Any
        // exception, for example before the dialog exists, is swallowed so the tap does nothing.
        imageViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    customEvolutionsDialog.customExerciseAdapterUtilities.createViewMoreOptionsDialog(mainActivity, item, customEvolutionsDialog.holder, true, position);
                }catch (Exception e){}
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int finalWidth = displayMetrics.widthPixels;
        finalWidth = finalWidth - LayoutUtilities.dp2px(mainActivity,50);
        finalWidth = finalWidth/2;

        // Fills gridViewPresc with the prescription cells of the current item.
        TrainPlanUtilities.createPrescriptionsGridLayout(mainActivity,inflater,gridViewPresc,0,item,true,false);

        // Measuring with 0 for both dimensions means UNSPECIFIED, so the grid reports its natural,
        // unconstrained height.
        gridViewPresc.measure(0, 0);

        // Posted so the container's top and bottom are read after the pending layout. If the grid
        // is taller than the container, the inline strip is hidden and a button opens the
        // prescription in a dialog instead.
        relativeLayoutHorizontalScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                gridViewPresc.measure(0, 0);
                if (gridViewPresc.getMeasuredHeight() > (relativeLayoutHorizontalScrollView.getBottom()-relativeLayoutHorizontalScrollView.getTop())){
                    relativeLayoutHorizontalScrollView.setVisibility(View.INVISIBLE);
                    viewShadow2.setVisibility(View.GONE);
                    textViewGP.setVisibility(View.INVISIBLE);
                    imageViewshowPresc.setVisibility(View.VISIBLE);
                    imageViewshowPresc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LayoutUtilities.CustomExerciseDialog(mainActivity,true,item).showDialog();
                        }
                    });
                }else{
                    relativeLayoutHorizontalScrollView.setVisibility(View.VISIBLE);
                    viewShadow2.setVisibility(View.VISIBLE);
                    textViewGP.setVisibility(View.VISIBLE);
                    imageViewshowPresc.setVisibility(View.GONE);
                    imageViewshowPresc.setOnClickListener(null);
                }
            }
        }, 0);

        // Must run before the listeners below are used, because it also creates or refreshes
        // customEvolutionsDialog for the new item.
        checkFinalizado();

        textViewFinishExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request result arrives through finishExerciseSucessProcess or
                // finishExerciseNotSucessProcess.
                TrainPlanUtilities.finishExercise(idGruposPlanoTreino,(SubPlanoTreino) item,position,1,plano,planoTreino.idPlanoTreino,fk_idClientesHistoricoTreinosAtividadesGrupo,prefs,mainActivity,VirtualGymExerciseDetailsFragment.this);
            }
        });

        textViewReopenExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request result arrives through unFinaliseSucessProcess or
                // unFinaliseNotSucessProcess.
                TrainPlanUtilities.unFinalise(idGruposPlanoTreino,(SubPlanoTreino) item,position,fk_idClientesHistoricoTreinosAtividadesGrupo,prefs,mainActivity,VirtualGymExerciseDetailsFragment.this);
            }
        });

        // Bottom bar first, then changeTab, which draws the tab and the name, muscle and
        // machine-number fields.
        setBottomBar();
        changeTab();

    }

    /**
     * Configures the plan-level bar: duration and finalize are always shown, and plan notes appear
     * only when observacoes has non-blank text.
     */
    private void setBottomBar(){

        if (MainBottomMenuFragment.mainBottomMenuFragment!=null)
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

        linearLayoutDuration.setVisibility(View.VISIBLE);
        linearLayoutFinalize.setVisibility(View.VISIBLE);

        if (observacoes.trim().equals(""))
            linearLayoutObs.setVisibility(View.GONE);
        else {
            View.OnClickListener observacoesListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LayoutUtilities.CustomDialog(mainActivity,"",observacoes,R.layout.custom_dialog_obs_plan).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
                }
            };
            linearLayoutObs.setVisibility(View.VISIBLE);
            linearLayoutObs.setOnClickListener(observacoesListener);
        }

        linearLayoutFinalize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks to finalize the whole plan. The outcome comes back through
                // finishTrainingPlanSucessProcess or finishTrainingPlanNotSucessProcess.
                TrainPlanUtilities.finalizeTrainingPlanRequest(false,null,null,plano,mainActivity,fk_idClientesHistoricoTreinosAtividadesGrupo,prefs,VirtualGymExerciseDetailsFragment.this);
            }
        });
    }

    /**
     * Syncs the finished state of item to the UI. A finished exercise shows the finalized banner
     * and the reopen action, otherwise the finish action is shown.
     */
    private void checkFinalizado(){
        if (((SubPlanoTreino) item).getFinalizado() == true){
            relativeLayoutExerciseFinalized.setVisibility(View.VISIBLE);
            textViewReopenExercise.setVisibility(View.VISIBLE);
            textViewFinishExercise.setVisibility(View.GONE);
        }else{
            relativeLayoutExerciseFinalized.setVisibility(View.GONE);
            textViewReopenExercise.setVisibility(View.GONE);
            textViewFinishExercise.setVisibility(View.VISIBLE);
        }

        // Compares series with the number of recorded finishSeries using equals. The evolutions
        // button turns blue only when they match, for example 3 and three records; otherwise it is
        // yellow.
        boolean todasSeriesFeitas = ((SubPlanoTreino) item).series.equals(((SubPlanoTreino) item).finishSeries.size());
        imageViewInsertEvolutions.setBackgroundResource(todasSeriesFeitas ? R.drawable.shadow_insert_evo_blue : R.drawable.shadow_insert_evo_yellow);
        // Padding is set after the background because a background drawable that carries its own
        // padding can replace the view's padding.
        int padding = LayoutUtilities.dp2px(mainActivity,20);
        imageViewInsertEvolutions.setPadding(padding,padding,padding,padding);
        setDialog();
    }

    /**
     * While the evolutions dialog is showing, only its exercise is swapped, so it follows the
     * current item without closing. Otherwise a new dialog is built for item and the button is
     * rebound to it.
     */
    private void setDialog(){
        if (customEvolutionsDialog != null && customEvolutionsDialog.dialog.isShowing()){
            customEvolutionsDialog.setSubPlanoTreino((SubPlanoTreino) item);
        }else{
            customEvolutionsDialog = new CustomEvolutionsDialog(mainActivity,(SubPlanoTreino) item,receiver,fk_idClientesHistoricoTreinosAtividadesGrupo,numFuncionario,Professor,this);
            imageViewInsertEvolutions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customEvolutionsDialog.showDialog();
                }
            });

        }

    }

    /**
     * Redraws the selected tab from scratch. It removes the muscle-group views, clamps currentTab,
     * resets every tab bar and content view, then shows the one tab whose label matches. With two
     * tabs and currentTab 3, it clamps to 1.
     */
    private void changeTab(){

        for (LinearLayout addedView : addedViews)
            relativeLayoutInfos.removeView(addedView);
        addedViews.clear();

        if (currentTab >= allTabs.size()){
            currentTab = allTabs.size()-1;
        }
        String tab = allTabs.get(currentTab);
        imageViewImagem.setImageResource(R.drawable.bar_unselected);
        imageViewVideo.setImageResource(R.drawable.bar_unselected);
        imageViewText.setImageResource(R.drawable.bar_unselected);
        imageViewGM.setImageResource(R.drawable.bar_unselected);

        imageView.setVisibility(View.GONE);
        imageView.setOnClickListener(null);
        scrollView.setVisibility(View.GONE);
        viewTopGrad.setVisibility(View.GONE);
        viewBottomGrad.setVisibility(View.GONE);
        linearLayoutGM1.setVisibility(View.GONE);
        linearLayoutGM2.setVisibility(View.GONE);

        // tabTag records the chosen tab only while fromChangeExercise is false. After an exercise
        // change has set that flag, the previously stored label is kept.
        if (!fromChangeExercise){
            tabTag = tab;
            fromChangeExercise = false;
        }

        imageView.setOnTouchListener(listener);
        imageView2.setVisibility(View.GONE);
        imageView3.setVisibility(View.GONE);


        if (tab.equals(mainActivity.getSafeString(R.string.exe_details_1))) {
            imageViewImagem.setImageResource(R.drawable.bar_selected);
            imageView.setVisibility(View.VISIBLE);
            imageViewExpandView.setVisibility(View.VISIBLE);

            // Using the media change stamp as the Glide signature makes a new stamp bypass the
            // cached image for the same url.
            RequestOptions imageRequestOptions = new RequestOptions().fitCenter()
                    .signature(new ObjectKey(ultimaAlteracaoMedia));

            LayoutUtilities.loadImageWithGlide(mainActivity, noExerciseId, url, imageView, imageRequestOptions);

            imageViewExpandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LayoutUtilities.CustomExpandImageDialog(mainActivity,url,ultimaAlteracaoMedia,noExerciseId).showDialog();

                }
            });
            imageViewInfoType.setImageResource(R.drawable.ex_imagem);

        } else if (tab.equals(mainActivity.getSafeString(R.string.exe_details_2))) {
            imageViewVideo.setImageResource(R.drawable.bar_selected);
            imageView.setVisibility(View.VISIBLE);
            imageView2.setVisibility(View.VISIBLE);
            imageView3.setVisibility(View.VISIBLE);
            imageViewExpandView.setVisibility(View.GONE);

            RequestOptions imageRequestOptions = new RequestOptions().fitCenter()
                    .signature(new ObjectKey(ultimaAlteracaoMedia));

            LayoutUtilities.loadImageWithGlide(mainActivity, noExerciseId, url, imageView, imageRequestOptions);

            imageViewExpandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mainActivity, MediaFullScreen.class);
                    intent.putExtra("webViewDirectLink", webViewDirectLink);
                    intent.putExtra("webViewDirectLinkType",2);
                    mainActivity.startActivity(intent);
                }
            });

            imageView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mainActivity, MediaFullScreen.class);
                    intent.putExtra("webViewDirectLink", webViewDirectLink);
                    intent.putExtra("webViewDirectLinkType",2);
                    mainActivity.startActivity(intent);
                }
            });

            imageViewInfoType.setImageResource(R.drawable.ex_video);

        } else if (tab.equals(mainActivity.getSafeString(R.string.exe_details_3))) {
            scrollView.setVisibility(View.VISIBLE);
            viewTopGrad.setVisibility(View.VISIBLE);
            viewBottomGrad.setVisibility(View.VISIBLE);
            imageViewText.setImageResource(R.drawable.bar_selected);
            textViewSpecs.setText(item.getEspecificacao());
            imageViewInfoType.setImageResource(R.drawable.ex_texto_exp);
            imageViewExpandView.setVisibility(View.VISIBLE);
            imageViewExpandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LayoutUtilities.CustomDialog(mainActivity,mainActivity.getSafeString(R.string.exe_details_3),item.getEspecificacao()).setNegativeLabel(mainActivity.getString(R.string.settings_fragment_4),null).setGravity(Gravity.START).showDialog();
                }
            });

        } else if (tab.equals(mainActivity.getSafeString(R.string.exe_details_4))) {

                textViewGP1.setText("");
                textViewGP2.setText("");

            imageViewGM.setImageResource(R.drawable.bar_selected);
            linearLayoutGM1.setVisibility(View.VISIBLE);
            linearLayoutGM2.setVisibility(View.VISIBLE);
            imageViewExpandView.setVisibility(View.VISIBLE);
            imageViewInfoType.setImageResource(R.drawable.ex_grupos_musculares);
            TrainPlanUtilities.setGMLayout(mainActivity,item,textViewGP1,textViewGP2,imageViewGP1,imageViewGP2,addedViews,relativeLayoutInfos);
            imageViewExpandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LayoutUtilities.CustomExpandGMDialog(mainActivity,item).showDialog();

                }
            });

        }

        // The machine number is shown underlined and tappable unless it is the string "0". In that
        // case the number, its separator and the click handler are all cleared.
        if (!item.numeroMaqNew.equals("0")){
            textViewNumMaq.setVisibility(View.VISIBLE);
            viewVerticalSeparator4.setVisibility(View.VISIBLE);

            textViewNumMaq.setText(Html.fromHtml("<u>"+item.numeroMaqNew+"</u>"));
            textViewNumMaq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String dialogText = String.format(mainActivity.getSafeString(R.string.machine_number_label), item.numeroMaqNew);
                    new LayoutUtilities.CustomDialog(mainActivity,"",dialogText,null,null,mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
                }
            });
        }else{
            textViewNumMaq.setVisibility(View.GONE);
            viewVerticalSeparator4.setVisibility(View.GONE);
            textViewNumMaq.setOnClickListener(null);
        }


        // Name and muscle group are refreshed on every tab change, so they always match the
        // current item.
        textViewName.setText(item.getNome());
        textViewGP.setText(musculo);
    }

    @Override
    public void finishExerciseSucessProcess(SubPlanoTreino item, int position) {
        customEvolutionsDialog.hideDialog();
        item.setFinalizado(true);
        nextExercise();
        currentTab = 0;
        changeTab();
        if(customEvolutionsDialog!=null) {
            customEvolutionsDialog.setSubPlanoTreino((SubPlanoTreino) this.item);
        }
    }

    @Override
    public void finishExerciseNotSucessProcess(SubPlanoTreino item, int position) {
        item.setFinalizado(false);
        checkFinalizado();
    }

    @Override
    public void unFinaliseSucessProcess(SubPlanoTreino item, int position) {
        item.setFinalizado(false);
        checkFinalizado();
    }

    @Override
    public void unFinaliseNotSucessProcess(SubPlanoTreino item, int position) {
        item.setFinalizado(true);
        checkFinalizado();
    }

    @Override
    public void finishTrainingPlanSucessProcess(JSONObject response, Boolean originalFromFinishButton, TrainingPlanInfo trainningPlan, Date currentDateTime) {
        if (response.has("goalMessage")) {
            try {
                MainActivity.goalMessage = response.getString("goalMessage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        VirtualGymTrainningPlanResumeFragment.fromFinalize = true;
        Fragment mFragment = new VirtualGymTrainningPlanResumeFragment();
        Bundle mBundle = new Bundle();
        mBundle.putInt("idClientesHistoricoTreinosAtividadesGrupo",fk_idClientesHistoricoTreinosAtividadesGrupo);
        mBundle.putString("plano",plano);
        mFragment.setArguments(mBundle);
        mainActivity.changeFragment(String.format(mainActivity.getSafeString(R.string.plano_format_resume_2), plano), false, mFragment);
        LoginUtilities.fk_idTipoPlanoTreinoToOpen = null;
        LoginUtilities.fk_idPlanoTreinoToOpen = null;
        LoginUtilities.planoOpen = null;
        LoginUtilities.observacoesToOpen = null;
        LoginUtilities.planoTreinodata_registoToOpen = null;
    }

    @Override
    public void finishTrainingPlanNotSucessProcess(String error) {
        new LayoutUtilities.CustomDialog(mainActivity,mainActivity.getSafeString(R.string.no_comunication),error).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null).showDialog();
    }

    @Override
    public void finishCurrentSerieSucessProcess(CustomExerciseHolder holder, Integer position, Boolean isSelected, ArrayList<SubPlanoTreino.Record> records, SubPlanoTreino subPlanoTreino, Integer Option, Boolean falhouSerieAnterior, ArrayList<EvolucaosPlanoTreino> finishSeries) {
        customEvolutionsDialog.subPlanoTreino = subPlanoTreino;
        customEvolutionsDialog.setLayout();
        checkFinalizado();
    }

    @Override
    public void finishCurrentSerieNotSucessProcess(Integer posicao, ArrayList<SubPlanoTreino.Record> records, SubPlanoTreino subPlanoTreino, Boolean isSelected) {
        customEvolutionsDialog.subPlanoTreino = subPlanoTreino;
        customEvolutionsDialog.setLayout();
        checkFinalizado();
    }
}

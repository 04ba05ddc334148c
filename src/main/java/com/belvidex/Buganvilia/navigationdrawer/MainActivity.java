/*
 * Hosts the app's screens as fragments inside one container, with a bottom menu fragment in
 * fragmentTabHost and a separate back stack for each bottom-menu index in fragmentsStack. Every
 * screen passes through changeFragment: the title-based overload resolves or builds the fragment,
 * and the fragment-based overload hides the others, adds or shows the target with a tag
 * "class##title##index", and pushes it on that index's stack. The current index and title are
 * later read back from that tag. Notification payloads from intents are routed by
 * checkNotification to the matching tab and screen. After each navigation, a 3-second debounced
 * runnable reports the visited area to the server at most once per day per area. Startup runs
 * importAssets, then initDataSets, then initMain, and the first committed screen processes any
 * launch notification extras.
 */
package com.belvidex.Buganvilia.navigationdrawer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.BelviDex;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.VirtualGymEditClientData;
import com.belvidex.Buganvilia.VirtualGymGenericWebViewFragment;
import com.belvidex.Buganvilia.VirtualGymGraphsExpanded;
import com.belvidex.Buganvilia.VirtualGymRegists;
import com.belvidex.Buganvilia.VirtualGymShareApp;
import com.belvidex.Buganvilia.extraservices.VirtualGymConfirmSession;
import com.belvidex.Buganvilia.extraservices.VirtualGymPTInfoActivity;
import com.belvidex.Buganvilia.filters.FilterArrayList;
import com.belvidex.Buganvilia.filters.Filtrable;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersFragment;
import com.belvidex.Buganvilia.filters.VirtualGymFiltersSeeAllFragment;
import com.belvidex.Buganvilia.foodplan.NutritionRequests;
import com.belvidex.Buganvilia.foodplan.VirtualGymChooseFoodPlanFragment;
import com.belvidex.Buganvilia.foodplan.VirtualGymChooseShoppingList;
import com.belvidex.Buganvilia.foodplan.VirtualGymFoodPlanResumeFragment;
import com.belvidex.Buganvilia.foodplan.VirtualGymInitFoodPlanStep1;
import com.belvidex.Buganvilia.foodplan.VirtualGymInitFoodPlanStep2;
import com.belvidex.Buganvilia.goals.VirtualGymGoalsActivity;
import com.belvidex.Buganvilia.inquiries.VirtualGymInquiryHistory;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.dialog.CustomQRCodeDialog;
import com.belvidex.Buganvilia.library.ovgSurveysUtilities.OVGSurvey;
import com.belvidex.Buganvilia.library.ovgSurveysUtilities.OVGSurveyDialog;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.multimediacontent.VirtualGymMultimediaContent;
import com.belvidex.Buganvilia.notifications.VirtualGymListNotificationsFragment;
import com.belvidex.Buganvilia.notifications.VirtualGymSendNewNotificationFragment;
import com.belvidex.Buganvilia.onlinereservations.VirtualGroupClassesDetailsFragment;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymGymReservationsFragment;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymListClassesActivity;
import com.belvidex.Buganvilia.onlinereservations.VirtualGymOnlineReservActivity;
import com.belvidex.Buganvilia.physicalevaluation.VirtualGymPhysicalEvaluationFragment;
import com.belvidex.Buganvilia.physicalevaluation.VirtualGymPhysicalEvaluationGraphFragment;
import com.belvidex.Buganvilia.ptavailability.VirtualGymCheckPtAvailability;
import com.belvidex.Buganvilia.schedule.VirtualGymScheduleDetailFragment;
import com.belvidex.Buganvilia.schedule.VirtualGymScheduleFragment;
import com.belvidex.Buganvilia.settings.NotificationMenuSettingsActivity;
import com.belvidex.Buganvilia.settings.SettingsFragment;
import com.belvidex.Buganvilia.suplementation.VirtualGymSupplementationNewActivity;
import com.belvidex.Buganvilia.trainningplan.VirtualGymAddExerciseFragment;
import com.belvidex.Buganvilia.trainningplan.VirtualGymChooseTrainnigPlanFragment;
import com.belvidex.Buganvilia.trainningplan.VirtualGymCreateTrainningPlanFragment;
import com.belvidex.Buganvilia.trainningplan.VirtualGymExerciseEvolutionHistory;
import com.belvidex.Buganvilia.trainningplan.VirtualGymInitTrainningPlanFragment;
import com.belvidex.Buganvilia.trainningplan.VirtualGymTrainingDataActivity;
import com.belvidex.Buganvilia.trainningplan.VirtualGymTrainningPlanResumeFragment;
import com.belvidex.LayoutRes.CustomTypefaceSpan;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Member number read from prefs in onCreate; sendUsageDateToServer(Integer) reads its own
     * local copy instead of this field.
     */
    private String numSocio;

    /**
     * Set from the "Message" field of type 10 and type 7 notification payloads; public so the
     * opened screen can read it.
     */
    public String Message;
    /**
     * Set from the "Title" field of a type 7 notification payload before the availability screen
     * is shown.
     */
    public String Title;
    /**
     * Fragment most recently passed to the fragment-based changeFragment. Most methods here cast
     * it inside try/catch, so a null or a different type just skips that step.
     */
    public Fragment currentFragment = null;
    /**
     * Shared training-plan list; both logout paths call removeSingletonInstance on it before
     * returning to the login screen.
     */
    public ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    /**
     * Badge counters kept statically so menu fragments and other screens can change them; the
     * updateNum* methods push them into both menus' badges.
     */
    public static Integer numNotificacoes = 0;
    public static Integer numQuestionario = 0;
    public static Integer numTrainPlan = 0;
    public static Integer contents = 0;
    public static Integer foodPlans = 0;

    /**
     * Request code for the POST_NOTIFICATIONS request; onRequestPermissionsResult switches on it.
     */
    private static final int RC_NOTIFICATION = 99;
    private static final int THRESHOLD = 5;

    /**
     * Holds the latest plan-choice dialog. The button listeners hide it through this field, so
     * they close whichever dialog was assigned last.
     */
    LayoutUtilities.CustomDialog dialog;
    /**
     * Ids taken from notification payloads in checkNotification and left here for the screen that
     * gets opened to consume.
     */
    public String messageToRead;
    public String messageToReadAssunto;
    public String messageToReadAppointments;
    public String idConteudosMedia;
    public String fk_idQuestionarios;

    /**
     * Refreshed by a posted check in each onResume. When false, changeFragment swaps any
     * FragmentConfiguration with getFragmentType() == 1 for a message screen, and the QR button
     * shows that message instead of the QR dialog.
     */
    public static boolean isWebViewAvaliable = true;

    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 270;
    public static final int REVERSE_PORTRAIT = 180;
    public static final int REVERSE_LANDSCAPE = 90;

    /**
     * Support fragment manager captured in importAssets; changeFragment lists its fragments so it
     * can hide them.
     */
    private FragmentManager fragmentManager;
    /**
     * Back stack per bottom-menu index, with the index parsed from the fragment tag. The bottom
     * element is that tab's root and the top is the visible screen, so a size of 1 means back is
     * not possible on that tab.
     */
    public HashMap<Integer, Stack<Fragment>> fragmentsStack;

    /**
     * Holds MainBottomMenuFragment. Its visibility moves between VISIBLE, INVISIBLE and GONE
     * through checkIfHasBottomMenu, hideBottomMenu and showBottomMenu.
     */
    private FrameLayout fragmentTabHost;

    // other options
    public LinearLayout linearLayoutOtherOptions;
    /**
     * Separator beside the QR icon; restoreActionBar shows it only when MenuTitles.hasQrCode is
     * set.
     */
    public LinearLayout linearLayoutSeparator;
    /**
     * Target view for every screen fragment; restoreActionBar re-anchors its layout params
     * depending on whether the main menu header or the action bar is shown.
     */
    FrameLayout container;
    private TextView textViewTitle, textViewName, textViewNumSocioLabel;
    private ImageView imageViewGoBack, imageViewUser, imageViewSettings, imageViewQrCode;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editorPrefs;

    private View viewNotifications, boxShadow;
    private RelativeLayout relativeLayoutUserInfo, relativeLayoutActionBar;
    /**
     * Full-screen overlay whose content is set by setOverlayView; a tap anywhere on it hides it.
     */
    RelativeLayout relativeLayoutOverlay;

    public static String goalMessage;

    /**
     * Date and group-activity id from a type 10 notification, kept for the class map screen that
     * checkNotification opens.
     */
    public String data_atividade;
    public String fk_idFuncionariosAtividadesGrupo;

    /**
     * Shared progress dialog. onCreate shows it and the first onResume hides it, and reservation
     * requests reuse it.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Must run before any changeFragment call, because both overloads dereference fragmentsStack.
     * onCreate calls it after importAssets and before initMain.
     */
    private void initDataSets()
    {
        fragmentsStack = new HashMap<Integer, Stack<Fragment>>();
    }

    /**
     * Empty public constructor; the framework creates the activity itself, and all setup happens
     * in onCreate.
     */
    public MainActivity() {
    }

    /**
     * Static handle to the live activity. importAssets sets it and both logout paths clear it
     * before the activity finishes.
     */
    public static MainActivity instance;

    /**
     * Binds the header, container, overlay and bottom-menu views, so it must run after
     * setContentView. It also opens the "com.virtualgym" preferences that every other method reads
     * through prefs.
     */
    public void importAssets()
    {
        container = (FrameLayout) findViewById(R.id.container);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        linearLayoutOtherOptions = (LinearLayout) findViewById(R.id.linearLayoutOtherOptions);
        imageViewGoBack = (ImageView) findViewById(R.id.imageViewGoBack);
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        linearLayoutSeparator = (LinearLayout) findViewById(R.id.linearLayoutSeparator);

        boxShadow = findViewById(R.id.boxShadow);
        relativeLayoutUserInfo= (RelativeLayout) findViewById(R.id.relativeLayoutUserInfo);
        relativeLayoutActionBar= (RelativeLayout) findViewById(R.id.relativeLayoutActionBar);
        imageViewUser  = (ImageView) findViewById(R.id.imageViewUser);
        imageViewSettings  = (ImageView) findViewById(R.id.imageViewSettings);
        imageViewQrCode  = (ImageView) findViewById(R.id.imageViewQrCode);
        textViewName = (TextView) findViewById(R.id.textViewName);
        textViewNumSocioLabel  = (TextView) findViewById(R.id.textViewNumSocioLabel);

        fragmentTabHost = (FrameLayout) findViewById(R.id.fragmentTabHost);
        viewNotifications = findViewById(R.id.viewNotifications);
        relativeLayoutOverlay = (RelativeLayout) findViewById(R.id.relativeLayoutOverlay);
        // Any tap on the overlay background hides it. Its content view is replaced in
        // setOverlayView.
        relativeLayoutOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOverlay();
            }
        });

        // Published here, before initMain queues the first screen, so code reached from those
        // fragments can use MainActivity.instance.
        instance = this;

        fragmentManager = getSupportFragmentManager();
        // Same preferences file that sendUsageDateToServer and addGenericReservation reopen by
        // name.
        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        editorPrefs = prefs.edit();
    }

    /**
     * Runs only on API 33 and above. onCreate posts it to the main looper so the request happens
     * after onCreate has returned, and any exception from the request is printed rather than
     * thrown.
     */
    private void checkNotificationPermissions()
    {
        if (Build.VERSION.SDK_INT >= 33)
        {
            try
            {
                this.requestPermissions(new String[]{
                        Manifest.permission.POST_NOTIFICATIONS
                }, RC_NOTIFICATION);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on the request code. Only code 112 triggers further work, and only when the first
     * result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode , String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case RC_NOTIFICATION:
                if(grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                break;
            // When the first result is granted and the client-data editor is showing, the editor
            // continues loading the photo chosen from the gallery.
            case 112:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(currentFragment instanceof VirtualGymEditClientData)
                    {
                        ((VirtualGymEditClientData)currentFragment).updateNewPhotoFromGallery();
                    }
                }
                break;
        }
    }

    /**
     * Replaces whatever the overlay held with v. The overlay stays hidden until showOverlay is
     * called, so callers set the view first and then show it.
     */
    public void setOverlayView(View v){
        relativeLayoutOverlay.removeAllViews();
        relativeLayoutOverlay.addView(v);
    }

    public void showOverlay(){
        relativeLayoutOverlay.setVisibility(View.VISIBLE);
    }

    public void hideOverlay(){
        relativeLayoutOverlay.setVisibility(View.GONE);
    }

    /**
     * Searches every tab stack, in HashMap key order and then from the bottom of each stack up,
     * and returns the first fragment whose class string contains name. For example,
     * "VirtualGymCheckPtAvailability" matches that class from whichever tab holds it. It returns
     * null when nothing matches or when the search throws, for example while fragmentsStack is
     * null.
     */
    public Fragment getClasseFragmentByName(String name)
    {
        Fragment fragment = null;
        try
        {
            for (Integer i : fragmentsStack.keySet())
            {
                Stack<Fragment> aux = fragmentsStack.get(i);
                // Signals the outer key loop to stop once the inner loop has found a match.
                Boolean aretnod = false;
                for (Fragment frag : aux)
                {
                    if (frag.getClass().toString().contains(name))
                    {
                        fragment = frag;
                        aretnod = true;
                        break;
                    }
                }

                if (aretnod)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {

        }

        return fragment;
    }

    /**
     * Order matters here: the layout is set, views and prefs are bound, stacks are created, and
     * the progress dialog is shown before initMain queues the bottom menu and the home screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops any LoginUtilities.dialog reference left from before this activity was created.
        LoginUtilities.dialog = null;
        setContentView(R.layout.activity_main);

        // When login has not finished, the launch extras are parked in BelviDex. The first
        // committed screen falls back to them if getIntent().getExtras() is null, and then clears
        // them.
        if(BelviDex.belviDex != null && !BelviDex.belviDex.loginDone)
        {
            BelviDex.belviDex.savedExtras = getIntent().getExtras();
        }
        View root = findViewById(R.id.activity_main_root);

        importAssets();
        initDataSets();

        // Discards the previous survey dialog singleton, so the next getSingletonInstance call
        // builds one for this activity.
        OVGSurveyDialog.removeSingletonInstance();

        // Marks the progress dialog shown just below so that the first onResume hides it; later
        // onResume calls skip that.
        dialogShowHear = true;
        customProgres.showProgress(this, getString(R.string.wait_progress_dialog_message), true);

        numSocio = prefs.getString("numSocio", "");

        // Queues the bottom menu and, once it commits, the home screen; the navigation itself
        // completes asynchronously.
        initMain();

        // Buckets raw sensor degrees into narrow bands around 0, 90, 180 and 270. An angle outside
        // every band keeps the last result, so slight tilts cause no change.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            public void onOrientationChanged(int orientation) {

                // Starts from the last result, so for example 30° matches no band and
                // newOrientation equals lastRotatedTo, which means nothing happens.
                int newOrientation = MainActivity.this.lastRotatedTo;
                int newIndex = 0;

                // Bands: 355–360 or 0–5 and 175–185 give portrait; 265–275 gives landscape with
                // newIndex 0; 85–95 gives landscape with newIndex REVERSE_LANDSCAPE, which is
                // passed to the graph screen.
                if (isPortrait(orientation)) {
                    newOrientation = Configuration.ORIENTATION_PORTRAIT;
                } else if (orientation >= 265 && orientation <= 275) {
                    newOrientation = Configuration.ORIENTATION_LANDSCAPE;
                } else if (orientation >= 175 && orientation <= 185) {
                    newOrientation = Configuration.ORIENTATION_PORTRAIT;
                } else if (isLandscape(orientation)) {
                    newIndex = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    newOrientation = Configuration.ORIENTATION_LANDSCAPE;
                }

                // Acts only on a change. Turning to landscape on the evaluation graph opens its
                // next screen, and turning back to portrait on the expanded graph closes it
                // through closeCurrentFragment.
                if (newOrientation != lastRotatedTo) {
                    lastRotatedTo = newOrientation;

                    if(currentFragment instanceof VirtualGymPhysicalEvaluationGraphFragment && lastRotatedTo == Configuration.ORIENTATION_LANDSCAPE){
                        VirtualGymPhysicalEvaluationGraphFragment fragment = (VirtualGymPhysicalEvaluationGraphFragment) currentFragment;
                        if(fragment != null)
                            fragment.openNextfragment(newIndex);
                    }
                    if(currentFragment instanceof VirtualGymGraphsExpanded && lastRotatedTo == Configuration.ORIENTATION_PORTRAIT){
                        closeCurrentFragment(null,null);
                    }

                }
            }
        };

        // Logs the login operation. The per-day key check in the overload means it reaches the
        // server at most once a day per user once the server has acknowledged it.
        sendUsageDateToServer(ConstantsNew.LOGIN_ACCESS);

        // Posted rather than called directly, so the permission prompt comes after onCreate
        // finishes.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> checkNotificationPermissions());
    }

    OrientationEventListener orientationListener;
    /**
     * Starts at 0, the value of Configuration.ORIENTATION_UNDEFINED, so the first reading inside
     * any band always counts as a change.
     */
    private int lastRotatedTo = 0;

    /**
     * True only for 85–95 degrees, the band the listener maps to reverse landscape.
     */
    private boolean isLandscape(int orientation) {
        if (orientation >= 85 && orientation <= 95) {
            return true;
        }
        return false;
    }

    /**
     * True for 355–360 or 0–5 degrees; the band wraps around 0, so two ranges are tested.
     */
    private boolean isPortrait(int orientation) {
        if ((orientation >= 355 && orientation <= 360) || (orientation >= 0 && orientation <= 5)) {
            return true;
        }
        return false;
    }

    /**
     * True only between onCreate and the first onResume. checkNotification also clears it after
     * navigating.
     */
    private Boolean dialogShowHear = false;
    /**
     * Runs every time the activity returns to the foreground. It re-checks WebView availability,
     * re-enables orientation tracking, sends the user back to login when no menu is loaded,
     * re-applies the locale, and schedules a usage report.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Posted to the handler, so the WebView probe runs after onResume returns and does not
        // delay it.
        handler.post(new Runnable(){
            public void run() {
                isWebViewAvaliable = isWebViewAvailable(MainActivity.this);
            }
        });

        // The listener is created in onCreate. Any exception from enabling it is swallowed, so
        // resume continues without orientation tracking.
        try
        {
            orientationListener.enable();
        }
        catch (Exception e)
        {

        }

        // A null or empty menu means there is nothing to show, so the user is sent back to the
        // login screen with the stored password kept.
        if(MenuTitles.menuToShow == null)
        {
            logoutWithoutRemovingPassword();
        }
        if(MenuTitles.menuToShow != null && MenuTitles.menuToShow.size() == 0)
        {
            logoutWithoutRemovingPassword();
        }

        // Re-applies the app locale on each resume so resources resolve in the chosen language.
        correctLang();
        // Skipped once onNewIntent has set fromNewIntent, so a notification-driven intent does not
        // re-evaluate the bottom menu's visibility here.
        if(!fromNewIntent)
        {
            checkIfHasBottomMenu();
        }

        // Hides only the progress dialog that onCreate opened; later resumes leave other progress
        // dialogs alone.
        if(dialogShowHear)
        {
            customProgres.hideProgress();
        }
        dialogShowHear = false;

        // On API 21 and above, the window draws its own status bar background and paints it white.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor("#ffffff"));
        }

        // If the class map last switched its inner screen more than five minutes ago, the current
        // screen is asked to change it again. For example, a change at 10:00 and a resume at 10:06
        // gives a cutoff of 10:01, which is after 10:00, so changeFragment runs. If the current
        // screen is another type, the cast throws and the catch skips the refresh.
        try
        {
            Calendar currentMinusFiveMin = Calendar.getInstance();
            currentMinusFiveMin.add(Calendar.MINUTE, -5);

            if(VirtualGymOnlineReservActivity.lastFragmentChange != null && currentMinusFiveMin.after(VirtualGymOnlineReservActivity.lastFragmentChange))
            {
                ((VirtualGymOnlineReservActivity) currentFragment).changeFragment();
            }
        }
        catch (Exception e)
        {

        }

        // Cleared before scheduling, because the posted runnable does nothing while paused is
        // true.
        paused = false;
        sendUsageDateToServer();
    }

    /**
     * Stops orientation tracking and sets paused, so a usage report already queued with a delay
     * skips its work if it fires while the activity is in the background.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            orientationListener.disable();
        }
        catch (Exception e)
        {

        }

        paused = true;
    }

    /**
     * Debounce: each call cancels the pending report and queues a new one 3 s later. For example,
     * calls at t=0 s and t=2 s produce a single run at t=5 s that reports whatever screen is
     * current then.
     */
    public void sendUsageDateToServer()
    {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 3000);
    }

    /**
     * Reports one operation id, at most once per day per user. The day's acknowledged ids are
     * stored under the key "logAreas_<numSocio>_<yyyy-MM-dd>" as a ";"-separated list, and a null
     * id returns without doing anything.
     */
    public void sendUsageDateToServer(Integer idoperacao)
    {
        if(idoperacao == null)
            return;

        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        String numSocio = prefs.getString("numSocio", "");
        // The date is formatted with the app locale from getMyLocale, so the key changes when the
        // calendar day changes.
        String lastDate = "logAreas_" + numSocio + "_" + new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale()).format(new Date());

        // only today's log entry is kept for this user
        for(Map.Entry<String,?> entry : prefs.getAll().entrySet()){
            String chave = entry.getKey();
            if(chave.contains("logAreas_" + numSocio) && !chave.equals(lastDate))
                prefs.edit().remove(chave).apply();
        }

        // The list for today, or "" when nothing has been acknowledged yet today.
        String logsAreas = prefs.getString(lastDate, "");

        // Splitting "" gives [""], so the first id of the day never matches. For example, a stored
        // value of "5;7" becomes ["5","7"], and an id of 7 then returns early without sending.
        List<String> logAreasList = new ArrayList<>(Arrays.asList(logsAreas.split(";")));
        if(logAreasList.contains(String.valueOf(idoperacao)))
            return;

        // The app's versionCode; it stays 0 if the package lookup fails.
        int version = 0;
        JSONObject jsonObject = new JSONObject();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Builds the request body. If any put throws, the method returns without sending.
        try {
            jsonObject.put("typeOS", 6);
            jsonObject.put("fk_idOperacoesUtilizador", idoperacao);
            jsonObject.put("numSocio", numSocio);
            jsonObject.put("package", getPackageName());
            jsonObject.put("versionOS", Build.VERSION.SDK_INT);
            jsonObject.put("versaoAPP", version);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        StringEntity params = new StringEntity(jsonObject.toString(), "UTF-8");
        // This request is sent with RestClient.currentToken set to an empty string.
        RestClient.currentToken = "";
        // Captures the day key for the asynchronous callback, so the id is stored under the day on
        // which the request was sent.
        String finalLastDate = lastDate;

        RestClient.postJson(MainActivity.this, Constants.BASE_URL, "apiUsers.php?method=addUserOperation", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int response, Header[] responseHeader, byte[] responseBody) {
                        String str = "";
                        try {
                            str = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(str);
                            if (Integer.valueOf(jsonResponse.getInt("successAddUserOperation")) == 1) {
                                OVGSurveyDialog dialogPrincipalQuest = OVGSurveyDialog.getSingletonInstance(MainActivity.this);
                                if (jsonResponse.has("userInquiries")) {
                                    JSONArray userInquiries = jsonResponse.getJSONArray("userInquiries");
                                    for (int i = 0; i < userInquiries.length(); i++) {
                                        JSONObject inq = userInquiries.getJSONObject(i);
                                        int id = inq.getInt("idQuestionariosOVG");
                                        int aberturaid = inq.getInt("fk_idAberturaQuestionarioOVG");
                                        dialogPrincipalQuest.addSurvey(new OVGSurvey(id, aberturaid));
                                    }
                                }
                                dialogPrincipalQuest.checkForSurveys(1);

                                // Appends to today's list, so a stored "5" with id 7 becomes
                                // "5;7"; without an entry the value is just "7".
                                if (prefs.contains(finalLastDate)) {
                                    String newLastLog = (prefs.getString(finalLastDate, "") + ";") + String.valueOf(idoperacao);
                                    prefs.edit().putString(finalLastDate, newLastLog).apply();
                                } else
                                    prefs.edit().putString(finalLastDate, String.valueOf(idoperacao)).apply();

                                RestClient.parsePings(jsonResponse, prefs);
                            }

                        } catch (Exception e) {
                        }
                    }

                    // Records nothing, so the same id stays eligible to be sent again later today.
                    @Override
                    public void onFailure(int responseCode, Header[] responseHeader, byte[] responseBody, Throwable responseError) {
                    }
                });
    }

    /**
     * Clears static references that hold this activity's progress dialog and survey dialog, and
     * closes a visible progress dialog, before the framework tears the activity down.
     */
    @Override
    protected void onDestroy() {
        NutritionRequests.customProgres = null;
        OVGSurveyDialog.singletonInstance = null;
        try {
            LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
            if(customProgres.isShowing())
                customProgres.hideProgress();
        }catch (Exception e){}

        super.onDestroy();
    }

    /**
     * The bottom menu is hidden for the supplementation screen and the expanded graphs, and shown
     * for every other screen. It runs after each commit and on each resume that does not follow
     * onNewIntent.
     */
    private void checkIfHasBottomMenu()
    {
        if(currentFragment instanceof VirtualGymSupplementationNewActivity
                || currentFragment instanceof VirtualGymGraphsExpanded)
        {
            fragmentTabHost.setVisibility(View.GONE);
        }
        else
        {
            fragmentTabHost.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    public boolean checkIsBottomMenuIsVisible()
    {
        return fragmentTabHost.getVisibility() == View.VISIBLE;
    }

    /**
     * Same as hideBottomMenu(false): the menu collapses to GONE and releases its layout space.
     */
    public Boolean hideBottomMenu()
    {
        return hideBottomMenu(false);
    }

    /**
     * With definitely false, a VISIBLE or INVISIBLE menu becomes GONE. With true, a VISIBLE or
     * GONE menu becomes INVISIBLE and keeps its space. It returns true only when the visibility
     * actually changed; for example, an already GONE menu with definitely false returns false.
     */
    public Boolean hideBottomMenu(Boolean definitely)
    {
        if((fragmentTabHost.getVisibility() == View.VISIBLE || fragmentTabHost.getVisibility() == View.INVISIBLE) && !definitely)
        {
            fragmentTabHost.setVisibility(View.GONE);
            return true;
        }
        else if((fragmentTabHost.getVisibility() == View.VISIBLE || fragmentTabHost.getVisibility() == View.GONE) && definitely)
        {
            fragmentTabHost.setVisibility(View.INVISIBLE);
            return true;
        }

        return false;
    }

    /**
     * Returns true only when the menu was hidden in either way and has now been made VISIBLE.
     */
    public Boolean showBottomMenu()
    {
        if(fragmentTabHost.getVisibility() == View.GONE || fragmentTabHost.getVisibility() == View.INVISIBLE)
        {
            fragmentTabHost.setVisibility(View.VISIBLE);
            return true;
        }

        return false;
    }

    /**
     * A throwaway WebView is built and destroyed first, only on API 26 and above and only when a
     * WebView package exists. After that, the app locale is written into the resources
     * configuration. onConfigurationChanged is then called directly, so the main menu grid is
     * rebuilt in portrait. Called on every resume and every navigation.
     */
    public void correctLang()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    WebView.getCurrentWebViewPackage() != null)
            {
                WebView webView = new WebView(MainActivity.this);
                webView.destroy();
            }
        }
        catch (Exception e)
        {

        }

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = VirtualGymMainLoginActivity.getMyLocale();
        res.updateConfiguration(conf, dm);
        onConfigurationChanged(conf);
    }

    /**
     * In portrait, rebuilds the main menu's grid layout. When the current screen is not
     * MainMenuFragment, the cast throws and the catch ignores it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try
        {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                ((MainMenuFragment) currentFragment).configGridLayout();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Null leaves the requested orientation unchanged. Callers pass 1 or 0, which
     * setRequestedOrientation reads as ActivityInfo.SCREEN_ORIENTATION_PORTRAIT and
     * SCREEN_ORIENTATION_LANDSCAPE.
     */
    private void changeOrientation(Integer requestOrientation)
    {
        if(requestOrientation != null)
            setRequestedOrientation(requestOrientation);
    }

    /**
     * Back follows three cases: an inner screen is closed, a tab's root returns to the home tab,
     * and the home root sends the task to the background without finishing it.
     */
    @Override
    public void onBackPressed()
    {
        if(checkIfCanGoBack())
        {
            // Runs the listener that changeFragment installed on the back arrow. It calls the
            // screen's own goBackOperation, or closeCurrentFragment when the screen has none.
            imageViewGoBack.performClick();
        }
        else if(getCurrentFragIndex() > 0)
        {
            // Another tab is at its root, so the home tab (index 0) is reopened and checked in the
            // bottom menu.
            changeFragment(getSafeString(R.string.title_Home), false, null, 0, 1);
            if(MainBottomMenuFragment.mainBottomMenuFragment != null)
            {
                MainBottomMenuFragment.mainBottomMenuFragment.setCheckedIndex(0);
            }
        }
        else
        {
            moveTaskToBack(true);
        }
    }

    /**
     * Set by onNewIntent and read in onResume to skip the bottom-menu check.
     */
    boolean fromNewIntent = false;

    /**
     * setIntent is needed so that later getIntent() calls, including the first-commit notification
     * check, see the new extras instead of the launch intent's.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        fromNewIntent = true;
        super.onNewIntent(intent);
        setIntent(intent);

        // An updateNotification intent only refreshes the current screen, after 500 ms when
        // "delay" is set and at once otherwise. Any other intent is routed through
        // checkNotification.
        if(intent.getBooleanExtra("updateNotification", false)){
            long timeMS = 0;
            if(intent.getBooleanExtra("delay", false))
                timeMS = 500;

            new Handler().postDelayed(new Runnable(){ @Override public void run(){
                if(currentFragment instanceof VirtualGymListNotificationsFragment)
                    ((VirtualGymListNotificationsFragment)currentFragment).update();
                else if(currentFragment instanceof VirtualGymSendNewNotificationFragment)
                    ((VirtualGymSendNewNotificationFragment)currentFragment).updateFromNotification(false);
                else if(currentFragment instanceof VirtualGymCheckPtAvailability)
                    ((VirtualGymCheckPtAvailability)currentFragment).updateFromNotification();
                else if(currentFragment instanceof  VirtualGymScheduleFragment){
                    VirtualGymScheduleFragment fragment = (VirtualGymScheduleFragment)currentFragment;
                    // In calendar mode without the list view, the schedule jumps to the notified
                    // date first and then reloads; otherwise it reloads with a different first
                    // flag.
                    if(fragment.calendarView && !fragment.listView){
                        fragment.goToDate(intent.getStringExtra("dataToOpen"));
                        fragment.getAllAppointments(false, true, true, false);
                    }
                    else
                        fragment.getAllAppointments(true, true, true, false);
                }
                else if(currentFragment instanceof  VirtualGymScheduleDetailFragment)
                    ((VirtualGymScheduleDetailFragment)currentFragment).getAllDetailsOfNotificationBySubject(false);
            }}, timeMS);
        }else{
            // A null extras bundle makes containsKey throw inside checkNotification, where the
            // catch prints the error.
            checkNotification(intent.getExtras());
        }
    }

    /**
     * Parses the "notificationObject" JSON. It picks a target menu title from Type and the fields
     * present and stores the ids that target needs. Type 1 with a Url and type 11 act immediately
     * and return. Every other case maps the title to a bottom-menu index and navigates, but only
     * when the home stack exists.
     */
    private void checkNotification(Bundle b)
    {
        try
        {
            if(b.containsKey("notificationObject"))
            {
                JSONObject jsonObject = new JSONObject(b.getString("notificationObject"));
                String msg = "";
                // -1 when Type is absent, which leads to the plain alert branch if Message or
                // Title is non-empty.
                int type = -1;
                String title = "";
                String professor = "";

                if(jsonObject.has("Message"))
                    msg = jsonObject.getString("Message");
                if(jsonObject.has("Type"))
                    type = jsonObject.getInt("Type");

                if(jsonObject.has("Title"))
                    title = jsonObject.getString("Title");
                if(jsonObject.has("Professor"))
                    professor = jsonObject.getString("Professor");

                String titleToOpen = "";
                int idx = getCurrentFragIndex();

                // Tested before the next branch because both need data_tarefa; only payloads that
                // also carry fromConfirmSugestion go to the availability screen.
                if(type == 6 && jsonObject.has("data_tarefa") && jsonObject.has("fromConfirmSugestion"))
                {
                    messageToReadAppointments = jsonObject.getString("idTarefa");
                    // Stores data_tarefa in prefs under "messageToReadAppointments_" followed by
                    // idTarefa, for the schedule screen to read later.
                    prefs.edit().putString("messageToReadAppointments_" + messageToReadAppointments, jsonObject.getString("data_tarefa")).apply();
                    titleToOpen = MenuTitles.title_disp_pt;
                }
                else if(type == 6 && jsonObject.has("data_tarefa"))
                {
                    messageToReadAppointments = jsonObject.getString("idTarefa");
                    prefs.edit().putString("messageToReadAppointments_" + messageToReadAppointments, jsonObject.getString("data_tarefa")).apply();
                    titleToOpen = MenuTitles.title_marcacoes;
                }
                else if((type == 6 && !jsonObject.has("data_tarefa")) || type == 4)
                {
                    messageToRead = jsonObject.getString("IdFuncionariosMensagens");
                    if(jsonObject.has("fk_idFuncionarioMensagensAssunto"))
                        messageToReadAssunto = jsonObject.getString("fk_idFuncionarioMensagensAssunto");
                    titleToOpen = MenuTitles.title_Notifications;
                }
                else if(type == 9)
                {
                    idConteudosMedia = jsonObject.getString("idConteudosMedia");
                    titleToOpen = MenuTitles.title_Content;
                }
                else if(type == 1 && jsonObject.has("fk_idQuestionarios"))
                {
                    fk_idQuestionarios = jsonObject.getString("fk_idQuestionarios");
                    titleToOpen = MenuTitles.title_inquiries;
                }
                else if(type == 1) {
                    String url = jsonObject.getString("Url");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                    return;
                }
                else if(type == 10)
                {
                    fk_idFuncionariosAtividadesGrupo = jsonObject.getString("fk_idFuncionariosAtividadesGrupo");
                    data_atividade = jsonObject.getString("data_atividade");
                    Message = jsonObject.getString("Message");
                    titleToOpen = MenuTitles.title_Mapa_de_Aulas;
                }
                else if(type == 11)
                {
                    String title_reserva = jsonObject.getString("Title");
                    String message = jsonObject.getString("Message") + "\n\n" + jsonObject.getString("messageTextInside");

                    LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(this, title_reserva, message);
                    String data_reserva = jsonObject.getString("data_reserva");
                    String dataFimReserva = jsonObject.getString("dataFimReserva");
                    String fk_idGinasio = jsonObject.getString("fk_idGinasio");
                    String fk_idTiposReserva = jsonObject.getString("fk_idTiposReserva");

                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList<Integer> colors = new ArrayList<>();
                    ArrayList<View.OnClickListener> listener = new ArrayList<>();

                    labels.add(getSafeString(R.string.list_pt_reservations_8));
                    colors.add(R.drawable.custom_buttom_background_16);
                    listener.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            addGenericReservation(data_reserva, dataFimReserva, fk_idGinasio, fk_idTiposReserva);
                            dialog.hideDialog();
                        }
                    });

                    dialog._construct(this, title_reserva, message, null, null, getString(R.string.settings_fragment_4), null, 0, labels, colors, listener);
                    dialog.showDialog();
                    return;
                }
                else if(type == 7)
                {
                    Title = jsonObject.getString("Title");
                    Message = jsonObject.getString("Message");
                    titleToOpen = MenuTitles.title_disp_pt;
                }
                else if(!msg.equals("") || !title.equals(""))
                { showAlertDialogMessage(title, msg); }

                // Each menu entry whose title equals titleToOpen and whose fav value is not 9999
                // sets the index, and a later match overwrites an earlier one; menuToShowFav is
                // read in parallel with menuToShow. For example, titles ["Home","Notifications"]
                // with values [0,2] and titleToOpen Notifications give 2. With no match the index
                // stays 4.
                int indexToOpen = 4;
                for(int i = 0; i < MenuTitles.menuToShow.size(); i++){
                    String k = MenuTitles.menuToShow.get(i);
                    Integer v = MenuTitles.menuToShowFav.get(i);
                    if(v != 9999 && k.equals(titleToOpen))
                    {
                        indexToOpen = v;
                    }
                }

                // Navigation happens only after the home tab's stack exists, that is, after the
                // first screen has been pushed.
                if(fragmentsStack != null && fragmentsStack.containsKey(0))
                {
                    int currentStackSize = fragmentsStack.get(0).size();
                    int currentIndex = getCurrentFragIndex();

                    // When the index is still 4 and home is at its root, the target opens on the
                    // home tab with changeMainMenu true, which builds a fresh fragment from the
                    // title.
                    if(indexToOpen == 4 && currentStackSize == 1)
                    {
                        changeFragment(titleToOpen, true, null, 0, 1);
                        MainBottomMenuFragment.mainBottomMenuFragment.setCheckedIndex(0);
                    }
                    else
                    {
                        // Otherwise an index of 4 is treated as the home tab.
                        if(indexToOpen == 4)
                        {
                            indexToOpen = 0;
                        }

                        // Switches tabs only when needed. Index 0 reopens Home, and any other
                        // index opens the target title on that tab.
                        if(currentIndex != indexToOpen){
                            if(indexToOpen == 0)
                                changeFragment(getSafeString(R.string.title_Home), false, null, 0, 1);
                            else
                                changeFragment(titleToOpen, false, null, indexToOpen, 1);

                            MainBottomMenuFragment.mainBottomMenuFragment.setCheckedIndex(indexToOpen);
                        }

                        // For notifications: the list refreshes itself if current. An open
                        // conversation refreshes only when its subject matches
                        // messageToReadAssunto; otherwise a stacked list is refreshed, or the
                        // notifications are fetched statically when no list exists.
                        if (titleToOpen.equals(MenuTitles.title_Notifications)) {
                            if (currentFragment instanceof VirtualGymListNotificationsFragment) {
                                ((VirtualGymListNotificationsFragment) currentFragment).update();
                            } else if (currentFragment instanceof VirtualGymSendNewNotificationFragment) {
                                VirtualGymSendNewNotificationFragment fragment = ((VirtualGymSendNewNotificationFragment) currentFragment);
                                if (fragment.fk_idFuncionarioMensagensAssunto != null && messageToReadAssunto != null && messageToReadAssunto.equals(fragment.fk_idFuncionarioMensagensAssunto)) {
                                    fragment.updateFromNotification(false);
                                } else {
                                    Fragment frag = getClasseFragmentByName("VirtualGymListNotificationsFragment");

                                    if (frag != null) {
                                        ((VirtualGymListNotificationsFragment) frag).update();
                                    } else {
                                        VirtualGymListNotificationsFragment.getAllNotificationsForNotifications(this);
                                    }
                                }
                            } else {
                                VirtualGymListNotificationsFragment.getAllNotificationsForNotifications(this);
                            }
                        }
                        else if (titleToOpen.equals(MenuTitles.title_disp_pt))
                        {
                            if(currentFragment instanceof  VirtualGymCheckPtAvailability)
                            {
                                if(type == 7)
                                {
                                    ((VirtualGymCheckPtAvailability)currentFragment).showMessage();
                                    ((VirtualGymCheckPtAvailability)currentFragment).refresh();
                                }
                                else
                                {
                                    ((VirtualGymCheckPtAvailability)currentFragment).receiveData("{}");
                                }
                            }
                            else
                            {
                                // Casting null is allowed in Java, so the cast before the null
                                // check cannot throw when no stacked screen is found.
                                Fragment fragment = getClasseFragmentByName("VirtualGymCheckPtAvailability");
                                VirtualGymCheckPtAvailability vcp = (VirtualGymCheckPtAvailability)fragment;
                                if(fragment != null)
                                {
                                    if(type == 7)
                                    {
                                        vcp.showMessage();
                                        vcp.refresh();
                                    }
                                    else
                                    {
                                        vcp.receiveData("{}");
                                    }
                                }
                                else
                                {
                                    Fragment newFragment = new VirtualGymCheckPtAvailability();
                                    Bundle bundle = new Bundle();
                                    newFragment.setArguments(bundle);

                                    changeFragment(MenuTitles.title_disp_pt, false, newFragment);
                                }
                            }
                        }
                        else if (titleToOpen.equals(MenuTitles.title_marcacoes))
                        {
                            // An open schedule screen, or one found in any stack, jumps to the
                            // notified appointment; otherwise a new schedule screen is opened.
                            if(currentFragment instanceof VirtualGymScheduleFragment)
                            {
                                ((VirtualGymScheduleFragment) currentFragment).goToNotification();
                            }
                            else
                            {
                                Fragment frag = getClasseFragmentByName("VirtualGymScheduleFragment");
                                VirtualGymScheduleFragment frag3 = ((VirtualGymScheduleFragment) frag);

                                if(frag != null)
                                {
                                    frag3.goToNotification();
                                }
                                else
                                {
                                    Fragment newFragment = new VirtualGymScheduleFragment();
                                    Bundle bundle = new Bundle();
                                    newFragment.setArguments(bundle);

                                    changeFragment(MenuTitles.title_marcacoes, false, newFragment);
                                }
                            }
                        }
                        else
                        {
                            if (indexToOpen != 0 && fragmentsStack != null)
                            {
                                fragmentsStack.remove(indexToOpen);
                            }
                            dialogShowHear = false;
                            changeFragment(titleToOpen, (indexToOpen == 0), null, indexToOpen, 1);
                            MainBottomMenuFragment.mainBottomMenuFragment.setCheckedIndex(indexToOpen);
                        }
                    }

                    // Prevents a later onResume from hiding a progress dialog that a screen opened
                    // here may have started.
                    dialogShowHear = false;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Books a reservation from a type 11 notification. The progress dialog stays up until a reply
     * arrives. A reply's title and message are shown when message is non-empty, and a parse error
     * or HTTP failure shows the no-communication alert.
     */
    public void addGenericReservation(String data_reserva, String dataFimReserva, String fk_idGinasio, String fk_idTiposReserva)
    {
        customProgres.showProgress(this, getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("fk_numSocio", prefs.getString("numSocio",""));
            jsonObject.put("data_reserva", data_reserva);
            jsonObject.put("dataFimReserva", dataFimReserva);
            jsonObject.put("fk_idGinasio", fk_idGinasio);
            jsonObject.put("fk_idTiposReserva", fk_idTiposReserva);
            jsonObject.put("modoReserva", 1);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        StringEntity params = new StringEntity(jsonObject.toString(), "UTF-8");

        SharedPreferences preferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Uses the stored accessToken, or the literal "accessToken" when none is stored.
        RestClient.currentToken = preferences.getString("accessToken" , "accessToken");
        RestClient.postJson(this, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=addGenericReservation", params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonReply = "";
                try {
                    jsonReply = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonReply);
                    // The dialog depends only on message being non-empty; a missing key throws and
                    // leads to the no-communication alert.
                    final Integer allOk = Integer.parseInt(jsonObject.getString("successAddGenericReservation"));
                    final String title = jsonObject.getString("title");
                    final String message = jsonObject.getString("message");

                    if(!message.equals(""))
                        showAlertDialogMessage(title, message);
                    customProgres.hideProgress();
                }catch (Exception e) {
                    showAlertDialogMessage(getSafeString(R.string.no_comunication), getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            // Network or HTTP failure shows the no-communication alert and closes the progress
            // dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(getSafeString(R.string.no_comunication), getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    /**
     * The bottom menu is put into fragmentTabHost with replace and no tag, so the hide-by-tag loop
     * in changeFragment never hides it. Home is opened in runOnCommit, only after the menu's
     * transaction has run. Its index is null, and getCurrentFragIndex returns 0 because no current
     * fragment exists yet.
     */
    public void initMain()
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = new MainBottomMenuFragment();

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.runOnCommit(new Runnable()
        {
            @Override
            public void run()
            {
                changeFragment(getString(R.string.title_Home), false, new MainMenuFragment());
            }
        });
        fragmentTransaction.replace(R.id.fragmentTabHost, frag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * Shortcut that stays on the current tab (index null) and passes force 1, which requests
     * portrait.
     */
    public void changeFragment(String title, Boolean changeMainMenu, Fragment fragment)
    {
        changeFragment(title, changeMainMenu, fragment, null, 1);
    }

    /**
     * Resolves a screen from its title. The food-plan prompt and the exit title are handled first.
     * The NPS survey is then shown if configured, and the fragment is taken from the tab's stack
     * or built from the title. A WebView screen is swapped out when no WebView is available. Every
     * exception is swallowed, so a failure leaves the current screen in place.
     */
    public void changeFragment(String title, Boolean changeMainMenu, Fragment fragment, Integer index, Integer force) {
        try {
        // Asks whether to start the notified food plan, but only on a tab that already has a
        // stack. Both buttons clear foodplanToNotify before re-entering, so the second pass skips
        // this prompt. "Start" also sets the plan id and drops the tab's stack so that a fresh
        // screen is built.
        if (title.equals(MenuTitles.title_Plano_Alimentar) && LoginUtilities.foodplanToNotify != null && fragmentsStack.get(index) != null && !changeMainMenu) {
            final String finalTitle = title;
            final Fragment finalFragment = fragment;
            final Boolean finalChangeMainMenu = changeMainMenu;
            final Integer finalIndex = index;
            final Integer finalForce = force;

            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();
            ArrayList<View.OnClickListener> listener = new ArrayList<>();

            labels.add(getSafeString(R.string.start));
            labels.add(getSafeString(R.string.open_current));

            colors.add(R.drawable.custom_buttom_background_16);
            colors.add(R.drawable.solid_button_background_black);

            listener.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginUtilities.fk_idPlanoAlimentar = LoginUtilities.foodplanToNotify.getIdPlanoAlimentar();
                    LoginUtilities.foodplanToNotify = null;
                    if (fragmentsStack.containsKey(finalIndex))
                        fragmentsStack.remove(finalIndex);

                    changeFragment(finalTitle, finalChangeMainMenu, finalFragment, finalIndex, finalForce);
                    if (dialog != null)
                        dialog.hideDialog();
                }
            });

            listener.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginUtilities.foodplanToNotify = null;

                    changeFragment(finalTitle, finalChangeMainMenu, finalFragment, finalIndex, finalForce);
                    if (dialog != null)
                        dialog.hideDialog();
                }
            });

            dialog = new LayoutUtilities.CustomDialog(this, "", LoginUtilities.foodplanToNotify.message, labels, colors, listener);
            dialog.setNotDismissable();
            dialog.showDialog();
            return;
        }

        if (title.equals(MenuTitles.title_Sair)) {
            showExitDialog();
            return;
        }

        // Checked on every title-based navigation: the NPS survey opens whenever openNPSOnLogin is
        // 1 and all three NPS keys are stored.
        if (prefs.getInt("openNPSOnLogin", 0) == 1 && prefs.contains("idQuestionariosNPS") && prefs.contains("idTipoQuestionarioNPS") && prefs.contains("naoPodeIgnorar"))
            LayoutUtilities.showNPSInquiry(this, prefs.getInt("idQuestionariosNPS", -1), prefs.getInt("idTipoQuestionarioNPS", -1), prefs.getInt("naoPodeIgnorar", -1));

        if (fragment == null) {
            // Reuses the screen on top of the tab's stack. A null index never matches a key, so it
            // always builds from the title.
            if (fragmentsStack.containsKey(index) && !changeMainMenu) {
                fragment = fragmentsStack.get(index).peek();
            } else {
                fragment = getFragmentFromTitle(title, changeMainMenu, index);
            }

            // openTrainPlanBasic may set convertedTitle, such as the plan's description. It is
            // read once and cleared here, so it affects only this navigation.
            title = convertedTitle == null ? title : convertedTitle;
            convertedTitle = null;
        }

        if (fragment instanceof FragmentConfiguration) {
            FragmentConfiguration fr = (FragmentConfiguration) fragment;
            if (fr.getFragmentType() == 1 && !isWebViewAvaliable) {
                Fragment blabla = new CustomizedMessageFragment();
                Bundle g = new Bundle();
                g.putString("mensagem", "");
                g.putString("mensagemAux", getString(R.string.no_webview_message_aux));
                blabla.setArguments(g);
                fragment = blabla;
            }
        }

        // Nothing navigates when no fragment was resolved, for example for an unknown title or
        // while a plan prompt dialog is open.
        if (fragment != null)
            changeFragment(fragment, null, title, changeMainMenu, index, force);
    }catch (Exception e){}
    }

    /**
     * Builds a WebView and loads an empty page. On API 21 and above, a missing or empty provider
     * package name gives false, and any Throwable during creation also gives false.
     */
    public boolean isWebViewAvailable(Context context) {
        try {
            WebView webView = new WebView(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String currentWebViewPackage = null;
                if (WebView.getCurrentWebViewPackage() != null) {
                    currentWebViewPackage = WebView.getCurrentWebViewPackage().packageName;
                }
                if (currentWebViewPackage == null || currentWebViewPackage.isEmpty()) {
                    return false;
                }
            }
            webView.loadData("<html></html>", "text/html", "UTF-8");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Screen title replacement produced by openTrainPlanBasic and consumed by the title-based
     * changeFragment.
     */
    String convertedTitle = null;

    /**
     * True until the first commit's callback runs; that callback processes the launch notification
     * once.
     */
    boolean fistTime = true;
    /**
     * Shows fragment on tab index: it hides every tagged fragment, removes those in removeFrag,
     * adds the new fragment or shows the reused one, and commits. The fragment is then recorded as
     * current and pushed on its tab's stack. The header, orientation and bottom menu are updated
     * in runOnCommit, once the transaction has run.
     */
    public void changeFragment(Fragment fragment, ArrayList<Fragment> removeFrag, String title, Boolean changeMainMenu, Integer index, Integer force)
    {
        if(fragment == null)
        {
            return;
        }

        // Expanded graphs always request force 0, that is, landscape.
        if(fragment instanceof VirtualGymGraphsExpanded)
        {
            force = 0;
        }

        correctLang();

        // Screens that implement FragmentConfiguration choose their own soft-input mode; all
        // others pan.
        if(fragment instanceof FragmentConfiguration)
        {
            FragmentConfiguration fr = (FragmentConfiguration)fragment;

            int input = fr.getSoftInput();
            getWindow().setSoftInputMode(input);
        }
        else
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // Without an index, the screen joins the current tab, or tab 0 if reading the index fails.
        if(index == null)
        {
            try
            {
                index = getCurrentFragIndex();
            }
            catch (Exception e)
            {
                index = 0;
            }
        }

        // tag format: class name ## title ## bottom menu index
        String tag = fragment.getClass().getName() + "##" + title + "##" + index;
        // With a tag such as "…MainMenuFragment##Home##0", getCurrentFragIndex later returns 0 and
        // getCurrentFragTitle returns "Home".
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Hides every fragment that was given a tag, meaning every screen added here; the untagged
        // bottom-menu fragment stays visible.
        List<Fragment> currentFragments = fragmentManager.getFragments();
        for (Fragment currentFragment : currentFragments){
            if(currentFragment.getTag() != null)
                ft.hide(currentFragment);
        }

        // The popped screens are removed in the same transaction that shows their replacement, and
        // the caller's list is emptied afterwards.
        if(removeFrag != null)
        {
            for(Fragment frag : removeFrag)
            {
                ft.remove(frag);
            }
            removeFrag.clear();
        }

        // A reused fragment already has its tag and is only shown again, keeping the title and
        // index from when it was first added.
        if(fragment.getTag() == null)
            ft.add(R.id.container, fragment, tag);
        else
            ft.show(fragment);

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Copied into a local because the runnable needs a variable that is not reassigned.
            Integer finalForce1 = force;
            // commit() runs the transaction later, so this callback runs after currentFragment and
            // the stack have been updated below. That is why restoreActionBar and the casts here
            // see the new screen.
            ft.runOnCommit(new Runnable()
        {
            @Override
            public void run()
            {
                restoreActionBar(getCurrentFragTitle());
                changeOrientation(finalForce1);
                checkIfHasBottomMenu();

                try
                {
                    ((VirtualGymFiltersFragment)currentFragment).checkIfHideBottomBar();
                }
                catch (Exception e)
                {

                }

                // Screens that implement TitleAction make the title clickable; for all others the
                // cast throws and the listener is cleared.
                try
                {
                    final TitleAction titleAction = (TitleAction) currentFragment;
                    textViewTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            titleAction.performTitleAction();
                        }
                    });
                }
                catch (Exception e)
                {
                    textViewTitle.setOnClickListener(null);
                }

                try {
                    ((Updatable)currentFragment).updateAlways();
                } catch(Exception e) {}

                // On the first commit, the launch intent's extras are checked, or, if there are
                // none, the extras saved while login was pending, which are then cleared.
                if(fistTime)
                {
                    if(getIntent().getExtras() != null)
                    {
                        checkNotification(getIntent().getExtras());
                    }
                    else{
                        if(BelviDex.belviDex.savedExtras != null)
                        {
                            checkNotification(BelviDex.belviDex.savedExtras);
                            BelviDex.belviDex.savedExtras = null;
                        }
                    }

                    fistTime = false;
                }

                // Restarts the 3-second debounce so that the new screen's area is reported.
                sendUsageDateToServer();
            }
        });

        // When the manager is destroyed, nothing is committed and neither currentFragment nor the
        // stack change.
        if(getSupportFragmentManager() == null || getSupportFragmentManager().isDestroyed())
            return;

        ft.commit();
        currentFragment = fragment;
        checkIfNeedsShadow();

        // A screen that is shown again is not pushed a second time.
        if(!fragmentsStack.containsKey(index))
            fragmentsStack.put(index, new Stack<Fragment>());
        if(!fragmentsStack.get(index).contains(currentFragment))
            fragmentsStack.get(index).push(currentFragment);

        // checkIfCanGoBack also sets the arrow's visibility; when back is possible, the arrow
        // calls the screen's goBackOperation, or closeCurrentFragment if it has none.
        if(checkIfCanGoBack()) {
            setGoBackButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((CustomGoBackClass) currentFragment).goBackOperation();
                    } catch (Exception e) {
                        closeCurrentFragment(null, null);
                    }
                }
            });
        } else {
            imageViewGoBack.setVisibility(View.GONE);
        }
    }

    /**
     * The main background is first set to true. Each try then casts currentFragment to one screen
     * type, and a match sets it to false, except the training-plan summary, which passes its
     * hideFeito value. A non-matching cast throws and is skipped, so the last matching block
     * decides.
     */
    private void checkIfNeedsShadow()
    {
        try
        {
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymAddExerciseFragment fragment = (VirtualGymAddExerciseFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            // Null-checked here; in the other blocks a missing bottom menu makes the call throw,
            // and the catch skips it.
            VirtualGroupClassesDetailsFragment fragment = (VirtualGroupClassesDetailsFragment)currentFragment;
            if(MainBottomMenuFragment.mainBottomMenuFragment != null) {
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
            }
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymScheduleFragment fragment = (VirtualGymScheduleFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            NotificationMenuSettingsActivity fragment = (NotificationMenuSettingsActivity)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymFiltersSeeAllFragment fragment = (VirtualGymFiltersSeeAllFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymCreateTrainningPlanFragment fragment = (VirtualGymCreateTrainningPlanFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymTrainingDataActivity fragment = (VirtualGymTrainingDataActivity)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymInitFoodPlanStep1 fragment = (VirtualGymInitFoodPlanStep1)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymPhysicalEvaluationGraphFragment fragment = (VirtualGymPhysicalEvaluationGraphFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymTrainningPlanResumeFragment fragment = (VirtualGymTrainningPlanResumeFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(fragment.hideFeito);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymFoodPlanResumeFragment fragment = (VirtualGymFoodPlanResumeFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymSendNewNotificationFragment fragment = (VirtualGymSendNewNotificationFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymFiltersFragment fragment = (VirtualGymFiltersFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymEditClientData fragment = (VirtualGymEditClientData)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymGraphsExpanded fragment = (VirtualGymGraphsExpanded)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymExerciseEvolutionHistory fragment = (VirtualGymExerciseEvolutionHistory)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            NotificationMenuSettingsActivity fragment = (NotificationMenuSettingsActivity)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymInitFoodPlanStep1 fragment = (VirtualGymInitFoodPlanStep1)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymCheckPtAvailability fragment = (VirtualGymCheckPtAvailability)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymInitFoodPlanStep2 fragment = (VirtualGymInitFoodPlanStep2)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymInitTrainningPlanFragment fragment = (VirtualGymInitTrainningPlanFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymConfirmSession fragment = (VirtualGymConfirmSession)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymPhysicalEvaluationFragment fragment = (VirtualGymPhysicalEvaluationFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymFiltersFragment fragment = (VirtualGymFiltersFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            VirtualGymScheduleDetailFragment fragment = (VirtualGymScheduleDetailFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }

        try
        {
            // Matches only when the class map's inner screen is the gym reservations screen,
            // because the second cast must also succeed.
            VirtualGymOnlineReservActivity fragment2 = (VirtualGymOnlineReservActivity)currentFragment;
            VirtualGymGymReservationsFragment fragment = (VirtualGymGymReservationsFragment)fragment2.newFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Forwards data to the current screen if it implements Receiver; any other screen ignores it.
     */
    public void sendData(String data)
    {
        try
        {
            ((Receiver)currentFragment).receiveData(data);
        }
        catch (Exception e)
        {

        }
    }

    // metodo que se chama do outro fragment
    public void closeCurrentFragment(String data, FilterArrayList filterArrayList)
    {
        // Pops the visible screen off its tab and shows the one beneath, removing the popped
        // screen in the same transaction. When only the tab's root is left, it does nothing. The
        // arguments then pick the follow-up: a filter list calls filter(), "update" calls
        // update(), null does nothing more, and any other string is passed to receiveData.
        try
        {
            String title = getCurrentFragTitle();
            Integer index = getCurrentFragIndex();

            // The root of a tab is never closed, so back from a root is handled elsewhere.
            if(fragmentsStack.get(index).size() == 1)
            {
                return;
            }
            Fragment currentFrag= fragmentsStack.get(index).pop();
            Fragment fragment = fragmentsStack.get(index).peek();

            ArrayList<Fragment> frags = new ArrayList<>();
            frags.add(currentFrag);
            int newForce = 1;
            // Returning onto an expanded graph keeps landscape; every other screen requests
            // portrait.
            if(fragment instanceof VirtualGymGraphsExpanded)
            {
                newForce = 0;
            }

            changeFragment(fragment, frags, title, false, index, newForce);
            if(filterArrayList != null)
            {
                try
                {
                    ((Filtrable)currentFragment).filter();
                }
                catch (Exception e)
                {

                }
            }
            else if(data == null || data.equals("update"))
            {
                try
                {
                    if(data != null)
                        ((Updatable)currentFragment).update();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    ((Receiver)currentFragment).receiveData(data);
                }
                catch (Exception e)
                {

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Empties the current tab's stack, keeping the root only on the home tab, then shows a fresh
     * screen built from oldTitle under the label newTitle. For example, home [Menu, A, B] pops 2
     * and leaves [Menu], while tab 2 [X, Y] pops both before the new screen is pushed.
     */
    public void closeAllFragmentsAndReload(String oldTitle, String newTitle)
    {
        Integer index = getCurrentFragIndex();
        ArrayList<Fragment> frags = new ArrayList<>();

        int size = fragmentsStack.get(index).size();
        if(index == 0)
        {
            size = size - 1;
        }

        for(int i = 0; i < size; i++)
        {
            frags.add(fragmentsStack.get(getCurrentFragIndex()).pop());
        }

        Fragment newFragment = getFragmentFromTitle(oldTitle, false, index);
        changeFragment(newFragment, frags, newTitle, false, index, 1);
    }

    /**
     * Opens the last plan directly when one is known, passing its ids and notes as arguments and
     * its description as the header title. Otherwise it opens the plan chooser titled with the
     * training-plan title, or the history string when that title is null.
     */
    private Fragment openTrainPlanBasic()
    {
        Fragment frag = null;

        if (LoginUtilities.lastOpenPlan != null)
        {
            frag = new VirtualGymInitTrainningPlanFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("fk_idTipoPlanoTreino", LoginUtilities.lastOpenPlan.idTipoPlanoTreino);
            bundle.putInt("id_planoTreino", LoginUtilities.lastOpenPlan.id_planoTreino);
            bundle.putString("observacoes", LoginUtilities.lastOpenPlan.observacoes);
            bundle.putSerializable("trainingPlanInfo", LoginUtilities.lastOpenPlan);
            bundle.putString("observacoes", LoginUtilities.lastOpenPlan.observacoes);
            frag.setArguments(bundle);
            convertedTitle = LoginUtilities.lastOpenPlan.descricaoTipoPlano;
        }
        else
        {
            frag = new VirtualGymChooseTrainnigPlanFragment();
            if (MenuTitles.title_Plano_Treino != null)
                convertedTitle = MenuTitles.title_Plano_Treino;
            else
                convertedTitle = getSafeString(R.string.title_Historico);
        }

        return frag;
    }

    /**
     * Maps a menu title to a new screen. It returns null when a training or food plan prompt is
     * shown instead, or when no title matches.
     */
    private Fragment getFragmentFromTitle(String title, Boolean changeMainMenu, Integer index)
    {
        Fragment fragment = null;
        if(title.equals(MenuTitles.title_Plano_Treino)) {
            // When a new plan was notified, a non-dismissable dialog asks whether to start it.
            // Both buttons clear planToNotify and re-enter navigation on the home tab with
            // changeMainMenu true; "start" also makes the notified plan the last open one.
            if(LoginUtilities.planToNotify == null){
                fragment = openTrainPlanBasic();
            }
            else{
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();
                ArrayList<View.OnClickListener> listener = new ArrayList<>();

                labels.add(getSafeString(R.string.start));
                labels.add(getSafeString(R.string.open_current));

                colors.add(R.drawable.custom_buttom_background_16);
                colors.add(R.drawable.solid_button_background_black);

                listener.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoginUtilities.lastOpenPlan = LoginUtilities.planToNotify;
                        LoginUtilities.planToNotify = null;
                        changeFragment(MenuTitles.title_Plano_Treino, true, null, 0, 1);
                        if(dialog != null)
                            dialog.hideDialog();
                    }
                });

                listener.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoginUtilities.planToNotify = null;
                        changeFragment(MenuTitles.title_Plano_Treino, true, null, 0, 1);
                        if(dialog != null)
                            dialog.hideDialog();
                    }
                });

                dialog = new LayoutUtilities.CustomDialog(this, "", LoginUtilities.planToNotify.message, labels, colors, listener);
                dialog.setNotDismissable();
                dialog.showDialog();
            }
        }

        else if(title.equals(MenuTitles.title_marcacoes)) {
            fragment = new VirtualGymScheduleFragment();
        } else if(title.equals(MenuTitles.title_inquiries)) {
            fragment = new VirtualGymInquiryHistory();
        } else if(title.equals(MenuTitles.title_Notifications)) {
            fragment = new VirtualGymListNotificationsFragment();
        } else if(title.equals(MenuTitles.title_Mapa_de_Aulas)) {
            fragment = new VirtualGymOnlineReservActivity();
        } else if(title.equals(MenuTitles.title_Avaliacao_Fisica)) {
            fragment = new VirtualGymPhysicalEvaluationFragment();
        } else if(title.equals(MenuTitles.title_info_pt)) {
            fragment = new VirtualGymPTInfoActivity();
        } else if(title.equals(MenuTitles.title_disp_pt)) {
            fragment = new VirtualGymCheckPtAvailability();
        } else if(title.equals(MenuTitles.title_Lista_Suplementacao)) {
            fragment = new VirtualGymSupplementationNewActivity();
        }
        else if(title.equals(MenuTitles.title_Plano_Alimentar))
        {
            if(LoginUtilities.foodplanToNotify == null){
                // Step 2 needs all four stored food-plan values to be set; step 1 needs only the
                // plan id; otherwise the plan chooser opens.
                if(LoginUtilities.idHistoricoPlanoAlimentar != 0 && LoginUtilities.idTiposPlanoAlimentar != null && LoginUtilities.fk_idOpcoesRefeicoes != 0 && LoginUtilities.fk_idPlanoAlimentar != null && LoginUtilities.fk_idPlanoAlimentar != 0) {
                    fragment = new VirtualGymInitFoodPlanStep2();
                    Bundle bundle = new Bundle();
                    bundle.putInt("idPlanoAlimentar", LoginUtilities.fk_idPlanoAlimentar);
                    bundle.putInt("idTiposPlanoAlimentar", LoginUtilities.idTiposPlanoAlimentar);
                    bundle.putInt("idHistoricoPlanoAlimentar", LoginUtilities.idHistoricoPlanoAlimentar);
                    bundle.putInt("idOpcoesRefeicoes", LoginUtilities.fk_idOpcoesRefeicoes);
                    fragment.setArguments(bundle);
                }
                else if(LoginUtilities.fk_idPlanoAlimentar != null && LoginUtilities.fk_idPlanoAlimentar != 0){
                    fragment = new VirtualGymInitFoodPlanStep1();
                    Bundle bundle = new Bundle();
                    bundle.putInt("idPlanoAlimentar", LoginUtilities.fk_idPlanoAlimentar);
                    fragment.setArguments(bundle);
                }
                else
                {
                    fragment = new VirtualGymChooseFoodPlanFragment();
                }
            }
            else{
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();
                ArrayList<View.OnClickListener> listener = new ArrayList<>();

                labels.add(getSafeString(R.string.start));
                labels.add(getSafeString(R.string.open_current));

                colors.add(R.drawable.custom_buttom_background_16);
                colors.add(R.drawable.solid_button_background_black);

                // Both buttons clear foodplanToNotify and re-enter with the same changeMainMenu
                // and index this lookup was given.
                listener.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoginUtilities.fk_idPlanoAlimentar = LoginUtilities.foodplanToNotify.getIdPlanoAlimentar();
                        LoginUtilities.foodplanToNotify = null;
                        if(changeMainMenu)
                            changeFragment(MenuTitles.title_Plano_Alimentar, true, null, 0, 1);
                        else
                            changeFragment(MenuTitles.title_Plano_Alimentar, false, null, index, 1);
                        if(dialog != null)
                            dialog.hideDialog();
                    }
                });

                listener.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoginUtilities.foodplanToNotify = null;
                        if(changeMainMenu)
                            changeFragment(MenuTitles.title_Plano_Alimentar, true, null, 0, 1);
                        else
                            changeFragment(MenuTitles.title_Plano_Alimentar, false, null, index, 1);
                        if(dialog != null)
                            dialog.hideDialog();
                    }
                });

                dialog = new LayoutUtilities.CustomDialog(this, "", LoginUtilities.foodplanToNotify.message, labels, colors, listener);
                dialog.setNotDismissable();
                dialog.showDialog();
            }
        }
        else if(title.equals(MenuTitles.title_Lista_Compras)) {
            fragment = new VirtualGymChooseShoppingList();
        } else if(title.equals(MenuTitles.title_Metas)) {
            fragment = new VirtualGymGoalsActivity();
        } else if(title.equals(MenuTitles.title_Definições)) {
            fragment = new SettingsFragment();
        } else if(title.equals(MenuTitles.title_ShareApp)) {
            fragment = new VirtualGymShareApp();
        } else if(title.equals(MenuTitles.title_regists)) {
            fragment = new VirtualGymRegists();
        } else if(title.equals(MenuTitles.title_Content)) {
            fragment = new VirtualGymMultimediaContent();
        } else if(title.equals(getString(R.string.title_Home))) {
            // Home is compared against the string resource, not a MenuTitles value.
            fragment = new MainMenuFragment();
        } else if(MenuTitles.extraTitleLinks.containsKey(title)) {
            Bundle bundle = new Bundle();
            bundle.putString("url", MenuTitles.extraTitleLinks.get(title));
            fragment = new VirtualGymGenericWebViewFragment();
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    /**
     * True when the current tab holds more than one screen and the current screen is not an
     * exception. The training-plan summary is an exception only when fromFinalize is set, and the
     * food-plan summary always is. Any error gives false. It also shows or hides the back arrow to
     * match.
     */
    protected boolean checkIfCanGoBack()
    {
        List<Class> listExceptions = Arrays.asList(
                VirtualGymTrainningPlanResumeFragment.class,
                VirtualGymFoodPlanResumeFragment.class
        );

        boolean canGoBack;

        try
        {
            Integer index = getCurrentFragIndex();
            boolean isExeption = false;

            // the resume screens (training plan after finalizing, food plan) can't go back
            for(Class fragClass : listExceptions)
            {
                if(fragClass.getName().equals(currentFragment.getClass().getName()))
                {
                    if(fragClass.getName().equals("com.belvidex.Buganvilia.trainningplan.VirtualGymTrainningPlanResumeFragment") && VirtualGymTrainningPlanResumeFragment.fromFinalize)
                    {
                        isExeption = true;
                        break;
                    }
                    else if(fragClass.getName().equals("com.belvidex.Buganvilia.foodplan.VirtualGymFoodPlanResumeFragment"))
                    {
                        isExeption = true;
                        break;
                    }
                }
            }

            canGoBack = !isExeption && fragmentsStack.get(index).size() > 1;
        }
        catch (Exception e)
        {
            canGoBack = false;
        }

        imageViewGoBack.setVisibility(canGoBack ? View.VISIBLE : View.GONE);
        return canGoBack;
    }

    /**
     * Third "##" field of the current tag, such as 2 for "…##Plan##2". It is 0 when there is no
     * current screen, no tag, or no number.
     */
    public Integer getCurrentFragIndex() {
        Integer index = 0;

        try
        {
            index = Integer.parseInt(currentFragment.getTag().split("##")[2]);
        }
        catch (Exception e)
        {
        }

        return index;
    }

    /**
     * Second "##" field of the current tag, or "Home" when it cannot be read.
     */
    private String getCurrentFragTitle() {
        String title = "Home";

        try
        {
            title = currentFragment.getTag().split("##")[1];
        }
        catch (Exception e)
        {
        }

        return title;
    }

    /**
     * Replaces the arrow's listener and shows it; checkIfCanGoBack may hide it again on the next
     * navigation.
     */
    public void setGoBackButton(View.OnClickListener onClickListener)
    {
        imageViewGoBack.setOnClickListener(onClickListener);
        imageViewGoBack.setVisibility(View.VISIBLE);
    }

    /**
     * restoreActionBar removes all these buttons on every navigation, so screens add theirs after
     * their own changeFragment has committed.
     */
    public void setCustomBarButton(ImageView image, View.OnClickListener otherClickListener)
    {
        linearLayoutOtherOptions.addView(image);
        image.setOnClickListener(otherClickListener);
    }

    /**
     * Rebuilds the header for the current screen. It clears extra buttons, lets the
     * supplementation and expanded-graph screens add their own, and hides the support action bar.
     * It then shows either the main menu's user header or the regular title bar.
     */
    public void restoreActionBar(String title)
    {
        linearLayoutOtherOptions.removeAllViews();

        try
        {
            ((VirtualGymSupplementationNewActivity)currentFragment).setCustomBar();
        }
        catch (Exception e)
        {

        }

        try
        {
            ((VirtualGymGraphsExpanded)currentFragment).setCustomBar();
        }
        catch (Exception e)
        {

        }

        getSupportActionBar().hide();

        int id = R.id.container;
        Fragment containerFrame = getSupportFragmentManager().findFragmentById(id);

        Boolean isTypeMainMenu = false;

        try
        {
            // The main menu is detected by whether this cast succeeds.
            MainMenuFragment mainMenuFragment = (MainMenuFragment) currentFragment;
            isTypeMainMenu = true;
        }
        catch (Exception e)
        {

        }

        // On the main menu, the user header replaces the title bar, and the container overlaps it
        // with a 70 dp top margin instead of sitting below it.
        if(isTypeMainMenu)
        {
            if(MainBottomMenuFragment.mainBottomMenuFragment != null)
            {
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
            }
            boxShadow.setVisibility(View.GONE);
            relativeLayoutUserInfo.setVisibility(View.VISIBLE);
            relativeLayoutActionBar.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.relativeLayoutUserInfo);
            layoutParams.setMargins(0, LayoutUtilities.dp2px(this, 70),0,0);
            container.setLayoutParams(layoutParams);

            String numSocio = prefs.getString("numSocio", "");
            // Shows the first and last words of the stored name; "Ana Maria Silva" becomes "Ana
            // Silva". The default " - " splits into ["", "-"] and is shown as " -".
            String[] names = prefs.getString("nome", " - ").split(" ");
            String name = names[0];
            if(names.length > 1)
            {
                name = name + " " + names[names.length - 1];
            }
            textViewName.setText(name);

            Typeface font = ResourcesCompat.getFont(this, R.font.inter_bold);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            String aux = String.format(getString(R.string.client_number_label), " ");
            // When fk_idStatusClientes is "6" a different label is used. In both cases only the
            // appended number is spanned in bold.
            if(prefs.getString("fk_idStatusClientes", "1").equals("6")){
                aux = String.format(getString(R.string.client_number_label_2), " ");
            }
            ssb.append(aux);
            int currentLength = ssb.length();
            ssb.append((String.valueOf(numSocio)));

            ssb.setSpan(new CustomTypefaceSpan("", font), currentLength, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            textViewNumSocioLabel.setText(ssb);

            // The avatar, the name and the number label all open the client-data editor.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new VirtualGymEditClientData();
                    changeFragment(getString(R.string.title_activity_virtual_gym_edit), true, fragment);
                }
            };

            imageViewUser.setOnClickListener(listener);
            textViewName.setOnClickListener(listener);
            textViewNumSocioLabel.setOnClickListener(listener);

            // The cache signature comes from userFotoDateSignature, so Glide fetches the photo
            // again only when that stored value changes.
            String userPhotoURL = Constants.AMAZON_USER_IMAGES_URL + prefs.getString("numSocio", "0") + ".jpg";
            String keyAntCache = prefs.getString("userFotoDateSignature", "default");
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .circleCrop()
                    .signature(new ObjectKey(keyAntCache));
            LayoutUtilities.loadImageWithGlide(this, R.drawable.userhome, userPhotoURL, imageViewUser, requestOptions);

            imageViewSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeFragment(MenuTitles.title_Definições, true, null, 0, 1);
                }
            });

            // The QR icon and its separator appear only when the menu provides a QR code. Without
            // WebView support, the icon opens the message screen instead of the QR dialog.
            if(MenuTitles.hasQrCode)
            {
                linearLayoutSeparator.setVisibility(View.VISIBLE);
                imageViewQrCode.setVisibility(View.VISIBLE);
                imageViewQrCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!isWebViewAvaliable)
                        {
                            Fragment fg = new CustomizedMessageFragment();
                            Bundle b = new Bundle();
                            b.putString("mensagem", "");
                            b.putString("mensagemAux", getString(R.string.no_webview_message_aux));
                            fg.setArguments(b);

                            changeFragment("QrCode", false, fg);
                        }
                        else
                        {
                            CustomQRCodeDialog dialog = new CustomQRCodeDialog(MainActivity.this, MenuTitles.qrCodeLink);
                        }
                    }
                });
            }
            else
            {
                linearLayoutSeparator.setVisibility(View.GONE);
                imageViewQrCode.setVisibility(View.GONE);
            }
        }
        else
        {
            // On other screens the title bar is shown and the container is placed below it with no
            // margin.
            boxShadow.setVisibility(View.VISIBLE);
            relativeLayoutUserInfo.setVisibility(View.GONE);
            relativeLayoutActionBar.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.relativeLayoutActionBar);
            layoutParams.setMargins(0, 0,0,0);
            container.setLayoutParams(layoutParams);

            // Screens that implement TitleAction set the title and notification marker themselves;
            // otherwise the given title, or the tag's title when it is null, is shown plainly
            // without drawables or marker.
            try {
                ((TitleAction)currentFragment).performTitleUpdate(textViewTitle, viewNotifications);
            } catch (Exception e) {
                if(title == null) {
                    textViewTitle.setText(getCurrentFragTitle());
                } else {
                    textViewTitle.setText(title);
                }
                textViewTitle.setCompoundDrawables(null, null, null, null);
                viewNotifications.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only changes the header text; the next restoreActionBar resets it.
     */
    public void changeTitle(String title){
        textViewTitle.setText(title);
    }

    /**
     * Returns whatever text the header currently shows.
     */
    public String getTitleAux(){
        return textViewTitle.getText().toString();
    }

    /**
     * Stores the plan to open in static LoginUtilities fields, where the training-plan screens
     * read it.
     */
    public void setTrainningPlan(Integer fk_idTipoPlanoTreinoToOpen, Integer fk_idPlanoTreinoToOpen, String planoOpen,
                                 String observacoesToOpen, String planoTreinodata_registoToOpen, String idClientesHistoricoTreinosAtividadesGrupoToOpen)
    {
        LoginUtilities.fk_idTipoPlanoTreinoToOpen = fk_idTipoPlanoTreinoToOpen;
        LoginUtilities.fk_idPlanoTreinoToOpen = fk_idPlanoTreinoToOpen;
        LoginUtilities.planoOpen = planoOpen;
        LoginUtilities.observacoesToOpen = observacoesToOpen;
        LoginUtilities.planoTreinodata_registoToOpen = planoTreinodata_registoToOpen;
        LoginUtilities.idClientesHistoricoTreinosAtividadesGrupoToOpen = idClientesHistoricoTreinosAtividadesGrupoToOpen;
    }

    /**
     * An idPlanoAlimentar of 0 keeps the previously stored plan id; the other values are always
     * overwritten. getFragmentFromTitle uses these values to choose the food-plan step.
     */
    public void setFoodPlan(int idHistoricoPlanoAlimentar, Integer idTiposPlanoAlimentar, int fk_idOpcoesRefeicoes, int idPlanoAlimentar, String descricaoOpcao)
    {
        LoginUtilities.idHistoricoPlanoAlimentar = idHistoricoPlanoAlimentar;
        LoginUtilities.idTiposPlanoAlimentar = idTiposPlanoAlimentar;
        LoginUtilities.fk_idOpcoesRefeicoes = fk_idOpcoesRefeicoes;
        if(idPlanoAlimentar != 0)
            LoginUtilities.fk_idPlanoAlimentar = idPlanoAlimentar;
        LoginUtilities.descricaoOpcao = descricaoOpcao;
    }

    /**
     * Single-button dialog whose button has no action of its own.
     */
    public void showAlertDialogMessage(String title, String message)
    {
        new LayoutUtilities.CustomDialog(this, title, message).setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
    }

    /**
     * "Yes" logs out and keeps the password, the neutral button logs out and forgets it, and "No"
     * just closes the dialog.
     */
    private void showExitDialog(){
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.logout_dialog_title))
                .setMessage(getString(R.string.logout_dialog_message))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNeutralButton(getString(R.string.logout_forget_password), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logoutRemovingPassword();
                    }
                })
                .setNegativeButton(getString(R.string.no), null).show();
    }

    /**
     * Same as logoutWithoutRemovingPassword.
     */
    public void logout()
    {
        logoutWithoutRemovingPassword();
    }

    /**
     * Clears the shared plan list and the static instance, finishes this activity and opens the
     * login screen with CLEAR_TOP. The stored password is left in place.
     */
    public void logoutWithoutRemovingPassword()
    {
        planoTreino.removeSingletonInstance();
        MainActivity.instance = null;

        Intent local1 = new Intent(this.getApplicationContext(), VirtualGymMainLoginActivity.class);
        local1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(local1);
    }

    public void logoutRemovingPassword()
    {
        planoTreino.removeSingletonInstance();
        MainActivity.instance = null;

        // The only difference from logoutWithoutRemovingPassword: the stored password is removed
        // before the login screen opens.
        editorPrefs.remove("password").apply();

        Intent local1 = new Intent(this.getApplicationContext(), VirtualGymMainLoginActivity.class);
        local1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(local1);
    }

    /**
     * Returns "" instead of throwing when the resource lookup fails.
     */
    public String getSafeString(int stringId)
    {
        try
        {
            return getString(stringId);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Shows count badges in both the bottom menu and the main menu. Counts above 99 read "99+",
     * and 0 or less hides the badge. For example, 150 shows "99+" and 0 sets GONE. Each pair is
     * skipped when its views are null.
     */
    public static void updateGeneralNumber(Integer numTotal, LinearLayout linearLayoutContainer, TextView textViewNumero, LinearLayout linearLayoutContainerMainMenu, TextView textViewNumeroMainMenu)
    {
        String num = String.valueOf(numTotal);
        if(numTotal > 99)
        {
            num = "99+";
        }

        if(linearLayoutContainer!= null && textViewNumero != null && numTotal > 0)
        {
            linearLayoutContainer.setVisibility(View.VISIBLE);
            textViewNumero.setText(num);
        }
        else if (linearLayoutContainer != null)
        {
            linearLayoutContainer.setVisibility(View.GONE);
        }

        if(linearLayoutContainerMainMenu!= null && textViewNumeroMainMenu != null && numTotal > 0)
        {
            linearLayoutContainerMainMenu.setVisibility(View.VISIBLE);
            textViewNumeroMainMenu.setText(num);
        }
        else if (linearLayoutContainerMainMenu != null)
        {
            linearLayoutContainerMainMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Pushes all five static counters into both menus' badges.
     */
    public static void updateAllNums()
    {
        updateNumNotificacoes();
        updateNumQuestionario();
        updateNumTrainPlan();
        updateNumContents();
        updateNumFoodPlans();
    }

    public static void updateNumNotificacoes(){
        updateGeneralNumber(numNotificacoes, MainBottomMenuFragment.linearLayoutNotificacoes, MainBottomMenuFragment.textViewNotificacoes, MainMenuFragment.linearLayoutNotificacoes, MainMenuFragment.textViewNotificacoes);
    }

    public static void updateNumQuestionario(){
        updateGeneralNumber(numQuestionario, MainBottomMenuFragment.linearLayoutQuestionario, MainBottomMenuFragment.textViewQuestionario, MainMenuFragment.linearLayoutQuestionario, MainMenuFragment.textViewQuestionario);
    }

    public static void updateNumTrainPlan(){
        updateGeneralNumber(numTrainPlan, MainBottomMenuFragment.linearLayoutTrainPlan, MainBottomMenuFragment.textViewTrainPlan, MainMenuFragment.linearLayoutTrainPlan, MainMenuFragment.textViewTrainPlan);
    }

    public static void updateNumContents(){
        updateGeneralNumber(contents, MainBottomMenuFragment.linearLayoutContents, MainBottomMenuFragment.textViewContents, MainMenuFragment.linearLayoutContents, MainMenuFragment.textViewContents);
    }

    public static void updateNumFoodPlans(){
        updateGeneralNumber(foodPlans, MainBottomMenuFragment.linearLayoutFoodPlan, MainBottomMenuFragment.textViewFoodPlan, MainMenuFragment.linearLayoutFoodPlan, MainMenuFragment.textViewFoodPlan);
    }

    /**
     * Stores the given food-plan values, then drops step-1 screens from the current tab's stack.
     * Any error during the removal is swallowed.
     */
    public void removeFoodPlanFirstStep(Integer idHistoricoPlanoAlimentar_remove, Integer fk_idOpcoesRefeicoes_remove, Integer fk_idTipoPlanoAlimentar_remove)
    {
        LoginUtilities.idHistoricoPlanoAlimentar = idHistoricoPlanoAlimentar_remove;
        LoginUtilities.fk_idOpcoesRefeicoes = fk_idOpcoesRefeicoes_remove;
        LoginUtilities.idTiposPlanoAlimentar = fk_idTipoPlanoAlimentar_remove;

        try
        {
            Integer index = getCurrentFragIndex();
            Stack<Fragment> fragmentStack = fragmentsStack.get(index);

            for(Fragment frag : fragmentStack)
            {
                if(frag instanceof VirtualGymInitFoodPlanStep1)
                {
                    fragmentStack.remove(frag);
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Across all tabs, removes every other instance of fragment's class from the stacks, keeping
     * the given instance. Matches are collected first and removed afterwards, so no stack is
     * changed while it is being iterated.
     */
    public void removeAllFragmentsFromByName(Fragment fragment)
    {
        List<Fragment> toRemove = new ArrayList<>();
        for (Integer index : fragmentsStack.keySet())
        {
            Stack<Fragment> fragmentStack = fragmentsStack.get(index);
            toRemove.clear();
            if (fragmentStack != null)
            {
                for (Fragment frag : fragmentStack)
                {
                    if (frag != fragment && frag.getClass().toString().equals(fragment.getClass().toString()))
                    {
                        toRemove.add(frag);
                    }
                }
                for (Fragment frag : toRemove)
                {
                    fragmentStack.remove(frag);
                }
            }
        }
    }

    /**
     * Created on the thread that constructs the activity, so the report runnable runs on that
     * thread's looper.
     */
    final Handler handler = new Handler();
    /**
     * Starts true, so nothing is reported until the first onResume.
     */
    boolean paused = true;
    // reports the area the user is currently in
    final Runnable runnable = new Runnable(){
        // Picks the area from the current tab. With more than one screen on home it reads element
        // 1, the first screen opened from the menu; otherwise it reads the tab's root. The class
        // string is then matched by substring to an operation id. For example, home
        // [MainMenuFragment, VirtualGymScheduleFragment, …] gives SCHEDULE_ACCESS, and an
        // unmatched class gives GERAL_ACCESS.
        public void run() {
            if(!paused) {
                try {
                    Integer index = getCurrentFragIndex();
                    Stack<Fragment> fragmentStack = fragmentsStack.get(index);

                    Fragment auxFragment = null;
                    String classe = null;

                    if (fragmentStack.size() > 1 && index == 0) {
                        auxFragment = fragmentStack.get(1);
                        classe = auxFragment.getClass().toString();
                    } else if (fragmentStack.size() == 1 && index == 0) {
                        auxFragment = fragmentStack.get(0);
                        classe = auxFragment.getClass().toString();
                    } else if (fragmentStack.size() > 0) {
                        auxFragment = fragmentStack.get(0);
                        classe = auxFragment.getClass().toString();
                    }

                    Integer idoperacao = null;

                    if (classe != null) {
                        if (classe.contains("VirtualGymInitTrainningPlanFragment")) {
                            idoperacao = ConstantsNew.TRAINING_PLAN_ACCESS;
                        } else if (classe.contains("VirtualGymInitFoodPlanStep1") || classe.contains("VirtualGymInitFoodPlanStep2") || classe.contains("VirtualGymChooseFoodPlanFragment") || classe.contains("VirtualGymShoppingList") || classe.contains("VirtualGymSeeFoodPlanFragment")) {
                            idoperacao = ConstantsNew.FOOD_PLAN_ACCESS;
                        } else if (classe.contains("VirtualGymOnlineReservActivity")) {

                            // The class map reports only when its inner screen is the class list
                            // or the gym reservations screen; otherwise idoperacao stays null and
                            // the overload returns at once.
                            if (auxFragment instanceof VirtualGymOnlineReservActivity) {
                                VirtualGymOnlineReservActivity aux = ((VirtualGymOnlineReservActivity) auxFragment);
                                if (aux.newFragment instanceof VirtualGymListClassesActivity) {
                                    idoperacao = ConstantsNew.GROUP_CLASSES_ACCESS;
                                } else if (aux.newFragment instanceof VirtualGymGymReservationsFragment) {
                                    idoperacao = ConstantsNew.OTHER_RESERVES_ACCESS;
                                }
                            }
                        } else if (classe.contains("VirtualGymPhysicalEvaluationFragment")) {
                            idoperacao = ConstantsNew.PHYS_EVAL_ACCESS;
                        } else if (classe.contains("VirtualGymScheduleFragment")) {
                            idoperacao = ConstantsNew.SCHEDULE_ACCESS;
                        } else if (classe.contains("VirtualGymListNotificationsFragment")) {
                            idoperacao = ConstantsNew.NOTIFICATION_ACCESS;
                        } else {
                            idoperacao = ConstantsNew.GERAL_ACCESS;
                        }

                        sendUsageDateToServer(idoperacao);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}

/*
 * Runs the app's entry login screen in portrait. It first settles the UI language from, in order,
 * a language passed in the intent, the stored choice, the device language, or a picker dialog. It
 * then fills the static menu and week-day tables and starts a two-layer wave animation. Next it
 * requests a Firebase messaging token and, once that completes or fails, tries an automatic login
 * with credentials kept in the "com.virtualgym" preferences file. While the device is offline it
 * retries every 500 ms. On success it opens MainActivity, passes on any notification payload and
 * finishes itself, while the static automaticLoginDone flag stops later instances from repeating
 * the attempt.
 */
package com.belvidex.Buganvilia.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belvidex.Buganvilia.BelviDex;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.ConstantsNew;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.PreferencesHelper;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.LayoutRes.WaveView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Opens the two manual routes, login and registration, and also drives the automatic path
 * described above.
 */
public class VirtualGymMainLoginActivity extends AppCompatActivity {

    private Button buttonLogin;

    private Button buttonRegist;

    /**
     * Static, so it outlives this activity instance: once set, any later instance in the same
     * process skips automatic login entirely.
     */
    public static Boolean automaticLoginDone = false;

    private LayoutUtilities.CustomProgressDialog customProgres;
    Handler handler;
    private WaveView waveView;

    /**
     * SharedPreferences is used to save all relevant Data for the User
     */
    SharedPreferences prefs;

    private ImageView imageViewNoInternetIcon;
    private TextView textViewNoInternet;

    private View darkOverlay;

    /**
     * Must run after setContentView, since every findViewById here resolves against the inflated
     * main_login layout; onCreate keeps that order.
     */
    private void importAssets() {
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        buttonRegist = (Button) findViewById(R.id.buttonRegist);
        waveView = (WaveView) findViewById(R.id.wave_view);
        imageViewNoInternetIcon = (ImageView) findViewById(R.id.imageViewNoInternetIcon);
        textViewNoInternet = (TextView) findViewById(R.id.textViewNoInternet);
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // Same preferences file that saveLanguagePreference and onCreate write to, so the language
        // and credentials read later all come from one store.
        prefs = this.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE);
        darkOverlay = findViewById(R.id.darkOverlay);
    }

    Bundle intentExtras;

    private static Locale myLocale;

    /**
     * Maps the default locale string onto one of the three supported codes by substring, checked
     * in the order pt, en, es. For example "pt_BR" gives "pt_PT", "en_US" gives "en_GB" and
     * "es_MX" gives "es_ES". Anything else returns "undefined", which onCreate treats as "ask the
     * user".
     */
    public static String getDeviceLang() {

        String currentLangCountryCode = Locale.getDefault().toString();
        String deviceLang = "undefined";
        if (currentLangCountryCode.contains("pt")) {
            deviceLang = "pt_PT";
        } else {
            if (currentLangCountryCode.contains("en")) {
                deviceLang = "en_GB";
            } else {
                if (currentLangCountryCode.contains("es")) {
                    deviceLang = "es_ES";
                }
            }

        }
        return deviceLang;
    }

    /**
     * Returns myLocale when it is set; otherwise it builds a locale from getDeviceLang. For
     * example "es_ES" splits into two parts and gives Locale("es","ES"), while "undefined" has one
     * part and gives Locale("undefined").
     */
    public static Locale getMyLocale() {
        Locale locale = myLocale;
        if (locale == null) {
            String deviceLang = getDeviceLang();
            String lang = deviceLang.split("_").length == 2 ? deviceLang.split("_")[0] : deviceLang;
            String country = deviceLang.split("_").length == 2 ? deviceLang.split("_")[1] : deviceLang;
            locale = deviceLang.split("_").length == 2 ? new Locale(lang, country) : new Locale(lang);
        }
        return locale;
    }

    /**
     * Expects "lang_COUNTRY". A string without an underscore makes locTab[1] throw, and the empty
     * catch swallows it, so neither the default locale, the resources nor the saved preference
     * change. On success it changes both the JVM default and this activity's resources before
     * persisting.
     */
    private void setLocale(String localeString) {
        try {
            String[] locTab = localeString.split("_");
            String lang = locTab[0]; // "pt"
            String country = locTab[1]; // "PT"
            Locale locale = new Locale(lang, country);
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            saveLanguagePreference(localeString);
        } catch (Exception ex) {
        }
    }

    // Método para guardar a preferência de idioma
    private void saveLanguagePreference(String lang) {
        // A local prefs on the same file as the field, so onCreate later reads "choosenLang" from
        // what is written here; RestClient.lang is updated too so its requests follow the new
        // language.
        SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        prefs.edit().putString("choosenLang", lang).apply();
        RestClient.lang = lang;
    }

    // Método para atualizar os textos na UI com base no idioma selecionado
    private void updateUITexts() {
        // Texts already set do not refresh when the locale changes, so the picker calls this to
        // re-apply them from the new resources.
        buttonLogin.setText(R.string.main_login_3);
        buttonRegist.setText(R.string.main_login_4);
        TextView welcomeText = (TextView) findViewById(R.id.textViewOla);
        welcomeText.setText(R.string.ol_seja_bem_vindo);
    }

    // Método para criar uma lista de objetos Language
    private List<Language> getAvailableLanguages() {
        // List order is the order shown in the picker and the index the click handler uses to look
        // up the choice.
        List<Language> languages = new ArrayList<>();
        languages.add(new Language("Português", "pt_PT", R.drawable.pt));
        languages.add(new Language("English", "en_GB", R.drawable.en));
        languages.add(new Language("Español", "es_ES", R.drawable.es));
        return languages;
    }

    /**
     * Opened only from onCreate when nothing is stored and the device language is unsupported. The
     * dialog is non-cancelable, so the user must pick a row, and the click both applies the locale
     * and hides the dark overlay shown before opening.
     */
    private void showLanguageSelectionPopup() {
        List<Language> languages = getAvailableLanguages();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TransparentDialog);
        View view = getLayoutInflater().inflate(R.layout.language_selection_dialog, null);
        builder.setView(view);

        final ListView languageListView = view.findViewById(R.id.language_list);
        LanguageAdapter adapter = new LanguageAdapter(this, languages);
        languageListView.setAdapter(adapter);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        configureDialogWindow(dialog);

        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list handed to the adapter, so rows and Language
                // objects line up.
                Language selectedLanguage = languages.get(position);

                setLocale(selectedLanguage.getLanguageCode());
                updateUITexts();
                dialog.dismiss();
                darkOverlay.setVisibility(View.GONE);
            }
        });

        dialog.show();
    }

    private void configureDialogWindow(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Negative y moves the dialog 150 px up from where its gravity places it.
            params.y = -150;  // Ajusta a posição vertical do diálogo
            window.setAttributes(params);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Change to Portrait Mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set Layout
        setContentView(R.layout.main_login);

        // Import Assets
        importAssets();

        // Set Actionbar
        Objects.requireNonNull(getSupportActionBar()).hide();

        // GET LOGOUT MESSAGE AND LANG FROM INTENT
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            // A logout message from the caller is shown straight away on this screen.
            if (intentExtras.containsKey("logoutMessage")) {
                showAlertDialogMessage("", intentExtras.getString("logoutMessage"));
            }
        }
        if (intentExtras != null) {
            // Written before the stored value is read below, so a language passed in the intent
            // overrides any earlier choice.
            if (intentExtras.containsKey("lang")) {
                SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                prefs.edit().putString("choosenLang", intentExtras.getString("lang")).apply();
            }
        }

        String deviceLang = getDeviceLang();
        String lang = prefs.getString("choosenLang", null);

        // Example: a stored "en_GB" is applied directly. With nothing stored, a device in "fr_FR"
        // gives "undefined" and opens the picker, while "es_MX" gives "es_ES", which setLocale
        // applies and saves.
        if (lang != null) {
            setLocale(lang);
        } else {
            // Se não há preferência definida, verificar o idioma do dispositivo
            if (deviceLang.equals("undefined")) {
                darkOverlay.setVisibility(View.VISIBLE);
                showLanguageSelectionPopup();
            } else {
                setLocale(deviceLang);
            }
        }
        // Só inicialize o RestClient após definir o idioma
        RestClient.lang = prefs.getString("choosenLang", deviceLang);

        // Set Menu Titles and Week Days
        VirtualGymMainLoginActivity.getMenuTitles(getApplicationContext());

        // Runs after getMenuTitles; only the configuration's font scale is touched here.
        Configuration config = getResources().getConfiguration();
        adjustFontScale(config);

        // Set Buttons Text
        buttonLogin.setText(R.string.main_login_3);
        // Set here after the locale is applied so the buttons use the chosen language's strings.
        buttonRegist.setText(R.string.main_login_4);

        // Set Wellcome Text
        TextView textViewOla = findViewById(R.id.textViewOla);
        // Same reason as the buttons: the welcome text is read after the locale change.
        textViewOla.setText(R.string.ol_seja_bem_vindo);

// Verificação de modo de desenvolvedor
        int devel = Settings.System.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        // Reads the developer option that destroys activities as soon as they are left; a value of
        // 1 triggers the warning dialog, and the flow continues either way.
        if (Integer.valueOf(devel) == 1) {
            showAlertDialogMessage(
                    getString(R.string.warning),
                    String.format(getString(R.string.login_labels_15))
            );
        }

// Tamanho da tela
        DisplayMetrics dm = new DisplayMetrics();
        // Wave sizes are fractions of the screen. On a 1080x2000 screen the width becomes 1198.8
        // (1.11 times wider than the display) and the first wave gets 80 and 684 from the height.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float height = dm.heightPixels;
        float width = dm.widthPixels * 1.11F;

        WaveView.WaveData mostLeft = new WaveView.WaveData(width, 0.040f * height, 0.342f * height, 0,
                getResources().getColor(R.color.gymColorWaveColor1), getResources().getColor(R.color.gymColorWaveColor1), 1.0f, 5000, false);
        // Gradient orientation is set on each wave before it is added to the view.
        mostLeft.setGradientOrientation(1);

        WaveView.WaveData back = new WaveView.WaveData(width, 0.055f * height, 0.334f * height, 0,
                getResources().getColor(R.color.gymColorWaveColor2), getResources().getColor(R.color.gymColorWaveColor3), 1.0f, 5000, true);
        back.setGradientOrientation(1);

// Adicionar e iniciar a animação
        waveView.addWaveData(mostLeft);
        // Both layers are added before startAnimation, so they animate together from the first
        // frame.
        waveView.addWaveData(back);
        waveView.startAnimation();


        // SET LAYOUT
        setLayout();

        // The listener runs automaticLogin whether or not the token request succeeds; on failure
        // an empty token is stored first. A synchronous exception from getToken falls to the
        // catch, which logs in without storing a token.
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            String token = "";
                            if (task.isSuccessful()) {
                                token = task.getResult();
                            }
                            prefs.edit().putString("notificationToken", token).apply();

                            // AFTER TOKEN REQUEST, EXECUTE LOGIN
                            automaticLogin();
                        }
                    });
        } catch (Exception ignored) {
            // AFTER issues on TOKEN REQUEST, EXECUTE LOGIN
            automaticLogin();
        }

        // Called no matter how the login turns out, and without waiting for it.
        VirtualGymRegistLeadStep.getAllGyms();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the animation; onDestroy pauses it.
        waveView.resumeAnimation();

        Window window = this.getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Clearing translucency and enabling system bar drawing is needed for setStatusBarColor to
        // take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// finally change the color
        window.setStatusBarColor(Color.parseColor("#F5F5F5"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        waveView.pauseAnimation();
    }

    /**
     * Caps font scale at 1.0 and recomputes scaledDensity so text renders as at the default size.
     * For example, fontScale 1.3 becomes 1.0 and scaledDensity equals density. Scales at or below
     * 1.0 are left untouched.
     */
    public void adjustFontScale(Configuration configuration) {
        if (configuration.fontScale > 1.0f) {
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity=configuration.fontScale*metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }



    /**
     * When this activity is already running and receives a notification intent, the payload goes
     * to VirtualGymLoginActivity rather than being held for startApp.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("notificationObject")) {
                Intent intentLogin = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                intentLogin.putExtra("notificationObject", extras.getString("notificationObject"));
                startActivity(intentLogin);
            }
        }
    }

    private void setLayout() {
        // The manual routes only launch the next screen; this activity stays on the back stack.
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(getApplicationContext(),
                        VirtualGymLoginActivity.class);
                startActivity(myIntent);
            }
        });

        buttonRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(getApplicationContext(),
                        VirtualGymRegistActivity.class);
                startActivity(myIntent);
            }
        });
    }

    /**
     * Returns false when the connectivity service is missing or there is no active network, and
     * true only for a connected active network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(VirtualGymMainLoginActivity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    Runnable myRunnable;

    /**
     * Login automatically
     **/
    public void automaticLogin() {

        // Once set, every call returns immediately, including any retry still queued.
        if (automaticLoginDone) {
            return;
        }

        // Offline: hide the buttons, show the no-internet notice and call again in 500 ms. The
        // early return leaves automaticLoginDone false, so polling continues until a network
        // appears, with a new Handler and Runnable each round.
        if (!isNetworkAvailable()) {
            disableLogin();
            // ... coloca icon sem internet
            imageViewNoInternetIcon.setVisibility(View.VISIBLE);
            textViewNoInternet.setVisibility(View.VISIBLE);
            // Se não tem internet, não é possivel seguir automáticamente
            // Volta a tentar daí a 500ms
            handler = new Handler();
            myRunnable = new Runnable() {
                public void run() {
                    automaticLogin();
                }
            };
            handler.postDelayed(myRunnable, 500);
            return;
        } else {
            // Back online: the buttons and notice are restored before any credentials are checked.
            enableLogin();
            imageViewNoInternetIcon.setVisibility(View.GONE);
            textViewNoInternet.setVisibility(View.GONE);
        }

        // Automatic login requires a stored "nome", the helper's automatic-login setting and a
        // non-empty stored password; otherwise the user simply sees the buttons.
        PreferencesHelper prefHelper = new PreferencesHelper(this);

        // if name is not preset, it means that there is no data from
        // login!
        // Login required

        if (prefs.getString("nome", "").length() != 0
                && prefHelper.getBoolAutomaticLogin()) {
            if (prefs.getString("password", "").length() > 0) {
                // Buttons are hidden while the request is in flight and brought back by the error
                // and update callbacks.
                disableLogin();

                LoginUtilities.loginUser(this, prefs,
                        prefs.getString("username", ""),
                        prefs.getString("password", ""),
                        new LoginUtilities.LoginResult() {

                            @Override
                            public void success(String title, String message) {
                                // startApp finishes this activity, so the success path leaves the
                                // login screen for good.
                                startApp();
                            }

                            @Override
                            public void error(String title, String message) {
                                enableLogin();

                                // Show user Error!!
                                showAlertDialogMessage(title, message);
                            }

                            @Override
                            public void updateApp() {
                                enableLogin();

                                // The buttons are restored before the update prompt, so the user
                                // can still use the manual routes.
                                LoginUtilities.showUpdateMessage(VirtualGymMainLoginActivity.this);

                            }
                        });
            }
        }
        // Set once the attempt has been started, not when it ends, so after an error the user gets
        // the buttons back but no second automatic attempt.
        automaticLoginDone = true;
    }

    private void enableLogin() {
        buttonRegist.setVisibility(View.VISIBLE);
        buttonLogin.setVisibility(View.VISIBLE);
    }

    private void disableLogin() {
        // INVISIBLE keeps the buttons' layout space, so the screen does not shift while they are
        // hidden.
        buttonRegist.setVisibility(View.INVISIBLE);
        buttonLogin.setVisibility(View.INVISIBLE);
    }

    private void startApp() {
        // Passes on a notification payload from the launching intent, clears the task above
        // MainActivity, marks login as done on the shared BelviDex instance when it exists, and
        // finishes. Any exception is swallowed, leaving this screen in place.
        try {
            Intent myIntent = new Intent(getApplicationContext(),
                    MainActivity.class);
            if (intentExtras != null) {
                if (intentExtras.containsKey("notificationObject")) {
                    myIntent.putExtra("notificationObject", intentExtras.getString("notificationObject"));
                }
            }
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
            if (BelviDex.belviDex != null) {
                BelviDex.belviDex.loginDone = true;
            }
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * Custom Dialog for show errors or message to user
     *
     * @param header
     * @param message
     */
    private void showAlertDialogMessage(String header, String message) {
        // Single-button dialog whose negative label comes from resources and has no action
        // attached.
        new LayoutUtilities.CustomDialog(this, header, message)
                .setNegativeLabel(getString(R.string.settings_fragment_4), null)
                .showDialog();
    }

    /**
     * Static so it can run with just the application context. It sets the configuration locale to
     * myLocale, then rebuilds the global week-day tables and menu titles from the resulting
     * resources.
     */
    public static void getMenuTitles(Context context) {

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        // Read all Week Days
        String[] weekDays = context.getResources().getStringArray(R.array.days_list);
        // Fresh collections on each call, so repeated calls do not append duplicates.
        ConstantsNew.WEEK_DAYS = new ArrayList<>();
        ConstantsNew.WEEK_DAYS_ID = new HashMap<>();
        int i = -1;
        for (String day : weekDays) {
            ConstantsNew.WEEK_DAYS.add(day);
            // Post-increment makes indexes start at -1: the first day maps to -1, the second to 0
            // and the seventh to 5. A repeated name keeps only its last index.
            ConstantsNew.WEEK_DAYS_ID.put(day, i++);
        }


        MenuTitles.title_gamification = context
                .getString(R.string.title_gamification);
        MenuTitles.title_Plano_Treino = context
                .getString(R.string.title_Plano_Treino);
        MenuTitles.title_marcacoes = context.getString(R.string.title_marcacoes);
        MenuTitles.title_Metas = context.getString(R.string.title_Metas);
        MenuTitles.title_Notifications = context
                .getString(R.string.title_Notifications);
        MenuTitles.title_Avaliacao_Fisica = context
                .getString(R.string.title_Avaliacao_Fisica);
        MenuTitles.title_Mapa_de_Aulas = context
                .getString(R.string.title_Mapa_de_Aulas);
        MenuTitles.title_Mapa_de_Aulas_fav = context
                .getString(R.string.title_Mapa_de_Aulas_fav);
        MenuTitles.title_Lista_Suplementacao = context
                .getString(R.string.title_Lista_Suplementacao);
        MenuTitles.title_Plano_Alimentar = context
                .getString(R.string.title_Plano_Alimentar);
        MenuTitles.title_Lista_Compras = context
                .getString(R.string.title_Lista_Compras);
        MenuTitles.title_info_pt = context
                .getString(R.string.title_info_pt);
        MenuTitles.title_disp_pt = context
                .getString(R.string.title_disp_pt);
        MenuTitles.title_inquiries = context
                .getString(R.string.title_inquiries);
        MenuTitles.title_Definições = context
                .getString(R.string.title_Definições);
        MenuTitles.title_Sair = context.getString(R.string.title_Sair);
        MenuTitles.title_Content = context.getString(R.string.title_conteudos);

        // These three titles are literals rather than resources, so they stay the same in every
        // language.
        MenuTitles.title_Content_Fav = "Conteúdos Favoritos";

        // MENU TITLES
        MenuTitles.title_ShareApp = "Partilhar Aplicação";
        MenuTitles.title_regists = "Registos";
    }
}

/*
 * Static Android UI helpers grouped in one class: color and pixel conversions, sized compound
 * drawables, HTML-aware text setting, escape encoding, expand and collapse animations, URL
 * linkification, period overlap tests, Glide image loading, and several nested full-screen dialog
 * classes. Most dialog classes follow one order: create a Dialog with the full_screen_dialog
 * style, set its layout, look up views in importAssets, fill them in a setLayout variant, then
 * showDialog. CustomDialog is the general message dialog, and helpers here such as
 * showAlertDialogMessage, showAlertDialogMessageOneTime and the survey callbacks build on it. The
 * shared preferences file read here supplies the member number and access token and also remembers
 * which one-time messages were shown. CustomProgressDialog keeps a single static instance whose
 * showing flag blocks a second progress dialog until hideProgress runs.
 */
package com.belvidex.Buganvilia.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.belvidex.LayoutRes.OnSwipeTouchListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.foodplan.MealOption;
import com.belvidex.Buganvilia.foodplan.MealOptionItem;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.trainningplan.CategoriaExercicio;
import com.belvidex.Buganvilia.trainningplan.TrainPlanUtilities;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields or instance methods; every member is static or a static nested type, so
 * it works as a plain namespace.
 */
public class LayoutUtilities {

    /**
     * Matches a backslash, the letter u and exactly four hex digits, the form that
     * encodeToNonLossyAscii writes; group 1 captures the four digits for base-16 parsing.
     */
    private final static Pattern UNICODE_HEX_PATTERN = Pattern.compile("\\\\u([0-9A-Fa-f]{4})");
    /**
     * Matches a backslash followed by exactly three octal digits; group 1 captures them, and
     * decodeFromNonLossyAscii applies this as its second pass after the hex escapes are gone.
     */
    private final static Pattern UNICODE_OCT_PATTERN = Pattern.compile("\\\\([0-7]{3})");

    /**
     * Turns a CSS-style string into three channel ints, for example "rgb(12,200,7)" becomes {12,
     * 200, 7}. Any failure returns null instead of a partial array, so callers must check for null
     * before indexing; CustomExerciseDialog.setLayout does this and falls back to a fixed
     * drawable.
     */
    public static Integer[] getRGBParsed(String color) {
        Integer[] colors;
        try {
            colors = new Integer[3];
            // Only the literal prefix and the closing parenthesis are removed; the channel parts
            // are not trimmed, so "rgb(12, 200, 7)" yields " 200", which Integer.parseInt rejects,
            // and the whole result becomes null.
            color = color.replace("rgb(", "");
            color = color.replace(")", "");
            // Fewer than three parts makes the index below throw ArrayIndexOutOfBoundsException;
            // extra parts past the third are ignored.
            String[] colorsSplited = color.split(",");
            colors[0] = Integer.parseInt(colorsSplited[0]);
            colors[1] = Integer.parseInt(colorsSplited[1]);
            colors[2] = Integer.parseInt(colorsSplited[2]);
        } catch (Exception e) {
            // The catch covers a null input as well as parse and index errors, so every bad input
            // reaches this one null result.
            colors = null;
        }
        return colors;
    }

    /**
     * Fills the dynamic_vertical_label shape with the given ARGB color; CustomExerciseDialog uses
     * it to paint the vertical bar beside an exercise in its category color.
     */
    public static GradientDrawable getDynamicDrawable(Resources resources, Integer color) {
        // The cast requires that resource to inflate as a GradientDrawable, such as a shape
        // drawable; any other drawable type throws ClassCastException here.
        GradientDrawable gradientDrawable =
                (GradientDrawable) resources.getDrawable(R.drawable.dynamic_vertical_label);
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    /**
     * Maps any plan id onto one of 23 image names, "tp1" to "tp23", so plans cycle through a fixed
     * image set: id 5 gives "tp5", id 23 gives "tp23" and id 24 gives "tp1".
     */
    public static String getTrainingPlanImg(Integer idPlanoTreino) {
        String tpimagename = "tp1";
        try {
            int trainingPlans = 23;
            // A remainder of 0 happens for every multiple of 23, and the next line turns it into
            // 23 so no name "tp0" is produced; for example, 46 % 23 = 0 gives "tp23".
            int nPlano = idPlanoTreino % trainingPlans;
            // A null id fails on the unboxing in the modulo above; the catch keeps the default
            // "tp1".
            if (nPlano == 0) nPlano = trainingPlans;
            tpimagename = "tp" + nPlano;
        } catch (Exception e) {
            // silence
        }
        return tpimagename;
    }

    /**
     * Shows a close-only dialog at most once per key combination, with key2 as the title and key3
     * as the message. The combined key is stored with today's date in preferences, and each call
     * first purges other stored message keys whose date is 30 or more days old, so old records do
     * not build up.
     */
    public static void showAlertDialogMessageOneTime(Activity activity, String key1, String key2, String key3) {
        SharedPreferences sh = activity.getSharedPreferences("com.virtualgym", Activity.MODE_PRIVATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        String dateString = sdf.format(new Date());
        // All three parts go into the key, so changing any one of them, even the message text,
        // counts as a new message that will be shown again.
        String currentKey = "RESERVATION_MESSAGES" + "_" + key1 + "_" + key2 + "_" + key3;

        try {
            // getAll returns a snapshot map, so removing entries through the editor inside the
            // loop does not disturb this iteration.
            Map<String, ?> keys = sh.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                // The current key is skipped, so this call never purges its own record, and a
                // record only expires when a call for some other key runs the sweep.
                if (entry.getKey().contains("RESERVATION_MESSAGES_") && !entry.getKey().equals(currentKey)) {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, -30);
                    // A stored value that is not a string, or a string that does not parse as
                    // yyyy-MM-dd, throws; the outer catch then ends the whole sweep, leaving the
                    // later entries unchecked until the next call.
                    Date date = sdf.parse(sh.getString(entry.getKey(), ""));
                    // Stored dates parse to midnight and are compared with the current time minus
                    // 30 days; a record dated exactly 30 days ago has a midnight that lies before
                    // that cutoff, so it is removed.
                    if (date != null && date.getTime() <= c.getTime().getTime()) {
                        sh.edit().remove(entry.getKey()).apply();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The return comes after the sweep, so old records are purged even on calls that show
        // nothing.
        if (sh.contains(currentKey)) return;

        // The record is written before the dialog is created, so a failure while showing still
        // counts as shown and the message is not retried.
        sh.edit().putString(currentKey, dateString).apply();

        try {
            // The close button gets the settings_fragment_4 string and a null listener, which
            // CustomDialog.setLayout turns into a plain dismiss.
            new CustomDialog(activity, key2, key3).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null).showDialog();
        } catch (Exception e) {
            // silence
        }
    }

    /**
     * Resolves a dimension resource id to whole pixels for the current display density.
     */
    public static int getPixelsFromDimen(Context context, int value) {
        return context.getResources().getDimensionPixelSize(value);
    }

    /**
     * Reads the default display's metrics into a fresh DisplayMetrics each call and returns its
     * width in pixels.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Returns true only when the default locale's NumberFormat consumes the whole string: "12.5"
     * in an English locale stops at index 4, which equals the length, so it is true, while "12a"
     * stops at index 2 and is false.
     */
    public static boolean isNumeric(String str) {
        ParsePosition pos = new ParsePosition(0);
        // The parse result is discarded; the only output used is how far the ParsePosition
        // advanced.
        NumberFormat.getInstance().parse(str, pos);
        return str.length() == pos.getIndex();
    }

    /**
     * Sets the text exactly as given; no length or size processing happens here.
     */
    public static void setTextWithMaxSize(TextView myTextView, String text) {
        myTextView.setText(text);
    }

    /**
     * Defaults isHtmlCheck to true, so detected markup is rendered and tinted in the view's
     * current text color.
     */
    public static void setTextViewTextAndCheckIfHTML(TextView textView, String text) {
        setTextViewTextAndCheckIfHTML(textView, text, true);
    }

    /**
     * Chooses among three render paths: no markup shows the text with only &lt; and &gt;
     * unescaped; markup with isHtmlCheck parses it as HTML and tints the whole result; markup
     * without isHtmlCheck unescapes first and then parses, which is the path CustomDialog uses.
     */
    public static void setTextViewTextAndCheckIfHTML(TextView textView, String text, Boolean isHtmlCheck) {
        // Detects an opening tag from the listed set, with or without attributes, or any closing
        // tag; "a <b>x</b>" matches, while "5 < 6" does not, because a tag name must follow the
        // bracket.
        String regexStr = "<\\s*(p|div|span|b|i|u|strong|em|br|hr|a|ul|ol|li|h[1-6])\\b[^>]*>|</\\s*\\w+\\s*>";
        Pattern pattern = Pattern.compile(regexStr, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        // find looks for a single occurrence anywhere, so one tag is enough to send the whole
        // string through the HTML parser.
        boolean containHTML = matcher.find();
        if (containHTML) {
            if (isHtmlCheck) {
                try {
                    // The spanned HTML result is copied into a mutable SpannableString so an extra
                    // span can be added to it.
                    Spannable text2 = new SpannableString(Html.fromHtml(text));
                    // A span over the full range paints all the parsed text in the color the view
                    // currently has, so the rendered text takes on the view's style color.
                    text2.setSpan(new ForegroundColorSpan(textView.getCurrentTextColor()), 0, text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(text2);
                } catch (Exception e) {
                    // The fallback skips the color span and, like the non-check path, unescapes
                    // angle brackets before parsing.
                    textView.setText(Html.fromHtml(convertSpecialCases(text)));
                }
            } else {
                // Unescaping before parsing turns escaped markup into real markup:
                // "&lt;b&gt;hi&lt;/b&gt;" is rendered as bold "hi" rather than shown literally.
                textView.setText(Html.fromHtml(convertSpecialCases(text)));
            }
        } else {
            // With no tags found the text is shown plain, for example "a &lt; b" appears as "a <
            // b"; other entities such as &amp; stay as written.
            textView.setText(convertSpecialCases(text));
        }
    }

    /**
     * Replaces only these two entities, leaving every other escape untouched.
     */
    private static String convertSpecialCases(String text) {
        text = text.replace("&lt;", "<");
        text = text.replace("&gt;", ">");
        return text;
    }

    /**
     * Uses a fixed size of 36 pixels, which is not scaled by density; callers wanting
     * density-independent sizes pass a dp2px result to the four-argument overload.
     */
    public static void setLeftDrawable(Context context, TextView textView, int id) {
        setLeftDrawable(context, textView, id, 36);
    }

    /**
     * Unlike the other drawable setters, this one also stores the resource id as the view's tag,
     * replacing any tag already set, so code can later read which icon is showing.
     */
    public static void setLeftDrawable(Context context, TextView textView, int id, int size) {
        textView.setTag(id);
        Drawable dr = context.getResources().getDrawable(id);
        // ScaleDrawable.getDrawable returns the wrapped drawable itself, so the size that shows on
        // screen comes from setBounds on the next line.
        Drawable drawable = new ScaleDrawable(dr, 0, size, size).getDrawable();
        // setCompoundDrawables uses the drawable's current bounds rather than its intrinsic size,
        // so bounds must be set first or the icon can draw with zero size; the size is in raw
        // pixels.
        drawable.setBounds(0, 0, (int) (size), (int) (size));
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Places the icon on the right and clears the left, top and bottom drawables, with the same
     * pixel-bounds rule as setLeftDrawable.
     */
    public static void setRightDrawable(Context context, TextView textView, int id, int size) {
        Drawable dr = context.getResources().getDrawable(id);
        Drawable drawable = new ScaleDrawable(dr, 0, size, size).getDrawable();
        drawable.setBounds(0, 0, (int) (size), (int) (size));
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Button overload of the right-side setter; it works the same way and replaces all four
     * compound drawables.
     */
    public static void setRightDrawable(Context context, Button button, int id, int size) {
        Drawable dr = context.getResources().getDrawable(id);
        Drawable drawable = new ScaleDrawable(dr, 0, size, size).getDrawable();
        drawable.setBounds(0, 0, (int) (size), (int) (size));
        button.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Sets both side icons to one pixel size while clearing top and bottom.
     */
    public static void setLeftAndRightDrawable(Context context, TextView textView, int idLeft, int idRight, int size) {
        Drawable dr = context.getResources().getDrawable(idLeft);
        Drawable drawable0 = new ScaleDrawable(dr, 0, size, size).getDrawable();
        drawable0.setBounds(0, 0, (int) (size), (int) (size));
        Drawable dr2 = context.getResources().getDrawable(idRight);
        Drawable drawable1 = new ScaleDrawable(dr2, 0, size, size).getDrawable();
        drawable1.setBounds(0, 0, (int) (size), (int) (size));
        textView.setCompoundDrawables(drawable0, null, drawable1, null);
    }

    /**
     * Lets the two sides differ in size, for example 24 pixels on the left and 16 on the right;
     * each size becomes both the width and the height of its icon.
     */
    public static void setLeftAndRightDrawable(Context context, TextView textView, int idLeft, int idRight, int sizeLeft, int sizeRight) {
        Drawable dr = context.getResources().getDrawable(idLeft);
        Drawable drawable0 = new ScaleDrawable(dr, 0, sizeLeft, sizeLeft).getDrawable();
        drawable0.setBounds(0, 0, (int) (sizeLeft), (int) (sizeLeft));
        Drawable dr2 = context.getResources().getDrawable(idRight);
        Drawable drawable1 = new ScaleDrawable(dr2, 0, sizeRight, sizeRight).getDrawable();
        drawable1.setBounds(0, 0, (int) (sizeRight), (int) (sizeRight));
        textView.setCompoundDrawables(drawable0, null, drawable1, null);
    }

    /**
     * Button overload of setLeftDrawable; unlike the TextView overload it does not set the view's
     * tag.
     */
    public static void setLeftDrawable(Context context, Button button, int id, int size) {
        Drawable dr = context.getResources().getDrawable(id);
        Drawable drawable = new ScaleDrawable(dr, 0, size, size).getDrawable();
        drawable.setBounds(0, 0, (int) (size), (int) (size));
        button.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Converts density-independent pixels to pixels with half-up rounding: 15 dp at density 2.75
     * gives 41.25 + 0.5 = 41.75, which truncates to 41.
     */
    public static int dp2px(Context context, int dp) {
        if (context != null) {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values
            // instead of always rounding down.
            return (int) (dp * scale + 0.5f);
        } else {
            // Without a context, the value passes through unscaled, as if the density were 1.
            return dp;
        }
    }

    /**
     * Reverse of dp2px with the same half-up rounding: 41 px at density 2.75 gives 14.9 + 0.5 =
     * 15.4, so 15 dp; unlike dp2px it needs a non-null context.
     */
    public static int px2dp(Context context, int px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        float coef = 0.5f;
        int dpi = (int) (px / (scale) + coef);
        return dpi;
    }

    /**
     * Shortest path to a title-and-message dialog with one close button; CustomDialog.showDialog
     * skips the show when the activity is finishing or destroyed.
     */
    public static void showAlertDialogMessage(Activity activity, String title, String message) {
        new CustomDialog(activity, title, message).setNegativeLabel(activity.getString(R.string.settings_fragment_4), null).showDialog();
    }

    /**
     * Pads a text view evenly left and right so its measured width reaches a target given in dp.
     * For example, a 100 dp target at density 2 is 200 px; if the text measures 150 px, each side
     * gets (200 - 150) / 2 = 25 px.
     */
    public static void setDynamicPaddingWidthFixedWidth(Context context, TextView textView, int sizeNeeded) {
        int padding_up = textView.getPaddingTop();
        int padding_down = textView.getPaddingBottom();
        // Side padding is cleared before measuring so the measured width reflects only the
        // content, not padding left from an earlier call.
        textView.setPadding(0, padding_up, 0, padding_down);
        // measure(0, 0) passes an UNSPECIFIED spec with size 0, so the view reports its natural
        // single-line width regardless of its parent.
        textView.measure(0, 0); //must call measure!
        int textViewWidth = textView.getMeasuredWidth();

        // Integer division drops an odd leftover pixel, so the total can fall one pixel short of
        // the target; top and bottom padding are restored unchanged below.
        int neededPaddingToAdd = (dp2px(context, sizeNeeded) - textViewWidth) / 2;

        textView.setPadding(neededPaddingToAdd, padding_up, neededPaddingToAdd, padding_down);
    }


    /**
     * Opens a full-screen survey page in a WebView inside an AlertDialog. The page reports back
     * through console messages of the form "code##text"; the back-side button only dismisses,
     * while the ignore button and the back key post the survey id to the server and dismiss on
     * success. hideNotNow equal to 1 hides the not-now row.
     */
    public static void showNPSInquiry(final Activity activity, final int idQuestionariosNPS, int idTipoQuestionario, final int hideNotNow) {
        // From API 26 on, a null current WebView package means no WebView provider is available,
        // so the method returns before inflating a layout that contains a WebView.
        if (Build.VERSION.SDK_INT >= 26 && WebView.getCurrentWebViewPackage() == null) {
            return;
        }

        final SharedPreferences sh = activity.getSharedPreferences("com.virtualgym", Activity.MODE_PRIVATE);

        // Builds a path-style URL from preferences: member number, the fixed segment "c", type id,
        // survey id, the constant segments 6 and 1, then the access token; missing preference
        // values become empty segments.
        StringBuilder urlBuilder = new StringBuilder(ConstantsNew.URL_INQUIRY);
        urlBuilder.append(sh.getString("numSocio", "")).append("/");
        urlBuilder.append("c").append("/");
        urlBuilder.append(idTipoQuestionario).append("/");
        urlBuilder.append(idQuestionariosNPS).append("/");
        urlBuilder.append(6).append("/");
        urlBuilder.append(1).append("/");
        urlBuilder.append(sh.getString("accessToken", ""));
        final String url = String.valueOf(urlBuilder);

        // Reads the full display size; its height is used below as the minimum height of the first
        // layout.
        Display dis = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        dis.getSize(size);
        final int screenWidth = size.x;
        final int screenHeight = size.y;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogLayout = inflater.inflate(R.layout.nps_inquiry, null);

        LinearLayout linearLayoutButtonNotNow = dialogLayout.findViewById(R.id.linearLayoutButtonNotNow);
        // Only the value 1 hides the not-now row; any other value shows it.
        if (hideNotNow == 1)
            linearLayoutButtonNotNow.setVisibility(View.GONE);
        else
            linearLayoutButtonNotNow.setVisibility(View.VISIBLE);

        dialogLayout.setFocusable(true);

        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        // Window features can be requested only before the dialog's content is installed, which
        // for an AlertDialog happens on the first show, so this call must stay before show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_event);
        // Showing first and then adjusting the window lets the dim settings apply to the live
        // window; a dim amount of 0.9 makes the content behind nearly black.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.9f);
        }

        final LinearLayout linearLayoutFirst = dialogLayout.findViewById(R.id.linearLayoutFirst);
        // A minimum height equal to the screen height makes the dialog content fill the screen
        // even when the page is short.
        linearLayoutFirst.setMinimumHeight(screenHeight);

        final WebView webView = (WebView) dialogLayout.findViewById(R.id.webView);

        final EditText editText = (EditText) dialogLayout.findViewById(R.id.editText);
        // The edit text stays hidden; the console handler uses it only as a focus target when it
        // asks for the soft keyboard.
        editText.setVisibility(View.GONE);

        // The WebView stays hidden until onPageFinished, so the transparent dialog does not show
        // an empty frame while the page loads.
        webView.setVisibility(View.GONE);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        // Caching is off so each opening fetches the survey page fresh; JavaScript is required
        // because the page talks back through console messages.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));

        // The client keeps all navigation inside this WebView and reveals it once a page has
        // loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps link taps inside the dialog
                // instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView viewWeb, String url) {
                // This runs for every page load, including later in-page navigations, but making
                // an already visible view visible again has no effect.
                webView.setVisibility(View.VISIBLE);
            }
        });

        // Console output is the channel back from the page: a message "1##Thanks" has code 1, so
        // it shows "Thanks", clears the stored survey ids and closes; code 2 shows the text and
        // leaves the survey open.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                try {
                    // Messages without exactly one "##" separator split into some other number of
                    // parts and are ignored.
                    String[] responseArray = cm.message().split("##");
                    if (responseArray.length == 2) {
                        String message = responseArray[1];
                        if (cm.message().equals("openKeyboardAndroid")) {
                            try {
                                editText.requestFocus();
                                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            } catch (Exception e) {
                                // silence
                            }
                        }
                        // Codes 0 and 1 both end the survey; a code that is not an integer throws
                        // NumberFormatException, which the outer catch swallows, so nothing
                        // happens.
                        if (Integer.parseInt(responseArray[0]) == 1 || Integer.parseInt(responseArray[0]) == 0) {
                            // The activity must be a MainActivity; otherwise the cast throws, the
                            // catch swallows it, and neither the dialog nor the cleanup below
                            // runs.
                            new CustomDialog(activity, "", message).setNegativeLabel(((MainActivity) activity).getSafeString(R.string.settings_fragment_4), null).showDialog();
                            // Both stored survey keys are removed here, whereas the ignore button
                            // below removes only idQuestionariosNPS.
                            sh.edit().remove("idQuestionariosNPS").apply();
                            sh.edit().remove("idTipoQuestionarioNPS").apply();
                            dialog.dismiss();
                        } else {
                            new CustomDialog(activity, "", message).setNegativeLabel(((MainActivity) activity).getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    }
                } catch (Exception e) {
                    // silence
                }
                // Returning true marks every console message as handled, including ones that do
                // not match the format.
                return true;
            }
        });

        // new Handler() binds to the calling thread's looper, so this method must run on a thread
        // with a looper, normally the main thread; the load is posted so it runs after the current
        // UI pass and the dialog show.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });

        TextView buttonClose = dialogLayout.findViewById(R.id.textViewBack);
        // Dismisses without telling the server, so the stored survey id stays in preferences,
        // unlike the ignore button.
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final TextView buttonCloseFinal = dialogLayout.findViewById(R.id.textViewIgnore);

        // Routes the back key to the ignore button, so backing out of the survey counts as
        // ignoring it.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Only the key-up event clicks the button, so a single back press fires one server
                // call rather than two; MotionEvent.ACTION_UP and KeyEvent.ACTION_UP share the
                // value 1.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == MotionEvent.ACTION_UP) {
                    buttonCloseFinal.performClick();
                }
                // Returning true for both down and up back events consumes them, so the dialog's
                // default cancel-on-back does not also run.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // Ignoring removes the survey id locally and posts it to the inquiries endpoint; the
        // dialog closes only when the response reports success, and a network failure leaves it
        // open.
        buttonCloseFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is removed before the request is sent, so it is gone locally even if the
                // request fails.
                sh.edit().remove("idQuestionariosNPS").apply();
                JSONObject obj = new JSONObject();

                try {
                    obj.put("fk_idQuestionarios", idQuestionariosNPS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StringEntity entity = new StringEntity(obj.toString(), "UTF-8");
                // The static token on RestClient is refreshed from preferences right before the
                // post, since postJson reads it from there.
                RestClient.currentToken = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                // The payload is a JSON object with the single field fk_idQuestionarios, sent as a
                // UTF-8 string entity.
                RestClient.postJson(activity.getApplicationContext(), Constants.BASE_URL, "apiInquiries.php?method=ignoreNPSInquiryNotification", entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        String str = new String(bytes, StandardCharsets.UTF_8);
                        // A body that is not JSON, or one without the success field, throws
                        // JSONException; the catch only prints it, so the dialog stays open and no
                        // message appears.
                        try {
                            JSONObject obj = new JSONObject(str);
                            int is_success = obj.getInt("successignoreNPSInquiryNotification");

                            // Any value other than 1 leaves the dialog open.
                            if (is_success == 1) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    // silence
                                }
                            }

                            // A non-empty server message is shown whether or not the ignore
                            // succeeded, with an empty title when the response has none.
                            if (obj.has("message") && !obj.getString("message").equals("")) {
                                String title = "";
                                if (obj.has("title"))
                                    title = obj.getString("title");

                                showAlertDialogMessage(activity, title, obj.getString("message"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }

                });

            }
        });
    }

    public static String encodeToNonLossyAscii(String original) {
        // Text that is already pure ASCII is returned unchanged, skipping the character loop.
        boolean isPureAscii = StandardCharsets.US_ASCII.newEncoder().canEncode(original);
        if (isPureAscii) return original;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < original.length(); i++) {
            char c1 = original.charAt(i);
            // Characters from 128 to 255 are copied as they are, so the result can still contain
            // non-ASCII characters.
            if (c1 < 128) sb.append(c1);
            else if (c1 < 256) sb.append(c1);
            else {
                // Works on UTF-16 code units, so a character outside the Basic Multilingual Plane,
                // such as an emoji, becomes two escapes, one for each surrogate half, which
                // decoding joins back together.
                String hex = String.format("%04x", (int) c1);
                sb.append("\\u");
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    public static String decodeFromNonLossyAscii(String original) {
        Matcher m = UNICODE_HEX_PATTERN.matcher(original);
        StringBuffer sb2 = new StringBuffer(original.length());
        // appendReplacement copies the text between matches and then the decoded character, and
        // appendTail adds the rest after the last match; the buffer is sized to the input length
        // because decoding only shortens the text.
        while (m.find()) {
            int ch = Integer.parseInt(m.group(1), 16);
            m.appendReplacement(sb2, Character.toString((char) ch));
        }
        m.appendTail(sb2);
        // The octal pass runs on the output of the hex pass, so an octal-looking sequence produced
        // by the first pass is decoded again here.
        m = UNICODE_OCT_PATTERN.matcher(sb2.toString());
        StringBuffer sb = new StringBuffer(sb2.length());
        while (m.find()) {
            int ch = Integer.parseInt(m.group(1), 8);
            m.appendReplacement(sb, Character.toString((char) ch));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Shortens a dosage label when its text without parentheses exceeds maxSize. For example,
     * "Colher de sopa (15g)" with maxSize 8 strips to 18 characters and splits into four words;
     * "Col" plus ". " gives "Col. ", leaving 3 characters for "15g", so the label is "Col. 15g"
     * and the full result is "Col. 15g - Colher de sopa (15g)". Input that already fits leaves the
     * label empty and the dosage unchanged.
     */
    public static String processDosagem(String dosagem, Boolean justlabel, int maxSize) {
        String label = "";

        // Parentheses are removed only for measuring and abbreviating; the appended original keeps
        // them.
        String stripped = dosagem.replace("(", "");
        stripped = stripped.replace(")", "");

        String[] dosagemSplited = stripped.split(" ");

        // The length test uses the stripped text, so parentheses do not count toward maxSize.
        if (stripped.length() > maxSize) {
            if (dosagemSplited.length >= 2) {

                // The first word is cut to at most three characters, and the next lines add a
                // period only when something was cut off.
                int firstWorldSize = Math.min(dosagemSplited[0].length(), 3);

                label = label + dosagemSplited[0].substring(0, firstWorldSize);
                if (dosagemSplited[0].length() > 3)
                    label = label + ". ";
                else
                    label = label + " ";

                int dosagemSplitedlast = dosagemSplited.length - 1;
                // The room left for the last word is maxSize minus what the label already holds,
                // period and space included.
                int maximumLastWorlSize = maxSize - label.length();
                int lastWorldSize = Math.min(dosagemSplited[dosagemSplitedlast].length(), maximumLastWorlSize);

                label = label + dosagemSplited[dosagemSplitedlast].substring(0, lastWorldSize);

                // A trailing period marks that the last word was cut to fit.
                if (dosagemSplited[dosagemSplitedlast].length() > maximumLastWorlSize) {
                    label = label + ".";
                }

                dosagem = label + " - " + dosagem;
            } else {
                // A single long word is cut to maxSize characters plus a period, for example
                // "Tablespoonful" with maxSize 5 becomes "Table.".
                label = stripped.substring(0, Math.min(stripped.length(), maxSize)) + ".";

                dosagem = label + " - " + dosagem;
            }
        }

        // justlabel selects the short form alone; otherwise the caller gets either the label
        // followed by the original or the untouched input.
        if (justlabel) return label;
        else return dosagem;
    }

    /**
     * Animates a view open from a height of 1 pixel to its natural height. The duration in
     * milliseconds equals the height in dp: 300 px at density 2 is 150 dp, so 150 ms.
     */
    public static void expand(final View v) {
        // The parent must already be laid out, because its current width becomes the exact width
        // spec; a height spec of UNSPECIFIED lets the view report its full content height.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Starting at 1 pixel instead of the target keeps the view from flashing at full size once
        // it turns visible below.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT rather than the fixed target, so the
                // view can still resize if its content changes after the animation.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        // The animation only changes layout params and requests layout on each frame, so the
        // view's parent handles the actual resizing.
        v.startAnimation(a);
    }

    /**
     * Shrinks a view from its current measured height to nothing, then sets it GONE and, if given,
     * shows viewToShow in its place. At a quarter of the way through, a 200 px view is 200 - 50 =
     * 150 px tall.
     */
    public static void collapse(final View v, final View viewToShow) {
        // Uses the height from the last measure pass, so the view should already be laid out; an
        // unmeasured view reads 0, which also gives a zero duration.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame changes visibility instead of setting a height, so the layout
                // params keep the last shrunk value; expand later resets the height to 1 before it
                // grows.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                    if (viewToShow != null)
                        viewToShow.setVisibility(View.VISIBLE);
                }else{
                    // The int cast truncates the shrink amount, so the height steps down in whole
                    // pixels.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Collapses the view without showing a replacement.
     */
    public static void collapse(final View v) {
        collapse(v,null);
    }

    public static String extractUrls(String input) {
        List<String> result = new ArrayList<String>();

        Pattern pattern = Pattern.compile("(www\\.[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*\\.[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            int matchStart = matcher.start(1);
            int matchEnd = matcher.end();

            result.add(input.substring(matchStart, matchEnd));
        }

        // Passing through a HashSet removes duplicates, so each distinct match is replaced once;
        // String.replace already changes every occurrence.
        List<String> uniqueList = new ArrayList<String>(new HashSet<String>(result));
        for (String s : uniqueList) {
            if (!s.contains("https://"))
                input = input.replace(s, "https://" + s);
        }

        // collapse duplicated scheme prefixes
        while (input.contains("https://https://") || input.contains("https://http://") || input.contains("http://https://")) {
            input = input.replace("https://https://", "https://");
            input = input.replace("https://http://", "http://");
            input = input.replace("http://https://", "http://");
        }


        // Recognises several schemes followed by one or more "//" or backslash separators, using
        // the same character class and required dot as the first pattern.
        pattern = Pattern.compile("((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*\\.[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", Pattern.CASE_INSENSITIVE);

        matcher = pattern.matcher(input);

        result.clear();
        while (matcher.find()) {
            int matchStart = matcher.start(1);
            int matchEnd = matcher.end();

            result.add(input.substring(matchStart, matchEnd));
        }

        uniqueList = new ArrayList<String>(new HashSet<String>(result));
        for (String s : uniqueList) {
            // Each linkified URL is written to the debug log under the RESTCLIENT tag.
            Log.d("RESTCLIENT", "s: " + s);
            // URLs already used as a quoted href value are left alone, so existing anchors are not
            // nested; the new anchor writes its href without quotes.
            if (!input.contains("href=\"" + s + "\"") && (!input.contains("href='" + s + "'")))
                input = input.replace(s, "<b><a href=" + s + ">" + s + "</a></b>");
        }
        // HTML rendering collapses raw newlines, so they become <br/> line breaks.
        String formatted = input.replace("\n", "<br/>");
        return formatted;
    }

    /**
     * Formats seconds as minutes and seconds with two-digit padding: 125 gives "02:05", and 3725
     * gives "62:05", because minutes are not split into hours.
     */
    public static String convertSecondsToMinSecLabel(Integer seconds) {
        int mins = seconds / 60;
        int secs = seconds % 60;

        // Values under 10 get a leading zero, for example 7 minutes becomes "07"; larger values
        // are written as they are.
        String secsIntoString = mins < 10 ? "0" + mins : String.valueOf(Math.abs(mins));
        secsIntoString += ":";
        secsIntoString += secs < 10 ? "0" + secs : String.valueOf(Math.abs(secs));

        return secsIntoString;
    }

    /**
     * Shows the pending goal message held in the static MainActivity.goalMessage field and then
     * clears it, so it is shown once until something sets it again. With a null activity the
     * message stays pending for a later call.
     */
    public static void checkForGoalMessage(MainActivity activity) {
        if (MainActivity.goalMessage != null) {
            if (activity != null) {

                final Dialog dialog = new Dialog(activity, R.style.full_screen_dialog);
                dialog.setContentView(R.layout.goal_message_layout);
                TextView textViewMessage = dialog.findViewById(R.id.textViewMessage);
                TextView textViewClose = dialog.findViewById(R.id.textViewClose);

                textViewMessage.setText(MainActivity.goalMessage);

                textViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide keeps the dialog object alive rather than releasing it; a new
                        // dialog is built on the next call anyway.
                        dialog.hide();
                    }
                });

                dialog.show();

                // The field is cleared right after show, before the user closes the dialog, so a
                // second call does not stack another copy.
                MainActivity.goalMessage = null;
            }
        }
    }

    /**
     * Loads a URL into the image view unless the activity is null, destroyed or finishing;
     * Glide.with throws for a destroyed activity, which is why those checks come first.
     */
    public static void loadImageWithGlide(AppCompatActivity activity, Integer errorDrawable, String urlImg, ImageView imageView, RequestOptions options) {
        try {
            // For a non-null AppCompatActivity the instanceof test is always true, so the real
            // guards are the null and destroyed checks.
            if (activity == null || !(activity instanceof Activity) || activity.isDestroyed()) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
        } catch (Exception e) {
            // silence
        }

        // A null options argument becomes empty RequestOptions, so every call site can pass null.
        if (options == null) {
            options = new RequestOptions();
        }
        // The error drawable appears only when loading fails; this overload sets no placeholder,
        // so the view keeps its previous image while loading.
        Glide.with(activity)
                .load(urlImg)
                .apply(options)
                .error(errorDrawable)
                .into(imageView);
    }

    /**
     * Same load as loadImageWithGlide, but the drawable is a placeholder shown while loading, and
     * there is no activity lifecycle guard.
     */
    public static void loadImageWithGlidePlaceHolder(AppCompatActivity activity, Integer errorDrawable, String urlImg, ImageView imageView, RequestOptions options) {
        if (options == null) {
            options = new RequestOptions();
        }
        Glide.with(activity)
                .load(urlImg)
                .apply(options)
                .placeholder(errorDrawable)
                .into(imageView);
    }

    /**
     * Uri overload for local or content images, with an error drawable and no lifecycle guard.
     */
    public static void loadImageWithGlide(AppCompatActivity activity, Integer errorDrawable, Uri urlImg, ImageView imageView, RequestOptions options) {
        if (options == null) {
            options = new RequestOptions();
        }
        Glide.with(activity)
                .load(urlImg)
                .apply(options)
                .error(errorDrawable)
                .into(imageView);
    }

    /**
     * Converts the Calendars to Dates and then to epoch milliseconds before comparing.
     */
    public static Boolean compare2Periods(Calendar startA, Calendar endA, Calendar startB, Calendar endB) {
        return compare2Periods(startA.getTime(), endA.getTime(), startB.getTime(), endB.getTime());
    }

    public static Boolean compare2Periods(Date startA, Date endA, Date startB, Date endB) {
        return compare2Periods(startA.getTime(), endA.getTime(), startB.getTime(), endB.getTime());
    }

    /**
     * Returns true when two periods share time, treating each as start-inclusive and
     * end-exclusive. For A = 10 to 20 and B = 15 to 30 the result is true; for A = 10 to 20 and B
     * = 20 to 30 every test fails (20 > 20 and 20 < 20 are both false), so periods that only touch
     * do not overlap.
     */
    public static Boolean compare2Periods(long startA, long endA, long startB, long endB) {
        boolean result = false;
/*
      startA before or after startB
              *----*
      *----*
                  *---*
*----*
 */
        result = (startA >= startB) && (startA < endB) ||
                (endA > startB) && (endA <= endB) ||
                (startB >= startA) && (startB < endA) ||
                (endB > startA) && (endB <= endA);

        // Two identical zero-length periods, such as both 10 to 10, fail every strict test above,
        // and this equality check still counts them as overlapping.
        if (!result) {
            if (startA == startB && endA == endB)
                result = true;
        }

        return result;
    }

    /**
     * Full-screen dialog that shows live occupancy as a colored progress bar plus a count or a
     * percentage, an optional maximum and an optional last-update time. Everything is filled in
     * from constructor arguments, so the caller only needs showDialog afterwards.
     */
    public static class CustomLiveLotationDialog {
        RelativeLayout relativeLayoutMain;
        LinearLayout linearLayoutMain;
        Dialog dialog;
        Activity activity;

        // layout 1 var
        Button buttonClose;
        ProgressBar progressBar;
        TextView textViewCurrentOcupation;
        RelativeLayout relativeLayoutShowMax;
        TextView textViewMax;
        RelativeLayout relativeLayoutDate;
        TextView textViewDate;

        /**
         * Current and maximum occupancy; asPercentage and hideTotal act as flags that count only
         * when equal to 1, and calPercentage is the fraction where the color moves to the second
         * band.
         */
        int lotacaoTempoReal;
        int lotacaoMaximaTempoReal;
        int asPercentage;
        int hideTotal;
        Date lastUpdateDateDate;
        float calPercentage;

        public CustomLiveLotationDialog(final Activity activity, int lotacaoTempoReal, int lotacaoMaximaTempoReal, int asPercentage,
                                        int hideTotal, Date lastUpdateDateDate, float calPercentage) {
            this.activity = activity;
            this.lotacaoTempoReal = lotacaoTempoReal;
            this.lotacaoMaximaTempoReal = lotacaoMaximaTempoReal;
            this.asPercentage = asPercentage;
            this.hideTotal = hideTotal;
            this.lastUpdateDateDate = lastUpdateDateDate;
            this.calPercentage = calPercentage;
            dialog = new Dialog(activity, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.custom_dialog_9);

            importAssets();

            setLayout();
        }

        private void importAssets() {
            buttonClose = dialog.findViewById(R.id.buttonClose);
            progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
            textViewCurrentOcupation = dialog.findViewById(R.id.textViewCurrentOcupation);
            relativeLayoutShowMax = dialog.findViewById(R.id.relativeLayoutShowMax);
            textViewMax = dialog.findViewById(R.id.textViewMax);
            relativeLayoutDate = dialog.findViewById(R.id.relativeLayoutDate);
            textViewDate = dialog.findViewById(R.id.textViewDate);
            relativeLayoutMain = dialog.findViewById(R.id.relativeLayoutMain);
            linearLayoutMain = dialog.findViewById(R.id.linearLayoutMain);
            // An empty click listener makes the content area consume taps, so they do not reach
            // relativeLayoutMain, whose listener would dismiss the dialog; taps outside the card
            // close it and taps inside do not.
            linearLayoutMain.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                }
            });
            // One shared listener closes the dialog from both the backdrop and the close button.
            View.OnClickListener OCButtons = new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };
            relativeLayoutMain.setOnClickListener(OCButtons);
            buttonClose.setOnClickListener(OCButtons);
        }

        private void setLayout() {
            // With 45 of 60 and a threshold of 0.8, the fraction is 0.75, so the progress is 75
            // and the first color applies; 50 of 60 is about 0.83, the second color; 60 of 60 is
            // 1.0, the third. A maximum of 0 gives Infinity or NaN, and both fall to the third
            // color.
            float percentage = ((float) lotacaoTempoReal / (float) lotacaoMaximaTempoReal);
            int completed = (int) (percentage * 100);
            int colorId;
            // The bands are the threshold and full capacity: below calPercentage, from there up to
            // 1.0, then anything at or over capacity.
            if (percentage >= 0.0f && percentage < calPercentage) {
                colorId = R.color.gym_reservation_state_1;
            } else if (percentage >= calPercentage && percentage < 1.0f) {
                colorId = R.color.gym_reservation_state_2;
            } else {
                colorId = R.color.gym_reservation_state_3;
            }

            int color = ContextCompat.getColor(activity, colorId);
            Drawable draw = progressBar.getProgressDrawable();
            // MULTIPLY combines the band color with the bar drawable's own colors instead of
            // replacing them.
            draw.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            progressBar.setProgressDrawable(draw);
            progressBar.setProgress(completed);
            // Only the value 1 shows the percentage; any other value shows the raw count.
            if (asPercentage == 1)
                textViewCurrentOcupation.setText(completed + "%");
            else
                textViewCurrentOcupation.setText("" + lotacaoTempoReal);
            // When hidden, the whole maximum row goes away; otherwise only its text is set, and
            // the row keeps its layout visibility.
            if (hideTotal == 1)
                relativeLayoutShowMax.setVisibility(View.GONE);
            else
                textViewMax.setText("" + lotacaoMaximaTempoReal);

            // A null date removes the last-update row entirely.
            if (lastUpdateDateDate == null) {
                relativeLayoutDate.setVisibility(View.GONE);
            } else {
                // SimpleDateFormat prints the full year for any year field other than two letters,
                // so "yyy" here shows the same digits as "yyyy".
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy - HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
                textViewDate.setText(sdf.format(lastUpdateDateDate));
            }
        }

        public void showDialog() {
            dialog.show();
        }
    }

    /**
     * Multi-purpose detail dialog built on custom_dialog_3, where each constructor picks one
     * setLayout variant: a meal option gets counts by item type, a plan item gets its image and
     * notes, secondMode true gets the unit legend, an item with the boolean gets its prescription
     * legend, and string pairs get one or two swipeable note pages.
     */
    public static class CustomExerciseDialog {
        Dialog dialog;
        Activity activity;

        // layout 1 var
        ImageView imageViewExercise;
        TextView textViewExercise;
        ImageView imageViewObs;
        TextView textViewObs;
        Button buttonClose;
        View viewVerticalLabel;
        LinearLayout linearLayoutLegend;
        TextView textViewObsLabel;
        RelativeLayout relativeLayoutMain;
        CardView cardView;
        LinearLayout linearLayout2Options;
        ImageView imageViewOp1;
        ImageView imageViewOp2;
        ScrollView scrollView;

        // 4th
        SubPlanoTreino item;

        // 5th
        MealOption mealOption;

        // vars
        SubPlanoTreino subPlanoTreino;
        /**
         * Defaults for the note strings and flags; the constructors that do not take them rely on
         * these values.
         */
        boolean secondMode = false;
        String obslabel = "";
        String obslabel2 = "";
        String obs = "";
        String obs2 = "";
        boolean hideUnidades = false;

        /**
         * Meal-option constructor; it goes to setLayout5, which counts the option's items by type.
         * hideUnidades is stored, but only setLayout4 reads it.
         */
        public CustomExerciseDialog(final Activity activity, MealOption mealOption, Boolean hideUnidades) {
            this.activity = activity;
            this.mealOption = mealOption;
            this.hideUnidades = hideUnidades;
            dialog = new Dialog(activity, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.custom_dialog_3);

            importAssets();

            setLayout5();
        }

        /**
         * Image-and-notes constructor for a plan item; it goes to setLayout, which needs a
         * non-null item.
         */
        public CustomExerciseDialog(final Activity activity, SubPlanoTreino subPlanoTreino) {
            this.activity = activity;
            this.subPlanoTreino = subPlanoTreino;
            dialog = new Dialog(activity, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.custom_dialog_3);

            importAssets();

            setLayout();
        }

        /**
         * With secondMode true this shows the legend of all measurement units; with false it goes
         * to setLayout, which reads subPlanoTreino.
         */
        public CustomExerciseDialog(final Activity activity, boolean secondMode) {
            this.activity = activity;
            this.secondMode = secondMode;
            dialog = new Dialog(activity, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.custom_dialog_3);

            importAssets();

            if (secondMode)
                setLayout2();
            else
                setLayout();
        }

        /**
         * Prescription constructor; setLayout4 lists the item's parameters and then its units,
         * since hideUnidades stays false.
         */
        public CustomExerciseDialog(Activity activity, boolean secondMode, SubPlanoTreino item) {
            this.activity = activity;
            this.secondMode = secondMode;
            this.item = item;
            dialog = new Dialog(activity, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.custom_dialog_3);

            importAssets();

            setLayout4();
        }

        /**
         * Same as the three-argument prescription constructor, except that hideUnidades true
         * leaves out the unit section.
         */
        public CustomExerciseDialog(Activity activity, boolean secondMode, SubPlanoTreino item, Boolean hideUnidades) {
            this.activity = activity;
            this.secondMode = secondMode;
            this.item = item;
            this.hideUnidades = hideUnidades;
            dialog = new Dialog(activity, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.custom_dialog_3);

            importAssets();

            setLayout4();
        }

        /**
         * Single-page notes constructor; the second label and text stay empty, so setLayout3 takes
         * its first-pair-only branch.
         */
        public CustomExerciseDialog(Activity activity, String obslabel, String obs) {
            this.activity = activity;
            this.obslabel = obslabel;
            this.obs = obs;
            dialog = new Dialog(activity, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.custom_dialog_3);

            importAssets();

            setLayout3();
        }

        /**
         * Two-page notes constructor; when all four strings are non-empty, setLayout3 adds the
         * page dots and swipe handling.
         */
        public CustomExerciseDialog(Activity activity, String obslabel, String obslabel2, String obs, String obs2) {
            this.activity = activity;
            this.obslabel = obslabel;
            this.obslabel2 = obslabel2;
            this.obs = obs;
            this.obs2 = obs2;
            dialog = new Dialog(activity, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.custom_dialog_3);

            importAssets();

            setLayout3();
        }

        /**
         * Looks up the views every layout variant uses and applies the shared defaults; the
         * constructors call it right after setContentView and before any setLayout, since those
         * read these fields.
         */
        private void importAssets() {
            imageViewExercise = dialog.findViewById(R.id.imageViewExercise);
            textViewExercise = dialog.findViewById(R.id.textViewExercise);
            imageViewObs = dialog.findViewById(R.id.imageViewObs);
            textViewObs = dialog.findViewById(R.id.textViewObs);
            buttonClose = dialog.findViewById(R.id.buttonClose);
            viewVerticalLabel = dialog.findViewById(R.id.viewVerticalLabel);
            linearLayoutLegend = dialog.findViewById(R.id.linearLayoutLegend);
            textViewObsLabel = dialog.findViewById(R.id.textViewObsLabel);
            relativeLayoutMain = dialog.findViewById(R.id.relativeLayoutMain);
            cardView = dialog.findViewById(R.id.cardView);
            linearLayout2Options = dialog.findViewById(R.id.linearLayout2Options);
            imageViewOp1 = dialog.findViewById(R.id.imageViewOp1);
            imageViewOp2 = dialog.findViewById(R.id.imageViewOp2);
            scrollView = dialog.findViewById(R.id.scrollView);

            // The card is made transparent and flat here so the layout variants draw directly over
            // the full-screen style.
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setCardElevation(0);

            // The two-page indicator starts hidden; only setLayout3 shows it, and only when both
            // note pairs are present.
            linearLayout2Options.setVisibility(View.GONE);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }


        /**
         * Lists how many foods, recipes and supplements a meal option holds, one legend row per
         * kind with its icon and count. For example, items of types 1, 4, 2 and 3 give counts of
         * 2, 1 and 1.
         */
        private void setLayout5() {
            imageViewExercise.setVisibility(View.GONE);
            textViewObsLabel.setVisibility(View.GONE);
            textViewExercise.setVisibility(View.VISIBLE);

            textViewExercise.setText(mealOption.descricao);
            textViewExercise.setPadding(LayoutUtilities.dp2px(activity, 10), LayoutUtilities.dp2px(activity, 15),
                    LayoutUtilities.dp2px(activity, 10), LayoutUtilities.dp2px(activity, 21));
            textViewObs.setVisibility(View.GONE);
            viewVerticalLabel.setVisibility(View.GONE);
            linearLayoutLegend.setVisibility(View.VISIBLE);

            int alimentoCount = 0;
            int receitaCount = 0;
            int suplementCount = 0;

            // item types: 1 and 4 are foods, 2 recipes, 3 supplements
            for (MealOptionItem item : mealOption.mealOptionItems) {
                // Types outside 1 to 4 are not counted in any row.
                if (item.type == 1 || item.type == 4)
                    alimentoCount++;
                else if (item.type == 2)
                    receitaCount++;
                else if (item.type == 3)
                    suplementCount++;
            }

            ArrayList<String> titles = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();
            ArrayList<Integer> icons = new ArrayList<Integer>();

            titles.add(activity.getString(R.string.food_label_reg));
            titles.add(activity.getString(R.string.receitas_label));
            titles.add(activity.getString(R.string.label_food_plan_suplement));

            values.add(String.valueOf(alimentoCount));
            values.add(String.valueOf(receitaCount));
            values.add(String.valueOf(suplementCount));

            icons.add(R.drawable.alimento_000);
            icons.add(R.drawable.receita_000);
            icons.add(R.drawable.suplement2_000);

            LayoutInflater inflater = LayoutInflater.from(activity);

            // The title, value and icon lists are parallel and filled in the same order, so index
            // i refers to the same row in all three.
            for (int i = 0; i < titles.size(); i++) {
                String title = titles.get(i);
                String value = values.get(i);
                Integer icon = icons.get(i);
                final View infoLayout = inflater.inflate(R.layout.legend_text, null);
                TextView textViewAbreviatura = infoLayout.findViewById(R.id.textViewAbreviatura);
                TextView textViewDesc = infoLayout.findViewById(R.id.textViewDesc);
                TextView textViewDesc2 = infoLayout.findViewById(R.id.textViewDesc2);
                textViewDesc2.setVisibility(View.VISIBLE);
                textViewDesc2.setText(value);
                TextView textViewMainTitle = infoLayout.findViewById(R.id.textViewMainTitle);
                // Only the first row shows the section header; later rows keep the header view in
                // its layout-default state.
                if (i == 0) {
                    textViewMainTitle.setText(R.string.prescr_label);
                    textViewMainTitle.setVisibility(View.VISIBLE);
                }
                ImageView imageView = infoLayout.findViewById(R.id.imageView);

                textViewAbreviatura.setVisibility(View.GONE);
                textViewDesc.setText(title);
                imageView.setImageResource(icon);

                linearLayoutLegend.addView(infoLayout);
            }
        }

        /**
         * Fills the legend with the item's prescription values and, unless hideUnidades is set,
         * the measurement units for its kind. The kind is chosen by comparing the runtime class's
         * simple name case-insensitively, so a class with any other name adds no rows.
         */
        private void setLayout4() {
            imageViewExercise.setVisibility(View.GONE);
            textViewObsLabel.setVisibility(View.GONE);
            textViewExercise.setVisibility(View.VISIBLE);
            textViewExercise.setText(item.getNome());
            textViewExercise.setPadding(LayoutUtilities.dp2px(activity, 10), LayoutUtilities.dp2px(activity, 15), LayoutUtilities.dp2px(activity, 10), LayoutUtilities.dp2px(activity, 21));
            textViewObs.setVisibility(View.GONE);
            viewVerticalLabel.setVisibility(View.GONE);
            linearLayoutLegend.setVisibility(View.VISIBLE);
            ArrayList<EvolucaosPlanoTreino> evolucoesArray = new ArrayList<EvolucaosPlanoTreino>();

            // The units come from the shared plan singleton as a map from group id (1 to 4) to its
            // unit list.
            HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> listaEvolucoes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino();
            // Without unit data the method returns before clearing or filling the legend, leaving
            // it visible but holding only what the layout started with.
            if (listaEvolucoes == null) return;

            LayoutInflater inflater = LayoutInflater.from(activity);

            // Clearing first drops anything already in the legend, so only the rows built here
            // show.
            linearLayoutLegend.removeAllViews();

            ArrayList<String> titles = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();
            ArrayList<Integer> icons = new ArrayList<Integer>();

            // The exercise branch reads its rows from the item's own parameter list and adds no
            // units, so evolucoesArray stays empty for exercises.
            if (item.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {
                Exercicio exercicio = (Exercicio) item;

                // Each parameter tag picks an icon; the time-based tags share one clock icon, and
                // any unknown tag falls back to the series icon.
                for (Exercicio.PrescriptionParam param : exercicio.params) {
                    titles.add(param.desc);
                    values.add(param.value);

                    if (param.tag.equals("Series")) {
                        icons.add(R.drawable.series);
                    } else if (param.tag.equals("Carga")) {
                        icons.add(R.drawable.peso);
                    } else if (param.tag.equals("Duracao")) {
                        icons.add(R.drawable.tempo);
                    } else if (param.tag.equals("Reps")) {
                        icons.add(R.drawable.reps);
                    } else if (param.tag.equals("Intervalo")) {
                        icons.add(R.drawable.tempo);
                    } else if (param.tag.equals("TempoMin")) {
                        icons.add(R.drawable.tempo);
                    } else if (param.tag.equals("Velocidade")) {
                        icons.add(R.drawable.velocidade);
                    } else if (param.tag.equals("Inc")) {
                        icons.add(R.drawable.inclinacao);
                    } else if (param.tag.equals("FCT")) {
                        icons.add(R.drawable.bpm);
                    } else if (param.tag.equals("TempoSeg")) {
                        icons.add(R.drawable.tempo);
                    } else {
                        icons.add(R.drawable.series);
                    }
                }

            } else if (item.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                // Each named kind reads the unit list stored under its own group key: 1 for this
                // kind, 2 for cardio, 3 for weights and 4 for stretching.
                if (listaEvolucoes.get(1) != null) {
                    evolucoesArray.addAll(Objects.requireNonNull(listaEvolucoes.get(1)));
                }
                TreinoFuncional treinoFuncional = (TreinoFuncional) item;

                titles.add(activity.getString(R.string.s_ries2));
                values.add(treinoFuncional.getSeries());
                icons.add(R.drawable.series_000);

                titles.add(activity.getString(R.string.repeti_es));
                values.add(treinoFuncional.getRepeticoes());
                icons.add(R.drawable.reps_000);

                titles.add(activity.getString(R.string.carga));
                values.add(treinoFuncional.getCarga());
                icons.add(R.drawable.peso_000);

                titles.add(activity.getString(R.string.rest_label));
                values.add(treinoFuncional.getIntervalo());
                icons.add(R.drawable.tempo_000);

                titles.add(activity.getString(R.string.tempo));
                values.add(treinoFuncional.getTempo());
                icons.add(R.drawable.tempo_000);

            } else if (item.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
                if (listaEvolucoes.get(2) != null) {
                    evolucoesArray.addAll(Objects.requireNonNull(listaEvolucoes.get(2)));
                }
                CardioFitness cardioFitness = (CardioFitness) item;

                titles.add(activity.getString(R.string.velocidade));
                values.add(cardioFitness.getVelocidade());
                icons.add(R.drawable.velocidade_000);

                titles.add(activity.getString(R.string.tempo));
                values.add(cardioFitness.getTempo());
                icons.add(R.drawable.tempo_000);

                titles.add(activity.getString(R.string.inclina_o));
                values.add(cardioFitness.getInclinacaoNivel());
                icons.add(R.drawable.inclinacao_000);

                titles.add(activity.getString(R.string.fct_Extended));
                values.add(cardioFitness.getFCT());
                icons.add(R.drawable.bpm_000);

            } else if (item.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                if (listaEvolucoes.get(3) != null) {
                    evolucoesArray.addAll(Objects.requireNonNull(listaEvolucoes.get(3)));
                }
                Musculacao musculacao = (Musculacao) item;
                titles.add(activity.getString(R.string.s_ries2));
                values.add(musculacao.getSeries());
                icons.add(R.drawable.series_000);
                titles.add(activity.getString(R.string.repeti_es));
                values.add(musculacao.getRepeticoes());
                icons.add(R.drawable.reps_000);
                titles.add(activity.getString(R.string.carga));
                values.add(musculacao.getCarga());
                icons.add(R.drawable.peso_000);
                titles.add(activity.getString(R.string.rest_label));
                values.add(musculacao.getIntervalo());
                icons.add(R.drawable.tempo_000);
            } else if (item.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
                if (listaEvolucoes.get(4) != null) {
                    evolucoesArray.addAll(Objects.requireNonNull(listaEvolucoes.get(4)));
                }
                Alongamentos alongamentos = (Alongamentos) item;
                titles.add(activity.getString(R.string.s_ries2));
                values.add(alongamentos.getSeries());
                icons.add(R.drawable.series_000);
                titles.add(activity.getString(R.string.tempo));
                values.add(alongamentos.getTempo());
                icons.add(R.drawable.tempo_000);
            }

            // One legend_text row per parameter, with the section header only on the first.
            for (int i = 0; i < titles.size(); i++) {
                String title = titles.get(i);
                String value = values.get(i);
                Integer icon = icons.get(i);
                final View infoLayout = inflater.inflate(R.layout.legend_text, null);
                TextView textViewAbreviatura = infoLayout.findViewById(R.id.textViewAbreviatura);
                TextView textViewDesc = infoLayout.findViewById(R.id.textViewDesc);
                TextView textViewDesc2 = infoLayout.findViewById(R.id.textViewDesc2);
                textViewDesc2.setVisibility(View.VISIBLE);
                textViewDesc2.setText(value);
                TextView textViewMainTitle = infoLayout.findViewById(R.id.textViewMainTitle);
                if (i == 0) {
                    textViewMainTitle.setText(R.string.prescr_label);
                    textViewMainTitle.setVisibility(View.VISIBLE);
                }
                ImageView imageView = infoLayout.findViewById(R.id.imageView);

                textViewAbreviatura.setVisibility(View.GONE);
                textViewDesc.setText(title);
                imageView.setImageResource(icon);

                linearLayoutLegend.addView(infoLayout);
            }

            // Unit rows use the legend_text_2 layout, and the two unit headers appear only on the
            // first one.
            if (!hideUnidades) {
                ArrayList<Integer> evolucoesIdList = new ArrayList<Integer>();

                for (int i = 0; i < evolucoesArray.size(); i++) {
                    final EvolucaosPlanoTreino evolucaosPlanoTreino = evolucoesArray.get(i);
                    final View infoLayoutEvolucao = inflater.inflate(R.layout.legend_text_2, null);
                    TextView textViewAbreviatura = infoLayoutEvolucao.findViewById(R.id.textViewAbreviatura);
                    TextView textViewDesc = infoLayoutEvolucao.findViewById(R.id.textViewDesc);
                    TextView textViewMainTitle = infoLayoutEvolucao.findViewById(R.id.textViewMainTitle);
                    TextView textViewMainTitle2 = infoLayoutEvolucao.findViewById(R.id.textViewMainTitle2);
                    TextView textViewDesc3 = infoLayoutEvolucao.findViewById(R.id.textViewDesc3);
                    if (i == 0) {
                        textViewMainTitle.setText(R.string.uni_label);
                        textViewMainTitle.setVisibility(View.VISIBLE);
                        textViewMainTitle2.setText(R.string.medicao_label);
                        textViewMainTitle2.setVisibility(View.VISIBLE);
                    }

                    // The same unit can appear more than once across lists; tracking
                    // idEvolucoesTreino values keeps each unit to one row.
                    if (!evolucoesIdList.contains(evolucaosPlanoTreino.idEvolucoesTreino)) {
                        textViewDesc3.setVisibility(View.VISIBLE);
                        View relativeLayoutImageView = infoLayoutEvolucao.findViewById(R.id.relativeLayoutImageView);
                        relativeLayoutImageView.setVisibility(View.GONE);
                        // Parentheses are removed before splitting on spaces, so "Quilos (kg)"
                        // becomes the two words "Quilos" and "kg".
                        String[] evolucoesSplitted = evolucaosPlanoTreino.descricaoEvolucao.replace("(", "").replace(")", "").split(" ");

                        String label = "";
                        // Two words give one character from the first plus up to two from the
                        // second, for example "Q" and "kg" gives "Qkg"; any other count gives up
                        // to three characters of the first word, so "Segundos" gives "Seg".
                        if (evolucoesSplitted.length == 2) {
                            label += evolucoesSplitted[0].substring(0, Math.min(1, evolucoesSplitted[0].length()));
                            label += evolucoesSplitted[1].substring(0, Math.min(2, evolucoesSplitted[1].length()));
                        } else {
                            label += evolucoesSplitted[0].substring(0, Math.min(3, evolucoesSplitted[0].length()));
                        }
                        textViewAbreviatura.setText(label);
                        textViewDesc.setText(evolucaosPlanoTreino.descricaoEvolucao);
                        textViewDesc3.setText(evolucaosPlanoTreino.abreviatura);

                        linearLayoutLegend.addView(infoLayoutEvolucao);

                        evolucoesIdList.add(evolucaosPlanoTreino.idEvolucoesTreino);
                    }

                }
            }

        }

        /**
         * Shows one or two observation pages without the exercise image or legend. When both
         * label-and-text pairs are non-empty, the dots and swipes switch pages; when only one pair
         * is set, that page is shown with its dot enlarged. The active dot is 12 dp and the
         * inactive one 8 dp.
         */
        private void setLayout3() {
            scrollView.setVisibility(View.GONE);
            imageViewExercise.setVisibility(View.GONE);
            viewVerticalLabel.setVisibility(View.INVISIBLE);
            imageViewObs.setVisibility(View.VISIBLE);
            textViewObsLabel.setText(obslabel);
            textViewObsLabel.setPadding(0, LayoutUtilities.dp2px(activity, 30), 0, 0);
            textViewObs.setText(obs);
            relativeLayoutMain.setPadding(LayoutUtilities.dp2px(activity, 10), 0, LayoutUtilities.dp2px(activity, 10), 0);

            // The separator next to the observation icon appears only on the first page.
            View viewVerticalObsSeparator = dialog.findViewById(R.id.viewVerticalObsSeparator);

            // Both pairs must be non-null and non-empty before the second page and its navigation
            // are offered.
            if ((obslabel2 != null && !obslabel2.equals("")) && (obs2 != null && !obs2.equals("")) &&
                    (obslabel != null && !obslabel.equals("")) && (obs != null && !obs.equals(""))) {

                viewVerticalObsSeparator.setVisibility(View.VISIBLE);
                linearLayout2Options.setVisibility(View.VISIBLE);

                // With only two pages, a swipe in either direction goes to the page not showing
                // now, judged by comparing the current label text with the first label.
                OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(activity) {
                    @Override
                    public void onSwipeRight() {
                        //previous
                        if (textViewObsLabel.getText().toString().equals(obslabel))
                            imageViewOp2.performClick();
                        else
                            imageViewOp1.performClick();
                    }

                    @Override
                    public void onSwipeLeft() {
                        //next
                        if (textViewObsLabel.getText().toString().equals(obslabel))
                            imageViewOp2.performClick();
                        else
                            imageViewOp1.performClick();
                    }
                };
                // The swipe listener sits on the whole backdrop, so a swipe anywhere on the dialog
                // switches the page.
                relativeLayoutMain.setOnTouchListener(onSwipeTouchListener);
                // Page-one click: enlarges the first dot, shows the observation icon and
                // separator, and restores the first label and text.
                imageViewOp1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageViewOp1.getLayoutParams();
                        layoutParams.width = dp2px(activity, 12);
                        layoutParams.height = dp2px(activity, 12);
                        imageViewOp1.setLayoutParams(layoutParams);

                        layoutParams = (LinearLayout.LayoutParams) imageViewOp2.getLayoutParams();
                        layoutParams.width = dp2px(activity, 8);
                        layoutParams.height = dp2px(activity, 8);
                        imageViewOp2.setLayoutParams(layoutParams);

                        imageViewObs.setVisibility(View.VISIBLE);
                        textViewObsLabel.setText(obslabel);
                        textViewObsLabel.setPadding(0, dp2px(activity, 30), 0, 0);
                        textViewObs.setText(obs);
                        relativeLayoutMain.setPadding(dp2px(activity, 10), 0, dp2px(activity, 10), 0);

                        viewVerticalObsSeparator.setVisibility(View.VISIBLE);
                    }
                });
                // Page-two click: enlarges the second dot and hides the observation icon and
                // separator, which belong only to the first page.
                imageViewOp2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageViewOp1.getLayoutParams();
                        layoutParams.width = dp2px(activity, 8);
                        layoutParams.height = dp2px(activity, 8);
                        imageViewOp1.setLayoutParams(layoutParams);

                        layoutParams = (LinearLayout.LayoutParams) imageViewOp2.getLayoutParams();
                        layoutParams.width = dp2px(activity, 12);
                        layoutParams.height = dp2px(activity, 12);
                        imageViewOp2.setLayoutParams(layoutParams);

                        imageViewObs.setVisibility(View.GONE);
                        textViewObsLabel.setText(obslabel2);
                        textViewObsLabel.setPadding(0, dp2px(activity, 30), 0, 0);
                        textViewObs.setText(obs2);
                        relativeLayoutMain.setPadding(dp2px(activity, 10), 0, dp2px(activity, 10), 0);

                        viewVerticalObsSeparator.setVisibility(View.GONE);
                    }
                });

            } else if ((obslabel2 != null && !obslabel2.equals("")) && (obs2 != null && !obs2.equals(""))) {

                // Only the second pair is set, so the second page is shown with no navigation; the
                // indicator row stays hidden from importAssets.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageViewOp1.getLayoutParams();
                layoutParams.width = dp2px(activity, 8);
                layoutParams.height = dp2px(activity, 8);
                imageViewOp1.setLayoutParams(layoutParams);

                layoutParams = (LinearLayout.LayoutParams) imageViewOp2.getLayoutParams();
                layoutParams.width = dp2px(activity, 12);
                layoutParams.height = dp2px(activity, 12);
                imageViewOp2.setLayoutParams(layoutParams);

                imageViewObs.setVisibility(View.GONE);
                textViewObsLabel.setText(obslabel2);
                textViewObsLabel.setPadding(0, dp2px(activity, 30), 0, 0);
                textViewObs.setText(obs2);
                relativeLayoutMain.setPadding(dp2px(activity, 10), 0, dp2px(activity, 10), 0);

                viewVerticalObsSeparator.setVisibility(View.GONE);
            } else if ((obslabel != null && !obslabel.equals("")) && (obs != null && !obs.equals(""))) {

                // Only the first pair is set, so the first page is shown with its icon and
                // separator and no navigation.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageViewOp1.getLayoutParams();
                layoutParams.width = dp2px(activity, 12);
                layoutParams.height = dp2px(activity, 12);
                imageViewOp1.setLayoutParams(layoutParams);

                layoutParams = (LinearLayout.LayoutParams) imageViewOp2.getLayoutParams();
                layoutParams.width = dp2px(activity, 8);
                layoutParams.height = dp2px(activity, 8);
                imageViewOp2.setLayoutParams(layoutParams);

                imageViewObs.setVisibility(View.VISIBLE);
                textViewObsLabel.setText(obslabel);
                textViewObsLabel.setPadding(0, dp2px(activity, 30), 0, 0);
                textViewObs.setText(obs);
                relativeLayoutMain.setPadding(dp2px(activity, 10), 0, dp2px(activity, 10), 0);

                viewVerticalObsSeparator.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Shows the plan item's name, notes and image. For exercises, the image URL comes from the
         * item, the vertical bar takes the category color, and the placeholder for failed loads
         * depends on the group id; other kinds use the default functional-training image and
         * placeholder.
         */
        private void setLayout() {
            linearLayoutLegend.setVisibility(View.GONE);

            textViewExercise.setText(subPlanoTreino.getNome());
            textViewObs.setText(subPlanoTreino.getObservacoes());

            // Default image used by every item that is not an exercise.
            String urlPhoto = Constants.AMAZON_IMAGES_URL + "treinoFuncional/0.png";
            int emptyImageId = R.drawable.sem_imagem_func;
            // The kind is checked by the runtime class's simple name rather than instanceof, so
            // only a class named exactly Exercicio, in any letter case, takes this branch.
            if (subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {
                Exercicio exercicio = (Exercicio) subPlanoTreino;
                urlPhoto = exercicio.url;

                // Looks up the exercise's category by group id in the shared plan data; a missing
                // category gives null and leads to the fixed bar drawable below.
                CategoriaExercicio grupoPlanoTreino = (CategoriaExercicio) ListaPlanoTreino.getSingletonInstance().getCategoryTypes().get(exercicio.idGruposPlanoTreino);
                Integer[] rgb = null;
                if (grupoPlanoTreino != null) {
                    rgb = LayoutUtilities.getRGBParsed(grupoPlanoTreino.color);
                }
                // rgb is null both when the category is missing and when its color string fails to
                // parse.
                if (rgb != null) {
                    GradientDrawable dynamicDrawable = LayoutUtilities.getDynamicDrawable(activity.getResources(),
                            Color.rgb(rgb[0], rgb[1], rgb[2]));
                    viewVerticalLabel.setBackground(dynamicDrawable);
                } else {
                    viewVerticalLabel.setBackgroundResource(R.drawable.func_vertical_label);
                }

                // group ids: 1 functional, 2 cardio, 3 weights, 4 stretching
                if (exercicio.idGruposPlanoTreino == 1) {
                    emptyImageId = R.drawable.sem_imagem_func;
                } else if (exercicio.idGruposPlanoTreino == 2) {
                    emptyImageId = R.drawable.sem_imagem_cardio;
                } else if (exercicio.idGruposPlanoTreino == 3) {
                    emptyImageId = R.drawable.sem_imagem_musc;
                } else if (exercicio.idGruposPlanoTreino == 4) {
                    emptyImageId = R.drawable.sem_imagem_along;
                }

            }

            // The signature makes the media timestamp part of Glide's cache key, so a changed
            // timestamp loads a fresh image instead of the cached one.
            RequestOptions options = new RequestOptions().fitCenter().signature(new ObjectKey(subPlanoTreino.ultimaAlteracaoMedia));

            try {
                // The activity must be an AppCompatActivity; otherwise the cast throws and the
                // catch leaves the image view unloaded.
                LayoutUtilities.loadImageWithGlide((AppCompatActivity) activity, emptyImageId, urlPhoto, imageViewExercise, options);
            } catch (Exception e) {
                //silence
            }
        }

        /**
         * Hides the exercise details and lists every measurement unit from all four groups, with
         * each unit id shown once, using the abbreviation stored in the data.
         */
        private void setLayout2() {
            imageViewExercise.setVisibility(View.GONE);
            textViewObsLabel.setVisibility(View.GONE);
            textViewExercise.setVisibility(View.GONE);
            textViewObs.setVisibility(View.GONE);
            viewVerticalLabel.setVisibility(View.GONE);
            linearLayoutLegend.setVisibility(View.VISIBLE);

            // With no unit data the list stays empty and the legend is cleared to nothing.
            HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> listaEvolucoes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino();
            ArrayList<EvolucaosPlanoTreino> evolucoesArray = new ArrayList<EvolucaosPlanoTreino>();

            if (listaEvolucoes != null) {
                if (listaEvolucoes.get(1) != null) {
                    evolucoesArray.addAll(Objects.requireNonNull(listaEvolucoes.get(1)));
                }
                if (listaEvolucoes.get(2) != null) {
                    evolucoesArray.addAll(Objects.requireNonNull(listaEvolucoes.get(2)));
                }
                if (listaEvolucoes.get(3) != null) {
                    evolucoesArray.addAll(Objects.requireNonNull(listaEvolucoes.get(3)));
                }
                if (listaEvolucoes.get(4) != null) {
                    evolucoesArray.addAll(Objects.requireNonNull(listaEvolucoes.get(4)));
                }
            }

            LayoutInflater inflater = LayoutInflater.from(activity);


            // Clearing first prevents rows from a layout file default or an earlier fill from
            // staying.
            linearLayoutLegend.removeAllViews();
            ArrayList<Integer> evolucoesIdList = new ArrayList<Integer>();

            for (EvolucaosPlanoTreino evolucaosPlanoTreino : evolucoesArray) {

                // A row is inflated for every entry, but duplicates are not added below, so only
                // first occurrences appear.
                final View infoLayoutEvolucao = inflater.inflate(R.layout.legend_text, null);
                TextView textViewAbreviatura = infoLayoutEvolucao.findViewById(R.id.textViewAbreviatura);
                TextView textViewDesc = infoLayoutEvolucao.findViewById(R.id.textViewDesc);

                // Groups are added in order 1 to 4, so when a unit id repeats, the row from the
                // lowest group wins.
                if (!evolucoesIdList.contains(evolucaosPlanoTreino.idEvolucoesTreino)) {
                    View relativeLayoutImageView = infoLayoutEvolucao.findViewById(R.id.relativeLayoutImageView);
                    relativeLayoutImageView.setVisibility(View.GONE);

                    // Unlike setLayout4, the abbreviation is taken as stored instead of being
                    // derived from the description.
                    textViewAbreviatura.setText(evolucaosPlanoTreino.abreviatura);
                    textViewDesc.setText(evolucaosPlanoTreino.descricaoEvolucao);

                    linearLayoutLegend.addView(infoLayoutEvolucao);

                    evolucoesIdList.add(evolucaosPlanoTreino.idEvolucoesTreino);
                }

            }
        }

        public void showDialog() {
            dialog.show();
        }
    }

    /**
     * Prompts for one text value under a description; Save passes the id and the typed text to the
     * EditableRegist callback and then closes, while close dismisses without calling back.
     */
    public static class AddRegistDialog {
        Dialog dialog;
        Activity activity;

        // layout 7
        TextView textView;
        EditText editText;
        Button buttonClose;
        Button buttonSave;

        String descricao;
        Integer id;
        EditableRegist editableRegist;

        /**
         * The buttons are wired in the constructor, so only showDialog is needed afterwards;
         * editableRegist must be non-null or Save throws.
         */
        public AddRegistDialog(final Activity activity, String descricao, Integer id, EditableRegist editableRegist) {
            this.activity = activity;
            this.descricao = descricao;
            this.id = id;
            this.editableRegist = editableRegist;
            dialog = new Dialog(activity, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.custom_dialog_7);

            importAssets();

            textView.setText(descricao);

            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                }
            });

            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callback runs before the dismiss, so it sees the dialog still open and
                    // can read any state it needs.
                    editableRegist.saveRegist(id, editText.getText().toString());
                    dismissDialog();
                }
            });

        }

        private void importAssets() {
            textView = dialog.findViewById(R.id.textView);
            editText = dialog.findViewById(R.id.editText);
            buttonClose = dialog.findViewById(R.id.buttonClose);
            buttonSave = dialog.findViewById(R.id.buttonSave);
        }

        public void showDialog() {
            dialog.show();
        }

        public void dismissDialog() {
            dialog.dismiss();
        }
    }

    /**
     * Callback contract for editing records; this class's dialogs call only saveRegist.
     */
    public interface EditableRegist {
        void editRegist(Integer id, Integer type, String str);
        void deleteRegist(ArrayList<Integer> idRegists);
        void saveRegist(Integer id, String desc);
    }

    /**
     * Shows the item's two muscle-group images and labels full screen, filled by
     * TrainPlanUtilities.setGMLayout with an empty list as its list argument.
     */
    public static class CustomExpandGMDialog {
        MainActivity activity;
        Dialog dialog;
        SubPlanoTreino item;

        public CustomExpandGMDialog(final MainActivity activity, SubPlanoTreino item) {
            this.activity = activity;
            this.item = item;

            dialog = new Dialog(activity, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.expand_gm_layout);
            TextView textViewGP1 = dialog.findViewById(R.id.textViewGP1);
            TextView textViewGP2 = dialog.findViewById(R.id.textViewGP2);
            ImageView imageViewGP1 = dialog.findViewById(R.id.imageViewGP1);
            ImageView imageViewGP2 = dialog.findViewById(R.id.imageViewGP2);
            RelativeLayout relativeLayoutInfos = dialog.findViewById(R.id.relativeLayoutInfos);

            // All content is filled once at construction, so later changes to the item do not show
            // unless a new dialog is created.
            TrainPlanUtilities.setGMLayout(activity, item, textViewGP1, textViewGP2, imageViewGP1, imageViewGP2, new ArrayList<>(), relativeLayoutInfos);

            Button buttonClose = dialog.findViewById(R.id.buttonClose);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing uses hide, so the same instance can be shown again with showDialog
                    // without rebuilding its views.
                    hideDialog();
                }
            });
        }

        public void showDialog() {
            if (dialog != null)
                dialog.show();
        }

        /**
         * hide keeps the dialog and its window for reuse; the null check only matters if the
         * constructor failed before assigning it.
         */
        public void hideDialog() {
            if (dialog != null)
                dialog.hide();
        }
    }

    /**
     * Full-screen viewer for one image URL, loaded at construction; close hides the dialog so it
     * can be shown again.
     */
    public static class CustomExpandImageDialog {
        MainActivity activity;
        Dialog dialog;

        ImageView imageView;
        Button buttonClose;
        String url;

        public CustomExpandImageDialog(MainActivity activity, String url, String lastUpdate, int defaultImage) {
            this.activity = activity;
            this.url = url;
            dialog = new Dialog(activity, R.style.full_screen_dialog);
            dialog.setContentView(R.layout.custom_dialog_11);

            buttonClose = dialog.findViewById(R.id.buttonClose);
            imageView = dialog.findViewById(R.id.imageView);

            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideDialog();
                }
            });

            // Using lastUpdate as the cache signature means a new timestamp loads a fresh image
            // while an unchanged one reuses the cache; defaultImage appears if the load fails.
            RequestOptions options = new RequestOptions().fitCenter().signature(new ObjectKey(lastUpdate));
            loadImageWithGlide(activity, defaultImage, url, imageView, options);

        }

        public void showDialog() {
            dialog.show();
        }

        public void hideDialog() {
            dialog.hide();
        }
    }

    /**
     * Lazily created single instance that owns at most one progress Dialog at a time; the showing
     * flag makes repeat show calls no-ops until hideProgress clears it.
     */
    public static class CustomProgressDialog {
        /**
         * The lazy creation below is not synchronized, so getInstance is meant to be called from
         * one thread, normally the UI thread.
         */
        public static CustomProgressDialog customProgress = null;
        private Dialog mDialog;
        private boolean showing = false;
        private ProgressBar mProgressBar;

        /**
         * Creates the instance on the first call and returns the same one after that.
         */
        public static CustomProgressDialog getInstance() {

            if (customProgress == null) {

                customProgress = new CustomProgressDialog();
            }
            return customProgress;
        }

        public boolean isShowing() {
            return showing;
        }

        /**
         * Message variant: builds a fresh dialog on each call, sets cancel-on-back and
         * cancel-on-outside-touch together from cancelable, and shows it only for a non-finishing
         * Activity context.
         */
        public void showProgress(Context context, String messageLabel, boolean cancelable) {
            if (isShowing())
                return;
            mDialog = new Dialog(context, R.style.full_screen_dialog);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.prograss_bar_dialog);
            mProgressBar = (ProgressBar) mDialog.findViewById(R.id.progress_bar);
            TextView textViewProgress = (TextView) mDialog.findViewById(R.id.progress_text);
            // Concatenating with "" turns a null label into the text "null" instead of throwing.
            textViewProgress.setText("" + messageLabel);
            textViewProgress.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(true);
            mDialog.setCancelable(cancelable);
            mDialog.setCanceledOnTouchOutside(cancelable);
            // showing becomes true only after show succeeds here; a non-Activity context or a
            // failed show leaves it false, so a later call can try again.
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                try {
                    mDialog.show();
                    showing = true;
                } catch (Exception e) {

                }
            }
        }

        /**
         * Message-free variant; the text view keeps whatever its layout declares, and cancelable
         * controls both back and outside-touch cancelling.
         */
        public void showProgress(Context context, boolean cancelable) {
            if (isShowing())
                return;
            mDialog = new Dialog(context, R.style.full_screen_dialog);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.prograss_bar_dialog);
            mProgressBar = (ProgressBar) mDialog.findViewById(R.id.progress_bar);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(true);
            mDialog.setCancelable(cancelable);
            mDialog.setCanceledOnTouchOutside(cancelable);
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                mDialog.show();
                showing = true;
            }
            // This assignment runs whether or not the dialog was shown, so after any call,
            // including one with a non-Activity context, later calls return early until
            // hideProgress runs.
            showing = true;
        }

        /**
         * Dismisses and releases the dialog, and clears the flag so the next showProgress builds a
         * new one.
         */
        public void hideProgress() {
            try {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                // If dismiss throws, execution jumps to the catch and skips this line, so showing
                // stays true and mDialog keeps its old reference.
                showing = false;
            } catch (Exception e) {

            }
        }

    }

    /**
     * General message dialog with a title, message, up to two labelled buttons, an optional
     * checkbox and an optional list of extra buttons. Every constructor goes through _construct,
     * which builds the views and runs setLayout; the chained setters change a field and run
     * setLayout again, so call them before showDialog.
     */
    public static class CustomDialog {
        Dialog dialog;
        Activity activity;
        TextView textViewTitle;
        TextView textViewMessage;
        Button buttonPositive;
        Button buttonClose;
        CustomDialogInterface customDialogInterface;
        CheckBox checkBox;
        RelativeLayout relativeLayoutCheckBox;
        TextView textView;
        /**
         * 0 selects the default custom_dialog layout; any other value is used as a layout resource
         * id, which must contain the same view ids.
         */
        int customLayout = 0;

        LinearLayout linearLayoutMultipleButtons;
        LayoutInflater inflater;

        /**
         * Chooses how listButtons is drawn: 0 for plain buttons, 1 for two-label rows split on " -
         * ", and 2 for the custom_dialog_button_3 style. setLayout reads it first during
         * construction, so a caller who changes it afterwards must call a setter such as
         * setGravity for it to take effect.
         */
        public int listButtonstype = 0;
        ArrayList<String> listButtons;
        ArrayList<Integer> listBackGrounds;
        ArrayList<OnClickListener> listListeners;
        int gravity = Gravity.CENTER;

        String title;
        String message;
        String positiveLabel;
        OnClickListener positiveListener;
        String negativeLabel;
        OnClickListener negativeListener;

        /**
         * Title and message only; buttons come from the chained setters, as in
         * showAlertDialogMessage.
         */
        public CustomDialog(final Activity activity, String title, String message) {
            _construct(activity, title, message, null, null, null, null,
                    0, null, null, null);
        }

        /**
         * Same as the basic form but inflates the given layout id.
         */
        public CustomDialog(final Activity activity, String title, String message, int layoutId) {
            _construct(activity, title, message, null, null, null, null,
                    layoutId, null, null, null);
        }

        /**
         * Sets both labelled buttons up front; a null listener makes that button just dismiss.
         */
        public CustomDialog(final Activity activity, String title, String message, String positiveLabel,
                            OnClickListener positiveListener, String negativeLabel, OnClickListener negativeListener) {
            _construct(activity, title, message, positiveLabel, positiveListener,
                    negativeLabel, negativeListener,
                    0, null, null, null);
        }

        /**
         * Extra-button form: the three lists are read by index together, so each needs at least as
         * many entries as listButtons.
         */
        public CustomDialog(final Activity activity, String title, String message,
                            ArrayList<String> listButtons, ArrayList<Integer> listBackGrounds,
                            ArrayList<OnClickListener> listListeners) {
            _construct(activity, title, message, null, null, null, null,
                    0, listButtons, listBackGrounds, listListeners);
        }

        /**
         * Shared initializer: stores every argument, picks the layout, looks up views and runs
         * setLayout once; it must finish before any setter is called, since they use the same view
         * fields.
         */
        public void _construct(final Activity activity, String title, String message, String positiveLabel,
                               OnClickListener positiveListener, String negativeLabel, OnClickListener negativeListener,
                               int layoutId,
                               ArrayList<String> listButtons, ArrayList<Integer> listBackGrounds,
                               ArrayList<OnClickListener> listListeners) {
            this.activity = activity;
            this.title = title;
            this.message = message;
            this.positiveLabel = positiveLabel;
            this.positiveListener = positiveListener;
            this.negativeLabel = negativeLabel;
            this.negativeListener = negativeListener;
            customLayout = layoutId;
            this.listButtons = listButtons;
            this.listBackGrounds = listBackGrounds;
            this.listListeners = listListeners;
            dialog = new Dialog(activity, R.style.full_screen_dialog);
            // setContentView must happen before the lookups below, because findViewById searches
            // the installed content.
            if (customLayout == 0)
                dialog.setContentView(R.layout.custom_dialog);
            else
                dialog.setContentView(customLayout);

            textViewTitle = dialog.findViewById(R.id.textViewTitle);
            textViewMessage = dialog.findViewById(R.id.textViewMessage);
            buttonPositive = dialog.findViewById(R.id.buttonPositive);
            buttonClose = dialog.findViewById(R.id.buttonClose);
            linearLayoutMultipleButtons = dialog.findViewById(R.id.linearLayoutMultipleButtons);
            // findViewById returns null for ids a custom layout lacks, so these fields can be
            // null, and setCustomDialogInterface checks them before use.
            try {
                relativeLayoutCheckBox = dialog.findViewById(R.id.relativeLayoutCheckBox);
                checkBox = (CheckBox) dialog.findViewById(R.id.checkBox);
                textView = dialog.findViewById(R.id.textView);
            } catch (Exception e) {
                // silence
            }

            // Kept for inflating the extra-button rows in setLayout.
            inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            setLayout();
        }

        /**
         * Stores the callback and, when the layout has the checkbox views, shows the checkbox and
         * its label and forwards each checked change to checkBoxChanged.
         */
        public void setCustomDialogInterface(final CustomDialogInterface customDialogInterface) {
            this.customDialogInterface = customDialogInterface;

            // All three views must exist; the default checkbox stays hidden unless this method is
            // called.
            if (relativeLayoutCheckBox != null && checkBox != null && textView != null) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        customDialogInterface.checkBoxChanged(isChecked);
                    }
                });
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the label toggles the box, which in turn fires the
                        // checked-change listener above.
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });
            }
        }


        /**
         * The dialog can no longer be cancelled with the back key or by touching outside it, so a
         * button must dismiss it.
         */
        public void setNotDismissable() {
            dialog.setCancelable(false);
        }

        /**
         * Applies the stored fields to the views and is safe to run repeatedly: it only sets
         * texts, visibility and listeners, and it clears the extra-button container before
         * refilling it, so rows do not pile up across setter calls.
         */
        public void setLayout() {
            // A null or empty title leaves the title view in its layout-default state.
            if (title != null && !title.equals("")) {
                textViewTitle.setVisibility(View.VISIBLE);
                textViewTitle.setText(title);
            }

            if (message != null) {
                textViewMessage.setVisibility(View.VISIBLE);
                // One specific string resource gets a dedicated style: grey text, a small left
                // icon sized with dp2px, and extra padding.
                if (message.equals(activity.getString(R.string.no_last_acti_label))) {
                    textViewMessage.setText(message);
                    textViewMessage.setTextColor(Color.parseColor("#B4B4B4"));
                    textViewMessage.setCompoundDrawablePadding(LayoutUtilities.dp2px(activity, 8));
                    LayoutUtilities.setLeftDrawable(activity, textViewMessage,
                            R.drawable.nenhum_evento_goals, LayoutUtilities.dp2px(activity, 15));
                    textViewMessage.setPadding(LayoutUtilities.dp2px(activity, 10),
                            LayoutUtilities.dp2px(activity, 50), 0, 0);
                } else
                    LayoutUtilities.setTextViewTextAndCheckIfHTML(textViewMessage, message, false);

                // The gravity applies to the message view only; setGravity stores it and runs this
                // method again.
                textViewMessage.setGravity(gravity);
            }

            // A button is shown only when its label is non-null; with no listener it simply
            // dismisses, while a supplied listener takes over and must dismiss the dialog itself
            // if it should close.
            if (positiveLabel != null) {
                buttonPositive.setVisibility(View.VISIBLE);
                buttonPositive.setText(positiveLabel);
                // A null listener is replaced by one that dismisses the dialog.
                if (positiveListener == null) {
                    buttonPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    buttonPositive.setOnClickListener(positiveListener);
                }
            }
            if (negativeLabel != null) {
                buttonClose.setVisibility(View.VISIBLE);
                buttonClose.setText(negativeLabel);
                if (negativeListener == null) {
                    buttonClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    buttonClose.setOnClickListener(negativeListener);
                }
            }

            // Extra buttons appear only when a list was passed to the constructor; the container
            // is cleared before each fill.
            if (listButtons != null) {
                // button list to buttons
                if (listButtonstype == 0) {
                    // Style 0: one standard button per label, with its background and listener
                    // taken from the same index.
                    linearLayoutMultipleButtons.setVisibility(View.VISIBLE);
                    linearLayoutMultipleButtons.removeAllViews();
                    int i = 0;
                    for (String label : listButtons) {
                        View customView = inflater.inflate(R.layout.custom_dialog_button, null);
                        Button button = customView.findViewById(R.id.button);
                        button.setText(label);
                        // A background list shorter than the labels throws
                        // IndexOutOfBoundsException here.
                        button.setBackgroundResource(listBackGrounds.get(i));
                        button.setOnClickListener(listListeners.get(i));

                        linearLayoutMultipleButtons.addView(customView);

                        i++;
                    }
                } else if (listButtonstype == 1) {
                    linearLayoutMultipleButtons.setVisibility(View.VISIBLE);
                    linearLayoutMultipleButtons.removeAllViews();
                    int i = 0;
                    // Style 1: labels containing " - " become two-text rows, and the rest fall
                    // back to a padded plain button.
                    for (String cmdTuple : listButtons) {
                        // For example "Room A - 3 places" puts "Room A" in the first text and "3
                        // places" in the second; parts after a second separator are dropped.
                        String[] cmd = cmdTuple.split(" - ");

                        // Two-text rows take a listener but no background, so only the
                        // plain-button fallback reads listBackGrounds for that index.
                        if (cmd.length > 1) {
                            View customView = inflater.inflate(R.layout.custom_dialog_button_2, null);

                            TextView textViewLabel1 = customView.findViewById(R.id.textViewLabel1);
                            textViewLabel1.setText(cmd[0]);
                            TextView textViewLabel2 = customView.findViewById(R.id.textViewLabel2);
                            textViewLabel2.setText(cmd[1]);

                            // The listener goes on the whole row view, so a tap anywhere on the
                            // row triggers it.
                            customView.setOnClickListener(listListeners.get(i));

                            linearLayoutMultipleButtons.addView(customView);
                        } else {
                            // The 40 dp top padding sets these plain buttons apart from the
                            // two-text rows above them.
                            View customView = inflater.inflate(R.layout.custom_dialog_button, null);
                            customView.setPadding(0, LayoutUtilities.dp2px(activity, 40), 0, 0);

                            Button button = customView.findViewById(R.id.button);
                            button.setText(cmdTuple);
                            button.setBackgroundResource(listBackGrounds.get(i));
                            button.setOnClickListener(listListeners.get(i));

                            linearLayoutMultipleButtons.addView(customView);
                        }

                        i++;
                    }
                } else if (listButtonstype == 2) {
                    // Style 2 uses the alternate button layout but otherwise follows style 0 index
                    // by index.
                    linearLayoutMultipleButtons.setVisibility(View.VISIBLE);
                    linearLayoutMultipleButtons.removeAllViews();
                    int i = 0;
                    for (String label : listButtons) {
                        View customView = inflater.inflate(R.layout.custom_dialog_button_3, null);
                        Button button = customView.findViewById(R.id.button);
                        button.setText(label);
                        button.setBackgroundResource(listBackGrounds.get(i));
                        button.setOnClickListener(listListeners.get(i));

                        linearLayoutMultipleButtons.addView(customView);

                        i++;
                    }
                }
            }
        }

        /**
         * Shows the dialog only while the owning activity is alive; a finishing or destroyed
         * activity would make show throw a window error.
         */
        public void showDialog() {
            // Any remaining exception from show is swallowed, so a failed show does nothing
            // instead of crashing.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                try {
                    dialog.show();
                } catch (Exception ex) {
                    // silence
                }
            }
        }

        /**
         * Sets the positive button, runs setLayout again and returns this so calls chain into
         * showDialog.
         */
        public CustomDialog setPositiveLabel(String positiveLabel, OnClickListener positiveListener) {
            this.positiveLabel = positiveLabel;
            this.positiveListener = positiveListener;

            setLayout();

            return this;
        }

        /**
         * Sets the close button the same way; a null listener makes it dismiss, which is how most
         * callers here build one-button dialogs.
         */
        public CustomDialog setNegativeLabel(String negativeLabel, OnClickListener negativeListener) {
            this.negativeLabel = negativeLabel;
            this.negativeListener = negativeListener;

            setLayout();

            return this;
        }

        /**
         * Changes the message text alignment only, then runs setLayout again so the change applies
         * right away.
         */
        public CustomDialog setGravity(int gravity) {
            this.gravity = gravity;

            setLayout();

            return this;
        }

        /**
         * Dismisses only when the dialog is showing and its context, if it is an Activity, is
         * neither finishing nor destroyed, so calling it more than once does nothing.
         */
        public void hideDialog() {
            if (dialog == null)
                return;
            Context context = dialog.getContext();
            // The lifecycle check runs only when the dialog's context is itself an Activity.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing() || activity.isDestroyed())
                    return;
            }

            // Dismissing only while showing keeps repeated calls free of effect.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Receives the checkbox state each time it changes, including changes made by tapping the
     * label.
     */
    public interface CustomDialogInterface {
        void checkBoxChanged(boolean isChecked);
    }

    /**
     * Accepts typed digits only if the existing text followed by the new characters parses to an
     * integer within min and max, both ends included. For example, with a range of 1 to 100 and
     * "10" already typed, "5" gives 105 and is rejected, while "0" gives 100 and is accepted.
     */
    public static class InputFilterMinMax implements InputFilter {

        private final int min;
        private final int max;

        /**
         * min and max can be given in either order, since isInRange checks which one is larger.
         */
        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Parses the bounds from strings; a non-numeric value throws NumberFormatException when
         * the filter is built.
         */
        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        /**
         * Returning null keeps the edit as typed, and returning "" drops the new characters.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate puts the new source after the whole existing text, whatever the
                // cursor position given by dstart and dend.
                int input = Integer.parseInt(dest.toString() + source.toString());
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            // A candidate that is not an integer, or one out of range, reaches this line, so the
            // edit is dropped.
            return "";
        }

        /**
         * Inclusive range test in either bound order: isInRange(10, 1, 5) and isInRange(1, 10, 5)
         * both return true.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    /**
     * Limits a decimal field to a number of digits before and after the point using one
     * precompiled pattern.
     */
    public static class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        /**
         * With 5 and 3 the pattern becomes [0-9]{0,4}+((\.[0-9]{0,2})?)||(\.)?; the empty
         * alternative between the two bars also matches an empty string.
         */
        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // Each count is reduced by one inside its quantifier, so up to 4 integer digits and 2
            // decimal digits match for the arguments 5 and 3.
            mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // The pattern is matched against dest, the field content as it was before this edit,
            // and matches() requires the whole text to fit.
            Matcher matcher = mPattern.matcher(dest);
            if (!matcher.matches())
                return "";
            return null;
        }
    }

    /**
     * Switches the app language: it sets the process-wide default Locale, updates the resource
     * configuration's locale and layout direction, and returns a context built from that
     * configuration. Callers must use the returned context, for example in attachBaseContext, to
     * get resources in the new language.
     */
    public static Context setAppLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        // Locale.setDefault affects every later default-locale formatting in the process, such as
        // NumberFormat in isNumeric, not just resources.
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        // The layout direction follows the locale, so a right-to-left language also flips layouts
        // resolved through the returned context.
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        // createConfigurationContext returns a new context and leaves the one passed in on its old
        // resources, which is why the return value matters.
        return context.createConfigurationContext(configuration);
    }

}

/*
 * Keeps a list of pending surveys and, when checkForSurveys finds one whose opening key matches,
 * takes it off the list and shows a full-screen star-rating dialog for it. showSurvey resets the
 * dialog, fetches the survey's title and questions over HTTP, stores the survey and question ids
 * in view tags, and shows the dialog only when the server reports success. Tapping a star sets
 * rank and arms the apply button, whose handler reads those tags back, posts the rank and the
 * typed text, and dismisses the dialog when the save succeeds. The dialog and its views are built
 * once, on the first showSurvey, and reused. One shared instance lives in a static field until
 * removeSingletonInstance clears it.
 */
package com.belvidex.Buganvilia.library.ovgSurveysUtilities;

import android.content.Context;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OVGSurveyDialog {

    /**
     * Created on the first getSingletonInstance call with that call's activity. Later calls return
     * the same object even if they pass a different activity, until removeSingletonInstance sets
     * this back to null.
     */
    public static OVGSurveyDialog singletonInstance = null;

    /**
     * Pending surveys, at most one per idQuestionariosOVG because addSurvey skips repeats.
     * checkForSurveys removes an entry when it shows it. getAllSurveys hands out this live list,
     * so callers can change it directly.
     */
    private final ArrayList<OVGSurvey> allSurveys = new ArrayList<>();

    /**
     * Supplies the dialog's context, the shared preferences, the strings and the activity for the
     * progress and error dialogs.
     */
    private final MainActivity mainActivity;

    /**
     * Stays null until the first showSurvey builds it. The view fields below are also null until
     * then, and every later method dereferences them.
     */
    Dialog dialog;
    TextView textViewtitulo;
    TextView textViewRankQuestion;
    ImageView imageView1Star;
    ImageView imageView2Star;
    ImageView imageView3Star;
    ImageView imageView4Star;
    ImageView imageView5Star;
    EditText editTextObs;
    Button buttonApply;
    TextView textViewFechar;

    /**
     * Zero means no star is chosen yet. The apply button gets its listener only after a star tap
     * sets this to 1 through 5, so a sent rating is always in that range.
     */
    int rank = 0;

    public OVGSurveyDialog(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * The activity argument is used only when no instance exists yet.
     */
    public static OVGSurveyDialog getSingletonInstance(MainActivity mainActivity) {
        if (singletonInstance == null)
            singletonInstance = new OVGSurveyDialog(mainActivity);

        return singletonInstance;
    }

    /**
     * The next getSingletonInstance then builds a new instance with an empty list and no dialog.
     * Surveys still pending in the old instance are lost.
     */
    public static void removeSingletonInstance() {
        singletonInstance = null;
    }

    public ArrayList<OVGSurvey> getAllSurveys() {
        return allSurveys;
    }

    /**
     * Linear scan by id only. A survey whose id is already present is ignored even if its key
     * differs, so the first one added wins. For example, adding (7, 3) and then (7, 4) keeps only
     * (7, 3).
     */
    public void addSurvey(OVGSurvey survey) {
        boolean addSurvey = true;

        for (final OVGSurvey currentSurvey : allSurveys) {
            if (currentSurvey.idQuestionariosOVG == survey.idQuestionariosOVG) {
                addSurvey = false;
                break;
            }
        }

        if (addSurvey)
            allSurveys.add(survey);
    }

    /**
     * Takes only the first match in insertion order and does nothing when none match.
     */
    public void checkForSurveys(int fk_idAberturaQuestionarioOVG) {
        OVGSurvey survey = null;

        for (final OVGSurvey currentSurvey : allSurveys) {
            if (currentSurvey.fk_idAberturaQuestionarioOVG == fk_idAberturaQuestionarioOVG) {
                survey = currentSurvey;
                break;
            }
        }

        if (survey != null) {
            // The survey is removed before the fetch starts, so it is not offered again even if
            // the fetch fails or the server reports no success.
            allSurveys.remove(survey);

            showSurvey(survey.idQuestionariosOVG);
        }
    }

    /**
     * Everything a previous survey may have left is cleared first: the button goes grey with no
     * listener, the text and stars are emptied, and rank returns to 0. This keeps a reused dialog
     * from carrying over an old answer.
     */
    public void showSurvey(int idQuestionariosOVG) {
        if (dialog == null)
            setUpDialog();

        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_3);
        buttonApply.setOnClickListener(null);
        editTextObs.setText("");
        imageView1Star.setImageResource(R.drawable.aval_quest_empty);
        imageView2Star.setImageResource(R.drawable.aval_quest_empty);
        imageView3Star.setImageResource(R.drawable.aval_quest_empty);
        imageView4Star.setImageResource(R.drawable.aval_quest_empty);
        imageView5Star.setImageResource(R.drawable.aval_quest_empty);

        rank = 0;

        // If no token is stored, getString returns the literal default given here, and that value
        // is sent instead.
        final SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        RequestParams requestParams = new RequestParams();
        requestParams.put("idQuestionariosOVG", idQuestionariosOVG);

        // The token goes into RestClient's static field, which the save request later overwrites,
        // so it is set here before each fetch.
        RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");

        RestClient.get("apiInquiriesOVG.php?method=getOVGInquiryById", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                String string = new String(responseBytes, StandardCharsets.UTF_8);

                try {
                    final JSONObject result = new JSONObject(string);

                    // Only a flag of 1 fills and shows the dialog. With any other value, or a JSON
                    // error caught below, nothing is shown, and the survey is already gone from
                    // the list.
                    if (result.getInt("successGetOVGInquiryById") == 1) {
                        final JSONObject object = result.getJSONObject("info");

                        textViewtitulo.setText(object.getString("titulo"));
                        // The survey id travels to the save request through this tag. The apply
                        // handler casts it back to Integer.
                        textViewtitulo.setTag(idQuestionariosOVG);

                        // The questions are read from the top-level result, not from info.
                        final JSONArray questions = result.getJSONArray("perguntas");

                        // A question of type 1 or 3 overwrites that view's text and tag, so if the
                        // same type appears more than once, the last one wins. Other types are
                        // ignored.
                        for (int i = 0; i < questions.length(); i++) {
                            final JSONObject question = questions.getJSONObject(i);

                            // Question type 1 is the star rating, type 3 the free-text observation
                            if (question.getInt("fk_idTipoPergunta") == 1) {
                                textViewRankQuestion.setText(question.getString("pergunta"));
                                textViewRankQuestion.setTag(question.getInt("idQuestionariosPerguntasOVG"));
                            }
                            else if (question.getInt("fk_idTipoPergunta") == 3) {
                                editTextObs.setHint(question.getString("pergunta"));
                                editTextObs.setTag(question.getInt("idQuestionariosPerguntasOVG"));
                            }
                        }

                        // Shown only after the title and question tags are in place, so the apply
                        // handler can read them.
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed fetch is silent: no dialog and no message.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    /**
     * The content view must be set before importaAssets can look up views in it, and the views
     * must exist before setMainButtons attaches listeners.
     */
    private void setUpDialog() {
        dialog = new Dialog(mainActivity, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.ovg_survey_layout);

        importaAssets(dialog);

        setMainButtons();
    }

    /**
     * These lookups run once per dialog. Every later showSurvey reuses the same view objects.
     */
    private void importaAssets(Dialog dialog) {
        textViewtitulo = dialog.findViewById(R.id.textViewtitulo);
        textViewRankQuestion = dialog.findViewById(R.id.textViewRankQuestion);
        imageView1Star = dialog.findViewById(R.id.imageView1Star);
        imageView2Star = dialog.findViewById(R.id.imageView2Star);
        imageView3Star = dialog.findViewById(R.id.imageView3Star);
        imageView4Star = dialog.findViewById(R.id.imageView4Star);
        imageView5Star = dialog.findViewById(R.id.imageView5Star);
        editTextObs = dialog.findViewById(R.id.editTextObs);
        buttonApply = dialog.findViewById(R.id.buttonApply);
        textViewFechar = dialog.findViewById(R.id.textViewFechar);
    }

    private void setMainButtons() {
        // Shared by all five stars. The tapped star and every star before it are filled, and the
        // rest are emptied. For example, tapping the third star fills 1 to 3, empties 4 and 5, and
        // sets rank to 3. A later tap on a lower star clears the higher ones again.
        View.OnClickListener onClickListenerStars = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.imageView1Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView3Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);

                    rank = 1;
                }
                else if (view.getId() == R.id.imageView2Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);

                    rank = 2;
                }
                else if (view.getId() == R.id.imageView3Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);

                    rank = 3;
                }
                else if (view.getId() == R.id.imageView4Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);

                    rank = 4;
                }
                else if (view.getId() == R.id.imageView5Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest);
                    imageView5Star.setImageResource(R.drawable.aval_quest);

                    rank = 5;
                }

                // Each star tap replaces the button's listener with a fresh one, so repeated taps
                // never stack handlers. The rank is read when the button is pressed, not when it
                // was armed.
                buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_2);
                buttonApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The progress dialog is shown before the JSON is built, and each exit
                        // below hides it: a build error, the success handler and the failure
                        // handler.
                        final LayoutUtilities.CustomProgressDialog customProgressDialog = LayoutUtilities.CustomProgressDialog.getInstance();
                        customProgressDialog.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

                        JSONObject saveJsonObject = new JSONObject();

                        try {
                            saveJsonObject.put("typeOS", 6);
                            // Unboxing a missing tag throws. The catch below then hides the
                            // progress dialog and returns without sending anything.
                            saveJsonObject.put("idQuestionariosOVG", ((Integer) textViewtitulo.getTag()).intValue());

                            JSONArray array = new JSONArray();

                            // The body has the form
                            // {"typeOS":6,"idQuestionariosOVG":12,"respostas":[{"idQuestionariosPerguntasOVG":40,"resposta":4},{"idQuestionariosPerguntasOVG":41,"resposta":"text"}]}.
                            // The rating is keyed by the star question's id and the typed text by
                            // the observation question's id. Empty text is sent as "".
                            JSONObject answer1 = new JSONObject();
                            answer1.put("idQuestionariosPerguntasOVG", ((Integer) textViewRankQuestion.getTag()).intValue());
                            answer1.put("resposta", rank);

                            JSONObject answer2 = new JSONObject();
                            answer2.put("idQuestionariosPerguntasOVG", ((Integer) editTextObs.getTag()).intValue());
                            answer2.put("resposta", editTextObs.getText().toString());

                            array.put(answer1);
                            array.put(answer2);

                            saveJsonObject.put("respostas", array);
                        } catch (Exception e) {
                            e.printStackTrace();

                            customProgressDialog.hideProgress();

                            return;
                        }

                        // Serialised and encoded as UTF-8 for the JSON post.
                        StringEntity stringEntity = new StringEntity(saveJsonObject.toString(), "UTF-8");

                        // The token is cleared before the save. Unlike the fetch, this call passes
                        // the activity and the base URL explicitly.
                        RestClient.currentToken = "";
                        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiInquiriesOVG.php?method=saveOVGInquiry", stringEntity, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                String string = new String(bytes, StandardCharsets.UTF_8);

                                try {
                                    JSONObject object = new JSONObject(string);

                                    // Only a flag of 1 closes the dialog. In every other case it
                                    // stays open with the answer and the armed button, so the user
                                    // can press apply again.
                                    if (object.getInt("successSaveOVGInquiry") == 1) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                    }
                                    else {
                                        // When the flag is not 1 and the response has no message,
                                        // the user sees nothing except the spinner closing.
                                        if (object.has("message"))
                                            new LayoutUtilities.CustomDialog(mainActivity, "", object.getString("message")).
                                                    setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).
                                                    showDialog();
                                    }
                                } catch (Exception e) {
                                    // A body that is not valid JSON, or lacks the flag, gets the
                                    // same generic communication error as a network failure.
                                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
                                            mainActivity.getSafeString(R.string.no_comunication_message)).
                                            setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).
                                            showDialog();
                                }

                                // Runs after either branch, so the spinner closes on every
                                // successful HTTP response.
                                customProgressDialog.hideProgress();
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                // On a network failure the dialog stays open with the answer
                                // intact, so the user can retry.
                                customProgressDialog.hideProgress();

                                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication),
                                        mainActivity.getSafeString(R.string.no_comunication_message)).
                                        setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).
                                        showDialog();
                            }
                        });

                    }
                });
            }
        };

        imageView1Star.setOnClickListener(onClickListenerStars);
        imageView2Star.setOnClickListener(onClickListenerStars);
        imageView3Star.setOnClickListener(onClickListenerStars);
        imageView4Star.setOnClickListener(onClickListenerStars);
        imageView5Star.setOnClickListener(onClickListenerStars);

        // Closing sends nothing. The survey was already removed from the list, so checkForSurveys
        // will not show it again unless addSurvey puts it back.
        textViewFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }
}

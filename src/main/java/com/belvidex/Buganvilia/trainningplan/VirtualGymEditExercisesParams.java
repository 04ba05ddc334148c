/*
 * Lets the user edit the parameter values of one training-plan exercise, grouped into up to four
 * categories (group ids 1 to 4), each with its own tab image and input panels. onCreateView binds
 * the views, copies the fragment arguments into string fields, and shows the first selected group.
 * It fills the inputs from those fields and only then attaches a shared text watcher that writes
 * later edits back into the same fields. Any non-empty value enables the apply button, which packs
 * every field into a JSON string and hands it to MainActivity.closeCurrentFragment. Going back
 * after the button has been enabled first asks for confirmation.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.navigationdrawer.CustomGoBackClass;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.LayoutRes.OnSwipeTouchListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CustomGoBackClass so the host activity can route its back action to goBackOperation,
 * which confirms before discarding edits.
 */
public class VirtualGymEditExercisesParams extends Fragment implements CustomGoBackClass {

    private SharedPreferences prefs;

    private TextView textViewTabTitle;
    private TextView textViewClear;
    private TextView textViewExerciseName;

    private ImageView imageViewClose;

    private ImageView imageViewTf;
    private ImageView imageViewCardio;
    private ImageView imageViewMusc;
    private ImageView imageViewAlong;

    private LinearLayout linearLayoutTf1;
    private LinearLayout linearLayoutTf2;
    private LinearLayout linearLayoutTf3;
    private LinearLayout linearLayoutCardio1;
    private LinearLayout linearLayoutCardio2;
    private LinearLayout linearLayoutMusc1;
    private LinearLayout linearLayoutMusc2;
    private LinearLayout linearLayoutAlong;

    private EditText editTextTfSeries;
    private EditText editTextTfCarga;
    private EditText editTextTfDuracao;
    private EditText editTextTfReps;
    private EditText editTextTfIntervalo;
    private EditText editTextcardioTempo;
    private EditText editTextcardioValocidade;
    private EditText editTextcardioInclinacao;
    private EditText editTextcardioFCT;
    private EditText editTextmuscCarga;
    private EditText editTextmuscSeries;
    private EditText editTextmuscReps;
    private EditText editTextmuscIntervalo;
    private EditText editTextalongTempo;
    private EditText editTextalongSeries;

    private Button buttonApply;

    /**
     * Exercise label read from the arguments; it replaces the layout's name text only when it is
     * non-empty.
     */
    String exercise = "";
    /**
     * Index passed through unchanged into the result JSON under "position", so the caller can tell
     * which exercise the result belongs to.
     */
    int position = 0;
    /**
     * Group ids this exercise belongs to (1 to 4). They decide which tabs and panels are
     * reachable, whether swiping and tab clicks are wired, and which group id is returned.
     */
    ArrayList<Integer> selectedIdGruposPlanoTreino = new ArrayList<>();
    ArrayList<String> exercisesType = new ArrayList<>();

    /**
     * Current text of each input, kept in fields so the apply listener can read all of them,
     * including inputs on panels that are hidden.
     */
    String tfSeries = "";
    String tfCarga = "";
    String tfDuracao = "";
    String tfReps = "";
    String tfIntervalo = "";

    /**
     * Cardio group values. Like the others they start as "" and stay "" when the argument key is
     * absent.
     */
    String cardioTempo = "";
    String cardioValocidade = "";
    String cardioInclinacao = "";
    String cardioFCT = "";

    /**
     * Values for group 3, shown in the musc panels.
     */
    String muscCarga = "";
    String muscSeries = "";
    String muscReps = "";
    String muscIntervalo = "";

    /**
     * Values for group 4, shown in the along panel.
     */
    String alongTempo = "";
    String alongSeries = "";

    String nome = "";

    /**
     * View id of the tab image now shown. The swipe handlers match it against the four image ids
     * to find the current position in the tab order.
     */
    int idCurrentView;

    /**
     * Confirmation dialog built by goBackOperation; kept in a field so its own button listeners
     * can hide it.
     */
    LayoutUtilities.CustomDialog dialog;

    /**
     * Set to true once activateButton runs. From then on, going back asks for confirmation instead
     * of closing at once.
     */
    Boolean makeChanges = false;

    /**
     * Host activity cast once in onCreateView. It is used to close this fragment and to look up
     * dialog strings.
     */
    MainActivity mainActivity;

    /**
     * Binds every view this fragment uses from the inflated layout. It ends by putting the apply
     * button into its disabled look, so it must run before any method that touches these fields.
     */
    public void importarAssets(View v) {

        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewTabTitle = v.findViewById(R.id.textViewTabTitle);
        textViewClear = v.findViewById(R.id.textViewClear);
        textViewExerciseName = v.findViewById(R.id.textViewExerciseName);

        imageViewClose = v.findViewById(R.id.imageViewClose);

        imageViewTf = v.findViewById(R.id.imageViewTf);
        imageViewCardio = v.findViewById(R.id.imageViewCardio);
        imageViewMusc = v.findViewById(R.id.imageViewMusc);
        imageViewAlong = v.findViewById(R.id.imageViewAlong);

        linearLayoutTf1 = v.findViewById(R.id.linearLayoutTf1);
        linearLayoutTf2 = v.findViewById(R.id.linearLayoutTf2);
        linearLayoutTf3 = v.findViewById(R.id.linearLayoutTf3);
        linearLayoutCardio1 = v.findViewById(R.id.linearLayoutCardio1);
        linearLayoutCardio2 = v.findViewById(R.id.linearLayoutCardio2);
        linearLayoutMusc1 = v.findViewById(R.id.linearLayoutMusc1);
        linearLayoutMusc2 = v.findViewById(R.id.linearLayoutMusc2);
        linearLayoutAlong = v.findViewById(R.id.linearLayoutAlong);

        editTextTfSeries = v.findViewById(R.id.editTextTfSeries);
        editTextTfCarga = v.findViewById(R.id.editTextTfCarga);
        editTextTfDuracao = v.findViewById(R.id.editTextTfDuracao);
        editTextTfReps = v.findViewById(R.id.editTextTfReps);
        editTextTfIntervalo = v.findViewById(R.id.editTextTfIntervalo);
        editTextcardioTempo = v.findViewById(R.id.editTextcardioTempo);
        editTextcardioValocidade = v.findViewById(R.id.editTextcardioValocidade);
        editTextcardioInclinacao = v.findViewById(R.id.editTextcardioInclinacao);
        editTextcardioFCT = v.findViewById(R.id.editTextcardioFCT);
        editTextmuscCarga = v.findViewById(R.id.editTextmuscCarga);
        editTextmuscSeries = v.findViewById(R.id.editTextmuscSeries);
        editTextmuscReps = v.findViewById(R.id.editTextmuscReps);
        editTextmuscIntervalo = v.findViewById(R.id.editTextmuscIntervalo);
        editTextalongTempo = v.findViewById(R.id.editTextalongTempo);
        editTextalongSeries = v.findViewById(R.id.editTextalongSeries);

        buttonApply = v.findViewById(R.id.buttonApply);

        // Starts disabled. Only a non-empty prefilled value or a non-empty edit enables the
        // button.
        deActivateButton();
    }

    /**
     * Enables the apply button. It can run many times, once per non-empty keystroke, and each call
     * replaces the click listener with an equivalent one.
     */
    private void activateButton() {

        // Marks the form as changed, which goBackOperation checks before leaving.
        makeChanges = true;

        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
        // On click, builds the result from the stored string fields rather than from the
        // EditTexts. Values typed on hidden panels are therefore included too.
        buttonApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Every key is always written, with "" for values that were never entered, so the
                // receiver gets a fixed set of fifteen text keys plus position and the group id.
                JSONObject jo = new JSONObject();

                try {
                    jo.put("tfSeries", tfSeries);
                    jo.put("tfCarga", tfCarga);
                    jo.put("tfDuracao", tfDuracao);
                    jo.put("tfReps", tfReps);
                    jo.put("tfIntervalo", tfIntervalo);
                    jo.put("cardioTempo", cardioTempo);
                    jo.put("cardioValocidade", cardioValocidade);
                    jo.put("cardioInclinacao", cardioInclinacao);
                    jo.put("cardioFCT", cardioFCT);
                    jo.put("muscCarga", muscCarga);
                    jo.put("muscSeries", muscSeries);
                    jo.put("muscReps", muscReps);
                    jo.put("muscIntervalo", muscIntervalo);
                    jo.put("alongTempo", alongTempo);
                    jo.put("alongSeries", alongSeries);
                    jo.put("position", position);

                    // A single group id is returned as is. With zero or several selected groups
                    // the result carries 0 instead, for example [2] gives 2 and [1, 3] gives 0.
                    if (selectedIdGruposPlanoTreino.size() == 1) {
                        jo.put("idGruposPlanoTreino", selectedIdGruposPlanoTreino.get(0));
                    } else {
                        jo.put("idGruposPlanoTreino", 0);
                    }

                } catch (JSONException e) {
                    // A JSONException is only printed. The partly filled object is still sent
                    // below.
                    e.printStackTrace();
                }

                ((MainActivity)getActivity()).closeCurrentFragment(jo.toString(), null);
            }
        });
    }

    /**
     * Puts the button in its inactive background and installs a listener that does nothing. Taps
     * are swallowed instead of producing a result.
     */
    private void deActivateButton() {
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_3);
        buttonApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
    }

    /**
     * Inflates the layout, reads the arguments, wires tabs and swipes, then fills and watches the
     * inputs. Those last three calls must stay in this order (see below).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.edit_exercise_params, container, false);

        // Cast before importarAssets so the activity reference is ready for every later handler.
        mainActivity = (MainActivity) getActivity();

        importarAssets(v);

        // Without arguments every field keeps its "" default, position stays 0 and the group list
        // stays empty. With an empty list no tab or panel is made visible.
        Bundle bundle = this.getArguments();

        if (bundle != null) {

            // Each key falls back to "" when it is missing, so the later setText calls and the
            // JSON never see an absent key.
            tfSeries = bundle.containsKey("tfSeries") ? bundle.getString("tfSeries") : "";
            tfCarga = bundle.containsKey("tfCarga") ? bundle.getString("tfCarga") : "";
            tfDuracao = bundle.containsKey("tfDuracao") ? bundle.getString("tfDuracao") : "";
            tfReps = bundle.containsKey("tfReps") ? bundle.getString("tfReps") : "";
            tfIntervalo = bundle.containsKey("tfIntervalo") ? bundle.getString("tfIntervalo") : "";
            cardioTempo = bundle.containsKey("cardioTempo") ? bundle.getString("cardioTempo") : "";
            cardioValocidade = bundle.containsKey("cardioValocidade") ? bundle.getString("cardioValocidade") : "";
            cardioInclinacao = bundle.containsKey("cardioInclinacao") ? bundle.getString("cardioInclinacao") : "";
            cardioFCT = bundle.containsKey("cardioFCT") ? bundle.getString("cardioFCT") : "";
            muscCarga = bundle.containsKey("muscCarga") ? bundle.getString("muscCarga") : "";
            muscSeries = bundle.containsKey("muscSeries") ? bundle.getString("muscSeries") : "";
            muscReps = bundle.containsKey("muscReps") ? bundle.getString("muscReps") : "";
            muscIntervalo = bundle.containsKey("muscIntervalo") ? bundle.getString("muscIntervalo") : "";
            alongTempo = bundle.containsKey("alongTempo") ? bundle.getString("alongTempo") : "";
            alongSeries = bundle.containsKey("alongSeries") ? bundle.getString("alongSeries") : "";
            exercise = bundle.containsKey("exercise") ? bundle.getString("exercise") : "";
            position = bundle.containsKey("position") ? bundle.getInt("position") : 0;

            // A missing key yields a fresh empty list. Several checks below compare this list's
            // size with 0 and 1.
            selectedIdGruposPlanoTreino = bundle.containsKey("selectedIdGruposPlanoTreino") ? bundle.getIntegerArrayList("selectedIdGruposPlanoTreino") : new ArrayList<Integer>();
        }

        // Tab images of the selected groups, always in group order 1, 2, 3, 4 whatever order the
        // list holds. The swipe handlers step through this list.
        final ArrayList<ImageView> allImageViews = new ArrayList<>();

        if (selectedIdGruposPlanoTreino.size()>0) {

            if (selectedIdGruposPlanoTreino.contains(1)) {
                allImageViews.add(imageViewTf);
            }

            if (selectedIdGruposPlanoTreino.contains(2)) {
                allImageViews.add(imageViewCardio);
            }

            if (selectedIdGruposPlanoTreino.contains(3)) {
                allImageViews.add(imageViewMusc);
            }

            if (selectedIdGruposPlanoTreino.contains(4)) {
                allImageViews.add(imageViewAlong);
            }
        }

        // Swiping between tabs is only wired when there are at least two groups. With one group
        // there is nothing to switch to.
        if (selectedIdGruposPlanoTreino.size()>1) {

            // The swipe listener is attached to the fragment's root view, so swipes are handled
            // over the whole screen area of this fragment.
            v.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
                public void onSwipeLeft() {

                    // Maps idCurrentView back to its image. If nothing matches, indexOf returns -1
                    // and the next index becomes 0, the first tab.
                    ImageView currentImageView = null;

                    if (idCurrentView == imageViewTf.getId()) {
                        currentImageView = imageViewTf;
                    } else if (idCurrentView == imageViewCardio.getId()) {
                        currentImageView = imageViewCardio;
                    } else if (idCurrentView == imageViewMusc.getId()) {
                        currentImageView = imageViewMusc;
                    } else if (idCurrentView == imageViewAlong.getId()) {
                        currentImageView = imageViewAlong;
                    }

                    int currentIndex = allImageViews.indexOf(currentImageView);

                    int nextIndex = currentIndex+1;

                    // Wraps past the last tab back to the first. With groups {1, 3, 4} and the
                    // along tab current (index 2), nextIndex 3 is greater than 2, so the tab goes
                    // back to index 0 (Tf).
                    if (nextIndex>allImageViews.size()-1) {
                        nextIndex = 0;
                    }

                    changeExerciseType(allImageViews.get(nextIndex));

                }
                // Mirror of onSwipeLeft that steps backwards. From index 0 the previous index -1
                // wraps to size-1, for example from Tf to along with groups {1, 3, 4}.
                public void onSwipeRight() {

                    ImageView currentImageView = null;

                    if (idCurrentView == imageViewTf.getId()) {
                        currentImageView = imageViewTf;
                    } else if (idCurrentView == imageViewCardio.getId()) {
                        currentImageView = imageViewCardio;
                    } else if (idCurrentView == imageViewMusc.getId()) {
                        currentImageView = imageViewMusc;
                    } else if (idCurrentView == imageViewAlong.getId()) {
                        currentImageView = imageViewAlong;
                    }

                    int currentIndex = allImageViews.indexOf(currentImageView);

                    int previousIndex = currentIndex-1;

                    if (previousIndex<0) {
                        previousIndex = allImageViews.size()-1;
                    }

                    changeExerciseType(allImageViews.get(previousIndex));

                }
            });
        }

        // Shows the first selected group and sets idCurrentView, which the swipe handlers need
        // before the first swipe.
        setButtons();
        // Fills the inputs before setEditText attaches the watcher, so the initial setText calls
        // do not pass through the watcher. This method enables the button itself when any value is
        // prefilled.
        setEditTextViews();
        setEditText();

        // Passes false to the shared bottom-menu fragment's background toggle, only if that static
        // instance exists.
        if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }

        return v;
    }

    /**
     * Attaches one shared text watcher and one shared focus listener to all fifteen inputs.
     */
    private void setEditText() {

        // Copies each edit into its matching string field. It only ever enables the button, so
        // clearing a field to "" stores "" but leaves the button enabled.
        TextWatcher textwatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The shared watcher finds the edited field by matching its Editable instance
                if (editTextTfSeries.getText() == s) {
                    tfSeries = s.toString();
                } else if (editTextTfCarga.getText() == s) {
                    tfCarga = s.toString();
                } else if (editTextTfDuracao.getText() == s) {
                    tfDuracao = s.toString();
                } else if (editTextTfReps.getText() == s) {
                    tfReps = s.toString();
                } else if (editTextTfIntervalo.getText() == s) {
                    tfIntervalo = s.toString();
                } else if (editTextcardioTempo.getText() == s) {
                    cardioTempo = s.toString();
                } else if (editTextcardioValocidade.getText() == s) {
                    cardioValocidade = s.toString();
                } else if (editTextcardioInclinacao.getText() == s) {
                    cardioInclinacao = s.toString();
                } else if (editTextcardioFCT.getText() == s) {
                    cardioFCT = s.toString();
                } else if (editTextmuscCarga.getText() == s) {
                    muscCarga = s.toString();
                } else if (editTextmuscSeries.getText() == s) {
                    muscSeries = s.toString();
                } else if (editTextmuscReps.getText() == s) {
                    muscReps = s.toString();
                } else if (editTextmuscIntervalo.getText() == s) {
                    muscIntervalo = s.toString();
                } else if (editTextalongTempo.getText() == s) {
                    alongTempo = s.toString();
                } else if (editTextalongSeries.getText() == s) {
                    alongSeries = s.toString();
                }

                // Any non-empty text darkens the clear label and enables apply. Empty text changes
                // neither.
                if (!s.toString().equals("")) {
                    textViewClear.setTextColor(Color.rgb(110, 110, 110));
                    activateButton();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };

        // When an input gains focus and holds exactly "0", that text is cleared so the user can
        // type a fresh value. Other values, such as "00" or "0.0", are left alone.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    EditText editText = (EditText) v;

                    String text = editText.getText().toString();

                    // Clearing through setText fires the watcher with "", so the matching field is
                    // updated to "" as well.
                    if (text.equals("0")) {
                        editText.setText("");
                    }
                }
            }
        };

        // Each input gets the same two listeners. A new input needs both these calls and a branch
        // in afterTextChanged, or its value never reaches the result.
        editTextTfSeries.addTextChangedListener(textwatcher);
        editTextTfSeries.setOnFocusChangeListener(onFocusChangeListener);
        editTextTfCarga.addTextChangedListener(textwatcher);
        editTextTfCarga.setOnFocusChangeListener(onFocusChangeListener);
        editTextTfDuracao.addTextChangedListener(textwatcher);
        editTextTfDuracao.setOnFocusChangeListener(onFocusChangeListener);
        editTextTfReps.addTextChangedListener(textwatcher);
        editTextTfReps.setOnFocusChangeListener(onFocusChangeListener);
        editTextTfIntervalo.addTextChangedListener(textwatcher);
        editTextTfIntervalo.setOnFocusChangeListener(onFocusChangeListener);
        editTextcardioTempo.addTextChangedListener(textwatcher);
        editTextcardioTempo.setOnFocusChangeListener(onFocusChangeListener);
        editTextcardioValocidade.addTextChangedListener(textwatcher);
        editTextcardioValocidade.setOnFocusChangeListener(onFocusChangeListener);
        editTextcardioInclinacao.addTextChangedListener(textwatcher);
        editTextcardioInclinacao.setOnFocusChangeListener(onFocusChangeListener);
        editTextcardioFCT.addTextChangedListener(textwatcher);
        editTextcardioFCT.setOnFocusChangeListener(onFocusChangeListener);
        editTextmuscCarga.addTextChangedListener(textwatcher);
        editTextmuscCarga.setOnFocusChangeListener(onFocusChangeListener);
        editTextmuscSeries.addTextChangedListener(textwatcher);
        editTextmuscSeries.setOnFocusChangeListener(onFocusChangeListener);
        editTextmuscReps.addTextChangedListener(textwatcher);
        editTextmuscReps.setOnFocusChangeListener(onFocusChangeListener);
        editTextmuscIntervalo.addTextChangedListener(textwatcher);
        editTextmuscIntervalo.setOnFocusChangeListener(onFocusChangeListener);
        editTextalongTempo.addTextChangedListener(textwatcher);
        editTextalongTempo.setOnFocusChangeListener(onFocusChangeListener);
        editTextalongSeries.addTextChangedListener(textwatcher);
        editTextalongSeries.setOnFocusChangeListener(onFocusChangeListener);
    }

    /**
     * Picks the initial tab, sets tab visibility and wires the close and clear controls.
     */
    private void setButtons() {

        // Chooses the first present id in the fixed order 1, 2, 3, 4 and not the list's first
        // element, for example [3, 2] opens the cardio tab. If no id from 1 to 4 is present, no
        // panel is shown and idCurrentView keeps its default of 0.
        if (selectedIdGruposPlanoTreino.contains(1)) {
            imageViewTf.setImageResource(R.drawable.bar_selected);
            linearLayoutTf1.setVisibility(View.VISIBLE);
            linearLayoutTf2.setVisibility(View.VISIBLE);
            linearLayoutTf3.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.tf);
            idCurrentView = imageViewTf.getId();
        } else if (selectedIdGruposPlanoTreino.contains(2)) {
            imageViewCardio.setImageResource(R.drawable.bar_selected);
            linearLayoutCardio1.setVisibility(View.VISIBLE);
            linearLayoutCardio2.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.cardio);
            idCurrentView = imageViewCardio.getId();
        } else if (selectedIdGruposPlanoTreino.contains(3)) {
            imageViewMusc.setImageResource(R.drawable.bar_selected);
            linearLayoutMusc1.setVisibility(View.VISIBLE);
            linearLayoutMusc2.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.musc);
            idCurrentView = imageViewMusc.getId();
        } else if (selectedIdGruposPlanoTreino.contains(4)) {
            imageViewAlong.setImageResource(R.drawable.bar_selected);
            linearLayoutAlong.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.along);
            idCurrentView = imageViewAlong.getId();
        }

        // All tab images are hidden first. They are shown again only when several groups exist, so
        // a single-group exercise has no tab bar.
        imageViewTf.setVisibility(View.GONE);
        imageViewCardio.setVisibility(View.GONE);
        imageViewMusc.setVisibility(View.GONE);
        imageViewAlong.setVisibility(View.GONE);

        // Only tabs of selected groups get a click listener and become visible, which matches the
        // tabs the swipe handlers can reach.
        if (selectedIdGruposPlanoTreino.size() > 1) {

            View.OnClickListener buttonOnclick = new View.OnClickListener() {
                public void onClick(View v) {

                    changeExerciseType(v);

                }
            };

            if (selectedIdGruposPlanoTreino.contains(1)) {
                imageViewTf.setOnClickListener(buttonOnclick);
                imageViewTf.setVisibility(View.VISIBLE);
            }

            if (selectedIdGruposPlanoTreino.contains(2)) {
                imageViewCardio.setOnClickListener(buttonOnclick);
                imageViewCardio.setVisibility(View.VISIBLE);
            }

            if (selectedIdGruposPlanoTreino.contains(3)) {
                imageViewMusc.setOnClickListener(buttonOnclick);
                imageViewMusc.setVisibility(View.VISIBLE);
            }

            if (selectedIdGruposPlanoTreino.contains(4)) {
                imageViewAlong.setOnClickListener(buttonOnclick);
                imageViewAlong.setVisibility(View.VISIBLE);
            }
        }

        // Same background toggle as in onCreateView, again skipped when the shared instance is
        // null.
        if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }

        // Closing goes through goBackOperation, so it gets the same confirmation as the back
        // action.
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBackOperation();
            }
        });

        // Clears every input, not only the visible panel. Each setText("") runs through the
        // watcher and resets the matching string field to "".
        textViewClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editTextTfSeries.setText("");
                editTextTfCarga.setText("");
                editTextTfDuracao.setText("");
                editTextTfReps.setText("");
                editTextTfIntervalo.setText("");
                editTextcardioTempo.setText("");
                editTextcardioValocidade.setText("");
                editTextcardioInclinacao.setText("");
                editTextcardioFCT.setText("");
                editTextmuscCarga.setText("");
                editTextmuscSeries.setText("");
                editTextmuscReps.setText("");
                editTextmuscIntervalo.setText("");
                editTextalongTempo.setText("");
                editTextalongSeries.setText("");

                // Resets the label to the light colour used for an empty form. The apply button
                // stays in whatever state it was in.
                textViewClear.setTextColor(Color.parseColor("#D2D2D2"));
            }
        });
    }

    /**
     * Switches to the tab of the given image. It first resets every tab image and panel, then
     * turns on only the chosen one, so exactly one panel set is visible afterwards.
     */
    private void changeExerciseType(View v) {

        // Stored first so the next swipe starts from this tab, whether the switch came from a
        // click or a swipe.
        idCurrentView = v.getId();

        imageViewTf.setImageResource(R.drawable.bar_unselected);
        imageViewCardio.setImageResource(R.drawable.bar_unselected);
        imageViewMusc.setImageResource(R.drawable.bar_unselected);
        imageViewAlong.setImageResource(R.drawable.bar_unselected);

        linearLayoutTf1.setVisibility(View.GONE);
        linearLayoutTf2.setVisibility(View.GONE);
        linearLayoutTf3.setVisibility(View.GONE);
        linearLayoutCardio1.setVisibility(View.GONE);
        linearLayoutCardio2.setVisibility(View.GONE);
        linearLayoutMusc1.setVisibility(View.GONE);
        linearLayoutMusc2.setVisibility(View.GONE);
        linearLayoutAlong.setVisibility(View.GONE);

        // Compares with the layout ids directly. These equal the bound views' getId() values,
        // since the views were found by those ids.
        int id = v.getId();
        if (id == R.id.imageViewTf) {
            imageViewTf.setImageResource(R.drawable.bar_selected);
            linearLayoutTf1.setVisibility(View.VISIBLE);
            linearLayoutTf2.setVisibility(View.VISIBLE);
            linearLayoutTf3.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.tf);
        } else if (id == R.id.imageViewCardio) {
            imageViewCardio.setImageResource(R.drawable.bar_selected);
            linearLayoutCardio1.setVisibility(View.VISIBLE);
            linearLayoutCardio2.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.cardio);
        } else if (id == R.id.imageViewMusc) {
            imageViewMusc.setImageResource(R.drawable.bar_selected);
            linearLayoutMusc1.setVisibility(View.VISIBLE);
            linearLayoutMusc2.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.musc);
        } else if (id == R.id.imageViewAlong) {
            imageViewAlong.setImageResource(R.drawable.bar_selected);
            linearLayoutAlong.setVisibility(View.VISIBLE);
            textViewTabTitle.setText(R.string.along);
        }

    }

    /**
     * Pushes the stored argument values into the inputs. It then sets the clear label colour and
     * the button state from whether anything was prefilled.
     */
    private void setEditTextViews() {

        editTextTfSeries.setText(tfSeries);
        editTextTfCarga.setText(tfCarga);
        editTextTfDuracao.setText(tfDuracao);
        editTextTfReps.setText(tfReps);
        editTextTfIntervalo.setText(tfIntervalo);
        editTextcardioTempo.setText(cardioTempo);
        editTextcardioValocidade.setText(cardioValocidade);
        editTextcardioInclinacao.setText(cardioInclinacao);
        editTextcardioFCT.setText(cardioFCT);
        editTextmuscCarga.setText(muscCarga);
        editTextmuscSeries.setText(muscSeries);
        editTextmuscReps.setText(muscReps);
        editTextmuscIntervalo.setText(muscIntervalo);
        editTextalongTempo.setText(alongTempo);
        editTextalongSeries.setText(alongSeries);

        // Checks the EditText contents, which now equal the stored fields. Only when all fifteen
        // are empty do the light label and the disabled button stay.
        if (
                editTextTfSeries.getText().toString().equals("") &&
                        editTextTfCarga.getText().toString().equals("") &&
                        editTextTfDuracao.getText().toString().equals("") &&
                        editTextTfReps.getText().toString().equals("") &&
                        editTextTfIntervalo.getText().toString().equals("") &&
                        editTextcardioTempo.getText().toString().equals("") &&
                        editTextcardioValocidade.getText().toString().equals("") &&
                        editTextcardioInclinacao.getText().toString().equals("") &&
                        editTextcardioFCT.getText().toString().equals("") &&
                        editTextmuscCarga.getText().toString().equals("") &&
                        editTextmuscSeries.getText().toString().equals("") &&
                        editTextmuscReps.getText().toString().equals("") &&
                        editTextmuscIntervalo.getText().toString().equals("") &&
                        editTextalongTempo.getText().toString().equals("") &&
                        editTextalongSeries.getText().toString().equals("")
        ) {
            textViewClear.setTextColor(Color.parseColor("#D2D2D2"));
        } else {
            textViewClear.setTextColor(Color.rgb(110, 110, 110));
            // Prefilled values enable the button, and with it makeChanges. A later back action
            // then asks for confirmation even if nothing was edited.
            activateButton();
        }

        // An empty exercise name keeps whatever text the layout already shows.
        if (!exercise.equals("")) {
            textViewExerciseName.setText(exercise);
        }
    }

    /**
     * Called by the close icon and, through CustomGoBackClass, by the host. It either asks before
     * discarding or closes at once.
     */
    @Override
    public void goBackOperation() {

        // After the button has ever been enabled, a yes/no dialog is shown. Otherwise the fragment
        // closes with no result.
        if (makeChanges) {
            ArrayList<String> buttonTitles = new ArrayList<>();

            // Titles, backgrounds and listeners go in three parallel lists, so index 0 is the red
            // "yes" button and index 1 the black "no" button.
            buttonTitles.add(mainActivity.getSafeString(R.string.yes));
            buttonTitles.add(mainActivity.getSafeString(R.string.no));

            ArrayList<Integer> backgrounds = new ArrayList<>();

            backgrounds.add(R.drawable.solid_button_background_red);
            backgrounds.add(R.drawable.solid_button_background_black);

            ArrayList<View.OnClickListener> buttonOnclickListener = new ArrayList<>();

            // "Yes" closes the fragment with a null result, dropping the edits, then hides the
            // dialog.
            buttonOnclickListener.add(new View.OnClickListener() {
                public void onClick(View v) {
                    mainActivity.closeCurrentFragment(null, null);

                    if (dialog != null) {
                        dialog.hideDialog();
                    }
                }
            });

            // "No" only hides the dialog and leaves the form as it is.
            buttonOnclickListener.add(new View.OnClickListener() {
                public void onClick(View v) {

                    if (dialog != null) {
                        dialog.hideDialog();
                    }
                }
            });

            // A new dialog is built on each call and replaces any earlier one held in the field.
            dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.sair_sem_guardar), mainActivity.getSafeString(R.string.sair_sem_guardar_label), buttonTitles, backgrounds, buttonOnclickListener);

            dialog.showDialog();
        } else {
            // No changes pending: closes immediately with a null result, like confirming with
            // "yes".
            mainActivity.closeCurrentFragment(null, null);
        }
    }
}

/*
 * Shows an editor for one exercise's observation text and hands the edited text back to the host
 * activity. onCreateView binds the views and reads the position, exercise name and existing note
 * from the arguments, then setLayout fills the screen and adds a text watcher. Each text change
 * reruns changeListeners, which enables or disables the clear and apply buttons and reassigns
 * their click handlers. Apply returns the result as a JSON string through MainActivity.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymEditExercisesObsFragment extends Fragment {
    RecyclerView listViewNotes;
    TextView textViewExercise;
    TextView textViewClean;
    TextView textViewApply;
    TextView textViewLabel;
    EditText editText;
    SharedPreferences prefs;
    SimpleDateFormat simpleDateFormatDataBase;
    String obs;
    String exercise;
    int position;
    /**
     * Set when the fragment opens with a non-empty note, so apply stays enabled after the text is
     * cleared and an empty note can be saved.
     */
    private boolean hasPreviousText = false;

    /**
     * Must run before setLayout, which reads the view fields bound here.
     */
    public void importarAssets(View view) {
        prefs= this.getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());

        listViewNotes=(RecyclerView)view.findViewById(R.id.listViewNotes);
        textViewExercise=(TextView) view.findViewById(R.id.textViewExercise);
        textViewClean=(TextView) view.findViewById(R.id.textViewClean);
        textViewApply=(TextView)view.findViewById(R.id.textViewApply);
        textViewLabel=(TextView) view.findViewById(R.id.textViewLabel);
        editText=(EditText)view.findViewById(R.id.editText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.add_exercise_notes_layout, container, false);
        importarAssets(view);
        // Missing keys fall back to position 0 and empty strings.
        if(getArguments()!=null){
            position=getArguments().getInt("position",0);
            exercise=getArguments().getString("exercise","");
            obs=getArguments().getString("obs","");
        }
        setLayout();
        return view;
    }

    private void setLayout(){
        textViewExercise.setText(exercise);
        textViewLabel.setText(getString(R.string.observations));
        if(!obs.equals("")){
            editText.setText(obs);
            hasPreviousText=true;
        }
        // Called once here so the buttons match the initial text before any edit.
        changeListeners();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                changeListeners();
            }
        });
    }

    private void changeListeners(){
        // Apply needs text, or a note that existed on opening; clear needs text. Dark grey marks
        // an enabled button, light grey a disabled one.
        final boolean enableSuccess=(hasPreviousText   ||   (editText.getText().length()>0)   );
        final boolean enableDelete=(editText.getText().length()>0);
        textViewClean.setTextColor      (enableDelete   ?Color.parseColor("#6E6E6E"):Color.parseColor("#D2D2D2"));
        textViewClean.setEnabled(enableDelete);
        textViewApply.setTextColor     (enableSuccess   ?Color.parseColor("#6E6E6E"):Color.parseColor("#D2D2D2"));
        textViewApply.setEnabled(enableSuccess);

        // The clear handler is removed while disabled; emptying the text fires afterTextChanged,
        // which reruns this method and disables it.
        textViewClean.setOnClickListener(  (enableDelete)  ?(new View.OnClickListener() {   public void onClick(View v) {         editText.setText("");  } }):(null)  );
        textViewApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result holds the position from the arguments and the current text, passed as
                // a string to closeCurrentFragment; the cast below needs the host activity to be a
                // MainActivity.
                JSONObject response = new JSONObject();
                try {
                    response.put("position",position);
                    response.put("obsExercise",editText.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((MainActivity)VirtualGymEditExercisesObsFragment.this.getActivity()).closeCurrentFragment(response.toString(),null);
            }
        });
    }

}

/*
 * Shows a message screen: it inflates customized_message_layout, caches its views in
 * importarAssets, then fills them from the fragment's arguments Bundle. onCreateView must run
 * first, since onViewCreated reads the fields that importarAssets sets.
 */
package com.belvidex.Buganvilia.navigationdrawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;

public class CustomizedMessageFragment extends Fragment {

	Button btnNotify;
	String message, messageAux;
	TextView tvMessage, textviewMoreText;
	View includedLayout;
	/**
	 * Looks up the four views by id; an id missing from the layout leaves its field null, and the
	 * checks in onViewCreated allow for that.
	 */
	public void importarAssets(View v) {
		btnNotify = (Button) v.findViewById(R.id.buttonSendNotification);
		tvMessage = (TextView) v.findViewById(R.id.textViewNoGoals);
		includedLayout = (View) v.findViewById(R.id.includeNoData);
		textviewMoreText = (TextView) v.findViewById(R.id.textviewMoreText);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.customized_message_layout, container, false);
		importarAssets(v);
		return v;
	}

	public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without arguments both strings stay null, so the main text keeps whatever the layout
		// defines.
		if (getArguments() != null) {
			message = getArguments().getString("mensagem");
			messageAux = getArguments().getString("mensagemAux");
		}

		if (includedLayout != null) {
			includedLayout.setVisibility(View.VISIBLE);
		}

		if (tvMessage != null && message != null) {
			tvMessage.setText(message);
		}

		// The secondary line is made visible and given messageAux whenever its view was found.
		if (textviewMoreText != null && textviewMoreText != null) {
			textviewMoreText.setVisibility(View.VISIBLE);
			textviewMoreText.setText(messageAux);
		}
		
		// The notify button is always hidden on this screen.
		if (btnNotify != null) {
			btnNotify.setVisibility(View.GONE);
		}
	}


	
}

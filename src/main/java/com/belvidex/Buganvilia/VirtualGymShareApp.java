/*
 * Shows a share message and link and sends them through the system share chooser. onCreateView
 * reads shareLink and shareLinkMsg from preferences. When the stored message is empty it shows a
 * formatted default that includes Constants.GYM_NAME. shareApp joins the message and link into a
 * plain-text ACTION_SEND intent whose subject is the gym name.
 */
package com.belvidex.Buganvilia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

public class VirtualGymShareApp extends Fragment {

    MainActivity mainActivity;
    private TextView textViewShareMessage;
    private TextView textViewShareLink;
    private Button buttonShare;

    /**
     * Both default to empty strings, so the isEmpty checks below never meet null.
     */
    private String shareLink;
    private String shareLinkMsg;

    private void importAssets(View rootView) {
        textViewShareMessage = (TextView) rootView.findViewById(R.id.textViewShareMessage);
        textViewShareLink = (TextView) rootView.findViewById(R.id.textViewShareLink);
        buttonShare = (Button) rootView.findViewById(R.id.buttonShare);
        // The listener is set when the views are bound, so the button works as soon as the view is
        // returned.
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.share_app, container, false);
        mainActivity = (MainActivity) getActivity();

        // Link e mensagem de partilha vêm na resposta do login (linkPartilha, linkPartilhaMensagem).
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        shareLink = prefs.getString("shareLink", "");
        shareLinkMsg = prefs.getString("shareLinkMsg", "");

        importAssets(rootView);

        if (shareLinkMsg.isEmpty()) {
            // The share_app_message resource is formatted with the gym name as its argument.
            textViewShareMessage.setText(String.format(mainActivity.getSafeString(R.string.share_app_message), Constants.GYM_NAME));
        } else {
            textViewShareMessage.setText(shareLinkMsg);
        }
        textViewShareLink.setText(shareLink);

        return rootView;
    }

    private void shareApp() {
        // With no stored message, the text shown on screen, which is the formatted default, is
        // shared instead. Example: message "Join us" and link L give "Join us\nL", and an empty
        // link adds no line break.
        String text = shareLinkMsg.isEmpty() ? textViewShareMessage.getText().toString() : shareLinkMsg;
        if (!shareLink.isEmpty()) {
            text = text + "\n" + shareLink;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, Constants.GYM_NAME);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            // If no activity can handle the chooser or the start fails, a toast reports that the
            // operation was not performed.
            startActivity(Intent.createChooser(intent, mainActivity.getSafeString(R.string.share_app_chooser)));
        } catch (Exception e) {
            Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.operation_not_performed_toast), Toast.LENGTH_LONG).show();
        }
    }
}

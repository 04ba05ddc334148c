package com.belvidex.Buganvilia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.Buganvilia.library.tokenObserver.Subject;
import com.belvidex.Buganvilia.library.tokenObserver.TokenObserver;
import com.belvidex.Buganvilia.navigationdrawer.FragmentConfiguration;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymEditClientData extends Fragment implements TokenObserver, FragmentConfiguration {

    private static final int RC_GALLERY = 111;
    private static final int RC_READ_IMAGES = 112; // MainActivity chama updateNewPhotoFromGallery() com esta permissão

    MainActivity mainActivity;
    private SharedPreferences prefs;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;

    private ImageView imageViewUserPhoto;
    private TextView textViewChangePhoto;
    private TextView textViewNumSocio;
    private TextView textViewBirthDate;
    private EditText editTextName;
    private EditText editTextEmail;
    private EditText editTextPhone;
    private Button buttonSave;

    private String numSocio;
    private Uri newPhotoUri;
    private String newPhotoBase64;

    private void importAssets(View rootView) {
        imageViewUserPhoto = (ImageView) rootView.findViewById(R.id.imageViewUserPhoto);
        textViewChangePhoto = (TextView) rootView.findViewById(R.id.textViewChangePhoto);
        textViewNumSocio = (TextView) rootView.findViewById(R.id.textViewNumSocio);
        textViewBirthDate = (TextView) rootView.findViewById(R.id.textViewBirthDate);
        editTextName = (EditText) rootView.findViewById(R.id.editTextName);
        editTextEmail = (EditText) rootView.findViewById(R.id.editTextEmail);
        editTextPhone = (EditText) rootView.findViewById(R.id.editTextPhone);
        buttonSave = (Button) rootView.findViewById(R.id.buttonSave);

        View.OnClickListener photoListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        };
        imageViewUserPhoto.setOnClickListener(photoListener);
        textViewChangePhoto.setOnClickListener(photoListener);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateClientData();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.edit_client_data, container, false);
        mainActivity = (MainActivity) getActivity();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        importAssets(rootView);
        fillClientData();

        return rootView;
    }

    // Dados guardados pela resposta do login (LoginUtilities).
    private void fillClientData() {
        numSocio = prefs.getString("numSocio", "");

        textViewNumSocio.setText(numSocio);
        textViewBirthDate.setText(prefs.getString("dataNascimentoCompleta", ""));
        editTextName.setText(prefs.getString("nome", ""));
        editTextEmail.setText(prefs.getString("email", ""));
        editTextPhone.setText(prefs.getString("numeroTelemovel", ""));

        String userPhotoURL = Constants.AMAZON_USER_IMAGES_URL + numSocio + ".jpg";
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .circleCrop()
                .signature(new ObjectKey(prefs.getString("userFotoDateSignature", "default")));
        LayoutUtilities.loadImageWithGlide(mainActivity, R.drawable.userhome, userPhotoURL, imageViewUserPhoto, requestOptions);
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            startActivityForResult(intent, RC_GALLERY);
        } catch (Exception e) {
            showAlertDialogMessageOk("", mainActivity.getSafeString(R.string.operation_not_performed_toast));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != RC_GALLERY || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        newPhotoUri = data.getData();

        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(mainActivity, permission) == PackageManager.PERMISSION_GRANTED) {
            updateNewPhotoFromGallery();
        } else {
            mainActivity.requestPermissions(new String[]{permission}, RC_READ_IMAGES);
        }
    }

    // Mostra a nova fotografia escolhida na galeria e envia-a.
    public void updateNewPhotoFromGallery() {
        if (newPhotoUri == null) return;

        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .circleCrop();
        LayoutUtilities.loadImageWithGlide(mainActivity, R.drawable.userhome, newPhotoUri, imageViewUserPhoto, requestOptions);

        try {
            InputStream inputStream = mainActivity.getContentResolver().openInputStream(newPhotoUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (inputStream != null) inputStream.close();
            if (bitmap == null) {
                showAlertDialogMessageOk("", mainActivity.getSafeString(R.string.operation_not_performed_toast));
                return;
            }

            int maxSize = 800;
            if (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize) {
                float scale = Math.min((float) maxSize / bitmap.getWidth(), (float) maxSize / bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
            newPhotoBase64 = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            showAlertDialogMessageOk("", mainActivity.getSafeString(R.string.operation_not_performed_toast));
            return;
        }

        updateClientPhoto();
    }

    private void updateClientPhoto() {
        if (newPhotoBase64 == null) return;

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.insert_data_1), false);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("numSocio", numSocio);
            jsonParams.put("foto", newPhotoBase64);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiUsers.php?method=updateClientPhoto", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            //refresh token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditClientData.this);
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                customProgres.hideProgress();
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getString("successUpdateClientPhoto").equals("1")) {
                        newPhotoBase64 = null;
                        // nova assinatura para que o Glide não mostre a fotografia antiga (MainActivity)
                        String signature = json.has("dataUltimaAlteracaoFoto") ? json.getString("dataUltimaAlteracaoFoto") : String.valueOf(System.currentTimeMillis());
                        prefs.edit().putString("userFotoDateSignature", signature).apply();
                        showAlertDialogMessageOk("", mainActivity.getSafeString(R.string.edit_client_data_photo_saved));
                    } else {
                        showAlertDialogMessageOk(json.optString("title", ""), json.optString("message", mainActivity.getSafeString(R.string.operation_not_performed_toast)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessageOk(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                showAlertDialogMessageOk(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    private void updateClientData() {
        final String nome = editTextName.getText().toString().trim();
        final String email = editTextEmail.getText().toString().trim();
        final String numeroTelemovel = editTextPhone.getText().toString().trim();

        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showAlertDialogMessageOk(mainActivity.getSafeString(R.string.invalida_email_dialog_title), mainActivity.getSafeString(R.string.invalida_email_dialog_message));
            return;
        }

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.insert_data_1), false);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("numSocio", numSocio);
            jsonParams.put("nome", nome);
            jsonParams.put("email", email);
            jsonParams.put("numeroTelemovel", numeroTelemovel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiUsers.php?method=updateClientData", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            //refresh token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditClientData.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                customProgres.hideProgress();
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getString("successUpdateClientData").equals("1")) {
                        prefs.edit()
                                .putString("nome", nome)
                                .putString("email", email)
                                .putString("numeroTelemovel", numeroTelemovel)
                                .apply();
                        showAlertDialogMessageOk("", mainActivity.getSafeString(R.string.edit_client_data_saved));
                    } else {
                        showAlertDialogMessageOk(json.optString("title", ""), json.optString("message", mainActivity.getSafeString(R.string.operation_not_performed_toast)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessageOk(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                showAlertDialogMessageOk(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    private void showAlertDialogMessageOk(String titulo, String message) {
        LayoutUtilities.CustomDialog alertDialog1 = new LayoutUtilities.CustomDialog(mainActivity, titulo, message);
        alertDialog1.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }

    @Override
    public void onTokenChange(Integer status) {
        if (status == 1) {
            if (this.requestToReload != null) {
                if (this.requestToReload == 1) {
                    updateClientData();
                }
                if (this.requestToReload == 2) {
                    updateClientPhoto();
                }
            }
            this.requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }

    @Override
    public int getFragmentType() {
        return 0;
    }

    @Override
    public int getSoftInput() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }
}

/*
 * Fragment that shows one multimedia item passed in its arguments: a formatted date, a long
 * description whose web addresses become HTML links, the title styled with its category, a round
 * thumbnail, the duration and a favourite toggle. Three image views open the same
 * placeholder-filled link in MediaFullScreen, or show a message fragment when MainActivity reports
 * no WebView. Each time the view is created, a GET is also sent to record the client's access to
 * the content. importarAssets must run before the arguments are used, because it loads the
 * preferences that fill the link and request parameters.
 */
package com.belvidex.Buganvilia.multimediacontent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.Buganvilia.MediaFullScreen;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.DatesUtilities;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.library.MultimediaItem;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.navigationdrawer.CustomizedMessageFragment;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.LayoutRes.CustomTypefaceSpan;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymMultimediaContentDetails extends Fragment {

    int position;
    MultimediaItem mediaItem;
    MainActivity mainActivity;
    SharedPreferences prefs;
    String categoria;

    ImageView imageViewThumb;
    ImageView imageViewOpenView;
    ImageView imageViewPlay;
    TextView textViewData;

    ImageButton imageViewAddRemoveFavs;
    TextView textViewDescricao;
    TextView textViewDescricaoLonga;
    TextView textViewDuration;
    LinearLayout linearLayoutMoreOptions;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.multimedia_content_details, container, false);
        mainActivity = (MainActivity) getActivity();

        // Must come before the placeholder replacement and request parameters, since it sets
        // prefs.
        importarAssets(view);

        Bundle bundle = getArguments();
        // getArguments() must be non-null and carry "mediaItem", or the lines below throw
        // NullPointerException.
        position = bundle.getInt("position");
        categoria = bundle.getString("categoria");
        mediaItem  = (MultimediaItem) bundle.getSerializable("mediaItem");

        // If the date cannot be converted, the raw dataRegisto string is shown instead.
        try {
            textViewData.setText((DatesUtilities.convertDateToExt(mediaItem.dataRegisto)));
        } catch (Exception e) {
            textViewData.setText((mediaItem.dataRegisto));
        }

        String descricaoLonga = mediaItem.descricaoLonga;
        // The text is decoded from non-lossy ASCII escapes and then run through extractUrls. If
        // that throws, the undecoded text is used and false is passed to the three-argument
        // overload.
        try {
            LayoutUtilities.setTextViewTextAndCheckIfHTML(textViewDescricaoLonga, extractUrls(LayoutUtilities.decodeFromNonLossyAscii(descricaoLonga)));
        }
        catch (Exception ex){

            LayoutUtilities.setTextViewTextAndCheckIfHTML(textViewDescricaoLonga, extractUrls(descricaoLonga), false);
        }
        // Makes the anchors produced by extractUrls respond to taps.
        textViewDescricaoLonga.setMovementMethod(LinkMovementMethod.getInstance());

        // Round thumbnail loaded with Glide

        RequestOptions glideOptionsThumbRound = new RequestOptions()
                .centerCrop()
                .circleCrop()
                .signature(new ObjectKey(mediaItem.ultimaAlteracaoThumbnail));

        // The Glide options above add ultimaAlteracaoThumbnail to the cache key, so a changed
        // value reloads the image instead of reusing a cached copy; the transparent drawable is
        // passed along with the URL.
        LayoutUtilities.loadImageWithGlide(mainActivity, R.drawable.transparent, mediaItem.getLinkThumbnail(), imageViewThumb, glideOptionsThumbRound);

        // Fills the link's placeholders; a missing preference gives "". For example,
        // "…?id=#idConteudosMedia#&s=#numSocio#" with id 42 and number 100 becomes
        // "…?id=42&s=100". It is final so the click listeners can capture it.
        final String finalLink = mediaItem.getLink()
                .replace("#idConteudosMedia#", String.valueOf(mediaItem.idConteudosMedia))
                .replace("#numSocio#", prefs.getString("numSocio",""))
                .replace("#typeOS#", "6")
                .replace("#token#", prefs.getString("accessToken", ""));

        Typeface fontSemiBold = ResourcesCompat.getFont(mainActivity, R.font.inter_semi_bold);
        Typeface fontRegular = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

        // With descricao "Yoga" and categoria "Relax": semibold covers 0–4; appending " - Relax"
        // makes length 12; grey and regular then cover 5–12 ("- Relax"), so the space at index 4
        // keeps no span.
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(mediaItem.descricao);
        int sunSangeStart = ssbuilder.length();
        ssbuilder.setSpan(new CustomTypefaceSpan("", fontSemiBold), 0, sunSangeStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssbuilder.append(" - ");
        ssbuilder.append(categoria);
        sunSangeStart = sunSangeStart + 1;
        int sunSangeEnd = ssbuilder.length();
        ssbuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#b4b4b4")), sunSangeStart, sunSangeEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssbuilder.setSpan(new CustomTypefaceSpan("", fontRegular), sunSangeStart, sunSangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textViewDescricao.setText(ssbuilder);


        imageViewThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Static flag on MainActivity. When it is false, a message fragment replaces the
                // content and no activity starts. All three listeners repeat this check.
                if (!MainActivity.isWebViewAvaliable){
                    Fragment messageFragment = new CustomizedMessageFragment();
                    Bundle bundleMens = new Bundle();
                    bundleMens.putString("mensagem", "");
                    bundleMens.putString("mensagemAux", getString(R.string.no_webview_message_aux));
                    messageFragment.setArguments(bundleMens);
                    mainActivity.changeFragment(MenuTitles.title_Content, false, messageFragment);
                    return;
                }
                // MediaFullScreen gets the filled link and the media type id.
                Intent intent = new Intent(mainActivity, MediaFullScreen.class);
                intent.putExtra("webViewDirectLink", finalLink);
                intent.putExtra("webViewDirectLinkType", mediaItem.getIdTiposMedia());
                startActivity(intent);
            }
        });

        imageViewOpenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MainActivity.isWebViewAvaliable){
                    Fragment messageFragment = new CustomizedMessageFragment();
                    Bundle bundleMens = new Bundle();
                    bundleMens.putString("mensagem", "");
                    bundleMens.putString("mensagemAux", getString(R.string.no_webview_message_aux));
                    messageFragment.setArguments(bundleMens);
                    mainActivity.changeFragment(MenuTitles.title_Content, false, messageFragment);
                    return;
                }
                Intent intent = new Intent(mainActivity, MediaFullScreen.class);
                intent.putExtra("webViewDirectLink", finalLink);
                intent.putExtra("webViewDirectLinkType", mediaItem.getIdTiposMedia());
                startActivity(intent);
            }
        });

        // The overlay shows only for types 2, 3 and 4, and type 3 gets the lupa_pdfs icon instead
        // of the play icon. Its tap opens the same link as the thumbnail and the open view.
        imageViewPlay.setVisibility((mediaItem.idTiposMedia == 2 || mediaItem.idTiposMedia == 4 || mediaItem.idTiposMedia == 3) ? View.VISIBLE : View.GONE);
        imageViewPlay.setImageResource(mediaItem.idTiposMedia == 3 ? R.drawable.lupa_pdfs_conteudos : R.drawable.play_conteudos_branco);
        imageViewPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!MainActivity.isWebViewAvaliable){
                    Fragment messageFragment = new CustomizedMessageFragment();
                    Bundle bundleMens = new Bundle();
                    bundleMens.putString("mensagem", "");
                    bundleMens.putString("mensagemAux", getString(R.string.no_webview_message_aux));
                    messageFragment.setArguments(bundleMens);
                    mainActivity.changeFragment(MenuTitles.title_Content, false, messageFragment);
                    return;
                }
                Intent intent = new Intent(mainActivity, MediaFullScreen.class);
                intent.putExtra("webViewDirectLink", finalLink);
                intent.putExtra("webViewDirectLinkType", mediaItem.getIdTiposMedia());
                startActivity(intent);

            }
        });

        // Identifies who opened which item for the addClientAcessToContent call.
        RequestParams params = new RequestParams();
        params.put("numSocio", prefs.getString("numSocio","") );
        params.put("idConteudosMedia", mediaItem.idConteudosMedia );

        // The static token is read from preferences, falling back to the literal "accessToken"
        // when the key is absent.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiMediaContent.php?method=addClientAcessToContent", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String s = new String(bytes, StandardCharsets.UTF_8);
                try {
                    JSONObject jObj = new JSONObject(s);
                    Integer idClientAcessToContent = jObj.getInt("successAddClientAcessToContent");
                }
                catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) { }
        });

        // The initial icon reflects the item's current favourite flag.
        if (mediaItem.isFav()){
            imageViewAddRemoveFavs.setImageResource(R.drawable.fav_black);
        }else {
            imageViewAddRemoveFavs.setImageResource(R.drawable.fav_grey);
        }

        imageViewAddRemoveFavs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first, and its new value picks the add or remove call; both
                // calls get the button and item.
                mediaItem.setFav(!mediaItem.isFav());

                if (mediaItem.isFav()){
                    VirtualGymMultimediaContent.addToFavs(mainActivity, mediaItem.idConteudosMedia, imageViewAddRemoveFavs, mediaItem);
                }
                else {
                    VirtualGymMultimediaContent.removeFromFavs(mainActivity, mediaItem.idConteudosMedia, imageViewAddRemoveFavs, mediaItem);
                }
            }
        });

        // For example, 125 s gives 2 min and 5 s, shown as "02:05". There is no hours field, so
        // 3725 s shows "62:05". Zero or a negative value hides the view.
        if ( mediaItem.duracaoEmSegundos > 0 ){
            Integer minutes = mediaItem.duracaoEmSegundos/60;
            Integer seconds = mediaItem.duracaoEmSegundos - minutes*60;
            textViewDuration.setText(String.format("%s:%s",minutes<10?"0"+minutes : minutes,seconds<10?"0"+seconds : seconds));
            textViewDuration.setVisibility(View.VISIBLE);
        }
        else {
            textViewDuration.setVisibility(View.GONE);
        }

        return view;
    }

    private void importarAssets(View view)
    {
        // Shared by the link placeholders and the access-recording request in onCreateView.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        imageViewThumb = view.findViewById(R.id.imageViewThumb);
        imageViewOpenView = view.findViewById(R.id.imageViewOpenView);
        imageViewPlay = view.findViewById(R.id.imageViewPlay);

        textViewDescricao = view.findViewById(R.id.textViewDescricao);
        textViewDescricaoLonga = view.findViewById(R.id.textViewDescricaoLonga);

        imageViewAddRemoveFavs = view.findViewById(R.id.imageViewAddRemoveFavs);

        textViewData = view.findViewById(R.id.textViewData);
        LayoutUtilities.setLeftDrawable(mainActivity, textViewData, R.drawable.calendario_conteudos, LayoutUtilities.dp2px(mainActivity, 10));
        linearLayoutMoreOptions  = view.findViewById(R.id.linearLayoutMoreOptions);
        textViewDuration = view.findViewById(R.id.textViewDuration);
        LayoutUtilities.setLeftDrawable(mainActivity, textViewDuration, R.drawable.duracao_180, LayoutUtilities.dp2px(mainActivity, 12));
    }

    public static String extractUrls(String input)
    {
        List<String> result = new ArrayList<>();

        String patternWWW = "((www.)+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern p = Pattern.compile(patternWWW,Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while(m.find()) {
            result.add(input.substring(m.start(0),m.end(0)));
        }

        Set<String> hashSet = new HashSet<String>(result);
        for (String link : hashSet) {
            if (!link.contains("https://")){
                input = input.replace(link, "https://" + link);
            }
        }

        while (input.contains("https://https://") || input.contains("https://http://") || input.contains("http://https://")) {
            input = input.replace("https://https://", "https://").replace("https://http://", "http://").replace("http://https://", "http://");
        }

        String patternProtocol = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        p = Pattern.compile(patternProtocol,Pattern.CASE_INSENSITIVE);
        m = p.matcher(input);
        result.clear();
        while(m.find()) {
            result.add(input.substring(m.start(0),m.end(0)));
        }

        hashSet = new HashSet<String>(result);
        for (String link : hashSet) {
            input = input.replace(link, "<font color='#4968be'><b><a href=" + link + ">" + link + "</a></b></font>");
        }

        input = input.replace("\n","<br/>");

        return input;
    }


}

/*
 * Binds a list of Language values to list rows showing a flag image and the language name. getView
 * inflates a row only when no recycled view is supplied, caching its two child views in a
 * ViewHolder stored as the view's tag so later rebinds skip findViewById.
 */
package com.belvidex.Buganvilia.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvidex.Buganvilia.R;

import java.util.List;

public class LanguageAdapter extends BaseAdapter {
    private final List<Language> languages;
    private final Context context;
    private final LayoutInflater inflater;

    public LanguageAdapter(Context context, List<Language> languages) {
        this.context = context;
        this.languages = languages;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes if it moves within the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the layout's own parameters while
            // leaving attachment to the list.
            convertView = inflater.inflate(R.layout.language_list_item, parent, false);
            holder = new ViewHolder();
            holder.flagImage = convertView.findViewById(R.id.image_flag);
            holder.languageText = convertView.findViewById(R.id.text_language);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the ViewHolder set when it was inflated, so only its
            // contents are rebound below.
            holder = (ViewHolder) convertView.getTag();
        }

        Language language = languages.get(position);
        holder.flagImage.setImageResource(language.getFlagResourceId());
        holder.languageText.setText(language.getName());

        return convertView;
    }

    private static class ViewHolder {
        ImageView flagImage;
        TextView languageText;
    }
}

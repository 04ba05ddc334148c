/*
 * Builds the settings screen as a list of rows, each holding a title, an optional description, a
 * click action, a type and an icon, and draws them with the nested Adapter. onCreateView reads the
 * member number from the "com.virtualgym" preferences, binds the ListView, fills settingsItems in
 * configDataSets and only then attaches the adapter. The edit-profile and notification rows are
 * always added, the favourites-menu row only when MenuTitles.menuToShowFav has entries, and each
 * social row only when its static link is non-blank. The Adapter draws each row by its type: 0
 * with an arrow, 1 with a read-only checkbox, 2 with a live checkbox that writes its state back to
 * the item.
 */
package com.belvidex.Buganvilia.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.VirtualGymEditClientData;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    // Redes sociais do ginásio (preenchidas por LoginUtilities com a resposta do login).
    public static String followName;
    /**
     * A null or blank link leaves its row out; a link that is present is trimmed and parsed as a
     * URI only when the row is tapped.
     */
    public static String facebook;
    public static String linkedin;
    public static String instagram;

    MainActivity mainActivity;
    private ListView listView;
    /**
     * Empty when the preference is missing; the notification and menu listeners read this field at
     * click time and pass it on as the "numSocio" argument.
     */
    private String numSocio;
    /**
     * Rebuilt by each configDataSets call; rows appear in the order they are added.
     */
    private ArrayList<Adapter.SettingsItem> settingsItems;

    private void importAssets(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.listViewSettings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        // The cast needs the host activity to be MainActivity, whose getSafeString and
        // changeFragment every row relies on.
        mainActivity = (MainActivity) getActivity();

        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        numSocio = prefs.getString("numSocio", "");

        importAssets(rootView);
        configDataSets();
        // 15 dp is converted to pixels once and used as the left and right padding of every row.
        listView.setAdapter(new Adapter(mainActivity, settingsItems, LayoutUtilities.dp2px(mainActivity, 15)));

        return rootView;
    }

    private void configDataSets() {
        settingsItems = new ArrayList<>();

        // Type 0 rows show the arrow and run their listener when the row is tapped.
        settingsItems.add(new Adapter.SettingsItem(mainActivity.getSafeString(R.string.title_activity_virtual_gym_edit),
                mainActivity.getSafeString(R.string.settings_fragment_edit_description), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new VirtualGymEditClientData();
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.title_activity_virtual_gym_edit), false, fragment);
            }
        }, 0, R.drawable.userhome));

        settingsItems.add(new Adapter.SettingsItem(mainActivity.getSafeString(R.string.settings_fragment_notifications),
                mainActivity.getSafeString(R.string.settings_fragment_notifications_description), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new NotificationSettingsActivity();
                Bundle bundle = new Bundle();
                bundle.putString("numSocio", numSocio);
                fragment.setArguments(bundle);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.settings_fragment_notifications), false, fragment);
            }
        }, 0, R.drawable.notification));

        // The menu settings row is shown only when the favourites menu list exists and is not
        // empty.
        if (MenuTitles.menuToShowFav != null && !MenuTitles.menuToShowFav.isEmpty()) {
            settingsItems.add(new Adapter.SettingsItem(mainActivity.getSafeString(R.string.settings_fragment_menu),
                    mainActivity.getSafeString(R.string.settings_fragment_menu_description), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new NotificationMenuSettingsActivity();
                    Bundle bundle = new Bundle();
                    bundle.putString("numSocio", numSocio);
                    fragment.setArguments(bundle);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.settings_fragment_menu), false, fragment);
                }
            }, 0, R.drawable.home));
        }

        // All social rows share this text as their description; when it is empty the adapter hides
        // the description line.
        String follow = followName == null ? "" : followName;
        addSocialNetwork(mainActivity.getSafeString(R.string.settings_fragment_facebook), follow, facebook);
        addSocialNetwork(mainActivity.getSafeString(R.string.settings_fragment_instagram), follow, instagram);
        addSocialNetwork(mainActivity.getSafeString(R.string.settings_fragment_linkedin), follow, linkedin);
    }

    /**
     * Social rows are type 0 with icon 0, so they show the arrow and no icon.
     */
    private void addSocialNetwork(String name, String description, final String link) {
        if (link == null || link.trim().isEmpty()) return;

        settingsItems.add(new Adapter.SettingsItem(name, description, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(link);
            }
        }, 0, 0));
    }

    /**
     * Any exception from parsing or starting the view intent, such as no app able to open the URI,
     * is caught and turns into a long toast instead of a crash.
     */
    private void openLink(String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim()));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.operation_not_performed_toast), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lista de definições (também usada pelas notificações e pelo menu de favoritos).
     * type 0: abre outro ecrã; type 1: opção do menu que se escolhe com um toque; type 2: opção com checkbox.
     */
    public static class Adapter extends ArrayAdapter<Adapter.SettingsItem> {

        private final Context context;
        private final ArrayList<SettingsItem> items;
        private final int padding;

        /**
         * The same list is handed to ArrayAdapter and kept here, so getView and the superclass
         * count and read the same items.
         */
        public Adapter(Context context, ArrayList<SettingsItem> items, int padding) {
            super(context, R.layout.settings_item, items);
            this.context = context;
            this.items = items;
            this.padding = padding;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view is inflated and its holder stored as the tag only the
            // first time, and every branch below resets visibility so no state leaks from the
            // previous row.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.settings_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final SettingsItem item = items.get(position);
            // Updated on every bind so getItem on a recycled holder returns the row now shown.
            holder.item = item;

            convertView.setPadding(padding, convertView.getPaddingTop(), padding, convertView.getPaddingBottom());

            holder.textViewName.setText(item.name);
            if (item.description == null || item.description.isEmpty()) {
                holder.textViewDescription.setVisibility(View.GONE);
            } else {
                holder.textViewDescription.setVisibility(View.VISIBLE);
                holder.textViewDescription.setText(item.description);
            }

            // Only a checked type 1 row with a second icon swaps icons; for example type 1,
            // checked, imgRes2 non-zero shows imgRes2, while unchecked shows imgRes.
            int imgRes = (item.type == 1 && item.checked && item.imgRes2 != 0) ? item.imgRes2 : item.imgRes;
            // Type 2 rows never show an icon, and an icon id of 0 hides it for any type.
            if (item.type != 2 && imgRes != 0) {
                // customImgPadding is in dp and is applied equally on all four sides.
                int imgPadding = LayoutUtilities.dp2px(context, item.customImgPadding);
                holder.imageViewIcon.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);
                holder.imageViewIcon.setImageResource(imgRes);
                holder.imageViewIcon.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewIcon.setVisibility(View.GONE);
            }

            // Cleared before setChecked so a recycled checkbox does not fire the previous row's
            // listener with this row's state.
            holder.checkBox.setOnCheckedChangeListener(null);
            if (item.type == 2) {
                holder.imageViewArrow.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setClickable(true);
                holder.checkBox.setChecked(item.checked);
                holder.checkBox.setTag(position);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Storing the state on the item lets the checkbox come back right when the
                        // row is rebound after scrolling.
                        item.checked = isChecked;
                        if (item.checkBoxListener != null) {
                            item.checkBoxListener.onCheckedChanged(buttonView, isChecked);
                        }
                    }
                });
            } else if (item.type == 1) {
                holder.imageViewArrow.setVisibility(View.GONE);
                // A locked row that is unchecked keeps the checkbox space but hides it with
                // INVISIBLE, so the row layout stays aligned.
                holder.checkBox.setVisibility(item.lockedSetting && !item.checked ? View.INVISIBLE : View.VISIBLE);
                // The checkbox does not take taps itself; the row listener decides what a tap
                // does.
                holder.checkBox.setClickable(false);
                holder.checkBox.setChecked(item.checked);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.imageViewArrow.setVisibility(View.VISIBLE);
            }

            // Locked rows are drawn at half opacity and, by the check below, get no row click
            // listener.
            convertView.setAlpha(item.lockedSetting ? 0.5f : 1f);
            // Type 2 rows react only through their checkbox; the row itself is left unclickable.
            if (item.listener != null && !item.lockedSetting && item.type != 2) {
                convertView.setOnClickListener(item.listener);
            } else {
                convertView.setOnClickListener(null);
                convertView.setClickable(false);
            }

            return convertView;
        }

        /**
         * Fields are public and mutable so the adapter and the screens that build the lists can
         * change state in place; sorting uses order, and the 9999 default puts items with no order
         * after those given one.
         */
        public static class SettingsItem implements Comparable<SettingsItem> {
            public String name;
            public String description;
            public View.OnClickListener listener;
            public int type;
            public int imgRes;
            public int imgRes2;
            public int customImgPadding = 0;
            public int order = 9999;
            public int orderOriginal = 9999;
            public boolean checked = false;
            public boolean checkedOriginal = false;
            public boolean lockedSetting = false;
            public CompoundButton.OnCheckedChangeListener checkBoxListener;

            public SettingsItem(String name, String description, View.OnClickListener listener, int type, int imgRes) {
                this.name = name;
                this.description = description;
                this.listener = listener;
                this.type = type;
                this.imgRes = imgRes;
            }

            @Override
            public int compareTo(SettingsItem other) {
                // Integer.compare gives the sign without the overflow that subtracting two ints
                // can cause; equal orders compare as 0.
                return Integer.compare(order, other.order);
            }
        }

        public static class ViewHolder {
            ImageView imageViewIcon;
            TextView textViewName;
            TextView textViewDescription;
            CheckBox checkBox;
            ImageView imageViewArrow;
            SettingsItem item;

            ViewHolder(View view) {
                imageViewIcon = (ImageView) view.findViewById(R.id.imageViewSettingsIcon);
                textViewName = (TextView) view.findViewById(R.id.textViewSettingsName);
                textViewDescription = (TextView) view.findViewById(R.id.textViewSettingsDescription);
                checkBox = (CheckBox) view.findViewById(R.id.checkBoxSettings);
                imageViewArrow = (ImageView) view.findViewById(R.id.imageViewSettingsArrow);
            }

            /**
             * Lets click handlers that get hold of the row's holder reach the item bound to it.
             */
            public SettingsItem getItem() {
                return item;
            }
        }
    }
}

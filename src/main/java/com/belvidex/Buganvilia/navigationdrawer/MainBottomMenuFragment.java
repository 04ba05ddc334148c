/*
 * Builds the bottom tab bar. It holds a fixed Home tab plus every menu entry whose favourite
 * position is not 9999, sorted and inflated into linearLayoutMain. Each tab's badge container and
 * count label are published through public static fields, and onDetach clears them along with the
 * static instance reference. The views list and the view tags tie each tab view to its
 * SettingsItem. setCheckedIndex and the click listener both depend on that list keeping the sorted
 * order. Tapping an unselected tab switches fragments through MainActivity, and tapping the
 * selected one closes the current fragment when that is allowed.
 */
package com.belvidex.Buganvilia.navigationdrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Collections;

public class MainBottomMenuFragment extends Fragment {
  /**
   * Badge container and count label for each tab type. setAdapter assigns one only when a matching
   * title is inflated and never resets it, so only onDetach returns these to null.
   */
  public static LinearLayout linearLayoutNotificacoes, linearLayoutQuestionario, linearLayoutTrainPlan, linearLayoutContents, linearLayoutFoodPlan;
  public static TextView textViewNotificacoes, textViewQuestionario, textViewTrainPlan, textViewContents, textViewFoodPlan;
  LinearLayout linearLayoutMain;
  /**
   * Current instance, set when the view is created and on resume, and cleared in onDetach.
   */
  public static MainBottomMenuFragment mainBottomMenuFragment;
  MainActivity mainActivity;
  SharedPreferences prefs;
  View viewShadow, viewShadow2;
  /**
   * Tab models from the last setAdapter call, rebuilt on each call.
   */
  private static ArrayList<SettingsFragment.Adapter.SettingsItem> settingsItems;
  /**
   * Inflated tab views in the same order as the sorted settingsItems. Index i here is the index
   * that changeFragment and setCheckedIndex receive.
   */
  private ArrayList<View> views;

  /**
   * Must run before setAdapter, which needs linearLayoutMain, and before any click, which needs
   * mainActivity. The cast assumes the host activity is a MainActivity.
   */
  private void importAssets(View view) {
    prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
    this.linearLayoutMain = (LinearLayout) view.findViewById(R.id.linearLayoutMain);
    this.viewShadow = (View) view.findViewById(R.id.viewShadow);
    this.viewShadow2 = (View) view.findViewById(R.id.viewShadow2);
    this.mainActivity = (MainActivity) this.getActivity();
    mainBottomMenuFragment = this;
  }

  public void onResume() {
    super.onResume();
    mainBottomMenuFragment = this;
  }
  public void onDetach() {
    super.onDetach();
    mainBottomMenuFragment = null;
    linearLayoutNotificacoes = null;
    textViewNotificacoes = null;
    linearLayoutQuestionario = null;
    textViewQuestionario = null;
    linearLayoutTrainPlan = null;
    textViewTrainPlan = null;
    linearLayoutContents = null;
    textViewContents = null;
    linearLayoutFoodPlan = null;
    textViewFoodPlan = null;
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.main_bottom_menu_fragment, container, false);
    importAssets(v);
    setAdapter();
    return v;
  }

  /**
   * Checks only the view at position index and swaps icons: a checked view shows imgRes2 and the
   * others show imgRes. With four tabs and index 2, the third tab gets imgRes2 and the rest get
   * imgRes; an index of -1 or 4 unchecks every tab. Does nothing before setAdapter has run.
   */
  public void setCheckedIndex(int index){
    if (views != null) {
      int idx = 0;
      for (View currentView: views) {
        SettingsFragment.Adapter.SettingsItem currentItem = (SettingsFragment.Adapter.SettingsItem) currentView.getTag();
        currentItem.checked = (index == idx)? true: false;
        ((ImageView) currentView.findViewById(R.id.imageViewIcon)).setImageResource(currentItem.checked ? currentItem.imgRes2 : currentItem.imgRes);
        idx++;
      }
    }
  }
  /**
   * Removes all earlier tab views first, so calling it again replaces the tabs rather than
   * duplicating them.
   */
  public void setAdapter() {
    linearLayoutMain.removeAllViews();
    settingsItems = new ArrayList<>();
    views = new ArrayList<>();
    SettingsFragment.Adapter.SettingsItem item;
    // Home is always present, with order 0, and it is the tab checked at the start.
    item = new SettingsFragment.Adapter.SettingsItem(getString(R.string.title_Home),
            "",  null, 1, R.drawable.home_ina);
    item.customImgPadding = 8;
    item.order = 0;
    item.imgRes2 = R.drawable.home;
    item.checked = true;
    settingsItems.add(item);
    for(int i = 0; i < MenuTitles.menuToShow.size(); i++) {
      String title = MenuTitles.menuToShow.get(i);
      // menuToShow and menuToShowFav are read with the same index, so menuToShowFav needs at least
      // as many entries as menuToShow.
      Integer pos = MenuTitles.menuToShowFav.get(i);
      // Here index 2 is the unselected icon and index 1 the selected one; the grid menu uses index
      // 0 instead.
      int[] iconsByTitle = MenuTitles.getIconsByTitle(getContext(),title);
      // 9999 marks entries that are not placed in the bottom menu
      if (pos != 9999) {
        item = new SettingsFragment.Adapter.SettingsItem(title,
                "",  null, 1, iconsByTitle[2]);
        item.customImgPadding = 8;
        item.order = pos;
        item.imgRes2 = iconsByTitle[1];
        item.checked = false;
        settingsItems.add(item);
      }
    }


    // Sorts by SettingsItem's natural ordering. From here on, cont counts positions in this sorted
    // list, not in menuToShow.
    Collections.sort(settingsItems);
    LayoutInflater inflater = LayoutInflater.from(getContext());
    int cont = 0;
    for(final SettingsFragment.Adapter.SettingsItem currentItem : settingsItems) {
      // Inflated without attaching, so addView below appends it after the earlier tabs.
      View currentView = inflater.inflate(R.layout.custom_menu_tab, linearLayoutMain, false);
      ((TextView) currentView.findViewById(R.id.textViewTabName)).setText(currentItem.name);
      if (currentItem.checked) {
        ((ImageView) currentView.findViewById(R.id.imageViewIcon)).setImageResource(currentItem.imgRes2);
      } else {
        ((ImageView) currentView.findViewById(R.id.imageViewIcon)).setImageResource(currentItem.imgRes);
      }

      linearLayoutMain.addView(currentView);
      // Listeners and setCheckedIndex find each view's item through this tag.
      currentView.setTag(currentItem);
      views.add(currentView);

      LinearLayout linearLayoutNotifications = (LinearLayout) currentView.findViewById(R.id.linearLayoutNotifications);
      TextView textViewNumOfTypes = (TextView) currentView.findViewById(R.id.labelNumberOfNotifications);
      linearLayoutNotifications.setVisibility(View.GONE);
      // Titles with no badge type bind nothing, and both Content titles share the contents badge.
      if (currentItem.name.equals(MenuTitles.title_Plano_Treino)){
        textViewTrainPlan = textViewNumOfTypes;
        linearLayoutTrainPlan = linearLayoutNotifications;
      } else if (currentItem.name.equals(MenuTitles.title_Notifications)){
        textViewNotificacoes = textViewNumOfTypes;
        linearLayoutNotificacoes = linearLayoutNotifications;
      } else if (currentItem.name.equals(MenuTitles.title_inquiries)){
        textViewQuestionario = textViewNumOfTypes;
        linearLayoutQuestionario = linearLayoutNotifications;
      } else if (currentItem.name.equals(MenuTitles.title_Content) || currentItem.name.equals(MenuTitles.title_Content_Fav)){
        textViewContents = textViewNumOfTypes;
        linearLayoutContents = linearLayoutNotifications;
      } else if (currentItem.name.equals(MenuTitles.title_Plano_Alimentar)){
        textViewFoodPlan = textViewNumOfTypes;
        linearLayoutFoodPlan = linearLayoutNotifications;
      }

      // Called once per tab, after that tab's badge fields are bound, so the counts are refreshed
      // as each badge appears.
      MainActivity.updateAllNums();
      {
        // A final copy of the loop counter, which the anonymous listener can capture.
        final int currentCont = cont;
        currentView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            final SettingsFragment.Adapter.SettingsItem item = (SettingsFragment.Adapter.SettingsItem)view.getTag();
            // For an unselected tab, every tab is cleared, this one is selected and its fragment
            // opens with its sorted position. For the selected tab, the current fragment closes
            // only if MainActivity reports that it can go back.
            if(!item.checked) {
              for (View currentView : views) {
                final SettingsFragment.Adapter.SettingsItem currentItem = (SettingsFragment.Adapter.SettingsItem) currentView.getTag();
                currentItem.checked = false;
                ((ImageView) currentView.findViewById(R.id.imageViewIcon)).setImageResource(currentItem.imgRes);
              }
              item.checked = true;
              ((ImageView) view.findViewById(R.id.imageViewIcon)).setImageResource(item.imgRes2);
              mainActivity.changeFragment(item.name, false, null, currentCont, 1);
            } else {
              if(mainActivity.checkIfCanGoBack()) {
                mainActivity.closeCurrentFragment(null,null);
              }
            }

          }
        });
      }
      cont++;
    }
  }

  /**
   * True shows viewShadow and hides viewShadow2, and false swaps them. INVISIBLE keeps each hidden
   * shadow's space in the layout.
   */
  public void changeLinearLayoutMainBackground(Boolean isParent){
    if (isParent){
      viewShadow.setVisibility(View.VISIBLE);
      viewShadow2.setVisibility(View.INVISIBLE);
    } else {
      viewShadow.setVisibility(View.INVISIBLE);
      viewShadow2.setVisibility(View.VISIBLE);
    }

  }


}

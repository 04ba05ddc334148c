/*
 * Builds the main grid menu from every MenuTitles entry whose favourite position is 9999, meaning
 * the ones the bottom bar skips, and shows each one as a square cell in mainGridLayout. Badge
 * views are published through public static fields, as in the bottom bar, and cleared in onDetach.
 * Cell size comes from the screen width, and a large screen gets 4 columns instead of 2. Tapping a
 * cell opens its fragment through MainActivity.changeFragment.
 */
package com.belvidex.Buganvilia.navigationdrawer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.MenuTitles;
import com.belvidex.Buganvilia.settings.SettingsFragment;

import java.util.ArrayList;

public class MainMenuFragment extends Fragment {

  /**
   * Set in configGridLayout for each matching title and never reset there; only onDetach returns
   * them to null.
   */
  public static LinearLayout linearLayoutNotificacoes, linearLayoutQuestionario, linearLayoutTrainPlan, linearLayoutContents, linearLayoutFoodPlan;
  public static TextView textViewNotificacoes, textViewQuestionario, textViewTrainPlan, textViewContents, textViewFoodPlan;
  GridLayout mainGridLayout;
  /**
   * Current instance, set when the view is created and on resume, and cleared in onDetach.
   */
  public static MainMenuFragment mainMenuFragment;
  MainActivity mainActivity;
  SharedPreferences prefs;
  /**
   * Grid items in menuToShow order. They are not sorted, and each one gets order 9999.
   */
  private static ArrayList<SettingsFragment.Adapter.SettingsItem> settingsItems;
  private ArrayList<View> views;

  private void importAssets(View view) {
    prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
    this.mainActivity = (MainActivity) this.getActivity();
    this.mainGridLayout = (GridLayout) view.findViewById(R.id.mainGridLayout);
    mainMenuFragment = this;
  }
  public void onResume() {
    super.onResume();
    mainMenuFragment = this;
  }
  public void onDetach() {
    super.onDetach();
    mainMenuFragment = null;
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
    View v = inflater.inflate(R.layout.main_menu_fragment, container, false);
    importAssets(v);
    configureDataSet();
    return v;
  }
  /**
   * Skips titles placed in the bottom bar and titles with no icons. The grid uses iconsByTitle[0]
   * as its icon, unlike the bottom bar.
   */
  public void configureDataSet() {
    settingsItems = new ArrayList<>();
    views = new ArrayList<>();
    SettingsFragment.Adapter.SettingsItem item;
    for(int i = 0; i < MenuTitles.menuToShow.size(); i++) {
      String title = MenuTitles.menuToShow.get(i);
      Integer pos = MenuTitles.menuToShowFav.get(i);
      int[] iconsByTitle = MenuTitles.getIconsByTitle(getContext(),title);
      // only entries not placed in the bottom menu (9999) go into the grid
      if (pos == 9999 && iconsByTitle != null) {
        item = new SettingsFragment.Adapter.SettingsItem(title,
                "",  null, 1, iconsByTitle[0]);
        item.customImgPadding = 8;
        item.order = pos;
        item.imgRes2 = iconsByTitle[1];
        item.checked = false;
        settingsItems.add(item);
      }
    }
    configGridLayout();
  }

  void  configGridLayout () {
    mainGridLayout.removeAllViews();
    int horizontalMargin = LayoutUtilities.dp2px(getContext(), 8);
    int verticalMargin = LayoutUtilities.dp2px(getContext(), 8);
    // SCREENLAYOUT_SIZE_MASK keeps only the size bits. Large and xlarge screens get 4 columns;
    // small and normal screens get 2.
    int columnNumber = ((this.mainActivity.getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            ? 4 : 2;
    mainGridLayout.setColumnCount(columnNumber);
    LayoutInflater inflater = LayoutInflater.from(getContext());
    int counter = 1;
    for(final SettingsFragment.Adapter.SettingsItem item : settingsItems ) {
      View v = inflater.inflate(R.layout.main_grid_layout, null);
      LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.linearLayoutBackground);
      ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      // The width left for cells is the screen width minus one margin per column and a 50dp
      // allowance. For example, if 8dp is 24px and 50dp is 150px, a 1080px screen with 2 columns
      // gives 1080 - (48 + 150) = 882, so each cell is 441px square.
      int screenWidth = (size.x - ((verticalMargin * columnNumber)+ LayoutUtilities.dp2px(getContext(), 50)));
      params.height = params.width = screenWidth/columnNumber;
      mainLayout.setLayoutParams(params);
      ImageView imageViewOfTypes = (ImageView) v.findViewById(R.id.imageViewOfType);
      TextView textViewOfTypes = (TextView) v.findViewById(R.id.textViewOfType);
      LinearLayout linearLayoutNotifications = (LinearLayout) v.findViewById(R.id.linearLayoutNotifications);
      TextView textViewNumOfTypes = (TextView) v.findViewById(R.id.labelNumberOfNotifications);

      // INVISIBLE, unlike GONE in the bottom bar, keeps the badge's space in the cell.
      linearLayoutNotifications.setVisibility(View.INVISIBLE);
      if (item.name.equals(MenuTitles.title_Plano_Treino)){
        linearLayoutTrainPlan = linearLayoutNotifications;
        textViewTrainPlan = textViewNumOfTypes;
      } else if (item.name.equals(MenuTitles.title_Notifications)){
        linearLayoutNotificacoes = linearLayoutNotifications;
        textViewNotificacoes = textViewNumOfTypes;
      } else if (item.name.equals(MenuTitles.title_inquiries)){
        linearLayoutQuestionario = linearLayoutNotifications;
        textViewQuestionario = textViewNumOfTypes;
      }  else if (item.name.equals(MenuTitles.title_Content) || item.name.equals(MenuTitles.title_Content_Fav)){
        linearLayoutContents = linearLayoutNotifications;
        textViewContents = textViewNumOfTypes;
      } else if (item.name.equals(MenuTitles.title_Plano_Alimentar)){
        textViewFoodPlan = textViewNumOfTypes;
        linearLayoutFoodPlan = linearLayoutNotifications;
      }

      // Called once per cell, after that cell's badge fields are bound.
      MainActivity.updateAllNums();
      imageViewOfTypes.setBackgroundResource(item.imgRes);
      textViewOfTypes.setText(item.name);

      // the last cell of each row gets no right padding
      if (columnNumber == 2 && counter % 2 == 0){
        v.setPadding(0, verticalMargin, 0, verticalMargin);
      } else if (columnNumber == 4 && counter % 4 == 0) {
        v.setPadding(0, verticalMargin, 0, verticalMargin);
      } else {
        // The other cells share margin*columns of right padding per row, which matches the width
        // subtracted above. With a 24px margin, 2 columns give 48 to the first cell, and 4 columns
        // give 32 to each of three cells, 96 in total. The integer division can drop a remainder.
        if (columnNumber == 2){
          v.setPadding(0, verticalMargin, horizontalMargin * 2, verticalMargin);
        } else {
          v.setPadding(0, verticalMargin, (horizontalMargin* 4)/3, verticalMargin);
        }
      }

      // Always passes true and index 0, whereas the bottom bar passes false and its tab position.
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          mainActivity.changeFragment(item.name, true, null, 0, 1);
        }
      });

      // counter starts at 1, so counter % columns == 0 marks the last cell of a row.
      counter++;
      mainGridLayout.addView(v);
    }
  }

  /**
   * Shows a one-button alert whose Ok button only dismisses it. Any exception from show() is
   * caught and dropped, and then no dialog appears.
   */
  public void showAlertDialogMessage(String title, String message){

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    alertDialogBuilder.setTitle(title);
    alertDialogBuilder.setMessage(message);
    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int id) { }
    });
    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
    AlertDialog alert = alertDialogBuilder.create();
    try {
      alert.show();
    } catch (Exception e) {
    }
  }


}

/*
 * Reads the automatic-login flag from the app's default SharedPreferences when constructed and
 * lets callers change it in memory. The flag is written back only when savePreferences is called.
 */
package com.belvidex.Buganvilia.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper {
    public static final String PREF_AUTOMATIC_LOGIN = "automatic_login";
    SharedPreferences settings;
    Boolean boolAutomaticLogin;
    int currentPlan;

    public Boolean getBoolAutomaticLogin() {
        return boolAutomaticLogin;
    }

    public void setBoolAutomaticLogin(Boolean boolAutomaticLogin) {
        this.boolAutomaticLogin = boolAutomaticLogin;
    }

    public PreferencesHelper(Context context){
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when nothing has been stored yet.
        boolAutomaticLogin = settings.getBoolean(PREF_AUTOMATIC_LOGIN, true);
    }

    public void savePreferences(){
        SharedPreferences.Editor editor = settings.edit();
        // The Boolean is unboxed here, so it must be non-null when saving; apply writes to disk
        // asynchronously.
        editor.putBoolean(PREF_AUTOMATIC_LOGIN, boolAutomaticLogin);
        editor.apply();
    }
}

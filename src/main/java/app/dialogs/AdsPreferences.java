/*
 * Reads one flag, default_ads_visibility, from the app's default shared preferences. It is true
 * when never stored.
 */
package app.dialogs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnono.dalrotec.SBApplication;

public abstract class AdsPreferences {

    public static boolean isAdsVisible() {
        return getPreferences().getBoolean("default_ads_visibility", true);
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(SBApplication.getAppContext());
    }
}

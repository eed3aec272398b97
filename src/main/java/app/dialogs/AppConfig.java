package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnono.dalrotec.SBApplication;

/**
 * App-wide settings kept in the "app_config" preferences. init() reads them once at start-up;
 * the birthdate is null until the user has given it.
 */
public abstract class AppConfig {
    private static final String KEY_BIRTHDATE = "birthdate";

    private static String birthdate;

    public static void init() {
        birthdate = getPreferences().getString(KEY_BIRTHDATE, null);
    }

    /**
     * The date as yyyy-MM-dd, or null when none is stored.
     */
    public static String getBirthdate() {
        return birthdate;
    }

    public static void setBirthdate(String date) {
        birthdate = date;
        getPreferences().edit().putString(KEY_BIRTHDATE, date).apply();
    }

    private static SharedPreferences getPreferences() {
        return SBApplication.getAppContext().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }
}

/*
 * Reads and writes the app's settings in the default SharedPreferences, with typed helpers for
 * booleans, strings and integers. Integers are stored as strings, so GetIntSetting parses whatever
 * SetIntSetting wrote. Every accessor goes through GetSharedPreferences; when that fails, reads
 * return the supplied default and writes are skipped. The Bundle variants let a saved instance
 * state override the stored setting, and a few one-shot flags and a per-day validation marker are
 * built on top of the typed helpers.
 */
package info.normenix.dayplan.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class AppPreferences {

    /**
     * The stored key records disabling, so the result is inverted: an absent key means alarms are
     * on.
     */
    public static boolean GetAlarmEnable(Context context) {
        return !GetBooleanSetting(context, "alarm_disable", false);
    }

    public static String GetAlarmEndTimeInterval(Context context) {
        return GetStringSetting(context, "alarm_time_end", "22:00");
    }

    public static int GetAlarmInterval(Context context) {
        return GetIntSetting(context, "alarm_interval", 3);
    }

    /**
     * An empty sound setting falls back to the system's default notification sound; any other text
     * is parsed as a URI.
     */
    public static Uri GetAlarmSound(Context context) {
        String sound = GetStringSetting(context, "alarm_sound", "");
        final Uri soundUri = Uri.parse(sound);
        final Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Log.d("Alarm", "Alarm sound is: " + soundUri.toString());
        Log.d("Alarm", "Alarm default is: " + defaultUri.toString());
        if (sound == null || sound.length() <= 0) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return Uri.parse(sound);
    }

    public static boolean GetBooleanSetting(Context context, String key, boolean defaultValue) {
        boolean outValue = defaultValue;
        SharedPreferences sp = GetSharedPreferences(context);
        if (sp != null) outValue = sp.getBoolean(key, defaultValue);
        return outValue;
    }

    /**
     * The value is kept as a string, so the default is turned into text and parsed back. For
     * example, default 3 with nothing stored gives "3" and then 3. A stored string that isn't a
     * decimal integer makes Integer.parseInt throw NumberFormatException.
     */
    public static int GetIntSetting(Context context, String key, Integer defaultValue) {
        String strDefault = defaultValue.toString();
        String strValue = GetStringSetting(context, key, strDefault);
        return (strValue == null) ? defaultValue : Integer.parseInt(strValue);
    }

    public static int GetIntSettingFromBundle(Context context, Bundle savedInstanceState, String setting, Integer defaultValue) {
        return GetIntSettingFromBundle(context, true, savedInstanceState, setting, defaultValue);
    }

    /**
     * A value already in the bundle wins. Without it, save=true reads the stored preference and
     * save=false returns the default untouched. For example, if the bundle holds 7 and the
     * preference holds 2, the result is 7.
     */
    public static int GetIntSettingFromBundle(Context context, boolean save, Bundle savedInstanceState, String setting, Integer defaultValue) {
        int result = defaultValue;
        if (savedInstanceState != null && savedInstanceState.containsKey(setting)) {
            result = savedInstanceState.getInt(setting);
        } else if (save) {
            result = GetIntSetting(context, setting, defaultValue);
        }
        return result;
    }

    @SuppressWarnings("CatchMayIgnoreException")
    private static SharedPreferences GetSharedPreferences(Context context) {
        SharedPreferences result = null;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        } catch (Exception e) {
        }
        return result;
    }

    public static String GetStringSetting(Context context, String key, String defaultValue) {
        String outValue = defaultValue;
        SharedPreferences sp = GetSharedPreferences(context);
        if (sp != null) outValue = sp.getString(key, defaultValue);
        return outValue;
    }

    public static void SetBooleanSetting(Context context, String key, boolean value) {
        SharedPreferences settings = GetSharedPreferences(context);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(key, value);
            // Commit the edits!
            editor.commit();
        }
    }

    public static void SetIntSetting(Context context, String key, Integer value) {
        SharedPreferences settings = GetSharedPreferences(context);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            // Stored as text to match GetIntSetting's parsing.
            editor.putString(key, value.toString());
            // Commit the edits!
            editor.commit();
        }
    }

    public static void SetIntSettingToBundle(Context context, Bundle savedInstanceState, String setting, Integer value) {
        SetIntSettingToBundle(context, true, savedInstanceState, setting, value);
    }

    /**
     * Writes to the bundle when one is given, and to preferences only when save is true, mirroring
     * the read variant.
     */
    public static void SetIntSettingToBundle(Context context, boolean save, Bundle savedInstanceState, String setting, Integer value) {
        if (savedInstanceState != null) savedInstanceState.putInt(setting, value);
        if (save) SetIntSetting(context, setting, value);
    }

    public static void SetStringSetting(Context context, String key, String value) {
        SharedPreferences settings = GetSharedPreferences(context);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            // Commit the edits!
            editor.commit();
        }
    }

    /**
     * One-shot flag: it returns true the first time, because an absent key defaults to true, then
     * stores false so later calls return false.
     */
    private static boolean canShowAlert(Context context, String key) {
        boolean result = GetBooleanSetting(context, key, true);
        SetBooleanSetting(context, key, false);
        return result;
    }

    public static boolean canShowList_help(Context context) {
        return canShowAlert(context, "help_info_list");
    }

    /**
     * Compares only the day of the month with the one saved by setValidated. The call does not
     * update the key it reads, so it keeps returning true until setValidated stores today's day.
     * For example, validated on the 5th with today the 6th gives true, but validated on March 5
     * with today April 5 gives false. With nothing stored the comparison is against 0, which no
     * day of the month equals.
     */
    public static boolean canValidateOnStart(Context context) {
        boolean result = false;
        int lastDay = GetIntSetting(context, "last_validate_date", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        if (currentDay != lastDay) {
            SetIntSetting(context, "can_validate_date", currentDay);
            result = true;
        }
        return result;
    }

    /**
     * Same one-shot pattern as canShowAlert: true on the first call and false afterwards.
     */
    public static boolean isFirstRunPlus(Context context) {
        boolean result = GetBooleanSetting(context, "isFirstRunPlus", true);
        if (result) {
            SetBooleanSetting(context, "isFirstRunPlus", false);
        }
        return result;
    }

    public static void setValidated(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SetIntSetting(context, "last_validate_date", calendar.get(Calendar.DAY_OF_MONTH));
    }
}

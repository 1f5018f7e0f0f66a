/*
 * Turns the gap between two calendars (someDate minus today) into whole days or a readable days,
 * hours and minutes string. It splits the millisecond difference into units with integer division,
 * so every unit is truncated toward zero. A null argument gives 0 or an empty string.
 */
package info.normenix.dayplan.utils;

import android.content.res.Resources;
import android.text.TextUtils;

import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;

import java.util.Calendar;

public class DateHelper {

    /**
     * For 47 hours ahead the result is 1; for 30 hours behind it is -1.
     */
    public static int getDiferenceAtDays(Calendar today, Calendar someDate) {
        int returnResult = 0;
        if (today == null || someDate == null) {
            return returnResult;
        }
        long differenceMillis = someDate.getTime().getTime() - today.getTime().getTime();
        long seconds = differenceMillis / 1000;

        long second = seconds % 60;
        long minutes = seconds / 60;

        long minute = minutes % 60;
        long hours = minutes / 60;

        long hour = hours % 24;
        long days = hours / 24;

        return (int) days;
    }

    public static String toTimeDelayedString(Calendar today, Calendar someDate) {
        String returnResult = "";
        if (today == null || someDate == null) {
            return returnResult;
        }
        Resources r = BusinessObject.get_instance(null).getApplicationContext().getResources();

        long differenceMillis = someDate.getTime().getTime() - today.getTime().getTime();

        StringBuilder sb = new StringBuilder();

        long seconds = differenceMillis / 1000;

        long second = seconds % 60;
        long minutes = seconds / 60;

        long minute = minutes % 60;
        long hours = minutes / 60;

        long hour = hours % 24;
        long days = hours / 24;

        // Seconds are never shown and zero parts are skipped. 1 day, 2 hours, 0 minutes and 30
        // seconds gives "1 <days>, 2 <hours>", with the labels taken from string resources. A past
        // someDate makes every part negative, so the result is empty.
        if (days > 0) {
            sb.append(TextUtils.concat(String.valueOf(days), " ", r.getString(R.string.daysCounter)));
        }
        if (hour > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(TextUtils.concat(String.valueOf(hour), " ", r.getString(R.string.hoursCounter)));
        }
        if (minute > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(TextUtils.concat(String.valueOf(minute), " ", r.getString(R.string.minutsCounter)));
        }

        returnResult = sb.toString();
        return returnResult;
    }
}

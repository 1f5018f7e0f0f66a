/*
 * Converts between text, JSON values, dates, calendars and numbers without throwing on most bad
 * input: each reader starts from a default or empty result and replaces it only when the value
 * parses. The JSON readers share one pattern and return the default for a null object, for a
 * missing or JSON-null tag, or for a value of the wrong type. fromJsonDate builds on
 * fromJsonString and the ISO-style parseDate. Calendar results come from BusinessObject's locale
 * calendar, and the time helpers format and apply hours and minutes as zero-padded strings.
 */
package info.normenix.dayplan.utils;

import android.text.TextUtils;

import info.normenix.dayplan.core.BusinessObject;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Converter {

    public static String formatDate(Date origin) {
        return formatDate(origin, "dd.MM.yyyy HH:mm");
    }

    /**
     * A formatting exception falls back to Date.toString() instead of failing.
     */
    public static String formatDate(Date origin, String pattern) {
        String result = null;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        try {
            result = simpleDateFormat.format(origin);
        } catch (Exception ex) {
            result = origin.toString();
        }

        return result;
    }

    /**
     * Never returns null: a null object or a missing, null or non-array tag gives an empty list,
     * and elements read before an exception are kept.
     */
    public static ArrayList<String> fromJsonArrayString(JSONObject element, String tagName) {
        ArrayList<String> result = new ArrayList<String>();
        if (element != null) {
            try {
                if (!element.isNull(tagName)) {
                    JSONArray tmp = element.getJSONArray(tagName);
                    for (int i = 0; i < tmp.length(); i++) {
                        Object item = tmp.get(i);
                        if (item != null) {
                            // Each element is stored in its string form, so numbers and nested
                            // objects become text.
                            result.add(item.toString());
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }
        return result;
    }

    public static boolean fromJsonBool(JSONObject element, String tagName, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            // A wrong type makes getBoolean throw, which leaves defaultValue in place, the same as
            // in the other fromJson readers.
            if (element != null && !element.isNull(tagName)) {
                result = element.getBoolean(tagName);
            }
        } catch (JSONException ex) {

        }
        return result;
    }

    /**
     * The default is returned when the tag is missing or empty, or when parseDate throws.
     */
    public static Date fromJsonDate(JSONObject element, String tagName, Date defaultValue) {
        Date result = defaultValue;
        String dateTime = fromJsonString(element, tagName, "");
        if (dateTime == null || dateTime.length() == 0)
            return result;

        try {
            result = parseDate(dateTime);
        } catch (Exception ex) {
        }
        return result;
    }

    public static double fromJsonDouble(JSONObject element, String tagName, double defaultValue) {
        double result = defaultValue;
        try {
            if (element != null && !element.isNull(tagName)) {
                result = element.getDouble(tagName);
            }
        } catch (JSONException ex) {

        }
        return result;
    }

    public static int fromJsonInt(JSONObject element, String tagName, int defaultValue) {
        int result = defaultValue;
        try {
            if (element != null && !element.isNull(tagName)) {
                result = element.getInt(tagName);
            }
        } catch (JSONException ex) {

        }
        return result;
    }

    public static long fromJsonLong(JSONObject element, String tagName, long defaultValue) {
        long result = defaultValue;
        try {
            if (element != null && !element.isNull(tagName)) {
                result = element.getLong(tagName);
            }
        } catch (JSONException ex) {

        }
        return result;
    }

    public static String fromJsonString(JSONObject element, String tagName, String defaultValue) {
        String result = defaultValue;
        try {
            if (element != null && !element.isNull(tagName)) {
                result = element.getString(tagName);
            }
        } catch (JSONException ex) {

        }
        return result;
    }

    /**
     * Pads both parts to two digits: 9 and 5 give "09:05".
     */
    public static String parsToTimeString(int hourOfDay, int minute) {
        return TextUtils.concat(parseIntToTime(hourOfDay), ":", parseIntToTime(minute)).toString();
    }

    public static String parsToTimeString(Calendar origin) {
        if (origin == null)
            return "";
        return parsToTimeString(origin.get(Calendar.HOUR_OF_DAY), origin.get(Calendar.MINUTE));
    }

    /**
     * Falls back to the current time, so 0 gives now and a negative value gives null.
     */
    public static Calendar parseDate(long value) {
        return parseDate(value, BusinessObject.get_instance(null).getLocaleCalendarWithCurrentTime());
    }

    /**
     * A negative value gives null, zero uses the defaultValue millis, and a positive value is used
     * as is; each call returns a fresh locale calendar.
     */
    public static Calendar parseDate(long value, long defaultValue) {
        Calendar result = null;
        if (value >= 0) {
            result = BusinessObject.get_instance(null).getLocaleCalendar();
            if (value > 0) {
                result.setTimeInMillis(value);
            } else {
                result.setTimeInMillis(defaultValue);
            }
        }
        return result;
    }

    /**
     * A null defaultValue falls back to the current time through parseDate(long).
     */
    public static Calendar parseDate(long value, Calendar defaultValue) {
        if (defaultValue != null) {
            return parseDate(value, defaultValue.getTime().getTime());
        }
        return parseDate(value);
    }

    /**
     * Tries the plain form without a zone first. It retries with a zone if that parse fails or
     * leaves text unconsumed; a failed parse also retries, because its index stays at 0.
     */
    public static Date parseDate(String text) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date temp = null;
        try {
            ParsePosition position = new ParsePosition(0);
            temp = simpleDateFormat.parse(text, position);
            // A time zone after the seconds is left to the second format.
            if (position.getIndex() < text.length())
                throw new ParseException(text, position.getIndex());
            return temp;
        } catch (Exception e) {
            // retry with a time zone suffix ("Z" or "+hh:mm") rewritten to the "GMT+hh:mm" form
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
            // A trailing Z becomes GMT-00:00, so "...T10:00:00Z" turns into
            // "...T10:00:00GMT-00:00".
            if (text.endsWith("Z")) {
                text = text.substring(0, text.length() - 1) + "GMT-00:00";
            } else {
                // Any other suffix is taken as the last six characters, so "+02:00" becomes
                // "GMT+02:00". Text shorter than six characters makes substring throw, and that
                // exception leaves this method.
                text = text.substring(0, text.length() - 6) + "GMT" + text.substring(text.length() - 6, text.length());
            }
            try {
                temp = simpleDateFormat.parse(text);
            } catch (Exception ex) {
                // If the zoned form also fails, null is returned rather than an exception.
                temp = null;
            }
        }
        return temp;
    }

    /**
     * A null origin keeps the default. The text is first passed through
     * StringHelper.ValidateOneWordString, and an empty result also keeps the default.
     */
    public static double parseDouble(String origin, double defaultValue) {
        double result = defaultValue;
        if (origin != null) {
            String temp = StringHelper.ValidateOneWordString(origin);

            try {
                if (temp.length() > 0)
                    result = Double.parseDouble(temp);
            } catch (Exception ex) {
                // A decimal comma is retried as a dot, so "3,5" gives 3.5; if that also fails, the
                // default stays.
                try {
                    if (temp.length() > 0) {
                        temp = temp.replace(',', '.');
                        result = Double.parseDouble(temp);
                    }
                } catch (Exception e2) {
                }
            }
        }
        return result;
    }

    /**
     * Any parse failure, such as "12a" or a value beyond int range, returns defaultValue.
     */
    public static int parseInt(String origin, int defaultValue) {
        int result = defaultValue;
        try {
            if (origin != null) {
                String temp = StringHelper.ValidateOneWordString(origin);
                if (temp.length() > 0)
                    result = Integer.parseInt(temp);
            }
        } catch (Exception ex) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Prefixes a single zero whenever the text is not exactly two characters long: 7 gives "07",
     * 12 stays "12", and 100 gives "0100".
     */
    public static String parseIntToTime(int origin) {
        String result = String.valueOf(origin);
        if (result.length() != 2)
            result = TextUtils.concat("0", result).toString();
        return result;
    }

    /**
     * Changes and returns source itself: hour and minute come from the text, and seconds and
     * milliseconds are zeroed. "9:30" sets 09:30:00.000. Text that does not split into exactly two
     * parts, such as "9:30:15" or null, sets midnight, and a non-numeric part becomes 0.
     */
    public static Calendar parseTimeToCalendar(Calendar source, String time) {
        int hourOfDay = 0;
        int minute = 0;
        if (time != null && time.length() > 0) {
            String[] tmp = time.split("[:]+");
            if (tmp != null && tmp.length == 2) {
                hourOfDay = parseInt(tmp[0], 0);
                minute = parseInt(tmp[1], 0);
            }
        }
        source.set(Calendar.HOUR_OF_DAY, hourOfDay);
        source.set(Calendar.MINUTE, minute);
        source.set(Calendar.SECOND, 0);
        source.set(Calendar.MILLISECOND, 0);

        return source;
    }
}

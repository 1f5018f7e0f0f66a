/*
 * Shows a toast, short by default, after logging the same text. A null context or a null or empty
 * message does nothing, and an exception from either step is swallowed.
 */
package info.normenix.dayplan.utils;

import android.content.Context;
import android.widget.Toast;

import info.normenix.dayplan.core.LogTo;

public class MessageHelper {

    public static void showMessage(Context context, String message) {
        showMessage(context, message, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, String message, int timeout) {

        if (context != null && message != null && message.length() != 0) {
            try {
                LogTo.debug(message, context, true);
                Toast.makeText(context, message, timeout).show();
            } catch (Exception ex) {
            }
        }
    }
}

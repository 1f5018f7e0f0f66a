/*
 * Routes debug text to the shared LoggerRepository, with overloads that differ in when they write.
 * A Context source always logs, and an Object source logs only when it is a Context. The
 * write-flag overloads log when the flag or Debug.ON is set. The text-only overloads without a
 * context discard the text.
 */
package info.normenix.dayplan.core;

import android.content.Context;

import info.normenix.dayplan.data.LoggerRepository;

public final class LogTo {
    public static void debug(Context source, String text) {
        LoggerRepository.get_instance().put(source, text);
    }

    public static void debug(Object source, String text) {
        if (source instanceof Context)
            LoggerRepository.get_instance().put((Context) source, text);
    }

    public static void debug(Object source, String text, Context context, boolean write) {
        if ((Debug.ON || write || source instanceof Context)) {
            // The source is used as the context when none is given. Without either, the text is
            // discarded.
            if (context == null && source instanceof Context) context = (Context) source;
            if (context != null) LoggerRepository.get_instance().put(context, text);
        }
    }

    public static void debug(String text) {
    }

    /**
     * The context is passed on as given, even when null.
     */
    public static void debug(String text, Context context, boolean write) {
        if ((Debug.ON || write)) {
            LoggerRepository.get_instance().put(context, text);
        }
    }

    public static void debug(String source, String text) {
    }

    public static void debug(String source, String text, Context context, boolean write) {
        if ((Debug.ON || write)) {
            LoggerRepository.get_instance().put(context, text);
        }
    }
}

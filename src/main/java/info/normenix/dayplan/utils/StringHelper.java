/*
 * Removes every run of whitespace anywhere in a text, including tabs and line breaks inside it.
 */
package info.normenix.dayplan.utils;

public class StringHelper {

    /**
     * The one word of the text for parsing: " 1 200 " gives "1200". Null gives "".
     */
    public static String ValidateOneWordString(String origin) {
        return origin == null ? "" : origin.replaceAll("\\s+", "");
    }
}

/*
 * Builds strings and picks maxima over collections. join writes each item's string form with the
 * delimiter only between items. getMax uses the collection only for its size and asks the callback
 * for one value per index.
 */
package info.normenix.dayplan.utils;

import java.util.Collection;
import java.util.Iterator;

public class ArrayHelper {

    public static String join(Collection<?> collection, String delimiter) {
        StringBuilder stringBuilder = new StringBuilder();
        if (collection != null) {
            for (Iterator<?> iterator =collection.iterator(); iterator.hasNext();) {
                Object item = iterator.next();
                stringBuilder.append(item);
                // Breaking on the last item keeps a delimiter from trailing: items a and b with
                // "," give "a,b", and a null or empty collection gives "".
                if (!iterator.hasNext()) {
                    break;
                }
                stringBuilder.append(delimiter);
            }
        }
        return stringBuilder.toString();
    }

    public static float getMax(Collection<?> collection, onGetValue function) {
        // Starting from the first value rather than 0 lets an all-negative set return its true
        // maximum; an empty collection returns 0.
        float max = 0;
        boolean first = true;
        for (int i = 0; i < collection.size(); i++) {
            float value = function.getValue(i);
            if (first || max < value) {
                max = value;
                first = false;
            }
        }
        return max;
    }

    public interface onGetValue {
        float getValue(int index);
    }

}

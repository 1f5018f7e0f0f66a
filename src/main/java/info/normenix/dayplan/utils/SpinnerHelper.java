/*
 * Maps between spinner positions and a fixed list of minute values from 5 to 600, where ignoreOff
 * true means position 0 is an off entry worth 0 minutes. The two mapping methods are inverses over
 * that list, and the resource loader returns a modifiable copy of a string array.
 */
package info.normenix.dayplan.utils;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;

public class SpinnerHelper {

	/**
	 * Arrays.asList is fixed-size, so copying it into an ArrayList lets callers add or remove
	 * items.
	 */
	public static ArrayList<String> getNormalArrayFromResource(Context context, int resourceId) {

        Resources res = context.getResources();
		return new ArrayList<String>(Arrays.asList(res.getStringArray(resourceId)));
	}

    public static int getMinutesFromPosition(int position, boolean ignoreOff) {
        int result = 0;
        // A position of -1 returns 0 whatever ignoreOff is.
        if (position ==-1){
            return 0;
        }
        // With ignoreOff the index shifts down by one: position 0 hits case -1 (0 minutes) and
        // position 4 hits case 3 (30). Positions past the table give 0.
        switch (position - (ignoreOff ? 1 : 0)) {
            case -1:
                result = 0;
                break;
            case 0:
                result = 5;
                break;
            case 1:
                result = 10;
                break;
            case 2:
                result = 15;
                break;
            case 3:
                result = 30;
                break;
            case 4:
                result = 60;
                break;
            case 5:
                result = 90;
                break;
            case 6:
                result = 120;
                break;
            case 7:
                result = 180;
                break;
            case 8:
                result = 360;
                break;
            case 9:
                result = 420;
                break;
            case 10:
                result = 480;
                break;
            case 11:
                result = 540;
                break;
            case 12:
                result = 600;
                break;
        }
        return result;
    }

    public static int getPositionFromMinutes(int minute, boolean ignoreOff) {
        int result = 0;
        // Minute values that are not in the table map to 0.
        switch (minute) {
            case 0:
                result = 0;
                break;
            case 5:
                result = 1;
                break;
            case 10:
                result = 2;
                break;
            case 15:
                result = 3;
                break;
            case 30:
                result = 4;
                break;
            case 60:
                result = 5;
                break;
            case 90:
                result = 6;
                break;
            case 120:
                result = 7;
                break;
            case 180:
                result = 8;
                break;
            case 360:
                result = 9;
                break;
            case 420:
                result = 10;
                break;
            case 480:
                result = 11;
                break;
            case 540:
                result = 12;
                break;
            case 600:
                result = 13;
                break;
        }
        // Table positions count the off entry, so without ignoreOff they drop by one: 30 gives 4
        // and then 3, which matches getMinutesFromPosition(3, false). In that mode both 0 and 5
        // map to position 0.
        return ignoreOff ? result : (result > 0 ? result - 1 : result);
    }
}

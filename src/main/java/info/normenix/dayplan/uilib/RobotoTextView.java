/*
 * A TextView subclass that adds nothing; its one constructor is the one that layout inflation
 * calls with attributes.
 */
package info.normenix.dayplan.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of the action buttons, usable in layouts.
 */
public class RobotoTextView extends TextView {

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

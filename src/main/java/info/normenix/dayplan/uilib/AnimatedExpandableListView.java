/*
 * An expandable list whose group toggles also play a fade of the whole list from 30% to full
 * opacity over 200 ms. Callers use expandGroupWithAnimation and collapseGroupWithAnimation instead
 * of the plain calls, and the nested adapter routes the list's child queries to the subclass's
 * real methods.
 */
package info.normenix.dayplan.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups open and close with a short fade. The group changes at once;
 * only the look is animated.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final int ANIMATION_DURATION = 200;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void fade() {
        AlphaAnimation animation = new AlphaAnimation(0.3f, 1f);
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }

    public boolean expandGroupWithAnimation(int groupPos) {
        boolean result = expandGroup(groupPos);
        // expandGroup returns false for a group that is already open, so no fade runs and the
        // caller gets false; collapseGroupWithAnimation does the same for a group that is already
        // closed.
        if (result)
            fade();
        return result;
    }

    public boolean collapseGroupWithAnimation(int groupPos) {
        boolean result = collapseGroup(groupPos);
        if (result)
            fade();
        return result;
    }

    /**
     * Adapter of this list: subclasses give their children through getRealChildView and
     * getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /**
         * Both child methods are final, so subclasses cannot bypass the real methods; the list
         * always gets its children and counts from them.
         */
        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}

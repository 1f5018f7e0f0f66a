package info.normenix.dayplan.uilib;

import android.graphics.RectF;

/**
 * An interface for the Transition generation.
 */
public interface TransitionGenerator {

    /**
     * Called to generate the next transition for the slide show.
     *
     * @param drawableBounds the bounds of the ImageView which the transition will affect
     * @param imageBounds    the bounds of the original image which will be used during the transition
     * @return the next transition to be used in the slide show
     */
    public Transition generateNextTransition(RectF drawableBounds, RectF imageBounds);
}

package info.normenix.dayplan.uilib;

/**
 * A transition of the slide show, as TransitionGenerator produces it.
 */
public class Transition {
}

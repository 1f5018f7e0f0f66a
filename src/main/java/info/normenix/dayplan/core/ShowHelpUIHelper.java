/*
 * Declares an empty helper class with no fields or methods.
 */
package info.normenix.dayplan.core;

public class ShowHelpUIHelper {
}

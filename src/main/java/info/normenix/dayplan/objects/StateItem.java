/*
 * Plain holder for a week's first and last dates, a target, and a between-type value that defaults
 * to 1.
 */
package info.normenix.dayplan.objects;

import java.util.Calendar;

public class StateItem {
	public Calendar FirstWeekDay;
	public Calendar LastWeekDay;
	public TaskTargetObject Target;
	public int BetweenType = 1;

	public StateItem() {
		super();
	}
}

/*
 * Turns one HistoryObject into a statistics row, keeping the target and unit references along with
 * their ids. It also formats the count, unit and target for display from app string resources.
 */
package info.normenix.dayplan.objects;

import android.content.Context;
import android.text.TextUtils;

import info.normenix.dayplan.R;

import java.util.Calendar;

public class StatisticItem {
	public int TargetId;
	public boolean ExistTarget;
	public TaskTargetObject Target;
	public int UnitId;
	public TaskUnitObject Unit;
	public DayOfWeekObject DayOfWeek;
	public long Count;
	public long CountNotCompleted; 
	public boolean isNotCompleted;
	public Calendar Date;

	public StatisticItem(HistoryObject item) {
		super();
		copyFrom(item);
	}
	public StatisticItem() {
		super();
	}
	
	public void copyFrom(HistoryObject item) {
		if(item!=null) {
			ExistTarget = item.ExistTarget;
			Target = item.Target;
			Unit = item.Unit;
			
			// A missing target or unit gives id 0.
			TargetId = (item.Target!=null)?item.Target.Id:0;
			UnitId = (item.Unit!=null)?item.Unit.Id:0;
			
			DayOfWeek = item.DayOfWeek;
			Date = item.DateCreated;
			isNotCompleted = item.Status==TaskStatus.NotCompleted;
			
			// Only one of the two counters is set per item. A task without a target counts as 1;
			// for example, a NotCompleted untargeted item gives CountNotCompleted 1 and Count 0.
			if(isNotCompleted)
				CountNotCompleted = ExistTarget ? item.Count: 1;
			else
				Count = ExistTarget ? item.Count: 1;
		}
	}

	public String getCountWithUnitText(Context context) {
		String unitText = getUnitText(context);
		// Unit text is cut to five characters and then stripped of dots. For example, "sq.m."
		// stays five long and becomes "sqm", so Count 3 yields " 3 sqm ".
		if(unitText!=null && unitText.length()>5)
			unitText = unitText.substring(0, 5);
		if(unitText!=null && unitText.length()>1)
			unitText= unitText.replace(".", ""); //Для значков с точкой
		return TextUtils.concat(" ", (Count > 0 ? String.valueOf(Count) : ""), " ", unitText, " ").toString();
	}

	public String getUnitText(Context context) {
		return (Unit==null)?context.getResources().getString(R.string.taskSmallText):Unit.Title;
	}
	
	public String getTargetText(Context context) {
		return (!ExistTarget) ? context.getResources().getString(R.string.noTarget) :
			((Target==null)?" ":Target.Title);
	}
}

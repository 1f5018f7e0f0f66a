/*
 * Records one finished task for history and statistics. It copies dates, the weekday and target
 * data from a TaskObject and its template, and renders a short target description.
 */
package info.normenix.dayplan.objects;

import android.text.TextUtils;

import info.normenix.dayplan.core.BusinessObject;

import java.util.Calendar;

public class HistoryObject {
	public long Id;
	public Calendar DateCreated;
	public Calendar DateObjectCreated;
	public Calendar DateStarted;
	public Calendar DateLastChange;
	public DayOfWeekObject DayOfWeek;
	public String Text;
	public boolean ExistTarget;
	public int Count;
	public TaskTargetObject Target;
	public TaskUnitObject Unit;
	/**
	 * copyFrom and CreateNew only ever produce Completed or NotCompleted here.
	 */
	public TaskStatus Status = TaskStatus.Completed;

	public void copyFrom(TaskObject task) {
		if(task!=null) {
			// Calendars are cloned, so later edits to the task do not shift history dates.
			// DateCreated is cloned without a null check, so the task must have one.
			DateCreated = (Calendar) task.DateCreated.clone();
			DateLastChange = (task.DateLastChange!=null)?(Calendar)task.DateLastChange.clone():null;
			DateStarted = (task.DateStarted!=null)?(Calendar)task.DateStarted.clone():null;
			DayOfWeek = task.DayOfWeek;
			// Any other status, including Started or None, is stored as Completed.
			Status = (task.Status==TaskStatus.NotCompleted)?TaskStatus.NotCompleted:TaskStatus.Completed;	
			// Without a template, the target fields keep whatever values they already hold.
			if(task.Template!=null) {
				ExistTarget = task.Template.ExistTarget;
				Text = task.Template.Text;
				Count = task.Template.Count;
				Target = task.Template.Target;
				Unit = task.Template.Unit;
			}			
		}
	}

	public static HistoryObject CreateNew() {
		HistoryObject res = new HistoryObject();
		
		res.DateObjectCreated = BusinessObject.get_instance(null).getLocaleCalendarWithCurrentTime();
		// All three stamps come from one clock read, so they are equal at creation.
		res.DateCreated = (Calendar) res.DateObjectCreated.clone();
		res.DateLastChange = (Calendar) res.DateObjectCreated.clone();
		res.DateStarted = null; 
		res.DayOfWeek = DayOfWeekObject.getCurrentDay();
		res.Status = TaskStatus.Completed;
		
		return res;
	}

	public String getTargetFullText() {
		// With Target "Run", Count 5 and Unit "km" this gives "Run 5 km". With no target and empty
		// Text, Id 42 gives the numero sign followed by 42.
		return ExistTarget ? TextUtils.concat(getTargetText(), " ", 
				(Count > 0 ? String.valueOf(Count) : ""), " ", getUnitText()).toString() : 
					((Text != null && Text.length() > 0) ? Text : "\u2116"+Id);	}

	public String getTargetText() {
		return (Target==null)?"":Target.Title;
	}

	public String getUnitText() {
		return (Unit==null)?"":Unit.Title;
	}
	
	@Override
	public String toString() {
		return getTargetFullText(); 
	}

}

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
	public TaskStatus Status = TaskStatus.Completed;

	/**
	 * Calendars are cloned so later edits to the task leave this record unchanged. DateCreated is
	 * cloned without a null check, so the task must have one. Any status other than NotCompleted
	 * is recorded as Completed.
	 */
	public void copyFrom(TaskObject to) {
		if(to!=null) {
			DateCreated = (Calendar) to.DateCreated.clone();
			DateLastChange = (to.DateLastChange!=null)?(Calendar)to.DateLastChange.clone():null;
			DateStarted = (to.DateStarted!=null)?(Calendar)to.DateStarted.clone():null;
			DayOfWeek = to.DayOfWeek;
			Status = (to.Status==TaskStatus.NotCompleted)?TaskStatus.NotCompleted:TaskStatus.Completed;	
			// Without a template, the target, text and count fields keep their previous values.
			if(to.Template!=null) {
				ExistTarget = to.Template.ExistTarget;
				Text = to.Template.Text;
				Count = to.Template.Count;
				Target = to.Template.Target;
				Unit = to.Template.Unit;
			}			
		}
	}

	public static HistoryObject CreateNew() {
		HistoryObject res = new HistoryObject();
		
		res.DateObjectCreated = BusinessObject.get_instance(null).getLocaleCalendarWithCurrentTime();
		// All three dates come from one clock reading, so they start equal but are separate
		// objects.
		res.DateCreated = (Calendar) res.DateObjectCreated.clone();
		res.DateLastChange = (Calendar) res.DateObjectCreated.clone();
		res.DateStarted = null; 
		res.DayOfWeek = DayOfWeekObject.getCurrentDay();
		res.Status = TaskStatus.Completed;
		
		return res;
	}

	/**
	 * With a target this reads like "Run 5 km", and a zero count leaves two spaces. Without a
	 * target it is the text, or № followed by Id when the text is empty.
	 */
	public String getTargetFullText() {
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

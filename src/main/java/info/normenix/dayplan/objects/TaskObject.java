/*
 * Models a day's task: its dates, weekday, template, alarm times and status, and how it is shown.
 * A task is created from the current time and a fresh template, can be overwritten from a
 * HistoryObject (which also builds HistoryTemplate), and gets its first alarm when a template is
 * loaded. Display methods choose between Template and HistoryTemplate by Status. Expiry and the
 * shown time depend on Status together with the alarm, start, change and creation dates. Text
 * methods read resources through BusinessObject's application context.
 */
package info.normenix.dayplan.objects;

import android.content.res.Resources;
import android.text.TextUtils;

import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.utils.Converter;
import info.normenix.dayplan.utils.DateHelper;

import java.util.Calendar;

public class TaskObject {
	public long Id;
	public Calendar DateCreated;
	public Calendar DateLastChange;
	public Calendar DateStarted;
	public DayOfWeekObject DayOfWeek;
	public TaskTemplateObject Template;
	public long TemplateDbId;
	public Calendar DateNextAlarm;
	public Calendar DatePrevAlarm;
	public TaskTemplateObject HistoryTemplate;
	public long HistoryId;
	public TaskStatus Status = TaskStatus.None;
	public boolean IsRemoved;

	public static TaskObject CreateNew() {
		TaskObject res = new TaskObject();

		// DateCreated and DateLastChange come from two separate clock reads, so they can differ
		// slightly.
		res.DateCreated = BusinessObject.get_instance(null)
				.getLocaleCalendarWithCurrentTime();
		res.DateLastChange = BusinessObject.get_instance(null)
				.getLocaleCalendarWithCurrentTime();
		res.DayOfWeek = DayOfWeekObject.getCurrentDay();
		res.IsRemoved = false;

		res.Template = TaskTemplateObject.CreateNew();
		res.HistoryId = 0;
		res.DateNextAlarm = null;
		res.DateStarted = null;
		res.DatePrevAlarm = null;

		return res;
	}

	public void FillFrom(HistoryObject from) {
		if (from != null) {
			// These calendars are assigned, not cloned, so they are shared with the HistoryObject.
			DateCreated = from.DateCreated;
			// Falls back to the history object's own creation stamp when no start time was
			// recorded.
			DateStarted = (from.DateStarted != null) ? from.DateStarted : from.DateObjectCreated;
			DayOfWeek = from.DayOfWeek;
			// DateLastChange is taken from history for a new task (Id 0), for a finished one, or
			// for one whose weekday is not today. An unfinished existing task for today keeps its
			// own value.
			if (Id == 0
					|| Status == TaskStatus.Completed
					|| Status == TaskStatus.NotCompleted
					|| DayOfWeek.OriginalIndex != DayOfWeekObject
							.getCurrentDay().OriginalIndex)
				DateLastChange = from.DateLastChange;

			// A running task keeps its alarm and status; otherwise the alarm is cleared and the
			// status becomes NotCompleted or Completed.
			if (Status != TaskStatus.Started) {
				DateNextAlarm = null;
				Status = (from.Status == TaskStatus.NotCompleted) ? from.Status: TaskStatus.Completed;
			}
			IsRemoved = false;

			HistoryId = from.Id;

			// The display template is rebuilt from the history record and the current Template.
			TemplateDbId = 0;
			HistoryTemplate = TaskTemplateObject.CreateFrom(from, Template);
		}
	}

	public boolean IsExpired() {
		Calendar dateExpired = BusinessObject.get_instance(null)
				.getLocaleCalendarWithCurrentTime();
		// True only for a task that is not removed, not finished, created on the same day of month
		// as now, and whose next alarm (or creation time if no alarm is set) is already past. Only
		// the day-of-month field is compared. For example, a task created at 09:00 with no alarm
		// and checked at 10:00 is expired.
		return !IsRemoved
				&& (Status != TaskStatus.Completed
						&& Status != TaskStatus.NotCompleted
						&& DateCreated.get(Calendar.DAY_OF_MONTH) == dateExpired.get(Calendar.DAY_OF_MONTH)
						&& ((DateNextAlarm != null) ? (DateNextAlarm.getTime().getTime() < dateExpired.getTime().getTime()) :
					(DateCreated.getTime().getTime() < dateExpired.getTime().getTime())));
	}
	
	public boolean IsFixedTask() {
		// A task is fixed when it has no repeat and an end reminder with a positive duration.
		return (Template!=null && Template.ExistRepeat==false 
				&& Template.ExistReminderEnd && Template.ReminderEndMinutes>0);
	}
	
	public boolean IsRepeatTask() {
		// A repeat flag with 0 minutes makes a task neither repeat nor fixed.
		return (Template!=null && Template.ExistRepeat
				&& Template.ReminderRepeatMinutes > 0);
	}

	public boolean IsTooday() {
		DayOfWeekObject currentDay = DayOfWeekObject.getCurrentDay(); 
		// Compares Calendar day constants; the result is false when either day is unresolved.
		return currentDay!=null && DayOfWeek!=null && currentDay.OriginalIndex == DayOfWeek.OriginalIndex;
	}

	public String getTagsToText() {
		return this.Status.getText();
	}
	
	public String getTargetFullText() {
		Resources resources = BusinessObject.get_instance(null).getApplicationContext().getResources();
		// A completed task with a history template shows history text. With a target and Count >
		// 0, that is the target, a new line, the completed label, the count and the unit.
		if (HistoryTemplate != null		&& Status == TaskStatus.Completed)
			if(HistoryTemplate.ExistTarget && HistoryTemplate.Count>0)
				return  TextUtils.concat(HistoryTemplate.getTargetText(), System.getProperty("line.separator"), 
					 					 resources.getString(R.string.completed),": ",
					 					 String.valueOf(HistoryTemplate.Count),
					 					 " ", HistoryTemplate.getUnitText()).toString();
			else
				return HistoryTemplate.getTargetFullText();
		else
			if (Template != null) {
				return Template.getTargetFullText();
			} else if (HistoryTemplate != null) {
				return HistoryTemplate.getTargetFullText();
			} else
				return resources.getString(R.string.taskNumberText) + 
					   Id + resources.getString(R.string.timeTargetText) + 
					   Converter.parsToTimeString(DateCreated);
	}
	
	public String getTaskTime() {
		int hour, minute;
		// Time source priority is next alarm, then previous alarm while Started; creation time for
		// NotCompleted; last change for Completed. The DateStarted branch is reached only by
		// Completed tasks without DateLastChange, because NotCompleted is caught earlier.
		if (Status == TaskStatus.Started && DateNextAlarm != null) {
			hour = DateNextAlarm.get(Calendar.HOUR_OF_DAY);
			minute = DateNextAlarm.get(Calendar.MINUTE);
		}
		else if (Status == TaskStatus.Started && DatePrevAlarm != null) {
			hour = DatePrevAlarm.get(Calendar.HOUR_OF_DAY);
			minute = DatePrevAlarm.get(Calendar.MINUTE);
		}
		else if (Status == TaskStatus.NotCompleted) {
			hour  = DateCreated.get(Calendar.HOUR_OF_DAY);
			minute  = DateCreated.get(Calendar.MINUTE);
		}
		else if(Status == TaskStatus.Completed&&DateLastChange!=null) {
			hour = DateLastChange.get(Calendar.HOUR_OF_DAY);
			minute = DateLastChange.get(Calendar.MINUTE);				
		}		
		
		else if((Status == TaskStatus.Completed || Status == TaskStatus.NotCompleted) && DateStarted!=null) {
			hour  = DateStarted.get(Calendar.HOUR_OF_DAY);
			minute  = DateStarted.get(Calendar.MINUTE);
		}	
		else {
			hour = DateCreated.get(Calendar.HOUR_OF_DAY);
			minute = DateCreated.get(Calendar.MINUTE);
		}

			return TextUtils.concat(Converter.parseIntToTime(hour), 
					":", Converter.parseIntToTime(minute)).toString();
	}

	public String getText() {
		Resources resources = BusinessObject
				.get_instance(null).getApplicationContext().getResources();
		// Started tasks describe their repeat total or their delay. A Started task that is neither
		// repeat nor fixed, or has no HistoryTemplate, falls through to the generic text at the
		// end.
		if (HistoryTemplate != null
				&& (Status == TaskStatus.Started)) {
			if (IsRepeatTask())
				return TextUtils.concat(
						resources.getString(R.string.allText),
						" ", String.valueOf(HistoryTemplate.Count),
						" ", HistoryTemplate.getUnitText()).toString();
			else if (IsFixedTask()) {
					if(DateStarted!= null) {
						// Delay is measured from DateStarted to now. An empty result returns an
						// empty string, not the generic text.
						String timeText = DateHelper.toTimeDelayedString(DateStarted, BusinessObject.get_instance(null).getLocaleCalendarWithCurrentTime());
						if(timeText.length()>0) {
							return TextUtils.concat(resources
									.getString(R.string.delayedText), " ",
									timeText).toString();
						}
					}
					return "";
			}
		} else if (Status == TaskStatus.Completed) {
			//using date change
			if(DateStarted!=null && DateLastChange!=null) {
				// If the elapsed text is empty, the plain finish time below is used instead.
				String timeText = DateHelper.toTimeDelayedString(DateStarted, DateLastChange);
				if(timeText.length()>0) 
					return TextUtils.concat(resources.getString(R.string.taskExecuting), 
							timeText).toString();
			}
			//using only date change
			if(DateLastChange!=null)
				return TextUtils.concat(resources
					.getString(R.string.taskExecutingIn), Converter.parsToTimeString(DateLastChange))
					.toString();	
		} else if (Status == TaskStatus.None
				|| Status == TaskStatus.Delayed) {
			// Tasks that have not started describe their schedule: repeat interval, then fixed
			// duration, then advance reminder minutes, checked in that order.
			if (IsRepeatTask())
				return TextUtils.concat(
						resources.getString(R.string.repatedEvery), " ",
						String.valueOf(Template.ReminderRepeatMinutes),
						" ", resources.getString(R.string.minutsCounter))
						.toString();
			else if (IsFixedTask()) 
				return TextUtils.concat(
						resources.getString(R.string.taskDuration), " ",
						String.valueOf(Template.ReminderEndMinutes),
						" ", resources.getString(R.string.minutsCounter))
						.toString();
			else if (Template != null && Template.ReminderMinutes > 0) {
				return TextUtils.concat(
						resources.getString(R.string.taskStartedBeforeTime),
						" ", String.valueOf(Template.ReminderMinutes),
						" ", resources.getString(R.string.minutsCounter))
						.toString();
			}
		}
		// The fallback label depends only on whether the template has a target.
		return ((Template != null && Template.ExistTarget) ? resources
				.getString(R.string.existTargetTask) : resources
				.getString(R.string.noTarget));
	}

	public void setTemplateFromDb(TaskTemplateObject value) {
		Template = value;
		TemplateDbId = 0;

		// An alarm is set from DateCreated only for a reminding template with no alarm yet on an
		// unfinished task. DateNextAlarm then shares the DateCreated object.
		if (Template != null && Template.ExistReminder) {
			if (DateNextAlarm == null && Status != TaskStatus.Completed
					&& Status != TaskStatus.NotCompleted) {
				DateNextAlarm = DateCreated;
				return;
			}
		}
	}

	@Override
	public String toString() {

		Resources resources = BusinessObject
				.get_instance(null).getApplicationContext().getResources();

		// Shows the target text, the status label and the next alarm, formatted, or "-" when no
		// alarm is set.
		return TextUtils.concat(
				getTargetFullText(), ", ",
				resources.getString(R.string.status), " (",
				this.Status.getText(), "), ",
				resources.getString(R.string.time),
				" Alarm (",
				DateNextAlarm == null ? "-" : Converter
						.formatDate(DateNextAlarm.getTime()), ")")
				.toString();
	}
}

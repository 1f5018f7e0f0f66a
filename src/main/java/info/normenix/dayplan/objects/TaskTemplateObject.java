/*
 * A repeating task template: what to do, at what time and on which weekdays, plus reminder
 * settings. CreateNew fills defaults from the current time, CreateFrom builds a template from a
 * history entry, and Clone copies an existing one. Time is kept as a string made by Converter, and
 * DaysOfWeek as a list of day indices. SaveState and LoadState move every field through an Android
 * Bundle under the Template_FIELD_* keys. The text getters turn the target, count, unit and days
 * into display strings.
 */
package info.normenix.dayplan.objects;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.utils.ArrayHelper;
import info.normenix.dayplan.utils.Converter;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskTemplateObject  {

    /**
     * These are the Bundle keys shared by SaveState and LoadState. Renaming one means state saved
     * under the old key is no longer read back.
     */
    public static String Template_FIELD_Id = "Template_Id";
    public static String Template_FIELD_Text = "Template_Text";
    public static String Template_FIELD_DateCreated = "Template_DateCreated";
    public static String Template_FIELD_ExistTarget = "Template_ExistTarget";
    public static String Template_FIELD_Time = "Template_Time";
    public static String Template_FIELD_DaysOfWeek = "Template_DaysOfWeek";
    public static String Template_FIELD_Target = "Template_Target";
    public static String Template_FIELD_Unit = "Template_Unit";
    public static String Template_FIELD_Count = "Template_Count";


    public static String Template_FIELD_IsRemoved = "Template_IsRemoved";
    public static String Template_FIELD_ExistReminder = "Template_ExistReminder";
    public static String Template_FIELD_ExistRepeat = "Template_ExistRepeat";
    public static String Template_FIELD_ExistReminderEnd = "Template_ExistReminderEnd";
    public static String Template_FIELD_ReminderMinutes = "Template_ReminderMinutes";
    public static String Template_FIELD_ReminderRepeatMinutes = "Template_ReminderRepeatMinutes";
    public static String Template_FIELD_ReminderEndMinutes = "Template_ReminderEndMinutes";

    public long Id;
    public String Text;
    public Calendar DateCreated;
    public boolean ExistTarget;
    public String Time;
    /**
     * Holds day indices of the kind DayOfWeekObject.OriginalIndex gives. getDaysInString and
     * setDaysFromString convert the list to and from comma-separated text.
     */
    public ArrayList<Integer> DaysOfWeek;
    public TaskTargetObject Target;
    public TaskUnitObject Unit;
    public int Count;
    public boolean IsRemoved;
    public boolean ExistReminder;
    public boolean ExistRepeat;
    public boolean ExistReminderEnd;
    public int ReminderMinutes;
    public int ReminderRepeatMinutes;
    public int ReminderEndMinutes;

    public TaskTemplateObject() {

    }

    /**
     * The new template is created now and repeats only on today's weekday. Its Time is taken from
     * DateCreated, a target is expected, the count is 0 and a reminder is on with no repeat or
     * end.
     */
    public static TaskTemplateObject CreateNew() {
        TaskTemplateObject model = new TaskTemplateObject();
        model.DateCreated = BusinessObject.get_instance(null).getLocaleCalendarWithCurrentTime();
        model.DaysOfWeek = new ArrayList<Integer>();
        model.DaysOfWeek.add(DayOfWeekObject.getCurrentDay().OriginalIndex);
        model.ExistTarget = true;
        model.Count = 0;
        model.IsRemoved = false;
        model.setTimeFromCalendar(model.DateCreated);
        model.ExistReminder = true;
        model.ExistRepeat = false;
        model.ExistReminderEnd = false;
        return model;
    }

    /**
     * Text, date, target, unit and count come from the history entry; Id, days and reminder
     * settings come from templ. When templ is null, Id stays 0, DaysOfWeek stays null and every
     * reminder value stays false or 0. Time is not set in either case. Returns null when hist is
     * null.
     */
    public static TaskTemplateObject CreateFrom(HistoryObject hist, TaskTemplateObject templ) {
        if (hist == null)
            return null;
        TaskTemplateObject model = new TaskTemplateObject();
        model.Text = hist.Text;
        model.DateCreated = hist.DateObjectCreated;
        model.ExistTarget = hist.ExistTarget;
        model.Target = hist.Target;
        model.Unit = hist.Unit;
        model.Count = hist.Count;
        if(templ != null){
            if(templ.DaysOfWeek != null){
                model.DaysOfWeek = new ArrayList<Integer>();
                // DaysOfWeek is copied into a new list, so changing the new template's days leaves
                // templ unchanged.
                model.DaysOfWeek.addAll(templ.DaysOfWeek);
            }
            model.Id = templ.Id;
            model.IsRemoved = false;
            model.ExistReminder = templ.ExistReminder;
            model.ExistRepeat = templ.ExistRepeat;
            model.ExistReminderEnd = templ.ExistReminderEnd;
            model.ReminderMinutes = templ.ReminderMinutes;
            model.ReminderRepeatMinutes = templ.ReminderRepeatMinutes;
            model.ReminderEndMinutes = templ.ReminderEndMinutes;
        }
        return model;
    }

    /**
     * Copies every field. DateCreated and DaysOfWeek get their own copies. When DateCreated is
     * null, the copy gets the current time instead of null.
     */
    public TaskTemplateObject Clone(){
        TaskTemplateObject model = new TaskTemplateObject();
        model.Id = Id;
        model.Text = Text;

        model.DateCreated = DateCreated != null ? (Calendar)DateCreated.clone() : BusinessObject.get_instance(null).getLocaleCalendarWithCurrentTime();
        model.ExistTarget = ExistTarget;
        model.Time = Time;
        if(DaysOfWeek != null){
            model.DaysOfWeek = new ArrayList<Integer>();
            model.DaysOfWeek.addAll(DaysOfWeek);
        }
        // Target and Unit are the same object references as in the source, not copies.
        model.Target = Target;
        model.Unit = Unit;
        model.Count = Count;
        model.IsRemoved = IsRemoved;
        model.ExistReminder = ExistReminder;
        model.ExistRepeat = ExistRepeat;
        model.ExistReminderEnd = ExistReminderEnd;
        model.ReminderMinutes = ReminderMinutes;
        model.ReminderRepeatMinutes = ReminderRepeatMinutes;
        model.ReminderEndMinutes= ReminderEndMinutes;

        return model;
    }

    //region Text

    public String getTargetText() {
        return Target == null ? "" : Target.Title;
    }

    public String getUnitText() {
        return Unit == null ? "" : Unit.Title;
    }

    /**
     * With a target, joins title, count and unit, e.g. "Run", 5, "km" gives "Run 5 km". A count of
     * 0 leaves an empty slot, giving "Run  km". Without a target, it falls back to Text, then
     * Time, then Id as text.
     */
    public String getTargetFullText() {
        return ExistTarget ? TextUtils.concat(getTargetText(), " "
                , Count > 0 ? String.valueOf(Count) : "", " ", getUnitText()).toString()
                : (Text != null && Text.length() > 0 ? Text : (Time != null && Time.length() > 0 ? Time : String.valueOf(Id)));
    }

    //endregion

    //region GET

    public Calendar getTimeAsCalendar(){
        // Takes a fresh locale calendar and lets Converter.parseTimeToCalendar apply the stored
        // Time string to it.
        Calendar calendar = BusinessObject.get_instance(null).getLocaleCalendar();
       return Converter.parseTimeToCalendar(calendar, Time);
    }

    //endregion

    //region SET

    public void setTimeFrom(int hour, int minute){
        Time = Converter.parsToTimeString(hour, minute);
    }

    /**
     * A value of 0 means no time, so Time is left as it is and returned. Any other value is read
     * as epoch milliseconds in a locale calendar.
     */
    public String setTimeFromCalendar(long timeInMillis){
        if(timeInMillis == 0)
            return Time;
        Calendar create = BusinessObject.get_instance(null).getLocaleCalendar();
        create.setTimeInMillis(timeInMillis);
        return setTimeFromCalendar(create);
    }

    /**
     * Null leaves Time unchanged. Both overloads return the Time that ends up stored.
     */
    public String setTimeFromCalendar(Calendar create){
        if(create == null)
            return Time;
        Time = Converter.parsToTimeString(create);
        return Time;
    }

    /**
     * Null or empty input returns at once and keeps the current days. Any other input replaces the
     * whole list.
     */
    public void setDaysFromString(String daysString){
        if(daysString == null || daysString.length() == 0)
            return;
        if(DaysOfWeek == null) {
            DaysOfWeek = new ArrayList<Integer>();
        }
        else{
            DaysOfWeek.clear();
        }
        // Splits on runs of commas, so "2,,5" gives "2" and "5" and adds days 2 and 5. Entries
        // that Converter.parseInt turns into 0 or less are skipped.
        String[] rangeArray = daysString.split("[,]+");
        if (rangeArray != null && rangeArray.length > 0){
            for (String s : rangeArray){
                int i = Converter.parseInt(s, 0);
                if(i > 0)
                    DaysOfWeek.add(i);
            }
        }
    }

    //endregion
    //region CONVERTERS

    public String getDaysInString(){
        return ArrayHelper.join(DaysOfWeek, ",");
    }

    //endregion

    public String getDaysOfWeekText() {
        // Gives an empty string when DaysOfWeek is null. Otherwise it joins the short day titles
        // with ", " and skips any index that DayOfWeekObject cannot resolve.
        StringBuilder builder = new StringBuilder();
        if(DaysOfWeek != null){
            Context context = BusinessObject.get_instance(null).getApplicationContext();
            Resources res = context.getResources();
            // Only the count is checked here: any seven entries are shown as the "all days" text.
            if(DaysOfWeek.size() == 7) {
                builder.append(res.getString(R.string.allDays));
            }
            else {
                DayOfWeekObject dm;
                for (Integer i : DaysOfWeek){
                    dm = DayOfWeekObject.getSmallWeekDayByOriginalIndex(i);
                    if(dm != null){
                        if(builder.length() > 0){
                            builder.append(", ");
                        }
                        builder.append(dm.Title);
                    }
                }
            }
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return getTargetFullText();
    }

    //region Save / Load state

    public void SaveState(Bundle instanceState) {
        if (instanceState != null) {
            instanceState.putLong(Template_FIELD_Id, Id);
            instanceState.putString(Template_FIELD_Text, Text);
            // DateCreated is stored as epoch milliseconds, or 0 when it is null.
            instanceState.putLong(Template_FIELD_DateCreated, DateCreated != null ? DateCreated.getTime().getTime() : 0);
            instanceState.putBoolean(Template_FIELD_ExistTarget, ExistTarget);
            instanceState.putString(Template_FIELD_Time, Time);
            instanceState.putIntegerArrayList(Template_FIELD_DaysOfWeek, DaysOfWeek);
            instanceState.putParcelable(Template_FIELD_Target, Target);
            instanceState.putParcelable(Template_FIELD_Unit, Unit);
            instanceState.putInt(Template_FIELD_Count, Count);
            instanceState.putBoolean(Template_FIELD_IsRemoved, IsRemoved);
            instanceState.putBoolean(Template_FIELD_ExistReminder, ExistReminder);
            instanceState.putBoolean(Template_FIELD_ExistRepeat, ExistRepeat);
            instanceState.putBoolean(Template_FIELD_ExistReminderEnd, ExistReminderEnd);
            instanceState.putInt(Template_FIELD_ReminderMinutes, ReminderMinutes);
            instanceState.putInt(Template_FIELD_ReminderRepeatMinutes, ReminderRepeatMinutes);
            instanceState.putInt(Template_FIELD_ReminderEndMinutes, ReminderEndMinutes);
        }
    }

    public void LoadState(Bundle state) {
        // Nothing is read unless the Bundle holds at least three entries.
        if (state != null && state.size() >= 3) {
            // Each stored value falls back to the current field, so a missing key keeps what the
            // object already has.
            Id = state.getLong(Template_FIELD_Id, Id);
            Text = state.getString(Template_FIELD_Text, Text);
            // The stored milliseconds, with 0 when absent, go to Converter.parseDate together with
            // the current DateCreated.
            DateCreated = Converter.parseDate(state.getLong(Template_FIELD_DateCreated, 0), DateCreated);
            ExistTarget = state.getBoolean(Template_FIELD_ExistTarget, ExistTarget);
            Time = state.getString(Template_FIELD_Time, Time);
            // These three reads have no fallback, so DaysOfWeek, Target and Unit become null when
            // their key is missing.
            DaysOfWeek = state.getIntegerArrayList(Template_FIELD_DaysOfWeek);
            Target = state.getParcelable(Template_FIELD_Target);
            Unit = state.getParcelable(Template_FIELD_Unit);
            Count = state.getInt(Template_FIELD_Count, Count);
            IsRemoved = state.getBoolean(Template_FIELD_IsRemoved, IsRemoved);
            ExistReminder = state.getBoolean(Template_FIELD_ExistReminder, ExistReminder);
            ExistRepeat = state.getBoolean(Template_FIELD_ExistRepeat, ExistRepeat);
            ExistReminderEnd = state.getBoolean(Template_FIELD_ExistReminderEnd, ExistReminderEnd);
            ReminderMinutes = state.getInt(Template_FIELD_ReminderMinutes, ReminderMinutes);
            ReminderRepeatMinutes = state.getInt(Template_FIELD_ReminderRepeatMinutes, ReminderRepeatMinutes);
            ReminderEndMinutes = state.getInt(Template_FIELD_ReminderEndMinutes, ReminderEndMinutes);

        }
    }

    //endregion

}

/*
 * Stores and loads task templates in the "tasks_template" table through BiDatabase, opening a
 * database handle in each public method and closing it once the work is done. Reads pass through
 * getDataFromCursor, which turns every row into a TaskTemplateObject and resolves stored target
 * and unit ids through the collections held by BusinessObject. Writes build ContentValues from the
 * object's fields: put inserts a row and writes the new row id back into the object, and update
 * overwrites the row matching its Id. SQLException is caught, printed and logged, so callers get a
 * partial or empty list, or false, instead of an exception.
 */
package info.normenix.dayplan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.objects.TaskTemplateObject;

import java.util.ArrayList;

public class TaskTemplateRepository {

    /**
     * Column indexes are looked up by name once, then each row becomes one TaskTemplateObject
     * appended to list. Zero or null columns count as unset and keep the values CreateNew gave, so
     * a timestamp of 0 leaves DateCreated untouched.
     */
    private void getDataFromCursor(Context context, ArrayList<TaskTemplateObject> list, Cursor cursor)
	{
		int columnId = cursor.getColumnIndex("_id");
		int columnTimestamp = cursor.getColumnIndex("timestamp");
		int columnText = cursor.getColumnIndex("text");
		int columnTime = cursor.getColumnIndex("time");
		int columnDays = cursor.getColumnIndex("days");
		int columnTarget = cursor.getColumnIndex("target");
		int columnRemmoved = cursor.getColumnIndex("removed");
		int columnExistTarget = cursor.getColumnIndex("existtarget");
		int columnCount = cursor.getColumnIndex("count");
		int columnUnit = cursor.getColumnIndex("unit");	
		int columnExistReminder = cursor.getColumnIndex("existreminder");
		int columnExistRepeat = cursor.getColumnIndex("existrepeat");
		int columnExistReminderEnd = cursor.getColumnIndex("existreminderend");
		int columnReminderMinutes = cursor.getColumnIndex("reminderminutes");
		int columnReminderRepeatMinutes = cursor.getColumnIndex("reminderrepeatminutes");
		int columnReminderEndMinutes = cursor.getColumnIndex("reminderendminutes");
		
		// moveToFirst returns false on an empty cursor, so nothing is added.
		if (cursor.moveToFirst()) {
			do {
				TaskTemplateObject o = TaskTemplateObject.CreateNew();
				
				o.Id = cursor.getLong(columnId);
				
				long timestamp = cursor.getLong(columnTimestamp);
				if( timestamp != 0 )
				{
					o.DateCreated.setTimeInMillis(timestamp);
				}
				
				String text = cursor.getString(columnText);
				if( text != null )
				{
					o.Text = text;					
				}
				
				long time = cursor.getLong(columnTime);
				if( time != 0 )
				{
					o.setTimeFromCalendar( time );
				}
				
				String days = cursor.getString(columnDays);
				if( days != null && days.length() > 0 )
				{
					o.setDaysFromString( days );					
				}
				
				// Booleans are stored as integers, and any nonzero value reads as true, matching
				// the 1/0 that put and update write.
				o.ExistTarget = cursor.getInt(columnExistTarget) != 0;
				o.IsRemoved = cursor.getInt(columnRemmoved) != 0;
								
				
				o.ExistReminder = cursor.getInt(columnExistReminder) != 0;
				o.ExistRepeat = cursor.getInt(columnExistRepeat) != 0;
				o.ExistReminderEnd = cursor.getInt(columnExistReminderEnd) != 0;
				
				
				o.ReminderMinutes = cursor.getInt(columnReminderMinutes);
				o.ReminderRepeatMinutes = cursor.getInt(columnReminderRepeatMinutes);
				o.ReminderEndMinutes = cursor.getInt(columnReminderEndMinutes);
												
				// Only a positive count overrides the default, so 0 or a negative value keeps what
				// CreateNew set.
				int count =  cursor.getInt(columnCount);
				if( count > 0 )
				{
					o.Count = count;
				}
				
				// Ids are read only when positive, so the 0 that update writes for templates
				// without a target means no link and no lookup.
				int targetId =  cursor.getInt(columnTarget);
				if( targetId > 0)
				{
					o.Target = BusinessObject.get_instance(context).getTargets().getBy(targetId);
				}
				
				int unitId =  cursor.getInt(columnUnit);
				if( unitId > 0)
				{
					o.Unit = BusinessObject.get_instance(context).getUnits().getBy(unitId);
				}
				
				list.add(o);
			} while (cursor.moveToNext());
		}
	}
	
	/**
	 * A null where clause deletes every template row, but rows in "tasks" that refer to them are
	 * left alone, unlike remove.
	 */
	public void clear(Context context) {
		try {
			BiDatabase database = BiDatabase.createInstance(context
					.getApplicationContext());
			// Gets the data repository in write mode
			SQLiteDatabase db = database.getWritableDatabase();
			db.delete("tasks_template", null, null);
			database.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			LogTo.debug(context, ex.getMessage(), context, true);
		}
	}
	
	/**
	 * Rows come back in ascending _id order, and if an SQLException interrupts the read, the list
	 * keeps whatever rows were added before it.
	 */
	public ArrayList<TaskTemplateObject> getAll(Context context) {
		ArrayList<TaskTemplateObject> list = new ArrayList<TaskTemplateObject>();
		try {
			BiDatabase database = BiDatabase.createInstance(context
					.getApplicationContext());
			SQLiteDatabase db = database.getReadableDatabase();

			Cursor cursor = db.query("tasks_template", null,
					null, null, null, null,
					"_id ASC");

			getDataFromCursor(context,list, cursor);

			cursor.close();
			database.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			LogTo.debug(context, ex.getMessage(), context, true);
		}
		return list;
	}
	
	public ArrayList<TaskTemplateObject> getByIds(Context context, ArrayList<Long> ids) {
		ArrayList<TaskTemplateObject> list = new ArrayList<TaskTemplateObject>();
		try {
			BiDatabase database = BiDatabase.createInstance(context
					.getApplicationContext());
			SQLiteDatabase db = database.getReadableDatabase();

			// Ids are joined with OR, e.g. [3, 7] gives "_id=3 OR _id=7". An empty list leaves the
			// clause empty, which SQLiteDatabase.query treats as having no WHERE, so every
			// template is returned.
			StringBuilder sbWhere = new StringBuilder();
			for( Long id : ids )
			{
				if( sbWhere.length() > 0 )
					sbWhere.append(" OR ");
				sbWhere.append("_id=" + id);
			}
					
			
			Cursor cursor = db.query("tasks_template", null,sbWhere.toString(),
					null, null, null,
					"_id ASC");

			getDataFromCursor(context,list, cursor);

			cursor.close();
			database.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			LogTo.debug(context, ex.getMessage(), context, true);
		}
		return list;
	}
	
	/**
	 * Synchronized on this repository instance. The timestamp column gets the current time from
	 * BusinessObject, not task.DateCreated.
	 */
	public synchronized boolean put(Context context, TaskTemplateObject task) {
		if (task == null)
			return false;

		boolean result = true;
		try {
			BiDatabase database = BiDatabase.createInstance(context
					.getApplicationContext());
			// Gets the data repository in write mode
			SQLiteDatabase db = database.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put("timestamp", BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime().getTime().getTime());
			values.put("text", task.Text);
			values.put("time", task.getTimeAsCalendar()
					.getTime().getTime());
			values.put("days", task.getDaysInString());
			values.put("existtarget", task.ExistTarget
					? 1 : 0);
			values.put("removed", task.IsRemoved ? 1 : 0);
						
			values.put("existreminder", task.ExistReminder ? 1 : 0);
			values.put("existrepeat", task.ExistRepeat ? 1 : 0);
			values.put("existreminderend", task.ExistReminderEnd ? 1 : 0);
			
			
			// Minutes are stored only while their flag is on, and are otherwise saved as 0.
			values.put("reminderminutes", task.ExistReminder ? task.ReminderMinutes : 0);
			values.put("reminderrepeatminutes", task.ExistRepeat ? task.ReminderRepeatMinutes : 0);
			values.put("reminderendminutes", task.ExistReminderEnd ? task.ReminderEndMinutes : 0);
			
			
			
			// Without a target, the target, unit and count columns are left out of the insert
			// entirely.
			if (task.ExistTarget) {
				if (task.Target != null) {
					values.put("target", task
							.Target.Id);
				}
				if (task.Unit != null) {
					values.put("unit", task
							.Unit.Id);
				}
				values.put("count", task.Count);
			}
			// SQLiteDatabase.insert returns -1 on failure instead of throwing, which the Id check
			// below turns into false.
			task.Id = db.insert("tasks_template", null,
					values);

			database.close();
			if (task.Id <= 0)
				result = false;
		} catch (SQLException ex) {
			ex.printStackTrace();
			LogTo.debug(context, ex.getMessage(), context, true);
			result = false;
		}

		return result;
	}
	
	public void remove(Context context, long id) {
		try {
			BiDatabase database = BiDatabase.createInstance(context
					.getApplicationContext());
			// Gets the data repository in write mode
			SQLiteDatabase db = database.getWritableDatabase();
			
			// Task rows created from this template (matched by templateid) are deleted first, then
			// the template row itself.
			String where = "templateid=" + id;
			db.delete("tasks", where, null);			
			
			where =  "_id=" + id;
			db.delete("tasks_template", where, null);
			
			database.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			LogTo.debug(context, ex.getMessage(), context, true);
		}
	}
	
	/**
	 * Unlike put, the timestamp column is not written, so the stored creation time stays as it
	 * was. Reminder minutes are saved exactly as the object holds them, even when their flag is
	 * off.
	 */
	public synchronized boolean update(Context context, TaskTemplateObject task) {
		if (task == null)
			return false;

		boolean result = true;
		try {
			BiDatabase database = BiDatabase.createInstance(context
					.getApplicationContext());
			// Gets the data repository in write mode
			SQLiteDatabase db = database.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put("text", task.Text);
			values.put("time", task.getTimeAsCalendar()
					.getTime().getTime());
			values.put("days", task.getDaysInString());
			values.put("existtarget", task.ExistTarget
					? 1 : 0);
			values.put("removed", task.IsRemoved ? 1 : 0);
									
			values.put("existreminder", task.ExistReminder ? 1 : 0);
			values.put("existrepeat", task.ExistRepeat ? 1 : 0);
			values.put("existreminderend", task.ExistReminderEnd ? 1 : 0);
			
			
			values.put("reminderminutes", task.ReminderMinutes);
			values.put("reminderrepeatminutes", task.ReminderRepeatMinutes);
			values.put("reminderendminutes", task.ReminderEndMinutes);
			
			
			if (task.ExistTarget) {
				if (task.Target != null) {
					values.put("target", task
							.Target.Id);
				}
				if (task.Unit != null) {
					values.put("unit", task
							.Unit.Id);
				}
				values.put("count", task.Count);
			}
			else
			{
				values.put("target", 0);
				values.put("unit", 0);
				values.put("count", 0);
			}
			
			String where = "_id=" + task.Id;
			db.update("tasks_template",values, where, null);

			database.close();
			// Only the Id and exceptions decide the result; the number of rows update reports as
			// changed is not checked, so an Id with no matching row still returns true.
			if (task.Id <= 0)
				result = false;
		} catch (SQLException ex) {
			ex.printStackTrace();
			LogTo.debug(context, ex.getMessage(), context, true);
			result = false;
		}

		return result;
	}
}

/*
 * Stores and reads task history rows in the history table of BiDatabase. Each public method opens
 * its own helper, runs one query or write, and closes it. SQLException is caught, printed and
 * logged through LogTo, so callers get an empty list, null, false or nothing instead of an
 * exception. Reads share getDataFromCursor, which maps each row to a HistoryObject and resolves
 * target and unit ids through the BusinessObject singleton. Writes take times from the
 * BusinessObject locale calendar as epoch milliseconds, the form the reads compare against.
 */
package info.normenix.dayplan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.HistoryObject;
import info.normenix.dayplan.objects.TaskStatus;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds no fields; the database is the only state shared between calls.
 */
public class HistoryRepository {

	/**
	 * Deletes every history row with no filter.
	 */
	public void clear(Context context) {
		try {
			BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete(BiDatabase.HISTORY_TABLE_NAME, null, null);
			dbHelper.close();
		} catch (SQLException e) {
			e.printStackTrace();
			LogTo.debug(context, e.getMessage(), context, true);
		}
	}

	/**
	 * Appends one HistoryObject per cursor row, from the first row on, and leaves the cursor open
	 * for the caller to close. Column indexes are looked up once before the loop. An empty cursor
	 * adds nothing.
	 */
	private void getDataFromCursor(Context context, ArrayList<HistoryObject> list, Cursor cursor) {
		int colidIndex = cursor.getColumnIndex(BiDatabase.F_ID);
		int colDateObjectCreatedIndex = cursor.getColumnIndex(BiDatabase.F_TIMESTAMP);
		int colDateCreateIndex = cursor.getColumnIndex(BiDatabase.F_TASKS_CreateDate);
		int colDateChangeIndex = cursor.getColumnIndex(BiDatabase.F_TASKS_LastChangeDate);
		int colDateStartIndex = cursor.getColumnIndex(BiDatabase.F_TASKS_DateStarted);
		int colDayNumberIndex = cursor.getColumnIndex(BiDatabase.F_TASKS_DayIndex);
		int colTextIndex = cursor.getColumnIndex(BiDatabase.F_TEXT);
		int colExistTargetIndex = cursor.getColumnIndex(BiDatabase.F_TASKS_ExistTarget);
		int colTargetIndex = cursor.getColumnIndex(BiDatabase.F_TASKS_Target);
		int colUnitIndex = cursor.getColumnIndex(BiDatabase.F_TASKS_Unit);
		int colCountIndex = cursor.getColumnIndex(BiDatabase.F_TASKS_Count);
		int colStatusIndex = cursor.getColumnIndex(BiDatabase.F_TASKS_Status);
		if (cursor.moveToFirst()) {
			do {
				HistoryObject item = HistoryObject.CreateNew();

				item.Id = cursor.getLong(colidIndex);

				// A zero, as put writes for a null date, leaves the field as CreateNew set it.
				long lng = cursor.getLong(colDateObjectCreatedIndex);
				if (lng != 0)
				{
					item.DateObjectCreated.setTimeInMillis(lng);
				}

				lng = cursor.getLong(colDateCreateIndex);
				if (lng != 0)
				{
					item.DateCreated.setTimeInMillis(lng);
				}

				lng = cursor.getLong(colDateChangeIndex);
				if (lng != 0)
				{
					item.DateLastChange.setTimeInMillis(lng);
				}

				// put stores 0 for a null DateStarted, and reading 0 back creates no calendar, so
				// that field stays as CreateNew left it.
				lng = cursor.getLong(colDateStartIndex);
				if (lng != 0)
				{
					item.DateStarted = BusinessObject.get_instance(context).getLocaleCalendar();
					item.DateStarted.setTimeInMillis(lng);
				}

				// Status is stored as its integer value and mapped back through TaskStatus.get.
				item.Status = TaskStatus.get(cursor.getInt(colStatusIndex));

				// A day index of 0 or less means no day: put omits the column when DayOfWeek is
				// null, and getInt reads that NULL as 0.
				int dayIndex = cursor.getInt(colDayNumberIndex);
				if (dayIndex > 0) {
					item.DayOfWeek = DayOfWeekObject.getWeekDayByOriginalIndex(dayIndex);
				}
				// lng is reused for the existtarget flag; any non-zero value counts as true.
				lng = cursor.getInt(colExistTargetIndex);
				String text = cursor.getString(colTextIndex);
				if (text != null) {
					item.Text = text;
				}
				
				item.ExistTarget = lng != 0;
				// Count, target and unit are applied only when positive, so rows written without a
				// target, whose columns are NULL and read as 0, keep the object's values.
				int count = cursor.getInt(colCountIndex);
				if (count > 0) {
					item.Count = count;
				}
				int targetId = cursor.getInt(colTargetIndex);
				if (targetId > 0) {
					// Target and unit objects come from the lists held by the BusinessObject
					// singleton, looked up by the stored id.
					item.Target = BusinessObject.get_instance(context).getTargets().getBy(targetId);
				}
				int unitId = cursor.getInt(colUnitIndex);
				if (unitId > 0) {
					item.Unit = BusinessObject.get_instance(context).getUnits().getBy(unitId);
				}

				list.add(item);
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Returns every history row with no ordering requested, or an empty list if the query fails.
	 */
	public ArrayList<HistoryObject> getAll(Context context) {
		ArrayList<HistoryObject> list = new ArrayList<HistoryObject>();
		try {
			BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.query(BiDatabase.HISTORY_TABLE_NAME, null, null, null,
					null, null, null);
			getDataFromCursor(context, list, cursor);
			cursor.close();
			dbHelper.close();
		} catch (SQLException e) {
			e.printStackTrace();
			LogTo.debug(this, e.getMessage(), context, true);
		}
		return list;
	}

	/**
	 * Returns the row with this id, or null when none matches or the query fails.
	 */
	public HistoryObject getBy(Context context,long id) {
		ArrayList<HistoryObject> list = new ArrayList<HistoryObject>();
		try {
			BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.query(BiDatabase.HISTORY_TABLE_NAME, null, BiDatabase.F_ID
					+ "=" + id, null, null, null, null);
			getDataFromCursor(context, list, cursor);
			cursor.close();
			dbHelper.close();
		} catch (SQLException e) {
			e.printStackTrace();
			LogTo.debug(this, e.getMessage(), context, true);
		}
		return list != null && list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * Returns history for one weekday of the current week, oldest first. The current time is moved
	 * to dayIndex within its week and cut to 00:00:00.000; rows need a createdate at or after that
	 * bound and the same stored day index. For example, dayIndex 2 gives midnight at the start of
	 * Monday of the current week, so Monday rows from earlier weeks are left out.
	 */
	public ArrayList<HistoryObject> getByDay(Context context,int dayIndex) {
		ArrayList<HistoryObject> list = new ArrayList<HistoryObject>();
		try {
			Calendar firstWeek = BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime();
			// Setting DAY_OF_WEEK keeps the calendar inside its current week, so where the week
			// starts follows the calendar's locale.
			firstWeek.set(Calendar.DAY_OF_WEEK,dayIndex);
			firstWeek.set(Calendar.HOUR_OF_DAY, 0);
			firstWeek.set(Calendar.MINUTE, 0);
			firstWeek.set(Calendar.SECOND, 0);
			firstWeek.set(Calendar.MILLISECOND, 0);
			BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.query(BiDatabase.HISTORY_TABLE_NAME, null,
					BiDatabase.F_TASKS_CreateDate + ">=" + (firstWeek.getTime().getTime())
							+ " AND " + BiDatabase.F_TASKS_DayIndex + "=" + dayIndex, null, null, null,
					BiDatabase.F_TASKS_CreateDate + " ASC");
			getDataFromCursor(context, list, cursor);
			cursor.close();
			dbHelper.close();
		} catch (SQLException e) {
			e.printStackTrace();
			LogTo.debug(this, e.getMessage(), context, true);
		}
		
		return list;
	}

	/**
	 * Returns rows for one target whose createdate lies between dateFrom and dateTo, both ends
	 * included, compared as epoch milliseconds; both dates must be non-null.
	 */
	public ArrayList<HistoryObject> getByTarget(Context context,long targetId, Calendar dateFrom, Calendar dateTo) {
		ArrayList<HistoryObject> list = new ArrayList<HistoryObject>();
		try {
			BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.query(BiDatabase.HISTORY_TABLE_NAME, null,
					BiDatabase.F_TASKS_Target + "=" + targetId
							+ " AND " + BiDatabase.F_TASKS_CreateDate + " >= " + dateFrom.getTime().getTime()
							+ " AND " + BiDatabase.F_TASKS_CreateDate + " <= " + dateTo.getTime().getTime(),
					null, null, null, null);
			getDataFromCursor(context, list, cursor);
			cursor.close();
			dbHelper.close();
		} catch (SQLException e) {
			e.printStackTrace();
			LogTo.debug(this, e.getMessage(), context, true);
		}
		return list;
	}

	/**
	 * Returns the distinct target ids found in history. Rows without a target form a NULL group
	 * that getInt reads as 0, so 0 can appear in the list.
	 */
	public ArrayList<Integer> getUsedTargetIds(Context context) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		try {
			BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor cursor = db.rawQuery("SELECT " + BiDatabase.F_TASKS_Target + " FROM " + BiDatabase.HISTORY_TABLE_NAME
					+ " GROUP BY " + BiDatabase.F_TASKS_Target, null);
			if (cursor.moveToFirst()) {
				do {
					Integer id = cursor.getInt(0);
					if (!list.contains(id)) {
						list.add(id);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			dbHelper.close();
		} catch (SQLException e) {
			e.printStackTrace();
			LogTo.debug(this, e.getMessage(), context, true);
		}
		return list;
	}

	/**
	 * Inserts the item as a new history row, writes the generated id back to item.Id, and returns
	 * true only when that id is positive. Synchronized on the repository instance, so puts through
	 * the same instance do not overlap. The timestamp column records when the row was written, not
	 * any date of the item.
	 */
	public synchronized boolean put(Context context, HistoryObject item) {
		boolean result = false;
		try {
			if (item != null) {

				BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase();

				ContentValues values = new ContentValues();

				values.put(BiDatabase.F_TIMESTAMP, BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime().getTime().getTime());
				// Without a day the column stays NULL, which getDataFromCursor reads as 0 and
				// skips.
				if (item.DayOfWeek != null)
				{
					values.put(BiDatabase.F_TASKS_DayIndex, item.DayOfWeek.OriginalIndex);
				}
				// Null dates are stored as 0, the value the reads treat as unset.
				values.put(BiDatabase.F_TASKS_CreateDate, item.DateCreated != null ? item.DateCreated.getTime().getTime() : 0);
				values.put(BiDatabase.F_TASKS_LastChangeDate, item.DateLastChange != null ? item.DateLastChange.getTime().getTime() : 0);
				values.put(BiDatabase.F_TASKS_DateStarted, item.DateStarted != null ? item.DateStarted.getTime().getTime() : 0);
				values.put(BiDatabase.F_TASKS_ExistTarget, item.ExistTarget ? 1 : 0);
				// item.Status must be non-null; the exception that a null raises is not caught
				// here.
				values.put(BiDatabase.F_TASKS_Status, item.Status.getValue());
				values.put(BiDatabase.F_TEXT, item.Text);
				// Target, unit and count are written only for items with a target, so other rows
				// leave those columns NULL.
				if (item.ExistTarget)
				{
					if (item.Target != null) {
						values.put(BiDatabase.F_TASKS_Target, item.Target.Id);
					}
					if (item.Unit != null) {
						values.put(BiDatabase.F_TASKS_Unit, item.Unit.Id);
					}

					values.put(BiDatabase.F_TASKS_Count, item.Count);
				}
				
				// insert returns -1 on failure instead of throwing, which makes result false.
				item.Id = db.insert(BiDatabase.HISTORY_TABLE_NAME, null, values);
				result = item.Id > 0;
				dbHelper.close();

			}
		} catch (SQLException e) {
			e.printStackTrace();
			LogTo.debug(this, e.getMessage(), context, true);
		}
		return result;
	}

	/**
	 * Deletes every history row recorded for the given target id.
	 */
	public void removeByTarget(Context context, int targetId) {
		try {
			BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete(BiDatabase.HISTORY_TABLE_NAME, BiDatabase.F_TASKS_Target + "=" + targetId, null);
			dbHelper.close();
		} catch (SQLException e) {
			e.printStackTrace();
			LogTo.debug(context, e.getMessage(), context, true);
		}
	}

	/**
	 * Writes the new count, the task's current status and the current time as last change to the
	 * row with task.Id, then copies the count and date into the object. Returns true once the
	 * update runs without SQLException, whether or not a row matched; a null task returns false.
	 */
	public boolean updateCount(Context context, HistoryObject task, int newCount) {
		boolean result = false;
		try {
			if (task != null) {
				BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase();

				ContentValues values = new ContentValues();
				Calendar newDate = BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime();
				values.put(BiDatabase.F_TASKS_LastChangeDate, newDate.getTime().getTime());
				values.put(BiDatabase.F_TASKS_Status, task.Status.getValue());
				values.put(BiDatabase.F_TASKS_Count, newCount);

				db.update(BiDatabase.HISTORY_TABLE_NAME, values, BiDatabase.F_ID + "=" + task.Id,
						null);
				dbHelper.close();
				task.DateLastChange = newDate;
				task.Count = newCount;

				result = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			LogTo.debug(this, e.getMessage(), context, true);
		}
		return result;
	}

	/**
	 * Writes the given status and the current time as last change to the row with this id. Returns
	 * that time, or null when id is 0 or less or the update fails; no object is changed here.
	 */
	public Calendar updateLastChange(Context context, long id, TaskStatus status) {
		Calendar result = null;
		try {
			if (id > 0) {
				BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase();

				ContentValues values = new ContentValues();
				Calendar newDate = BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime();
				values.put(BiDatabase.F_TASKS_LastChangeDate, newDate.getTime().getTime());
				values.put(BiDatabase.F_TASKS_Status, status.getValue());

				db.update(BiDatabase.HISTORY_TABLE_NAME, values, BiDatabase.F_ID + "=" + id,
						null);
				dbHelper.close();
				result = newDate;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			LogTo.debug(this, e.getMessage(), context, true);
		}
		return result;
	}
}

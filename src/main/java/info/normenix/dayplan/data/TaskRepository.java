/*
 * Stores task rows in the "tasks" table of BiDatabase and reads them back as TaskObject instances.
 * Each method opens the database with BiDatabase.createInstance on the application context, runs
 * one query, count, insert, update or delete, and closes it; every row that is read goes through
 * getDataFromCursor. Dates are kept as epoch milliseconds and the weekday as its OriginalIndex,
 * with 0 meaning none in both cases: writers turn null into 0, and the reader turns 0 back into
 * null. setStartedStatus, updateStatus and updateTime write the row first and then copy the same
 * values into the passed TaskObject. SQLExceptions are printed and logged, and the caller then
 * gets an empty list, null, 0 or false.
 */
package info.normenix.dayplan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskRepository {

    /**
     * Walks the cursor from its first row to its last, appending one TaskObject per row. Column
     * indexes are looked up once by name because every query selects all columns. The caller owns
     * the cursor and closes it afterwards.
     */
    private void getDataFromCursor(ArrayList<TaskObject> tasks, Cursor cursor) {


        int idIdx = cursor.getColumnIndex("_id");
        int createDateIdx = cursor.getColumnIndex("createdate");
        int statusIdx = cursor.getColumnIndex("status");
        int dayIdx = cursor.getColumnIndex("dayindex");
        int lastChangeDateIdx = cursor.getColumnIndex("lastchangedate");
        int isRemovedIdx = cursor.getColumnIndex("removed");
        int templateIdIdx = cursor.getColumnIndex("templateid");
        int historyIdIdx = cursor.getColumnIndex("historyid");
        int nextAlarmDateIdx = cursor.getColumnIndex("nextalarmdate");
        int startedDateIdx = cursor.getColumnIndex("datestarted");
        int prevAlarmDateIdx = cursor.getColumnIndex("prevalarmdate");

        if (cursor.moveToFirst()) {
            do {
                TaskObject task = TaskObject.CreateNew();

                // Only the stored template id is carried over, in TemplateDbId below; Template
                // itself stays null.
                task.Template = null;

                // A createdate of 0 keeps whatever DateCreated TaskObject.CreateNew set; any other
                // value overwrites that calendar's time in place.
                long val = cursor.getLong(createDateIdx);
                if (val != 0) {
                    task.DateCreated.setTimeInMillis(val);
                }

                task.Id = cursor.getLong(idIdx);

                task.Status = TaskStatus.get(cursor.getInt(statusIdx));

                // A dayindex of 0 marks a task without a weekday and leaves DayOfWeek as CreateNew
                // set it. Positive values are mapped back through OriginalIndex, the same index
                // that put writes.
                int dayIndex = cursor.getInt(dayIdx);
                if (dayIndex > 0) {
                    task.DayOfWeek = (DayOfWeekObject.getWeekDayByOriginalIndex(dayIndex));
                }

                // Each optional date gets its own fresh locale calendar, so no two fields share a
                // Calendar; a stored 0 becomes null.
                val = cursor.getLong(lastChangeDateIdx);
                if (val != 0) {
                    task.DateLastChange = BusinessObject.get_instance(null).getLocaleCalendar();
                    task.DateLastChange.setTimeInMillis(val);
                } else {
                    task.DateLastChange = null;
                }

                val = cursor.getLong(nextAlarmDateIdx);
                if (val != 0) {
                    task.DateNextAlarm = BusinessObject.get_instance(null).getLocaleCalendar();
                    task.DateNextAlarm.setTimeInMillis(val);
                } else {
                    task.DateNextAlarm = null;
                }


                val = cursor.getLong(prevAlarmDateIdx);
                if (val != 0) {
                    task.DatePrevAlarm = BusinessObject.get_instance(null).getLocaleCalendar();
                    task.DatePrevAlarm.setTimeInMillis(val);
                } else {
                    task.DatePrevAlarm = null;
                }


                val = cursor.getLong(startedDateIdx);
                if (val != 0) {
                    task.DateStarted = BusinessObject.get_instance(null).getLocaleCalendar();
                    task.DateStarted.setTimeInMillis(val);
                } else {
                    task.DateStarted = null;
                }

                // Any nonzero removed value counts as removed; put writes 1 or 0.
                task.IsRemoved = (cursor.getInt(isRemovedIdx) != 0);

                // Only positive template and history ids are copied, so a stored 0 leaves the
                // defaults from CreateNew.
                val = cursor.getLong(templateIdIdx);
                if (val > 0) {
                    task.TemplateDbId = val;
                }


                val = cursor.getLong(historyIdIdx);
                if (val > 0) {
                    task.HistoryId = val;
                }

                tasks.add(task);
            } while (cursor.moveToNext());
        }

    }

    /**
     * Deletes every task row, with no filter on template, day or history.
     */
    public void clear(Context context) {
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getWritableDatabase();
            sdb.delete("tasks", null, null);
            db.close();


        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(context, e.getMessage(), context, true);
        }
    }

    public ArrayList<TaskObject> getAll(Context context) {
        ArrayList<TaskObject> tasks = new ArrayList<>();
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getReadableDatabase();

            String orderBy = "createdate ASC";
            Cursor cursor = sdb.query("tasks", null, null, null, null, null, orderBy);

            getDataFromCursor(tasks, cursor);

            cursor.close();
            db.close();


        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
        }
        return tasks;
    }

    public ArrayList<TaskObject> getByDay(Context context, int day) {
        ArrayList<TaskObject> tasks = new ArrayList<>();
        try {
            // cDate becomes midnight of the given Calendar weekday within the week that the
            // current date falls in, and which week that is depends on the calendar's first day of
            // week. For example, Calendar.MONDAY called on a Thursday at 15:20 gives that week's
            // Monday at 00:00:00.000. The same int is matched directly against dayindex below.
            Calendar cDate = BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime();
            cDate.set(Calendar.DAY_OF_WEEK, day);
            cDate.set(Calendar.HOUR_OF_DAY, 0);
            cDate.set(Calendar.MINUTE, 0);
            cDate.set(Calendar.SECOND, 0);
            cDate.set(Calendar.MILLISECOND, 0);
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getReadableDatabase();

            String orderBy = "nextalarmdate ASC, " +
                    "createdate ASC";
            // Only tasks created at or after that midnight are returned, so rows from earlier
            // weeks drop out. Ordering is by nextalarmdate and then createdate, and rows with
            // nextalarmdate 0 (no alarm) sort ahead of any row with an alarm.
            String selection = "createdate>=" + cDate.getTime().getTime() + " AND " +
                    "dayindex=" + day;
            Cursor cursor = sdb.query("tasks", null, selection, null, null, null, orderBy);

            getDataFromCursor(tasks, cursor);

            cursor.close();
            db.close();


        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
        }
        return tasks;

    }


    public ArrayList<TaskObject> getByDayAndTemplate(Context context, long templateId, int day) {
        ArrayList<TaskObject> tasks = new ArrayList<>();
        // A non-positive template id skips the query and returns an empty list, since tasks
        // without a template store templateid 0.
        if (templateId > 0) {
            try {
                BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
                SQLiteDatabase sdb = db.getReadableDatabase();

                String orderBy = "createdate ASC";
                String selection = "templateid=" + templateId + " AND " +
                        "dayindex=" + day;
                Cursor cursor = sdb.query("tasks", null, selection, null, null, null, orderBy);

                getDataFromCursor(tasks, cursor);

                cursor.close();
                db.close();


            } catch (SQLException e) {
                e.printStackTrace();
                LogTo.debug(this, e.getMessage(), context, true);
            }
        }
        return tasks;
    }

    public TaskObject getById(Context context, long taskId) {
        TaskObject task = null;
        // An id of 0 or below returns null without a query. Otherwise the first row matched by _id
        // is returned, or null if nothing matched or the query failed.
        if (taskId > 0) {
            ArrayList<TaskObject> tasks = new ArrayList<>();
            try {
                BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
                SQLiteDatabase sdb = db.getReadableDatabase();

                String orderBy = "createdate ASC";
                String selection = "_id=" + taskId;
                Cursor cursor = sdb.query("tasks", null, selection, null, null, null, orderBy);

                getDataFromCursor(tasks, cursor);

                cursor.close();
                db.close();


            } catch (SQLException e) {
                e.printStackTrace();
                LogTo.debug(this, e.getMessage(), context, true);
            }
            if (tasks != null && tasks.size() > 0) {
                task = tasks.get(0);
            }
        }
        return task;
    }


    public ArrayList<TaskObject> getByTemplate(Context context, long templateId) {
        ArrayList<TaskObject> tasks = new ArrayList<>();
        if (templateId > 0) {
            try {
                BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
                SQLiteDatabase sdb = db.getReadableDatabase();

                String orderBy = "createdate ASC";
                String selection = "templateid=" + templateId;
                Cursor cursor = sdb.query("tasks", null, selection, null, null, null, orderBy);

                getDataFromCursor(tasks, cursor);

                cursor.close();
                db.close();


            } catch (SQLException e) {
                e.printStackTrace();
                LogTo.debug(this, e.getMessage(), context, true);
            }
        }
        return tasks;
    }

    /**
     * Counts rows with queryNumEntries. Unlike the list lookups there is no positive-id guard, so
     * templateId 0 counts tasks stored without a template. A failure returns 0, the same as having
     * no rows.
     */
    public long getCountByTemplate(Context context, long templateId) {
        long count = 0;
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getReadableDatabase();

            String selection = "templateid=" + templateId;
            count = DatabaseUtils.queryNumEntries(sdb, "tasks", selection, null);

            db.close();


        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
            count = 0;
        }
        return count;

    }

    public long getCountByTemplateAndStatus(Context context, long templateId, TaskStatus status) {
        long count = 0;
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getReadableDatabase();

            // status must not be null, since its value is written into the where clause.
            String selection = "templateid=" + templateId + " AND " + "status=" + status.getValue();
            count = DatabaseUtils.queryNumEntries(sdb, "tasks", selection, null);

            db.close();


        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
            count = 0;
        }
        return count;

    }


    public TaskObject getNextTask(Context context, boolean movedScheduledToLastMinute) {
        ArrayList<TaskObject> tasks = new ArrayList<>();
        try {
            Calendar cDate = BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime();
            // Setting SECOND to -10 on a lenient calendar moves back to 10 seconds before the
            // start of the current minute. For example, 14:05:37 becomes 14:04:50, so an alarm set
            // for the current minute is still found.
            if (movedScheduledToLastMinute) {
                cDate.set(Calendar.SECOND, -10);
            }
            // Only today's weekday is searched, and the row with the earliest nextalarmdate at or
            // after cDate is taken; the limit "1" keeps just that row. Rows whose nextalarmdate
            // was cleared to 0 never match, because 0 is before any current time.
            int currentDayInd = DayOfWeekObject.getCurrentDay().OriginalIndex;
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getReadableDatabase();

            String orderBy = "nextalarmdate ASC";
            String selection = "dayindex=" + String.valueOf(currentDayInd)
                    + " AND " + "nextalarmdate>=" + String.valueOf(cDate.getTime().getTime());
            Cursor cursor = sdb.query("tasks", null, selection,
                    null, null, null, orderBy, "1");

            getDataFromCursor(tasks, cursor);

            cursor.close();
            db.close();


        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
        }
        // Null means no task on today's weekday has an alarm at or after cDate, or the query
        // failed.
        return tasks != null && tasks.size() > 0 ? tasks.get(0) : null;
    }


    /**
     * Always inserts a new row, even when task already has an Id, and stores the new row id in
     * task.Id. Returns true only for a positive row id, since insert gives -1 on failure.
     */
    public synchronized boolean put(Context context, TaskObject task) {
        if (task == null) {
            return false;
        }
        boolean result = true;
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The timestamp column records when the row was written; getDataFromCursor does not
            // read it back.
            values.put("timestamp"
                    , BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime().getTime().getTime());
            // templateid comes from task.Template, not from TemplateDbId. getDataFromCursor fills
            // TemplateDbId but leaves Template null, so set Template on the object for the row to
            // link to a template.
            values.put("templateid"
                    , (task.Template != null) ? task.Template.Id : 0L);
            values.put("dayindex"
                    , (task.DayOfWeek != null) ? task.DayOfWeek.OriginalIndex : 0);
            values.put("createdate"
                    , (task.DateCreated != null) ? task.DateCreated.getTime().getTime() : 0L);
            values.put("lastchangedate"
                    , (task.DateLastChange != null) ? task.DateLastChange.getTime().getTime() : 0L);
            values.put("nextalarmdate"
                    , (task.DateNextAlarm != null) ? task.DateNextAlarm.getTime().getTime() : 0L);
            values.put("prevalarmdate"
                    , (task.DatePrevAlarm != null) ? task.DatePrevAlarm.getTime().getTime() : 0L);
            values.put("datestarted"
                    , (task.DateStarted != null) ? task.DateStarted.getTime().getTime() : 0L);
            // Status must be set, since getValue is called on it; each null date above is stored
            // as 0.
            values.put("status", task.Status.getValue());
            values.put("removed", task.IsRemoved ? 1 : 0);
            values.put("historyid", (task.HistoryId > 0) ? task.HistoryId : 0L);
            task.Id = sdb.insert("tasks", null, values);
            db.close();

            result = task.Id > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
            result = false;
        }
        return result;
    }


    public void remove(Context context, long taskId) {
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getWritableDatabase();
            sdb.delete("tasks"
                    , "_id=" + taskId
                    , null
            );
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
        }
    }


    public void removeByTemplate(Context context, long templateId) {
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getWritableDatabase();
            sdb.delete("tasks"
                    , "templateid=" + templateId
                    , null
            );
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
        }
    }


    public void removeByTemplateAndStatus(Context context, long templateId, TaskStatus status) {
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getWritableDatabase();
            sdb.delete("tasks"
                    , "templateid=" + templateId + " AND " + "status=" + status.getValue()
                    , null
            );
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
        }
    }


    /**
     * Deletes the template's tasks that have no history link. The "is null" test is needed because
     * in SQL a NULL historyid does not equal 0, so those rows would otherwise be kept.
     */
    public void removeByTemplateWithOutHistory(Context context, long templateId) {
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getWritableDatabase();
            sdb.delete("tasks"
                    , "templateid=" + templateId + " AND (" + "historyid" + "= 0 OR " + "historyid" + " is null)"
                    , null
            );
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
        }
    }


    /**
     * Writes status, historyid and the change time to the row, then mirrors them into task.
     * Started also records datestarted, while Completed clears nextalarmdate to 0 so getNextTask
     * no longer returns the task. prevalarmdate is rewritten from task.DatePrevAlarm, so that
     * field should hold the intended value before the call.
     */
    public synchronized boolean setStartedStatus(Context context, TaskObject task, long historyId, TaskStatus status) {
        if (task == null) {
            return false;
        }
        boolean result = true;
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getWritableDatabase();

            ContentValues values = new ContentValues();
            Calendar cDate = BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime();
            values.put("lastchangedate", cDate.getTime().getTime());
            if (status == TaskStatus.Started) {
                values.put("datestarted", cDate.getTime().getTime());
            }
            values.put("prevalarmdate"
                    , (task.DatePrevAlarm != null) ? task.DatePrevAlarm.getTime().getTime() : 0L);

            if (status == TaskStatus.Completed) {
                values.put("nextalarmdate", 0);
            }
            values.put("status", status.getValue());
            values.put("historyid", historyId);
            sdb.update("tasks",
                    values, "_id=" + task.Id, null);

            // The object is changed only after update returns without an exception. For Started,
            // DateLastChange and DateStarted both refer to the same cDate instance, so changing
            // one changes the other.
            task.Status = status;
            task.DateLastChange = cDate;
            if (status == TaskStatus.Completed) {
                task.DateNextAlarm = null;
            }
            if (status == TaskStatus.Started) {
                task.DateStarted = cDate;
            }

            db.close();


        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
            result = false;
        }
        return result;
    }

    /**
     * Copies the object's previous and next alarm times into the row, storing null as 0, and
     * leaves every other column as it is. The result is true whenever no SQLException occurs, even
     * if no row has task.Id.
     */
    public boolean updateNextTime(Context context, TaskObject task) {
        boolean result = false;
        if (task != null) {
            try {
                BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
                SQLiteDatabase sdb = db.getWritableDatabase();

                ContentValues values = new ContentValues();
                BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime();
                values.put("prevalarmdate"
                        , (task.DatePrevAlarm != null) ? task.DatePrevAlarm.getTime().getTime() : 0L);
                values.put("nextalarmdate"
                        , (task.DateNextAlarm != null) ? task.DateNextAlarm.getTime().getTime() : 0L);
                sdb.update("tasks",
                        values, "_id=" + task.Id, null);


                db.close();
                result = true;

            } catch (SQLException e) {
                e.printStackTrace();
                LogTo.debug(this, e.getMessage(), context, true);
            }
        }
        return result;
    }


    /**
     * Sets status and lastchangedate; NotCompleted also clears nextalarmdate, as Completed does in
     * setStartedStatus. historyid is written only when the task carries a positive one, so an
     * existing link is never overwritten with 0.
     */
    public synchronized boolean updateStatus(Context context, TaskObject task, TaskStatus status) {
        boolean result = false;
        if (task != null) {
            try {
                BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
                SQLiteDatabase sdb = db.getWritableDatabase();

                ContentValues values = new ContentValues();
                Calendar cDate = BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime();
                values.put("lastchangedate", cDate.getTime().getTime());

                values.put("status", status.getValue());
                if (status == TaskStatus.NotCompleted) {
                    values.put("nextalarmdate", 0);
                }
                if (task.HistoryId > 0) {
                    values.put("historyid", task.HistoryId);
                }
                sdb.update("tasks",
                        values, "_id=" + task.Id, null);

                task.Status = status;
                task.DateLastChange = cDate;
                if (status == TaskStatus.NotCompleted) {
                    task.DateNextAlarm = null;
                }
                db.close();
                result = true;

            } catch (SQLException e) {
                e.printStackTrace();
                LogTo.debug(this, e.getMessage(), context, true);
            }
        }
        return result;
    }


    /**
     * A null nTime or dayOfWeek leaves that column and the matching object field as they are.
     * prevalarmdate is rewritten from the object, as in setStartedStatus.
     */
    public boolean updateTime(Context context, TaskObject task, Calendar nTime, DayOfWeekObject dayOfWeek, TaskStatus status) {
        if (task == null) {
            return false;
        }
        boolean result = false;
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getWritableDatabase();

            ContentValues values = new ContentValues();
            Calendar cDate = BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime();
            values.put("lastchangedate", cDate.getTime().getTime());

            values.put("prevalarmdate"
                    , (task.DatePrevAlarm != null) ? task.DatePrevAlarm.getTime().getTime() : 0L);
            // Status is always written, so it must not be null, even when only the time or the day
            // changes.
            values.put("status", status.getValue());
            if (dayOfWeek != null) {
                values.put("dayindex", dayOfWeek.OriginalIndex);
            }
            // nTime is stored in createdate, the column that getByDay filters on and every list
            // orders by, so moving a task changes which lists show it and in what order.
            if (nTime != null) {
                values.put("createdate", nTime.getTime().getTime());
            }

            sdb.update("tasks",
                    values, "_id=" + task.Id, null);

            task.Status = status;
            // The object keeps the passed nTime and dayOfWeek instances themselves, so later
            // changes to those instances show up in the task.
            if (nTime != null)
                task.DateCreated = nTime;
            task.DateLastChange = cDate;
            if (dayOfWeek != null)
                task.DayOfWeek = dayOfWeek;
            db.close();
            result = true;

        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(this, e.getMessage(), context, true);
        }
        return result;

    }
}

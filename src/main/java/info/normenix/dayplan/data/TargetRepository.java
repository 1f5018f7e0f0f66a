/*
 * Keeps the list of task targets in the "targets" table of BiDatabase, each target being a text
 * label with a row id. Every method opens the database through BiDatabase.createInstance with the
 * application context, runs one delete, query or insert pass, and closes it again. SQLExceptions
 * are printed and logged, not thrown. When getAll finds no usable rows, it seeds the table from
 * the target_defaults string array, so a first read returns the default labels rather than an
 * empty list.
 */
package info.normenix.dayplan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import info.normenix.dayplan.R;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.objects.TaskTargetObject;

import java.util.ArrayList;

public class TargetRepository {

    /**
     * Builds one unsaved target per string in R.array.target_defaults, each with id 0 until put
     * assigns the row id from its insert.
     */
    private ArrayList<TaskTargetObject> getDeafult(Context context) {
        ArrayList<TaskTargetObject> targets = new ArrayList<>();
        for (String val : context.getResources().getStringArray(R.array.target_defaults)) {
            targets.add(new TaskTargetObject(0, val));
        }
        return targets;
    }

    /**
     * Deletes every row, so the next getAll finds the table empty and seeds the defaults again.
     */
    public void clear(Context context) {
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getWritableDatabase();
            sdb.delete("targets", null, null);
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(context, e.getMessage(), context, true);
        }
    }

    public synchronized ArrayList<TaskTargetObject> getAll(Context context) {
        ArrayList<TaskTargetObject> targets = new ArrayList<>();
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getReadableDatabase();

            String orderBy = "text ASC";
            // Rows come back sorted alphabetically by text; rows with null or empty text are
            // skipped below, so they count as missing when deciding whether to seed.
            Cursor cursor = sdb.query("targets", null, null, null, null, null, orderBy);

            int idIdx = cursor.getColumnIndex("_id");
            int titleIdx = cursor.getColumnIndex("text");


            if (cursor.moveToFirst()) {
                do {
                    String target = cursor.getString(titleIdx);
                    if (target != null && target.length() > 0) {
                        TaskTargetObject item = new TaskTargetObject(cursor.getInt(idIdx), target);
                        targets.add(item);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            // Fill the table with the default targets when it is empty
            if (targets.size() == 0) {
                // put inserts the defaults and writes each new row id back into the objects that
                // are returned. getAll and put both synchronize on this instance, so this nested
                // call re-enters the lock it already holds.
                targets.addAll(getDeafult(context));
                put(context, targets);

            }

        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(context, e.getMessage(), context, true);
        }

        return targets;
    }

    /**
     * Wraps a single object in a list so the list version's insert and error handling apply; null
     * returns false without opening the database.
     */
    public boolean put(Context context, TaskTargetObject obj) {
        if (obj == null) {
            return false;
        }
        ArrayList<TaskTargetObject> objs = new ArrayList<>();
        objs.add(obj);
        return put(context, objs);
    }

    public synchronized boolean put(Context context, ArrayList<TaskTargetObject> objs) {
        if (objs == null || objs.size() == 0) {
            return false;
        }
        boolean result = true;
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getWritableDatabase();
            for (TaskTargetObject obj :
                    objs) {

                ContentValues values = new ContentValues();

                values.put("text", obj.Title);

                // Each object always becomes a new row. Id takes whatever insert returns, which is
                // -1 when SQLite reports a failed insert, and that does not change the result; the
                // result is false only when an SQLException is thrown.
                obj.Id = (int) sdb.insert("targets", null, values);

            }
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(context, e.getMessage(), context, true);
            result = false;
        }
        return result;
    }

    public void remove(Context context, int targetId) {
        try {
            BiDatabase db = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase sdb = db.getWritableDatabase();
            // A targetId with no matching row deletes nothing.
            sdb.delete("targets"
                    , "_id=" + targetId
                    , null
            );
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
            LogTo.debug(context, e.getMessage(), context, true);
        }
    }


}

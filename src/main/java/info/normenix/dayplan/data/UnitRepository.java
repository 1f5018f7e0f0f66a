/*
 * Keeps the list of task units in the "units" table through BiDatabase. getAll reads units sorted
 * by text and, when none are found, seeds the table from the unit_defaults string array resource.
 * The seeding goes through put, so the default units receive row ids. Both put overloads funnel
 * into the list version, which inserts each unit and writes its new id back into the object. SQL
 * errors are printed and logged rather than thrown.
 */
package info.normenix.dayplan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import info.normenix.dayplan.R;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.objects.TaskUnitObject;

import java.util.ArrayList;

public class UnitRepository {

	
	/**
	 * Each default gets id 0, and put later replaces it with the inserted row id.
	 */
	private ArrayList<TaskUnitObject> getDeafult(Context context)
	{
		ArrayList<TaskUnitObject> list = new ArrayList<TaskUnitObject>();
		String[] units = context.getResources().getStringArray(R.array.unit_defaults);
		for( String u : units )
		{
			list.add(new TaskUnitObject(0, u));
		}
		return list;
	}
	
	public void clear(Context context) {
		try {
			BiDatabase database = BiDatabase.createInstance(context
					.getApplicationContext());
			// Gets the data repository in write mode
			SQLiteDatabase db = database.getWritableDatabase();
			db.delete("units", null, null);
			database.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			LogTo.debug(context, ex.getMessage(), context, true);
		}
	}
	
	public synchronized ArrayList<TaskUnitObject> getAll(Context context) {	
		ArrayList<TaskUnitObject> list = new ArrayList<TaskUnitObject>();		
		try {
			BiDatabase database = BiDatabase.createInstance(context
					.getApplicationContext());
			SQLiteDatabase db = database.getReadableDatabase();
			
			Cursor cursor = db
					.query("units", null, null, null,
							null, null, "text ASC");
			
			int columnId = cursor.getColumnIndex("_id");
			int columnText = cursor.getColumnIndex("text");

			if (cursor.moveToFirst()) {
				do {
					String text = cursor.getString(columnText);
					// Rows with null or empty text are skipped; continue inside do-while jumps to
					// the moveToNext condition, so the cursor still advances.
					if( text == null || text.length() == 0)
						continue;
					int id = cursor.getInt(columnId);
					TaskUnitObject t = new TaskUnitObject(id, text);
					list.add(t);
				} while (cursor.moveToNext());
			}
			
			cursor.close();
			database.close();
			
			// Fill an empty table with the default units
			if( list.size() == 0 )				
			{
				list.addAll(getDeafult(context));
				// put writes ids into the same objects held in list, so the returned defaults
				// carry their new row ids. The list is also empty when every stored row had blank
				// text, in which case the defaults are inserted alongside those rows.
				put(context, list);
				
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			LogTo.debug(context, ex.getMessage(), context, true);
		}
		return list;
	}
	
	public boolean put(Context context, TaskUnitObject unit) {
		if (unit == null)
			return false;
		
		ArrayList<TaskUnitObject> list = new ArrayList<TaskUnitObject>();
		list.add(unit);
		
		return put(context, list);
	}
	
	/**
	 * A null or empty list returns false without opening the database. Each insert result is cast
	 * to int, and a failed insert sets Id to -1 without throwing, so result stays true.
	 */
	public synchronized boolean put(Context context, ArrayList<TaskUnitObject> units) {
		if (units == null || units.size() == 0)
			return false;

		boolean result = true;
		try {
			BiDatabase database = BiDatabase.createInstance(context
					.getApplicationContext());
			// Gets the data repository in write mode
			SQLiteDatabase db = database.getWritableDatabase();
			for( TaskUnitObject unit : units )
			{
				ContentValues values = new ContentValues();
				values.put("text", unit.Title);			
				
				unit.Id = (int)db.insert("units", null,
						values);
				
			}
			database.close();			
		} catch (SQLException ex) {
			ex.printStackTrace();
			LogTo.debug(context, ex.getMessage(), context, true);
			result = false;
		}

		return result;
	}
	
	public void remove(Context context, int unitId) {
		try {
			BiDatabase database = BiDatabase.createInstance(context
					.getApplicationContext());
			// Gets the data repository in write mode
			SQLiteDatabase db = database.getWritableDatabase();
			
			// Only the unit row is deleted; templates still holding this id are not changed here.
			String where = "_id=" + unitId;
			db.delete("units", where, null);
			
			database.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			LogTo.debug(context, ex.getMessage(), context, true);
		}
	}
}

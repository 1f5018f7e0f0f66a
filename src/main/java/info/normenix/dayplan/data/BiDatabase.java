/*
 * Defines the SQLite schema for tasks, templates, targets, units, history and the log, and
 * migrates older databases forward. Table and column names are public constants, so the
 * repositories build their queries from the same strings that onCreate and onUpgrade use. The
 * Android helper calls onCreate for a new database and onUpgrade when the stored version is below
 * DATABASE_VERSION. Each upgrade block is guarded by the old version, so a version 1 database runs
 * all five blocks in order. Callers get a helper through createInstance, open a database from it,
 * and close the helper when done.
 */
package info.normenix.dayplan.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import info.normenix.dayplan.objects.TaskStatus;

/**
 * Helper whose version number drives the upgrade path; the repositories create a fresh instance
 * for each operation.
 */
public class BiDatabase extends SQLiteOpenHelper {

	/**
	 * Raising this makes the framework call onUpgrade on existing installs. A schema change needs
	 * a new guarded block in onUpgrade and the same column in onCreate, because new installs never
	 * run onUpgrade.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "bi_tasks";

	/**
	 * Kept from the constructor but not read by any method here.
	 */
	private Context _context;

	public static final String LOG_TABLE_NAME = "log";

	public static final String TASKS_TEMPLATE_TABLE_NAME = "tasks_template";
	public static final String TASKS_TABLE_NAME = "tasks";
	public static final String TARGETS_TABLE_NAME = "targets";
	public static final String UNITS_TABLE_NAME = "units";
	public static final String HISTORY_TABLE_NAME = "history";

	/**
	 * Shared primary key name; every table created here uses it as an autoincrement integer key.
	 */
	public static final String F_ID = "_id";

	public static final String F_LOG_MSG = "msg";
	public static final String F_LOG_LEVEL = "level";

	/**
	 * Several column constants serve more than one table, e.g. text, status, dayindex and
	 * createdate appear in both the tasks and history tables.
	 */
	public static final String F_TASKS_TemplateId = "templateid";
	public static final String F_TASKS_HistoryId = "historyid";
	public static final String F_TASKS_DayIndex = "dayindex";
	public static final String F_TASKS_CreateDate = "createdate";
	public static final String F_TASKS_LastChangeDate = "lastchangedate";
	public static final String F_TASKS_NextAlarmDate = "nextalarmdate";
	public static final String F_TASKS_PrevAlarmDate = "prevalarmdate";
	public static final String F_TASKS_DateStarted = "datestarted";
	public static final String F_TASKS_Status = "status";
	public static final String F_TASKS_Removed = "removed";

	/**
	 * Timestamp columns hold epoch milliseconds as the repositories write them, so queries compare
	 * them as plain numbers.
	 */
	public static final String F_TIMESTAMP = "timestamp";
	public static final String F_TEXT = "text";
	public static final String F_TASKS_Time = "time";
	public static final String F_TASKS_Days = "days";
	public static final String F_TASKS_Target = "target";
	public static final String F_TASKS_Unit = "unit";
	public static final String F_TASKS_Count = "count";

	public static final String F_TASKS_ExistTarget = "existtarget";

	public static final String F_TASKS_ExistReminder = "existreminder";
	public static final String F_TASKS_ReminderMinutes = "reminderminutes";
	public static final String F_TASKS_ExistReminderEnd = "existreminderend";
	public static final String F_TASKS_ReminderEndMinutes = "reminderendminutes";
	public static final String F_TASKS_ExistRepeat = "existrepeat";
	public static final String F_TASKS_ReminderRepeatMinutes = "reminderrepeatminutes";


	/**
	 * Private so that instances are made only through createInstance.
	 */
	private BiDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_context = context;
	}

	/**
	 * Returns a new helper on each call and caches nothing, so each caller owns the helper it gets
	 * and closes it.
	 */
	public static BiDatabase createInstance(Context context) {
		return new BiDatabase(context);
	}

	/**
	 * Builds the current schema in one pass for a new install, so it must already hold every
	 * column that onUpgrade adds. Flags and the alarm and start dates default to 0, the value
	 * readers treat as unset.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + LOG_TABLE_NAME
				+ " (_id INTEGER primary key autoincrement, "
				+ F_TIMESTAMP + " TIMESTAMP,"
				+ F_LOG_LEVEL + " INTEGER,"
				+ F_LOG_MSG + " TEXT)");

		db.execSQL("CREATE TABLE " + TASKS_TEMPLATE_TABLE_NAME
				+ " (_id INTEGER primary key autoincrement, "
				+ F_TIMESTAMP + " TIMESTAMP,"
				+ F_TASKS_Time + " TIMESTAMP,"
				+ F_TASKS_Days + " TEXT,"
				+ F_TEXT + " TEXT,"
				+ F_TASKS_Target + " INTEGER,"
				+ F_TASKS_Unit + " INTEGER,"
				+ F_TASKS_Count + " INTEGER,"
				+ F_TASKS_ExistTarget + " INTEGER DEFAULT 0,"
				+ F_TASKS_ExistReminder + " INTEGER DEFAULT 0,"
				+ F_TASKS_ExistRepeat + " INTEGER DEFAULT 0,"
				+ F_TASKS_ExistReminderEnd + " INTEGER DEFAULT 0,"
				+ F_TASKS_ReminderMinutes + " INTEGER DEFAULT 0,"
				+ F_TASKS_ReminderRepeatMinutes + " INTEGER DEFAULT 0,"
				+ F_TASKS_ReminderEndMinutes + " INTEGER DEFAULT 0,"
				+ F_TASKS_Removed + " INTEGER)");

		// Task rows point to a template through templateid and to a history row through historyid,
		// which defaults to 0.
		db.execSQL("CREATE TABLE " + TASKS_TABLE_NAME
				+ " (_id INTEGER primary key autoincrement, "
				+ F_TIMESTAMP + " TIMESTAMP,"
				+ F_TASKS_CreateDate + " TIMESTAMP,"
				+ F_TASKS_TemplateId + " INTEGER,"
				+ F_TASKS_HistoryId + " INTEGER DEFAULT 0,"
				+ F_TASKS_DayIndex + " INTEGER,"
				+ F_TASKS_LastChangeDate + " TIMESTAMP,"
				+ F_TASKS_NextAlarmDate + " TIMESTAMP DEFAULT 0,"
				+ F_TASKS_PrevAlarmDate + " TIMESTAMP DEFAULT 0,"
				+ F_TASKS_DateStarted + " TIMESTAMP DEFAULT 0,"
				+ F_TASKS_Status + " INTEGER,"
				+ F_TASKS_Removed + " INTEGER)");


		// Plain text lookup tables; history rows store their ids in the target and unit columns.
		db.execSQL("CREATE TABLE " + TARGETS_TABLE_NAME
				+ " (_id INTEGER primary key autoincrement, "
				+ F_TEXT + " TEXT)");
		db.execSQL("CREATE TABLE " + UNITS_TABLE_NAME
				+ " (_id INTEGER primary key autoincrement, "
				+ F_TEXT + " TEXT)");

		// History rows carry their own text, target, unit and count values and no template id.
		db.execSQL("CREATE TABLE " + HISTORY_TABLE_NAME
				+ " (_id INTEGER primary key autoincrement, "
				+ F_TIMESTAMP + " TIMESTAMP,"
				+ F_TASKS_CreateDate + " TIMESTAMP,"
				+ F_TASKS_LastChangeDate + " TIMESTAMP,"
				+ F_TASKS_DateStarted + " TIMESTAMP,"
				+ F_TASKS_DayIndex + " INTEGER,"
				+ F_TEXT + " TEXT,"
				+ F_TASKS_ExistTarget + " INTEGER,"
				+ F_TASKS_Target + " INTEGER,"
				+ F_TASKS_Unit + " INTEGER,"
				+ F_TASKS_Count + " INTEGER,"
				+ F_TASKS_Status + " INTEGER)");
	}

	/**
	 * Each block runs when the stored version is at or below its number, e.g. upgrading from 3 to
	 * 6 skips the first two blocks and runs those for 3, 4 and 5. Order matters because later
	 * blocks read columns that earlier blocks add.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Migrations are applied in sequence, so an old database passes through every later step
		if(oldVersion <= 1 && newVersion > oldVersion) {
			// For upgraded templates the reminder flag defaults to 1, while onCreate gives new
			// databases a default of 0.
			db.execSQL("ALTER TABLE " + TASKS_TEMPLATE_TABLE_NAME + " ADD COLUMN "
							+ F_TASKS_ExistReminder + " INTEGER DEFAULT 1");
			db.execSQL("ALTER TABLE " + TASKS_TEMPLATE_TABLE_NAME + " ADD COLUMN "
					+ F_TASKS_ExistRepeat + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + TASKS_TEMPLATE_TABLE_NAME + " ADD COLUMN "
					+ F_TASKS_ExistReminderEnd + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + TASKS_TEMPLATE_TABLE_NAME + " ADD COLUMN "
					+ F_TASKS_ReminderMinutes + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + TASKS_TEMPLATE_TABLE_NAME + " ADD COLUMN "
					+ F_TASKS_ReminderRepeatMinutes + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + TASKS_TEMPLATE_TABLE_NAME + " ADD COLUMN "
					+ F_TASKS_ReminderEndMinutes + " INTEGER DEFAULT 0");

			// These columns must exist before the version 2 step, which copies createdate into
			// nextalarmdate.
			db.execSQL("ALTER TABLE " + TASKS_TABLE_NAME + " ADD COLUMN "
					+ F_TASKS_NextAlarmDate + " TIMESTAMP DEFAULT 0");
			db.execSQL("ALTER TABLE " + TASKS_TABLE_NAME + " ADD COLUMN "
					+ F_TASKS_DateStarted + " TIMESTAMP DEFAULT 0");
		}
		if(oldVersion <= 2 && newVersion > oldVersion) {
			// Seeds the next alarm of existing tasks from their creation date instead of leaving
			// the 0 default.
			db.execSQL("UPDATE " + TASKS_TABLE_NAME + " SET " + F_TASKS_NextAlarmDate
					+ "=" + F_TASKS_CreateDate);
		}
		if(oldVersion <= 3 && newVersion > oldVersion) {
			// Back-fills the start date of older history rows with the time each row was written.
			db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD COLUMN "
					+ F_TASKS_DateStarted + " TIMESTAMP DEFAULT 0");
			db.execSQL("UPDATE " + HISTORY_TABLE_NAME + " SET " + F_TASKS_DateStarted
					+ "=" + F_TIMESTAMP);
		}
		if(oldVersion <= 4 && newVersion > oldVersion) {
			// Existing tasks start with a previous alarm equal to their next alarm.
			db.execSQL("ALTER TABLE " + TASKS_TABLE_NAME + " ADD COLUMN "
					+ F_TASKS_PrevAlarmDate + " TIMESTAMP DEFAULT 0");
			db.execSQL("UPDATE " + TASKS_TABLE_NAME + " SET " + F_TASKS_PrevAlarmDate
					+ "=" + F_TASKS_NextAlarmDate);
		}
		if(oldVersion <= 5 && newVersion > oldVersion) {
			// History rows from before status was stored all become Completed, through both the
			// column default and the explicit update.
			db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD COLUMN "
					+ F_TASKS_Status + " TIMESTAMP DEFAULT " + TaskStatus.Completed.getValue());
			db.execSQL("UPDATE " + HISTORY_TABLE_NAME + " SET " + F_TASKS_Status
					+ "=" + TaskStatus.Completed.getValue());
		}
	}
}

/*
 * Keeps a short application log in the log table of BiDatabase. One shared instance, reached
 * through get_instance, remembers the last entry written, so a message repeated back to back
 * refreshes the newest row instead of adding one. purge drops rows older than two days, clear
 * drops all, and get_Data reads everything newest first into Entry objects. Database errors go to
 * the stack trace only, and get_Data also returns the error text as an entry.
 */
package info.normenix.dayplan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LoggerRepository
{

    /**
     * Lazily created single instance; get_instance is synchronized, so concurrent first calls make
     * only one.
     */
    private static LoggerRepository _instance = null;

    private LoggerRepository() {

    }

    public static synchronized LoggerRepository get_instance() {
        if (_instance == null) {
            _instance = new LoggerRepository();
        }
        return _instance;
    }

    /**
     * Last entry passed to put, held only in memory, so after a restart the first message is
     * always inserted as a new row.
     */
    private Entry lastEntry = null;

    public void purge(Context context)
    {
        // Keep only the entries of the last two days
        Date curDate = Calendar.getInstance().getTime();
        // 2 * 24 * 3600 * 1000 is 172,800,000 ms, two days, which still fits in an int before it
        // is subtracted from the long time.
        Date dateToPurge = new Date(curDate.getTime() - 2 * 24 * 3600 * 1000);
        try {
            BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Compares stored epoch-millisecond timestamps against the cutoff, so rows exactly at
            // the cutoff stay.
            db.delete(BiDatabase.LOG_TABLE_NAME,
                    BiDatabase.F_TIMESTAMP + "<" + dateToPurge.getTime(),
                    null);
            dbHelper.close();
        }
        catch(SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    public void clear(Context context)
    {
        try {
            BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(BiDatabase.LOG_TABLE_NAME, null, null);
            dbHelper.close();
        }
        catch(SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one message at INFO level, since Entry(String) keeps the default status. Synchronized
     * so the lastEntry check and the write that follows run together for concurrent callers.
     */
    public synchronized void put(Context context, String message)
    {
        Entry item = new Entry(message);
        try {
            BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();

            // Entries match on message and status and ignore time, so two identical messages in a
            // row count as a repeat.
            if (lastEntry != null && lastEntry.equals(item))
            {
                // Repeated message: only refresh the timestamp of the latest row
                Cursor cursor = db.query(BiDatabase.LOG_TABLE_NAME, new String[]{BiDatabase.F_ID}, null, null, null, null,
                        BiDatabase.F_ID + " DESC", "1");
                // The newest row is the one with the highest id; if the table is empty, the count
                // is 0 and nothing is written.
                cursor.moveToFirst();
                if (cursor.getCount() > 0)
                {
                    long id = cursor.getLong(0);
                    values.put(BiDatabase.F_TIMESTAMP, item.timeStamp.getTime());
                    db.update(BiDatabase.LOG_TABLE_NAME, values, BiDatabase.F_ID + "=" + id, null);
                }
                cursor.close();
            }
            else
            {
                values.put(BiDatabase.F_TIMESTAMP, item.timeStamp.getTime());
                values.put(BiDatabase.F_LOG_LEVEL, item.status.integer());
                values.put(BiDatabase.F_LOG_MSG, item.message);
                db.insert(BiDatabase.LOG_TABLE_NAME, null, values);
            }
            // Set on both paths, so the next call compares against this message.
            lastEntry = item;
            dbHelper.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns every log row as an Entry, newest timestamp first. On SQLException the list holds
     * any entries read so far plus one carrying the error message.
     */
    public ArrayList<Entry> get_Data(Context context)
    {
        ArrayList<Entry> list = new ArrayList<Entry>();
        try
        {
            BiDatabase dbHelper = BiDatabase.createInstance(context.getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query(BiDatabase.LOG_TABLE_NAME, null, null, null, null, null,
                    BiDatabase.F_TIMESTAMP + " DESC");
            int colDateIndex = cursor.getColumnIndex(BiDatabase.F_TIMESTAMP);
            int colLevelIndex = cursor.getColumnIndex(BiDatabase.F_LOG_LEVEL);
            int colMsgIndex = cursor.getColumnIndex(BiDatabase.F_LOG_MSG);
            if (cursor.moveToFirst())
            {
                do
                {
                    list.add(new Entry(cursor.getString(colMsgIndex),
                            Status.get(cursor.getInt(colLevelIndex)),
                            new Date(cursor.getLong(colDateIndex))));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            dbHelper.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            list.add(new Entry(ex.getMessage()));
        }
        return list;
    }

    /**
     * Log levels as stored integers; the values matter only through integer and get.
     */
    public enum Status
    {
        INFO(0),
        WARNING(1),
        ERROR(10);

        /**
         * Maps a stored level back to its constant; unknown values fall back to INFO, e.g. 5 reads
         * as INFO.
         */
        public static Status get(int level)
        {
            switch (level)
            {
                case 0:
                    return INFO;
                case 1:
                    return WARNING;
                case 10:
                    return ERROR;
                default:
                    return INFO;
            }
        }

        private Status(int value) {
            number = value;
        }
        private int number;

        public int integer() {
            return number;
        }
    }

    /**
     * One log record with message, level and time. The three-argument constructor rebuilds rows
     * read from the database; the others stamp the current time.
     */
    public static class Entry
    {
        public Date timeStamp;
        public String message;
        public Status status = Status.INFO;

        public Entry(String text) {
            message = text;
            timeStamp = Calendar.getInstance().getTime();
        }

        public Entry(String text, Status status) {
            message = text;
            timeStamp = Calendar.getInstance().getTime();
            this.status = status;
        }

        public Entry(String text, Status status, Date date) {
            message = text;
            timeStamp = date;
            this.status = status;
        }

        public String get_Date()
        {
            // Pattern gives day.month.two-digit year and 24-hour hour:minute in the default locale
            // and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm");
            return formatter.format(timeStamp);
        }
        public String get_Message()
        {
            // A null message shows as an empty string.
            return message == null ? "" : message;
        }

        /**
         * Returns a fixed label for ERROR and WARNING and an empty string for INFO, so info lines
         * show no level text.
         */
        public static String getStatusFriendly(Status status)
        {
            switch (status)
            {
                case ERROR:
                    return "Ошибка";
                case WARNING:
                    return "Внимание";
                case INFO:
                    return "";
                default:
                    return "";
            }
        }

        public String get_Status()
        {
            return getStatusFriendly(status);
        }

        /**
         * Time is ignored, so equality means same message and same level; an entry with a null
         * message equals only itself.
         */
        @Override
        public boolean equals(Object o) {
            if(o == null)
            {
                return false;
            }
            if(this == o)
            {
                return true;
            }
            if(!(o instanceof Entry))
            {
                return false;
            }
            Entry entry = (Entry)o;
            if (message == null || !message.equals(entry.message) || status != entry.status) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // Joins date, level label and message; an INFO entry with message x prints as the
            // date, a space, the empty label, then ": x".
            return String.format("%s %s: %s", get_Date(), get_Status(), get_Message());
        }
    }
}

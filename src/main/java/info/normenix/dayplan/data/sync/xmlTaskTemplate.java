/*
 * A task template row. The flags are stored as 0 or 1, and Days holds the template's day string.
 * Target and Unit hold ids from the file, or 0 when there is none, and restore remaps them. TEXT
 * is the only optional attribute.
 */
package info.normenix.dayplan.data.sync;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "template")
public class xmlTaskTemplate {

    @Attribute
    public long ID;

    @Attribute
    public String TIMESTAMP;

    @Attribute
    public String Time;

    @Attribute
    public String Days;

    @Attribute(required = false)
    public String TEXT;

    @Attribute
    public int Target;

    @Attribute
    public int Unit;

    @Attribute
    public int Count;

    @Attribute
    public int ExistTarget;

    @Attribute
    public int ExistReminder;

    @Attribute
    public int ExistRepeat;

    @Attribute
    public int ExistReminderEnd;

    @Attribute
    public int ReminderMinutes;

    @Attribute
    public int ReminderRepeatMinutes;

    @Attribute
    public int ReminderEndMinutes;

    @Attribute
    public int Removed;
}

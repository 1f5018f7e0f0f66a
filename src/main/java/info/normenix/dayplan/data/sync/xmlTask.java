/*
 * A task row. TemplateId and HistoryId hold ids from the file, which are remapped to the newly
 * stored rows on restore. Removed is 1 or 0, and all dates are strings.
 */
package info.normenix.dayplan.data.sync;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "task")
public class xmlTask {

    @Attribute
    public long ID;

    @Attribute
    public String CreateDate;

    @Attribute
    public long TemplateId;

    @Attribute
    public long HistoryId;

    @Attribute
    public int DayIndex;

    @Attribute
    public String LastChangeDate;

    @Attribute
    public String NextAlarmDate;

    @Attribute
    public String PrevAlarmDate;

    @Attribute
    public String DateStarted;

    @Attribute
    public int Status;

    @Attribute
    public int Removed;
}

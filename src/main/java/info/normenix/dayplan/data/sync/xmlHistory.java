/*
 * Maps one history row to the attributes of a history element. Every attribute except TEXT is
 * required when reading; the dates are strings in XmlDbSerializer's format.
 */
package info.normenix.dayplan.data.sync;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "history")
public class xmlHistory {
    @Attribute
    public long ID;

    @Attribute
    public String TIMESTAMP;

    @Attribute
    public String CreateDate;

    @Attribute
    public String LastChangeDate;

    @Attribute
    public String DateStarted;

    @Attribute
    public int DayIndex;

    @Attribute(required = false)
    public String TEXT;

    @Attribute
    public int ExistTarget;

    @Attribute
    public int Target;

    @Attribute
    public int Unit;

    @Attribute
    public int Count;

    @Attribute
    public int Status;

}

/*
 * Root db element of the backup, with one list per table. The Persister reads and writes it as a
 * whole in XmlDbSerializer.
 */
package info.normenix.dayplan.data.sync;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "db")
public class xmlRootElement {

    @ElementList
    public List<xmlTarget> targets;

    @ElementList
    public List<xmlUnit> units;

    @ElementList
    public List<xmlTaskTemplate> templates;

    @ElementList
    public List<xmlTask> tasks;

    @ElementList
    public List<xmlHistory> histories;
}

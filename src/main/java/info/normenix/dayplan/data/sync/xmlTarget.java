/*
 * A target row, holding the id it had in the file and its title.
 */
package info.normenix.dayplan.data.sync;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "target")
public class xmlTarget {

    @Attribute
    public int ID;

    @Attribute
    public String TEXT;
}

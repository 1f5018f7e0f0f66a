/*
 * Keeps task units in list order and looks them up by title or by id. find does a case-insensitive
 * match on part of a title. getBy(String) needs the whole trimmed title to match, ignoring case.
 * getBy(int) matches on Id. CloneWithNewItem builds a copy for pickers with an "add" entry first.
 */
package info.normenix.dayplan.objects;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;

import java.util.ArrayList;

public class TaskUnitList extends ArrayList<TaskUnitObject> {
    public TaskUnitList() {
    }

    public TaskUnitList(ArrayList<TaskUnitObject> models) {
        if (models != null)
            addAll(models);
    }

    /**
     * Returns the first unit, in list order, whose trimmed lower-case title contains the trimmed
     * lower-case query. For example, "KM" finds "km". A null or empty query returns null.
     */
    public TaskUnitObject find(String unitTitle) {
        if (unitTitle == null || unitTitle.length() == 0)
            return null;

        unitTitle = unitTitle.toLowerCase().trim();

        for (TaskUnitObject m : this)
            if (m.Title.toLowerCase().trim().indexOf(unitTitle) >= 0)
                return m;
        return null;
    }

    public TaskUnitObject getBy(String unitTitle) {
        if (unitTitle == null || unitTitle.length() == 0)
            return null;

        unitTitle = unitTitle.toLowerCase().trim();
        for (TaskUnitObject m : this)
            if (TextUtils.equals(m.Title.toLowerCase().trim(), unitTitle))
                return m;
        return null;
    }

    /**
     * Ids of zero or less never match, so the Id 0 placeholder from CloneWithNewItem is never
     * returned here.
     */
    public TaskUnitObject getBy(int unitId) {
        if (unitId > 0)
            for (TaskUnitObject m : this)
                if (m.Id == unitId)
                    return m;
        return null;
    }

    public TaskUnitList CloneWithNewItem() {
        Context context = BusinessObject.get_instance(null).getApplicationContext();
        Resources res = context.getResources();
        TaskUnitList list = new TaskUnitList();
        // The placeholder uses Id 0 and the addMenu text and sits at index 0. The existing units
        // follow it as the same object references.
        list.add(new TaskUnitObject(0, res.getString(R.string.addMenu)));
        list.addAll(this);
        return list;

    }

}

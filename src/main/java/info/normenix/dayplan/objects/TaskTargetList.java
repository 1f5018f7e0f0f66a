/*
 * Keeps task targets in list order and looks them up by title or by id. find does a
 * case-insensitive match on part of a title. getBy(String) needs the whole trimmed title to match,
 * ignoring case. getBy(int) matches on Id. CloneWithNewItem builds a copy for pickers with an
 * "add" entry first.
 */
package info.normenix.dayplan.objects;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;

import java.util.ArrayList;

public class TaskTargetList extends ArrayList<TaskTargetObject> {
    public TaskTargetList() {
    }

    public TaskTargetList(ArrayList<TaskTargetObject> models) {
        if (models != null)
            addAll(models);
    }

    /**
     * Returns the first target, in list order, whose trimmed lower-case title contains the trimmed
     * lower-case query. For example, "UN " finds "Run". A null or empty query returns null.
     */
    public TaskTargetObject find(String targetTitle) {
        if (targetTitle == null || targetTitle.length() == 0)
            return null;

        targetTitle = targetTitle.toLowerCase().trim();

        for (TaskTargetObject m : this)
            if (m.Title.toLowerCase().trim().indexOf(targetTitle) >= 0)
                return m;
        return null;
    }

    public TaskTargetObject first() {
        if (size() > 0) {
            return get(0);
        }
        return null;
    }

    /**
     * Unlike find, the whole title must match, so "run" finds "Run " but not "Running".
     */
    public TaskTargetObject getBy(String targetTitle) {
        if (targetTitle == null || targetTitle.length() == 0)
            return null;

        targetTitle = targetTitle.toLowerCase().trim();
        for (TaskTargetObject m : this)
            if (TextUtils.equals(m.Title.toLowerCase().trim(), targetTitle))
                return m;
        return null;
    }

    /**
     * Ids of zero or less never match, so the Id 0 placeholder from CloneWithNewItem is never
     * returned here.
     */
    public TaskTargetObject getBy(int targetId) {
        if (targetId > 0)
            for (TaskTargetObject m : this)
                if (m.Id == targetId)
                    return m;
        return null;
    }

    public TaskTargetList CloneWithNewItem() {
        Context context = BusinessObject.get_instance(null).getApplicationContext();
        Resources res = context.getResources();
        TaskTargetList list = new TaskTargetList();
        // The placeholder uses Id 0 and the addMenu text and sits at index 0. The existing items
        // follow it as the same object references.
        list.add(new TaskTargetObject(0, res.getString(R.string.addMenu)));
        list.addAll(this);
        return list;

    }

}

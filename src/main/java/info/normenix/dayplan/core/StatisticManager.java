/*
 * Builds statistics rows from stored history records, fetched through the shared BusinessObject's
 * history repository. getAll merges records that share the same target flag, target id and unit id
 * into one row. getAllByTarget returns one row per record for a target and date range.
 * getUsedTargets narrows the cached target list to targets that appear in history. Both listing
 * methods catch any exception, log it, show its message and return the rows built so far.
 */
package info.normenix.dayplan.core;

import android.content.Context;

import info.normenix.dayplan.objects.HistoryObject;
import info.normenix.dayplan.objects.StatisticItem;
import info.normenix.dayplan.objects.TaskTargetList;
import info.normenix.dayplan.objects.TaskTargetObject;
import info.normenix.dayplan.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class StatisticManager {
    private Context _context;

    public StatisticManager(Context context) {
        this._context = context;
    }

    public ArrayList<StatisticItem> getAll() {
        ArrayList<StatisticItem> result = new ArrayList<>();
        try {
            ArrayList<HistoryObject> items = this.getBusinessObject().getHistoryRepository()
                    .getAll(this._context);
            for (HistoryObject history : items) {
                StatisticItem stat_item = null;
                // A missing target or unit is grouped under id 0.
                int targetId = 0;
                int unitId = 0;
                if (history.Target != null) targetId = history.Target.Id;
                if (history.Unit != null) unitId = history.Unit.Id;
                boolean existsTarget = history.ExistTarget;
                // Each record scans the rows built so far, so the cost grows with the number of
                // records times the number of groups.
                for (StatisticItem statistic : result) {
                    if (statistic.ExistTarget == existsTarget && statistic.TargetId == targetId &&
                            statistic.UnitId == unitId) {
                        stat_item = statistic;
                        break;
                    }
                }
                if (stat_item == null) {
                    stat_item = new StatisticItem();
                    stat_item.copyFrom(history);
                    result.add(stat_item);
                } else {
                    // Target records add their own Count and other records add 1 each. For
                    // example, three target records for target 4 and unit 2 with counts 5, 3 and 2
                    // form one row: copyFrom starts it from the first record, and it then gains 3
                    // and 2.
                    stat_item.Count += (history.ExistTarget ? history.Count : 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogTo.debug(this._context, e.toString());
            MessageHelper.showMessage(this._context, e.getMessage());
        }
        return result;
    }

    public ArrayList<StatisticItem> getAllByTarget(int targetId, Calendar beginCalendar,
                                                   Calendar endCalendar) {
        ArrayList<StatisticItem> result = new ArrayList<>();
        try {
            ArrayList<HistoryObject> items = this.getBusinessObject().getHistoryRepository()
                    .getByTarget(this._context, targetId,
                            beginCalendar, endCalendar);
            StatisticItem i;
            for (HistoryObject history : items) {
                i = new StatisticItem(history);
                result.add(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogTo.debug(this._context, e.toString());
            MessageHelper.showMessage(this._context, e.getMessage());
        }
        return result;
    }

    public BusinessObject getBusinessObject() {
        return BusinessObject.get_instance(this._context);
    }

    public TaskTargetList getUsedTargets() {
        TaskTargetList result;
        ArrayList<Integer> usedIds = this.getBusinessObject().getHistoryRepository()
                .getUsedTargetIds(this._context);
        // With a null or empty id list, the full cached target list is returned rather than an
        // empty one; otherwise the filtered list keeps the order of getTargets.
        if (usedIds == null || usedIds.size() == 0) {
            result = this.getBusinessObject().getTargets();
        } else {
            ArrayList<TaskTargetObject> targets = new ArrayList<>();
            for (TaskTargetObject i : this.getBusinessObject().getTargets()) {
                if (usedIds.contains(i.Id)) {
                    targets.add(i);
                }
            }
            result = new TaskTargetList(targets);
        }
        return result;
    }
}

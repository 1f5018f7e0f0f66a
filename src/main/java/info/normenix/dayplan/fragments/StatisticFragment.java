/*
 * Shows a stacked column chart of completed versus not-completed counts for one task target over a
 * week, a month or a year, with a collapsible list above it for picking the target. The period
 * kind, the period bounds and the target live in a StateItem taken from BusinessObject, so they
 * outlive this view. updateBetweenDays fills and shifts the bounds, and UpdateControls reads them
 * to build the title and the columns. onCreateView sets up the state and the swipe gestures,
 * onResume binds the target list, and the instance-state callbacks save and restore the target id.
 * Changing the target or period kind, or clearing history, drops the cached chart data so it is
 * rebuilt; swiping between periods reuses it and animates the values.
 */
package info.normenix.dayplan.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.core.StatisticManager;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.StateItem;
import info.normenix.dayplan.objects.StatisticItem;
import info.normenix.dayplan.objects.TaskTargetList;
import info.normenix.dayplan.objects.TaskTargetObject;
import info.normenix.dayplan.objects.TaskUnitObject;
import info.normenix.dayplan.uilib.AnimatedExpandableListView;
import info.normenix.dayplan.uilib.OnSwipeTouchListener;
import info.normenix.dayplan.utils.Converter;
import info.normenix.dayplan.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * BetweenType in the shared state selects the period, as the titles and column loops show: 1 is
 * one week with a column per weekday, 2 is one month with a column per week of the month, and 3 is
 * one year with a column per month.
 */
public class StatisticFragment extends BaseFragment {

    //region Fields

    private TargetsAdapter targetAdapter;
    /**
     * Looked up in onResume rather than onCreateView, so it is null until the first resume; the
     * adapter's helpers check it for null before use.
     */
    private AnimatedExpandableListView targetListView;

    /**
     * Column chart from the layout; swipes on it move through periods or change the period kind.
     */
    private ColumnChartView chart = null;
    private TextView statTitleText;
    /**
     * Chart data currently shown, kept between updates so values can be animated in place. It is
     * set to null whenever the columns change count or meaning, which makes UpdateControls build
     * axes and data anew.
     */
    private ColumnChartData columnData = null;
    /**
     * Shared statistic state from BusinessObject holding the target, BetweenType and the
     * FirstWeekDay/LastWeekDay bounds; it is not created here, so edits to it persist beyond this
     * fragment.
     */
    private StateItem _state;

    //endregion

    //region Private Methods

    private void ChangeTarget(int position) {
        // The list has a single group, index 0, whose children are the targets, so picking one
        // closes it.
        if (targetListView.isGroupExpanded(0))
            targetListView.collapseGroupWithAnimation(0);

        // getChild ignores the group argument; the position indexes straight into the adapter's
        // target list.
        TaskTargetObject newTarget = targetAdapter.getChild(0, position);

        ChangeTarget(newTarget);
    }

    /**
     * Switches the shown target only if one is already selected and the new one is a different
     * object, compared by reference; otherwise nothing happens.
     */
    private void ChangeTarget(TaskTargetObject newTarget) {
        if (_state.Target != null) {
            if (newTarget != null && _state.Target != newTarget) {
                _state.Target = newTarget;
                // The header row is retitled before the chart is redrawn.
                targetAdapter.ChangeTarget(_state.Target);
                // Dropping the cached data forces UpdateControls to rebuild the axes, including
                // the Y-axis unit name, for the new target.
                columnData = null;

                UpdateControls();
            }
        }
    }

    /**
     * Asks for confirmation before deleting the current target's history; does nothing without a
     * target.
     */
    private void clearHistoryByTask(){
        if(_state.Target != null) {
            try {
                // The target title is inserted into the question with String.format, so that
                // string resource needs one format placeholder.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.clear_task_history)
                        .setMessage(String.format(getResources().getText(R.string.clear_task_history_question).toString(), _state.Target.Title))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            // Only the positive answer deletes; the negative button and cancelling
                            // leave everything unchanged.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                clearHistoryByTaskExecute();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        })
                        .show();
            } catch (Exception e) {
                // Errors while building or showing the dialog are printed, logged and shown to the
                // user instead of being propagated.
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());
                MessageHelper.showMessage(getActivity(), e.getMessage());
            }
        }
    }

    /**
     * Builds one stacked column: completed count in dark green first, then not-completed count in
     * dark red. A null statistic yields two zero subcolumns, so every axis slot still gets a
     * column. The subcolumn order must stay fixed because UpdateControls pairs old and new values
     * by index.
     */
    private Column createColumnValue(StatisticItem stat){
        List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
        values.add(new SubcolumnValue(stat != null ? (float)stat.Count : 0, getResources().getColor(R.color.cpb_green_dark)));
        values.add(new SubcolumnValue(stat != null ? (float)stat.CountNotCompleted : 0, getResources().getColor(R.color.cpb_red_dark)));

        Column column = new Column(values);
        // Value labels are drawn on every column, not only on the selected one.
        column.setHasLabels(true);
        column.setHasLabelsOnlyForSelected(false);

        return column;
    }

    /**
     * Returns a fresh locale calendar at the same instant, so every field is recomputed before the
     * next set call. Calendar applies set calls lazily and resolves conflicting fields by the most
     * recently set one. Without this step, a DAY_OF_WEEK set straight after a DAY_OF_MONTH or
     * MONTH set could override that change instead of building on it.
     */
    private Calendar reculcCalendar(Calendar current){
        long currentTime = current.getTime().getTime();
        Calendar newDate = BusinessObject.get_instance(null).getLocaleCalendar();
        newDate.setTimeInMillis(currentTime);

        return newDate;
    }

    /**
     * Fills any null period bound for the current BetweenType. When nextValue is non-zero, it then
     * shifts both bounds by that many periods, with negative values going back. Callers null both
     * bounds when the kind changes so they are recomputed here; bounds that are already set are
     * only shifted.
     */
    private void updateBetweenDays(int nextValue){
        // Start bound: now, moved back to the start of the period at midnight.
        if(_state.FirstWeekDay == null){
            _state.FirstWeekDay = BusinessObject.get_instance(null).getLocaleCalendarWithCurrentTime();
            if(_state.BetweenType == 1){
                // Week: moves to the first day listed by DayOfWeekObject within the current week.
                _state.FirstWeekDay.set(Calendar.DAY_OF_WEEK, DayOfWeekObject.getWeekDays().get(0).OriginalIndex);
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
            }
            else if(_state.BetweenType == 2){
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
                // Month: goes to the first of the month, then back to the first weekday of that
                // week, which may fall in the previous month. With Monday-to-Sunday weeks,
                // February 2024 starts on Thursday the 1st, so the start becomes Monday 29
                // January.
                _state.FirstWeekDay.set(Calendar.DAY_OF_MONTH, 1);
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
                _state.FirstWeekDay.set(Calendar.DAY_OF_WEEK, DayOfWeekObject.getWeekDays().get(0).OriginalIndex);
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
            }
            else if(_state.BetweenType == 3){
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
                // Year: January 1 of the current year.
                _state.FirstWeekDay.set(Calendar.MONTH, 0);
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
                _state.FirstWeekDay.set(Calendar.DAY_OF_MONTH, 1);
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
            }

            // The start is the beginning of its day, 00:00:00.000.
            _state.FirstWeekDay.set(Calendar.HOUR_OF_DAY, 0);
            _state.FirstWeekDay.set(Calendar.MINUTE, 0);
            _state.FirstWeekDay.set(Calendar.SECOND, 0);
            _state.FirstWeekDay.set(Calendar.MILLISECOND, 0);
        }

        // End bound: now, moved forward to the end of the period at the end of the day.
        if(_state.LastWeekDay == null){
            _state.LastWeekDay = BusinessObject.get_instance(null).getLocaleCalendarWithCurrentTime();
            if(_state.BetweenType == 1){
                // Week: the last day listed by DayOfWeekObject within the current week.
                _state.LastWeekDay.set(Calendar.DAY_OF_WEEK, DayOfWeekObject.getWeekDays().get(6).OriginalIndex);
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
            }
            else if(_state.BetweenType == 2){
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
                // Month: goes to the last day of the month, then forward to the last weekday of
                // its week. For February 2024 with Monday-to-Sunday weeks, Thursday 29 February
                // becomes Sunday 3 March.
                int max = _state.LastWeekDay.getActualMaximum(Calendar.DAY_OF_MONTH);
                _state.LastWeekDay.set(Calendar.DAY_OF_MONTH, max);
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
                _state.LastWeekDay.set(Calendar.DAY_OF_WEEK, DayOfWeekObject.getWeekDays().get(6).OriginalIndex);
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
            }
            else if(_state.BetweenType == 3){
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
                // Year: the highest month, December in the Gregorian calendar, then its last day,
                // the 31st.
                int maxMonth = _state.LastWeekDay.getActualMaximum(Calendar.MONTH);
                _state.LastWeekDay.set(Calendar.MONTH, maxMonth);
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
                int max = _state.LastWeekDay.getActualMaximum(Calendar.DAY_OF_MONTH);
                _state.LastWeekDay.set(Calendar.DAY_OF_MONTH, max);
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
            }
            // The end time is 23:59:59 with the millisecond field at 59; both bounds go to the
            // statistics query as its range.
            _state.LastWeekDay.set(Calendar.HOUR_OF_DAY, 23);
            _state.LastWeekDay.set(Calendar.MINUTE, 59);
            _state.LastWeekDay.set(Calendar.SECOND, 59);
            _state.LastWeekDay.set(Calendar.MILLISECOND, 59);
        }

        // Zero only fills missing bounds. onCreateView, LoadState and the vertical swipe handlers
        // use it this way.
        if(nextValue != 0){
            if(_state.BetweenType == 1){
                // Week: both bounds move by whole weeks; nextValue -1 moves them 7 days back.
                _state.FirstWeekDay.add(Calendar.DAY_OF_MONTH, nextValue * 7);
                _state.LastWeekDay.add(Calendar.DAY_OF_MONTH, nextValue * 7);
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
            }
            else if(_state.BetweenType == 2){
                // Month: the start may lie in the previous month, so it is first moved to the last
                // day of its week, inside the displayed month, before months are added. Trace for
                // February 2024, nextValue 1, Monday-to-Sunday weeks: 29 Jan goes to Sun 4 Feb,
                // then 4 Mar, then Fri 1 Mar. The start becomes Mon 26 Feb and the end becomes Sun
                // 31 Mar.
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
                _state.FirstWeekDay.set(Calendar.DAY_OF_WEEK, DayOfWeekObject.getWeekDays().get(6).OriginalIndex);
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
                _state.FirstWeekDay.add(Calendar.MONTH, nextValue);
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
                _state.FirstWeekDay.set(Calendar.DAY_OF_MONTH, 1);
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
                // The end is cloned from the first of the new month before the start moves back to
                // its week start, so both bounds derive from the same month.
                _state.LastWeekDay = (Calendar) _state.FirstWeekDay.clone();
                _state.FirstWeekDay.set(Calendar.DAY_OF_WEEK, DayOfWeekObject.getWeekDays().get(0).OriginalIndex);
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
                int max = _state.LastWeekDay.getActualMaximum(Calendar.DAY_OF_MONTH);
                _state.LastWeekDay.set(Calendar.DAY_OF_MONTH, max);
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
                _state.LastWeekDay.set(Calendar.DAY_OF_WEEK, DayOfWeekObject.getWeekDays().get(6).OriginalIndex);
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
            }
            else if(_state.BetweenType == 3){
                // Year: both bounds move by whole years, so January 1 and December 31 keep their
                // dates.
                _state.FirstWeekDay.add(Calendar.YEAR, nextValue);
                _state.LastWeekDay.add(Calendar.YEAR, nextValue);
                _state.FirstWeekDay = reculcCalendar(_state.FirstWeekDay);
                _state.LastWeekDay = reculcCalendar(_state.LastWeekDay);
            }
        }
    }

    //endregion

    //region Class Methods

    public void LoadState(Bundle savedInstanceState) {
        // Restores the target from a saved id only when the shared state has none yet, then fills
        // any missing bounds. This is called from onViewStateRestored, after onCreateView has run.
        if (savedInstanceState != null && _state != null) {
            // The id is -1 when SaveState found no selected target.
            if (_state.Target == null && savedInstanceState.containsKey("SelTargetId"))
                _state.Target = BusinessObject.get_instance(null).getTargets().getBy(savedInstanceState.getInt("SelTargetId", -1));

            updateBetweenDays(0);
        }
    }

    public void SaveState(Bundle outState) {
        if (outState != null && _state != null) {
            // -1 marks that no target was selected.
            outState.putInt("SelTargetId", _state.Target != null ? _state.Target.Id : -1);
        }
    }

    /**
     * Rebuilds the title and the chart for the current target, BetweenType and bounds, and does
     * nothing without a state or target. The bounds must already be filled by updateBetweenDays,
     * since FirstWeekDay is cloned without a check.
     */
    @Override
    public void UpdateControls() {
        if(_state != null && _state.Target != null) {
            Resources resources = getResources();
            Locale locale = BusinessObject.get_instance(null).getLocale();

            // year is the start bound moved to the last weekday of its week. For a month period
            // this lands inside the displayed month even when the start lies in the previous one:
            // with Monday-to-Sunday weeks, 29 Jan 2024 becomes 4 Feb. Its month name, year and
            // week count therefore describe the displayed period.
            Calendar year = (Calendar) _state.FirstWeekDay.clone();
            long firstTime = year.getTime().getTime();
            year.set(Calendar.DAY_OF_WEEK, DayOfWeekObject.getWeekDays().get(6).OriginalIndex);
            long lastTime = year.getTime().getTime();
            int YearValue = year.get(Calendar.YEAR);
            String monthName = year.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);

            String mainTitle = "";

            // Title prefix per BetweenType: week periods add nothing, month periods add the month
            // name and year periods add the year.
            if(_state.BetweenType == 1)
                mainTitle = resources.getText(R.string.statisticByDays).toString();
            else if(_state.BetweenType == 2)
                mainTitle = TextUtils.concat(resources.getText(R.string.statisticByWeeks).toString(), " - ", monthName).toString();
            else if(_state.BetweenType == 3)
                mainTitle = TextUtils.concat(resources.getText(R.string.statisticByMonth).toString(), " - ", String.valueOf(YearValue)).toString();

            // Task name in quotes, used only in the larger layouts below.
            String taskText = TextUtils.concat(resources.getText(R.string.taskText).toString(), "\"", _state.Target.Title, "\"").toString();
            // Date range from the two bounds, each shown as "dd MMMM"; left empty for a year,
            // whose title already carries the year.
            String statTitle = _state.BetweenType == 3 ? "" : String.format(resources.getText(R.string.statisticDaysText).toString(),
                    Converter.formatDate(_state.FirstWeekDay.getTime(), "dd MMMM"), Converter.formatDate(_state.LastWeekDay.getTime(), "dd MMMM"));

            // Small screens leave out the task name. Horizontal layouts keep the title on one
            // line; vertical ones put each part on its own line.
            if(IsSmallSize()){
                if(IsHorizontalOrientation()) {
                    statTitleText.setText(TextUtils.concat(mainTitle, " ", statTitle));
                }
                else {
                    statTitleText.setText(TextUtils.concat(mainTitle, System.getProperty("line.separator"), statTitle));
                }
            }
            else{
                if(IsHorizontalOrientation()) {
                    statTitleText.setText(TextUtils.concat(mainTitle, ". ", taskText, " ", statTitle));
                }
                else {
                    statTitleText.setText(TextUtils.concat(mainTitle, System.getProperty("line.separator"), taskText, System.getProperty("line.separator"), statTitle));
                }
            }

            List<AxisValue> axisValues = new ArrayList<AxisValue>();
            List<Column> columns = new ArrayList<Column>();

            // Unit of the first statistic found, used as the Y-axis name; it stays null if the
            // period has no data.
            TaskUnitObject statUnit = null;
            StatisticManager manager = new StatisticManager(getActivity());
            // All statistics of the target between the two bounds; each branch below picks from
            // this list for every axis slot.
            ArrayList<StatisticItem> items = manager.getAllByTarget(_state.Target.Id, _state.FirstWeekDay, _state.LastWeekDay);
            int i = 0;

            // Week: one column per entry of getSmallWeekDays, matched on the weekday index; only
            // the first matching item counts.
            if(_state.BetweenType == 1){
                for (DayOfWeekObject day: DayOfWeekObject.getSmallWeekDays()) {
                    StatisticItem stat = null;
                    for (StatisticItem item: items) {
                        if(item.DayOfWeek.OriginalIndex == day.OriginalIndex){
                            stat = item;
                            break;
                        }
                    }

                    if(stat != null && statUnit == null)
                        statUnit = stat.Unit;

                    // Axis positions run from 0 in the same order as the columns.
                    AxisValue value =  new AxisValue(i);
                    value.setLabel(day.Title);
                    axisValues.add(value);

                    i++;
                    columns.add(createColumnValue(stat));
                }
            }
            else if(_state.BetweenType == 2){
                // Month: one column per week of the displayed month, numbered 1 up to that month's
                // actual maximum WEEK_OF_MONTH.
                int countMonthFirst = year.get(Calendar.MONTH);
                int countWeeks = year.getActualMaximum(Calendar.WEEK_OF_MONTH);
                for (int weekCount = 1; weekCount <= countWeeks; weekCount++) {
                    ArrayList<StatisticItem> weekItems = new ArrayList<>();
                    for (StatisticItem item: items) {
                        // Items must match both the week of the month and the month. Days from
                        // neighbouring months inside the first or last week, which the bounds
                        // include, are therefore not counted.
                        if(item.Date.get(Calendar.WEEK_OF_MONTH) == weekCount && item.Date.get(Calendar.MONTH) == countMonthFirst)
                            weekItems.add(item);
                    }

                    StatisticItem curentItem = null;
                    if(weekItems.size() > 0) {
                        // The first item of a week serves as the total: its Count and
                        // CountNotCompleted are overwritten with the sums over that week's items.
                        // For example, items with 2 and 3 completed give a column of 5.
                        curentItem = weekItems.get(0);
                        int countMerge = 0;
                        int countNotCompleted = 0;
                        for (StatisticItem item : weekItems) {
                            countMerge += item.Count;
                            countNotCompleted += item.CountNotCompleted;
                        }

                        curentItem.Count = countMerge;
                        curentItem.CountNotCompleted = countNotCompleted;
                    }

                    if(curentItem != null && statUnit == null)
                        statUnit = curentItem.Unit;

                    AxisValue value =  new AxisValue(i);
                    value.setLabel(String.valueOf(weekCount));
                    axisValues.add(value);

                    i++;
                    columns.add(createColumnValue(curentItem));
                }
            }
            else if(_state.BetweenType == 3){
                Calendar month = BusinessObject.get_instance(null).getLocaleCalendarWithCurrentTime();
                month.set(Calendar.DAY_OF_MONTH, 1);

                for (int monthCount = 0; monthCount < 12; monthCount++) {
                    ArrayList<StatisticItem> weekItems = new ArrayList<>();
                    for (StatisticItem item: items) {
                        // Year: one column per month, 0 to 11. It keeps items from that month of
                        // the displayed year and sums them the same way as for weeks.
                        if(item.Date.get(Calendar.MONTH) == monthCount && item.Date.get(Calendar.YEAR) == YearValue)
                            weekItems.add(item);
                    }

                    StatisticItem curentItem = null;
                    if(weekItems.size() > 0) {
                        curentItem = weekItems.get(0);
                        int countMerge = 0;
                        int countNotCompleted = 0;
                        for (StatisticItem item : weekItems) {
                            countMerge += item.Count;
                            countNotCompleted += item.CountNotCompleted;
                        }

                        curentItem.Count = countMerge;
                        curentItem.CountNotCompleted = countNotCompleted;
                    }

                    // The month calendar is only used for its localized short name. It starts on the
                    // first of the month, so setting a shorter month does not roll over.
                    firstTime = month.getTime().getTime();
                    month.set(Calendar.MONTH, monthCount);
                    lastTime = month.getTime().getTime();

                    String monthStr = month.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
                    if(curentItem != null && statUnit == null)
                        statUnit = curentItem.Unit;

                    AxisValue value =  new AxisValue(i);
                    value.setLabel(monthStr);
                    axisValues.add(value);

                    i++;
                    columns.add(createColumnValue(curentItem));
                }
            }

            // A different column count, such as a month with 5 weeks after one with 4, cannot be
            // updated in place, so the data is rebuilt.
            if(columnData != null && columnData.getColumns().size() != columns.size())
                columnData = null;

            // Axes, stacking and chart settings are set only here, so a reused chart keeps its
            // axis names until columnData is nulled.
            if(columnData == null){
                Axis axisY = new Axis();
                Axis axisX = new Axis();

                // Days for BetweenType 1, weeks for 2, months for 3, empty otherwise.
                String axisX_Title = _state.BetweenType != 1 ? _state.BetweenType == 2 ? resources.getString(R.string.weeksText)
                        : _state.BetweenType == 3 ? resources.getString(R.string.monthsText) : "" : resources.getString(R.string.daysText);
                axisX.setName(axisX_Title);
                axisX.setAutoGenerated(false);
                axisX.setHasTiltedLabels(false);
                axisX.setValues(axisValues);

                axisY.setInside(true);
                axisY.setHasTiltedLabels(false);
                axisY.setHasLines(false);
                // The Y axis takes the unit of the first statistic found, or a generic count label
                // when there is none.
                axisY.setName(statUnit != null ? statUnit.Title :
                        resources.getString(R.string.countText));
                axisY.setValues(null);

                chart.setInteractive(true);
                chart.setZoomType(ZoomType.HORIZONTAL);

                columnData = new ColumnChartData(columns);
                // Stacked from base 0, so each column shows the completed and not-completed counts
                // on top of each other.
                columnData.setStacked(true);
                columnData.setAxisXBottom(axisX);
                columnData.setAxisYLeft(axisY);
                columnData.setBaseValue(0);
                columnData.setFillRatio(0.7f);

                chart.setColumnChartData(columnData);
            }
            else{
                // Reuse: the existing subcolumns take the new values as animation targets, paired
                // by column and subcolumn index. This works because the column counts were checked
                // equal above.
                boolean newAllZero = true;
                boolean currentAllZero = true;

                for (Column selColumn: columns) {
                    for (SubcolumnValue value: selColumn.getValues()) {
                        if(value.getValue() != 0f)
                            newAllZero = false;
                    }
                }

                for (Column selColumn: columnData.getColumns()) {
                    for (SubcolumnValue value: selColumn.getValues()) {
                        if(value.getValue() != 0f)
                            currentAllZero = false;
                    }
                }

                // Animates only when both the old and the new data contain a non-zero value;
                // otherwise the values are set at once.
                boolean animation = !newAllZero && !currentAllZero;

                for (int col = 0; col < columnData.getColumns().size(); col++) {
                    Column column = columnData.getColumns().get(col);
                    for (int value = 0; value < column.getValues().size(); value++) {
                        SubcolumnValue newValue = columns.get(col).getValues().get(value);
                        SubcolumnValue currentValue = column.getValues().get(value);
                        // hellocharts moves each value toward its target while a data animation
                        // runs.
                        currentValue.setTarget(newValue.getValue());

                        if (!animation) {
                            currentValue.setValue(newValue.getValue());
                        }
                    }
                }

                // A real change gets the default animation length. Otherwise a 100 ms run starts
                // with values already at their targets, which redraws the chart.
                if (animation) {
                    chart.startDataAnimation();
                } else {
                    chart.startDataAnimation(100);
                }
            }
        }
    }

    /**
     * Deletes the current target's history through the history repository, then redraws the chart
     * from scratch. Errors are printed, logged and shown to the user.
     */
    public void clearHistoryByTaskExecute() {
        if(_state.Target != null) {
            try {
                getBusinessObject().getHistoryRepository().removeByTarget(getActivity(), _state.Target.Id);
                // The history changed, so the cached data is dropped and rebuilt rather than
                // animated.
                columnData = null;
                UpdateControls();
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());
                MessageHelper.showMessage(getActivity(), e.getMessage());
            }
        }
    }

    //endregion

    //region Events

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistic, container, false);

        statTitleText = (TextView) view.findViewById(R.id.statTitleText);
        chart = (ColumnChartView) view.findViewById(R.id.chart);

        // The list offers the targets returned by getUsedTargets of the statistic manager.
        StatisticManager manager = new StatisticManager(getActivity());
        TaskTargetList targets = manager.getUsedTargets();
        targetAdapter = new TargetsAdapter(getActivity(), targets);

        // The state is shared through BusinessObject, so a recreated fragment keeps the previous
        // target and period.
        _state = BusinessObject.get_instance(null).getStatisticState();

        // Defaults to the first listed target when none is selected yet.
        if(_state.Target == null)
            _state.Target = targets.first();

        // Fills the bounds before any drawing, since UpdateControls relies on them.
        updateBetweenDays(0);

        // Horizontal swipes page through periods of the current kind; vertical swipes change the
        // kind.
        chart.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                // Swiping right shows the previous period; swiping left shows the next one.
                updateBetweenDays(-1);
                UpdateControls();
            }
            @Override
            public void onSwipeLeft() {
                updateBetweenDays(1);
                UpdateControls();
            }
            @Override
            public void onSwipeTop() {
                // Swiping up moves to a coarser period, week to month to year, and stops at 3. The
                // bounds are nulled so they are recalculated around the current date, and the data
                // is dropped because the column count changes.
                if(_state.BetweenType < 3) {
                    _state.BetweenType++;
                    _state.FirstWeekDay = null;
                    _state.LastWeekDay = null;
                    columnData = null;

                    updateBetweenDays(0);
                    UpdateControls();
                }

                super.onSwipeTop();
            }
            @Override
            public void onSwipeBottom() {
                // Swiping down moves to a finer period, stopping at 1, with the same reset.
                if(_state.BetweenType > 1) {
                    _state.BetweenType--;
                    _state.FirstWeekDay = null;
                    _state.LastWeekDay = null;
                    columnData = null;

                    updateBetweenDays(0);
                    UpdateControls();
                }

                super.onSwipeBottom();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list view is looked up and bound on every resume, while the adapter itself is
        // created once in onCreateView.
        targetListView = (AnimatedExpandableListView) getView().findViewById(R.id.list_targets_view);
        targetListView.setAdapter(targetAdapter);
        targetListView.setGroupIndicator(getResources().getDrawable(R.drawable.emptyrect));
        targetListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Collapses the list, switches the target, then updates the arrow; returning true
                // marks the click as handled.
                ChangeTarget(childPosition);
                targetAdapter.changeIcon();

                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The target id is written before the superclass saves the rest.
        SaveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView, so the shared state and the adapter exist by then.
        LoadState(savedInstanceState);
    }

    //endregion

    //region Inner Classes

    private class TargetsAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        /**
         * Adapter with one group whose row shows the current target and a clear-history action;
         * its children are all offered targets. It keeps the group row's holder in groupHolder so
         * the fragment can change that row's title and arrow later.
         */
        private LayoutInflater inflater;
        /**
         * Holder of the most recently created or rebound group row. It is null until the first
         * group view is built, and until then ChangeTarget and changeIcon cannot update the row.
         */
        private GroupHolder groupHolder = null;
        private Context _context = null;
        private TaskTargetList _list;

        public TargetsAdapter(Context context, TaskTargetList targetList) {
            inflater = LayoutInflater.from(context);
            this._list = targetList;
        }

        /**
         * Shows arrow_down while group 0 is expanded and arrow_up otherwise. expandGroup and
         * collapseGroup call it before toggling, so it reflects the state before the toggle.
         * Exceptions raised here are ignored.
         */
        private void changeIcon() {
            try {
                if (groupHolder != null && groupHolder.image != null) {
                    groupHolder.image.setBackgroundDrawable(null);
                    groupHolder.image.invalidate();

                    if (targetListView != null && targetListView.isGroupExpanded(0))
                        groupHolder.image.setBackgroundResource(android.R.drawable.arrow_down_float);
                    else
                        groupHolder.image.setBackgroundResource(android.R.drawable.arrow_up_float);
                }
            } catch (Exception e) {

            }
        }

        /**
         * Writes the title into the remembered group row; when the row or the target is missing, a
         * short message is shown instead.
         */
        public void ChangeTarget(TaskTargetObject target) {
            if (groupHolder != null && groupHolder.title != null && target != null)
                groupHolder.title.setText(target.Title);
            else
                MessageHelper.showMessage(getActivity(), "2");
        }

        public void collapseGroup() {
            changeIcon();
            if (targetListView != null && targetListView.isGroupExpanded(0))
                targetListView.collapseGroupWithAnimation(0);
        }

        public void expandGroup() {
            changeIcon();
            if (targetListView != null && !targetListView.isGroupExpanded(0))
                targetListView.expandGroupWithAnimation(0);
        }

        /**
         * The group position is ignored, since the single group's children are the target list
         * itself.
         */
        @Override
        public TaskTargetObject getChild(int groupPosition, int childPosition) {
            return _list.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // A child's id is its position, which hasStableIds reports as stable.
            return childPosition;
        }

        @Override
        public TaskTargetObject getGroup(int groupPosition) {
            // Defaults the shared target to the first listed one when none is set, so the header
            // has a title before the fragment picks one.
            if (_state.Target == null)
                _state.Target = _list.first();

            return _state.Target;
        }

        @Override
        public int getGroupCount() {
            // There is only one group, with id 1.
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 1;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            final TaskTargetObject item = getGroup(groupPosition);
            // A new row gets a holder and three click handlers. A reused row only rebinds its
            // title and image views into the remembered holder.
            if (convertView == null) {
                groupHolder = new GroupHolder();
                convertView = inflater.inflate(R.layout.list_category_group_item, parent, false);
                convertView.setTag(groupHolder);
                groupHolder.title = (TextView) convertView.findViewById(R.id.textTitle);
                groupHolder.image = (ImageView) convertView.findViewById(R.id.category_arrow_image);
                groupHolder.title.setTag(groupHolder);
                // Clicking the title, or the row itself, toggles the list of targets.
                groupHolder.title.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (targetListView.isGroupExpanded(0))
                            collapseGroup();
                        else
                            expandGroup();
                    }
                });

                // The second text view acts as a clear-history button for the current target.
                groupHolder.tooday = (TextView) convertView.findViewById(R.id.textTodayTitle);
                groupHolder.tooday.setVisibility(View.VISIBLE);
                groupHolder.tooday.setText(R.string.clear_task_history);
                groupHolder.tooday.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The list is closed before the confirmation dialog opens.
                        if (targetListView.isGroupExpanded(0))
                            collapseGroup();

                        clearHistoryByTask();
                    }
                });

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (targetListView.isGroupExpanded(0))
                            collapseGroup();
                        else
                            expandGroup();
                    }
                });
            } else {
                // Reused rows have their views looked up again and stored in the shared
                // groupHolder rather than read from the view's tag.
                groupHolder.title = (TextView) convertView.findViewById(R.id.textTitle);
                groupHolder.image = (ImageView) convertView.findViewById(R.id.category_arrow_image);

            }
            if (groupHolder != null && groupHolder.title != null) {
                if (item != null)
                    groupHolder.title.setText(item.Title);
            }

            return convertView;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;


            // A negative child position gives no item; the row then shows the first target's
            // title, or nothing when the list is empty.
            final TaskTargetObject item = childPosition >= 0 ? getChild(groupPosition, childPosition) : null;
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.list_category_item, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.textTitle);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            if(item != null)
                holder.title.setText(item.Title);
            else{
                int count = getRealChildrenCount(0);
                if(count > 0)
                    holder.title.setText(getChild(0, 0 ).Title);
                else
                    holder.title.setText("");
            }

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Every target in the list is a child of the single group.
            return _list.size();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Views of the group row; tooday holds the clear-history action.
         */
        private class GroupHolder {
            public TextView title = null;
            public TextView tooday = null;
            public ImageView image = null;
        }

        /**
         * View of a child row.
         */
        private class ChildHolder {
            TextView title;
        }

    }

    //endregion
}

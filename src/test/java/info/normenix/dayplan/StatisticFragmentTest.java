/*
 * Tests the statistics screen's column chart. The before-method writes history for push-ups and a
 * Reading template, opens Statistics through drawer row 3, and keeps the chart. Each column has
 * two subcolumns, done first and missed second, which column() and sum() read. Flings on the chart
 * change what is shown: horizontal flings move between periods and vertical flings change the
 * period length. That choice is read back from the shared StatisticState in BusinessObject.
 * settle() lets one second of looper time pass so posted work and animations finish before
 * assertions.
 */
package info.normenix.dayplan;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.HistoryObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.objects.TaskTemplateObject;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatisticFragmentTest extends DayPlanTestCase {
    private MainActivity activity;
    private ColumnChartView chart;
    private TaskTemplateObject reading;
    /**
     * Index of the weekday that holds the hand-made missed record, used as the chart column index.
     */
    private int neighbour;

    /** History: push-ups 50 done today; reading 7 done today and 5 missed on a neighbouring day of this week. */
    @Before
    public void history() throws Exception {
        // Every push-ups task of today is started with 50, giving done 50 in today's push-ups
        // column.
        for (TaskObject task : taskManager().getTasksBy(today()))
            if (task.Template.getTargetText().equals("Push-ups"))
                taskManager().start(task, 50);
        // The assertions below show this template's target and unit as Reading and pages.
        reading = saveTargetTemplate(9, 0, 10);
        taskManager().start(todayTaskOf(reading), 7);
        HistoryObject missed = HistoryObject.CreateNew();
        // The missed record is moved one day forward when today is the first day of the week and
        // one day back otherwise, so it always stays inside this week.
        missed.DateCreated.add(Calendar.DAY_OF_MONTH, today().IsFirstWeekDay ? 1 : -1);
        // The weekday is derived from the moved date's DAY_OF_WEEK, so that the record's day
        // matches its date.
        missed.DayOfWeek = DayOfWeekObject.getWeekDayByOriginalIndex(missed.DateCreated.get(Calendar.DAY_OF_WEEK));
        neighbour = missed.DayOfWeek.Index;
        missed.ExistTarget = true;
        missed.Target = reading.Target;
        missed.Unit = reading.Unit;
        missed.Count = 5;
        // Five missed and none done makes this day's Reading column read "0/5".
        missed.Status = TaskStatus.NotCompleted;
        BusinessObject.get_instance(null).getHistoryRepository().put(RuntimeEnvironment.getApplication(), missed);

        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        settle();
        chart = (ColumnChartView) activity.findViewById(R.id.chart);
    }

    @Test
    public void chartStacksDoneAndMissedSwipesChangePeriodAndPickerChangesTarget() {
        assertEquals("Statistics", activity.getSupportActionBar().getTitle());
        assertEquals("Push-ups", groupRow().<TextView>findViewById(R.id.textTitle).getText().toString());
        // Columns are indexed by the day's Index, so in week mode today's column is today().Index.
        assertEquals("50/0", column(today().Index));
        assertEquals("times", chart.getColumnChartData().getAxisYLeft().getName());

        groupRow().performClick();
        settle();
        ExpandableListView picker = (ExpandableListView) activity.findViewById(R.id.list_targets_view);
        // The loop starts at 1 because child 0 is the group row itself, and it clicks the picker
        // row titled Reading.
        for (int i = 1; i < picker.getChildCount(); i++)
            if (((TextView) picker.getChildAt(i).findViewById(R.id.textTitle)).getText().toString().equals("Reading"))
                picker.performItemClick(picker.getChildAt(i), i, i);
        settle();
        assertEquals("Reading", state().Target.Title);
        assertEquals("Reading", groupRow().<TextView>findViewById(R.id.textTitle).getText().toString());
        // Week mode shows seven columns, one for each day, today's and the neighbour's among them.
        assertEquals(7, columns().size());
        assertEquals("7/0", column(today().Index));
        assertEquals("0/5", column(neighbour));
        assertEquals("pages", chart.getColumnChartData().getAxisYLeft().getName());

        TextView title = (TextView) activity.findViewById(R.id.statTitleText);
        String thisWeek = title.getText().toString();
        // A leftward fling moves to the next week, which has no history, so both sums are zero; a
        // rightward fling returns to this week.
        fling(-400, 0);
        assertNotEquals(thisWeek, title.getText().toString());
        assertEquals(0, sum(0) + sum(1));
        fling(400, 0);
        assertEquals(thisWeek, title.getText().toString());
        assertEquals("7/0", column(today().Index));

        // An upward fling makes the period longer: BetweenType 1 is weeks, 2 is a month by weeks,
        // and 3 is a year by months.
        fling(0, -400);
        assertEquals(2, state().BetweenType);
        assertTrue(title.getText().toString().startsWith("By weeks"));
        assertTrue(columns().size() >= 4 && columns().size() <= 6);
        assertEquals(7, sum(0));
        // A year back month by month: each month has as many columns as the weeks it spans (4 to 6).
        for (int month = 0; month < 12; month++) {
            fling(400, 0);
            // Columns must equal the span in weeks rounded to the nearest whole one; a span of 34
            // days 23 hours, for example, gives 4.99, which rounds to 5.
            long span = state().LastWeekDay.getTimeInMillis() - state().FirstWeekDay.getTimeInMillis();
            assertEquals(Math.round(span / (7 * 86400000.0)), columns().size());
        }
        fling(0, -400);
        assertEquals(3, state().BetweenType);
        // The year view has one column per month; its done sum is again Reading's 7 from today.
        assertEquals(12, columns().size());
        assertEquals(7, sum(0));
        // Two downward flings go back from years to weeks, and today's column shows "7/0" again.
        fling(0, 400);
        fling(0, 400);
        assertEquals(1, state().BetweenType);
        assertEquals("7/0", column(today().Index));
    }

    @Test
    public void clearHistoryAsksAndEmptiesOnlyTheShownTargetsHistory() {
        // The "Clear history" action is the textTodayTitle view inside the group row, and it acts
        // on the target shown there.
        TextView clear = groupRow().findViewById(R.id.textTodayTitle);
        assertEquals("Clear history", clear.getText().toString());
        clear.performClick();
        assertEquals("Clear the whole history of \"Push-ups\"?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(android.app.AlertDialog.BUTTON_NEGATIVE);
        // After the negative button the push-ups history is untouched, so today's column still
        // reads "50/0".
        assertEquals("50/0", column(today().Index));

        clear.performClick();
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, sum(0));
        BusinessObject business = BusinessObject.get_instance(null);
        List<HistoryObject> left = business.getHistoryRepository().getAll(activity);
        // Only Reading's two records are left: today's 7 done and the hand-made 5 missed.
        assertEquals(2, left.size());
        for (HistoryObject history : left)
            assertEquals("Reading", history.getTargetText());
    }

    private View groupRow() {
        // Child 0 of the expandable list is the group row for the chosen target.
        return ((ExpandableListView) activity.findViewById(R.id.list_targets_view)).getChildAt(0);
    }

    private static info.normenix.dayplan.objects.StateItem state() {
        // get_instance(null) returns the shared BusinessObject here, whose statistic state holds
        // the target and the period being shown.
        return BusinessObject.get_instance(null).getStatisticState();
    }

    private List<Column> columns() {
        return chart.getColumnChartData().getColumns();
    }

    /** "done/missed" of a column. */
    private String column(int index) {
        List<SubcolumnValue> values = columns().get(index).getValues();
        // Subcolumn 0 is done and subcolumn 1 is missed; the float values are cut to int, so 7.0
        // and 0.0 print as "7/0".
        return (int) values.get(0).getValue() + "/" + (int) values.get(1).getValue();
    }

    /** Sum of the done (0) or missed (1) values of all columns. */
    private int sum(int part) {
        int sum = 0;
        for (Column column : columns())
            sum += (int) column.getValues().get(part).getValue();
        return sum;
    }

    /** A real fling: down, move and up within 30 ms. */
    private void fling(float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts at the chart's centre and ends dx and dy away, with the move halfway;
        // all three events share the down time t.
        float x = chart.getWidth() / 2f, y = chart.getHeight() / 2f;
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 15, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    private static void settle() {
        // Runs the main looper's tasks that fall due within the next second of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}

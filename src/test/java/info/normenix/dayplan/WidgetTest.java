/*
 * Tests the home-screen widget and TaskActionActivity. The first test follows a tap from start to
 * end. An update broadcast fills the widget list, and WidgetService's factory builds the rows. A
 * row's fill-in intent is then merged into the list's PendingIntent template, and the intent that
 * results opens TaskActionActivity, where Complete finishes the task. The second test drives each
 * action button through act() and checks the stored task status.
 */
package info.normenix.dayplan;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.service.WidgetService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends DayPlanTestCase {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetListsTodaysTasksAndARowOpensTheTaskActionsThatCompleteIt() throws Exception {
        // With the default push-ups task, today then has two tasks: push-ups and Reading 5 pages
        // at 15:00.
        TaskObject task = todayTaskOf(saveTargetTemplate(15, 0, 5));
        // Any id works here, as long as the same one is bound, broadcast to and read back.
        int widget = 7;
        // Binding the id to the provider lets the update broadcast and getViewFor find this
        // widget.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widget, new ComponentName(app, DayPlanWidgetProvider.class));
        // An explicit update broadcast with the id array, so the provider fills in the widget's
        // views.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, DayPlanWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widget}));
        idle();
        ListView list = (ListView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_list);
        assertEquals(2, list.getAdapter().getCount());

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent(app, WidgetService.class));
        // onCreate must run before getCount and getViewAt, so that the factory has loaded today's
        // tasks.
        rows.onCreate();
        assertEquals(2, rows.getCount());
        // The row order is not fixed, so the Reading row is found by its text.
        int row = rowText(rows, 0).equals("Reading 5 pages") ? 0 : 1;
        assertEquals("Reading 5 pages", rowText(rows, row));

        // The host merges the row's fill-in intent into the list's template, as a tap on the row does.
        RemoteViews rowViews = rows.getViewAt(row);
        // The flag makes apply() treat the row as a collection item and keep its fill-in response
        // on the view under the fillInIntent tag, which the next line reads.
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View rowView = rowViews.apply(app, null);
        Intent fillIn = ((RemoteViews.RemoteResponse) rowView.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(rowView).first;
        assertEquals(task.Id, fillIn.getLongExtra(DayPlanWidgetProvider.TASK_ITEM, 0));
        Intent tap = shadowOf((PendingIntent) list.getTag()).getSavedIntent();
        // With flags 0, fillIn adds only the fields the template leaves empty, and it merges in
        // the extras, which brings in the task id.
        tap.fillIn(fillIn, 0);

        // The activity is built from the merged intent alone, which proves the tap carries enough
        // to find the task.
        TaskActionActivity screen = Robolectric.buildActivity(TaskActionActivity.class, tap).setup().get();
        assertEquals("Reading 5 pages", ((TextView) screen.findViewById(R.id.desriptionText)).getText().toString());
        screen.findViewById(R.id.completeButton).performClick();
        // Completing asks for confirmation, and the positive button stores Completed and closes
        // the screen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(TaskStatus.Completed, taskManager().getTaskById(task.Id).Status);
    }

    @Test
    public void taskActionButtonsDelayMoveMarkNotCompletedAndBreakTheTask() throws Exception {
        TaskObject task = todayTaskOf(saveTargetTemplate(15, 0, 5));
        assertTrue(act(task, R.id.delayButton).isFinishing());
        assertEquals(TaskStatus.Delayed, taskManager().getTaskById(task.Id).Status);

        task = todayTaskOf(saveTargetTemplate(16, 0, 5));
        // On the week's last day the move is refused with a toast, and the screen stays open; on
        // other days the task moves to the next day's OriginalIndex.
        if (today().IsLastWeekDay) {
            assertFalse(act(task, R.id.toNextDayButton).isFinishing());
            assertEquals(app.getString(R.string.excToNextDay), ShadowToast.getTextOfLatestToast());
        } else {
            assertTrue(act(task, R.id.toNextDayButton).isFinishing());
            assertEquals(today().getNextDay().OriginalIndex, taskManager().getTaskById(task.Id).DayOfWeek.OriginalIndex);
        }

        task = todayTaskOf(saveTargetTemplate(17, 0, 5));
        assertTrue(act(task, R.id.setNotCompleteButton).isFinishing());
        assertEquals(TaskStatus.NotCompleted, taskManager().getTaskById(task.Id).Status);

        // The loop keeps the last repeat task of today, which it starts with 50, so that Break
        // turns it into Completed.
        for (TaskObject repeat : taskManager().getTasksBy(today()))
            if (repeat.IsRepeatTask())
                task = repeat;
        taskManager().start(task, 50);
        assertTrue(act(task, R.id.breakButton).isFinishing());
        assertEquals(TaskStatus.Completed, taskManager().getTaskById(task.Id).Status);
    }

    /** Opens the task's action screen, taps the button and confirms the dialog, if one is shown. */
    private TaskActionActivity act(TaskObject task, int button) {
        TaskActionActivity screen = Robolectric.buildActivity(TaskActionActivity.class,
                new Intent(app, TaskActionActivity.class).putExtra(DayPlanWidgetProvider.TASK_ITEM, task.Id)).setup().get();
        screen.findViewById(button).performClick();
        // A confirmation dialog is expected for every button except Next Day on the week's last
        // day, which only shows the refusal toast.
        if (!today().IsLastWeekDay || button != R.id.toNextDayButton)
            press(AlertDialog.BUTTON_POSITIVE);
        return screen;
    }

    private static String rowText(RemoteViewsService.RemoteViewsFactory rows, int i) {
        // The row is inflated with no parent, only so that its title text can be read.
        View row = rows.getViewAt(i).apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) row.findViewById(R.id.list_item_task_cards_title)).getText().toString();
    }
}

/*
 * Drives each action button on an expanded card in MainActivity's task list, then checks the task,
 * its history record and the template. showList starts the activity as a later start, so the list
 * is the current screen. card() lays the list out large enough to hold every card, finds the
 * template's row and taps it. Dialogs are answered with press(), and typeCount fills the count
 * field of the latest dialog.
 */
package info.normenix.dayplan.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import info.normenix.dayplan.DayPlanApplication;
import info.normenix.dayplan.DayPlanTestCase;
import info.normenix.dayplan.MainActivity;
import info.normenix.dayplan.R;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.HistoryObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.objects.TaskTemplateObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: each card action of today's task list, through its button and its dialog. */
public class TaskCardActionsTest extends DayPlanTestCase {

    /**
     * Null until the first call to card(); the same list is then reused for the rest of the test.
     */
    private ListView list;

    /** Starts MainActivity as a later start does: the last entry, the task list. */
    private void showList() {
        ((DayPlanApplication) RuntimeEnvironment.getApplication()).IsFirstRun = false;
        list = (ListView) startMain().findViewById(R.id.list_view);
    }

    /** Expands the card of the template's task, as a tap on its title does. */
    private View card(TaskTemplateObject template) {
        if (list == null)
            showList();
        // A ListView creates children only for rows that fit, so a 480 by 8000 pixel layout keeps
        // every card a child that the loop can find.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i is adapter position getFirstVisiblePosition() + i; rows with no template
            // never match.
            TaskObject task = (TaskObject) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (task.Template != null && task.Template.Id == template.Id) {
                View row = list.getChildAt(i);
                row.performClick();
                idle();
                return row;
            }
        }
        fail("no card for the template");
        // Never reached, since fail throws; it only satisfies the return type.
        return null;
    }

    private static void click(View card, int button) {
        View view = card.findViewById(button);
        // A missing button means the card hides it in the task's current state, so the test fails
        // with a clear message.
        assertNotNull("the card has the button", view);
        view.performClick();
        idle();
    }

    private static void typeCount(String count) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.taskCountEdit)).setText(count);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static HistoryObject historyOf(TaskObject task) {
        // A HistoryId above zero shows that a history record was written for the task.
        assertTrue("the task has a history record", task.HistoryId > 0);
        return BusinessObject.get_instance(null).getHistoryRepository().getBy(RuntimeEnvironment.getApplication(), task.HistoryId);
    }

    public static boolean templateStored(TaskTemplateObject stored) {
        for (TaskTemplateObject template : BusinessObject.get_instance(null).getTaskTemplateRepository().getAll(RuntimeEnvironment.getApplication()))
            if (template.Id == stored.Id)
                return true;
        return false;
    }

    /** The first default template: every day at 09:00, repeating every 120 minutes. */
    public static TaskTemplateObject pushUps() {
        // The first template that repeats every few minutes; of the defaults only push-ups does,
        // since running's repeat minutes are 0.
        for (TaskTemplateObject template : BusinessObject.get_instance(null).getTaskTemplateRepository().getAll(RuntimeEnvironment.getApplication()))
            if (template.ExistRepeat && template.ReminderRepeatMinutes > 0)
                return template;
        throw new AssertionError("no repeat template");
    }

    @Test
    public void completeButtonStartsATargetTaskWithTheTypedCount() throws Exception {
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 30);
        click(card(reading), R.id.list_item_task_complete);
        // The typed 12 replaces the template's count of 30, so both the history record and the
        // card title must show 12.
        typeCount("12");
        press(AlertDialog.BUTTON_POSITIVE);

        TaskObject task = todayTaskOf(reading);
        assertEquals(TaskStatus.Completed, task.Status);
        HistoryObject history = historyOf(task);
        assertEquals(12, history.Count);
        assertEquals(TaskStatus.Completed, history.Status);
        // card() is called again so that the list is laid out anew and the title reads the updated
        // row.
        TextView title = (TextView) card(reading).findViewById(R.id.list_item_task_cards_title);
        assertTrue(title.getText().toString(), title.getText().toString().contains("12 pages"));
    }

    @Test
    public void addMoreButtonAddsToTheCountOfACompletedTask() throws Exception {
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 30);
        taskManager().start(todayTaskOf(reading), 12);
        View card = card(reading);
        // Once the task is completed, the complete button shows taskManyCompleteQuestion and adds
        // to the count instead.
        assertEquals(text(R.string.taskManyCompleteQuestion),
                ((TextView) card.findViewById(R.id.list_item_task_complete)).getText().toString());
        click(card, R.id.list_item_task_complete);
        typeCount("5");
        press(AlertDialog.BUTTON_POSITIVE);

        // The history count is the sum of both entries: 12 + 5 = 17.
        assertEquals(17, historyOf(todayTaskOf(reading)).Count);
    }

    @Test
    public void stopButtonEndsAStartedRepeatTask() throws Exception {
        TaskTemplateObject pushUps = pushUps();
        // A repeat task that is started stays Started, unlike a target task, and its delay button
        // turns into Break.
        taskManager().start(todayTaskOf(pushUps), 50);
        assertEquals(TaskStatus.Started, todayTaskOf(pushUps).Status);
        View card = card(pushUps);
        assertEquals(text(R.string.taskBreak), ((TextView) card.findViewById(R.id.list_item_task_delay)).getText().toString());
        click(card, R.id.list_item_task_delay);
        press(AlertDialog.BUTTON_POSITIVE);

        TaskObject task = todayTaskOf(pushUps);
        assertEquals(TaskStatus.Completed, task.Status);
        // Break completes the task and keeps the 50 recorded when it was started.
        assertEquals(50, historyOf(task).Count);
    }

    @Test
    public void delayButtonMovesTheTaskByTheChosenMinutes() throws Exception {
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 30);
        click(card(reading), R.id.list_item_task_delay);
        ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.taskTimeSpiner)).setSelection(3); // 30 min
        // Times taken around the press give bounds: the new DateCreated must lie between before
        // and after, each moved on by 30 minutes.
        long before = System.currentTimeMillis();
        press(AlertDialog.BUTTON_POSITIVE);
        long after = System.currentTimeMillis();

        TaskObject task = todayTaskOf(reading);
        assertEquals(TaskStatus.Delayed, task.Status);
        long created = task.DateCreated.getTimeInMillis();
        assertTrue(created >= before + 30 * 60000L && created <= after + 30 * 60000L);
    }

    @Test
    public void nextDayButtonMovesTheTaskToTomorrowButNotOnTheLastWeekday() throws Exception {
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 30);
        View card = card(reading);
        // On the week's last day the card has no next-day button, and canToNextDayTask refuses
        // with the excToNextDay message.
        if (today().IsLastWeekDay) {
            assertNull(card.findViewById(R.id.list_item_task_nextday));
            try {
                taskManager().canToNextDayTask(todayTaskOf(reading));
                fail("moved past the last weekday");
            } catch (Exception refused) {
                assertEquals(text(R.string.excToNextDay), refused.getMessage());
            }
            return;
        }
        click(card, R.id.list_item_task_nextday);
        press(AlertDialog.BUTTON_POSITIVE);

        // The task leaves today and shows up on the next day as Delayed, keeping its 15:00 hour.
        assertNull(todayTaskOf(reading));
        DayOfWeekObject tomorrow = today().getNextDay();
        TaskObject moved = null;
        for (TaskObject task : taskManager().getTasksBy(tomorrow))
            if (task.Template.Id == reading.Id)
                moved = task;
        assertNotNull(moved);
        assertEquals(TaskStatus.Delayed, moved.Status);
        assertEquals(15, moved.DateCreated.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void notCompletedButtonRecordsTheTemplateCountAsMissed() throws Exception {
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 30);
        click(card(reading), R.id.list_item_task_notсomplete);
        press(AlertDialog.BUTTON_POSITIVE);

        TaskObject task = todayTaskOf(reading);
        assertEquals(TaskStatus.NotCompleted, task.Status);
        HistoryObject history = historyOf(task);
        // Not Completed records the template's whole count of 30 as missed in the history.
        assertEquals(30, history.Count);
        assertEquals(TaskStatus.NotCompleted, history.Status);
    }

    @Test
    public void removeOnlyThisOneKeepsTheTemplateForItsOtherDay() throws Exception {
        DayOfWeekObject other = today().getNextDay();
        // The template runs today and on the next day, so removing only today's task leaves one
        // task and the template.
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 30, today().OriginalIndex, other.OriginalIndex);
        click(card(reading), R.id.list_item_task_remove);
        assertEquals(text(R.string.dlg_q_removeTask_2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The neutral button removes only this task; the positive button would remove the whole
        // template.
        press(AlertDialog.BUTTON_NEUTRAL);

        assertNull(todayTaskOf(reading));
        assertEquals(1, BusinessObject.get_instance(null).getTaskRepository().getCountByTemplate(RuntimeEnvironment.getApplication(), reading.Id));
        assertTrue(templateStored(reading));
    }

    @Test
    public void removeAllOfATaskWithHistoryDeletesItsTemplateAndTasks() throws Exception {
        // Once the task has a history record, the dialog shows dlg_q_removeTask, and the positive
        // button removes the template along with all its tasks.
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 30, today().OriginalIndex, today().getNextDay().OriginalIndex);
        taskManager().start(todayTaskOf(reading), 12);
        click(card(reading), R.id.list_item_task_remove);
        assertEquals(text(R.string.dlg_q_removeTask), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(0, BusinessObject.get_instance(null).getTaskRepository().getCountByTemplate(RuntimeEnvironment.getApplication(), reading.Id));
        assertFalse(templateStored(reading));
    }
}

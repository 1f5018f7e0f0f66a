/*
 * Checks the rules TaskManager enforces before and while it starts, adds to, ends, deletes, moves
 * and schedules tasks. Each test builds templates and today's tasks through the DayPlanTestCase
 * helpers and then reads the results back from storage. The refused helper runs a call that is
 * expected to throw, and historyCount reads the stored history record of a task. Status, history
 * counts and alarm times are checked against numbers worked out from the inputs.
 */
package info.normenix.dayplan.core;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import info.normenix.dayplan.DayPlanTestCase;
import info.normenix.dayplan.R;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.objects.TaskTemplateObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules of TaskManager that the card actions rest on. */
public class TaskManagerTest extends DayPlanTestCase {

    /**
     * Unlike Runnable, this lets the lambdas passed to refused throw checked exceptions.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Any exception counts as a refusal, whatever its type. The test fails only when the call
     * returns normally.
     */
    private static void refused(String why, Call call) {
        try {
            call.run();
        } catch (Exception expected) {
            return;
        }
        fail("not refused: " + why);
    }

    /**
     * Returns the Count of the history record stored under the task's HistoryId, so it reflects
     * what was written rather than the in-memory task.
     */
    private static int historyCount(TaskObject task) {
        return BusinessObject.get_instance(null).getHistoryRepository().getBy(RuntimeEnvironment.getApplication(), task.HistoryId).Count;
    }

    /**
     * Scans the day's tasks and returns the first whose template has the same Id. Tasks without a
     * template are skipped, and null means the day has no task of that template.
     */
    private static TaskObject taskOf(TaskTemplateObject template, DayOfWeekObject day) {
        for (TaskObject task : taskManager().getTasksBy(day))
            if (task.Template != null && task.Template.Id == template.Id)
                return task;
        return null;
    }

    /** A completed target task with a history record: it can take more, but not be started. */
    private static TaskObject completedTask() {
        TaskObject task = TaskObject.CreateNew();
        task.Status = TaskStatus.Completed;
        // A non-zero HistoryId gives the task a history record; setting it to 0 is the "no
        // history" case below.
        task.HistoryId = 5;
        return task;
    }

    @Test
    public void startAddAndEndRefuseTasksThatCannotTakeThem() throws Exception {
        final TaskManager manager = taskManager();
        // This call sits outside refused, so an exception here fails the test. That makes the
        // unchanged completed task the accepted baseline, and each refusal that follows changes
        // exactly one property of a fresh copy.
        manager.canAddToCompleteTask(completedTask());
        refused("completed", () -> manager.canStartTask(completedTask()));
        refused("removed", () -> { TaskObject t = completedTask(); t.IsRemoved = true; manager.canAddToCompleteTask(t); });
        refused("no template", () -> { TaskObject t = completedTask(); t.Template = null; manager.canAddToCompleteTask(t); });
        refused("no target", () -> { TaskObject t = completedTask(); t.Template.ExistTarget = false; manager.canAddToCompleteTask(t); });
        refused("no history", () -> { TaskObject t = completedTask(); t.HistoryId = 0; manager.canAddToCompleteTask(t); });
        refused("not started", () -> { TaskObject t = completedTask(); t.Status = TaskStatus.None; manager.canAddToCompleteTask(t); });

        TaskObject repeat = todayTaskOf(TaskCardActionsTest.pushUps());
        refused("repeat task not started", () -> manager.endedTaskExecute(repeat));
        TaskObject plain = todayTaskOf(saveTargetTemplate(15, 0, 30));
        // The status changes only in memory, so the missing repeat is what gets this task refused.
        plain.Status = TaskStatus.Started;
        refused("no repeat", () -> manager.endedTaskExecute(plain));
    }

    @Test
    public void startLeavesARepeatTaskOfTodayStartedAndCompletesAPlainOne() throws Exception {
        TaskTemplateObject pushUps = TaskCardActionsTest.pushUps();
        // Push-ups repeat, so starting today's task with 50 leaves it Started with 50 stored.
        taskManager().start(todayTaskOf(pushUps), 50);
        TaskObject repeat = todayTaskOf(pushUps);
        assertEquals(TaskStatus.Started, repeat.Status);
        assertEquals(50, historyCount(repeat));

        // The template has no repeat, so start ends it at once: Completed with 12 stored.
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 30);
        taskManager().start(todayTaskOf(reading), 12);
        TaskObject plain = todayTaskOf(reading);
        assertEquals(TaskStatus.Completed, plain.Status);
        assertEquals(12, historyCount(plain));
    }

    @Test
    public void addToCompleteAddsToTheStoredCountWhileStartOverwritesIt() throws Exception {
        TaskTemplateObject pushUps = TaskCardActionsTest.pushUps();
        taskManager().start(todayTaskOf(pushUps), 50);
        // The second start overwrites the count, giving 20 and not 50 + 20 = 70.
        taskManager().start(todayTaskOf(pushUps), 20);
        assertEquals(20, historyCount(todayTaskOf(pushUps)));
        // addToComplete adds to what is stored: 20 + 5 = 25. With false the task stays Started.
        taskManager().addToComplete(todayTaskOf(pushUps), 5, false);
        assertEquals(25, historyCount(todayTaskOf(pushUps)));
        assertEquals(TaskStatus.Started, todayTaskOf(pushUps).Status);
        // With true the task is ended as well: 25 + 5 = 30 and Completed.
        taskManager().addToComplete(todayTaskOf(pushUps), 5, true);
        TaskObject ended = todayTaskOf(pushUps);
        assertEquals(30, historyCount(ended));
        assertEquals(TaskStatus.Completed, ended.Status);
    }

    @Test
    public void deleteNeedsAStoredTemplateForAllAndDropsTheTemplateWithItsLastTask() throws Exception {
        DayOfWeekObject other = today().getNextDay();
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 30, today().OriginalIndex, other.OriginalIndex);
        TaskObject unsaved = todayTaskOf(reading);
        // Swaps in a freshly created template that was never stored, so deleting with true must be
        // refused and must leave the stored task in place.
        unsaved.Template = TaskTemplateObject.CreateNew();
        refused("template not stored", () -> taskManager().delete(unsaved, true));
        assertNotNull(todayTaskOf(reading));

        // With false only today's task goes. The template stays while the other day still holds a
        // task of it.
        taskManager().delete(todayTaskOf(reading), false);
        assertNull(todayTaskOf(reading));
        assertTrue("other day's task keeps the template", TaskCardActionsTest.templateStored(reading));
        taskManager().delete(taskOf(reading, other), false);
        assertFalse("last task removed the template", TaskCardActionsTest.templateStored(reading));
    }

    @Test
    public void toNextDayIsRefusedWhenTheNextDayHasATaskOfTheTemplate() throws Exception {
        DayOfWeekObject first = DayOfWeekObject.getWeekDays().get(0);
        // The template is saved for the first weekday and the one after it, so moving the first
        // task forward would collide.
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 30, first.OriginalIndex, first.getNextDay().OriginalIndex);
        TaskObject task = taskOf(reading, first);
        try {
            taskManager().toNextDayTask(task);
            fail("moved onto a day that has the template's task");
        } catch (Exception refused) {
            String exists = RuntimeEnvironment.getApplication().getString(R.string.taskExistInTime);
            // Checks only the end of the message, so any text in front of the taskExistInTime
            // string is accepted.
            assertTrue(refused.getMessage(), refused.getMessage().endsWith(exists));
        }
        assertEquals(first.OriginalIndex, taskOf(reading, first).DayOfWeek.OriginalIndex);
    }

    @Test
    public void nextAlarmComesReminderMinutesEarlyRepeatsAfterAStartAndIsNeverPast() {
        TaskManager manager = taskManager();
        // Now is read once, so every expected time is an offset from the same instant.
        long now = System.currentTimeMillis();
        TaskObject task = TaskObject.CreateNew();
        task.Template.ReminderMinutes = 15;
        task.DateCreated.setTimeInMillis(now + 60 * 60000L);
        // Created 60 minutes ahead with a 15-minute reminder: 60 - 15 = 45 minutes from now.
        assertEquals(now + 45 * 60000L, manager.getTaskNextAlarmTime(task, false).getTimeInMillis());

        task.DateCreated.setTimeInMillis(now + 5 * 60000L);
        // Created 5 minutes ahead, the reminder falls at 5 - 15 = -10 minutes. That is past, so
        // without the flag there is no alarm.
        assertNull("reminder time passed", manager.getTaskNextAlarmTime(task, false));
        long soon = manager.getTaskNextAlarmTime(task, true).getTimeInMillis() - now;
        // With the flag the alarm is put about 10 s from now. The 2 s window allows for time spent
        // running the test.
        assertTrue("now + 10 s, was " + soon, soon >= 10000 && soon < 12000);

        task.Status = TaskStatus.Started;
        task.Template.ExistRepeat = true;
        task.Template.ReminderRepeatMinutes = 30;
        task.DateNextAlarm = Calendar.getInstance();
        task.DateNextAlarm.setTimeInMillis(now + 5 * 60000L);
        // Once the task is Started with a 30-minute repeat, the next alarm is DateNextAlarm plus
        // the repeat: 5 + 30 = 35 minutes from now.
        assertEquals(now + 35 * 60000L, manager.getTaskNextAlarmTime(task, false).getTimeInMillis());
    }
}

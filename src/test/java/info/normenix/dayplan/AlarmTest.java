/*
 * Robolectric tests of the reminder flow. Firing a task's alarm posts an ongoing notification
 * whose intent stack opens AlarmActivity above MainActivity, and the alarm screen's buttons change
 * the task's status or day. The midnight check, run by DayValidateAlarmReceiver or by a boot on an
 * unchecked day, prunes and marks old tasks and schedules itself again. Alarms are fired and
 * inspected through ShadowAlarmManager and found by receiver class and task-id extra with alarmOf;
 * idle runs the work queued on the main looper.
 */
package info.normenix.dayplan;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import info.normenix.dayplan.core.AppPreferences;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.TaskCardActionsTest;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.HistoryObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.objects.TaskTemplateObject;
import info.normenix.dayplan.service.AutoStartServiceReceiver;
import info.normenix.dayplan.service.DayAlarmReceiver;
import info.normenix.dayplan.service.DayValidateAlarmReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends DayPlanTestCase {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ComponentName boot = new ComponentName(app, AutoStartServiceReceiver.class);

    @Test
    public void reminderNotificationOpensAlarmScreenWhichSetsTheAlarmAgainWhenLeftWithoutAction() throws Exception {
        TaskObject task = todayTaskOf(saveTargetTemplate(15, 0, 5));
        // Firing runs DayAlarmReceiver, and idle runs whatever was queued before the notification
        // is read. The notification is tagged "DayPlan", and its id is the task id cast to int.
        shadowOf(alarms).fireAlarm(alarmOf(DayAlarmReceiver.class, task.Id));
        idle();
        Notification notification = shadowOf(notifications).getNotification("DayPlan", (int) task.Id);
        assertEquals("Reading 5 pages", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The saved intents form a back stack, so pressing back from AlarmActivity lands on
        // MainActivity.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(2, stack.length);
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent open = stack[1];
        assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, open).setup();
        assertEquals("15:00", text(screen.get(), R.id.timeText));
        assertEquals("Reading 5 pages", text(screen.get(), R.id.desriptionText));
        // Opening the screen clears the notification and the pending alarm. Pausing it without an
        // action sets the alarm again at the task's time, which DateCreated holds (15:00 today).
        assertNull(shadowOf(notifications).getNotification("DayPlan", (int) task.Id));
        assertNull(alarmOf(DayAlarmReceiver.class, task.Id));
        screen.pause();
        assertEquals(task.DateCreated.getTimeInMillis(), alarmOf(DayAlarmReceiver.class, task.Id).triggerAtTime);
    }

    @Test
    public void noAlarmFromTheEndTimeOnAndNoNotificationWhenAlarmsAreDisabled() throws Exception {
        // 22:00 is the end time: a task at 21:59 gets an alarm, and one at 22:00 gets none.
        assertNotNull(alarmOf(DayAlarmReceiver.class, todayTaskOf(saveTargetTemplate(21, 59, 5)).Id));
        assertNull(alarmOf(DayAlarmReceiver.class, todayTaskOf(saveTargetTemplate(22, 0, 5)).Id));
        TaskObject task = todayTaskOf(saveTargetTemplate(15, 0, 5));
        // With alarm_disable set, an alarm that still fires posts no notification.
        AppPreferences.SetBooleanSetting(app, "alarm_disable", true);
        shadowOf(alarms).fireAlarm(alarmOf(DayAlarmReceiver.class, task.Id));
        idle();
        assertNull(shadowOf(notifications).getNotification("DayPlan", (int) task.Id));
    }

    @Test
    public void alarmScreenButtonsCompleteDelayMoveAndOpenTheList() throws Exception {
        TaskObject task = todayTaskOf(saveTargetTemplate(15, 0, 5));
        // Each action asks for confirmation; press clicks the dialog's positive button, and the
        // screen then finishes. The complete button's click target is its parent view, so the
        // parent is clicked.
        AlarmActivity screen = open(task);
        ((View) screen.findViewById(R.id.completeButton).getParent()).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(TaskStatus.Completed, taskManager().getTaskById(task.Id).Status);

        // Each step uses a new template, so each screen acts on a fresh task of today.
        task = todayTaskOf(saveTargetTemplate(15, 30, 5));
        screen = open(task);
        screen.findViewById(R.id.delayButton).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(TaskStatus.Delayed, taskManager().getTaskById(task.Id).Status);

        task = todayTaskOf(saveTargetTemplate(16, 0, 5));
        screen = open(task);
        screen.findViewById(R.id.toNextDayButton).performClick();
        // Moving to the next day is refused on the week's last day with a toast, and the screen
        // stays open; on other days the task's day becomes the next one.
        if (today().IsLastWeekDay) {
            assertEquals(app.getString(R.string.excToNextDay), ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        } else {
            press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(screen.isFinishing());
            assertEquals(today().getNextDay().OriginalIndex, taskManager().getTaskById(task.Id).DayOfWeek.OriginalIndex);
        }

        screen = open(todayTaskOf(saveTargetTemplate(17, 0, 5)));
        // Opening the list finishes the screen without any dialog.
        screen.findViewById(R.id.openListButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alarmScreenOfAStartedRepeatTaskOffersOnlyBreakWhichEndsIt() throws Exception {
        // A started repeat task (pushUps started with 50) shows the repeat panel instead of delay,
        // and break, once confirmed, completes it.
        TaskObject pushUps = todayTaskOf(TaskCardActionsTest.pushUps());
        taskManager().start(pushUps, 50);
        AlarmActivity screen = open(pushUps);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_repeat_buttons).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.delayButton).getVisibility());
        screen.findViewById(R.id.breakButton).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(TaskStatus.Completed, taskManager().getTaskById(pushUps.Id).Status);
    }

    @Test
    public void savingATemplateAgainKeepsItsStartedTaskWithItsAlarmAndKeepsTheTemplate() throws Exception {
        TaskTemplateObject pushUps = TaskCardActionsTest.pushUps();
        // Starting today's task sets its alarm; todayTaskOf is called again to read the task in
        // its started state, with DateNextAlarm.
        taskManager().start(todayTaskOf(pushUps), 50);
        TaskObject started = todayTaskOf(pushUps);
        assertNotNull(alarmOf(DayAlarmReceiver.class, started.Id));
        // Saving again with the days reduced to today must not replace today's started task, and
        // its alarm stays at DateNextAlarm.
        pushUps.DaysOfWeek.clear();
        pushUps.DaysOfWeek.add(today().OriginalIndex);
        taskManager().save(pushUps);
        assertTrue("the template stays for its started task", TaskCardActionsTest.templateStored(pushUps));
        assertEquals(TaskStatus.Started, todayTaskOf(pushUps).Status);
        assertEquals(started.DateNextAlarm.getTimeInMillis(), alarmOf(DayAlarmReceiver.class, started.Id).triggerAtTime);
    }

    @Test
    public void midnightCheckDeletesWeekOldTasksMarksMissedOnesRenewsTemplatesAndSetsTheNextCheck() throws Exception {
        // Setup: a task 7 days old, a missed task from yesterday, and a missed target-less task
        // whose reminder was set yesterday. Today's task of the reading template is removed, the
        // boot receiver is disabled and the last check date is reset, so the check sees a new day
        // and must recreate today's task.
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 5);
        TaskObject weekOld = storedTask(reading, 7);
        TaskObject missed = storedTask(reading, 1);
        TaskTemplateObject call = TaskTemplateObject.CreateNew();
        call.ExistTarget = false;
        call.Text = "Call home";
        taskManager().save(call);
        TaskObject missedCall = storedTask(call, 1);
        new DayAlarmReceiver().setAlarm(app, missedCall); // its reminder, set the day before
        BusinessObject.get_instance(app).getTaskRepository().remove(app, todayTaskOf(reading).Id);
        app.getPackageManager().setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        AppPreferences.SetIntSetting(app, "last_validate_date", 0); // the last check was on another day

        // The check's alarm carries no task id, so alarmOf finds it with 0.
        shadowOf(alarms).fireAlarm(alarmOf(DayValidateAlarmReceiver.class, 0));
        idle();

        // After the check, the 7-day-old task is gone. Yesterday's tasks are marked NotCompleted,
        // with a history record that copies the text and status, and their reminder is cancelled.
        assertNull(taskManager().getTaskById(weekOld.Id));
        assertNull("a missed task's reminder is cancelled", alarmOf(DayAlarmReceiver.class, missedCall.Id));
        TaskObject marked = taskManager().getTaskById(missed.Id);
        assertEquals(TaskStatus.NotCompleted, marked.Status);
        HistoryObject history = BusinessObject.get_instance(app).getHistoryRepository().getBy(app, marked.HistoryId);
        assertEquals("Reading 5 pages", history.getTargetFullText());
        assertEquals(TaskStatus.NotCompleted, history.Status);
        assertNotNull(todayTaskOf(reading));
        assertMidnightCheckSet();
    }

    @Test
    public void bootChecksTheTasksOnlyWhenNotCheckedToday() throws Exception {
        TaskObject missed = storedTask(saveTargetTemplate(15, 0, 5), 1);
        // All alarms are cancelled, so what the boot sets can be seen.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            alarms.cancel(alarm.operation);
        app.getPackageManager().setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        AutoStartServiceReceiver receiver = new AutoStartServiceReceiver();
        // The first boot comes on a day already checked, since last_validate_date is untouched.
        // The missed task keeps status None, but today's task gets its alarm again.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(TaskStatus.None, taskManager().getTaskById(missed.Id).Status);
        assertNotNull(alarmOf(DayAlarmReceiver.class, todayTaskOf(missed.Template).Id));

        // Resetting the check date makes the next boot run the full check, which marks the missed
        // task and sets the midnight alarm.
        AppPreferences.SetIntSetting(app, "last_validate_date", 0);
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(TaskStatus.NotCompleted, taskManager().getTaskById(missed.Id).Status);
        assertMidnightCheckSet();
    }

    private void assertMidnightCheckSet() {
        // The expected trigger is 00:00:00.000 of the next day in the default time zone set by
        // aboutNoon. Example: a run at 12:05 local time expects 00:00 of the following day. The
        // boot receiver is expected to be enabled again.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), alarmOf(DayValidateAlarmReceiver.class, 0).triggerAtTime);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
    }

    /** A task of the template stored as it was made the given number of days ago, not yet done. */
    private TaskObject storedTask(TaskTemplateObject template, int daysAgo) {
        TaskObject task = TaskObject.CreateNew();
        task.Template = template;
        task.DateCreated.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // Calendar.DAY_OF_WEEK (1 = Sunday to 7 = Saturday) of the shifted date sets the weekday,
        // so DayOfWeek matches DateCreated; one day back from a Monday gives Sunday's index.
        task.DayOfWeek = DayOfWeekObject.getWeekDayByOriginalIndex(task.DateCreated.get(Calendar.DAY_OF_WEEK));
        BusinessObject.get_instance(app).getTaskRepository().put(app, task);
        return task;
    }

    /** The scheduled alarm to the receiver (for the task id, if not 0), or null. */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(Class<?> receiver, long taskId) {
        // getLongExtra defaults to 0, so an intent without a task id matches taskId 0. The first
        // alarm that matches both the receiver class and the id is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())
                    && intent.getLongExtra(DayAlarmReceiver.Intent_Alarm_TaskId, 0) == taskId)
                return alarm;
        }
        return null;
    }

    private static AlarmActivity open(TaskObject task) {
        // setup takes the activity through create, start and resume, as a launch from the
        // notification would.
        return Robolectric.buildActivity(AlarmActivity.class, new Intent(RuntimeEnvironment.getApplication(), AlarmActivity.class)
                .putExtra(DayAlarmReceiver.Intent_Alarm_TaskId, task.Id)).setup().get();
    }

    private static String text(AlarmActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

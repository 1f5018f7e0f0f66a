/*
 * Shared base of the Robolectric tests. It sets the time zone once per class and clears
 * BusinessObject after each test. Its helpers save templates as the editor does, find today's task
 * of a template, start MainActivity, run queued main-thread work and press dialog buttons.
 */
package info.normenix.dayplan;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.TaskManager;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskTemplateObject;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. Each test is a new process of the app: Robolectric creates
 * DayPlanApplication (so the first run's templates exist), and the process-wide BusinessObject is
 * dropped after each test. The default time zone is chosen so that the local time is about noon,
 * whatever the hour of the run: tasks at 09:00 are then past and tasks at 15:00 still to come on
 * every day of the week.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DayPlanTestCase {

    @BeforeClass
    public static void aboutNoon() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // minutes is the offset that moves the current UTC time to 12:00. Example: at 15:20 UTC it
        // is 720 - 920 = -200, giving GMT-03:20; at 02:00 UTC it is +600, giving GMT+10:00. It
        // ranges from -719 to +720.
        int minutes = 12 * 60 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
    }

    @After
    public void endProcess() {
        // Dropping the singleton makes the next test build a new one for its own fresh
        // application.
        BusinessObject.Clear();
    }

    protected static TaskManager taskManager() {
        return BusinessObject.get_instance(RuntimeEnvironment.getApplication()).getTaskManager();
    }

    protected static DayOfWeekObject today() {
        return DayOfWeekObject.getCurrentDay();
    }

    /** Saves a template with a target as the editor does, for today only unless days are given. */
    protected static TaskTemplateObject saveTargetTemplate(int hour, int minute, int count, Integer... days) throws Exception {
        // Reading and pages are looked up by title and must already be stored. With no days given,
        // the DaysOfWeek that CreateNew set are kept.
        BusinessObject business = BusinessObject.get_instance(RuntimeEnvironment.getApplication());
        TaskTemplateObject template = TaskTemplateObject.CreateNew();
        template.Target = business.getTargets().getBy("Reading");
        template.Unit = business.getUnits().getBy("pages");
        template.Count = count;
        template.setTimeFrom(hour, minute);
        template.ExistReminder = false;
        if (days.length > 0) {
            template.DaysOfWeek.clear();
            for (Integer day : days)
                template.DaysOfWeek.add(day);
        }
        // The template is saved through the task manager, as the editor does; tests then find
        // today's task of it with todayTaskOf.
        taskManager().save(template);
        return template;
    }

    /** Today's stored task of the template, as the task list shows it. */
    protected static TaskObject todayTaskOf(TaskTemplateObject template) {
        // Templates are matched by Id, tasks without a template are skipped, and null means the
        // template has no task today.
        ArrayList<TaskObject> tasks = taskManager().getTasksBy(today());
        for (TaskObject task : tasks)
            if (task.Template != null && task.Template.Id == template.Id)
                return task;
        return null;
    }

    protected static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle after setup lets work the activity posted while starting finish before the test
        // looks at it.
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every task queued on the main looper, so posted work completes before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog shown last. */
    protected static void press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails with a clear message when no dialog was shown; after the click, idle runs what the
        // button queued.
        assertNotNull("a dialog is shown", dialog);
        dialog.getButton(which).performClick();
        idle();
    }
}

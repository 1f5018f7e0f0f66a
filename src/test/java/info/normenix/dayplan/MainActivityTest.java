/*
 * Robolectric tests of MainActivity covering several areas: the screen shown on a first and on a
 * later start, drawer navigation with the action bar title that follows it, the midnight alarm for
 * the daily check, the one-shot preference flags, the log screen, clearing the database, and the
 * hidden ad view. Most tests begin with startMain() from the shared base class. The first test's
 * assertions show that the app is then past its first run, with the two default templates saved
 * and About open. The title and clickDrawer helpers let a test click an entry, then check both the
 * current fragment and the title.
 */
package info.normenix.dayplan;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;

import info.normenix.dayplan.core.AppPreferences;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.data.LoggerRepository;
import info.normenix.dayplan.fragments.AboutFragment;
import info.normenix.dayplan.fragments.BaseFragment;
import info.normenix.dayplan.fragments.LogFragment;
import info.normenix.dayplan.fragments.StatisticFragment;
import info.normenix.dayplan.fragments.TaskListFragment;
import info.normenix.dayplan.fragments.TaskTemplateFragment;
import info.normenix.dayplan.objects.TaskTargetObject;
import info.normenix.dayplan.objects.TaskTemplateObject;
import info.normenix.dayplan.objects.TaskUnitObject;
import info.normenix.dayplan.service.DayValidateAlarmReceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends DayPlanTestCase {

    private static String title(MainActivity activity) {
        // Every screen check compares against this string, since each drawer entry sets the action
        // bar title when it opens.
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Clicks a row of the drawer list; row 0 is the header, so entry N is row N. */
    private static void clickDrawer(MainActivity activity, int row) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The row view is built fresh by the adapter rather than looked up, and the same number is
        // passed as position and id, so the drawer's listener sees row N both ways.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        // Without this wait, the caller's assertions could run before the screen the click opened
        // is in place.
        idle();
    }

    @Test
    public void firstRunMakesTheTwoDefaultTemplatesAndOpensAboutWithItsText() {
        MainActivity activity = startMain();
        assertTrue(activity.getCurrentFragment() instanceof AboutFragment);
        assertEquals("About", title(activity));
        assertEquals(activity.getString(R.string.about_text),
                ((TextView) activity.findViewById(R.id.aboutText)).getText().toString());

        // Every repository call takes the activity as its context, and all of them are reached
        // through this one BusinessObject.
        BusinessObject business = BusinessObject.get_instance(activity);
        ArrayList<TaskTemplateObject> templates = business.getTaskTemplateRepository().getAll(activity);
        assertEquals(2, templates.size());
        // The repository gives no fixed order, so the push-ups template is picked out by its count
        // of 200, and running is taken as the other one.
        TaskTemplateObject pushUps = templates.get(0).Count == 200 ? templates.get(0) : templates.get(1);
        TaskTemplateObject running = templates.get(0) == pushUps ? templates.get(1) : templates.get(0);
        assertEquals("Push-ups 200 times", pushUps.toString());
        assertEquals("Running 1 km", running.toString());
        assertEquals(90, running.ReminderEndMinutes);
        assertEquals(0, running.ReminderRepeatMinutes);
        // Push-ups has a task today and seven tasks in total, one for each day of the week;
        // running has two tasks and none today.
        assertNotNull(todayTaskOf(pushUps));
        assertEquals(7, business.getTaskRepository().getCountByTemplate(activity, pushUps.Id));
        assertNull(todayTaskOf(running));
        assertEquals(2, business.getTaskRepository().getCountByTemplate(activity, running.Id));
    }

    @Test
    public void laterStartOpensTheTaskListThenTheLastDrawerEntry() {
        // The first start uses up the first-run flag, so the activity built next opens like any
        // later start.
        startMain(); // consumes the first run
        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(later.get().getCurrentFragment() instanceof TaskListFragment);
        assertEquals("Tasks", title(later.get()));

        clickDrawer(later.get(), 3);
        // After row 3 (Statistics) is clicked, the recreated activity opens Statistics instead of
        // the task list, so the last drawer choice outlives the instance.
        later.recreate();
        idle();
        assertTrue(later.get().getCurrentFragment() instanceof StatisticFragment);
        assertEquals("Statistics", title(later.get()));
    }

    @Test
    public void startRunsTheDailyCheckAndSetsTheMidnightAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        Calendar midnight = Calendar.getInstance();
        // last_validate_date stores only a day of the month (1 to 31), not a full date, so it is
        // compared with today's DAY_OF_MONTH.
        assertEquals(midnight.get(Calendar.DAY_OF_MONTH),
                AppPreferences.GetIntSetting(app, "last_validate_date", 0));

        // Expected trigger is tomorrow at 00:00:00.000 local time; at 15:42 on the 9th, for
        // example, it is the 10th at midnight, and it must match to the millisecond.
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        boolean found = false;
        // found is ORed over every scheduled alarm, so other alarms may exist; the match needs a
        // PendingIntent aimed at DayValidateAlarmReceiver with exactly that trigger time, and
        // alarms with no operation are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            found |= alarm.operation != null && DayValidateAlarmReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())
                    && alarm.triggerAtTime == midnight.getTimeInMillis();
        assertTrue("the daily check is set for midnight", found);
    }

    @Test
    public void oneShotFlagsAreTrueOnlyUntilConsumed() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse("consumed by the start", AppPreferences.isFirstRunPlus(app));
        assertFalse("validated at the start", AppPreferences.canValidateOnStart(app));

        // Clearing the default shared preferences resets both flags: reading isFirstRunPlus uses
        // it up after one true, while canValidateOnStart stays true until setValidated is called.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        assertTrue(AppPreferences.isFirstRunPlus(app));
        assertFalse(AppPreferences.isFirstRunPlus(app));
        assertTrue(AppPreferences.canValidateOnStart(app));
        AppPreferences.setValidated(app);
        assertFalse(AppPreferences.canValidateOnStart(app));
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndTheTitleFollows() {
        MainActivity activity = startMain();
        // Each entry holds the drawer row, the expected fragment class and the expected title; row
        // 4 opens TaskListFragment like row 1, so only its title tells them apart.
        Object[][] entries = {{1, TaskListFragment.class, "Tasks"}, {2, TaskTemplateFragment.class, "New task"},
                {3, StatisticFragment.class, "Statistics"}, {4, TaskListFragment.class, "Templates"},
                {6, AboutFragment.class, "About"}};
        for (Object[] entry : entries) {
            clickDrawer(activity, (Integer) entry[0]);
            // assertSame on the classes requires the exact class, not a subclass, and the title is
            // the message so that a failure names the entry.
            assertSame(entry[2].toString(), entry[1], activity.getCurrentFragment().getClass());
            assertEquals(entry[2], title(activity));
        }

        // Row 5 starts SettingsActivity instead of swapping fragments, so the title stays at
        // "About" from the loop's last entry.
        clickDrawer(activity, 5);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("About", title(activity));
    }

    @Test
    public void logsShowTheEntriesAndTheirMenuClearsThem() {
        MainActivity activity = startMain();
        LogTo.debug(activity, "a line for the log screen");
        activity.OpenLogsFragment();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof LogFragment);
        assertEquals("Logs", title(activity));
        ListView logs = (ListView) activity.findViewById(R.id.logListView);
        ListAdapter adapter = logs.getAdapter();
        boolean shown = false;
        // Every adapter row is scanned because the log also holds other entries; one row with the
        // exact text is enough.
        for (int i = 0; i < adapter.getCount(); i++)
            shown |= ((TextView) adapter.getView(i, null, logs).findViewById(R.id.messTextView))
                    .getText().toString().equals("a line for the log screen");
        assertTrue(shown);

        // The clear-log menu item must empty both the shown list and the data kept by
        // LoggerRepository.
        shadowOf(activity).clickMenuItem(R.id.action_clearlog);
        idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.logListView)).getAdapter().getCount());
        assertTrue(LoggerRepository.get_instance().get_Data(activity).isEmpty());
    }

    @Test
    public void clearDbEmptiesEveryTableAndReopensTheList() throws Exception {
        MainActivity activity = startMain();
        BusinessObject business = BusinessObject.get_instance(activity);
        // A target, a unit and a started task with its history give every table a row, so the
        // clear can be seen in each of them.
        business.getTargetRepository().put(activity, new TaskTargetObject(0, "Yoga"));
        business.getUnitRepository().put(activity, new TaskUnitObject(0, "sets"));
        taskManager().start(todayTaskOf(saveTargetTemplate(15, 0, 10)), 5);
        assertFalse(business.getHistoryRepository().getAll(activity).isEmpty());
        activity.OpenTaskListFragment(false);
        idle();
        // The list fragment is kept so that the later assertNotSame can prove the clear opens a
        // new task list instead of leaving this one.
        BaseFragment list = activity.getCurrentFragment();

        shadowOf(activity).clickMenuItem(R.id.action_clear_db);
        idle();
        // BusinessObject is fetched again after the clear, so the checks read through whatever
        // get_instance returns at that point.
        business = BusinessObject.get_instance(activity);
        assertTrue(business.getTaskTemplateRepository().getAll(activity).isEmpty());
        assertTrue(business.getTaskRepository().getAll(activity).isEmpty());
        assertTrue(business.getHistoryRepository().getAll(activity).isEmpty());
        // Targets and units may still hold other rows after the clear, so only the two titles
        // added above must be gone.
        for (TaskTargetObject target : business.getTargetRepository().getAll(activity))
            assertNotEquals("Yoga", target.Title);
        for (TaskUnitObject unit : business.getUnitRepository().getAll(activity))
            assertNotEquals("sets", unit.Title);
        assertTrue(activity.getCurrentFragment() instanceof TaskListFragment);
        assertNotSame(list, activity.getCurrentFragment());
        assertEquals("Tasks", title(activity));
    }

    @Test
    public void adViewStaysHiddenAndInTheLayoutWithoutPremium() {
        MainActivity activity = startMain();
        View ad = activity.findViewById(R.id.adView);
        assertNotNull("the ad view is not removed", ad);
        // The ad view must stay a direct child of layout_main, only set to GONE, rather than be
        // removed from the layout.
        assertSame(activity.findViewById(R.id.layout_main), ad.getParent());
        assertEquals(View.GONE, ad.getVisibility());
    }
}

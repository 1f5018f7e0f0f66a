/*
 * Exercises the repositories reached through BusinessObject against the app's database. Templates
 * must keep every field through put and update, and day, target and next-task queries must keep to
 * their days, dates and alarms. Statistics must sum history per target and unit, empty target and
 * unit tables must be seeded, and the logger must collapse repeated messages. The task and history
 * helpers store rows dated relative to now and assert that each put succeeds. The last test checks
 * that every read closes its cursor, using Robolectric's close guard.
 */
package info.normenix.dayplan.data;

import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import info.normenix.dayplan.DayPlanTestCase;
import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.StatisticManager;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.HistoryObject;
import info.normenix.dayplan.objects.StatisticItem;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskTemplateObject;
import info.normenix.dayplan.utils.Converter;

import static info.normenix.dayplan.objects.WeekAndTemplateTest.fields;
import static info.normenix.dayplan.objects.WeekAndTemplateTest.readingTemplate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RepositoryTest extends DayPlanTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BusinessObject business = BusinessObject.get_instance(app);

    /**
     * Looks the template up again through getAll so it is compared as loaded from storage. Returns
     * null once the template has been removed.
     */
    private TaskTemplateObject stored(long id) {
        for (TaskTemplateObject t : business.getTaskTemplateRepository().getAll(app))
            if (t.Id == id)
                return t;
        return null;
    }

    /** Stores a task without template, made daysAgo, whose next alarm is the given seconds from now. */
    private TaskObject task(int dayOfWeek, int daysAgo, int alarmInSeconds) {
        TaskObject task = TaskObject.CreateNew();
        // Without a template the task stands alone and does not come from any saved template.
        task.Template = null;
        task.DayOfWeek = DayOfWeekObject.getWeekDayByOriginalIndex(dayOfWeek);
        // Moves the creation date back by whole days, so 7 puts it on the same weekday one week
        // earlier.
        task.DateCreated.add(Calendar.DAY_OF_MONTH, -daysAgo);
        task.DateNextAlarm = business.getLocaleCalendarWithCurrentTime();
        task.DateNextAlarm.add(Calendar.SECOND, alarmInSeconds);
        // put returns whether the row was written, so a failed write stops the test here.
        assertTrue(business.getTaskRepository().put(app, task));
        return task;
    }

    private HistoryObject history(String target, String unit, int count, int daysAgo) {
        HistoryObject h = HistoryObject.CreateNew();
        // A null target marks the record as having no target. The Target and Unit values then come
        // from getBy with null.
        h.ExistTarget = target != null;
        h.Target = business.getTargets().getBy(target);
        h.Unit = business.getUnits().getBy(unit);
        h.Count = count;
        h.DateCreated.add(Calendar.DAY_OF_MONTH, -daysAgo);
        assertTrue(business.getHistoryRepository().put(app, h));
        return h;
    }

    /**
     * Handles only tasks and history records; any other item type would fail the cast.
     */
    private static List<Long> ids(List<?> items) {
        List<Long> ids = new ArrayList<>();
        for (Object o : items)
            ids.add(o instanceof TaskObject ? ((TaskObject) o).Id : ((HistoryObject) o).Id);
        return ids;
    }

    /**
     * Compares lists by each item's toString text.
     */
    private static List<String> titles(List<?> items) {
        List<String> titles = new ArrayList<>();
        for (Object o : items)
            titles.add(o.toString());
        return titles;
    }

    @Test
    public void templateKeepsEveryFieldThroughPutAndUpdateAndRemoveTakesItsTasks() throws Exception {
        TaskTemplateRepository templates = business.getTaskTemplateRepository();
        TaskTemplateObject t = readingTemplate();
        assertTrue(templates.put(app, t));
        // fields comes from WeekAndTemplateTest and lists every field, so a column that is lost or
        // swapped fails here.
        assertEquals(fields(t), fields(stored(t.Id)));

        // Every field is moved to a different value, including nulls, a single weekday and
        // IsRemoved, so update has to write each one.
        t.ExistTarget = false;
        t.Target = null;
        t.Unit = null;
        t.Count = 0;
        t.Text = "Call home";
        t.setTimeFrom(21, 5);
        t.DaysOfWeek = new ArrayList<>(Arrays.asList(7));
        t.ExistReminder = t.ExistRepeat = t.ExistReminderEnd = false;
        t.IsRemoved = true;
        assertTrue(templates.update(app, t));
        assertEquals(fields(t), fields(stored(t.Id)));

        TaskTemplateObject saved = saveTargetTemplate(15, 0, 5);
        templates.remove(app, saved.Id);
        assertNull(stored(saved.Id));
        // Removing the template also removes the tasks made from it.
        assertEquals(0, business.getTaskRepository().getCountByTemplate(app, saved.Id));
    }

    @Test
    public void getByDayReturnsThisWeeksTasksAndHistoryOfThatDayFromMidnight() throws Exception {
        TaskTemplateObject afternoon = saveTargetTemplate(15, 0, 5);
        TaskTemplateObject midnight = saveTargetTemplate(0, 0, 5);
        // Falls on today's weekday but seven days back, so the day query must leave it out as
        // belonging to an earlier week.
        TaskObject weekAgo = task(today().OriginalIndex, 7, 0);
        List<Long> templateIds = new ArrayList<>();
        for (TaskObject task : business.getTaskRepository().getByDay(app, today().OriginalIndex)) {
            assertEquals(today().OriginalIndex, task.DayOfWeek.OriginalIndex);
            assertTrue(task.Id != weekAgo.Id);
            templateIds.add(task.TemplateDbId);
        }
        assertTrue(templateIds.contains(afternoon.Id));
        // The 00:00 task must be included, so the day is taken from midnight inclusive.
        assertTrue("a task at 00:00 is one of the day's", templateIds.contains(midnight.Id));
        HistoryObject done = HistoryObject.CreateNew();
        // Sets the record's time to 00:00 of its own date, the first moment of today.
        done.DateCreated = Converter.parseTimeToCalendar(done.DateCreated, "00:00");
        assertTrue(business.getHistoryRepository().put(app, done));
        assertTrue(ids(business.getHistoryRepository().getByDay(app, today().OriginalIndex)).contains(done.Id));
    }

    @Test
    public void getNextTaskReturnsTodaysEarliestFutureAlarm() throws Exception {
        saveTargetTemplate(15, 0, 5);
        TaskTemplateObject sooner = saveTargetTemplate(14, 0, 5);
        // Tomorrow's task has an alarm 60 s ahead, but it is not today's and must not be picked.
        task(today().getNextDay().OriginalIndex, 0, 60);
        TaskObject justPast = task(today().OriginalIndex, 0, -5);
        // With false the answer is the task of the 14:00 template rather than the 15:00 one.
        assertEquals(sooner.Id, business.getTaskRepository().getNextTask(app, false).TemplateDbId);
        // With true the task whose alarm passed 5 s ago is the one returned.
        assertEquals(justPast.Id, business.getTaskRepository().getNextTask(app, true).Id);
    }

    @Test
    public void historyByTargetKeepsToTheDatesAndNamesTheUsedTargets() {
        HistoryObject yesterday = history("Reading", "pages", 5, 1);
        HistoryObject now = history("Reading", "pages", 3, 0);
        history("Reading", "pages", 9, 10);
        history("Water", "ml", 200, 0);
        HistoryRepository repository = business.getHistoryRepository();
        // The range runs from yesterday's record to the current one, so those two come back in
        // that order. The ten-day-old record and the Water record are left out.
        assertEquals(Arrays.asList(yesterday.Id, now.Id), ids(repository.getByTarget(app,
                business.getTargets().getBy("Reading").Id, yesterday.DateCreated, now.DateCreated)));
        ArrayList<Integer> used = repository.getUsedTargetIds(app);
        assertTrue(used.contains(business.getTargets().getBy("Reading").Id));
        assertTrue(used.contains(business.getTargets().getBy("Water").Id));
        // Running has no history here, so it is not among the used targets.
        assertTrue(!used.contains(business.getTargets().getBy("Running").Id));
    }

    @Test
    public void statisticsSumCountsPerTargetAndUnitAndUseOnlyTargetsWithHistory() {
        StatisticManager statistics = new StatisticManager(app);
        // Before any history exists, the used targets are the full target list.
        assertEquals(titles(business.getTargets()), titles(statistics.getUsedTargets()));
        history("Reading", "pages", 5, 1);
        history("Reading", "pages", 3, 0);
        history("Reading", "km", 2, 0);
        history(null, null, 0, 0);
        history(null, null, 0, 2);
        List<String> rows = new ArrayList<>();
        for (StatisticItem item : statistics.getAll())
            rows.add(item.getTargetText(app) + " " + item.Count + " " + item.getUnitText(app));
        // The two records without a target each have Count 0, yet the row shows 2, so such rows
        // count records rather than summing Count.
        String noTarget = app.getString(R.string.noTarget) + " 2 " + app.getString(R.string.taskSmallText);
        // Reading in pages sums 5 + 3 = 8, and the km record stays a separate row because the unit
        // differs.
        assertEquals(Arrays.asList("Reading 8 pages", "Reading 2 km", noTarget), rows);
        // Once history exists, only targets with records are offered.
        assertEquals(Arrays.asList("Reading"), titles(statistics.getUsedTargets()));
    }

    @Test
    public void emptyTargetAndUnitTablesAreSeededWithTheDefaultsOnce() {
        TargetRepository targets = business.getTargetRepository();
        UnitRepository units = business.getUnitRepository();
        targets.clear(app);
        units.clear(app);
        for (int i = 0; i < 2; i++) {
            // The first read after clear must fill the table with the resource defaults, in
            // resource order.
            List<String> seeded = titles(i == 0 ? targets.getAll(app) : units.getAll(app));
            List<String> defaults = Arrays.asList(app.getResources().getStringArray(
                    i == 0 ? R.array.target_defaults : R.array.unit_defaults));
            assertEquals(defaults, seeded);
            Collections.sort(seeded);
            // The second read must equal the first sorted by title, so it returns the stored rows
            // sorted and does not seed them again.
            assertEquals(seeded, titles(i == 0 ? targets.getAll(app) : units.getAll(app)));
        }
    }

    @Test
    public void loggerCollapsesARepeatedMessageIntoOneRow() {
        LoggerRepository log = LoggerRepository.get_instance();
        log.clear(app);
        // nanoTime keeps these messages apart from anything logged earlier.
        String first = "first " + System.nanoTime(), second = "second " + System.nanoTime();
        for (String message : Arrays.asList(first, first, first, second, first))
            log.put(app, message);
        List<String> messages = new ArrayList<>();
        for (LoggerRepository.Entry entry : log.get_Data(app))
            messages.add(entry.message);
        Collections.sort(messages);
        // Three first messages in a row collapse to one row, second adds one, and the later first
        // is a new row: first, second, first. Sorted, that gives first, first, second.
        assertEquals(Arrays.asList(first, first, second), messages);
    }

    /**
     * Counts close-guard errors that mention a Cursor. String.valueOf allows for an error without
     * a message.
     */
    private static int openCursors() {
        int open = 0;
        for (Throwable error : ShadowCloseGuard.getErrors())
            if (String.valueOf(error.getMessage()).contains("Cursor"))
                open++;
        return open;
    }

    @Test
    public void everyReadClosesItsCursor() throws Exception {
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 5);
        HistoryObject done = history("Reading", "pages", 5, 0);
        // Logs "read" beforehand so that the "log put repeated" entry goes through the repeat
        // path.
        LoggerRepository.get_instance().put(app, "read");
        int day = today().OriginalIndex;
        HistoryRepository history = business.getHistoryRepository();
        TaskRepository tasks = business.getTaskRepository();
        // A LinkedHashMap keeps the reads in order and uses each name as the failure message.
        Map<String, Runnable> reads = new LinkedHashMap<>();
        reads.put("history getAll", () -> history.getAll(app));
        reads.put("history getBy", () -> history.getBy(app, done.Id));
        reads.put("history getByDay", () -> history.getByDay(app, day));
        reads.put("history getByTarget", () -> history.getByTarget(app, done.Target.Id, done.DateCreated, done.DateCreated));
        reads.put("history getUsedTargetIds", () -> history.getUsedTargetIds(app));
        reads.put("templates getAll", () -> business.getTaskTemplateRepository().getAll(app));
        reads.put("templates getByIds", () -> business.getTaskTemplateRepository().getByIds(app, new ArrayList<>(Arrays.asList(reading.Id))));
        reads.put("units getAll", () -> business.getUnitRepository().getAll(app));
        reads.put("targets getAll", () -> business.getTargetRepository().getAll(app));
        reads.put("tasks getAll", () -> tasks.getAll(app));
        reads.put("tasks getByDay", () -> tasks.getByDay(app, day));
        reads.put("tasks getByDayAndTemplate", () -> tasks.getByDayAndTemplate(app, reading.Id, day));
        // todayTaskOf runs inside the lambda, so its own queries are counted too.
        reads.put("tasks getById", () -> tasks.getById(app, todayTaskOf(reading).Id));
        reads.put("tasks getByTemplate", () -> tasks.getByTemplate(app, reading.Id));
        reads.put("tasks getNextTask", () -> tasks.getNextTask(app, false));
        reads.put("log put repeated", () -> LoggerRepository.get_instance().put(app, "read"));
        reads.put("log get_Data", () -> LoggerRepository.get_instance().get_Data(app));
        for (Map.Entry<String, Runnable> read : reads.entrySet()) {
            int open = openCursors();
            read.getValue().run();
            // The close-guard error count must be the same before and after each read.
            assertEquals(read.getKey(), open, openCursors());
        }
    }
}

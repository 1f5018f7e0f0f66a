/*
 * Robolectric tests of the XML backup. The settings screen's backup preference writes
 * DayPlanBackup.xml under external storage, and restore, after a confirm dialog, reads it back
 * through XmlDbSerializer. Records are compared by snapshot, which prints what each record holds
 * and links to but no ids, so rows that come back with new ids still compare equal.
 */
package info.normenix.dayplan;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.text.TextUtils;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.data.sync.XmlDbSerializer;
import info.normenix.dayplan.objects.HistoryObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskTemplateObject;
import info.normenix.dayplan.utils.Converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BackupTest extends DayPlanTestCase {
    private final Context app = RuntimeEnvironment.getApplication();
    private File backup;

    @Before
    public void mountedStorage() {
        // External storage is marked mounted so the backup can be written; both tests write to and
        // read from this path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        backup = new File(Environment.getExternalStorageDirectory(), "backup/dayplan/DayPlanBackup.xml");
    }

    @Test
    public void backupThenRestoreBringsBackAllDataWithItsLinks() throws Exception {
        // The data covers a started task with a target and count, a target-less template with
        // text, and the first run's templates, so links of every kind appear in the snapshot.
        taskManager().start(todayTaskOf(saveTargetTemplate(9, 0, 10)), 7);
        TaskTemplateObject call = TaskTemplateObject.CreateNew();
        call.ExistTarget = false;
        call.Text = "Call home";
        call.setTimeFrom(15, 0);
        taskManager().save(call);
        String before = snapshot();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "backup_category_key");
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(backup.exists());

        // The empty snapshot shows that templates, tasks and histories are all gone before the
        // restore.
        BusinessObject.get_instance(app).clearDb(true);
        assertEquals("", snapshot());

        click(settings, "restore_category_key");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(before, snapshot());
    }

    @Test
    public void restoreRelinksOldIdsToNewRowsAndDropsMissingOnes() throws Exception {
        // Dates take the form dd.MM.yyyy HH:mm:ss at 15:00 today in the default time zone. Both
        // tasks share every attribute except ID, TemplateId and HistoryId.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + " 15:00:00";
        String task = "<task CreateDate='" + today + "' DayIndex='" + today().OriginalIndex
                + "' LastChangeDate='' NextAlarmDate='' PrevAlarmDate='' DateStarted='' Status='0' Removed='0' ";
        backup.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(backup)) {
            // Some references point at absent ids: template 7 names unit 99, history 9 names unit
            // 77, task 5 names history 555 and task 6 names template 8. Target 41 and template 7
            // exist.
            out.write("<db><targets><target ID='41' TEXT='Chess'/></targets><units><unit ID='42' TEXT='games'/></units>"
                    + "<templates><template ID='7' TIMESTAMP='' Time='15:00' Days='" + today().OriginalIndex + "' Target='41'"
                    + " Unit='99' Count='3' ExistTarget='1' ExistReminder='0' ExistRepeat='0' ExistReminderEnd='0'"
                    + " ReminderMinutes='0' ReminderRepeatMinutes='0' ReminderEndMinutes='0' Removed='0'/></templates>"
                    + "<tasks>" + task + "ID='5' TemplateId='7' HistoryId='555'/>" + task + "ID='6' TemplateId='8' HistoryId='9'/></tasks>"
                    + "<histories><history ID='9' TIMESTAMP='' CreateDate='" + today + "' LastChangeDate='' DateStarted=''"
                    + " DayIndex='" + today().OriginalIndex + "' ExistTarget='1' Target='41' Unit='77' Count='4' Status='1'/></histories></db>");
        }
        new XmlDbSerializer(app).fromXml();

        BusinessObject business = BusinessObject.get_instance(app);
        // Known references are relinked to the new rows, so template and history both reach Chess;
        // unknown units become null and unknown task links 0.
        TaskTemplateObject template = business.getTaskTemplateRepository().getAll(app).get(0);
        assertEquals("Chess", template.Target.Title);
        assertNull(template.Unit);
        HistoryObject history = business.getHistoryRepository().getAll(app).get(0);
        assertEquals("Chess", history.Target.Title);
        assertNull(history.Unit);
        List<String> links = new ArrayList<>();
        for (TaskObject t : business.getTaskRepository().getAll(app))
            links.add((t.TemplateDbId == template.Id ? "template" : t.TemplateDbId) + "/" + (t.HistoryId == history.Id ? "history" : t.HistoryId));
        // Task 5 gives "template/0", because its history is dropped, and task 6 gives "0/history",
        // because its template is dropped; sorting puts "0/history" first.
        Collections.sort(links);
        assertEquals("[0/history, template/0]", links.toString());
    }

    /** Clicks a preference's row as a person would. */
    private static void click(SettingsActivity settings, String key) {
        // The preference list holds categories and preferences alike. Only a Preference whose key
        // matches is clicked, with its row index as both position and id, and idle then runs the
        // work the click queued.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
                list.performItemClick(null, i, i);
        }
        idle();
    }

    /** Every template, task and history record with what it links to, sorted. */
    private String snapshot() {
        BusinessObject business = BusinessObject.get_instance(app);
        List<String> rows = new ArrayList<>();
        for (TaskTemplateObject t : business.getTaskTemplateRepository().getAll(app))
            rows.add("template " + t.getTargetFullText() + " " + t.Time + " " + t.getDaysInString() + " " + t.Text
                    + " " + t.ExistReminder + t.ExistRepeat + t.ReminderRepeatMinutes + t.ExistReminderEnd);
        // Each task is read again through getTaskById, whose result carries the Template the row
        // prints.
        for (TaskObject stored : business.getTaskRepository().getAll(app)) {
            TaskObject t = taskManager().getTaskById(stored.Id);
            // The history link is printed only as present or absent, since its id may differ after
            // a restore.
            rows.add("task " + t.getTargetFullText() + " " + t.Status + " " + Converter.formatDate(t.DateCreated.getTime())
                    + " of " + t.Template.getTargetFullText() + " " + t.Template.Time + " history " + (t.HistoryId > 0));
        }
        for (HistoryObject h : business.getHistoryRepository().getAll(app))
            rows.add("history " + h.getTargetFullText() + " " + h.Status + " " + Converter.formatDate(h.DateCreated.getTime()));
        // Sorting removes any dependence on row order; an empty database joins to "".
        Collections.sort(rows);
        return TextUtils.join("\n", rows);
    }
}

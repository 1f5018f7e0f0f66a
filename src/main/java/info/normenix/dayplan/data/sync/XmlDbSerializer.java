/*
 * Backs up the app's database to one XML file and restores it, using the Simple XML Persister.
 * toXml calls fillDataFromDb, which copies the rows each repository's getAll returns into the xml*
 * mirror classes. References become ids, booleans become 0 or 1, and calendars become strings in
 * dateFormat; the Persister then writes the tree to the file from getFile. fromXml reads that file
 * back, and restoreDataToDb clears the database and recreates rows in dependency order: targets,
 * units, templates, histories, then tasks. Ids from the file are remapped to the newly stored
 * objects. Both entry points report failures through MessageHelper instead of throwing.
 */
package info.normenix.dayplan.data.sync;

import android.content.Context;
import android.os.Environment;

import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.HistoryObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.objects.TaskTargetObject;
import info.normenix.dayplan.objects.TaskTemplateObject;
import info.normenix.dayplan.objects.TaskUnitObject;
import info.normenix.dayplan.service.DayValidateAlarmReceiver;
import info.normenix.dayplan.utils.MessageHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.core.Persister;

public class XmlDbSerializer {
    /**
     * Used for repository access, the private storage directory, messages and alarm creation.
     */
    private Context _context;
    private String xmlFileName = "DayPlanBackup.xml";
    /**
     * Shared by dateToString and stringToDate, so every written date string parses back with the
     * same pattern, in the device's default time zone and to whole seconds.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public XmlDbSerializer(Context context) {
        this._context = context;
    }

    /**
     * A null calendar becomes an empty string, which stringToDate turns back into null because of
     * its length check, so optional dates survive a round trip as absent.
     */
    private String dateToString(Calendar date) {
        if (date == null)
            return "";
        else
            return dateFormat.format(date.getTime());
    }

    private BusinessObject getBusinessObject() {
        return BusinessObject.get_instance(_context);
    }

    /**
     * Appends to the lists already on element, so they must be non-null; toXml creates them before
     * calling this.
     */
    private void fillDataFromDb(xmlRootElement element) {
        for (TaskTargetObject i : getBusinessObject().getTargetRepository().getAll(_context)) {
            xmlTarget item = new xmlTarget();
            item.ID = i.Id;
            item.TEXT = i.Title;
            element.targets.add(item);
        }

        for (TaskUnitObject i : getBusinessObject().getUnitRepository().getAll(_context)) {
            xmlUnit item = new xmlUnit();
            item.ID = i.Id;
            item.TEXT = i.Title;
            element.units.add(item);
        }

        for (TaskTemplateObject i : getBusinessObject().getTaskTemplateRepository().getAll(_context)) {
            xmlTaskTemplate item = new xmlTaskTemplate();
            item.ID = i.Id;
            item.TIMESTAMP = dateToString(i.DateCreated);
            item.Time = i.Time;
            item.Days = i.getDaysInString();
            item.TEXT = i.Text;
            // A missing target or unit is written as 0; on restore, 0 resolves to null unless the
            // file also holds a target or unit whose ID is 0.
            item.Target = (i.Target != null) ? i.Target.Id : 0;
            item.Unit = (i.Unit != null) ? i.Unit.Id : 0;
            item.Count = i.Count;
            item.ExistTarget = (i.ExistTarget) ? 1 : 0;
            item.ExistReminder = (i.ExistReminder) ? 1 : 0;
            item.ExistRepeat = (i.ExistRepeat) ? 1 : 0;
            item.ExistReminderEnd = (i.ExistReminderEnd) ? 1 : 0;
            item.ReminderMinutes = i.ReminderMinutes;
            item.ReminderRepeatMinutes = i.ReminderRepeatMinutes;
            item.ReminderEndMinutes = i.ReminderEndMinutes;
            item.Removed = (i.IsRemoved) ? 1 : 0;
            element.templates.add(item);
        }

        for (TaskObject i : getBusinessObject().getTaskRepository().getAll(_context)) {
            xmlTask item = new xmlTask();
            item.ID = i.Id;
            item.CreateDate = dateToString(i.DateCreated);
            // Falls back to TemplateDbId when the Template object is not attached, so the task
            // keeps its template link in the backup.
            item.TemplateId = (i.Template != null) ? i.Template.Id : i.TemplateDbId;
            item.HistoryId = i.HistoryId;
            // The day is stored by its OriginalIndex, which getWeekDayByOriginalIndex reads back
            // on restore; 0 stands for no day.
            item.DayIndex = (i.DayOfWeek != null) ? i.DayOfWeek.OriginalIndex : 0;
            item.LastChangeDate = dateToString(i.DateLastChange);
            item.NextAlarmDate = dateToString(i.DateNextAlarm);
            item.PrevAlarmDate = dateToString(i.DatePrevAlarm);
            item.DateStarted = dateToString(i.DateStarted);
            // Requires a non-null Status; a null one throws here, and toXml reports the exception
            // and writes no file.
            item.Status = i.Status.getValue();
            item.Removed = (i.IsRemoved) ? 1 : 0;
            element.tasks.add(item);
        }

        for (HistoryObject i : getBusinessObject().getHistoryRepository().getAll(_context)) {
            xmlHistory item = new xmlHistory();
            item.ID = i.Id;
            item.TIMESTAMP = dateToString(i.DateObjectCreated);
            item.CreateDate = dateToString(i.DateCreated);
            item.LastChangeDate = dateToString(i.DateLastChange);
            item.DateStarted = dateToString(i.DateStarted);
            item.DayIndex = (i.DayOfWeek != null) ? i.DayOfWeek.OriginalIndex : 0;
            item.TEXT = i.Text;
            item.ExistTarget = (i.ExistTarget) ? 1 : 0;
            item.Target = (i.Target != null) ? i.Target.Id : 0;
            item.Unit = (i.Unit != null) ? i.Unit.Id : 0;
            item.Count = i.Count;
            item.Status = i.Status.getValue();
            element.histories.add(item);

        }
    }

    /**
     * Recreates the file's rows in a freshly cleared database. The maps key each stored object by
     * its ID in the file, so later rows can link to it. The order matters: targets and units come
     * before templates and histories that reference them, and templates and histories come before
     * the tasks that point to them. A reference whose id is not in the map becomes null or 0
     * rather than failing.
     */
    private void restoreDataToDb(xmlRootElement element) {
        getBusinessObject().clearDb(false);

        //region old keys - new keys
        Map<Integer, TaskTargetObject> targetMap = new HashMap<Integer, TaskTargetObject>();
        Map<Integer, TaskUnitObject> unitMap = new HashMap<Integer, TaskUnitObject>();
        Map<Long, TaskTemplateObject> templateMap = new HashMap<Long, TaskTemplateObject>();
        Map<Long, HistoryObject> historyMap = new HashMap<Long, HistoryObject>();
        //endregion

        //targets
        if (element.targets != null)
            for (xmlTarget i : element.targets) {
                TaskTargetObject o = new TaskTargetObject();
                o.Title = i.TEXT;
                getBusinessObject().getTargetRepository().put(_context, o);
                // If the file repeats an ID, both rows are stored, but later references resolve to
                // the last one.
                targetMap.put(i.ID, o);
            }

        //units
        if (element.units != null)
            for (xmlUnit i : element.units) {
                TaskUnitObject o = new TaskUnitObject();
                o.Title = i.TEXT;
                getBusinessObject().getUnitRepository().put(_context, o);
                unitMap.put(i.ID, o);
            }

        //templates
        if (element.templates != null)
            for (xmlTaskTemplate i : element.templates) {
                TaskTemplateObject o = new TaskTemplateObject();
                o.DateCreated = stringToDate(i.TIMESTAMP);
                o.Time = i.Time;
                o.setDaysFromString(i.Days);
                o.Text = i.TEXT;
                o.Count = i.Count;
                o.ExistTarget = i.ExistTarget > 0;
                o.ExistReminder = i.ExistReminder > 0;
                o.ExistRepeat = i.ExistRepeat > 0;
                o.ExistReminderEnd = i.ExistReminderEnd > 0;
                o.ReminderMinutes = i.ReminderMinutes;
                o.ReminderRepeatMinutes = i.ReminderRepeatMinutes;
                o.ReminderEndMinutes = i.ReminderEndMinutes;
                o.IsRemoved = i.Removed > 0;

                //target (with check!)
                o.Target = (targetMap.containsKey(i.Target)) ? targetMap.get(i.Target) : null;
                //unit (with check)
                o.Unit = (unitMap.containsKey(i.Unit)) ? unitMap.get(i.Unit) : null;
                // Stored only after Target and Unit are resolved, so the saved template carries
                // its links.
                getBusinessObject().getTaskTemplateRepository().put(_context, o);
                // Keyed by the file's template ID so that tasks can find it; the task step reads
                // o.Id, which relies on put having filled it in.
                templateMap.put(i.ID, o);
            }

        //histories
        if (element.histories != null)
            for (xmlHistory i : element.histories) {
                HistoryObject o = new HistoryObject();
                o.DateObjectCreated = stringToDate(i.TIMESTAMP);
                o.DateCreated = stringToDate(i.CreateDate);
                o.DateLastChange = stringToDate(i.LastChangeDate);
                o.DateStarted = stringToDate(i.DateStarted);
                // Resolves the stored OriginalIndex back into a day object.
                o.DayOfWeek = DayOfWeekObject.getWeekDayByOriginalIndex(i.DayIndex);
                o.Text = i.TEXT;
                o.ExistTarget = i.ExistTarget > 0;
                o.Status = TaskStatus.get(i.Status);
                o.Count = i.Count;

                //target (with check!)
                o.Target = (targetMap.containsKey(i.Target)) ? targetMap.get(i.Target) : null;

                //unit (with check!)
                o.Unit = (unitMap.containsKey(i.Unit)) ? unitMap.get(i.Unit) : null;
                getBusinessObject().getHistoryRepository().put(_context, o);
                // Tasks are restored after this and read historyMap.get(...).Id, so histories must
                // be stored first.
                historyMap.put(i.ID, o);
            }

        //tasks
        if (element.tasks != null)
            for (xmlTask i : element.tasks) {
                TaskObject o = new TaskObject();
                o.DateCreated = stringToDate(i.CreateDate);
                o.DateLastChange = stringToDate(i.LastChangeDate);
                o.DateNextAlarm = stringToDate(i.NextAlarmDate);
                o.DatePrevAlarm = stringToDate(i.PrevAlarmDate);
                o.DateStarted = stringToDate(i.DateStarted);
                o.DayOfWeek = DayOfWeekObject.getWeekDayByOriginalIndex(i.DayIndex);
                o.Status = TaskStatus.get(i.Status);
                o.IsRemoved = i.Removed > 0;

                //template (with check!)
                o.Template = (templateMap.containsKey(i.TemplateId)) ? templateMap.get(i.TemplateId) : null;
                // Keeps TemplateDbId in step with the new template's Id, or 0 when the file's
                // TemplateId matched no restored template.
                o.TemplateDbId = (o.Template != null) ? o.Template.Id : 0;//restore Id from Template if Id is exist (Template is exist)

                //history (with check!)
                o.HistoryId = (historyMap.containsKey(i.HistoryId)) ? historyMap.get(i.HistoryId).Id : 0;
                // HistoryId has already been remapped from the file's id to the new history's Id,
                // or set to 0 when no history with that id was restored.
                getBusinessObject().getTaskRepository().put(_context, o);
            }

    }

    /**
     * Returns null for null input or strings shorter than 5 characters, which covers the empty
     * strings dateToString writes for absent dates. A string that fails to parse is logged and
     * also yields null, so one bad date does not stop the restore.
     */
    private Calendar stringToDate(String value) {
        Calendar result = null;
        if ((value != null) && (value.length() >= 5)) {//simple checking
            try {
                Date parsed = dateFormat.parse(value);
                if (parsed != null) {
                    result = Calendar.getInstance();
                    result.setTimeInMillis(parsed.getTime());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses external storage under backup/dayplan when it is mounted writable; otherwise it uses
     * the app-private directory. Both toXml and fromXml call this, so a backup written under one
     * storage state is looked for elsewhere under the other.
     */
    private File getFile() {
        File file;
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            // getDir creates the private directory if needed, so no mkdirs call is made on this
            // branch.
            File dir = _context.getDir("dayplan", Context.MODE_PRIVATE);
            file = new File(dir, xmlFileName);

        } else {
            boolean mkdirsFailed = false;
            File backupDirectory = new File(
                    Environment.getExternalStorageDirectory().getAbsoluteFile(),
                    "backup/dayplan");

            if (!backupDirectory.exists()) {
                // mkdirs runs only when the directory is missing, so an existing directory never
                // counts as a failure.
                mkdirsFailed = !backupDirectory.mkdirs();
            }

            // fall back to the storage root when the backup directory could not be created
            if (mkdirsFailed) {
                // Writes straight into the storage root when the backup directory cannot be
                // created.
                file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), xmlFileName);
            } else {
                file = new File(backupDirectory.getAbsoluteFile(), xmlFileName);
            }
        }

        return file;
    }

    /**
     * Does nothing when the backup file does not exist. A file whose targets list is missing or
     * empty is read but not restored, so the current database stays untouched. Read failures, such
     * as a missing required attribute, are shown as a message. An exception from restoreDataToDb
     * also lands here after clearDb has run, and in that case only the rows stored before it
     * remain.
     */
    public void fromXml() {
        File f = getFile();
        if (f.exists()) {
            try {
                // Create the Serializer object
                xmlRootElement received = new Persister().read(xmlRootElement.class, f);
                if ((received != null) && (received.targets != null) && (received.targets.size() != 0)) {
                    restoreDataToDb(received);
                    // Called only after a restore, followed by re-creating the day-validation
                    // alarm against the restored data.
                    BusinessObject.Clear();
                    DayValidateAlarmReceiver.CreateAlarm(_context, true);
                }
            } catch (Exception e) {
                MessageHelper.showMessage(_context, e.getMessage());
                e.printStackTrace();
            }

        }

    }

    /**
     * Starts every list empty so fillDataFromDb can append to it, and so that even an empty
     * database produces a file with all five lists.
     */
    public void toXml() {
        xmlRootElement element = new xmlRootElement();
        element.targets = new ArrayList<xmlTarget>();
        element.units = new ArrayList<xmlUnit>();
        element.templates = new ArrayList<xmlTaskTemplate>();
        element.tasks = new ArrayList<xmlTask>();
        element.histories = new ArrayList<xmlHistory>();
        fillDataFromDb(element);
        File f = getFile();
        try {
            if (f.exists()) {
                // Any previous backup is deleted first, so each export replaces it completely.
                f.delete();
            }
            f.createNewFile();

            // Create the Serializer object
            new Persister().write(element, f);

        } catch (Exception e) {
            MessageHelper.showMessage(_context, e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * True only when storage is mounted read-only.
     */
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        boolean result = false;
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState))
            result = true;
        return result;
    }

    /**
     * True only for a read-write mount; every other state sends getFile to private storage.
     */
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
            result = true;
        return result;
    }

}

/*
 * Drives the task editor through the real activity under Robolectric: a test opens a list page,
 * reaches the editor through the new button or a card's open button, fills the fields with the
 * helpers and saves through the action-bar menu item. It then checks both the template stored in
 * the task manager and the card shown back in the list. The helpers find spinner entries by their
 * label, weekday boxes by the day's short title and stored templates by their target text. Each
 * step that clicks or selects is followed by idle(), so posted work, dialogs and fragment switches
 * have happened before the next assertion.
 */
package info.normenix.dayplan.fragments;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import info.normenix.dayplan.DayPlanTestCase;
import info.normenix.dayplan.MainActivity;
import info.normenix.dayplan.R;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskTemplateObject;

import static info.normenix.dayplan.fragments.TaskListFragmentTest.card;
import static info.normenix.dayplan.fragments.TaskListFragmentTest.open;
import static info.normenix.dayplan.fragments.TaskListFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The task editor: general and reminder tabs, Save and its refusals. */
@Config(qualifiers = "h1000dp")
public class TaskTemplateFragmentTest extends DayPlanTestCase {

    /**
     * Compares each adapter item's toString with the label and selects the first match. It then
     * idles so the selection listener has run, which is how the "Add new…" entry gets its dialog
     * open for addEntry.
     */
    static void select(MainActivity activity, int spinnerId, String label) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        // Reached only when no item matched, so a renamed entry fails the test loudly instead of
        // leaving the old selection standing.
        throw new AssertionError("no " + label);
    }

    /**
     * Sets the text with no idle() after it, because the following select or save idles before
     * anything is checked.
     */
    static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The weekday box labelled with the day's short name. */
    static CheckBox dayBox(MainActivity activity, DayOfWeekObject day) {
        // The short title is the first three letters of the day, for example Monday gives "Mon".
        // Matching boxes by this label means the result does not depend on which id holds which
        // day.
        String name = DayOfWeekObject.getSmallWeekDayByOriginalIndex(day.OriginalIndex).Title;
        // The parent of the time field is the general tab's page, so the search stays inside that
        // page.
        ViewGroup page = (ViewGroup) activity.findViewById(R.id.taskTimeText).getParent();
        for (int id : new int[]{R.id.day_chack_index_1, R.id.day_chack_index_2, R.id.day_chack_index_3,
                R.id.day_chack_index_4, R.id.day_chack_index_5, R.id.day_chack_index_6, R.id.day_chack_index_7})
            if (((CheckBox) page.findViewById(id)).getText().toString().equals(name))
                return (CheckBox) page.findViewById(id);
        throw new AssertionError("no box " + name);
    }

    /**
     * Clicks the menu item through the activity's shadow, then idles so that either the refusal
     * toast or the return to the list has happened before the caller asserts.
     */
    static void save(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
    }

    /**
     * Returns the first template whose target text equals the argument, or null if none does.
     * Calling equals on the argument keeps a template with no target text from throwing.
     */
    static TaskTemplateObject templateOf(String target) {
        for (TaskObject task : taskManager().getAllTemplatesAsTask())
            if (target.equals(task.Template.getTargetText()))
                return task.Template;
        return null;
    }

    /**
     * A new task starts with today checked. The test sets the time to 15:30, adds the next day and
     * sets the target to Reading 12 pages, then turns on a 30-minute repeat on the Reminders tab
     * and saves.
     */
    @Test
    public void newTaskFromTheListIsSavedWithTimeDaysTargetAndReminderAndTheListReturns() {
        MainActivity activity = open(0);
        activity.findViewById(R.id.newImageButton).performClick();
        idle();
        assertEquals("New task", activity.getSupportActionBar().getTitle());
        assertTrue(dayBox(activity, today()).isChecked());

        activity.findViewById(R.id.taskTimeText).performClick();
        idle();
        ((TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateTime(15, 30);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("15:30", ((TextView) activity.findViewById(R.id.taskTimeText)).getText().toString());
        dayBox(activity, today().getNextDay()).setChecked(true);
        select(activity, R.id.taskTargetSpiner, "Reading");
        type(activity, R.id.taskCountEdit, "12");
        select(activity, R.id.taskUnitSpiner, "pages");
        assertEquals("Reading 12 pages", ((TextView) activity.findViewById(R.id.taskTargetDescription)).getText().toString());

        // The tab strip's first child holds one view per tab; the one at index 1 is Reminders,
        // matching page 1 of the pager.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("Reminders", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        ((CheckBox) activity.findViewById(R.id.can_reminder_repeat)).setChecked(true);
        select(activity, R.id.reminder_repeat_spinner, "30 minutes");
        save(activity);

        assertTrue(activity.getCurrentFragment() instanceof TaskListFragment);
        TaskTemplateObject saved = templateOf("Reading");
        assertEquals("15:30", saved.Time);
        assertEquals("Reading 12 pages", saved.getTargetFullText());
        // The two days are today, which is checked by default, and the next day.
        assertEquals(2, saved.DaysOfWeek.size());
        assertTrue(saved.DaysOfWeek.containsAll(Arrays.asList(today().OriginalIndex, today().getNextDay().OriginalIndex)));
        assertTrue(saved.ExistReminder && saved.ExistRepeat);
        assertEquals(30, saved.ReminderRepeatMinutes);
        assertEquals("15:30", text(card(activity, "Reading 12 pages"), R.id.list_item_task_cards_time));
        // The next day now lists two tasks, which the message names as the existing Push-ups and
        // the new Reading.
        assertEquals("Push-ups and Reading", 2, taskManager().getTasksBy(today().getNextDay()).size());
    }

    /**
     * Each refusal is triggered in turn, in the order Save checks them: the count, the weekdays,
     * the free text, then the target. The editor stays open after each one.
     */
    @Test
    public void saveRefusesEachEmptyFieldWithItsMessageAndKeepsTheEditor() {
        MainActivity activity = open(1);
        save(activity);
        // Nothing has been typed yet, so the count check fires first.
        assertEquals("Enter a count greater than zero.", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.taskCountEdit, "3");
        // With a count of 3, unchecking today is enough to leave no days, so today was the only
        // day set.
        dayBox(activity, today()).setChecked(false);
        save(activity);
        assertEquals("Не заданы дни недели выполнения задачи", ShadowToast.getTextOfLatestToast());

        dayBox(activity, today()).setChecked(true);
        // The switch turns the editor to free-text mode, where the empty text is refused.
        activity.findViewById(R.id.task_type_switch).performClick();
        save(activity);
        assertEquals("Введите текст задачи или установите цель", ShadowToast.getTextOfLatestToast());

        // While the "add" dialog is still open, the spinner stands on its entry: no target.
        activity.findViewById(R.id.task_type_switch).performClick();
        select(activity, R.id.taskTargetSpiner, "Add new…");
        save(activity);
        assertEquals("Не задана цель", ShadowToast.getTextOfLatestToast());
        // Cancelling the add dialog leaves the editor showing, and the template count is still 2,
        // so none of the refused saves stored anything.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.getCurrentFragment() instanceof TaskTemplateFragment);
        assertEquals(2, taskManager().getAllTemplatesAsTask().size());

        // The switch goes back to text mode. With text typed, Save succeeds and the card reads "No
        // target".
        activity.findViewById(R.id.task_type_switch).performClick();
        type(activity, R.id.taskTextText, "Call mother");
        save(activity);
        assertTrue(activity.getCurrentFragment() instanceof TaskListFragment);
        assertEquals("No target", text(card(activity, "Call mother"), R.id.list_item_task_cards_text));
    }

    /** Picks the spinner's "add" entry and answers its dialog with the name. */
    static void addEntry(MainActivity activity, int spinnerId, String title, String name) {
        select(activity, spinnerId, "Add new…");
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Opening a card edits that card's template; the title is "Task " with a trailing space.
     * Adding a name that already exists, with a different case or a leading space, only selects
     * it. Adding new names creates and selects them, and Save keeps the template's Id.
     */
    @Test
    public void cardOpenEditsItsTemplateAndTheAddEntriesStoreANewTargetAndUnit() throws Exception {
        // Saves a template that shows as "Reading 5 pages" with a 15:00 time on its card, as the
        // later assertions show.
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 5);
        MainActivity activity = open(0);
        card(activity, "Reading 5 pages").findViewById(R.id.list_item_task_open).performClick();
        idle();
        assertEquals("Task ", activity.getSupportActionBar().getTitle());
        assertEquals("5", ((TextView) activity.findViewById(R.id.taskCountEdit)).getText().toString());

        Spinner targets = (Spinner) activity.findViewById(R.id.taskTargetSpiner);
        Spinner units = (Spinner) activity.findViewById(R.id.taskUnitSpiner);
        // The counts are taken first so the test can prove that adding a known name does not grow
        // either list.
        int targetCount = targets.getCount(), unitCount = units.getCount();
        addEntry(activity, R.id.taskTargetSpiner, "Target name", " reading");
        addEntry(activity, R.id.taskUnitSpiner, "Unit name", "Pages");
        // " reading" matched the existing "Reading" and "Pages" matched "pages", so the match
        // ignores case and surrounding spaces.
        assertEquals("a known name is no new entry", targetCount, targets.getCount());
        assertEquals(unitCount, units.getCount());
        assertEquals("Reading", targets.getSelectedItem().toString());
        assertEquals("pages", units.getSelectedItem().toString());

        addEntry(activity, R.id.taskTargetSpiner, "Target name", "Chess");
        addEntry(activity, R.id.taskUnitSpiner, "Unit name", "games");
        assertEquals("Chess", targets.getSelectedItem().toString());
        assertEquals("games", units.getSelectedItem().toString());
        save(activity);

        assertTrue(activity.getCurrentFragment() instanceof TaskListFragment);
        // The same Id shows that the edit updated the opened template rather than storing a new
        // one.
        assertEquals(reading.Id, templateOf("Chess").Id);
        assertEquals("Chess 5 games", templateOf("Chess").getTargetFullText());
        assertEquals("15:00", text(card(activity, "Chess 5 games"), R.id.list_item_task_cards_time));
    }
}

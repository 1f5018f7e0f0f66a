/*
 * Drives the day's task list and the templates list through MainActivity under Robolectric. Drawer
 * entries are opened by position, and cards are read either by binding rows fresh from the adapter
 * or from the views actually laid out. The tests check each card's texts and icon, the pulse of an
 * expired card, the day picker, day changes by swipe, and opening, editing and removing templates.
 * The main looper and choreographer are advanced by hand so that animations and fragment changes
 * can be observed at set points.
 */
package info.normenix.dayplan.fragments;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import info.normenix.dayplan.DayPlanTestCase;
import info.normenix.dayplan.MainActivity;
import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskTemplateObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task list of a day (drawer entry "Tasks") and the templates list (entry "Templates"). A tall
 * screen shows every card and leaves an empty part of the list below them for swipes.
 */
@Config(qualifiers = "h1000dp")
public class TaskListFragmentTest extends DayPlanTestCase {

    /** Starts the app and opens a drawer entry (0 Tasks, 1 New task, 3 Templates) below its header. */
    static MainActivity open(int entry) {
        MainActivity activity = startMain();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, entry + 1, 0);
        // Lets the fragment switch and list fill finish before any view is read.
        idle();
        return activity;
    }

    static ListView cards(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Binds every adapter row with no recycled view, so rows that are not laid out are counted
     * too.
     */
    static List<String> titles(MainActivity activity) {
        ListView list = cards(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.list_item_task_cards_title));
        return titles;
    }

    /** The shown card whose title is the given one. */
    static View card(MainActivity activity, String title) {
        ListView list = cards(activity);
        // Searches only the children currently laid out, so a card must be on screen to be found.
        // The error lists all titles to help diagnose a failure.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.list_item_task_cards_title).equals(title))
                return list.getChildAt(i);
        throw new AssertionError("no card " + title + " in " + titles(activity));
    }

    /** Whether the card, bound anew as when it scrolls into view, shows its Open/Remove panel. */
    static boolean opened(MainActivity activity, String title) {
        ListView list = cards(activity);
        // A fresh binding shows the panel state kept by the adapter rather than the state of an
        // older view.
        View card = list.getAdapter().getView(titles(activity).indexOf(title), null, list);
        return card.findViewById(R.id.l_task_card).getVisibility() == View.VISIBLE;
    }

    static String dateOf(DayOfWeekObject day) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        // Setting DAY_OF_WEEK keeps the current week of a US calendar, so the date is that
        // weekday's date in this week.
        calendar.set(Calendar.DAY_OF_WEEK, day.OriginalIndex);
        return new SimpleDateFormat("dd MMMM yyyy", Locale.US).format(calendar.getTime());
    }

    static String dateShown(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.currentDateText)).getText().toString();
    }

    static String dayShown(MainActivity activity) {
        // The title shown in the header row of the day picker.
        return text(activity.findViewById(R.id.list_category_view), R.id.textTitle);
    }

    @Test
    public void todaysCardsShowStatusIconTitleTagsTextTimeAndDays() throws Exception {
        // Saves a 15:00 Reading template with a count of 5 for today only.
        saveTargetTemplate(15, 0, 5);
        MainActivity activity = open(0);

        assertEquals("Tasks", activity.getSupportActionBar().getTitle());
        assertEquals(dateOf(today()), dateShown(activity));
        assertEquals(today().Title, dayShown(activity));
        View reading = card(activity, "Reading 5 pages");
        assertEquals("New", text(reading, R.id.list_item_task_cards_tags));
        assertEquals("Task with a target", text(reading, R.id.list_item_task_cards_text));
        assertEquals("15:00", text(reading, R.id.list_item_task_cards_time));
        // A template saved for one day shows that day's short name.
        assertEquals(DayOfWeekObject.getSmallWeekDayByOriginalIndex(today().OriginalIndex).Title,
                text(reading, R.id.list_item_task_cards_days));
        assertEquals(R.drawable.icon_new, icon(reading));
        View pushUps = card(activity, "Push-ups 200 times");
        assertEquals("Not done", text(pushUps, R.id.list_item_task_cards_tags));
        assertEquals("09:00", text(pushUps, R.id.list_item_task_cards_time));
        assertEquals("Every day", text(pushUps, R.id.list_item_task_cards_days));
        assertEquals(R.drawable.icon_bad, icon(pushUps));
    }

    static int icon(View card) {
        // Robolectric records the resource a drawable was created from, so the icon is compared by
        // resource id.
        return shadowOf(((ImageView) card.findViewById(R.id.list_item_task_image)).getDrawable()).getCreatedFromResId();
    }

    /** Whether the view's text colour changes within three frames 100 ms apart. */
    static boolean pulses(TextView view) {
        // Compares only the first and last colour of the 300 ms that the three 100 ms steps
        // advance the main looper.
        int before = view.getCurrentTextColor();
        for (int frame = 0; frame < 3; frame++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view.getCurrentTextColor() != before;
    }

    @Test
    public void anExpiredCardPulsesOnlyUntilTheListIsRefilledOrLeft() throws Exception {
        TaskObject late = TaskObject.CreateNew();
        // The template belongs to tomorrow, so today's list shows only this stored task, created a
        // minute ago and so already expired.
        late.Template = saveTargetTemplate(15, 0, 5, today().getNextDay().OriginalIndex);
        late.DayOfWeek = today();
        late.DateCreated.add(Calendar.MINUTE, -1);
        BusinessObject.get_instance(null).getTaskRepository().put(RuntimeEnvironment.getApplication(), late);
        MainActivity activity = open(0);
        // Frames now run only as the clock moves, and not through the whole animation at once.
        ShadowChoreographer.setPaused(true);
        TextView title = null;
        for (int refill = 0; refill < 2; refill++) {
            ((TaskListFragment) activity.getCurrentFragment()).UpdateControls();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (title != null)
                assertFalse("the card replaced by the refilled list", pulses(title));
            title = (TextView) card(activity, "Reading 5 pages").findViewById(R.id.list_item_task_cards_title);
            assertTrue(pulses(title));
        }
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.getCurrentFragment() instanceof StatisticFragment);
        // After leaving for Statistics, the last card found must stop changing colour.
        assertFalse("the card of the list left for Statistics", pulses(title));
    }

    @Test
    public void dayPickerExpandsToTheWeekdaysPicksOneAndTodayReturns() {
        MainActivity activity = open(0);
        ExpandableListView picker = (ExpandableListView) activity.findViewById(R.id.list_category_view);
        DayOfWeekObject running = today().getNextDay().getNextDay();

        // Child 0 is the picker's header. Expanding it lays out that header plus seven weekday
        // rows.
        picker.getChildAt(0).performClick();
        idle();
        assertTrue(picker.isGroupExpanded(0));
        assertEquals(1 + 7, picker.getChildCount());
        // Weekday rows follow the header, so a day's row sits at 1 + its Index.
        View child = picker.getChildAt(1 + running.Index);
        assertEquals(running.Title, text(child, R.id.textTitle));
        picker.performItemClick(child, 1 + running.Index, running.Index);
        idle();
        // Choosing a day collapses the picker and shows that day's date and tasks; Running is
        // planned two days from today.
        assertFalse(picker.isGroupExpanded(0));
        assertEquals(running.Title, dayShown(activity));
        assertEquals(dateOf(running), dateShown(activity));
        assertTrue(titles(activity).contains("Running 1 km"));

        // The today title in the header goes back to today's list, so Running disappears again.
        picker.getChildAt(0).findViewById(R.id.textTodayTitle).performClick();
        idle();
        assertEquals(today().Title, dayShown(activity));
        assertEquals(dateOf(today()), dateShown(activity));
        assertFalse(titles(activity).contains("Running 1 km"));
    }

    /** A finger moving 200 px across the empty part of the list below the cards within 60 ms. */
    static void fling(ListView list, int dx) {
        // Starts dx/2 left of centre so the move is centred, 20 px above the list bottom, in the
        // empty part below the cards.
        float x = list.getWidth() / 2f - dx / 2f, y = list.getHeight() - 20;
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Events go out 20 ms apart, and x moves dx/3 per step, so the finger covers dx in 60
            // ms: dx = -200 ends 200 px to the left.
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, actions[i], x + dx * i / 3f, y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    @Test
    public void swipeOnTheTaskListMovesOneDayForwardOrBack() {
        MainActivity activity = open(0);
        ListView list = cards(activity);

        // A leftward swipe moves one day forward.
        fling(list, -200);
        assertEquals(today().getNextDay().Title, dayShown(activity));
        fling(list, -200);
        assertEquals(today().getNextDay().getNextDay().Title, dayShown(activity));
        assertTrue(titles(activity).contains("Running 1 km"));
        // Three rightward swipes from today + 2 days lead to the day before today.
        fling(list, 200);
        fling(list, 200);
        fling(list, 200);
        assertEquals(today().getPrevDay().Title, dayShown(activity));
        assertFalse(titles(activity).contains("Running 1 km"));
        fling(list, 0); // a tap is no swipe
        assertEquals(today().getPrevDay().Title, dayShown(activity));
    }

    @Test
    public void templatesListShowsEveryTemplateAndOpenEditsIt() throws Exception {
        saveTargetTemplate(15, 0, 5);
        MainActivity activity = open(3);
        assertEquals("Templates", activity.getSupportActionBar().getTitle());
        // The saved Reading template plus the two already present make three cards.
        assertEquals(3, titles(activity).size());
        View running = card(activity, "Running 1 km");
        assertEquals("Template", text(running, R.id.list_item_task_cards_tags));
        assertEquals("16:00", text(running, R.id.list_item_task_cards_time));
        assertEquals(R.drawable.templates, icon(running));

        card(activity, "Reading 5 pages").performClick();
        idle();
        assertTrue(opened(activity, "Reading 5 pages"));
        assertFalse(opened(activity, "Running 1 km"));
        card(activity, "Running 1 km").performClick();
        idle();
        assertTrue(opened(activity, "Running 1 km"));
        // Clicking a card opens its panel, and opening one closes the other.
        assertFalse(opened(activity, "Reading 5 pages")); // one open card at a time
        running = card(activity, "Running 1 km");
        running.findViewById(R.id.list_item_task_open).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof TaskTemplateFragment);
        // Open shows the template's editor filled with its count and time.
        assertEquals("1", ((TextView) activity.findViewById(R.id.taskCountEdit)).getText().toString());
        assertEquals("16:00", ((TextView) activity.findViewById(R.id.taskTimeText)).getText().toString());
        ((TextView) activity.findViewById(R.id.taskCountEdit)).setText("3");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Saving with a count of 3 goes back to the templates list.
        idle();

        assertEquals("Templates", activity.getSupportActionBar().getTitle());
        assertTrue(titles(activity).contains("Running 3 km"));
        // The edit renames the Running card and still leaves three templates, so no new template
        // is added.
        assertEquals(3, titles(activity).size());
    }

    @Test
    public void removeOnATemplateCardDeletesItAndItsTasksOnlyAfterYes() throws Exception {
        TaskTemplateObject reading = saveTargetTemplate(15, 0, 5);
        MainActivity activity = open(3);

        card(activity, "Reading 5 pages").findViewById(R.id.list_item_task_remove).performClick();
        // No keeps both the card and its single stored task.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(titles(activity).contains("Reading 5 pages"));
        assertEquals(1, BusinessObject.get_instance(activity).getTaskRepository().getCountByTemplate(activity, reading.Id));

        card(activity, "Reading 5 pages").findViewById(R.id.list_item_task_remove).performClick();
        // Yes removes the card, the template and every task made from it.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, titles(activity).size());
        assertFalse(titles(activity).contains("Reading 5 pages"));
        for (TaskObject task : taskManager().getAllTemplatesAsTask())
            assertTrue(task.Template.Id != reading.Id);
        assertEquals(0, BusinessObject.get_instance(activity).getTaskRepository().getCountByTemplate(activity, reading.Id));
    }
}

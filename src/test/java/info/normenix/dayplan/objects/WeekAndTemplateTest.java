/*
 * Tests template and weekday model logic and Converter with no UI: the order of the week under the
 * test locale, parsing of the day string, the display texts, a Bundle-through-Parcel round trip,
 * and the parsing of numbers, times and dates. fields() flattens every stored field into one
 * string, so two templates compare with a single equality. readingTemplate() builds a fully set
 * template that the text and parcel tests share.
 */
package info.normenix.dayplan.objects;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import info.normenix.dayplan.DayPlanTestCase;
import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.utils.Converter;

import static org.junit.Assert.assertEquals;

public class WeekAndTemplateTest extends DayPlanTestCase {

    /** Every stored field of a template in one line, to compare two templates. */
    public static String fields(TaskTemplateObject t) {
        // Target and Unit print as the Id followed directly by the Title, or "-" when null. Each
        // flag is joined to its minutes, so a repeat of 30 reads "true30".
        return t.Id + " " + t.Text + " " + t.Time + " [" + t.getDaysInString() + "] " + t.ExistTarget
                + " " + (t.Target == null ? "-" : t.Target.Id + t.Target.Title) + " "
                + (t.Unit == null ? "-" : t.Unit.Id + t.Unit.Title) + " " + t.Count + " " + t.IsRemoved
                + " " + t.ExistReminder + t.ReminderMinutes + " " + t.ExistRepeat + t.ReminderRepeatMinutes
                + " " + t.ExistReminderEnd + t.ReminderEndMinutes;
    }

    /** Reading 30 pages at 07:45 on Monday and Wednesday, with every reminder setting on. */
    public static TaskTemplateObject readingTemplate() {
        // Target and Unit are looked up by title from the business object's lists, so they carry
        // real Ids for fields() to compare.
        BusinessObject business = BusinessObject.get_instance(RuntimeEnvironment.getApplication());
        TaskTemplateObject t = TaskTemplateObject.CreateNew();
        t.Text = "note";
        t.Target = business.getTargets().getBy("Reading");
        t.Unit = business.getUnits().getBy("pages");
        t.Count = 30;
        // Stored as "07:45", which getTargetFullText shows once both target and text are gone.
        t.setTimeFrom(7, 45);
        // Days are Calendar day numbers with SUNDAY as 1, so 2 and 4 are Monday and Wednesday and
        // display as "Mon, Wed".
        t.DaysOfWeek = new ArrayList<>(Arrays.asList(2, 4));
        t.ReminderMinutes = 15;
        t.ExistRepeat = true;
        t.ReminderRepeatMinutes = 30;
        t.ExistReminderEnd = true;
        t.ReminderEndMinutes = 60;
        return t;
    }

    /**
     * In the test locale the week starts on Sunday. Index runs from 0 to 6 and OriginalIndex from
     * Calendar.SUNDAY onward; the next day after Saturday wraps to Sunday, and the day before
     * Sunday wraps to Saturday.
     */
    @Test
    public void weekFollowsTheLocaleFromSundayToSaturdayAndNextAndPrevWrap() {
        String[] names = "Sunday Monday Tuesday Wednesday Thursday Friday Saturday".split(" ");
        ArrayList<DayOfWeekObject> days = DayOfWeekObject.getWeekDays();
        ArrayList<DayOfWeekObject> small = DayOfWeekObject.getSmallWeekDays();
        assertEquals(7, days.size());
        assertEquals(7, small.size());
        for (int i = 0; i < 7; i++) {
            DayOfWeekObject day = days.get(i);
            assertEquals(i, day.Index);
            assertEquals(Calendar.SUNDAY + i, day.OriginalIndex);
            assertEquals(names[i], day.Title);
            assertEquals(i == 0, day.IsFirstWeekDay);
            assertEquals(i == 6, day.IsLastWeekDay);
            assertEquals(Calendar.SUNDAY + i, small.get(i).OriginalIndex);
            assertEquals(names[i].substring(0, 3), small.get(i).Title);
            assertEquals(i == 6, small.get(i).IsLastWeekDay);
            assertEquals(i == 6 ? Calendar.SUNDAY : day.OriginalIndex + 1, day.getNextDay().OriginalIndex);
            assertEquals(i == 0 ? Calendar.SATURDAY : day.OriginalIndex - 1, day.getPrevDay().OriginalIndex);
        }
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), today().OriginalIndex);
    }

    @Test
    public void daysStringRoundTripsAndDropsEmptyAndNonPositiveEntries() {
        TaskTemplateObject t = new TaskTemplateObject();
        t.DaysOfWeek = new ArrayList<>(Arrays.asList(1, 3, 5));
        assertEquals("1,3,5", t.getDaysInString());
        TaskTemplateObject back = new TaskTemplateObject();
        back.setDaysFromString(t.getDaysInString());
        assertEquals(t.DaysOfWeek, back.DaysOfWeek);
        // Empty pieces, zero, negative and non-numeric entries are dropped, and " 7" is trimmed,
        // which leaves [2, 7].
        back.setDaysFromString("2,,0, -1,x, 7");
        assertEquals(Arrays.asList(2, 7), back.DaysOfWeek);
        // An empty string leaves the previous list as it was rather than clearing it.
        back.setDaysFromString("");
        assertEquals(Arrays.asList(2, 7), back.DaysOfWeek);
    }

    /**
     * With a target, the text is target, count and unit. Without a target it is the Text, and when
     * that is empty too it is the time.
     */
    @Test
    public void textsNameTargetCountUnitOrTheTextAndTheDays() {
        TaskTemplateObject t = readingTemplate();
        assertEquals("Reading 30 pages", t.getTargetFullText());
        assertEquals("Mon, Wed", t.getDaysOfWeekText());
        t.ExistTarget = false;
        assertEquals("note", t.getTargetFullText());
        t.Text = "";
        assertEquals("07:45", t.getTargetFullText());
        // Names follow list order, so Friday comes before Sunday, and 9, which is outside 1 to 7,
        // gives no name.
        t.DaysOfWeek = new ArrayList<>(Arrays.asList(6, 9, 1));
        assertEquals("Fri, Sun", t.getDaysOfWeekText());
        // All seven days collapse to the allDays string.
        t.DaysOfWeek = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.allDays), t.getDaysOfWeekText());
    }

    @Test
    public void savedStateComesBackWholeThroughAParcel() {
        TaskTemplateObject t = readingTemplate();
        t.Id = 42;
        // The creation date is moved back three days, so a freshly defaulted date in the copy
        // cannot match by chance.
        t.DateCreated.add(Calendar.DAY_OF_MONTH, -3);
        Bundle out = new Bundle();
        // The state goes through a real Parcel, so only values that survive parcelling come back;
        // fields() then compares every field at once.
        t.SaveState(out);
        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The template's class loader lets any Parcelable of the app's in the bundle be recreated.
        Bundle in = parcel.readBundle(TaskTemplateObject.class.getClassLoader());
        parcel.recycle();
        TaskTemplateObject back = new TaskTemplateObject();
        back.LoadState(in);
        assertEquals(fields(t), fields(back));
        assertEquals(t.DateCreated.getTimeInMillis(), back.DateCreated.getTimeInMillis());
    }

    @Test
    public void converterReadsNumbersTimesAndDates() throws Exception {
        // Spaces inside the number are removed, so " 1 200 " reads as 1200. Text with a trailing
        // letter, or null, gives the default.
        assertEquals(1200, Converter.parseInt(" 1 200 ", 0));
        assertEquals(7, Converter.parseInt("12a", 7));
        assertEquals(7, Converter.parseInt(null, 7));
        // A comma is accepted as the decimal mark, so "2,5" reads as 2.5.
        assertEquals(2.5, Converter.parseDouble("2,5", 0), 0);
        assertEquals(1200.75, Converter.parseDouble(" 1 200.75 ", 0), 0);
        assertEquals(-1, Converter.parseDouble("abc", -1), 0);
        // Hour and minute come from the string, and seconds and milliseconds are set to zero.
        Calendar time = Converter.parseTimeToCalendar(Calendar.getInstance(), "07:30");
        assertEquals("7:30:0.0", time.get(Calendar.HOUR_OF_DAY) + ":" + time.get(Calendar.MINUTE) + ":"
                + time.get(Calendar.SECOND) + "." + time.get(Calendar.MILLISECOND));
        // Both parts are padded to two digits, so 7 and 5 give "07:05".
        assertEquals("07:05", Converter.parsToTimeString(7, 5));
        assertEquals("23:40", Converter.parsToTimeString(23, 40));
        assertEquals("07:30", Converter.parsToTimeString(time));
        assertEquals(Instant.parse("2016-03-01T10:00:00Z"), Converter.parseDate("2016-03-01T10:00:00Z").toInstant());
        // The offset is applied: 10:00 at +02:00 is 08:00 UTC.
        assertEquals(Instant.parse("2016-03-01T08:00:00Z"), Converter.parseDate("2016-03-01T10:00:00+02:00").toInstant());
    }
}

/*
 * Robolectric tests of SettingsActivity. Values already in default shared preferences must show in
 * the preferences, taps must change them in a way AppPreferences reads back, and the donate entry
 * must end in a purchase error toast. The click helper finds a preference's row in the list
 * adapter and clicks it, and the test fails when the preference has no row.
 */
package info.normenix.dayplan;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import info.normenix.dayplan.core.AppPreferences;

import static org.junit.Assert.*;

public class SettingsActivityTest extends DayPlanTestCase {

    private static SettingsActivity startSettings() {
        // setup() takes the activity through its lifecycle up to resumed, so the preference list
        // exists before the test looks it up.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Taps the row of the preference on the settings screen. */
    private static void click(SettingsActivity activity, Preference preference) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                idle();
                return;
            }
        fail("no row for " + preference.getKey());
    }

    @Test
    public void preferencesShowTheStoredValuesAndStoreChanges() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() stores the values at once, before the activity that reads them is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("alarm_time_end", "21:30").putBoolean("alarm_disable", true).commit();
        SettingsActivity activity = startSettings();
        EditTextPreference end = (EditTextPreference) activity.findPreference("alarm_time_end");
        CheckBoxPreference disable = (CheckBoxPreference) activity.findPreference("alarm_disable");
        assertEquals("21:30", end.getText());
        assertTrue(disable.isChecked());
        // alarm_disable works the other way round from GetAlarmEnable: true in the checkbox means
        // alarms are off.
        assertFalse(AppPreferences.GetAlarmEnable(app));

        click(activity, disable);
        assertFalse(disable.isChecked());
        assertTrue(AppPreferences.GetAlarmEnable(app));

        // Tapping the EditTextPreference opens its dialog, and the text typed into its EditText is
        // stored only once the positive button is pressed.
        click(activity, end);
        end.getEditText().setText("20:00");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("20:00", end.getText());
        assertEquals("20:00", AppPreferences.GetAlarmEndTimeInterval(app));
    }

    @Test
    public void donateEndsWithThePurchaseError() {
        SettingsActivity activity = startSettings();
        click(activity, activity.findPreference("donat_category_key"));
        String toast = ShadowToast.getTextOfLatestToast();
        assertNotNull(toast);
        // contains() is used, so the toast passes with any text around "Error purchasing".
        assertTrue(toast, toast.contains("Error purchasing"));
    }
}

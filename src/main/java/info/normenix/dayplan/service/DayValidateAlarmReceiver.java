/*
 * Drives a once-a-day validation cycle. CreateAlarm optionally cancels the pending validation
 * alarm, runs task validation and log purging at once, then schedules a one-shot alarm for the
 * next local midnight. When that alarm fires, onReceive either repeats the whole cycle with a
 * cancel first, or only rebuilds task alarms without scheduling another run. Scheduling enables
 * AutoStartServiceReceiver and cancelling disables it, so the boot receiver's state follows the
 * validation alarm.
 */
package info.normenix.dayplan.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import info.normenix.dayplan.core.AppPreferences;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.data.LoggerRepository;
import info.normenix.dayplan.utils.Converter;

import java.util.Calendar;

public class DayValidateAlarmReceiver extends WakefulBroadcastReceiver
{
    public static void CreateAlarm(Context context, boolean needCancel) {
        try {
            DayValidateAlarmReceiver alarmValidate = new DayValidateAlarmReceiver();

            // Order matters: cancelAlarm disables the boot receiver and setAlarm enables it again.
            // Cancelling after scheduling would leave neither the alarm nor the receiver active.
            if (needCancel)
                alarmValidate.cancelAlarm(context);

            alarmValidate.execute(context);
            alarmValidate.setAlarm(context);
        } catch (Exception ex) {
            LogTo.debug(context, "AlarmValidate.CreateAlarm Exception - " + ex.toString());
        }
    }

    //region Private Methods
    private void cancelAlarm(Context context) {
        Log.d("ALARM", "Remove AlarmValidate");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent broadCastIntent = new Intent(context, DayValidateAlarmReceiver.class);

        // Request code 0 with this component matches the PendingIntent from setAlarm. It does not
        // clash with DayAlarmReceiver's code 0 because the target class differs.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadCastIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(pendingIntent);

        ComponentName receiver = new ComponentName(context, AutoStartServiceReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Validation, log purge and marking the day validated run in that order. An exception skips
     * the remaining steps, so the validated flag is set only when both earlier steps succeed.
     */
    private void execute(Context context) {
        try {
            BusinessObject.get_instance(context).getTaskManager().
                    validateTasks();

            LoggerRepository.get_instance().purge(context);

            AppPreferences.setValidated(context);
            LogTo.debug(context, "Tasks is Validated from AlarmValidate");
        }
        catch (Exception ex) {
            LogTo.debug(context, "Tasks NOT Validated from AlarmValidate. Exception - " + ex.toString());
        }
    }

    private void setAlarm(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Example: called at 14:30 on the 5th, the date moves to the 6th and the fields below
        // reset it to 00:00:00.000. Month and year roll over as needed.
        cal.add(Calendar.DAY_OF_MONTH, 1);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Intent allarmIntent = new Intent(context, DayValidateAlarmReceiver.class);

        Log.d("ALARM", "Create AlarmValidate to date = " + Converter.formatDate(cal.getTime()));

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, allarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // set is one-shot, so the following midnight alarm exists only because onReceive calls
        // CreateAlarm again.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), alarmPendingIntent);

        ComponentName receiver = new ComponentName(context, AutoStartServiceReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
    //endregion

    @Override
    public void onReceive(Context context, Intent alarmIntent)
    {
        LogTo.debug(context, "AlarmValidate сработал");

        // The else branch schedules no further validation alarm, so the daily cycle stops until
        // CreateAlarm runs again.
        if (AppPreferences.canValidateOnStart(context.getApplicationContext()))
            CreateAlarm(context, true);
        else
            BusinessObject.get_instance(context).getTaskManager().
                    reCreateAlarms();
    }
}

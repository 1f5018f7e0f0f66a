/*
 * Runs when the device finishes booting. If the preference allows validation on start, it
 * schedules the daily validation alarm without cancelling first. Otherwise it asks the task
 * manager to rebuild the task alarms.
 */
package info.normenix.dayplan.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import info.normenix.dayplan.core.AppPreferences;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.LogTo;

public class AutoStartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            LogTo.debug(context, "Запущен сервис Авто-Старта на загрузке системы");

            // CreateAlarm validates tasks at once and schedules the next midnight run, while the
            // other branch only rebuilds task alarms.
            if (AppPreferences.canValidateOnStart(context.getApplicationContext()))
                DayValidateAlarmReceiver.CreateAlarm(context, false);
            else
                BusinessObject.get_instance(context).getTaskManager().
                        reCreateAlarms();
        }
    }
}

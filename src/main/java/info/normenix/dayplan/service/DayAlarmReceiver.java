/*
 * Schedules, cancels and handles reminder alarms for single tasks. The static helpers create a
 * throwaway instance and call setAlarm, cancelAlarm or cancelAllAlarm. Each task's alarm is a
 * broadcast PendingIntent back to this receiver, with the task id as request code, so cancelling
 * can rebuild the same PendingIntent from the id alone. When an alarm fires, onReceive reloads the
 * task and resets the next alarm time of started repeating tasks. If alarms are enabled, it posts
 * an ongoing notification tagged "DayPlan" under the task id and briefly wakes the screen.
 */
package info.normenix.dayplan.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.WakefulBroadcastReceiver;

import info.normenix.dayplan.AlarmActivity;
import info.normenix.dayplan.R;
import info.normenix.dayplan.core.AppPreferences;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.utils.Converter;

import java.util.Calendar;

public class DayAlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * These extra keys are shared by the alarm broadcast and the AlarmActivity launch intent. They
     * carry the task id and the scheduled trigger time in epoch milliseconds.
     */
    public static String Intent_Alarm_TaskId = "taskId";
    public static String Intent_Alarm_TaskTime = "taskTime";

    //region Public Methods
    public static void cancelAllAlarms(Context context) {
        // A null context is ignored. Otherwise all of the app's notifications and every stored
        // task's alarm are cancelled.
        if (context != null) {
            DayAlarmReceiver alarm = new DayAlarmReceiver();
            alarm.cancelAllAlarm(context);
        }
    }

    public static void cancelTaskAlarm(Context context, TaskObject taskObject) {
        if (context != null && taskObject != null) {
            DayAlarmReceiver alarm = new DayAlarmReceiver();

            alarm.cancelAlarm(context, taskObject.Id);
        }
    }

    /**
     * Always cancels the existing alarm first. It re-arms only a task that is not removed, is
     * neither Completed nor NotCompleted, and was created today, and whose next alarm time (or
     * creation time when none is set) is still in the future.
     */
    public static void reCreateAlarmToTask(Context context, TaskObject taskObject) {
        if (context != null && taskObject != null) {
            DayAlarmReceiver alarm = new DayAlarmReceiver();
            alarm.cancelAlarm(context, taskObject.Id);

            boolean needCreate = false;
            Calendar today = BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime();

            // Calendar.DATE is the day-of-month field, so only that number is compared here, not
            // the month or year.
            if (!taskObject.IsRemoved
                && taskObject.Status != TaskStatus.Completed
                && taskObject.Status != TaskStatus.NotCompleted
                && taskObject.DateCreated.get(Calendar.DATE) == today.get(Calendar.DATE)) {
                // Example: at 10:00, a DateNextAlarm of 10:30 sets needCreate, while 09:45 leaves
                // it false even if DateCreated is later. DateCreated is consulted only when
                // DateNextAlarm is null.
                if (taskObject.DateNextAlarm != null) {
                    if (taskObject.DateNextAlarm.getTime().getTime() > today.getTime().getTime())
                        needCreate = true;
                } else {
                    if (taskObject.DateCreated.getTime().getTime() > today.getTime().getTime())
                        needCreate = true;
                }
            }

            if (needCreate)
                alarm.setAlarm(context, taskObject);
        }
    }
    //endregion

    public void cancelAlarm(Context context, long taskId) {
        if (taskId != 0) { // имеет смысл делать cancel только если id случайно не =0
            LogTo.debug(context, "Отменен Alarm для задачи id=" + taskId);
            // The notification is cancelled together with the schedule, so an ongoing reminder
            // that already fired also disappears.
            cancelNotification(context, taskId);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent broadCastIntent = new Intent(context, DayAlarmReceiver.class);

            // PendingIntent matching ignores extras, so this bare intent with the same component
            // and request code finds the one built in setAlarm. The request code keeps only the
            // low 32 bits of the id. FLAG_CANCEL_CURRENT also invalidates the existing
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) taskId,
                    broadCastIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            alarmManager.cancel(pendingIntent);
        }
    }

    public void cancelAllAlarm(Context context) {
        LogTo.debug(context, "Отменены все Alarm");

        cancelAllNotification(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent broadCastIntent = new Intent(context, DayAlarmReceiver.class);

        // Targets only the PendingIntent with request code 0; task alarms use their own ids as
        // request codes, so each stored task's alarm is cancelled below.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadCastIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(pendingIntent);
        // Each stored task goes through cancelAlarm, which cancels its notification and alarm
        // individually. Tasks whose id is 0 are skipped there.
        for (TaskObject taskItem : BusinessObject.get_instance(context).getTaskRepository().getAll(context))
            cancelAlarm(context, taskItem.Id);
    }

    public void cancelAllNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public void cancelNotification(Context context, long taskId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and int id must equal those passed to notify in onReceive for this call to
        // remove that notification.
        notificationManager.cancel("DayPlan", (int) taskId);
    }

    @Override
    public void onReceive(Context context, Intent alarmIntent)
    {
        // Both values stay 0 when the intent or its extras are missing. An id of 0 or less makes
        // the whole method do nothing.
        long taskId = 0;
        long taskTime = 0;

        if (alarmIntent != null && alarmIntent.hasExtra(Intent_Alarm_TaskId))
            taskId = alarmIntent.getLongExtra(Intent_Alarm_TaskId, 0);

        if (alarmIntent != null && alarmIntent.hasExtra(Intent_Alarm_TaskTime))
            taskTime = alarmIntent.getLongExtra(Intent_Alarm_TaskTime, 0);

        if (taskId > 0) {
            TaskObject taskObject =
                    BusinessObject.get_instance(context).getTaskManager().getTaskById(taskId);

            // An alarm whose task no longer exists would keep repeating. Cancelling it here stops
            // further deliveries.
            if (taskObject == null) {
                LogTo.debug(context, "Alarm сработал но задача не найдена с id= " +
                        String.valueOf(taskId));

                cancelAlarm(context, taskId);
            } else {
                LogTo.debug(context, "Alarm сработал для: " + taskObject.toString());

                // DateNextAlarm is set to the current time before the task manager updates it.
                // Other statuses and tasks that don't repeat keep their stored value.
                if (taskObject.Status == TaskStatus.Started && taskObject.IsRepeatTask())
                {
                    taskObject.DateNextAlarm = BusinessObject.get_instance(context).
                            getLocaleCalendarWithCurrentTime();

                    BusinessObject.get_instance(context).getTaskManager().
                            updateNextAlarmTime(taskObject, false, false);
                }

                // With alarms disabled in preferences nothing is shown, but the repeating
                // AlarmManager schedule stays in place.
                if (AppPreferences.GetAlarmEnable(context)) {
                    Intent intent = new Intent(context, AlarmActivity.class);
                    // CLEAR_TOP reuses an AlarmActivity already on the stack. The activity
                    // receives the task id and this alarm's trigger time.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(Intent_Alarm_TaskId, taskObject.Id);
                    intent.putExtra(Intent_Alarm_TaskTime, taskTime);

                    String fullTaskText = taskObject.getTargetFullText();

                    // The vibrate pattern alternates 500 ms pauses and buzzes, and the green light
                    // blinks 3 s on and 3 s off. Because the notification is ongoing and not
                    // auto-cancelled, it stays until cancelNotification removes it.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setTicker(fullTaskText)
                            .setContentTitle(context.getString(R.string.plannedTask))
                            .setContentText(fullTaskText)
                            .setSound(AppPreferences.GetAlarmSound(context))
                            .setVibrate(new long[]{500L, 500L, 500L, 500L, 500L, 500L, 500L, 500L, 500L})
                            .setLights(Color.GREEN, 3000, 3000)
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setGroup("DayPlan")
                            .setWhen(System.currentTimeMillis());

                    // The back stack follows AlarmActivity's declared parent. The task id as
                    // request code gives each task its own content PendingIntent.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addParentStack(AlarmActivity.class);
                    stackBuilder.addNextIntent(intent);

                    builder.setContentIntent(stackBuilder.getPendingIntent((int) taskObject.Id,
                            PendingIntent.FLAG_UPDATE_CURRENT));

                    Notification notification = builder.build();
                    NotificationManager notificationManager = (NotificationManager) context.
                            getSystemService(Context.NOTIFICATION_SERVICE);

                    // Posting again with the same tag and id replaces a notification already shown
                    // for this task, so a repeating alarm does not stack duplicates.
                    notificationManager.notify("DayPlan", (int) taskObject.Id, notification);

                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = pm.newWakeLock
                            (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.ON_AFTER_RELEASE, "DayPlan");
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
                    // ON_AFTER_RELEASE keeps it lit for a while after release.
                    wl.acquire(3000);
                    wl.release();
                }
            }
        }
    }

    /**
     * Uses DateNextAlarm, or DateCreated when it is null, as the first trigger time. The alarm is
     * not scheduled when an end time is configured and the trigger falls at or after that time
     * today.
     */
    public void setAlarm(Context context, TaskObject taskObject) {
        if (taskObject != null) {
            Calendar today = BusinessObject.get_instance(context).getLocaleCalendarWithCurrentTime();

            String alarmEndTime = AppPreferences.GetAlarmEndTimeInterval(context);
            // The configured end-of-alarms time is placed on today's date so it can be compared
            // with the trigger instant.
            Calendar alarmEndTimeCal = Converter.parseTimeToCalendar(today, alarmEndTime);

            Calendar alarmTime;

            if (taskObject.DateNextAlarm != null)
                alarmTime = taskObject.DateNextAlarm;
            else
                alarmTime = taskObject.DateCreated;

            // The preference is in minutes, so 15 becomes 900000 between repeats.
            int interval = AppPreferences.GetAlarmInterval(context);
            // интервал в милисекундах
            int alarmInterval = interval * 60 * 1000;

            // Example: with an end time of 22:00, a trigger at 22:00 is rejected because of >=,
            // while 21:59 is scheduled.
            if (alarmEndTime != null
                    && alarmEndTime.length() > 0
                    && alarmTime.getTime().getTime() >= alarmEndTimeCal.getTime().getTime())  {
                LogTo.debug(context, "Нельзя содать Alarm для задачи : " + taskObject.toString() +
                        ", т.к. время выходит за рамки окончания : " +
                        Converter.parsToTimeString(alarmTime));
            }
            else {
                LogTo.debug(context, "Задача для Alarm: " + taskObject.toString() +
                        ". Время Alarm: " + Converter.parsToTimeString(alarmTime));

                Intent intent = new Intent(context, DayAlarmReceiver.class);
                intent.putExtra(Intent_Alarm_TaskId, taskObject.Id);
                // The trigger time travels in the broadcast so onReceive can hand it on to
                // AlarmActivity.
                intent.putExtra(Intent_Alarm_TaskTime, alarmTime.getTime().getTime());

                // FLAG_UPDATE_CURRENT with the task id as request code updates the extras of this
                // task's existing PendingIntent instead of adding a second alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) taskObject.Id,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // RTC_WAKEUP wakes the device at wall-clock time. The alarm repeats every interval
                // until cancelled, and inexact delivery lets the system batch it. A trigger
                // already in the past fires soon after scheduling.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        alarmTime.getTime().getTime(), alarmInterval, pendingIntent);
            }
        }
    }
}

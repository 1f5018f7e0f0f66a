/*
 * Shows a full-screen reminder for one task when its alarm fires. onCreate reads the task id and
 * fire time from the launching intent, cancels the task's other pending alarms, loads the task,
 * and fills in its time, description and button labels. Each action button hands the task to a
 * TaskUIHelper method; on Success it sets isActionClicked and closes the app. If the screen is
 * left without a successful action, onPause or onDestroy re-creates the task's alarm through
 * closeWithoutAction, and the isActionClicked flag keeps that to at most once per launch.
 */
package info.normenix.dayplan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.TaskUIHelper;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.service.DayAlarmReceiver;
import info.normenix.dayplan.uilib.RobotoTextView;
import info.normenix.dayplan.utils.Converter;

import java.util.Calendar;

public class AlarmActivity extends BaseActivity {

    /**
     * Task shown by this screen. It stays null when the intent carries no id or the task manager
     * finds none, and then the main action buttons are hidden.
     */
    private TaskObject _task;

    private TextView completeButton;
    private RobotoTextView delayButton;
    private RobotoTextView toNextDayButton;
    private TextView openListButton;

    /**
     * Becomes true once any action has succeeded or the alarm has been re-created. While it is
     * false, leaving the screen re-creates the alarm. onCreate resets it to false.
     */
    private boolean isActionClicked;
    private RobotoTextView breakButton;


    /**
     *  если нажата кнока делать или задача оцениваема - то при закрытии не созданием алармы
     */
    private void closeWithoutAction() {
        // Both onPause and onDestroy call this method, so the flag stops the alarm from being
        // re-created twice: onPause sets it to true, and the later onDestroy skips.
        if (!isActionClicked) {
            DayAlarmReceiver.reCreateAlarmToTask(this, _task);
            isActionClicked=true;
        }
    }


    /**
     * Callers set isActionClicked before calling this, so the onPause that follows CloseApp does
     * not re-create the alarm.
     */
    private void onButtonExecuted() {

        CloseApp();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() !=null)
            getSupportActionBar().hide();

        // Инициализация
        long id = 0;
        // Both values stay 0 when the intent or its extras are missing. An id of 0 means no task
        // is loaded below, and a time of 0 makes the screen fall back to the task's own dates.
        long useTime = 0;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {

                if (intent.hasExtra(DayAlarmReceiver.Intent_Alarm_TaskId))
                    id = intent.getLongExtra(DayAlarmReceiver.Intent_Alarm_TaskId, 0);

                if (intent.hasExtra(DayAlarmReceiver.Intent_Alarm_TaskTime)) {
                    useTime = intent.getLongExtra(DayAlarmReceiver.Intent_Alarm_TaskTime, 0);
                }
            }
        }

        // попытаться отменить другие оповещения в этой задаче
        new DayAlarmReceiver().cancelAlarm(this, id);
        // The reset happens before the task is loaded, so leaving the screen will re-create an
        // alarm unless some action succeeds.
        isActionClicked=false;

        if (id != 0) {
            _task = getBusinessObject().getTaskManager().getTaskById(id);
        }

        setContentView(R.layout.activity_alarm);

        completeButton = (TextView) findViewById(R.id.completeButton);
        delayButton = (RobotoTextView) findViewById(R.id.delayButton);
        toNextDayButton = (RobotoTextView) findViewById(R.id.toNextDayButton);
        breakButton = (RobotoTextView) findViewById(R.id.breakButton);

        openListButton  = (TextView) findViewById(R.id.openListButton);

        // Without a task or its Template there is nothing to act on, so four buttons are hidden
        // and setup stops here, before any click listener is attached.
        if (_task == null || _task.Template == null) {
            completeButton.setVisibility(View.INVISIBLE);
            delayButton.setVisibility(View.INVISIBLE);
            toNextDayButton.setVisibility(View.INVISIBLE);
            openListButton.setVisibility(View.INVISIBLE);
            return;
        }

        // A fire time passed in the intent wins. Otherwise the previous alarm date is used, and
        // failing that the creation date. For example, a time of 09:05 is shown by passing 9 and 5
        // to Converter.parseIntToTime and joining the results with a colon.
        Calendar useCalTime;
        //Если послали время с интента - используем его
        if (useTime > 0) {
            // create calendar use it with calendar time zone
            useCalTime = BusinessObject.get_instance(this).getLocaleCalendar();
            // The hour and minute read below follow the time zone of the calendar that
            // BusinessObject supplies.
            useCalTime.setTimeInMillis(useTime);
        } else {
            // используем стандартную логику
            if (_task.DatePrevAlarm != null)
                useCalTime = _task.DatePrevAlarm;
            else
                useCalTime = _task.DateCreated;
        }

        // When neither date is available, the task's own getTaskTime text is shown instead.
        if(useCalTime!=null) {
            TextView timeText = (TextView) findViewById(R.id.timeText);
            timeText.setText(
                    TextUtils.concat(
                            Converter.parseIntToTime(useCalTime.get(Calendar.HOUR_OF_DAY)), ":", Converter.parseIntToTime(useCalTime.get(Calendar.MINUTE))
                    ).toString());
        }
        else
            ((TextView) findViewById(R.id.timeText)).setText(_task.getTaskTime());


        ((TextView)findViewById(R.id.desriptionText)).setText(_task.getTargetFullText());


        // настраиваем текст для кнопки и панели кнопок
        boolean showRepeatButton = false;

        // For a started task, the delay and next-day buttons are hidden; a fixed task gets
        // taskDelayedEnd, any other gets taskRepeatComplete, and a repeat task also gets the
        // repeat panel. For a task not yet started, the label is taskDelayedStart if fixed,
        // taskRepeatComplete if repeating, and setTaskCompleted otherwise.
        if (_task.Status == TaskStatus.Started) {
            delayButton.setVisibility(View.INVISIBLE);
            toNextDayButton.setVisibility(View.INVISIBLE);
            if (_task.IsFixedTask())
                completeButton.setText(R.string.taskDelayedEnd);
            else {
                completeButton.setText(R.string.taskRepeatComplete);
                if (_task.IsRepeatTask())
                    showRepeatButton = true;
            }
        } else {
            if (_task.IsFixedTask())
                completeButton.setText(R.string.taskDelayedStart);
            else {
                if (_task.IsRepeatTask())
                    completeButton.setText(R.string.taskRepeatComplete);
                else {
                    completeButton.setText(R.string.setTaskCompleted);
                }
            }
        }

        // Only a started, non-fixed repeat task swaps the start panel for the repeat panel, and
        // only then does breakButton get a listener that ends the task.
        if (showRepeatButton) {
            findViewById(R.id.panel_repeat_buttons).setVisibility(View.VISIBLE);
            findViewById(R.id.panel_start_buttons).setVisibility(View.INVISIBLE);

            breakButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskUIHelper helper = new TaskUIHelper(AlarmActivity.this);
                    helper.endTask(_task, new TaskUIHelper.OnExecute() {
                        @Override
                        public void Success() {
                            isActionClicked=true;
                                onButtonExecuted();
                        }

                        // Cancelling leaves isActionClicked false, so the alarm is still
                        // re-created when the screen is left.
                        @Override
                        public void Canceled() {
                        }
                    });
                }
            });
        } else {
            findViewById(R.id.panel_repeat_buttons).setVisibility(View.INVISIBLE);
            findViewById(R.id.panel_start_buttons).setVisibility(View.VISIBLE);
        }

        ((RelativeLayout) completeButton.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener sits on completeButton's parent, so the whole parent area acts as
                // the button. The cast requires that parent to be a RelativeLayout.
                TaskUIHelper helper = new TaskUIHelper(AlarmActivity.this);
                helper.completedTaskClicked(_task, new TaskUIHelper.OnExecute() {
                    @Override
                    public void Success() {
                        isActionClicked=true;
                            onButtonExecuted();
                    }

                    @Override
                    public void Canceled() { }
                });
            }
        });

        delayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delay and next-day buttons follow the same Success path as complete: set the
                // flag, then close the app. Their Canceled callbacks do nothing.
                TaskUIHelper helper = new TaskUIHelper(AlarmActivity.this);
                helper.delayedTask(_task, new TaskUIHelper.OnExecute() {
                    @Override
                    public void Success() {
                        isActionClicked=true;
                            onButtonExecuted();
                    }

                    @Override
                    public void Canceled() {    }
                });
            }
        });

        toNextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskUIHelper helper = new TaskUIHelper(AlarmActivity.this);
                helper.toNextDayTask(_task, new TaskUIHelper.OnExecute() {
                    @Override
                    public void Success() {
                        isActionClicked=true;
                            onButtonExecuted();
                    }

                    @Override
                    public void Canceled() {    }
                });
            }
        });



        openListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This re-creates the alarm if no action has succeeded yet, then returns RESULT_OK
                // with no data and finishes this screen without closing the app.
                closeWithoutAction();

                isActionClicked=true;
                setResult(RESULT_OK,null);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // In normal teardown this runs after onPause, so it usually finds the flag already set and
        // does nothing.
        closeWithoutAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen in any way, including going home, re-creates the alarm unless an
        // action has already succeeded.
        closeWithoutAction();
    }

}

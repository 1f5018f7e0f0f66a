/*
 * Shows the actions available for one task, picked by the task id in the launching intent.
 * onCreate loads the task through the shared BusinessObject's task manager. It then chooses the
 * complete button's label and which button panels to show from the task's status and type, and
 * wires every button to a TaskUIHelper action. Each action reports back through an OnExecute
 * callback: Success closes the screen through onButtonExecuted, while Canceled leaves it open.
 * When no task or no template is found, the main action buttons are hidden and no listeners are
 * attached.
 */
package info.normenix.dayplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.TaskUIHelper;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.service.DayAlarmReceiver;
import info.normenix.dayplan.uilib.RobotoTextView;

public class TaskActionActivity extends Activity {
    private TextView completeButton;
    private TextView openListButton;
    private RobotoTextView delayButton;
    private RobotoTextView toNextDayButton;
    private RobotoTextView breakButton;
    private RobotoTextView setNotCompleteButton;
    /**
     * The task being acted on; it stays null when the intent carries no id or the id is 0, which
     * sends onCreate into the branch that hides the action buttons.
     */
    private TaskObject _task;

    /**
     * Marks the launch intent with FLAG_ACTIVITY_CLEAR_TOP and finishes the activity; each Success
     * callback of the button handlers ends here.
     */
    private void onButtonExecuted() {
        getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
    }

    public BusinessObject getBusinessObject() {
        return BusinessObject.get_instance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 0 means "no task": a missing extra and getLongExtra's default both leave it at 0, so no
        // lookup is made.
        long id = 0;
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            if (intent.hasExtra(DayAlarmReceiver.Intent_Alarm_TaskId))
                id = intent.getLongExtra(DayAlarmReceiver.Intent_Alarm_TaskId, 0);
        }
        if (id != 0)
            _task = getBusinessObject().getTaskManager().getTaskById(id);
        setContentView(R.layout.activity_task_actions);
        this.completeButton = (TextView) this.findViewById(R.id.completeButton);
        this.delayButton = (RobotoTextView) this.findViewById(R.id.delayButton);
        this.toNextDayButton = (RobotoTextView) this.findViewById(R.id.toNextDayButton);
        this.breakButton = (RobotoTextView) this.findViewById(R.id.breakButton);
        this.setNotCompleteButton = (RobotoTextView) this.findViewById(R.id.setNotCompleteButton);
        this.openListButton = (TextView) this.findViewById(R.id.openListButton);
        // Both the task and its template are required, since the branches below read
        // Template.ExistTarget.
        if (_task != null && _task.Template != null) {
            TextView tvDescription = (TextView) this.findViewById(R.id.desriptionText);
            tvDescription.setText(_task.getTargetFullText());
            // Set only for a started repeat task that is not fixed; it swaps the start panel for
            // the repeat panel and decides where the cancel panel is anchored.
            boolean showRepeat = false;
            // For a started task the delay and next-day buttons are hidden, and the complete
            // button's label depends on whether the task is fixed.
            if (_task.Status == TaskStatus.Started) {
                this.delayButton.setVisibility(View.INVISIBLE);
                this.toNextDayButton.setVisibility(View.INVISIBLE);
                if (_task.IsFixedTask()) {
                    this.completeButton.setText(R.string.taskDelayedEnd);
                } else {
                    this.completeButton.setText(R.string.taskRepeatComplete);
                    if (_task.IsRepeatTask()) showRepeat = true;
                }
            } else if (_task.IsFixedTask()) {
                this.completeButton.setText(R.string.taskDelayedStart);
            } else if (_task.IsRepeatTask()) {
                this.completeButton.setText(R.string.taskRepeatComplete);
            } else if (_task.Status == TaskStatus.Completed && _task.Template.ExistTarget && _task.Id > 0) {
                this.completeButton.setText(R.string.taskManyCompleteQuestion);
            } else {
                this.completeButton.setText(R.string.setTaskCompleted);
            }
            if (showRepeat) {
                //show break buttons
                this.findViewById(R.id.panel_repeat_buttons).setVisibility(View.VISIBLE);
                this.findViewById(R.id.panel_start_buttons).setVisibility(View.INVISIBLE);
                // Break on the repeat panel ends the task through TaskUIHelper.endTask.
                this.breakButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new TaskUIHelper(TaskActionActivity.this).endTask(_task, new TaskUIHelper.OnExecute() {
                            @Override
                            public void Success() {
                                onButtonExecuted();
                            }

                            @Override
                            public void Canceled() {

                            }
                        });
                    }
                });
                // The standalone break panel is hidden whenever the repeat panel is shown.
                this.findViewById(R.id.btnpanel_task_break).setVisibility(View.INVISIBLE);
            } else {
                this.findViewById(R.id.panel_repeat_buttons).setVisibility(View.INVISIBLE);
                this.findViewById(R.id.panel_start_buttons).setVisibility(View.VISIBLE);
            }
            // Only a target task that is new or delayed keeps the break panel, anchored below the
            // start panel. Otherwise the break panel is hidden and the cancel panel moves up to
            // sit below whichever button panel is visible. A started repeat task always takes the
            // else path, because its status is Started.
            if ((_task.Status == TaskStatus.None || _task.Status == TaskStatus.Delayed) && _task.Template != null &&
                    _task.Template.ExistTarget) {
                // enable break button
                RelativeLayout.LayoutParams paramsBreak = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsBreak.addRule(RelativeLayout.BELOW, R.id.panel_start_buttons);
                this.findViewById(R.id.btnpanel_task_break).setLayoutParams(paramsBreak);
            } else {
                // hide break button, place cancel panel below the visible buttons
                this.findViewById(R.id.btnpanel_task_break).setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams paramsCancel = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (showRepeat) {
                    paramsCancel.addRule(RelativeLayout.BELOW, R.id.panel_repeat_buttons);
                } else {
                    paramsCancel.addRule(RelativeLayout.BELOW, R.id.panel_start_buttons);
                }
                this.findViewById(R.id.btnpanel_cancel).setLayoutParams(paramsCancel);
            }
            // A completed task loses both button panels: they are removed from their
            // RelativeLayout parent rather than hidden, so they take no space.
            if (_task.Status == TaskStatus.Completed) {
                LinearLayout panelRepeat = (LinearLayout) this.findViewById(R.id.panel_repeat_buttons);
                ((RelativeLayout) panelRepeat.getParent()).removeView(panelRepeat);
                LinearLayout panelStart = (LinearLayout) this.findViewById(R.id.panel_start_buttons);
                ((RelativeLayout) panelStart.getParent()).removeView(panelStart);
            }
            // The listeners below are attached even to buttons hidden above. Each one creates a
            // fresh TaskUIHelper bound to this activity and passes it the loaded task.
            this.setNotCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new TaskUIHelper(TaskActionActivity.this).setNotCompletedTask(_task, new TaskUIHelper.OnExecute() {
                        @Override
                        public void Success() {
                            onButtonExecuted();
                        }

                        @Override
                        public void Canceled() {

                        }
                    });
                }
            });
            this.completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new TaskUIHelper(TaskActionActivity.this).completedTaskClicked(_task, new TaskUIHelper.OnExecute() {
                        @Override
                        public void Success() {
                            onButtonExecuted();
                        }

                        @Override
                        public void Canceled() {

                        }
                    });
                }
            });
            this.delayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new TaskUIHelper(TaskActionActivity.this).delayedTask(_task, new TaskUIHelper.OnExecute() {
                        @Override
                        public void Success() {
                            onButtonExecuted();
                        }

                        @Override
                        public void Canceled() {

                        }
                    });
                }
            });
            this.toNextDayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new TaskUIHelper(TaskActionActivity.this).toNextDayTask(_task, new TaskUIHelper.OnExecute() {
                        @Override
                        public void Success() {
                            onButtonExecuted();
                        }

                        @Override
                        public void Canceled() {
                        }
                    });
                }
            });
            // Opening the list returns RESULT_OK with no data to the caller and closes the screen
            // without changing the task.
            this.openListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK, null);
                    finish();
                }
            });
        } else {
            // Without a task only these three buttons are hidden, and no click listeners are
            // attached in this branch.
            this.completeButton.setVisibility(View.INVISIBLE);
            this.delayButton.setVisibility(View.INVISIBLE);
            this.toNextDayButton.setVisibility(View.INVISIBLE);
        }
    }
}

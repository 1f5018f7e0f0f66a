/*
 * Wraps task actions in confirmation dialogs shown on the held Activity: remove, start, end, mark
 * not completed, move to the next day, add to completed, and delay. The chosen action is then
 * passed to the task manager obtained from BusinessObject. Several public methods first run a
 * manager check (canStartTask, canAddToCompleteTask, canToNextDayTask) that can throw. Only the
 * dialog's positive button calls the matching execute method that performs the change. Results
 * reach the caller through OnExecute: Success after the manager call returns, and Canceled on
 * decline, dialog cancel, a null task or a caught exception, which is also printed, logged through
 * LogTo and shown as a message. completedTaskClicked picks between start, end and add-to-completed
 * from the task's status.
 */
package info.normenix.dayplan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import info.normenix.dayplan.R;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.utils.Converter;
import info.normenix.dayplan.utils.MessageHelper;
import info.normenix.dayplan.utils.SpinnerHelper;

/**
 * Builds and shows AlertDialogs, so its methods must be called on the Activity's UI thread.
 */
public class TaskUIHelper {

    /**
     * Result channel for every action here. Success follows a manager call that returned normally.
     * Canceled follows a No button, a dialog cancel, a null task or a caught exception. The
     * private execute helpers call neither method on a null task.
     */
    public interface OnExecute {
        void Success();

        void Canceled();
    }

    /**
     * Context for dialogs, resources, the layout inflater, messages and
     * BusinessObject.get_instance.
     */
    private Activity _context;

    public TaskUIHelper(Activity context) {
        _context = context;
    }

    private Activity getActivity() {
        return _context;
    }

    /**
     * Looks the business object up through BusinessObject.get_instance on every call rather than
     * keeping it in a field. Every manager call in this class goes through getTaskManager on the
     * result.
     */
    public BusinessObject getBusinessObject() {
        return BusinessObject.get_instance(_context);
    }

    /**
     * Deletes through the task manager, with the repeat flag chosen by the dialog. It then shows
     * the removal text joined by " - " to the task's target text and reports Success. If delete
     * throws, the catch prints, logs, shows the error and reports Canceled, so Success never
     * follows a failed delete. A null task reports Canceled.
     */
    private void RemoveExecute(final TaskObject task, boolean repeat, final OnExecute callback) {
        try {
            if (task != null) {
                getBusinessObject().getTaskManager().delete(task, repeat);

                // Built only after delete returns, so the message confirms a removal that already
                // happened.
                MessageHelper.showMessage(getActivity(),
                        TextUtils.concat(getActivity().getResources().getString(R.string.dlg_q_removeTask_3), " - ", task.getTargetFullText()).toString());

                if (callback != null) {
                    callback.Success();
                }
            } else {
                if (callback != null) {
                    callback.Canceled();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogTo.debug(getActivity(), e.toString());
            MessageHelper.showMessage(getActivity(), e.getMessage());

            if (callback != null) {
                callback.Canceled();
            }
        }
    }

    /**
     * Asks for confirmation before removing. With canRepeat true, a plain yes/no dialog deletes
     * with repeat true. Otherwise the buttons depend on the task's ids, checked below. Every
     * decline path (the No button or a dialog cancel) reports Canceled, and a null task reports
     * Canceled without a dialog.
     */
    public void removeTask(final TaskObject task, boolean canRepeat, final OnExecute callback) {
        if (task != null) {
            if (canRepeat) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.accept_remove)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Yes passes repeat true here, the same as the remove-all buttons
                                // further down.
                                RemoveExecute(task, true, callback);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        })
                        .show();
            } else {
                // Both ids must be above 0 for the "remove all" only dialog.
                if ((task.Template != null && task.Template.Id > 0) && (task.HistoryId > 0)) {
                    // Example: Template.Id 5 and HistoryId 12 lead to this dialog with its single
                    // remove-all choice. A null Template or a HistoryId of 0 leads to the
                    // three-button dialog below.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.accept_remove)
                            .setMessage(R.string.dlg_q_removeTask)
                            .setPositiveButton(R.string.actionRemoveAll, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    RemoveExecute(task, true, callback);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (callback != null) {
                                        callback.Canceled();
                                    }
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    if (callback != null) {
                                        callback.Canceled();
                                    }
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.accept_remove)
                            .setMessage(R.string.dlg_q_removeTask_2)
                            .setNeutralButton(R.string.onlySelected, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The neutral button is the only path in this method that
                                    // deletes with repeat false.
                                    RemoveExecute(task, false, callback);
                                }
                            })
                            .setPositiveButton(R.string.all, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    RemoveExecute(task, true, callback);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (callback != null) {
                                        callback.Canceled();
                                    }
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    if (callback != null) {
                                        callback.Canceled();
                                    }
                                }
                            })
                            .show();
                }
            }
        } else {
            if (callback != null) {
                callback.Canceled();
            }
        }
    }

    /**
     * Returns true once the dialog is shown, not once the task has started; the start itself is
     * reported later through the callback. When canStartTask throws, its message is shown,
     * Canceled is reported and false is returned.
     */
    public boolean startTask(final TaskObject task, final OnExecute callback) {
        boolean result = false;
        if (task != null) {
            try {
                // Runs before any builder is made, so a refused start never shows a dialog.
                getBusinessObject().getTaskManager().canStartTask(task);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.titleStartTaskText)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        });

                final EditText countTextView;
                // Three cases. A fixed task for today starts without a count, shows a message only
                // and gets the begin button. A task whose template has a target asks for a count
                // prefilled from Template.Count. Any other task is confirmed without a count.
                // countTextView stays null in the two no-count cases, and the click handler then
                // passes count 0.
                if (task.IsFixedTask() && task.IsTooday()) {
                    builder.setMessage(R.string.dlg_q_startTask);
                    countTextView = null;
                } else if (task.Template != null && task.Template.ExistTarget) {
                    builder.setMessage(R.string.dlg_q_startTask_2);
                    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_complete, null);
                    builder.setView(view);
                    countTextView = (EditText) view.findViewById(R.id.taskCountEdit);
                    countTextView.setText(String.valueOf(task.Template.Count));
                    ((TextView) view.findViewById(R.id.taskTargetSpiner)).setText(task.Template.getTargetText());
                    ((TextView) view.findViewById(R.id.taskUnitSpiner)).setText(task.Template.getUnitText());
                    CheckBox canBreakTask = (CheckBox) view.findViewById(R.id.can_break_task);
                    // INVISIBLE hides the break checkbox but keeps its space in the layout. Its
                    // state is never read in this dialog.
                    canBreakTask.setVisibility(View.INVISIBLE);

                    countTextView.setFocusable(true);
                    countTextView.requestFocus();
                } else {
                    builder.setMessage(R.string.dlg_q_startTask_3);
                    countTextView = null;
                }

                // Uses the same condition as the first branch above, so the button label always
                // matches the chosen case.
                builder.setPositiveButton((task.IsFixedTask() && task.IsTooday()) ? R.string.beginText : R.string.completed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int TaskCount = 0;
                        if (countTextView != null) {
                            // Example: the field "3" sends count 3 to start. A value that
                            // Converter.parseInt turns into 0 or less shows the count message
                            // instead. dialog.cancel() then fires the cancel listener set above,
                            // which reports Canceled, and start is not called.
                            TaskCount = Converter.parseInt(countTextView.getText().toString(), 0);
                            if (TaskCount <= 0) {
                                MessageHelper.showMessage(getActivity(), getActivity().getResources().getString(R.string.excSetCount));
                                dialog.cancel();
                                return;
                            }
                        }

                        // A count of 0 here means that no count was asked for.
                        startTaskExecute(task, TaskCount, callback);
                    }
                });

                builder.show();

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }
            }
        } else {
            if (callback != null) {
                callback.Canceled();
            }
        }
        return result;
    }

    /**
     * Calls start with the chosen count and reports Success. An exception is printed, logged,
     * shown and reported as Canceled. A null task does nothing and calls neither callback method.
     */
    private void startTaskExecute(TaskObject task, int count, OnExecute callback) {
        if (task != null) {
            try {
                getBusinessObject().getTaskManager().start(task, count);

                if (callback != null) {
                    callback.Success();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }
            }
        }
    }

    /**
     * Only a Started task can be ended; a null task or any other status reports Canceled and
     * returns false. Once canAddToCompleteTask passes, a repeat task gets a confirmation leading
     * to endedTaskExecute. Any other task gets the count dialog of addToCompletedTask with end
     * set. Returns true whenever the check did not throw.
     */
    public boolean endTask(final TaskObject task, final OnExecute callback) {
        if ((task != null) && (task.Status == TaskStatus.Started)) {
            try {
                getBusinessObject().getTaskManager().canAddToCompleteTask(task);
                if (task.IsRepeatTask()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.setEndText)
                            .setMessage(task.IsRepeatTask() ? R.string.dlg_q_endTask : R.string.dlg_q_endTask_2)
                            .setPositiveButton(R.string.setEndText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    endedTaskExecute(task, callback);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (callback != null) {
                                        callback.Canceled();
                                    }
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    if (callback != null) {
                                        callback.Canceled();
                                    }
                                }
                            })
                            .show();
                } else {
                    // With end true, that dialog uses the end message and button label. It also
                    // checks the break checkbox and hides it, so addToComplete receives canBreak
                    // true.
                    addToCompletedTask(task, callback, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }

                // Canceled has already been reported here; false tells the caller that the check
                // refused the end and no dialog appeared.
                return false;
            }

            return true;
        } else {
            if (callback != null) {
                callback.Canceled();
            }
        }
        return false;
    }

    /**
     * Ends the task through the manager's endedTaskExecute and reports Success. Unlike the private
     * execute helpers, a null task reports Canceled here. Exceptions are printed, logged, shown
     * and turned into Canceled.
     */
    public void endedTaskExecute(TaskObject task, OnExecute callback) {
        if (task != null) {
            try {
                getBusinessObject().getTaskManager().endedTaskExecute(task);

                if (callback != null) {
                    callback.Success();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }
            }
        } else {
            if (callback != null) {
                callback.Canceled();
            }
        }
    }

    /**
     * No manager check runs before this dialog, so the manager's setNotCompletedTask is the only
     * place the action can be refused. A refusal then surfaces as Canceled from
     * setNotCompletedTaskExecute. The try here covers only building and showing the dialog.
     */
    public void setNotCompletedTask(final TaskObject task, final OnExecute callback) {
        if (task != null) {
            try {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.taskBreak)
                        .setMessage(TextUtils.concat(getActivity().getResources().getString(R.string.dlg_q_setNotCompletedTask)))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                setNotCompletedTaskExecute(task, callback);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }
            }
        } else {
            if (callback != null) {
                callback.Canceled();
            }
        }
    }

    /**
     * Shows the confirmation message only after setNotCompletedTask returns, then reports Success.
     */
    public void setNotCompletedTaskExecute(TaskObject task, OnExecute callback) {
        if (task != null) {
            try {
                getBusinessObject().getTaskManager().setNotCompletedTask(task);
                MessageHelper.showMessage(getActivity(),
                        getActivity().getResources().getString(R.string.dlg_q_setNotCompletedTask_2));

                if (callback != null) {
                    callback.Success();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }
            }
        } else {
            if (callback != null) {
                callback.Canceled();
            }
        }
    }

    /**
     * canToNextDayTask both checks the move and returns the target day. That day's Title is quoted
     * at the end of the question, followed by "?". If the check throws, no dialog appears; the
     * message is shown and Canceled is reported.
     */
    public void toNextDayTask(final TaskObject task, final OnExecute callback) {
        if (task != null) {
            try {
                DayOfWeekObject dw = getBusinessObject().getTaskManager().canToNextDayTask(task);
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.taskToNextDay)
                        .setMessage(TextUtils.concat(getActivity().getResources().getString(R.string.dlg_q_toNextDayTask),
                                " \"", dw.Title, "\"?"))
                        .setPositiveButton(R.string.toNextText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                toNextDayTaskExecute(task, callback);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }
            }
        } else {
            if (callback != null) {
                callback.Canceled();
            }
        }
    }

    /**
     * The message reads task.DayOfWeek after toNextDayTask returns, so it names the day the task
     * holds after the manager call.
     */
    public void toNextDayTaskExecute(TaskObject task, OnExecute callback) {
        if (task != null) {
            try {
                getBusinessObject().getTaskManager().toNextDayTask(task);
                MessageHelper.showMessage(getActivity(),
                        TextUtils.concat(getActivity().getResources().getString(R.string.dlg_q_toNextDayTask_2),
                                " \"", task.DayOfWeek.Title, "\"").toString());

                if (callback != null) {
                    callback.Success();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }
            }
        } else {
            if (callback != null) {
                callback.Canceled();
            }
        }
    }

    /**
     * Same as the three-argument form with end false. This is the regular completion dialog, where
     * the break checkbox stays visible for repeat tasks that are not yet Completed.
     */
    public boolean addToCompletedTask(final TaskObject task, final OnExecute callback) {
        return addToCompletedTask(task, callback, false);
    }

    /**
     * Shows a count dialog for adding to the completed amount once canAddToCompleteTask passes,
     * and returns true when the dialog is shown. task.Template is read without a null check. Any
     * exception from that, or from the check, is caught here, which shows the message, reports
     * Canceled and returns false.
     */
    public boolean addToCompletedTask(final TaskObject task, final OnExecute callback, boolean end) {
        boolean result = false;
        if (task != null) {
            try {
                getBusinessObject().getTaskManager().canAddToCompleteTask(task);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.titleStartTaskText)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        });

                // Message choice: end gets the end message. Otherwise a repeat task that is not
                // Completed gets the second message. Every other case gets the third, for example
                // a Completed repeat task or any non-repeat task.
                if (end) {
                    builder.setMessage(R.string.dlg_q_addToCompleteTask);
                } else if ((task.Status != TaskStatus.Completed) && task.IsRepeatTask()) {
                    builder.setMessage(R.string.dlg_q_addToCompleteTask_2);
                } else {
                    builder.setMessage(R.string.dlg_q_addToCompleteTask_3);
                }

                View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_complete, null);
                builder.setView(view);

                final EditText countTextView = (EditText) view.findViewById(R.id.taskCountEdit);
                countTextView.setText(String.valueOf(task.Template.Count));
                ((TextView) view.findViewById(R.id.taskTargetSpiner)).setText(task.Template.getTargetText());
                ((TextView) view.findViewById(R.id.taskUnitSpiner)).setText(task.Template.getUnitText());
                final CheckBox canBreakTask = (CheckBox) view.findViewById(R.id.can_break_task);
                // The checkbox stays visible only when not ending, the task repeats and its status
                // is not Completed. Example: a Started, non-fixed repeat task routed here by
                // completedTaskClicked shows it, while a Completed one hides it. Its checked state
                // becomes canBreak.
                if (end || !task.IsRepeatTask() || task.Status == TaskStatus.Completed) {
                    canBreakTask.setVisibility(View.INVISIBLE);
                }
                if (end) {
                    canBreakTask.setChecked(true);
                }

                countTextView.setFocusable(true);
                countTextView.requestFocus();

                builder.setPositiveButton(end ? R.string.setEndText : R.string.completed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int taskCount = 0;
                        if (countTextView != null) {
                            // The same count rule as in startTask applies: 0 or less shows the
                            // count message and cancels the dialog. The cancel listener then
                            // reports Canceled and nothing is added.
                            taskCount = Converter.parseInt(countTextView.getText().toString(), 0);
                            if (taskCount <= 0) {
                                MessageHelper.showMessage(getActivity(), getActivity().getResources().getString(R.string.excSetCount));
                                dialog.cancel();
                                return;
                            }
                        }

                        boolean repeat = false;
                        // With end the checkbox was checked above, so repeat is true even though
                        // the box is hidden.
                        if (canBreakTask != null) {
                            repeat = canBreakTask.isChecked();
                        }

                        addToCompletedTask(task, taskCount, repeat, callback);
                    }
                });
                builder.show();

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }
            }
        } else {
            if (callback != null) {
                callback.Canceled();
            }
        }

        return result;
    }

    /**
     * Passes count and canBreak to addToComplete, then reports Success. An exception becomes a
     * shown message and Canceled. A null task does nothing and calls neither callback method.
     */
    private void addToCompletedTask(TaskObject task, int count, boolean canBreak, OnExecute callback) {
        if (task != null) {
            try {
                getBusinessObject().getTaskManager().addToComplete(task, count, canBreak);
                if (callback != null) {
                    callback.Success();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }
            }
        }
    }

    /**
     * Uses canStartTask as its precondition, the same as starting. It then offers a spinner of
     * delay choices from the delayed_times array. The selected position is turned into minutes by
     * SpinnerHelper.getMinutesFromPosition only when the delay button is pressed. Returns true
     * once the dialog is shown.
     */
    public boolean delayedTask(final TaskObject task, final OnExecute callback) {
        boolean result = false;
        if (task != null) {
            try {
                getBusinessObject().getTaskManager().canStartTask(task);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.taskDelayed)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (callback != null) {
                                    callback.Canceled();
                                }
                            }
                        })
                        .setMessage(R.string.dlg_q_delayTask);

                View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_delay, null);
                final Spinner spiner = (Spinner) view.findViewById(R.id.taskTimeSpiner);
                spiner.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.delayed_times, R.layout.span_list_item));
                builder.setView(view);

                // Both handlers are empty; the selection is read only through
                // getSelectedItemPosition at click time.
                spiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView,
                                               int position, long id) {
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                builder.setPositiveButton(R.string.delayText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int min = SpinnerHelper.getMinutesFromPosition(spiner.getSelectedItemPosition(), false);
                        delayedTaskExecute(task, min, callback);
                    }
                });
                builder.show();

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }
            }
        } else {
            if (callback != null) {
                callback.Canceled();
            }
        }

        return result;
    }

    /**
     * The message reads task.getTaskTime() and task.DayOfWeek after delayedTaskExecute returns, so
     * it shows the values the task holds after the manager call.
     */
    public void delayedTaskExecute(TaskObject task, int minute, OnExecute callback) {
        if (task != null) {
            try {
                getBusinessObject().getTaskManager().delayedTaskExecute(task, minute);

                MessageHelper.showMessage(getActivity(), TextUtils.concat(getActivity().getResources().getString(R.string.dlg_q_delayTask_2),
                        " ", task.getTaskTime(), " в \"", task.DayOfWeek.toString(), "\"").toString());

                if (callback != null) {
                    callback.Success();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogTo.debug(getActivity(), e.toString());

                MessageHelper.showMessage(getActivity(), e.getMessage());

                if (callback != null) {
                    callback.Canceled();
                }
            }
        } else {
            if (callback != null) {
                callback.Canceled();
            }
        }
    }

    /**
     * Routes a tap by status: a Started fixed task goes to endTask, any other Started task to
     * addToCompletedTask, a Completed task to addToCompletedTask, and every other status to
     * startTask. Returns the chosen method's result. task must not be null, since Status is read
     * before any check.
     */
    public boolean completedTaskClicked(TaskObject task, OnExecute callback) {
        if (task.Status == TaskStatus.Started) {
            if (task.IsFixedTask()) {
                return endTask(task, callback);
            }

            return addToCompletedTask(task, callback);
        }

        if (task.Status == TaskStatus.Completed) {
            // For a Completed task this dialog uses the third message and hides the break
            // checkbox.
            return addToCompletedTask(task, callback);
        }

        return startTask(task, callback);
    }
}

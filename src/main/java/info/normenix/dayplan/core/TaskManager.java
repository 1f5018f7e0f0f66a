/*
 * Manages scheduled tasks built from templates. It checks and saves a template, rebuilds the
 * week's task rows for that template's days and moves tasks between the None, Delayed, Started,
 * Completed and NotCompleted statuses, keeping their linked history records in step. It also
 * computes the next alarm time. Repositories are fetched from
 * BusinessObject.get_instance(_context) on each use, so the context is the only state the class
 * keeps. The public status actions first run a can* check, then write the status, then call
 * updateNextAlarmTime and updateWidget. validateTasks and reCreateAlarms cancel every alarm first
 * and then rebuild them.
 */
package info.normenix.dayplan.core;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import info.normenix.dayplan.DayPlanWidgetProvider;
import info.normenix.dayplan.R;
import info.normenix.dayplan.data.HistoryRepository;
import info.normenix.dayplan.data.TaskRepository;
import info.normenix.dayplan.data.TaskTemplateRepository;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.HistoryObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.objects.TaskTargetList;
import info.normenix.dayplan.objects.TaskTargetObject;
import info.normenix.dayplan.objects.TaskTemplateObject;
import info.normenix.dayplan.objects.TaskUnitList;
import info.normenix.dayplan.objects.TaskUnitObject;
import info.normenix.dayplan.service.DayAlarmReceiver;
import info.normenix.dayplan.utils.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskManager {
    /**
     * Passed to the repository, alarm, log and widget calls; it is fixed in the constructor and
     * never replaced.
     */
    private Context _context;

    public TaskManager(Context context) {
        _context = context;
    }

    /**
     * Hydrates a task loaded alone by id: the template comes from TemplateDbId through a
     * one-element getByIds list, and status and counts come from the linked history record. A null
     * task, a zero id or a missing row leaves the task unchanged. validateTasks relies on this
     * before setNotCompletedTaskExecute, which reads Template to decide whether history must be
     * written.
     */
    private void FillTaskLinks(TaskObject item) {
        if (item != null) {
            if (item.TemplateDbId > 0) {
                TaskTemplateRepository templateRepository = BusinessObject.get_instance(_context).getTaskTemplateRepository();
                ArrayList<Long> ids = new ArrayList<>();
                ids.add(item.TemplateDbId);
                ArrayList<TaskTemplateObject> templates = templateRepository.getByIds(_context, ids);
                if (templates != null && templates.size() > 0) {
                    item.setTemplateFromDb(templates.get(0));
                }
            }
            if (item.HistoryId > 0) {
                HistoryRepository historyRepository = BusinessObject.get_instance(_context).getHistoryRepository();
                HistoryObject historyItem = historyRepository.getBy(_context, item.HistoryId);
                if (historyItem != null) {
                    item.FillFrom(historyItem);
                }
            }
        }
    }

    /**
     * Closes a task that can no longer run. Completed and NotCompleted tasks are left alone. A
     * Started task is set to NotCompleted and its history is marked Completed, because the work
     * has been recorded there. Any other status (None, Delayed) becomes NotCompleted, and for a
     * template with a target it also gets a history record carrying the template's Count.
     */
    private void setNotCompletedTaskExecute(TaskObject task) {
        if (task != null) {
            if (task.Status != TaskStatus.Completed && task.Status != TaskStatus.NotCompleted) {
                if (task.Status == TaskStatus.Started) {
                    TaskRepository repository = BusinessObject.get_instance(_context).getTaskRepository();
                    repository.updateStatus(_context, task, TaskStatus.NotCompleted);

                    //Если текущий таск имеет ссылку на выполнение, то установим его в статус завершённая
                    if (task.HistoryId > 0) {
                        HistoryRepository historyRepository = BusinessObject.get_instance(_context).getHistoryRepository();

                        // Завершим историю
                        historyRepository.updateLastChange(_context, task.HistoryId, TaskStatus.Completed);
                    }

                    LogTo.debug(_context, "Задания завершено: " + task.toString());
                } else {
                    // Set on the object itself so that a later updateNextAlarmTime call, as in
                    // setNotCompletedTask, sees NotCompleted and getTaskNextAlarmTime returns
                    // null.
                    task.Status = TaskStatus.NotCompleted;

                    if (task.Template != null && task.Template.ExistTarget) {
                        HistoryRepository historyRepository = BusinessObject.get_instance(_context).getHistoryRepository();

                        // A HistoryId whose record has gone is reset to 0, so the block below
                        // creates a fresh record instead of pointing at nothing.
                        if (task.HistoryId > 0) {
                            HistoryObject historyItem = historyRepository.getBy(_context, task.HistoryId);
                            if (historyItem == null)
                                task.HistoryId = 0;
                            else
                                historyRepository.updateCount(_context, historyItem, task.Template.Count);
                        }

                        // Создадим новую запись в истории для не выполненной задачи либо для старых задач
                        if (task.HistoryId <= 0) {
                            // The new record is stamped now for both change and start. Its Id,
                            // assigned by put, becomes the task's HistoryId.
                            HistoryObject historyItem = HistoryObject.CreateNew();
                            historyItem.copyFrom(task);
                            historyItem.DateLastChange = BusinessObject.get_instance(_context).getLocaleCalendarWithCurrentTime();
                            historyItem.DateStarted = (Calendar) historyItem.DateLastChange.clone();
                            historyItem.Count = task.Template.Count;
                            historyRepository.put(_context, historyItem);
                            task.HistoryId = historyItem.Id;
                        }
                    }

                    // Проставим статус для не выполненной задачи
                    TaskRepository repository = BusinessObject.get_instance(_context).getTaskRepository();
                    repository.updateStatus(_context, task, TaskStatus.NotCompleted);
                    LogTo.debug(_context, "Задания не выполнено: " + task.toString());
                }
            }
        }
    }

    /**
     * Rebuilds a template's tasks for the current week. It cancels the alarms of the template's
     * tasks and removes the rows that have no history. It then reloads the survivors and, for each
     * valid weekday in DaysOfWeek, reuses a matching survivor or stores a new task. It returns the
     * tasks that carry a database id, and save deletes the template when this list is empty.
     */
    private ArrayList<TaskObject> updateTasksFromTemplate(TaskTemplateObject taskTemplate) {
        ArrayList<TaskObject> result = new ArrayList<TaskObject>();

        if (taskTemplate != null && taskTemplate.Id > 0) {
            TaskRepository repository = BusinessObject.get_instance(_context).getTaskRepository();
            Calendar calendarFromTemplate = taskTemplate.getTimeAsCalendar();
            // The baseline for deciding whether a day's time has already passed.
            Calendar date = BusinessObject.get_instance(_context).getLocaleCalendarWithCurrentTime();

            // Для расчёта задач, получаем время от 0, сек и мил. сек, чтобы тренировка с нулевыми сек и мил. сек стартанулась в данный момент
            date.set(Calendar.SECOND, 0);
            // With seconds cleared, a task due in the current minute still counts as upcoming. For
            // example, at 09:00:37 with a 09:00 template, taskDate 09:00:00.000 is not earlier
            // than date 09:00:00.000, so the task is scheduled.
            date.set(Calendar.MILLISECOND, 0);

            // Отменяем ранее поставленные alarm-ы для удаляемых задач
            ArrayList<TaskObject> taskRemove = repository.getByTemplate(_context, taskTemplate.Id);
            // Alarms are cancelled for every task of the template, including the ones kept below;
            // kept tasks get their alarm back in the loop.
            for (TaskObject taskItem : taskRemove)
                DayAlarmReceiver.cancelTaskAlarm(_context, taskItem);

            // Удаляем текущие задачи, в связи с тем, что пришёл новый шаблон для создания задачи
            repository.removeByTemplateWithOutHistory(_context, taskTemplate.Id);

            // Получаем прошлые созданные задачи для типа
            ArrayList<TaskObject> tasksByType = repository.getByTemplate(_context, taskTemplate.Id);

            // Days that getWeekDayByOriginalIndex cannot map are skipped silently, so they add
            // nothing to the result.
            for (Integer day : taskTemplate.DaysOfWeek) {
                DayOfWeekObject dayOfWeek = DayOfWeekObject.getWeekDayByOriginalIndex(day);
                if (dayOfWeek != null) {
                    Calendar taskDate = BusinessObject.get_instance(_context).getLocaleCalendarWithCurrentTime();
                    // Setting DAY_OF_WEEK moves within the current calendar week and does not jump
                    // forward. If today is Wednesday, a Monday entry lands on this week's Monday,
                    // which is in the past, so it is stored as NotCompleted.
                    taskDate.set(Calendar.DAY_OF_WEEK, dayOfWeek.OriginalIndex);
                    taskDate.set(Calendar.HOUR_OF_DAY, calendarFromTemplate.get(Calendar.HOUR_OF_DAY));
                    taskDate.set(Calendar.MINUTE, calendarFromTemplate.get(Calendar.MINUTE));
                    taskDate.set(Calendar.SECOND, 0);
                    taskDate.set(Calendar.MILLISECOND, 0);

                    TaskObject existTask = null;
                    for (TaskObject taskInArray : tasksByType) {
                        // A survivor matches on weekday and day of month only; the month and year
                        // are not compared.
                        if (taskInArray.DayOfWeek != null && taskInArray.DayOfWeek.OriginalIndex == taskDate.get(Calendar.DAY_OF_WEEK)
                                && (taskInArray.DateCreated != null && taskInArray.DateCreated.get(Calendar.DAY_OF_MONTH) == taskDate.get(Calendar.DAY_OF_MONTH))) {
                            existTask = taskInArray;
                            break;
                        }
                    }

                    // A fresh task is built first. If a survivor matched, it replaces the fresh
                    // one and keeps its own stored status, history link and alarm fields.
                    TaskObject task = TaskObject.CreateNew();
                    task.DateCreated = taskDate;
                    task.Template = taskTemplate;
                    task.DayOfWeek = dayOfWeek;
                    // A kept task stands for its day: it gets its alarm back and is in the result.
                    if (existTask != null)
                        task = existTask;

                    // A new task is stored only when no matching one exists.
                    if (taskDate.getTime().getTime() >= date.getTime().getTime()) {
                        // The day's time is now or later. Only a new task is stored, with status
                        // None and its first alarm; a kept task is only re-armed.
                        if (existTask == null) {
                            // Получим при какой дате нужно напомнить первый раз о тренировке
                            task.DateNextAlarm = getTaskNextAlarmTime(task, false);
                            task.Status = TaskStatus.None;
                            repository.put(_context, task);
                        }
                        // Поставим нотификацию на тренировку
                        DayAlarmReceiver.reCreateAlarmToTask(_context, task);
                    } else if (existTask == null) {
                        // Для тренировки на которую поздно запускать упражнения, ставим статус "Не выполнено"
                        task.Status = TaskStatus.NotCompleted;
                        // A new task whose time has passed is stored directly as NotCompleted. No
                        // history record is created for it here.
                        repository.put(_context, task);
                    } else
                        DayAlarmReceiver.reCreateAlarmToTask(_context, task);

                    // The Id check drops a task whose put did not assign an id, so such a day does
                    // not count toward keeping the template.
                    if (task != null && task.Id > 0) {
                        result.add(task);
                        LogTo.debug(_context, "Создана задача:" + task.toString());
                    }
                }
            }
        }
        return result;
    }

    private void updateWidget() {
        DayPlanWidgetProvider.updateWidget(_context);
    }

    /**
     * Adds addCount to the history count of a Started or Completed target task, for example a
     * stored 50 plus 20 gives 70. It throws if the history row is gone. If setComplete is false, a
     * repeating Started task has its repeat alarm restarted from now; when that yields no further
     * alarm, the call turns into a completion.
     */
    public void addToComplete(TaskObject task, int addCount, boolean setComplete) throws Exception {
        canAddToCompleteTask(task);
        HistoryRepository historyRepository = BusinessObject.get_instance(_context).getHistoryRepository();
        HistoryObject historyItem = historyRepository.getBy(_context, task.HistoryId);

        if (historyItem == null) {
            throw new Exception("Историческая запись не найдена или удалена с id=" + task.HistoryId);
        } else {
            historyItem.Status = TaskStatus.Completed;
            historyRepository.updateCount(_context, historyItem, historyItem.Count + addCount);

            LogTo.debug(_context, "Повторное выполнение задания: " + task.toString());

            // Setting DateNextAlarm to now makes the Started branch of getTaskNextAlarmTime add
            // ReminderRepeatMinutes to now. For example, 10:00 plus 120 gives 12:00, while 23:00
            // plus 120 crosses midnight and gives null, which forces completion below.
            if (!setComplete && task.Status == TaskStatus.Started && task.IsRepeatTask()) {
                //Если задача имеет давно созданное время alarm, то переставим его на текущее, чтобы alarm был для новой задачи
                if (task.DateNextAlarm != null)
                    task.DatePrevAlarm = (Calendar) task.DateNextAlarm.clone();

                task.DateNextAlarm = BusinessObject.get_instance(_context).getLocaleCalendarWithCurrentTime();
                BusinessObject.get_instance(_context).getTaskManager().updateNextAlarmTime(task);

                // Если после перерасчёта время alarm-а для повторных запусков задачи не получено, то обозначаем что задача закончилась
                if (task.DateNextAlarm == null)
                    setComplete = true;
            }

            // Completion saves the old alarm time as DatePrevAlarm, writes Completed through
            // setStartedStatus, and then recomputes and re-arms the alarm from whatever status
            // that call leaves on the task.
            if (setComplete) {
                LogTo.debug(_context, "Остановка задания: " + task.toString());

                //Если задача имеет давно созданное время alarm, то переставим его на текущее, чтобы alarm был для новой задачи
                if (task.DateNextAlarm != null)
                    task.DatePrevAlarm = (Calendar) task.DateNextAlarm.clone();

                // Проставляем статус выполнено если задача была начата
                BusinessObject.get_instance(_context).getTaskRepository().setStartedStatus(_context, task, task.HistoryId, TaskStatus.Completed);
                // Обновляет следующее время контрольной точки
                updateNextAlarmTime(task);
            }
        }
        updateWidget();
    }

    /**
     * Preconditions for adding to a done task's count. The first failed check throws its message.
     * Template is checked for null before ExistTarget is read, so the order must be kept.
     */
    public void canAddToCompleteTask(TaskObject taskItem) throws Exception {
        if (taskItem == null)
            throw new Exception("Не передана задача");
        if (taskItem.DayOfWeek == null)
            throw new Exception("В задаче нет дня недели");
        if (taskItem.Status != TaskStatus.Started && taskItem.Status != TaskStatus.Completed)
            throw new Exception("Задача ещё не выполнена чтоб в неё добавлять колличество");
        if (taskItem.IsRemoved)
            throw new Exception("Задача удалена");
        if (taskItem.Template == null)
            throw new Exception("В задаче отсутсвует шаблон");
        if (!taskItem.Template.ExistTarget)
            throw new Exception("В задачу без цели нельзя добавлять количество");
        if (taskItem.HistoryId <= 0)
            throw new Exception("В задаче отсутствует историческая запись");
    }

    /**
     * Allows the None, Delayed, Started and NotCompleted statuses. It does not check Template, so
     * callers that read it rely on tasks coming from a template.
     */
    public void canStartTask(TaskObject taskItem) throws Exception {
        if (taskItem == null)
            throw new Exception("Не передана задача");
        if (taskItem.DayOfWeek == null)
            throw new Exception("В задаче нет дня недели");
        if (taskItem.Status == TaskStatus.Completed)
            throw new Exception("Задача уже выполнена");
        if (taskItem.IsRemoved)
            throw new Exception("Задача удалена");
    }

    /**
     * Returns the day after the task's day. It refuses the last weekday, because toNextDayTask
     * moves the date inside the same calendar week.
     */
    public DayOfWeekObject canToNextDayTask(TaskObject taskItem) throws Exception {
        if (taskItem == null)
            throw new Exception("Не передана задача");
        if (taskItem.DayOfWeek == null)
            throw new Exception("В задаче нет дня недели");

        if (taskItem.DayOfWeek.IsLastWeekDay)
            throw new Exception(BusinessObject.get_instance(_context).getApplicationContext().getResources().getString(R.string.excToNextDay));

        DayOfWeekObject next = taskItem.DayOfWeek.getNextDay();
        if (next == null)
            throw new Exception("Не найден следующий день");

        return next;
    }

    /**
     * Seeds two sample templates, and only when the template table is empty. Targets and units are
     * looked up by localized resource names, and a template whose name is not found is skipped. A
     * save failure is logged rather than thrown, so the second template is still tried. The widget
     * is refreshed once at the end, even if nothing was created.
     */
    public void createFirstRunTasks() {
        TaskTemplateRepository repository = BusinessObject.get_instance(_context).getTaskTemplateRepository();
        ArrayList<TaskTemplateObject> templates = repository.getAll(_context);

        if (templates.size() == 0) {
            TaskTargetList targets = BusinessObject.get_instance(_context).getTargets();
            TaskUnitList units = BusinessObject.get_instance(_context).getUnits();
            Resources res = BusinessObject.get_instance(_context).getApplicationContext().getResources();

            TaskTargetObject target = targets.find(res.getString(R.string.toFirstCreateTask_target));
            TaskUnitObject unit = units.find(res.getString(R.string.toFirstCreateTask_unit));

            if (target != null && unit != null) {
                TaskTemplateObject taskTemplate = TaskTemplateObject.CreateNew();
                taskTemplate.ExistTarget = true;
                taskTemplate.Target = target;
                // First sample: every weekday at 9:00 with a goal of 200. The reminder is at the
                // start time (0 minutes ahead) and repeats every 120 minutes while the task is
                // running.
                taskTemplate.Count = 200;
                taskTemplate.Unit = unit;
                taskTemplate.setTimeFrom(9, 0);
                taskTemplate.ExistReminder = true;
                taskTemplate.ExistRepeat = true;
                taskTemplate.ReminderMinutes = 0;
                taskTemplate.ReminderRepeatMinutes = 120;
                // Cleared so that the list holds exactly the days added below.
                taskTemplate.DaysOfWeek.clear();

                for (DayOfWeekObject day : DayOfWeekObject.getWeekDays()) {
                    taskTemplate.DaysOfWeek.add(day.OriginalIndex);
                }

                try {
                    this.save(taskTemplate);
                } catch (Exception ex) {
                    LogTo.debug(_context, ex.getMessage());
                }
            }

            target = targets.find(res.getString(R.string.toSecondCreateTask_target));
            unit = units.find(res.getString(R.string.toSecondCreateTask_unit));

            if (target != null && unit != null) {
                TaskTemplateObject taskTemplate = TaskTemplateObject.CreateNew();
                taskTemplate.ExistTarget = true;
                taskTemplate.Target = target;
                // Second sample: a goal of 1 at 16:00, with a start reminder and an end reminder
                // 90 minutes after the task starts.
                taskTemplate.Count = 1;
                taskTemplate.Unit = unit;
                taskTemplate.setTimeFrom(16, 0);
                taskTemplate.ExistReminder = true;
                taskTemplate.ExistReminderEnd = true;
                taskTemplate.ReminderMinutes = 0;
                taskTemplate.ReminderEndMinutes = 90;

                // The clone keeps the template's own DateCreated from being shifted. Adding 2 and
                // then 2 more days picks the weekdays two and four days after creation; a template
                // created on a Monday gets Wednesday and Friday.
                Calendar calendar = (Calendar) taskTemplate.DateCreated.clone();
                taskTemplate.DaysOfWeek.clear();
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                taskTemplate.DaysOfWeek.add(calendar.get(Calendar.DAY_OF_WEEK));
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                taskTemplate.DaysOfWeek.add(calendar.get(Calendar.DAY_OF_WEEK));

                try {
                    this.save(taskTemplate);
                } catch (Exception ex) {
                    LogTo.debug(_context, ex.getMessage());
                }
            }
            updateWidget();
        }
    }

    /**
     * Postpones a task by delayMinutes from now. If the new time falls on the same calendar day as
     * DateCreated, the task becomes Delayed at that time. Otherwise it is moved to the next day
     * instead. For example, a Monday task delayed by 60 minutes at 23:30 lands on Tuesday at
     * 00:30, so toNextDayTask runs, and that call can throw.
     */
    public void delayedTaskExecute(TaskObject taskItem, int delayMinutes) throws Exception {
        canStartTask(taskItem);

        Calendar newNextAlarmDate = BusinessObject.get_instance(_context).getLocaleCalendarWithCurrentTime();
        newNextAlarmDate.add(Calendar.MINUTE, delayMinutes);

        if (taskItem.DateCreated.get(Calendar.YEAR) == newNextAlarmDate.get(Calendar.YEAR) &&
                taskItem.DateCreated.get(Calendar.MONTH) == newNextAlarmDate.get(Calendar.MONTH) &&
                taskItem.DateCreated.get(Calendar.DAY_OF_MONTH) == newNextAlarmDate.get(Calendar.DAY_OF_MONTH)) {
            taskItem.Status = TaskStatus.Delayed;
            taskItem.DateCreated = newNextAlarmDate;
            taskItem.DateNextAlarm = newNextAlarmDate;

            //DatePrevAlarm -не обновляем, т.к. он не обновился значит нужно напомнить снова
            BusinessObject.get_instance(_context).getTaskRepository().updateTime(_context, taskItem, newNextAlarmDate, taskItem.DayOfWeek, TaskStatus.Delayed);
            LogTo.debug(_context, "Задание отложено: " + taskItem.toString());

            // For a Delayed task, getTaskNextAlarmTime returns the stored time unchanged: a copy
            // of DateNextAlarm, or DateCreated when the template has no reminder flags. The alarm
            // is therefore re-armed at the delayed time.
            updateNextAlarmTime(taskItem);
            updateWidget();
        } else {
            toNextDayTask(taskItem);
        }
    }

    /**
     * Marks the task removed in memory and deletes it, or, when byAllTemplate is set, deletes
     * every task of its template together with the template. In single mode a task without an Id
     * deletes nothing, but its alarm is still cancelled and the widget refreshed.
     */
    public void delete(TaskObject task, boolean byAllTemplate) throws Exception {
        if (task == null)
            throw new Exception("Не передана задача");

        TaskRepository repository = BusinessObject.get_instance(_context).getTaskRepository();
        TaskTemplateRepository templateRepository = BusinessObject.get_instance(_context).getTaskTemplateRepository();
        task.IsRemoved = true;

        if (byAllTemplate) {
            if (task.Template == null || task.Template.Id <= 0)
                throw new Exception("Не передан шаблон задачи");
            //Удаляем по шаблону
            repository.removeByTemplate(_context, task.Template.Id);
            //Удаляем шаблон
            templateRepository.remove(_context, task.Template.Id);
            LogTo.debug(_context, "Удаление всех задач по шаблону: " + task.Template.toString());
        } else {
            if (task.Id > 0) {
                //Удаляем отдельную задачу
                repository.remove(_context, task.Id);
                //Шаблон удаляем если не существует задача исходя из шаблона
                long countExistTasks = 1;
                if (task.Template != null && task.Template.Id > 0)
                    countExistTasks = repository.getCountByTemplate(_context, task.Template.Id);
                if (countExistTasks == 0)
                    templateRepository.remove(_context, task.Template.Id);
                LogTo.debug(_context, "Удаление задачи: " + task.toString());
            }
        }
        DayAlarmReceiver.cancelTaskAlarm(_context, task);
        updateWidget();
    }

    /**
     * Finishes a Started repeating or fixed task. It saves the old alarm time, marks both the task
     * and its history Completed, and then recomputes the alarm so that no stale reminder stays
     * armed.
     */
    public void endedTaskExecute(TaskObject taskItem) throws Exception {
        canStartTask(taskItem);

        if (!taskItem.IsRepeatTask() && !taskItem.IsFixedTask())
            throw new Exception("Задача без повторений");

        if (taskItem.Status != TaskStatus.Started)
            throw new Exception("Задача ещё не начата");

        // Если задача имеет давно созданное время alarm, то переставим его на текущее, чтобы alarm был для новой задачи
        if (taskItem.DateNextAlarm != null)
            taskItem.DatePrevAlarm = (Calendar) taskItem.DateNextAlarm.clone();

        // Проставляем статус выполнено если задача была начата
        BusinessObject.get_instance(_context).getTaskRepository().setStartedStatus(_context, taskItem, taskItem.HistoryId, TaskStatus.Completed);
        // Обновляем статус в связанной исторической задаче
        BusinessObject.get_instance(_context).getHistoryRepository().updateLastChange(_context, taskItem.HistoryId, TaskStatus.Completed);
        LogTo.debug(_context, "Завершение задания: " + taskItem.toString());

        // Перезапускаем Alarm для оставшихся этапов задачи
        updateNextAlarmTime(taskItem);

        updateWidget();
    }

    // Получение задач по шаблонам которые не удалены
    public synchronized ArrayList<TaskObject> getAllTemplatesAsTask() {
        TaskTemplateRepository templateRepository = BusinessObject.get_instance(_context).getTaskTemplateRepository();
        ArrayList<TaskObject> listTasks = new ArrayList<>();
        for (TaskTemplateObject itemTemplate : templateRepository.getAll(_context)) {
            if (!itemTemplate.IsRemoved && itemTemplate.Id > 0) {
                TaskObject itemTask = TaskObject.CreateNew();
                itemTask.setTemplateFromDb(itemTemplate);
                itemTask.DateCreated = itemTask.Template.getTimeAsCalendar();
                listTasks.add(itemTask);
            }
        }
        return listTasks;
    }

    /**
     * Returns null without a query for ids of 0 or less, or when no row exists. A found task is
     * hydrated with its template and history.
     */
    public TaskObject getTaskById(long id) {
        TaskObject result = null;
        if (id > 0) {
            TaskRepository repository = BusinessObject.get_instance(_context).getTaskRepository();
            result = repository.getById(_context, id);
            FillTaskLinks(result);
        }
        return result;
    }

    // Получение времени следующего запуска для текущей задачи
    public Calendar getTaskNextAlarmTime(TaskObject task, boolean setBeforeCurrentTime) {
        Calendar nextAlarm = null;
        if (task != null && task.Template != null) {
            if (task.DateCreated == null)
                return nextAlarm;

            // Для тренировок которые выполнены или не выполнены, ничего делать не нужно
            if (task.Status == TaskStatus.Completed || task.Status == TaskStatus.NotCompleted)
                return nextAlarm;

            if (!task.Template.ExistReminder && !task.Template.ExistRepeat && !task.Template.ExistReminderEnd) {
                nextAlarm = task.DateCreated;
            } else {
                Calendar currentTime = BusinessObject.get_instance(_context).getLocaleCalendarWithCurrentTime();
                long currentTimeMillis = currentTime.getTime().getTime();
                long dateStartedMillis = 0;
                if (task.DateStarted != null)
                    dateStartedMillis = task.DateStarted.getTime().getTime();

                nextAlarm = (Calendar) (task.DateNextAlarm != null ? task.DateNextAlarm : task.DateCreated).clone();

                // A None task with a lead is moved earlier. DateCreated 09:00 with ReminderMinutes
                // 15 gives 08:45. At 08:50 that time has passed, so the result is 08:50:10 or
                // null. With ReminderMinutes 0 the base time is kept, even if it has passed.
                if (task.Status == TaskStatus.None && task.Template.ReminderMinutes > 0) {
                    nextAlarm.add(Calendar.MINUTE, -task.Template.ReminderMinutes);

                    if (currentTimeMillis > nextAlarm.getTime().getTime()) {
                        if (setBeforeCurrentTime) {
                            // Время на 10 сек раньше напоминания о тренировке, чтобы сработал Receiver который объявит о том что тренировка сейчас начнётся,
                            // а при запуске принудительно таймер отключится и создастся новый с правильным временем
                            nextAlarm = (Calendar) currentTime.clone();
                            nextAlarm.add(Calendar.SECOND, 10);
                        } else {
                            nextAlarm = null;
                        }
                    }
                }

                if (task.Status == TaskStatus.Started) {
                    // Для повторяющихся выполнений
                    if (task.Template != null && task.Template.ExistRepeat && task.Template.ReminderRepeatMinutes > 0) {
                        // The repeat is counted from the base time. A base of 10:00 with 120
                        // minutes gives 12:00, and a result on a different day of month than now
                        // gives null.
                        nextAlarm.add(Calendar.MINUTE, task.Template.ReminderRepeatMinutes);

                        // Если напоминание о длительном выполнении задания должно быть в другой день
                        if (currentTime.get(Calendar.DAY_OF_MONTH) != nextAlarm.get(Calendar.DAY_OF_MONTH)) {
                            nextAlarm = null;
                        } else if (currentTimeMillis > nextAlarm.getTime().getTime()) {
                            if (setBeforeCurrentTime) {
                                // Время на 10 сек раньше напоминания, чтобы сработал Receiver который объявит о том что тренировка сейчас начнётся,
                                // а при запуске принудительно таймер отключится и создастся новый с правильным временем
                                nextAlarm = (Calendar) currentTime.clone();
                                nextAlarm.add(Calendar.SECOND, 10);
                            } else {
                                nextAlarm = null;
                            }
                        }
                    }

                    // Для напоминания о длительном выполнении задания нужно рассчитать время и сравнить его с аналогичным временем для повторных напоминаний
                    // (напоминание будет только одно, которое придёт поздее)
                    if (task.Template.ExistReminderEnd && task.Template.ReminderEndMinutes > 0 && dateStartedMillis > 0) {
                        // The end reminder is DateStarted plus ReminderEndMinutes; a 10:00 start
                        // with 90 minutes gives 11:30. A different day is moved to 23:59 today,
                        // but the comparisons below use nextAlarmEndTimeMillis, which was read
                        // before that move.
                        Calendar nextAlarmEnd = (Calendar) task.DateStarted.clone();
                        nextAlarmEnd.add(Calendar.MINUTE, task.Template.ReminderEndMinutes);
                        long nextAlarmEndTimeMillis = nextAlarmEnd.getTime().getTime();

                        if (currentTime.get(Calendar.DAY_OF_MONTH) != nextAlarmEnd.get(Calendar.DAY_OF_MONTH)) {
                            // Если напоминание о длительном выполнении задания должно быть в другой день, то напоминание будет последней минутой дня
                            nextAlarmEnd = (Calendar) currentTime.clone();
                            nextAlarmEnd.set(Calendar.HOUR_OF_DAY, 23);
                            nextAlarmEnd.set(Calendar.MINUTE, 59);
                            nextAlarmEnd.set(Calendar.SECOND, 0);
                        }

                        // Если текущее время не дошло до напоминания о длительном выполнении или
                        if (currentTimeMillis < nextAlarmEndTimeMillis) {
                            // напоминание должно повторяться
                            if (task.Template.ExistRepeat && task.Template.ReminderRepeatMinutes > 0) {
                                if (nextAlarm != null && nextAlarm.getTime().getTime() > nextAlarmEndTimeMillis)
                                    nextAlarm = null; // так как текущее напоминание «Нужно заниматься» идёт позже чем "Вы заниматесь n минут"
                            } else
                                nextAlarm = nextAlarmEnd;
                        } else if (setBeforeCurrentTime) {
                            // Время на 10 сек раньше напоминания, чтобы сработал Receiver который объявит о том что тренировка сейчас начнётся,
                            // а при запуске принудительно таймер отключится и создастся новый с правильным временем
                            nextAlarm = (Calendar) currentTime.clone();
                            nextAlarm.add(Calendar.SECOND, 10);
                        } else {
                            nextAlarm = null;
                        }
                    }

                    // A Started task with neither a working repeat nor a working end reminder has
                    // nothing left to remind about, so its alarm is cleared.
                    if ((!task.Template.ExistRepeat || task.Template.ExistRepeat && task.Template.ReminderRepeatMinutes == 0) &&
                            (!task.Template.ExistReminderEnd || task.Template.ExistReminderEnd && task.Template.ReminderEndMinutes == 0))
                        nextAlarm = null;
                }
            }
        }
        return nextAlarm;
    }

    // Получение списка задач по переданному дню недели
    public synchronized ArrayList<TaskObject> getTasksBy(DayOfWeekObject day) {
        if (day == null)
            day = DayOfWeekObject.getCurrentDay();

        TaskRepository taskRepository = BusinessObject.get_instance(_context).getTaskRepository();
        HistoryRepository historyRepository = BusinessObject.get_instance(_context).getHistoryRepository();
        TaskTemplateRepository templateRepository = BusinessObject.get_instance(_context).getTaskTemplateRepository();

        ArrayList<TaskObject> arrayTasks = taskRepository.getByDay(_context, day.OriginalIndex);
        ArrayList<HistoryObject> arrayHistory = historyRepository.getByDay(_context, day.OriginalIndex);

        if (arrayTasks == null)
            arrayTasks = new ArrayList<>();

        if (arrayTasks.size() > 0) {
            // Заполняем шаблоны
            ArrayList<Long> templateIds = new ArrayList<>();
            // Collects ids only for tasks that still need a template, so tasks already holding one
            // and removed tasks cost no lookup.
            for (TaskObject taskItem : arrayTasks)
                if (taskItem.Template == null && taskItem.TemplateDbId > 0 && !taskItem.IsRemoved)
                    templateIds.add(taskItem.TemplateDbId);

            if (templateIds.size() > 0) {
                ArrayList<TaskTemplateObject> templates = templateRepository.getByIds(_context, templateIds);
                if (templates != null && templates.size() > 0) {
                    for (TaskObject taskItem : arrayTasks)
                        if (taskItem.Template == null && taskItem.TemplateDbId > 0 && !taskItem.IsRemoved)
                            for (TaskTemplateObject templateItem : templates)
                                if (templateItem.Id == taskItem.TemplateDbId) {
                                    taskItem.setTemplateFromDb(templateItem);
                                    break;
                                }
                }
            }

            // Заполняем задачу данными из связанной исторической записи
            for (TaskObject taskItem : arrayTasks) {
                // History values are copied onto the task, so the status and counts shown come
                // from the history record.
                if (taskItem.HistoryId > 0)
                    for (HistoryObject historyItem : arrayHistory)
                        if (historyItem.Id == taskItem.HistoryId) {
                            taskItem.FillFrom(historyItem);
                            break;
                        }
            }
        }

        // Если в исторических записях есть ещё задние, то строим для них фиктивные задачи
        for (HistoryObject historyItem : arrayHistory) {
            boolean findTask = false;

            for (TaskObject taskItem : arrayTasks) {
                if (historyItem.Id == taskItem.HistoryId) {
                    findTask = true;
                    break;
                }
            }

            if (!findTask) {
                // Для исторических записей, где нет связи с задачей, создадим задачу автоматом
                TaskObject newTask = TaskObject.CreateNew();
                newTask.FillFrom(historyItem);
                arrayTasks.add(newTask);
            }
        }

        // Перемещаем объекты без времени выполнения в конец массива
        ArrayList<TaskObject> arrayTasksNullTime = new ArrayList<>();
        for (TaskObject taskItem : arrayTasks)
            if (taskItem.DateNextAlarm == null)
                arrayTasksNullTime.add(taskItem);
        for (TaskObject taskItem : arrayTasksNullTime)
            arrayTasks.remove(taskItem);
        arrayTasks.addAll(arrayTasksNullTime);
        arrayTasksNullTime.clear();

        // Удаляем объекты, которые отмечены как удалённые
        for (TaskObject taskItem : arrayTasks)
            if (taskItem.IsRemoved || taskItem.Template == null || taskItem.Template.IsRemoved)
                arrayTasksNullTime.add(taskItem);
        for (TaskObject taskItem : arrayTasksNullTime)
            arrayTasks.remove(taskItem);

        return arrayTasks;
    }

    // Перестроение всех alarm-ов для задач за сегодняшний день
    public synchronized void reCreateAlarms() {
        LogTo.debug(_context, "Пересоздание всех Alram-ов");

        DayAlarmReceiver.cancelAllAlarms(_context);

        Calendar currentDate = (Calendar) BusinessObject.get_instance(_context).getLocaleCalendarWithCurrentTime().clone();
        // Начало и конец дня
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);
        Calendar minDate = (Calendar) currentDate.clone();
        currentDate.add(Calendar.DAY_OF_MONTH, 1);
        Calendar maxDate = (Calendar) currentDate.clone();

        ArrayList<TaskObject> taskList = BusinessObject.get_instance(_context).getTaskRepository().getAll(_context);

        for (TaskObject taskItem : taskList) {
            // Перестраиваем только задачи за сегодняшнецй день
            if (taskItem.DateCreated.getTime().getTime() >= minDate.getTime().getTime() &&
                    taskItem.DateCreated.getTime().getTime() <= maxDate.getTime().getTime()) {
                DayAlarmReceiver.reCreateAlarmToTask(_context, taskItem);
            }
        }

        updateWidget();
    }

    // Сохранение шаблона задачи, а так же пересоздание заданий в зависимости от дней недели для переданного шаблона
    public void save(TaskTemplateObject taskTemplate) throws Exception {
        if (taskTemplate == null)
            throw new Exception("Не передан шаблон задачи");

        if (taskTemplate.Time == null || taskTemplate.Time.length() == 0)
            throw new Exception("Не задано время выполнения задачи");

        if (taskTemplate.DaysOfWeek == null || taskTemplate.DaysOfWeek.size() == 0)
            throw new Exception("Не заданы дни недели выполнения задачи");

        if (taskTemplate.ExistTarget) {
            // A target or unit whose Id is 0 counts as unset.
            if (taskTemplate.Target == null || taskTemplate.Target.Id == 0)
                throw new Exception("Не задана цель");

            if (taskTemplate.Unit == null || taskTemplate.Unit.Id == 0)
                throw new Exception("Не задана еденица измерения цели");

            if (taskTemplate.Count <= 0)
                throw new Exception(_context.getResources().getString(R.string.excSetCount));
        } else if (taskTemplate.Text == null || taskTemplate.Text.length() == 0)
            throw new Exception("Введите текст задачи или установите цель");

        // Staying null tells finally that the rebuild failed or never ran, which also removes a
        // stored template.
        ArrayList<TaskObject> currentTasksByTypeForTemplate = null;

        try {
            LogTo.debug(_context, "Сохранение шаблона: " + taskTemplate.toString());

            TaskTemplateRepository loaderTemplate = BusinessObject.get_instance(_context).getTaskTemplateRepository();

            if (taskTemplate.Id <= 0) {
                loaderTemplate.put(_context, taskTemplate);
                if (taskTemplate.Id <= 0)
                    throw new Exception(BusinessObject.get_instance(_context).getApplicationContext().getResources().getString(R.string.excSaveTemplate));
            } else
                loaderTemplate.update(_context, taskTemplate);

            currentTasksByTypeForTemplate = updateTasksFromTemplate(taskTemplate);

            updateWidget();
        } finally {
            // The template is removed when no task, new or kept, stands for it.
            if (taskTemplate.Id > 0 && (currentTasksByTypeForTemplate == null || currentTasksByTypeForTemplate.size() == 0))
                BusinessObject.get_instance(_context).getTaskTemplateRepository().remove(_context, taskTemplate.Id);
        }
    }

    /**
     * Rejects tasks that are already NotCompleted, and canStartTask rejects Completed ones. It
     * closes the task and then recomputes and re-arms the alarm, so a reminder for the closed task
     * is replaced.
     */
    public void setNotCompletedTask(TaskObject task) throws Exception {
        canStartTask(task);

        if (task.Status == TaskStatus.NotCompleted)
            throw new Exception("Задание уже отменено");

        setNotCompletedTaskExecute(task);

        // Обновляет следующее время контрольной точки
        updateNextAlarmTime(task);
        updateWidget();
    }

    /**
     * Records that a task was done with count. It reuses the linked history record, or creates a
     * new Completed one when none exists or the link has gone. A task due today that is fixed or
     * repeating becomes Started, so its follow-up reminders run; any other task goes straight to
     * Completed. After the history branches, history is never null, because one of them always
     * assigns it.
     */
    public void start(TaskObject task, int count) throws Exception {
        canStartTask(task);

        HistoryRepository historyRepository = BusinessObject.get_instance(_context).getHistoryRepository();
        HistoryObject history = null;

        if (task.HistoryId > 0) {
            history = historyRepository.getBy(_context, task.HistoryId);

            if (history == null)
                task.HistoryId = 0;
            else {
                history.Status = TaskStatus.Completed;
                history.Count = count;
                historyRepository.updateCount(_context, history, count);
            }
        }

        // Создадим новую запись в истории для не выполненной задачи
        if (task.HistoryId <= 0) {
            history = HistoryObject.CreateNew();
            history.copyFrom(task);
            history.DateLastChange = BusinessObject.get_instance(_context).getLocaleCalendarWithCurrentTime();
            history.Count = count;
            history.Status = TaskStatus.Completed;
            // Only target templates get a start time on a new history record. The end reminder in
            // getTaskNextAlarmTime reads a start time (DateStarted).
            if (task.Template.ExistTarget)
                history.DateStarted = (Calendar) history.DateLastChange.clone();
            historyRepository.put(_context, history);
        }

        //Если задача имеет давно созданное время alarm, то переставим его на текущее, чтобы alarm был для новой задачи
        if (task.DateNextAlarm != null)
            task.DatePrevAlarm = (Calendar) task.DateNextAlarm.clone();
        // For a repeating task that is not yet running, the repeat interval is restarted from now
        // instead of from the old scheduled time.
        if (task.Status != TaskStatus.Started && task.IsRepeatTask()) {
            task.DateNextAlarm = BusinessObject.get_instance(_context).getLocaleCalendarWithCurrentTime();
        }

        // Проставим статус для выполненной задачи
        TaskRepository repository = BusinessObject.get_instance(_context).getTaskRepository();
        if (task.IsTooday() && (task.IsFixedTask() || task.IsRepeatTask())) {
            repository.setStartedStatus(_context, task, history.Id, TaskStatus.Started);
            LogTo.debug(_context, "Запущено задание: " + task.toString());
        } else {
            repository.setStartedStatus(_context, task, history.Id, TaskStatus.Completed);
            LogTo.debug(_context, "Запущено и выполнено задание: " + task.toString());
        }
        updateNextAlarmTime(task);
        updateWidget();
    }

    /**
     * Moves a task to the following weekday of the same week, at its template's time. It throws
     * when that day already has a task of the same template, or when canToNextDayTask refuses. The
     * moved task becomes Delayed and its alarm is rebuilt at the new time.
     */
    public void toNextDayTask(TaskObject taskItem) throws Exception {
        DayOfWeekObject nextDay = canToNextDayTask(taskItem);

        TaskRepository taskRepository = BusinessObject.get_instance(_context).getTaskRepository();
        ArrayList<TaskObject> taskList = taskRepository.getByDayAndTemplate(_context, taskItem.Template.Id, nextDay.OriginalIndex);
        if (taskList != null && taskList.size() > 0) {
            Resources res = BusinessObject.get_instance(_context).getApplicationContext().getResources();
            throw new Exception(TextUtils.concat(res.getString(R.string.inText), " \"", nextDay.Title, "\" ", res.getString(R.string.taskExistInTime)).toString());
        }

        Calendar newDateCreate = (Calendar) taskItem.DateCreated.clone();
        // For example, a Tuesday task created at 09:30 from a 09:00 template becomes Wednesday
        // 09:00 of the same week.
        newDateCreate.set(Calendar.DAY_OF_WEEK, nextDay.OriginalIndex);
        // Время в перенесённой задаче берём из шаблона
        if (taskItem.Template != null) {
            Calendar templateCalendar = taskItem.Template.getTimeAsCalendar();
            newDateCreate.set(Calendar.HOUR_OF_DAY, templateCalendar.get(Calendar.HOUR_OF_DAY));
            newDateCreate.set(Calendar.MINUTE, templateCalendar.get(Calendar.MINUTE));
            newDateCreate.set(Calendar.SECOND, 0);
            newDateCreate.set(Calendar.MILLISECOND, 0);
        }

        taskItem.Status = TaskStatus.Delayed;
        taskItem.DateCreated = newDateCreate;
        taskItem.DayOfWeek = nextDay;
        taskItem.DateNextAlarm = newDateCreate;
        //DatePrevAlarm -не обновляем, т.к. он не обновился значит нужно напомнить снова
        taskRepository.updateTime(_context, taskItem, newDateCreate, nextDay, TaskStatus.Delayed);

        LogTo.debug(_context, "Перенос задания на следующий день: " + taskItem.toString());
        updateNextAlarmTime(taskItem);
        updateWidget();
    }

    // Обновление временных точек контрольных точек для таймера запуска задачи
    public void updateNextAlarmTime(TaskObject task) {
        updateNextAlarmTime(task, true, true);
    }

    /**
     * Recomputes DateNextAlarm, stores it, and optionally re-arms the alarm. A task without a
     * template is ignored, so its stored time stays as it was.
     */
    public void updateNextAlarmTime(TaskObject task, boolean restartAlarm, boolean setBeforeCurrentTime) {
        if (task != null && task.Template != null) {
            task.DateNextAlarm = getTaskNextAlarmTime(task, setBeforeCurrentTime);
            TaskRepository taskRepository = BusinessObject.get_instance(_context).getTaskRepository();
            taskRepository.updateNextTime(_context, task);

            LogTo.debug(_context, "Обновлено время Alarm для: " + task.toString());

            // Создаём таймеры по задачам
            if (restartAlarm) {
                DayAlarmReceiver.reCreateAlarmToTask(_context, task);
            }
        }
    }

    // Проверка всех задач на корректность и обновление задач по шаблонам с целью
    public synchronized void validateTasks() {
        TaskRepository taskRepository = BusinessObject.get_instance(_context).getTaskRepository();
        ArrayList<TaskObject> taskItems = taskRepository.getAll(_context);

        LogTo.debug(_context, "Проверка всех заданий на корректность");
        // Отменяем все прошлые напоминания
        DayAlarmReceiver.cancelAllAlarms(_context);

        // В эту дату посчитаем что наступил новый день
        Calendar newDayCalendar = (Calendar) BusinessObject.get_instance(_context).getLocaleCalendarWithCurrentTime().clone();
        // Today's midnight is the boundary; tasks created before it belong to past days.
        newDayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        newDayCalendar.set(Calendar.MINUTE, 0);
        newDayCalendar.set(Calendar.SECOND, 0);
        newDayCalendar.set(Calendar.MILLISECOND, 0);

        // Удаление всех задач, созданных неделю назад и ранее
        for (TaskObject taskItem : taskItems) {
            if (taskItem.DateCreated.getTime().getTime() < newDayCalendar.getTime().getTime()) {
                long daysDiference = DateHelper.getDiferenceAtDays(taskItem.DateCreated, newDayCalendar) + 1;
                if (daysDiference >= 7) {
                    taskRepository.remove(_context, taskItem.Id);
                    LogTo.debug(_context, "Удаление старого задания: " + taskItem.toString());
                } else {
                    // Проверяем все старые задания, которые не дошли до нового дня, вообще часть заданий могли остать и с позапрошлых дней,
                    // если пропускать неделю не нужно, а удалять задачи пришлось вручную
                    FillTaskLinks(taskItem);
                    setNotCompletedTaskExecute(taskItem);
                }
            }
        }

        // Обновим все шаблоны которые имеют цель
        TaskTemplateRepository templateRepository = BusinessObject.get_instance(_context).getTaskTemplateRepository();
        ArrayList<TaskTemplateObject> allTemplates = templateRepository.getAll(_context);
        for (TaskTemplateObject templateItem : allTemplates)
            if (templateItem.ExistTarget)
                updateTasksFromTemplate(templateItem);

        updateWidget();
    }
}

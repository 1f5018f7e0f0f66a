/*
 * Holds the app's shared state as a lazily built singleton. That state is the application context,
 * repositories created on first use, cached target and unit lists read through them, and the
 * selected template, day of week and statistics filter. Callers reach it through
 * get_instance(context), and only the application context is kept, so an activity is not held.
 * Cached lists remain until resetTargets or resetUnits drops them. clearDb empties the tables and,
 * with clean_all, discards the instance so the next get_instance builds a fresh one.
 */
package info.normenix.dayplan.core;

import android.content.Context;
import android.content.res.Configuration;

import info.normenix.dayplan.data.HistoryRepository;
import info.normenix.dayplan.data.LoggerRepository;
import info.normenix.dayplan.data.TargetRepository;
import info.normenix.dayplan.data.TaskRepository;
import info.normenix.dayplan.data.TaskTemplateRepository;
import info.normenix.dayplan.data.UnitRepository;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.StateItem;
import info.normenix.dayplan.objects.TaskTargetList;
import info.normenix.dayplan.objects.TaskTemplateObject;
import info.normenix.dayplan.objects.TaskUnitList;

import java.util.Calendar;
import java.util.Locale;

public class BusinessObject {
    private Context _applicationContext;
    private TargetRepository _targetRepository;
    private TaskTargetList _targets;
    private UnitRepository _unitRepository;
    private TaskUnitList _units;
    private TaskTemplateRepository _taskTemplateRepository;
    private TaskRepository _taskRepository;
    private HistoryRepository _historyRepository;
    private TaskTemplateObject _currentTaskTemplate;
    private DayOfWeekObject _currentDayOfWeek;
    private StateItem _statisticState;
    /**
     * Assigned only by get_instance and set back to null by Clear.
     */
    private static BusinessObject _instance = null;

    private BusinessObject() {
        this._targetRepository = null;
        this._targets = null;
        this._unitRepository = null;
        this._taskTemplateRepository = null;
        this._taskRepository = null;
        this._historyRepository = null;
        this._units = null;
        this._currentTaskTemplate = null;
        this._currentDayOfWeek = null;
    }

    public static void Clear() {
        _instance = null;
    }

    /**
     * Double-checked locking creates the instance once. A later call with a context fills it in if
     * the first caller passed null; after that, calls return the instance unchanged.
     */
    public static BusinessObject get_instance(Context applicationContext) {
        if (_instance == null) {
            synchronized (BusinessObject.class) {
                if (_instance == null) {
                    _instance = new BusinessObject();
                    if (applicationContext != null)
                        _instance.setApplicationContext(applicationContext);
                }
            }
        }
        if (_instance != null && (_instance._applicationContext == null) && applicationContext != null) {
            _instance.setApplicationContext(applicationContext);
        }
        return _instance;
    }

//region Private setters and getters
    private void setApplicationContext(Context context) {
        // Stores the application context rather than the one passed in, so an activity given here
        // is not kept alive by the singleton.
        this._applicationContext = context.getApplicationContext();
    }

    private void setStatisticState(StateItem state) {
        _statisticState = state;
    }
    //endregion

    //region Public methods
    public void clearDb(boolean clean_all) {
        //empty all tables
        this.getHistoryRepository().clear(this.getApplicationContext());
        this.getTaskRepository().clear(this.getApplicationContext());
        this.getTaskTemplateRepository().clear(this.getApplicationContext());
        this.getTargetRepository().clear(this.getApplicationContext());
        this.getUnitRepository().clear(this.getApplicationContext());
        LoggerRepository.get_instance().clear(this.getApplicationContext());
        // With clean_all the cached lists are dropped and the singleton is discarded. References
        // already held to this object keep working, but get_instance will build a new one.
        if (clean_all) {
            this.resetUnits();
            this.resetTargets();
            BusinessObject.Clear();
        }
    }

    public Context getApplicationContext() {
        return this._applicationContext;
    }

    public DayOfWeekObject getCurrentDayOfWeek() {
        return this._currentDayOfWeek;
    }

    public TaskTemplateObject getCurrentTaskTemplate() {
        return this._currentTaskTemplate;
    }
//endregion

    //region Getters
    public HistoryRepository getHistoryRepository() {
        if (_historyRepository == null) {
            this._historyRepository = new HistoryRepository();
        }
        return this._historyRepository;
    }

    public Locale getLocale() {
        Context context = this.getApplicationContext();
        Locale locale = null;
        if (context != null) {
            // The locale comes from the current resource configuration when a context is present;
            // otherwise the JVM default is used.
            Configuration conf = context.getResources().getConfiguration();
            locale = conf.locale;
        }
        if (locale == null) locale = Locale.getDefault();
        return locale;
    }

    public Calendar getLocaleCalendar() {
        return Calendar.getInstance(this.getLocale());
    }

    public Calendar getLocaleCalendarWithCurrentTime() {
        Calendar calendar = this.getLocaleCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }

    /**
     * Built on first request with no target and BetweenType 1. The same object is then returned on
     * each call, so changes made to it persist in the singleton.
     */
    public StateItem getStatisticState() {
        if (this._statisticState == null) {
            this._statisticState = new StateItem();
            this._statisticState.Target = null;
            this._statisticState.BetweenType = 1;
        }
        return this._statisticState;
    }

    public TargetRepository getTargetRepository() {
        if (this._targetRepository == null) {
            this._targetRepository = new TargetRepository();
        }
        return this._targetRepository;
    }

    /**
     * Loaded from the target repository once and cached, so rows added later appear only after
     * resetTargets clears the cache.
     */
    public TaskTargetList getTargets() {
        if (this._targets == null) {
            this._targets = new TaskTargetList(
                    this.getTargetRepository().getAll(this.getApplicationContext()));
        }
        return this._targets;
    }

    /**
     * Unlike the repositories, a new TaskManager is created on every call, bound to the stored
     * application context.
     */
    public TaskManager getTaskManager() {
        return new TaskManager(this._applicationContext);
    }

    public TaskRepository getTaskRepository() {
        if (this._taskRepository == null) {
            this._taskRepository = new TaskRepository();
        }
        return this._taskRepository;
    }

    public TaskTemplateRepository getTaskTemplateRepository() {
        if (this._taskTemplateRepository == null) {
            this._taskTemplateRepository = new TaskTemplateRepository();
        }
        return this._taskTemplateRepository;
    }

    public UnitRepository getUnitRepository() {
        if (this._unitRepository == null) {
            this._unitRepository = new UnitRepository();
        }
        return this._unitRepository;
    }

    /**
     * Same caching rule as getTargets, cleared by resetUnits.
     */
    public TaskUnitList getUnits() {
        if (this._units == null) {
            this._units = new TaskUnitList(
                    this.getUnitRepository().getAll(this.getApplicationContext()));
        }
        return this._units;
    }
    //endregion

    //region Public methods
    public void resetTargets() {
        this._targets = null;
    }

    public void resetUnits() {
        this._units = null;
    }
    //endregion

    //region Public setters
    public void setCurrentDayOfWeek(DayOfWeekObject currentDayOfWeek) {
        this._currentDayOfWeek = currentDayOfWeek;
    }

    public void setCurrentTaskTemplate(TaskTemplateObject currentTaskTemplate) {
        this._currentTaskTemplate = currentTaskTemplate;
    }

    //endregion
}

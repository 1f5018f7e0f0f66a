/*
 * Runs at each process start, before any activity. It creates the BusinessObject singleton, seeds
 * the first-run tasks when the first-run preference says so, and schedules the validation alarm if
 * the preference allows. It also holds the activity that BaseActivity registers as current.
 */
package info.normenix.dayplan;

import android.app.Activity;
import android.app.Application;

import info.normenix.dayplan.core.AppPreferences;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.service.DayValidateAlarmReceiver;

public class DayPlanApplication extends Application {

    public boolean IsFirstRun=false;
    /**
     * BaseActivity writes this on resume and clears it on pause or destroy. It is null while none
     * of those activities is in the foreground.
     */
    private Activity mCurrentActivity = null;

    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        BusinessObject businessObject = BusinessObject.get_instance(getApplicationContext());

        // Выполнение разовых задач при первом запуске
        if(AppPreferences.isFirstRunPlus(getApplicationContext())){
            IsFirstRun = true;
        }

        // Nothing in this class resets IsFirstRun, so once set it stays true for the life of the
        // process.
        if (IsFirstRun) {
            // this task will be called only once
            businessObject.getTaskManager().createFirstRunTasks();
        }

        if (AppPreferences.canValidateOnStart(getApplicationContext())) {
            DayValidateAlarmReceiver.CreateAlarm(getApplicationContext(), true);
        }

    }

}

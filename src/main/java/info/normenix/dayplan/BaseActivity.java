/*
 * Common base for the app's activities. It registers the resumed activity with DayPlanApplication
 * and clears that registration on pause or destroy. It asks BuyHelper once per activity instance
 * whether the user is premium and passes the answer to the updateBuyUi hook. It also gives shared
 * helpers to close the app, reach the BusinessObject singleton, find the visible main fragment and
 * open the settings screen.
 */
package info.normenix.dayplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.fragments.BaseFragment;
import info.normenix.dayplan.utils.BuyHelper;
import info.normenix.dayplan.utils.MessageHelper;

public class BaseActivity extends ActionBarActivity {

    /**
     * Set in onCreate by casting the application context, so the app must run as
     * DayPlanApplication. The lifecycle methods below need it to be set.
     */
    protected DayPlanApplication mMyApp;
    private static final int SETTING_ACTIVITY = 2;
    /**
     * 0 means not yet asked, -1 means the query is pending or the answer was no, and 1 means
     * premium. The value is cached per activity instance.
     */
    private int _isPremium=0;

    private void clearReferences(){
        // The registration is cleared only if it still points at this activity, because the next
        // activity may already have registered itself in its onResume before this one is
        // destroyed.
        Activity currActivity = mMyApp.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            mMyApp.setCurrentActivity(null);
    }

    /**
     * Функция закрывает приложение
     */
    public void CloseApp(){
        moveTaskToBack(true);
        getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.finish();
    }

    public BusinessObject getBusinessObject(){
        return BusinessObject.get_instance(this);
    }

    public BaseFragment getCurrentFragment(){
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        // Returns null unless the fragment in mainFragment is visible and is a BaseFragment.
        if(fragment!=null&&fragment.isVisible()&& fragment instanceof BaseFragment) {
            return (BaseFragment) fragment;
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            mMyApp = (DayPlanApplication)this.getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onResume() {

        mMyApp.setCurrentActivity(this);

        // запрос о покупке
        if(_isPremium==0){

            // Marked before the asynchronous query, so a resume while it is still running does not
            // start a second one.
            _isPremium = -1;

            BuyHelper helper = new BuyHelper(this);
            helper.isPremium(new BuyHelper.OnCompleteInitializeHelper() {
                @Override
                public void OnInitialized(String message, boolean isSetupSuccess) {
                    MessageHelper.showMessage(BaseActivity.this, message);

                    _isPremium = isSetupSuccess ? 1 : -1;

                    updateBuyUi(isSetupSuccess);
                }
            });
        }
        else {
            // Later resumes reuse the cached answer without querying again.
            updateBuyUi(_isPremium == 1);
        }

        super.onResume();
    }

    /**
     * Функция отображает окно настроек
     */
    public void showSettingsForm() {

        try {
            Intent showActivity = new Intent(this, SettingsActivity.class);
            // The SETTING_ACTIVITY request code tags the result that comes back from the settings
            // screen.
            startActivityForResult(showActivity, SETTING_ACTIVITY);

        } catch (Exception e) {
            MessageHelper.showMessage(this, e.getMessage());
        }
    }

    /**
     * функция для переопределения в дочерних объектах по обновлению ui после возможно покупки
      */
    protected void updateBuyUi(boolean isPremium){
    }
}

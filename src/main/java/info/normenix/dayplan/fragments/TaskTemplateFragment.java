/*
 * Edits one task template in a two-tab pager: a general page run by TaskViewHelper and a reminder
 * page run by TaskReminderViewHelper, both bound to the same template object. The template is
 * handed over through the shared BusinessObject's current-template slot, set in CreateInstance and
 * read back in onCreateView, while the templates flag travels in the arguments. Control values are
 * pulled into the template on pause, on state save and before saving. Saving persists the template
 * through the task manager, and CloseFragment then clears the slot and returns to the task list.
 */
package info.normenix.dayplan.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import info.normenix.dayplan.MainActivity;
import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.objects.TaskTemplateObject;
import info.normenix.dayplan.uilib.SlidingTabLayout;
import info.normenix.dayplan.utils.MessageHelper;

public class TaskTemplateFragment extends BaseFragment implements TimePickerDialog.OnTimeSetListener {
    /**
     * The template being edited, taken from BusinessObject in onCreateView; both helpers modify
     * this same object.
     */
    private TaskTemplateObject _taskTemplate = null;
    /**
     * Passed to OpenTaskListFragment on close to choose which list to return to.
     */
    private boolean isTemplates = false;
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    /**
     * Created only when the pager instantiates each page, so either helper may still be null;
     * callers check before use.
     */
    private TaskViewHelper _taskViewHelper;
    private TaskReminderViewHelper _taskReminderViewHelper;

    /**
     * The template is not placed in the arguments. It is parked in the BusinessObject singleton
     * for onCreateView to pick up, so this call must come before the fragment's view is created.
     * The flag is stored as 1 or 0 under IsTemplates.
     */
    public static TaskTemplateFragment CreateInstance(Context context, TaskTemplateObject taskTemplate, boolean isTemplate) {
        TaskTemplateFragment fragment = new TaskTemplateFragment();
        Bundle args = new Bundle();
        args.putInt("IsTemplates", isTemplate ? 1 : 0);
        fragment.setArguments(args);
        BusinessObject businessObject = BusinessObject.get_instance(context);
        businessObject.setCurrentTaskTemplate(taskTemplate);
        return fragment;
    }

    private void SaveExecute() {
        if (_taskTemplate != null) {
            try {
                // The fragment closes only after a successful save. On any exception it stays
                // open, and the error is printed, logged and shown to the user.
                getBusinessObject().getTaskManager().save(_taskTemplate);
                CloseFragment();
            } catch (Exception ex) {
                ex.printStackTrace();
                LogTo.debug(getActivity(), ex.toString());
                MessageHelper.showMessage(getActivity(), ex.getMessage());
            }
        }
    }

    @Override
    public boolean CloseFragment() {
        boolean result = false;
        BusinessObject businessObject = getBusinessObject();
        // The shared current template is cleared even when no MainActivity is available to
        // navigate to.
        businessObject.setCurrentTaskTemplate(null);
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.OpenTaskListFragment(isTemplates);
            result = true;
        }
        return result;
    }

    /**
     * Each helper writes its own controls' values into the shared template; pages not yet
     * instantiated are skipped.
     */
    public void GetDataFromControls() {
        if (_taskTemplate != null) {
            if (_taskViewHelper != null) {
                _taskViewHelper.GetDataFromControls();
            }
            if (_taskReminderViewHelper != null) {
                _taskReminderViewHelper.GetDataFromControls();
            }
        }
    }

    @Override
    public void PrepareOptionsMenu(Menu menu) {
        super.PrepareOptionsMenu(menu);
        menu.findItem(R.id.action_save).setVisible(true);
    }

    @Override
    public void UpdateControls() {
        if (_taskTemplate != null) {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                // An Id of 0 marks a template not yet saved, which gets the new-task title.
                mainActivity.setTitle(_taskTemplate.Id == 0 ? getString(R.string.newTaskText) : getString(R.string.taskText));
            }

            // Every refresh returns the pager to the first tab.
            mViewPager.setCurrentItem(0);
            if (_taskViewHelper != null) {
                _taskViewHelper.UpdateControls();
            }
            if (_taskReminderViewHelper != null) {
                _taskReminderViewHelper.UpdateControls();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_main, container, false);
        // The fragment instance and its fields are kept across activity recreation.
        setRetainInstance(true);
        BusinessObject businessObject = BusinessObject.get_instance(getActivity());
        _taskTemplate = businessObject.getCurrentTaskTemplate();
        if (_taskTemplate != null) {
            // A saved state, when present, takes precedence over the original arguments, both for
            // the flag and for the template's LoadState.
            if (savedInstanceState != null) {
                isTemplates = savedInstanceState.getInt("IsTemplates", 0) == 1;
                _taskTemplate.LoadState(savedInstanceState);
            } else {
                Bundle args = getArguments();
                isTemplates = args.getInt("IsTemplates", 0) == 1;
                _taskTemplate.LoadState(getArguments());
            }
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                // Control values are copied into the template before saving so that edits on
                // either tab are included.
                GetDataFromControls();
                SaveExecute();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        // Copies edits into the shared template object before the fragment pauses.
        GetDataFromControls();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        GetDataFromControls();
        _taskTemplate.SaveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Updates the template's start time, then lets the general page refresh its display.
        _taskTemplate.setTimeFrom(hour, minute);
        _taskViewHelper.onTimeChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Both pages are inflated by SamplePagerAdapter; the tab strip reads its titles through
        // setViewPager.
        mViewPager.setAdapter(new SamplePagerAdapter());

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        _taskTemplate.LoadState(savedInstanceState);
    }

    /**
     * Two-page adapter. Position 0 inflates the general task layout and any other position the
     * reminder layout; each gets a new helper bound to _taskTemplate and filled at once.
     */
    private class SamplePagerAdapter extends PagerAdapter {

        /**
         * @return the number of pages to display
         */
        @Override
        public int getCount() {
            return 2;
        }

        /**
         * @return true if the value returned from {@link #instantiateItem(ViewGroup, int)} is the
         * same object as the {@link View} added to the {@link ViewPager}.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself, so an identity comparison matches
            // them.
            return o == view;
        }

        /**
         * Return the title of the item at {@code position}. This is what is displayed in the
         * {@link SlidingTabLayout}.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.general_tab_text);
                    break;
                case 1:
                    title = getString(R.string.reminder_text);
                    break;
                default:
                    // Fallback title; for example, position 2 gives "Item 3". getCount limits
                    // positions to 0 and 1.
                    title = "Item " + (position + 1);
                    break;
            }
            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (position == 0) {
                view = getActivity().getLayoutInflater().inflate(R.layout.fragment_task, container, false);
                // Re-instantiating a page replaces its helper, so GetDataFromControls reads the
                // most recently created page views.
                _taskViewHelper = new TaskViewHelper();
                _taskViewHelper.init(TaskTemplateFragment.this, view, _taskTemplate);
                _taskViewHelper.UpdateControls();
            } else {
                view = getActivity().getLayoutInflater().inflate(R.layout.fragment_task_reminder, container, false);
                _taskReminderViewHelper = new TaskReminderViewHelper();
                _taskReminderViewHelper.init(TaskTemplateFragment.this, view, _taskTemplate);
                _taskReminderViewHelper.UpdateControls();
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view; the helper field still refers to it until the page is
            // recreated.
            container.removeView((View) object);
        }
    }

}

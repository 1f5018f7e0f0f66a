/*
 * Shows either one weekday's tasks or all templates as expandable cards, with a one-group
 * expandable picker of weekdays above the list. The chosen day lives in selectedDayOfWeek. The
 * picker, swipes on the list and the "today" label change it through ChangeCategory, which calls
 * UpdateControls to fetch tasks from the business object's task manager and refill
 * TaskCardsAdapter. Card buttons call the fragment's action methods, which hand the task to a new
 * TaskUIHelper and call UpdateControls again on Success. State is kept as ints in a Bundle and
 * read back in onCreateView and onViewStateRestored. Expired cards start endless colour animations
 * that are cancelled whenever the list is refilled or the view is destroyed.
 */
package info.normenix.dayplan.fragments;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;

import info.normenix.dayplan.MainActivity;
import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.TaskUIHelper;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;
import info.normenix.dayplan.objects.TaskTemplateObject;
import info.normenix.dayplan.uilib.AnimatedExpandableListView;
import info.normenix.dayplan.uilib.OnSwipeTouchListener;
import info.normenix.dayplan.utils.Converter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Both inner adapters read the fragment's fields directly (isTemplates, selectedDayOfWeek,
 * todayDayOfWeek and categoryListView), so changing one of these changes how the next bound row
 * looks.
 */
public class TaskListFragment extends BaseFragment {

    /**
     * Start delay, in milliseconds, that onCreateView passes to the fade-in animator of the task
     * list.
     */
    private static final int INITIAL_DELAY_MILLIS = 300;

    /**
     * Hosts the task cards through the AlphaInAnimationAdapter wrapper and also carries the swipe
     * listener that moves between days.
     */
    private ListView mListView;
    /**
     * Set to null together with mCurrentDateText once template mode has removed both views.
     * CategoryAdapter's changeIcon, collapseGroup and expandGroup check it for null before use.
     */
    private AnimatedExpandableListView categoryListView;

    /**
     * In template mode UpdateControls uses a null here as the sign that the header and picker have
     * already been removed.
     */
    private TextView mCurrentDateText;

    /**
     * Day whose tasks are listed. LoadState sets it from the saved index or to today, and
     * CategoryAdapter.getGroup fills it with today when it is still null.
     */
    private DayOfWeekObject selectedDayOfWeek;
    /**
     * Fixed at view creation. UpdateControls uses it to place the header date when no day is
     * selected, and card building reads its IsLastWeekDay.
     */
    private DayOfWeekObject todayDayOfWeek;

    /**
     * Only LoadState reads this, from the "SelTaskId" key. A value above zero makes it skip
     * restoring the saved day.
     */
    private long selectedTaskId;
    /**
     * Wraps the list of tasks shown. The same instance is refilled in place by update rather than
     * replaced.
     */
    private TaskCardsAdapter taskCardsAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * When true, the list shows templates wrapped as tasks, day changes are ignored, and the
     * header and picker are removed. It is stored in the Bundle as 1 or 0.
     */
    private boolean isTemplates = false;


    //region Gestures

    private void ChangeCategory(int childPosition) {
        // The picker is collapsed before the day changes.
        categoryAdapter.collapseGroup();
        // The picker has only group 0, so the child position alone picks the day through the
        // adapter's getWeekDayByIndex mapping.
        ChangeCategory(categoryAdapter.getChild(0, childPosition));
    }

    /**
     * Does nothing in template mode, when either day is null, or when the same instance is chosen
     * again; the check uses != and so compares references. Otherwise it stores the day and
     * refreshes both the picker header and the task list.
     */
    private void ChangeCategory(final DayOfWeekObject dayOfWeek) {

        if (!isTemplates && selectedDayOfWeek != null && dayOfWeek != null && selectedDayOfWeek != dayOfWeek) {
            selectedDayOfWeek = dayOfWeek;
            // Rebinds the group view, whose title is read from selectedDayOfWeek through getGroup,
            // so the header shows the new day.
            categoryAdapter.notifyDataSetChanged();
            UpdateControls();
        }
    }

    //endregion

    //region State

    public void LoadState(Bundle savedInstanceState) {
        // A null bundle leaves every field as it is, which is why onViewStateRestored(null) has no
        // effect.
        if (savedInstanceState != null) {
            // The flag is stored as an int. Only the exact value 1 means template mode, and a
            // missing key gives 0.
            isTemplates = savedInstanceState.getInt("IsTemplates", 0) == 1;
            // A missing key gives -1. That is ≤ 0, so the next branch restores the saved day.
            selectedTaskId = savedInstanceState.getInt("SelTaskId", -1);
            if (selectedTaskId <= 0) {
                // Example: SelTaskId missing gives -1, so the day is looked up by the saved
                // "SelDayId" index. If that key is missing too, -1 is passed, and a null result
                // falls through to today below.
                selectedDayOfWeek = DayOfWeekObject.getWeekDayByOriginalIndex(savedInstanceState.getInt("SelDayId", -1));
            }
            // Also covers a positive task id that skipped the lookup above while no day had been
            // chosen earlier; in both cases today is used.
            if (selectedDayOfWeek == null) {
                selectedDayOfWeek = DayOfWeekObject.getCurrentDay();
            }
        }
    }

    @Override
    public void PrepareOptionsMenu(Menu menu) {
        super.PrepareOptionsMenu(menu);
    }

    /**
     * Writes the day's OriginalIndex, the same kind of index that LoadState passes to
     * getWeekDayByOriginalIndex, or -1 when no day is chosen. Template mode is written as 1 or 0.
     */
    public void SaveState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.putInt("SelDayId", selectedDayOfWeek != null ? selectedDayOfWeek.OriginalIndex : -1);
            savedInstanceState.putInt("IsTemplates", isTemplates ? 1 : 0);
        }
    }

//endregion

    //region UI

    @Override
    public void UpdateControls() {

        // In template mode the date header and picker are taken out of their LinearLayout parents
        // on the first call only. Nulling mCurrentDateText makes later calls skip the removal, and
        // nulling categoryListView makes the adapter's null checks skip the picker.
        if (isTemplates) {
            if (mCurrentDateText != null) {
                ((LinearLayout) mCurrentDateText.getParent()).removeView(mCurrentDateText);
                ((LinearLayout) categoryListView.getParent()).removeView(categoryListView);
                mCurrentDateText = null;
                categoryListView = null;
            }
            // Shows every template as a task, whatever day is selected.
            taskCardsAdapter.update(getBusinessObject().getTaskManager().getAllTemplatesAsTask());
        } else {
            // Starts from the current time. Only the day of week is changed next, so the header
            // date stays within the current week.
            Calendar currentDate = BusinessObject.get_instance(null).getLocaleCalendarWithCurrentTime();
            // OriginalIndex is used as a Calendar DAY_OF_WEEK value. Setting it moves the date to
            // that weekday of the same calendar week, falling back to today's weekday when nothing
            // is selected.
            currentDate.set(Calendar.DAY_OF_WEEK, selectedDayOfWeek != null ? selectedDayOfWeek.OriginalIndex : todayDayOfWeek.OriginalIndex);

            // The pattern gives a two-digit day, the full month name and a four-digit year.
            mCurrentDateText.setText(Converter.formatDate(currentDate.getTime(), "dd MMMM yyyy"));
            // update cancels running pulses and collapses open cards before the new tasks replace
            // the old ones.
            taskCardsAdapter.update(getBusinessObject().getTaskManager().getTasksBy(selectedDayOfWeek));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflated without attaching to the container; the framework attaches the returned view.
        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Keeps this instance and its fields across configuration changes, while the views below
        // are rebuilt each time onCreateView runs.
        setRetainInstance(true);
        // Saved state wins over the creation arguments. LoadState treats a null bundle as nothing
        // to load.
        if (savedInstanceState != null)
            LoadState(savedInstanceState);
        else
            LoadState(getArguments());

        // Captured once per view creation, so the "today" shown can lag if the view stays open
        // past midnight.
        todayDayOfWeek = DayOfWeekObject.getCurrentDay();

        mCurrentDateText = (TextView) rootView.findViewById(R.id.currentDateText);
        mListView = (ListView) rootView.findViewById(R.id.list_view);
        // Starts with an empty list that the adapter keeps as Values. UpdateControls fills it
        // later through update.
        taskCardsAdapter = new TaskCardsAdapter(getActivity(), new ArrayList<TaskObject>());

        final AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(taskCardsAdapter);
        // The list must be attached before the view animator is read on the next lines.
        animAdapter.setAbsListView(mListView);
        // The assert is checked only when assertions are enabled, so in a normal run a null
        // animator would fail on the following call instead.
        assert animAdapter.getViewAnimator() != null;
        animAdapter.getViewAnimator().setInitialDelayMillis(INITIAL_DELAY_MILLIS);
        mListView.setAdapter(animAdapter);
        // Lets at most one card be expanded at once; expanding another one collapses the earlier
        // one.
        taskCardsAdapter.setLimit(1);

        categoryAdapter = new CategoryAdapter(getActivity());
        categoryListView = (AnimatedExpandableListView) rootView.findViewById(R.id.list_category_view);
        categoryListView.setAdapter(categoryAdapter);
        // Hides the platform group arrow, since the group view draws its own arrow image that
        // changeIcon manages.
        categoryListView.setGroupIndicator(getResources().getDrawable(R.drawable.emptyrect));
        // A picked day collapses the picker, changes the day and flips the arrow. Returning true
        // marks the click as handled.
        categoryListView.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ChangeCategory(childPosition);
                categoryAdapter.changeIcon();
                return true;
            }
        });

        // Builds a new template limited to the selected day and opens the task screen for it. This
        // needs selectedDayOfWeek to be set, which LoadState or the picker's getGroup normally
        // does.
        rootView.findViewById(R.id.newImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity _activity = getMainActivity();
                if (_activity != null) {

                    TaskTemplateObject template = TaskTemplateObject.CreateNew();
                    // Drops the days that CreateNew put on the template so that only the selected
                    // day remains.
                    template.DaysOfWeek.clear();
                    template.DaysOfWeek.add(selectedDayOfWeek.OriginalIndex);

                    // Records the day on the shared business object before the task screen opens,
                    // the same way openTask does.
                    getBusinessObject().setCurrentDayOfWeek(selectedDayOfWeek);

                    _activity.OpenTaskFragment(template, isTemplates);
                }
            }
        });

        // A swipe right moves to the previous day and a swipe left to the next one. ChangeCategory
        // ignores both in template mode.
        mListView.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            public void onSwipeRight() {
                ChangeCategory(selectedDayOfWeek.getPrevDay());
            }

            public void onSwipeLeft() {
                ChangeCategory(selectedDayOfWeek.getNextDay());
            }

        });


        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view goes away so the infinite colour animators stop driving views
        // that are no longer shown.
        taskCardsAdapter.cancelPulses();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        MainActivity mainActivity = getMainActivity();
        switch (item.getItemId()) {
            case R.id.action_open_logs:
                if (mainActivity != null) {
                    mainActivity.OpenLogsFragment();
                }
                return true;
            case R.id.action_clear_db:
                // After clearing the database, the task list is reopened in the same mode so that
                // no stale cards remain.
                BusinessObject.get_instance(getActivity()).clearDb(true);
                if (mainActivity != null) {
                    mainActivity.OpenTaskListFragment(isTemplates);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

//endregion

    //region Another events

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the day and mode before the base class saves its own state.
        SaveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView, so a non-null saved bundle is read a second time here. This
        // does not refresh the list by itself.
        LoadState(savedInstanceState);
    }

//endregion

    //region Button's Events

    public boolean completedTaskClicked(final TaskObject cur_task){
        // All action methods below follow one pattern. A fresh TaskUIHelper for the current
        // activity does the work, Success refreshes the list through UpdateControls, and Canceled
        // leaves the list as it is. This one handles the complete button and returns the helper's
        // result unchanged.
        return (new TaskUIHelper(getActivity())).completedTaskClicked(cur_task, new TaskUIHelper.OnExecute(){
            @Override
            public void Canceled() {}

            @Override
            public void Success() {
                UpdateControls();
            }
        });
    }

    public boolean breakTask(final TaskObject cur_task) {
        // Used by the break button of started repeat tasks; it asks the helper to end the task.
        return (new TaskUIHelper(getActivity())).endTask(cur_task, new TaskUIHelper.OnExecute(){
            @Override
            public void Canceled() {}

            @Override
            public void Success() {
                UpdateControls();
            }
        });
    }

    public void setNotCompletedTask(final TaskObject cur_task){
        (new TaskUIHelper(getActivity())).setNotCompletedTask(cur_task, new TaskUIHelper.OnExecute(){
            @Override
            public void Canceled() {}

            @Override
            public void Success() {
                UpdateControls();
            }
        });
    }

    public void toNextDayTask(final TaskObject cur_task){
        (new TaskUIHelper(getActivity())).toNextDayTask(cur_task, new TaskUIHelper.OnExecute(){
            @Override
            public void Canceled() {}

            @Override
            public void Success() {
                UpdateControls();
            }
        });
    }

    public void removeTask(final TaskObject cur_task){
        (new TaskUIHelper(getActivity())).removeTask(cur_task, isTemplates, new TaskUIHelper.OnExecute(){
            @Override
            public void Canceled() {}

            @Override
            public void Success() {
                UpdateControls();
            }
        });
    }

    /**
     * Opens the task's template rather than the task itself, after recording the selected day on
     * the business object. A null task or activity does nothing.
     */
    public void openTask(final TaskObject cur_task){

        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null && cur_task != null) {
            getBusinessObject().setCurrentDayOfWeek(selectedDayOfWeek);
            mainActivity.OpenTaskFragment(cur_task.Template, isTemplates);
        }
    }

    public boolean delayedTask(final TaskObject cur_task) {
        // Used by the delay button, which is shown only for new tasks.
        return (new TaskUIHelper(getActivity())).delayedTask(cur_task, new TaskUIHelper.OnExecute(){
            @Override
            public void Canceled() {}

            @Override
            public void Success() {
                UpdateControls();
            }
        });
    }

    //endregion

    //region Adapters

    private class CategoryAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        /**
         * The picker adapter has a single group whose header shows the selected day and whose
         * children list all week days. The inflater comes from the context given at construction.
         */
        private LayoutInflater inflater;

        /**
         * Holder of the group view bound most recently. With one group this is the header, and
         * changeIcon flips its arrow.
         */
        private GroupHolder groupHolder;

        public CategoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Cached in the child view's tag so that reused rows skip findViewById.
         */
        private class ChildHolder {
            TextView title;
        }

        /**
         * Stored both in the header view's tag and in the title's tag.
         */
        private class GroupHolder {
            public TextView title;
            public TextView tooday;
            public ImageView image;
        }

        @Override
        public DayOfWeekObject getChild(int groupPosition, int childPosition) {
            // The group index is ignored. Child positions map through getWeekDayByIndex, which is
            // a different lookup from the OriginalIndex used for saving and for Calendar.
            return DayOfWeekObject.getWeekDayByIndex(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The id is the position itself, which matches hasStableIds while the list of week
            // days stays the same.
            return childPosition;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;
            // A negative position leaves item null and takes the fallback title below.
            DayOfWeekObject item = null;
            if (childPosition >= 0)
                item = getChild(groupPosition, childPosition);
            // New rows are inflated and tagged with a holder; reused rows take their holder from
            // the tag.
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.list_category_item, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.textTitle);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            if (item != null) {
                holder.title.setText(item.Title);
            } else {
                // Without an item the row shows the first week day's title, or an empty text when
                // there are no days.
                if (getRealChildrenCount(0) > 0)
                    holder.title.setText(getChild(0, 0).Title);
                else
                    holder.title.setText("");
            }
            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // One child per entry of getWeekDays.
            return DayOfWeekObject.getWeekDays().size();
        }

        @Override
        public DayOfWeekObject getGroup(int groupPosition) {
            // Binding the header sets the fragment's selected day to today when none was chosen.
            // Other code depends on this side effect to have a day set.
            if (selectedDayOfWeek == null)
                selectedDayOfWeek = DayOfWeekObject.getCurrentDay(); // Today
            return selectedDayOfWeek;
        }

        @Override
        public int getGroupCount() {
            // Exactly one group, which is why every expand, collapse and lookup uses group 0.
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 1;
        }

        /**
         * The arrow is set from the state before the toggle that follows. Example: the group is
         * expanded, collapseGroup calls this first, the arrow becomes arrow_down_float, and then
         * the collapse animation starts. Any exception is swallowed, so a missing view only leaves
         * the icon unchanged.
         */
        private void changeIcon() {
            try {
                if (groupHolder != null && groupHolder.image != null) {
                    // The old background is cleared and the view redrawn before the new arrow is
                    // set.
                    groupHolder.image.setBackgroundDrawable(null);
                    groupHolder.image.invalidate();
                    if (categoryListView != null && categoryListView.isGroupExpanded(0))
                        groupHolder.image.setBackgroundResource(android.R.drawable.arrow_down_float);
                    else
                        groupHolder.image.setBackgroundResource(android.R.drawable.arrow_up_float);
                }
            } catch (Exception e) {

            }
        }

        /**
         * Flips the icon first, then animates a collapse only when the group is open, so calling
         * it on a closed picker just updates the icon.
         */
        public void collapseGroup() {
            changeIcon();
            if (categoryListView != null && categoryListView.isGroupExpanded(0)) {
                categoryListView.collapseGroupWithAnimation(0);
            }
        }

        /**
         * Mirrors collapseGroup and animates an expand only when the group is closed.
         */
        public void expandGroup() {
            changeIcon();
            if (categoryListView != null && !categoryListView.isGroupExpanded(0)) {
                categoryListView.expandGroupWithAnimation(0);
            }
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
            // getGroup may set selectedDayOfWeek as a side effect, so item is never null here.
            DayOfWeekObject item = getGroup(groupPosition);

            // Listeners are attached only when the view is first inflated. A reused view keeps
            // them, and in both branches the groupHolder field points at the header being bound.
            if (convertView == null) {
                groupHolder = new GroupHolder();
                convertView = inflater.inflate(R.layout.list_category_group_item, parent, false);
                convertView.setTag(groupHolder);
                groupHolder.title = (TextView) convertView.findViewById(R.id.textTitle);
                groupHolder.image = (ImageView) convertView.findViewById(R.id.category_arrow_image);
                groupHolder.title.setTag(groupHolder);
                // Tapping the title toggles the picker the same way as tapping anywhere on the
                // row.
                groupHolder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (categoryListView.isGroupExpanded(0)) {
                            collapseGroup();
                        } else {
                            expandGroup();
                        }
                    }
                });
                groupHolder.tooday = (TextView) convertView.findViewById(R.id.textTodayTitle);
                // Jumps to the current day and closes the picker. ChangeCategory ignores this when
                // today is the same instance as the selected day or in template mode.
                groupHolder.tooday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangeCategory(DayOfWeekObject.getCurrentDay());
                        collapseGroup();
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (categoryListView.isGroupExpanded(0)) {
                            collapseGroup();
                        } else {
                            expandGroup();
                        }
                    }
                });
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }

            // Set on every bind, including reuse, so notifyDataSetChanged after a day change shows
            // the new day.
            groupHolder.title.setText(item.Title);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows must be selectable for the child click listener set in onCreateView to
            // fire.
            return true;
        }
    }

    /**
     * Each task gets a title view and a content view inside the list_expand_item_task container.
     * The title shows the state icon, texts and the expiry pulse, and the content holds the action
     * buttons. Both view methods read Values by position, and update refills it in place.
     */
    private class TaskCardsAdapter extends ExpandableListItemAdapter<TaskObject> {

        private Context mContext;
        /**
         * The list passed in at construction, read by position in both view methods and refilled
         * by update.
         */
        private ArrayList<TaskObject> Values;
        /** The endless colour pulses of expired cards, ended when the list is refilled or left. */
        private ArrayList<AnimatorSet> pulses = new ArrayList<>();

        public TaskCardsAdapter(Context context, ArrayList<TaskObject> objects) {
            // The two ids name the parents inside the container that take the title view and the
            // content view.
            super(context, R.layout.list_expand_item_task, R.id.l_task_title, R.id.l_task_card, objects);
            mContext = context;
            Values = objects;
        }

        @Override
        @NonNull
        public View getContentView(final int position, @Nullable View convertView, @NonNull final ViewGroup parent) {
            // A reused view is tagged with the task it was built for. A different task forces a
            // rebuild, while the same task keeps the buttons exactly as built, because buttons are
            // only set up when convertView is null.
            final TaskObject item = Values.get(position);
            if (convertView != null && item != null) {
                TaskObject tagItem = (TaskObject)convertView.getTag();
                if (tagItem != null && tagItem != item)
                    convertView = null;
            }
            if (convertView == null) {

                // New covers the None and Delayed states. A removed task counts as none of these
                // four states, so it gets no state-based buttons.
                final boolean isNew = item != null && (item.Status == TaskStatus.None || item.Status == TaskStatus.Delayed) && !item.IsRemoved;
                final boolean isStarted = item != null && item.Status == TaskStatus.Started && !item.IsRemoved;

                final boolean isComplete = item != null && item.Status == TaskStatus.Completed && !item.IsRemoved;
                final boolean isNotComplete = item != null && item.Status == TaskStatus.NotCompleted && !item.IsRemoved;

                final boolean todayIsLastWeekday = todayDayOfWeek.IsLastWeekDay;

                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.list_expand_item_task_card, parent, false);

                convertView.setTag(item);

                // The full button set is offered only for a task that is due today and only
                // outside template mode. Everything else falls to the reduced set in the else
                // branch.
                if (!isTemplates && item.IsTooday()) {
                    TextView completeTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_complete);
                    // Every button stores the position, and its click handler reads the position
                    // back from the tag to fetch the task through getItem.
                    completeTaskButton.setTag(position);

                    // Labels for new tasks: a fixed task shows the delayed-start text, a repeat
                    // task the repeat-complete text, and any other task the plain completed text.
                    // Started tasks show the delayed-end text when fixed and the repeat-complete
                    // text otherwise.
                    if (isNew) {
                        if (item.IsFixedTask())
                            completeTaskButton.setText(R.string.taskDelayedStart);
                        else if (item.IsRepeatTask())
                            completeTaskButton.setText(R.string.taskRepeatComplete);
                        else
                            completeTaskButton.setText(R.string.setTaskCompleted);
                    } else if (isStarted) {
                        if (item.IsFixedTask())
                            completeTaskButton.setText(R.string.taskDelayedEnd);
                        else
                            completeTaskButton.setText(R.string.taskRepeatComplete);
                    }

                    if (isComplete) {
                        // A completed task keeps its button only when its template has a target
                        // and the task is saved. The button then asks the many-complete question;
                        // otherwise the button's whole panel (its parent) is removed from the
                        // card.
                        if (item.Template.ExistTarget && item.Id > 0) {
                            completeTaskButton.setText(R.string.taskManyCompleteQuestion);
                            completeTaskButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    completedTaskClicked(getItem((int) v.getTag()));


                                    }
                            });
                        } else {
                            ((RelativeLayout) completeTaskButton.getParent().getParent()).removeView((View) completeTaskButton.getParent());
                        }
                    } else {
                        // Every other state, including a started task or one with no matching
                        // state, sends the click to completedTaskClicked.
                        completeTaskButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                completedTaskClicked(getItem((int) v.getTag()));

                                }
                        });
                    }

                    TextView delayedTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_delay);
                    delayedTaskButton.setTag(position);
                    // A started repeat task gets a break button in place of delay. A new task
                    // keeps delay, and any other task loses the panel.
                    if (isStarted && !isNew && item.IsRepeatTask()) {
                        delayedTaskButton.setText(R.string.taskBreak);
                        delayedTaskButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                breakTask(getItem((int) v.getTag()));

                                }
                        });
                    } else if (isNew) {
                        delayedTaskButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                delayedTask(getItem((int) v.getTag()));

                                }
                        });
                    } else {
                        ((RelativeLayout) delayedTaskButton.getParent().getParent()).removeView((View) delayedTaskButton.getParent());
                    }

                    //Optional
                    boolean used_nextDayButton = true;
                    // The used_nextDayButton flag records whether this panel stays. The
                    // not-completed step below repositions the cancel panel when it is gone.
                    TextView delayedNextDayTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_nextday);
                    delayedNextDayTaskButton.setTag(position);
                    // Moving a task to the next day is offered only for new tasks, and only when
                    // today is not the last weekday.
                    if (isNew && !todayIsLastWeekday) {
                        delayedNextDayTaskButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                toNextDayTask(getItem((int) v.getTag()));

                                }
                        });
                    } else {
                        ((RelativeLayout) delayedNextDayTaskButton.getParent().getParent()).removeView((View) delayedNextDayTaskButton.getParent());
                        used_nextDayButton = false;
                    }

                    TextView notCompletedTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_notсomplete);
                    notCompletedTaskButton.setTag(position);
                    // Offered only for new tasks whose template has a target.
                    if (isNew && item.Template != null && item.Template.ExistTarget) {

                        // The if covers the whole try block: the layout is adjusted only when the
                        // next-day panel was removed. Layout errors are swallowed and leave the
                        // panel where the XML put it.
                        if (!used_nextDayButton)
                        try {
                            // Converts 10dp to pixels. For example, a density of 1.5 gives 15 px,
                            // and the cast below truncates any fraction.
                            float top = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                            params.setMargins(0, (int) top, 0, 0); // Left, top, right, bottom
                            // Places the cancel panel under the delay panel with that top margin,
                            // in place of the rule for the removed panel.
                            params.addRule(RelativeLayout.BELOW, R.id.btnpanel_task_delay);
                            View delayedTaskCancelButtonPanel = convertView.findViewById(R.id.btnpanel_task_cancel);
                            if (delayedTaskCancelButtonPanel != null) {
                                delayedTaskCancelButtonPanel.setLayoutParams(params);
                            }
                        } catch (Exception e) {
                        }

                        notCompletedTaskButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                setNotCompletedTask(getItem((int) v.getTag()));

                                }
                        });
                    } else {
                        ((RelativeLayout) notCompletedTaskButton.getParent().getParent()).removeView((View) notCompletedTaskButton.getParent());
                    }

                    TextView openTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_open);
                    openTaskButton.setTag(position);
                    // Opening needs a saved template (Id > 0) that is not removed.
                    if (item.Template != null && item.Template.Id > 0 && !item.Template.IsRemoved) {
                        openTaskButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                openTask(getItem((int) v.getTag()));

                                }
                        });
                    } else {
                        ((RelativeLayout) openTaskButton.getParent().getParent()).removeView((View) openTaskButton.getParent());
                    }

                    TextView removeTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_remove);
                    removeTaskButton.setTag(position);
                    // Only saved tasks can be removed here.
                    if (item.Id > 0) {
                        removeTaskButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                removeTask(getItem((int) v.getTag()));

                                }
                        });
                    } else {
                        ((RelativeLayout) removeTaskButton.getParent().getParent()).removeView((View) removeTaskButton.getParent());
                    }


                } else {
                    // Reduced set for template mode and for tasks not due today. Only the
                    // complete, open and remove buttons can remain.
                    TextView completeTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_complete);
                    completeTaskButton.setTag(position);
                    // Outside template mode, a not-completed task offers the short "forgot to
                    // complete" prompt, which is routed through completedTaskClicked.
                    if (!isTemplates && isNotComplete) {
                        completeTaskButton.setText(R.string.fogetCompletedQuestionShort);
                        completeTaskButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                completedTaskClicked(getItem((int) v.getTag()));

                                }
                        });
                    } else {
                        ((RelativeLayout) completeTaskButton.getParent().getParent()).removeView((View) completeTaskButton.getParent());
                    }

                    // The delay, next-day and not-completed panels are always removed in this
                    // branch.
                    TextView delayTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_delay);
                    ((RelativeLayout) delayTaskButton.getParent().getParent()).removeView((View) delayTaskButton.getParent());

                    TextView delayNextDayTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_nextday);
                    ((RelativeLayout) delayNextDayTaskButton.getParent().getParent()).removeView((View) delayNextDayTaskButton.getParent());

                    TextView notCompletedTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_notсomplete);
                    ((RelativeLayout) notCompletedTaskButton.getParent().getParent()).removeView((View) notCompletedTaskButton.getParent());

                    TextView openTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_open);
                    openTaskButton.setTag(position);
                    if (item.Template != null && item.Template.Id > 0 && !item.Template.IsRemoved) {
                        openTaskButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                openTask(getItem((int) v.getTag()));

                                }
                        });
                    } else {
                        ((RelativeLayout) openTaskButton.getParent().getParent()).removeView((View) openTaskButton.getParent());
                    }

                    TextView removeTaskButton = (TextView) convertView.findViewById(R.id.list_item_task_remove);
                    removeTaskButton.setTag(position);
                    // In template mode removal is offered even for an unsaved task, since
                    // removeTask then acts on the template.
                    if (item.Id > 0 || isTemplates) {
                        removeTaskButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                removeTask(getItem((int) v.getTag()));

                                }
                        });
                    } else {
                        ((RelativeLayout) removeTaskButton.getParent().getParent()).removeView((View) removeTaskButton.getParent());
                    }
                }
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Examples: in template mode the id is Template.Id. A saved task with Id 17 gives 17,
            // and unsaved tasks at positions 0, 1 and 3 give -1, -2 and -4, so they never collide
            // with positive ids or with each other.
            final TaskObject task = getItem(position);
            // With stable ids, task ids should be unique within the list, so unsaved tasks (id 0)
            // get a negative one from their position.
            return isTemplates ? task.Template.Id : (task.Id > 0 ? task.Id : -1 - position);
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids let the base adapter track which card is expanded by id rather than by
            // position.
            return true;
        }

        @Override
        @NonNull
        public View getTitleView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Same reuse rule as getContentView: a view built for another task instance is
            // discarded and rebuilt.
            final TaskObject item = Values.get(position);
            if (convertView != null && item != null) {
                TaskObject tagItem = (TaskObject)convertView.getTag();
                if (tagItem != null && tagItem != item)
                    convertView = null;
            }
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.list_expand_item_task_title, parent, false);

                convertView.setTag(item);

                ImageView typeImage = (ImageView) convertView.findViewById(R.id.list_item_task_image);
                ImageView alarmImage = (ImageView) convertView.findViewById(R.id.list_item_task_image_alarm);
                ImageView repeatImage = (ImageView) convertView.findViewById(R.id.list_item_task_image_repeat);
                TextView target = (TextView) convertView.findViewById(R.id.list_item_task_cards_title);
                TextView tags = (TextView) convertView.findViewById(R.id.list_item_task_cards_tags);
                TextView text = (TextView) convertView.findViewById(R.id.list_item_task_cards_text);
                TextView time = (TextView) convertView.findViewById(R.id.list_item_task_cards_time);
                TextView days = (TextView) convertView.findViewById(R.id.list_item_task_cards_days);

                // Templates always show the template icon. Tasks show an icon for their status,
                // and None or any other status gets the new icon.
                if (isTemplates) {
                    typeImage.setImageResource(R.drawable.templates);
                } else {
                    if (item.Status == TaskStatus.Completed) {
                        typeImage.setImageResource(R.drawable.icon_like);
                    } else if (item.Status == TaskStatus.NotCompleted) {
                        typeImage.setImageResource(R.drawable.icon_bad);
                    } else if (item.Status == TaskStatus.Delayed) {
                        typeImage.setImageResource(R.drawable.icon_delayed);
                    } else if (item.Status == TaskStatus.Started) {
                        typeImage.setImageResource(R.drawable.icon_started);
                    } else {
                        typeImage.setImageResource(R.drawable.icon_new);
                    }
                }

                // The alarm icon shows when the template has a reminder, an end reminder or a
                // repeat. INVISIBLE keeps its space so the other views do not shift.
                if (item.Template != null &&
                        (item.Template.ExistReminder || item.Template.ExistReminderEnd || item.Template.ExistRepeat)) {
                    alarmImage.setVisibility(View.VISIBLE);
                } else {
                    alarmImage.setVisibility(View.INVISIBLE);
                }

                // Fixed is checked before repeat, so a task that is both shows only the duration
                // icon.
                if (item.IsFixedTask()) {
                    repeatImage.setVisibility(View.VISIBLE);
                    repeatImage.setImageResource(R.drawable.duration_small);
                } else if (item.IsRepeatTask()) {
                    repeatImage.setVisibility(View.VISIBLE);
                    repeatImage.setImageResource(R.drawable.repeat_small);
                } else {
                    repeatImage.setVisibility(View.INVISIBLE);
                }

                target.setText(item.getTargetFullText());
                if (isTemplates)
                    tags.setText(R.string.action_template);
                else
                    tags.setText(item.getTagsToText());
                text.setText(item.getText());
                time.setText(item.getTaskTime());
                // A task without a template shows no days.
                days.setText(item.Template != null ? item.Template.getDaysOfWeekText() : "");

                // Expired tasks in day mode pulse the title and time colours. Each animator runs
                // 1000 ms per direction and reverses forever, and ArgbEvaluator blends the colour
                // channels instead of interpolating the packed int. The set is kept in pulses so
                // it can be cancelled, and only a newly built view starts one.
                if (!isTemplates && item.IsExpired()) {
                    Resources res = getResources();
                    ValueAnimator anim = ObjectAnimator.ofInt(target, "textColor", res.getColor(R.color.main_color_800), res.getColor(R.color.cpb_red));
                    anim.setEvaluator(new ArgbEvaluator());
                    anim.setRepeatMode(ValueAnimator.REVERSE);
                    anim.setRepeatCount(ValueAnimator.INFINITE);
                    anim.setDuration(1000);

                    ValueAnimator animTime = ObjectAnimator.ofInt(time, "textColor", res.getColor(R.color.cpb_green_dark), res.getColor(R.color.cpb_red_dark));
                    animTime.setEvaluator(new ArgbEvaluator());
                    animTime.setRepeatMode(ValueAnimator.REVERSE);
                    animTime.setRepeatCount(ValueAnimator.INFINITE);
                    animTime.setDuration(1000);

                    AnimatorSet animSet = new AnimatorSet();
                    animSet.play(anim).with(animTime);
                    animSet.start();
                    pulses.add(animSet);
                }
            }
            return convertView;
        }

        public void update(ArrayList<TaskObject> entries) {
            // Cancelled first because the views that carry these pulses are about to be rebound or
            // dropped.
            cancelPulses();


            if (Values == null)
                Values = new ArrayList<TaskObject>();

            // Every old position is collapsed before the list changes so that no expanded state
            // carries over to whichever task lands at that index.
            for (int i = 0; i < Values.size(); i++) {
                collapse(i);
            }
            Values.clear();

            // ArrayList.addAll throws on a null argument. An empty list simply leaves the list
            // with no cards.
            Values.addAll(entries);
            notifyDataSetChanged();
        }


        /**
         * The list is cleared after cancelling so it holds only pulses started since the last
         * refill.
         */
        public void cancelPulses() {
            for (AnimatorSet pulse : pulses)
                pulse.cancel();
            pulses.clear();
        }

        /**
         * Removal is handed to the fragment's removeTask, which may be cancelled by the user.
         * Values changes only when Success refreshes the list through UpdateControls, and the item
         * is returned at once either way.
         */
        @Override
        public TaskObject remove(int position) {
            final TaskObject item = Values.get(position);
            removeTask(item);
            return item;
        }
    }

//endregion
}

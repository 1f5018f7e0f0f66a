/*
 * Supplies the rows of a home-screen widget list. Each row shows a task's title, text and time, a
 * status icon, and indicators for reminders and for fixed or repeating tasks. The task list is
 * loaded when the factory is created and on every data-set change, and the host reads it through
 * getCount, getItemId and getViewAt. Clicking a row fills in the task id for the list's click
 * template. After onDestroy drops the list, the count is zero.
 */
package info.normenix.dayplan.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import info.normenix.dayplan.DayPlanWidgetProvider;
import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.objects.TaskObject;
import info.normenix.dayplan.objects.TaskStatus;

import java.util.ArrayList;

public class WidgetListProvider implements RemoteViewsService.RemoteViewsFactory {
    /**
     * The list is null before onCreate and after onDestroy, and every accessor treats null as an
     * empty list.
     */
    private ArrayList<TaskObject> items = null;
    private Context context = null;
    private int appWidgetId;

    public WidgetListProvider(Context context, Intent intent) {
        this.context = context;

        // Falls back to INVALID_APPWIDGET_ID when the host's intent carries no widget id.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    private void updateData() {
        try {
            // Any exception leaves an empty list rather than null or stale data, and its message
            // is logged.
            items = BusinessObject.get_instance(context).getTaskManager().getTasksBy(null);
        }
        catch (Exception ex) {
            items = new ArrayList<>();
            LogTo.debug(context, ex.getMessage());
        }
    }

    @Override
    public int getCount() {
        return (items == null ? 0 : items.size());
    }

    @Override
    public long getItemId(int i) {
        // Row ids are task ids, which hasStableIds promises the host. The index is used only when
        // no list is loaded.
        return (items == null ? i : items.get(i).Id);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int i) {
        TaskObject taskObject = (items == null ? null : items.get(i));
        if (taskObject == null)
            return null;

        RemoteViews currentView = new RemoteViews(context.getPackageName(), R.layout.widget_item_task);

        Bundle extras = new Bundle();
        // The fill-in intent holds only the task id, and the host merges it into the collection's
        // pending-intent template when the row is clicked.
        extras.putLong(DayPlanWidgetProvider.TASK_ITEM, taskObject.Id);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);

        currentView.setOnClickFillInIntent(R.id.list_item_task_card_parent, fillInIntent);

        currentView.setTextViewText(R.id.list_item_task_cards_title, taskObject.getTargetFullText());
        currentView.setTextViewText(R.id.list_item_task_cards_text, taskObject.getText());
        currentView.setTextViewText(R.id.list_item_task_cards_time, taskObject.getTaskTime());

        try {
            Resources resources = context.getResources();

            // Completed, NotCompleted, Delayed and Started each get their own icon, and any other
            // status shows the new-task icon.
            if (taskObject.Status == TaskStatus.Completed)
                currentView.setImageViewBitmap(R.id.list_item_task_image,
                        BitmapFactory.decodeResource(resources, R.drawable.icon_like));
            else if (taskObject.Status == TaskStatus.NotCompleted)
                currentView.setImageViewBitmap(R.id.list_item_task_image,
                        BitmapFactory.decodeResource(resources, R.drawable.icon_bad));
            else if (taskObject.Status == TaskStatus.Delayed)
                currentView.setImageViewBitmap(R.id.list_item_task_image,
                        BitmapFactory.decodeResource(resources, R.drawable.icon_delayed));
            else if (taskObject.Status == TaskStatus.Started)
                currentView.setImageViewBitmap(R.id.list_item_task_image,
                        BitmapFactory.decodeResource(resources, R.drawable.icon_started));
            else
                currentView.setImageViewBitmap(R.id.list_item_task_image,
                        BitmapFactory.decodeResource(resources, R.drawable.icon_new));

            // Set visible first, then overwritten below. With no template, or with none of its
            // reminder, end-reminder or repeat flags set, the alarm icon is hidden.
            currentView.setViewVisibility(R.id.list_item_task_image_alarm, View.VISIBLE);

            if (taskObject.Template != null &&
                    (taskObject.Template.ExistReminder || taskObject.Template.ExistReminderEnd
                    || taskObject.Template.ExistRepeat))
                currentView.setViewVisibility(R.id.list_item_task_image_alarm, View.VISIBLE);
            else
                currentView.setViewVisibility(R.id.list_item_task_image_alarm, View.INVISIBLE);

            // A task that is both fixed and repeating shows the duration icon, since the fixed
            // check comes first.
            if (taskObject.IsFixedTask()) {
                currentView.setViewVisibility(R.id.list_item_task_image_repeat, View.VISIBLE);

                currentView.setImageViewBitmap(R.id.list_item_task_image_repeat,
                        BitmapFactory.decodeResource(resources, R.drawable.duration_small));
            }
            else if (taskObject.IsRepeatTask()) {
                currentView.setViewVisibility(R.id.list_item_task_image_repeat, View.VISIBLE);

                currentView.setImageViewBitmap(R.id.list_item_task_image_repeat,
                        BitmapFactory.decodeResource(resources, R.drawable.repeat_small));
            }
            else
                currentView.setViewVisibility(R.id.list_item_task_image_repeat, View.INVISIBLE);

        } catch (Exception e) {
            // An exception while decoding images is printed, and the row is still returned with
            // its texts already set.
            e.printStackTrace();
        }

        return currentView;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_item_task layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        updateData();
    }

    @Override
    public void onDataSetChanged() {
        updateData();
    }

    @Override
    public void onDestroy() {
        // Clearing and nulling the list makes getCount report zero if the host asks after
        // destruction.
        if (items != null) {
            items.clear();
            items = null;
        }
    }

}

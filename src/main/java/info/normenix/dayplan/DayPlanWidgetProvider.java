/*
 * Feeds the home-screen widgets of this app. onUpdate gives each placed widget a list bound to
 * WidgetService, an empty view and one click template aimed at TaskActionActivity, into which each
 * row's fill-in intent adds its task id under TASK_ITEM. updateWidget is what other code calls
 * after the tasks change: it makes every widget's list reload through the service.
 */
package info.normenix.dayplan;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import info.normenix.dayplan.service.DayAlarmReceiver;
import info.normenix.dayplan.service.WidgetService;

/**
 * Home-screen widget with today's tasks. The rows come from WidgetService, and a tap on a row
 * opens TaskActionActivity for that row's task.
 */
public class DayPlanWidgetProvider extends AppWidgetProvider {
    /**
     * Extra of a row's task id; it is the one TaskActionActivity reads.
     */
    public static final String TASK_ITEM = DayAlarmReceiver.Intent_Alarm_TaskId;

    /**
     * Makes every placed widget load its list again.
     */
    public static void updateWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, DayPlanWidgetProvider.class));
        // With no widget placed the array is empty and nothing is sent; otherwise only the list's
        // data is refreshed, and the layout and click template set in onUpdate stay as they are.
        if (ids != null && ids.length > 0)
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent serviceIntent = new Intent(context, WidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data makes each widget's intent distinct, so each widget gets its own factory.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setRemoteAdapter(R.id.widget_list, serviceIntent);
            views.setEmptyView(R.id.widget_list, R.id.widget_empty);

            // Each row fills in its task id (WidgetListProvider.getViewAt).
            Intent actionIntent = new Intent(context, TaskActionActivity.class);
            // The same intent and request code 0 for every widget yield one shared PendingIntent;
            // FLAG_UPDATE_CURRENT keeps its extras in step with the latest call.
            views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, 0,
                    actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}

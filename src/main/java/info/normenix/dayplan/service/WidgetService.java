/*
 * Creates a WidgetListProvider per host request, using the application context and the host's
 * intent.
 */
package info.normenix.dayplan.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListProvider(getApplicationContext(), intent);
    }
}

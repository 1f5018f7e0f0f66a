/*
 * Lists the stored log entries from LoggerRepository, each row showing an entry's date and
 * message, and offers a clear-log menu action. The list view is bound in onCreateView.
 * UpdateControls runs on resume through BaseFragment and again after clearing; it sets the title
 * and builds a fresh adapter from the repository's current data.
 */
package info.normenix.dayplan.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.normenix.dayplan.R;
import info.normenix.dayplan.data.LoggerRepository;

import java.util.ArrayList;

public class LogFragment extends BaseFragment {
    private ListView mLogList;

    @Override
    public void PrepareOptionsMenu(Menu menu) {
        super.PrepareOptionsMenu(menu);
        // The clear-log item is made visible while this fragment prepares the menu. It is looked
        // up by id, so the menu must contain action_clearlog.
        menu.findItem(R.id.action_clearlog).setVisible(true);
        menu.findItem(R.id.action_clearlog).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    @Override
    public void UpdateControls() {
        setTitle(getResources().getString(R.string.logs));
        // Needs onCreateView to have run first, since mLogList is only assigned there.
        mLogList.setAdapter(new ListAdapterClass(getActivity(), LoggerRepository.get_instance().get_Data(getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log, container, false);
        mLogList = (ListView) view.findViewById(R.id.logListView);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_clearlog:
                // Clears the stored entries, then rebuilds the adapter so the list shows as empty
                // at once.
                LoggerRepository.get_instance().clear(getActivity());
                UpdateControls();
                break;
            default:
                // Other items get the default handling; the clear action reports true as handled.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public class ListAdapterClass extends ArrayAdapter<LoggerRepository.Entry> {
        Context context;
        private ArrayList<LoggerRepository.Entry> Values;

        public ListAdapterClass(Context context, ArrayList<LoggerRepository.Entry> values) {
            super(context, R.layout.log_list_item, values);
            this.context = context;
            Values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated for every position and filled from the entry at the same index
            // in Values.
            View rowView = inflater.inflate(R.layout.log_list_item, parent, false);
            LoggerRepository.Entry currentObject = Values.get(position);

            TextView timeTextView = (TextView) rowView.findViewById(R.id.timeTextView);
            timeTextView.setText(currentObject.get_Date());
            TextView messTextView = (TextView) rowView.findViewById(R.id.messTextView);
            messTextView.setText(currentObject.get_Message());

            return rowView;
        }
    }
}

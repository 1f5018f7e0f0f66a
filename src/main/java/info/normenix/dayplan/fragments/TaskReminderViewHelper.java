/*
 * Binds a task template's reminder settings to a reminder page with three parts: start, repeat and
 * end, each a checkbox with its own spinner. init must run first; it wires the views, fills the
 * spinners and attaches checkbox listeners that enable or grey out each panel. UpdateControls
 * copies the template into the controls, and GetDataFromControls writes them back, converting
 * between spinner positions and minutes with SpinnerHelper. Repeat and end depend on start:
 * turning start off disables and unchecks both, and with no reminder every reminder field is
 * stored as false or 0.
 */
package info.normenix.dayplan.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.objects.TaskTemplateObject;
import info.normenix.dayplan.utils.SpinnerHelper;

import java.util.ArrayList;

public class TaskReminderViewHelper {
    /**
     * Owning fragment. The activity and BusinessObject are reached through it, so it must be set
     * before either is used.
     */
    private BaseFragment _container;
    /**
     * Template that both directions read and write; when it is null, UpdateControls and
     * GetDataFromControls do nothing.
     */
    private TaskTemplateObject _taskTemplate = null;
    private View _view;
    private Spinner spinerStart;
    private Spinner spinerRepeat;
    private Spinner spinerEnd;
    private CheckBox checkBox_start;
    private CheckBox checkBox_repeat;
    private CheckBox checkBox_end;
    private LinearLayout panel_start;
    private LinearLayout panel_repeat;
    private LinearLayout panel_end;

    /**
     * Enables or disables each direct child of the end panel and greys the text of any TextView
     * among them and of the end checkbox. Nested children are not walked.
     */
    private void change_panel_end(boolean can) {
        for (int i = 0; i < panel_end.getChildCount(); i++) {
            View item = panel_end.getChildAt(i);
            item.setEnabled(can);
            if (item instanceof TextView) {
                TextView textView = ((TextView) item);
                textView.setTextColor(getActivity().getResources().getColor(can ? R.color.text : R.color.main_color_grey_500));
            }
        }
        checkBox_end.setTextColor(getActivity().getResources().getColor(can ? R.color.text : R.color.main_color_grey_500));
    }

    private void change_panel_repeat(boolean can) {
        for (int i = 0; i < panel_repeat.getChildCount(); i++) {
            View item = panel_repeat.getChildAt(i);
            item.setEnabled(can);
            if (item instanceof TextView) {
                TextView textView = ((TextView) item);
                textView.setTextColor(getActivity().getResources().getColor(can ? R.color.text : R.color.main_color_grey_500));
            }
        }
        checkBox_repeat.setTextColor(getActivity().getResources().getColor(can ? R.color.text : R.color.main_color_grey_500));
    }

    /**
     * Besides its own panel, the start state gates the repeat and end checkboxes. When start is
     * disabled, a checked repeat or end box is unchecked and its panel greyed, so neither can stay
     * on without a start reminder.
     */
    private void change_panel_start(boolean can) {
        for (int i = 0; i < panel_start.getChildCount(); i++) {
            View item = panel_start.getChildAt(i);
            item.setEnabled(can);
            if (item instanceof TextView) {
                TextView textView = ((TextView) item);
                textView.setTextColor(getActivity().getResources().getColor(can ? R.color.text : R.color.main_color_grey_500));
            }
        }
        checkBox_start.setTextColor(getActivity().getResources().getColor(can ? R.color.text : R.color.main_color_grey_500));
        checkBox_repeat.setEnabled(can);
        checkBox_end.setEnabled(can);
        if (!can) {
            if(checkBox_repeat.isChecked()){
                checkBox_repeat.setChecked(false);
                change_panel_repeat(false);
            }
            if(checkBox_end.isChecked()){
                checkBox_end.setChecked(false);
                change_panel_end(false);
            }
        }
    }

    private FragmentActivity getActivity() {
        return _container.getActivity();
    }

    private BusinessObject getBusinessObject() {
        return _container.getBusinessObject();
    }

    public void GetDataFromControls(){
        if (_taskTemplate != null) {
            // The start checkbox decides everything: when it is off, the remaining fields are
            // reset below regardless of what the other controls show.
            _taskTemplate.ExistReminder = checkBox_start.isChecked();
            if (_taskTemplate.ExistReminder) {
                _taskTemplate.ExistRepeat = checkBox_repeat.isChecked();
                _taskTemplate.ExistReminderEnd = checkBox_end.isChecked();
                // The start spinner passes true because its list has the extra zero-minutes item
                // at index 0; the repeat and end spinners use the list without it and pass false.
                _taskTemplate.ReminderMinutes = SpinnerHelper.getMinutesFromPosition(spinerStart.getSelectedItemPosition(), true);
                if(_taskTemplate.ExistRepeat){
                    _taskTemplate.ReminderRepeatMinutes = SpinnerHelper.getMinutesFromPosition(spinerRepeat.getSelectedItemPosition(), false);
                }
                else{
                    _taskTemplate.ReminderRepeatMinutes = 0;
                }
                if(_taskTemplate.ExistReminderEnd){
                    _taskTemplate.ReminderEndMinutes = SpinnerHelper.getMinutesFromPosition(spinerEnd.getSelectedItemPosition(), false);
                }
                else{
                    _taskTemplate.ReminderEndMinutes = 0;
                }
            }
            else{
                // With no reminder, the repeat and end flags and all three minute values are reset
                // to false and 0.
                _taskTemplate.ExistRepeat = false;
                _taskTemplate.ExistReminderEnd = false;
                _taskTemplate.ReminderMinutes = 0;
                _taskTemplate.ReminderRepeatMinutes = 0;
                _taskTemplate.ReminderEndMinutes =0;
            }
        }
    }

    public void UpdateControls(){
        if (_taskTemplate != null) {
            // Start is applied first because change_panel_start(false) unchecks repeat and end.
            // Their states are then set from ExistReminder ANDed with their own flag, so
            // ExistRepeat true with ExistReminder false still shows repeat as off.
            checkBox_start.setChecked(_taskTemplate.ExistReminder);
            // setChecked notifies the listener only when the state changes, so each panel is also
            // updated explicitly to match a checkbox that was already in the right state.
            change_panel_start(_taskTemplate.ExistReminder);

            checkBox_repeat.setChecked( _taskTemplate.ExistReminder && _taskTemplate.ExistRepeat);
            change_panel_repeat(_taskTemplate.ExistReminder && _taskTemplate.ExistRepeat);

            checkBox_end.setChecked( _taskTemplate.ExistReminder && _taskTemplate.ExistReminderEnd);
            change_panel_end(_taskTemplate.ExistReminder && _taskTemplate.ExistReminderEnd);

            // Minutes are converted back to positions with the same true/false flags that
            // GetDataFromControls uses for each spinner.
            spinerStart.setSelection(SpinnerHelper.getPositionFromMinutes(_taskTemplate.ReminderMinutes, true));
            spinerRepeat.setSelection(SpinnerHelper.getPositionFromMinutes(_taskTemplate.ReminderRepeatMinutes, false));
            spinerEnd.setSelection(SpinnerHelper.getPositionFromMinutes(_taskTemplate.ReminderEndMinutes, false));
        }
    }

    public void init(BaseFragment fragment, View view, TaskTemplateObject taskTemplate){
        _taskTemplate = taskTemplate;
        _view = view;
        // Must be set before the first getActivity call below, which goes through _container.
        _container = fragment;
        ArrayList<String> delayed_times = SpinnerHelper.getNormalArrayFromResource(getActivity(), R.array.delayed_times);
        // Only the start list gets the zero-minutes entry at index 0, which shifts its positions
        // by one relative to the repeat and end lists.
        delayed_times.add(0, view.getResources().getString(R.string.zero_minutes));
        spinerStart = (Spinner) view.findViewById(R.id.reminder_start_spinner);
        ArrayAdapter<String> delayed_adapter = new ArrayAdapter<String>(getActivity(), R.layout.span_list_item, delayed_times);
        spinerStart.setAdapter(delayed_adapter);

        // A fresh list from the resource, without the zero item. The repeat and end adapters both
        // share this one list.
        delayed_times = SpinnerHelper.getNormalArrayFromResource(getActivity(), R.array.delayed_times);
        spinerRepeat = (Spinner) view.findViewById(R.id.reminder_repeat_spinner);
        delayed_adapter = new ArrayAdapter<String>(getActivity(), R.layout.span_list_item, delayed_times);
        spinerRepeat.setAdapter(delayed_adapter);

        spinerEnd = (Spinner) view.findViewById(R.id.reminder_end_spinner);
        delayed_adapter = new ArrayAdapter<String>(getActivity(), R.layout.span_list_item, delayed_times);
        spinerEnd.setAdapter(delayed_adapter);

        checkBox_start = (CheckBox) view.findViewById(R.id.can_reminder_start);
        checkBox_repeat = (CheckBox) view.findViewById(R.id.can_reminder_repeat);
        checkBox_end = (CheckBox) view.findViewById(R.id.can_reminder_end);

        panel_start = (LinearLayout)view.findViewById(R.id.reminder_start_panel);
        panel_repeat = (LinearLayout)view.findViewById(R.id.reminder_repeat_panel);
        panel_end = (LinearLayout)view.findViewById(R.id.reminder_end_panel);

        // These listeners keep the panels in step with user toggles; the start listener also
        // cascades to repeat and end through change_panel_start.
        checkBox_start.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton chkBox, boolean can) {
                change_panel_start(can);
            }
        });

        checkBox_repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton chkBox, boolean can) {
                change_panel_repeat(can);
            }
        });

        checkBox_end.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton chkBox, boolean can) {
                change_panel_end(can);
            }
        });
    }
}

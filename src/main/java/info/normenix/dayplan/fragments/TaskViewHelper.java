/*
 * Binds a task template to the widgets of a task editor view: a time label, seven day-of-week
 * check boxes, a switch that chooses between a target panel and a single-task panel, target and
 * unit spinners, a count field and a text field. init must run first because it looks up every
 * widget, builds the day list and installs the listeners that the other methods rely on.
 * UpdateControls copies the template into the widgets and GetDataFromControls copies them back,
 * while the listeners keep the template and the description line updated as the user edits. The
 * spinners' adapters let the user type a new target or unit, store it through the business
 * object's repositories and reselect it.
 */
package info.normenix.dayplan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import info.normenix.dayplan.MainActivity;
import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;
import info.normenix.dayplan.objects.DayOfWeekObject;
import info.normenix.dayplan.objects.TaskTargetList;
import info.normenix.dayplan.objects.TaskTargetObject;
import info.normenix.dayplan.objects.TaskTemplateObject;
import info.normenix.dayplan.objects.TaskUnitList;
import info.normenix.dayplan.objects.TaskUnitObject;
import info.normenix.dayplan.utils.Converter;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskViewHelper {

    private View _view;
    private BaseFragment _container;

    private TaskTemplateObject _taskTemplate = null;

    private TextView timeTextView;

    private CheckBox dayCheckBox_1;
    private CheckBox dayCheckBox_2;
    private CheckBox dayCheckBox_3;
    private CheckBox dayCheckBox_4;
    private CheckBox dayCheckBox_5;
    private CheckBox dayCheckBox_6;
    private CheckBox dayCheckBox_7;
    private ArrayList<CheckBox> daysCheckArray;

    private Switch existTargetSwitch;

    private Spinner targetSpinner;
    private EditText countEditText;
    private Spinner unitSpinner;
    private EditText textEditText;
    private TextView descriptionTextView;

    private LinearLayout targetTaskPanel;
    private LinearLayout oneTaskPanel;


    /**
     * Toggles between the two panels. INVISIBLE keeps the hidden panel's space in the layout, so
     * the view does not jump. The template flag is read from the switch rather than from isExist;
     * both agree when this runs from the switch listener or right after setChecked in
     * UpdateControls.
     */
    private void changeTargetExist(boolean isExist) {
        targetSpinner.setEnabled(isExist);
        countEditText.setEnabled(isExist);
        unitSpinner.setEnabled(isExist);
        targetTaskPanel.setVisibility( isExist ? EditText.VISIBLE : EditText.INVISIBLE);
        oneTaskPanel.setVisibility( isExist ? EditText.INVISIBLE : EditText.VISIBLE);
        existTargetSwitch.setText(isExist ? R.string.existTargetInText : R.string.notTargetInText);
        if (_taskTemplate != null )
            _taskTemplate.ExistTarget = existTargetSwitch.isChecked();
        updateTargetDescription();
    }

    private void changedTarget(TaskTargetObject targetObject) {
        if (_taskTemplate != null)
            _taskTemplate.Target = targetObject;

        updateTargetDescription();
    }

    private void changedUnit(TaskUnitObject unitObject) {
        if (_taskTemplate != null)
            _taskTemplate.Unit = unitObject;
        updateTargetDescription();
    }

    private FragmentActivity getActivity() {
        return _container.getActivity();
    }

    private BusinessObject getBusinessObject() {
        return _container.getBusinessObject();
    }

    /**
     * Shows a dialog with a fresh EditText and hands its text, which may be empty, to onResult
     * when OK is pressed. Cancel, back and touches outside the dialog all end in onCancel; the
     * cancel listener passes 0 as the button argument.
     */
    private void openInputDialog(String title, final OnInputTextResult onResult, final DialogInterface.OnClickListener onCancel) {
        final EditText input = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String inputText = input.getText().toString();
                        if (onResult != null)
                            onResult.OnResult(inputText);
                    }
                })
                .setNegativeButton(R.string.cancel, onCancel)
                .setOnCancelListener(new AlertDialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (onCancel != null)
                            onCancel.onClick(dialog, 0);
                    }
                })
                .show();
    }

    /**
     * Selects the spinner row whose target Id equals item.Id. Row 0 is the entry that opens the
     * new-name dialog, so when item is null, has Id 0 or is not in the list, row 1 is chosen
     * instead, provided it exists. Example: item Id 7 with rows of Ids 0, 3, 5 finds no match and
     * selects row 1, the Id 3 target.
     */
    private void selectTarget(TaskTargetObject item) {
        boolean isSelect = false;
        BaseAdapter adapter = (BaseAdapter) targetSpinner.getAdapter();
        if (item != null && item.Id > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Object currentItem = adapter.getItem(i);
                if (currentItem != null && currentItem instanceof TaskTargetObject && item.Id == ((TaskTargetObject)currentItem).Id) {
                    targetSpinner.setSelection(i);
                    isSelect = true;
                    break;
                }
            }
        }
        if ((item == null  || item.Id == 0 || !isSelect) && adapter.getCount() > 1) {
            targetSpinner.setSelection(1);
        }

    }

    /**
     * Same matching and fallback as selectTarget, applied to the unit spinner and its unit Ids.
     */
    private void selectUnit(TaskUnitObject item) {
        boolean isSelect = false;
        BaseAdapter adapter = (BaseAdapter) unitSpinner.getAdapter();
        if (item != null && item.Id > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Object currentItem = adapter.getItem(i);
                if (currentItem != null && currentItem instanceof TaskUnitObject && item.Id == ((TaskUnitObject)currentItem).Id) {
                    unitSpinner.setSelection(i);
                    isSelect = true;
                    break;
                }
            }
        }
        if ((item == null || item.Id == 0 || !isSelect) && adapter.getCount() > 1) {
            unitSpinner.setSelection(1);
        }
    }


    /**
     * The box is added to daysCheckArray even when no day matches, so the list always holds the
     * boxes in call order. Only matched boxes get a text and a DayOfWeekObject tag, and untagged
     * boxes are skipped when reading and writing days.
     */
    private void setSmallDayName(CheckBox checkBox , ArrayList<DayOfWeekObject>  smallDays, int _index) {
        daysCheckArray.add(checkBox);

        if (smallDays == null)
            return;

        for (DayOfWeekObject currentDay : smallDays) {
            if (currentDay.Index == _index) {
                checkBox.setText(currentDay.Title);
                checkBox.setTag(currentDay);
                break;
            }
        }
    }

    /**
     * The description is cleared whenever there is no template or its target flag is off, so stale
     * text never shows under the single-task panel.
     */
    private  void updateTargetDescription() {
        String descriptionText = "";
        if (_taskTemplate != null && _taskTemplate.ExistTarget) {
            descriptionText = _taskTemplate.getTargetFullText();
        }
        descriptionTextView.setText(descriptionText);
    }

    /**
     * Reads every widget back into the template; nothing happens without a template. Days are
     * stored by OriginalIndex from the tag, not by the box's position, so the order of the boxes
     * on screen does not matter.
     */
    public void GetDataFromControls() {
        if (_taskTemplate != null) {

            // days of week
            if (_taskTemplate.DaysOfWeek != null)
                _taskTemplate.DaysOfWeek.clear();
            else
                _taskTemplate.DaysOfWeek = new ArrayList<Integer>();

            for (CheckBox check : daysCheckArray) {
                if (check .getTag() != null && check.isChecked())
                    _taskTemplate.DaysOfWeek.add(((DayOfWeekObject) check.getTag()).OriginalIndex);
            }

			/* Text */
            _taskTemplate.Text = textEditText.getText().toString();

            // Unparseable or empty text falls back to 0.
            _taskTemplate.Count = Converter.parseInt(countEditText.getText().toString(), 0);

            _taskTemplate.ExistTarget = existTargetSwitch.isChecked();

            // getSelectedItemId returns the adapter's item Id, which is the object's Id. Id 0 is
            // the row that opens the input dialog, so it stores null instead of looking it up.
            int unitId = (int) unitSpinner.getSelectedItemId();
            _taskTemplate.Unit = unitId > 0 ? getBusinessObject().getUnits().getBy(unitId) : null;

            int targetId = (int) targetSpinner.getSelectedItemId();
            _taskTemplate.Target = targetId > 0 ? getBusinessObject().getTargets().getBy(targetId) : null;
        }

    }

    /**
     * Pushes the template into the widgets. existTargetSwitch.setChecked only fires its listener when
     * the checked state actually changes, so changeTargetExist is also called directly. This keeps
     * panels, enabled state and description in step even when the switch already had that value.
     */
    public void UpdateControls() {
        // A Count of 0 leaves the count field as it was instead of writing "0".
        if (_taskTemplate != null) {
            timeTextView.setText(_taskTemplate.Time);
            textEditText.setText(_taskTemplate.Text);
            if (_taskTemplate.Count > 0)
                countEditText.setText(String.valueOf(_taskTemplate.Count));

            // The spinners are set before the switch. While the switch is off they are disabled,
            // and their listeners ignore these selections, so the template's target and unit are
            // not overwritten.
            selectTarget(_taskTemplate.Target);
            selectUnit(_taskTemplate.Unit);
            existTargetSwitch.setChecked(_taskTemplate.ExistTarget);
            changeTargetExist(_taskTemplate.ExistTarget);
            updateTargetDescription();

            // days of week
            if (_taskTemplate.DaysOfWeek != null) {
                // All boxes are cleared first so that days left over from an earlier template do
                // not stay checked.
                for (CheckBox check: daysCheckArray)
                    check.setChecked(false);

                // Each stored day number checks the first box whose tag has the same
                // OriginalIndex; numbers with no box are ignored.
                for (int dayNum : _taskTemplate.DaysOfWeek)
                    for (CheckBox check : daysCheckArray) {
                        if (check.getTag() != null && ((DayOfWeekObject) check.getTag()).OriginalIndex == dayNum) {
                            check.setChecked(true);
                            break;
                        }
                    }
            }
        }
    }

    /**
     * The three fields are set first because getActivity and getBusinessObject, used below, go
     * through _container.
     */
    public void init(BaseFragment container, View view, TaskTemplateObject taskTemplate) {

        _taskTemplate = taskTemplate;
        _view = view;
        _container = container;

        timeTextView = (TextView) view.findViewById(R.id.taskTimeText);

        dayCheckBox_1 = (CheckBox) view.findViewById(R.id.day_chack_index_1);
        dayCheckBox_2 = (CheckBox) view.findViewById(R.id.day_chack_index_2);
        dayCheckBox_3 = (CheckBox) view.findViewById(R.id.day_chack_index_3);
        dayCheckBox_4 = (CheckBox) view.findViewById(R.id.day_chack_index_4);
        dayCheckBox_5 = (CheckBox) view.findViewById(R.id.day_chack_index_5);
        dayCheckBox_6 = (CheckBox) view.findViewById(R.id.day_chack_index_6);
        dayCheckBox_7 = (CheckBox) view.findViewById(R.id.day_chack_index_7);

        existTargetSwitch = (Switch) view.findViewById(R.id.task_type_switch);

        targetSpinner = (Spinner) view.findViewById(R.id.taskTargetSpiner);
        countEditText = (EditText) view.findViewById(R.id.taskCountEdit);
        unitSpinner = (Spinner) view.findViewById(R.id.taskUnitSpiner);
        textEditText = (EditText) view.findViewById(R.id.taskTextText);
        descriptionTextView = (TextView) view.findViewById(R.id.taskTargetDescription);
        targetTaskPanel =(LinearLayout) view.findViewById(R.id.target_task_panel);
        oneTaskPanel =(LinearLayout) view.findViewById(R.id.one_task_panel);

        // init days of week
        ArrayList<DayOfWeekObject> smallDays = DayOfWeekObject.getSmallWeekDays();
        // The list must exist before the setSmallDayName calls, which append to it; indexes 0 to 6
        // are matched against each DayOfWeekObject.Index.
        daysCheckArray = new ArrayList<CheckBox>();
        setSmallDayName(dayCheckBox_1, smallDays, 0);
        setSmallDayName(dayCheckBox_2, smallDays, 1);
        setSmallDayName(dayCheckBox_3, smallDays, 2);
        setSmallDayName(dayCheckBox_4, smallDays, 3);
        setSmallDayName(dayCheckBox_5, smallDays, 4);
        setSmallDayName(dayCheckBox_6, smallDays, 5);
        setSmallDayName(dayCheckBox_7, smallDays, 6);

        timeTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker takes its start time from the business object's current task
                // template, not from _taskTemplate, and delivers its result to the activity's
                // current fragment.
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
            }
        });


        // Both adapters work on a cloned list whose row 0 has Id 0 and acts as the entry for
        // adding a new name.
        final TargetListAdapter tAdapter = new TargetListAdapter(getActivity(), R.layout.span_list_item, getBusinessObject().getTargets().CloneWithNewItem());
        targetSpinner.setAdapter(tAdapter);
        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The enabled check stops selections made in code while the target panel is off
                // from changing the template or opening the dialog.
                if (targetSpinner.isEnabled()) {
                    if (position == 0 && id == 0) {
                        // A confirmed name goes to the adapter, which stores it and reselects.
                        // Cancelling puts the spinner back on the template's current target, so
                        // the add-new row does not stay selected.
                        openInputDialog(getActivity().getString(R.string.inputTargetName), new OnInputTextResult() {
                            @Override
                            public void OnResult(String text) {
                                tAdapter.add(text);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectTarget(_taskTemplate.Target);
                            }
                        });

                    }
                    else {
                        changedTarget(getBusinessObject().getTargets().getBy((int) id));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final UnitListAdapter uAdapter = new UnitListAdapter(getActivity(), R.layout.span_list_item, getBusinessObject().getUnits().CloneWithNewItem());
        unitSpinner.setAdapter(uAdapter);
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Mirrors the target spinner: row 0 with Id 0 asks for a new unit name, and any
                // other row updates the template's unit.
                if (unitSpinner.isEnabled()) {
                    if (position == 0 && id == 0) {
                        openInputDialog(getActivity().getString(R.string.inputUnitText), new OnInputTextResult() {
                            @Override
                            public void OnResult(String text) {
                                uAdapter.add(text);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectUnit(_taskTemplate.Unit);
                            }
                        });
                    }
                    else {
                        changedUnit(getBusinessObject().getUnits().getBy((int)id));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Every switch change, made by the user or by setChecked with a new value, toggles the
        // panels and updates the template flag.
        existTargetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeTargetExist(isChecked);
            }
        });

        countEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (_taskTemplate != null)
                    _taskTemplate.Count = Converter.parseInt(countEditText.getText().toString(), 0);
                updateTargetDescription();
            }
        });

    }

    /**
     * Assumes the template exists and its Time has already been updated by whoever handled the
     * picker result.
     */
    public void onTimeChanged(){
        timeTextView.setText(_taskTemplate.Time);
    }

    /**
     * Dialog fragment that shows a TimePickerDialog and forwards the chosen time to the host
     * activity's current fragment.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        private TimePickerDialog.OnTimeSetListener mCallback = null;

        @Override
        public void onAttach(Activity activity) {

            // Fails with ClassCastException when the activity is not a MainActivity or its current
            // fragment is not an OnTimeSetListener; in both cases the exception carries the
            // message built below.
            super.onAttach(activity);

            // This makes sure that the current fragment of the activity has implemented
            // the callback interface. If not, it throws an exception
            try {
                mCallback = (TimePickerDialog.OnTimeSetListener) ((MainActivity) activity).getCurrentFragment();
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnTimePickedListener.");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current task template's time as the default values for the picker
            Calendar c = BusinessObject.get_instance(getActivity()).getCurrentTaskTemplate().getTimeAsCalendar();
            // HOUR_OF_DAY gives 0 to 23; the dialog follows the device's 12 or 24 hour setting for
            // display.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (mCallback != null) {
                // With no callback the chosen time is dropped.
                mCallback.onTimeSet(view, hourOfDay, minute);
            }
        }
    }


    /**
     * Adapter whose count, items and Ids come from _values rather than from ArrayAdapter's own
     * storage. Both are replaced together in add so they stay the same length.
     */
    public class TargetListAdapter extends ArrayAdapter<TaskTargetObject> {

        private TaskTargetList _values;
        private Context _context;

        public TargetListAdapter(Context context, int textViewResourceId, TaskTargetList values) {
            super(context, textViewResourceId, values);
            this._values = values;
            this._context = context;
        }

        /**
         * Looks up the typed name in the current list and creates and stores a new target with Id
         * 0 only when none is found, so a repeated name reuses the existing entry. The targets are
         * then reset and cloned again before the adapter's contents are replaced. selectTarget
         * matches by Id, so the new target is selected only if storing gave it an Id above 0;
         * otherwise row 1 is chosen.
         */
        public void add(String target) {
            TaskTargetObject targetObject = _values.getBy(target);
            if (targetObject == null) {
                targetObject = new TaskTargetObject(0, target);
                getBusinessObject().getTargetRepository().put(getActivity(), targetObject);
            }
            getBusinessObject().resetTargets();
            _values = getBusinessObject().getTargets().CloneWithNewItem();
            super.clear();
            super.addAll(_values);
            notifyDataSetChanged();
            selectTarget(targetObject);
        }

        @Override
        public int getCount() {
            return _values.size();
        }

        @Override
        public TaskTargetObject getItem(int pos) {
            return _values.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return _values.get(pos).Id;
        }

    }

    /**
     * Unit version of TargetListAdapter: _values supplies count, items and Ids, and add replaces
     * it together with the adapter's storage.
     */
    public class UnitListAdapter extends ArrayAdapter<TaskUnitObject> {

        private TaskUnitList _values;
        private Context _context;

        public UnitListAdapter(Context context, int textViewResourceId, TaskUnitList values) {
            super(context, textViewResourceId, values);
            this._values = values;
            this._context = context;
        }

        /**
         * Same steps as the target add: reuse the name if found, otherwise store a new unit with
         * Id 0, then reload the list and select by Id, falling back to row 1.
         */
        public void add(String unit) {
            TaskUnitObject unitObject = _values.getBy(unit);
            if (unitObject == null) {
                unitObject = new TaskUnitObject(0, unit);
                getBusinessObject().getUnitRepository().put(getActivity(), unitObject);
            }
            getBusinessObject().resetUnits();
            _values = getBusinessObject().getUnits().CloneWithNewItem();
            super.clear();
            super.addAll(_values);
            notifyDataSetChanged();
            selectUnit(unitObject);
        }

        @Override
        public int getCount() {
            return _values.size();
        }

        @Override
        public TaskUnitObject getItem(int pos) {
            return _values.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return _values.get(pos).Id;
        }

    }

    /**
     * Receives the text confirmed in openInputDialog.
     */
    interface OnInputTextResult {
        void OnResult(String text);
    }

}

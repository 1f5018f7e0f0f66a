/*
 * Lists task states with stable integer codes, converts codes back to states, and gives each state
 * a localized label from app resources.
 */
package info.normenix.dayplan.objects;

import android.content.res.Resources;

import info.normenix.dayplan.R;
import info.normenix.dayplan.core.BusinessObject;

public enum TaskStatus {
	None(0), Completed(1), NotCompleted(2), Delayed(3), Started(4);

	public static TaskStatus get(int value) {
		// Codes outside 0 to 4 map to None.
		TaskStatus res = None;

		switch (value) {
		case 0:
			res = TaskStatus.None;
			break;
		case 1:
			res = TaskStatus.Completed;
			break;
		case 2:
			res = TaskStatus.NotCompleted;
			break;
		case 3:
			res = TaskStatus.Delayed;
			break;
		case 4:
			res = TaskStatus.Started;
			break;
		}

		return res;
	}

	public String getText() {
		String res = "";
		Resources resources = BusinessObject
				.get_instance(null).getApplicationContext().getResources();
		
		// Switches on the stored code, so each constant's label follows its value.
		switch (value) {
		case 0:
			res = resources.getString(R.string.statusNone);
			break;
		case 1:
			res = resources.getString(R.string.completed);
			break;
		case 2:
			res = resources.getString(R.string.statusNotCompleted);
			break;
		case 3:
			res = resources.getString(R.string.statusDelayed);
			break;
		case 4:
			res = resources.getString(R.string.statusStarted);
			break;
		}

		return res;
	}

	/**
	 * Each constant has a fixed integer code. get reverses this mapping, so the two must stay in
	 * step.
	 */
	private int value;

	private TaskStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
